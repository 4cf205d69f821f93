package com.calbevo.lib.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import com.calbevo.stubs.billing.MarketBillingService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Talks to the store's in-app billing service: asks whether it bills products and subscriptions,
 * requests purchases, and, when BillingReceiver passes on the store's broadcasts, fetches and confirms
 * the orders it reports and hands the answers to ResponseHandler. Only order details that carry a nonce
 * this service sent are believed.
 */
public class BillingService {
	private static final String TAG = "BillingService";

	/** The store's billing service, shared by every instance once connected. */
	private static MarketBillingService mService = null;

	/** Requests sent to the store whose response code has not arrived yet, by request id. */
	private static final HashMap<Long, BillingRequest> mSentRequests = new HashMap<Long, BillingRequest>();

	/** Nonces sent with GET_PURCHASE_INFORMATION and not yet answered. */
	private static final HashSet<Long> sKnownNonces = new HashSet<Long>();
	private static final SecureRandom RANDOM = new SecureRandom();

	private Context mContext = null;

	public BillingService() {
	}

	public void setContext(Context context) {
		mContext = context;
	}

	/**
	 * A request to the store. runRequest connects when needed and sends it; a request that gets a
	 * request id waits in mSentRequests for its response code.
	 */
	abstract class BillingRequest {
		protected long mRequestId;

		public boolean runRequest() {
			if (mService == null && !bindToMarketBillingService()) {
				return false;
			}
			try {
				mRequestId = run();
				if (mRequestId >= 0) {
					synchronized (mSentRequests) {
						mSentRequests.put(mRequestId, this);
					}
				}
				return true;
			} catch (RemoteException e) {
				Log.w(TAG, "remote billing service crashed", e);
				mService = null;
			}
			return false;
		}

		protected Bundle makeRequestBundle(String method) {
			Bundle request = new Bundle();
			request.putString(BillingConsts.BILLING_REQUEST_METHOD, method);
			request.putInt(BillingConsts.BILLING_REQUEST_API_VERSION, BillingConsts.API_VERSION);
			request.putString(BillingConsts.BILLING_REQUEST_PACKAGE_NAME, mContext.getPackageName());
			return request;
		}

		protected void logResponseCode(String method, Bundle response) {
			BillingConsts.ResponseCode responseCode = BillingConsts.ResponseCode.valueOf(
					response.getInt(BillingConsts.BILLING_RESPONSE_RESPONSE_CODE));
			Log.d(TAG, method + " received " + responseCode);
		}

		/** Sends the request; returns its request id, or BILLING_RESPONSE_INVALID_REQUEST_ID. */
		protected abstract long run() throws RemoteException;

		protected void responseCodeReceived(BillingConsts.ResponseCode responseCode) {
		}
	}

	/** Asks whether the store bills items of a type: null for one-time products, "subs" for subscriptions. */
	class CheckBillingSupported extends BillingRequest {
		private final String mProductType;

		public CheckBillingSupported(String productType) {
			mProductType = productType;
		}

		@Override
		protected long run() throws RemoteException {
			Bundle request = makeRequestBundle("CHECK_BILLING_SUPPORTED");
			if (mProductType != null) {
				request.putString(BillingConsts.BILLING_REQUEST_ITEM_TYPE, mProductType);
			}
			Bundle response = mService.sendBillingRequest(request);
			int responseCode = response.getInt(BillingConsts.BILLING_RESPONSE_RESPONSE_CODE);
			boolean billingSupported = (responseCode == BillingConsts.ResponseCode.RESULT_OK.ordinal());
			ResponseHandler.checkBillingSupportedResponse(billingSupported, mProductType);
			return BillingConsts.BILLING_RESPONSE_INVALID_REQUEST_ID;
		}
	}

	/** Asks the store to sell a product: the store answers with its checkout page. */
	public class RequestPurchase extends BillingRequest {
		public final String mProductId;
		public final String mProductType;
		public final String mDeveloperPayload;

