/*
 * Stores feed items, mentions, private messages, contacts and several other tables in one SQLite
 * database, and exposes them both as a ContentProvider and through static helpers. The static
 * helpers turn UpdateRecord objects into ContentValues via DataStoreDefinition and send them
 * through the ContentResolver. That lands in this provider's insert, update, delete and query
 * overrides, and each of those maps a URI match code to a table. One static DatabaseHelper and one
 * static Context are shared by the overrides and the static helpers; the overrides and clearAll
 * depend on onCreate having set them. Housekeeping methods trim tables by row count and keep
 * per-snapshot copies of matching items in tables created at run time.
 */
package com.calbevo.lib.store;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.calbevo.lib.Constant;
import com.calbevo.lib.R;
import com.calbevo.lib.activity.LockScreenPagerActivity;
import com.calbevo.lib.image.urlimage.UrlImageViewHelper;
import com.calbevo.lib.util.SocialScopePreferences;
import com.calbevo.lib.util.Utilities;
import com.calbevo.lib.vo.NetworkStreamInstance;
import com.calbevo.lib.vo.item.UpdateRecord;
import com.calbevo.lib.vo.item.ext.AttachmentExtension;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;

public class DataStoreProvider extends ContentProvider {
    private final static String TAG = DataStoreProvider.class.getSimpleName();
    
    /**
     * Set from getContext() in onCreate and read by clearAll, which takes no Context of its own,
     * so clearAll only works once the provider has been created in this process.
     */
    private static Context _context;
    
    //DB Strings
    private static final boolean verbose_log = false;
    
    /**
     * One helper shared by every provider instance and every static method. onCreate builds it,
     * and the static methods that may run first build it lazily from their own Context if it is
     * still null.
     */
    private static DatabaseHelper openHelper;
    /**
     * File name given to every DatabaseHelper built here, so all of them open the same database
     * file.
     */
    private static String DATABASE_NAME = "com.calbevo.store.db";

    /**
     * Message for the IllegalArgumentException that the static insert throws when there are no
     * credentials. It stays null until onCreate loads the string resource, with a fixed English
     * fallback when the resource is empty.
     */
    private static String not_signed_in = null;
    
    /**
     * Compared for exact equality with SQLException messages in the insert, update and delete
     * retry loops; only an exception carrying exactly this text leads to another attempt.
     */
    private static final String databse_lock = "error code 5: database is locked";
    /**
     * Attempts made by each retrying operation. With 3, a lock message on the first two tries
     * leads to another try, and a lock on the third ends the loop with that method's default
     * result.
     */
    private static final int retries = 3;
    
    /**
     * Counts attachment prefetches made by prefetchImage(ContentValues); only resetPrefetchCount
     * sets it back to zero.
     */
    private static int mNumImagesPrefetched = 0;
    
    // Use this to change the version of the database. Changing it drops and recreates the tables.
    public static int getCurrentDatabaseVersion () {
        
        // Passed to SQLiteOpenHelper through DatabaseHelper's constructor. When the file records a
        // lower number, onUpgrade runs on the next open, which also clears the stored snapshot ids
        // and drops the snapshot tables.
        return 86;
    }
            
    @Override
    public boolean onCreate() {
    
        // Runs once per provider instance; the Context is stored statically for clearAll and as
        // the source of the not-signed-in message.
        _context = getContext();
        // The helper is static, so a second provider instance, or a static method that ran
        // earlier, leaves the already built helper in place.
        if  (openHelper == null) {
            
            openHelper = new DatabaseHelper(_context, DATABASE_NAME);
        }

        // Reading a string resource needs a Context, and this is the only place the message field
        // is filled; an empty resource falls back to the English text.
        not_signed_in =_context.getString(R.string.not_signed_in);
        if (TextUtils.isEmpty(not_signed_in)) {not_signed_in = "User not signed in";}
        
        try
        {
            SQLiteDatabase db = openHelper.getWritableDatabase();
            String pragma = "PRAGMA " + "synchronous" + " = " + "NORMAL;";

            db.execSQL(pragma);
        } catch(Exception e) {
            
        }
        
        return true;
    }
    
    private static void prefetchImage(String url,int type )
    {
        // Hands the URL to UrlImageViewHelper to load ahead of display; the type is passed through
        // unchanged, with the callers here using 2 for stream images and 1 for profile pictures.
        Log.d (TAG,"Prefetching: "+url);
        UrlImageViewHelper.loadUrlDrawable(url, type);
    }
   
    /**
     * Starts a new batch, letting prefetchImage(ContentValues) make up to three more attachment
     * prefetches.
     */
    private static void resetPrefetchCount()
    {
        mNumImagesPrefetched = 0;
    }
    /**
     * Preloads images for a row about to be stored: the stream-size attachment image and, only
     * when an attachment is present, the sender's profile picture as well.
     */
    private static void prefetchImage(ContentValues values)
    {
        // Do not prefetch every time
        if( mNumImagesPrefetched <= 2 )
        {
            // The count check above lets three calls through (counts 0, 1 and 2). Only calls that
            // find an attachment raise the count, so rows without one never use up the allowance.
            String attch1_img = (String) values.get("attch1_img");
            String url;
            if( attch1_img != null )
            {
                url= (String) Utilities.buildImageDownloadUri(attch1_img, Utilities.ResizeType.stream);
                
                prefetchImage(url, 2);
                mNumImagesPrefetched++;
                
                String profile_pic_url = (String) values.get("profile_pic_url");
                if( profile_pic_url != null)
                {
                    // The network value must be a String holding a decimal byte. Any other object
                    // throws ClassCastException, and text that is non-numeric or outside -128..127
                    // throws NumberFormatException; both propagate to the caller.
                    byte network = Byte.parseByte((String)values.get("network"));
                   url=(String) Utilities.buildProfileImageDownloadUri(network, profile_pic_url, Utilities.ResizeType.profile);
                   prefetchImage(url, 1);
                }
            }
        }
    }

    /**
     * Same as the four-argument insert with no search term; the term is only used when uri is the
     * SearchItems URI.
     */
    public static Uri insert(Context context, Uri uri, Object o)
            throws IOException, JSONException {
        return insert(context, uri, o, null);
    }
    
    /**
     * Updates the row with the record's key and network using the partial values from
     * getUpdateContentValues, then notifies observers of the URI it used. Mentions and private
     * messages always go to their own tables whatever uri is; other content types update uri, or
     * the Items URI when uri is null. A null object throws NullPointerException and missing
     * credentials throw IllegalArgumentException. Any other object type changes nothing and
     * returns uri unchanged.
     */
    public static Uri simpleUpdate(
            Context context,
            Uri uri,
            Object o, String search) throws IOException,
            JSONException {
        
        Uri rv = uri;
        if (o == null) {
            throw new NullPointerException();
        }

        if (!SocialScopePreferences.getInstance().hasCredentials()) {
            throw new IllegalArgumentException("User not signed in");
        }
        
        if( o instanceof UpdateRecord) 
        {

            UpdateRecord u = (UpdateRecord)o;

            // Rows are identified by mid together with network, so the same message id from two
            // networks stays two rows; key 123 becomes the first argument "123", and the second is
            // whatever getNetworkString returns.
            String where = "mid" + "=?" + " AND " + "network" + "=?";
            String[] whereArgs = { String.valueOf(u.getKey()), String.valueOf(u.getNetworkString()) };
            
            ContentValues values = null;
            // Content types are compared case-insensitively with the enum constant's string form,
            // so "mentioned" and "MENTIONED" take the same branch.
            if (DataStoreDefinition.ItemContentType.MENTIONED.toString().equalsIgnoreCase(u.getContentType())){
                values = DataStoreDefinition.Mentions.getUpdateContentValues(u);
                rv =  DataStoreDefinition.Mentions.CONTENT_URI;
            } 
            else if (DataStoreDefinition.ItemContentType.PRIVATE.toString().equalsIgnoreCase(u.getContentType()) ) {
                values = DataStoreDefinition.PrivateMessage.getUpdateContentValues(u);
                rv =  DataStoreDefinition.PrivateMessage.CONTENT_URI;
            }
            else {
                values = DataStoreDefinition.Items.getUpdateContentValues(u);
                if (rv == null) rv = DataStoreDefinition.Items.CONTENT_URI; // stream responses pass no URI
            }
            
            // Goes through the ContentResolver and ignores the returned row count; the
            // notification below is sent even when no row matched.
            updateContent(context, rv, values, where, whereArgs);

            // signal observers that data has changed.
            context.getContentResolver().notifyChange(rv, null);
            
        }
        return rv;
    }
    
    public static StreamPosition getStreamPosition(Context context,
            NetworkStreamInstance feed) {

        // feed itself must not be null; only a missing network stream inside it gives a null
        // result instead of an exception.
        if( feed.getNetworkStream() == null)
        {
            return null;
        } else {

            return getStreamPosition(context, feed.getNetworkStream().getType(),
                feed.getNetworkStream().getNetworkType());
        }
    }                    

