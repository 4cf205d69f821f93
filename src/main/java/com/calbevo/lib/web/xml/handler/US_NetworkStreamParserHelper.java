/*
 * Builds one NetworkStream from an m element whose root tag can be replaced: single-letter tags
 * set id, name, description, network id, type, legacy name and two flags, and a D element is
 * handed to a US_UpdateItemParserHelper whose record becomes the display item. The child runs
 * until its end tag calls subParserComplete here, which stores that record and clears
 * currentSubParser. reset(parentHandler) makes a new NetworkStream, so each element gets its own
 * object.
 */
package com.calbevo.lib.web.xml.handler;

import android.text.TextUtils;

import com.calbevo.lib.enumerations.NetworkStream;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * 
 * Customized final parse target for retrieving just network streams
 * 
 * 
 * <m><I>1</I><N>fox news</N><D><I>1</I><T>1</T><k>5</k></D></m>
 * 
 * 
 */
public class US_NetworkStreamParserHelper extends US_BaseHandler {
	public final static String TAG = "US_NetworkStreamParserHelper";
	
	private static String KEY_ID = "I";
	private static String KEY_NAME = "N";
	private static String KEY_DESCRIPTION = "d";
	private static String KEY_NETWORK = "k";
	private static String KEY_TYPE = "T";
	private static String KEY_LEGACY_NAME = "l";
	private static String KEY_ACCOUNT_REQUIRED = "r";
	private static String KEY_AUTO_ADDED = "A";
	private static String KEY_DISPLAY_ITEM = "D";
	private static String KEY_ONE = "1";

	private NetworkStream stream = null;

	private String rootTag = "m";
	private US_UpdateItemParserHelper mItemParser = new US_UpdateItemParserHelper(this, KEY_DISPLAY_ITEM);
	
	
	public US_NetworkStreamParserHelper(US_BaseHandler parentHandler) {
		this.reset(parentHandler);
	}
	
	public US_NetworkStreamParserHelper(){
		this(null);
	}
	
	public US_NetworkStreamParserHelper(US_BaseHandler parentHandler, String root) {
		this(parentHandler);
		this.rootTag = root;
	}
	
	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
	}

	public void reset(US_BaseHandler parentHandler) {
		this.parentHandler = parentHandler;
		stream = null;
		// A fresh object per reset, rather than cleared fields, keeps streams already added to a
		// caller's list from being overwritten by the next element.
		stream = new NetworkStream();
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);
		
		if (currentSubParser != null)
			return;			//delegated
		
		if (localName.equals(KEY_DISPLAY_ITEM)) {
			mItemParser.reset();
			currentSubParser = mItemParser;
		} 
		
		if (currentSubParser != null) {
			currentSubParser.startElement(uri, localName, qName, attributes);
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		super.endElement(uri, localName, qName);
		
		if (currentSubParser != null)
			return;
		try
		{
			if(localName.equals(KEY_ID))
			{
				try
				{
					stream.setId(Integer.parseInt(buffer));
				}
				catch (Exception e){}
			}
			else if (localName.equals(KEY_NAME)) 
			{
				stream.setName(buffer);
			}
			else if(localName.equals(KEY_DESCRIPTION))
			{
				stream.setDescription(buffer);
			}
			else if(localName.equals(KEY_NETWORK))
			{
				try
				{
					// Parsed as int and then narrowed, so out-of-range values wrap: 300 becomes 44
					// (300 minus 256); non-numeric text leaves the network id unchanged.
					stream.setNetworkId((byte) (Integer.parseInt(buffer)));
				}
				catch (Exception e){}
			}
			else if(localName.equals(KEY_TYPE))
			{
				try
				{
					// Narrowing to short wraps the same way, e.g. 70000 becomes 4464 (70000 minus
					// 65536).
					stream.setType((short) (Integer.parseInt(buffer)));
				}
				catch (Exception e){}
			}
			else if(localName.equals(KEY_LEGACY_NAME) && !TextUtils.isEmpty(buffer))
			{
				// An empty l element skips this branch, matches no later key and only clears
				// buffer, so any legacy name already set stays.
				stream.setLegacyName(buffer);
			}
			else if(localName.equals(KEY_ACCOUNT_REQUIRED))
			{
				// Only the exact text 1 counts as true; true, 0 or an empty element give false.
				if (buffer != null && KEY_ONE.equals(buffer))
					stream.setIsAccountRequired(true);
				else
					stream.setIsAccountRequired(false);
			}
			else if(localName.equals(KEY_AUTO_ADDED))
			{
				if (buffer != null && KEY_ONE.equals(buffer))
					stream.setAutoSubscribe(true);
				else
					stream.setAutoSubscribe(false);
			}
			else if (localName.equals(rootTag)) {
				if (parentHandler != null)
					parentHandler.subParserComplete();
				return;
			}
				
			buffer = "";
		} catch (Exception e) {}
	}
	
	@Override
	protected void subParserComplete() {
		if (currentSubParser instanceof US_UpdateItemParserHelper) {
			stream.setDisplayItem(((US_UpdateItemParserHelper) currentSubParser).getUpdateRecord());
		} 
		
		currentSubParser = null;
	}
	
	public NetworkStream getNetworkStream() {
		return this.stream;
	}
	
}
