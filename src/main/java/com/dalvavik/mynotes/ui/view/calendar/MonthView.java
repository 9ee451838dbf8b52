/*
 * Draws a grid of whole weeks that starts on the locale's first day of the week. setMonth fixes
 * three values: firstDay (the top-left cell at local midnight), month (used to grey out days of
 * other months) and weeks (the number of rows). onDraw and dayAt both turn cell positions into
 * days with day(index) from firstDay. setSelectedDate and entryDay normalise times to local
 * midnight, so comparing them with a cell's day is an exact equality test. Taps go through a
 * GestureDetector to dayAt and then to the listener.
 */
package com.dalvavik.mynotes.ui.view.calendar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.dalvavik.mynotes.data.data.CalendarEntry;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * A month as whole weeks from the locale's first day of the week: day numbers, the selected day,
 * and each day's entries as coloured lines with their subjects. A tap gives the tapped day.
 */
public class MonthView extends View {

    public interface OnDateClickedListener {
        void onDateClicked(long date);
    }

    /**
     * In dp; the top band that holds the weekday names, above the grid of days.
     */
    private static final int HEADER_HEIGHT = 24;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<CalendarEntry> entries = new ArrayList<CalendarEntry>();
    /**
     * Local midnight of the grid's first cell, which can fall in the previous month.
     */
    private long firstDay;
    private int month;
    private int weeks;
    /**
     * Local midnight of the selected day, compared with == against each cell's day in onDraw.
     */
    private long selectedDay;
    private OnDateClickedListener listener;
    private GestureDetector detector;

    public MonthView(Context context) {
        this(context, null);
    }

