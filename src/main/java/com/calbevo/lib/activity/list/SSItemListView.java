package com.calbevo.lib.activity.list;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.AttributeSet;
import android.view.View;

import com.calbevo.lib.R;
import com.calbevo.lib.store.DataStoreDefinition;

/**
 * This class should be used in all locations where 'items' or all social scope 'mentions' 
 * are being displayed.
 *
 */
public class SSItemListView extends PullToRefreshListView 
{
	@SuppressWarnings("unused")
	private static final boolean verbose_log = false;
	
	public static final String TAG = SSItemListView.class.getSimpleName();
	
	private boolean refresh_enabled = true;	
	
	private String mTable = null;

	public SSItemListView(Context context) 
	{
		super(context);
	}

	public SSItemListView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
	}

	public SSItemListView(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
	}
	
	/*
	 * ---------------------------------------------------------------------
	 * Public methods
	 * ---------------------------------------------------------------------
	 */


	/**
	 * Generic initialisation for use with default layout.
	 * @param context 
	 * @see SSItemListView#init(Context, String, android.net.Uri, int)
	 */
	public void init(Context context, String where, Uri contentURI) 
	{
		init(context, where, contentURI, R.layout.list_basic_layout);
	}
	
	/**
	 * Query for the specified contentURI and where clause, then initialize 
	 * the adapter.
	 * @param context
	 * @param where
	 * @param contentURI
	 * @see SSItemCursorAdapter#getProjectionForLayout(int)
	 */
	public SimpleCursorAdapter init(Context context, String where, Uri contentURI, int layout) 
	{
		// A null URI falls back to the items table.
		if( contentURI==null )
			contentURI = DataStoreDefinition.Items.CONTENT_URI;
		
		//mTable is used in the cursor adapter to know which table is being queried
		//when binding view data, instead of checking the contentUri.
		if( contentURI.equals(DataStoreDefinition.Mentions.CONTENT_URI) )
		{
			mTable = "mentions";
		}
		else if( contentURI.equals(DataStoreDefinition.Items.CONTENT_URI) )
		{
			mTable = "items";
		}
		else if( contentURI.equals(DataStoreDefinition.PrivateMessage.CONTENT_URI) )
		{
			mTable = "privatemessage";
		}
		else
		{
			mTable = null;
		}
		
		// The where clause is used as is with no selection args, and the sort order is left to the
		// provider. A URI not matched above sets mTable to null.
		Cursor cursor = context.getContentResolver().query(contentURI, SSItemCursorAdapter.getProjectionForLayout(layout), where, null, null);
		
		// From here the adapter owns the cursor and closes it.
		return init(context,cursor, layout);
	}

	/**
	 * Initialize the list with a SSItemCursorAdapter.
	 * SSItemCursorAdapter will take care of the cursor.close()
	 * @param context
	 * @param cursor now managed by the cursor adapter
	 */	
	public SimpleCursorAdapter init(Context context, Cursor cursor, int layout) 
	{		
		
		// The adapter gets whatever mTable currently holds, so it is only set when the String/Uri
		// overload ran first.
		SimpleCursorAdapter mAdapter = new SSItemCursorAdapter(context, cursor,  layout);
		((SSItemCursorAdapter)mAdapter).setTableName(mTable);

		// Each call builds a new SSItemRefreshListener, and its constructor registers a broadcast
		// receiver with this context.
		init(context, mAdapter, new SSItemRefreshListener(new Handler(),context));
		
		return mAdapter;
	}
	
	/*
	 * ---------------------------------------------------------------------
	 * Public getter/setter methods
	 * ---------------------------------------------------------------------
	 */

	public long getNewestMessageTimestamp()
	{		
		// At most the first 10 positions are checked. The first non-null item is taken as the
		// newest row, so the list must be ordered newest first.
		int count = Math.min(getCount(),10);
		
		//Skip any headers
		for (int i = 0; i < count; i++) 
        {
        	Cursor cursor = (Cursor)getItemAtPosition(i);
        	if( cursor != null )
        	{
        		return cursor.getLong(cursor.getColumnIndex("created"));
        	}
        }
        
    	// Thrown when none of those positions holds a row, including on an empty list.
    	throw new IllegalArgumentException("Count not find a record in this list");    
	}	

	public void init(Context context, SimpleCursorAdapter mAdapter,  PullToRefreshListView.RefreshListener _refreshListener) 
	{
		setRefreshListener(_refreshListener);	
		
		setAdapter(mAdapter);

		View empty_view = this.getEmptyView();		
		if(empty_view!=null)
		{
			empty_view.setOnClickListener(new OnClickListener() 
			{				
				@Override
				public void onClick(View v)
				{
					// A tap on the empty view starts a refresh only if a listener is set and
					// refresh is enabled.
					if(refreshListener!=null && isRefreshEnabled())
						refreshListener.triggerRefresh();				
				}
			});
		}

	}	

	/**
	 * Get the enabled flag for refresh on this list
	 * @return The enabled state for refresh
	 * @see #setRefreshEnabled(boolean)
	 */
	public boolean isRefreshEnabled()
	{
		return refresh_enabled;
	}

    /**
     * Set the refresh behaviour as enabled or not.
     * @param enabled True to enable, false to disable behaviour 
     * @see #isRefreshEnabled()
     */
	public void setRefreshEnabled(boolean enabled)
	{
		refresh_enabled = enabled;
	}

}
