/*
 * Activity that lets the user buy or manage a subscription through in-app billing. onCreate wires
 * the monthly, annual and manage buttons, creates a BillingService and registers a
 * BillingPurchaseObserver with ResponseHandler. The observer's callbacks set the static
 * mBillingSupported flag and call setupBillingOptions, which picks the visible buttons from the
 * stored UserProfile. The observer is unregistered in onStop and registered again in onResume, and
 * the service is unbound in onDestroy. When opened with KEY_AFTER_REGISTRATION true, a done button
 * is shown and finishing returns to the main activity.
 */
package com.calbevo.lib.billing;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.gesture.GestureOverlayView;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.calbevo.lib.CalbeVoApplication;
import com.calbevo.lib.Constant;
import com.calbevo.lib.R;
import com.calbevo.lib.SocialScopeFragmentActivity;
import com.calbevo.lib.listener.BackGestureListener;
import com.calbevo.lib.util.NotificationUtilities;
import com.calbevo.lib.util.SocialScopePreferences;
import com.calbevo.lib.vo.user.UserProfile;

public class BillingManageActivity extends SocialScopeFragmentActivity {
	public static final String TAG = BillingManageActivity.class.getSimpleName();

	/**
	 * Extra and saved-state key; when true, the activity runs in the post-registration flow.
	 */
	public static final String KEY_AFTER_REGISTRATION = "com.calbevo.lib.activity.billing.BillingManageActivity.after_registration";

    private CalbeVoApplication ss;
    final Activity activity = this;

	protected LayoutInflater mInflator = null;
	protected Button mDoneButton = null;
	Handler handler = new Handler();
	
    private BackGestureListener mBackGestureListener = null;
    protected boolean mIsNewUserFlow = false;
    private BillingService mBillingService;
    private Handler mHandler;
    private BillingPurchaseObserver mPurchaseObserver;
	/**
	 * Developer payload sent with each purchase request; nothing in this class assigns it.
	 */
	protected String mPayloadContents;
   

    /**
     * Finishes only in the new-user flow; outside that flow setupDoneButton hides the button.
     */
    final View.OnClickListener doneButtonClickListener = new View.OnClickListener() {
    	public void onClick(View v) {
			if (mDoneButton != null){
				if (mIsNewUserFlow){
					finish();
				}
			} 
    	}
    };

    protected View mMonthlyButton = null;
    final View.OnClickListener monthlyButtonClickListener = new View.OnClickListener() {
    	public void onClick(View v) {
    		Intent intent = null; 
    		// Requests the monthly product with item type subs; a false return is only logged.
    		if (!mBillingService.requestPurchase("scope_pro_subscribe_1", "subs", mPayloadContents)){
				Log.d(TAG, "BILLING REQUEST FAILED");
		      }
    		if(intent != null)
    			activity.startActivity(intent);
    		
    	}
    };

    protected View mAnnualButton = null;
    final View.OnClickListener annualButtonClickListener = new View.OnClickListener() {
    	public void onClick(View v) {
    		Intent intent = null; 
    		// Same request for the annual product.
    		if (!mBillingService.requestPurchase("scope_pro_annual_1", "subs", mPayloadContents)){
    			Log.d(TAG, "BILLING REQUEST FAILED");
    		}
    		if(intent != null)
    			activity.startActivity(intent);

    	}
    };

    protected View mManageButton = null;
    final View.OnClickListener manageButtonClickListener = new View.OnClickListener() {
    	public void onClick(View v) {
    		String packageName = getPackageName();
    		// Opens this app's store page through the market scheme, built from the package name.
    		Intent intent = new Intent(Intent.ACTION_VIEW,  Uri.parse("market://details?id=" + packageName));
    		if (intent != null){
    			startActivity(intent);
    		}
    	}
    };
	protected TextView mAnnualButtonText = null;
	protected View mSubscriptionSection = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ss = (CalbeVoApplication) getApplicationContext();
		
		// Falls back to the launch intent's extras, so the flag comes from either saved state or
		// the starting intent.
		if (savedInstanceState == null)
			savedInstanceState = getIntent().getExtras();
		
		if ((savedInstanceState != null) && savedInstanceState.containsKey(KEY_AFTER_REGISTRATION)){
   			mIsNewUserFlow = savedInstanceState.getBoolean(KEY_AFTER_REGISTRATION, false);
		}

		mInflator = LayoutInflater.from(this);
		setContentView(R.layout.billing_selection_view);
		
