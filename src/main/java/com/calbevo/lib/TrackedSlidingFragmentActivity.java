package com.calbevo.lib;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.slidingmenu.lib.SlidingMenu;

/**
 * A tracked FragmentActivity carrying a SlidingMenu. The activity's own view is set with
 * setActivityView; setAboveContentView then puts one of its views (or the whole view) inside the
 * sliding menu, in the place it had, with the behind view as the menu. The menu stays in the
 * window's view tree, so findViewById reaches the above and the behind views alike.
 */
public class TrackedSlidingFragmentActivity extends TrackedFragmentActivity {

	private SlidingMenu mSlidingMenu = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSlidingMenu = new SlidingMenu(this);
	}

	public SlidingMenu getSlidingMenu() {
		return mSlidingMenu;
	}

	/**
	 * Sets the activity's whole view as the window content.
	 */
	public void setActivityView(View view) {
		setContentView(view);
	}

	/**
	 * The view slides above the menu. It takes the place (and the layout parameters) it had in its
	 * parent; without a parent the sliding menu becomes the window content.
	 */
	public void setAboveContentView(View view) {
		ViewGroup parent = (ViewGroup) view.getParent();
		if (mSlidingMenu.getParent() instanceof ViewGroup) {
			((ViewGroup) mSlidingMenu.getParent()).removeView(mSlidingMenu);
		}
		if (parent != null) {
			int index = parent.indexOfChild(view);
			ViewGroup.LayoutParams params = view.getLayoutParams();
			parent.removeView(view);
			mSlidingMenu.setContent(view);
			parent.addView(mSlidingMenu, index, params);
		} else {
			mSlidingMenu.setContent(view);
			setContentView(mSlidingMenu);
		}
	}

	public void setBehindContentView(int layoutResId) {
		setBehindContentView(getLayoutInflater().inflate(layoutResId, null));
	}

	public void setBehindContentView(View view) {
		mSlidingMenu.setMenu(view);
	}

	/**
	 * Whether the window's action bar slides with the content. These screens have no window action
	 * bar (they draw their own title bar inside the activity's view), so there is nothing to move.
	 */
	public void setSlidingActionBarEnabled(boolean enabled) {
	}
}
