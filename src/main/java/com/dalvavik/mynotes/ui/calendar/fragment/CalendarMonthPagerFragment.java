/*
 * Month pages for the pager: each page is a fresh CalendarMonthFragment holding a copy of this
 * fragment's arguments, and page offsets step by whole months.
 */
package com.dalvavik.mynotes.ui.calendar.fragment;

import android.os.Bundle;

import java.util.Calendar;

public class CalendarMonthPagerFragment extends CalendarPagerFragment {
    @Override
    protected CalendarListBaseFragment getFragment() {
        CalendarListBaseFragment fragment = new CalendarMonthFragment();
        Bundle args = new Bundle(getArguments());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected long getFragmentDate(long startDate, int position) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(startDate);
        // Calendar.add clamps the day, so one month after a 31st gives the last day of a shorter
        // month.
        calendar.add(Calendar.MONTH, position);
        return calendar.getTimeInMillis();
    }
}
