/*
 * Clears the stored mail notification texts and their keys when broadcast, which the mail
 * notification triggers on dismissal, so the next mail push starts a fresh list.
 */
package com.dalvavik.mynotes.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalvavik.mynotes.data.Preferences;

public class DeleteNotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Preferences.remove(context, "notifications");
        Preferences.remove(context, "notificationUnids");
    }
}
