/*
 * Searches one view for text typed into the action-bar SearchView. A Handler delays typed input,
 * while a submit searches at once. Each search page comes from the service through LoadTask, and
 * the unids of the returned notes pile up in unids. A single cursor loader then reads exactly
 * those notes from the local note table into adapter section 0. Search text, unids and a
 * first-show flag survive recreation through the saved state. searchView is created in
 * onCreateOptionsMenu, and the handler, keyboard and submit code all depend on it existing.
 */
package com.dalvavik.mynotes.ui.notebook.fragment;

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
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;

import com.dalvavik.mynotes.R;
import com.dalvavik.mynotes.data.Preferences;
import com.dalvavik.mynotes.data.data.LotusDBView;
import com.dalvavik.mynotes.data.data.Note;
import com.dalvavik.mynotes.data.provider.table.NoteTable;
import com.dalvavik.mynotes.ui.notebook.NoteViewActivity;
import com.dalvavik.mynotes.ui.notebook.NotebookListActivity;
import com.dalvavik.mynotes.util.BackgroundTask;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class NotebookSearchFragment extends NotebookListBaseFragment implements
        SearchView.OnQueryTextListener, LoaderManager.LoaderCallbacks<Cursor> {
    public static final String NOTEBOOK_VIEW_ID = "notebookViewId";

    private static final String UNIDS = "unidsList";
    private static final String SEARCH_TEXT = "searchText";
    private static final int START_SEARCH = 1;
    /**
     * Typing pauses of at least this many milliseconds start a search.
     */
    private static final long SEARCH_DELAY = 3000; //ms
    /**
     * With a minimum of 1, any trimmed query that is not blank qualifies.
     */
    private static final int MIN_SEARCH_LENGTH = 1;

    private LotusDBView currentView;
    private LoadTask loadTask;
    /**
     * Holds unids gathered across every page of the current search; it is cleared only when the
     * search text changes.
     */
    private ArrayList<String> unids = new ArrayList<String>();
    private SearchView searchView;
    private String searchText;
    /**
     * True until the keyboard has been popped once; it is saved so recreation does not pop it
     * again.
     */
    private boolean firstShow = true;
    /**
     * Handles the delayed START_SEARCH. It reads the query at the moment the delay expires, not
     * the text that was typed when the message was posted.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);

            switch (message.what) {
                case START_SEARCH:
                    String searchText = searchView.getQuery().toString().trim();

                    // Blank text is ignored, so clearing the box leaves the previous results in
                    // place.
                    if (searchText.length() < MIN_SEARCH_LENGTH) {
                        break;
                    }

                    searchText(searchText);
                    break;
            }
        }
    };

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final long viewId = savedInstanceState == null ?
                getArguments().getLong(NOTEBOOK_VIEW_ID) :
                savedInstanceState.getLong(NOTEBOOK_VIEW_ID);
        for (final LotusDBView view : lotusDb.getViews()) {
            if (view.getId() == viewId) {
                currentView = view;
                break;
            }
        }

        if (savedInstanceState != null) {
            searchText = savedInstanceState.getString(SEARCH_TEXT);
        } else {
            // Starting with a zero-length query makes canLoad return false until text is entered.
            searchText = "";
        }
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (savedInstanceState != null) {
            // Restores the collected unids before the loader is initialised, so it queries the
            // same notes again.
            unids = savedInstanceState.getStringArrayList(UNIDS);
        }

        getLoaderManager().initLoader(2, null, this);

        if (searchView != null) {
            searchView.requestFocus();
        }

        firstShow = savedInstanceState == null || savedInstanceState.getBoolean("first", true);

        if (firstShow) {
            // Show the keyboard once the search view is attached
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() == null) {
                        return;
                    }
                    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    // SHOW_FORCED opens the keyboard even if the field has not yet taken input
                    // focus.
                    imm.toggleSoftInputFromWindow(searchView.getWindowToken(), InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
                }
            }, 500);
            firstShow = false;
        }

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (searchView != null) {
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            // Hides the keyboard when the view goes away, so it does not linger over the next
            // screen.
            imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Asks the provider to delete at the note table's "unlinked" path when the fragment is
        // destroyed.
        getActivity().getContentResolver().delete(
                Uri.withAppendedPath(NoteTable.CONTENT_URI, "unlinked"),
                null,
                null
        );
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        inflater.inflate(R.menu.notebook_search_list, menu);
        super.onCreateOptionsMenu(menu, inflater);

        MenuItem searchMenuItem = menu.findItem(R.id.search_bar);
        searchView = (SearchView)MenuItemCompat.getActionView(searchMenuItem);
        searchView.setOnQueryTextListener(this);
        searchView.setQueryHint(getString(R.string.search));
        searchView.setIconifiedByDefault(false);
        // The false argument restores the text without submitting it, so no search starts here.
        searchView.setQuery(searchText, false);
        // IME_FLAG_NO_EXTRACT_UI keeps the input method from switching to its full-screen editor.
        searchView.setImeOptions(searchView.getImeOptions() | EditorInfo.IME_FLAG_NO_EXTRACT_UI);

        // Focus goes to the box only while there are no results.
        if (unids.size() == 0) {
            searchView.requestFocus();
        }
    }

    private void searchText(String searchString) {
        // Repeating a query does nothing; e.g. the delayed search runs "abc", then a submit of
        // "abc" returns here.
        if (searchText.equals(searchString)) {
            return;
        }

        searchText = searchString;
        // A new search pages from its own start, whatever the last one reached or still loads.
        first = true;
        finished = false;
        cancelLoading();
        if (isLoading()) {
            setLoading(false);
        }
        // unids is cleared before the loader restarts, so the list empties before the first page
        // of the new search loads.
        unids.clear();

        // While detached, the text is still recorded, but no loader or load is started.
        if (getActivity() != null) {
            getLoaderManager().restartLoader(2, null, this);
            loadNextPage(true, true);
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
        String searchString = searchView.getQuery().toString().trim();

        if (searchString.length() >= MIN_SEARCH_LENGTH) {
            // Only an explicit submit sets the show-error preference; the delayed typing path does
            // not.
            Preferences.setShowError(getActivity(), true);
            searchText(searchString);
            return true;
        }
        // Returning false leaves a too-short submit to the SearchView's default handling.
        return false;
    }

    @Override
    public boolean onQueryTextChange(final String newText) {
        // Each keystroke cancels the pending search and restarts the delay; keys at 0, 1 and 2 s
        // lead to one search at 5 s.
        handler.removeMessages(START_SEARCH);
        handler.sendMessageDelayed(
                android.os.Message.obtain(handler, START_SEARCH), SEARCH_DELAY);
        return false;
    }

    /**
     * Appends the page's unids, then reports emptiness to the base class. It restarts the loader
     * so the IN clause takes in the new notes.
     */
    private void updateData(List<Note> data) {
        loadTask = null;

        for (final Note note : data) {
            unids.add(note.getUnid());
        }

        updateData(data.size() == 0);

        if (getActivity() != null) {
            getLoaderManager().restartLoader(2, null, this);
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(SEARCH_TEXT, searchText);
        outState.putLong(NOTEBOOK_VIEW_ID, currentView.getId());
        outState.putStringArrayList(UNIDS, unids);
        outState.putBoolean("first", firstShow);
    }

    @Override
    protected boolean canLoad() {
        // Example: a query of "a" has length 1 and can load; a zero-length one cannot.
        return this.searchText.length() >= MIN_SEARCH_LENGTH;
    }

    @Override
    protected void startLoading(boolean clear, int page) {
        // The current searchText is captured, so later typing does not change a running task. A
        // page starts after the hits already gathered; the list's cursor may not hold them yet.
        loadTask = new LoadTask(currentView, searchText, unids.size());
        loadTask.execute();
    }

    @Override
    protected void cancelLoading() {
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
    }

    @Override
    protected LotusDBView getCurrentView() {
        return currentView;
    }

    @Override
    protected void noteClicked(String unid) {
        FragmentActivity activity = getActivity();
        // Inside NotebookListActivity, the note opens with no category. Anywhere else,
        // NoteViewActivity is started with every found unid and the search text.
        if(activity instanceof NotebookListActivity) {
            ((NotebookListActivity)activity).showNote(unid, null);
        } else {
            startActivity(new Intent(getActivity(), NoteViewActivity.class)
                    .putExtra("viewId", getCurrentView().getId())
                    .putExtra("noteUnids", unids.toArray(new String[unids.size()]))
                    .putExtra("searchString", searchText)
                    .putExtra("noteUnid", unid));
        }
    }

    /**
     * Builds the body of the IN list; e.g. unids a and b'c give 'a', 'b''c', and no unids give a
     * zero-length string.
     */
    private String getUnidsString() {
        StringBuilder _unids = new StringBuilder();
        for(String unid : unids) {
            if(_unids.length() != 0) {
                _unids.append(", ");
            }

            // Quotes are doubled so a unid stays a single SQL literal
            _unids.append("'").append(String.valueOf(unid).replace("'", "''")).append("'");
        }

        return _unids.toString();
    }

    @Override
    public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
        // The id and args are ignored, since this is the only loader. Results sort by modification
        // time, newest first, not in the order the service returned them.
        return new CursorLoader(getActivity(),
                NoteTable.CONTENT_URI,
                NoteTable.PROJECTION,
                "unid IN (" + getUnidsString() + ")",
                null,
                "modified DESC"
        );
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        adapter.changeCursor(0, data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        adapter.changeCursor(0, null);
    }

    /**
     * Carries one search page request; its result pairs an IOException with a null list, or null
     * with the found notes.
     */
    private class LoadTask extends BackgroundTask<Void, Pair<Exception, List<Note>>> {
        private LotusDBView view;
        private String searchString;
        private int startPosition;

        private LoadTask(final LotusDBView view, final String searchString, final int startPosition) {
            this.view = view;
            this.searchString = searchString;
            this.startPosition = startPosition;
        }

        @Override
        protected String queueId() {
            // The same queue id as the list fragment's task for this database.
            return "notebook:" + lotusDb.getReplicaId();
        }

        @Override
        protected Pair<Exception, List<Note>> doInBackground(Void... params) {
            try {
                // Only IOException becomes an error result; any other exception escapes
                // doInBackground.
                return new Pair<Exception, List<Note>>(
                        null, service.searchNotebookList(lotusDb, view, searchString, startPosition));
            } catch (IOException e) {
                Log.e("MyNotes", e.getLocalizedMessage(), e);
                return new Pair<Exception, List<Note>>(e, null);
            }
        }

        @Override
        protected boolean isNetwork() {
            return true;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Pair<Exception, List<Note>> result) {
            super.onPostExecute(result);

            if (result.first == null) {
                // Calls the list overload above, which records the unids and refreshes the loader.
                updateData(result.second);
            } else {
                setError(result.first);
            }
        }
    }
}
