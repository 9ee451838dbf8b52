package com.dalvavik.mynotes.data.provider.table;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.dalvavik.mynotes.data.provider.DataProvider;
import com.dalvavik.mynotes.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Mails, notes and calendar entries share this table; a document is identified by its unid
 * together with its type, and is listed in views and categories through the link tables.
 */
public class DocumentTable {
    public static final String TABLE_NAME = "document";
    public static final Uri CONTENT_URI = Uri.parse("content://"
            + "com.dalvavik.mynotes.data" + '/' + TABLE_NAME);
    public static final String ID = "_id";
    public static final String UNID = "unid";
    public static final String DOCUMENT_TYPE = "documentType";
    public static final String POSITION = "position";

    /**
     * Writes the document (matched by unid and type, else by _id) and, for a viewId above 0, its
     * link to the view at the given position, else at the position the values carry.
     * Returns the document's _id.
     */
    public static long insertViewDocument(DataProvider dataProvider, SQLiteDatabase database, ContentValues values,
                                          long viewId, Integer position) {
        long id = findDocument(database, values);
        if (id != 0) {
            database.update(TABLE_NAME, values, ID + "=?", new String[]{String.valueOf(id)});
        } else {
            id = database.insertOrThrow(TABLE_NAME, null, values);
        }
        if (viewId > 0) {
            insertLink(database, DocumentViewTable.TABLE_NAME, DocumentViewTable.VIEW_ID, id, viewId,
                    position != null ? position : values.getAsInteger(POSITION));
        }
        return id;
    }

    /**
     * Links each document to the view; a null entry removes the view's links to documents missing
     * from the new set. Returns the length of values.
     */
    public static int insertViewDocuments(DataProvider dataProvider, SQLiteDatabase database, ContentValues[] values, long viewId) {
        return insertLinkedDocuments(database, values, DocumentViewTable.TABLE_NAME, DocumentViewTable.VIEW_ID, viewId);
    }

    /**
     * Links each document to the category; a null entry removes the category's links to documents
     * missing from the new set. Returns the length of values.
     */
    public static int insertCategoryDocuments(DataProvider dataProvider, SQLiteDatabase database, ContentValues[] values, long categoryId) {
        return insertLinkedDocuments(database, values, DocumentCategoryTable.TABLE_NAME, DocumentCategoryTable.CATEGORY_ID, categoryId);
    }

    private static int insertLinkedDocuments(SQLiteDatabase database, ContentValues[] values, String table, String parentColumn,
                                             long parentId) {
        List<String> ids = new ArrayList<String>();
        ids.add(String.valueOf(parentId));
        boolean removeOthers = false;
        for (ContentValues documentValues : values) {
            if (documentValues == null) {
                removeOthers = true;
                continue;
            }
            long id = insertViewDocument(null, database, documentValues, 0, null);
            insertLink(database, table, parentColumn, id, parentId, documentValues.getAsInteger(POSITION));
            ids.add(String.valueOf(id));
        }
        if (removeOthers) {
            database.delete(table, parentColumn + "=? AND documentId NOT IN (" + placeholders(ids.size() - 1) + ')',
                    ids.toArray(new String[0]));
            deleteUnlinked(database);
        }
        return values.length;
    }

    /**
     * Deletes the documents linked to no view and no category, with their cached attachment
     * files. Returns the number of documents deleted.
     */
    public static int deleteUnlinked(SQLiteDatabase database) {
        String unlinked = ID + " NOT IN (SELECT " + DocumentViewTable.DOCUMENT_ID + " FROM " + DocumentViewTable.TABLE_NAME
                + ") AND " + ID + " NOT IN (SELECT " + DocumentCategoryTable.DOCUMENT_ID + " FROM "
                + DocumentCategoryTable.TABLE_NAME + ')';
        Cursor cursor = database.rawQuery("SELECT " + AttachmentTable.FILE_PATH + " FROM " + AttachmentTable.TABLE_NAME
                + " WHERE " + AttachmentTable.DOCUMENT_ID + " IN (SELECT " + ID + " FROM " + TABLE_NAME + " WHERE " + unlinked + ')', null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            String filePath = cursor.getString(0);
            if (filePath != null && Utils.isCachedFile(filePath)) {
                new File(Uri.parse(filePath).getPath()).delete();
            }
            cursor.moveToNext();
        }
        cursor.close();
        return database.delete(TABLE_NAME, unlinked, null);
    }

    private static long findDocument(SQLiteDatabase database, ContentValues values) {
        String unid = values.getAsString(UNID);
        Cursor cursor;
        if (unid != null) {
            cursor = database.query(TABLE_NAME, new String[]{ID}, UNID + "=? AND " + DOCUMENT_TYPE + "=?",
                    new String[]{unid, values.getAsString(DOCUMENT_TYPE)}, null, null, null);
        } else if (values.containsKey(ID)) {
            cursor = database.query(TABLE_NAME, new String[]{ID}, ID + "=?",
                    new String[]{values.getAsString(ID)}, null, null, null);
        } else {
            return 0;
        }
        long id = cursor.moveToFirst() ? cursor.getLong(0) : 0;
        cursor.close();
        return id;
    }

    /**
     * Adds or moves the link of a document to a view or category; a null position keeps the
     * stored one.
     */
    private static void insertLink(SQLiteDatabase database, String table, String parentColumn, long documentId,
                                   long parentId, Integer position) {
        ContentValues link = new ContentValues();
        link.put(POSITION, position);
        String where = "documentId=? AND " + parentColumn + "=?";
        String[] whereArgs = new String[]{String.valueOf(documentId), String.valueOf(parentId)};
        if (position == null || database.update(table, link, where, whereArgs) == 0) {
            link.put("documentId", documentId);
            link.put(parentColumn, parentId);
            database.insertWithOnConflict(table, null, link, SQLiteDatabase.CONFLICT_IGNORE);
        }
    }

    /** "?, ?, ?" for count values: an IN list that takes its values as arguments. */
    static String placeholders(int count) {
        StringBuilder marks = new StringBuilder();
        for (int i = 0; i < count; i++) {
            marks.append(i == 0 ? "?" : ", ?");
        }
        return marks.toString();
    }
}
