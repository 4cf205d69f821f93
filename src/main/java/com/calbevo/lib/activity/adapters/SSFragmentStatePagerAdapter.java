/*
 * ViewPager drives this adapter in cycles. Each cycle is startUpdate, then any number of
 * instantiateItem and destroyItem calls, then finishUpdate. The instantiate and destroy calls
 * queue adds and removes on one shared FragmentTransaction, and finishUpdate commits it and runs
 * it. A live page sits in mFragments. A destroyed page leaves its saved state in mSavedState,
 * which instantiateItem hands to the next fragment made for that position. setPrimaryItem moves
 * menu visibility and the user-visible hint to the current page. saveState and restoreState carry
 * both lists through a Bundle.
 */
package com.calbevo.lib.activity.adapters;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.View;

import java.util.ArrayList;

/**
 * Pager adapter that keeps one fragment per page and, when a page is destroyed, only its saved
 * state. Subclasses can reach the live fragments through mFragments (indexed by position, null
 * for a page that is not instantiated). The container methods are the View forms, so subclasses
 * may override instantiateItem(View, int) and destroyItem(View, int, Object).
 */
public abstract class SSFragmentStatePagerAdapter extends PagerAdapter {

	private final FragmentManager mFragmentManager;
	/**
	 * Begun by the first instantiateItem or destroyItem of a cycle and reset to null by
	 * finishUpdate, so one commit carries every change of the cycle.
	 */
	private FragmentTransaction mCurTransaction = null;

	private ArrayList<Fragment.SavedState> mSavedState = new ArrayList<Fragment.SavedState>();
	protected ArrayList<Fragment> mFragments = new ArrayList<Fragment>();
	private Fragment mCurrentPrimaryItem = null;

	public SSFragmentStatePagerAdapter(FragmentManager fm) {
		mFragmentManager = fm;
	}

	/**
	 * Return the Fragment associated with a specified position.
	 */
	public abstract Fragment getItem(int position);

	@Override
	public void startUpdate(View container) {
	}

	@Override
	public Object instantiateItem(View container, int position) {
		// An existing fragment for the position is handed back as it is.
		if (mFragments.size() > position) {
			Fragment f = mFragments.get(position);
			if (f != null) {
				return f;
			}
		}

		if (mCurTransaction == null) {
			mCurTransaction = mFragmentManager.beginTransaction();
		}

		// The state must be set before the transaction adds the fragment, which is why it is
		// applied here.
		Fragment fragment = getItem(position);
		if (mSavedState.size() > position) {
			Fragment.SavedState fss = mSavedState.get(position);
			if (fss != null) {
				fragment.setInitialSavedState(fss);
			}
		}
		// Pads the list so set() works: for position 3 on an empty list, four slots are added, the
		// first three null.
		while (mFragments.size() <= position) {
			mFragments.add(null);
		}
		// Every new page starts hidden from menus and not user visible; only setPrimaryItem turns
		// these on.
		fragment.setMenuVisibility(false);
		fragment.setUserVisibleHint(false);
		mFragments.set(position, fragment);
		mCurTransaction.add(container.getId(), fragment);

		return fragment;
	}

	@Override
	public void destroyItem(View container, int position, Object object) {
		Fragment fragment = (Fragment) object;

		if (mCurTransaction == null) {
			mCurTransaction = mFragmentManager.beginTransaction();
		}
		while (mSavedState.size() <= position) {
			mSavedState.add(null);
		}
		// The state is taken while the fragment is still added. It outlives the fragment so the
		// page can be rebuilt later.
		mSavedState.set(position, mFragmentManager.saveFragmentInstanceState(fragment));
		if (mFragments.size() > position) {
			mFragments.set(position, null);
		}

		mCurTransaction.remove(fragment);
	}

	@Override
	public void setPrimaryItem(View container, int position, Object object) {
		Fragment fragment = (Fragment) object;
		if (fragment != mCurrentPrimaryItem) {
			if (mCurrentPrimaryItem != null) {
				mCurrentPrimaryItem.setMenuVisibility(false);
				mCurrentPrimaryItem.setUserVisibleHint(false);
			}
			if (fragment != null) {
				fragment.setMenuVisibility(true);
				fragment.setUserVisibleHint(true);
			}
			mCurrentPrimaryItem = fragment;
		}
	}

	@Override
	public void finishUpdate(View container) {
		if (mCurTransaction != null) {
			// The commit is allowed after the activity has saved its state.
			// executePendingTransactions then applies the queued adds and removes at once rather
			// than later on the main loop.
			mCurTransaction.commitAllowingStateLoss();
			mCurTransaction = null;
			mFragmentManager.executePendingTransactions();
		}
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return ((Fragment) object).getView() == view;
	}

	@Override
	public Parcelable saveState() {
		Bundle state = null;
		if (mSavedState.size() > 0) {
			state = new Bundle();
			Fragment.SavedState[] fss = new Fragment.SavedState[mSavedState.size()];
			mSavedState.toArray(fss);
			state.putParcelableArray("states", fss);
		}
		for (int i = 0; i < mFragments.size(); i++) {
			Fragment f = mFragments.get(i);
			if (f != null) {
				if (state == null) {
					state = new Bundle();
				}
				// Keys "f0", "f1" and so on name the live fragments; restoreState parses the
				// digits after "f" back into a position.
				String key = "f" + i;
				mFragmentManager.putFragment(state, key, f);
			}
		}
		return state;
	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {
		if (state != null) {
			Bundle bundle = (Bundle) state;
			bundle.setClassLoader(loader);
			Parcelable[] fss = bundle.getParcelableArray("states");
			mSavedState.clear();
			mFragments.clear();
			if (fss != null) {
				for (int i = 0; i < fss.length; i++) {
					mSavedState.add((Fragment.SavedState) fss[i]);
				}
			}
			// A key "f2" gives index 2, and positions 0 and 1 are padded with null until their own
			// keys fill them.
			for (String key : bundle.keySet()) {
				if (key.startsWith("f")) {
					int index = Integer.parseInt(key.substring(1));
					Fragment f = mFragmentManager.getFragment(bundle, key);
					if (f != null) {
						while (mFragments.size() <= index) {
							mFragments.add(null);
						}
						// Restored pages start without menus until setPrimaryItem picks the
						// current one.
						f.setMenuVisibility(false);
						mFragments.set(index, f);
					}
				}
			}
		}
	}
}
