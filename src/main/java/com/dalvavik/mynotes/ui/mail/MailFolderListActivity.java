/*
 * Mail form of the folder list screen: plugs in the mail folder fragment and labels the action bar
 * with a mailboxes title over the database title.
 */
package com.dalvavik.mynotes.ui.mail;

import android.os.Bundle;

import com.dalvavik.mynotes.R;
import com.dalvavik.mynotes.ui.FolderListActivity;
import com.dalvavik.mynotes.ui.fragment.FolderListFragment;
import com.dalvavik.mynotes.ui.mail.fragment.MailFolderListFragment;

public class MailFolderListActivity extends FolderListActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setTitle(R.string.mail_folder_mailboxes);
        // lotusDb is inherited state and is read only after super.onCreate has run.
        getSupportActionBar().setSubtitle(lotusDb.getTitle());
    }

    @Override
    protected FolderListFragment getFragment() {
        return new MailFolderListFragment();
    }
}
