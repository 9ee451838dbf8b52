/*
 * Defines the calendarTime table, which holds the time rows of calendar documents, and writes
 * those rows for one document. contentValues turns one start, end and instance triple into a row
 * without a document id. insertTime reconciles a document's stored time rows with the new ones: it
 * reuses stored ids in cursor order, deletes the surplus and inserts the rest.
 */
package com.dalvavik.mynotes.data.provider.table;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.dalvavik.mynotes.data.data.CalendarEntry;
import com.dalvavik.mynotes.data.provider.DataProvider;

import java.util.Date;

public class CalendarTimeTable {
    public static final String TABLE_NAME = "calendarTime";
    public static final Uri CONTENT_URI = Uri.parse("content://"
            + "com.dalvavik.mynotes.data" + '/' + TABLE_NAME);

    public static final String ID = "_id";
    public static final String ALL_DAY = "allDay";
    public static final String START_DATE = "startDate";
    public static final String END_DATE = "endDate";
    public static final String INSTANCE_DATE = "instanceDate";
    public static final String DOCUMENT_ID = "documentId";

    public static final String[] PROJECTION = {
            ID,
            ALL_DAY,
            START_DATE,
            END_DATE,
            INSTANCE_DATE,
            DOCUMENT_ID
    };

    /**
     * Each time row points at a document, and ON DELETE CASCADE removes a document's times when
     * its row is deleted. Start and end are INTEGER milliseconds, while the instance date is TEXT.
     */
    public static final String CREATE =
            "CREATE TABLE " + TABLE_NAME + '(' + ID + " INTEGER PRIMARY KEY AUTOINCREMENT" +
                    ", " + ALL_DAY + " INTEGER" +
                    ", " + START_DATE + " INTEGER" +
                    ", " + END_DATE + " INTEGER" +
                    ", " + INSTANCE_DATE + " TEXT" +
                    ", documentId INTEGER REFERENCES document(_id) ON DELETE CASCADE);";

    public static final String DROP = "DROP TABLE IF EXISTS " + TABLE_NAME;

    /**
     * Create ContentValues form CalendarEntry object
     */
    public static ContentValues contentValues(CalendarEntry entry, Date startDate, Date endDate, String instanceDate) {
        ContentValues contentValues = new ContentValues();
        // The all-day flag comes from the entry type, so every time row of one entry gets the same
        // flag.
        contentValues.put(ALL_DAY, CalendarEntry.isAllDayEvent(entry.getType()) ? 1 : 0);
        contentValues.put(START_DATE, startDate.getTime());
        if (endDate != null) {
            contentValues.put(END_DATE, endDate.getTime());
        } else {
            // A missing end is stored as an explicit NULL, so updating a reused row clears any old
            // end date.
            contentValues.putNull(END_DATE);
        }
        contentValues.put(INSTANCE_DATE, instanceDate);

        return contentValues;
    }

    public static int insertTime(DataProvider dataProvider, SQLiteDatabase database, ContentValues[] timeValues, long document_id) {
        int rowCount = 0;
        String selection = DOCUMENT_ID + "=?";
        String[] selectionArgs = new String[]{String.valueOf(document_id)};
        Cursor cursor = database.query(CalendarTimeTable.TABLE_NAME, PROJECTION, selection, selectionArgs, null, null, null);
        StringBuilder removeIds = new StringBuilder();
        int idIndex = cursor.getColumnIndexOrThrow(CalendarTimeTable.ID);
        int index = 0;
        cursor.moveToFirst();
        // Stored rows are paired with new values by position in cursor order, with no ORDER BY.
        // The first stored rows lend their ids to the new values, and any beyond the new count are
        // collected for deletion. Example: 3 stored and 2 new reuse two ids and delete one; 1
        // stored and 3 new update one and insert two.
        while (!cursor.isAfterLast()) {
            long _id = cursor.getLong(idIndex);
            if (index < timeValues.length) {
                timeValues[index].put(ID, _id);
                index++;
            } else {
                if (removeIds.length() > 0) {
                    removeIds.append(", ");
                }
                removeIds.append(_id);
            }
            cursor.moveToNext();
        }
        cursor.close();
        if (removeIds.length() > 0) {
            String timeRemoveWhere = ID + " IN (" + removeIds.toString() + ')';
            database.delete(CalendarTimeTable.TABLE_NAME, timeRemoveWhere, null);
        }

        for (ContentValues values : timeValues) {
            //update reused calendar times, insert new ones
            values.put(DOCUMENT_ID, document_id);
            // Each value receives document_id before writing. Rows holding _id update that stored
            // row and the others are inserted; insertOrThrow raises on failure instead of
            // returning -1.
            if (values.containsKey(ID)) {
                database.update(CalendarTimeTable.TABLE_NAME, values, ID + "=?", new String[]{String.valueOf(values.getAsLong(ID))});
            } else {
                database.insertOrThrow(CalendarTimeTable.TABLE_NAME, null, values);
            }
        }
        // Counts every new time row written, updates and inserts alike.
        rowCount = timeValues.length;

        return rowCount;
    }
}
