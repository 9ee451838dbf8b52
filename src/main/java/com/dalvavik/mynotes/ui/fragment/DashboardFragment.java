/*
 * Shows the user's LotusDB entries as a paged drag-and-drop grid and opens a list activity for the
 * tapped entry, chosen by its database type. The grid is filled only from a CursorLoader over
 * LotusDBTable: onLoadFinished hands each cursor to LotusDBAdapter, which turns the rows into
 * pages and writes back any page or position it had to correct. On resume, and from the refresh
 * item, a LoadDataTask asks the service to load databases; its result only clears or reports the
 * loading state. An edit mode, switched from the options menu and kept across recreation, lets the
 * user rename, delete and drag entries. Leaving edit mode writes the layout to the provider and
 * sends it to the service with ChangeDBsTask.
 */
package com.dalvavik.mynotes.ui.fragment;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.util.Log;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import ca.lanteria.mobile.pageddragdropgrid.PagedDragDropGrid;
import ca.lanteria.mobile.pageddragdropgrid.PagedDragDropGridAdapter;

import com.dalvavik.mynotes.R;
import com.dalvavik.mynotes.data.Preferences;
import com.dalvavik.mynotes.data.data.LotusDB;
import com.dalvavik.mynotes.data.provider.table.LotusDBTable;
import com.dalvavik.mynotes.sync.contacts.SyncService;
import com.dalvavik.mynotes.ui.EditApplicationActivity;
import com.dalvavik.mynotes.ui.SettingsActivity;
import com.dalvavik.mynotes.ui.base.BaseFragment;
import com.dalvavik.mynotes.ui.calendar.CalendarListActivity;
import com.dalvavik.mynotes.ui.contacts.ContactsActivity;
import com.dalvavik.mynotes.ui.mail.MailListActivity;
import com.dalvavik.mynotes.ui.notebook.NotebookListActivity;
import com.dalvavik.mynotes.util.BackgroundTask;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DashboardFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Request code for EditApplicationActivity; onActivityResult matches it before applying a
     * rename.
     */
    private static final int EDIT_APPLICATION = 354;

    /**
     * Bundle key under which the edit mode survives recreation; it is read back in onViewCreated.
     */
    private static final String IS_EDITING = "isEditing";

    private PagedDragDropGrid list;

    private LotusDBAdapter adapter;

    /**
     * Refresh menu item, null until onCreateOptionsMenu runs, so setLoading must check it before
     * swapping its action view.
     */
    private MenuItem refreshView;

    /**
     * User-chosen edit mode; it drives the menu, the edit marker on each cell and what a tap does.
     */
    private boolean isEditing = false;
    /**
     * Set from the grid's edit status callback; while true, pageCount reports one extra empty page
     * so an item can be dragged past the last page.
     */
    private boolean isDragging = false;

    /**
     * True while a LoadDataTask is running; loadData checks it so a second load is not started.
     */
    private boolean loading = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu and onPrepareOptionsMenu are never called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.application_list_fragment, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (savedInstanceState != null) {
            // Restored before the grid is set up so that startEditing below can put the grid and
            // menu back into edit mode.
            isEditing = savedInstanceState.getBoolean(IS_EDITING, false);
        }
        // Loader id 0 delivers the LotusDBTable cursor to onLoadFinished, which is the only path
        // by which the grid receives entries.
        getLoaderManager().initLoader(0, null, this);
        list = (PagedDragDropGrid) view.findViewById(R.id.list);
        adapter = new LotusDBAdapter(getActivity());
        list.setAdapter(adapter);
        list.setOnItemClickListener(new PagedDragDropGrid.OnItemClickListener() {
            @Override
            public void onItemClick(ViewGroup parent, View view, int page, int position) {
                // Each cell carries its LotusDB as its tag, set in LotusDBAdapter.view.
                final LotusDB item = (LotusDB) view.getTag();
                if (!isEditing) {
                    itemClicked(item);
                } else {
                    String[] options; 
                    // The main mail database is offered only rename, so option index 1 (delete)
                    // exists only for other entries.
                    if (item.isMainMailDB()) {
                        options = new String[] {
                                getActivity().getString(R.string.application_rename)
                        };
                    } else {
                        options = new String[] {
                                getActivity().getString(R.string.application_rename),
                                getActivity().getString(R.string.application_delete_button)
                        };
                        
                    }
                    new AlertDialog.Builder(getActivity())
                            .setItems(options, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // which is the index into options: 0 is rename, 1 is delete.
                                    switch (which) {
                                        case 0:
                                            // Uses the page and position stored in the item rather
                                            // than the click arguments; these agree as long as the
                                            // adapter keeps those fields in step with the page
                                            // lists.
                                            adapter.editItem(item.getPage(), item.getPosition());
                                            break;
                                        case 1:
                                            adapter.deleteItem(item.getPage(), item.getPosition());
                                            break;
                                    }
                                }
                            })
                            .setNegativeButton(R.string.common_cancel, null)
                            .show();
                }
            }
        });
        list.setOnEditStatusListener(new PagedDragDropGrid.OnEditStatusListener() {
            @Override
            public void onEditStatusChanged(View view, boolean isEditing) {
                // The parameter shadows the field; only the drag state is recorded here, the
                // fragment's edit mode is left unchanged.
                DashboardFragment.this.isDragging = isEditing;
            }
        });
        // Re-enters edit mode after recreation so the grid and the menu match the restored flag.
        if (isEditing) {
            startEditing();
        }
        getSupportActivity().getSupportActionBar().setTitle(R.string.main_screen_workspace);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume requests a fresh load; loadData skips it while editing, while a load is
        // running, or when no username is stored.
        loadData();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putBoolean(IS_EDITING, isEditing);
    }

    @Override
    public boolean onBackPressed() {
        // In edit mode Back only leaves edit mode, which also saves the layout, and consumes the
        // press; otherwise false lets the host handle it.
        if (isEditing) {
            doneEditing();
            return true;
        }
        return false;
    }

    private void itemClicked(LotusDB item) {
        // An empty Bundle adds no extras beyond lotusDbId.
        itemClicked(item, new Bundle());
    }

    private void itemClicked(LotusDB item, Bundle bundle) {
        // Dispatch by DBType: contacts, public_directory and mail_contacts all open
        // ContactsActivity; any type not listed only shows a toast.
        if (item.getDbType() == LotusDB.DBType.mail) {
            startActivity(new Intent(getActivity(), MailListActivity.class).putExtra("lotusDbId", item.getId()).putExtras(bundle));
        } else if (item.getDbType() == LotusDB.DBType.contacts ||
                item.getDbType() == LotusDB.DBType.public_directory ||
                item.getDbType() == LotusDB.DBType.mail_contacts) {
            startActivity(new Intent(getActivity(), ContactsActivity.class).putExtra("lotusDbId", item.getId()).putExtras(bundle));
        } else if (item.getDbType() == LotusDB.DBType.notebook) {
            startActivity(new Intent(getActivity(), NotebookListActivity.class).putExtra("lotusDbId", item.getId()).putExtras(bundle));
        } else if (item.getDbType() == LotusDB.DBType.calendar) {
            startActivity(new Intent(getActivity(), CalendarListActivity.class).putExtra("lotusDbId", item.getId()).putExtras(bundle));
        } else {
            Toast.makeText(getActivity(), R.string.unsupported_database, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * synchronized together with the loading flag keeps overlapping calls from starting two tasks.
     */
    private synchronized void loadData() {
        if (!isEditing && !loading) {
            String username = Preferences.getString(getActivity(), "username", null);
            if (username != null) {
                // Set before execute so the refresh item shows progress at once and later calls
                // return early until the task ends.
                setLoading(true);
                new LoadDataTask().execute();
            }
        }
    }

    /**
     * Success only ends the loading state; the grid content comes from the loader cursor, not from
     * the task's list.
     */
    private void updateData() {
        setLoading(false);
    }

    /**
     * exception is null when the task was cancelled; loading is cleared before showError from
     * BaseFragment is called.
     */
    private void setError(Exception exception) {
        setLoading(false);
        showError(exception);
    }

    private void setLoading(boolean loading) {
        this.loading = loading;
        Activity activity = getActivity();
        // The broadcast is sent only when a load starts and the fragment is attached; the status
        // value 4 is passed unchanged.
        if (loading && activity != null) {
            activity.sendBroadcast(new Intent("com.dalvavik.mynotes.actionUpdateConnectionStatus").putExtra("connectionStatus", 4));
        }
        if (refreshView != null) {
            if (loading) {
                MenuItemCompat.setActionView(refreshView, R.layout.progress_icon);
            } else {
                MenuItemCompat.setActionView(refreshView, null);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.application_list, menu);
        refreshView = menu.findItem(R.id.refresh);
        // The menu can be created after a load has started, so the progress view is restored here
        // from the flag.
        if (loading) {
            MenuItemCompat.setActionView(refreshView, R.layout.progress_icon);

        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Edit mode shows only Done; otherwise Edit, Settings and Refresh show and Done is hidden.
        // The sync item is not toggled here.
        if (isEditing) {
            menu.findItem(R.id.done).setVisible(true);
            menu.findItem(R.id.edit).setVisible(false);
            menu.findItem(R.id.settings).setVisible(false);
            menu.findItem(R.id.refresh).setVisible(false);

        } else {
            menu.findItem(R.id.done).setVisible(false);
            menu.findItem(R.id.edit).setVisible(true);
            menu.findItem(R.id.settings).setVisible(true);
            menu.findItem(R.id.refresh).setVisible(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.edit:
                startEditing();
                return true;
            case R.id.done:
                doneEditing();
                return true;
            case R.id.refresh:
                // Turns on error display before a user-started refresh, which then obeys the same
                // skip rules as loadData.
                Preferences.setShowError(getActivity(), true);
                loadData();
                return true;
            case R.id.settings:
                startActivity(new Intent(getActivity(), SettingsActivity.class));
                return true;
            case R.id.sync:
                // The application context is taken on the UI thread so the worker thread does not
                // need the activity, which may be gone when it runs.
                final Context context = getActivity().getApplicationContext();
                new Thread() {

                    @Override
                    public void run() {
                        AccountManager am = AccountManager.get(context);
                        // Only the first account of this type is synced; with none, or on any
                        // Throwable, the thread only logs.
                        Account[] as = am.getAccountsByType("com.dalvavik.mynotes");
                        if (as.length > 0) {
                            try {
                                SyncService.syncContacts(context, as[0]);
                            } catch (Throwable e) {
                                Log.d("MyNotes", e.getLocalizedMessage(), e);
                            }
                        } else {
                            Log.d("MyNotes", "Account not added");
                        }
                    }

                }.start();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void startEditing() {
        isEditing = true;
        // The grid is redrawn so each cell rebuilds its edit marker, and the menu is invalidated
        // so onPrepareOptionsMenu swaps the items.
        list.setEditable(true);
        list.notifyDataSetChanged();
        getSupportActivity().supportInvalidateOptionsMenu();
    }

    private void doneEditing() {
        isEditing = false;
        list.setEditable(false);
        list.notifyDataSetChanged();
        getSupportActivity().supportInvalidateOptionsMenu();
        // getItems returns the flat list; the page lists hold the same objects, so renames and
        // moves made while editing are already in it.
        List<LotusDB> items = adapter.getItems();
        if (items != null) {
            // The layout is written to the provider first and then sent to the service; a service
            // failure only shows a toast and the local write stays.
            saveLotusDBs(items);
            new ChangeDBsTask(items).execute();
        }
    }

    private void saveLotusDBs(java.util.List<com.dalvavik.mynotes.data.data.LotusDB> items) {
        getActivity().getContentResolver().bulkInsert(LotusDBTable.CONTENT_URI, LotusDBTable.contentValues(items, true));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case EDIT_APPLICATION:
                if (resultCode == Activity.RESULT_OK) {
                    // Applies the name returned by EditApplicationActivity to the matching entry
                    // in memory.
                    adapter.editItem(data);
                }
            break;
        }
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.LoaderManager.LoaderCallbacks#onCreateLoader(int, android.os.Bundle)
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // All rows, with no selection or sort order; the on-screen order comes from each row's
        // page and position, applied in setItems.
        return new CursorLoader(getActivity(), LotusDBTable.CONTENT_URI, LotusDBTable.PROJECTION, null, null, null);
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.LoaderManager.LoaderCallbacks#onLoadFinished(android.support.v4.content.Loader, java.lang.Object)
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // changeCursor rebuilds the pages from the new cursor and closes the previous one.
        adapter.changeCursor(data);
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.LoaderManager.LoaderCallbacks#onLoaderReset(android.support.v4.content.Loader)
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // A null cursor leaves the adapter with one empty page.
        adapter.changeCursor(null);
    }

    /**
     * Sends the edited list to the service off the UI thread and toasts a failure message.
     */
    private class ChangeDBsTask extends BackgroundTask<Void, String> {

        private java.util.List<com.dalvavik.mynotes.data.data.LotusDB> items = null;

        private ChangeDBsTask(java.util.List<com.dalvavik.mynotes.data.data.LotusDB> items) {
            this.items = items;
        }

        /* (non-Javadoc)
         * @see com.dalvavik.mynotes.util.BackgroundTask#doInBackground(Params[])
         */
        @Override
        protected String doInBackground(Void... params) {
            try {
                // null means success; on IOException the message is returned through
                // String.valueOf, so even a null message becomes the string "null" and still
                // counts as an error.
                service.changeDatabases(items);
                return null;
            } catch (IOException e) {
                Log.e("MyNotes", e.getLocalizedMessage(), e);
                return String.valueOf(e.getLocalizedMessage());
            }
        }

        /* (non-Javadoc)
         * @see com.dalvavik.mynotes.util.BackgroundTask#onPostExecute(java.lang.Object)
         */
        @Override
        protected void onPostExecute(String error) {
            super.onPostExecute(error);
            if (error != null) {
                Activity activity = getActivity();
                // The fragment may be detached by the time the task ends, so the toast is shown
                // only with a live activity.
                if (activity != null) {
                    Toast.makeText(activity, error, Toast.LENGTH_SHORT).show();
                }
            }
        }

        /* (non-Javadoc)
         * @see com.dalvavik.mynotes.util.BackgroundTask#queueId()
         */
        @Override
        protected String queueId() {
            return null;
        }

        /* (non-Javadoc)
         * @see com.dalvavik.mynotes.util.BackgroundTask#isNetwork()
         */
        @Override
        protected boolean isNetwork() {
            // Both overrides return the same values as LoadDataTask; their effect is defined by
            // BackgroundTask.
            return true;
        }

    }


    /**
     * The result pair holds either an exception or the loaded list; onPostExecute only looks at
     * the exception.
     */
    private class LoadDataTask extends BackgroundTask<Void, Pair<Exception, java.util.List<com.dalvavik.mynotes.data.data.LotusDB>>> {

        /* (non-Javadoc)
         * @see com.dalvavik.mynotes.util.BackgroundTask#doInBackground(Params[])
         */
        @Override
        protected Pair<Exception, java.util.List<com.dalvavik.mynotes.data.data.LotusDB>> doInBackground(Void... params) {
            try {
                java.util.List<com.dalvavik.mynotes.data.data.LotusDB> items = service.loadDatabases();
                return new Pair<Exception, java.util.List<com.dalvavik.mynotes.data.data.LotusDB>>(null, items);
            } catch (IOException e) {
                Log.e("MyNotes", e.getLocalizedMessage(), e);
                return new Pair<Exception, java.util.List<com.dalvavik.mynotes.data.data.LotusDB>>(e, null);
            }
        }

        /* (non-Javadoc)
         * @see com.dalvavik.mynotes.util.BackgroundTask#onCancelled()
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            // A cancelled load must still clear the loading flag, otherwise loadData would never
            // start another one.
            setError(null);
        }

        /* (non-Javadoc)
         * @see com.dalvavik.mynotes.util.BackgroundTask#onPostExecute(java.lang.Object)
         */
        @Override
        protected void onPostExecute(Pair<Exception, java.util.List<com.dalvavik.mynotes.data.data.LotusDB>> response) {
            super.onPostExecute(response);
            // A null first element means the service call succeeded.
            if (response.first == null) {
                updateData();
            } else {
                setError(response.first);
            }
        }

        /* (non-Javadoc)
         * @see com.dalvavik.mynotes.util.BackgroundTask#queueId()
         */
        @Override
        protected String queueId() {
            return null;
        }

        /* (non-Javadoc)
         * @see com.dalvavik.mynotes.util.BackgroundTask#isNetwork()
         */
        @Override
        protected boolean isNetwork() {
            return true;
        }

    }

    /**
     * Keeps itemsRaw, the flat list built from the cursor, and items, a list of pages where each
     * page holds the same LotusDB objects in position order. Every move keeps each item's page and
     * position fields equal to its indexes, because those fields are what gets saved.
     */
    private class LotusDBAdapter implements PagedDragDropGridAdapter {

        /**
         * Column count used until gridSizeChanged can compute one from the screen width.
         */
        public static final int DEFAULT_COLUMNS = 3;

        private Activity context = null;
        private java.util.List<com.dalvavik.mynotes.data.data.LotusDB> itemsRaw = null;
        private java.util.List<java.util.List<com.dalvavik.mynotes.data.data.LotusDB>> items = new java.util.ArrayList<java.util.List<com.dalvavik.mynotes.data.data.LotusDB>>();

        private int gridWidth = 0;
        private int gridHeight = 0;
        /**
         * -1 means the grid size is not known yet; while it is -1, checkPageSize and the move
         * methods do not enforce a page capacity.
         */
        private int rowCount = -1;
        private int columnCount = DEFAULT_COLUMNS;

        private android.database.Cursor cursor;

        private LotusDBAdapter(Activity context) {
            this.context = context;
        }

        /* (non-Javadoc)
         * @see ca.lanteria.mobile.pageddragdropgrid.PagedDragDropGridAdapter#pageCount()
         */
        @Override
        public int pageCount() {
            // The extra page while dragging gives a drop target; the result is at least 1, so an
            // empty grid still has one page. Example: 2 pages while dragging gives 3.
            int count = items.size() + (isDragging ? 1 : 0); 
            return count == 0 ? 1 : count;
        }

        /* (non-Javadoc)
         * @see ca.lanteria.mobile.pageddragdropgrid.PagedDragDropGridAdapter#itemCountInPage(int)
         */
        @Override
        public int itemCountInPage(int pageNumber) {
            // The extra drag page lies beyond items and reports no cells.
            return pageNumber < items.size() ? items.get(pageNumber).size() : 0;
        }

        /* (non-Javadoc)
         * @see ca.lanteria.mobile.pageddragdropgrid.PagedDragDropGridAdapter#view(int, int)
         */
        @Override
        public View view(int pageNumber, int position) {
            // A new view is inflated on every call; nothing is recycled.
            final View v = View.inflate(context, R.layout.lotus_databases_list_item, null);
            com.dalvavik.mynotes.data.data.LotusDB item = items.get(pageNumber).get(position);
            TextView textView = (TextView) v.findViewById(R.id.unread);
            // The unread badge is hidden when the count is 0.
            textView.setVisibility(item.getUnreadCount() > 0 ? View.VISIBLE : View.GONE);
            textView.setText(String.valueOf(item.getUnreadCount()));
            TextView titleView = (TextView) v.findViewById(R.id.text);
            String title = item.getTitle();
            // Main mail database entries get fixed localized titles for these four types; any
            // other type keeps its stored title.
            if (item.isMainMailDB()) {
                switch (item.getDbType()) {
                    case mail:
                        title = context.getString(R.string.application_mail);
                        break;
                    case contacts:
                        title = context.getString(R.string.application_local_contacts);
                        break;
                    case mail_contacts:
                        title = context.getString(R.string.application_mail_contacts);
                        break;
                    case calendar:
                        title = context.getString(R.string.application_calendar);
                        break;
                }
            }
            titleView.setText(title);
            v.setTag(item);
            Drawable icon = item.getIconDrawable(context);
            // 42dp is converted to pixels and rounded to the nearest pixel. Example: at density
            // 2.0 this gives 84.0, and 84.5 truncates to 84.
            float sizeDp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 42, context.getResources().getDisplayMetrics());
            int size = (int) (sizeDp + 0.5);
            icon.setBounds(0, 0, size, size);
            titleView.setCompoundDrawables(null, icon, null, null);
            // The edit marker follows the fragment's edit mode, which is why startEditing and
            // doneEditing redraw the grid.
            if (isEditing) {
                v.findViewById(R.id.edit).setVisibility(View.VISIBLE);
            } else {
                v.findViewById(R.id.edit).setVisibility(View.GONE);
            }
            return v;
        }

        /* (non-Javadoc)
         * @see ca.lanteria.mobile.pageddragdropgrid.PagedDragDropGridAdapter#rowCount()
         */
        @Override
        public int rowCount() {
            return rowCount;
        }

        /* (non-Javadoc)
         * @see ca.lanteria.mobile.pageddragdropgrid.PagedDragDropGridAdapter#columnCount()
         */
        @Override
        public int columnCount() {
            return columnCount;
        }

        /**
         * The result of EditApplicationActivity comes back to the fragment's onActivityResult,
         * which calls editItem(Intent).
         */
        private void editItem(int pageNumber, int position) {
            final com.dalvavik.mynotes.data.data.LotusDB item = items.get(pageNumber).get(position);
            Intent intent = new Intent(context, EditApplicationActivity.class).putExtra("lotusDbId", item.getId());
            startActivityForResult(intent, EDIT_APPLICATION);
        }

        private void editItem(Intent intent) {
            // When the stored customerId equals this fixed value, the rename is refused with the
            // demo_alert_limit message.
            if ("26005365".equals(Preferences.getString(context, "customerId", null))) {
                Toast.makeText(context, R.string.demo_alert_limit, Toast.LENGTH_SHORT).show();
                return;
            }
            // The id defaults to -1 if the extra is missing; the two breaks stop both loops at the
            // first match.
            long applicationId = intent.getLongExtra("applicationId", -1);
            LotusDB item = null;
            for (java.util.List<com.dalvavik.mynotes.data.data.LotusDB> items2 : items) {
                for (LotusDB item2 : items2) {
                    if (item2.getId() == applicationId) {
                        item = item2;
                        break;
                    }
                }
                if (item != null) {
                    break;
                }
            }
            if (item == null) {
                Toast.makeText(context, "Can't find this application", Toast.LENGTH_SHORT).show();
                return;
            }
            // Only the in-memory title changes; since itemsRaw holds the same object, the name is
            // written when doneEditing saves the list.
            item.setTitle(intent.getStringExtra("applicationName"));
            list.notifyDataSetChanged();
        }

        private void deleteItem(int pageNumber, int position) {
            // The same customerId check as in editItem(Intent) blocks deletion.
            if ("26005365".equals(Preferences.getString(context, "customerId", null))) {
                Toast.makeText(context, R.string.demo_alert_limit, Toast.LENGTH_SHORT).show();
                return;
            }
            // Only the id is kept because the grid may change before the user confirms; onClick
            // finds the entry again by id and does nothing if it is gone.
            long itemId = items.get(pageNumber).get(position).getId();
            new AlertDialog.Builder(context)
                    .setMessage(context.getString(R.string.application_delete_message))
                    .setPositiveButton(R.string.common_delete, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            int pageNumber = -1;
                            int position = -1;
                            for (int i = 0; i < items.size(); i++) {
                                for (int j = 0; j < items.get(i).size(); j++) {
                                    if (items.get(i).get(j).getId() == itemId) {
                                        pageNumber = i;
                                        position = j;
                                    }
                                }
                            }
                            if (pageNumber != -1 && position != -1) {
                                // Later items on the page move down one place before the removal
                                // so positions stay contiguous. Example: page [A0, B1, C2],
                                // deleting B makes C position 1.
                                for (int i = position + 1; i < items.get(pageNumber).size(); i++) {
                                    items.get(pageNumber).get(i).setPosition(items.get(pageNumber).get(i).getPosition() - 1);
                                }
                                LotusDB item = items.get(pageNumber).remove(position);
                                // Removing it from itemsRaw as well means getItems no longer
                                // returns it when the layout is saved.
                                itemsRaw.remove(item);
                                // A trailing page left empty is dropped unless it is page 0, and
                                // the grid scrolls left because the page being shown no longer
                                // exists.
                                if (pageNumber == items.size() - 1 && items.get(pageNumber).size() == 0 && pageNumber != 0) {
                                    items.remove(pageNumber);
                                    list.scrollLeft();
                                }
                                list.notifyDataSetChanged();
                            }
                        }
                    })
                    .setNegativeButton(R.string.common_cancel, null)
                    .show();
        }


        /* (non-Javadoc)
         * @see ca.lanteria.mobile.pageddragdropgrid.PagedDragDropGridAdapter#changeItemPosition(int, int, int)
         */
        @Override
        public void changeItemPosition(int pageNumber, int oldPosition, int newPosition) {
            // Only the range between the two positions is renumbered, since items outside it keep
            // their indexes. Example: moving position 4 to 1 reassigns positions 1 to 4.
            java.util.List<com.dalvavik.mynotes.data.data.LotusDB> page = items.get(pageNumber);
            page.add(newPosition, page.remove(oldPosition));
            int start = Math.min(oldPosition, newPosition);
            int end = Math.max(oldPosition, newPosition);
            for (int i = start; i <= end; i++) {
                page.get(i).setPosition(i);
            }
        }

        /* (non-Javadoc)
         * @see ca.lanteria.mobile.pageddragdropgrid.PagedDragDropGridAdapter#moveItemToPreviousPage(int, int)
         */
        @Override
        public void moveItemToPreviousPage(int pageNumber, int position) {
            // Requires pageNumber of at least 1. Items after the moved one first shift down, as in
            // deleteItem.
            for (int i = position + 1; i < items.get(pageNumber).size(); i++) {
                items.get(pageNumber).get(i).setPosition(items.get(pageNumber).get(i).getPosition() - 1);
            }
            LotusDB item = items.get(pageNumber).remove(position);
            item.setPage(pageNumber - 1);

            java.util.List<com.dalvavik.mynotes.data.data.LotusDB> page = items.get(pageNumber - 1);
            // When the previous page is already full, its last item goes to the end of the source
            // page, so the two items swap pages. Example: 2 rows and 3 columns give a capacity of
            // 6.
            if (rowCount != -1 && page.size() >= rowCount() * columnCount()) {
                LotusDB lastItem = page.remove(page.size() - 1);
                lastItem.setPage(pageNumber);
                lastItem.setPosition(items.get(pageNumber).size());
                items.get(pageNumber).add(lastItem);
            }
            page.add(item);
            item.setPosition(page.size() - 1);

            // The source page is dropped only if it was the last page, is now empty and is not
            // page 0.
            if (pageNumber == items.size() - 1 && items.get(pageNumber).size() == 0 && pageNumber != 0) {
                items.remove(pageNumber);
            }
        }

        /* (non-Javadoc)
         * @see ca.lanteria.mobile.pageddragdropgrid.PagedDragDropGridAdapter#moveItemToNextPage(int, int)
         */
        @Override
        public void moveItemToNextPage(int pageNumber, int position) {
            for (int i = position + 1; i < items.get(pageNumber).size(); i++) { 
                items.get(pageNumber).get(i).setPosition(items.get(pageNumber).get(i).getPosition() - 1);
            }
            LotusDB item = items.get(pageNumber).remove(position);
            item.setPage(pageNumber + 1);

            java.util.List<com.dalvavik.mynotes.data.data.LotusDB> page;
            // Moving off the last page creates a new page at the end.
            if (items.size() == pageNumber + 1) {
                page = new java.util.ArrayList<com.dalvavik.mynotes.data.data.LotusDB>();
                items.add(page);
            } else {
                page = items.get(pageNumber + 1);
            }
            // As with the previous page, a full target page sends its last item back to the end of
            // the source page.
            if (rowCount != -1 && page.size() >= rowCount() * columnCount()) {
                LotusDB lastItem = page.remove(page.size() - 1);
                lastItem.setPage(pageNumber);
                lastItem.setPosition(items.get(pageNumber).size());
                items.get(pageNumber).add(lastItem);
            }
            page.add(item);
            item.setPosition(page.size() - 1);
        }

        /* (non-Javadoc)
         * @see ca.lanteria.mobile.pageddragdropgrid.PagedDragDropGridAdapter#gridSizeChanged(int, int)
         */
        @SuppressWarnings("deprecation")
        @Override
        public void gridSizeChanged(int width, int height) {
            // The width and height arguments are replaced by values computed from the display size
            // minus fixed allowances for the screen chrome.
            Resources resources = DashboardFragment.this.getActivity().getResources();
            Display display = context.getWindowManager().getDefaultDisplay();
            int displayWidth;
            int displayHeight;
            // Display.getSize exists from API 13; older devices use the deprecated getWidth and
            // getHeight.
            if (Build.VERSION.SDK_INT >= 13) {
                Point size = new Point();
                display.getSize(size);
                displayWidth = size.x;
                displayHeight = size.y;
            } else {
                displayWidth = display.getWidth();
                displayHeight = display.getHeight();
            }
            int actionBarHeight = 0;
            // The theme's actionBarSize gives the action bar height in pixels, or 0 if the
            // attribute is not set; the TypedArray must be recycled after use.
            TypedArray actionBarSizeTypedArray = context.getTheme().obtainStyledAttributes(new int[] {android.R.attr.actionBarSize});
            actionBarHeight = actionBarSizeTypedArray.getDimensionPixelSize(0, 0);
            actionBarSizeTypedArray.recycle();

            // Subtract header
            height = (int) (displayHeight - TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, resources.getDisplayMetrics()));
            // Subtract action bar and indicator
            height = (int) (height - actionBarHeight - TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 9, resources.getDisplayMetrics()));
            // Subtract line
            height = (int) (height - TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, resources.getDisplayMetrics()));
            // Subtract line padding
            height = (int) (height - TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, resources.getDisplayMetrics()));

            // The full display width is used for columns.
            width = displayWidth;

            this.gridWidth = width;
            this.gridHeight = height;
            // Each cell is taken as 100dp square. Example: at density 2.0 a cell is 200px, so a
            // 1000px height gives 5 rows and a 720px width gives 3 columns. When a quotient is 0,
            // rows become -1 and columns fall back to 3.
            float sizeDp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, resources.getDisplayMetrics());
            int size = (int) (sizeDp + 0.5);
            this.rowCount = this.gridHeight != 0 && this.gridHeight / size > 0 ? this.gridHeight / size : -1;
            this.columnCount = this.gridWidth != 0 && this.gridWidth / size > 0 ? this.gridWidth / size : DEFAULT_COLUMNS;

            // With the new capacity, items beyond it spill to later pages; the layout is saved
            // only if something moved.
            if (checkPageSize()) {
                saveLotusDBs(itemsRaw);
            }
        }

        /**
         * The old cursor is closed only after swapCursor has rebuilt the pages from the new one.
         */
        public void changeCursor(Cursor cursor) {
            Cursor old = swapCursor(cursor);
            if (old != null) {
                old.close();
            }
        }

        public Cursor swapCursor(Cursor cursor) {
            // The same cursor returns null, so nothing is closed and itemsRaw is not rebuilt.
            if (this.cursor == cursor) {
                return null;
            }

            // For an empty cursor, isAfterLast is already true after moveToFirst, so the loop adds
            // nothing.
            itemsRaw = new ArrayList<>();
            if (cursor != null) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    LotusDB item = LotusDB.build(cursor);
                    itemsRaw.add(item);
                    cursor.moveToNext();
                }
            }
            setItems(itemsRaw);

            Cursor old = this.cursor;
            this.cursor = cursor;
            // The grid is redrawn only after the new cursor is stored.
            list.notifyDataSetChanged();
            return old;
        }

        public java.util.List<com.dalvavik.mynotes.data.data.LotusDB> getItems() {
            return itemsRaw;
        }

        /**
         * Places each item at its stored page and position, padding gaps with nulls, and collects
         * items whose page or position is -1. It then removes the nulls and renumbers, appends the
         * unplaced items to the last page and spills overfull pages. Any change is written back
         * through saveLotusDBs.
         */
        private void setItems(java.util.List<com.dalvavik.mynotes.data.data.LotusDB> itemsRaw) {
            items = new java.util.ArrayList<java.util.List<com.dalvavik.mynotes.data.data.LotusDB>>();
            java.util.List<com.dalvavik.mynotes.data.data.LotusDB> nullPosition = new java.util.ArrayList<com.dalvavik.mynotes.data.data.LotusDB>();
            for (com.dalvavik.mynotes.data.data.LotusDB db : itemsRaw) {
                if (db.getPage() != -1 && db.getPosition() != -1) {
                    // Pages are created up to the item's page. Example: page 2 in an empty list
                    // adds pages 0, 1 and 2.
                    for (int i = items.size(); i <= db.getPage(); i++) {
                        java.util.List<com.dalvavik.mynotes.data.data.LotusDB> newPage = new java.util.ArrayList<com.dalvavik.mynotes.data.data.LotusDB>();
                        items.add(newPage);
                    }
                    java.util.List<com.dalvavik.mynotes.data.data.LotusDB> page = items.get(db.getPage());
                    // The page is padded with nulls up to the position; a later row with the same
                    // page and position replaces the earlier one in the page, while itemsRaw keeps
                    // both.
                    for (int i = page.size(); i <= db.getPosition(); i++) {
                        page.add(null);
                    }
                    page.set(db.getPosition(), db);
                } else {
                    nullPosition.add(db);
                }
            }
            boolean updateCursor = false;
            // Nulls are removed and later items shift down by the number removed so far. Example:
            // [A0, null, B2] becomes [A0, B1]. A page that held only nulls stays as an empty page.
            for (int i = 0; i < items.size(); i++) {
                int difference = 0;
                for (int j = 0; j < items.get(i).size(); j++) {
                    com.dalvavik.mynotes.data.data.LotusDB item = items.get(i).get(j);
                    if (item == null) {
                        items.get(i).remove(j);
                        difference++;
                        j--;
                    } else {
                        if (difference > 0) {
                            item.setPosition(item.getPosition() - difference);
                            updateCursor = true;
                        }
                    }
                }
            }
            // Unplaced items go to the last page, or to a new page 0 when there are no pages.
            java.util.List<com.dalvavik.mynotes.data.data.LotusDB> page;
            if (items.size() > 0) {
                page = items.get(items.size() - 1);
            } else {
                page = new java.util.ArrayList<com.dalvavik.mynotes.data.data.LotusDB>();
                items.add(page);
            }
            // These are appended in cursor order even beyond the page capacity; checkPageSize
            // moves the overflow next.
            for (com.dalvavik.mynotes.data.data.LotusDB db : nullPosition) {
                db.setPage(items.size() - 1);
                db.setPosition(page.size());
                page.add(db);
                updateCursor = true;
            }
            // The non-short-circuit | makes checkPageSize run even when updateCursor is already
            // true.
            updateCursor = checkPageSize() | updateCursor;

            if (updateCursor) {
                saveLotusDBs(itemsRaw);
            }
        }

        /**
         * Returns false and changes nothing until gridSizeChanged has set a row count.
         */
        private boolean checkPageSize() {
            if (rowCount == -1) {
                return false;
            }
            int layoutSize = rowCount() * columnCount();
            boolean updateCursor = false;
            for (int i = 0; i < items.size(); i++) {
                java.util.List<com.dalvavik.mynotes.data.data.LotusDB> page = items.get(i);
                int size = page.size();
                // Items past the capacity are appended to the end of the next page, which is
                // created if missing. Because the loop then reaches that page, overflow cascades.
                // Example: capacity 6 and 8 items on page 0 move 2 items to the end of page 1.
                if (size > layoutSize) {
                    java.util.List<com.dalvavik.mynotes.data.data.LotusDB> nextPage;
                    if (items.size() > i + 1) {
                        nextPage = items.get(i + 1);
                    } else {
                        nextPage = new java.util.ArrayList<com.dalvavik.mynotes.data.data.LotusDB>();
                    }
                    for (int j = layoutSize; j < size; j++) {
                        // Removing at layoutSize each time takes the first overflow item, so the
                        // moved items keep their order.
                        LotusDB db = page.remove(layoutSize);
                        db.setPage(i + 1);
                        db.setPosition(nextPage.size());
                        nextPage.add(db);
                    }
                    if (items.size() > i + 1) {
                        items.set(i + 1, nextPage);
                    } else {
                        items.add(nextPage);
                    }
                    updateCursor = true;
                }
            }
            return updateCursor;
        }
    }

}
