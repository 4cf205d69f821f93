/*
 * SAX sub-parser for one contact element: endElement stores each child tag's text in a field, and
 * the parent reads the result through getRecord. Closing root_tag calls the parent's
 * subParserComplete, and the parent calls reset before reusing the same instance for the next
 * contact.
 */
package com.calbevo.lib.web.xml.handler;

import android.text.TextUtils;

import com.calbevo.lib.vo.contacts.ContactRecord;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class SS_FriendParser extends US_ErrorResponseBaseHandler {

	private static String KEY_GRAPH_ID = "i";
	private static String KEY_UID = "x";
	private static String KEY_NET = "n";
	private static String KEY_NAME = "m";
	private static String KEY_SOURCE_ACCOUNT = "a";
	private static String KEY_AUTO_COMPLETE = "c";
	private static String KEY_USERNAME_SHORT = "u";
	private static String KEY_PIC_TH_URL = "t";
	private static String KEY_PIC_URL = "p";
	private static String KEY_GROUPID = "g";
	private static String KEY_WEIGHT = "w";

	private String root_tag = null;

	String graph_id = null;
	String uid = null;
	byte net = -1;
	String name = null;
	String autocomplete = null;
	String src_account = null;
	String username = null;
	String pic_url = null;
	String groupid = null;
	float weight = 0;
	int rank = -1;

	@SuppressWarnings("hiding")
	protected void subParserComplete() {
		currentSubParser = null;
	}

	public SS_FriendParser(US_BaseHandler parentHandler, String root_tag) {
		super();
		this.parentHandler = parentHandler;
		this.root_tag = root_tag;
		reset();
	}

	public void startDocument() throws SAXException {
		super.startDocument();
	}

	/**
	 * Clears the per-contact fields so that values from one contact do not carry into the next.
	 */
	public void reset() {
		uid = null;
		net = -1;
		name = null;
		username = null;
		rank = -1;
		pic_url = null;
		weight = 0;
		groupid = null;
	}

	public void startElement(String uri, String name, String qName,
			Attributes atts) throws SAXException {
		super.startElement(uri, name, qName, atts);
		if (currentSubParser == null) {

			if (currentSubParser != null) {
				currentSubParser.startElement(uri, name, qName, atts);
			}
		}
	}

	public void endElement(String uri, String name, String qName) {
		super.endElement(uri, name, qName);

		if (currentSubParser == null) {
			if (name.equals(KEY_NET)) {
				try {
					// Parsed as int and then cast to byte, so only the low 8 bits remain (300
					// becomes 44); a bad number keeps the previous value.
					net = (byte) Integer.parseInt(buffer);
				} catch (Exception ie) {
				}
			} else if (name.equals(KEY_GRAPH_ID)) {
				graph_id = buffer;
			} else if (name.equals(KEY_UID)) {
				uid = buffer;
			} else if (name.equals(KEY_NAME)) {
				this.name = buffer;
			} else if (name.equals(KEY_SOURCE_ACCOUNT)) {
				src_account = buffer;
			} else if (name.equals(KEY_PIC_URL)) {
				// The full picture fills pic_url only when it is empty, while the thumbnail always
				// overwrites, so the thumbnail wins in either order: p then t ends with t, and t
				// then p keeps t.
				if (!TextUtils.isEmpty(buffer) && TextUtils.isEmpty(pic_url)) {
					pic_url = buffer;
				}
			} else if (name.equals(KEY_PIC_TH_URL)) {
				if (!TextUtils.isEmpty(buffer)) {
					pic_url = buffer;
				}
			} else if (name.equals(KEY_USERNAME_SHORT)) {
				username = buffer;
			} else if (name.equals(KEY_GROUPID)) {
				groupid = buffer;
			} else if (name.equals(KEY_WEIGHT)) {
				try {
					weight = Float.parseFloat(buffer);
				} catch (Exception ie) {
					// An unparseable weight is stored as 0.
					weight = 0;
				}
			} else if (name.equals(KEY_AUTO_COMPLETE)) {
				autocomplete = buffer;
			} else if (name.equals(root_tag)) {
				// we are a subParser so we need to pass control back
				parentHandler.subParserComplete();
			}
			// The buffer is cleared after each handled end tag so that text does not run into the
			// next field.
			buffer = "";
		}

	}

	/**
	 * Returns null unless uid, src_account and graph_id are all non-empty and mode is
	 * MODE_PARSE_AUTO_COMPLETE, so any other mode, such as MODE_PARSE_USER, always yields null. On
	 * the built ContactRecord, populateCompletable is called last, after all its fields are set.
	 */
	public Object getRecord(int mode) {
		Object resp = null;
		if (!TextUtils.isEmpty(uid) && !TextUtils.isEmpty(src_account)
				&& !TextUtils.isEmpty(graph_id)) {
			if (mode == SS_FriendsParser.MODE_PARSE_AUTO_COMPLETE) {
				resp = new ContactRecord(net, uid, graph_id);
				((ContactRecord) resp).authority_level = 115;
				((ContactRecord) resp).source_account = src_account;
				((ContactRecord) resp).fullname = this.name;
				((ContactRecord) resp).profileimage = pic_url;
				((ContactRecord) resp).username = username;
				((ContactRecord) resp).rank = rank;
				((ContactRecord) resp).groupid = groupid;
				((ContactRecord) resp).weight = weight;
				((ContactRecord) resp).populateCompletable();
			}
		}
		return resp;
	}
}
