/*
 * Fetches a contact's favorites list from the server with the TWITTER_USER_FAVORITES request and
 * shows it in an SSMatrixItemListView. onCreate reads the ContactRecord from the intent extras and
 * either sets up the list or shows an error dialog that closes the activity. The anonymous ops
 * listener does the work the list's background task asks for: it posts the request, turns each
 * returned UpdateRecord into a cursor row on the UI thread, and keeps the record in item_objects
 * under its key. A row click looks that record up by the row's mid value and opens
 * DetailViewActivity with it. The ad container follows the activity's lifecycle calls.
 */
package com.calbevo.lib.activity.contacts.detail;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.gesture.GestureOverlayView;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.calbevo.lib.CalbeVoApplication;
import com.calbevo.lib.R;
import com.calbevo.lib.activity.detail.DetailViewActivity;
import com.calbevo.lib.enumerations.NetworkType;
import com.calbevo.lib.exception.CredentialsException;
import com.calbevo.lib.listener.BackGestureListener;
import com.calbevo.lib.store.DataStoreDefinition;
import com.calbevo.lib.util.NotificationUtilities;
import com.calbevo.lib.util.SSAdContainer;
import com.calbevo.lib.util.SocialScopePreferences;
import com.calbevo.lib.vo.contacts.ContactRecord;
import com.calbevo.lib.vo.item.UpdateRecord;
import com.calbevo.lib.web.request.Arg;
import com.calbevo.lib.web.request.Request;
import com.calbevo.lib.web.request.RequestURI;
import com.calbevo.lib.web.request.Response;
import com.google.android.apps.analytics.easytracking.TrackedActivity;

import java.lang.ref.Reference;
import java.util.Hashtable;
import java.util.List;

public class TwitterUserFavoritesActivity extends TrackedActivity
{
    public static final String TAG = TwitterUserFavoritesActivity.class.getSimpleName();
    
    public enum list_types {followers,friends};
    
    protected SimpleCursorAdapter adapter;

    protected SSMatrixItemListView mListView;
    protected boolean restoredFromBundle = false;
    private Handler handler = new Handler();

    public final static String KEY_CONTACT = "TwitterUserFavoritesActivity.KEY_CONTACT";
    protected ContactRecord contact = null;
    private BackGestureListener mBackGestureListener = null;
    protected SSAdContainer mAdContainer = null;
    
