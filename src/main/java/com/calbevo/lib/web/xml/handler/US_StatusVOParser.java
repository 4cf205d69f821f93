/*
 * Fills one StatusVO from the child elements of a status record: network type, id, message, code
 * and data are taken from buffer on each end tag, and the buffer is then cleared. The closing
 * root_tag calls the parent's subParserComplete, after which the parent reads the record through
 * getRecord. reset must run before the next record so it gets a new StatusVO, as US_StatusParser
 * does.
 */
package com.calbevo.lib.web.xml.handler;

import com.calbevo.lib.vo.StatusVO;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Status parser
 */
public class US_StatusVOParser extends US_ErrorResponseBaseHandler {
    private static String KEY_NET = "n";
    private static String KEY_ID = "i";
    private static String KEY_MSG = "m";
    private static String KEY_CODE = "c";
    private static String KEY_DATA = "d";
    /**
     * If null, equals never matches, so the parent is never told a record ended.
     */
    private String root_tag = null;
    StatusVO statusVo;

    public US_StatusVOParser(US_BaseHandler parentHandler, String root_tag) {
        this.parentHandler = parentHandler;
        this.root_tag = root_tag;
        reset();
    }

    @Override
    protected void subParserComplete() {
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
        // A new object keeps a record already handed out by getRecord from being overwritten.
        statusVo = new StatusVO();
    }

    @Override
    public void startElement(String uri, String name, String qName,
            Attributes atts) throws SAXException {
        super.startElement(uri, name, qName, atts);

        if (currentSubParser == null) {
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
            if (name.equals(root_tag)) {
                if (parentHandler != null) {
                    parentHandler.subParserComplete();
                }
            }
            else if (name.equals(KEY_NET)) {
                try {
                    // The int is narrowed to a byte, so 300 is stored as 44; non-numeric text
                    // leaves the previous network type.
                    statusVo.setNetworkType((byte) Integer.parseInt(buffer));
                }
                catch (Exception ignored) {
                }
            }
            else if (name.equals(KEY_ID)) {
                statusVo.setId(buffer);
            }
            else if (name.equals(KEY_MSG)) {
                statusVo.setMsg(buffer);
            }
            else if (name.equals(KEY_CODE)) {
                try {
                    statusVo.setCode(Integer.parseInt(buffer));
                }
                catch (Exception e) {
                    // Text that is not an int, including an empty element, yields code 1.
                    statusVo.setCode(1);
                }
            }
            else if (name.equals(KEY_DATA)) {
                statusVo.setData(buffer);
            }
            //reset the buffer after each value
            buffer = "";
        }
    }

    public StatusVO getRecord() {
        return statusVo;
    }
}
