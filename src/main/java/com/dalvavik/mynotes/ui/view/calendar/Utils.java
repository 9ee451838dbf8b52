package com.dalvavik.mynotes.ui.view.calendar;

import android.content.Context;
import android.graphics.Color;
import android.text.format.DateUtils;

/**
 * Helpers of the calendar's views.
 */
public class Utils {

    public static String formatDateRange(Context context, long startMillis, long endMillis, int flags) {
        return DateUtils.formatDateRange(context, startMillis, endMillis, flags);
    }

    /**
     * The colour of a tentative entry: the same, half transparent.
     */
    public static int getTentativeColorFromColor(int color) {
        return Color.argb(Color.alpha(color) / 2, Color.red(color), Color.green(color), Color.blue(color));
    }
}
