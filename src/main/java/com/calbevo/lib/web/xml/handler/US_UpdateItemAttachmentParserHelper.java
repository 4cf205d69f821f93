/*
 * Builds one Attachment from an attachment element. Name, URL, description and caption are read
 * directly, while property and extension children are handed to child handlers. While
 * currentSubParser is set, this handler's own start and end logic is skipped. The child calls
 * subParserComplete when its root tag closes, and that method copies the child's result into the
 * attachment and clears the delegate. A single property parser is reused after a reset, while each
 * extension element gets a new extension parser. Closing the root tag reports completion to the
 * parent, which then reads getAttachment.
 */
package com.calbevo.lib.web.xml.handler;

import android.util.Log;

import com.calbevo.lib.vo.item.Attachment;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Attachments:
 * <a><n>name</n><u>url</u>{<x>extensions</x>}</a>
 */
public class US_UpdateItemAttachmentParserHelper extends US_BaseHandler {
	public static final String TAG = US_UpdateItemAttachmentParserHelper.class.getSimpleName();

	private static String KEY_TAG = "a";
	private static String KEY_NAME = "n";
	private static String KEY_URL = "u";
	private static String KEY_DESC = "d";
	private static String KEY_CAPTION = "c";
	private static String KEY_PROP = "p";
	private static String KEY_EXTENTION = "x";

	Attachment attachment;
	private US_UpdateItemPropertyParserHelper mItemPropertyParser;
	private String rootTag;

	/* Constructor */
	protected US_UpdateItemAttachmentParserHelper(US_BaseHandler parentHandler) {
		super();
		reset(parentHandler);
		this.rootTag = KEY_TAG;
		// Passing this as the parent makes the property parser report back here. KEY_PROP becomes
		// its root tag, so it finishes on the closing property element.
		mItemPropertyParser = new US_UpdateItemPropertyParserHelper(this, KEY_PROP);
	}

	protected US_UpdateItemAttachmentParserHelper(US_BaseHandler parentHandler, String root) {
		this(parentHandler);
		this.rootTag = root;
	}

	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
	}

	@Override
	public void reset() {
		// The delegate must be dropped because a leftover child would make startElement and
		// endElement skip their own handling.
		currentSubParser = null;
		attachment = new Attachment();
	}

	public void reset(US_BaseHandler parentHandler) {
		reset();
		this.parentHandler = parentHandler;
	}

	/*********************************** XML DOM PARSER DELEGATOR ***********************************/

	@Override
	public void startElement(String uri, String name, String qName, Attributes atts) throws SAXException {
		super.startElement(uri, name, qName, atts);
		if (currentSubParser == null) {
			if (name.equals(KEY_EXTENTION)) { 
				currentSubParser = new US_UpdateItemExtensionParserHelper(this);
			} else if(name.equals(KEY_PROP)){
				mItemPropertyParser.reset();
				currentSubParser = mItemPropertyParser;
			}
			if (currentSubParser != null) { // sets a delegate from previous attr,
				// The child receives the same start event that created it, so it sees its own root
				// tag.
				currentSubParser.startElement(uri, name, qName, atts);
			}
		}
	}

	@Override
	public void endElement(String uri, String name, String qName) {
		super.endElement(uri, name, qName);
		if (currentSubParser == null) {
			try {
				if (name.equals(KEY_URL)) {
					attachment.setUrl(buffer);
				} else if (name.equals(KEY_NAME)) {
					attachment.setName(buffer);
				} else if (name.equals(KEY_DESC)) {
					attachment.setDescription(buffer);
				} else if (name.equals(KEY_CAPTION)) {
					attachment.setCaption(buffer);
				} else if (name.equals(rootTag)) { // Start Tag surrounding Root -> Exiting
					if(parentHandler != null){
						parentHandler.subParserComplete();
					}
				}
				buffer = "";
			} catch (Exception e) {
				Log.e(TAG, "Attachment Error: ", e);
			}
		}
	}

	/*********************************** GETTER *****************************************/

	public Attachment getAttachment() {
		return attachment;
	}

	@Override
	protected void subParserComplete() {
		if (currentSubParser instanceof US_UpdateItemExtensionParserHelper) {
			attachment.addExtension(((US_UpdateItemExtensionParserHelper)currentSubParser).getExtension());
		} else if(currentSubParser instanceof US_UpdateItemPropertyParserHelper){
			attachment.addProperty(((US_UpdateItemPropertyParserHelper)currentSubParser).getProperty());
		}
		// Clearing the delegate hands later events back to this handler's own field parsing.
		currentSubParser = null;
	}
}
