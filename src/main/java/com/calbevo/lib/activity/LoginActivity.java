/*
 * Runs the sign-in screen: it may first show a version-upgrade or alert dialog taken from intent
 * extras, and it signs in through a background AsyncTask. onCreate either shows one of those
 * dialogs, or fills in the stored username and starts a LoginTask from stored credentials;
 * signInClick starts one from the typed fields. LoginTask shows the progress dialog, sends a
 * SIGNIN request over the application connection and saves the profile and credentials to
 * preferences. On success it broadcasts the logged-in action, opens the main activity and
 * finishes; on failure it shows an error dialog. The isLoginIn flag and the static loginTask carry
 * an in-flight login across activity recreation so it is restarted, not duplicated.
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
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.calbevo.lib.CalbeVoApplication;
import com.calbevo.lib.Constant;
import com.calbevo.lib.SocialScopeFragmentActivity;
import com.calbevo.lib.R;
import com.calbevo.lib.enumerations.NetworkType;
import com.calbevo.lib.exception.CredentialsException;
import com.calbevo.lib.facebook.CalbeVoFacebook;
import com.calbevo.lib.util.NotificationUtilities;
import com.calbevo.lib.util.SSNotificationManager;
import com.calbevo.lib.util.SendFeedbackActivity;
import com.calbevo.lib.util.SocialScopePreferences;
import com.calbevo.lib.util.Utilities;
import com.calbevo.lib.util.filters.FilterUtilities;
import com.calbevo.lib.vo.profile.AccountProfile;
import com.calbevo.lib.vo.user.UserProfile;
import com.calbevo.lib.web.request.Arg;
import com.calbevo.lib.web.request.Request;
import com.calbevo.lib.web.request.RequestURI;
import com.calbevo.lib.web.request.Response;
import com.google.android.apps.analytics.easytracking.TrackedActivity;

import java.util.List;

public class LoginActivity extends TrackedActivity implements View.OnKeyListener{

	private static final boolean verbose_log = false;
	/**
	 * Bundle keys used by onSaveInstanceState for the typed fields and the dialog and progress
	 * flags; onCreate and onRestoreInstanceState read them back after recreation.
	 */
	private static final String KEY_USERNAME = "com.calbevo.login.username";
	private static final String KEY_PASSWORD = "com.calbevo.login.password";
	private static final String KEY_IN_PROGRESS  = "com.calbevo.login.inprogress";
	private static final String KEY_VERSION_DISMISSED = "com.calbevo.login.version_dismissed";
	private static final String KEY_MESSAGE_DISMISSED = "com.calbevo.login.message_dismissed";
	/**
	 * Intent extra key; when its value is non-empty, onCreate shows the text once in an OK dialog
	 * and skips the automatic sign-in.
	 */
	public static final String KEY_ALERT_MESSAGE = "com.calbevo.login.alert_message";
	/**
	 * Dialog id passed to showDialog and removeDialog; onCreateDialog builds the progress dialog
	 * for it.
	 */
	private static final int LOGIN_DIALOG = 1;

	public static final String TAG = LoginActivity.class.getSimpleName();

	/**
	 * Error text loaded lazily from resources and cached on first use by signInClick or LoginTask.
	 */
	private String missing_content = null;
	/**
	 * True while a LoginTask is in flight. onPreExecute sets it; onCancelled and the progress
	 * dialog's cancel listener clear it. It blocks a second sign-in from the button or the Enter
	 * key.
	 */
	private boolean isLoginIn = false;
	/**
	 * Once set, onCreate skips the matching dialog; both flags are saved in the instance state so
	 * a rotation does not show the dialog again.
	 */
	private boolean version_dismissed = false;
	private boolean message_dismissed = false;
	/**
	 * Read from the KEY_SUCCESS_ACTIVITY intent extra (default 1) and written to the saved state.
	 */
	private int mLaunchActivity = 1;

	private EditText usernameField;
	private EditText passwordField;
	private Button signIn;
	private UserStatusBroadcastReceiver broadcast_reciever = null;
	/**
	 * Static, so it outlives a recreated activity instance; onCreate reads it to restart an
	 * in-flight login with the same username and token.
	 */
	private static LoginTask loginTask = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(Constant.LAYOUT_LOGIN);
		// In debug builds, shows the app and web domains in the info view if the layout has one.
		if (Constant.DEBUG_MODE) {
			StringBuffer sb = new StringBuffer();
			sb.append("Dev Mode");
			sb.append(" ");
			sb.append("App[");
			sb.append(Constant.ss_domain);
			sb.append("] ");
			sb.append("Web[");
			sb.append(Constant.ss_web_domain);
			sb.append("]");
			TextView info_view = (TextView)findViewById(R.id.info);
			if (info_view != null) {
				info_view.setVisibility(View.VISIBLE);
				info_view.setText(sb.toString());
			}
		}
		usernameField = (EditText) findViewById(R.id.Username);
		usernameField.setOnKeyListener(this);
		usernameField.setFilters(FilterUtilities.loginUsernameFilters);
		
		passwordField = (EditText) findViewById(R.id.Password);
		passwordField.setOnKeyListener(this);
		
		// The flags must be restored before the extras are checked, because the dismissed flags
		// decide whether the dialogs below appear.
		if(savedInstanceState!=null) {
			version_dismissed = savedInstanceState.getBoolean(KEY_VERSION_DISMISSED, false);
			message_dismissed = savedInstanceState.getBoolean(KEY_MESSAGE_DISMISSED, false);
			isLoginIn = savedInstanceState.getBoolean(KEY_IN_PROGRESS, isLoginIn);
		}
		
		// we need to extract the data from the current intent
		Bundle extras = getIntent().getExtras();
		// if no bundle exists or the Unauthorized_Version flag was not set, then just go on
		if(extras!=null&&extras.getBoolean(CalbeVoApplication.KEY_UNAUTHORIZED_VERSION, false)&&!version_dismissed) {
			final String user;
			Dialog alertDialog;
			SSNotificationManager.getInstance().cancelVersionNotification();
			// should we prompt with an upgrade message?
			if(!TextUtils.isEmpty(extras.getString(CalbeVoApplication.KEY_VERSION_AVAILABLE))) {
				// Captured as final so the listener can build the download URL for this user.
				user = extras.getString(CalbeVoApplication.KEY_UNAUTHORIZED_VERSION_USER);
				// we need to create a new listener for the dialog
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
	  	            public void onClick(DialogInterface dialog, int id) {
	  	            	if(dialog!=null)
	  	            		dialog.dismiss();
	  	                switch (id) {
	  	                	case (DialogInterface.BUTTON_POSITIVE): {
	  	                		//get the upgrade link
	  	      	    			CharSequence url = Utilities.generateDownloadUrl(LoginActivity.this, user);
	  	      	    			Intent i = new Intent(Intent.ACTION_VIEW);
	  	      	    			i.setData(Uri.parse(url.toString()));
	  	      	    			startActivity(i);
	  	      	    			break;
	  	                    	}
	  	                	default:
	  	                }
	  	                // Runs for either button: marks the dialog dismissed and removes the extra
	  	                // so a recreated activity does not show it again. In this branch the extra
	  	                // is removed only when a button is pressed.
	  	                version_dismissed = true;
	  	                getIntent().removeExtra(CalbeVoApplication.KEY_UNAUTHORIZED_VERSION);
	  	            }
	  	        };
	  	        //create the Dialog
	  	        alertDialog = NotificationUtilities.createAlertDialog(LoginActivity.this, getString(R.string.version_update_force_message), 
	  	        		getString(R.string.button_label_download), getString(R.string.button_label_dismiss), listener);
			}
			else
			{
				//set listener on alertDialog
		        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int id) {
		            	// In this dialog only the negative (request access) button opens the
		            	// sign-up page in the browser; the positive button just closes it.
		            	version_dismissed = true;
		                switch (id) {
		                	case (DialogInterface.BUTTON_NEGATIVE): {
		                		CharSequence url = "http://www.appsite.example/signup?r=inapp";
		      	    			// launch the browser with the correct url
		      	    			Intent i = new Intent(Intent.ACTION_VIEW);
		      	    			i.setData(Uri.parse(url.toString()));
		      	    			startActivity(i);
		      	    			break;
		                	}
		                	default:
		                }
		            }
		        };
		        //create the dialog
				alertDialog = NotificationUtilities.createAlertDialog(LoginActivity.this, getString(R.string.error_unauthorized_version_upgrade), 
				        getString(android.R.string.ok), getString(R.string.button_request_access), listener);
				// if this is an unauthorized version, then we need to remove the error message from the intent after
				// it has been displayed. if not handled that way, it will be displayed each time the onCreate returns.
				getIntent().removeExtra(CalbeVoApplication.KEY_UNAUTHORIZED_VERSION);
			}
			// On this path no automatic sign-in is tried and the fields are not filled in.
			alertDialog.show();
		}
		else if (extras != null && !TextUtils.isEmpty(extras.getString(KEY_ALERT_MESSAGE)) && !message_dismissed) {
			Dialog alertDialog = NotificationUtilities.createOkDialog(this, extras.getString(KEY_ALERT_MESSAGE),null);
			// Removing the extra and setting the flag make the message appear only once, even
			// after recreation.
			getIntent().removeExtra(KEY_ALERT_MESSAGE);				
			message_dismissed = true;
			alertDialog.show();
		}
		else {
			// check to see if we want to launch a new activity once signed in
			if (extras != null && extras.containsKey(LoginOptionsActivity.KEY_SUCCESS_ACTIVITY)) {
				mLaunchActivity = extras.getInt(LoginOptionsActivity.KEY_SUCCESS_ACTIVITY, 1);
			}

			usernameField.setText(SocialScopePreferences.getInstance().getString("PREFERENCE_username", ""));
			// Password token saved in preferences by an earlier sign-in; it is already hashed, so
			// it is passed on as is.
			String passwordToken = SocialScopePreferences.getInstance().getCredentialsPassword();
			// When the activity was recreated mid-login, the old task's callbacks still point at
			// the old instance. Cancelling it and starting a new task with the same username and
			// token routes the progress dialog and result to this instance.
			if(isLoginIn&&loginTask!=null) {
				LoginTask previousTask = loginTask;
				previousTask.cancel(true);
				loginTask = new LoginTask(previousTask.username, previousTask.passwordToken);
				loginTask.execute();
			}
			else if(!TextUtils.isEmpty(usernameField.getText())&&!TextUtils.isEmpty(passwordToken)) {
				loginTask = new LoginTask(usernameField.getText().toString(), passwordToken);
				loginTask.execute();
				isLoginIn = true;
			}
		}
		// Listeners and the receiver are set after the branches so they are attached on every path
		// through onCreate.
		signIn = (Button)findViewById(R.id.SignInButton);
		signIn.setOnClickListener(new View.OnClickListener() { 
			@Override
			public void onClick(View v) { 
				signInClick(); 
			}
		});
		View reset_password = findViewById(R.id.reset_password);
		reset_password.setOnClickListener(new View.OnClickListener() { 
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.appsite.example/lost_password"));
				startActivity(intent);
			}
		});
		// Registered on each create; removed in onDestroy, or earlier by the receiver itself when
		// the logged-in broadcast arrives.
		broadcast_reciever = new UserStatusBroadcastReceiver();
		broadcast_reciever.register();
	}

	/**
	 * Needs both fields non-empty and ignores presses while a login runs. It hides the keyboard,
	 * hashes the typed password with Utilities.md5Encode and starts a LoginTask; an empty field
	 * shows the missing-content OK dialog instead.
	 */
	private void signInClick() {
		if (!TextUtils.isEmpty(usernameField.getText())&& !TextUtils.isEmpty(passwordField.getText())) {
			if (!isLoginIn) {
				// initial thread to start the download for login
				try{
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(passwordField.getWindowToken(), 0);
				}catch(Exception e){
					//Ignore
				}
				String passwordToken = null;
				// If encoding throws, the token stays null, and LoginTask's empty check turns that
				// into the missing-content error.
				try {
					passwordToken = Utilities.md5Encode(passwordField.getText().toString());
				} catch (Exception e) { 
					//Ignore
				}
				loginTask = new LoginTask(usernameField.getText().toString(), passwordToken);
				loginTask.execute();
				isLoginIn = true;
			}
		} 
		else {
			if(missing_content==null){
				missing_content = getString(R.string.error_missing_content);		
			}
			Dialog alertDialog = NotificationUtilities.createOkDialog(LoginActivity.this, missing_content, null);
			alertDialog.show();
		}
	}
	@Override
	protected void onStop() {
		super.onStop();
	}
	@Override
	public void onDestroy() {
		// The receiver may already have unregistered itself after a successful login, so a failure
		// here is ignored.
		if (broadcast_reciever != null) {
			try {
				broadcast_reciever.unregister();
			} catch (Exception e) {
				//Ignore
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Only non-empty values are restored, so the username filled in during onCreate is not
		// replaced by an empty saved one; this runs after onCreate.
		String content = savedInstanceState.getString(KEY_USERNAME);
		if (content != null && !TextUtils.isEmpty(content)) {
			usernameField.setText(content);
		}
		content = savedInstanceState.getString(KEY_PASSWORD);
		if (content != null && !TextUtils.isEmpty(content)) {
			passwordField.setText(content);
		}
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The typed username and password text are saved together with the dismissed and
		// in-progress flags.
		outState.putString(KEY_USERNAME, usernameField.getText().toString());
		outState.putString(KEY_PASSWORD, passwordField.getText().toString());
		outState.putBoolean(KEY_VERSION_DISMISSED, version_dismissed);
		outState.putBoolean(KEY_MESSAGE_DISMISSED, message_dismissed);
		outState.putBoolean(KEY_IN_PROGRESS, isLoginIn);
		outState.putInt(LoginOptionsActivity.KEY_SUCCESS_ACTIVITY, mLaunchActivity);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onLowMemory() { }

	/**
	 * Handles only key-down events. Tab moves focus from username to password to the sign-in
	 * button and is always consumed. Space is always consumed, so it cannot be typed into either
	 * field. Enter in the password field signs in when no login is running. Every other key
	 * returns false so the field handles it normally.
	 */
	@Override
	public boolean onKey(View view, int keyCode, KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN) { 
			switch (keyCode) {	
			case KeyEvent.KEYCODE_TAB: {
				if (view == passwordField) {
					signIn.requestFocus();
					return true;
				} 
				else if (view == usernameField) {
					passwordField.requestFocus();
				}
				return true;
			}
			case KeyEvent.KEYCODE_SPACE: {
				return true;
			}
			case KeyEvent.KEYCODE_ENTER: {
				// Enter in the username field, or while a login runs, falls through to return
				// false and reaches the field.
				if (view == passwordField && !isLoginIn) {
					signInClick();
					return true;
				}
				break;
			}
			}
		}
		return false;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		// The Back key can cancel the progress dialog, but touching outside it cannot. Cancelling
		// removes the dialog, cancels the task and clears isLoginIn so the user can retry.
		case (LOGIN_DIALOG): {
			// progress dialog shown while logging in
			dialog = new ProgressDialog(this);
			((ProgressDialog) dialog).setMessage(getString(R.string.lbl_loading_login));
			((ProgressDialog) dialog).setIndeterminate(true);

			dialog.setCancelable(true);
			dialog.setCanceledOnTouchOutside(false);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					if (dialog != null) {
						// removeDialog discards the cached instance, so the next showDialog builds
						// a fresh dialog.
						removeDialog(LOGIN_DIALOG);
					}
					try {
						if (loginTask != null) {
							loginTask.cancel(true);
						}
						LoginActivity.this.isLoginIn = false;
					} catch (Exception e) { }
				}
			});
			break;
		}
		default: {
			dialog =  super.onCreateDialog(id);
			break;
		}
		}
		return dialog;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, SocialScopeFragmentActivity.SEND_FEEDBACK, Menu.NONE, R.string.menu_send_feedback);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
			// Opens SendFeedbackActivity with CLEAR_TOP; other ids return false so the framework
			// handles them.
			case SocialScopeFragmentActivity.SEND_FEEDBACK: {
				Intent intent = new Intent(this, SendFeedbackActivity.class);
	            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	            startActivity(intent);
				break;
			} 
			default: {
				result=false;
			}
		}
		return result;
	}
	
	/**
	 * Finishes the login screen when any component broadcasts the logged-in action, including this
	 * activity's own LoginTask.
	 */
	protected class UserStatusBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (CalbeVoApplication.INTENT_ACTION_LOGGED_IN.equals(intent.getAction())) {
				// Unregisters itself first; the later unregister call in onDestroy then throws and
				// is ignored.
				unregister();
				LoginActivity.this.finish();
			}
		}
		public void unregister() {
			try {
				// unregisterReceiver throws IllegalArgumentException when the receiver is not
				// registered; that is swallowed here.
				unregisterReceiver(this);
			} catch (Exception e) {
				//Ignore. probably not register yet
			}
		}
		public void register() {
			try {
				IntentFilter intentFilter = new IntentFilter();
				intentFilter.addAction(CalbeVoApplication.INTENT_ACTION_LOGGED_IN);
				registerReceiver(this, intentFilter);
			} catch (Exception ie ) {
				Log.e(LoginActivity.TAG, "register error: ", ie);
			}
		}
	}

	/**
	 * Fields set by doInBackground on the worker thread are read by onPostExecute on the UI thread
	 * once the work is done.
	 */
	private class LoginTask extends AsyncTask<Void, Void, Boolean> {
		private static final String TAG = "LoginTask";
		/**
		 * Failure shown by onPostExecute: code 0 for missing input, 400 for rejected credentials,
		 * -1 for any other exception, or the error carried by the server response.
		 */
		private Response.SocialScopeError error;
		private UserProfile profile = null;
		private List<NetworkType> networks = null;
		private String username = null;
		private String passwordToken = null;
		
		public LoginTask(String _username, String _passwordToken) {
			username = _username;
			passwordToken = _passwordToken;
		}

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before the background work, so the flag and progress dialog
			// are in place before the request starts.
			LoginActivity.this.isLoginIn = true;
			LoginActivity.this.showDialog(LOGIN_DIALOG);
		}
	    @Override
	    protected Boolean doInBackground(Void... params) {
            if (Constant.DEBUG_MODE) {
                Log.d(TAG,"LoginTask processing result.");
            }

		    CalbeVoApplication ss = null;
			boolean loggedIn = false;

		    ss = (CalbeVoApplication)getApplication();
		    if (ss == null) {
				return false;
		    }
	    	try {
	    		// Clears the application state before the new credentials are applied; a failure
	    		// here does not stop the sign-in.
	    		ss.reset();
	    	} catch (Exception e) {
	    		//Ignore
	    	}
	    	try {
				if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(passwordToken)) {
                    if (LoginActivity.this.getApplication() == null) {
                        if (Constant.DEBUG_MODE) {
                            Log.d(TAG,"LoginTask the Application is null");
                        }
                    }

					// The credentials must be on the shared connection before req.execute, which
					// sends the request through that connection.
					ss.getConnection().setCredentials(username, passwordToken);
					
					// check fbinfo
		    		Arg[] content = null;
					// Get existing access_token if any
		    		if(CalbeVoFacebook.getInstance().getFBInstance().isSessionValid()) {
					    content = new Arg[] {
								new Arg("fb_token", CalbeVoFacebook.getInstance().getFBInstance().getAccessToken()),
								new Arg("fb_expires", String.valueOf(CalbeVoFacebook.getInstance().getFBInstance().getAccessExpires()))
						};
		    		}

					Request req =  Request.get(getApplicationContext(), RequestURI.SIGNIN, 
							content, null,null, null);
					// Runs synchronously on this worker thread; the result carries either an error
					// or the named content entries read below.
					Response response = req.execute(ss.getConnection());
					this.error = response.getException();

		    		if (this.error != null) {
		    			loggedIn = false;
		    		} else {
		    			// On success, the profile, the supported networks and the
		    			// advanced-features flag are read from the response by key and saved to
		    			// preferences.
		    			profile = (UserProfile) response.getContent("com.calbevo.lib.web.request.KEY_USER_PROFILE");
		    			networks = (List<NetworkType>) response.getContent("com.calbevo.lib.web.request.KEY_SUPPORTED_NETWORKS");

				    	Boolean enableAdvancedFeatures = (Boolean)response.getContent("com.calbevo.lib.web.request.KEY_ENABLE_ADVANCED_FEATURES");
				        SocialScopePreferences.getInstance().setBoolean(
				        		"com.calbevo.lib.web.request.KEY_ENABLE_ADVANCED_FEATURES", enableAdvancedFeatures);
		    			
				    	// The username saved here is what onCreate reads back under the same key
				    	// to fill in the field and sign in automatically next time.
				    	SocialScopePreferences.getInstance().setString("PREFERENCE_username", username);
				    		
						SocialScopePreferences.getInstance().setString(
									"PREFERENCE_password_token", passwordToken);
						
						SocialScopePreferences.getInstance().syncSystemProfileInfo(profile,networks);

						SSNotificationManager.getInstance(getApplicationContext(), true);
				    	loggedIn = true;
		    		}
		    	} 
				else {
					if(missing_content==null) {
						missing_content = getString(R.string.error_missing_content);		
					}
					this.error = new Response.SocialScopeError(0, missing_content);
					loggedIn = false;
				}
	    	} 
			catch (CredentialsException e) {
	    		this.error = new Response.SocialScopeError(400, getString(R.string.error_400));
	    		loggedIn = false;
			}
			catch (Exception e) {    	
	    		Log.e(TAG, "Exception", e);
	    		this.error = new Response.SocialScopeError(-1, getString(R.string.error_network_connection));
				loggedIn = false;
			}
			return loggedIn;
	    }
	    
	    @Override
	    protected void onPostExecute(Boolean isLoggedIn) { 
	    	// On success it broadcasts the logged-in action with KEY_INIT_LOGIN, opens the main
	    	// activity with CLEAR_TOP and finishes. The same broadcast also reaches this
	    	// activity's own receiver.
	    	if (isLoggedIn) {
                if (Constant.DEBUG_MODE) {
                    Log.d(TAG,"LoginTask:onPostExecute filters: "+SocialScopePreferences.getInstance().getPokeFilters().size());
                }
                // Temp debug
                for(AccountProfile act : SocialScopePreferences.getInstance().getPokeFilters()){
                    if (Constant.DEBUG_MODE) {
                        Log.d(TAG,"act: "+act.toString());
                    }
                }

			    Intent i = new Intent(CalbeVoApplication.INTENT_ACTION_LOGGED_IN);
			    i.putExtra(CalbeVoApplication.KEY_INIT_LOGIN, true);
			    LoginActivity.this.sendBroadcast(i);

			    // go to next activity
			    Intent intent = new Intent(LoginActivity.this, Constant.MAIN_ACTIVITY_CLASS);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);

		    	LoginActivity.this.finish();
	    	} 
			else {
                if (Constant.DEBUG_MODE) {
                    Log.d(TAG,"LoginTask:onPostExecute logging is false");
                }
				Dialog alertDialog;
				// An unauthorized-version error shows the download dialog if an available version
				// string is stored, or the request-access dialog if not; any other error shows its
				// message in an OK dialog.
				if (error.getCode() == Response.SocialScopeError.UNAUTHORIZED_VERSION_CODE) {
	    			String version = SocialScopePreferences.getInstance().getString("PREFERENCE_VERSION_AVAILABLE_STRING", null);
	    			if(!TextUtils.isEmpty(version)) {
		    			//set listener on alertDialog
				        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				            public void onClick(DialogInterface dialog, int id) {
				                if (dialog != null) {
				                    dialog.dismiss();
				                }
				                
				                switch (id) {
				                	case (DialogInterface.BUTTON_POSITIVE): {
				                		// Uses this task's username to build the download URL.
				                		CharSequence url = Utilities.generateDownloadUrl(LoginActivity.this, username);
								        if (Constant.DEBUG_MODE) Log.d(TAG,"url: "+url.toString());
				      	    			// launch the browser with the correct url
				      	    			Intent i = new Intent(Intent.ACTION_VIEW);
				      	    			i.setData(Uri.parse(url.toString()));
				      	    			startActivity(i);
						    			break;
				                	}
				                	default:
				                }
				            }
				        };
				        //create the dialog
						alertDialog = NotificationUtilities.createAlertDialog(LoginActivity.this, getString(R.string.version_update_force_message), 
						        getString(R.string.button_label_download), getString(R.string.button_label_dismiss), listener);
	    			}
				    else {
					    //set listener on alertDialog
				        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				            public void onClick(DialogInterface dialog, int id) {
				            	version_dismissed = true;
				                switch (id) {
				                	case (DialogInterface.BUTTON_NEGATIVE): {
				                		CharSequence url = "http://www.appsite.example/signup?r=inapp";
				      	    			// launch the browser with the correct url
				      	    			Intent i = new Intent(Intent.ACTION_VIEW);
				      	    			i.setData(Uri.parse(url.toString()));
				      	    			startActivity(i);
						    			break;
				                	}
				                	default:
				                }
				            }
				        };
				        //create the dialog
						alertDialog = NotificationUtilities.createAlertDialog(LoginActivity.this, getString(R.string.error_unauthorized_version_upgrade), 
						        getString(android.R.string.ok), getString(R.string.button_request_access), listener);
					}
			    }
				else {
	    			alertDialog = NotificationUtilities.createOkDialog(LoginActivity.this, error.getMessage(),null);
				}
		    	alertDialog.show();
		    }
	    	// Reuses the cancel cleanup after both success and failure: it clears isLoginIn and
	    	// removes the progress dialog.
	    	this.onCancelled();
	    }

	    @Override
	    protected void onCancelled() {
	    	// Also runs when the task is cancelled from the progress dialog or from onCreate's
	    	// restart, so the flag never stays set after a cancelled login.
	    	LoginActivity.this.isLoginIn = false;
	    	LoginActivity.this.removeDialog(LOGIN_DIALOG);
	    }
	}

}
