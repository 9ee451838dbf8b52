/*
 * Part of the stand-in desktop agent (see DesktopAgent): a mail file's folders and mails. A mail
 * lies in the folders its "Folders" name, the all-documents view holds every mail not deleted,
 * and the trash the deleted ones.
 */
package agent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import org.apache.james.mime4j.dom.Entity;
import org.apache.james.mime4j.dom.Message;
import org.apache.james.mime4j.dom.Multipart;
import org.apache.james.mime4j.dom.SingleBody;
import org.apache.james.mime4j.stream.Field;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.TimeZone;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

class Mail {

    static boolean inView(JSONObject db, JSONObject mail, String viewName) throws JSONException {
        JSONObject view = DesktopAgent.view(db, viewName);
        boolean deleted = mail.optBoolean("Deleted");
        switch (view.getString("Type")) {
            case "Trash":
                return deleted;
            case "AllDocs":
            case "ByCategory":
            case "ByDate":
                return !deleted;
            default:
                return !deleted && contains(mail.optJSONArray("Folders"), viewName);
        }
    }

    private static boolean contains(JSONArray names, String name) {
        for (int i = 0; names != null && i < names.length(); i++) {
            if (name.equals(names.optString(i))) {
                return true;
            }
        }
        return false;
    }

    /** The view's mails, newest first; with a text, those whose subject, sender or body hold it. */
    static List<JSONObject> list(JSONObject db, String viewName, String text) throws JSONException {
        List<JSONObject> found = new ArrayList<JSONObject>();
        JSONArray mails = db.optJSONArray("Documents");
        for (int i = 0; mails != null && i < mails.length(); i++) {
            JSONObject mail = mails.getJSONObject(i);
            if ((viewName == null ? !mail.optBoolean("Deleted") : inView(db, mail, viewName))
                    && (text == null || matches(mail, text.toLowerCase(Locale.ENGLISH)))) {
                found.add(mail);
            }
        }
        Collections.sort(found, (a, b) -> b.optString("PostedDate").compareTo(a.optString("PostedDate")));
        return found;
    }

    private static boolean matches(JSONObject mail, String text) {
        for (String key : new String[]{"Subject", "From", "Body"}) {
            if (mail.optString(key).toLowerCase(Locale.ENGLISH).contains(text)) {
                return true;
            }
        }
        return false;
    }

    static JSONObject page(List<JSONObject> mails, int offset, int count) throws JSONException {
        JSONArray page = new JSONArray();
        for (int i = offset; i < Math.min(mails.size(), offset + count); i++) {
            JSONObject mail = mails.get(i);
            String body = mail.optString("Body");
            page.put(new JSONObject(mail, new String[]{"Unid", "MessageID", "PostedDate", "Subject", "From", "To", "UnRead", "FollowUp"})
                    .put("BodyAbstract", body.substring(0, Math.min(80, body.length())))
                    .put("Att", mail.has("Attachments") ? "1" : "0"));
        }
        return new JSONObject().put("Documents", page);
    }

    static byte[] message(JSONObject mail, boolean withText, boolean withAttachments) throws JSONException {
        Mime mime = new Mime().date(mail.getString("PostedDate")).textHeader("Subject", mail.optString("Subject"))
                .header("From", mail.optString("From")).header("To", mail.optString("To")).header("Cc", mail.optString("Cc"))
                .header("Message-ID", mail.getString("MessageID")).header("X-IW-IsUnread", mail.optString("UnRead", "0"))
                .header("X-IW-FollowUp", mail.optString("FollowUp", "0"));
        if (mail.has("Invitation")) {
            mime.header("X-IW-IsInvitation", "true");
        }
        if (withText) {
            mime.text("plain", mail.optString("Body")).text("html", mail.optString("Html", null));
        }
        return mime.attachments(mail.optJSONArray("Attachments"), withAttachments).toBytes();
    }

