package com.calbevo.lib.web.xml.handler;

import com.calbevo.lib.vo.StatusVO;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Status parser
 */
public class US_StatusParser extends US_ErrorResponseBaseHandler {
    private static String KEY_STATUS = "s";
    /**
     * One status parser is reused for every "s" record.
     */
    US_StatusVOParser parser;
    List<StatusVO> statuses;
    private String root_tag = null;

    public US_StatusParser(US_BaseHandler parentHandler) {
        // With a null root tag, name.equals(null) is always false, so the parent is never
        // notified.
        this(parentHandler, null);
    }

    public US_StatusParser(US_BaseHandler parentHandler, String root_tag) {
        this.root_tag = root_tag;
        this.parentHandler = parentHandler;
        parser = new US_StatusVOParser(this, KEY_STATUS);
        reset();
    }

    @Override
    protected void subParserComplete() {
        if (currentSubParser instanceof US_StatusVOParser) {
            StatusVO resp = ((US_StatusVOParser) currentSubParser).getRecord();
            if (resp != null) {
                // A null record is not added.
                statuses.add(resp);
            }
        }
        currentSubParser = null;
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
        this.statuses = new ArrayList<>();
        // Also drops any active sub-parser, so a reset in mid-record starts clean.
        currentSubParser = null;
    }

    public void reset(String root_tag) {
        reset();
        this.root_tag = root_tag;
    }

    @Override
    public void startElement(String uri, String name, String qName,
            Attributes atts) throws SAXException {
        super.startElement(uri, name, qName, atts);

        //if there is no sub-parser to handle this data, see if it should be allotted to one
        if (currentSubParser == null) {
            //start receiving data for a new status record
            if (name.equals(KEY_STATUS)) {
                // Resetting assigns a new StatusVO, so records already in the list are not
                // overwritten by the next one.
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
        //only handle the element here when no sub-parser is active
        if (currentSubParser == null) {
            // The buffer is not reset here.
            if (name.equals(root_tag) && parentHandler != null) {
                parentHandler.subParserComplete();
            }
        }
    }

    public List<StatusVO> getStatuses() {
        return this.statuses;
    }
}
