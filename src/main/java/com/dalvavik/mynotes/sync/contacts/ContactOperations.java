/*
 * Turns a raw contact's fields into insert, update and delete operations on the contacts provider
 * and appends them to a shared BatchOperation, which the caller executes later. createNewContact
 * queues the raw contact insert and remembers its index, so each data row added afterwards links
 * to it by back reference; updateExistingContact links rows to a known raw contact id instead.
 * Each field helper packs its columns into ContentValues through values, which yields null for an
 * all-empty field; insert then skips the field and update deletes the row. Operations can carry
 * the sync adapter flag in their URI, and the public methods return this so calls chain.
 */
package com.dalvavik.mynotes.sync.contacts;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import com.dalvavik.mynotes.data.data.RawContact;
import com.dalvavik.mynotes.util.Constants;

import java.util.Arrays;

/**
 * Builds the phone book operations of one raw contact: a new one, whose data rows refer back to
 * its insert, or an existing one, whose rows are added, updated or deleted. Empty values write
 * nothing.
 */
public class ContactOperations {

    private final Context context;
    private final BatchOperation batchOperation;
    /**
     * When true, each URI built here gets the caller-is-sync-adapter query parameter, so the
     * provider records the change as made by the sync adapter and not as a user edit.
     */
    private final boolean inSync;
    /**
     * Zero means a new raw contact whose id is not known yet; insert then uses the back reference
     * instead.
     */
    private final long rawContactId;
    /** The batch index of the new raw contact's insert, which data rows refer back to. */
    private final int backReference;

    private ContactOperations(Context context, long rawContactId, boolean inSync, BatchOperation batchOperation) {
        this.context = context;
        this.rawContactId = rawContactId;
        this.inSync = inSync;
        this.batchOperation = batchOperation;
        // Read before createNewContact adds its raw contact insert, so this equals that insert's
        // index. With 3 operations already queued, the insert lands at index 3 and every data row
        // refers back to 3. For an existing contact the value goes unused.
        this.backReference = batchOperation.size();
    }

    public static ContactOperations createNewContact(Context context, String serverContactId, String accountName, boolean inSync,
                                                     BatchOperation batchOperation) {
        // Id 0 marks the contact as new; the constructor has already read size() before the insert
        // below is added.
        ContactOperations operations = new ContactOperations(context, 0, inSync, batchOperation);
        // Yield is allowed before the raw contact insert but not before its data rows, which
        // insert builds with false, so the provider may pause the transaction only between
        // contacts and keeps a contact's rows together.
        batchOperation.add(newInsertCpo(RawContacts.CONTENT_URI, inSync, true)
                .withValue(RawContacts.SOURCE_ID, serverContactId)
                .withValue(RawContacts.ACCOUNT_TYPE, Constants.ACCOUNT_TYPE)
                .withValue(RawContacts.ACCOUNT_NAME, accountName).build());
        return operations;
    }

    public static ContactOperations updateExistingContact(Context context, long rawContactId, boolean inSync,
                                                          BatchOperation batchOperation) {
        return new ContactOperations(context, rawContactId, inSync, batchOperation);
    }

    public static ContentProviderOperation.Builder newInsertCpo(Uri uri, boolean isSyncOperation, boolean isYieldAllowed) {
        return ContentProviderOperation.newInsert(syncUri(uri, isSyncOperation)).withYieldAllowed(isYieldAllowed);
    }

    public static ContentProviderOperation.Builder newUpdateCpo(Uri uri, boolean isSyncOperation, boolean isYieldAllowed) {
        return ContentProviderOperation.newUpdate(syncUri(uri, isSyncOperation)).withYieldAllowed(isYieldAllowed);
    }

    public static ContentProviderOperation.Builder newDeleteCpo(Uri uri, boolean isSyncOperation, boolean isYieldAllowed) {
        return ContentProviderOperation.newDelete(syncUri(uri, isSyncOperation)).withYieldAllowed(isYieldAllowed);
    }

    private static Uri syncUri(Uri uri, boolean isSyncOperation) {
        return isSyncOperation ? uri.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build() : uri;
    }

