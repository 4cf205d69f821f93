package com.calbevo.lib.web.xml.handler;

import com.calbevo.lib.vo.item.ext.InquiryExtension;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Sub-parser that fills one InquiryExtension from the child "q" and "a" elements. It hands control
 * back to its parent when the root tag closes.
 */
public class US_UpdateItemInquiryExtensionParserHelper extends US_BaseHandler {
	
	private static String KEY_QUESTION = "q";
	private static String KEY_ANSWER = "a";

	/* Our resulting inquiry extension. */
	InquiryExtension inquiry = null;

	/* The root message tag we expect to end on. */
	private String rootTag = "i";

	protected US_UpdateItemInquiryExtensionParserHelper(US_BaseHandler parentHandler) {
		// Every instance starts with a fresh InquiryExtension, so getInquiryExtension returns a
		// non-null object right after construction.
		reset(parentHandler);
	}

	/**
	 * Lets a parent reuse this helper under another element name. Without it the root is "i".
	 */
	protected US_UpdateItemInquiryExtensionParserHelper(US_BaseHandler parentHandler, String root) {
		this(parentHandler);
		this.rootTag = root;
	}

	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
	}

	/**
	 * Starts a new InquiryExtension. Neither buffer nor currentSubParser is cleared here.
	 */
	public void reset(US_BaseHandler parentHandler) {
		this.parentHandler = parentHandler;
		inquiry = new InquiryExtension();
	}

	@Override
	public void startElement(String uri, String name, String qName, Attributes atts) throws SAXException {
		super.startElement(uri, name, qName, atts);
		// Check if we are in a sub parser.
		if (currentSubParser == null) {
			//  If there is a sub parser we need to let it know of the tag.
			if (currentSubParser != null)
				currentSubParser.startElement(uri, name, qName, atts);
		}
	}

	@Override
	public void endElement(String uri, String name, String qName) {
		super.endElement(uri, name, qName);
		// Check if we are in a sub parser.
		if (currentSubParser == null) {
			try {
				// Check for our expected tags.
				if (name.equals(KEY_QUESTION)) {
					// buffer is read as the text of the element that just closed.
					inquiry.question = buffer;
				} else if (name.equals(KEY_ANSWER)) {
					inquiry.answer = buffer;
				} else if (name.equals(rootTag)) {
					if (parentHandler != null)
						parentHandler.subParserComplete();
				}
				// Cleared after every closing tag, the root included, so one element's text never
				// carries into the next.
				buffer = "";
			} catch (Exception e) {
			}
		}
	}

	@Override
	protected void subParserComplete() {
		currentSubParser = null;
	}

	// ----------------------------------------------------------------------------//
	// Getters and setters
	// ----------------------------------------------------------------------------//

	public InquiryExtension getInquiryExtension() {
		return inquiry;
	}
	// ----------------------------------------------------------------------------//
}
