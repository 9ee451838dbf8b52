/*
 * Drives the app's screens under Robolectric to check the passcode lock, clearing the account, and
 * the subscription screen when no billing service is present. Robolectric records the activities a
 * screen starts instead of launching them, so each test reads the recorded intent and builds the
 * next screen itself; keypad and enter stand in for the passcode screen and its digit buttons.
 * Screens share state only through Preferences and the application context from UiTest, so the
 * order of steps matters: a passcode must be stored before the screen-off broadcast has anything
 * to lock.
 */
package com.dalvavik.mynotes;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.dalvavik.mynotes.data.Preferences;
import com.dalvavik.mynotes.ui.EnterPasscodeActivity;
import com.dalvavik.mynotes.ui.PasscodeSettingsActivity;
import com.dalvavik.mynotes.ui.SettingsActivity;
import com.dalvavik.mynotes.ui.SubscriptionActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PasscodeTest extends UiTest {

    /**
     * Clicks one keypad button per character, finding each by the resource name "button_" plus
     * that character, so "2468" clicks button_2, button_4, button_6 and button_8 in that order.
     */
    private static void enter(Activity keypad, String digits) {
        for (char digit : digits.toCharArray()) {
            keypad.findViewById(keypad.getResources().getIdentifier("button_" + digit, "id", keypad.getPackageName())).performClick();
        }
    }

    /**
     * Runs the passcode screen through setup with the intent its caller started, so the screen
     * sees the extras that caller put in.
     */
    private static Activity keypad(Intent intent) {
        return Robolectric.buildActivity(EnterPasscodeActivity.class, intent).setup().get();
    }

    @Test
    public void thePasscodeSetInSettingsLocksTheAppAfterScreenOff() throws Exception {
        paired();
        Activity settings = Robolectric.buildActivity(PasscodeSettingsActivity.class).setup().get();
        // Turning the passcode on is expected to start the passcode screen; the intent is only
        // recorded, and keypad replays it.
        settings.findViewById(R.id.toggle_passcode).performClick();
        Intent change = shadowOf(settings).getNextStartedActivity();

        Activity first = keypad(change);
        enter(first, "2468");
        // The first entry asks for a second one through startActivityForResult, so the confirming
        // keypad is built from that intent.
        Intent confirm = shadowOf(first).getNextStartedActivityForResult().intent;
        Activity second = keypad(confirm);
        enter(second, "2468");
        // Two matching entries finish the confirming screen and store the code exactly as typed.
        assertTrue(second.isFinishing());
        assertEquals("2468", Preferences.getString(context, Preferences.PASSCODE, null));

        // the screen goes off: the next screen shown asks for the passcode
        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // The broadcast reaches its receiver only when the main looper runs, so the flag is read
        // after idling.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The default is true, so this passes only if false was actually stored.
        assertFalse(Preferences.getBoolean(context, Preferences.PASSCODE_ENTERED, true));
        ActivityController<SettingsActivity> screen = Robolectric.buildActivity(SettingsActivity.class).setup();
        // A new screen is expected to demand the passcode by starting the keypad for a result.
        Intent lock = shadowOf(screen.get()).getNextStartedActivityForResult().intent;
        assertEquals(EnterPasscodeActivity.class.getName(), lock.getComponent().getClassName());

        Activity unlock = keypad(lock);
        enter(unlock, "1111");
        // A wrong code shows the error text and leaves the flag unset.
        assertEquals(context.getString(R.string.passcode_wrong_label), ((TextView) unlock.findViewById(R.id.message)).getText().toString());
        assertFalse(Preferences.getBoolean(context, Preferences.PASSCODE_ENTERED, true));
        // Moves the looper clock two seconds on, so anything the screen delayed after the wrong
        // entry has run before the right code is typed.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        enter(unlock, "2468");
        // The default is false here, so this passes only if a successful unlock stored true.
        assertTrue(Preferences.getBoolean(context, Preferences.PASSCODE_ENTERED, false));

        // the process ends and starts again while the screen stays on: the lock holds
        shadowOf((android.app.Application) context).clearNextStartedActivities();
        ((MyNotesApplication) context).onCreate();
        // The recorded starts were cleared, so the intent read here was started after onCreate ran
        // again; the lock is expected back without another screen-off.
        lock = shadowOf(Robolectric.buildActivity(SettingsActivity.class).setup().get()).getNextStartedActivity();
        assertEquals(EnterPasscodeActivity.class.getName(), lock.getComponent().getClassName());
    }

    @Test
    public void clearingTheAccountInSettingsForgetsThePairing() throws Exception {
        // Clearing runs in the background: the test waits until the stored user is gone, then
        // expects the database table to be empty.
        paired();
        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        shadowOf(settings).clickMenuItem(R.id.clear);
        waitUntil(new java.util.concurrent.Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Preferences.getString(context, Preferences.USER, null) == null;
            }
        });
        android.database.Cursor databases = context.getContentResolver().query(
                com.dalvavik.mynotes.data.provider.table.LotusDBTable.CONTENT_URI, null, null, null, null);
        assertEquals(0, databases.getCount());
        databases.close();
    }

    @Test
    public void theSubscriptionScreenBuysNothingWithoutABillingService() {
        // The test expects the no-billing message, both plan buttons disabled, no subscription
        // flag set and no screen started.
        Activity subscription = Robolectric.buildActivity(SubscriptionActivity.class).setup().get();
        assertEquals(context.getString(R.string.subscription_no_billing),
                ((TextView) subscription.findViewById(R.id.message)).getText().toString());
        assertFalse(subscription.findViewById(R.id.month).isEnabled());
        assertFalse(subscription.findViewById(R.id.year).isEnabled());
        assertFalse(Preferences.getBoolean(context, Preferences.HAS_SUBSCRIPTION, false));
        assertNull(shadowOf(subscription).getNextStartedActivity());
    }
}
