/*
 * Holds a name and address pair and formats it as a quoted-name mail address string.
 */
package com.dalvavik.mynotes.data.data;

import android.text.TextUtils;

import java.io.Serializable;

/**
 * Class represent pair of name + mailaddress 
 *
 */
public class MailAddress implements Serializable{
	
	private String name; //name can be empty
	private String mailAddress;
		
	public MailAddress(){
		super();
	}
	
	public MailAddress(String name, String mailAddress){
		super();
		this.name = name;
		// A null or empty address falls back to the name, so ("team", "") stores "team" as the
		// address.
		this.mailAddress = !TextUtils.isEmpty(mailAddress)?mailAddress:name;
	}
	
	public String getName() {
		return name;
	}
	
	public String getMailAddress(){
		return mailAddress;
	}
	
	public String toString(){
		String str;
		// Escapes quotes in the name, so the name a"b becomes "a\"b" <addr>. With a null name,
		// only the address is returned.
		if (name!=null)
			str = "\"" + name.replace("\"", "\\\"") + "\" <" + mailAddress + ">";
		else str = mailAddress;
		return str;
	}

}
