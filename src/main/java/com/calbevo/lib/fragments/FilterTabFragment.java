/*
 * Builds a filtered item list tab from bundle extras. Accounts, the filter and the category filter
 * become a where clause, and the filter value plus a photo-stream preference choose among photo,
 * video and default list layouts. The same parsing runs on creation and again when updateinfo is
 * called with update set.
 */
package com.calbevo.lib.fragments;

import android.os.Bundle;
import android.text.TextUtils;

import com.calbevo.lib.R;
import com.calbevo.lib.store.DataStoreDefinition;
import com.calbevo.lib.util.SocialScopePreferences;
import com.calbevo.lib.vo.NetworkAccount;

import java.util.List;

public class FilterTabFragment extends BaseSSItemListFragment {
	public static final String TAG = FilterTabFragment.class.getSimpleName();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = null;
		// A saved bundle under this key takes precedence over the fragment arguments and is also
		// kept as updated_bundle.
		if( savedInstanceState != null && savedInstanceState.containsKey("com.calbevo.lib.activity.list.bundle") ) {
			extras = savedInstanceState.getBundle("com.calbevo.lib.activity.list.bundle");
			updated_bundle = extras;
		} else {
			extras = getArguments();
		}
		
		int filters = -1;
		int categoryFilters = -1;
		List<NetworkAccount> accounts = null;
		if (extras != null) {
			if (extras.containsKey("com.calbevo.lib.activity.TabViewInterface.list.accounts")) {
				accounts = (List<NetworkAccount>) extras.getSerializable("com.calbevo.lib.activity.TabViewInterface.list.accounts");
			}
			// Bundle.getInt returns 0 when the key is missing, so an absent filter becomes 0, not
			// -1.
			filters = extras.getInt("com.calbevo.lib.activity.TabViewInterface.filter");
			if( extras.containsKey("com.calbevo.lib.activity.TabViewInterface.category_filter") ) {
				categoryFilters = extras.getInt("com.calbevo.lib.activity.TabViewInterface.category_filter");
			}
			
			String path = extras.getString("com.calbevo.lib.activity.TabViewInterface.analyticspath");
			String title = extras.getString("com.calbevo.lib.activity.TabViewInterface.extra.label");
			
			// The analytics tag is set only when both path and title are non-empty, for example
			// "feeds/News".
			if( !TextUtils.isEmpty(path) && !TextUtils.isEmpty(title) ) {
				mAnalyticsTracker_tag = path+"/"+title;
			}
		}
		
		process( extras, accounts, filters, categoryFilters );
	}
	
	private void process( Bundle extras, List<NetworkAccount> accounts, int filters, int categoryFilters ) {
		String _where = DataStoreDefinition.Items.generateWhere(accounts, filters, -1l, categoryFilters);
		
		// Filter 1 uses the photo layout and filter 8 the video layout. In both cases the photo
		// stream preference must be on, which is the default. Any other case uses the default
		// layout.
		if( filters == 1 && SocialScopePreferences.getInstance().getBoolean("PREFERENCE_PHOTO_STREAM_ENABLED", true) )  {
			setup( _where, R.layout.list_photo_layout, extras);
		} else if( filters == 8 && SocialScopePreferences.getInstance().getBoolean("PREFERENCE_PHOTO_STREAM_ENABLED", true) )  {
			setup( _where, R.layout.list_video_layout, extras);
		} else {
			setup( _where, extras );
		}
	}
	
	@Override
	public void updateinfo(Bundle extras, boolean update) {
		// The bundle is always stored. The list is rebuilt only when update is true.
		updated_bundle = extras;
		if(update)
		{
			int filters = -1;
			int categoryFilters = -1;
			List<NetworkAccount> accounts = null;
			if (extras != null) {
				if (extras.containsKey("com.calbevo.lib.activity.TabViewInterface.list.accounts")) {
					accounts = (List<NetworkAccount>) extras.getSerializable("com.calbevo.lib.activity.TabViewInterface.list.accounts");
				}
				filters = extras.getInt("com.calbevo.lib.activity.TabViewInterface.filter");
				if( extras.containsKey("com.calbevo.lib.activity.TabViewInterface.category_filter") ) {
					categoryFilters = extras.getInt("com.calbevo.lib.activity.TabViewInterface.category_filter");
				}
			}
			
			process( extras, accounts, filters, categoryFilters );
		}
	}
}
