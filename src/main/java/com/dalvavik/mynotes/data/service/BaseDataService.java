/*
 * Sends one request to a server as an encoded POST body, trying a list of direct addresses and a
 * list of service addresses, and hands back the first connection whose reply passes the checks.
 * processStringRequest goes through processJsonRequest, processRequest and tryConnect, then reads
 * and decodes the reply body into a String. processRequest takes addresses and credentials from
 * stored preferences, from caller arguments or from a fixed set, and either tries the lists one
 * after the other or races them in two ConnectThreads. Those threads share one
 * ProcessRequestResult, whose monitor they notify and the caller waits on. A successful attempt
 * can write the working route back to Preferences and broadcasts a connection-status intent, while
 * connections opened under a connection id are kept so that disconnect can abort them from another
 * thread.
 */
package com.dalvavik.mynotes.data.service;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.util.Pair;

import com.dalvavik.mynotes.R;
import com.dalvavik.mynotes.data.Preferences;
import com.dalvavik.mynotes.data.ProgressListener;
import com.dalvavik.mynotes.data.transfer.ConnectionException;
import com.dalvavik.mynotes.data.transfer.NoSubscriptionException;
import com.dalvavik.mynotes.data.transfer.ServerErrorException;
import com.dalvavik.mynotes.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses build request bodies and call the processStringRequest or processRequest overloads;
 * context supplies preferences, strings and broadcasts.
 */
public abstract class BaseDataService {
	private static final int THREAD_COUNT = 5;
	
	protected Context context;
	/**
	 * Lists every HttpURLConnection opened for a request that has a non-null connection id, keyed
	 * by that id; getConnection adds to it under a lock on this map.
	 */
	protected Map<Long, List<HttpURLConnection>> connections;
	
	protected BaseDataService(Context context){
		this.context = context;
		connections = new HashMap<Long, List<HttpURLConnection>>();
	}
	
	/**
	 * The base version holds nothing to clear and always reports success.
	 */
	public synchronized boolean clear(){
		return true;
	}
	
	/**
	 * Closes every connection recorded under the id, including those left from failed address
	 * attempts, so another thread can abort a request in progress; an unknown or null-mapped id
	 * does nothing.
	 */
	public void disconnect(Long connectionId){
		List<HttpURLConnection> connList = connections.get(connectionId);
		if(connList != null){
			for(HttpURLConnection conn: connList){
				conn.disconnect();
			}
		}
	}
	
	protected String processStringRequest(final String json, boolean checkSubscription) throws IOException {
		return processStringRequest(json, (ProgressListener)null, checkSubscription);
	}
	
	/**
	 * The overloads fill in defaults: no listener, no connection id and checkSubscription true.
	 */
	protected String processStringRequest(final String json) throws IOException {
		return processStringRequest(json, true);
	}
	
	protected String processStringRequest(final String json, ProgressListener listener, boolean checkSubscription)  throws IOException {
		return processStringRequest(json, null, listener, checkSubscription);
	}
	
	protected String processStringRequest(final String json, ProgressListener listener)  throws IOException {
		return processStringRequest(json, listener, true);
	}
	
	/**
	 * Returns null without reading if the listener was canceled while connecting; otherwise the
	 * whole body is buffered in memory and progress is reported as cumulative bytes against the
	 * Content-Length.
	 */
	protected String processStringRequest(final String json, Long connectionId, ProgressListener listener, boolean checkSubscription)  throws IOException {
		HttpURLConnection connection = processJsonRequest(json, connectionId, listener, checkSubscription);
		InputStream is = null;
		try {
			if(listener != null && listener.isCanceled()){
				return null;
			}
			
			// getContentLength gives -1 when the server sends no length, so listeners must accept
			// a negative total.
			long total = connection.getContentLength();
			is = getDecodeStream(connection.getInputStream());
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			int size = 2048;
			byte[] buffer = new byte[size];
			long transfered = 0;
			for(int bytes = -1; (bytes = is.read(buffer)) != -1; ){
				bos.write(buffer, 0, bytes);
				transfered += bytes;
				if(listener != null){
					listener.onProgress(transfered, total);
				}
			}
			return new String(bos.toByteArray());
		} finally {
			try {
				if(is != null){
					is.close();
				}
			} catch (Exception e) {}
			// With an id, every connection recorded under it is closed, not only this one; without
			// an id only this connection is closed.
			if(connectionId != null){
				disconnect(connectionId);
			} else {
				connection.disconnect();
			}
		}
	}
	
