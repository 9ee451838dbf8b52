/*
 * Backs a dropdown of address suggestions for an autocomplete field. For each non-empty typed
 * text, its filter runs find on the filter's worker thread. find merges prefix matches from the
 * device's contacts with lookup results from the DataService, when one is set. publishResults then
 * swaps in the new list on the UI thread and notifies the view. Each suggestion is shown, and
 * inserted on a pick, as its MailAddress's toString.
 */
package com.dalvavik.mynotes.ui.view.recepient;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.dalvavik.mynotes.data.data.LookupEntry;
import com.dalvavik.mynotes.data.data.MailAddress;
import com.dalvavik.mynotes.data.service.DataService;
import com.dalvavik.mynotes.ui.view.chips.DataServiceSpecifier;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Suggests addresses for the typed text from the phone's contacts and from the desktop agent's
 * directories; a pick is written as "Name" &lt;address&gt;.
 */
public class RecipientAdapter extends BaseAdapter implements Filterable, DataServiceSpecifier {

    private final Context context;
    /**
     * Set through setDataService; while it is null, only the phone's contacts are searched.
     */
    private DataService service;
    /**
     * Replaced as a whole by publishResults, never changed in place; getCount and getItem read it.
     */
    private List<MailAddress> suggestions = new ArrayList<MailAddress>();

    public RecipientAdapter(Context context) {
        this.context = context;
    }

    @Override
    public void setDataService(DataService service) {
        this.service = service;
    }

    @Override
    public int getCount() {
        return suggestions.size();
    }

    @Override
    public MailAddress getItem(int position) {
        return suggestions.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position stands as the id, so ids change whenever a new result list is published.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Each row is the platform's single-line dropdown item, and a recycled view is cast back
        // to that TextView.
        TextView view = (TextView) (convertView != null ? convertView
                : LayoutInflater.from(context).inflate(android.R.layout.simple_dropdown_item_1line, parent, false));
        view.setText(getItem(position).toString());
        return view;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                // Null or empty text leaves values null, which publishResults turns into an empty
                // list, clearing the dropdown.
                if (constraint != null && constraint.length() > 0) {
                    List<MailAddress> found = find(constraint.toString());
                    results.values = found;
                    results.count = found.size();
                }
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                suggestions = results.values != null ? (List<MailAddress>) results.values : new ArrayList<MailAddress>();
                notifyDataSetChanged();
            }

            @Override
            public CharSequence convertResultToString(Object resultValue) {
                // The text inserted into the field on a pick is the same string the row shows.
                return resultValue.toString();
            }
        };
    }

    private List<MailAddress> find(String text) {
        List<MailAddress> found = new ArrayList<MailAddress>();
        try {
            // Finds contacts whose name or address starts with the typed text. For example, "jo"
            // is bound as "jo%" to both LIKE parameters, passed as query arguments rather than
            // joined into the selection.
            Cursor cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                    new String[]{ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.CommonDataKinds.Email.ADDRESS},
                    ContactsContract.Contacts.DISPLAY_NAME + " LIKE ? OR " + ContactsContract.CommonDataKinds.Email.ADDRESS + " LIKE ?",
                    new String[]{text + "%", text + "%"}, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    // Name, then address, in the projection's column order.
                    found.add(new MailAddress(cursor.getString(0), cursor.getString(1)));
                }
                cursor.close();
            }
        } catch (SecurityException e) {
            // no access to the phone's contacts
        }
        // Agent results follow the contacts' results, and entries found by both sources are not
        // merged.
        if (service != null) {
            try {
                // An IOException from the lookup keeps whatever the contacts search already found.
                for (LookupEntry entry : service.lookupAddresses(text)) {
                    found.add(new MailAddress(entry.entry, entry.email));
                }
            } catch (IOException e) {
                // the agent can't be reached: the phone's contacts alone
            }
        }
        return found;
    }
}
