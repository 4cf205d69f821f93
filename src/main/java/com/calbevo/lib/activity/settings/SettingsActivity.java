/*
 * Builds the settings screen from an XML preference resource and binds each preference to values
 * kept in the SocialScopePreferences singleton rather than to the framework's own storage.
 * onCreate inflates the preferences and layout, then runs the setup methods, which look
 * preferences up by key and attach listeners that write changes back. Some listeners also
 * broadcast a notification-update intent or notify content URIs. A receiver registered in onCreate
 * closes the screen on a logged-out broadcast and is released in onDestroy. Tone choice goes to
 * the system ringtone picker, and onActivityResult stores the result using the key saved in the
 * ringtone_key field.
 */
package com.calbevo.lib.activity.settings;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.gesture.GestureOverlayView;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.calbevo.lib.CalbeVoApplication;
import com.calbevo.lib.Constant;
import com.calbevo.lib.R;
import com.calbevo.lib.activity.LoginOptionsActivity;
import com.calbevo.lib.activity.MuteManagerActivity;
import com.calbevo.lib.activity.account.AccountManageActivity;
import com.calbevo.lib.activity.async.ContactServerSyncTask;
import com.calbevo.lib.billing.BillingManageActivity;
import com.calbevo.lib.listener.BackGestureListener;
import com.calbevo.lib.services.PokeService;
import com.calbevo.lib.store.DataStoreDefinition;
import com.calbevo.lib.util.NotificationUtilities;
import com.calbevo.lib.util.SSNotificationManager;
import com.calbevo.lib.util.SendFeedbackActivity;
import com.calbevo.lib.util.SocialScopePreferences;
import com.calbevo.lib.util.Utilities;
import com.calbevo.lib.util.updates.UpdateFunctionsUtilities;
import com.calbevo.lib.vo.user.UserProfile;
import com.calbevo.lib.web.request.Response;
import com.valdavex.appirater.Appirater;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class SettingsActivity extends TrackedPreferenceActivity
{
	/**
	 * Log tag, also used by the inner receiver when registration fails.
	 */
	public final static String TAG = SettingsActivity.class.getSimpleName();
	private final static boolean verbose_log = false;
	/**
	 * Request code shared by ChooseNotificationRingtone, which launches the picker with it, and
	 * onActivityResult, which only handles results carrying it.
	 */
	public final static int CHOOSE_RINGTONE = 1;
	
	/**
	 * Used to clear the tone ListPreference's entries and values, so its own list offers nothing
	 * to pick and the click listener's system picker takes over.
	 */
	private final String[] empty_array = new String[0];
	
	/**
	 * Kept so onDestroy can unregister the same instance that onCreate registered.
	 */
	private UserStatusBroadcastReceiver broadcast_reciever = null;
	/**
	 * Set in setupNotificationSection before the picker can be launched, and read in
	 * onActivityResult to store the picked tone under the same key the preference uses.
	 */
	private String ringtone_key = null;
	private BackGestureListener mBackGestureListener = null;
	/**
	 * Created on the first click of the rate preference and reused for later clicks while this
	 * activity lives.
	 */
	private Appirater mAppirater = null;
	
	/**
	 * Setup order matters: preferences must be inflated before any findPreference call in the
	 * setup methods, and the listeners added here depend on those preferences existing.
	 */
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// Title is the application name with " Settings" appended.
		setTitle(getResources().getString(R.string.app_name) + " Settings");
        addPreferencesFromResource(R.xml.setting_preference);
        setContentView(R.layout.settings_screen);
        
        // The layout must contain the gesture overlay id; the next two lines dereference it
        // without a null check.
        GestureOverlayView gestureLayer = (GestureOverlayView) findViewById(R.id.gesture_overlay);
		mBackGestureListener = new BackGestureListener(this, gestureLayer);
		gestureLayer.addOnGesturePerformedListener(mBackGestureListener);
		
		// The arrow and icon are optional in the layout, so each is null-checked before use.
		View nav_arrow = findViewById(R.id.ss_nav_arrow);
		if (null != nav_arrow){nav_arrow.setVisibility(View.VISIBLE);}

		//
		// Check for the back button.
		//
		ImageView nav_icon = (ImageView) findViewById(R.id.ss_nav_icon);
		if (null != nav_icon)
		{
			nav_icon.setVisibility(View.VISIBLE);
			nav_icon.setImageResource(R.drawable.ic_actionbar_settings);
			// Tapping the icon behaves like the back key, which this class maps straight to
			// finish().
			nav_icon.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					onBackPressed();
				}
			});
		}
		
		// Sections are set up in this fixed order. Each one only touches the preferences it looks
		// up, and each skips or removes preferences that are missing or unsupported.
		setupSharing();
		setupTopSection();
		setupLookandFeel();
		setupLockScreen();
		setupNotificationSection();
        setupProSection();
		setupAdvanceSection();
		
        
        // Not persistent, so the framework does not keep its own copy. The checkbox starts from
        // the stored value, defaulting to true. The listener writes the new Boolean back, and
        // returning true lets the checkbox show the change.
        CheckBoxPreference photo_stream = (CheckBoxPreference) findPreference("photo_stream_enabled"); 
        if(photo_stream != null)
        {
        	photo_stream.setChecked(
        			SocialScopePreferences.getInstance().getBoolean("PREFERENCE_PHOTO_STREAM_ENABLED", true));
        	photo_stream.setPersistent(false);
        	photo_stream.setOnPreferenceChangeListener(new OnPreferenceChangeListener() 
        	{
				public boolean onPreferenceChange(Preference arg0, Object arg1) 
				{
					SocialScopePreferences.getInstance().setBoolean("PREFERENCE_PHOTO_STREAM_ENABLED", (Boolean)arg1);
					return true;
				}
			});
        }
        
        // Same binding pattern as the photo stream checkbox, default true. After the write,
        // System.exit(0) ends the process at once, so the return below is never reached.
        CheckBoxPreference demoContext = (CheckBoxPreference) findPreference(getString(R.string.setting_use_contextual_key)); 
        if(demoContext != null)
        {
        	demoContext.setChecked(
        			SocialScopePreferences.getInstance().getBoolean("PREFERENCE_USE_CONTEXTUAL_LAYOUT", true));
        	demoContext.setPersistent(false);
        	demoContext.setOnPreferenceChangeListener(new OnPreferenceChangeListener() 
        	{
				public boolean onPreferenceChange(Preference arg0, Object arg1) 
				{
					SocialScopePreferences.getInstance().setBoolean("PREFERENCE_USE_CONTEXTUAL_LAYOUT", (Boolean)arg1);
					
					// force kill
					System.exit(0);
					
					return true;
				}
			});
        }
		
		// Listens only for the logged-out action. Either that broadcast or onDestroy unregisters
		// it.
		broadcast_reciever = new UserStatusBroadcastReceiver();
		broadcast_reciever.register();
	
		Bundle extras = getIntent().getExtras();
		// The upgrade dialog runs only when the launch intent carries a non-empty update-version
		// extra. The extra's value is not read further; the version shown and saved comes from the
		// stored available-version string, defaulting to "".
		if ((null != extras) && !TextUtils.isEmpty(extras.getString(CalbeVoApplication.KEY_UPDATE_VERSION)))
		{
			if(Constant.DEBUG_MODE){Log.d(TAG, "INTENT_ACTION_UPGRADE_VERSION Checking new version notification");}
			if(Constant.DEBUG_MODE){Log.d(TAG, "INTENT_ACTION_UPGRADE_VERSION Checking new version valid");}
			// The user is now looking at the upgrade prompt, so the pending version notification
			// is removed.
			SSNotificationManager.getInstance().cancelVersionNotification();
			
			final CharSequence[] choices = getResources().getStringArray(R.array.version_upgrade);
			final String available_version = SocialScopePreferences.getInstance().getString("PREFERENCE_VERSION_AVAILABLE_STRING", "");
			
			// save the version user was notified about
			StringBuffer sb = new StringBuffer();
			sb.setLength(0);
			// Constant.time is a shared object reset to now before its millis are read. The stored
			// record is "<millis>|<version>", e.g. 5000 and "2.1" give "5000|2.1".
			Constant.time.setToNow();
			sb.append(Constant.time.toMillis(false));			
			sb.append('|');
			sb.append(available_version);
			SocialScopePreferences.getInstance().setString("PREFERENCE_VERSION_AVAILABLE_NOTIFIED_AT", sb.toString());
			
			// id is the index of the chosen item in the version_upgrade array. 0 opens the
			// download URL, built from the stored username (default ""). 1 saves
			// "<millis>|<version>" as the remind-later record. 2 saves only the version as
			// skipped. Any other id just dismisses the dialog.
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int id) {
					if (null != dialog){dialog.dismiss();}
					if (0 == id)
					{
						// open the download url
						CharSequence url = Utilities.generateDownloadUrl(SettingsActivity.this, SocialScopePreferences.getInstance().getString("PREFERENCE_username", ""));
						Intent i = new Intent(Intent.ACTION_VIEW);
						i.setData(Uri.parse(url.toString()));
						startActivity(i);
					} else if (1 == id)
					{
						// remind me later
						StringBuffer sb = new StringBuffer();
						sb.setLength(0);
						Constant.time.setToNow();
						sb.append(Constant.time.toMillis(false));			
						sb.append('|');
						sb.append(available_version);
						SocialScopePreferences.getInstance().setString("PREFERENCE_VERSION_REMIND_ME_LATER_AT", sb.toString());
					} else if (2 == id)
					{
						// skip this version
						SocialScopePreferences.getInstance().setString("PREFERENCE_VERSION_SKIPPED", available_version);
					}				
				}
			};
			
			// Shown over the settings screen. The answer is handled entirely by the listener
			// above.
			Dialog d1 = NotificationUtilities.createVersionDialog(this, false, choices, listener);
			d1.show();
		} 
	}
	
	/**
	 * Back always closes the screen immediately, with no extra checks.
	 */
	@Override
	public void onBackPressed()
	{
	    finish();
	}
	
	/**
	 * Both buttons open another screen with FLAG_ACTIVITY_CLEAR_TOP. If that activity is already
	 * in the task, the activities above it are cleared instead of a second copy being stacked.
	 * Returning true marks the click handled.
	 */
	private void setupTopSection()
	{
        Preference button = findPreference(getString(R.string.setting_services_key));
        if (null != button)
        {
	        button.setOnPreferenceClickListener(new OnPreferenceClickListener() 
	    	{
	    		public boolean onPreferenceClick(Preference arg0) 
	    		{
	    			Intent intent = new Intent(SettingsActivity.this, AccountManageActivity.class);
	    			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    			startActivity(intent);
	    			return true;
	    		}
	    	});
        }
        
        button = findPreference(getString(R.string.setting_mute_management_key));
        if(null != button)
        {
        	button.setOnPreferenceClickListener(new OnPreferenceClickListener() 
        	{
				public boolean onPreferenceClick(Preference arg0) 
				{
					Intent intent = new Intent(SettingsActivity.this, MuteManagerActivity.class);
	    			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    			startActivity(intent);
	    			return true;
				}
			});
        }
	}
	
	/**
	 * If a user profile exists but has no accounts of type (byte)1, the whole sharing category is
	 * disabled and the checkbox is left unbound. If the profile is null, or such accounts exist,
	 * the checkbox is bound to its stored value, defaulting to true. The category is not
	 * null-checked, so it must exist whenever the checkbox does.
	 */
	private void setupSharing()
	{
		CheckBoxPreference facebook_like = (CheckBoxPreference) findPreference(getString(R.string.setting_facebook_likes_key));
        if(null != facebook_like)
        {
        	if (   (SocialScopePreferences.getInstance().getUserProfile() != null) 
        		&& (SocialScopePreferences.getInstance().getUserProfile().getAccounts((byte) 1).isEmpty()))
        	{
        		PreferenceCategory sharingCategory = (PreferenceCategory) findPreference(getString(R.string.setting_group_sharing_key));
        		sharingCategory.setEnabled(false);
        	} else
        	{
        		facebook_like.setChecked(SocialScopePreferences.getInstance().getBoolean("com.socialscope.post.opengraph.like", true));
        		facebook_like.setPersistent(false);
        		facebook_like.setOnPreferenceChangeListener(new OnPreferenceChangeListener() 
        		{
        			public boolean onPreferenceChange(Preference arg0, Object arg1) 
        			{
        				SocialScopePreferences.getInstance().setBoolean("com.socialscope.post.opengraph.like", (Boolean)arg1);
        				return true;
        			}
        		});
        	}
        }        
	}
	
	/**
	 * The list value is set only when the stored name format is non-empty; otherwise the XML
	 * default stays selected. The summary shows the entry label of the current value, not the raw
	 * value.
	 */
	private void setupLookandFeel()
	{
		ListPreference display_name = (ListPreference) findPreference(getString(R.string.setting_displayname_key));
        if(null != display_name)
        {
        	String current = SocialScopePreferences.getInstance().getString("com.socialscope.displayname", SocialScopePreferences.DISPLAYNAME_DEFAULT);
        	if(!TextUtils.isEmpty(current)){display_name.setValue(current);}
        	
        	display_name.setSummary(display_name.getEntry());
        	display_name.setPersistent(false);
        	display_name.setOnPreferenceChangeListener(new OnPreferenceChangeListener() 
        	{
				public boolean onPreferenceChange(Preference arg0, Object arg1) 
				{
					SocialScopePreferences.getInstance().setString("com.socialscope.displayname", (String)arg1);
					// Finds the index of the new value among the entry values and shows the
					// matching label. Observers of the two content URIs are then told to re-query,
					// so already shown names pick up the new format.
					display_name.setSummary(display_name.getEntries()[display_name.findIndexOfValue((String)arg1)]);
					
					//
					// Notify the actual display names.
					//
					getContentResolver().notifyChange(DataStoreDefinition.Items.CONTENT_URI, null);
					getContentResolver().notifyChange(DataStoreDefinition.PrivateMessage.CONTENT_URI, null);
					return true;
				}
			});
        }
        
        // Turning this on also removes any saved previous stream, so no stale value is restored.
        // Turning it off leaves the saved stream as it is.
        CheckBoxPreference last_stream = (CheckBoxPreference) findPreference(getString(R.string.setting_remember_last_stream_key));
        if(null != last_stream)
        {
        	last_stream.setChecked(
        			SocialScopePreferences.getInstance().getBoolean(
        					"com.socialscope.homescreen.previous.enabled",
        					SocialScopePreferences.PREFERENCE_REMEMBER_LAST_STREAM_DEFAULT));
        	last_stream.setPersistent(false);
        	last_stream.setOnPreferenceChangeListener(new OnPreferenceChangeListener() 
        	{
				public boolean onPreferenceChange(Preference arg0, Object arg1) 
				{
					SocialScopePreferences.getInstance().setBoolean("com.socialscope.homescreen.previous.enabled", (Boolean)arg1);
					
					//
					// Clear the previous stream when enabled.
					//
					if (((Boolean)arg1).booleanValue())
					{
						SocialScopePreferences.getInstance().removeKey("com.socialscope.homescreen.previous");
					}	
					return true;
				}
			});
        }
        
        // Plain stored-Boolean binding. The default comes from SocialScopePreferences'
        // reset-position constant.
        CheckBoxPreference last_position = (CheckBoxPreference) findPreference(getString(R.string.setting_reset_stream_position));
        if(null != last_position)
        {
        	last_position.setChecked(
        			SocialScopePreferences.getInstance().getBoolean(
        					"com.socialscope.stream.reset_position",
        					SocialScopePreferences.PREFERENCE_RESET_STREAM_DEFAULT));
        	last_position.setPersistent(false);
        	last_position.setOnPreferenceChangeListener(new OnPreferenceChangeListener() 
        	{
				public boolean onPreferenceChange(Preference arg0, Object arg1) 
				{
					SocialScopePreferences.getInstance().setBoolean("com.socialscope.stream.reset_position", (Boolean)arg1);
					return true;
				}
			});
        }
        
        // Plain stored-Boolean binding. The default comes from SocialScopePreferences'
        // animated-GIF constant.
        CheckBoxPreference animated_gifs = (CheckBoxPreference) findPreference(getString(R.string.setting_animated_gifs_key));
        if(null != animated_gifs)
        {
        	animated_gifs.setChecked(
        			SocialScopePreferences.getInstance().getBoolean(
        					"com.socialscope.detail.animated_gifs",
        					SocialScopePreferences.PREFERENCE_ANIMATED_GIFS_DEFAULT));
        	animated_gifs.setPersistent(false);
        	animated_gifs.setOnPreferenceChangeListener(new OnPreferenceChangeListener() 
        	{
				public boolean onPreferenceChange(Preference arg0, Object arg1) 
				{
					SocialScopePreferences.getInstance().setBoolean("com.socialscope.detail.animated_gifs", (Boolean)arg1);
					return true;
				}
			});
        }
	}
	
	private void setupNotificationSection()
	{
		
        // The initial value comes from getPokeInterval. On change, the new interval string is
        // stored and then read back to reschedule through the application object. Any exception
        // from rescheduling is swallowed, so the change is still accepted and saved.
        ListPreference ss_refresh = (ListPreference) findPreference(getString(R.string.setting_poke_key));
        if(null != ss_refresh)
        {
        	SocialScopePreferences.getInstance().getString("PREFERENCE_SS_REFRESH_INTERVAL", null);
        	String current = SocialScopePreferences.getInstance().getPokeInterval();
        	if(!TextUtils.isEmpty(current)){ss_refresh.setValue(current);}
        	
        	ss_refresh.setSummary(ss_refresh.getEntry());
        	ss_refresh.setPersistent(false);
        	ss_refresh.setOnPreferenceChangeListener(new OnPreferenceChangeListener() 
        	{
				public boolean onPreferenceChange(Preference arg0, Object arg1) 
				{
					// set status in the preferences for later use
					SocialScopePreferences.getInstance().setString("PREFERENCE_SS_REFRESH_INTERVAL", (String)arg1);

					// Reset the service
					try			{((CalbeVoApplication)getApplicationContext()).updatePokeSchedule(SocialScopePreferences.getInstance().getString("PREFERENCE_SS_REFRESH_INTERVAL", null));}
					catch(Exception ie) {}
					
					// The summary becomes the raw value string, while at startup it shows the
					// entry label from getEntry().
					ss_refresh.setSummary((String)arg1);
					
					return true;
				}
			});
        }
        
        
        //
		// Vibrating devices only.
		//
        Vibrator vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
        // hasVibrator is looked up by reflection because the method may not exist on older
        // platform versions. If it is missing, or calling it fails, the device is assumed to have
        // a vibrator.
        Method hasVibratorMethod = null;
        try 
        {
            hasVibratorMethod = Vibrator.class.getMethod("hasVibrator");
        }
        catch (NoSuchMethodException e) 
        {
        	hasVibratorMethod = null;
        }

        boolean hasVibrator = true;
        if (hasVibratorMethod != null) 
        {
            try 
            {
            	hasVibrator = (Boolean)hasVibratorMethod.invoke(vibrator);
            }
            catch (InvocationTargetException e) 
            {
            	hasVibrator =  true;
            } catch (IllegalAccessException e) 
            {
            	hasVibrator = true;
            }
        }
        
        //
        // If not vibratable ...
        //
        if ("Kindle Fire".equals(Build.MODEL))
        {
        	hasVibrator = false;
        }

        
        // The same string serves as the preference key and the storage key. The intent is built
        // once and reused: each change overwrites the value extra before broadcasting, so the
        // latest Boolean is always the one sent. A failed broadcast is ignored, and the stored
        // value is kept.
        final String vibrate_key = getString(R.string.setting_notification_vibrate_key);
        final CheckBoxPreference vibrate = (CheckBoxPreference) findPreference(vibrate_key);
        if((null != vibrate) && hasVibrator)
        {
        	boolean is_checked = SocialScopePreferences.getInstance().getBoolean(
        			vibrate_key,
        			true);
        			
        	vibrate.setChecked(is_checked);
        	vibrate.setPersistent(false);
        	
        	final Intent intent = new Intent(CalbeVoApplication.INTENT_ACTION_NOTIFICATION_UPDATE_SETTING);
			intent.putExtra("com.calbevo.lib.service.notif.update.key", PokeService.notification_update.vibrate.toString());
        	
        	vibrate.setOnPreferenceChangeListener(new OnPreferenceChangeListener() 
        	{
				public boolean onPreferenceChange(Preference arg0, Object arg1) 
				{
					SocialScopePreferences.getInstance().setBoolean(vibrate_key, (Boolean)arg1);
					vibrate.setChecked((Boolean)arg1);
					
					try
					{
						intent.putExtra("com.calbevo.lib.service.notif.update.value", (Boolean)arg1);
						sendBroadcast(intent);
					} catch(Exception ie)
					{
						
					}
					
					return true;
				}
			});
        }
        
        // Without a vibrator, the checkbox is shown unchecked and disabled. Its stored value is
        // not changed.
        if((null != vibrate) && !hasVibrator)
        {
        	vibrate.setChecked(false);
        	vibrate.setEnabled(false);
        }
        
        // Choose tone
        ringtone_key = getString(R.string.setting_notification_tone_key);
        // The list's own choices are emptied and clicks are routed to ChooseNotificationRingtone,
        // which opens the system picker instead.
        ListPreference ringtone = (ListPreference) findPreference(ringtone_key);
        if(null != ringtone)
        {
        	ringtone.setPersistent(false);
        	ringtone.setEntryValues(empty_array);
        	ringtone.setEntries(empty_array);
        	
        	ringtone.setOnPreferenceClickListener(new ChooseNotificationRingtone(this, ringtone_key));
        }
        
        //
		// Light can always be set.
		//
        final String light_key = getString(R.string.setting_notification_light_key);
        final CheckBoxPreference light = (CheckBoxPreference) findPreference(light_key);
        if(null != light)
        {
        	boolean is_checked = SocialScopePreferences.getInstance().getBoolean(
        			light_key,
        			true);
        	
        	light.setChecked(is_checked);
        	light.setPersistent(false);
        	
        	final Intent intent = new Intent(CalbeVoApplication.INTENT_ACTION_NOTIFICATION_UPDATE_SETTING);
			intent.putExtra("com.calbevo.lib.service.notif.update.key", PokeService.notification_update.light.toString());
        	
        	light.setOnPreferenceChangeListener(new OnPreferenceChangeListener() 
        	{
				public boolean onPreferenceChange(Preference arg0, Object arg1) 
				{
					SocialScopePreferences.getInstance().setBoolean(light_key, (Boolean)arg1);
					light.setChecked((Boolean)arg1);
					
					try
					{
						intent.putExtra("com.calbevo.lib.service.notif.update.value", (Boolean)arg1);
						sendBroadcast(intent);
					} catch(Exception ie)
					{
						
					}

					return true;
				}
			});
        }
	}
	
	/**
	 * Three cases. Billing unsupported and no valid pro profile: the whole pro category is removed
	 * from the screen. Billing unsupported but pro: only the subscription button is removed.
	 * Billing supported: the summary reads edit for pro users or join for others, and a click
	 * opens billing management.
	 */
	private void setupProSection()
	{
        PreferenceCategory proCategory = (PreferenceCategory)findPreference(getString(R.string.setting_pro_group));
        UserProfile profile = SocialScopePreferences.getInstance().getUserProfile();
		boolean proEnabled = profile != null && profile.isProValid();
		
        if(!SocialScopePreferences.isBillingSupported() && !proEnabled)
        {
        	PreferenceScreen preferenceScreen = (PreferenceScreen) findPreference(getString(R.string.setting_screen_key));
        	preferenceScreen.removePreference(proCategory);
        } else 
        {
            Preference button = findPreference(getString(R.string.setting_subscription_key));
            if(!SocialScopePreferences.isBillingSupported())
            {
            	proCategory.removePreference(button);
            } else if (button != null)
            {
            	if(proEnabled) 
            	{
            		button.setSummary(R.string.setting_subscription_summary_edit);
            	} else 
            	{
            		button.setSummary(R.string.setting_subscription_summary_join);
            	}
            	
            	button.setOnPreferenceClickListener(new OnPreferenceClickListener()
            	{
    				public boolean onPreferenceClick(Preference preference) 
    				{
    		    		if(Constant.DEBUG_MODE)Log.d(TAG, "Sending INTENT_ACTION_LOGGED_OUT");
    		    		
    		    		Intent intent = new Intent(SettingsActivity.this, BillingManageActivity.class);
    		    		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    		    		startActivity(intent);
    		    		
            			// This screen finishes after starting billing management, so leaving
            			// billing does not return here.
            			finish();
            			return true;
            		}
            	}); 	
            }
            
            CheckBoxPreference checkButton = (CheckBoxPreference) findPreference(getString(R.string.setting_app_stream_key));
            if (button != null)
            {
            	// If the app cannot show app ads, the app stream checkbox is removed. For non-pro
            	// users it is disabled but still gets the listener. For pro users it is enabled
            	// and loaded from storage, defaulting to true.
            	if(!SocialScopePreferences.isAppAdsCapable(this))
            	{
            		proCategory.removePreference(checkButton);
            	} else
            	{
            		if(!proEnabled)
            		{
            			checkButton.setEnabled(false); 
            		} else 
            		{
            			checkButton.setEnabled(true);
            			checkButton.setChecked(
        		        		SocialScopePreferences.getInstance().getBoolean(
        		        				"com.socialscope.ads.application.enabled", 
        		        				true));	
            		}
            		
            		checkButton.setOnPreferenceChangeListener(new OnPreferenceChangeListener() 
            		{
    					public boolean onPreferenceChange(Preference arg0, Object arg1) 
    					{
    						SocialScopePreferences.getInstance().setBoolean(
   	    							"com.socialscope.ads.application.enabled", 
   	    							(Boolean)arg1);
    						return true;
    					}
    				});
            	}
            }
        }
	}
	
	/**
	 * If lock screen is unsupported, its whole category is removed from the screen. Otherwise four
	 * checkboxes are bound to stored Booleans. Keep-screen-on defaults to false, and the other
	 * three default to true.
	 */
	private void setupLockScreen()
	{
        PreferenceCategory lockCategory = (PreferenceCategory)findPreference(getString(R.string.setting_lockscreen_group_key));
        
        if(!SocialScopePreferences.isLockScreenSupported())
        {
        	PreferenceScreen preferenceScreen = (PreferenceScreen) findPreference(getString(R.string.setting_screen_key));
        	preferenceScreen.removePreference(lockCategory);
        } else 
        {
            CheckBoxPreference button = (CheckBoxPreference) findPreference(getString(R.string.setting_enable_lockscreen_key));
            if(null != button)
            {
            	button.setChecked(
    		        		SocialScopePreferences.getInstance().getBoolean(
    		        				"com.socialscope.lockscreen.enabled", 
    		        				true));
            	
            	button.setOnPreferenceChangeListener(new OnPreferenceChangeListener() 
            	{
					public boolean onPreferenceChange(Preference arg0, Object arg1) 
					{
						SocialScopePreferences.getInstance().setBoolean(
            			"com.socialscope.lockscreen.enabled", 
            			(Boolean)arg1);
						return true;
					}
				});
            }
            
            CheckBoxPreference button1 = (CheckBoxPreference) findPreference(getString(R.string.setting_lockscreen_screen_on_key));
            if(null != button1)
            {
            	button1.setChecked(
    		        		SocialScopePreferences.getInstance().getBoolean(
    		        				"com.socialscope.lockscreen.keep_screen_on", 
    		        				false));
            	
            	button1.setOnPreferenceChangeListener(new OnPreferenceChangeListener() 
            	{
					public boolean onPreferenceChange(Preference arg0, Object arg1) 
					{
						SocialScopePreferences.getInstance().setBoolean(
            			"com.socialscope.lockscreen.keep_screen_on",
            			(Boolean)arg1);
						return true;
					}
				});
            }
            
            CheckBoxPreference button2 = (CheckBoxPreference) findPreference(getString(R.string.setting_lockscreen_show_status_bar_key));
            if(null != button2)
            {
            	button2.setChecked(
    		        		SocialScopePreferences.getInstance().getBoolean(
    		        				"com.socialscope.lockscreen.show_status_bar", 
    		        				true));
            	
            	button2.setOnPreferenceChangeListener(new OnPreferenceChangeListener() 
            	{
					public boolean onPreferenceChange(Preference arg0, Object arg1) 
					{
						SocialScopePreferences.getInstance().setBoolean(
            			"com.socialscope.lockscreen.show_status_bar",
            			(Boolean)arg1);
						return true;
					}
				});
            }
            
            CheckBoxPreference button3 = (CheckBoxPreference) findPreference(getString(R.string.setting_lockscreen_time_sorted_key));
            if(null != button3)
            {
            	button3.setChecked(
    		        		SocialScopePreferences.getInstance().getBoolean(
    		        				"com.socialscope.lockscreen.time_sorted", 
    		        				true));
            	
            	button3.setOnPreferenceChangeListener(new OnPreferenceChangeListener() 
            	{
					public boolean onPreferenceChange(Preference arg0, Object arg1) 
					{
						SocialScopePreferences.getInstance().setBoolean(
            			"com.socialscope.lockscreen.time_sorted",
            			(Boolean)arg1);
						return true;
					}
				});
            }
        }
	}
	
	/**
	 * The advanced category may be null. It is only used to remove the rate button, and that call
	 * is guarded.
	 */
	private void setupAdvanceSection()
	{
		PreferenceCategory advancedCategory = (PreferenceCategory)findPreference(getString(R.string.setting_advance_group_key));

        // update contacts
        Preference button = findPreference(getString(R.string.setting_update_contacts_key));
        if (null != button)
        {
	        button.setOnPreferenceClickListener(new OnPreferenceClickListener()
	        {
				public boolean onPreferenceClick(Preference preference) 
				{
					// A new sync task runs on each click. ContactUpdateCallback reports the result
					// in a dialog, but only if this activity is still alive.
					ContactServerSyncTask sync = new ContactServerSyncTask(SettingsActivity.this, new ContactUpdateCallback(SettingsActivity.this));
			    	sync.execute();
					return true; 
				}
			});
        }
        
        // contact sync
        Preference service = findPreference(getString(R.string.setting_contact_sync_key));
        if(null != service)
        {
	        service.setOnPreferenceClickListener(new OnPreferenceClickListener()
	        {
				public boolean onPreferenceClick(Preference preference) 
				{
					// A manual sync is requested by broadcast only when the stored in-progress
					// flag is false. Otherwise the user sees an in-progress dialog and no second
					// request is sent.
					if(!SocialScopePreferences.getInstance().getBoolean("PREFERENCE_CONTACT_SYNC_IN_PROGRESS", false))
					{
						Intent i = new Intent(CalbeVoApplication.INTENT_ACTION_SYNC_CONTACTS);
			            i.putExtra(CalbeVoApplication.KEY_CONTACT_MANUAL_SYNC, true);
			            SettingsActivity.this.sendBroadcast(i);
					} else
					{
					    Dialog d = NotificationUtilities.createOkDialog(SettingsActivity.this, R.string.contact_sync_in_progress, null);	            			
		            	d.show();
					}
					
					return true; 
				}
			});
        }
        
        // rate
        button = findPreference(getString(R.string.setting_rate_key));
        if (null != button)
        {
        	// Rating is offered only when some app market is installed. Otherwise the rate button
        	// is removed from the advanced category.
        	if (Utilities.isAnyMarketInstalled(this))
        	{
	        	button.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					
					public boolean onPreferenceClick(Preference preference) 
					{
						// Show the rating dialog.
						if (null == mAppirater)
						{
							mAppirater = new Appirater(SettingsActivity.this);
						}
						mAppirater.showRatingAlert();

						return true;
					}
				});
        	} else if (null != advancedCategory)
        	{
        		advancedCategory.removePreference(button);
        	}
        }
        
        // feedback
        button = findPreference(getString(R.string.setting_feedback_key));
        if (null != button)
        {
	        button.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				
				public boolean onPreferenceClick(Preference preference) 
				{
					Intent intent = new Intent(SettingsActivity.this, SendFeedbackActivity.class);
	    			startActivity(intent);
		            return true;
				}
			});
        }
        
        // about
        button = findPreference(getString(R.string.setting_about_key));
        if (null != button)
        {
        	button.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				
				public boolean onPreferenceClick(Preference preference) 
				{
					Dialog d = NotificationUtilities.createOkDialog(SettingsActivity.this, R.string.top_secret_message, null);
			        d.show();
					
		            return true;
				}
			});
        }
        
        // version
        button = findPreference(getString(R.string.setting_version_key));
        if (null != button)
        {
        	// The summary is the current version, e.g. "2.1". In debug mode it becomes "2.1
        	// Development Mode" followed by lines for the app and web domains.
        	StringBuffer sb = new StringBuffer();
        	sb.append(((CalbeVoApplication)getApplicationContext()).getCurrentVersion());
        	
        	if (Constant.DEBUG_MODE)
        	{
        		sb.append(" ");
        		sb.append("Development Mode");
        		
        		sb.append("\n");
        		sb.append("App Domain: ");
        		sb.append(Constant.ss_domain);
        		
        		sb.append("\n");
        		sb.append("Web Domain: ");
        		sb.append(Constant.ss_web_domain);
        	}
        	
        	button.setSummary(sb.toString());
        }
		
		
		// log out
        button = findPreference(getString(R.string.setting_logout_key));
        if (null != button)
        {
	        button.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				
				public boolean onPreferenceClick(Preference preference) 
				{	    		
		    		// The logged-out broadcast also reaches this activity's own receiver, which
		    		// unregisters and finishes. The login screen is then opened with
		    		// FLAG_ACTIVITY_CLEAR_TOP, and finish() closes this screen either way.
		    		if(Constant.DEBUG_MODE){Log.d(TAG, "Sending INTENT_ACTION_LOGGED_OUT");}
		    		sendBroadcast(new Intent(CalbeVoApplication.INTENT_ACTION_LOGGED_OUT));
		    		
		    		Intent intent = new Intent(SettingsActivity.this, LoginOptionsActivity.class);
		    		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    		startActivity(intent);
		    		
		    		finish();
		    		
					return true;
				}
			});
        }
	}
	
	/**
	 * The receiver may already be unregistered by the logout path. Unregistering twice throws, so
	 * the exception is swallowed here.
	 */
	public void onDestroy()
	{
		if (null != broadcast_reciever)
		{
			try
			{
				broadcast_reciever.unregister();
			} catch (Exception e){}
		}
		
		super.onDestroy();
	}
	
	/**
	 * Static listener holding the activity and tone key it was built with. A click closes the list
	 * preference's own dialog, then starts the system ringtone picker for notification sounds. The
	 * stored tone URI is preselected, or none when nothing is stored. Starting it on the held
	 * activity sends the result to onActivityResult with CHOOSE_RINGTONE.
	 */
	private static class ChooseNotificationRingtone implements OnPreferenceClickListener
	{
		private Activity context = null;
		private String ringtone_key = null;
		
		public ChooseNotificationRingtone(Activity _context, String _ringtone_key) {
			context = _context;
			ringtone_key = _ringtone_key;
		}

		public boolean onPreferenceClick(Preference preference) 
		{
			//
			// Dismiss the dialog as this is a dummy
			// Preference
			//
			if (preference instanceof ListPreference)
			{
				((ListPreference)preference).getDialog().dismiss();
			}
			
			//
			// Get the current ringtone.
			//
			String current = SocialScopePreferences.getInstance().getString(ringtone_key, null);

			//
			// Launch the intent.
			//
			Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
	        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
	        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Select Tone");
	        if (!TextUtils.isEmpty(current))
	        {
	        	 intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,Uri.parse(current));
	        } else
	        {
	        	 intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,(Uri) null);
	        }
	        
			context.startActivityForResult(intent, CHOOSE_RINGTONE);

			return true;
		}

	}
	
	/**
	 * Only a successful result with CHOOSE_RINGTONE is handled. A null picked URI, which the
	 * picker returns for silent, stores null as the tone. The new tone, or null, is then broadcast
	 * as a tone update. Any exception, such as a null data intent, is logged and nothing is
	 * broadcast.
	 */
	@Override
	protected void onActivityResult(int requestCode,int resultCode, Intent data)
	{
		if( resultCode == RESULT_OK )
		{
		    if( requestCode == CHOOSE_RINGTONE)
		    {
		    	String ringTonePath = null;
		    	try
		    	{
		    		Uri uri = (Uri) data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
		    		if (null != uri)
		    		{
		    			ringTonePath = uri.toString();
		    		}
		    		SocialScopePreferences.getInstance().setString(ringtone_key, ringTonePath);
		    		
		    		Intent service_intent = new Intent(CalbeVoApplication.INTENT_ACTION_NOTIFICATION_UPDATE_SETTING);
					service_intent.putExtra("com.calbevo.lib.service.notif.update.key", PokeService.notification_update.tone.toString());
					service_intent.putExtra("com.calbevo.lib.service.notif.update.value", ringTonePath);
					sendBroadcast(service_intent);
		    	} catch (Exception ie) 
		    	{
		    		Log.e(TAG, "onActivityResult", ie);
		    	}
		    }
		}
	} 
	
    /**
     * Inner, not static, so it can finish this activity. Only the logged-out action makes it act:
     * it unregisters itself and closes the screen.
     */
    protected class UserStatusBroadcastReceiver extends BroadcastReceiver
    {
    	@Override
		public void onReceive(Context context, Intent intent) 
		{
			if(CalbeVoApplication.INTENT_ACTION_LOGGED_OUT.equals(intent.getAction()))
			{
				unregister();
				SettingsActivity.this.finish();
			}
		}
		
		public void unregister()
		{
			SettingsActivity.this.unregisterReceiver(this);
		}
		
		/**
		 * Registration errors are logged and not rethrown, so onCreate goes on without the logout
		 * listener.
		 */
		public void register()
		{
			try
			{
				IntentFilter intentFilter = new IntentFilter();
			    intentFilter.addAction(CalbeVoApplication.INTENT_ACTION_LOGGED_OUT);

			    SettingsActivity.this.registerReceiver(this, intentFilter);
			} catch (Exception ie){Log.e(SettingsActivity.TAG, "register error: ", ie);}
		}
    }
    
	/**
	 * Holds the activity weakly, so a slow sync does not keep a closed screen in memory. After the
	 * base callback runs, a dialog is shown only if the activity still exists and is not
	 * finishing. It shows the success string when success is true, and the error's message
	 * otherwise.
	 */
	private static class ContactUpdateCallback extends UpdateFunctionsUtilities.UpdateFunctionsCallback
	{
		private Reference<Activity> context = null;

		public ContactUpdateCallback(Activity _context) 
		{
			context = new WeakReference<Activity>(_context);
		}

		public void execute(Boolean success, Response.SocialScopeError error) 
		{
			super.execute(success, error);
			
			if ((null != context) && (null != context.get()) && !context.get().isFinishing())
			{
				CharSequence message = null;
				
				if (success)
				{
					message = context.get().getString(R.string.update_contact_success);
				} else 
				{
					message = error.getMessage();
				}
				
			    Dialog d = NotificationUtilities.createOkDialog(context.get(), message, null);	            			
            	d.show();
			}
		}		
	}
}
