/*
 * Handles the theme element nested in a user record. It watches closing tags until its root closes
 * ("thme" by default, "h" when the user helper creates it) and then tells the parent, which reads
 * getTheme. It sets up no nested helper of its own.
 */
package com.calbevo.lib.web.xml.handler;

import com.calbevo.lib.vo.user.Theme;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class US_UpdateItemUserThemeParserHelper extends
		US_BaseHandler {

	private static String KEY_HEAD_BG = "h_bg";
	private String rootTag = "thme";

	private Theme theme;

	protected US_UpdateItemUserThemeParserHelper(US_BaseHandler parentHandler) {
		reset(parentHandler);
	}
	protected US_UpdateItemUserThemeParserHelper(US_BaseHandler parentHandler, String root) {
	    this(parentHandler);
	    rootTag = root;
	}

	public void startDocument() throws SAXException {
		super.startDocument();
	}

	/**
	 * Clears the theme and any current helper; the user helper calls this before each theme
	 * element so that no value carries over between users.
	 */
	public void reset() {
		theme = null;
		currentSubParser = null;
	}
	
	public void reset(US_BaseHandler parentHandler) {
        reset();
		this.parentHandler = parentHandler;
	}

    public void startElement(String uri, String name, String qName, Attributes atts)
            throws SAXException {
        super.startElement(uri, name, qName, atts);
        if (currentSubParser == null) {

            if (currentSubParser != null) {
                currentSubParser.startElement(uri, name, qName, atts);
            }
        }
    }

	
	public void endElement(String uri, String name, String qName) {
		try {
			if (name.equals(KEY_HEAD_BG)) {
				// header background value is read but not kept
			} else if (name.equals(rootTag)) {
				if (parentHandler != null)
					parentHandler.subParserComplete();
				// Returns before the buffer is cleared, unlike the other closing tags.
				return;
			}
			buffer = "";
		} catch (Exception e) {
		}
	}

	public Theme getTheme() {
		return theme;
	}
}
