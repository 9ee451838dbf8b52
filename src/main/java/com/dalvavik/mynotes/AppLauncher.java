/*
 * Launches the app's main screen. It hosts a dashboard fragment, binds the in-app billing service,
 * shows the connection state it receives by broadcast and refreshes the stored subscription state.
 * onCreate sets up the view, the billing binding and the receiver, and onDestroy releases them.
 * onStart stores the current Firebase instance token. Once the billing service connects,
 * GetSubscriptionTask pages through the user's subscription purchases, each page starting a new
 * task that carries the lists gathered so far. The last page turns them into the subscriptionTill
 * and hasSubscription preferences, and broadcasts that report a live connection also start sending
 * locally stored documents.
 */
package com.dalvavik.mynotes;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.dalvavik.mynotes.data.Preferences;
import com.dalvavik.mynotes.data.cache.CacheFactory;
import com.dalvavik.mynotes.data.provider.table.DocumentTable;
import com.dalvavik.mynotes.fcm.FCMUtils;
import com.dalvavik.mynotes.fcm.MyNotesFirebaseMessagingService;
import com.dalvavik.mynotes.ui.ConnectDeviceActivity;
import com.dalvavik.mynotes.ui.base.BaseActivity;
import com.dalvavik.mynotes.ui.fragment.DashboardFragment;
import com.dalvavik.mynotes.util.BackgroundTask;
import com.dalvavik.mynotes.util.SendLocalDocumentsTask;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The application launcher activity starts Notes App
 */
public class AppLauncher extends BaseActivity {

    /**
     * When an intent carries this extra as true, onCreate finishes before building the UI, binding
     * billing or registering the receiver.
     */
    public static final String QUIT = "quit";
    public static final String ACTION_UPDATE_CONNECTION_STATUS = "com.dalvavik.mynotes.actionUpdateConnectionStatus";
    public static final String CONNECTION_STATUS = "connectionStatus";
    public static final String CONNECTION_URL = "connectionUrl";
    /**
     * Values read from the CONNECTION_STATUS extra by connectionStatusReceiver; a broadcast
     * without the extra counts as CONNECTION_STATUS_OFFLINE.
     */
    public static final int CONNECTION_STATUS_CONNECTING = 0;
    public static final int CONNECTION_STATUS_OFFLINE = 1;
    public static final int CONNECTION_STATUS_DIRECT = 2;
    public static final int CONNECTION_STATUS_SERVICE = 3;
    public static final int CONNECTION_STATUS_UPDATING = 4;
    /**
     * Looked up in onCreate before the receiver is registered, so the receiver reads it only after
     * it has been assigned.
     */
    private TextView connectionStatus;

    /**
     * Set when the billing connection comes up and cleared on disconnect; doInBackground and
     * onDestroy both test it for null.
     */
    private IInAppBillingService billingService;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setIcon(R.drawable.icon);

