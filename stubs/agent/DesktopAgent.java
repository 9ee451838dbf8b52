/*
 * Stand-in for the desktop agent that the app pairs with on the user's computer, which can't be
 * had here. A small working replacement: it listens on 127.0.0.1:1354 and answers the app's
 * requests (see DataService's class comment) from one user's account and the demo account, loaded
 * from accounts.json beside it. Start it with the command in the README; tests call start().
 */
package agent;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.james.mime4j.dom.Message;
import org.apache.james.mime4j.message.DefaultMessageBuilder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class DesktopAgent {

    public static final int PORT = 1354;
    private static final int PAGE_SIZE = 10;
    private static final String DATA_FILE = "stubs/agent/accounts.json";

    private static HttpServer server;
    /** The message of a document request, for the request's handler. */
    private static final ThreadLocal<Message> requestMessage = new ThreadLocal<Message>();
    private static JSONArray accounts;
    private static int etag;

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? args[0] : DATA_FILE);
        System.out.println("Desktop agent listening on 127.0.0.1:" + PORT);
    }

    /** Stops the agent, as if the user's computer were off. */
    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** Starts the agent once, and (re)loads its state from the data file at every call. */
    public static synchronized void start() throws IOException {
        start(DATA_FILE);
    }

    private static synchronized void start(String dataFile) throws IOException {
        try {
            accounts = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8))
                    .getJSONArray("Accounts");
        } catch (JSONException e) {
            throw new IOException(e);
        }
        etag++;
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
            server.createContext("/", DesktopAgent::handle);
            // a request whose client went away leaves the others served
            server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
            server.start();
        }
    }

    /** The state of one account, as the app's requests have left it. */
    public static synchronized JSONObject account(String customerId) {
        for (int i = 0; i < accounts.length(); i++) {
            if (accounts.optJSONObject(i).optString("CustomerId").equals(customerId)) {
                return accounts.optJSONObject(i);
            }
        }
        return null;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            JSONObject account = account(exchange.getRequestHeaders().getFirst("X-IWP-ProductUnivId"));
            if (account == null) {
                error(exchange, 403, "This computer doesn't know the customer id.");
                return;
            }
            String password = account.getString("PairingPassword");
            JSONObject request;
            try {
                byte[] body = crypt(Cipher.DECRYPT_MODE, password, readAll(exchange.getRequestBody()));
                String type = exchange.getRequestHeaders().getFirst("Content-Type");
                if (type != null && type.startsWith("message/rfc822")) {
                    // a document: its headers name the request, the message is its content
                    Message message = new DefaultMessageBuilder().parseMessage(new java.io.ByteArrayInputStream(body));
                    request = new JSONObject().put("Request", Mail.header(message, "X-IW-Request"))
                            .put("ReplicaID", Mail.header(message, "X-IW-ReplicaID")).put("DbType", Mail.header(message, "X-IW-DbType"));
                    requestMessage.set(message);
                } else {
                    request = new JSONObject(new String(body, StandardCharsets.UTF_8));
                }
            } catch (JSONException | GeneralSecurityException e) {
                error(exchange, 403, "The pairing password is wrong.");
                return;
            }
            Object reply;
            synchronized (DesktopAgent.class) {
                reply = answer(account, request);
            }
            byte[] body = crypt(Cipher.ENCRYPT_MODE, password,
                    reply instanceof byte[] ? (byte[]) reply : reply.toString().getBytes(StandardCharsets.UTF_8));
            exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } catch (RequestException e) {
            error(exchange, 400, e.getMessage());
        } catch (Exception e) {
            error(exchange, 500, String.valueOf(e));
        }
    }

    /** The reply to a request: a JSON object, or the bytes of a message or an attachment. */
    private static Object answer(JSONObject account, JSONObject request) throws JSONException, RequestException {
        switch (request.optString("Request")) {
            case "PairDevice":
                return databases(account).put("Username", account.getString("Username"))
                        .put("Email", account.getString("Email")).put("PushEventId", account.getString("PushId"));
            case "GetDatabases":
                return String.valueOf(etag).equals(request.optString("ETag")) ? new JSONObject().put("ETag", String.valueOf(etag))
                        : databases(account);
            case "SetDatabases":
                return setDatabases(account, request.getJSONArray("Databases"));
            case "GetDbConfig":
                return dbConfig(database(account, request), request.getInt("Offset"), request.getInt("Count"));
            case "ChangeView":
                return changeView(database(account, request), request.getJSONObject("Params"));
            case "GetMailList":
                return Mail.page(Mail.list(database(account, request), request.getString("View"), null),
                        request.getInt("Offset"), request.getInt("Count"));
            case "SearchMail":
                return Mail.page(Mail.list(database(account, request), request.optString("View", null), request.getString("Text")),
                        request.getInt("Offset"), PAGE_SIZE);
            case "GetMail":
                return Mail.message(existingDocument(database(account, request), request.getString("Unid")),
                        request.optBoolean("LoadText", true), request.optBoolean("LoadAttachments", true));
            case "GetAttachment":
                return attachment(existingDocument(database(account, request), request.getString("Unid")), request.getString("FileName"));
            case "GetNotebookList":
                return Notes.list(database(account, request), request.getString("View"), request.optString("Category", null),
                        request.getInt("Offset"));
            case "SearchNotes":
                return Notes.search(database(account, request), request.optString("View", null), request.getString("Text"),
                        request.getInt("Offset"));
            case "GetNote":
                return Notes.message(existingDocument(database(account, request), request.getString("Unid")),
                        request.optBoolean("LoadText", true), request.optBoolean("LoadAttachments", true));
            case "ChangeNote":
                return Mail.change(database(account, request), request.getJSONArray("Unids"), request.getJSONObject("Params"));
            case "GetAllCategories":
                return Notes.allCategories(database(account, request));
            case "SendNote":
                try {
                    return Notes.send(database(account, request), requestMessage.get());
                } catch (IOException e) {
                    throw new RequestException(String.valueOf(e));
                }
            case "GetCalendarList":
                return Calendar.list(database(account, request), request.getString("Start"), request.getString("End"));
            case "GetCalendarEntry":
                return Calendar.message(existingDocument(database(account, request), request.getString("Unid")));
            case "SendCalendarEntry":
                try {
                    return Calendar.send(account, database(account, request), requestMessage.get());
                } catch (IOException e) {
                    throw new RequestException(String.valueOf(e));
                }
            case "DeleteCalendarEntry":
                return Calendar.delete(database(account, request), request.getString("Unid"), request.optString("Instance", null),
                        request.getInt("Type"));
            case "GetContacts":
                return Contacts.list(database(account, request), request.getString("View"), request.optString("Category", null),
                        request.getInt("Offset"));
            case "SearchContacts":
                return Contacts.search(database(account, request), request.getString("Text"), request.getInt("Offset"));
            case "GetContact":
                return Contacts.full(existingDocument(database(account, request), request.getString("Unid")));
            case "SyncContacts":
                return Contacts.sync(database(account, request), request.getLong("Since"));
            case "SendMail":
                try {
                    return Mail.send(account, database(account, request), requestMessage.get());
                } catch (IOException e) {
                    throw new RequestException(String.valueOf(e));
                }
            case "ChangeMail":
                return Mail.change(database(account, request), request.getJSONArray("Unids"), request.getJSONObject("Params"));
            case "LookupAddress":
                return lookup(account, request.getString("Text"));
            case "RespondInvitation":
                existingDocument(database(account, request), request.getString("Unid")).put("InvitationAnswer", request.getString("Status"));
                return new JSONObject();
            default:
                throw new RequestException("Unknown request: " + request.optString("Request"));
        }
    }

    private static JSONObject databases(JSONObject account) throws JSONException {
        JSONArray list = new JSONArray();
        JSONArray databases = account.getJSONArray("Databases");
        for (int i = 0; i < databases.length(); i++) {
            JSONObject db = databases.getJSONObject(i);
            if (!db.optBoolean("Hidden")) {
                list.put(new JSONObject(db, new String[]{"ReplicaID", "DbTitle", "DbType", "IsMainMailDb", "DbInfo", "Acl"}));
            }
        }
        return new JSONObject().put("ETag", String.valueOf(etag)).put("Databases", list);
    }

    /** The workspace as the app left it: new titles, and the databases left out hidden. */
    private static JSONObject setDatabases(JSONObject account, JSONArray changed) throws JSONException {
        JSONArray databases = account.getJSONArray("Databases");
        for (int i = 0; i < databases.length(); i++) {
            JSONObject db = databases.getJSONObject(i);
            db.put("Hidden", true);
            for (int j = 0; j < changed.length(); j++) {
                JSONObject item = changed.getJSONObject(j);
                if (item.getString("ReplicaID").equals(db.getString("ReplicaID")) && item.getString("DbType").equals(db.getString("DbType"))) {
                    db.put("Hidden", false).put("DbTitle", item.getString("DbTitle"));
                }
            }
        }
        etag++;
        return new JSONObject();
    }

    private static JSONObject database(JSONObject account, JSONObject request) throws JSONException, RequestException {
        JSONArray databases = account.getJSONArray("Databases");
        for (int i = 0; i < databases.length(); i++) {
            JSONObject db = databases.getJSONObject(i);
            if (db.getString("ReplicaID").equals(request.optString("ReplicaID")) && db.getString("DbType").equals(request.optString("DbType"))) {
                return db;
            }
        }
        throw new RequestException("No such database: " + request.optString("ReplicaID"));
    }

    static JSONObject view(JSONObject db, String name) throws JSONException {
        JSONArray views = db.getJSONArray("Views");
        for (int i = 0; i < views.length(); i++) {
            if (views.getJSONObject(i).getString("Name").equals(name)) {
                return views.getJSONObject(i);
            }
        }
        return new JSONObject().put("Name", name).put("Type", "Custom");
    }

    public static JSONObject document(JSONObject db, String unid) throws JSONException {
        JSONArray documents = db.optJSONArray("Documents");
        for (int i = 0; documents != null && i < documents.length(); i++) {
            if (documents.getJSONObject(i).getString("Unid").equals(unid)) {
                return documents.getJSONObject(i);
            }
        }
        return null;
    }

    private static JSONObject existingDocument(JSONObject db, String unid) throws JSONException, RequestException {
        JSONObject document = document(db, unid);
        if (document == null) {
            throw new RequestException("No document " + unid);
        }
        return document;
    }

    static void removeDocument(JSONObject db, String unid) throws JSONException {
        JSONArray documents = db.getJSONArray("Documents");
        for (int i = documents.length() - 1; i >= 0; i--) {
            if (documents.getJSONObject(i).getString("Unid").equals(unid)) {
                documents.remove(i);
            }
        }
    }

    private static byte[] attachment(JSONObject document, String name) throws JSONException, RequestException {
        JSONArray attachments = document.optJSONArray("Attachments");
        for (int i = 0; attachments != null && i < attachments.length(); i++) {
            if (attachments.getJSONObject(i).getString("Name").equals(name)) {
                return content(attachments.getJSONObject(i));
            }
        }
        throw new RequestException("No attachment " + name);
    }

    /** An attachment's bytes: its text (Content) or, as the app sent it, base64 (Data). */
    public static byte[] content(JSONObject attachment) throws JSONException {
        return attachment.has("Data") ? java.util.Base64.getDecoder().decode(attachment.getString("Data"))
                : attachment.getString("Content").getBytes(StandardCharsets.UTF_8);
    }

    /** The contacts of the account's contact books whose name or address starts with the text. */
    private static JSONObject lookup(JSONObject account, String text) throws JSONException {
        JSONObject found = new JSONObject();
        String prefix = text.toLowerCase(java.util.Locale.ENGLISH);
        JSONArray databases = account.getJSONArray("Databases");
        for (int d = 0; d < databases.length(); d++) {
            JSONArray contacts = databases.getJSONObject(d).getString("DbType").contains("Contacts")
                    ? databases.getJSONObject(d).optJSONArray("Documents") : null;
            for (int i = 0; contacts != null && i < contacts.length(); i++) {
                JSONObject contact = contacts.getJSONObject(i);
                String name = Contacts.name(contact);
                JSONArray emails = new JSONArray();
                boolean matches = name.toLowerCase(java.util.Locale.ENGLISH).startsWith(prefix)
                        || contact.optString("Family").toLowerCase(java.util.Locale.ENGLISH).startsWith(prefix);
                JSONArray all = contact.optJSONArray("Emails");
                for (int e = 0; all != null && e < all.length(); e++) {
                    String email = all.getJSONArray(e).getString(1);
                    emails.put(email);
                    matches |= email.startsWith(prefix);
                }
                if (matches) {
                    found.put(name, new JSONObject().put("Emails", emails));
                }
            }
        }
        return found;
    }

    private static JSONObject dbConfig(JSONObject db, int offset, int count) throws JSONException {
        JSONArray views = db.getJSONArray("Views");
        JSONArray page = new JSONArray();
        for (int i = offset; i < Math.min(views.length(), offset + count); i++) {
            JSONObject view = views.getJSONObject(i);
            page.put(new JSONObject().put("Name", view.getString("Name")).put("Type", view.getString("Type"))
                    .put("Number", i).put("Unread", unread(db, view.getString("Name"))).put("IsCategory", view.optBoolean("IsCategory")));
        }
        return new JSONObject().put("Views", page).put("More", offset + count < views.length())
                .put("BuildVersion", db.optInt("BuildVersion"));
    }

    private static int unread(JSONObject db, String viewName) throws JSONException {
        int unread = 0;
        if (db.getString("DbType").equals("Mail")) {
            for (JSONObject mail : Mail.list(db, viewName, null)) {
                unread += "1".equals(mail.optString("UnRead")) ? 1 : 0;
            }
        }
        return unread;
    }

    private static JSONObject changeView(JSONObject db, JSONObject params) throws JSONException, RequestException {
        JSONArray views = db.getJSONArray("Views");
        String name = params.getString("Name");
        int index = -1;
        for (int i = 0; i < views.length(); i++) {
            if (views.getJSONObject(i).getString("Name").equals(name)) {
                index = i;
            }
        }
        String action = params.getString("Action");
        if (action.equals("Create")) {
            if (index != -1) {
                throw new RequestException("A folder named " + name + " exists already.");
            }
            views.put(new JSONObject().put("Name", name).put("Type", "Custom"));
        } else if (index == -1) {
            throw new RequestException("No folder named " + name + ".");
        } else if (action.equals("Rename")) {
            views.getJSONObject(index).put("Name", params.getString("RenameTo"));
        } else if (action.equals("Delete")) {
            views.remove(index);
        } else if (action.equals("DeleteDocs")) {
            for (JSONObject document : Mail.list(db, name, null)) {
                removeDocument(db, document.getString("Unid"));
            }
        } else {
            throw new RequestException("Unknown action: " + action);
        }
        return new JSONObject();
    }

    private static void error(HttpExchange exchange, int status, String message) throws IOException {
        byte[] body;
        try {
            body = new JSONObject().put("Message", message).put("StackTrace", "").toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * The app's stream encoding: AES in CTR mode keyed by the SHA-256 of the pairing password,
     * led by its random 16 byte IV.
     */
    static byte[] crypt(int mode, String password, byte[] data) throws GeneralSecurityException {
        byte[] iv;
        if (mode == Cipher.ENCRYPT_MODE) {
            iv = new byte[16];
            new SecureRandom().nextBytes(iv);
        } else {
            if (data.length < 16) {
                throw new GeneralSecurityException("Too short");
            }
            iv = Arrays.copyOf(data, 16);
            data = Arrays.copyOfRange(data, 16, data.length);
        }
        byte[] key = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        byte[] result = cipher.doFinal(data);
        if (mode == Cipher.DECRYPT_MODE) {
            return result;
        }
        byte[] withIv = Arrays.copyOf(iv, 16 + result.length);
        System.arraycopy(result, 0, withIv, 16, result.length);
        return withIv;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int length; (length = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, length);
        }
        return out.toByteArray();
    }

    private static class RequestException extends Exception {
        RequestException(String message) {
            super(message);
        }
    }
}