    /**
     * The container is destroyed and then nulled, so any later lifecycle callback skips it.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mAdContainer != null) {
            mAdContainer.destroy();
            mAdContainer = null;
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        if (mAdContainer != null) {
            mAdContainer.resume();
        }
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        if (mAdContainer != null) {
            mAdContainer.start();
        }
    }
  
    @Override
    protected void onStop() {
        super.onStop();
        if (mAdContainer != null) {
            mAdContainer.stop();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mAdContainer != null) {
            mAdContainer.pause();
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
		this.setContentView(R.layout.backswipe_matrix_list_view);
		
		final GestureOverlayView gestureLayer = (GestureOverlayView) findViewById(R.id.gesture_overlay);
	     mBackGestureListener = new BackGestureListener(this, gestureLayer);
	     gestureLayer.addOnGesturePerformedListener(mBackGestureListener);
	     
		ViewGroup adHolder = (ViewGroup) findViewById(R.id.ad_container);
        if (adHolder != null && mAdContainer == null) {
            mAdContainer = new SSAdContainer(this, adHolder);
        }
    	// The contact is read from the extras only if it is not already set; without one nothing
    	// can be requested, so an OK dialog is shown whose button finishes the activity.
    	if(contact == null)
    	{
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) 
            {
    	    	  contact = (ContactRecord)bundle.getSerializable(KEY_CONTACT);
    		   }
    	}
		if(contact != null)
		{
        	setup();
		}
		else
		{
    		Dialog d = NotificationUtilities.createOkDialog(this, R.string.error_opening_view,
    				new android.content.DialogInterface.OnClickListener()
    				{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							finish();
						}
    				});
    		d.show();
		}
    }
    
    /**
     * Maps a record key to its UpdateRecord. It is written on the list's worker thread and read on
     * the UI thread when a row is clicked; Hashtable's methods are synchronized.
     */
    Hashtable<String, Object> item_objects = new Hashtable<String, Object>();
    protected void setup()
    {
		mListView = (SSMatrixItemListView) findViewById(android.R.id.list);
		// Pull-to-refresh is turned off both ways. Since refresh and loadMore in ops do nothing,
		// only a load fetches data.
		mListView.disablePullToRefresh = true;
		mListView.setPullToRefreshEnabled(false);
		
		mListView.init(this, ops);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
	        public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
	        {// position will give us the index of which row was selected
	        	// Any exception in this lookup is caught and ignored, so a failed click opens
	        	// nothing.
	        	try
	        	{
	        		// CursorAdapter hands back its own cursor moved to the clicked row, so the
	        		// reads below see that row.
	        		MatrixCursor cursor = (MatrixCursor)parent.getItemAtPosition(position);
	        	
	        		if(cursor != null)
	            	{
	        			int midIdx = cursor.getColumnIndex("mid");
	        			String mid = cursor.getString(midIdx);
	        			
	        			// Only rows whose mid matches a stored record key open a detail view; any
	        			// other row does nothing.
	        			if(item_objects.get(mid) != null)
	        			{
	        				Intent intent = new Intent(TwitterUserFavoritesActivity.this, DetailViewActivity.class);
	        		          				
	        				intent.putExtra("com.socialscope.detail.record", (UpdateRecord)item_objects.get(mid));
	        				
	        				startActivity(intent);
	        			}
	            	}
	        	}
	        	catch(Exception e){}
	            
	        }
	    });
		
		
		
	}
    /**
     * The list view calls these methods from its background task; of the three operations, only
     * load does any work.
     */
    private SSMatrixItemListView.MatrixOperationListener ops = new SSMatrixItemListView.MatrixOperationListener()
	{
		private SSMatrixItemListView.MatrixRefreshTrigger trigger = null;
		
		@Override
		public void setRefreshTrigger(SSMatrixItemListView.MatrixRefreshTrigger _trigger)
		{
			trigger = _trigger;
		}
		
		// Cleared when the list view detaches. load and processResponse check it before each step,
		// so their work stops once the view is gone.
		private boolean active = true;
		@Override
	    public void setActive(boolean _active)
	    {
	    	active = _active;
	    }
	    public boolean isActive()
	    {
	    	return active;
	    }
		
		@Override
		public void load(final Reference<Context> context, Cursor cursor) throws CredentialsException
		{	
			Log.d(TAG, "I should be loading data from the server now.");
			
			// These throws reach the task's catch, which logs them and returns false without a
			// notice.
			if(context == null)
			{
				throw new NullPointerException("Context is null");
			}
			if(cursor == null)
			{
				throw new NullPointerException("Cursor is null");
			}
			if(contact == null)
			{
				throw new NullPointerException("Contact have no account associated with it.");
			}

			if(isActive())
			{
				if(trigger != null)
				{
					// The trigger posts again to the list view. The spinner flag it sets makes any
					// task created meanwhile skip its work.
					handler.post(new Runnable(){
						public void run()
						{
							trigger.startRefresh();
						}
					});
					
				}
				
				if(isActive())
				{
					int index = 0;
					// Three fixed args plus one for the contact's network; the fourth slot is set
					// only when that network resolves.
					Arg[] content = new Arg[4];
					content[index++] = new Arg("client", "Android");
					content[index++] = new Arg("src", "init");
					content[index++] = new Arg("mct", "90");
					        NetworkType net = SocialScopePreferences.getInstance().getNetwork(contact._network);
					        if(net != null)
					        {
					        	content[index++] = new Arg(net.getName(), contact);
					        }

				    if(isActive())
				    {
					// The request runs on the list's worker thread, using the target of the
					// context reference and the connection its application object returns.
					Request req = Request.post(context.get(),RequestURI.TWITTER_USER_FAVORITES, content, null, null, null, null);
					
					Response response = req.execute(((CalbeVoApplication)context.get().getApplicationContext()).getConnection());
					
					if(isActive())
					{
						// An error is only logged: no rows are added, but the spinner is still
						// stopped below.
						Response.SocialScopeError error = response.getException();
				        if(error != null)
				        {
				        	Log.d(TAG, "error: "+error.getCode()+"|"+error.getMessage());
				        }
				        else
				        {
				        	List<UpdateRecord> json_content = (List<UpdateRecord>) response.getContent("com.calbevo.lib.web.request.KEY_PAYLOAD");
				        	processResponse(json_content, cursor);
				        }
				        
				        // Posted after the row posts on the same handler, so the spinner stops
				        // after the queued rows are added.
				        if(isActive())
				        {
					        if(trigger != null)
							{
								handler.post(new Runnable(){
									public void run()
									{
										trigger.stopRefresh();
									}
								});
								
							}
				        }
					}
				    }
				}
			}
		}

		// Does nothing, so a REFRESH task for a non-empty list adds no rows and still posts a
		// notice.
		@Override
		public void refresh(final Reference<Context> context, Cursor cursor) throws CredentialsException 
		{
		}
		
		@Override
		public void loadMore(final Reference<Context> context, Cursor cursor) throws CredentialsException 
		{
			
		}
		
		// Adds rows only for a non-null, non-empty list and checks isActive before each record.
		// Example: with 20 records and the view detached after the 5th, only 5 rows are posted.
		private void processResponse(List<UpdateRecord> records, final Cursor cursor)
		{
			if(cursor != null && records != null && !records.isEmpty())
			{
				Log.d(TAG, "Matric cursor started with: "+cursor.getCount());
				
				for(int i = 0; i < records.size() && isActive();i++)
				{
					
					UpdateRecord r = records.get(i);
					try
		        	{
						// the list reads the cursor on the UI thread: rows join it there, with the notice
						final Object[] row = DataStoreDefinition.Items.getContentObjectValues(r);
						handler.post(new Runnable(){
							public void run()
							{
								((MatrixCursor)cursor).addRow(row);
								mListView.adapter.notifyDataSetChanged();
							}
						});
						// Stored only after its row was built, so a row that failed to convert has
						// no record. A null key throws here after the row was posted, leaving a row
						// that cannot be opened.
						item_objects.put(r.getKey(), r);
		        	}
		        	catch (Exception ie)
		        	{
		        		// A record that fails is logged and skipped, and the loop goes on with the
		        		// next one.
		        		Log.e(TAG, "MatrixCursor item getContentObjectValues fail", ie);
		        	}
					
					
				}
			}
		}
		
	};
}
