/*
 * Lets a pager switch at runtime between two page-scroll animations: a Scroller with a quintic
 * ease-out curve and a FixedSpeedScroller with a decelerating curve, both built once in init. The
 * swap methods abort any running scroll, then write the chosen Scroller into the superclass's
 * private mScroller field by reflection. They also remember which scroller is installed, so repeat
 * calls do nothing.
 */
package com.calbevo.lib.activity.adapters;

import android.content.Context;
import android.support.v4.view.SSViewPager;
import android.util.AttributeSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import com.calbevo.lib.activity.widget.FixedSpeedScroller;

import java.lang.reflect.Field;

public class LockScreenViewPager extends SSViewPager {
  private static final Interpolator mDefaultInterpolator = new Interpolator() {
    public float getInterpolation(float t) {
      // Shifts t from 0..1 to -1..0, so the curve is 1 + (t-1)^5: 0 maps to 0, 1 maps to 1, and
      // 0.5 maps to 0.96875, so most of the motion happens early.
      t -= 1.0f;
      return t * t * t * t * t + 1.0f;
    }
  };

  protected Context mContext = null;

  protected Scroller mDefaultScroller = null;
  protected FixedSpeedScroller mFixedScroller = null;

  protected Interpolator mFixedInterpolator = null;

  protected boolean mSetScroller = false;
  /**
   * Null until the first successful swap, so the first call to either method always attempts the
   * reflection.
   */
  protected Scroller mCurrentScroller = null;

  public LockScreenViewPager(Context context) {
    super(context);
    mContext = context;
    init(context);
  }

  public LockScreenViewPager(Context context, AttributeSet attrs) {
    super(context, attrs);
    mContext = context;
    init(context);
  }

  public void init(Context context) {
    mDefaultScroller = new Scroller(context, mDefaultInterpolator);
    mFixedInterpolator = new DecelerateInterpolator();
    mFixedScroller = new FixedSpeedScroller(context, mFixedInterpolator, 750);
  }

  protected void resetScroller() {
    if (mCurrentScroller != null) {
      // abortAnimation moves the outgoing scroller to its final position before it is replaced.
      mCurrentScroller.abortAnimation();
    }
  }

  public void useDefaultScroller() {
    if (mCurrentScroller != mDefaultScroller) {
      try {
        resetScroller();

        // swap the pager's private scroller via reflection
        Field mScroller = SSViewPager.class.getDeclaredField("mScroller");
        mScroller.setAccessible(true);
        mScroller.set(this, mDefaultScroller);

        // Recorded only after the field write succeeds; if reflection throws, the exception is
        // swallowed, the pager keeps its old scroller, and a later call tries again.
        mCurrentScroller = mDefaultScroller;
      } catch (Exception e) {
      }
    }
  }

  public void useFixedSpeedScroller() {
    if (mCurrentScroller != mFixedScroller) {
      try {
        resetScroller();

        Field mScroller = SSViewPager.class.getDeclaredField("mScroller");
        mScroller.setAccessible(true);
        mScroller.set(this, mFixedScroller);

        mCurrentScroller = mFixedScroller;
      } catch (Exception e) {
      }
    }
  }
}
