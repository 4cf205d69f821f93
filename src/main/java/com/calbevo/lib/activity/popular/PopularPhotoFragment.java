/*
 * Shows popular photos stored in a content provider, filtered on the reference column, and
 * refreshes that store from the network. A CursorLoader feeds the list adapter.
 * LocalMatrixListener, called by SSMatrixItemListView, runs the fetch: it deletes the matching
 * rows, requests RequestURI.POPULAR_PHOTOS, bulk-inserts the returned records and posts UI work
 * through a Handler. When it finishes, loadCallback re-queries the provider and swaps the new
 * cursor into the adapter, tracking it in queriedCursor. Tapping a row opens DetailViewActivity
 * with that row's record.
 */
package com.calbevo.lib.activity.popular;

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
import com.calbevo.lib.activity.contacts.detail.SSMatrixItemListView.MatrixOperationListener;
import com.calbevo.lib.activity.contacts.detail.SSMatrixItemListView.MatrixRefreshTrigger;
import com.calbevo.lib.activity.detail.DetailViewActivity;
import com.calbevo.lib.exception.CredentialsException;
import com.calbevo.lib.fragments.PullToRefreshListFragment;
import com.calbevo.lib.store.DataStoreDefinition.Items;
import com.calbevo.lib.store.DataStoreDefinition.PopularPhotoItems;
import com.calbevo.lib.vo.item.UpdateRecord;
import com.calbevo.lib.web.request.Arg;
import com.calbevo.lib.web.request.Request;
import com.calbevo.lib.web.request.RequestURI;
import com.calbevo.lib.web.request.Response;

import java.lang.ref.Reference;
import java.util.List;

public class PopularPhotoFragment extends PullToRefreshListFragment implements LoaderManager.LoaderCallbacks<Cursor>{

	private static final String TAG = PopularPhotoFragment.class.getSimpleName();
	private static final boolean verbose_log = false;

	protected SSMatrixItemListView mListView;
	protected String where = null;
	protected String where_id = null;
	/**
	 * Cursor opened directly by loadCallback rather than by the loader; it is the only kind of
	 * cursor this fragment closes itself.
	 */
	private Cursor queriedCursor = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// With this fixed id, where becomes reference='popular_photo', the filter shared by the
		// loader, the fetch's delete and the callback's re-query.
		where_id = "popular_photo";
		if(!TextUtils.isEmpty(where_id)){
			StringBuffer sb = new StringBuffer();
			sb.setLength(0);
			sb.append("reference");
			sb.append("='");
			sb.append(where_id);
			sb.append('\'');	
			where = sb.toString();
		}

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs after onCreate has built where, so onCreateLoader sees the finished filter.
		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View root = inflater.inflate(R.layout.popular_photos_list_view, null);
		boolean fromsave = false;

		// A restored instance sets fromsave, so the first load reuses rows already in the provider
		// instead of fetching.
		if(savedInstanceState!=null){
			fromsave = true;
		}

		mListView = (SSMatrixItemListView)root.findViewById(android.R.id.list);	
		mListView.disablePullToRefresh = true;
		mListView.setPullToRefreshEnabled(false);
		// The Handler is built on the thread running onCreateView, the main thread, so the toasts,
		// trigger calls and loadCursor that the listener posts run there.
		mListView.init(getActivity(),Items.projection(),new LocalMatrixListener(new Handler(), loadCallback, where_id, where, fromsave), R.layout.list_photo_layout);	