	/**
	 * The json text becomes the body on each attempt, with parallel set to true, so the direct and
	 * service lists are raced.
	 */
	protected HttpURLConnection processJsonRequest(final String json, Long connectionId, ProgressListener listener, boolean checkSubscription)  throws IOException {
		return processRequest(connectionId, listener, "application/json; charset=utf-8", new OutputWriter() {
			@Override
			public void write(OutputStream os) throws IOException {
				os.write(json.getBytes());
			}
		}, checkSubscription, true);
	}
	
	protected HttpURLConnection processJsonRequest(final String json, Long connectionId, ProgressListener listener)  throws IOException {
		return processJsonRequest(json, connectionId, listener, true);
	}
	
	/**
	 * Passing null customerId, address list and password makes processRequest use stored
	 * preferences; the route flag in the pair is dropped.
	 */
	protected HttpURLConnection processRequest(Long connectionId, ProgressListener listener, String contentType, OutputWriter writer, boolean checkSubscription, boolean parallel)  throws IOException {
		Pair<HttpURLConnection,Boolean> res = processRequest(connectionId, listener, contentType, writer, null, null, null, checkSubscription, parallel);
		return res.first;
	}
	
	protected HttpURLConnection processRequest(Long connectionId, ProgressListener listener, String contentType, OutputWriter writer, boolean parallel)  throws IOException {
		return processRequest(connectionId, listener, contentType, writer, true, parallel);
	}
	
	/**
	 * Returns the connection with true for a direct address or false for a service address; throws
	 * the ServerErrorException or NoSubscriptionException recorded by tryConnect, or
	 * ConnectionException when nothing connected.
	 */
	protected Pair<HttpURLConnection,Boolean> processRequest(Long connectionId, ProgressListener listener, String contentType, OutputWriter writer, String customerId, List<String> directUrlList, String password, boolean checkSubscription, boolean parallel)  throws IOException {
		// Any explicit customer id, address list or password selects the caller-supplied settings;
		// the ConnectThreads then get !saveParams, so in the race only a preference-based request
		// stores the route that worked.
		boolean saveParams = directUrlList != null || customerId != null || password != null;
		
		boolean networkChanged;
		boolean connectThrowService;
		String[] addrArr;
		String[] serviceAddrArr;
		
		// The compared customer id, given or stored, forces one fixed direct address, no service
		// addresses and fixed credentials, and sets networkChanged so the single-address shortcut
		// below is skipped.
		if((saveParams && customerId.equals("10000001")) 
				|| (!saveParams && Preferences.getString(context, "customerId", "").equals("10000001"))){
			addrArr = new String[]{"demo.mynotes.example"};
			serviceAddrArr = new String[]{};
			customerId = "10000001";
			password = "YOUR_DEMO_KEY";
			networkChanged = true;
			connectThrowService = false;
		} else if(!saveParams){
			networkChanged = Preferences.getBoolean(context, "networkChanged", true);
			connectThrowService = Preferences.getBoolean(context, "connectThrowService", false);
			String directUrl = Preferences.getString(context, "directUrls", "");
			String serviceUrl = Preferences.getString(context, "serviceAddresses", null);
			addrArr = (directUrl.length() > 0 ? directUrl.split(";") : new String[]{});
			if(serviceUrl != null){
				serviceAddrArr = new String[Preferences.SERVICE_URL.length + 1];
				serviceAddrArr[0] = serviceUrl;
				System.arraycopy(Preferences.SERVICE_URL, 0, serviceAddrArr, 1, Preferences.SERVICE_URL.length);
			} else {
				serviceAddrArr = Preferences.SERVICE_URL;
			}
			customerId = Preferences.getString(context, "customerId", "");
			password = Preferences.getString(context, "key", "");
		} else {
			networkChanged = true;
			connectThrowService = false;
			addrArr = directUrlList != null ? directUrlList.toArray(new String[directUrlList.size()]) : new String[]{};
			serviceAddrArr = Preferences.SERVICE_URL;
		}
		ProcessRequestResult result = new ProcessRequestResult();
		
		if(parallel){
			// If the route is unchanged, only the first address of the route used last time is
			// tried, on this thread; a recorded exception is thrown, a connection is returned, and
			// a plain I/O failure falls through to the full race.
			if(!networkChanged){
				tryConnect(connectionId, listener, connectThrowService ? Arrays.copyOf(serviceAddrArr, 1) : Arrays.copyOf(addrArr, 1), customerId, contentType, password, writer, connectThrowService, checkSubscription, true, result);
				if (result.exception != null) {
					throw result.exception;
				}
				if (result.connection != null) {
					return new Pair<HttpURLConnection,Boolean>(result.connection, !connectThrowService);
				}
			}
			
			// The monitor is taken before the threads start, so their synchronized notify blocks
			// wait until wait releases it and no notification is lost between start and wait.
			synchronized (result) {
				ConnectThread directThread = new ConnectThread(connectionId, listener, addrArr, customerId, contentType, password, writer, false, checkSubscription, !saveParams, result);
				directThread.start();
				ConnectThread serviceThread = new ConnectThread(connectionId, listener, serviceAddrArr, customerId, contentType, password, writer, true, checkSubscription, !saveParams, result);
				serviceThread.start();

				while (directThread.isAlive() || serviceThread.isAlive()) {
					try {
						// Wakes on a notify or after 10 seconds to recheck whether the threads are
						// alive; interrupts of this thread are ignored.
						result.wait(10000);
					} catch (InterruptedException e) {}
					// a relay refused for want of a subscription leaves the direct connection running
					if(result.exception instanceof ServerErrorException && !(result.exception instanceof NoSubscriptionException)){
						directThread.interrupt();
						serviceThread.interrupt();
						break;
					}
					// A direct connection stops the service thread, but a service connection
					// leaves the direct thread running, and that thread may still record its own
					// route in preferences.
					if (result.connection != null) {
						if(!result.serviceConnection){
							serviceThread.interrupt();
						}
						return new Pair<HttpURLConnection,Boolean>(result.connection, !result.serviceConnection);
					}
				}
			}
			
			// Both threads ended without a connection, so a recorded exception such as
			// NoSubscriptionException is thrown ahead of the generic errors below.
			if (result.exception != null) {
				throw result.exception;
			}
		} else {
			// Sequential mode tries direct addresses first; a server error from a direct host is
			// thrown before the service list is tried.
			tryConnect(connectionId, listener, addrArr, customerId, contentType, password, writer, false, checkSubscription, true, result);
			if(result.connection != null){
				return new Pair<HttpURLConnection,Boolean>(result.connection, true);
			} else if(result.exception != null && result.exception instanceof ServerErrorException) {
				throw result.exception;
			} else {
				tryConnect(connectionId, listener, serviceAddrArr, customerId, contentType, password, writer, true, checkSubscription, true, result);
				if(result.exception != null){
					throw result.exception;
				}
				if(result.connection != null){
					return new Pair<HttpURLConnection,Boolean>(result.connection, false);
				}
			}
		}
		// Reached only with no connection and no recorded exception; status 1 is broadcast only
		// for preference-based requests.
		if(!saveParams){
			context.sendBroadcast(new Intent("com.dalvavik.mynotes.actionUpdateConnectionStatus").putExtra("connectionStatus", 1));
		}
		// networkAvailable is set once some host returned HTTP 200, so it separates an unreachable
		// network from hosts that answered but gave no usable connection.
		if(result.networkAvailable){
			throw new ConnectionException(context.getString(R.string.alert_offline_mode));
		} else {
			throw new ConnectionException(context.getString(R.string.alert_no_internet));
		}
	}
	
