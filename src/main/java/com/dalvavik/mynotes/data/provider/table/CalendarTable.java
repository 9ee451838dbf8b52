/*
 * Maps a CalendarEntry to content values and stores them for a view. The output is one document
 * row followed by one calendar time row per start date. insertEntries reconciles the calendar
 * documents of a view whose start times fall inside a cell. Stored documents whose unid is missing
 * from the new set are deleted, and matched ones take over their stored _id. Each document group
 * is then written through insertEntry, which passes the document row to
 * DocumentTable.insertViewDocument and the time rows to CalendarTimeTable.insertTime. Groups are
 * split wherever a row carries unid, so the input array must start with a document row.
 */
package com.dalvavik.mynotes.data.provider.table;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.dalvavik.mynotes.data.data.CalendarEntry;
import com.dalvavik.mynotes.data.provider.DataProvider;

import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

public class CalendarTable extends DocumentTable {
    public static final int DOCUMENT_TYPE_CALENDAR = 3; //3 -  calendar document
    public static final Uri CALENDAR_CONTENT_URI = Uri.parse("content://"
            + "com.dalvavik.mynotes.data" + '/' + "calendar");
    public static final String CALENDAR_PATH = "calendar";

    //data2
    public static final String ENTRY_TYPE = "data2";
    //data3
    public static final String CATEGORIES = "data3";
    //data1
    public static final String SUBJECT = "data1";
    //data4
    public static final String HAS_ATTACHMENTS = "data4";
    //data5
    public static final String BODY_ABSTRACT = "data5";
    //data19
    public static final String TEXT_COLOR = "data19";
    //data20
    public static final String BACKGROUND_COLOR = "data20";
    //data6
    public static final String BODY_TEXT = "data6";
    //data7
    public static final String BODY_HTML = "data7";
    //data8
    public static final String LOCATION = "data8";
    //data9
    public static final String CREATOR = "data9";
    //data10
    public static final String REQUIRED = "data10";
    //data11
    public static final String OPTIONAL = "data11";
    //data12
    public static final String FYI = "data12";
    //data13
    public static final String REPEAT_TYPE = "data13";
    //data14
    public static final String REPEAT_SHIFT = "data14";
    //data15
    public static final String REPEAT_PARAMS = "data15";
    //data16
    public static final String REPEAT_UNTIL = "data16";
    //data17
    public static final String PRIVATE = "data17";
    //data18
    public static final String AVAILABLE = "data18";
    //data21
    public static final String ALARM_SHIFT = "data21";
    //data22
    public static final String ROOMS = "data22";
    //data23
    public static final String INVITATION_STATUS = "data23";

    /**
     * Column order for reading a calendar document. It mixes the shared document columns _id,
     * unid, modified, signed and encrypted with the generic dataN columns that the constants above
     * assign to calendar attributes.
     */
    public static final String[] PROJECTION = {
            "_id",
            "unid",
            ENTRY_TYPE,
            CATEGORIES,
            SUBJECT,
            HAS_ATTACHMENTS,
            BODY_ABSTRACT,
            TEXT_COLOR,
            BACKGROUND_COLOR,
            "modified",
            "signed",
            "encrypted",
            BODY_TEXT,
            BODY_HTML,
            LOCATION,
            CREATOR,
            REQUIRED,
            OPTIONAL,
            FYI,
            REPEAT_TYPE,
            REPEAT_SHIFT,
            REPEAT_PARAMS,
            REPEAT_UNTIL,
            PRIVATE,
            AVAILABLE,
            ALARM_SHIFT,
            ROOMS,
            INVITATION_STATUS
    };