		public RequestPurchase(String itemId, String itemType, String developerPayload) {
			mProductId = itemId;
			mProductType = itemType;
			mDeveloperPayload = developerPayload;
		}

		@Override
		protected long run() throws RemoteException {
			Bundle request = makeRequestBundle("REQUEST_PURCHASE");
			request.putString(BillingConsts.BILLING_REQUEST_ITEM_ID, mProductId);
			if (mProductType != null) {
				request.putString(BillingConsts.BILLING_REQUEST_ITEM_TYPE, mProductType);
			}
			if (mDeveloperPayload != null) {
				request.putString(BillingConsts.BILLING_REQUEST_DEVELOPER_PAYLOAD, mDeveloperPayload);
			}
			Bundle response = mService.sendBillingRequest(request);
			PendingIntent pendingIntent = response.getParcelable(BillingConsts.BILLING_RESPONSE_PURCHASE_INTENT);
			if (pendingIntent == null) {
				Log.e(TAG, "Error with requestPurchase");
				logResponseCode("REQUEST_PURCHASE", response);
				return BillingConsts.BILLING_RESPONSE_INVALID_REQUEST_ID;
			}
			ResponseHandler.buyPageIntentResponse(pendingIntent, new Intent());
			return response.getLong(BillingConsts.BILLING_RESPONSE_REQUEST_ID,
					BillingConsts.BILLING_RESPONSE_INVALID_REQUEST_ID);
		}

		@Override
		protected void responseCodeReceived(BillingConsts.ResponseCode responseCode) {
			ResponseHandler.responseCodeReceived(mContext, this, responseCode);
		}
	}

	/** Tells the store that the app has handled the orders it was notified of. */
	class ConfirmNotifications extends BillingRequest {
		private final String[] mNotifyIds;

		public ConfirmNotifications(String[] notifyIds) {
			mNotifyIds = notifyIds;
		}

		@Override
		protected long run() throws RemoteException {
			Bundle request = makeRequestBundle("CONFIRM_NOTIFICATIONS");
			request.putStringArray(BillingConsts.BILLING_REQUEST_NOTIFY_IDS, mNotifyIds);
			Bundle response = mService.sendBillingRequest(request);
			logResponseCode("confirmNotifications", response);
			return response.getLong(BillingConsts.BILLING_RESPONSE_REQUEST_ID,
					BillingConsts.BILLING_RESPONSE_INVALID_REQUEST_ID);
		}
	}

	/** Fetches the details of notified orders; they arrive in a PURCHASE_STATE_CHANGED broadcast. */
	class GetPurchaseInformation extends BillingRequest {
		private final String[] mNotifyIds;
		private long mNonce;

		public GetPurchaseInformation(String[] notifyIds) {
			mNotifyIds = notifyIds;
		}

		@Override
		protected long run() throws RemoteException {
			mNonce = generateNonce();
			Bundle request = makeRequestBundle("GET_PURCHASE_INFORMATION");
			request.putLong(BillingConsts.BILLING_REQUEST_NONCE, mNonce);
			request.putStringArray(BillingConsts.BILLING_REQUEST_NOTIFY_IDS, mNotifyIds);
			Bundle response = mService.sendBillingRequest(request);
			logResponseCode("getPurchaseInformation", response);
			return response.getLong(BillingConsts.BILLING_RESPONSE_REQUEST_ID,
					BillingConsts.BILLING_RESPONSE_INVALID_REQUEST_ID);
		}
	}

	/** Asks the store for every order of this user; they arrive in a PURCHASE_STATE_CHANGED broadcast. */
	public class RestoreTransactions extends BillingRequest {
		private long mNonce;

