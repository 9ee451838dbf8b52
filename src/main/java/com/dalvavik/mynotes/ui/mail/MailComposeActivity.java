package com.dalvavik.mynotes.ui.mail;

import android.support.v4.app.Fragment;

import com.dalvavik.mynotes.ui.mail.fragment.MailComposeFragment;
import com.dalvavik.mynotes.ui.base.HostActivity;

/**
 * Writes a new mail, a reply or a forward, or reopens a draft.
 */
public class MailComposeActivity extends HostActivity {

    @Override
    protected Fragment createFragment() {
        return new MailComposeFragment();
    }
}
