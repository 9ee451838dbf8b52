/*
 * Shows a paged, pull-to-refresh list of notes and lets the user select several and delete,
 * restore or move them on the server. Scrolling near the end, a retry or a refresh calls
 * loadNextPage, which works out an offset from the rows already in the adapter's two cursors and
 * passes it to the subclass's startLoading. The subclass reports back through updateData or
 * setError, and the first and finished flags carry paging state between those calls. Long clicks
 * and checkbox taps fill the selected unid list, which opens an action mode whose items run
 * ChangeNotebookTask. Failed requests are re-sent through the handler a limited number of times.
 */
package com.dalvavik.mynotes.ui.notebook.fragment;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.view.ActionMode;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvavik.mynotes.R;
import com.dalvavik.mynotes.data.Preferences;
import com.dalvavik.mynotes.data.data.Category;
import com.dalvavik.mynotes.data.data.LotusDBView;
import com.dalvavik.mynotes.data.data.Note;
import com.dalvavik.mynotes.data.provider.table.DocumentViewTable;
import com.dalvavik.mynotes.data.provider.table.NoteTable;
import com.dalvavik.mynotes.ui.fragment.CategorisedListBaseFragment;
import com.dalvavik.mynotes.ui.notebook.NotebookFolderListActivity;
import com.dalvavik.mynotes.util.BackgroundTask;
import com.dalvavik.mynotes.util.LotusUtils;
import com.dalvavik.mynotes.util.Utils;

