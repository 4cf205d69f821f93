/*
 * SAX handler for a list of user elements plus paging values. Each user element is fed to one
 * shared SS_FriendParser, reset before every use, and subParserComplete asks it for a record in
 * the current mode. A record is kept only when its first completable entry is non-empty, and the
 * next_iterator, prev_iterator and sync_token texts are stored for the getters.
 */
package com.calbevo.lib.web.xml.handler;

import android.text.TextUtils;

import com.calbevo.lib.vo.contacts.ContactRecord;

import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class SS_FriendsParser extends US_ErrorResponseBaseHandler {

	public static int MODE_PARSE_AUTO_COMPLETE = 1;
	public static int MODE_PARSE_USER = 2;

	private static String KEY_FRIEND = "user";

	private static String KEY_NEXT_ITERATOR = "next_iterator";
	private static String KEY_PREV_ITERATOR = "prev_iterator";
	private static String KEY_SYNC_TOKEN = "sync_token";

	Vector<ContactRecord> friends;

	String next_iterator;
	String prev_iterator;
	String sync_token = null;

	/**
	 * Defaults to auto-complete; with MODE_PARSE_USER, SS_FriendParser.getRecord returns null, so
	 * no friends are collected.
	 */
	int _mode = MODE_PARSE_AUTO_COMPLETE;

	SS_FriendParser parser = new SS_FriendParser(this, KEY_FRIEND);

	public SS_FriendsParser() {
		super();
		reset();
	}

	@SuppressWarnings("hiding")
	public SS_FriendsParser(US_BaseHandler parentHandler, int mode) {
		this();
		this.parentHandler = parentHandler;
		_mode = mode;
	}

	protected void subParserComplete() {
		if (currentSubParser instanceof SS_FriendParser) {
			Object resp = ((SS_FriendParser) currentSubParser)
					.getRecord(_mode);
			if (resp != null) {
				// Requires populateCompletable to have produced at least one entry with a
				// non-empty first element; otherwise the contact is dropped.
				if ((resp instanceof ContactRecord) &&
					(((ContactRecord)resp)._completable != null) &&
					(((ContactRecord)resp)._completable.length > 0) &&
					(!TextUtils.isEmpty(((ContactRecord)resp)._completable[0]))) {
					friends.addElement((ContactRecord) resp);
				}
			}
		}
		currentSubParser = null;
	}

	public void startDocument() throws SAXException {
		super.startDocument();
	}

	/**
	 * Starts a fresh friends vector so that a reused parser does not append to the previous
	 * result.
	 */
	public void reset() {
		parser.reset();
		friends = new Vector<ContactRecord>();

	}

	public void startElement(String uri, String name, String qName,
			Attributes atts) throws SAXException {
		super.startElement(uri, name, qName, atts);
		if (currentSubParser == null) {
			if (name.equals(KEY_FRIEND)) {
				// Resetting before each user element keeps fields from the previous contact out of
				// the next record.
				parser.reset();
				currentSubParser = parser;
			}

			if (currentSubParser != null) {
				currentSubParser.startElement(uri, name, qName, atts);
			}
		}
	}

	public void endElement(String uri, String name, String qName) {
		super.endElement(uri, name, qName);
		if (currentSubParser == null) {
			if (name.equals(KEY_NEXT_ITERATOR)) {
				next_iterator = buffer;
			} else if (name.equals(KEY_PREV_ITERATOR)) {
				prev_iterator = buffer;
			} else if (name.equals(KEY_SYNC_TOKEN)) {
				sync_token = buffer;
			} 
		}

	}

	public Vector<ContactRecord> getFriends() {
		return friends;
	}

	public String getNextIterator() {
		return this.next_iterator;
	}

	public String getPrevIterator() {
		return this.prev_iterator;
	}

	public String getSyncToken() {
		return sync_token;
	}
}
