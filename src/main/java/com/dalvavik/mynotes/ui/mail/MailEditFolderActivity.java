/*
 * Supplies the mail-specific folder editing fragment to the shared folder editing activity, which
 * calls getFragment to get its content.
 */
package com.dalvavik.mynotes.ui.mail;

import com.dalvavik.mynotes.ui.EditFolderActivity;
import com.dalvavik.mynotes.ui.fragment.EditFolderFragment;
import com.dalvavik.mynotes.ui.mail.fragment.MailEditFolderFragment;

public class MailEditFolderActivity extends EditFolderActivity {

    @Override
    protected EditFolderFragment getFragment() {
        return new MailEditFolderFragment();
    }
}