import java.io.IOException;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class NotebookListBaseFragment extends CategorisedListBaseFragment {
    /**
     * Bundle keys for the state written in onSaveInstanceState and read back in onCreate and
     * onViewCreated.
     */
    private static final String SELECTED_KEY = "selected";
    private static final String FIRST = "first";
    private static final String FINISHED = "finished";
    private static final String SELECTED_NOTE = "selectedNote";

    /**
     * True until the first page has been shown. While it is set, loadNextPage uses offset 0,
     * showData is told to start over, and only this load shows the swipe spinner.
     */
    protected boolean first = true;
    /**
     * Set by updateData when the subclass reports there are no more pages. It makes loadNextPage
     * return early until refresh clears it.
     */
    protected boolean finished = false;

    /**
     * Non-null exactly while the selection action bar is open. itemClicked checks it to decide
     * between toggling selection and opening the note.
     */
    private ActionMode actionMode;

    /**
     * Unids of the checked notes. selectItem toggles entries, so a unid never appears twice.
     */
    private List<String> selected = new ArrayList<String>();
    /**
     * Unid of the single highlighted note in tablet mode. It is kept so checkSelected can re-apply
     * the highlight after data reloads or rotation.
     */
    private String selectedNoteUnid;

    /**
     * The RETRY_MESSAGE case re-sends the same change request. A failed initial request posts
     * count 0, and each failed retry bumps count and reschedules while count < MAX_RETRY_COUNT.
     * With the limit of 3, that gives three retries and four attempts in all.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case RETRY_MESSAGE:
                    final RetryParams params = (RetryParams) msg.obj;
                    // The success result of a retry is not used; only errors drive further
                    // retries.
                    new ChangeNotebookTask(params.selected, params.params, new ChangeNotebookCallback() {
                        @Override
                        public void onFinish(Map<String, Pair<Boolean, String>> result) {
                        }

                        @Override
                        public void onError(Exception e) {
                            params.count++;
                            if (params.count < MAX_RETRY_COUNT) {
                                handler.sendMessageDelayed(Message.obtain(handler, RETRY_MESSAGE, params), RETRY_DELAY);
                            }
                        }
                    }).execute();

                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The selection is restored here, before the view exists, so onViewCreated can reopen the
        // action mode when it is non-empty.
        if (savedInstanceState != null && savedInstanceState.containsKey(SELECTED_KEY)) {
            String[] tmp = savedInstanceState.getStringArray(SELECTED_KEY);
            selected.clear();
            selected.addAll(Arrays.asList(tmp));
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (savedInstanceState != null) {
            selectedNoteUnid = savedInstanceState.getString(SELECTED_NOTE);
            first = savedInstanceState.getBoolean(FIRST);
            finished = savedInstanceState.getBoolean(FINISHED);
        }

        getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Asks for the next page once the last visible row is within three of the end. For
                // example, first 40, visible 8, total 50 gives 48 >= 47. The check is skipped
                // while an error is shown, so the list does not retry on every scroll event;
                // retryLoad is the path out of an error.
                if (firstVisibleItem + visibleItemCount >= totalItemCount - 3
                        && getErrorMessage() == null && !isLoading()) {
                    loadNextPage(false, false);
                }
            }
        });

        // On tablets the list keeps one checked row to mark the note shown beside it.
        if (isTablet) {
            getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);

            checkSelected();
        }

        SwipeRefreshLayout swipeRefreshLayout = getListSwipeRefreshView();
        swipeRefreshLayout.setColorSchemeResources(R.color.progress0, R.color.progress1, R.color.progress2, R.color.progress3);
        swipeRefreshLayout.setProgressBackgroundColor(R.color.blue);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull during a running load only hides the spinner rather than starting a
                // second load.
                if (isLoading()) {
                    getListSwipeRefreshView().setRefreshing(false);
                } else {
                    refresh();
                }
            }
        });
        swipeRefreshLayout.setEnabled(true);

        // Reopens the selection bar after a restore that brought back selected unids.
        if (!selected.isEmpty() && actionMode == null) {
            actionMode = getSupportActivity().startSupportActionMode(new NotebookActionModeCallback());
        }
    }

    /**
     * Searches the first adapter cursor row by row for the note's unid and checks that list
     * position. If no row matches, or the unid is null, the list's choices are cleared. The unid
     * is stored before the early return, so a later checkSelected can apply it once a cursor
     * exists.
     */
    public void setSelectedNote(String noteUnid) {
        selectedNoteUnid = noteUnid;
        ListView list = getListView();
        Cursor cursor = adapter.getCursor(0);
        if (list == null || cursor == null) {
            return;
        }
        final int unidIndex = cursor.getColumnIndexOrThrow("unid");
        cursor.moveToFirst();
        int position = -1;
        for (int i = 0; !cursor.isAfterLast(); i++) {
            String unid = cursor.getString(unidIndex);
            if (unid.equals(noteUnid)) {
                position = i;
                break;
            }
            cursor.moveToNext();
        }
        if (position != -1) {
            list.setItemChecked(position, true);
        } else {
            list.clearChoices();
        }
    }

    /**
     * Re-applies the remembered highlight, for example after new rows are bound.
     */
    @Override
    public void checkSelected() {
        setSelectedNote(selectedNoteUnid);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // MOVE_TO is the folder picker started by moveSelected(). Its "selectedView" extra is
            // the destination view, and a cancelled pick leaves the selection unchanged.
            case MOVE_TO:
                if (resultCode != Activity.RESULT_OK) {
                    break;
                }

                moveSelected(((LotusDBView) data.getSerializableExtra("selectedView")));

                break;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putStringArray(SELECTED_KEY, selected.toArray(new String[selected.size()]));
        outState.putString(SELECTED_NOTE, selectedNoteUnid);
        outState.putBoolean(FIRST, first);
        outState.putBoolean(FINISHED, finished);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.notebook_list_base, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
                refresh();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Re-enables error display and cancels the subclass load. It then forces the loading flag off
     * so the isLoading guard in loadNextPage passes, and resets paging so loading restarts at
     * offset 0.
     */
    private void refresh() {
        Preferences.setShowError(getActivity(), true);

        cancelLoading();

        if (isLoading()) {
            setLoading(false);
        }

        first = true;
        finished = false;

        loadNextPage(true, true);
    }

    /**
     * Synchronized on the fragment together with updateData, so the loading, first and finished
     * flags change as one step.
     */
    protected synchronized void loadNextPage(boolean showLast, boolean fromTop) {
        if (isLoading() || finished || getActivity() == null || !canLoad()) {
            return;
        }

        showError(null);
        cancelLoading();
        setLoading(true);

        Cursor oldCursor = adapter.getCursor(0);
        Cursor newCursor = adapter.getCursor(1);

        int offset = 0;
        // Later pages start after every row already held. For example, 50 rows in cursor 0 and 20
        // in cursor 1 give offset 70.
        if (!first && !fromTop) {
            offset = (oldCursor == null ? 0 : oldCursor.getCount()) + (newCursor == null ? 0 : newCursor.getCount());
        }

        startLoading(showLast, offset);
    }

    /**
     * Implementations must end by calling updateData or setError. Otherwise loading stays true and
     * every later page request is refused.
     */
    protected abstract void startLoading(boolean showLast, int offset);

    protected boolean canLoad() {
        return true;
    }

    protected abstract void cancelLoading();

    protected abstract LotusDBView getCurrentView();

    /**
     * Category navigation is ignored while notes are selected, so the selection is not lost.
     */
    @Override
    protected void categorySelected(Category category) {
        if (selected.isEmpty()) {
            super.categorySelected(category);
        }
    }

    /**
     * While the action mode is open a tap toggles selection; otherwise the subclass opens the
     * note.
     */
    @Override
    protected final void itemClicked(String unid) {
        if (actionMode != null) {
            selectItem(unid);

            checkSelected();
        } else {
            noteClicked(unid);
        }
    }

    protected abstract void noteClicked(String unid);

    @Override
    protected void itemLongClicked(String unid) {
        selectItem(unid);
    }

    /**
     * Toggles the unid in the selection. The first selected item opens the action mode, each
     * change updates its count title, and clearing the last one finishes the mode, whose
     * onDestroyActionMode drops the field.
     */
    private void selectItem(String unid) {
        if (selected.contains(unid)) {
            selected.remove(unid);
        } else {
            selected.add(unid);
        }
        // Rebinds visible rows so bindItemView repaints the selected backgrounds.
        adapter.notifyDataSetChanged();
        if (!selected.isEmpty()) {
            if (actionMode == null) {
                actionMode = getSupportActivity().startSupportActionMode(new NotebookActionModeCallback());
            } else {
                // invalidate makes the framework call onPrepareActionMode again.
                actionMode.invalidate();
            }
            actionMode.setTitle(getString(R.string.mail_list_selected_count, selected.size()));
        } else {
            if (actionMode != null) {
                actionMode.finish();
            }
        }
    }

    @Override
    protected View newItemView(Cursor cursor) {
        return View.inflate(getActivity(), R.layout.notebook_list_item, null);
    }

    /**
     * Fills a row from the cursor's Note and styles it by whether its unid is in the selection.
     */
    @Override
    protected void bindItemView(Cursor cursor, View view) {
        final Note note = Note.build(cursor);

        final boolean isSelected = selected.contains(note.getUnid());

        view.findViewById(R.id.attachment).setVisibility(note.isHasAttachments() ? View.VISIBLE : View.INVISIBLE);
        ((TextView) view.findViewById(R.id.subject)).setText(note.getSubject());
        ((TextView) view.findViewById(R.id.date)).setText(Utils.getShortDateFormat(getActivity(), note.getModified()));
        ((TextView) view.findViewById(R.id.text)).setText(note.getBodyAbstract());

        View checkbox = view.findViewById(R.id.checkbox);
        // A new listener is attached on every bind because row views are reused for other notes.
        checkbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectItem(note.getUnid());
            }
        });

        // Selected rows get a fixed background color and a disabled checkbox. Clearing a row's
        // selection therefore goes through a row click or long click, not the checkbox.
        if (isSelected) {
            view.setBackgroundColor(0xa0dbdee2);
        } else {
            view.setBackgroundResource(R.drawable.list_item_background);
        }
        checkbox.setClickable(!isSelected);
        checkbox.setEnabled(!isSelected);
    }

    /**
     * The subclass calls this with the page result. first is cleared only after showData has seen
     * it.
     */
    protected synchronized void updateData(boolean finished) {
        setLoading(false);

        this.finished = finished;

        showData(first);
        first = false;
    }

    @Override
    protected void setLoading(boolean loading) {
        super.setLoading(loading);

        final SwipeRefreshLayout refresh = getListSwipeRefreshView();
        if (refresh != null) {
            if (loading) {
                // The spinner is shown only for the first page. The call is posted to the view's
                // message queue and runs on a later UI pass.
                if (first && !refresh.isRefreshing()) {
                    refresh.post(new Runnable() {
                        @Override
                        public void run() {
                            getListSwipeRefreshView().setRefreshing(true);
                        }
                    });
                }
            } else {
                refresh.setRefreshing(false);
            }
        }
    }

    /**
     * True only for a next-page load; the first load is already shown by the swipe spinner.
     */
    @Override
    protected boolean isPageLoading() {
        return isLoading() && !first;
    }

    protected void setError(Exception e) {
        setLoading(false);
        showError(e);
    }

    /**
     * Continues from the current offset rather than restarting from the top.
     */
    @Override
    protected void retryLoad() {
        loadNextPage(false, false);
    }

    /**
     * Builds a comma-separated list of _id values, for an SQL IN clause, from rows of the first
     * cursor whose unid is selected. For example it returns "3, 7" for two matches. It returns an
     * empty string when there is no cursor or no match.
     */
    private String getSelectedIds() {
        StringBuilder result = new StringBuilder();
        Cursor cursor = adapter.getCursor(0);

        if (cursor != null) {
            final int idIndex = cursor.getColumnIndexOrThrow("_id");
            final int unidIndex = cursor.getColumnIndexOrThrow("unid");

            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                String unid = cursor.getString(unidIndex);
                if (selected.contains(unid)) {
                    if (result.length() > 0) {
                        result.append(", ");
                    }
                    result.append(cursor.getString(idIndex));
                }
                cursor.moveToNext();
            }
        }

        return result.toString();
    }

    /**
     * Pick which flag deleteSelected sends to the server.
     */
    private static final int DELETE_MODE_SOFT = 0;
    private static final int DELETE_MODE_HARD = 1;
    private static final int DELETE_MODE_RESTORE = 2;

    /**
     * The selection is copied first because finishing the action mode at the end clears it. The
     * rows are removed from the local table at once, before the server answers.
     */
    private void deleteSelected(int mode) {
        final Activity activity = getActivity();
        getCurrentView();

        final List<String> unids = new ArrayList<String>(selected);

        activity.getContentResolver().delete(NoteTable.CONTENT_URI, "_id IN (" + getSelectedIds() + ")", null);

        JSONObject params = new JSONObject();

        try {
            switch (mode) {
                case DELETE_MODE_SOFT:
                    params.put("Delete", "1");
                    break;
                case DELETE_MODE_HARD:
                    params.put("DeletePermanently", "1");
                    break;
                case DELETE_MODE_RESTORE:
                    params.put("UnDelete", "1");
                    break;
                default:
                    // Unchecked, so it passes through the JSONException catch.
                    throw new InvalidParameterException("unknown delete type: " + mode);
            }
        } catch (JSONException ignore) {
            // never happen
        }

        // A failure schedules the first retry with count 0, after RETRY_DELAY.
        new ChangeNotebookTask(unids, params, new ChangeNotebookCallback() {
            @Override
            public void onFinish(Map<String, Pair<Boolean, String>> result) {
                List<String> succeeded = new ArrayList<String>();
                for (Map.Entry<String, Pair<Boolean, String>> entry : result.entrySet()) {
                    Pair<Boolean, String> pair = entry.getValue();
                    if (pair.first) {
                        succeeded.add(entry.getKey());
                    }
                }
            }

            @Override
            public void onError(Exception e) {
                handler.sendMessageDelayed(Message.obtain(handler, RETRY_MESSAGE, new RetryParams(unids, params, 0)), RETRY_DELAY);
            }
        }).execute();

        // Finishing runs onDestroyActionMode, which clears the selection; getSelectedIds has
        // already used it by this point.
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    /**
     * Request code that onActivityResult matches to the folder picker's result.
     */
    private static final int MOVE_TO = 2343;


    /**
     * Opens the folder list with "moveTo" set. The chosen view comes back through
     * onActivityResult, and the selection stays open meanwhile.
     */
    private void moveSelected() {
        startActivityForResult(new Intent(getActivity(), NotebookFolderListActivity.class).putExtra("moveTo", true), MOVE_TO);
    }

    /**
     * In custom views the selected documents' links are deleted locally first. The server request
     * names the current view in FromFolder and the destination in ToFolder, each as a one-element
     * array.
     */
    private void moveSelected(LotusDBView destinationView) {
        final Activity activity = getActivity();
        final LotusDBView dbView = getCurrentView();
        final List<String> unids = new ArrayList<String>(selected);

        if (LotusUtils.NotebookViewUtils.isCustom(dbView)) {
            activity.getContentResolver().delete(Uri.withAppendedPath(DocumentViewTable.CONTENT_URI, String.valueOf(dbView.getId())), "documentId IN (" + getSelectedIds() + ")", null);
        }

        JSONObject params = new JSONObject();

        try {
            JSONArray src = new JSONArray();
            src.put(dbView.getName());

            params.put("FromFolder", src);

            JSONArray dst = new JSONArray();
            dst.put(destinationView.getName());

            params.put("ToFolder", dst);

        } catch (JSONException ignore) {
            // never happen
        }

        new ChangeNotebookTask(unids, params, new ChangeNotebookCallback() {
            @Override
            public void onFinish(Map<String, Pair<Boolean, String>> result) {
                List<String> succeeded = new ArrayList<String>();
                for (Map.Entry<String, Pair<Boolean, String>> entry : result.entrySet()) {
                    Pair<Boolean, String> pair = entry.getValue();
                    if (pair.first) {
                        succeeded.add(entry.getKey());
                    }
                }
            }

            @Override
            public void onError(Exception e) {
                handler.sendMessageDelayed(Message.obtain(handler, RETRY_MESSAGE, new RetryParams(unids, params, 0)), RETRY_DELAY);
            }
        }).execute();

        if (actionMode != null) {
            actionMode.finish();
        }
    }

    /**
     * Called from onPostExecute with either the per-unid map or the caught exception.
     */
    private interface ChangeNotebookCallback {
        void onFinish(Map<String, Pair<Boolean, String>> result);

        void onError(Exception e);
    }

    /**
     * Ten seconds between a failure and its retry.
     */
    private static final int RETRY_DELAY = 10 * 1000;

    private static final int MAX_RETRY_COUNT = 3;

    private static final int RETRY_MESSAGE = 1;

    /**
     * Sends one change request for a list of unids. Its result pair holds either an exception or a
     * map from unid to a success flag and a string.
     */
    private class ChangeNotebookTask extends BackgroundTask<Void, Pair<Exception, Map<String, Pair<Boolean, String>>>> {

        private List<String> unids;
        private JSONObject params;
        private ChangeNotebookCallback callback;

        private ChangeNotebookTask(List<String> unids, JSONObject params, ChangeNotebookCallback callback) {
            this.callback = callback;
            if (unids != null) {
                // Copied so later edits to the caller's list don't change the request.
                this.unids = new ArrayList<String>(unids);
            }
            this.params = params;
        }

        @Override
        protected String queueId() {
            // Key built from the database's replica id, so every change request for one database
            // gives BackgroundTask the same queue id.
            return "notebook:" + lotusDb.getReplicaId();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Pair<Exception, Map<String, Pair<Boolean, String>>> doInBackground(Void... voids) {
            // An empty unid list skips the network and yields an empty map, so onFinish still
            // runs.
            if (unids.size() > 0) {
                try {
                    return new Pair<Exception, Map<String, Pair<Boolean, String>>>(null, service.changeNote(lotusDb, unids, params));
                } catch (IOException e) {
                    return new Pair<Exception, Map<String, Pair<Boolean, String>>>(e, null);
                }
            }

            return new Pair<Exception, Map<String, Pair<Boolean, String>>>(null, new HashMap<String, Pair<Boolean, String>>());
        }

        @Override
        protected void onCancelled(Pair<Exception, Map<String, Pair<Boolean, String>>> result) {
            super.onCancelled(result);
        }

        @Override
        protected void onPostExecute(Pair<Exception, Map<String, Pair<Boolean, String>>> result) {
            super.onPostExecute(result);
            if (result.first == null) {
                callback.onFinish(result.second);
            } else {
                callback.onError(result.first);
            }
        }

        @Override
        protected boolean isNetwork() {
            return true;
        }
    }

    private class NotebookActionModeCallback implements ActionMode.Callback {
        @Override
        public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
            // Trash views get the restore and permanent-delete menu; other views get move and
            // delete.
            LotusDBView dbView = getCurrentView();
            if (!LotusUtils.MailViewUtils.isTrash(dbView)) {
                actionMode.getMenuInflater().inflate(R.menu.notebook_list_edit, menu);
            } else {
                actionMode.getMenuInflater().inflate(R.menu.notebook_trash_edit, menu);
            }
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
            // Returning false means the menu needs no update on invalidate.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode actionMode, final MenuItem menuItem) {
            switch (menuItem.getItemId()) {
                case R.id.menu_move:
                    moveSelected();
                    return true;
                case R.id.menu_delete:
                    deleteSelected(DELETE_MODE_SOFT);
                    return true;
                case R.id.menu_trash_delete:
                    deleteSelected(DELETE_MODE_HARD);
                    return true;
                case R.id.menu_trash_restore:
                    deleteSelected(DELETE_MODE_RESTORE);
                    return true;
                default:
                    return false;
            }
        }

        @Override
        public void onDestroyActionMode(ActionMode actionMode) {
            // The fragment's field is cleared here, along with the selection, and the rows are
            // redrawn without highlights.
            if (NotebookListBaseFragment.this.actionMode != null) {
                NotebookListBaseFragment.this.actionMode = null;
                selected.clear();
                adapter.notifyDataSetChanged();
            }

        }
    }

    /**
     * State carried by a RETRY_MESSAGE. count is changed in place by the handler across attempts.
     */
    private static class RetryParams {
        public List<String> selected;
        public JSONObject params;
        public int count;

        private RetryParams(List<String> selected, JSONObject params, int count) {
            this.selected = selected;
            this.params = params;
            this.count = count;
        }
    }
}
