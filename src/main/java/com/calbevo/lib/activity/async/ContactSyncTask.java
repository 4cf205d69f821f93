/*
 * Downloads the user's contacts from the server page by page in the background and replaces the
 * ContactPersons and UnifiedContacts tables with them, sending start and finish broadcasts around
 * the work. doInBackground first claims a shared in-progress preference under a static lock, then
 * calls process once per page. process runs the request, stores the paging tokens in fields,
 * scores real friends from contact weights, and feeds each record to the merger and the
 * autocomplete list. After the last page the merged records are written as unified contacts and
 * the sync token is saved. onPostExecute or onCancelled then clears the in-progress flag and
 * broadcasts completion.
 */
package com.calbevo.lib.activity.async;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.calbevo.lib.CalbeVoApplication;
import com.calbevo.lib.Constant;
import com.calbevo.lib.R;
import com.calbevo.lib.activity.contacts.UnifiedContactsMerger;
import com.calbevo.lib.exception.CredentialsException;
import com.calbevo.lib.services.PokeService;
import com.calbevo.lib.store.DataStoreDefinition;
import com.calbevo.lib.util.SocialScopePreferences;
import com.calbevo.lib.util.Utilities;
import com.calbevo.lib.util.updates.UpdateFunctionsUtilities;
import com.calbevo.lib.vo.AutoCompleteObject;
import com.calbevo.lib.vo.contacts.ContactRecord;
import com.calbevo.lib.web.request.Arg;
import com.calbevo.lib.web.request.Request;
import com.calbevo.lib.web.request.RequestURI;
import com.calbevo.lib.web.request.Response;

import java.io.IOException;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;
import java.util.Vector;

/**
 * An AsyncTask that loads the contacts into data store
 */
public class ContactSyncTask extends AsyncTask< Void, Void, Boolean> {

	
	public static final String TAG = ContactSyncTask.class.getSimpleName();
	private static final boolean verbose_log = false; 

	/**
	 * Held weakly so a destroyed activity can be collected while the task runs; doInBackground and
	 * onPostExecute return early once it has been cleared.
	 */
	private Reference< Context> context = null;

	// last error reported by the server or raised while syncing
	private Response.SocialScopeError error;
	/**
	 * Upper bound on page requests in one sync: the paging loop counts from 1, so the first page
	 * plus at most 999 follow-up pages are fetched.
	 */
	private static int page_limit = 1000;
	/**
	 * Static, so every instance shares it; it makes the check-and-set of the in-progress
	 * preference atomic across tasks and orders the flag clear against it.
	 */
	private static final Object lock = new Object();
	/**
	 * Comma-separated list of the twelve ContactRecord keys, built once in the static block and
	 * sent as the fields argument of the first page request.
	 */
	private static String fields;

	private SocialScopePreferences preferences = null;
	
	// contact weights keyed by cookie
	TreeMap<String, Float> weightMap = new TreeMap< String, Float>();
	/**
	 * Comma-separated uids of contacts judged real friends, accumulated over all pages; stays null
	 * when none qualify and is sent with the finish broadcast.
	 */
	private String mRealFriendClause;
	
	static
	{
		 StringBuffer sb = new StringBuffer();
		 sb.append(ContactRecord.record_keys.id); sb.append(",");	
		 sb.append(ContactRecord.record_keys.uid); sb.append(",");	
		 sb.append(ContactRecord.record_keys.net); sb.append(",");	
		 sb.append(ContactRecord.record_keys.sa); sb.append(",");	
		 sb.append(ContactRecord.record_keys.ac); sb.append(",");	
		 sb.append(ContactRecord.record_keys.nm); sb.append(",");	
		 sb.append(ContactRecord.record_keys.un); sb.append(",");	
		 sb.append(ContactRecord.record_keys.pic); sb.append(",");	
		 sb.append(ContactRecord.record_keys.pic_th); sb.append(",");	
		 sb.append(ContactRecord.record_keys.rk); sb.append(",");	
		 sb.append(ContactRecord.record_keys.em); sb.append(",");	
		 sb.append(ContactRecord.record_keys.ph);
		 fields = sb.toString();
	}
	
