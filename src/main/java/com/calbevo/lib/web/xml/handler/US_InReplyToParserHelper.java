package com.calbevo.lib.web.xml.handler;

import android.text.TextUtils;
import android.util.Log;

import com.calbevo.lib.vo.user.InReplyTo;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * 
 * Parses in-reply-to item. 
 * 
 *
 */
public class US_InReplyToParserHelper extends US_BaseHandler {
	public static final String TAG = US_InReplyToParserHelper.class.getSimpleName();

	private static String KEY_ID = "Q";
	private static String KEY_FROM = "f";
	private static String KEY_TEXT = "t";
	private static String KEY_ATTACHMENT = "a";
	private static String KEY_CREATED = "c";
	
	private InReplyTo inReply = null;

	private String rootTag = "I";
	private US_UpdateItemUserParserHelper mItemUserParser;
	private US_UpdateItemAttachmentParserHelper mItemAttachmentParser;
	
	public US_InReplyToParserHelper(US_BaseHandler parentHandler) {
		mItemUserParser = new US_UpdateItemUserParserHelper(this, KEY_FROM);
		mItemAttachmentParser = new US_UpdateItemAttachmentParserHelper(this, KEY_ATTACHMENT);
		// The children are created before reset, which only clears currentSubParser and the
		// record, so they survive every reset and are reused.
		this.reset(parentHandler);
	}
	
	public US_InReplyToParserHelper(){
		this(null);
	}
	
	public US_InReplyToParserHelper(US_BaseHandler parentHandler, String root) {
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
		inReply = null;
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
			inReply = new InReplyTo();
		} else if (localName.equals(KEY_FROM)) {
			mItemUserParser.reset(KEY_FROM);
			currentSubParser = mItemUserParser;
		} else if (localName.equals(KEY_ATTACHMENT)) {
			mItemAttachmentParser.reset();
			currentSubParser = mItemAttachmentParser;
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
				inReply.setMid(buffer);
			} else if(localName.equals(KEY_TEXT)){
				inReply.setText(buffer);
			} else if (localName.equals(KEY_CREATED)) {
				// The created value is scaled by 1000, e.g. 1400000000 becomes 1400000000000; the
				// multiplication is done on a long, so it does not overflow int. Non-numeric text
				// throws, is caught below and logged.
				if (!TextUtils.isEmpty(buffer))
					inReply.setCreated(Long.parseLong(buffer) * 1000);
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
		// After this, endElement still runs here for the f or a end tag; neither matches Q, t, c
		// or the root, so it only clears buffer.
		if (currentSubParser instanceof US_UpdateItemUserParserHelper) {
			inReply.setUser(((US_UpdateItemUserParserHelper)currentSubParser).getUserRecord());
		} else if (currentSubParser instanceof US_UpdateItemAttachmentParserHelper) {
			inReply.setAttachment(((US_UpdateItemAttachmentParserHelper)currentSubParser).getAttachment());
		} 

		currentSubParser = null;
	}
	
	public InReplyTo getInReplyTo() {
		return inReply;
	}
}
