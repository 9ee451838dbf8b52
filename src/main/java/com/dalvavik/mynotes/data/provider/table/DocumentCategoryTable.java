/*
 * Defines the documentCategory link table, which joins documents to categories with a position.
 * Each document and category pair may appear once. Deleting either the document or the category
 * removes its links through the cascading foreign keys.
 */
package com.dalvavik.mynotes.data.provider.table;

import android.net.Uri;

public class DocumentCategoryTable {
    public static final String TABLE_NAME = "documentCategory";
    public static final Uri CONTENT_URI = Uri.parse("content://"
            + "com.dalvavik.mynotes.data" + '/' + TABLE_NAME);
    public static final String DOCUMENT_ID = "documentId";
    public static final String CATEGORY_ID = "categoryId";
    public static final String POSITION = "position";

    public static final String CREATE =
            "CREATE TABLE " + TABLE_NAME + '(' +
            DOCUMENT_ID + " INTEGER REFERENCES document" +
                    "(_id) ON DELETE CASCADE, " +
            CATEGORY_ID + " INTEGER REFERENCES " + CategoryTable.TABLE_NAME +
                    '(' + CategoryTable.ID + ") ON DELETE CASCADE, " +
            POSITION + " INTEGER" +
            ", UNIQUE(" + DOCUMENT_ID + ", " + CATEGORY_ID + ')' +
            ");";

    public static final String DROP = "DROP TABLE IF EXISTS " + TABLE_NAME;
}
