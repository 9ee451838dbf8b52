package com.dalvavik.mynotes.ui;

import android.support.v4.app.Fragment;

import com.dalvavik.mynotes.ui.fragment.ConnectDeviceInfoFragment;
import com.dalvavik.mynotes.ui.base.HostActivity;

/**
 * Pairs the device with the desktop agent: the info page first, which hands over to the connect page.
 */
public class ConnectDeviceActivity extends HostActivity {

    @Override
    protected Fragment createFragment() {
        return new ConnectDeviceInfoFragment();
    }
}
