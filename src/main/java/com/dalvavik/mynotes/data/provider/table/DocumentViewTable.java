package com.dalvavik.mynotes.data.provider.table;

import android.net.Uri;

/**
 * Join table linking documents to views, with at most one link per document and view pair.
 */
public class DocumentViewTable {
    public static final String TABLE_NAME = "documentView";
    public static final Uri CONTENT_URI = Uri.parse("content://"
            + "com.dalvavik.mynotes.data" + '/' + TABLE_NAME);
    public static final String DOCUMENT_ID = "documentId";
    public static final String VIEW_ID = "viewId";
    public static final String POSITION = "position";
}
