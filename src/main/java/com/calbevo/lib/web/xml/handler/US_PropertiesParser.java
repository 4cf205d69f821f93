package com.calbevo.lib.web.xml.handler;

import com.calbevo.lib.vo.item.AttachmentProperty;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * SAX Parser to get the list of properties from the given XML data.
 *
 *
 */
public class US_PropertiesParser extends US_ErrorResponseBaseHandler {
    private static String KEY_TAG = "property";
    /**
     * One sub-parser is reused for every "property" record and reset before each one.
     */
    US_UpdateItemPropertyParserHelper parser;
    ArrayList<AttachmentProperty> properties;

    public US_PropertiesParser() {
        parser = new US_UpdateItemPropertyParserHelper(this, KEY_TAG);
        reset();
    }

    public US_PropertiesParser(US_BaseHandler parentHandler) {
        this.parentHandler = parentHandler;
        parser = new US_UpdateItemPropertyParserHelper(this, KEY_TAG);
        reset();
    }

    @Override
    protected void subParserComplete() {
        if (currentSubParser instanceof US_UpdateItemPropertyParserHelper) {
            AttachmentProperty topic = ((US_UpdateItemPropertyParserHelper) currentSubParser).getProperty();
            if (topic != null) {
                properties.add(topic);
            }
        }
        currentSubParser = null;
        // Reset after the result is taken, so the next record starts clean.
        parser.reset();
    }

    @Override
    public void startDocument() throws SAXException {
        super.startDocument();
    }

    /**
     * Used to reset the values back to their default, except for the parent handler value.
     */
    @Override
    public void reset() {
        parser.reset();
        // A new list is assigned rather than clearing the old one. A list returned earlier by
        // getProperties keeps its contents.
        properties = new ArrayList<>();
    }

    @Override
    public void startElement(String uri, String name, String qName,
            Attributes atts) throws SAXException {
        super.startElement(uri, name, qName, atts);

        if (currentSubParser == null) {
            //begin the VO for the new record
            if (name.equals(KEY_TAG)) {
                parser.reset();
                currentSubParser = parser;
            }

            //if there is a sub-parser set to handle data, pass the start element call to that parser
            if (currentSubParser != null) {
                currentSubParser.startElement(uri, name, qName, atts);
            }
        }
    }

    @Override
    public void endElement(String uri, String name, String qName) {
        super.endElement(uri, name, qName);
        if (currentSubParser != null) {
        }
    }

    /**
     * Returns the live list, which grows as more records complete.
     */
    public List<AttachmentProperty> getProperties() {
        return this.properties;
    }
}