    public MonthView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MonthView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true from onDown lets the detector receive the rest of the gesture,
                // which it needs to report onSingleTapUp.
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                long day = dayAt(e.getX(), e.getY());
                // dayAt returns 0 for the header band or a point outside the grid, and such taps
                // are ignored.
                if (day != 0 && listener != null) {
                    listener.onDateClicked(day);
                }
                return true;
            }
        });
        // Setting a month here makes weeks at least one before the first layout; onDraw and dayAt
        // divide by it.
        setMonth(System.currentTimeMillis());
    }

    /**
     * Shows the month holding the time.
     */
    public void setMonth(long timeMillis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeMillis);
        month = calendar.get(Calendar.MONTH);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        midnight(calendar);
        // Steps back to the locale's first weekday. Example: the 1st is a Wednesday and weeks
        // start on Sunday, so three steps back land on the previous Sunday.
        while (calendar.get(Calendar.DAY_OF_WEEK) != calendar.getFirstDayOfWeek()) {
            calendar.add(Calendar.DAY_OF_MONTH, -1);
        }
        firstDay = calendar.getTimeInMillis();
        weeks = 0;
        // Counts rows until a step leaves the month. Example: a 30-day month whose 1st is a first
        // weekday reaches days 8, 15, 22 and 29, then day 36 in the next month, giving 5 weeks.
        do {
            calendar.add(Calendar.DAY_OF_MONTH, 7);
            weeks++;
        } while (calendar.get(Calendar.MONTH) == month);
        invalidate();
    }

    public void setSelectedDate(long timeMillis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeMillis);
        midnight(calendar);
        selectedDay = calendar.getTimeInMillis();
        invalidate();
    }

    public void setEntries(List<CalendarEntry> entries) {
        this.entries.clear();
        this.entries.addAll(entries);
        invalidate();
    }

    public void setOnDateClickedListener(OnDateClickedListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return detector.onTouchEvent(event);
    }

    private static void midnight(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    /**
     * Adds calendar days instead of fixed 24-hour steps, so cells stay at midnight across
     * daylight-saving days with 23 or 25 hours.
     */
    private long day(int index) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(firstDay);
        calendar.add(Calendar.DAY_OF_MONTH, index);
        return calendar.getTimeInMillis();
    }

    private long dayAt(float x, float y) {
        float top = dp(HEADER_HEIGHT);
        if (y < top || getWidth() == 0) {
            return 0;
        }
        // A point at or past the right edge gives column 7 or more, which the check below rejects.
        int column = (int) (x / (getWidth() / 7f));
        // A point on the bottom edge gives row == weeks, which is also rejected.
        int row = (int) ((y - top) / ((getHeight() - top) / weeks));
        return row < weeks && column < 7 ? day(row * 7 + column) : 0;
    }

    /**
     * The local day an entry starts on; all-day entries are kept at midnight UTC of their date.
     */
    private static long entryDay(CalendarEntry entry) {
        // An all-day start is read in GMT so that its stored UTC-midnight date is kept. In a zone
        // five hours behind UTC that instant falls at 19:00 the day before, local time.
        Calendar start = Calendar.getInstance(CalendarEntry.isAllDayEvent(entry.getType())
                ? TimeZone.getTimeZone("GMT") : TimeZone.getDefault());
        start.setTime(entry.getEntryStartDate());
        Calendar local = Calendar.getInstance();
        // clear() zeroes the time fields, so the result is local midnight and can equal day(index)
        // exactly.
        local.clear();
        local.set(start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH));
        return local.getTimeInMillis();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float top = dp(HEADER_HEIGHT);
        float cellWidth = getWidth() / 7f;
        float cellHeight = (getHeight() - top) / weeks;
        float textSize = dp(12);
        paint.setTextSize(textSize);
        // The array is indexed by Calendar.DAY_OF_WEEK values, 1 to 7, so element 0 is not used.
        String[] names = new DateFormatSymbols().getShortWeekdays();
        Calendar calendar = Calendar.getInstance();
        for (int column = 0; column < 7; column++) {
            // The first row's seven days give the weekday names in the grid's column order.
            calendar.setTimeInMillis(day(column));
            paint.setColor(Color.GRAY);
            canvas.drawText(names[calendar.get(Calendar.DAY_OF_WEEK)], column * cellWidth + dp(4), top - dp(6), paint);
        }
        for (int index = 0; index < weeks * 7; index++) {
            long day = day(index);
            float left = index % 7 * cellWidth;
            float cellTop = top + index / 7 * cellHeight;
            calendar.setTimeInMillis(day);
            if (day == selectedDay) {
                paint.setColor(Color.rgb(0xbb, 0xde, 0xfb));
                canvas.drawRect(left, cellTop, left + cellWidth, cellTop + cellHeight, paint);
            }
            paint.setColor(Color.LTGRAY);
            canvas.drawLine(left, cellTop, left + cellWidth, cellTop, paint);
            // Days of the neighbouring months, which fill out the first and last rows, are drawn
            // grey.
            paint.setColor(calendar.get(Calendar.MONTH) == month ? Color.BLACK : Color.GRAY);
            canvas.drawText(String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)), left + dp(4), cellTop + textSize + dp(2), paint);
            float lineTop = cellTop + textSize + dp(6);
            for (CalendarEntry entry : entries) {
                // Every entry is checked for every cell. Entries that would run past the cell's
                // bottom are skipped without any "more" marker.
                if (entry.getEntryStartDate() == null || entryDay(entry) != day || lineTop + textSize > cellTop + cellHeight) {
                    continue;
                }
                paint.setColor(entry.getBackgroundColor());
                canvas.drawRect(left + dp(1), lineTop, left + cellWidth - dp(1), lineTop + textSize + dp(2), paint);
                paint.setColor(entry.getTextColor());
                String subject = entry.getSubject() != null ? entry.getSubject() : "";
                // breakText gives how many characters fit the cell width minus padding; only that
                // many are drawn.
                int fits = paint.breakText(subject, true, cellWidth - dp(4), null);
                canvas.drawText(subject, 0, fits, left + dp(2), lineTop + textSize, paint);
                // Moves down one entry line, its text height plus a small gap.
                lineTop += textSize + dp(4);
            }
        }
    }
}
