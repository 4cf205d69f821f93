/*
 * Turns a recognised "right" gesture drawn on a GestureOverlayView into a back press on the host
 * activity. The constructor loads a gesture library from a raw resource and, if loading succeeds,
 * makes the overlay's strokes transparent and non-fading. onGesturePerformed then matches each
 * gesture against that library. The activity and the overlay are both held weakly.
 */
package com.calbevo.lib.listener;

import android.app.Activity;
import android.gesture.Gesture;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.gesture.GestureOverlayView;
import android.gesture.Prediction;
import android.graphics.Color;
import android.text.TextUtils;

import com.calbevo.lib.R;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class BackGestureListener implements GestureOverlayView.OnGesturePerformedListener
{

	private GestureLibrary mGestureLibrary = null;
    private Reference<Activity> mActivityRef = null;
    private Reference<GestureOverlayView> mGestureLayer = null;
    

    public BackGestureListener(final Activity activity, GestureOverlayView gestureLayer) 
	{
		
		mActivityRef = new WeakReference<Activity>(activity);
		mGestureLayer = new WeakReference<GestureOverlayView>(gestureLayer);

		if ( mActivityRef.get() != null )
			mGestureLibrary = GestureLibraries.fromRawResource(mActivityRef.get(), R.raw.basic_gestures);

		// load() runs only for a non-null library, and the overlay is restyled only when loading
		// succeeded and the overlay is still reachable.
		if (mGestureLibrary != null && mGestureLibrary.load() && mGestureLayer.get() != null)
        {
            mGestureLayer.get().setGestureColor(Color.TRANSPARENT);
            mGestureLayer.get().setUncertainGestureColor(Color.TRANSPARENT);
            mGestureLayer.get().setFadeEnabled(false);
        }

	}

    
	@Override
	public void onGesturePerformed(final GestureOverlayView overlay, final Gesture gesture) {
		
		// Any exception, such as one from a null library or a collected activity, is swallowed, so
		// the gesture does nothing.
		try
		{
			ArrayList<Prediction> predictions = mGestureLibrary.recognize(gesture);
            
            if( predictions.size() > 0 )
            {
            	Prediction prediction = predictions.get(0);
            	
            	// Only the top prediction counts, and its score must exceed 1.0: a "right" match
            	// scoring 0.8 is ignored.
            	if ( (prediction.score > 1.0) && TextUtils.equals( prediction.name, "right") )
            	{
            		mActivityRef.get().onBackPressed();
            	}
            }
		} catch (Exception ex)
		{
			
		}
	}

}
