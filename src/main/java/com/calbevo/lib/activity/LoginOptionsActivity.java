/*
 * Presents the sign-in choices screen: a Facebook login button, a sign-in button that opens
 * LoginActivity, a join button that checks invite status before opening RegistrationActivity, and
 * an invite-request link. onCreate takes the launch target and invite flag from saved state or
 * intent extras, then either shows an unauthorized-version dialog or forwards straight to
 * LoginActivity when stored credentials exist. A broadcast receiver, registered in onCreate and
 * unregistered in onDestroy, starts FBLoginTask when a Facebook login broadcast arrives with a
 * valid session, and finishes the screen on a general logged-in broadcast. FBLoginTask sends the
 * token to the server, branches on the returned account status, and reports failures through
 * dialogs; isLoginIn and the static fbLoginTask are shared by the receiver, the task, the progress
 * dialog and saved state.
 */
package com.calbevo.lib.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.calbevo.lib.CalbeVoApplication;
import com.calbevo.lib.Constant;
import com.calbevo.lib.SocialScopeFragmentActivity;
import com.calbevo.lib.R;
import com.calbevo.lib.activity.async.CheckInviteEnabledTask;
import com.calbevo.lib.enumerations.NetworkType;
import com.calbevo.lib.exception.CredentialsException;
import com.calbevo.lib.facebook.CalbeVoFacebook;
import com.calbevo.lib.facebook.LoginButton;
import com.calbevo.lib.util.NotificationUtilities;
import com.calbevo.lib.util.SSNotificationManager;
import com.calbevo.lib.util.SendFeedbackActivity;
import com.calbevo.lib.util.SocialScopePreferences;
import com.calbevo.lib.util.Utilities;
import com.calbevo.lib.util.updates.UpdateFunctionsUtilities;
import com.calbevo.lib.vo.profile.AccountProfile;
import com.calbevo.lib.vo.user.UserProfile;
import com.calbevo.lib.web.request.Arg;
import com.calbevo.lib.web.request.Request;
import com.calbevo.lib.web.request.RequestURI;
import com.calbevo.lib.web.request.Response;
import com.calbevo.lib.web.request.Response.SocialScopeError;
import com.calbevo.lib.web.xml.handler.US_FBUserSignInParserHelper.AccountStatus;
import com.google.android.apps.analytics.easytracking.TrackedActivity;

import java.util.List;

public class LoginOptionsActivity extends TrackedActivity {
	
    public static final String TAG = LoginOptionsActivity.class.getSimpleName();
    /**
     * Launch target handed on to LoginActivity under KEY_SUCCESS_ACTIVITY; holds
     * MAIN_SCREEN_ACTIVITY unless the intent or saved state supplies another value such as
     * LOCK_MAIN_SCREEN_ACTIVITY.
     */
    private int mLaunchActivity = MAIN_SCREEN_ACTIVITY;
    /**
     * Error text for a missing token, loaded on first need and then reused by later failed
     * attempts.
     */
    private String missing_content = null;
    /**
     * True while a Facebook sign-in runs; set by the receiver and onPreExecute, cleared by
     * onCancelled and by cancelling the progress dialog, and saved so a recreated screen can
     * restart the task and a second broadcast does not start another one.
     */
    private boolean isLoginIn = false;
    private static final int LOGIN_DIALOG = 1;
    private static final boolean verbose_log = false;
    
    /**
     * Intent-extra and saved-state key for invite_enabled, which defaults to true when absent.
     */
    public static String KEY_INVITE_ENABLED = "com.calbevo.lib.activity.register.invite.enabled";
    /**
     * Key for mLaunchActivity, used in incoming extras, saved state and the intents sent to
     * LoginActivity.
     */
    public static String KEY_SUCCESS_ACTIVITY = "com.calbevo.lib.activity.login.success";
    public static final int MAIN_SCREEN_ACTIVITY = 1;
    public static final int LOCK_MAIN_SCREEN_ACTIVITY = 2;

