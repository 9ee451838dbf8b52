/*
 * Shows a dialog with a DatePicker, and a TimePicker below it when withTime is set, both starting
 * from the given date or from now. Every picked value is written into the one Calendar that was
 * seeded from that date. When OK is pressed, the Calendar's time goes to the listener. Fields that
 * no picker covers keep their starting values, and Cancel only closes the dialog.
 */
package com.dalvavik.mynotes.ui.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Date;

/**
 * Picks a date, and with withTime a time of day too; without it the date keeps its old time.
 */
public class DateTimePickerDialog extends AlertDialog {

    public interface OnDateSetListener {
        void onDateSet(DatePicker view, Date date);
    }

    public DateTimePickerDialog(Context context, int titleResId, final OnDateSetListener listener, Date date, boolean withTime) {
        super(context);
        final Calendar calendar = Calendar.getInstance();
        // A null date starts the pickers at the current time.
        calendar.setTime(date != null ? date : new Date());
        final DatePicker datePicker = new DatePicker(context);
        datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        // A null timePicker marks a date-only dialog; the OK handler checks for it before reading
        // a time.
        final TimePicker timePicker = withTime ? new TimePicker(context) : null;
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(datePicker);
        if (timePicker != null) {
            // Whether the clock shows 12 or 24 hours follows the device's own setting.
            timePicker.setIs24HourView(android.text.format.DateFormat.is24HourFormat(context));
            timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
            timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
            layout.addView(timePicker);
        }
        setTitle(titleResId);
        setView(layout);
        setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // set(year, month, day) leaves hour, minute, second and millisecond alone, so a
                // date-only pick keeps the old time of day. Seconds and milliseconds stay even
                // when a time is picked.
                calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
                if (timePicker != null) {
                    calendar.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
                    calendar.set(Calendar.MINUTE, timePicker.getCurrentMinute());
                }
                // listener is called without a null check, so callers must pass one.
                listener.onDateSet(datePicker, calendar.getTime());
            }
        });
        // A null click listener makes Cancel only dismiss the dialog.
        setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), (OnClickListener) null);
    }
}
