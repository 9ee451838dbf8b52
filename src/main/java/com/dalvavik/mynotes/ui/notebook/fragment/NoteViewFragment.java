/*
 * Shows one notebook document: a loader reads the note and its attachment rows from the local
 * content provider, and showData renders them into header views and a WebView. When the page
 * becomes visible, a delayed handler message starts a two-step network refresh of the note through
 * LoadNoteTask. Menu actions open the compose screens, or move and delete the note. Moves and
 * deletes change the local provider first and then send a ChangeNotebookTask request, and a failed
 * request is retried through the same handler. Attachments are downloaded on demand by
 * LoadAttachmentTask, tracked by filename, and then offered for opening or saving.
 */
package com.dalvavik.mynotes.ui.notebook.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvavik.mynotes.R;
import com.dalvavik.mynotes.data.ProgressListener;
import com.dalvavik.mynotes.data.data.Attachment;
import com.dalvavik.mynotes.data.data.LotusDBView;
import com.dalvavik.mynotes.data.data.Note;
import com.dalvavik.mynotes.data.provider.table.AttachmentTable;
import com.dalvavik.mynotes.data.provider.table.DocumentViewTable;
import com.dalvavik.mynotes.data.provider.table.NoteTable;
import com.dalvavik.mynotes.ui.base.BaseFragment;
import com.dalvavik.mynotes.ui.mail.MailComposeActivity;
import com.dalvavik.mynotes.ui.notebook.NoteComposeActivity;
import com.dalvavik.mynotes.ui.notebook.NotebookFolderListActivity;
import com.dalvavik.mynotes.util.BackgroundTask;
import com.dalvavik.mynotes.util.LotusUtils;
import com.dalvavik.mynotes.util.Utils;

