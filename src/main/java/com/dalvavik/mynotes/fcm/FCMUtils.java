/*
 * Keeps this device's push registration in step with a push subscription server, using data stored
 * in preferences. checkFcmService runs on a background task and takes one of two routes: it
 * registers the stored push token with the server, or it pings the saved server id. Registration
 * and a good ping both end in checkSubscriptions, which makes the server's subscription list match
 * the one push id stored locally. All state lives in preferences: the token, the server id, the
 * app version at registration, and the push id.
 */
package com.dalvavik.mynotes.fcm;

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

public class FCMUtils {
	public static void checkFcmService(final Context context) {
		new BackgroundTask<Void, Void>(){
			@Override
			protected boolean isNetwork() {
				return true;
			}

			@Override
			protected Void doInBackground(Void... params) {
				try {
					// Without usable Play Services the check ends early; the exception is
					// swallowed by the catch below.
					if (!checkPlayServices(context)) {
						Log.i("MyNotes", "No valid Google Play Services APK found.");
						throw new IllegalStateException("No valid Google Play Services APK found.");
					}

					// getRegistrationId returns null for an empty token, or for one saved under a
					// different app version, and that forces a fresh server registration.
					if (TextUtils.isEmpty(getRegistrationId(context))) {
						register(context);
					} else if (!TextUtils.isEmpty(Preferences.getString(context, "fcmRegisteredOnService", null))) {
						pingService(context);
					} else {
						registerService(context);
					}
				} catch (Exception e) {
					// errors are ignored
				}
				return null;
			}

			@Override
			protected String queueId() {
				return "utils";
			}
		}.execute();
	}

	private static void register(Context context) throws IOException {
		registerService(context);
	}

	private static void registerService(Context context) throws IOException {
		String token = Preferences.getString(context, "firebaseCloudMessageId", null);
		if (!TextUtils.isEmpty(token)) {
			String registeredId = FcmNetwork.registerDevice(token);
			// An empty server id is rejected before anything is stored.
			if (TextUtils.isEmpty(registeredId)) throw new IOException("Can't register on server. ServiceId is empty");
			Preferences.putString(context, "fcmRegisteredOnService", registeredId);
			// the token is registered for this version of the app: later checks only ping
			Preferences.putInt(context, "savedFcmApplicationVersion", getAppVersion(context));
			Log.d("MyNotes", "registered(" + token + "): " + registeredId);
			checkSubscriptions(context);
		}
	}

	private static void pingService(Context context) throws IOException {
		String subscriber = Preferences.getString(context, "fcmRegisteredOnService", null);
		if (!TextUtils.isEmpty(subscriber)) {
			// A failed ping (any status other than 204) triggers a full re-registration, which
			// overwrites the saved server id.
			boolean ping = FcmNetwork.ping(subscriber);
			Log.d("MyNotes", "ping(" + subscriber + "): " + ping);
			if (ping) {
				checkSubscriptions(context);
			} else {
				registerService(context);
			}
		}
	}

	private static void checkSubscriptions(Context context) throws IOException {
		String subscriber = Preferences.getString(context, "fcmRegisteredOnService", null);
		if (!TextUtils.isEmpty(subscriber)) {
			// The desired push id comes from pushId, falling back to customerId. If both are
			// absent, existing subscriptions are still deleted and nothing is subscribed.
			String pushId = Preferences.getString(context, "pushId", null);
			if (pushId == null) {
				pushId = Preferences.getString(context, "customerId", null);
			}
			List<String> res = FcmNetwork.getSubscriptions(subscriber);
			Log.d("MyNotes", "pushId: " + pushId);
			boolean pushIdExists = false;
			IOException ex = null;
			int errCount = 0;
			// Every other subscription is deleted: with a and b listed and push id b, only a is
			// deleted, and b is not resubscribed.
			for (String id : res) {
				if (id.equals(pushId)) {
					Log.d("MyNotes", "subscribed: " + id);
					pushIdExists = true;
				} else {
					Log.d("MyNotes", "delete event: " + id);
					try {
						FcmNetwork.deleteSubscription(subscriber, id);
					} catch (IOException e) {
						// Failures are counted rather than thrown, so the remaining deletions and
						// the subscribe step still run.
						ex = e;
						errCount++;
					}
				}
			}

			if (!pushIdExists && pushId != null) {
				Log.d("MyNotes", "subscribe: " + pushId);
				try {
					FcmNetwork.subscribe(subscriber, pushId);
				} catch (IOException e) {
					ex = e;
					errCount++;
				}
			}
			// Only the last failure is kept as the cause; the message carries the total, e.g. two
			// failed deletes give errCount 2.
			if (ex != null) {
				throw new IOException("Check subscriptions errors: " + errCount, ex);
			}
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

	private static String getRegistrationId(Context context) {
		String registrationId = Preferences.getString(context, "firebaseCloudMessageId", null);
		if (TextUtils.isEmpty(registrationId)) {
			Log.i("MyNotes", "Registration not found.");
			return null;
		}
		// Integer.MIN_VALUE as the default makes a token without a saved version count as
		// outdated.
		int registeredVersion = Preferences.getInt(context, "savedFcmApplicationVersion", Integer.MIN_VALUE);
		int currentVersion = getAppVersion(context);
		if (registeredVersion != currentVersion) {
			Log.i("MyNotes", "App version changed.");
			return null;
		}
		return registrationId;
	}

	private static int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException("Could not get package name: " + e);
		}
	}
}
