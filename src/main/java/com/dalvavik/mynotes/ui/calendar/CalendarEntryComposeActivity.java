package com.dalvavik.mynotes.ui.calendar;

import android.support.v4.app.Fragment;

import com.dalvavik.mynotes.ui.calendar.fragment.CalendarEntryComposeFragment;
import com.dalvavik.mynotes.ui.base.HostActivity;

/**
 * Creates or edits a calendar entry; answers RESULT_OK once it is saved.
 */
public class CalendarEntryComposeActivity extends HostActivity {

    @Override
    protected Fragment createFragment() {
        return new CalendarEntryComposeFragment();
    }
}
