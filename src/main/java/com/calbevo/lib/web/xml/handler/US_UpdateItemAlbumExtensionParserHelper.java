/*
 * Builds one AlbumExtension from the SAX events of an album element, filling its fields as each
 * child tag closes. reset creates a fresh AlbumExtension and records the parent handler, and the
 * constructors call it, so a new instance starts empty. The cover tag is handled in two steps: its
 * start reads optional w and h attributes into a new PhotoInfo, and its end stores the element
 * text as the image URL. When the root tag closes, the parent is told through subParserComplete
 * and can then read the result with getAlbum.
 */
package com.calbevo.lib.web.xml.handler;

import android.text.TextUtils;

import com.calbevo.lib.vo.item.ext.AlbumExtension;
import com.calbevo.lib.vo.item.ext.AttachmentExtension;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Album Extension:
 * <a><A>album id</A><i>identifier</i><n>network</n><m>name</m><c>image</c>[s:size]</a>
 */
public class US_UpdateItemAlbumExtensionParserHelper extends US_BaseHandler {
	private static String KEY_TAG = "a";
	private static String KEY_NET = "n";
	private static String KEY_IDENT = "i";
	private static String KEY_AID = "A";
	private static String KEY_NAME = "m";
	private static String KEY_IMG_COVER = "c";
	private static String KEY_SIZE = "s";
	private static String KEY_CTS = "t";
	private static String KEY_UTS = "u";

	AlbumExtension album;
	private String rootTag;

	/* Constructor */
	protected US_UpdateItemAlbumExtensionParserHelper(US_BaseHandler parentHandler) {
		super();
		reset(parentHandler);
		// reset runs before rootTag is set. The two-argument constructor then overwrites this
		// default with the tag name the parent opened, such as the album tag passed by the
		// extension parser.
		this.rootTag = KEY_TAG;
	}

	protected US_UpdateItemAlbumExtensionParserHelper(US_BaseHandler parentHandler, String root) {
		this(parentHandler);
		this.rootTag = root;
	}

	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
	}

	public void reset(US_BaseHandler parentHandler) {
		this.parentHandler = parentHandler;
		album = new AlbumExtension();
	}

	/*********************************** 
	 * XML DOM PARSER DELEGATOR 
	 ***********************************/

	@Override
	public void startElement(String uri, String name, String qName,
			Attributes atts) throws SAXException {
		super.startElement(uri, name, qName, atts);
		if (currentSubParser == null) {
			// A cover start replaces any earlier PhotoInfo. A missing, empty or non-numeric w or h
			// leaves that dimension at its default.
			if (name.equals(KEY_IMG_COVER)) {
				album.image = new AttachmentExtension.PhotoInfo();
				if (!TextUtils.isEmpty(atts.getValue("w"))) {
					try {
						album.image.width = Integer.parseInt(atts
								.getValue("w"));
					} catch (Exception e) {
					}
				}
				if (!TextUtils.isEmpty(atts.getValue("h"))) {
					try {
						album.image.height = Integer.parseInt(atts
								.getValue("h"));
					} catch (Exception e) {
					}
				}
			}
			if (currentSubParser != null) { // sets a delegate from previous attr,
				currentSubParser.startElement(uri, name, qName, atts);
			}
		}
	}

	@Override
	public void endElement(String uri, String name, String qName) {
		try {
			if (name.equals(KEY_AID)) {
				album.album_id = buffer;
			} else if (name.equals(KEY_NET)) {
				try {
					// The network code is narrowed to a byte, so "300" is stored as 44. Text that
					// cannot be parsed leaves the previous value.
					album.network = (byte) Integer.parseInt(buffer);
				} catch (Exception E) {
				}
			} else if (name.equals(KEY_NAME)) {
				album.name = buffer;
			} else if (name.equals(KEY_IMG_COVER)) {
				// The PhotoInfo is created here only when no cover start was seen, so sizes read
				// from the start tag are kept.
				if (album.image == null) {
					album.image = new AttachmentExtension.PhotoInfo();
				}
				album.image.url = buffer;
			} else if (name.equals(KEY_IDENT)) {
				album.identifier = buffer;
			} else if (name.equals(KEY_SIZE)){
				try {
					album.size = Integer.parseInt(buffer);
				} catch (Exception e) {
				}
			} else if(name.equals(KEY_CTS)){
				if(!TextUtils.isEmpty(buffer)){
					try {
						album.created = Long.parseLong(buffer);
					} catch (Exception e) {
					}
				}
			} else if(name.equals(KEY_UTS)){
				if(!TextUtils.isEmpty(buffer)){
					try {
						album.updated = Long.parseLong(buffer);
					} catch (Exception e) {
					}
				}
			} else if (name.equals(rootTag)) { // Start Tag surrounding Root -> Exiting
				if(parentHandler != null){
					parentHandler.subParserComplete();
				}
			}
			// Clearing buffer after every handled tag keeps one element's text from leaking into
			// the next field.
			buffer = "";
		} catch (Exception e) {

		}
	}

	/*********************************** GETTER *****************************************/

	public AlbumExtension getAlbum() {
		return album;
	}
}
