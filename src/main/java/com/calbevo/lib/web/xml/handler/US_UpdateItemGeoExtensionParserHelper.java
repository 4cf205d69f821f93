/*
 * Builds one GeoExtension from a geo element, storing latitude, longitude and display text as
 * their tags close. The place element is handed to a new US_PlaceParserHelper. Its result lands in
 * geo.place when that parser calls subParserComplete, and the delegate is then cleared. reset, run
 * by the constructors, installs the parent and a fresh GeoExtension. Closing the root tag reports
 * completion so the parent can read getGeoExtension.
 */
package com.calbevo.lib.web.xml.handler;

import android.util.Log;

import com.calbevo.lib.vo.item.ext.GeoExtension;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Geo Extension:
 * <g><l>latitude</l><L>longitude</L>{<c>PLACE</c>}</g>
 */
public class US_UpdateItemGeoExtensionParserHelper extends US_BaseHandler {
	public static final String TAG = US_UpdateItemGeoExtensionParserHelper.class.getSimpleName();
	
	private static String KEY_LAT = "l";
	private static String KEY_LONG = "L"; // Uppercase to be unique..
	private static String KEY_PLACE = "c";
	private static String KEY_DISPLAY = "d";
	
	GeoExtension geo = null;	
	private String rootTag;

	/* Constructor */
	protected US_UpdateItemGeoExtensionParserHelper(US_BaseHandler parentHandler){
		super();
		reset(parentHandler);
		this.rootTag = "g";
	}
	
	protected US_UpdateItemGeoExtensionParserHelper(US_BaseHandler parentHandler, String root){
		this(parentHandler);
		this.rootTag = root;
	}
	
	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
	}
	
	public void reset(US_BaseHandler parentHandler) {
		this.parentHandler = parentHandler;
		this.geo = new GeoExtension();
	}
	
	/*********************************** XML DOM PARSER DELEGATOR ***********************************/
	
	@Override
	public void startElement(String uri, String name, String qName, Attributes atts) throws SAXException {
		super.startElement(uri, name, qName, atts);
		if ((currentSubParser == null)) {
			// Since GEO EXTENSION's place is INSIDE the rootTag
			if((name.equals(rootTag) || name.equals(KEY_LAT) || name.equals(KEY_LONG) || name.equals(KEY_PLACE))){
				// Dont do anything except check for currentSubParser;
				if(name.equals(KEY_PLACE)){
					// The place parser uses the opened tag as its root, and the start event
					// forwarded below lets it see that tag.
					currentSubParser = new US_PlaceParserHelper(this, name);
				}
			}
			if (currentSubParser != null) { // sets a delegate from previous attr,
				currentSubParser.startElement(uri, name, qName, atts);
			}
		}
	}

	@Override
	public void endElement(String uri, String name, String qName) {
		super.endElement(uri, name, qName);
		if (currentSubParser == null) {
			try {
				if(name.equals(KEY_LAT)){
					// Latitude and longitude are kept as raw text without numeric parsing, so any
					// string is accepted.
					geo.latitude = buffer;
				} else if(name.equals(KEY_LONG)){
					geo.longitude = buffer;
				} else if(name.equals(KEY_DISPLAY)){
					geo.display = buffer;
				} else if(name.equals(rootTag)) {  // Start Tag surrounding Root -> Exiting
					if(parentHandler != null){
						parentHandler.subParserComplete();
					}
				} 
				// Clearing buffer after each close keeps one tag's text out of the next field.
				buffer = "";
			} catch (Exception e) {
				Log.e(TAG, "Parser", e);
			}
		}
	}
	
	@Override
	protected void subParserComplete() {
	    if(currentSubParser instanceof US_PlaceParserHelper){
	    	geo.place = ((US_PlaceParserHelper)currentSubParser).getPlace();
	    }
	    // Clearing the delegate returns later latitude, longitude or display tags to this handler.
	    currentSubParser = null;
	}

	/*********************************** GETTER *****************************************/

	public GeoExtension getGeoExtension(){
		return this.geo;
	}
}
