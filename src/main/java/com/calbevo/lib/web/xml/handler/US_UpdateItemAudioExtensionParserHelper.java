/*
 * Builds one AudioExtension from an audio element. Title, description, song URL, artist, caption,
 * HTML caption, album title and album art are taken from child tags as they close. Album art is
 * split across both events: the start tag's w and h attributes set the image size, and the closing
 * tag's text sets the image URL. reset, called from the constructors, installs the parent and a
 * fresh AudioExtension. When the root tag closes, the parent's subParserComplete is called so it
 * can collect getAudioExtension.
 */
package com.calbevo.lib.web.xml.handler;

import android.text.TextUtils;

import com.calbevo.lib.vo.item.ext.AttachmentExtension;
import com.calbevo.lib.vo.item.ext.AudioExtension;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Audio Extension
 * <m><t>title</t><u>url</u><d>desc</d><a>artist</a><c>caption</c><h>caption_html</h></m>
 */
public class US_UpdateItemAudioExtensionParserHelper extends US_BaseHandler {
	private static String KEY_TITLE = "t";
	private static String KEY_URL = "u";
	private static String KEY_DESC = "d";
	private static String KEY_ARTIST = "a";
	private static String KEY_ALBUM_ART = "p";
	private static String KEY_CAPTION = "c";
	private static String KEY_CAPTION_HTML = "h";
	private static String KEY_ALBUM = "b"; // Album Title..

	AudioExtension audio = null;
	/**
	 * Defaults to m. The two-argument constructor overrides it with the tag the parent actually
	 * opened.
	 */
	private String rootTag = "m";

	/* Constructor */
	protected US_UpdateItemAudioExtensionParserHelper(US_BaseHandler parentHandler) {
		super();
		reset(parentHandler);
	}

	protected US_UpdateItemAudioExtensionParserHelper(US_BaseHandler parentHandler, String root) {
		this(parentHandler);
		this.rootTag = root;
	}

	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
	}

	public void reset(US_BaseHandler parentHandler) {
		this.parentHandler = parentHandler;
		audio = new AudioExtension();
	}

	/*********************************** XML DOM PARSER DELEGATOR ***********************************/

	@Override
	public void startElement(String uri, String name, String qName,
			Attributes atts) throws SAXException {
		super.startElement(uri, name, qName, atts);
		if ((currentSubParser == null)) {
			if (name.equals(KEY_ALBUM_ART)) {
				// Each album-art start replaces the image. An empty or non-numeric w or h is
				// ignored, leaving that size at its default.
				audio.image = new AttachmentExtension.PhotoInfo();
				if (!TextUtils.isEmpty(atts.getValue("w"))) {
					try {
						audio.image.width = Integer.parseInt(atts
								.getValue("w"));
					} catch (Exception e) {
					}
				}
				if (!TextUtils.isEmpty(atts.getValue("h"))) {
					try {
						audio.image.height = Integer.parseInt(atts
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
		super.endElement(uri, name, qName);
		if (currentSubParser == null) {
			try {
				if (name.equals(KEY_TITLE)) {
					audio.title = buffer;
				} else if (name.equals(KEY_DESC)) {
					audio.description = buffer;
				} else if (name.equals(KEY_URL)) {
					audio.song_url = buffer;
				} else if (name.equals(KEY_ARTIST)) {
					audio.artist = buffer;
				} else if (name.equals(KEY_ALBUM_ART)) { // Album Art
					// A new PhotoInfo is created here only if no start tag made one, so any sizes
					// already read are kept.
					if (audio.image == null) {
						audio.image = new AttachmentExtension.PhotoInfo();
					}
					audio.image.url = buffer;
				} else if (name.equals(KEY_CAPTION)) {
					audio.caption = buffer;
				} else if (name.equals(KEY_CAPTION_HTML)) {
					audio.caption_html = buffer;
				} else if(name.equals(KEY_ALBUM)){
					audio.album = buffer;
				} else if (name.equals(rootTag)) { // Start Tag surrounding Root -> Exiting
					if(parentHandler != null){
						parentHandler.subParserComplete();
					}
				}
				// buffer is reset after each handled close so text from one tag cannot be assigned
				// to a later one.
				buffer = "";
			} catch (Exception e) {
			}
		}
	}
	
	@Override
	protected void subParserComplete() {
		// This only clears the delegate, because no child handler is created by this class and
		// there is nothing to collect.
		currentSubParser = null;
	}

	/*********************************** GETTER *****************************************/

	public AudioExtension getAudioExtension(){
		return audio;
	}
}
