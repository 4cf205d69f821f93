/*
 * Shows or hides an ad view inside a host container based on the stored user profile. The
 * constructor reads the app version name, the profile email and a Twitter user id. If the profile
 * holds neither a valid ads award nor valid pro status, it wires up the ad view; otherwise it
 * hides the container. The host forwards start, resume, pause, stop and destroy, and resume checks
 * entitlement again. A broadcast receiver registered in displayAd reacts to ad library events by
 * revealing or hiding the container and counting closes; enough closes trigger a one-time dialog
 * offering invites or a pro upgrade.
 */
package com.calbevo.lib.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.calbevo.lib.Constant;
import com.calbevo.lib.R;
import com.calbevo.lib.activity.invite.InviteManageActivity;
import com.calbevo.lib.billing.BillingManageActivity;
import com.calbevo.lib.enumerations.NetworkType;
import com.calbevo.lib.vo.NetworkAccount;
import com.calbevo.lib.vo.user.UserProfile;
import com.onelouder.adlib.AdView;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

public class SSAdContainer {

    private final static String TAG = SSAdContainer.class.getName();
    /**
     * Both references are weak so this object does not keep the container or context alive; each
     * stays null when the constructor received null, which is why every use checks the reference
     * and its referent.
     */
    Reference<ViewGroup> mContainerRef = null;
    Reference<Context> mContextRef = null;
    /**
     * Static, so it is shared by every instance in the process; it caches the
     * "SEEN_AD_DISMISS_DIALOG" preference once that becomes true.
     */
    private static AtomicBoolean mSeenDismissDialog = new AtomicBoolean(false);
    
    protected boolean mIsDismissed = false;
    /**
     * Per-instance count of ad close events, set back to 0 only when the award dialog is
     * triggered.
     */
    protected int mDismissCount = 0;
    /**
     * Created with no Looper argument, so it binds to the thread that constructs this object,
     * which must have one; displayAwardDialog posts through it.
     */
    protected Handler mHandler = new Handler();
    
    protected AdView mAdView = null;
    /**
     * These three values are applied to the ad view each time reset runs.
     */
    protected String mVersionName = null;
    protected String mTwitterUid = null;
    protected String mEmail = null;
    
    public SSAdContainer(Context context, ViewGroup container) {
        if( container != null ) {
            mContainerRef = new WeakReference<ViewGroup>(container);
        }
        if( context != null ) {
            mContextRef = new WeakReference<Context>(context);
            try {
                PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                // If the package lookup fails, mVersionName stays null and is passed as null to
                // setProductInfo.
                mVersionName = pi.versionName; 
            } catch ( PackageManager.NameNotFoundException e ) { }
        }
        
        // get user profile
        UserProfile profile = SocialScopePreferences.getInstance().getUserProfile();
        if ( null != profile ) {
            
            if ( !TextUtils.isEmpty(profile.getEmail_address())) mEmail = profile.getEmail_address();
                        
            // account type 0: Twitter accounts
            for ( NetworkAccount act : profile.getAccounts(NetworkType.twitter) ) {
                // Each pass overwrites the field, so with several Twitter accounts the last one's
                // id is kept; no accounts leaves it null.
                mTwitterUid = act.getUserId();
            }
        }
        
        // check whether the ad dismiss dialog was already seen
        if ( !mSeenDismissDialog.get() ) {
            // The preference is read only while the static flag is false; once it is true, later
            // instances skip this read.
            if ( SocialScopePreferences.getInstance().getBoolean("SEEN_AD_DISMISS_DIALOG", false) ) {
                mSeenDismissDialog.set(true);
            }
        }
        
        // This choice is made once here; resume repeats the entitlement check so a later purchase
        // hides the ad.
        if ( areAdsEnabled() ) displayAd();
        else hideAd();
    }
    
    public void stop() {
        if ( null != mAdView ) mAdView.onStop();
    }
    
    public void destroy() {
        if ( null != mAdView ) {
                    
            // The receiver is registered only in displayAd when the ad view is found, so gating on
            // mAdView pairs this unregister with that register.
            if ( null != mContextRef && null != mContextRef.get() ) {
                mContextRef.get().unregisterReceiver(mReceiver);
            }
            
            mAdView.onDestroy();
        }
    }
    
    public void start() {
        if ( null != mAdView ) mAdView.onStart();
    }
    
    public void resume() {
                
        if ( !areAdsEnabled() ) {
            hideAd();
        } else {
            // reset reapplies purchase state and user details before the ad view resumes.
            reset();
            if ( null != mAdView ) mAdView.onResume(0);
        }
    }
    
    public void pause() {
        if ( null != mAdView ) mAdView.onPause();
    }
    
    protected void reset() {
        if ( null != mAdView ) {
            
            mAdView.setPurchased(false);
            // mContextRef is not checked here; a non-null mAdView implies displayAd ran while the
            // context was still reachable.
            AdView.setProductInfo(mContextRef.get(), "calbevo", mVersionName );
            if ( !TextUtils.isEmpty(mTwitterUid) )
                mAdView.setTwitterId(mTwitterUid);
            if ( !TextUtils.isEmpty(mEmail) ) 
                mAdView.setEmail(mEmail);
        }
    }
    
    protected boolean areAdsEnabled() {
        
        // Ads default to on, including when no profile is stored; either a valid ads award or
        // valid pro status turns them off.
        boolean enabled = true;
        
        UserProfile profile = SocialScopePreferences.getInstance().getUserProfile();
        if ( null != profile ) {
            if (  profile.isAdsAwardValid()
               || profile.isProValid() ) {
                enabled = false;
            }
        }
        
        return enabled; 
    }
    
