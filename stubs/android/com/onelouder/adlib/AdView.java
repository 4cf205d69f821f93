package com.onelouder.adlib;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Plain stand-in for the ad library's banner view (an ad service not rebuilt here), with only the
 * members the app calls. It loads no ads: while resumed and not purchased it shows a plain
 * placeholder box and announces it with the library's "received" broadcast (extra
 * "1l-package-name" = the app's package), which is what the app's ad container listens for.
 */
public class AdView extends TextView {

	public static final String ACTION_RECEIVED = "com.onelouder.adlib.adview.received";

	private static String sProductName = null;
	private static String sProductVersion = null;

	private boolean mPurchased = false;
	private String mTwitterId = null;
	private String mEmail = null;

	public AdView(Context context) {
		super(context);
		init();
	}

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public AdView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		setGravity(Gravity.CENTER);
		setBackgroundColor(Color.rgb(0xCC, 0xCC, 0xCC));
		setTextColor(Color.BLACK);
		setVisibility(GONE);
	}

	/**
	 * The product name and version the ads would be requested for.
	 */
	public static void setProductInfo(Context context, String product, String version) {
		sProductName = product;
		sProductVersion = version;
	}

	public void setPurchased(boolean purchased) {
		mPurchased = purchased;
		if (purchased)
			setVisibility(GONE);
	}

	public void setTwitterId(String id) {
		mTwitterId = id;
	}

	public void setEmail(String email) {
		mEmail = email;
	}

	public void onStart() {
	}

	public void onStop() {
	}

	public void onPause() {
	}

	public void onDestroy() {
		setVisibility(GONE);
	}

	/**
	 * Shows the placeholder unless the ads were bought off.
	 */
	public void onResume(int flags) {
		if (mPurchased)
			return;
		setText("Ad" + (sProductName != null ? ": " + sProductName + " " + (sProductVersion != null ? sProductVersion : "") : ""));
		setVisibility(VISIBLE);
		Intent received = new Intent(ACTION_RECEIVED);
		received.putExtra("1l-package-name", getContext().getPackageName());
		getContext().sendBroadcast(received);
	}
}
