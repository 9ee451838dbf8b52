package com.dalvavik.mynotes.ui.notebook;

import android.support.v4.app.Fragment;

import com.dalvavik.mynotes.ui.notebook.fragment.NoteComposeFragment;
import com.dalvavik.mynotes.ui.base.HostActivity;

/**
 * Writes a new note in a folder, or edits one.
 */
public class NoteComposeActivity extends HostActivity {

    @Override
    protected Fragment createFragment() {
        return new NoteComposeFragment();
    }
}
