/*
 * Shows the item list for a set of accounts. onCreate prefers a bundle saved in the instance state
 * over the fragment arguments, reads the accounts, analytics path and layout from it, and process
 * builds the where clause through DataStoreDefinition.Items.generateWhere before calling setup.
 * updateinfo records a new bundle and rebuilds the list through process only when asked to update.
 */
package com.calbevo.lib.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.calbevo.lib.store.DataStoreDefinition;
import com.calbevo.lib.vo.NetworkAccount;

import java.util.List;

/**
 * The Class MainTabFragment.
 */
public class MainTabFragment extends BaseSSItemListFragment{

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//get extras
		Bundle extras = null;
		int layout = 0;
		List<NetworkAccount> accounts = null;

		// A saved bundle takes precedence and is also kept as updated_bundle.
		if(savedInstanceState!=null&&savedInstanceState.containsKey("com.calbevo.lib.activity.list.bundle")) {
			extras = savedInstanceState.getBundle("com.calbevo.lib.activity.list.bundle");
			updated_bundle = extras;
		} else {
			extras = getArguments();
		}

		if(extras!=null) {
			if(extras.containsKey("com.calbevo.lib.activity.TabViewInterface.list.accounts")) {
				accounts = (List<NetworkAccount>)extras.getSerializable("com.calbevo.lib.activity.TabViewInterface.list.accounts");
			}
			String path = extras.getString("com.calbevo.lib.activity.TabViewInterface.analyticspath");
			if(!TextUtils.isEmpty(path)) {
				// The tag is the path plus "/all", e.g. "home" gives "home/all".
				mAnalyticsTracker_tag = path + "/all";
			}
			// getInt returns 0 for a missing key, which selects setup without a layout.
			layout = extras.getInt("com.calbevo.lib.activity.TabViewInterface.list.layout");
		}
		// Accounts may still be null here and are passed on as they are.
		process(extras, accounts, layout);
	}

	protected void process(Bundle extras, List<NetworkAccount> accounts, int layout) {
		// The clause is logged at debug level before use.
		String _where = DataStoreDefinition.Items.generateWhere(accounts, -1L, 64L); 
		Log.d("MainTabFragment","WHEREEXL:"+_where);
		// A positive layout id selects the setup overload that takes it.
		if(layout>0) {
			setup(_where, layout, extras);
		}else {
			setup(_where, extras);
		}
	}

	/* (non-Javadoc)
	 * @see com.calbevo.lib.fragments.BaseSSItemListFragment#updateinfo(android.os.Bundle, boolean)
	 */
	@Override
	public void updateinfo(Bundle extras, boolean update) {
		if(extras!=null) {
			updated_bundle = extras;
			// With update false the bundle is only recorded and the list is not rebuilt.
			if(update) {
				int layout = 0;
				List<NetworkAccount> accounts = null;

				if(extras!=null) {
					if(extras.containsKey("com.calbevo.lib.activity.TabViewInterface.list.accounts")) {
						accounts = (List<NetworkAccount>)extras.getSerializable("com.calbevo.lib.activity.TabViewInterface.list.accounts");
					}
					layout = extras.getInt("com.calbevo.lib.activity.TabViewInterface.list.layout");
				}

				process(extras, accounts, layout);
			}
		}
	}
}
