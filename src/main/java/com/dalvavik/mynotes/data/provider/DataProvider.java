package com.dalvavik.mynotes.data.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Build;

import com.dalvavik.mynotes.data.data.LotusDB;
import com.dalvavik.mynotes.data.data.LotusDBView;
import com.dalvavik.mynotes.data.provider.table.AttachmentTable;
import com.dalvavik.mynotes.data.provider.table.CalendarTable;
import com.dalvavik.mynotes.data.provider.table.CategoryTable;
import com.dalvavik.mynotes.data.provider.table.DocumentTable;
import com.dalvavik.mynotes.data.provider.table.LotusDBTable;
import com.dalvavik.mynotes.data.provider.table.LotusDBViewTable;
import com.dalvavik.mynotes.util.LotusUtils;
import com.dalvavik.mynotes.util.Utils;

import java.io.File;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class DataProvider extends ContentProvider
{
	private SQLiteOpenHelper openHelper;
	public static final String AUTHORITY = "com.dalvavik.mynotes.data";
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);

	private static final int LOTUS_DB = 0;
	private static final int LOTUS_DB_ID = 1;
	private static final int LOTUS_DB_VIEW = 2;
	private static final int LOTUS_DB_VIEW_ID = 3;
	private static final int CATEGORY = 4;
	private static final int CATEGORY_ID = 5;
	private static final int DOCUMENT = 6;
	private static final int DOCUMENT_ID = 7;
	private static final int DOCUMENT_UNLINKED = 8;
	private static final int ATTACHMENT = 9;
	private static final int ATTACHMENT_ID = 10;
	private static final int DOCUMENT_VIEW = 11;
	private static final int DOCUMENT_VIEW_ID = 12;
	private static final int DOCUMENT_CATEGORY = 13;
	private static final int DOCUMENT_CATEGORY_ID = 14;
	private static final int CALENDAR_PERIOD = 15;
	private static final int CALENDAR = 16;
	private static final int CALENDAR_TIME = 17;

	private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	static
	{
		sURIMatcher.addURI(AUTHORITY, "lotusDB", LOTUS_DB);
		sURIMatcher.addURI(AUTHORITY, "lotusDB/#", LOTUS_DB_ID);
		sURIMatcher.addURI(AUTHORITY, "lotusDBView", LOTUS_DB_VIEW);
		sURIMatcher.addURI(AUTHORITY, "lotusDBView/#", LOTUS_DB_VIEW_ID);
		sURIMatcher.addURI(AUTHORITY, "category", CATEGORY);
		sURIMatcher.addURI(AUTHORITY, "category/#", CATEGORY_ID);
		sURIMatcher.addURI(AUTHORITY, "document", DOCUMENT);
		sURIMatcher.addURI(AUTHORITY, "document/#", DOCUMENT_ID);
		sURIMatcher.addURI(AUTHORITY, "document/unlinked", DOCUMENT_UNLINKED);
		sURIMatcher.addURI(AUTHORITY, "attachment", ATTACHMENT);
		sURIMatcher.addURI(AUTHORITY, "attachment/#", ATTACHMENT_ID);
		sURIMatcher.addURI(AUTHORITY, "documentView", DOCUMENT_VIEW);
		sURIMatcher.addURI(AUTHORITY, "documentView/#", DOCUMENT_VIEW_ID);
		sURIMatcher.addURI(AUTHORITY, "documentCategory", DOCUMENT_CATEGORY);
		sURIMatcher.addURI(AUTHORITY, "documentCategory/#", DOCUMENT_CATEGORY_ID);
		sURIMatcher.addURI(AUTHORITY, "calendar/#/#/#", CALENDAR_PERIOD);
		sURIMatcher.addURI(AUTHORITY, "calendar", CALENDAR);
		sURIMatcher.addURI(AUTHORITY, "calendarTime", CALENDAR_TIME);
	}

	@Override
	public boolean onCreate()
	{
		openHelper = new DatabaseOpenHelper(getContext());
		SQLiteDatabase db = openHelper.getWritableDatabase();
		if (Build.VERSION.SDK_INT >= 16)
			db.setForeignKeyConstraintsEnabled(true);
		else
			db.execSQL(" PRAGMA foreign_keys = ON ");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
						String[] selectionArgs, String sortOrder) {

		Cursor cursor = null;
		SQLiteDatabase db = openHelper.getWritableDatabase();

		switch(sURIMatcher.match(uri))
		{
			case LOTUS_DB:
				cursor = db.query("lotusDB", projection, selection, selectionArgs, null, null, sortOrder);
				cursor.setNotificationUri(getContext().getContentResolver(), uri);
				break;
			case LOTUS_DB_ID:
				String baseSelection = "_id=?";
				if (selection != null)
					baseSelection = "(" + selection + ") AND " + baseSelection;
				String[] baseSelectionArgs;
				if (selectionArgs == null)
					baseSelectionArgs = new String[1];
				else
					baseSelectionArgs = Arrays.copyOf(selectionArgs, selectionArgs.length + 1);
				baseSelectionArgs[baseSelectionArgs.length - 1] = uri.getLastPathSegment();
				cursor = db.query("lotusDB", projection, baseSelection, baseSelectionArgs, null, null, sortOrder);
				cursor.setNotificationUri(getContext().getContentResolver(), uri);
				break;
			case LOTUS_DB_VIEW:
				cursor = db.query("lotusDBView", projection, selection, selectionArgs, null, null, sortOrder);
				cursor.setNotificationUri(getContext().getContentResolver(), uri);
				break;
			case LOTUS_DB_VIEW_ID:
				baseSelection = "_id=?";
				if (selection != null)
					baseSelection = "(" + selection + ") AND " + baseSelection;
				if (selectionArgs == null)
					baseSelectionArgs = new String[1];
				else
					baseSelectionArgs = Arrays.copyOf(selectionArgs, selectionArgs.length + 1);
				baseSelectionArgs[baseSelectionArgs.length - 1] = uri.getLastPathSegment();
				cursor = db.query("lotusDBView", projection, baseSelection, baseSelectionArgs, null, null, sortOrder);
				cursor.setNotificationUri(getContext().getContentResolver(), uri);
				break;
			case CATEGORY:
				cursor = db.query("category", projection, selection, selectionArgs, null, null, sortOrder);
				cursor.setNotificationUri(getContext().getContentResolver(), uri);
				break;
			case DOCUMENT:
				cursor = db.query("document", projection, selection, selectionArgs, null, null, sortOrder);
				cursor.setNotificationUri(getContext().getContentResolver(), uri);
				break;
			case DOCUMENT_ID:
				baseSelection = "_id=?";
				if (selection != null)
					baseSelection = "(" + selection + ") AND " + baseSelection;
				if (selectionArgs == null)
					baseSelectionArgs = new String[1];
				else
					baseSelectionArgs = Arrays.copyOf(selectionArgs, selectionArgs.length + 1);
				baseSelectionArgs[baseSelectionArgs.length - 1] = uri.getLastPathSegment();
				cursor = db.query("document", projection, baseSelection, baseSelectionArgs, null, null, sortOrder);
				cursor.setNotificationUri(getContext().getContentResolver(), uri);
				break;
			case ATTACHMENT:
				cursor = db.query("attachment", projection, selection, selectionArgs, null, null, sortOrder);
				cursor.setNotificationUri(getContext().getContentResolver(), uri);
				break;
			case ATTACHMENT_ID:
				baseSelection = "_id=?";
				if (selection != null)
					baseSelection = "(" + selection + ") AND " + baseSelection;
				if (selectionArgs == null)
					baseSelectionArgs = new String[1];
				else
					baseSelectionArgs = Arrays.copyOf(selectionArgs, selectionArgs.length + 1);
				baseSelectionArgs[baseSelectionArgs.length - 1] = uri.getLastPathSegment();
				cursor = db.query("attachment", projection, baseSelection, baseSelectionArgs, null, null, sortOrder);
				cursor.setNotificationUri(getContext().getContentResolver(), uri);
				break;
			case DOCUMENT_VIEW_ID:
				String viewSelect = "SELECT documentId FROM documentView WHERE viewId=" + uri.getLastPathSegment();
				StringBuilder viewOrderBuilder = new StringBuilder();
				for (String field : projection)
				{
					if (viewOrderBuilder.length() != 0)
						viewOrderBuilder.append(", ");
					viewOrderBuilder.append(field);
				}
				if (viewOrderBuilder.length() != 0)
					viewOrderBuilder.append(", ");
				viewOrderBuilder.append("documentView").append(".").append("position").append(" AS ").append("position");
				cursor = db.rawQuery("SELECT DISTINCT " + viewOrderBuilder.toString() + " FROM document" +
						" INNER JOIN documentView ON document._id=documentView.documentId AND documentView.viewId=?" +
						" WHERE (" + (selection != null ? selection : "1") + ") AND _id IN (" + viewSelect + ") ORDER BY " + sortOrder,
					joinArgs(uri.getLastPathSegment(), selectionArgs));
				cursor.setNotificationUri(getContext().getContentResolver(), DocumentTable.CONTENT_URI);
				break;
			case DOCUMENT_UNLINKED:
				break;
			case DOCUMENT_CATEGORY_ID:
				String categorySelect = "SELECT documentId FROM documentCategory WHERE categoryId=" + uri.getLastPathSegment() + " ";

				StringBuilder categoryOrderBuilder = new StringBuilder();
				for (String field : projection)
				{
					if (categoryOrderBuilder.length() != 0)
						categoryOrderBuilder.append(", ");
					categoryOrderBuilder.append(field);
				}
				if (categoryOrderBuilder.length() != 0)
					categoryOrderBuilder.append(", ");
				categoryOrderBuilder.append("documentCategory").append(".").append("position").append(" AS ").append("position");
				cursor = db.rawQuery("SELECT DISTINCT " + categoryOrderBuilder.toString() + " FROM document" +
						" INNER JOIN documentCategory ON document._id=documentCategory.documentId AND documentCategory.categoryId=?" +
						" WHERE (" + (selection != null ? selection : "1") + ") AND _id IN (" + categorySelect + ") ORDER BY " + sortOrder,
					joinArgs(uri.getLastPathSegment(), selectionArgs));
				cursor.setNotificationUri(getContext().getContentResolver(), DocumentTable.CONTENT_URI);
				break;
			case CALENDAR_PERIOD:
				List<String> pathSegments = uri.getPathSegments();
				String calendarSelect = "SELECT documentId FROM documentView WHERE viewId=" + pathSegments.get(pathSegments.size() - 3);
				String fromDate = pathSegments.get(pathSegments.size() - 2);
				String toDate = pathSegments.get(pathSegments.size() - 1);
				StringBuilder calendarOrderBuilder = new StringBuilder();
				for (String field : projection)
				{
					if (calendarOrderBuilder.length() != 0)
						calendarOrderBuilder.append(", ");
					calendarOrderBuilder.append("document").append(".").append(field).append(" AS ").append(field);
				}
				if (calendarOrderBuilder.length() != 0)
					calendarOrderBuilder.append(", ");
				calendarOrderBuilder.append("calendarTime.startDate AS startDate");
				calendarOrderBuilder.append(", ").append("calendarTime.endDate AS endDate");
				calendarOrderBuilder.append(", ").append("calendarTime.instanceDate AS instanceDate");
				calendarOrderBuilder.append(", ").append("calendarTime.allDay AS allDay");
				// Period shifted by the local time zone offset; used to match all-day entries
				Calendar fromDateCalendar = Calendar.getInstance();
				fromDateCalendar.setTimeInMillis(Long.valueOf(fromDate));
				fromDateCalendar.add(Calendar.MILLISECOND, fromDateCalendar.getTimeZone().getOffset(fromDateCalendar.getTimeInMillis()));
				fromDateCalendar.setTimeZone(TimeZone.getTimeZone("UTC"));
				Calendar toDateCalendar = Calendar.getInstance();
				toDateCalendar.setTimeInMillis(Long.valueOf(toDate));
				toDateCalendar.add(Calendar.MILLISECOND, toDateCalendar.getTimeZone().getOffset(toDateCalendar.getTimeInMillis()));
				toDateCalendar.setTimeZone(TimeZone.getTimeZone("UTC"));
				long fromDateUtc = fromDateCalendar.getTime().getTime();
				long toDateUtc = toDateCalendar.getTime().getTime();
				String selectQuery = "SELECT " + calendarOrderBuilder.toString() + " FROM document" +
						" INNER JOIN calendarTime ON document._id=calendarTime.documentId WHERE " +
						"documentType=? AND ((calendarTime.startDate>=? AND calendarTime.startDate<? AND allDay=?) OR (calendarTime.startDate>=? AND calendarTime.startDate<? AND allDay<>?)) AND " +
						"document._id IN (" + calendarSelect + ") ORDER BY calendarTime.startDate";
				cursor = db.rawQuery(selectQuery,
					new String[]{String.valueOf(3), fromDate, toDate, "0",
							String.valueOf(fromDateUtc), String.valueOf(toDateUtc), "0"});
				cursor.setNotificationUri(getContext().getContentResolver(), DocumentTable.CONTENT_URI);
				break;
			case CALENDAR_TIME:
				cursor = db.query("calendarTime", projection, selection, selectionArgs, null, null, sortOrder);
				cursor.setNotificationUri(getContext().getContentResolver(), uri);
				break;
		}

		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		String contentType = null;

		switch (sURIMatcher.match(uri))
		{
			case LOTUS_DB:
				contentType = "vnd.android.cursor.dir/lotusDB";
				break;
			case LOTUS_DB_ID:
				contentType = "vnd.android.cursor.item/lotusDB";
				break;
			case LOTUS_DB_VIEW:
				contentType = "vnd.android.cursor.dir/lotusDBView";
				break;
			case LOTUS_DB_VIEW_ID:
				contentType = "vnd.android.cursor.item/lotusDBView";
				break;
			case CATEGORY:
				contentType = "vnd.android.cursor.dir/category";
				break;
			case CATEGORY_ID:
				contentType = "vnd.android.cursor.item/category";
				break;
			case DOCUMENT:
				contentType = "vnd.android.cursor.dir/document";
				break;
			case DOCUMENT_ID:
				contentType = "vnd.android.cursor.item/document";
				break;
			case ATTACHMENT:
				contentType = "vnd.android.cursor.dir/attachment";
				break;
			case ATTACHMENT_ID:
				contentType = "vnd.android.cursor.item/attachment";
				break;
			case DOCUMENT_VIEW:
				contentType = "vnd.android.cursor.dir/documentView";
				break;
			case DOCUMENT_VIEW_ID:
				contentType = "vnd.android.cursor.dir/document";
				break;
			case DOCUMENT_CATEGORY:
				contentType = "vnd.android.cursor.dir/documentCategory";
				break;
			case DOCUMENT_CATEGORY_ID:
			case CALENDAR_PERIOD:
				contentType = "vnd.android.cursor.dir/document";
				break;
			case CALENDAR_TIME:
				contentType = "vnd.android.cursor.dir/calendarTime";
				break;
		}

		return contentType;
	}

	/** The argument of the join's "?", then the selection's. */
	private static String[] joinArgs(String joinArg, String[] selectionArgs) {
		String[] args = new String[selectionArgs == null ? 1 : selectionArgs.length + 1];
		args[0] = joinArg;
		if (selectionArgs != null)
			System.arraycopy(selectionArgs, 0, args, 1, selectionArgs.length);
		return args;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Uri rowUri = uri;
		SQLiteDatabase db = openHelper.getWritableDatabase();
		int match = sURIMatcher.match(uri);
		long id = 0;

		db.beginTransaction();
		try
		{
			switch (match)
			{
				case LOTUS_DB_VIEW:
					id = db.insert("lotusDBView", null, values);
					getContext().getContentResolver().notifyChange(uri, null);
					rowUri = Uri.withAppendedPath(LotusDBViewTable.CONTENT_URI, String.valueOf(id));
					break;
				case DOCUMENT:
					String unid = values.getAsString("unid");
					int documentType = values.getAsInteger("documentType");
					if (unid != null)
					{
						Cursor unidCursor = db.query("document", new String[]{"_id"}, "unid=? AND documentType=?", new String[]{unid, String.valueOf(documentType)}, null, null, null);
						if (unidCursor.getCount() > 0)
						{
							unidCursor.moveToFirst();
							id = unidCursor.getLong(unidCursor.getColumnIndexOrThrow("_id"));
						}
						unidCursor.close();
					}
					if (id != 0)
					{
						db.update("document", values, "_id=?", new String[]{String.valueOf(id)});
					}
					else
					{
						id = db.insertOrThrow("document", null, values);
					}
					getContext().getContentResolver().notifyChange(uri, null);
					rowUri = Uri.withAppendedPath(DocumentTable.CONTENT_URI, String.valueOf(id));
					break;
				case DOCUMENT_ID:
					String documentId = uri.getLastPathSegment();
					Cursor attachmentCursor = db.query("attachment", new String[]{"_id"}, "documentId=? AND fileName=?", new String[]{documentId, values.getAsString("fileName")}, null, null, null);
					if (attachmentCursor.getCount() > 0)
					{
						attachmentCursor.moveToFirst();
						id = attachmentCursor.getLong(attachmentCursor.getColumnIndexOrThrow("_id"));
					}
					attachmentCursor.close();
					if (id != 0)
					{
						db.update("attachment", values, "_id=?", new String[]{String.valueOf(id)});
					}
					else
					{
						id = db.insert("attachment", null, values);
					}
					getContext().getContentResolver().notifyChange(uri, null);
					rowUri = Uri.withAppendedPath(AttachmentTable.CONTENT_URI, String.valueOf(id));
					break;
				case DOCUMENT_VIEW_ID:
					id = DocumentTable.insertViewDocument(this, db, values, Long.parseLong(uri.getLastPathSegment()), null);
					getContext().getContentResolver().notifyChange(DocumentTable.CONTENT_URI, null);
					rowUri = Uri.withAppendedPath(DocumentTable.CONTENT_URI, String.valueOf(id));
					break;
			}
			db.setTransactionSuccessful();
		}
		finally
		{
			db.endTransaction();
		}
		// nothing stored, or a row refused (-1) for a unique value another row holds
		if (id <= 0)
			return null;
		return rowUri;
	}

	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {

		int numInserted = 0;
		SQLiteDatabase db = openHelper.getWritableDatabase();

		db.beginTransaction();
		try
		{
			switch (sURIMatcher.match(uri))
			{
				case LOTUS_DB:
					numInserted = LotusDBTable.insert(this, db, values);
					getContext().getContentResolver().notifyChange(CONTENT_URI, null);
					break;
				case LOTUS_DB_ID:
					numInserted = LotusDBViewTable.insert(this, db, values, Long.valueOf(uri.getLastPathSegment()));
					getContext().getContentResolver().notifyChange(LotusDBViewTable.CONTENT_URI, null);
					break;
				case CATEGORY_ID:
					numInserted = CategoryTable.insertChildCategories(this, db, values, Long.valueOf(uri.getLastPathSegment()));
					getContext().getContentResolver().notifyChange(CategoryTable.CONTENT_URI, null);
					break;
				case LOTUS_DB_VIEW_ID:
					numInserted = CategoryTable.insertViewCategories(this, db, values, Long.valueOf(uri.getLastPathSegment()));
					getContext().getContentResolver().notifyChange(CategoryTable.CONTENT_URI, null);
					break;
				case DOCUMENT_ID:
					numInserted = AttachmentTable.insertAttachments(this, db, values, Long.valueOf(uri.getLastPathSegment()));
					getContext().getContentResolver().notifyChange(uri, null);
					break;
				case DOCUMENT_VIEW_ID:
					numInserted = DocumentTable.insertViewDocuments(this, db, values, Long.valueOf(uri.getLastPathSegment()));
					getContext().getContentResolver().notifyChange(DocumentTable.CONTENT_URI, null);
					break;
				case DOCUMENT_CATEGORY_ID:
					numInserted = DocumentTable.insertCategoryDocuments(this, db, values, Long.valueOf(uri.getLastPathSegment()));
					getContext().getContentResolver().notifyChange(DocumentTable.CONTENT_URI, null);
					break;
				case CALENDAR_PERIOD:
					List<String> pathSegments = uri.getPathSegments();
					numInserted = CalendarTable.insertEntries(this, db, values, Long.valueOf(pathSegments.get(pathSegments.size() - 3)), Long.valueOf(pathSegments.get(pathSegments.size() - 2)), Long.valueOf(pathSegments.get(pathSegments.size() - 1)));
					getContext().getContentResolver().notifyChange(DocumentTable.CONTENT_URI, null);
					break;
				case CALENDAR:
					CalendarTable.insertEntry(this, db, values, 0L);
					getContext().getContentResolver().notifyChange(DocumentTable.CONTENT_URI, null);
					break;
			}
			db.setTransactionSuccessful();
		}
		finally
		{
			db.endTransaction();
		}
		return numInserted;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
					  String[] selectionArgs) {
		int columnsUpdated = 0;
		SQLiteDatabase db = openHelper.getWritableDatabase();

		db.beginTransaction();
		try
		{
			switch (sURIMatcher.match(uri))
			{
				case LOTUS_DB:
					columnsUpdated += db.update("lotusDB", values, selection, selectionArgs);
					getContext().getContentResolver().notifyChange(uri, null);
					if (columnsUpdated > 0)
					{
						Cursor lotusDBCursor = db.query("lotusDB", LotusDBTable.PROJECTION, selection, selectionArgs, null, null, null);
						lotusDBCursor.moveToFirst();
						while (!lotusDBCursor.isAfterLast())
						{
							LotusDB lotusDB = LotusDB.build(lotusDBCursor);
							if (lotusDB.getDbType() == LotusDB.DBType.mail && lotusDB.isMainMailDB())
								Utils.setMainMailDbUnreadCount(getContext(), lotusDB.getUnreadCount());
							lotusDBCursor.moveToNext();
						}
						lotusDBCursor.close();
					}
					break;
				case LOTUS_DB_ID:
					String lotusDBSelect = "_id=?";
					if (selection != null)
						lotusDBSelect = "(" + selection + ") AND " + lotusDBSelect;

					String[] lotusDBSelectArgs;
					if (selectionArgs == null)
						lotusDBSelectArgs = new String[1];
					else
						lotusDBSelectArgs = Arrays.copyOf(selectionArgs, selectionArgs.length + 1);
					lotusDBSelectArgs[lotusDBSelectArgs.length - 1] = uri.getLastPathSegment();

					columnsUpdated += db.update("lotusDB", values, lotusDBSelect, lotusDBSelectArgs);
					getContext().getContentResolver().notifyChange(uri, null);
					if (columnsUpdated > 0)
					{
						Cursor lotusDBCursor = db.query("lotusDB", LotusDBTable.PROJECTION, lotusDBSelect, lotusDBSelectArgs, null, null, null);
						lotusDBCursor.moveToFirst();
						while (!lotusDBCursor.isAfterLast())
						{
							LotusDB lotusDB = LotusDB.build(lotusDBCursor);
							if (lotusDB.getDbType() == LotusDB.DBType.mail && lotusDB.isMainMailDB())
								Utils.setMainMailDbUnreadCount(getContext(), lotusDB.getUnreadCount());
							lotusDBCursor.moveToNext();
						}
						lotusDBCursor.close();
					}
				break;
				case LOTUS_DB_VIEW:
					columnsUpdated += db.update("lotusDBView", values, selection, selectionArgs);
					getContext().getContentResolver().notifyChange(uri, null);
					if (columnsUpdated != 0 && values.containsKey("unreadCount"))
					{
						int updatedUnreadCount = values.getAsInteger("unreadCount");
						Cursor updatedCursor = db.query("lotusDBView", LotusDBViewTable.PROJECTION, selection, selectionArgs, null, null, null);
						updateUnreadCount(db, updatedCursor, updatedUnreadCount);
						updatedCursor.close();
					}
				break;
				case LOTUS_DB_VIEW_ID:
					String lotusDBViewSelect = "_id=?";
					if (selection != null)
						lotusDBViewSelect = "(" + selection + ") AND " + lotusDBViewSelect;

					String[] lotusDBViewSelectArgs;
					if (selectionArgs == null)
						lotusDBViewSelectArgs = new String[1];
					else
						lotusDBViewSelectArgs = Arrays.copyOf(selectionArgs, selectionArgs.length + 1);
					lotusDBViewSelectArgs[lotusDBViewSelectArgs.length - 1] = uri.getLastPathSegment();

					// a name that another view of the database holds is refused: nothing is updated
					columnsUpdated += db.updateWithOnConflict("lotusDBView", values, lotusDBViewSelect, lotusDBViewSelectArgs, SQLiteDatabase.CONFLICT_IGNORE);
					getContext().getContentResolver().notifyChange(uri, null);
					if (columnsUpdated != 0 && values.containsKey("unreadCount"))
					{
						int updatedUnreadCount = values.getAsInteger("unreadCount");
						Cursor updatedCursor = db.query("lotusDBView", LotusDBViewTable.PROJECTION, lotusDBViewSelect, lotusDBViewSelectArgs, null, null, null);
						updateUnreadCount(db, updatedCursor, updatedUnreadCount);
						updatedCursor.close();
					}
					break;
				case DOCUMENT:
					boolean unreadChanged = false;
					Map<Long, Long> unreadedByViewMap = new HashMap<Long, Long>();
					if (values.containsKey("unreaded"))
					{
						unreadChanged = true;
						Cursor unreadViewCursor = db.rawQuery("SELECT viewId, SUM(unreaded) AS unreaded FROM documentView INNER JOIN document ON documentView.documentId=" +
										"document._id" +
										" GROUP BY viewId", null
						);
						int viewIdIndex = unreadViewCursor.getColumnIndexOrThrow("viewId");
						int unreadedIndex = unreadViewCursor.getColumnIndexOrThrow("unreaded");
						unreadViewCursor.moveToFirst();
						while (!unreadViewCursor.isAfterLast())
						{
							unreadedByViewMap.put(unreadViewCursor.getLong(viewIdIndex), unreadViewCursor.getLong(unreadedIndex));
							unreadViewCursor.moveToNext();
						}
						unreadViewCursor.close();
					}
					columnsUpdated += db.update("document", values, selection, selectionArgs);
					if (unreadChanged)
					{
						Cursor updatedViewCursor = db.rawQuery("SELECT viewId, SUM(unreaded) AS unreaded FROM documentView INNER JOIN document ON documentView.documentId=" +
										"document._id" +
										" GROUP BY viewId", null
						);
						updateUnreadCount(db, updatedViewCursor, unreadedByViewMap);
						updatedViewCursor.close();
						getContext().getContentResolver().notifyChange(LotusDBViewTable.CONTENT_URI, null);
					}
					getContext().getContentResolver().notifyChange(uri, null);
					break;
				case DOCUMENT_ID:
					unreadChanged = false;
					unreadedByViewMap = new HashMap<Long, Long>();
					if (values.containsKey("unreaded"))
					{
						unreadChanged = true;
						Cursor unreadViewCursor = db.rawQuery("SELECT viewId, SUM(unreaded) AS unreaded FROM documentView INNER JOIN document ON documentView.documentId=" +
										"document._id" +
										" GROUP BY viewId", null
						);
						int viewIdIndex = unreadViewCursor.getColumnIndexOrThrow("viewId");
						int unreadedIndex = unreadViewCursor.getColumnIndexOrThrow("unreaded");
						unreadViewCursor.moveToFirst();
						while (!unreadViewCursor.isAfterLast())
						{
							unreadedByViewMap.put(unreadViewCursor.getLong(viewIdIndex), unreadViewCursor.getLong(unreadedIndex));
							unreadViewCursor.moveToNext();
						}
						unreadViewCursor.close();
					}
					String baseDocumentSelect = "_id=?";
					if (selection != null)
						baseDocumentSelect = "(" + selection + ") AND " + baseDocumentSelect;
					String[] baseDocumentSelectArgs;
					if (selectionArgs == null)
						baseDocumentSelectArgs = new String[1];
					else
						baseDocumentSelectArgs = Arrays.copyOf(selectionArgs, selectionArgs.length + 1);
					baseDocumentSelectArgs[baseDocumentSelectArgs.length - 1] = uri.getLastPathSegment();

					// The document is not updated if another document already has the new unid
					boolean updateDocument = true;
					if (values.containsKey("unid"))
					{
						Cursor newUnidCursor = db.query("document", new String[]{"_id"}, "unid=? AND _id<>?", new String[]{values.getAsString("unid"), uri.getLastPathSegment()}, null, null, null);
						if (newUnidCursor.getCount() != 0)
							updateDocument = false;
						newUnidCursor.close();
					}

					if (updateDocument)
					{
						columnsUpdated += db.update("document", values, baseDocumentSelect, baseDocumentSelectArgs);
					}

					if (unreadChanged)
					{
						Cursor baseUnreadViewCursor = db.rawQuery("SELECT viewId, SUM(unreaded) AS unreaded FROM documentView INNER JOIN document ON documentView.documentId=" +
										"document._id" +
										" GROUP BY viewId", null
						);
						updateUnreadCount(db, baseUnreadViewCursor, unreadedByViewMap);
						baseUnreadViewCursor.close();
						getContext().getContentResolver().notifyChange(LotusDBViewTable.CONTENT_URI, null);
					}
					getContext().getContentResolver().notifyChange(DocumentTable.CONTENT_URI, null);
					break;
			}
			db.setTransactionSuccessful();
		}
		finally
		{
			db.endTransaction();
		}

		return columnsUpdated;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {

		int columnsDeleted = 0;
		SQLiteDatabase db = openHelper.getWritableDatabase();
		db.beginTransaction();
		try
		{
			if (CONTENT_URI.equals(uri))
			{
				columnsDeleted += db.delete("lotusDB", selection, selectionArgs);
				columnsDeleted += db.delete("lotusDBView", selection, selectionArgs);
				columnsDeleted += db.delete("document", selection, selectionArgs);
				columnsDeleted += db.delete("category", selection, selectionArgs);
				columnsDeleted += db.delete("attachment", selection, selectionArgs);
				columnsDeleted += db.delete("documentView", selection, selectionArgs);
				columnsDeleted += db.delete("documentCategory", selection, selectionArgs);
				columnsDeleted += db.delete("calendarTime", selection, selectionArgs);
				getContext().getContentResolver().notifyChange(uri, null);
			}
			else
			switch (sURIMatcher.match(uri))
			{
				case LOTUS_DB:
					columnsDeleted += db.delete("lotusDB", selection, selectionArgs);
					if (columnsDeleted != 0)
						getContext().getContentResolver().notifyChange(CONTENT_URI, null);
					break;
				case LOTUS_DB_ID:
					String baseSelect = "_id=?";
					if (selection != null)
						baseSelect = "(" + selection + ") AND " + baseSelect;
					String[] baseSelectionArgs;
					if (selectionArgs == null)
						baseSelectionArgs = new String[1];
					else
						baseSelectionArgs = Arrays.copyOf(selectionArgs, selectionArgs.length + 1);
					baseSelectionArgs[baseSelectionArgs.length - 1] = uri.getLastPathSegment();
					columnsDeleted += db.delete("lotusDB", baseSelect, baseSelectionArgs);
					DocumentTable.deleteUnlinked(db);
					if (columnsDeleted != 0)
						getContext().getContentResolver().notifyChange(CONTENT_URI, null);
					break;
				case LOTUS_DB_VIEW:
					columnsDeleted += db.delete("lotusDBView", selection, selectionArgs);
					DocumentTable.deleteUnlinked(db);
					if (columnsDeleted != 0)
						getContext().getContentResolver().notifyChange(CONTENT_URI, null);
					break;
				case LOTUS_DB_VIEW_ID:
					String baseViewSelect = "_id=?";
					if (selection != null)
						baseViewSelect = "(" + selection + ") AND " + baseViewSelect;
					String[] baseViewSelectionArgs;
					if (selectionArgs == null)
						baseViewSelectionArgs = new String[1];
					else
						baseViewSelectionArgs = Arrays.copyOf(selectionArgs, selectionArgs.length + 1);
					baseViewSelectionArgs[baseViewSelectionArgs.length - 1] = uri.getLastPathSegment();
					columnsDeleted += db.delete("lotusDBView", baseViewSelect, baseViewSelectionArgs);
					DocumentTable.deleteUnlinked(db);
					if (columnsDeleted != 0)
						getContext().getContentResolver().notifyChange(CONTENT_URI, null);
					break;
				case CATEGORY:
					columnsDeleted += db.delete("category", selection, selectionArgs);
					DocumentTable.deleteUnlinked(db);
					if (columnsDeleted != 0)
					{
						getContext().getContentResolver().notifyChange(CategoryTable.CONTENT_URI, null);
						getContext().getContentResolver().notifyChange(DocumentTable.CONTENT_URI, null);
					}
					break;
				case CATEGORY_ID:
					String categorySelection = "_id=?";
					if (selection != null)
						categorySelection = "(" + selection + ") AND " + categorySelection;
					String[] categorySelectionArgs;
					if (selectionArgs == null)
						categorySelectionArgs = new String[1];
					else
						categorySelectionArgs = Arrays.copyOf(selectionArgs, selectionArgs.length + 1);
					categorySelectionArgs[categorySelectionArgs.length - 1] = uri.getLastPathSegment();
					columnsDeleted += db.delete("category", categorySelection, categorySelectionArgs);
					DocumentTable.deleteUnlinked(db);
					if (columnsDeleted != 0)
					{
						getContext().getContentResolver().notifyChange(CategoryTable.CONTENT_URI, null);
						getContext().getContentResolver().notifyChange(DocumentTable.CONTENT_URI, null);
					}
					break;
				case DOCUMENT:
					Map<Long, Long> unreadedByViewMap = new HashMap<Long, Long>();

					Cursor unreadViewCursor = db.rawQuery("SELECT viewId, SUM(unreaded) AS unreaded FROM documentView INNER JOIN document ON documentView.documentId=" +
									"document._id" +
									" GROUP BY viewId", null
					);
					int viewIdIndex = unreadViewCursor.getColumnIndexOrThrow("viewId");
					int unreadedIndex = unreadViewCursor.getColumnIndexOrThrow("unreaded");
					unreadViewCursor.moveToFirst();
					while (!unreadViewCursor.isAfterLast())
					{
						unreadedByViewMap.put(unreadViewCursor.getLong(viewIdIndex), unreadViewCursor.getLong(unreadedIndex));
						unreadViewCursor.moveToNext();
					}
					unreadViewCursor.close();

					Cursor docCursor = db.rawQuery("SELECT filePath FROM attachment WHERE documentId IN (SELECT _id FROM document WHERE " + (selection != null ? selection : "1") + ")", selectionArgs);
					docCursor.moveToFirst();
					while (!docCursor.isAfterLast())
					{
						String filePath = docCursor.getString(0);
						if (filePath != null && Utils.isCachedFile(filePath))
							new File(Uri.parse(filePath).getPath()).delete();
						docCursor.moveToNext();
					}
					docCursor.close();

					columnsDeleted += db.delete("document", selection, selectionArgs);
					if (columnsDeleted != 0)
					{
						Cursor updatedViewCursor = db.rawQuery("SELECT viewId, SUM(unreaded) AS unreaded FROM documentView INNER JOIN document ON documentView.documentId=" +
										"document._id" +
										" GROUP BY viewId", null
						);
						updateUnreadCount(db, updatedViewCursor, unreadedByViewMap);
						updatedViewCursor.close();

						getContext().getContentResolver().notifyChange(LotusDBViewTable.CONTENT_URI, null);
						getContext().getContentResolver().notifyChange(DocumentTable.CONTENT_URI, null);
					}
					break;
				case DOCUMENT_ID:
					unreadedByViewMap = new HashMap<Long, Long>();

					unreadViewCursor = db.rawQuery("SELECT viewId, SUM(unreaded) AS unreaded FROM documentView INNER JOIN document ON documentView.documentId=" +
									"document._id" +
									" GROUP BY viewId", null
					);
					viewIdIndex = unreadViewCursor.getColumnIndexOrThrow("viewId");
					unreadedIndex = unreadViewCursor.getColumnIndexOrThrow("unreaded");
					unreadViewCursor.moveToFirst();
					while (!unreadViewCursor.isAfterLast())
					{
						unreadedByViewMap.put(unreadViewCursor.getLong(viewIdIndex), unreadViewCursor.getLong(unreadedIndex));
						unreadViewCursor.moveToNext();
					}
					unreadViewCursor.close();

					docCursor = db.query("attachment", new String[] {"filePath"}, "documentId=?", new String[] {uri.getLastPathSegment()}, null, null, null);
					docCursor.moveToFirst();
					while (!docCursor.isAfterLast())
					{
						String filePath = docCursor.getString(0);
						if (filePath != null && Utils.isCachedFile(filePath))
							new File(Uri.parse(filePath).getPath()).delete();
						docCursor.moveToNext();
					}
					docCursor.close();

					baseSelect = "_id=?";
					if (selection != null)
						baseSelect = "(" + selection + ") AND " + baseSelect;
					if (selectionArgs == null)
						baseSelectionArgs = new String[1];
					else
						baseSelectionArgs = Arrays.copyOf(selectionArgs, selectionArgs.length + 1);
					baseSelectionArgs[baseSelectionArgs.length - 1] = uri.getLastPathSegment();
					columnsDeleted += db.delete("document", baseSelect, baseSelectionArgs);
					if (columnsDeleted != 0)
					{
						Cursor updatedViewCursor = db.rawQuery("SELECT viewId, SUM(unreaded) AS unreaded FROM documentView INNER JOIN document ON documentView.documentId=" +
										"document._id" +
										" GROUP BY viewId", null
						);
						updateUnreadCount(db, updatedViewCursor, unreadedByViewMap);
						updatedViewCursor.close();

						getContext().getContentResolver().notifyChange(LotusDBViewTable.CONTENT_URI, null);
						getContext().getContentResolver().notifyChange(DocumentTable.CONTENT_URI, null);
					}
					break;
				case DOCUMENT_UNLINKED:
					columnsDeleted += DocumentTable.deleteUnlinked(db);
					break;
				case DOCUMENT_VIEW_ID:
					unreadedByViewMap = new HashMap<Long, Long>();

					unreadViewCursor = db.rawQuery("SELECT viewId, SUM(unreaded) AS unreaded FROM documentView INNER JOIN document ON documentView.documentId=" +
									"document._id" +
									" GROUP BY viewId", null
					);
					viewIdIndex = unreadViewCursor.getColumnIndexOrThrow("viewId");
					unreadedIndex = unreadViewCursor.getColumnIndexOrThrow("unreaded");
					unreadViewCursor.moveToFirst();
					while (!unreadViewCursor.isAfterLast())
					{
						unreadedByViewMap.put(unreadViewCursor.getLong(viewIdIndex), unreadViewCursor.getLong(unreadedIndex));
						unreadViewCursor.moveToNext();
					}
					unreadViewCursor.close();

					String viewId = uri.getLastPathSegment();
					columnsDeleted += db.delete("documentView", "viewId=" + viewId + (selection != null ? " AND (" + selection + ")" : ""), selectionArgs);
					columnsDeleted += db.delete("documentCategory", "categoryId IN (SELECT _id FROM category WHERE viewId=" + viewId + ") " + (selection != null ? " AND (" + selection + ")" : ""), selectionArgs);
					if (columnsDeleted != 0)
					{
						DocumentTable.deleteUnlinked(db);
						Cursor baseUnreadViewCursor = db.rawQuery("SELECT viewId, SUM(unreaded) AS unreaded FROM documentView INNER JOIN document ON documentView.documentId=" +
										"document._id" +
										" GROUP BY viewId", null
						);
						updateUnreadCount(db, baseUnreadViewCursor, unreadedByViewMap);
						baseUnreadViewCursor.close();

						getContext().getContentResolver().notifyChange(LotusDBViewTable.CONTENT_URI, null);
						getContext().getContentResolver().notifyChange(DocumentTable.CONTENT_URI, null);
					}
					break;
			}
			db.setTransactionSuccessful();
		}
		finally
		{
			db.endTransaction();
		}
		return columnsDeleted;
	}

	private void updateUnreadCount(SQLiteDatabase db, Cursor updatedViewCursor, Map<Long, Long> unreadedByViewMap)
	{
		int updatedViewIdIndex = updatedViewCursor.getColumnIndexOrThrow("viewId");
		int updatedUnreadedIndex = updatedViewCursor.getColumnIndexOrThrow("unreaded");
		Map<Long, Long> missingByViewMap = new HashMap<Long, Long>(unreadedByViewMap);
		updatedViewCursor.moveToFirst();
		while (!updatedViewCursor.isAfterLast())
		{
			long viewId = updatedViewCursor.getLong(updatedViewIdIndex);
			missingByViewMap.remove(viewId);
			Long updatedUnreaded = updatedViewCursor.getLong(updatedUnreadedIndex);
			if (!updatedUnreaded.equals(unreadedByViewMap.get(viewId)))
			{
				lowerUnreadCount(db, viewId, unreadedByViewMap.get(viewId) - updatedUnreaded);
			}
			updatedViewCursor.moveToNext();
		}
		// views without any remaining document now have no unread documents
		for (Map.Entry<Long, Long> entry : missingByViewMap.entrySet())
		{
			if (entry.getValue() != 0)
				lowerUnreadCount(db, entry.getKey(), entry.getValue());
		}
	}

	/**
	 * Takes the unread documents that are gone off the view's stored count and the database's.
	 */
	private void lowerUnreadCount(SQLiteDatabase db, long viewId, long goneUnread)
	{
		Cursor viewCursor = db.query("lotusDBView", LotusDBViewTable.PROJECTION, "_id=?", new String[]{String.valueOf(viewId)}, null, null, null
		);
		viewCursor.moveToFirst();
		LotusDBView view = LotusDBView.build(viewCursor);
		viewCursor.close();

		ContentValues unreadCountValues = new ContentValues();
		long newUnreadCount = view.getUnread() - goneUnread;
		unreadCountValues.put("unreadCount", newUnreadCount);
		db.update("lotusDBView", unreadCountValues, "_id=?", new String[]{String.valueOf(viewId)}
		);
		updateLotusDbUnreaded(db, view, newUnreadCount);
	}

	private void updateUnreadCount(SQLiteDatabase db, Cursor viewCursor, int updatedUnreadCount)
	{
		viewCursor.moveToFirst();
		while (!viewCursor.isAfterLast())
		{
			LotusDBView view = LotusDBView.build(viewCursor);

			updateLotusDbUnreaded(db, view, updatedUnreadCount);

			viewCursor.moveToNext();
		}
	}

	private void updateLotusDbUnreaded(SQLiteDatabase db, LotusDBView view, long unreadCount)
	{
		Cursor lotusDBCursor = db.query("lotusDB", LotusDBTable.PROJECTION, "_id=?", new String[]{String.valueOf(view.getLotusDb())}, null, null, null
		);
		lotusDBCursor.moveToFirst();
		LotusDB lotusDB = LotusDB.build(lotusDBCursor);
		lotusDBCursor.close();
		if (lotusDB.getDbType() == LotusDB.DBType.mail && LotusUtils.MailViewUtils.isInbox(view))
		{
			ContentValues values = new ContentValues();
			values.put("unread", unreadCount);
			db.update("lotusDB", values, "_id=?", new String[]{String.valueOf(view.getLotusDb())});
			getContext().getContentResolver().notifyChange(LotusDBTable.CONTENT_URI, null);
			if (lotusDB.isMainMailDB())
			{
				Utils.setMainMailDbUnreadCount(getContext(), unreadCount);
			}
		}
	}
}
