/*
 * Maps contacts between the app's RawContact model and the Android contacts provider for one sync
 * account. Reads turn provider data rows into RawContact objects: getRawContact reads one raw
 * contact, and getContact merges all rows of an aggregate contact. Writes go through
 * ContactOperations into a shared BatchOperation; nothing reaches the provider until that batch is
 * executed, either by updateContacts, by deleteContacts or by the caller. updateContacts drives a
 * sync pass: it matches each incoming contact to a local raw contact by raw id or server id, then
 * updates, deletes or adds it, and returns the highest sync state it saw. The nested query holders
 * pair each projection with the column indexes that the cursor reads depend on, so a projection
 * and its indexes must change together.
 */
package com.dalvavik.mynotes.sync.contacts;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;

import com.dalvavik.mynotes.data.data.RawContact;

import java.util.ArrayList;
import java.util.List;

/**
 * Class for managing contacts sync related operations
 */
public class ContactManager {
    /**
     * Query definition for the account's raw contacts. The URI carries the caller-is-sync-adapter
     * flag, so the provider treats the read as coming from the sync adapter. The three indexes
     * follow the order of PROJECTION.
     */
    private static final class AllQuery {
        public static final Uri CONTENT_URI = ContactsContract.RawContacts.CONTENT_URI.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
        public static final String[] PROJECTION = new String[] {ContactsContract.RawContacts._ID, ContactsContract.RawContacts.SOURCE_ID, ContactsContract.RawContacts.VERSION};
        public static final int COLUMN_RAW_CONTACT_ID = 0;
        public static final int COLUMN_SERVER_ID = 1;
        public static final int COLUMN_VERSION = 2;
        /**
         * The account type is a fixed literal in the clause, and only the account name is bound
         * through the placeholder.
         */
        public static final String SELECTION = ContactsContract.RawContacts.ACCOUNT_TYPE + "='com.dalvavik.mynotes' AND " + ContactsContract.RawContacts.ACCOUNT_NAME + "=?";
    }
    /**
     * Finds a raw contact by its server id, which is stored in SOURCE_ID, among raw contacts of
     * the app's account type. The account name is not part of the filter, and lookupRawContact
     * uses only the first row returned.
     */
    private static final class UserIdQuery {
        public static final Uri CONTENT_URI = ContactsContract.RawContacts.CONTENT_URI;
        /**
         * Index 0 is the raw contact id that lookupRawContact returns. Index 1, the aggregate
         * contact id, is not read there.
         */
        public static final String[] PROJECTION = new String[] {ContactsContract.RawContacts._ID, ContactsContract.RawContacts.CONTACT_ID};
        public static final int COLUMN_RAW_CONTACT_ID = 0;
        public static final int COLUMN_LINKED_CONTACT_ID = 1;
        public static final String SELECTION = ContactsContract.RawContacts.ACCOUNT_TYPE + "='com.dalvavik.mynotes' AND " + ContactsContract.RawContacts.SOURCE_ID + "=?";
    }
    /**
     * Projection over contact data rows. The generic DATA columns mean different things for each
     * MIME type, so the many aliases below share indexes. For example, full name, company name,
     * phone number, email address, nickname and category all read index 3, which is DATA1. Index 1
     * reads the owning raw contact's SOURCE_ID, so every data row carries the server id.
     */
    private static final class DataQuery {
        public static final Uri CONTENT_URI = ContactsContract.Data.CONTENT_URI;
        public static final String[] PROJECTION = new String[] {ContactsContract.Data._ID, ContactsContract.RawContacts.SOURCE_ID, ContactsContract.Data.MIMETYPE, ContactsContract.Data.DATA1, ContactsContract.Data.DATA2, ContactsContract.Data.DATA3, ContactsContract.Data.DATA4, ContactsContract.Data.DATA5, ContactsContract.Data.DATA6, ContactsContract.Data.DATA7, ContactsContract.Data.DATA8, ContactsContract.Data.DATA9, ContactsContract.Data.DATA10, ContactsContract.Data.DATA15, ContactsContract.Data.IS_SUPER_PRIMARY };
        public static final int COLUMN_ID = 0;
        public static final int COLUMN_SERVER_ID = 1;
        public static final int COLUMN_MIMETYPE = 2;
        public static final int COLUMN_DATA1 = 3;
        public static final int COLUMN_DATA2 = 4;
        public static final int COLUMN_DATA3 = 5;
        public static final int COLUMN_DATA4 = 6;
        public static final int COLUMN_DATA5 = 7;
        public static final int COLUMN_DATA6 = 8;
        public static final int COLUMN_DATA7 = 9;
        public static final int COLUMN_DATA8 = 10;
        public static final int COLUMN_DATA9 = 11;
        public static final int COLUMN_DATA10 = 12;
        public static final int COLUMN_DATA15 = 13;
        /**
         * Photo bytes are read as a blob from DATA15, so this index equals COLUMN_DATA15.
         */
        public static final int COLUMN_PHOTO = 13;
        /**
         * IS_SUPER_PRIMARY sits at index 14. getContact uses it to choose between several rows of
         * a single-valued kind.
         */
        public static final int COLUMN_PRIMARY = 14;
        /**
         * The aliases from here on are valid only for rows of the matching MIME type. Reading a
         * phone alias on a name row returns that name row's DATA value.
         */
        public static final int COLUMN_FULL_NAME = COLUMN_DATA1;
        public static final int COLUMN_GIVEN_NAME = COLUMN_DATA2;
        public static final int COLUMN_FAMILY_NAME = COLUMN_DATA3;
        public static final int COLUMN_NAME_PREFIX = COLUMN_DATA4;
        public static final int COLUMN_MIDDLE_NAME = COLUMN_DATA5;
        public static final int COLUMN_NAME_SUFFIX = COLUMN_DATA6;
        public static final int COLUMN_COMPANY_NAME = COLUMN_DATA1;
        public static final int COLUMN_COMPANY_JOB_TITLE = COLUMN_DATA4;
        public static final int COLUMN_COMPANY_DEPARTMENT = COLUMN_DATA5;
        public static final int COLUMN_COMPANY_LOCATION = COLUMN_DATA9;
        public static final int COLUMN_RELATION_PERSON = COLUMN_DATA1;
        public static final int COLUMN_RELATION_TYPE = COLUMN_DATA2;
        public static final int COLUMN_RELATION_LABEL = COLUMN_DATA3;
        public static final int COLUMN_EVENT_DATE = COLUMN_DATA1;
        public static final int COLUMN_EVENT_TYPE = COLUMN_DATA2;
        public static final int COLUMN_EVENT_LABEL = COLUMN_DATA3;
        public static final int COLUMN_SITE_ADDRESS = COLUMN_DATA1;
        public static final int COLUMN_SITE_TYPE = COLUMN_DATA2;
        public static final int COLUMN_SITE_LABEL = COLUMN_DATA3;
        public static final int COLUMN_ADDRESS_TYPE = COLUMN_DATA2;
        public static final int COLUMN_ADDRESS_LABEL = COLUMN_DATA3;
        public static final int COLUMN_ADDRESS_STREET = COLUMN_DATA4;
        public static final int COLUMN_ADDRESS_CITY = COLUMN_DATA7;
        public static final int COLUMN_ADDRESS_REGION = COLUMN_DATA8;
        public static final int COLUMN_ADDRESS_POSTCODE = COLUMN_DATA9;
        public static final int COLUMN_ADDRESS_COUNTRY = COLUMN_DATA10;
        public static final int COLUMN_NICK_NAME = COLUMN_DATA1;
        public static final int COLUMN_COMMENTS = COLUMN_DATA1;
        public static final int COLUMN_CATEGORY = COLUMN_DATA1;
        public static final int COLUMN_CUSTOM_TEXT = COLUMN_DATA1;
        public static final int COLUMN_CUSTOM_LABEL = COLUMN_DATA3;
        public static final int COLUMN_EMAIL_ADDRESS = COLUMN_DATA1;
        public static final int COLUMN_EMAIL_TYPE = COLUMN_DATA2;
        public static final int COLUMN_EMAIL_LABEL = COLUMN_DATA3;
        public static final int COLUMN_PHONE_NUMBER = COLUMN_DATA1;
        public static final int COLUMN_PHONE_TYPE = COLUMN_DATA2;
        public static final int COLUMN_PHONE_LABEL = COLUMN_DATA3;
        /**
         * Restricts rows to one raw contact. getRawContact and updateContact use it.
         */
        public static final String SELECTION_RAW = ContactsContract.Data.RAW_CONTACT_ID + "=?";
        /**
         * Restricts rows to one aggregate contact, whose rows may come from several raw contacts
         * and accounts. getContact uses it.
         */
        public static final String SELECTION_LOCAL = ContactsContract.Data.CONTACT_ID + "=?";
    }
    /**
     * Matches data rows with the app's profile MIME type whose SIP address column equals the
     * server id. lookupProfile depends on the profile row holding the server id in that column.
     */
    private static final class ProfileQuery {
        public static final String[] PROJECTION = new String[] {ContactsContract.Data._ID};
        public static final int COLUMN_ID = 0;
        public static final String SELECTION = ContactsContract.Data.MIMETYPE + "='vnd.android.cursor.item/vnd.mynotes.profile' AND " + ContactsContract.CommonDataKinds.SipAddress.SIP_ADDRESS + "=?";
    }
    /**
     * Returns the provider id of this account's group whose SOURCE_ID equals ref. If no such group
     * exists, one is created with title name; if it exists with a different title, it is renamed.
     * The match uses account name, account type and ref, and only the first matching row is read.
     */
    public static long ensureSampleGroupExists(Context context, Account account, String ref, String name) {
        final ContentResolver resolver = context.getContentResolver();
        long groupId = 0;
        String groupName = null;
        // The columns are read by position: 0 is the group id and 1 is the title.
        Cursor cursor = resolver.query(ContactsContract.Groups.CONTENT_URI, new String[] {ContactsContract.Groups._ID, ContactsContract.Groups.TITLE}, ContactsContract.Groups.ACCOUNT_NAME + "=? AND " + ContactsContract.Groups.ACCOUNT_TYPE + "=? AND " + ContactsContract.Groups.SOURCE_ID + "=?", new String[] {account.name, account.type, ref}, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                groupId = cursor.getLong(0);
                groupName = cursor.getString(1);
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        // A group id of zero means the query found no row, so a new group is inserted. Its id is
        // parsed from the row URI that insert returns.
        if (0 == groupId) {
            final ContentValues values = new ContentValues();
            values.put(ContactsContract.Groups.ACCOUNT_NAME, account.name);
            values.put(ContactsContract.Groups.ACCOUNT_TYPE, account.type);
            values.put(ContactsContract.Groups.SOURCE_ID, ref);
            values.put(ContactsContract.Groups.TITLE, name);
            // The GROUP_IS_READ_ONLY column exists only from API level 11, so groups created on
            // older platforms are inserted without it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                values.put(ContactsContract.Groups.GROUP_IS_READ_ONLY, true);
            }
            Uri groupUri = resolver.insert(ContactsContract.Groups.CONTENT_URI, values);
            groupId = ContentUris.parseId(groupUri);
        } else if (!groupName.equals(name)) {
            final ContentValues values = new ContentValues();
            values.put(ContactsContract.Groups.TITLE, name);
            // This rename matches on account and source id, so only this account's group is renamed.
            resolver.update(ContactsContract.Groups.CONTENT_URI, values, ContactsContract.Groups.ACCOUNT_NAME + "=? AND " + ContactsContract.Groups.ACCOUNT_TYPE + "=? AND " + ContactsContract.Groups.SOURCE_ID + "=?", new String[] {account.name, account.type, ref});
        }
        // This is the existing id or the newly inserted one. A rename keeps the id unchanged.
        return groupId;
    }
    /**
     * Makes sure the provider has a settings row for this account. If none exists, it inserts one
     * with UNGROUPED_VISIBLE set to 1, so contacts outside any group are shown. Only the presence
     * of a row is checked, so an existing row is left as it is, whatever its visibility value.
     */
    public static void ensureAccountContactsVisible(Context context, Account account) {
        final ContentResolver resolver = context.getContentResolver();
        boolean isVisible = true;
        // The projected columns are never read; the query serves only to test whether a matching
        // row exists.
        Cursor cursor = resolver.query(ContactsContract.Settings.CONTENT_URI, new String[] {ContactsContract.Settings.ACCOUNT_NAME, ContactsContract.Settings.ACCOUNT_TYPE}, ContactsContract.Settings.ACCOUNT_NAME + "=? AND " + ContactsContract.Settings.ACCOUNT_TYPE + "=?", new String[] {account.name, account.type}, null);
        try {
            // A null cursor is treated the same as an empty result, so either one leads to the
            // insert below.
            if (null == cursor || !cursor.moveToFirst())
                isVisible = false;
        } finally {
            if (null != cursor)
                cursor.close();
        }
        if (!isVisible) {
            final ContentValues values = new ContentValues();
            values.put(ContactsContract.Settings.ACCOUNT_NAME, account.name);
            values.put(ContactsContract.Settings.ACCOUNT_TYPE, account.type);
            values.put(ContactsContract.Settings.UNGROUPED_VISIBLE, 1);
            resolver.insert(ContactsContract.Settings.CONTENT_URI, values);
        }
    }
    /**
     * Loads every raw contact of the app's account type for this account name and rebuilds each
     * one with getRawContact. That costs one extra data query per raw contact. The list follows
     * the provider's default order and is empty when the account has no raw contacts.
     */
    public static List<RawContact> getAllContacts(final Context context, final Account account) {
        ContentResolver resolver = context.getContentResolver();
        // The selection matches AllQuery.SELECTION: fixed account type, with the account name
        // bound as the only argument.
        Cursor cursor = resolver.query(AllQuery.CONTENT_URI, AllQuery.PROJECTION, ContactsContract.RawContacts.ACCOUNT_TYPE + "='com.dalvavik.mynotes' AND " + ContactsContract.RawContacts.ACCOUNT_NAME + "=?", new String[] {account.name}, null);
        long rawId;
        long version;
        String id;
        List<RawContact> result = new ArrayList<RawContact>();
        try {
            while (cursor.moveToNext()) {
                rawId = cursor.getLong(AllQuery.COLUMN_RAW_CONTACT_ID);
                id = cursor.getString(AllQuery.COLUMN_SERVER_ID);
                version = cursor.getLong(AllQuery.COLUMN_VERSION);
                // Only the raw id drives the rebuild. getRawContact reads the server id again from
                // the data rows.
                RawContact contact = getRawContact(context, rawId);
                result.add(contact);
            }
        } finally {
            if (null != cursor)
                cursor.close();
        }
        return result;
    }
    /**
     * Resolves a data row id to the raw contact that owns it and rebuilds that raw contact. It
     * returns null when no data row has that id. If several rows came back, the contact built from
     * the last one would be returned.
     */
    public static RawContact getContactByRawRow(final Context context, final long dataRow) {
        ContentResolver resolver = context.getContentResolver();
        // Appending the id to the data URI addresses a single row, and only its RAW_CONTACT_ID is
        // projected.
        Cursor cursor = resolver.query(Uri.withAppendedPath(DataQuery.CONTENT_URI, String.valueOf(dataRow)), new String[]{ContactsContract.Data.RAW_CONTACT_ID}, null, null, null);
        RawContact contact = null;
        try {
            while (cursor.moveToNext()) {
                contact = getRawContact(context, cursor.getLong(0));
            }
        } finally {
            if (null != cursor)
                cursor.close();
        }
        return contact;
    }
    /**
     * Applies server contacts to the local provider for one account. The method is static
     * synchronized, so calls serialize on the class and two passes cannot interleave their
     * batches. It returns the largest getSyncState value seen, starting from lastSyncMarker. With
     * marker 10 and states 7, 15 and 12, the result is 15; an empty list returns the marker
     * unchanged.
     */
    public static synchronized long updateContacts(Context context, String accountName, List<RawContact> contacts, long groupId, long lastSyncMarker) {
        final ContentResolver resolver = context.getContentResolver();
        BatchOperation batchOperation = new BatchOperation(context, resolver);
        long currentRawContactId;
        boolean hasRawContact;
        long updatedSyncMarker = lastSyncMarker;
        List<RawContact> newContacts = new ArrayList<RawContact>();
        for (RawContact contact : contacts) {
            // Keeps a running maximum, so the order of contacts in the list does not change the
            // returned marker.
            if (contact.getSyncState() > updatedSyncMarker)
                updatedSyncMarker = contact.getSyncState();
            // A contact that already carries a local raw id above zero is matched directly.
            // hasRawContact then becomes updateContact's updateServer argument, so the server id
            // is also written onto that raw row. Contacts found by server id already have it
            // stored.
            if (contact.getRawContactId() > 0L) {
                currentRawContactId = contact.getRawContactId();
                hasRawContact = true;
            } else {
                // Without a raw id, the contact is matched by server id. A return value of 0 means
                // no local raw contact exists.
                currentRawContactId = lookupRawContact(resolver, contact.getServerContactId());
                hasRawContact = false;
            }
            // A local match is either updated in place or deleted, depending on the incoming
            // deleted flag.
            if (0 != currentRawContactId) {
                if (!contact.isDeleted())
                    updateContact(context, resolver, contact, hasRawContact, true, currentRawContactId, batchOperation);
                else
                    deleteContact(context, currentRawContactId, batchOperation);
            } else {
                // An incoming contact that is marked deleted and has no local row needs no work,
                // so it is skipped.
                if (!contact.isDeleted()) {
                    newContacts.add(contact);
                    // The new raw contact and its rows are queued with the given group id, and
                    // they are inserted when the batch next executes.
                    addContact(context, accountName, contact, groupId, true, batchOperation);
                }
            }
            // The batch is flushed once 50 or more operations are queued, which keeps each
            // provider transaction bounded. The check runs only after a whole contact, so one
            // batch can exceed 50 by that contact's operations.
            if (batchOperation.size() >= 50)
                batchOperation.execute();
        }
        // This final execute sends whatever remains after the last flush, including everything
        // when fewer than 50 operations were ever queued.
        batchOperation.execute();
        return updatedSyncMarker;
    }
    /**
     * Queues a delete for each contact's raw id and executes them all in a single batch at the
     * end. Unlike updateContacts there is no flush along the way, so a long list produces one
     * large batch.
     */
    public static void deleteContacts(Context context, List<RawContact> localContactList) {
        ContentResolver resolver = context.getContentResolver();
        BatchOperation batchOperation = new BatchOperation(context, resolver);
        for (RawContact localContact : localContactList) {
            deleteContact(context, localContact.getRawContactId(), batchOperation);
        }
        batchOperation.execute();
    }
    /**
     * Builds one RawContact from all data rows of an aggregate contact, which may span several raw
     * contacts. Multi-valued kinds collect every row. Name, nickname, organization, note and photo
     * keep the first row seen unless a later row is super-primary. For example, name rows A (not
     * primary), B (primary) and C (not primary) give B. Phone, email, postal and relation labels
     * are turned into display text, whereas getRawContact keeps the stored labels.
     */
    public static RawContact getContact(final Context context, final long localContactId) {
        Resources resources = context.getResources();
        List<RawContact.RawPhone> phones = new ArrayList<RawContact.RawPhone>();
        List<RawContact.RawEmail> emails = new ArrayList<RawContact.RawEmail>();
        List<RawContact.RawAddress> addresses = new ArrayList<RawContact.RawAddress>();
        List<RawContact.RawEvent> events = new ArrayList<RawContact.RawEvent>();
        List<RawContact.RawRelation> relations = new ArrayList<RawContact.RawRelation>();
        List<RawContact.RawSite> sites = new ArrayList<RawContact.RawSite>();
        List<RawContact.RawCustom> customFields = new ArrayList<RawContact.RawCustom>();
        List<String> categories = new ArrayList<String>();
        RawContact.RawName name = null;
        String nickname = null;
        String company = null, job = null, department = null, location = null;
        String comments = null;
        byte[] photo = null;
        String serverId = null;
        Uri dataUri;
        ContentResolver resolver = context.getContentResolver();
        // The selection matches on CONTACT_ID, so rows from every raw contact joined into this
        // aggregate contact are included.
        Cursor cursor = resolver.query(DataQuery.CONTENT_URI, DataQuery.PROJECTION, DataQuery.SELECTION_LOCAL, new String[] {String.valueOf(localContactId)}, null);
        long dataId;
        String mimetype;
        RawContact.RawName potentialName;
        String potentialNick;
        String potentialCompany, potentialJob, potentialDepartment, potentialLocation;
        String potentialComments;
        byte[] potentialPhoto;
        int type;
        String typeLabel;
        String value;
        RawContact.RawPhone phone;
        RawContact.RawEmail email;
        RawContact.RawAddress address;
        RawContact.RawEvent event;
        RawContact.RawRelation relation;
        RawContact.RawSite website;
        RawContact.RawCustom custom;
        String category;
        String currServerId;
        try {
            while (cursor.moveToNext()) {
                dataId = cursor.getLong(DataQuery.COLUMN_ID);
                mimetype = cursor.getString(DataQuery.COLUMN_MIMETYPE);
                currServerId = cursor.getString(DataQuery.COLUMN_SERVER_ID);
                // Keeps the last non-null server id seen. Rows from raw contacts without a
                // SOURCE_ID do not clear a value found earlier.
                if (null != currServerId)
                    serverId = currServerId;
                dataUri = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, dataId);
                if (mimetype.equals(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)) {
                    potentialName = new RawContact.RawName(cursor.getString(DataQuery.COLUMN_GIVEN_NAME),
                            cursor.getString(DataQuery.COLUMN_FAMILY_NAME),
                            cursor.getString(DataQuery.COLUMN_MIDDLE_NAME),
                            cursor.getString(DataQuery.COLUMN_NAME_PREFIX),
                            cursor.getString(DataQuery.COLUMN_NAME_SUFFIX),
                            cursor.getString(DataQuery.COLUMN_FULL_NAME));
                    // A later name row replaces an earlier one only when it is super-primary. This
                    // gives the preferred name when several raw contacts each supply one.
                    if (null == name || 0 != cursor.getInt(DataQuery.COLUMN_PRIMARY))
                        name = potentialName;
                } else if (mimetype.equals(ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE)) {
                    potentialNick = cursor.getString(DataQuery.COLUMN_NICK_NAME);
                    // Because the check is on the kept value, a first nickname row holding null
                    // lets the next nickname row replace it even when that row is not primary.
                    if (null == nickname || 0 != cursor.getInt(DataQuery.COLUMN_PRIMARY))
                        nickname = potentialNick;
                } else if (mimetype.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)) {
                    type = cursor.getInt(DataQuery.COLUMN_PHONE_TYPE);
                    // getTypeLabel returns the stored custom label when the type is custom, and
                    // otherwise the platform's text for the type, taken from the app resources.
                    // toString turns the returned CharSequence into a String.
                    typeLabel = ContactsContract.CommonDataKinds.Phone.getTypeLabel(resources, type, cursor.getString(DataQuery.COLUMN_PHONE_LABEL)).toString();
                    value = cursor.getString(DataQuery.COLUMN_PHONE_NUMBER);
                    phone = new RawContact.RawPhone(type, typeLabel, value);
                    phones.add(phone);
                } else if (mimetype.equals(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)) {
                    type = cursor.getInt(DataQuery.COLUMN_EMAIL_TYPE);
                    typeLabel = ContactsContract.CommonDataKinds.Email.getTypeLabel(resources, type, cursor.getString(DataQuery.COLUMN_EMAIL_LABEL)).toString();
                    value = cursor.getString(DataQuery.COLUMN_EMAIL_ADDRESS);
                    email = new RawContact.RawEmail(type, typeLabel, value);
                    emails.add(email);
                } else if (mimetype.equals(ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)) {
                    potentialCompany = cursor.getString(DataQuery.COLUMN_COMPANY_NAME);
                    potentialJob = cursor.getString(DataQuery.COLUMN_COMPANY_JOB_TITLE);
                    potentialDepartment = cursor.getString(DataQuery.COLUMN_COMPANY_DEPARTMENT);
                    potentialLocation = cursor.getString(DataQuery.COLUMN_COMPANY_LOCATION);
                    // The four organization fields are replaced together from a single row, so
                    // company and job title never come from different rows. A row is taken when
                    // all four kept values are still null or when it is super-primary. A first row
                    // holding four nulls therefore lets the next organization row in.
                    if ((null == company && null == job && null == department && null == location) || 0 != cursor.getInt(DataQuery.COLUMN_PRIMARY)) {
                        company = potentialCompany;
                        job = potentialJob;
                        department = potentialDepartment;
                        location = potentialLocation;
                    }
                } else if (mimetype.equals(ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE)) {
                    potentialComments = cursor.getString(DataQuery.COLUMN_COMMENTS);
                    if (null == comments || 0 != cursor.getInt(DataQuery.COLUMN_PRIMARY))
                        comments = potentialComments;
                } else if (mimetype.equals(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)) {
                    type = cursor.getInt(DataQuery.COLUMN_ADDRESS_TYPE);
                    typeLabel = ContactsContract.CommonDataKinds.StructuredPostal.getTypeLabel(resources, type, cursor.getString(DataQuery.COLUMN_ADDRESS_LABEL)).toString();
                    address = new RawContact.RawAddress(type, typeLabel,
                            cursor.getString(DataQuery.COLUMN_ADDRESS_STREET),
                            cursor.getString(DataQuery.COLUMN_ADDRESS_CITY),
                            cursor.getString(DataQuery.COLUMN_ADDRESS_REGION),
                            cursor.getString(DataQuery.COLUMN_ADDRESS_POSTCODE),
                            cursor.getString(DataQuery.COLUMN_ADDRESS_COUNTRY));
                    addresses.add(address);
                } else if (mimetype.equals(ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE)) {
                    // Event and website labels are read as stored, without getTypeLabel, unlike
                    // phone, email, address and relation.
                    type = cursor.getInt(DataQuery.COLUMN_EVENT_TYPE);
                    typeLabel = cursor.getString(DataQuery.COLUMN_EVENT_LABEL);
                    value = cursor.getString(DataQuery.COLUMN_EVENT_DATE);
                    event = new RawContact.RawEvent(type, typeLabel, value);
                    events.add(event);
                } else if (mimetype.equals(ContactsContract.CommonDataKinds.Relation.CONTENT_ITEM_TYPE)) {
                    type = cursor.getInt(DataQuery.COLUMN_RELATION_TYPE);
                    typeLabel = ContactsContract.CommonDataKinds.Relation.getTypeLabel(resources, type, cursor.getString(DataQuery.COLUMN_RELATION_LABEL)).toString();
                    value = cursor.getString(DataQuery.COLUMN_RELATION_PERSON);
                    relation = new RawContact.RawRelation(type, typeLabel, value);
                    relations.add(relation);
                } else if (mimetype.equals(ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE)) {
                    type = cursor.getInt(DataQuery.COLUMN_SITE_TYPE);
                    typeLabel = cursor.getString(DataQuery.COLUMN_SITE_LABEL);
                    value = cursor.getString(DataQuery.COLUMN_SITE_ADDRESS);
                    website = new RawContact.RawSite(type, typeLabel, value);
                    sites.add(website);
                } else if (mimetype.equals("vnd.dalvavik.cursor.item/category")) {
                    category = cursor.getString(DataQuery.COLUMN_CATEGORY);
                    categories.add(category);
                } else if (mimetype.equals("vnd.dalvavik.cursor.item/custom")) {
                    typeLabel = cursor.getString(DataQuery.COLUMN_CUSTOM_LABEL);
                    value = cursor.getString(DataQuery.COLUMN_CUSTOM_TEXT);
                    custom = new RawContact.RawCustom(typeLabel, value);
                    customFields.add(custom);
                } else if (mimetype.equals(ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)) {
                    // The photo bytes come from DATA15 as a blob. The first photo row or a later
                    // super-primary one wins, following the same rule as the other single-valued
                    // kinds.
                    potentialPhoto = cursor.getBlob(DataQuery.COLUMN_PHOTO);
                    if (null == photo || 0 != cursor.getInt(DataQuery.COLUMN_PRIMARY))
                        photo = potentialPhoto;
                }
            }
        } finally {
            cursor.close();
        }
        // The raw id passed is -1, which is not above zero, so updateContacts would match such a
        // contact by server id rather than by raw id.
        return RawContact.create(name, nickname, phones, emails, company, job, department, location, addresses, comments, events, relations, sites, customFields, categories, photo, -1L, serverId);
    }
    /**
     * Rebuilds one raw contact from its own data rows. For single-valued kinds the last row read
     * wins, with no primary preference, and type labels are kept exactly as stored. The returned
     * contact carries rawContactId, so updateContacts can match it directly without a server-id
     * lookup.
     */
    public static RawContact getRawContact(final Context context, final long rawContactId) {
        List<RawContact.RawPhone> phones = new ArrayList<RawContact.RawPhone>();
        List<RawContact.RawEmail> emails = new ArrayList<RawContact.RawEmail>();
        List<RawContact.RawAddress> addresses = new ArrayList<RawContact.RawAddress>();
        List<RawContact.RawEvent> events = new ArrayList<RawContact.RawEvent>();
        List<RawContact.RawRelation> relations = new ArrayList<RawContact.RawRelation>();
        List<RawContact.RawSite> sites = new ArrayList<RawContact.RawSite>();
        List<RawContact.RawCustom> customFields = new ArrayList<RawContact.RawCustom>();
        List<String> categories = new ArrayList<String>();
        RawContact.RawName name = null;
        String nickname = null;
        String company = null, job = null, department = null, location = null;
        String comments = null;
        byte[] photo = null;
        String serverId = null;
        Uri dataUri;
        ContentResolver resolver = context.getContentResolver();
        // Uses SELECTION_RAW, so only rows belonging to this raw contact are read, with the same
        // projection as getContact.
        Cursor cursor = resolver.query(DataQuery.CONTENT_URI, DataQuery.PROJECTION, DataQuery.SELECTION_RAW, new String[] {String.valueOf(rawContactId)}, null);
        long dataId;
        String mimetype;
        RawContact.RawName potentialName;
        String potentialNick;
        String potentialComments;
        byte[] potentialPhoto;
        int type;
        String typeLabel;
        String value;
        RawContact.RawPhone phone;
        RawContact.RawEmail email;
        RawContact.RawAddress address;
        RawContact.RawEvent event;
        RawContact.RawRelation relation;
        RawContact.RawSite website;
        RawContact.RawCustom custom;
        String category;
        String currServerId;
        try {
            while (cursor.moveToNext()) {
                dataId = cursor.getLong(DataQuery.COLUMN_ID);
                mimetype = cursor.getString(DataQuery.COLUMN_MIMETYPE);
                currServerId = cursor.getString(DataQuery.COLUMN_SERVER_ID);
                // Same rule as getContact: the last non-null SOURCE_ID read becomes the contact's
                // server id.
                if (null != currServerId)
                    serverId = currServerId;
                dataUri = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, dataId);
                if (mimetype.equals(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)) {
                    potentialName = new RawContact.RawName(cursor.getString(DataQuery.COLUMN_GIVEN_NAME),
                            cursor.getString(DataQuery.COLUMN_FAMILY_NAME),
                            cursor.getString(DataQuery.COLUMN_MIDDLE_NAME),
                            cursor.getString(DataQuery.COLUMN_NAME_PREFIX),
                            cursor.getString(DataQuery.COLUMN_NAME_SUFFIX),
                            cursor.getString(DataQuery.COLUMN_FULL_NAME));
                    // Each name row overwrites the previous one, so with several name rows the
                    // last in cursor order is kept.
                    name = potentialName;
                } else if (mimetype.equals(ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE)) {
                    potentialNick = cursor.getString(DataQuery.COLUMN_NICK_NAME);
                    nickname = potentialNick;
                } else if (mimetype.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)) {
                    type = cursor.getInt(DataQuery.COLUMN_PHONE_TYPE);
                    // The stored label is passed through unchanged; unlike getContact, no
                    // getTypeLabel conversion is applied here.
                    typeLabel = cursor.getString(DataQuery.COLUMN_PHONE_LABEL);
                    value = cursor.getString(DataQuery.COLUMN_PHONE_NUMBER);
                    phone = new RawContact.RawPhone(type, typeLabel, value);
                    phones.add(phone);
                } else if (mimetype.equals(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)) {
                    type = cursor.getInt(DataQuery.COLUMN_EMAIL_TYPE);
                    typeLabel = cursor.getString(DataQuery.COLUMN_EMAIL_LABEL);
                    value = cursor.getString(DataQuery.COLUMN_EMAIL_ADDRESS);
                    email = new RawContact.RawEmail(type, typeLabel, value);
                    emails.add(email);
                } else if (mimetype.equals(ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)) {
                    // All four organization fields are overwritten from each organization row.
                    // With two such rows, the second row's values win, nulls included.
                    company = cursor.getString(DataQuery.COLUMN_COMPANY_NAME);
                    job = cursor.getString(DataQuery.COLUMN_COMPANY_JOB_TITLE);
                    department = cursor.getString(DataQuery.COLUMN_COMPANY_DEPARTMENT);
                    location = cursor.getString(DataQuery.COLUMN_COMPANY_LOCATION);
                } else if (mimetype.equals(ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE)) {
                    potentialComments = cursor.getString(DataQuery.COLUMN_COMMENTS);
                    comments = potentialComments;
                } else if (mimetype.equals(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)) {
                    type = cursor.getInt(DataQuery.COLUMN_ADDRESS_TYPE);
                    typeLabel = cursor.getString(DataQuery.COLUMN_ADDRESS_LABEL);
                    address = new RawContact.RawAddress(type, typeLabel,
                            cursor.getString(DataQuery.COLUMN_ADDRESS_STREET),
                            cursor.getString(DataQuery.COLUMN_ADDRESS_CITY),
                            cursor.getString(DataQuery.COLUMN_ADDRESS_REGION),
                            cursor.getString(DataQuery.COLUMN_ADDRESS_POSTCODE),
                            cursor.getString(DataQuery.COLUMN_ADDRESS_COUNTRY));
                    addresses.add(address);
                } else if (mimetype.equals(ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE)) {
                    type = cursor.getInt(DataQuery.COLUMN_EVENT_TYPE);
                    typeLabel = cursor.getString(DataQuery.COLUMN_EVENT_LABEL);
                    value = cursor.getString(DataQuery.COLUMN_EVENT_DATE);
                    event = new RawContact.RawEvent(type, typeLabel, value);
                    events.add(event);
                } else if (mimetype.equals(ContactsContract.CommonDataKinds.Relation.CONTENT_ITEM_TYPE)) {
                    type = cursor.getInt(DataQuery.COLUMN_RELATION_TYPE);
                    typeLabel = cursor.getString(DataQuery.COLUMN_RELATION_LABEL);
                    value = cursor.getString(DataQuery.COLUMN_RELATION_PERSON);
                    relation = new RawContact.RawRelation(type, typeLabel, value);
                    relations.add(relation);
                } else if (mimetype.equals(ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE)) {
                    type = cursor.getInt(DataQuery.COLUMN_SITE_TYPE);
                    typeLabel = cursor.getString(DataQuery.COLUMN_SITE_LABEL);
                    value = cursor.getString(DataQuery.COLUMN_SITE_ADDRESS);
                    website = new RawContact.RawSite(type, typeLabel, value);
                    sites.add(website);
                } else if (mimetype.equals("vnd.dalvavik.cursor.item/category")) {
                    category = cursor.getString(DataQuery.COLUMN_CATEGORY);
                    categories.add(category);
                } else if (mimetype.equals("vnd.dalvavik.cursor.item/custom")) {
                    typeLabel = cursor.getString(DataQuery.COLUMN_CUSTOM_LABEL);
                    value = cursor.getString(DataQuery.COLUMN_CUSTOM_TEXT);
                    custom = new RawContact.RawCustom(typeLabel, value);
                    customFields.add(custom);
                } else if (mimetype.equals(ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)) {
                    potentialPhoto = cursor.getBlob(DataQuery.COLUMN_PHOTO);
                    // As with the other single-valued kinds, the last photo row read replaces any
                    // earlier one.
                    photo = potentialPhoto;
                }
            }
        } finally {
            cursor.close();
        }
        // The contact keeps the raw id it was loaded from, which lets a later update address the
        // same raw row.
        return RawContact.create(name, nickname, phones, emails, company, job, department, location, addresses, comments, events, relations, sites, customFields, categories, photo, rawContactId, serverId);
    }
    /**
     * Queues inserts for a new raw contact in this account, together with its data rows, into
     * batchOperation; nothing is written until the batch executes. The single-valued parts and the
     * group membership are added through one chained builder, and then each list item becomes its
     * own insert. Null lists are skipped, and empty lists add nothing.
     */
    public static void addContact(Context context, String accountName, RawContact rawContact, long groupId, boolean inSync, BatchOperation batchOperation) {
        // The server contact id is passed when the raw contact is created, and again to the
        // profile action below, so both share the same id.
        ContactOperations contactOperations = ContactOperations.createNewContact(context, rawContact.getServerContactId(), accountName, inSync, batchOperation);
        contactOperations.addName(rawContact.getName())
                .addGroupMembership(groupId)
                .addOrganization(rawContact.getCompany(), rawContact.getJobTitle(), rawContact.getDepartment(), rawContact.getLocation())
                .addComments(rawContact.getComments())
                .addNickname(rawContact.getNickname())
                .addPhoto(rawContact.getPhotoData())
                .addProfileAction(rawContact.getServerContactId());
        if (null != rawContact.getEmails()) {
            for (RawContact.RawEmail email : rawContact.getEmails()) {
                contactOperations.addEmail(email);
            }
        }
        if (null != rawContact.getPhones()) {
            for (RawContact.RawPhone phone : rawContact.getPhones()) {
                contactOperations.addPhone(phone);
            }
        }
        if (null != rawContact.getAddresses()) {
            for (RawContact.RawAddress address : rawContact.getAddresses()) {
                contactOperations.addAddress(address);
            }
        }
        if (null != rawContact.getEvents()) {
            for (RawContact.RawEvent event : rawContact.getEvents()) {
                contactOperations.addEvent(event);
            }
        }
        if (null != rawContact.getRelations()) {
            for (RawContact.RawRelation relation : rawContact.getRelations()) {
                contactOperations.addRelation(relation);
            }
        }
        if (null != rawContact.getSites()) {
            for (RawContact.RawSite website : rawContact.getSites()) {
                contactOperations.addSite(website);
            }
        }
        if (null != rawContact.getCustoms()) {
            for (RawContact.RawCustom custom : rawContact.getCustoms()) {
                contactOperations.addCustom(custom);
            }
        }
        if (null != rawContact.getCategories()) {
            for (String category : rawContact.getCategories()) {
                contactOperations.addCategory(category);
            }
        }
    }
    /**
     * Reconciles one existing raw contact's data rows with rawContact by queuing updates, deletes
     * and inserts. Multi-valued kinds are paired by position: each stored row of a kind takes the
     * first remaining item of that kind through remove(0), leftover stored rows are deleted, and
     * items left after the loop are inserted. For example, 3 stored phones and 2 incoming give 2
     * updates and 1 delete; 1 stored phone and 3 incoming give 1 update and 2 inserts.
     */
    public static void updateContact(Context context, final ContentResolver resolver, final RawContact rawContact, boolean updateServer, boolean inSync, long rawContactId, BatchOperation batchOperation) {
        List<RawContact.RawPhone> phones = rawContact.getPhones();
        List<RawContact.RawEmail> emails = rawContact.getEmails();
        List<RawContact.RawAddress> addresses = rawContact.getAddresses();
        List<RawContact.RawEvent> events = rawContact.getEvents();
        List<RawContact.RawRelation> relations = rawContact.getRelations();
        List<RawContact.RawSite> webSites = rawContact.getSites();
        List<RawContact.RawCustom> customFields = rawContact.getCustoms();
        List<String> categories = rawContact.getCategories();
        boolean hasPhoto = false;
        long dataId;
        String mimetype;
        Uri dataUpdateUri;
        RawContact.RawName name;
        String nickname;
        RawContact.RawPhone newPhone, existingPhone;
        RawContact.RawEmail newEmail, existingEmail;
        RawContact.RawAddress newAddress, existingAddress;
        RawContact.RawEvent newEvent, existingEvent;
        RawContact.RawRelation newRelation, existingRelation;
        RawContact.RawSite newSite, existingSite;
        RawContact.RawCustom newCustom, existingCustom;
        String newCategory, existingCategory;
        // Reads the raw contact's current rows with the same projection as the reads, so the same
        // column indexes apply.
        Cursor c = resolver.query(DataQuery.CONTENT_URI, DataQuery.PROJECTION, DataQuery.SELECTION_RAW, new String[] {String.valueOf(rawContactId)}, null);
        // One builder for this raw contact collects every operation of the pass, and all of them
        // go into the caller's batch.
        ContactOperations contactOperations = ContactOperations.updateExistingContact(context, rawContactId, inSync, batchOperation);
        // These flags, together with hasPhoto, record whether an organization, note or photo row
        // already existed. A kind that was absent is added after the loop instead of updated.
        boolean hasCompany = false;
        boolean hasComments = false;
        try {
            while (c.moveToNext()) {
                dataId = c.getLong(DataQuery.COLUMN_ID);
                mimetype = c.getString(DataQuery.COLUMN_MIMETYPE);
                dataUpdateUri = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, dataId);
                if (mimetype.equals(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)) {
                    name = new RawContact.RawName(c.getString(DataQuery.COLUMN_GIVEN_NAME),
                            c.getString(DataQuery.COLUMN_FAMILY_NAME),
                            c.getString(DataQuery.COLUMN_MIDDLE_NAME),
                            c.getString(DataQuery.COLUMN_NAME_PREFIX),
                            c.getString(DataQuery.COLUMN_NAME_SUFFIX),
                            c.getString(DataQuery.COLUMN_FULL_NAME));
                    // The stored name is rebuilt from its row and passed together with the
                    // incoming name. Name and nickname are only updated here; this method has no
                    // path that inserts a missing name or nickname row.
                    contactOperations.updateName(name, rawContact.getName(), dataUpdateUri);
                } else if (mimetype.equals(ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE)) {
                    nickname = c.getString(DataQuery.COLUMN_NICK_NAME);
                    contactOperations.updateNickname(nickname, rawContact.getNickname(), dataUpdateUri);
                } else if (mimetype.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)) {
                    // A null list is treated like an empty one. In both cases the stored phone row
                    // has no partner and its delete is queued.
                    if (null != phones && phones.size() > 0)
                        newPhone = phones.remove(0);
                    else
                        newPhone = null;
                    if (null != newPhone) {
                        // The stored phone is rebuilt from the row so that updatePhone receives
                        // both the old and the new value, along with the row's URI.
                        existingPhone = new RawContact.RawPhone(c.getInt(DataQuery.COLUMN_PHONE_TYPE), c.getString(DataQuery.COLUMN_PHONE_LABEL), c.getString(DataQuery.COLUMN_PHONE_NUMBER));
                        contactOperations.updatePhone(existingPhone, newPhone, dataUpdateUri);
                    } else {
                        contactOperations.delete(dataUpdateUri);
                    }
                } else if (mimetype.equals(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)) {
                    if (null != emails && emails.size() > 0)
                        newEmail = emails.remove(0);
                    else
                        newEmail = null;
                    if (null != newEmail) {
                        existingEmail = new RawContact.RawEmail(c.getInt(DataQuery.COLUMN_EMAIL_TYPE), c.getString(DataQuery.COLUMN_EMAIL_LABEL), c.getString(DataQuery.COLUMN_EMAIL_ADDRESS));
                        contactOperations.updateEmail(existingEmail, newEmail, dataUpdateUri);
                    } else {
                        contactOperations.delete(dataUpdateUri);
                    }
                } else if (mimetype.equals(ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)) {
                    // Each organization row present receives the same incoming values, and both
                    // the stored and the incoming fields are passed to updateOrganization.
                    contactOperations.updateOrganization(c.getString(DataQuery.COLUMN_COMPANY_NAME),
                            c.getString(DataQuery.COLUMN_COMPANY_JOB_TITLE),
                            c.getString(DataQuery.COLUMN_COMPANY_DEPARTMENT),
                            c.getString(DataQuery.COLUMN_COMPANY_LOCATION),
                            rawContact.getCompany(), rawContact.getJobTitle(), rawContact.getDepartment(), rawContact.getLocation(), dataUpdateUri);
                    hasCompany = true;
                } else if (mimetype.equals(ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE)) {
                    // Each stored note row is paired with the single incoming comments value.
                    contactOperations.updateComments(c.getString(DataQuery.COLUMN_COMMENTS), rawContact.getComments(), dataUpdateUri);
                    hasComments = true;
                } else if (mimetype.equals(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)) {
                    if (null != addresses && addresses.size() > 0)
                        newAddress = addresses.remove(0);
                    else
                        newAddress = null;
                    if (null != newAddress) {
                        existingAddress = new RawContact.RawAddress(c.getInt(DataQuery.COLUMN_ADDRESS_TYPE), c.getString(DataQuery.COLUMN_ADDRESS_LABEL),
                                c.getString(DataQuery.COLUMN_ADDRESS_STREET),
                                c.getString(DataQuery.COLUMN_ADDRESS_CITY),
                                c.getString(DataQuery.COLUMN_ADDRESS_REGION),
                                c.getString(DataQuery.COLUMN_ADDRESS_POSTCODE),
                                c.getString(DataQuery.COLUMN_ADDRESS_COUNTRY));
                        contactOperations.updateAddress(existingAddress, newAddress, dataUpdateUri);
                    } else {
                        contactOperations.delete(dataUpdateUri);
                    }
                } else if (mimetype.equals(ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE)) {
                    if (null != events && events.size() > 0)
                        newEvent = events.remove(0);
                    else
                        newEvent = null;
                    if (null != newEvent) {
                        existingEvent = new RawContact.RawEvent(c.getInt(DataQuery.COLUMN_EVENT_TYPE), c.getString(DataQuery.COLUMN_EVENT_LABEL), c.getString(DataQuery.COLUMN_EVENT_DATE));
                        contactOperations.updateEvent(existingEvent, newEvent, dataUpdateUri);
                    } else {
                        contactOperations.delete(dataUpdateUri);
                    }
                } else if (mimetype.equals(ContactsContract.CommonDataKinds.Relation.CONTENT_ITEM_TYPE)) {
                    if (null != relations && relations.size() > 0)
                        newRelation = relations.remove(0);
                    else
                        newRelation = null;
                    if (null != newRelation) {
                        existingRelation = new RawContact.RawRelation(c.getInt(DataQuery.COLUMN_RELATION_TYPE), c.getString(DataQuery.COLUMN_RELATION_LABEL), c.getString(DataQuery.COLUMN_RELATION_PERSON));
                        contactOperations.updateRelation(existingRelation, newRelation, dataUpdateUri);
                    } else {
                        contactOperations.delete(dataUpdateUri);
                    }
                } else if (mimetype.equals(ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE)) {
                    if (null != webSites && webSites.size() > 0)
                        newSite = webSites.remove(0);
                    else
                        newSite = null;
                    if (null != newSite) {
                        existingSite = new RawContact.RawSite(c.getInt(DataQuery.COLUMN_SITE_TYPE), c.getString(DataQuery.COLUMN_SITE_LABEL), c.getString(DataQuery.COLUMN_SITE_ADDRESS));
                        contactOperations.updateSite(existingSite, newSite, dataUpdateUri);
                    } else {
                        contactOperations.delete(dataUpdateUri);
                    }
                } else if (mimetype.equals("vnd.dalvavik.cursor.item/category")) {
                    // Categories are paired by position like the other lists, with the stored text
                    // read from DATA1.
                    if (null != categories && categories.size() > 0)
                        newCategory = categories.remove(0);
                    else
                        newCategory = null;
                    if (null != newCategory) {
                        existingCategory = c.getString(DataQuery.COLUMN_CATEGORY);
                        contactOperations.updateCategory(existingCategory, newCategory, dataUpdateUri);
                    } else {
                        contactOperations.delete(dataUpdateUri);
                    }
                } else if (mimetype.equals("vnd.dalvavik.cursor.item/custom")) {
                    if (null != customFields && customFields.size() > 0)
                        newCustom = customFields.remove(0);
                    else
                        newCustom = null;
                    if (null != newCustom) {
                        existingCustom = new RawContact.RawCustom(c.getString(DataQuery.COLUMN_CUSTOM_LABEL), c.getString(DataQuery.COLUMN_CUSTOM_TEXT));
                        contactOperations.updateCustom(existingCustom, newCustom, dataUpdateUri);
                    } else {
                        contactOperations.delete(dataUpdateUri);
                    }
                } else if (mimetype.equals(ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)) {
                    // Each photo row is updated with the incoming photo bytes, and any existing
                    // photo row blocks the add after the loop.
                    contactOperations.updatePhoto(rawContact.getPhotoData(), dataUpdateUri);
                    hasPhoto = true;
                }
            }
        } finally {
            c.close();
        }
        // After the loop, each list holds only items that had no stored row to pair with, and
        // these become inserts.
        if (null != phones) {
            for (RawContact.RawPhone phone : phones) {
                contactOperations.addPhone(phone);
            }
        }
        if (null != emails) {
            for (RawContact.RawEmail email : emails) {
                contactOperations.addEmail(email);
            }
        }
        if (null != addresses) {
            for (RawContact.RawAddress address : addresses) {
                contactOperations.addAddress(address);
            }
        }
        if (null != events) {
            for (RawContact.RawEvent event : events) {
                contactOperations.addEvent(event);
            }
        }
        if (null != relations) {
            for (RawContact.RawRelation relation : relations) {
                contactOperations.addRelation(relation);
            }
        }
        if (null != webSites) {
            for (RawContact.RawSite site : webSites) {
                contactOperations.addSite(site);
            }
        }
        // An organization is added only when no organization row existed. Otherwise the rows were
        // already updated in the loop.
        if (!hasCompany) {
            contactOperations.addOrganization(rawContact.getCompany(), rawContact.getJobTitle(), rawContact.getDepartment(), rawContact.getLocation());
        }
        // The same rule applies to comments: they are inserted only when the loop found no note
        // row.
        if (!hasComments) {
            contactOperations.addComments(rawContact.getComments());
        }
        if (null != customFields) {
            for (RawContact.RawCustom custom : customFields) {
                contactOperations.addCustom(custom);
            }
        }
        if (null != categories) {
            for (String newCat : categories) {
                contactOperations.addCategory(newCat);
            }
        }
        // A photo is added only when the loop found no photo row.
        if (!hasPhoto) {
            contactOperations.addPhoto(rawContact.getPhotoData());
        }
        // When updateServer is true, the incoming server id is written onto the raw contact row
        // itself. updateContacts passes true only for contacts matched by a local raw id.
        if (updateServer) {
            Uri rawContactUri = ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, rawContactId);
            contactOperations.updateServerId(rawContact.getServerContactId(), rawContactUri);
        }
        String serverId = rawContact.getServerContactId();
        // The profile lookup searches the whole data table for this server id and is not limited
        // to this raw contact. The action is queued only when no such row exists, so repeated
        // syncs do not add it again.
        long profileId = lookupProfile(resolver, serverId);
        if (profileId <= 0L) {
            contactOperations.addProfileAction(serverId);
        }
    }
    /**
     * Queues a delete of the whole raw contact row, addressed by its URI. The delete runs only
     * when the batch executes.
     */
    private static void deleteContact(Context context, long rawContactId, BatchOperation batchOperation) {
        Uri rawContactUri = ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, rawContactId);
        batchOperation.add(ContactOperations.newDeleteCpo(rawContactUri, true, true).build());
    }
    /**
     * Returns the first raw contact id whose SOURCE_ID equals serverContactId, or 0 when there is
     * no match or the cursor is null. updateContacts treats 0 as "no local contact".
     */
    private static long lookupRawContact(ContentResolver resolver, String serverContactId) {
        long rawId = 0;
        Cursor c = resolver.query(UserIdQuery.CONTENT_URI, UserIdQuery.PROJECTION, UserIdQuery.SELECTION, new String[] {serverContactId}, null);
        try {
            if (null != c && c.moveToFirst())
                rawId = c.getLong(UserIdQuery.COLUMN_RAW_CONTACT_ID);
        } finally {
            if (c != null)
                c.close();
        }
        return rawId;
    }
    /**
     * Returns the _id of the first profile data row holding this server id, or 0 when there is
     * none. updateContact adds a profile action when the result is zero or less.
     */
    private static long lookupProfile(ContentResolver resolver, String serverContactId) {
        long profileId = 0;
        Cursor c = resolver.query(ContactsContract.Data.CONTENT_URI, ProfileQuery.PROJECTION, ProfileQuery.SELECTION, new String[] {serverContactId}, null);
        try {
            if (null != c && c.moveToFirst())
                profileId = c.getLong(ProfileQuery.COLUMN_ID);
        } finally {
            if (c != null)
                c.close();
        }
        return profileId;
    }
}
