/*
 * Builds a LinkExtension from the child tags of one link element, for a parent handler that passes
 * itself in and later reads the result with getLink(). Most fields are filled when their end tag
 * arrives, by copying the text in buffer into the matching field. The image tag is handled at both
 * ends: its start tag creates the photo record and reads width and height attributes, and its end
 * tag stores the image URL. When the root tag closes, the parent is told through
 * subParserComplete() so it can collect the link.
 */
package com.calbevo.lib.web.xml.handler;

import android.text.TextUtils;

import com.calbevo.lib.vo.item.ext.AttachmentExtension;
import com.calbevo.lib.vo.item.ext.LinkExtension;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class US_UpdateItemLinkExtensionParserHelper extends US_BaseHandler {
	private static final String RIGHT_ARROW = "\u2192";
	private static String KEY_HOST = "h";
	private static String KEY_URL = "u";
	private static String KEY_TITLE = "t";
	private static String KEY_CONTENT_TEXT = "c";
	private static String KEY_CONTENT_HTML = "w";
	private static String KEY_IMAGE = "i";
	private static String KEY_VIEW_COUNT = "v";
	private static String KEY_LIKE_COUNT = "k";

	/* Our resulting link extension. */
	LinkExtension link;

	/* The root message tag we expect to end on. */
	private String rootTag = "l";
	
	/**
	 * Reused only to copy the title text, so it is cleared before each use.
	 */
	private StringBuffer sb = new StringBuffer();

	protected US_UpdateItemLinkExtensionParserHelper(US_BaseHandler parentHandler) {
		// A fresh LinkExtension is created here, so a new helper never returns null from
		// getLink().
		reset(parentHandler);
	}

	protected US_UpdateItemLinkExtensionParserHelper(US_BaseHandler parentHandler, String root) {
		this(parentHandler);
		// Replaces the default root tag "l"; the end of this tag triggers the callback to the
		// parent.
		this.rootTag = root;
	}

	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
	}

	public void reset(US_BaseHandler parentHandler) {
		this.parentHandler = parentHandler;
		// Replaces the previous result, so a parent that reuses this helper gets a new link per
		// element.
		link = new LinkExtension();
	}

	@Override
	public void startElement(String uri, String name, String qName, Attributes atts) throws SAXException {
		super.startElement(uri, name, qName, atts);
		// Check for the photo tag.
		if (currentSubParser == null) {
			if (name.equals(KEY_IMAGE)) {
				link.image = new AttachmentExtension.PhotoInfo();
				// These are the "w" and "h" attributes on the image start tag, not the "h" host
				// child element; an empty or missing attribute leaves the size unset, and a
				// non-numeric one such as "12px" is caught and ignored.
				if (!TextUtils.isEmpty(atts.getValue("w"))) {
					try {
						link.image.width = Integer.parseInt(atts.getValue("w"));
					} catch (Exception e) { }
				}
				if (!TextUtils.isEmpty(atts.getValue("h"))) {
					try {
						link.image.height = Integer.parseInt(atts.getValue("h"));
					} catch (Exception e) { }
				}
			}
			
			//  If there is a sub parser we need to let it know of the tag.
			if (currentSubParser != null)
				currentSubParser.startElement(uri, name, qName, atts);
		}
	}

	@Override
	public void endElement(String uri, String name, String qName) {
		super.endElement(uri, name, qName);
		try {
			// Check for our expected tags.
			if (name.equals(KEY_HOST)) {
				link.host = buffer;
			} else if (name.equals(KEY_URL)) {
				link.url = buffer;
			} else if (name.equals(KEY_TITLE)) {
				// Clearing first keeps an earlier title from being prefixed to this one; a null or
				// empty buffer yields the empty string "" rather than null.
				sb.setLength(0);
				if (!TextUtils.isEmpty(buffer))
					sb.append(buffer);
				link.title = sb.toString();
			} else if (name.equals(KEY_CONTENT_TEXT)) {
				link.content_text = buffer;
			} else if (name.equals(KEY_CONTENT_HTML)) {
				link.content_html = buffer;
			} else if (name.equals(KEY_IMAGE)) {
				// Covers the case where the image start tag did not create a photo record, so the
				// URL always has a place to go.
				if (link.image==null)
					link.image = new AttachmentExtension.PhotoInfo();
				link.image.url = buffer;
			} else if (name.equals(KEY_LIKE_COUNT)) {
				// A null or empty count leaves the field unchanged, and text like "3k" fails to
				// parse inside the inner catch, so the old value stays.
				if (buffer!=null && buffer.length()>0) {
					try {
						link.like_count = Integer.parseInt(buffer);
					} catch (Exception e) { }
				}
			} else if (name.equals(KEY_VIEW_COUNT)) {
				if (buffer!=null && buffer.length()>0) {
					try {
						link.view_count = Integer.parseInt(buffer);
					} catch (Exception e) { }
				}
			} else if (name.equals(rootTag)) {
				if (parentHandler != null)
					parentHandler.subParserComplete();
			}
			// Cleared after every end tag, known or not, so text does not leak into the next
			// element; an exception in a branch above skips this reset.
			buffer = "";
		} catch (Exception e) {
		}
	}

	@Override
	protected void subParserComplete() {
		super.subParserComplete();
	}

	// ----------------------------------------------------------------------------//
	// Getters and setters
	// ----------------------------------------------------------------------------//

	public LinkExtension getLink() {
		return link;
	}
	// ----------------------------------------------------------------------------//
}
