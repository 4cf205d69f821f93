/*
 * Shows a list screen of network rows and account-free stream rows where the user subscribes to or
 * unsubscribes from streams and opens profile or account screens. setup builds the rows through
 * setupStreamOptions and binds them to a new StreamArrayAdapter. It runs on create, on every
 * resume and on each edit toggle, so the list is rebuilt each time. Two flags, only-streams and
 * after-registration, come from saved state or the intent and decide edit mode, header navigation
 * and where finish leads. Row clicks call subscribeStream, unsubscribeStream or
 * startAccountManageActivity, and the subscription callbacks redraw the adapter.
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
import com.calbevo.lib.activity.invite.InviteManageActivity;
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

public class StreamManageActivity extends SocialScopeFragmentActivity {
    public static final String TAG = StreamManageActivity.class.getSimpleName();
    
    /**
     * Boolean read from saved state or intent extras. When true, onCreate turns edit mode on,
     * setupStreamOptions lists only stream rows, and turning edit mode off finishes the screen.
     */
    public static final String KEY_ONLY_STREAMS = "com.calbevo.lib.activity.account.StreamManageActivity.only_streams";
    /**
     * Boolean read from saved state or intent extras. When true, the banner shows and header
     * navigation stays off. Turning edit mode off finishes the screen, and finish broadcasts a
     * login and opens the next screen.
     */
    public static final String KEY_AFTER_REGISTRATION = "com.calbevo.lib.activity.account.StreamManageActivity.after_registration";
    
    final Activity activity = this;
    
    protected ListView mListView = null;
    /**
     * Rows built by setupStreamOptions. The same list object is handed to the adapter, and each
     * setup replaces it with a new list instead of changing the old one.
     */
    protected List<StreamOption> mStreamOptions = null;
    protected  StreamArrayAdapter mAdapter = null;
    protected  LayoutInflater mInflator = null;
    
    Handler handler = new Handler();
    /**
     * Application object cast in onCreate. The subscribe, unsubscribe and profile paths read its
     * connection to check for credentials, so it must be set before any row click is handled.
     */
    private CalbeVoApplication ss;
    private BackGestureListener mBackGestureListener = null;
    
    /**
     * When true, stream-row taps toggle the subscription instead of opening the stream, and
     * subscribed rows use the edit unsubscribe icon.
     */
    protected boolean mIsEditMode = false;
    protected boolean mOnlyStreamsMode = false;
    protected Button mEditButton = null;
    
    // set when the screen is opened right after registration
    protected boolean mIsNewUserFlow = false;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bnd = savedInstanceState;
        
        // Saved state takes priority over the intent extras, so a recreated screen keeps the flags
        // written by onSaveInstanceState.
        if ( bnd == null ){
            bnd = getIntent().getExtras();
        }
        
        if ( bnd != null ){
            // A true only-streams flag forces edit mode on. A false one leaves edit mode at its
            // default of false.
            if ( bnd.containsKey(KEY_ONLY_STREAMS) ){
                mOnlyStreamsMode = bnd.getBoolean(KEY_ONLY_STREAMS, mOnlyStreamsMode);
                if ( mOnlyStreamsMode ){
                    mIsEditMode = true;
                }
            }
            
            if ( bnd.containsKey(KEY_AFTER_REGISTRATION) ){
                mIsNewUserFlow = bnd.getBoolean(KEY_AFTER_REGISTRATION, mOnlyStreamsMode);
                // Entering through the after-registration flow records the
                // PREFERENCE_SEEN_STREAM_DIALOG preference as true.
                if ( mIsNewUserFlow ) SocialScopePreferences.getInstance().setBoolean("PREFERENCE_SEEN_STREAM_DIALOG", true);
            }
        }
        
        mInflator = LayoutInflater.from(this);
        
        setContentView(R.layout.stream_selection_view);
        
        // Check For Back Swipe Gesture
        GestureOverlayView gestureLayer = (GestureOverlayView)findViewById(R.id.gesture_overlay);
        
        // The gesture overlay is optional in the layout. Without it, no back-swipe listener is
        // attached.
        if ( gestureLayer != null ) {
            mBackGestureListener = new BackGestureListener(this, gestureLayer);
            gestureLayer.addOnGesturePerformedListener(mBackGestureListener);
        }
        
        // header function flags
        int func = HEADER_MENTIONED_NOTIFICAITON | HEADER_PRIVATE_NOTIFICAITON;
        
        View bannerView = findViewById(R.id.stream_banner_space);
        
        // The new-user flow shows the banner and leaves navigation out of the header flags.
        // Otherwise navigation is added and the banner is hidden. If the banner view is missing,
        // neither happens, so navigation is not added.
        if ( bannerView != null ) {
            if ( mIsNewUserFlow ) {
                bannerView.setVisibility(View.VISIBLE);
            } else {
                func |= HEADER_NAVIGATION;
                bannerView.setVisibility(View.GONE);
            }
        }
        
        int header_image = R.drawable.ic_actionbar_settings;

        // The button must be looked up before setupEditButton, which does nothing when it is null.
        mEditButton = (Button)findViewById(R.id.edit_button);
        setupEditButton();
        
        Bundle args = new Bundle();
        args.putInt("com.socialscope.header.icon_resouce", header_image);
        
        // The header gets the mention and private notification flags, plus navigation outside the
        // new-user flow, with the settings icon passed through args.
        setupCustomHeader(func, args);
        
        // The application is cast before setup so that later row clicks can read its connection.
        ss = (CalbeVoApplication)getApplicationContext();
        setup();
    }
    
        
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both flags are saved so onCreate restores them ahead of the intent extras. Edit mode
        // itself is not saved; onCreate derives it again from the only-streams flag.
        outState.putBoolean(KEY_ONLY_STREAMS, mOnlyStreamsMode);
        outState.putBoolean(KEY_AFTER_REGISTRATION, mIsNewUserFlow);
    }
      
    
    @Override
    protected void onPause() {
        super.onPause();
    }
    
    @Override
    public void onDestroy(){
        super.onDestroy();
    }
    
    @Override
    protected void onResume(){
        super.onResume();
        // Rebuilds the rows and creates a fresh adapter on every resume, including the resume that
        // follows onCreate.
        setup();
    }
    
    /**
     * While editing, the label shows the edit-off text, and otherwise the edit-on text. The method
     * also makes the button visible and attaches the toggle listener.
     */
    protected void setupEditButton(){
        if ( mEditButton != null ){
            if ( mIsEditMode ){
                mEditButton.setText(R.string.btn_titlebar_edit_off);
            } else {
                mEditButton.setText(R.string.btn_titlebar_edit_on);
            }
            mEditButton.setVisibility(Button.VISIBLE);
            mEditButton.setOnClickListener(editButtonClickListener);
        }
    }
    
    final View.OnClickListener editButtonClickListener = new View.OnClickListener(){
        
        @Override
        public void onClick(View v) {
            if ( mEditButton != null ) {
                // Edit mode is flipped first. Leaving edit mode in either flagged flow finishes
                // the screen; otherwise the label and rows are rebuilt for the new mode. Example:
                // opened with only-streams true, edit mode starts on, so the first click sets it
                // false and finishes.
                mIsEditMode = !mIsEditMode;
                
                if ( !mIsEditMode && mIsNewUserFlow ) {
                    finish();
                }else if ( !mIsEditMode && mOnlyStreamsMode) {
                    finish();
                } else {
                    setupEditButton();
                    setup();
                }
            }
        }
    };
    
    /**
     * Builds one network row for each network that supports accounts, then one row for every
     * stream that needs no account. Each group is sorted on its own, so network rows always come
     * before stream rows. Streams that require an account never appear. When no network supports
     * accounts, only the account-free streams are listed.
     */
    protected void setupStreamOptions() {
        List<StreamOption> streamOptions = new ArrayList<StreamOption>();
        List<StreamOption> networkStreamOptions = new ArrayList<StreamOption>();
        
        List<NetworkType> possibleNetworks = SocialScopePreferences.getInstance().getNetworks();
        for ( NetworkType type : possibleNetworks ){
            // The socialscope network type is skipped, so it adds neither a network row nor stream
            // rows.
            if ( type.getId() == NetworkType.socialscope ) continue;
            
            // A network row is added only when the type supports at least one account. The type's
            // account-free streams are still collected either way.
            if ( type.getNumberAccountsSupported() > 0 ) {
                networkStreamOptions.add(new NetworkAccountStreamOption(type));
            }
            
            for ( NetworkStream stream : type.getSupportedNetworkStreamList() ) {
                if ( stream.isAccountRequired() ) continue;
                
                streamOptions.add(new NetworkStreamOption(stream));
            }
        }
        
        if ( !networkStreamOptions.isEmpty() ) {
            Collections.sort(networkStreamOptions);
            Collections.sort(streamOptions);
            
            // Only-streams mode drops the sorted network rows and shows just the stream rows.
            if ( mOnlyStreamsMode ) {
                mStreamOptions = streamOptions;
            } else {
                networkStreamOptions.addAll(streamOptions);
                mStreamOptions = networkStreamOptions;
            }
        } else {
            Collections.sort(streamOptions);
            mStreamOptions = streamOptions;
        }
        
    }
    
    
    @Override
    public void finish() {
        // In the after-registration flow, finishing first broadcasts the logged-in action. It then
        // opens the main activity for a lock-screen build, or otherwise the invite screen flagged
        // as after-registration. Both intents use FLAG_ACTIVITY_CLEAR_TOP.
        if ( mIsNewUserFlow ) {
            sendBroadcast(new Intent(CalbeVoApplication.INTENT_ACTION_LOGGED_IN));
            
            if ( Constant.IsLockScreenApp() ) {
                Intent intent = new Intent(this, Constant.MAIN_ACTIVITY_CLASS);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                
            } else {
                Intent intent = new Intent(this, InviteManageActivity.class);
                intent.putExtra("com.calbevo.lib.activity.invite.InviteManageActivity.after_registration", true);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        }
        
        super.finish();
    }
    
    public void unsubscribeStream(int streamId, String bundleStr ) {
        // Without a connection that has credentials, or without a stored user profile, nothing
        // happens.
        if ( ss.getConnection() != null && ss.getConnection().hasCredentials() ) {
            UserProfile profile = SocialScopePreferences.getInstance().getUserProfile();
            
            if ( profile != null ) {
                // The stream is removed from the local profile and the profile is saved before the
                // server call. An exception from saving is swallowed. The server call runs only
                // when removeStream returned an instance.
                NetworkStreamInstance instance = profile.removeStream(streamId, bundleStr);
                
                try {
                    SocialScopePreferences.getInstance().updateUserProfile(profile);
                } catch (Exception x) {
                }
                
                if ( instance != null ) {
                    UpdateFunctionsUtilities.unsubscribeStream(this, streamId, bundleStr, unsubscribeCallback);
                }
            }
        }
    }
    
    /**
     * Shared callback for unsubscribeStream. The shorter overloads forward to the three-argument
     * one, which only redraws the list on success because the profile was already changed locally.
     */
    UpdateFunctionsUtilities.UpdateFunctionsCallback unsubscribeCallback = new UpdateFunctionsUtilities.UpdateFunctionsCallback(){

        @Override
        public void execute() {
            execute(true, null, false);
        }

        @Override
        public void execute(Boolean success, Response.SocialScopeError error) {
            execute(success, error, true);
        }

        @Override
        public void execute(Boolean success, Response.SocialScopeError error,
                boolean modalDialogShown) {
            if ( success && mAdapter != null ) mAdapter.notifyDataSetChanged();
        }
        
    };
    
    /**
     * Unlike unsubscribeStream, the local profile gains the stream only after the server callback
     * reports success.
     */
    public void subscribeStream(int streamId, String bundleStr ){
        if ( ss.getConnection() != null && ss.getConnection().hasCredentials() ) {
            final UserProfile profile = SocialScopePreferences.getInstance().getUserProfile();
            
            if ( profile != null ) {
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
                        if ( success ) {
                            // A new instance from the captured id and bundle string is added to
                            // the profile and saved, then the list is redrawn. An exception from
                            // saving is swallowed.
                            NetworkStreamInstance newStream = new NetworkStreamInstance(streamId, bundleStr);
                            profile.addStream(newStream);
                            
                            try {
                                SocialScopePreferences.getInstance().updateUserProfile(profile);
                            } catch (Exception x) {
                            }
                            
                            if ( mAdapter != null ) mAdapter.notifyDataSetChanged();
                        }
                    }
                    
                };
                
                UpdateFunctionsUtilities.subscribeStream(this, streamId, bundleStr, subscribeCallback);
            }
        }
    }
    
    /**
     * For a subscribed network row, opens the profile screen of the first stored account on that
     * network. For an unsubscribed row, opens AccountManageActivity limited to that network id,
     * passed as a byte.
     */
    protected void startAccountManageActivity(StreamOption option){
        int network = option.getId();
        
        if ( option.isSubscribed() ) {
            if ( ss.getConnection() != null && ss.getConnection().hasCredentials() ) {
            	// The option id is narrowed to a byte for the account lookup. If no account is
            	// stored, act stays null and nothing opens.
            	List<NetworkAccount> acts = SocialScopePreferences.getInstance().getUserProfile().getAccounts((byte)network);
            	
            	NetworkAccount act = null;
            	String uid = null;
            	if ( acts != null && !acts.isEmpty() ) {
            		act = acts.get(0);
            		uid = act.getUserId();
            	}

                if ( act != null ) {
                    Intent intent;
                    
                    // network ids of the profile screens
                    switch ( act.getNetwork() ) {
                        case NetworkType.twitter:
                            intent = new Intent(this, TwitterProfileActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.putExtra("ProfileActivity.profile.user", uid);
                            intent.putExtra("ProfileActivity.profile.network", act.getNetwork());
                            startActivity(intent);
                            break;
                        
                        case NetworkType.facebook:
                            intent = new Intent(this, FacebookProfileActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.putExtra("ProfileActivity.profile.user", uid);
                            intent.putExtra("ProfileActivity.profile.network", act.getNetwork());
                            startActivity(intent);
                            break;
                    
                        case NetworkType.foursq:
                            intent = new Intent(this, FourSquareProfileActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.putExtra("ProfileActivity.profile.user", uid);
                            intent.putExtra("ProfileActivity.profile.network", act.getNetwork());
                            startActivity(intent);
                            break;
                        
                        case NetworkType.tumblr:
                            intent = new Intent(this, TumblrProfileActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.putExtra("ProfileActivity.profile.user", uid);
                            intent.putExtra("ProfileActivity.profile.network", act.getNetwork());
                            startActivity(intent);
                            break;
                            
                        case NetworkType.instagram:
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
        } else {
            Intent intent = new Intent(this, AccountManageActivity.class);
            intent.putExtra("AccountManageActivity.KEY_ONLY_NETWORK", (byte)network);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }
    
    protected void setup() {
        // The list view is looked up again on every call and given a new adapter over the freshly
        // built rows.
        mListView = (android.widget.ListView)findViewById(android.R.id.list);
        setupStreamOptions();
        mAdapter = new StreamArrayAdapter(this, R.layout.list_stream_layout, mStreamOptions);
        mListView.setAdapter(mAdapter);
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        
        return dialog;
    }
    
    // Finishes the activity when a dialog is canceled.
    DialogInterface.OnCancelListener onCancellistener =
    new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            finish();
        }
    };

    /**
     * Binds each StreamOption to a list_stream_layout row. It keeps its own reference to the list
     * so getView can read options by position.
     */
    protected class StreamArrayAdapter extends ArrayAdapter<StreamOption> {
        protected List<StreamOption> mStreamOptions;
        
        public StreamArrayAdapter(Context context, int resourceId, List<StreamOption> objects) {
            super(context, resourceId, objects);
            mStreamOptions = objects;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // Recycled rows are reused, and their click listeners, icon, title, description and
            // button are set again on every bind.
            if ( v == null ) {
                v = mInflator.inflate(R.layout.list_stream_layout, null);
            }
            
            if ( mStreamOptions != null ) {
                final StreamOption option = mStreamOptions.get(position);
                if ( option != null ) {
                    
                    // Outside edit and only-streams modes, tapping a stream row opens
                    // StreamUpdatesActivity for a new instance with that stream id and an empty
                    // bundle string. In either of those modes, the tap toggles the subscription.
                    // Tapping a network row goes to startAccountManageActivity.
                    View.OnClickListener itemClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if ( option.getType() == StreamOption.StreamType.Stream ) {
                                if ( !mIsEditMode && !mOnlyStreamsMode ){
                                    Intent intent = new Intent(StreamManageActivity.this, StreamUpdatesActivity.class);
                                    NetworkStreamInstance streamInstance = new NetworkStreamInstance(option.getId(), "");
                                    intent.putExtra(StreamUpdatesActivity.KEY_STREAM_INSTANCE, streamInstance);
                                    intent.putExtra("com.calbevo.lib.activity.TabViewInterface.header.icon", option.getNavigationIcon());
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(intent);
                                } else {
                                    if ( option.isSubscribed() ) {                                        
                                        unsubscribeStream(option.getId(), "");
                                    } else {
                                        subscribeStream(option.getId(), "");
                                    }
                                }
                            } else if ( option.getType() == StreamOption.StreamType.Network ){
                                startAccountManageActivity(option);
                            }
                        }
                        
                    };
                    
                    View mainLayout = v.findViewById(R.id.mainlayout);
                    mainLayout.setOnClickListener(itemClickListener);
                    
                    ImageView icon = (ImageView)v.findViewById(R.id.icon);
                    icon.setImageResource(option.getIcon());
                    TextView tView = (TextView)v.findViewById(R.id.name);
                    // Titles are upper-cased with the English locale, so the result does not
                    // depend on the device locale.
                    tView.setText(option.getTitle().toUpperCase(Locale.ENGLISH));
                    
                    String description = option.getDescription();
                    TextView tView1 = (TextView)v.findViewById(R.id.description);
                    // The description shows only when it has non-whitespace text. A null, empty or
                    // blank description hides the view.
                    if ( description != null && !TextUtils.isEmpty(description) && TextUtils.getTrimmedLength(description) > 0 ) {
                            tView1.setVisibility(TextView.VISIBLE);
                            tView1.setText(option.getDescription());
                    } else {
                        tView1.setVisibility(TextView.GONE);
                    }
                    
                    ImageView icon1 = (ImageView)v.findViewById(R.id.subscribe_button);
                    // Subscribed rows use the edit unsubscribe icon in edit mode and the plain one
                    // otherwise. A resource id of zero or less hides the button. In any mode,
                    // tapping the button unsubscribes a stream or sends a network to
                    // startAccountManageActivity.
                    if ( option.isSubscribed() ) {
                        int iconResource;
                        if ( mIsEditMode ) {
                            iconResource = option.getEditUnsubscribeIcon();
                        } else {
                            iconResource = option.getUnsubscribeIcon();
                        }
                        
                        if ( iconResource > 0 ) {
                            icon1.setImageResource(iconResource);
                            icon1.setVisibility(View.VISIBLE);
                            
                            icon1.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if ( option.getType() == StreamOption.StreamType.Stream ) {
                                        unsubscribeStream(option.getId(), "");
                                    }else if ( option.getType() == StreamOption.StreamType.Network ){
                                        startAccountManageActivity(option);
                                    }
                                }
                            });
                        } else {
                            icon1.setVisibility(View.GONE);
                        }
                    } else {
                        // Unsubscribed rows show the subscribe icon only when its id is positive.
                        // Tapping it subscribes a stream or opens account management for a
                        // network.
                        int iconId = option.getSubscribeIcon();
                        
                        if ( iconId > 0 ) {
                            icon1.setImageResource(iconId);
                            icon1.setVisibility(View.VISIBLE);
                            
                            icon1.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if ( option.getType() == StreamOption.StreamType.Stream ){
                                        subscribeStream(option.getId(), "");
                                    }else if ( option.getType() == StreamOption.StreamType.Network ){
                                        startAccountManageActivity(option);
                                    }
                                }
                            });
                        } else {
                            icon1.setVisibility(View.GONE);
                        }
                    }
                    
                }
            }
            return v;
        }
    }
}
