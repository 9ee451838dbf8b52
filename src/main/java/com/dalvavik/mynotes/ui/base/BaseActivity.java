/*
 * Base for screens bound to one LotusDB record, whose id comes from saved state or else from the
 * launching intent's "lotusDbId" extra. When an id is present, two content observers on
 * main-looper handlers reload the record and its position-ordered views into lotusDb, then call
 * the lotusDBChanged hook; onDestroy removes them. Outgoing intents inherit the id unless they
 * already carry one, so child screens open on the same record. onResume routes to the passcode
 * screen while a stored passcode has not been entered, showError gates dialogs on foreground state
 * and stored flags, and back presses go first to attached BaseFragment instances still reachable
 * through weak references.
 */
package com.dalvavik.mynotes.ui.base;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.ViewGroup;
import android.widget.Toast;

import com.dalvavik.mynotes.R;
import com.dalvavik.mynotes.data.Preferences;
import com.dalvavik.mynotes.data.data.LotusDB;
import com.dalvavik.mynotes.data.data.LotusDBView;
import com.dalvavik.mynotes.data.provider.table.LotusDBTable;
import com.dalvavik.mynotes.data.provider.table.LotusDBViewTable;
import com.dalvavik.mynotes.data.service.DataService;
import com.dalvavik.mynotes.data.transfer.ConnectionException;
import com.dalvavik.mynotes.data.transfer.NoSubscriptionException;
import com.dalvavik.mynotes.ui.EnterPasscodeActivity;
import com.dalvavik.mynotes.ui.SubscriptionActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public abstract class BaseActivity extends AppCompatActivity {
    /**
     * Key under which onCreate copies the launching intent's data URI into its extras, so the URI
     * can also be read as an extra.
     */
    public static final String INTENT_DATA = "intentData";

    /**
     * Request code that ties the passcode screen's result back to onActivityResult.
     */
    private static final int CHECK_PASSCODE = 6583;

    private ViewGroup content;
    protected LotusDB lotusDb;
    private boolean passcodeInvalid = false;
    /**
     * Weak references let attached fragments be collected once they are gone; entries are only
     * added, never removed, and getActiveFragments skips the cleared ones.
     */
    private List<WeakReference<Fragment>> fragList = new ArrayList<>();
    /**
     * -1 means no record is bound; every check in this class compares against this value.
     */
    private long lotusDbId = -1L;

    protected DataService service;
    protected boolean isTablet;
    /**
     * True only between onResume and onPause; showError uses it to drop errors while the screen is
     * not visible.
     */
    private boolean isForeground = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isTablet = getResources().getBoolean(R.bool.is_tablet);
        getSupportActionBar().setElevation(0);

        Uri data = getIntent().getData();
        if(data != null) {
            getIntent().putExtra(INTENT_DATA, data);
        }
        // The saved id wins; the intent extra is read only when no saved id was restored.
        if(savedInstanceState != null) {
            lotusDbId = savedInstanceState.getLong("lotusDbId", -1L);
        }
        if(lotusDbId == -1L) {
            lotusDbId = getIntent().getLongExtra("lotusDbId", -1L);
        }
        if(lotusDbId != -1L) {
            // The record URI is watched with descendants, but the whole views table is watched, so
            // a view change on any record also reloads this one.
            getContentResolver().registerContentObserver(Uri.withAppendedPath(LotusDBTable.CONTENT_URI, String.valueOf(lotusDbId)), true, observer1);
            getContentResolver().registerContentObserver(LotusDBViewTable.CONTENT_URI, true, observer2);
            // Loads synchronously, so lotusDb is set before onPostCreate; a missing record
            // finishes the activity here.
            loadLotusDb();
        }
        this.service = DataService.getInstance(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a bound id is saved, so restoring an unbound screen falls back to the -1 default.
        if(lotusDbId != -1L) {
            outState.putLong("lotusDbId", lotusDbId);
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

    /**
     * Queries the record by id and, if a row exists, builds lotusDb and attaches views from a
     * second query filtered by lotusDBId and sorted by position. With no row it installs an empty
     * LotusDB, shows a toast and finishes, so subclasses still see a non-null object. Both paths
     * end in lotusDBChanged, even while finishing.
     */
    private void loadLotusDb() {
        ContentResolver resolver = getContentResolver();
        Cursor cursor = resolver.query(Uri.withAppendedPath(LotusDBTable.CONTENT_URI, String.valueOf(lotusDbId)),
                LotusDBTable.PROJECTION, null, null, null);
        if(cursor.getCount() > 0) {
            cursor.moveToFirst();
            lotusDb = LotusDB.build(cursor);

            Cursor cur2 = resolver.query(LotusDBViewTable.CONTENT_URI, LotusDBViewTable.PROJECTION,
                    "lotusDBId=?", new String[]{String.valueOf(lotusDbId)}, "position ASC");
            List<LotusDBView> views = new ArrayList<>();
            // On an empty cursor moveToFirst leaves it after the last row, so zero views gives an
            // empty list rather than a failure.
            for(cur2.moveToFirst(); !cur2.isAfterLast(); cur2.moveToNext()) {
                views.add(LotusDBView.build(cur2));
            }
            lotusDb.setViews(views);
            cur2.close();
        } else {
            lotusDb = new LotusDB();
            Toast.makeText(this, R.string.unhandled_error, Toast.LENGTH_SHORT).show();
            finish();
        }
        cursor.close();

        lotusDBChanged();
    }

    /**
     * Hook for subclasses, run after every load: once during onCreate and again on each observed
     * change, on the main thread.
     */
    protected void lotusDBChanged() {

    }

    @Override
    protected void onResume() {
        super.onResume();
        isForeground = true;
        String passcode = Preferences.getString(this, "passcode", "");
        // The passcode screen is excluded so it does not relaunch itself when it resumes.
        if(passcode.length() > 0 && !(this instanceof EnterPasscodeActivity)) {
            if(!Preferences.getBoolean(this, "passcodeEntered", false)) {
                // Goes through the override below, so the bound lotusDbId is attached to the
                // passcode intent.
                startActivityForResult(new Intent(this, EnterPasscodeActivity.class), CHECK_PASSCODE);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Runs after onStart and sets the id from the bundle again, matching what onCreate already
        // restored.
        lotusDbId = savedInstanceState.getLong("lotusDbId", -1L);
    }

    @Override
    public void startActivity(Intent intent) {
        // An id already in the intent is kept, even one for another record; only intents without
        // one get the current id, and only when this screen is bound.
        if(intent.getLongExtra("lotusDbId", -1L) == -1L) {
            if(lotusDbId != -1L) {
                intent.putExtra("lotusDbId", lotusDbId);
            }
        }
        super.startActivity(intent);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // Same rule as startActivity, applied to launches that expect a result.
        if(intent.getLongExtra("lotusDbId", -1L) == -1L) {
            if(lotusDbId != -1L) {
                intent.putExtra("lotusDbId", lotusDbId);
            }
        }
        super.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Unbound screens never load a record, so they keep the default action bar icon.
        if(lotusDb != null) {
            getSupportActionBar().setIcon(lotusDb.getIconDrawable(this));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_OK, including a back-out that returns RESULT_CANCELED,
        // marks the passcode as failed.
        if(requestCode == CHECK_PASSCODE && resultCode != RESULT_OK) {
            passcodeInvalid = true;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        isForeground = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Returns whether a dialog was shown. A subscription error shows the subscribe dialog once,
     * guarded by the "subscribe" flag that it sets first. A connection error is silent once
     * "offline" is set. Any other exception, and the first connection error, shows a message
     * dialog and sets "offline". Example: two ConnectionExceptions in a row give one dialog, then
     * false.
     */
    protected boolean showError(Exception e) {
        if(!isForeground) {
            return false;
        }
        if(e instanceof NoSubscriptionException) {
            if(!Preferences.getBoolean(this, "subscribe", false)) {
                Preferences.putBoolean(this, "subscribe", true);
                showSubscribeDialog(null);
                return true;
            } else {
                return false;
            }
        } else if(e instanceof ConnectionException) {
            if(Preferences.getBoolean(this, "offline", false)) {
                return false;
            }
        }

        Preferences.putBoolean(this, "offline", true);
        new AlertDialog.Builder(this)
                .setMessage(e.getLocalizedMessage())
                .setPositiveButton(R.string.common_ok, null)
                .show();
        return true;
    }

    /**
     * listener may be null; both the Cancel button and dismissing by back or outside touch call
     * it, while Continue opens the subscription screen.
     */
    protected void showSubscribeDialog(final OnSubscribeCancelListener listener) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.subscription_alert_title)
                .setMessage(getString(R.string.subscription_alert_message) + "\n" + getString(
                        R.string.subscription_alert_buy))
                .setPositiveButton(R.string.common_continue, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startActivity(new Intent(BaseActivity.this, SubscriptionActivity.class));
                    }
                })
                .setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(listener != null) {
                            listener.onSubscribeCancel();
                        }
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if(listener != null) {
                            listener.onSubscribeCancel();
                        }
                    }
                })
                .show();
    }

    private void checkAppVersion() {
        String desktopVersion = Preferences.getString(this, "desktopVersion", null);
        String androidVersion = null;
        try {
            androidVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) { }
        if(desktopVersion == null || androidVersion == null) {
            return;
        }
        if(!desktopVersion.equals(androidVersion)) {
            long lastShow = Preferences.getLong(this, "invalidVersionLastShow", 0L);
            // show the warning at most once every six hours
            if(System.currentTimeMillis() - lastShow < 6*3600*1000) {
                return;
            }
            String[] desktopDigits = desktopVersion.split("\\.");
            String[] androidDigits = androidVersion.split("\\.");
            int compare = 0;
            for(int i = 0; i < Math.min(desktopDigits.length, androidDigits.length); i++) {
                compare = Integer.valueOf(desktopDigits[i]).compareTo(Integer.valueOf(androidDigits[i]));
                if(compare != 0) {
                    break;
                }
            }
            String name = null;
            if(compare > 0) {
                name = getString(R.string.mobile_client_name);
            } else if(compare < 0) {
                name = getString(R.string.desktop_application_name);
            }
            if(name == null) {
                return;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.invalid_version_title, name))
                    .setMessage(getString(R.string.invalid_version_message, name))
                    .setPositiveButton(R.string.common_ok, null);
            if(compare > 0) {
                builder.setNegativeButton(R.string.google_play_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
            }
            builder.show();
            Preferences.putLong(this, "invalidVersionLastShow", System.currentTimeMillis());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        getContentResolver().unregisterContentObserver(observer1);
        getContentResolver().unregisterContentObserver(observer2);
    }

    @Override
    public void onBackPressed() {
        boolean handled = false;
        // Every BaseFragment is asked, even after one has handled the key, because the right side
        // of |= is always evaluated.
        for(Fragment fragment : getActiveFragments()) {
            if(fragment instanceof BaseFragment) {
                handled |= ((BaseFragment)fragment).onBackPressed();
            }
        }
        if(!handled) {
            super.onBackPressed();
        }
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        // Records each attached fragment so onBackPressed can reach it later.
        fragList.add(new WeakReference<Fragment>(fragment));
    }

    /**
     * Returns a new list holding only fragments still strongly reachable; cleared references stay
     * in fragList.
     */
    private List<Fragment> getActiveFragments() {
        ArrayList<Fragment> ret = new ArrayList<>();
        for(WeakReference<Fragment> ref : fragList) {
            Fragment f = ref.get();
            if(f != null) {
                ret.add(f);
            }
        }
        return ret;
    }

    /**
     * Lets a caller of showSubscribeDialog react when the user declines or dismisses it.
     */
    protected interface OnSubscribeCancelListener {
        void onSubscribeCancel();
    }
}
