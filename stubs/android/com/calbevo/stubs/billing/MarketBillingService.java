/*
 * Stand-in for the store's in-app billing service (the market app's billing service, version 2 with
 * subscriptions), which does not exist here. It answers the requests an app sends it in the same shape
 * (request and reply Bundles, then the store's broadcasts to the app: RESPONSE_CODE, IN_APP_NOTIFY,
 * PURCHASE_STATE_CHANGED), but it sells nothing: billing and subscriptions are reported supported, and
 * every purchase ends unpaid. Its checkout page (CheckoutActivity) either is closed, and the request ends
 * RESULT_USER_CANCELED, or places an order that the store declines: the order's state is CANCELED. No key,
 * setting or call makes it report a purchase.
 */
package com.calbevo.stubs.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.calbevo.lib.billing.BillingConsts.*;

import java.util.HashMap;
import java.util.Map;

public class MarketBillingService {
	private static final String TAG = "MarketBillingService";

	// The broadcasts, extras and request and reply keys are those of com.calbevo.lib.billing.BillingConsts.

	// Response codes and order states, as the store numbers them.
	public static final int RESULT_OK = 0;
	public static final int RESULT_USER_CANCELED = 1;
	public static final int RESULT_DEVELOPER_ERROR = 5;
	public static final int STATE_CANCELED = 1;

	static final String EXTRA_REQUEST_ID = "com.calbevo.stubs.billing.request_id";
	static final String EXTRA_PRODUCT_ID = "com.calbevo.stubs.billing.product_id";
	static final String EXTRA_PAYLOAD = "com.calbevo.stubs.billing.payload";

	private static MarketBillingService sInstance = null;

	private final Context mContext;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private long mNextRequestId = 1;
	private long mNextOrder = 1;
	/** Orders the app has been told about (IN_APP_NOTIFY) and has not confirmed yet, by notification id. */
	private final Map<String, JSONObject> mNotifications = new HashMap<String, JSONObject>();

	private MarketBillingService(Context context) {
		mContext = context.getApplicationContext();
	}

	/** Connects to the store's billing service; there is one per process, as there is one store. */
	public static synchronized MarketBillingService bind(Context context) {
		if (sInstance == null) {
			sInstance = new MarketBillingService(context);
		}
		return sInstance;
	}

