/*
 * Reads a Facebook user sign-in element, rooted at fb_user by default, into an email address and
 * an AccountStatus. It starts no child handlers: the inherited text buffer is read on each closing
 * tag, and the closing root tag reports completion to the parent handler. reset(parentHandler)
 * clears both results so one instance can be reused for another element.
 */
package com.calbevo.lib.web.xml.handler;

import android.text.TextUtils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * 
 * Parses a networks facebook response, <fb_user>
 * 
 * It understands these fields:
 * 
 * <ss_account_status>none</ss_account_status>
 * <email>...</email>
 * 
 */

public class US_FBUserSignInParserHelper extends US_BaseHandler {
	public static final String TAG = "US_FBUserSignInParserHelper";

	private static final String KEY_ACCOUNT_STATUS = "ss_account_status";

	private static final String KEY_EMAIL_ADDRESS = "email";

	public enum AccountStatus {
		unknown, // status was not found in the response or is unknown
		none,
		multiple
	}
	
	private String rootTag = "fb_user";

	private String mEmailAddress;
	private AccountStatus mAccountStatus = AccountStatus.unknown;

	public US_FBUserSignInParserHelper(US_BaseHandler parentHandler) {
		this.reset(parentHandler);
	}
	
	public US_FBUserSignInParserHelper(){
		this(null);
	}
	
	public US_FBUserSignInParserHelper(US_BaseHandler parentHandler, String root) {
		this(parentHandler);
		this.rootTag = root;
	}
	
	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
	}

	public void reset(US_BaseHandler parentHandler) {
		this.parentHandler = parentHandler;
		
		mEmailAddress = null;
		mAccountStatus = AccountStatus.unknown;
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);
		
		if (currentSubParser != null)
			return;			//delegated
			
		if (currentSubParser != null)
			currentSubParser.startElement(uri, localName, qName, attributes);
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		super.endElement(uri, localName, qName);
		
		if (currentSubParser != null)
			return;
				
		try {
			if (localName.equals(KEY_ACCOUNT_STATUS)) {
				// Only the exact texts none and multiple change the status; any other text, such
				// as an empty element, keeps the value already held, which is unknown after reset.
				if (TextUtils.equals(buffer, "none"))
					mAccountStatus = AccountStatus.none;
				else if (TextUtils.equals(buffer, "multiple"))
					mAccountStatus = AccountStatus.multiple;
			} else if (localName.equals(KEY_EMAIL_ADDRESS)) {
				mEmailAddress = buffer;
			} else if (localName.equals(rootTag)) {
				if (parentHandler != null)
					parentHandler.subParserComplete();
				// Returns before buffer is cleared, after the parent has been told it can read the
				// results.
				return;
			}
			
			// Clearing after each handled tag keeps a later empty element from seeing the previous
			// field's text, since buffer is only replaced when characters arrive.
			buffer = "";
		} catch (Exception ex) {

		}
	}

	@Override
	protected void subParserComplete() {
		super.subParserComplete();
	}

	public final String getEmailAddress() {
		return mEmailAddress;
	}

	public final AccountStatus getAccountStatus() {
		return mAccountStatus;
	}
}
