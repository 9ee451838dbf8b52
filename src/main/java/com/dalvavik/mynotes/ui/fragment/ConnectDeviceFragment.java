/*
 * Collects pairing credentials (customer id, password and optional server addresses) by typing, by
 * scanning a QR code or from fixed demo values, and pairs the device with a service off the UI
 * thread. Typed, scanned and demo input all reach checkServer, which sets the shared loading flag,
 * shows a cancelable progress dialog and starts a CheckServer task. The task pairs, replaces the
 * stored account and database list, then reports back through a local broadcast. The receiver
 * registered in onAttach turns that broadcast into an error dialog or a launch of AppLauncher. The
 * loading flag is kept in the saved state so the dialog reappears after recreation.
 */
package com.dalvavik.mynotes.ui.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Toast;

import com.dalvavik.mynotes.AppLauncher;
import com.dalvavik.mynotes.R;
import com.dalvavik.mynotes.data.Preferences;
import com.dalvavik.mynotes.data.ProgressListener;
import com.dalvavik.mynotes.data.provider.DataProvider;
import com.dalvavik.mynotes.data.provider.table.LotusDBTable;
import com.dalvavik.mynotes.data.transfer.PairDeviceResponse;
import com.dalvavik.mynotes.fcm.FCMUtils;
import com.dalvavik.mynotes.ui.ScanQRCodeActivity;
import com.dalvavik.mynotes.ui.base.BaseFragment;
import com.dalvavik.mynotes.util.BackgroundTask;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConnectDeviceFragment extends BaseFragment {

	/**
	 * True while a pairing attempt is pending; checkServer ignores new requests while it is set,
	 * and it is cleared by setLoading(false) or by cancelling the progress dialog.
	 */
	private boolean loading = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.connect_device_fragment, null);
	}

	/**
	 * Below API level M the check passes outright, since there is no runtime grant to ask for;
	 * from M on it asks the context whether the camera permission is granted.
	 */
	public boolean checkForCameraPermissions(Context appContext) {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && appContext.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);
	}

	/**
	 * Below M nothing is requested and no callback follows, but the click handler only calls this
	 * after the check failed, which cannot happen below M.
	 */
	public void requestForCameraPermission() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			requestPermissions(new String[] { Manifest.permission.CAMERA }, REQUEST_CAMERA_PERMISSIONS);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		switch (requestCode) {
			case REQUEST_CAMERA_PERMISSIONS:
				// Any denied entry aborts the scan, and so does an empty result array, seen when
				// the request is interrupted.
				if (grantResults.length == 0) {
					return;
				}
				for (int grantResult : grantResults) {
					if (grantResult != PackageManager.PERMISSION_GRANTED) {
						return;
					}
				}
				// Uses the same request code as the click handler, so onActivityResult handles
				// both paths alike.
				startActivityForResult(new Intent(getActivity(), ScanQRCodeActivity.class), SCAN_QR_CODE);
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		scanQrCode = view.findViewById(R.id.scan_qr_code);
		scanQrCode.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (checkForCameraPermissions(getActivity().getApplicationContext())) {
					startActivityForResult(new Intent(getActivity(), ScanQRCodeActivity.class), SCAN_QR_CODE);
				}
				else {
					requestForCameraPermission();
				}

			}

		});

		connect = view.findViewById(R.id.connect);
		connect.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				checkInput();
			}

		});

		password = (EditText) view.findViewById(R.id.password);
		password.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View view, boolean hasFocus) {

				// The first focus clears the placeholder so a fresh password is typed, and
				// passwordNoFocus stays false from then on.
				if (hasFocus && passwordNoFocus) {
					password.setText("");
					passwordNoFocus = false;
				}
			}
		});

		customerId = (EditText) view.findViewById(R.id.customer_id);
		serverAddress = (EditText) view.findViewById(R.id.server_address);

		// init data
		if (Preferences.getString(getActivity(), "username", null) != null) {

			// A stored username marks an existing account; the real password isn't shown, only a
			// placeholder, and checkInput substitutes the stored key while passwordNoFocus is
			// still true.
			password.setText("**********");
			customerId.setText(Preferences.getString(getActivity(), "customerId", null));
			serverAddress.setText(Preferences.getString(getActivity(), "directUrls", null));
		}
		demoDescription = (WebView) view.findViewById(R.id.demo_description);
		// Picks the demo page for the device language, e.g. language "de" gives demo_de.html; the
		// name is matched against the demo asset folder ignoring case, and the name as found is
		// used.
		String demoFileName = "demo_" + Locale.getDefault().getLanguage() + ".html";
		String foundFileName = null;
		try {
			String[] demoFileArray = getResources().getAssets().list("demo");
			for (String str : demoFileArray) {
				if (str.equalsIgnoreCase(demoFileName)) {
					foundFileName = str;
					break;
				}
			}
		}
		catch (IOException e) {
			// fall back to the English description below
		}
		// No match, or a failed asset listing, falls back to the English page; that file's
		// presence is not checked.
		if (foundFileName == null) {
			foundFileName = "demo_" + Locale.ENGLISH.getLanguage() + ".html";
		}
		String demoUrl = "file:///android_asset/demo/" + foundFileName;
		demoDescription.loadUrl(demoUrl);

		// The dialog reference is nulled first because setLoading only creates a dialog when it is
		// null. The result broadcast reaches whichever instance has its receiver registered.
		loading = savedInstanceState != null && savedInstanceState.getBoolean(LOADING, false);
		if (loading) {
			dialog = null;
			setLoading(true, getString(R.string.connecting_message));
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_CONNECT_ERROR);
		filter.addAction(ACTION_CONNECT_SUCCESS);

		// Registered from attach to detach, so results broadcast by CheckServer can arrive even
		// while the view is gone.
		LocalBroadcastManager.getInstance(activity).registerReceiver(receiver, filter);
	}

	@Override
	public void onDetach() {
		super.onDetach();

		Activity activity = getActivity();
		LocalBroadcastManager.getInstance(activity).unregisterReceiver(receiver);
	}

	@Override
	public void onResume() {
		super.onResume();

		AppCompatActivity activity = getSupportActivity();
		if (activity != null) {
			Drawable noShadow = activity.getResources().getDrawable(R.drawable.ab_top);
			activity.getSupportActionBar().setBackgroundDrawable(noShadow);
			activity.getSupportActionBar().setDisplayShowTitleEnabled(true);
			activity.getSupportActionBar().setDisplayShowHomeEnabled(true);
			activity.getSupportActionBar().setDisplayShowCustomEnabled(false);
			activity.getSupportActionBar().setDisplayShowTitleEnabled(true);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putBoolean(LOADING, loading);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// The progress dialog is tied to the view's window; it is dismissed here and rebuilt in
		// onViewCreated if the saved loading flag is still set.
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == SCAN_QR_CODE) {
			if (resultCode == Activity.RESULT_OK) {

				try {

					// Expects JSON with UniqueId, PairingPwd and Hosts, an array of arrays whose
					// first element is taken as a server address, e.g. Hosts [[h1],[h2, p]] gives
					// the addresses h1 and h2. A parse error, a missing extra or a host entry with
					// more than two elements ends in the invalid-code toast.
					JSONObject jsonObject = new JSONObject(data.getExtras().getString("scanString"));

					String uniqueId = jsonObject.getString("UniqueId");
					String pairingPwd = jsonObject.getString("PairingPwd");
					JSONArray hostsArray = jsonObject.getJSONArray("Hosts");

					List<String> directUrls = new ArrayList<String>();
					for (int i = 0; i < hostsArray.length(); i++) {

						JSONArray hostArray = hostsArray.getJSONArray(i);
						if (hostArray.length() > 2) {
							throw new JSONException("Invalid qr code format");
						}
						directUrls.add(hostArray.getString(0));
					}

					customerId.setText(uniqueId);
					password.setText(pairingPwd);
					// Marks the password as real input so checkInput won't swap in the stored key.
					passwordNoFocus = false;

					checkServer(uniqueId, directUrls, pairingPwd);
				}
				catch (Exception e) {
					Toast.makeText(getActivity(), R.string.invalid_qr_code_message, Toast.LENGTH_SHORT).show();
				}

			}
		}

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		inflater.inflate(R.menu.connect_device, menu);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		// Exactly one of the two items is visible: demo while the description is hidden, connect
		// while it is showing.
		menu.findItem(R.id.demo).setVisible(!demoShowing);
		menu.findItem(R.id.connect).setVisible(demoShowing);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.demo:
				showDemoDescription();
				return true;
			case R.id.connect:
				// Fills the form with the fixed demo account and starts pairing at once, as a scan
				// would.
				List<String> directUrls = new ArrayList<String>();
				directUrls.add("demo.server.example");
				serverAddress.setText("demo.server.example");
				customerId.setText("26005365");
				password.setText("DEMO_PASSWORD");
				passwordNoFocus = false;
				checkServer("26005365", directUrls, "DEMO_PASSWORD");
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void showDemoDescription() {
		demoShowing = true;
		// Invalidating re-runs onPrepareOptionsMenu so the menu follows demoShowing.
		getSupportActivity().supportInvalidateOptionsMenu();
		demoDescription.setVisibility(View.VISIBLE);
	}

	private void hideDemoDescription() {
		demoShowing = false;
		getSupportActivity().supportInvalidateOptionsMenu();
		demoDescription.setVisibility(View.GONE);
	}

	@Override
	public boolean onBackPressed() {
		// Back first closes the demo description; otherwise it swaps the info fragment into the
		// same container instead of leaving the activity. It returns false only when there is no
		// fragment manager.
		if (demoShowing) {
			hideDemoDescription();
			return true;
		}
		FragmentManager fragmentManager = getFragmentManager();
		if (fragmentManager != null) {
			ConnectDeviceInfoFragment connectFragment = new ConnectDeviceInfoFragment();
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			transaction.replace(R.id.container, connectFragment, "fragment");
			transaction.commit();
			return true;
		}
		return false;
	}

	/**
	 * While passwordNoFocus is true the stored key (empty if absent) replaces the placeholder
	 * text; both values must then be non-empty. The server field is split on ';' without trimming
	 * the parts, e.g. "h1;h2" gives two entries and an empty field gives an empty list.
	 */
	private synchronized void checkInput() {

		String password = this.password.getText().toString();
		if (passwordNoFocus) {
			password = Preferences.getString(getActivity(), "key", "");
		}
		String customerId = this.customerId.getText().toString();
		if (password.length() == 0 || customerId.length() == 0) {
			Toast.makeText(getActivity(), R.string.empty_field_message, Toast.LENGTH_SHORT).show();
		}
		else {

			List<String> paramDirectUrls = new ArrayList<String>();

			String typedDirectUrls = serverAddress.getText().toString().trim();
			if (typedDirectUrls.length() > 0) {
				String[] directUrls = typedDirectUrls.split(";");
				paramDirectUrls.addAll(Arrays.asList(directUrls));
			}

			// register to service
			checkServer(customerId, paramDirectUrls, password);
		}
	}

	/**
	 * Holding the fragment's lock while testing loading keeps a second tap from starting another
	 * task while one is pending.
	 */
	private synchronized void checkServer(String customerId, List<String> directUrls, String password) {

		if (!loading) {
			setLoading(true, getString(R.string.connecting_message));
			checkServer = new CheckServer(getActivity().getApplicationContext(), customerId, directUrls, password);
			checkServer.execute();
		}
	}

	/**
	 * Runs the pairing in the background and returns a pair of (error message, response); the
	 * response side is non-null only on success. It also serves as the ProgressListener passed to
	 * service.pairDevice.
	 */
	private class CheckServer extends BackgroundTask<Void, Pair<String, PairDeviceResponse>> implements ProgressListener {

		private Context context;
		private Long connectionId;
		private String customerId;
		private List<String> directUrls;
		private String password;

		private CheckServer(Context context, String customerId, List<String> directUrls, String password) {
			this.context = context;
			this.customerId = customerId;
			this.directUrls = directUrls;
			this.password = password;
		}

		@Override
		protected Pair<String, PairDeviceResponse> doInBackground(Void... params) {

			ContentResolver resolver = context.getContentResolver();
			// The start time doubles as the attempt id that cancelLoading later passes to
			// service.disconnect.
			connectionId = System.currentTimeMillis();
			try {
				PairDeviceResponse response = service.pairDevice(this, connectionId, customerId, directUrls, password);
				if (response != null) {

					// clear old account
					if (!Preferences.clear(context)) {
						return new Pair<String, PairDeviceResponse>("Can't delete previous account", null);
					}
					else {
						resolver.delete(DataProvider.CONTENT_URI, null, null);
					}

					// save service config
					if (!Preferences.saveServiceConfig(context, password, customerId, directUrls, response)) {
						return new Pair<String, PairDeviceResponse>("Can't create account", null);
					}

					// save databases
					if (response.databaseEtag != null) {

						// The etag is stored only when the bulk insert reports at least one row; a
						// null databaseEtag skips both.
						if (resolver.bulkInsert(LotusDBTable.CONTENT_URI, LotusDBTable.contentValues(response.databases, true)) != 0) {
							Preferences.putString(context, "databasesEtag", response.databaseEtag);
						}
					}

					Preferences.putBoolean(context, "networkChanged", true);
					return new Pair<String, PairDeviceResponse>(null, response);
				}
				return new Pair<String, PairDeviceResponse>("Invalid response", null);
			}
			catch (IOException e) {
				// The exception's message may be null; onPostExecute then uses the generic
				// connection error string.
				return new Pair<String, PairDeviceResponse>(e.getLocalizedMessage(), null);
			}

		}

		/**
		 * Cancels the task, then calls service.disconnect with this attempt's id on a new thread,
		 * keeping that call off the UI thread where the dialog's cancel listener runs.
		 */
		public void cancelLoading() {
			cancel(true);
			new Thread() {

				@Override
				public void run() {
					super.run();
					service.disconnect(connectionId);
				};
			}.start();
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(Pair<String, PairDeviceResponse> result) {
			super.onPostExecute(result);
			if (result.second != null) {
				// The receiver reads the response back as a Serializable extra;
				// FCMUtils.checkFcmService runs only after a successful pairing.
				LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ACTION_CONNECT_SUCCESS).putExtra(CONNECT_PARAMS, result.second));
				FCMUtils.checkFcmService(context);
			}
			else {
				// the agent's or the pairing's own word, else the plain connection error
				String message = result.first != null ? result.first : context.getString(R.string.wizard_connection_error);
				LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ACTION_CONNECT_ERROR).putExtra(CONNECT_ERROR, message));
			}
		}

		@Override
		public void onProgress(long total, long current) {

		}

		@Override
		protected String queueId() {
			return null;
		}

		@Override
		protected boolean isNetwork() {
			return true;
		}

		@Override
		public boolean isCanceled() {
			// Maps the listener's isCanceled to the task's own cancelled state, which
			// cancelLoading sets.
			return super.isCancelled();
		}
	}

	/**
	 * Closes the progress dialog, then opens the launcher; when the response reports no direct
	 * connection, the user first confirms, and the negative button leaves the form open for
	 * editing. Nothing happens while the fragment is detached.
	 */
	private void connectDevice(PairDeviceResponse params) {

		setLoading(false, null);
		final Activity activity = getActivity();

		if (activity != null) {

			if (!params.directConnection) {

				new AlertDialog.Builder(activity)
						.setMessage(R.string.wizard_connection_only_service)
						.setPositiveButton(R.string.wizard_parameters_continue, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {

								showApplications(activity);
							}
						})
						.setNegativeButton(R.string.wizard_parameters_edit, null).show();
			}
			else {
				if ("26005365".equals(Preferences.getString(activity, "customerId", null))) {
					showApplications(activity);

				}
				else {
					showApplications(activity);

				}
			}
		}

	}

	private void showApplications(Activity activity) {

		// CLEAR_TOP drops activities above an existing AppLauncher, and finishing this activity
		// takes the pairing screen off the back stack.
		Intent intent = new Intent(activity, AppLauncher.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		activity.finish();
	}

	/**
	 * The task reference is null when this instance started no task, e.g. after recreation, and
	 * then there is nothing to cancel.
	 */
	private void cancel() {
		if (checkServer != null) {
			checkServer.cancelLoading();
		}
	}

	private void setError(String errorMessage) {
		setLoading(false, null);
		Activity activity = getActivity();
		if (errorMessage != null && activity != null) {
			new AlertDialog.Builder(activity).setMessage(errorMessage).setPositiveButton(R.string.common_ok, null).show();
		}
	}

	/**
	 * Keeps the flag and the dialog in step, with at most one dialog. Back cancels the dialog but
	 * a touch outside doesn't, and cancelling clears loading before stopping the task so a new
	 * attempt can start.
	 */
	private void setLoading(boolean loading, String message) {
		this.loading = loading;
		if (loading) {
			if (dialog == null) {
				dialog = ProgressDialog.show(getActivity(), null, message, true, true, new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						ConnectDeviceFragment.this.loading = false;
						cancel();
					}
				});
				dialog.setCanceledOnTouchOutside(false);
			}
		}
		else {
			if (dialog != null) {
				dialog.dismiss();
				dialog = null;
			}
		}
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Error results show an alert, and success results go on to connectDevice.
			if (intent.getAction().equals(ACTION_CONNECT_ERROR)) {
				String errorMessage = intent.getStringExtra(CONNECT_ERROR);
				setError(errorMessage);
			}
			else if (intent.getAction().equals(ACTION_CONNECT_SUCCESS)) {
				PairDeviceResponse params = (PairDeviceResponse) intent.getSerializableExtra(CONNECT_PARAMS);
				connectDevice(params);
			}
		}
	};

	/**
	 * The progress dialog while loading, otherwise null.
	 */
	private Dialog dialog;
	private EditText customerId, password;
	/**
	 * The task started by this instance, used only for cancelling.
	 */
	private CheckServer checkServer;
	private View scanQrCode;
	/**
	 * Starts true and is cleared on the first focus of the password field or when a scan or the
	 * demo fills it; while true, checkInput reads the stored key instead of the field.
	 */
	private boolean passwordNoFocus = true;
	private View connect;
	private static final String LOADING = "loading";
	private static final String CONNECT_PARAMS = "connectParams";
	private static final String CONNECT_ERROR = "connectError";
	private static final String ACTION_CONNECT_SUCCESS = "connectSuccess";
	private static final String ACTION_CONNECT_ERROR = "connectError";
	private static final int SCAN_QR_CODE = 231;
	private EditText serverAddress;
	private WebView demoDescription;
	private static final int REQUEST_CAMERA_PERMISSIONS = 101;
	/**
	 * Whether the demo page is shown; it decides the visible menu item and what back does.
	 */
	private boolean demoShowing = false;
}
