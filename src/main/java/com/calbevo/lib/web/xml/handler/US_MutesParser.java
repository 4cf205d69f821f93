/*
 * Collects each mute element into a list of MuteVO by handing it to one reused US_MuteParser and,
 * when that child reports its root end through subParserComplete, adding its record. reset clears
 * the child and starts a fresh list, so a list returned earlier by getMutes keeps its entries.
 */
package com.calbevo.lib.web.xml.handler;

import com.calbevo.lib.vo.MuteVO;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class US_MutesParser extends US_ErrorResponseBaseHandler {
	private static String KEY_MUTE = "mute";	
	
	US_MuteParser parser = new US_MuteParser(this, KEY_MUTE);
	ArrayList<MuteVO> mutes;
	
	public US_MutesParser() {
		this.reset();
	}
	
	public US_MutesParser(US_BaseHandler parentHandler) {
		this.parentHandler = parentHandler;
		this.reset();
	}
	
	@Override
	protected void subParserComplete() {
		if (currentSubParser instanceof US_MuteParser) {
			MuteVO mute = ((US_MuteParser)currentSubParser).getMute();
			mutes.add(mute);
		}
		
		this.currentSubParser = null;
	}

	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
	}

	@Override
	public void reset() {
		parser.reset();
		mutes = new ArrayList<MuteVO>();
	}
	
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);
		
		if (currentSubParser != null)
			return;			//delegated
		
		if (localName.equals(KEY_MUTE)) {
			//start tag
			parser.reset();
			currentSubParser = parser;
		}
		
		if (currentSubParser != null) {
			//delegate
			currentSubParser.startElement(uri, localName, qName, attributes);
		}

	}
	
	@Override
	public void endElement(String uri, String localName, String qName) {
		super.endElement(uri, localName, qName);
		
		if (currentSubParser != null)
			return;			//skip
	}

	public ArrayList<MuteVO> getMutes() {
		return mutes;
	}
}
