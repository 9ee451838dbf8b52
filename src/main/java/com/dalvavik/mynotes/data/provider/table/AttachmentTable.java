/*
 * Holds the attachment table's name, columns, CREATE and DROP statements and projection, and turns
 * Attachment objects into ContentValues rows. insertAttachments reconciles a document's stored
 * attachments with an incoming set, using findAttachment to pair each stored row with an incoming
 * value by file name or content id. Paired rows keep their id and are updated, unpaired stored
 * rows are deleted along with their cached files, and incoming values with no id are inserted
 * under the document.
 */
package com.dalvavik.mynotes.data.provider.table;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.dalvavik.mynotes.data.data.Attachment;
import com.dalvavik.mynotes.data.provider.DataProvider;
import com.dalvavik.mynotes.util.Utils;

import java.io.File;
import java.util.List;

public class AttachmentTable {

    public static final Uri CONTENT_URI = Uri.parse("content://com.dalvavik.mynotes.data/attachment");

    public static final String TABLE_NAME = "attachment";

    public static final String ID = "_id";
    public static final String MIME_TYPE = "mimeType";
    public static final String FILE_PATH = "filePath";
    public static final String FILENAME = "fileName";
    public static final String DISPLAY_NAME = "displayName";
    public static final String CONTENT_ID = "contentId";
    public static final String SIZE = "size";
    public static final String INLINE = "inline";
    public static final String DOCUMENT_ID = "documentId";

    public static final String CREATE = "CREATE TABLE " + TABLE_NAME + "(" +
            ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            MIME_TYPE + " TEXT, " +
            FILE_PATH + " TEXT, " +
            FILENAME + " TEXT, " +
            DISPLAY_NAME + " TEXT, " +
            CONTENT_ID + " TEXT, " +
            SIZE + " INTEGER, " +
            INLINE + " INTEGER, " +
            DOCUMENT_ID + " INTEGER REFERENCES document(_id) ON DELETE CASCADE" +
            ");";

    public static final String DROP = "DROP TABLE IF EXISTS " + TABLE_NAME;

    /**
     * Queries against this table use this projection, so its columns match the CREATE statement.
     */
    public static final String[] PROJECTION = {ID, MIME_TYPE, FILE_PATH, FILENAME, DISPLAY_NAME, CONTENT_ID, SIZE, INLINE, DOCUMENT_ID};

    public static ContentValues[] contentValues(final List<Attachment> attachments) {
        final ContentValues[] cv = new ContentValues[attachments.size()];
        int i = 0;
        for (final Attachment attachment : attachments) {
            cv[i] = contentValues(attachment);
            i++;
        }
        return cv;
    }

    public static ContentValues contentValues(final Attachment attachment) {
        final ContentValues values = new ContentValues();
        // An id of 0 means the attachment is not stored yet, so ID is left out; insertAttachments
        // then inserts the value unless it pairs it with a stored row.
        if (attachment.getId() != 0L) {
            values.put(ID, attachment.getId());
        }
        values.put(MIME_TYPE, attachment.getMimeType());
        values.put(FILE_PATH, attachment.getFileUri());
        values.put(FILENAME, attachment.getFilename());
        values.put(DISPLAY_NAME, attachment.getDisplayName());
        values.put(CONTENT_ID, attachment.getContentId());
        values.put(SIZE, attachment.getSize());
        // SQLite has no boolean type, so inline is stored as 1 or 0.
        values.put(INLINE, attachment.isInline() ? 1 : 0);
        // A document id of 0 is left out; insertAttachments fills it in for the rows it inserts.
        if (attachment.getDocumentId() != 0L) {
            values.put(DOCUMENT_ID, attachment.getDocumentId());
        }
        return values;
    }

    public static int insertAttachments(final DataProvider dp, final SQLiteDatabase db, final ContentValues[] values,
                                        final long documentId) {
        // Delete old attachments and their files if they are gone, update matching ones, insert new ones
        final Cursor old = db.query(TABLE_NAME, PROJECTION, DOCUMENT_ID + "=?", new String[]{String.valueOf(documentId)}, null, null, null);
        final int idIndex = old.getColumnIndexOrThrow(ID);
        final int filePathIndex = old.getColumnIndexOrThrow(FILE_PATH);
        final StringBuilder justDeletedIds = new StringBuilder();
        old.moveToFirst();
        while (!old.isAfterLast()) {
            // Example: stored rows A (fileName a.pdf) and B (contentId x) against incoming values
            // [a.pdf] leave A paired with index 0 and B unpaired, so B's id joins the delete list.
            final int foundIndex = findAttachment(values, old);
            if (foundIndex == -1) {
                if (justDeletedIds.length() != 0) {
                    justDeletedIds.append(", ");
                }
                justDeletedIds.append(old.getLong(idIndex));

                final String filePath = old.getString(filePathIndex);
                // Only files that Utils.isCachedFile accepts are removed from disk; other paths
                // are left in place.
                if (filePath != null && Utils.isCachedFile(filePath)) {
                    new File(Uri.parse(filePath).getPath()).delete();
                }
            } else {
                // Copying the stored id marks the incoming value as an update for the loop below.
                values[foundIndex].put(ID, old.getLong(idIndex));

                final String newPath = values[foundIndex].getAsString(FILE_PATH);
                // An incoming value with no path keeps the stored one, so a refresh that carries
                // no file content does not lose the cached file.
                if (newPath == null) {
                    values[foundIndex].put(FILE_PATH, old.getString(filePathIndex));
                } else {
                    final String oldPath = old.getString(filePathIndex);
                    // When the path changed, the old cached file is deleted so nothing points at
                    // it any more.
                    if (oldPath != null && !oldPath.equals(newPath)) {
                        if (Utils.isCachedFile(oldPath)) {
                            new File(Uri.parse(oldPath).getPath()).delete();
                        }
                    }
                }
            }

            old.moveToNext();
        }
        old.close();
        // Updates and inserts run after the cursor is closed; inserted rows get documentId here
        // because contentValues may have left it out.
        for (final ContentValues cv : values) {
            if (cv.containsKey(ID)) {
                db.update(TABLE_NAME, cv, ID + "=?", new String[]{cv.getAsString(ID)});
            } else {
                cv.put(DOCUMENT_ID, documentId);
                db.insert(TABLE_NAME, null, cv);
            }
        }
        // Deleted ids were joined with commas, for example "3, 7", which gives the clause ID IN
        // (3, 7).
        db.delete(TABLE_NAME, ID + " IN (" + justDeletedIds.toString() + ")", null);

        // The result is the number of incoming values, not the number of rows changed.
        return values.length;
    }

    /**
     * Returns the first index whose file name or content id equals the stored row's, or -1,
     * skipping null entries. A null field never matches, so a value pairs only through a field
     * that is set on both sides.
     */
    private static int findAttachment(final ContentValues[] newAtts, final Cursor oldAtt) {
        final int nameIndex = oldAtt.getColumnIndexOrThrow(FILENAME);
        final int cIdIndex = oldAtt.getColumnIndexOrThrow(CONTENT_ID);
        for (int i = 0; i < newAtts.length; i++) {
            if (newAtts[i] == null) {
                continue;
            }

            if ((newAtts[i].getAsString(FILENAME) != null
                    && newAtts[i].getAsString(FILENAME).equals(oldAtt.getString(nameIndex))) ||
                    (newAtts[i].getAsString(CONTENT_ID) != null
                            && newAtts[i].getAsString(CONTENT_ID).equals(oldAtt.getString(cIdIndex)))) {
                return i;
            }
        }
        return -1;
    }

}
