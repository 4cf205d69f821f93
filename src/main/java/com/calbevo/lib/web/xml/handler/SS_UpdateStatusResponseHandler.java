package com.calbevo.lib.web.xml.handler;

import android.util.Log;

import com.calbevo.lib.vo.item.UpdateRecord;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Builds one UpdateRecord per item element. The records go to list and are counted in msgs.
 */
public class SS_UpdateStatusResponseHandler extends
        US_ErrorResponseBaseHandler {

    public static final String TAG = SS_UpdateStatusResponseHandler.class.getSimpleName();;
    /**
     * Compared ignoring case in endElement, and matched exactly as spelled here.
     */
    private static final String KEY_TAG = "udpate_status";
    private static final String KEY_ITEM = "item";
    private int msgs = 0;
    public List<UpdateRecord> list = new ArrayList<UpdateRecord>();
    /**
     * Passed to every item helper's reset. Nothing shown here changes it from true.
     */
    private boolean markMessagesRead = true;

    /**
     * Constructor
     */
    public SS_UpdateStatusResponseHandler () {
    }
    public SS_UpdateStatusResponseHandler (US_BaseHandler parentHandler) {
        this.parentHandler = parentHandler;
    }

    public int getMessageCount() {
        return msgs;
    }

    public List<UpdateRecord> getMessages() {
        return list;
    }

 

    /**
     * Called at the start of the document.
     */
    @Override
    public void startDocument() throws SAXException {
        // reset the parsed list and count for each parse.
        list.clear();
        msgs = 0;
    }

    /**
     * Called at the start of an element. The params are dependant on the XML
     * document
     */
    @Override
    public void startElement(String namespaceURI, String localName,
            String qName, Attributes atts) {

        // Exceptions are logged and swallowed, so one bad element does not stop the SAX parse.
        // That is why this override throws no SAXException.
        try {
            super.startElement(namespaceURI, localName, qName, atts);

            if(currentSubParser == null){
                // check item tags 
                if (localName.equals(KEY_ITEM)) {
                    // A fresh helper for every item, with the item tag as its root, so one record
                    // never shares state with another.
                    currentSubParser = new US_UpdateItemParserHelper(this, localName);
                    ((US_UpdateItemParserHelper)currentSubParser).reset(this.markMessagesRead);
                }
                
                // Forwards the opening item tag so the helper sees its own root.
                if(currentSubParser != null)
                    currentSubParser.startElement(namespaceURI, localName, qName, atts);
            }
        } catch (Exception e) {
            Log.e(TAG, "startElement", e);
            return;
        }
    }

    /**
     * Called at the end of an element. The params are dependant on the XML
     * document
     */
    @Override
    public void endElement(String namespaceURI, String localName, String qName) {
        try {
            super.endElement(namespaceURI, localName, qName);
            if(currentSubParser == null){
                // On the root tag the buffer is not cleared. Any other tag clears it here.
                if (localName.equalsIgnoreCase(KEY_TAG)) {
                    if(this.parentHandler != null)
                        this.parentHandler.subParserComplete();
                } else {
                    // reset main buffer for next parsing
                    buffer = "";                    
                }
                
            }
            return;
        } catch (Exception e) {
            Log.e(TAG, "endElement", e);
            return;
        }
    }
    /**
     * Called at the end of the document.
     */
    @Override
    public void endDocument() throws SAXException {
    }

    @Override
    protected void subParserComplete() {
        if(currentSubParser instanceof US_UpdateItemParserHelper) {
            // An exception from the helper is ignored. The helper is dropped either way.
            try {
                this.msgs++;
                this.list.add(((US_UpdateItemParserHelper)currentSubParser).getUpdateRecord());
            } catch(Exception e){
            }

        }
        this.currentSubParser = null;
    }
}
