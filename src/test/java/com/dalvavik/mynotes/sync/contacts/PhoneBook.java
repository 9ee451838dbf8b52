/*
 * Serves the contacts provider's raw_contacts, data, groups and settings URIs from an in-memory
 * SQLite database, so contact sync code can run on the host. A UriMatcher turns each URI into a
 * code, and table() maps that code to a base table for writes. Queries on raw contacts and data
 * instead go to views that add contact_id and, for data, the owning raw contact's sourceid and
 * account. Single-row URIs narrow the selection to their id, and deleting one raw contact also
 * deletes its data rows.
 */
package com.dalvavik.mynotes.sync.contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract;

/**
 * Stand-in for the phone's contacts provider, which Robolectric, the host, doesn't have: raw
 * contacts with their data rows, groups and account settings, each contact its own aggregate.
 */
public class PhoneBook extends ContentProvider {

    /**
     * Codes for the six URI shapes; the collection and single-row forms of a type share a table.
     */
    private static final int RAW_CONTACTS = 1, RAW_CONTACT = 2, DATA = 3, DATUM = 4, GROUPS = 5, SETTINGS = 6;
    /**
     * Unmatched URIs give NO_MATCH, which table() sends to its default branch, settings.
     */
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(ContactsContract.AUTHORITY, "raw_contacts", RAW_CONTACTS);
        MATCHER.addURI(ContactsContract.AUTHORITY, "raw_contacts/#", RAW_CONTACT);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data", DATA);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data/#", DATUM);
        MATCHER.addURI(ContactsContract.AUTHORITY, "groups", GROUPS);
        MATCHER.addURI(ContactsContract.AUTHORITY, "settings", SETTINGS);
    }

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // A null name makes the helper open an in-memory database, new for each provider instance;
        // it is version 1 with an empty onUpgrade.
        db = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE raw_contacts(_id INTEGER PRIMARY KEY, account_name TEXT, account_type TEXT, sourceid TEXT, version INTEGER DEFAULT 1, deleted INTEGER DEFAULT 0)");
                StringBuilder data = new StringBuilder("CREATE TABLE data_rows(_id INTEGER PRIMARY KEY, raw_contact_id INTEGER, mimetype TEXT, is_primary INTEGER DEFAULT 0, is_super_primary INTEGER DEFAULT 0");
                // Adds data1 to data14 as TEXT and data15 as BLOB, the fifteen generic data
                // columns.
                for (int i = 1; i <= 15; i++) {
                    data.append(", data").append(i).append(i == 15 ? " BLOB" : " TEXT");
                }
                db.execSQL(data.append(')').toString());
                // Queries on data read this view, in which each row gets its raw contact's
                // sourceid and account, plus a contact_id equal to raw_contact_id, since every raw
                // contact is its own contact.
                db.execSQL("CREATE VIEW data AS SELECT data_rows.*, raw_contacts.sourceid AS sourceid, raw_contact_id AS contact_id, account_type, account_name FROM data_rows JOIN raw_contacts ON raw_contacts._id=raw_contact_id");
                // Raw contact queries read this view, which adds a contact_id equal to _id.
                db.execSQL("CREATE VIEW contact_raw AS SELECT *, _id AS contact_id FROM raw_contacts");
                db.execSQL("CREATE TABLE groups(_id INTEGER PRIMARY KEY, account_name TEXT, account_type TEXT, sourceid TEXT, title TEXT, group_visible INTEGER, should_sync INTEGER)");
                db.execSQL("CREATE TABLE settings(account_name TEXT, account_type TEXT, ungrouped_visible INTEGER, should_sync INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase();
        return true;
    }

    /**
     * Returns only base tables, since inserts, updates and deletes cannot go through the views.
     */
    private static String table(int match) {
        switch (match) {
            case RAW_CONTACTS:
            case RAW_CONTACT:
                return "raw_contacts";
            case DATA:
            case DATUM:
                return "data_rows";
            case GROUPS:
                return "groups";
            default:
                return "settings";
        }
    }

    private static String where(Uri uri, int match, String selection) {
        if (match == RAW_CONTACT || match == DATUM) {
            // Example: raw_contacts/7 with the selection deleted=0 becomes _id=7 AND (deleted=0);
            // the brackets keep an OR in the selection from widening the match past row 7.
            return "_id=" + ContentUris.parseId(uri) + (selection != null ? " AND (" + selection + ")" : "");
        }
        return selection;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int match = MATCHER.match(uri);
        // Reads go to the views for raw contacts and data, and to the table itself for groups and
        // settings.
        String from = match == DATA || match == DATUM ? "data" : match == RAW_CONTACTS || match == RAW_CONTACT ? "contact_raw" : table(match);
        return db.query(from, projection, where(uri, match, selection), selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Appends the new row's id to the URI with its query part removed; SQLiteDatabase.insert
        // returns -1 on failure, and that -1 then ends the URI.
        return ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), db.insert(table(MATCHER.match(uri)), null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = MATCHER.match(uri);
        return db.update(table(match), values, where(uri, match, selection), selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = MATCHER.match(uri);
        // Only a single raw contact URI cascades to its data rows; a delete on raw_contacts with a
        // selection leaves those rows in place.
        if (match == RAW_CONTACT) {
            db.delete("data_rows", "raw_contact_id=" + ContentUris.parseId(uri), null);
        }
        return db.delete(table(match), where(uri, match, selection), selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for any URI.
        return null;
    }
}
