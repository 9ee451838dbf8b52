package com.dalvavik.mynotes.data.service;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.util.Pair;

import com.dalvavik.mynotes.data.Preferences;
import com.dalvavik.mynotes.data.ProgressListener;
import com.dalvavik.mynotes.data.cache.LotusFileCacheImpl;
import com.dalvavik.mynotes.data.data.LotusDB;
import com.dalvavik.mynotes.data.data.LotusDBView;
import com.dalvavik.mynotes.data.provider.table.LotusDBTable;
import com.dalvavik.mynotes.data.provider.table.LotusDBViewTable;
import com.dalvavik.mynotes.data.transfer.PairDeviceResponse;
import com.dalvavik.mynotes.util.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * The desktop agent's client. Every request is one JSON object, encoded like every body with the
 * pairing password: {"Request": name, "ReplicaID" and "DbType" (LotusDB.DBType.toString()) for a
 * request on a database, then the request's own fields}:
 * <ul>
 * <li>PairDevice {Device} gives {Username, Email, PushEventId, ETag, Databases}</li>
 * <li>GetDatabases {ETag} gives {ETag, Databases}, without Databases when the ETag is current</li>
 * <li>SetDatabases {Databases: [{ReplicaID, DbType, DbTitle, Page, Position}]}, the ones left
 * out being deleted from the workspace</li>
 * <li>GetDbConfig {Offset, Count, Reload} gives {Views, BuildVersion, More}</li>
 * <li>ChangeView {Params: {Action: Create, Rename, Delete or DeleteDocs, Name, RenameTo}}</li>
 * </ul>
 * A failed request is answered plainly with another status than 200 and {Message, StackTrace}.
 */
public class DataService extends BaseDataService {

    private static final String JSON_CONTENT_TYPE = "application/json; charset=utf-8";

    private static DataService instance;

    private DataService(Context context) {
        super(context);
    }

    public static synchronized DataService getInstance(Context context) {
        Context application = context.getApplicationContext();
        if (instance == null || instance.context != application) {
            instance = new DataService(application);
        }
        return instance;
    }

    @Override
    public synchronized boolean clear() {
        LotusFileCacheImpl.clear();
        return super.clear();
    }

    public PairDeviceResponse pairDevice(ProgressListener listener, Long connectionId, String customerId,
                                         List<String> directUrls, String password) throws IOException {
        try {
            final JSONObject request = request("PairDevice", null).put("Device", Preferences.getDeviceName(context));
            // Pairing has no subscription to check: the relay is only the way to an agent paired before.
            Pair<HttpURLConnection, Boolean> result = processRequest(connectionId, listener, JSON_CONTENT_TYPE, new OutputWriter() {
                @Override
                public void write(OutputStream os) throws IOException {
                    os.write(request.toString().getBytes("UTF-8"));
                }
            }, customerId, directUrls, password, false, true);
            try {
                String reply = readString(Utils.getDecodeStream(result.first.getInputStream(), password));
                return new PairDeviceResponse(new JSONObject(reply), result.second);
            } finally {
                result.first.disconnect();
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * Stores the agent's databases, keeping the tiles' layout, unless they are unchanged since the
     * stored ETag.
     */
    public List<LotusDB> loadDatabases() throws IOException {
        try {
            JSONObject reply = send(request("GetDatabases", null)
                    .put("ETag", Preferences.getString(context, Preferences.DATABASES_ETAG, null)));
            List<LotusDB> databases = new ArrayList<LotusDB>();
            JSONArray list = reply.optJSONArray("Databases");
            if (list != null) {
                for (int i = 0; i < list.length(); i++) {
                    databases.add(LotusDB.build(list.getJSONObject(i)));
                }
                context.getContentResolver().bulkInsert(LotusDBTable.CONTENT_URI, LotusDBTable.contentValues(databases, false));
                Preferences.putString(context, Preferences.DATABASES_ETAG, reply.optString("ETag", null));
            }
            return databases;
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    public void changeDatabases(List<LotusDB> items) throws IOException {
        try {
            JSONArray databases = new JSONArray();
            for (LotusDB db : items) {
                databases.put(new JSONObject().put("ReplicaID", db.getReplicaId()).put("DbType", db.getDbType().toString())
                        .put("DbTitle", db.getTitle()).put("Page", db.getPage()).put("Position", db.getPosition()));
            }
            send(request("SetDatabases", null).put("Databases", databases));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    public Pair<Boolean, LotusDB> loadDBConfig(LotusDB db, boolean reload, int offset) throws IOException {
        return loadDBConfig(db, reload, offset, Preferences.PAGE_SIZE);
    }

    /**
     * Stores a page of the database's views and its build version; the first of the pair tells
     * whether more pages follow.
     */
    public Pair<Boolean, LotusDB> loadDBConfig(LotusDB db, boolean reload, int offset, int count) throws IOException {
        try {
            JSONObject reply = send(request("GetDbConfig", db).put("Offset", offset).put("Count", count).put("Reload", reload));
            boolean more = reply.optBoolean("More", false);
            JSONArray list = reply.getJSONArray("Views");
            List<LotusDBView> views = new ArrayList<LotusDBView>();
            // A whole list in one page replaces the stored one.
            ContentValues[] values = new ContentValues[list.length() + (offset == 0 && !more ? 1 : 0)];
            for (int i = 0; i < list.length(); i++) {
                LotusDBView view = LotusDBView.build(list.getJSONObject(i));
                view.setLotusDbId(db.getId());
                views.add(view);
                values[i] = LotusDBViewTable.contentValues(view, db.getId());
            }
            Uri dbUri = Uri.withAppendedPath(LotusDBTable.CONTENT_URI, String.valueOf(db.getId()));
            context.getContentResolver().bulkInsert(dbUri, values);
            db.setViews(views);
            if (reply.has("BuildVersion")) {
                db.setBuildVersion(reply.getInt("BuildVersion"));
                ContentValues buildVersion = new ContentValues();
                buildVersion.put(LotusDBTable.BUILD_VERSION, db.getBuildVersion());
                context.getContentResolver().update(dbUri, buildVersion, null, null);
            }
            return new Pair<Boolean, LotusDB>(more, db);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    public void changeView(LotusDB db, JSONObject params) throws IOException {
        try {
            send(request("ChangeView", db).put("Params", params));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private static JSONObject request(String name, LotusDB db) throws JSONException {
        JSONObject request = new JSONObject().put("Request", name);
        if (db != null) {
            request.put("ReplicaID", db.getReplicaId()).put("DbType", db.getDbType().toString());
        }
        return request;
    }

    private JSONObject send(JSONObject request) throws IOException, JSONException {
        String reply = processStringRequest(request.toString(), Preferences.CHECK_SUBSCRIPTION);
        return new JSONObject(reply != null && reply.length() > 0 ? reply : "{}");
    }

    private static String readString(InputStream is) throws IOException {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[2048];
            for (int bytes; (bytes = is.read(buffer)) != -1; ) {
                bos.write(buffer, 0, bytes);
            }
            return new String(bos.toByteArray(), "UTF-8");
        } finally {
            is.close();
        }
    }
}
