/*
 * A thin HTTP client for a push subscription server, built on HttpURLConnection. Each public
 * method builds a URL from a subscriber id, and sometimes a push id, sends it through
 * processRequest, and judges the returned status code and body. Registration yields a server id
 * and listing yields subscription ids, while delete, subscribe and ping only check the code. No
 * state is kept between calls.
 */
package com.dalvavik.mynotes.fcm;

import android.util.Pair;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FcmNetwork {
	private static final String subscriberRy = "https://push.service.example/subscribers";
	private static final String subscriberGCMRy = "gcm";

	public static String registerDevice(String token) throws IOException {
		try {
			URL url = new URL(subscriberRy);
			Map<String, String> params = new HashMap<>();
			params.put("proto", subscriberGCMRy);
			params.put("token", token);
			params.put("lang", "en");

			Pair<Integer, String> result = processRequest(url, "POST", params);
			// Both 200 and 201 count as success. The server id is read from the id field of the
			// JSON body, and a missing field becomes an IOException through the JSONException
			// handler.
			if (result.first == 201 || result.first == 200) {
				JSONObject json = new JSONObject(result.second);
				return json.getString("id");
			} else {
				throw new IOException("Registration failed. Invalid server response code: " + result.first + '\n' + result.second);
			}

		} catch (JSONException e) {
			throw new IOException("Can't parse response", e);
		}
	}

	public static List<String> getSubscriptions(String subscriberToken) throws IOException {
		try {
			URL url = new URL("https://push.service.example/subscriber/" + subscriberToken + "/subscriptions");
			Pair<Integer, String> result = processRequest(url, "GET", null);
			if (result.first == 200) {
				JSONObject json = new JSONObject(result.second);
				List<String> pushIds = new ArrayList<>();
				// Subscription ids are the keys of the returned JSON object; their values are
				// ignored.
				for (Iterator<String> iter = json.keys(); iter.hasNext();) {
					pushIds.add(iter.next());
				}
				return pushIds;
			} else {
				throw new IOException("Request subscriptions failed. Invalid server response code: " + result.first + '\n' + result.second);
			}

		} catch (JSONException e) {
			throw new IOException("Can't parse response", e);
		}
	}

	public static void deleteSubscription(String subscriberToken, String pushId) throws IOException {
		URL url = new URL("https://push.service.example/subscriber/" + subscriberToken + "/subscriptions/" + pushId);
		Pair<Integer, String> result = processRequest(url, "DELETE", null);
		// Only 204 counts as a successful delete; even 200 throws.
		if (result.first != 204) {
			throw new IOException("Delete subscription failed. Invalid server response code: " + result.first+ '\n' + result.second);
		}
	}

	public static void subscribe(String subscriberToken, String pushId) throws IOException {
		URL url = new URL("https://push.service.example/subscriber/" + subscriberToken + "/subscriptions/" + pushId);
		Pair<Integer, String> result = processRequest(url, "POST", null);
		if (result.first != 201 && result.first != 204) {
			throw new IOException("Subscribe failed. Invalid server response code: " + result.first + '\n' + result.second);
		}
	}

	public static boolean ping(String subscriberToken) throws IOException {
		URL url = new URL("https://push.service.example/subscriber/" + subscriberToken);
		Pair<Integer, String> result = processRequest(url, "POST", null);
		// Ping returns false on any non-204 status, including errors, but connection failures
		// still throw IOException.
		return result.first == 204;
	}

	private static Pair<Integer, String> processRequest(URL url, String method, Map<String, String> params) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		// Connect waits up to 15 seconds and each read up to 60 seconds; a timeout reaches the
		// caller as an IOException.
		connection.setReadTimeout(60000);
		connection.setConnectTimeout(15000);
		connection.setRequestMethod(method);
		connection.setDoInput(true);
		// Only POST sends a body. Params become a form-encoded string such as proto=gcm&lang=en,
		// with values URL-encoded as UTF-8 and keys written as they are; HashMap gives no fixed
		// pair order.
		if (method.equalsIgnoreCase("POST")) {
			connection.setDoOutput(true);
			boolean first = true;
			OutputStream stream = connection.getOutputStream();
			try {
				if (params != null) {
					for (Map.Entry<String, String> entry : params.entrySet()) {
						if (!first) {
							stream.write("&".getBytes());
						}
						stream.write((entry.getKey() + '=' + URLEncoder.encode(entry.getValue(), "utf-8")).getBytes());
						first = false;
					}
				}
			} finally {
				stream.close();
			}
		}

		connection.connect();

		int responseCode = connection.getResponseCode();
		// Integer division keeps only the hundreds digit: 204 gives 2 and passes, while 404 gives
		// 4 and returns the code with a null body without reading it.
		if (responseCode / 100 != 2) {
			return new Pair<>(responseCode, null);
		}

		InputStream inputStream = connection.getInputStream();
		ByteArrayOutputStream resultStream = new ByteArrayOutputStream();
		byte[] buf = new byte[2048];
		try {
			for (; ;) {
				int readed = inputStream.read(buf);
				if (readed == -1) break;
				resultStream.write(buf, 0, readed);
			}
		} catch (IOException e) {
			connection.disconnect();
			throw e;
		} finally {
			inputStream.close();
		}

		// The body is decoded with the platform default charset.
		String result = new String(resultStream.toByteArray());
		return new Pair<>(responseCode, result);
	}
}
