package com.dalvavik.mynotes.ui;

import android.support.v4.app.Fragment;

import com.dalvavik.mynotes.ui.base.HostActivity;
import com.dalvavik.mynotes.ui.fragment.FolderListFragment;

/**
 * The folders of a database, to browse or to pick one: a pick answers RESULT_OK with
 * "selectedView", since this screen takes no ChangeViewListener part.
 */
public abstract class FolderListActivity extends HostActivity {

    protected abstract FolderListFragment getFragment();

    @Override
    protected Fragment createFragment() {
        return getFragment();
    }
}
