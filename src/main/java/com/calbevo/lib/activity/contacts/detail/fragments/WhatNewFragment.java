/*
 * Shows "what's new" update records for the contacts passed in the fragment arguments, cached in a
 * content provider table. onCreate turns the contacts' uids into a reference value and a
 * "reference='…'" selection, which both the CursorLoader and LocalMatrixListener use. The
 * listener's process method reuses cached rows younger than three minutes. Otherwise it posts the
 * contacts to the server, replaces the cached rows for that reference, and notifies observers.
 * Results come back through Handler posts to loadCallback, which swaps the adapter's cursor;
 * mQueriedCursor tracks the cursor opened there so that only that cursor is closed when it is
 * replaced.
 */
package com.calbevo.lib.activity.contacts.detail.fragments;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.calbevo.lib.CalbeVoApplication;
import com.calbevo.lib.Constant;
import com.calbevo.lib.R;
import com.calbevo.lib.activity.contacts.detail.SSMatrixItemListView;
import com.calbevo.lib.activity.detail.DetailViewActivity;
import com.calbevo.lib.enumerations.NetworkType;
import com.calbevo.lib.exception.CredentialsException;
import com.calbevo.lib.fragments.PullToRefreshListFragment;
import com.calbevo.lib.image.urlimage.UrlImageViewHelper;
import com.calbevo.lib.store.DataStoreDefinition;
import com.calbevo.lib.util.SocialScopePreferences;
import com.calbevo.lib.util.Utilities;
import com.calbevo.lib.vo.contacts.ContactRecord;
import com.calbevo.lib.vo.item.UpdateRecord;
import com.calbevo.lib.web.request.Arg;
import com.calbevo.lib.web.request.Request;
import com.calbevo.lib.web.request.RequestURI;
import com.calbevo.lib.web.request.Response;