    /**
     * Saved-state keys written by onSaveInstanceState and read back in onCreate.
     */
    private static final String KEY_VERSION_DISMISSED = "com.calbevo.login.version_dismissed";
    private static final String KEY_USERNAME = "com.calbevo.login.username";
    private static final String KEY_PASSWORD = "com.calbevo.login.password";
    private static final String KEY_IN_PROGRESS = "com.calbevo.login.inprogress";
    
    private View signIn;
    /**
     * Set once the user answers a version dialog; saved so recreating the screen does not show the
     * dialog again.
     */
    private boolean version_dismissed = false;
    /**
     * Decides whether the invite-request view is shown; starts true and can be turned off by the
     * extra or by the install-source checks.
     */
    boolean invite_enabled = true;
    private UserStatusBroadcastReceiver broadcast_reciever = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Constant.LAYOUT_LOGIN_OPTIONS);
        
        // Saved state is read in preference to the intent, so a value settled at first launch,
        // install-source override included, survives recreation without the checks running again.
        if(savedInstanceState != null) {
        	invite_enabled = savedInstanceState.getBoolean(KEY_INVITE_ENABLED, true);
        	mLaunchActivity = savedInstanceState.getInt(KEY_SUCCESS_ACTIVITY, MAIN_SCREEN_ACTIVITY);
        } else {
        	if(getIntent().getExtras() != null) {
        		invite_enabled = getIntent().getExtras().getBoolean(KEY_INVITE_ENABLED, true);
        		mLaunchActivity = getIntent().getExtras().getInt(KEY_SUCCESS_ACTIVITY, MAIN_SCREEN_ACTIVITY);
        		// Whatever the extra said, the invite button stays on only when
        		// wasInstalledByAmazonMarket is false and wasInstalledByGoogleMarket is true;
        		// either check can turn it off.
        		if(Utilities.wasInstalledByAmazonMarket(this)) {
        			invite_enabled = false;
        		} else if(!Utilities.wasInstalledByGoogleMarket(this)) {
        			invite_enabled = false;
        		}
        	} else {
        		// Same install-source checks when the intent carries no extras, so invite_enabled
        		// starts from its default true.
        		if(Utilities.wasInstalledByAmazonMarket(this)) {
        			invite_enabled = false;
        		} else if(!Utilities.wasInstalledByGoogleMarket(this)) {
        			invite_enabled = false;
        		}
        	}
        }
        
        // In debug mode the info view shows both domains, e.g. "Dev Mode App[a] Web[b]"; the null
        // check allows layouts without that view.
        if(Constant.DEBUG_MODE) {
	        StringBuffer sb = new StringBuffer();
	        sb.append("Dev Mode");
	        sb.append(" ");
	        sb.append("App[");
	        sb.append(Constant.ss_domain);
	        sb.append("] ");
	        sb.append("Web[");
	        sb.append(Constant.ss_web_domain);
	        sb.append("]");
	       
	        TextView info_view = (TextView) findViewById(R.id.info);
	        if(info_view != null) {
	        	info_view.setVisibility(View.VISIBLE);
	        	info_view.setText(sb.toString());
	        }
        }
        
        // Must run after invite_enabled is settled above, since it hides or wires the invite view
        // from that flag.
        displayInviteButton();
        
        // version_dismissed and isLoginIn are restored here because the version check and the task
        // restart below read them; a missing key keeps isLoginIn at its current false.
        if(savedInstanceState != null) {
        	version_dismissed = savedInstanceState.getBoolean(KEY_VERSION_DISMISSED, false);
        	isLoginIn = savedInstanceState.getBoolean(KEY_IN_PROGRESS, isLoginIn);
        }

        Bundle extras = getIntent().getExtras();
        
        // An unauthorized-version extra shows a dialog instead of auto-forwarding to
        // LoginActivity, unless this screen already recorded a dismissal.
        if(extras != null && extras.getBoolean(CalbeVoApplication.KEY_UNAUTHORIZED_VERSION, false) && !version_dismissed) {

        	// The version notification is cancelled because the dialog now carries the same
        	// message.
        	SSNotificationManager.getInstance().cancelVersionNotification();
        	
        	Dialog d;
        	// A non-empty available version means an update exists, so the dialog offers a
        	// download; otherwise it offers OK or a request for access.
        	if(!TextUtils.isEmpty(extras.getString(CalbeVoApplication.KEY_VERSION_AVAILABLE))) {
            	
        		final String user = extras.getString(CalbeVoApplication.KEY_UNAUTHORIZED_VERSION_USER);
            	
            	DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int id) {
    					
    					if(dialog != null) {
    						dialog.dismiss();
    					}
    					
    					// Only the positive button opens the browser, at a download URL built for
    					// the user named in the extra.
    					if(id == DialogInterface.BUTTON_POSITIVE) {
    						
    						CharSequence url = Utilities.generateDownloadUrl(LoginOptionsActivity.this, user);
    						Intent i = new Intent(Intent.ACTION_VIEW);
    						i.setData(Uri.parse(url.toString()));
    						startActivity(i);
    					}
    					version_dismissed = true;
    					// Removing the extra keeps a later onCreate on the same intent from
    					// showing the dialog again.
    					getIntent().removeExtra(CalbeVoApplication.KEY_UNAUTHORIZED_VERSION);	
    				}
    			};
            	
    			d = NotificationUtilities.createAlertDialog(this, this.getString(R.string.version_update_force_message), this.getString(R.string.button_label_download), this.getString(R.string.button_label_dismiss), listener);
    			    			
        	} else {
        		
        		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int id) {
    					
    					version_dismissed = true;
    					
    					// In this dialog the negative button is the request-access one, which
    					// opens the signup page in the browser.
    					if(id == DialogInterface.BUTTON_NEGATIVE) {
    						
    						CharSequence url = "http://www.appportal.example/signup?r=inapp";
    						Intent i = new Intent(Intent.ACTION_VIEW);
    						i.setData(Uri.parse(url.toString()));
    						startActivity(i);
    					}
    					
    				}
    			};
            	
    			d = NotificationUtilities.createAlertDialog(this, this.getString(R.string.error_unauthorized_version_upgrade), this.getString(android.R.string.ok), this.getString(R.string.button_request_access), listener);
    			    			
    			// Here the extra is removed as soon as the dialog is built rather than when a
    			// button is pressed.
    			getIntent().removeExtra(CalbeVoApplication.KEY_UNAUTHORIZED_VERSION);
        	}
        	
        	d.show();
        } else {
	        // A stored username and password together mean an earlier login, so the screen
	        // forwards straight to LoginActivity; CLEAR_TOP closes any activities above an
	        // existing LoginActivity in the task.
	        String username = SocialScopePreferences.getInstance(). getString("PREFERENCE_username", "");
	        String password = SocialScopePreferences.getInstance().getCredentialsPassword();
	        
	        // fbLoginTask is static, so a Facebook sign-in started before the activity was
	        // recreated is still running. When isLoginIn was restored as true, that task is
	        // cancelled and started again for this instance, which shows the progress dialog,
	        // and LoginActivity is not opened on top of it.
	        if(isLoginIn && fbLoginTask != null) {
	        	fbLoginTask.cancel(true);
	        	fbLoginTask = new FBLoginTask();
	        	fbLoginTask.execute();
	        } else {
		        if(!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
		            Intent intent = new Intent(this, LoginActivity.class);
		            intent.putExtra(KEY_SUCCESS_ACTIVITY, mLaunchActivity);
		            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		            startActivity(intent);
		        }
	        }
        }
        
        LoginButton fbLogin = (LoginButton) findViewById(R.id.facebook_login);
        // Binds the Facebook button to this activity, the shared Facebook instance and its
        // permission list; the authorization result comes back through onActivityResult.
        fbLogin.init(LoginOptionsActivity.this, CalbeVoFacebook.getInstance().getFBInstance(), CalbeVoFacebook.getInstance().getPermissionsList());
        
        View join = findViewById(R.id.JoinButton);
        // Join first asks the server whether invites are enabled; see CreateAccountListener.
        join.setOnClickListener(new CreateAccountListener(this));
        
        signIn = findViewById(R.id.SignInButton);
        signIn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				signInClick();
			}
        	
        });
        
        // Opens the signup page in the browser when the request-invite view is tapped.
        View request_invite = findViewById(R.id.request_invite);
        request_invite.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Intent intent = new Intent(
			            Intent.ACTION_VIEW, 
			            Uri.parse("http://www.appportal.example/signup?r=inapp"));
			    startActivity(intent);
			
			}
        	
        });
        
        // Registered once the views are set up; unregistered in onDestroy or when a logged-in
        // broadcast arrives.
        broadcast_reciever = new UserStatusBroadcastReceiver();
        broadcast_reciever.register();
        
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	Log.d(TAG, "In onActivityResult...");
    	// Passes the result to the shared Facebook instance so it can complete authorization;
    	// sign-in itself starts only when the receiver gets INTENT_ACTION_FB_LOGGED_IN.
    	CalbeVoFacebook.getInstance().getFBInstance().authorizeCallback(requestCode, resultCode, data);
    }
    
    private void signInClick() {
    	
    	// Same intent as the auto-forward path in onCreate, carrying the launch target.
    	Intent intent = new Intent(this, LoginActivity.class);
		intent.putExtra(KEY_SUCCESS_ACTIVITY, mLaunchActivity);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	
    	startActivity(intent);
    }

    @Override
	protected void onStop() {
		super.onStop();
	}
    
    @Override
	public void onDestroy() {
    	// The receiver may already have unregistered itself after a logged-in broadcast, so
    	// failures here are swallowed.
    	if(broadcast_reciever != null) {
    		try {
    			broadcast_reciever.unregister();
    		} catch(Exception _e) {
    		}
    	}
    	super.onDestroy();
	}

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    	super.onRestoreInstanceState(savedInstanceState);
    }

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Saves the four values that onCreate reads back from savedInstanceState.
		outState.putBoolean(KEY_VERSION_DISMISSED, version_dismissed);
		outState.putBoolean(KEY_IN_PROGRESS, isLoginIn);
		outState.putBoolean(KEY_INVITE_ENABLED, invite_enabled);
		outState.putInt(KEY_SUCCESS_ACTIVITY, mLaunchActivity);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onLowMemory() {
		
	}
	
	/**
	 * Hides the request-invite view when invites are disabled, and otherwise wires it to open the
	 * signup page; the null checks allow layouts without the view.
	 */
	private void displayInviteButton() {
		View v = findViewById(R.id.request_invite);
		
		v = findViewById(R.id.request_invite);
		if(v != null) {
			if(invite_enabled) {
				v.setOnClickListener(new View.OnClickListener() {
					public void onClick(View vi) {
						Intent intent = new Intent(
					            Intent.ACTION_VIEW, 
					            Uri.parse("http://www.appportal.example/signup?r=inapp"));
					    startActivity(intent);
					}
				});
			} else {
				v.setVisibility(View.GONE);
			}
		}
	
		v = findViewById(R.id.request_invite);
		if(v != null && !invite_enabled) {
			v.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Static so it outlives activity recreation; onCreate uses it to restart a sign-in that was
	 * running when the screen was rebuilt.
	 */
	private static FBLoginTask fbLoginTask = null;
    
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case LOGIN_DIALOG:
				dialog = new ProgressDialog(this);
				((ProgressDialog)dialog).setMessage(getString(R.string.lbl_loading_login));
				((ProgressDialog)dialog).setIndeterminate(true);
				// The back key can cancel the sign-in, but a tap outside the dialog does not.
				dialog.setCancelable(true);
				dialog.setCanceledOnTouchOutside(false);	
				dialog.setOnCancelListener(new Dialog.OnCancelListener() {
	    			public void onCancel(DialogInterface dialog) {
	    		        // Dismiss the dialog
	    				if(dialog != null) {
	    					// removeDialog rather than dismiss, so the managed dialog is dropped
	    					// and not restored later.
	    					removeDialog(LOGIN_DIALOG);
	    				}
	    				try {
		    				if(fbLoginTask != null) {
		    					// Cancelling makes the task finish through onCancelled instead of
		    					// onPostExecute, and doInBackground checks isCancelled after the
		    					// server replies.
		    					fbLoginTask.cancel(true);
		    				}
		    				isLoginIn = false;
	    				} catch(Exception _e) {
	    				}
	    			}
	    		});
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		 }
		return dialog; 
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The only menu item; its id is SEND_FEEDBACK from SocialScopeFragmentActivity so
		// onOptionsItemSelected can match it.
		menu.add(Menu.NONE, SocialScopeFragmentActivity.SEND_FEEDBACK, Menu.NONE, R.string.menu_send_feedback);
        
		return true;
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	
		boolean returnValue = true;
		
    	switch (item.getItemId()) {
	        case SocialScopeFragmentActivity.SEND_FEEDBACK:
	        	Intent intent = new Intent(LoginOptionsActivity.this, SendFeedbackActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
	        	
	        	break;
	        default:
                // Returning false lets other handlers process items this screen did not add.
                returnValue = false;
                break;
    	}
        return returnValue;
    }
	
	/**
	 * Reacts to the general logged-in and the Facebook logged-in broadcasts registered in
	 * register().
	 */
	protected class UserStatusBroadcastReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// Any completed login, including the one FBLoginTask broadcasts, ends this screen,
			// which is no longer needed.
			if(CalbeVoApplication.INTENT_ACTION_LOGGED_IN.equals(intent.getAction())) {
				unregister();
				LoginOptionsActivity.this.finish();
			} else if( CalbeVoApplication.INTENT_ACTION_FB_LOGGED_IN.equals(intent.getAction())) {
				
    			// Starts a sign-in only when none is running and the session is valid; a repeat
    			// broadcast while isLoginIn is true is only logged.
    			if(!isLoginIn && CalbeVoFacebook.getInstance().getFBInstance().isSessionValid()) {
    				Log.d(TAG, "FB Session ISSSSS valid");
    				Log.d(TAG, "FB Session Is Valid. Doing Login Task. Expires: "
    						+ CalbeVoFacebook.getInstance().getFBInstance().getAccessExpires());
    				
    				isLoginIn = true;
    				fbLoginTask = new FBLoginTask();
    				fbLoginTask.execute();
    				
    			} else {
					Log.d(TAG, "FB Session is not valid!!!!");
					
					Log.d(TAG, "FB Session not valid! Expires: "
							+ CalbeVoFacebook.getInstance().getFBInstance().getAccessExpires());
    			} 
				
			}
			
		}
		
		/**
		 * Exceptions are swallowed so calls from onReceive and onDestroy can both run.
		 */
		public void unregister() {
			try {
				LoginOptionsActivity.this.unregisterReceiver(this);
			} catch (Exception ie) {
            }
		}
		
		/**
		 * A failure is only logged, in which case the screen will not react to login broadcasts.
		 */
		public void register() {
			try {
				IntentFilter intentFilter = new IntentFilter();
				intentFilter.addAction(CalbeVoApplication.INTENT_ACTION_LOGGED_IN);
				intentFilter.addAction(CalbeVoApplication.INTENT_ACTION_FB_LOGGED_IN);
				LoginOptionsActivity.this.registerReceiver(this, intentFilter);
			} catch (Exception ie) {
				Log.e(TAG, "register error: ", ie);
            }
		}
	}
	
	/**
	 * Runs the server-side Facebook sign-in off the UI thread; its fields carry results from
	 * doInBackground to onPostExecute and preRegisterCallback.
	 */
	private class FBLoginTask extends AsyncTask<Void, Void, Boolean> {
    	private static final String TAG = "FBLoginTask";
    	private SocialScopeError error;
    	private UserProfile profile = null;
		private List<NetworkType> networks = null;
		private String token = null;
		/**
		 * -1 means no expiry was read; doInBackground requires a non-empty token and any other
		 * expiry value.
		 */
		private long expires = -1;
		private String username = "";
		private String fbEmail = null;
		/**
		 * unknown marks a normal account; none and multiple overwrite it, and onPostExecute then
		 * skips opening the main screen.
		 */
		private AccountStatus fbAccountStatus = AccountStatus.unknown;
    	
    	@Override
    	protected void onPreExecute() {
    		// Runs on the UI thread before doInBackground, so the progress dialog is up while the
    		// request is made.
    		isLoginIn = true;
    		showDialog(LOGIN_DIALOG);
    	}
    	
    	@Override
    	protected Boolean doInBackground(Void... params) {
    		
    		if(Constant.DEBUG_MODE) {
    			Log.d(TAG, "LoginTask processing result.");
    		}
    		
    		Boolean logged = false;
    		
    		// The application supplies the connection used for the request; without it the task
    		// reports failure.
    		CalbeVoApplication ss = ((CalbeVoApplication)LoginOptionsActivity.this.getApplication());
    		if(ss == null) {
    				return logged;
    		}
    			
    		try {
    			// Reset failures are ignored so the sign-in goes ahead.
    			ss.reset();
    		} catch(Exception _e) {
    		}
    		
			try {
				
				token = CalbeVoFacebook.getInstance().getFBInstance().getAccessToken();
				expires = CalbeVoFacebook.getInstance().getFBInstance().getAccessExpires();
				
				if(!TextUtils.isEmpty(token) && expires != -1) {
					
					if(LoginOptionsActivity.this.getApplication() == null && Constant.DEBUG_MODE) {
						Log.d(TAG, "FBLoginTask the Application is null");
					}
					
					// Token and expiry go as arguments of the FB_SIGNIN request sent over the
					// application's connection.
					Arg[] content = new Arg[] {new Arg("token", token), new Arg("expires", String.valueOf(expires))};
					Request req = Request.get(getApplicationContext(), RequestURI.FB_SIGNIN, content, null, null, null);
					Response response = req.execute(ss.getConnection());
					
					error = response.getException();
					// a task cancelled for a recreated screen leaves the outcome to the new one
					if(error != null || isCancelled()) {
						return logged;
					}
					
					// Status none means no account is linked to this Facebook user:
					// CheckInviteEnabledTask is started on the UI thread, and its callback opens
					// registration.
					if(response.getContent("com.calbevo.lib.web.request.KEY_FB_ACCOUNT_STATUS") == AccountStatus.none) {
						fbEmail = (String) response.getContent("com.calbevo.lib.web.request.KEY_FB_EMAIL");
						fbAccountStatus = (AccountStatus) response.getContent("com.calbevo.lib.web.request.KEY_FB_ACCOUNT_STATUS");
						
						// AsyncTask.execute must be invoked on the UI thread, hence runOnUiThread
						// from this background method.
						LoginOptionsActivity.this.runOnUiThread(new Runnable() {

							public void run() {
								new CheckInviteEnabledTask(LoginOptionsActivity.this, preRegisterCallback).execute();								
							}
						});
						
					} else if(response.getContent("com.calbevo.lib.web.request.KEY_FB_ACCOUNT_STATUS") == AccountStatus.multiple) {
						// More than one linked account: LoginActivity opens with an alert message
						// and the launch target so the user signs in by name instead.
						fbEmail = (String) response.getContent("com.calbevo.lib.web.request.KEY_FB_EMAIL");
						fbAccountStatus = (AccountStatus) response.getContent("com.calbevo.lib.web.request.KEY_FB_ACCOUNT_STATUS");
						
						Intent intent = new Intent(LoginOptionsActivity.this, LoginActivity.class);		
						intent.putExtra("com.calbevo.login.alert_message", getString(R.string.error_multiple_facebook));
						intent.putExtra(KEY_SUCCESS_ACTIVITY, LoginOptionsActivity.this.mLaunchActivity);
						
						startActivity(intent);
						
					} else {
						// Normal account: the advanced-features flag, username and password token
						// are saved to preferences and set on the connection, so the username
						// stored under PREFERENCE_username is there for onCreate's auto-forward
						// check.
						profile = (UserProfile) response.getContent("com.calbevo.lib.web.request.KEY_USER_PROFILE");
						networks = (List<NetworkType>) response.getContent("com.calbevo.lib.web.request.KEY_SUPPORTED_NETWORKS");
						username = profile.getUsername();
						Boolean enableAdvancedFeatures = (Boolean) response.getContent("com.calbevo.lib.web.request.KEY_ENABLE_ADVANCED_FEATURES");
						
						SocialScopePreferences.getInstance().setBoolean("com.calbevo.lib.web.request.KEY_ENABLE_ADVANCED_FEATURES", enableAdvancedFeatures);
						SocialScopePreferences.getInstance().setString("PREFERENCE_username", profile.getUsername());
						SocialScopePreferences.getInstance().setString("PREFERENCE_password_token", profile.getPW_token());
						ss.getConnection().setCredentials(profile.getUsername(), profile.getPW_token());
					} 
					
					// Runs for all three account statuses.
					SocialScopePreferences.getInstance().syncSystemProfileInfo(profile, networks);
					
		            SSNotificationManager.getInstance(LoginOptionsActivity.this.getApplicationContext(), true);
					// True for none and multiple as well; onPostExecute tells them apart by
					// fbAccountStatus.
					logged = true;
					
				} else {
					if(missing_content == null) {
						missing_content = LoginOptionsActivity.this.getString(R.string.error_missing_content);
					}
					error = new SocialScopeError(0, missing_content);
					logged = false;
				}
				
			} catch (CredentialsException _e) {
				// A CredentialsException maps to code 400; any other exception maps to -1 with the
				// network-connection message.
				error = new SocialScopeError(400, LoginOptionsActivity.this.getString(R.string.error_400));
    			logged = false;
			} catch (Exception e) { 
				Log.e(TAG, "Exception", e);
				error = new SocialScopeError(-1, LoginOptionsActivity.this.getString(R.string.error_network_connection));
    			logged = false;
			}
							
    		return logged;
    	}
    	
    	@Override
    	protected void onPostExecute(Boolean loggedIn) {
    		if(loggedIn) {
    			// A none or multiple status is handled by another screen, so only the progress
    			// state is cleared and this screen stays open.
    			if(fbAccountStatus != AccountStatus.unknown) {
    				isLoginIn = false;
    				removeDialog(LOGIN_DIALOG);
    			} else {
	    			if(Constant.DEBUG_MODE) {
	    				Log.d(TAG, "LoginTask:onPostExecute filters: " + SocialScopePreferences.getInstance().getPokeFilters().size());
	    	    	}
	    			
	    			for(AccountProfile f: SocialScopePreferences.getInstance().getPokeFilters()) {
	    				if(Constant.DEBUG_MODE) {
		    				Log.d(TAG, "act: " + f.toString());
		    			}
	    			}
	    			
	    			// This broadcast also reaches this screen's own receiver, which unregisters
	    			// and finishes it.
	    			Intent i = new Intent(CalbeVoApplication.INTENT_ACTION_LOGGED_IN);
	    	        i.putExtra(CalbeVoApplication.KEY_INIT_LOGIN, true);
	    	        LoginOptionsActivity.this.sendBroadcast(i);
	    			
	    			Intent intent = new Intent(LoginOptionsActivity.this, Constant.MAIN_ACTIVITY_CLASS);
	    			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    			startActivity(intent);
	    			
	    			LoginOptionsActivity.this.finish();
    			}
    			
    		} else {
    			
    			if(Constant.DEBUG_MODE) {
    				Log.d(TAG, "LoginTask:onPostExecute logging is false");
    			}
    			
    			Dialog d;
                // The unauthorized-version code gets the same update or request-access dialogs as
                // onCreate; any other error is shown in a plain OK dialog.
                if(error.getCode() == Response.SocialScopeError.UNAUTHORIZED_VERSION_CODE) {
                	
                	String version = SocialScopePreferences.getInstance().getString("PREFERENCE_VERSION_AVAILABLE_STRING", null);
        			if(!TextUtils.isEmpty(version)) {
                        	
        				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            				public void onClick(DialogInterface dialog, int id) {
            					
            					if(dialog != null) {
            						dialog.dismiss();
            					}
            					
            					if(id == DialogInterface.BUTTON_POSITIVE) {
            						
            						// The URL uses this task's username, which stays "" unless the
            						// normal-account branch ran.
            						CharSequence url = Utilities.generateDownloadUrl(LoginOptionsActivity.this, username);
            						if(Constant.DEBUG_MODE) {
            							Log.d(TAG, "url: " + url.toString());
            						}
            						Intent i = new Intent(Intent.ACTION_VIEW);
            						i.setData(Uri.parse(url.toString()));
            						startActivity(i);
            					}
            				}
            			};
                    	
            			d = NotificationUtilities.createAlertDialog(LoginOptionsActivity.this, LoginOptionsActivity.this.getString(R.string.version_update_force_message), LoginOptionsActivity.this.getString(R.string.button_label_download), LoginOptionsActivity.this.getString(R.string.button_label_dismiss), listener);
            			    			
                	} else {
                		
                		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            				public void onClick(DialogInterface dialog, int id) {
            					
            					// Recorded so the choice survives in saved state.
            					version_dismissed = true;
            					
            					if(id == DialogInterface.BUTTON_NEGATIVE) {
            						
            						CharSequence url = "http://www.appportal.example/signup?r=inapp";
            						Intent i = new Intent(Intent.ACTION_VIEW);
            						i.setData(Uri.parse(url.toString()));
            						startActivity(i);
            					}
            					
            				}
            			};
                    	
            			d = NotificationUtilities.createAlertDialog(LoginOptionsActivity.this, LoginOptionsActivity.this.getString(R.string.error_unauthorized_version_upgrade), 
                				LoginOptionsActivity.this.getString(android.R.string.ok), LoginOptionsActivity.this.getString(R.string.button_request_access), listener);
                	}
                } else {
                	d = NotificationUtilities.createOkDialog(LoginOptionsActivity.this, error.getMessage(), null);
                }
                d.show();	
    		}
    		// Reused on every path to clear isLoginIn and remove the progress dialog.
    		onCancelled();
    	}
    	
    	@Override
    	protected void onCancelled() { 
    		// Also reached through cancel(true) from the progress dialog or from onCreate's
    		// restart, so the flag and dialog are reset in both cases.
    		isLoginIn = false;
    		removeDialog(LOGIN_DIALOG);
    	}
    	
    	/**
    	 * Given the invite check result: on error shows the message; otherwise opens
    	 * RegistrationActivity with invites enabled as !disabled, the Facebook email when present,
    	 * and a flag to include the Facebook account when the status is none.
    	 */
    	protected UpdateFunctionsUtilities.UpdateFunctionsCallback preRegisterCallback = new UpdateFunctionsUtilities.UpdateFunctionsCallback() {
			public void execute(Boolean disabled, SocialScopeError error) {
				if(error != null) {
					Dialog d = NotificationUtilities.createOkDialog(LoginOptionsActivity.this, error.getMessage(), null);
	                d.show(); 
				} else {
					Intent intent = new Intent(LoginOptionsActivity.this, RegistrationActivity.class);
					
					intent.putExtra(RegistrationActivity.KEY_INVITE_ENABLED, !disabled);
					if(!TextUtils.isEmpty(fbEmail)) {
						intent.putExtra(RegistrationActivity.KEY_EMAIL_ADDRESS, fbEmail);
					}
					if(fbAccountStatus == AccountStatus.none) {
						intent.putExtra(RegistrationActivity.KEY_INCLUDE_FB_ACCOUNT, true);
					}
					
					startActivity(intent);
				}
			}
    	};
    	
    }
	
	/**
	 * Static, so it keeps only the context it is given; used by the join button.
	 */
	private static class CreateAccountListener implements View.OnClickListener {
    	
		private Context context = null;
		
    	public CreateAccountListener(Context _context) {	
    		context = _context;
    	}
    	
		public void onClick(View v) {
			new CheckInviteEnabledTask(context, callback).execute();
		}
		
		/**
		 * Same handling as preRegisterCallback, but without Facebook email or account extras.
		 */
		UpdateFunctionsUtilities.UpdateFunctionsCallback callback = new UpdateFunctionsUtilities.UpdateFunctionsCallback() {
			public void execute(Boolean disabled, SocialScopeError error) {
				if(error != null) {
					Dialog d = NotificationUtilities.createOkDialog(context, error.getMessage(), null);
	                d.show(); 
				} else {
					Intent intent = new Intent(context, RegistrationActivity.class);
					intent.putExtra(RegistrationActivity.KEY_INVITE_ENABLED, !disabled);
					
					context.startActivity(intent);
				}
			}
    	};
    	
    }
}
