/*
 * Parses one stream element into a NetworkStreamInstance. The root start tag, matched
 * case-insensitively, creates the object, and end events fill its id and value from the inherited
 * buffer. The root's end tag then calls the parent's subParserComplete.
 */
package com.calbevo.lib.web.xml.handler;

import com.calbevo.lib.vo.NetworkStreamInstance;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class US_UserStreamParser extends US_BaseHandler {
	public static final String TAG = "US_UserStreamParser";
	
	private static String KEY_ID = "I";
	private static String KEY_VALUE = "V";
	
	
	private NetworkStreamInstance stream=null;
	//internal variables
	private String rootTag = "stream";
	
	public US_UserStreamParser(US_BaseHandler parentHandler){
		reset(parentHandler);
	}
	
	public US_UserStreamParser(){
		this(null);
	}
	
	public US_UserStreamParser(US_BaseHandler parentHandler, String root){
		this(parentHandler);
		rootTag = root;
	}

	@Override
	public void startDocument() throws SAXException
	{
		super.startDocument();
	}
	
	public void reset(US_BaseHandler parentHandler){
		this.parentHandler = parentHandler;
		
		// Cleared so a reused parser returns null from getStream until a new root tag opens.
		stream=null;
	}


	@Override
	public void startElement(String uri, String name, String qName,
			Attributes atts) throws SAXException {
		super.startElement(uri, name, qName, atts);
		
		if(currentSubParser == null){
			if(name.equalsIgnoreCase(rootTag))
				stream = new NetworkStreamInstance();
			
			if(currentSubParser != null){
				currentSubParser.startElement(uri, name, qName, atts);
			}
		}
	}

	@Override
	public void endElement(String uri, String name, String qName) {
		super.endElement(uri, name, qName);
		
		//stream related fields		
		if(currentSubParser == null){
			try{
				if(name.equals(KEY_ID)){
					try{
						// A non-numeric id is caught and leaves the id unset, and the buffer is
						// still cleared afterward.
						stream.setStreamId(Integer.parseInt(buffer));
					}catch(Exception e){}
				}else if(name.equals(KEY_VALUE))
					stream.setValue(buffer);
				else if(name.equals(rootTag)){
					if(parentHandler != null)
						parentHandler.subParserComplete();
					// Returns before clearing the buffer; the parent reads getStream inside this
					// callback.
					return;
				}
				
				buffer="";
			}
			catch(Exception e){}
		}
	}


    public NetworkStreamInstance getStream() {
        return stream;
    }

}
