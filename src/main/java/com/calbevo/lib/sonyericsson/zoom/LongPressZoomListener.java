/*
 * Turns raw touch events on a view into pan, fling and zoom calls on a DynamicZoomControl, plus
 * click and double-tap handling. onTouch feeds a VelocityTracker and dispatches on the masked
 * action. With one finger, the gesture pans once the finger leaves the touch slop, or zooms by
 * vertical drag after mLongPressRunnable fires and sets ZOOM mode. With two fingers, it zooms in
 * fixed steps as their distance changes, and the release starts a fling. down and up run a small
 * double-tap state machine that resets the zoom on a second tap; the pinch fields and density are
 * static, so every instance shares them. setZoomControl must be called before the first touch,
 * since onTouch uses the control without a null check.
 */
package com.calbevo.lib.sonyericsson.zoom;

import android.content.Context;
import android.os.Vibrator;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

public class LongPressZoomListener implements View.OnTouchListener {
	 /**
	  * Vibration length in milliseconds that confirms the long press switched to zoom mode.
	  */
	 private static final long VIBRATE_TIME = 50;
	    public static final float ZOOM = 0.1f;
	    public static final float MAX_SCALE = 2.5f;
	    public static final float MIN_SCALE = 0.5f;
	    /**
	     * Fixed per-event pinch steps; 0.952 is about 1/1.05, so one grow step followed by one
	     * shrink step leaves the zoom almost unchanged.
	     */
	    public static final float ZOOM_IN_FACTOR = 1.05f;
	    public static final float ZOOM_OUT_FACTOR = 0.952f;
	    
	     protected static float x2;
	     protected static float y2;
	     
	    
	    protected static float density;
	    protected static float dist_delta = 0;
	    /**
	     * The previous two-finger event's distance and first-finger position, seeded in the
	     * ACTION_POINTER_1_DOWN case and advanced on every two-finger move.
	     */
	    protected static float dist_curr = -1; 
	    protected static float dist_pre = -1; 
	    protected static float dist_scale = 0;
	    protected static float x1_pre;
	    protected static float y1_pre;
	    
	    /**
	     * Screen width in pixels times density, rewritten by every constructor call.
	     */
	    public static float SCALE_DIVISOR;
	    
	    /**
	     * Recorded at ACTION_DOWN and passed to down and up, which ignore any id other than 0.
	     */
	    private int pointerId;
	    
	    /**
	     * mX/mY hold the previous event's position so move deltas are per event; mDownX/mDownY
	     * keep the first touch as the zoom pivot and slop origin.
	     */
	    private float mX;
	    private float mY;
	    private float mDownX;
	    private float mDownY;
	    
	    /**
	     * UNDEFINED until a gesture is classified; PAN and ZOOM steer single-finger moves, while
	     * GROW and SHRINK only label one pinch step.
	     */
	    private enum Mode {
	        UNDEFINED,
	        PAN,
	        ZOOM,
	        GROW,
	        SHRINK
	    }
	    private Mode mMode = Mode.UNDEFINED;

	    private DynamicZoomControl mZoomControl;
	    private VelocityTracker mVelocityTracker;
	    private final Vibrator mVibrator;
	    
	    /**
	     * Overwritten in the constructor with the unscaled platform touch slop in pixels; a pinch
	     * step needs a larger change in finger distance than this.
	     */
	    public int mTouchSlop = 10;
	    /**
	     * Density-scaled distance a single finger must travel from its down point before panning
	     * starts; also the tap radius for the double-tap checks.
	     */
	    private final int mScaledTouchSlop;
	    private final int mScaledMaximumFlingVelocity;
	    public int mZoomScale = 1;
	    public int mOldZoomScale = 1;
	    public int mMinZoomScale = 1;
	    public int mMaxZoomScale = 2;
	    public boolean mZooming = false;
	    public float mZoomDelta = 0;
	    public float mLastZoomDelta = 1f;
	    public float mScale = 1f;
	    public float mLastScale = 1f;
	    public float mScaleCenter; 
		
