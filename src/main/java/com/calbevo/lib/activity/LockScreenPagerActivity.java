/*
 * Shows a swipeable pager of items from a database snapshot above the keyguard, with a glow-pad
 * widget that unlocks or opens the camera post screen. onCreate reads lock mode and start position
 * from intent extras, saved state and preferences, builds the pager and calls init, which starts
 * or restarts loader 0 on the current snapshot URI. onLoadFinished swaps the cursor into the
 * adapter and moves to the chosen page, or shows an empty fragment. The page-change listener
 * drives the fragments' onVisible, onSelected and onDeselected calls, and the first drag switches
 * the lock mode state to active, which changes the scroller and hides the widget. Static fields
 * track the live instance so other code can finish it.
 */
package com.calbevo.lib.activity;

import android.app.KeyguardManager;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.SSViewPager;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.calbevo.lib.Constant;
import com.calbevo.lib.R;
import com.calbevo.lib.TrackedFragmentActivity;
import com.calbevo.lib.activity.adapters.ErrorHandlingCursorLoader;
import com.calbevo.lib.activity.adapters.LockScreenViewPager;
import com.calbevo.lib.activity.adapters.SSItemCursorPagerAdapter;
import com.calbevo.lib.activity.post.PostFragment;
import com.calbevo.lib.activity.post.PostUpdateActivity;
import com.calbevo.lib.fragments.SSEmptyLockFragment;
import com.calbevo.lib.fragments.SSItemFlipFragment;
import com.calbevo.lib.interfaces.LockScreenInterface;
import com.calbevo.lib.interfaces.ViewPagerSwipeListener;
import com.calbevo.lib.store.DataStoreDefinition;
import com.calbevo.lib.util.SocialScopePreferences;
import com.calbevo.lib.vo.post.UpdateStatus;
import com.calbevo.lib.vo.user.UserProfile;
import com.nordavo.glowpadview.GlowPadView;

import java.lang.ref.Reference;

/**
 * Acts as the loader callback for the item cursor, as the LockScreenInterface that item fragments
 * call back into, and as the swipe listener.
 */
public class LockScreenPagerActivity extends TrackedFragmentActivity implements LoaderManager.LoaderCallbacks<Cursor>, LockScreenInterface, ViewPagerSwipeListener {
    private static String TAG = LockScreenPagerActivity.class.getSimpleName();
    /**
     * Analytics category; it is also the prefix of every page view path built by trackPageView.
     */
    private static final String mAnalyticsSessionCategory = "LockScreen";
    private static final String mAnalyticsSessionInteraction = "InteractedInSession";
    private static final String mAnalyticsSessionAction = "SessionPages";

    public static String KEY_LOCK_MODE_ENABLED = "LockScreenPagerActivity.lock_screen_enabled";
    public static String KEY_ITEM_POSITION = "LockScreenPagerActivity.item_position";
    public static String KEY_FIRST_ITEM_KEY = "LockScreenPagerActivity.first_key";
    /**
     * Static, so the flag and instance are shared by every instance of this activity; onCreate
     * sets both, and onDestroy or finishInstance clears them.
     */
    protected static boolean mIsRunning = false;
    protected static LockScreenPagerActivity mInstance = null;
    /**
     * Filter value passed to the item where-clause builder in getWhereClause.
     */
    protected static int mPostFilters = 143;

    private LockScreenViewPager mPager;
    private SSItemCursorPagerAdapter mPagerAdapter;
    String mWhereClause;
    /**
     * True while the glow-pad widget is meant to guard the pager; it decides whether
     * setLockModeState may show or hide the widget.
     */
    protected boolean mLockModeEnabled = true;
    protected LockModeState mLockModeState = LockModeState.LOCK_MODE_GUARDED;
    /**
     * Set in onPause and in onCreate's saved-state branch, so the next onResume only restores the
     * scroller instead of repositioning the pager.
     */
    private boolean mCameFromSavedState = false;
    /**
     * True until the first page has been selected; it is passed to the fragment's onSelected, and
     * it makes onPageVisible ignore scrolls before that first selection.
     */
    protected volatile boolean mFirstSelection = true;
    protected int mSelectedPosition = 0;
    /**
     * The other page partly on screen during the last scroll; onPageVisible uses it so that
     * onVisible fires once for each page that comes into view.
     */
    protected int mOtherVisiblePosition = 0;
    protected String mSelectedKey = null;
    protected boolean mIsPagerIdle = true;
    protected Handler mHandler = new Handler();
    protected boolean mDataChanged = false;
    protected boolean mFromNewIntent = true;
    /**
     * View state of the current item read from preferences; onPageSelected applies it once, if the
     * keys match, and then clears it.
     */
    protected Bundle mFragmentState = null;
    protected int mNumItems = 0;
    protected GlowPadView mLockWidget = null;
    protected SSEmptyLockFragment mEmptyFragment = null;
    protected Animation mLockInAnimation = null;
    protected Animation mLockOutAnimation = null;
    protected int mScreenWidth = 0;
    /**
     * Latest pager scroll state; checkScrollerPosition writes -1 so that its correction runs once
     * for each idle period.
     */
    protected volatile int mScrollerState = SSViewPager.SCROLL_STATE_IDLE;
    /**
     * Id of the snapshot whose content URI the loader queries; it is read from preferences in
     * init.
     */
    protected String mDBSnapshotId = null;
    protected int mSessionPagesCount = 0;
    protected boolean mHasInteractedInSession = false;

