/*
 * Holds one note and builds it from a JSON list entry, a MIME message or a database cursor row.
 * For a MIME message, the Message-based build reads the custom X-IW headers, then parseEntity
 * walks the part tree depth-first. That walk appends text and HTML parts to the two bodies, turns
 * a JSON manifest and binary parts into attachments saved through the file cache, and sets aside
 * embedded messages. appendAttachmentMessages then sorts those messages by date and appends each
 * one's header block and body to both bodies. Notes sort by position.
 */
package com.dalvavik.mynotes.data.data;

import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Pair;
import android.webkit.MimeTypeMap;

import com.dalvavik.mynotes.data.cache.LotusFileCache;
import com.dalvavik.mynotes.data.provider.table.NoteTable;
import com.dalvavik.mynotes.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.james.mime4j.dom.BinaryBody;
import org.apache.james.mime4j.dom.Entity;
import org.apache.james.mime4j.dom.Message;
import org.apache.james.mime4j.dom.TextBody;
import org.apache.james.mime4j.message.MultipartImpl;
import org.apache.james.mime4j.stream.Field;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as a non-category list item whose natural order is its position; equality depends only on
 * unid.
 */
public class Note implements CategoryItem, Serializable {
    private long dbId;
    private String unid;
    private String subject;
    private String entryDate;
    private Date modified;
    private String categories;
    private String bodyAbstract;
    private boolean hasAttachments;
    private boolean readed;
    private boolean signed;
    private boolean encrypted;
    /**
     * Attachments in discovery order; parseEntity keeps at most one entry per Attachment.equals
     * match by testing indexOf before adding.
     */
    private List<Attachment> attachments = new ArrayList<Attachment>();
    /**
     * Both bodies start empty rather than null so the += in parseEntity concatenates cleanly; with
     * null the text would begin with the word null.
     */
    private String bodyText = "";
    private String bodyHtml = "";
    private int position;

    public long getId() {
        return dbId;
    }

    public void setId(long dbId) {
        this.dbId = dbId;
    }

    public Note() {
    }

    public String getUnid() {
        return unid;
    }

    public void setUnid(String unid) {
        this.unid = unid;
    }

