/*
 * Collects the url, text and key of one AttachmentProperty from the closing tags "u", "t" and "k".
 * When the root tag closes ("property" unless another is given) it reports completion to the
 * parent. Tag names are compared ignoring case here, so "U" or "K" fill the same fields as their
 * lowercase forms.
 */
package com.calbevo.lib.web.xml.handler;

import com.calbevo.lib.vo.item.AttachmentProperty;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class US_UpdateItemPropertyParserHelper extends
		US_BaseHandler {

	private static String KEY_TAG = "property";
	private static String KEY_URL = "u";
	private static String KEY_TEXT = "t";
	private static String KEY_KEY = "k";

	AttachmentProperty property;
	private String rootTag;
	
	
	protected US_UpdateItemPropertyParserHelper(US_BaseHandler parentHandler) {
		reset(parentHandler);
		// Set after reset; the two-argument constructor then overwrites it.
		this.rootTag = KEY_TAG;
	}
	protected US_UpdateItemPropertyParserHelper(US_BaseHandler parentHandler, String root) {
	    this(parentHandler);
	    rootTag = root;
	}

	public void startDocument() throws SAXException {
		super.startDocument();
	}

	public void reset(US_BaseHandler parentHandler) {
		this.parentHandler = parentHandler;
		reset();
	}

    /**
     * Creates a new AttachmentProperty, so one instance can parse several properties as long as
     * the caller reads getProperty between them.
     */
    public void reset() {
        property = new AttachmentProperty();
        currentSubParser = null;
    }
    
	public void startElement(String uri, String name, String qName, Attributes atts)
			throws SAXException {
		super.startElement(uri, name, qName, atts);
		if (currentSubParser == null) {
			if (currentSubParser != null) {
				currentSubParser.startElement(uri, name, qName, atts);
			}
		}
	}

	public void endElement(String uri, String name, String qName) {
		super.endElement(uri, name, qName);
		{
			try {				
				if (name.equalsIgnoreCase(KEY_URL)) {
					property.url = buffer;
				} else if (name.equalsIgnoreCase(KEY_TEXT)) {
					property.text = buffer;
				} else if (name.equalsIgnoreCase(KEY_KEY)) {
					property.key = buffer;
				} else if (name.equalsIgnoreCase(rootTag)) {
					if (parentHandler != null)
						parentHandler.subParserComplete();
				} 
				// Also runs after the root tag closes, because that branch does not return.
				buffer = "";
			} catch (Exception e) {
			}
		}
	}

	public AttachmentProperty getProperty() {
		return property;
	}



}
