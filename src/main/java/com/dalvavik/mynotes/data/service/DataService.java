/*
 * Client for the desktop agent. Each call builds a request, either a JSON object or, for documents
 * sent up, an RFC 822 message, sends it through the processing methods of BaseDataService, and
 * turns the reply into data objects. Most load methods also write what they get through the
 * content resolver, so the provider's rows follow the agent. A first or whole page gets a trailing
 * null entry so the stored rows it leaves out go away. request and send carry the JSON exchanges,
 * while loadMessage, newMessage, setBody and uploadMessage carry the MIME ones. getInstance
 * creates one instance and holds it for the process, bound to the application context.
 */
package com.dalvavik.mynotes.data.service;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.util.Pair;

import com.dalvavik.mynotes.data.Preferences;
import com.dalvavik.mynotes.data.ProgressListener;
import com.dalvavik.mynotes.data.cache.CacheFactory;
import com.dalvavik.mynotes.data.cache.LotusFileCacheImpl;
import com.dalvavik.mynotes.data.data.Attachment;
import com.dalvavik.mynotes.data.data.CalendarEntry;
import com.dalvavik.mynotes.data.data.Category;
import com.dalvavik.mynotes.data.data.CategoryItem;
import com.dalvavik.mynotes.data.data.LookupEntry;
import com.dalvavik.mynotes.data.data.LotusDB;
import com.dalvavik.mynotes.data.data.LotusDBView;
import com.dalvavik.mynotes.data.data.MailDetails;
import com.dalvavik.mynotes.data.data.Note;
import com.dalvavik.mynotes.data.data.RawContact;
import com.dalvavik.mynotes.data.provider.table.AttachmentTable;
import com.dalvavik.mynotes.data.provider.table.CalendarTable;
import com.dalvavik.mynotes.data.provider.table.CategoryTable;
import com.dalvavik.mynotes.data.provider.table.DocumentCategoryTable;
import com.dalvavik.mynotes.data.provider.table.DocumentTable;
import com.dalvavik.mynotes.data.provider.table.DocumentViewTable;
import com.dalvavik.mynotes.data.provider.table.LotusDBTable;
import com.dalvavik.mynotes.data.provider.table.LotusDBViewTable;
import com.dalvavik.mynotes.data.provider.table.MailTable;
import com.dalvavik.mynotes.data.provider.table.NoteTable;
import com.dalvavik.mynotes.data.transfer.AttachmentBinaryBody;
import com.dalvavik.mynotes.data.transfer.PairDeviceResponse;
import com.dalvavik.mynotes.data.transfer.TextBody;
import com.dalvavik.mynotes.util.Utils;

