/*
 * Routes the elements of an updates response to three reusable sub-parsers, one each for new
 * items, item updates and base statuses, and passes each finished result to an optional
 * ItemListener. startElement picks a sub-parser by tag when none is active and resets it.
 * subParserComplete hands the sub-parser's result to the listener, bumps the matching counter and
 * frees the slot. The listener also gets startParser at document start and finishParser at
 * document end, or when the superclass fails there, so it must be set with setItemListner before
 * parsing begins.
 */
package com.calbevo.lib.web.xml.handler;

import android.util.Log;

import com.calbevo.lib.vo.StatusVO;
import com.calbevo.lib.vo.item.UpdateRecord;

import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Handles the XML response of update requests
 *
 */
public class BaseNetworkGetUpdatesResponseHandler extends US_ErrorResponseBaseHandler {

	public static final String TAG = BaseNetworkGetUpdatesResponseHandler.class.getSimpleName();

	public static interface ItemListener {

		/** Sent when a new item has been parsed */
		public void notifyNewItemParsed(final UpdateRecord record);
		/** Sent when an update item has been parsed */
		public void notifyUpdateItemParsed(final UpdateRecord record);

		/** Parsed base status entries to consume */
		public void parsedStatuses(final List<StatusVO> statuses);
		
		/** Parsing has started */
		public void startParser( final Object parser );
		/** Parsing has finished */
		public void finishParser( final Object parser );
	}

	// XML Entities
	private static String KEY_ITEM = "item";
	private static String KEY_ITEM_UPDATE = "item_update";
	/** Base status key */
	private static String KEY_STS = "S";
	
	private static String KEY_POKE = "poke";		
	private static String KEY_USER_UPDT = "user_updt";		
	private static String KEY_SHOW_DETAIL = "show_detail";
	private static String KEY_LIST_STATUS = "list_statuses";

	// Handler for a single item object
	private US_UpdateItemParserHelper mItemParser = new US_UpdateItemParserHelper(this, KEY_ITEM);
	// Handler for a single item update object
	private US_UpdateItemUpdateParserHelper mItemUpdateParser = new US_UpdateItemUpdateParserHelper(this, KEY_ITEM_UPDATE);
	
	/**
	 * Like the two item helpers, this single instance is reset and reused for each S element
	 * rather than being recreated.
	 */
	private US_StatusParser mStatusParser = new US_StatusParser(this, KEY_STS);

	private boolean markMessagesRead;

	ItemListener _listener;
	
	/**
	 * These counts build up over the life of the handler; startDocument does not reset them, so a
	 * reused handler reports totals across all of its documents.
	 */
	private int  msgs = 0;
	private int  numUpdates = 0;

	private long start_time = 0;
	
	public void setItemListner( final ItemListener listener ) {

		_listener = listener;

	}

	public void setMarkNewMessagesRead(boolean markMessagesRead) {
		this.markMessagesRead = markMessagesRead;
	}

	public int getMessageCount() {
		return msgs;
	}

	public int getUpdateCount() {
		return numUpdates;
	}

	@Override
	public void startDocument() throws SAXException {

		try {
			start_time = System.currentTimeMillis();
			// If the superclass start fails, finishParser is still sent, even though startParser
			// has not been sent yet, and then the exception is rethrown.
			super.startDocument();
			if( _listener != null ) {
				_listener.startParser(this);
			}
		} catch(SAXException ie){

			if( _listener != null ) {
				_listener.finishParser(this);
			}
			throw ie;
		}
	}

	@Override
	public void startElement(String uri, String name, String qName, Attributes atts) {

		// Every exception, including one thrown by a sub-parser, is swallowed here, so one bad
		// element does not stop the parse.
		try {
		super.startElement(uri, name, qName, atts);

		if (currentSubParser == null) {

			if (name.equals(KEY_ITEM)) {

				// The read flag set through setMarkNewMessagesRead is handed to the item parser on
				// each reset.
				mItemParser.reset(markMessagesRead);
				currentSubParser = mItemParser;
			} else if (name.equals(KEY_ITEM_UPDATE)) {

				mItemUpdateParser.reset();
				currentSubParser = mItemUpdateParser;
			} else if (name.equals(KEY_STS) ) {

				mStatusParser.reset(KEY_STS);
				currentSubParser = mStatusParser;
			}

			if (currentSubParser != null) {

				currentSubParser.startElement(uri, name, qName, atts);
			}
		}
		} catch(Exception e){
			
		}
	}

	@Override
	public void endElement(String uri, String name, String qName) {

		try {
			super.endElement(uri, name, qName);

			if (currentSubParser == null) {

				buffer = "";
			}
		} catch(Exception e) {

		}
	}

	@Override
	protected void subParserComplete() {

		if (currentSubParser instanceof US_UpdateItemParserHelper) {

			// a failing listener must not break the parsing of the following items
			if( _listener != null ) {
				try {
					_listener.notifyNewItemParsed( ((US_UpdateItemParserHelper)currentSubParser).getUpdateRecord() );
				} catch( Exception e ) {
				}
			}

			// The counter rises even when the listener throws, so getMessageCount counts items
			// parsed, not items delivered.
			msgs++;

		} else if (currentSubParser instanceof US_UpdateItemUpdateParserHelper) {

			if( _listener != null ) {
				try {
					_listener.notifyUpdateItemParsed( ((US_UpdateItemUpdateParserHelper)currentSubParser).getUpdateRecord() );
				} catch( Exception e ) {
				}
			}
			
			numUpdates++;
		} else if( currentSubParser instanceof US_StatusParser ) {

			// Statuses are delivered to the listener but not counted.
			if( _listener != null ) {
				try{
					_listener.parsedStatuses(((US_StatusParser)currentSubParser).getStatuses());
				} catch(Exception e) {
					
				}
			}
		}

		// Freeing the slot lets the next top-level item, item_update or S element be routed in
		// startElement.
		currentSubParser = null;
	}
	
	@Override
	public void endDocument() throws SAXException {

		try {
			
			long end_time = System.currentTimeMillis();
			// Logs the elapsed milliseconds; a start at 1000 and an end at 1250 logs 250.
			Log.d(TAG, "TIME TO PARSE: " + (end_time - start_time));
			
			super.endDocument();
			if( _listener != null ) {
				// finishParser is sent once on either path: here on success, or in the catch when
				// the superclass end fails.
				_listener.finishParser(this);
			}
		} catch(SAXException ie){
			if( _listener != null ) {
				_listener.finishParser(this);
			}
			throw ie;
		}
	}
}
