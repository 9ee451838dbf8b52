package com.dalvavik.mynotes.ui.view.calendar;

/**
 * The calendar screen as its views see it: the selected time, and opening an occurrence of an
 * entry (its instance date as stored).
 */
public interface CalendarController {
    long getTime();

    void setTime(long time);

    void viewEntry(String unid, String startTime);
}
