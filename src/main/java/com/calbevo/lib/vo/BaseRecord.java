/*
 * Serializable base for list records: a type code picked from the constants below plus a
 * timestamp. created is -1 until setTs or a subclass assigns it, and getTs returns it unchanged.
 */
package com.calbevo.lib.vo;

import java.io.Serializable;

public class BaseRecord implements Serializable {
	private static final long serialVersionUID = 1L;
		
	public static final int TREND_RECORD = 0; 
	
	// updates
	public static final int UPDATE_GENERIC = 0; 
	public static final int UPDATE_USER = 200; 
	
	// contacts
	public static final int CONTACT_BASE = 300; 
	
	// status
	public static final int STATUS_VO = 400;
	
	// commands
	public static final int COMMAND_GENERIC = 100;
	public static final int COMMAND_FACEBOOK_AUTH_REQUIRED = 101;
	public static final int COMMAND_TWITTER_CREDENTIALS_INVALID = 102;
	
    private int type;
    protected long created = -1l;
	
	public BaseRecord( int inType ) {
		type = inType;
	}
	
	public int getRecordType(){
		return type;
	}
	
	public long getTs() {
		return created;
	}
	
	public void setTs( long ts ) {
		created = ts;
	}
}
