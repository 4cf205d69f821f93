/*
 * Lists items for the given accounts, limited to senders whose uid matches a "real friends" clause
 * stored in preferences, and tags analytics as "<path>/all". onCreate prefers a saved list bundle
 * over the arguments when the fragment is recreated. process combines generateWhere's clause with
 * the sender filter and calls setup. updateinfo stores a non-null bundle and rebuilds the list
 * only when update is true.
 */
package com.calbevo.lib.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.calbevo.lib.store.DataStoreDefinition;
import com.calbevo.lib.util.SocialScopePreferences;
import com.calbevo.lib.vo.NetworkAccount;

import java.util.List;

public class RealFriendsFragment extends BaseSSItemListFragment {
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Bundle extras = null;
		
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
				mAnalyticsTracker_tag = txt + "/all";
			}
			
			layout = extras.getInt("com.calbevo.lib.activity.TabViewInterface.list.layout");
			
		}

		process(extras, accounts, layout);
	}
	
	protected void process(Bundle extras, List<NetworkAccount> accounts, int layout) {
		
		// The stored clause text is inserted unchanged inside IN (...). It defaults to an empty
		// string.
		String realFriendsClause = SocialScopePreferences
				.getInstance()
				.getString("PREFERENCE_REALFRIEND_CLAUSE", "");
		String _where = DataStoreDefinition.Items.generateWhere(accounts, -1L, 64L);
		// Wrapping the generated clause in parentheses keeps its own conditions together under the
		// AND. For example, clause "1,2" gives "(<accounts where>) AND from_uid IN (1,2)".
		_where = "(" + _where + ") AND from_uid IN (" + realFriendsClause + ")";
		Log.d("RealFriendsFragment", "WHEREEXL:" + _where);
		
		if (layout > 0)
			setup(_where, layout, extras);
		else
			setup(_where, extras);
	}


	@Override
	public void updateinfo(Bundle extras, boolean update) {
		// A null bundle is ignored entirely and does not replace updated_bundle.
		if (extras != null) {
			updated_bundle = extras;
			
			if (update) {
				int layout = 0;
				List<NetworkAccount> accounts = null;
				if (extras != null) {
					if (extras.containsKey("com.calbevo.lib.activity.TabViewInterface.list.accounts")) accounts = (List<NetworkAccount>) extras.getSerializable(
							"com.calbevo.lib.activity.TabViewInterface.list.accounts");
					layout = extras.getInt("com.calbevo.lib.activity.TabViewInterface.list.layout");
				}
				process(extras, accounts, layout);
			}
		}
	}

}
