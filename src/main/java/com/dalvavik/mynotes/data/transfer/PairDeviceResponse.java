/*
 * Turns a JSON reply with user details and a database list into a Serializable object whose public
 * fields are filled once in the constructor.
 */
package com.dalvavik.mynotes.data.transfer;

import com.dalvavik.mynotes.data.data.LotusDB;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PairDeviceResponse implements Serializable {
	public List<LotusDB> databases = new ArrayList<>();
	public String databaseEtag;

	public String username;
	public String email;
	public String pushId;
	public String ip;
	public boolean directConnection;

	public PairDeviceResponse(JSONObject json, boolean isDirect) throws JSONException {
		// Databases and their ETag are read only when both keys exist; otherwise the list stays
		// empty and databaseEtag stays null.
		if (json.has("ETag") && json.has("Databases")) {
			databaseEtag = json.optString("ETag");
			JSONArray dbs = json.getJSONArray("Databases");
			for (int i = 0; i < dbs.length(); i++) {
				databases.add(LotusDB.build(dbs.getJSONObject(i)));
			}
		}
		// Username is mandatory and throws JSONException when absent, whereas Email and
		// PushEventId fall back to null.
		username = json.getString("Username");
		email = json.optString("Email", null);
		pushId = json.optString("PushEventId", null);
		directConnection = isDirect;
	}
}
