package com.dalvavik.mynotes.ui;

import android.support.v4.app.Fragment;

import com.dalvavik.mynotes.ui.fragment.EditApplicationFragment;
import com.dalvavik.mynotes.ui.base.HostActivity;

/**
 * Renames a database of the workspace; answers with its id and new name.
 */
public class EditApplicationActivity extends HostActivity {

    @Override
    protected Fragment createFragment() {
        return new EditApplicationFragment();
    }
}
