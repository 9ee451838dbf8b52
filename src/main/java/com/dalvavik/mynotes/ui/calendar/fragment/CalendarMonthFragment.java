/*
 * Shows one month of calendar entries as a grid, plus a list of the selected day's entries.
 * changeCursor turns every row of the cursor it receives into a CalendarEntry and hands the list
 * to MonthView, while getPeriodStartEndDate supplies a whole-week range around the month. The day
 * list uses its own loader, id 3, which selectedDateChanged restarts for a midnight-to-midnight
 * window and onLoadFinished routes to the inner CursorAdapter; other loader ids go to the base
 * class. Clicking a grid day sends that date to the hosting CalendarListActivity, and clicking a
 * list row passes the row's unid and instanceDate to entryClicked.
 */
package com.dalvavik.mynotes.ui.calendar.fragment;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvavik.mynotes.R;
import com.dalvavik.mynotes.data.data.CalendarEntry;
import com.dalvavik.mynotes.ui.calendar.CalendarListActivity;
import com.dalvavik.mynotes.ui.view.calendar.MonthView;
import com.dalvavik.mynotes.ui.view.calendar.Utils;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class CalendarMonthFragment extends CalendarListBaseFragment {

    private static final String START_DATE = "startDate";
    private static final String END_DATE = "endDate";
    /**
     * Entries drawn in the month grid; changeCursor replaces them wholesale, and the list stays
     * empty until the first non-null cursor arrives.
     */
    private List<CalendarEntry> itemsAll = new ArrayList<>();
    private MonthView monthView;
    private CalendarListAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.calendar_list_month_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        monthView = (MonthView) view.findViewById(R.id.month_view);
        // The grid opens on the month of the inherited selectedDate with that day highlighted;
        // itemsAll may still be empty here and is pushed again by changeCursor.
        monthView.setMonth(selectedDate.getTime());
        monthView.setSelectedDate(selectedDate.getTime());
        monthView.setEntries(itemsAll);
        monthView.setOnDateClickedListener(new MonthView.OnDateClickedListener() {
            @Override
            public void onDateClicked(long date) {
                FragmentActivity activity = getActivity();
                // The callback can arrive while the fragment is detached, and calling
                // setSelectedDate on a null activity would throw.
                if (activity == null) {
                    return;
                }
                ((CalendarListActivity) activity).setSelectedDate(new Date(date));
            }
        });
        ListView listView = (ListView) view.findViewById(R.id.list);
        adapter = new CalendarListAdapter(getActivity());
        // The list has no cursor until loader 3 delivers one.
        adapter.changeCursor(null);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // CursorAdapter.getItem returns the shared cursor moved to row i, so both columns
                // are read straight away.
                Cursor cursor = (Cursor) adapter.getItem(i);
                String unid = cursor.getString(cursor.getColumnIndexOrThrow("unid"));
                String instanceDate = cursor.getString(cursor.getColumnIndexOrThrow("instanceDate"));
                entryClicked(unid, instanceDate);
            }
        });
    }

    @Override
    public void selectedDateChanged(Date date) {
        // The grid is updated only once the view exists, but the day-list reload below runs either
        // way.
        super.selectedDateChanged(date);
        if (monthView != null) {
            monthView.setMonth(date.getTime());
            monthView.setSelectedDate(date.getTime());
        }

        // Truncating to local midnight makes the window cover exactly the selected calendar day.
        Calendar calendarStart = Calendar.getInstance();
        calendarStart.setTime(date);
        calendarStart.set(Calendar.MILLISECOND, 0);
        calendarStart.set(Calendar.SECOND, 0);
        calendarStart.set(Calendar.MINUTE, 0);
        calendarStart.set(Calendar.HOUR_OF_DAY, 0);

        Bundle bundle = new Bundle();
        bundle.putLong(START_DATE, calendarStart.getTimeInMillis());
        // Adding one DAY_OF_YEAR rather than 24 hours keeps the end at the next midnight even
        // across a daylight-saving change, so a day starting at 00:00 ends at 00:00 of the
        // following day.
        calendarStart.add(Calendar.DAY_OF_YEAR, 1);
        bundle.putLong(END_DATE, calendarStart.getTimeInMillis());
        // restartLoader drops any load for the previous day and reports back to onLoadFinished
        // with id 3.
        getLoaderManager().restartLoader(3, bundle, this);
        if (adapter != null) {
            // Clearing the list (CursorAdapter closes the old cursor) stops the previous day's
            // rows from showing while the new load runs.
            adapter.changeCursor(null);
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (loader.getId() == 3) {
            adapter.changeCursor(data);
        } else {
            super.onLoadFinished(loader, data);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The day list's cursor is dropped from the adapter so it is no longer used once the
        // loader releases it.
        if (loader.getId() == 3) {
            adapter.changeCursor(null);
        } else {
            super.onLoaderReset(loader);
        }
    }

    // Range spans whole weeks: from the week start containing the 1st of the month
    // to the week start following the month's end.
    @Override
    protected Pair<Date, Date> getPeriodStartEndDate(Date selectedDate) {
        Calendar calendarStart = Calendar.getInstance();
        calendarStart.setTime(selectedDate);
        calendarStart.set(Calendar.MILLISECOND, 0);
        calendarStart.set(Calendar.SECOND, 0);
        calendarStart.set(Calendar.MINUTE, 0);
        calendarStart.set(Calendar.HOUR_OF_DAY, 0);
        calendarStart.set(Calendar.DATE, 1);
        // getTime forces the Calendar to recompute its fields after DATE is set, so the
        // DAY_OF_WEEK set next resolves within the week that contains the 1st rather than the week
        // of the original date.
        calendarStart.getTime();
        // This moves back to the first day of that week; with weeks starting on Sunday and the 1st
        // on a Wednesday, start becomes the Sunday three days earlier.
        calendarStart.set(Calendar.DAY_OF_WEEK, calendarStart.getFirstDayOfWeek());
        Date start = calendarStart.getTime();

        Calendar calendarEnd = Calendar.getInstance();
        calendarEnd.setTime(selectedDate);
        calendarEnd.set(Calendar.MILLISECOND, 0);
        calendarEnd.set(Calendar.SECOND, 0);
        calendarEnd.set(Calendar.MINUTE, 0);
        calendarEnd.set(Calendar.HOUR_OF_DAY, 0);
        calendarEnd.set(Calendar.DATE, 1);
        calendarEnd.add(Calendar.MONTH, 1);
        calendarEnd.getTime();
        // If the next month's 1st already begins a week, it is the exclusive end; otherwise adding
        // 7 days and snapping back to the week's first day gives the next week start. For example,
        // a Saturday 1st with Sunday-first weeks moves to the following Saturday, then back to the
        // Sunday right after the 1st.
        if (calendarEnd.get(Calendar.DAY_OF_WEEK) != calendarEnd.getFirstDayOfWeek()) {
            calendarEnd.add(Calendar.DAY_OF_YEAR, 7);
            calendarEnd.set(Calendar.DAY_OF_WEEK, calendarEnd.getFirstDayOfWeek());
        }

        Date end = calendarEnd.getTime();
        return new Pair<>(start, end);
    }
    @Override
    protected void changeCursor(Cursor cursor) {
        // A null cursor is ignored and leaves the previous entries in the grid.
        if (cursor == null) {
            return;
        }
        itemsAll.clear();
        // On an empty cursor, moveToFirst leaves it after the last row, so the loop adds nothing
        // and the grid is emptied.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            CalendarEntry entry = CalendarEntry.build(cursor);
            itemsAll.add(entry);
            cursor.moveToNext();
        }
        if (monthView != null) {
            monthView.setEntries(itemsAll);
        }
    }

    /**
     * Binds each day-list row: a time range or, for all-day entries, the entry type name, plus the
     * subject and a color swatch.
     */
    private static class CalendarListAdapter extends CursorAdapter {

        private Context context;
        private DateFormat sdf;

        public CalendarListAdapter(Context context) {
            // There is no initial cursor and no auto-requery; the cursor arrives later through
            // changeCursor.
            super(context, null, false);
            this.context = context;
            // Times follow the device's 12- or 24-hour setting.
            sdf = android.text.format.DateFormat.getTimeFormat(context);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
            return LayoutInflater.from(context).inflate(R.layout.calendar_list_item, viewGroup, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            TextView date = (TextView) view.findViewById(R.id.date);
            TextView subject = (TextView) view.findViewById(R.id.subject);
            View color = view.findViewById(R.id.color);

            long rowId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
            String subjectText = cursor.getString(cursor.getColumnIndexOrThrow("data1"));
            String typeText = cursor.getString(cursor.getColumnIndexOrThrow("data2"));
            String startWithAMPMText = cursor.getString(cursor.getColumnIndexOrThrow("data5"));

            String unid = cursor.getString(cursor.getColumnIndexOrThrow("unid"));
            int colorValue = cursor.getInt(cursor.getColumnIndexOrThrow("data19"));
            int confirmStatus = cursor.getInt(cursor.getColumnIndexOrThrow("data23"));
            // Status 2 marks a tentative entry
            if (confirmStatus == 2) {
                colorValue = Utils.getTentativeColorFromColor(colorValue);
            }

            int allDay = cursor.getInt(cursor.getColumnIndexOrThrow("allDay"));
            long startDateTime = cursor.getLong(cursor.getColumnIndexOrThrow("startDate"));
            long endDateTime = 0;
            // A null endDate leaves endDateTime at 0, which below means only the start time is
            // shown.
            if (!cursor.isNull(cursor.getColumnIndexOrThrow("endDate"))) {
                endDateTime = cursor.getLong(cursor.getColumnIndexOrThrow("endDate"));
            }
            String dateText = "";
            if (allDay == 0) {
                dateText = sdf.format(new Date(startDateTime));
                if (endDateTime != 0) {
                    dateText = dateText + " - " + sdf.format(new Date(endDateTime));
                }
            } else {
                // data2 must hold the exact name of a CalendarEntryType constant, since valueOf
                // throws IllegalArgumentException otherwise.
                dateText = com.dalvavik.mynotes.util.Utils.getCalendarEntryTypeDisplayName(context, CalendarEntry.CalendarEntryType.valueOf(typeText));
            }

            date.setText(dateText);
            subject.setText(subjectText);
            color.setBackgroundColor(colorValue);
        }
    }
}
