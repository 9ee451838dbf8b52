/*
 * Fragment counterpart of BaseActivity. It binds to one LotusDB record whose id comes from saved
 * state or else from the LOTUS_DB_ID argument, loads it with its position-ordered views, and
 * reloads it on changes seen by two content observers, calling lotusDBChanged each time. Launched
 * intents carry the id unless they set their own, errors are forwarded to the hosting
 * BaseActivity, and BaseActivity polls onBackPressed so a subclass can consume the back key.
 */
package com.dalvavik.mynotes.ui.base;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.dalvavik.mynotes.R;
import com.dalvavik.mynotes.data.data.LotusDB;
import com.dalvavik.mynotes.data.data.LotusDBView;
import com.dalvavik.mynotes.data.provider.table.LotusDBTable;
import com.dalvavik.mynotes.data.provider.table.LotusDBViewTable;
import com.dalvavik.mynotes.data.service.DataService;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseFragment extends Fragment {
    public static final String LOTUS_DB_ID = "lotusDbId";

    protected LotusDB lotusDb;
    private long lotusDbId = -1L;

    protected DataService service;
    protected boolean isTablet;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isTablet = getResources().getBoolean(R.bool.is_tablet);

        this.service = DataService.getInstance(getActivity());

        if(savedInstanceState != null) {
            lotusDbId = savedInstanceState.getLong(LOTUS_DB_ID, -1L);
        }
        // getArguments is null for a fragment created without a bundle; the id then stays -1 and
        // nothing is watched or loaded.
        if(lotusDbId == -1L && getArguments() != null) {
            lotusDbId = getArguments().getLong(LOTUS_DB_ID, -1L);
        }
        if(lotusDbId != -1L) {
            // Watches the same two URIs as BaseActivity, through the host activity's resolver.
            getActivity().getContentResolver().registerContentObserver(Uri.withAppendedPath(LotusDBTable.CONTENT_URI, String.valueOf(lotusDbId)), true, observer1);
            getActivity().getContentResolver().registerContentObserver(LotusDBViewTable.CONTENT_URI, true, observer2);
            loadLotusDb();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(lotusDbId != -1L) {
            outState.putLong(LOTUS_DB_ID, lotusDbId);
        }
    }

    private ContentObserver observer1 = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            loadLotusDb();
        }
    };

    private ContentObserver observer2 = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            loadLotusDb();
        }
    };

    private void loadLotusDb() {
        // An observer can fire after the fragment is detached; with no activity the reload is
        // skipped and lotusDb keeps its last value.
        Activity activity = getActivity();
        if(activity == null) {
            return;
        }
        ContentResolver resolver = activity.getContentResolver();
        Cursor cursor = resolver.query(Uri.withAppendedPath(LotusDBTable.CONTENT_URI, String.valueOf(lotusDbId)),
                LotusDBTable.PROJECTION, null, null, null);
        if(cursor.getCount() > 0) {
            cursor.moveToFirst();
            lotusDb = LotusDB.build(cursor);

            Cursor cur2 = resolver.query(LotusDBViewTable.CONTENT_URI, LotusDBViewTable.PROJECTION,
                    "lotusDBId=?", new String[]{String.valueOf(lotusDbId)}, "position ASC");
            List<LotusDBView> views = new ArrayList<>();
            for(cur2.moveToFirst(); !cur2.isAfterLast(); cur2.moveToNext()) {
                views.add(LotusDBView.build(cur2));
            }
            lotusDb.setViews(views);
            cur2.close();
        } else {
            // A missing record finishes the whole hosting activity, not only this fragment.
            lotusDb = new LotusDB();
            Toast.makeText(activity, R.string.unhandled_error, Toast.LENGTH_SHORT).show();
            activity.finish();
        }
        cursor.close();

        lotusDBChanged();
    }

    /**
     * Subclass hook, called on the main thread after each reload.
     */
    protected void lotusDBChanged() { }

    @Override
    public void startActivity(Intent intent) {
        // An id already in the intent is kept; the bound id is added only when the intent has
        // none.
        if(intent.getLongExtra(LOTUS_DB_ID, -1L) == -1L) {
            if(lotusDbId != -1L) {
                intent.putExtra(LOTUS_DB_ID, lotusDbId);
            }
        }
        super.startActivity(intent);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        if(intent.getLongExtra(LOTUS_DB_ID, -1L) == -1L) {
            if(lotusDbId != -1L) {
                intent.putExtra(LOTUS_DB_ID, lotusDbId);
            }
        }
        super.startActivityForResult(intent, requestCode);
    }

    /**
     * Returns null when detached, since a null reference casts to null; a host that is not an
     * AppCompatActivity throws ClassCastException.
     */
    public AppCompatActivity getSupportActivity() {
        return (AppCompatActivity)getActivity();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().getContentResolver().unregisterContentObserver(observer1);
        getActivity().getContentResolver().unregisterContentObserver(observer2);
    }

    /**
     * Returns false only when there is no BaseActivity host; otherwise it forwards to that
     * activity's showError and returns true.
     */
    protected boolean showError(Exception e) {
        FragmentActivity activity = getActivity();
        if(activity == null || !(activity instanceof BaseActivity)) {
            return false;
        }
        ((BaseActivity)activity).showError(e);
        return true;
    }

    /**
     * Default does not consume the key; BaseActivity calls this on every attached BaseFragment and
     * falls back to normal back handling when none returns true.
     */
    public boolean onBackPressed() {
        return false;
    }
}