    /**
     * The values of a data row; null when every value is empty.
     */
    private static ContentValues values(String mimeType, Object... columnsAndValues) {
        ContentValues values = new ContentValues();
        boolean empty = true;
        // Arguments alternate column name and value, so their count must be even and each name a
        // String; an odd count throws ArrayIndexOutOfBoundsException on the last pair. Null values
        // are skipped, so their columns are left out of the row.
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            Object value = columnsAndValues[i + 1];
            // A byte array counts as content even when it has length zero.
            if (value instanceof byte[]) {
                values.put((String) columnsAndValues[i], (byte[]) value);
                empty = false;
            } else if (value instanceof Integer) {
                // An Integer is stored but leaves empty unchanged, so a row whose only non-null
                // values are Integers, such as a type code with no number or label, still yields
                // null.
                values.put((String) columnsAndValues[i], (Integer) value);
            } else if (value != null) {
                values.put((String) columnsAndValues[i], value.toString());
                // Any other non-null value is stored as its string. The row becomes non-empty once
                // one such string has a length above zero.
                empty &= TextUtils.isEmpty(value.toString());
            }
        }
        if (empty) {
            return null;
        }
        // The mimetype is added only after the emptiness check, so it never counts as content.
        values.put(Data.MIMETYPE, mimeType);
        return values;
    }

    private ContactOperations insert(ContentValues values) {
        if (values != null) {
            ContentProviderOperation.Builder builder = newInsertCpo(Data.CONTENT_URI, inSync, false).withValues(values);
            // A new contact's row gets RAW_CONTACT_ID from the result of the insert at
            // backReference when the batch is applied. The row must therefore be applied in the
            // same execute as that insert.
            if (rawContactId == 0) {
                builder.withValueBackReference(Data.RAW_CONTACT_ID, backReference);
            } else {
                builder.withValue(Data.RAW_CONTACT_ID, rawContactId);
            }
            batchOperation.add(builder.build());
        }
        // A null values, from an all-empty field, queues nothing.
        return this;
    }

    /**
     * Writes the new values over the row, deletes the row when they are empty, and leaves it
     * when they are the existing ones.
     */
    private ContactOperations update(Object existing, Object changed, ContentValues values, Uri uri) {
        // The row is left alone when existing equals changed, or when both are byte arrays with
        // equal content. A null existing never matches, so the row is then written or, with empty
        // values, deleted. updateOrganization passes two Lists, which compare element by element.
        if (existing != null && existing.equals(changed) || (existing instanceof byte[] && Arrays.equals((byte[]) existing, (byte[]) changed))) {
            return this;
        }
        // Empty new values mean the field was cleared, so the row itself is deleted and not
        // written with blanks.
        if (values == null) {
            return delete(uri);
        }
        // The existing row keeps its mimetype; only the data columns are overwritten.
        values.remove(Data.MIMETYPE);
        // Null fields were left out by values, so their columns keep what the row held before.
        batchOperation.add(newUpdateCpo(uri, inSync, true).withValues(values).build());
        return this;
    }

    private static ContentValues name(RawContact.RawName name) {
        return name == null ? null : values(CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
                CommonDataKinds.StructuredName.DISPLAY_NAME, name.getFullName(),
                CommonDataKinds.StructuredName.GIVEN_NAME, name.getGivenName(),
                CommonDataKinds.StructuredName.FAMILY_NAME, name.getFamilyName(),
                CommonDataKinds.StructuredName.PREFIX, name.getPrefix(),
                CommonDataKinds.StructuredName.MIDDLE_NAME, name.getMiddleName(),
                CommonDataKinds.StructuredName.SUFFIX, name.getSuffix());
    }

    private static ContentValues organization(String company, String jobTitle, String department, String location) {
        return values(CommonDataKinds.Organization.CONTENT_ITEM_TYPE, CommonDataKinds.Organization.COMPANY, company,
                CommonDataKinds.Organization.TITLE, jobTitle, CommonDataKinds.Organization.DEPARTMENT, department,
                CommonDataKinds.Organization.OFFICE_LOCATION, location);
    }

    private static ContentValues phone(RawContact.RawPhone phone) {
        return phone == null ? null : values(CommonDataKinds.Phone.CONTENT_ITEM_TYPE, CommonDataKinds.Phone.NUMBER, phone.getPhone(),
                CommonDataKinds.Phone.TYPE, phone.getType(), CommonDataKinds.Phone.LABEL, phone.getLabel());
    }

    /**
     * The assistant's address has no e-mail type of its own: it is a custom one so labelled.
     */
    private static ContentValues email(RawContact.RawEmail email) {
        if (email == null) {
            return null;
        }
        boolean assistant = email.getType() == RawContact.RawEmail.TYPE_ASSISTANT;
        return values(CommonDataKinds.Email.CONTENT_ITEM_TYPE, CommonDataKinds.Email.ADDRESS, email.getEmail(),
                CommonDataKinds.Email.TYPE, assistant ? CommonDataKinds.Email.TYPE_CUSTOM : email.getType(),
                CommonDataKinds.Email.LABEL, assistant ? "Assistant" : email.getLabel());
    }

    private static ContentValues address(RawContact.RawAddress address) {
        return address == null ? null : values(CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE,
                CommonDataKinds.StructuredPostal.STREET, address.getStreet(), CommonDataKinds.StructuredPostal.CITY, address.getCity(),
                CommonDataKinds.StructuredPostal.REGION, address.getRegion(),
                CommonDataKinds.StructuredPostal.POSTCODE, address.getPostcode(),
                CommonDataKinds.StructuredPostal.COUNTRY, address.getCountry(),
                CommonDataKinds.StructuredPostal.TYPE, address.getType(), CommonDataKinds.StructuredPostal.LABEL, address.getLabel());
    }

    private static ContentValues event(RawContact.RawEvent event) {
        return event == null ? null : values(CommonDataKinds.Event.CONTENT_ITEM_TYPE, CommonDataKinds.Event.START_DATE, event.getDate(),
                CommonDataKinds.Event.TYPE, event.getType(), CommonDataKinds.Event.LABEL, event.getLabel());
    }

    private static ContentValues relation(RawContact.RawRelation relation) {
        return relation == null ? null : values(CommonDataKinds.Relation.CONTENT_ITEM_TYPE, CommonDataKinds.Relation.NAME, relation.getName(),
                CommonDataKinds.Relation.TYPE, relation.getType(), CommonDataKinds.Relation.LABEL, relation.getLabel());
    }

    private static ContentValues site(RawContact.RawSite site) {
        return site == null ? null : values(CommonDataKinds.Website.CONTENT_ITEM_TYPE, CommonDataKinds.Website.URL, site.getUrl(),
                CommonDataKinds.Website.TYPE, site.getType(), CommonDataKinds.Website.LABEL, site.getLabel());
    }

    private static ContentValues custom(RawContact.RawCustom custom) {
        return custom == null ? null : values(Constants.CUSTOM_ITEM_TYPE, Data.DATA1, custom.getText(), Data.DATA3, custom.getLabel());
    }

    private static ContentValues category(String category) {
        // No null check is needed: values skips a null category and then returns null.
        return values(Constants.CATEGORY_ITEM_TYPE, Data.DATA1, category);
    }

    private static ContentValues photo(byte[] photo) {
        // Zero-length photos count as none here, because values would count any byte array as
        // content.
        return photo == null || photo.length == 0 ? null
                : values(CommonDataKinds.Photo.CONTENT_ITEM_TYPE, CommonDataKinds.Photo.PHOTO, photo);
    }

    public ContactOperations addName(RawContact.RawName name) {
        return insert(name(name));
    }

    public ContactOperations addGroupMembership(long groupId) {
        return insert(values(CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE,
                CommonDataKinds.GroupMembership.GROUP_ROW_ID, String.valueOf(groupId)));
    }

    public ContactOperations addOrganization(String company, String jobTitle, String department, String location) {
        return insert(organization(company, jobTitle, department, location));
    }

    public ContactOperations addComments(String comments) {
        return insert(values(CommonDataKinds.Note.CONTENT_ITEM_TYPE, CommonDataKinds.Note.NOTE, comments));
    }

    public ContactOperations addNickname(String nickname) {
        return insert(values(CommonDataKinds.Nickname.CONTENT_ITEM_TYPE, CommonDataKinds.Nickname.NAME, nickname));
    }

    public ContactOperations addPhoto(byte[] photo) {
        return insert(photo(photo));
    }

    public ContactOperations addEmail(RawContact.RawEmail email) {
        return insert(email(email));
    }

    public ContactOperations addPhone(RawContact.RawPhone phone) {
        return insert(phone(phone));
    }

    public ContactOperations addAddress(RawContact.RawAddress address) {
        return insert(address(address));
    }

    public ContactOperations addEvent(RawContact.RawEvent event) {
        return insert(event(event));
    }

    public ContactOperations addRelation(RawContact.RawRelation relation) {
        return insert(relation(relation));
    }

    public ContactOperations addSite(RawContact.RawSite site) {
        return insert(site(site));
    }

    public ContactOperations addCustom(RawContact.RawCustom custom) {
        return insert(custom(custom));
    }

    public ContactOperations addCategory(String category) {
        return insert(category(category));
    }

    /**
     * The row the phone's Contacts app shows as "view in MyNotes", opening ContactViewActivity.
     */
    public ContactOperations addProfileAction(String serverContactId) {
        // The row is inserted even with an empty serverContactId, as long as either resource
        // string is non-empty.
        return insert(values(Constants.CONTACTS_MIME_PROFILE, Constants.CONTACTS_DATA_PID, serverContactId,
                Constants.CONTACTS_DATA_SUMMARY, context.getString(com.dalvavik.mynotes.R.string.app_name),
                Constants.CONTACTS_DATA_DETAIL, context.getString(com.dalvavik.mynotes.R.string.contacts_profile_detail)));
    }

    public ContactOperations updateName(RawContact.RawName existing, RawContact.RawName name, Uri uri) {
        return update(existing, name, name(name), uri);
    }

    public ContactOperations updateNickname(String existing, String nickname, Uri uri) {
        return update(existing, nickname, values(CommonDataKinds.Nickname.CONTENT_ITEM_TYPE, CommonDataKinds.Nickname.NAME, nickname), uri);
    }

    public ContactOperations updatePhone(RawContact.RawPhone existing, RawContact.RawPhone phone, Uri uri) {
        return update(existing, phone, phone(phone), uri);
    }

    public ContactOperations updateEmail(RawContact.RawEmail existing, RawContact.RawEmail email, Uri uri) {
        return update(existing, email, email(email), uri);
    }

    public ContactOperations updateOrganization(String company, String jobTitle, String department, String location,
                                                String newCompany, String newJobTitle, String newDepartment, String newLocation, Uri uri) {
        // The four fields are compared as lists, so a change in any one of them, say only the
        // department, rewrites the row from the four new values.
        return update(Arrays.asList(company, jobTitle, department, location), Arrays.asList(newCompany, newJobTitle, newDepartment, newLocation),
                organization(newCompany, newJobTitle, newDepartment, newLocation), uri);
    }

    public ContactOperations updateComments(String existing, String comments, Uri uri) {
        return update(existing, comments, values(CommonDataKinds.Note.CONTENT_ITEM_TYPE, CommonDataKinds.Note.NOTE, comments), uri);
    }

    public ContactOperations updateAddress(RawContact.RawAddress existing, RawContact.RawAddress address, Uri uri) {
        return update(existing, address, address(address), uri);
    }

    public ContactOperations updateEvent(RawContact.RawEvent existing, RawContact.RawEvent event, Uri uri) {
        return update(existing, event, event(event), uri);
    }

    public ContactOperations updateRelation(RawContact.RawRelation existing, RawContact.RawRelation relation, Uri uri) {
        return update(existing, relation, relation(relation), uri);
    }

    public ContactOperations updateSite(RawContact.RawSite existing, RawContact.RawSite site, Uri uri) {
        return update(existing, site, site(site), uri);
    }

    public ContactOperations updateCategory(String existing, String category, Uri uri) {
        return update(existing, category, category(category), uri);
    }

    public ContactOperations updateCustom(RawContact.RawCustom existing, RawContact.RawCustom custom, Uri uri) {
        return update(existing, custom, custom(custom), uri);
    }

    public ContactOperations updatePhoto(byte[] photo, Uri uri) {
        // No existing value is passed, so each call rewrites the photo row, or deletes it when the
        // new photo is null or empty.
        return update(null, photo, photo(photo), uri);
    }

    public ContactOperations delete(Uri uri) {
        // Delete operations carry the same sync flag and allow a yield before them.
        batchOperation.add(newDeleteCpo(uri, inSync, true).build());
        return this;
    }

    public ContactOperations updateServerId(String serverId, Uri rawContactUri) {
        // Only SOURCE_ID is set on the raw contact at rawContactUri; its data rows are untouched.
        batchOperation.add(newUpdateCpo(rawContactUri, inSync, true).withValue(RawContacts.SOURCE_ID, serverId).build());
        return this;
    }
}