	/**
	 * Receives every converted record in process and, after the last page, supplies the rows for
	 * the UnifiedContacts table; a new one is created per run.
	 */
	protected UnifiedContactsMerger contactMerger = null;
	
	public ContactSyncTask(Context _context, SocialScopePreferences pref) {
		context = new WeakReference< Context>(_context);
		preferences = pref;
	}
	@Override
	protected void onPreExecute() {
	}

	/**
	 * A null result means the context is gone or the task was cancelled. A false result with no
	 * error means another sync already holds the flag, and in that case onPostExecute leaves the
	 * flag alone.
	 */
	@Override
	protected Boolean doInBackground(Void...  params) {
		if( context == null) return null;
		Context localContext = context.get(); 
		if( localContext == null) return null;
		// Starts the weight scores and the real-friend list empty, because process only ever adds
		// to them.
		weightMap.clear();
		mRealFriendClause = null;
		boolean rtval = true;
		
		CalbeVoApplication ss = (CalbeVoApplication)localContext.getApplicationContext();
		if( ss == null) return null;
		
		try {
			if( Constant.DEBUG_MODE) Log.d( TAG, "ExeContact: getting contacts");
			
			// Without a connection holding credentials no request can succeed, so the task fails
			// with the 400 error before claiming the sync flag.
			if( ss.getConnection() == null || ss.getConnection().hasCredentials() == false) {
				if( Constant.DEBUG_MODE) Log.d( TAG, "ExeContact: I have no credentials");
				error = new Response.SocialScopeError( 400, localContext.getString( R.string.error_400));
				return false;
			}
			
			// get the lock:
			synchronized (lock) {
				// The flag lives in preferences, so any other task instance sees a sync already
				// running and backs out; checking and setting under one lock keeps two tasks from
				// both claiming it.
				if( preferences.getBoolean("PREFERENCE_CONTACT_SYNC_IN_PROGRESS", false) == true) {
					if( Constant.DEBUG_MODE) Log.d( TAG, "ExeContact: contact is already running.");
					return false;
				}
				if( Constant.DEBUG_MODE) Log.d( TAG, "ExeContact: processing sync contacts");
				preferences.setBoolean("PREFERENCE_CONTACT_SYNC_IN_PROGRESS", true);
				Intent i = new Intent( PokeService.INTENT_ACTION_CONTACT_SYNC_START);
				localContext.sendBroadcast(i);	

			}
			
			// A cancel after the flag is set is handled by onCancelled, which clears it.
			if( this.isCancelled() == true) return null;
			
			contactMerger = new UnifiedContactsMerger();
			
			Arg[] content = new Arg[] {
				new Arg( "fields", fields),
				new Arg("server_refresh_request", "false")
			};

			// First page: asks for the listed fields, and process also sets next_token and
			// sync_token from the response.
			ContentValues[] values  = this.process( ss, content);
			
			if( Constant.DEBUG_MODE) Log.d( TAG, "ExeContact: Values returns 1: " + (values == null ? 0 : values.length));
			// process records a server error in error and returns null, so a failed first page
			// ends the run here without touching the tables.
			if( error != null) return false;
			if( this.isCancelled() == true) return null;
			
			// An empty first page means no contacts. The local tables are cleared only when there
			// is no user profile or the profile has exactly one account, and the run succeeds
			// without saving a sync token.
			if( values == null || values.length == 0) {
				if( Constant.DEBUG_MODE) Log.d( TAG, "ExeContact: check if clearing database: " + preferences.getUserProfile());
				// cleanup database just in case
				if( preferences.getUserProfile() == null ||
						preferences.getUserProfile().getAccounts().size() == 1) {
					if( Constant.DEBUG_MODE) Log.d( TAG, "ExeContact: clearing database");
					try {
						context.get().getContentResolver().delete( DataStoreDefinition.UnifiedContacts.CONTENT_URI, null, null);
						context.get().getContentResolver().delete( DataStoreDefinition.ContactPersons.CONTENT_URI, null, null);
					} catch( Exception ie) {
						Log.e( TAG, "Fail to delete existing contacts: ", ie);
					}
				}
				return true;
			}
			
			// Old rows are removed first so the tables hold only this sync's contacts; a failed
			// delete is logged and the insert still goes ahead.
			try {
				context.get().getContentResolver().delete( DataStoreDefinition.UnifiedContacts.CONTENT_URI, null, null);
				context.get().getContentResolver().delete( DataStoreDefinition.ContactPersons.CONTENT_URI, null, null);
			} catch( Exception ie) {
				Log.e( TAG, "Fail to delete existing contacts: ", ie);
			}
			
			if( this.isCancelled() == true) return null; 
		    context.get().getContentResolver().bulkInsert( 
		    		DataStoreDefinition.ContactPersons.CONTENT_URI, values);;
			
			// Follows the server's paging: fetching continues while a next token exists and no
			// sync token has arrived, up to page_limit. For example, with tokens on every page it
			// stops after count 999, which is 1000 pages in all; an empty page ends it early.
			for( int count = 1; next_token != null && sync_token == null && count < page_limit; count++) {
				content = new Arg[] {
					new Arg("iterator", next_token)
				};
				if( this.isCancelled() == true) return null;
				values  = this.process( ss, content);
				if( values == null || values.length == 0) break;
				
			    context.get().getContentResolver().bulkInsert( 
			    		DataStoreDefinition.ContactPersons.CONTENT_URI, values);
			}
			
			// Cleared again right before the merged records are written, so the table holds only
			// the rows built below.
			try {
				context.get().getContentResolver().delete(
						DataStoreDefinition.UnifiedContacts.CONTENT_URI, null, null );
			}
			catch (Exception ie) {
				Log.e( TAG, "Fail to delete existing unified contacts: ", ie);
			}
			
			// The merger's list covers records from every page, and each of its entries becomes
			// one UnifiedContacts row.
			if (contactMerger.getList().size() > 0) {
				values = new ContentValues[contactMerger.getList().size()];
				int i = 0;
				Iterator<UnifiedContactsMerger.AutoCompleteRecord> itr = contactMerger.getList().values().iterator();
				while (itr.hasNext()) {
					UnifiedContactsMerger.AutoCompleteRecord rec = itr.next();
					values[i++] = DataStoreDefinition.UnifiedContacts.getContentValues(rec.graph_id, rec.name, rec.description, rec.photo);
				}
			
			    context.get().getContentResolver().bulkInsert( 
			    		DataStoreDefinition.UnifiedContacts.CONTENT_URI, values);
			}
			if( Constant.DEBUG_MODE) Log.d( TAG, "ExeContact saving sync_token: " + sync_token);
			// Saved only after all pages are written; it is null when paging stopped without the
			// server sending one.
			preferences.setString("PREFERENCE_CONTACT_SYNC_TOKEN", sync_token);
			
		} catch( SQLiteException se) {
			// A database failure returns false at once with code -1 and the exception's message.
			Log.e( TAG, "Sqlite ignored: ", se);
			error = new Response.SocialScopeError(-1, se.getMessage());
			return false;
		}
		catch( CredentialsException ce) {
			// A credentials failure during a request maps to the same 400 error as the
			// missing-credentials check.
			error = new Response.SocialScopeError(400, context.get().getString( R.string.error_400));
			rtval = false;
		} catch( Exception ce) {
			Log.e( TAG, "Exception caught", ce);
			error = new Response.SocialScopeError(-1, ce.getMessage());
			rtval = false;
		}
		return rtval;
	}

