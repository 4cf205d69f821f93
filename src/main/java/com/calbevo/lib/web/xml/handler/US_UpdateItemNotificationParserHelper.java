/*
 * Fills a Notification from the child tags of one notification element: URL, object id, type and
 * cursor, each taken from buffer when its end tag arrives. The parent calls reset() before each
 * element, which creates a new Notification and clears any sub parser. When the root tag closes,
 * the parent is told through subParserComplete() and reads the result with getNotification().
 */
package com.calbevo.lib.web.xml.handler;

import com.calbevo.lib.vo.item.Notification;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class US_UpdateItemNotificationParserHelper extends US_BaseHandler {
	private static String KEY_URL = "u";
	private static String KEY_OBJECT_ID = "Q";
	private static String KEY_TYPE = "t";
	private static String KEY_CURSOR = "z";

	/* Our resulting notification. */
	Notification notif;

	/* The root message tag we expect to end on. */
	private String rootTag = "N";

	protected US_UpdateItemNotificationParserHelper(US_BaseHandler parentHandler) {
		reset(parentHandler);
	}

	protected US_UpdateItemNotificationParserHelper(US_BaseHandler parentHandler, String root) {
		this(parentHandler);
		this.rootTag = root;
	}

	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
	}

	@Override
	public void reset() {
		currentSubParser = null;
		// Each reset gives a new object, so a notification the parent already stored is not
		// overwritten by the next element.
		notif = new Notification();
	}

	public void reset(US_BaseHandler parentHandler) {
		// Runs the plain reset first, then records the parent that will receive the completion
		// callback.
		this.reset();
		this.parentHandler = parentHandler;
	}

	@Override
	public void startElement(String uri, String name, String qName, Attributes atts) throws SAXException {
		super.startElement(uri, name, qName, atts);
		if (currentSubParser == null) {
			
			//  If there is a sub parser we need to let it know of the tag.
			if (currentSubParser != null)
				currentSubParser.startElement(uri, name, qName, atts);
		}
	}

	@Override
	public void endElement(String uri, String name, String qName) {
		try {
			// Check for our expected tags.
			if (name.equals(KEY_URL)) {
				notif.setUrl(buffer);
			} else if (name.equals(KEY_OBJECT_ID)) {
				notif.setId(buffer);
			} else if (name.equals(KEY_TYPE)) {
				// The tag text is mapped to an enum value by fromName; any exception from it is
				// swallowed by the outer catch, leaving the type unset.
				notif.setType(Notification.NotifyType.fromName(buffer));
			} else if (name.equals(KEY_CURSOR)) {
				notif.setCursor(buffer);
			} else if (name.equals(rootTag)) {
				if (parentHandler != null)
					parentHandler.subParserComplete();
				// Returns before the buffer reset below, so only the child tags clear the buffer.
				return;
			}
			
			buffer = "";
		} catch (Exception e) {
		}
	}

	// ----------------------------------------------------------------------------//
	// Getters and setters
	// ----------------------------------------------------------------------------//

	public Notification getNotification() {
		return notif;
	}
	// ----------------------------------------------------------------------------//
}
