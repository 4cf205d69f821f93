/*
 * Finishes the host activity when the user flings rightwards while the pager is at position 0.
 * onTouch feeds every event to a GestureDetector whose onFling applies thresholds read from
 * ViewConfiguration at construction: the minimum fling velocity and the touch slop. The adapter
 * supplies the current position, and the context is held weakly and must be an Activity.
 */
package com.calbevo.lib.listener;

import android.app.Activity;
import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.calbevo.lib.interfaces.ViewPagerSwipeListener;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

public class HomeSwipeTouchListener implements View.OnTouchListener {
	public static final String TAG = HomeSwipeTouchListener.class.getSimpleName();

	/**
	 * Vertical speed may be at most this many times the minimum fling velocity before a fling is
	 * rejected.
	 */
	private static final int multipier = 10;
	private Reference<Context> mContext;
	private GestureDetector gestureDetector;
	private int swipeThresholdVelocity = -1;
	private int swipeMinDistance = -1;
	private ViewPagerSwipeListener adapter = null;

	public HomeSwipeTouchListener(final Context _context, final ViewPagerSwipeListener _listener) {
		mContext = new WeakReference<Context>(_context);

		adapter = _listener;

		ViewConfiguration vc = ViewConfiguration.get(_context);
		swipeThresholdVelocity = vc.getScaledMinimumFlingVelocity();
		swipeMinDistance = vc.getScaledTouchSlop();

		gestureDetector = new GestureDetector(new MyGestureDetector());
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return gestureDetector.onTouchEvent(event);
	}

	class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onFling(MotionEvent downEvent, MotionEvent e2, float velocityX, float velocityY) {
			// result is never set true, so every path returns false, including the one that
			// finishes the activity.
			boolean result = false;
			try {

				if (adapter != null && mContext != null && mContext.get() instanceof Activity) {
					int current_pos = adapter.getCurrentPosition();
					// Any page after the first leaves the fling to other handlers.
					if (current_pos > 0)
						return false;

					// With a minimum fling velocity of 50 px/s, a fling is rejected if it moves
					// faster than 500 px/s vertically or slower than 50 px/s horizontally.
					if (Math.abs(velocityY) > swipeThresholdVelocity * multipier)
						return result;

					if (Math.abs(velocityX) < swipeThresholdVelocity)
						return result;

					// The fling's end point must lie at least the touch slop from the view's left
					// edge.
					if (swipeMinDistance > e2.getX()) {
						return result;
					}

					if (velocityX > 0) // swipe right
					{
						if (mContext.get() == null)
							return false;

						// A negative position passes the earlier check but never finishes the
						// activity.
						if (current_pos == 0) {
							((Activity) mContext.get()).finish();
						}
					}
				}
			} catch (Exception ex) {
			}

			return result;
		}
	}

}
