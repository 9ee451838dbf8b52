/*
 * Defines the SQLite schema for the local cache database and rebuilds it whenever the version
 * changes. onCreate runs one CREATE TABLE per table: database entries, their views, documents,
 * nested categories, attachments, calendar times, and two link tables joining documents to views
 * and to categories. onUpgrade does not migrate data. It lists every table in sqlite_master, drops
 * each one and calls onCreate again, so a version bump discards all cached rows.
 */
package com.dalvavik.mynotes.data.provider;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dalvavik.mynotes.data.provider.table.AttachmentTable;

import java.util.ArrayList;
import java.util.List;

public class DatabaseOpenHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "MyNotesCache.db";

    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on the next open, which wipes and
     * recreates the whole schema.
     */
    private static final int DATABASE_VERSION = 9;

    public DatabaseOpenHelper(final Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
        // UNIQUE(replicaId, dbType) lets the same replica appear once per type; page and position
        // default to -1.
        db.execSQL("CREATE TABLE lotusDB(_id INTEGER PRIMARY KEY AUTOINCREMENT, replicaId TEXT NOT NULL, title TEXT, originalTitle TEXT, dbType TEXT NOT NULL, mainMailDb INTEGER, owner TEXT, unread INTEGER, documentCount INTEGER, path TEXT, location TEXT, size INTEGER, accessLevel INTEGER, buildVersion INTEGER, page INTEGER DEFAULT(-1), position INTEGER DEFAULT(-1), UNIQUE(replicaId, dbType));");
        db.execSQL("CREATE TABLE lotusDBView(_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, type TEXT NOT NULL, generated INTEGER, position INTEGER, unreadCount INTEGER, local INTEGER, lotusDBId INTEGER REFERENCES lotusDB(_id) ON DELETE CASCADE, UNIQUE(lotusDBId, name, type));");
        // A document is identified by unid within its documentType, so the same unid can exist
        // once per type.
        db.execSQL("CREATE TABLE document(_id INTEGER PRIMARY KEY AUTOINCREMENT, unid TEXT, documentType INTEGER, unreaded INTEGER, signed INTEGER DEFAULT(0), encrypted INTEGER DEFAULT(0), modified INTEGER, data1 TEXT, data2 TEXT, data3 TEXT, data4 INTEGER, data5 TEXT, data6 TEXT, data7 TEXT, data8 TEXT, data9 TEXT, data10 TEXT, data11 TEXT, data12 TEXT, data13 TEXT, data14 TEXT, data15 TEXT, data16 TEXT, data17 INTEGER, data18 INTEGER, data19 INTEGER, data20 INTEGER, data21 INTEGER, data22 TEXT, data23 TEXT, data24 TEXT, data25 TEXT, position INTEGER, UNIQUE(documentType, unid));");
        // parentCategory points back into category, so categories form a tree under a view, and
        // deleting a parent cascades to its children.
        db.execSQL("CREATE TABLE category(_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, position INTEGER, type TEXT, childCount INTEGER, parentCategory INTEGER REFERENCES category(_id) ON DELETE CASCADE, viewId INTEGER REFERENCES lotusDBView(_id) ON DELETE CASCADE, UNIQUE(name, parentCategory, viewId));");
        // The attachment schema lives in AttachmentTable, next to the column names and helpers
        // that read and write it.
        db.execSQL(AttachmentTable.CREATE);
        db.execSQL("CREATE TABLE calendarTime(_id INTEGER PRIMARY KEY AUTOINCREMENT, allDay INTEGER, startDate INTEGER, endDate INTEGER, instanceDate TEXT, documentId INTEGER REFERENCES document(_id) ON DELETE CASCADE);");
        // The link tables have no _id column; the UNIQUE pair keeps a document from being linked
        // twice to the same view or category.
        db.execSQL("CREATE TABLE documentView(documentId INTEGER REFERENCES document(_id) ON DELETE CASCADE, viewId INTEGER REFERENCES lotusDBView(_id) ON DELETE CASCADE, position INTEGER, UNIQUE(documentId, viewId));");
        db.execSQL("CREATE TABLE documentCategory(documentId INTEGER REFERENCES document(_id) ON DELETE CASCADE, categoryId INTEGER REFERENCES category(_id) ON DELETE CASCADE, position INTEGER, UNIQUE(documentId, categoryId));");
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        final List<String> tables = new ArrayList<>();
        // Column 1 of sqlite_master is the object name, and the query lists every table, including
        // ones onCreate did not make.
        final Cursor c = db
                .rawQuery("SELECT * FROM sqlite_master WHERE type='table';", null);
        c.moveToFirst();
        while (!c.isAfterLast()) {
            final String name = c.getString(1);
            // android_metadata and sqlite_sequence are internal tables kept by Android and by
            // SQLite for AUTOINCREMENT, so they are skipped rather than dropped.
            if (!name.equals("android_metadata") && !name.equals("sqlite_sequence")) {
                tables.add(name);
            }
            c.moveToNext();
        }
        c.close();

        for (final String table : tables) {
            db.execSQL("DROP TABLE IF EXISTS " + table);
        }
        // Recreating after the drops yields the same schema as a fresh install, whatever
        // oldVersion was.
        onCreate(db);
    }

}
