package com.dalvavik.mynotes.ui.contacts;

import android.support.v4.app.Fragment;

import com.dalvavik.mynotes.ui.contacts.fragment.ContactViewFragment;
import com.dalvavik.mynotes.ui.base.HostActivity;

/**
 * One contact, given as contactId, contactRaw or the phone book's data uri.
 */
public class ContactViewActivity extends HostActivity {

    @Override
    protected Fragment createFragment() {
        return new ContactViewFragment();
    }
}
