/*
 * Runs the home screen: a sliding side menu plus one content fragment, chosen from a menu tap, a
 * notification intent or the last remembered stream. onCreate builds the layout only when the
 * application connection has credentials and a user profile is stored; otherwise it opens
 * LoginOptionsActivity and finishes. The launching or re-delivered intent is held in _check_intent
 * and handled on the next onResume through IntentCheckRunnable, which opens the tab a notification
 * names or reopens the saved stream. onStop, onBackPressed and onResume share checkForeground to
 * decide whether a resume counts as a return from the background. onMainMenuItemSelected builds
 * fragment arguments and passes the fragment to switchContent, and that fragment, mContent,
 * receives header taps, slider changes and the jump-to-top menu item.
 */
package com.calbevo.lib.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.calbevo.lib.CalbeVoApplication;
import com.calbevo.lib.Constant;
import com.calbevo.lib.CustomHeaderImpl;
import com.calbevo.lib.R;
import com.calbevo.lib.SocialScopeSlidingFragmentActivity;
import com.calbevo.lib.activity.account.AccountManageActivity;
import com.calbevo.lib.activity.async.AddSubscriptionTask;
import com.calbevo.lib.activity.async.GetLikesTask;
import com.calbevo.lib.activity.async.SyncProfileTask;
import com.calbevo.lib.activity.settings.SettingsActivity;
import com.calbevo.lib.dialog.ChangeLog;
import com.calbevo.lib.facebook.CalbeVoFacebook;
import com.calbevo.lib.fragments.FilterTabFragment;
import com.calbevo.lib.fragments.MainMenuFragment;
import com.calbevo.lib.fragments.MainTabFragment;
import com.calbevo.lib.fragments.NotificationTabFragment;
import com.calbevo.lib.fragments.PrivateMessageFragment;
import com.calbevo.lib.fragments.RealFriendsFragment;
import com.calbevo.lib.fragments.StreamTabFragment;
import com.calbevo.lib.store.DataStoreDefinition;
import com.calbevo.lib.util.NotificationUtilities;
import com.calbevo.lib.util.SSAdContainer;
import com.calbevo.lib.util.SocialScopePreferences;
import com.calbevo.lib.util.updates.UpdateFunctionsUtilities;
import com.calbevo.lib.vo.NetworkStreamInstance;
import com.calbevo.lib.vo.user.UserProfile;
import com.slidingmenu.lib.SlidingMenu;
import com.valdavex.appirater.Appirater;
import com.valdavex.appirater.InviteAppirater;
import com.valdavex.appirater.LikePostAppirater;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Implements the SeekBar listener so the header slider, once enableHeaderSlider(true) attaches it,
 * reports to onProgressChanged.
 */
public class MainScreenActivity extends SocialScopeSlidingFragmentActivity implements SeekBar.OnSeekBarChangeListener {

	public static final String TAG = MainScreenActivity.class.getSimpleName();

	public final static String KEY_NOTIFICATION_STATE = "com.calbevo.lib.home.notify_icon_state";
	
	public final static String KEY_RAN_ONCE = "com.calbevo.lib.home.ran_once";
	
	/**
	 * Read from savedInstanceState in onCreate; when true, the launching intent is checked again
	 * even though the activity was restored.
	 */
	public final static String KEY_MOVE_TO_BACK = "com.calbevo.lib.home.move_to_back";
	
	/**
	 * Static, so it is shared by every instance in the process. It stays false until the first
	 * intent check is posted in onResume, and while false that check counts as a return from the
	 * background. onSaveInstanceState always stores true, so a restored instance treats itself as
	 * already run.
	 */
	private static boolean mRanOnce = false;

	/**
	 * Set to "feeds" in onCreate; passed to every fragment as an argument and used by
	 * getAnalyticsName as the prefix of tracked page names.
	 */
	private static String analytics_path = null;
	
	private static ArrayList<Integer> notify_saved_state = null;
	
	/**
	 * Static, so it survives recreation; until the sliding menu has closed once, onStart and
	 * onResume open the menu.
	 */
	private static boolean _menu_closed_once = false;

	FrameLayout content;

	LinearLayout drawer;

	/**
	 * Fragment currently in content_frame, set only by switchContent. It is saved and restored
	 * under "mContent", and a null value after restore makes onCreate open the default tab.
	 */
	private Fragment mContent = null;

	/**
	 * Drawable id of the current header navigation icon, -1 when none has been set; saved so a
	 * recreated screen shows the same icon.
	 */
	private int mNavIcon = -1;

	/**
	 * _execute_check and _check_intent together form the pending intent check; onResume needs both
	 * to be set and clears both afterwards.
	 */
	private boolean _execute_check = false;

	private Intent _check_intent = null;
	
	/**
	 * Created on the first displayDialog call and reused on later resumes.
	 */
	private ChangeLog cl = null;

	private static final boolean verbose_log = true;

	/**
	 * Menu item ids added in onCreateOptionsMenu and handled in onOptionsItemSelected.
	 */
	protected static final int JUMP_TO_TOP_MENU_ITEM = 32;
	
	protected static final int INVITE_MENU_ITEM = 16;


	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		// Set before super.onCreate runs, so the flag is already true while the base class
		// initializes.
		enable_analytics = true;
		super.onCreate(savedInstanceState);
		