	private String next_token = null;
	private String sync_token = null;
	
	private List< AutoCompleteObject> autocompletes = new ArrayList< AutoCompleteObject>();
	
	/**
	 * Runs one contacts request and converts its records to ContactPersons rows. It returns null
	 * on a server error (with error set), on cancellation, or when the response has no contact
	 * list. As it goes, it overwrites both tokens, adds to weightMap and mRealFriendClause, feeds
	 * the merger and appends to autocompletes.
	 */
	private ContentValues[] process( CalbeVoApplication ss, Arg[] content)
		throws CredentialsException, IOException
	{
		ContentValues[] values = null;
		

		Request req = Request.get(
			context.get(), RequestURI.CONTACTS,	content, null,null, null);
		Response response = req.execute( ss.getConnection());
		// Overwrites any earlier error, so error reflects only the latest page.
		error = response.getException();
		if( error != null) return null;

		if( Constant.DEBUG_MODE) Log.d( TAG, "Contacts: " + 
			((Vector< ContactRecord>)response.getContent(
				"com.calbevo.lib.web.request.KEY_USER_CONTACTS")).size());

		if( Constant.DEBUG_MODE) Log.d( TAG, "next token: " + response.getContent(
			"com.calbevo.lib.web.request.KEY_NEXT_TOKEN"));

		if( Constant.DEBUG_MODE) Log.d( TAG, "prev token: " + response.getContent(
			"com.calbevo.lib.web.request.KEY_PREV_TOKEN"));

		if( Constant.DEBUG_MODE) Log.d( TAG, "sync token: " + response.getContent(
			"com.calbevo.lib.web.request.KEY_SYNC_TOKEN"));

		// Both tokens are replaced on every page, so after the loop they describe the last
		// response; a page without them leaves them null.
		next_token = (String)response.getContent("com.calbevo.lib.web.request.KEY_NEXT_TOKEN");
		sync_token = (String)response.getContent("com.calbevo.lib.web.request.KEY_SYNC_TOKEN");
				
		if (response.getContent("com.calbevo.lib.web.request.KEY_USER_CONTACTS") != null) {
			Vector< ContactRecord>friends = (Vector< ContactRecord>)
				response.getContent("com.calbevo.lib.web.request.KEY_USER_CONTACTS");
			Iterator<ContactRecord> itr = friends.iterator();
			StringBuilder realFriendClause = new StringBuilder();
			// Real-friend scoring runs only when intelligence is enabled; weights are still
			// collected in the conversion loop below either way.
			if (SocialScopePreferences.isIntelligenceEnabled()) {
				while (itr.hasNext()) {
					if (this.isCancelled() == true) return null;
					
					ContactRecord rec = itr.next();
					// Only positive weights with a non-empty cookie count; a later record with the
					// same cookie overwrites the earlier weight.
					if (rec.weight > 0 && !TextUtils.isEmpty(rec._cookie))
						weightMap.put(rec._cookie, rec.weight);
				}
				
				if(!weightMap.isEmpty()) {
					List<Float> weightValues = new ArrayList<Float>(weightMap.values());
					
					float  realFriendThreshold;
					// weightMap includes weights from earlier pages. Fewer than 100 entries use a
					// fixed threshold of 2, so weights 1.5 and 3 give one real friend; larger sets
					// take the threshold from Utilities.getUQThreshold over all collected weights.
					if (weightMap.size() < 100)
						realFriendThreshold = 2;
					else
						realFriendThreshold = Utilities.getUQThreshold(weightValues);
					
					// Add all the real friends to the clause
					if (realFriendThreshold > 0) {
						itr = friends.iterator();
						while (itr.hasNext()) {
							ContactRecord rec = itr.next();
							// A contact qualifies when its weight is at least the threshold; it is
							// marked as a real friend before being converted below, and its uid
							// joins the clause.
							if (!TextUtils.isEmpty(rec._cookie)
								&& weightMap.containsKey(rec._cookie)
									&& weightMap.get(rec._cookie) >= realFriendThreshold) {
								realFriendClause.append(rec.uid);
								realFriendClause.append(",");
								rec.setRealFriend(true);
							}
						}
						
						// Drops the trailing comma, e.g. "12,34," becomes "12,34", then appends to
						// the clause from earlier pages with a separating comma.
						int clauseLength = realFriendClause.length();
						if (clauseLength > 0) {
							realFriendClause.deleteCharAt(clauseLength - 1);
							if (!TextUtils.isEmpty(mRealFriendClause)) 
								mRealFriendClause += "," + realFriendClause.toString();
							else
								mRealFriendClause = realFriendClause.toString();
						}
					}
				}
			}
			
			// Sized to the page's contact count; i advances only when a row is stored, so unfilled
			// slots stay null at the end.
			values = new ContentValues[friends.size()];
			int i = 0;
			itr = friends.iterator();
			while(itr.hasNext()) {
				
				if( this.isCancelled() == true) return null;
				
				ContactRecord rec = itr.next();
				if (rec.weight > 0 && !TextUtils.isEmpty(rec._cookie))
					weightMap.put(rec._cookie, rec.weight);
				
				
				// A failure on one record is logged and skipped so the rest of the page still
				// loads.
				try {
					ContentValues cont = DataStoreDefinition.ContactPersons.getContentValues( rec);
					if( cont != null) values[i++] = cont;
					
					// update unified contact db
					contactMerger.addContact( rec);
					AutoCompleteObject comp_obj = AutoCompleteObject.fromContact( rec);
					if( comp_obj != null) autocompletes.add( comp_obj);
				} catch( Exception ie) {
					Log.e( TAG, "contact: " + rec.fullname + "-" + rec.username + "--" + ie.toString());
				}
			}
		}
		
		return values;
	}

