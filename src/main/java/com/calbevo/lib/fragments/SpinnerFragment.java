/*
 * Base fragment that shows a rotating spinner image while any registered work object is still
 * pending. Subclasses pass the layout id, whose spinner_image view is looked up in onCreateView.
 * addWaiting_For records an object and posts startSpinner through the handler. removeWaiting_For
 * posts endSpinner only when no objects remain. Both spinner methods apply their visibility and
 * animation changes in runnables posted to the spinner view.
 */
package com.calbevo.lib.fragments;

import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.calbevo.lib.Constant;
import com.calbevo.lib.R;

import java.util.ArrayList;
import java.util.List;

public abstract class SpinnerFragment extends Fragment {

	public static final String TAG_DEBUG = "SpinnerDebug";

	private static String TAG = SpinnerFragment.class.getSimpleName();

	protected boolean mIsSpinnerActive = false;
	protected ImageView mSpinnerView = null;
	protected Drawable mSpinner = null;

	/**
	 * Guarded by synchronizing on the list itself. Duplicates are kept and remove drops one
	 * occurrence per call, so an object added twice must be removed twice.
	 */
	private List<Object> waiting_for = new ArrayList<Object>();//Used to monitor "Threads" for starting or ending spinner

	/**
	 * A Handler created without a looper binds to the thread that constructs the fragment, and its
	 * posted runnables run there.
	 */
	protected Handler handler = new Handler();
	protected ViewGroup mRootView = null;
	protected int mLayoutId;

	public SpinnerFragment(int layout) {
		mLayoutId = layout;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mRootView = (ViewGroup) inflater.inflate(
				mLayoutId, container, false);

		// If the layout has no spinner_image, the field stays null and startSpinner only sets the
		// flag.
		mSpinnerView = (ImageView) mRootView.findViewById(R.id.spinner_image);
		return mRootView;
	}
	
	public abstract void init();

	public void startSpinner(String tag) {
		if(Constant.DEBUG_MODE)
			Log.d(TAG_DEBUG, "startSpinner - " + tag);
		mIsSpinnerActive = true;
		if (mSpinnerView != null) {
			// Any running frame animation is stopped before the drawable is swapped.
			Drawable current = mSpinnerView.getDrawable();
			if(current instanceof AnimationDrawable) {
				((AnimationDrawable)current).stop();
			}		
			// The drawable is loaded once and reused on later starts.
			if(mSpinner == null) {
				mSpinner = getResources().getDrawable(R.drawable.spinner_white_48);
			}
			mSpinnerView.setImageDrawable(mSpinner);			
			mSpinnerView.post(new Runnable() {
				@Override
				public void run() {
					mSpinnerView.setVisibility(View.VISIBLE);
					mSpinnerView.startAnimation(AnimationUtils
							.loadAnimation(getActivity(),
									R.anim.rotate_indefinitly));
					// Stopping and then starting restarts a frame animation from its first frame.
					if(mSpinner instanceof AnimationDrawable) {
						((AnimationDrawable)mSpinner).stop();
						((AnimationDrawable)mSpinner).start();
					}
				}
			});
		}
	}

	public void endSpinner(String tag) {
		mIsSpinnerActive = false;
		if(Constant.DEBUG_MODE)
			Log.d(TAG_DEBUG, "endSpinner - " + tag);

		if(mSpinnerView == null) {
			// Falls back to simple_spinner. mRootView is read, so onCreateView must have run.
			mSpinnerView = (ImageView) mRootView.findViewById(R.id.simple_spinner);
		}
		if (mSpinnerView != null) {
			Drawable current = mSpinnerView.getDrawable();
			if(current instanceof AnimationDrawable) {
				((AnimationDrawable)current).stop();
			}		
			mSpinnerView.post(new Runnable() {
				@Override
				public void run() {
					mSpinnerView.clearAnimation();
					// INVISIBLE hides the spinner but keeps its layout space.
					mSpinnerView.setVisibility(View.INVISIBLE);
					if(mSpinner instanceof AnimationDrawable) {
						((AnimationDrawable)mSpinner).stop();
					}
				}
			});
		}
	}

	public void addWaiting_For(Object obj, final String tag) {
		if (obj != null) {
			synchronized (waiting_for) {
				if(Constant.DEBUG_MODE) DebugLog(TAG, "addWaiting_For - " + tag + " - " + obj.toString());
				waiting_for.add(obj);
				if(Constant.DEBUG_MODE) DebugLog(TAG, "addWaiting_For size- " + waiting_for.size());

				// only start the spinner on the UI thread.
				handler.post(new Runnable() {
					@Override
					public void run() {
						startSpinner(tag);
					}
				});
			}
		}

	}

	public void removeWaiting_For(Object obj, final String tag) {
		if (obj != null) {
			synchronized (waiting_for) {
				if(Constant.DEBUG_MODE) Log.d(TAG_DEBUG, "removeWaiting_For - " + tag + " - " + obj.toString());
				waiting_for.remove(obj);
				if(Constant.DEBUG_MODE) Log.d(TAG_DEBUG, "removeWaiting_For size- " + waiting_for.size());
				// Add A, add B, remove A: the spinner keeps running. Remove B: endSpinner is
				// posted. Removing an object that was never added also ends the spinner if the
				// list is empty.
				if (waiting_for.isEmpty()) {
					// only end the spinner on the UI thread.
					handler.post(new Runnable() {
						@Override
						public void run() {
							endSpinner(tag);
						}
					});
				}
			}
		}
	}

	protected void DebugLog(String tag, String msg) {
		if (Constant.DEBUG_MODE) {
			Log.d(tag, msg);
		}
	}

}
