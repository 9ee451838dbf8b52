/*
 * Expands one lookup name into entries, one per address in the JSON "Emails" array, so a name with
 * two addresses yields two entries sharing that name. A missing or empty array yields a single
 * entry whose email stays null.
 */
package com.dalvavik.mynotes.data.data;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LookupEntry {
	public String entry;
	public String email;
	
	public static List<LookupEntry> build(String entryName, JSONObject json) throws JSONException{
		List<LookupEntry> entrylist = new ArrayList<LookupEntry>();
		
		JSONArray jsonArray = json.optJSONArray("Emails");
		if (jsonArray!=null && jsonArray.length()>0){
			LookupEntry entry;
			for (int i=0;i<jsonArray.length();i++){
				entry= new LookupEntry();
				entry.entry = entryName;
				entry.email = jsonArray.getString(i);
				entrylist.add(entry);
			}
		}else{
			LookupEntry entry = new LookupEntry();
			entry.entry = entryName;
			entrylist.add(entry);
		}
		return entrylist;
	}
}
