/*
 * Receives Firebase Cloud Messaging pushes, turns them into local mail or calendar notifications,
 * and stores refreshed registration tokens. onMessageReceived reads the data extras and routes on
 * whether an "SDate" key is present: without it the mail path runs, with it the calendar path. The
 * mail path keeps a running list of message texts and replica/unid keys in Preferences, so
 * repeated pushes build up one notification under id 1, and a zero badge clears both lists. The
 * calendar path posts each entry under its own increasing id taken from a Preferences counter.
 * Both paths query the content resolver for a database of the matching type to build a back stack
 * to the relevant screen, falling back to the app launcher. Both builders post to "mainChannelID",
 * which createNotificationChannel must have created first on Android O and later, or the
 * notifications are not shown.
 */
package com.dalvavik.mynotes.fcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.dalvavik.mynotes.AppLauncher;
import com.dalvavik.mynotes.R;
import com.dalvavik.mynotes.data.Preferences;
import com.dalvavik.mynotes.data.data.LotusDB;
import com.dalvavik.mynotes.data.data.LotusDBView;
import com.dalvavik.mynotes.data.provider.table.LotusDBTable;
import com.dalvavik.mynotes.data.provider.table.LotusDBViewTable;
import com.dalvavik.mynotes.gcm.DeleteNotificationReceiver;
import com.dalvavik.mynotes.ui.calendar.CalendarEntryViewActivity;
import com.dalvavik.mynotes.ui.calendar.CalendarListActivity;
import com.dalvavik.mynotes.ui.mail.MailListActivity;
import com.dalvavik.mynotes.ui.mail.MailViewActivity;
import com.dalvavik.mynotes.util.LotusUtils;
import com.dalvavik.mynotes.util.Utils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class MyNotesFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyNotesFirebaseMessagingService";

    /**
     * Called when message is received.
     *
     * @param message FCM message received.
     */
    @Override
    public void onMessageReceived(RemoteMessage message) {

        // Entry point for every data push; the payload is read from the message's intent extras
        // rather than from the notification part.
        Log.d(TAG, "From: " + message.getFrom());

        Context ctx = getApplicationContext();
        // A push with no extras, or only empty ones, is dropped here before any preference is
        // read.
        Bundle data = message.toIntent().getExtras();
        if (data == null || data.isEmpty())
            return;
        Log.i("MyNotes", "data: " + data.toString());

        // The push id falls back to the stored customer id when no explicit push id has been
        // saved.
        String pushId = Preferences.getString(ctx, "pushId", null);
        if (pushId == null)
            pushId =  Preferences.getString(ctx, "customerId", null);

        String collapseKey = data.getString("collapse_key");
        if(collapseKey != null) {
            if (collapseKey.equals(pushId)) {
        }   }

        // "SDate" is the only field used to tell a calendar push from a mail push, so a mail
        // payload must never carry that key.
        if (data.getString("SDate") == null)
            sendMailNotification(ctx, data);
        else
            sendCalendarNotification(ctx, data);
    }

    @Override
    public void onNewToken(String s) {

        Log.d(TAG, "Refreshed token: " + s);
        sendRegistrationToServer(s);
    }

    /**
     * The token is persisted first under "firebaseCloudMessageId" so that FCMUtils.checkFcmService
     * can read it from Preferences when it runs next.
     */
    private void sendRegistrationToServer(String s) {
        Preferences.putString(getApplicationContext(), "firebaseCloudMessageId", s);
        FCMUtils.checkFcmService(getApplicationContext());
    }

    /**
     * Safe to call on any API level; below O it does nothing, and the pre-O sound is set per
     * notification instead.
     */
    public static void createNotificationChannel(Context context) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationChannel mainChannel = new NotificationChannel("mainChannelID",
                    "Mail", NotificationManager.IMPORTANCE_HIGH);
            mainChannel.setDescription("Mail channel");
            // The sound preference is read only when the channel is created; calling this again on
            // an existing channel does not change its sound, because Android only lets an app
            // update a channel's name and description.
            String sound = Preferences.getString(context, "notificationSoundUri", null);
            if (sound != null) {
                AudioAttributes   audioAttributes = new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .build();

                mainChannel.setSound(Uri.parse(sound), audioAttributes);
            }

            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(mainChannel);
        }
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     */
    private void sendMailNotification(Context context, Bundle data) {

        // Both the unread count and the stored message lists are updated here, even when
        // notifications are disabled further down.
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        String message = data.getString("message");
        String replicaId = data.getString("ReplicaID");
        String unid = data.getString("Unid");
        // The badge is the server's unread count; for example "3" gives 3, while a missing, empty
        // or non-numeric badge leaves 0 and takes the clearing branch below.
        String sBadge = data.getString("badge");
        int pushCount = 0;
        if (!TextUtils.isEmpty(sBadge)) {
            try {
                pushCount = Integer.valueOf(sBadge);
            } catch (NumberFormatException e) {
                // keep 0
            }
        }
        // The unread count is stored before any validation, so a push with a badge but no message
        // still updates it.
        Utils.setMainMailDbUnreadCount(context, pushCount);

        // A zero count means nothing is unread: both lists are wiped and the single mail
        // notification, id 1, is removed.
        if (pushCount == 0) {
            Preferences.remove(context, "notifications");
            Preferences.remove(context, "notificationUnids");
            notificationManager.cancel(1);
            return;
        }

        // Pushes missing any of the three fields only update the unread count and post nothing.
        if (TextUtils.isEmpty(message) || TextUtils.isEmpty(replicaId) || TextUtils.isEmpty(unid))
            return;

        String notifications = Preferences.getString(context, "notifications", "");
        String notificationUnids = Preferences.getString(context, "notificationUnids", "");

        // Each stored key is "replicaId/unid" joined by ';'; for example "R1/U1" is ignored if the
        // stored string is "R2/U2;R1/U1", so a repeated push for the same mail adds no second
        // line.
        String[] unids = notificationUnids.split(";");
        String curUnid = replicaId+"/"+unid;
        for (String un : unids) {
            if (un.equals(curUnid))
                return;
        }

        // New entries are appended at the end, so with "A" stored and message "B" the stored text
        // becomes "A;B"; on the first entry both strings are stored without a leading separator.
        if (!TextUtils.isEmpty(notifications)) {
            message = notifications + ";" + message;
            curUnid = notificationUnids + ";" + curUnid;
        }

        // The two lists are stored in step, with entry i of one matching entry i of the other.
        Preferences.putString(context, "notifications", message);
        Preferences.putString(context, "notificationUnids", curUnid);

        String[] messages = message.split(";");

        // The lists are already saved, so mail arriving while notifications are off is still shown
        // once they are turned back on.
        if (!Preferences.getBoolean(context, "notificationEnabled", true))
            return;

        if (pushCount == 0)
            pushCount = messages.length;

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "mainChannelID")
                .setSmallIcon(R.drawable.icon_small_transparent)
                .setLargeIcon(((BitmapDrawable)context.getResources().getDrawable(R.drawable.icon)).getBitmap())
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(R.string.mail_notification_count, pushCount))
                .setPriority(Notification.PRIORITY_DEFAULT);

        // With several pending mails an inbox layout is used, and the loop adds lines from the end
        // of the list so the newest mail appears first.
        if (messages.length > 1) {
            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();

            inboxStyle.setBigContentTitle(context.getString(R.string.app_name));
            // Moves events into the expanded layout
            for(int i=messages.length-1; i >=0; i--)
                inboxStyle.addLine(messages[i]);

            inboxStyle.setSummaryText(context.getString(R.string.mail_notification_count, pushCount));
            // Moves the expanded layout object into the notification object.
            builder.setStyle(inboxStyle);

        } else {
            // A single pending mail shows its full text in the expanded view.
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.setBigContentTitle(context.getString(R.string.app_name));
            bigTextStyle.bigText(message);
            bigTextStyle.setSummaryText(context.getString(R.string.mail_notification_count, pushCount));
            // Moves the big view style object into the notification object.
            builder.setStyle(bigTextStyle);
        }
        // The count shown on the notification is the server badge, not the number of stored lines.
        builder.setNumber(pushCount);
        builder.setTicker(context.getString(R.string.mail_notification_count, pushCount));

        builder.setAutoCancel(true);

        ContentResolver contentResolver = context.getContentResolver();
        LotusDB lotusDB = null;
        // Looks up the first mail-type database whose mainMailDb column is not 0; if there are
        // several, the first row the provider returns is used.
        Cursor cursor = contentResolver.query(LotusDBTable.CONTENT_URI,
                LotusDBTable.PROJECTION,
                "mainMailDb<>? AND dbType=?",
                new String[]{String.valueOf(0), LotusDB.DBType.mail.name()},null);

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            lotusDB = LotusDB.build(cursor);
        }
        cursor.close();

        LotusDBView inboxView = null;
        if (lotusDB != null) {

            cursor = contentResolver.query(LotusDBViewTable.CONTENT_URI,
                    LotusDBViewTable.PROJECTION,
                    "lotusDBId=?",
                    new String[]{String.valueOf(lotusDB.getId())}, null);
            List<LotusDBView> views = new ArrayList<>();
            // All views of that database are loaded into it, and the last one that
            // MailViewUtils.isInbox accepts becomes the inbox view.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                LotusDBView v = LotusDBView.build(cursor);
                views.add(v);
                cursor.moveToNext();
                if (LotusUtils.MailViewUtils.isInbox(v))
                    inboxView = v;
            }
            cursor.close();
            lotusDB.setViews(views);
        }

        PendingIntent pendingIntent;
        if (lotusDB != null) {
            TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(context);
            taskStackBuilder.addNextIntent(new Intent(context, AppLauncher.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            taskStackBuilder.addNextIntent(new Intent(context, MailListActivity.class).putExtra("lotusDbId", lotusDB.getId()).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            // If only one message is pending, open that message.
            if (messages.length == 1 && inboxView != null) {
                Intent mvIntent = new Intent(context, MailViewActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                mvIntent.putExtra("lotusDbId", lotusDB.getId());
                mvIntent.putExtra("labelId", inboxView.getId());
                mvIntent.putExtra("mailUnids", new String[]{unid});
                mvIntent.putExtra("mailUnid", unid);

                taskStackBuilder.addNextIntent(mvIntent);
            }
            // A fixed request code of -1 with FLAG_CANCEL_CURRENT replaces the previous mail
            // pending intent, so the tap action always matches the latest stack.
            pendingIntent = taskStackBuilder.getPendingIntent(-1, PendingIntent.FLAG_CANCEL_CURRENT);
        } else {
            // Without a mail database the tap only opens the launcher.
            pendingIntent = PendingIntent.getActivity(context, -1, new Intent(context, AppLauncher.class), PendingIntent.FLAG_CANCEL_CURRENT);
        }

        builder.setContentIntent(pendingIntent);

        // Swiping the notification away sends a broadcast to DeleteNotificationReceiver.
        builder.setDeleteIntent(PendingIntent.getBroadcast(context, -1, new Intent(context, DeleteNotificationReceiver.class), 0));

        // Vibration is on unless the preference is false; lights are always requested.
        builder.setDefaults(Preferences.getBoolean(context, "notificationVibrationEnabled", true)
                ? Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS  :
                Notification.DEFAULT_LIGHTS);

        // Before O the sound comes from the builder; from O on, the channel's sound is used and
        // this branch is skipped.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            String sound = Preferences.getString(context, "notificationSoundUri", null);
            if (sound != null) {
                builder.setSound(Uri.parse(sound));
            }
        }

        // Mail always uses id 1, so each post replaces the earlier mail notification instead of
        // stacking.
        notificationManager.notify(1, builder.build());
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     */
    private void sendCalendarNotification(Context context, Bundle data) {

        // When notifications are disabled nothing is parsed or stored, and the id counter and
        // duplicate key stay unchanged.
        if (!Preferences.getBoolean(context, "notificationEnabled", true))
            return;

        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        // The calendar payload names the replica key "ReplID", unlike "ReplicaID" in the mail
        // payload.
        String message = data.getString("message");
        String replicaId = data.getString("ReplID");
        String unid = data.getString("Unid");
        String dueDate = data.getString("Date");
        Date dDate = null;
        // Three parsers are used: "Date" uses date and minutes, and "SDate" is tried as a UTC
        // date-time ending in 'Z' and then as a bare date.
        DateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmm", Locale.ENGLISH);
        DateFormat formatGMT = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.ENGLISH);
        DateFormat dateOnlyFormat = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);
        // "Date" and the SDate date-time are parsed as UTC. The date-only SDate format uses the
        // device default zone.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        formatGMT.setTimeZone(TimeZone.getTimeZone("UTC"));
        if (dueDate != null) {
            try {
                // An unparseable "Date" only drops the startTime extra later; it does not stop the
                // notification.
                dDate = format.parse(dueDate);
            } catch (ParseException e) {
                // keep null
            }
        }
        Date sDate = null;
        String sStartDate = data.getString("SDate");
        if (sStartDate != null) {
            // sStartDate can be start date or start datetime
            try {
                // A date-only SDate throws here and falls through to the bare-date parser, whose
                // result is local midnight.
                sDate = formatGMT.parse(sStartDate);
            } catch (ParseException e) {
                // try date only below
            }
            if (sDate == null) {
                try {
                    sDate = dateOnlyFormat.parse(sStartDate);
                } catch (ParseException e) {
                    // keep null
                }
            }
        }

        // An SDate that fits neither format cancels the notification, as does any missing text,
        // replica or unid.
        if (TextUtils.isEmpty(message) || TextUtils.isEmpty(replicaId) || TextUtils.isEmpty(unid) || sDate == null)
            return;

        String lastNotificationId = Preferences.getString(context, "calendarNotificationLast", null);
        if (lastNotificationId != null) {
            // The duplicate key is the start time in epoch milliseconds with the unid appended;
            // the same key stored less than 1000 ms earlier means the push is a repeat.
            if ((sDate.getTime() + unid).equals(lastNotificationId) &&
                    (System.currentTimeMillis() - Preferences.getLong(context, "calendarNotificationLastTime", 0)) < 1000) {
                // skip a duplicate for the same entry received within a second
                return;
            }
        }

        String date = "", time = "";
        if (sDate != null) {
            // Date and time are shown in the device's locale and time-format setting, such as 12-
            // or 24-hour.
            DateFormat dfd = android.text.format.DateFormat.getDateFormat(context);
            DateFormat dft = android.text.format.DateFormat.getTimeFormat(context);
            date = dfd.format(sDate);
            time = dft.format(sDate);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "mainChannelID")
                .setSmallIcon(R.drawable.icon_small_transparent)
                .setLargeIcon(((BitmapDrawable)context.getResources().getDrawable(R.drawable.icon)).getBitmap())
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(R.string.calendar_notification, date, time));

        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.setBigContentTitle(context.getString(R.string.app_name));
        bigTextStyle.bigText(context.getString(R.string.calendar_notification_full, date, time, message));
        bigTextStyle.setSummaryText(context.getString(R.string.calendar_notification, date, time));
        builder.setStyle(bigTextStyle);

        builder.setTicker(context.getString(R.string.calendar_notification, date, time));

        builder.setAutoCancel(true);

        // select default Calendar
        LotusDB lotusDB = null;
        ContentResolver contentResolver = context.getContentResolver();
        // Picks the first calendar-type database whose mainMailDb column is not 0, in the same way
        // as the mail path.
        Cursor cursor = contentResolver.query(LotusDBTable.CONTENT_URI,
                LotusDBTable.PROJECTION,
                "mainMailDb<>? AND dbType=?",
                new String[]{String.valueOf(0), LotusDB.DBType.calendar.name()},null);

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            lotusDB = LotusDB.build(cursor);
        }
        cursor.close();

        // first view of the calendar
        LotusDBView view = null;
        if (lotusDB != null) {

            cursor = contentResolver.query(LotusDBViewTable.CONTENT_URI,
                    LotusDBViewTable.PROJECTION,
                    "lotusDBId=?",
                    new String[]{String.valueOf(lotusDB.getId())}, null);
            // Only the first view row is read, and it becomes the view the entry screen opens in.
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                view = LotusDBView.build(cursor);
            }
            cursor.close();
        }

        // Each calendar notification takes a new id, starting at 2 (1 is the mail notification's)
        // and counting up, so entries stack and don't replace each other or the mail one. The id
        // is also the request code of its pending intent, so a newer one doesn't cancel it.
        int notificationId = Preferences.getInt(context, "calendarNotificationId", 2);
        PendingIntent pendingIntent;
        if (lotusDB != null) {
            TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(context);
            taskStackBuilder.addNextIntent(new Intent(context, AppLauncher.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            taskStackBuilder.addNextIntent(new Intent(context, CalendarListActivity.class).putExtra("lotusDbId", lotusDB.getId()).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            // Without a view the tap stops at the calendar list for that database.
            if (view != null) {
                Intent cvIntent = new Intent(context, CalendarEntryViewActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                cvIntent.putExtra("lotusDbId", lotusDB.getId());
                cvIntent.putExtra("viewId", view.getId());
                cvIntent.putExtra("entryUnid", unid);
                // The start time passed on comes from the "Date" field, not from SDate, and is
                // left out when that field did not parse.
                if (dDate != null)
                    cvIntent.putExtra("startTime", Utils.formatDate(dDate, true));
                taskStackBuilder.addNextIntent(cvIntent);
            }
            pendingIntent = taskStackBuilder.getPendingIntent(notificationId, PendingIntent.FLAG_CANCEL_CURRENT);
        } else {
            // With no calendar database the tap only opens the launcher, still under this
            // notification's own request code.
            pendingIntent = PendingIntent.getActivity(context, notificationId, new Intent(context, AppLauncher.class), PendingIntent.FLAG_CANCEL_CURRENT);
        }

        builder.setContentIntent(pendingIntent);

        builder.setDefaults(Preferences.getBoolean(context, "notificationVibrationEnabled", true)
                ? Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS  :
                Notification.DEFAULT_LIGHTS);

        // From O on, Android ignores this sound in favor of the channel's sound.
        String sound = Preferences.getString(context, "notificationSoundUri", null);
        if (sound != null) {
            builder.setSound(Uri.parse(sound));
        }

        // The counter and the duplicate key are saved before notify.
        Preferences.putInt(context, "calendarNotificationId", notificationId+1);
        // Storing the key and time here lets the duplicate check above catch a repeat arriving
        // within the next second.
        Preferences.putString(context, "calendarNotificationLast", sDate.getTime() + unid);
        Preferences.putLong(context, "calendarNotificationLastTime", System.currentTimeMillis());
        // The id used here is the value read before the counter was increased, so the next entry
        // gets this id plus one.
        notificationManager.notify(notificationId, builder.build());
    }
}
