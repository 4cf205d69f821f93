/*
 * Shows a list of items limited to the accounts passed in the fragment arguments. onCreate reads
 * the account list, an analytics path and a layout id from the arguments and builds a where clause
 * with generateWhere. It then calls setup, using the custom layout only when one was given.
 * updateinfo is empty, so arguments passed after creation have no effect here.
 */
package com.calbevo.lib.fragments;

import android.os.Bundle;
import android.text.TextUtils;

import com.calbevo.lib.store.DataStoreDefinition;
import com.calbevo.lib.vo.NetworkAccount;

import java.util.List;

public class NetworkTabFragment extends BaseSSItemListFragment {

	public static final String TAG = NetworkTabFragment.class.getSimpleName();
	public static final String KEY_USERS = "com.calbevo.lib.activity.list.networktabactivity.users";
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Bundle extras = getArguments();
		List<NetworkAccount> accounts = null;
		int layout = 0;
		if(extras != null)
		{
			if(extras.containsKey("com.calbevo.lib.activity.TabViewInterface.list.accounts"))
				accounts = (List<NetworkAccount>) extras.getSerializable("com.calbevo.lib.activity.TabViewInterface.list.accounts");
			
			String txt = extras.getString("com.calbevo.lib.activity.TabViewInterface.analyticspath");
			layout = extras.getInt("com.calbevo.lib.activity.TabViewInterface.list.layout");
			
			// The tag is only set when there is a path and at least one account. For example, path
			// "tabs" and network name "Feed" give "tabs/Feed". If anything throws while reading
			// the name, the inherited tag is left as it was.
			if (!TextUtils.isEmpty(txt) && accounts != null && !accounts.isEmpty()) {
				try {
					if (!TextUtils.isEmpty(accounts.get(0).getNetworkName())) {
						mAnalyticsTracker_tag = txt + "/" + accounts.get(0).getNetworkName();
					}
				} catch (Exception e) {
				}
			}
				
		}
		// accounts is still null when there are no arguments or no account key, and generateWhere
		// receives that null.
		String _where = DataStoreDefinition.Items.generateWhere(accounts, -1L);
		// getInt returns 0 for a missing key, so 0 selects the default-layout overload of setup.
		if (layout > 0) {
			setup(_where, layout, extras);
		} else {
			setup(_where, extras);
		}
	}


	@Override
	public void updateinfo(Bundle args, boolean update) {
	}

}