import org.apache.james.mime4j.MimeException;
import org.apache.james.mime4j.dom.Message;
import org.apache.james.mime4j.dom.field.ParsedField;
import org.apache.james.mime4j.field.DefaultFieldParser;
import org.apache.james.mime4j.field.Fields;
import org.apache.james.mime4j.field.address.LenientAddressBuilder;
import org.apache.james.mime4j.message.BodyPart;
import org.apache.james.mime4j.message.DefaultMessageBuilder;
import org.apache.james.mime4j.message.DefaultMessageWriter;
import org.apache.james.mime4j.message.MessageImpl;
import org.apache.james.mime4j.message.MultipartImpl;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import android.database.Cursor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The desktop agent's client. Every request is one JSON object, encoded like every body with the
 * pairing password: {"Request": name, "ReplicaID" and "DbType" (LotusDB.DBType.toString()) for a
 * request on a database, then the request's own fields}:
 * <ul>
 * <li>PairDevice {Device} gives {Username, Email, PushEventId, ETag, Databases}</li>
 * <li>GetDatabases {ETag} gives {ETag, Databases}, without Databases when the ETag is current</li>
 * <li>SetDatabases {Databases: [{ReplicaID, DbType, DbTitle, Page, Position}]}, the ones left
 * out being deleted from the workspace</li>
 * <li>GetDbConfig {Offset, Count, Reload} gives {Views, BuildVersion, More}</li>
 * <li>ChangeView {Params: {Action: Create, Rename, Delete or DeleteDocs, Name, RenameTo}}</li>
 * <li>GetMailList {View, Offset, Count, Reload} and SearchMail {View, Text, Offset} give {Documents}</li>
 * <li>GetMail, GetNote {Unid, LoadText, LoadAttachments} and GetCalendarEntry {Unid, InstanceDate,
 * LoadText, LoadAttachments} give the document as an RFC 822 message with its X-IW-* headers</li>
 * <li>GetAttachment {Unid, FileName, DocumentType} gives the file's bytes</li>
 * <li>ChangeMail, ChangeNote {Unids, Params} give {unid: {Success, Message}}</li>
 * <li>RespondInvitation {Unid, Instance, Status, Comment}; DeleteCalendarEntry {Unid, Instance,
 * Type, Comment}</li>
 * <li>GetNotebookList {View, Category, Offset, Reload} gives {Categories, Documents}; SearchNotes
 * {View, Text, Offset} gives {Documents}; GetAllCategories gives {Categories}</li>
 * <li>GetContacts {View, Category, Offset} and SearchContacts {Text, Offset} give {Categories,
 * Contacts}; SyncContacts {View, Since} gives {Contacts, Deleted}; GetContact {Unid} gives the
 * contact</li>
 * <li>GetCalendarList {View, Start, End} gives {Entries}</li>
 * <li>LookupAddress {Text} gives {name: {Emails}}</li>
 * </ul>
 * Documents are sent as RFC 822 messages (Content-Type message/rfc822) whose X-IW-Request,
 * X-IW-ReplicaID and X-IW-DbType headers name the request: SendMail (X-IW-ParentUnid, X-IW-Send),
 * SendNote (X-IW-Folder) and SendCalendarEntry (its text/x-lotus-event part being
 * CalendarEntry.toJson()); each gives {Unid}.
 * A failed request is answered plainly with another status than 200 and {Message, StackTrace}.
 */
public class DataService extends BaseDataService {

    /**
     * Content type of the pairing request body.
     */
    private static final String JSON_CONTENT_TYPE = "application/json; charset=utf-8";

    /**
     * Created lazily by getInstance under the class lock, then reused.
     */
    private static DataService instance;

    private DataService(Context context) {
        super(context);
    }

    public static synchronized DataService getInstance(Context context) {
        if (instance == null) {
            // The application context is the one kept, so the static field does not hold on to an
            // activity.
            instance = new DataService(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public synchronized boolean clear() {
        // The attachment file cache is cleared along with whatever the base class clears, and the
        // base class's result is returned.
        LotusFileCacheImpl.clear();
        return super.clear();
    }

    public PairDeviceResponse pairDevice(ProgressListener listener, Long connectionId, String customerId,
                                         List<String> directUrls, String password) throws IOException {
        try {
            // No database is given, so the request carries no ReplicaID or DbType.
            final JSONObject request = request("PairDevice", null).put("Device", Preferences.getDeviceName(context));
            // Pairing has no subscription to check: the relay is only the way to an agent paired before.
            Pair<HttpURLConnection, Boolean> result = processRequest(connectionId, listener, JSON_CONTENT_TYPE, new OutputWriter() {
                @Override
                public void write(OutputStream os) throws IOException {
                    os.write(request.toString().getBytes("UTF-8"));
                }
            }, customerId, directUrls, password, false, true);
            try {
                // Decoded with the password passed in, through Utils, not with the getDecodeStream
                // that the other replies use.
                String reply = readString(Utils.getDecodeStream(result.first.getInputStream(), password));
                return new PairDeviceResponse(new JSONObject(reply), result.second);
            } finally {
                // Disconnected whether reading and parsing succeed or throw.
                result.first.disconnect();
            }
        } catch (JSONException e) {
            // A JSON error in building the request or parsing the reply surfaces as IOException,
            // as the other failures of the call do.
            throw new IOException(e);
        }
    }

    /**
     * Stores the agent's databases, keeping the tiles' layout, unless they are unchanged since the
     * stored ETag.
     */
    public List<LotusDB> loadDatabases() throws IOException {
        try {
            JSONObject reply = send(request("GetDatabases", null)
                    .put("ETag", Preferences.getString(context, Preferences.DATABASES_ETAG, null)));
            List<LotusDB> databases = new ArrayList<LotusDB>();
            // Missing when the ETag is current; then nothing is stored, the ETag stays, and an
            // empty list is returned.
            JSONArray list = reply.optJSONArray("Databases");
            if (list != null) {
                for (int i = 0; i < list.length(); i++) {
                    databases.add(LotusDB.build(list.getJSONObject(i)));
                }
                // Written without layout, so tiles already stored keep their page and position.
                context.getContentResolver().bulkInsert(LotusDBTable.CONTENT_URI, LotusDBTable.contentValues(databases, false));
                // Saved only after the list is stored, so a failed store leaves the old ETag and
                // the next call asks for the list again.
                Preferences.putString(context, Preferences.DATABASES_ETAG, reply.optString("ETag", null));
            }
            return databases;
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    public void changeDatabases(List<LotusDB> items) throws IOException {
        try {
            JSONArray databases = new JSONArray();
            for (LotusDB db : items) {
                // Each database goes up with its title and layout; DbType uses toString(), the
                // same form request() sends.
                databases.put(new JSONObject().put("ReplicaID", db.getReplicaId()).put("DbType", db.getDbType().toString())
                        .put("DbTitle", db.getTitle()).put("Page", db.getPage()).put("Position", db.getPosition()));
            }
            send(request("SetDatabases", null).put("Databases", databases));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    public Pair<Boolean, LotusDB> loadDBConfig(LotusDB db, boolean reload, int offset) throws IOException {
        // One page of views is PAGE_SIZE entries.
        return loadDBConfig(db, reload, offset, Preferences.PAGE_SIZE);
    }

    /**
     * Stores a page of the database's views and its build version; the first of the pair tells
     * whether more pages follow.
     */
    public Pair<Boolean, LotusDB> loadDBConfig(LotusDB db, boolean reload, int offset, int count) throws IOException {
        try {
            JSONObject reply = send(request("GetDbConfig", db).put("Offset", offset).put("Count", count).put("Reload", reload));
            boolean more = reply.optBoolean("More", false);
            JSONArray list = reply.getJSONArray("Views");
            List<LotusDBView> views = new ArrayList<LotusDBView>();
            // A whole list in one page replaces the stored one.
            ContentValues[] values = new ContentValues[list.length() + (offset == 0 && !more ? 1 : 0)];
            // Slots 0 to n-1 are filled here. The extra last slot, when there is one, stays null
            // as the end marker: offset 0 with More false and 5 views gives 6 slots, the sixth one
            // null.
            for (int i = 0; i < list.length(); i++) {
                LotusDBView view = LotusDBView.build(list.getJSONObject(i));
                // Each view is tied to this database before conversion, so its row carries this
                // database id.
                view.setLotusDbId(db.getId());
                views.add(view);
                values[i] = LotusDBViewTable.contentValues(view, db.getId());
            }
            // The database's own uri takes both the views' bulk insert and the build version
            // update.
            Uri dbUri = Uri.withAppendedPath(LotusDBTable.CONTENT_URI, String.valueOf(db.getId()));
            context.getContentResolver().bulkInsert(dbUri, values);
            db.setViews(views);
            // When the reply has no BuildVersion, the object and the stored row keep the value
            // they had.
            if (reply.has("BuildVersion")) {
                db.setBuildVersion(reply.getInt("BuildVersion"));
                ContentValues buildVersion = new ContentValues();
                buildVersion.put(LotusDBTable.BUILD_VERSION, db.getBuildVersion());
                context.getContentResolver().update(dbUri, buildVersion, null, null);
            }
            return new Pair<Boolean, LotusDB>(more, db);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    public void changeView(LotusDB db, JSONObject params) throws IOException {
        try {
            // params is sent as given, inside Params.
            send(request("ChangeView", db).put("Params", params));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    public List<MailDetails> loadMailList(LotusDB db, LotusDBView view, boolean reload, int offset) throws IOException {
        try {
            JSONObject reply = send(request("GetMailList", db).put("View", view.getName()).put("Offset", offset)
                    .put("Count", Preferences.PAGE_SIZE).put("Reload", reload));
            // Documents must be present in the reply, or mailList throws.
            List<MailDetails> mails = mailList(reply);
            // The first page replaces the view's list.
            context.getContentResolver().bulkInsert(Uri.withAppendedPath(DocumentViewTable.CONTENT_URI, String.valueOf(view.getId())),
                    withEnd(MailTable.contentValues(mails), offset == 0));
            return mails;
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * The found mails are stored linked to no view, as the search screen lists them.
     */
    public List<MailDetails> searchMailList(LotusDB db, LotusDBView view, String text, int startPosition) throws IOException {
        try {
            // A null view leaves the View key out, so the search is not limited to a view.
            List<MailDetails> mails = mailList(send(request("SearchMail", db).put("View", view != null ? view.getName() : null)
                    .put("Text", text).put("Offset", startPosition)));
            for (MailDetails mail : mails) {
                // Each found mail is inserted on its own, with the short set of columns.
                context.getContentResolver().insert(MailTable.CONTENT_URI, MailTable.contentValuesSmall(mail));
            }
            return mails;
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    public MailDetails loadMail(LotusDB db, String unid, boolean loadText, boolean loadAttachments) throws IOException {
        try {
            Message message = loadMessage(request("GetMail", db).put("Unid", unid).put("LoadText", loadText)
                    .put("LoadAttachments", loadAttachments));
            MailDetails mail = MailDetails.build(unid, message, CacheFactory.getFileCache(context));
            // The full row is written first, and the uri it returns is where the attachments are
            // then recorded.
            Uri uri = context.getContentResolver().insert(MailTable.CONTENT_URI, MailTable.contentValuesFull(mail));
            storeAttachments(uri, mail.getAllAttachments());
            return mail;
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * Fetches an attachment into the file cache and records its file; returns it with its file
     * uri.
     */
    public Attachment loadAttachment(LotusDB db, String documentUnid, String fileName, Long connectionId,
                                     ProgressListener listener) throws IOException {
        HttpURLConnection connection;
        try {
            // Uses processJsonRequest rather than send, because the reply is the file's bytes and
            // not JSON.
            connection = processJsonRequest(request("GetAttachment", db).put("Unid", documentUnid).put("FileName", fileName)
                    .put("DocumentType", db.getDocumentType()).toString(), connectionId, listener, Preferences.CHECK_SUBSCRIPTION);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        File file;
        try {
            // The decoded reply is written into the cache under the document's unid, type and file
            // name; of the pair returned, only the file is used.
            file = CacheFactory.getFileCache(context).saveToFile(documentUnid, db.getDocumentType(), fileName,
                    getDecodeStream(connection.getInputStream()), listener).first;
        } finally {
            // The connection is closed once the file is written or the save fails.
            connection.disconnect();
        }
        // The document row is found by unid and type; 0 when it was never stored.
        long documentId = documentId(documentUnid, db.getDocumentType());
        ContentValues values = new ContentValues();
        values.put(AttachmentTable.DOCUMENT_ID, documentId);
        values.put(AttachmentTable.FILENAME, fileName);
        values.put(AttachmentTable.FILE_PATH, Uri.fromFile(file).toString());
        // The attachment row goes in under the document's uri, and the inserted row is read back
        // so the result carries its stored fields.
        Uri uri = context.getContentResolver().insert(Uri.withAppendedPath(DocumentTable.CONTENT_URI, String.valueOf(documentId)), values);
        Cursor cursor = context.getContentResolver().query(uri, AttachmentTable.PROJECTION, null, null, null);
        try {
            cursor.moveToFirst();
            return Attachment.build(cursor);
        } finally {
            cursor.close();
        }
    }

    public Map<String, Pair<Boolean, String>> changeEmail(LotusDB db, List<String> unids, JSONObject params) throws IOException {
        return changeDocuments("ChangeMail", db, unids, params);
    }

    /**
     * Sends the mail, or saves it as a draft; returns the agent's unid of it.
     */
    public String sendEmail(LotusDB db, MailDetails mail, String parentUnid, boolean send) throws IOException {
        MessageImpl message = newMessage("SendMail", db);
        // Always sent; false keeps the mail as a draft.
        addField(message, "X-IW-Send", String.valueOf(send));
        if (parentUnid != null) {
            addField(message, "X-IW-ParentUnid", parentUnid);
        }
        // A mail that already has a unid sends it along; a new one has none.
        if (mail.getUnid() != null) {
            addField(message, "X-IW-Unid", mail.getUnid());
        }
        // The Subject header is always added, and it is empty when the mail has none.
        message.getHeader().addField(Fields.subject(mail.getSubject() != null ? mail.getSubject() : ""));
        // Blank or null address lists add no header.
        addAddresses(message, "To", mail.getTo());
        addAddresses(message, "Cc", mail.getCc());
        addAddresses(message, "Bcc", mail.getBcc());
        addField(message, "X-IW-Importance", String.valueOf(mail.getPriority()));
        // Mail has no calendar part.
        setBody(message, mail.getBodyText(), mail.getBodyHtml(), mail.getAllAttachments(), null);
        return uploadMessage(message);
    }

    public void responseCalendarInvitation(LotusDB db, String unid, int type, String comment) throws IOException {
        // With a null instance, put leaves the Instance key out.
        responseCalendarInvitation(db, unid, null, type, comment);
    }

    public void responseCalendarInvitation(LotusDB db, String unid, String instance, int type, String comment) throws IOException {
        try {
            send(request("RespondInvitation", db).put("Unid", unid).put("Instance", instance)
                    .put("Status", CalendarEntry.MailAddressStatus.serializeStatus(type)).put("Comment", comment));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * Stores a page of the view's (or the category's) categories and notes; the first page
     * replaces the stored ones.
     */
    public List<? extends CategoryItem> loadNotebookList(LotusDB db, LotusDBView view, int startPosition, Category category,
                                                         boolean reload) throws IOException {
        try {
            JSONObject reply = send(request("GetNotebookList", db).put("View", view.getName())
                    .put("Category", category != null ? category.getCategoryName() : null)
                    .put("Offset", startPosition).put("Reload", reload));
            List<Category> categories = categories(reply);
            List<Note> notes = noteList(reply);
            boolean first = startPosition == 0;
            // With no category, the categories go under the view's uri and the notes are linked to
            // the view; with one, both go under that category, the notes through the
            // document-category link.
            Uri categoriesUri = category == null ? Uri.withAppendedPath(LotusDBViewTable.CONTENT_URI, String.valueOf(view.getId()))
                    : Uri.withAppendedPath(CategoryTable.CONTENT_URI, String.valueOf(category.getId()));
            Uri notesUri = category == null ? Uri.withAppendedPath(DocumentViewTable.CONTENT_URI, String.valueOf(view.getId()))
                    : Uri.withAppendedPath(DocumentCategoryTable.CONTENT_URI, String.valueOf(category.getId()));
            context.getContentResolver().bulkInsert(categoriesUri, withEnd(CategoryTable.contentValues(categories), first));
            context.getContentResolver().bulkInsert(notesUri, withEnd(NoteTable.contentValues(notes), first));
            // Categories come ahead of notes in the returned list.
            List<CategoryItem> items = new ArrayList<CategoryItem>(categories);
            items.addAll(notes);
            return items;
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    public List<Note> searchNotebookList(LotusDB db, LotusDBView view, String text, int startPosition) throws IOException {
        try {
            List<Note> notes = noteList(send(request("SearchNotes", db).put("View", view != null ? view.getName() : null)
                    .put("Text", text).put("Offset", startPosition)));
            for (Note note : notes) {
                // Each found note is inserted on its own, with the short set of columns.
                context.getContentResolver().insert(NoteTable.CONTENT_URI, NoteTable.contentValuesSmall(note));
            }
            return notes;
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    public Note loadNote(LotusDB db, String unid, boolean loadText, boolean loadAttachments) throws IOException {
        try {
            Message message = loadMessage(request("GetNote", db).put("Unid", unid).put("LoadText", loadText)
                    .put("LoadAttachments", loadAttachments));
            Note note = Note.build(unid, message, CacheFactory.getFileCache(context));
            // The full row comes first, and its uri is where the attachments are recorded.
            Uri uri = context.getContentResolver().insert(NoteTable.CONTENT_URI, NoteTable.contentValuesFull(note));
            storeAttachments(uri, note.getAllAttachments());
            return note;
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    public Map<String, Pair<Boolean, String>> changeNote(LotusDB db, List<String> unids, JSONObject params) throws IOException {
        return changeDocuments("ChangeNote", db, unids, params);
    }

    /**
     * Creates the note in the folder, or saves an edited one; returns its unid.
     */
    public String sendNote(LotusDB db, Note note, LotusDBView folder) throws IOException {
        MessageImpl message = newMessage("SendNote", db);
        if (note.getUnid() != null) {
            addField(message, "X-IW-Unid", note.getUnid());
        }
        if (folder != null) {
            addField(message, "X-IW-Folder", folder.getName());
        }
        message.getHeader().addField(Fields.subject(note.getSubject() != null ? note.getSubject() : ""));
        // addField skips null values, so a note with no categories or entry date sends no such
        // header.
        addField(message, "X-IW-Categories", note.getCategories());
        addField(message, "X-IW-EntryDate", note.getEntryDate());
        setBody(message, note.getBodyText(), note.getBodyHtml(), note.getAllAttachments(), null);
        return uploadMessage(message);
    }

    public List<Category> loadNotebookAllCategories(LotusDB db) throws IOException {
        // Both this method and loadCalendarAllCategories send the same request; only the database
        // given differs.
        return loadAllCategories(db);
    }

    public List<Category> loadCalendarAllCategories(LotusDB db) throws IOException {
        return loadAllCategories(db);
    }

    /**
     * A page of a contacts view or category, not stored: the list shows what it gives.
     */
    public List<? extends CategoryItem> loadContacts(LotusDB db, LotusDBView view, int startPosition, Category category) throws IOException {
        try {
            return contactList(send(request("GetContacts", db).put("View", view.getName())
                    .put("Category", category != null ? category.getCategoryName() : null).put("Offset", startPosition)));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * The full contacts of the view changed since the given time (all of them for 0), deleted
     * ones included as deleted contacts.
     */
    public List<RawContact> loadContacts(LotusDB db, String viewName, long since) throws IOException {
        try {
            JSONObject reply = send(request("SyncContacts", db).put("View", viewName).put("Since", since));
            List<RawContact> contacts = new ArrayList<RawContact>();
            JSONArray list = reply.optJSONArray("Contacts");
            // Each array in the reply is optional; a missing one adds nothing.
            for (int i = 0; list != null && i < list.length(); i++) {
                contacts.add(RawContact.buildFull(list.getJSONObject(i)));
            }
            JSONArray deleted = reply.optJSONArray("Deleted");
            for (int i = 0; deleted != null && i < deleted.length(); i++) {
                // Deleted contacts are known only by unid, and are made with id 0.
                contacts.add(RawContact.createDeletedContact(0, deleted.getString(i)));
            }
            return contacts;
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    public List<? extends CategoryItem> searchContacts(LotusDB db, String text, int startPosition) throws IOException {
        try {
            return contactList(send(request("SearchContacts", db).put("Text", text).put("Offset", startPosition)));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    public RawContact loadContact(LotusDB db, String unid) throws IOException {
        try {
            // The reply object itself is the contact.
            return RawContact.buildFull(send(request("GetContact", db).put("Unid", unid)));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * Stores the view's entries of the period, replacing the ones stored for it.
     */
    public List<CalendarEntry> loadCalendarList(LotusDB db, LotusDBView view, Date start, Date end) throws IOException {
        try {
            JSONObject reply = send(request("GetCalendarList", db).put("View", view.getName())
                    .put("Start", Utils.formatDate(start, true)).put("End", Utils.formatDate(end, true)));
            List<CalendarEntry> entries = new ArrayList<CalendarEntry>();
            List<ContentValues> values = new ArrayList<ContentValues>();
            JSONArray list = reply.getJSONArray("Entries");
            for (int i = 0; i < list.length(); i++) {
                CalendarEntry entry = CalendarEntry.build(list.getJSONObject(i));
                entries.add(entry);
                // One entry can give several rows, and all of them go into a single bulk insert.
                for (ContentValues entryValues : CalendarTable.contentValuesSmall(entry)) {
                    values.add(entryValues);
                }
            }
            // The uri carries the view id and the period's bounds in milliseconds: view 7 from 0
            // to 86400000 gives a path ending in 7/0/86400000.
            context.getContentResolver().bulkInsert(Uri.withAppendedPath(CalendarTable.CALENDAR_CONTENT_URI,
                    view.getId() + "/" + start.getTime() + "/" + end.getTime()), values.toArray(new ContentValues[values.size()]));
            return entries;
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    public CalendarEntry loadCalendarEntry(LotusDB db, String unid, String instanceDate, boolean loadText,
                                           boolean loadAttachments) throws IOException {
        try {
            Message message = loadMessage(request("GetCalendarEntry", db).put("Unid", unid).put("InstanceDate", instanceDate)
                    .put("LoadText", loadText).put("LoadAttachments", loadAttachments));
            CalendarEntry entry = CalendarEntry.build(unid, message, CacheFactory.getFileCache(context));
            // The full entry goes in first, so that documentId finds its row when the attachments
            // are recorded under it.
            context.getContentResolver().bulkInsert(CalendarTable.CALENDAR_CONTENT_URI, CalendarTable.contentValuesFull(entry));
            storeAttachments(Uri.withAppendedPath(DocumentTable.CONTENT_URI,
                    String.valueOf(documentId(unid, CalendarTable.DOCUMENT_TYPE_CALENDAR))), entry.getAllAttachments());
            return entry;
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * Creates or changes the entry, with its attachments; returns its unid.
     */
    public String sendCalendarEntry(LotusDB db, CalendarEntry entry) throws IOException {
        MessageImpl message = newMessage("SendCalendarEntry", db);
        if (entry.getUnid() != null) {
            addField(message, "X-IW-Unid", entry.getUnid());
        }
        message.getHeader().addField(Fields.subject(entry.getSubject() != null ? entry.getSubject() : ""));
        // No plain or html text: the entry's JSON travels as the x-lotus-event part.
        setBody(message, null, null, entry.getAllAttachments(), entry.toJson().toString());
        return uploadMessage(message);
    }

    /**
     * Type 0 deletes a single entry, 1 this occurrence of a repeating one, 2 all of them; the local
     * entry goes too, but for one occurrence, which the next list of the period leaves out.
     */
    public void deleteCalendarEntry(LotusDB db, String unid, String instance, int type, String comment) throws IOException {
        try {
            send(request("DeleteCalendarEntry", db).put("Unid", unid).put("Instance", instance).put("Type", type).put("Comment", comment));
        } catch (JSONException e) {
            throw new IOException(e);
        }
        if (type != 1) {
            // Removes by unid and calendar document type.
            context.getContentResolver().delete(DocumentTable.CONTENT_URI, "unid=? AND documentType=?",
                    new String[]{unid, String.valueOf(CalendarTable.DOCUMENT_TYPE_CALENDAR)});
        }
    }

    /**
     * Addresses of the agent's directories that start with the text.
     */
    public List<LookupEntry> lookupAddresses(String text) throws IOException {
        try {
            JSONObject reply = send(request("LookupAddress", null).put("Text", text));
            List<LookupEntry> entries = new ArrayList<LookupEntry>();
            // Each top-level key of the reply is a name, and its object can give several entries.
            for (Iterator<String> names = reply.keys(); names.hasNext(); ) {
                String name = names.next();
                entries.addAll(LookupEntry.build(name, reply.getJSONObject(name)));
            }
            return entries;
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private List<Category> loadAllCategories(LotusDB db) throws IOException {
        try {
            return categories(send(request("GetAllCategories", db)));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private Map<String, Pair<Boolean, String>> changeDocuments(String name, LotusDB db, List<String> unids, JSONObject params)
            throws IOException {
        try {
            // The unids go as a JSON array, and params is passed as given.
            JSONObject reply = send(request(name, db).put("Unids", new JSONArray(unids)).put("Params", params));
            Map<String, Pair<Boolean, String>> result = new HashMap<String, Pair<Boolean, String>>();
            for (String unid : unids) {
                JSONObject item = reply.optJSONObject(unid);
                // A unid missing from the reply counts as failed, with an empty message.
                result.put(unid, new Pair<Boolean, String>(item != null && item.optBoolean("Success"),
                        item != null ? item.optString("Message", "") : ""));
            }
            return result;
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private static List<MailDetails> mailList(JSONObject reply) throws JSONException {
        List<MailDetails> mails = new ArrayList<MailDetails>();
        // Required here: a reply without Documents throws, whereas noteList accepts its absence.
        JSONArray list = reply.getJSONArray("Documents");
        for (int i = 0; i < list.length(); i++) {
            mails.add(MailDetails.build(list.getJSONObject(i)));
        }
        return mails;
    }

    private static List<Note> noteList(JSONObject reply) throws JSONException {
        List<Note> notes = new ArrayList<Note>();
        JSONArray list = reply.optJSONArray("Documents");
        for (int i = 0; list != null && i < list.length(); i++) {
            notes.add(Note.build(list.getJSONObject(i)));
        }
        return notes;
    }

    private static List<Category> categories(JSONObject reply) throws JSONException {
        List<Category> categories = new ArrayList<Category>();
        JSONArray list = reply.optJSONArray("Categories");
        for (int i = 0; list != null && i < list.length(); i++) {
            categories.add(Category.build(list.getJSONObject(i)));
        }
        return categories;
    }

    private static List<CategoryItem> contactList(JSONObject reply) throws JSONException {
        // Categories first, then contacts as RawContact items.
        List<CategoryItem> items = new ArrayList<CategoryItem>(categories(reply));
        JSONArray list = reply.optJSONArray("Contacts");
        for (int i = 0; list != null && i < list.length(); i++) {
            items.add(RawContact.build(list.getJSONObject(i)));
        }
        return items;
    }

    /**
     * With end, a null entry follows, so that the provider drops the stored rows missing from the
     * set.
     */
    private static ContentValues[] withEnd(ContentValues[] values, boolean end) {
        if (!end) {
            return values;
        }
        // The new last slot is left null by Java, and it serves as the end marker: 3 values give
        // an array of 4.
        ContentValues[] result = new ContentValues[values.length + 1];
        System.arraycopy(values, 0, result, 0, values.length);
        return result;
    }

    private void storeAttachments(Uri document, List<Attachment> attachments) {
        // All attachments of the document go in one bulk insert under its uri.
        context.getContentResolver().bulkInsert(document, AttachmentTable.contentValues(attachments));
    }

    private long documentId(String unid, int documentType) {
        Cursor cursor = context.getContentResolver().query(DocumentTable.CONTENT_URI, new String[]{DocumentTable.ID},
                "unid=? AND documentType=?", new String[]{unid, String.valueOf(documentType)}, null);
        try {
            // 0 when no row matches.
            return cursor.moveToFirst() ? cursor.getLong(0) : 0;
        } finally {
            cursor.close();
        }
    }

    private Message loadMessage(JSONObject request) throws IOException {
        // Message downloads pass no connection id and no progress listener.
        HttpURLConnection connection = processJsonRequest(request.toString(), null, null, Preferences.CHECK_SUBSCRIPTION);
        try {
            // The whole message is parsed from the decoded stream before the connection is closed.
            return new DefaultMessageBuilder().parseMessage(getDecodeStream(connection.getInputStream()));
        } finally {
            connection.disconnect();
        }
    }

    private static MessageImpl newMessage(String name, LotusDB db) {
        MessageImpl message = new MessageImpl();
        message.setDate(new Date());
        // These three headers name the request for the agent, as the JSON fields do for other
        // requests.
        addField(message, "X-IW-Request", name);
        addField(message, "X-IW-ReplicaID", db.getReplicaId());
        addField(message, "X-IW-DbType", db.getDbType().toString());
        return message;
    }

    private static void addField(MessageImpl message, String name, String value) {
        if (value != null) {
            try {
                // Carriage returns and line feeds become spaces, so the value stays on a single
                // header line.
                ParsedField field = DefaultFieldParser.parse(name + ": " + value.replace("\r", " ").replace('\n', ' '));
                message.getHeader().addField(field);
            } catch (MimeException e) {
                // A value the MIME parser rejects becomes an unchecked IllegalArgumentException.
                throw new IllegalArgumentException(e);
            }
        }
    }

    private static void addAddresses(MessageImpl message, String name, String addresses) {
        if (addresses != null && addresses.trim().length() > 0) {
            // Parsed leniently, so loosely written address lists still make an address header.
            message.getHeader().addField(Fields.addressList(name, LenientAddressBuilder.DEFAULT.parseAddressList(addresses)));
        }
    }

    /**
     * A multipart/mixed body: the plain and html texts, the calendar part and the attachments.
     * Files of the cache are sent decoded; attachments never fetched travel as their name alone,
     * for the agent to copy from the parent document.
     */
    private void setBody(MessageImpl message, String text, String html, List<Attachment> attachments, String calendarEvent)
            throws IOException {
        MultipartImpl multipart = new MultipartImpl("mixed");
        if (text != null) {
            multipart.addBodyPart(textPart(text, "plain"));
        }
        if (html != null) {
            multipart.addBodyPart(textPart(html, "html"));
        }
        if (calendarEvent != null) {
            multipart.addBodyPart(textPart(calendarEvent, "x-lotus-event"));
        }
        JSONArray missing = new JSONArray();
        for (Attachment attachment : attachments) {
            // An attachment with no file uri goes by its name only, in the JSON part added at the
            // end.
            if (attachment.getFileUri() == null) {
                missing.put(attachment.getFilename());
                continue;
            }
            BodyPart part = new BodyPart();
            // Whether the file lies in the cache is passed on to the body; with no MIME type the
            // part is application/octet-stream.
            part.setBody(new AttachmentBinaryBody(attachment, context, Utils.isCachedFile(attachment.getFileUri())),
                    attachment.getMimeType() != null ? attachment.getMimeType() : "application/octet-stream");
            // Each attachment and text part is base64 encoded.
            part.setContentTransferEncoding("base64");
            // The display name is the disposition's file name, or the file name when there is no
            // display name.
            part.setContentDisposition(attachment.isInline() ? "inline" : "attachment",
                    attachment.getDisplayName() != null ? attachment.getDisplayName() : attachment.getFilename());
            if (attachment.getContentId() != null) {
                String contentId = attachment.getContentId();
                try {
                    // Angle brackets are added unless the id already starts with one: abc becomes
                    // <abc>, while <abc> is kept as is.
                    part.getHeader().addField(DefaultFieldParser.parse("Content-ID: "
                            + (contentId.startsWith("<") ? contentId : "<" + contentId + ">")));
                } catch (MimeException e) {
                    throw new IllegalArgumentException(e);
                }
            }
            multipart.addBodyPart(part);
        }
        if (missing.length() != 0) {
            try {
                // All missing names go as one application/json part, {"Attachments": [names]},
                // after the files.
                multipart.addBodyPart(textPart(new JSONObject().put("Attachments", missing).toString(), "json"));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
        message.setMultipart(multipart);
    }

    private static BodyPart textPart(String text, String subtype) throws IOException {
        BodyPart part = new BodyPart();
        // json becomes application/json; any other subtype becomes text/<subtype> through setText,
        // and both are UTF-8.
        if (subtype.equals("json")) {
            part.setBody(new TextBody(text.getBytes("UTF-8"), "utf-8"), "application/json");
        } else {
            part.setText(new TextBody(text.getBytes("UTF-8"), "utf-8"), subtype);
        }
        part.setContentTransferEncoding("base64");
        return part;
    }

    private String uploadMessage(final Message message) throws IOException {
        // The message is written straight into the request body as message/rfc822.
        HttpURLConnection connection = processRequest(null, null, "message/rfc822", new OutputWriter() {
            @Override
            public void write(OutputStream os) throws IOException {
                new DefaultMessageWriter().writeMessage(message, os);
            }
        }, Preferences.CHECK_SUBSCRIPTION, true);
        try {
            // The reply names the stored document's unid; a reply without Unid throws and surfaces
            // as IOException.
            return new JSONObject(readString(getDecodeStream(connection.getInputStream()))).getString("Unid");
        } catch (JSONException e) {
            throw new IOException(e);
        } finally {
            connection.disconnect();
        }
    }

    private static JSONObject request(String name, LotusDB db) throws JSONException {
        JSONObject request = new JSONObject().put("Request", name);
        if (db != null) {
            // DbType goes as toString(), the form the agent takes, not the name() that
            // LotusDBTable stores.
            request.put("ReplicaID", db.getReplicaId()).put("DbType", db.getDbType().toString());
        }
        return request;
    }

    private JSONObject send(JSONObject request) throws IOException, JSONException {
        String reply = processStringRequest(request.toString(), Preferences.CHECK_SUBSCRIPTION);
        // A null or empty reply parses as an empty object, so callers see missing keys and not a
        // parse error.
        return new JSONObject(reply != null && reply.length() > 0 ? reply : "{}");
    }

    private static String readString(InputStream is) throws IOException {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[2048];
            // Reads in 2 KB chunks until the end of the stream.
            for (int bytes; (bytes = is.read(buffer)) != -1; ) {
                bos.write(buffer, 0, bytes);
            }
            // Decoded as UTF-8 only after every byte is in, so a character split across two chunks
            // stays whole.
            return new String(bos.toByteArray(), "UTF-8");
        } finally {
            // The stream is closed even when a read fails.
            is.close();
        }
    }
}
