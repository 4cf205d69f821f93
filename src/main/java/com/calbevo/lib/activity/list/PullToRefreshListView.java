/*
 * Wraps a pull-to-refresh list so callers can treat it as one ListView, forwarding adapter,
 * selection and click calls to the inner list from getListView(). While attached, every scroll
 * event records the first visible row's adapter id, position and pixel offset through setTopId;
 * after data changes, refresh start, refresh end and pull-refresh callbacks, updateScrollPosition
 * searches for that id with myFindSyncPosition and scrolls back to it. ItemScrollTiming measures
 * how fast rows pass the top, and TimingScrollListener uses that to turn the busy flag of an
 * SSHeaderListCursorAdapter on and off. Constructors must create mScrollTiming before init
 * registers the scroll listener.
 */
package com.calbevo.lib.activity.list;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.SystemClock;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.AttributeSet;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.WrapperListAdapter;

import com.calbevo.lib.Constant;
import com.calbevo.lib.R;
import com.calbevo.lib.image.urlimage.UrlImageListView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import java.util.LinkedList;

public class PullToRefreshListView extends UrlImageListView implements AbsListView.OnScrollListener {

	private String TAG = "PullToRefreshListView";
	private static final long SCROLLING_TO_TOP_INTERVAL=100; 
	private static final boolean verbose_log = true;
	
	/**
	 * Parsed from the string form of the platform level; scrollToTop compares it with 8 to choose
	 * between smooth scrolling and stepped selection.
	 */
	private static final int SDK = Integer.parseInt(Build.VERSION.SDK);

	/**
	 * Callback for the owner of the data: setRefreshListener hands it this list through setList,
	 * and onDestroyView unregisters it and hands it null.
	 */
	public interface RefreshListener {
		void triggerRefresh();
		void triggerLoadMore();
		boolean isRefreshing();
	
		boolean isLoadingMore();
		void unregister();
		void setList(PullToRefreshListView self);
		long getLastRefreshTime();

	}

	protected PullRefreshListener pullRefreshListener = null;
	protected TimingScrollListener onScrollListener = null;
	protected ItemDataSetObserver onDataChangedListener = null;
	protected RefreshListener refreshListener;
	
	private boolean pull_to_refresh_enabled = true;

	boolean previouslyDetached = false;

	AnimationDrawable loadMoreSpinnerAnimation;

	private boolean allowResetPositionOnHandleDataChanged = true;

	protected View empty_view = null;

	private float PULL_TO_REFRESH_TENSION = 0.75f;
	
	int mTouchStartY;
	int mTouchStartScrollY = 0;
	int mScrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
	boolean scrollingToTop = false;
	
	/**
	 * Steps one row up per run and posts itself again every SCROLLING_TO_TOP_INTERVAL ms until
	 * position 0 or until scrollingToTop is cleared; from position 3 that is three steps of about
	 * 100 ms each.
	 */
	Runnable scrollToTopRunnable = new Runnable() {
		@Override
		public void run() {
			int pos = getFirstVisiblePosition();
			if(scrollingToTop && (pos>0)) {
				if(!Constant.DEBUG_MODE);
				Log.i(TAG,"ScrollToTop pos-"+pos);
				setSelection(pos-1);
				postDelayed(scrollToTopRunnable, SCROLLING_TO_TOP_INTERVAL);
			} else {
				if(!Constant.DEBUG_MODE);
				Log.i(TAG,"ScrollToTop stop pos-"+pos);
				scrollingToTop = false;
			}
		}};

	
		
	/**
	 * Re-enables clicks once the delay posted by disableOnClickForShortPeriod() has passed.
	 */
	Runnable disableOnClickForShortPeriod = new Runnable() {
		@Override
		public void run() {
			Log.i("CLICK_DEBUG","ALLOWING CLICKS");
			allowOnClick = true;
		}
	};

	private final String CLICK_DEBUG = "CLICK_DEBUG";
	boolean allowOnClick = true;
	public boolean disablePullToRefresh = false;

	public PullToRefreshListView(Context context) {
		super(context);
		// Assigned after super(), because field initializers run before the constructor body and
		// would otherwise reset it to null; init's scroll listener relies on it being set.
		mScrollTiming = new ItemScrollTiming();
		init(null);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScrollTiming = new ItemScrollTiming();
		init(attrs);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mScrollTiming = new ItemScrollTiming();
		init(attrs);
	}
	
