/*
 * Shows a reply chain as a list: the starting record, then each record it replies to, fetched one
 * link at a time with a show-detail request. onCreate sets up the back gesture, the optional ad
 * container and the nav arrow. It then reads the starting record from the extras and gives the
 * list view a MatrixOperationListener whose load method does the fetching. load adds rows to the
 * MatrixCursor through Handler h, so rows are appended on the main thread while the request loop
 * runs on whatever thread the list view calls load from. item_objects maps each added record's key
 * to the record itself, so a tap can pass the full record on to DetailViewActivity. The ad
 * container is driven by the activity's lifecycle callbacks.
 */
package com.calbevo.lib.activity.detail;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.gesture.GestureOverlayView;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.calbevo.lib.CalbeVoApplication;
import com.calbevo.lib.Constant;
import com.calbevo.lib.R;
import com.calbevo.lib.activity.contacts.detail.SSMatrixItemListView;
import com.calbevo.lib.exception.CredentialsException;
import com.calbevo.lib.listener.BackGestureListener;
import com.calbevo.lib.store.DataStoreDefinition;
import com.calbevo.lib.util.SSAdContainer;
import com.calbevo.lib.vo.item.UpdateRecord;
import com.calbevo.lib.web.request.Arg;
import com.calbevo.lib.web.request.Request;
import com.calbevo.lib.web.request.RequestURI;
import com.calbevo.lib.web.request.Response;
import com.google.android.apps.analytics.easytracking.TrackedActivity;

import java.lang.ref.Reference;
import java.util.Hashtable;
import java.util.List;

public class InReplyToChainActivity extends TrackedActivity {
	
	private static final boolean verbose_log = false;
	private static final String TAG = InReplyToChainActivity.class.getSimpleName();
	
	public static final String KEY_RECORD = "RECORD";
	
	SSMatrixItemListView mListView;
	
	UpdateRecord record;
	
	/**
	 * Created while the activity is being constructed, on the main thread, so every Runnable
	 * posted to it runs there.
	 */
	Handler h = new Handler();
	
	/** Records shown in the list, keyed by mid */
	Hashtable<String,Object> item_objects = new Hashtable<String,Object>();

