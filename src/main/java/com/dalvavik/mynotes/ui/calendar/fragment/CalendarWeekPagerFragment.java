package com.dalvavik.mynotes.ui.calendar.fragment;

import android.os.Bundle;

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
		// Each page is one week of fixed milliseconds (604,800,000). Across a daylight-saving
		// change, a page date can land an hour away from local midnight. getPeriodStartEndDate
		// snaps it back to the week start.
		return start + (position * 1000L * 60 * 60 * 24 * 7);
	}
}