    /**
     * Appends up to four of the newest messages newer than service_last_read_ts to ret. Type 5
     * reads private messages ordered by created, type 4 reads mentions ordered by modified, and
     * any other type returns without touching ret. Every exception, including one from a null ret,
     * is swallowed, so ret may be left partly filled.
     */
    public static void getTypeMessages(Context context, short type, int filter_type, long service_last_read_ts, StreamPosition ret) {
        Cursor c = null;
        try {
            
            // Static callers may run before onCreate, so the helper is built here from the given
            // Context when it is still missing.
            if ( openHelper == null){ 
                openHelper = new DatabaseHelper(context, DATABASE_NAME);
            }
            
            SQLiteDatabase read = openHelper.getReadableDatabase();
            final String[] selectionData = { String.valueOf(filter_type), String.valueOf(service_last_read_ts) };
            final String[] selectionTS = { String.valueOf(service_last_read_ts)};
            
            if( type == 5) {
                final String query = "SELECT from_name,from_username,summary,body FROM privatemessage WHERE created > ? ORDER BY created DESC LIMIT 4";
                c = read.rawQuery( query, selectionTS );
            }
            else if ( type == 4) {
                final String query = "SELECT from_name,from_username,summary,body FROM mentions WHERE modified > ? ORDER BY modified DESC LIMIT 4";
                c = read.rawQuery( query, selectionTS );
            } 
            else {
                return;
            }
                    
            if ( c  != null ) {
                while (c.moveToNext())
            {
                    StreamPosition.NotificationMessage message = new StreamPosition.NotificationMessage();
                    // The sender prefers from_name and falls back to from_username when from_name
                    // is null or empty.
                    message.mSender = c.getString(0);
                    if( TextUtils.isEmpty(message .mSender) ) {
                        message.mSender = c.getString(1);
                    }
                    
                    // Private messages always take the body column; mentions take the body and
                    // fall back to summary when the body is empty.
                    if( type == 5) {
                        message.mMessage = c.getString(3);
                    }
                    else if ( type == 4) {
                        message.mMessage = c.getString(3);
                        if( TextUtils.isEmpty(message.mMessage) ) {
                            message.mMessage = c.getString(2);
                        }
                    } 
                    ret.addMessage(message);
                } 
            }
        } catch (Exception ie) {
            // Not finding records...
        }
        finally {
             // The cursor is closed on every path; on the early return for an unknown type it is
             // still null and is skipped.
             if ( c != null ) {
            c.close();
        }
        }
     return;

    }
    
    /**
     * Counts rows and reads the newest created time for one network type, in the table chosen by
     * type: 5 private messages, 4 mentions, anything else items. With a single MAX aggregate,
     * SQLite takes the bare mid from the row holding the largest created value, which becomes mId.
     * Returns null after any exception, and otherwise a position that keeps its defaults when
     * nothing matched.
     */
    public static StreamPosition getStreamPosition(Context context, short type, String networkType) {
        StreamPosition ret = new StreamPosition();
        Cursor c = null;
        try {
            
            if ( openHelper == null){ 
                openHelper = new DatabaseHelper(context, DATABASE_NAME);
            }
            SQLiteDatabase read = openHelper.getReadableDatabase();
            final String[] selection = { networkType};
            
            if( type == 5) {
                final String query = "SELECT mid, COUNT(mid), MAX(created) FROM privatemessage WHERE network_type = ?";
                c = read.rawQuery( query, selection );
            }
            else if ( type == 4) {
                final String query = "SELECT mid, COUNT(mid), MAX(created) FROM mentions WHERE network_type = ? AND modified > ?";
                // the query has two parameters: every stored mention counts (modified after 0)
                c = read.rawQuery( query, new String[] { networkType, "0" } );
            } 
            else {
                final String query = "SELECT mid, COUNT(mid), MAX(created) FROM items WHERE network_type = ?";
                c = read.rawQuery( query, selection );
            }
                    
            if ( c  != null ) {
            // Aggregate queries without GROUP BY return exactly one row even when nothing matches.
            // COUNT is then 0 and mid and MAX are NULL, so mId stays "" and mTimestamp reads as 0
            // through Android's SQLite cursor.
            if (c.getCount() == 1) {
                c.moveToFirst();
                if (!c.isNull(0)) {
                    ret.mId = c.getString(0);
                    }
                    ret.mCount = c.getInt(1);
                    // The value is divided down to seconds with integer division;
                    // 1,500,000,000,123 becomes 1,500,000,000 and the remainder is dropped.
                    ret.mTimestamp = c.getLong(2)/1000;
                } 
            }
         }
         catch (Exception ie) {
            // Not finding records...
            Log.d(TAG, "STREAM POSITION EXCEPTION:" + ie.getMessage());
             // Callers must handle null here, which is distinct from an empty position with count
             // 0.
             ret = null;
         }
         finally {
             if ( c != null ) {
             c.close();
         }
        }
     return ret;

    }

    /**
     * Counts rows newer than service_last_read_ts and reads their newest time. Private messages
     * use created, mentions use modified, and anything else counts items whose filter_type shares
     * a bit with filter_type. Returns null after any exception.
     */
    public static StreamPosition getTypePosition(Context context, short type, int filter_type, long service_last_read_ts) {
        StreamPosition ret = new StreamPosition();
        Cursor c = null;
        try {
            
            if ( openHelper == null){ 
                openHelper = new DatabaseHelper(context, DATABASE_NAME);
            }
            SQLiteDatabase read = openHelper.getReadableDatabase();
            // Two argument sets because the items query binds both the mask and the timestamp,
            // while the other two bind the timestamp only.
            final String[] selectionData = { String.valueOf(filter_type), String.valueOf(service_last_read_ts) };
            final String[] selectionTS = { String.valueOf(service_last_read_ts)};
            
            if( type == 5) {
                final String query = "SELECT COUNT(mid), MAX(created) FROM privatemessage WHERE created > ?";
                c = read.rawQuery( query, selectionTS );
            }
            else if ( type == 4) {

                final String query = "SELECT COUNT(mid), MAX(modified) FROM mentions WHERE modified > ?";
                c = read.rawQuery( query, selectionTS );
            } 
            else {
                // filter_type & ? holds when the row's bits overlap the argument; a row with 6
                // matches filter 2 (6 & 2 = 2) but not filter 1 (6 & 1 = 0).
                final String query = "SELECT COUNT(mid), MAX(created) FROM items WHERE filter_type & ? AND created > ?";
                c = read.rawQuery( query, selectionData );
            }
                    
            if ( c  != null ) {
            if (c.getCount() == 1) {
                c.moveToFirst();
                    // There is always exactly one row here, so no matches give count 0 and a NULL
                    // MAX that leaves mTimestamp at 0.
                    ret.mCount = c.getInt(0);
                    ret.mTimestamp = c.getLong(1)/1000; // convert to seconds
                } 
            }
         }
         catch (Exception ie) {
             ret = null;
         }
         finally {
             if ( c != null ) {
            c.close();
        }
        }
     return ret;

    }
    
    /**
     * Converts an UpdateRecord into a row, inserts it through the ContentResolver and returns the
     * new row's URI, or null. Content type is checked first: private and mentioned records go to
     * their fixed URIs whatever uri is. Otherwise the SearchItems URI stores the search term with
     * the record, and any other uri gets an Items row. Objects of other types insert nothing and
     * return null.
     */
    public static Uri insert( Context context, Uri uri, Object o, String search) throws IOException, JSONException {
       
        if (o == null) {
            throw new NullPointerException();
        }
        
        Uri rv = null;

        // A null Context returns null with a warning instead of throwing, unlike a null object,
        // which throws above.
        if (context == null) {
            Log.w(TAG, "static_insert Context is null is not signed_in set: " + not_signed_in);
            return rv;
        }

        if( o instanceof UpdateRecord) {
            // Credentials are checked only for UpdateRecord objects; for any other type the method
            // returns null before reaching this check.
            if (!SocialScopePreferences.getInstance().hasCredentials()) {
                throw new IllegalArgumentException(not_signed_in);
            }
            
            UpdateRecord u = (UpdateRecord)o;
            
            ContentValues values = null;
            
            if (DataStoreDefinition.ItemContentType.PRIVATE.toString().equalsIgnoreCase(u.getContentType())){
                values = DataStoreDefinition.PrivateMessage.getContentValues(u);
                rv = context.getContentResolver().insert ( DataStoreDefinition.PrivateMessage.CONTENT_URI, values); 
            } 
            else if (DataStoreDefinition.ItemContentType.MENTIONED.toString().equalsIgnoreCase(u.getContentType())){
                values = DataStoreDefinition.Mentions.getContentValues(u);
                rv = context.getContentResolver().insert ( DataStoreDefinition.Mentions.CONTENT_URI, values); 
            } 
            else  if( uri.equals(DataStoreDefinition.SearchItems.CONTENT_URI)){
                values = DataStoreDefinition.SearchItems.getContentValues(search, u);
                rv = context.getContentResolver().insert (uri, values); 
            } else {
                values = DataStoreDefinition.Items.getContentValues(u);
                rv = context.getContentResolver().insert (uri, values); 
            }
        }
        
        return rv;
    }

    public static int update( Context context, Uri uri, Object o) throws IOException, JSONException {
        // Same as the four-argument update with no search term.
        return update(context, uri, o, null);
    }
    
