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
import com.calbevo.lib.activity.post.DraftManagementActivity;
import com.calbevo.lib.activity.post.PostUpdateActivity;
import com.calbevo.lib.activity.settings.LockSettingsActivity;
import com.calbevo.lib.util.SSNotificationManager;
import com.calbevo.lib.util.SendFeedbackActivity;
import com.calbevo.lib.util.SocialScopePreferences;
import com.calbevo.lib.vo.post.UpdateStatus;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.Hashtable;
import java.util.List;

public abstract class SocialScopeFragmentActivity extends	TrackedFragmentActivity implements CustomHeaderImpl, TaskHandlerInterface {

	public static final String TAG = SocialScopeFragmentActivity.class.getSimpleName();
	
	//Enable Verbose or Debugging modes
	public static final boolean verbose_log = false;
	
	protected boolean customTitleSupported = false;
	
	private UserStatusBroadcastReceiver broadcast_reciever = null;
	
	protected boolean enable_analytics = false;
	
	protected boolean feature_set = false;
	
	/**
	 * These ids are matched in onOptionsItemSelected and must stay distinct from each other and
	 * from any other menu ids in the same menu.
	 */
	public static final int LOGOUT_MENU_ITEM = 0x10222;
	public static final int POST_UPDATE_MENU_ITEM = 0x10223;
	public static final int SETTINGS_MENU_ITEM = 0x10221;
	public static final int DEBUG_MENU_ITEM = 0x10224;
	public static final int SEND_FEEDBACK = 0x10225;
	public static final int MUTES_MENU_ITEM = 0x10226;
	
	public static final int REFRESH_STREAM = 0x10227;
	public static final int SEARCH_MENU_ITEM = 0x10228;
	public static final int MARK_READ_MENU_ITEM = 0x10229;
	public static final int MY_PROFILE_MENU_ITEM = 0x10230;
	public static final int MANAGE_DRAFT_MENU_ITEM = 0x10231;

	
	protected Handler mHandler = new Handler();

	private Hashtable<Integer, HeaderIconNotificationStrategy.IconInfo> header_icons = new Hashtable<Integer, HeaderIconNotificationStrategy.IconInfo>();
	
