/*
 * Shows mail documents one per page in a swipeable pager, opening at the message whose unid came
 * in the intent. The unids come from a MAIL_UNIDS extra, from a one-message list when no view is
 * known (both wrapped in an in-memory cursor), or from a CursorLoader over the view's documents,
 * newest first. Both paths feed the private adapter through changeCursor, and each page fragment
 * gets a copy of the intent extras plus its own unid and the trash flag. The first and
 * startPosition fields decide whether to jump to the requested message or to restore the saved
 * page after recreation.
 */
package com.dalvavik.mynotes.ui.mail;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.MenuItem;

import com.dalvavik.mynotes.R;
import com.dalvavik.mynotes.data.Preferences;
import com.dalvavik.mynotes.data.data.LotusDBView;
import com.dalvavik.mynotes.data.provider.table.DocumentViewTable;
import com.dalvavik.mynotes.ui.base.BaseActivity;
import com.dalvavik.mynotes.ui.mail.fragment.MailViewFragment;
import com.dalvavik.mynotes.util.LotusUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MailViewActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    public static final String MAIL_UNIDS = "mailUnids";
    public static final String SEARCH_STRING = "searchString";
    private static final String FIRST_LOAD = "first";
    private static final String CURRENT_POSITION = "position";

    /**
     * Stays true until the pager has been placed on the requested mail once; it is saved across
     * recreation so a restored activity keeps the user's page instead.
     */
    private boolean first = true;
    /**
     * -1 means nothing to restore; otherwise it holds a page index read from saved state and is
     * reset to -1 once applied.
     */
    private int startPosition = -1;

    private List<String> unids;
    private String mailUnid;
    private MailViewListAdapter adapter;
    private ViewPager pager;
    private boolean isTrash = false;
    private LotusDBView currentView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.w("MyNotes", "Loading activity");
        setContentView(R.layout.pager_view_activity);

        ActionBar supportActionBar = getSupportActionBar();
        supportActionBar.setDisplayHomeAsUpEnabled(true);
        supportActionBar.setDisplayUseLogoEnabled(false);
        supportActionBar.setDisplayShowHomeEnabled(false);
        supportActionBar.setDisplayShowTitleEnabled(false);

        setTitle(lotusDb.getTitle());

        startPosition = -1;

        // A missing labelId gives 0; if no view has the id, currentView stays null and isTrash
        // stays false.
        long viewId = getIntent().getLongExtra("labelId", 0);
        currentView = null;
        for (LotusDBView view : lotusDb.getViews())
            if (view.getId() == viewId) {
                currentView = view;
                isTrash = LotusUtils.MailViewUtils.isTrash(currentView);
                break;
            }

        mailUnid = getIntent().getStringExtra("mailUnid");

        pager = (ViewPager) findViewById(R.id.pager);
        pager.setOffscreenPageLimit(0);
        pager.setPageMargin(50);
        pager.setPageMarginDrawable(R.drawable.pager_margin);
        pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {

                super.onPageSelected(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                super.onPageScrollStateChanged(state);
            }
        });

        adapter = new MailViewListAdapter(getSupportFragmentManager());
        pager.setAdapter(adapter);

        // Opening the inbox view removes the two stored notification preferences.
        if (LotusUtils.MailViewUtils.isInbox(currentView)) {
            Preferences.remove(this, "notifications");
            Preferences.remove(this, "notificationUnids");
        }

        // An explicit unid list wins. Without one and without a view, the pager shows just the
        // requested mail. If a view is known and no list was passed, unids stays null and the
        // loader path below is used.
        if (getIntent().getExtras().containsKey(MAIL_UNIDS))
            unids = new ArrayList<String>(Arrays.asList(getIntent().getStringArrayExtra(MAIL_UNIDS)));
        else if (currentView == null) {
            unids = new ArrayList<String>();
            unids.add(mailUnid);
        }

        if (savedInstanceState != null) {
            first = savedInstanceState.getBoolean(FIRST_LOAD);
            startPosition = savedInstanceState.getInt(CURRENT_POSITION);
        }

        // Example: unids [a, b, c] with mailUnid b gives selected 1; if mailUnid is not in the
        // list, selected stays -1.
        if (unids != null) {
            MatrixCursor cursor = new MatrixCursor(new String[] { "unid" },
                    unids.size());
            int i = 0;
            int selected = -1;
            for (String unid : unids) {
                cursor.addRow(new String[] { unid });
                if (unid.equals(mailUnid))
                    selected = i;
                i++;
            }
            adapter.changeCursor(cursor);

            // On first display, jump to the requested mail; after recreation, restore the saved
            // page instead. startPosition is cleared so it is used only once.
            if (first) {
                pager.setCurrentItem(selected, false);
                startPosition = -1;
                first = false;
            }
            else if (startPosition != -1) {
                pager.setCurrentItem(startPosition, false);
                startPosition = -1;
            }
        }
        else
            getSupportLoaderManager().initLoader(2, null, this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Re-selects the current page without animation; this only runs on the in-memory list
        // path.
        if (unids != null)
            pager.setCurrentItem(pager.getCurrentItem(), false);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Both values are read back in onCreate to choose between the requested mail and the saved
        // page.
        outState.putBoolean(FIRST_LOAD, first);
        outState.putInt(CURRENT_POSITION, pager.getCurrentItem());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();

                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        // Keeps rows with documentType 1 under a URI ending in the view id, newest modified first.
        // It is reached only with a non-null currentView, because onCreate starts the loader only
        // when no list was passed and a view was found.
        return new CursorLoader(MailViewActivity.this, Uri.withAppendedPath(DocumentViewTable
                .CONTENT_URI, String.valueOf(currentView.getId())),
                new String[] { "unid" },
                "documentType=?",
                new String[] { String.valueOf(1) },
                "modified DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        adapter.changeCursor(cursor);

        // The first result scans rows in order and shows the page whose unid equals mailUnid; for
        // rows x, y, z with mailUnid z, page 2. An empty cursor ends the loop at once, and first
        // is cleared even when nothing matches.
        if (first) {
            first = false;
            int idx = cursor.getColumnIndexOrThrow("unid");
            cursor.moveToFirst();
            int i = 0;
            while (!cursor.isAfterLast()) {
                if (cursor.getString(idx).equals(mailUnid)) {
                    pager.setCurrentItem(i, false);
                    return;
                }
                i++;
                cursor.moveToNext();
            }
        }
        else if (startPosition != -1) {
            pager.setCurrentItem(startPosition, false);
            startPosition = -1;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        // With a null cursor, getCount returns 0, so the pager empties.
        adapter.changeCursor(null);
    }

    /**
     * The page count and the content of each page come from whichever cursor was last swapped in.
     */
    private class MailViewListAdapter extends FragmentStatePagerAdapter {
        private Cursor cursor;
        /**
         * Index of the unid column, refreshed each time a non-null cursor is swapped in.
         */
        private int unidColumn;

        public MailViewListAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            MailViewFragment mailViewFragment = new MailViewFragment();

            // Each page starts from a copy of the intent extras, so the mailUnid there is
            // overwritten per page.
            Bundle args = new Bundle(getIntent().getExtras());

            // Moves the shared cursor, so i must lie within getCount.
            cursor.moveToPosition(i);

            args.putString("mailUnid", cursor.getString(unidColumn));
            args.putBoolean("mailInTrash", isTrash);
            mailViewFragment.setArguments(args);

            return mailViewFragment;
        }

        @Override
        public int getCount() {
            return cursor != null ? cursor.getCount() : 0;
        }

        /**
         * The adapter closes the cursor it replaces, so the cursors it holds end up closed by it.
         */
        public void changeCursor(Cursor cursor) {
            Cursor oldCursor = swapCursor(cursor);

            if (oldCursor != null)
                oldCursor.close();
        }

        public Cursor swapCursor(Cursor cursor) {
            // Swapping in the same cursor returns null, so changeCursor never closes the cursor
            // still in use.
            if (this.cursor == cursor)
                return null;
            Cursor oldCursor = this.cursor;
            this.cursor = cursor;

            if (cursor != null)
                unidColumn = cursor.getColumnIndexOrThrow("unid");

            // Makes the pager ask getCount and getItem again.
            notifyDataSetChanged();
            return oldCursor;
        }
    }
}