        // Checked before setContentView so a quitting launch builds no UI and binds nothing.
        if (getIntent().getBooleanExtra(QUIT, false)) {
            finish();
            return;
        }
        setContentView(R.layout.status_fragment_activity);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // After recreation the fragment manager already holds the tagged dashboard, so a new one
        // is created and given the intent extras only when none exists.
        Fragment fragment = fragmentManager.findFragmentByTag("fragment");
        if (fragment == null) {
            fragment = new DashboardFragment();
            fragment.setArguments(getIntent().getExtras());
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.container, fragment, "fragment");
            transaction.commit();
        }

        PackageManager packageManager = getPackageManager();
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        // The billing service is bound only when exactly one matching service resolves; zero or
        // several results log a warning and leave billingService null.
        List<ResolveInfo> intentServices = packageManager.queryIntentServices(intent, 0);
        if (intentServices != null && intentServices.size() == 1) {
            ResolveInfo resolveInfo = intentServices.get(0);
            String pn = resolveInfo.serviceInfo.packageName;
            String cn = resolveInfo.serviceInfo.name;

            ComponentName component = new ComponentName(pn, cn);
            Intent serviceIntent = new Intent();
            serviceIntent.setComponent(component);
            bindService(serviceIntent, billingServiceConnection, BIND_AUTO_CREATE);
        } else {
            Log.w("MyNotes", "Can't find play services");
        }


        // require the passcode again on a fresh launch
        if (Preferences.getString(this, "passcode", null) != null) {
            // A restored instance keeps whatever passcodeEntered value it had.
            if (savedInstanceState == null) {
                Preferences.putBoolean(this, "passcodeEntered", false);
            }
        }

        connectionStatus = (TextView) findViewById(R.id.connection_status);

        String username = Preferences.getString(this, "username", null);
        // finish() does not end this method, so the receiver registration, notification channel
        // and cleanup below still run before the activity closes.
        if (username == null) {
            startActivity(new Intent(this, ConnectDeviceActivity.class));
            finish();
        }

        registerReceiver(connectionStatusReceiver, new IntentFilter(ACTION_UPDATE_CONNECTION_STATUS));
        MyNotesFirebaseMessagingService.createNotificationChannel(this);

        // On every create the cache is cleared and the documents under the "unlinked" path of the
        // document table are deleted.
        CacheFactory.remove(this);
        ContentResolver contentResolver = getContentResolver();
        Uri contentUri = Uri.withAppendedPath(DocumentTable.CONTENT_URI, "unlinked");
        contentResolver.delete(contentUri, null, null);

    }

    @Override
    protected void onStart() {
        super.onStart();

        // Runs on every start; a failed task is ignored, and a successful one stores the token
        // under firebaseCloudMessageId before FCMUtils.checkFcmService is called.
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(Task<InstanceIdResult> task) {
                        if (!task.isSuccessful()) {
                            return;
                        }

                        // Get new Instance ID token
                        String token = task.getResult().getToken();

                        final Context context = getApplicationContext();
                        Preferences.putString(context, "firebaseCloudMessageId", token);
                        FCMUtils.checkFcmService(context);
                    }
                });
    }

    private ServiceConnection billingServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            billingService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Each connection, including a reconnection, starts a fresh subscription check from
            // the first page.
            billingService = IInAppBillingService.Stub.asInterface(service);
            new GetSubscriptionTask(AppLauncher.this).execute();
        }
    };

    private BroadcastReceiver connectionStatusReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Values matching no case leave the label unchanged.
            final int cs = intent.getIntExtra(CONNECTION_STATUS, CONNECTION_STATUS_OFFLINE);
            switch (cs) {
                case CONNECTION_STATUS_CONNECTING:
                    connectionStatus.setText(R.string.workspace_connecting);
                    break;
                // Both connected states show the URL from CONNECTION_URL and start
                // SendLocalDocumentsTask; connecting, updating and offline only change the label.
                case CONNECTION_STATUS_DIRECT:
                    String directUrl = intent.getStringExtra(CONNECTION_URL);
                    connectionStatus.setText(context.getString(R.string.workspace_direct_connected_to, directUrl));
                    // connected again: the mails left in the outbox go now
                    new SendLocalDocumentsTask(context).execute();
                    break;
                case CONNECTION_STATUS_SERVICE:
                    String serviceUrl = intent.getStringExtra(CONNECTION_URL);
                    connectionStatus.setText(context.getString(R.string.workspace_connected_to, serviceUrl));
                    new SendLocalDocumentsTask(context).execute();
                    break;
                case CONNECTION_STATUS_UPDATING:
                    connectionStatus.setText(R.string.workspace_updating);
                    break;
                case CONNECTION_STATUS_OFFLINE:
                    connectionStatus.setText(R.string.workspace_offlinemode);
                    break;
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A quitting instance returned from onCreate before registering the receiver, so it must
        // not unregister it here.
        if (getIntent().getBooleanExtra(QUIT, false)) {
            return;
        }

        unregisterReceiver(connectionStatusReceiver);
        // Unbinding happens only while billingService is non-null; once onServiceDisconnected has
        // cleared it, the unbind call is skipped.
        if (billingService != null) {
            unbindService(billingServiceConnection);
        }

    }

    /**
     * Fetches one page of subscription purchases off the main thread. The three lists are passed
     * from task to task, so purchase data from all pages accumulates in the same lists.
     */
    private class GetSubscriptionTask extends BackgroundTask<Void, Bundle> {

        private Context context;
        private String continuationToken;
        private List<String> ownedSkus;
        private List<String> purchaseDataList;
        private List<String> signatureList;

        private GetSubscriptionTask(Context context) {
            this.context = context;
            ownedSkus = new ArrayList<>();
            purchaseDataList = new ArrayList<>();
            signatureList = new ArrayList<>();
        }

        /**
         * Used only for follow-up pages: carries the continuation token and the lists filled so
         * far.
         */
        private GetSubscriptionTask(Context context, String continuationToken, List<String> ownedSkus, List<String> purchaseDataList, List<String> signatureList) {
            this.context = context;
            this.continuationToken = continuationToken;
            this.ownedSkus = ownedSkus;
            this.purchaseDataList = purchaseDataList;
            this.signatureList = signatureList;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected boolean isNetwork() {
            return true;
        }

        @Override
        protected Bundle doInBackground(Void... params) {
            if (billingService != null) {
                try {
                    // The first task has a null continuationToken and asks for the first page;
                    // later tasks pass the token returned with the previous page.
                    return billingService.getPurchases(3, context.getPackageName(), "subs", continuationToken);
                } catch (RemoteException e) {
                    Log.d("MyNotes", e.getLocalizedMessage(), e);
                }
            }
            // Without a service or after a RemoteException the task cancels itself and returns an
            // empty Bundle; its missing RESPONSE_CODE reads as -1 below, so nothing is stored.
            cancel(false);
            return new Bundle();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Bundle result) {
            super.onPostExecute(result);
            // Only a zero response code is processed; any other code leaves the preferences
            // untouched.
            int response = result.getInt("RESPONSE_CODE", -1);
            if (response == 0) {
                ArrayList<String> itemList = result.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                if (itemList != null) {
                    ownedSkus.addAll(itemList);
                }
                ArrayList<String> dataList = result.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                if (dataList != null) {
                    purchaseDataList.addAll(dataList);
                }
                ArrayList<String> siganeList = result.getStringArrayList("INAPP_DATA_SIGNATURE");
                if (siganeList != null) {
                    signatureList.addAll(siganeList);
                }
                // A returned token means more pages remain, so the decision waits for the page
                // that comes back without one.
                String token = result.getString("INAPP_CONTINUATION_TOKEN");
                if (token == null) {
                    long subscriptionTill = 0;
                    Calendar now = Calendar.getInstance();
                    // The scan stops at the first yearly or monthly entry with purchaseState 0;
                    // entries whose JSON fails to parse or lacks a field are skipped.
                    mcyl:
                    for (String purchaseData : purchaseDataList) {
                        try {
                            Log.d("MyNotes", purchaseData);
                            JSONObject jsonPd = new JSONObject(purchaseData);
                            String sku = jsonPd.getString("productId");
                            long purchasedTime = jsonPd.getLong("purchaseTime");
                            int purchaseState = jsonPd.getInt("purchaseState");
                            if (sku.equals("com.dalvavik.mynotesapp.pro.year") && purchaseState == 0) {
                                Log.d("MyNotes", "owned year subscription");
                                Calendar purchased = Calendar.getInstance();
                                purchased.setTime(new Date(purchasedTime));
                                // Rolls the purchase time forward by whole periods until it is no
                                // longer before now, giving the next renewal date. For example, a
                                // monthly purchase made 40 days ago moves one month (still about
                                // 10 days ago), then a second month, ending about 20 days ahead.
                                while (now.after(purchased)) {
                                    purchased.add(Calendar.YEAR, 1);
                                }
                                subscriptionTill = purchased.getTimeInMillis();
                                // Any purchase time after the epoch gives a positive value, so the
                                // first matching purchase ends the scan.
                                if (subscriptionTill > 0) {
                                    break mcyl;
                                }
                            } else if (sku.equals("com.dalvavik.mynotesapp.pro.month") && purchaseState == 0) {
                                Log.d("MyNotes", "owned month subscription");
                                Calendar purchased = Calendar.getInstance();
                                purchased.setTime(new Date(purchasedTime));
                                while (now.after(purchased)) {
                                    purchased.add(Calendar.MONTH, 1);
                                }
                                subscriptionTill = purchased.getTimeInMillis();
                                if (subscriptionTill > 0) {
                                    break mcyl;
                                }
                            }
                        } catch (JSONException e) {
                            continue;
                        }
                    }

                    // hasSubscription is true only while the rolled date is still ahead of the
                    // current time; with no matching purchase the stored end time is removed and
                    // the flag is set to false.
                    if (subscriptionTill != 0L) {
                        Preferences.putLong(context, "subscriptionTill", subscriptionTill);
                        Preferences.putBoolean(context, "hasSubscription", subscriptionTill > System.currentTimeMillis());
                    } else {
                        Preferences.remove(context, "subscriptionTill");
                        Preferences.putBoolean(context, "hasSubscription", false);
                    }

                } else {
                    // The next page runs as a new task, and this task stores nothing.
                    new GetSubscriptionTask(context, token, ownedSkus, purchaseDataList, signatureList).execute();
                }
            }
        }

        /**
         * Every task in a paging chain reports the same "utils" queue id to BackgroundTask.
         */
        @Override
        protected String queueId() {
            return "utils";
        }
    }
}
