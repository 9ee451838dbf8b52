/*
 * Tests the mail folder list against the DesktopAgent: creating, renaming and deleting folders,
 * picking a folder for a move, and refusing a duplicate name. show() opens the list for the mail
 * database and waits until its views have loaded. edit() plays the folder editor that the list
 * starts, then hands the editor's result back to the list. waitForFolder() polls until the agent's
 * view list for the first database and the screen's list agree on whether a folder exists.
 */
package com.dalvavik.mynotes.ui;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.ListView;

import com.dalvavik.mynotes.R;
import com.dalvavik.mynotes.UiTest;
import com.dalvavik.mynotes.data.data.LotusDBView;
import com.dalvavik.mynotes.ui.mail.MailEditFolderActivity;
import com.dalvavik.mynotes.ui.mail.MailFolderListActivity;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import agent.DesktopAgent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FolderTest extends UiTest {

    private long mailDbId;
    private Activity folders;
    private ListView list;

    @Before
    public void openFolders() throws Exception {
        paired();
        // The mail database's stored id, which show() passes as the lotusDbId extra.
        mailDbId = database("mail").getId();
    }

    private void show(Intent intent) throws Exception {
        // The caller's extras, such as moveTo, are kept and lotusDbId is added; the wait below
        // covers the list's loading.
        folders = Robolectric.buildActivity(MailFolderListActivity.class, intent.putExtra("lotusDbId", mailDbId)).setup().get();
        list = (ListView) folders.findViewById(R.id.list);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Projects is one of the mail database's folders, so seeing it means the list has
                // loaded.
                return names().contains("Projects");
            }
        });
    }

    private List<String> names() {
        List<String> names = new ArrayList<String>();
        // An adapter that is not yet set counts as empty, and items that are not LotusDBView are
        // skipped.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof LotusDBView) {
                names.add(((LotusDBView) item).getName());
            }
        }
        return names;
    }

    private int row(String name) {
        // Returns the index of the name among the listed views, or -1 if it is absent; the tests
        // use it as the row to click.
        return names().indexOf(name);
    }

    private List<String> agentFolders() throws Exception {
        // Databases[0] is the mail database's entry in the agent's account JSON.
        JSONArray views = DesktopAgent.account(CUSTOMER_ID).getJSONArray("Databases").getJSONObject(0).getJSONArray("Views");
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < views.length(); i++) {
            names.add(views.getJSONObject(i).getString("Name"));
        }
        return names;
    }

    /** The folder editor, opened by the list, given a name and saved: its answer goes back. */
    private void edit(String name) {
        // The list must have started the editor for a result; this takes that request and fails if
        // it was for another screen.
        Intent editor = shadowOf(folders).getNextStartedActivityForResult().intent;
        assertEquals(MailEditFolderActivity.class.getName(), editor.getComponent().getClassName());
        Activity edit = Robolectric.buildActivity(MailEditFolderActivity.class, editor).setup().get();
        ((EditText) edit.findViewById(R.id.folder_name)).setText(name);
        shadowOf(edit).clickMenuItem(R.id.save);
        // The editor's result goes back to the list under the same intent, as onActivityResult
        // would receive it.
        shadowOf(folders).receiveResult(editor, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
        // Idling the main looper runs whatever the list posts on receiving the result.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Until the agent and the list both hold the folder, or both don't. */
    private void waitForFolder(final String name, final boolean present) throws Exception {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // Both sides must agree, so a change on the agent alone, or on the list alone,
                // keeps the wait going.
                return agentFolders().contains(name) == present && names().contains(name) == present;
            }
        });
    }

    @Test
    public void aFolderCreatedRenamedAndDeletedReachesTheAgentAndTheList() throws Exception {
        show(new Intent());
        shadowOf(folders).clickMenuItem(R.id.add_folder);
        edit("Travel");
        waitForFolder("Travel", true);

        // Long-clicking a row opens a dialog whose first item renames the folder.
        list.getOnItemLongClickListener().onItemLongClick(list, null, row("Travel"), 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        edit("Trips");
        waitForFolder("Trips", true);
        // The rename replaced the old name on the agent rather than adding a second folder.
        assertFalse(agentFolders().contains("Travel"));

        list.getOnItemLongClickListener().onItemLongClick(list, null, row("Trips"), 0);
        // The second item deletes the folder, after a confirmation whose positive button is
        // pressed next.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // the provider tells of the deletion at its root, which the platform passes to every
        // observer below it, as the list's is; Robolectric passes it to the root's alone
        context.getContentResolver().notifyChange(com.dalvavik.mynotes.data.provider.table.LotusDBViewTable.CONTENT_URI, null);
        waitForFolder("Trips", false);
    }

    @Test
    public void pickingAFolderReturnsItToTheCaller() throws Exception {
        show(new Intent().putExtra("moveTo", true));
        // the Sent folder takes no moves; Projects does
        list.performItemClick(null, row("($Sent)"), 0);
        assertFalse(folders.isFinishing());
        list.performItemClick(null, row("Projects"), 0);
        assertTrue(folders.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(folders).getResultCode());
        // The chosen folder is returned as a serialized LotusDBView under selectedView.
        assertEquals("Projects", ((LotusDBView) shadowOf(folders).getResultIntent().getSerializableExtra("selectedView")).getName());
    }

    @Test
    public void aDuplicateNameIsRefused() throws Exception {
        show(new Intent());
        shadowOf(folders).clickMenuItem(R.id.add_folder);
        edit("Projects");
        // A name the list already holds is refused with this toast.
        assertEquals("Can't create folder with this name", ShadowToast.getTextOfLatestToast());
        // the editor opens again with the refused name
        assertEquals("Projects", shadowOf(folders).getNextStartedActivityForResult().intent.getStringExtra("folderName"));
        // The agent still holds exactly one Projects folder, so nothing new was created.
        assertEquals(1, java.util.Collections.frequency(agentFolders(), "Projects"));
        // No alert dialog was shown along the way.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