	public synchronized Bundle sendBillingRequest(Bundle request) throws RemoteException {
		String method = request.getString(BILLING_REQUEST_METHOD);
		String packageName = request.getString(BILLING_REQUEST_PACKAGE_NAME);
		Bundle reply = new Bundle();
		if ("CHECK_BILLING_SUPPORTED".equals(method)) {
			// Both one-time products ("inapp" or none) and subscriptions ("subs").
			reply.putInt(BILLING_RESPONSE_RESPONSE_CODE, RESULT_OK);
			return reply;
		}
		long requestId = mNextRequestId++;
		if ("REQUEST_PURCHASE".equals(method) && request.getString(BILLING_REQUEST_ITEM_ID) != null) {
			Intent checkout = new Intent(mContext, CheckoutActivity.class);
			checkout.putExtra(EXTRA_REQUEST_ID, requestId);
			checkout.putExtra(EXTRA_PRODUCT_ID, request.getString(BILLING_REQUEST_ITEM_ID));
			checkout.putExtra(EXTRA_PAYLOAD, request.getString(BILLING_REQUEST_DEVELOPER_PAYLOAD));
			reply.putParcelable(BILLING_RESPONSE_PURCHASE_INTENT, PendingIntent.getActivity(mContext, (int) requestId, checkout,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		} else if ("GET_PURCHASE_INFORMATION".equals(method)) {
			JSONArray orders = new JSONArray();
			String[] ids = request.getStringArray(BILLING_REQUEST_NOTIFY_IDS);
			for (int i = 0; ids != null && i < ids.length; i++) {
				if (mNotifications.containsKey(ids[i])) {
					orders.put(mNotifications.get(ids[i]));
				}
			}
			sendPurchaseStateChanged(packageName, request.getLong(BILLING_REQUEST_NONCE), orders);
			sendResponseCode(packageName, requestId, RESULT_OK);
		} else if ("CONFIRM_NOTIFICATIONS".equals(method)) {
			String[] ids = request.getStringArray(BILLING_REQUEST_NOTIFY_IDS);
			for (int i = 0; ids != null && i < ids.length; i++) {
				mNotifications.remove(ids[i]);
			}
			sendResponseCode(packageName, requestId, RESULT_OK);
		} else if ("RESTORE_TRANSACTIONS".equals(method)) {
			// Nothing was ever bought, so there is nothing to restore.
			sendPurchaseStateChanged(packageName, request.getLong(BILLING_REQUEST_NONCE), new JSONArray());
			sendResponseCode(packageName, requestId, RESULT_OK);
		} else {
			reply.putInt(BILLING_RESPONSE_RESPONSE_CODE, RESULT_DEVELOPER_ERROR);
			return reply;
		}
		reply.putInt(BILLING_RESPONSE_RESPONSE_CODE, RESULT_OK);
		reply.putLong(BILLING_RESPONSE_REQUEST_ID, requestId);
		return reply;
	}

	/**
	 * The checkout page closed. Without an order the request ends RESULT_USER_CANCELED; an order is sent
	 * to the store, which declines the payment: the request ends RESULT_OK (the order reached the store)
	 * and the app is notified of the order, whose state is CANCELED.
	 */
	synchronized void checkoutClosed(long requestId, boolean orderPlaced, String productId, String payload) {
		String packageName = mContext.getPackageName();
		if (!orderPlaced) {
			sendResponseCode(packageName, requestId, RESULT_USER_CANCELED);
			return;
		}
		long order = mNextOrder++;
		String notifyId = "notify-" + order;
		try {
			JSONObject json = new JSONObject();
			json.put("notificationId", notifyId);
			json.put("orderId", "standin-order-" + order);
			json.put("packageName", packageName);
			json.put("productId", productId);
			json.put("purchaseTime", System.currentTimeMillis());
			json.put("purchaseState", STATE_CANCELED);
			json.put("purchaseToken", "standin-declined-" + order);
			if (payload != null) {
				json.put("developerPayload", payload);
			}
			mNotifications.put(notifyId, json);
		} catch (JSONException e) {
			Log.e(TAG, "order", e);
		}
		sendResponseCode(packageName, requestId, RESULT_OK);
		Intent notify = new Intent(ACTION_NOTIFY);
		notify.putExtra(NOTIFICATION_ID, notifyId);
		send(packageName, notify);
	}

	private void sendResponseCode(String packageName, long requestId, int responseCode) {
		Intent intent = new Intent(ACTION_RESPONSE_CODE);
		intent.putExtra(INAPP_REQUEST_ID, requestId);
		intent.putExtra(INAPP_RESPONSE_CODE, responseCode);
		send(packageName, intent);
	}

	private void sendPurchaseStateChanged(String packageName, long nonce, JSONArray orders) {
		try {
			JSONObject data = new JSONObject();
			data.put("nonce", nonce);
			data.put("orders", orders);
			Intent intent = new Intent(ACTION_PURCHASE_STATE_CHANGED);
			intent.putExtra(INAPP_SIGNED_DATA, data.toString());
			// The stand-in holds no signing key.
			intent.putExtra(INAPP_SIGNATURE, "");
			send(packageName, intent);
		} catch (JSONException e) {
			Log.e(TAG, "purchase state", e);
		}
	}

	/** The store answers later, on its own: each broadcast goes out from the main thread's queue. */
	private void send(String packageName, final Intent intent) {
		intent.setPackage(packageName != null ? packageName : mContext.getPackageName());
		mHandler.post(new Runnable() {
			public void run() {
				mContext.sendBroadcast(intent);
			}
		});
	}
}
