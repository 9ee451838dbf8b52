/*
 * Part of the stand-in desktop agent (see DesktopAgent): a notebook's notes and categories. The
 * by-category view lists the top categories, and a category its subcategories ("Work\Plans") and
 * notes; the other views list notes as the mail file's views list mails.
 */
package agent;

import org.apache.james.mime4j.dom.Message;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.TreeMap;

class Notes {

    private static final int PAGE_SIZE = 10;

    private static List<String> categories(JSONObject note) {
        List<String> categories = new ArrayList<String>();
        JSONArray list = note.optJSONArray("Categories");
        for (int i = 0; list != null && i < list.length(); i++) {
            categories.add(list.optString(i));
        }
        return categories;
    }

    /** A page of a view, or of a category of the by-category view. */
    static JSONObject list(JSONObject db, String viewName, String category, int offset) throws JSONException {
        boolean byCategory = DesktopAgent.view(db, viewName).optBoolean("IsCategory");
        TreeMap<String, Integer> subcategories = new TreeMap<String, Integer>();
        JSONArray notes = new JSONArray();
        for (JSONObject note : Mail.list(db, viewName, null)) {
            if (!byCategory) {
                notes.put(note);
                continue;
            }
            for (String name : categories(note)) {
                String prefix = category == null ? "" : category + "\\";
                if (name.equals(category)) {
                    notes.put(note);
                } else if (name.startsWith(prefix)) {
                    String child = prefix + name.substring(prefix.length()).split("\\\\")[0];
                    subcategories.put(child, subcategories.containsKey(child) ? subcategories.get(child) + 1 : 1);
                }
            }
        }
        // the app counts the category rows it holds in its offset: the subcategories come first,
        // then the notes, and a page holds PAGE_SIZE rows of the two
        JSONArray categoryPage = new JSONArray();
        int position = 0;
        for (String name : subcategories.keySet()) {
            position++;
            if (position > offset && position <= offset + PAGE_SIZE) {
                categoryPage.put(new JSONObject().put("ViewCategory", name).put("CountChild", subcategories.get(name))
                        .put("Position", position));
            }
        }
        return new JSONObject().put("Categories", categoryPage)
                .put("Documents", page(notes, Math.max(0, offset - position), PAGE_SIZE - categoryPage.length()));
    }

    static JSONArray page(JSONArray notes, int offset) throws JSONException {
        return page(notes, offset, PAGE_SIZE);
    }

    private static JSONArray page(JSONArray notes, int offset, int count) throws JSONException {
        JSONArray page = new JSONArray();
        for (int i = offset; i < Math.min(notes.length(), offset + count); i++) {
            JSONObject note = notes.getJSONObject(i);
            String body = note.optString("Body");
            page.put(new JSONObject(note, new String[]{"Unid", "Subject", "EntryDate", "UnRead"})
                    .put("Modified", note.getString("PostedDate")).put("Position", "1." + (i + 1))
                    .put("Categories", String.join(";", categories(note)))
                    .put("BodyAbstract", body.substring(0, Math.min(80, body.length())))
                    .put("Att", note.has("Attachments") ? "1" : "0"));
        }
        return page;
    }

    static JSONObject search(JSONObject db, String viewName, String text, int offset) throws JSONException {
        return new JSONObject().put("Documents", page(new JSONArray(Mail.list(db, viewName, text)), offset));
    }

    static byte[] message(JSONObject note, boolean withText, boolean withAttachments) throws JSONException {
        Mime mime = new Mime().date(note.getString("PostedDate")).textHeader("Subject", note.optString("Subject"))
                .header("X-IW-IsUnread", note.optString("UnRead", "0")).header("X-IW-Categories", String.join(";", categories(note)))
                .header("X-IW-EntryDate", note.optString("EntryDate"));
        if (withText) {
            mime.text("plain", note.optString("Body")).text("html", note.optString("Html", null));
        }
        return mime.attachments(note.optJSONArray("Attachments"), withAttachments).toBytes();
    }

    static JSONObject allCategories(JSONObject db) throws JSONException {
        TreeMap<String, Integer> all = new TreeMap<String, Integer>();
        JSONArray notes = db.optJSONArray("Documents");
        for (int i = 0; notes != null && i < notes.length(); i++) {
            for (String name : categories(notes.getJSONObject(i))) {
                all.put(name, all.containsKey(name) ? all.get(name) + 1 : 1);
            }
        }
        JSONArray categories = new JSONArray();
        for (String name : all.keySet()) {
            categories.put(new JSONObject().put("ViewCategory", name).put("CountChild", all.get(name)).put("Position", categories.length() + 1));
        }
        return new JSONObject().put("Categories", categories);
    }

    /** A new note, into the folder named, or an edited one, which keeps its place. */
    static JSONObject send(JSONObject db, Message message) throws JSONException, IOException {
        String unid = Mail.header(message, "X-IW-Unid");
        JSONObject note = unid != null ? DesktopAgent.document(db, unid) : null;
        if (note == null) {
            unid = "N" + System.nanoTime();
            note = new JSONObject().put("Unid", unid).put("UnRead", "0").put("Folders", new JSONArray());
            if (Mail.header(message, "X-IW-Folder") != null) {
                note.getJSONArray("Folders").put(Mail.header(message, "X-IW-Folder"));
            }
            db.getJSONArray("Documents").put(note);
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        JSONArray categories = new JSONArray();
        String categoryList = message.getHeader().getField("X-IW-Categories") != null
                ? org.apache.james.mime4j.codec.DecoderUtil.decodeEncodedWords(Mail.header(message, "X-IW-Categories"), null) : "";
        for (String name : categoryList.split(";")) {
            if (name.trim().length() != 0) {
                categories.put(name.trim());
            }
        }
        note.put("Subject", message.getSubject() != null ? message.getSubject().trim() : "").put("EntryDate", Mail.header(message, "X-IW-EntryDate"))
                .put("PostedDate", format.format(new Date())).put("Categories", categories).remove("Attachments");
        JSONArray attachments = new JSONArray();
        Mail.readParts(message, note, attachments);
        if (attachments.length() != 0) {
            note.put("Attachments", attachments);
        }
        return new JSONObject().put("Unid", unid);
    }
}
