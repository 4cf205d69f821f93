/*
 * Builds one UpdateRecord.Comment from a comment element, parsing id, text, cursor, creation time,
 * network, like count, favorite flag and commands as their tags close. The from element is
 * delegated to a user parser. Its result is stored in comment.from when that parser calls
 * subParserComplete. reset clears both the comment and any delegate. The parent is told through
 * subParserComplete when the root tag closes, after which getComment returns the filled object.
 */
package com.calbevo.lib.web.xml.handler;

import android.text.TextUtils;

import com.calbevo.lib.vo.item.UpdateRecord;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Comment:
 * <c><i>id</i><n>network</n><f>from</f>[cursor]<t>text</t><c>timestamp</c></c>
 */
public class US_UpdateItemCommentParserHelper extends US_BaseHandler {
	private static String KEY_ID = "i"; 
	private static String KEY_NET = "n";
	private static String KEY_FROM = "f";
	private static String KEY_TEXT = "t";
	private static String KEY_CREATED = "c";
	private static String KEY_COMMANDS = "Z";
	private static String KEY_FAVORITE = "v";
	private static String KEY_LIKE_COUNT = "l";
	private static String KEY_CURSOR = "C";
	private static String KEY_ONE = "1";
	
	private String rootTag;
	private UpdateRecord.Comment comment;
	private US_UpdateItemUserParserHelper mItemUserParser;

	/* Constructor */
	protected US_UpdateItemCommentParserHelper(US_BaseHandler parentHandler){
		super();
		reset(parentHandler);
		this.rootTag = "comment";
		// The user parser is created after reset with this handler as its parent, and it ends on
		// the closing from tag.
		this.mItemUserParser = new US_UpdateItemUserParserHelper(this, KEY_FROM);
	}

	protected US_UpdateItemCommentParserHelper(US_BaseHandler parentHandler, String root) {
		this(parentHandler);
		this.rootTag = root;
	}
	
	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
	}
	
	@Override
	public void reset() {
		comment = new UpdateRecord.Comment();
		currentSubParser = null;
	}
	
	public void reset(US_BaseHandler parentHandler) {
		reset();
		this.parentHandler = parentHandler;
	}
	/*********************************** XML DOM PARSER *****************************************/
	
	@Override
	public void startElement(String uri, String name, String qName, Attributes atts) throws SAXException {
		super.startElement(uri, name, qName, atts);
		if (currentSubParser == null) {
			if(name.equals(KEY_FROM)){
				// One user parser instance serves every comment, so it is reset with KEY_FROM
				// before each author element.
				mItemUserParser.reset(KEY_FROM);
				currentSubParser = mItemUserParser;
			}
			if (currentSubParser != null) { // sets a delegate from previous attr,
				currentSubParser.startElement(uri, name, qName, atts);
			}
		}
	}

	@Override
	public void endElement(String uri, String name, String qName) {
		super.endElement(uri, name, qName);
		if (currentSubParser == null) {
			try {
				if(name.equals(KEY_ID)) {
					comment.id = buffer;
				}else if(name.equals(KEY_TEXT)) {
					comment.text = buffer;
				} else if(name.equals(KEY_CURSOR)) {
					comment.setCursor(buffer);
				} else if(name.equals(KEY_CREATED)) {
					if(!TextUtils.isEmpty(buffer)){
						// Creation time is multiplied by 1000, so "1500" becomes 1500000. Empty
						// text leaves created unchanged.
						comment.created = Long.parseLong(buffer) * 1000;
					}
				} else if(name.equals(KEY_NET)){
					// A non-numeric network or like count throws into the catch below. That leaves
					// the field unchanged and also skips the buffer reset at the end.
					comment.network = (byte) Integer.parseInt(buffer);
				} else if(name.equals(KEY_LIKE_COUNT)){
					comment.like_count = Integer.parseInt(buffer);
						
				} else if(name.equals(KEY_FAVORITE)) {
					// Only the exact text 1 marks a favorite. Anything else, including null or
					// empty, sets it to false.
					if(buffer != null && KEY_ONE.equals(buffer)) {
						comment.setFavorite(true);
					} else {
						comment.setFavorite(false);
					}
				} else if(name.equals(KEY_COMMANDS)) {
					comment.addCommand(buffer);
					
				} else if(name.equals(rootTag)) { // Start Tag surrounding Root -> Exiting
					if(parentHandler != null){
						parentHandler.subParserComplete();
					}
					// Returning here skips the buffer reset for the root tag.
					return;
				}
			} catch(Exception e) {
			}
			buffer = "";
		}
	}
	
	@Override
	protected void subParserComplete() {
	    if(currentSubParser instanceof US_UpdateItemUserParserHelper){
	    	comment.from = ((US_UpdateItemUserParserHelper)currentSubParser).getUserRecord();
	    }
	    currentSubParser = null;
	}

	/*********************************** GETTER *****************************************/

	public UpdateRecord.Comment getComment(){
		return this.comment;
	}
}
