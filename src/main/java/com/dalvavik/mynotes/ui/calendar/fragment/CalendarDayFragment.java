/*
 * Shows one day of calendar entries in a WeekView limited to a single day column. The base class
 * works out the period through getPeriodStartEndDate and hands query results to changeCursor,
 * which turns each row into a CalendarEntry in one shared list given to the WeekView. On a date
 * change the base reload runs first, so startDate is already updated when the view's start time is
 * moved. Taps on entries go back through entryClicked to the activity.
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

public class CalendarDayFragment extends CalendarListBaseFragment {

    /**
     * One list instance is shared with the WeekView: changeCursor refills it in place and then
     * passes it again so the view sees the new contents.
     */
    private List<CalendarEntry> items = new ArrayList<>();

    private WeekView weekView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.calendar_list_day_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        weekView = (WeekView) view.findViewById(R.id.week_view);
        // startDate is already set here because super.onViewCreated calls the overridden
        // selectedDateChanged, whose reload fills it while weekView is still null.
        weekView.setStartTime(startDate.getTime());
        weekView.setEntries(items);
        weekView.setDaysShow(1);

        weekView.setOnItemClickListener(new WeekView.OnItemClickListener() {
            @Override
            public void onItemClick(CalendarEntry entry, String date) {
                entryClicked(entry.getUnid(), date);
            }
        });
    }

    @Override
    public void selectedDateChanged(Date date) {
        super.selectedDateChanged(date);

        // weekView is null during the first call, which comes from super.onViewCreated before the
        // view is looked up.
        if (weekView != null)
            weekView.setStartTime(startDate.getTime());
    }

    @Override
    protected Pair<Date, Date> getPeriodStartEndDate(Date date) {
        Calendar startCal = Calendar.getInstance();
        startCal.setTime(date);
        startCal.set(Calendar.MILLISECOND, 0);
        startCal.set(Calendar.SECOND, 0);
        startCal.set(Calendar.MINUTE, 0);
        startCal.set(Calendar.HOUR_OF_DAY, 0);

        Calendar endCal = Calendar.getInstance();
        endCal.setTime(date);
        endCal.set(Calendar.MILLISECOND, 0);
        endCal.set(Calendar.SECOND, 0);
        endCal.set(Calendar.MINUTE, 0);
        endCal.set(Calendar.HOUR_OF_DAY, 0);

        endCal.add(Calendar.DAY_OF_YEAR, 1);

        return new Pair<Date, Date>(startCal.getTime(), endCal.getTime());
    }

    @Override
    protected void changeCursor(Cursor cursor) {
        // The list is cleared even for a null cursor, so a loader reset empties the view.
        items.clear();

        if (cursor != null) {
            // An empty cursor leaves isAfterLast true after moveToFirst, so the loop adds nothing.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                CalendarEntry calendarEntry = CalendarEntry.build(cursor);

                items.add(calendarEntry);

                cursor.moveToNext();
            }
        }

        if (weekView != null)
            weekView.setEntries(items);
    }

}
