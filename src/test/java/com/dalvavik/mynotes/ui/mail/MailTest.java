/*
 * Drives the mail screens under Robolectric and checks where each user action lands: in the
 * widgets, in the local content provider, or in the account JSON that DesktopAgent exposes. Before
 * each test the account is paired and the "mail" database is kept in mailDb, whose id goes into
 * every activity intent. Helpers build the list or mail activity, then pass waitUntil a condition
 * on the loaded views. The agent helpers read the first entry of the account's Databases array,
 * either by unid or by last position. Tests that open a mail first load the database config and
 * two inbox pages through DataService, then start MailViewActivity with the database, the inbox
 * view id and the unid.
 */
package com.dalvavik.mynotes.ui.mail;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.view.menu.MenuBuilder;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvavik.mynotes.R;
import com.dalvavik.mynotes.UiTest;
import com.dalvavik.mynotes.data.data.LotusDB;
import com.dalvavik.mynotes.data.data.LotusDBView;
import com.dalvavik.mynotes.data.data.MailDetails;
import com.dalvavik.mynotes.data.provider.EncryptedFileProvider;
import com.dalvavik.mynotes.data.provider.table.LotusDBViewTable;
import com.dalvavik.mynotes.data.service.DataService;
import com.dalvavik.mynotes.ui.view.recepient.CompositeCursorAdapter;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.concurrent.Callable;

