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

    private static View tile(PagedDragDropGrid grid, String title) {
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (title.equals(((LotusDB) grid.getChildAt(i).getTag()).getTitle())) {
                return grid.getChildAt(i);
            }
        }
        throw new AssertionError(title);
    }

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
        AppLauncher launcher = Robolectric.buildActivity(AppLauncher.class).setup().get();
        final PagedDragDropGrid grid = (PagedDragDropGrid) launcher.findViewById(R.id.list);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return grid.getChildCount() == 4;
            }
        });
        // a tap opens the database's screen
        tile(grid, "Ann Lee - Mail").performClick();
        assertEquals(com.dalvavik.mynotes.ui.mail.MailListActivity.class.getName(),
                shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());

        shadowOf(launcher).clickMenuItem(R.id.edit);

        // rename: the tile's dialog, then the rename screen's answer
        tile(grid, "Contacts").performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent rename = shadowOf(launcher).getNextStartedActivityForResult().intent;
        Activity editor = Robolectric.buildActivity(EditApplicationActivity.class, rename).setup().get();
        ((EditText) editor.findViewById(R.id.name)).setText("Address Book");
        shadowOf(editor).clickMenuItem(R.id.save);
        shadowOf(launcher).receiveResult(rename, Activity.RESULT_OK, shadowOf(editor).getResultIntent());

        // delete
        tile(grid, "Ann's Notebook").performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();

        shadowOf(launcher).clickMenuItem(R.id.done);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return agentDatabase("Ann's Notebook").optBoolean("Hidden");
            }
        });
        assertEquals("C1257A3B0033C0C3", agentDatabase("Address Book").getString("ReplicaID"));
        assertTrue(!agentDatabase("Address Book").optBoolean("Hidden"));
        assertEquals(3, grid.getChildCount());
    }
}
