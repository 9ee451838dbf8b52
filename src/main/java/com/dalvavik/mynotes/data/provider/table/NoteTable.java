/*
 * Converts Note objects into ContentValues for the document table, naming its generic columns for
 * notes and tagging rows with note document type 2. Lists go through the summary conversion, and
 * the full one adds bodies and the signed and encrypted flags for a single note.
 */
package com.dalvavik.mynotes.data.provider.table;

import android.content.ContentValues;

import com.dalvavik.mynotes.data.data.Note;

import java.util.List;

public class NoteTable extends DocumentTable {
	public static final String SUBJECT = "data1";
	public static final String ENTRY_DATE = "data2";
	public static final String CATEGORIES = "data3";
	public static final String HAS_ATTACHMENTS = "data4";
	public static final String BODY_TEXT = "data6";
	public static final String BODY_HTML = "data7";
	public static final String BODY_ABSTRACT = "data5";

	/**
	 * The "position" column that contentValuesSmall writes is not part of this projection.
	 */
	public static final String[] PROJECTION = new String[] { "_id", "unid", "documentType", SUBJECT, ENTRY_DATE, "modified",
			CATEGORIES, HAS_ATTACHMENTS, "unreaded", "signed", "encrypted", BODY_ABSTRACT, BODY_TEXT, BODY_HTML };

	public static final int DOCUMENT_TYPE_NOTE = 2;

	public static ContentValues[] contentValues(List<Note> notes) {
		ContentValues[] contentValues = new ContentValues[notes.size()];
		int i = 0;
		for (Note n : notes) {
			contentValues[i] = contentValuesSmall(n);
			i++;
		}
		return contentValues;
	}

	/**
	 * Summary row: abstract, attachment flag and position, but no body text or HTML; an id of 0
	 * leaves _id out so the database assigns one. getModified() must be non-null here, since
	 * getTime() is called without the check that contentValuesFull makes.
	 */
	public static ContentValues contentValuesSmall(Note note) {
		ContentValues values = new ContentValues();
		if (note.getId() != 0) {
			values.put("_id", note.getId());
		}
		values.put("unid", note.getUnid());
		values.put("documentType", DOCUMENT_TYPE_NOTE);
		values.put(SUBJECT, note.getSubject());
		values.put(ENTRY_DATE, note.getEntryDate());
		values.put("modified", note.getModified().getTime());
		values.put(CATEGORIES, note.getCategories());
		values.put(HAS_ATTACHMENTS, note.isHasAttachments());
		// Stored inverted: a read note gives 0, an unread one 1.
		values.put("unreaded", note.isReaded() ? 0 : 1);
		values.put(BODY_ABSTRACT, note.getBodyAbstract());
		values.put("position", note.getPosition());
		return values;
	}

	/**
	 * Full row: adds signed, encrypted and both bodies but omits the abstract, attachment flag and
	 * position; a null modified date leaves that column out.
	 */
	public static ContentValues contentValuesFull(Note note) {
		ContentValues values = new ContentValues();
		if (note.getId() != 0) {
			values.put("_id", note.getId());
		}
		values.put("unid", note.getUnid());
		values.put("documentType", DOCUMENT_TYPE_NOTE);
		values.put(SUBJECT, note.getSubject());
		values.put(ENTRY_DATE, note.getEntryDate());
		if (note.getModified() != null)
			values.put("modified", note.getModified().getTime());
		values.put(CATEGORIES, note.getCategories());
		values.put("unreaded", note.isReaded() ? 0 : 1);
		values.put("signed", note.isSigned() ? 1 : 0);
		values.put("encrypted", note.isEncrypted() ? 1 : 0);
		values.put(BODY_TEXT, note.getBodyText());
		values.put(BODY_HTML, note.getBodyHtml());
		return values;
	}

}
