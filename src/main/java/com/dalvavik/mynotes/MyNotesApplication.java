/*
 * Sets up app-wide state when the process starts. It starts analytics and crash reporting, sets
 * the initial passcode flag, writes first-run notification defaults and resets the subscription
 * flag. It then registers a receiver that marks the passcode as not entered whenever the screen
 * turns off, and onTerminate unregisters it.
 */
package com.dalvavik.mynotes;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;
import com.dalvavik.mynotes.data.Preferences;
import com.dalvavik.mynotes.fcm.MyNotesFirebaseMessagingService;

import io.fabric.sdk.android.Fabric;

public class MyNotesApplication extends Application {

    public MyNotesApplication() {
    }

    /**
     * Receives only screen-off broadcasts, through the filter built in onCreate; without a stored
     * passcode it changes nothing.
     */
    public BroadcastReceiver screenStatReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // turning off the screen should logout the user
            if (Preferences.getString(MyNotesApplication.this, "passcode", null) != null) {
                Preferences.putBoolean(MyNotesApplication.this, "passcodeEntered", false);
            }
        }
    };

    public void onCreate() {
        super.onCreate();

        new FlurryAgent.Builder()
                .withLogEnabled(true)
                .withCaptureUncaughtExceptions(true)
                .withContinueSessionMillis(10000L)
                .withLogLevel(Log.VERBOSE)
                .build(this, "YOUR_FLURRY_API_KEY");

        Fabric.with(this, new Crashlytics());

        // without a passcode there is nothing to enter
        if (Preferences.getString(this, "passcode", null) == null) {
            Preferences.putBoolean(this, "passcodeEntered", true);
        } else {
            // With a passcode, every process start clears passcodeEntered.
            Preferences.putBoolean(this, "passcodeEntered", false);
        }

        // Runs only while notificationEnabled has never been written, so later changes to these
        // three settings survive restarts.
        if (!Preferences.contains(this, "notificationEnabled")) {
            Preferences.putBoolean(this, "notificationEnabled", true);
            Preferences.putString(this,
                    "notificationSoundUri",
                    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString());
            Preferences.putBoolean(this, "notificationVibrationEnabled", true);
            MyNotesFirebaseMessagingService.createNotificationChannel(getApplicationContext());
        }

        IntentFilter ifilter = new IntentFilter();
        ifilter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(screenStatReceiver, ifilter);


        try {
            // For version code 32 and above, a missing or zero subscriptionTill resets
            // hasSubscription to false; if the package lookup fails, the flag is left as it is.
            int versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            if (versionCode >= 32) {
                if (Preferences.getLong(this, "subscriptionTill", 0L) == 0) {
                    Preferences.putBoolean(this, "hasSubscription", false);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
        }

    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        unregisterReceiver(screenStatReceiver);
    }
}