		CalbeVoApplication ss = (CalbeVoApplication)this.getApplication();
		// The screen is built only when both credentials and a profile exist; missing either one
		// sends the user to the login options screen instead.
		if (ss.getConnection().hasCredentials() && (SocialScopePreferences.getInstance().getUserProfile() != null))
		{
			Bundle extras = getIntent().getExtras();

			View rootView = getLayoutInflater().inflate(R.layout.home_screen_fragment_pager, null);
			// Lets this window appear over the lock screen, dismiss the keyguard and turn the
			// screen on.
			this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
			this.setActivityView(rootView);
			this.setupCustomHeader(extras, -1);
			
			mArrow =  this.findViewById(R.id.ss_nav_arrow);
			mNavIconView = this.findViewById(R.id.ss_nav_icon);
			mLogo = this.findViewById(R.id.main_icon);
			
			ViewGroup adHolder = (ViewGroup)findViewById(R.id.ad_container);
			// The ad container is created only when the layout has an ad_container view, and only
			// once per instance.
			if (adHolder != null && mAdContainer == null) {
				mAdContainer = new SSAdContainer(this, adHolder);
			}
			
			View button = rootView.findViewById(R.id.post_update_button);
			if (button != null) {
				button.setOnClickListener(new CustomHeaderImpl.PostUpdateListener(this));
			}

			// Without a menu_frame in the layout, the menu goes behind the content and opens by
			// sliding. In that case the arrow and nav icon are shown and the logo is hidden; the
			// else branch does the opposite and disables sliding.
			if (this.findViewById(R.id.menu_frame) == null) 
			{
				View frame = findViewById(R.id.content_frame);
				if (frame != null)
					this.setAboveContentView(frame);

				// set the left menu list
				this.setBehindContentView(R.layout.home_screen_layout);
				this.getSlidingMenu().setSlidingEnabled(true);
				this.getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
				
				if (mArrow != null && mArrow.getVisibility() != View.VISIBLE) {
					mArrow.setVisibility(View.VISIBLE);
				}
	
				if (mNavIconView != null && mNavIconView.getVisibility() != View.VISIBLE) {
					mNavIconView.setVisibility(View.VISIBLE);
				}
				
				if (mLogo != null && mLogo.getVisibility() == View.VISIBLE) {
					mLogo.setVisibility(View.INVISIBLE);
				}
			} 
			else 
			{
				this.setAboveContentView(rootView);
				// An empty view fills the behind slot, because the menu is already inside the root
				// layout in this branch.
				View v = new View(this);

				this.setBehindContentView(v);

				this.getSlidingMenu().setSlidingEnabled(false);
				this.getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
				
				if (mArrow != null && mArrow.getVisibility() == View.VISIBLE) {
					mArrow.setVisibility(View.INVISIBLE);
				}
	
				if (mNavIconView != null && mNavIconView.getVisibility() == View.VISIBLE) {
					mNavIconView.setVisibility(View.INVISIBLE);
				}
				
				if (mLogo != null && mLogo.getVisibility() != View.VISIBLE) {
					mLogo.setVisibility(View.VISIBLE);
				}
			}
			
			// The main menu fragment replaces whatever is in menu_frame on every create, including
			// a restore.
			MainMenuFragment mMainMenuFragment = new MainMenuFragment();
			this.getSupportFragmentManager()
				.beginTransaction()
	                .replace(R.id.menu_frame, mMainMenuFragment)
	                .commit();

			// customize the SlidingMenu
			SlidingMenu sm = getSlidingMenu();
			sm.setBehindOffsetRes(R.dimen.slidingmenu_offset);
			sm.setShadowWidthRes(R.dimen.shadow_width);
			sm.setShadowDrawable(R.drawable.shadow);
			// The menu scrolls at a quarter of the content's speed and fades by a quarter while
			// opening.
			sm.setBehindScrollScale(0.25f);
			sm.setFadeDegree(0.25f);

			if (savedInstanceState != null) 
			{
				mContent = this.getSupportFragmentManager().getFragment(savedInstanceState, "mContent");
				mNavIcon = savedInstanceState.getInt("mNavIcon", -1);
				// Restores the icon, the fragment and the run flag; the icon is applied only when
				// one was saved, since -1 means none.
				mRanOnce = savedInstanceState.getBoolean("mRanOnce", false);
				
				if (mNavIcon != -1) {
					this.setNavigationIconResource(mNavIcon);
				}				

			}

			// With no restored fragment, the ACTIVITY item is opened through the same path as a
			// menu tap.
			if (mContent == null) 
			{
				this.onMainMenuItemSelected(TabViewInterface.ACTIVITY, null);
			}
			
			// disable the sliding menu in the action bar as
			// we show a custom menu
			this.setSlidingActionBarEnabled(false);

			analytics_path = "feeds";
			
			View settingsbutton = findViewById(R.id.actionbar_settings);
			if (settingsbutton != null)
			{
				settingsbutton.setOnClickListener
				(
						new View.OnClickListener()
						{
							@Override
							public void onClick(View v) 
							{ 
								Intent intent = new Intent(MainScreenActivity.this, SettingsActivity.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								MainScreenActivity.this.startActivity(intent);
								
							} 
						}
				);				
			}

			// The intent is checked on a fresh start, or after a restore only when
			// KEY_MOVE_TO_BACK was saved true. Otherwise _check_intent stays null, and onResume
			// skips the check even though _execute_check is set.
			if ((savedInstanceState == null) || 
					((savedInstanceState != null) && (savedInstanceState.getBoolean(KEY_MOVE_TO_BACK, false)))) 
			{
				_check_intent = getIntent();
			}
			this._execute_check = true;
			
			Context context = getApplicationContext();
			// Writes the system Wi-Fi sleep policy so Wi-Fi is never put to sleep.
			Settings.System.putInt(context.getContentResolver(), Settings.System.WIFI_SLEEP_POLICY, Settings.System.WIFI_SLEEP_POLICY_NEVER);			
			
			if (verbose_log) 
				Log.d(TAG, "GlobalNotification intent");
			
			// The close listener records that the menu has closed and swaps the logo for the arrow
			// and nav icon; the open listener reverses the swap.
			sm.setOnCloseListener(mMenuInitialCloseListener);
			
			sm.setOnOpenListener(mMenuOpenListener);
		}
		else
		{
			// Clearing the top of the task removes any copies above the login screen, and finish
			// keeps this screen from staying on the back stack.
			Intent intent = new Intent(this, LoginOptionsActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			this.startActivity(intent);	
			this.finish();
		}
		
		// Runs on both branches, so the static notification state is reset on every create.
		cleanup();

	    // The isFinishing check skips all prompts when the login branch above has already called
	    // finish.
	    Log.d("APPIRATER", "calling appirater");
	    // One prompt at most per start: rate the app, else invite friends, else share the app.
	    if (!isFinishing() && !new Appirater(this).appLaunched(true) && !new InviteAppirater(this).appLaunched(true))
	        new LikePostAppirater(this).appLaunched(true);
        Log.d("APPIRATER", "after calling appirater");	
	}

	/**
	 * Posted one second after onStop to sample CalbeVoApplication.isBackground(); onBackPressed
	 * sets the flag directly, and onResume reads it and then clears it. The context is held only
	 * weakly, so a pending post does not keep the activity reachable.
	 */
	private static class CheckForegroundRunnable implements Runnable
	{
		private boolean fromBackground = false;
		
		protected Reference<Context> context = null;
		
		public CheckForegroundRunnable(Context _context)
		{
			this.context = new WeakReference<Context>(_context);
		}
		
		public boolean isFromBackground() {
			return fromBackground;
		}

		public void setFromBackground(boolean fromBackground) {
			this.fromBackground = fromBackground;
		}


		@Override
		public void run() 
		{
			// Once the context has been collected, the flag keeps whatever value it had.
			if ((context != null) && (context.get() != null)) 
			{
				fromBackground = CalbeVoApplication.isBackground();
			}
		}
	}	
	
	/**
	 * One instance per activity, shared by onStop, onBackPressed and onResume.
	 */
	private CheckForegroundRunnable checkForeground = new CheckForegroundRunnable(this);

	
	protected SSAdContainer mAdContainer = null;
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		if (mAdContainer != null) {
			// Released and nulled so the lifecycle callbacks after destroy do nothing with it.
			mAdContainer.destroy();
			mAdContainer = null;
		}
	}
	
