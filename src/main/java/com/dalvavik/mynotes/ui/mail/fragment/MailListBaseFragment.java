/*
 * Shows a mail folder as a list split into three adapter partitions: mail rows, one error row and
 * one progress row. The user can select several mails and delete, restore, move, mark read or
 * unread, or flag them. Most actions first change the local content provider, then send the change
 * to the server through ChangeEmailTask with a JSON parameter object; a request that fails as a
 * whole is retried by the handler up to three times, ten seconds apart. selectedIds is shared by
 * the click listeners, the action mode callbacks, bindView and the batch actions, and it survives
 * recreation through the saved instance state. Subclasses supply the current view, the
 * page-loading state, the mail click and the reload.
 */
package com.dalvavik.mynotes.ui.mail.fragment;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.view.ActionMode;
import android.text.Html;
import android.util.Pair;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvavik.mynotes.R;
import com.dalvavik.mynotes.data.Preferences;
import com.dalvavik.mynotes.data.data.LotusDBView;
import com.dalvavik.mynotes.data.data.MailAddress;
import com.dalvavik.mynotes.data.data.MailDetails;
import com.dalvavik.mynotes.data.provider.table.DocumentViewTable;
import com.dalvavik.mynotes.data.provider.table.MailTable;
import com.dalvavik.mynotes.ui.base.BaseFragment;
import com.dalvavik.mynotes.ui.mail.MailFolderListActivity;
import com.dalvavik.mynotes.ui.view.recepient.CompositeCursorAdapter;
import com.dalvavik.mynotes.util.BackgroundTask;
import com.dalvavik.mynotes.util.LotusUtils;
import com.dalvavik.mynotes.util.Utils;

