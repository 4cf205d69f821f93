/*
 * SAX sub-parser that builds a NetworkProfile.FriendshipStatus from one friendship element. Each
 * recognised child tag creates the status object on first use and sets one field from the tag's
 * text. A mute child is handed to a reused US_MuteParser, whose result is copied in
 * subParserComplete. Closing root_tag returns control to the parent, and getStatus returns null if
 * no recognised child appeared.
 */
package com.calbevo.lib.web.xml.handler;

import android.text.TextUtils;

import com.calbevo.lib.vo.user.NetworkProfile;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class SS_FriendShipStatusParser extends US_ErrorResponseBaseHandler {

	private static String STATUS = "t";
	private static String MESSAGE = "g";
	private static String SOURCE = "s";
	private static String USER = "u";
	private static String NETWORK = "n";
	private static String MUTE = "m";
	private static String BLOCK = "b";
	private static String KEY_COMMAND = "c";

	private NetworkProfile.FriendshipStatus friend_stat = null;

	private String root_tag = "f"; // assumes [f)riendship [],

	US_MuteParser mute_parser;

	public SS_FriendShipStatusParser() {
		this(null);
	}

	public SS_FriendShipStatusParser(US_BaseHandler parentHandler) {
		this(parentHandler, null);
	}

	public SS_FriendShipStatusParser(US_BaseHandler _parentHandler,
			String _root_tag) {
		super();
		parentHandler = _parentHandler;
		// The constructor argument replaces the field's initial value, including null from the
		// shorter constructors.
		root_tag = _root_tag;
		// One mute parser is created here and reused; startElement resets it before each mute
		// element.
		mute_parser = new US_MuteParser(this, MUTE);
		reset();
	}

	protected void subParserComplete() {
		if (currentSubParser instanceof US_MuteParser) {
			if (friend_stat == null) {
				friend_stat = new NetworkProfile.FriendshipStatus();
			}
			// The mute result also creates the status object if no other child has done so yet.
			friend_stat.mute = ((US_MuteParser) currentSubParser).getMute();
		}
		currentSubParser = null;
	}

	public void startDocument() throws SAXException {
		super.startDocument();
	}

	public void reset() {
		friend_stat = null;
	}

	public void startElement(String uri, String name, String qName,
			Attributes atts) throws SAXException {
		super.startElement(uri, name, qName, atts);
		if (currentSubParser == null) {

			if (name.equals(MUTE)) {
				mute_parser.reset();
				currentSubParser = mute_parser;
			}

			if (currentSubParser != null) {
				// The opening tag is forwarded so that the mute parser sees its own root element.
				currentSubParser.startElement(uri, name, qName, atts);
			}
		}
	}

	public void endElement(String uri, String name, String qName) {
		super.endElement(uri, name, qName);
		if (currentSubParser == null) {

			if (name.equals(NETWORK)) {
				if (friend_stat == null) {
					friend_stat = new NetworkProfile.FriendshipStatus();
				}
				try {
					// The text is parsed as int and cast to byte; a bad number leaves network
					// unchanged.
					friend_stat.network = (byte) Integer.parseInt(buffer);
				} catch (Exception ie) {

				}

			} else if (name.equals(SOURCE)) {
				if (friend_stat == null) {
					friend_stat = new NetworkProfile.FriendshipStatus();
				}
				friend_stat.source_uid = buffer;

			} else if (name.equals(USER)) {
				if (friend_stat == null) {
					friend_stat = new NetworkProfile.FriendshipStatus();
				}
				friend_stat.user = buffer;

			} else if (name.equals(STATUS)) {
				if (friend_stat == null) {
					friend_stat = new NetworkProfile.FriendshipStatus();
				}
				try {
					// Empty text leaves status unchanged instead of raising a parse error.
					if (!TextUtils.isEmpty(buffer)) {
						friend_stat.status = (byte) Integer.parseInt(buffer);
					}
				} catch (Exception ie) {

				}
			} else if (name.equals(BLOCK)) {
				if (friend_stat == null) {
					friend_stat = new NetworkProfile.FriendshipStatus();
				}
				try {
					// Only the value 1 sets isBlocked; any other value or a bad number leaves it
					// as it was.
					if (!TextUtils.isEmpty(buffer)
							&& (Integer.parseInt(buffer) == 1)) {
						friend_stat.isBlocked = true;
					}
				} catch (Exception ie) {
				}
			} else if (name.equals(MESSAGE)) {
				if (friend_stat == null) {
					friend_stat = new NetworkProfile.FriendshipStatus();
				}
				friend_stat.display = buffer;
			} else if (name.equals(KEY_COMMAND)) {
				if (friend_stat == null) {
					friend_stat = new NetworkProfile.FriendshipStatus();
				}
				// Each c element adds one command, so repeated c tags accumulate.
				friend_stat.addCommand(buffer);
			} else if (name.equals(root_tag)) {
				// we are a subParser so we need to pass control back
				parentHandler.subParserComplete();
			}
			buffer = "";
		}

	}

	public NetworkProfile.FriendshipStatus getStatus() {
		return friend_stat;
	}
}
