/*
 * Fills a MuteVO from one mute element whose root tag is given by the caller; each single-letter
 * child tag is copied from the text buffer into a matching field, with numeric ones parsed and
 * parse failures ignored. The record is created on the root start tag, and when the root closes
 * the parent handler's subParserComplete is called so it can read getMute. Start and end events
 * pass through the inherited US_ErrorResponseBaseHandler handling first via super.
 */
package com.calbevo.lib.web.xml.handler;

import com.calbevo.lib.vo.MuteVO;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class US_MuteParser extends US_ErrorResponseBaseHandler {
	private static String KEY_ID = "i";
	private static String KEY_TITLE = "t";
	private static String KEY_SYSTEM_TIME = "s";
	private static String KEY_CREATED = "c";
	private static String KEY_TIMEOUT = "o";
	private static String KEY_EXPIRES = "e";
	private static String KEY_EXPIRED = "x";
	private static String KEY_MUTED_COUNT = "M";
	private static String KEY_USERNAME = "u";
	private static String KEY_USER_ID = "z";
	private static String KEY_NAME = "y";
	private static String KEY_CONTENT = "w";
	private static String KEY_SOURCE = "v";
	private static String KEY_SOURCE_ID = "r";
	private static String KEY_NETWORK_ID = "n";
	
	private MuteVO mute;
	
	private String root_tag = null;

	public US_MuteParser(US_BaseHandler parentHandler, String root) {
		this.parentHandler = parentHandler;
		this.root_tag = root;
		// reset only drops the record; a new MuteVO is made at the next root start tag, so a
		// record already handed to the parent is not written by this parser again.
		this.reset();
	}
	
	@Override
	protected void subParserComplete() {
		this.currentSubParser = null;
	}

	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
	}

	@Override
	public void reset() {
		mute = null;
	}
	
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);
		
		if (currentSubParser != null)
			return;			//delegated			

		if (localName.equals(this.root_tag)) {
			mute = new MuteVO();
		}
		
		if (currentSubParser != null) {
			//delegate
			currentSubParser.startElement(uri, localName, qName, attributes);
		}
	}
	
	@Override
	public void endElement(String uri, String localName, String qName) {
		super.endElement(uri, localName, qName);
		
		if (currentSubParser != null)
			return;			//skip

		//for this, copy values over for each field
		if (localName.equals(KEY_ID)){
			mute.id = buffer;
		} else if (localName.equals(KEY_TITLE)) {
			mute.title = buffer;
		} else if (localName.equals(KEY_CREATED)) {
			try {
				// A repeated tag overwrites the earlier value; empty or non-numeric text throws
				// and is swallowed, leaving the prior value.
				mute.created = Long.parseLong(buffer);
			} catch (Exception ex) {
			}
		} else if (localName.equals(KEY_TIMEOUT)) {
			// Text that is not a number is used only when it is forever in any letter case, stored
			// as -1; other text leaves the field unchanged.
			try {
				mute.timeout = Long.parseLong(buffer);
			} catch (Exception ex) {
				if (buffer.equalsIgnoreCase("forever"))
					mute.timeout = -1;
			}
		} else if (localName.equals(KEY_SYSTEM_TIME)) {
			try {
				mute.system_time = Long.parseLong(buffer);
			} catch (Exception ex) {
			}
		} else if (localName.equals(KEY_EXPIRES)) {
			try {
				mute.expires = Long.parseLong(buffer);
			} catch (Exception ex) {
			}
		} else if (localName.equals(KEY_EXPIRED)) {
			try {
				// Only the exact lowercase text true sets expired; True or 1 give false.
				mute.expired = buffer.equals("true");
			} catch (Exception ex) {
			}
		} else if (localName.equals(KEY_NETWORK_ID)) {
			try {
				// Byte range applies: 12 is stored as 12, while 200 fails to parse and leaves
				// network_type as it was.
				mute.network_type = Byte.parseByte(buffer);
			} catch (Exception ex) {
			}
		} else if (localName.equals(KEY_MUTED_COUNT)) {
			try {
				mute.muted_count = Integer.parseInt(buffer);
			} catch (Exception ex) {
			}
		} else if (localName.equals(US_MuteParser.KEY_USERNAME)) {
			try {
				mute.username = buffer;
			} catch (Exception ex) {

			}
		} else if (localName.equals(US_MuteParser.KEY_USER_ID)) {
			try {
				mute.user_id = buffer;
			} catch (Exception ex) {

			}
		} else if (localName.equals(US_MuteParser.KEY_NAME)) {
			mute.name = buffer;
		} else if (localName.equals(US_MuteParser.KEY_CONTENT)) {
			mute.content = buffer;
		} else if (localName.equals(US_MuteParser.KEY_SOURCE)) {
			mute.source = buffer;
		} else if (localName.equals(US_MuteParser.KEY_SOURCE_ID)) {
			mute.source_id = buffer;
		} else if (localName.equals(this.root_tag)) {
			//copy over
			parentHandler.subParserComplete();
		}

		// Cleared after every end tag, including unknown tags and the root, so an empty element
		// never takes the previous element's text.
		buffer = "";		//consume
	}

	
	public MuteVO getMute() {
		return mute;
	}
}
