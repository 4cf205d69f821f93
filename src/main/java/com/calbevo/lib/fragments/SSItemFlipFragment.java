/*
 * Shows one item page that swaps among a lock view, a preview view and a comments view inside its
 * child container, with mSelectedFragment recording which one is committed. selectFragment picks
 * the child: lock mode reported by the host activity comes first, then comments if comments are
 * already selected, otherwise preview. onCardFlip switches between preview and comments with slide
 * animations. The selected view and unsent comment text are written by onSaveInstanceState or
 * getStateAsBundle and read back in onCreateView or restoreStateFromBundle, then handed to the
 * comments view the next time it is selected for the same record key. Lock-mode queries and
 * actions are forwarded to the host activity.
 */
package com.calbevo.lib.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calbevo.lib.R;
import com.calbevo.lib.interfaces.CardFlipInterface;
import com.calbevo.lib.interfaces.LockScreenInterface;
import com.calbevo.lib.util.SocialScopePreferences;
import com.google.android.apps.analytics.easytracking.AnalyticsTracker;

public class SSItemFlipFragment extends BaseSSItemPagerFragment implements CardFlipInterface, LockScreenInterface {

	public static final String KEY_ITEM_MID="SSItemFlipFragment.item.mid";
	/**
	 * The text is saved only when it is non-empty, always together with KEY_ITEM_MID, so a restore
	 * can check that it belongs to the current record.
	 */
	public static final String KEY_COMMENT_TEXT="SSItemFlipFragment.comment.text";
	public static final String KEY_SELECTED_FRAGMENT="SSItemFlipFragment.selected";

	protected static String TAG = SSItemFlipFragment.class.getSimpleName();

	protected SSItemFlipPreviewFragment mPreviewFragment = null;
	protected CommentsFragment mDetailFragment = null;
	protected SSItemLockFragment mLockFragment = null;
	
	/**
	 * True while the comments view is the face. onBackPressed checks it first, so back flips to
	 * the preview before it touches lock mode.
	 */
	protected boolean mShowingBack = false;
	/**
	 * Holds pending restored text until selectFragment gives it to a comments fragment. Both
	 * pending fields are then cleared, so the text is applied once.
	 */
	protected String mStoredEnteredText = null;
	protected String mStoredItemMid = null;
	protected boolean mIsSelected = false;
	/**
	 * Set only by onVisible and cleared by onDeselected, so a page that is not selected refreshes
	 * its lock view at most once between deselections.
	 */
	protected boolean mIsVisible = false;
	protected int mPosition = 0;

	protected enum FragmentType {NO_FRAGMENT, LOCK_FRAGMENT, PREVIEW_FRAGMENT, COMMENT_FRAGMENT};

	/**
	 * NO_FRAGMENT means no child has been committed. The next selectFragment call then always runs
	 * a replace for the lock or preview view.
	 */
	protected FragmentType mSelectedFragment = FragmentType.NO_FRAGMENT;

	public void setPosition(int position){
		mPosition = position;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ViewGroup rootView = (ViewGroup) inflater.inflate(
				R.layout.flip_fragment_container, container, false);
		// Reset before reading saved state. Without a saved key it stays NO_FRAGMENT, so
		// onViewCreated will commit a fresh child.
		mSelectedFragment = FragmentType.NO_FRAGMENT;

		if(savedInstanceState!=null) {
			if(savedInstanceState.containsKey(KEY_SELECTED_FRAGMENT)) {
				// valueOf throws IllegalArgumentException if the stored string is not the name of
				// a FragmentType constant.
				mSelectedFragment = FragmentType.valueOf(savedInstanceState.getString(KEY_SELECTED_FRAGMENT, FragmentType.NO_FRAGMENT.name()));
			}
			if (savedInstanceState.containsKey(KEY_ITEM_MID)) {
				mStoredItemMid = savedInstanceState.getString(KEY_ITEM_MID);
				mStoredEnteredText = savedInstanceState.getString(KEY_COMMENT_TEXT);
			}
		}

		return rootView;
	}

