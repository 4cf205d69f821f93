package com.calbevo.lib.web.xml.handler;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Skips a whole element subtree. The parent is notified only when the root tag closes at nesting
 * level 0.
 */
public class US_NodeConsumer extends US_ErrorResponseBaseHandler {
    private String root_tag = null;
    private int level = 0;

    public US_NodeConsumer(US_BaseHandler parentHandler, String root_tag) {
        reset(parentHandler, root_tag);
    }

    @Override
    public void startDocument() throws SAXException {
        super.startDocument();
    }

    /**
     * Sets the parent handler and root tag and resets the nesting level.
     */
    public void reset(US_BaseHandler parentHandler, String root_tag) {
        this.parentHandler = parentHandler;
        this.root_tag = root_tag;
        level = 0;
    }

    @Override
    public void startElement(String uri, String name, String qName, Attributes atts)
            throws SAXException {

        super.startElement(uri, name, qName, atts);

        // Elements named like the root (ignoring case) are not counted at level 0. The first
        // root-named close at level 0 therefore completes the subtree.
        if (level > 0 || !name.equalsIgnoreCase(root_tag)) {
            level++;
        }
    }

    @Override
    public void endElement(String uri, String name, String qName) {
        super.endElement(uri, name, qName);

        //only handle the element here when no sub-parser is active
        if (currentSubParser == null) {
            if (name.equalsIgnoreCase(root_tag) && level == 0) {
                if (parentHandler != null) {
                    parentHandler.subParserComplete();
                }
            } else {
                level--;
            }
            // Keeps the level at 0 or above when closes outnumber counted starts.
            if (level < 0) {
                level = 0;
            }

            //reset the buffer after each value
            buffer = "";
        }

    }
}
