/*
 * Runs contact sync end to end against the DesktopAgent, with PhoneBook registered as the phone's
 * contacts provider. Each test pairs the account and chooses one contacts database for sync.
 * syncFromTheWorkspace() starts a sync from the launcher's menu and waits until the sync marker is
 * set and the phone count has changed. The tests then read data rows by MIME type to check names,
 * phones and emails, edit the agent's JSON to check a later sync, open a synced contact through
 * its profile row, and check that adding the account from settings leads to pairing.
 */
package com.dalvavik.mynotes.sync.contacts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.widget.TextView;

import com.dalvavik.mynotes.AppLauncher;
import com.dalvavik.mynotes.R;
import com.dalvavik.mynotes.UiTest;
import com.dalvavik.mynotes.data.Preferences;
import com.dalvavik.mynotes.ui.contacts.ContactViewActivity;
import com.dalvavik.mynotes.util.Constants;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import agent.DesktopAgent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SyncTest extends UiTest {

    @Before
    public void choose() throws Exception {
        // Registered under ContactsContract.AUTHORITY, so ContactsContract URIs from both the sync
        // and the assertions reach PhoneBook.
        Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
        paired();
        // the contacts book chosen for sync in settings
        Preferences.saveSyncConfig(context, Arrays.asList("C1257A3B0033C0C3"));
    }

    private List<String> phoneBook(String mimeType) {
        List<String> values = new ArrayList<String>();
        // Reads DATA1 for one MIME type, sorted; for names, phones and emails that column holds
        // the display name, the number or the address.
        Cursor cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[]{ContactsContract.Data.DATA1},
                ContactsContract.Data.MIMETYPE + "=?", new String[]{mimeType}, ContactsContract.Data.DATA1);
        while (cursor.moveToNext()) {
            values.add(cursor.getString(0));
        }
        cursor.close();
        return values;
    }

    private void syncFromTheWorkspace() throws Exception {
        AppLauncher launcher = Robolectric.buildActivity(AppLauncher.class).setup().get();
        // Counted before the click, so the wait below ends only once the sync has changed the
        // phone rows.
        final int before = phoneBook(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE).size();
        // The click starts the sync, and its completion is detected by polling below.
        shadowOf(launcher).clickMenuItem(R.id.sync);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Requires both a stored marker and a changed phone count; in a phone book that
                // starts with no phones, any synced phone satisfies the second.
                return Preferences.getLong(context, "contactsSyncMarker", 0) > 0 && phoneBook(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE).size() != before;
            }
        });
    }

    @Test
    public void aSyncWritesTheAgentsContactsWithTheirPhonesAndEmails() throws Exception {
        syncFromTheWorkspace();
        assertTrue(phoneBook(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE).contains("Carla Diaz"));
        assertTrue(phoneBook(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE).contains("+1 555 0199"));
        assertTrue(phoneBook(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE).contains("carla@home.example"));
        // The account the sync adds is looked up by the app's account type.
        Account account = AccountManager.get(context).getAccountsByType("com.dalvavik.mynotes")[0];
        assertEquals("Ann Lee", account.name);
    }

    @Test
    public void aChangeAndADeletionOnTheAgentReachThePhoneBookOnTheNextSync() throws Exception {
        syncFromTheWorkspace();
        // Databases[3] is taken as the contacts database chosen in choose(); its Documents are
        // edited in place so that the next request to the agent sees the changes.
        JSONArray contacts = DesktopAgent.account(CUSTOMER_ID).getJSONArray("Databases").getJSONObject(3).getJSONArray("Documents");
        JSONObject dev = contacts.getJSONObject(2);
        // One contact's phones become a single Mobile entry and its LastModified moves forward, so
        // the next sync treats it as changed and its old number must go.
        dev.put("Phones", new JSONArray().put(new JSONArray().put("Mobile").put("+1 555 0333"))).put("LastModified", "20261210T100000Z");
        // The next contact is flagged Deleted, with a newer LastModified, so its name must leave
        // the phone book.
        contacts.getJSONObject(3).put("Deleted", true).put("LastModified", "20261211T100000Z");

        Account account = AccountManager.get(context).getAccountsByType("com.dalvavik.mynotes")[0];
        // Called directly with the account rather than through the launcher, so the changes must
        // be picked up by a second sync.
        SyncService.syncContacts(context, account);
        List<String> phones = phoneBook(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
        assertTrue(phones.contains("+1 555 0333"));
        assertTrue(!phones.contains("+1 555 0103"));
        assertTrue(!phoneBook(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE).contains("Bella Ng"));
    }

    @Test
    public void aSyncedContactOpensFromThePhonesContactsApp() throws Exception {
        syncFromTheWorkspace();
        // Picks the profile row whose raw contact also has a data1 equal to the name; the subquery
        // runs against the data view.
        Cursor row = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[]{ContactsContract.Data._ID},
                ContactsContract.Data.MIMETYPE + "=? AND " + ContactsContract.Data.RAW_CONTACT_ID + " IN (SELECT raw_contact_id FROM data WHERE data1=?)",
                new String[]{Constants.CONTACTS_MIME_PROFILE, "Carla Diaz"}, null);
        row.moveToFirst();
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(
                ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, row.getLong(0)), Constants.CONTACTS_MIME_PROFILE);
        row.close();
        // resolveActivity checks that the manifest routes a view of this MIME type to
        // ContactViewActivity.
        assertEquals(ContactViewActivity.class.getName(), context.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        // The screen fills in the name later, so the test waits for the name rather than reading
        // it at once.
        final ContactViewActivity screen = Robolectric.buildActivity(ContactViewActivity.class, view).setup().get();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "Carla Diaz".equals(((TextView) screen.findViewById(R.id.name)).getText().toString());
            }
        });
    }

    @Test
    public void addingTheAccountFromThePhonesSettingsOpensPairing() throws Exception {
        AuthenticatorService service = Robolectric.buildService(AuthenticatorService.class).create().get();
        // The authenticator is read from the service's field by reflection.
        android.accounts.AbstractAccountAuthenticator authenticator = org.robolectric.util.ReflectionHelpers.getField(service, "authenticator");
        // addAccount answers with a Bundle whose KEY_INTENT opens the pairing screen, rather than
        // adding an account itself.
        android.content.Intent pairing = authenticator.addAccount(null, com.dalvavik.mynotes.util.Constants.ACCOUNT_TYPE, null, null, null)
                .getParcelable(AccountManager.KEY_INTENT);
        assertEquals(com.dalvavik.mynotes.ui.ConnectDeviceActivity.class.getName(), pairing.getComponent().getClassName());
    }
}
