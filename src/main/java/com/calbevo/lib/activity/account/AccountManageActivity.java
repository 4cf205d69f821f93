/*
 * Runs the account create, manage and re-authorise pages of the web site inside a WebView,
 * building each URL from the configured scheme, domain and port plus a path and query. Scripts on
 * those pages call back through the "account" bridge, which posts its work to the UI thread to
 * change stream subscriptions, open profile screens per network, show dialogs, drive the loading
 * dialog and start Facebook sign-in on the device. The flags sync_profile and sync_facebook
 * collect changes made during the visit; managePage or finish turns them into a SyncProfileTask.
 * finish also decides where the user goes next: stream management after a registration, or login
 * options when there are no stored credentials. A receiver for the logged-out broadcast closes the
 * screen.
 */
package com.calbevo.lib.activity.account;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewDatabase;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.calbevo.lib.CalbeVoApplication;
import com.calbevo.lib.Constant;
import com.calbevo.lib.R;
import com.calbevo.lib.SocialScopeActivity;
import com.calbevo.lib.activity.LoginOptionsActivity;
import com.calbevo.lib.activity.async.NetworkSignOutTask;
import com.calbevo.lib.activity.async.SyncProfileTask;
import com.calbevo.lib.activity.profile.FacebookProfileActivity;
import com.calbevo.lib.activity.profile.FlickrProfileActivity;
import com.calbevo.lib.activity.profile.FourSquareProfileActivity;
import com.calbevo.lib.activity.profile.InstagramProfileActivity;
import com.calbevo.lib.activity.profile.TumblrProfileActivity;
import com.calbevo.lib.activity.profile.TwitterProfileActivity;
import com.calbevo.lib.enumerations.NetworkType;
import com.calbevo.lib.facebook.CalbeVoFacebook;
import com.calbevo.lib.facebook.SessionEvents;
import com.calbevo.lib.util.NotificationUtilities;
import com.calbevo.lib.util.SSNotificationManager;
import com.calbevo.lib.util.SocialScopePreferences;
import com.calbevo.lib.util.updates.UpdateFunctionsUtilities;
import com.calbevo.lib.vo.NetworkAccount;
import com.calbevo.lib.vo.NetworkStreamInstance;
import com.calbevo.lib.vo.profile.AccountProfile;
import com.calbevo.lib.vo.user.UserProfile;
import com.calbevo.lib.web.ConnectionManager;
import com.calbevo.lib.web.request.Response;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import java.util.HashMap;
import java.util.Map;

/**
 * Activity whose state is shared between lifecycle callbacks, WebView callbacks and JavaScript
 * bridge calls; most of it is only touched on the UI thread through posted runnables.
 */
public class AccountManageActivity extends SocialScopeActivity {
	public static final String TAG = AccountManageActivity.class.getSimpleName();
	public static final boolean verbose_log =  false;
	
	/**
	 * Extra holding the network number as a String; onCreate parses it with Integer.parseInt, and
	 * a value that does not parse leaves re_auth_network at -1.
	 */
	public static final String KEY_RE_AUTH_NETWORK = "AccountManageActivity.KEY_RE_AUTH_NETWORK";
	public static final String KEY_RE_AUTH_UID = "AccountManageActivity.KEY_RE_AUTH_UID";
	/**
	 * Used both as an intent extra and as a saved-state key, so the registration flag survives
	 * recreation.
	 */
	public static final String KEY_REGISTRATION_COMPLETE = "AccountManageActivity.KEY_REGISTRATION_COMPLETE";
	/**
	 * Byte extra and saved-state key; -1 (the default) means no single network is singled out.
	 */
	public static final String KEY_ONLY_NETWORK = "AccountManageActivity.KEY_ONLY_NETWORK";
	
	WebView mWebView;
	private CalbeVoApplication ss;
	
	/**
	 * Credentials given to HTTP auth challenges from the web domain; loaded in onCreate when the
	 * connection has credentials, and loaded again on a challenge if either is still null.
	 */
	private String username = null;
	private String password = null;
    /**
     * Set by onPause and editAccount so the next onResume reloads the page; the Facebook
     * onComplete path clears it so its clientauth load is not replaced by a reload.
     */
    private boolean refreshPage = false;
    final Activity activity = this;
	/**
	 * When true and credentials exist at finish, StreamManageActivity is opened next; set when the
	 * /create page is loaded or passed in by extras or saved state.
	 */
	private boolean registration = false;
	
	private CharSequence loading_text = null;
	private CharSequence reauth_uri = null;
	/**
	 * Shared builder for every URL and is cleared with setLength(0) before each use; onCreate
	 * builds the base first and then appends the path to it.
	 */
	private StringBuffer sb = new StringBuffer();
    
	/**
	 * Dialog id for showDialog/removeDialog; onCreateDialog builds a cancelable ProgressDialog for
	 * it.
	 */
	private final static int LOADING_DIALOG = 1;

	Handler handler = new Handler();
	
