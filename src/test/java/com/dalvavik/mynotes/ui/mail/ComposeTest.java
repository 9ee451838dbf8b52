/*
 * Robolectric tests for composing and sending mail through the agent's "mail" database. Setup
 * pairs the app, opens that database and loads its configuration. Tests fill in
 * MailComposeActivity, or start it through ChoseMailboxActivity or a draft row, and press send or
 * back. agentMails() and its helpers then find the result among Databases[0] in the agent's
 * account, by exact subject and by folder name. The outbox test stops and restarts the agent to
 * check delayed delivery.
 */
package com.dalvavik.mynotes.ui.mail;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListAdapter;

import com.dalvavik.mynotes.AppLauncher;
import com.dalvavik.mynotes.R;
import com.dalvavik.mynotes.UiTest;
import com.dalvavik.mynotes.data.data.LotusDB;
import com.dalvavik.mynotes.data.data.LotusDBView;
import com.dalvavik.mynotes.data.data.MailDetails;
import com.dalvavik.mynotes.data.provider.EncryptedFileProvider;
import com.dalvavik.mynotes.data.provider.table.AttachmentTable;
import com.dalvavik.mynotes.data.provider.table.LotusDBTable;
import com.dalvavik.mynotes.data.provider.table.MailTable;
import com.dalvavik.mynotes.data.service.DataService;
import com.dalvavik.mynotes.ui.mail.fragment.MailComposeFragment;
import com.dalvavik.mynotes.ui.view.chips.RecipientEditTextView;
import com.dalvavik.mynotes.util.SendLocalDocumentsTask;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import agent.DesktopAgent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ComposeTest extends UiTest {

    private LotusDB mailDb;

    @Before
    public void openMailDatabase() throws Exception {
        paired();
        mailDb = database("mail");
        DataService.getInstance(context).loadDBConfig(mailDb, true, 0, 10);
    }

    /**
     * The caller's intent is reused and gets the mail database id added.
     */
    private Activity compose(Intent intent) {
        return Robolectric.buildActivity(MailComposeActivity.class, intent.putExtra("lotusDbId", mailDb.getId())).setup().get();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** The agent's mails whose subject is the one given. */
    private static List<JSONObject> agentMails(String subject, String folder) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        JSONArray mails = DesktopAgent.account(CUSTOMER_ID).getJSONArray("Databases").getJSONObject(0).getJSONArray("Documents");
        for (int i = 0; i < mails.length(); i++) {
            JSONObject mail = mails.getJSONObject(i);
            if (subject.equals(mail.optString("Subject")) && mail.getJSONArray("Folders").toString().contains(folder)) {
                found.add(mail);
            }
        }
        return found;
    }

    private static JSONObject agentMail(String subject, String folder) throws Exception {
        List<JSONObject> found = agentMails(subject, folder);
        // Gives the first match or null, which waitForAgentMail polls for.
        return found.isEmpty() ? null : found.get(0);
    }

    private static void waitForAgentMail(final String subject, final String folder) throws Exception {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return agentMail(subject, folder) != null;
            }
        });
    }

    @Test
    public void aNewMailWithASuggestedRecipientAndAnAttachmentIsSent() throws Exception {
        // Registers the provider under its authority so the attachment URI built below resolves
        // during the test.
        Robolectric.setupContentProvider(EncryptedFileProvider.class, "com.dalvavik.mynotes.attachment");
        // a file to attach: the budget the agent sent earlier, served by the app's provider
        DataService.getInstance(context).loadMail(mailDb, "M001", true, true);
        Cursor attachment = context.getContentResolver().query(AttachmentTable.CONTENT_URI, new String[]{"_id"}, null, null, null);
        attachment.moveToFirst();
        // The URI is the provider's base URI followed by the first stored attachment's _id.
        Uri file = Uri.parse(EncryptedFileProvider.URI + attachment.getLong(0));
        attachment.close();

        Activity activity = compose(new Intent());
        final RecipientEditTextView to = (RecipientEditTextView) activity.findViewById(R.id.to);
        to.requestFocus();
        to.setText("Car");
        // The cursor goes after the three typed characters, so the field treats "Car" as the token
        // being completed.
        to.setSelection(3);
        // the typed token, as the field hands it to its suggestions
        ((android.widget.Filterable) to.getAdapter()).getFilter().filter("Car");
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ListAdapter suggestions = to.getAdapter();
                // Only the first suggestion is checked, and it is the one selected below.
                return suggestions.getCount() > 0 && suggestions.getItem(0).toString().contains("carla.diaz@example.com");
            }
        });
        to.showDropDown();
        // Idling lets the drop-down list fill before a row is selected and completed into a
        // recipient.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        to.setListSelection(0);
        to.performCompletion();
        type(activity, R.id.subject, "Office plants");
        type(activity, R.id.content, "Shall we get some?");

        // The read permission is granted before the attach action, which must then start a picker
        // for result; its intent is answered on the next line.
        shadowOf(activity).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        shadowOf(activity).clickMenuItem(R.id.add_attachment);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(file));
        shadowOf(activity).clickMenuItem(R.id.send);
        // the outbox resend that the send's own connection starts, run before the screen has the send's result
        new SendLocalDocumentsTask(context).execute().get();
        // Exactly one sent copy: the send and the outbox resend together must not deliver the mail
        // twice.
        assertEquals(1, agentMails("Office plants", "($Sent)").size());
        JSONObject sent = agentMail("Office plants", "($Sent)");
        assertTrue(sent.toString(), sent.getString("To").contains("carla.diaz@example.com"));
        // The attachment must reach the agent byte for byte; it is decoded as UTF-8 to compare
        // with the budget text.
        assertEquals("Travel 1200\nOffice 800\n", new String(DesktopAgent.content(sent.getJSONArray("Attachments").getJSONObject(0)), "UTF-8"));
    }

    @Test
    public void aReplyQuotesItsParentWithItsSender() throws Exception {
        MailDetails parent = DataService.getInstance(context).loadMail(mailDb, "M002", true, false);
        Activity activity = compose(new Intent().putExtra(MailComposeFragment.PARENT_MESSAGE, parent)
                .putExtra(MailComposeFragment.PARENT_TYPE, MailComposeFragment.REPLY));
        assertEquals("Re: Lunch on Friday", ((EditText) activity.findViewById(R.id.subject)).getText().toString());
        assertTrue(((EditText) activity.findViewById(R.id.to)).getText().toString().contains("carla.diaz@example.com"));
        // The quote is shown in a WebView, so its text is read from the shadow's last
        // loadDataWithBaseURL call.
        String quote = shadowOf((android.webkit.WebView) activity.findViewById(R.id.quoted_text)).getLastLoadDataWithBaseURL().data;
        assertTrue(quote, quote.contains("lunch on friday"));
        shadowOf(activity).clickMenuItem(R.id.send);
        waitForAgentMail("Re: Lunch on Friday", "($Sent)");
        // The sender line is HTML, with the address's angle brackets escaped as entities.
        assertTrue(agentMail("Re: Lunch on Friday", "($Sent)").getString("Html").contains("<b>From:</b> \"Carla Diaz\" &lt;carla.diaz@example.com&gt;"));
    }

    @Test
    public void aDraftIsSavedAndReopened() throws Exception {
        Activity activity = compose(new Intent());
        type(activity, R.id.to, "dev.patel@example.com");
        type(activity, R.id.subject, "Plan for March");
        type(activity, R.id.content, "Rooms first, then <the menu>.");
        // Leaving an edited form saves it, and the test waits for it in the agent's Drafts folder.
        activity.onBackPressed();
        waitForAgentMail("Plan for March", "($Drafts)");

        // tapped in the Drafts folder's list
        LotusDBView drafts = new LotusDBView(mailDb.getId(), "($Drafts)", "Draft", 1, false);
        // The view needs the id of the stored "($Drafts)" row so the loaded list rows belong to
        // it.
        drafts.setId(viewId("($Drafts)"));
        DataService.getInstance(context).loadMailList(mailDb, drafts, true, 0);
        // Finds the local row of the draft by the unid the agent gave it.
        Cursor row = context.getContentResolver().query(MailTable.CONTENT_URI, MailTable.PROJECTION, "unid=?",
                new String[]{agentMail("Plan for March", "($Drafts)").getString("Unid")}, null);
        row.moveToFirst();
        MailListActivity list = Robolectric.buildActivity(MailListActivity.class, new Intent().putExtra("lotusDbId", mailDb.getId())).setup().get();
        list.changeView(drafts);
        list.showMail(MailDetails.build(row));
        row.close();
        // The compose screen is built from the intent the list started, so the test follows the
        // app's own path from the list row.
        final Activity reopened = Robolectric.buildActivity(MailComposeActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The body must come back literally, with "<the menu>" not treated as markup.
                return ((EditText) reopened.findViewById(R.id.content)).getText().toString().equals("Rooms first, then <the menu>.");
            }
        });
        assertTrue(((EditText) reopened.findViewById(R.id.to)).getText().toString().contains("dev.patel@example.com"));
        shadowOf(reopened).clickMenuItem(R.id.send);
        waitForAgentMail("Plan for March", "($Sent)");
        // trim() drops any whitespace the agent adds around the body.
        assertEquals("Rooms first, then <the menu>.", agentMail("Plan for March", "($Sent)").getString("Body").trim());
    }

    @Test
    public void aMailtoLinkOpensComposeInTheMainMailDatabase() {
        Activity chooser = Robolectric.buildActivity(com.dalvavik.mynotes.ui.ChoseMailboxActivity.class,
                new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:bella.ng@example.com?subject=Hello"))).setup().get();
        // The mailto link must lead straight to compose in the main mail database, carrying
        // address and subject in the MESSAGE extra.
        Intent compose = shadowOf(chooser).getNextStartedActivity();
        assertEquals(MailComposeActivity.class.getName(), compose.getComponent().getClassName());
        // getLongExtra falls back to 0 when the extra is missing, which cannot equal a stored id.
        assertEquals(mailDb.getId(), compose.getLongExtra("lotusDbId", 0));
        MailDetails message = (MailDetails) compose.getSerializableExtra(MailComposeFragment.MESSAGE);
        assertEquals("bella.ng@example.com", message.getToList().get(0).getMailAddress());
        assertEquals("Hello", message.getSubject());
    }

    @Test
    public void aTextSharedIntoTheAppOpensCompose() {
        Activity chooser = Robolectric.buildActivity(com.dalvavik.mynotes.ui.ChoseMailboxActivity.class,
                new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_SUBJECT, "A link")
                        .putExtra(Intent.EXTRA_TEXT, "https://example.com/page")).setup().get();
        Intent compose = shadowOf(chooser).getNextStartedActivity();
        assertEquals(MailComposeActivity.class.getName(), compose.getComponent().getClassName());
        MailDetails message = (MailDetails) compose.getSerializableExtra(MailComposeFragment.MESSAGE);
        assertEquals("A link", message.getSubject());
        // the signature on a line of its own
        assertTrue(message.getBodyText(), message.getBodyText().startsWith("https://example.com/page\n"));
    }

    @Test
    public void anEmptyRecipientFieldIsRefused() {
        Activity activity = compose(new Intent());
        type(activity, R.id.subject, "Nobody");
        shadowOf(activity).clickMenuItem(R.id.send);
        // The toast's text is checked literally, so changing that message breaks this assertion.
        assertEquals("Empty recipient", ShadowToast.getTextOfLatestToast());
        // A refused send leaves the form open.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aMailLeftInTheOutboxWhileTheAgentIsDownIsSentOnceItIsBack() throws Exception {
        // With the agent stopped the send fails, and the mail must stay in the local outbox.
        DesktopAgent.stop();
        Activity activity = compose(new Intent());
        type(activity, R.id.to, "ben.ortiz@example.com");
        type(activity, R.id.subject, "Offline note");
        // The fragment is captured before sending so its private "message" field can be read by
        // reflection afterwards.
        final android.support.v4.app.Fragment fragment = ((android.support.v4.app.FragmentActivity) activity).getSupportFragmentManager().getFragments().get(0);
        shadowOf(activity).clickMenuItem(R.id.send);
        // the failed send hands the mail back to the screen, and the outbox keeps it
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                if (org.robolectric.util.ReflectionHelpers.getField(fragment, "message") == null) {
                    return false;
                }
                // An outbox row is one with this subject in "data1" and no unid yet, meaning the
                // agent has not taken it.
                Cursor outbox = context.getContentResolver().query(com.dalvavik.mynotes.data.provider.table.MailTable.CONTENT_URI,
                        new String[]{"_id"}, "data1=? AND unid IS NULL", new String[]{"Offline note"}, null);
                // Exactly one such row: the failed send must neither drop the mail nor store it
                // twice.
                boolean left = outbox.getCount() == 1;
                outbox.close();
                return left;
            }
        });

        // a second mail database, listed first, without an outbox: the mail goes through its own database
        Cursor stored = context.getContentResolver().query(LotusDBTable.CONTENT_URI, LotusDBTable.PROJECTION, null, null, null);
        List<LotusDB> databases = new ArrayList<LotusDB>();
        for (stored.moveToFirst(); !stored.isAfterLast(); stored.moveToNext()) {
            databases.add(LotusDB.build(stored));
        }
        stored.close();
        LotusDB archive = LotusDB.build(new JSONObject().put("ReplicaID", "ARCHIVE").put("DbTitle", "Archive").put("DbType", "Mail"));
        // -1 is the id given to the new entry before it is inserted with the rows read back.
        archive.setId(-1);
        databases.add(archive);
        // The stored databases and the archive are written back in one bulk insert.
        context.getContentResolver().bulkInsert(LotusDBTable.CONTENT_URI, LotusDBTable.contentValues(databases, true));

        DesktopAgent.start();
        // Restarting the agent and launching the app is what must trigger the outbox send, with no
        // further user action.
        Robolectric.buildActivity(AppLauncher.class).setup();
        waitForAgentMail("Offline note", "($Sent)");
    }
}
