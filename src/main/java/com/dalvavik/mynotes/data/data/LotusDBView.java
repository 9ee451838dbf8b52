/*
 * Represents one view of a database, built from the server's JSON or a stored cursor row and
 * linked to its database through the lotusDb id. Views sort by position and are equal when name
 * and type match exactly; id, database and unread count play no part in equality.
 */
package com.dalvavik.mynotes.data.data;

import android.database.Cursor;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class LotusDBView implements Serializable, Comparable<LotusDBView>{
		
	private long id;
	private String name;
	private String type;
	private long lotusDb;
	private long unread;
	private boolean local = false;//is it our generated view
	private boolean isCategory; // is it a category
	private int position;
	
	public LotusDBView() {
		super();
	}
	
	/**
	 * Lets callers mark views they create themselves. The shorter constructor below defaults local
	 * to false.
	 */
	public LotusDBView(long lotusDB, String name, String type, int position, boolean category, boolean local)
	{
		super();
		this.lotusDb = lotusDB;
		this.name = name;
		this.type = type;
		this.position = position;
		this.isCategory = category;
		this.local = local;
	}
	
	public LotusDBView(long lotusDB, String name, String type, int position, boolean category)
	{
		this(lotusDB,name,type,position,category,false);
	}

	public String getName() {
		return name;
	}
	
	public void setName(String name){
		this.name = name;
	}

	public String getType() {
		return type;
	}
	
	public void setLotusDbId(long lotusdb){
		lotusDb = lotusdb;
	}
	
	public long getLotusDb(){
		return lotusDb;
	}
	
	public long getId() {
		return id;
	}
	
	public void setId(long id){
		this.id = id;
	}

	public long getUnread() {
		return unread;
	}
	
	public void setUnread(long unread){
		this.unread = unread;
	}
	
	public int getPosition(){
		return position;
	}
	
	public void setPosition(int position){
		this.position = position;
	}
	
	public boolean isCategory(){
		return isCategory;
	}

	public boolean isLocal(){
		return local;
	}
	
	public static LotusDBView build(JSONObject json)throws JSONException{
		LotusDBView view = new LotusDBView();
		view.name = json.getString("Name");
		view.type = json.getString("Type");
		// Unread defaults to 0 and IsCategory to false when absent, while Name, Type and Number
		// are required and throw JSONException if missing. The server's "Number" becomes the sort
		// position.
		view.unread = json.optLong("Unread", 0);
		view.position = json.getInt("Number");
		view.isCategory = json.optBoolean("IsCategory",false);
		return view;
	}
	
	public static LotusDBView build(Cursor c){
		LotusDBView view = new LotusDBView();
		view.id = c.getLong(c.getColumnIndexOrThrow("_id"));
		view.name = c.getString(c.getColumnIndexOrThrow("name"));
		view.type = c.getString(c.getColumnIndexOrThrow("type"));
		// isCategory is true only when the "generated" column equals 1. local is not restored from
		// the row and stays false.
		view.isCategory = c.getInt(c.getColumnIndexOrThrow("generated")) == 1;
		view.position = c.getInt(c.getColumnIndexOrThrow("position"));
		view.unread = c.getInt(c.getColumnIndexOrThrow("unreadCount"));
		view.lotusDb = c.getLong(c.getColumnIndexOrThrow("lotusDBId"));
		return view;
	}
	
	@Override
	public String toString(){
		return name;
	}
	
	@Override
	public boolean equals(Object o){
		LotusDBView view;
		if (o instanceof LotusDBView){
			view  = (LotusDBView)o;
		}else return super.equals(o);
				
		// Case-sensitive, unlike Category. Both name and type must be non-null on this side.
		return this.name.equals(view.name) && this.type.equals(view.type);
	}

	public int compareTo(LotusDBView another) {
		// Subtracts positions, so a view at 1 sorts before one at 4 (1 - 4 = -3).
		return this.position - another.position;
	}
}
