/*
 * Turns incoming push broadcasts into mail or calendar notifications. A push is acted on only when
 * its collapse key equals the stored push id, or the customer id when no push id is stored. A
 * non-null SDate extra sends it down the calendar path; otherwise it takes the mail path. Mail
 * pushes add to a ';'-joined list of messages and "replicaId/unid" keys kept in Preferences, all
 * shown under notification id 1. Calendar pushes each get a new id. Both paths post to the
 * "mainChannelID" channel that createNotificationChannel registers. Both build a back stack of
 * launcher, list screen and, when possible, the entry itself.
 */
package com.dalvavik.mynotes.gcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;
import android.util.Log;

import com.dalvavik.mynotes.AppLauncher;
import com.dalvavik.mynotes.R;
import com.dalvavik.mynotes.data.Preferences;
import com.dalvavik.mynotes.data.data.LotusDB;
import com.dalvavik.mynotes.data.data.LotusDBView;
import com.dalvavik.mynotes.data.provider.table.LotusDBTable;
import com.dalvavik.mynotes.data.provider.table.LotusDBViewTable;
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

public class GCMBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // getExtras can return null, so the null check comes before any unparcelling.
        Bundle extras = intent.getExtras();
        Log.i("MyNotes", "Push Received");
        if (extras != null && !extras.isEmpty()) {  // has effect of unparcelling Bundle
            Log.i("MyNotes", "data: " + extras.toString());
            // If neither id is stored, pushId stays null, equals(null) is false and every push is
            // dropped.
            String pushId = Preferences.getString(context, "pushId", null);
            if (pushId == null)
                pushId = Preferences.getString(context, "customerId", null);
            String collapseKey = extras.getString("collapse_key");
            if (collapseKey != null && collapseKey.equals(pushId)) {
                // Only the presence of SDate is tested, so even an empty SDate string routes to
                // the calendar path.
                String sdate = extras.getString("SDate");
                if (sdate == null)
                    sendMailNotification(context, extras);
                else
                    sendCalendarNotification(context, extras);
            }
        }
    }

    /**
     * On API 26 and above, registers the "mainChannelID" channel that both builders post to; below
     * that nothing is needed and nothing happens. Calling it again with the same id only updates
     * the channel's name and description.
     */
    public static void createNotificationChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel
            NotificationChannel channel = new NotificationChannel("mainChannelID", "Mail", NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription("Mail channel");

            // Register the channel with the system
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }

    }

    /**
     * Keeps one summary notification for unread mail. The pushed badge count drives the unread
     * counter and the shown count; the message list grows per new document until the badge drops
     * to 0 or the user dismisses the notification.
     */
    private void sendMailNotification(Context context, Bundle extras) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        String message = extras.getString("message");
        String replicaId = extras.getString("ReplicaID");
        String unid = extras.getString("Unid");
        String badge = extras.getString("badge");
        // A missing or non-numeric badge leaves 0, which takes the clearing branch below even if a
        // message came with it.
        int badgeNumber = 0;
        if (!TextUtils.isEmpty(badge)) {
            try {
                badgeNumber = Integer.valueOf(badge);
            } catch (NumberFormatException ignored) {
            }
        }

        // The unread count is saved first, so it updates even when the notification is skipped or
        // disabled.
        Utils.setMainMailDbUnreadCount(context, badgeNumber);

        // A badge of 0 means nothing unread: the stored list is reset and the mail notification
        // under id 1 is removed.
        if (badgeNumber == 0) {
            Preferences.remove(context, "notifications");
            Preferences.remove(context, "notificationUnids");
            notificationManager.cancel(1);

        } else if (!TextUtils.isEmpty(message) && !TextUtils.isEmpty(replicaId) && !TextUtils.isEmpty(unid)) {
            String notificationMessages = Preferences.getString(context, "notifications", "");
            String notificationUnids = Preferences.getString(context, "notificationUnids", "");
            // With no stored keys this gives [""], which never matches, because every key contains
            // '/'.
            String[] unids = notificationUnids.split(";");
            // A repeat push for a document already listed returns here, so it adds no line and
            // makes no new sound or vibration.
            String unidId = replicaId + "/" + unid;
            for (String oldUnid : unids) {
                if (oldUnid.equals(unidId)) return; // already notified about this document
            }
            String[] messages;
            // Example: stored messages "A" and keys "r1/u1", new push "B" for r2/u2, giving "A;B"
            // and "r1/u1;r2/u2". With nothing stored, both hold just the new item.
            if (!TextUtils.isEmpty(notificationMessages)) {
                notificationMessages += ";" + message;
                unidId = notificationUnids + ";" + unidId;
            } else {
                notificationMessages = message;
            }
            Preferences.putString(context, "notifications", notificationMessages);
            // The list is saved before the enabled check below, so it keeps growing while
            // notifications are off.
            Preferences.putString(context, "notificationUnids", unidId);
            messages = notificationMessages.split(";");


            if (!Preferences.getBoolean(context, "notificationEnabled", true))
                return; //check if notifications are disabled

            if (badgeNumber == 0) {
                badgeNumber = messages.length;
            }
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "mainChannelID")
                    .setSmallIcon(R.drawable.icon_small_transparent)
                    .setLargeIcon(((BitmapDrawable) context.getResources().getDrawable(R.drawable.icon)).getBitmap())
                    .setContentTitle(context.getString(R.string.app_name))
                    .setContentText(context.getString(R.string.mail_notification_count, badgeNumber))
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT);

            // Several messages use InboxStyle, newest first: a stored "A;B;C" is shown as C, B, A.
            if (messages.length > 1) {
                NotificationCompat.InboxStyle bigTextStyle = new NotificationCompat.InboxStyle();
                bigTextStyle.setBigContentTitle(context.getString(R.string.app_name));
                for (int i = messages.length - 1; i >= 0; i--)
                    bigTextStyle.addLine(messages[i]);
                bigTextStyle.setSummaryText(context.getString(R.string.mail_notification_count, badgeNumber));
                builder.setStyle(bigTextStyle);
            } else {
                // With a single message the whole text is shown expanded.
                NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
                bigTextStyle.setBigContentTitle(context.getString(R.string.app_name));
                bigTextStyle.bigText(message);
                bigTextStyle.setSummaryText(context.getString(R.string.mail_notification_count, badgeNumber));
                builder.setStyle(bigTextStyle);
            }

            builder.setNumber(badgeNumber);
            builder.setTicker(context.getString(R.string.mail_notification_count, badgeNumber));
            builder.setAutoCancel(true);


            // Finds the mail database to open: rows of mail type whose mainMailDb column is not 0;
            // only the first row is used.
            Cursor dbCursor = context.getContentResolver().query(
                    LotusDBTable.CONTENT_URI,
                    LotusDBTable.PROJECTION,
                    "mainMailDb<>? AND dbType=?",
                    new String[]{String.valueOf(0), LotusDB.DBType.mail.name()},
                    null);

            LotusDB lotusDB = null;
            if (dbCursor.getCount() > 0) {
                dbCursor.moveToFirst();
                lotusDB = LotusDB.build(dbCursor);
            }

            dbCursor.close();

            LotusDBView inbox = null;
            if (lotusDB != null) {
                Cursor cursor = context.getContentResolver().query(
                        LotusDBViewTable.CONTENT_URI,
                        LotusDBViewTable.PROJECTION,
                        "lotusDBId=?",
                        new String[]{String.valueOf(lotusDB.getId())}, null);


                // For an empty cursor isAfterLast is already true, so the loop does not run. Every
                // view is built and stored, and the last one that isInbox accepts becomes the
                // inbox.
                List<LotusDBView> views = new ArrayList<>();
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    LotusDBView view = LotusDBView.build(cursor);
                    views.add(view);
                    cursor.moveToNext();

                    if (LotusUtils.MailViewUtils.isInbox(view))
                        inbox = view;
                }

                cursor.close();

                lotusDB.setViews(views);
            }

            PendingIntent resultPendingIntent;
            if (lotusDB != null) {

                // Back stack of launcher, then mail list, then optionally the message, so Back
                // from the opened message returns through the list.
                TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);

                stackBuilder.addNextIntent(new Intent(context, AppLauncher.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));

                stackBuilder.addNextIntent(new Intent(context, MailListActivity.class)
                        .putExtra("lotusDbId", lotusDB.getId())
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));

                // The message itself is opened only when exactly one is listed and an inbox view
                // was found; otherwise tapping lands on the mail list.
                if (messages.length == 1 && inbox != null) {
                    Intent entryIntent = new Intent(context, MailViewActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    entryIntent.putExtra("lotusDbId", lotusDB.getId());
                    entryIntent.putExtra("labelId", inbox.getId());
                    entryIntent.putExtra("mailUnids", new String[]{unid});
                    entryIntent.putExtra("mailUnid", unid);

                    stackBuilder.addNextIntent(entryIntent);

                }

                // FLAG_CANCEL_CURRENT with the fixed request code -1 replaces the previous mail
                // intent, so its extras always match the current list.
                resultPendingIntent = stackBuilder.getPendingIntent(-1, PendingIntent.FLAG_CANCEL_CURRENT);

            } else {
                resultPendingIntent = PendingIntent.getActivity(context, -1,
                        new Intent(context, AppLauncher.class), PendingIntent.FLAG_CANCEL_CURRENT);
            }

            builder.setContentIntent(resultPendingIntent);

            // Dismissing the notification broadcasts to DeleteNotificationReceiver, which clears
            // the stored list.
            PendingIntent pendingDeleteIntent = PendingIntent.getBroadcast(context, -1,
                    new Intent(context, DeleteNotificationReceiver.class), 0);
            builder.setDeleteIntent(pendingDeleteIntent);

            // Vibration is on unless the user turned it off; lights are always requested.
            builder.setDefaults(Preferences.getBoolean(context, "notificationVibrationEnabled", true) ?
                    Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE :
                    Notification.DEFAULT_LIGHTS);

            String soundUri = Preferences.getString(context, "notificationSoundUri", null);
            if (soundUri != null) {
                builder.setSound(Uri.parse(soundUri));
            }

            // The fixed id 1 makes each mail push replace the previous mail notification rather
            // than stack.
            notificationManager.notify(1, builder.build());
        }
    }

    /**
     * Shows one notification per calendar push, with the event's date and time and the pushed
     * message. A repeat of the same event within a second is dropped.
     */
    private void sendCalendarNotification(Context context, Bundle extras) {
        // Unlike mail, the enabled check comes first, so nothing is stored while notifications are
        // off.
        if (!Preferences.getBoolean(context, "notificationEnabled", true))
            return; //check if notifications are disabled

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        String message = extras.getString("message");
        String replId = extras.getString("ReplID");
        String unid = extras.getString("Unid");
        String dateString = extras.getString("Date");
        // The Date extra is parsed as UTC; it is only used for the startTime extra, and a parse
        // failure just leaves that extra out.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmm", Locale.ENGLISH);
        // SDate may be "yyyyMMdd'T'HHmmss'Z'", parsed as UTC, or a plain "yyyyMMdd", parsed in
        // the device zone.
        SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.ENGLISH);
        SimpleDateFormat sDateFormat2 = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        sDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date startDate = null;
        if (dateString != null) {
            try {
                startDate = format.parse(dateString);
            } catch (ParseException ignore) {
            }
        }
        String sDate = extras.getString("SDate");
        Date sdate = null;
        // The UTC timestamp form is tried first, then the date-only form; if both fail, sdate
        // stays null and no notification is shown.
        if (sDate != null) {
            try {
                sdate = sDateFormat.parse(sDate);
            } catch (ParseException ignore) {
            }
            if (sdate == null) {
                try {
                    sdate = sDateFormat2.parse(sDate);
                } catch (ParseException ignore) {
                }
            }
        }

        if (!TextUtils.isEmpty(message) && !TextUtils.isEmpty(replId) && !TextUtils.isEmpty(unid) && sdate != null) {

            // The event key is the start time in epoch milliseconds followed by the unid. The same
            // key arriving less than 1000 ms after the last shown one is dropped; later repeats
            // are shown again.
            String id = sdate.getTime() + unid;
            String oldId = Preferences.getString(context, "calendarNotificationLast", null);
            if (id.equals(oldId)) {
                long lastTime = Preferences.getLong(context, "calendarNotificationLastTime", 0);
                if (System.currentTimeMillis() - lastTime < 1000)
                    return;

            }

            String date = "";
            String time = "";
            if (sdate != null) {
                // Date and time follow the device's locale and user settings, not the push's
                // format.
                final DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);
                final DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(context);
                date = dateFormat.format(sdate);
                time = timeFormat.format(sdate);
            }

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "mainChannelID")
                    .setSmallIcon(R.drawable.icon_small_transparent)
                    .setLargeIcon(((BitmapDrawable) context.getResources().getDrawable(R.drawable.icon)).getBitmap())
                    .setContentTitle(context.getString(R.string.app_name))
                    .setContentText(context.getString(R.string.calendar_notification, date, time));


            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.setBigContentTitle(context.getString(R.string.app_name));
            bigTextStyle.bigText(context.getString(R.string.calendar_notification_full, date, time, message));
            bigTextStyle.setSummaryText(context.getString(R.string.calendar_notification, date, time));
            builder.setStyle(bigTextStyle);

            builder.setTicker(context.getString(R.string.calendar_notification, date, time));
            builder.setAutoCancel(true);


            // Same lookup as for mail, but for the calendar-type database.
            Cursor dbCursor = context.getContentResolver().query(
                    LotusDBTable.CONTENT_URI,
                    LotusDBTable.PROJECTION,
                    "mainMailDb<>? AND dbType=?",
                    new String[]{String.valueOf(0), LotusDB.DBType.calendar.name()},
                    null);

            LotusDB lotusDB = null;
            if (dbCursor.getCount() > 0) {
                dbCursor.moveToFirst();
                lotusDB = LotusDB.build(dbCursor);
            }

            dbCursor.close();

            LotusDBView calendar = null;
            if (lotusDB != null) {
                Cursor cursor = context.getContentResolver().query(
                        LotusDBViewTable.CONTENT_URI,
                        LotusDBViewTable.PROJECTION,
                        "lotusDBId=?",
                        new String[]{String.valueOf(lotusDB.getId())}, null);


                // The first view of that database is taken as the calendar view, with no check of
                // its kind.
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    calendar = LotusDBView.build(cursor);
                }

                cursor.close();
            }

            // Each calendar push takes a new id starting at 2, so events stack rather than replace
            // each other or the mail notification under id 1. The id is also the request code of
            // its pending intent, so a newer one doesn't cancel it.
            int id1 = Preferences.getInt(context, "calendarNotificationId", 2);
            PendingIntent resultPendingIntent;
            if (lotusDB != null) {
                TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
                stackBuilder.addNextIntent(new Intent(context, AppLauncher.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));

                stackBuilder.addNextIntent(new Intent(context, CalendarListActivity.class)
                        .putExtra("lotusDbId", lotusDB.getId())
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));

                // The entry screen is added only when a view was found; startTime goes in only
                // when Date parsed.
                if (calendar != null) {
                    Intent intent = new Intent(context, CalendarEntryViewActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("lotusDbId", lotusDB.getId());
                    intent.putExtra("viewId", calendar.getId());
                    intent.putExtra("entryUnid", unid);
                    if (startDate != null)
                        intent.putExtra("startTime", Utils.formatDate(startDate, true));

                    stackBuilder.addNextIntent(intent);
                }

                // Using id1 as the request code keeps each calendar notification's intent
                // separate, so FLAG_CANCEL_CURRENT does not cancel older ones.
                resultPendingIntent =
                        stackBuilder.getPendingIntent(id1, PendingIntent.FLAG_CANCEL_CURRENT);
            } else {
                resultPendingIntent = PendingIntent.getActivity(context, id1,
                        new Intent(context, AppLauncher.class), PendingIntent.FLAG_CANCEL_CURRENT);
            }

            builder.setContentIntent(resultPendingIntent);

            builder.setDefaults(Preferences.getBoolean(context, "notificationVibrationEnabled", true) ?
                    Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE :
                    Notification.DEFAULT_LIGHTS);

            String soundUri = Preferences.getString(context, "notificationSoundUri", null);
            if (soundUri != null) {
                builder.setSound(Uri.parse(soundUri));
            }

            // The next id is saved before posting, so the following push gets id1 + 1.
            Preferences.putInt(context, "calendarNotificationId", id1 + 1);
            // Stores the same key and time that the duplicate check above reads.
            Preferences.putString(context, "calendarNotificationLast", sdate.getTime() + unid);
            Preferences.putLong(context, "calendarNotificationLastTime", System.currentTimeMillis());
            notificationManager.notify(id1, builder.build());
        }
    }

}