    @Override
    public String getCategoryName() {
        // A note is never a category, so it has no category name.
        return null;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getEntryDate() {
        return entryDate;
    }

    public void setEntryDate(String entryDate) {
        this.entryDate = entryDate;
    }

    public Date getModified() {
        return modified;
    }

    public void setModified(Date modified) {
        this.modified = modified;
    }

    public String getCategories() {
        return categories;
    }

    public void setCategories(String categories) {
        this.categories = categories;
    }

    public boolean isHasAttachments() {
        return hasAttachments;
    }

    public void setHasAttachments(boolean hasAttachments) {
        this.hasAttachments = hasAttachments;
    }

    @Override
    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public boolean isReaded() {
        return readed;
    }

    public void setReaded(boolean readed) {
        this.readed = readed;
    }

    public boolean isSigned() {
        return signed;
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    public String getBodyAbstract() {
        // A missing abstract reads as an empty string, so callers never see null here.
        return bodyAbstract != null ? bodyAbstract : "";
    }

    public void setBodyAbstract(String bodyAbstract) {
        this.bodyAbstract = bodyAbstract;
    }

    public String getBodyText() {
        return bodyText;
    }

    public void setBodyText(String bodyText) {
        this.bodyText = bodyText;
    }

    public String getBodyHtml() {
        return bodyHtml;
    }

    public void setBodyHtml(String bodyHtml) {
        this.bodyHtml = bodyHtml;
    }    

    public Attachment getAttachment(String filename) {
        // Linear search that returns the first attachment whose filename matches, or null;
        // filename must not be null because equals is called on it.
        for (Attachment a : attachments) {
            if (filename.equals(a.getFilename())) {
                return a;
            }
        }
        return null;
    }

    public Attachment getAttachmentDyCid(String contentId) {
        for (Attachment a : attachments) {
            if (contentId.equals(a.getContentId())) {
                return a;
            }
        }
        return null;
    }

    public List<Attachment> getAttachmentsList() {
        List<Attachment> result = new ArrayList<Attachment>();
        for (Attachment a : attachments) {
            // Drops inline attachments unless they are images over 10240 bytes, and drops any with
            // a blank filename. An inline image/png of 20000 bytes is kept, the same at 5000 bytes
            // is dropped, and inline text/plain is always dropped. getMimeType must be non-null
            // for inline entries.
            if (!(a.isInline() && (!a.getMimeType().toLowerCase().startsWith("image/") || a.getSize() <= 10240)) &&
                (a.getFilename() != null && a.getFilename().trim().length() > 0)) {
                result.add(a);
            }
        }
        // Relies on Attachment's natural ordering, so the listed attachments come back sorted
        // rather than in discovery order.
        Collections.sort(result);
        return result;
    }

    public List<Attachment> getInlineAttachments() {
        List<Attachment> result = new ArrayList<Attachment>();
        for (Attachment a : attachments) {
            // Only attachments that have both a content id and a stored file URI can be resolved
            // from HTML references.
            if (a.getContentId() != null && a.getFileUri() != null) {
                result.add(a);
            }
        }
        return result;
    }

    public List<Attachment> getAllAttachments() {
        // A new list is returned, so callers may change it without touching this note, though the
        // Attachment objects are shared.
        List<Attachment> result = new ArrayList<Attachment>(attachments);
        return result;
    }

    public void addAttachment(Attachment a) {
        // Removing first makes an equal attachment get replaced and moved to the end instead of
        // appearing twice.
        attachments.remove(a);
        attachments.add(a);
    }

    public void setAttachments(List<Attachment> attachments) {
        // Keeps the caller's list itself, so later changes to that list show up in this note.
        this.attachments = attachments;
    }    

    @Override
    public boolean isCategory() {
        return false;
    }    

    public static Note build(JSONObject json) throws JSONException {
        Note n = new Note();
        // Unid and Subject are required; getString throws JSONException when either is missing,
        // while the other keys fall back to defaults.
        n.setUnid(json.getString("Unid"));
        n.setSubject(json.getString("Subject"));
        n.setEntryDate(json.optString("EntryDate", ""));
        Date modified = null;
        try {
            modified = Utils.parseDate(json.optString("Modified", ""));
        } catch (ParseException e) {
        }
        n.setModified(modified);
        n.setCategories(json.optString("Categories"));
        if (n.getCategories() != null) {
            // Category separators are shown as comma lists, for example "Work;Home" becomes "Work,
            // Home".
            n.setCategories(n.getCategories().replaceAll(";", ", "));
        }
        n.setHasAttachments("1".equals(json.optString("Att")));
        int position = 0;
        try {
            // Takes the last dot-separated segment as the position, so "2.7" gives 7 and "5" gives
            // 5; any failure, including a missing key or a non-numeric segment, gives 0.
            String[] parts = json.getString("Position").split("\\.");
            position = Integer.parseInt(parts[parts.length - 1]);
        } catch (Exception e) {
            position = 0;
        }
        n.setPosition(position);
        // The flag is inverted: UnRead of "1" means unread and any other value, including absent,
        // means read.
        n.setReaded(!"1".equals(json.optString("UnRead")));
        n.setBodyAbstract(json.optString("BodyAbstract"));
        return n;
    }

    public static Note build(String unid, Message msg, LotusFileCache cache) throws IOException {
        Note note = new Note();
        note.modified = msg.getDate();
        note.bodyAbstract = null;
        note.subject = msg.getSubject();
        note.unid = unid;
        // Defaults to read; only an X-IW-IsUnread header with body "1" marks the note unread.
        note.readed = true;
        for (Field header : msg.getHeader()) {
            if (header.getName().equalsIgnoreCase("X-IW-IsUnread")) {
                note.readed = !"1".equals(header.getBody().trim());
            } else if (header.getName().equalsIgnoreCase("X-IW-Categories")) {
                note.categories = header.getBody();
                note.categories = note.categories.replaceAll(";", ", ");    
            } else if (header.getName().equalsIgnoreCase("X-IW-EntryDate")) {
                note.entryDate = header.getBody();
            } else if (header.getName().equalsIgnoreCase("X-IW-Signed")) {
                note.signed = "true".equalsIgnoreCase(header.getBody().trim());
            } else if (header.getName().equalsIgnoreCase("X-IW-Encrypted")) {
                note.encrypted = "true".equalsIgnoreCase(header.getBody().trim());
            }
        }
        List<Message> embeddeds = new ArrayList<Message>();
        // Order matters: parseEntity must fill the bodies and collect embedded messages before
        // they are appended, because appending builds on the current body strings.
        Note.parseEntity(note, msg, embeddeds, cache);
        appendAttachmentMessages(note, embeddeds, cache);
        // Empty bodies are stored as null after all parts and embedded messages have been merged,
        // so callers can test for null to see that a format is absent.
        if (TextUtils.isEmpty(note.bodyText)) {
            note.bodyText = null;
        }
        if (TextUtils.isEmpty(note.bodyHtml)) {
            note.bodyHtml = null;
        }
        // Only ever switches the flag on; a message without attachments keeps the default false.
        if (note.attachments.size() > 0) {
            note.hasAttachments = true;
        }
        return note;
    }

    private static void appendAttachmentMessages(Note note, List<Message> embeddeds, LotusFileCache cache) throws IOException {
        // Sorts embedded messages by date, oldest first; undated messages go before dated ones and
        // keep their relative order because the sort is stable.
        Collections.sort(embeddeds, new Comparator<Message>() {
            @Override
            public int compare(Message m1, Message m2) {
                Date d1 = m1.getDate();
                Date d2 = m2.getDate();
                if (d1 != null && d2 != null) {
                    return d1.compareTo(d2);
                }
                if (d1 != null) {
                    return 1;
                }
                if (d2 != null) {
                    return -1;
                }
                return 0;
            }
        });
    	for (Message embdd : embeddeds) {
    		// Each embedded message is parsed in full under the parent unid, and its attachments
    		// are merged into this note without the indexOf check used elsewhere.
    		MailDetails embed = MailDetails.build(note.getUnid(), embdd, cache);
            note.attachments.addAll(embed.attachments);
    		String sender = embed.getSender();
            boolean isSender = true;
    		// When there is no separate sender, From is used in the heading and the "Sent by" line
    		// is left out; otherwise both the sender and From appear.
    		if (TextUtils.isEmpty(sender)) {
    			sender = embed.getFrom();
                isSender = false;
    		}
    		// The posted date is always written in English full date-and-time form, whatever the
    		// device locale.
    		String date = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL, Locale.ENGLISH).format(embed.getPostedDate());
    		StringBuilder sb = new StringBuilder(note.bodyText);
    		sb.append(String.format("\n----- Message from %s on %s -----\n", sender, date));
            if (isSender) {
                sb.append(String.format("Sent by: %s\n", embed.getFrom()));
            }
    		sb.append(String.format("To: %s\n", embed.getTo()));
    		String cc = embed.getCc();
    		// Cc and Bcc lines appear only when non-empty, while To and Subject lines are always
    		// written.
    		if (!TextUtils.isEmpty(cc)) {
    			sb.append(String.format("Cc: %s\n", cc));
    		}
    		String bcc = embed.getBcc();
    		if (!TextUtils.isEmpty(bcc)) {
    			sb.append(String.format("Bcc: %s\n", bcc));
    		}
    		sb.append(String.format("Subject: %s\n", embed.getSubject()));
    		sb.append(embed.bodyText);
    		note.bodyText = sb.toString();
    		
    		// The HTML body gets the same header block as the plain text, wrapped in italics with
    		// bold labels and br line breaks.
    		sb = new StringBuilder(note.bodyHtml);
    		sb.append(String.format("<br/>\n<i>----- Message from %s on %s -----<br/>\n", sender, date));
            if (isSender) {
                sb.append(String.format("<b>Sent by:</b> %s<br/>\n", embed.getFrom()));
            }
    		sb.append(String.format("<b>To:</b> %s<br/>\n", embed.getTo()));
    		if (!TextUtils.isEmpty(cc)) {
    			sb.append(String.format("<b>Cc:</b> %s<br/>\n", cc));
    		}
    		if (!TextUtils.isEmpty(bcc)) {
    			sb.append(String.format("<b>Bcc:</b> %s<br/>\n", bcc));
    		}
    		sb.append(String.format("<b>Subject:</b> %s</i><br/>\n", embed.getSubject()));
    		sb.append(embed.bodyHtml);
    		note.bodyHtml = sb.toString();
    	}
    }

    private static void parseEntity(Note note, Entity msg, List<Message> embeddeds, LotusFileCache cache) throws IOException {
        // Multipart bodies are walked depth-first, so parts are processed, and bodies appended, in
        // document order.
        if (msg.getBody() instanceof MultipartImpl) {
            for (Entity part : ((MultipartImpl) msg.getBody()).getBodyParts()) {
            	parseEntity(note, part, embeddeds, cache);
            }
        } else if (msg.getMimeType().equalsIgnoreCase("text/plain")) {
            if (msg.getBody() instanceof TextBody) {
	            Reader reader = ((TextBody) msg.getBody()).getReader();
	            char[] buffer = new char[2048];
	            StringBuilder sb = new StringBuilder();
	            int read;
	            while ((read = reader.read(buffer)) != -1) {
	                sb.append(buffer, 0, read);
	            }
                // Several text/plain parts are joined back to back with no separator.
                note.bodyText += sb.toString();
            }
        } else if (msg.getMimeType().equalsIgnoreCase("text/html")) { 
            if (msg.getBody() instanceof TextBody) {
	            Reader reader = ((TextBody) msg.getBody()).getReader();
	            char[] buffer = new char[2048];
	            StringBuilder sb = new StringBuilder();
	            int read;
	            while ((read = reader.read(buffer)) != -1) {
	                sb.append(buffer, 0, read);
	            }
                note.bodyHtml += sb.toString();
            }
        } else if (msg.getMimeType().equalsIgnoreCase("application/json")) {
            String data;
            if (msg.getBody() instanceof BinaryBody) {
                InputStream in = ((BinaryBody) msg.getBody()).getInputStream();
                try {
                    byte[] buffer = new byte[2048];
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                    // Decodes the manifest bytes with the platform default charset.
                    data = new String(out.toByteArray());
                    out.close();
                } finally {
                    in.close();
                }
            } else if (msg.getBody() instanceof TextBody) {
	            Reader reader = ((TextBody) msg.getBody()).getReader();
	            try {
	                char[] buffer = new char[2048];
	                StringBuilder sb = new StringBuilder();
	                int read;
	                while ((read = reader.read(buffer)) != -1) {
	                    sb.append(buffer, 0, read);
	                }
	                data = sb.toString();
	            } finally {
	                reader.close();
	            }
            } else {
                data = null;
            }
            if (data != null) {
    			try {
    				// The manifest is a JSON object with an Attachments array; each entry has a
    				// Name and optionally DisplayName and Size.
    				JSONArray array = new JSONObject(data).getJSONArray("Attachments");
    				for (int i = 0; i < array.length(); i++) {
    					JSONObject att = array.getJSONObject(i);
                        String filename = att.getString("Name");
                        Attachment a = note.getAttachment(filename);
                        // An attachment already found under the same name is left as it is, so the
                        // manifest only adds entries not yet seen.
                        if (a == null) {
        					String originalFilename = att.optString("DisplayName");
        					long size;
                            size = att.optLong("Size", -1);
        					// With no dot, lastIndexOf gives -1 and the whole name is used as the
        					// extension, so "readme" is looked up as an extension and usually
        					// falls back to application/octet-stream.
        					String extension = filename == null ? null : filename.substring(filename.lastIndexOf(".") + 1);
        					String mime = extension == null ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
        					mime = mime == null ? "application/octet-stream" : mime;
        					String path = cache.getCachedFile(note.getUnid(), NoteTable.DOCUMENT_TYPE_NOTE, fileNameOf(filename));
        					// A file already in the cache overrides the manifest Size with its
        					// real length; otherwise the Size value, or -1, is kept.
        					if (path != null) {
                                File file = new File(Uri.parse(path).getPath());
        						size = file.length();
        					}
                            a = new Attachment(filename, originalFilename, mime, size, path);
                            if (note.attachments.indexOf(a) == -1) {
                                note.attachments.add(a);
                            }
                        }
    				}
    			} catch (JSONException e) {
    				// Any manifest that does not match the expected JSON shape fails the whole
    				// parse as an IOException.
    				throw new IOException("Invalid message format");
    			}                
            }
        } else if (msg.getMimeType().equalsIgnoreCase("message/rfc822") && msg.getBody() instanceof Message) {
            // Embedded messages are only collected here; appendAttachmentMessages merges them
            // after the walk.
            embeddeds.add((Message) msg.getBody());
        } else if (msg.getBody() instanceof BinaryBody) {
        	BinaryBody attach = (BinaryBody) msg.getBody();
        	String originalFilename = msg.getFilename();
        	String extension = originalFilename == null ? null : originalFilename.substring(originalFilename.lastIndexOf(".") + 1);
        	String mime = extension == null ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
        	// The MIME type guessed from the filename extension takes priority over the type
        	// declared on the part.
        	mime = mime == null ? msg.getMimeType() : mime;
            originalFilename = msg.getFilename();
            boolean inline = "inline".equalsIgnoreCase(msg.getDispositionType());
            String contentId = null;
            for (Field header : msg.getHeader()) {
                if (header.getName().equalsIgnoreCase("Content-Id")) {
                    contentId = Utils.parseContentId(header.getBody());
                    // A non-empty Content-Id marks the part inline even when its disposition says
                    // otherwise, so HTML can reference it.
                    if (!TextUtils.isEmpty(contentId)) {
                        inline = true;
                    }
                }
            }
            // A part with no filename is named after the current formatted date.
            String filename = originalFilename != null ? originalFilename : Utils.formatDate(new Date());
            String savedName = fileNameOf(filename);
            if (originalFilename == null && contentId != null) {
                MimeTypeMap mimeMap = MimeTypeMap.getSingleton();
                extension = mimeMap.getExtensionFromMimeType(mime);
                // Unnamed parts with a content id are saved under that id plus an extension from
                // the MIME type, for example id "img01" with image/png becomes "img01.png".
                savedName = fileNameOf(extension != null ? contentId + "." + extension : contentId);
            }
        	// The part is always written to the cache; the returned pair gives the file and its
        	// byte count, used as size and file URI.
        	Pair<File, Long> saved = cache.saveToFile(note.unid, NoteTable.DOCUMENT_TYPE_NOTE, savedName, attach.getInputStream());
            Attachment a = new Attachment(filename, null, mime, contentId, inline, saved.second, Uri.fromFile(saved.first).toString());
            int ind = note.attachments.indexOf(a);
            if (ind == -1) {
                note.attachments.add(a);
            } else {
                // An equal attachment found earlier is replaced in place, so the later part's data
                // wins while list order is kept.
                note.attachments.set(ind, a);
            }
    	}
    }

    private static String fileNameOf(String name) {
        // Keeps only the final path component, so "../x/a.txt" becomes "a.txt" and a name cannot
        // point outside the cache directory.
        String base = new File(name).getName();
        if (base.length() == 0 || ".".equals(base) || "..".equals(base)) {
            // Names that would be empty or refer to a directory are rewritten: "" becomes "_", "."
            // becomes "__" and ".." becomes "___".
            return "_" + base.replace('.', '_');
        }
        return base;
    }

    public static Note build(Cursor c) {
        Note note = new Note();
        // Every column is required; getColumnIndexOrThrow throws IllegalArgumentException if one
        // is missing from the projection.
        note.dbId = c.getLong(c.getColumnIndexOrThrow("_id"));
        note.unid = c.getString(c.getColumnIndexOrThrow("unid"));
        note.subject = c.getString(c.getColumnIndexOrThrow("data1"));
        note.entryDate = c.getString(c.getColumnIndexOrThrow("data2"));
        // The modified column holds epoch milliseconds; a zero value yields the 1970 epoch, not
        // null.
        Date modified = new Date(c.getLong(c.getColumnIndexOrThrow("modified")));
        note.modified = modified;
        note.categories = c.getString(c.getColumnIndexOrThrow("data3"));
        note.hasAttachments = c.getInt(c.getColumnIndexOrThrow("data4")) != 0;
        // The column stores unread, so 0 means read.
        note.readed = c.getInt(c.getColumnIndexOrThrow("unreaded")) == 0;
        note.signed = c.getInt(c.getColumnIndexOrThrow("signed")) != 0;
        note.encrypted = c.getInt(c.getColumnIndexOrThrow("encrypted")) != 0;
        note.bodyAbstract = c.getString(c.getColumnIndexOrThrow("data5"));
        note.bodyText = c.getString(c.getColumnIndexOrThrow("data6"));
        note.bodyHtml = c.getString(c.getColumnIndexOrThrow("data7"));
        return note;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Note && unid.equals(((Note) o).unid);
    }

    @Override
    public int compareTo(CategoryItem another) {
        // Orders by position ascending, with a negative result when this item comes first.
        return this.getPosition() - another.getPosition();
    }

}
