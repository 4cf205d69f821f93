/*
 * Receives items parsed from an updates response and stores them, either directly in the content
 * provider or through background queue tasks. For a stream response with a context, each new item
 * goes into one of three static pools keyed by item key, chosen by content type (private,
 * mentioned, anything else public). One ProcessUpdateQueueTask per pool drains that pool into its
 * own content URI, while search responses and calls without a context insert straight into
 * databaseUri. The static handlers list tracks parsers still running, and finishProcessing
 * combines it with the three task states so that whichever parser or task finishes last can
 * trigger the poke-finish broadcast. Pools, tasks and handlers are static, so every instance
 * shares them.
 */
package com.calbevo.lib.web.xml.handler;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteConstraintException;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.calbevo.lib.Constant;
import com.calbevo.lib.activity.async.updates.ProcessUpdateQueueTask;
import com.calbevo.lib.services.PokeService;
import com.calbevo.lib.store.DataStoreDefinition;
import com.calbevo.lib.store.DataStoreProvider;
import com.calbevo.lib.util.SocialScopePreferences;
import com.calbevo.lib.vo.StatusVO;
import com.calbevo.lib.vo.item.UpdateRecord;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class NetworkGetUpdatesResponseHandler extends BaseNetworkGetUpdatesResponseHandler
		implements BaseNetworkGetUpdatesResponseHandler.ItemListener, ProcessUpdateQueueTask.ProcessQueueCallback {

	public static final String TAG = NetworkGetUpdatesResponseHandler.class.getSimpleName();

	private static final boolean verbose_log = false;

	public enum ResponseType {
		stream, search
	}

	private static final Object COMPLETE_PROCESSING_LOCK = new Object();
	/**
	 * Parsers that have called startParser and not yet finishParser, guarded by the list's own
	 * monitor; while it is non-empty, finishProcessing cannot report completion. The same list is
	 * handed to every queue task.
	 */
	public static List<Object> handlers = new ArrayList<Object>();

	/**
	 * At most one task per pool is kept in these slots; a new task is created only when the slot
	 * is null or its task has FINISHED.
	 */
	private static ProcessUpdateQueueTask public_thread = null;
	private static ProcessUpdateQueueTask mentioned_thread = null;
	private static ProcessUpdateQueueTask private_thread = null;

	/**
	 * Pending items keyed by item key, so a second item with the same key replaces the first if it
	 * arrives before the task drains it. Each pool's monitor guards the map and is also what its
	 * task is woken through.
	 */
	private static HashMap<String,UpdateRecord> public_pool = new HashMap<String,UpdateRecord>();
	private static HashMap<String,UpdateRecord> mentioned_pool = new HashMap<String,UpdateRecord>();
	private static HashMap<String,UpdateRecord> private_pool = new HashMap<String,UpdateRecord>();

	private Context context = null;
	private String searchId;
	private Uri databaseUri;
	private List<StatusVO> statuses = null;

	private ResponseType type = null;

	/**
	 * Only advanced inside debug logging, to number the new-item log lines.
	 */
	private int msg_cnt = 1;

	public NetworkGetUpdatesResponseHandler(Context _context, ResponseType _type, String searchId) {
		super();
		this.searchId = searchId;
		context = _context;
		type = _type;
		// Only search responses get a fixed URI; for stream responses databaseUri stays null and
		// each pool's task is given its own URI.
		if (_type == ResponseType.search) {
			databaseUri = DataStoreDefinition.SearchItems.CONTENT_URI;
		}
		super.setItemListner(this);
	}

	public NetworkGetUpdatesResponseHandler(Context _context, ResponseType _type) {
		this(_context, _type, null);
	}

	/**
	 * Called when credentials are missing: cancels all three tasks, empties all pools, then throws
	 * IllegalArgumentException. Because the callers invoke it outside their try blocks, the
	 * exception leaves notifyUpdateItemParsed or notifyNewItemParsed before the item is stored.
	 */
	private void notLoggedIn() {
		if (public_thread != null) {
			try {
				public_thread.cancel(true);
			} catch (Exception ie) {

			}
		}
		synchronized (public_pool) {
			public_pool.clear();
		}

		if (mentioned_thread != null) {
			try {
				mentioned_thread.cancel(true);
			} catch (Exception ie) {

			}
		}
		synchronized (mentioned_pool) {
			mentioned_pool.clear();
		}

		if (private_thread != null) {
			try {
				private_thread.cancel(true);
			} catch (Exception ie) {

			}
		}
		synchronized (private_pool) {
			private_pool.clear();
		}
		throw new IllegalArgumentException();
	}

	public void notifyUpdateItemParsed(UpdateRecord item) {
		if (!SocialScopePreferences.getInstance().hasCredentials()) {
			this.notLoggedIn();
		}

		if ((item == null) || TextUtils.isEmpty(item.getKey())) {
			if (Constant.DEBUG_MODE) {
				Log.d(TAG, "Invalid item|key ");
			}
			return;
		}

		// Updates go straight to databaseUri with no pooling; any failure is dropped so one bad
		// item does not stop the parse.
		try {
			DataStoreProvider.simpleUpdate(context, databaseUri, item, searchId);
		} catch (Exception ie) {

		}
	}

	public void notifyNewItemParsed(UpdateRecord item) {
		if (!SocialScopePreferences.getInstance().hasCredentials()) {
			this.notLoggedIn();
		}

		if ((item == null) || TextUtils.isEmpty(item.getKey())) {
			if (Constant.DEBUG_MODE) {
				Log.d(TAG, "Invalid item|key ");
			}
			return;
		}

		if (Constant.DEBUG_MODE) {
			Log.d(TAG, "notifyNewItemParsed type(" + (msg_cnt++) + "): "
					+ item.getContentType());
		}

		try {
			// Non-stream responses, and any call without a context, bypass the pools and insert
			// directly.
			if ((context == null) || (type != ResponseType.stream)) {
				DataStoreProvider.insert(context, databaseUri, item, searchId);
				return;
			}

			if (DataStoreDefinition.ItemContentType.PRIVATE.toString()
					.equalsIgnoreCase(item.getContentType())) {
				synchronized (private_pool) {
					private_pool.put(item.getKey(), item);
					// Start a task only if none is alive; a running task keeps draining the same
					// pool, so it only needs waking.
					if ((private_thread == null)
							|| (private_thread.getCurrentStatus() == AsyncTask.Status.FINISHED)) {
						private_thread = new ProcessUpdateQueueTask(context,
								NetworkGetUpdatesResponseHandler.handlers,
								DataStoreDefinition.PrivateMessage.CONTENT_URI,
								private_pool, this);
						private_thread.execute();
					}
					try {
						// Wakes the task if it is waiting on this pool's monitor; calling notify
						// is legal here because the lock is held.
						private_pool.notify();
					} catch (Exception ie) {
					}
				}
				return;
			}

			if (DataStoreDefinition.ItemContentType.MENTIONED.toString()
					.equalsIgnoreCase(item.getContentType())) {
				synchronized (mentioned_pool) {
					mentioned_pool.put(item.getKey(), item);
					if ((mentioned_thread == null)
							|| (mentioned_thread.getCurrentStatus() == AsyncTask.Status.FINISHED)) {
						mentioned_thread = new ProcessUpdateQueueTask(context,
								NetworkGetUpdatesResponseHandler.handlers,
								DataStoreDefinition.Mentions.CONTENT_URI,
								mentioned_pool, this);
						mentioned_thread.execute();
					}
					try {
						mentioned_pool.notify();
					} catch (Exception ie) {
					}
				}
				return;
			}

			// Any content type other than private or mentioned, including null, lands in the
			// public pool.
			synchronized (public_pool) {
				public_pool.put(item.getKey(), item);
				if ((public_thread == null)
						|| (public_thread.getCurrentStatus() == AsyncTask.Status.FINISHED)) {
					public_thread = new ProcessUpdateQueueTask(context,
							NetworkGetUpdatesResponseHandler.handlers,
							DataStoreDefinition.Items.CONTENT_URI, public_pool,
							this);
					public_thread.execute();
				}
				try {
					public_pool.notify();
				} catch (Exception ie) {
				}
			}

		} catch (SQLiteConstraintException se) {
			if (Constant.DEBUG_MODE) {
				Log.d(TAG, "duplicate message : " + item.toString());
			}
			ProcessUpdateQueueTask.processItemUpdate(context, databaseUri,
					item, searchId);

		} catch (Exception ie) {
			Log.e(TAG, "error on item: " + item.toString(), ie);
		}
	}

	public void parsedStatuses(List<StatusVO> statuses) {
		this.statuses = statuses;
	}

	public List<StatusVO> getStatuses() {
		return statuses;
	}

	public void startParser(Object obj) {
		if (obj != null) {
			try {
				synchronized (handlers) {
					handlers.add(obj);
				}
			} catch (Exception ie) {
				Log.d(TAG, "startParser error", ie);
			}
		}
	}

	public void finishParser(Object obj) {
		if (obj != null) {
			try {
				synchronized (handlers) {
					handlers.remove(obj);
				}
			} catch (Exception ie) {
				Log.d(TAG, "finishParser error", ie);
			}
			// After removing itself, the parser broadcasts the finish intent only if no other
			// parser is registered and no queue task is still running.
			if (finishProcessing(null) && (context != null)) {
				context.sendBroadcast(new Intent(
						PokeService.INTENT_ACTION_POKE_FINISH));
			}
		}
	}

	/**
	 * Returns true only when the handlers list is empty and each of the three tasks, other than
	 * obj, is null or FINISHED; once the result turns false it stays false. Each checked pool also
	 * gets notifyAll so that a waiting task wakes and sees the new state. Example: handlers empty,
	 * obj is the running public task, mentioned task null, private task FINISHED gives true,
	 * because the caller's own task is skipped. Locks are taken in this order:
	 * COMPLETE_PROCESSING_LOCK, handlers, then the public, mentioned and private pools.
	 */
	public static boolean finishProcessing(Object obj) {
		boolean finishProc = true;
		synchronized (COMPLETE_PROCESSING_LOCK) {
			synchronized (handlers) {
				if (!finishProc || !handlers.isEmpty()) {
					finishProc = false;
				} else {
					finishProc = true;
				}
			}

			if (Constant.DEBUG_MODE) {
				Log.d(TAG, "poke_finish finishProcessing(" + finishProc
						+ ")1: " + obj);
			}
			if (obj != public_thread) {
				synchronized (public_pool) {
					try {
						if (Constant.DEBUG_MODE)
							Log.d(TAG, "poke_finish finishProcessing("
									+ (public_thread != null ? public_thread
											.getCurrentStatus() : null)
									+ ") 1.1: " + obj);
						if (!finishProc
								|| ((public_thread != null) && (public_thread
										.getCurrentStatus() != AsyncTask.Status.FINISHED))) {
							finishProc = false;
						} else {
							finishProc = true;
						}
						public_pool.notifyAll();
					} catch (Exception ie) {
					}
				}
			}
			if (Constant.DEBUG_MODE) {
				Log.d(TAG, "poke_finish finishProcessing(" + finishProc
						+ ") 2: " + obj);
			}
			if (obj != mentioned_thread) {
				synchronized (mentioned_pool) {
					try {
						if (Constant.DEBUG_MODE)
							Log.d(TAG, "poke_finish finishProcessing("
									+ (mentioned_thread != null ? mentioned_thread
											.getCurrentStatus() : null)
									+ ") 2.1: " + obj);
						if (!finishProc
								|| ((mentioned_thread != null) && (mentioned_thread
										.getCurrentStatus() != AsyncTask.Status.FINISHED))) {
							finishProc = false;
						} else {
							finishProc = true;
						}
						mentioned_pool.notifyAll();
					} catch (Exception ie) {
					}
				}
			}
			if (Constant.DEBUG_MODE) {
				Log.d(TAG, "poke_finish finishProcessing(" + finishProc
						+ ") 3: " + obj);
			}
			if (obj != private_thread) {
				synchronized (private_pool) {
					try {
						if (Constant.DEBUG_MODE)
							Log.d(TAG, "poke_finish finishProcessing("
									+ (private_thread != null ? private_thread
											.getCurrentStatus() : null)
									+ ") 3.1: " + obj);
						if (!finishProc
								|| ((private_thread != null) && (private_thread
										.getCurrentStatus() != AsyncTask.Status.FINISHED))) {
							finishProc = false;
						} else {
							finishProc = true;
						}
						private_pool.notifyAll();
					} catch (Exception ie) {
					}
				}
			}
			if (Constant.DEBUG_MODE) {
				Log.d(TAG, "poke_finish finishProcessing(" + finishProc
						+ ") 4: " + obj);
			}
			return finishProc;
		}
	}

	/**
	 * Callback from a queue task, which passes itself so that its own still-running status is not
	 * counted.
	 */
	@Override
	public boolean finishUpdateProcess(Object obj) {
		return finishProcessing(obj);
	}
}
