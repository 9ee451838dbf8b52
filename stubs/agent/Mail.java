/*
 * Part of the stand-in desktop agent (see DesktopAgent): a mail file's folders and mails. A mail
 * lies in the folders its "Folders" name, the all-documents view holds every mail not deleted,
 * and the trash the deleted ones.
 */
package agent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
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
            mime.text("plain", mail.optString("Body"));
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
}
