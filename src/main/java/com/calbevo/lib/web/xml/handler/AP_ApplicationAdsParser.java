/*
 * Collects the list of ads in an ad-list response. For each ad element it starts a new
 * AP_ApplicationAdParser as the active sub-parser. When that sub-parser reports completion through
 * subParserComplete, this handler appends the finished ad and clears the slot for the next one.
 */
package com.calbevo.lib.web.xml.handler;

import android.util.Log;

import com.calbevo.lib.vo.item.ext.ApplicationAdExtension;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class AP_ApplicationAdsParser extends US_ErrorResponseBaseHandler {

    public static final String TAG = SS_AlbumsParser.class.getSimpleName();

    private static String KEY_TAG = "ppdAds";
    private static String KEY_AD_TAG = "ppdAd";
    
    List<ApplicationAdExtension> mAds = null;
    
    public AP_ApplicationAdsParser() {

        reset(parentHandler);
    }

    protected AP_ApplicationAdsParser(US_BaseHandler parentHandler) {


        reset(parentHandler);
    }

    @Override
    public void startDocument() throws SAXException {

        super.startDocument();
    }
    
    
    public void reset(US_BaseHandler parentHandler) {
        
        this.parentHandler = parentHandler;
        // The list starts empty, so getAds returns an empty list rather than null when the
        // response has no ads.
        mAds = new ArrayList<ApplicationAdExtension>();
    }
    
    
    @Override
    public void startElement(String uri, String name, 
            String qName, Attributes atts) throws SAXException {

        super.startElement(uri, name, qName, atts);

        if (currentSubParser == null) {

            // Each ad element gets its own sub-parser and so its own ad object, which leaves
            // earlier entries in the list untouched.
            if (name.equals(KEY_AD_TAG) ) {

                currentSubParser = new AP_ApplicationAdParser(this, KEY_AD_TAG);
            }

            if (currentSubParser != null) {

                // The opening ad tag is forwarded so that the sub-parser sees the start of its own
                // root element.
                currentSubParser.startElement(uri, name, qName, atts);
            }
        }
    }
    
    
    @Override
    public void endElement( String uri, String name, 
            String qName) {
        
        super.endElement(uri, name, qName);

        if (currentSubParser == null) {

        	try {
        		
        		// The closing list tag only notifies anything when this parser is nested under
        		// another handler.
        		if (name.equals(KEY_TAG)) {
        			
        			if (parentHandler != null) {
        				
        				parentHandler.subParserComplete();
        			}
        			
        		}
        		
        		buffer = "";
        	} catch(Exception e) {
        		
        		Log.e(TAG, "Extension Error:", e);
        	}
        	
        } 
    }

    @Override
    protected void subParserComplete() {

        if (currentSubParser instanceof AP_ApplicationAdParser) {

            if (((AP_ApplicationAdParser) currentSubParser).getAd() != null) {

                mAds.add(((AP_ApplicationAdParser) currentSubParser).getAd());
            }
        }

        // Clearing the slot lets the next ad element start a new sub-parser in startElement.
        currentSubParser = null;
    }

    public List<ApplicationAdExtension> getAds() {

        return mAds;
    }
    	
}
