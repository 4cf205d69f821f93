package com.calbevo.lib.sonyericsson.zoom;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.Observable;
import java.util.Observer;

/**
 * Changes a ZoomState on behalf of the touch listener: zooms about a point, pans, and flings (a
 * pan that goes on by itself and slows down). The zoom stays between MIN_ZOOM and MAX_ZOOM, and
 * the pan keeps the content over the view: content smaller than the view along a side stays
 * centred on it. Points and distances are fractions of the view's width and height.
 */
public class DynamicZoomControl implements Observer {
	public static final float MIN_ZOOM = 1f;
	public static final float MAX_ZOOM = 16f;

	/**
	 * A fling loses this share of its speed each second.
	 */
	private static final float FLING_FRICTION = 0.95f;
	/**
	 * A fling stops below this speed (view sizes per second).
	 */
	private static final float FLING_MIN_VELOCITY = 0.02f;
	private static final long FRAME_DELAY = 16;

	private final ZoomState mState = new ZoomState();
	private AspectQuotient mAspectQuotient;
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	private float mFlingVelocityX;
	private float mFlingVelocityY;
	private long mFlingLastTime;

	public ZoomState getZoomState() {
		return mState;
	}

	public void setAspectQuotient(AspectQuotient aspectQuotient) {
		if (mAspectQuotient != null) {
			mAspectQuotient.deleteObserver(this);
		}
		mAspectQuotient = aspectQuotient;
		mAspectQuotient.addObserver(this);
	}

	/**
	 * Back to the whole content, centred.
	 */
	public void resetZoomState() {
		stopFling();
		mState.setPanX(0.5f);
		mState.setPanY(0.5f);
		mState.setZoom(1f);
		mState.notifyObservers();
	}

	/**
	 * Multiplies the zoom by f, keeping the content point under (x, y) where it is.
	 */
	public void zoom(float f, float x, float y) {
		final float aspectQuotient = aspectQuotient();
		final float prevZoomX = mState.getZoomX(aspectQuotient);
		final float prevZoomY = mState.getZoomY(aspectQuotient);

		mState.setZoom(Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, mState.getZoom() * f)));

		final float newZoomX = mState.getZoomX(aspectQuotient);
		final float newZoomY = mState.getZoomY(aspectQuotient);
		mState.setPanX(mState.getPanX() + (x - 0.5f) * (1f / prevZoomX - 1f / newZoomX));
		mState.setPanY(mState.getPanY() + (y - 0.5f) * (1f / prevZoomY - 1f / newZoomY));

		limitPan();
		mState.notifyObservers();
	}

	/**
	 * Moves the view over the content by (dx, dy).
	 */
	public void pan(float dx, float dy) {
		final float aspectQuotient = aspectQuotient();
		mState.setPanX(mState.getPanX() + dx / mState.getZoomX(aspectQuotient));
		mState.setPanY(mState.getPanY() + dy / mState.getZoomY(aspectQuotient));
		limitPan();
		mState.notifyObservers();
	}

	/**
	 * Goes on panning at (vx, vy) view sizes per second, slowing down until it stops.
	 */
	public void startFling(float vx, float vy) {
		stopFling();
		if (Math.abs(vx) < FLING_MIN_VELOCITY && Math.abs(vy) < FLING_MIN_VELOCITY) {
			return;
		}
		mFlingVelocityX = vx;
		mFlingVelocityY = vy;
		mFlingLastTime = SystemClock.uptimeMillis();
		mHandler.postDelayed(mFlingRunnable, FRAME_DELAY);
	}

	public void stopFling() {
		mHandler.removeCallbacks(mFlingRunnable);
	}

	private final Runnable mFlingRunnable = new Runnable() {
		@Override
		public void run() {
			final long now = SystemClock.uptimeMillis();
			final float dt = (now - mFlingLastTime) / 1000f;
			mFlingLastTime = now;

			final float panX = mState.getPanX();
			final float panY = mState.getPanY();
			pan(mFlingVelocityX * dt, mFlingVelocityY * dt);

			final float decay = (float) Math.pow(1f - FLING_FRICTION, dt);
			mFlingVelocityX *= decay;
			mFlingVelocityY *= decay;

			// Stops when slow enough or when the pan limits held the view still.
			final boolean moved = panX != mState.getPanX() || panY != mState.getPanY();
			if (moved && (Math.abs(mFlingVelocityX) >= FLING_MIN_VELOCITY || Math.abs(mFlingVelocityY) >= FLING_MIN_VELOCITY)) {
				mHandler.postDelayed(this, FRAME_DELAY);
			}
		}
	};

	/**
	 * The content's shape changed (a new image, a new view size): keep the pan within limits.
	 */
	@Override
	public void update(Observable observable, Object data) {
		limitPan();
		mState.notifyObservers();
	}

	private float aspectQuotient() {
		return mAspectQuotient != null ? mAspectQuotient.get() : 1f;
	}

	private void limitPan() {
		final float aspectQuotient = aspectQuotient();
		mState.setPanX(limit(mState.getPanX(), mState.getZoomX(aspectQuotient)));
		mState.setPanY(limit(mState.getPanY(), mState.getZoomY(aspectQuotient)));
	}

	/**
	 * The view shows 1 / zoom of the content along a side, so its middle may go no nearer than
	 * half of that to either edge; content no bigger than the view stays centred.
	 */
	private static float limit(float pan, float zoom) {
		if (zoom <= 1f) {
			return 0.5f;
		}
		final float half = 0.5f / zoom;
		return Math.max(half, Math.min(1f - half, pan));
	}
}