		GestureOverlayView gestures = (GestureOverlayView) findViewById(R.id.gesture_overlay);
		if (gestures != null) {
			mBackGestureListener = new BackGestureListener(this, gestures);
			gestures.addOnGesturePerformedListener(mBackGestureListener);
		}

		if (mIsNewUserFlow){
			
		}

		mManageButton = findViewById(R.id.manage_button);
		if (mManageButton != null){
			mManageButton.setOnClickListener(manageButtonClickListener );
		}

		mMonthlyButton = findViewById(R.id.monthly_button);
		if (mMonthlyButton != null){
			mMonthlyButton.setOnClickListener(monthlyButtonClickListener );
		}

		mAnnualButton = findViewById(R.id.annual_button);
		if (mAnnualButton != null){
			mAnnualButton.setOnClickListener(annualButtonClickListener );
		}
		mAnnualButtonText = ((TextView)findViewById(R.id.annual_button_text));
		mSubscriptionSection = findViewById(R.id.subscribe_actions);
		
		SocialScopePreferences.getInstance().getUserProfile();
		int header_image = R.drawable.ic_actionbar_settings;

		int func = HEADER_NAVIGATION;
		// Header functions are combined as bit flags: navigation plus both notification kinds.
		func = func | HEADER_MENTIONED_NOTIFICAITON | HEADER_PRIVATE_NOTIFICAITON;

		mDoneButton = (Button) findViewById(R.id.edit_button);
		setupDoneButton();

		Bundle icon_bundle = new Bundle();
		// The settings icon reaches setupCustomHeader under this bundle key.
		icon_bundle.putInt("com.socialscope.header.icon_resouce", header_image);
		setupCustomHeader(func, icon_bundle);

		setup();