	public List<Object> asyncTaskContainer = null;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		
		//Gets passed parameters 
		Bundle extras = getIntent().getExtras();
		// The flag is read only when the key is present, so enable_analytics otherwise keeps its
		// default of false.
		if(extras != null && extras.containsKey("com.calbevo.lib.activity.TabViewInterface.analytic.enabled")){
			
			this.enable_analytics = extras.getBoolean("com.calbevo.lib.activity.TabViewInterface.analytic.enabled", false);
		}
		
		
		// The receiver is created and registered here and unregistered in onDestroy, so it lives
		// as long as this activity instance.
		this.broadcast_reciever = new UserStatusBroadcastReceiver(this);
		broadcast_reciever.register();
		
	}
	
	
	
	
	/** 
	 * This class is executed in the onResume() call to reset any global
	 * run time data structures.
	 */
	public static class OnResumeTask extends AsyncTask<Void, Void, Void>{

		/**
		 * Runs on a background thread. If the notification manager has no instance yet, nothing is
		 * cleared.
		 */
		@Override
		protected Void doInBackground(Void... args) {
			
			//Clear the Notification Manager's notification flags
			if(SSNotificationManager.getInstance() != null){
				SSNotificationManager.getInstance().clearGlobalNotification(null);
			}

			return null;
		}
	
	
		
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		new OnResumeTask().execute();
	}
	

	@Override
	public void onLowMemory() {
		
		
		
	}

	protected View filter_button = null;
	protected ImageView nav_icon = null;
	
	/** 
	 * Sets the Filter Button callback (if available) to perform the
	 * set Action
	 * @param onclick
	 * The OnClickListener to be used by the Filter button.
	 */
	public void setFilterButtonOnclickListener(View.OnClickListener onclick){

		if(filter_button != null){


			this.filter_button.setEnabled(true);

			this.filter_button.setOnClickListener(onclick);
		}

	}
	
	/** 
	 * Set the visibility state of the filter button.
	 * @param visibility
	 * Visibility type
	 */
	public void setFilterButtonVisibility(int visibility){

		if(filter_button != null){
				filter_button.setVisibility(visibility);
		}
	}
	
	/** 
	 * Sets the Image Resource of the Filter Bar. Used to swap
	 * resource out depending on Fragment state displayed.
	 * @param drawable_resource_id
	 * The resource drawable id to set the button.
	 */
	public void setFilterButtonImageResource(int drawable_resource_id){
		
		if(filter_button != null && filter_button instanceof ImageView){
			
			((ImageView)filter_button).setImageResource(drawable_resource_id);
		}
	}
	
	/** 
	 * Sets the Image Drawable of the Filter Bar. Used to swap
	 * resource out depending on Fragment state displayed.
	 * @param drawable
	 * The drawable to set the button.
	 */
	public void setFilterButtonImage(Drawable drawable){
		
		if(filter_button != null && filter_button instanceof ImageView){
			
		  ((ImageView)filter_button).setImageDrawable(drawable);
		}
	}
	
	/** 
	 * Sets the Bitmap Resource of the Filter Bar. Used to swap
	 * resource out depending on Fragment state displayed.
	 * @param bitmap
	 * The bitmap to set the button.
	 */
	public void setFilterButtonImageBitmap(Bitmap bitmap){
		
		if(filter_button != null && filter_button instanceof ImageView){
			
		  ((ImageView)filter_button).setImageBitmap(bitmap);
		}
	}

	/**
	 * Call to setup the custom title bar and align it as necessary.
	 * @param header_mask
	 * Bit mask of the header elements to show.
	 * @param data
	 * Extra header data, such as the navigation icon resource.
	 */
	public void setupCustomHeader(int header_mask,Bundle data){

		//Get the parent for this set of buttons and configure views
		//as necessary.
		RelativeLayout top_ab = (RelativeLayout)this.findViewById(R.id.screen_titlebar);

		if(top_ab != null){

			//Main logo
			if(APP_ICON == (header_mask & APP_ICON)){

				View icon = top_ab.findViewById(R.id.main_icon);

				if(icon != null){
					icon.setVisibility(View.VISIBLE);
				}
			}

			//Settings bar
			if(SETTINGS_ICON == (header_mask & SETTINGS_ICON)){

				View post = top_ab.findViewById(R.id.actionbar_settings);

				if(post != null){
					post.setVisibility(View.VISIBLE);
					post.setOnClickListener(new View.OnClickListener(){

						@Override
						public void onClick(View arg) {
							
							Intent settings_intent = new Intent(SocialScopeFragmentActivity.this,LockSettingsActivity.class);
							settings_intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							
							SocialScopeFragmentActivity.this.startActivity(settings_intent);
							
						}
						
					});
				}
			}
			
			
			//Draft Bar
			if(DRAFTS_ICON == (header_mask & DRAFTS_ICON)){

				View post = top_ab.findViewById(R.id.actionbar_drafts);

				if(post != null){
					post.setVisibility(View.VISIBLE);
					post.setOnClickListener(new View.OnClickListener(){

						@Override
						public void onClick(View arg) {
							
							Intent draft_intent = new Intent(SocialScopeFragmentActivity.this,DraftManagementActivity.class);
							draft_intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							
							SocialScopeFragmentActivity.this.startActivity(draft_intent);
							
						}
						
					});
				}
			}
			
			
			//Invite Bar
			if(INVITE == (header_mask & INVITE)){

				top_ab.findViewById(R.id.actionbar_invite);
			}
			

			//Filter Bar
			if(FILTER_BUTTON == (header_mask & FILTER_BUTTON)){

				// filter_button is assigned only when bit 0x20 is set. Until then, every
				// setFilterButton method does nothing.
				filter_button = top_ab.findViewById(R.id.actionbar_filter_button);

				if(filter_button != null){
					filter_button.setVisibility(View.VISIBLE);

				} 
			}
			
			//Navigation Bar
			if(HEADER_NAVIGATION == (header_mask & HEADER_NAVIGATION)){

				View nav_icon_view = top_ab.findViewById(R.id.ss_nav_arrow);
				
				if(nav_icon_view != null){
					
					nav_icon_view.setVisibility(View.VISIBLE);
				}
				
				//Get the nav_icon view
				nav_icon = (ImageView)top_ab.findViewById(R.id.ss_nav_icon);
				
				if(nav_icon != null){
					
					//Make visible and set onclicklistener	
					nav_icon.setVisibility(View.VISIBLE);
					
					// data must be non-null whenever bit 0x10 is set. A missing key yields 0,
					// which keeps the image from the layout.
					int icon = data.getInt("com.socialscope.header.icon_resouce");
					
					// When the resource id is 0 or negative, setImageResource is skipped and the
					// current image stays.
					if(nav_icon != null && nav_icon instanceof ImageView){
						
						if(icon > 0){
							nav_icon.setImageResource(icon);
						}
					}
					
					
					nav_icon.setOnClickListener(new CustomHeaderImpl.ExecuteFinish(this));
					
				}
			
			} else{
				
				//Always disable the little navigation arrow on the right, if requested.
				View nav_icon = top_ab.findViewById(R.id.ss_nav_arrow);
				
				if(nav_icon != null){
					nav_icon.setVisibility(View.GONE);
				}
			}
			
			//Private/Mentioned part
			
			//Mentioned 	
			ImageView m = (ImageView) top_ab.findViewById(R.id.actionbar_mentioned_notification);
			if(m != null){
				m.setVisibility(View.GONE);

				//Unregister the listener if requested
				if(this.header_icons != null && this.header_icons.containsKey(HEADER_MENTIONED_NOTIFICAITON)){

					HeaderIconNotificationStrategy.IconInfo ii = this.header_icons.remove(Integer.valueOf(HEADER_MENTIONED_NOTIFICAITON));
					
					if(ii != null){
						
						//Destroy object
						ii.destroy();
					}
				}
			}

			//Messages
			ImageView priv = (ImageView) top_ab.findViewById(R.id.actionbar_private_notification);
			if(priv != null){
				priv.setVisibility(View.GONE);

				//Unregister the listener if requested
				if(this.header_icons != null && this.header_icons.containsKey(HEADER_PRIVATE_NOTIFICAITON)){

					HeaderIconNotificationStrategy.IconInfo ii = this.header_icons.remove(Integer.valueOf(HEADER_PRIVATE_NOTIFICAITON));
					
					if(ii != null){
						
						//Destroy object
						ii.destroy();
					}
				}
			}
		}
	}

	/** 
	 * Allows for the Navigation icon to be turned on and off 
	 * @param state
	 * true if navigation icon should be visible, false otherwise.
	 */
	protected void enableNavigationIcon(boolean state){
		
		if(nav_icon != null){
			
			if(state){
				
				nav_icon.setVisibility(View.VISIBLE);
			} else {
				
				nav_icon.setVisibility(View.GONE);
			}
		}
	}
	
	/** 
	 * Allows for the Navigation icon to be set by resource id
	 */
	protected void setNavigationIconResource(int resource_id){
		
		if(nav_icon != null){
			
			nav_icon.setImageResource(resource_id);
		}
	}
	
	/** 
	 * Allows for the Navigation icon to be set by drawable
	 */
	protected void setNavigationIcon(Drawable icon){
		
		if(nav_icon != null){
			
			nav_icon.setImageDrawable(icon);
		}
	}
	
	private void unregisterHeaderIconListener(){

		if(this.header_icons != null && !this.header_icons.isEmpty()){

			//Unregister the notification listener
			for(HeaderIconNotificationStrategy.IconInfo info : this.header_icons.values()){

				if(info != null && info.strategy != null){
					info.strategy.unregister();
				}
			}

			this.header_icons.clear();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		//Remove the listener for Header Icon Action Bar Updates
		this.unregisterHeaderIconListener();

		//Unbind the views to prevent memory leak
		unbindDrawables(this.findViewById(R.id.screen_titlebar));
		
		if(this.broadcast_reciever != null){
			
			// unregisterReceiver throws if the receiver was never registered, for example when the
			// activity was already collected at register time. The exception is swallowed so
			// onDestroy still completes.
			try{broadcast_reciever.unregister();} catch(Exception e){}
			
			broadcast_reciever = null;
		}


	}

	/** 
	 * Handles the options menu selections. 
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean consuming_event = true;

		Intent intent = null;

		switch(item.getItemId()){

			case LOGOUT_MENU_ITEM:
				if(Constant.DEBUG_MODE){
					Log.d(TAG, "Sending INTENT_ACTION_LOGGED_OUT");
				}
				// Every activity with a UserStatusBroadcastReceiver, this one included, finishes
				// itself when this broadcast arrives.
				sendBroadcast(new Intent(CalbeVoApplication.INTENT_ACTION_LOGGED_OUT));

				//Logs the user out and returns back to the login activity
				SocialScopePreferences.clear();

				intent = new Intent(this, LoginOptionsActivity.class);
				// CLEAR_TOP removes any activities above an existing login screen in the task
				// instead of stacking a second one.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

				this.startActivity(intent);

				this.finish();
				
				
				break;
			case POST_UPDATE_MENU_ITEM:
					
					View v = this.findViewById(R.id.post_update_button);
					
					
					if(v != null){
						// When the layout has a post button, its own listener handles the request.
						// Otherwise PostUpdateActivity is started directly with the status post
						// type.
						new PostUpdateListener(this).onClick(v);
					} else{
						
						intent = new Intent(this, PostUpdateActivity.class);
						
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("com.ss.post.post_type", UpdateStatus.Type.status.toString());
						
						
						this.startActivity(intent);
					} 
					break;
			
			case SEND_FEEDBACK:
				intent = new Intent(this,SendFeedbackActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				this.startActivity(intent);
				break;
				
			case MARK_READ_MENU_ITEM:
				
				intent = new Intent(CalbeVoApplication.INTENT_ACTION_NOTIFICATION_MARKALL_READ);
				this.sendBroadcast(intent);
				
				break;
			case SEARCH_MENU_ITEM:
			
				new SeachListener(this) .onClick(null);
				break;
			
			case REFRESH_STREAM:
				
				intent = new Intent(CalbeVoApplication.INTENT_ACTION_POKE);
				this.sendBroadcast(intent);
				
				break;
				
			

			default:
				// Returning false leaves the item to other handlers. This covers ids declared
				// above that are not handled here, such as SETTINGS_MENU_ITEM and MUTES_MENU_ITEM.
				consuming_event = false;
				break;
		}

		return consuming_event;
	}

	/** 
	 * Unbinds the Drawable Resources to the View to prevent memory leak. Code should
	 * be run from the onDestroy() function.
	 * @param view
	 * View to be processed for leaks.
	 */
	public static void unbindDrawables(View view)
	{
		if(view == null){
			return;
		}

		try{
			// Clearing drawable callbacks drops the drawable's reference back to its view, so a
			// drawable that outlives the view does not keep the view alive.
			if (view.getBackground() != null)
			{
				view.getBackground().setCallback(null);
			}

			if(view instanceof ImageView){

				if(((ImageView) view).getDrawable() != null){

					((ImageView) view).getDrawable().setCallback(null);
				}

				((ImageView) view).setImageBitmap(null);
				((ImageView) view).setImageDrawable(null);

			}

			if (view instanceof ViewGroup){

				// Children are unbound before removeAllViews(), because after removal
				// getChildCount() returns 0 and the loop would visit nothing.
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				{
					unbindDrawables(((ViewGroup) view).getChildAt(i));
				}
				((ViewGroup) view).removeAllViews();
			}

		} catch(Exception e){
			if(Constant.DEBUG_MODE)
				Log.d(TAG, "Error unbinding drawables", e);
		}
	}
	
	/** 
	 * Basic implementation for Task handling
	 */
	@Override
	public void initialize(List<Object> _container) {
		
		asyncTaskContainer = _container;
		
	}

	@Override
	public void addTask(AsyncTask<?, ?, ?> _task) {
		
		
		// The list passed to initialize() is also the lock, so initialize() must have supplied a
		// non-null list before addTask(), removeTask() or onFinish() runs.
		synchronized (this.asyncTaskContainer) {
			
			// The contains() check keeps each task in the list at most once, so calling addTask()
			// twice with the same task is harmless.
			if(this.asyncTaskContainer != null && !asyncTaskContainer.contains(_task)){
				asyncTaskContainer.add(_task);
			}
		}
	}


	@Override
	public void removeTask(AsyncTask<?, ?, ?> _task) {

		synchronized (asyncTaskContainer) {
			
			if(asyncTaskContainer != null && asyncTaskContainer.contains(_task)){
				asyncTaskContainer.remove(_task);
			}
			
		}
	}

	@Override
	public void onFinish() {
		
		// Holding the same lock as addTask() and removeTask() stops the list from changing while
		// it is walked and cleared.
		synchronized (this.asyncTaskContainer) {
			
			if(this.asyncTaskContainer != null){
				
				for(Object _task : asyncTaskContainer){
					
					if(_task != null){
						// cancel(true) may interrupt a task that is already running. An entry that
						// fails to cast or cancel is skipped, so the remaining tasks are still
						// cancelled before the list is cleared.
						try{((AsyncTask<?,?,?>)_task).cancel(true);	}
						catch(Exception e){}
					}
				}
				
				this.asyncTaskContainer.clear();
			}
		}
	}
	
	
	public static class UserStatusBroadcastReceiver extends BroadcastReceiver {

		Reference<SocialScopeFragmentActivity> _activity;
		
		public UserStatusBroadcastReceiver(SocialScopeFragmentActivity act){
			// A weak reference keeps this receiver from holding the activity alive. Once the
			// activity is collected, register() and unregister() do nothing and onReceive()
			// ignores the logout.
			_activity = new WeakReference<SocialScopeFragmentActivity>(act);
		}
		
		@Override
		public void onReceive(Context c, Intent i) {
			
			if(CalbeVoApplication.INTENT_ACTION_LOGGED_OUT.equals(i.getAction())){
				
				if(_activity.get() != null){
					_activity.get().finish();
				}
			}
			
		}

		public void unregister(){
			
			if(_activity.get() != null)
				_activity.get().unregisterReceiver(this);
		}

		public void register(){
			IntentFilter f = new IntentFilter();
			f.addAction(CalbeVoApplication.INTENT_ACTION_LOGGED_OUT);
			
			if(_activity.get() != null)
				_activity.get().registerReceiver(this, f);
		}
		
		
		
	}

}
