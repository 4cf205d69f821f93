/*
 * Base SAX handler that gathers element text and lets a handler route events to one child handler
 * at a time. startElement clears the text accumulator and, when currentSubParser is set, forwards
 * the event; characters and endElement forward the same way. A subclass picks a child on a start
 * tag, and the child, on its own closing tag, calls the parent's subParserComplete to hand back
 * its result and end the delegation.
 */
package com.calbevo.lib.web.xml.handler;

import android.util.Log;

import com.calbevo.lib.Constant;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class US_BaseHandler extends DefaultHandler {
	public static final String TAG = US_BaseHandler.class.getSimpleName();
	private static final boolean verbose_log = false;

	protected static String VALUE_TRUE_ONE = "1";
	
	protected final StringBuffer concat = new StringBuffer();
	protected String buffer;
	protected US_BaseHandler parentHandler = null;
	protected US_BaseHandler currentSubParser = null;
	
	protected US_BaseHandler() {
	}
	
	protected US_BaseHandler(US_BaseHandler handler) {
		parentHandler = handler;
	}
	
	void setParentHandler(US_BaseHandler parentHandler) {
		this.parentHandler = parentHandler;
	}
	

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		// Clearing here means concat only holds text that arrived after the latest start tag this
		// handler saw.
		this.concat.setLength(0);
		if (currentSubParser != null) {
			//delegate
			currentSubParser.startElement(uri, localName, qName, attributes);
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		if (currentSubParser != null)
			currentSubParser.endElement(uri, localName, qName);
	}
	
	//
	// Remember a copy of the last text passed to character, save/update/return if getValue is called
	//
	char[] last_buf;
	int last_offset;
	int last_len;
	public String getValue() {
		if (last_buf != null) {
			return new String(last_buf, last_offset, last_len);
		} else
			return null;
	}
	
	@Override
	public void ignorableWhitespace(char[] ch, int start, int length) {
		if (Constant.DEBUG_MODE)
			Log.d(TAG, "ignorableWhitespace: " +
				new String(ch, start, length));
	}

	@Override
	public void characters(char ch[], int start, int length)
			throws SAXException {
		// A copy is kept because a SAX parser may reuse the ch array after this call returns; it
		// holds only the latest chunk, while concat joins every chunk of one element's text.
		last_buf = new String(ch, start, length).toCharArray();
		last_offset = 0;
		last_len = length;
		if (currentSubParser != null) {
			//delegate
			currentSubParser.characters(ch, start, length);
		} else {
			concat.append(new String(ch, start, length));
			buffer = concat.toString();	
		}
	}
	
	/**
	 * 
	 * call this method in your overloaded endElement
	 * 
	 */
	protected void subParserComplete() {
		// Subclasses that take a result from the child override this and read currentSubParser
		// before clearing it.
		currentSubParser = null;
	}

	public void reset() {
		
	}
}
