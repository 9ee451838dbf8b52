/*
 * Converts mail objects into ContentValues rows for a document table whose generic "dataN" columns
 * get mail-specific names here, and lists those columns as a query projection. Lists go through
 * the summary conversion. The full conversion writes bodies and recipient details for one message.
 * Both tag each row with the mail document type.
 */
package com.dalvavik.mynotes.data.provider.table;

import android.content.ContentValues;

import com.dalvavik.mynotes.data.data.MailDetails;

import java.util.List;

public class MailTable extends DocumentTable {
	/**
	 * Several aliases reuse the physical columns that NoteTable names (data1, data4–data7), so one
	 * column holds, for example, the subject of either kind of document; documentType tells the
	 * rows apart.
	 */
	public static final String SUBJECT = "data1";
	public static final String HAS_ATTACHMENTS = "data4";
	public static final String BODY_TEXT = "data6";
	public static final String BODY_HTML = "data7";
	public static final String BODY_ABSTRACT = "data5";
	public static final String SENDER = "data8";
	public static final String FROM = "data9";
	public static final String TO = "data10";
	public static final String IN_REPLY_TO = "data11";
	public static final String CC = "data12";
	public static final String BCC = "data13";
	public static final String REPLY_TO = "data14";
	public static final String MESSAGE_ID = "data15";
	public static final String REFERENCES = "data16";
	public static final String PRIORITY = "data17";
	public static final String FOLLOW_UP = "data18";
	public static final String RESP_ICON = "data19";
	public static final String IS_DRAFT = "data20";
	public static final String IS_CALENDAR_INVITE = "data21";
	public static final String ATTENDEE_TYPE = "data22";
	public static final String CHAIR_EVENT_UPDATE = "data23";

	/**
	 * Covers both conversions' fields, including signed and encrypted, which only
	 * contentValuesFull writes.
	 */
	public static final String[] PROJECTION = new String[] { "_id", "unid", "documentType", SUBJECT, "modified",
			HAS_ATTACHMENTS, "unreaded", "signed", "encrypted", BODY_ABSTRACT, BODY_TEXT, BODY_HTML, SENDER, FROM, TO, IN_REPLY_TO,
			CC, BCC, REPLY_TO, MESSAGE_ID, REFERENCES, PRIORITY, FOLLOW_UP, RESP_ICON, IS_DRAFT, IS_CALENDAR_INVITE, ATTENDEE_TYPE,
			CHAIR_EVENT_UPDATE };

	/**
	 * Written to documentType on every row built here; NoteTable uses 2.
	 */
	public static final int DOCUMENT_TYPE_MAIL = 1;

	/**
	 * Builds one row per mail in list order, each with contentValuesSmall, so bodies and
	 * cc/bcc/reply-to are left out; an empty list gives an empty array.
	 */
	public static ContentValues[] contentValues(List<MailDetails> mails) {
		ContentValues[] contentValues = new ContentValues[mails.size()];
		int i = 0;
		for (MailDetails md : mails) {
			contentValues[i] = contentValuesSmall(md);
			i++;
		}
		return contentValues;
	}

	public static ContentValues contentValuesSmall(MailDetails mail) {
		ContentValues values = new ContentValues();
		// A dbId of 0 means no row id yet, so _id is left out for the database to assign.
		if (mail.dbId != 0) {
			values.put("_id", mail.dbId);
		}
		values.put("unid", mail.getUnid());
		values.put("documentType", DOCUMENT_TYPE_MAIL);
		values.put(SUBJECT, mail.getSubject());
		// Unlike the full variant, unid and posted date are read without null checks, so the
		// posted date must be set or getTime() throws.
		values.put("modified", mail.getPostedDate().getTime());
		values.put(HAS_ATTACHMENTS, mail.hasAttachment());
		// Stored inverted: a read mail gives 0, an unread one 1.
		values.put("unreaded", mail.isReaded() ? 0 : 1);
		values.put(BODY_ABSTRACT, mail.getBodyAbstract());
		values.put(SENDER, mail.getSender());
		values.put(FROM, mail.getFrom());
		values.put(TO, mail.getTo());
		values.put(IN_REPLY_TO, mail.getInReplyTo());
		values.put(MESSAGE_ID, mail.getMessageId());
		values.put(REFERENCES, mail.getReferences());
		values.put(PRIORITY, mail.getPriority());
		values.put(FOLLOW_UP, mail.getFollowUp());
		values.put(RESP_ICON, mail.getRespIcon());
		values.put(IS_DRAFT, mail.isDraft() ? 1 : 0);
		values.put(IS_CALENDAR_INVITE, mail.isCalendarInvite() ? 1 : 0);
		values.put(ATTENDEE_TYPE, mail.getAttendeeType());
		values.put(CHAIR_EVENT_UPDATE, mail.getChairEventUpdate());
		return values;
	}

	/**
	 * Writes bodies, cc/bcc/reply-to and the signed and encrypted flags, but not HAS_ATTACHMENTS
	 * or BODY_ABSTRACT, which only the summary variant sets.
	 */
	public static ContentValues contentValuesFull(MailDetails mail) {
		ContentValues values = new ContentValues();
		if (mail.dbId != 0) {
			values.put("_id", mail.dbId);
		}
		// A null unid or posted date is skipped rather than stored, so that column is simply
		// absent from the values.
		if (mail.getUnid() != null) {
			values.put("unid", mail.getUnid());
		}
		values.put("documentType", DOCUMENT_TYPE_MAIL);
		values.put(SUBJECT, mail.getSubject());
		if (mail.getPostedDate() != null)
			values.put("modified", mail.getPostedDate().getTime());
		values.put("unreaded", mail.isReaded() ? 0 : 1);
		values.put("signed", mail.isSigned() ? 1 : 0);
		values.put("encrypted", mail.isEncrypted() ? 1 : 0);
		values.put(BODY_TEXT, mail.getBodyText());
		values.put(BODY_HTML, mail.getBodyHtml());
		values.put(SENDER, mail.getSender());
		values.put(FROM, mail.getFrom());
		values.put(TO, mail.getTo());
		values.put(IN_REPLY_TO, mail.getInReplyTo());
		values.put(CC, mail.getCc());
		values.put(BCC, mail.getBcc());
		values.put(REPLY_TO, mail.getReplyTo());
		values.put(MESSAGE_ID, mail.getMessageId());
		values.put(REFERENCES, mail.getReferences());
		values.put(PRIORITY, mail.getPriority());
		values.put(FOLLOW_UP, mail.getFollowUp());
		values.put(RESP_ICON, mail.getRespIcon());
		values.put(IS_DRAFT, mail.isDraft() ? 1 : 0);
		values.put(IS_CALENDAR_INVITE, mail.isCalendarInvite() ? 1 : 0);
		values.put(ATTENDEE_TYPE, mail.getAttendeeType());
		values.put(CHAIR_EVENT_UPDATE, mail.getChairEventUpdate());
		return values;
	}

}
