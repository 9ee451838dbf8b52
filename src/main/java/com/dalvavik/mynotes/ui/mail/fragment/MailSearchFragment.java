/*
 * Searches the mail of one database view page by page and lists the matches. A query, once typed
 * text has paused or been submitted, goes to searchText, which resets the paging state.
 * loadNextPage then starts a LoadMailTask, and its result reaches updateData, which appends mail
 * ids to unids. That list feeds a CursorLoader over the local mail table, whose cursor goes to the
 * adapter. The fields first, finished, unids and loadMailTask are shared by these steps, and
 * scrolling near the end, pull-to-refresh, the refresh menu item and retry each request the next
 * page through loadNextPage.
 */
package com.dalvavik.mynotes.ui.mail.fragment;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;

import com.dalvavik.mynotes.R;
import com.dalvavik.mynotes.data.Preferences;
import com.dalvavik.mynotes.data.data.LotusDBView;
import com.dalvavik.mynotes.data.data.MailDetails;
import com.dalvavik.mynotes.data.provider.table.MailTable;
import com.dalvavik.mynotes.ui.mail.MailListActivity;
import com.dalvavik.mynotes.ui.mail.MailViewActivity;
import com.dalvavik.mynotes.util.BackgroundTask;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own query listener and as the callbacks for cursor loader id 2, which every
 * initLoader and restartLoader call here reuses.
 */