	public String getAnalyticsName() {
		// Returns null for both a null path and an empty one, so callers never get "".
		return (analytics_path != null && TextUtils.isEmpty(analytics_path) == false) ? analytics_path : null;
	}

	protected SeekBar mSeekBar = null;
	
	public void setupCustomHeader(Bundle extras, int icon_resource)
	{
		// Combines the header feature bits this screen uses: navigation, invite, and the private
		// and mentioned notification panels.
		int func = HEADER_NAVIGATION | INVITE | HEADER_PRIVATE_NOTIFICAITON | HEADER_MENTIONED_NOTIFICAITON;
		
		Bundle ext = new Bundle();
		// Passes the icon id to the base header setup; onCreate passes -1.
		ext.putInt("com.socialscope.header.icon_resouce",  icon_resource);

		super.setupCustomHeader(func, ext);
		
		RelativeLayout titlebar = (RelativeLayout)this.findViewById(R.id.screen_titlebar);
		if (titlebar != null) {
			// A tap on the title bar reaches jumpToTop through this listener; the seek bar is
			// looked up inside the same title bar.
			HeaderGestureListener header_gesture = new HeaderGestureListener(MainScreenActivity.this);
			titlebar.setOnTouchListener(header_gesture);
			
			mSeekBar = (SeekBar)titlebar.findViewById(R.id.seek_bar);
		}
	}

	/**
	 * Feeds title-bar touches to a GestureDetector and turns a confirmed single tap into jumpToTop
	 * on the activity. It holds the activity and the touched view only weakly.
	 */
	private static class HeaderGestureListener extends GestureDetector.SimpleOnGestureListener implements View.OnTouchListener
	{
		Reference<View> view = null;
		
		Reference<MainScreenActivity> activity = null;
		
		GestureDetector mDetector = null;
		public HeaderGestureListener(MainScreenActivity context)
		{
			super();
			activity = new WeakReference<MainScreenActivity>(context);
			mDetector = new GestureDetector(context, this);
		}
		
