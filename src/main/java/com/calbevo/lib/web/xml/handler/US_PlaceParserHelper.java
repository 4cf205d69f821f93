/*
 * Builds one GeoExtension.Place from the SAX events of a place record that opens and closes with
 * rootTag. Simple child elements are copied from buffer into place fields on their end tag, and
 * the count fields are parsed as ints. Address, here-now, mayor and property records go to a new
 * sub-parser created on their start tag. While one is active, this handler skips its own start and
 * end handling, and subParserComplete copies the sub-parser's result into place and clears it.
 * Category content is skipped through the inCategory flag, and the closing rootTag calls the
 * parent's subParserComplete.
 */
package com.calbevo.lib.web.xml.handler;

import android.text.TextUtils;
import android.util.Log;

import com.calbevo.lib.vo.item.AttachmentProperty;
import com.calbevo.lib.vo.item.ext.AttachmentExtension;
import com.calbevo.lib.vo.item.ext.GeoExtension;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * SAX handler (parser) to get the Location from the given XML data
 *
 *
 */
public class US_PlaceParserHelper extends US_BaseHandler {
    public static final String TAG = US_PlaceParserHelper.class.getSimpleName();
    private static String KEY_ID = "i";
    private static String KEY_IMAGE = "I";
    private static String KEY_LAT = "l";
    private static String KEY_LONG = "G";
    private static String KEY_NAME = "n";
    private static String KEY_DESC = "d";
    private static String KEY_FULL_NAME = "f";
    private static String KEY_BOUNDING_BOX = "b";
    private static String KEY_ADDRESSS = "a";
    private static String KEY_DISTANCE = "D";
    private static String KEY_HERE_NOW = "O";
    private static String KEY_HERE_NOW_COUNT = "o";
    private static String KEY_CHECKIN_COUNT = "K";
    private static String KEY_USERS_COUNT = "z";
    private static String KEY_MAYOR = "m";
    private static String KEY_TIPS_COUNT = "t";
    private static String KEY_BEENHERE = "B";
    private static String KEY_PROPERTY = "r";
    private static String KEY_CATEGORY = "C";
    private static String KEY_COMMANDS = "x";
    private static String KEY_VENUE_ID = "v";
    private static String KEY_VENUE_PHOTO = "V";
    /**
     * Record being filled; each reset replaces it, so a Place returned earlier by getPlace is not
     * changed by the next record.
     */
    GeoExtension.Place place;
    /**
     * Closing tag that ends the record; names compare case-sensitively, so the default "c" differs
     * from the category key "C".
     */
    private String rootTag = "c";
    /**
     * True between the start and end of a category element; end tags seen meanwhile are not copied
     * into place.
     */
    private boolean inCategory = false;

    protected US_PlaceParserHelper(US_BaseHandler parentHandler) {
        reset(parentHandler);
    }

    /**
     * Same as the one-argument constructor, then replaces the closing tag that ends the record.
     */
    protected US_PlaceParserHelper(US_BaseHandler parentHandler, String root) {
        this(parentHandler);
        rootTag = root;
    }

    @Override
    public void startDocument() throws SAXException {
        super.startDocument();
    }

    /**
     * Sets the parent handler and starts a new place.
     */
    public void reset(US_BaseHandler parentHandler) {
        this.parentHandler = parentHandler;
        // A fresh Place is created here and in reset(), so getPlace never returns null after
        // construction.
        this.place = new GeoExtension.Place();
    }

    @Override
    public void reset() {
        this.place = new GeoExtension.Place();
    }

    /**
     * Starts a new place and changes the closing tag, keeping the parent handler.
     */
    public void reset(String root) {
        reset();
        rootTag = root;
    }

