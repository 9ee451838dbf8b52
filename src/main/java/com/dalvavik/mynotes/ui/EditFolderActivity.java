package com.dalvavik.mynotes.ui;

import android.support.v4.app.Fragment;

import com.dalvavik.mynotes.ui.base.HostActivity;
import com.dalvavik.mynotes.ui.fragment.EditFolderFragment;

/**
 * Creates or renames a folder; answers RESULT_OK with its id, name and position.
 */
public abstract class EditFolderActivity extends HostActivity {

    protected abstract EditFolderFragment getFragment();

    @Override
    protected Fragment createFragment() {
        return getFragment();
    }
}
