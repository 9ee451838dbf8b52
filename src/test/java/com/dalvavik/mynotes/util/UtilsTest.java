package com.dalvavik.mynotes.util;

import android.content.Context;

import com.dalvavik.mynotes.data.data.CalendarEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    private static byte[] encode(byte[] plain, String password) throws Exception {
        ByteArrayOutputStream encoded = new ByteArrayOutputStream();
        OutputStream out = Utils.getEncodeStream(encoded, password);
        out.write(plain);
        out.close();
        return encoded.toByteArray();
    }

    private static byte[] readAll(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[100];
        int length;
        while ((length = in.read(buffer)) != -1) {
            out.write(buffer, 0, length);
        }
        return out.toByteArray();
    }

    @Test
    public void theStreamEncodingRoundTripsWithTheRightKeyOnly() throws Exception {
        byte[] plain = "{\"Request\":\"PairDevice\",\"Text\":\"päiväys\"}".getBytes("UTF-8");
        byte[] encoded = encode(plain, "secret");
        assertFalse(Arrays.equals(plain, Arrays.copyOfRange(encoded, 16, encoded.length)));

        assertArrayEquals(plain, readAll(Utils.getDecodeStream(new ByteArrayInputStream(encoded), "secret")));
        assertArrayEquals(plain, readAll(Utils.getDecodeStreamLight(new ByteArrayInputStream(encoded), "secret")));
        assertFalse(Arrays.equals(plain, readAll(Utils.getDecodeStream(new ByteArrayInputStream(encoded), "wrong"))));
    }

    @Test
    public void serverDatesRoundTrip() throws Exception {
        Date date = Utils.parseDate("20261201T101500Z");
        assertEquals("20261201T101500Z", Utils.formatDate(date, true));
        assertEquals(date, Utils.parseDate(Utils.formatDate(date, true), true));
        assertEquals("20261201", Utils.formatDate(Utils.parseDate("20261201", false), false));
    }

    @Test
    public void calendarLabels() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("1 hour 30 minutes before", Utils.getAlarmShiftString(context, -90 * 60000L));
        assertEquals("last Friday", Utils.getRepeatsParamString(context, CalendarEntry.Repeat.RepeatType.monthly_day,
                CalendarEntry.Repeat.RepeatParam.getParamMonthDay(-1, Calendar.FRIDAY)));
        assertEquals("2 weeks", Utils.getRepeatsIntervalString(context, CalendarEntry.Repeat.RepeatType.weekly, 2));
        assertEquals("Reminder", Utils.getCalendarEntryTypeDisplayName(context, CalendarEntry.CalendarEntryType.reminder));
    }

    @Test
    public void typedAddressListsSplitIntoAddresses() {
        Address[] addresses = Address.parse("Ann Lee <ann@example.com>; bob@example.com");
        assertEquals(2, addresses.length);
        assertEquals("Ann Lee", addresses[0].getPersonal());
        assertEquals("ann@example.com", addresses[0].getAddress());
        assertEquals("bob@example.com", addresses[1].getAddress());
    }
}
