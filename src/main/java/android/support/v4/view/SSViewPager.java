package android.support.v4.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.Scroller;

import java.lang.reflect.Field;

/**
 * A ViewPager whose scroller can be replaced. It keeps its own mScroller, which a subclass may
 * swap at any time (LockScreenViewPager sets it by reflection), and hands it to ViewPager just
 * before a smooth scroll starts, so the swap never cuts a running scroll short.
 */
public class SSViewPager extends ViewPager {
	private static final String TAG = SSViewPager.class.getSimpleName();

	/**
	 * ViewPager's own scroller field, which it starts every smooth scroll with.
	 */
	private static Field sPagerScroller = null;

	private Scroller mScroller = null;

	public SSViewPager(Context context) {
		super(context);
		mScroller = getPagerScroller();
	}

	public SSViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = getPagerScroller();
	}

	/**
	 * Every smooth scroll (setCurrentItem, a fling, the end of a fake drag, arrow keys) starts
	 * here.
	 */
	@Override
	void smoothScrollTo(int x, int y, int velocity) {
		if (mScroller != null && mScroller != getPagerScroller()) {
			setPagerScroller(mScroller);
		}
		super.smoothScrollTo(x, y, velocity);
	}

	private static Field getPagerScrollerField() throws NoSuchFieldException {
		if (sPagerScroller == null) {
			Field field = ViewPager.class.getDeclaredField("mScroller");
			field.setAccessible(true);
			sPagerScroller = field;
		}
		return sPagerScroller;
	}

	private Scroller getPagerScroller() {
		try {
			return (Scroller) getPagerScrollerField().get(this);
		} catch (Exception e) {
			Log.e(TAG, "getPagerScroller", e);
		}
		return null;
	}

	private void setPagerScroller(Scroller scroller) {
		try {
			getPagerScrollerField().set(this, scroller);
		} catch (Exception e) {
			Log.e(TAG, "setPagerScroller", e);
		}
	}
}
