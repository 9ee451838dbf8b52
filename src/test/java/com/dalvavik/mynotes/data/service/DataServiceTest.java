/*
 * Exercises DataService against the DesktopAgent, with DataProvider registered so that the rows
 * the service writes can be read back through the content resolver. Each test first calls paired()
 * to store the account, then drives the service and checks both what it returns and what it leaves
 * in the database and view tables. The singleton is cleared in setUp, so every test gets a service
 * built on that test's application.
 */
package com.dalvavik.mynotes.data.service;

import android.content.Context;
import android.database.Cursor;

import com.dalvavik.mynotes.data.Preferences;
import com.dalvavik.mynotes.data.data.LotusDB;
import com.dalvavik.mynotes.data.provider.DataProvider;
import com.dalvavik.mynotes.data.provider.table.LotusDBTable;
import com.dalvavik.mynotes.data.provider.table.LotusDBViewTable;
import com.dalvavik.mynotes.data.transfer.ServerErrorException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import agent.DesktopAgent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class DataServiceTest {

    static final String CUSTOMER_ID = "20481357";
    static final String PASSWORD = "blue-harbor-7";

    private Context context;
    private DataService service;

    @Before
    public void setUp() throws Exception {
        // Runs before each test; the counts asserted below, such as four databases and seven
        // views, are what the agent serves for CUSTOMER_ID.
        DesktopAgent.start();
        // Registers DataProvider under its authority so that queries on LotusDBTable and
        // LotusDBViewTable URIs reach it, both here and in the service.
        Robolectric.setupContentProvider(DataProvider.class, DataProvider.AUTHORITY);
        context = RuntimeEnvironment.getApplication();
        // each test is a new process to the app: a new service for its application
        org.robolectric.util.ReflectionHelpers.setStaticField(DataService.class, "instance", null);
        service = DataService.getInstance(context);
    }

    /** What pairing leaves behind (ConnectDeviceFragment): the account, its databases, a changed network. */
    private void paired() {
        Preferences.putString(context, Preferences.CUSTOMER_ID, CUSTOMER_ID);
        Preferences.putString(context, Preferences.PASSWORD, PASSWORD);
        Preferences.putString(context, Preferences.LOCAL_ADDRESS, "127.0.0.1");
        // Set true here so that a test can show a successful request clears it.
        Preferences.putBoolean(context, Preferences.NETWORK_CHANGED, true);
        Preferences.putBoolean(context, Preferences.HAS_SUBSCRIPTION, false);
    }

    private List<LotusDB> storedDatabases() {
        // Ordered by _id, so index 0 is the first database stored; the tests treat it as the mail
        // database.
        Cursor cursor = context.getContentResolver().query(LotusDBTable.CONTENT_URI, LotusDBTable.PROJECTION, null, null, "_id");
        List<LotusDB> databases = new ArrayList<LotusDB>();
        while (cursor.moveToNext()) {
            databases.add(LotusDB.build(cursor));
        }
        cursor.close();
        return databases;
    }

    private List<String> storedViewNames(LotusDB db) {
        // Reads only the name column for one database, ordered by its position column, so the
        // result can be compared with an expected order.
        Cursor cursor = context.getContentResolver().query(LotusDBViewTable.CONTENT_URI, new String[]{"name"},
                "lotusDBId=?", new String[]{String.valueOf(db.getId())}, "position");
        List<String> names = new ArrayList<String>();
        while (cursor.moveToNext()) {
            names.add(cursor.getString(0));
        }
        cursor.close();
        return names;
    }

    @Test
    public void aRequestAfterPairingReachesTheAgentWithoutASubscription() throws Exception {
        paired();
        // The default passed is true, so this passes only if the flag was written false, not if it
        // is merely absent.
        assertEquals(4, service.loadDatabases().size());
        assertFalse(Preferences.getBoolean(context, Preferences.NETWORK_CHANGED, true));
    }

    @Test
    public void databasesAreLoadedOnceAndKeepTheirLayout() throws Exception {
        paired();
        service.loadDatabases();
        LotusDB mail = storedDatabases().get(0);
        mail.setPage(0);
        mail.setPosition(3);
        // the workspace's layout save, with the mail database alone left on it
        context.getContentResolver().bulkInsert(LotusDBTable.CONTENT_URI, LotusDBTable.contentValues(Arrays.asList(mail), true));

        // With the saved layout holding one database, a second load adds none, and the table keeps
        // that single row rather than being refilled with four.
        assertEquals(0, service.loadDatabases().size());
        assertEquals(1, storedDatabases().size());

        // After changeDatabases names the mail database, the next load returns it (1), and the
        // saved position 3 survives the reload.
        service.changeDatabases(Arrays.asList(mail));
        assertEquals(1, service.loadDatabases().size());
        assertEquals(3, storedDatabases().get(0).getPosition());
    }

    @Test
    public void theConfigurationStoresTheViewsAndBuildVersion() throws Exception {
        paired();
        service.loadDatabases();
        LotusDB mail = storedDatabases().get(0);
        // The call with 0 and 5 reports true in first, while the call with 5 alone reports false;
        // afterwards the stored views are these seven, in position order.
        assertTrue(service.loadDBConfig(mail, false, 0, 5).first);
        assertFalse(service.loadDBConfig(mail, false, 5).first);
        assertEquals(Arrays.asList("($Inbox)", "($Drafts)", "($Sent)", "($All)", "($JunkMail)", "($SoftDeletions)", "Projects"),
                storedViewNames(mail));
        // The build version is written onto the stored database row and is read back here through
        // a fresh query.
        assertEquals(901, storedDatabases().get(0).getBuildVersion());
    }

}
