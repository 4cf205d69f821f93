/*
 * Turns one update item element into an UpdateRecord, which the parent reads with
 * getUpdateRecord() once it is told the item has ended. Plain child tags are copied from buffer
 * into the record on their end tag, while the larger child elements (source, users, notification,
 * attachment, reply, forward, comment, extracted URL) are handed to dedicated sub parsers.
 * startElement picks the sub parser and sets currentSubParser; when that parser reaches its own
 * root tag it calls back subParserComplete(), which stores its result in the record and clears
 * currentSubParser. reset() must run before each item, because it is the only place the record is
 * created.
 */
package com.calbevo.lib.web.xml.handler;

import android.text.TextUtils;
import android.util.Log;

import com.calbevo.lib.vo.item.UpdateRecord;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class US_UpdateItemParserHelper extends US_BaseHandler {
    public static final String TAG = US_UpdateItemParserHelper.class.getSimpleName();
    private static SimpleDateFormat dateParser = null;
    
    static {
        // The pattern is read in GMT, not the device time zone, and the one formatter is shared by
        // all instances through the static field.
        dateParser = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        dateParser.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    private static String KEY_ITEM = "item";
    private static String KEY_ID = "Q";				// Unique Item Id
    private static String KEY_TOPIC = "T";			// Topic of this item.
    private static String KEY_CURSOR = "z";         // Paging Cursor
    private static String KEY_SUMMARY = "s";
    private static String KEY_SUMMARY_HTML = "S";
    private static String KEY_BODY = "b";
    private static String KEY_BODY_HTML = "B";
    private static String KEY_SOURCE = "o";
    private static String KEY_TYPE = "t";
    private static String KEY_NETWORK_STREAM = "n";
    private static String KEY_CREATED = "x";        // Created Unix timestamp (seconds)
    private static String KEY_UPDATED = "X";        // Updated Unix timestamp (seconds)
    private static String KEY_FROM = "f";
    private static String KEY_TO = "J";
    private static String KEY_WITH = "H";
    private static String KEY_COMMANDS = "Z";
    private static String KEY_COMMENT = "m";
    private static String KEY_COMMENT_COUNT = "c";
    private static String KEY_FAVORITE = "v";
    private static String KEY_ONE = "1";
    private static String KEY_LIKE_COUNT = "l";
    private static String KEY_NOTIFICATION_URL = "N";
    private static String KEY_FORWARDED_COUNT = "w";
    
    private static String KEY_ATTACH_TAG = "a";
    private static String KEY_THREAD_ID = "h";      // Thread ID for this update
    private static String KEY_IN_REPLY_TO = "I";    // InReplyTo parameters
    private static String KEY_FORWARDED = "W";      // Forwarded parameters (Repeated)
    private static String KEY_EXTRACT_URL = "e";    // Extracted URLs (Repeated)
    
    private static String KEY_REFERENCE = "r";		// Alternate reference value
    private static String KEY_REFERENCE_URL = "R";	// Link for reference
    private static String KEY_CATEGORIES = "g"; 	// Categories
      
    /* Our resulting update record. */
    UpdateRecord update;
    private String key = null;
    private String thread_id = null;
    /**
     * Stays TRUE once set by a "1" favorite tag, until reset() sets it back.
     */
    private Boolean favorite = Boolean.FALSE;

    /* Mark messages as Read */
    private boolean markMessagesRead = false;

    /* Our sub parsers */
    private US_UpdateItemSourceParserHelper mItemSourceParser;
    private US_UpdateItemUserParserHelper mItemUserParser;
    private US_UpdateItemNotificationParserHelper mItemNotificationParser;
    private US_UpdateItemAttachmentParserHelper mItemAttachmentParser;
    private US_InReplyToParserHelper mInReplyToParser;
    private US_ForwardedParserHelper mForwardedParser;
    private US_UpdateItemCommentParserHelper mItemCommentParser;
    private SS_UpdateItemExtractUrlParserHelper mItemExtractUrlParser;
    
    /* The root message tag we expect to end on. */
    private String rootTag;

    /* constructors and setup */
    protected US_UpdateItemParserHelper(US_BaseHandler parentHandler) {
        this.parentHandler = parentHandler;
        /* create our sub parsers */
        mItemSourceParser = new US_UpdateItemSourceParserHelper(this, KEY_SOURCE);
        // No root tag is passed here; the user parser is instead reset with the tag name, which
        // tells it whether the user is "to", "from" or "with".
        mItemUserParser = new US_UpdateItemUserParserHelper(this);
        mItemNotificationParser = new US_UpdateItemNotificationParserHelper(this, KEY_NOTIFICATION_URL);
        mItemAttachmentParser = new US_UpdateItemAttachmentParserHelper(this, KEY_ATTACH_TAG);
        mInReplyToParser = new US_InReplyToParserHelper(this, KEY_IN_REPLY_TO);
        mForwardedParser = new US_ForwardedParserHelper(this, KEY_FORWARDED);
        mItemCommentParser = new US_UpdateItemCommentParserHelper(this, KEY_COMMENT);
        mItemExtractUrlParser = new SS_UpdateItemExtractUrlParserHelper(this, KEY_EXTRACT_URL);
        
        // Default root tag, replaced by the two-argument constructor.
        rootTag = KEY_ITEM;
    }

    protected US_UpdateItemParserHelper(US_BaseHandler parentHandler, String root) {
        this(parentHandler);
        this.rootTag = root;
    }

    @Override
    public void startDocument() throws SAXException {
        super.startDocument();
    }

    @Override
    public void reset() {
    	// The record is made only here, so endElement would fail on a null record if no reset ran
    	// first.
    	update= new UpdateRecord(0);
        currentSubParser = null;
        // Cleared so a favorite flag from the previous item does not carry over.
        favorite = Boolean.FALSE;
    }

    public void reset(boolean markMessagesRead) {
        this.reset();
        // Set after reset(), which does not touch this flag, so the choice stays in force for
        // later items until reset(boolean) is called again.
        this.markMessagesRead = markMessagesRead;
    }

    @Override
    public void startElement(String uri, String name, String qName, Attributes atts) throws SAXException {
        super.startElement(uri, name, qName, atts);
        // The block runs only when no sub parser is active, so from here a sub parser receives
        // just the start tag that opened it.
        if (currentSubParser == null) {
            // Check to see if we are now in a subparser.
            if (name.equals(KEY_SOURCE)) {
                mItemSourceParser.reset();
                currentSubParser = mItemSourceParser;
            } else if (name.equals(KEY_TO) || name.equals(KEY_FROM) || name.equals(KEY_WITH)) {
                // Passing "J", "f" or "H" lets the user parser record its type, which
                // subParserComplete() later uses to route the user record.
                mItemUserParser.reset(name);
                currentSubParser = mItemUserParser;
            } else if (name.equals(KEY_NOTIFICATION_URL)) {
                mItemNotificationParser.reset();
                currentSubParser = mItemNotificationParser;
            } else if (name.equals(KEY_ATTACH_TAG)) {
                mItemAttachmentParser.reset();
                currentSubParser = mItemAttachmentParser;
            } else if (name.equals(KEY_IN_REPLY_TO)) {
                mInReplyToParser.reset();
                currentSubParser = mInReplyToParser;
            } else if (name.equals(KEY_FORWARDED)) {
                mForwardedParser.reset();
                currentSubParser = mForwardedParser;
            } else if (name.equals(KEY_COMMENT)) {
                mItemCommentParser.reset();
                currentSubParser = mItemCommentParser;
            } else if (name.equals(KEY_EXTRACT_URL)) {
                mItemExtractUrlParser.reset();
                currentSubParser = mItemExtractUrlParser;
            }
            //  If there is a sub parser we need to let it know of the tag.
            if (currentSubParser != null)
                currentSubParser.startElement(uri, name, qName, atts);
        }
    }

    @Override
    public void endElement(String uri, String name, String qName) {
        super.endElement(uri, name, qName);
        // Check if we are in a sub parser.
        if (currentSubParser == null) {
            try {
                // Check for our expected tags.
                if (name.equals(KEY_TYPE)) {
                    update.setContentType(buffer);
                } else if (name.equals(KEY_NETWORK_STREAM)) {
                    update.setNetworkStream(buffer);
                } else if (name.equals(KEY_CURSOR)) {
                	update.setCursor(buffer);
                } else if (name.equals(KEY_ID)) {
                    // Save off the message id.
                    key = buffer;
                    update.setKey(key);                    
                } else if (name.equals(KEY_THREAD_ID)) {
                    // Save off the thread id.
                    thread_id = buffer;
                    update.setThreadId(thread_id);
                } else if (name.equals(KEY_CREATED)) {
                    // The server sends seconds; multiplying gives milliseconds, e.g. "90" becomes
                    // 90000. An empty value leaves the time unset, and a non-numeric one throws
                    // and is logged by the catch below.
                    if (!TextUtils.isEmpty(buffer))
                        update.setCreatedTs(Long.parseLong(buffer) * 1000L);
                } else if (name.equals(KEY_UPDATED)) {
                    if (!TextUtils.isEmpty(buffer))
                        update.setModifiedTs(Long.parseLong(buffer) * 1000L);
                } else if (name.equals(KEY_FAVORITE)) {
                    // Only the exact text "1" marks a favorite; any other value stores the current
                    // flag, which is FALSE unless set earlier in this item.
                    if ((buffer != null) && (KEY_ONE.equals(buffer))) {
                        favorite = Boolean.TRUE;
                    }
                    update.setFavorite(favorite);
                } else if (name.equals(KEY_COMMENT_COUNT)) {
                    // A null, empty or non-numeric count is caught here, so the count is left as
                    // it was and the buffer is still cleared below.
                    try {
                        update.setCommentCount(Integer.parseInt(buffer));
                    } catch (Exception e) { }
                } else if (name.equals(KEY_LIKE_COUNT)) {
                    try {
                        update.setLikeCount(Integer.parseInt(buffer));
                    } catch (Exception e) { }
                } else if (name.equals(KEY_FORWARDED_COUNT)) {
                    try {
                        update.setForwardedCount(Integer.parseInt(buffer));
                    } catch (Exception e) { }
                } else if (name.equals(KEY_CATEGORIES)) {
                    update.setCategories(buffer);
                } else if (name.equals(KEY_COMMANDS)) {
                    // Command tags can repeat; each one adds a command rather than replacing the
                    // previous one.
                    update.addCommand(buffer);
                } else if (name.equals(KEY_TOPIC)) {
                	update.setTopic(buffer);
                } else if (name.equals(KEY_SUMMARY)) {
                	update.setSummary(buffer);
                } else if (name.equals(KEY_SUMMARY_HTML)) {
                	update.setSummaryHtml(buffer);
                } else if (name.equals(KEY_BODY)) {
                	update.setBody(buffer);
                } else if (name.equals(KEY_BODY_HTML)) {
                	update.setBodyHtml(buffer);
                } else if (name.equals(KEY_REFERENCE)) {
                	update.setReference(buffer);
                } else if (name.equals(KEY_REFERENCE_URL)) {
                	update.setReferenceUrl(buffer);
                } else if (name.equals(rootTag)) {
                    // Cleanup before termination.
                    this.addToNotification();
                    // Returns without clearing the buffer, after the record is finished and the
                    // parent has been told.
                    return;
                }
                buffer = "";
            } catch (Exception e) {
            	// Any other parse error is logged and the rest of this method is skipped, so the
            	// buffer is not cleared for that tag.
            	Log.e(TAG, "Error: ", e);
            }
        }
    }

    @Override
    protected void subParserComplete() {
        // Called by the active sub parser when its root tag ends; the runtime type of
        // currentSubParser decides which field of the record gets its result.
        if (currentSubParser instanceof US_UpdateItemSourceParserHelper) {
        	update.addSourceApplication(((US_UpdateItemSourceParserHelper) currentSubParser).getSource());
        } else if (currentSubParser instanceof US_UpdateItemUserParserHelper) {
            // "to" users are added, "with" users are added to a separate list, and any other type,
            // which is "from" as set in startElement, becomes the single source user.
            if (((US_UpdateItemUserParserHelper) currentSubParser).userType == US_UpdateItemUserParserHelper.UserType.to) {            	
                update.addToUser(((US_UpdateItemUserParserHelper) currentSubParser).getUserRecord());
            } else if (((US_UpdateItemUserParserHelper) currentSubParser).userType == US_UpdateItemUserParserHelper.UserType.with)
                update.addWithUser(((US_UpdateItemUserParserHelper) currentSubParser).getUserRecord());
            else {            
            	update.setSrcUser(((US_UpdateItemUserParserHelper) currentSubParser).getUserRecord());
            }
        } else if (currentSubParser instanceof US_UpdateItemNotificationParserHelper) {
        	update.setNotification(((US_UpdateItemNotificationParserHelper) currentSubParser).getNotification());
        } else if (currentSubParser instanceof US_UpdateItemAttachmentParserHelper) {
            update.setAttachment(((US_UpdateItemAttachmentParserHelper) currentSubParser).getAttachment());
        } else if (currentSubParser instanceof US_InReplyToParserHelper) {
            update.setInReplyTo(((US_InReplyToParserHelper) currentSubParser).getInReplyTo());
        } else if (currentSubParser instanceof US_ForwardedParserHelper) {
            // Forwards, comments and extracted URLs are added each time, so repeated elements
            // accumulate in the record.
            update.addForwarded(((US_ForwardedParserHelper) currentSubParser).getForwarded());
        } else if (currentSubParser instanceof US_UpdateItemCommentParserHelper) {
            update.addComment(((US_UpdateItemCommentParserHelper) currentSubParser).getComment());
        } else if (currentSubParser instanceof SS_UpdateItemExtractUrlParserHelper) {
            update.addExtractedUrl(((SS_UpdateItemExtractUrlParserHelper) currentSubParser).getUrl());
        } else if (currentSubParser instanceof SS_UpdateUserListParser) {            
            update.setUserLikes(((SS_UpdateUserListParser) currentSubParser).getUsers());
        }
        // Handing control back lets startElement and endElement handle tags for this item again.
        currentSubParser = null;
    }

    private void addToNotification() {
        try {
            // Any exception from markRead() is swallowed so the parent is still notified below.
            if (markMessagesRead) {
                update.markRead();
            }
        } catch (Exception e) {
        }
        if (parentHandler != null) {
            // The parent is told only after the read mark, so when it calls getUpdateRecord() the
            // record is complete.
            parentHandler.subParserComplete();
        }
    }

    // ----------------------------------------------------------------------------//
    public UpdateRecord getUpdateRecord() {
        // Returns the record built since the last reset(); the same object until reset() creates
        // the next one.
        return update;
    }
}
