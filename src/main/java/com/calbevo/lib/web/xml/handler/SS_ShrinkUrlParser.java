/*
 * Reads a URL-shortening response into a ShortUrl, taking the text of the "original" and "short"
 * elements, with names matched case-insensitively. Closing "shorten_url" notifies parentHandler.
 * No sub-parser is ever installed here, so every event is handled at the top level.
 */
package com.calbevo.lib.web.xml.handler;

import android.util.Log;

import com.calbevo.lib.vo.ShortUrl;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class SS_ShrinkUrlParser extends US_ErrorResponseBaseHandler {
    public static final String TAG = SS_ShrinkUrlParser.class.getSimpleName();

    private static String KEY_TAG = "shorten_url";
    private static String KEY_ORIGINAL = "original";
    private static String KEY_SHORT = "short";
    /**
     * Replaced by each reset, so a ShortUrl returned earlier is not changed by later parses.
     */
    ShortUrl url = null;

    public SS_ShrinkUrlParser(){
        // Passes along whatever parentHandler already holds, so the only effect is a fresh
        // ShortUrl.
        reset(this.parentHandler);
    }
    protected SS_ShrinkUrlParser(US_BaseHandler parentHandler){
        reset(parentHandler);
    }

    // Initializes the XmlParser
    public void startDocument() throws SAXException {
        super.startDocument();
    }

    // Reset (after item complete)
    public void reset(US_BaseHandler parentHandler){
        this.parentHandler = parentHandler;
        this.url = new ShortUrl();
    }

    // Process the opening element tag
    public void startElement(String uri, String name, String qName,
            Attributes atts) throws SAXException {
        super.startElement(uri, name, qName, atts);

        if(currentSubParser == null){
            if(currentSubParser != null)
                currentSubParser.startElement(uri, name, qName, atts);
        }
    }
    // Process the closing (and opening for empty) tags
    public void endElement(String uri, String name, String qName) {
        super.endElement(uri, name, qName);
        if(currentSubParser == null){
            try {
                // Matching ignores case, so "SHORT" or "Original" are also accepted.
                if (name.equalsIgnoreCase(KEY_ORIGINAL)) { 
                    url.setOriginalUrl(buffer); 
                } else if(name.equalsIgnoreCase(KEY_SHORT)) {
                    url.setShortUrl(buffer);
                } else if(name.equalsIgnoreCase(KEY_TAG)) {
                     if(this.parentHandler != null)
                         this.parentHandler.subParserComplete();
                }
                // reset main buffer for next parsing
                buffer = "";
            } catch (Exception e) {
                // If a setter throws, the exception is logged and buffer is not cleared, because
                // the reset sits inside the try.
                Log.e(TAG, "Extension Error:", e);
            }
        }
    }

    /**
     * Clears the active sub-parser so later elements are handled here again.
     */
    protected void subParserComplete(){
        this.currentSubParser = null;
    }
    public ShortUrl getShortUrl() {
        return url;
    }

}
