package com.slidingmenu.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * Small working replacement for the SlidingMenu library (not served by any registry), with only the
 * members the app calls. It holds two views: the content ("above") and the menu ("behind"). The menu
 * is shown when the content slides to the right and uncovers it; only then is the behind view
 * visible. A horizontal drag on the content (touch mode full screen) slides it; release snaps it open
 * or shut; a tap on the uncovered content while the menu shows closes the menu.
 */
public class SlidingMenu extends ViewGroup {

	public static final int TOUCHMODE_MARGIN = 0;
	public static final int TOUCHMODE_FULLSCREEN = 1;
	public static final int TOUCHMODE_NONE = 2;

	public interface OnOpenListener {
		public void onOpen();
	}

	public interface OnCloseListener {
		public void onClose();
	}

	private View mAbove = null;
	private View mBehind = null;

	private boolean mSlidingEnabled = true;
	private int mTouchModeAbove = TOUCHMODE_MARGIN;
	private int mBehindOffset = 0;
	private int mShadowWidth = 0;
	private Drawable mShadowDrawable = null;
	private float mBehindScrollScale = 0.33f;
	private float mFadeDegree = 0f;

	private OnOpenListener mOpenListener = null;
	private OnCloseListener mCloseListener = null;

	/** How far the content is slid to the right, 0 (closed) to getMenuWidth() (open). */
	private int mOffset = 0;
	private boolean mMenuShowing = false;

	private final int mTouchSlop;
	private float mDownX;
	private float mDownY;
	private int mDownOffset;
	private boolean mDragging = false;

	public SlidingMenu(Context context) {
		this(context, null);
	}

