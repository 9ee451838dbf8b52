/*
 * Copies contacts from selected contact databases into the device contacts under one account, as a
 * platform sync adapter. The service creates a single shared adapter under a lock and hands its
 * binder to the framework. Each sync run calls the public syncContacts, which picks the databases
 * named in the saved sync config. The private overload then loads contacts from each database's
 * first view and writes them through ContactManager. Two preference values carry state between
 * runs: "contactsSyncMarker" feeds incremental loads, and "contactsSyncCount" decides whether a
 * full sync runs and deletes contacts no longer found.
 */
package com.dalvavik.mynotes.sync.contacts;

import android.accounts.Account;
import android.app.Service;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.dalvavik.mynotes.data.Preferences;
import com.dalvavik.mynotes.data.data.LotusDB;
import com.dalvavik.mynotes.data.data.LotusDBView;
import com.dalvavik.mynotes.data.data.RawContact;
import com.dalvavik.mynotes.data.provider.table.LotusDBTable;
import com.dalvavik.mynotes.data.provider.table.LotusDBViewTable;
import com.dalvavik.mynotes.data.service.DataService;
import com.dalvavik.mynotes.util.LotusUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SyncService extends Service {

    /**
     * One adapter is shared by every instance of the service. It is created in onCreate and read
     * in onBind, so onBind depends on onCreate having run first.
     */
    private static SyncAdapter sSyncAdapter = null;
    private static final Object sSyncAdapterLock = new Object();

    @Override
    public void onCreate() {
        super.onCreate();
        // The lock stops two concurrent onCreate calls from each building an adapter.
        synchronized (sSyncAdapterLock) {
            if (sSyncAdapter == null) {
                sSyncAdapter = new SyncAdapter(getApplicationContext());
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return sSyncAdapter.getSyncAdapterBinder();
    }

    private class SyncAdapter extends AbstractThreadedSyncAdapter {

        private final Context mContext;

        public SyncAdapter(Context context) {
            // Passing true asks the base class to auto-initialize the adapter's syncable state for
            // the account.
            super(context, true);
            mContext = context.getApplicationContext();
        }

        @Override
        public void onPerformSync(Account account, Bundle extras, String authority,
                                  ContentProviderClient provider, SyncResult syncResult) {
            // Any failure, runtime errors included, is logged and counted as an I/O error in the
            // result, so the framework records a failed run instead of the process crashing.
            try {
                syncContacts(mContext, account);
            } catch (Throwable e) {
                Log.d("MyNotes", e.getLocalizedMessage(), e);
                syncResult.stats.numIoExceptions++;
            }
        }
    }

    /**
     * Keeps only rows that LotusUtils.isContactDatabase accepts and whose replica id is in the
     * sync config. With an empty config the list passed on is empty, yet a full sync still runs
     * and then deletes every contact it finds for the account.
     */
    public static void syncContacts(Context context, Account account) throws IOException {
        List<LotusDB> lotusDBs = new ArrayList<>();
        Cursor cursor = context.getContentResolver().query(LotusDBTable.CONTENT_URI,
                LotusDBTable.PROJECTION, null, null, null);
        // On an empty cursor moveToFirst leaves it after the last row, so the loop body is
        // skipped.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            lotusDBs.add(LotusDB.build(cursor));
            cursor.moveToNext();
        }
        cursor.close();
        List<String> syncReplicaIds = Preferences.getSyncConfig(context);
        List<LotusDB> lotusDBsForSync = new ArrayList<>();
        for (LotusDB lotusDB : lotusDBs) {
            if (!LotusUtils.isContactDatabase(lotusDB)) {
                continue;
            }
            if (syncReplicaIds.contains(lotusDB.getReplicaId())) {
                lotusDBsForSync.add(lotusDB);
            }
        }

        syncContacts(context, account, lotusDBsForSync);
    }

    private static void syncContacts(Context context, Account account, List<LotusDB> lotusDBs) throws IOException {
        DataService dataService = DataService.getInstance(context);
        long sinceMarker = Preferences.getLong(context, "contactsSyncMarker", 0);
        ContactManager.ensureAccountContactsVisible(context, account);
        List<RawContact> unseenContacts = new ArrayList<>();
        long sinceCount = Preferences.getLong(context, "contactsSyncCount", 0);
        // a full sync (which also removes stale contacts) runs at most once a week
        boolean isFullSync = sinceCount + 7*24*60*60*1000 < System.currentTimeMillis();
        if (isFullSync) {
            // On a full sync every contact of the account starts as unseen. Each database's loaded
            // contacts are struck off this list, and whatever remains is deleted at the end.
            unseenContacts = ContactManager.getAllContacts(context, account);
        }
        long newSinceMarker = sinceMarker;
        for (LotusDB lotusDB : lotusDBs) {
            // Each database gets its own contact group, keyed by replica id and titled with the
            // database title.
            long groupId = ContactManager.ensureSampleGroupExists(context, account, lotusDB.getReplicaId(), lotusDB.getTitle());

            List<RawContact> contactList = new ArrayList<>();
            List<LotusDBView> viewList = new ArrayList<>();

            Cursor cursor = context.getContentResolver().query(LotusDBViewTable.CONTENT_URI,
                    LotusDBViewTable.PROJECTION, "lotusDBId=?", new String[]{String.valueOf(lotusDB.getId())},
                    "position ASC");
            // Views stored locally are used in position order. Only when none are stored is the
            // database config fetched through DataService and its views used instead.
            try {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        viewList.add(LotusDBView.build(cursor));
                        cursor.moveToNext();
                    }
                } else {
                    viewList = ((LotusDB) dataService.loadDBConfig(lotusDB, false, 0, 1).second).getViews();
                }
            } finally {
                cursor.close();
            }

            if (viewList != null && viewList.size() > 0) {
                // Only the first view supplies contacts. A full sync loads from 0 to get
                // everything, otherwise only what changed since the stored marker. With no views
                // contactList stays empty, so nothing is struck off for this database.
                contactList = dataService.loadContacts(lotusDB, viewList.get(0).getName(), isFullSync ? 0 : sinceMarker);
            }

            // After removing at index i, i is stepped back so the element that shifted into slot i
            // is still checked. Matching relies on RawContact equality.
            for (int i = 0; i < unseenContacts.size(); i++) {
                if (contactList.contains(unseenContacts.get(i))) {
                    unseenContacts.remove(i);
                    i--;
                }
            }

            // The marker is threaded through the databases: each updateContacts call gets the
            // value returned by the previous one, and only the final value is stored.
            newSinceMarker = ContactManager.updateContacts(context, account.name, contactList, groupId, newSinceMarker);
        }
        Preferences.putLong(context, "contactsSyncMarker", newSinceMarker);
        if (isFullSync) {
            // Only a full sync refreshes the value that decides when the next full sync is due.
            Preferences.putLong(context, "contactsSyncCount", newSinceMarker);
        }

        // Deletion waits until every database is processed, so a contact found in any selected
        // database survives.
        if (unseenContacts.size() > 0 && isFullSync) {
            ContactManager.deleteContacts(context, unseenContacts);
        }
    }
}
