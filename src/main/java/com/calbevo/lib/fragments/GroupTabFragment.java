/*
 * Shows the item list for one group of network accounts passed in the fragment arguments. onCreate
 * reads the accounts, an analytics path and an optional layout id, then hands setup a where clause
 * from generateWhere that matches items from any of those accounts. The analytics tag becomes the
 * path plus the first account's network name. Later bundle updates through updateinfo are ignored,
 * so the filter is fixed at creation.
 */
package com.calbevo.lib.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.calbevo.lib.vo.NetworkAccount;

import java.util.Collections;
import java.util.List;

/**
 * The Class GroupTabFragment. Showing the items of a group of network accounts
 */

public class GroupTabFragment extends BaseSSItemListFragment {

	/**
	 * Log tag used when generateWhere logs the clause it built.
	 */
	public static final String TAG = GroupTabFragment.class.getSimpleName();

	//message identifiers
	public static final String KEY_TYPE_GROUP_UIDS            = "com.calbevo.lib.activity.list.grouptabactivity.uids";
	/**
	 * Arguments key holding a serializable List<NetworkAccount> for the group.
	 */
	public static final String KEY_TYPE_GROUP_ACCOUNTS        = "com.calbevo.lib.activity.list.grouptabactivity.accounts";
	
	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//get extras
		final Bundle extras = getArguments();
		// Stays 0 when no layout is given, because getInt returns 0 for a missing key, and 0
		// selects the setup overload without a layout.
		int layout = 0;
		List<NetworkAccount> accounts = null;

		if(extras!=null) {
			accounts = (List<NetworkAccount>)extras.getSerializable(KEY_TYPE_GROUP_ACCOUNTS);
			String path = extras.getString("com.calbevo.lib.activity.TabViewInterface.analyticspath");
			//dynamically assign the path to track for analytics.... For each network and group
			layout = extras.getInt("com.calbevo.lib.activity.TabViewInterface.list.layout");
			// The tag needs both a path and at least one account, and it uses only the first
			// account's network name, e.g. path "groups" with network "net" gives "groups/net".
			if(!TextUtils.isEmpty(path)&&(accounts!=null&&!accounts.isEmpty())) {
				try { 
					if(!TextUtils.isEmpty(accounts.get(0).getNetworkName())) {
						mAnalyticsTracker_tag = path + "/" + accounts.get(0).getNetworkName();
					}
				}catch(Exception e) {

				}
			}
			
		}

		// An empty list makes generateWhere return "" instead of failing on null.
		if(accounts==null) {
			accounts = Collections.emptyList();
		}
		if(layout>0) {
			setup(generateWhere(accounts), layout, extras);
		}else {
			setup(generateWhere(accounts), extras);
		}
	}
	
	/**
	 * Each account becomes "(network=N AND from_uid='U')" and terms are joined by OR, e.g.
	 * accounts (1,"a") and (2,"b") give "(network=1 AND from_uid='a') OR (network=2 AND
	 * from_uid='b')"; an empty list gives "".
	 */
	public static String generateWhere(List<NetworkAccount> accts) {
		StringBuffer temp = new StringBuffer();
		temp.setLength(0); 
		for(NetworkAccount act : accts) {
			// The separator is added only before the second and later terms.
			if(temp.length()>0) {
				temp.append(" OR ");
			}
			temp.append('(');
			temp.append("network");
			temp.append("=");
			temp.append(act.getNetwork());	
			temp.append(" AND ");
			temp.append("from_uid");
			temp.append("='");
			temp.append(act.getUserId());
			temp.append("')");
		}
		String query = temp.toString(); 
		Log.i(TAG,"GROUP TAB WHERE = "+query);
		return query;
	}

	/* (non-Javadoc)
	 * @see com.calbevo.lib.fragments.BaseSSItemListFragment#updateinfo(android.os.Bundle, boolean)
	 */
	@Override
	public void updateinfo(Bundle extras, boolean update) {
		//do nothing this is an overridden method
		
	}

}
