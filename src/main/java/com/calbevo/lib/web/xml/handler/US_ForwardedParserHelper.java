/*
 * Builds a Forwarded record from a forwarded element whose root tag can be overridden: Q sets the
 * mid, c the count, and an f element is handed whole to a US_UpdateItemUserParserHelper whose user
 * record is attached when that child reports back. The f start tag is forwarded to the child right
 * after it is chosen, the child's own end tag calls subParserComplete here, and only then does
 * this handler read tags itself again.
 */
package com.calbevo.lib.web.xml.handler;

import android.text.TextUtils;
import android.util.Log;

import com.calbevo.lib.vo.user.Forwarded;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * 
 * Parses Forwarded attachment. 
 * 
 *
 */
public class US_ForwardedParserHelper extends US_BaseHandler {
	public static final String TAG = US_ForwardedParserHelper.class.getSimpleName();

	private static String KEY_ID = "Q";
	private static String KEY_COUNT = "c";
	private static String KEY_FROM = "f";
	
	private Forwarded fwd = null;

	private String rootTag = "forwarded";
	private US_UpdateItemUserParserHelper mItemUserParser;
	
	public US_ForwardedParserHelper(US_BaseHandler parentHandler) {
		this.reset(parentHandler);
		// Created after reset, this one child is reused for every f element and reset with its
		// root tag before each use.
		mItemUserParser = new US_UpdateItemUserParserHelper(this, KEY_FROM);

	}
	
	public US_ForwardedParserHelper(){
		this(null);
	}
	
	public US_ForwardedParserHelper(US_BaseHandler parentHandler, String root) {
		this(parentHandler);
		this.rootTag = root;
	}
	
	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
	}

	@Override
	public void reset() {
		fwd = null;
		
		currentSubParser = null;
	}
	
	public void reset(US_BaseHandler parentHandler) {
		this.reset();
		this.parentHandler = parentHandler;
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);
		
		if (currentSubParser != null)
			return;			//delegated
		
		if (localName.equals(rootTag)) {
			// Field tags are written into this record, so they only take effect after the root
			// start tag has created it.
			fwd = new Forwarded();
		} else if (localName.equals(KEY_FROM)) {
			mItemUserParser.reset(KEY_FROM);
			currentSubParser = mItemUserParser;
		}
			
		if (currentSubParser != null)
			currentSubParser.startElement(uri, localName, qName, attributes);
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		super.endElement(uri, localName, qName);
		
		if (currentSubParser != null)
			return;
				
		try {
			if(localName.equals(KEY_ID)){
				fwd.setMid(buffer);
			} else if (localName.equals(KEY_COUNT)) {
				//count
				try {
					// An empty count is skipped; non-numeric text such as 3x throws
					// NumberFormatException, which is logged and leaves the count unchanged.
					if (!TextUtils.isEmpty(buffer))
						fwd.setCount(Integer.parseInt(buffer));
				} catch (Exception ie) {
					Log.d(TAG, "Issue parsing Count: " + ie.getMessage());
				}
			} else if (localName.equals(rootTag)) {
				if (parentHandler != null)
					parentHandler.subParserComplete();
				return;
			}
				
			buffer = "";
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
	}

	@Override
	protected void subParserComplete() {
		if (currentSubParser instanceof US_UpdateItemUserParserHelper) {
			// Runs while the child is still current, so the instanceof check tells which result to
			// take; the f end tag then reaches this handler's endElement, where it matches no
			// field and only clears buffer, so a child root tag must not reuse a field key.
			fwd.setUser(((US_UpdateItemUserParserHelper)currentSubParser).getUserRecord());
		}

		currentSubParser = null;
	}
	
	public Forwarded getForwarded() {
		return fwd;
	}
}
