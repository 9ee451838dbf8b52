/*
 * Shows the folders of one Lotus database as a list and lets the user pick, create, rename or
 * delete them. Folder rows come from the content provider through a CursorLoader into partition 0
 * of a three-partition adapter. Partitions 1 and 2 hold a single error row or progress row, driven
 * by the errorMessage and loading fields. LoadDataTask fetches the database configuration from the
 * service page by page: once from onViewCreated, again when the list is scrolled near its end, and
 * from offset 0 on swipe refresh. Folder edits are written to the provider first and then sent to
 * the server by ChangeFolderTask, with failed requests retried through a Handler.
 */
package com.dalvavik.mynotes.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.util.Pair;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvavik.mynotes.R;
import com.dalvavik.mynotes.data.Preferences;
import com.dalvavik.mynotes.data.data.LotusDB;
import com.dalvavik.mynotes.data.data.LotusDBView;
import com.dalvavik.mynotes.data.provider.table.LotusDBViewTable;
import com.dalvavik.mynotes.ui.EditFolderActivity;
import com.dalvavik.mynotes.ui.base.BaseFragment;
import com.dalvavik.mynotes.ui.view.recepient.CompositeCursorAdapter;
import com.dalvavik.mynotes.util.BackgroundTask;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs in one of three modes set from arguments. In plain browsing, folders can be edited by long
 * press. In move mode (moveTo), only folders accepted by canMoveToView can be picked. In parent
 * mode (chooseParentFolder), only folders accepted by isViewCanBeParent, or a null item, can be
 * picked. Subclasses decide these checks and how rows are named and drawn.
 */
