package com.dalvavik.mynotes;

import android.content.Context;
import android.os.Looper;

import com.dalvavik.mynotes.data.Preferences;
import com.dalvavik.mynotes.data.provider.DataProvider;
import com.dalvavik.mynotes.data.service.DataService;
import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import agent.DesktopAgent;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of a start: the agent running, and the providers the platform would create
 * from the manifest before the app.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class UiTest {

    protected static final String CUSTOMER_ID = "20481357";
    protected static final String PASSWORD = "blue-harbor-7";

    protected Context context;

    @Before
    public void startHost() throws Exception {
        // each test is a new process to the app: no file cache kept from another one
        org.robolectric.util.ReflectionHelpers.setStaticField(com.dalvavik.mynotes.data.cache.LotusFileCacheImpl.class, "instance", null);
        org.robolectric.util.ReflectionHelpers.setStaticField(DataService.class, "instance", null);
        DesktopAgent.start();
        Robolectric.setupContentProvider(DataProvider.class, DataProvider.AUTHORITY);
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.dalvavik.mynotes.firebaseinitprovider");
        context = RuntimeEnvironment.getApplication();
    }

    /**
     * The background tasks a test started land within it, not in the next test of the same JVM.
     */
    @org.junit.After
    public void settle() throws Exception {
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    /**
     * Runs the main looper, for the background tasks' results, until the condition holds; the
     * looper's clock goes on with the time waited; a minute at most, for a slow machine. The
     * condition is checked under the agent's lock, so it never reads the agent's data while a
     * request changes it.
     */
    protected static void waitUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 3000; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            synchronized (DesktopAgent.class) {
                if (condition.call()) {
                    return;
                }
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }

    /** The stored database of the type (the enum name of LotusDB.DBType). */
    protected com.dalvavik.mynotes.data.data.LotusDB database(String type) {
        android.database.Cursor cursor = context.getContentResolver().query(com.dalvavik.mynotes.data.provider.table.LotusDBTable.CONTENT_URI,
                com.dalvavik.mynotes.data.provider.table.LotusDBTable.PROJECTION, "dbType=?", new String[]{type}, null);
        cursor.moveToFirst();
        com.dalvavik.mynotes.data.data.LotusDB db = com.dalvavik.mynotes.data.data.LotusDB.build(cursor);
        cursor.close();
        return db;
    }

    /** The stored view (folder) of that name. */
    protected long viewId(String name) {
        android.database.Cursor cursor = context.getContentResolver().query(com.dalvavik.mynotes.data.provider.table.LotusDBViewTable.CONTENT_URI,
                new String[]{"_id"}, "name=?", new String[]{name}, null);
        cursor.moveToFirst();
        long id = cursor.getLong(0);
        cursor.close();
        return id;
    }

    /** The action bar's drop-down. */
    protected static android.widget.Spinner barDropDown(android.app.Activity activity) {
        android.view.ViewGroup bar = (android.view.ViewGroup) activity.findViewById(R.id.action_bar);
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof android.widget.Spinner) {
                return (android.widget.Spinner) bar.getChildAt(i);
            }
        }
        return null;
    }

    /** A row of the drop-down's open list reads on the list's own background (native graphics). */
    protected static void assertItsListReads(android.widget.Spinner dropDown) {
        android.graphics.Bitmap popup = android.graphics.Bitmap.createBitmap(48, 48, android.graphics.Bitmap.Config.ARGB_8888);
        dropDown.getPopupBackground().setBounds(0, 0, 48, 48);
        dropDown.getPopupBackground().draw(new android.graphics.Canvas(popup));
        android.widget.TextView row = (android.widget.TextView) dropDown.getAdapter().getDropDownView(0, null, dropDown).findViewById(R.id.title);
        assertTrue(Math.abs(android.graphics.Color.luminance(row.getCurrentTextColor()) - android.graphics.Color.luminance(popup.getPixel(24, 24))) > 0.5f);
    }

    /** The account as pairing leaves it, with the agent's databases stored. */
    protected void paired() throws Exception {
        Preferences.saveServiceConfig(context, PASSWORD, CUSTOMER_ID, java.util.Arrays.asList("127.0.0.1"),
                DataService.getInstance(context).pairDevice(null, 1L, CUSTOMER_ID, java.util.Arrays.asList("127.0.0.1"), PASSWORD));
        DataService.getInstance(context).loadDatabases();
    }

    /** The workspace screen, once its four tiles are laid out. */
    protected AppLauncher workspace() throws Exception {
        AppLauncher launcher = Robolectric.buildActivity(AppLauncher.class).setup().get();
        final ca.lanteria.mobile.pageddragdropgrid.PagedDragDropGrid grid =
                (ca.lanteria.mobile.pageddragdropgrid.PagedDragDropGrid) launcher.findViewById(R.id.list);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return grid.getChildCount() == 4;
            }
        });
        return launcher;
    }
}
