/*
 * Parses a places lookup response, turning each child element named "c" or "place" into a
 * GeoExtension.Place. It also reads the request id, processing flag, state message and request
 * coordinates from the top-level elements. When a place element opens, startElement hands it to
 * the single shared US_PlaceParserHelper. That helper reports back through subParserComplete,
 * which appends its place and clears currentSubParser so top-level handling resumes. Closing the
 * element named KEY_TAG notifies parentHandler, so an enclosing handler can collect the results
 * through the getters.
 */
package com.calbevo.lib.web.xml.handler;

import android.location.Location;

import com.calbevo.lib.vo.item.ext.GeoExtension;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * This class parses Place lookup feed. Format:
 * <places>
 * <c ex_ext_foursquare="..." query="..." street_name="..." nb="0"> </c>
 * <request_id>...</request_id>
 * <request_processing>0</request_processing>
 * <request_state>Request is being processed</request_state>
 * <request_lat>...</request_lat>
 * <request_lon>...</request_lon>
 * </places>
 */

public class SS_PlacesParser extends US_ErrorResponseBaseHandler {

	/**
	 * Root element used by the constructor that takes only a parent handler.
	 */
	private static String PRIMARY_TAG = "places";
	private static String KEY_PLACE = "c";
	private static String KEY_LONG_PLACE = "place";
	
	private static String KEY_REQUEST_ID = "request_id";
	private static String KEY_PROCESSING = "request_processing";
	private static String KEY_MESSAGE = "request_state";
	private static String KEY_LAT = "request_lat";
	private static String KEY_LONG = "request_lon";
	/**
	 * Compared case-insensitively with the request_processing text, so "1" gives true and "0",
	 * empty or any other text gives false.
	 */
	private static String POSITIVE = "1";
	
    /**
     * Root whose closing tag notifies the parent; with the no-argument constructor it stays null,
     * so name.equals(KEY_TAG) never matches and no parent is notified.
     */
    protected String KEY_TAG = null;

   
    List<GeoExtension.Place> places;
    String request_id;
    int count = 0;
    /**
     * Starts true and changes only when a request_processing element closes; reset leaves it,
     * request_id and message as they were.
     */
    boolean process_state = true;
    String message = null;
    /**
     * Replaced by reset; latitude and longitude are filled separately as their elements close.
     */
    Location loc = null;
    /**
     * Field initializers run before any constructor body, so this helper already exists when the
     * constructors call reset, which calls parser.reset().
     */
    US_PlaceParserHelper parser = new US_PlaceParserHelper(this);

    public SS_PlacesParser(){ reset(); }
    public SS_PlacesParser(US_BaseHandler parentHandler){
        this();
        this.parentHandler = parentHandler;
        this.KEY_TAG = PRIMARY_TAG;
    }
   public SS_PlacesParser(US_BaseHandler parentHandler, String tag){
       this();
       this.parentHandler = parentHandler;
       this.KEY_TAG = tag;
   }

    /**
     * Called by the helper when its place element closes; a null place is skipped, so the list
     * only grows by completed places.
     */
    @Override
    protected void subParserComplete(){
        if(currentSubParser instanceof US_PlaceParserHelper) {
            GeoExtension.Place resp = ((US_PlaceParserHelper)currentSubParser).getPlace();
            if(resp != null && resp instanceof GeoExtension.Place)
                this.places.add((GeoExtension.Place)resp);
        }

        // Clearing the active helper lets the next top-level element be handled by this class
        // again.
        this.currentSubParser = null;
    }

    @Override
    public void startDocument() throws SAXException {
        super.startDocument();
    }

    @Override
    public void reset(){
       parser.reset();
       // A fresh list per reset, so a list returned earlier by getPlaces keeps its old contents.
       this.places = new ArrayList<GeoExtension.Place>();

           loc = new Location( "" );  //  "" - empty provider string

    }

    // Process the opening element tag
    public void startElement(String uri, String name, String qName,
            Attributes atts) throws SAXException {
        super.startElement(uri, name, qName, atts);
        if(currentSubParser == null) {

            if (name.equals(this.KEY_PLACE) || name.equals(this.KEY_LONG_PLACE)) {
                // The matched name, "c" or "place", is passed to the helper's reset, so both
                // element spellings are handled by the same helper.
                parser.reset(name);
                currentSubParser = parser;
            }

            // The opening element itself is forwarded, so the helper sees the root's attributes,
            // such as query and street_name in the documented format.
            if (currentSubParser != null)
                currentSubParser.startElement(uri, name, qName, atts);
         }
    }

    // Process the closing (and opening for empty) tags
    public void endElement(String uri, String name, String qName) {
        super.endElement(uri, name, qName);

        if(currentSubParser == null) {
            if (name.equals(KEY_REQUEST_ID)) {
                request_id = buffer;
            } else if(name.equals(KEY_PROCESSING)) {
                if(POSITIVE.equalsIgnoreCase(buffer)){ 
                    this.process_state = true;
                } else {
                    this.process_state = false;
                }
            } else if(name.equals(KEY_MESSAGE)) {
                this.message = buffer;
            } else if(name.equals(KEY_LAT)) {
                // Unparsable or empty text is swallowed, leaving loc's latitude unchanged; the
                // same holds for longitude below.
                try{
                    loc.setLatitude( Double.parseDouble( buffer ) ); 
                }catch(Exception ie){}
            } else if(name.equals(KEY_LONG)) {
                try{
                    loc.setLongitude( Double.parseDouble( buffer ) ); 
                }catch(Exception ie){}
            } else if(name.equals(KEY_TAG)) {
                // Closing the configured root element tells an enclosing handler that this
                // response is complete.
                if(this.parentHandler != null)
                    this.parentHandler.subParserComplete();
            }
            // reset main buffer for next parsing
            buffer = "";
        }
    }
    public List<GeoExtension.Place> getPlaces() {
        return places;
    }
    public int getPlacesCount() {
        return places.size();
    }
    public String getRequestId() {
        return request_id;
    }
    public String getMesage() {
        return message;
    }
    public boolean getState() {
        return this.process_state;
    }
    public Location getLocation() {
        return loc;
    }
}
