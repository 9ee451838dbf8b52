/*
 * Supplies day-sized pages to the pager base: each page is a new CalendarDayFragment given a copy
 * of this fragment's arguments, and a page's date is the base date moved by whole calendar
 * days.
 */
package com.dalvavik.mynotes.ui.calendar.fragment;

import android.os.Bundle;

import java.util.Calendar;

public class CalendarDayPagerFragment extends CalendarPagerFragment {

    @Override
    protected CalendarListBaseFragment getFragment() {
        CalendarListBaseFragment fragment = new CalendarDayFragment();

        Bundle args = new Bundle(getArguments());
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    protected long getFragmentDate(long baseDate, int positionsDelta) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(baseDate);
        calendar.add(Calendar.DAY_OF_YEAR, positionsDelta);
        return calendar.getTimeInMillis();
    }

}
