/*
 * SAX handler for an albums element. Each a child is handed to a new
 * US_UpdateItemAlbumExtensionParserHelper, and when that helper reports back through
 * subParserComplete, its album is appended to the list if it is non-null. Closing the albums tag
 * returns control to the parent handler, if one is set.
 */
package com.calbevo.lib.web.xml.handler;

import android.util.Log;

import com.calbevo.lib.vo.item.ext.AlbumExtension;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class SS_AlbumsParser extends US_ErrorResponseBaseHandler {

	public static final String TAG = SS_AlbumsParser.class.getSimpleName();

	private static String KEY_TAG = "albums";
	private static String KEY_ALBUM_TAG = "a";

	List<AlbumExtension> albums = null;

	public SS_AlbumsParser() {
		super();

		reset(parentHandler);
	}

	protected SS_AlbumsParser(US_BaseHandler parentHandler) {
		super();

		reset(parentHandler);
	}

	@Override
	protected void subParserComplete() {
		// A helper that produced no album is dropped; clearing currentSubParser hands later events
		// back to this parser.
		if (currentSubParser instanceof US_UpdateItemAlbumExtensionParserHelper) {
			if (((US_UpdateItemAlbumExtensionParserHelper) currentSubParser)
					.getAlbum() != null) {
				albums.add(((US_UpdateItemAlbumExtensionParserHelper) currentSubParser)
						.getAlbum());
			}
		}
		currentSubParser = null;
	}

	public void startDocument() throws SAXException {
		super.startDocument();
	}

	public void reset(US_BaseHandler parentHandler) {
		this.parentHandler = parentHandler;
		albums = new ArrayList<AlbumExtension>();
	}

	public void startElement(String uri, String name, String qName,
			Attributes atts) throws SAXException {
		super.startElement(uri, name, qName, atts);
		if (currentSubParser == null) {
			if (name.equals(SS_AlbumsParser.KEY_ALBUM_TAG)) {
				currentSubParser = new US_UpdateItemAlbumExtensionParserHelper(
						this, SS_AlbumsParser.KEY_ALBUM_TAG);
			}

			// The opening a tag is forwarded so that the new helper sees its own root element.
			if (currentSubParser != null) {
				currentSubParser.startElement(uri, name, qName, atts);
			}
		}
	}

	public void endElement(String uri, String name, String qName) {
		super.endElement(uri, name, qName);

		if (currentSubParser == null) {
			try {
				if (name.equals(SS_AlbumsParser.KEY_TAG)) {
					// we are a subParser so we need to pass control back
					if (parentHandler != null) {
						parentHandler.subParserComplete();
					}
				}
				// Character data is cleared after each end tag handled here so that text does not
				// leak into the next element.
				buffer = "";
			} catch (Exception ie) {
				Log.e(TAG, "Extension Error:", ie);
			}
		}
	}

	public List<AlbumExtension> getAlbums() {
		return albums;
	}
}