	/**
	 * Changes the log tag so several lists can be told apart, and passes the same key on to an
	 * SSItemCursorAdapter.
	 */
	public void appendTagIdent(String curKey){
		TAG = "PullToRefreshListView - "+curKey;
		Adapter adapter = this.getAdapter();
		if(adapter instanceof SSItemCursorAdapter){
			((SSItemCursorAdapter) adapter).appendTagIdent(curKey);
		}
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Saving the top row stops while detached, so that scroll events during teardown do not
		// overwrite the position to be restored.
		previouslyDetached = true;
		disableTopIdSaving = true;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		disableTopIdSaving = false;
	}

	/**
	 * Releases the refresh listener, the adapter and all listeners. Each stage is wrapped in its
	 * own try/catch so one failing step cannot skip super.onDestroyView().
	 */
	@Override
	public void onDestroyView() {
		try {
			if (null != refreshListener) {
				refreshListener.unregister();
				// Clears the listener's back-reference so it no longer holds on to this view.
				refreshListener.setList(null);
			}
			refreshListener = null;
			freeImageViewBitmaps();
			
			Adapter adapter;
			if (null != getListView()) {
				try {
					
					adapter = getAdapter();
					if (null != adapter) {
						if (adapter instanceof SimpleCursorAdapter) {
							
							boolean debug = true;
							
						}
					}
				}
				catch (Exception exception) {
				}

				try {
					getListView().setAdapter(null);
				}
				catch (Exception exception) {
					Log.e(TAG, "onDetachedFromWindow: subexception2", exception);
				}

				getListView().setOnItemClickListener(null);
				getListView().setOnItemLongClickListener(null);
				getListView().setOnItemSelectedListener(null);
				getListView().setDivider(null);
			}
		
			disableOnClickForShortPeriod = null;
			setOnScrollListener(null);
			setOnTouchListener(null);
		}
		catch (Exception exception) {
			Log.e(TAG, "onDetachedFromWindow: exception", exception);
		}

		try {
			super.onDestroyView();
		} catch (Exception e) {
			
		}
	}

	// refresh
	public void refreshStarted() {
		Log.d(TAG, "refreshStarted(): count="+getCount());
		// A list with two rows or fewer is treated as nearly empty and is refreshed with scrolling
		// to the top; longer lists keep their place.
		if (getCount() <= 2){
			refreshStarted(true);			
		} else {
			refreshStarted(false);
		}
	}
	
	public void refreshStarted(boolean scrollToTop) {
		setRefreshing(scrollToTop);
        // Scrolls back to the row saved by setTopId, found again by its id rather than its old
        // position.
        this.updateScrollPosition(first_visible_id, first_visible_poistion, first_offset);
	}

	public void refreshCompleted() {
        this.onRefreshComplete();
        getListView().clearFocus();
		// Posted rather than called directly so the restore runs after the work already queued on
		// the list's thread, such as the layout that follows the refresh.
		getListView().post(new Runnable() {

			@Override
			public void run() {
					updateScrollPosition(first_visible_id, first_visible_poistion, first_offset);
			}});
	}

	public void loadMoreStarted()
	{
	}
	
	public void loadMoreCompleted() {
		
	}

