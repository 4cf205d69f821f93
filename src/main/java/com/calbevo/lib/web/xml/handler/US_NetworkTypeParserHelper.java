package com.calbevo.lib.web.xml.handler;

import android.text.TextUtils;

import com.calbevo.lib.enumerations.AuthType;
import com.calbevo.lib.enumerations.NetworkStream;
import com.calbevo.lib.enumerations.NetworkType;

import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * SAX handler (parser) to get the supported & available network types from the given XML data
 *
 *
 */
public class US_NetworkTypeParserHelper extends US_BaseHandler {
    public static final String TAG = "US_NetworkTypeParserHelper";
    //XML element keys
    private static String KEY_ID = "i";
    private static String KEY_NAME = "n";
    private static String KEY_DESCRIPTION = "d";
    private static String KEY_ICON = "j";
    private static String KEY_SUPPORTED_STREAM = "s";
    private static String KEY_SUPPORTED_NOTIFICATION_STREAM = "f";
    private static String KEY_SUPPORTED_PRIVATE_STREAM = "p";
    private static String KEY_SUPPORTED_SEARCH_STREAM = "supported_search_stream";
    private static String KEY_SUPPORTED_TYPE = "t";
    private static String KEY_AUTH_TYPE = "h";
    private static String KEY_SUPPORTED_ACCOUNTS = "a";
    private static String KEY_CAPABILITY = "c";
    private static String KEY_SUPPORTED_STREAMS = "M";
    //result object containing details from the parsed-record
    private NetworkType network = null;
    /**
     * Default root tag. Its close notifies the parent handler, and its start creates the
     * NetworkType. The constructor taking a root replaces it.
     */
    private String rootTag = "supported_network";
    private US_NetworkStreamsParser mStreamsParser = null;
    public US_NetworkTypeParserHelper(US_BaseHandler parentHandler) {
        // The streams sub-parser is created once and reused. startElement resets it before each
        // "M" element.
        mStreamsParser = new US_NetworkStreamsParser(this, KEY_SUPPORTED_STREAMS);
        reset(parentHandler);
    }

    /**
     * Without a parent, closing the root tag only ends this record.
     */
    public US_NetworkTypeParserHelper() {
        this(null);
    }

    public US_NetworkTypeParserHelper(US_BaseHandler parentHandler, String root) {
        this(parentHandler);
        rootTag = root;
    }

    @Override
    public void startDocument() throws SAXException {
        super.startDocument();
    }

    /**
     * Sets the parent handler and clears the parsed network.
     */
    public void reset(US_BaseHandler parentHandler) {
        this.parentHandler = parentHandler;
        network = null;
    }

    @Override
    public void startElement(String uri, String name, String qName,
            Attributes atts) throws SAXException {
        super.startElement(uri, name, qName, atts);
        if (currentSubParser == null) {
            if (name.equals(rootTag)) {
                // The NetworkType exists only after the root start tag. A value element closed
                // earlier hits a null network, the outer catch takes the exception, and that value
                // is dropped.
                network = new NetworkType();
            }
            else if (name.equals(KEY_SUPPORTED_STREAMS)) {
                mStreamsParser.reset();
                currentSubParser = mStreamsParser;
            }
            //if there is a sub-parser set to handle data, pass the start element call to that parser
            if (currentSubParser != null) {
                // The "M" start tag itself is forwarded, so the streams parser sees its own root.
                currentSubParser.startElement(uri, name, qName, atts);
            }
        }
    }

    @Override
    public void endElement(String uri, String name, String qName) {
        super.endElement(uri, name, qName);

        //only handle the element here when no sub-parser is active
        if (currentSubParser == null) {
            try {
                if (name.equals(KEY_ID)) {  //ID of the network
                    try {
                        // The cast keeps only the low byte: "200" is stored as -56. A non-numeric
                        // or empty id leaves the id unchanged.
                        network.setId((byte) (Integer.parseInt(buffer)));
                    }
                    catch (Exception e) {
                        //do nothing
                    }
                }
                else if (name.equals(KEY_NAME)) {   //get the name of the network
                    network.setName(buffer);
                }
                //get the Description for the network
                else if (name.equals(KEY_DESCRIPTION)) {
                    network.setDescription(buffer);
                }
                else if (name.equals(KEY_ICON)) {   //get the icon type for the network
                    network.setIcon(buffer);
                }
                else if (name.equals(KEY_SUPPORTED_STREAM) && !TextUtils.isEmpty(buffer)) {   //get the available streams
                    // Empty values fail the condition here and in the branches below, so no blank
                    // entries are added.
                    network.addSupportedStream(buffer);
                }
                else if (name.equals(KEY_SUPPORTED_NOTIFICATION_STREAM) && !TextUtils.isEmpty(buffer)) {   //get the available stream for notifications
                    network.addSupportedNotificationStream(buffer);
                }
                else if (name.equals(KEY_SUPPORTED_PRIVATE_STREAM) && !TextUtils.isEmpty(buffer)) {   //get the available private stream
                    network.addSupportedPrivateStream(buffer);
                }
                else if (name.equals(KEY_SUPPORTED_SEARCH_STREAM) && !TextUtils.isEmpty(buffer)) {   //get the available search stream
                    network.addSupportedSearchStream(buffer);
                }
                else if (name.equals(KEY_SUPPORTED_TYPE) && !TextUtils.isEmpty(buffer)) {     //get the available types for the network
                    network.addSupportedType(buffer);
                }
                else if (name.equals(KEY_CAPABILITY) && !TextUtils.isEmpty(buffer)) {     //get the capability
                    network.addSupportedCapability(buffer);
                }
                else if (name.equals(KEY_AUTH_TYPE)) {    //set the authentiction type for the network
                    try {
                        // A numeric id is tried first, and any parse failure falls back to lookup
                        // by name. "300" does not fail: it is cast to 44 and passed to fromId.
                        network.setAuth_type(AuthType.fromId((byte) Integer.parseInt(buffer)));
                    }
                    catch (Exception e) {
                        network.setAuth_type(AuthType.fromName(buffer));
                    }
                }
                else if (name.equals(KEY_SUPPORTED_ACCOUNTS)) { //number of accounts supported by the network
                    try {
                        // A non-numeric count leaves the previous value in place.
                        network.setNumberAccountsSupported(Integer.parseInt(buffer));
                    }
                    catch (Exception ignored) {
                    }
                }
                else if (name.equals(rootTag)) {
                    if (parentHandler != null) {
                        parentHandler.subParserComplete();
                    }
                    // Returns before the buffer reset, so the buffer is not cleared on the root
                    // close.
                    return;
                }
                //reset the buffer after each value
                buffer = "";
            }
            catch (Exception e) {
            }
        }
    }

    @Override
    protected void subParserComplete() {
        // Streams are appended to the current network. This requires the root start tag to come
        // before "M".
        if (currentSubParser instanceof US_NetworkStreamsParser) {
            List<NetworkStream> streams = ((US_NetworkStreamsParser) currentSubParser).getStreams();
            for (NetworkStream s : streams) {
                network.addSupportedNetworkStream(s);
            }
        }
        // Clearing the sub-parser makes this handler take the following elements again.
        currentSubParser = null;
    }

    public NetworkType getNetwork() {
        return network;
    }
}
