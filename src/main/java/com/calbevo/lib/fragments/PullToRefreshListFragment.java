package com.calbevo.lib.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.calbevo.lib.activity.list.PullToRefreshListView;

/**
 * A fragment built around one pull-to-refresh list (the app's PullToRefreshListView over the
 * pull-to-refresh library). Subclasses create the list in onCreateView and hand it out with
 * getRefreshListView; a tap on a row of the inner list comes to onListItemClick.
 */
public abstract class PullToRefreshListFragment extends Fragment {

	public abstract ListAdapter getListAdapter();

	public abstract PullToRefreshListView getRefreshListView();

	/**
	 * Called when a row is tapped. parent is the inner list, so position counts its header rows.
	 */
	public void onListItemClick(ListView parent, View view, int position, long id) {
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		PullToRefreshListView list = getRefreshListView();
		if (list != null) {
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
					onListItemClick((ListView) parent, row, position, id);
				}
			});
		}
	}
}