	/**
	 * Walks addrArr in order on the current thread and always notifies result's monitor before
	 * returning; it records a connection on success, an exception on a server error or missing
	 * subscription, and nothing when every address fails with an I/O error.
	 */
	private void tryConnect(Long connectionId, ProgressListener listener, String[] addrArr, String customerId, String contentType, String password, OutputWriter writer, boolean connectThrowService, boolean checkSubscription, boolean saveParams, ProcessRequestResult result){
		URL url = null;
		boolean urlChanged = false;
		int i = 0;
		int addrCount = addrArr.length;
		// The loop keeps going past the end of addrArr while url holds an agent address from a
		// service reply, so a redirect from the last address is still followed.
		for (; i < addrCount || url != null; ) {
			// Interruption by processRequest or cancellation through the listener stops the
			// attempts without recording anything.
			if(Thread.currentThread().isInterrupted() || (listener != null && listener.isCanceled())){
				synchronized (result) {
					result.notify();
					return;
				}
			}
			URL currentUrl;
			if(url == null){
				try {
					currentUrl = connectThrowService ? new URL(addrArr[i]) : new URL("http://" + addrArr[i] + ":1354");
				} catch (MalformedURLException e) {
					i++;
					continue;
				}
			} else {
				// follow the agent address reported by the service in the previous response
				currentUrl = url;
				urlChanged = true;
				url = null;
			}
			// Service addresses need a stored subscription unless checkSubscription is false; the
			// first thread to reach this records NoSubscriptionException and broadcasts status 3
			// without opening any connection.
			if(connectThrowService && !Preferences.getBoolean(context, "hasSubscription", false) && checkSubscription){
				synchronized (result) {
					if(result.connection == null && result.exception == null){
						context.sendBroadcast(new Intent("com.dalvavik.mynotes.actionUpdateConnectionStatus").putExtra("connectionStatus", 3).putExtra("connectionUrl", currentUrl.getHost()));
						result.exception = new NoSubscriptionException(context.getString(R.string.subscription_alert_message));
					}
					result.notify();
					return;
				}
			}
			HttpURLConnection conn = null;
			try {
				conn = getConnection(currentUrl, connectionId, connectThrowService);
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setDoInput(true);
				conn.setRequestProperty("X-DeviceID", Preferences.getDeviceName(context));
				conn.setRequestProperty("X-IWP-ProductUnivId", customerId);
				conn.setRequestProperty("Content-Type", contentType);
				// The body is written through an encoding stream keyed by password and closed
				// before connect, so the request is complete before the reply is read.
				OutputStream os = Utils.getEncodeStream(conn.getOutputStream(), password);
				try {
					writer.write(os);
				} finally {
					os.close();
				}
				conn.connect();
				// Non-200 replies throw here: ServerErrorException stops this list, while
				// IOException moves on to the next address.
				processResponseCode(conn);
				result.networkAvailable = true;
				String desktopVersion = conn.getHeaderField("X-IWP-DesktopVersion");
				if(desktopVersion != null){
					Preferences.putString(context, "desktopVersion", desktopVersion);
				}
				
				if(connectThrowService){
					String host = conn.getHeaderField("X-Iwp-Host");
					String port = conn.getHeaderField("X-Iwp-Port");
					if(host != null && port != null){
						url = new URL("https://" + host + "/client/" + port);
						throw new IOException(currentUrl + " said agent connected to service: " + url.toString());
					}
					String responseType = conn.getHeaderField("X-IWP-ResponseType");
					if(responseType != null && Integer.parseInt(responseType) == 0){
						throw new IOException("Agent not connected to service: " + currentUrl);
					}
				}
				
				synchronized (result) {
					// A service success counts only while no connection is recorded, but a direct
					// success always counts and replaces a stored service connection.
					boolean firstConnection = !(result.connection != null && connectThrowService);
					if(saveParams && firstConnection){
						if(connectThrowService){
							Preferences.putBoolean(context, "connectThrowService", true);
							Preferences.putString(context, "serviceAddresses", currentUrl.toString());
						} else {
							Preferences.putBoolean(context, "connectThrowService", false);
							// With addrArr ["a","b","c"] and success at i = 1, j starts at -1 to
							// put "b" first, then skips index 1, storing "b;a;c"; success at i = 0
							// keeps the stored order.
							if(i != 0){
								StringBuilder directUrlbuilder = new StringBuilder();
								for(int j = -1; j < addrArr.length; j++){
									if(j == i){
										continue;
									}
									String addr = addrArr[j < 0 ? i : j];
									if(directUrlbuilder.length() > 0){
										directUrlbuilder.append(";");
									}
									directUrlbuilder.append(addr);
								}
								Preferences.putString(context, "directUrls", directUrlbuilder.toString());
							}
						}
						// Clearing networkChanged lets the next preference-based request use the
						// single-address shortcut.
						Preferences.putBoolean(context, "networkChanged", false);
					}
					Log.d("MyNotes", "connected: " + currentUrl);
					if (firstConnection) {
						context.sendBroadcast(new Intent("com.dalvavik.mynotes.actionUpdateConnectionStatus").putExtra("connectionStatus", (connectThrowService ? 3 : 2)).putExtra("connectionUrl", currentUrl.getHost()));
						Preferences.setShowError(context, true);
						result.connection = conn;
						result.serviceConnection = connectThrowService;
					}
					result.notify();
					return;
				}
			} catch (ServerErrorException e) {
				// A server error ends this list at once and is recorded only when no connection
				// exists, which makes processRequest stop both threads.
				if(conn != null){
					conn.disconnect();
				}
				synchronized (result) {
					if (result.connection == null) {
						result.connection = null;
						result.exception = e;
					}
					result.notify();
					return;
				}
			} catch (IOException e) {
				if(conn != null){
					conn.disconnect();
				}
				Log.d("MyNotes", String.valueOf(e.getLocalizedMessage()));
				// When a service address past the first fails, the stored serviceAddresses entry
				// is cleared, so later requests start from the built-in list.
				if(i != 0 && connectThrowService){
					Preferences.putString(context, "serviceAddresses", null);
				}
				// A failed redirected URL ends the loop unless it redirected again, and so does
				// interruption of this thread.
				if(urlChanged && url == null || Thread.currentThread().isInterrupted()){
					break;
				}
				// Status 0 is broadcast for each address that fails with an I/O error.
				context.sendBroadcast(new Intent("com.dalvavik.mynotes.actionUpdateConnectionStatus").putExtra("connectionStatus", 0));
			}
			i++;
		}
		// Every address failed without a recorded result; notify so a waiting processRequest
		// rechecks the threads.
		synchronized (result) {
			if(result.connection == null){
				result.connection = null;
			}
			result.notify();
			return;
		}
	}
	