    /**
     * Builds the document row at index 0 and one time row per start date after it. It fills only
     * type, subject, attachment flag, abstract, colors, rooms, creator and invitation status.
     * Example: an entry with 3 start dates yields an array of length 4.
     */
    public static ContentValues[] contentValuesSmall(CalendarEntry entry) {
        ContentValues[] dataArray = new ContentValues[entry.getStartDate().size() + 1];
        dataArray[0] = new ContentValues();
        // An id of 0 is treated as not yet stored, so no _id key is put; insertEntries may fill it
        // later by unid match.
        if (entry.getId() != 0) {
            dataArray[0].put("_id", entry.getId());
        }
        dataArray[0].put("unid", entry.getUnid());

        //document row
        dataArray[0].put("documentType", DOCUMENT_TYPE_CALENDAR);

        // The type is stored by enum name, so renaming a constant changes the stored text.
        dataArray[0].put(ENTRY_TYPE, entry.getType().name());
        dataArray[0].put(SUBJECT, entry.getSubject());
        dataArray[0].put(HAS_ATTACHMENTS, entry.isHasAttachments() ? 1 : 0);
        dataArray[0].put(BODY_ABSTRACT, entry.getBodyAbstract());
        dataArray[0].put(TEXT_COLOR, entry.getTextColor());
        dataArray[0].put(BACKGROUND_COLOR, entry.getBackgroundColor());
        dataArray[0].put(ROOMS, entry.getRoomsString());

        dataArray[0].put(CREATOR, entry.getCreatorString());
        dataArray[0].put(INVITATION_STATUS, entry.getInvitationStatus());
        //startTime row
        boolean useEnd = entry.getEndDate().size() == entry.getStartDate().size();
        // End dates are paired by index only when the end list is exactly as long as the start
        // list; otherwise every time row gets a null end. Example: 2 starts and 1 end give two
        // rows, both with a null end. instanceDate is read at every index, so it must hold at
        // least as many items as startDate.
        for (int i = 0; i < entry.getStartDate().size(); i++) {
            dataArray[i + 1] = CalendarTimeTable.contentValues(entry, entry.getStartDate().get(i),
                    useEnd ? entry.getEndDate().get(i) : null, entry.getInstanceDate().get(i));
        }
        return dataArray;
    }


    /**
     * Uses the same layout as contentValuesSmall but adds the modified time, signed and encrypted
     * flags, body, location, categories, privacy, availability, alarm, repeat and attendee lists.
     * It leaves out abstract, both colors and invitation status, which only contentValuesSmall
     * writes.
     */
    public static ContentValues[] contentValuesFull(CalendarEntry entry) {
        ContentValues[] dataArray = new ContentValues[entry.getStartDate().size() + 1];
        dataArray[0] = new ContentValues();
        if (entry.getId() != 0) {
            dataArray[0].put("_id", entry.getId());
        }
        dataArray[0].put("unid", entry.getUnid());

        //document row
        dataArray[0].put("documentType", DOCUMENT_TYPE_CALENDAR);

        dataArray[0].put(ENTRY_TYPE, entry.getType().name());
        dataArray[0].put(SUBJECT, entry.getSubject());
        dataArray[0].put(HAS_ATTACHMENTS, entry.isHasAttachments() ? 1 : 0);
        dataArray[0].put("modified", entry.getModified().getTime());
        dataArray[0].put("signed", entry.isSigned() ? 1 : 0);
        dataArray[0].put("encrypted", entry.isEncrypted() ? 1 : 0);

        dataArray[0].put(BODY_TEXT, entry.getBodyText());
        dataArray[0].put(BODY_HTML, entry.getBodyHtml());
        dataArray[0].put(LOCATION, entry.getLocation());
        dataArray[0].put(CATEGORIES, entry.getCategory());
        dataArray[0].put(PRIVATE, entry.getMarkPrivate() ? 1 : 0);
        dataArray[0].put(AVAILABLE, entry.getMarkAvailable() ? 1 : 0);
        dataArray[0].put(ALARM_SHIFT, entry.getAlarmShift());

        CalendarEntry.Repeat repeat = entry.getRepeat();
        // A missing repeat or repeat type is stored as the no_repeats name, and the shift, params
        // and until columns are not put at all. Otherwise shift and the until milliseconds are
        // stored as strings, and getUntil() is dereferenced, so it must not be null.
        if (repeat == null || repeat.getType() == null) {
            dataArray[0].put(REPEAT_TYPE, CalendarEntry.Repeat.RepeatType.no_repeats.name());
        } else {
            dataArray[0].put(REPEAT_TYPE, repeat.getType().name());
            dataArray[0].put(REPEAT_SHIFT, String.valueOf(repeat.getShift()));
            dataArray[0].put(REPEAT_PARAMS, repeat.getParamsString());
            dataArray[0].put(REPEAT_UNTIL, String.valueOf(repeat.getUntil().getTime()));
        }

        dataArray[0].put(ROOMS, entry.getRoomsString());

        dataArray[0].put(CREATOR, entry.getCreatorString());
        dataArray[0].put(REQUIRED, entry.getRequiredString());
        dataArray[0].put(OPTIONAL, entry.getOptionalString());
        dataArray[0].put(FYI, entry.getFyiString());
        //startTime row
        boolean useEnd = entry.getEndDate().size() == entry.getStartDate().size();
        for (int i = 0; i < entry.getStartDate().size(); i++) {
            dataArray[i + 1] = CalendarTimeTable.contentValues(entry, entry.getStartDate().get(i),
                    useEnd ? entry.getEndDate().get(i) : null, entry.getInstanceDate().get(i));
        }
        return dataArray;
    }

