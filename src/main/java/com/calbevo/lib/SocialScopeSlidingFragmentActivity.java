/*
 * Abstract base activity for the sliding-menu screens that builds a custom title bar, handles
 * shared options-menu items and tracks background tasks. setupCustomHeader reads a bit mask of
 * header features and shows or hides title-bar views; notification icons get an entry in
 * header_icons whose strategy is tied to the shared mHandler. The filter and navigation setters do
 * nothing until setupCustomHeader has stored their views, so they must run after it. onCreate
 * registers a receiver that finishes the screen when a logout broadcast arrives. onDestroy
 * unregisters every icon strategy, strips drawables from the title bar and unregisters that
 * receiver.
 */
package com.calbevo.lib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.calbevo.lib.activity.LoginOptionsActivity;
import com.calbevo.lib.activity.post.PostUpdateActivity;
import com.calbevo.lib.fragments.MainMenuFragment;
import com.calbevo.lib.util.SSNotificationManager;
import com.calbevo.lib.util.SendFeedbackActivity;
import com.calbevo.lib.util.SocialScopePreferences;
import com.calbevo.lib.vo.post.UpdateStatus;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.Hashtable;
import java.util.List;

/**
 * This class contains basic logic which constructs the custom header used by the sliding-menu screens.
 */
public abstract class SocialScopeSlidingFragmentActivity extends TrackedSlidingFragmentActivity
		implements CustomHeaderImpl, TaskHandlerInterface, MainMenuFragment.MainMenuItemListener {
	public static final String TAG = SocialScopeFragmentActivity.class.getSimpleName();
	public static final boolean verbose_log = false;
	protected boolean customTitleSupported = false;
	/**
	 * Created and registered in onCreate, then unregistered and set to null in onDestroy.
	 */
	private UserStatusBroadcastReceiver broadcast_reciever = null;
	
	/**
	 * Set from the launching intent in onCreate; stays false when the extra is absent.
	 */
	protected boolean enable_analytics = false;
	protected boolean feature_set = false;
	/**
	 * Bound to the looper of the thread that constructs the activity, and passed to each header
	 * icon strategy.
	 */
	protected Handler mHandler = new Handler();
	
	/**
	 * Maps a header feature flag to its icon info and strategy; setupCustomHeader fills it and
	 * onDestroy empties it.
	 */
	private Hashtable<Integer, HeaderIconNotificationStrategy.IconInfo> header_icons = new Hashtable<Integer, HeaderIconNotificationStrategy.IconInfo>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		// The containsKey check leaves the field at its default when the launching intent lacks
		// this extra.
		if ((extras != null) && extras.containsKey("com.calbevo.lib.activity.TabViewInterface.analytic.enabled")) {
			enable_analytics = extras.getBoolean("com.calbevo.lib.activity.TabViewInterface.analytic.enabled", false);
		}
		
		// The receiver holds the activity weakly, and registering it here lets a logout broadcast
		// finish this screen.
		broadcast_reciever = new UserStatusBroadcastReceiver(this);
		broadcast_reciever.register();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Clears global notifications off the main thread each time the screen comes back to the
		// foreground.
		new OnResumeTask().execute();
	}
	
	/**
	 * Static, so the task holds no reference to the activity.
	 */
	public static class OnResumeTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... args) {
			// this clears all the global notifications
			if (SSNotificationManager.getInstance() != null) {
				SSNotificationManager.getInstance().clearGlobalNotification(null);
			}
			
			return null;
		}
	}

	@Override
	public void onLowMemory() {
	}

	/**
	 * Stays null until setupCustomHeader runs with the FILTER_BUTTON bit and the title bar
	 * contains the view, so the setters below silently do nothing before that.
	 */
	protected View filter_button = null;
	public void setFilterButtonOnclickListener(View.OnClickListener onclick) {
		if (filter_button != null) {
			filter_button.setEnabled(true);
			filter_button.setOnClickListener(onclick);
		}
	}
	
	public void setFilterButtonVisibility(int visibility) {
		if (filter_button != null) {
			filter_button.setVisibility(visibility);
		}
	}
	
	/**
	 * A filter button that is not an ImageView ignores all three image setters.
	 */
	public void setFilterButtonImageResource(int resId) {
		if (filter_button != null) {
			if (filter_button instanceof ImageView) {
				((ImageView)filter_button).setImageResource(resId);
			}
		}
	}
	
	public void setFilterButtonImage(Drawable drawable) {
		if (filter_button != null) {
			if (filter_button instanceof ImageView) {
				((ImageView)filter_button).setImageDrawable(drawable);
			}
		}
	}
	
	public void setFilterButtonImageBitmap(Bitmap bm) {
		if (filter_button != null && (filter_button instanceof ImageView)) {
			((ImageView)filter_button).setImageBitmap(bm);
		}
	}

	/**
	 * Acts only on types that setupCustomHeader has already registered; any other type is ignored.
	 */
	public void performHeaderClick(int type) {
		if ((header_icons != null) && header_icons.containsKey(type)) {
			header_icons.get(type).strategy.setHandleAction(true);
		}
	}
	
	protected ImageView nav_icon = null;
	/**
	 * Each feature is tested as flag == (function & flag), so a flag made of several bits needs
	 * all of them set. For example, with function = APP_ICON | FILTER_BUTTON the main icon and
	 * filter button are shown, and because neither notification bit is set, both notification
	 * icons are hidden and their entries destroyed. The bundle is read only under
	 * HEADER_NAVIGATION, so it must be non-null when that bit is set.
	 */
	public void setupCustomHeader(int function, Bundle bundle) {
		RelativeLayout titlebar = (RelativeLayout)findViewById(R.id.screen_titlebar);
		
		// Without a title bar nothing changes, and the stored views keep their values from any
		// earlier call.
		if (titlebar != null) {
			// check for the main icon
			if (APP_ICON == (function & APP_ICON)) {
				View v = titlebar.findViewById(R.id.main_icon);
				if (v != null) {
					v.setVisibility(View.VISIBLE);
				}
			}
			
			// check for the invite button
			if (INVITE == (function & INVITE)) {
				View v = titlebar.findViewById(R.id.actionbar_invite);
			}
		
			// check for the filter feed icon
			if (FILTER_BUTTON == (function & FILTER_BUTTON)) {
				// Reassigned only when the bit is present; a call without it keeps the previous
				// view.
				filter_button = titlebar.findViewById(R.id.actionbar_filter_button);
				if (filter_button != null) {
					filter_button.setVisibility(View.VISIBLE);
				}
			}
			
			// check for the tabnav icon
			if (HEADER_NAVIGATION == (function & HEADER_NAVIGATION)) {
				View twister = titlebar.findViewById(R.id.ss_nav_arrow);
				if (twister != null) {
					twister.setVisibility(View.VISIBLE);
				}
				
				nav_icon = (ImageView)titlebar.findViewById(R.id.ss_nav_icon);
				if (nav_icon != null) {
					nav_icon.setVisibility(View.VISIBLE);
					// getInt returns 0 for a missing key, and 0 fails the > 0 test, so the
					// layout's own image is kept.
					final int icon_resource = bundle.getInt("com.socialscope.header.icon_resouce"); 
					if (nav_icon != null && (nav_icon instanceof ImageView) && (icon_resource > 0)) {
						nav_icon.setImageResource(icon_resource);
					}
					
					nav_icon.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The tap does nothing while sliding is disabled.
							if (getSlidingMenu().isSlidingEnabled()) {
								getSlidingMenu().toggle();
							}
						}
					});
				}
			}			
			
			ImageView notification = (ImageView)titlebar.findViewById(R.id.actionbar_mentioned_notification);
			if ((notification != null) && (HEADER_MENTIONED_NOTIFICAITON == (function & HEADER_MENTIONED_NOTIFICAITON))) {
				// An entry is built only once per flag; later calls reuse the existing strategy
				// and only rebind its view and click listener below.
				if ((header_icons == null) || !header_icons.containsKey(HEADER_MENTIONED_NOTIFICAITON)) {
					if (header_icons == null) {
						header_icons = new Hashtable<Integer, HeaderIconNotificationStrategy.IconInfo>(); 
					}
					
					// The context extra carries "1", matching feed type 1 put into the same
					// intent.
					final String TYPE = String.valueOf(1);
					final HeaderIconNotificationStrategy.IconInfo iconinfo = new HeaderIconNotificationStrategy.IconInfo(4, notification);
					iconinfo.intent = new Intent();
					iconinfo.intent.putExtra("com.calbevo.lib.activity.selected.feed.type", 1);
					iconinfo.intent.putExtra("com.calbevo.lib.activity.TabViewInterface.analytic.enabled", true);
					iconinfo.intent.putExtra("com.calbevo.notification.type", 
							SSNotificationManager.NotificationFilter.Type.general.toString());
					iconinfo.intent.putExtra("com.calbevo.notification.context", TYPE+"");
					
					HeaderIconNotificationStrategy strategy =
							new HeaderIconNotificationStrategy(SocialScopeSlidingFragmentActivity.this, mHandler, iconinfo);
					iconinfo.setNotificationStrategy(strategy);
					header_icons.put(HEADER_MENTIONED_NOTIFICAITON, iconinfo);
				}				
				
				if (header_icons.containsKey(HEADER_MENTIONED_NOTIFICAITON)) {
					final HeaderIconNotificationStrategy strat = (HeaderIconNotificationStrategy)header_icons.get(4).strategy;
					// Rebinding on every call points the strategy at the view currently in the
					// title bar.
					strat.setView(notification);
					
					notification.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The tap first selects menu item 1, then tells the strategy to handle
							// the action.
							onMainMenuItemSelected(1, null);
							
							strat.setHandleAction(true);
						}
					});
				}
			}
			else if (notification != null) {
				// With the flag off, the icon is hidden and its entry destroyed, so a later call
				// with the flag builds a new one.
				notification.setVisibility(View.GONE);
				
				if ((header_icons != null) && header_icons.containsKey(HEADER_MENTIONED_NOTIFICAITON)) {
					HeaderIconNotificationStrategy.IconInfo iconinfo = header_icons.remove(4);
					if (iconinfo != null) {
						iconinfo.destroy();
					}
				}				
			}
			
			// Same handling as the mentioned icon, using menu item and feed type 2 instead of 1.
			ImageView private_message = (ImageView)titlebar.findViewById(R.id.actionbar_private_notification);
			if ((private_message != null)
					&& (HEADER_PRIVATE_NOTIFICAITON == (function & HEADER_PRIVATE_NOTIFICAITON))) {
				if ((header_icons == null) || !header_icons.containsKey(HEADER_PRIVATE_NOTIFICAITON)) {
					if (header_icons == null) {
						header_icons = new Hashtable<Integer, HeaderIconNotificationStrategy.IconInfo>();
					}					
					
					final String TYPE = String.valueOf(2);
					final HeaderIconNotificationStrategy.IconInfo iconinfo = new HeaderIconNotificationStrategy.IconInfo(
							8, private_message);
					iconinfo.intent = new Intent();
					iconinfo.intent.putExtra("com.calbevo.lib.activity.selected.feed.type", 2);
					iconinfo.intent.putExtra("com.calbevo.lib.activity.TabViewInterface.analytic.enabled", true);
					iconinfo.intent.putExtra("com.calbevo.notification.type", 
							SSNotificationManager.NotificationFilter.Type.general.toString());
					iconinfo.intent.putExtra("com.calbevo.notification.context", TYPE+"");

					HeaderIconNotificationStrategy strategy = new HeaderIconNotificationStrategy(
							SocialScopeSlidingFragmentActivity.this, mHandler, iconinfo);
					iconinfo.setNotificationStrategy(strategy);
					header_icons.put(HEADER_PRIVATE_NOTIFICAITON, iconinfo);
				}

				if (header_icons.containsKey(HEADER_PRIVATE_NOTIFICAITON)) {
					final HeaderIconNotificationStrategy strat = (HeaderIconNotificationStrategy) header_icons
							.get(8).strategy;
					strat.setView(private_message);
					private_message.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							onMainMenuItemSelected(2, null);
							strat.setHandleAction(true);
						}
					});
				}
			}
			else if (private_message != null) {
				private_message.setVisibility(View.GONE);

				if ((header_icons != null) && header_icons.containsKey(HEADER_PRIVATE_NOTIFICAITON)) {
					HeaderIconNotificationStrategy.IconInfo iconinfo = header_icons.remove(8);
					if (iconinfo != null) {
						iconinfo.destroy();
					}
				}
			}
		}			
	}
	
	/**
	 * Has effect only after setupCustomHeader stored nav_icon under HEADER_NAVIGATION.
	 */
	protected void enableNavigationIcon(boolean state) {
		if (nav_icon != null) {
			if (state) {
				nav_icon.setVisibility(View.VISIBLE);
			}
			else {
				nav_icon.setVisibility(View.GONE);
			}
		}
	}
	
	protected void setNavigationIconResource(int icon) {
		if (nav_icon != null) {
			nav_icon.setImageResource(icon);
		}
	}
	
	protected void setNavigationIcon(Drawable icon) {
		if (nav_icon != null) {
			nav_icon.setImageDrawable(icon);
		}
	}
	
	/**
	 * Menu ids are matched in onOptionsItemSelected; settings, debug, mutes, my profile and manage
	 * draft fall to its default case there and return false.
	 */
	public static final int SETTINGS_MENU_ITEM = 66081;
	public static final int LOGOUT_MENU_ITEM = 66082;
	public static final int POST_UPDATE_MENU_ITEM = 66083;
	public static final int DEBUG_MENU_ITEM = 66084;
	public static final int MUTES_MENU_ITEM = 66086; 
	public static final int SEND_FEEDBACK = 66085;
	public static final int REFRESH_STREAM = 66087;
	public static final int SEARCH_MENU_ITEM = 66088;
	public static final int MARK_READ_MENU_ITEM = 66089;
	public static final int MY_PROFILE_MENU_ITEM = 66096;
	public static final int MANAGE_DRAFT_MENU_ITEM = 66097;

	/**
	 * Unregisters every strategy before clearing the table, so no strategy keeps listening after
	 * the screen is gone.
	 */
	private void unregisterHeaderIconListener() {
		if ((header_icons != null) && !header_icons.isEmpty()) {
			for (HeaderIconNotificationStrategy.IconInfo info : header_icons.values()) {
				if ((info != null) && (info.strategy != null)) {
					info.strategy.unregister();
				}
			}
			header_icons.clear();
		}
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		unregisterHeaderIconListener();
		
		// Drops drawable callbacks and removes all title-bar children.
		unbindDrawables(findViewById(R.id.screen_titlebar));
		
		if (broadcast_reciever != null) {
			// unregisterReceiver throws IllegalArgumentException for a receiver that is not
			// registered; any exception here is ignored and the field is still set to null.
			try {
				broadcast_reciever.unregister();
			}
			catch (Exception e) { }
			broadcast_reciever = null;
		}
	}
	
	/**
	 * Static with a WeakReference, so a registered receiver does not keep a destroyed activity
	 * alive; every method does nothing once the activity is collected.
	 */
	protected static class UserStatusBroadcastReceiver extends BroadcastReceiver {
		Reference<SocialScopeSlidingFragmentActivity> _activity;
		public UserStatusBroadcastReceiver(SocialScopeSlidingFragmentActivity act) {
			_activity = new WeakReference<SocialScopeSlidingFragmentActivity>(act);
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only the logout action is acted on; other actions are ignored.
			if (CalbeVoApplication.INTENT_ACTION_LOGGED_OUT.equals(intent.getAction())) {
				if (_activity.get() != null) {
					_activity.get().finish();
				}
			}
		}

		public void unregister() {
			if (_activity.get() != null) {
				_activity.get().unregisterReceiver(this);
			}
		}
		
		public void register() {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(CalbeVoApplication.INTENT_ACTION_LOGGED_OUT);
			if (_activity.get() != null) {
				_activity.get().registerReceiver(this, intentFilter);
			}
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Stays true for handled ids; the default case returns false so other handlers can try the
		// item.
		boolean res = true;
		Intent intent = null;
		
		switch (item.getItemId()) {
		case LOGOUT_MENU_ITEM:
			if (Constant.DEBUG_MODE) {	
				Log.d(TAG, "Sending INTENT_ACTION_LOGGED_OUT");
			}
			
			// The broadcast goes first so other open screens finish. Preferences are cleared next,
			// then login opens with CLEAR_TOP and this screen finishes.
			sendBroadcast(new Intent(CalbeVoApplication.INTENT_ACTION_LOGGED_OUT));
			SocialScopePreferences.clear();
			intent = new Intent(this, LoginOptionsActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			
			finish();
			
			break;
		case POST_UPDATE_MENU_ITEM:
			// launch the post update activity for this page, but if the page doesn't have
			// a post button, go with launching the fallback/generic post update icon.
			View post_button = findViewById(R.id.post_update_button);
			// Reuses the page's own post button behaviour when the layout has one; otherwise opens
			// a plain status post.
			if (post_button != null) {
				new PostUpdateListener(this).onClick(post_button);
			}
			else {
				intent = new Intent(this, PostUpdateActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("com.ss.post.post_type", UpdateStatus.Type.status.toString());
				startActivity(intent);
			}
			
			break;	
		case SEND_FEEDBACK:
			intent = new Intent(this, SendFeedbackActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			break;
		case REFRESH_STREAM:
			intent = new Intent(CalbeVoApplication.INTENT_ACTION_POKE);
			sendBroadcast(intent);
			break;
		case SEARCH_MENU_ITEM:
			// The listener receives a null view.
			new SeachListener(this).onClick(null);
			break;
		case MARK_READ_MENU_ITEM:
			intent = new Intent(CalbeVoApplication.INTENT_ACTION_NOTIFICATION_MARKALL_READ);
			sendBroadcast(intent);
			break;
		default:
			res = false;
			break;
		}
		
		return res;
	}
	
	/**
	 * Depth-first cleanup: it clears callbacks on the background and image drawables, recurses
	 * into each child, and only then removes the children. Any exception stops the walk and is
	 * logged only in debug mode.
	 */
	public static void unbindDrawables(View view) {
		if (view != null) {
			try {
				if (view.getBackground() != null) {
					view.getBackground().setCallback(null);
				}
				
				if (view instanceof ImageView) {
					if (((ImageView)view).getDrawable() != null) {
						((ImageView)view).getDrawable().setCallback(null);
					}
					((ImageView)view).setImageBitmap(null);
					((ImageView)view).setImageDrawable(null);
				}
			
				if (view instanceof ViewGroup) {
					for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
							// Children are visited before removeAllViews; removing them first
							// would leave them untouched.
							unbindDrawables(((ViewGroup) view).getChildAt(i));
					}
					((ViewGroup) view).removeAllViews();
				}
			}
			catch (Exception e) {
				if (Constant.DEBUG_MODE) {
					Log.d(TAG, "Error unbinding drawables", e);
				}
			}
		}
	}
		
	/**
	 * Reference to all running AsyncTasks which should be managed when the activity enters the onFinish method.
	 */
	public List<Object> asyncTaskContainer = null;
	
	/**
	 * Until a container is supplied, addTask, removeTask and onFinish return at once.
	 */
	@Override
	public void initialize(List<Object> _container) {
		asyncTaskContainer = _container;
	}
	
	@Override
	public void addTask(AsyncTask<?,?,?> _task) {
		if (asyncTaskContainer == null) {
			return;
		}
		// Locking on the list itself keeps add, remove and onFinish from interleaving across
		// threads; the contains check keeps each task in the list at most once.
		synchronized (asyncTaskContainer) {
			if ((asyncTaskContainer != null) && !asyncTaskContainer.contains(_task)) {
				asyncTaskContainer.add(_task);
			}
		}
	}
	
	@Override
	public void removeTask(AsyncTask<?,?,?> _task) {
		if (asyncTaskContainer == null) {
			return;
		}
		synchronized (asyncTaskContainer) {
			if ((asyncTaskContainer != null) && asyncTaskContainer.contains(_task))
			{
				asyncTaskContainer.remove(_task);
			}
		}
	}
	
	@Override
	public void onFinish() {
		if (asyncTaskContainer == null) {
			return;
		}
		synchronized (asyncTaskContainer) {
			if (asyncTaskContainer != null) {
				// Each task is cancelled with interruption, and the list is cleared afterwards. An
				// exception from one entry, including a cast failure for a non-AsyncTask object,
				// is ignored so the rest are still cancelled.
				for (Object obj : asyncTaskContainer) {
					if (obj != null) {
						try {
							((AsyncTask)obj).cancel(true);
						}
						catch (Exception e) { }
					}
				}
				asyncTaskContainer.clear();
			}
		}
	}

}