    /**
     * Rewrites the row with the record's key and network using full ContentValues, and returns the
     * resolver's row count, or -1 for objects that are not UpdateRecords. Unlike insert, a
     * SearchItems uri is tested before the content type, so search rows stay in searchitems even
     * for mentions or private messages. Outside that case, mentions and private messages swap uri
     * for their own table's URI. This method sends no change notification itself.
     */
    public static int update( Context context, Uri uri, Object o, String search) throws IOException, JSONException {
       
        if (o == null) {
            throw new NullPointerException();
        }

        if (!SocialScopePreferences.getInstance().hasCredentials()) {
            throw new IllegalArgumentException("User not signed in");
        }
        
        int rv = -1;
        if( o instanceof UpdateRecord) {
            UpdateRecord u = (UpdateRecord)o;
            
            String where = "mid" + "=?" + " AND " + "network" + "=?";
            String[] whereArgs = { String.valueOf(u.getKey()), String.valueOf(u.getNetworkString()) };
            ContentValues values = null;
            
            if( uri.equals(DataStoreDefinition.SearchItems.CONTENT_URI)){
                values = DataStoreDefinition.SearchItems.getContentValues(search,u);
            }
            else if (DataStoreDefinition.ItemContentType.MENTIONED.toString().equalsIgnoreCase(u.getContentType())){
                values = DataStoreDefinition.Mentions.getContentValues(u);
                uri = DataStoreDefinition.Mentions.CONTENT_URI;
            } 
            else if (DataStoreDefinition.ItemContentType.PRIVATE.toString().equalsIgnoreCase(u.getContentType()) ) {
                values = DataStoreDefinition.PrivateMessage.getContentValues(u);
                uri = DataStoreDefinition.PrivateMessage.CONTENT_URI;
            } else {
                values = DataStoreDefinition.Items.getContentValues(u);
            }
            
            rv = updateContent ( context, uri, values, where, whereArgs );
        }
        return rv;
    }

    /**
     * Empties each fixed table through the ContentResolver, so every delete runs this provider's
     * delete, which also notifies observers. It then drops old snapshot tables. Each step has its
     * own try, so a failure in one table is logged and the rest still run. It uses the static
     * Context, so a call before onCreate fails at every step and is only logged.
     */
    public static void clearAll() {

        // clear all tables.
        try {
            _context.getContentResolver().delete(DataStoreDefinition.Items.CONTENT_URI, null, null);
        }
        catch (Exception ie) {
            Log.e(TAG, "Item error:", ie);
        }
        try {
            _context.getContentResolver().delete(DataStoreDefinition.Mentions.CONTENT_URI, null, null);
        }
        catch (Exception ie) {
            Log.e(TAG, "NotificationItems error:", ie);
        }
        try {
            _context.getContentResolver().delete(DataStoreDefinition.PrivateMessage.CONTENT_URI, null, null);
        }
        catch (Exception ie) {
            Log.e(TAG, "PrivateMessage error:", ie);
        }
        try {
            _context.getContentResolver().delete(DataStoreDefinition.UpdateOutbox.CONTENT_URI, null, null);
        }
        catch (Exception ie) {
            Log.e(TAG, "UpdateOutbox error:", ie);
        }
        try {
            _context.getContentResolver().delete(DataStoreDefinition.SearchItems.CONTENT_URI, null, null);
        }
        catch (Exception ie) {
            Log.e(TAG, "SearchItems error:", ie);
        }
        try {
            _context.getContentResolver().delete(DataStoreDefinition.SavedState.CONTENT_URI, null, null);
        }
        catch (Exception ie) {
            Log.e(TAG, "SavedState error:", ie);
        }
        try {
            _context.getContentResolver().delete(DataStoreDefinition.ContactPersons.CONTENT_URI, null, null);
        }
        catch (Exception ie) {
            Log.e(TAG, "Contacts error:", ie);
        }
        try {
            _context.getContentResolver().delete(DataStoreDefinition.UnifiedContacts.CONTENT_URI, null, null);
        }
        catch (Exception ie) {
            Log.e(TAG, "UnifiedContacts error:", ie);
        }
        try {
            _context.getContentResolver().delete(DataStoreDefinition.FriendConnections.CONTENT_URI, null, null);
        }
        catch (Exception ie) {
            Log.e(TAG, "FriendConnections error:", ie);
        }
        try {
            _context.getContentResolver().delete(DataStoreDefinition.NotificationFilters.CONTENT_URI, null, null);
        }
        catch (Exception ie) {
            Log.e(TAG, "NotificationFilters error:", ie);
        }
        try {
            _context.getContentResolver().delete(DataStoreDefinition.AutoComplete.CONTENT_URI, null, null);
        }
        catch (Exception ie) {
            Log.e(TAG, "AutoComplete error:", ie);
        }

        try {
            _context.getContentResolver().delete(DataStoreDefinition.GenericTable.CONTENT_URI, null, null);
        }
        catch (Exception ie) {
            Log.e(TAG, "GenericTable error:", ie);
        }

        try {
            _context.getContentResolver().delete(DataStoreDefinition.GenericItems.CONTENT_URI, null, null);
        }
        catch (Exception ie) {
            Log.e(TAG, "GenericItems error:", ie);
        }
        
        try {
            // None of the URI deletes above reaches the snapshot tables; this drops every one of
            // them except the tables named by the current and latest snapshot ids.
            cleanupItemsSnapshots(_context);
        }
        catch (Exception ie) {
            Log.e(TAG, "ItemsSnapshots error:", ie);
        }
        
        
    }
    
    /**
     * Deletes the rows matching where from the table for the URI code and returns how many went,
     * retrying when the database-locked message appears. Code 14 needs a path of exactly two
     * segments whose last one is a non-empty snapshot id. Anything else with code 14, like an
     * unknown code, deletes nothing and returns 0. Observers of uri are notified after the loop
     * even when nothing was deleted.
     */
    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        int rv = 0;
        
        // Taken once, outside the loop, so retries reuse the same database object. It relies on
        // onCreate having set openHelper and builds no helper of its own.
        final SQLiteDatabase write = openHelper.getWritableDatabase();
        
        for (int attempt = 0; attempt< retries; attempt++) {
            try {
                switch (DataStoreDefinition.URI_MATCHER.match(uri)) {
                    case 1:
                        rv = write.delete("items", where, whereArgs);
                        break;
                    case 2:
                        rv = write.delete("mentions", where, whereArgs);
                        break;
                    case 3:
                        rv = write.delete("privatemessage", where, whereArgs);
                        break;
                    case 11:
                        rv = write.delete("updateoutbox", where, whereArgs);
                        break;
                    case 4:
                        rv = write.delete("contactpersons", where, whereArgs);
                        break;
                    case 5:
                        rv = write.delete("unifiedcontacts", where, whereArgs);
                        break;
                    case 6:
                        rv = write.delete("friendconnections", where, whereArgs);
                        break;
                    case 7:
                        rv = write.delete("notificationfilters", where, whereArgs);
                        break;
                    case 8:
                        rv = write.delete("autocomplete", where, whereArgs);
                        break;
                    case 9:
                        rv = write.delete("searchitems", where, whereArgs);
                        break;
                    case 10:
                        rv = write.delete("savedstate", where, whereArgs);
                        break;
                    case 12:
                        rv = write.delete("generictable", where, whereArgs);
                        break;    
                    case 13:
                        rv = write.delete("genericitems", where, whereArgs);
                        break; 
                    case 14:
                    {
                        if (uri.getPathSegments().size() == 2) {

                            String snapshotId = uri.getLastPathSegment();
                            if (!TextUtils.isEmpty(snapshotId)) {
                                rv = write.delete(DataStoreDefinition.ItemsSnapshot.getTableName(snapshotId), where, whereArgs);
                            }
                        }
                        break; 
                    }
                    default:
                        Log.w(DataStoreProvider.TAG, "IllegalArgumentException delete uri is unknown(" + this.getContext().getPackageName() + "): " + uri);       
                        break;
                }
                
                // Leaves the loop after one pass that did not throw; without this break the same
                // delete would run up to three times.
                break;
            } catch( SQLException  ex) {

                // attempt < retries always holds inside the loop, so the outcome rests on the
                // message. The lock message leads to another try, while any other SQLException is
                // logged and returns at once without notifying observers.
                if( attempt <retries && TextUtils.equals(ex.getMessage(), databse_lock) )
                {
                    continue;
                } 
                Log.w(DataStoreProvider.TAG, "SQLException", ex);
                return rv;
            }
        }

        // signal observers that data has changed.
        try {
            // A failure to notify is ignored so it cannot change the returned count.
            this.getContext().getContentResolver().notifyChange(uri, null);
        } catch( Exception e) {
            
        }

