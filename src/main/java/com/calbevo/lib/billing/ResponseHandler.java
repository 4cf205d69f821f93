package com.calbevo.lib.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.calbevo.lib.activity.async.AddSubscriptionTask;
import com.calbevo.lib.util.SocialScopePreferences;
import com.calbevo.lib.vo.user.UserProfile;

public class ResponseHandler {
    private static final String TAG = "ResponseHandler";

    /**
     * The application's {@link PurchaseObserver}, notified of billing events
     * while the UI is running.
     */
    private static PurchaseObserver sPurchaseObserver;

    /**
     * Registers the application's {@link PurchaseObserver} with this Handler.
     * @param observer the {@link PurchaseObserver} to register
     */
    public static synchronized void register(PurchaseObserver observer) {
        sPurchaseObserver = observer;
    }

    /**
     * Unregisters the application's {@link PurchaseObserver} with this Handler.
     * @param observer the {@link PurchaseObserver} to unregister
     */
    public static synchronized void unregister(PurchaseObserver observer) {
        sPurchaseObserver = null;
    }

    /**
     * Forwards the result of a billing support check to the observer.
     * @param supported the result of the checkBillingSupported call
     * @param type the type of check
     */
    public static void checkBillingSupportedResponse(boolean supported,String type) {
        if(sPurchaseObserver != null) sPurchaseObserver.onBillingSupported(supported,type);
    }

    /**
     * Asks the observer to start the buy page activity.
     * @param pendingIntent the pending intent of the buy page
     * @param buyIntent the intent to launch it with
     */
    public static void buyPageIntentResponse(PendingIntent pendingIntent,Intent buyIntent) {
    	if(sPurchaseObserver == null){
    		Log.d(TAG, "UI is not running");
    	} else {
    		sPurchaseObserver.startBuyPageActivity(pendingIntent, buyIntent);
    	}
    }

    
    /**
     * Handles a changed transaction state.
     * @param orderId the order id
     * @param productId the product id
     * @param purchaseState the purchase state
     * @param purchaseTime the purchase time in ms UTC 
     * @param purchaseToken the purchase token
     * @param developerPayload the developer payload string
     */
    public static void purchaseResponse(final Context context, final BillingConsts.PurchaseState purchaseState, final String productId,
            final String orderId, final long purchaseTime, final String purchaseToken, final String developerPayload) {
    	
    	new Thread(new Runnable() {
    		public void run() {
    	        Log.d(TAG, "PURCHASE RESPONSE: order: " + orderId + ", product: " + productId + ", state: " + purchaseState + ", time: " + purchaseTime + ", payload: " + developerPayload);
    	        
        		if (purchaseState.equals(BillingConsts.PurchaseState.PURCHASED)) {
        			UserProfile userProfile = SocialScopePreferences.getInstance().getUserProfile();
        			// keep the pro status valid for at least one more day
        			if (!userProfile.isProValid() || (userProfile.getProExpiration() < System.currentTimeMillis() + 86400000L)) {
        				userProfile.setProExpiration(System.currentTimeMillis() + 86400000L);
        			}
        			if (TextUtils.equals(productId, "scope_pro_annual_1")) {
        				userProfile.setProSubscriptionPeriod(UserProfile.SubscriptionPeriod.year);
        			} else {
        				userProfile.setProSubscriptionPeriod(UserProfile.SubscriptionPeriod.month);
        			}
        			try {
        				SocialScopePreferences.getInstance().updateUserProfile(userProfile);
        			} catch (Exception e) {
        				Log.d(TAG, "Error updating user profile " + e.getMessage());
        			}
            	}
        		
    			new AddSubscriptionTask(context, null, "google", purchaseToken, productId).execute();
    			
    	        synchronized (ResponseHandler.class) {
    		        if (sPurchaseObserver != null) {
    		            sPurchaseObserver.postPurchaseStateChange(purchaseState, productId, 1, purchaseTime, purchaseToken, developerPayload);
    		        }
    	        }
	        }
    	}).start();
    }

    public static void onPostConfirm(final Context context, final BillingConsts.PurchaseState purchaseState, final String productId,
            final String orderId, final long purchaseTime, 
            final String purchaseToken, final String developerPayload) {
    }

    /**
     * Forwards the response code of a purchase request to the observer.
     * @param request the transaction state of a purchase request
     * @param responseCode the response code received
     */
    public static void responseCodeReceived(Context context,
            BillingService.RequestPurchase request, BillingConsts.ResponseCode responseCode) {
        if (sPurchaseObserver != null) {
            sPurchaseObserver.onRequestPurchaseResponse(request, responseCode);
        }
    }

    /**
     * Forwards the response code of a restore transactions request to the observer.
     * @param request the restore transactions request
     * @param responseCode the response code received
     */
    public static void responseCodeReceived(Context context,
            BillingService.RestoreTransactions request, BillingConsts.ResponseCode responseCode) {
        if (sPurchaseObserver != null) {
            sPurchaseObserver.onRestoreTransactionsResponse(request, responseCode);
        }
    }


}