public abstract class FolderListFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Limit on delayed retries after a failed folder change. The first failure schedules a retry
     * with count 0, and each failed retry increments the count and reschedules while it stays
     * below 3. So retries run at counts 0, 1 and 2, and the request is tried four times in total.
     */
    public static final int MAX_RETRY_COUNT = 3;


    /**
     * Key used both for the saved instance state and for the result Intent extra set in
     * selectLabel.
     */
    public static final String SELECTED_VIEW = "selectedView";
    /**
     * True until the first successful load; while set, a load shows the swipe spinner instead of
     * the progress row in partition 2.
     */
    private boolean first = true;
    private ListView list;
    private ViewsListAdapter adapter;
    /**
     * Message of the last load failure, or null; while set, partition 1 shows an error row and
     * scrolling no longer triggers page loads.
     */
    private String errorMessage;
    /**
     * Set while a LoadDataTask is running; loadNextPage and update refuse to start another one.
     */
    private boolean loading = false;
    /**
     * Set when updateData receives false, which stops all page loads until refreshFolders clears
     * it.
     */
    private boolean loaded = false;
    /**
     * Picker modes, read from the "moveTo" and "parentFolder" arguments in onCreate.
     */
    private boolean moveTo = false;
    private boolean chooseParentFolder = false;
    private LotusDBView selectedView;
    /**
     * Request code for the folder editor; onActivityResult acts only on results carrying it.
     */
    private static final int EDIT_FOLDER = 412;
    private SwipeRefreshLayout swipeRefreshLayout;
    private View menuPlate;
    /**
     * What code for retry messages, and the delay before each retry in milliseconds (10 s).
     */
    public static final int RETRY_MESSAGE = 1;
    public static final int RETRY_DELAY = 10000;

    /**
     * Created with the no-argument constructor, so it runs on the Looper of the thread that
     * creates the fragment. It replays a failed folder change after RETRY_DELAY, using a fresh
     * ChangeFolderTask with the same JSON. Unlike the first failure, a failed retry shows no
     * toast.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == RETRY_MESSAGE) {
                final RetryParams params = (RetryParams) msg.obj;
                new ChangeFolderTask(params.params, new ChangeFolderCallback() {
                    @Override
                    public void onFinish() {

                    }

                    @Override
                    public void onError(String message) {
                        // The count is incremented before the check, so after the third failed
                        // retry it reaches 3 and the chain stops without notice.
                        params.count++;
                        if (params.count < MAX_RETRY_COUNT) {
                            handler.sendMessageDelayed(Message.obtain(handler, RETRY_MESSAGE, params), RETRY_DELAY);
                        }
                    }
                }).execute();
            }
        }
    };

    /**
     * Carries the request JSON and the number of failed retries in the Message obj field, so the
     * count survives between delayed messages.
     */
    private static class RetryParams {
        public JSONObject params;
        public int count;

        private RetryParams(JSONObject params, int count) {
            this.params = params;
            this.count = count;
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so onCreateOptionsMenu is called and the add-folder item appears.
        setHasOptionsMenu(true);
        if (getArguments() != null) {
            moveTo = getArguments().getBoolean("moveTo", false);
            chooseParentFolder = getArguments().getBoolean("parentFolder", false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.labels_list_fragment, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Loader id 1 is the only loader here; its cursor fills partition 0 through
        // onLoadFinished.
        getLoaderManager().initLoader(1, null, this);
        if (savedInstanceState != null) {
            // Restores the highlighted folder; checkSelected applies it once the list and cursor
            // exist.
            selectedView = (LotusDBView) savedInstanceState.getSerializable(SELECTED_VIEW);
        }
        list = (ListView) view.findViewById(R.id.list);

        adapter = new ViewsListAdapter(getActivity());

        // Partition indexes are fixed: 0 holds folders, 1 the error row and 2 the progress row.
        // getItem, newView, bindView and getItemViewType all switch on these numbers.
        adapter.addPartition(true, chooseParentFolder);
        adapter.addPartition(false, false);

        adapter.addPartition(false, false);


        // The fields outlive the view, so a recreated view rebuilds the error and progress rows
        // from errorMessage and loading. A MatrixCursor with one row shows the row; an empty one
        // hides it.
        MatrixCursor matrixCursor = new MatrixCursor(new String[]{"_id"});
        if (errorMessage != null) {
            matrixCursor.addRow(new Object[]{0});
        }
        adapter.changeCursor(1, matrixCursor);

        matrixCursor = new MatrixCursor(new String[]{"_id"});
        if (loading) {
            matrixCursor.addRow(new Object[]{0});
        }
        adapter.changeCursor(2, matrixCursor);

        list.setAdapter(adapter);

        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Loads the next page once the last visible item is within three of the end. For
                // example, 10 first visible plus 7 visible against 20 total gives 17 >= 17. No
                // page is requested while an error is shown.
                if (firstVisibleItem + visibleItemCount >= totalItemCount - 3 && errorMessage == null) {
                    if (!loading) {
                        loadNextPage(false);
                    }
                }
            }
        });

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItem returns null for the error and progress rows and whenever the folder
                // cursor yields nothing for the position.
                LotusDBView dbView = adapter.getItem(position);
                // In parent mode, rows rejected by isViewCanBeParent are ignored, while a null
                // item from partition 0 is accepted and passed to selectLabel as null.
                if (chooseParentFolder) {
                    if (dbView == null ? adapter.getPartitionForPosition(position) == 0 : isViewCanBeParent(dbView)) {
                        selectLabel(dbView);
                    }
                    return;
                }
                // Category rows and null items are never picked by this branch; in move mode, rows
                // rejected by canMoveToView are ignored as well.
                if (dbView != null && !dbView.isCategory()) {
                    if (moveTo) {
                        if (!canMoveToView(dbView)) {
                            return;
                        }
                    }
                    selectLabel(dbView);
                }
            }
        });

        // Single choice mode keeps the current folder highlighted, and checkSelected applies any
        // stored selection to it.
        if (isTablet) {
            list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            checkSelected();
        }
        // Edit and delete by long press are offered only in plain browsing mode, and only for rows
        // accepted by isViewEditable.
        if (!chooseParentFolder && !moveTo) {
            list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, final long id) {
                    final LotusDBView dbView = adapter.getItem(position);
                    if (dbView != null && isViewEditable(dbView)) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder
                                .setItems(new String[]{getString(R.string.folder_edit),
                                        getString(R.string.folder_delete)}, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Indexes follow the order of the items array: 0 is edit,
                                        // 1 is delete.
                                        switch (which) {
                                            case 0:
                                                editFolder(dbView);
                                                break;
                                            case 1:
                                                removeFolder(dbView);
                                                break;
                                        }
                                    }
                                })
                                .setNegativeButton(R.string.common_cancel, null).show();
                        // Returning true consumes the long press; for null or non-editable rows
                        // false leaves it unhandled.
                        return true;
                    }
                    return false;
                }
            });
        }

        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_folders);
        swipeRefreshLayout.setColorSchemeResources(R.color.progress0, R.color.progress1, R.color.progress2, R.color.progress3);
        swipeRefreshLayout.setProgressBackgroundColor(R.color.blue);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // While a load runs, refreshFolders would reset loading and start a second,
                // overlapping load. The spinner the swipe started is cleared when the running load
                // ends through setLoading(false).
                if (loading) {
                    return;
                }
                refreshFolders();
            }
        });


        menuPlate = view.findViewById(R.id.menu_plate);
        View addFolder = view.findViewById(R.id.add_folder);
        addFolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editFolder(null);
            }
        });


        // The in-layout plate, with its own add button, is shown only while the fragment's options
        // menu is hidden; setMenuVisibility keeps this in step later.
        menuPlate.setVisibility(isMenuVisible() ? View.GONE : View.VISIBLE);

        // Starts the first load at offset 0; with first still true, the swipe spinner rather than
        // the progress row marks it.
        update();
    }

    /**
     * A host activity implementing ChangeViewListener receives the folder in place. Any other host
     * is finished with RESULT_OK and the folder in the SELECTED_VIEW extra, which can be null in
     * parent mode.
     */
    private void selectLabel(LotusDBView dbView) {
        if (getActivity() instanceof ChangeViewListener) {
            ((ChangeViewListener) getActivity()).changeView(dbView);
        } else {
            Intent i = new Intent();
            i.putExtra(SELECTED_VIEW, dbView);
            getActivity().setResult(Activity.RESULT_OK, i);
            getActivity().finish();
        }
    }


    /**
     * May be called before the view or cursor exists; the value is stored, and checkSelected
     * applies it later from onViewCreated and onLoadFinished. It finds the row by a linear scan of
     * the folder cursor, comparing _id with the view's id, and uses the index within that cursor
     * as the list position. It clears the highlight when the selection is null or no row matches.
     */
    public void setSelectedView(LotusDBView dbView) {
        this.selectedView = dbView;
        if (selectedView == null) {
            if (list != null) {
                list.clearChoices();
            }
            return;
        }
        if (adapter != null) {
            Cursor c = adapter.getCursor(0);
            if (c != null) {
                int pos = -1;
                int column = c.getColumnIndexOrThrow("_id");
                for (int i = 0; i < c.getCount(); ++i) {
                    c.moveToPosition(i);
                    if (c.getLong(column) == dbView.getId()) {
                        pos = i;
                        break;
                    }
                }
                if (list != null) {
                    if (pos != -1) {
                        list.setItemChecked(pos, true);
                    } else {
                        list.clearChoices();
                    }
                }
            }
        }
    }

    /**
     * Re-applies the stored selection whenever the folder cursor or the list changes.
     */
    public void checkSelected() {
        setSelectedView(selectedView);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // LotusDBView is stored as a Serializable, and onViewCreated reads it back under the same
        // key.
        outState.putSerializable(SELECTED_VIEW, selectedView);
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        // Can be called before onViewCreated, while menuPlate is still null; onViewCreated then
        // sets the initial visibility itself.
        if (menuPlate != null) {
            menuPlate.setVisibility(menuVisible ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.folder_list, menu);
        // Picker modes offer no folder creation from the options menu.
        if (chooseParentFolder || moveTo) {
            menu.findItem(R.id.add_folder).setVisible(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.add_folder:
                editFolder(null);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Resets the paging state so the guard in loadNextPage passes, and sets first so the swipe
     * spinner shows. It then reloads from offset 0, after setting the Preferences show-error flag
     * the same way the retry button does.
     */
    private void refreshFolders() {
        Preferences.setShowError(getActivity(), true);
        loading = false;
        first = true;
        loaded = false;
        loadNextPage(true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == EDIT_FOLDER && resultCode == Activity.RESULT_OK) {
            // folderId -1, meaning absent, marks a new folder, and a missing position becomes
            // Integer.MAX_VALUE. For an existing id, the matching LotusDBView is looked up in
            // lotusDb.getViews(); if none matches, the result is dropped.
            long id = data.getLongExtra("folderId", -1);
            String newName = data.getStringExtra("folderName");
            int position = data.getIntExtra("folderPosition", Integer.MAX_VALUE);
            if (id != -1) {
                LotusDBView viewNew = null;
                for (LotusDBView view : lotusDb.getViews()) {
                    if (view.getId() == id) {
                        viewNew = view;
                        break;
                    }
                }
                if (viewNew != null) {
                    renameFolder(viewNew, newName, position);
                }
            } else {
                createFolder(newName, position);
            }
        }
    }

    /**
     * With a null view, the editor opens for a new folder.
     */
    public void editFolder(LotusDBView view) {
        editFolder(view, null);
    }

    /**
     * A non-null name pre-fills the editor; createFolder and renameFolder use it to reopen the
     * editor with a rejected name. The request code routes the result back to onActivityResult.
     */
    public void editFolder(LotusDBView view, String name) {
        Intent intent = new Intent(getActivity(), getEditActivityClass());
        if (view != null) {
            intent.putExtra("folderId", view.getId());
        }
        if (name != null) {
            intent.putExtra("folderName", name);
        }
        startActivityForResult(intent, EDIT_FOLDER);
    }

    /**
     * Renames locally first, then on the server. The JSON is built before setName, so "Name" still
     * holds the old name and "RenameTo" the new one; doing it after setName would send the new
     * name in both.
     */
    private void renameFolder(final LotusDBView view, String newName, int position) {
        final JSONObject params = new JSONObject();
        try {
            params.put("Action", "Rename");
            params.put("Name", view.getName());
            params.put("RenameTo", newName);
        } catch (JSONException e) {

        }
        String oldName = view.getName();
        view.setName(newName);
        view.setPosition(position);
        // Writes the new name and position to the provider row addressed by the folder id; an
        // update count of 0 means the provider refused the change.
        int updated = getActivity().getContentResolver().update(Uri.withAppendedPath(LotusDBViewTable.CONTENT_URI, String.valueOf(view.getId())), LotusDBViewTable.contentValues(view, 0L), null, null);
        if (updated == 0) {
            // The local object gets its old name back when the provider refuses; the editor is
            // reopened with the rejected name so the user can pick another.
            view.setName(oldName);
            Toast.makeText(getActivity(), "Can't rename to this name", Toast.LENGTH_LONG).show();
            editFolder(view, newName);
        } else {
            // The server call starts only after the local write succeeded. On failure it shows the
            // message if the fragment is still attached, then hands the same JSON to the retry
            // handler with count 0. The local change is kept either way.
            new ChangeFolderTask(params, new ChangeFolderCallback() {
                @Override
                public void onFinish() {

                }

                @Override
                public void onError(String message) {
                    FragmentActivity activity = getActivity();
                    if (activity != null) {
                        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                    }
                    handler.sendMessageDelayed(Message.obtain(handler, RETRY_MESSAGE, new RetryParams(params, 0)), RETRY_DELAY);
                }
            }).execute();
        }
    }

    /**
     * Follows the same local-then-server order as renameFolder. The subclass builds the new
     * LotusDBView, and a null Uri from the provider insert means the row was refused. In that case
     * the editor is reopened, pre-filled with the name.
     */
    private void createFolder(String name, int position) {
        final JSONObject params = new JSONObject();
        try {
            params.put("Action", "Create");
            params.put("Name", name);
        } catch (JSONException e) {

        }
        LotusDBView view = getCustomView(lotusDb, name, position);
        Uri uri = getActivity().getContentResolver().insert(LotusDBViewTable.CONTENT_URI, LotusDBViewTable.contentValues(view, 0L));
        if (uri == null) {
            Toast.makeText(getActivity(), "Can't create folder with this name", Toast.LENGTH_LONG).show();
            editFolder(null, name);
        } else {
            new ChangeFolderTask(params, new ChangeFolderCallback() {
                @Override
                public void onFinish() {

                }

                @Override
                public void onError(String message) {
                    FragmentActivity activity = getActivity();
                    if (activity != null) {
                        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                    }
                    handler.sendMessageDelayed(Message.obtain(handler, RETRY_MESSAGE, new RetryParams(params, 0)), RETRY_DELAY);
                }
            }).execute();
        }
    }

    /**
     * Asks for confirmation, then deletes the provider row by id before sending the Delete request
     * with the folder's name. The result of the local delete is not checked before the server
     * call.
     */
    public void removeFolder(final LotusDBView view) {
        new AlertDialog.Builder(getActivity()).setMessage(R.string.common_sure_alert).setPositiveButton(R.string.common_delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                final JSONObject params = new JSONObject();
                try {
                    params.put("Action", "Delete");
                    params.put("Name", view.getName());
                } catch (JSONException e) {

                }
                getActivity().getContentResolver().delete(Uri.withAppendedPath(LotusDBViewTable.CONTENT_URI, String.valueOf(view.getId())), null, null);

                new ChangeFolderTask(params, new ChangeFolderCallback() {
                    @Override
                    public void onFinish() {

                    }

                    @Override
                    public void onError(String message) {
                        FragmentActivity activity = getActivity();
                        if (activity != null) {
                            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                        }
                        handler.sendMessageDelayed(Message.obtain(handler, RETRY_MESSAGE, new RetryParams(params, 0)), RETRY_DELAY);
                    }
                }).execute();
            }
        }).setNegativeButton(R.string.common_cancel, null).show();
    }

    /**
     * Sends one folder change to the service off the main thread. On completion it reports success
     * or an error message to its callback.
     */
    private class ChangeFolderTask extends BackgroundTask<Void, String> {
        private ChangeFolderCallback callback;
        private JSONObject params;

        private ChangeFolderTask(JSONObject params, ChangeFolderCallback callback) {
            this.callback = callback;
            this.params = params;
        }


        /**
         * Uses the same queue key as LoadDataTask, so loads and changes for one database go to the
         * same BackgroundTask queue.
         */
        @Override
        protected String queueId() {
            return "mail:" + lotusDb.getReplicaId();
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                service.changeView(lotusDb, this.params);
            } catch (IOException e) {
                return e.getLocalizedMessage();
            }
            return null;
        }

        @Override
        protected void onCancelled(String s) {
            super.onCancelled(s);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String error) {
            super.onPostExecute(error);
            if (error == null) {
                callback.onFinish();
            } else {
                callback.onError(error);
            }
        }

        @Override
        protected boolean isNetwork() {
            return true;
        }
    }

    private interface ChangeFolderCallback {
        void onFinish();

        void onError(String message);
    }

    /**
     * Binds the three partitions: folder rows with indentation, colour, unread count and icon; an
     * error row with a retry button; and a progress row that needs no binding.
     */
    private class ViewsListAdapter extends CompositeCursorAdapter {
        private int dp4;
        private int dp24;
        private Context context;
        private int secondaryTextColor;
        private int primaryTextColor;

        private ViewsListAdapter(Context context) {
            super(context);
            this.context = context;
            Resources resources = context.getResources();
            // Converts 4 dp and 24 dp to pixels, rounded to the nearest: at density 1.5, 24 dp is
            // 36.0, plus 0.5, truncated to 36.
            dp4 = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, resources.getDisplayMetrics()) + 0.5);
            dp24 = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, resources.getDisplayMetrics()) + 0.5);
            TypedValue typedValue = new TypedValue();
            // Reads resourceId, so these theme attributes must resolve to colour resources rather
            // than literal values; the same TypedValue is reused for both lookups.
            context.getTheme().resolveAttribute(android.R.attr.textColorSecondary, typedValue, true);
            secondaryTextColor = FolderListFragment.this.getResources().getColor(typedValue.resourceId);
            context.getTheme().resolveAttribute(android.R.attr.textColorPrimary, typedValue, true);
            primaryTextColor = FolderListFragment.this.getResources().getColor(typedValue.resourceId);
        }

        @Override
        public boolean isEnabled(int position) {
            // Every row is enabled, including the error and progress rows; the click handlers skip
            // them because getItem returns null there.
            return true;
        }

        @Override
        public LotusDBView getItem(int position) {
            // Only partition 0 has data; the cursor at the position is turned into a LotusDBView.
            int partition = getPartitionForPosition(position);
            switch (partition) {
                case 0:
                    Cursor cursor = (Cursor) super.getItem(position);
                    return cursor != null ? LotusDBView.build(cursor) : null;
                case 1:
                case 2:
                    return null;
            }
            return null;
        }

        @Override
        protected void bindHeaderView(View view, int partition, Cursor cursor) {
            TextView textLabel = (TextView) view.findViewById(R.id.text);
            view.setPadding((int) (dp4 + 0.5), 0, dp24, 0);
            textLabel.setText(lotusDb.getTitle());
            textLabel.setTextColor(primaryTextColor);
            TextView count = (TextView) view.findViewById(R.id.count);
            count.setVisibility(View.GONE);
            ImageView imageView = (ImageView) view.findViewById(R.id.icon);
            imageView.setImageResource(R.drawable.folder_icon_custom);
        }

        @Override
        protected View newHeaderView(Context context, int partition, Cursor cursor, ViewGroup parent) {
            View v = View.inflate(context, R.layout.labels_list_item, null);
            return v;
        }

        @Override
        protected View newView(Context context, int partition, Cursor cursor, int position, ViewGroup parent) {
            View view = null;
            switch (partition) {
                case 0:
                    view = View.inflate(context, R.layout.labels_list_item, null);
                    break;
                case 1:
                    view = View.inflate(context, R.layout.list_error, null);
                    break;
                case 2:
                    view = View.inflate(context, R.layout.list_progress, null);
                    break;
            }
            return view;
        }


        @Override
        protected void bindView(View v, int partition, Cursor cursor, int position) {
            switch (partition) {
                case 0:
                    LotusDBView label = LotusDBView.build(cursor);
                    // Nested folder names are backslash-separated; indent by nesting depth
                    final String[] path = getDisplayName(context, label).split("\\\\");
                    TextView textLabel = (TextView) v.findViewById(R.id.text);
                    // Depth is the number of separators. For example, "Work\Clients\Archive" gives
                    // 3 parts, level 2, the text "Archive" and a left padding of dp4 + 2 * dp24,
                    // which is 52 px at density 1. Parent mode adds one level to every row.
                    int level = path.length - 1;
                    if (chooseParentFolder) {
                        level++;
                    }
                    v.setPadding((int) (dp4 + level * dp24 + 0.5), 0, dp24, 0);
                    textLabel.setText(path[path.length - 1]);


                    // Rows that can't be picked in the current mode are greyed out. In move mode
                    // these are rows rejected by canMoveToView, in parent mode rows rejected by
                    // isViewCanBeParent, and in browse mode category rows.
                    int textColor = primaryTextColor;

                    if (moveTo) {
                        if (!canMoveToView(label)) {
                            textColor = secondaryTextColor;
                        }
                    } else if (chooseParentFolder) {
                        if (!isViewCanBeParent(label)) {
                            textColor = secondaryTextColor;
                        }
                    } else if (label.isCategory()) {
                        textColor = secondaryTextColor;
                    }

                    textLabel.setTextColor(textColor);
                    TextView count = (TextView) v.findViewById(R.id.count);
                    // The text shows the unread number only when isShowUnread is true, while
                    // visibility depends only on the count being above zero.
                    count.setText(isShowUnread() ? String.valueOf(label.getUnread()) : null);
                    count.setVisibility(label.getUnread() > 0 ? View.VISIBLE : View.GONE);

                    ImageView imageView = (ImageView) v.findViewById(R.id.icon);
                    imageView.setImageResource(getViewIcon(label));
                    break;
                // The retry button loads from the current offset. setError left loading false, and
                // the scroll listener stays idle while errorMessage is set, so this button or a
                // swipe refresh is how paging resumes.
                case 1:
                    TextView text = (TextView) v.findViewById(R.id.text);
                    text.setText(errorMessage);
                    v.findViewById(R.id.retry).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Preferences.setShowError(getActivity(), true);
                            loadNextPage(false);
                        }
                    });
                    break;
            }
        }

        @Override
        public int getItemViewTypeCount() {
            return 3;
        }

        @Override
        protected int getItemViewType(int partition, int position) {
            return partition;
        }
    }

    /**
     * Fetches one page of the database configuration. The result pair carries either the exception
     * or the service result, whose Boolean decides in updateData whether further pages may be
     * requested.
     */
    private class LoadDataTask extends BackgroundTask<Void, Pair<Exception, Pair<Boolean, LotusDB>>> {
        private boolean reload;
        private int loadedCount;


        private LoadDataTask(boolean reload, int loadedCount) {
            this.reload = reload;
            this.loadedCount = loadedCount;
        }

        @Override
        protected String queueId() {
            return "mail:" + lotusDb.getReplicaId();
        }

        @Override
        protected Pair<Exception, Pair<Boolean, LotusDB>> doInBackground(Void... params) {
            try {
                // A reload always starts at offset 0; otherwise the offset is loadedCount, the
                // folder count when the task was created.
                return new Pair<Exception, Pair<Boolean, LotusDB>>(null, service.loadDBConfig(lotusDb, reload, reload ? 0 : loadedCount));
            } catch (IOException e) {
                Log.e("MyNotes", e.getLocalizedMessage(), e);
                return new Pair<Exception, Pair<Boolean, LotusDB>>(e, null);
            }
        }

        /**
         * A cancelled task clears the error row and the loading state through setError(null).
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            setError(null);
        }

        @Override
        protected void onPostExecute(Pair<Exception, Pair<Boolean, LotusDB>> model) {
            super.onPostExecute(model);
            // On success, a false flag marks the list as loaded; on failure, the error row is
            // filled.
            if (model.first == null) {
                updateData(model.second.first);
            } else {
                setError(model.first);
            }
        }

        @Override
        protected boolean isNetwork() {
            return true;
        }
    }


    /**
     * The guard lets only one load run at a time and none after the last page. The offset is the
     * number of folder rows already in the cursor, or 0 before it arrives.
     */
    private synchronized void loadNextPage(boolean reload) {
        if (loading || loaded) {
            return;
        }
        setLoading(true);
        Cursor cursor = adapter.getCursor(0);
        new LoadDataTask(reload, cursor != null ? cursor.getCount() : 0).execute();
    }

    /**
     * Initial load at offset 0 without reload, under the same guard as loadNextPage.
     */
    private synchronized void update() {
        if (loading || loaded) {
            return;
        }
        setLoading(true);
        new LoadDataTask(false, 0).execute();
    }

    /**
     * Clears the error row and the loading state, and leaves first false until refreshFolders sets
     * it again. The folder rows are not touched here; partition 0 changes only through the
     * loader's cursor.
     */
    private void updateData(boolean all) {
        errorMessage = null;
        adapter.changeCursor(1, null);
        setLoading(false);
        first = false;
        if (!all) {
            loaded = true;
        }
    }

    /**
     * Clears loading, then shows a one-row error partition for a non-null error, or an empty one
     * for null, and passes the error on to showError.
     */
    private void setError(Exception error) {
        setLoading(false);
        errorMessage = error == null ? null : error.getLocalizedMessage();
        MatrixCursor matrixCursor = new MatrixCursor(new String[]{"_id"});
        if (errorMessage != null) {
            matrixCursor.addRow(new Object[]{0});
        }
        adapter.changeCursor(1, matrixCursor);
        showError(error);
    }

    /**
     * The swipe spinner stops at the end of any load but starts only for a first load; later page
     * loads show the single progress row in partition 2 instead. Both views are null-checked
     * because a load can end after the view is gone.
     */
    private void setLoading(boolean loading) {
        this.loading = loading;
        if (swipeRefreshLayout != null) {
            if (!loading) {
                swipeRefreshLayout.setRefreshing(false);
            } else if (first) {
                swipeRefreshLayout.setRefreshing(true);
            }
        }
        if (adapter != null) {
            MatrixCursor matrixCursor = new MatrixCursor(new String[]{"_id"});
            if (loading) {
                if (!first) {
                    matrixCursor.addRow(new Object[]{0});
                }
            }
            adapter.changeCursor(2, matrixCursor);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CursorLoader(getActivity(), LotusDBViewTable.CONTENT_URI, LotusDBViewTable.PROJECTION, "lotusDBId=?",
                new String[]{String.valueOf(lotusDb.getId())}, "position ASC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // A new cursor may move rows, so the selection is found again by id.
        adapter.changeCursor(0, data);
        checkSelected();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        adapter.changeCursor(0, null);
        checkSelected();
    }

    /**
     * Subclass hooks. They supply the editor activity to start, the checks for which rows can be
     * parents, edited or used as move targets, and whether unread counts show.
     */
    protected abstract Class<? extends EditFolderActivity> getEditActivityClass();

    protected abstract boolean isViewCanBeParent(LotusDBView view);

    protected abstract boolean isViewEditable(LotusDBView view);

    protected abstract boolean canMoveToView(LotusDBView view);

    protected abstract boolean isShowUnread();

    /**
     * Builds the LotusDBView that createFolder inserts; position is Integer.MAX_VALUE when the
     * editor returned none.
     */
    protected abstract LotusDBView getCustomView(LotusDB lotusDb, String name, int position);

    /**
     * bindView splits the result on backslashes, so the full path must be kept for indentation to
     * reflect nesting.
     */
    protected abstract String getDisplayName(Context context, LotusDBView view);

    protected abstract int getViewIcon(LotusDBView view);
}