        return rv;
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for any URI, so resolving a type for these URIs yields null.
        return null;
    }

    // Cleanup items table: limits ads relative to recent posts and keeps the table at about 3500 records.
    public static void cleanupItems(Context context) {
        // The ad passes below run only when app ads are enabled. First, recent network-8 rows
        // (counted as ads here) are thinned to at most one per 30 other recent rows. Then only
        // about the 16 newest network-8 rows are kept. Whether or not ads are enabled, items and
        // mentions are then cut to about the 3500 newest rows each. Each pass counts before
        // deleting and deletes only when over its limit.
        final double AD_MAX_PER_POST = 1.0/30.0;
        Cursor c = null;
        try {

            if ( openHelper == null){ 
                openHelper = new DatabaseHelper(context, DATABASE_NAME);
            }
            SQLiteDatabase write = openHelper.getWritableDatabase();
            Log.d(TAG, "LOCKED for Writing cleanup");

            long period;
            int num_items = 0;
            if( SocialScopePreferences.isAppAdsEnabled(context) ) {
                // turn to milliseconds
                long intervalms = Utilities.getPokeIntervalFromPosition( SocialScopePreferences.getInstance().getPokeInterval());
                // A non-positive interval from the preference falls back to six hours; period sets
                // how far back a row still counts as recent.
                if( intervalms > 0 ) {
                    period = intervalms;
                } else {
                    period = 21600000L; // 6 hours
                }
                
                // Recent means created within the last period milliseconds; with a six-hour period
                // and a current time of 100,000,000, the bound is 78,400,000.
                String selection[] = {""+((long)System.currentTimeMillis()-period)};
                int num_ad_items = 0;
                c = write.rawQuery("SELECT count(*) as counter FROM items WHERE network = 8 AND created > ?", selection);
                if (c != null && c.getCount() == 1) {
                    c.moveToFirst();
                    num_ad_items = c.getInt(0);
                }

                // Each count cursor is closed and cleared before c is reused, so the finally block
                // only ever closes the cursor of a step that failed.
                if( c != null ) 
                {
                    c.close();
                    c = null;
                }
                num_items = 0;
                c = write.rawQuery("SELECT count(*) as counter FROM items WHERE network != 8 AND created > ?", selection);
                if (c != null && c.getCount() == 1) {
                    c.moveToFirst();
                    num_items = c.getInt(0);
                }
                if( c != null ) 
                {
                    c.close();
                    c = null;
                }
                
                // Thinning is needed when there is at least one recent ad and either there are no
                // other recent rows or the ads exceed one per 30. For example, 6 ads against 90
                // other rows gives 0.067, which is above 0.033.
                if( (num_ad_items>0) && ( ((num_items==0) || ((double)num_ad_items/num_items) > AD_MAX_PER_POST) )  )
                {
                    int desired_num_ads = 0;
                    
                    if( num_items==0 ) {
                        desired_num_ads = 0;
                    } else {
                        // The cast truncates: 90 rows allow (int)(90/30.0) = 3 ads, and 29 rows
                        // allow 0, so every recent ad is removed.
                        desired_num_ads = (int)(num_items*AD_MAX_PER_POST);
                    }

                    // keyed by the time gap to the next newer ad, so the most crowded ads are removed first
                    TreeMap<Long,Integer> list = new TreeMap<Long,Integer>();
                    // Rows arrive newest first, so each gap is the time to the next newer ad, and
                    // the newest ad's gap is measured from now. With now at 100,000 and ads at
                    // 99,000, 98,500 and 90,000, the gaps are 1,000, 500 and 8,500. The map
                    // iterates from 500, so the ad at 98,500 is chosen first. Ads with equal gaps
                    // share a key, and only the later-read id for that gap stays in the map.
                    c = write.rawQuery("SELECT _id, created FROM items WHERE network = 8 AND created > ? ORDER BY created DESC", selection);
                    if( c != null ) {

                        long lastts = System.currentTimeMillis();
                        c.moveToFirst();
                        while (!c.isAfterLast()) {

                            int id = c.getInt(0);
                            long ts = c.getLong(1);
                            list.put(lastts-ts,id);
                            lastts = ts;
                            c.moveToNext();
                        }
                    
                        c.close();
                        c = null;
                    }
                    
                    // The number to delete is the map size minus the allowance; with 6 entries and
                    // 3 allowed, the loop collects the first three ids in ascending gap order.
                    int del_size = list.size()-desired_num_ads;
                    if( del_size > 0 ) {
                        int i = 0;
                        StringBuilder sb = new StringBuilder() ;
                        for( Map.Entry<Long,Integer> entry: list.entrySet())
                        {
                            if( sb.length()>0)
                            {
                                sb.append(",");
                            }
                            sb.append( entry.getValue() );
                            if( ++i >= del_size) {
                                break;
                            }
                        }

                        // rawQuery only prepares the statement; the DELETE runs when the cursor is
                        // first moved, which is why moveToFirst is called before closing.
                        c = write.rawQuery("DELETE FROM items WHERE _id IN (" + sb.toString()+")", null);
                        if (c != null) {
                            c.moveToFirst();
                            
                            c.close();
                            c = null;
                        }                        
                        
                        try {
                            // Items observers are told about the removal; a failure to notify is
                            // ignored so cleanup goes on.
                            context.getContentResolver().notifyChange(DataStoreDefinition.Items.CONTENT_URI, null);
                        } catch( Exception e){
                            
                        }                        
                    }
                    
                    if( c != null ) 
                    {
                        c.close();
                        c = null;
                    }
                }

                num_items = 0;
                c = write.rawQuery("SELECT count(*) as counter FROM items WHERE network = 8", null);
                if (c != null && c.getCount() == 1) {
                    c.moveToFirst();
                    num_items = c.getInt(0);
                }
                if( c != null ) 
                {
                    c.close();
                    c = null;
                }
                
                // Ads cache
                int MIN_NUM_ADS = 15;
                // LIMIT 15,1 skips the 15 newest network-8 rows and reads the created time of the
                // 16th. Rows strictly older than that are deleted, so the 16th and any rows tied
                // with it stay; 20 ads with distinct times leave 16.
                if( num_items > MIN_NUM_ADS )
                {
                    c = write.rawQuery("SELECT created FROM items WHERE network = 8 ORDER BY created DESC LIMIT " + MIN_NUM_ADS + "," + "1", null);
    
                    // Long.MAX_VALUE means no cutoff was found, so no delete runs when the offset
                    // row is missing.
                    long created_date_cutoff = Long.MAX_VALUE;
                    if (c != null) {
                        if (c.getCount() == 1) {
                            c.moveToFirst();
                            created_date_cutoff = c.getLong(0);
                            Log.i(TAG, "Created Date Cutoff = " + created_date_cutoff);
                        }
                    }
                    
                    if( c != null ) 
                    {
                        c.close();
                        c = null;
                    }
    
                    if( created_date_cutoff !=  Long.MAX_VALUE ) {
                        c = write.rawQuery("DELETE FROM items WHERE network = 8 AND created<?", new String[] {String.valueOf((long)created_date_cutoff)});
                        if (c != null) {
                            c.moveToFirst();
                            
                            c.close();
                            c = null;
                        }
                        
                        try {
                            context.getContentResolver().notifyChange(DataStoreDefinition.Items.CONTENT_URI, null);
                        } catch( Exception e){
                            
                        }
                    }

                    // Recounted only for the log; num_items is reset before it is used again.
                    num_items = 0;
                    c = write.rawQuery("SELECT count(*) as counter FROM items WHERE network = 8", null);
                    if (c != null && c.getCount() == 1) {
                        c.moveToFirst();
                        num_items = c.getInt(0);
                        Log.i(TAG, "Num Items = " + num_items);
                    }
                    if( c != null ) 
                    {
                        c.close();
                        c = null;
                    }
                }                

            }
            
            // Home Cache
            final int MIN_ITEMS = 3500;
            
            // Same cutoff method for the whole items table with MIN_ITEMS at 3500. The 3,501st
            // newest created time becomes the cutoff, so 4,000 rows with distinct times shrink to
            // 3,501.
            num_items = 0;
            c = write.rawQuery("SELECT count(*) as counter FROM items", null);
            if (c != null && c.getCount() == 1) {
                c.moveToFirst();
                num_items = c.getInt(0);
            }
            if( c != null ) 
            {
                c.close();
                c = null;
            }

            if( num_items > MIN_ITEMS ) {
                long created_date_cutoff = Long.MAX_VALUE;
                
                c = write.rawQuery("SELECT created FROM items ORDER BY created DESC LIMIT " + MIN_ITEMS + "," + "1", null);

                if (c != null) {
                    if (c.getCount() == 1) {
                        c.moveToFirst();
                        created_date_cutoff = c.getLong(0);
                        Log.i(TAG, "Created Date Cutoff = " + created_date_cutoff);
                    }
                }
                
                if( c != null ) 
                {
                    c.close();
                    c = null;
                }

                if( created_date_cutoff !=  Long.MAX_VALUE ) {
                    c = write.rawQuery("DELETE FROM items WHERE created<?", new String[] {String.valueOf((long)created_date_cutoff)});
                    if (c != null) {
                        c.moveToFirst();
                        
                        c.close();
                        c = null;
                    }
                    
                    try {
                        context.getContentResolver().notifyChange(DataStoreDefinition.Items.CONTENT_URI, null);
                    } catch( Exception e){
                        
                    }
                }

                num_items = 0;
                c = write.rawQuery("SELECT count(*) as counter FROM items", null);
                if (c != null && c.getCount() == 1) {
                    c.moveToFirst();
                    num_items = c.getInt(0);
                    Log.i(TAG, "Num Items = " + num_items);
                }
                if( c != null ) 
                {
                    c.close();
                    c = null;
                }
            }

            // Mentions use the same 3500 limit, and their cutoff is on created even though other
            // mention queries here order by modified.
            num_items = 0;
            {
                c = write.rawQuery("SELECT count(*) as counter FROM mentions", null);
                if (c != null && c.getCount() == 1) {
                    c.moveToFirst();
                    num_items = c.getInt(0);
                    Log.i(TAG, "Notification Num Items = " + num_items);
                }
                if( c != null ) 
                {
                    c.close();
                    c = null;
                }
    
                if( num_items > MIN_ITEMS ) {
                    long created_date_cutoff = Long.MAX_VALUE;
                    
                    c = write.rawQuery("SELECT created FROM mentions ORDER BY created DESC LIMIT " + MIN_ITEMS + "," + "1", null);

                    if (c != null) {
                        if (c.getCount() == 1) {
                            c.moveToFirst();
                            created_date_cutoff = c.getLong(0);
                            Log.i(TAG, "Created Date Cutoff = " + created_date_cutoff);
                        }
                    }
                    
                    if( c != null ) 
                    {
                        c.close();
                        c = null;
                    }

                    if( created_date_cutoff !=  Long.MAX_VALUE ) {
                        c = write.rawQuery("DELETE FROM mentions WHERE created<?", new String[] {String.valueOf((long)created_date_cutoff)});
                        if (c != null) {
                            c.moveToFirst();
                            
                            c.close();
                            c = null;
                        }
                        
                        try {
                            context.getContentResolver().notifyChange(DataStoreDefinition.Mentions.CONTENT_URI, null);
                        } catch( Exception e){
                            
                        }
                    }
    
                    num_items = 0;
                    c = write.rawQuery("SELECT count(*) as counter FROM mentions", null);
                    if (c != null && c.getCount() == 1) {
                        c.moveToFirst();
                        num_items = c.getInt(0);
                        Log.i(TAG, "Notification Num Items = " + num_items);
                    }
                    if( c != null ) 
                    {
                        c.close();
                        c = null;
                    }
                }
            }
            
        }
        catch (Exception ie) {
            // Any exception stops the passes that remain. Rows already deleted stay deleted,
            // because no transaction is open and each statement commits on its own.
            Log.e(TAG, "Cleanup failed ", ie);
        }
        finally {
            if ( c != null ) {
                c.close();
            }
        }
     return;
    }
  
    /**
     * Variant taking a Context: it builds the helper when needed and swallows every error,
     * including failure to open the database.
     */
    public static void cleanupItemsSnapshots(Context context) {
        try
        {
            if ( openHelper == null){ 
                openHelper = new DatabaseHelper(context, DATABASE_NAME);
            }
            SQLiteDatabase write = openHelper.getWritableDatabase();
            
            cleanupItemsSnapshots(write);
        } catch (Exception ie) {
            
        }
    }
    /**
     * Drops every table whose name matches items_snapshot_% except those named by the current and
     * latest snapshot ids in preferences, all inside one transaction. Nothing happens unless lock
     * screen support is reported. It takes the database directly so DatabaseHelper.onUpgrade can
     * pass in the database it is upgrading.
     */
    public static void cleanupItemsSnapshots(SQLiteDatabase write) {
        Cursor c = null;
        try
        {
            Log.d(TAG, "LOCKED for Writing snapshot cleanup");
            final String current_snap_id = SocialScopePreferences.getInstance().getString("com.socialscope.lockscreen.snapshot.current", null );
            final String latest_snap_id = SocialScopePreferences.getInstance().getString("com.socialscope.lockscreen.snapshot.latest", null );

            if( SocialScopePreferences.isLockScreenSupported() )
            {
                String current_tab_name = DataStoreDefinition.ItemsSnapshot.getTableName(current_snap_id);
                String latest_tab_name = DataStoreDefinition.ItemsSnapshot.getTableName(latest_snap_id);
                
                List<String> remove_list = new ArrayList<String>();
            
                write.beginTransaction();
                try
                {
                    // sqlite_master lists every table in the file, which is how snapshot tables
                    // created at run time are found without a stored list.
                    c = write.rawQuery("SELECT tbl_name FROM sqlite_master WHERE type='table' AND tbl_name LIKE 'items_snapshot_%'", null);
                    if( c != null ) {
                        c.moveToFirst();
                        while (!c.isAfterLast()) {

                            // Names are collected first and dropped only after the cursor is
                            // closed, so the schema is not changed while sqlite_master is still
                            // being read.
                            String table_name = c.getString(0);
                            if( TextUtils.equals(table_name, latest_tab_name) ) {
                                
                                //DO nothing with latest snapshot
                                
                            } else  if( TextUtils.equals(table_name, current_tab_name) ) {
                                
                                //DO nothing with current snapshot
                            } else {
                                //Clean up other snapshot tables.
                                remove_list.add(table_name);
                            }
                            
                            c.moveToNext();
                        }

                        c.close();
                        c = null;

                        // The transaction is marked successful only when something was dropped;
                        // with nothing to remove it ends unmarked, having made no change.
                        if( !remove_list.isEmpty() )
                        {
                            for( String table_name : remove_list )
                            {
                                final String DROP_TABLE_QUERY = "DROP TABLE IF EXISTS " + table_name;
                                write.execSQL(DROP_TABLE_QUERY);
                            }
                            
                            write.setTransactionSuccessful();
                        }
                    } else {
                        write.setTransactionSuccessful();
                    }
                }
                catch (Exception ie) {
                    Log.e(TAG, "Snapshot Cleanup failed ", ie);
                }
                finally {
                    if ( c != null ) {
                        c.close();
                        c = null;
                    }
                    // Ends the transaction on every path; an exception before
                    // setTransactionSuccessful rolls back all the drops together.
                    if ( write != null && write.inTransaction() )
                    {
                        write.endTransaction();
                    }
                }
            }
        }
        catch (Exception ie) {
            Log.e(TAG, "Snapshot Cleanup failed ", ie);
        }
        finally {
            if ( c != null ) {
                c.close();
                c = null;
            }
        }
    }
    

    /**
     * Builds a new snapshot table when the newest item matching the lock screen's where clause
     * differs from the latest stored snapshot id. The table is named from the absolute _id of that
     * item and filled with up to 350 rows by DataStoreDefinition's populate query. The id is then
     * recorded as the latest snapshot, and preview images from its first sorted rows are
     * prefetched. Every error is logged, and the transaction is ended in finally.
     */
    public static void populateItemsSnapshots(Context context) {
        SQLiteDatabase write = null;
        
        Cursor c = null;
        try {

            if ( openHelper == null){ 
                openHelper = new DatabaseHelper(context, DATABASE_NAME);
            }
            write = openHelper.getWritableDatabase();
            Log.d(TAG, "LOCKED for Writing snapshot populate");

            final String latest_snap_id = SocialScopePreferences.getInstance().getString("com.socialscope.lockscreen.snapshot.latest", null );
            
            String key = null;
            
            if( SocialScopePreferences.isLockScreenSupported() )
            {
                final String query = "SELECT _id FROM items WHERE " + LockScreenPagerActivity.getWhereClause() + " ORDER BY created DESC LIMIT 1";

                // Begun before the lookup, so creating and filling the new table commit together
                // when finally ends the transaction; a failure before setTransactionSuccessful
                // rolls both back.
                write.beginTransaction();
                
                c = write.rawQuery(query, null );
            
                if( c!=null )
                {
                    if (c.getCount() == 1) {
                        c.moveToFirst();
                        int id = c.getInt(0);
                        // The sign is dropped, so _id -42 and 42 both give key "42"; with no
                        // matching item, key stays null and nothing is created.
                        key = String.valueOf(Math.abs(id));
                        Log.i(TAG, "Found first item key = " + key);
                    }
                    c.close();
                    c = null;
                }
    
                // A key equal to the latest snapshot id means the newest matching item has not
                // changed, so no table is built and the unmarked transaction ends without changes.
                if( !TextUtils.isEmpty(key)  &&  !TextUtils.equals(latest_snap_id,key) )
                {
                    final String current_snap_id = key;
                    
                    Log.d(TAG, "Creating new snapshot table: " + current_snap_id);
                    final String CREATE_TABLE_QUERY = DataStoreDefinition.ItemsSnapshot.getCreateTableQuery(current_snap_id);
                    write.execSQL(CREATE_TABLE_QUERY);
                    
                    Log.d(TAG, "NOW INSERTING");
                    
                    write.execSQL(DataStoreDefinition.ItemsSnapshot.getPopulateTableQuery(current_snap_id, LockScreenPagerActivity.getWhereClause(), 350));
                
                    // Saved before the commit, which only happens in finally; from here on
                    // cleanupItemsSnapshots keeps the table named by this id.
                    SocialScopePreferences.getInstance().setString("com.socialscope.lockscreen.snapshot.latest",current_snap_id);
    
                    // Marked before the prefetch reads, so an error while prefetching no longer
                    // undoes the new snapshot.
                    write.setTransactionSuccessful();
                    
                    // Reads at most three rows of the new table in the lock screen's sort order,
                    // to warm the image cache for what is shown first.
                    String sortby_query = "SELECT * FROM " +  DataStoreDefinition.ItemsSnapshot.getTableName(current_snap_id) + " ORDER BY " + LockScreenPagerActivity.getSnapshotSortOrder(current_snap_id) +" limit 3";
                    
                    c = write.rawQuery(sortby_query, null );
                    if (c != null) {
                        String url;
                        for (c.moveToFirst(); !c.isLast(); c.moveToNext()) {
                            
                                UpdateRecord val = DataStoreDefinition.Items.getUpdateRecord(c);
                                // Only records with a forced preview picture trigger a prefetch,
                                // always at stream size.
                                AttachmentExtension.PhotoInfo info = val.getForcedPreviewPicture();
                            if( info != null ) {
                                url = (String)Utilities.buildImageDownloadUri(info.url, Utilities.ResizeType.stream);
                                prefetchImage(url, 2);
                            }
                            }
                        }
                }
            }
        } catch (Exception ie) {
            Log.e(TAG, "Snapshot Populate failed ", ie);
        } finally 
        {
            if( c!= null )
            {
                c.close();
                c = null;
            }
    
            if ( write != null && write.inTransaction() )
            {
                write.endTransaction();
            }
        }
        
    }

    /**
     * Inserts one row into the table for the URI code and returns a URI with the new row id
     * appended, or null. Tables written with CONFLICT_REPLACE replace a row that clashes with a
     * unique constraint. The others use insertOrThrow, whose constraint errors land in the catch
     * below. Codes 1, 2, 9, 11 and 14 append the id to the caller's uri, and the rest to that
     * table's fixed CONTENT_URI.
     */
    @Override
    public Uri insert( Uri uri, ContentValues values) {
        // Null arguments throw before the database is touched.
        if ( uri == null || values == null) {
            throw new NullPointerException();
        }
        
        Uri rv = null;
        
        // Relies on onCreate having built openHelper; unlike the static helpers, this method never
        // creates one.
        final SQLiteDatabase write = openHelper.getWritableDatabase();
        for (int attempt = 0; attempt< retries; attempt++)
        {
            // Each attempt is timed, and in debug mode an attempt over one second is logged.
            long start = System.currentTimeMillis();
            try {
                // insert into one of our database tables depending on what the URI is pointing to.
                long rowid;
                
                switch (DataStoreDefinition.URI_MATCHER.match(uri)) {
                    case 1:                        
                        rowid = write.insertWithOnConflict(
                                "items",
                                null,
                                values,
                                SQLiteDatabase.CONFLICT_REPLACE);
                        // An id of -1 means the row was not stored, and rv then stays null.
                        if (rowid != -1) {
                            rv = ContentUris.withAppendedId(uri, rowid);
                        }
                        break;
                        
                    case 2:
                        rowid = write.insertWithOnConflict(
                                "mentions",
                                null,
                                values, SQLiteDatabase.CONFLICT_REPLACE);
                        if (rowid != -1) {
                            rv = ContentUris.withAppendedId(uri, rowid);
                        }
                        break;

                    case 3:
                        rowid = write.insertWithOnConflict(
                                "privatemessage",
                                null,
                                values, SQLiteDatabase.CONFLICT_REPLACE);
                        if (rowid != -1) {
                            rv = ContentUris.withAppendedId(DataStoreDefinition.PrivateMessage.CONTENT_URI, rowid);
                        }
                        break;
                        
                    case 4:
                        rowid = write.insertOrThrow(
                                "contactpersons",
                                null,
                                values);
                        if (rowid != -1) {
                            rv = ContentUris.withAppendedId(DataStoreDefinition.ContactPersons.CONTENT_URI, rowid);
                        }
                        break;
                        
                    case 5:
                        rowid = write.insertOrThrow(
                                "unifiedcontacts",
                                null,
                                values);
                        if (rowid != -1) {
                            rv = ContentUris.withAppendedId(DataStoreDefinition.UnifiedContacts.CONTENT_URI, rowid);
                        }
                        break;
                        
                    case 6:
                        rowid = write.insertOrThrow(
                                "friendconnections",
                                null,
                                values);
                        if (rowid != -1) {
                            rv = ContentUris.withAppendedId(DataStoreDefinition.FriendConnections.CONTENT_URI, rowid);
                        }
                        break;
                    case 7:
                        rowid = write.insertWithOnConflict(
                                "notificationfilters",
                                null,
                                values, SQLiteDatabase.CONFLICT_REPLACE);
                        if (rowid != -1) {
                            rv = ContentUris.withAppendedId(DataStoreDefinition.NotificationFilters.CONTENT_URI, rowid);
                        }
                        break;
                    case 8:
                        rowid = write.insertOrThrow(
                                "autocomplete",
                                null,
                                values);
                        if (rowid != -1) {
                            rv = ContentUris.withAppendedId(DataStoreDefinition.AutoComplete.CONTENT_URI, rowid);
                        }
                        break;
                    case 9:
                        rowid = write.insertWithOnConflict(
                                "searchitems",
                                null,
                                values,
                                SQLiteDatabase.CONFLICT_REPLACE);
                        if (rowid != -1) {
                            rv = ContentUris.withAppendedId(uri, rowid);
                        }
                        break;
                    case 10:
                        rowid = write.insertOrThrow(
                                "savedstate",
                                null,
                                values);
                        if (rowid != -1) {
                            rv = ContentUris.withAppendedId(DataStoreDefinition.SavedState.CONTENT_URI, rowid);
                        }
                        break;
                    case 11:
                        rowid = write.insertOrThrow(
                                "updateoutbox",
                                null,
                                values);
                        if (rowid != -1) {
                            rv = ContentUris.withAppendedId(uri, rowid);
                        }
                        break;
                    case 12:
                        rowid = write.insertWithOnConflict(
                                "generictable",
                                null,
                                values,
                                SQLiteDatabase.CONFLICT_REPLACE);
                        if (rowid != -1) {
                            rv = ContentUris.withAppendedId(DataStoreDefinition.GenericTable.CONTENT_URI, rowid);
                        }
                        break;
                    case 13:
                        rowid = write.insertWithOnConflict(
                                "genericitems",
                                null,
                                values,
                                SQLiteDatabase.CONFLICT_REPLACE);
                        if (rowid != -1) {
                            rv = ContentUris.withAppendedId(DataStoreDefinition.GenericItems.CONTENT_URI, rowid);
                        }
                        break;
                    case 14:
                        // A single insert into a snapshot table needs exactly two path segments,
                        // with the snapshot id as the last one.
                        if( uri.getPathSegments().size() == 2 )
                        {
                            String snapshotId = uri.getLastPathSegment();
                            // An empty id leaves rv null without touching the database.
                            if (TextUtils.isEmpty(snapshotId)) {
                                break;
                            }
                            String tableName = DataStoreDefinition.ItemsSnapshot.getTableName(snapshotId);
                            rowid = write.insertWithOnConflict(
                                    tableName,
                                    null,
                                    values,
                                    SQLiteDatabase.CONFLICT_REPLACE);
                            if (rowid != -1) {
                                rv = ContentUris.withAppendedId(uri, rowid);
                            }
                        }
                    break;
                    default:
                        Log.w(DataStoreProvider.TAG, "IllegalArgumentException insert uri is unknown(" + this.getContext().getPackageName() + "): " + uri);       
                        break;
                }

                long end = System.currentTimeMillis();
                if( end - start > 1000 && Constant.DEBUG_MODE   ) {
                    Log.d(TAG, "DatabaseTimer( " + attempt + ") Time[" + System.currentTimeMillis() + "]insert: " + uri.toString() + "- null");
                }
                
                // One pass that did not throw ends the loop.
                break;
            } catch( SQLException ex) {
                // The lock message leads to another try, up to three in all. Any other
                // SQLException is logged and null is returned, and if all three tries hit the lock
                // the loop ends with null and nothing logged.
                if( attempt <retries && TextUtils.equals(ex.getMessage(), databse_lock) )
                {
                    continue;
                }
                Log.w(DataStoreProvider.TAG, "Failed to insert row into " + uri, ex);
                break;
            }
        }
        
        return rv;
    }

    // Bulk insert of records in a single transaction.
    @Override
    public final int bulkInsert( Uri uri , ContentValues[] values) {
        // Inserts every value into one table inside a single transaction and counts the inserts
        // that returned a row id. The transaction is marked successful only after every row for a
        // recognised URI has gone in; an SQLException is logged, and ending the transaction then
        // rolls back the whole batch. Unknown URIs, and code 14 without exactly two path segments
        // or with an empty id, insert nothing and return 0. No retry and no change notification
        // happen here.
        if ( uri == null || values == null) {
            throw new NullPointerException();
        }
        
        int rv = 0;
        final SQLiteDatabase write = openHelper.getWritableDatabase();
        // The transaction opens before the switch, so endTransaction below has to be reached on
        // every path, which is why it sits after the catch.
        write.beginTransaction();
        
        long start = System.currentTimeMillis();
        try {
            switch (DataStoreDefinition.URI_MATCHER.match(uri)) 
            {
                case 1:
                    for (ContentValues val : values) 
                    {
                        if (write.insertWithOnConflict(
                                "items",
                                null,
                                val,
                                SQLiteDatabase.CONFLICT_REPLACE) != -1) {
                            rv++;
                        }
                    }
                    write.setTransactionSuccessful();                                          
                    break;
                    
                case 2:
                    for (ContentValues val : values) {
                        if (write.insertWithOnConflict(
                                "mentions",
                                null,
                                val, SQLiteDatabase.CONFLICT_REPLACE) != -1) {
                            rv++;
                        }
                    }
                    write.setTransactionSuccessful();                                          
                    break;

                case 3:
                    for (ContentValues val : values) {
                        if (write.insertWithOnConflict(
                                "privatemessage",
                                null,
                                val, SQLiteDatabase.CONFLICT_REPLACE) != -1) {
                            rv++;
                        }
                    }
                    write.setTransactionSuccessful();                                          
                    break;
                    
                case 4:
                    for (ContentValues val : values) {
                        if (write.insertOrThrow(
                                "contactpersons",
                                null,
                                val) != -1) {
                            rv++;
                        }
                    }
                    write.setTransactionSuccessful();                                          
                    break;
                    
                case 5:
                    for (ContentValues val : values) {
                        if (write.insertOrThrow(
                                "unifiedcontacts",
                                null,
                                val) != -1) {
                            rv++;
                        }
                    }
                    write.setTransactionSuccessful();                                          
                    break;
                    
                case 6:
                    for (ContentValues val : values) {
                        if (write.insertOrThrow(
                                "friendconnections",
                                null,
                                val) != -1) {
                            rv++;
                        }
                    }
                    write.setTransactionSuccessful();                                          
                    break;
                    
                case 7:
                    for (ContentValues val : values) {
                        if (write.insertWithOnConflict(
                                "notificationfilters",
                                null,
                                val, SQLiteDatabase.CONFLICT_REPLACE) != -1 ) {
                            rv++;
                        }
                    }
                    write.setTransactionSuccessful();                                          
                    break;
                    
                case 8:
                    for (ContentValues val : values) {
                        if (write.insertOrThrow(
                                "autocomplete",
                                null,
                                val) != -1 ) {
                            rv++;
                        }
                    }
                    write.setTransactionSuccessful();                                          
                    break;
                    
                case 9:
                    for (ContentValues val : values) 
                    {
                        if (write.insertWithOnConflict(
                                "searchitems",
                                null,
                                val,
                                SQLiteDatabase.CONFLICT_REPLACE) != -1) {
                            rv++;
                        }
                    }
                    write.setTransactionSuccessful();                                          
                    break;
                    
                case 10:
                    for (ContentValues val : values) {
                        if (write.insertOrThrow(
                                "savedstate",
                                null,
                                val) != -1) {
                            rv++;
                        }
                    }
                    write.setTransactionSuccessful();                                          
                    break;
                    
                case 11:
                    for (ContentValues val : values) {
                        if (write.insertOrThrow(
                                "updateoutbox",
                                null,
                                val) != -1) {
                            rv++;
                        }
                    }
                    write.setTransactionSuccessful();                                          
                    break;
                case 12:
                    for (ContentValues val : values) {
                        if (write.insertWithOnConflict(
                                "generictable",
                                null,
                                val,
                                SQLiteDatabase.CONFLICT_REPLACE) != -1) {
                            rv++;
                        }
                    }
                    write.setTransactionSuccessful();                                          
                    break;
                    
                case 13:
                    for (ContentValues val : values) {
                        if (write.insertWithOnConflict(
                                "genericitems",
                                null,
                                val,
                                SQLiteDatabase.CONFLICT_REPLACE) != -1) {
                            rv++;
                        }
                    }
                    write.setTransactionSuccessful();                                          
                    break;
                case 14:
                    if( uri.getPathSegments().size() == 2 ) // This is used for populating tables
                    {
                        String snapshotId = uri.getLastPathSegment();
                        String tableName = DataStoreDefinition.ItemsSnapshot.getTableName(snapshotId);
                        if (TextUtils.isEmpty(snapshotId)) {
                            break;
                        }
                        for (ContentValues val : values) 
                        {
                            if (write.insertWithOnConflict(
                                    tableName,
                                    null,
                                    val,
                                    SQLiteDatabase.CONFLICT_REPLACE) != -1) {
                                rv++;
                            }
                        }
                        write.setTransactionSuccessful();                                          
                    }
                    break;
                    default:
                    Log.w(DataStoreProvider.TAG, "IllegalArgumentException insert uri is unknown(" + this.getContext().getPackageName() + "): " + uri);       
                    break;
            }

            long end = System.currentTimeMillis();
            if( end - start > 1000 && Constant.DEBUG_MODE   ) {
                Log.d(TAG, "DatabaseTimer( ) Time[" + System.currentTimeMillis() + "]insert: " + uri.toString() + "- null");
            }
            
        } catch (SQLException ex) {
            Log.w(DataStoreProvider.TAG, "Failed to insert row into " + uri, ex);
        }
        // Commits only when a case marked the transaction successful; otherwise every insert of
        // this call is rolled back.
        write.endTransaction();
        return rv;
    }

    @Override
    public Cursor query( Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // All of the work, including table mapping and default sorting, happens in queryContent.
        return queryContent(uri, projection, selection, selectionArgs, sortOrder);
        
    }
    
    /**
     * Builds a query on the table for the URI code and returns a cursor watching uri for changes.
     * It returns null for an unknown URI, a snapshot URI without exactly two segments and a
     * non-empty id, or any query error. When the caller gives no sort order a per-table default is
     * used; for items, searchitems, mentions and genericitems that default also caps the result at
     * 1000 rows.
     */
    public Cursor queryContent( Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
                
        switch (DataStoreDefinition.URI_MATCHER.match(uri)) {
            case 1:
                qb.setTables("items");
                break;
          
            case 2:
                qb.setTables("mentions");
                break;
            
            case 3:
                qb.setTables("privatemessage");
                break;
            
            case 4:
                qb.setTables("contactpersons");
                break;
                
            case 5:
                qb.setTables("unifiedcontacts");
                break;
                
            case 6:
                qb.setTables("friendconnections");
                break;
            case 7:
                qb.setTables("notificationfilters");
                break;
            case 8:
                qb.setTables("autocomplete");
                break;
            case 9:
                qb.setTables("searchitems");
                break;
            case 10:
                qb.setTables("savedstate");
                break;
            case 11:
                qb.setTables("updateoutbox");
                break;
            case 12:
                qb.setTables("generictable");
                break;
            case 13:
                qb.setTables("genericitems");
                break;
            case 14:
                if( uri.getPathSegments().size() == 2 )
                {
                    String snapshotId = uri.getLastPathSegment();
                    if( TextUtils.isEmpty(snapshotId)) {
                        Log.d(TAG, "Invalid snapshot URI: " +uri + ", with segment count: " + uri.getPathSegments().size());
                        return null;
                    }
                    
                    qb.setTables(DataStoreDefinition.ItemsSnapshot.getTableName(snapshotId));
                } else {
                    Log.d(TAG, "Invalid snapshot URI: " +uri + ", with segment count: " + uri.getPathSegments().size());
                    return null;
                }
                break;            
            default:
                Log.w(DataStoreProvider.TAG, "IllegalArgumentException queryContent is unknown(" + this.getContext().getPackageName() + "): " + uri);       
                return null;
        }
        
        String sort_by = null;
        // A caller-supplied order is used as it stands and so carries no row cap.
        if( sortOrder != null && !TextUtils.isEmpty(sortOrder))
        {
            sort_by = sortOrder;
        }
        else
        {
            switch (DataStoreDefinition.URI_MATCHER.match(uri)) 
            {
    
                case 1:            
                case 9:
                    // The LIMIT rides inside the sort text because SQLiteQueryBuilder appends the
                    // sort string after ORDER BY and no separate limit is given; an items query
                    // thus ends with ORDER BY created DESC LIMIT 1000.
                    sort_by = "created" + " DESC" + " LIMIT " + 1000;
                    break;    
                case 2:
                    sort_by = "modified" + " DESC" + " LIMIT " + 1000;
                    break;
                case 3:
                    sort_by = "created" + " DESC" ;
                    break;
                case 4:
                    sort_by = "created" + " DESC" ;
                    break;
                case 5:
                    sort_by = "name" + " ASC" ;
                    break;
                case 6:
                    sort_by = "name" + " DESC" ;
                    break;
                case 7:
                    sort_by = "created" + " ASC" ;
                    break;
                case 8:
                    sort_by = "created" + " DESC" ;
                    break;
                case 10:
                    sort_by = "created" + " DESC" ;
                    break;
                case 11:
                        sort_by = "created" + " DESC" ;
                        break;    
                case 12:
                        sort_by = "created" + " DESC" ;
                        break;                     
                case 13:
                        sort_by = "created" + " DESC" + " LIMIT " + 1000;
                        break;

                case 14:
                    sort_by = "created" + " DESC" ;
                    break;
                default:
                    sort_by = null;
                    break;
            }
        }
        Cursor  c = null;
        try {
            // Opened inside the try, so failure to open the database is logged and yields null
            // just like a query error.
            final SQLiteDatabase read = openHelper.getReadableDatabase();

            long start = System.currentTimeMillis();
            c = qb.query(
                    read,
                    projection,
                    selection,
                    selectionArgs,
                    null,
                    null,
                    sort_by);

            long end = System.currentTimeMillis();
            if( end - start > 1000 && Constant.DEBUG_MODE ) {
                Log.d(TAG, "DatabaseTimer( 0) Time[" + System.currentTimeMillis() + "]query: " + uri.toString() + "-" + selection);
            }
            // Make sure the database can notify cursors when its data changes.
            if ( c != null ) {
            // Because the cursor watches uri, a notifyChange on that URI, as sent by delete and
            // simpleUpdate, tells its observers to reload.
            c.setNotificationUri(getContext().getContentResolver(), uri);
        }
        }
        catch (Exception ie) {
            Log.e(TAG, "query error", ie);
        }
      return c;
        
    }
    

    /**
     * Sends the update through the ContentResolver rather than the database, so it reaches the
     * provider registered for uri and returns that provider's row count.
     */
    private static int updateContent(Context _context, Uri uri, ContentValues values, String where, String[] whereArgs) {
        int rv = _context.getContentResolver().update(uri, values, where, whereArgs);
        return rv;
        
    }     

    
    /**
     * Updates the rows matching where in the table for the URI code and returns how many changed.
     * It returns -1 for an unknown URI, an invalid snapshot URI, an SQLException without the lock
     * message, or three lock failures in a row. Code 14 needs exactly two path segments with a
     * non-empty snapshot id. No observers are notified here; simpleUpdate notifies after calling
     * it through the resolver.
     */
    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        // Only null is rejected here; an empty ContentValues reaches SQLiteDatabase.update, which
        // throws IllegalArgumentException, and that escapes the SQLException catch below.
        if (values == null) {
            throw new NullPointerException();
        }
        int rowid = -1;
        
        final SQLiteDatabase write = openHelper.getWritableDatabase();
        for (int attempt = 0; attempt< retries; attempt++)
        {
            long start = System.currentTimeMillis();
            try {                
        
                switch (DataStoreDefinition.URI_MATCHER.match(uri)) {
                    case 1:
                        rowid = write.update(
                                "items",
                                values,
                                where,
                                whereArgs);
                        break;
                    case 2:
                        rowid = write.update(
                                "mentions",
                                values,
                                where,
                                whereArgs);
                        break;
                    case 3:
                        rowid = write.update(
                                "privatemessage",
                                values,
                                where,
                                whereArgs);
                        break;
                        case 4:
                            rowid = write.update(
                                    "contactpersons",
                                    values,
                                    where,
                                    whereArgs);
                    break;
                        case 5:
                            rowid = write.update(
                                    "unifiedcontacts",
                                    values,
                                    where,
                                    whereArgs);
                    break;
                        case 6:
                            rowid = write.update(
                                    "friendconnections",
                                    values,
                                    where,
                                    whereArgs);
                    break;
                        case 7:
                            rowid = write.update(
                                    "notificationfilters",
                                    values,
                                    where,
                                    whereArgs);
                    break;
                        case 8:
                            rowid = write.update(
                                    "autocomplete",
                                    values,
                                    where,
                                    whereArgs);
                    break;
                        case 9:
                            rowid = write.update(
                                    "searchitems",
                                    values,
                                    where,
                                    whereArgs);
                    break;
                        case 10:
                            rowid = write.update(
                                    "savedstate",
                                    values,
                                    where,
                                    whereArgs);
                    break;
                        case 11:
                            rowid = write.update(
                                    "updateoutbox",
                                    values,
                                    where,
                                    whereArgs);
                    break;
                        case 12:
                            rowid = write.update(
                                    "generictable",
                                    values,
                                    where,
                                    whereArgs);
                    break;
                        case 13:
                            rowid = write.update(
                                    "genericitems",
                                    values,
                                    where,
                                    whereArgs);
                    break;
                case 14:
                {
                    if( uri.getPathSegments().size() == 2 )
                    {
                        String snapshotId = uri.getLastPathSegment();
                        if( !TextUtils.isEmpty(snapshotId)) {
                            rowid = write.update(
                                    DataStoreDefinition.ItemsSnapshot.getTableName(snapshotId),
                                    values,
                                    where,
                                    whereArgs);
                        }
                    }
                    break;
                }
                    default:
                        Log.w(DataStoreProvider.TAG, "IllegalArgumentException update uri is unknown(" + this.getContext().getPackageName() + "): " + uri);       
                    break;
                }
                long end = System.currentTimeMillis();
                if( end - start > 1000 && Constant.DEBUG_MODE   ) {
                    Log.d(TAG, "DatabaseTimer( " + attempt + ") Time[" + System.currentTimeMillis() + "] update: " + uri.toString() + "-" + where);
                }
                break;
            } catch( SQLException ex) {
                // Same retry rule as insert: only the exact lock message leads to another attempt.
                if( attempt <retries && TextUtils.equals(ex.getMessage(), databse_lock) )
                {
                    continue;
                }
                Log.w(DataStoreProvider.TAG, "Failed to insert row into " + uri, ex);
                break;
            }
        }
        
        return rowid;
    }

    /**
     * Opens the shared database at the version from getCurrentDatabaseVersion. onCreate builds the
     * fixed tables and their indexes, while snapshot tables are made only by
     * populateItemsSnapshots. onUpgrade drops each fixed table and index, clears the stored
     * snapshot ids, drops snapshot tables and rebuilds through onCreate, so an upgrade keeps no
     * data.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context, String dbName) {
            super(context, dbName, null, getCurrentDatabaseVersion());
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // SQLiteOpenHelper runs this once, inside its own transaction, when the file has no
            // schema yet; each index follows its table's create statement because an index needs
            // its table to exist.
            db.execSQL(DataStoreDefinition.Items.CREATE_TABLE_QUERY);
            db.execSQL(DataStoreDefinition.Items.CREATE_MID_INDEX);
            db.execSQL(DataStoreDefinition.Items.CREATE_DATE_INDEX);
            db.execSQL(DataStoreDefinition.Items.CREATE_NETWORK_TAB_INDEX);
            db.execSQL(DataStoreDefinition.Items.CREATE_FILTER_TYPE_INDEX);
            
            db.execSQL(DataStoreDefinition.SearchItems.CREATE_TABLE_QUERY);
            db.execSQL(DataStoreDefinition.GenericTable.CREATE_TABLE_QUERY);
            db.execSQL(DataStoreDefinition.GenericItems.CREATE_TABLE_QUERY);

            db.execSQL(DataStoreDefinition.Mentions.CREATE_TABLE_QUERY);
            db.execSQL(DataStoreDefinition.Mentions.CREATE_MID_INDEX);
            db.execSQL(DataStoreDefinition.Mentions.CREATE_DATE_INDEX);
            db.execSQL(DataStoreDefinition.Mentions.CREATE_FILTER_TYPE_INDEX);
            db.execSQL(DataStoreDefinition.Mentions.CREATE_NETWORK_TAB_INDEX);
            
            db.execSQL(DataStoreDefinition.SavedState.CREATE_TABLE_QUERY);
            db.execSQL(DataStoreDefinition.ContactPersons.CREATE_TABLE_QUERY);
            db.execSQL(DataStoreDefinition.UnifiedContacts.CREATE_TABLE_QUERY);
            db.execSQL(DataStoreDefinition.FriendConnections.CREATE_TABLE_QUERY);
            db.execSQL(DataStoreDefinition.NotificationFilters.CREATE_TABLE_QUERY);
            db.execSQL(DataStoreDefinition.NotificationFilters.CREATE_NOTIFICATION_ID_INDEX);
            db.execSQL(DataStoreDefinition.PrivateMessage.CREATE_TABLE_QUERY);
            db.execSQL(DataStoreDefinition.PrivateMessage.CREATE_FINGERPRINT_INDEX);
            
            db.execSQL(DataStoreDefinition.AutoComplete.CREATE_TABLE_QUERY);
            db.execSQL(DataStoreDefinition.UpdateOutbox.CREATE_TABLE_QUERY);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // normally, this would be where any changes made to the table structure and layout would be handled and applied.
            // the preferred method would be to use "ALTER TABLE" to modify the existing one to the latest schema revision and save the existing data.
            // but because we don't know exactly which columns and types will change in the future, nor do we care about the old data, we just
            // destroy the previous tables and create new ones.

            //DROP
            db.execSQL(DataStoreDefinition.Items.DROP_TABLE_QUERY);
            db.execSQL(DataStoreDefinition.Items.DROP_MID_INDEX);
            db.execSQL(DataStoreDefinition.Items.DROP_DATE_INDEX);
            db.execSQL(DataStoreDefinition.Items.DROP_FILTER_TYPE_INDEX);
            db.execSQL(DataStoreDefinition.Items.DROP_NETWORK_TAB_INDEX);
            
            db.execSQL(DataStoreDefinition.SearchItems.DROP_TABLE_QUERY);
            db.execSQL(DataStoreDefinition.GenericTable.DROP_TABLE_QUERY);
            db.execSQL(DataStoreDefinition.GenericItems.DROP_TABLE_QUERY);
            
            db.execSQL(DataStoreDefinition.Mentions.DROP_TABLE_QUERY);
            db.execSQL(DataStoreDefinition.Mentions.DROP_MID_INDEX);
            db.execSQL(DataStoreDefinition.Mentions.DROP_DATE_INDEX);
            db.execSQL(DataStoreDefinition.Mentions.DROP_NETWORK_TAB_INDEX);
            db.execSQL(DataStoreDefinition.Mentions.DROP_FILTER_TYPE_INDEX);
            
            db.execSQL(DataStoreDefinition.SavedState.DROP_TABLE_QUERY);
            db.execSQL(DataStoreDefinition.ContactPersons.DROP_TABLE_QUERY);
            db.execSQL(DataStoreDefinition.UnifiedContacts.DROP_TABLE_QUERY);
            db.execSQL(DataStoreDefinition.PrivateMessage.DROP_TABLE_QUERY);
            db.execSQL(DataStoreDefinition.PrivateMessage.DROP_FINGERPRINT_INDEX);
            
            db.execSQL(DataStoreDefinition.FriendConnections.DROP_TABLE_QUERY);
            db.execSQL(DataStoreDefinition.NotificationFilters.DROP_TABLE_QUERY);
            db.execSQL(DataStoreDefinition.NotificationFilters.DROP_NOTIFICATION_ID_INDEX);
            db.execSQL(DataStoreDefinition.AutoComplete.DROP_TABLE_QUERY);
            db.execSQL(DataStoreDefinition.UpdateOutbox.DROP_TABLE_QUERY);
            
            // Both ids are reset before cleanupItemsSnapshots runs, so no earlier snapshot is
            // kept, and the next populate with a matching item builds a fresh table.
            SocialScopePreferences.getInstance().setString("com.socialscope.lockscreen.snapshot.current", "");
            SocialScopePreferences.getInstance().setString("com.socialscope.lockscreen.snapshot.latest", "");
            cleanupItemsSnapshots(db);
            
            // Rebuilds the fixed tables within the same upgrade transaction, so the database is
            // usable as soon as the open returns.
            onCreate(db);
        }
    }   

    /**
     * Result holder filled by the position queries: the newest mid, the row count and the newest
     * time in seconds, plus an optional list of notification messages that getTypeMessages appends
     * to.
     */
    public static class StreamPosition {
        public static class NotificationMessage {
            public String mSender;
            public String mMessage;
            }
        public String mId;
        public int mCount;
        public long mTimestamp;
        // messages collected for notifications
        public List<NotificationMessage> mMessages;
            
        /**
         * The defaults describe an empty stream: no id, zero rows, time 0 and no message list.
         */
        public StreamPosition() {
            mId = "";
            mCount = 0;
            mTimestamp = 0;
            mMessages = null;
        };
        
        /**
         * The list is created on the first message, so mMessages stays null until something is
         * added, and readers must check for null.
         */
        public void addMessage(NotificationMessage message) {
            if( mMessages == null ) {
                mMessages = new ArrayList<NotificationMessage>();
            }
            mMessages.add(message);
        }
    }
    
}
