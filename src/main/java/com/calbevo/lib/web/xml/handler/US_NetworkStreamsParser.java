/*
 * Gathers NetworkStream records from an M element whose root tag can be replaced, routing each m
 * element to one reused US_NetworkStreamParserHelper and appending its stream when that child
 * calls subParserComplete. When the root closes and parentHandler is set, the parent is told the
 * list is complete; when it is null, nothing is notified and the caller reads getStreams after
 * parsing.
 */
package com.calbevo.lib.web.xml.handler;

import com.calbevo.lib.enumerations.NetworkStream;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * 
 * Customized final parse target for retrieving just network streams
 * 
 */
public class US_NetworkStreamsParser extends US_ErrorResponseBaseHandler {
	
	private static String KEY_STREAM = "m";
	
	private ArrayList<NetworkStream> streams;
	private String rootTag = "M";
	
	/**
	 * Built in a field initializer with this as parent, so it exists before either constructor
	 * calls reset.
	 */
	private US_NetworkStreamParserHelper parser = new US_NetworkStreamParserHelper(this, KEY_STREAM);

	public US_NetworkStreamsParser() {
		this.reset();
	}
	
	public US_NetworkStreamsParser(US_BaseHandler parentHandler, String root) {
		this.parentHandler = parentHandler;
		this.rootTag = root;
		this.reset();
	}

	@Override
	protected void subParserComplete() {
		if (currentSubParser instanceof US_NetworkStreamParserHelper ) {
			streams.add(((US_NetworkStreamParserHelper)currentSubParser).getNetworkStream());
		}
		
		this.currentSubParser = null;
	}

	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
	}

	@Override
	public void reset() {
		parser.reset(this);
		streams = new ArrayList<NetworkStream>();
	}
	
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);
		
		if (currentSubParser != null)
			return;			//delegated
		
		if (localName.equals(KEY_STREAM)) {
			//start tag
			parser.reset(this);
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
		
		if (localName.equals(rootTag)) {
			if (parentHandler != null)
				parentHandler.subParserComplete();
		}

	}
	
	public ArrayList<NetworkStream> getStreams() {
		return streams;
	}
}
