/*
 * Returns a new NotebookSearchFragment from createFragment, the one hook it overrides on its
 * HostActivity base.
 */
package com.dalvavik.mynotes.ui.notebook;

import android.support.v4.app.Fragment;

import com.dalvavik.mynotes.ui.notebook.fragment.NotebookSearchFragment;
import com.dalvavik.mynotes.ui.base.HostActivity;

/**
 * Searches the notebook, on phones.
 */
public class NotebookSearchActivity extends HostActivity {

    @Override
    protected Fragment createFragment() {
        return new NotebookSearchFragment();
    }
}
