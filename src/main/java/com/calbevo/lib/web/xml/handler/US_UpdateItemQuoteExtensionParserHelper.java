/*
 * Builds a QuoteExtension from closing tags for title, title HTML, network, text, text HTML and
 * URL, copying each from the inherited buffer. When the root tag closes ("q" unless the
 * constructor is given another), it notifies the parent, which can then call getQuoteExtension. No
 * nested helper is ever created here, so each element is handled directly.
 */
package com.calbevo.lib.web.xml.handler;

import com.calbevo.lib.vo.item.ext.QuoteExtension;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class US_UpdateItemQuoteExtensionParserHelper extends
	US_BaseHandler {


    private static String KEY_NET = "n";
    private static String KEY_TITLE = "t";
    private static String KEY_TITLE_HTML = "h";
    private static String KEY_URL = "u";
    /**
     * Keys are case-sensitive: "x" holds the plain text and "X" its HTML form.
     */
    private static String KEY_TEXT = "x";
    private static String KEY_TEXT_HTML = "X";

    
    /**
     * This is null only until the constructor's reset runs; each reset replaces it, so a caller
     * must read it first.
     */
    QuoteExtension quote= null;
    private String rootTag = "q";

    protected US_UpdateItemQuoteExtensionParserHelper(US_BaseHandler parentHandler) {
        reset(parentHandler);
    }
    protected US_UpdateItemQuoteExtensionParserHelper(US_BaseHandler parentHandler,
            String root) {
        this(parentHandler);
        rootTag = root;
    }

    public void startDocument() throws SAXException {
        super.startDocument();
    }

    public void reset(US_BaseHandler parentHandler) {
        this.parentHandler = parentHandler;
        quote = new QuoteExtension();
    }

    public void startElement(String uri, String name, String qName, Attributes atts)
            throws SAXException {
        super.startElement(uri, name, qName, atts);
        if (currentSubParser == null) {
            
            if (currentSubParser != null) {
                currentSubParser.startElement(uri, name, qName, atts);
            }
        }
    }

    public void endElement(String uri, String name, String qName) {
        super.endElement(uri, name, qName);
        if (currentSubParser == null) {
            try {
                
                if (name.equals(KEY_TITLE)) {
                    quote.title = buffer;
                } else if (name.equals(KEY_TITLE_HTML)) {
                    quote.title_html = buffer;
                } else if (name.equals(KEY_NET)) {
                    try {
                        // The value is narrowed to a byte after parsing, so "200" becomes -56;
                        // non-numeric text leaves network unchanged.
                        quote.network = (byte) Integer.parseInt(buffer);
                    } catch (Exception e) {}
                } else if (name.equals(KEY_TEXT)) {
                    quote.text = buffer;
                } else if (name.equals(KEY_TEXT_HTML)) {
                    quote.text_html = buffer;
                } else if (name.equals(KEY_URL)) {
                    quote.quote_url = buffer;
                }
                else if (name.equals(rootTag)) {
                    // Falls through to clear the buffer like the other branches.
                    if (parentHandler != null)
                        parentHandler.subParserComplete();
                }

                buffer = "";
            } catch (Exception e) {
            }
        }
    }

    /**
     * Only drops the reference, because this class never sets a helper that has a result to
     * collect.
     */
    protected void subParserComplete() {
        currentSubParser = null;
    }

    public QuoteExtension getQuoteExtension() {
        return quote;
    }

}
