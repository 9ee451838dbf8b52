/*
 * Drives MyNotesFirebaseMessagingService with pushes built as Bundles and checks what reaches the
 * NotificationManager shadow. Before each test the account is paired and every stored database
 * gets its configuration loaded, so the folders the mail screen opens in exist. Mail pushes carry
 * ReplicaID, a Unid and a badge count and are read back under notification id 1; calendar pushes
 * carry ReplID and dates and show separately. A badge of 0 removes the mail notification, and the
 * notification's delete intent, handed to DeleteNotificationReceiver, clears the stored unids.
 */
package com.dalvavik.mynotes.fcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.dalvavik.mynotes.UiTest;
import com.dalvavik.mynotes.data.Preferences;
import com.dalvavik.mynotes.data.service.DataService;
import com.dalvavik.mynotes.ui.calendar.CalendarEntryViewActivity;
import com.dalvavik.mynotes.ui.mail.MailViewActivity;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class PushTest extends UiTest {

    private MyNotesFirebaseMessagingService service;
    private NotificationManager notifications;

    @Before
    public void startService() throws Exception {
        paired();
        // the workspace's folders, which the notification's mail screen opens in
        android.database.Cursor cursor = context.getContentResolver().query(
                com.dalvavik.mynotes.data.provider.table.LotusDBTable.CONTENT_URI,
                com.dalvavik.mynotes.data.provider.table.LotusDBTable.PROJECTION, null, null, "_id");
        while (cursor.moveToNext()) {
            // Every stored database gets its configuration, whichever of them a push's ReplicaID
            // names.
            DataService.getInstance(context).loadDBConfig(com.dalvavik.mynotes.data.data.LotusDB.build(cursor), true, 0, 10);
        }
        cursor.close();
        // setupService runs the service's creation lifecycle, so onMessageReceived can then be
        // called directly.
        service = Robolectric.setupService(MyNotesFirebaseMessagingService.class);
        notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** A push as the platform hands it to the service. */
    private void push(String... keysAndValues) {
        Bundle data = new Bundle();
        // Arguments are read in pairs, key then value: push("badge", "0") stores badge=0; an odd
        // count would index past the end at i + 1.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        // The tests assert right after push returns, so they rely on the handler posting or
        // cancelling its notification before it returns.
        service.onMessageReceived(new RemoteMessage(data));
    }

    private static Intent lastIntent(Notification notification) {
        // A PendingIntent built from several intents has getSavedIntents set, while one built from
        // a single intent has only getSavedIntent, hence the fallback.
        List<Intent> intents = shadowOf(notification.contentIntent).getSavedIntents() != null
                ? java.util.Arrays.asList(shadowOf(notification.contentIntent).getSavedIntents())
                : java.util.Collections.singletonList(shadowOf(notification.contentIntent).getSavedIntent());
        // The last intent of a stack is the screen shown on top, so that is the one the tests
        // inspect.
        return intents.get(intents.size() - 1);
    }

    @Test
    public void aMailPushWithOneMailShowsANotificationThatOpensIt() {
        push("message", "Ben Ortiz: Budget review", "ReplicaID", "C1257A3B0031F0A1", "Unid", "M001", "badge", "3");
        // Mail notifications are read back under id 1.
        Notification notification = shadowOf(notifications).getNotification(1);
        Intent open = lastIntent(notification);
        assertEquals(MailViewActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("M001", open.getStringExtra("mailUnid"));

        // a badge of 0: read elsewhere, the notification goes
        push("ReplicaID", "C1257A3B0031F0A1", "badge", "0");
        assertNull(shadowOf(notifications).getNotification(1));
        assertNull(Preferences.getString(context, "notifications", null));
    }

    @Test
    public void aCalendarPushOpensItsEntryAndLeavesTheMailNotification() {
        push("message", "Ben Ortiz: Budget review", "ReplicaID", "C1257A3B0031F0A1", "Unid", "M001", "badge", "1");
        // The calendar push uses ReplID rather than ReplicaID and carries its own Unid and dates.
        push("message", "Design review", "ReplID", "C1257A3B0031F0A1", "Unid", "E001", "Date", "20261222T1400",
                "SDate", "20261222T140000Z");
        List<Notification> shown = shadowOf(notifications).getAllNotifications();
        // Two notifications: the calendar one is added beside the mail one at id 1, not in its
        // place.
        assertEquals(2, shown.size());
        Intent open = null;
        // Scans every shown notification and keeps the one whose last intent targets the calendar
        // entry screen.
        for (Notification notification : shown) {
            if (lastIntent(notification).getComponent().getClassName().equals(CalendarEntryViewActivity.class.getName())) {
                open = lastIntent(notification);
            }
        }
        assertEquals("E001", open.getStringExtra("entryUnid"));
    }

    @Test
    public void dismissingTheMailNotificationForgetsItsMails() {
        push("message", "Ben Ortiz: Budget review", "ReplicaID", "C1257A3B0031F0A1", "Unid", "M001", "badge", "3");
        // Takes the delete intent the notification carries and delivers it straight to the
        // receiver, as the platform would when the notification is swiped away.
        Intent dismissed = shadowOf(shadowOf(notifications).getNotification(1).deleteIntent).getSavedIntent();
        new com.dalvavik.mynotes.gcm.DeleteNotificationReceiver().onReceive(context, dismissed);
        assertNull(Preferences.getString(context, "notificationUnids", null));
    }

    @Test
    public void withNotificationsOffNothingIsShown() {
        // With this flag false, neither the mail push nor the calendar push shows anything.
        Preferences.putBoolean(context, "notificationEnabled", false);
        push("message", "Ben Ortiz: Budget review", "ReplicaID", "C1257A3B0031F0A1", "Unid", "M001", "badge", "3");
        push("message", "Design review", "ReplID", "C1257A3B0031F0A1", "Unid", "E001", "Date", "20261222T1400",
                "SDate", "20261222T140000Z");
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
    }
}
