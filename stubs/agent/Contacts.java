/*
 * Part of the stand-in desktop agent (see DesktopAgent): a contacts book. The by-category view
 * lists categories and a category its contacts; the other views all the contacts, by name. Sync
 * gives the full contacts changed since a time, and those deleted since.
 */
package agent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

class Contacts {

    private static final int PAGE_SIZE = 10;

    static String name(JSONObject contact) {
        return (contact.optString("Given") + " " + contact.optString("Family")).trim();
    }

    private static List<JSONObject> all(JSONObject db) throws JSONException {
        List<JSONObject> contacts = new ArrayList<JSONObject>();
        JSONArray documents = db.optJSONArray("Documents");
        for (int i = 0; documents != null && i < documents.length(); i++) {
            if (!documents.getJSONObject(i).optBoolean("Deleted")) {
                contacts.add(documents.getJSONObject(i));
            }
        }
        Collections.sort(contacts, (a, b) -> name(a).compareTo(name(b)));
        return contacts;
    }

    /** A contact as a list shows it. */
    private static JSONObject item(JSONObject contact) throws JSONException {
        JSONArray emails = contact.optJSONArray("Emails");
        return new JSONObject().put("Name", name(contact)).put("Unid", contact.getString("Unid"))
                .put("LastModified", contact.getString("LastModified")).put("Phones", contact.optJSONArray("Phones"))
                .put("EmailsAll", emails).put("Company", contact.optString("Company"));
    }

    /** A contact whole, as the contact screen and the sync read one. */
    static JSONObject full(JSONObject contact) throws JSONException {
        JSONObject full = new JSONObject().put("Name", new JSONObject().put("Given", contact.optString("Given"))
                .put("Family", contact.optString("Family")).put("FullName", name(contact)))
                .put("Unid", contact.getString("Unid")).put("LastModified", contact.getString("LastModified"))
                .put("Phones", contact.optJSONArray("Phones")).put("Emails", contact.optJSONArray("Emails"))
                .put("Categories", contact.has("Categories") ? contact.getJSONArray("Categories") : new JSONArray())
                .put("PostAddresses", contact.optJSONArray("PostAddresses")).put("Comment", contact.optString("Comment", null));
        for (String key : new String[]{"Company", "JobTitle"}) {
            full.put(key.equals("Company") ? "CompanyName" : key, new JSONArray().put(contact.optString(key)));
        }
        return full.put("Department", new JSONArray()).put("Location", new JSONArray());
    }

    static JSONObject list(JSONObject db, String viewName, String category, int offset) throws JSONException {
        boolean byCategory = DesktopAgent.view(db, viewName).optBoolean("IsCategory");
        List<JSONObject> contacts = new ArrayList<JSONObject>();
        TreeMap<String, Integer> categories = new TreeMap<String, Integer>();
        for (JSONObject contact : all(db)) {
            JSONArray names = contact.optJSONArray("Categories");
            boolean inCategory = false;
            for (int i = 0; names != null && i < names.length(); i++) {
                categories.put(names.getString(i), categories.containsKey(names.getString(i)) ? categories.get(names.getString(i)) + 1 : 1);
                inCategory |= names.getString(i).equals(category);
            }
            if (!byCategory || inCategory) {
                contacts.add(contact);
            }
        }
        JSONArray categoryPage = new JSONArray();
        if (byCategory && category == null && offset == 0) {
            for (String name : categories.keySet()) {
                categoryPage.put(new JSONObject().put("ViewCategory", name).put("CountChild", categories.get(name))
                        .put("Position", categoryPage.length() + 1));
            }
        }
        return page(byCategory && category == null ? new ArrayList<JSONObject>() : contacts, offset).put("Categories", categoryPage);
    }

    static JSONObject search(JSONObject db, String text, int offset) throws JSONException {
        String lower = text.toLowerCase(Locale.ENGLISH);
        List<JSONObject> found = new ArrayList<JSONObject>();
        for (JSONObject contact : all(db)) {
            if (name(contact).toLowerCase(Locale.ENGLISH).contains(lower)
                    || String.valueOf(contact.optJSONArray("Emails")).toLowerCase(Locale.ENGLISH).contains(lower)) {
                found.add(contact);
            }
        }
        return page(found, offset);
    }

    private static JSONObject page(List<JSONObject> contacts, int offset) throws JSONException {
        JSONArray page = new JSONArray();
        for (int i = offset; i < Math.min(contacts.size(), offset + PAGE_SIZE); i++) {
            page.put(item(contacts.get(i)));
        }
        return new JSONObject().put("Contacts", page);
    }

    /** The full contacts changed since the time (all for 0), and the unids deleted since. */
    static JSONObject sync(JSONObject db, long since) throws JSONException {
        JSONArray changed = new JSONArray();
        JSONArray deleted = new JSONArray();
        JSONArray documents = db.optJSONArray("Documents");
        for (int i = 0; documents != null && i < documents.length(); i++) {
            JSONObject contact = documents.getJSONObject(i);
            if (Mime.parseDate(contact.getString("LastModified")).getTime() > since) {
                if (contact.optBoolean("Deleted")) {
                    deleted.put(contact.getString("Unid"));
                } else {
                    changed.put(full(contact));
                }
            }
        }
        return new JSONObject().put("Contacts", changed).put("Deleted", deleted);
    }
}