	/**
	 * openConnection does not connect yet; the read timeout is 60 s and the connect timeout 5 s
	 * for service addresses or 2 s for direct ones, so a dead direct host fails fast.
	 */
	private HttpURLConnection getConnection(URL url, Long connectionId, boolean connectThrowService) throws IOException{
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		if(connectionId != null){
			synchronized (connections) {
				List<HttpURLConnection> connList = connections.get(connectionId);
				if(connList == null){
					connList = new ArrayList<HttpURLConnection>();
				}
				connList.add(conn);
				connections.put(connectionId, connList);
			}
		}
		conn.setReadTimeout(60000);
		conn.setConnectTimeout(connectThrowService ? 5000 : 2000);
		return conn;
	}

	/**
	 * A non-200 reply whose error body parses as JSON becomes ServerErrorException with its
	 * Message, defaulting to "Internal Server error"; an unparseable or absent body becomes
	 * IOException.
	 */
	private void processResponseCode(HttpURLConnection conn) throws IOException {
		if(conn.getResponseCode() != HttpURLConnection.HTTP_OK){
			InputStream is = conn.getErrorStream();
			if(is != null){
				String error = null;
				try {
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					int size = 2048;
					byte[] buffer = new byte[size];
					for(int bytes = -1; (bytes = is.read(buffer)) != -1;){
						bos.write(buffer, 0, bytes);
					}
					error = new String(bos.toByteArray());
					JSONObject json = new JSONObject(error);
					Log.d("MyNotes", json.optString("StackTrace", "No stack trace"));
					error = json.optString("Message", "Internal Server error");
					bos.close();
				} catch (JSONException e) {
					Log.d("MyNotes", String.valueOf(error));
					throw new IOException("Invalid server response");
				} finally {
					is.close();
				}
				throw new ServerErrorException(error);
			} else {
				Log.d("MyNotes", "Invalid server response");
				throw new IOException("Invalid server response");
			}
		}
	}
	
