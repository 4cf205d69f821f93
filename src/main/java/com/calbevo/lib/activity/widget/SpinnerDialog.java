/*
 * Abstract dialog that shows a spinning image while callers still have work outstanding. Callers
 * register objects with addWaiting_For and remove them with removeWaiting_For. The shared
 * waiting_for list, locked on itself, decides when the spinner starts and stops. Each start or
 * stop is posted to the handler, and each view change is then posted to the spinner view's own
 * queue. mSpinnerView is only found once onCreate has run, so spinner calls made before that
 * change nothing on screen.
 */
package com.calbevo.lib.activity.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.calbevo.lib.Constant;
import com.calbevo.lib.R;

import java.util.ArrayList;
import java.util.List;

public abstract class SpinnerDialog extends Dialog {
	private static String TAG = SpinnerDialog.class.getSimpleName();
	
	/**
	 * Log tag for startSpinner, endSpinner and removeWaiting_For when Constant.DEBUG_MODE is on;
	 * addWaiting_For logs under TAG instead.
	 */
	public static final String TAG_DEBUG = "SpinnerDebug";
	
	/**
	 * Set true by startSpinner and false by endSpinner; nothing in this class reads it, so it is
	 * there for subclasses to query.
	 */
	protected boolean mIsSpinnerActive = false;
		
	/**
	 * Found by spinner_image in onCreate, or later by simple_spinner in endSpinner; while null,
	 * startSpinner changes nothing visible.
	 */
	protected ImageView mSpinnerView = null;
	/**
	 * Loaded on the first startSpinner and reused for every later start.
	 */
	protected Drawable mSpinner = null;
	
	/** Objects we are waiting for before ending the spinner */
	private List<Object> waiting_for = new ArrayList<Object>();
	/**
	 * Created with the dialog, so posted start and end calls run on the looper of the thread that
	 * constructed it.
	 */
	protected Handler handler = new Handler();
	
	protected Context mContext = null;
	protected int mLayoutId;
	
	public SpinnerDialog(Context context, int layout) {
		super(context);	
		mContext = context;
		mLayoutId = layout;
	}
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because Android rejects window features requested after
		// content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(mLayoutId);

		mSpinnerView = (ImageView)findViewById(R.id.spinner_image);
	}

	abstract public void init();
		
	public void startSpinner(String tag){
		if (Constant.DEBUG_MODE)
        	Log.d(TAG_DEBUG, "startSpinner - "+tag);
		mIsSpinnerActive = true;
		if (mSpinnerView != null){		
            // Stops any frame animation still on the view before its drawable is replaced.
            Drawable d = mSpinnerView.getDrawable();
            if (d instanceof AnimationDrawable) {
            	((AnimationDrawable)d).stop();            		
            }
            
            if (mSpinner == null){
        		mSpinner = getContext().getResources().getDrawable(R.drawable.spinner_black_16);
            }
    		mSpinnerView.setImageDrawable(mSpinner);
    		
            // Posted so the view is shown after the drawable swap. Stopping the AnimationDrawable
            // before starting it makes a repeated call restart the animation.
            mSpinnerView.post(new Runnable() {
				@Override
				public void run() {
		    		mSpinnerView.setVisibility(View.VISIBLE);
		    		mSpinnerView.startAnimation(AnimationUtils.loadAnimation(getContext(),
							R.anim.rotate_indefinitly));
					if (mSpinner instanceof AnimationDrawable){
						((AnimationDrawable)mSpinner).stop();
						((AnimationDrawable)mSpinner).start();
					}
				}            	
            });
		}
	}
	
	/**
	 * mIsSpinnerActive is cleared at once. Clearing the rotation, hiding the view and stopping the
	 * drawable happen later in a posted runnable; INVISIBLE keeps the view's layout space.
	 */
	public void endSpinner(String tag){
		mIsSpinnerActive = false;
		if (Constant.DEBUG_MODE){
        	Log.d(TAG_DEBUG, "endSpinner - "+tag);
		}
		
		// Falls back to the simple_spinner view when onCreate found no spinner_image.
		if (mSpinnerView == null)
			mSpinnerView = (ImageView) findViewById(R.id.simple_spinner);
		
		if (mSpinnerView != null){
            Drawable d = mSpinnerView.getDrawable();
            if (d instanceof AnimationDrawable) {
            	((AnimationDrawable)d).stop();            		
            }
            
            mSpinnerView.post(new Runnable() {
				@Override
				public void run() {
					mSpinnerView.clearAnimation();
					mSpinnerView.setVisibility(View.INVISIBLE);
					if (mSpinner instanceof AnimationDrawable){
						((AnimationDrawable)mSpinner).stop();
					}
				}            	
            });
		}
	}
	
	/**
	 * Null objects are ignored. Each call adds one entry, so an object added twice needs two
	 * removals. A start is posted on every add, even while the spinner is already running.
	 */
	public void addWaiting_For(final Object obj, final String tag){
		if (obj != null){
    		synchronized(waiting_for){
    			if (Constant.DEBUG_MODE){
    				Log.d(TAG, "addWaiting_For - "+tag+" - "+obj.toString());
    			}
    			waiting_for.add(obj);
    			if (Constant.DEBUG_MODE){
    				Log.d(TAG, "addWaiting_For size- "+waiting_for.size());
    			}
            	handler.post(new Runnable() {
					@Override
					public void run() {
			    		startSpinner(tag);
					}            	
            	});
    		}
		}
	}
	
	public void removeWaiting_For(final Object obj, final String tag){
		if (obj != null){
    		synchronized(waiting_for){
    			if (Constant.DEBUG_MODE){
    				Log.d( TAG_DEBUG, "removeWaiting_For - "+tag+" - "+obj.toString());
    			}
    			// remove drops only the first equal entry and ignores absent objects. For example,
    			// after adding A and B, removing A keeps the spinner running and removing B ends
    			// it. Removing an absent object from an empty list still posts endSpinner.
    			waiting_for.remove(obj);
    			if (Constant.DEBUG_MODE){
    				Log.d( TAG_DEBUG, "removeWaiting_For size- "+waiting_for.size());
    			}
    			
    			if (waiting_for.isEmpty()){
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
}