	private UserStatusBroadcastReceiver broadcast_reciever = null;
	
	/**
	 * Kept as a field because the re-auth dialog listener calls its shouldClientAddAccount and
	 * clientReAuthAccount directly, not only page scripts.
	 */
	DemoJavaScriptInterface scriptInterface = null;
	/** False while the web view shows a page from another host than the web site; the bridge then does nothing. */
	private volatile boolean our_page = true;
	/**
	 * Re-auth target from the extras; the re-auth branch in onCreate needs a non-empty uid and a
	 * network of 0 or more.
	 */
	String re_auth_user = null;
	int re_auth_network = -1;
	
	/**
	 * True once the page has called managePage; while true the back key is not used for web
	 * history and goes to the activity.
	 */
	private boolean at_home_page = false;
	/**
	 * Marks that account data may have changed, so a SyncProfileTask is due; cleared by managePage
	 * after it starts one.
	 */
	private boolean sync_profile = false;
	/**
	 * Passed to SyncProfileTask.setSyncFacebook; set only after a valid Facebook session sends its
	 * token to clientauth.
	 */
	private boolean sync_facebook = false;
	/**
	 * When above -1, appended as only_net to manage, reauth.php and clientauth URLs; for example 3
	 * gives "/manage?only_net=3".
	 */
	protected byte only_network = -1;
	protected Button mDoneButton = null;
	
    /**
     * Extra HTTP headers sent with every loadUrl in this class; holds the app user agent under the
     * SS_USER_AGENT key.
     */
    private Map<String, String> additional_header = new HashMap<String, String>();
    private static final String SS_USER_AGENT = "SS_USER_AGENT";
    
    
	/**
	 * Query template filled by TextUtils.replace; network 2 and uid "abc" give
	 * "?network=2&uid=abc".
	 */
	private static final String re_auth_params = "?network=%network&uid=%uid";
	/**
	 * Query template filled with the Facebook access token and expiry time from the SDK.
	 */
	private static final String fb_client_auth_params = "?fb_token=%fb_token&fb_expires=%fb_expires";

