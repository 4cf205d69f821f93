/*
 * Serves as the base preference screen for one linked social account. onCreate looks up the
 * AccountProfile from two intent extras, a network byte and a user id. If no profile is found it
 * only shows a dialog that finishes the activity; otherwise it sets the layout, back gesture and
 * nav icon, and registers a receiver that finishes the screen on a logout broadcast. Subclasses
 * inflate their XML and then call setupStreams and setupSignOut. Stream checkboxes route through
 * subscribeStream and unsubscribeStream, which change the stored UserProfile, while account-option
 * edits made on profile are saved in onPause.
 */
package com.calbevo.lib.activity.profile;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.gesture.GestureOverlayView;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.calbevo.lib.CalbeVoApplication;
import com.calbevo.lib.Constant;
import com.calbevo.lib.R;
import com.calbevo.lib.activity.async.NetworkSignOutTask;
import com.calbevo.lib.enumerations.NetworkStream;
import com.calbevo.lib.enumerations.NetworkType;
import com.calbevo.lib.listener.BackGestureListener;
import com.calbevo.lib.util.NotificationUtilities;
import com.calbevo.lib.util.SocialScopePreferences;
import com.calbevo.lib.util.updates.UpdateFunctionsUtilities;
import com.calbevo.lib.vo.NetworkStreamInstance;
import com.calbevo.lib.vo.profile.AccountProfile;
import com.calbevo.lib.vo.user.UserProfile;
import com.calbevo.lib.web.request.Response;

import java.util.List;

public class ProfileActivity extends PreferenceActivity
{
	/**
	 * constants for intent
	 */
	public static final String USER_PROFILE_UID = "ProfileActivity.profile.user";
	/**
	 * Extra key for the network id, read as a byte; both extras must be present.
	 */
	public static final String USER_PROFILE_NETWORK = "ProfileActivity.profile.network";

	/**
	 * Used for debugging
	 */
	public static final String TAG = ProfileActivity.class.getSimpleName();

	/**
	 * Shared with subclasses; it stays null when the lookup fails and is set back to null after a
	 * successful sign-out.
	 */
	protected AccountProfile profile = null;
	protected boolean customTitleSupported = false;

	/**
	 * Set only on the path where a profile was found, so onDestroy null-checks it.
	 */
	private UserStatusBroadcastReceiver broadcast_reciever = null;
	protected CalbeVoApplication ss = null;
	private BackGestureListener mBackGestureListener = null;

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The cast requires the application class to be CalbeVoApplication.
		this.ss = ((CalbeVoApplication)getApplicationContext());
		
		Bundle extras = this.getIntent().getExtras();
		// If either extra is missing, profile stays null and the error dialog path runs.
		if(extras!=null && extras.containsKey(USER_PROFILE_UID) && extras.containsKey(USER_PROFILE_NETWORK))
		{
			byte network = extras.getByte(USER_PROFILE_NETWORK);
			String uid = extras.getString(USER_PROFILE_UID);
			profile = SocialScopePreferences.getInstance().getFilter(network, uid);
		}