		@Override
		protected long run() throws RemoteException {
			mNonce = generateNonce();
			Bundle request = makeRequestBundle("RESTORE_TRANSACTIONS");
			request.putLong(BillingConsts.BILLING_REQUEST_NONCE, mNonce);
			Bundle response = mService.sendBillingRequest(request);
			logResponseCode("restoreTransactions", response);
			return response.getLong(BillingConsts.BILLING_RESPONSE_REQUEST_ID,
					BillingConsts.BILLING_RESPONSE_INVALID_REQUEST_ID);
		}

		@Override
		protected void responseCodeReceived(BillingConsts.ResponseCode responseCode) {
			ResponseHandler.responseCodeReceived(mContext, this, responseCode);
		}
	}

	private boolean bindToMarketBillingService() {
		mService = MarketBillingService.bind(mContext);
		if (mService == null) {
			Log.e(TAG, "Could not bind to the store's billing service");
			return false;
		}
		return true;
	}

	private static long generateNonce() {
		long nonce = RANDOM.nextLong();
		synchronized (sKnownNonces) {
			sKnownNonces.add(nonce);
		}
		return nonce;
	}

	/** Asks whether the store bills one-time products; the answer goes to the observer. */
	public boolean checkBillingSupported() {
		return new CheckBillingSupported(null).runRequest();
	}

	/** Asks whether the store bills items of a type ("subs" for subscriptions). */
	public boolean checkBillingSupported(String itemType) {
		return new CheckBillingSupported(itemType).runRequest();
	}

	/**
	 * Requests a purchase; the store's checkout page opens through the observer, and the outcome comes
	 * back as a response code and, for an order, as its purchase state.
	 */
	public boolean requestPurchase(String productId, String itemType, String developerPayload) {
		return new RequestPurchase(productId, itemType, developerPayload).runRequest();
	}

	/** Disconnects from the store's billing service. */
	public void unbind() {
		mService = null;
	}

	/** The store notified an order change: fetch its details. */
	void getPurchaseInformation(String notifyId) {
		new GetPurchaseInformation(new String[] { notifyId }).runRequest();
	}

	/**
	 * The store sent order details. They are believed only with a nonce this service sent; each order
	 * goes to ResponseHandler, and the notified ones are then confirmed to the store.
	 */
	void purchaseStateChanged(String signedData, String signature) {
		if (signedData == null) {
			Log.e(TAG, "data is null");
			return;
		}
		ArrayList<String> notifyIds = new ArrayList<String>();
		try {
			JSONObject data = new JSONObject(signedData);
			long nonce = data.optLong("nonce");
			synchronized (sKnownNonces) {
				if (!sKnownNonces.remove(nonce)) {
					Log.w(TAG, "Nonce not found: " + nonce);
					return;
				}
			}
			JSONArray orders = data.optJSONArray("orders");
			for (int i = 0; orders != null && i < orders.length(); i++) {
				JSONObject order = orders.getJSONObject(i);
				if (!mContext.getPackageName().equals(order.optString("packageName"))) {
					continue;
				}
				if (order.has("notificationId")) {
					notifyIds.add(order.getString("notificationId"));
				}
				ResponseHandler.purchaseResponse(mContext,
						BillingConsts.PurchaseState.valueOf(order.getInt("purchaseState")),
						order.getString("productId"), order.optString("orderId", ""),
						order.getLong("purchaseTime"), order.optString("purchaseToken", null),
						order.optString("developerPayload", null));
			}
		} catch (JSONException e) {
			Log.e(TAG, "JSON exception: ", e);
			return;
		}
		if (!notifyIds.isEmpty()) {
			new ConfirmNotifications(notifyIds.toArray(new String[notifyIds.size()])).runRequest();
		}
	}

	/** The store answered a request sent earlier: tell the request, which tells the observer. */
	void checkResponseCode(long requestId, BillingConsts.ResponseCode responseCode) {
		BillingRequest request;
		synchronized (mSentRequests) {
			request = mSentRequests.remove(requestId);
		}
		if (request != null) {
			Log.d(TAG, request.getClass().getSimpleName() + ": " + responseCode);
			request.responseCodeReceived(responseCode);
		}
	}
}
