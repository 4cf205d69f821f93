package com.calbevo.lib.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

/**
 * Receives the billing events for a screen while it is registered with ResponseHandler. The purchase
 * state changes arrive on a worker thread and are handed to the screen's Handler; the other callbacks
 * run on the thread that received the store's broadcast (the main thread).
 */
public abstract class PurchaseObserver {
	private static final String TAG = "PurchaseObserver";
	private final Activity mActivity;
	private final Handler mHandler;

	public PurchaseObserver(Activity activity, Handler handler) {
		mActivity = activity;
		mHandler = handler;
	}

	/**
	 * @param supported whether the store bills items of this type
	 * @param type null or "inapp" for one-time products, "subs" for subscriptions
	 */
	public abstract void onBillingSupported(boolean supported, String type);

	public abstract void onPurchaseStateChange(BillingConsts.PurchaseState purchaseState, String itemId,
			int quantity, long purchaseTime, String purchaseToken, String developerPayload);

	public abstract void onRequestPurchaseResponse(BillingService.RequestPurchase request,
			BillingConsts.ResponseCode responseCode);

	public abstract void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
			BillingConsts.ResponseCode responseCode);

	/**
	 * Opens the store's checkout page for a purchase request.
	 */
	void startBuyPageActivity(PendingIntent pendingIntent, Intent intent) {
		try {
			pendingIntent.send(mActivity, 0, intent);
		} catch (PendingIntent.CanceledException e) {
			Log.e(TAG, "error starting the checkout page", e);
		}
	}

	void postPurchaseStateChange(final BillingConsts.PurchaseState purchaseState, final String itemId,
			final int quantity, final long purchaseTime, final String purchaseToken, final String developerPayload) {
		mHandler.post(new Runnable() {
			public void run() {
				onPurchaseStateChange(purchaseState, itemId, quantity, purchaseTime, purchaseToken, developerPayload);
			}
		});
	}
}