	/**
	 * Uses the same keys as onCreateView but does not reset mSelectedFragment first, so a bundle
	 * without KEY_SELECTED_FRAGMENT keeps the current selection.
	 */
	public void restoreStateFromBundle(Bundle savedInstanceState) {
		if(savedInstanceState!=null) {
			if(savedInstanceState.containsKey(KEY_SELECTED_FRAGMENT)) {
				mSelectedFragment = FragmentType.valueOf(savedInstanceState.getString(KEY_SELECTED_FRAGMENT, FragmentType.NO_FRAGMENT.name()));
			}
			if (savedInstanceState.containsKey(KEY_ITEM_MID)) {
				mStoredItemMid = savedInstanceState.getString(KEY_ITEM_MID);
				mStoredEnteredText = savedInstanceState.getString(KEY_COMMENT_TEXT);
			}
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Children built for an earlier view are dropped so that selectFragment creates new ones
		// for this container. mSelectedFragment is kept, so a restored COMMENT_FRAGMENT reopens
		// the comments view.
		mPreviewFragment = null;
		mDetailFragment = null;
		mLockFragment = null;
		mShowingBack = false;
		if(mRecord != null) {
			// The first display passes isSelected false, so the lock or preview view gets
			// onVisible rather than onSelected.
			selectFragment(false);
		}
	}

	protected void selectFragment(boolean isSelected) {
		selectFragment(isSelected, false, false);
	}

	protected void selectFragment(boolean isSelected, boolean isFirstSelection) {
		selectFragment(isSelected, isFirstSelection, false);
	}

	protected void selectFragment(boolean isSelected, boolean isFirstSelection, boolean animateTransition) {
		if(mRecord != null) {
			FragmentManager fm = getChildFragmentManager();
			if(isLockModeEnabled()) {
				if(mLockFragment == null) {
					mLockFragment = new SSItemLockFragment(mRecord);
				}
				// Replace only on a change of view, so repeated calls do not re-commit the same
				// child. They only forward onSelected or onVisible.
				if(mSelectedFragment != FragmentType.LOCK_FRAGMENT) {
					mSelectedFragment = FragmentType.LOCK_FRAGMENT;
					if(animateTransition) {
						fm.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE).replace(R.id.container, mLockFragment).commit();
					} else {
						fm.beginTransaction().replace(R.id.container, mLockFragment).commit();
					}
				}
				if(isSelected) {
					mLockFragment.setPosition(mPosition);
					mLockFragment.onSelected(isFirstSelection);
				} else {
					mLockFragment.onVisible();
				}
			} else if(mSelectedFragment == FragmentType.COMMENT_FRAGMENT) {
				if(mDetailFragment == null) {
					mDetailFragment = new CommentsFragment(mRecord);
				}
				if(!mShowingBack) {
					// Both values must be non-empty and the saved key must equal the record key.
					// Text saved for key "a" stays pending while this page shows "b".
					if (!TextUtils.isEmpty(mStoredEnteredText) && !TextUtils.isEmpty(mStoredItemMid) && TextUtils.equals(mRecord.getKey(), mStoredItemMid)) {
						mDetailFragment.setEnteredText(mStoredEnteredText);
						mStoredEnteredText = null;
						mStoredItemMid = null;
					}
					mShowingBack = true;
				}
				// The replace is skipped while the comments fragment is already attached, which
				// happens after a flip has committed it.
				if(!mDetailFragment.isAdded()) {
					mSelectedFragment = FragmentType.COMMENT_FRAGMENT;
					fm.beginTransaction().replace(R.id.container, mDetailFragment).commit();
				}
			} else {
				if(mPreviewFragment == null) {
					mPreviewFragment = new SSItemFlipPreviewFragment(mRecord);
				}
				if(mSelectedFragment != FragmentType.PREVIEW_FRAGMENT) {
					mSelectedFragment = FragmentType.PREVIEW_FRAGMENT;
					if(animateTransition) {
						fm.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).replace(R.id.container, mPreviewFragment).commit();
					} else {
						fm.beginTransaction().replace(R.id.container, mPreviewFragment).commit();
					}
				}
				if(isSelected) {
					mPreviewFragment.onSelected();
				} else {
					mPreviewFragment.onVisible();
				}
			}
			// A page view is tracked only on selection and only when the activity implements
			// AnalyticsTracker. The page name is the constant's name, for example
			// "PREVIEW_FRAGMENT".
			if(isSelected && mSelectedFragment != FragmentType.NO_FRAGMENT && getActivity() != null && getActivity() instanceof AnalyticsTracker) {
				/**
				 * Track a Google Analytics page view.
				 */
				((AnalyticsTracker)(getActivity())).trackPageView(mSelectedFragment.name());
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		DebugLog(TAG, "OnPause!!");
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// After a stop, the next selectFragment rebuilds the children. Because the selection is
		// NO_FRAGMENT, it shows lock or preview, not comments.
		mPreviewFragment = null;
		mDetailFragment = null;
		mShowingBack = false;
		mLockFragment = null;
		mSelectedFragment = FragmentType.NO_FRAGMENT;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		DebugLog(TAG, "OnDetach!!");
	}

	public void onSelected(boolean isFirstSelection) {
		DebugLog(TAG, "onSelected");
		mIsSelected = true;
		selectFragment(true, isFirstSelection);
	}

	public boolean isPageVisible() {
		return mIsVisible;
	}

	public void onVisible() {
		// Acts only for a page that is not selected, once, and only when lock mode is enabled and
		// ACTIVE.
		if(!mIsSelected && !mIsVisible && isLockModeEnabled() && getLockModeState() == LockModeState.LOCK_MODE_ACTIVE) {
			mIsVisible = true;
			selectFragment(false);
		}
	}

	public void onDeselected() {
		DebugLog(TAG, "onDeselected");
		mIsSelected = false;
		mIsVisible = false;
		// The comments view gets no deselect callback here.
		switch(mSelectedFragment) {
		case PREVIEW_FRAGMENT:
			if(mPreviewFragment != null) {
				mPreviewFragment.onDeselected();
			}
			break;
		case LOCK_FRAGMENT:
			if(mLockFragment != null) {
				mLockFragment.onDeselected();
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		DebugLog(TAG, "onSaveInstanceState isSelected: " + mIsSelected + ", key: " + (mRecord!=null?mRecord.getKey():"null"));
		// Only the comments view has state to save. KEY_SELECTED_FRAGMENT is written only for the
		// selected page, so other pages restore to the default view. Preferences are written on
		// every save while comments are shown.
		switch(mSelectedFragment) {
		case COMMENT_FRAGMENT:
			if(mDetailFragment != null) {
				String enteredText = mDetailFragment.getEnteredText();
				if(!TextUtils.isEmpty(enteredText)) {
					outState.putString(KEY_COMMENT_TEXT, enteredText);
					outState.putString(KEY_ITEM_MID, mRecord.getKey());
					if(mIsSelected) {
						SocialScopePreferences.getInstance().setString("com.socialscope.lockscreen.current_item_comment", enteredText);
						SocialScopePreferences.getInstance().setString("com.socialscope.lockscreen.current_item_key", mRecord.getKey());
					}
				} else {
					if(mIsSelected) {
						SocialScopePreferences.getInstance().setString("com.socialscope.lockscreen.current_item_comment", "");
						SocialScopePreferences.getInstance().setString("com.socialscope.lockscreen.current_item_key", mRecord.getKey());
					}
				}
				if(mIsSelected) {
					outState.putString(KEY_SELECTED_FRAGMENT, FragmentType.COMMENT_FRAGMENT.name());
				}
				SocialScopePreferences.getInstance().setString("com.socialscope.lockscreen.current_item_view", FragmentType.COMMENT_FRAGMENT.name());
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Unlike onSaveInstanceState, this always records COMMENT_FRAGMENT whether or not the page is
	 * selected, and writes no preferences. For any other view it returns an empty bundle.
	 */
	public Bundle getStateAsBundle() {
		Bundle outState = new Bundle();
		switch(mSelectedFragment) {
		case COMMENT_FRAGMENT:
			if(mDetailFragment != null) {
				String enteredText = mDetailFragment.getEnteredText();
				if(!TextUtils.isEmpty(enteredText)) {
					outState.putString(KEY_COMMENT_TEXT, enteredText);
					outState.putString(KEY_ITEM_MID, mRecord.getKey());
				}
				outState.putString(KEY_SELECTED_FRAGMENT, FragmentType.COMMENT_FRAGMENT.name());
			}
			break;
		default:
			break;
		}
		return outState;
	}

	/**
	 * Order: flip back from comments, then turn lock mode on if it is off, then move ACTIVE to
	 * GUARDED. A false return leaves back handling to the caller.
	 */
	public boolean onBackPressed() {
		if(mShowingBack) {
			onCardFlip();
			return true;
		} else if(!isLockModeEnabled()) {
			// Goes through this class's toggleLockMode, which also sets GUARDED and reselects with
			// an animated transition.
			toggleLockMode();
			return true;
		} else if(getLockModeState() == LockModeState.LOCK_MODE_ACTIVE) { 
			// An active lock screen goes back to the guarded state
			setLockModeState(LockModeState.LOCK_MODE_GUARDED);
			if(mLockFragment != null) {
				mLockFragment.setupLockScreen();
			}
			return true;
		}
		// not handled here
		return false;
	}

	@Override
	public void onCardFlip() {
		if(mShowingBack) {
			if(mPreviewFragment == null) {
				mPreviewFragment = new SSItemFlipPreviewFragment(mRecord);
			}
			// The selection is updated before the commit, so onSaveInstanceState no longer saves
			// comment text.
			mSelectedFragment = FragmentType.PREVIEW_FRAGMENT;
			mShowingBack = false;
			getChildFragmentManager().beginTransaction().setCustomAnimations(R.animator.card_slide_top_in, R.animator.card_slide_top_out)
			.replace(R.id.container, mPreviewFragment).commit();
		} else {
			// Unlike selectFragment's comments branch, this path does not apply stored text.
			mShowingBack = true;
			if(mDetailFragment == null) {
				mDetailFragment = new CommentsFragment(mRecord);
			}
			mSelectedFragment = FragmentType.COMMENT_FRAGMENT;
			getChildFragmentManager().beginTransaction().setCustomAnimations(R.animator.card_slide_bottom_in, R.animator.card_slide_bottom_out)
			.replace(R.id.container, mDetailFragment).commit();
		}
	}

	@Override
	public boolean isLockModeEnabled() {
		// Returns false when there is no activity or the activity does not implement
		// LockScreenInterface.
		return getActivity() != null && getActivity() instanceof LockScreenInterface ? ((LockScreenInterface)getActivity()).isLockModeEnabled() : false;
	}

	@Override
	public void dismissAndLaunch(Intent intent) {
		// Like the methods below, this only checks for null and then casts, so the attached
		// activity must implement LockScreenInterface.
		if(getActivity() != null) {
			((LockScreenInterface)getActivity()).dismissAndLaunch(intent);
		}
	}

	@Override
	public void dismissAndFinish() {
		if(getActivity() != null) {
			((LockScreenInterface)getActivity()).dismissAndFinish();
		}
	}

	@Override
	public void dismissKeyguard() {
		if(getActivity() != null) {
			((LockScreenInterface)getActivity()).dismissKeyguard();
		}		
	}

	public void showCommentsFragment() {
		// Toggles the activity's lock mode directly, without the GUARDED reset or reselect done by
		// toggleLockMode. It then flips to comments unless they are already selected.
		if(isLockModeEnabled()) {
			((LockScreenInterface)getActivity()).toggleLockMode();
		}
		if(getActivity() != null) {
			if(mSelectedFragment != FragmentType.COMMENT_FRAGMENT) {
				onCardFlip();
			}
		}
	}
	
	@Override
	public void dismissLockMode() {
		if(isLockModeEnabled()) {
			((LockScreenInterface)getActivity()).toggleLockMode();
			// Reselects with an animated transition. The page shows comments or preview once the
			// activity no longer reports lock mode.
			selectFragment(true, false, true);
		}
	}

	@Override
	public void toggleLockMode() {
		if(getActivity() != null) {
			((LockScreenInterface)getActivity()).toggleLockMode();
			// The state is reset to GUARDED before reselecting, so a lock view shown again starts
			// guarded.
			setLockModeState(LockModeState.LOCK_MODE_GUARDED);
			selectFragment(true, false, true);
		}
	}

	@Override
	public LockModeState getLockModeState() {
		// With no activity, GUARDED is reported.
		return getActivity() != null?((LockScreenInterface)getActivity()).getLockModeState() : LockModeState.LOCK_MODE_GUARDED;
	}

	@Override
	public void setLockModeState(LockModeState state) {
		if(getActivity() != null) {
			((LockScreenInterface)getActivity()).setLockModeState(state);
			if(mLockFragment != null) {
				// The lock fragment is told of the change only after the activity holds the new
				// state.
				mLockFragment.onLockModeStateChange();
			}
		}
	}

}