    /**
     * Insert calendar rows form input list to viewId;
     */
    public static int insertEntries(DataProvider dataProvider, SQLiteDatabase database, ContentValues[] valuesArray, long viewId,
                                    long startCellTime, long endCellTime) {
        // Each bound is shifted by the local zone offset in effect at that instant; setTimeZone
        // keeps the instant, so utcStartTime is startCellTime plus the offset. This turns a local
        // wall-clock bound into the same wall-clock reading in UTC, which is how all-day starts
        // are compared. Example: in a zone at UTC+3, startCellTime 0 gives utcStartTime 10800000.
        Calendar cellStart = Calendar.getInstance();
        cellStart.setTimeInMillis(startCellTime);
        cellStart.add(Calendar.MILLISECOND, cellStart.getTimeZone().getOffset(cellStart.getTimeInMillis()));
        cellStart.setTimeZone(TimeZone.getTimeZone("UTC"));
        Calendar cellEnd = Calendar.getInstance();
        cellEnd.setTimeInMillis(endCellTime);
        cellEnd.add(Calendar.MILLISECOND, cellEnd.getTimeZone().getOffset(cellEnd.getTimeInMillis()));
        cellEnd.setTimeZone(TimeZone.getTimeZone("UTC"));
        long utcStartTime = cellStart.getTime().getTime();
        long utcEndTime = cellEnd.getTime().getTime();
        //select the view's calendar documents with a start time inside the cell, fetch _id and unid;
        //times that are not all day are compared with [startCellTime .. endCellTime),
        //all day times with the bounds shifted by the local time zone offset


        String selection = "SELECT DISTINCT document._id AS _id, " +
                "document.unid AS unid" +
                " FROM document INNER JOIN " +
                CalendarTimeTable.TABLE_NAME +
                " ON document._id" +
                "=" + CalendarTimeTable.TABLE_NAME + '.' + CalendarTimeTable.DOCUMENT_ID +
                " WHERE ((" + CalendarTimeTable.TABLE_NAME + '.' + CalendarTimeTable.START_DATE + ">=?" +
                " AND " + CalendarTimeTable.START_DATE + " <?" + " AND " + CalendarTimeTable.ALL_DAY + "=?" +
                ") OR (" + CalendarTimeTable.TABLE_NAME + '.' + CalendarTimeTable.START_DATE + ">=?" +
                " AND " + CalendarTimeTable.START_DATE + " <?" + " AND " + CalendarTimeTable.ALL_DAY + "<>?" +
                ")) AND documentType=? AND document._id IN " +
                "(SELECT documentId FROM " +
                "documentView WHERE viewId=?)";

        // Arguments follow the placeholders in order. First come the unshifted bounds with allDay
        // 0 for timed rows, then the shifted bounds with 0 again for the <> test on all-day rows,
        // then the document type and the view.
        String[] selectionArgs = new String[]{String.valueOf(startCellTime), String.valueOf(endCellTime), "0",
                String.valueOf(utcStartTime), String.valueOf(utcEndTime), "0",
                String.valueOf(DOCUMENT_TYPE_CALENDAR), String.valueOf(viewId)};
        Cursor cursor = database.rawQuery(selection, selectionArgs);
        int idIndex = cursor.getColumnIndexOrThrow("_id");
        StringBuilder removeIds = new StringBuilder();
        // On an empty result moveToFirst leaves the cursor after the last row, so the loop is
        // skipped and nothing is removed.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            int pos = findDocument(valuesArray, cursor);
            if (pos == -1) { //this item absent in new set, but exist in database
                if (removeIds.length() != 0) {
                    removeIds.append(", ");
                }
                removeIds.append(cursor.getLong(idIndex));
            } else {//this item exist in new and database sets
                // The matched document row takes the stored _id in place, so it is written with
                // the existing id rather than without one.
                valuesArray[pos].put("_id", cursor.getLong(idIndex));
            }
            cursor.moveToNext();
        }
        cursor.close();
        if (removeIds.length() > 0) {
            String removeWhere = "_id IN (" + removeIds.toString() + ')';
            //remove documents which not present in new entries
            //the foreign key cascade removes all associated times
            database.delete("document", removeWhere, null);
        }
        int rowCount = 0;
        int start, timeEnd;
        // Splits the flat array into groups, each a document row with unid followed by its time
        // rows, and writes each group on its own. Example: [docA, t, t, docB, t] gives groups
        // [0,3) and [3,5). valuesArray[0] is always taken as a document row. The returned count is
        // the number of groups, not of time rows.
        for (start = 0; start < valuesArray.length; start = timeEnd) {
            //time rows follow their document row up to the next row with an unid
            timeEnd = start + 1;
            for (; timeEnd < valuesArray.length && !valuesArray[timeEnd].containsKey("unid"); timeEnd++) {
            }
            ContentValues entryValues[] = Arrays.copyOfRange(valuesArray, start, timeEnd);
            rowCount += insertEntry(dataProvider, database, entryValues, viewId);
        }
        return rowCount;
    }

    /**
     * Writes the document row, then passes its time rows to insertTime under the returned _id.
     * Returns 1 for a written document and 0 for an empty array. With a single-element array
     * insertTime is not called, so stored time rows of that document are left as they are.
     */
    public static int insertEntry(DataProvider dataProvider, SQLiteDatabase database, ContentValues[] valuesArray, long viewId) {
        if (valuesArray.length > 0) {
            long _id = DocumentTable.insertViewDocument(dataProvider, database, valuesArray[0], viewId, 0);
            if (valuesArray.length > 1) {
                CalendarTimeTable.insertTime(dataProvider, database, Arrays.copyOfRange(valuesArray, 1,
                        valuesArray.length), _id);
            }
            return 1;
        }
        return 0;
    }

    //find document with same UNID
    //return position in valuesArray, or -1 if not present
    private static int findDocument(ContentValues[] valuesArray, Cursor cursor) {
        // Only rows carrying unid are compared, so time rows are skipped. The first exact string
        // match wins, found by a linear scan of the whole array for each stored document.
        int unidIndex = cursor.getColumnIndexOrThrow("unid");
        for (int i = 0; i < valuesArray.length; i++) {
            if (valuesArray[i].containsKey("unid")) {
                String unid = cursor.getString(unidIndex);
                if (unid.equals(valuesArray[i].getAsString("unid"))) {
                    return i;
                }
            }
        }
        return -1;
    }

}
