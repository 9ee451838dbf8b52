/*
 * Shows calendar entries as a list grouped under day headers, with a "load previous" row at the
 * top and a "load next" row at the bottom. The period is counted in weeks from today's midnight:
 * startOffset weeks back and endOffset weeks ahead, and tapping either end row widens it by one
 * week and calls reload. The loader's cursor reaches the adapter through swapCursor; the adapter
 * shifts positions by one for the top row and gives each entry a category, midnight of its day,
 * from which CategorizedListView builds headers. On a date change the list scrolls to the header
 * before the first entry on or after that date.
 */
package com.dalvavik.mynotes.ui.calendar.fragment;

import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalvavik.mynotes.R;
import com.dalvavik.mynotes.data.data.CalendarEntry;
import com.dalvavik.mynotes.ui.view.CategorizedListView;
import com.dalvavik.mynotes.ui.view.calendar.Utils;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class CalendarListFragment extends CalendarListBaseFragment {

    private CalendarListAdapter adapter;
    private CategorizedListView listView;

    /**
     * Offsets are in weeks. They are written to the saved state, and a fresh start uses 0 back
     * and 1 ahead.
     */
    private int startOffset;
    private int endOffset;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null) {
            startOffset = 0;
            endOffset = 1;
        } else {
            startOffset = savedInstanceState.getInt("startOffset", 0);
            endOffset = savedInstanceState.getInt("endOffset", 1);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt("startOffset", startOffset);
        outState.putInt("endOffset", endOffset);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.calendar_list_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        listView = (CategorizedListView) view.findViewById(R.id.list);

        adapter = new CalendarListAdapter(getActivity());
        listView.setCategorizedAdapter(adapter);
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Returning true consumes long clicks so they have no further effect.
                return true;
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Position 0 is the load-previous row and the last one is the load-next row; each
                // widens the period by one week before reloading.
                if (position == 0) {
                    startOffset++;
                    reload();
                } else if (position == adapter.getCount() - 1) {
                    endOffset++;
                    reload();
                } else {
                    CalendarEntry entry = adapter.getItem(position);
                    String unid = entry.getUnid();

                    entryClicked(unid, entry.getEntryInstanceDate());
                }
            }
        });

        // The adapter did not exist yet when super.onViewCreated computed the period, so its
        // end-row labels are set here.
        Pair<Date, Date> startEndDate = getPeriodStartEndDate(selectedDate);
        adapter.setDates(startEndDate.first, startEndDate.second);
    }

    /**
     * Ignores selectedDate and counts from today's midnight. With offsets 0 and 1 the period is
     * today to the same day next week; after one tap on the previous row it runs from a week
     * before today to a week after.
     */
    @Override
    protected Pair<Date, Date> getPeriodStartEndDate(Date selectedDate) {
        Calendar cal1 = Calendar.getInstance();
        cal1.set(Calendar.HOUR_OF_DAY, 0);
        cal1.set(Calendar.MINUTE, 0);
        cal1.set(Calendar.SECOND, 0);
        cal1.set(Calendar.MILLISECOND, 0);
        cal1.add(Calendar.WEEK_OF_YEAR, -startOffset);

        Date startDate = cal1.getTime();

        // Adding startOffset back returns to today, so the end is always today plus endOffset
        // weeks, whatever startOffset is.
        cal1.add(Calendar.WEEK_OF_YEAR, startOffset);
        cal1.add(Calendar.WEEK_OF_YEAR, endOffset);

        Date endDate = cal1.getTime();

        // Keeps the end-row labels in step with every period change, including changes made
        // through reload.
        if (adapter != null)
            adapter.setDates(startDate, endDate);

        return new Pair<>(startDate, endDate);
    }

    @Override
    public void selectedDateChanged(Date date) {
        super.selectedDateChanged(date);

        if (listView == null)
            return;

        // This is the list's own adapter, which also holds category rows as non-CalendarEntry
        // items, not the adapter field.
        Adapter adapter = listView.getAdapter();

        // scroll to the last category row before the first entry not earlier than the date
        int position = 0;
        // For example, with rows [prev, header A, entry before date, header B, entry on date], the
        // loop stops at the last entry and position is 3.
        int i;
        for (i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof CalendarEntry) {
                if (!((CalendarEntry)item).getEntryStartDate().before(date)) {
                    break;
                }
            } else
                position = i;
        }

        // If every entry is before the date, the list scrolls to the top.
        if (i >= adapter.getCount())
            position = 0;

        // smoothScrollToPositionFromTop exists only from Honeycomb on, so older devices use plain
        // scrolling.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            listView.smoothScrollToPositionFromTop(position, 0);
        else
            listView.smoothScrollToPosition(position);
    }

    @Override
    protected void changeCursor(Cursor cursor) {
        if (adapter != null)
            adapter.swapCursor(cursor);
    }

    /**
     * Row 0 and the last row are the load rows, and entries sit at rows 1 to size, so entry index
     * = position - 1.
     */
    private static class CalendarListAdapter extends BaseAdapter implements CategorizedListView.CategoryAdapter {

        private List<CalendarEntry> items;
        private Context context;
        private DateFormat timeDf;
        private DateFormat df;
        private Date startDate;
        private Date endDate;

        private Cursor cursor;

        public CalendarListAdapter(Context context) {
            this.context = context;

            this.items = new ArrayList<>();

            startDate = new Date();
            endDate = new Date();

            timeDf = android.text.format.DateFormat.getTimeFormat(context);
            df = android.text.format.DateFormat.getMediumDateFormat(context);
        }

        @Override
        public int getCount() {
            // The two extra rows are the load-previous and load-next rows; an empty period still
            // shows both.
            return items.size() + 2;
        }

        @Override
        public CalendarEntry getItem(int position) {
            position--;

            return position >= 0 && position < items.size() ? items.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            position--;

            return position >= 0 && position < items.size() ? items.get(position).getId() : -1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int viewType = getItemViewType(position);

            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(context);

                if (viewType == 0) {
                    convertView = inflater.inflate(R.layout.calendar_list_item, parent, false);
                } else {
                    convertView = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
                }
            }

            if (viewType == 0) {
                // viewType 0 guarantees that position is between 1 and items.size(), so this index
                // is in range.
                CalendarEntry item = items.get(position - 1);

                TextView dateView = (TextView) convertView.findViewById(R.id.date);
                TextView subjectView = (TextView) convertView.findViewById(R.id.subject);
                View colorView = convertView.findViewById(R.id.color);

                String subject = item.getSubject();
                String dateString;

                int color = item.getTextColor();
                // 2 = tentative invitation
                if (item.getInvitationStatus() == 2)
                    color = Utils.getTentativeColorFromColor(color);

                boolean allDay = CalendarEntry.isAllDayEvent(item.getType());

                Date startDate = item.getEntryStartDate();
                Date endDate = item.getEntryEndDate();

                if (!allDay) {
                    dateString = timeDf.format(startDate);

                    if (endDate != null)
                        dateString += " - " + timeDf.format(endDate);
                } else {
                    dateString = com.dalvavik.mynotes.util.Utils.getCalendarEntryTypeDisplayName(context, item.getType());
                }

                dateView.setText(dateString);
                subjectView.setText(subject);

                colorView.setBackgroundColor(color);
            } else {
                String text = null;

                if (position == 0) { //previous
                    text = context.getString(R.string.calendar_list_load_prev, df.format(startDate));
                } else { //next
                    text = context.getString(R.string.calendar_list_load_next, df.format(endDate));
                }

                ((TextView)convertView.findViewById(android.R.id.text1)).setText(text);
            }

            return convertView;
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0 || position == getCount() - 1)
                return 1;

            return 0;
        }

        /**
         * Rows map to categories as follows: the top row has none, the bottom row borrows the last
         * entry's category, and with no entries the bottom row works out to -1 and returns null.
         */
        @Override
        public Object getCategory(int position) {
            if (position == 0)
                return null;

            position--;

            if (position >= items.size())
                position--;

            if (position < 0)
                return null;

            CalendarEntry entry = (CalendarEntry) items.get(position);
            Date entryDate = entry.getEntryStartDate();

            Calendar startCal = Calendar.getInstance();
            boolean allDay = CalendarEntry.isAllDayEvent(entry.getType());
            // All-day entries are cut to midnight in GMT, and then the local offset is subtracted.
            // In UTC+3, an entry at 00:00 GMT gives 21:00 GMT the evening before, which is 00:00
            // local on the same date, so the header shows the GMT date.
            if (allDay) {
                startCal.setTimeZone(TimeZone.getTimeZone("GMT"));
            }

            startCal.setTime(entryDate);
            startCal.set(Calendar.MILLISECOND, 0);
            startCal.set(Calendar.SECOND, 0);
            startCal.set(Calendar.MINUTE, 0);
            startCal.set(Calendar.HOUR_OF_DAY, 0);

            long retval = startCal.getTime().getTime();
            if (allDay) {
                retval -= TimeZone.getDefault().getOffset(retval);
            }

            return retval;
        }

        @Override
        public View getCategoryView(Object category, View convertView, ViewGroup parent) {
            DateFormat df = DateFormat.getDateInstance(DateFormat.FULL);

            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                convertView = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
                convertView.setBackgroundColor(context.getResources().getColor(R.color.blue));
            }

            TextView dateTextView = (TextView) convertView.findViewById(android.R.id.text1);
            // The category is the Long millisecond value returned by getCategory.
            dateTextView.setText(df.format(new Date((Long) category)));

            return convertView;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        public Cursor swapCursor(Cursor cursor) {
            // Passing the current cursor again does nothing and returns null. Otherwise the
            // previous cursor is returned, and it is not closed here.
            if (cursor == this.cursor)
                return null;

            Cursor oldCursor = this.cursor;
            this.cursor = cursor;

            items.clear();

            if (cursor != null) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    CalendarEntry calendarEntry = CalendarEntry.build(cursor);

                    items.add(calendarEntry);

                    cursor.moveToNext();
                }
            }

            notifyDataSetChanged();

            return oldCursor;
        }

        public void setDates(Date startDate, Date endDate) {
            this.startDate = startDate;
            this.endDate = endDate;
        }
    }
}