    @Override
    public void startElement(String uri, String name, String qName,
            Attributes atts) throws SAXException {
        super.startElement(uri, name, qName, atts);
        // Start tags are only examined when no sub-parser is active, so a tag nested inside an
        // active address or here-now record never opens a second sub-parser.
        if (currentSubParser == null) {
            //allot nested records to their sub-parsers
            if (name.equals(KEY_ADDRESSS)) {
                // Each nested record gets a new helper, with the current tag name passed as its
                // root tag.
                currentSubParser = new US_AddressParserHelper(this, name);
            }
            else if (name.equals(KEY_HERE_NOW)) {
                currentSubParser = new SS_PlaceHereNowParser(this, name);
            }
            else if (name.equals(KEY_MAYOR)) {
                currentSubParser = new US_UpdateItemUserParserHelper(this, name);
            }
            else if (name.equals(KEY_PROPERTY)) {
                currentSubParser = new US_UpdateItemPropertyParserHelper(this, name);
            }
            else if (name.equals(KEY_CATEGORY)) {
                // Categories get no sub-parser; the flag alone makes endElement ignore their
                // children, so a category's own name element does not overwrite place.name.
                inCategory = true;
            }
            else if (name.equals(KEY_VENUE_PHOTO)) {
                // The photo object is created on the start tag because width and height come from
                // the w and h attributes, while the url is set from the text on the end tag; a
                // missing or non-numeric attribute leaves that dimension unset.
                place.photo = new AttachmentExtension.PhotoInfo();
                if (!TextUtils.isEmpty(atts.getValue("w"))) {
                    try {
                        place.photo.width = Integer.parseInt(atts.getValue("w"));
                    }
                    catch (Exception e) {
                    }
                }
                if (!TextUtils.isEmpty(atts.getValue("h"))) {
                    try {
                        place.photo.height = Integer.parseInt(atts.getValue("h"));
                    }
                    catch (Exception e) {
                    }
                }
            }

            //if there is a sub-parser set to handle data, pass the start element call to that parser
            if (currentSubParser != null) {
                // Forwarding the opening tag lets the new sub-parser see its own root element.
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
                // Every end tag inside a category is dropped except the category's own closing
                // tag, which clears the flag; the closing rootTag is not acted on while the flag
                // is set.
                if (inCategory) {   //do nothing for tags inside the category tag, but make sure to reset once its over
                    if (name.equals(KEY_CATEGORY)) {
                        inCategory = false;
                    }
                }
                else {
                    if (name.equals(KEY_LAT)) {
                        place.latitude = buffer;
                    }
                    else if (name.equals(KEY_IMAGE)) {
                        place.image = buffer;
                    }
                    else if (name.equals(KEY_LONG)) {
                        place.longitude = buffer;
                    }
                    else if (name.equals(KEY_VENUE_ID)) {
                        place.venue_id = buffer;
                    }
                    else if (name.equals(KEY_VENUE_PHOTO)) {
                        place.photo.url = buffer;
                    }
                    else if (name.equals(KEY_BEENHERE)) {
                        // Only the exact text "1" counts as true; "true" or "yes" give false.
                        place.beenHere = buffer.equals("1");
                    }
                    else if (name.equals(KEY_CHECKIN_COUNT)) {
                        try {
                            // Non-numeric text such as "12a" throws and is ignored, leaving the
                            // previous count.
                            place.checkinCount = Integer.parseInt(buffer);
                        }
                        catch (Exception ignored) {
                        }
                    }
                    else if (name.equals(KEY_USERS_COUNT)) {
                        try {
                            place.userCount = Integer.parseInt(buffer);
                        }
                        catch (Exception ignored) {
                        }
                    }
                    else if (name.equals(KEY_ID)) {
                        place.id = buffer;
                    }
                    else if (name.equals(KEY_NAME)) {
                        place.name = buffer;
                    }
                    else if (name.equals(KEY_DESC)) {
                        place.description = buffer;
                    }
                    else if (name.equals(KEY_FULL_NAME)) {
                        place.full_name = buffer;
                    }
                    else if (name.equals(KEY_BOUNDING_BOX)) {
                        place.bounding_box = buffer;
                    }
                    else if (name.equals(KEY_DISTANCE)) {
                        place.distance_from_me = buffer;
                    }
                    else if (name.equals(KEY_HERE_NOW_COUNT)) {
                        try {
                            place.hereNowCount = Integer.parseInt(buffer);
                        }
                        catch (Exception ignored) {
                        }
                    }
                    else if (name.equals(KEY_TIPS_COUNT)) {
                        try {
                            place.tipCount = Integer.parseInt(buffer);
                        }
                        catch (Exception ignored) {
                        }
                    }
                    else if (name.equals(KEY_COMMANDS)) {
                        place.addCommand(buffer);
                    }
                    else if (name.equals(rootTag) && parentHandler != null) {
                        // Tells the parent the record is complete so it can collect the place.
                        parentHandler.subParserComplete();
                    }
                }
                //reset the buffer after each value
                buffer = "";
            }
            catch (Exception e) {
                Log.e(TAG, "Place", e);
            }
        }
    }

    @Override
    protected void subParserComplete() {
        // The active sub-parser's type decides which field receives its result; clearing
        // currentSubParser at the end returns control to this handler's own element handling.
        if (currentSubParser instanceof US_AddressParserHelper) {
            place.address = ((US_AddressParserHelper) currentSubParser).getAddress();
        }
        else if (currentSubParser instanceof US_UpdateItemUserParserHelper) {
            // The user record is stored as mayor only when that sub-parser was opened on the mayor
            // tag.
            if (((US_UpdateItemUserParserHelper) currentSubParser).rootTag.equals(KEY_MAYOR)) {
                place.mayor = ((US_UpdateItemUserParserHelper) currentSubParser).getUserRecord();
            }
        }
        else if (currentSubParser instanceof US_UpdateItemPropertyParserHelper) {
            AttachmentProperty resp = ((US_UpdateItemPropertyParserHelper) currentSubParser).getProperty();
            // A null property is skipped so the place only gains real entries.
            if (resp != null) {
                place.addProperty(resp);
            }
        }
        else if (currentSubParser instanceof SS_PlaceHereNowParser) {
            // The here-now user list replaces any earlier one rather than being merged.
            place.hereNow = ((SS_PlaceHereNowParser) currentSubParser).getUsers();
        }
        currentSubParser = null;
    }

    public GeoExtension.Place getPlace() {
        return place;
    }

}
