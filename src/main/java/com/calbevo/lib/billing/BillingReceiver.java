package com.calbevo.lib.billing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Receives the store's billing broadcasts and hands each to a BillingService: a response code for a
 * request sent earlier, a notification that an order changed (whose details are then fetched), and the
 * details themselves.
 */
public class BillingReceiver extends BroadcastReceiver {
	private static final String TAG = "BillingReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		BillingService service = new BillingService();
		service.setContext(context);
		if (BillingConsts.ACTION_PURCHASE_STATE_CHANGED.equals(action)) {
			service.purchaseStateChanged(intent.getStringExtra(BillingConsts.INAPP_SIGNED_DATA),
					intent.getStringExtra(BillingConsts.INAPP_SIGNATURE));
		} else if (BillingConsts.ACTION_NOTIFY.equals(action)) {
			service.getPurchaseInformation(intent.getStringExtra(BillingConsts.NOTIFICATION_ID));
		} else if (BillingConsts.ACTION_RESPONSE_CODE.equals(action)) {
			service.checkResponseCode(intent.getLongExtra(BillingConsts.INAPP_REQUEST_ID, -1),
					BillingConsts.ResponseCode.valueOf(intent.getIntExtra(BillingConsts.INAPP_RESPONSE_CODE,
							BillingConsts.ResponseCode.RESULT_ERROR.ordinal())));
		} else {
			Log.w(TAG, "unexpected action: " + action);
		}
	}
}
