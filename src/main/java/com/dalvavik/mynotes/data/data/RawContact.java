/*
 * Models one contact as a set of immutable entries (name, phones, emails, addresses, dates,
 * relations, sites, custom fields), along with categories, an optional photo, two ids, a sync
 * stamp and a deleted flag. Contacts come from a server JSON object through build, which reads a
 * short summary, or buildFull, which reads every field and turns the photo into a square PNG. They
 * can also come from plain values through create, createWithEmail and createDeletedContact. Most
 * nested entry types turn a text label into a ContactsContract type code with a static get*Type,
 * and turn that code back into a localized caption with getLocalizedLabel. Unmatched labels become
 * the custom type and are shown by their own text. Lists and the photo array are kept by
 * reference, so the final fields do not stop their contents from changing.
 */
package com.dalvavik.mynotes.data.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.dalvavik.mynotes.R;
import com.dalvavik.mynotes.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RawContact implements CategoryItem, Serializable {

    /**
     * Holds the structured name. build fills only fullName and leaves the other five parts null,
     * while buildFull fills all six through optString, which gives an empty string for a missing
     * key.
     */
    public static class RawName implements Serializable {
        private final String givenName;
        private final String familyName;
        private final String middleName;
        private final String prefix;
        private final String suffix;
        private final String fullName;

        public String getGivenName() { return givenName; }
        public String getFamilyName() { return familyName; }
        public String getMiddleName() { return middleName; }
        public String getPrefix() { return prefix; }
        public String getSuffix() { return suffix; }
        public String getFullName() { return fullName; }

        public RawName(String givenName, String familyName, String middleName,
                String prefix, String suffix, String fullName) {
            this.givenName = givenName;
            this.familyName = familyName;
            this.middleName = middleName;
            this.prefix = prefix;
            this.suffix = suffix;
            this.fullName = fullName;
        }

        /**
         * TextUtils.equals treats two nulls as equal but null and "" as different. So a name from
         * build and one from buildFull with the same full name are not equal, because the parts
         * are null in one and empty in the other.
         */
        @Override
        public boolean equals(Object o) {
            if (!(o instanceof RawName)) return false;
            RawName item = (RawName)o;
            return TextUtils.equals(givenName, item.givenName) &&
                    TextUtils.equals(familyName, item.familyName) &&
                    TextUtils.equals(middleName, item.middleName) &&
                    TextUtils.equals(prefix, item.prefix) &&
                    TextUtils.equals(suffix, item.suffix) &&
                    TextUtils.equals(fullName, item.fullName);
        }
    }

    /**
     * The type is a ContactsContract phone type code, and label keeps the source text. So "Mobile"
     * and "Mobile 2" share a type but remain distinguishable by label.
     */
    public static class RawPhone implements Serializable {
        private final int type;
        private final String label;
        private final String phone;

        public int getType() { return type; }
        public String getLabel() { return label; }
        public String getPhone() { return phone; }

        public RawPhone(int type, String label, String phone) {
            this.type = type;
            this.label = label;
            this.phone = phone;
        }

        /**
         * Matching ignores case, and a numbered "2" variant maps to the same type as its base
         * word: "mobile 2" gives TYPE_MOBILE. Anything else, such as "Car", gives TYPE_CUSTOM. A
         * null argument fails every comparison and also ends at TYPE_CUSTOM.
         */
        public static int getPhoneType(String s) {
            if ("Business".equalsIgnoreCase(s) || "Business 2".equalsIgnoreCase(s))
                return ContactsContract.CommonDataKinds.Phone.TYPE_WORK;
            if ("Fax".equalsIgnoreCase(s) || "Fax 2".equalsIgnoreCase(s))
                return ContactsContract.CommonDataKinds.Phone.TYPE_OTHER_FAX;
            if ("Mobile".equalsIgnoreCase(s) || "Mobile 2".equalsIgnoreCase(s))
                return ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE;
            if ("Pager".equalsIgnoreCase(s))
                return ContactsContract.CommonDataKinds.Phone.TYPE_PAGER;
            if ("Assistant".equalsIgnoreCase(s))
                return ContactsContract.CommonDataKinds.Phone.TYPE_ASSISTANT;
            if ("Home".equalsIgnoreCase(s) || "Home 2".equalsIgnoreCase(s))
                return ContactsContract.CommonDataKinds.Phone.TYPE_HOME;
            return ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM;
        }

        /**
         * Reverses getPhoneType for every standard type it can produce, so "Home 2" shows the same
         * localized caption as "Home". Custom entries fall back to the stored label, which may be
         * whatever the source sent.
         */
        public static String getLocalizedLabel(Context ctx, RawPhone item) {
            if (item.getType() == ContactsContract.CommonDataKinds.Phone.TYPE_WORK) {
                return ctx.getResources().getString(R.string.contact_field_business);
            } else if (item.getType() == ContactsContract.CommonDataKinds.Phone.TYPE_OTHER_FAX) {
                return ctx.getResources().getString(R.string.contact_field_fax);
            } else if (item.getType() == ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE) {
                return ctx.getResources().getString(R.string.contact_field_mobile);
            } else if (item.getType() == ContactsContract.CommonDataKinds.Phone.TYPE_PAGER) {
                return ctx.getResources().getString(R.string.contact_field_pager);
            } else if (item.getType() == ContactsContract.CommonDataKinds.Phone.TYPE_ASSISTANT) {
                return ctx.getResources().getString(R.string.contact_field_assistant);
            } else if (item.getType() == ContactsContract.CommonDataKinds.Phone.TYPE_HOME) {
                return ctx.getResources().getString(R.string.contact_field_home);
            } else {
                return item.getLabel();
            }
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof RawPhone)) return false;
            RawPhone item = (RawPhone)o;
            // Compares the type code, label and number with String.equals, so both values on this
            // side must be non-null.
            return type == item.type && label.equals(item.label) && phone.equals(item.phone);
        }
    }

    /**
     * Holds one email entry, whose type comes from getEmailType and whose label keeps the source
     * text.
     */
    public static class RawEmail implements Serializable {
        private final int type;
        private final String label;
        private final String email;

        public int getType() { return type; }
        public String getLabel() { return label; }
        public String getEmail() { return email; }

        public RawEmail(int type, String label, String email) {
            this.type = type;
            this.label = label;
            this.email = email;
        }

        /**
         * A local type code, outside the ContactsContract email constants, that getEmailType
         * returns for "Assistant" and getLocalizedLabel checks for. It lets assistant addresses
         * get their own caption.
         */
        public static final int TYPE_ASSISTANT = -1;

        /**
         * Email labels use "Personal" for the home type, so an email labelled "Home" becomes
         * TYPE_CUSTOM, unlike a phone labelled "Home". Only "Business" and "Personal" accept the
         * "2" suffix. Case is ignored, and null ends at TYPE_CUSTOM.
         */
        public static int getEmailType(final String s) {
            if ("Business".equalsIgnoreCase(s) || "Business 2".equalsIgnoreCase(s)) {
                return ContactsContract.CommonDataKinds.Email.TYPE_WORK;
            } else if ("Personal".equalsIgnoreCase(s) || "Personal 2".equalsIgnoreCase(s)) {
                return ContactsContract.CommonDataKinds.Email.TYPE_HOME;
            } else if ("Mobile".equalsIgnoreCase(s)) {
                return ContactsContract.CommonDataKinds.Email.TYPE_MOBILE;
            } else if ("Assistant".equalsIgnoreCase(s)) {
                return TYPE_ASSISTANT;
            } else {
                return ContactsContract.CommonDataKinds.Email.TYPE_CUSTOM;
            }
        }

        /**
         * Mirrors getEmailType: the four known codes get localized captions, and anything else
         * shows the stored label.
         */
        public static String getLocalizedLabel(Context ctx, RawEmail item) {
            if (item.getType() == ContactsContract.CommonDataKinds.Email.TYPE_WORK) {
                return ctx.getResources().getString(R.string.contact_field_business);
            } else if (item.getType() == ContactsContract.CommonDataKinds.Email.TYPE_HOME) {
                return ctx.getResources().getString(R.string.contact_field_personal);
            } else if (item.getType() == ContactsContract.CommonDataKinds.Email.TYPE_MOBILE) {
                return ctx.getResources().getString(R.string.contact_field_mobile);
            } else if (item.getType() == TYPE_ASSISTANT) {
                return ctx.getResources().getString(R.string.contact_field_assistant);
            } else {
                return item.getLabel();
            }
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof RawEmail)) return false;
            RawEmail item = (RawEmail)o;
            // Uses TextUtils.equals, so a null label or address compares equal only to another
            // null.
            return type == item.type && TextUtils.equals(label, item.label) && TextUtils.equals(email, item.email);
        }
    }

    /**
     * Holds one postal address as separate parts, which buildFull fills with optString and so with
     * "" rather than null for missing keys.
     */
    public static class RawAddress implements Serializable {
        private final int type;
        private final String label;
        private final String street;
        private final String city;
        private final String region;
        private final String postcode;
        private final String country;

        public int getType() { return type; }
        public String getLabel() { return label; }
        public String getStreet() { return street; }
        public String getCity() { return city; }
        public String getRegion() { return region; }
        public String getPostcode() { return postcode; }
        public String getCountry() { return country; }

        /**
         * Builds up to three lines and skips empty parts. Example: street "1 Main St", city
         * "Springfield", region "IL", postcode "62701", country "USA" gives "1 Main
         * St\nSpringfield, IL 62701\nUSA". With every part empty the result is "".
         */
        public String getFullAddress() {
            StringBuilder sb = new StringBuilder();
            if (!TextUtils.isEmpty(street)) {
                sb.append(street);
                // Adds a newline after the street only when some later part will print, so the
                // text never ends in a newline.
                if (!TextUtils.isEmpty(city) || !TextUtils.isEmpty(region) || !TextUtils.isEmpty(postcode) || !TextUtils.isEmpty(country))
                    sb.append("\n");
            }
            if (!TextUtils.isEmpty(city)) {
                sb.append(city);
            }
            // A comma joins region to city only when a city was written. A region alone starts its
            // line bare.
            if (!TextUtils.isEmpty(region)) {
                if (!TextUtils.isEmpty(city)) sb.append(", ");
                sb.append(region);
            }
            if (!TextUtils.isEmpty(postcode)) {
                // The postcode follows ", " after a city with no region, or " " after a region,
                // and nothing when it starts the line. City "Oslo" with postcode "0150" gives
                // "Oslo, 0150".
                if (!TextUtils.isEmpty(city) && TextUtils.isEmpty(region)) sb.append(", ");
                else if (!TextUtils.isEmpty(region)) sb.append(" ");
                sb.append(postcode);
            }
            // Country starts a new line only when the middle line has text. With just street and
            // country, the newline after the street already separates them.
            if ((!TextUtils.isEmpty(city) || !TextUtils.isEmpty(region) || !TextUtils.isEmpty(postcode))
                    && !TextUtils.isEmpty(country)) {
                sb.append("\n");
            }
            if (!TextUtils.isEmpty(country)) {
                sb.append(country);
            }
            return sb.toString();
        }

        public RawAddress(int type, String label, String street, String city, String region, String postcode, String country) {
            this.type = type;
            this.label = label;
            this.street = street;
            this.city = city;
            this.region = region;
            this.postcode = postcode;
            this.country = country;
        }

        /**
         * Only exact "Business" and "Personal" words are recognised, ignoring case and with no "2"
         * variants. Every other label, including null, becomes TYPE_CUSTOM.
         */
        public static int getAddressType(final String s) {
            if ("Business".equalsIgnoreCase(s)) {
                return ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK;
            } else if ("Personal".equalsIgnoreCase(s)) {
                return ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME;
            } else {
                return ContactsContract.CommonDataKinds.StructuredPostal.TYPE_CUSTOM;
            }
        }

        /**
         * Localizes the work and home types. Custom addresses show their stored label.
         */
        public static String getLocalizedLabel(Context ctx, RawAddress item) {
            if (item.getType() == ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK) {
                return ctx.getResources().getString(R.string.contact_field_business);
            } else if (item.getType() == ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME) {
                return ctx.getResources().getString(R.string.contact_field_personal);
            } else {
                return item.getLabel();
            }
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof RawAddress)) return false;
            RawAddress item = (RawAddress)o;
            return type == item.type && TextUtils.equals(label, item.label) &&
                    TextUtils.equals(street, item.street) && TextUtils.equals(city, item.city) &&
                    TextUtils.equals(region, item.region) && TextUtils.equals(postcode, item.postcode) &&
                    TextUtils.equals(country, item.country);
        }
    }

    /**
     * Holds a dated entry. The date is kept as the raw JSON string and is never parsed here.
     */
    public static class RawEvent implements Serializable {
        private final int type;
        private final String label;
        private final String date;

        public int getType() { return type; }
        public String getLabel() { return label; }
        public String getDate() { return date; }

        public RawEvent(int type, String label, String date) {
            this.type = type;
            this.label = label;
            this.date = date;
        }

        /**
         * The argument must not be null, because it is the receiver of equalsIgnoreCase. buildFull
         * passes JSON keys, which are never null. "Birthday" in any case gives TYPE_BIRTHDAY, and
         * every other key gives TYPE_CUSTOM.
         */
        public static int getEventType(String s) {
            if (s.equalsIgnoreCase("birthday")) {
                return ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY;
            }
            return ContactsContract.CommonDataKinds.Event.TYPE_CUSTOM;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof RawEvent)) return false;
            RawEvent item = (RawEvent)o;
            return type == item.type && label.equals(item.label) && date.equals(item.date);
        }
    }

    /**
     * Holds one related person, named by a label such as the JSON key it was read from.
     */
    public static class RawRelation implements Serializable {
        private final int type;
        private final String label;
        private final String name;

        public int getType() { return type; }
        public String getLabel() { return label; }
        public String getName() { return name; }

        public RawRelation(int type, String label, String name) {
            this.type = type;
            this.label = label;
            this.name = name;
        }

        /**
         * Ignores its argument and always returns TYPE_CUSTOM, so the relation kind is carried
         * only by the label.
         */
        public static int getRelationType(String s) {
            return ContactsContract.CommonDataKinds.Relation.TYPE_CUSTOM;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof RawRelation)) return false;
            RawRelation item = (RawRelation)o;
            return type == item.type && label.equals(item.label) && name.equals(item.name);
        }
    }

    /**
     * Holds one web address under a label.
     */
    public static class RawSite implements Serializable {
        private final int type;
        private final String label;
        private final String url;

        public int getType() { return type; }
        public String getLabel() { return label; }
        public String getUrl() { return url; }

        public RawSite(int type, String label, String url) {
            this.type = type;
            this.label = label;
            this.url = url;
        }

        /**
         * Ignores its argument and always returns TYPE_CUSTOM, so the label alone names the kind
         * of site.
         */
        public static int getSiteType(String s) {
            return ContactsContract.CommonDataKinds.Website.TYPE_CUSTOM;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof RawSite)) return false;
            RawSite item = (RawSite)o;
            return type == item.type && label.equals(item.label) && url.equals(item.url);
        }
    }

    /**
     * Holds a free-form label and text pair with no type code, read by buildFull from "Customs".
     */
    public static class RawCustom implements Serializable {
        private final String label;
        private final String text;

        public String getLabel() { return label; }
        public String getText() { return text; }

        public RawCustom(String label, String text) {
            this.label = label;
            this.text = text;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof RawCustom)) return false;
            RawCustom item = (RawCustom)o;
            return label.equals(item.label) && text.equals(item.text);
        }
    }

    private final RawName mName;
    private final String mNickname;
    private final List<RawPhone> mPhones;
    private final List<RawEmail> mEmails;
    private final String mCompany;
    private final String mJobTitle;
    private final String mDepartment;
    private final String mLocation;
    private final List<RawAddress> mAddresses;
    private final String mComments;
    private final List<RawEvent> mEvents;
    private final List<RawRelation> mRelations;
    private final List<RawSite> mSites;
    private final List<RawCustom> mCustoms;
    /**
     * Category names as read from the "Categories" array. The list is empty when the key is
     * absent, and null only for a deleted contact.
     */
    private final List<String> mCategories;
    /**
     * In buildFull this is the square, re-encoded PNG, or the raw decoded bytes if re-encoding
     * failed. It is null when no photo was read. create stores whatever it is given.
     */
    private final byte[] mPhotoData;

    /**
     * The only field used by equals and hashCode.
     */
    private final String mServerContactId;
    /**
     * Set to 0 by build and buildFull, to -1 by createWithEmail, and to the caller's value by
     * create and createDeletedContact.
     */
    private final long mRawContactId;
    /**
     * Set from the LastModified time in milliseconds by build and buildFull, or 0 if that date
     * fails to parse. create sets 0, and createWithEmail and createDeletedContact set -1.
     */
    private final long mSyncState;
    /**
     * Only createDeletedContact sets this to true, and such a contact has a null name and null
     * lists.
     */
    private final boolean mDeleted;

    public RawName getName() { return mName; }
    public String getNickname() { return mNickname; }
    /**
     * The list getters return the stored lists themselves, so a caller's changes show in this
     * contact. They return null for a contact from createDeletedContact.
     */
    public List<RawPhone> getPhones() { return mPhones; }
    public List<RawEmail> getEmails() { return mEmails; }
    public String getCompany() { return mCompany; }
    public String getJobTitle() { return mJobTitle; }
    public String getDepartment() { return mDepartment; }
    public String getLocation() { return mLocation; }
    public List<RawAddress> getAddresses() { return mAddresses; }
    public String getComments() { return mComments; }
    public List<RawEvent> getEvents() { return mEvents; }
    public List<RawRelation> getRelations() { return mRelations; }
    public List<RawSite> getSites() { return mSites; }
    public List<RawCustom> getCustoms() { return mCustoms; }
    public List<String> getCategories() { return mCategories; }
    public byte[] getPhotoData() { return mPhotoData; }
    public String getServerContactId() { return mServerContactId; }
    public long getRawContactId() { return mRawContactId; }
    public long getSyncState() { return mSyncState; }
    public boolean isDeleted() { return mDeleted; }

    /**
     * Stores every argument by reference without copying or null checks. The factory methods are
     * the only callers shown here.
     */
    public RawContact(RawName name, String nickname, List<RawPhone> phones,
                      List<RawEmail> emails, String company, String jobTitle, String department, String location,
                      List<RawAddress> addresses, String comments, List<RawEvent> events,
                      List<RawRelation> relations, List<RawSite> sites, List<RawCustom> customs,
                      List<String> categories, byte[] photoData,
                      String serverContactId, long rawContactId, long syncState, boolean deleted) {
        mName = name;
        mNickname = nickname;
        mPhones = phones;
        mEmails = emails;
        mCompany = company;
        mJobTitle = jobTitle;
        mDepartment = department;
        mLocation = location;
        mAddresses = addresses;
        mComments = comments;
        mEvents = events;
        mRelations = relations;
        mSites = sites;
        mCustoms = customs;
        mCategories = categories;
        mPhotoData = photoData;
        mServerContactId = serverContactId;
        mRawContactId = rawContactId;
        mSyncState = syncState;
        mDeleted = deleted;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof RawContact)) return false;
        // Identity is the server id alone, so two contacts with different fields but the same id
        // are equal. A contact whose server id is null, as for createWithEmail, equals only itself.
        return o == this || (mServerContactId != null && mServerContactId.equals(((RawContact)o).mServerContactId));
    }

    @Override
    public int hashCode() {
        return mServerContactId != null ? mServerContactId.hashCode() : 0;
    }

    /**
     * The CategoryItem methods return fixed values: never a category, position 0, no category
     * name. compareTo reports 0 against any item, so sorting leaves contacts in their existing
     * relative order.
     */
    @Override
    public boolean isCategory() {
        return false;
    }

    @Override
    public int getPosition() {
        return 0;
    }

    @Override
    public String getCategoryName() {
        return null;
    }

    @Override
    public int compareTo(CategoryItem another) {
        return 0;
    }

    @Override
    public String toString() {
        // Shows the full name, which for build is the JSON "Name" string and for buildFull the
        // "FullName" part.
        return getClass().getName() + " " + mName.getFullName();
    }

    /**
     * Reads the short summary form. "Name", "Unid" and "LastModified" are required, and getString
     * throws JSONException if any is missing. Emails come from "EmailsAll", whereas buildFull
     * reads "Emails". Fields not in the summary stay null or empty, and there is no photo.
     */
    public static RawContact build(JSONObject obj) throws JSONException {
        RawName name = new RawName(null, null, null, null, null, obj.getString("Name"));
        String nickname = null;
        List<RawPhone> phones = new ArrayList<>();
        JSONArray phonesArr = obj.optJSONArray("Phones");
        if (phonesArr != null) {
            for(int i = 0; i < phonesArr.length(); i++) {
                // Each phone entry must be an array holding at least a label and a number. A
                // malformed entry throws and aborts the whole build.
                JSONArray phoneObj = phonesArr.getJSONArray(i);
                String label = phoneObj.getString(0);
                String phone = phoneObj.getString(1);
                RawPhone item = new RawPhone(RawPhone.getPhoneType(label), label, phone);
                phones.add(item);
            }
        }
        List<RawEmail> emails = new ArrayList<>();
        JSONArray emailsArr = obj.optJSONArray("EmailsAll");
        if (emailsArr != null) {
            for(int i = 0; i < emailsArr.length(); i++) {
                JSONArray emailObj = emailsArr.getJSONArray(i);
                String label = emailObj.getString(0);
                String email = emailObj.getString(1);
                RawEmail item = new RawEmail(RawEmail.getEmailType(label), label, email);
                emails.add(item);
            }
        }
        // optString with a null fallback yields null, not "", when "Company" is absent.
        String company = obj.optString("Company", null);
        String jobTitle = null;
        String department = null;
        String location = null;
        List<RawAddress> addresses = new ArrayList<>();
        String comments = null;
        List<RawEvent> events = new ArrayList<>();
        List<RawRelation> relations = new ArrayList<>();
        List<RawSite> sites = new ArrayList<>();
        String serverContactId = obj.getString("Unid");
        List<RawCustom> customs = new ArrayList<>();
        List<String> categories = new ArrayList<>();
        long syncState;
        // Only ParseException is caught, so a parse failure is logged and the sync state becomes
        // 0. A missing "LastModified" key still throws JSONException to the caller.
        try {
            syncState = Utils.parseDate(obj.getString("LastModified")).getTime();
        } catch (ParseException e) {
            Log.e("MyNotes", e.getLocalizedMessage(), e);
            syncState = 0;
        }
        return new RawContact(name, nickname, phones, emails, company, jobTitle, department, location,
                addresses, comments, events, relations, sites, customs, categories, null,
                serverContactId, 0, syncState, false);
    }

    /**
     * Reads the full form. "Name" must be an object, and its parts and nickname come through
     * optString, so missing parts become "". Unlike build, the nickname, job fields, addresses,
     * dates, relations, sites, customs, categories and photo are also read.
     */
    public static RawContact buildFull(JSONObject obj) throws JSONException {
        JSONObject nameObj = obj.getJSONObject("Name");
        String nickname = nameObj.optString("NickName");
        RawName name = new RawName(nameObj.optString("Given"), nameObj.optString("Family"),
                nameObj.optString("Middle"), nameObj.optString("Prefix"),
                nameObj.optString("Suffix"), nameObj.optString("FullName"));
        List<RawPhone> phones = new ArrayList<>();
        JSONArray phonesArr = obj.optJSONArray("Phones");
        if (phonesArr != null) {
            for(int i = 0; i < phonesArr.length(); i++) {
                JSONArray phoneObj = phonesArr.getJSONArray(i);
                String label = phoneObj.getString(0);
                String phone = phoneObj.getString(1);
                RawPhone item = new RawPhone(RawPhone.getPhoneType(label), label, phone);
                phones.add(item);
            }
        }
        List<RawEmail> emails = new ArrayList<>();
        JSONArray emailsArr = obj.optJSONArray("Emails");
        if (emailsArr != null) {
            for (int i = 0; i < emailsArr.length(); i++) {
                JSONArray emailObj = emailsArr.getJSONArray(i);
                String label = emailObj.getString(0);
                String email = emailObj.getString(1);
                RawEmail item = new RawEmail(RawEmail.getEmailType(label), label, email);
                emails.add(item);
            }
        }
        // When present, "CompanyName" must be an array, and its strings are joined with ", ".
        // ["Acme","Sales"] gives "Acme, Sales". An empty array gives "" instead of null, and an
        // empty first item adds no separator: ["","B"] gives "B".
        String company = null;
        if (obj.has("CompanyName")) {
            JSONArray companyArr = obj.getJSONArray("CompanyName");
            company = "";
            for(int i = 0; i < companyArr.length(); i++) {
                if (company.length() > 0) company += ", ";
                company += companyArr.getString(i);
            }
        }
        // Job title, department and location below use the same join, and each stays null when its
        // key is absent.
        String jobTitle = null;
        if (obj.has("JobTitle")) {
            JSONArray jobTitleArr = obj.getJSONArray("JobTitle");
            jobTitle = "";
            for(int i = 0; i < jobTitleArr.length(); i++) {
                if (jobTitle.length() > 0) jobTitle += ", ";
                jobTitle += jobTitleArr.getString(i);
            }
        }
        String department = null;
        if (obj.has("Department")) {
            JSONArray departmentArr = obj.getJSONArray("Department");
            department = "";
            for(int i = 0; i < departmentArr.length(); i++) {
                if (department.length() > 0) department += ", ";
                department += departmentArr.getString(i);
            }
        }
        String location = null;
        if (obj.has("Location")) {
            JSONArray locationArr = obj.getJSONArray("Location");
            location = "";
            for(int i = 0; i < locationArr.length(); i++) {
                if (location.length() > 0) location += ", ";
                location += locationArr.getString(i);
            }
        }
        List<RawAddress> addresses = new ArrayList<>();
        // Each address is an object. The address label sets the type through getAddressType, and
        // missing parts become "".
        JSONArray addressesArr = obj.optJSONArray("PostAddresses");
        if (addressesArr != null) {
            for(int i = 0; i < addressesArr.length(); i++) {
                JSONObject addressObj = addressesArr.getJSONObject(i);
                String label = addressObj.optString("AddressLabel");
                String street = addressObj.optString("StreetAddress");
                String city = addressObj.optString("City");
                String region = addressObj.optString("State");
                String postcode = addressObj.optString("Zip");
                String country = addressObj.optString("Country");
                RawAddress item = new RawAddress(RawAddress.getAddressType(label), label, street, city, region, postcode, country);
                addresses.add(item);
            }
        }
        // Null rather than "" when "Comment" is absent.
        String comments = obj.optString("Comment", null);
        List<String> categories = new ArrayList<>();
        // When present, "Categories" must be an array, or getJSONArray throws.
        if (obj.has("Categories")) {
            JSONArray categoriesArr = obj.getJSONArray("Categories");

            for(int i = 0; i < categoriesArr.length(); i++) {
                categories.add(categoriesArr.getString(i));
            }
        }
        String serverContactId = obj.getString("Unid");
        long syncState;
        try {
            syncState = Utils.parseDate(obj.getString("LastModified")).getTime();
        } catch (ParseException e) {
            Log.e("MyNotes", e.getLocalizedMessage(), e);
            syncState = 0;
        }
        List<RawEvent> events = new ArrayList<>();
        // "Dates" maps a label to a date string. Each key becomes one event whose label is the key
        // itself. The list order follows the keys() iteration order.
        JSONObject datesObj = obj.optJSONObject("Dates");
        if (datesObj != null) {
            Iterator<String> iterator = datesObj.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                String v = datesObj.getString(key);
                RawEvent item = new RawEvent(RawEvent.getEventType(key), key, v);
                events.add(item);
            }
        }
        List<RawRelation> relations = new ArrayList<>();
        // "Persons" maps a label to an array of names. Each name becomes its own relation, so
        // {"Spouse":["A","B"]} gives two entries labelled "Spouse".
        JSONObject personsObj = obj.optJSONObject("Persons");
        if (personsObj != null) {
            Iterator<String> iterator = personsObj.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                JSONArray personsArr = personsObj.getJSONArray(key);
                for(int i = 0; i < personsArr.length(); i++) {
                    RawRelation item = new RawRelation(RawRelation.getRelationType(key), key, personsArr.getString(i));
                    relations.add(item);
                }
            }
        }
        List<RawSite> sites = new ArrayList<>();
        // "Sites" has the same shape as "Persons": one site per URL, labelled by its key.
        JSONObject sitesObj = obj.optJSONObject("Sites");
        if (sitesObj != null) {
            Iterator<String> iterator = sitesObj.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                JSONArray sitesArr = sitesObj.getJSONArray(key);
                for(int i = 0; i < sitesArr.length(); i++) {
                    RawSite item = new RawSite(RawSite.getSiteType(key), key, sitesArr.getString(i));
                    sites.add(item);
                }
            }
        }
        List<RawCustom> customs = new ArrayList<>();
        // Each custom entry is a [label, text] pair, read like the phone pairs.
        JSONArray customsArr = obj.optJSONArray("Customs");
        if (customsArr != null) {
            for(int i = 0; i < customsArr.length(); i++) {
                JSONArray customObj = customsArr.getJSONArray(i);
                String label = customObj.getString(0);
                String text = customObj.getString(1);
                RawCustom item = new RawCustom(label, text);
                customs.add(item);
            }
        }
        byte[] photoData = null;
        JSONObject photoObj = obj.optJSONObject("Photo");
        // Every photo error is caught and logged, so a bad photo never fails the contact. An error
        // while reading the keys leaves photoData null. An error after base64 decoding leaves the
        // raw decoded bytes in place. Encodings other than base64 leave no photo.
        if (photoObj != null) {
            try {
                // The value is discarded. The call only requires that "Format" is present, since a
                // missing key throws and skips the photo.
                photoObj.getString("Format");
                String encoding = photoObj.getString("Encoding");
                String photoStr = photoObj.getString("Data");

                if (encoding.equalsIgnoreCase("base64")) {
                    photoData = Base64.decode(photoStr, Base64.DEFAULT);

                    // canvas
                    Bitmap bm = BitmapFactory.decodeByteArray(photoData, 0, photoData.length);
                    int w = bm.getWidth(), h = bm.getHeight();
                    // A non-square image is centred on a square canvas whose side is the larger
                    // dimension. For 200×100 the size is 200, left stays 0 and top is 50.
                    if (w != h) {
                        int size = Math.max(w, h);
                        Bitmap tmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(tmp);
                        float left = 0, top = 0;
                        if (w < size) left = (size - w) / 2.0f;
                        if (h < size) top = (size - h) / 2.0f;
                        canvas.drawBitmap(bm, left, top, null);
                        // Frees the original pixels once they have been drawn, and bm then refers
                        // to the square copy.
                        bm.recycle();
                        bm = tmp;
                    }

                    // compress
                    ByteArrayOutputStream bo = new ByteArrayOutputStream();
                    // PNG is lossless, so Android ignores the quality value of 50. The output is
                    // always a PNG, whatever the input format was.
                    bm.compress(Bitmap.CompressFormat.PNG, 50, bo);
                    // Closing a ByteArrayOutputStream has no effect, and toByteArray still returns
                    // the written bytes afterwards.
                    bo.close();
                    bm.recycle();
                    photoData = bo.toByteArray();
                }
            } catch (Exception e) {
                Log.e("MyNotes", e.getLocalizedMessage(), e);
            }
        }

        return new RawContact(name, nickname, phones, emails, company, jobTitle, department, location,
                addresses, comments, events, relations, sites, customs, categories, photoData,
                serverContactId, 0, syncState, false);
    }

    /**
     * Builds a contact from local values with sync state 0, not deleted. The parameters take
     * rawContactId before serverContactId, the reverse of the constructor's order.
     */
    public static RawContact create(RawName name, String nickname, List<RawPhone> phones,
            List<RawEmail> emails, String company, String jobTitle, String department, String location,
            List<RawAddress> addresses, String comments, List<RawEvent> events,
            List<RawRelation> relations, List<RawSite> sites, List<RawCustom> customs, List<String> categories,
            byte[] photoData, long rawContactId, String serverContactId) {
        return new RawContact(name, nickname, phones, emails, company, jobTitle, department, location,
                addresses, comments, events, relations, sites, customs, categories, photoData,
                serverContactId, rawContactId, 0L, false);
    }

    /**
     * Holds a single Business email in an immutable singletonList, so adding to getEmails() on
     * this contact throws. The server id is null, so it equals only itself.
     */
    public static RawContact createWithEmail(String name, String email) {
        // Sets rawContactId and syncState to -1, unlike the 0 used for contacts read from JSON.
        return new RawContact(new RawName(null, null, null, null, null, name), null, new ArrayList<RawPhone>(),
                Collections.singletonList(new RawEmail(RawEmail.getEmailType("Business"),
                        "Business", email)), null, null, null, null,
                new ArrayList<RawAddress>(), null, new ArrayList<RawEvent>(), new ArrayList<RawRelation>(),
                new ArrayList<RawSite>(), new ArrayList<RawCustom>(), new ArrayList<String>(), null, null, -1, -1, false);
    }

    /**
     * Builds a marker holding only the two ids and the deleted flag. The name, every list and the
     * photo are null, and the sync state is -1.
     */
    public static RawContact createDeletedContact(long rawContactId, String serverContactId) {
        return new RawContact(null, null, null, null, null, null, null, null, null, null,
                null, null, null, null, null, null,
                serverContactId, rawContactId, -1, true);
    }
}