	private BackGestureListener mBackGestureListener = null;
	protected SSAdContainer mAdContainer = null;

	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.in_reply_to_chain_list_view);
		
		GestureOverlayView gestureLayer = (GestureOverlayView) findViewById(R.id.gesture_overlay);
		if (gestureLayer != null)
		{
			mBackGestureListener = new BackGestureListener(this, gestureLayer);
			gestureLayer.addOnGesturePerformedListener(mBackGestureListener);
		}

		// set up native ad
		ViewGroup adHolder = (ViewGroup) findViewById(R.id.ad_container);
		// The null check keeps a single container even if onCreate reaches this point with one
		// already set.
		if (adHolder != null && mAdContainer == null) {
			mAdContainer = new SSAdContainer(this, adHolder);
		}
		
		// nav arrow layout
		{
			View v = findViewById(R.id.ss_nav_arrow);
			if (v != null)
				v.setVisibility(View.VISIBLE);

			ImageView nav_icon = (ImageView) findViewById(R.id.ss_nav_icon);
			if (nav_icon != null) {
				nav_icon.setVisibility(View.VISIBLE);
				nav_icon.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onBackPressed();
					}
				});
			}
		}
				
	    Bundle b = this.getIntent().getExtras();
	    // record stays null if there are no extras or if the KEY_RECORD value is not an
	    // UpdateRecord.
	    if (b != null) {
	        Object obj = b.get(KEY_RECORD);
	        if (obj instanceof UpdateRecord)
	            this.record = (UpdateRecord)obj;
	    }
		
		SSMatrixItemListView.MatrixOperationListener ops = new SSMatrixItemListView.MatrixOperationListener() {
			// The list view can switch this flag off. Every step below re-checks it, so loading
			// stops at the next check once it is false.
			private boolean active = true;
			
			private SSMatrixItemListView.MatrixRefreshTrigger trigger = null;
			
			@Override
			public void setRefreshTrigger(SSMatrixItemListView.MatrixRefreshTrigger _trigger) {
				trigger = _trigger;
			}
			
			@Override
			public void setActive(boolean _active) {
				active = _active;
			}
			public boolean isActive() {
				return active;
			}
			
			@Override
			public void load(Reference<Context> context,
					final Cursor cursor) throws CredentialsException {
				if (Constant.DEBUG_MODE)
		        	Log.d(TAG, "I should be loading data from the server now.");
				
				// Fails fast with a message rather than failing later inside the request or cursor
				// code.
				if (context == null)
		        	throw new NullPointerException("Context is null");
		       	if (cursor == null)
			       	throw new NullPointerException("Cursor is null");
				
				if (!isActive())
					return;
				if (trigger != null)
					trigger.startRefresh();
				if (!isActive())
					return;
				
				// The starting record is posted as the first row. Because it is posted, it is only
				// added once the main thread runs the Runnable, which may be after the fetch loop
				// has begun.
				h.post(new Runnable() {
					@Override
					public void run() {
						try {
			       		    ((MatrixCursor)cursor).addRow(DataStoreDefinition.Items.getContentObjectValues(record));
			       		    
			       		    item_objects.put(record.getKey(), record);
			       		} catch (Exception ie) {
			       			Log.e(TAG, "MatrixCursor item getContentObjectValues fail", ie);
			       		}
					}
				});
		       
		       // follow the in-reply-to chain; give up after three failed fetches
		       if (!isActive())
					return;
		       UpdateRecord rec = record;
		       // Counts failed fetches in total, not in a row, because a success never resets the
		       // count. For example, fail, success, fail, fail goes 3 → 2, then stays 2, then 1,
		       // then 0, and the loop stops. After a failure rec is unchanged, so the same mid is
		       // requested again.
		       int trycount = 3;
		       // The chain ends normally at a record with no in-reply-to reference or with a null
		       // mid.
		       while (rec != null && rec.getInReplyTo() != null && rec.getInReplyTo().getMid() != null) {
					if (!isActive())
						return;
					
			       	// perform a show detail
					Arg[] content = new Arg[] {
							new Arg("id", rec.getInReplyTo().getMid()),
							null,
						};
					
					if (!isActive())
						return;
					
					// Each request runs on the calling thread, using the connection held by the
					// application object.
					Request req = Request.get(context.get(), RequestURI.SHOW_DETAIL, content, null, null, null);
					Response response = req.execute(((CalbeVoApplication)context.get().getApplicationContext()).getConnection());
					
					if (!isActive())
						return;
			        
			        Response.SocialScopeError error = response.getException();
			        List<UpdateRecord> update = (List<UpdateRecord>)response.getContent("com.calbevo.lib.web.request.KEY_PAYLOAD");
			        
			        if (error == null && update != null && !update.isEmpty()) {
	
			        	// Only the first record in the response becomes the next link to follow,
			        	// but the whole list is posted to be added as rows.
			        	rec = update.get(0);
				       	// then add the result to the list on the UI thread
				       	h.post(new ProcessResponseRunnable(update, cursor));
			        } else
			        	if (--trycount <= 0)
			        		break;
				}
		       
		       // The refresh indicator is stopped only while still active, matching the
		       // startRefresh call made under the same condition.
		       if (isActive() && trigger != null)
		    	   trigger.stopRefresh();
			}

			@Override
			public void loadMore(Reference<Context> context, final Cursor cursor)
					throws CredentialsException {
				
			}

			@Override
			public void refresh(Reference<Context> context, final Cursor cursor)
					throws CredentialsException {
				
			}
			
			// Carries one response's records and the target cursor over to the main thread.
			class ProcessResponseRunnable implements Runnable {
		    	List<UpdateRecord> updates;
		    	Cursor cursor;
		    	public ProcessResponseRunnable(List<UpdateRecord> updates, Cursor cursor) {
		    		this.updates = updates;
		    		this.cursor = cursor;
		    	}
				@Override
				public void run() {
					// Checks before and after adding the rows, so neither the rows nor the adapter
					// refresh happen once loading has been switched off.
					if (isActive()) {
						processResponse(updates, cursor);
				       	if (isActive())
				       		mListView.adapter.notifyDataSetChanged();
					}
				}
				
				/**
				 * Returns the last record it handled. It returns null for a null cursor, an empty
				 * or null list, or when deactivated partway through.
				 */
				private UpdateRecord processResponse(List<UpdateRecord> records, Cursor cursor) {
			        
			        if (cursor == null)
			        	return null;
			        
			       	if (records == null || records.isEmpty())
			       		return null;
			       	
			       	if (Constant.DEBUG_MODE)
			       		Log.d(TAG, "Matric cursor started with: " + cursor.getCount());
			        UpdateRecord r = null;
			        
			        if (!isActive())
						return null;
			       	
			       	for (int i = 0; i<records.size(); ++i){
			       		if (!isActive())
							return null;
			       		
			       		// store for later
			       		r = records.get(i);
			       			
			       		// A row that fails to convert or add is logged and skipped, and the
			       		// remaining records are still processed.
			       		try {
			       		    ((MatrixCursor)cursor).addRow(DataStoreDefinition.Items.getContentObjectValues(r));
			       		    
			       		    item_objects.put(r.getKey(), r);
			       		} catch (Exception ie) {
			       			Log.e(TAG, "MatrixCursor item getContentObjectValues fail", ie);
			       		}
			       	}
			       	
			       	if (Constant.DEBUG_MODE)
			       		Log.d(TAG, "Matric cursor now has: " + cursor.getCount());
			       	
			       	return r;
				}
			}
		};
		
		// create list view
		mListView = (SSMatrixItemListView) findViewById(android.R.id.list);
    	// Sets both the field and the setter, so pull to refresh is off whichever of the two the
    	// list view checks.
    	mListView.disablePullToRefresh = true;
    	mListView.setPullToRefreshEnabled(false);
		{
			mListView.setOnItemClickListener(click);
		}
		
		// initialize list view and force an update
		mListView.init(this, ops);
	}
	
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	private AdapterView.OnItemClickListener click = new AdapterView.OnItemClickListener() 
	{
        @Override
    	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	       	// Items respond to a click only when the parent's vertical scroll offset is not
	       	// negative.
	       	if (parent.getScrollY() >= 0) {
	       		if (Constant.DEBUG_MODE)
		      		Log.d(TAG, "onItemClick new item selected: " + position + "|" + view);
	       		
	       		try {
	       			Cursor cursor = (Cursor)parent.getItemAtPosition(position);
	       			if (cursor != null) {
	       				// The record is looked up by the row's mid value. It is found only if that
	       				// value matches the key the record was stored under in item_objects.
	       				int midIdx = cursor.getColumnIndex("mid");
	       				String mid = cursor.getString(midIdx);
	       				
	       				Intent intent = new Intent(InReplyToChainActivity.this, DetailViewActivity.class);
	       				// NEW_TASK is set on the intent before it is started from this activity.
	       				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

	       				UpdateRecord rec = (UpdateRecord) item_objects.get(mid);
	       				intent.putExtra("com.socialscope.detail.record", rec);

	       				// pass the author details shown in the list row
	       				try {
	       					// If a column is missing, getColumnIndex returns -1 and getString then
	       					// throws. The remaining extras are skipped, but the detail view still
	       					// opens.
	       					String photo   = cursor.getString(cursor.getColumnIndex("profile_pic_url"));
	       					String username = cursor.getString(cursor.getColumnIndex("from_username"));
	       					String name = cursor.getString(cursor.getColumnIndex("from_name"));
	       					String network = cursor.getString(cursor.getColumnIndex("network"));
	       					intent.putExtra("KEY_TEMP_PIC_URL", photo);
	       					intent.putExtra("KEY_TEMP_USERNAME", username);
	       					intent.putExtra("KEY_TEMP_NAME", name);
	       					intent.putExtra("KEY_TEMP_NETWORK", network);
	       				} catch (Exception e) {
	       					// ignore for now
	       				}

	       				startActivity(intent);
	       			}
	       		} catch (Exception ie) {
	       			// Any failure in reading the row or starting the activity is logged, and
	       			// nothing opens.
	       			Log.e(TAG, "Could not open detail view - " + ie.toString());
	       		}
	      	}
      	}
    };
    
    @Override
	protected void onResume() {
		super.onResume();

		// Each lifecycle callback below forwards to the ad container only when one was created in
		// onCreate.
		if (mAdContainer != null) {
			mAdContainer.resume();
		}
	}

	/**
	 * This should be called when the Activity is paused.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		if (mAdContainer != null) {
			mAdContainer.pause();
		}
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mAdContainer != null) {
			mAdContainer.destroy();
			// Cleared after destroy so that any later callback finds no container and skips it.
			mAdContainer = null;
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		if (mAdContainer != null) {
			mAdContainer.start();
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		if (mAdContainer != null) {
			mAdContainer.stop();
		}
	}
}
