/*
 * Robolectric tests that drive the calendar screens against the DesktopAgent fixture and check
 * both what the screens show and what the agent ends up storing. Setup pairs the app, opens the
 * "calendar" database, loads its configuration and keeps the id of a view row stored for it.
 * view() reuses that id to fill the list before an entry screen opens. Every test builds
 * activities, then polls with waitUntil for the asynchronous loads and sends. Results are read
 * back from widgets, or from the agent's third database through agentEntry(). All dates come from
 * day(), so every entry a test touches falls in December 2026.
 */
package com.dalvavik.mynotes.ui.calendar;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.Adapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvavik.mynotes.R;
import com.dalvavik.mynotes.UiTest;
import com.dalvavik.mynotes.data.Preferences;
import com.dalvavik.mynotes.data.data.CalendarEntry;
import com.dalvavik.mynotes.data.data.LotusDB;
import com.dalvavik.mynotes.data.provider.table.LotusDBViewTable;
import com.dalvavik.mynotes.data.service.DataService;
import com.dalvavik.mynotes.util.Utils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.Callable;

import agent.DesktopAgent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Real text widths, for the bar's title. */
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class CalendarTest extends UiTest {

    /**
     * The database opened in setup; its id goes into every activity intent as "lotusDbId".
     */
    private LotusDB calendar;
    /**
     * _id of the view row the provider holds for this calendar; view() passes it both as the
     * "viewId" extra and as the id of the LotusDBView it loads.
     */
    private long viewId;

    @Before
    public void openCalendar() throws Exception {
        paired();
        calendar = database("calendar");
        DataService.getInstance(context).loadDBConfig(calendar, true, 0, 10);
        // Only the first matching row is read, so if the database had several views, the
        // provider's row order would decide which id the tests use.
        Cursor cursor = context.getContentResolver().query(LotusDBViewTable.CONTENT_URI, new String[]{"_id"}, "lotusDBId=?",
                new String[]{String.valueOf(calendar.getId())}, null);
        cursor.moveToFirst();
        viewId = cursor.getLong(0);
        cursor.close();
    }

    private static JSONObject agentEntry(String unid) throws Exception {
        // Databases[2] in the agent's account is the calendar; the delete test waits for this to
        // return null once the document is gone.
        return DesktopAgent.document(DesktopAgent.account(CUSTOMER_ID).getJSONArray("Databases").getJSONObject(2), unid);
    }

    /**
     * Noon on the given December 2026 day in the default time zone; Calendar.set leaves
     * MILLISECOND at its current value, so two calls may differ by under a second.
     */
    private static Date day(int dayOfMonth) {
        Calendar day = Calendar.getInstance();
        day.set(2026, Calendar.DECEMBER, dayOfMonth, 12, 0, 0);
        return day.getTime();
    }

    /**
     * The view mode is written to the preference before the activity is built, because setup()
     * creates the screen; in this file 0 is the agenda, 1 the day, 2 the week and 3 the month.
     */
    private CalendarListActivity show(int mode, int dayOfMonth) {
        Preferences.putInt(context, "calendarView", mode);
        CalendarListActivity activity = Robolectric.buildActivity(CalendarListActivity.class,
                new Intent().putExtra("lotusDbId", calendar.getId())).setup().get();
        activity.setSelectedDate(day(dayOfMonth), true);
        // Runs the work the date change posted to the main looper before the caller starts
        // waiting.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Adapters here hand out either CalendarEntry objects or a Cursor positioned on the row, whose
     * subject is in column "data1"; a null adapter or no match gives false.
     */
    private static boolean lists(Adapter adapter, String subject) {
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof CalendarEntry && subject.equals(((CalendarEntry) item).getSubject())) {
                return true;
            }
            if (item instanceof Cursor && subject.equals(((Cursor) item).getString(((Cursor) item).getColumnIndexOrThrow("data1")))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void theMonthAndTheAgendaShowTheAgentsEntriesOfThatPeriod() throws Exception {
        // Month view with the 22nd selected, the day that holds "Design review".
        final CalendarListActivity month = show(3, 22);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // the selected day's entries, under the month
                ListView day = (ListView) month.findViewById(R.id.list);
                return day != null && lists(day.getAdapter(), "Design review");
            }
        });
        // the bar's drop-down names the period, light on the dark bar and not cut short
        TextView period = (TextView) month.findViewById(R.id.action_bar).findViewById(R.id.title);
        // Luminance above 0.5 means the title colour is light; the native graphics mode gives real
        // text widths so the ellipsis check below is meaningful.
        assertTrue(android.graphics.Color.luminance(period.getCurrentTextColor()) > 0.5f);
        assertEquals(0, period.getLayout().getEllipsisCount(0));
        assertItsListReads(barDropDown(month));

        // the agenda, and the same agenda again after it is recreated, as on a rotation
        Preferences.putInt(context, "calendarView", 0);
        // The controller is kept rather than just its activity, so recreate() can be called and
        // get() returns the new instance.
        final org.robolectric.android.controller.ActivityController<CalendarListActivity> agenda = Robolectric.buildActivity(
                CalendarListActivity.class, new Intent().putExtra("lotusDbId", calendar.getId())).setup();
        // Pass 0 checks the first agenda and recreates it; pass 1 checks the recreated one. The
        // recreate at the end of pass 1 is not checked again.
        for (int i = 0; i < 2; i++) {
            waitUntil(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    ListView list = (ListView) agenda.get().findViewById(R.id.list);
                    // Both subjects must be present, since the agenda spans more than the single
                    // selected day.
                    return list != null && lists(list.getAdapter(), "Dentist") && lists(list.getAdapter(), "Standup");
                }
            });
            agenda.recreate();
        }
    }

    /** The entries of the week views shown, timed and all-day. */
    private static java.util.List<String> weekViewSubjects(android.view.View view) {
        // Walks the view tree depth-first and collects subjects from every WeekView found.
        // WeekView's own children are not searched.
        java.util.List<String> subjects = new java.util.ArrayList<String>();
        if (view instanceof com.dalvavik.mynotes.ui.view.calendar.WeekView) {
            for (String list : new String[]{"entries", "allDayEntries"}) {
                // Reads WeekView's private lists "entries" and "allDayEntries" by reflection, so
                // renaming either field breaks this helper at run time.
                for (CalendarEntry entry : org.robolectric.util.ReflectionHelpers.<java.util.List<CalendarEntry>>getField(view, list)) {
                    subjects.add(entry.getSubject());
                }
            }
        } else if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                subjects.addAll(weekViewSubjects(((android.view.ViewGroup) view).getChildAt(i)));
            }
        }
        return subjects;
    }

    @Test
    public void theDayAndTheWeekShowTheirEntries() throws Exception {
        // Day mode on the 23rd; the wait ends once "Team offsite" is among the drawn entries.
        final CalendarListActivity day = show(1, 23);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return weekViewSubjects(day.getWindow().getDecorView()).contains("Team offsite");
            }
        });
        // Week mode on the 21st; that week must hold both the 21st's "Dentist" and the 22nd's
        // "Design review".
        final CalendarListActivity week = show(2, 21);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                java.util.List<String> subjects = weekViewSubjects(week.getWindow().getDecorView());
                return subjects.contains("Dentist") && subjects.contains("Design review");
            }
        });
    }

    private Activity compose(Intent intent) {
        // The caller's intent is reused and gets the database id added.
        return Robolectric.buildActivity(CalendarEntryComposeActivity.class, intent.putExtra("lotusDbId", calendar.getId())).setup().get();
    }

    /** The entry the compose screen saves, once the agent holds it. */
    private static JSONObject saved(Activity compose, final String subject) throws Exception {
        // Saving starts the send; the wait then polls the agent's calendar documents as JSON text.
        shadowOf(compose).clickMenuItem(R.id.save);
        final JSONArray entries = DesktopAgent.account(CUSTOMER_ID).getJSONArray("Databases").getJSONObject(2).getJSONArray("Documents");
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // The match is on the whole array's text, so the subject turning up in any field
                // of any document ends the wait.
                return entries.toString().contains(subject);
            }
        });
        // Takes the last document, which is correct only while the agent appends new entries to
        // the end of the array.
        return entries.getJSONObject(entries.length() - 1);
    }

    @Test
    public void aNewEntryAndAnEditedOneReachTheAgent() throws Exception {
        // left as it opened, the form closes without asking to discard
        Activity untouched = compose(new Intent().putExtra("startDate", day(24).getTime()));
        // Nothing was edited, so back must finish the screen at once instead of opening a discard
        // dialog.
        untouched.onBackPressed();
        assertTrue(untouched.isFinishing());

        Activity activity = compose(new Intent().putExtra("startDate", day(24).getTime()));
        ((EditText) activity.findViewById(R.id.subject)).setText("Lunch with Bella");
        JSONObject lunch = saved(activity, "Lunch with Bella");
        // its creator may edit and delete it
        final FragmentActivity entry = view(lunch.getString("Unid"), lunch.getJSONArray("Occurrences").getJSONArray(0).getString(0));
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                android.view.Menu menu = shadowOf(entry).getOptionsMenu();
                return menu.findItem(R.id.menu_edit).isVisible() && menu.findItem(R.id.menu_delete).isVisible();
            }
        });

        // as the entry's screen has stored it
        DataService.getInstance(context).loadCalendarEntry(calendar, "E002", "20261221T090000Z", true, true);
        final Activity edit = compose(new Intent().putExtra("documentUnid", "E002").putExtra("documentEntryStartDate", "20261221T090000Z"));
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waiting for the stored subject first makes sure the form is filled before the
                // test types over it.
                return ((EditText) edit.findViewById(R.id.subject)).getText().toString().equals("Dentist");
            }
        });
        ((EditText) edit.findViewById(R.id.subject)).setText("Dentist, moved");
        shadowOf(edit).clickMenuItem(R.id.save);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // The edit counts as delivered only when the agent's own copy of E002 carries the
                // new subject.
                return "Dentist, moved".equals(agentEntry("E002").getString("Subject"));
            }
        });
    }

    private FragmentActivity view(String unid, String instance) throws Exception {
        // Fills the list for the whole of December through an anonymous view whose getId() returns
        // the stored viewId, so the rows match the id the entry screen is given.
        DataService.getInstance(context).loadCalendarList(calendar, new com.dalvavik.mynotes.data.data.LotusDBView(calendar.getId(), "($Calendar)", "Calendar", 0, false) {
            @Override
            public long getId() {
                return viewId;
            }
        }, day(1), day(31));
        final FragmentActivity activity = Robolectric.buildActivity(CalendarEntryViewActivity.class, new Intent().putExtra("lotusDbId", calendar.getId())
                .putExtra("viewId", viewId).putExtra("entryUnid", unid).putExtra("startTime", instance)).setup().get();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                TextView subject = (TextView) activity.findViewById(R.id.subject);
                // Ready means a subject is shown and the progress indicator is no longer visible.
                return subject.getText().length() > 0 && activity.findViewById(R.id.progress).getVisibility() != android.view.View.VISIBLE;
            }
        });
        return activity;
    }

    @Test
    public void deletingOneOccurrenceOfARepeatingEntryLeavesTheOthers() throws Exception {
        // made in the app, weekly from the 24th
        Activity compose = compose(new Intent().putExtra("startDate", day(24).getTime()));
        ((EditText) compose.findViewById(R.id.subject)).setText("Swimming");
        compose.findViewById(R.id.repeat).performClick();
        // The dialog item is chosen by the enum ordinal, so the repeat dialog's items must stay in
        // RepeatType declaration order.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(CalendarEntry.Repeat.RepeatType.weekly.ordinal());
        JSONObject swimming = saved(compose, "Swimming");
        final String unid = swimming.getString("Unid");
        final int count = swimming.getJSONArray("Occurrences").length();
        final String first = swimming.getJSONArray("Occurrences").getJSONArray(0).getString(0);
        // More than two occurrences, so deleting one must leave others behind.
        assertTrue(count > 2);
        final FragmentActivity activity = view(unid, first);
        // the whole entry, its repeat with it, read from the agent
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The repeat box shows only once the full entry, with its repeat rule, has been
                // read.
                return activity.findViewById(R.id.repeats_box).getVisibility() == android.view.View.VISIBLE;
            }
        });
        // its creator has no invitation to answer
        android.view.Menu menu = shadowOf(activity).getOptionsMenu();
        assertTrue(!menu.findItem(R.id.menu_accept).isVisible() && !menu.findItem(R.id.menu_tentative).isVisible()
                && !menu.findItem(R.id.menu_decline).isVisible());
        // All chosen and then cancelled: the next delete offers This again
        shadowOf(activity).clickMenuItem(R.id.menu_delete);
        // Item 1 is the "All" choice; the dialog is then cancelled.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(activity).clickMenuItem(R.id.menu_delete);
        // The second dialog is confirmed with no item clicked, so it must default back to "This"
        // for only one occurrence to go.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // Exactly one occurrence fewer: for example, five weekly occurrences must become
                // four, not zero.
                return agentEntry(unid).getJSONArray("Occurrences").length() == count - 1;
            }
        });
        // The removed occurrence must be the first one, the one the screen was opened on.
        assertTrue(!agentEntry(unid).getJSONArray("Occurrences").toString().contains(first));
    }

    @Test
    public void anInvitationAnswerReachesTheAgent() throws Exception {
        // E001 is the agent's invitation, with its instance on 22 December at 14:00 UTC.
        final FragmentActivity activity = view("E001", "20261222T140000Z");
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(activity).getOptionsMenu().findItem(R.id.menu_accept).isVisible();
            }
        });
        shadowOf(activity).clickMenuItem(R.id.menu_accept);
        // A confirmation dialog may or may not follow; when one does, it is confirmed.
        if (ShadowAlertDialog.getLatestAlertDialog() != null) {
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // optString yields an empty string while no answer is stored, so the wait keeps
                // polling until "Accept" arrives.
                return "Accept".equals(agentEntry("E001").optString("InvitationAnswer"));
            }
        });
    }

    @Test
    public void anAlarmChangedAndAWholeEntryDeletedReachTheAgent() throws Exception {
        FragmentActivity invitation = view("E001", "20261222T140000Z");
        shadowOf(invitation).clickMenuItem(R.id.menu_notification);
        // Picks the second alarm choice; the test only checks that an "Alarm" field appears on the
        // agent's document.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return agentEntry("E001").has("Alarm");
            }
        });

        FragmentActivity dentist = view("E002", "20261221T090000Z");
        shadowOf(dentist).clickMenuItem(R.id.menu_delete);
        // E002 does not repeat, so the delete confirmation goes straight to the positive button
        // with no occurrence choice.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // The whole document must vanish from the agent, not just one occurrence.
                return agentEntry("E002") == null;
            }
        });
    }

    @Test
    public void anEndBeforeTheStartBecomesAnHourAfterIt() throws Exception {
        Activity activity = compose(new Intent().putExtra("startDate", day(24).getTime()));
        activity.findViewById(R.id.starts).performClick();
        android.app.AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        // The date dialog's content view holds the DatePicker as its first child.
        DatePicker date = (DatePicker) ((android.view.ViewGroup) shadowOf(picker).getView()).getChildAt(0);
        // Moves the start from the 24th to the 27th, after the end the form had.
        date.updateDate(2026, Calendar.DECEMBER, 27);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The duration shown must be exactly one hour (3600 × 1000 ms), formatted with the same
        // string resources the screen uses.
        assertEquals(context.getString(R.string.calendar_event_duration, Utils.getTimeString(context, 3600 * 1000L)),
                ((TextView) activity.findViewById(R.id.duration)).getText().toString());
    }
}
