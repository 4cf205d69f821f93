/*
 * Parses an extension element, which wraps optional common fields and a typed child such as a
 * picture, album, video, geo location, link, quote, audio or inquiry. Each typed child tag creates
 * a matching child parser with that tag as its root. The child's result becomes extension when the
 * child calls subParserComplete. URL, image and display HTML seen outside a child are held in
 * separate fields while no typed extension exists. getExtension later merges them into whichever
 * object it returns. reset clears all four values so the handler starts with no extension.
 */
package com.calbevo.lib.web.xml.handler;

import android.text.TextUtils;
import android.util.Log;

import com.calbevo.lib.vo.item.ext.AttachmentExtension;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Item Extension: 
 * <x><u>url</u><j url,w,h></j>{<v..x>children types...</v..x>}{<D>display_html</D>}</x>
 */
public class US_UpdateItemExtensionParserHelper extends US_BaseHandler {
	public static final String TAG = US_UpdateItemExtensionParserHelper.class.getSimpleName();
	// Attachment or Item Child
	private static String KEY_URL = "u";
	private static String KEY_IMG = "j";
	private static String KEY_DISPLAY_HTML = "D";

	// Extensions
	private static String KEY_PIC_TAG = "P";
	private static String KEY_ALBUM_TAG = "a";
	private static String KEY_VIDEO_TAG = "v";
	private static String KEY_GEO_TAG = "g";
	private static String KEY_LINK_TAG = "l";
	private static String KEY_QUOTE_TAG = "q";
	private static String KEY_AUDIO_TAG = "m";
	private static String KEY_INQUIRY_TAG = "i";
	
	private AttachmentExtension extension;
	/**
	 * These hold the common fields when they arrive before a typed extension, or without one.
	 */
	private AttachmentExtension.PhotoInfo image = null;
	private String url = null;
	private String display_html = null;
	
	private String rootTag;

	/* Constructor */
	protected US_UpdateItemExtensionParserHelper(US_BaseHandler parentHandler){
		super();
		reset(parentHandler);
		this.rootTag = "x";
	}
	
