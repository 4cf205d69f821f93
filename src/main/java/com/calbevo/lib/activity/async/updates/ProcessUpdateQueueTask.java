/*
 * Moves queued UpdateRecords from a shared map into a content provider on a background thread.
 * Each pass takes up to 50 entries out of the pool while holding its lock, bulk inserts them, and
 * falls back to per-record inserts if the bulk insert throws. Between passes the loop waits on the
 * pool's monitor when few records remain, so a notify on the pool ends the wait early. The loop
 * keeps running while the handler list is non-empty or records are pending. The static
 * processItemUpdate instead merges one record into an existing row.
 */
package com.calbevo.lib.activity.async.updates;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.calbevo.lib.Constant;
import com.calbevo.lib.services.PokeService;
import com.calbevo.lib.store.DataStoreDefinition;
import com.calbevo.lib.store.DataStoreProvider;
import com.calbevo.lib.util.SocialScopePreferences;
import com.calbevo.lib.vo.item.UpdateRecord;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class ProcessUpdateQueueTask extends AsyncTask<Void, Void, Void> {
	public static final String TAG = ProcessUpdateQueueTask.class.getSimpleName();
	private static final boolean verbose_log = false;
	/**
	 * Upper limit on entries moved out of the pool in one pass.
	 */
	private static final int bulk_max_size = 50;
	/**
	 * When the pool holds fewer than this many records, the loop waits before the next pass
	 * instead of draining again at once.
	 */
	private static final int bulk_size = 10;

	public static final String []check_proj = new String []{"_id", "mid"};
	private Context context;
	private HashMap<String, UpdateRecord> pool = null;
	private Uri content_uri = null;
	/**
	 * Only its emptiness is read: a non-empty list keeps the loop alive even when the pool is
	 * empty.
	 */
	private List<Object> handlers;
	/**
	 * Longest wait in milliseconds between passes; a notify on the pool ends it sooner.
	 */
	private long wait_time = 2000L;
	/**
	 * Cleared once nothing is pending and there are no handlers; getCurrentStatus reports FINISHED
	 * from then on, even while the end-of-run work is still executing.
	 */
	private boolean processing = true;
	private StringBuffer sb = null;
	private ProcessQueueCallback listener = null;

	public ProcessUpdateQueueTask(final Context _cxt, final List<Object> _handlers, final Uri _uri, final HashMap<String, UpdateRecord> _pool, ProcessQueueCallback _listener) {
		super();
		this.context = _cxt;
		this.handlers = _handlers;
		this.pool = _pool;
		this.content_uri = _uri;
		this.listener = _listener;
		this.sb = new StringBuffer();
	}

	/**
	 * Cancels with interruption when credentials are gone; callers follow it with isCancelled()
	 * and return, which skips the notifyChange, the listener and the cleanup at the end.
	 */
	private void checkIfCancel() {
		//Stop once the credentials are gone
		if(!SocialScopePreferences.getInstance().hasCredentials()) {
			try {
				this.cancel(true);
			} catch(Exception ie) {
				Log.w(TAG, "cancel fail", ie);
			}
		}
	}

	public AsyncTask.Status getCurrentStatus() {
		return (processing==false)?AsyncTask.Status.FINISHED : super.getStatus();
	}
	@Override
	protected Void doInBackground(Void... params) {
		// An early return here also skips the change notification, the listener call and the
		// finish broadcast.
		if(pool==null || pool.isEmpty() || context == null) {
			//Nothing to do
			return null;
		}
		// Reused for every pass and cleared at its start, so each batch holds only records taken
		// in that pass.
		final HashMap<String, UpdateRecord> list = new HashMap<String, UpdateRecord> (bulk_max_size);

		if(Constant.DEBUG_MODE) {
			Log.d(TAG, "Running processor for:  " + this.content_uri );
		}
		while(processing) {
			checkIfCancel();
			if(isCancelled()) { return null; }

			list.clear();

			// Entries are removed through the iterator under the pool's lock, so a record is
			// handed out by only one pass. For example, 120 pending records are taken as 50, 50
			// and then 20, in HashMap order.
			synchronized (pool) {
				if(!pool.isEmpty()) {
					int cnt = 0;
					final Iterator<HashMap.Entry<String, UpdateRecord>> iEntry = pool.entrySet().iterator();
					while(iEntry.hasNext()) {
						final HashMap.Entry<String, UpdateRecord> poolEntry = iEntry.next();
						list.put(poolEntry.getKey(), poolEntry.getValue());
						iEntry.remove();

						cnt++;
						if(cnt >= bulk_max_size) {
							break;
						}
					}
				}
			}

			if(list!=null && !list.isEmpty()) {
				if(Constant.DEBUG_MODE) {
					Log.d(TAG, "insert_process("+list.size()+"): " + this.content_uri );
				}

				//Check if cancel
				checkIfCancel();
				if(isCancelled()) { return null; }

				int cnt = 0;
				// Sized to the batch. A record whose conversion throws is logged and the loop goes
				// on to the next record.
				final ContentValues []values = new ContentValues [list.size()];
				Iterator<UpdateRecord> valueIterator = list.values().iterator();
				while (valueIterator.hasNext()) {
					final UpdateRecord item = valueIterator.next();
					try {
						// The URI is compared by reference, so only these exact constant instances
						// select the private-message or mention converters; any other Uri object
						// goes through the Items converter.
						if(this.content_uri == DataStoreDefinition.PrivateMessage.CONTENT_URI) {
							values[cnt++] = DataStoreDefinition.PrivateMessage.getContentValues(item);
						} else if(this.content_uri == DataStoreDefinition.Mentions.CONTENT_URI) {
							values[cnt++] = DataStoreDefinition.Mentions.getContentValues(item);
						} else {
							values[cnt++] = DataStoreDefinition.Items.getContentValues(item);
						}
					} catch(Exception ie) {
						Log.e(TAG, "getting content value: " + item, ie);
					}
				}

				//Check if cancel
				checkIfCancel();
				if(isCancelled()) { return null; }

				if(Constant.DEBUG_MODE) {
					Log.d(TAG, "Insert("+values.length+"): " + this.content_uri);
				}
				if(values.length > 0) {
					try {
						if(Constant.DEBUG_MODE) {
							Log.d(TAG, "Insert("+values.length+") 1: " + this.content_uri);
						}

						final int rows = context.getContentResolver().bulkInsert(this.content_uri, values);
						if(Constant.DEBUG_MODE) {
							Log.d(TAG, "Insert("+rows+") 2: " + this.content_uri);
						}
						if(Constant.DEBUG_MODE) {
							Log.d(TAG, "Insert finish 3: "+ this.content_uri);
						}
					} catch(Exception ie) {
						Log.e(TAG, "bulk insert", ie);

						//Fall back to single inserts
						Iterator<UpdateRecord> inIterator = list.values().iterator();
						while (inIterator.hasNext()) {
							final UpdateRecord item = inIterator.next();
							try {
								DataStoreProvider.insert(context, this.content_uri, item, null);
							} catch(Exception ie2) {
								Log.e(TAG, "Insert fail: " + item, ie2);
							}
						}
					}
				}

				//Check if cancel
				checkIfCancel();
				if(isCancelled()) { return null; }
			}

			//Clean list
			list.clear();

			if(Constant.DEBUG_MODE) {
				Log.d(TAG, "Checking handlers("+(handlers==null? 0 : handlers.size())+"): "+ this.content_uri);
			}
			// no handlers and no updates to process so finish
			if((handlers==null || handlers.isEmpty()) && pool.isEmpty()) {
				processing = false;
			}

			try {
				// With 10 or more pending, the next pass starts immediately. For example, 25 left
				// means no wait, while 5 left means waiting up to 2000 ms for more records.
				if(processing && pool.size() < bulk_size) {
					if(Constant.DEBUG_MODE) {
						Log.d(TAG, "Waiting("+pool.size()+"): "+this.content_uri);
					}
					synchronized (pool) {
						pool.wait(wait_time);
					}
				}
			} catch(Exception ie) {
				Log.w(TAG, "wait fail: "+this.content_uri, ie);
			}
		}
		if(Constant.DEBUG_MODE) {
			Log.d(TAG, "Finish processing: "+this.content_uri);
		}

		// Observers of the URI are notified once, after the loop, not after each batch.
		context.getContentResolver().notifyChange(this.content_uri, null);

		// A listener decides through its return value whether the finish broadcast and cleanup
		// run. Without one, they run only if no handlers remain and the pool is still empty.
		if(this.listener!=null) {
			if(this.listener.finishUpdateProcess(this)) {
				if(Constant.DEBUG_MODE) {
					Log.d(TAG, "poke_finish listener: "+this.content_uri);
				}
				finishCleanup();
			}
		} else if( (handlers ==null || handlers.isEmpty())
				&& pool.isEmpty()) {
			if(Constant.DEBUG_MODE) {
				Log.d(TAG, "poke_finish nolistener: "+this.content_uri);
			}

			finishCleanup();
		}

		return null;
	}

	@Override
	public String toString() {
		return this.content_uri == null? super.toString() : this.content_uri.toString();
	}

	private void finishCleanup() {
		// No more updates to process
		if(Constant.DEBUG_MODE) {
			Log.d(TAG, "Sending poke_finish: "+ this.content_uri);
		}
		// Broadcasts the finish action before item cleanup; any exception from the cleanup is
		// swallowed.
		context.sendBroadcast(new Intent(PokeService.INTENT_ACTION_POKE_FINISH));

		//Clean up stored items
		try { DataStoreProvider.cleanupItems(context); } catch(Exception e){}
	}
	@Override
	protected void onPostExecute(Void success) {
	}

	/**
	 * Called once the loop ends with the task itself; return true to have the task send the finish
	 * broadcast and run item cleanup.
	 */
	public interface ProcessQueueCallback {
		public boolean finishUpdateProcess(Object task);
	}

	/**
	 * Updates an existing row only and never inserts. The row is matched on mid and network, both
	 * escaped with sqlEscapeString, and for search items also on the cookie as search_id. A null
	 * cookie is turned into the text null by String.valueOf.
	 */
	public static void processItemUpdate(final Context context, final Uri databaseUri, final UpdateRecord item, final String cookie) {
		if(context == null || item == null) {
			return;
		}

		StringBuffer where = new StringBuffer();
		where.setLength(0);
		// For mentions that carry a positive modified time, the stored row is checked first. For
		// example, stored 1000 against incoming 900 returns without writing, while incoming 1200
		// goes on to the merge.
		if(item.getModifiedTs() > 0 && databaseUri.equals(DataStoreDefinition.Mentions.CONTENT_URI)) {
			// Skip the update when the stored mention is not older
			where.append("mid");
			where.append("=");
			where.append(DatabaseUtils.sqlEscapeString(String.valueOf(item.getKey())));
			where.append(" AND ");
			where.append("network");
			where.append(" = ");
			where.append(DatabaseUtils.sqlEscapeString(String.valueOf(item.getNetworkString())));

			final Cursor cursor = context.getContentResolver().query(databaseUri, null, where.toString(), null, null);
			// Only the first matching row is read.
			if(cursor!=null && cursor.isBeforeFirst() && cursor.moveToNext()) {
				try {
					final UpdateRecord stored = DataStoreDefinition.Items.getUpdateRecord(cursor);
					if(stored.getModifiedTs() >= item.getModifiedTs()) {
						cursor.close();
						return;
					}
				} catch(Exception ie) {
					Log.e(TAG, "Update cursor: " + ie.getMessage());
				}
			}

			if(cursor!=null) {
				cursor.close();
			}
		}

		where.setLength(0);
		where.append("mid");
		where.append('=');
		where.append(DatabaseUtils.sqlEscapeString(String.valueOf(item.getKey())));
		where.append(" AND ");
		where.append("network");
		where.append(" = ");
		where.append(DatabaseUtils.sqlEscapeString(String.valueOf(item.getNetworkString())));

		// Search results are scoped by the search id cookie
		if(databaseUri.equals(DataStoreDefinition.SearchItems.CONTENT_URI)) {
			where.append(" AND ");
			where.append("search_id");
			where.append('=');
			where.append(DatabaseUtils.sqlEscapeString(String.valueOf(cookie)));
		}

		Log.d(TAG, "UpdateWhere: "+where.toString());

		final Cursor cursor = context.getContentResolver().query(databaseUri, null, where.toString(), null, null);
		if(cursor!=null && cursor.isBeforeFirst()) {
			if(cursor.moveToNext()) {
				try {
					UpdateRecord stored = DataStoreDefinition.Items.getUpdateRecord(cursor);
					// The row is rewritten only when the stored record differs from the incoming
					// one; the merged result of both records is what gets saved.
					if(stored!=null && !stored.equals(item)) {
						stored = UpdateRecord.mergeUpdateRecord(stored, item);
						DataStoreProvider.update(context, databaseUri, stored, cookie);
					}
				} catch(Exception ie) {
					Log.e(TAG, "Update cursor: " + ie.getMessage());
				}
			}
			cursor.close();
		}

		if(cursor!=null) {
			cursor.close();
		}
	}
}