import agent.DesktopAgent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MailTest extends UiTest {

    /**
     * Set anew before each test; its id is the lotusDbId extra of every activity these tests
     * start.
     */
    private LotusDB mailDb;

    @Before
    public void openMailDatabase() throws Exception {
        paired();
        mailDb = database("mail");
    }

    /**
     * Reads the document through a fresh account() call each time, so a condition built on it sees
     * the agent's state as it is when the condition is checked.
     */
    private static JSONObject agentMail(String unid) throws Exception {
        return DesktopAgent.document(DesktopAgent.account(CUSTOMER_ID).getJSONArray("Databases").getJSONObject(0), unid);
    }

    /**
     * The forward test reads its sent mail from this last entry of Documents. With an empty
     * Documents array, index -1 makes getJSONObject throw a JSONException.
     */
    private static JSONObject lastAgentMail() throws Exception {
        org.json.JSONArray mails = DesktopAgent.account(CUSTOMER_ID).getJSONArray("Databases").getJSONObject(0).getJSONArray("Documents");
        return mails.getJSONObject(mails.length() - 1);
    }

    /**
     * Counts only the adapter's first cursor. A cursor that is still null counts as zero, so wait
     * conditions can run before any data arrives. The fragment's view must already exist, or the
     * findViewById lookup fails.
     */
    private static int mailRows(Fragment fragment) {
        ListView list = (ListView) fragment.getView().findViewById(R.id.list);
        Cursor mails = ((CompositeCursorAdapter) list.getAdapter()).getCursor(0);
        return mails != null ? mails.getCount() : 0;
    }

    /**
     * setup() carries the activity through create, start and resume. The condition then holds only
     * once the fragment tagged "list" exists, has its view and shows at least the ten rows of a
     * first page.
     */
    private MailListActivity inbox() throws Exception {
        final MailListActivity activity = Robolectric.buildActivity(MailListActivity.class,
                new Intent().putExtra("lotusDbId", mailDb.getId())).setup().get();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Fragment list = activity.getSupportFragmentManager().findFragmentByTag("list");
                // The checks run left to right, so mailRows never meets a missing fragment or
                // view.
                return list != null && list.getView() != null && mailRows(list) >= 10;
            }
        });
        return activity;
    }

    @Test
    public void theInboxListsTheAgentsMailsAndPagesOn() throws Exception {
        MailListActivity activity = inbox();
        final Fragment list = activity.getSupportFragmentManager().findFragmentByTag("list");
        // the end of the first page of ten, in sight, loads the next
        ((ListView) list.getView().findViewById(R.id.list)).setSelection(9);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Exactly twelve: the ten rows of the first page plus two from the page the scroll
                // loaded; fewer or more rows keep this false.
                return mailRows(list) == 12;
            }
        });
        // Both sides are wrapped in parentheses, so a null subtitle becomes "(null)" and fails as
        // a readable string mismatch.
        assertEquals("(" + context.getString(R.string.inbox) + ")", "(" + activity.getSupportActionBar().getSubtitle() + ")");
    }

    @Test
    public void searchFindsAMailByAWordOfItsBody() throws Exception {
        final MailListActivity activity = inbox();
        // The main looper is idled after showSearch and again after invalidateOptionsMenu, so the
        // posted work and the rebuilt menu are in place before findItem looks up the search bar.
        activity.showSearch();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        activity.invalidateOptionsMenu();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        android.support.v7.widget.SearchView search = (android.support.v7.widget.SearchView)
                shadowOf(activity).getOptionsMenu().findItem(R.id.search_bar).getActionView();
        // Passing true submits the query rather than only typing it.
        search.setQuery("kiwi", true);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Fragment results = activity.getSupportFragmentManager().findFragmentByTag("list");
                // The search results replace the list under the same tag, so the condition checks
                // the fragment's class as well as a single row. That row's unid column must then
                // be M012.
                return results instanceof com.dalvavik.mynotes.ui.mail.fragment.MailSearchFragment && mailRows(results) == 1;
            }
        });
        Cursor found = ((CompositeCursorAdapter) ((ListView) activity.getSupportFragmentManager().findFragmentByTag("list")
                .getView().findViewById(R.id.list)).getAdapter()).getCursor(0);
        found.moveToFirst();
        assertEquals("M012", found.getString(found.getColumnIndexOrThrow("unid")));
    }

    /** The mail opened from the inbox list, which the list screen has stored. */
    private FragmentActivity openMail(String unid) throws Exception {
        return mailScreen(unid).get();
    }

    /**
     * Loads the database config, then inbox rows at offsets 0 and 10, so both pages are fetched
     * under the view id that the activity is later given as labelId.
     */
    private ActivityController<MailViewActivity> mailScreen(String unid) throws Exception {
        DataService.getInstance(context).loadDBConfig(mailDb, true, 0, 10);
        // The id is set from viewId rather than through the constructor, and it must match the
        // labelId extra given below.
        LotusDBView inbox = new LotusDBView(mailDb.getId(), "($Inbox)", "Inbox", 0, false);
        inbox.setId(viewId("($Inbox)"));
        DataService.getInstance(context).loadMailList(mailDb, inbox, true, 0);
        DataService.getInstance(context).loadMailList(mailDb, inbox, false, 10);
        final ActivityController<MailViewActivity> screen = Robolectric.buildActivity(MailViewActivity.class, new Intent()
                .putExtra("lotusDbId", mailDb.getId()).putExtra("labelId", viewId("($Inbox)")).putExtra("mailUnid", unid)).setup();
        final FragmentActivity activity = screen.get();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                TextView subject = (TextView) activity.findViewById(R.id.subject);
                // Ready once the subject shows text and the progress view is no longer visible.
                // The progress view is assumed present, since a missing one would throw here.
                return subject != null && subject.getText().length() > 0 && activity.findViewById(R.id.progress).getVisibility() != android.view.View.VISIBLE;
            }
        });
        return screen;
    }

    /**
     * Builds a condition on the agent's UnRead field, compared as the string "0" or "1". getString
     * throws if the field is absent.
     */
    private static Callable<Boolean> agentUnread(final String unid, final String unread) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return unread.equals(agentMail(unid).getString("UnRead"));
            }
        };
    }

    @Test
    public void aMailOpensWithItsTextAndChipsAndIsMarkedRead() throws Exception {
        FragmentActivity activity = openMail("M012");
        assertEquals("Server upgrade", ((TextView) activity.findViewById(R.id.subject)).getText().toString());
        assertTrue(((TextView) activity.findViewById(R.id.from)).getText().toString().contains("Dev Patel"));
        assertTrue(shadowOf((android.webkit.WebView) activity.findViewById(R.id.text)).getLastLoadDataWithBaseURL().data.contains("kiwi cluster"));
        // Opening the mail is the only action taken, yet the agent's copy must turn read.
        waitUntil(agentUnread("M012", "0"));
    }

    @Test
    public void aMailMarkedUnreadOnItsScreenStaysUnread() throws Exception {
        ActivityController<MailViewActivity> screen = mailScreen("M012");
        // Waiting for the read mark first orders it before the unread click, so the final "1" can
        // only come from that click.
        waitUntil(agentUnread("M012", "0"));
        shadowOf(screen.get()).clickMenuItem(R.id.menu_mark_unread);
        // Marking the mail unread finishes the screen at once.
        assertTrue(screen.get().isFinishing());
        // the changed row reaches the screen before the platform has stopped it
        final Fragment page = screen.get().getSupportFragmentManager().getFragments().get(0);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                MailDetails shown = ReflectionHelpers.getField(page, "mail");
                return !shown.isReaded();
            }
        });
        screen.pause().stop().destroy();
        // a closing screen that marked it read again would have written its row at once
        Cursor row = context.getContentResolver().query(com.dalvavik.mynotes.data.provider.table.MailTable.CONTENT_URI,
                new String[]{"unreaded"}, "unid=?", new String[]{"M012"}, null);
        row.moveToFirst();
        // The local unreaded column must still be 1 once the screen is gone.
        assertEquals(1, row.getInt(0));
        row.close();
        waitUntil(agentUnread("M012", "1"));
    }

    @Test
    public void flaggingMovingAndDeletingReachTheAgent() throws Exception {
        final FragmentActivity activity = openMail("M002");
        // add_flag_3 must reach the agent as a FollowUp of "3". optString gives an empty string
        // while the field is absent, so the condition simply stays false.
        shadowOf(activity).clickMenuItem(R.id.add_flag_3);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return "3".equals(agentMail("M002").optString("FollowUp"));
            }
        });

        shadowOf(activity).clickMenuItem(R.id.menu_move);
        // The move menu starts a picker for a result. Its intent is kept so the result can be fed
        // back for that same request.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        LotusDBView projects = null;
        // Assumes a local view row named Projects exists. The result carries the view object built
        // from that provider row.
        Cursor cursor = context.getContentResolver().query(LotusDBViewTable.CONTENT_URI, LotusDBViewTable.PROJECTION, "name=?", new String[]{"Projects"}, null);
        cursor.moveToFirst();
        projects = LotusDBView.build(cursor);
        cursor.close();
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("selectedView", projects));
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // The whole array must equal ["Projects"], so any other folder still listed keeps
                // this false.
                return agentMail("M002").getJSONArray("Folders").toString().equals("[\"Projects\"]");
            }
        });

        FragmentActivity second = openMail("M003");
        // Delete is tried on a second screen, for another mail. optBoolean reads a missing Deleted
        // field as false.
        shadowOf(second).clickMenuItem(R.id.menu_delete);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return agentMail("M003").optBoolean("Deleted");
            }
        });
    }

    @Test
    public void anInvitationIsAnsweredFromItsMail() throws Exception {
        final FragmentActivity activity = openMail("M010");
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The accept item may start hidden, so the test waits for it before clicking.
                return shadowOf(activity).getOptionsMenu().findItem(R.id.menu_accept).isVisible();
            }
        });
        shadowOf(activity).clickMenuItem(R.id.menu_accept);
        // Accept asks for confirmation: the positive button confirms it, and idling the main
        // looper runs the work that was posted.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // The agent's answer and the accept item going hidden must both hold at the same
                // check.
                return "Accept".equals(agentMail("M010").optString("InvitationAnswer"))
                        && !shadowOf(activity).getOptionsMenu().findItem(R.id.menu_accept).isVisible();
            }
        });
    }

    @Test
    public void aListActionWithTheAgentStoppedSaysWhy() throws Exception {
        MailListActivity activity = inbox();
        // The agent is stopped only after the inbox has loaded, so only the action below meets the
        // stopped agent.
        DesktopAgent.stop();
        Fragment list = activity.getSupportFragmentManager().findFragmentByTag("list");
        ListView rows = (ListView) list.getView().findViewById(R.id.list);
        // The listener is called directly for rows 0 and 1, as a long press would be, to select
        // two rows into the fragment's action mode. That mode is then read back through
        // reflection.
        rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getChildAt(0), 0, rows.getItemIdAtPosition(0));
        rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getChildAt(1), 1, rows.getItemIdAtPosition(1));
        ActionMode mode = ReflectionHelpers.getField(list, "actionMode");
        ((MenuBuilder) mode.getMenu()).performIdentifierAction(R.id.add_flag_3, 0);
        // The flag action from that mode, run with the agent stopped, must end in a toast showing
        // the subscription alert text.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return context.getString(R.string.subscription_alert_message).equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    /** What the item of the attachment's dialog gives: the viewer's read of the provider, or the saved file. */
    private static String attachmentDialog(FragmentActivity activity, android.view.View attachment, int item) throws Exception {
        attachment.performClick();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing();
            }
        });
        // Dismissing the dialog after the click stops the wait in the next call from finding this
        // dialog still showing.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        InputStream in;
        // Item 0 opens the attachment: the started view intent must point into
        // EncryptedFileProvider, and its stream is opened from that URI.
        if (item == 0) {
            Intent view = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertTrue(view.getData().toString().startsWith(EncryptedFileProvider.URI));
            in = activity.getContentResolver().openInputStream(view.getData());
            // the host's pipe is a file: read it once the provider's copy has ended
            waitUntil(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    // The condition holds only once no thread with that transfer name is alive.
                    for (Thread thread : Thread.getAllStackTraces().keySet()) {
                        if (thread.getName().equals("ParcelFileDescriptor Transfer Thread")) {
                            return false;
                        }
                    }
                    return true;
                }
            });
        } else {
            in = new java.io.FileInputStream(new java.io.File(android.os.Environment.getExternalStoragePublicDirectory(
                    android.os.Environment.DIRECTORY_DOWNLOADS), "budget.txt"));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[100];
        // Reads in 100-byte chunks until read returns -1, then decodes the whole result as UTF-8.
        for (int length; (length = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, length);
        }
        in.close();
        return out.toString("UTF-8");
    }

    /** The mail screen's attachment rows, once the count of them is shown. */
    private static android.view.ViewGroup attachmentRows(FragmentActivity activity, final int count) throws Exception {
        final android.view.ViewGroup attachments = (android.view.ViewGroup) activity.findViewById(R.id.attachments);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The count must match exactly, not merely reach the given number.
                return attachments.getChildCount() == count;
            }
        });
        return attachments;
    }

    @Test
    public void anAttachmentIsFetchedThenOpenedAndSavedDecrypted() throws Exception {
        // Registers the provider under its authority, so the content resolver can open the view
        // intent's URI.
        Robolectric.setupContentProvider(EncryptedFileProvider.class, "com.dalvavik.mynotes.attachment");
        FragmentActivity activity = openMail("M001");
        android.view.ViewGroup attachments = attachmentRows(activity, 1);
        // Opening and saving must both yield the same decrypted text.
        assertEquals("Travel 1200\nOffice 800\n", attachmentDialog(activity, attachments.getChildAt(0), 0));
        assertEquals("Travel 1200\nOffice 800\n", attachmentDialog(activity, attachments.getChildAt(0), 1));
    }

    @Test
    public void aForwardCarriesTheMailsAttachments() throws Exception {
        FragmentActivity activity = openMail("M011");
        // The forward is sent only after both attachment rows are showing.
        android.view.ViewGroup attachments = attachmentRows(activity, 2);
        shadowOf(activity).clickMenuItem(R.id.menu_forward);
        // The compose screen is built from the intent that the forward started, so it receives
        // that intent's extras.
        Activity compose = Robolectric.buildActivity(MailComposeActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        assertEquals(2, ((android.view.ViewGroup) compose.findViewById(R.id.attachments)).getChildCount());
        ((TextView) compose.findViewById(R.id.to)).setText("dev.patel@example.com");
        shadowOf(compose).clickMenuItem(R.id.send);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // The sent mail is recognised by its Fwd: subject as the agent's last document,
                // and it must then carry both attachments.
                return lastAgentMail().getString("Subject").equals("Fwd: Design draft");
            }
        });
        assertEquals(2, lastAgentMail().getJSONArray("Attachments").length());
    }
}
