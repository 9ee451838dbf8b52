/*
 * Keeps the app's settings in one private SharedPreferences file and manages the app's Android
 * account, all through static helpers. saveServiceConfig adds the account and then stores the
 * pairing data. clear removes the account and, only when that succeeds, the same pairing keys.
 * Lists such as direct URLs and replica ids are kept as one string joined with ';', and
 * getSyncConfig splits them back. Every writer is static synchronized, so writes made through this
 * class take turns on the class lock and each commits synchronously, while the readers take no
 * lock.
 */
package com.dalvavik.mynotes.data;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;

import com.dalvavik.mynotes.data.transfer.PairDeviceResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Preferences {
    /**
     * Name of the single private preferences file that every accessor here opens; the key
     * constants below name entries inside it.
     */
    public static final String MY_NOTES_PREFERENCES = "MyNotes";
    public static final String LOG_TAG = "MyNotes";

    /**
     * Both flags are written together by setShowError, always with the same value.
     */
    public static final String OFFLINE_MESSAGE_SHOWED = "offline";
    public static final String SUBSCRIBE_MESSAGE_SHOWED = "subscribe";

    public static final String MONTH_SUBSCRIPTION_ID = "com.dalvavik.mynotesapp.pro.month";
    public static final String YEAR_SUBSCRIPTION_ID = "com.dalvavik.mynotesapp.pro.year";

    /**
     * MAIN_EMAIL, USER, PASSWORD, CUSTOMER_ID and LOCAL_ADDRESS are written by saveServiceConfig
     * and removed by clear, which also removes DATABASES_ETAG.
     */
    public static final String MAIN_EMAIL = "email";
    public static final String USER = "username";
    /**
     * The attachment cache reads the value stored under this key and passes it as the key for its
     * encoded output stream.
     */
    public static final String PASSWORD = "key";
    public static final String CUSTOMER_ID = "customerId";
    public static final String SERVICE_ADDRESS = "serviceAddresses";
    /**
     * Holds the direct URLs joined with ';', so [a, b] is stored as "a;b".
     */
    public static final String LOCAL_ADDRESS = "directUrls";
    public static final String DATABASES_ETAG = "databasesEtag";
    public static final String DEMO_CUSTOMER_ID = "<demo-customer-id>";
    public static final String DEMO_LOCAL_IP = "demo.service.example";
    public static final String DEMO_PASSWORD = "<demo-password>";
    public static final String CALENDAR_NOTIFICATION_ID = "calendarNotificationId";
    public static final String CALENDAR_NOTIFICATION_LAST = "calendarNotificationLast";
    public static final String CALENDAR_NOTIFICATION_LAST_TIME = "calendarNotificationLastTime";
    public static final String NETWORK_CHANGED = "networkChanged";
    public static final String PACKAGE_NAME = "com.dalvavik.mynotes";
    /**
     * Holds replica ids that saveSyncConfig joins with ';' and getSyncConfig splits back.
     */
    public static final String SYNC_CONFIG = "syncReplicaIds";
    public static final String NOTIFICATIONS = "notifications";
    public static final String CALENDAR_VIEW = "calendarView";
    public static final String INVALID_VERSION_LAST_SHOW = "invalidVersionLastShow";
    public static final String NOTIFICATION_ENABLED = "notificationEnabled";
    public static final String NOTIFICATION_VIBRATION = "notificationVibrationEnabled";
    public static final String NOTIFICATION_SOUND = "notificationSoundUri";
    public static final String NOTIFICATION_CHANNEL_ID = "mainChannelID";


    /**
     * Reset to 0 together with CONTACTS_SYNC_MARKER each time saveSyncConfig stores a replica
     * list.
     */
    public static final String CONTACTS_LAST_FULL_UPDATE = "contactsSyncCount";

    public static final String DESKTOP_VERSION = "desktopVersion";

    public static final String MAIL_SIGNATURE = "mailSignature";
    public static final String NOTIFICATION_UNIDS = "notificationUnids";

    public static final String SUBSCRIPTION_TILL = "subscriptionTill";
    public static final String HAS_SUBSCRIPTION = "hasSubscription";
    public static final String FLURRY_APPLICATION_ID  = "<flurry-application-id>";

    public static final int LOTUS_VERSION_NO_READED_MARKS = 359;
    public static final int PAGE_SIZE = 10;
    public static final int MAX_PAGES_LOADING = 3;
    public static final boolean CHECK_SUBSCRIPTION = true;


    public static final String GCM_ID = "googleCloudMessageId";
    public static final String GCM_APP_VERSION = "savedGcmApplicationVersion";
    public static final String GCM_SENDER_ID = "<sender-id>";
    public static final String GCM_SERVER_URL = "https://us.service.example/";
    public static final String GCM_SERVICE_ID = "gcmRegisteredOnService";

    public static final String FCM_ID = "firebaseCloudMessageId";
    public static final String FCM_APP_VERSION = "savedFcmApplicationVersion";
    public static final String FCM_SENDER_ID = "<sender-id>";
    public static final String FCM_SERVER_URL = "https://us.service.example/";
    public static final String FCM_SERVICE_ID = "fcmRegisteredOnService";

    public static final String LAST_CONNECTION_SERVICE = "connectThrowService";

    public static final String CONTACTS_SYNC_MARKER = "contactsSyncMarker";
    /**
     * 7 * 24 * 60 * 60 is 604,800 in int arithmetic, and the final multiply by the long literal
     * 1000 gives 604,800,000 ms, which is seven days.
     */
    public static final long CONTACTS_FULL_UPDATE_PERIOD = 7 * 24 * 60 * 60 * 1000l;

    public static final String PASSCODE = "passcode";
    public static final String PASSCODE_ENTERED = "passcodeEntered";

    public static final int SERVICE_PORT = 1354;
    public static final String[] SERVICE_URL = {"https://us.service.example/client", "https://eu.service.example/client", "https://sg.service.example/client"};
    /**
     * Written by saveServiceConfig but not among the keys that clear removes.
     */
    public static final String PUSH_ID = "pushId";


    /**
     * Builds a label of the form manufacturer, one space, then model; for example, manufacturer
     * "X" and model "Y" give "X Y".
     */
    public static String getDeviceName(Context context) {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        return manufacturer + " " + model;
    }

    /**
     * Adds an account named after the paired username and, only then, stores the pairing data. It
     * returns false without writing any preference when addAccountExplicitly refuses the account,
     * for example when one with the same name and type already exists. On success, automatic
     * contact sync is turned on for that account.
     */
    public static synchronized boolean saveServiceConfig(Context context, String password, String customerId, List<String> directUrls, PairDeviceResponse pairDeviceResponse) {
        Account account = new Account(pairDeviceResponse.username, PACKAGE_NAME);
        if (!AccountManager.get(context).addAccountExplicitly(account, null, null)) {
            return false;
        } else {
            ContentResolver.setSyncAutomatically(account, ContactsContract.AUTHORITY, true);
        }

        // USER is committed by putString on its own, before the editor below commits the remaining
        // pairing values in a second write.
        putString(context, USER, pairDeviceResponse.username);

        SharedPreferences preferences = context.getSharedPreferences(MY_NOTES_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(CUSTOMER_ID, customerId);
        // Puts the separator only between items: [a, b, c] gives "a;b;c", a single item gives just
        // that item, and an empty list gives "".
        StringBuilder urls = new StringBuilder();
        for (String string : directUrls) {
            if (urls.length() > 0) {
                urls.append(";");
            }
            urls.append(string);
        }

        editor.putString(PASSWORD, password);
        editor.putString(MAIN_EMAIL, pairDeviceResponse.email);
        editor.putString(PUSH_ID, pairDeviceResponse.pushId);
        editor.putString(LOCAL_ADDRESS, urls.toString());

        // The result of commit is not checked, so returning true only means that the account was
        // added.
        editor.commit();
        return true;
    }

    /**
     * Removes the app's account, then the pairing keys. It returns true when there was no account
     * or when the removal reported success, and false when the removal returned false or threw. In
     * the false case no preference is changed.
     */
    public static synchronized boolean clear(final Context context) {
        // Starts as true, so the keys below are still cleared when no account exists.
        final boolean[] result = { true };

        AccountManager am = AccountManager.get(context);
        Account[] accounts = am.getAccountsByType(PACKAGE_NAME);
        if (accounts.length > 0) {
            // Preferences are cleared once the removal has finished, before the caller saves a new
            // account, so they stay in place when removal fails; only accounts[0] is removed.
            AccountManagerFuture<Boolean> future = am.removeAccount(accounts[0], null, null);
            // getResult blocks the calling thread until the account manager finishes or fails the
            // removal.
            try {
                //wait for complete removing
                result[0] = future.getResult();
            } catch (Exception e) {
                // Any exception, such as an interruption or an authenticator error, counts as not
                // removed and keeps the preferences.
                result[0] = false;
                Log.e(LOG_TAG, e.getLocalizedMessage(), e);
            }
        }
        if (result[0]) {
            SharedPreferences preferences = context.getSharedPreferences(MY_NOTES_PREFERENCES, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            // Only these six keys are removed; PUSH_ID, SYNC_CONFIG, the contact counters and
            // every other key stay.
            editor.remove(USER);
            editor.remove(MAIN_EMAIL);
            editor.remove(PASSWORD);
            editor.remove(CUSTOMER_ID);
            editor.remove(LOCAL_ADDRESS);
            editor.remove(DATABASES_ETAG);
            editor.commit();
        }

        return result[0];
    }

    /**
     * Joins the replica ids with ';', so [r1, r2] becomes "r1;r2" and an empty list becomes "". In
     * the same commit it resets both contact counters to 0. An id that contains ';' comes back
     * from getSyncConfig split into two.
     */
    public static synchronized void saveSyncConfig(Context context, List<String> replicaIds) {
        StringBuilder sb = new StringBuilder();
        for (String string : replicaIds) {
            if (sb.length() > 0) {
                sb.append(";");
            }
            sb.append(string);
        }
        SharedPreferences.Editor editor = context.getSharedPreferences(MY_NOTES_PREFERENCES, Context.MODE_PRIVATE).edit();
        editor.putString(SYNC_CONFIG, sb.toString());
        editor.putLong(CONTACTS_SYNC_MARKER, 0l);
        editor.putLong(CONTACTS_LAST_FULL_UPDATE, 0l);
        editor.commit();
    }

    /**
     * A missing or empty value gives a new empty ArrayList. Otherwise the string is split on ';',
     * so "r1;r2" gives [r1, r2], and trailing empty parts are dropped, so "r1;" gives [r1]. That
     * result comes from Arrays.asList and is fixed-size, so add or remove on it throws.
     */
    public static List<String> getSyncConfig(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(MY_NOTES_PREFERENCES, Context.MODE_PRIVATE);
        String config = preferences.getString(Preferences.SYNC_CONFIG, "");
        if (TextUtils.isEmpty(config)) {
            return new ArrayList<>();
        }
        String[] result = config.split(";");
        return Arrays.asList(result);
    }

    /**
     * Stores the inverse of value in both flags. true stores false, which marks the offline and
     * subscribe messages as not yet shown; false marks both as shown.
     */
    public static synchronized void setShowError(Context context, boolean value) {
        SharedPreferences preferences = context.getSharedPreferences(MY_NOTES_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(OFFLINE_MESSAGE_SHOWED, !value);
        editor.putBoolean(SUBSCRIBE_MESSAGE_SHOWED, !value);
        editor.commit();
    }

    /**
     * The readers return defaultValue when the key is absent. SharedPreferences throws
     * ClassCastException when the key holds a value of another type.
     */
    public static String getString(Context context, String key, String defaultValue) {
        SharedPreferences preferences = context.getSharedPreferences(MY_NOTES_PREFERENCES, Context.MODE_PRIVATE);
        return preferences.getString(key, defaultValue);
    }

    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        SharedPreferences preferences = context.getSharedPreferences(MY_NOTES_PREFERENCES, Context.MODE_PRIVATE);
        return preferences.getBoolean(key, defaultValue);
    }

    /**
     * Each writer commits a single key right away while holding the class lock, and the boolean
     * result of commit is dropped.
     */
    public static synchronized void putBoolean(Context context, String key, boolean value) {
        SharedPreferences preferences = context.getSharedPreferences(MY_NOTES_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public static synchronized void putString(Context context, String key, String value) {
        SharedPreferences preferences = context.getSharedPreferences(MY_NOTES_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        editor.commit();
    }

    public static int getInt(Context context, String key, int defaultValue) {
        SharedPreferences preferences = context.getSharedPreferences(MY_NOTES_PREFERENCES, Context.MODE_PRIVATE);
        return preferences.getInt(key, defaultValue);
    }

    public static synchronized void putInt(Context context, String key, int value) {
        SharedPreferences preferences = context.getSharedPreferences(MY_NOTES_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public static long getLong(Context context, String key, long defaultValue) {
        SharedPreferences preferences = context.getSharedPreferences(MY_NOTES_PREFERENCES, Context.MODE_PRIVATE);
        return preferences.getLong(key, defaultValue);
    }

    public static synchronized void putLong(Context context, String key, long value) {
        SharedPreferences preferences = context.getSharedPreferences(MY_NOTES_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(key, value);
        editor.commit();
    }

    public static synchronized void remove(Context context, String key) {
        SharedPreferences preferences = context.getSharedPreferences(MY_NOTES_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(key);
        editor.commit();
    }

    /**
     * True when the key exists in the file, whatever type or value it holds.
     */
    public static boolean contains(Context context, String key) {
        SharedPreferences preferences = context.getSharedPreferences(MY_NOTES_PREFERENCES, Context.MODE_PRIVATE);
        return preferences.contains(key);
    }
}
