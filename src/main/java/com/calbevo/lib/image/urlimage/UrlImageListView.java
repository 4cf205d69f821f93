/*
 * A pull-to-refresh list whose inner ListView clears the images of URLImageView children when rows
 * are recycled or when the host calls onStop or onDestroyView. Every constructor runs
 * initRecyclers after super, which hooks a recycler listener onto the refreshable ListView. That
 * listener and both lifecycle methods route into resetUrlImageViews, which walks the view tree
 * depth-first.
 */
package com.calbevo.lib.image.urlimage;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

public class UrlImageListView extends PullToRefreshListView {
	
	@SuppressWarnings("unused")
	private static final String TAG = "UrlImageListView";
	
	/**
	 * defStyle is accepted but dropped.
	 */
	public UrlImageListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs); // the served pull-to-refresh list has no (Context, AttributeSet, int) constructor
		
		initRecyclers();
	}
	
	public UrlImageListView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		
		initRecyclers();
	}
	
	public UrlImageListView(final Context context) {
		super(context);
		
		initRecyclers();
	}

	public ListView getListView() {
		return getRefreshableView();
	}
	
	
	protected void onDestroyView() {
		
		resetUrlImageViews(getListView());
	}

	public void onStop() {
		resetUrlImageViews(getListView());
	}
	
	/**
	 * Only children are inspected, so a view passed in that is not a ViewGroup returns at once
	 * without being reset.
	 */
	protected void resetUrlImageViews(final View view) {
		
		if( (view == null) || !(view instanceof ViewGroup) )
			return;
		
		ViewGroup vg = (ViewGroup) view;
		int numChildren = vg.getChildCount();
		for(int iChild = 0; iChild < numChildren; iChild++) {
			
			View childView = vg.getChildAt(iChild);
			// ViewGroup is tested first, so any ViewGroup child is descended into rather than
			// reset.
			if(childView instanceof ViewGroup) {
				resetUrlImageViews(childView);
			} else if(childView instanceof URLImageView) {
				((URLImageView)childView).resetImage(false, false);
			}
		}
	}
	
	
	private void initRecyclers() {
		
		ListView actualList = getListView();
		
		// With no inner list, no listener is set and recycled rows keep their images.
		if(actualList != null) {
			actualList.setRecyclerListener(new AbsListView.RecyclerListener() {
				
				@Override
				public void onMovedToScrapHeap(final View view) {
					resetUrlImageViews(view);
				}
			});
		}
	}
}
