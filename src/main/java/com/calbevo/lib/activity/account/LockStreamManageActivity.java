/*
 * Lists network accounts and account-free streams so the signed-in user can open a stream,
 * subscribe or unsubscribe, or open an account's profile or management screen. onCreate sends
 * users without credentials or a stored profile to login; otherwise it reads mode flags, and setup
 * builds the options through setupStreamOptions and binds them with StreamArrayAdapter. While the
 * list is empty, mProfileWaitRunnable re-checks the stored networks every second and calls setup
 * once they are ready. Subscription changes go through UpdateFunctionsUtilities and refresh the
 * adapter from callbacks. In the post-registration flow, finishing leads to the main screen.
 */
package com.calbevo.lib.activity.account;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.gesture.GestureOverlayView;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calbevo.lib.CalbeVoApplication;
import com.calbevo.lib.Constant;
import com.calbevo.lib.R;
import com.calbevo.lib.SocialScopeFragmentActivity;
import com.calbevo.lib.activity.LoginOptionsActivity;
import com.calbevo.lib.activity.TabViewInterface;
import com.calbevo.lib.activity.profile.FacebookProfileActivity;
import com.calbevo.lib.activity.profile.FourSquareProfileActivity;
import com.calbevo.lib.activity.profile.InstagramProfileActivity;
import com.calbevo.lib.activity.profile.TumblrProfileActivity;
import com.calbevo.lib.activity.profile.TwitterProfileActivity;
import com.calbevo.lib.enumerations.NetworkStream;
import com.calbevo.lib.enumerations.NetworkType;
import com.calbevo.lib.listener.BackGestureListener;
import com.calbevo.lib.util.SocialScopePreferences;
import com.calbevo.lib.util.updates.UpdateFunctionsUtilities;
import com.calbevo.lib.vo.NetworkAccount;
import com.calbevo.lib.vo.NetworkAccountStreamOption;
import com.calbevo.lib.vo.NetworkStreamInstance;
import com.calbevo.lib.vo.NetworkStreamOption;
import com.calbevo.lib.vo.StreamOption;
import com.calbevo.lib.vo.user.UserProfile;
import com.calbevo.lib.web.request.Response;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class LockStreamManageActivity extends SocialScopeFragmentActivity {

	public static final String TAG = LockStreamManageActivity.class.getSimpleName();

	private CalbeVoApplication ss = null;
	final Activity activity = this;

	protected ListView mListView = null;
	protected List<StreamOption> mStreamOptions = null;
	protected StreamArrayAdapter mAdapter = null;
	protected LayoutInflater mInflator = null;
	Handler mHandler = new Handler();
	private BackGestureListener mBackGestureListener = null;
	
	protected boolean mIsEditMode = false;
	protected boolean mOnlyStreamsMode = false;	
	protected Button mEditButton = null;

	public static final String KEY_ONLY_STREAMS = "com.calbevo.lib.activity.account.StreamManageActivity.only_streams";
	public static final String KEY_AFTER_REGISTRATION = "com.calbevo.lib.activity.account.StreamManageActivity.after_registration";
	protected boolean mIsNewUserFlow = false;	

	/**
	 * Keeps polling while the stored network list is null or has fewer than two entries, reposting
	 * itself on mHandler after 1000 ms. Once the list is ready it stops and calls setup only if
	 * the options are still empty, so a list already filled elsewhere is not rebuilt.
	 */
	private Runnable mProfileWaitRunnable = new Runnable() {
		
		@Override
		public void run() {
			Log.d(TAG, "IN PROFILEWAIT RUNNABLE...");
			List<NetworkType> netOptions = SocialScopePreferences.getInstance().getNetworks();
			//check if Networks info is ready
			if(netOptions == null || netOptions.isEmpty() || netOptions.size() == 1){
				Log.d(TAG, "IN PROFILEWAIT RUNNABLE...Networks is null");
				mHandler.postDelayed(this, 1000);	
			}
			else{
				Log.d(TAG, "IN PROFILEWAIT RUNNABLE...Networks is not null");
				mHandler.removeCallbacks(this);
				//re-setup stream if stream is null
				if(mStreamOptions == null || mStreamOptions.isEmpty()){
					Log.d(TAG, "IN PROFILEWAIT RUNNABLE...Steams are null");
					setup();
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ss = (CalbeVoApplication) getApplication();
		// The screen needs both a connection with credentials and a stored profile; if either is
		// missing, the else branch opens login and closes this screen.
		if (ss.getConnection().hasCredentials() && SocialScopePreferences.getInstance().getUserProfile() != null) {
			
			// With no saved state, the intent extras are read instead. A first launch therefore
			// takes its flags from the caller, and a recreated screen takes the flags written in
			// onSaveInstanceState.
			if(savedInstanceState == null){
				savedInstanceState = getIntent().getExtras();
			}			
			if(savedInstanceState != null){
				if(savedInstanceState.containsKey(KEY_ONLY_STREAMS)){
					mOnlyStreamsMode = savedInstanceState.getBoolean(KEY_ONLY_STREAMS, mOnlyStreamsMode);
					// Only-streams mode always starts in edit mode, so tapping a stream row
					// toggles its subscription instead of opening the stream.
					if(mOnlyStreamsMode){
						mIsEditMode = true;
					}
				}
				
				if(savedInstanceState.containsKey(KEY_AFTER_REGISTRATION)){
					mIsNewUserFlow = savedInstanceState.getBoolean(KEY_AFTER_REGISTRATION, mOnlyStreamsMode);
					if(mIsNewUserFlow){
						SocialScopePreferences.getInstance().setBoolean("PREFERENCE_SEEN_STREAM_DIALOG", true);		
					}		
				}				
			}
		
			mInflator = LayoutInflater.from(this);
			setContentView(R.layout.lock_stream_selection_view);
			
			final GestureOverlayView gestureLayer = (GestureOverlayView) findViewById(R.id.gesture_overlay);
			if(gestureLayer != null){
				mBackGestureListener = new BackGestureListener(this, gestureLayer);		
				gestureLayer.addOnGesturePerformedListener(mBackGestureListener);
			}

			int func = DRAFTS_ICON | SETTINGS_ICON | APP_ICON;
			mEditButton = (Button) findViewById(R.id.edit_button);
			setupEditButton();
			setupCustomHeader(func, null);	
			
			View bannerView = findViewById(R.id.stream_banner_space);
			if(bannerView != null){
				if(mIsNewUserFlow){
					bannerView.setVisibility(View.VISIBLE);
				}else{
					bannerView.setVisibility(View.GONE);
				}
			}

			// If setup found no options, the runnable runs at once: it either calls setup again or
			// schedules its next check one second later.
			setup();
			if(mStreamOptions ==  null || mStreamOptions.isEmpty()){
				mProfileWaitRunnable.run();
			}
		} else {
			Intent intent = new Intent(this, LoginOptionsActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		outState.putBoolean(KEY_ONLY_STREAMS, mOnlyStreamsMode);
		outState.putBoolean(KEY_AFTER_REGISTRATION, mIsNewUserFlow);	
	}
	
	@Override
	protected void onPause() {
		// Stops polling while paused. onResume restarts it if the list is still empty.
		mHandler.removeCallbacks(mProfileWaitRunnable);
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The list is rebuilt on every resume. Removing the callback before posting keeps a single
		// polling chain when onCreate has already started one.
		setup();
		if(mStreamOptions == null || mStreamOptions.isEmpty()){
			mHandler.removeCallbacks(mProfileWaitRunnable);
			mHandler.post(mProfileWaitRunnable);
		}
	}
	
	/**
	 * The button shows the edit-off text while editing and edit-on otherwise. This runs at start
	 * and after each toggle that does not close the screen.
	 */
	protected void setupEditButton(){
		if(mEditButton != null){
			if(mIsEditMode){
				mEditButton.setText(R.string.btn_titlebar_edit_off);
			}
			else{
				mEditButton.setText(R.string.btn_titlebar_edit_on);
			}
			mEditButton.setVisibility(View.VISIBLE);
			mEditButton.setOnClickListener(editButtonClickListener);
		}
	}
	
	final View.OnClickListener editButtonClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if(mEditButton != null){
				// Leaving edit mode in the post-registration or only-streams flow closes the
				// screen. Any other toggle relabels the button and rebuilds the list, so rows
				// switch between edit and normal icons.
				mIsEditMode = !mIsEditMode;
				if(!mIsEditMode && mIsNewUserFlow){
					finish();
				}
				else if(!mIsEditMode && mOnlyStreamsMode){
					finish();
				}
				else{
					setupEditButton();
					setup();
				}
			}
		}
	};
		
	/**
	 * Makes one row for each network that supports accounts and one for each stream that needs no
	 * account, skipping networks whose id is 3. Account rows come first and each group is sorted
	 * in natural order; only-streams mode drops the account rows. The result is stored only when
	 * at least one account row exists. Otherwise mStreamOptions keeps its previous value, which is
	 * how the polling sees an empty list. Example: one network with accounts and streams s2, s1
	 * gives [network, s1, s2] when s1 sorts first.
	 */
	protected void setupStreamOptions() {

		List<StreamOption> streamOptions = new ArrayList<StreamOption>();
		List<StreamOption> networkStreamOptions = new ArrayList<StreamOption>();		
		List<NetworkType> possibleNetworks = SocialScopePreferences.getInstance().getNetworks();
		if(possibleNetworks != null){
			
			for (NetworkType type : possibleNetworks) {
				if(type.getId() != 3){
					if(type.getNumberAccountsSupported() > 0){
						networkStreamOptions.add(new NetworkAccountStreamOption(type));
					}
					for (NetworkStream stream : type.getSupportedNetworkStreamList()) {
						if(!stream.isAccountRequired()){
							streamOptions.add(new NetworkStreamOption(stream));
						}
					}
				}
			}
			if(!networkStreamOptions.isEmpty()){
				Collections.sort(networkStreamOptions);
				Collections.sort(streamOptions);				
				if(mOnlyStreamsMode){
					mStreamOptions = streamOptions;
				}
				else{
					networkStreamOptions.addAll(streamOptions);
					mStreamOptions = networkStreamOptions;
				}
			}
		}
	}
	
	/**
	 * Closing through the edit toggle or the cancel listener ends up here. In the
	 * post-registration flow this broadcasts the logged-in action and opens the main screen with
	 * CLEAR_TOP first.
	 */
	@Override
	public void finish() {
		if(mIsNewUserFlow){
			sendBroadcast(new Intent(CalbeVoApplication.INTENT_ACTION_LOGGED_IN));	
			Intent intent = new Intent(this, Constant.MAIN_ACTIVITY_CLASS);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);			
		}
		
		super.finish();
	}
	
	/**
	 * Both shorter overloads pass into the three-argument one, which refreshes the list only on
	 * success.
	 */
	UpdateFunctionsUtilities.UpdateFunctionsCallback unsubscribeCallback = new UpdateFunctionsUtilities.UpdateFunctionsCallback() {
		
		@Override
		public void execute() {
			execute(true, null, false);
		}
		
		@Override
		public void execute(Boolean success, Response.SocialScopeError error) {
			execute(success, error, true);
		}
		
		@Override
		public void execute(Boolean success, Response.SocialScopeError error, boolean shouldUpdate) {
			if(success){
				if(mAdapter != null){
					mAdapter.notifyDataSetChanged();
				}
			}
		}
	};
	
	/**
	 * The stream is removed from the stored profile and saved before any server call, and a save
	 * exception is caught and ignored. The server unsubscribe is sent only if the profile actually
	 * held that stream.
	 */
	public void unsubscribeStream(int networkStream, String uid){
		if(ss.getConnection() == null || !ss.getConnection().hasCredentials()){
			return;
		}
		
		UserProfile profile = SocialScopePreferences.getInstance().getUserProfile();
		if(profile != null){
			NetworkStreamInstance stream = profile.removeStream(networkStream, uid);
			try {
				SocialScopePreferences.getInstance().updateUserProfile(profile);
			} catch (Exception e) {
				
			}
			
			if(stream != null){
				UpdateFunctionsUtilities.unsubscribeStream(activity, networkStream, uid, unsubscribeCallback);
			}
		}
	}
	
	/**
	 * This works in the opposite order to unsubscribeStream: the server request comes first. The
	 * stream is added to the stored profile and the list refreshed only when the callback reports
	 * success, so a failed request leaves local state as it was.
	 */
	public void subscribeStream(final int networkStream, final String uid){
		if(ss.getConnection() == null || !ss.getConnection().hasCredentials()){
			return;
		}
		
		final UserProfile profile = SocialScopePreferences.getInstance().getUserProfile();
		if(profile != null){
			UpdateFunctionsUtilities.UpdateFunctionsCallback subscribeCallback = new UpdateFunctionsUtilities.UpdateFunctionsCallback() {
				
				@Override
				public void execute() {
					execute(true, null, false);
				}
				
				@Override
				public void execute(Boolean success, Response.SocialScopeError error) {
					execute(success, error, true);
				}
				
				@Override
				public void execute(Boolean success, Response.SocialScopeError error, boolean shouldUpdate) {
					if(success){				
						NetworkStreamInstance newStream = new NetworkStreamInstance(networkStream, uid);
						profile.addStream(newStream);
						try {
							SocialScopePreferences.getInstance().updateUserProfile(profile);
						} catch (Exception e) {
							
						}
						if(mAdapter != null){
							mAdapter.notifyDataSetChanged();
						}
					}
				}
			};
			UpdateFunctionsUtilities.subscribeStream(activity, networkStream, uid, subscribeCallback);	
		}
	}	
	
	/**
	 * A subscribed option opens the profile screen of the first stored account on that network,
	 * found by narrowing the option id to a byte. The switch picks the profile activity by the
	 * account's network value; nothing starts for other values or when no account is stored. An
	 * unsubscribed option opens AccountManageActivity limited to that network through a byte
	 * extra.
	 */
	protected void startAccountManageActivity(StreamOption option){
		Intent intent = null;
		int network = option.getId();
		if(option.isSubscribed()){

			//start profile activity
			if(ss.getConnection() == null || !ss.getConnection().hasCredentials() || SocialScopePreferences.getInstance().getUserProfile() == null){
				return;
			}
			UserProfile profile = SocialScopePreferences.getInstance().getUserProfile();		
			List<NetworkAccount> acts = profile.getAccounts((byte) network);
			String uid = null;
			NetworkAccount act = null;
			if(acts != null && !acts.isEmpty()){
				act = acts.get(0);
				uid = act.getUserId();
			}		

			if(act != null){
				switch (act.getNetwork()) {
				case 0:
					intent = new Intent(this, TwitterProfileActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("ProfileActivity.profile.user", uid);
					intent.putExtra("ProfileActivity.profile.network", act.getNetwork());
					startActivity(intent);
					break;
				case 1:
					intent = new Intent(this, FacebookProfileActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("ProfileActivity.profile.user", uid);
					intent.putExtra("ProfileActivity.profile.network", act.getNetwork());
					startActivity(intent);
					break;
				case 6:
					intent = new Intent(this, TumblrProfileActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("ProfileActivity.profile.user", uid);
					intent.putExtra("ProfileActivity.profile.network", act.getNetwork());
					startActivity(intent);
					break;
				case 4:
					intent = new Intent(this, FourSquareProfileActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("ProfileActivity.profile.user", uid);
					intent.putExtra("ProfileActivity.profile.network", act.getNetwork());
					startActivity(intent);
					break;
				case 7:
					intent = new Intent(this, InstagramProfileActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("ProfileActivity.profile.user", uid);
					intent.putExtra("ProfileActivity.profile.network", act.getNetwork());
					startActivity(intent);
					break;
				default:
					break;
				}		
			}
		}
		else{
			//start account manage activity
			intent = new Intent(this, AccountManageActivity.class);
			intent.putExtra("AccountManageActivity.KEY_ONLY_NETWORK", (byte) network);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}		
	}

	/**
	 * Each call looks up the list view again and rebuilds the options. A new adapter is set only
	 * when options exist, so an empty result leaves any earlier adapter in place.
	 */
	protected void setup() {

		mListView = (ListView) findViewById(android.R.id.list);
		setupStreamOptions();
		if(mStreamOptions != null && !mStreamOptions.isEmpty()){
			mAdapter = new StreamArrayAdapter(this, R.layout.list_stream_layout, mStreamOptions);
			mListView.setAdapter(mAdapter);		
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Every id returns null, so no managed dialog is ever created here.
		return null;
	}

	/**
	 * Cancelling closes through the overridden finish, so the post-registration redirect still
	 * happens.
	 */
	DialogInterface.OnCancelListener onCancellistener = new DialogInterface.OnCancelListener() {
		public void onCancel(DialogInterface dialog) {
			finish();
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Keeps its own reference to the list it gives ArrayAdapter; this field hides the activity's
	 * mStreamOptions.
	 */
	protected class StreamArrayAdapter extends ArrayAdapter<StreamOption> {

		protected List<StreamOption> mStreamOptions = null;

		public StreamArrayAdapter(Context context, int textViewResourceId, List<StreamOption> objects) {
			super(context, textViewResourceId, objects);
			mStreamOptions = objects;			
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View delegateView = convertView;
			// Recycled rows are reused. Each bind resets the icon, title, description and row
			// click handler, and either gives the subscribe button a new listener or hides it.
			if (delegateView == null) {
				delegateView = mInflator.inflate(R.layout.list_stream_layout, null);
			}

			if (mStreamOptions != null) {
				final StreamOption option = mStreamOptions.get(position);
				if (option != null) {
					
					View.OnClickListener itemClickListener = new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Outside edit mode, a stream row opens StreamUpdatesActivity; in edit
							// or only-streams mode it toggles the subscription. A network row
							// always goes to startAccountManageActivity. Account-free streams use
							// an empty uid everywhere.
							if(option.getType() == StreamOption.StreamType.Stream){
								if(!mIsEditMode && !mOnlyStreamsMode){
									//keep behavior of just going to stream
									Intent intent = new Intent(LockStreamManageActivity.this, StreamUpdatesActivity.class);
									NetworkStreamInstance streamInstance = new NetworkStreamInstance(option.getId(), "");
									intent.putExtra("com.calbevo.lib.activity.account.stream.instance", streamInstance);
									intent.putExtra(TabViewInterface.KEY_HEADER_CUSTOM_ICON, option.getNavigationIcon());
									intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									startActivity(intent);			
								}
								else if(option.isSubscribed()){
									unsubscribeStream(option.getId(), "");
								}
								else{
									subscribeStream(option.getId(), "");
								}
							}
							else if(option.getType() == StreamOption.StreamType.Network){
								startAccountManageActivity(option);
							}
						}
					};
					delegateView.findViewById(R.id.mainlayout).setOnClickListener(itemClickListener);
					
					ImageView icon = (ImageView) delegateView.findViewById(R.id.icon);
					icon.setImageResource(option.getIcon());
					
					TextView tView = (TextView) delegateView.findViewById(R.id.name);
					// Locale.ENGLISH keeps the upper-cased title the same on every device; for
					// example, 'i' does not become a dotted capital under a Turkish locale.
					tView.setText(option.getTitle().toUpperCase(Locale.ENGLISH));
					
					String description = option.getDescription();
					TextView tView1 = (TextView) delegateView.findViewById(R.id.description);
					// A description that is null, empty or only whitespace hides the line; for
					// example, "  " has a trimmed length of 0.
					if(description != null && !TextUtils.isEmpty(description) && TextUtils.getTrimmedLength(description) > 0){
						tView1.setVisibility(View.VISIBLE);
						tView1.setText(option.getDescription());
					}
					else{
						tView1.setVisibility(View.GONE);
					}
					
					ImageView icon1 = (ImageView) delegateView.findViewById(R.id.subscribe_button);
					if(option.isSubscribed()){
						int iconResource;
						// Subscribed rows use the edit-mode unsubscribe icon while editing. An
						// icon id of 0 or less hides the button.
						if(mIsEditMode){
							iconResource = option.getEditUnsubscribeIcon();
						}
						else{
							iconResource = option.getUnsubscribeIcon();
						}
						
						if(iconResource > 0){
							icon1.setImageResource(iconResource);
							icon1.setVisibility(View.VISIBLE);
							icon1.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									if(option.getType() == StreamOption.StreamType.Stream){
										unsubscribeStream(option.getId(), "");
									}
									else if(option.getType() == StreamOption.StreamType.Network){
										startAccountManageActivity(option);
									}
								}
							});
						}
						else{
							icon1.setVisibility(View.GONE);
						}
					}
					else{
						// Unsubscribed rows show the subscribe icon only if its id is positive.
						// Tapping it subscribes a stream or opens account management for a
						// network.
						int iconResource = option.getSubscribeIcon();
						if(iconResource > 0){
							icon1.setImageResource(iconResource);
							icon1.setVisibility(View.VISIBLE);
							icon1.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									if(option.getType() == StreamOption.StreamType.Stream){
										subscribeStream(option.getId(), "");
									}
									else if(option.getType() == StreamOption.StreamType.Network){
										startAccountManageActivity(option);
									}									
								}
							});
						}
						else{
							icon1.setVisibility(View.GONE);
						}
					}
				}
			}
			return (delegateView);
		}
	}
}
