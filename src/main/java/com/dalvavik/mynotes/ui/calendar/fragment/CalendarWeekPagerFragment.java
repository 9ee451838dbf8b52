package com.dalvavik.mynotes.ui.calendar.fragment;

import android.os.Bundle;

import java.util.Calendar;

public class CalendarWeekPagerFragment extends CalendarPagerFragment {

	@Override
	protected CalendarListBaseFragment getFragment() {
		
		CalendarListBaseFragment f = new CalendarWeekFragment();
		// Each page gets its own copy of the pager's arguments, so pages do not share one Bundle.
		f.setArguments(new Bundle(this.getArguments()));
		
		return f;
	}

	@Override
	protected long getFragmentDate(long start, int position) {
		// Each page is one calendar week in local time, so a daylight-saving change keeps the
		// page date at the same local time of day. getPeriodStartEndDate
		// snaps it back to the week start.
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(start);
		c.add(Calendar.WEEK_OF_YEAR, position);
		return c.getTimeInMillis();
	}
}
