/*
 * Shows the views of one notebook database, a list of the notes in the selected view, and on
 * tablets a note's details, all inside one activity. On phones the action bar's drop-down list
 * holds the views: it is fed by a CursorLoader over the database's view rows, it falls back to a
 * server fetch when that table is empty, and it opens the full folder list for views it does not
 * show. Choosing a view goes through changeView, which stores currentView, refreshes the action
 * bar and replaces the "list" fragment. On tablets three panes ("views", "list", "details") are
 * shown or hidden by platesState through showPlates. The trash view gets an "empty" button that
 * deletes local rows, then asks the server to delete the documents and retries after a delay if
 * that request fails.
 */
package com.dalvavik.mynotes.ui.notebook;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvavik.mynotes.R;
import com.dalvavik.mynotes.data.data.Category;
import com.dalvavik.mynotes.data.data.LotusDB;
import com.dalvavik.mynotes.data.data.LotusDBView;
import com.dalvavik.mynotes.data.provider.table.CategoryTable;
import com.dalvavik.mynotes.data.provider.table.DocumentViewTable;
import com.dalvavik.mynotes.data.provider.table.LotusDBViewTable;
import com.dalvavik.mynotes.ui.base.BaseActivity;
import com.dalvavik.mynotes.ui.fragment.ChangeViewListener;
import com.dalvavik.mynotes.ui.fragment.FolderListFragment;
import com.dalvavik.mynotes.ui.notebook.fragment.NoteViewFragment;
import com.dalvavik.mynotes.ui.notebook.fragment.NotebookFolderListFragment;
import com.dalvavik.mynotes.ui.notebook.fragment.NotebookListBaseFragment;
import com.dalvavik.mynotes.ui.notebook.fragment.NotebookListFragment;
import com.dalvavik.mynotes.ui.notebook.fragment.NotebookSearchFragment;
import com.dalvavik.mynotes.util.BackgroundTask;
import com.dalvavik.mynotes.util.LotusUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NotebookListActivity extends BaseActivity implements ChangeViewListener, LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Bundle key under which the id of currentView is saved. On restore it is matched against
     * lotusDb.getViews().
     */
    private static final String CURRENT_VIEW_KEY = "currentViewId";

    /**
     * View waiting to be applied. onCreate or onActivityResult sets it, and onPostResume passes it
     * to changeView and clears it, because fragment changes are only committed after resume.
     */
    private LotusDBView newView = null;
    private LotusDBView currentView;

    /**
     * viewsLoading is true while LoadViewsTask runs and adds a progress row to the drop-down.
     * viewsLoaded becomes true after a successful fetch, so loadViews does nothing after that.
     */
    private boolean viewsLoading = false;
    private boolean viewsLoaded = false;

    /**
     * isPortrait is true when the screen is at most 610 dp wide, and then the list pane is hidden
     * while details show. isPaused starts as true, so changeView calls made before the first
     * resume do not commit fragment transactions.
     */
    private boolean isPortrait = false;
    private boolean isPaused = true;

    private MenuItem refreshView;

    /**
     * Request code for NotebookFolderListActivity. A RESULT_OK reply carries the chosen view as
     * the "selectedView" extra.
     */
    private static final int SELECT_VIEW = 423;

    /**
     * Tablet pane layouts. VIEWS_LIST shows the views and list panes with the list stretched.
     * LIST_DETAILS hides the views pane, shows details and gives the list a fixed width.
     */
    private static final String PLATE_STATE = "plateState";
    private static final int PLATE_STATE_VIEWS_LIST = 0;
    private static final int PLATE_STATE_LIST_DETAILS = 1;

    private View views;
    private View list;
    private View details;
    private int platesState = PLATE_STATE_VIEWS_LIST;

    private NavigationAdapter navigationAdapter;

    /**
     * Retry policy for the empty-trash request: at most three delayed retries, 10000 ms apart,
     * sent as RETRY_MESSAGE with a RetryParams payload.
     */
    private static final int MAX_RETRY_COUNT = 3;
    private static final int RETRY_DELAY = 10000;
    private static final int RETRY_MESSAGE = 1;

    /**
     * Runs delayed retries of the empty-trash request. Each failed retry increments the shared
     * RetryParams.count and schedules itself again while count < MAX_RETRY_COUNT. Example: the
     * first attempt fails and queues count 0; the retry fails, count becomes 1 and it requeues;
     * count then reaches 2 and requeues, then 3 and stops. That makes four attempts in all.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if(msg.what == RETRY_MESSAGE) {
                final RetryParams params = (RetryParams)msg.obj;
                new EmptyFolderTask(params.params, new EmptyFolderCallback() {
                    @Override
                    public void onError(Exception e) {
                        params.count++;

                        if(params.count < MAX_RETRY_COUNT) {
                            handler.sendMessageDelayed(Message.obtain(handler, RETRY_MESSAGE, params), RETRY_DELAY);
                        }
                    }

                    @Override
                    public void onFinish() {
                    }
                }).execute();
            }
        }
    };

    /**
     * Setup stops before any layout is set when the database has no replica id. The pane fields
     * stay null, so showPlates returns early afterwards.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(lotusDb.getReplicaId() == null) {
            return;
        }
        setContentView(R.layout.notebook_activity);
        views = findViewById(R.id.fragment_views);
        list = findViewById(R.id.fragment_list);
        details = findViewById(R.id.fragment_details);

        // Width is turned into density-independent pixels before the 610 test. For example, 1200
        // px at density 2.0 gives 600 dp, which counts as portrait.
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float width = metrics.widthPixels / metrics.density;
        isPortrait = width <= 610;

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setTitle(lotusDb.getTitle());

        // empty trash button
        View actionButton = View.inflate(this, R.layout.action_button, null);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                emptyFolder();
            }
        });
        // The button is attached as the bar's custom view but starts hidden. updateActionBar shows
        // it only while currentView is the trash view.
        actionBar.setCustomView(actionButton, new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.MATCH_PARENT, Gravity.RIGHT));

        // Phones use list navigation. The drop-down rows are built by NavigationAdapter, and
        // loader 1 fills it with this database's views.
        if (!isTablet) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
            navigationAdapter = new NavigationAdapter(this);
            actionBar.setListNavigationCallbacks(navigationAdapter, new ActionBar.OnNavigationListener() {
                @Override
                public boolean onNavigationItemSelected(int itemPosition, long itemId) {
                    // getItem returns null for the placeholder and "show all folders" rows. The
                    // last row is the progress row while loading, so "show all folders" is then
                    // the second-to-last row. Example: 5 views, none custom, not loading gives
                    // rows 0–4 as views and no extra row. With 2 custom views and a non-custom
                    // current view there are 3 views plus "show all folders" at row 3 (count 4).
                    // While loading, count is 5 and row 4 is the progress row.
                    LotusDBView item = navigationAdapter.getItem(itemPosition);
                    if (item != null) {
                        changeView(item);
                    } else {
                        int count = navigationAdapter.getCount();
                        if (((viewsLoading) && itemPosition == count - 2 || (!viewsLoading) && itemPosition == count - 1)) {
                            showAllFolders();
                            if (currentView != null) {
                                // Selecting "show all folders" would otherwise leave that row as
                                // the bar's selection. Reselecting currentView keeps the collapsed
                                // bar pointing at the real view.
                                navigationAdapter.selectLabel(currentView);
                            }
                        }
                    }
                    return true;
                }
            });

            getSupportLoaderManager().initLoader(1, null, this);
        }

        // The saved view id is resolved against the current view list. If no view matches,
        // currentView stays null.
        if (savedInstanceState != null && savedInstanceState.containsKey(CURRENT_VIEW_KEY) && lotusDb.getViews() != null) {
            long viewId = savedInstanceState.getLong(CURRENT_VIEW_KEY);
            for(LotusDBView v : lotusDb.getViews()) {
                if(v.getId() == viewId) {
                    currentView = v;
                    break;
                }
            }
        }

        if(savedInstanceState!=null) {
            platesState = savedInstanceState.getInt(PLATE_STATE, PLATE_STATE_VIEWS_LIST);
        }

        // With no current view, the first view becomes pending. Otherwise a restored view is
        // reapplied only when no "list" fragment survived recreation, so an existing list is not
        // replaced.
        if(lotusDb.getViews()!=null && lotusDb.getViews().size() > 0 && currentView == null) {
            newView = lotusDb.getViews().get(0);
        } else {
            if (currentView != null && getSupportFragmentManager().findFragmentByTag("list") == null) {
                newView = currentView;
            }
        }

        showPlates();
    }
    /**
     * Saves the current view id only when a view is selected. The pane state is always saved.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(currentView != null) {
            outState.putLong(CURRENT_VIEW_KEY, currentView.getId());
        }
        outState.putInt(PLATE_STATE, platesState);
    }

    /**
     * Runs after onCreate and repeats its lookup and pane-state restore from the same bundle.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        if (savedInstanceState.containsKey(CURRENT_VIEW_KEY) && lotusDb.getViews() != null) {
            long viewId = savedInstanceState.getLong(CURRENT_VIEW_KEY);
            for(LotusDBView v : lotusDb.getViews()) {
                if(v.getId() == viewId) {
                    currentView = v;
                    break;
                }
            }
        }
        platesState = savedInstanceState.getInt(PLATE_STATE, PLATE_STATE_VIEWS_LIST);
    }

    @Override
    protected void onPause() {
        super.onPause();
        isPaused = true;
    }

    /**
     * A chosen view is not applied here but stored in newView. onPostResume then applies it, once
     * isPaused is false.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case SELECT_VIEW:
                if(resultCode==RESULT_OK) {
                    newView = (LotusDBView) data.getSerializableExtra("selectedView");
                }
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * isPaused is cleared here, before onPostResume calls changeView. Without that order
     * showFragment would skip the fragment transaction.
     */
    @Override
    protected void onResume() {
        super.onResume();
        updateActionBar();
        isPaused = false;
    }

    /**
     * Applies any pending view first. On tablets it then creates the "views" pane if it is
     * missing, clearing the back stack and preselecting currentView, and re-applies the pane
     * layout.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();
        if(newView!=null) {
            changeView(newView);
            newView = null;
        }
        if (isTablet) {
            if (getSupportFragmentManager().findFragmentByTag("views") == null) {
                getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                Fragment preview = new NotebookFolderListFragment();
                if(currentView!=null) {
                    ((NotebookFolderListFragment) preview).setSelectedView(currentView);
                }
                preview.setMenuVisibility(false);
                Bundle args = new Bundle(getIntent().getExtras());
                preview.setArguments(args);
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.fragment_views, preview, "views");
                transaction.commit();
            }
            showPlates();
        }
    }

    /**
     * Always returns true. The fragment swap in showFragment only happens when the activity is not
     * paused.
     */
    @Override
    public boolean changeView(LotusDBView view) {
        currentView = view;
        updateActionBar();
        showFragment();
        return true;
    }

    /**
     * Picks the first view only when none is selected yet, so a database update does not override
     * the user's choice.
     */
    @Override
    public void lotusDBChanged() {
        if (currentView == null && lotusDb.getViews() != null && lotusDb.getViews().size() > 0) {
            changeView(lotusDb.getViews().get(0));
        }
    }

    /**
     * Shows the empty-trash button only for the trash view. On phones it syncs the drop-down
     * selection; on tablets it syncs the "views" fragment. The subtitle is set only when a view is
     * selected.
     */
    private void updateActionBar() {
        ActionBar actionBar = getSupportActionBar();

        if (LotusUtils.NotebookViewUtils.isTrash(currentView)) {
            actionBar.setDisplayShowCustomEnabled(true);
        } else {
            actionBar.setDisplayShowCustomEnabled(false);
        }

        if(currentView != null) {
            if(!isTablet) {
                if (navigationAdapter != null) {
                    navigationAdapter.selectLabel(currentView);
                }
            } else {
                selectView(currentView);
            }

            getSupportActionBar().setSubtitle(LotusUtils.NotebookViewUtils.getDisplayName(this, currentView));
        }
    }

    /**
     * Always resets tablet panes to VIEWS_LIST. Then, when resumed with a view, it clears the
     * whole back stack, which drops any search fragment pushed by showSearch, puts a fresh
     * NotebookListFragment tagged "list" in place, and on tablets clears the details pane.
     */
    private void showFragment() {
        platesState = PLATE_STATE_VIEWS_LIST;
        showPlates();

        if (currentView != null && !isPaused) {
            getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            Fragment preview = new NotebookListFragment();

            Bundle args = new Bundle(getIntent().getExtras());
            args.putLong("notebookViewId", currentView.getId());
            preview.setArguments(args);

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_list, preview, "list");
            transaction.commit();


            if (isTablet) {
                showNote(null, null);
            }
        }
    }

    /**
     * A null noteUnid removes the details fragment and clears the list selection. On phones a note
     * opens NoteViewActivity with the view id, category and note id. On tablets the panes switch
     * to LIST_DETAILS and a NoteViewFragment is placed in the details pane, with a flag saying
     * whether the view is the trash. A non-null noteUnid needs currentView to be set.
     */
    public void showNote(String noteUnid, Category category) {
        if (noteUnid == null) {
            Fragment preview = getSupportFragmentManager().findFragmentByTag("details");
            if (preview != null) {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.remove(preview);
                transaction.commit();
            }
            selectNote(null);

        } else if (!isTablet) {
            startActivity(new Intent(this, NoteViewActivity.class).putExtra("viewId", currentView.getId()).putExtra("category", category).putExtra("noteUnid", noteUnid));
        } else {
            platesState = PLATE_STATE_LIST_DETAILS;
            showPlates();
            Fragment preview = new NoteViewFragment();
            Bundle data = new Bundle(getIntent().getExtras());
            data.putString("noteUnid", noteUnid);
            data.putLong("viewId", currentView.getId());
            data.putSerializable("category", category);
            data.putBoolean("inTrash", LotusUtils.NotebookViewUtils.isTrash(currentView));
            preview.setArguments(data);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            if (isTablet) {
                transaction.replace(R.id.fragment_details, preview, "details");
            } else {
                transaction.replace(R.id.fragment_list, preview, "details");
                transaction.addToBackStack(null);
            }
            transaction.commit();

            selectNote(noteUnid);
        }
    }

    /**
     * Phones open NotebookSearchActivity. Tablets put a NotebookSearchFragment in the list pane
     * under the same "list" tag and add it to the back stack. The next showFragment pops it. Both
     * paths need currentView to be set.
     */
    public void showSearch() {
        if(!isTablet) {
            startActivity(new Intent(this, NotebookSearchActivity.class).putExtra("notebookViewId", currentView.getId()));
        } else {
            platesState = PLATE_STATE_VIEWS_LIST;
            showPlates();

            Fragment preview = new NotebookSearchFragment();

            Bundle args = new Bundle(getIntent().getExtras());
            args.putLong("notebookViewId", currentView.getId());
            preview.setArguments(args);

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_list, preview, "list");
            transaction.addToBackStack(null);
            transaction.commit();


            if(isTablet) {
                showNote(null, null);
            }
        }
    }

    /**
     * Does nothing when the "views" pane is absent, as on phones.
     */
    private void selectView(LotusDBView view) {
        final FolderListFragment fragment = (FolderListFragment) getSupportFragmentManager().findFragmentByTag("views");
        if (fragment != null) {
            fragment.setSelectedView(view);
        }
    }

    /**
     * Walks all fragments rather than using a tag lookup, and casts each one tagged "list" to
     * NotebookListBaseFragment. Both the list and search fragments carry that tag.
     */
    private void selectNote(String noteUnid) {
        if(getSupportFragmentManager().getFragments()!=null) {
            for(Fragment f : getSupportFragmentManager().getFragments()) {
                if(f!=null && "list".equals(f.getTag())) {
                    ((NotebookListBaseFragment)f).setSelectedNote(noteUnid);
                }
            }
        }
    }

    /**
     * On tablets, Back first closes the details pane and returns to VIEWS_LIST. Only from that
     * state does it fall through to the default Back behaviour.
     */
    @Override
    public void onBackPressed() {
        if(platesState == PLATE_STATE_LIST_DETAILS) {
            platesState = PLATE_STATE_VIEWS_LIST;
            showNote(null, null);
            showPlates();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Only acts on tablets with all three panes inflated. Menu visibility is set per fragment so
     * that only visible panes add action items. The final invalidate lets onPrepareOptionsMenu
     * hide "create new" while details show.
     */
    private void showPlates() {
        if(!isTablet || views==null || list==null || details == null) {
            return;
        }
        Fragment view = getSupportFragmentManager().findFragmentByTag("views");
        if(view!=null) {
            view.setMenuVisibility(false);
        }
        switch(platesState) {
            case PLATE_STATE_VIEWS_LIST:
                if (views.getVisibility() != View.VISIBLE) {
                    views.setVisibility(View.VISIBLE);
                }
                if (list.getVisibility() != View.VISIBLE) {
                    list.setVisibility(View.VISIBLE);
                }
                if(getSupportFragmentManager().getFragments()!=null) {
                    for(Fragment f : getSupportFragmentManager().getFragments()) {
                        if(f!=null && "list".equals(f.getTag())) {
                            f.setMenuVisibility(true);
                        }
                    }
                }
                // Weight 1 with width 0 makes the list fill whatever the views pane leaves.
                list.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
                if (details.getVisibility() != View.GONE) {
                    details.setVisibility(View.GONE);
                }
                Fragment detail = getSupportFragmentManager().findFragmentByTag("details");
                if(detail!=null) {
                    detail.setMenuVisibility(false);
                }
                break;
            case PLATE_STATE_LIST_DETAILS:
                if(views.getVisibility()!= View.GONE) {
                    views.setVisibility(View.GONE);
                }
                // In portrait the list is hidden while details are shown, so the details pane gets
                // the room.
                int visibility = isPortrait ? View.GONE : View.VISIBLE;
                if (list.getVisibility() != visibility) {
                    list.setVisibility(visibility);
                }
                if(getSupportFragmentManager().getFragments()!=null) {
                    for(Fragment f : getSupportFragmentManager().getFragments()) {
                        if(f!=null && "list".equals(f.getTag())) {
                            f.setMenuVisibility(visibility == View.VISIBLE);
                        }
                    }
                }
                list.setLayoutParams(new LinearLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.tablet_list_width), ViewGroup.LayoutParams.MATCH_PARENT));
                if (details.getVisibility() != View.VISIBLE) {
                    details.setVisibility(View.VISIBLE);
                }
                Fragment detailsFragment = getSupportFragmentManager().findFragmentByTag("details");
                if(detailsFragment!=null) {
                    detailsFragment.setMenuVisibility(true);
                }
                break;
            default:
                break;
        }
        supportInvalidateOptionsMenu();
    }

    /**
     * Starts at most one fetch and never refetches after a success. It is reached only on phones,
     * where navigationAdapter exists: the refresh item is hidden on tablets and onLoadFinished
     * runs only with the phone loader.
     */
    private void loadViews() {
        if(!viewsLoading  && !viewsLoaded) {
            setLoading(true);
            navigationAdapter.notifyDataSetChanged();
            new LoadViewsTask().execute();
        }
    }

    /**
     * Called after a successful fetch. Marking viewsLoaded stops further fetches, and invalidating
     * the menu lets onPrepareOptionsMenu hide refresh once views exist.
     */
    private void updateViews() {
        setLoading(false);
        viewsLoaded = true;
        navigationAdapter.notifyDataSetChanged();
        supportInvalidateOptionsMenu();
    }

    /**
     * The refresh item shows a progress action view while views are loading, matching what
     * setLoading does for later changes.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.notebook_list, menu);
        refreshView = menu.findItem(R.id.refresh_view);
        if (viewsLoading) {
            MenuItemCompat.setActionView(refreshView, R.layout.progress_icon);
        } else {
            MenuItemCompat.setActionView(refreshView, null);
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Refresh is offered only on phones and only while the database has no views.
        menu.findItem(R.id.refresh_view).setVisible(!isTablet && (lotusDb.getViews() == null || lotusDb.getViews().size() == 0) );
        menu.findItem(R.id.create_new).setVisible(platesState!=PLATE_STATE_LIST_DETAILS);

        return true;
    }

    /**
     * Updates the flag and, if the menu exists, swaps the refresh item between a spinner and its
     * normal icon.
     */
    private void setLoading(final boolean loading) {
        viewsLoading = loading;

        if (refreshView != null) {
            if (loading) {
                MenuItemCompat.setActionView(refreshView, R.layout.progress_icon);
            } else {
                MenuItemCompat.setActionView(refreshView, null);
            }
        }
    }


    /**
     * A failed fetch clears loading and redraws the drop-down, which then shows "retry".
     * viewsLoaded stays false, so refresh can try again.
     */
    @Override
    protected boolean showError(Exception exception) {
        setLoading(false);
        if(navigationAdapter!=null) {
            navigationAdapter.notifyDataSetChanged();
        }
        return super.showError(exception);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.create_new:
                if(currentView==null) {
                    return true;
                }
                startActivity(new Intent(this, NoteComposeActivity.class).putExtra("notebookViewId", currentView.getId()));
                return true;
            case R.id.refresh_view:
                loadViews();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void showAllFolders() {
        startActivityForResult(new Intent(this, NotebookFolderListActivity.class), SELECT_VIEW);
    }

    /**
     * Result hooks for EmptyFolderTask, called on completion with either the caught exception or
     * success.
     */
    private interface EmptyFolderCallback {
        void onError(Exception e);

        void onFinish();
    }

    /**
     * Mutable payload for retry messages. count is incremented in place by the handler, and the
     * same instance is queued again.
     */
    private static class RetryParams {
        private RetryParams(JSONObject params, int count) {
            this.params = params;
            this.count = count;
        }
        public JSONObject params;
        public int count;
    }

    /**
     * Sends the params JSON to the server through service.changeView for this database. An
     * IOException becomes the task result instead of being thrown, and onPostExecute routes it to
     * the callback.
     */
    private class EmptyFolderTask extends BackgroundTask<Void, Exception> {

        private EmptyFolderCallback callback;
        private JSONObject params;

        private EmptyFolderTask(JSONObject params, EmptyFolderCallback callback) {
            this.callback = callback;
            this.params = params;
        }

        /**
         * Same key format as LoadViewsTask: both tasks for one database return "notebook:" plus
         * its replica id.
         */
        @Override
        protected String queueId() {
            return "notebook:" + lotusDb.getReplicaId();
        }

        @Override
        protected boolean isNetwork() {
            return true;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Exception doInBackground(Void... params) {
            try {
                service.changeView(lotusDb, this.params);
                return null;
            } catch (IOException e) {
                return e;
            }
        }

        @Override
        protected void onPostExecute(Exception ex) {
            super.onPostExecute(ex);
            if (ex == null) {
                callback.onFinish();
            } else {
                callback.onError(ex);
            }
        }
    }

    /**
     * The view is captured when the dialog opens, so the confirm action applies to that view even
     * if the selection changes meanwhile.
     */
    private void emptyFolder() {
        final LotusDBView currentView = this.currentView;

        new AlertDialog.Builder(this).setMessage(R.string.common_sure_alert).setPositiveButton(R.string.empty_trash, new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Local document rows and categories of the view are deleted before the server
                // call and regardless of its outcome.
                getContentResolver().delete(Uri.withAppendedPath(DocumentViewTable.CONTENT_URI, String.valueOf(currentView.getId())), null, null);
                getContentResolver().delete(CategoryTable.CONTENT_URI, "viewId=?", new String[]{String.valueOf(currentView.getId())});

                final JSONObject params = new JSONObject();
                try {
                    params.put("Action", "DeleteDocs");
                    params.put("Name", currentView.getName());
                } catch (JSONException e) {

                }

                // A failure here queues the first delayed retry with count 0; the handler handles
                // any further retries.
                new EmptyFolderTask(params, new EmptyFolderCallback() {
                    @Override
                    public void onError(Exception e) {
                        handler.sendMessageDelayed(Message.obtain(handler, RETRY_MESSAGE, new RetryParams(params, 0)), RETRY_DELAY);
                    }

                    @Override
                    public void onFinish() {

                    }
                }).execute();
            }
        }).setNegativeButton(R.string.common_cancel, null).show();
    }

    /**
     * Loads the view rows that belong to this database, ordered by their position column.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CursorLoader(this, LotusDBViewTable.CONTENT_URI, LotusDBViewTable.PROJECTION, "lotusDBId=?", new String[]{String.valueOf(lotusDb.getId())}, "position ASC");
    }

    /**
     * An empty result triggers a server fetch. With no current view, the first row is selected in
     * the drop-down and the menu is refreshed.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        navigationAdapter.changeCursor(data);
        if(data.getCount() == 0) {
            loadViews();
        }
        if (currentView == null && data.getCount() > 0) {
            data.moveToFirst();
            LotusDBView view = LotusDBView.build(data);
            navigationAdapter.selectLabel(view);
            supportInvalidateOptionsMenu();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        navigationAdapter.changeCursor(null);
    }

    /**
     * Fetches the database configuration from the server and keeps only the second element of the
     * returned pair. New view rows are expected to arrive through the loader rather than through
     * this result.
     */
    private class LoadViewsTask extends BackgroundTask<Void, Pair<Exception, LotusDB>> {

        @Override
        protected String queueId() {
            return "notebook:" + lotusDb.getReplicaId();
        }

        @Override
        protected boolean isNetwork() {
            return true;
        }

        @Override
        protected Pair<Exception, LotusDB> doInBackground(Void... params) {
            try {
                return new Pair<Exception, LotusDB>(null, service.loadDBConfig(lotusDb, false, 0).second);
            } catch (IOException e) {
                Log.e("MyNotes", e.getLocalizedMessage(), e);
                return new Pair<Exception, LotusDB>(e, null);
            }
        }

        /**
         * Redraws the drop-down in both cases. Success marks views as loaded; failure goes to
         * showError.
         */
        @Override
        protected void onPostExecute(Pair<Exception, LotusDB> results) {
            super.onPostExecute(results);
            navigationAdapter.notifyDataSetChanged();
            if (results.first == null) {
                updateViews();
            } else {
                showError(results.first);
            }
        }
    }

    /**
     * Feeds the phone action-bar drop-down. items holds every view from the cursor. visible holds
     * the non-custom ones plus a trailing null placeholder when currentView is not among them.
     * Extra rows are "show all folders" when some views are hidden and a progress row while
     * loading.
     */
    private class NavigationAdapter extends BaseAdapter {
        private List<LotusDBView> items = new ArrayList<>();
        private List<LotusDBView> visible = new ArrayList<>();
        private Cursor cursor;
        private AppCompatActivity context;

        private NavigationAdapter(AppCompatActivity context) {
            this.context = context;
        }

        /**
         * Rebuilds visible on every call. Example: 5 items with 2 custom and a custom current view
         * give visible = 3 views + null = 4. Since 4 ≠ 5 one row is added, making 5, or 6 while
         * loading.
         */
        @Override
        public int getCount() {
            if(items!=null) {
                visible = getVisibleLabels();
                int count = visible.size();
                if (count != items.size()) {
                    count++;
                }
                return viewsLoading ? count + 1 : count;
            } else {
                visible.clear();
                return viewsLoading ? 1 : 0;
            }
        }

        @Override
        public LotusDBView getItem(int position) {
            return (position < visible.size()) ? visible.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * The collapsed bar always shows the current view's name, or "loading"/"retry" when none
         * is selected, whatever position is passed. The tag -1 keeps these views apart from
         * drop-down rows.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int type = -1;
            if(convertView==null || !convertView.getTag().equals(type)) {
                convertView = context.getLayoutInflater().inflate(R.layout.ab_navigation_item, parent, false);
                convertView.setTag(type);
            }

            String title = null;
            if (currentView != null) {
                title = LotusUtils.NotebookViewUtils.getDisplayName(context, currentView);
            } else {
                title = viewsLoading ? getString(R.string.loading) : getString(R.string.retry);
            }

            TextView tv = (TextView) convertView.findViewById(R.id.title);
            tv.setText(title);

            tv = (TextView) convertView.findViewById(R.id.subtitle);
            tv.setText(lotusDb.getTitle());
            return convertView;
        }

        /**
         * Row types: 0 is a view or "show all folders", 1 is the progress row, 2 is the empty
         * placeholder. A recycled view is reused only when its Integer tag matches the type. The
         * unread count is filled in but always hidden.
         */
        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            int type = getItemType(position);

            if (convertView==null || !convertView.getTag().equals(type)) {
                LayoutInflater inflater = context.getLayoutInflater();

                switch (type) {

                    case 0:
                        convertView = inflater.inflate(R.layout.ab_navigation_dropdown_item, parent, false);
                        break;
                    case 1:
                        convertView = inflater.inflate(R.layout.ab_navigation_progress_icon, parent, false);
                        break;
                    case 2:
                    default:
                        convertView = inflater.inflate(R.layout.empty, parent, false);
                        break;
                }
                convertView.setTag(type);
            }
            switch (type) {
                case 0:
                    LotusDBView item = getItem(position);
                    if (item != null) {
                        TextView tv = (TextView) convertView.findViewById(R.id.title);
                        tv.setText(LotusUtils.NotebookViewUtils.getDisplayName(context, item));
                        tv = (TextView) convertView.findViewById(R.id.count);
                        tv.setText(String.valueOf(item.getUnread()));
                        tv.setVisibility(View.GONE);
                    } else {
                        TextView tv = (TextView) convertView.findViewById(R.id.title);
                        tv.setText(getString(R.string.show_all_folders));
                        convertView.findViewById(R.id.count).setVisibility(View.GONE);
                    }
                    break;
            }
            return convertView;
        }

        /**
         * Type 2 marks the null placeholder at the end of visible. It gives selectLabel a row to
         * select for a custom current view without showing a label.
         */
        public int getItemType(int position) {
            if(viewsLoading && position == getCount() - 1) {
                return 1;
            }
            if(visible.size() == position + 1  && visible.get(position) == null) {
                return 2;
            }
            return 0;
        }

        /**
         * Clears and refills the shared visible list in place. currentView null also adds the
         * placeholder when no element is null.
         */
        private List<LotusDBView> getVisibleLabels() {
            visible.clear();
            if(items!=null) {
                for (LotusDBView view : items) {
                    if (!LotusUtils.NotebookViewUtils.isCustom(view)) {
                        visible.add(view);
                    }
                }
            }
            if(!visible.contains(currentView)) {
                visible.add(null);
            }
            return visible;
        }

        /**
         * Selects the matching row, or the last visible entry when there is no match, which is the
         * placeholder added for a view outside the visible list.
         */
        public void selectLabel(LotusDBView view) {
            visible = getVisibleLabels();
            boolean found = false;
            for (int index = 0; index < visible.size(); index++) {
                if(view.equals(visible.get(index))) {
                    found = true;
                    context.getSupportActionBar().setSelectedNavigationItem(index);
                    break;
                }
            }
            if (!found) {
                context.getSupportActionBar().setSelectedNavigationItem(visible.size() - 1);
            }
            notifyDataSetChanged();
        }

        /**
         * Closes the replaced cursor, unless it is the same one, in which case swapCursor returns
         * null and nothing is closed.
         */
        public void changeCursor(Cursor cursor) {
            Cursor old = swapCursor(cursor);
            if (old != null) {
                old.close();
            }
        }

        /**
         * Reads every row into a new items list. A null cursor leaves the list empty. The old
         * cursor is returned for the caller to close.
         */
        public Cursor swapCursor(Cursor cursor) {
            if (this.cursor == cursor) {
                return null;
            }
            items = new ArrayList<>();
            if(cursor!=null) {
                cursor.moveToFirst();
                while(!cursor.isAfterLast()) {
                    LotusDBView item = LotusDBView.build(cursor);
                    items.add(item);
                    cursor.moveToNext();
                }
            }

            Cursor oldCursor = this.cursor;
            this.cursor = cursor;
            notifyDataSetChanged();
            return oldCursor;
        }
    }
}
