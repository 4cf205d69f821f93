/*
 * Replacement for the GlowPadView widget library, which no package registry serves: a handle in
 * the middle of a ring of targets, read from the view's attributes (targetDrawables is an array
 * of drawables, @null leaving a slot empty; target i sits at i/n of a turn, counter-clockwise from
 * the right). Dragging the handle onto a target, or tapping the handle (which shows the targets)
 * and then a target, calls OnTriggerListener.onTrigger with that target's index. Only the members
 * the app calls.
 */
package com.nordavo.glowpadview;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.accessibility.AccessibilityManager;

import java.util.ArrayList;
import java.util.List;

public class GlowPadView extends View {

	public interface OnTriggerListener {
		public void onGrabbed(View v, int handle);

		public void onReleased(View v, int handle);

		public void onTrigger(View v, int target);

		public void onGrabbedStateChange(View v, int handle);

		public void onFinishFinalAnimation();
	}

	/** The handle values passed to the listener. */
	private static final int NO_HANDLE = 0;
	private static final int CENTER_HANDLE = 1;

	private static final long PING_DURATION = 1200L;

	private static class Target {
		int resourceId;
		Drawable drawable;
		String description;
		boolean enabled = true;
		float x;
		float y;
	}

	private final List<Target> mTargets = new ArrayList<Target>();
	private OnTriggerListener mOnTriggerListener = null;

	private Drawable mHandleDrawable;
	private Drawable mHandlePressedDrawable;
	private Drawable mOuterRingDrawable;
	private Drawable mPointDrawable;
	private float mInnerRadius;
	private float mOuterRadius;
	private float mGlowRadius;
	private float mSnapMargin;
	private int mVibrationDuration;
	private int mFeedbackCount;
	private boolean mAlwaysTrackFinger;
	private int mGravity;
	private String mDirectionDescription;

	private boolean mShowTargetsOnIdle = true;
	private boolean mTargetsShown = false;
	private boolean mGrabbed = false;
	private boolean mMoved = false;
	private int mActiveTarget = -1;
	private int mTappedTarget = -1;
	private float mDownX, mDownY;
	private float mTouchX, mTouchY;
	private float mCenterX, mCenterY;
	private long mPingStart = -1L;
	private final int mTouchSlop;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public GlowPadView(Context context) {
		this(context, null);
	}

	public GlowPadView(Context context, AttributeSet attrs) {
		super(context, attrs);
		final Resources res = context.getResources();
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.GlowPadView);

		mGravity = a.getInt(R.styleable.GlowPadView_android_gravity, Gravity.CENTER);
		mHandleDrawable = a.getDrawable(R.styleable.GlowPadView_handleDrawable);
		if (mHandleDrawable == null) {
			mHandleDrawable = res.getDrawable(R.drawable.ic_lockscreen_handle_normal);
			mHandlePressedDrawable = res.getDrawable(R.drawable.ic_lockscreen_handle_pressed);
		} else {
			mHandlePressedDrawable = mHandleDrawable;
		}
		mOuterRingDrawable = a.getDrawable(R.styleable.GlowPadView_outerRingDrawable);
		mPointDrawable = a.getDrawable(R.styleable.GlowPadView_pointDrawable);
		if (mPointDrawable == null) {
			mPointDrawable = res.getDrawable(R.drawable.ic_lockscreen_glowdot);
		}
		mPointDrawable = mPointDrawable.mutate();
		mInnerRadius = a.getDimension(R.styleable.GlowPadView_innerRadius, res.getDimension(R.dimen.glowpadview_inner_radius));
		mOuterRadius = a.getDimension(R.styleable.GlowPadView_outerRadius, res.getDimension(R.dimen.glowpadview_target_placement_radius));
		mGlowRadius = a.getDimension(R.styleable.GlowPadView_glowRadius, res.getDimension(R.dimen.glowpadview_glow_radius));
		mSnapMargin = a.getDimension(R.styleable.GlowPadView_snapMargin, res.getDimension(R.dimen.glowpadview_snap_margin));
		mVibrationDuration = a.getInt(R.styleable.GlowPadView_vibrationDuration, 0);
		mFeedbackCount = Math.max(1, a.getInt(R.styleable.GlowPadView_feedbackCount, 3));
		mAlwaysTrackFinger = a.getBoolean(R.styleable.GlowPadView_alwaysTrackFinger, false);

