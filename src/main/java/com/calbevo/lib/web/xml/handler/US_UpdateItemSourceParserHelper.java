/*
 * Fills a SourceApplication from closing tags for id, uid, network, network icon, name,
 * application icon and source URL. It notifies the parent when the root tag closes ("o" by
 * default). The update helper keeps one instance and calls reset() before each source element.
 * getSource must therefore be read before the next reset, which that helper does in its
 * subParserComplete.
 */
package com.calbevo.lib.web.xml.handler;

import com.calbevo.lib.vo.item.SourceApplication;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class US_UpdateItemSourceParserHelper extends US_BaseHandler {
    public static final String TAG = US_UpdateItemSourceParserHelper.class.getSimpleName();
    
    /**
     * Keys are case-sensitive: "i"/"I", "u"/"U" and "n"/"N" map to different setters.
     */
    private static String KEY_ID = "i";
    private static String KEY_NET = "n";
    private static String KEY_NET_ICON = "network_icon";
    private static String KEY_UID = "u";
    private static String KEY_NAME = "N";
    private static String KEY_APP_ICON = "I";
    private static String KEY_URL = "U";

    SourceApplication source;
    private String rootTag = "o";

    protected US_UpdateItemSourceParserHelper(US_BaseHandler parentHandler) {
        reset(parentHandler);
    }
    protected US_UpdateItemSourceParserHelper(US_BaseHandler parentHandler,
            String root) {
        this(parentHandler);
        rootTag = root;
    }

    public void startDocument() throws SAXException {
        super.startDocument();
    }

    /**
     * The no-argument form keeps the parent, so the owning helper can reuse this object for each
     * source.
     */
    public void reset() {
        source = new SourceApplication();
        currentSubParser = null;
    }

    public void reset(US_BaseHandler parentHandler) {
        reset();
        this.parentHandler = parentHandler;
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
        try {
            if (name.equals(KEY_ID)) {
                source.setId(buffer);
            } else if (name.equals(KEY_UID)) {
                source.setUid(buffer);
            } else if (name.equals(KEY_NET)) {
                try {
                    // The value is narrowed to a byte; "256" becomes 0, and text that is not a
                    // number leaves network unchanged.
                    source.setNetwork((byte) Integer.parseInt(buffer));
                } catch (Exception e) {}
            } else if (name.equals(KEY_NET_ICON)) {
                source.setNetworkIcon(buffer);
            } else if (name.equals(KEY_NAME)) {
                source.setName(buffer);
            } else if (name.equals(KEY_APP_ICON)) {
                source.setApplicationIcon(buffer);
            } else if (name.equals(KEY_URL)) {
                source.setSourceUrl(buffer);
            } else if (name.equals(rootTag)) {
                if (parentHandler != null)
                    parentHandler.subParserComplete();
            }

            // The buffer is cleared after every closing tag, including the root, unless a setter
            // threw.
            buffer = "";
        } catch (Exception e) {
        }
    }

    public SourceApplication getSource() {
        return source;
    }

}
