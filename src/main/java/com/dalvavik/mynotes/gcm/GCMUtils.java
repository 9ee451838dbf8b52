/*
 * Brings the device's push registration into a consistent state on a background network task
 * queued under "utils", with every error swallowed. The task requires Play Services, then checks
 * for a stored token saved for the current app version. If there is none it registers with the
 * push service; otherwise it pings the stored subscriber id, or registers if no id is stored.
 * After registering or a successful ping, subscriptions are reconciled so the subscriber follows
 * only the current push id. State lives in Preferences: googleCloudMessageId,
 * savedGcmApplicationVersion, gcmRegisteredOnService, and pushId or customerId.
 */
package com.dalvavik.mynotes.gcm;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.dalvavik.mynotes.data.Preferences;
import com.dalvavik.mynotes.util.BackgroundTask;

import java.io.IOException;
import java.util.List;

public class GCMUtils {

    /**
     * Returns at once; the outcome is only visible in Preferences and the log.
     */
    public static void checkGcmService(final Context context) {
        new BackgroundTask<Void, Void>() {

            @Override
            protected boolean isNetwork() {
                return true;
            }

            @Override
            protected String queueId() {
                return "utils";
            }

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    if (!checkPlayServices(context)) {
                        Log.i("MyNotes", "No valid Google Play Services APK found.");
                        // Throwing leaves the try, and the catch below swallows it, so no
                        // registration step runs.
                        throw new IllegalStateException("No valid Google Play Services APK found.");
                    }

                    String googleCloudMessageId = getRegistrationId(context);
                    if (TextUtils.isEmpty(googleCloudMessageId)) {
                        register(context);
                    } else {
                        // A stored subscriber id is verified by ping; without one the device
                        // registers with the service.
                        String registeredOnService = Preferences.getString(context, "gcmRegisteredOnService", null);
                        if (!TextUtils.isEmpty(registeredOnService))
                            pingService(context);
                        else
                            registerService(context);
                    }

                } catch (Exception ignore) {
                }
                return null;
            }
        }.execute();

    }

    /**
     * Any status other than 204 counts as a failed ping and re-registers, which stores a new
     * subscriber id. Network errors propagate.
     */
    private static void pingService(Context context) throws IOException {
        String service = Preferences.getString(context, "gcmRegisteredOnService", null);
        if (!TextUtils.isEmpty(service)) {
            boolean ping = GcmNetwork.ping(service);
            Log.d("MyNotes", "ping(" + service + "): " + ping);
            if (ping) {
                checkSubscriptions(context);
            } else {
                registerService(context);
            }
        }
    }

    /**
     * With no stored token this does nothing and throws nothing. The new subscriber id is saved
     * before reconciling, so later runs ping it instead of registering again.
     */
    private static void registerService(Context context) throws IOException {
        String gcmId = Preferences.getString(context, "googleCloudMessageId", null);
        if (!TextUtils.isEmpty(gcmId)) {
            String service = GcmNetwork.registerDevice(gcmId);
            if (TextUtils.isEmpty(service))
                throw new IOException("Can't register on server. ServiceId is empty");

            Preferences.putString(context, "gcmRegisteredOnService", service);
            Log.d("MyNotes", "registered(" + gcmId + "): " + service);

            checkSubscriptions(context);
        }
    }

    /**
     * Individual delete or subscribe failures don't stop the loop; they are counted, and one
     * IOException is thrown at the end with the last failure as cause. For example, two failed
     * deletes give "Check subscriptions errors: 2".
     */
    private static void checkSubscriptions(Context context) throws IOException {
        List<String> subscriptions;
        String service = Preferences.getString(context, "gcmRegisteredOnService", null);
        IOException exception = null;
        int errors = 0;
        if (!TextUtils.isEmpty(service)) {
            String customerId = Preferences.getString(context, "pushId", null);
            if (customerId == null)
                customerId = Preferences.getString(context, "customerId", null);
            boolean subscribed = false;
            subscriptions = GcmNetwork.getSubscriptions(service);
            Log.d("MyNotes", "pushId: " + customerId);
            for (String subscription : subscriptions) {
                // Every subscription other than the push id is removed; if no push id is stored,
                // all are removed and nothing is subscribed.
                if (!subscription.equals(customerId)) {
                    Log.d("MyNotes", "delete event: " + subscription);
                    try {
                        GcmNetwork.deleteSubscription(service, subscription);
                    } catch (IOException e) {
                        exception = e;
                        errors++;
                    }
                } else {
                    subscribed = true;
                    Log.d("MyNotes", "subscribed: " + subscription);
                }
            }

            if (!subscribed && customerId != null) {
                Log.d("MyNotes", "subscribe: " + customerId);
                try {
                    GcmNetwork.subscribe(service, customerId);
                } catch (IOException e) {
                    exception = e;
                    errors++;
                }
            }
        }

        if (exception != null) {
            throw new IOException("Check subscriptions errors: " + errors, exception);
        }
    }

    private static boolean checkPlayServices(Context context) {
        int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        if (resultCode != ConnectionResult.SUCCESS) {
            Log.i("MyNotes", "This device is not supported.");
            return false;
        }
        return true;
    }

    /**
     * Returns null when no token is stored, or when the saved version code differs from the
     * current one. The Integer.MIN_VALUE default makes a never-saved version count as changed.
     */
    private static String getRegistrationId(Context context) {
        String registrationId = Preferences.getString(context, "googleCloudMessageId", null);
        if (TextUtils.isEmpty(registrationId)) {
            Log.i("MyNotes", "Registration not found.");
            return null;
        }
        int registeredVersion = Preferences.getInt(context, "savedGcmApplicationVersion", Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            Log.i("MyNotes", "App version changed.");
            return null;
        }
        return registrationId;
    }

    /**
     * Registers the device on the push service.
     * @param context application's context.
     * @throws IOException if the service request fails.
     */
    private static void register(Context context) throws IOException {
        registerService(context);
    }

    /**
     * @return Application's version code from the {@code PackageManager}.
     */
    private static int getAppVersion(Context context) {
        // The RuntimeException for a missing own package ends up in checkGcmService's catch-all
        // like any other error.
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }
}
