/*
 * Parses one UpdateUser whose role comes from its root tag: "J" marks the user as to, "H" as with,
 * and any other tag, including the default "user", as from. Closing child tags fill ids, network,
 * type, names and picture URLs from the inherited buffer. A theme child "h" is handed to a reused
 * theme helper, and its result is stored when that helper completes. When the root tag closes, the
 * parent is notified and can read getUserRecord.
 */
package com.calbevo.lib.web.xml.handler;

import com.calbevo.lib.vo.user.UpdateUser;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class US_UpdateItemUserParserHelper extends
		US_BaseHandler {
    private static final String default_key = "user";
    private static final String TAG = US_UpdateItemUserParserHelper.class.getSimpleName();

	private static String KEY_TO = "J";
	private static String KEY_WITH = "H";

	private static String KEY_SS_ID = "i";
	private static String KEY_GROUP_ID = "g";

	private static String KEY_NET = "n";
	private static String KEY_UID = "z";
	private static String KEY_NAME = "d";
	private static String KEY_USERNAME = "U";
	private static String KEY_PIC = "p";
	private static String KEY_TYPE = "t";

	private static String KEY_THEME = "h";

    private static String KEY_BANNER_PIC = "B";

	protected static enum UserType {
		to, from, with, unknown
	}

	UpdateUser user;
	/**
	 * reset() always puts this back to from; only reset(String) derives to or with from the tag.
	 */
	protected UserType userType = UserType.from;
    protected String rootTag = null;

	/**
	 * Built after reset(rootTag) in the constructor, which does not touch it, and reused for every
	 * theme element.
	 */
	private US_UpdateItemUserThemeParserHelper mItemUserThemeParser;

	
	protected US_UpdateItemUserParserHelper(US_BaseHandler parentHandler, String rootTag) {
		this.parentHandler = parentHandler;
		reset(rootTag);
		mItemUserThemeParser = new US_UpdateItemUserThemeParserHelper(this, KEY_THEME);
	}
	protected US_UpdateItemUserParserHelper(US_BaseHandler parentHandler) {
	    this(parentHandler, default_key);
	}

	public void startDocument() throws SAXException {
		super.startDocument();
	}

	/**
	 * Calling this alone on a helper created for "J" or "H" turns userType back to from until
	 * reset(String) runs again.
	 */
	public void reset() {
	    user = new UpdateUser();
        this.userType = UserType.from;
        currentSubParser = null;
    }
	
    public void reset(String rootTag) {
        reset();
        if (rootTag != null) {
            if (rootTag.equals(KEY_TO)) {
   	           this.userType = UserType.to;
            } else if (rootTag.equals(KEY_WITH)) {
                this.userType = UserType.with;
            }
	    }
        // A null tag keeps userType at from and means the root branch in endElement never matches,
        // because name.equals(null) is false.
        this.rootTag = rootTag;
    }

	public void startElement(String uri, String name, String qName, Attributes atts)
			throws SAXException {
		super.startElement(uri, name, qName, atts);
		if (currentSubParser == null) {
			if (name.equals(KEY_THEME)) {
				// Resetting the theme helper first drops any theme left from the previous user.
				mItemUserThemeParser.reset();
				currentSubParser = mItemUserThemeParser;
			}
			if (currentSubParser != null) {
				currentSubParser.startElement(uri, name, qName, atts);
			}
		}
	}

	public void endElement(String uri, String name, String qName) {
		super.endElement(uri, name, qName);
		if (currentSubParser == null) {
			try {				
				if (name.equals(KEY_SS_ID)) {
					user.setSSUid(buffer);
				}

				else if (name.equals(KEY_UID)) {
					user.setUid(buffer);
				}
				
                else if (name.equals(KEY_NET)) {
					try {
						// The value is narrowed to a byte, and unlike type, a bad value is ignored
						// and leaves network untouched.
						user.setNetwork((byte) Integer.parseInt(buffer));
					} catch (Exception e) {}
				}

				else if (name.equals(KEY_GROUP_ID)) {
					user.setGroupId(buffer);
				}

				else if (name.equals(KEY_TYPE)) {
                    try {
                        // The value is narrowed to a byte; "2" gives 2, while empty or non-numeric
                        // text such as "x" falls back to type 1 instead of leaving the field
                        // untouched.
                        user.setType((byte) Integer.parseInt(buffer));
                    } catch (Exception e) {
                        user.setType((byte) 1);
				    }
				}
				
                else if (name.equals(KEY_NAME)) {
					user.setDisplayName(buffer);
				}
				
                else if (name.equals(KEY_USERNAME)) {
					user.setUsername(buffer);
				}
				
                else if (name.equals(KEY_PIC)) {
					user.setDisplayPicUrl(buffer);
				}
                else if (name.equals(KEY_BANNER_PIC)) {
                    user.setBannerPicUrl(buffer);
                }
				
                else if (name.equals(rootTag)) {
					if (parentHandler != null)
						parentHandler.subParserComplete();
					// Returns before the buffer is cleared, so the root's text is left in place.
					return;
				}
				
				buffer = "";
			} catch (Exception e) {
			}
		}
	}

	protected void subParserComplete() {
		if (currentSubParser instanceof US_UpdateItemUserThemeParserHelper) {
			// Copies the theme before the reference is dropped; the helper is reset only at the
			// next "h" element.
			user.setTheme(((US_UpdateItemUserThemeParserHelper) currentSubParser).getTheme());
		}
		currentSubParser = null;
	}

	public UpdateUser getUserRecord() {
		return user;
	}

}
