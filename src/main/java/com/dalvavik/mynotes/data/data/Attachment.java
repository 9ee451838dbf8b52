/*
 * Holds one attachment's metadata, filled either through the constructors or from a database
 * cursor row by build, and opens the attachment's content through the content resolver using the
 * stored URI string. Identity ignores letter case: equals, hashCode and compareTo key on filename
 * and fall back to contentId when filename is null. A list of attachments therefore sorts and
 * matches by name regardless of case.
 */
package com.dalvavik.mynotes.data.data;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.dalvavik.mynotes.util.Utils;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.Serializable;

public class Attachment implements Serializable, Comparable<Attachment>{

	private long id;
	private long documentId;
	private String mimeType;
	private String contentId;
	private String filename;
	private String displayName;
	private long size;
	private String fileUri;
	private boolean inline;
	
	public Attachment(){
		super();
	}
	
	/**
	 * Delegates with a null content ID and inline set to false, for attachments known only by file
	 * name.
	 */
	public Attachment(String filename, String name, String mimeType, long size, String fileUri){
		this(filename,name, mimeType,null,false,size,fileUri);
	}
	
	public Attachment(String filename, String name, String mimeType, String contentId, boolean isInline, long size, String fileUri){
		super();
		this.filename = filename;
		displayName = name;
		this.mimeType = mimeType;
		this.size = size;
		this.fileUri = fileUri;
		this.inline = isInline;
		this.contentId = contentId;
	}
	
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setDocumentId(long id) {
		this.documentId = id;
	}
	
	public long getDocumentId(){
		return documentId;
	}
	
	public String getMimeType() {
		return mimeType;
	}

	public String getFilename() {
		return filename;
	}

	public String getDisplayName() {
		return displayName;
	}
	
	public String getContentId(){
		return contentId;
	}

	public long getSize() {
		return size;
	}

	public String getFileUri() {
		return fileUri;
	}
	
	public void setFileUri(String uri){
		fileUri=uri;
	}
	
	/**
	 * Parses fileUri and asks the content resolver for a stream, wrapping it in a buffer when one
	 * is returned. Any exception is logged and swallowed, so callers get null instead of an
	 * exception when the file can't be opened. Callers must close any stream they receive.
	 */
	public InputStream getInputStream(Context ctx){
		InputStream is = null;
		try{
			is = ctx.getContentResolver().openInputStream(Uri.parse(fileUri));
			if (is!=null) is = new BufferedInputStream(is);
		}catch(FileNotFoundException e){
			Log.d("MyNotes","Can't open attachment file",e);
		}catch(Exception e){
			Log.d("MyNotes","Can't open attachment file",e);
		}
		return is;
	}
	
	public boolean isInline(){
		return inline;
	}
	
	public String toString(){
		return "[" + contentId + ", "+mimeType +" , "+filename+"]";
	}
	
	@Override
	public boolean equals(Object o){
		Attachment attachment;
		if (o instanceof Attachment){
			attachment = (Attachment)o;
		}else	return super.equals(o);
		
		// Filename takes precedence: when this side has a filename, only filenames are compared,
		// even if both content IDs match. When this side has neither a filename nor a content ID,
		// the objects are unequal.
		if (filename!=null){
			return filename.equalsIgnoreCase(attachment.filename);
		}else if (contentId!=null){
			return contentId.equalsIgnoreCase(attachment.contentId);
		}else
			return false;
	}
	
	@Override
	public int hashCode(){
		// Hashes the same key that equals chooses, filename first and then contentId, ignoring
		// case, so two attachments equal by name land in the same bucket.
		return Utils.hashCodeIgnoreCase(filename!=null ? filename : contentId);
	}
	
	public int compareTo(Attachment another) {
	
		// When both have filenames, they compare ignoring case, so "a.txt" sorts before "B.txt".
		// When neither has a filename, content IDs decide. An attachment without a filename sorts
		// before one that has it, and one without a contentId sorts before one that has it. Two
		// attachments with neither value compare as 0.
		if (filename!=null && another.getFilename()!=null)
			return filename.compareToIgnoreCase(another.getFilename());
		else if (filename==null && another.getFilename()==null && contentId!=null && another.getContentId()!=null)
			return contentId.compareToIgnoreCase(another.getContentId());
		else if (filename==null && another.getFilename()!=null)
			return -1;
		else if (filename!=null && another.getFilename()==null)
			return 1;
		else if (contentId==null && another.getContentId()!=null)
			return -1;
		else if (contentId!=null && another.getContentId()==null)
			return 1;
		else return 0;
	}
	
	/**
	 * Reads the current cursor row by column name; getColumnIndexOrThrow throws
	 * IllegalArgumentException when a column is absent. The stored "filePath" column becomes
	 * fileUri, and any nonzero "inline" value counts as true.
	 */
	public static Attachment build(Cursor c){
		Attachment a = new Attachment();
		a.id = c.getLong(c.getColumnIndexOrThrow("_id"));
		a.documentId = c.getLong(c.getColumnIndexOrThrow("documentId"));
		a.mimeType = c.getString(c.getColumnIndexOrThrow("mimeType"));
		a.fileUri = c.getString(c.getColumnIndexOrThrow("filePath"));
		a.filename = c.getString(c.getColumnIndexOrThrow("fileName"));
		a.displayName = c.getString(c.getColumnIndexOrThrow("displayName"));
		a.contentId = c.getString(c.getColumnIndexOrThrow("contentId"));
		a.size = c.getLong(c.getColumnIndexOrThrow("size"));
		a.inline = c.getInt(c.getColumnIndexOrThrow("inline"))!= 0;
		return a;
	}
}