public class MailSearchFragment extends MailListBaseFragment implements SearchView.OnQueryTextListener, LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Public because the creator of this fragment must put the view under this key in the
     * arguments that onCreate reads.
     */
    public static final String CURRENT_VIEW = "currentView";
    private static final String SEARCH_TEXT = "searchText";
    private static final String UNIDS = "unidsList";
    private static final String FIRST = "first";
    private static final String FINISHED = "finished";

    private static final int MIN_SEARCH_LENGTH = 1;

    /**
     * Debounce delay in milliseconds between the last query change and the automatic search.
     */
    private static final int SEARCH_DELAY = 3000;
    private static final int START_SEARCH = 1;

    /**
     * The task currently in flight; updateData and setError reset it to null.
     */
    private LoadMailTask loadMailTask;
    private LotusDBView currentView;
    private SearchView searchView;
    private String searchText;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Whether the soft keyboard should be forced open when the menu is built; it is cleared after
     * the first time and kept across state saves.
     */
    private boolean firstLoad = true;
    /**
     * True while the next page starts a new result list: it asks from offset 0 and replaces unids
     * instead of appending to them.
     */
    private boolean first = true;
    /**
     * Set when a page comes back empty, which stops further paging until a new query or a refresh
     * resets it.
     */
    private boolean finished = false;

    /**
     * Mail ids in the order the service returned them; it drives both the loader's selection and
     * the ids passed to the viewer.
     */
    private ArrayList<String> unids = new ArrayList<String>();

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Only the view and the query are restored here; unids, first and finished are
            // restored in onViewCreated.
            currentView = (LotusDBView) savedInstanceState.getSerializable(CURRENT_VIEW);
            searchText = savedInstanceState.getString(SEARCH_TEXT);
        } else {
            currentView = (LotusDBView) getArguments().getSerializable(CURRENT_VIEW);
            // An empty query fails the MIN_SEARCH_LENGTH check, so nothing is requested until text
            // is entered.
            searchText = "";
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(CURRENT_VIEW, currentView);
        outState.putString(SEARCH_TEXT, searchText);
        outState.putStringArrayList(UNIDS, unids);
        outState.putBoolean(FIRST, first);
        outState.putBoolean(FINISHED, finished);
        outState.putBoolean("firstLoad", firstLoad);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup viewGroup, final Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, viewGroup, savedInstanceState);

        // Wraps the base list view so the pull gesture can trigger a refresh; the wrapper becomes
        // the fragment's root view.
        swipeRefreshLayout = new SwipeRefreshLayout(inflater.getContext());
        swipeRefreshLayout.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        swipeRefreshLayout.setColorSchemeResources(R.color.progress0, R.color.progress1, R.color.progress2, R.color.progress3);
        swipeRefreshLayout.setProgressBackgroundColor(R.color.blue);

        return swipeRefreshLayout;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (savedInstanceState != null) {
            unids = savedInstanceState.getStringArrayList(UNIDS);
            first = savedInstanceState.getBoolean(FIRST);
            finished = savedInstanceState.getBoolean(FINISHED);
        }

        getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(final AbsListView view, final int scrollState) {
            }

            @Override
            public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
                // Requests the next page within three rows of the end, for example first 40,
                // visible 7 and total 50 give 47 >= 47; a shown error or a running load suppresses
                // it.
                if (((firstVisibleItem + visibleItemCount) >= (totalItemCount - 3)) && getError() == null && !isLoading()) {
                    loadNextPage();
                }
            }
        });

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (MailSearchFragment.this.isLoading()) {
                    // A pull while a load runs only hides the spinner again instead of starting a
                    // second request.
                    swipeRefreshLayout.setRefreshing(false);
                } else {
                    refresh();
                }
            }
        });

        // Starts the first page on a new fragment, or again after a restore where the first page
        // had not arrived.
        if (first) {
            loadNextPage();
        }

        getLoaderManager().initLoader(2, null, this);

        if (searchView != null) {
            searchView.requestFocus();
        }

        // Uses the literal key saved in onSaveInstanceState; a missing key counts as a first load.
        firstLoad = savedInstanceState == null || savedInstanceState.getBoolean("firstLoad", true);

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (searchView != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().getContentResolver().delete(Uri.withAppendedPath(MailTable.CONTENT_URI, "unlinked"), null, null);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.mail_search_list, menu);
        super.onCreateOptionsMenu(menu, menuInflater);

        MenuItem searchMenuItem = menu.findItem(R.id.search_bar);
        searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
        searchView.setOnQueryTextListener(this);
        searchView.setQueryHint(getString(R.string.search));
        searchView.setIconifiedByDefault(false);
        searchView.setQuery(searchText, false);
        searchView.setImeOptions(searchView.getImeOptions() | EditorInfo.IME_FLAG_NO_EXTRACT_UI);

        if (unids.size() == 0) {
            searchView.requestFocus();
        }

        // After a 500 ms delay the keyboard is forced open for the search field, skipped if the
        // fragment has detached by then.
        if (firstLoad) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() == null) {
                        return;
                    }
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInputFromWindow(searchView.getWindowToken(), InputMethodManager.SHOW_FORCED, 1);
                }
            }, 500);
            firstLoad = false;
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.refresh) {
            if (!isLoading()) {
                refresh();
            }
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Resets paging without clearing unids; updateData clears them when the first page arrives, so
     * the old list stays visible meanwhile.
     */
    private void refresh() {
        Preferences.setShowError(getActivity(), true);
        first = true;
        finished = false;
        loadNextPage();
    }

    private void searchText(final String searchText) {
        // Identical text is ignored, so the debounced message and a submit of the same query don't
        // restart the search.
        if (this.searchText.equals(searchText)) {
            return;
        }
        this.searchText = searchText;
        first = true;
        finished = false;
        if (loadMailTask != null) {
            // Cancels the request for the previous query before the ids are cleared and the loader
            // is restarted for the new one.
            loadMailTask.cancel(true);
        }
        if (isLoading()) {
            // The loading flag must be dropped here or loadNextPage's guard would reject the new
            // search.
            setLoading(false);
        }
        unids.clear();
        if (getActivity() != null) {
            getLoaderManager().restartLoader(2, null, this);
            loadNextPage();
        }
    }

    private synchronized void loadNextPage() {
        // Runs only for a long enough query, with no load running, paging not finished, and the
        // fragment attached.
        if (searchText.length() >= MIN_SEARCH_LENGTH && !isLoading() && !finished && getActivity() != null) {
            showError(null);
            setLoading(true);

            Cursor cursor = adapter.getCursor(0);

            // Paging offset is the number of ids already loaded; a fresh search or refresh (first)
            // starts at 0, so with 50 ids loaded the next request asks the service from position 50.
            loadMailTask = new LoadMailTask(currentView, first ? 0 : unids.size());
            loadMailTask.execute();
        }
    }

    @Override
    protected LotusDBView getCurrentView() {
        return currentView;
    }

    private void updateData(final List<MailDetails> mailDetails) {
        loadMailTask = null;
        // An empty page marks the end, for example a request at offset 50 that returns nothing.
        finished = mailDetails.size() == 0;
        setLoading(false);

        if (first) {
            unids.clear();
        }
        for (MailDetails mailDetails1 : mailDetails) {
            unids.add(mailDetails1.getUnid());
        }

        // showData gets first, telling the base class whether this page replaces the list or
        // extends it.
        showData(first);

        first = false;
        if (getActivity() != null) {
            // Restarts the loader so its selection includes the newly added ids.
            getLoaderManager().restartLoader(2, null, this);
        }
    }

    @Override
    protected void setLoading(boolean loading) {
        super.setLoading(loading);
        if (swipeRefreshLayout != null) {
            // The swipe spinner shows only for first-page loads; later pages are reported through
            // isPageLoading instead. Starting it is posted to the view's message queue.
            if (loading && first) {
                if (!swipeRefreshLayout.isRefreshing()) {
                    swipeRefreshLayout.post(new Runnable() {
                        @Override
                        public void run() {
                            swipeRefreshLayout.setRefreshing(true);
                        }
                    });
                }
            } else {
                swipeRefreshLayout.setRefreshing(false);
            }
        }
    }

    /**
     * Leaves first and unids unchanged, so retryLoad asks again from the same offset.
     */
    private void setError(final Exception exception) {
        loadMailTask = null;
        setLoading(false);
        showError(exception);
    }

    @Override
    protected boolean isPageLoading() {
        return isLoading() && !first;
    }

    @Override
    protected void retryLoad() {
        loadNextPage();
    }

    private String[] getUnids() {
        return unids.toArray(new String[unids.size()]);
    }

    /**
     * Builds an SQL list of quoted ids with single quotes doubled; for ids ab and o'k the result
     * is 'ab', 'o''k'.
     */
    private String getUnidsString() {
        StringBuilder unidsString = new StringBuilder();
        for (String unid : unids) {
            if (unidsString.length() != 0) {
                unidsString.append(", ");
            }
            unidsString.append("'").append(unid.replace("'", "''")).append("'");
        }
        return unidsString.toString();
    }

    @Override
    protected void mailClicked(MailDetails mailDetails) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        // Inside the mail list activity the mail opens there; elsewhere a viewer activity starts
        // with all result ids and the query so it can move between results.
        if (activity instanceof MailListActivity) {
            ((MailListActivity) activity).showMail(mailDetails);
        } else {
            startActivity(new Intent(getActivity(), MailViewActivity.class)
                    .putExtra("labelId", currentView.getId())
                    .putExtra("mailUnids", getUnids())
                    .putExtra("searchString", searchText)
                    .putExtra("mailUnid", mailDetails.getUnid()));
        }
    }

    @Override
    public boolean onQueryTextSubmit(final String s) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);

        // Reads the trimmed query from the search view rather than the given string; a blank query
        // returns false and leaves the submit to default handling.
        String text = searchView.getQuery().toString().trim();
        if (text.length() >= MIN_SEARCH_LENGTH) {
            Preferences.setShowError(getActivity(), true);
            searchText(text);
            return true;
        }
        return false;
    }

    @Override
    public boolean onQueryTextChange(final String s) {
        // Each change drops the pending search and schedules a new one, so text typed at 0 s and 1
        // s searches at about 4 s.
        handler.removeMessages(START_SEARCH);
        handler.sendMessageDelayed(Message.obtain(handler, START_SEARCH), SEARCH_DELAY);
        return false;
    }

    @Override
    public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
        // Results come from the local table filtered to the collected ids and sorted by modified
        // date, newest first, not in service order.
        return new CursorLoader(getActivity(), MailTable.CONTENT_URI, MailTable.PROJECTION, "unid IN (" + getUnidsString() + ")", null, "modified DESC");
    }

    @Override
    public void onLoadFinished(final Loader<Cursor> loader, final Cursor data) {
        // Slot 0 of the adapter holds the search results; checkSelected runs after each swap.
        adapter.changeCursor(0, data);
        checkSelected();
    }

    @Override
    public void onLoaderReset(final Loader<Cursor> loader) {
        adapter.changeCursor(0, null);
        checkSelected();
    }

    // Starts the search once the query text has stopped changing for SEARCH_DELAY ms
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == START_SEARCH) {
                String text = searchView.getQuery().toString().trim();
                // Uses the same length rule as a submit.
                if (text.length() >= MIN_SEARCH_LENGTH) {
                    searchText(text);
                }
            }
        }
    };

    /**
     * Fetches one page on a background thread and returns either the exception or the mail list in
     * a Pair.
     */
    private class LoadMailTask extends BackgroundTask<Void, Pair<Exception, List<MailDetails>>> {
        private LotusDBView view;
        private int startPosition;

        private LoadMailTask(final LotusDBView view, final int startPosition) {
            this.view = view;
            this.startPosition = startPosition;
        }

        @Override
        protected String queueId() {
            // The queue id joins "mail:" with the database's replica id.
            return "mail:" + lotusDb.getReplicaId();
        }

        @Override
        protected Pair<Exception, List<MailDetails>> doInBackground(final Void... params) {
            try {
                // Reads the outer searchText field when the task runs, not the value at the time
                // it was created.
                return new Pair<>(null, service.searchMailList(lotusDb, view, searchText, startPosition));
            } catch (IOException e) {
                Log.e("MyNotes", e.getLocalizedMessage(), e);
                // Only IOException is turned into an error result; any other exception is not
                // caught here.
                return new Pair<Exception, List<MailDetails>>(e, null);
            }
        }

        @Override
        protected boolean isNetwork() {
            return true;
        }

        @Override
        protected void onPostExecute(final Pair<Exception, List<MailDetails>> result) {
            super.onPostExecute(result);
            // A null exception means success, and the list goes to updateData.
            if (result.first == null) {
                updateData(result.second);
            } else {
                setError(result.first);
            }
        }
    }
}