    protected void displayAd() {
        if ( mContainerRef != null 
          && mContainerRef.get() != null 
          && null != mContextRef 
          && null != mContextRef.get() ){ 
               
            // If the container holds no view with this id, mAdView stays null and every lifecycle
            // method becomes a no-op.
            mAdView = (AdView) mContainerRef.get().findViewById(R.id.onelouder_adview);
            
            if ( null != mAdView ) {
                reset();
    
                // One filter covers all four ad library events handled by mReceiver.
                IntentFilter filter = new IntentFilter();
                filter.addAction("com.onelouder.adlib.adview.received");
                filter.addAction("com.onelouder.adlib.adview.request.failed");
                filter.addAction("com.onelouder.adlib.adview.requested");
                filter.addAction("com.onelouder.adlib.adview.closed");
                mContextRef.get().registerReceiver(mReceiver, filter);
            }
        }
    }
    
    protected void displayAwardDialog() {
        if ( mContextRef.get() != null ) {
            
            // The seen flag is stored before the billing check, so the dialog is considered seen
            // even when billing is unsupported and nothing is shown.
            SocialScopePreferences.getInstance().setBoolean("SEEN_AD_DISMISS_DIALOG", true);
            mSeenDismissDialog.set(true);
            
            if ( SocialScopePreferences.isBillingSupported() ) {
            
                // Posted through mHandler so the dialog is built and shown on the handler's thread
                // rather than inside onReceive.
                mHandler.post(new Runnable() { public void run() {
                    
                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) { 
    
                            if ( null != dialog ) dialog.dismiss();
                            
                            // Button mapping: positive opens invites, neutral opens billing,
                            // negative only dismisses; the dialog is dismissed before any activity
                            // starts.
                            if ( id == DialogInterface.BUTTON_POSITIVE ) { 	// Invite now
                                Intent intent = new Intent( mContextRef.get(), InviteManageActivity.class );
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                mContextRef.get().startActivity(intent);
                            }
                            else if ( id == DialogInterface.BUTTON_NEGATIVE ) {	// Not Now
                            	// no-op
                            }
                            else if ( id == DialogInterface.BUTTON_NEUTRAL ) {	// Go Pro
                                Intent intent = new Intent( mContextRef.get(), BillingManageActivity.class );
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                mContextRef.get().startActivity(intent);
                            }
                        }
                    };
                    
                    // The three-button factory makes the dialog cancelable by the back key; the
                    // next line only blocks closing by touches outside.
                    Dialog dialog = NotificationUtilities.createAlertDialog(mContextRef.get(), 
                                                                            mContextRef.get().getString(R.string.ADS_DISMISS_THRESHOLD_MESSAGE),
                                                                            mContextRef.get().getString(R.string.invite_now_button), 
                                                                            mContextRef.get().getString(R.string.not_now_button),
                                                                            mContextRef.get().getString(R.string.go_pro_button),
                                                                            listener);
                    // Disable cancellation on click outside
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.show();
                }});
            } 
        }
    }
    
    protected void hideAd() {
        
        if ( mContainerRef != null 
          && mContainerRef.get() != null 
          && null != mContextRef 
          && null != mContextRef.get() 
          && mContainerRef.get().getVisibility() != View.GONE ) {
    
            // The context must be an Activity for this cast to succeed; the visibility check above
            // runs on the calling thread, the change itself on the UI thread.
            Activity activity = (Activity) mContextRef.get();
            activity.runOnUiThread(new Runnable() { public void run() { mContainerRef.get().setVisibility(View.GONE); }});
        }
    }
    
    protected void revealAd() {
    
        if ( mContainerRef != null 
          && mContainerRef.get() != null 
          && null != mContextRef 
          && null != mContextRef.get()
          && areAdsEnabled()
          && mContainerRef.get().getVisibility() != View.VISIBLE ) {
    
            Activity activity = (Activity) mContextRef.get();
            activity.runOnUiThread(new Runnable() { public void run() { mContainerRef.get().setVisibility(View.VISIBLE); }});
        }
    }
    
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            
            String pk = null;
            // Only events carrying this package extra are handled; others, or intents without the
            // extra, fall through to the log at the end.
            if ( null != intent ) pk = intent.getStringExtra("1l-package-name");
            if ( null != pk && pk.equals("com.calbevo")) {
                String action = intent.getAction();
                
                // For failures the log line appends the error code and message only when each
                // extra is present.
                StringBuilder sb = new StringBuilder(action);
                if ( action.equals("com.onelouder.adlib.adview.request.failed") ) {
                    String errorcode = intent.getStringExtra("1l-error-code");
                    if ( null != errorcode ) sb.append(" errorcode="+errorcode);
                    String errormessage = intent.getStringExtra("1l-error-message");
                    if ( null != errormessage ) sb.append(" errormessage="+errormessage);
                
                    Log.d(TAG,  "Ad load failed: " + sb.toString());
                    hideAd();
                }
                else if ( action.equals("com.onelouder.adlib.adview.received") 
                       || action.equals("com.onelouder.adlib.adview.requested") ) {
                    // Both a requested and a received ad reveal the container, so space is shown
                    // before the ad arrives.
                    revealAd();
                }
                else if ( action.equals("com.onelouder.adlib.adview.closed") ) {
                    hideAd();
                    
                    // With a threshold of 3, the third close triggers the dialog and resets the
                    // count to 0; once the dialog has been seen, the count keeps growing without
                    // resetting.
                    mDismissCount++;
                    if ( mDismissCount >= Constant.ad_dismiss_threshold && !mSeenDismissDialog.get() ) {
                        mDismissCount = 0;
                        displayAwardDialog();
                    }
                }
            } else {
                // pk is null here when the intent lacked the extra.
                Log.d(TAG, "BR Received for package: " + pk);
            }
        }
    };
}