	protected US_UpdateItemExtensionParserHelper(US_BaseHandler parentHandler, String root){
		this(parentHandler);
		this.rootTag = root;
	}
	
	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
	}
	
	public void reset(US_BaseHandler parentHandler) {
		this.parentHandler = parentHandler;
		this.extension = null;
		this.image = null;
		this.url = null;
		this.display_html = null;
	}
	
	/*********************************** XML DOM PARSER DELEGATOR ***********************************/

	@Override
	public void startElement(String uri, String name, String qName, Attributes atts) throws SAXException {
		super.startElement(uri, name, qName, atts);
		if (currentSubParser == null) {
			if (name.equals(KEY_IMG)) { 
				// Overrides the start of attachments if previously defined this is extension
				image = new AttachmentExtension.PhotoInfo();
				// Width and height come from attributes on the image start tag. Empty or
				// non-numeric values are skipped, leaving the defaults.
				if (!TextUtils.isEmpty(atts.getValue("w"))) {
					try {
						image.width = Integer.parseInt(atts.getValue("w"));
					} catch (Exception e) {
					}
				}
				if (!TextUtils.isEmpty(atts.getValue("h"))) {
					try {
						image.height = Integer.parseInt(atts.getValue("h"));
					} catch (Exception e) {
					}
				}
			} else if(name.equals(KEY_ALBUM_TAG)){ // Album
				// Every typed child gets a fresh parser with the opened tag as its root, so it
				// stops on the matching close tag.
				currentSubParser = new US_UpdateItemAlbumExtensionParserHelper(this, name);
			} else if(name.equals(KEY_PIC_TAG)){ // Picture
				currentSubParser = new US_UpdateItemPictureExtensionParserHelper(this, name);
			} else if(name.equals(KEY_VIDEO_TAG)){ // Video
				currentSubParser = new US_UpdateItemVideoExtensionParserHelper(this, name);
			} else if(name.equals(KEY_GEO_TAG)){
				currentSubParser = new US_UpdateItemGeoExtensionParserHelper(this, name);
			} else if(name.equals(KEY_LINK_TAG)){
				currentSubParser = new US_UpdateItemLinkExtensionParserHelper(this, name);
			} else if(name.equals(KEY_QUOTE_TAG)){
				currentSubParser = new US_UpdateItemQuoteExtensionParserHelper(this, name);  
			} else if(name.equals(KEY_AUDIO_TAG)){
				currentSubParser = new US_UpdateItemAudioExtensionParserHelper(this, name);
			} else if(name.equals(KEY_INQUIRY_TAG)){ 
				currentSubParser = new US_UpdateItemInquiryExtensionParserHelper(this, name);
			}
			if (currentSubParser != null) { // sets a delegate from previous attr,
				// Forwarding the opening event lets the new child see its own root tag, for
				// example the album parser receiving the a start.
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
					// A URL that closes before any typed child has finished goes to the held url.
					// After a child has finished, it is written straight into that extension.
					if(extension == null) url = buffer;
					else extension.url = buffer;
				}  else if (name.equals(KEY_IMG)) { // Overrides the end of attachments if previously defined this is extension
					if (image == null) {
						image = new AttachmentExtension.PhotoInfo();
					}
					// The image URL is kept in the held image, which getExtension copies into an
					// extension that lacks its own image.
					image.url = buffer;
				} else if(name.equals(KEY_DISPLAY_HTML)){
					if(extension == null) display_html = buffer;
					else extension.display_html = buffer;
				} else if (name.equals(rootTag)) { // Start Tag surrounding Root -> Exiting
					if(parentHandler != null){
						parentHandler.subParserComplete();
					}
				}
				buffer = "";
			} catch (Exception e) {
				Log.e(TAG, "Extension Error:", e);
			}
		}
	}
	
	@Override
	protected void subParserComplete() {
	    if(currentSubParser instanceof US_UpdateItemAlbumExtensionParserHelper){
	    	extension = ((US_UpdateItemAlbumExtensionParserHelper)currentSubParser).getAlbum();
	    } else if(currentSubParser instanceof US_UpdateItemPictureExtensionParserHelper){
	    	extension = ((US_UpdateItemPictureExtensionParserHelper)currentSubParser).getPicture();
		} else if(currentSubParser instanceof US_UpdateItemVideoExtensionParserHelper){
	    	extension = ((US_UpdateItemVideoExtensionParserHelper)currentSubParser).getVideo();
		} else if(currentSubParser instanceof US_UpdateItemGeoExtensionParserHelper){
	    	extension = ((US_UpdateItemGeoExtensionParserHelper)currentSubParser).getGeoExtension();
		} else if(currentSubParser instanceof US_UpdateItemLinkExtensionParserHelper){
	    	extension = ((US_UpdateItemLinkExtensionParserHelper)currentSubParser).getLink();
		} else if(currentSubParser instanceof US_UpdateItemQuoteExtensionParserHelper){
	    	extension = ((US_UpdateItemQuoteExtensionParserHelper)currentSubParser).getQuoteExtension();
		} else if(currentSubParser instanceof US_UpdateItemAudioExtensionParserHelper){
	    	extension = ((US_UpdateItemAudioExtensionParserHelper)currentSubParser).getAudioExtension();
		} else if(currentSubParser instanceof US_UpdateItemInquiryExtensionParserHelper){
	    	extension = ((US_UpdateItemInquiryExtensionParserHelper)currentSubParser).getInquiryExtension();
		}
		// Clearing the delegate returns later events, such as a trailing display HTML tag, to this
		// handler.
		currentSubParser = null;
	}
	
	/*********************************** GETTER *****************************************/
	
	public AttachmentExtension getExtension(){
		// With no typed child, a plain AttachmentExtension is built from the held values.
		// Otherwise the held values only fill fields the child left null or empty. For example, in
		// <x><u>A</u><a>...</a></x> the album extension gets URL A when the album parse left its
		// url empty.
		if(extension == null) {
			extension = new AttachmentExtension();
			extension.image = image;
			extension.url = url;
			extension.display_html = display_html;
		} else {
			if(extension.image == null){
				extension.image = image;
			}
			if(TextUtils.isEmpty(extension.url)){
				extension.url = url;
			}
			if(TextUtils.isEmpty(extension.display_html)){
				extension.display_html = display_html;
			}
		}
		return extension;
	}
}