		@Override
		public boolean onTouch(View _view, MotionEvent event) {
			// Records the touched view so scrollToTop can tell that a touch has arrived, and
			// returns true so the detector sees every event in the gesture.
			view = new WeakReference<View>(_view);
			if (mDetector != null) {
				mDetector.onTouchEvent(event);
			}
			return true;
		}

		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}		

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			return scrollToTop();
		}

		private boolean scrollToTop() {
			if (!Constant.DEBUG_MODE) { }
			Log.d(TAG, "onSingleTapConfirmed");
			// Acts only when a view has been touched and the activity is still reachable; any
			// exception from the fragment is logged, and the method returns true either way.
			if ((view != null && view.get() != null) && (activity != null && activity.get() != null)) {
				try {
					MainScreenActivity target = activity.get();

					target.jumpToTop();
				} catch (Exception ie) {
					Log.e(TAG, "scrollToTopListener", ie);
				}				
			}
			return true;
		}
	}
	
	/**
	 * Hides the slider, or shows it and attaches this activity as its listener; the listener is
	 * attached only on the show path.
	 */
	protected void enableHeaderSlider(boolean isEnabled) {
		if (mSeekBar != null) {
			if (isEnabled == false) {
				mSeekBar.setVisibility(View.GONE);
			} else {
				mSeekBar.setVisibility(View.VISIBLE);
				mSeekBar.setOnSeekBarChangeListener(this);
			}
		}
	}
	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		try {
			// Acts only when the current fragment accepts info updates, and only when a profile
			// exists.
			if (mContent instanceof TabViewInterface.FragmentInfoChangeListener) {
				Log.d(TAG, "Slider activity changed. Now it is: " + progress);
				Toast.makeText(getApplicationContext(), "Displaying updates for: " + progress, Toast.LENGTH_SHORT).show();
				Bundle bundle = new Bundle();
				UserProfile userProfile = SocialScopePreferences.getInstance().getUserProfile();
				if (userProfile != null) {				
					bundle.putString("com.calbevo.lib.activity.TabViewInterface.content.uri", DataStoreDefinition.Items.CONTENT_URI.toString());
					bundle.putInt("com.calbevo.lib.activity.TabViewInterface.filter", -1);
					// The slider position is mapped to a time category by the profile, and that
					// category is sent with filter -1 over the items content URI.
					int time_category = userProfile.getTimeCategory(progress);
					bundle.putInt("com.calbevo.lib.activity.TabViewInterface.category_filter", time_category);
					bundle.putString("com.calbevo.lib.activity.TabViewInterface.analyticspath", analytics_path);
					((TabViewInterface.FragmentInfoChangeListener)mContent).updateinfo(bundle, true);
				}	
			}
		} catch (Exception ie) {
			Log.e(TAG, "onProgressChanges", ie);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		
	}	
	
	/**
	 * Clears the static notification state; called at the end of every onCreate.
	 */
	private void cleanup()
	{
		notify_saved_state = null;
	}

	
	@Override
	protected void onNewIntent(Intent intent) 
	{
		// The new intent is not acted on here; it is stored for the check that the following
		// onResume posts.
		_execute_check = true;
		_check_intent = intent;
		if (verbose_log) Log.d(TAG, "GlobalNotification new intent");	 
	}	

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	  super.onActivityResult(requestCode, resultCode, data);
	  // Every activity result is also forwarded to the CalbeVoFacebook instance's
	  // authorizeCallback, whatever the request code.
	  CalbeVoFacebook.getInstance().getFBInstance().authorizeCallback(requestCode, resultCode, data);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) 
	{
		// The menu is closed without animation before the base class saves state.
		this.getSlidingMenu().showContent(false);
		super.onSaveInstanceState(outState);
		outState.putInt("mNavIcon", mNavIcon);
		// Always stores true, so a restored instance does not count its first resume as a first
		// run.
		outState.putBoolean("mRanOnce", true);
		this.getSupportFragmentManager().putFragment(outState, "mContent", mContent);
	}

	@Override
	public void onBackPressed() 
	{
		// When PostUpdateListener.dismiss() returns false, the whole task goes to the back instead
		// of finishing this activity. The foreground flag is set so the next resume counts as a
		// return from the background.
		if (CustomHeaderImpl.PostUpdateListener.dismiss() == false) {
			moveTaskToBack(true);
			checkForeground.setFromBackground(true);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (verbose_log) Log.d(TAG, "GlobalNotification onResume");	
		
		if (mAdContainer != null) {
			mAdContainer.resume();
		}
		
		// Keeps reopening the menu on each resume until it has been closed once.
		if (_menu_closed_once == false && getSlidingMenu().isSlidingEnabled())
			getSlidingMenu().showMenu();

		if (_execute_check == true && _check_intent != null)
		{
			// Posting defers the check until resume has finished. The runnable receives the saved
			// stream id and context from preferences, and it counts as from-background when the
			// foreground check flagged it or on the very first run.
			mHandler.post(new IntentCheckRunnable(this, _check_intent, SocialScopePreferences.getInstance().getInt("com.socialscope.homescreen.previous", -1), SocialScopePreferences.getInstance().getString("com.socialscope.homescreen.previous_context", null), (checkForeground.isFromBackground() || (mRanOnce == false))));	
			mRanOnce = true;
		}
		
		// Cleared whether or not a check was posted, so an intent is handled at most once.
		_check_intent = null;
		_execute_check = false;
		
		// The pro re-check runs only on a resume from the background, for a valid pro profile that
		// expires within 86,400,000 ms (one day) or has already expired.
		if (checkForeground.isFromBackground()) {
			CalbeVoApplication ss = (CalbeVoApplication)this.getApplicationContext();
			if (ss != null) {
				try {
					// only run for pro users
					UserProfile profile = SocialScopePreferences.getInstance().getUserProfile();
					if (profile != null) {
						if (profile.isProValid())
						{
							long nowMillis = System.currentTimeMillis();
							if (profile.getProExpiration() < nowMillis + 86400000L) // Pro expires within one day or it is already expired
							{
								long lastSyncTime = SocialScopePreferences.getInstance().getLong("PREFERENCE_LAST_PRO_CHECK_TIMESTAMP", 0L);
								String lastToken = SocialScopePreferences.getInstance().getString("PREFERENCE_PRO_SUBSCRIPTION_FAILURE_TOKEN", null);
								String lastProduct = SocialScopePreferences.getInstance().getString("PREFERENCE_PRO_SUBSCRIPTION_FAILURE_PRODUCT", null);
								// A stored failure token is retried at most every 600,000 ms. For
								// example, with a last check at T, a resume at T+5 min is skipped
								// and one at T+11 min retries. The token and product are cleared
								// before the retry task starts.
								if (TextUtils.isEmpty(lastToken) == false)
								{	
									if (lastSyncTime < nowMillis - 600000L) // every ten minutes maximum
									{
										SocialScopePreferences.getInstance().setLong("PREFERENCE_LAST_PRO_CHECK_TIMESTAMP", nowMillis);
										SocialScopePreferences.getInstance().setString("PREFERENCE_PRO_SUBSCRIPTION_FAILURE_TOKEN", null);
										SocialScopePreferences.getInstance().setString("PREFERENCE_PRO_SUBSCRIPTION_FAILURE_PRODUCT", null);
										new AddSubscriptionTask(this, null, "google", lastToken, lastProduct).execute(new Void[0]);
									}
								}
								else
								{
									// Without a token, the profile is synced at most every
									// 3,600,000 ms, and only when no sync is already running. The
									// timestamp is written first, so repeated resumes start no
									// duplicate task.
									if (lastSyncTime < nowMillis - 3600000L) // Check once per hour
									{
										if (!SyncProfileTask.isProcessing())
										{
											SocialScopePreferences.getInstance().setLong("PREFERENCE_LAST_PRO_CHECK_TIMESTAMP", nowMillis);
											SyncProfileTask pTask = new SyncProfileTask(this.getApplicationContext(), null);
											pTask.execute(new Void[0]);
										}
									}
								}
							}
						}
							
					}
				} catch (Exception ie) {
					Log.d(TAG, "Exception", ie);
				}
			}
		}
		
		// The dialog chain is posted so it runs after resume completes.
		mHandler.post
		(
				new Runnable()
				{
					@Override
					public void run()
					{
						displayDialog();
					}
			
				}
		);
		
		// Cleared last, so the next resume counts as from-background only if onStop's delayed
		// check or a back press sets the flag again.
		checkForeground.setFromBackground(false);
	}

	@Override
	public void onStart() 
	{
		super.onStart();

		// The menu is opened by a posted runnable, after start has finished, until it has been
		// closed once.
		if (!_menu_closed_once && getSlidingMenu().isSlidingEnabled())
			mHandler.post
			(
					new Runnable()
					{
						@Override
						public void run()
						{
							getSlidingMenu().showMenu();		
						}
				
					}
			);
		
		if (mAdContainer != null) {
			mAdContainer.start();
		}
		
		// Until this is true, onMainMenuItemSelected tracks no page view; the default tab picked
		// during onCreate runs before onStart and so is not tracked.
		mHasStarted = true;
	}
	
	@Override
	public void onStop() 
	{
		super.onStop();

		// After a back press the flag is already true, so no delayed sample is needed. Otherwise,
		// isBackground is sampled 1000 ms after the stop.
		if (!checkForeground.isFromBackground()) {
			mHandler.postDelayed(checkForeground, 1000L);
		}
			
		if (mAdContainer != null) {
			mAdContainer.stop();
		}
	}
	
	
	@Override
	public void onPause() 
	{
		super.onPause();
		// Resets the shared static flag so the runnable posted by the next resume is allowed to
		// run.
		IntentCheckRunnable.executed = false;
		
		if (mAdContainer != null) {
			mAdContainer.pause();
		}
	}
	
	/**
	 * Applies the pending intent on the main thread after a resume; the static executed flag lets
	 * at most one such runnable act between two pauses, across all instances.
	 */
	private static class IntentCheckRunnable implements Runnable
	{
		public static boolean executed = false;
		
		private static final Object lock = new Object();
		Intent intent = null;
		
		int itemId = -1;
		
		String itemContext = null;
		
		boolean fromBackground = false;
		
		MainScreenActivity screen = null;
		
		public IntentCheckRunnable(MainScreenActivity _screen, Intent _intent, int _id, String _itemContext, boolean _fromBackground)
		{
			this.itemId = _id;
			this.itemContext = _itemContext;
			this.fromBackground = _fromBackground;
			this.intent = _intent;
			this.screen = _screen;
		}
		
		@Override
		public void run() 
		{
			if (!Constant.DEBUG_MODE) { }
			Log.d(TAG, "IntentCheckRunnable I am here 1(" + executed + "): " + itemId);
			// Check and set are done together under the lock, so only the first runnable to get
			// here proceeds.
			synchronized(lock) {
				if (executed) return;
				executed = true;
			}
			
			boolean activate = false;
			
			if (this.intent != null) {
				// A notification that opens its tab returns true; in that case the remembered
				// stream is not reopened.
				activate = screen.handleNotificationTrigger(intent);
			}
			
			// handleNotificationTrigger returns true when a notification opened its tab, which then
			// stays. Otherwise the saved stream reopens only if remembering is enabled, the resume
			// counts as from-background and the stored id is above 0; the -1 default never qualifies.
			if ((activate == false) && (SocialScopePreferences.getInstance().getBoolean("com.socialscope.homescreen.previous.enabled", SocialScopePreferences.PREFERENCE_REMEMBER_LAST_STREAM_DEFAULT)) == true && (fromBackground == true && itemId > 0))
			{
				screen.onMainMenuItemSelected(itemId, itemContext);
			}
		}		
	}

	/**
	 * Reads the "com.calbevo.notification.context" extra as a string holding a tab id.
	 * NOTIFICATION or MESSAGE opens the matching header panel and that tab, and returns true. An
	 * empty string, another id, or a non-number (for example "abc", whose parse exception is
	 * caught and logged) returns false.
	 */
	private boolean handleNotificationTrigger(Intent _intent) 
	{
		if (_intent != null && _intent.getExtras() != null && (_intent.getExtras().containsKey("com.calbevo.notification.context"))) 
		{
			if (verbose_log) Log.d(TAG, "GlobalNotification click trigger");
			Bundle extras = _intent.getExtras();
			if (verbose_log) Log.d(TAG, "GlobalNotification click trigger 2");
			String context = extras.getString("com.calbevo.notification.context");
			if (verbose_log) Log.d(TAG, "GlobalNotification tags: " + context);
			if (TextUtils.isEmpty(context) == false)
			{
				try {
					if (verbose_log) Log.d(TAG, "GlobalNotification context level: " + context);
					int id = Integer.parseInt(context);
					switch (id)
					{
					case TabViewInterface.NOTIFICATION:
					{
						this.performHeaderClick(HEADER_MENTIONED_NOTIFICAITON);
						this.onMainMenuItemSelected(id, null);
						return true;
					}
					case TabViewInterface.MESSAGE:
					{
						this.performHeaderClick(HEADER_PRIVATE_NOTIFICAITON);
						this.onMainMenuItemSelected(id, null);
						return true;
					}
					default:
						break;
					}
				} catch (Exception ie) {
					if (verbose_log) Log.d(TAG, "fail to get icons: ", ie);
				}
			}
		}

		return false;
	}

	/**
	 * Set in onStart; gates page tracking in onMainMenuItemSelected.
	 */
	private boolean mHasStarted = false;
	/**
	 * This is a callback that triggers once the SlidingMenu is closed
	 */
	private SlidingMenu.OnCloseListener mMenuInitialCloseListener = new SlidingMenu.OnCloseListener()
	{
		@Override
		public void onClose() 
		{
			// Set on every close, not only the first; once true, onStart and onResume stop
			// reopening the menu.
			_menu_closed_once = true;

			// Each view fades only when its visibility actually changes, so a repeated close
			// starts no animation.
			if (mArrow != null && mArrow.getVisibility() != View.VISIBLE) {
				mArrow.startAnimation(AnimationUtils.loadAnimation(MainScreenActivity.this, R.anim.fade_in));
				mArrow.setVisibility(View.VISIBLE);
			}

			if (mNavIconView != null && mNavIconView.getVisibility() != View.VISIBLE) {
				mNavIconView.startAnimation(AnimationUtils.loadAnimation(MainScreenActivity.this, R.anim.fade_in));
				mNavIconView.setVisibility(View.VISIBLE);
			}
			
			if (mLogo != null && mLogo.getVisibility() == View.VISIBLE) {
				mLogo.startAnimation(AnimationUtils.loadAnimation(MainScreenActivity.this, R.anim.fade_out));
				mLogo.setVisibility(View.INVISIBLE);
			}
		}
	};
	
	/**
	 * Looked up in onCreate; either view may be null, and every use checks for that.
	 */
	private View mArrow = null;
	private View mNavIconView = null;
	private View mLogo = null;

	private SlidingMenu.OnOpenListener mMenuOpenListener = new SlidingMenu.OnOpenListener()
	{
		@Override
		public void onOpen() 
		{
			// Mirror of the close listener: hides the arrow and nav icon and shows the logo, each
			// only if it is not already in that state.
			if (mArrow != null && mArrow.getVisibility() == View.VISIBLE) {
				mArrow.startAnimation(AnimationUtils.loadAnimation(MainScreenActivity.this, R.anim.fade_out));
				mArrow.setVisibility(View.INVISIBLE);
			}

			if (mNavIconView != null && mNavIconView.getVisibility() == View.VISIBLE) {
				mNavIconView.startAnimation(AnimationUtils.loadAnimation(MainScreenActivity.this, R.anim.fade_out));
				mNavIconView.setVisibility(View.INVISIBLE);
			}
			
			if (mLogo != null && mLogo.getVisibility() != View.VISIBLE) {
				mLogo.startAnimation(AnimationUtils.loadAnimation(MainScreenActivity.this, R.anim.fade_in));
				mLogo.setVisibility(View.VISIBLE);
			}
			
		}
	};


	private void jumpToTop() {
		// Only fragments that accept info changes can scroll; any exception they throw is logged.
		if (mContent != null) {
			try {
				if (mContent instanceof TabViewInterface.FragmentInfoChangeListener) {
					((TabViewInterface.FragmentInfoChangeListener)mContent).scrollToTop();
				}
			} catch (Exception ie) {
				Log.e(TAG, "scrollToTopListener", ie);
			}				
		}
	}
	
	/**
	 * Builds at most one listener and then invokes it directly with BUTTON_POSITIVE. With exactly
	 * one account, it shows an add-account or logout prompt. Otherwise, a one-time lock-screen
	 * prompt is shown when the lock screen is off and supported. A non-empty changelog that should
	 * be shown is placed in front of either prompt, or shown alone.
	 */
	private void displayDialog()
	{
		DialogInterface.OnClickListener noAccountListner = null;
		if (SocialScopePreferences.getInstance().getUserProfile() != null) 
		{
			if (SocialScopePreferences.getInstance().getUserProfile().getAccounts().size() == 1) 
			{
				noAccountListner = new DialogInterface.OnClickListener() 
				{
					@Override
					public void onClick(DialogInterface dialog, int id) 
					{
						if (dialog != null) 
							dialog.dismiss();

						mHandler.post(new Runnable() 
						{
							@Override
							public void run() 
							{	
								DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() 
								{
									@Override
									public void onClick(DialogInterface dialog, int id) 
									{
										if (dialog != null) 
											dialog.dismiss();

										// Positive opens account management; negative broadcasts
										// the logout action, clears preferences and returns to the
										// login options screen.
										if (id == DialogInterface.BUTTON_POSITIVE) 
										{
											Intent intent = new Intent(MainScreenActivity.this, AccountManageActivity.class);
											intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
											MainScreenActivity.this.startActivity(intent);
										} 
										else if (id == DialogInterface.BUTTON_NEGATIVE) 
										{
											MainScreenActivity.this.sendBroadcast(new Intent(CalbeVoApplication.INTENT_ACTION_LOGGED_OUT));
											SocialScopePreferences.clear();

											Intent intent = new Intent(MainScreenActivity.this,
													LoginOptionsActivity.class);
											intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
											MainScreenActivity.this.startActivity(intent);
											MainScreenActivity.this.finish();
										}
									}
								};
								Dialog d = NotificationUtilities.createAlertDialog(MainScreenActivity.this, getString(R.string.no_account_message_add), getString(R.string.button_label_add_account), getString(R.string.setting_logout_title),
										listener);
								// Any key, including back, finishes the activity; returning true
								// consumes the key.
								d.setOnKeyListener(new DialogInterface.OnKeyListener() 
								{
									@Override
									public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) 
									{
										MainScreenActivity.this.finish();
										return true;
									}
								});
								d.show();
							}
						});
					}
				};
			}
			else if (SocialScopePreferences.getInstance().getBoolean("com.socialscope.lockscreen.dialog", false) == false)
			{
				// Marked as shown before the checks, so the lock-screen prompt is considered only
				// once, even when it is unsupported or already enabled.
				SocialScopePreferences.getInstance().setBoolean("com.socialscope.lockscreen.dialog", true);
				boolean hasLockscreenEnabled = SocialScopePreferences.getInstance().getBoolean("com.socialscope.lockscreen.enabled", false);
				
				if (hasLockscreenEnabled == false &&
					SocialScopePreferences.isLockScreenSupported())
				{
					noAccountListner = new DialogInterface.OnClickListener() 
					{
						@Override
						public void onClick(DialogInterface dialog, int id) 
						{
							if (dialog != null) 
								dialog.dismiss();

							mHandler.post(new Runnable() 
							{
								@Override
								public void run()
								{
									// The app name is inserted into both the message and the
									// confirm button format strings.
									final String appname 	= "Scope";
									final Dialog rateDialog = new Dialog(MainScreenActivity.this);

									rateDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
									rateDialog.setContentView(R.layout.dialog_lock_screen_prompt);
									rateDialog.setCanceledOnTouchOutside(false);

									TextView messageArea 	= (TextView) rateDialog.findViewById(R.id.appirater_message_area);
									messageArea.setText(String.format(getString(R.string.DLG_LOCKSCREEN_MESSAGE), appname));

									Button rateButton 		= (Button) rateDialog.findViewById(R.id.lock_confirm_button);
									rateButton.setText(String.format(getString(R.string.DLG_LOCKSCREEN_CONFIRM_BUTTON), appname));

									Button cancelButton 	= (Button) rateDialog.findViewById(R.id.lock_cancel_button);
									rateButton.setOnClickListener(new View.OnClickListener()
									{
										@Override
										public void onClick(View v)
										{
											// Confirm turns the lock screen on and cancel turns it
											// off; tapping outside does not dismiss the dialog.
											SocialScopePreferences.getInstance().setBoolean("com.socialscope.lockscreen.enabled", true);
											rateDialog.dismiss();
										}
									});
									cancelButton.setOnClickListener(new View.OnClickListener()
									{
										@Override
										public void onClick(View v)
										{
											SocialScopePreferences.getInstance().setBoolean("com.socialscope.lockscreen.enabled", false);
											rateDialog.dismiss();
										}
									});

									rateDialog.show();
								}
							});
						}
					};
				}
			}
		}
		
		// Whether the changelog should show is decided by ChangeLog; an empty log adds nothing to
		// the chain.
		if (cl == null) {
			cl = new ChangeLog(this);		
		}
		
		if (cl.showDialog()) {
			if (TextUtils.isEmpty(cl.getLog()) == false) {
				if (noAccountListner != null) {
					final DialogInterface.OnClickListener noAccountListnerCopy = noAccountListner;
					noAccountListner = new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (dialog != null) dialog.dismiss();
							DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									if (dialog != null) dialog.dismiss();
									if (noAccountListnerCopy != null) {
										// After the changelog closes, the earlier prompt listener
										// runs with a null dialog, which it checks before
										// dismissing.
										noAccountListnerCopy.onClick(null, which);
									}
								}
							};
							cl.getLogDialog(listener).show();
						}
					};
				} else {
					noAccountListner = new DialogInterface.OnClickListener()
					{

						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (dialog != null) dialog.dismiss();
							DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									if (dialog != null) dialog.dismiss();
								}
							};		
							cl.getLogDialog(listener).show();
						}
					};						
				}
			}
		}
		
		if (noAccountListner != null) {
			// The dialog argument is null, which every listener here checks before dismissing.
			noAccountListner.onClick(null, DialogInterface.BUTTON_POSITIVE);
		}
	}
	

	/**
	 * Requires a stored profile and otherwise does nothing. It fills the fragment arguments with a
	 * content URI and the analytics path, and then in order: sets the slider, tracks the page,
	 * swaps the fragment and updates the icon. Ids without their own case fall to default, which
	 * shows the main items tab.
	 */
	@Override
	public void onMainMenuItemSelected(int itemId, String itemIdentifier) 
	{
		Intent intent = new Intent();
		Fragment mainFrag = null;
		int navigation_icon = -1;
		String label = null;
		boolean enableHeaderSlider = false;
		
		UserProfile userProfile = SocialScopePreferences.getInstance().getUserProfile();
		if (userProfile != null) 
		{
			switch (itemId) 
			{
				default :
					label = this.getString(R.string.home_activity_title);
					navigation_icon = R.drawable.ic_actionbar_activity;
					intent.putExtra("com.calbevo.lib.activity.TabViewInterface.content.uri",  DataStoreDefinition.Items.CONTENT_URI);
					intent.putExtra("com.calbevo.lib.activity.TabViewInterface.analyticspath", analytics_path);
					
					mainFrag = new MainTabFragment();
					mainFrag.setArguments(intent.getExtras());
					break;
				case TabViewInterface.NOTIFICATION : 
					navigation_icon = R.drawable.ic_actionbar_notifications;
					label = this.getString(R.string.home_notification_title);
					intent.putExtra("com.calbevo.lib.activity.TabViewInterface.content.uri",  DataStoreDefinition.Mentions.CONTENT_URI);
					intent.putExtra("com.calbevo.lib.activity.TabViewInterface.analyticspath", analytics_path);
					
					mainFrag = new NotificationTabFragment();
					mainFrag.setArguments(intent.getExtras());
					break;
				case TabViewInterface.MAGIC :
				case TabViewInterface.PHOTOS :
				case TabViewInterface.VIDEOS :
				case TabViewInterface.APPS :
				case TabViewInterface.CHECKIN :
					// Filter and category start at 0 and -1. Photos, check-ins, videos and apps
					// pass 1, 2, 8 and 64 as the filter. Magic passes filter -1 with the profile's
					// current time category and is the only item that enables the slider.
					int filters = 0;
					int category_filters = -1;
					switch (itemId)
					{
						case TabViewInterface.MAGIC :
							label = this.getString(R.string.home_magic_title);
							navigation_icon = R.drawable.ic_actionbar_monocle;
							category_filters = userProfile.getNowTimeCategory();
							filters = -1;
							
							enableHeaderSlider = true;
							if (mSeekBar != null) {
								// The slider is placed on the current hour, 0 to 23.
								Calendar calendar = Calendar.getInstance();
								int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
								
								mSeekBar.setProgress(currentHour);							
							}
							break;
						case TabViewInterface.APPS :
							label = this.getString(R.string.home_apps_title);
							navigation_icon = R.drawable.ic_actionbar_apps;
							filters =  64;
							break;
						case TabViewInterface.VIDEOS :
							label = this.getString(R.string.home_videos_title);
							navigation_icon = R.drawable.ic_actionbar_videos;
							filters =  8;
							break;
						case TabViewInterface.PHOTOS :
							label = this.getString(R.string.home_photos_title);
							navigation_icon = R.drawable.ic_actionbar_photos;
							filters =  1;
							break;
						case TabViewInterface.CHECKIN :
							label = this.getString(R.string.home_checkin_title);
							navigation_icon = R.drawable.ic_actionbar_checkins;
							filters =  2;
							break;
						default:
							break;
					}
		
					intent.putExtra("com.calbevo.lib.activity.TabViewInterface.content.uri",  DataStoreDefinition.Items.CONTENT_URI);
					intent.putExtra("com.calbevo.lib.activity.TabViewInterface.filter", filters);
					intent.putExtra("com.calbevo.lib.activity.TabViewInterface.category_filter", category_filters);
					intent.putExtra("com.calbevo.lib.activity.TabViewInterface.analyticspath", analytics_path);
		
					mainFrag = new FilterTabFragment();
					mainFrag.setArguments(intent.getExtras());
					break;
				case TabViewInterface.MESSAGE : 
					navigation_icon = R.drawable.ic_actionbar_messages;
					label = this.getString(R.string.home_message_title);
					intent.putExtra("com.calbevo.lib.activity.TabViewInterface.content.uri",  DataStoreDefinition.PrivateMessage.CONTENT_URI);
					intent.putExtra("com.calbevo.lib.activity.TabViewInterface.analyticspath", analytics_path);
					
					mainFrag = new PrivateMessageFragment();
					mainFrag.setArguments(intent.getExtras());
					break;		
				case TabViewInterface.REAL_FRIENDS : 
					navigation_icon = R.drawable.ic_actionbar_realfriends;
					label = this.getString(R.string.home_realfriends_title);
					intent.putExtra("com.calbevo.lib.activity.TabViewInterface.content.uri",  DataStoreDefinition.Items.CONTENT_URI);
					intent.putExtra("com.calbevo.lib.activity.TabViewInterface.analyticspath", analytics_path);
					
					mainFrag = new RealFriendsFragment();
					mainFrag.setArguments(intent.getExtras());
					break;		
				case TabViewInterface.STREAM :
					intent.putExtra("com.calbevo.lib.activity.TabViewInterface.content.uri",  DataStoreDefinition.Items.CONTENT_URI);
					intent.putExtra("com.calbevo.lib.activity.TabViewInterface.analyticspath", analytics_path);
					
					// The stream is looked up by its identifier. Label and icon are set only when
					// it has a network stream; otherwise the page is not tracked and the icon
					// keeps its previous value.
					NetworkStreamInstance stream = SocialScopePreferences.getInstance().getUserProfile().getStream(itemIdentifier);
		
					if (stream.getNetworkStream() != null)
					{
						navigation_icon = stream.getNetworkStream().getNavigationIconResource();
						label = stream.getNetworkStream().getName();
					}
					
					ArrayList<NetworkStreamInstance> streamList = new ArrayList<NetworkStreamInstance>();
					streamList.add(stream);
					// The fragment receives a one-element list holding this stream.
					intent.putExtra("com.calbevo.lib.activity.TabViewInterface.list.streams", streamList);
					
					mainFrag = new StreamTabFragment();
					mainFrag.setArguments(intent.getExtras());
					break;
			}
		
			enableHeaderSlider(enableHeaderSlider);
			// Page names read like "feeds/<label>", and nothing is tracked before the first
			// onStart or without a label.
			if (mHasStarted == true && label != null) {
				trackPageView(this.getAnalyticsName() + "/" + label);
			}
			
			if (mainFrag != null) {
				this.switchContent(mainFrag);
			}
			
			// Only positive resource ids replace the icon and are remembered for saving.
			if (navigation_icon > 0) 
			{
				mNavIcon = navigation_icon;
				this.setNavigationIconResource(navigation_icon);
			}
		}
	}

	public void switchContent(Fragment _fragment) 
	{
		// mContent is updated before the commit, so the slider, jumpToTop and saved state all
		// target the new fragment.
		mContent = _fragment;
		getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, _fragment).commit();
		
		Handler h = new Handler();
		// The menu is closed 50 ms after the swap through a fresh Handler on the calling thread.
		h.postDelayed(new Runnable() 
		{
			@Override
			public void run() 
			{
				getSlidingMenu().showContent();
			}
		}, 50);
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handled ids return true; any other id is passed to the base class.
		boolean ret = true;
		switch (item.getItemId()) {
		case DEBUG_MENU_ITEM:
		{
			GetLikesTask like = new GetLikesTask(this, null);
			like.execute("eJyrVspTslIyVNJRKikGMYyNzCwtLYyMzIAimSlAEVMzIzMDAwMj43hDA0NTQ0NzIwMjAxNDUwMjE6CSYmQVIEOA_ILSpJzMZKVaAI0wFH8");
			break;
		}
		case JUMP_TO_TOP_MENU_ITEM :
		{
			// Exceptions from jumpToTop are swallowed, and the item still counts as handled.
			try {
				jumpToTop();
			} catch (Exception ie) {
				
			}
			break;
		}	
		
		case INVITE_MENU_ITEM :
			UpdateFunctionsUtilities.sendInvite(this);
			break;	
		default:
			ret = super.onOptionsItemSelected(item);
		}
		return ret;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Order values 0, 1, 3, 5, 6 and 7 set the menu order; ids other than invite and
		// jump-to-top are handled by the base class.
		menu.add(0, POST_UPDATE_MENU_ITEM, 0, R.string.menu_post_update);
		menu.add(0, REFRESH_STREAM, 1, R.string.menu_refresh);
		menu.add(0, MARK_READ_MENU_ITEM, 3, R.string.menu_mark_all_read);
		menu.add(0, SEND_FEEDBACK, 5, R.string.menu_send_feedback);
		menu.add(0, INVITE_MENU_ITEM, 6, R.string.menu_send_invite);
		
		menu.add(0, JUMP_TO_TOP_MENU_ITEM, 7, R.string.menu_jump_to_top);

		return true;
	}
	
}
