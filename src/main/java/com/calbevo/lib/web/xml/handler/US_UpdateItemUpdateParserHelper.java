/*
 * Parses one item's UpdateRecord: closing tags supply content type, network stream, cursor, key,
 * timestamps, favorite flag and counts, taken or parsed from the inherited buffer. A source child
 * "o" hands control to a single reused source helper, and its completion passes that
 * SourceApplication to addSourceApplication. reset() must run before the first item, because the
 * constructor leaves the record null and any field tag would then throw into the logging catch.
 * When the root tag ("item" by default) closes, the parent is notified and can read
 * getUpdateRecord.
 */
package com.calbevo.lib.web.xml.handler;

import android.text.TextUtils;
import android.util.Log;

import com.calbevo.lib.vo.item.UpdateRecord;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class US_UpdateItemUpdateParserHelper extends
        US_BaseHandler {
    public static final String TAG = US_UpdateItemUpdateParserHelper.class.getSimpleName();
    
    private static SimpleDateFormat dateParser = null;
    static {
        dateParser = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        dateParser.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    private static String KEY_ITEM = "item";
    private static String KEY_ID = "Q";
    private static String KEY_CURSOR = "z";
    private static String KEY_SOURCE = "o";
    private static String KEY_TYPE = "t";
    private static String KEY_NETWORK_STREAM = "n";
    private static String KEY_CREATED = "x";
    private static String KEY_UPDATED = "X";
    private static String KEY_COMMENT_COUNT = "c";
    private static String KEY_FAVORITE = "v";
    private static String KEY_ONE = "1";
    private static String KEY_LIKE_COUNT = "l";
    private static String KEY_FORWARDED_COUNT = "w";

    /**
     * Each reset replaces this with a new UpdateRecord(0), so the caller must take it before
     * resetting for the next item.
     */
    UpdateRecord update;
    private String key = null;
    /**
     * Stays set for the whole item: once a "v" element reads "1" it remains true, and only reset()
     * sets it back to false.
     */
    private Boolean favorite = false;
    private US_UpdateItemSourceParserHelper mItemSourceParser;
    private String rootTag;

    protected US_UpdateItemUpdateParserHelper(US_BaseHandler parentHandler) {
        this.parentHandler = parentHandler; 
        // Created once with root "o" and this class as its parent, then reused for every source
        // element.
        mItemSourceParser = new US_UpdateItemSourceParserHelper(this, KEY_SOURCE);
        this.rootTag = KEY_ITEM;
    }

    protected US_UpdateItemUpdateParserHelper(US_BaseHandler parentHandler, String root) {
        this(parentHandler);
        rootTag = root;
    }

    public void startDocument() throws SAXException {
        super.startDocument();
    }

    public void reset() {
        update = new UpdateRecord(0);
        currentSubParser = null;
        favorite = false;
    }
    
    public void reset(boolean markMessagesRead) {
        reset();
    }


    public void startElement(String uri, String name, String qName, Attributes atts)
            throws SAXException {
        super.startElement(uri, name, qName, atts);
        if (currentSubParser == null) {
            if (name.equals(KEY_SOURCE)) {
                // Resetting first gives each source a new SourceApplication, so the object handed
                // to the record earlier is not overwritten.
                mItemSourceParser.reset();
                currentSubParser = mItemSourceParser;
            }
            // Passes the same opening event to the source helper, so it sees its own root tag
            // start.
            if (currentSubParser != null) {
                currentSubParser.startElement(uri, name, qName, atts);
            }
        }
    }

    public void endElement(String uri, String name, String qName) {
        super.endElement(uri, name, qName);
        if (currentSubParser == null) {
            try {
                if (name.equals(KEY_TYPE)) {
                    update.setContentType(buffer);
                }
                
                else if (name.equals(KEY_NETWORK_STREAM)) {
                    update.setNetworkStream(buffer);
                }
                
                else if (name.equals(KEY_CURSOR)) {
                    update.setCursor(buffer);
                    
                }
                
                else if (name.equals(KEY_ID)) {
                    // The key is also kept in a field, which reset() does not clear.
                    key = buffer;
                    update.setKey(key);
                }

                else if (name.equals(KEY_CREATED)) {
                    if (!TextUtils.isEmpty(buffer)) {
                        // For example, "1700000000" becomes 1700000000000. An empty buffer leaves
                        // the timestamp untouched, and non-numeric text is logged by the outer
                        // catch.
                        update.setCreatedTs(Long.parseLong(buffer) * 1000L); // Server time is seconds, we want ms
                    }
                }

                else if (name.equals(KEY_UPDATED)) {
                    if (!TextUtils.isEmpty(buffer)) {
                        update.setModifiedTs(Long.parseLong(buffer) * 1000L); // Server time is seconds, we want ms
                    }
                }

                else if (name.equals(KEY_FAVORITE)) {
                    // For example, a "0" after an earlier "1" in the same item still stores true,
                    // because favorite is never set back to false here.
                    if (buffer != null && KEY_ONE.equals(buffer)) {
                        favorite = true;
                    }
                    update.setFavorite(favorite);
                    
                } else if (name.equals(KEY_COMMENT_COUNT)) {
                    try {
                        // Non-numeric counts are swallowed and leave the record's count untouched;
                        // the same holds for likes and forwards below.
                        update.setCommentCount(Integer.parseInt(buffer));
                    } catch (Exception e) {}
                } else if (name.equals(KEY_LIKE_COUNT)) {
                    try {
                        update.setLikeCount(Integer.parseInt(buffer));
                    } catch (Exception e) {}
                } else if (name.equals(KEY_FORWARDED_COUNT)) {
                    try {
                        update.setForwardedCount(Integer.parseInt(buffer));
                    } catch (Exception e) {}
                } else if (name.equals(rootTag)) {
                    if (parentHandler != null)
                        parentHandler.subParserComplete();
                    // Returns before the buffer is cleared, so the root's collected text is left
                    // in place.
                    return;
                }

                buffer = "";
            } catch (Exception e) {
                Log.e(TAG, "Error: ", e);
            }
        }
    }

    protected void subParserComplete() {
        if (currentSubParser instanceof US_UpdateItemSourceParserHelper) {
            // The source is read before the reference is dropped; the helper is reset only at the
            // next "o", so the object added here stays with this record.
            update.addSourceApplication(((US_UpdateItemSourceParserHelper) currentSubParser).getSource());
        }
        currentSubParser = null;
    }

    public UpdateRecord getUpdateRecord() {
        return update;
    }

}