		int drawablesId = a.getResourceId(R.styleable.GlowPadView_targetDrawables, 0);
		int descriptionsId = a.getResourceId(R.styleable.GlowPadView_targetDescriptions, 0);
		int directionsId = a.getResourceId(R.styleable.GlowPadView_directionDescriptions, 0);
		a.recycle();

		if (drawablesId != 0) {
			TypedArray drawables = res.obtainTypedArray(drawablesId);
			for (int i = 0; i < drawables.length(); i++) {
				Target target = new Target();
				target.resourceId = drawables.getResourceId(i, 0);
				target.drawable = target.resourceId != 0 ? res.getDrawable(target.resourceId).mutate() : null;
				mTargets.add(target);
			}
			drawables.recycle();
		}
		if (descriptionsId != 0) {
			String[] descriptions = res.getStringArray(descriptionsId);
			for (int i = 0; i < descriptions.length && i < mTargets.size(); i++) {
				mTargets.get(i).description = descriptions[i];
			}
		}
		if (directionsId != 0) {
			// one description for all the directions the handle can be dragged in
			String[] directions = res.getStringArray(directionsId);
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < directions.length; i++) {
				if (directions[i] != null && directions[i].length() > 0) {
					if (sb.length() > 0) sb.append(' ');
					sb.append(directions[i]);
				}
			}
			mDirectionDescription = sb.toString();
			setContentDescription(mDirectionDescription);
		}
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setOnTriggerListener(OnTriggerListener listener) {
		mOnTriggerListener = listener;
	}

	/**
	 * Whether the targets show while the handle is not held.
	 */
	public void setShowTargetsOnIdle(boolean showTargetsOnIdle) {
		mShowTargetsOnIdle = showTargetsOnIdle;
		invalidate();
	}

	/**
	 * Turns on or off every target whose drawable is resourceId. An off target is neither shown
	 * nor reached.
	 */
	public void setEnableTarget(int resourceId, boolean enabled) {
		for (Target target : mTargets) {
			if (target.resourceId == resourceId) {
				target.enabled = enabled;
			}
		}
		invalidate();
	}

	/**
	 * @return the drawable resource of target index, 0 for an empty slot or no such target
	 */
	public int getResourceIdForTarget(int index) {
		return index >= 0 && index < mTargets.size() ? mTargets.get(index).resourceId : 0;
	}

	/**
	 * Sends waves out from the handle, to draw the eye to it.
	 */
	public void ping() {
		mPingStart = SystemClock.uptimeMillis();
		invalidate();
	}

	private float getTargetHalfSize() {
		float half = 0;
		for (Target target : mTargets) {
			if (target.drawable != null) {
				half = Math.max(half, Math.max(target.drawable.getIntrinsicWidth(), target.drawable.getIntrinsicHeight()) / 2f);
			}
		}
		return half;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int size = (int) Math.ceil(2 * (mOuterRadius + getTargetHalfSize()));
		setMeasuredDimension(resolveSize(size + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
				resolveSize(size + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		float reach = mOuterRadius + getTargetHalfSize();
		int width = right - left;
		int height = bottom - top;
		switch (mGravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
			case Gravity.LEFT:
				mCenterX = getPaddingLeft() + reach;
				break;
			case Gravity.RIGHT:
				mCenterX = width - getPaddingRight() - reach;
				break;
			default:
				mCenterX = getPaddingLeft() + (width - getPaddingLeft() - getPaddingRight()) / 2f;
				break;
		}
		switch (mGravity & Gravity.VERTICAL_GRAVITY_MASK) {
			case Gravity.TOP:
				mCenterY = getPaddingTop() + reach;
				break;
			case Gravity.BOTTOM:
				mCenterY = height - getPaddingBottom() - reach;
				break;
			default:
				mCenterY = getPaddingTop() + (height - getPaddingTop() - getPaddingBottom()) / 2f;
				break;
		}
		int count = mTargets.size();
		for (int i = 0; i < count; i++) {
			double angle = 2 * Math.PI * i / count;
			Target target = mTargets.get(i);
			target.x = mCenterX + (float) (mOuterRadius * Math.cos(angle));
			target.y = mCenterY - (float) (mOuterRadius * Math.sin(angle));
		}
	}

	private boolean targetsVisible() {
		return mGrabbed || mTargetsShown || mShowTargetsOnIdle;
	}

	private float getHitRadius(Target target) {
		float half = Math.max(target.drawable.getIntrinsicWidth(), target.drawable.getIntrinsicHeight()) / 2f;
		return half + mSnapMargin;
	}

	/**
	 * @return the enabled target under (x, y), or -1
	 */
	private int findTargetAt(float x, float y) {
		for (int i = 0; i < mTargets.size(); i++) {
			Target target = mTargets.get(i);
			if (target.enabled && target.drawable != null && Math.hypot(x - target.x, y - target.y) <= getHitRadius(target)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * A drag reaches a target when the finger is on it, or past the snap ring within half a
	 * slot of its direction.
	 */
	private int findReachedTarget(float x, float y) {
		int target = findTargetAt(x, y);
		int count = mTargets.size();
		if (target == -1 && count > 0 && Math.hypot(x - mCenterX, y - mCenterY) >= mOuterRadius - mSnapMargin) {
			double angle = Math.atan2(mCenterY - y, x - mCenterX);
			if (angle < 0) angle += 2 * Math.PI;
			int slot = (int) Math.round(angle / (2 * Math.PI / count)) % count;
			Target t = mTargets.get(slot);
			if (t.enabled && t.drawable != null) {
				target = slot;
			}
		}
		return target;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}
		final float x = event.getX();
		final float y = event.getY();
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mDownX = x;
				mDownY = y;
				mMoved = false;
				mTappedTarget = -1;
				if (Math.hypot(x - mCenterX, y - mCenterY) <= mInnerRadius || mAlwaysTrackFinger) {
					grab(x, y);
					return true;
				}
				if (targetsVisible()) {
					mTappedTarget = findTargetAt(x, y);
					if (mTappedTarget != -1) {
						return true;
					}
				}
				// not ours: the views below get the touch
				if (mTargetsShown) {
					mTargetsShown = false;
					invalidate();
				}
				return false;
			case MotionEvent.ACTION_MOVE:
				if (Math.hypot(x - mDownX, y - mDownY) > mTouchSlop) {
					mMoved = true;
				}
				if (mGrabbed) {
					mTouchX = x;
					mTouchY = y;
					int reached = findReachedTarget(x, y);
					if (reached != mActiveTarget) {
						mActiveTarget = reached;
						if (reached != -1) {
							vibrate();
							announce(mTargets.get(reached).description);
						}
					}
					invalidate();
				}
				return true;
			case MotionEvent.ACTION_UP:
				if (mGrabbed) {
					// a tap on the handle leaves the targets shown, for a tap on one of them
					release(mMoved ? mActiveTarget : -1, !mMoved);
				} else if (mTappedTarget != -1 && findTargetAt(x, y) == mTappedTarget) {
					int target = mTappedTarget;
					mTappedTarget = -1;
					mTargetsShown = false;
					trigger(target);
				}
				return true;
			case MotionEvent.ACTION_CANCEL:
				if (mGrabbed) {
					release(-1, false);
				}
				mTappedTarget = -1;
				return true;
		}
		return super.onTouchEvent(event);
	}

	private void grab(float x, float y) {
		mGrabbed = true;
		mTargetsShown = false;
		mActiveTarget = -1;
		mTouchX = x;
		mTouchY = y;
		vibrate();
		invalidate();
		if (mOnTriggerListener != null) {
			mOnTriggerListener.onGrabbed(this, CENTER_HANDLE);
			mOnTriggerListener.onGrabbedStateChange(this, CENTER_HANDLE);
		}
	}

	private void release(int target, boolean showTargets) {
		mGrabbed = false;
		mActiveTarget = -1;
		mTargetsShown = showTargets;
		invalidate();
		if (mOnTriggerListener != null) {
			mOnTriggerListener.onReleased(this, CENTER_HANDLE);
		}
		if (target != -1) {
			trigger(target);
		} else if (mOnTriggerListener != null) {
			mOnTriggerListener.onGrabbedStateChange(this, NO_HANDLE);
			// For a release without a target, this stub calls onFinishFinalAnimation at once,
			// whereas the GlowPadView library reports it only when its closing animation has
			// ended.
			mOnTriggerListener.onFinishFinalAnimation();
		}
	}

	private void trigger(int target) {
		vibrate();
		invalidate();
		if (mOnTriggerListener != null) {
			mOnTriggerListener.onTrigger(this, target);
			mOnTriggerListener.onGrabbedStateChange(this, NO_HANDLE);
			// This stub calls onFinishFinalAnimation right after onTrigger because no release
			// animation runs; the GlowPadView library calls onTrigger at once but calls
			// onFinishFinalAnimation only when its finishing animation ends.
			mOnTriggerListener.onFinishFinalAnimation();
		}
	}

	private void vibrate() {
		if (mVibrationDuration > 0 && getContext().checkCallingOrSelfPermission(android.Manifest.permission.VIBRATE) == PackageManager.PERMISSION_GRANTED) {
			Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
			if (vibrator != null) {
				vibrator.vibrate(mVibrationDuration);
			}
		}
	}

	private void announce(String text) {
		AccessibilityManager am = (AccessibilityManager) getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
		if (text != null && am != null && am.isEnabled()) {
			announceForAccessibility(text);
		}
	}

	private static void drawCentered(Canvas canvas, Drawable drawable, float x, float y, float halfSize, int alpha) {
		if (drawable == null) {
			return;
		}
		float halfW = halfSize > 0 ? halfSize : drawable.getIntrinsicWidth() / 2f;
		float halfH = halfSize > 0 ? halfSize : drawable.getIntrinsicHeight() / 2f;
		drawable.setBounds((int) (x - halfW), (int) (y - halfH), (int) (x + halfW), (int) (y + halfH));
		drawable.setAlpha(alpha);
		drawable.draw(canvas);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// the waves of ping()
		if (mPingStart >= 0) {
			long elapsed = SystemClock.uptimeMillis() - mPingStart;
			if (elapsed < PING_DURATION) {
				mPaint.setStyle(Paint.Style.STROKE);
				mPaint.setStrokeWidth(2f);
				mPaint.setColor(Color.WHITE);
				for (int i = 0; i < mFeedbackCount; i++) {
					float progress = (float) elapsed / PING_DURATION - (float) i / (mFeedbackCount * 2);
					if (progress > 0 && progress < 1) {
						mPaint.setAlpha((int) (255 * (1 - progress)));
						canvas.drawCircle(mCenterX, mCenterY, mInnerRadius + (mOuterRadius - mInnerRadius) * progress, mPaint);
					}
				}
				postInvalidateDelayed(16);
			} else {
				mPingStart = -1L;
			}
		}

		if (targetsVisible()) {
			if (mOuterRingDrawable != null) {
				drawCentered(canvas, mOuterRingDrawable, mCenterX, mCenterY, mOuterRadius, 255);
			} else {
				mPaint.setStyle(Paint.Style.STROKE);
				mPaint.setStrokeWidth(2f);
				mPaint.setColor(Color.WHITE);
				mPaint.setAlpha(96);
				canvas.drawCircle(mCenterX, mCenterY, mOuterRadius, mPaint);
			}
			for (int i = 0; i < mTargets.size(); i++) {
				Target target = mTargets.get(i);
				if (target.enabled && target.drawable != null) {
					drawCentered(canvas, target.drawable, target.x, target.y, 0, i == mActiveTarget ? 255 : 160);
				}
			}
		}

		if (mGrabbed) {
			// the handle follows the finger inside the ring, with the glow under it
			float dx = mTouchX - mCenterX;
			float dy = mTouchY - mCenterY;
			float distance = (float) Math.hypot(dx, dy);
			if (distance > mOuterRadius) {
				dx = dx * mOuterRadius / distance;
				dy = dy * mOuterRadius / distance;
			}
			drawCentered(canvas, mPointDrawable, mCenterX + dx, mCenterY + dy, mGlowRadius, 160);
			drawCentered(canvas, mHandlePressedDrawable, mCenterX + dx, mCenterY + dy, 0, 255);
		} else {
			drawCentered(canvas, mHandleDrawable, mCenterX, mCenterY, 0, 255);
		}
	}
}