		return root;
	}



	@Override
	public void onSaveInstanceState(Bundle savedInstance) {
		super.onSaveInstanceState(savedInstance);

	}

	@Override
	public ListAdapter getListAdapter() {
		return mListView.getAdapter();
	}

	@Override
	public SSMatrixItemListView getRefreshListView() {
		return mListView;
	}	

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Wrapped so a failure while unregistering does not escape onDestroy.
		if(mListView!=null && mListView.getRefreshListener()!=null){
			try{
				mListView.getRefreshListener().unregister();
			}catch(Exception ie){;}
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		if(mListView!=null){
			try{
				mListView.onDestroyView();
			}catch(Exception ie){;}
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {

		CursorLoader loader = new CursorLoader(getActivity(),PopularPhotoItems.CONTENT_URI,PopularPhotoItems.projection,where,null,"created DESC");
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		SimpleCursorAdapter lAdapter = (SimpleCursorAdapter)mListView.getAdapter();
		// swapCursor returns the previous cursor without closing it. It is closed only if
		// loadCallback opened it, and queriedCursor is cleared so it is not closed twice.
		Cursor old = lAdapter.swapCursor(data);
		if(old!=null && old==queriedCursor){
			old.close();
			queriedCursor = null;
		}

		if(data!=null){
			// Ties the cursor to the provider URI so change notifications on that URI reach its
			// observers.
			data.setNotificationUri(getActivity().getContentResolver(), PopularPhotoItems.CONTENT_URI);
		}

	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		if(mListView!=null){
			SimpleCursorAdapter lAdapter = (SimpleCursorAdapter)mListView.getAdapter();

			if(lAdapter!=null){
				// Detaches the cursor before the loader closes it, so the adapter never reads a
				// closed cursor.
				lAdapter.swapCursor(null);
			}
		}
	}

	@Override
	public void onListItemClick(ListView parent, View view, final int position, long id) {
		try{

			// Any exception while reading the row or starting the activity is logged rather than
			// crashing the click.
			final Cursor cursor = (Cursor)mListView.getItemAtPosition(position);
			
			if(cursor!=null){
				final UpdateRecord rec = PopularPhotoItems.getUpdateRecord(cursor);		

				if(rec!=null){
					Intent intent = new Intent(getActivity(),DetailViewActivity.class);
					intent.putExtra("com.socialscope.detail.record", rec);
					startActivity(intent);
				}else{
					Log.w(TAG, "Record is null");
				}
			}

		}catch(Exception ie){
			Log.e(TAG,"invite activity onclick",ie);
		}
	}

	/**
	 * Implements the list view's load and refresh hooks. active lets the view stop work midway,
	 * processing and fromSaveState decide whether cached rows are reused, and trigger shows and
	 * hides the refresh indicator.
	 */
	protected static class LocalMatrixListener implements MatrixOperationListener{

		private boolean active = true;
		private boolean processing = false;
		private MatrixRefreshTrigger trigger = null;
		private Handler h = null;
		private boolean fromSaveState = false;
		private String where = null;
		private String where_id =null;
		private LoadingFinishCallback callback;

		public LocalMatrixListener(Handler _h, LoadingFinishCallback _callback, String _where_id, String _where, boolean _fromsave){
			h = _h;
			fromSaveState = _fromsave;
			callback = _callback;
			where = _where;
			where_id = _where_id;
		}

		@Override
		public void setRefreshTrigger(MatrixRefreshTrigger _trigger) {
			trigger = _trigger;
		}

		@Override
		public void setActive(boolean _active) {
			this.active = _active;
		}

		public boolean isActive(){
			return active;
		}

		@Override
		public void load(final Reference<Context> context,final Cursor cursor) throws CredentialsException {			
			process(context);
			// The saved-state flag only affects the first load, so it is cleared after every load.
			fromSaveState =false;
		}

		@Override
		public void loadMore(Reference<Context> context, Cursor cursor) throws CredentialsException {
			// no load more required
		}

		@Override
		public void refresh(Reference<Context> context, Cursor cursor)throws CredentialsException {
			process(context);
		}

		/**
		 * Shared by load and refresh. context.get() is used without a null check. Each isActive
		 * check is an exit point, so a deactivated listener stops before the next provider write,
		 * request or posted UI call.
		 */
		private void process(final Reference<Context> context) {

			if(context==null){
				throw new NullPointerException("Context is null");
			}

			if(!isActive()){
				return ;
			}

			// While a fetch is running, or after a restore, stored rows are shown if any exist.
			// Example: restored with 20 cached rows, loadCursor is posted and no request is made.
			// With no rows the code falls through to a fetch.
			if(processing || fromSaveState){
				if(Constant.DEBUG_MODE) Log.d(TAG,"not querying: "+processing+"|"+fromSaveState);
				fromSaveState = false;

				if(!isActive()){
					return ;
				}

				Cursor c = context.get().getContentResolver().query(PopularPhotoItems.CONTENT_URI,PopularPhotoItems.projection,where,null,null);

				if(c!=null && c.getCount() > 0){
					try{
						c.close();
					}catch(Exception e){;}

					if(callback!=null){
						h.post(new Runnable(){
							@Override
							public void run() {
								callback.loadCursor();
							}
						});						
					}
					return ;
				}

				if(c!=null){
					try{
						c.close();
					}catch(Exception e){;}
				}
			}

			if(!isActive()){
				return ;
			}

			fromSaveState = false;			
			processing = true;

			if(trigger!=null){
				h.post(new Runnable(){
					@Override
					public void run() {
						trigger.startRefresh();
					}
				});
			}

			if(!isActive()){
				return ;
			}

			// Old rows for this filter are removed before the request, so the list is rebuilt from
			// the response alone.
			int count = context.get().getContentResolver().delete(PopularPhotoItems.CONTENT_URI, where, null);
			Log.d(TAG,"Deleted the following count: " + count);
			Response response = null;

			if(!isActive()){
				return ;
			}


			Response.SocialScopeError error = null;
			String message = null;


			try {
				Arg[] request_args = null;
				Request req = Request.get(context.get(), RequestURI.POPULAR_PHOTOS, request_args ,null,null,null);


				response = req.execute(((CalbeVoApplication)context.get().getApplicationContext()).getConnection());
				if(!isActive()){
					return ;
				}

				error = response.getException();

				// A response error is only logged with no toast, and the flow still posts
				// loadCursor below.
				if(error!=null){
					Log.d(TAG,"error: "+error.getCode()+"|"+error.getMessage());	
				}else {

					int i = 0;
					if(response.getContent("com.calbevo.lib.web.request.KEY_PAYLOAD")!=null){
						List<UpdateRecord> list = (List<UpdateRecord>)response.getContent("com.calbevo.lib.web.request.KEY_PAYLOAD");
						// Sized to the whole payload; records fill the slots in order.
						ContentValues[] values = new ContentValues[list.size()];

						for(UpdateRecord item : list){
							if(isActive()){
								try{
									Log.i(TAG,"whatsnew item: "+item.toString());
									// the slot is consumed even if conversion fails
									int index = i++;
									ContentValues values2 = PopularPhotoItems.getContentValues(item,this.where_id);
									values[index] = values2;
								}catch(Exception ie){
									Log.e(TAG,"whatnew error",ie);
								}

							}else{
								return ;
							}
						}
						try{

							if(!isActive()){
								return ;
							}

							// An empty payload skips bulkInsert, which leaves no rows for this
							// filter after the earlier delete.
							if(values.length > 0){
								context.get().getContentResolver().bulkInsert(PopularPhotoItems.CONTENT_URI, values);								
							}
						}catch(Exception ie){
						}

					}
				}
			}catch (Exception e) {
				// Only an exception during the request or its handling sets message, which leads
				// to the long toast below.
				message = context.get().getString(R.string.error_general);
			}

			if(!isActive()){
				return ;
			}

			if(!TextUtils.isEmpty(message)){
				final String message_text = message;
				h.post(new Runnable(){
					@Override
					public void run() {
						Toast toast = Toast.makeText(context.get(),message_text, Toast.LENGTH_LONG);
						toast.show();
					}
				});		
			}

			if(!isActive()){
				return ;
			}


			// Reached after both success and failure, so the list is re-queried either way;
			// stopLoading then clears processing and hides the indicator.
			if(callback!=null){
				h.post(new Runnable(){
					@Override
					public void run() {
						callback.loadCursor();
					}
				});						
			}

			stopLoading();		
		}

		protected void stopLoading() {
			processing=false;
			if(trigger!=null){
				h.post(new Runnable(){
					@Override
					public void run() {
						trigger.stopRefresh();
					}
				});
			}	
		}

		/**
		 * Implemented by the fragment to re-query the provider once the listener finishes.
		 */
		public interface LoadingFinishCallback{

			public boolean isActive();

			public void loadCursor();

		}
	}

	/**
	 * Its methods are always posted through the listener's Handler; isActive here always returns
	 * true.
	 */
	private LocalMatrixListener.LoadingFinishCallback loadCallback  = new LocalMatrixListener.LoadingFinishCallback(){

		@Override
		public boolean isActive() {
			return true;
		}

		@Override
		public void loadCursor() {
			if(getActivity()!=null){
				Log.d("WhatsnewItems","whatsnew contentvalues where: "+where);
				Cursor cursor = getActivity().getContentResolver().query(PopularPhotoItems.CONTENT_URI,PopularPhotoItems.projection,where,null,"created DESC");
				SimpleCursorAdapter lAdapter = (SimpleCursorAdapter)mListView.getAdapter();
				Cursor old = lAdapter.swapCursor(cursor);
				// Only a cursor this callback opened earlier is closed; a loader-owned cursor is
				// left to the loader.
				if(old!=null && old==queriedCursor){
					old.close();
				}
				queriedCursor = cursor;

				if(cursor!=null){
					cursor.setNotificationUri(getActivity().getContentResolver(), PopularPhotoItems.CONTENT_URI);				
				}				
			}
		}
	};

}
