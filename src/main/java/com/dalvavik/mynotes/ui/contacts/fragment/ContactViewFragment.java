/*
 * Shows one contact's details and turns taps on them into actions. The contact comes either
 * directly from the arguments or, when absent, from LoadContactTask. That task reads from the
 * server by unid, else locally by raw data row id, else by local contact id. showData fills a
 * header with photo, name and company line, then appends sections of rows to content. Email,
 * phone, address, site and event rows carry their item as a tag for onClick, which starts a mail,
 * dial, map or browser intent; a long press on any row offers to copy its text. On API 23 and up,
 * an email tap first asks for READ_CONTACTS and keeps the item in savedTag until the result
 * arrives.
 */
package com.dalvavik.mynotes.ui.contacts.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvavik.mynotes.R;
import com.dalvavik.mynotes.data.data.RawContact;
import com.dalvavik.mynotes.sync.contacts.ContactManager;
import com.dalvavik.mynotes.ui.base.BaseFragment;
import com.dalvavik.mynotes.util.BackgroundTask;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class ContactViewFragment extends BaseFragment implements View.OnClickListener, View.OnLongClickListener {

    /**
     * Argument key for the contact's server id, used for loading from the server.
     */
    public static final String CONTACT_UNID = "contactUnid";
    public static final String CONTACT_RAW = "contactRaw";
    public static final String CONTACT_ID = "contactId";

    /**
     * Request code that links the permission result to an email tap.
     */
    private static final int REQUEST_CONTACTS_PERMISSIONS = 100;

    private TextView name;
    private TextView company;
    private ImageView avatar;
    private ViewGroup content;
    private View progress;

    private String contactUnid;
    /**
     * -1 means no local raw data row was given; the same sentinel is used for localContactId.
     */
    private long rawDataRowId = -1;
    private long localContactId = -1;

    private RawContact contact;
    /**
     * loading blocks a second task while one runs, and loaded blocks any reload after a success.
     */
    private boolean loading, loaded;

    public ContactViewFragment() {
        // The instance is kept across configuration changes, so contact, loading and loaded keep
        // their values when the activity is recreated.
        setRetainInstance(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        // May be null, in which case the task falls back to the local ids.
        contactUnid = getArguments().getString(ContactViewFragment.CONTACT_UNID);
        Uri data = getArguments().getParcelable("intentData");
        if (data != null) {
            // The row id is the numeric last path segment, so ".../data/42" gives 42. Text that is
            // not a number throws NumberFormatException here.
            rawDataRowId = Integer.valueOf(data.getLastPathSegment());
        }
        contact = (RawContact)getArguments().getSerializable(ContactViewFragment.CONTACT_RAW);
        // Defaults to -1 when the argument is missing.
        localContactId = getArguments().getLong(ContactViewFragment.CONTACT_ID, -1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.contact_view_fragment, null);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        avatar = (ImageView)view.findViewById(R.id.avatar);
        name = (TextView) view.findViewById(R.id.name);
        company = (TextView) view.findViewById(R.id.company);
        content = (ViewGroup) view.findViewById(R.id.content);

        progress = view.findViewById(R.id.progress);

        // A contact passed in the arguments, or kept from an earlier load on the retained
        // instance, is shown at once; otherwise one is loaded.
        if (contact == null) {
            loadData();
        } else {
            showData(contact);
        }
    }

    private synchronized void loadData() {
        // synchronized together with the two flags ensures at most one load starts and none starts
        // after a success.
        if (loading || loaded) return;

        setLoading(true);

        new LoadContactTask(getActivity(), contactUnid, rawDataRowId, localContactId).execute();
    }

    /**
     * Called from the task's onPostExecute on success; it hides the progress view before showing
     * the contact.
     */
    private void updateData(RawContact contact) {
        setLoading(false);

        loaded = true;

        showData(contact);
    }

    private void showData(RawContact contact) {
        // The contact is stored before the activity check, so a later onViewCreated can show it
        // without loading again.
        this.contact = contact;

        Activity activity = getActivity();
        // Without an activity there is nothing to inflate rows with or set a title on, so nothing
        // is drawn.
        if (activity == null) { return; }

        activity.setTitle(contact.getName().getFullName());

        byte[] data = contact.getPhotoData();
        if (data != null) {
            // decodeByteArray returns null for bytes it cannot decode, and that leaves the avatar
            // empty.
            Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
            avatar.setImageBitmap(bmp);
        } else {
            avatar.setVisibility(View.GONE);
        }

        name.setText(contact.getName().getFullName());

        // Company and job title share one line: "Sales" and "Manager" give "Sales - Manager", and
        // only "Manager" gives "Manager". With neither, the line is hidden.
        if (TextUtils.isEmpty(contact.getCompany()) && TextUtils.isEmpty(contact.getJobTitle())) {
            company.setVisibility(View.GONE);
        } else {
            StringBuilder text = new StringBuilder();

            if (!TextUtils.isEmpty(contact.getCompany())) {
                text.append(contact.getCompany());
            }

            if (!TextUtils.isEmpty(contact.getJobTitle())) {
                if (!TextUtils.isEmpty(contact.getCompany())) { text.append(" - "); }

                text.append(contact.getJobTitle());
            }

            company.setText(text.toString());
        }

        // Each section gets its title only when it has at least one row. Rows are appended, so the
        // screen order follows the order of the blocks below.
        if (contact.getEmails() != null && contact.getEmails().size() > 0) {
            View section = View.inflate(activity, R.layout.contact_row_title, null);

            ((TextView)section.findViewById(R.id.title)).setText(R.string.contact_email_title);
            content.addView(section);

            for (RawContact.RawEmail email : contact.getEmails()) {
                View row = View.inflate(activity, R.layout.contact_row_item, null);

                ((TextView)row.findViewById(R.id.label)).setText(RawContact.RawEmail.getLocalizedLabel(activity, email));
                ((TextView)row.findViewById(R.id.text)).setText(email.getEmail());
                // onClick reads this tag to choose the intent; rows without a tag do nothing on a
                // tap.
                row.setTag(email);

                row.setOnClickListener(this);
                row.setOnLongClickListener(this);

                content.addView(row);
            }
        }

        if (contact.getPhones() != null && contact.getPhones().size() > 0) {
            View section = View.inflate(activity, R.layout.contact_row_title, null);

            ((TextView)section.findViewById(R.id.title)).setText(R.string.contact_phone_title);
            content.addView(section);

            for (RawContact.RawPhone phone : contact.getPhones()) {
                View row = View.inflate(activity, R.layout.contact_row_item, null);

                ((TextView)row.findViewById(R.id.label)).setText(RawContact.RawPhone.getLocalizedLabel(activity, phone));
                ((TextView)row.findViewById(R.id.text)).setText(phone.getPhone());
                row.setTag(phone);

                row.setOnClickListener(this);
                row.setOnLongClickListener(this);

                content.addView(row);
            }
        }

        if (contact.getAddresses() != null && contact.getAddresses().size() > 0) {
            View section = View.inflate(activity, R.layout.contact_row_title, null);

            ((TextView)section.findViewById(R.id.title)).setText(R.string.contact_address_title);
            content.addView(section);

            for (RawContact.RawAddress address : contact.getAddresses()) {
                View row = View.inflate(activity, R.layout.contact_row_item, null);

                ((TextView)row.findViewById(R.id.label)).setText(RawContact.RawAddress.getLocalizedLabel(activity, address));
                ((TextView)row.findViewById(R.id.text)).setText(address.getFullAddress());
                row.setTag(address);
                row.setOnClickListener(this);
                row.setOnLongClickListener(this);

                content.addView(row);
            }
        }

        // A single "other" title covers department, location, relations, sites, events and custom
        // fields, and appears if any of them has content.
        if (!TextUtils.isEmpty(contact.getDepartment()) || !TextUtils.isEmpty(contact.getLocation()) ||
                (contact.getRelations() != null && contact.getRelations().size() > 0) ||
                (contact.getSites() != null && contact.getSites().size() > 0) ||
                (contact.getEvents() != null && contact.getEvents().size() > 0) ||
                (contact.getCustoms() != null && contact.getCustoms().size() > 0)) {
            View section = View.inflate(activity, R.layout.contact_row_title, null);
            ((TextView)section.findViewById(R.id.title)).setText(R.string.contact_other_title);
            content.addView(section);
        }

        if (!TextUtils.isEmpty(contact.getDepartment())) {
            View row = View.inflate(activity, R.layout.contact_row_item, null);

            ((TextView)row.findViewById(R.id.label)).setText(R.string.contact_department_label);
            ((TextView)row.findViewById(R.id.text)).setText(contact.getDepartment());

            content.addView(row);
        }
        // The location row has no tag, so a tap returns early in onClick; only the long-press copy
        // applies.
        if (!TextUtils.isEmpty(contact.getLocation())) {
            View row = View.inflate(activity, R.layout.contact_row_item, null);
            ((TextView)row.findViewById(R.id.label)).setText(R.string.contact_location_label);
            ((TextView)row.findViewById(R.id.text)).setText(contact.getLocation());
            row.setOnClickListener(this);
            row.setOnLongClickListener(this);

            content.addView(row);
        }

        if (contact.getRelations() != null && contact.getRelations().size() > 0) {
            // Relations are grouped by label: two relations labelled "Child" named A and B become
            // one row "A, B". A HashMap does not keep label order, so the rows may not follow the
            // source order.
            Map<String, String> relMap = new HashMap<>();

            for (RawContact.RawRelation rel : contact.getRelations()) {
                String value = relMap.get(rel.getLabel());

                if (value == null) {
                    value = rel.getName();
                } else {
                    value += ", " + rel.getName();
                }

                relMap.put(rel.getLabel(), value);
            }

            for (String label : relMap.keySet()) {
                View row = View.inflate(activity, R.layout.contact_row_item, null);
                ((TextView)row.findViewById(R.id.label)).setText(label);
                ((TextView)row.findViewById(R.id.text)).setText(relMap.get(label));
                row.setOnClickListener(this);
                row.setOnLongClickListener(this);

                content.addView(row);
            }
        }

        if (contact.getSites() != null && contact.getSites().size() > 0) {
            for (RawContact.RawSite rel : contact.getSites()) {
                View row = View.inflate(activity, R.layout.contact_row_item, null);
                ((TextView)row.findViewById(R.id.label)).setText(rel.getLabel());
                ((TextView)row.findViewById(R.id.text)).setText(rel.getUrl());
                // The site is tagged, so a tap opens it in a browser.
                row.setTag(rel);
                row.setOnClickListener(this);
                row.setOnLongClickListener(this);

                content.addView(row);
            }
        }

        if (contact.getEvents() != null && contact.getEvents().size() > 0) {
            for (RawContact.RawEvent event : contact.getEvents()) {
                View row = View.inflate(activity, R.layout.contact_row_item, null);
                ((TextView)row.findViewById(R.id.label)).setText(event.getLabel());
                ((TextView)row.findViewById(R.id.text)).setText(event.getDate());
                // onClick has no branch for events, so tapping this row starts nothing.
                row.setTag(event);
                row.setOnClickListener(this);
                row.setOnLongClickListener(this);

                content.addView(row);
            }
        }

        if (contact.getCustoms() != null && contact.getCustoms().size() > 0) {
            for (RawContact.RawCustom custom : contact.getCustoms()) {
                View row = View.inflate(activity, R.layout.contact_row_item, null);
                ((TextView)row.findViewById(R.id.label)).setText(custom.getLabel());
                ((TextView)row.findViewById(R.id.text)).setText(custom.getText());
                row.setOnClickListener(this);
                row.setOnLongClickListener(this);

                content.addView(row);
            }
        }

        if (contact.getCategories() != null && contact.getCategories().size() > 0) {
            View section = View.inflate(activity, R.layout.contact_row_title, null);
            ((TextView)section.findViewById(R.id.title)).setText(R.string.contact_category_title);
            content.addView(section);

            for (String category : contact.getCategories()) {
                View row = View.inflate(activity, R.layout.contact_row_item, null);
                // Categories and the comment have no label, so only the text shows.
                row.findViewById(R.id.label).setVisibility(View.GONE);
                ((TextView)row.findViewById(R.id.text)).setText(category);
                row.setOnClickListener(this);
                row.setOnLongClickListener(this);

                content.addView(row);
            }
        }


        if (!TextUtils.isEmpty(contact.getComments())) {
            View section = View.inflate(activity, R.layout.contact_row_title, null);
            ((TextView)section.findViewById(R.id.title)).setText(R.string.contact_comment_title);
            content.addView(section);

            View row = View.inflate(activity, R.layout.contact_row_item, null);
            row.findViewById(R.id.label).setVisibility(View.GONE);
            ((TextView)row.findViewById(R.id.text)).setText(contact.getComments());
            row.setOnClickListener(this);
            row.setOnLongClickListener(this);

            content.addView(row);
        }
    }

    public boolean checkForContactsPermissions(Context context) {
        // Below API 23 permissions are granted at install, so this returns true there. The
        // short-circuit keeps checkSelfPermission from running on older devices.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || context.checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
    }

    public void requestForContactsPermission(){
        // Does nothing below API 23, where onClick never asks for the permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, REQUEST_CONTACTS_PERMISSIONS);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Any denied entry aborts the email, and so does an empty result array, as when the
        // request is interrupted.
        if (requestCode == REQUEST_CONTACTS_PERMISSIONS && grantResults.length > 0) {
            //Check if all requested permissions has been granted
            for (int result : grantResults) {
                // Any denied entry stops here without sending.
                if (result != PackageManager.PERMISSION_GRANTED) {
                    // Permissions not granted
                    return;
                }
            }
            // Send an email
            RawContact.RawEmail email = (RawContact.RawEmail) savedTag;
            // Uses the email item that onClick stored in savedTag before asking for the
            // permission.
            startActivity(new Intent().setData(Uri.parse("mailto:" + email.getEmail())));
        }
    }

    /**
     * Holds the tapped email item while the permission request is open.
     */
    private Object savedTag;

    @Override
    public void onClick(View view) {
        Object tag = view.getTag();
        // Rows without a tag, such as location, relations, categories and comments, do nothing on
        // a tap.
        if (tag == null) { return; }

        // Any exception, for example ActivityNotFoundException when no app handles the intent, is
        // logged and the tap is ignored.
        try {
            if (tag instanceof RawContact.RawEmail) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !checkForContactsPermissions(getContext())) {
                    // Save what we presume to send
                    savedTag = tag;
                    // Request permissions
                    requestForContactsPermission();
                } else {
                    // Send an email
                    RawContact.RawEmail email = (RawContact.RawEmail) tag;
                    startActivity(new Intent().setData(Uri.parse("mailto:" + email.getEmail())));
                }
            } else if (tag instanceof RawContact.RawPhone) {
                RawContact.RawPhone phone = (RawContact.RawPhone) tag;
                startActivity(new Intent(Intent.ACTION_DIAL).setData(Uri.parse("tel:" + phone.getPhone())));

            } else if (tag instanceof RawContact.RawAddress) {
                RawContact.RawAddress address = (RawContact.RawAddress) tag;
                // "geo:0,0?q=" asks a map app to search for the address; Uri.encode escapes spaces
                // and other reserved characters.
                startActivity(new Intent(Intent.ACTION_VIEW)
                        .setData(Uri.parse("geo:0,0?q=" + Uri.encode(address.getFullAddress()))));

            } else if (tag instanceof RawContact.RawSite) {
                String url = ((RawContact.RawSite) tag).getUrl();

                if (!url.startsWith("http://") && !url.startsWith("https://")) {
                    url = "http://" + url;
                }

                startActivity(new Intent(Intent.ACTION_VIEW)
                        .setData(Uri.parse(url)));
            }
        } catch (Exception ex) {
            Log.d("MyNotes", ex.getLocalizedMessage(), ex);
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    public boolean onLongClick(View view) {
        final Activity activity = getActivity();

        // Every row layout has a text view with this id, including rows whose label is hidden.
        final CharSequence text = ((TextView)view.findViewById(R.id.text)).getText();

        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setMessage(text)
                .setPositiveButton(R.string.copy_clipboard, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Before Honeycomb only the text-based clipboard exists; from Honeycomb
                        // on, the text is stored as plain ClipData with an empty label.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                            ((ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE)).setText(text);
                        } else {
                            ((android.content.ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE))
                                    .setPrimaryClip(ClipData.newPlainText("", text));
                        }
                    }
                })
                .setNegativeButton(R.string.common_cancel, null);

        builder.show();

        // Returning true consumes the long press, so no click follows it.
        return true;
    }

    /**
     * Hides the progress view and passes the exception to showError.
     */
    private void setError(Exception ex) {
        setLoading(false);
        showError(ex);
    }

    private void setLoading(boolean flag) {
        loading = flag;

        // The progress view is visible only while loading.
        progress.setVisibility(flag ? View.VISIBLE : View.GONE);
    }

    /**
     * Chooses one source, in order: the server id, then the raw data row id, then the local
     * contact id. Only the server path can return an IOException; the local paths report a missing
     * contact as a plain Exception.
     */
    private class LoadContactTask extends BackgroundTask<Void, Pair<Exception, RawContact>> {
        private Context context;
        private String serverContactId;
        private long rawDataRowId;
        private long localContactId;

        private LoadContactTask(Context context, String serverContactId, long rawDataRowId, long localContactId) {
            this.context = context;
            this.serverContactId = serverContactId;
            this.rawDataRowId = rawDataRowId;
            this.localContactId = localContactId;
        }

        @Override
        protected String queueId() {
            // With no database the queue id is null; a server id is only of use when lotusDb is
            // set.
            return lotusDb != null ? "contacts:" + lotusDb.getReplicaId() : null;
        }

        @Override
        protected Pair<Exception, RawContact> doInBackground(Void... voids) {
            if (serverContactId != null) {
                try {
                    // Only IOException is caught here; other exceptions pass out of
                    // doInBackground.
                    return new Pair<>(null, service.loadContact(lotusDb, serverContactId));

                } catch (IOException ex) {
                    Log.e("MyNotes", ex.getLocalizedMessage(), ex);
                    return new Pair<>(ex, null);
                }
            } else if (rawDataRowId != -1) {
                RawContact contact = ContactManager.getContactByRawRow(context, rawDataRowId);

                if (contact != null) {
                    return new Pair<>(null, contact);
                } else {
                    return new Pair<>(new Exception("No contact found"), null);
                }
            } else if (localContactId != -1) {
                RawContact contact = ContactManager.getContact(context, localContactId);

                if (contact != null) {
                    return new Pair<>(null, contact);
                } else {
                    return new Pair<>(new Exception("No contact found"), null);
                }
            }

            // Reached when none of the three ids was given, so the pair always carries either an
            // exception or a contact.
            return new Pair<>(new Exception("No contact id"), null);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Pair<Exception, RawContact> data) {
            super.onPostExecute(data);

            // Success marks the fragment loaded and shows the contact; failure clears the loading
            // state and shows the error.
            if (data.first == null) {
                updateData(data.second);
            } else {
                setError(data.first);
            }
        }

        @Override
        protected boolean isNetwork() {
            return true;
        }
    }
}
