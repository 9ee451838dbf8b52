/*
 * Mail form of the folder editing fragment: tells the shared base which folder list activity
 * belongs to mail folders.
 */
package com.dalvavik.mynotes.ui.mail.fragment;

import com.dalvavik.mynotes.ui.FolderListActivity;
import com.dalvavik.mynotes.ui.fragment.EditFolderFragment;
import com.dalvavik.mynotes.ui.mail.MailFolderListActivity;

public class MailEditFolderFragment extends EditFolderFragment {

    @Override
    protected Class<? extends FolderListActivity> getFolderListActivityClass() {
        return MailFolderListActivity.class;
    }
}