		// raise error and finish the activity if no profile is found
		if(profile==null)
		{
			// On this path no layout, gesture or receiver is set up; pressing OK dismisses the
			// dialog and finishes the activity.
			Dialog d = NotificationUtilities.createOkDialog(this,getString(R.string.fail_to_retrieve_profile),
					new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog,int item)
						{
							dialog.dismiss();
							ProfileActivity.this.finish();
						}
					});
			d.show();
		}
		else
		{
			// The layout must provide gesture_overlay, which, unlike the nav views, is used
			// without a null check.
			setContentView(R.layout.settings_screen);
			
			// bind the back gesture
			GestureOverlayView gestureLayer = (GestureOverlayView) this.findViewById(R.id.gesture_overlay);
			mBackGestureListener = new BackGestureListener(this,gestureLayer);
			gestureLayer.addOnGesturePerformedListener(mBackGestureListener);
			
			View nav_arrow = this.findViewById(R.id.ss_nav_arrow);
			if(nav_arrow!=null)
			{
				nav_arrow.setVisibility(View.VISIBLE);
			}
			
			ImageView nav_icon = (ImageView) this.findViewById(R.id.ss_nav_icon);
			if(nav_icon!=null)
			{
				nav_icon.setVisibility(View.VISIBLE);
				nav_icon.setImageResource(R.drawable.ic_actionbar_settings);
				nav_icon.setOnClickListener(
						new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								// The nav icon acts as a back button.
								ProfileActivity.this.onBackPressed();
							}
						});
			}

			// broadcast receiver
			this.broadcast_reciever = new UserStatusBroadcastReceiver();
			// Registered here, on the success path only, and unregistered in onDestroy or when the
			// logout broadcast arrives.
			this.broadcast_reciever.register();
		}
	}
	
	@Override
	public void onLowMemory()
	{
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		// All account profiles are saved on every pause, so toggles changed by subclasses are kept
		// when the user leaves; any save failure is ignored.
		try
		{ SocialScopePreferences.getInstance().saveAccountProfiles(); }
		catch(Exception e) {  }
	}
	
	/**
	 * * <pre>
	 * Helper method to perform the unsubscribe stream function
	 * </pre>
	 * @param streamId  	the id of the stream
	 * @param param  		the parameter associated with the stream
	 */
	public void unsubscribeStream(final int streamId, String param)
	{	
		// Nothing happens unless there is an application, a connection with credentials and a
		// stored user profile.
		if(this.ss != null)
		{
			if (this.ss.getConnection() != null && this.ss.getConnection().hasCredentials())
			{
				UserProfile uProfile = SocialScopePreferences.getInstance().getUserProfile();
				if (uProfile != null)
				{
					// find and remove params
					NetworkStreamInstance stream = uProfile.removeStream(streamId,param);
					// update user profile persistence
					try
					{ SocialScopePreferences.getInstance().updateUserProfile(uProfile); }
					catch(Exception ie) {}

					// The server is asked to unsubscribe only if a matching stream existed
					// locally.
					if(stream!=null)
					{
						UpdateFunctionsUtilities.UpdateFunctionsCallback callback =
							new UpdateFunctionsUtilities.UpdateFunctionsCallback()
							{
								public void execute()
								{
									execute(true,null,false);
								}
								public void execute(Boolean success,Response.SocialScopeError error)
								{
									execute(success, error, true);
								}
								public void execute(Boolean success,Response.SocialScopeError error,boolean UpdateFromServer)
								{
								}
							};
							UpdateFunctionsUtilities.unsubscribeStream(this,streamId,param,null);
					}
				}
			}
		}
	}
	
	/**
	 * * <pre>
	 * Helper method to perform the subscribe stream function
	 * </pre>
	 * @param streamId  	the id of the stream
	 * @param param  		the parameter associated with the stream
	 */
	public void subscribeStream(final int streamId, final String param)
	{
		// Subscribing also requires a connection with credentials and a stored user profile.
		if(ss.getConnection()!=null && ss.getConnection().hasCredentials())
		{
			// get user profile
			final UserProfile uProfile = SocialScopePreferences.getInstance().getUserProfile();
			
			if (uProfile != null)
			{
				UpdateFunctionsUtilities.UpdateFunctionsCallback subscribeCallback =
					new UpdateFunctionsUtilities.UpdateFunctionsCallback()
					{
						public void execute()
						{
							// The no-argument and two-argument forms forward to the three-argument
							// one, which defaults success to true and UpdateFromServer to true
							// when called with two arguments.
							execute(true,null,false);
						}
						public void execute(Boolean success,Response.SocialScopeError error)
						{
							execute(success, error, true);
						}
						public void execute(Boolean success,Response.SocialScopeError error,boolean UpdateFromServer)
						{
							// Unlike unsubscribe, the local profile gains the stream only after
							// the server reports success.
							if (success)
							{
								// instantiate a new stream
								NetworkStreamInstance newStream = new NetworkStreamInstance(streamId,param);
							
								// add the stream params to the current user profile
								uProfile.addStream(newStream);
								
								// save user profile
								try
								{ SocialScopePreferences.getInstance().updateUserProfile(uProfile); }
								catch(Exception ie) {}
							}
						}
					};
				
				UpdateFunctionsUtilities.subscribeStream(this,streamId,param,subscribeCallback);
			}
		}
	}
	
	/**
	 * Generic stream setup
	 * Look for the corresponding stream category, and update it with the current settings for the user
	 * to perform the subscription / un-subscription 
	 * @param network
	 */
	protected void setupStreams(byte network)
	{
		// Both the streams category and the network must exist, or the screen keeps whatever the
		// XML defined.
		PreferenceCategory streamsCategory=(PreferenceCategory) this.findPreference( getString(R.string.setting_network_streams_key) );
		NetworkType netType = SocialScopePreferences.getInstance().getNetwork(network);
		
		if(streamsCategory != null && netType!=null)
		{
			// clear all
			streamsCategory.removeAll();
			List<NetworkStream> networkStreams = netType.getSupportedNetworkStreamList();
			
			for(NetworkStream networkStream : networkStreams)
			{
				// make sure this stream requires an account to be logged in and, in a lock screen app, is not of type 4 or 5
				if(networkStream.isAccountRequired() && (!Constant.IsLockScreenApp() || (networkStream.getType()!=4 && networkStream.getType()!=5)))
				{
					// A stream counts as subscribed when the user profile holds it with an empty
					// param, the same param the listener sends.
					boolean isSubscribed = false;
					UserProfile userProfile = SocialScopePreferences.getInstance().getUserProfile();
					NetworkStreamInstance streamProfile = userProfile!=null ? userProfile.getStream(networkStream.getId(),"") : null;
					
					if(streamProfile!=null)
					{
						isSubscribed=true;
					}
					
					CheckBoxPreference streamPreference = new CheckBoxPreference(this);
					// The stream id becomes the key, and the shared listener parses it back.
					streamPreference.setKey(String.valueOf(networkStream.getId()));
					streamPreference.setTitle(networkStream.getName());
					streamPreference.setChecked(isSubscribed);
					streamPreference.setOnPreferenceChangeListener(this.onStreamPreferenceChangeListener);
					
					streamsCategory.addPreference(streamPreference);
				}
			}
		}
	}
	
	/**
	 * Used by the stream perference
	 */
	protected final Preference.OnPreferenceChangeListener onStreamPreferenceChangeListener = new Preference.OnPreferenceChangeListener()
	{
		
		/**
		 * Subscribe/Un-subscribe the streams
		 * @param preference
		 * @param newValue
		 */
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue)
		{
			if(newValue instanceof Boolean)
			{
				boolean isSubscribed = (Boolean) newValue;
				int streamId=-1;
				// A key that is not a number leaves -1; for example, the key "12" gives 12, while
				// ids of 0 or less are ignored.
				try { streamId = Integer.parseInt(preference.getKey());}catch(Exception e){}

				if(streamId > 0)
				{
					if(isSubscribed)
					{
						ProfileActivity.this.subscribeStream(streamId, "");
					}
					else
					{
						ProfileActivity.this.unsubscribeStream(streamId, "");
					}
				}
			}
			// Always true, so the checkbox shows the new state at once, before any server reply.
			return true;
		}
	};
	
	
	/**
	 * Generic sign out setup
	 * Look for the sign out preference and bind it to the sign out options
	 */
	protected void setupSignOut()
	{
		// Choosing item 0 starts the sign-out task; every item dismisses the dialog.
		final CharSequence[] network_sign_out_options = this.getResources().getStringArray(R.array.network_sign_out_options);
		
		final Preference signout = (Preference) this.findPreference( getString(R.string.setting_sign_out_key) );
		
		if(signout!=null)
		{
			signout.setOnPreferenceClickListener(
					new Preference.OnPreferenceClickListener()
					{
						public boolean onPreferenceClick(Preference preference)
						{
							// The dialog title is the profile's network.
							Dialog d = NotificationUtilities.createListChoiceDialog
									   (
											ProfileActivity.this,
											ProfileActivity.this.profile.getNetwork(),
											network_sign_out_options,
											new DialogInterface.OnClickListener()
											{
												public void onClick(DialogInterface dialog,int item)
												{
													if(item==0)
													{
														new NetworkSignOutTask
														(
															ProfileActivity.this,
															ProfileActivity.this.profile,
															new NetworkSignOutTask.SignOutCallback()
															{
																public void execute(Boolean success,Response.SocialScopeError error)
																{
																	CharSequence message;
																	DialogInterface.OnClickListener listener = null;
																	
																	// A successful sign-out shows the success text with
																	// a listener that finishes the activity. A failure
																	// shows the server's message if it is non-empty and
																	// otherwise the generic failure text, with a null
																	// listener.
																	if(success)
																	{
																		message=ProfileActivity.this.getResources().getString(R.string.account_removal_success);
																		listener = new DialogInterface.OnClickListener()
																		{
																			public void onClick(DialogInterface dialog,int item)
																			{
																				dialog.dismiss();
																				ProfileActivity.this.finish();
																			}
																		};
																	}
																	else if(error!=null && !TextUtils.isEmpty(error.getMessage()))
																	{
																		message=error.getMessage();
																	}
																	else
																	{
																		message=ProfileActivity.this.getResources().getString(R.string.account_removal_unsuccessful);
																	}

																	Dialog d = NotificationUtilities.createOkDialog(
																			ProfileActivity.this,
																	  		message,
																	  		listener);
															  		
															  		d.show();
															  		
																	// On success, the account and its filter are removed
																	// from storage after the dialog is shown; errors are
																	// only logged.
																	if(success)
																	{
																		try
														  				{
																			SocialScopePreferences.getInstance().removeAccount(
															  		   				ProfileActivity.this.profile.getNetworkId(),
															  		   				ProfileActivity.this.profile.getUserId());
																			// remove filter
																			SocialScopePreferences.getInstance().removeFilter(
																					ProfileActivity.this.profile);
																			// profile is cleared here, and the activity finishes
																			// when the user confirms the dialog.
																			ProfileActivity.this.profile=null;
														  				}
														  				catch(Exception ie)
														  				{
														  					Log.d(ProfileActivity.TAG,"NetworkSignOutTask ",ie);
														  				}
																	}
															}
														}).execute();
													}
													// This runs right after the task is started, for
													// every choice, including one that does not sign
													// out.
													dialog.dismiss();
												}
											});
									d.show();
							return true;
						}
					});
		}
	}

	@Override
	public void onDestroy()
	{
		// The receiver may already have unregistered itself in onReceive, and unregisterReceiver
		// then throws; the try ignores that.
		if(this.broadcast_reciever!=null)
		{
			try { this.broadcast_reciever.unregister(); }
			catch(Exception ie){}
		}
		super.onDestroy();
	}
	
	/**
	 * CLASS
	 * Defines the broadcast receiver for this activity
	 */
	protected class UserStatusBroadcastReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context,Intent intent)
		{
			// Only the logout action acts; any other intent is ignored.
			if(CalbeVoApplication.INTENT_ACTION_LOGGED_OUT
			   .equals(intent.getAction()))
			{
				// The receiver unregisters before finishing, so later broadcasts do not reach a
				// finishing activity.
				this.unregister();
				ProfileActivity.this.finish();
			}
		}

		public void unregister()
		{
			ProfileActivity.this.unregisterReceiver(this);
		}

		public void register()
		{
			try
			{
				IntentFilter intentFilter = new IntentFilter();
				intentFilter.addAction(CalbeVoApplication.INTENT_ACTION_LOGGED_OUT);
				// If registration throws, the error is logged and the field stays set, so
				// onDestroy's unregister may throw and is caught there.
				ProfileActivity.this.registerReceiver(this,intentFilter);
			}
			catch(Exception ie)
			{
				Log.e(ProfileActivity.TAG,"register error: ",ie);
			}
		}
	}

}