	@Override
	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		getListView().setOnItemClickListener(listener);
	}	
	
	@Override
	public void setOnTouchListener(OnTouchListener l) {
		if (null!=getListView()) {
			getListView().setOnTouchListener(l);
		}
	}	

	public void setRefreshListener(RefreshListener listener) {
		refreshListener = listener;
		if (null != refreshListener) {
			refreshListener.setList(this);
		}
	}

	@Override
	protected void onReleaseToRefresh() {
		super.onReleaseToRefresh();

	        switch (getCurrentMode()) {
	            case PULL_FROM_START:
	            	super.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS, HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING|HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
	                break;
	            default:
	                break;
	        }
	}	

	public RefreshListener getRefreshListener() {
		return refreshListener;
	}
		
	/**
	 * Creates the three listeners before registering them, turns off state saving on both the
	 * outer and the inner view, and paints white backgrounds and cache hint.
	 */
	protected void init(AttributeSet attrs) {

		onScrollListener = new TimingScrollListener();
		onDataChangedListener = new ItemDataSetObserver();
		pullRefreshListener = new PullRefreshListener();

		super.setOnScrollListener(onScrollListener);
		setOnRefreshListener(pullRefreshListener);

		super.setSaveEnabled(false);
		getListView().setSaveEnabled(false);

		super.setFadingEdgeLength(100);
		super.setVerticalFadingEdgeEnabled(false);

		super.setDrawingCacheBackgroundColor(Color.WHITE);
		super.setBackgroundColor(Color.WHITE);
		getListView().setCacheColorHint(Color.WHITE);
		
		if (null != attrs) {
			final TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.PullToRefreshListView);
			// Reads the first attribute of the PullToRefreshListView styleable; without attributes
			// the flag keeps its default of true.
			pull_to_refresh_enabled = typedArray.getBoolean(0, true);
		}
		
	}
	
	@Override
	public void setAdapter(ListAdapter adapter) {
		// The data observer is registered before the adapter is attached, so onChanged can restore
		// the position on every later change.
		if(adapter!=null) {
			adapter.registerDataSetObserver(onDataChangedListener);
		}
		getListView().setAdapter(adapter);
	}		

	/**
	 * True during both touch scrolling and flinging, since mScrollState holds the last state
	 * reported to onScrollStateChanged.
	 */
	public boolean isScrolling() {
		return (AbsListView.OnScrollListener.SCROLL_STATE_IDLE != mScrollState);
	}
	
	public int getFirstVisiblePosition() {
		ListView actualList = getRefreshableView();

		if (actualList == null) {
			return 0;
		}

		return actualList.getFirstVisiblePosition();
	}

	public View getEmptyView() {
		ListView list=(ListView) this.getListView();
		if(list==null) {
			return null;
		} else {
			return list.getEmptyView();
		}
	}

	public void invalidateViews(String tag) {
		if(!Constant.DEBUG_MODE);
		Log.i(TAG,"invalidateViews - "+tag);
		getListView().invalidateViews();
	}

	public void invalidateViews() {
		if(!Constant.DEBUG_MODE);
		Log.i(TAG,"invalidateViews");
		// For an SSItemCursorAdapter, animation is switched off for the redraw and switched back
		// on afterwards, so rows redrawn here are not animated.
		Adapter adap = getAdapter();
		if(adap instanceof SSItemCursorAdapter) {
			((SSHeaderListCursorAdapter)adap).setShouldAnimate(false);
			getListView().invalidateViews();
			((SSHeaderListCursorAdapter)adap).setShouldAnimate(true);
		} else {
			getListView().invalidateViews();
		}
	}

	public void requestLayout(String tag) {
		if(!Constant.DEBUG_MODE);
		Log.i(TAG,"requestLayout - "+tag);
		super.requestLayout();
	}

	@Override
	public void requestLayout() {
		if(!Constant.DEBUG_MODE);
		Log.i(TAG,"requestLayout");
		// With no inner list yet, the request is passed straight to the superclass without
		// touching the adapter.
		if(getListView()!=null) {
			Adapter adap = getAdapter();
			if(adap instanceof SSItemCursorAdapter) {
				((SSHeaderListCursorAdapter)adap).setShouldAnimate(false);
				super.requestLayout();
				((SSHeaderListCursorAdapter)adap).setShouldAnimate(true);
			} else {
				super.requestLayout();
			}
		} else {
			super.requestLayout();
		}
	}
	
	public void scrollToTop() {
		Log.i(TAG,"ScrollToTop ");
		// From level 8 the list smooth-scrolls and then jumps straight to row 0; below that,
		// stepping starts after 50 ms and only if no stepping run is active.
		if(SDK>=8) {
			getListView().smoothScrollToPosition(0);
			getListView().setSelection(0);
		} else {
			if(!scrollingToTop) {
				if(!Constant.DEBUG_MODE);
				Log.i(TAG,"ScrollToTop delay start");
				postDelayed(new Runnable() {
					@Override
					public void run() {
						if(!Constant.DEBUG_MODE);
						Log.i(TAG,"ScrollToTop start");
						scrollingToTop = true;
						postDelayed(scrollToTopRunnable, SCROLLING_TO_TOP_INTERVAL);	
					}}, 50);
			}
		}
	}

	/**
	 * Blocks clicks for 250 ms; any earlier pending re-enable is removed first, so the window
	 * always counts from the latest call.
	 */
	private void disableOnClickForShortPeriod() {
		allowOnClick = false;
		removeCallbacks(disableOnClickForShortPeriod);
		postDelayed(disableOnClickForShortPeriod, 250);
	}

	public boolean performItemClick(View view, int position, long id) {
		// Item clicks are refused while clicks are blocked or while the outer view has a negative
		// scroll offset.
		if (allowOnClick && getScrollY() >=0) {
			return getListView().performItemClick(view, position, id);
		}
		else {
			return false;
		}
	}

	@Override
	public boolean performClick() {
		if (allowOnClick) {
			return super.performClick();
		}
		else {
			return false;
		}
	}

	public long getItemIdAtPosition(int position) {
		return getListView().getItemIdAtPosition(position);
	}	

	public Object getItemAtPosition(int position) {
		ListView actualList = getListView();

		if (actualList == null) {
			return null;
		}

		return actualList.getItemAtPosition(position);
	}


	public void freeImageViewBitmaps() {
	}

	private void setAllowResetPositionOnHandleDataChanged(boolean allow, String tag) {
		if(!Constant.DEBUG_MODE);
		Log.i(TAG,"setAllowResetPositionOnHandleDataChanged("+String.valueOf(allow)+","+tag+")");
		allowResetPositionOnHandleDataChanged = allow;
	}

	/** Returns the list's adapter, unwrapped if it is wrapped (e.g. for header/footer views). */
	public ListAdapter getAdapter() {
		ListView actualList = getListView();

		if (actualList == null) {
			return null;
		}

		ListAdapter adapter = actualList.getAdapter();
		if (adapter instanceof WrapperListAdapter) {
			adapter = ((WrapperListAdapter) adapter).getWrappedAdapter();
		}
		return adapter;
	}

	protected class ItemDataSetObserver extends DataSetObserver {

		@Override
		public void onInvalidated() {
		}

		@Override
		public void onChanged() {
			// A positive scroll offset on the outer view skips the restore and also leaves the
			// reset flag unchanged.
			Log.d(TAG, "DataSetObserver::onChanged(), scrollY: " + getScrollY());

			if(getScrollY() > 0) {
				return;
			}

			if(allowResetPositionOnHandleDataChanged) {
				if(!Constant.DEBUG_MODE);
				Log.i(TAG,"handleDataChanged - reset position (fvi:"+first_visible_id+" |fvp:  "+first_visible_poistion+" |fo: "+first_offset);
				getListView().clearFocus();
				// The saved values are copied into locals so the posted restore uses the row
				// recorded before this change, even if scroll events update the fields before it
				// runs.
				final long fvi = first_visible_id;
				final int fvp = first_visible_poistion;
				final int fo  = first_offset;
				getListView().post(new Runnable() {
					@Override
					public void run() {
							updateScrollPosition(fvi, fvp, fo);
					}});
			} else {
				if(!Constant.DEBUG_MODE);
				Log.i(TAG,"handleDataChanged not updating");
			}
			// The flag goes back to true after every handled change.
			setAllowResetPositionOnHandleDataChanged(true,"handleDataChanged");
			return;
		}
	}

	public int getCount()
	{
		ListView actualList = getListView();

		if (actualList == null) {
			return 0;
		}

		return actualList.getCount();
	}
	
	private ItemScrollTiming mScrollTiming = null;
	/**
	 * Written from scroll callbacks and read when restoring; -1 and INVALID_ROW_ID mean nothing
	 * has been recorded yet.
	 */
	public volatile int first_visible_poistion = -1;
	public volatile long  first_visible_id = AdapterView.INVALID_ROW_ID;
	public volatile int first_offset = 0;

	/**
	 * Starts true, so nothing is saved until onAttachedToWindow clears it.
	 */
	private boolean disableTopIdSaving = true;

	public void setTopId(String debug_source)
	{
		// While disabled, the previously saved values are kept and only logged.
		if(disableTopIdSaving) {
			if(!Constant.DEBUG_MODE);
			Log.i(TAG,"setTopId - disableTopIdSaving - first_visible_poistion="+first_visible_poistion+" first_visible_id="+first_visible_id+" first_offset="+first_offset+" :::"+debug_source);
		} else {
			Adapter adap = getAdapter();
			if(adap!=null) {
				first_visible_poistion = getFirstVisiblePosition();
				first_visible_id = adap.getItemId(first_visible_poistion);
				View v = getListView().getChildAt(0);
				first_offset = 0;
				if(null!=v) { 
					// The first child's top edge is zero or negative when that row is partly
					// scrolled off, and the restore reuses it as the offset from the top.
					first_offset = v.getTop();
				}
			}
		}
	}
	
	public void setSelectionFromTop(int position, int offset) {
		setSelectionFromTop(position, offset, false);
	}
			

	public void setSelectionFromTop(int position, int offset, boolean forcedMove) {
		if(!Constant.DEBUG_MODE);
		Log.i(TAG,"setSelectionFromTop(" + position + "," + offset + ")");
		Log.d(TAG, "before super.setSelectionFromTop("+ position + "): adapterIsNull? " + (getListView().getAdapter()==null) + ", intouchmod: " + (getListView().isInTouchMode()));
		getListView().setSelectionFromTop(position,offset);
		Log.d(TAG, "setSelectionFromTop: after super.set to: " + position + ", first visible is: " + getFirstVisiblePosition());
	}
	
	public void setSelection(int position) {
		if(!Constant.DEBUG_MODE);
		Log.i(TAG,"setSelection("+ position + ")");
		getListView().setSelection(position);
	}
	
	/**
	 * Returns the position found for id, or -1; on -1 the list does not move and the saved fields
	 * are left unchanged. On success the saved fields are set to the new position, the id and the
	 * offset.
	 */
	public int updateScrollPosition(long id, int newPosition, int offest) 
	{
		int result = -1;
		int currentpos = newPosition;
		
		int pos = myFindSyncPosition(id, currentpos);

		if (-1 != pos) {
			if(!Constant.DEBUG_MODE);
			Log.i(TAG,"updateScrollPosition - lastKnownPosition="+newPosition+" currentpos="+first_visible_poistion+" newpos="+pos+" offset="+offest+" Last id="+first_visible_id+" newid="+id);
			// handle change in position in absolute position:

			setSelectionFromTop(pos, offest, true);
			result = pos;
			
			first_visible_poistion = result;
			first_visible_id = id;
			first_offset = offest;
		}
		return (result);
	}

	/**
	 * Caps the search in myFindSyncPosition at one hour of uptime.
	 */
	static final int SYNC_MAX_DURATION_MILLIS = 3600*1000;

	/**
	 * Searches outward from the seed for the row whose adapter id equals idToMatch and returns its
	 * position, or -1 for an empty list, an invalid id, a missing adapter, no match, or an expired
	 * deadline. For count 5 and seed 2 the order checked is 2, 1, 3, 0, 4.
	 */
	int myFindSyncPosition (long idToMatch, int seedPosition) {
		int result = -1;
		
		int count = getCount();
		if (0 != count) {
			if (AbsListView.INVALID_ROW_ID != idToMatch) {
				int adjSeedPosition = 0;
				// Seed 0 with id 0 returns 0 at once, without asking the adapter.
				boolean mustCheckZero = (0 == seedPosition) && (0 == idToMatch);
				if (mustCheckZero) {
					
					result = 0;
				}
				else {
					// Clamps the seed into the list range: -3 becomes 0, and 9 with count 5
					// becomes 4.
					adjSeedPosition = Math.min(count-1, Math.max(0, seedPosition));
					long startTime = SystemClock.uptimeMillis();
					long deadline = startTime + SYNC_MAX_DURATION_MILLIS;
					int position = adjSeedPosition;
					int up = adjSeedPosition;
					int down = adjSeedPosition;
					boolean increment = false;

					boolean pastMax = false;
					boolean pastMin = false;
					boolean matched = false;
					
					ListAdapter adapter = getAdapter();
					if (null != adapter) {
						// search outwards from the seed position, alternating down and up
						while ( (!matched) 
								&& (SystemClock.uptimeMillis() <= deadline) 
								&& (!((pastMax) && pastMin)) ) { // past both limits
							
							long id = adapter.getItemId(position);
							if (id == idToMatch) {
								matched = true;
								result = position;
								break; // loop break
							}

																		
							// A limit counts as reached once the cursor on that side sits on the
							// end row; a one-row list reaches both limits after its single check.
							pastMax = (up == count-1);
							pastMin = (down == 0);
							
							boolean minMaxBlock = (pastMax && pastMin); 
							if (!minMaxBlock) { 
								// Steps down when the last step went up or upward is exhausted,
								// and steps up otherwise, so the search alternates around the seed
								// and then runs on in one direction once the other end is hit.
								if ( (pastMax || ((!increment) && (!pastMin))) // force if one is blocked
										&& (!pastMin) ) {// and other isn't.
									// d-- if allowed:
									down--;
									position = down;
									increment = true;
								}
								else if ( ((down == up) && increment)
										|| ( (pastMin || (increment && (!pastMax))) // force if one is blocked
										&& (!pastMax)) ) { // and other isn't.
									// u++ if allowed
									up++;
									position = up;
									increment = false;
								}
							}
							else {
								// pastMin==pastMax== true !!!
								
								if (!matched) {
									Log.i(TAG, "Position NOT Found");
								}
								break;
							}
							
						}
						
						// If the loop stopped without a match and without reaching both ends, only
						// the deadline can have ended it.
						boolean expired = ((!matched) && (!((pastMax) && (pastMin))));
						if (expired) {
							Log.i(TAG, "Position NOT Found - TIME EXPIRED");
						}
					}
					else {
						// invalid adapter
						result = -1;
						
					}
				}
				
			}
			else {
				// requested ID is invalid
				result = -1;
				
			}
		}
		else {
			// empty list
			result = -1;
			
		}

		return (result);
	}
	
	private class TimingScrollListener implements AbsListView.OnScrollListener {
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			if(visibleItemCount>0) {
				// Only real item changes feed the timer; setItem ignores calls that repeat the
				// same top row.
				mScrollTiming.setItem(firstVisibleItem);
			}
			Adapter adap = getAdapter();
			// Outside finger-drag scrolling, a known speed below 60 ms per row, more than five
			// rows above and below the top row, and fewer than five rows visible mark the adapter
			// busy. Any other case clears the flag.
			if(mScrollState != AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
				double scrollSpeed = mScrollTiming.GetScrollSpeed();
				if(adap instanceof SSHeaderListCursorAdapter) {
					if((scrollSpeed!=-1) && scrollSpeed < 60 && firstVisibleItem > 5 && (totalItemCount-firstVisibleItem) > 5) {
						if(visibleItemCount<5) {
							((SSHeaderListCursorAdapter)adap).setBusy(true);
						}
					} else {
						if(((SSHeaderListCursorAdapter)adap).isBusy()) {
							((SSHeaderListCursorAdapter)adap).setBusy(false);
							Log.d(TAG, "TimingScrollListener - setBusy(false) - not touch scroll (speed: " + scrollSpeed + ", fv: " + firstVisibleItem + ", tic: " + totalItemCount + ", vic: " + visibleItemCount+")");
							// When the busy flag goes from on to off, the layout and views are
							// redone so the rows are rebuilt with the flag off.
							PullToRefreshListView.this.requestLayout();
							PullToRefreshListView.this.invalidateViews();
						} else {
							((SSHeaderListCursorAdapter)adap).setBusy(false);
						}
					}
				}
			} else {
				// During finger-drag scrolling the busy flag is always cleared.
				if(adap instanceof SSHeaderListCursorAdapter) {
					if(((SSHeaderListCursorAdapter)adap).isBusy()) {
						((SSHeaderListCursorAdapter)adap).setBusy(false);
						Log.d(TAG, "TimingScrollListener - setBusy(false)");
						PullToRefreshListView.this.requestLayout();
						PullToRefreshListView.this.invalidateViews();
					} else {
						((SSHeaderListCursorAdapter)adap).setBusy(false);
					}
				}
			}
			setTopId(TAG+"-onScroll");
		}
		
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			
			// Runs only when moving from a non-idle state into idle (0) or touch scroll (1): the
			// speed reading is discarded and either adapter type loses its busy flag.
			if(mScrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE && (scrollState==0 || scrollState==1)) {
				Adapter adap = getAdapter();
				mScrollTiming.stoppedScrolling();
				if(adap instanceof SSHeaderListCursorAdapter) {
					if(((SSHeaderListCursorAdapter)adap).isBusy()) {
						((SSHeaderListCursorAdapter)adap).setBusy(false);
						Log.d(TAG, "onScrollStateChanged - setBusy(false) headercursor");
						PullToRefreshListView.this.requestLayout();
						PullToRefreshListView.this.invalidateViews();
					} else {
						((SSHeaderListCursorAdapter)adap).setBusy(false);
					}
				} else if(adap instanceof SSItemCursorAdapter) {
					if(((SSItemCursorAdapter)adap).isBusy()) {
						((SSItemCursorAdapter)adap).setBusy(false);
						Log.d(TAG, "onScrollStateChanged - setBusy(false) itemcursor");
						PullToRefreshListView.this.requestLayout();
						PullToRefreshListView.this.invalidateViews();
					} else {
						((SSItemCursorAdapter)adap).setBusy(false);
					}
				}
			}
			// Stored after the check above, so the check compares the new state with the one
			// before it.
			mScrollState = scrollState;
			setTopId(TAG+"-onScroll");
		}

	};	

	/**
	 * Keeps the last three top rows seen, newest first, while scrolling in one direction.
	 * mTimingSum is the time between the oldest and the newest, so lower speed values mean faster
	 * scrolling.
	 */
	private class ItemScrollTiming {
        public double mScrollSpeed;
		private int mTopItem;
		private boolean mDirectionDown = true;
		private LinkedList mItemTimings = null;
		private int mTimingSum = 0;
		private final int mMaxItems = 3;
		
		private class VisibleItemTiming{
			public VisibleItemTiming(int itemId){
				reset(itemId);
			}
			public int mItemId;
			public long mVisibleTimestamp;
			public void reset(int itemId){
				mItemId = itemId;
				mVisibleTimestamp = System.currentTimeMillis();
			}
		}
			
		ItemScrollTiming () {
			mTopItem = -1;
			mScrollSpeed = -1;
			mItemTimings = new LinkedList();
		}
		
		public void setItem(int itemId) {
			if(itemId!=mTopItem) {
				if(mTopItem!=-1) {
					// Reversing direction drops the collected timings and the speed, so a turn
					// does not mix times from both directions.
					boolean goingUp = (itemId < mTopItem);
					if((mDirectionDown && goingUp) || (!mDirectionDown && !goingUp)) {
						mItemTimings.clear(); 
						mDirectionDown = !goingUp;
						mTimingSum=0;
						mScrollSpeed=-1;
						Log.d(TAG, "ScrollTiming: Switched direction! Now going DOwn? "+mDirectionDown);
					}
				}
				mTopItem = itemId;
				VisibleItemTiming itemTiming = null;
				// Until three entries exist the gap to the newest entry is only added and no speed
				// is produced; with one or two entries the speed stays -1.
				if(mItemTimings.size() < mMaxItems) {
					itemTiming = new VisibleItemTiming(itemId);
					if(!mItemTimings.isEmpty()){
						mTimingSum += (int)(itemTiming.mVisibleTimestamp - ((VisibleItemTiming)mItemTimings.getFirst()).mVisibleTimestamp);
					}
					mItemTimings.addFirst(itemTiming);
				} else {
					// The oldest entry is reused for the new row: the gap between it and the
					// next-oldest is subtracted, and the gap from the newest to now is added. With
					// times 0, 100 and 250, a new row at 400 gives 250 - 100 + 150 = 300 and a
					// speed of 300 / 3 = 100.
					itemTiming = (VisibleItemTiming)mItemTimings.removeLast();
					mTimingSum -= (int) (((VisibleItemTiming)mItemTimings.getLast()).mVisibleTimestamp - itemTiming.mVisibleTimestamp);
					itemTiming.reset(itemId);
					mTimingSum += (int) (itemTiming.mVisibleTimestamp - ((VisibleItemTiming)mItemTimings.getFirst()).mVisibleTimestamp);
					mItemTimings.addFirst(itemTiming);
					mScrollSpeed = (double)mTimingSum / (double)mMaxItems;
					Log.d(TAG, "ScrollTiming: ScrollSpeed: "+mScrollSpeed+" ("+mTimingSum+" / "+mMaxItems+")");
				}
				
			}
		}
		
		/**
		 * Returns the speed to -1 so the next fling must build a fresh reading before any row is
		 * marked busy, though earlier entries stay in the list.
		 */
		public void stoppedScrolling() {
			mScrollSpeed = -1;
		}
		
		public double GetScrollSpeed() {
			return mScrollSpeed;
		}
	}

	private class PullRefreshListener implements PullToRefreshBase.OnRefreshListener {
		@Override
		public void onRefresh(PullToRefreshBase refreshView) {
			RefreshListener refreshListener = getRefreshListener();
			if (null != refreshListener) {
				refreshListener.triggerRefresh();
				updateScrollPosition(first_visible_id, first_visible_poistion, first_offset);
			}
		}
	}

}
