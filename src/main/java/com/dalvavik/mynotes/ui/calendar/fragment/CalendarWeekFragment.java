/*
 * Shows one seven-day week of calendar entries in a WeekView and hands entry clicks to
 * entryClicked along with the instance date. The inherited startDate positions the view.
 * getPeriodStartEndDate gives the week's bounds. changeCursor turns each cursor row into a
 * CalendarEntry in the shared items list and hands that list to the view. The view may not exist
 * yet when the date or cursor changes, so onViewCreated applies whatever state has built up by
 * then.
 */
package com.dalvavik.mynotes.ui.calendar.fragment;

import android.database.Cursor;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalvavik.mynotes.R;
import com.dalvavik.mynotes.data.data.CalendarEntry;
import com.dalvavik.mynotes.ui.view.calendar.WeekView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class CalendarWeekFragment extends CalendarListBaseFragment {

	private WeekView weekView;
	
	/**
	 * The same list instance is given to the WeekView, then cleared and refilled in place by
	 * changeCursor.
	 */
	private List<CalendarEntry> items = new ArrayList<CalendarEntry>();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View rootView = inflater.inflate(R.layout.calendar_list_week_fragment, container, false);
		
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		this.weekView = (WeekView) view.findViewById(R.id.week_view);
		// Applies a date that selectedDateChanged may have set before the view existed.
		this.weekView.setStartTime(this.startDate.getTime());
		this.weekView.setEntries(this.items);
		this.weekView.setDaysShow(7);
		
		this.weekView.setOnItemClickListener(new WeekView.OnItemClickListener() {
			
			@Override
			public void onItemClick(CalendarEntry item, String instanceDate) {
				entryClicked(item.getUnid(), instanceDate);
			}
		});
	}

	@Override
	public void selectedDateChanged(Date date) {
		super.selectedDateChanged(date);
		
		// Before onViewCreated there is no view; the superclass still records the date, and
		// onViewCreated picks it up.
		if (this.weekView != null) {
			this.weekView.setStartTime(this.startDate.getTime());
		}
	}

	@Override
	protected Pair<Date, Date> getPeriodStartEndDate(Date baseDate) {

		Calendar cal = Calendar.getInstance();
		cal.setTime(baseDate);
		// Truncates to local midnight, then moves to the locale's first weekday. For example, with
		// Monday first, Wednesday 14:30 becomes Monday 00:00.
		cal.set(Calendar.MILLISECOND, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());
		Date startDate = cal.getTime();
		
		Calendar endCal = Calendar.getInstance();
		endCal.setTime(baseDate);
		endCal.set(Calendar.MILLISECOND, 0);
		endCal.set(Calendar.SECOND, 0);
		endCal.set(Calendar.MINUTE, 0);
		endCal.set(Calendar.HOUR_OF_DAY, 0);
		endCal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());
    	// End is exactly seven calendar days after the start, for example the following Monday
    	// 00:00.
    	endCal.add(Calendar.DAY_OF_YEAR, 7);
		Date endDate = endCal.getTime();

		return new Pair<Date, Date>(startDate, endDate);
	}

	@Override
	protected void changeCursor(Cursor cursor) {
		
		// A null cursor leaves the list empty, which clears the view's entries.
		this.items.clear();
		if (cursor != null) {
			
			// On an empty cursor moveToFirst leaves isAfterLast true, so the loop adds nothing.
			cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
            	this.items.add(CalendarEntry.build(cursor));
            	cursor.moveToNext();
            }
		}
		
		if (this.weekView != null) {
			this.weekView.setEntries(this.items);
		}
	}

}