	    public LongPressZoomListener(Context context) {
	        mTouchSlop = ViewConfiguration.getTouchSlop();	        
	        mScaledTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	        mScaledMaximumFlingVelocity =
	                ViewConfiguration.get(context).getScaledMaximumFlingVelocity();
	        mVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
	        density = context.getResources().getDisplayMetrics().density;
	        SCALE_DIVISOR= (float)context.getResources().getDisplayMetrics().widthPixels*density;
	    }
	    
	    public void setZoomControl(DynamicZoomControl zoomControl) {
	        mZoomControl = zoomControl;
	    }

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			 
	        // Masking strips the pointer index bits, so secondary pointer downs and ups arrive as
	        // their plain action codes.
	        final int action = event.getAction() & MotionEvent.ACTION_MASK;    
	        final int numPointers = event.getPointerCount();
	        
	        final float x = event.getX(0);
	        final float y = event.getY(0);

	        // The tracker is recycled and nulled when a gesture ends, so a new one is obtained
	        // here; adding every event lets the fling velocity cover the whole gesture.
	        if (mVelocityTracker == null) {
	            mVelocityTracker = VelocityTracker.obtain();
	        }
	        mVelocityTracker.addMovement(event);

	        switch (action) {
	            case MotionEvent.ACTION_DOWN:
	            	Log.d("LongPressZoomListener", "action down: "+numPointers);
	                pointerId = event.getPointerId(0);
	                down(pointerId, x, y);
	               
	                // Touching stops any running fling so the content stays under the finger.
	                mZoomControl.stopFling();
	                // The long press is cancelled by travel past the slop, a second finger, the
	                // release or any other action; if it runs first, the mode becomes ZOOM.
	                if(numPointers<=1)
	                    v.postDelayed(mLongPressRunnable, mLongPressTimeout);
	                mDownX = x;
	                mDownY = y;
	                mX = x;
	                mY = y;
	                break;
	            case MotionEvent.ACTION_UP:
	            	Log.d("LongPressZoomListener", "action up");
	                up(v, pointerId, x, y);
	                // Only a pan flings with velocity: the tracker gives pixels per second capped
	                // at the scaled maximum, divided by the view size and negated to match pan's
	                // sign; any other gesture flings with zero velocity.
	                if (mMode == Mode.PAN) {
	                    mVelocityTracker.computeCurrentVelocity(1000, mScaledMaximumFlingVelocity);
	                    mZoomControl.startFling(-mVelocityTracker.getXVelocity() / v.getWidth(),
	                            -mVelocityTracker.getYVelocity() / v.getHeight());
	                } else {
	                    mZoomControl.startFling(0, 0);
	                }             
	                mVelocityTracker.recycle();
	                mVelocityTracker = null;
	                v.removeCallbacks(mLongPressRunnable);
	                // Resetting the mode makes the next gesture start unclassified.
	                mMode = Mode.UNDEFINED;
	                break;
	            case MotionEvent.ACTION_MOVE:
	            	Log.d("LongPressZoomListener", "action mov; "+numPointers);
	              
	            	// A second finger cancels the long press and switches to pinch handling
	            	// whatever the current mode.
	            	if(numPointers>1){
	            		v.removeCallbacks(mLongPressRunnable);
	            		Log.d("LongPressZoomListener", "action move - two fingers");
		                x2 = event.getX(1);
		                y2 = + event.getY(1);
		              
	            		dist_curr = (float) (Math.sqrt( Math.pow(x2-x,2) + Math.pow(y2-y,2))); 
	                	// Get the change of the distance between the two fingers since the previous frame
	                	dist_delta = dist_curr - dist_pre;
	                					 
	                	// Get the distance the first finger moved since the previous frame
	                	dist_scale = (float) (Math.sqrt( Math.pow(x1_pre-x,2) + Math.pow(y1_pre-y,2))) ;
	                				 
	                	// Scale the values to something that can be used by the zoom
	                	dist_scale = dist_scale/SCALE_DIVISOR;
	                	 
	                	// If the delta is greater than 0, it is in one direction
	                	// If the delta is less than 0, it is in the other direction 
	                	// If the delta is equal to 0, the fingers are not moving OR they are moving together at the same time
	                	if(Math.abs(dist_delta)>mTouchSlop){
	                		// The test is per event because dist_pre advances every time: fingers
	                		// 200 px apart moving to 215 px with a slop of 10 give a delta of 15
	                		// and one GROW step, while a pinch changing less than the slop between
	                		// events never zooms.
	                		Mode t;
	                		if(dist_delta>0) {
                	 			t = Mode.GROW;
	                			} 
                	 		else {
                	 			if(dist_curr==dist_pre) {
                	 				t = Mode.UNDEFINED;
	                	 			} else {
                	 				t = Mode.SHRINK;
                	 			}
                	 		}
                	 	
	                		// Each step scales by a fixed factor about the first finger's down
	                		// point, given as a fraction of the view's width and height.
	                		switch(t){
		                		 	case GROW:
		                		 		mZoomControl.zoom(ZOOM_IN_FACTOR, mDownX / v.getWidth(), mDownY / v.getHeight());
		                		 		 break;
			                	case SHRINK:
			                		mZoomControl.zoom(ZOOM_OUT_FACTOR, mDownX / v.getWidth(), mDownY / v.getHeight());
			                		 break;
			                	default:
			                		break;
			                	}   		 
	                	 	}
	                	 
	                	// Stored as the next baseline whether or not a step was applied.
	                	x1_pre = x;
	                	y1_pre = y;
	                	dist_pre = dist_curr;
	            	} else {
	            		Log.d("LongPressZoomListener", "action move - not two fingers");
	            		// Movement since the previous event as a fraction of the view size.
	            		final float dx = (x - mX) / v.getWidth();
	                final float dy = (y - mY) / v.getHeight();
	                if (mMode == Mode.ZOOM) {
	                    // Vertical drag maps exponentially to zoom: dragging up a tenth of the
	                    // view height gives dy = -0.1 and a factor of 20^0.1, about 1.35, while
	                    // the same drag down gives about 0.74.
	                    mZoomControl.zoom((float) Math.pow(20, -dy), mDownX / v.getWidth(),
	                            mDownY / v.getHeight());
	                } else if (mMode == Mode.PAN) {
	                    mZoomControl.pan(-dx, -dy);
	                } else {
	                    // Still unclassified, so straight-line travel from the down point is
	                    // measured: with a slop of 16 px, moving 12 px right and 12 px down gives
	                    // about 17 px, which starts panning and cancels the long press.
	                    final float totalDeltaX = mDownX - x;
	                    final float totalDeltaY = mDownY - y;
	                    float distance = (float) Math.sqrt(totalDeltaX * totalDeltaX
	                            + totalDeltaY * totalDeltaY);
	                    if (distance >= mScaledTouchSlop) {
	                        v.removeCallbacks(mLongPressRunnable);
	                        mMode = Mode.PAN;
	                    }
	                }
	            	}
	                
	                mX = x;
	                mY = y;  
	                break;
	            // After masking, this constant equals ACTION_POINTER_DOWN, so any extra pointer
	            // going down seeds the pinch baseline and the first two-finger move compares
	            // against a real distance.
	            case MotionEvent.ACTION_POINTER_1_DOWN:
	            	Log.d("LongPressZoomListener", "action pointer 1 down");
	                x1_pre = event.getX(0);
	                y1_pre = event.getY(0);
	                dist_pre = (float) (Math.sqrt( Math.pow(event.getX(1)-x1_pre,2) + Math.pow(event.getY(1)-y1_pre,2)));
	                break;
	           
	            // Any other action, such as ACTION_CANCEL or a pointer going up, ends the gesture
	            // without a fling.
	            default:
	            	Log.d("LongPressZoomListener", "action default");
	                mVelocityTracker.recycle();
	                mVelocityTracker = null;
	                v.removeCallbacks(mLongPressRunnable);
	                mMode = Mode.UNDEFINED;
	                break;
	        }
			// Consuming every event keeps the rest of the gesture coming to this listener.
			return true;
		}
		
		/**
		 * Called by down on a confirmed second tap; does nothing when no zoom control is set.
		 */
		protected void doubleTap(float x, float y) {
            if (mZoomControl != null) {
            	Log.d("LongPressZoomListener", "I was double taped: "+mZoomControl.getZoomState().getZoom());
            	mZoomControl.resetZoomState();
            }
        }
		    /**
		     * Posted on ACTION_DOWN with the platform long-press timeout; when it runs, the finger
		     * has stayed within the slop, so vertical drags now zoom.
		     */
		    private final Runnable mLongPressRunnable = new Runnable() {
		        @Override
		        public void run() {
		            mMode = Mode.ZOOM;
		            mVibrator.vibrate(VIBRATE_TIME);
		        }
		    };
		    
		    // Finite state machine for detecting double tap
		    private int doubleTapState = 0;
		    /**
		     * Wall-clock milliseconds of the last down and up on pointer 0, compared against
		     * mDoubleTapTimeout.
		     */
		    private long doubleTapDownTime;
		    private long doubleTapUpTime;

		    // The coords of the first touch.
		    private float doubleTapX;
		    private float doubleTapY;

		    private final int mLongPressTimeout = ViewConfiguration.getLongPressTimeout();

		    // The maximum duration of the gap between the 2 taps to be accepted as a double tap.
		    private final int mDoubleTapTimeout = ViewConfiguration.getDoubleTapTimeout();
		    
		    /**
		     * State 0 or 1 records a first touch; in state 2 a down soon enough after the last up
		     * and within the scaled slop of it on both axes is a double tap.
		     */
		    protected void down(int pointerId, float x, float y) {
		        if (pointerId != 0) {
		            return;
		        }

		        switch (doubleTapState) {
		            case 0:
		            case 1:
		                // First touch.
		                doubleTapDownTime = System.currentTimeMillis();
		                doubleTapX = x;
		                doubleTapY = y;
		                doubleTapState = 1;
		                break;

		            case 2:
		                // Second touch.
		                doubleTapDownTime = System.currentTimeMillis();
		                if (doubleTapDownTime - doubleTapUpTime < mDoubleTapTimeout &&
		                    (Math.abs(doubleTapX - x) < mScaledTouchSlop) &&
		                    (Math.abs(doubleTapY - y) < mScaledTouchSlop)) {
		                    // Double tap detected.
		                    doubleTapX = x;
		                    doubleTapY = y;
		                    doubleTap(x, y);
		                    // Back to 0, so up ignores the second tap's release and does not count
		                    // it as a click.
		                    doubleTapState = 0;
		                } else {
		                    // Too late or too far for a double tap: a new first touch.
		                    doubleTapX = x;
		                    doubleTapY = y;
		                    doubleTapState = 1;
		                }
		                break;
		        }
		    }
		    
		    /**
		     * A release within the double-tap timeout and within the scaled slop of the down point
		     * counts as a click and waits for a second touch in state 2. Otherwise the state returns
		     * to 0.
		     */
		    protected void up(View v, int pointerId, float x, float y) {
		        if (pointerId != 0) {
		            return;
		        }

		        switch (doubleTapState) {
		            case 1:
		                // First touch released.
		                doubleTapUpTime = System.currentTimeMillis();
		                if (doubleTapUpTime - doubleTapDownTime < mDoubleTapTimeout &&
		                    Math.abs(doubleTapX - x) < mScaledTouchSlop &&
		                    Math.abs(doubleTapY - y) < mScaledTouchSlop) {
		                    doubleTapX = x;
		                    doubleTapY = y;
		                    
		                    doubleTapState = 2;
		                    
		                    // Every qualifying short tap, including the first of a double tap,
		                    // fires the view's click handling.
		                    v.performClick();
		                }
		                else{
		                	doubleTapState = 0;
		                }		                
		                break;
		        }
		        
		        
		    }    
		
		
}
