/*
 * Exercises DataProvider directly through a ContentResolver: database rows and their views,
 * documents linked to views or categories, categories with sub-categories, and a document's
 * attachments. The helpers build domain objects from JSON shaped like the agent's replies, store
 * them through the table classes' contentValues, and column reads one column back as strings. Most
 * tests send a set of rows to a parent's URI and then check that children missing from a later set
 * are gone, together with whatever hung off them. Several of those later sets end their
 * ContentValues array with a null entry.
 */
package com.dalvavik.mynotes.data.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.dalvavik.mynotes.data.cache.LotusFileCacheImpl;
import com.dalvavik.mynotes.data.data.Attachment;
import com.dalvavik.mynotes.data.data.Category;
import com.dalvavik.mynotes.data.data.LotusDB;
import com.dalvavik.mynotes.data.data.LotusDBView;
import com.dalvavik.mynotes.data.data.MailDetails;
import com.dalvavik.mynotes.data.provider.table.AttachmentTable;
import com.dalvavik.mynotes.data.provider.table.CategoryTable;
import com.dalvavik.mynotes.data.provider.table.DocumentViewTable;
import com.dalvavik.mynotes.data.provider.table.LotusDBTable;
import com.dalvavik.mynotes.data.provider.table.LotusDBViewTable;
import com.dalvavik.mynotes.data.provider.table.MailTable;
import com.dalvavik.mynotes.util.LotusUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class DataProviderTest {

    private ContentResolver resolver;

    @Before
    public void setUp() {
        // Registers the provider under its authority so the resolver routes these URIs to it.
        Robolectric.setupContentProvider(DataProvider.class, DataProvider.AUTHORITY);
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    private static LotusDB db(String replicaId, String type, boolean main) throws Exception {
        // The title is derived from the replica id, e.g. "R1" gets "R1 title".
        return LotusDB.build(new JSONObject().put("ReplicaID", replicaId).put("DbTitle", replicaId + " title")
                .put("DbType", type).put("IsMainMailDb", main));
    }

    private static LotusDBView view(String name, String type, int number) throws Exception {
        return LotusDBView.build(new JSONObject().put("Name", name).put("Type", type).put("Number", number).put("Unread", 0));
    }

    /**
     * From uses the quoted-name and angle-bracket form, which the stored row is later expected to
     * split into name and address; UnRead is the string "1" or "0".
     */
    private static MailDetails mail(String unid, boolean unread) throws Exception {
        return MailDetails.build(new JSONObject().put("Unid", unid).put("MessageID", "<" + unid + "@host>")
                .put("PostedDate", "20261201T101500Z").put("Subject", "Subject " + unid)
                .put("From", "\"Ann Lee\" <ann@example.com>").put("UnRead", unread ? "1" : "0"));
    }

    /**
     * Returns every row's first column as a string in query order, and an empty list when nothing
     * matches.
     */
    private List<String> column(Uri uri, String column, String selection, String[] args, String order) {
        Cursor cursor = resolver.query(uri, new String[]{column}, selection, args, order);
        List<String> values = new ArrayList<String>();
        while (cursor.moveToNext()) {
            values.add(cursor.getString(0));
        }
        cursor.close();
        return values;
    }

    /**
     * bulkInsert returns only a count, so the new row's _id is looked up again by replica id.
     */
    private long insertDatabase(LotusDB db) {
        resolver.bulkInsert(LotusDBTable.CONTENT_URI, LotusDBTable.contentValues(Arrays.asList(db), true));
        return Long.parseLong(column(LotusDBTable.CONTENT_URI, "_id", "replicaId=?", new String[]{db.getReplicaId()}, null).get(0));
    }

    /**
     * Views are inserted through the database's own URI, with its id appended, and then found
     * again by database id and name.
     */
    private long insertView(long dbId, LotusDBView view) {
        resolver.bulkInsert(Uri.withAppendedPath(LotusDBTable.CONTENT_URI, String.valueOf(dbId)),
                new ContentValues[]{LotusDBViewTable.contentValues(view, dbId)});
        return Long.parseLong(column(LotusDBViewTable.CONTENT_URI, "_id", "lotusDBId=? AND name=?",
                new String[]{String.valueOf(dbId), view.getName()}, null).get(0));
    }

    @Test
    public void aDatabaseListKeepsTheLayoutAndDropsWhatIsGone() throws Exception {
        LotusDB mail = db("R1", "Mail", true);
        // Page 1, position 2 is the layout the later list must not overwrite.
        mail.setPage(1);
        mail.setPosition(2);
        resolver.bulkInsert(LotusDBTable.CONTENT_URI,
                LotusDBTable.contentValues(Arrays.asList(mail, db("R2", "Calendar", false)), true));
        long mailId = Long.parseLong(column(LotusDBTable.CONTENT_URI, "_id", "replicaId=?", new String[]{"R1"}, null).get(0));
        long viewId = insertView(mailId, view("($Inbox)", "Inbox", 0));

        // a list from the agent: the layout is not part of it
        LotusDB renamed = db("R1", "Mail", true);
        renamed.setTitle("Renamed");
        // This list holds only R1 and is built with false, the form the test's comment ties to a
        // list from the agent.
        resolver.bulkInsert(LotusDBTable.CONTENT_URI, LotusDBTable.contentValues(Arrays.asList(renamed), false));

        Cursor cursor = resolver.query(LotusDBTable.CONTENT_URI, LotusDBTable.PROJECTION, null, null, null);
        // R2 is gone; R1 keeps its _id, its page and position, and its view, while its title
        // changes.
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        LotusDB stored = LotusDB.build(cursor);
        cursor.close();
        assertEquals(mailId, stored.getId());
        assertEquals("Renamed", stored.getTitle());
        assertEquals(1, stored.getPage());
        assertEquals(2, stored.getPosition());
        assertEquals(Arrays.asList(String.valueOf(viewId)), column(LotusDBViewTable.CONTENT_URI, "_id", null, null, null));
    }

    @Test
    public void aFullViewListKeepsLocalViews() throws Exception {
        long dbId = insertDatabase(db("R1", "Mail", true));
        LotusDB stored = new LotusDB();
        stored.setId(dbId);
        // A single insert on the view table stores the outbox view, which never comes from the
        // agent.
        resolver.insert(LotusDBViewTable.CONTENT_URI,
                LotusDBViewTable.contentValues(LotusUtils.MailViewUtils.getOutboxView(stored), dbId));
        insertView(dbId, view("Old", "Custom", 4));

        // A list holding only the inbox: the custom view "Old" is expected to go while the outbox
        // survives, so sorting by type gives "Inbox" then "Outgoing".
        resolver.bulkInsert(Uri.withAppendedPath(LotusDBTable.CONTENT_URI, String.valueOf(dbId)), new ContentValues[]{
                LotusDBViewTable.contentValues(view("($Inbox)", "Inbox", 0), dbId), null});

        assertEquals(Arrays.asList("Inbox", "Outgoing"),
                column(LotusDBViewTable.CONTENT_URI, "type", null, null, "type"));
    }

    @Test
    public void documentsAreListedPerViewAndUnlinkedOnesDeleted() throws Exception {
        long dbId = insertDatabase(db("R1", "Mail", true));
        long inboxId = insertView(dbId, view("($Inbox)", "Inbox", 0));
        long sentId = insertView(dbId, view("($Sent)", "Sent", 1));
        Uri inbox = Uri.withAppendedPath(DocumentViewTable.CONTENT_URI, String.valueOf(inboxId));
        Uri sent = Uri.withAppendedPath(DocumentViewTable.CONTENT_URI, String.valueOf(sentId));

        // B is linked to both views; each view URI lists only the documents linked to it.
        resolver.bulkInsert(inbox, MailTable.contentValues(Arrays.asList(mail("A", true), mail("B", false))));
        resolver.bulkInsert(sent, MailTable.contentValues(Arrays.asList(mail("B", false))));
        assertEquals(Arrays.asList("A", "B"), column(inbox, "unid", "documentType=?", new String[]{"1"}, "unid"));
        assertEquals(Arrays.asList("B"), column(sent, "unid", "documentType=?", new String[]{"1"}, "unid"));

        Cursor cursor = resolver.query(inbox, MailTable.PROJECTION, "unid=?", new String[]{"A"}, "modified DESC");
        cursor.moveToFirst();
        MailDetails stored = MailDetails.build(cursor);
        cursor.close();
        // The stored sender has been split into display name and address.
        assertEquals("Ann Lee", stored.getFromList().get(0).getName());
        assertEquals("ann@example.com", stored.getFromList().get(0).getMailAddress());

        // a reload of the inbox that holds only B: A is unlinked, and so deleted; B stays in Sent
        resolver.bulkInsert(inbox, new ContentValues[]{MailTable.contentValuesSmall(mail("B", false)), null});
        // One row for B, although it was inserted through two views, and A is gone.
        assertEquals(Arrays.asList("B"), column(MailTable.CONTENT_URI, "unid", null, null, null));

        // With both views deleted, no view links B any longer, so it is expected to be deleted as
        // well.
        resolver.delete(Uri.withAppendedPath(LotusDBViewTable.CONTENT_URI, String.valueOf(inboxId)), null, null);
        resolver.delete(Uri.withAppendedPath(LotusDBViewTable.CONTENT_URI, String.valueOf(sentId)), null, null);
        assertEquals(0, column(MailTable.CONTENT_URI, "unid", null, null, null).size());

        // a document stored unlinked, as a search result is, goes with document/unlinked
        resolver.insert(MailTable.CONTENT_URI, MailTable.contentValuesSmall(mail("C", false)));
        // A document inserted straight into the mail table has no view link; the unlinked path
        // deletes exactly such documents.
        resolver.delete(Uri.withAppendedPath(MailTable.CONTENT_URI, "unlinked"), null, null);
        assertEquals(0, column(MailTable.CONTENT_URI, "unid", null, null, null).size());
    }

    @Test
    public void deletingTheLastUnreadDocumentOfAViewClearsItsUnreadCount() throws Exception {
        long dbId = insertDatabase(db("R1", "Mail", true));
        // The view starts with an unread count of 1, matching its single unread document A.
        long inboxId = insertView(dbId, LotusDBView.build(new JSONObject().put("Name", "($Inbox)").put("Type", "Inbox")
                .put("Number", 0).put("Unread", 1)));
        resolver.bulkInsert(Uri.withAppendedPath(DocumentViewTable.CONTENT_URI, String.valueOf(inboxId)),
                MailTable.contentValues(Arrays.asList(mail("A", true))));
        resolver.delete(MailTable.CONTENT_URI, "unid=?", new String[]{"A"});
        // Deleting A, the view's last unread document, is expected to bring the count to "0".
        assertEquals(Arrays.asList("0"), column(LotusDBViewTable.CONTENT_URI, LotusDBViewTable.UNREAD_COUNT, null, null, null));
    }

    @Test
    public void categoriesOfAViewAndTheirDocuments() throws Exception {
        long dbId = insertDatabase(db("N1", "Notebook", false));
        long viewId = insertView(dbId, view("By Category", "ByCategory", 0));
        Uri viewCategories = Uri.withAppendedPath(LotusDBViewTable.CONTENT_URI, String.valueOf(viewId));
        // Categories go in through the view's URI and are stored as top-level ones of that view.
        resolver.bulkInsert(viewCategories, CategoryTable.contentValues(Arrays.asList(
                Category.build(new JSONObject().put("ViewCategory", "Work").put("CountChild", 1).put("Position", 0)),
                Category.build(new JSONObject().put("ViewCategory", "Home").put("CountChild", 0).put("Position", 1)))));
        String workId = column(CategoryTable.CONTENT_URI, "_id", "name=?", new String[]{"Work"}, null).get(0);

        // Posting to a category's URI stores the new ones with parentCategory set to that
        // category's id.
        resolver.bulkInsert(Uri.withAppendedPath(CategoryTable.CONTENT_URI, workId), CategoryTable.contentValues(Arrays.asList(
                Category.build(new JSONObject().put("ViewCategory", "Work\\Plans").put("CountChild", 0).put("Position", 0)))));
        assertEquals(Arrays.asList("Work\\Plans"),
                column(CategoryTable.CONTENT_URI, "name", "parentCategory=?", new String[]{workId}, null));

        Uri workDocuments = Uri.withAppendedPath(
                com.dalvavik.mynotes.data.provider.table.DocumentCategoryTable.CONTENT_URI, workId);
        resolver.bulkInsert(workDocuments, MailTable.contentValues(Arrays.asList(mail("N", false))));
        // Documents posted through the category's URI are listed back through the same URI.
        assertEquals(Arrays.asList("N"), column(workDocuments, "unid", "documentType=?", new String[]{"1"}, "position"));

        // the view's next list drops Work with its child and its documents
        resolver.bulkInsert(viewCategories, new ContentValues[]{CategoryTable.contentValues(
                Category.build(new JSONObject().put("ViewCategory", "Home").put("CountChild", 0).put("Position", 0))), null});
        assertEquals(Arrays.asList("Home"), column(CategoryTable.CONTENT_URI, "name", null, null, null));
        assertEquals(0, column(MailTable.CONTENT_URI, "unid", null, null, null).size());
    }

    @Test
    public void attachmentsOfADocumentAreReplacedByTheNextSet() throws Exception {
        // An empty file inside the cache directory, which the replaced attachment points to.
        File cached = new File(LotusFileCacheImpl.getCacheDir(), "a.bin");
        new FileOutputStream(cached).close();
        String cachedUri = Uri.fromFile(cached).toString();
        Uri document = resolver.insert(MailTable.CONTENT_URI, MailTable.contentValuesFull(mail("A", false)));
        resolver.bulkInsert(document, AttachmentTable.contentValues(Arrays.asList(
                new Attachment("a.txt", "a.txt", "text/plain", 3, cachedUri),
                new Attachment("b.txt", "b.txt", "text/plain", 4, "file:///tmp/b.txt"))));
        // The second set drops a.txt and sends b.txt without a file URI.
        resolver.bulkInsert(document, AttachmentTable.contentValues(Arrays.asList(
                new Attachment("b.txt", "b.txt", "text/plain", 4, null))));

        Cursor cursor = resolver.query(AttachmentTable.CONTENT_URI, AttachmentTable.PROJECTION, "documentId=?",
                new String[]{document.getLastPathSegment()}, null);
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        Attachment attachment = Attachment.build(cursor);
        cursor.close();
        assertEquals("b.txt", attachment.getFilename());
        // a set without a path keeps the file already fetched; the cached file of a gone one is deleted
        assertEquals("file:///tmp/b.txt", attachment.getFileUri());
        assertFalse(cached.exists());
    }
}
