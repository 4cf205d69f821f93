/*
 * Turns an XML response stream into a filled SAX handler. Each public method builds a new handler
 * of its own type, passes it with the stream to parseXMLResponse, and casts the result back.
 * parseXMLResponse runs one SAX parse with a new parser per call, so no parser or handler state is
 * shared between calls. A failed parse comes back as null rather than as an exception, so every
 * caller must check the returned handler before reading its data.
 */
package com.calbevo.lib.web.xml;

import android.content.Context;

import com.calbevo.lib.web.xml.handler.AP_ApplicationAdsParser;
import com.calbevo.lib.web.xml.handler.NetworkGetUpdatesResponseHandler;
import com.calbevo.lib.web.xml.handler.SS_AlbumsParser;
import com.calbevo.lib.web.xml.handler.SS_FriendShipStatusParser;
import com.calbevo.lib.web.xml.handler.SS_FriendsParser;
import com.calbevo.lib.web.xml.handler.SS_ImageManipulatorParser;
import com.calbevo.lib.web.xml.handler.SS_NetworkUserInfoParser;
import com.calbevo.lib.web.xml.handler.SS_PicturesParser;
import com.calbevo.lib.web.xml.handler.SS_PlacesParser;
import com.calbevo.lib.web.xml.handler.SS_ShrinkUrlParser;
import com.calbevo.lib.web.xml.handler.SS_UpdateStatusResponseHandler;
import com.calbevo.lib.web.xml.handler.SS_UpdateUserListParser;
import com.calbevo.lib.web.xml.handler.SS_UserUpdatesResponseHandler;
import com.calbevo.lib.web.xml.handler.TrueFalseSuccessParser;
import com.calbevo.lib.web.xml.handler.US_ErrorResponseBaseHandler;
import com.calbevo.lib.web.xml.handler.US_MutesParser;
import com.calbevo.lib.web.xml.handler.US_PropertiesParser;
import com.calbevo.lib.web.xml.handler.US_SignInResponseHandler;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XmlParser {

	/**
	 * Parse the xml document into the given handler
	 * @param responseXML
	 * @param handler
	 * @return the handler, or null if parsing failed
	 */
	protected static DefaultHandler parseXMLResponse(
			InputStream responseXML, DefaultHandler handler) {

		// Only IOException, ParserConfigurationException and SAXException are caught and turned
		// into a null result; runtime exceptions thrown from inside a handler pass through to the
		// caller.
		try{
			
			// A new factory and parser are made on every call, so concurrent calls never share a
			// parser.
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// Namespace awareness makes SAX supply the local name to startElement and endElement,
			// and the handlers compare that name against bare tag names such as "item" or "ppdAd".
			factory.setNamespaceAware(true);
			// do not resolve external entities
			try {
				// Turning off general and parameter external entities stops the parser from
				// pulling in content the document refers to. A parser that rejects these feature
				// names throws, and the empty catch lets parsing go on with that parser's
				// defaults.
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch ( Exception fe ) {
				// feature not supported by this parser
			}
			SAXParser saxParser = factory.newSAXParser();
			// The handler receives every callback during this call, so it already holds the parsed
			// data when parse returns.
			saxParser.parse(responseXML, handler, "UTF-8");
		} catch ( IOException e ) {

			// Setting the handler to null is the only failure signal, and a handler that got part
			// of the document is discarded along with its partial data.
			handler = null;
		} catch ( ParserConfigurationException pce ) {

			handler = null;
		} catch ( SAXException spe ) {
			
			handler = null;
		}

		return handler;
	}

	/**
	 * Reads an error response on its own; other handlers in this document, such as the ads parser,
	 * extend this error handler type.
	 */
	public static US_ErrorResponseBaseHandler parseErrorResponse( 
			InputStream responseXML) {

		// Casting a null result yields null, so the caller sees a failed parse as a null handler,
		// not as a ClassCastException.
		return (US_ErrorResponseBaseHandler)
		parseXMLResponse(responseXML, new US_ErrorResponseBaseHandler());
	}

	public static US_SignInResponseHandler parseSignInResponse( 
			InputStream responseXML) {

		return (US_SignInResponseHandler)
		parseXMLResponse(responseXML, new US_SignInResponseHandler());
	}

	/**
	 * Uses the stream response type with no search id; parseSearchResponse passes the same type
	 * plus a search id.
	 */
	public static NetworkGetUpdatesResponseHandler parsePokeResponse(Context _context,
			InputStream responseXML) {

		return (NetworkGetUpdatesResponseHandler)
		parseXMLResponse(responseXML, new NetworkGetUpdatesResponseHandler(_context,
				NetworkGetUpdatesResponseHandler.ResponseType.stream));
	}

	public static NetworkGetUpdatesResponseHandler parseSearchResponse(
			Context _context,InputStream responseXML, String search_id) {

		return (NetworkGetUpdatesResponseHandler)
		parseXMLResponse(responseXML, 
				new NetworkGetUpdatesResponseHandler(_context,
						NetworkGetUpdatesResponseHandler.ResponseType.stream, search_id));
	}

	/**
	 * Uses the same handler type and parse path as parseUserUpdatesResponse.
	 */
	public static SS_UserUpdatesResponseHandler parseSearchResponseObj(
			InputStream responseXML) {

		return (SS_UserUpdatesResponseHandler)
		parseXMLResponse(responseXML, new SS_UserUpdatesResponseHandler());
	}

	public static SS_UserUpdatesResponseHandler parseUserUpdatesResponse(
			InputStream responseXML) {

		return (SS_UserUpdatesResponseHandler)
		parseXMLResponse(responseXML, new SS_UserUpdatesResponseHandler());
	}

	public static SS_UpdateStatusResponseHandler parseUpdatedStatusResponse(
			InputStream responseXML) {

		return (SS_UpdateStatusResponseHandler)
		parseXMLResponse(responseXML, new SS_UpdateStatusResponseHandler());
	}

	public static SS_FriendsParser parseFriendsResponse(
			InputStream responseXML) {

		return (SS_FriendsParser)
		parseXMLResponse(responseXML, new SS_FriendsParser());
	}

	public static SS_NetworkUserInfoParser parseNetworkUserInfoResponse(
			InputStream responseXML) {

		return (SS_NetworkUserInfoParser)
		parseXMLResponse(responseXML, new SS_NetworkUserInfoParser());
	}

	public static SS_AlbumsParser parseAlbums(
			InputStream responseXML) {

		return (SS_AlbumsParser)
		parseXMLResponse(responseXML, new SS_AlbumsParser());
	}

	public static SS_PlacesParser parsePlaces(
			InputStream responseXML) {

		return (SS_PlacesParser)
		parseXMLResponse(responseXML, new SS_PlacesParser());
	}

	public static SS_PicturesParser parseAlbumPhotos(
			InputStream responseXML) {

		return (SS_PicturesParser)
		parseXMLResponse(responseXML, new SS_PicturesParser());
	}

	public static SS_ShrinkUrlParser parseShrinkUrl(
			InputStream responseXML) {

		return (SS_ShrinkUrlParser)
		parseXMLResponse(responseXML, new SS_ShrinkUrlParser());
	}

	public static SS_ImageManipulatorParser parseImageManipulatorResponse(
			InputStream responseXML) {

		return (SS_ImageManipulatorParser)
		parseXMLResponse(responseXML, new SS_ImageManipulatorParser());
	}

	public static SS_FriendShipStatusParser parseFriendshp(
			InputStream responseXML) {

		return (SS_FriendShipStatusParser)
		parseXMLResponse(responseXML, new SS_FriendShipStatusParser());
	}

	public static US_MutesParser parseMutes(
			InputStream responseXML) {

		return (US_MutesParser)
		parseXMLResponse(responseXML, new US_MutesParser());
	}

	public static US_PropertiesParser parseProperties(
			InputStream responseXML) {

		return (US_PropertiesParser)
		parseXMLResponse(responseXML, new US_PropertiesParser());
	}

	public static TrueFalseSuccessParser parseSuccessResponse(
			InputStream responseXML, String key) {

		return (TrueFalseSuccessParser)
		parseXMLResponse(responseXML, new TrueFalseSuccessParser(key));
	}

	public static SS_UpdateUserListParser parseUsersListResponse(
			InputStream responseXML) {

		// Delegates with a null key, so both overloads share one parse path.
		return parseUsersListResponse(responseXML, null);
	}

	public static SS_UpdateUserListParser parseUsersListResponse(
			InputStream responseXML, String key) {

		return (SS_UpdateUserListParser)
		parseXMLResponse(responseXML, new SS_UpdateUserListParser(key));
	}

	/**
	 * On success the returned collector's getAds list holds the ads built from the ppdAd elements;
	 * on failure the result is null.
	 */
	public static AP_ApplicationAdsParser parseAppiaAdsResponse( 
			InputStream responseXML) {
		return (AP_ApplicationAdsParser)
		parseXMLResponse(responseXML, new AP_ApplicationAdsParser());
	}
}
