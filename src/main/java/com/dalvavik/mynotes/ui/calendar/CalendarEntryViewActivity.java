package com.dalvavik.mynotes.ui.calendar;

import android.support.v4.app.Fragment;

import com.dalvavik.mynotes.ui.calendar.fragment.CalendarEntryViewFragment;
import com.dalvavik.mynotes.ui.base.HostActivity;

/**
 * One calendar entry, or one occurrence of a repeating one.
 */
public class CalendarEntryViewActivity extends HostActivity {

    @Override
    protected Fragment createFragment() {
        return new CalendarEntryViewFragment();
    }
}
