/*
 * Thin HTTP client for the push service's subscriber API: it registers a device token, and for a
 * subscriber id it lists, deletes and adds subscriptions and sends a ping. Each call goes through
 * processRequest, which returns the status code with the body for 2xx responses and null for any
 * other status. Each caller turns unexpected codes into an IOException carrying the code and body.
 * JSON bodies are read with org.json, and parse errors are rethrown as IOException.
 */
package com.dalvavik.mynotes.gcm;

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

public class GcmNetwork {

    /**
     * Sends the token as form fields and accepts 200 or 201. It returns the "id" field of the JSON
     * reply; a missing field becomes an IOException.
     */
    public static String registerDevice(String token) throws IOException {
        try {
            URL url = new URL("https://push.example/subscribers");
            Map<String, String> params = new HashMap<String, String>();
            params.put("proto", "gcm");
            params.put("token", token);
            params.put("lang", "en");
            Pair<Integer, String> pair = processRequest(url, "POST", params);
            if (pair.first == 201 || pair.first == 200) {
                JSONObject jso = new JSONObject(pair.second);
                return jso.getString("id");
            } else {
                throw new IOException("Registration failed. Invalid server response code: " +
                        pair.first + "\n" + pair.second);
            }
        } catch (JSONException e) {
            throw new IOException("Can't parse response", e);
        }
    }

    /**
     * Subscription names are the keys of the top-level JSON object; their values are ignored and
     * the order follows the object's key iteration.
     */
    public static List<String> getSubscriptions(String id) throws IOException {
        try {
            URL url = new URL("https://push.example/subscriber/" + id + "/subscriptions");
            Pair<Integer, String> pair = processRequest(url, "GET", null);
            if (pair.first == 200) {
                JSONObject jso = new JSONObject(pair.second);
                List<String> subscriptions = new ArrayList<String>();
                Iterator<String> it = jso.keys();
                while (it.hasNext()) {
                    subscriptions.add(it.next());
                }
                return subscriptions;

            } else {
                throw new IOException("Request subscriptions failed. Invalid server response code: " +
                        pair.first + "\n" + pair.second);
            }
        } catch (JSONException e) {
            throw new IOException("Can't parse response", e);
        }
    }

    /**
     * Only 204 counts as success; even a 200 is reported as a failure.
     */
    public static void deleteSubscription(String id, String subscription) throws IOException {
        URL url = new URL("https://push.example/subscriber/" + id + "/subscriptions/" + subscription);
        Pair<Integer, String> pair = processRequest(url, "DELETE", null);
        if (pair.first == 204) {
            return;
        } else {
            throw new IOException("Delete subscription failed. Invalid server response code: " +
                    pair.first + "\n" + pair.second);
        }
    }

    /**
     * A subscription is created by POST with an empty body; 201 or 204 counts as success.
     */
    public static void subscribe(String id, String subscription) throws IOException {
        URL url = new URL("https://push.example/subscriber/" + id + "/subscriptions/" + subscription);
        Pair<Integer, String> pair = processRequest(url, "POST", null);
        if (pair.first == 201 || pair.first == 204) {
            return;
        } else {
            throw new IOException("Subscribe failed. Invalid server response code: " +
                    pair.first + "\n" + pair.second);
        }
    }

    /**
     * Returns false for any status other than 204 rather than throwing; only connection or I/O
     * errors throw.
     */
    public static boolean ping(String id) throws IOException {
        URL url = new URL("https://push.example/subscriber/" + id);
        Pair<Integer, String> pair = processRequest(url, "POST", null);
        return pair.first == 204;
    }

    private static Pair<Integer, String> processRequest(URL url, String method, Map<String, String> params)
            throws IOException {
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        // Allows 15 s to connect and 60 s to read.
        conn.setReadTimeout(60000);
        conn.setConnectTimeout(15000);
        conn.setRequestMethod(method);
        conn.setDoInput(true);

        // Only POST sends a body: key=value pairs, values URL-encoded, joined with '&'. HashMap
        // iteration leaves their order unspecified, and null params give an empty body.
        if (method.equalsIgnoreCase("POST")) {
            conn.setDoOutput(true);
            OutputStream os = conn.getOutputStream();
            try {
                boolean first = true;
                if (params != null) {
                    for (Map.Entry<String, String> entry : params.entrySet()) {
                        // A separator goes before every pair except the first.
                        if (!first) os.write("&".getBytes());
                        os.write((entry.getKey() + "=" + URLEncoder.encode(entry.getValue(), "utf-8")).getBytes());
                        first = false;
                    }
                }
            } finally {
                os.close();
            }
        }
        // getOutputStream has already connected for POST, in which case this connect call has no
        // effect.
        conn.connect();
        int responseCode = conn.getResponseCode();
        // Any 2xx status is read in full. Others return a null body, so caller messages end in
        // "null", for example "...: 404\nnull".
        if (responseCode / 100 == 2) {
            InputStream is = conn.getInputStream();

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buf = new byte[2048];
            int len;
            try {
                // Reads in 2048-byte chunks until end of stream; the stream is closed even if a
                // read fails.
                while (-1 != (len = is.read(buf)))
                    baos.write(buf, 0, len);
            } finally {
                is.close();
            }

            // The body is decoded with the platform default charset.
            return new Pair<Integer, String>(responseCode, new String(baos.toByteArray()));
        } else {
            return new Pair<Integer, String>(responseCode, null);
        }
    }
}