	public SlidingMenu(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SlidingMenu(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		setWillNotDraw(false);
	}

	/**
	 * Sets the content view, the one that slides.
	 */
	public void setContent(View view) {
		if (mAbove != null)
			removeView(mAbove);
		mAbove = view;
		if (view != null) {
			detach(view);
			addView(view);
		}
	}

	public View getContent() {
		return mAbove;
	}

	/**
	 * Sets the menu view, the one uncovered when the content slides away.
	 */
	public void setMenu(View view) {
		if (mBehind != null)
			removeView(mBehind);
		mBehind = view;
		if (view != null) {
			detach(view);
			// behind the content: drawn first
			addView(view, 0);
		}
		updateBehind();
	}

	private static void detach(View view) {
		if (view.getParent() instanceof ViewGroup)
			((ViewGroup) view.getParent()).removeView(view);
	}

	public void setSlidingEnabled(boolean enabled) {
		mSlidingEnabled = enabled;
	}

	public boolean isSlidingEnabled() {
		return mSlidingEnabled;
	}

	public void setTouchModeAbove(int mode) {
		mTouchModeAbove = mode;
	}

	/**
	 * The part of the content that stays on screen while the menu shows.
	 */
	public void setBehindOffset(int pixels) {
		mBehindOffset = pixels;
		requestLayout();
	}

	public void setBehindOffsetRes(int resId) {
		setBehindOffset(getResources().getDimensionPixelSize(resId));
	}

	public void setShadowWidth(int pixels) {
		mShadowWidth = pixels;
		invalidate();
	}

	public void setShadowWidthRes(int resId) {
		setShadowWidth(getResources().getDimensionPixelSize(resId));
	}

	public void setShadowDrawable(Drawable d) {
		mShadowDrawable = d;
		invalidate();
	}

	public void setShadowDrawable(int resId) {
		setShadowDrawable(getResources().getDrawable(resId));
	}

	/**
	 * How much the menu moves while the content slides: 0 keeps it still, 1 moves it with the
	 * content.
	 */
	public void setBehindScrollScale(float scale) {
		mBehindScrollScale = scale;
		updateBehind();
	}

	/**
	 * How dark the menu is drawn while it is still mostly covered: 0 not at all, 1 black when closed.
	 */
	public void setFadeDegree(float degree) {
		mFadeDegree = degree;
		invalidate();
	}

	public void setOnOpenListener(OnOpenListener listener) {
		mOpenListener = listener;
	}

	public void setOnCloseListener(OnCloseListener listener) {
		mCloseListener = listener;
	}

	public void showMenu() {
		showMenu(true);
	}

	/**
	 * Opens the menu. There is no animation: the content moves at once.
	 */
	public void showMenu(boolean animate) {
		setOffset(getMenuWidth());
		setMenuShowing(true);
	}

	public void showContent() {
		showContent(true);
	}

	/**
	 * Closes the menu. There is no animation: the content moves at once.
	 */
	public void showContent(boolean animate) {
		setOffset(0);
		setMenuShowing(false);
	}

	public void toggle() {
		toggle(true);
	}

	public void toggle(boolean animate) {
		if (mMenuShowing)
			showContent(animate);
		else
			showMenu(animate);
	}

	private void setMenuShowing(boolean showing) {
		boolean changed = (mMenuShowing != showing);
		mMenuShowing = showing;
		updateBehind();
		if (changed) {
			if (showing && mOpenListener != null)
				mOpenListener.onOpen();
			else if (!showing && mCloseListener != null)
				mCloseListener.onClose();
		}
	}

	private int getMenuWidth() {
		int width = getWidth();
		if (width <= 0)
			width = getResources().getDisplayMetrics().widthPixels;
		return Math.max(0, width - mBehindOffset);
	}

	private void setOffset(int offset) {
		mOffset = Math.max(0, Math.min(offset, getMenuWidth()));
		if (mAbove != null)
			mAbove.setTranslationX(mOffset);
		updateBehind();
		invalidate();
	}

	/**
	 * The menu shows whenever the content is slid at all; it is moved by the scroll scale.
	 */
	private void updateBehind() {
		if (mBehind == null)
			return;
		int visibility = (mMenuShowing || mOffset > 0) ? View.VISIBLE : View.INVISIBLE;
		if (mBehind.getVisibility() != visibility)
			mBehind.setVisibility(visibility);
		mBehind.setTranslationX(-(getMenuWidth() - mOffset) * mBehindScrollScale);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getDefaultSize(0, widthMeasureSpec);
		int height = getDefaultSize(0, heightMeasureSpec);
		setMeasuredDimension(width, height);
		if (mAbove != null)
			mAbove.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		if (mBehind != null)
			mBehind.measure(MeasureSpec.makeMeasureSpec(Math.max(0, width - mBehindOffset), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		int height = b - t;
		if (mBehind != null)
			mBehind.layout(0, 0, Math.max(0, width - mBehindOffset), height);
		if (mAbove != null)
			mAbove.layout(0, 0, width, height);
		// keeps an open menu open across a size change
		setOffset(mMenuShowing ? getMenuWidth() : 0);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mOffset <= 0)
			return;
		int menuWidth = getMenuWidth();
		if (mFadeDegree > 0 && menuWidth > 0) {
			// darkens the uncovered menu, less the further the content has slid
			int alpha = (int) (255 * mFadeDegree * (1f - (float) mOffset / menuWidth));
			if (alpha > 0) {
				canvas.save();
				canvas.clipRect(0, 0, mOffset, getHeight());
				canvas.drawColor(Color.argb(alpha, 0, 0, 0));
				canvas.restore();
			}
		}
		if (mShadowDrawable != null && mShadowWidth > 0) {
			mShadowDrawable.setBounds(mOffset - mShadowWidth, 0, mOffset, getHeight());
			mShadowDrawable.draw(canvas);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (!mSlidingEnabled)
			return false;
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownY = ev.getY();
			mDownOffset = mOffset;
			mDragging = false;
			// a touch on the uncovered content closes the menu
			return mMenuShowing && ev.getX() >= mOffset;
		case MotionEvent.ACTION_MOVE:
			if (mTouchModeAbove == TOUCHMODE_NONE && !mMenuShowing)
				return false;
			float dx = ev.getX() - mDownX;
			float dy = ev.getY() - mDownY;
			if (Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(dy)) {
				mDragging = true;
				return true;
			}
			return false;
		default:
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!mSlidingEnabled)
			return false;
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownY = ev.getY();
			mDownOffset = mOffset;
			mDragging = false;
			return mMenuShowing || mTouchModeAbove != TOUCHMODE_NONE;
		case MotionEvent.ACTION_MOVE:
			float dx = ev.getX() - mDownX;
			if (!mDragging && Math.abs(dx) > mTouchSlop)
				mDragging = true;
			if (mDragging)
				setOffset(mDownOffset + (int) dx);
			return true;
		case MotionEvent.ACTION_UP:
			if (mDragging) {
				if (mOffset > getMenuWidth() / 2)
					showMenu(true);
				else
					showContent(true);
			} else if (mMenuShowing) {
				showContent(true);
			}
			mDragging = false;
			return true;
		case MotionEvent.ACTION_CANCEL:
			setOffset(mMenuShowing ? getMenuWidth() : 0);
			mDragging = false;
			return true;
		default:
			return true;
		}
	}
}