    /** A change of several mails, as ChangeMail's Params say; each mail's outcome is answered. */
    static JSONObject change(JSONObject db, JSONArray unids, JSONObject params) throws JSONException {
        JSONObject result = new JSONObject();
        for (int i = 0; i < unids.length(); i++) {
            String unid = unids.getString(i);
            JSONObject mail = DesktopAgent.document(db, unid);
            if (mail == null) {
                result.put(unid, new JSONObject().put("Success", false).put("Message", "No such mail"));
                continue;
            }
            if (params.has("ToFolder")) {
                JSONArray folders = mail.optJSONArray("Folders") != null ? mail.getJSONArray("Folders") : new JSONArray();
                String from = params.getJSONArray("FromFolder").getString(0);
                for (int f = folders.length() - 1; f >= 0; f--) {
                    if (folders.getString(f).equals(from)) {
                        folders.remove(f);
                    }
                }
                folders.put(params.getJSONArray("ToFolder").getString(0));
                mail.put("Folders", folders);
            }
            if (params.has("Delete")) {
                mail.put("Deleted", true);
            }
            if (params.has("UnDelete")) {
                mail.put("Deleted", false);
            }
            if (params.has("DeletePermanently")) {
                DesktopAgent.removeDocument(db, unid);
            }
            if (params.has("UnRead")) {
                mail.put("UnRead", params.getString("UnRead"));
            }
            if (params.has("FollowUp")) {
                mail.put("FollowUp", params.getString("FollowUp"));
            }
            result.put(unid, new JSONObject().put("Success", true).put("Message", ""));
        }
        return result;
    }

    /**
     * A mail the app sends (X-IW-Send true) lands in Sent; one it saves lands in Drafts, replacing
     * the draft of the same unid. Attachments the app names without sending are copied from the parent mail.
     */
    static JSONObject send(JSONObject account, JSONObject db, Message message) throws JSONException, IOException {
        String unid = header(message, "X-IW-Unid");
        if (unid != null) {
            DesktopAgent.removeDocument(db, unid);
        } else {
            unid = "M" + System.nanoTime();
        }
        boolean send = "true".equals(header(message, "X-IW-Send"));
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        JSONObject mail = new JSONObject().put("Unid", unid).put("MessageID", "<" + unid + "@agent.example>")
                .put("PostedDate", format.format(new Date())).put("Subject", message.getSubject())
                .put("From", "\"" + account.getString("Username") + "\" <" + account.getString("Email") + ">")
                .put("To", header(message, "To")).put("Cc", header(message, "Cc")).put("UnRead", "0")
                .put("Folders", new JSONArray().put(send ? "($Sent)" : "($Drafts)"));
        JSONArray attachments = new JSONArray();
        readParts(message, mail, attachments);
        String parentUnid = header(message, "X-IW-ParentUnid");
        JSONArray named = mail.has("Named") ? (JSONArray) mail.remove("Named") : new JSONArray();
        JSONObject parent = parentUnid != null ? DesktopAgent.document(db, parentUnid) : null;
        for (int i = 0; parent != null && i < named.length(); i++) {
            JSONArray parentAttachments = parent.optJSONArray("Attachments");
            for (int p = 0; parentAttachments != null && p < parentAttachments.length(); p++) {
                if (parentAttachments.getJSONObject(p).getString("Name").equals(named.getString(i))) {
                    attachments.put(parentAttachments.getJSONObject(p));
                }
            }
        }
        if (attachments.length() != 0) {
            mail.put("Attachments", attachments);
        }
        db.getJSONArray("Documents").put(mail);
        return new JSONObject().put("Unid", unid);
    }

    static String header(Message message, String name) {
        Field field = message.getHeader().getField(name);
        return field != null ? field.getBody().trim() : null;
    }

    /** The texts into Body and Html, the files into attachments, the names of files not sent into Named. */
    static void readParts(Entity entity, JSONObject mail, JSONArray attachments) throws JSONException, IOException {
        if (entity.getBody() instanceof Multipart) {
            for (Entity part : ((Multipart) entity.getBody()).getBodyParts()) {
                readParts(part, mail, attachments);
            }
            return;
        }
        byte[] content = readAll(((SingleBody) entity.getBody()).getInputStream());
        if (entity.getFilename() != null) {
            attachments.put(new JSONObject().put("Name", entity.getFilename()).put("Data", Base64.getEncoder().encodeToString(content)));
        } else if (entity.getMimeType().equals("application/json")) {
            mail.put("Named", new JSONObject(new String(content, "UTF-8")).getJSONArray("Attachments"));
        } else if (entity.getMimeType().equals("text/plain")) {
            mail.put("Body", new String(content, "UTF-8"));
        } else if (entity.getMimeType().equals("text/html")) {
            mail.put("Html", new String(content, "UTF-8"));
        } else {
            mail.put(entity.getMimeType(), new String(content, "UTF-8"));
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int length; (length = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, length);
        }
        return out.toByteArray();
    }
}
