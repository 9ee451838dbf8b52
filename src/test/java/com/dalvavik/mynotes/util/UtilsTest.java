/*
 * Robolectric tests that check the English labels Utils builds for calendar alarm shifts, monthly
 * repeat days, repeat intervals and entry types, and that Address.parse splits a typed address
 * list into separate addresses.
 */
package com.dalvavik.mynotes.util;

import android.content.Context;

import com.dalvavik.mynotes.data.data.CalendarEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;

/**
 * Robolectric supplies the application Context that the Utils label methods take, so these tests
 * run on the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void calendarLabels() {
        Context context = RuntimeEnvironment.getApplication();
        // -90 * 60000L is -5,400,000 ms, or 90 minutes; a negative shift reads as "before", split
        // into 1 hour and 30 minutes.
        assertEquals("1 hour 30 minutes before", Utils.getAlarmShiftString(context, -90 * 60000L));
        // The week index -1 with Calendar.FRIDAY is expected to read as "last Friday".
        assertEquals("last Friday", Utils.getRepeatsParamString(context, CalendarEntry.Repeat.RepeatType.monthly_day,
                CalendarEntry.Repeat.RepeatParam.getParamMonthDay(-1, Calendar.FRIDAY)));
        assertEquals("2 weeks", Utils.getRepeatsIntervalString(context, CalendarEntry.Repeat.RepeatType.weekly, 2));
        assertEquals("Reminder", Utils.getCalendarEntryTypeDisplayName(context, CalendarEntry.CalendarEntryType.reminder));
    }

    @Test
    public void typedAddressListsSplitIntoAddresses() {
        // The semicolon separates the two addresses, and only the first has a display name before
        // its angle brackets.
        Address[] addresses = Address.parse("Ann Lee <ann@example.com>; bob@example.com");
        assertEquals(2, addresses.length);
        assertEquals("Ann Lee", addresses[0].getPersonal());
        assertEquals("ann@example.com", addresses[0].getAddress());
        assertEquals("bob@example.com", addresses[1].getAddress());
    }
}
