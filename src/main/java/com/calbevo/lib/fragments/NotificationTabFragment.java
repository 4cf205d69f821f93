/*
 * Shows a list of items for the given accounts, tagged for analytics as "<path>/notifications".
 * When the fragment is recreated, it prefers the bundle saved under the list-bundle key over the
 * original arguments, so a bundle delivered through updateinfo survives recreation. onCreate and
 * updateinfo both read the accounts and layout from a bundle and hand them to process. process
 * builds the where clause and calls setup.
 */
package com.calbevo.lib.fragments;

import android.os.Bundle;
import android.text.TextUtils;

import com.calbevo.lib.store.DataStoreDefinition;
import com.calbevo.lib.vo.NetworkAccount;

import java.util.List;

public class NotificationTabFragment extends BaseSSItemListFragment {

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Bundle extras = null;
		
		// A restored bundle is also put back into updated_bundle, so the inherited state matches
		// what is displayed.
		if (savedInstanceState != null && savedInstanceState.containsKey("com.calbevo.lib.activity.list.bundle")) {
			extras = savedInstanceState.getBundle("com.calbevo.lib.activity.list.bundle");
			updated_bundle = extras;
		} else {
			extras = getArguments();
		}
		List<NetworkAccount> accounts = null;
		int layout = 0;
		if(extras != null)
		{
			if(extras.containsKey("com.calbevo.lib.activity.TabViewInterface.list.accounts"))
				accounts = (List<NetworkAccount>) extras.getSerializable("com.calbevo.lib.activity.TabViewInterface.list.accounts");
			
			String txt = extras.getString("com.calbevo.lib.activity.TabViewInterface.analyticspath");
			if (!TextUtils.isEmpty(txt)) {
				mAnalyticsTracker_tag = txt + "/notifications";
			}
			
			layout = extras.getInt("com.calbevo.lib.activity.TabViewInterface.list.layout");
				
		}
		process(extras, accounts, layout);
	}
	
	/**
	 * layout is a resource id. 0, which getInt returns for a missing key, falls back to the
	 * default layout.
	 */
	protected void process (Bundle extras, List<NetworkAccount> accounts, int layout) {
		// accounts may be null when the bundle had no account key, and generateWhere receives that
		// null.
		String _where = DataStoreDefinition.Items.generateWhere(accounts, -1L);
		if (layout > 0) {
			setup(_where, layout, extras);
		} else {
			setup(_where, extras);
		}
	}


	@Override
	public void updateinfo(Bundle extras, boolean update) {
		// The bundle is stored even when update is false, so a later recreation uses it without
		// the list being rebuilt now.
		updated_bundle = extras;
		if (update) {
			// Unlike onCreate, this path leaves the analytics tag unchanged.
			List<NetworkAccount> accounts = null;
			int layout = 0;
			if(extras != null)
			{
				if(extras.containsKey("com.calbevo.lib.activity.TabViewInterface.list.accounts"))
					accounts = (List<NetworkAccount>) extras.getSerializable("com.calbevo.lib.activity.TabViewInterface.list.accounts");
				
				layout = extras.getInt("com.calbevo.lib.activity.TabViewInterface.list.layout");
			}
			process(extras, accounts, layout);
		}
	}

}