	/**
	 * Uses the "key" preference, so a reply is decoded with the stored key.
	 */
	public InputStream getDecodeStream(InputStream is) throws IOException{
		return Utils.getDecodeStream(is, Preferences.getString(context, "key", null));
	}
	
	/**
	 * Writes the request body into the encoding stream; it is called again for each address
	 * attempt and can run in two threads at once.
	 */
	protected static interface OutputWriter {
		public void write(OutputStream os) throws IOException;
	}
	
	/**
	 * State of one request that the caller and both ConnectThreads share; serviceConnection is
	 * true when the recorded connection came from a service address.
	 */
	private static class ProcessRequestResult {
		public HttpURLConnection connection;
		public IOException exception;
		public boolean serviceConnection;
		public boolean networkAvailable;
	}
	
	/**
	 * Runs tryConnect for one address list on its own thread, so the direct and service lists are
	 * tried at the same time.
	 */
	private class ConnectThread extends Thread {
		private ProgressListener listener;
		private Long connectionId;
		private String[] addrArr;
		private String customerId;
		private String contentType;
		private String password;
		private OutputWriter writer;
		private boolean connectThrowService;
		private boolean checkSubscription;
		private boolean saveParams;
		private ProcessRequestResult result;
		
		private ConnectThread(Long connectionId, ProgressListener listener, String[] addrArr, String customerId, String contentType, String password, OutputWriter writer, boolean connectThrowService, boolean checkSubscription, boolean saveParams, ProcessRequestResult result) {
			super();
			this.connectionId = connectionId;
			this.listener = listener;
			this.addrArr = addrArr;
			this.customerId = customerId;
			this.contentType = contentType;
			this.password = password;
			this.writer = writer;
			this.connectThrowService = connectThrowService;
			this.checkSubscription = checkSubscription;
			this.saveParams = saveParams;
			this.result = result;
		}
		
		@Override
		public void run() {
			super.run();
			tryConnect(connectionId, listener, addrArr, customerId, contentType, password, writer, connectThrowService, checkSubscription, saveParams, result);
		}
		
	}
}
