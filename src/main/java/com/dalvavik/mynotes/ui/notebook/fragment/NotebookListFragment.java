/*
 * Shows the notes and sub-categories of one database view, narrowed to the base class's
 * currentCategory when one is set. Two cursor loaders read local provider tables into two adapter
 * sections. Meanwhile a LoadTask asks the service for a page of the notebook list on a background
 * queue and reports back through the base class's updateData or setError. onCreate must resolve
 * currentView first, because the loaders, the task and onSaveInstanceState all read it.
 */
package com.dalvavik.mynotes.ui.notebook.fragment;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.dalvavik.mynotes.R;
import com.dalvavik.mynotes.data.data.Category;
import com.dalvavik.mynotes.data.data.CategoryItem;
import com.dalvavik.mynotes.data.data.LotusDBView;
import com.dalvavik.mynotes.data.provider.table.CategoryTable;
import com.dalvavik.mynotes.data.provider.table.DocumentCategoryTable;
import com.dalvavik.mynotes.data.provider.table.DocumentViewTable;
import com.dalvavik.mynotes.data.provider.table.NoteTable;
import com.dalvavik.mynotes.ui.notebook.NotebookListActivity;
import com.dalvavik.mynotes.util.BackgroundTask;

import java.io.IOException;
import java.util.List;

public class NotebookListFragment extends NotebookListBaseFragment implements
        LoaderManager.LoaderCallbacks<Cursor> {
    public static final String NOTEBOOK_VIEW_ID = "notebookViewId";

    private LotusDBView currentView;
    private LoadTask loadTask;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fresh fragment takes the id from its arguments; a recreated one takes it from the
        // state written in onSaveInstanceState under the same key.
        final long viewId = savedInstanceState == null ?
                getArguments().getLong(NOTEBOOK_VIEW_ID) :
                savedInstanceState.getLong(NOTEBOOK_VIEW_ID);
        // Linear search over the database's views; the id must match one of them, since
        // currentView is used later without a null check.
        for (final LotusDBView view : lotusDb.getViews()) {
            if (view.getId() == viewId) {
                currentView = view;
                break;
            }
        }
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Loader 2 loads notes, loader 4 loads categories
        getLoaderManager().initLoader(2, null, this);
        getLoaderManager().initLoader(4, null, this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, not only the first, so a load is requested each time the fragment
        // comes back to the foreground.
        loadNextPage(false, true);
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong(NOTEBOOK_VIEW_ID, currentView.getId());
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        inflater.inflate(R.menu.notebook_list_fragment, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.search:
                // The activity is null while the fragment is detached; the item still counts as
                // handled because true is returned either way.
                NotebookListActivity activity = (NotebookListActivity)getActivity();
                if (activity != null) {
                    activity.showSearch();
                }
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void startLoading(boolean clear, int page) {
        // The view and category are captured now, so a later change to currentCategory does not
        // alter a task that is already running; page is passed on as the start position and clear
        // as the reload flag.
        loadTask = new LoadTask(currentView, currentCategory, clear, page);
        loadTask.execute();
    }

    @Override
    protected void cancelLoading() {
        if (loadTask != null) {
            // Dropping the reference makes a second cancelLoading call a no-op.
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
        NotebookListActivity activity = (NotebookListActivity)getActivity();
        if (activity == null) {
            return;
        }

        activity.showNote(unid, currentCategory);
    }

    @Override
    public Loader<Cursor> onCreateLoader(final int id,
                                         final Bundle args) {
        switch (id) {
            case 2:
                Uri uri;
                // With no category, notes come from the view's document table keyed by view id;
                // otherwise they come from the category table keyed by category id, e.g. category
                // 12 gives DocumentCategoryTable.CONTENT_URI/12.
                if (currentCategory == null) {
                    uri = Uri.withAppendedPath(DocumentViewTable.CONTENT_URI, String.valueOf(currentView.getId()));
                } else {
                    uri = Uri.withAppendedPath(DocumentCategoryTable.CONTENT_URI, String.valueOf(currentCategory.getId()));
                }
                // Keeps only rows whose documentType equals 2, in stored position order.
                return new CursorLoader(getActivity(),
                        uri,
                        NoteTable.PROJECTION,
                        "documentType=?",
                        new String[]{
                                String.valueOf(2)
                        },
                        "position ASC"
                );
            case 4:
                // Top-level categories need IS NULL, because parentCategory=? never matches NULL
                // in SQL; e.g. view 7 with category 12 gives "viewId=? AND parentCategory=?" with
                // args ["7","12"].
                return new CursorLoader(getActivity(),
                        CategoryTable.CONTENT_URI,
                        CategoryTable.PROJECTION,
                        "viewId=? AND parentCategory" + (currentCategory == null
                                ? " IS NULL" : "=?"),
                        currentCategory == null
                                ? new String[]{
                                String.valueOf(currentView.getId())
                        } : new String[]{
                                String.valueOf(currentView.getId()),
                                String.valueOf(currentCategory.getId())
                        },
                        "position ASC"
                );
        }

        // Any other loader id gets no loader.
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader,
                               Cursor data) {
        // Adapter section 0 holds notes, section 1 categories
        switch (loader.getId()) {
            case 2:
                adapter.changeCursor(0, data);
                break;
            case 4:
                adapter.changeCursor(1, data);
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        switch (loader.getId()) {
            case 2:
                // Passing null drops the adapter's hold on the cursor that the loader is about to
                // invalidate.
                adapter.changeCursor(0, null);
                break;
            case 4:
                adapter.changeCursor(1, null);
                break;
        }
    }

    @Override
    protected boolean canLoad() {
        // The plain list has no precondition, unlike search, which needs query text.
        return true;
    }

    /**
     * Carries one page request; its result pairs an IOException with a null list, or null with the
     * loaded items.
     */
    private class LoadTask extends BackgroundTask<Void, Pair<Exception, List<? extends CategoryItem>>> {
        private LotusDBView view;
        private Category category;
        private boolean reload;
        private int startPosition;

        private LoadTask(final LotusDBView view, Category category, final boolean reload, final int startPosition) {
            this.view = view;
            this.category = category;
            this.startPosition = startPosition;
            this.reload = reload;
        }

        @Override
        protected String queueId() {
            // The queue id depends only on the database replica id, so the list and search tasks
            // for one database return the same id.
            return "notebook:" + lotusDb.getReplicaId();
        }

        @Override
        protected Pair<Exception, List<? extends CategoryItem>> doInBackground(Void... params) {
            try {
                // Only IOException is caught and packed into the Pair; any other exception escapes
                // doInBackground.
                return new Pair<Exception, List<? extends CategoryItem>>(
                        null, service.loadNotebookList(lotusDb, view, startPosition, category, reload));
            } catch (IOException e) {
                Log.e("MyNotes", e.getLocalizedMessage(), e);
                return new Pair<Exception, List<? extends CategoryItem>>(e, null);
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
        protected void onPostExecute(Pair<Exception, List<? extends CategoryItem>> result) {
            super.onPostExecute(result);

            if (result.first == null) {
                // Only the emptiness of the returned page is passed on; the rows shown on screen
                // arrive through the loaders.
                updateData(result.second.size() == 0);
            } else {
                setError(result.first);
            }
        }
    }
}
