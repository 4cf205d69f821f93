/*
 * Sets up an item list from fragment arguments. It reads a serialized stream list, an analytics
 * path and an optional layout id, builds a where clause from the streams with
 * DataStoreDefinition.Items, and passes it to one of the two setup overloads.
 */
package com.calbevo.lib.fragments;

import android.os.Bundle;
import android.text.TextUtils;

import com.calbevo.lib.store.DataStoreDefinition;
import com.calbevo.lib.vo.NetworkStreamInstance;

import java.util.List;

public class StreamTabFragment extends BaseSSItemListFragment {

	public static final String KEY_USERS="com.calbevo.lib.activity.list.streamtabactivity.users";

	public static final String TAG = StreamTabFragment.class.getSimpleName();

	@Override
	public void updateinfo(Bundle bundle, boolean reset) {}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getArguments();
		List<NetworkStreamInstance> streams = null;
		int layout = 0;
		if(extras!=null) {
			if(extras.containsKey("com.calbevo.lib.activity.TabViewInterface.list.streams")) {
				streams = (List<NetworkStreamInstance>) extras.getSerializable("com.calbevo.lib.activity.TabViewInterface.list.streams");
			}
			String key = extras.getString("com.calbevo.lib.activity.TabViewInterface.analyticspath");
			// getInt returns 0 when the key is absent, which selects the setup overload without a
			// layout.
			layout = extras.getInt("com.calbevo.lib.activity.TabViewInterface.list.layout");
			// The analytics tag is set only with a non-empty path and at least one stream. Path
			// "k" with a first stream named "n" gives "k/n". Any exception leaves the tag
			// unchanged.
			if(!TextUtils.isEmpty(key) && streams != null && !streams.isEmpty()) {
				try {
					if (streams.get(0).getNetworkStream() != null) {
						mAnalyticsTracker_tag = key + "/" + streams.get(0).getNetworkStream().getName();
					}
				} catch (Exception e) {}
			}
		}
		// streams is null here when the argument is missing, and it is passed on as it is.
		String _where = DataStoreDefinition.Items.generateWhere(streams);
		if(layout > 0) {
			setup(_where, layout, extras);
		} else {
			setup(_where, extras);
		}

	}

}