    /**
     * Glow-pad callbacks: a release pings the widget, and a trigger acts on the drawable resource
     * bound to the chosen target.
     */
    protected GlowPadView.OnTriggerListener mLockWidgetListener = new GlowPadView.OnTriggerListener() {
        @Override
        public void onReleased(View v, int handle) {
            if (mLockWidget != null) {
                mLockWidget.ping();
            }
        }

        @Override
        public void onTrigger(View v, int target) {
            if (mLockWidget != null) {
                // Targets are matched by their drawable resource id, not by index, so reordering
                // the targets doesn't change which action runs.
                final int resourceId = mLockWidget.getResourceIdForTarget(target);
                if (resourceId == R.drawable.ic_item_camera) {
                    interactedInSession();
                    // CLEAR_TOP brings an existing PostUpdateActivity forward instead of stacking
                    // a second one; the extras request a photo post that starts from the camera.
                    Intent postviewIntent = new Intent(LockScreenPagerActivity.this, PostUpdateActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    postviewIntent.putExtra("com.ss.post.post_type", UpdateStatus.Type.photo.toString());
                    postviewIntent.putExtra("com.ss.post.prereq_parameters", PostFragment.PREREQ_PARAMETER.camera.toString());
                    // The keyguard is dismissed first so that the launched activity isn't left
                    // behind the lock screen.
                    dismissAndLaunch(postviewIntent);
                } else if (resourceId == R.drawable.ic_item_google) {
                    dismissAndFinish();
                }
            }
        }

        @Override
        public void onGrabbedStateChange(View v, int handle) {
        }

        @Override
        public void onGrabbed(View v, int handle) {
        }

        @Override
        public void onFinishFinalAnimation() {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Publishes this instance for finishInstance and isRunning before anything else can fail.
        mInstance = this;
        mIsRunning = true;
        mSelectedKey = null;
        mSessionPagesCount = 0;

        // Must come before setContentView, because window features can't be requested once content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        DebugLog(TAG, "onCREATE!! before setContentView (TIMING: " + System.currentTimeMillis() + ")");

        setContentView(R.layout.lock_screen_pager);

        DebugLog(TAG, "onCREATE!! savedInstancestate null: " + (savedInstanceState == null) + "(TIMING: " + System.currentTimeMillis() + ")");

        Bundle extras = getIntent().getExtras();
        // The intent's lock-mode extra only applies on a fresh start; after a recreation the saved
        // bundle wins instead.
        if (extras != null && extras.containsKey(LockScreenPagerActivity.KEY_LOCK_MODE_ENABLED) && savedInstanceState == null) {
            mLockModeEnabled = extras.getBoolean(LockScreenPagerActivity.KEY_LOCK_MODE_ENABLED, true);
            if (mLockModeEnabled) {
                mFirstSelection = true;
                mLockModeState = LockModeState.LOCK_MODE_GUARDED;
                if (savedInstanceState != null && savedInstanceState.containsKey(LockScreenPagerActivity.KEY_ITEM_POSITION)) {
                    mSelectedPosition = savedInstanceState.getInt(LockScreenPagerActivity.KEY_ITEM_POSITION, 0);
                } else {
                    // The stored position is the one saved by onSaveInstanceState; a fresh lock
                    // session starts one page after it, so a stored 4 gives 5, while -1 (nothing
                    // stored) gives 0. setInitialStartPosition later wraps a position beyond the
                    // item count back to 0.
                    mSelectedPosition = SocialScopePreferences.getInstance().getInt("com.socialscope.lockscreen.item_position", -1);
                    if (mSelectedPosition == -1) {
                        mSelectedPosition = 0;
                    } else {
                        mSelectedPosition++;
                    }
                }
                mFromNewIntent = true;
                mIsPagerIdle = true;
            }
        } else if (savedInstanceState != null) {
            // Recreation path: the saved position is restored, along with the last item's key,
            // view and comment from preferences, so that onPageSelected can put the fragment back
            // as it was.
            if (savedInstanceState.containsKey(LockScreenPagerActivity.KEY_LOCK_MODE_ENABLED)) {
                mLockModeEnabled = savedInstanceState.getBoolean(LockScreenPagerActivity.KEY_LOCK_MODE_ENABLED, true);

                if (savedInstanceState.containsKey(LockScreenPagerActivity.KEY_ITEM_POSITION)) {
                    mSelectedPosition = savedInstanceState.getInt(LockScreenPagerActivity.KEY_ITEM_POSITION, 0);
                }

                /*
                 * Restore the current item's view state from prefs.
                 */
                String sValueKey = SocialScopePreferences.getInstance().getString("com.socialscope.lockscreen.current_item_key", null);
                String sValueView = SocialScopePreferences.getInstance().getString("com.socialscope.lockscreen.current_item_view", null);
                // Both the item key and the selected view must be present, or nothing is restored;
                // the comment text is optional.
                if (!TextUtils.isEmpty(sValueKey) && !TextUtils.isEmpty(sValueView)) {
                    mFragmentState = new Bundle();
                    mFragmentState.putString("SSItemFlipFragment.item.mid", sValueKey);
                    mFragmentState.putString("SSItemFlipFragment.selected", sValueView);

                    String commentT = SocialScopePreferences.getInstance().getString("com.socialscope.lockscreen.current_item_comment", null);
                    if (!TextUtils.isEmpty(commentT)) {
                        mFragmentState.putString("SSItemFlipFragment.comment.text", commentT);
                    }
                }
                mCameFromSavedState = true;
                // A restored page isn't treated as a first selection, so onPageVisible callbacks
                // aren't suppressed.
                mFirstSelection = false;
            }
        }

        // These flags let the window appear over the lock screen and ask the system to dismiss a
        // non-secure keyguard when it is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        if (!SocialScopePreferences.getInstance().getBoolean("com.socialscope.lockscreen.show_status_bar", true))
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (SocialScopePreferences.getInstance().getBoolean("com.socialscope.lockscreen.keep_screen_on", false))
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        mLockWidget = (GlowPadView) findViewById(R.id.lock_widget);
        if (mLockWidget != null) {
            mLockWidget.setShowTargetsOnIdle(false);
            mLockWidget.setOnTriggerListener(mLockWidgetListener);
            if (!Constant.has_camera) {
                // Devices without a camera lose the camera target, so onTrigger can't reach the
                // post launch.
                mLockWidget.setEnableTarget(R.drawable.ic_item_camera, false);
            }
            if (mLockModeEnabled) {
                mLockWidget.setVisibility(View.VISIBLE);
            } else {
                mLockWidget.setVisibility(View.GONE);
            }
        }

        mPager = (LockScreenViewPager) findViewById(R.id.pager);
        // The adapter starts with no cursor; onLoadFinished supplies the data.
        resetAdapter();
        mPager.setOnPageChangeListener(mPageChangeListener);
        // The activity starts in the guarded state, which uses the fixed-speed scroller;
        // setLockModeState switches to the default scroller once the user becomes active.
        mPager.useFixedSpeedScroller();

        final UserProfile profile = SocialScopePreferences.getInstance().getUserProfile();
        if (profile != null && SocialScopePreferences.isIntelligenceEnabled()) {
            profile.getNowTimeCategory();
        }

        DebugLog(TAG, "ending onCreate. mCameFromSavedState: " + mCameFromSavedState + ", mSelectedPosition: " + mSelectedPosition + ", mFirstSelection: " + mFirstSelection + ", mFromNewIntent: " + mFromNewIntent + ", (TIMING: " + System.currentTimeMillis() + ")");

        // Starts the loader (or shows the empty fragment) only after the pager and adapter exist,
        // because onLoadFinished does nothing while mPager is null.
        init();
    }

    /**
     * Replaces the adapter with a fresh one that has no cursor; onStop uses this so that cached
     * fragments from the old data aren't kept.
     */
    protected void resetAdapter() {
        if (mPager != null) {
            mPagerAdapter = new SSItemCursorPagerAdapter<SSItemFlipFragment>(this.getSupportFragmentManager(), SSItemFlipFragment.class, null);
            mPager.setAdapter(mPagerAdapter);
            mPagerAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void trackPageView(String pageName) {
        // For example, pageName "Item" in the guarded state gives
        // "LockScreen/Item/LOCK_MODE_GUARDED".
        super.trackPageView(mAnalyticsSessionCategory + "/" + pageName + "/" + mLockModeState.name());
    }

    /**
     * Sends the interaction event only on the first call in this activity's life; later calls just
     * keep the flag set.
     */
    public void interactedInSession() {
        if (!mHasInteractedInSession) {
            trackEvent(mAnalyticsSessionCategory, mAnalyticsSessionInteraction, "Interacted with session", 1L);
        }
        mHasInteractedInSession = true;
    }

    @Override
    public void dismissKeyguard() {
        // Disables the keyguard through a keyguard lock, then asks the system to exit it; the
        // callback re-enables the lock whether or not the exit succeeded, so the disable only
        // lasts for the exit itself.
        KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        final KeyguardManager.KeyguardLock kgl = km.newKeyguardLock(TAG);
        kgl.disableKeyguard();
        km.exitKeyguardSecurely(new KeyguardManager.OnKeyguardExitResult() {
            @Override
            public void onKeyguardExitResult(boolean success) {
                kgl.reenableKeyguard();
            }
        });
    }

    @Override
    public void dismissAndLaunch(final Intent i) {
        dismissKeyguard();
        startActivity(i);
    }

    @Override
    public void dismissAndFinish() {
        dismissKeyguard();
        finish();
    }

    /**
     * Finishes the running lock screen instance, if any.
     */
    public static void finishInstance() {
        // Clears the static reference after finishing so that later calls do nothing; onDestroy
        // clears it as well.
        if (mInstance != null) {
            mInstance.finish();
            mInstance = null;
        }
    }

    /**
     * If the pager is idle at a page but its scroll offset isn't an exact multiple of the screen
     * width, a fake drag moves it by the difference. For example, width 1080 at page 3 expects
     * 3240; a scrollX of 3200 gives a drag of 40 pixels.
     */
    protected void checkScrollerPosition() {
        if (getCurrentPosition() >= 0 && mScrollerState == SSViewPager.SCROLL_STATE_IDLE) {
            // Setting -1 marks this idle period as handled, so a repeat call does nothing until
            // the listener reports a new state.
            mScrollerState = -1;
            final int expectedXPosition = getScreenWidth() * getCurrentPosition();
            // computeScroll advances any pending scroll first, so getScrollX reflects where the
            // pager actually is.
            mPager.computeScroll();
            if (mPager.getScrollX() != expectedXPosition) {
                // we actually didn't stop where we expected. lets force it there
                DebugLog(TAG, "onPageScrollStateChanged: Idle scroller didn't end where we expected. fake dragging by: (" + (expectedXPosition - mPager.getScrollX()) + ")");
                // A fake drag can't begin while another one is running, so the correction is
                // skipped in that case.
                if (!mPager.isFakeDragging()) {
                    mPager.computeScroll();
                    DebugLog(TAG, "onPageScrollStateChanged: Idle After compute scroll: (CurrItem: " + mPager.getCurrentItem() + ",ScrollX: " + mPager.getScrollX() + ", ScrollY: " + mPager.getScrollY() + ")");
                    mPager.beginFakeDrag();
                    mPager.fakeDragBy(expectedXPosition - mPager.getScrollX());
                    mPager.endFakeDrag();
                    mPager.postInvalidate();
                }
            }
        }
    }

    /**
     * Called from onPageScrolled for the page sliding into view; it skips the first-selection
     * phase and pages already selected or already reported, so onVisible runs once per appearance.
     */
    protected void onPageVisible(final int position) {
        DebugLog(TAG, "onPageVisible: " + position);
        if (mFirstSelection || mSelectedPosition == position || mOtherVisiblePosition == position) {
            return;
        }

        Reference<SSItemFlipFragment> currentItem = mPagerAdapter.getCachedItem(position);
        if (currentItem != null && currentItem.get() != null) {
            DebugLog(TAG, "calling onVisible: " + position);
            // A cached fragment may have lost its record, so it is reloaded from the adapter's
            // cursor before it is shown.
            if (currentItem.get().isRecordNull()) {
                currentItem.get().setRecord(mPagerAdapter.getItemRecord(position));
            }
            currentItem.get().setPosition(position);
            currentItem.get().onVisible();
        }
    }

    /**
     * Tracks scroll state and selection, and forwards visibility and selection events to the
     * cached item fragments.
     */
    protected SSViewPager.OnPageChangeListener mPageChangeListener = new SSViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrollStateChanged(int state) {
            mScrollerState = state;
            if (Constant.DEBUG_MODE) {
                switch (state) {
                    case SSViewPager.SCROLL_STATE_IDLE:
                        DebugLog(TAG, "onPageScrollStateChanged: Idle" + " (CurrItem: " + mPager.getCurrentItem() + ",ScrollX: " + mPager.getScrollX() + ", ScrollY: " + mPager.getScrollY() + ")");
                        // This only logs in debug mode; checkScrollerPosition holds the actual
                        // correction.
                        if (getCurrentPosition() > 0) {
                            final int expectedXPosition = getScreenWidth() * getCurrentPosition();

                            if (mPager.getScrollX() != expectedXPosition) {
                                // we actually didn't stop where we expected
                            }
                        }
                        break;
                    case SSViewPager.SCROLL_STATE_DRAGGING:
                        DebugLog(TAG, "onPageScrollStateChanged: Dragging" + " (CurrItem: " + mPager.getCurrentItem() + ", ScrollX: " + mPager.getScrollX() + ", ScrollY: " + mPager.getScrollY() + ")");
                        break;
                    case SSViewPager.SCROLL_STATE_SETTLING:
                        DebugLog(TAG, "onPageScrollStateChanged: Settling" + " (CurrItem: " + mPager.getCurrentItem() + ",ScrollX: " + mPager.getScrollX() + ", ScrollY: " + mPager.getScrollY() + ")");
                        break;
                    default:
                        DebugLog(TAG, "onPageScrollStateChanged: " + state);
                }
            }
            // The first drag while guarded makes the session active, which switches to the default
            // scroller and hides the lock widget.
            if (state == SSViewPager.SCROLL_STATE_DRAGGING && mLockModeState != LockModeState.LOCK_MODE_ACTIVE) {
                setLockModeState(LockModeState.LOCK_MODE_ACTIVE);
            }
            mIsPagerIdle = state == SSViewPager.SCROLL_STATE_IDLE;
        }

        @Override
        public void onPageScrolled(final int position, float positionOffset, int positionOffsetPixels) {
            DebugLog(TAG, "onPageScrolled: position: " + position + ", positionOffset: " + positionOffset + ", positionOffsetPixels: " + positionOffsetPixels);

            // ViewPager reports the left page of the pair on screen. If that is the selected page,
            // the neighbour is position + 1; otherwise the left page itself is the newcomer. With
            // page 2 selected, (2, 0.3) reports page 3 and (1, 0.7) reports page 1.
            int otherVisiblePosition = position;

            if (positionOffset != 0) {
                if (position == mSelectedPosition) {
                    otherVisiblePosition = mSelectedPosition + 1;
                }
                onPageVisible(otherVisiblePosition);
            }
            // With a zero offset this stores the position itself, so a page that just settled
            // isn't reported as visible again.
            mOtherVisiblePosition = otherVisiblePosition;
        }

        @Override
        public void onPageSelected(final int position) {
            // Counts every selection, including repeats forced by setPosition; onDestroy reports
            // the total.
            ++mSessionPagesCount;
            DebugLog(TAG, "onPageSelected: " + position + " (TIMING: " + System.currentTimeMillis() + ")");
            // The previous page is deselected before the index moves, because getCachedItem is
            // looked up by the old position.
            if (mSelectedPosition != position) {
                Reference<SSItemFlipFragment> oldItem = mPagerAdapter.getCachedItem(mSelectedPosition);
                if (oldItem != null && oldItem.get() != null) {
                    DebugLog(TAG, "calling onDeselected: " + mSelectedPosition);
                    oldItem.get().onDeselected();
                }
            }
            mSelectedPosition = position;

            final Reference<SSItemFlipFragment> visibleI = mPagerAdapter.getCachedItem(position);
            if (visibleI != null && visibleI.get() != null) {
                DebugLog(TAG, "calling onSelected: " + position + " (TIMING: " + System.currentTimeMillis() + ")");

                if (visibleI.get().isRecordNull()) {
                    visibleI.get().setRecord(mPagerAdapter.getItemRecord(position));
                }

                // The selected item's key is kept in mSelectedKey.
                mSelectedKey = visibleI.get().getRecordKey();

                // The pending restored state is used at most once: it is applied only if it
                // belongs to this item, and it is cleared either way so a later page never
                // receives it.
                if (mFragmentState != null) {
                    if (TextUtils.equals(mFragmentState.getString("SSItemFlipFragment.item.mid"), visibleI.get().getRecordKey())) {
                        visibleI.get().restoreStateFromBundle(mFragmentState);
                    }
                    mFragmentState = null;
                }
                visibleI.get().setPosition(position);
                // The fragment learns whether this is the session's first selection, and the flag
                // is cleared only after a fragment has actually been selected.
                visibleI.get().onSelected(mFirstSelection);
                DebugLog(TAG, "after onSelected: " + position + " (TIMING: " + System.currentTimeMillis() + ")");
                mFirstSelection = false;
            } else {
                // If the fragment isn't cached yet, mFirstSelection stays true, so the next
                // selection still counts as the first.
                DebugLog(TAG, "onPageSelected getCachedItem failed. not displaying anything!");
            }
        }
    };

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        DebugLog(TAG, "onRestoreInstanceState!!");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        DebugLog(TAG, "onSaveInstanceState! position: " + mSelectedPosition);
        // The position goes both into the bundle, for recreation, and into preferences, which
        // onCreate reads (plus one) on the next fresh lock session.
        outState.putBoolean(KEY_LOCK_MODE_ENABLED, mLockModeEnabled);
        outState.putInt(KEY_ITEM_POSITION, mSelectedPosition);
        SocialScopePreferences.getInstance().setInt("com.socialscope.lockscreen.item_position", mSelectedPosition);
    }

    @Override
    public int getCurrentPosition() {
        // -1 means there is no pager yet; callers check for it before using the value as an index.
        return mPager != null ? mPager.getCurrentItem() : -1;
    }

    @Override
    public boolean isIdle() {
        return mIsPagerIdle;
    }

    @Override
    public void advancePosition() {
        if (mPagerAdapter != null) {
            int currentPos = getCurrentPosition();
            DebugLog(TAG, "advancePosition: currentPos: " + currentPos + ", count: " + mPagerAdapter.getCount());
            // Moves only while a next page exists, so on the last of 5 pages (index 4) nothing
            // happens.
            if (currentPos != -1 && mPagerAdapter.getCount() > (currentPos + 1)) {
                DebugLog(TAG, "advancePosition: calling setCurrentItem: " + (currentPos + 1));
                mPager.setCurrentItem(currentPos + 1, true);
            }
        }
    }

    /**
     * Jumps to a page without animation; the case of an out-of-range position is only logged.
     */
    public void setPosition(final int position) {
        DebugLog(TAG, "setPosition: " + position);

        if (mPagerAdapter != null) {
            int currentPos = getCurrentPosition();
            // ViewPager doesn't fire onPageSelected when the current item is set to the page it is
            // already on, so the listener is called directly to run selection for that page.
            if (position == currentPos) {
                DebugLog(TAG, "setPosition calling onPageSelected " + position);
                mPageChangeListener.onPageSelected(position);
            } else if (mPagerAdapter.getCount() > position) {
                DebugLog(TAG, "setPosition calling setCurrentItem: " + position);
                mPager.setCurrentItem(position, false);
            } else {
                DebugLog(TAG, "setPosition noop; pagerCount: " + mPagerAdapter.getCount() + " position: " + position);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        DebugLog(TAG, "onPause!");
        // Marks the pause so that a plain pause and resume only restores the scroller in onResume.
        mCameFromSavedState = true;
    }

    @Override
    public void onRestart() {
        super.onRestart();
        DebugLog(TAG, "onRestart!");
        // A restart follows onStop, which dropped the cursor, so onResume must reposition through
        // the new-intent branch and not the saved-state branch.
        mFromNewIntent = true;
        mCameFromSavedState = false;
        // onStop replaced the adapter with an empty one, so an empty adapter means the loader must
        // run again.
        if (mPager != null && mPager.getAdapter() != null && mPager.getAdapter().getCount() == 0) {
            init();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        DebugLog(TAG, "onStart!");
        mIsRunning = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        DebugLog(TAG, "onStop!");

        if (mPager != null && mPagerAdapter != null) {
            // Detaches the cursor and installs an empty adapter while the activity isn't visible;
            // onRestart reloads the data.
            mPagerAdapter.swapCursor(null);
            resetAdapter();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        DebugLog(TAG, "onDestroy!");

        mIsRunning = false;
        // Clears the static state so that isRunning and finishInstance no longer see this
        // instance.
        mInstance = null;

        // Detaches the listeners and drops the animation and widget references held by this
        // destroyed activity.
        if (mLockOutAnimation != null) {
            mLockOutAnimation.setAnimationListener(null);
            mLockOutAnimation = null;
        }
        if (mLockInAnimation != null) {
            mLockInAnimation.setAnimationListener(null);
            mLockInAnimation = null;
        }

        if (mLockWidget != null) {
            mLockWidget.setOnTriggerListener(null);
            mLockWidget = null;
        }

        // Reports how many selections happened during this activity's life.
        trackEvent(mAnalyticsSessionCategory, mAnalyticsSessionAction, "SessionPagesViewed", mSessionPagesCount);
    }

    @Override
    public void onResume() {
        super.onResume();
        DebugLog(TAG, "ON RESUME!!");
        // Three cases. A resume after a pause or recreation only reapplies the scroller for the
        // current lock state. A resume after a new intent or restart jumps to the stored position.
        // Any other resume resets to a guarded first selection at a checked start position.
        if (mCameFromSavedState) {
            mCameFromSavedState = false;
            DebugLog(TAG, "onResume FromSavedState!");
            if (mPager != null) {
                DebugLog(TAG, "onResume Pager is not null");
                if (mLockModeState == LockModeState.LOCK_MODE_ACTIVE) {
                    mPager.useDefaultScroller();
                } else if (mLockModeState == LockModeState.LOCK_MODE_GUARDED) {
                    mPager.useFixedSpeedScroller();
                }
            }
        } else if (mFromNewIntent) {
            DebugLog(TAG, "onResume FromNewIntent!");
            // Before the load finishes the adapter is empty; onLoadFinished sets the position
            // itself in that case.
            if (mPager != null && mPager.getAdapter() != null && mPager.getAdapter().getCount() > 0) {
                DebugLog(TAG, "onResume Pager is not null");
                setPosition(mSelectedPosition);
            }
            mFromNewIntent = false;
        } else {
            DebugLog(TAG, "onResume else!");
            mLockModeEnabled = true;
            mLockModeState = LockModeState.LOCK_MODE_GUARDED;
            mFirstSelection = true;
            mSelectedKey = null;
            // Makes sure the start position fits the loaded item count before the pager is moved.
            setInitialStartPosition();
            mIsPagerIdle = true;
            if (mPager != null && mPager.getAdapter() != null && mPager.getAdapter().getCount() > 0) {
                mPager.useFixedSpeedScroller();
                DebugLog(TAG, "onResume Pager is not null");
                setPosition(mSelectedPosition);
            } else {
                DebugLog(TAG, "onResume else pager: " + (mPager == null));
                if (mPager != null)
                    DebugLog(TAG, "onResume else adapter: " + (!(mPager.getAdapter() != null)));
                if (mPager.getAdapter() != null)
                    DebugLog(TAG, "onResume else adapter count: " + mPager.getAdapter().getCount() + ", mNumItems: " + mNumItems);
            }
        }
    }

    /**
     * Resets the start position to 0 when the data changed or when the position falls past the
     * end. With 5 items, a position of 7 becomes 0, while 4 is kept.
     */
    protected void setInitialStartPosition() {
        DebugLog(TAG, "setInitialStartPosition start: pos: " + mSelectedPosition + "dataChanged: " + mDataChanged);

        if (mDataChanged) {
            mSelectedPosition = 0;
            mDataChanged = false;
        }
        if (mSelectedPosition > 0 && mNumItems <= mSelectedPosition) {
            mSelectedPosition = 0;
        }

        DebugLog(TAG, "setInitialStartPosition result: pos: " + mSelectedPosition + "dataChanged: " + mDataChanged);
    }

    public synchronized static boolean isRunning() {
        return mIsRunning;
    }

    /**
     * Marks the lock screen as running.
     */
    public static void setRunning() {
        mIsRunning = true;
    }

    @Override
    public boolean isLockModeEnabled() {
        return mLockModeEnabled;
    }

    /**
     * Hides the widget only when the slide-out animation ends, so the animation stays on screen
     * until then.
     */
    protected Animation.AnimationListener mLockAnimateOutListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationEnd(Animation animation) {
            if (mLockWidget != null) {
                mLockWidget.setVisibility(View.GONE);
            }
        }

        @Override
        public void onAnimationStart(Animation animation) {
            // noop
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
            // noop
        }
    };

    protected void loadLockOutAnimation() {
        mLockOutAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_out_bottom_anticipate_overshoot);
        mLockOutAnimation.setAnimationListener(mLockAnimateOutListener);
    }

    protected void loadLockInAnimation() {
        mLockInAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_in_bottom_overshoot);
    }

    /**
     * Reuses the loaded animation after resetting it, so a repeated lock-out plays again from the
     * start.
     */
    protected void animateLockOut() {
        if (mLockOutAnimation == null) {
            loadLockOutAnimation();
        } else {
            mLockOutAnimation.reset();
        }
        if (mLockWidget != null && mLockOutAnimation != null) {
            mLockWidget.startAnimation(mLockOutAnimation);
        }
    }

    protected void animateLockIn() {
        if (mLockInAnimation == null) {
            loadLockInAnimation();
        } else {
            mLockInAnimation.reset();
        }

        if (mLockWidget != null && mLockInAnimation != null) {
            // The widget is made visible before the slide-in starts, because it may have been
            // hidden by the lock-out listener.
            mLockWidget.setVisibility(View.VISIBLE);
            mLockWidget.startAnimation(mLockInAnimation);
        }
    }

    @Override
    public void dismissLockMode() {
        mLockModeEnabled = false;
        interactedInSession();
        if (mLockWidget != null) {
            animateLockOut();
        }
    }

    @Override
    public void toggleLockMode() {
        mLockModeEnabled = !mLockModeEnabled;
        interactedInSession();
        // Animates only in the guarded state, because the widget is already hidden while active.
        if (mLockWidget != null && mLockModeState == LockModeState.LOCK_MODE_GUARDED) {
            if (mLockModeEnabled) {
                animateLockIn();
            } else {
                animateLockOut();
            }
        }
    }

    @Override
    public LockModeState getLockModeState() {
        return mLockModeState;
    }

    protected void setEmptyFragment() {
        if (mEmptyFragment == null) {
            mEmptyFragment = new SSEmptyLockFragment();
        }
        // State loss is allowed because this can run from loader callbacks after the instance
        // state was saved.
        getSupportFragmentManager().beginTransaction().replace(R.id.empty_container, mEmptyFragment).commitAllowingStateLoss();
    }

    /**
     * Switches the pager scroller only on a real change. Then, if lock mode is enabled, it
     * animates the widget in (guarded) or out (active) when the state changed, or just sets its
     * visibility when it didn't. The field is updated last, so the checks above compare against
     * the old state.
     */
    @Override
    public void setLockModeState(LockModeState state) {
        boolean stateChanged = state != mLockModeState;

        if (stateChanged && mPager != null) {
            if (state == LockModeState.LOCK_MODE_ACTIVE) {
                interactedInSession();
                mPager.useDefaultScroller();
            } else if (state == LockModeState.LOCK_MODE_GUARDED) {
                mPager.useFixedSpeedScroller();
            }
        }

        if (mLockWidget != null && mLockModeEnabled) {
            if (state == LockModeState.LOCK_MODE_GUARDED) {
                if (stateChanged) {
                    animateLockIn();
                } else {
                    mLockWidget.setVisibility(View.VISIBLE);
                }
            } else {
                if (stateChanged) {
                    animateLockOut();
                } else {
                    mLockWidget.setVisibility(View.GONE);
                }
            }
        }

        mLockModeState = state;
    }

    /**
     * Caches the first width read from the display; later calls return that cached value.
     */
    protected int getScreenWidth() {
        if (mScreenWidth > 0) {
            return mScreenWidth;
        }

        Display display = getWindowManager().getDefaultDisplay();
        Point screenSize = new Point();
        display.getSize(screenSize);
        mScreenWidth = screenSize.x;
        return screenSize.x;
    }

    public static String getWhereClause() {
        return DataStoreDefinition.Items.generateWhere(null, mPostFilters, -1L, -1);
    }

    public String getSortOrder() {
        // Newest first by default; otherwise the order comes from the snapshot id and may be null,
        // which leaves the provider's default order.
        return SocialScopePreferences.getInstance().getBoolean("com.socialscope.lockscreen.time_sorted", true) ? "created DESC" : getSnapshotSortOrder(mDBSnapshotId);
    }

    /**
     * Only the last three digits of the id are used. For example, "123456" gives "(abs(_id) %
     * 456)"; an empty id, or one that fails to parse, gives null.
     */
    public static String getSnapshotSortOrder(final String snapshotId) {
        String sortOrder = null;
        if (!TextUtils.isEmpty(snapshotId)) {
            try {
                long id = Long.parseLong(snapshotId);
                id = id % 1000;
                sortOrder = "(abs(_id) % " + id + ")";
            } catch (Exception e) {
                // unparsable snapshot id: no sort order
            }
        }
        return sortOrder;
    }

    protected void init() {
        DebugLog(TAG, "Initializing loader");

        // The snapshot id is read fresh on each init, so a restart picks up whatever snapshot is
        // current now.
        mDBSnapshotId = SocialScopePreferences.getInstance().getString("com.socialscope.lockscreen.snapshot.current", null);

        // Cleared so that stale counts don't affect setInitialStartPosition before the new load
        // finishes.
        mNumItems = 0;

        if (mDBSnapshotId == null) {
            setEmptyFragment();
        } else {
            Loader<Cursor> cl = getSupportLoaderManager().getLoader(0);
            // An existing loader is restarted rather than reused, so that onCreateLoader runs
            // again with the new snapshot id and sort order.
            if (cl != null) {
                getSupportLoaderManager().restartLoader(0, null, this);
            } else {
                getSupportLoaderManager().initLoader(0, null, this);
            }
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        DebugLog(TAG, "Creating CursorLoader with URI: " + DataStoreDefinition.ItemsSnapshot.getContentURI(mDBSnapshotId) + " (TIMING: " + System.currentTimeMillis() + ")");
        // The content URI and sort order are read from fields at this moment, so init must set
        // mDBSnapshotId before the loader starts.
        return new ErrorHandlingCursorLoader(this, DataStoreDefinition.ItemsSnapshot.getContentURI(mDBSnapshotId), DataStoreDefinition.Items.projection(), null, null, getSortOrder());
    }

    @Override
    public void onBackPressed() {
        // Back goes only to the selected fragment; super isn't called here, so this method doesn't
        // finish the activity.
        if (mSelectedPosition >= 0 && mPagerAdapter != null) {
            Reference<SSItemFlipFragment> currentItem = mPagerAdapter.getCachedItem(mSelectedPosition);
            if (currentItem != null && currentItem.get() != null) {
                if (currentItem.get().onBackPressed()) {
                    DebugLog(TAG, "checking backstack: " + mSelectedPosition);
                }
            }
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (mPager != null) {
            // A null cursor clears both stored snapshot ids and shows the empty view.
            if (data == null) {
                // no snapshot: clear the stored snapshot ids
                SocialScopePreferences.getInstance().setString("com.socialscope.lockscreen.snapshot.current", "");
                SocialScopePreferences.getInstance().setString("com.socialscope.lockscreen.snapshot.latest", "");
                mNumItems = 0;
                setEmptyFragment();
            } else {
                mNumItems = data.getCount();

                // Only the first load of a session checks the start position against the new
                // count; later reloads keep the user's page.
                if (mFirstSelection) {
                    setInitialStartPosition();
                }

                if (mPagerAdapter != null) {
                    mPagerAdapter.swapCursor(data);
                    mPagerAdapter.notifyDataSetChanged();
                }

                if (data != null) {
                    // Registers the cursor for change notifications on the snapshot URI, so
                    // changes there can trigger a reload.
                    data.setNotificationUri(getContentResolver(), DataStoreDefinition.ItemsSnapshot.getContentURI(mDBSnapshotId));
                }
                if (mNumItems > 0) {
                    if (mEmptyFragment != null) {
                        // The empty placeholder is removed once there are items and its reference
                        // is dropped, so setEmptyFragment creates a new one if it is needed again.
                        getSupportFragmentManager().beginTransaction().remove(mEmptyFragment).commitAllowingStateLoss();
                        mEmptyFragment = null;
                    }
                    DebugLog(TAG, "Load finished! Num items: " + data.getCount() + ", settingPosition: " + mSelectedPosition + " (TIMING: " + System.currentTimeMillis() + ")");
                    // The pager is moved only after the cursor is in the adapter, because
                    // setPosition checks the adapter's count.
                    setPosition(mSelectedPosition);
                } else {
                    setEmptyFragment();
                }
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The loader is about to close its cursor, so the adapter lets go of it and the item count
        // is cleared.
        mNumItems = 0;
        if (mPager != null) {
            DebugLog(TAG, "Loader reset!");
            if (mPagerAdapter != null) {
                mPagerAdapter.swapCursor(null);
            }
        }
    }
}
