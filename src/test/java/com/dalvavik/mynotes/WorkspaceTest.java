/*
 * Works the tile workspace against the paired agent: opening, renaming, deleting and moving tiles
 * in edit mode, the connection status after a refresh, and the settings screen's choices. Each
 * test pairs first, takes the laid-out launcher from workspace, drives menu items, dialogs and
 * touch events through Robolectric shadows, then waits with waitUntil for the change to show up
 * either in the agent's account data or in the provider's stored rows. tile and agentDatabase find
 * entries by title on the app side and on the agent side, and fail the test with that title when
 * nothing matches.
 */
package com.dalvavik.mynotes;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.dalvavik.mynotes.data.data.LotusDB;
import com.dalvavik.mynotes.ui.EditApplicationActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

import agent.DesktopAgent;
import ca.lanteria.mobile.pageddragdropgrid.PagedDragDropGrid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WorkspaceTest extends UiTest {

    /**
     * Matches on the title of the LotusDB held in each child's tag, so every child of the grid is
     * expected to carry one.
     */
    private static View tile(PagedDragDropGrid grid, String title) {
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (title.equals(((LotusDB) grid.getChildAt(i).getTag()).getTitle())) {
                return grid.getChildAt(i);
            }
        }
        throw new AssertionError(title);
    }

    /**
     * Scans the Databases array of the agent's account for CUSTOMER_ID by DbTitle; inside a
     * waitUntil condition it runs under the agent's class lock.
     */
    private static JSONObject agentDatabase(String title) throws Exception {
        JSONArray databases = DesktopAgent.account(CUSTOMER_ID).getJSONArray("Databases");
        for (int i = 0; i < databases.length(); i++) {
            if (databases.getJSONObject(i).getString("DbTitle").equals(title)) {
                return databases.getJSONObject(i);
            }
        }
        throw new AssertionError(title);
    }

    @Test
    public void renamingAndDeletingTilesReachTheAgent() throws Exception {
        paired();
        AppLauncher launcher = workspace();
        PagedDragDropGrid grid = (PagedDragDropGrid) launcher.findViewById(R.id.list);
        // a tap opens the database's screen
        tile(grid, "Ann Lee - Mail").performClick();
        assertEquals(com.dalvavik.mynotes.ui.mail.MailListActivity.class.getName(),
                shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());

        // In edit mode a tap opens the tile's dialog instead of the database.
        shadowOf(launcher).clickMenuItem(R.id.edit);

        // rename: the tile's dialog, then the rename screen's answer
        tile(grid, "Contacts").performClick();
        // Item 0 of the dialog is rename, which starts the editor for a result.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent rename = shadowOf(launcher).getNextStartedActivityForResult().intent;
        Activity editor = Robolectric.buildActivity(EditApplicationActivity.class, rename).setup().get();
        ((EditText) editor.findViewById(R.id.name)).setText("Address Book");
        shadowOf(editor).clickMenuItem(R.id.save);
        // Saving sets the editor's result; Robolectric does not pass it back, so the test hands it
        // to the launcher.
        shadowOf(launcher).receiveResult(rename, Activity.RESULT_OK, shadowOf(editor).getResultIntent());

        // delete
        tile(grid, "Ann's Notebook").performClick();
        // Item 1 is delete, and the confirming dialog's positive button carries it out.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the confirmed deletion reach the grid before edit mode ends.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        // Leaving edit mode sends the changes to the agent; the deleted database is expected to be
        // marked Hidden there, not removed.
        shadowOf(launcher).clickMenuItem(R.id.done);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return agentDatabase("Ann's Notebook").optBoolean("Hidden");
            }
        });
        // The renamed entry keeps its replica id, so the same database was renamed rather than a
        // new one added, and it stays visible.
        assertEquals("C1257A3B0033C0C3", agentDatabase("Address Book").getString("ReplicaID"));
        assertTrue(!agentDatabase("Address Book").optBoolean("Hidden"));
        // Three of the four tiles remain.
        assertEquals(3, grid.getChildCount());
    }

    @Test
    public void aTileMovedWhileEditingKeepsItsPlace() throws Exception {
        paired();
        AppLauncher launcher = workspace();
        PagedDragDropGrid grid = (PagedDragDropGrid) launcher.findViewById(R.id.list);
        shadowOf(launcher).clickMenuItem(R.id.edit);
        // Idling lets the edit-mode layout settle before tile positions are read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        View mail = tile(grid, "Ann Lee - Mail");
        // With four tiles, child 3 is the last one and the drop target.
        View last = grid.getChildAt(3);
        // The long click starts a drag; the grid then sees a down event just inside the mail tile
        // and, 10 ms later, an up event at the centre of the last tile.
        mail.performLongClick();
        grid.onInterceptTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, mail.getX() + 1, mail.getY() + 1, 0));
        grid.onTouchEvent(android.view.MotionEvent.obtain(0, 10, android.view.MotionEvent.ACTION_UP,
                last.getX() + last.getWidth() / 2f, last.getY() + last.getHeight() / 2f, 0));
        shadowOf(launcher).clickMenuItem(R.id.done);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // the stored layout, last tile
                android.database.Cursor stored = context.getContentResolver().query(com.dalvavik.mynotes.data.provider.table.LotusDBTable.CONTENT_URI,
                        new String[]{"title"}, null, null, "page, position");
                // Rows sorted by page, then position: the fourth row has to be the mail tile once
                // the new layout is stored.
                boolean moved = stored.moveToPosition(3) && "Ann Lee - Mail".equals(stored.getString(0));
                stored.close();
                return moved;
            }
        });

        // A new launcher reads the stored layout, so the moved tile must still be fourth.
        PagedDragDropGrid again = (PagedDragDropGrid) workspace().findViewById(R.id.list);
        assertEquals("Ann Lee - Mail", ((LotusDB) again.getChildAt(3).getTag()).getTitle());
    }

    @Test
    public void theRefreshReachesTheAgentAndSaysHow() throws Exception {
        paired();
        final AppLauncher launcher = workspace();
        final android.widget.TextView status = (android.widget.TextView) launcher.findViewById(R.id.connection_status);
        // While refreshing, the item is expected to show an action view; the wait below treats a
        // null one as the refresh having ended.
        final android.view.MenuItem refresh = shadowOf(launcher).getOptionsMenu().findItem(R.id.refresh);
        final Callable<Boolean> connected = new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return status.getText().toString().equals(context.getString(R.string.workspace_direct_connected_to, "127.0.0.1"));
            }
        };
        // the workspace's own load on resume has ended and said so
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return connected.call() && android.support.v4.view.MenuItemCompat.getActionView(refresh) == null;
            }
        });
        // Blanking the status means the next match can come only from the clicked refresh.
        status.setText("");
        shadowOf(launcher).clickMenuItem(R.id.refresh);
        waitUntil(connected);
    }

    @Test
    public void theSettingsChoicesAreKeptAndTheContactsSyncRequested() throws Exception {
        paired();
        Activity settings = Robolectric.buildActivity(com.dalvavik.mynotes.ui.SettingsActivity.class).setup().get();
        settings.findViewById(R.id.notifications_toggle).performClick();
        // The stored default is true, so this passes only if the toggle stored false.
        assertTrue(!com.dalvavik.mynotes.data.Preferences.getBoolean(context, "notificationEnabled", true));

        settings.findViewById(R.id.sync).performClick();
        android.widget.ListView books = ((android.app.AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getListView();
        // Idling lets the dialog's list create its rows before the first one is clicked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        books.performItemClick(books.getChildAt(0), 0, books.getItemIdAtPosition(0));
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The chosen address book's replica id becomes the whole stored sync list.
        assertEquals(java.util.Arrays.asList("C1257A3B0033C0C3"), com.dalvavik.mynotes.data.Preferences.getSyncConfig(context));
        android.accounts.Account account = android.accounts.AccountManager.get(context).getAccountsByType("com.dalvavik.mynotes")[0];
        // Confirming is expected to request a contacts sync for the app's account.
        assertTrue(org.robolectric.shadows.ShadowContentResolver.getStatus(account, android.provider.ContactsContract.AUTHORITY).syncRequests > 0);

        settings.findViewById(R.id.about).performClick();
        Intent about = shadowOf(settings).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(com.dalvavik.mynotes.ui.AboutActivity.class, about).setup().get();
        assertEquals("1.0", ((android.widget.TextView) screen.findViewById(R.id.version)).getText().toString());
        screen.findViewById(R.id.contact_us).performClick();
        // Contact us is expected to start a mailto intent to the support address from resources.
        assertEquals("mailto:" + context.getString(R.string.support_email), shadowOf(screen).getNextStartedActivity().getDataString());
    }
}
