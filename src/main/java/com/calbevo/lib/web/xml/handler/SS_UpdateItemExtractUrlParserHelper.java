/*
 * A sub-parser that fills one UpdateRecord.ExtractUrl from the text of its "u", "d" and "l" child
 * elements. Closing its root tag, "e" by default, calls the parent's subParserComplete so the
 * parent can read getUrl. It is driven by a parent handler that forwards element events to it
 * while it is the active sub-parser.
 */
package com.calbevo.lib.web.xml.handler;

import com.calbevo.lib.vo.item.UpdateRecord;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class SS_UpdateItemExtractUrlParserHelper extends US_BaseHandler {
    private static String KEY_URL = "u";
    private static String KEY_DISPLAY = "d";
    private static String KEY_LINK = "l";

    UpdateRecord.ExtractUrl link; 
    /**
     * Closing this tag ends the record; it can be overridden through the second constructor.
     */
    private String rootTag = "e";

    protected SS_UpdateItemExtractUrlParserHelper(US_BaseHandler parentHandler){
        reset(parentHandler);
    }

    protected SS_UpdateItemExtractUrlParserHelper(US_BaseHandler parentHandler, String root){
        this(parentHandler);
        // Set after the chained constructor has run, so it replaces the default "e".
        rootTag = root;
    }

    // Initializes the XmlParser
    public void startDocument() throws SAXException {
        super.startDocument();
    }

    // Reset (after item complete)
    @Override
    public void reset(){
        // A new ExtractUrl each time, so a record returned earlier by getUrl keeps its values.
        this.link = new UpdateRecord.ExtractUrl();
        this.currentSubParser = null;
    }
    // Reset (after item complete)
    public void reset(US_BaseHandler parentHandler){
        // Clears the record first, then binds the parent that will be notified when the root
        // closes.
        reset();
        this.parentHandler = parentHandler;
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

    /**
     * Does not call super.endElement and reads buffer directly; all exceptions are swallowed.
     */
    public void endElement(String uri, String name, String qName) {
        try {
            if (name.equals(KEY_URL)) { 
                this.link.url = buffer;
            } else if(name.equals(KEY_DISPLAY)) {
                this.link.display = buffer;
            } else if(name.equals(KEY_LINK)) {
                this.link.link = buffer;
            } else if(name.equals(this.rootTag)) {
                if(this.parentHandler != null)
                    this.parentHandler.subParserComplete();
                // Returning here skips the buffer reset below once the parent has been notified.
                return;
            }
            buffer = "";
        } catch (Exception e) {
        }
        
    }
    public UpdateRecord.ExtractUrl getUrl() {
        return this.link;
    }
}
