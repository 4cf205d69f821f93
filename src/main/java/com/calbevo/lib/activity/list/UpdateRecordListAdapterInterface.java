package com.calbevo.lib.activity.list;

import android.view.View;

/**
 * Contract for an adapter that drives a view above the list for pull to refresh and a view below
 * it for loading more records. setListView takes an Object, so implementations cast it to their
 * own list type. The documented values for setViewAbovePositionState are 0 to hide the view and 1
 * to show the update string.
 */
public abstract interface UpdateRecordListAdapterInterface
{  
		//get the View object at the top of the list
		public abstract View getViewAboveList();

		//get the View object at the bottom of the list
		public abstract View getViewBelowList();

		//set the state of the view at the top of the list
		//
		//0 : set view above not visible
		//1 : display "update list" string
		public abstract void setViewAbovePositionState(int positionState);

		//return true if the state of the view above list indicates that a pull to refresh should be triggered
		public abstract boolean pullToRefreshState(); 

		//return true if view above list active for pull to refresh
		public abstract boolean pullToRefreshActive(); 

		//trigger pull to refresh
		public abstract void triggerPullToRefresh(); 

		//trigger loading more records
		public abstract void triggerGetMore();

		//reset the position of the list
		public abstract void resetPosition();

		//display loading on the view above list
		public abstract void displayLoading();

		//set the list view this adapter works with
		public abstract void setListView(Object listView);

		//lock the view above the list
		public abstract boolean lockViewAboveList();

		//lock the view below the list
		public abstract boolean lockViewBelowList(); 

		//stop loading
		//animate - true for animate
		public abstract void stopLoading(boolean animate); 

		//called before the user requests a pull to refresh
		//put animation states here to advance animation just before pull to refresh
		public abstract void startLoading(); 

		//current direction of the last scroll
		public static enum UpdateDirection
		{
			//scrolling up
			Up,
			//scrolling down
			Down,
			//general condition
			General;
		}
}
