/*
 * Models one calendar entry and converts it between four forms: a summary object from the server
 * (build(JSONObject)), a full MIME message (build(String, Message, LotusFileCache)), a database
 * row (build(Cursor)), and an outgoing create or update request (toJson). For the MIME path,
 * parseEntity walks the part tree and fills fields, saves binary parts to the file cache and
 * collects embedded messages, which appendAttachmentMessages then adds to the end of the body in
 * date order. The attendee, room and repeat fields have string getters (JSON arrays, comma lists,
 * "num,day;..." pairs) whose formats the cursor builder reads back. Each entry keeps parallel
 * lists of occurrence dates, and separately the single occurrence that is shown or edited (the
 * entry* fields), which is what toJson sends.
 */
package com.dalvavik.mynotes.data.data;

import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Pair;
import android.webkit.MimeTypeMap;

import com.dalvavik.mynotes.data.cache.LotusFileCache;
import com.dalvavik.mynotes.data.data.CalendarEntry.Repeat.RepeatParam;
import com.dalvavik.mynotes.data.data.CalendarEntry.Repeat.RepeatType;
import com.dalvavik.mynotes.data.provider.table.CalendarTable;
import com.dalvavik.mynotes.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.james.mime4j.dom.BinaryBody;
import org.apache.james.mime4j.dom.Entity;
import org.apache.james.mime4j.dom.Message;
import org.apache.james.mime4j.dom.TextBody;
import org.apache.james.mime4j.field.address.LenientAddressBuilder;
import org.apache.james.mime4j.message.MultipartImpl;
import org.apache.james.mime4j.stream.Field;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields are filled by the static build methods, which write them directly, and by the setters.
 * The nested Repeat and RepeatParam types are also Serializable so they can travel inside the
 * entry.
 */
public class CalendarEntry implements Serializable {
    /**
     * Invitation codes. convertInvitationStatus maps the server's summary strings to all six.
     * MailAddressStatus maps attendee status strings to only the unknown, accepted, tentative and
     * declined codes. The cursor builder reads the stored code back as an integer.
     */
    public static final int INVITE_STATUS_UNKNOWN = 0;
    public static final int INVITE_STATUS_ACCEPTED = 1;
    public static final int INVITE_STATUS_TENTATIVE = 2;
    public static final int INVITE_STATUS_DECLINED = 3;
    public static final int INVITE_STATUS_INVITE = 4;
    public static final int INVITE_STATUS_RESCHEDULE = 5;

    // only this occurrence
    public static final int MODIFY_ENTRY_THIS = 0;
    // all occurrences of this entry
    public static final int MODIFY_ENTRY_ALL = 1;

    /**
     * Row id, set only by build(Cursor); it stays 0 for entries built from JSON or MIME.
     */
    private long id;
    /**
     * A non-empty unid makes toJson produce an "Update" request. Without one it produces a
     * "Create" request with time zones and recurrence.
     */
    private String unid;
    /**
     * The type decides, through isAllDayEvent, whether dates are parsed and formatted as date-only
     * or date-time, and whether end dates exist at all.
     */
    private CalendarEntryType type = CalendarEntryType.meeting;
    private String subject;
    private String bodyAbstract;
    private boolean hasAttachment;
    private int textColor;
    private int backgroundColor;
    private Date modified;
    private boolean signed;
    private boolean encrypted;
    /**
     * Both bodies start as "" rather than null. parseEntity appends HTML parts with += and
     * appendAttachmentMessages seeds a StringBuilder from them; a null would add the text "null"
     * or throw. build(Message) turns empty bodies back into null only after those steps.
     */
    private String bodyText = "";
    private String bodyHtml = "";
    private String location;
    private String category;
    private boolean markPrivate;
    private boolean markAvailable;
    private MailAddress creator;
    /**
     * Attendee lists stay null until set or parsed. toJson iterates them without a null check, so
     * they must be filled before a request is built.
     */
    private List<MailAddressStatus> required;
    private List<MailAddressStatus> optional;
    private List<MailAddressStatus> fyi;
    /**
     * Alarm offset in minutes. parseEntity converts hour and day units, and toJson always sends
     * unit "M". Zero means no notification is sent.
     */
    private long alarmShift;
    private int invitationStatus = 0;
    private List<String> rooms;
    private Repeat repeat;
    /**
     * Parallel per-occurrence lists: index i of startDate, endDate and instanceDate describe the
     * same occurrence. Instance strings are always formatted with time, even for all-day types.
     */
    private List<Date> startDate = new ArrayList<Date>();
    private List<Date> endDate = new ArrayList<Date>();
    private List<String> instanceDate = new ArrayList<String>();
    private List<Attachment> attachments = new ArrayList<Attachment>();

    /**
     * The one occurrence being viewed or edited. It comes from the cursor's
     * startDate/endDate/instanceDate columns or from the setters, and toJson sends these rather
     * than the lists.
     */
    private Date entryStartDate;
    private Date entryEndDate;
    private String entryInstanceDate;

    /**
     * Edit options read only by toJson when the entry already has a unid: scope of change for
     * repeating entries, optional comment, and the instance being changed.
     */
    public int modifyEntryType = MODIFY_ENTRY_THIS;
    public String modifyComment;
    public String modifyInstanceDate;

    public long getId() {
        return id;
    }

    public String getUnid() {
        return unid;
    }

    public CalendarEntryType getType() {
        return type;
    }

    public List<Date> getStartDate() {
        return startDate;
    }

    public List<Date> getEndDate() {
        return endDate;
    }

    public List<String> getInstanceDate() {
        return instanceDate;
    }

    public String getSubject() {
        return subject;
    }

    public String getBodyAbstract() {
        return bodyAbstract;
    }

    public boolean isHasAttachments() {
        return hasAttachment;
    }

