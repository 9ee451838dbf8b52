/*
 * Background job that sends every mail queued in the outbox views of all mail databases. It walks
 * mail databases, then their views, then the mail documents linked to each outbox view. For each
 * document it loads its attachments and passes the result to DataService. After a successful send
 * it stores the returned unid on the mail row and unlinks the document from the outbox, so it is
 * not picked up again.
 */
package com.dalvavik.mynotes.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.dalvavik.mynotes.data.data.Attachment;
import com.dalvavik.mynotes.data.data.LotusDB;
import com.dalvavik.mynotes.data.data.LotusDBView;
import com.dalvavik.mynotes.data.data.MailDetails;
import com.dalvavik.mynotes.data.provider.table.AttachmentTable;
import com.dalvavik.mynotes.data.provider.table.DocumentViewTable;
import com.dalvavik.mynotes.data.provider.table.LotusDBTable;
import com.dalvavik.mynotes.data.provider.table.LotusDBViewTable;
import com.dalvavik.mynotes.data.provider.table.MailTable;
import com.dalvavik.mynotes.data.service.DataService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Being a network task with queue id "send", every instance is routed by BackgroundTask to the
 * same single-thread executor, so two send passes never run at the same time.
 */
public class SendLocalDocumentsTask extends BackgroundTask<Void, Void> {

    private Context context;

    public SendLocalDocumentsTask(Context context){
        this.context = context;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        Cursor dbCursor = null;
        Cursor mailViewCursor = null;
        Cursor docCursor = null;
        List<Attachment> attachments;
        try {
            // Matches rows by the enum constant's name, so only databases of the mail type are
            // scanned.
            dbCursor = context.getContentResolver().query(LotusDBTable.CONTENT_URI, LotusDBTable.PROJECTION,
                    "dbType=?", new String[]{LotusDB.DBType.mail.name()}, null);
            // Each mail database sends the documents of its own outbox.
            for (dbCursor.moveToFirst(); !dbCursor.isAfterLast(); dbCursor.moveToNext()) {
                LotusDB lotusDB = LotusDB.build(dbCursor);
                // Loads every view of this database; the outbox is recognized below by its type,
                // not by a fixed id.
                mailViewCursor = context.getContentResolver().query(LotusDBViewTable.CONTENT_URI,
                        LotusDBViewTable.PROJECTION, "lotusDBId=?", new String[]{String.valueOf(lotusDB.getId())}, null);
                for (mailViewCursor.moveToFirst(); !mailViewCursor.isAfterLast(); mailViewCursor.moveToNext()) {
                    LotusDBView lotusDBView = LotusDBView.build(mailViewCursor);
                    if (LotusUtils.MailViewUtils.isOutbox(lotusDBView)) {
                        // Fetch all the local entries and try to send
                        docCursor = context.getContentResolver().query(Uri.withAppendedPath(DocumentViewTable.CONTENT_URI, String.valueOf(lotusDBView.getId())),
                                MailTable.PROJECTION, "documentType=?", new String[]{String.valueOf(MailTable.DOCUMENT_TYPE_MAIL)}, null);
                        // The outbox's documents are read through the view-scoped URI and limited
                        // to the mail document type, so other document types in the outbox are
                        // left alone.
                        for (docCursor.moveToFirst(); !docCursor.isAfterLast(); docCursor.moveToNext()) {
                            MailDetails docDetails = MailDetails.build(docCursor);
                            // A new list for each document keeps one mail's attachments from
                            // leaking into the next.
                            attachments = new ArrayList<Attachment>();
                            // Attachments are linked by the mail's local row id (dbId), not by its
                            // server unid, which may not exist yet.
                            Cursor attachmentCursor = context.getContentResolver().query(AttachmentTable.CONTENT_URI, AttachmentTable.PROJECTION, "documentId=?",
                                    new String[]{String.valueOf(docDetails.dbId)}, null);
                            for (attachmentCursor.moveToFirst(); !attachmentCursor.isAfterLast(); attachmentCursor.moveToNext())
                                attachments.add(Attachment.build(attachmentCursor));
                            attachmentCursor.close();
                            docDetails.setAttachments(attachments);
                            // Drafts are passed with send set to false; every other document is
                            // passed with send set to true.
                            sendMail(lotusDB, docDetails, !docDetails.isDraft(), lotusDBView.getId());
                        }
                        // docCursor is reused for each outbox view, so it is closed here before
                        // the next assignment.
                        docCursor.close();
                    }

                }
                mailViewCursor.close();
            }
            dbCursor.close();
        }catch (IOException e){
            // An IOException from any send ends the whole pass; documents not yet processed stay
            // linked to the outbox and are tried again on the next run.
            Log.d("MyNotes", e.getLocalizedMessage(), e);
        } finally {
            // Closes whatever cursors were left open when an exception cut the loops short; the
            // isClosed checks skip cursors that the normal path already closed.
            if (docCursor != null && !docCursor.isClosed()) docCursor.close();
            if (mailViewCursor != null && !mailViewCursor.isClosed()) mailViewCursor.close();
            if (dbCursor != null && !dbCursor.isClosed()) dbCursor.close();
        }
        return null;
    }

    /**
     * Order matters: the mail is sent first, so if sendEmail throws, neither the unid update nor
     * the outbox unlink runs and the document stays queued.
     */
    private void sendMail(LotusDB lotusDB, MailDetails details, boolean send, long mailViewId) throws IOException {
        DataService dataService = DataService.getInstance(context);
        String unid = dataService.sendEmail(lotusDB, details, null, send);
        ContentValues values = new ContentValues();
        values.put("unid", unid);
        // Update unid and remove the view association
        context.getContentResolver().update(Uri.withAppendedPath(MailTable.CONTENT_URI, String.valueOf(details.dbId)), values, null, null);
        // Deleting only the document-view row for this view and document removes the mail from the
        // outbox without deleting the mail row updated above.
        context.getContentResolver().delete(Uri.withAppendedPath(DocumentViewTable.CONTENT_URI, String.valueOf(mailViewId)),
                "documentId=?", new String[]{String.valueOf(details.dbId)});
    }

    @Override
    protected boolean isNetwork() {
        return true;
    }

    @Override
    protected String queueId() {
        return "send";
    }
}
