/*
 * Holds one mail message's headers, address lists, bodies, flags and attachments, and builds it
 * from one of three sources: a parsed MIME Message, a JSON record or a database Cursor row. The
 * MIME path reads custom X-IW headers, then walks the entity tree recursively. Text and HTML parts
 * go into the bodies, an application/json part gives attachment metadata, binary parts are saved
 * as cached files, and embedded rfc822 messages are set aside. Those embedded messages are then
 * built recursively; each one's quoted header block and body are appended to the parent's bodies
 * and its attachments merged in. Address getters join the parsed lists back into strings, and
 * instances sort newest first.
 */
package com.dalvavik.mynotes.data.data;

import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Pair;
import android.webkit.MimeTypeMap;

import com.dalvavik.mynotes.data.cache.LotusFileCache;
import com.dalvavik.mynotes.data.provider.table.MailTable;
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
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.james.mime4j.dom.BinaryBody;
import org.apache.james.mime4j.dom.Entity;
import org.apache.james.mime4j.dom.Message;
import org.apache.james.mime4j.dom.TextBody;
import org.apache.james.mime4j.dom.field.MailboxField;
import org.apache.james.mime4j.dom.field.MailboxListField;
import org.apache.james.mime4j.field.address.LenientAddressBuilder;
import org.apache.james.mime4j.message.MultipartImpl;
import org.apache.james.mime4j.stream.Field;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MailDetails implements Serializable, Comparable<MailDetails> {
    /**
     * Local database row id, read from the _id column in build(Cursor); equals and hashCode fall
     * back to it when unid is missing.
     */
    public long dbId;
    protected String unid;
    protected String inReplyTo;
    protected List<String> referencesList;
    protected String references;
    protected String messageId;
    protected List<MailAddress> fromList;
    protected List<MailAddress> toList;
    protected List<MailAddress> ccList;
    protected List<MailAddress> bccList;
    protected List<MailAddress> senderList;
    protected List<MailAddress> replyToList;
    protected String from;
    protected String to;
    private String cc;
    private String bcc;
    protected String sender;
    private String replyTo;
    protected String bodyAbstract;
    protected String bodyText;
    protected String bodyHtml;
    protected String subject;
    protected Date postedDate;
    /**
     * True means read: the MIME path clears it only when X-IW-IsUnread is 1, and the cursor path
     * only when the unreaded column is non-zero.
     */
    protected boolean readed;
    protected boolean hasAttachment;
    protected int priority;
    protected int followUp;
    protected int respIcon;
    /**
     * Every parsed attachment, inline parts included; getAttachmentsList and getInlineAttachments
     * return filtered views of it, and addAttachment replaces an equal element rather than adding
     * a second one.
     */
    protected List<Attachment> attachments;
    private boolean encrypted = false;
    private boolean signed = false;
    private boolean isDraft = false;
    
    /**
     * Invitation fields come from the X-IW-IsInvitation, X-IW-AttendeeType and
     * X-IW-ChairEventUpdate headers, the IsInvitee, AttendeeType and ChairEventUpdate JSON keys,
     * or cursor columns data21 to data23.
     */
    private boolean isCalendarInvite = false;
    private String attendeeType;
    private String chairEventUpdate;

    /**
     * Starts with an empty attachment list so the lookup and filter methods can iterate without a
     * null check; the address and reference lists stay null until a setter or build method fills
     * them.
     */
    public MailDetails(){
        attachments = new ArrayList<Attachment>();
    }

    public Date getPostedDate() {
        return postedDate;
    }
    public void setPostedDate(Date postedDate) {
        this.postedDate = postedDate;
    }

    public String getSubject() {
        return subject;
    }
    public String getUnid(){
        return unid;
    }
    public void setUnid(String unid){
        this.unid = unid;
    }

    public List<MailAddress> getFromList() {
        return fromList;
    }

    /**
     * Joins each address's toString with a comma and a space, giving an empty string when the list
     * is null or empty; getSender, getTo, getCc and getBcc follow the same scheme.
     */
    public String getFrom(){
        StringBuilder sb = new StringBuilder();
        if(fromList != null) {
	        for (MailAddress addr : fromList) {
	            if (sb.length() != 0) {
	                sb.append(", ");
	            }
	            sb.append(addr.toString());
	        }
        }
        return sb.toString();
    }
    
    /**
     * Parses the raw header value with mime4j's lenient address parser and converts the result to
     * MailAddress objects; the string setters for from, to, cc, bcc and reply-to do the same for
     * their own lists.
     */
    public void setSender(String sender) {
        this.senderList = Utils.convertMailAddressList(LenientAddressBuilder.DEFAULT.parseAddressList(sender));
    }

    public List<MailAddress> getSenderList() {
        return senderList;
    }

    public String getSender(){
        StringBuilder sb = new StringBuilder();
        if(senderList != null) {
	        for (MailAddress addr : senderList) {
	            if (sb.length() != 0) {
	                sb.append(", ");
	            }
	            sb.append(addr.toString());
	        }
        }
        return sb.toString();
    }

    public void setFrom(String from) {
        this.fromList = Utils.convertMailAddressList(LenientAddressBuilder.DEFAULT.parseAddressList(from));
    }

    public List<MailAddress> getToList() {
        return toList;
    }

    public String getTo(){
        StringBuilder sb = new StringBuilder();
        if(toList != null) {
	        for (MailAddress addr : toList) {
	            if (sb.length() != 0) {
	                sb.append(", ");
	            }
	            sb.append(addr.toString());
	        }
        }
        return sb.toString();
    }

    public void setTo(String to) {
        this.toList = Utils.convertMailAddressList(LenientAddressBuilder.DEFAULT.parseAddressList(to));
    }

    public String getInReplyTo() {
        return inReplyTo;
    }
    public List<String> getReferencesList() {
        return referencesList;
    }
    /**
     * Joins the ids with a bare comma, the same separator setReferences splits on, so a value read
     * here can be passed back there.
     */
    public String getReferences() {
    	StringBuilder sb = new StringBuilder();
    	if(referencesList != null){
	    	for(String refId : referencesList){
	    		 if (sb.length() != 0) {
	                 sb.append(",");
	             }
	    		 sb.append(refId);
	    	}
    	}
    	return sb.toString();
    }
    /**
     * Null or empty input yields an empty list; otherwise the string is split on commas without
     * trimming, and the list from Arrays.asList is fixed-size, so adding to or removing from it
     * later throws UnsupportedOperationException.
     */
    public void setReferences(String referencesIn) {
    	if (TextUtils.isEmpty(referencesIn)) {
    		referencesList = new ArrayList<String>();
    	} else {
    		referencesList = Arrays.asList(referencesIn.split(","));
    	}
    }

    public boolean isReaded() {
        return readed;
    }
    public void setReaded(boolean readed){
        this.readed = readed;
    }
    public int getPriority() {
        return priority;
    }
    public int getFollowUp() {
        return followUp;
    }
    public void setFollowUp(int followUp){
    	this.followUp = followUp;
    }
    public int getRespIcon(){
        return respIcon;
    }
    public void setRespIcon(int respIcon){
    	this.respIcon = respIcon;
    }
    public boolean hasAttachment() {
        return hasAttachment;
    }
    public void setHasAttachment(boolean has){
    	this.hasAttachment = has;
    }
    public List<MailAddress> getBccList() {
        return bccList;
    }
    
    public String getBcc(){
    	StringBuilder sb = new StringBuilder();
    	if(bccList != null){
	    	for (MailAddress addr : bccList) {
	            if (sb.length() != 0) {
	                sb.append(", ");
	            }
	            sb.append(addr.toString());
	        }
    	}
        return sb.toString();
    }
    
    public void setBcc(String bcc) {
        this.bccList = Utils.convertMailAddressList(LenientAddressBuilder.DEFAULT.parseAddressList(bcc));
    }
    public List<MailAddress> getCcList() {
        return ccList;
    }
    
    public String getCc(){
    	StringBuilder sb = new StringBuilder();
    	if(ccList != null){
	    	for (MailAddress addr : ccList) {
	            if (sb.length() != 0) {
	                sb.append(", ");
	            }
	            sb.append(addr.toString());
	        }
    	}
        return sb.toString();
    }
    
    public void setCc(String cc) {
        this.ccList = Utils.convertMailAddressList(LenientAddressBuilder.DEFAULT.parseAddressList(cc));
    }
    public List<MailAddress> getReplyToList() {
        return replyToList;
    }
    
    /**
     * Unlike the other address getters, this one joins with a bare comma and no space.
     */
    public String getReplyTo(){
    	StringBuilder sb = new StringBuilder();
    	if(replyToList != null){
	    	for (MailAddress addr : replyToList) {
	            if (sb.length() != 0) {
	                sb.append(",");
	            }
	            sb.append(addr.toString());
	        }
    	}
        return sb.toString();
    }
    
    public void setReplyTo(String replyTo) {
        this.replyToList = Utils.convertMailAddressList(LenientAddressBuilder.DEFAULT.parseAddressList(replyTo));
    }

    public String getMessageId() {
        return messageId;
    }
    public String getBodyText(){
        return bodyText;
    }
    public String getBodyHtml(){
        return bodyHtml;
    }

    /**
     * Linear search for an exact filename match, returning the first hit or null; the argument is
     * the receiver of equals, so it must not be null. parseEntity uses it to skip JSON metadata
     * entries already present.
     */
    public Attachment getAttachment(String filename){
        for(Attachment attach : attachments){
            if(filename.equals(attach.getFilename())){
                return attach;
            }
        }
        return null;
    }
    
    /**
     * Same linear search keyed on content id; returns null when nothing matches.
     */
    public Attachment getAttachmentDyCid(String contentId){
        for(Attachment attach : attachments){
            if(contentId.equals(attach.getContentId())){
                return attach;
            }
        }
        return null;
    }
    
    /**
     * Returns a new sorted list of every attachment that is not inline, plus inline images larger
     * than 10240 bytes: an inline 4096-byte image is dropped while a 51200-byte one stays. Entries
     * whose filename is null or blank are always left out, and sorting uses Attachment's own
     * ordering.
     */
    public List<Attachment> getAttachmentsList(){
    	List<Attachment> list = new ArrayList<Attachment>();
    	for(Attachment attach : attachments){
            if (!attach.isInline() || (attach.getMimeType().toLowerCase().startsWith("image/") && attach.getSize() > 10240)) {
                if (attach.getFilename() != null && attach.getFilename().trim().length() > 0) {
                    list.add(attach);
                }
            }
        }
    	Collections.sort(list);
    	return list;
    }
    
    /**
     * Returns attachments that have both a content id and a file URI, in the order of the backing
     * list.
     */
    public List<Attachment> getInlineAttachments(){
    	List<Attachment> list = new ArrayList<Attachment>();
    	for(Attachment attach : attachments){
            if (attach.getContentId() != null && attach.getFileUri() != null) {
            	list.add(attach);
            }
        }
    	return list;
    }
    /**
     * Returns a copy, so callers can change the result without touching this mail's list.
     */
    public List<Attachment> getAllAttachments(){
    	return new ArrayList<Attachment>(attachments);
    }
    
    /**
     * Removing first means an element equal to attach under Attachment.equals is dropped and the
     * new one is appended at the end, instead of a duplicate being added.
     */
    public void addAttachment(Attachment attach){
    	attachments.remove(attach);
    	attachments.add(attach);
    }

    /**
     * Stores the given list itself, not a copy, so later changes made by the caller show up here.
     */
    public void setAttachments(List<Attachment> lst){
    	this.attachments = lst;
    }

	/**
	 * Never returns null, so callers can use the result without a null check.
	 */
	public String getBodyAbstract() {
		if(bodyAbstract != null){
			return bodyAbstract;
		}else{
			return "";
		}
	}

	public void setBodyAbstract(String bodyAbstract) {
		this.bodyAbstract = bodyAbstract;
	}

	public void setTo(List<MailAddress> toList) {
		this.toList = toList;
	}

	public void setBcc(List<MailAddress> bccList) {
		this.bccList = bccList;
	}

	public void setCc(List<MailAddress> ccList) {
		this.ccList = ccList;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public void setBodyText(String bodyText) {
		this.bodyText = bodyText;
	}

	public void setBodyHtml(String bodyHtml) {
		this.bodyHtml = bodyHtml;
	}
	
	public boolean isEncrypted() {
		return encrypted;
	}
	public void setEncrypted(boolean encrypted) {
		this.encrypted = encrypted;
	}
	public boolean isSigned() {
		return signed;
	}
	public void setSigned(boolean signed) {
		this.signed = signed;
	}
	public boolean isDraft() {
		return isDraft;
	}
	public void setDraft(boolean isDraft) {
		this.isDraft = isDraft;
	}
	public boolean isCalendarInvite() {
		return isCalendarInvite;
	}
	public String getAttendeeType() {
		return attendeeType;
	}
	public String getChairEventUpdate() {
		return chairEventUpdate;
	}
	
	/**
	 * Builds a mail from a parsed MIME message. Standard headers fill the address lists, subject,
	 * date and message id, and the header loop then applies the X-IW flags and threading headers.
	 * The bodies start as empty strings so parseEntity can append to them, and are turned back
	 * into null at the end when nothing was collected.
	 */
	public static MailDetails build(String unid, Message message, LotusFileCache fileCache) throws IOException{
		final MailDetails mail = new MailDetails();
		mail.postedDate = message.getDate();
		mail.bodyAbstract = null;
		mail.subject = message.getSubject();
        message.getFrom();
        mail.fromList = Utils.convertMailAddressList(message.getFrom());
        mail.toList = Utils.convertMailAddressList(message.getTo());
        mail.bccList = Utils.convertMailAddressList(message.getBcc());
        mail.ccList = Utils.convertMailAddressList(message.getCc());
		mail.unid = unid;
		mail.messageId = message.getMessageId();
		mail.replyToList = Utils.convertMailAddressList(message.getReplyTo());
		// Defaults used when the matching X-IW headers are absent: read, with zero priority,
		// follow-up and response icon.
		mail.readed = true;
		mail.priority = 0;
		mail.followUp = 0;
		mail.respIcon = 0;
		mail.bodyText = "";
		mail.bodyHtml = "";
		for (final Field field : message.getHeader()) {
			if(field.getName().equalsIgnoreCase("X-IW-IsUnread")){
				// Only the exact value 1 after trimming marks the mail unread; any other value
				// keeps it read.
				mail.readed = !"1".equals(field.getBody().trim());
			}else
			if(field.getName().equalsIgnoreCase("X-IW-FollowUp")){
				// Integer.valueOf throws NumberFormatException on a non-numeric value, which
				// aborts the whole build; the same holds for the importance and response icon
				// headers below.
				mail.followUp = Integer.valueOf(field.getBody().trim());
			}else
			if(field.getName().equalsIgnoreCase("X-IW-Importance")){
				mail.priority = Integer.valueOf(field.getBody().trim());
			}else
			if(field.getName().equalsIgnoreCase("X-IW-RespIcon")){
				mail.respIcon = Integer.valueOf(field.getBody().trim());
			}else
			if(field.getName().equalsIgnoreCase("In-Reply-To")){
				mail.inReplyTo = field.getBody();
			}else
			if(field.getName().equalsIgnoreCase("References")){
				// Keeps only the angle-bracketed ids, dropping whitespace and folding between
				// them.
				mail.referencesList = parseReferences(field.getBody());
			}else
			if(field.getName().equalsIgnoreCase("Sender")){
				// The field may be either a mailbox list or a single mailbox field, so both are
				// handled; any other field type leaves senderList unset.
				if(field instanceof MailboxListField){
					mail.senderList = Utils.convertMailAddressList(((MailboxListField)field).getMailboxList());
				}else
				if(field instanceof MailboxField){
					mail.senderList = Arrays.asList(Utils.createMailAddress(((MailboxField)field).getMailbox()));
				}
			}else
			if(field.getName().equalsIgnoreCase("X-IW-Signed")){
				// Compared case-insensitively after trimming, so True or TRUE count, while yes or
				// 1 do not; the encrypted and invitation flags work the same way.
				mail.signed = "true".equalsIgnoreCase(field.getBody().trim());
			} else
			if(field.getName().equalsIgnoreCase("X-IW-Encrypted")){
				mail.encrypted = "true".equalsIgnoreCase(field.getBody().trim());
			} else
			if(field.getName().equalsIgnoreCase("X-IW-IsInvitation")){
				mail.isCalendarInvite = "true".equalsIgnoreCase(field.getBody().trim());
			} else
			if(field.getName().equalsIgnoreCase("X-IW-AttendeeType")){
				mail.attendeeType = field.getBody().trim();
			} else
			if(field.getName().equalsIgnoreCase("X-IW-ChairEventUpdate")){
				mail.chairEventUpdate = field.getBody().trim();
			}
		}
		// Attachments are reset here, then parseEntity fills them and collects embedded messages
		// into lst; appending those messages has to come after, so their quoted text follows the
		// main body.
		mail.attachments = new ArrayList<Attachment>();
		final List<Message> lst = new ArrayList<Message>();
		parseEntity(mail, message, lst, fileCache);
		appendAttachmentMessages(mail, lst, fileCache);
		// Empty bodies become null, which is why appendAttachmentMessages checks a child's bodies
		// for null before appending them.
		if(TextUtils.isEmpty(mail.bodyText)){
			mail.bodyText = null;
		}
		if(TextUtils.isEmpty(mail.bodyHtml)){
			mail.bodyHtml = null;
		}
		return mail;
	}

    /**
     * Builds each attached message recursively with the parent's unid, so its parts are cached
     * under the parent. It then adds the child's attachments to the parent and appends a quoted
     * header block plus the child's body to both the text and the HTML body.
     */
    private static void appendAttachmentMessages(MailDetails mail, List<Message> messages, LotusFileCache fileCache) throws IOException{
    	// undated messages go first, the rest by date
    	Collections.sort(messages, new Comparator<Message>() {
			@Override
			public int compare(Message obj1, Message obj2) {
				final Date d1 = obj1.getDate();
				final Date d2 = obj2.getDate();
				if(d1 != null && d2 != null){
					return d1.compareTo(d2);
				}else if(d1 != null){
					return 1;
				}else if(d2 != null){
					return -1;
				}else
					return 0;
			}
		});
    	for(Message msg : messages){
    		final MailDetails childMail = build(mail.getUnid(), msg, fileCache);
    		mail.attachments.addAll(childMail.attachments);
    		// When the child has a Sender, the heading names the Sender and a Sent by line carries
    		// the From list; without one, the heading uses From and that line is left out.
    		String fromStr = childMail.getSender();
    		boolean showFrom = true;
    		if(TextUtils.isEmpty(fromStr)){
    			showFrom = false;
    			fromStr = childMail.getFrom();
    		}
    		// Uses FULL date and time style in the English locale whatever the device locale is;
    		// an undated child leaves the part after on empty.
    		final String whenStr = childMail.getPostedDate() != null ? DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL, Locale.ENGLISH).format(childMail.getPostedDate()) : "";
    		
    		// mail.bodyText is still a non-null string here, because build turns empty bodies into
    		// null only after this method returns; a null would make the StringBuilder constructor
    		// throw.
    		final StringBuilder bodyText = new StringBuilder(mail.bodyText);
    		// For a child whose From list prints as X and has no Sender, the block starts with a
    		// newline and the line ----- Message from X on the date -----, followed by To, any Cc
    		// and Bcc, Subject and the child's text.
    		bodyText.append(String.format("\n----- Message from %s on %s -----\n", fromStr, whenStr));
    		if(showFrom){
    			bodyText.append("Sent by: ").append(childMail.getFrom()).append("\n");
    		}
    		bodyText.append("To: ").append(childMail.getTo()).append("\n");
    		// cc and bcc are computed once and reused for the HTML block; when empty they add no
    		// line to either body.
    		final String cc = childMail.getCc();
    		if(!TextUtils.isEmpty(cc)){
    			bodyText.append("Cc: ").append(cc).append("\n");
    		}
    		final String bcc = childMail.getBcc();
    		if(!TextUtils.isEmpty(bcc)){
    			bodyText.append("Bcc: ").append(bcc).append("\n");
    		}
    		bodyText.append("Subject: ").append(childMail.getSubject()).append("\n");
    		bodyText.append(childMail.bodyText != null ? childMail.bodyText : "");
    		mail.bodyText = bodyText.toString();
    		
    		// The HTML block mirrors the text block, wrapped in italics with br line breaks and
    		// bold labels.
    		final StringBuilder bodyHtml = new StringBuilder(mail.bodyHtml);
    		bodyHtml.append(String.format("<br/>\n<i>----- Message from %s on %s -----<br/>\n", fromStr, whenStr));
    		if(showFrom){
    			bodyHtml.append("<b>Sent by:</b> ").append(childMail.getFrom()).append("<br/>\n");
    		}
    		bodyHtml.append("<b>To:</b> ").append(childMail.getTo()).append("<br/>\n");
    		if(!TextUtils.isEmpty(cc)){
    			bodyHtml.append("<b>Cc:</b> ").append(cc).append("<br/>\n");
    		}
    		if(!TextUtils.isEmpty(bcc)){
    			bodyHtml.append("<b>Bcc:</b> ").append(bcc).append("<br/>\n");
    		}
    		bodyHtml.append("<b>Subject:</b> ").append(childMail.getSubject()).append("</i><br/>\n");
    		bodyHtml.append(childMail.bodyHtml != null ? childMail.bodyHtml : "");
    		mail.bodyHtml = bodyHtml.toString();
    	}
    }
    
	/**
	 * Walks the MIME tree depth first: multipart bodies recurse into each part in order, and each
	 * leaf is handled by its MIME type. Text and HTML parts are appended to the bodies, so several
	 * such parts are concatenated. An application/json part supplies attachment metadata, rfc822
	 * parts are queued in attachedMessages, and any other leaf with a binary body is saved through
	 * fileCache as an attachment.
	 */
	private static void parseEntity(MailDetails msg, Entity entity, List<Message> attachedMessages, LotusFileCache fileCache) throws IOException {
        if (entity.getBody() instanceof MultipartImpl) {
        	MultipartImpl mp = (MultipartImpl)entity.getBody();
			for(Entity bp : mp.getBodyParts()){
				parseEntity(msg, bp, attachedMessages, fileCache);
			}
        } else {
        	if(entity.getMimeType().equalsIgnoreCase("text/plain")){
        		if(entity.getBody() instanceof TextBody){
        			// Reads the decoded text in 2048-character chunks until read returns -1.
        			final Reader rd = ((TextBody)entity.getBody()).getReader();
        			final char[] buf = new char[2048];
        			final StringBuilder sb = new StringBuilder();
        			while(true){
        				final int l = rd.read(buf);
        				if(l == -1) break;
        				sb.append(buf, 0, l);
        			}
        			msg.bodyText += sb.toString();
        		}
        	} else if(entity.getMimeType().equalsIgnoreCase("text/html")){
        		if(entity.getBody() instanceof TextBody){
        			final Reader rd = ((TextBody)entity.getBody()).getReader();
        			final char[] buf = new char[2048];
        			final StringBuilder sb = new StringBuilder();
        			while(true){
        				final int l = rd.read(buf);
        				if(l == -1) break;
        				sb.append(buf, 0, l);
        			}
        			msg.bodyHtml += sb.toString();
        		}
        	} else if(entity.getMimeType().equalsIgnoreCase("application/json")){
        		// The metadata part may arrive as a binary or a text body, so both are read into
        		// one string.
        		String strJson = null;
        		if(entity.getBody() instanceof BinaryBody){
	        		final InputStream in = ((BinaryBody)entity.getBody()).getInputStream();
	        		try{
		        		final byte[] buf = new byte[2048];
		        		final ByteArrayOutputStream os = new ByteArrayOutputStream();
		        		while(true){
		        			final int l = in.read(buf);
		        			if(l == -1) break;
		        			os.write(buf, 0, l);
		        		}
		        		// Bytes are decoded with the platform default charset.
		        		strJson = new String(os.toByteArray());
		        		os.close();
	        		}finally{
	        			in.close();
	        		}
        		}else if(entity.getBody() instanceof TextBody){
        			final Reader rd = ((TextBody)entity.getBody()).getReader();
        			try {
	        			final char[] buf = new char[2048];
	        			final StringBuilder sb = new StringBuilder();
	        			while(true){
	        				final int l = rd.read(buf);
	        				if(l == -1) break;
	        				sb.append(buf, 0, l);
	        			}
	        			strJson = sb.toString();
        			} finally {
        				rd.close();
        			}
        		}
        		if(strJson != null){
	        		try {
	        			// Expects an object with an Attachments array, each entry needing a Name
	        			// while DisplayName and Size are optional; a missing array or Name, or
	        			// malformed JSON, ends up as the IOException below.
	        			final JSONObject json = new JSONObject(strJson);
	        			final JSONArray arrayAttach = json.getJSONArray("Attachments");
	        			for(int i = 0; i < arrayAttach.length(); i++){
	        				final JSONObject jsonAttach = arrayAttach.getJSONObject(i);
	        				final String name = jsonAttach.getString("Name");
	        				// Entries whose Name already matches an attachment filename are
	        				// skipped.
	        				Attachment attach = msg.getAttachment(name);
	        				if(attach == null){
		        				final String disName = jsonAttach.optString("DisplayName");
		        				final long size = jsonAttach.optLong("Size", -1);
		        				// Takes the text after the last dot; a name without a dot yields
		        				// the whole name, since lastIndexOf returns -1. For example
		        				// report.PDF gives PDF, which is looked up as pdf.
		        				final String nameAndExt = name != null ? name.substring(name.lastIndexOf(".") + 1) : null;
		        				final String mime = nameAndExt != null ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(nameAndExt.toLowerCase()) : null;
		        				// The value passed to Attachment here is a MIME type, falling back
		        				// to application/octet-stream when the extension is unknown.
		        				final String filename = mime != null ? mime : "application/octet-stream";
		        				// If the file is already cached for this mail, its URI is used and
		        				// its length on disk overrides the JSON Size; otherwise the size
		        				// is Size, or -1 when absent, and the URI stays null.
		        				final String fileUri = fileCache.getCachedFile(msg.getUnid(), MailTable.DOCUMENT_TYPE_MAIL, toCacheFileName(name));
		        				final long fileSize = fileUri != null ? (new File(Uri.parse(fileUri).getPath())).length() : size;
		        				attach = new Attachment(name, disName, filename, fileSize, fileUri);
		        				final int idx = msg.attachments.indexOf(attach);
		        				if(idx == -1){
		        					msg.attachments.add(attach);
		        				}
	        				}
	        			}
	        		} catch (JSONException e) {
	        			throw new IOException("Invalid message format");
					}
        		}
        	} else if(entity.getMimeType().equalsIgnoreCase("message/rfc822") && (entity.getBody() instanceof Message)){
        		// Queued rather than parsed now, so build can sort embedded messages and append
        		// them after the outer body is complete.
        		attachedMessages.add((Message)entity.getBody());
        	} else {
        		if(entity.getBody() instanceof BinaryBody){
        			final BinaryBody body = (BinaryBody)entity.getBody();
        			// Prefers the MIME type implied by the filename extension over the declared
        			// Content-Type; with no filename, or an unknown extension, the declared type
        			// is kept.
        			final String nameAndExt = entity.getFilename() != null ? entity.getFilename().substring(entity.getFilename().lastIndexOf(".") + 1) : null;
        			final String mime = nameAndExt != null ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(nameAndExt.toLowerCase()) : null;
        			final String filename = mime != null ? mime : entity.getMimeType();
        			String disName = entity.getFilename();
        			// A part counts as inline if its disposition says so or if it carries a
        			// non-empty Content-Id, even when its disposition is attachment.
        			boolean inline = "inline".equalsIgnoreCase(entity.getDispositionType());
        			String contentId = null;
        			for(Field field : entity.getHeader()){
        				if(field.getName().equalsIgnoreCase("Content-Id")){
        					contentId = Utils.parseContentId(field.getBody());
        					if(!TextUtils.isEmpty(contentId)){
        						inline = true;
        					}
        				} 
        			}
        			// A part without a filename gets the current formatted date as its display
        			// name.
        			if(disName == null){
        				disName = Utils.formatDate(new Date());
        			}
        			String cacheName = disName;
        			// A nameless part with a content id is cached under the id plus its MIME
        			// type's extension, so id img1 with type image/png becomes img1.png; when no
        			// extension is known, the bare id is used.
        			if(entity.getFilename() == null && contentId != null){
        				final String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(filename);
        				if(ext != null){
        					cacheName = contentId + "." + ext;
        				}else{
        					cacheName = contentId;
        				}
        			}
        			// saveToFile writes the stream and returns the file together with its size;
        			// toCacheFileName cuts the name down to its last path segment first.
        			final Pair<File, Long> fileCached = fileCache.saveToFile(msg.getUnid(), MailTable.DOCUMENT_TYPE_MAIL, toCacheFileName(cacheName), body.getInputStream());
        			final long fileSize = fileCached.second.longValue();
        			final Attachment attach = new Attachment(disName, null, filename, contentId, inline, fileSize, Uri.fromFile(fileCached.first).toString());
        			// An equal attachment already in the list is replaced in place, keeping its
        			// position; otherwise the new one is appended.
        			final int idx = msg.attachments.indexOf(attach);
        			if(idx == -1){
        				msg.attachments.add(attach);
        			}else{
        				msg.attachments.set(idx, attach);
        			}
        		}
        	}
        }
	}


	/**
	 * Builds a summary mail from a JSON record. PostedDate, Unid and MessageID are required and
	 * throw JSONException when missing, and a date that Utils.parseDate rejects is rethrown as
	 * JSONException too. Cc, Bcc and Reply-To become empty lists, while the text and HTML bodies
	 * are left null.
	 */
	public static MailDetails build(JSONObject json) throws JSONException {

		final MailDetails mail = new MailDetails();
		try {
			mail.postedDate = Utils.parseDate(json.getString("PostedDate"));
		} catch (ParseException e) {
			throw new JSONException("invalid date format");
		}
		mail.bodyAbstract = json.optString("BodyAbstract", null);
		mail.subject = json.optString("Subject", null);
		mail.unid = json.getString("Unid");
		mail.fromList = Utils.convertMailAddressList( json.optString("From", "") );
		mail.toList = Utils.convertMailAddressList( json.optString("To", "") );
		mail.senderList = Utils.convertMailAddressList( json.optString("Sender", "") );
		mail.ccList = new ArrayList<MailAddress>();
		mail.bccList = new ArrayList<MailAddress>();
		mail.replyToList = new ArrayList<MailAddress>();
		mail.messageId = json.getString("MessageID");
		mail.inReplyTo = json.optString("InReplyTo", null);
		mail.referencesList = parseReferences(json.optString("References", ""));
		// Read unless UnRead is exactly 1; Att follows the same 1 convention for hasAttachment.
		mail.readed = !"1".equals(json.optString("UnRead", null));
		mail.priority = json.optInt("Priority", 0);
		mail.followUp = json.optInt("FollowUp", 0);
		mail.respIcon = json.optInt("RespIcon", 0);
		mail.hasAttachment = "1".equals(json.optString("Att", null));
		mail.isCalendarInvite = json.optBoolean("IsInvitee", false);
		// The one-argument optString returns an empty string, not null, when the key is absent.
		mail.attendeeType = json.optString("AttendeeType");
		mail.chairEventUpdate = json.optString("ChairEventUpdate");
		return mail;
	}
	
	/**
	 * Builds a mail from the row the cursor is positioned on, mapping the generic dataN columns to
	 * fields as read below; a missing column makes getColumnIndexOrThrow throw
	 * IllegalArgumentException.
	 */
	public static MailDetails build(Cursor cur){
		final MailDetails mail = new MailDetails();
		mail.dbId = cur.getLong(cur.getColumnIndexOrThrow("_id"));
		mail.unid = cur.getString(cur.getColumnIndexOrThrow("unid"));
		mail.subject = cur.getString(cur.getColumnIndexOrThrow("data1"));
		// The modified column is taken as milliseconds since the epoch.
		mail.postedDate = new Date(cur.getLong(cur.getColumnIndexOrThrow("modified")));
		mail.hasAttachment = cur.getInt(cur.getColumnIndexOrThrow("data4")) != 0;
		// Read when the unreaded column is 0.
		mail.readed = cur.getInt(cur.getColumnIndexOrThrow("unreaded")) == 0;
		mail.signed = cur.getInt(cur.getColumnIndexOrThrow("signed")) != 0;
		mail.encrypted = cur.getInt(cur.getColumnIndexOrThrow("encrypted")) != 0;
		mail.bodyAbstract = cur.getString(cur.getColumnIndexOrThrow("data5"));
		mail.bodyText = cur.getString(cur.getColumnIndexOrThrow("data6"));
		mail.bodyHtml = cur.getString(cur.getColumnIndexOrThrow("data7"));
		mail.senderList = Utils.convertMailAddressList(cur.getString(cur.getColumnIndexOrThrow("data8")));
		mail.fromList = Utils.convertMailAddressList(cur.getString(cur.getColumnIndexOrThrow("data9")));
		mail.toList = Utils.convertMailAddressList(cur.getString(cur.getColumnIndexOrThrow("data10")));
		mail.inReplyTo = cur.getString(cur.getColumnIndexOrThrow("data11"));
		// Cc, Bcc and Reply-To stay null when the column is null or converts to null, unlike the
		// JSON path, which uses empty lists.
		final String cc = cur.getString(cur.getColumnIndexOrThrow("data12"));
		if(cc != null){
			final List<MailAddress> lstCc = Utils.convertMailAddressList(cc); 
			if(lstCc != null){
				mail.ccList = lstCc;
			}
		}
		final String bcc = cur.getString(cur.getColumnIndexOrThrow("data13"));
		if(bcc != null){
			final List<MailAddress> lstBcc = Utils.convertMailAddressList(bcc); 
			if(lstBcc != null){
				mail.bccList = lstBcc;
			}
		}
		final String replyTo = cur.getString(cur.getColumnIndexOrThrow("data14"));
		if(replyTo != null){
			final List<MailAddress> lstReplyTo = Utils.convertMailAddressList(replyTo); 
			if(lstReplyTo != null){
				mail.replyToList = lstReplyTo;
			}
		}
		mail.messageId = cur.getString(cur.getColumnIndexOrThrow("data15"));
		// Same split as setReferences: null or empty gives an empty list, otherwise a fixed-size
		// list split on commas.
		final String referencesStr = cur.getString(cur.getColumnIndexOrThrow("data16"));
		if (TextUtils.isEmpty(referencesStr)) {
			mail.referencesList = new ArrayList<String>();
		} else {
			mail.referencesList = Arrays.asList(referencesStr.split(","));
		}
		mail.priority = cur.getInt(cur.getColumnIndexOrThrow("data17"));
		mail.followUp = cur.getInt(cur.getColumnIndexOrThrow("data18"));
		mail.respIcon = cur.getInt(cur.getColumnIndexOrThrow("data19"));
		mail.isDraft = cur.getInt(cur.getColumnIndexOrThrow("data20")) != 0;
		mail.isCalendarInvite = cur.getInt(cur.getColumnIndexOrThrow("data21")) != 0;
		mail.attendeeType = cur.getString(cur.getColumnIndexOrThrow("data22"));
		mail.chairEventUpdate = cur.getString(cur.getColumnIndexOrThrow("data23"));
		return mail;
	}
	
	
    /**
     * Keeps only the part after the last forward or back slash, so ../dir\a.txt becomes a.txt. An
     * empty result, . or .. is replaced by the current formatted date, and null stays null.
     */
    private static String toCacheFileName(String name) {
        if (name == null) {
            return null;
        }
        final String base = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
        if (base.length() == 0 || ".".equals(base) || "..".equals(base)) {
            return Utils.formatDate(new Date());
        }
        return base;
    }

    /**
     * Collects every angle-bracketed token in order and ignores the text between them, so <a1> x
     * <b2> gives [<a1>, <b2>]; a string without brackets gives an empty list.
     */
    protected static List<String> parseReferences(String referencesStr) {
    	List<String> result = new ArrayList<String>();
        Matcher m = Pattern.compile("<[^>]+>").matcher(referencesStr);
        while (m.find()) {
            result.add(m.group(0));
        }
        return result;
	}

	@Override
	public boolean equals(Object o) {
	    if (!(o instanceof MailDetails)) return false;

	    MailDetails otherMail = (MailDetails) o;
		if ((unid != null) && (otherMail.unid != null)) {
	        return unid.equals(otherMail.unid);
	    }
	    else {
	        return dbId == otherMail.dbId;
	    }
	}
	
	@Override
	public int hashCode(){
		return unid != null ? unid.hashCode() : Long.valueOf(dbId).hashCode();
	}

	@Override
	public int compareTo(MailDetails another) {
		return -postedDate.compareTo(another.postedDate);
	}

}
