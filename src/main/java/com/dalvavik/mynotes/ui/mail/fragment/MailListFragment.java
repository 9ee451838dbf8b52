/*
 * Shows the mail of one view as a list fed by a CursorLoader over the local document table, while
 * a background task fetches pages from the network. Loading starts on resume and continues when
 * the user scrolls within three rows of the end. Pull-to-refresh or the refresh menu item restarts
 * it from the beginning. Each task reports either an error or whether the service returned an
 * empty page. An empty page sets finished, which stops further requests until the next refresh.
 * The rows on screen always come from the loader, never from the task's result.
 */
package com.dalvavik.mynotes.ui.mail.fragment;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.dalvavik.mynotes.R;
import com.dalvavik.mynotes.data.Preferences;
import com.dalvavik.mynotes.data.data.LotusDBView;
import com.dalvavik.mynotes.data.data.MailDetails;
import com.dalvavik.mynotes.data.provider.table.DocumentViewTable;
import com.dalvavik.mynotes.data.provider.table.MailTable;
import com.dalvavik.mynotes.ui.mail.MailListActivity;
import com.dalvavik.mynotes.util.BackgroundTask;
import com.dalvavik.mynotes.util.LotusUtils;

import java.io.IOException;

public class MailListFragment extends MailListBaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Runs one page request for a view. When reload is set, the service starts over at offset 0;
     * otherwise loadedCount, the number of rows already shown, is the offset.
     */
    private class LoadMailTask extends BackgroundTask<Void, Pair<Exception, Boolean>> {
        private LotusDBView view;
        private boolean reload;
        private int loadedCount = 0;

        private LoadMailTask(LotusDBView view, boolean reload, int loadedCount) {
            this.view = view;
            this.reload = reload;
            this.loadedCount = loadedCount;
        }

        @Override
        protected String queueId() {
            // The queue id is built from the database's replica id, so mail tasks for one database
            // share it.
            return "mail:" + lotusDb.getReplicaId();
        }

        @Override
        protected boolean isNetwork() {
            return true;
        }

        @Override
        protected Pair<Exception, Boolean> doInBackground(Void... voids) {
            // The Boolean is true when the service returned no entries, which marks the end of the
            // list. An IOException is logged and returned as the first element with a null flag.
            try {
                return new Pair<Exception, Boolean>(null, service.loadMailList(lotusDb, view, reload, reload ? 0 : loadedCount).size()
                        == 0);
            } catch (IOException e) {
                Log.e("MyNotes", e.getLocalizedMessage(), e);
                return new Pair<Exception, Boolean>(e, null);
            }
        }

        @Override
        protected void onPostExecute(Pair<Exception, Boolean> result) {
            super.onPostExecute(result);

            // A null exception means success, and only then is the flag set.
            if (result.first == null)
                updateData(result.second);
            else
                setError(result.first);
        }
    }

    public static final String CURRENT_VIEW = "currentView";

    private LoadMailTask loadMailTask;
    /**
     * True until the first page after creation or refresh has been shown; showData receives it,
     * and isPageLoading uses it to tell a first load from a next page.
     */
    private boolean first = true;
    private LotusDBView currentView;
    /**
     * Set by an empty page or by the outbox check; it blocks loadNextPage until refresh clears it.
     */
    private boolean finished = false;

    private SwipeRefreshLayout swipeRefreshLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A new fragment reads the view from its arguments, and a recreated one reads it from the
        // state that onSaveInstanceState writes.
        if (savedInstanceState == null)
            currentView = (LotusDBView) getArguments().getSerializable(CURRENT_VIEW);
        else
            currentView = (LotusDBView) savedInstanceState.getSerializable(CURRENT_VIEW);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = super.onCreateView(inflater, container, savedInstanceState);

        // Wraps the base list in a SwipeRefreshLayout; the field must be set here because
        // onViewCreated and loadNextPage use it.
        swipeRefreshLayout = new SwipeRefreshLayout(inflater.getContext());
        swipeRefreshLayout.addView(fragmentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        swipeRefreshLayout.setColorSchemeResources(R.color.progress0, R.color.progress1,
                R.color.progress2, R.color.progress3);
        swipeRefreshLayout.setProgressBackgroundColor(R.color.blue);

        return swipeRefreshLayout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
                // Example: with 50 rows and rows 40 to 46 visible, 40 + 7 = 47 is at least 47, so
                // the next page is requested at the cursor's row count. Paging pauses while an
                // error is shown or a load is running.
                if (firstVisibleItem + visibleItemCount >= totalItemCount - 3 &&
                        getError() == null && !isLoading()) {
                    Cursor cursor = adapter.getCursor(0);
                    loadNextPage(false, cursor != null ? cursor.getCount() : 0);
                }
            }
        });

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull during a running load only hides the spinner; it does not cancel or
                // restart that load.
                if (isLoading()) {
                    swipeRefreshLayout.setRefreshing(false);
                    return;
                }

                refresh();
            }
        });

        getLoaderManager().initLoader(2, null, this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Every resume requests from offset 0 without forcing; this does nothing while loading,
        // after the end was reached, or without a view.
        loadNextPage(false, 0);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putSerializable(CURRENT_VIEW, currentView);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.mail_list_base, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Trash and outbox hide search, and junk moves it to the overflow menu only.
        if (LotusUtils.MailViewUtils.isTrash(currentView) || LotusUtils.MailViewUtils.isOutbox(currentView))
            menu.findItem(R.id.search).setVisible(false);
        else if (LotusUtils.MailViewUtils.isJunk(currentView))
            MenuItemCompat.setShowAsAction(menu.findItem(R.id.search), MenuItemCompat.SHOW_AS_ACTION_NEVER);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
        case R.id.refresh:
            refresh();

            return true;
        // Search falls through to the super call, so it isn't reported as handled here.
        case R.id.search:
            MailListActivity activity = (MailListActivity) getActivity();
            if (activity != null)
                activity.showSearch();
        }

        return super.onOptionsItemSelected(item);
    }

    private void refresh() {
        Preferences.setShowError(getActivity(), true);

        // Order matters: the running task is cancelled and the loading flag cleared first, or
        // loadNextPage would skip the request. Then first and finished are reset so the reload
        // counts as a new first page.
        if (loadMailTask != null)
            loadMailTask.cancel(true);

        setLoading(false);
        first = true;
        finished = false;
        loadNextPage(true, 0);
    }

    /**
     * Allows one page load at a time, none after the end, and none without a view.
     */
    private synchronized void loadNextPage(boolean force, int loadedCount) {
        if (!isLoading() && !finished && currentView != null) {
            // The outbox is never fetched; it is marked finished at once and the spinner is
            // stopped.
            if (LotusUtils.MailViewUtils.isOutbox(currentView)) {
                finished = true;
                swipeRefreshLayout.setRefreshing(false);
                return;
            }

            showError(null);
            setLoading(true);

            // The spinner is shown only for a load at offset 0, and the call is posted to the
            // layout's queue instead of made directly.
            if (loadedCount == 0 && !swipeRefreshLayout.isRefreshing())
                swipeRefreshLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        swipeRefreshLayout.setRefreshing(true);
                    }
                });

            // force becomes the task's reload flag, so a refresh restarts at offset 0.
            loadMailTask = new LoadMailTask(currentView, force, loadedCount);
            loadMailTask.execute();
        }
    }

    @Override
    protected LotusDBView getCurrentView() {
        return currentView;
    }

    private void updateData(boolean isFinished) {
        loadMailTask = null;

        // An empty page stops further paging. first goes to showData before it is cleared, so only
        // the first page after a refresh is marked.
        finished = isFinished;
        showData(first);
        first = false;
        setLoading(false);
        swipeRefreshLayout.setRefreshing(false);
    }

    @Override
    protected void setLoading(boolean loading) {
        super.setLoading(loading);
    }

    private void setError(Exception error) {
        // Clears the task and both loading indicators before the error is shown; the scroll
        // listener will not page again while the error is set.
        loadMailTask = null;
        setLoading(false);
        swipeRefreshLayout.setRefreshing(false);

        showError(error);
    }

    @Override
    protected boolean isPageLoading() {
        // True only for next-page loads, not for the first load or a refresh.
        return isLoading() && !first;
    }

    @Override
    protected void retryLoad() {
        // Retries from the current row count, the same offset the scroll listener uses.
        Cursor cursor = adapter.getCursor(0);
        loadNextPage(false, cursor != null ? cursor.getCount() : 0);
    }

    @Override
    protected void mailClicked(MailDetails mailDetails) {
        MailListActivity activity = (MailListActivity) getActivity();
        if (activity == null)
            return;

        activity.showMail(mailDetails);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        // Reads the same rows as the mail pager, documentType 1 newest first, but with the full
        // mail projection for list rows.
        return new CursorLoader(getActivity(), Uri.withAppendedPath(DocumentViewTable.CONTENT_URI,
                String.valueOf(currentView.getId())), MailTable.PROJECTION,
                "documentType=?",
                new String[] { String.valueOf(1) },
                "modified DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        // Every loader result replaces section 0 of the base adapter and then re-checks the
        // selection.
        adapter.changeCursor(0, cursor);

        checkSelected();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        // Empties section 0 and re-checks the selection against the empty list.
        adapter.changeCursor(0, null);

        checkSelected();
    }
}
