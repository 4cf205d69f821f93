/*
 * Decides whether a response reports success from the text of one configured element, and records
 * that element's attributes. When the element closes, success becomes true only if its text parses
 * as the integer 1. Attributes are stored under lower-cased names. No sub-parser is ever created
 * here.
 */
package com.calbevo.lib.web.xml.handler;

import android.text.TextUtils;
import android.util.Log;

import java.util.Hashtable;
import java.util.Locale;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class TrueFalseSuccessParser extends US_ErrorResponseBaseHandler {

	public static final String TAG = TrueFalseSuccessParser.class
			.getSimpleName();

	/**
	 * Starts false and is set back to false by reset; only the configured element can make it
	 * true.
	 */
	private Boolean success = false;
	private String KEY_TAG = null;
	/**
	 * Attribute names lowered with Locale.ENGLISH, for example "Status" becomes "status"; reset
	 * does not clear this table, so entries from earlier parses stay.
	 */
	private Hashtable<String,String> attributes = new Hashtable<String,String>();

	public TrueFalseSuccessParser() {
		// Chains to (null, null), which leaves KEY_TAG null, so no element is matched and success
		// stays false.
		this((String) null);
	}

	public TrueFalseSuccessParser(String tag) {
		this(null, tag);
	}

	public TrueFalseSuccessParser(US_BaseHandler parentHandler, String tag) {
		reset(parentHandler);
		// The tag is set after reset, which only touches parentHandler and success.
		KEY_TAG = tag;
	}
	
	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
	}

	public void reset(US_BaseHandler parentHandler) {
		this.parentHandler = parentHandler;
		this.success = false;
	}

	@Override
	public void startElement(String uri, String name, String qName,
			Attributes atts) throws SAXException {

		super.startElement(uri, name, qName, atts);

		if (currentSubParser == null) {

			
			// Element names are compared ignoring case; an empty or null KEY_TAG disables
			// matching.
			if(!TextUtils.isEmpty(KEY_TAG) && name.equalsIgnoreCase(KEY_TAG)){
				// get attributes
				try {
					for (int i = 0; i < atts.getLength(); i++) {
						String key = atts.getLocalName(i);
						if(!TextUtils.isEmpty(key)){
							String value = atts.getValue(i);
							attributes.put(key.toLowerCase(Locale.ENGLISH), value);
						}
					}
				} catch(Exception ie){
					// A failure while reading attributes is logged, and attributes copied before
					// it are kept.
					Log.e(TAG, "Fail to process attributes", ie);
				}
			} 
			
			if (currentSubParser != null)
				currentSubParser.startElement(uri, name, qName, atts);
		}
	}

	@Override
	public void endElement(String uri, String name, String qName) {
		super.endElement(uri, name, qName);
		if (currentSubParser == null) {

			try {
				if(!TextUtils.isEmpty(KEY_TAG) && name.equalsIgnoreCase(KEY_TAG)){
					try{
						// "1" gives true, while "0", "true" or " 1" leave it false; the last two
						// throw NumberFormatException, which is swallowed.
						if(!TextUtils.isEmpty(buffer) && Integer.parseInt(buffer) == 1){
							this.success = true;
						}
					}catch(Exception ie){
					}
				}
				// reset main buffer for next parsing
				buffer = "";

			} catch (Exception e) {
				Log.e(TAG, "Extension Error:", e);
			}
		}
	}

	@Override
	protected void subParserComplete() {
		this.currentSubParser = null;
	}

	public Boolean getSuccess() {
		return success;
	}
	public Hashtable<String,String> getAttributes() {
		return attributes;
	}
}
