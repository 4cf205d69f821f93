/*
 * Shows saved post drafts in a list and lets the user reopen one for editing. The activity sends
 * users without stored credentials to the login options screen, and otherwise adds one
 * DraftFragment as its content and forwards back presses to it. The fragment loads outbox rows
 * matching the draft filter through a CursorLoader and caches column indexes whenever a cursor
 * arrives. A view binder uses those indexes to format the date and hide empty text fields, and
 * tapping a row opens PostUpdateActivity with that row's id.
 */
package com.calbevo.lib.activity.post;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.calbevo.lib.Constant;
import com.calbevo.lib.R;
import com.calbevo.lib.SocialScopeFragmentActivity;
import com.calbevo.lib.activity.LoginOptionsActivity;
import com.calbevo.lib.activity.list.SSItemListView;
import com.calbevo.lib.fragments.PullToRefreshListFragment;
import com.calbevo.lib.store.DataStoreDefinition;
import com.calbevo.lib.util.SocialScopePreferences;

public class DraftManagementActivity extends SocialScopeFragmentActivity {

	protected Fragment frag = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		enable_analytics = true;
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.empty_content_view);

		// Without credentials the screen is never built: the login screen is started with
		// CLEAR_TOP and this activity finishes.
		if (!SocialScopePreferences.getInstance().hasCredentials() ) {
			Intent intent = new Intent(this, LoginOptionsActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		} else if (getSupportFragmentManager().findFragmentById(android.R.id.content) == null) {
			frag = new DraftFragment();
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, frag).commit();
		}
	}
	@Override
	public void onBackPressed() {
		// super is not called, so the default finish is replaced by the fragment's own exit with
		// its animation. If no DraftFragment is present, back does nothing.
		Fragment frag = getSupportFragmentManager().findFragmentById(android.R.id.content);
		if (frag != null && frag instanceof DraftFragment) {
			((DraftFragment)frag).onBackPressed();
		}
	}

    public static class DraftFragment extends PullToRefreshListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

        protected SimpleCursorAdapter adapter;
        
        // The columns we are interested in from the database
	    static final String[] columns = new String[] { 
	    	"to_disp","from_disp","msg","error","created"
		};
	
	    // The view IDs that will display the database entries
	    static final int[] to = new int[] {
	    	R.id.to_users,R.id.from_users,R.id.message,R.id.error,R.id.created_date
	    };	
		
	    protected SSItemListView mListView = null;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
        }
        
        @Override
        public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        	
        	// Inflated without a parent, so the root layout's own layout params are not applied
        	// until the fragment framework attaches it.
        	View root = inflater.inflate(R.layout.drafts_list_view, null);
        	setupHeader(root);
        	mListView = ((SSItemListView)root.findViewById(android.R.id.list));
        	// Pull-to-refresh is turned off both through the flag and through the setter, since
        	// drafts are local rows with nothing to refresh.
        	mListView.disablePullToRefresh = true;
        	mListView.setPullToRefreshEnabled(false);
        	
    	    // Starts with no cursor; onLoadFinished supplies one later through swapCursor. Each
    	    // columns[i] is shown in view to[i], so the two arrays must stay in the same order.
    	    SimpleCursorAdapter adapter = new SimpleCursorAdapter(
    		        getActivity(),
    		        R.layout.post_saved_item,
    		        null,
    		        columns,
    		        to,
    		        0);
    	    
     	    adapter.setViewBinder(view_binder);
     	    mListView.init(getActivity(), adapter, null);
     	   	// Loader id 0 with this fragment as callbacks; this leads to onCreateLoader and, once
     	   	// rows arrive, onLoadFinished.
     	   	getLoaderManager().initLoader(0, null, this);
  	   
            return root;
        }
	
	/**
	 * Passes a null projection, so all columns are loaded, filtered only by the draft WHERE clause
	 * with no arguments and in default order.
	 */
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new CursorLoader(getActivity(), 
				DataStoreDefinition.UpdateOutbox.CONTENT_URI, 
				null, 
				DataStoreDefinition.UpdateOutbox.WHERE_DRAFT, 
				null, 
				null); 
	}
	/**
	 * Indexes are cached before swapCursor because the swap rebinds rows, and the view binder
	 * compares column indexes against these cached values. The notification URI ties the cursor to
	 * the outbox URI so changes there reach it.
	 */
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		if ( mListView != null ) {
			SimpleCursorAdapter lAdapter = (SimpleCursorAdapter)mListView.getAdapter();
			setupColumnIndex(data);
			lAdapter.swapCursor(data);
			if ( data != null ) {
				data.setNotificationUri(getActivity().getContentResolver(), 
						DataStoreDefinition.UpdateOutbox.CONTENT_URI);
			}
		}
	}
	/**
	 * Drops the adapter's reference so that the old cursor is no longer read once the loader
	 * releases it.
	 */
	public void onLoaderReset(Loader<Cursor> loader) {
		if ( mListView != null ) {
			SimpleCursorAdapter lAdapter = (SimpleCursorAdapter)mListView.getAdapter();
			lAdapter.swapCursor(null);
		}
	}
    /**
     * These stay 0 until the first non-null cursor arrives. getColumnIndex gives -1 for a column
     * the cursor lacks, and such a column then never matches.
     */
    private int CACHED_INDEX_TO_DISPLAY;
    private int CACHED_INDEX_FROM_DISPLAY;
    private int CACHED_INDEX_MESSAGE;
    private int CACHED_INDEX_DATE;
    private int CACHED_INDEX_ERROR;
    private void setupColumnIndex(Cursor cursor) {
    	if ( cursor != null ) {
        	CACHED_INDEX_TO_DISPLAY = cursor.getColumnIndex("to_disp");
        	CACHED_INDEX_FROM_DISPLAY = cursor.getColumnIndex("from_disp");
        	CACHED_INDEX_MESSAGE = cursor.getColumnIndex("msg");
        	CACHED_INDEX_ERROR = cursor.getColumnIndex("error");
        	CACHED_INDEX_DATE = cursor.getColumnIndex("created");
    	}
    }

	private SimpleCursorAdapter.ViewBinder view_binder = new SimpleCursorAdapter.ViewBinder() {

		// Returning false hands the column back to SimpleCursorAdapter's default binding.
		// Visibility is set in both branches because list rows are recycled: a row that hid an
		// empty error must show it again for a row that has one. For example, a null error hides
		// the error view with GONE, so it takes no space.
		public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
			boolean show = true;
			if (columnIndex == CACHED_INDEX_DATE) {
				((TextView) view).setText(Constant.dateAgo.getDateAgoDescription(cursor.getLong(columnIndex)));
			} else if ( columnIndex == CACHED_INDEX_MESSAGE || columnIndex == CACHED_INDEX_ERROR ) {
				String msg = cursor.getString(columnIndex);
				if ( !TextUtils.isEmpty(msg) ) {
					view.setVisibility(View.VISIBLE);
					((TextView)view).setText(msg);
				} else {
					view.setVisibility(View.GONE);
				}
			} else if (columnIndex == CACHED_INDEX_TO_DISPLAY || columnIndex == CACHED_INDEX_FROM_DISPLAY ) {
				String tmp = cursor.getString(columnIndex);
				if ( !TextUtils.isEmpty(tmp) ) {
					view.setVisibility(View.VISIBLE);
					((TextView)view).setText(tmp);
				} else {
					view.setVisibility(View.GONE);
				}
			} else {
    			show = false;
    		}
    		return show;
    	}
	};
	/**
	 * Reports the custom list view's adapter, not the adapter field of the ListFragment.
	 */
	@Override
	public ListAdapter getListAdapter() {
		return mListView.getAdapter();
	}

	@Override
	public SSItemListView getRefreshListView() {
		return mListView;
	}
    /**
     * Any failure while unregistering is swallowed so that teardown still completes.
     */
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	if ( mListView != null ) {
    		if ( mListView.getRefreshListener() != null ) {
    			try {
    				mListView.getRefreshListener().unregister();
    			} catch (Exception e) {
    			}
    				
    		}
    	}
    }
	/**
	 * Shows the header's arrow and drafts icon. A tap on the icon leaves the screen the same way
	 * the back key does.
	 */
	private void setupHeader( View root ) {
		if ( root != null ) {
	    	View nav_arrow = root.findViewById(R.id.ss_nav_arrow);
	    	if ( nav_arrow != null ) {
	    		nav_arrow.setVisibility(View.VISIBLE);
	    	}
	    	ImageView nav_icon = (ImageView)root.findViewById(R.id.ss_nav_icon);
	    	if ( nav_icon != null ) {
	    		nav_icon.setVisibility(View.VISIBLE);
	    		
	    		nav_icon.setImageResource(R.drawable.ic_actionbar_drafts);
	    		
				nav_icon.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
					    DraftFragment.this.onBackPressed();
					}
				});
	    	}
		}
	}
	public void onBackPressed() {
		// overridePendingTransition only takes effect when called right after finish, so these two
		// calls must stay in this order.
		getActivity().finish();
		getActivity().overridePendingTransition(R.anim.grow, R.anim.slide_out_bottom);
	}
	@Override
	public void onListItemClick(ListView parent, View view, int position, long id) {
		// Clicks are acted on only when the list's vertical scroll offset is not negative.
		if ( parent.getScrollY() >= 0 ) {
			try {
				// The adapter item is the cursor moved to this row. Its _ID is sent as a string
				// extra, which tells PostUpdateActivity which draft to load. A missing _ID column
				// makes getInt throw, and that case is logged below.
				Cursor cursor = (Cursor)parent.getItemAtPosition(position);
				if ( cursor != null ) {
					int id_index = cursor.getColumnIndex(BaseColumns._ID);
					int pid = cursor.getInt(id_index);
					Intent intent = new Intent(getActivity(), PostUpdateActivity.class);
					intent.putExtra("com.ss.post.id", String.valueOf(pid));
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}
			} catch (Exception ie) {
				Log.e(SocialScopeFragmentActivity.TAG, "Could not open detail view - "+ie.toString());
			}
		}
	}
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	}

	/**
	 * The item id is read but not used; every selection goes to the activity.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		item.getItemId();
		return getActivity().onOptionsItemSelected(item);
	}
    }//end static class
}
