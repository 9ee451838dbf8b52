/*
 * Describes one server database. build(JSONObject) maps the server's reply, translating its type
 * string into DBType and reading the optional DbInfo and Acl blocks. build(Cursor) restores the
 * same fields, plus the local id, build version, page and position, from a stored row. DBType
 * converts to and from the server's type strings, and getIconDrawable and getDocumentType switch
 * on it for display and document kind. Equality keys on replica ID together with type, so the same
 * replica listed under two types counts as two databases.
 */
package com.dalvavik.mynotes.data.data;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;

import com.dalvavik.mynotes.R;

import java.io.Serializable;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LotusDB implements Serializable{
	
	private static final String MAIL = "Mail";
	private static final String CONTACTS = "Contacts";
	private static final String PUBLIC_DIRECTORY = "PublicAddrBooks";
	private static final String MAIL_CONTACTS = "MailContacts";
	private static final String NOTEBOOK = "Notebook";
	private static final String CALENDAR = "Calendar";
	private static final String UNKNOWN = "Unknown";
	
	public static final int POSITION_AUTO=-1;
	
	private long id;
	private String replicaId;
	private String title;
	private String originalTitle;
	private String location; //database server
	private DBType dbType;
	private String path;
	private boolean isMainMailDB; //Is it our main mail database
	private long size;
	private long documentsCount;
	private long unread;
	private String owner;
	private int accessLevel;
	private int buildVersion;
	private List<LotusDBView> views;
	private boolean canCreate;
	private boolean canUpdate; 
	
	//page of the database in the list, -1 when not set
	private int page = -1;
	//position inside displayed database list.
	// -1 mean automatically
	private int position = POSITION_AUTO;
	
	
	public long getId() {
		return id;
	}
	
	public void setId(long id){
		this.id = id;
	}
	
	public String getReplicaId(){
		return replicaId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String name){
		this.title = name;
	}
	
	public DBType getDbType() {
		return dbType;
	}

	public boolean isMainMailDB() {
		return isMainMailDB;
	}

	public long getUnreadCount() {
		return unread;
	}

	public void setUnreadCount(long newCount){
		unread = newCount;
	}
	
	public String getOwner(){
		return owner;
	}
	
	/**
	 * Picks one drawable per type. The unknown type, or a null dbType, falls through to the empty
	 * drawable.
	 */
	public Drawable getIconDrawable(Context context){
		Resources res = context.getResources();
		Drawable icondb;
		if (dbType == DBType.mail){
			icondb = res.getDrawable(R.drawable.db_mail);
		}else if(dbType == DBType.contacts){
			icondb = res.getDrawable(R.drawable.db_contacts);
		}else if (dbType == DBType.public_directory){
			icondb = res.getDrawable(R.drawable.db_public_contacts);
		}else if(dbType == DBType.mail_contacts){
			icondb = res.getDrawable(R.drawable.db_mail_contacts);
		}else if (dbType == DBType.notebook){
			icondb = res.getDrawable(R.drawable.db_notebooks);
		}else if (dbType == DBType.calendar){
			icondb = res.getDrawable(R.drawable.db_calendar);
		}else{
			icondb = res.getDrawable(R.drawable.empty);
		}		
		return icondb;
	}

	public long getDocumentsCount() {
		return documentsCount;
	}
	
	public String getOriginalTitle()
	{
		return originalTitle;
	}
	
	public String getPath(){
		return path;
	}
	
	public String getLocation(){
		return location;
	}
	
	public long getSize(){
		return size;
	}
	
	public int getAccessLevel(){
		return accessLevel;
	}
	
	public int getBuildVersion(){
		return buildVersion;
	}
	
	public void setBuildVersion(int buildVer){
		buildVersion = buildVer;
	}
	
	public List<LotusDBView> getViews(){
		return views;
	}
	
	public void setViews(List<LotusDBView> lotusViews){
		views = lotusViews;
	}

	public boolean canCreate() {
		return canCreate;
	}

	public void setCanCreate(boolean canCreate) {
		this.canCreate = canCreate;
	}
	
	public boolean canUpdate() {
		return canUpdate;
	}

	public void setCanUpdate(boolean canUpdate) {
		this.canUpdate = canUpdate;
	}
	
	public void setPage(int page)
	{
		this.page = page;
	}
	
	public void setPosition(int pos)
	{
		this.position = pos;
	}
	
	public int getPage()
	{
		return page;
	}
	
	public int getPosition()
	{
		return position;
	}
	
	public LotusDB() {
		super();
	}
	
	public static LotusDB build(JSONObject json) throws JSONException{
		LotusDB db = new LotusDB();
		db.replicaId = json.getString("ReplicaID");
		db.title = json.getString("DbTitle");
		db.dbType = getDBType(json.getString("DbType"));
		// An absent flag means this is not the main mail database. Inside DbInfo, a missing unread
		// count becomes 0, while missing document count and size become -1, so a missing value can
		// be told apart from zero. When DbInfo is absent entirely, these fields keep their Java
		// defaults of 0 and null instead.
		db.isMainMailDB =  json.optBoolean("IsMainMailDb", false);
		//now we can parse and assign some properties
		JSONObject json_temp = json.optJSONObject("DbInfo");
		if (json_temp!=null){
			db.unread = json_temp.optLong("UnreadCount", 0);
			db.documentsCount = json_temp.optLong("Docs", -1);
			db.originalTitle = json_temp.optString("OrigTitle",null);
			db.path = json_temp.optString("Path",null);
			db.location = json_temp.optString("Server",null);
			db.size = json_temp.optLong("Size",-1);
			// optString without a fallback returns an empty string for a missing owner, unlike the
			// null fallbacks above.
			db.owner = json_temp.optString("DbOwner");
		}
		
		json_temp = json.optJSONObject("Acl");
		if (json_temp!=null){
			// A missing Acl block or Level key leaves accessLevel at 0.
			db.accessLevel = json_temp.optInt("Level",0);			
		}
		return db;
	}
	
	public static LotusDB build(Cursor c) {
		LotusDB db = new LotusDB();
		db.id = c.getLong(c.getColumnIndexOrThrow("_id"));
		db.replicaId = c.getString(c.getColumnIndexOrThrow("replicaId"));
		db.title = c.getString(c.getColumnIndexOrThrow("title"));
		db.originalTitle = c.getString(c.getColumnIndexOrThrow("originalTitle"));
		// valueOf matches enum constant names such as "public_directory", not the strings that
		// toString returns. It throws IllegalArgumentException for any other value.
		db.dbType = DBType.valueOf(c.getString(c.getColumnIndexOrThrow("dbType")));
		// The stored flag must be exactly 1 to count as true.
		db.isMainMailDB = c.getInt(c.getColumnIndexOrThrow("mainMailDb"))==1;
		db.owner = c.getString(c.getColumnIndexOrThrow("owner"));
		db.unread = c.getInt(c.getColumnIndexOrThrow("unread"));
		db.documentsCount = c.getInt(c.getColumnIndexOrThrow("documentCount"));
		db.path = c.getString(c.getColumnIndexOrThrow("path"));
		db.location = c.getString(c.getColumnIndexOrThrow("location"));
		db.size = c.getLong(c.getColumnIndexOrThrow("size"));
		db.accessLevel = c.getInt(c.getColumnIndexOrThrow("accessLevel"));
		db.buildVersion = c.getInt(c.getColumnIndexOrThrow("buildVersion"));
		db.page = c.getInt(c.getColumnIndexOrThrow("page"));
		db.position = c.getInt(c.getColumnIndexOrThrow("position"));
		return db;
	}
	
	/**
	 * Uses an exact, case-sensitive match against the server's type names, so any other string,
	 * such as "mail" in lower case, becomes unknown. A null argument throws NullPointerException.
	 */
	private static DBType getDBType(String dbtype){
		DBType type;
		if (dbtype.equals(MAIL)){
			type = DBType.mail;
		}else if(dbtype.equals(CONTACTS)){
			type = DBType.contacts;
		}else if(dbtype.equals(PUBLIC_DIRECTORY)){
			type = DBType.public_directory;
		}else if(dbtype.equals(MAIL_CONTACTS)){
			type = DBType.mail_contacts;
		}else if(dbtype.equals(NOTEBOOK)){
			type = DBType.notebook;
		}else if(dbtype.equals(CALENDAR)){
			type = DBType.calendar;
		}else 
			type = DBType.unknown;
		return type;
	}
	public enum DBType{
		mail, contacts, public_directory, mail_contacts,notebook,calendar,unknown;
		/**
		 * Inverse of getDBType: returns the server string for each constant, so
		 * getDBType(t.toString()) gives t back for every constant, including unknown via
		 * "Unknown".
		 */
		public String toString(){
			String type;
			if (this == mail)
				type = MAIL;
			else if(this == contacts)
				type = CONTACTS;
			else if(this == public_directory)
				type = PUBLIC_DIRECTORY;
			else if(this == mail_contacts)
				type = MAIL_CONTACTS;
			else if(this == notebook)
				type = NOTEBOOK;
			else if(this == calendar)
				type = CALENDAR;
			else
				type = UNKNOWN;
			return type;
		}

	}

	@Override
	public boolean equals(Object o){
		LotusDB db;
		if (o instanceof LotusDB){
			db = (LotusDB)o;
		}else
			return super.equals(o);
		
		// Requires replicaId and dbType to be non-null on this side; the replica ID comparison is
		// case-sensitive.
		return this.replicaId.equals(db.replicaId) && this.dbType.equals(db.dbType);		
	}
	
	/**
	 * Maps mail to 1, notebook to 2, calendar to 3 and every other type to 0. A null dbType makes
	 * the switch throw NullPointerException.
	 */
	public int getDocumentType(){
		switch(dbType){
		case mail: return 1; 
		case notebook: return 2;
		case calendar: return 3;
		default: return 0;
		}
	}
	
}