	    mHandler = new Handler();
        mPurchaseObserver = new BillingPurchaseObserver(mHandler);
	    mBillingService = new BillingService();
	    mBillingService.setContext(this);;
	    ResponseHandler.register(mPurchaseObserver);
	    // Both checks only log a false result; the buttons are updated later, when
	    // onBillingSupported is called back.
	    if (!mBillingService.checkBillingSupported()){
			Log.d(TAG, "Billing service can't connect");
	    }
		if (!mBillingService.checkBillingSupported("subs")){
			Log.d(TAG, "Billing says subscriptions not supported");
	    }
	}

	@Override
    protected void onSaveInstanceState(Bundle outState) {
       super.onSaveInstanceState(outState);

       // Saved under the same key onCreate reads, so the flow survives recreation.
       outState.putBoolean(KEY_AFTER_REGISTRATION, mIsNewUserFlow);
    }
	
	@Override
	protected void onStart(){
		super.onStart();
	}
	
	@Override
	protected void onPause(){
		super.onPause();
	}

	@Override
	protected void onStop(){
		super.onStop();
		// Stops purchase callbacks while the activity is hidden; onResume registers the observer
		// again.
		ResponseHandler.unregister(mPurchaseObserver);
	}

	@Override
	protected void onResume(){
		super.onResume();
		// Rebuilds the buttons on every resume from the current profile and the static support
		// flag.
		setup();
		setupBillingOptions();
		ResponseHandler.register(mPurchaseObserver);
	}
	
    protected void setupDoneButton() {
    	if (mDoneButton != null){
			if (mIsNewUserFlow){
				mDoneButton.setText(R.string.btn_titlebar_edit_off);
				mDoneButton.setVisibility(View.VISIBLE);
				mDoneButton.setOnClickListener(doneButtonClickListener);
			} else {
				mDoneButton.setVisibility(View.GONE);
			}
    	}

    }
    /**
     * Static, so once any instance learns that subscriptions are supported, later instances show
     * the options in onResume; nothing here resets it to false.
     */
    protected static boolean mBillingSupported = false;
    
    /**
     * Hides the subscription section until billing is supported. After that, the buttons change
     * only when the profile and all four views exist. A valid monthly subscriber sees Manage plus
     * an upgrade-to-annual button, any other valid pro sees only Manage, and a non-pro sees
     * monthly and annual.
     */
    protected void setupBillingOptions(){
		if (!mBillingSupported){
			if (mSubscriptionSection != null){
				mSubscriptionSection.setVisibility(View.GONE);
			}
		} else {
			if (mSubscriptionSection != null){
				mSubscriptionSection.setVisibility(View.VISIBLE);
			}

   			UserProfile profile = SocialScopePreferences.getInstance().getUserProfile();
			
			
			if (profile != null && mManageButton != null && mAnnualButton != null && mMonthlyButton != null && mAnnualButtonText != null){
				
				if (profile.isProValid()){
					if (profile.getProSubscriptionPeriod() == UserProfile.SubscriptionPeriod.month){
						mManageButton.setVisibility(View.VISIBLE);
		
						mAnnualButtonText.setText(R.string.option_subscription_upgrade_monthly);
						mAnnualButton.setVisibility(View.VISIBLE);
		
						mMonthlyButton.setVisibility(View.GONE);
					} else {
						mManageButton.setVisibility(View.VISIBLE);
		
						mAnnualButton.setVisibility(View.GONE);
						mMonthlyButton.setVisibility(View.GONE);
					}
				} else {
					mMonthlyButton.setVisibility(View.VISIBLE);
		
					mAnnualButtonText.setText(R.string.option_subscription_add_annual);
					mAnnualButton.setVisibility(View.VISIBLE);
		
					mManageButton.setVisibility(View.GONE);
				}
			}
		}
	}

    final DialogInterface.OnCancelListener onCancellistener = new DialogInterface.OnCancelListener() {
		public void onCancel(DialogInterface dialog) {
			finish();
		}
	};
	
	@Override
	public void finish() {
		// In the new-user flow the main activity is started with CLEAR_TOP, which closes
		// activities above an existing instance of it in the task, and then this activity
		// finishes.
		if (mIsNewUserFlow){
			final Intent intent = new Intent(this, Constant.MAIN_ACTIVITY_CLASS);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
		super.finish();
	};
	
	protected void setup() {
		
	}

	@Override
    protected Dialog onCreateDialog(int id) {
		return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mBillingService.unbind();
    }
    
    /**
     * A {@link PurchaseObserver} is used to get callbacks when Android Market sends
     * messages to this application so that we can update the UI.
     */
    private class BillingPurchaseObserver extends PurchaseObserver {
        public BillingPurchaseObserver(Handler handler) {
            super(BillingManageActivity.this, handler);
        }

        /**
         * The success dialog ignores outside touches, so the user has to dismiss it explicitly.
         */
        protected void showPurchaseDialog(){
        	   Dialog d = NotificationUtilities.createOkDialog(BillingManageActivity.this, getString(R.string.purchase_success_message), null);
        	   d.setCanceledOnTouchOutside(false);
        	   d.show();
        	
        }
        @Override
        public void onBillingSupported(boolean supported, String type) {
            Log.i(TAG, "supported: " + supported);
            // Only the subs type enables the options; inapp and null are ignored, and any other
            // type is logged.
            if (type != null && !type.equals("inapp")) {
                if (type.equals("subs")) {
                	mBillingSupported = true;
                	setupBillingOptions();
                } else {
                    Log.d(TAG, "Billing not supported");
                }
            }
        }

        @Override
        public void onPurchaseStateChange(BillingConsts.PurchaseState purchaseState, String itemId,
                int quantity, long purchaseTime, String purchaseToken, String developerPayload) {
            Log.i(TAG, "onPurchaseStateChange() itemId: " + itemId + " " + purchaseState);

            // Only PURCHASED refreshes the buttons and shows the success dialog; other states are
            // only logged.
            if (purchaseState == BillingConsts.PurchaseState.PURCHASED) {
                Log.d(TAG, "ITEM PURCHASED: " + itemId);
                setupBillingOptions();
                showPurchaseDialog();
            }
        }

        

		@Override
        public void onRequestPurchaseResponse(BillingService.RequestPurchase request,
                BillingConsts.ResponseCode responseCode) {
            Log.d(TAG, request.mProductId + ": " + responseCode);
            // Refreshes the buttons on RESULT_OK; a cancelled or failed request is only logged.
            if (responseCode == BillingConsts.ResponseCode.RESULT_OK) {
                setupBillingOptions();
                Log.i(TAG, "purchase was successfully sent to server");
            } else if (responseCode == BillingConsts.ResponseCode.RESULT_USER_CANCELED) {
                Log.i(TAG, "user canceled purchase");
            } else {
                Log.i(TAG, "purchase failed");
            }
        }


        @Override
        public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
                BillingConsts.ResponseCode responseCode) {
            // Restore results are only logged; no UI changes here.
            if (responseCode == BillingConsts.ResponseCode.RESULT_OK) {
                Log.d(TAG, "completed RestoreTransactions request");
            } else {
                Log.d(TAG, "RestoreTransactions error: " + responseCode);
            }
        }
    }

}