import java.io.IOException;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class MailListBaseFragment extends BaseFragment {
    /**
     * Bundle keys for the single highlighted mail id and for the ids of the multi-selection.
     */
    public static final String SELECTED_MAIL = "selected";
    public static final String SELECTED_MAILS = "selectedUnids";
    /**
     * After the first failure a retry is queued with count 0. Each failed retry increments the
     * count, and another is queued while the count stays below MAX_RETRY_COUNT, so one change is
     * sent at most four times, each retry RETRY_DELAY milliseconds after the previous failure.
     */
    private static final int RETRY_MESSAGE = 1;
    private static final int MAX_RETRY_COUNT = 3;
    private static final int RETRY_DELAY = 10000;
    /**
     * Text for the error row; when non-null at view creation, partition 1 gets one row so the
     * error shows.
     */
    private String errorMessage = null;

    /**
     * Read when the view is built to decide whether the progress row shows; setLoading stores it
     * but decides the current progress row by isPageLoading().
     */
    private boolean loading;
    /**
     * Set while the multi-selection action mode is open; selectItem creates it and
     * onDestroyActionMode clears it.
     */
    private ActionMode actionMode;
    protected MailListAdapter adapter;
    private ListView list;
    /**
     * Row _id values of the mails chosen in multi-selection; empty means taps open mails. Being
     * boxed Longs, remove(id) in selectItem removes by value, not by index.
     */
    private List<Long> selectedIds;
    /**
     * Id of the mail shown checked in tablet single-choice mode; restored in onViewCreated rather
     * than onCreate.
     */
    private long selectedMailId;

    protected MailListBaseFragment() {
        selectedIds = new ArrayList<Long>();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fresh list is built even when the saved array is absent, so a restored fragment starts
        // with exactly the saved selection.
        if (savedInstanceState != null) {
            long[] selectedIdsArray = savedInstanceState.getLongArray(SELECTED_MAILS);
            selectedIds = new ArrayList<Long>();
            if (selectedIdsArray != null) {
                for (long id : selectedIdsArray) {
                    selectedIds.add(id);
                }
            }
        }
        setHasOptionsMenu(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Bundles store primitive arrays, so the boxed list is copied into a long[] of the same
        // size.
        long[] selectedIdsArray = new long[selectedIds.size()];
        int index = 0;
        for (long id : selectedIds) {
            selectedIdsArray[index] = id;
            index++;
        }
        outState.putLongArray(SELECTED_MAILS, selectedIdsArray);
        outState.putLong(SELECTED_MAIL, selectedMailId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.list_fragment, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (savedInstanceState != null) {
            // Defaults to 0 when the key is absent.
            selectedMailId = savedInstanceState.getLong(SELECTED_MAIL, 0);
        }
        list = (ListView) view.findViewById(R.id.list);
        adapter = new MailListAdapter(getActivity());
        // Partition 0 holds mail rows, 1 the error row and 2 the progress row, matching the
        // switches in newView and bindView.
        adapter.addPartition(true, false);
        adapter.addPartition(false, false);
        adapter.addPartition(false, false);
        // The error and progress partitions each get a one-column cursor with either one row of
        // _id 0 or none, so showing them means adding that row; with errorMessage null the cursor
        // is empty and no error row appears.
        MatrixCursor cursor = new MatrixCursor(new String[] { "_id" });
        if (errorMessage != null) {
            cursor.addRow(new Object[] { 0 });
        }
        adapter.changeCursor(1, cursor);
        MatrixCursor progressCursor = new MatrixCursor(new String[] { "_id" });
        if (loading) {
            progressCursor.addRow(new Object[] { 0 });
        }
        adapter.changeCursor(2, progressCursor);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows with _id 0, which include the error and progress rows, ignore taps.
                if (id == 0) {
                    return;
                }

                // With no selection a tap opens the mail; once any mail is selected, taps toggle
                // selection instead.
                if (selectedIds.isEmpty()) {
                    Cursor cursor = (Cursor) adapter.getItem(position);
                    mailClicked(MailDetails.build(cursor));
                } else {
                    // In single-choice mode the tap itself can move the ListView's checked
                    // position, so checkSelected puts the check back on selectedMailId.
                    selectItem(id);
                    checkSelected();
                }
            }
        });
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Returning false leaves the long press on a placeholder row unconsumed.
                if (id == 0) {
                    return false;
                }

                // A long press starts or extends multi-selection from any state; returning true
                // consumes it, so no click follows.
                selectItem(id);
                return true;
            }
        });
        // Single-choice mode is set only on tablets, where the open mail stays checked in the
        // list.
        if (isTablet) {
            list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            checkSelected();
        }
        if (!selectedIds.isEmpty()) {
            // Id 0 toggles nothing, but with a restored non-empty selection it reopens the action
            // mode and redraws the rows.
            selectItem(0);
        }
    }

    /**
     * View whose mails are listed; it decides the action menu, whether senders or recipients are
     * shown, and the source folder of a move.
     */
    protected abstract LotusDBView getCurrentView();

    /**
     * Whether the progress row should show; read only by setLoading.
     */
    protected abstract boolean isPageLoading();

    /**
     * Called with the tapped mail, only while no mail is selected.
     */
    protected abstract void mailClicked(MailDetails mail);

    protected ListView getListView() {
        return list;
    }

    /**
     * Toggles id in the selection, then keeps the action mode in step: opened on the first
     * selection, refreshed and retitled while the selection is non-empty, finished when it becomes
     * empty. Id 0 skips the toggle and only does this syncing.
     */
    private void selectItem(long id) {
        if (id != 0) {
            if (selectedIds.contains(id)) {
                selectedIds.remove(id);
            } else {
                selectedIds.add(id);
            }
        }
        // Rebinding lets bindView redraw the selection background and checkbox state of every
        // visible row.
        adapter.notifyDataSetChanged();
        if (!selectedIds.isEmpty()) {
            if (actionMode == null) {
                actionMode = getSupportActivity().startSupportActionMode(new ActionMode.Callback() {
                    @Override
                    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                        // The trash view gets the restore and permanent-delete menu; every other
                        // view gets the edit menu.
                        if (!LotusUtils.MailViewUtils.isTrash(getCurrentView())) {
                            mode.getMenuInflater().inflate(R.menu.mail_list_edit, menu);
                        } else {
                            mode.getMenuInflater().inflate(R.menu.mail_trash_edit, menu);
                        }
                        return true;
                    }

                    @Override
                    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                        // Runs when the mode is created and after each invalidate, so item
                        // visibility follows the current selection and cursor data.
                        LotusDBView currentView = getCurrentView();
                        if (!LotusUtils.MailViewUtils.isTrash(currentView)) {
                            // In drafts and outbox, the move and mark-as entries are hidden.
                            if (LotusUtils.MailViewUtils.isDraft(currentView) ||
                                LotusUtils.MailViewUtils.isOutbox(currentView)) {
                                menu.findItem(R.id.menu_move).setVisible(false);
                                menu.findItem(R.id.menu_mark_as).setVisible(false);
                            } else {
                                // Scans the mail cursor for selected rows: hasChecked means some
                                // selected mail is read, hasUnchecked some is unread, hasFlagged
                                // some has a non-zero data18. For example, one read mail plus one
                                // unread mail with data18 2 sets all three, so the loop breaks
                                // early and both mark items and the flag-0 item show.
                                boolean hasChecked = false;
                                boolean hasUnchecked = false;
                                boolean hasFlagged = false;
                                Cursor docsCursor = adapter.getCursor(0);
                                // A missing or closed cursor leaves all three false, which hides
                                // both mark items and the flag-0 item.
                                if (docsCursor != null && !docsCursor.isClosed()) {
                                    int idIndex = docsCursor.getColumnIndexOrThrow("_id");
                                    int isReadIndex = docsCursor.getColumnIndexOrThrow("unreaded");
                                    int followUpIndex = docsCursor.getColumnIndexOrThrow("data18");
                                    for (docsCursor.moveToFirst(); !docsCursor.isAfterLast(); docsCursor.moveToNext()) {
                                        long itemId = docsCursor.getLong(idIndex);
                                        if (selectedIds.contains(itemId)) {
                                            // unreaded equal to 0 means the mail has been read.
                                            boolean isReaded = (docsCursor.getInt(isReadIndex) == 0);
                                            if (isReaded) {
                                                hasChecked = true;
                                            } else {
                                                hasUnchecked = true;
                                            }
                                            int followUp = docsCursor.getInt(followUpIndex);
                                            if (followUp != 0) {
                                                hasFlagged = true;
                                            }
                                            if (hasChecked && hasUnchecked && hasFlagged) {
                                                break;
                                            }
                                        }
                                    }
                                }

                                // Older servers do not support changing the read state
                                if (lotusDb.getBuildVersion() < 359) {
                                    // Clearing both hides mark read and mark unread whatever the
                                    // selection holds.
                                    hasChecked = false;
                                    hasUnchecked = false;
                                }

                                // Mark read shows only when some selected mail is unread, mark
                                // unread only when some is read.
                                menu.findItem(R.id.menu_mark_read).setVisible(hasUnchecked);
                                menu.findItem(R.id.menu_mark_unread).setVisible(hasChecked);
                                // Flag value 0 maps to no icon in bindView, so that item shows
                                // only when a selected mail carries a flag.
                                menu.findItem(R.id.add_flag_0).setVisible(hasFlagged);
                            }
                        }
                        return true;
                    }

                    @Override
                    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                        // Delete modes map as menu_delete to 0 (Delete), menu_trash_delete to 1
                        // (DeletePermanently) and menu_trash_restore to 2 (UnDelete).
                        switch (item.getItemId()) {
                            case R.id.menu_delete:
                                deleteSelectedMails(0);
                                return true;
                            case R.id.menu_trash_restore:
                                deleteSelectedMails(2);
                                return true;
                            case R.id.menu_trash_delete:
                                deleteSelectedMails(1);
                                return true;
                            case R.id.menu_move:
                                moveSelectedMails();
                                return true;
                            case R.id.menu_mark_read:
                                markSelectedMailsRead(true);
                                return true;
                            case R.id.menu_mark_unread:
                                markSelectedMailsRead(false);
                                return true;
                            case R.id.add_flag_0:
                                addFlagToSelectedMails(0);
                                return true;
                            case R.id.add_flag_1:
                                addFlagToSelectedMails(1);
                                return true;
                            case R.id.add_flag_2:
                                addFlagToSelectedMails(2);
                                return true;
                            case R.id.add_flag_3:
                                addFlagToSelectedMails(3);
                                return true;
                        }
                        return false;
                    }

                    @Override
                    public void onDestroyActionMode(ActionMode mode) {
                        // A second call finds actionMode already null and returns at once.
                        if (actionMode == null) {
                            return;
                        }
                        actionMode = null;
                        // Closing the mode by any route, including the back button, drops the
                        // whole selection.
                        selectedIds.clear();
                        adapter.notifyDataSetChanged();
                    }
                });
            } else {
                // An open mode is only invalidated, so onPrepareActionMode recomputes which items
                // show.
                actionMode.invalidate();
            }
            // The title carries the selection count, e.g. three selected mails format the string
            // with 3.
            actionMode.setTitle(getString(R.string.mail_list_selected_count, selectedIds.size()));
        } else if (actionMode != null) {
            actionMode.finish();
        }
    }

    /**
     * Stores the id even before the view exists; onViewCreated applies it through checkSelected on
     * tablets. Positions are searched linearly across all partitions, and an id that no row has
     * clears the check.
     */
    public void setSelectedMail(long mailId) {
        selectedMailId = mailId;
        if (adapter != null) {
            int pos = -1;
            for (int i = 0; i < adapter.getCount(); i++) {
                if (adapter.getItemId(i) == mailId) {
                    pos = i;
                    break;
                }
            }
            if (pos != -1) {
                list.setItemChecked(pos, true);
            } else {
                list.clearChoices();
            }
        }
    }

    public void checkSelected() {
        setSelectedMail(selectedMailId);
    }

    /**
     * Maps selected row ids to server unids through the adapter's current rows, so only selected
     * mails that are still listed are included; each action reads this before it changes the
     * provider rows.
     */
    private List<String> getSelectedUnids() {
        List<String> unids = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (selectedIds.contains(adapter.getItemId(i))) {
                unids.add(adapter.getItemUnid(i));
            }
        }
        return unids;
    }

    /**
     * Joins the ids for an SQL IN clause, e.g. ids 12 and 40 give "12, 40".
     */
    private String getSelectedIds() {
        StringBuilder sIds = new StringBuilder();
        for (long id : selectedIds) {
            if (sIds.length() > 0) {
                sIds.append(", ");
            }
            sIds.append(id);
        }
        return sIds.toString();
    }

    /**
     * Request code that routes the folder picker's result back to onActivityResult.
     */
    private static final int MOVE_TO = 2343;
    private void moveSelectedMails() {
        // The chosen folder comes back as the selectedView extra of the result.
        startActivityForResult(new Intent(getActivity(), MailFolderListActivity.class).putExtra("moveTo", true), MOVE_TO);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled picks and other request codes fall through, leaving the selection and the
        // action mode open.
        if (requestCode == MOVE_TO && resultCode == Activity.RESULT_OK) {
            final LotusDBView selectedView = (LotusDBView) data.getSerializableExtra("selectedView");
            LotusDBView currentView = getCurrentView();

            final List<String> selected = getSelectedUnids();

            // Outside the all-documents view, the selected documents' rows for the current view
            // are removed from DocumentViewTable at once, so they leave this folder's list; in
            // all-documents nothing local changes.
            if (!LotusUtils.MailViewUtils.isAllDocs(currentView)) {
                getActivity().getContentResolver().delete(
                    Uri.withAppendedPath(DocumentViewTable.CONTENT_URI, String.valueOf(currentView.getId())),
                    "documentId IN (" + getSelectedIds() + ")",
                    null
                );
            }

            // E.g. moving from a view named Inbox to one named Archive sends
            // {"FromFolder":["Inbox"],"ToFolder":["Archive"]}. The JSONException is caught and
            // ignored.
            JSONObject params = new JSONObject();
            try {
                JSONArray jFromFolder = new JSONArray();
                jFromFolder.put(currentView.getName());
                params.put("FromFolder", jFromFolder);

                JSONArray jToFolder = new JSONArray();
                jToFolder.put(selectedView.getName());
                params.put("ToFolder", jToFolder);
            } catch (JSONException e) {
            }

            // Final copy so the anonymous callback can hand the same parameters to a retry.
            final JSONObject tempParams = params;

            new ChangeEmailTask(selected, params, new ChangeEmailCallback() {
                @Override
                public void onFinish(Map<String, Pair<Boolean, String>> resultsMap) {
                    // A false first value marks that unid as failed on the server; any failure
                    // shows one generic toast, and per-mail failures are not retried.
                    List<String> successUnids = new ArrayList<String>();
                    boolean hasErrors = false;
                    for (Map.Entry<String, Pair<Boolean, String>> resultEntry : resultsMap.entrySet()) {
                        if (resultEntry.getValue().first) {
                            successUnids.add(resultEntry.getKey());
                        } else {
                            hasErrors = true;
                        }
                    }

                    if (hasErrors && getActivity() != null) {
                        Toast.makeText(getActivity(), R.string.mail_process_error, Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onError(String error) {
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT).show();
                    }
                    handler.sendMessageDelayed(Message.obtain(handler, RETRY_MESSAGE, new RetryParams(selected, tempParams, 0)), RETRY_DELAY);
                }
            }).execute();

            // Finishing the mode clears the selection; the task keeps its own copy of the unids.
            if (actionMode != null) {
                actionMode.finish();
            }
        }
    }

    /**
     * Mode 0 sends Delete, 1 DeletePermanently and 2 UnDelete; any other value throws
     * InvalidParameterException, which is not a JSONException and so leaves the method.
     */
    private void deleteSelectedMails(int mode) {
        Activity activity = getActivity();
        getCurrentView();

        final List<String> selected = getSelectedUnids();
        // Every mode, restore included, removes the selected rows from the local mail table before
        // the server call; a failure schedules retries but does not bring the rows back.
        activity.getContentResolver().delete(MailTable.CONTENT_URI, "_id IN (" + getSelectedIds() + ")", null);

        JSONObject params = new JSONObject();
        try {
            switch (mode) {
                case 0:
                    params.put("Delete", "1");
                    break;
                case 1:
                    params.put("DeletePermanently", "1");
                    break;
                case 2:
                    params.put("UnDelete", "1");
                    break;
                default:
                    throw new InvalidParameterException("unknown delete type: " + mode);
            }
        } catch (JSONException e) {
        }

        final JSONObject tempParams = params;

        // Results and failures are handled as for a move: a toast when any mail failed, and
        // delayed retries when the whole request failed.
        new ChangeEmailTask(selected, params, new ChangeEmailCallback() {
            @Override
            public void onFinish(Map<String, Pair<Boolean, String>> resultsMap) {
                List<String> successUnids = new ArrayList<String>();
                boolean hasErrors = false;
                for (Map.Entry<String, Pair<Boolean, String>> resultEntry : resultsMap.entrySet()) {
                    if (resultEntry.getValue().first) {
                        successUnids.add(resultEntry.getKey());
                    } else {
                        hasErrors = true;
                    }
                }

                if (hasErrors && getActivity() != null) {
                    Toast.makeText(getActivity(), R.string.mail_process_error, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(String error) {
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT).show();
                }
                handler.sendMessageDelayed(Message.obtain(handler, RETRY_MESSAGE, new RetryParams(selected, tempParams, 0)), RETRY_DELAY);
            }
        }).execute();

        if (actionMode != null) {
            actionMode.finish();
        }
    }

    /**
     * isRead true sends UnRead "0" and stores unreaded 0; false sends "1" and stores 1. The local
     * row changes before the server call and stays changed if the call fails.
     */
    private void markSelectedMailsRead(boolean isRead) {
        final List<String> selected = getSelectedUnids();

        JSONObject params = new JSONObject();
        try {
            params.put("UnRead", isRead ? "0" : "1");
        } catch (JSONException e) {
        }

        ContentValues cv = new ContentValues();
        cv.put("unreaded", isRead ? 0 : 1);
        // Uses the full selected id list, not only the rows currently in the adapter.
        getActivity().getContentResolver().update(MailTable.CONTENT_URI, cv, "_id IN (" + getSelectedIds() + ")", null);

        final JSONObject tempParams = params;

        new ChangeEmailTask(selected, params, new ChangeEmailCallback() {
            @Override
            public void onFinish(Map<String, Pair<Boolean, String>> resultsMap) {
                List<String> successUnids = new ArrayList<String>();
                boolean hasErrors = false;
                for (Map.Entry<String, Pair<Boolean, String>> resultEntry : resultsMap.entrySet()) {
                    if (resultEntry.getValue().first) {
                        successUnids.add(resultEntry.getKey());
                    } else {
                        hasErrors = true;
                    }
                }

                if (hasErrors && getActivity() != null) {
                    Toast.makeText(getActivity(), R.string.mail_process_error, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(String error) {
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT).show();
                }
                handler.sendMessageDelayed(Message.obtain(handler, RETRY_MESSAGE, new RetryParams(selected, tempParams, 0)), RETRY_DELAY);
            }
        }).execute();
    }

    /**
     * Stores flag in data18 locally and sends it as the FollowUp string; bindView shows 1, 2 and 3
     * with the high, normal and low icons and 0 with none.
     */
    private void addFlagToSelectedMails(int flag) {
        final List<String> selected = getSelectedUnids();

        JSONObject params = new JSONObject();
        try {
            params.put("FollowUp", String.valueOf(flag));
        } catch (JSONException e) {
        }

        ContentValues cv = new ContentValues();
        cv.put("data18", flag);
        getActivity().getContentResolver().update(MailTable.CONTENT_URI, cv, "_id IN (" + getSelectedIds() + ")", null);

        final JSONObject tempParams = params;

        new ChangeEmailTask(selected, params, new ChangeEmailCallback() {
            @Override
            public void onFinish(Map<String, Pair<Boolean, String>> resultsMap) {
                List<String> successUnids = new ArrayList<String>();
                boolean hasErrors = false;
                for (Map.Entry<String, Pair<Boolean, String>> resultEntry : resultsMap.entrySet()) {
                    if (resultEntry.getValue().first) {
                        successUnids.add(resultEntry.getKey());
                    } else {
                        hasErrors = true;
                    }
                }

                if (hasErrors && getActivity() != null) {
                    Toast.makeText(getActivity(), R.string.mail_process_error, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(String error) {
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT).show();
                }
                handler.sendMessageDelayed(Message.obtain(handler, RETRY_MESSAGE, new RetryParams(selected, tempParams, 0)), RETRY_DELAY);
            }
        }).execute();
    }

    /**
     * Created with the no-argument constructor, so it handles messages on the looper of the thread
     * that builds the fragment, and each retry task is started from there.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case RETRY_MESSAGE:
                    // The same RetryParams object travels through every attempt, so its count
                    // holds the number of failed retries so far.
                    final RetryParams params = (RetryParams) msg.obj;
                    new ChangeEmailTask(params.selected, params.params, new ChangeEmailCallback() {
                        @Override
                        public void onFinish(Map<String, Pair<Boolean, String>> resultsMap) {

                        }

                        @Override
                        public void onError(String error) {
                            // Trace: the first retry fails and count goes from 0 to 1, so a second
                            // is queued; 1 to 2 queues a third; 2 to 3 stops. Retries fail without
                            // any toast.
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

    /**
     * Adapter over the three partitions; each view type equals its partition number, so a recycled
     * view is only reused inside its own partition.
     */
    protected class MailListAdapter extends CompositeCursorAdapter {
        protected int secondaryTextColor;

        private MailListAdapter(Context context) {
            super(context);

            TypedValue themeTypedValue = new TypedValue();
            getSupportActivity().getTheme().resolveAttribute(android.R.attr.textColorSecondary, themeTypedValue, true);
            int colorId = themeTypedValue.resourceId;
            // Resolves the theme's secondary text color resource and keeps only its 24 RGB bits,
            // e.g. 0xFF8A8A8A becomes 0x8A8A8A.
            secondaryTextColor = getResources().getColor(colorId) & 0xFFFFFF;
        }

        @Override
        protected View newView(Context context, int partition, Cursor cursor, int position, ViewGroup parent) {
            // Partition numbers outside 0 to 2 return null.
            View v = null;
            switch (partition) {
                case 0:
                    v = View.inflate(getActivity(), R.layout.mail_list_item, null);
                    break;
                case 1:
                    v = View.inflate(getActivity(), R.layout.list_error, null);
                    break;
                case 2:
                    v = View.inflate(getActivity(), R.layout.list_progress, null);
                    break;
            }
            return v;
        }

        /**
         * Reads the unid column of the row at an adapter position, or returns null when getItem
         * yields no cursor.
         */
        public String getItemUnid(int position) {
            Cursor cursor = (Cursor) getItem(position);
            if (cursor == null) {
                return null;
            }
            return cursor.getString(cursor.getColumnIndexOrThrow("unid"));
        }

        @Override
        protected void bindView(View v, int partition, Cursor cursor, int position) {
            switch (partition) {
                case 0:
                    final MailDetails mail = MailDetails.build(cursor);
                    final long id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                    // Decides both the highlight background and whether the checkbox still accepts
                    // clicks.
                    boolean isSelected = selectedIds.contains(id);

                    StringBuilder fromField = new StringBuilder();
                    List<MailAddress> addresses = null;
                    // Received mail shows its senders, falling back to the From list when the
                    // sender list is null or empty; drafts, sent and outbox show recipients after
                    // the localized "to" prefix.
                    if (!LotusUtils.MailViewUtils.isDraft(getCurrentView()) &&
                        !LotusUtils.MailViewUtils.isSent(getCurrentView()) &&
                        !LotusUtils.MailViewUtils.isOutbox(getCurrentView())) {
                        addresses = mail.getSenderList();
                        if (addresses == null || addresses.size() == 0) {
                            addresses = mail.getFromList();
                        }
                    } else {
                        addresses = mail.getToList();
                        fromField.append(getString(R.string.mail_to));
                        fromField.append(" ");
                    }

                    // Each address shows its name, or its mail address when the name is null,
                    // joined by ", "; a null list leaves only the prefix, if any.
                    if (addresses != null) {
                        boolean first = true;
                        for (MailAddress address : addresses) {
                            if (!first) {
                                fromField.append(", ");
                            }
                            if (address.getName() != null) {
                                fromField.append(address.getName());
                            } else {
                                fromField.append(address.getMailAddress());
                            }
                            first = false;
                        }
                    }

                    StringBuilder sb = new StringBuilder();
                    // Servers below build 359 are treated as all-read, matching the hidden mark
                    // items there, so no row is bold.
                    boolean isReaded = mail.isReaded() || (lotusDb.getBuildVersion() < 359);
                    if (!isReaded) {
                        // Text is escaped before the bold tags are added, so those tags are the
                        // only ones Html.fromHtml sees.
                        sb.append("<b>");
                        sb.append(escapeHtml(fromField.toString()));
                        sb.append("</b>");
                    } else {
                        sb.append(escapeHtml(fromField.toString()));
                    }
                    ((TextView) v.findViewById(R.id.from)).setText(Html.fromHtml(sb.toString()));

                    // A null posted date clears the date text, since a reused view may still hold
                    // another mail's date.
                    if (mail.getPostedDate() != null) {
                        ((TextView) v.findViewById(R.id.date)).setText(Utils.getShortDateFormat(
                            getSupportActivity(), mail.getPostedDate()
                        ));
                    } else {
                        ((TextView) v.findViewById(R.id.date)).setText(null);
                    }
                    ((TextView) v.findViewById(R.id.subject)).setText(Html.fromHtml(
                        (isReaded ? "" : "<b>") +
                        escapeHtml(mail.getSubject()) +
                        (isReaded ? "" : "</b>")
                    ));
                    ((TextView) v.findViewById(R.id.text)).setText(Html.fromHtml(
                        (isReaded ? "" : "<b>") +
                        escapeHtml(mail.getBodyAbstract()) +
                        (isReaded ? "" : "</b>")
                    ));
                    // Selected rows get a fixed translucent highlight in place of the normal
                    // background drawable.
                    if (isSelected) {
                        v.setBackgroundColor(0xa0dbdee2);
                    } else {
                        v.setBackgroundResource(R.drawable.list_item_background);
                    }

                    // 0 hides both marks, 1 shows forward only, 2 reply only, 3 both; other values
                    // leave the marks as the reused view had them.
                    switch (mail.getRespIcon()) {
                        case 0:
                            v.findViewById(R.id.reply).setVisibility(View.GONE);
                            v.findViewById(R.id.forward).setVisibility(View.GONE);
                            break;
                        case 1:
                            v.findViewById(R.id.reply).setVisibility(View.GONE);
                            v.findViewById(R.id.forward).setVisibility(View.VISIBLE);
                            break;
                        case 2:
                            v.findViewById(R.id.reply).setVisibility(View.VISIBLE);
                            v.findViewById(R.id.forward).setVisibility(View.GONE);
                            break;
                        case 3:
                            v.findViewById(R.id.reply).setVisibility(View.VISIBLE);
                            v.findViewById(R.id.forward).setVisibility(View.VISIBLE);
                            break;
                    }

                    // Any follow-up value other than 1 to 3 leaves 0, and setImageResource(0)
                    // shows no image.
                    int followUp = 0;
                    switch (mail.getFollowUp()) {
                        case 1:
                            followUp = R.drawable.follow_up_high;
                            break;
                        case 2:
                            followUp = R.drawable.follow_up_normal;
                            break;
                        case 3:
                            followUp = R.drawable.follow_up_low;
                            break;
                    }
                    // INVISIBLE keeps the icon's space, so row layout is the same with or without
                    // an attachment.
                    v.findViewById(R.id.attachment).setVisibility(mail.hasAttachment() ? View.VISIBLE : View.INVISIBLE);
                    ((ImageView) v.findViewById(R.id.follow_up)).setImageResource(followUp);

                    final View checkBox = v.findViewById(R.id.checkbox);
                    // The checkbox selects a mail even when nothing is selected yet, where a plain
                    // row tap would open the mail.
                    checkBox.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            selectItem(id);
                        }
                    });
                    // A selected row's checkbox is disabled, so deselecting goes through a row tap
                    // instead.
                    checkBox.setClickable(!isSelected);
                    checkBox.setEnabled(!isSelected);
                    break;
                // Error row: shows errorMessage, and its retry button sets the showError
                // preference to true before asking the subclass to reload.
                case 1:
                    ((TextView) v.findViewById(R.id.text)).setText(errorMessage);
                    v.findViewById(R.id.retry).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Preferences.setShowError(getActivity(), true);
                            retryLoad();
                        }
                    });
                    break;
                case 2:
                    break;
            }
        }

        /**
         * Replacing each '<' means mail text cannot open a tag in Html.fromHtml; null gives an
         * empty string.
         */
        private String escapeHtml(String text) {
            if (text == null) {
                return "";
            }
            return text.replaceAll("<", "&lt;");
        }

        /**
         * Every cursor swap, including those for the error and progress rows, invalidates an open
         * action mode so its items match the new data.
         */
        @Override
        public void changeCursor(int partition, Cursor cursor) {
            super.changeCursor(partition, cursor);
            if (actionMode != null) {
                actionMode.invalidate();
            }
        }

        @Override
        protected int getItemViewType(int partition, int position) {
            return partition;
        }

        @Override
        public int getItemViewTypeCount() {
            // Must equal the number of partitions, because getItemViewType returns the partition
            // number.
            return 3;
        }
    }

    protected abstract void retryLoad();

    /**
     * With closeDetails true any open multi-selection ends; synchronized against the other
     * synchronized methods of this object.
     */
    protected synchronized void showData(boolean closeDetails) {
        if (closeDetails && actionMode != null) {
            actionMode.finish();
        }
    }

    @Override
    protected boolean showError(Exception e) {
        // A non-null e shows one error row with the exception's localized message and returns
        // BaseFragment's result; null removes the error row and returns false.
        adapter.notifyDataSetChanged();
        if (e != null) {
            errorMessage = e.getLocalizedMessage();

            MatrixCursor cursor = new MatrixCursor(new String[] { "_id" });
            cursor.addRow(new Object[]{ 0 });
            adapter.changeCursor(1, cursor);
            return super.showError(e);
        } else {
            errorMessage = null;
            adapter.changeCursor(1, null);
            return false;
        }
    }

    protected String getError() {
        return errorMessage;
    }

    protected boolean isLoading() {
        return loading;
    }

    /**
     * The stored flag only matters the next time the view is built; the progress row is decided by
     * isPageLoading() here.
     */
    protected void setLoading(boolean loading) {
        this.loading = loading;
        boolean isPageLoading = isPageLoading();

        MatrixCursor cursor = new MatrixCursor(new String[] { "_id" });
        if (isPageLoading) {
            cursor.addRow(new Object[] { 0 });
        }
        adapter.changeCursor(2, cursor);
    }

    /**
     * Outcome of one server change: onFinish with a success flag and message per unid, or onError
     * with a message when the call failed as a whole.
     */
    private interface ChangeEmailCallback {
        void onFinish(Map<String, Pair<Boolean, String>> resultsMap);
        void onError(String error);
    }

    /**
     * Retry state shared across attempts; the handler increments count in place.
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

    /**
     * Runs service.changeEmail for a unid list in the background and reports through the callback;
     * the result pair holds an error message first or per-unid results second.
     */
    private class ChangeEmailTask extends BackgroundTask<Void, Pair<String, Map<String, Pair<Boolean, String>>>> {
        private List<String> unids;
        private JSONObject params;
        private ChangeEmailCallback callback;

        private ChangeEmailTask(List<String> unids, JSONObject params, ChangeEmailCallback callback) {
            this.callback = callback;
            if (unids != null) {
                // The list is copied, so clearing or changing the caller's list after the task is
                // created does not change what is sent.
                this.unids = new ArrayList<String>(unids);
            }
            this.params = params;
        }

        @Override
        protected boolean isNetwork() {
            // Marks the task as network work for BackgroundTask.
            return true;
        }

        @Override
        protected String queueId() {
            // Tasks for the same mail database share one queue id built from its replica id.
            return "mail:" + lotusDb.getReplicaId();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Pair<String, Map<String, Pair<Boolean, String>>> doInBackground(Void... voids) {
            try {
                // An IOException becomes the error half of the pair; the two halves are never both
                // set here.
                return new Pair<String, Map<String, Pair<Boolean, String>>>(
                    null,
                    service.changeEmail(lotusDb, unids, params)
                );
            } catch (IOException e) {
                return new Pair<String, Map<String, Pair<Boolean, String>>>(
                    e.getLocalizedMessage(), null
                );
            }
        }

        @Override
        protected void onCancelled(Pair<String, Map<String, Pair<Boolean, String>>> result) {
            super.onCancelled(result);
        }

        @Override
        protected void onPostExecute(Pair<String, Map<String, Pair<Boolean, String>>> result) {
            super.onPostExecute(result);
            // Only IOException is turned into an error; any other failure inside changeEmail, or a
            // null map from the service without an IOException, does not reach the callback.
            if (result.first == null) {
                if (result.second != null) {
                    callback.onFinish(result.second);
                }
            } else {
                callback.onError(result.first);
            }
        }
    }
}
