package com.dalvavik.mynotes.data.provider.table;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.dalvavik.mynotes.data.data.LotusDB;
import com.dalvavik.mynotes.data.provider.DataProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's databases as tiles of the workspace; a database is unique by replica id and type,
 * and page and position keep the user's layout.
 */
public class LotusDBTable {
    public static final String TABLE_NAME = "lotusDB";
    public static final Uri CONTENT_URI = Uri.parse("content://"
            + "com.dalvavik.mynotes.data" + '/' + TABLE_NAME);
    public static final String ID = "_id";
    public static final String REPLICA_ID = "replicaId";
    public static final String TITLE = "title";
    public static final String ORIGINAL_TITLE = "originalTitle";
    public static final String DB_TYPE = "dbType";
    public static final String MAIN_MAIL_DB = "mainMailDb";
    public static final String OWNER = "owner";
    public static final String UNREAD = "unread";
    public static final String DOCUMENT_COUNT = "documentCount";
    public static final String PATH = "path";
    public static final String LOCATION = "location";
    public static final String SIZE = "size";
    public static final String ACCESS_LEVEL = "accessLevel";
    public static final String BUILD_VERSION = "buildVersion";
    public static final String PAGE = "page";
    public static final String POSITION = "position";

    public static final String[] PROJECTION = {
            ID, REPLICA_ID, TITLE, ORIGINAL_TITLE, DB_TYPE, MAIN_MAIL_DB, OWNER, UNREAD, DOCUMENT_COUNT,
            PATH, LOCATION, SIZE, ACCESS_LEVEL, BUILD_VERSION, PAGE, POSITION
    };

    /**
     * With layout, page and position are written too; without it a stored database keeps its
     * place and a new one gets the defaults.
     */
    public static ContentValues[] contentValues(List<LotusDB> list, boolean layout) {
        ContentValues[] values = new ContentValues[list.size()];
        int i = 0;
        for (LotusDB db : list) {
            values[i++] = contentValues(db, layout);
        }
        return values;
    }

    public static ContentValues contentValues(LotusDB db, boolean layout) {
        ContentValues values = new ContentValues();
        if (db.getId() != 0) {
            values.put(ID, db.getId());
        }
        values.put(REPLICA_ID, db.getReplicaId());
        values.put(TITLE, db.getTitle());
        values.put(ORIGINAL_TITLE, db.getOriginalTitle());
        // The enum name is stored, since LotusDB.build(Cursor) reads it back with valueOf.
        values.put(DB_TYPE, db.getDbType().name());
        values.put(MAIN_MAIL_DB, db.isMainMailDB() ? 1 : 0);
        values.put(OWNER, db.getOwner());
        values.put(UNREAD, db.getUnreadCount());
        values.put(DOCUMENT_COUNT, db.getDocumentsCount());
        values.put(PATH, db.getPath());
        values.put(LOCATION, db.getLocation());
        values.put(SIZE, db.getSize());
        values.put(ACCESS_LEVEL, db.getAccessLevel());
        // The build version comes with the database's configuration, not with the list.
        if (db.getBuildVersion() != 0) {
            values.put(BUILD_VERSION, db.getBuildVersion());
        }
        if (layout) {
            values.put(PAGE, db.getPage());
            values.put(POSITION, db.getPosition());
        }
        return values;
    }

    /**
     * Makes the table hold exactly the given databases: stored ones (same replica id and type)
     * are updated, new ones inserted, and the ones missing from the set deleted with their views.
     * Returns the length of values.
     */
    public static int insert(DataProvider dataProvider, SQLiteDatabase database, ContentValues[] values) {
        List<String> keptIds = new ArrayList<String>();
        for (ContentValues dbValues : values) {
            Cursor cursor = database.query(TABLE_NAME, new String[]{ID}, REPLICA_ID + "=? AND " + DB_TYPE + "=?",
                    new String[]{dbValues.getAsString(REPLICA_ID), dbValues.getAsString(DB_TYPE)}, null, null, null);
            long id = cursor.moveToFirst() ? cursor.getLong(0) : 0;
            cursor.close();
            if (id != 0) {
                database.update(TABLE_NAME, dbValues, ID + "=?", new String[]{String.valueOf(id)});
            } else {
                id = database.insertOrThrow(TABLE_NAME, null, dbValues);
            }
            keptIds.add(String.valueOf(id));
        }
        database.delete(TABLE_NAME, ID + " NOT IN (" + DocumentTable.placeholders(keptIds.size()) + ')', keptIds.toArray(new String[0]));
        DocumentTable.deleteUnlinked(database);
        return values.length;
    }
}