    public int getTextColor() {
        return textColor;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public Date getModified() {
        return modified;
    }

    public boolean isSigned() {
        return signed;
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    public String getBodyText() {
        return bodyText;
    }

    public String getBodyHtml() {
        return bodyHtml;
    }

    public String getLocation() {
        return location;
    }

    public String getCategory() {
        return category;
    }

    public boolean getMarkPrivate() {
        return markPrivate;
    }

    public boolean getMarkAvailable() {
        return markAvailable;
    }

    public long getAlarmShift() {
        return alarmShift;
    }

    public Repeat getRepeat() {
        return repeat;
    }

    public int getInvitationStatus() {
        return invitationStatus;
    }

    public MailAddress getCreator() {
        return creator;
    }

    /**
     * Returns null when no creator is set, otherwise the MailAddress text form; build(Cursor)
     * later parses column data9 with the lenient address-list parser.
     */
    public String getCreatorString() {
        if (creator != null) {
            return creator.toString();
        }
        return null;
    }

    public List<MailAddressStatus> getRequired() {
        return required;
    }

    /**
     * Produces a JSON array of {Address: display name, AddressInet: mail address, Status: word}; a
     * null list gives "[]". build(Cursor) reads this form back through parseList, e.g. an accepted
     * attendee round-trips as Status "Accept" and returns as INVITE_STATUS_ACCEPTED.
     */
    public String getRequiredString() {
        JSONArray jsonArray = null;
        try {
            jsonArray = serialize(required);
        } catch (JSONException e) {
        }
        return jsonArray.toString();
    }

    public List<MailAddressStatus> getOptional() {
        return optional;
    }

    public String getOptionalString() {
        JSONArray jsonArray = null;
        try {
            jsonArray = serialize(optional);
        } catch (JSONException e) {
        }
        return jsonArray.toString();
    }

    public List<MailAddressStatus> getFyi() {
        return fyi;
    }

    public String getFyiString() {
        JSONArray jsonArray = null;
        try {
            jsonArray = serialize(fyi);
        } catch (JSONException e) {
        }
        return jsonArray.toString();
    }

    public List<String> getRooms() {
        return rooms;
    }

    /**
     * Joins rooms with ", ", e.g. ["A", "B"] becomes "A, B". Returns null when the list is null or
     * empty, so the stored column stays null and build(Cursor) leaves rooms null.
     */
    public String getRoomsString() {
        if (rooms == null || rooms.size() == 0) {
            return null;
        }
        StringBuilder result = new StringBuilder();
        for (String oneRoom : rooms) {
            if (result.length() != 0) {
                result.append(", ");
            }
            result.append(oneRoom);
        }
        return result.toString();
    }

    /**
     * First attachment whose file name equals name; name must not be null because equals is called
     * on it. parseEntity uses this to skip JSON-listed files already present.
     */
    public Attachment getAttachment(String name) {
        for (Attachment att : attachments) {
            if (name.equals(att.getFilename())) {
                return att;
            }
        }
        return null;
    }

    /**
     * Same lookup as getAttachment but by Content-Id, which lets inline HTML references be matched
     * to cached parts.
     */
    public Attachment getAttachmentDyCid(String name) {
        for (Attachment att : attachments) {
            if (name.equals(att.getContentId())) {
                return att;
            }
        }
        return null;
    }

    /**
     * A user-visible attachment is either not inline, or an inline image larger than 10 * 1024 =
     * 10240 bytes; e.g. an inline 8000-byte image is dropped and a 20000-byte one kept. Items
     * without a non-blank file name are always dropped. The MIME type is read only for inline
     * items, thanks to short-circuit evaluation. The result is sorted by Attachment's own
     * ordering.
     */
    public List<Attachment> getAttachmentsList() {
        List<Attachment> result = new ArrayList<Attachment>();
        for (Attachment att : attachments) {
            if (!att.isInline() ||
                    (att.getMimeType().toLowerCase().startsWith("image/") && att.getSize() > 10 * 1024)) {
                if (att.getFilename() != null && att.getFilename().trim().length() > 0) {
                    result.add(att);
                }
            }
        }
        Collections.sort(result);
        return result;
    }

    /**
     * Picks attachments that have both a content id and a cached file, whatever their inline flag,
     * since only those can be substituted into the HTML body.
     */
    public List<Attachment> getInlineAttachments() {
        List<Attachment> result = new ArrayList<Attachment>();
        for (Attachment oneAtt : attachments) {
            if (oneAtt.getContentId() != null && oneAtt.getFileUri() != null) {
                result.add(oneAtt);
            }
        }
        return result;
    }

    /**
     * Returns a copy, so callers can add or remove without touching the entry's list.
     */
    public List<Attachment> getAllAttachments() {
        return new ArrayList<Attachment>(attachments);
    }

    /**
     * Removing first means an equal attachment (by Attachment.equals) is replaced rather than
     * duplicated, and the new one ends up last.
     */
    public void addAttachment(Attachment attachment) {
        attachments.remove(attachment);
        attachments.add(attachment);
    }

    /**
     * Keeps the caller's list itself; later addAttachment calls and parseEntity writes change that
     * same list.
     */
    public void setAttachments(List<Attachment> attachments) {
        this.attachments = attachments;
    }

    /**
     * Stores the three lists by reference; callers must pass lists of equal length so indexes line
     * up.
     */
    public void setDates(List<Date> startDate, List<Date> endDate, List<String> instanceDate) {
        this.startDate = startDate;
        this.endDate = endDate;
        this.instanceDate = instanceDate;
    }

    public Date getEntryStartDate() {
        return entryStartDate;
    }

    public Date getEntryEndDate() {
        return entryEndDate;
    }

    public String getEntryInstanceDate() {
        return entryInstanceDate;
    }

    public void setEntryStartDate(Date entryStartDate) {
        this.entryStartDate = entryStartDate;
    }

    public void setEntryEndDate(Date entryEndDate) {
        this.entryEndDate = entryEndDate;
    }

    public void setEntryInstanceDate(String entryInstanceDate) {
        this.entryInstanceDate = entryInstanceDate;
    }

    public void setType(CalendarEntryType type) {
        this.type = type;
    }

    public void setUnid(String unid) {
        this.unid = unid;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setBodyText(String bodyText) {
        this.bodyText = bodyText;
    }

    public void setBodyHtml(String bodyHtml) {
        this.bodyHtml = bodyHtml;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setMarkPrivate(boolean markPrivate) {
        this.markPrivate = markPrivate;
    }

    public void setMarkAvailable(boolean markAvailable) {
        this.markAvailable = markAvailable;
    }

    public void setAlarmShift(long alarmShift) {
        this.alarmShift = alarmShift;
    }

    public void setRepeat(Repeat repeat) {
        this.repeat = repeat;
    }

    public void setCreator(MailAddress creator) {
        this.creator = creator;
    }

    /**
     * Each address is wrapped with INVITE_STATUS_UNKNOWN via addStatus; the list must not be null
     * because addStatus iterates it.
     */
    public void setRequired(List<MailAddress> required) {
        this.required = addStatus(required);
    }

    public void setOptional(List<MailAddress> optional) {
        this.optional = addStatus(optional);
    }

    public void setFyi(List<MailAddress> fyi) {
        this.fyi = addStatus(fyi);
    }

    public void setRooms(List<String> rooms) {
        this.rooms = rooms;
    }

    /**
     * Builds the server request. Any JSONException is swallowed, so the returned object holds
     * whatever was put before the failure.
     */
    public JSONObject toJson() {
        JSONObject result = new JSONObject();
        try {
            boolean updateEntry = !TextUtils.isEmpty(unid);

            result.put("AppointmentType", type.toString());
            result.put("Subject", subject);
            result.put("Body", bodyText);
            result.put("Categories", category);
            result.put("Location", location);

            JSONArray tmp = new JSONArray();
            // Start time is a one-element array from entryStartDate, formatted date-only for
            // all-day and anniversary types.
            tmp.put(Utils.formatDate(entryStartDate, !isAllDayEvent(type)));
            result.put("StartTime", tmp);
            if (!updateEntry) {
                // Time zones are sent only when creating; updates omit them.
                result.put("StartTimeZone", Utils.getDefaultTimezoneJson());
            }
            // All-day, anniversary and reminder entries send no EndTime, matching the builders,
            // which read end dates only for timed types.
            if (!isAllDayEvent(type) && (type != CalendarEntryType.reminder)) {
                tmp = new JSONArray();
                tmp.put(Utils.formatDate(entryEndDate, !isAllDayEvent(type)));
                result.put("EndTime", tmp);
                if (!updateEntry) {
                    result.put("EndTimeZone", Utils.getDefaultTimezoneJson());
                }
            }
            // InstanceTime names the occurrence being changed and is only meaningful for updates.
            if (updateEntry && modifyInstanceDate != null) {
                tmp = new JSONArray();
                tmp.put(modifyInstanceDate);
                result.put("InstanceTime", tmp);
            }
            result.put("IsAvailable", markAvailable);
            // The server field is the inverse of markPrivate; parseEntity inverts it back when
            // reading.
            result.put("IsPublic", !markPrivate);
            // The offset is already in minutes, so the unit is fixed to "M"; a zero offset omits
            // Notification entirely.
            if (alarmShift != 0) {
                JSONObject jsonAlarm = new JSONObject();
                jsonAlarm.put("Offset", alarmShift);
                jsonAlarm.put("AlarmUnit", "M");
                result.put("Notification", jsonAlarm);
            }
            JSONObject jsonPersons = new JSONObject();
            jsonPersons.put("Required", convertToJson(required));
            jsonPersons.put("Optional", convertToJson(optional));
            jsonPersons.put("Fyi", convertToJson(fyi));
            result.put("Attendees", jsonPersons);
            // Recurrence is sent only when creating and only for real repetition; updates never
            // resend the rule.
            if (!updateEntry && repeat != null && !(repeat.type == RepeatType.no_repeats)) {
                JSONObject jsonRepeat = new JSONObject();
                // RepeatType.toString sends both monthly variants as "Monthly"; the reader tells
                // them apart from the WeekDays or MonthDays that follow.
                jsonRepeat.put("Freq", repeat.getType().toString());
                jsonRepeat.put("Interval", repeat.getShift());
                // Weekly and monthly-by-weekday rules send day names; Week is added only when num
                // is non-zero, e.g. param (2, dayOfWeek) becomes the second such weekday of the
                // month.
                if (repeat.getType() == RepeatType.monthly_day ||
                        repeat.getType() == RepeatType.weekly) {
                    JSONArray jsonWeekDay = new JSONArray();
                    for (RepeatParam oneField : repeat.getParams()) {
                        JSONObject oneItem = new JSONObject();
                        oneItem.put("Day", Utils.formatDayOfWeek(oneField.dayOfWeek));
                        if (oneField.num != 0) {
                            oneItem.put("Week", oneField.num);
                        }
                        jsonWeekDay.put(oneItem);
                    }
                    jsonRepeat.put("WeekDays", jsonWeekDay);
                } else if (repeat.getType() == RepeatType.monthly_date) {
                    JSONArray jsonMonthDays = new JSONArray();
                    for (RepeatParam oneField : repeat.getParams()) {
                        jsonMonthDays.put(oneField.num);
                    }
                    jsonRepeat.put("MonthDays", jsonMonthDays);
                }
                // Moves Until to the last millisecond of its day in the device time zone: a time
                // of 14:30 becomes 23:59:59.999 of the same day, so the final occurrence is
                // included. repeat.getUntil() must not be null here.
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(repeat.getUntil());
                calendar.set(Calendar.MILLISECOND, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.add(Calendar.DAY_OF_YEAR, 1);
                calendar.add(Calendar.MILLISECOND, -1);

                jsonRepeat.put("Until", Utils.formatDate(calendar.getTime(), !isAllDayEvent(type)));

                result.put("Recurrence", jsonRepeat);
            }
            // Every request carries a Modify block; for updates it adds the comment, the scope and
            // the instance date.
            JSONObject jsonUpdate = new JSONObject();
            if (!updateEntry) {
                jsonUpdate.put("Action", "Create");
            } else {
                jsonUpdate.put("Action", "Update");
                if (!TextUtils.isEmpty(modifyComment)) {
                    jsonUpdate.put("Comment", modifyComment);
                }
                // Direction is sent only for repeating entries: "This" for MODIFY_ENTRY_THIS and
                // "All" for any other value.
                if (repeat != null && repeat.getType() != RepeatType.no_repeats) {
                    String value = "This";
                    if (modifyEntryType != MODIFY_ENTRY_THIS) {
                        value = "All";
                    }
                    jsonUpdate.put("Direction", value);
                }
                // With org.json, putting a null value removes the key, so a null
                // modifyInstanceDate leaves Date out.
                jsonUpdate.put("Date", modifyInstanceDate);
            }
            result.put("Modify", jsonUpdate);
        } catch (JSONException exc) {
        }
        return result;
    }

    /**
     * Sends only each attendee's mail address; names and statuses are not part of the request. The
     * list must be non-null.
     */
    private JSONArray convertToJson(List<? extends MailAddress> addresses) throws JSONException {
        JSONArray result = new JSONArray();
        for (MailAddress oneAddress : addresses) {
            JSONObject obj = new JSONObject();
            obj.put("Address", oneAddress.getMailAddress());
            result.put(obj);
        }
        return result;
    }

    /**
     * A null list yields an empty array. serializeStatus returns null for codes other than
     * tentative, accepted and declined, and putting null removes the key, so those entries have no
     * Status.
     */
    private JSONArray serialize(List<MailAddressStatus> list) throws JSONException {
        JSONArray result = new JSONArray();
        if (list != null) {
            for (MailAddressStatus oneInfo : list) {
                JSONObject oneItem = new JSONObject();
                oneItem.put("Address", oneInfo.getName());
                oneItem.put("AddressInet", oneInfo.getMailAddress());
                oneItem.put("Status", MailAddressStatus.serializeStatus(oneInfo.getStatus()));
                result.put(oneItem);
            }
        }
        return result;
    }

    /**
     * Builds a summary entry from a server list item. Unid, Type, Subject, BodyAbstract,
     * StartDate, TextColor and BackgroundColor are required and getString throws JSONException
     * when one is missing.
     */
    public static CalendarEntry build(JSONObject json) throws JSONException {
        CalendarEntry result = new CalendarEntry();

        result.unid = json.getString("Unid");
        result.type = CalendarEntryType.getType(json.getString("Type"));
        result.subject = json.getString("Subject");
        result.bodyAbstract = json.getString("BodyAbstract");
        // A missing status gives "" from optString, which maps to INVITE_STATUS_UNKNOWN.
        result.invitationStatus = convertInvitationStatus(json.optString("InvitationStatus"));
        // Only the exact string "1" marks attachments; absence defaults to "0".
        result.hasAttachment = "1".equals(json.optString("Att", "0"));
        if (json.has("Principal")) {
            result.creator = parseMailAddress(json.getJSONObject("Principal"));
        }
        // Dates parse as date-only for all-day types and with time otherwise. Parse errors are
        // rethrown as JSONException so callers handle one exception type.
        JSONArray startDates = json.getJSONArray("StartDate");
        for (int i = 0; i < startDates.length(); i++) {
            Date parsedDate;
            String date = startDates.getString(i);
            try {
                parsedDate = Utils.parseDate(date, !isAllDayEvent(result.type));
            } catch (ParseException e) {
                throw new JSONException("Invalid date format: " + date);
            }
            result.startDate.add(parsedDate);
        }

        // Instance dates are normalised to the with-time format. When absent they are derived from
        // the start dates, so both lists always have the same length.
        JSONArray instDates = json.optJSONArray("InstanceDate");
        if (instDates != null) {
            for (int i = 0; i < instDates.length(); i++) {
                String date = instDates.getString(i);
                Date parsedDate;
                try {
                    parsedDate = Utils.parseDate(date, !isAllDayEvent(result.type));
                } catch (ParseException e) {
                    throw new JSONException("Invalid date format: " + date);
                }
                result.instanceDate.add(Utils.formatDate(parsedDate, true));
            }
        } else {
            for (Date oneDate : result.startDate) {
                result.instanceDate.add(Utils.formatDate(oneDate, true));
            }

        }

        // End dates are read only for timed types; for the others endDate stays empty.
        if (!isAllDayEvent(result.type) && (result.type != CalendarEntryType.reminder)) {
            JSONArray endDates = json.optJSONArray("EndDate");
            if (endDates != null) {
                for (int i = 0; i < endDates.length(); i++) {
                    String date = endDates.getString(i);
                    Date parsedDate;
                    try {
                        parsedDate = Utils.parseDate(date, !isAllDayEvent(result.type));
                    } catch (ParseException e) {
                        throw new JSONException("Invalid date format: " + date);
                    }
                    result.endDate.add(parsedDate);
                }
            }
        }
        // Colors are hex strings made fully opaque: "FF0000" parses to 0x00FF0000, and OR with
        // 0xFF000000 gives 0xFFFF0000. Values above 7FFFFFFF exceed int and throw
        // NumberFormatException.
        result.textColor = (Integer.parseInt(json.getString("TextColor"), 16) | 0xFF000000);
        result.backgroundColor = (Integer.parseInt(json.getString("BackgroundColor"), 16) |
                0xFF000000);

        // Rooms are always a non-null list here, empty when the Room array is missing.
        List<String> rooms = new ArrayList<>();
        JSONArray jsonRooms = json.optJSONArray("Room");
        if (jsonRooms != null) {
            for (int i = 0; i < jsonRooms.length(); i++) {
                rooms.add(jsonRooms.getString(i));
            }
        }
        result.rooms = rooms;

        return result;
    }

    /**
     * Builds a full entry from a MIME message. Call order matters: header flags first, then the
     * part tree, then the embedded messages, and only then empty bodies become null and the
     * attachment flag is set.
     */
    public static CalendarEntry build(String unid, Message message, LotusFileCache cache)
            throws IOException, JSONException  {
        CalendarEntry result = new CalendarEntry();

        Date modifiedDate = message.getDate();
        result.modified = modifiedDate;
        result.bodyAbstract = null;
        result.subject = message.getSubject();
        result.unid = unid;
        // Signed and encrypted flags come from custom headers, true only when the trimmed value
        // equals "true" ignoring case.
        for (Field oneField : message.getHeader()) {
            if (oneField.getName().equalsIgnoreCase("X-IW-Signed")) {
                result.signed = "true".equalsIgnoreCase(oneField.getBody().trim());
            } else if (oneField.getName().equalsIgnoreCase("X-IW-Encrypted")) {
                result.encrypted = "true".equalsIgnoreCase(oneField.getBody().trim());
            }
        }

        // Embedded messages are only collected during the tree walk and processed afterwards, so
        // their text lands after this entry's own body.
        List<Message> childMessages = new ArrayList<>();
        parseEntity(result, (Entity) message, childMessages, cache);
        appendAttachmentMessages(result, childMessages, cache);

        // Empty bodies become null only here, after appendAttachmentMessages, which needs non-null
        // strings to build on.
        if (TextUtils.isEmpty(result.bodyText)) {
            result.bodyText = null;
        }
        if (TextUtils.isEmpty(result.bodyHtml)) {
            result.bodyHtml = null;
        }

        // Any attachment, whether inline or from an embedded message, sets the flag; an entry with
        // none keeps the default false.
        if (result.attachments.size() > 0) {
            result.hasAttachment = true;
        }

        return result;
    }

    /**
     * Appends each embedded message to both bodies and merges its attachments. Messages are sorted
     * by date ascending, and undated ones sort first because a dated left side compares as
     * greater.
     */
    private static void appendAttachmentMessages(CalendarEntry parent, List<Message> messages,
                                                 LotusFileCache cache) throws IOException {
        Collections.sort(messages, new Comparator<Message>() {
            @Override
            public int compare(Message lhs, Message rhs) {
                Date lhsDate = lhs.getDate();
                Date rhsDate = rhs.getDate();
                if (lhsDate != null && rhsDate != null) {
                    return lhsDate.compareTo(rhsDate);
                } else if (lhsDate != null) {
                    return 1;
                } else if (rhsDate != null) {
                    return -1;
                } else {
                    return 0;
                }
            }
        });
        for (Message oneMessage : messages) {
            // Each embedded message is parsed by MailDetails with the parent's unid, so its cached
            // files are filed under this entry.
            MailDetails child = MailDetails.build(parent.getUnid(), oneMessage, cache);
            parent.attachments.addAll(child.attachments);

            String from = child.getSender();
            // With a Sender header the message is shown as from the sender, and From is listed as
            // "Sent by". Without one, From is shown and no "Sent by" line is written.
            boolean senderIsPrincipal = true;
            if (TextUtils.isEmpty(from)) {
                senderIsPrincipal = false;
                from = child.getFrom();
            }
            // Full date and time in English, so the header text does not depend on the device
            // language.
            String date = DateFormat.getDateTimeInstance(
                    DateFormat.FULL, DateFormat.FULL, Locale.ENGLISH).
                    format(child.getPostedDate());
            // Seeding from parent.bodyText relies on its "" default; build(Message) has not yet
            // nulled empty bodies at this point.
            StringBuilder builder = new StringBuilder(parent.bodyText);
            builder.append(String.format("\n----- Message from %s on %s -----\n", from, date));
            if (senderIsPrincipal) {
                builder.append("Sent by: ").append(child.getFrom()).append("\n");
            }
            builder.append("To: ").append(child.getTo()).append("\n");
            String cc = child.getCc();
            if (!TextUtils.isEmpty(cc)) {
                builder.append("Cc: ").append(cc).append("\n");
            }
            String bcc = child.getBcc();
            if (!TextUtils.isEmpty(bcc)) {
                builder.append("Bcc: ").append(bcc).append("\n");
            }
            builder.append("Subject: ").append(child.getSubject()).append("\n");
            builder.append(child.bodyText);
            parent.bodyText = builder.toString();

            // The HTML copy repeats the same header in italics with bold labels and appends the
            // child's HTML body.
            builder = new StringBuilder(parent.bodyHtml);
            builder.append(String.format("<br/>\n<i>----- Message from %s on %s -----<br/>\n", from, date));
            if (senderIsPrincipal) {
                builder.append("<b>Sent by:</b> ").append(child.getFrom()).append("<br/>\n");
            }
            builder.append("<b>To:</b> ").append(child.getTo()).append("<br/>\n");
            if (!TextUtils.isEmpty(cc)) {
                builder.append("<b>Cc:</b> ").append(cc).append("<br/>\n");
            }
            if (!TextUtils.isEmpty(bcc)) {
                builder.append("<b>Bcc:</b> ").append(bcc).append("<br/>\n");
            }
            builder.append("<b>Subject:</b> ").append(child.getSubject()).append("</i><br/>\n");
            builder.append(child.bodyHtml);
            parent.bodyHtml = builder.toString();
        }
    }

    /**
     * Recursive dispatch on part type: multipart containers recurse into their children in order,
     * HTML text is appended, event JSON fills the details, attachment-list JSON adds cached
     * attachments, embedded messages are deferred, and other binary parts are saved to the cache.
     */
    private static void parseEntity(CalendarEntry result, Entity parent,
                                    List<Message> mailAttachments, LotusFileCache cache)
            throws IOException, JSONException {
        if (parent.getBody() instanceof MultipartImpl) {
            for (Entity oneChild : ((MultipartImpl) parent.getBody()).getBodyParts()) {
                parseEntity(result, oneChild, mailAttachments, cache);
            }
            return;
        }
        // Several HTML parts are concatenated in tree order into bodyHtml.
        if (parent.getMimeType().equalsIgnoreCase("text/html")) {
            if (parent.getBody() instanceof TextBody) {
                Reader reader = ((TextBody) parent.getBody()).getReader();
                char[] buffer = new char[2048];
                int num;
                StringBuilder builder = new StringBuilder();
                while ((num = reader.read(buffer)) != -1) {
                    builder.append(buffer, 0, num);
                }
                result.bodyHtml += builder.toString();
            }
        } else if (parent.getMimeType().equalsIgnoreCase("text/x-lotus-event")) {
            JSONObject jsonAppointment = null;
            if (parent.getBody() instanceof TextBody) {
                Reader reader = ((TextBody) parent.getBody()).getReader();
                char[] buffer = new char[2048];
                int num;
                StringBuilder builder = new StringBuilder();
                while ((num = reader.read(buffer)) != -1) {
                    builder.append(buffer, 0, num);
                }
                jsonAppointment = new JSONObject(builder.toString());
            } else {
                return;
            }
            result.type = CalendarEntryType.getType(jsonAppointment.getString("AppointmentType"));
            result.subject = jsonAppointment.getString("Subject");
            result.bodyText = jsonAppointment.getString("Body");
            // The null fallback keeps category and location null when absent rather than "".
            result.category = jsonAppointment.optString("Categories", null);
            result.location = jsonAppointment.optString("Location", null);
            result.markAvailable = jsonAppointment.optBoolean("IsAvailable", false);
            // IsPublic defaults to false, so an entry without the field is treated as private.
            result.markPrivate = !jsonAppointment.optBoolean("IsPublic", false);
            JSONObject jsonAlarm = jsonAppointment.optJSONObject("Notification");
            if (jsonAlarm != null) {
                // Converts to minutes: unit "H" multiplies by 60 and "D" by 24 * 60, e.g. Offset 2
                // with unit D gives 2880. Any other unit is taken as minutes.
                int shift = jsonAlarm.getInt("Offset");
                String unit = jsonAlarm.optString("AlarmUnit", "M");
                if ("H".equalsIgnoreCase(unit)) {
                    shift *= 60;
                } else if ("D".equalsIgnoreCase(unit)) {
                    shift *= 24 * 60;
                }
                result.alarmShift = shift;
            }
            // Records a missing Until so it can be filled from the last start date, which is
            // parsed further down.
            boolean untilIsAbsent = false;
            JSONObject jsonRepeat = jsonAppointment.optJSONObject("Recurrence");
            if (jsonRepeat != null) {
                List<RepeatParam> params = new ArrayList<>();
                JSONArray jsonWeekDays = jsonRepeat.optJSONArray("WeekDays");
                JSONArray jsonMonthDays = jsonRepeat.optJSONArray("MonthDays");
                // WeekDays take precedence over MonthDays. Weekday entries keep the Week number (0
                // when absent) with a day number from Utils.getDayOfWeek, and month days get
                // dayOfWeek 0.
                if (jsonWeekDays != null) {
                    for (int i = 0; i < jsonWeekDays.length(); i++) {
                        JSONObject oneWeek = jsonWeekDays.getJSONObject(i);
                        String day = oneWeek.getString("Day");
                        int week = oneWeek.optInt("Week", 0);
                        params.add(
                                RepeatParam.getParamMonthDay(week, Utils.getDayOfWeek(day))
                        );
                    }
                } else if (jsonMonthDays != null) {
                    for (int i = 0; i < jsonMonthDays.length(); i++) {
                        params.add(
                                RepeatParam.getParamDate(jsonMonthDays.getInt(i))
                        );
                    }
                }
                // Freq and params together decide the RepeatType; an unrecognised Freq yields
                // null. Interval is required.
                RepeatType type = RepeatType.getType(jsonRepeat.getString("Freq"), params);
                int shift = jsonRepeat.getInt("Interval");
                Date until;
                if (jsonRepeat.has("Until")) {
                    try {
                        until = Utils.parseDate(jsonRepeat.getString("Until"), !isAllDayEvent(result.getType()));
                    } catch (ParseException exc) {
                        throw new IOException("Can't parse date", exc);
                    }
                } else {
                    untilIsAbsent = true;
                    until = null;
                }
                result.repeat = new Repeat(type, shift, params, until);
            }
            // Without an Attendees object the three lists keep their previous values, null on a
            // fresh entry. Missing sub-arrays become empty lists through parseList.
            JSONObject jsonAttendees = jsonAppointment.optJSONObject("Attendees");
            if (jsonAttendees != null) {
                JSONArray required = jsonAttendees.optJSONArray("Required");
                JSONArray optional = jsonAttendees.optJSONArray("Optional");
                JSONArray fyi = jsonAttendees.optJSONArray("Fyi");
                result.required = parseList(required);
                result.optional = parseList(optional);
                result.fyi = parseList(fyi);
            }
            // The Principal object becomes the creator as a MailAddressStatus.
            if (jsonAppointment.has("Principal")) {
                List<MailAddress> principal = new ArrayList<>();
                principal.add(parseMailAddress(jsonAppointment.getJSONObject("Principal")));
                result.setCreator(principal.get(0));
            }
            // StartTime is required; the start list is rebuilt from it with date-only parsing for
            // all-day types.
            JSONArray jsonStartDate = jsonAppointment.getJSONArray("StartTime");
            JSONObject jsonTimeZone = jsonAppointment.optJSONObject("StartTimeZone");
            TimeZone timeZone = TimeZone.getTimeZone("UTC");
            result.startDate = new ArrayList<>();
            for (int i = 0; i < jsonStartDate.length(); i++) {
                String date = jsonStartDate.getString(i);
                try {
                    Date parsedDate = Utils.parseDate(date, !isAllDayEvent(result.type));
                    result.startDate.add(parsedDate);
                } catch (ParseException exc) {
                    throw new IOException("Can't parse date", exc);
                }
            }
            // Instance dates follow the same rule as build(JSONObject): normalised to the
            // with-time format, or derived from the start dates when absent.
            result.instanceDate = new ArrayList<>();
            JSONArray jsonInstanceDate = jsonAppointment.optJSONArray("InstanceTime");
            if (jsonInstanceDate != null) {
                for (int i = 0; i < jsonInstanceDate.length(); i++) {
                    String date = jsonInstanceDate.getString(i);
                    Date parsedDate;
                    try {
                        parsedDate = Utils.parseDate(date,
                                !isAllDayEvent(result.type));
                    } catch (ParseException exc) {
                        throw new IOException("Can't parse date", exc);
                    }
                    result.instanceDate.add(Utils.formatDate(parsedDate, true));
                }
            } else {
                for (Date oneDate : result.startDate) {
                    result.instanceDate.add(Utils.formatDate(oneDate, true));
                }
            }

            // End times are read only for timed types, and the endDate list is replaced only when
            // EndTime is present.
            if (!isAllDayEvent(result.type) && (result.type != CalendarEntryType.reminder)) {
                JSONArray jsonEndDate = jsonAppointment.optJSONArray("EndTime");
                if (jsonEndDate != null) {
                    jsonTimeZone = jsonAppointment.optJSONObject("EndTimeZone");
                    timeZone = TimeZone.getTimeZone("UTC");
                    result.endDate = new ArrayList<>();
                    for (int i = 0; i < jsonEndDate.length(); i++) {
                        String date = jsonEndDate.getString(i);
                        try {
                            Date parsedDate = Utils.parseDate(date, !isAllDayEvent(result.type));
                            result.endDate.add(parsedDate);
                        } catch (ParseException exc) {
                            throw new IOException("Can't parse date", exc);
                        }
                    }
                }
            }
            // Fills the missing Until with the last start date, e.g. starts [d1, d2, d3] give
            // until d3. This needs at least one start date. The flag is set only when a Recurrence
            // object exists, so repeat is non-null here.
            if (untilIsAbsent) {
                result.repeat.until = result.startDate.get(result.startDate.size() - 1);
            }
            List<String> rooms = new ArrayList<>();
            JSONArray jsonRooms = jsonAppointment.optJSONArray("Room");
            if (jsonRooms != null) {
                for (int i = 0; i < jsonRooms.length(); i++) {
                    rooms.add(jsonRooms.getString(i));
                }
            }
            result.rooms = rooms;
        } else if (parent.getMimeType().equalsIgnoreCase("application/json")) {
            String data = null;
            if (parent.getBody() instanceof BinaryBody) {
                InputStream is = ((BinaryBody) parent.getBody()).getInputStream();
                try {
                    int num;
                    byte[] buffer = new byte[2048];
                    ByteArrayOutputStream os = new ByteArrayOutputStream();
                    while ((num = is.read(buffer)) != -1) {
                        os.write(buffer, 0, num);
                    }
                    data = new String(os.toByteArray());
                    os.close();
                } finally {
                    is.close();
                }
            } else if (parent.getBody() instanceof TextBody) {
                Reader reader = ((TextBody) parent.getBody()).getReader();
                try {
                    char[] buffer = new char[2048];
                    int num;
                    StringBuilder builder = new StringBuilder();
                    while ((num = reader.read(buffer)) != -1) {
                        builder.append(buffer, 0, num);
                    }
                    data = builder.toString();
                } finally {
                    reader.close();
                }
            }
            if (data != null) {
                try {
                    JSONObject json = new JSONObject(data);
                    // Each listed file becomes an attachment unless one with the same file name
                    // already exists, for instance from a binary part parsed earlier in the tree.
                    JSONArray attachments = json.getJSONArray("Attachments");
                    for (int i = 0; i < attachments.length(); i++) {
                        JSONObject oneAttachment = attachments.getJSONObject(i);
                        String fileName = oneAttachment.getString("Name");
                        if (result.getAttachment(fileName) != null) {
                            continue;
                        }
                        String name = oneAttachment.optString("DisplayName");
                        long size = oneAttachment.optLong("Size", -1);
                        // The extension is the text after the last dot; with no dot, lastIndexOf
                        // gives -1 and the whole name is used. "report.PDF" gives "pdf" after
                        // lowercasing, and unknown extensions fall back to
                        // application/octet-stream.
                        String extension = fileName;
                        String mimeType = null;
                        if (fileName != null) {
                            extension = fileName.substring(fileName.lastIndexOf(".") + 1);
                        }
                        if (extension != null) {
                            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
                        }
                        if (mimeType == null) {
                            mimeType = "application/octet-stream";
                        }
                        // When the file is already cached, its real length replaces the listed
                        // Size. Otherwise fileUri stays null and size is the listed value, or -1
                        // when none is listed.
                        String fileUri = cache.getCachedFile(result.getUnid(), CalendarTable.DOCUMENT_TYPE_CALENDAR,
                                cacheFileName(fileName));
                        if (fileUri != null) {
                            File file = new File(Uri.parse(fileUri).getPath());
                            size = file.length();
                        }
                        Attachment newAttachment = new Attachment(fileName, name, mimeType,
                                size, fileUri);
                        // Added only when no equal attachment is already in the list.
                        if (result.attachments.indexOf(newAttachment) == -1) {
                            result.attachments.add(newAttachment);
                        }
                    }
                } catch (JSONException exc) {
                    // Malformed attachment JSON is reported as IOException, without the original
                    // exception as its cause.
                    throw new IOException("Invalid message format");
                }
            }
        } else if (parent.getMimeType().equalsIgnoreCase("message/rfc822")
                && parent.getBody() instanceof Message) {
            mailAttachments.add((Message) parent.getBody());
        } else {
            if (parent.getBody() instanceof BinaryBody) {
                String fileName, mimeType;
                boolean inline;
                String contentId = null;
                BinaryBody body = (BinaryBody) parent.getBody();
                // The MIME type guessed from the file extension wins over the part's declared
                // type, which is used only when no guess exists.
                String extension = parent.getFilename();
                if (extension != null) {
                    extension = extension.substring(extension.lastIndexOf(".") + 1);
                }
                if (extension != null) {
                    mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
                } else {
                    mimeType = null;
                }
                if (mimeType == null) {
                    mimeType = parent.getMimeType();
                }
                fileName = parent.getFilename();
                // A part counts as inline when its disposition is inline or when it has a
                // non-empty Content-Id.
                inline = "inline".equalsIgnoreCase(parent.getDispositionType());
                for (Field oneHeader : parent.getHeader()) {
                    if (oneHeader.getName().equalsIgnoreCase("Content-Id")) {
                        contentId = Utils.parseContentId(oneHeader.getBody());
                        if (!TextUtils.isEmpty(contentId)) {
                            inline = true;
                        }
                    }
                }
                // Parts without a file name get a name built from the current date.
                if (fileName == null) {
                    fileName = Utils.formatDate(new Date());
                }
                // the cached file may get a name derived from the content id
                String cacheName = fileName;
                // For nameless parts with a content id, the cache name is the content id plus an
                // extension for the MIME type, e.g. content id "img1" with image/png becomes
                // "img1.png". Without a known extension, the bare content id is used.
                if (parent.getFilename() == null && contentId != null) {
                    String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
                    if (ext != null) {
                        cacheName = contentId + "." + ext;
                    } else {
                        cacheName = contentId;
                    }
                }
                // The part's stream is written to the cache under this entry's unid; the returned
                // pair gives the file and the bytes written.
                Pair<File, Long> saveData = cache.saveToFile(result.getUnid(),
                        CalendarTable.DOCUMENT_TYPE_CALENDAR, cacheFileName(cacheName), body.getInputStream());
                long size = saveData.second;
                Attachment attachment = new Attachment(fileName, null, mimeType, contentId,
                        inline, size, Uri.fromFile(saveData.first).toString());
                // An equal attachment already in the list is replaced in place, keeping its
                // position; otherwise the new one is appended.
                int index = result.attachments.indexOf(attachment);
                if (index == -1) {
                    result.attachments.add(attachment);
                } else {
                    result.attachments.set(index, attachment);
                }
            }
        }
    }

    /**
     * Reduces a name to its last path element with File.getName, e.g. "a/b/c.txt" becomes "c.txt".
     * A bare "." or ".." is turned into "_" or "__" so it cannot name a directory.
     */
    private static String cacheFileName(String name) {
        String base = new File(name).getName();
        if (".".equals(base) || "..".equals(base)) {
            base = base.replace('.', '_');
        }
        return base;
    }

    /**
     * A null array gives an empty list; each element must be a JSON object.
     */
    private static List<MailAddressStatus> parseList(JSONArray oneList) throws JSONException {
        List<MailAddressStatus> result = new ArrayList<>();
        if (oneList == null) {
            return result;
        }
        for (int i = 0; i < oneList.length(); i++) {
            JSONObject oneInfo = oneList.getJSONObject(i);
            result.add(parseMailAddress(oneInfo));
        }
        return result;
    }

    /**
     * Missing keys become "" through optString, and unrecognised status strings map to
     * INVITE_STATUS_UNKNOWN.
     */
    private static MailAddressStatus parseMailAddress(JSONObject json) {
        return new MailAddressStatus(json.optString("Address"), json.optString("AddressInet"),
                MailAddressStatus.parseStatus(json.optString("Status")));
    }

    /**
     * Builds an entry from a database row. Every column read with getColumnIndexOrThrow must be in
     * the projection, or IllegalArgumentException is thrown.
     */
    public static CalendarEntry build(Cursor cursor) {
        CalendarEntry result = new CalendarEntry();

        result.id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        result.unid = cursor.getString(cursor.getColumnIndexOrThrow("unid"));
        String type = cursor.getString(cursor.getColumnIndexOrThrow("data2"));
        // valueOf matches enum constant names such as "meeting", not the numeric codes returned by
        // the overridden toString. The stored type must therefore be the name, and any other text
        // throws IllegalArgumentException.
        result.type = CalendarEntryType.valueOf(type);
        // Occurrence dates are read only when all three columns are in the projection; otherwise
        // the entry* fields stay null.
        if (cursor.getColumnIndex("startDate") != -1 &&
                cursor.getColumnIndex("endDate") != -1 &&
                cursor.getColumnIndex("instanceDate") != -1) {
            Long startDate = cursor.getLong(
                    cursor.getColumnIndexOrThrow("startDate"));
            result.entryStartDate = new Date(startDate);
            Long endDate = null;
            // A null end column leaves entryEndDate null, as for all-day and reminder rows.
            if (!cursor.isNull(
                    cursor.getColumnIndexOrThrow("endDate"))) {
                endDate = cursor.getLong(
                        cursor.getColumnIndexOrThrow("endDate"));
                result.entryEndDate = new Date(endDate);
            }
            result.entryInstanceDate = cursor.getString(
                    cursor.getColumnIndexOrThrow("instanceDate"));
        }
        result.subject = cursor.getString(cursor.getColumnIndexOrThrow("data1"));
        result.bodyAbstract = cursor.getString(cursor.getColumnIndexOrThrow("data5"));
        result.hasAttachment = cursor.getInt(
                cursor.getColumnIndexOrThrow("data4")) != 0;
        result.textColor = cursor.getInt(cursor.getColumnIndexOrThrow("data19"));
        result.backgroundColor = cursor.getInt(cursor.getColumnIndexOrThrow("data20"));
        result.modified = new Date(
                cursor.getLong(cursor.getColumnIndexOrThrow("modified"))
        );
        // Both flags are true for any non-zero value; signed is read as a long and encrypted as an
        // int.
        result.signed = cursor.getLong(cursor.getColumnIndexOrThrow("signed")) != 0;
        result.encrypted = cursor.getInt(cursor.getColumnIndexOrThrow("encrypted")) != 0;
        result.bodyText = cursor.getString(cursor.getColumnIndexOrThrow("data6"));
        result.bodyHtml = cursor.getString(cursor.getColumnIndexOrThrow("data7"));
        result.location = cursor.getString(cursor.getColumnIndexOrThrow("data8"));
        result.category = cursor.getString(cursor.getColumnIndexOrThrow("data3"));
        // Private and available are true only for exactly 1, not for other non-zero values.
        result.markPrivate = cursor.getInt(cursor.getColumnIndexOrThrow("data17")) == 1;
        result.markAvailable = cursor.getInt(cursor.getColumnIndexOrThrow("data18")) == 1;
        String invitationString = cursor.getString(cursor.getColumnIndexOrThrow("data23"));
        // A null status column means INVITE_STATUS_UNKNOWN (0); any other value must be a decimal
        // integer, or parseInt throws NumberFormatException.
        result.invitationStatus = (invitationString == null) ? 0 : Integer.parseInt(invitationString);
        result.alarmShift = cursor.getInt(cursor.getColumnIndexOrThrow("data21"));
        // The repeat type is stored by enum name; a null or empty value means no repetition and
        // leaves repeat null.
        String repeatTypeString = cursor.getString(cursor.getColumnIndexOrThrow("data13"));
        RepeatType repeatType = (!TextUtils.isEmpty(repeatTypeString) ?
                RepeatType.valueOf(repeatTypeString) :
                RepeatType.no_repeats);
        Repeat repeat = null;
        if (repeatType != RepeatType.no_repeats) {
            // For repeating rows the interval (data14), params (data15, in getParamsString form)
            // and until (data16, epoch milliseconds) must all hold numbers; a null interval or
            // until makes the number parsing throw.
            int repeatShift = Integer.valueOf(cursor.getString(
                            cursor.getColumnIndexOrThrow("data14")));
            String repeatParams = cursor.getString(
                    cursor.getColumnIndexOrThrow("data15"));
            long repeatUntil = Long.valueOf(cursor.getString(
                    cursor.getColumnIndexOrThrow("data16")));
            List<RepeatParam> params = Repeat.buildParams(repeatParams);
            repeat = new Repeat(repeatType, repeatShift, params, new Date(repeatUntil));
        }
        result.repeat = repeat;
        int columnIndex = cursor.getColumnIndexOrThrow("data9");
        if (!cursor.isNull(columnIndex)) {
            // The creator column is parsed as an address list and only the first address is kept.
            result.creator = (MailAddress) Utils.convertMailAddressList(
                    LenientAddressBuilder.DEFAULT.parseAddressList(
                            cursor.getString(columnIndex))).get(0);
        }
        // Attendee columns hold the JSON written by the get*String methods. A parse error in any
        // of the three resets all three to empty lists, including those already parsed.
        try {
            String requiredString = cursor.getString(
                    cursor.getColumnIndexOrThrow("data10"));
            if (requiredString != null) {
                result.required = parseList(new JSONArray(requiredString));
            } else {
                result.required = new ArrayList<>();
            }
            String optionalString = cursor.getString(
                    cursor.getColumnIndexOrThrow("data11"));
            if (optionalString != null) {
                result.optional = parseList(new JSONArray(optionalString));
            } else {
                result.optional = new ArrayList<>();
            }
            String fyiString = cursor.getString(
                    cursor.getColumnIndexOrThrow("data12"));
            if (fyiString != null) {
                result.fyi = parseList(new JSONArray(fyiString));
            } else {
                result.fyi = new ArrayList<>();
            }
        } catch (JSONException exc) {
            result.required = new ArrayList<>();
            result.optional = new ArrayList<>();
            result.fyi = new ArrayList<>();
        }
        // Rooms are split on commas into a fixed-size list from Arrays.asList; a null column
        // leaves rooms null.
        columnIndex = cursor.getColumnIndexOrThrow("data22");
        if (!cursor.isNull(columnIndex)) {
            String roomsString = cursor.getString(columnIndex);
            result.rooms = Arrays.asList(roomsString.split(","));
        }
        return result;
    }

    /**
     * New attendees start with INVITE_STATUS_UNKNOWN; the list must not be null.
     */
    private static List<MailAddressStatus> addStatus(List<MailAddress> list) {
        List<MailAddressStatus> result = new ArrayList<>();
        for (MailAddress oneAddress : list) {
            result.add(new MailAddressStatus(oneAddress.getName(), oneAddress.getMailAddress(), INVITE_STATUS_UNKNOWN));
        }
        return result;
    }

    /**
     * Only these two types are date-only; both skip end dates in parsing and toJson.
     */
    public static boolean isAllDayEvent(CalendarEntryType type) {
        return ((type == CalendarEntryType.allDayEvent) || (type == CalendarEntryType.anniversary));
    }

    /**
     * Exact, case-sensitive match of the server's words; anything else, including "" for a missing
     * field, gives INVITE_STATUS_UNKNOWN.
     */
    private static int convertInvitationStatus(String status) {
        if ("Invitation".equals(status)) {
            return INVITE_STATUS_INVITE;
        } else if ("Accept".equals(status)) {
            return INVITE_STATUS_ACCEPTED;
        } else if ("Tentative".equals(status)) {
            return INVITE_STATUS_TENTATIVE;
        } else if ("Decline".equals(status)) {
            return INVITE_STATUS_DECLINED;
        } else if ("Reschedule".equals(status)) {
            return INVITE_STATUS_RESCHEDULE;
        }

        return INVITE_STATUS_UNKNOWN;
    }

    /**
     * The server uses numeric codes, mapped by getType and the overridden toString. Note that
     * toString does not return the constant name, and unknown has no code, so its toString is
     * null.
     */
    public enum CalendarEntryType {
        meeting,
        appointment,
        allDayEvent,
        anniversary,
        reminder,
        eventAnnouncement,
        unknown;

        /**
         * Maps codes "0" to "5" to their types; any other code, null included, gives unknown.
         */
        public static CalendarEntryType getType(String code) {
            if ("0".equals(code)) {
                return CalendarEntryType.appointment;
            } else if ("1".equals(code)) {
                return CalendarEntryType.anniversary;
            } else if ("2".equals(code)) {
                return CalendarEntryType.allDayEvent;
            } else if ("3".equals(code)) {
                return CalendarEntryType.meeting;
            } else if ("4".equals(code)) {
                return CalendarEntryType.reminder;
            } else if ("5".equals(code)) {
                return CalendarEntryType.eventAnnouncement;
            } else {
                return CalendarEntryType.unknown;
            }
        }

        public String toString() {
            switch (this) {
                case appointment:
                    return "0";
                case anniversary:
                    return "1";
                case allDayEvent:
                    return "2";
                case meeting:
                    return "3";
                case reminder:
                    return "4";
                case eventAnnouncement:
                    return "5";
                default:
                    return null;
            }
        }
    }

    /**
     * An attendee address paired with one of the INVITE_STATUS_* codes.
     */
    public static class MailAddressStatus extends MailAddress {
        private int status;

        public MailAddressStatus(String name, String address, int status) {
            super(name, address);
            this.status = status;
        }

        public int getStatus() {
            return status;
        }

        /**
         * Case-insensitive; only "Tentative", "Accept" and "Decline" are recognised, and null or
         * any other text gives INVITE_STATUS_UNKNOWN.
         */
        public static int parseStatus(String status) {
            if ("Tentative".equalsIgnoreCase(status)) {
                return INVITE_STATUS_TENTATIVE;
            } else if ("Accept".equalsIgnoreCase(status)) {
                return INVITE_STATUS_ACCEPTED;
            } else if ("Decline".equalsIgnoreCase(status)) {
                return INVITE_STATUS_DECLINED;
            }
            return INVITE_STATUS_UNKNOWN;
        }

        /**
         * Inverse of parseStatus; invite, reschedule and unknown codes give null, which drops the
         * key when put into a JSONObject.
         */
        public static String serializeStatus(int status) {
            switch (status) {
                case INVITE_STATUS_TENTATIVE:
                    return "Tentative";
                case INVITE_STATUS_ACCEPTED:
                    return "Accept";
                case INVITE_STATUS_DECLINED:
                    return "Decline";
                default:
                    return null;
            }
        }
    }

    /**
     * A repetition rule: kind, interval between repeats (sent as Interval), day parameters and
     * last date. The outer class sets until directly when the server omits it.
     */
    public static class Repeat implements Serializable {
        private RepeatType type;
        private int shift;
        private List<RepeatParam> params;
        private Date until;

        public Repeat(RepeatType type, int shift, List<RepeatParam> params, Date until) {
            this.type = type;
            this.shift = shift;
            this.params = params;
            this.until = until;
        }

        public RepeatType getType() {
            return type;
        }

        public int getShift() {
            return shift;
        }

        public List<RepeatParam> getParams() {
            return params;
        }

        /**
         * Encodes params as "num,dayOfWeek" pairs joined by ";", e.g. (2,3) and (-1,6) become
         * "2,3;-1,6". Null or empty params give "". buildParams reverses this.
         */
        public String getParamsString() {
            StringBuilder builder = new StringBuilder();
            if (params != null) {
                for (RepeatParam oneParam : params) {
                    if (builder.length() > 0) {
                        builder.append(";");
                    }
                    builder.append(oneParam.num).append(",").append(oneParam.dayOfWeek);
                }
            }
            return builder.toString();
        }

        public Date getUntil() {
            return until;
        }

        /**
         * Parses the getParamsString form; null or empty gives an empty list. A malformed item
         * throws NumberFormatException or ArrayIndexOutOfBoundsException.
         */
        public static List<RepeatParam> buildParams(String params) {
            List<RepeatParam> result = new ArrayList<>();
            if (TextUtils.isEmpty(params)) {
                return result;
            }
            String[] items = params.split(";");
            for (String oneItem : items) {
                String[] fields = oneItem.split(",");
                result.add(new RepeatParam(Integer.valueOf(fields[0]), Integer.valueOf(fields[1])));
            }
            return result;
        }

        public enum RepeatType {
            no_repeats,
            daily,
            weekly,
            monthly_day,
            monthly_date,
            yearly;

            /**
             * Both monthly kinds share "Monthly", and no_repeats has no server word, so it gives
             * null.
             */
            public String toString() {
                switch (this) {
                    case daily:
                        return "Daily";
                    case weekly:
                        return "Weekly";
                    case monthly_day:
                    case monthly_date:
                        return "Monthly";
                    case yearly:
                        return "Yearly";
                    default:
                        return null;
                }
            }

            /**
             * Case-insensitive. For "Monthly" the first param decides: dayOfWeek 0 (as made by
             * getParamDate) or an empty list means monthly_date, and anything else means
             * monthly_day. Unknown words give null.
             */
            public static RepeatType getType(String code, List<RepeatParam> params) {
                if ("Daily".equalsIgnoreCase(code)) {
                    return daily;
                } else if ("Weekly".equalsIgnoreCase(code)) {
                    return weekly;
                } else if ("Monthly".equalsIgnoreCase(code)) {
                    if (params.size() > 0) {
                        if (params.get(0).dayOfWeek == 0) {
                            return monthly_date;
                        } else {
                            return monthly_day;
                        }
                    } else {
                        return monthly_date;
                    }
                } else if ("Yearly".equalsIgnoreCase(code)) {
                    return yearly;
                }
                return null;
            }
        }

        /**
         * One rule parameter: for weekday rules, num is the week in the month (0 when none, -1
         * sorting last) with a day-of-week number; for date rules, num is the day of the month and
         * dayOfWeek is 0.
         */
        public static class RepeatParam implements Comparable<RepeatParam>, Serializable {
            public final int num;
            public final int dayOfWeek;

            private RepeatParam(int num, int dayOfWeek) {
                this.num = num;
                this.dayOfWeek = dayOfWeek;
            }

            /**
             * Day-of-month parameter; dayOfWeek 0 marks it as a date rule for RepeatType.getType.
             */
            public static RepeatParam getParamDate(int date) {
                return new RepeatParam(date, 0);
            }

            /**
             * Weekday parameter with no week number, as used for weekly rules.
             */
            public static RepeatParam getParamDay(int dayOfWeek) {
                return new RepeatParam(0, dayOfWeek);
            }

            /**
             * Weekday in a given week of the month, e.g. num 2 for the second occurrence.
             */
            public static RepeatParam getParamMonthDay(int num, int dayOfWeek) {
                return new RepeatParam(num, dayOfWeek);
            }

            /**
             * Equal when both num and dayOfWeek match.
             */
            public boolean equals(Object o) {
                if (!(o instanceof RepeatParam)) {
                    return false;
                }
                RepeatParam param = (RepeatParam) o;
                return (param.num == this.num) && (param.dayOfWeek == this.dayOfWeek);
            }

            /**
             * Orders by num ascending with -1 after all others, e.g. nums 2, -1, 1 sort as 1, 2,
             * -1. Ties are ordered by weekday starting from the locale's first day: with Monday
             * first (Calendar value 2), Sunday (1) is shifted to 8 and sorts after Saturday (7).
             */
            public int compareTo(RepeatParam another) {
                if (num != another.num) {
                    if (num == -1) {
                        return 1;
                    } else if (another.num == -1) {
                        return -1;
                    }
                    return num - another.num;
                }
                int firstDayOfWeek = Calendar.getInstance().getFirstDayOfWeek();
                return ((dayOfWeek < firstDayOfWeek) ? dayOfWeek + 7 : dayOfWeek) -
                        ((another.dayOfWeek < firstDayOfWeek) ? another.dayOfWeek + 7 : another.dayOfWeek);
            }
        }
    }
}
