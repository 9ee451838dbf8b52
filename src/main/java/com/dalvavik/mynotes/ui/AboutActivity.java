/*
 * Hosts AboutFragment, which HostActivity creates with the launching intent's extras as its
 * arguments.
 */
package com.dalvavik.mynotes.ui;

import android.support.v4.app.Fragment;

import com.dalvavik.mynotes.ui.fragment.AboutFragment;
import com.dalvavik.mynotes.ui.base.HostActivity;

/**
 * The app's version, copyright and links.
 */
public class AboutActivity extends HostActivity {

    @Override
    protected Fragment createFragment() {
        return new AboutFragment();
    }
}
