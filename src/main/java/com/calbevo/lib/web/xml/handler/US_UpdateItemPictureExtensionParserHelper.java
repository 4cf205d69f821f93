/*
 * Fills one PictureExtension from SAX events for a picture element whose closing tag is "P" unless
 * another root is given. Text children are copied from the inherited buffer when they close. The
 * medium and large image elements create their PhotoInfo when they open, reading width and height
 * attributes, and get their URL when they close. An album child hands parsing to a nested album
 * helper; while that helper is current this class skips its own field handling, and
 * subParserComplete stores the album and drops the helper. When the root tag closes the parent is
 * notified through subParserComplete and can then read getPicture.
 */
package com.calbevo.lib.web.xml.handler;

import android.text.TextUtils;

import com.calbevo.lib.vo.item.ext.AttachmentExtension;
import com.calbevo.lib.vo.item.ext.PictureExtension;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class US_UpdateItemPictureExtensionParserHelper extends
	US_BaseHandler {


    /**
     * Element names are matched case-sensitively, so "L" (like count) and "l" (large image) are
     * different keys, as are "S" and "s".
     */
    private static String KEY_NET = "n";
    private static String KEY_PID = "x";
    private static String KEY_IDENT = "i";
    private static String KEY_DESC = "d";
    private static String KEY_DESC_HTML = "h";
    private static String KEY_TITLE = "t";
    private static String KEY_MEDIUM_IMG = "m";
    private static String KEY_LARGE_IMG = "l";
    private static String KEY_SRC = "s";
    private static String KEY_CREATED = "c";
    private static String KEY_ALBUM_TAG = "a";
    private static String KEY_COMMANDS = "Z";
    private static String KEY_FAVORITE = "v";
    private static String KEY_LIKE_COUNT = "L";
    private static String KEY_SHARE_URL = "S";
    /**
     * Only the exact text "1" marks a picture as a favorite.
     */
    private static String KEY_ONE = "1";


    /**
     * Each reset replaces this with a new object, so a caller must take it with getPicture before
     * resetting for the next picture.
     */
    PictureExtension pic;
    private String rootTag = "P";

    /**
     * Calls reset so that a PictureExtension exists before any element arrives.
     */
    protected US_UpdateItemPictureExtensionParserHelper(US_BaseHandler parentHandler) {
        reset(parentHandler);
    }
    protected US_UpdateItemPictureExtensionParserHelper(US_BaseHandler parentHandler,
            String root) {
        this(parentHandler);
        rootTag = root;
    }

    public void startDocument() throws SAXException {
        super.startDocument();
    }

    public void reset(US_BaseHandler parentHandler) {
        this.parentHandler = parentHandler;
        pic = new PictureExtension();
    }

    public void startElement(String uri, String name, String qName, Attributes atts)
            throws SAXException {
        super.startElement(uri, name, qName, atts);
        if (currentSubParser == null) {

            // The new helper gets "a" as its root and is handed this same start event below, so it
            // sees its own opening tag.
            if (name.equals(KEY_ALBUM_TAG)) {
                currentSubParser = new US_UpdateItemAlbumExtensionParserHelper(this, name);
            } else if (name.equals(KEY_MEDIUM_IMG)) {
                pic.medium_url = new AttachmentExtension.PhotoInfo();
                // Blank or missing width and height are skipped, and unparsable ones are swallowed
                // and leave the field as PhotoInfo set it; e.g. w="640" h="abc" sets only width to
                // 640.
                if (!TextUtils.isEmpty(atts.getValue("w"))) {
                    try {
                        pic.medium_url.width = Integer.parseInt(atts.getValue("w"));
                    } catch (Exception e) {}
                }
                if (!TextUtils.isEmpty(atts.getValue("h"))) {
                    try {
                        pic.medium_url.height = Integer.parseInt(atts.getValue("h"));
                    } catch (Exception e) {}
                }
            } else if (name.equals(KEY_LARGE_IMG)) {
                pic.large_url = new AttachmentExtension.PhotoInfo();
                if (!TextUtils.isEmpty(atts.getValue("w"))) {
                    try {
                        pic.large_url.width = Integer.parseInt(atts.getValue("w"));
                    } catch (Exception e) {}
                }
                if (!TextUtils.isEmpty(atts.getValue("h"))) {
                    try {
                        pic.large_url.height = Integer.parseInt(atts.getValue("h"));
                    } catch (Exception e) {}
                }
            }

            // Forwarding happens only for the element that just created the helper, because this
            // block runs only when no helper was current.
            if (currentSubParser != null) {
                currentSubParser.startElement(uri, name, qName, atts);
            }
        }
    }

    public void endElement(String uri, String name, String qName) {
        super.endElement(uri, name, qName);
        if (currentSubParser == null) {
            try {


                if (name.equals(KEY_PID)) {
                    pic.picture_id = buffer;
                } else if (name.equals(KEY_NET)) {
                    try {
                        // The parsed int is narrowed to a byte, so values above 127 wrap; e.g.
                        // "300" becomes 44.
                        pic.network = (byte) Integer.parseInt(buffer);
                    } catch (Exception e) {}
                } else if (name.equals(KEY_DESC)) {
                    pic.description = buffer;
                } else if (name.equals(KEY_DESC_HTML)) {
                    pic.description_html = buffer;
                } else if (name.equals(KEY_TITLE)) {
                    pic.title = buffer;
                } else if (name.equals(KEY_IDENT)) {
                    pic.identifier = buffer;
                } else if (name.equals(KEY_MEDIUM_IMG)) {
                    // Depends on startElement having created medium_url for this element; were it
                    // null, the outer catch would swallow the exception and the buffer would not
                    // be cleared.
                    pic.medium_url.url = buffer;
                } else if (name.equals(KEY_LARGE_IMG)) {
                    pic.large_url.url = buffer;
                } else if (name.equals(KEY_SRC)) {
                    pic.source = buffer;
                } else if (name.equals(KEY_CREATED)) {
                    if (!TextUtils.isEmpty(buffer)) {
                        try {
                            // The value is stored as given, with no seconds-to-milliseconds
                            // scaling.
                            pic.created = Long.parseLong(buffer);
                        } catch (Exception e) {}
                    }
                } else if (name.equals(KEY_LIKE_COUNT)) {
                    try {
                        // An empty or non-numeric count leaves like_count unchanged.
                        pic.like_count = Integer.parseInt(buffer);
                    } catch (Exception e) {}
                } else if (name.equals(KEY_FAVORITE)) {
                    if (buffer != null && KEY_ONE.equals(buffer)) {
                        pic.setFavorite(true);
                    } else {
                        // Any other text, including an empty buffer, clears the flag, so a later
                        // "v" element overrides an earlier one.
                        pic.setFavorite(false);
                    }
                } else if (name.equals(KEY_COMMANDS)) {
                    // The text of each "Z" element is passed to addCommand as it closes.
                    pic.addCommand(buffer);
                } else if (name.equals(KEY_SHARE_URL)) {
                    pic.share_url = buffer;
                }

                else if (name.equals(rootTag)) {
                    // This branch does not return, so the buffer is cleared below as for any other
                    // element.
                    if (parentHandler != null)
                        parentHandler.subParserComplete();
                }

                // Runs after every closing tag handled here, matched or not, unless an exception
                // was thrown above.
                buffer = "";
            } catch (Exception e) {
            }
        }
    }

    protected void subParserComplete() {
        if (currentSubParser instanceof US_UpdateItemAlbumExtensionParserHelper) {
            // The album is read from the helper before the reference is dropped; a new helper is
            // built for each album element.
            pic.album = ((US_UpdateItemAlbumExtensionParserHelper) currentSubParser).getAlbum();
        }
        currentSubParser = null;
    }

    public PictureExtension getPicture() {
        return pic;
    }

}
