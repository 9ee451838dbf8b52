/*
 * Part of the stand-in desktop agent (see DesktopAgent): writes a document as the RFC 822
 * message the app reads, its texts and attachments as base64 parts.
 */
package agent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

class Mime {

    private static final String BOUNDARY = "agent-part-boundary";

    private final StringBuilder headers = new StringBuilder();
    private final StringBuilder parts = new StringBuilder();

    /** The agent's dates are the app's: yyyyMMdd'T'HHmmss'Z' in UTC. */
    static Date parseDate(String date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return format.parse(date);
        } catch (ParseException e) {
            throw new IllegalArgumentException(date);
        }
    }

    Mime header(String name, String value) {
        if (value != null && value.length() != 0) {
            headers.append(name).append(": ").append(value.replace('\r', ' ').replace('\n', ' ')).append("\r\n");
        }
        return this;
    }

    /** A header whose text may be any Unicode, encoded as RFC 2047 asks. */
    Mime textHeader(String name, String value) {
        return value == null ? this : header(name, "=?utf-8?B?" + base64(value.getBytes(StandardCharsets.UTF_8)) + "?=");
    }

    Mime date(String date) {
        SimpleDateFormat format = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return header("Date", format.format(parseDate(date)));
    }

    Mime text(String subtype, String text) {
        if (text != null) {
            part("text/" + subtype + "; charset=utf-8", null, text.getBytes(StandardCharsets.UTF_8));
        }
        return this;
    }

    /** The attachments themselves, or with names only their list, for the app to fetch later. */
    Mime attachments(JSONArray attachments, boolean withContent) throws JSONException {
        if (attachments == null || attachments.length() == 0) {
            return this;
        }
        JSONArray list = new JSONArray();
        for (int i = 0; i < attachments.length(); i++) {
            JSONObject attachment = attachments.getJSONObject(i);
            byte[] content = DesktopAgent.content(attachment);
            if (withContent) {
                // binary, whatever the file: the app tells the type by the file name
                part("application/octet-stream", attachment.getString("Name"), content);
            } else {
                list.put(new JSONObject().put("Name", attachment.getString("Name")).put("DisplayName", attachment.getString("Name"))
                        .put("Size", content.length));
            }
        }
        if (list.length() != 0) {
            part("application/json", null, new JSONObject().put("Attachments", list).toString().getBytes(StandardCharsets.UTF_8));
        }
        return this;
    }

    private void part(String type, String fileName, byte[] content) {
        parts.append("--").append(BOUNDARY).append("\r\nContent-Type: ").append(type).append("\r\n");
        if (fileName != null) {
            parts.append("Content-Disposition: attachment; filename=\"").append(fileName).append("\"\r\n");
        }
        parts.append("Content-Transfer-Encoding: base64\r\n\r\n").append(base64(content)).append("\r\n");
    }

    private static String base64(byte[] data) {
        return Base64.getMimeEncoder().encodeToString(data);
    }

    byte[] toBytes() {
        return (headers + "MIME-Version: 1.0\r\nContent-Type: multipart/mixed; boundary=\"" + BOUNDARY + "\"\r\n\r\n"
                + parts + "--" + BOUNDARY + "--\r\n").getBytes(StandardCharsets.UTF_8);
    }
}