import java.lang.ref.Reference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class WhatNewFragment extends PullToRefreshListFragment implements LoaderManager.LoaderCallbacks<Cursor>{
	private static final String TAG = WhatNewFragment.class.getSimpleName();
	private static final boolean verbose_log = false;
	/**
	 * Argument key whose value must be a serializable ArrayList of ContactRecord.
	 */
	public static final String KEY_CONTACTS = "com.calbevo.lib.frag.whatsnew.contacts";
	
	protected SSMatrixItemListView mListView;
	/**
	 * SQL selection on the reference column; it stays null when there are no arguments or no
	 * contacts, and a null selection is then passed to every query, delete and the loader.
	 */
	protected String where = null;
	/**
	 * Reference value that is written into each inserted row so that `where` can select it again.
	 */
	protected String where_id = null;
	protected ArrayList<ContactRecord> contacts = null;

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		final Bundle args = getArguments();
		if (args != null){
			this.contacts = (ArrayList<ContactRecord>) args.getSerializable(WhatNewFragment.KEY_CONTACTS);

			// build query to use to get results
			final StringBuffer sb = new StringBuffer();
			// Joins the uids with '_', so uids 12 and 34 give "12_34". Order matters: "34_12"
			// hashes to a different reference.
			if (this.contacts != null && !this.contacts.isEmpty()){
				for (ContactRecord rec : this.contacts){
					if (!TextUtils.isEmpty(sb)){
						sb.append('_');
					}
					sb.append(rec.uid);
				}
				
				if (!TextUtils.isEmpty(sb)){
					// The reference comes from the joined string's hashCode, so the same contacts
					// in the same order always map to the same cached rows.
					final String reference = DataStoreDefinition.WhatsNewItems.getWhereReference(String.valueOf(sb.toString().hashCode()));
					this.where_id = reference;
					sb.setLength(0);
					sb.append("reference");
					sb.append("='");
					sb.append(reference);
					sb.append('\'');
					
					this.where = sb.toString();
				}
			} 
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
		
		// Loader id 0; onCreateLoader reads this.where, which onCreate must have set before this
		// point.
		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		View result = inflater.inflate(R.layout.contact_profile_list_view, null);

		// True when the fragment is recreated from saved state; it is handed to the listener as
		// its initial fromSaveState.
		boolean fromsave = (savedInstanceState == null) ? false : true;

		mListView = (SSMatrixItemListView) result.findViewById(android.R.id.list);
		// Pull-to-refresh stays off, and refresh is disabled until onLoadFinished re-enables it
		// once the first cursor arrives.
		mListView.disablePullToRefresh = true;
		mListView.setPullToRefreshEnabled(false);
		mListView.setRefreshEnabled(false);
		// The Handler is created here on the UI thread, so every Runnable the listener posts runs
		// there.
		mListView.init(this.getActivity(), new LocalMatrixListener(new Handler(), loadCallback, this.contacts, this.where_id, this.where, fromsave));

		return result;
	}

	@Override
	public void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
	}

	@Override
	public ListAdapter getListAdapter(){
		return mListView.getAdapter();
	}

	@Override
	public SSMatrixItemListView getRefreshListView(){
		return mListView;
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
		// Failures while unregistering are ignored so that teardown always completes.
		if (mListView != null && mListView.getRefreshListener() != null){
			try {
				mListView.getRefreshListener().unregister();
			} catch (Exception e){
			}
		}
	}

	@Override
	public void onDestroyView(){
		super.onDestroyView();
		try {
			if (mListView != null){
				mListView.onDestroyView();
			}
		} catch (Exception e){
		}
	}
	
	protected static class LocalMatrixListener implements SSMatrixItemListView.MatrixOperationListener{
		/**
		 * Three minutes: 1000 * 60 * 3 = 180000 ms.
		 */
		protected static final long mMaxStaleMilliseconds = 1000 * 60 * 3;

		/**
		 * Set while a server request is under way and cleared by stopLoading; it is read only in a
		 * debug log.
		 */
		private boolean processing = false;
		private SSMatrixItemListView.MatrixRefreshTrigger trigger = null;
		private Handler h = null;
		private boolean fromSaveState = false;
		private LoadingFinishCallback callback;
		private String where;
		private String where_id;
		/**
		 * Defaults to true. Every stage of process rechecks it, so setActive(false) abandons the
		 * work at the next check without posting further callbacks.
		 */
		private boolean active = true;
		protected List<ContactRecord> contacts = null;

		public interface LoadingFinishCallback{
			public void loadCursor();
			public boolean isActive();
		}

		public LocalMatrixListener(Handler _h, LoadingFinishCallback _callback, List<ContactRecord> _contacts, String _where_id, String _where, boolean _fromsave){
			this.h = _h;
			this.fromSaveState = _fromsave;
			this.callback = _callback;
			this.where = _where;
			this.where_id = _where_id;
			this.contacts = _contacts;
		}

		@Override
		public void setRefreshTrigger(SSMatrixItemListView.MatrixRefreshTrigger _trigger){
			this.trigger = _trigger;
		}

		@Override
		public void setActive(boolean _active){
			this.active = _active;
		}
		
		public boolean isActive(){
			return this.active;
		}

		@Override
		public void load(final Reference<Context> context, Cursor cursor) throws CredentialsException{
			process(context);
			this.fromSaveState = false;
		}

		@Override
		public void loadMore(final Reference<Context> context, Cursor cursor) throws CredentialsException{
			// do nothing
		}

		@Override
		public void refresh(final Reference<Context> context, Cursor cursor) throws CredentialsException{
			process(context);
		}

		/**
		 * Runs on the caller's thread and blocks on a query, a network request and database
		 * writes. Only its posted Runnables touch the UI.
		 */
		private void process(final Reference<Context> context){
			if (context == null)
				throw new NullPointerException("Context is null");

			if (isActive()){
				if (Constant.DEBUG_MODE) Log.d(TAG, "not querying: " + processing + "|" + fromSaveState);

				this.fromSaveState = false;
				
				if (isActive()){
					// query and check the first result and see if we are within a 3 min cache, if yes, don't retrieve new
					// data
					Log.d(TAG, "In fromSave process, where is: " + where);
					// This query is unsorted and only the first row's inserted timestamp is read,
					// so the freshness test depends on whichever row the provider returns first.
					final Cursor cursor = context.get().getContentResolver().query(DataStoreDefinition.WhatsNewItems.CONTENT_URI,
							DataStoreDefinition.WhatsNewItems.projection, where, null, null);
					int resultCount = 0;
					if (cursor != null && cursor.getCount() > 0){
						resultCount = cursor.getCount();
						boolean useExisting = false;
						try {
							cursor.moveToFirst();
							// Without an "inserted" column, useExisting stays false, which forces a
							// server request.
							final int pos = cursor.getColumnIndex("inserted");
							if (pos != -1){
								try {
									final long inserted = cursor.getLong(pos);
									// Example: rows inserted at t are reused until now reaches t +
									// 180000; one millisecond later a server request is made.
									if (inserted + mMaxStaleMilliseconds >= System.currentTimeMillis()){
										useExisting = true;
									}
								} catch (Exception e){
								}
							}
							cursor.close();
						} catch (Exception e){
						}
						if (useExisting){
							// don't need to make new request
							if (callback != null){
								this.h.post(new Runnable(){

									@Override
									public void run(){
										callback.loadCursor();
									}

								});
							}
							
							// Returning here skips startRefresh and stopLoading, so the refresh
							// indicator is never shown for cached data.
							return;
						}
					} else if (cursor != null) {
						try {
							cursor.close();
						} catch (Exception e){}
					} else {
						Log.d(TAG, "In fromSave process, cursor was null");
					}
					Log.d(TAG, "In fromSave process, query result count was: " + resultCount);

					if (isActive()){
						this.fromSaveState = false;
						this.processing = true;
						if (this.trigger != null){
							this.h.post(new Runnable(){

								@Override
								public void run(){
									trigger.startRefresh();
								}

							});
						}
						
						if (isActive()){
							Log.d(TAG, "Not using cached data. Requesting from server...");

							if (isActive()){
								String msg = null;
								try {
	
									int pos = 0;
									// Three fixed args plus one per contact. A null contacts list
									// throws here, and the outer catch turns that into the general
									// error toast.
									Arg[] content = new Arg[3 + this.contacts.size()];
									
									content[pos++] = new Arg("client", "Android");
									content[pos++] = new Arg("src", "init");
									content[pos++] = new Arg("mct", "90");
									
									for (int i = 0; i < this.contacts.size(); i++){
										final NetworkType nt = SocialScopePreferences.getInstance().getNetwork(this.contacts.get(i)._network);
										// Contacts whose network cannot be resolved are not sent.
										if (nt != null){
											content[pos++] = new Arg(nt.getName(), this.contacts.get(i));
										}
									}
									
									if (!isActive()){
										return;
									}
									
									final Request req = Request.post(context.get(), RequestURI.USER_UPDATES, content, null, null, null, null);
									// Executes synchronously over the application's shared
									// connection.
									final Response response = req.execute(((CalbeVoApplication) context.get().getApplicationContext()).getConnection());
									
									if (!isActive()){
										return;
									}
				
									final Response.SocialScopeError e = response.getException();
									// A server error is only logged: no toast is shown, but
									// loadCursor and stopLoading still run below.
									if (e != null){
										Log.d(TAG, "error: " + e.getCode() + "|" + e.getMessage());
									} else if (response.getContent("com.calbevo.lib.web.request.KEY_PAYLOAD") != null) {
										// return WhatsNew records and insert into database
										final List<UpdateRecord> records = (List<UpdateRecord>) response.getContent("com.calbevo.lib.web.request.KEY_PAYLOAD");
										// Sized for every record, but items whose conversion
										// throws are skipped. nValue counts the filled slots, and
										// Arrays.copyOf trims the array to them before insert.
										final ContentValues[] values = new ContentValues[records.size()];
										int nValue = 0;
										for (UpdateRecord item : records){
											if (isActive()){
												try {
													final ContentValues iValue = DataStoreDefinition.WhatsNewItems.getContentValues(item, where_id);
													
													// cache any images to local cache
													if (iValue.containsKey("attch1_img")){
														final String url = iValue.getAsString("attch1_img");
														if (url != null && !TextUtils.isEmpty(url)){
															// Image prefetching is skipped while 150 or more
															// prefetches are already queued.
															if (UrlImageViewHelper.numQueuedPrefetches() < 150){
																UrlImageViewHelper.loadUrlDrawable((String) Utilities.buildImageDownloadUri(url, Utilities.ResizeType.stream), 2);
															}
														}
													}
													
													values[nValue++] = iValue;
												} catch (Exception ie){
													Log.e(TAG, "whatnew error", ie);
												}
											} else {
												return;
											}
										}
										if (isActive()){
											try {
												// delete the cached records for these contacts
												context.get().getContentResolver().delete(DataStoreDefinition.WhatsNewItems.CONTENT_URI, where, null);
												if (nValue > 0){
													context.get().getContentResolver().bulkInsert(DataStoreDefinition.WhatsNewItems.CONTENT_URI, Arrays.copyOf(values, nValue));
												}
												// The notification lets cursors registered on this
												// URI, including the loader's, reload.
												context.get().getContentResolver().notifyChange(DataStoreDefinition.WhatsNewItems.CONTENT_URI, null);
											} catch (Exception ie){
											}
										} else {
											return;
										}
									}
								} catch (Exception e){
									// Any exception during the request or its handling becomes the
									// generic error string shown in a toast.
									msg = context.get().getString(R.string.error_general);
								}
								
								if (isActive()){
									if (!TextUtils.isEmpty(msg)){
										final String message_text = msg;
										// The toast, loadCursor and stopLoading are posted in that
										// order to the same Handler, so they run on the UI thread
										// in sequence.
										this.h.post(new Runnable(){
			
											@Override
											public void run(){
												Toast toast = Toast.makeText(context.get(), message_text, Toast.LENGTH_LONG);
												toast.show();
											}
			
										});
									}
									if (isActive()){
										if (callback != null){
											this.h.post(new Runnable(){
			
												@Override
												public void run(){
													callback.loadCursor();
												}
			
											});
										}
				
										if (isActive()){
											stopLoading();
										}
									}
								}
							}
						}
					}
				}
			}
		}

		/**
		 * Clears the processing flag and posts stopRefresh to the UI thread so it pairs with the
		 * earlier startRefresh.
		 */
		protected void stopLoading(){
			this.processing = false;
			if (this.trigger != null){
				this.h.post(new Runnable(){

					@Override
					public void run(){
						trigger.stopRefresh();
					}

				});
			}
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args){
		CursorLoader cursorLoader = new CursorLoader(this.getActivity(),
				DataStoreDefinition.WhatsNewItems.CONTENT_URI, DataStoreDefinition.WhatsNewItems.projection, this.where, null, "created DESC");
		return cursorLoader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data){
		if (mListView != null){
			mListView.setRefreshEnabled(true);
			
			final SimpleCursorAdapter lAdapter = (SimpleCursorAdapter) this.mListView.getAdapter();
			final Cursor old = lAdapter.swapCursor(data);
			// Only the cursor that loadCursor opened is closed here. A cursor the loader delivered
			// is left for the loader to manage.
			if (old != null && old == mQueriedCursor){
				old.close();
				mQueriedCursor = null;
			}

			if (data != null){
				// Registers the cursor for change notifications on the table URI, so the
				// notifyChange in process reaches it.
				data.setNotificationUri(this.getActivity().getContentResolver(), DataStoreDefinition.WhatsNewItems.CONTENT_URI);
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader){
		
	}

	@Override
	public void onListItemClick(ListView parent, View view, int position, long id){
		try {
			// The adapter's item is its cursor moved to this row, which getUpdateRecord reads.
			final Cursor cursor = (Cursor) mListView.getItemAtPosition(position);
			if (cursor != null){
				final UpdateRecord rec = DataStoreDefinition.WhatsNewItems.getUpdateRecord(cursor);
				if (rec != null){
					final Intent intent = new Intent(getActivity(), DetailViewActivity.class);
					intent.putExtra("com.socialscope.detail.record", rec);
					startActivity(intent);
				} else {
					Log.w(TAG, "Record is null");
				}
			}
		} catch (Exception ie){
			Log.e(TAG, "invite activity onclick", ie);
		}
	}
	
	/**
	 * The cursor most recently opened by loadCallback.loadCursor, and so owned by this fragment
	 * rather than the loader.
	 */
	private Cursor mQueriedCursor = null;

	private LocalMatrixListener.LoadingFinishCallback loadCallback = new LocalMatrixListener.LoadingFinishCallback(){
		@Override
		public boolean isActive(){
			// Always reports true, so the listener never consults this callback to stop.
			return true;
		}

		@Override
		public void loadCursor(){
			if (getActivity() != null){
				Log.d(TAG, "In loadCursor, where is: " + where);
				// Bypasses the loader with a direct query; the previous cursor is closed only if
				// this fragment opened it and it is not the same object as the new one.
				Cursor c = getActivity().getContentResolver().query(DataStoreDefinition.WhatsNewItems.CONTENT_URI,
						DataStoreDefinition.WhatsNewItems.projection, where, null, "created DESC");
				final SimpleCursorAdapter lAdapter = (SimpleCursorAdapter) WhatNewFragment.this.mListView.getAdapter();
				final Cursor old = lAdapter.swapCursor(c);
				if (old != null && old != c && old == mQueriedCursor){
					old.close();
				}
				mQueriedCursor = c;
				lAdapter.notifyDataSetChanged();
				if (c != null){
					c.setNotificationUri(getActivity().getContentResolver(), DataStoreDefinition.WhatsNewItems.CONTENT_URI);
				}
			}
		}
    };
}
