/*
 * Binds to Play's in-app billing service and keeps both subscription buttons disabled until it
 * connects, or for good when no service answers the bind intent. A button asks the service for a
 * buy intent for its product and launches it under request code BUY. From the returned purchase
 * JSON, an end time one month or one year after the purchase time is computed and stored, and the
 * screen closes. A billing or JSON failure disables the buttons and shows the no-billing message.
 */
package com.dalvavik.mynotes.ui;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.dalvavik.mynotes.R;
import com.dalvavik.mynotes.data.Preferences;
import com.dalvavik.mynotes.ui.base.BaseActivity;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Calendar;

/**
 * Offers the month and the year subscription through Play's billing service, which the relay
 * connection needs; a bought one is recorded as AppLauncher's subscription check records it.
 */
public class SubscriptionActivity extends BaseActivity {

    private static final int BUY = 1001;

    private IInAppBillingService billingService;

    private final ServiceConnection billingConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            billingService = IInAppBillingService.Stub.asInterface(service);
            // Buttons are enabled only here, so a click reaches buy only while billingService is
            // set.
            showAvailable(true);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            billingService = null;
            // A lost connection disables the buttons again.
            showAvailable(false);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.subscription_activity);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        findViewById(R.id.month).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buy(Preferences.MONTH_SUBSCRIPTION_ID);
            }
        });
        findViewById(R.id.year).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buy(Preferences.YEAR_SUBSCRIPTION_ID);
            }
        });
        // The buttons start disabled until onServiceConnected runs.
        showAvailable(false);
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        // Without a matching service, bindService is not called and the buttons stay disabled.
        if (!getPackageManager().queryIntentServices(intent, 0).isEmpty()) {
            bindService(intent, billingConnection, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinds only while billingService is set; after onServiceDisconnected it is null and no
        // unbind happens.
        if (billingService != null) {
            unbindService(billingConnection);
        }
    }

    private void showAvailable(boolean available) {
        ((TextView) findViewById(R.id.message)).setText(available ? R.string.subscription_choose : R.string.subscription_no_billing);
        findViewById(R.id.month).setEnabled(available);
        findViewById(R.id.year).setEnabled(available);
    }

    private void buy(String sku) {
        try {
            // Billing API version 3, item type "subs", and no developer payload.
            Bundle buy = billingService.getBuyIntent(3, getPackageName(), sku, "subs", null);
            PendingIntent pendingIntent = buy.getParcelable("BUY_INTENT");
            // A response code other than 0, or -1 when it is missing, or no pending intent counts
            // as failure.
            if (buy.getInt("RESPONSE_CODE", -1) != 0 || pendingIntent == null) {
                showAvailable(false);
                return;
            }
            startIntentSenderForResult(pendingIntent.getIntentSender(), BUY, new Intent(), 0, 0, 0);
        } catch (RemoteException e) {
            showAvailable(false);
        } catch (IntentSender.SendIntentException e) {
            showAvailable(false);
        }
    }

    /**
     * A purchase lasts a month or a year from its time; both preferences are written from it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != BUY || resultCode != RESULT_OK || data == null || data.getStringExtra("INAPP_PURCHASE_DATA") == null) {
            return;
        }
        try {
            JSONObject purchase = new JSONObject(data.getStringExtra("INAPP_PURCHASE_DATA"));
            // Only purchase state 0 counts as a completed purchase; other states leave the
            // preferences untouched and the screen open.
            if (purchase.getInt("purchaseState") != 0) {
                return;
            }
            Calendar till = Calendar.getInstance();
            till.setTimeInMillis(purchase.getLong("purchaseTime"));
            // Any product id other than the year one gets one month, so the end time is the
            // purchase time plus one calendar month or year.
            till.add(Preferences.YEAR_SUBSCRIPTION_ID.equals(purchase.getString("productId")) ? Calendar.YEAR : Calendar.MONTH, 1);
            Preferences.putLong(this, Preferences.SUBSCRIPTION_TILL, till.getTimeInMillis());
            // HAS_SUBSCRIPTION is true only when the end time lies in the future, so an old
            // purchase returned here records an expired subscription.
            Preferences.putBoolean(this, Preferences.HAS_SUBSCRIPTION, till.getTimeInMillis() > System.currentTimeMillis());
            finish();
        } catch (JSONException e) {
            showAvailable(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up behaves as Back.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