	/**
	 * Runs on success or whenever an error was recorded. A plain false without an error, from a
	 * sync already in progress, skips clearing the flag that the other sync owns.
	 */
	@Override
	protected void onPostExecute( Boolean success) {
		if( Boolean.TRUE.equals(success) || error != null) {
			if( context == null) return;
			Context localContext = context.get(); 
			if( localContext == null) return;
			
			// Hands the collected autocomplete entries to their own task.
			if( autocompletes != null && autocompletes.isEmpty() == false) {
				new AutoCompleteManageTask( localContext, autocompletes).execute();
			}
			
			// Clearing the flag under the lock orders it against a new task's check. The finish
			// broadcast carries the saved sync token and the real-friend uid list.
			synchronized (lock) {
				preferences.setBoolean("PREFERENCE_CONTACT_SYNC_IN_PROGRESS", false);
				localContext.getContentResolver().notifyChange (DataStoreDefinition.UnifiedContacts.CONTENT_URI, null );
				Intent i = new Intent( PokeService.INTENT_ACTION_CONTACT_SYNC_FINISH);
				i.putExtra( "com.calbevo.lib.pokeservice.token", sync_token);
				i.putExtra( "com.calbevo.lib.pokeservice.realfriends", mRealFriendClause);
				localContext.sendBroadcast(i);
			}
			UpdateFunctionsUtilities.finishContactsSyncTask();
		}
	}
	
	/**
	 * Runs instead of onPostExecute after a cancel. It clears the flag and broadcasts finish
	 * without token or real-friend extras, and skips the autocomplete task and
	 * finishContactsSyncTask.
	 */
	@Override
	protected void onCancelled() {
		Context localContext = context.get();
		if( localContext != null) {
			synchronized (lock) {
				preferences.setBoolean("PREFERENCE_CONTACT_SYNC_IN_PROGRESS", false);
				localContext.getContentResolver().notifyChange (DataStoreDefinition.UnifiedContacts.CONTENT_URI, null );
				Intent i = new Intent( PokeService.INTENT_ACTION_CONTACT_SYNC_FINISH);
				localContext.sendBroadcast(i);
			}
		}
	}	
}