import java.io.IOException;
import java.net.ConnectException;
import java.security.InvalidParameterException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NoteViewFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Note> {
    /**
     * Base URL given to every loadDataWithBaseURL call, so relative references in the body resolve
     * against it.
     */
    private static final String BASE_URL = "http://www.notesviewer.example";
    /**
     * Argument key for the note's unid, also reused as the saved-state key in onSaveInstanceState.
     */
    public static final String NOTE_UNID = "noteUnid";
    public static final String NOTE_IN_TRASH = "inTrash";

    /**
     * Request code for the folder picker started by moveNote(); onActivityResult matches on it.
     */
    private static final int MOVE_TO = 2343;

    /**
     * With the first retry sent at count 0, a request that keeps failing is sent once plus three
     * retries: counts 0, 1 and 2 reschedule, and count 3 stops.
     */
    private static final int MAX_RETRY_COUNT = 3;
    /**
     * Milliseconds between a failed change request and each retry.
     */
    private static final int RETRY_DELAY = 10000;
    private static final int RETRY_MESSAGE = 1;
    private static final int LOAD_MESSAGE = 2;
    /**
     * Milliseconds between a visibility change and loadNote. Several queued LOAD_MESSAGEs do no
     * harm because loadNote checks loading and loaded.
     */
    private static final int LOAD_DELAY = 300;

    private TextView subject;
    private TextView date;

    private View entryDateBox;
    private TextView entryDate;
    private View categoryBox;
    private TextView category;
    private View attachmentIcon;
    private TextView signedEncrypted;

    private ViewGroup attachments;
    private View attachmentsButton;
    /**
     * Kept in the fragment rather than the view, so onViewCreated can reapply the expanded or
     * collapsed state after the view is recreated.
     */
    private boolean attachmentsVisibility;
    private WebView content;
    private View progress;

    private LotusDBView currentView;
    private String noteUnid;
    private Note note;
    private boolean inTrash;
    /**
     * In-progress attachment downloads keyed by filename. openAttachment adds an entry when a
     * download starts and addAttachment removes it when it finishes; a second download of the same
     * filename replaces the entry.
     */
    private Map<String, LoadAttachmentTask> attachmentsLoaders;

    /**
     * True while a LoadNoteTask refresh is running; it drives the progress view and blocks a
     * second refresh.
     */
    private boolean loading;
    /**
     * Set only when both refresh steps succeed, after which loadNote does nothing for this
     * fragment instance.
     */
    private boolean loaded;

    /**
     * Carries two kinds of delayed work on the thread that created the fragment: LOAD_MESSAGE runs
     * loadNote, and RETRY_MESSAGE re-sends a failed ChangeNotebookTask with its saved unids and
     * JSON params.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == RETRY_MESSAGE) {
                final RetryParams params = (RetryParams) msg.obj;
                // A successful retry ends the chain; only a failure schedules the next attempt.
                new ChangeNotebookTask(params.selected, params.params, new ChangeNotebookCallback() {
                    @Override
                    public void onFinish(Map<String, Pair<Boolean, String>> result) {
                    }
                    
                    @Override
                    public void onError(Exception e) {
                        // The same RetryParams object travels through every retry, so count counts
                        // the failed retries. The first failed retry raises it from 0 to 1, which
                        // is below 3, so another is queued.
                        params.count++;
                        if (params.count < MAX_RETRY_COUNT) {
                            handler.sendMessageDelayed(Message.obtain(handler, RETRY_MESSAGE, params), RETRY_DELAY);
                        }
                    }
                }).execute();
            } else if (msg.what == LOAD_MESSAGE) {
                loadNote();
            }
        }
    };

    public NoteViewFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // A saved unid takes precedence over the argument, because onLoadFinished may have
        // replaced noteUnid with the unid read from the provider.
        noteUnid = getArguments().getString(NOTE_UNID);
        if (savedInstanceState != null) {
            noteUnid = savedInstanceState.getString(NOTE_UNID);
        }
        attachmentsLoaders = new HashMap<>();
        // currentView stays null when no view in lotusDb has this id, including the default id 0.
        long viewId = getArguments().getLong("viewId", 0);
        for (LotusDBView view : lotusDb.getViews()) {
            if (view.getId() == viewId) {
                currentView = view;
                break;
            }
        }
        // Chooses between the normal menu and the trash menu in onCreateOptionsMenu.
        inTrash = getArguments().getBoolean(NOTE_IN_TRASH);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.note_view_fragment, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        content = (WebView) view.findViewById(R.id.text);
        subject = (TextView) view.findViewById(R.id.subject);
        date = (TextView) view.findViewById(R.id.date);
        signedEncrypted = (TextView) view.findViewById(R.id.signed_encrypted);

        entryDateBox = view.findViewById(R.id.entry_date_box);
        entryDate = (TextView) view.findViewById(R.id.entry_date);
        categoryBox = view.findViewById(R.id.category_box);
        category = (TextView) view.findViewById(R.id.category);
        attachmentIcon = view.findViewById(R.id.attachment_icon);

        attachments = (ViewGroup) view.findViewById(R.id.attachments);
        attachmentsButton = (TextView) view.findViewById(R.id.mail_attachments_toggle);
        attachmentsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setAttachmentVisibility(!attachmentsVisibility);
            }
        });
        // Reapplies the toggle state saved in the field, since the new attachments view starts
        // with the layout default.
        setAttachmentVisibility(attachmentsVisibility);

        progress = view.findViewById(R.id.progress);
        // A refresh may have started before this view existed, so the progress view is synced with
        // the loading flag here.
        progress.setVisibility(loading ? View.VISIBLE : View.GONE);

        content.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                FragmentActivity activity = getActivity();
                if (activity == null) {
                    return;
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("notes://")) {
                    return true;
                }
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                    // If no app can handle the URL, the error is only logged and the note stays on
                    // screen.
                    Log.d("MyNotes", e.getLocalizedMessage(), e);
                }
                return true;
            }
        });
        WebSettings settings = content.getSettings();
        // On-screen zoom buttons are shown only on devices without multitouch, where pinch zoom is
        // unavailable. setDisplayZoomControls exists only from Honeycomb on, hence the version
        // check.
        boolean multitouch = getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            settings.setDisplayZoomControls(!multitouch);    
        }
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        content.getSettings().setJavaScriptEnabled(false);

        // initLoader reuses an existing loader with id 5 after a configuration change, so the
        // cached note is delivered again instead of being queried anew.
        getLoaderManager().initLoader(5, null, this);
        // When the fragment is already the visible page, no setUserVisibleHint(true) call may
        // follow, so the refresh is queued here as well.
        if (getUserVisibleHint()) {
            loadNoteDelayed();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outBundle) {
        super.onSaveInstanceState(outBundle);
        
        // Saves the latest unid, which may have been updated by onLoadFinished.
        outBundle.putString(NOTE_UNID, noteUnid);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Notes in the trash get restore and permanent-delete actions instead of the edit,
        // forward, move and delete actions.
        if (!inTrash) {
            inflater.inflate(R.menu.note_view, menu);
        } else {
            inflater.inflate(R.menu.notebook_trash_edit, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.menu_edit:
                // Passes the loaded note as the one to edit, together with the id of the view the
                // note was opened from.
                startActivity(new Intent(getActivity(), NoteComposeActivity.class).putExtra("editNote", note).putExtra("notebookViewId", currentView.getId()));
                return true;
            case R.id.menu_edit_compose:
                startActivity(new Intent(getActivity(), NoteComposeActivity.class).putExtra("notebookViewId", currentView.getId()));
                return true;
            case R.id.menu_forward:
                // A return value of -1 means no main mail database is set up, so a toast is shown
                // and no compose screen opens.
                long dbId = LotusUtils.getMainMailDbId(getActivity());
                if (dbId == -1) {
                    Toast.makeText(getActivity(), R.string.no_mail_database, Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(getActivity(), MailComposeActivity.class).putExtra("parentNote", note);
                    intent.putExtra("lotusDbId", dbId);
                    intent.putExtra("parentType", 0);
                    startActivity(intent);
                }
                return true;
            case R.id.menu_move:
                moveNote();
                return true;
            // Delete types: 0 moves the note to the trash, 2 restores it from the trash, and 1
            // deletes it permanently.
            case R.id.menu_delete:
                deleteNote(0);
                return true;
            case R.id.menu_trash_restore:
                deleteNote(2);
                return true;
            case R.id.menu_trash_delete:
                deleteNote(1);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            loadNoteDelayed();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == MOVE_TO) {
            if (resultCode == Activity.RESULT_OK) {
                // The folder picker returns the chosen view as a serializable extra; a cancelled
                // picker does nothing.
                moveNote((LotusDBView) data.getSerializableExtra("selectedView"));
            }
        }
    }

    private void loadNoteDelayed() {
        handler.sendMessageDelayed(handler.obtainMessage(LOAD_MESSAGE), LOAD_DELAY);
    }

    /**
     * Starts the first refresh step only if no refresh is running, none has finished, and the page
     * is still visible when the delayed message arrives.
     */
    private synchronized void loadNote() {
        if (!loading && !loaded && getUserVisibleHint()) {
            setLoading(true);
            new LoadNoteTask(noteUnid, true, false).execute();
        }
    }

    @Override
    public Loader<Note> onCreateLoader(int id, Bundle args) {
        // The loader captures the unid current at creation; after its first load it switches to
        // the row id.
        return new NoteLoader(getActivity(), noteUnid);
    }

    @Override
    public void onLoadFinished(Loader<Note> loader, Note data) {
        // Called for the first load and again whenever the provider's note content changes. It
        // adopts the stored note's unid so saved state and later requests use it.
        note = data;
        if (note != null) {
            noteUnid = note.getUnid();
        }
        showData(note);
    }

    @Override
    public void onLoaderReset(Loader<Note> arg0) {
        // Only the reference is dropped; the views keep showing the last note.
        note = null;
    }

    /**
     * Second half of the refresh chain: a successful text-only step (loadAttachments false) starts
     * a second step with attachments, and a successful second step clears loading and sets loaded.
     * For example, loadNote sends (true, false), whose success sends (true, true), whose success
     * ends the refresh.
     */
    private void updateData(final boolean loadText, boolean loadAttachments) {
        if (!loadAttachments) {
            new LoadNoteTask(noteUnid, true, true).execute();
        } else {
            setLoading(false);
            loaded = true;
        }
    }

    /**
     * Renders the note into the views. It returns early if the view or activity is gone, and a
     * null note leaves the views unchanged.
     */
    private void showData(Note note) {
        this.note = note;
        FragmentActivity activity = getActivity();
        if (content == null || activity == null) {
            return;
        }
        if (this.note != null) {
            // Body choice in order: non-blank HTML with inline attachments applied through
            // Utils.prepareInlineAttachments, then non-blank plain text as text/plain, then an
            // empty HTML page so an earlier body is cleared.
            if ((this.note.getBodyHtml() != null) && (this.note.getBodyHtml().trim().length() > 0)) { // body html
                content.loadDataWithBaseURL(BASE_URL, Utils.prepareInlineAttachments(this.note.getBodyHtml(), this.note.getInlineAttachments()), "text/html", "utf-8", null);
            } else if ((this.note.getBodyText()) != null && (this.note.getBodyText().trim().length() > 0)) { // body text
                content.loadDataWithBaseURL(BASE_URL, this.note.getBodyText(), "text/plain", "utf-8", null);
            } else { // no body
                content.loadDataWithBaseURL(BASE_URL, "", "text/html", "utf-8", null);
            }

            if (this.note.isHasAttachments()) {
                attachmentIcon.setVisibility(View.VISIBLE);
            } else {
                attachmentIcon.setVisibility(View.GONE);
            }
            subject.setText(this.note.getSubject());
            Date modified = this.note.getModified();

            // Falls back to the entry date, read as yyyy-MM-dd. An unparsable or null entry date
            // leaves modified null, and the date row is then hidden. A later showData with a date
            // shows it again.
            if (modified == null && this.note.getEntryDate() != null) {
                try {
                    modified = new SimpleDateFormat("yyyy-MM-dd").parse(this.note.getEntryDate());
                } catch (ParseException ignored) {

                }
            }

            if (modified != null) {
                date.setText(Utils.getLongDateFormat(activity, modified));
                date.setVisibility(View.VISIBLE);
            } else {
                date.setVisibility(View.GONE);
            }
            // When the note is neither signed nor encrypted, the label's visibility is not changed
            // here.
            if (this.note.isSigned() || this.note.isEncrypted()) {
                signedEncrypted.setVisibility(View.VISIBLE);
                if (this.note.isSigned() && this.note.isEncrypted()) {
                    signedEncrypted.setText(R.string.mail_encrypted_signed);
                } else if (this.note.isSigned()) {
                    signedEncrypted.setText(R.string.mail_signed);
                } else {
                    signedEncrypted.setText(R.string.mail_encrypted);
                }
            }
            // The entry date row is shown only for a non-empty entry date, independent of the date
            // used in the header.
            if (TextUtils.isEmpty(this.note.getEntryDate())) {
                entryDateBox.setVisibility(View.GONE);
            } else {
                entryDateBox.setVisibility(View.VISIBLE);
                entryDate.setText(this.note.getEntryDate());
            }
            if (TextUtils.isEmpty(this.note.getCategories())) {
                categoryBox.setVisibility(View.GONE);
            } else {
                categoryBox.setVisibility(View.VISIBLE);
                category.setText(this.note.getCategories());
            }

            List<Attachment> attachmentsList = this.note.getAttachmentsList();
            // The list is rebuilt on each call, because the loader delivers the note again after
            // every provider change and old rows would otherwise pile up.
            attachments.removeAllViews();
            if (attachmentsList.size() > 0) {
                attachmentsButton.setVisibility(View.VISIBLE);
                for (final Attachment attachment : attachmentsList) {
                    View child = View.inflate(getActivity(), R.layout.attachment_list_item, null);
                    ((TextView) child.findViewById(R.id.text)).setText(attachment.getDisplayName() != null ? attachment.getDisplayName() : attachment.getFilename());
                    ((TextView) child.findViewById(R.id.size)).setText(Utils.getSizeString(attachment.getSize()));
                    child.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The clicked row is passed in as the view that holds the download
                            // progress.
                            openAttachment(v, attachment);
                        }
                    });
                    attachments.addView(child);
                }
            } else {
                // With no attachments, the list is collapsed and its toggle hidden, and the flag
                // is reset so a later view does not open an empty list.
                attachmentsVisibility = false;
                attachments.setVisibility(View.GONE);
                attachmentsButton.setVisibility(View.GONE);
            }
        }
    }

    private void setAttachmentVisibility(boolean visibility) {
        attachmentsVisibility = visibility;
        attachments.setVisibility(attachmentsVisibility ? View.VISIBLE : View.GONE);
    }

    /**
     * Called when a download finishes. The task is dropped from the map, and the attachment is
     * opened with progress null. It is opened only while the returned attachment has a fileUri
     * and the activity exists.
     */
    private void addAttachment(Attachment attachment) {
        // Uses the same filename key that openAttachment used to store the task.
        attachmentsLoaders.remove(attachment.getFilename());
        if (attachment.getFileUri() != null && getActivity() != null) {
            openAttachment(null, attachment);
        }
    }

    private void openAttachment(View progress, final Attachment attachment) {
        final Activity activity = getActivity();
        // An attachment with a fileUri is already on the device, so a dialog offers the options:
        // item 0 opens it, item 1 saves it, and any other item does nothing. Otherwise a download
        // starts, and progress must then be a row view that contains the attachment_progress view.
        if (attachment.getFileUri() != null && activity != null) {
            new AlertDialog.Builder(activity).setItems(getResources().getStringArray(R.array.attachment_options), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == 0) {
                        Utils.openAttachment(activity, attachment);
                    } else if (which == 1) {
                        Utils.saveAttachment(activity, attachment);
                    }
                }
            }).setNegativeButton(R.string.common_cancel, null).show();
        } else {
            final LoadAttachmentTask task = new LoadAttachmentTask(progress.findViewById(R.id.attachment_progress), attachment);
            // Registers the task under the filename before it starts, so addAttachment can remove
            // it when the download completes.
            attachmentsLoaders.put(attachment.getFilename(), task);
            task.execute();
        }
    }

    private void setError(Exception e) {
        // Clears the loading flag before showing the error; loaded stays false, so the next
        // visibility change tries the refresh again.
        setLoading(false);
        showError(e);
    }

    private void setLoading(boolean loading) {
        // The flag is updated even without a view, so onViewCreated can show the right state
        // later.
        this.loading = loading;
        if (progress != null) {
            progress.setVisibility(loading ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Deletes the local row by _id and leaves the screen before any server call, so the note
     * disappears at once whatever the server answers. Only types 0, 1 and 2 are accepted; any
     * other type throws InvalidParameterException after the local row is already gone.
     */
    private void deleteNote(int type) {
        if (note == null) {
            return;
        }
        Activity activity = getActivity();
        final List<String> selectedList = new ArrayList<String>();
        // A list of one unid; ChangeNotebookTask copies it, and the same list is reused for
        // retries.
        selectedList.add(noteUnid);
        activity.getContentResolver().delete(NoteTable.CONTENT_URI, "_id=?", new String[]{String.valueOf(note.getId())});
        activity.onBackPressed();
        final JSONObject params = new JSONObject();
        try {
            if (type == 0) {
                params.put("Delete", "1");
            } else if (type == 1) {
                params.put("DeletePermanently", "1");
            } else if (type == 2) {
                params.put("UnDelete", "1");
            } else {
                throw new InvalidParameterException("unknown delete type: " + type);
            }
        } catch (JSONException ignored) {
        }
        new ChangeNotebookTask(selectedList, params, new ChangeNotebookCallback() {
            @Override
            public void onFinish(Map<String, Pair<Boolean, String>> result) {
                List<String> successfullUnids = new ArrayList<>();
                // Each result entry maps a unid to a pair whose first value marks that unid as
                // successful.
                for (Map.Entry<String, Pair<Boolean, String>> entry : result.entrySet()) {
                    if (entry.getValue().first) {
                        successfullUnids.add(entry.getKey());
                    }
                }
            }

            @Override
            public void onError(Exception e) {
                // The first failure schedules retry number one with count 0 after RETRY_DELAY; the
                // handler takes over from there.
                handler.sendMessageDelayed(Message.obtain(handler, RETRY_MESSAGE, new RetryParams(selectedList, params, 0)), RETRY_DELAY);
            }
        }).execute();
    }

    private void moveNote() {
        if (note == null) {
            return;
        }
        // Opens the folder list in pick mode; the chosen view arrives in onActivityResult and goes
        // to moveNote(LotusDBView). The note check here is what guarantees that note is set when
        // that method reads its id.
        startActivityForResult(new Intent(getActivity(), NotebookFolderListActivity.class).putExtra("moveTo", true), MOVE_TO);
    }

    /**
     * Handles the result of the folder picker. Only custom views remove the note's link to the view
     * locally and close the screen. For other views the screen stays open and only the server
     * request is sent.
     */
    private void moveNote(LotusDBView selectedView) {
        Activity activity = getActivity();
        LotusDBView view = currentView;
        final List<String> selectedList = new ArrayList<String>();
        selectedList.add(noteUnid);
        if (LotusUtils.NotebookViewUtils.isCustom(view)) {
            // The view id is appended to the DocumentViewTable URI, and the selection removes this
            // document's link row from that view.
            activity.getContentResolver().delete(Uri.withAppendedPath(DocumentViewTable.CONTENT_URI, String.valueOf(view.getId())), "documentId IN (" + note.getId() + ")", null);
            activity.onBackPressed();
        }
        final JSONObject params = new JSONObject();
        try {
            // Source and target go as one-element arrays of view names. For a move from view "A"
            // to view "B" the body is {"FromFolder":["A"],"ToFolder":["B"]}.
            JSONArray array = new JSONArray();
            array.put(view.getName());
            params.put("FromFolder", array);
            array = new JSONArray();
            array.put(selectedView.getName());
            params.put("ToFolder", array);
        } catch (JSONException ignored) {
        }
        new ChangeNotebookTask(selectedList, params, new ChangeNotebookCallback() {
            @Override
            public void onFinish(Map<String, Pair<Boolean, String>> result) {
                List<String> successfullUnids = new ArrayList<>();
                for (Map.Entry<String, Pair<Boolean, String>> entry : result.entrySet()) {
                    if (entry.getValue().first) {
                        successfullUnids.add(entry.getKey());
                    }
                }
            }

            @Override
            public void onError(Exception e) {
                // Same retry start as in deleteNote: count 0, first retry after RETRY_DELAY.
                handler.sendMessageDelayed(Message.obtain(handler, RETRY_MESSAGE, new RetryParams(selectedList, params, 0)), RETRY_DELAY);
            }
        }).execute();
    }

    /**
     * Exactly one method is called per ChangeNotebookTask, from onPostExecute. onFinish gets the
     * per-unid result map, and onError gets the IOException thrown by the service call.
     */
    private interface ChangeNotebookCallback {
        void onFinish(Map<String, Pair<Boolean, String>> result);

        void onError(Exception e);
    }

    /**
     * State carried in a RETRY_MESSAGE. count is changed in place by the handler's error callback,
     * so each message sees the failures so far.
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
     * Loads the note and its attachments from the content provider off the main thread. It caches
     * the result for redelivery, and reloads through a content observer when anything under
     * NoteTable's URI changes.
     */
    private static class NoteLoader extends AsyncTaskLoader<Note> {
        private Note note;
        private ForceLoadContentObserver observer;
        private String noteUnid;
        /**
         * Stays 0 until a note is found; after that, loads query by row id instead of unid.
         */
        private long noteId = 0;

        public NoteLoader(Context context, String noteUnid) {
            super(context);
            this.noteUnid = noteUnid;
        }

        @Override
        public Note loadInBackground() {
            Cursor cursor;
            if (noteId == 0) {
                // The first lookup matches the unid with documentType 2.
                cursor = getContext().getContentResolver().query(NoteTable.CONTENT_URI, NoteTable.PROJECTION, "unid=? AND documentType=?", new String[]{noteUnid, String.valueOf(2)}, null);
            } else {
                cursor = getContext().getContentResolver().query(NoteTable.CONTENT_URI, NoteTable.PROJECTION, "_id=?", new String[]{String.valueOf(noteId)}, null);
            }

            Note note = null;
            // An empty cursor yields a null note and keeps the previous noteId.
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                note = Note.build(cursor);
                noteId = note.getId();
            }
            cursor.close();

            if (note != null) {
                List<Attachment> attachments = new ArrayList<>();
                cursor = getContext().getContentResolver().query(AttachmentTable.CONTENT_URI, AttachmentTable.PROJECTION, "documentId=?", new String[]{String.valueOf(note.getId())}, null);
                // On an empty cursor, moveToFirst fails and isAfterLast is true, so the loop body
                // never runs and the note gets an empty list.
                for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                    attachments.add(Attachment.build(cursor));
                }
                cursor.close();

                note.setAttachments(attachments);
            }
            return note;
        }

        @Override
        public void deliverResult(Note data) {
            // A reset loader discards late results instead of delivering them.
            if (isReset()) {
                releaseResources(data);
                return;
            }
            Note oldNotes = note;
            note = data;

            // The new result is cached even while stopped, and is delivered only to a started
            // loader.
            if (isStarted()) {
                super.deliverResult(data);
            }
            if (oldNotes != null && oldNotes != data) {
                releaseResources(oldNotes);
            }
        }

        @Override
        protected void onStartLoading() {
            // Redelivers the cached note at once, then reloads only if content changed while
            // stopped or nothing is cached yet.
            if (note != null) {
                deliverResult(note);
            }
            // The observer is registered once, with notifyForDescendants true so that changes to
            // child URIs count as well; onReset unregisters it.
            if (observer == null) {
                observer = new ForceLoadContentObserver();
                getContext().getContentResolver().registerContentObserver(NoteTable.CONTENT_URI, true, observer);
            }

            if (takeContentChanged() || note == null) {
                forceLoad();
            }
        }

        @Override
        protected void onStopLoading() {
            cancelLoad();
        }

        @Override
        protected void onReset() {
            // Order matters: the running load is cancelled before the cache and observer are
            // dropped.
            onStopLoading();

            if (note != null) {
                releaseResources(note);
                note = null;
            }
            if (observer != null) {
                getContext().getContentResolver().unregisterContentObserver(observer);
                observer = null;
            }
        }

        @Override
        public void onCanceled(Note data) {
            super.onCanceled(data);
            releaseResources(data);
        }

        private void releaseResources(Note data) {

        }
    }

    /**
     * Downloads one attachment over the network and shows its progress as a percentage in the
     * row's progress view. On success it hands the returned attachment to addAttachment; on
     * failure it shows an error.
     */
    private class LoadAttachmentTask extends BackgroundTask<Long, Pair<Exception, Attachment>> implements ProgressListener {
        private View progress;
        private Attachment attachment;
        private Long connectionId;

        private LoadAttachmentTask(View progress, Attachment attachment) {
            this.progress = progress;
            this.attachment = attachment;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progress.setVisibility(View.VISIBLE);
        }

        @Override
        protected boolean isNetwork() {
            return true;
        }

        @Override
        protected Pair<Exception, Attachment> doInBackground(Void... params) {
            // The current time in milliseconds serves as the connection id, which cancelLoading
            // later passes to service.disconnect.
            connectionId = System.currentTimeMillis();
            try {
                // Only IOException is turned into an error pair; the task itself is passed as the
                // progress listener.
                return new Pair<Exception, Attachment>(null, service.loadAttachment(lotusDb, noteUnid, attachment.getFilename(), connectionId, this));
            } catch (IOException e) {
                Log.d("MyNotes", e.getLocalizedMessage(), e);
                return new Pair<Exception, Attachment>(e, null);
            }
        }

        @Override
        protected String queueId() {
            // LoadNoteTask and ChangeNotebookTask use a per-replica key, while downloads use this
            // fixed "utils" key.
            return "utils";
        }

        @Override
        protected void onProgressUpdate(Long... values) {
            super.onProgressUpdate(values);
            long size = values[0];
            long totalSize = values[1];
            // values[0] is bytes received and values[1] the total. For 512 of 2048 bytes this
            // gives 25.0, shown as "25%"; any value above 100 is shown as 100.
            double progress = 100 * size / (double) totalSize;
            ((TextView) this.progress).setText(String.format("%.0f%%", progress > 100 ? 100 : progress));
        }

        /**
         * The task is cancelled first, then the connection is closed on a separate thread, because
         * a disconnect is network work and must not run on the main thread.
         */
        public void cancelLoading() {
            cancel(true);
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    service.disconnect(connectionId);
                }
            }.start();
        }

        @Override
        public boolean isCanceled() {
            // Exposes AsyncTask's cancel state under the name ProgressListener uses.
            return super.isCancelled();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Hides the row's progress view so a cancelled download leaves no stale percentage.
            progress.setVisibility(View.GONE);
        }

        @Override
        protected void onPostExecute(Pair<Exception, Attachment> result) {
            super.onPostExecute(result);
            progress.setVisibility(View.GONE);
            // On success the attachment goes to addAttachment. A ConnectException is shown as it
            // is, and any other failure is replaced by a generic message naming the file.
            if (result.first == null) {
                addAttachment(result.second);
            } else if (result.first instanceof ConnectException) {
                showError(result.first);
            } else {
                showError(new Exception(getString(R.string.attachment_load_error, attachment.getFilename())));
            }
        }

        @Override
        public void onProgress(long size, long totalSize) {

        }
    }

    /**
     * One step of the note refresh: asks the service to load the note with the given text and
     * attachment flags. Success continues the chain through updateData, and an IOException ends it
     * through setError.
     */
    private class LoadNoteTask extends BackgroundTask<Void, Pair<Exception, Note>> {
        private String unid;
        private boolean loadText;
        private boolean loadAttachments;

        private LoadNoteTask(String unid, boolean loadText, boolean loadAttachments) {
            this.unid = unid;
            this.loadText = loadText;
            this.loadAttachments = loadAttachments;
        }

        @Override
        protected String queueId() {
            // The key is built from the database's replica id, the same key ChangeNotebookTask
            // uses for that database.
            return "notebook:" + lotusDb.getReplicaId();
        }

        @Override
        protected Pair<Exception, Note> doInBackground(Void... params) {
            try {
                return new Pair<Exception, Note>(null, service.loadNote(lotusDb, unid, loadText, loadAttachments));
            } catch (IOException e) {
                Log.e("MyNotes", e.getLocalizedMessage(), e);
                return new Pair<Exception, Note>(e, null);
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Pair<Exception, Note> result) {
            super.onPostExecute(result);
            if (result.first == null) {
                updateData(loadText, loadAttachments);
            } else {
                setError(result.first);
            }
        }

        @Override
        protected boolean isNetwork() {
            return true;
        }
    }

    /**
     * Sends one change request (move, delete, restore) for a list of unids and reports the
     * per-unid result or the error to its callback.
     */
    private class ChangeNotebookTask extends BackgroundTask<Void, Pair<Exception, Map<String, Pair<Boolean, String>>>> {
        private List<String> unids;
        private JSONObject params;
        private ChangeNotebookCallback callback;

        private ChangeNotebookTask(List<String> unids, JSONObject params, ChangeNotebookCallback callback) {
            this.callback = callback;
            if (unids != null) {
                // The list is copied, so the caller's list can be reused for retries without being
                // shared with a running task.
                this.unids = new ArrayList<>(unids);
            }
            this.params = params;
        }

        @Override
        protected String queueId() {
            return "notebook:" + lotusDb.getReplicaId();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Pair<Exception, Map<String, Pair<Boolean, String>>> doInBackground(Void... params) {
            // An empty unid list skips the service and reports success with an empty map.
            if (unids.size() > 0) {
                try {
                    return new Pair<Exception, Map<String, Pair<Boolean, String>>>(null, service.changeNote(lotusDb, unids, this.params));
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
            // A null exception means success, and the map goes to onFinish; otherwise only the
            // exception is passed on.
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
}
