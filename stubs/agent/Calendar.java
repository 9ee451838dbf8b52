/*
 * Part of the stand-in desktop agent (see DesktopAgent): a calendar's entries. An entry keeps its
 * occurrences as [start, end] pairs, dates the app's way (yyyyMMdd'T'HHmmss'Z', or yyyyMMdd for
 * all-day entries and anniversaries); a repeat the app asks for is laid out into occurrences.
 */
package agent;

import org.apache.james.mime4j.dom.Message;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

class Calendar {

    private static final int MAX_OCCURRENCES = 52;

    private static boolean allDay(JSONObject entry) {
        return "1".equals(entry.optString("Type")) || "2".equals(entry.optString("Type"));
    }

    private static SimpleDateFormat format(boolean allDay) {
        SimpleDateFormat format = new SimpleDateFormat(allDay ? "yyyyMMdd" : "yyyyMMdd'T'HHmmss'Z'", Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    private static Date date(String date) {
        try {
            return format(date.length() == 8).parse(date);
        } catch (ParseException e) {
            throw new IllegalArgumentException(date);
        }
    }

    /** The entries with an occurrence starting in the period, with those occurrences. */
    static JSONObject list(JSONObject db, String start, String end) throws JSONException {
        Date from = date(start);
        Date to = date(end);
        JSONArray entries = new JSONArray();
        JSONArray documents = db.optJSONArray("Documents");
        for (int i = 0; documents != null && i < documents.length(); i++) {
            JSONObject entry = documents.getJSONObject(i);
            JSONArray starts = new JSONArray();
            JSONArray ends = new JSONArray();
            JSONArray occurrences = entry.getJSONArray("Occurrences");
            for (int o = 0; o < occurrences.length(); o++) {
                Date occurrence = date(occurrences.getJSONArray(o).getString(0));
                if (!occurrence.before(from) && occurrence.before(to)) {
                    starts.put(occurrences.getJSONArray(o).getString(0));
                    ends.put(occurrences.getJSONArray(o).optString(1, occurrences.getJSONArray(o).getString(0)));
                }
            }
            if (starts.length() == 0) {
                continue;
            }
            String body = entry.optString("Body");
            JSONObject item = new JSONObject(entry, new String[]{"Unid", "Type", "Subject", "Principal", "InvitationStatus"})
                    .put("BodyAbstract", body.substring(0, Math.min(80, body.length()))).put("Att", "0")
                    .put("StartDate", starts).put("InstanceDate", starts)
                    .put("TextColor", "000000").put("BackgroundColor", entry.optString("Color", "BBDEFB"));
            if (!allDay(entry) && !"4".equals(entry.getString("Type"))) {
                item.put("EndDate", ends);
            }
            entries.put(item);
        }
        return new JSONObject().put("Entries", entries);
    }

    /** The entry as the app reads one: its event in the text/x-lotus-event part. */
    static byte[] message(JSONObject entry) throws JSONException {
        JSONArray starts = new JSONArray();
        JSONArray ends = new JSONArray();
        JSONArray occurrences = entry.getJSONArray("Occurrences");
        for (int o = 0; o < occurrences.length(); o++) {
            starts.put(occurrences.getJSONArray(o).getString(0));
            ends.put(occurrences.getJSONArray(o).optString(1, occurrences.getJSONArray(o).getString(0)));
        }
        JSONObject event = new JSONObject(entry, new String[]{"Subject", "Body", "Location", "Categories", "Principal", "Attendees", "Recurrence"})
                .put("AppointmentType", entry.getString("Type")).put("Body", entry.optString("Body"))
                .put("StartTime", starts).put("InstanceTime", starts);
        if (!allDay(entry) && !"4".equals(entry.getString("Type"))) {
            event.put("EndTime", ends);
        }
        if (entry.has("Alarm")) {
            event.put("Notification", new JSONObject().put("Offset", entry.getInt("Alarm")).put("AlarmUnit", "M"));
        }
        String first = occurrences.getJSONArray(0).getString(0);
        return new Mime().date(first.length() == 8 ? first + "T000000Z" : first).textHeader("Subject", entry.optString("Subject"))
                .text("x-lotus-event", event.toString()).toBytes();
    }

    /**
     * A new entry, the database's owner its principal, with its repeat laid out; or a change of one, of all its occurrences or of the
     * one its Modify names.
     */
    static JSONObject send(JSONObject account, JSONObject db, Message message) throws JSONException, IOException {
        JSONObject holder = new JSONObject();
        Mail.readParts(message, holder, new JSONArray());
        JSONObject event = new JSONObject(holder.getString("text/x-lotus-event"));
        JSONObject modify = event.optJSONObject("Modify");
        String unid = Mail.header(message, "X-IW-Unid");
        JSONObject entry = unid != null ? DesktopAgent.document(db, unid) : null;
        if (entry == null) {
            unid = "E" + System.nanoTime();
            entry = new JSONObject().put("Unid", unid).put("Occurrences", new JSONArray()).put("Principal", new JSONObject()
                    .put("Address", db.getJSONObject("DbInfo").getString("DbOwner")).put("AddressInet", account.getString("Email")));
            db.getJSONArray("Documents").put(entry);
        }
        for (String key : new String[]{"Subject", "Body", "Location", "Categories", "Attendees", "Recurrence"}) {
            if (event.has(key)) {
                entry.put(key, event.get(key));
            }
        }
        entry.put("Type", event.getString("AppointmentType"));
        if (event.has("Notification")) {
            entry.put("Alarm", event.getJSONObject("Notification").getInt("Offset"));
        }
        JSONArray starts = event.getJSONArray("StartTime");
        JSONArray ends = event.optJSONArray("EndTime");
        String start = starts.getString(0);
        String end = ends != null ? ends.getString(0) : start;
        JSONArray occurrences = entry.getJSONArray("Occurrences");
        if (modify != null && "Update".equals(modify.optString("Action")) && "This".equals(modify.optString("Direction"))) {
            for (int o = 0; o < occurrences.length(); o++) {
                if (occurrences.getJSONArray(o).getString(0).equalsIgnoreCase(modify.optString("Date"))) {
                    occurrences.put(o, new JSONArray().put(start).put(end));
                }
            }
        } else if (occurrences.length() <= 1) {
            entry.put("Occurrences", layOut(start, end, event.optJSONObject("Recurrence")));
        }
        return new JSONObject().put("Unid", unid);
    }

    /** The occurrences of a repeat: every Interval days, weeks, months or years, until Until. */
    private static JSONArray layOut(String start, String end, JSONObject recurrence) throws JSONException {
        JSONArray occurrences = new JSONArray().put(new JSONArray().put(start).put(end));
        if (recurrence == null) {
            return occurrences;
        }
        boolean allDay = start.length() == 8;
        int field = "Daily".equals(recurrence.getString("Freq")) ? java.util.Calendar.DAY_OF_MONTH
                : "Weekly".equals(recurrence.getString("Freq")) ? java.util.Calendar.WEEK_OF_YEAR
                : "Monthly".equals(recurrence.getString("Freq")) ? java.util.Calendar.MONTH : java.util.Calendar.YEAR;
        int interval = recurrence.optInt("Interval", 1);
        Date until = recurrence.has("Until") ? date(recurrence.getString("Until")) : null;
        java.util.Calendar from = java.util.Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        java.util.Calendar to = java.util.Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        from.setTime(date(start));
        to.setTime(date(end));
        for (int i = 1; i < MAX_OCCURRENCES; i++) {
            from.add(field, interval);
            to.add(field, interval);
            if (until != null && from.getTime().after(until)) {
                break;
            }
            occurrences.put(new JSONArray().put(format(allDay).format(from.getTime())).put(format(allDay).format(to.getTime())));
        }
        return occurrences;
    }

    /** Type 0 deletes an entry, 1 the occurrence of Instance, 2 all occurrences. */
    static JSONObject delete(JSONObject db, String unid, String instance, int type) throws JSONException {
        JSONObject entry = DesktopAgent.document(db, unid);
        if (type == 1 && entry != null) {
            JSONArray occurrences = entry.getJSONArray("Occurrences");
            for (int o = occurrences.length() - 1; o >= 0; o--) {
                if (occurrences.getJSONArray(o).getString(0).equalsIgnoreCase(instance)) {
                    occurrences.remove(o);
                }
            }
        } else {
            DesktopAgent.removeDocument(db, unid);
        }
        return new JSONObject();
    }
}
