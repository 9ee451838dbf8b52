package com.dalvavik.mynotes.data.provider.table;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.dalvavik.mynotes.data.data.LotusDBView;
import com.dalvavik.mynotes.data.provider.DataProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Views (folders) of a database; a view is unique by database, name and type. Local views, such
 * as the outbox, are made on the device and are never replaced by the server's list.
 */
public class LotusDBViewTable {
    public static final String TABLE_NAME = "lotusDBView";
    public static final Uri CONTENT_URI = Uri.parse("content://"
            + "com.dalvavik.mynotes.data" + '/' + TABLE_NAME);
    public static final String ID = "_id";
    public static final String NAME = "name";
    public static final String TYPE = "type";
    public static final String GENERATED = "generated";
    public static final String POSITION = "position";
    public static final String UNREAD_COUNT = "unreadCount";
    public static final String LOCAL = "local";
    public static final String LOTUS_DB_ID = "lotusDBId";

    public static final String[] PROJECTION = {
            ID, NAME, TYPE, GENERATED, POSITION, UNREAD_COUNT, LOCAL, LOTUS_DB_ID
    };

    /**
     * A lotusDbId of 0 takes the view's own database id; when both are 0 the database is left
     * unset.
     */
    public static ContentValues contentValues(LotusDBView view, long lotusDbId) {
        ContentValues values = new ContentValues();
        if (view.getId() != 0) {
            values.put(ID, view.getId());
        }
        values.put(NAME, view.getName());
        values.put(TYPE, view.getType());
        values.put(GENERATED, view.isCategory() ? 1 : 0);
        values.put(POSITION, view.getPosition());
        values.put(UNREAD_COUNT, view.getUnread());
        values.put(LOCAL, view.isLocal() ? 1 : 0);
        long dbId = lotusDbId != 0 ? lotusDbId : view.getLotusDb();
        if (dbId != 0) {
            values.put(LOTUS_DB_ID, dbId);
        }
        return values;
    }

    /**
     * Writes the views of one database, matched by name and type; a null entry deletes the
     * database's other views, local ones aside. Returns the length of values.
     */
    public static int insert(DataProvider dataProvider, SQLiteDatabase database, ContentValues[] values, long lotusDbId) {
        List<String> keptIds = new ArrayList<String>();
        keptIds.add(String.valueOf(lotusDbId));
        boolean removeOthers = false;
        for (ContentValues viewValues : values) {
            if (viewValues == null) {
                removeOthers = true;
                continue;
            }
            viewValues.remove(ID);
            viewValues.put(LOTUS_DB_ID, lotusDbId);
            Cursor cursor = database.query(TABLE_NAME, new String[]{ID}, LOTUS_DB_ID + "=? AND " + NAME + "=? AND " + TYPE + "=?",
                    new String[]{String.valueOf(lotusDbId), viewValues.getAsString(NAME), viewValues.getAsString(TYPE)},
                    null, null, null);
            long id = cursor.moveToFirst() ? cursor.getLong(0) : 0;
            cursor.close();
            if (id != 0) {
                database.update(TABLE_NAME, viewValues, ID + "=?", new String[]{String.valueOf(id)});
            } else {
                id = database.insertOrThrow(TABLE_NAME, null, viewValues);
            }
            keptIds.add(String.valueOf(id));
        }
        if (removeOthers) {
            database.delete(TABLE_NAME, LOTUS_DB_ID + "=? AND " + LOCAL + " IS NOT 1 AND " + ID + " NOT IN ("
                    + DocumentTable.placeholders(keptIds.size() - 1) + ')', keptIds.toArray(new String[0]));
            DocumentTable.deleteUnlinked(database);
        }
        return values.length;
    }
}
