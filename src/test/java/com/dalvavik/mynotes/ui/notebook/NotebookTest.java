/*
 * Drives the notebook screens under Robolectric and checks each action in the widgets, the local
 * provider or the agent's account JSON, whose second Databases entry holds the notes. Before each
 * test the account is paired and the "notebook" database is kept in notebook. view loads the
 * database config and then reads a view by name from the provider. notes opens the list screen and
 * waits for its rows, and openNote calls it first before opening one note by unid under the All
 * Notes view. Several tests change the agent's JSON directly, such as marking a note Deleted,
 * before the screen under test acts on it.
 */
package com.dalvavik.mynotes.ui.notebook;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvavik.mynotes.R;
import com.dalvavik.mynotes.UiTest;
import com.dalvavik.mynotes.data.data.LotusDB;
import com.dalvavik.mynotes.data.data.LotusDBView;
import com.dalvavik.mynotes.data.data.Note;
import com.dalvavik.mynotes.data.provider.table.LotusDBViewTable;
import com.dalvavik.mynotes.data.provider.table.NoteTable;
import com.dalvavik.mynotes.data.service.DataService;
import com.dalvavik.mynotes.ui.notebook.fragment.NoteComposeFragment;
import com.dalvavik.mynotes.ui.view.recepient.CompositeCursorAdapter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import agent.DesktopAgent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Real text widths, for the trash button's label. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NotebookTest extends UiTest {

    /**
     * Set before each test; its id is the lotusDbId extra of each activity started here.
     */
    private LotusDB notebook;

    @Before
    public void openNotebook() throws Exception {
        paired();
        notebook = database("notebook");
    }

    /**
     * Scans the second database's documents and returns the first whose Subject matches. A
     * document without a Subject reads as an empty string and never matches. Null means no such
     * note, which the trash test waits for.
     */
    private static JSONObject agentNote(String subject) throws Exception {
        JSONArray notes = DesktopAgent.account(CUSTOMER_ID).getJSONArray("Databases").getJSONObject(1).getJSONArray("Documents");
        for (int i = 0; i < notes.length(); i++) {
            if (subject.equals(notes.getJSONObject(i).optString("Subject"))) {
                return notes.getJSONObject(i);
            }
        }
        return null;
    }

    /**
     * Loads the database config on every call, before the query, so the view rows are in the
     * provider. If several rows share the name, the first one is used.
     */
    private LotusDBView view(String name) throws Exception {
        DataService.getInstance(context).loadDBConfig(notebook, true, 0, 10);
        Cursor cursor = context.getContentResolver().query(LotusDBViewTable.CONTENT_URI, LotusDBViewTable.PROJECTION, "name=?", new String[]{name}, null);
        cursor.moveToFirst();
        LotusDBView view = LotusDBView.build(cursor);
        cursor.close();
        return view;
    }

    /**
     * Steps through the first cursor until moveToPosition fails; a null cursor gives an empty
     * list. The fragment's view must already exist.
     */
    private static List<String> subjects(Fragment list) {
        List<String> subjects = new ArrayList<String>();
        Cursor notes = ((CompositeCursorAdapter) ((ListView) list.getView().findViewById(R.id.list)).getAdapter()).getCursor(0);
        for (int i = 0; notes != null && notes.moveToPosition(i); i++) {
            subjects.add(notes.getString(notes.getColumnIndexOrThrow(NoteTable.SUBJECT)));
        }
        return subjects;
    }

    /**
     * Ready once the fragment tagged "list" has its view and shows at least four subjects.
     */
    private NotebookListActivity notes() throws Exception {
        final NotebookListActivity activity = Robolectric.buildActivity(NotebookListActivity.class,
                new Intent().putExtra("lotusDbId", notebook.getId())).setup().get();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Fragment list = activity.getSupportFragmentManager().findFragmentByTag("list");
                // Checked left to right, so subjects never meets a missing fragment or view.
                return list != null && list.getView() != null && subjects(list).size() >= 4;
            }
        });
        return activity;
    }

    @Test
    public void aViewListsTheAgentsNotesAndCategories() throws Exception {
        NotebookListActivity activity = notes();
        assertTrue(subjects(activity.getSupportFragmentManager().findFragmentByTag("list")).contains("Sprint goals"));
        List<? extends com.dalvavik.mynotes.data.data.CategoryItem> byCategory =
                DataService.getInstance(context).loadNotebookList(notebook, view("By Category"), 0, null, true);
        assertEquals("Home", ((com.dalvavik.mynotes.data.data.Category) byCategory.get(0)).getCategoryName());
    }

    private FragmentActivity openNote(String unid) throws Exception {
        // Opening the list first has it show its rows before the note screen starts with the All
        // Notes view id and the unid.
        notes();
        final FragmentActivity activity = Robolectric.buildActivity(NoteViewActivity.class, new Intent().putExtra("lotusDbId", notebook.getId())
                .putExtra("viewId", view("All Notes").getId()).putExtra("noteUnid", unid)).setup().get();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                android.webkit.WebView text = (android.webkit.WebView) activity.findViewById(R.id.text);
                // Ready once the WebView has loaded data and the progress view is hidden.
                return text != null && shadowOf(text).getLastLoadDataWithBaseURL() != null
                        && activity.findViewById(R.id.progress).getVisibility() != android.view.View.VISIBLE;
            }
        });
        return activity;
    }

    @Test
    public void aNoteOpensWithItsText() throws Exception {
        FragmentActivity activity = openNote("N001");
        final android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) activity.findViewById(R.id.pager);
        // the note's page, among the pager's, with its whole text
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The pager holds more pages than the one shown, so every child is checked. A
                // single page must match the subject, the text and the category together.
                for (int i = 0; i < pager.getChildCount(); i++) {
                    android.webkit.WebView text = (android.webkit.WebView) pager.getChildAt(i).findViewById(R.id.text);
                    if ("Garden plan".equals(((TextView) pager.getChildAt(i).findViewById(R.id.subject)).getText().toString())
                            && shadowOf(text).getLastLoadDataWithBaseURL() != null
                            && shadowOf(text).getLastLoadDataWithBaseURL().data.contains("before the first frost")
                            && "Home".equals(((TextView) pager.getChildAt(i).findViewById(R.id.category)).getText().toString())) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    private Activity compose(Intent intent) {
        // putExtra changes the caller's intent itself, adding the database id before the activity
        // is built from it.
        return Robolectric.buildActivity(NoteComposeActivity.class, intent.putExtra("lotusDbId", notebook.getId())).setup().get();
    }

    private static void waitForAgentNote(final String subject) throws Exception {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // The condition is that the agent holds a note with that subject.
                return agentNote(subject) != null;
            }
        });
    }

    @Test
    public void aNewNoteAndAnEditedOneReachTheAgentAndTheList() throws Exception {
        // The new note is composed in the Ideas view and must land there alone, since Folders has
        // to equal ["Ideas"].
        Activity activity = compose(new Intent().putExtra(NoteComposeFragment.NOTEBOOK_VIEW_ID, view("Ideas").getId()));
        ((EditText) activity.findViewById(R.id.subject)).setText("Book list");
        ((EditText) activity.findViewById(R.id.content)).setText("Read the old sagas.\nThen the new ones.\nKeep <two> free.");
        shadowOf(activity).clickMenuItem(R.id.save);
        waitForAgentNote("Book list");
        assertEquals("[\"Ideas\"]", agentNote("Book list").getJSONArray("Folders").toString());
        // fetched again, with its lines
        assertTrue(String.valueOf(DataService.getInstance(context).loadNote(notebook, agentNote("Book list").getString("Unid"), true, false)
                .getBodyHtml()).contains("Read the old sagas.<br/>Then the new ones.<br/>Keep &lt;two&gt; free."));
        // the plain text keeps its lines and its brackets
        assertTrue(agentNote("Book list").getString("Body"), agentNote("Book list").getString("Body").contains("Then the new ones.\nKeep <two> free."));

        // Loaded through DataService, then handed to the compose screen as the note to edit.
        Note garden = DataService.getInstance(context).loadNote(notebook, "N001", true, true);
        Activity edit = compose(new Intent().putExtra(NoteComposeFragment.NOTE, garden));
        ((EditText) edit.findViewById(R.id.subject)).setText("Garden plan 2027");
        shadowOf(edit).clickMenuItem(R.id.save);
        waitForAgentNote("Garden plan 2027");
        // The edited note keeps unid N001, so the save changed that document rather than creating
        // a new one.
        assertEquals("N001", agentNote("Garden plan 2027").getString("Unid"));
        // the local row is the edited one
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Requires a local row for N001; if there is none, moveToFirst fails and getString
                // throws.
                Cursor row = context.getContentResolver().query(NoteTable.CONTENT_URI, new String[]{NoteTable.SUBJECT}, "unid=?", new String[]{"N001"}, null);
                row.moveToFirst();
                boolean edited = "Garden plan 2027".equals(row.getString(0));
                row.close();
                return edited;
            }
        });
    }

    @Test
    public void aMoveAndADeleteReachTheAgent() throws Exception {
        final FragmentActivity activity = openNote("N003");
        shadowOf(activity).clickMenuItem(R.id.menu_move);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The picker's result is fed back with the Ideas view as selectedView.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("selectedView", view("Ideas")));
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // optJSONArray gives null while Folders is absent, so that is checked first.
                // contains accepts Ideas even alongside other folders.
                return agentNote("Quarter plans").optJSONArray("Folders") != null
                        && agentNote("Quarter plans").getJSONArray("Folders").toString().contains("Ideas");
            }
        });

        final FragmentActivity second = openNote("N002");
        // Delete runs on a second screen, for N002, whose agent subject is Sprint goals.
        shadowOf(second).clickMenuItem(R.id.menu_delete);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return agentNote("Sprint goals").optBoolean("Deleted");
            }
        });
    }

    @Test
    @Config(qualifiers = "w320dp-h533dp")
    public void theTrashIsEmptiedFromTheBarOfASmallPhone() throws Exception {
        final NotebookListActivity activity = notes();
        // Marks the note deleted in the agent's JSON, in place. If no note has that subject,
        // agentNote gives null and put throws a NullPointerException.
        agentNote("Recipe").put("Deleted", true);
        // chosen in the bar's drop-down, whose open list reads
        android.widget.Spinner views = barDropDown(activity);
        assertItsListReads(views);
        // Every position whose LotusDBView has type Trash is selected, so the last such position
        // wins; null items are skipped.
        for (int position = 0; position < views.getCount(); position++) {
            if (views.getItemAtPosition(position) != null && "Trash".equals(((LotusDBView) views.getItemAtPosition(position)).getType())) {
                views.setSelection(position);
            }
        }
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Fragment list = activity.getSupportFragmentManager().findFragmentByTag("list");
                // Once the trash view is chosen, the list must show the deleted note.
                return list.getView() != null && subjects(list).contains("Recipe");
            }
        });
        // the whole label shows, a word a line where the bar is narrow
        TextView button = (TextView) activity.getSupportActionBar().getCustomView();
        android.text.Layout label = button.getLayout();
        // The label may not take more lines than the button allows.
        assertTrue(label.getLineCount() <= button.getMaxLines());
        for (int i = 0; i < label.getLineCount(); i++) {
            // Each line must end at the text's end or just after a space, so no line breaks inside
            // a word. For example, a line ending at index 5 needs a space at index 4.
            int end = label.getLineEnd(i);
            assertTrue(label.getText().subSequence(0, end).toString(), end == label.getText().length() || label.getText().charAt(end - 1) == ' ');
        }
        button.performClick();
        // Emptying the trash asks for confirmation, and the positive button confirms it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // The note must be gone from the agent's documents, not just marked deleted.
                return agentNote("Recipe") == null;
            }
        });
    }

    @Test
    public void aNoteForwardedByMailReachesTheAgentsSentMails() throws Exception {
        // The mail database's config is loaded first, since the forward opens the mail compose
        // screen.
        DataService.getInstance(context).loadDBConfig(database("mail"), true, 0, 10);
        final FragmentActivity activity = openNote("N001");
        // the note's text has arrived on its screen
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf((android.webkit.WebView) activity.findViewById(R.id.text)).getLastLoadDataWithBaseURL().data.contains("before the first frost");
            }
        });
        shadowOf(activity).clickMenuItem(R.id.menu_forward);
        // The compose screen is built from the intent that the forward started.
        Activity compose = Robolectric.buildActivity(com.dalvavik.mynotes.ui.mail.MailComposeActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        ((TextView) compose.findViewById(R.id.to)).setText("dev.patel@example.com");
        shadowOf(compose).clickMenuItem(R.id.send);
        // The mails array is taken once, and its last entry is read again on each check.
        final JSONArray mails = DesktopAgent.account(CUSTOMER_ID).getJSONArray("Databases").getJSONObject(0).getJSONArray("Documents");
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return "Fwd: Garden plan".equals(mails.getJSONObject(mails.length() - 1).optString("Subject"));
            }
        });
        // The sent mail's Html must carry the note's text.
        assertTrue(mails.getJSONObject(mails.length() - 1).optString("Html").contains("before the first frost"));
    }

    @Test
    public void aNoteInTheTrashIsRestored() throws Exception {
        notes();
        agentNote("Recipe").put("Deleted", true);
        // After the note is marked deleted at the agent, the Trash view list is loaded through
        // DataService before the note's screen opens with inTrash set.
        DataService.getInstance(context).loadNotebookList(notebook, view("Trash"), 0, null, true);
        FragmentActivity activity = Robolectric.buildActivity(NoteViewActivity.class, new Intent().putExtra("lotusDbId", notebook.getId())
                .putExtra("viewId", view("Trash").getId()).putExtra("noteUnid", "N004").putExtra("inTrash", true)).setup().get();
        // Restore must clear Deleted at the agent. optBoolean reads an absent field as false,
        // which also satisfies the condition.
        shadowOf(activity).clickMenuItem(R.id.menu_trash_restore);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return !agentNote("Recipe").optBoolean("Deleted");
            }
        });
    }

    @Test
    public void searchFindsANote() throws Exception {
        final Activity activity = Robolectric.buildActivity(NotebookSearchActivity.class, new Intent().putExtra("lotusDbId", notebook.getId())
                .putExtra("notebookViewId", view("All Notes").getId())).setup().get();
        // Idling the main looper first lets the options menu exist before the search bar is looked
        // up.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        android.support.v7.widget.SearchView search = (android.support.v7.widget.SearchView)
                shadowOf(activity).getOptionsMenu().findItem(R.id.search_bar).getActionView();
        search.setQuery("thyme", true);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The search results sit in the fragment tagged "fragment".
                Fragment results = ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag("fragment");
                return subjects(results).contains("Recipe");
            }
        });
        // once the search has paged to its end, a tapped hit opens among the hits, each once
        final Fragment results = ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag("fragment");
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Reads the private finished field of the results fragment through reflection; the
                // tap below waits for it to turn true.
                return org.robolectric.util.ReflectionHelpers.<Boolean>getField(results, "finished");
            }
        });
        ((ListView) results.getView().findViewById(R.id.list)).performItemClick(null, 0, 0);
        // The extra must be exactly [N004], so the opened screen gets that hit once and no other
        // unid.
        assertEquals("[N004]", java.util.Arrays.toString(shadowOf(activity).getNextStartedActivity().getStringArrayExtra("noteUnids")));
        // a second search in the same box starts from its own first page
        search.setQuery("tulips", true);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Fragment results = ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag("fragment");
                // The new query's hit must show in the same results fragment.
                return subjects(results).contains("Garden plan");
            }
        });
    }
}
