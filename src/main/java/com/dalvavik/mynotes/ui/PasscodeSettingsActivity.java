package com.dalvavik.mynotes.ui;

import android.support.v4.app.Fragment;

import com.dalvavik.mynotes.ui.fragment.PasscodeSettingsFragment;
import com.dalvavik.mynotes.ui.base.HostActivity;

/**
 * Turns the passcode lock on or off, or changes the passcode.
 */
public class PasscodeSettingsActivity extends HostActivity {

    @Override
    protected Fragment createFragment() {
        return new PasscodeSettingsFragment();
    }
}