	/**
	 * Handler for the title bar button that closes the screen through finish, and finish picks the
	 * next screen.
	 */
	final View.OnClickListener doneButtonClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (mDoneButton != null) {
                finish();
            }
        }
    };
    	
    /**
     * Cancelling the loading dialog closes the whole activity, not just the dialog.
     */
    DialogInterface.OnCancelListener onCancellistener = new DialogInterface.OnCancelListener() {
		 
		@Override
		public void onCancel(DialogInterface dialog) {
			finish();
		}
		  
	}; 
	
    /**
     * Non-null while a re-auth dialog exists; the loading dialog and a second re-auth dialog are
     * kept from opening over it while it shows.
     */
    private Dialog reauth_dialog = null;
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must provide account_webview; the arrow, divider and edit button are optional
        // and checked for null.
        setContentView(R.layout.createaccount);
        
        ImageView nav_arrow = (ImageView) findViewById(R.id.ss_nav_arrow);
        if (nav_arrow != null) {
            nav_arrow.setVisibility(View.GONE);
        }
        
        View divider = (View) findViewById(R.id.row_divider);
        if (divider != null) {
            divider.setVisibility(View.GONE);
        }
        
        mDoneButton = (Button) findViewById(R.id.edit_button);
        if (mDoneButton != null) {
            mDoneButton.setText(R.string.btn_titlebar_edit_off);
            mDoneButton.setVisibility(View.VISIBLE);
            mDoneButton.setOnClickListener(doneButtonClickListener);
        }
        
		mWebView = (WebView) findViewById(R.id.account_webview);
		
		// Clears saved HTTP auth, login and form data, so no values from an earlier session are
		// offered in the pages.
		WebViewDatabase.getInstance(this).clearHttpAuthUsernamePassword();
		WebViewDatabase.getInstance(this).clearUsernamePassword();
		WebViewDatabase.getInstance(this).clearFormData();
		
		// false clears only the in-memory cache and keeps disk files; LOAD_NO_CACHE below still
		// makes every load go to the network.
		mWebView.clearCache(false);
		WebSettings webSettings = mWebView.getSettings();

		// JavaScript must be on for the pages to use the "account" bridge; saving passwords and
		// form data is turned off.
		webSettings.setSavePassword(false);
		webSettings.setSaveFormData(false);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setUseWideViewPort(false);
		
		webSettings.setSupportZoom(true);
	    webSettings.setBuiltInZoomControls(false);
	    webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
	    
	    additional_header.put(SS_USER_AGENT, ConnectionManager.getUserAgent());
	    
	    // Removes every cookie before the first load, so the web session is set up fresh from this
	    // activity's requests and HTTP auth.
	    CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(mWebView.getContext());  
	    CookieManager cookieManager = CookieManager.getInstance();
	    cookieManager.removeAllCookie();
	    cookieManager.setAcceptCookie(true);
	    cookieSyncManager.sync();
	    
		mWebView.setWebChromeClient(new MyWebChromeClient());
		mWebView.setWebViewClient(new MyWebViewClient());
		
		scriptInterface = new DemoJavaScriptInterface();
		// The bridge is exposed to page scripts under the name "account"; each action method first
		// checks our_page.
		mWebView.addJavascriptInterface(scriptInterface, "account");
		
		mWebView.requestFocusFromTouch();
		mWebView.requestFocus();	
		mWebView.setInitialScale(0);
		mWebView.setMapTrackballToArrowKeys(true);
		mWebView.setHorizontalFadingEdgeEnabled(false);
		mWebView.setVerticalFadingEdgeEnabled(false);
		
		ss = (CalbeVoApplication) getApplicationContext();
		
		loading_text = getString(R.string.lbl_loading);
		
		sb.setLength(0);
		sb.append(Constant.ss_web_scheme).append("://");
		sb.append(Constant.ss_web_domain);
		sb.append(":").append(Constant.ss_web_port);
		
		reauth_uri = sb.toString();
		
		if (ss.getConnection() != null && ss.getConnection().hasCredentials()) {
			username = SocialScopePreferences.getInstance().getString("PREFERENCE_username", null);
			password = SocialScopePreferences.getInstance().getCredentialsPassword();
		}		
		
		// On recreation only the registration flag, only_network and the WebView history are
		// restored, so the re-auth dialog is not shown again and no new URL is loaded.
		if (savedInstanceState != null) {
			registration =  savedInstanceState.getBoolean(KEY_REGISTRATION_COMPLETE, false);
	        only_network = savedInstanceState.getByte(KEY_ONLY_NETWORK, (byte)-1);
			mWebView.restoreState(savedInstanceState);
		} else {
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				// The re-auth extras are used only when the network string is non-empty; the uid
				// is read in that case alone.
				if (!TextUtils.isEmpty(extras.getString(KEY_RE_AUTH_NETWORK))) {
					try {
						re_auth_network = Integer.parseInt(extras.getString(KEY_RE_AUTH_NETWORK));
					} catch (Exception e) {}
					re_auth_user = extras.getString(KEY_RE_AUTH_UID);
				}
				
		        only_network = extras.getByte(KEY_ONLY_NETWORK, (byte)-1);
		        registration = extras.getBoolean(KEY_REGISTRATION_COMPLETE, false);
		        
			}
			
			// Picks the first page: with a re-auth uid and network it loads /manage and shows the
			// re-auth dialog; with credentials it loads /manage; otherwise it loads /create and
			// marks a registration.
			String url = null;
			if (!TextUtils.isEmpty(re_auth_user) && re_auth_network >= 0) {
				sb.append("/manage");
	             
                // only to specific network to focus on specific network
                if (only_network > -1) {
                    sb.append("?");
                    sb.append("only_net").append("=").append(only_network);
                }
                
				url = sb.toString();
				
				// The dialog is shown before the load starts, so onPageStarted sees it showing and
				// does not open the loading dialog.
				displayReAuthDialog(re_auth_network, re_auth_user);
	    		mWebView.loadUrl(url, additional_header);
			} else if (ss.getConnection() != null && ss.getConnection().hasCredentials()) {
				sb.append("/manage");
				// only to specific network to focus on specific network
				if (only_network > -1) {
					sb.append("?");
					sb.append("only_net").append("=").append(only_network);
				}

				url = sb.toString();
				mWebView.loadUrl(url, additional_header);   
			} else {
				sb.append("/create");
				url = sb.toString();
				mWebView.loadUrl(url, additional_header);   
				registration = true;
			}
		}
		// Registered on every creation; onDestroy or a logged-out broadcast unregisters it.
		broadcast_reciever = new UserStatusBroadcastReceiver();
		broadcast_reciever.register();
    }
    
    
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Saves the same keys that onCreate reads from the bundle, then lets the WebView save its
		// own history.
		outState.putBoolean(KEY_REGISTRATION_COMPLETE, registration);
		outState.putByte(KEY_ONLY_NETWORK, only_network);
		mWebView.saveState(outState);
		super.onSaveInstanceState(outState);
	}

	 
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Back goes through web history only when there is history and the page has not reported
	    // the manage home page; otherwise the activity handles it, which normally closes it.
	    if (keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack() && !at_home_page) {
	    	if (Constant.DEBUG_MODE) {
	    		Log.d(TAG, "Back pressed from: " + mWebView.getUrl());
	    	}
	        mWebView.goBack();
	        return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}
  
	@Override
	protected void onPause() {
		super.onPause();
		// Leaving the screen, for example for a profile activity, marks the page to be reloaded on
		// return so it shows any changes made elsewhere.
		refreshPage = true;
	}
  
	@Override
	protected void onResume() {
		super.onResume();
		// Reloads at most once per pause and always clears the flag.
		if (refreshPage && mWebView != null) {
			mWebView.reload();
		}
		refreshPage = false;
	}
  
  	@Override
  	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
			case LOADING_DIALOG:
				dialog = new ProgressDialog(this);
				((ProgressDialog) dialog).setMessage(loading_text);
				((ProgressDialog) dialog).setIndeterminate(true);
				dialog.setCanceledOnTouchOutside(true);
				dialog.setCancelable(true);
				dialog.setOnCancelListener(onCancellistener);
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
  	}
	

	
	@Override
	public void finish() {
		if (getCurrentFocus() != null) {
			((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),0);
		}

		if (mWebView != null) {
			runOnUiThread(new Runnable() {
				public void run() {
					mWebView.freeMemory();
				};
			});
		}

		if (ss.getConnection() != null && ss.getConnection().hasCredentials()) {
			// after registration, also open Stream Management activity
			if (registration) {
				// CLEAR_TOP plus the after_registration and only_streams extras open stream
				// management as the next step of sign-up.
				Intent intent = new Intent(this, StreamManageActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP );
				intent.putExtra("com.calbevo.lib.activity.account.StreamManageActivity.after_registration", true);
				intent.putExtra("com.calbevo.lib.activity.account.StreamManageActivity.only_streams", true);
				startActivity(intent);
			}
			try {
				// Covers changes whose page never called managePage before the screen closed.
				if (sync_profile) {
					SyncProfileTask pTask = new SyncProfileTask(getApplicationContext(), null);
					pTask.setSyncFacebook(sync_facebook);
					pTask.execute();
					sync_facebook = false;
				}				
			} catch (Exception ie) {
				Log.e(TAG, "Fail to kick off sync", ie);
			}
		} else {
			// No credentials, for example after a logout broadcast, sends the user back to the
			// login options.
			Intent intent = new Intent(this, LoginOptionsActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
		
		super.finish();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Passes the result to the Facebook SDK so a sign-in started by clientAddAccount or
		// clientReAuthAccount reports to its FBLoginDialogListener.
		CalbeVoFacebook.getInstance().getFBInstance().authorizeCallback(requestCode, resultCode, data);
	}

	
  	/**
  	 * Shows the dialog to sign in to a network account again or remove it
  	 * @param network
  	 * @param uid
  	 */
  	private void displayReAuthDialog(int network, String uid) {
  		// Does nothing without a uid or with a negative network, which matches the -1 of no
  		// re-auth request.
  		if (TextUtils.isEmpty(uid) || network < 0) {
  			return;
  		}
  		
  		// The network's name replaces the "[name]" placeholder in the label and in both button
  		// texts.
  		NetworkType network_type = SocialScopePreferences.getInstance().getNetwork(network);
		sb.setLength(0);
		
		CharSequence positive_button = TextUtils.replace(getString(R.string.err_btn_ReAuthDialog_signin), 
				new String[] { "[name]" }, 
				new String[] { network_type.getName() });
			
		CharSequence negative_button = TextUtils.replace(getString(R.string.err_btn_ReAuthDialog_remove), 
				new String[] { "[name]" }, 
				new String[] { network_type.getName() });
		
		CharSequence reauth_dialog_label = TextUtils.replace(getString(R.string.err_lbl_ReAuthDialog), 
				new String[] { "[name]" }, 
				new String[] { network_type.getName() });
		
		// Either button dismisses the dialog and clears the re-auth notification for this account;
		// positive signs in again, negative removes the account.
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				if (dialog != null) {
		           dialog.dismiss();
		        }
				
				SSNotificationManager.getInstance().clearReAuthNotification((byte) network, uid);
		        
		        if (id == DialogInterface.BUTTON_POSITIVE) {
		        	// for FB re-auth, go through client side authentication
		        	if (scriptInterface.shouldClientAddAccount(network)) {
		        		scriptInterface.clientReAuthAccount(network);
		        	} else {
		        		sb.setLength(0);
			        	sb.append(reauth_uri);
			        	sb.append("/reauth.php");
			        	// For network 1, uid "u" and only_network 1 this gives reauth_uri +
			        	// "/reauth.php?network=1&uid=u&only_net=1".
			        	sb.append(TextUtils.replace(re_auth_params, 
			        					new String[] { "%network", "%uid" }, 
			        					new String[] { String.valueOf(network), uid }));
			        	
			        	if (only_network > -1) {
	    					sb.append("&");
	    					sb.append("only_net").append("=").append(only_network);
	    				}
			        	
			        	if (Constant.DEBUG_MODE) {
			        		Log.d(TAG, "reAuthAccount: " + sb.toString());
			        	}
			        	mWebView.loadUrl(sb.toString(), additional_header);
		        	}
		        	
		        	// Clearing the field allows the loading dialog again; sync_profile makes the
		        	// new sign-in reach the local profile later.
		        	reauth_dialog = null;
		        	sync_profile = true;
		        } else {
		        	// Signs the account out at the server; the callback shows the outcome in an OK
		        	// dialog.
		        	final AccountProfile profile = SocialScopePreferences.getInstance().getFilter((byte) network, uid);
		        	NetworkSignOutTask network_signout = new NetworkSignOutTask(AccountManageActivity.this, profile, new NetworkSignOutTask.SignOutCallback() {
							@Override
							public void execute(Boolean success, Response.SocialScopeError error) {
								Dialog d;
								DialogInterface.OnClickListener listener = null;
								CharSequence message;
								// On success the account and its filter are removed locally, and
								// the OK button reloads the page and marks a sync; on failure the
								// server message is shown, or a generic one if it is empty.
								if (success) { 
									message = getResources().getString(R.string.account_removal_success);
									try {
										SocialScopePreferences.getInstance().removeAccount(profile.getNetworkId(), profile.getUserId());
										SocialScopePreferences.getInstance().removeFilter(profile);
									} catch (Exception ie) {
										Log.e(TAG, "NetworkSignOutTask ", ie);
									}
									
									listener = new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int item) {
									        dialog.dismiss();
									        
									        reauth_dialog = null;
									        sync_profile = true;
									        
									        if (mWebView != null) {
									        	mWebView.reload();
									        }       
										}
									};
								} else {
									if (error != null && !TextUtils.isEmpty(error.getMessage())) {
										message = error.getMessage();
									} else {
										message = getResources().getString(R.string.account_removal_unsuccessful);
									}
								}
								
								d = NotificationUtilities.createOkDialog(AccountManageActivity.this, message, listener);
								d.show();
							}
					});
		        	network_signout.execute();
		        	
		        }
			}  
		};

		reauth_dialog = NotificationUtilities.createAlertDialog(this, reauth_dialog_label, positive_button, negative_button, listener);
		reauth_dialog.show();
	}

  	@Override
	public void onDestroy() {
		if (broadcast_reciever != null) {
			try {
				broadcast_reciever.unregister();
			} catch (Exception e) {}
		}
		super.onDestroy();
	}


  	/**
  	 * Listens only for the application's logged-out action while this activity exists.
  	 */
  	protected class UserStatusBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Unregisters first so onDestroy finds nothing to remove, then closes; finish then
			// takes its no-credentials branch if the connection has no credentials any more.
			if (CalbeVoApplication.INTENT_ACTION_LOGGED_OUT.equals(intent.getAction())) {
				unregister();
				finish();
			} 
		}

		public void unregister() {
			unregisterReceiver(this);
		}

		public void register() {
			// A failed registration is only logged, so the screen then stays open across a logout.
			try {
				IntentFilter intentFilter = new IntentFilter();
				intentFilter.addAction(CalbeVoApplication.INTENT_ACTION_LOGGED_OUT);
				registerReceiver(this, intentFilter);
			} catch (Exception ie) {
				Log.e(TAG, "register error: ", ie);
			}
		}

	}
	
	/**
	 * Callback for Web View
	 */
	final class MyWebViewClient extends WebViewClient {
		/**
		 * Returning false lets the WebView load every link itself, including other hosts, which is
		 * why onPageStarted tracks our_page.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			return false;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Log.d(TAG, "onPageStarted: " + url);
			// Compares the page host with the web domain, ignoring case; a URL with no host, such
			// as about:blank, gives null and so sets false.
			our_page = String.valueOf(Constant.ss_web_domain).equalsIgnoreCase(Uri.parse(url).getHost());
			// Removes any old loading dialog before showing a new one, so at most one is open.
			removeDialog(LOADING_DIALOG);

			// don't show main dialog when Re-Auth Dialog is showing
	    	if ((reauth_dialog == null || !reauth_dialog.isShowing()) && !isFinishing()) {
	    		showDialog(LOADING_DIALOG);
	    	}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			Log.d(TAG, "onPageFinished: " + url);
			removeDialog(LOADING_DIALOG);
		}

		@Override
		public void onTooManyRedirects(WebView view, Message cancelMsg, Message continueMsg) {
			Log.d(TAG, "onTooManyRedirects: ");
			removeDialog(LOADING_DIALOG);
		}

		@Override
		public void onReceivedHttpAuthRequest(final WebView view, final HttpAuthHandler handler, final String host, final String realm) {
			Log.d(TAG, "onReceivedHttpAuthRequest: " + host);
			// Only challenges from the web domain get the stored credentials; other hosts get the
			// default handling.
			if (host == null || !host.equalsIgnoreCase(String.valueOf(Constant.ss_web_domain))) {
				super.onReceivedHttpAuthRequest(view, handler, host, realm);
				return;
			}
			// Loads the credentials again if they were not available in onCreate but the
			// connection has them now.
			if (ss.getConnection() != null && ss.getConnection().hasCredentials() && (username == null || password == null)) {
				username = SocialScopePreferences.getInstance().getString("PREFERENCE_username", null);
				password = SocialScopePreferences.getInstance().getCredentialsPassword();
			}
			
			try {
				// Proceeds even when a credential is still null; any exception from the handler is
				// ignored.
				handler.proceed(username, password);
			} catch (Exception e) {}
		}

		@Override
		public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
			Log.d(TAG, "onReceivedError: " + failingUrl + " | " + description);
			removeDialog(LOADING_DIALOG);
			
			if (Constant.DEBUG_MODE) {
				Log.d(TAG, "onReceivedError" + errorCode + "|" + description + failingUrl);
			}

			Toast.makeText(AccountManageActivity.this, description, Toast.LENGTH_LONG).show(); 
		}
		
	}

	/**
	 * Callback for Web View Chrome (for JS Alerts)
	 */
	final class MyWebChromeClient extends WebChromeClient {

		@Override
		public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
			result.confirm();
			return true;
		}

		@Override
		public boolean onJsTimeout() {
			// Hides the loading dialog before the default timeout handling.
			removeDialog(LOADING_DIALOG);
			return super.onJsTimeout();
		}
		
		@Override
		public void onProgressChanged(WebView view, int progress) {
		}
		
	}


  	/**
	 * UI Bridge between JS and Java
	 */
	final class DemoJavaScriptInterface {
    	/**
    	 * Created while the activity is built on the UI thread, so runnables posted to it run on
    	 * the main looper.
    	 */
    	private Handler mHandler = new Handler();
    	
    	/**
    	 * The one- and no-argument overloads forward to the three-argument one, which reloads the
    	 * page only on success.
    	 */
    	UpdateFunctionsUtilities.UpdateFunctionsCallback unsubscribeCallback = new UpdateFunctionsUtilities.UpdateFunctionsCallback() {	
			@Override
			public void execute() {
				execute(Boolean.valueOf(true), null, false);
			}
			
			@Override
			public void execute(Boolean success, Response.SocialScopeError error) {
				execute(success, error, true);
			}
			
			@Override
			public void execute(Boolean success, Response.SocialScopeError error, boolean shouldUpdate) {
				if (success && mWebView != null) {
					mWebView.reload();
				}
			}
		};

    	@JavascriptInterface
    	public void done() {
    		if (!our_page) return;
    		finish();
    	}
	    
	    @JavascriptInterface
	    public void unsubscribeStream(final int streamId, final String value) {
	    	if (!our_page) return;
	    	// Called on the JavaBridge thread: the work runs on the UI thread.
	    	mHandler.post(new Runnable() { public void run() {
	    	if (ss.getConnection() == null || ss.getConnection().hasCredentials() == false) {
	    		return;
	    	}
	    	
	    	UserProfile profile = SocialScopePreferences.getInstance().getUserProfile();
	    	if (profile != null) {
		    	NetworkStreamInstance stream = profile.removeStream(streamId, value);
		    	
		    	try {
					SocialScopePreferences.getInstance().updateUserProfile(profile);
				} catch (Exception e) {}

		    	if (stream != null) {
					UpdateFunctionsUtilities.unsubscribeStream(AccountManageActivity.this, streamId, value, unsubscribeCallback);
		    	}   	
	    	}
	    	}});
	    }
	    
	    @JavascriptInterface
	    public void subscribeStream(final int streamId, final String value) {
	    	if (!our_page) return;
	    	// Called on the JavaBridge thread: the work runs on the UI thread.
	    	mHandler.post(new Runnable() { public void run() {
	    	if (ss.getConnection() == null || ss.getConnection().hasCredentials() == false) {
	    		return;
	    	}
	    	
	    	final UserProfile profile = SocialScopePreferences.getInstance().getUserProfile();
	    	
	    	if (profile != null) {
				UpdateFunctionsUtilities.UpdateFunctionsCallback subscribeCallback = new UpdateFunctionsUtilities.UpdateFunctionsCallback() {	
					@Override
					public void execute() {
						execute(Boolean.valueOf(true), null, false);
					}
					
					@Override
					public void execute(Boolean success, Response.SocialScopeError error) {
						execute(success, error, true);
					}
					
					@Override
					public void execute(Boolean success, Response.SocialScopeError error, boolean shouldUpdate) {
						if (success) {
							NetworkStreamInstance newStream = new NetworkStreamInstance(streamId, value);
							profile.addStream(newStream);
							
							try {
								SocialScopePreferences.getInstance().updateUserProfile(profile);
							} catch (Exception e) {}
							
							if (mWebView != null) {
								mWebView.reload();
							}
						}
					}
				};
				UpdateFunctionsUtilities.subscribeStream(AccountManageActivity.this, streamId, value, subscribeCallback);
	    	}
	    	}});
	    }
  	    
	    @JavascriptInterface
	    public void editAccount(int network, String uid){
	    	if (!our_page) return;
	    	// Called on the JavaBridge thread: the work runs on the UI thread.
	    	mHandler.post(new Runnable() { public void run() {
	    	if (Constant.DEBUG_MODE) {
	    		Log.d(TAG, "editAcccont: " + network + "|" + uid);
	    	}
	    	
	    	Dialog d;
	    	if (ss.getConnection() != null && ss.getConnection().hasCredentials()) {
	    		// Loading Profile from local storage
	    		NetworkAccount act = SocialScopePreferences.getInstance().getUserProfile().getAccount((byte)network, uid);
	    		if (act != null) {
	    			refreshPage = true;
	    			sync_profile = true;
	    			
	    			switch (act.getNetwork()) {
		    			case NetworkType.twitter: {
		    				Intent intent = new Intent(AccountManageActivity.this, TwitterProfileActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

							// Adding parameters to intent
							intent.putExtra("ProfileActivity.profile.user", uid);
							intent.putExtra("ProfileActivity.profile.network", act.getNetwork());
							startActivity(intent);
							break;
		    			}
	    				case NetworkType.facebook: {
	    					Intent intent = new Intent(AccountManageActivity.this, FacebookProfileActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

							// Adding parameters to intent
							intent.putExtra("ProfileActivity.profile.user", uid);
							intent.putExtra("ProfileActivity.profile.network", act.getNetwork());
							startActivity(intent);
							break;
		    			}
		    			case NetworkType.flickr: {
		    				Intent intent = new Intent(AccountManageActivity.this, FlickrProfileActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

							// Adding parameters to intent
							intent.putExtra("ProfileActivity.profile.user", uid);
							intent.putExtra("ProfileActivity.profile.network", act.getNetwork());
							startActivity(intent);
							break;
		    			}
		    			case NetworkType.foursq: {
		    				Intent intent = new Intent(AccountManageActivity.this, FourSquareProfileActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

							// Adding parameters to intent
							intent.putExtra("ProfileActivity.profile.user", uid);
							intent.putExtra("ProfileActivity.profile.network", act.getNetwork());
							startActivity(intent);
							break;
		    			}
		    			case NetworkType.tumblr: {
		    				Intent intent = new Intent(AccountManageActivity.this, TumblrProfileActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

							// Adding parameters to intent
							intent.putExtra("ProfileActivity.profile.user", uid);
							intent.putExtra("ProfileActivity.profile.network", act.getNetwork());
							startActivity(intent);
							break;
		    			}
		    			case NetworkType.instagram: {
		    				Intent intent = new Intent(AccountManageActivity.this, InstagramProfileActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

							// Adding parameters to intent
							intent.putExtra("ProfileActivity.profile.user", uid);
							intent.putExtra("ProfileActivity.profile.network", act.getNetwork());
							startActivity(intent);
							break;
		    			}
		    			// Networks without a profile screen get a not-supported dialog.
		    			default:
		    				d = NotificationUtilities.createOkDialog(AccountManageActivity.this, 
		    						getString(R.string.network_profile_not_supported), 
		    						null);
		    				d.show();
		    				break;
	    			}

	    		} else {
	    			d = NotificationUtilities.createOkDialog(AccountManageActivity.this, 
	    					getString(R.string.err_account_not_found), 
	    					null);
	    			d.show();
	    		}
	    	} else {
	    		d = NotificationUtilities.createOkDialog(AccountManageActivity.this, 
	    				getString(R.string.err_account_edit_not_logedin), 
	    				null);
	    		d.show();
	    	}
	    	}});
	    }
	    
	    
	    @JavascriptInterface
	    public void reauthAccount(final int _network, final String _uid) {
	    	if (!our_page) return;
	    	// Called on the JavaBridge thread: the work runs on the UI thread.
	    	mHandler.post(new Runnable() { public void run() {
	    	// don't show Re-Auth Dialog if it exists
	    	if (reauth_dialog == null || !reauth_dialog.isShowing()) {
	    		displayReAuthDialog(_network, _uid);
	    	}
	    	}});
	    }
	    
	    
    	@JavascriptInterface
    	public void displayError(final String error) {
    		if (!our_page) return;
    		if (!TextUtils.isEmpty(error) && AccountManageActivity.this != null) {
    			Activity rootActivity = AccountManageActivity.this;
    		    while(rootActivity.getParent() != null) {
    		        rootActivity = rootActivity.getParent();
    		    }
    			
    			final Activity dialogActivity = rootActivity;
    			
    			mHandler.post(new Runnable() {
    				@Override
					public void run() {
    					final Dialog d = NotificationUtilities.createOkDialog(dialogActivity, error, null);
    					d.show();
    				}
    			});
    		}
    	}
    	
    	@JavascriptInterface
    	public boolean shouldClientAddAccount(int network) {
    		return (((byte)network) == NetworkType.facebook);
    	}
    	
    	@JavascriptInterface
    	public void clientAddAccount(int network) {
    		if (!our_page) return;
    		AccountManageActivity.this.runOnUiThread(new Runnable() { 
    			public void run() {
    				CalbeVoFacebook.getInstance().getFBInstance().authorize(AccountManageActivity.this, CalbeVoFacebook.getInstance().getPermissionsList(), new FBLoginDialogListener());
    			}
    		 });
    	}
    	
    	@JavascriptInterface
    	public void clientReAuthAccount(int network) {
    		if (!our_page) return;
    		AccountManageActivity.this.runOnUiThread(new Runnable() { 
    			public void run() {
    				CalbeVoFacebook.getInstance().getFBInstance().authorize(AccountManageActivity.this, CalbeVoFacebook.getInstance().getPermissionsList(), new FBLoginDialogListener());
    			}
    		 });
    	}
    	
    	@JavascriptInterface
    	public void loadingAuthPage(String network) {
    		if (!our_page) return;
    		sync_profile = true;
    		at_home_page = false;
    	}
    	
    	@JavascriptInterface
    	public void signInToNetwork(String network) {
    		if (!our_page) return;
    		sync_profile = true;
    		at_home_page = false;
    	}

    	@JavascriptInterface
    	public void startLoading(String text) {
    		if (!our_page) return;
    		// Called on the JavaBridge thread: the work runs on the UI thread.
    		mHandler.post(new Runnable() { public void run() {
    		removeDialog(LOADING_DIALOG);
    		if (reauth_dialog == null || !reauth_dialog.isShowing()) {
    			showDialog(LOADING_DIALOG);
    		}
    		}});
    	}

    	@JavascriptInterface
    	public void stopLoading() {
    		if (!our_page) return;
    		// Called on the JavaBridge thread: the work runs on the UI thread.
    		mHandler.post(new Runnable() { public void run() {
    		removeDialog(LOADING_DIALOG);
    		}});
    	}

    	@JavascriptInterface
    	public void managePage() {
    		if (!our_page) return;
    		// Called on the JavaBridge thread: the work runs on the UI thread.
    		mHandler.post(new Runnable() { public void run() {
    		at_home_page = true;
    		
    		if (Constant.DEBUG_MODE) {
    			Log.d(TAG, "managePage was called");
    		}
    		
    		try {
	    		if (sync_profile) {
	    			SyncProfileTask pTask = new SyncProfileTask(getApplicationContext(), null);
					pTask.setSyncFacebook(sync_facebook);
					pTask.execute();
	    		}
	    		sync_facebook = false;
				sync_profile = false;
	    	} catch (Exception ie) {
				Log.e(TAG, "Fail to kick off sync", ie);
			}
    		}});
    	}
    	
	}
	
	
	/**
	 * FB Login
	 */
	private final class FBLoginDialogListener implements Facebook.DialogListener {
    	@Override
    	public void onComplete(Bundle values) {
    		Log.d("LB", "Login Success. onComplete");
    		SessionEvents.onLoginSuccess();
    		sync_facebook = false;
    		
    		// An invalid session leaves sync_facebook false and loads nothing.
    		if (CalbeVoFacebook.getInstance().getFBInstance().isSessionValid()) {
    			// successfully logged in, so now send auth properly to ss.server
    			sync_facebook = true;
    			
    			sb.setLength(0);
	        	sb.append(reauth_uri);
	        	sb.append("/clientauth");
	        	sb.append(TextUtils.replace(fb_client_auth_params, 
	        					new String[] { "%fb_token", "%fb_expires" }, 
	        					new String[] { CalbeVoFacebook.getInstance().getFBInstance().getAccessToken(), String.valueOf(CalbeVoFacebook.getInstance().getFBInstance().getAccessExpires()) }));
	        	
	        	// Keeps the single-network view through the client auth, as the reauth.php URL
	        	// does.
	        	if (only_network > -1) {
					sb.append("&");
					sb.append("only_net").append("=").append(only_network);
				}
	        	
	    		if (Constant.DEBUG_MODE) {
	        		// The log line holds only the base and path, not the query with the token.
	        		Log.d(TAG, "clientAuthAccount: " + reauth_uri + "/clientauth");
	        	}
	        	if (mWebView != null) {
	        		// The page is left after sign-in, so onPause set refreshPage; clearing it
	        		// keeps onResume from reloading over this load.
	        		refreshPage = false;
	        		mWebView.loadUrl(sb.toString(), additional_header);
	        	}
    		}
        }
    	
    	
    	@Override
        public void onFacebookError(FacebookError error) {
    		Log.d("LB", "onFacebookError: " + error.getMessage());
    		SessionEvents.onLoginError(error.getMessage());
    		sync_facebook = false;
    		if (mWebView != null) {
    		}
        }
        
        @Override
        public void onError(DialogError error) {
        	Log.d("LB", "onError: " + error.getMessage());
        	SessionEvents.onLoginError(error.getMessage());
    		sync_facebook = false;
    		if (mWebView != null) {
    		}
        }

        @Override
        public void onCancel() {
        	Log.d("LB", "onCancel");
        	SessionEvents.onLoginError("Action Canceled");
    		sync_facebook = false;
    		if (mWebView != null) {
    		}
        }
    }

}
