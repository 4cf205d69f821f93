/*
 * Stand-in for the store's checkout page, opened by the purchase intent that MarketBillingService hands
 * the app. It takes no payment: "Place order" sends an order that the store declines, "Cancel" (or
 * leaving the page) cancels the purchase. Either way nothing is bought.
 */
package com.calbevo.stubs.billing;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class CheckoutActivity extends Activity {
	private boolean mOrderPlaced = false;
	private boolean mReported = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setPadding(24, 24, 24, 24);
		TextView text = new TextView(this);
		text.setText("Store checkout (stand-in): " + getIntent().getStringExtra(MarketBillingService.EXTRA_PRODUCT_ID)
				+ "\nThis store takes no payment: an order placed here is declined.");
		root.addView(text);
		Button order = new Button(this);
		order.setText("Place order");
		order.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mOrderPlaced = true;
				finish();
			}
		});
		root.addView(order);
		Button cancel = new Button(this);
		cancel.setText("Cancel");
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		root.addView(cancel);
		setContentView(root);
	}

	@Override
	public void finish() {
		report();
		super.finish();
	}

	@Override
	protected void onDestroy() {
		report();
		super.onDestroy();
	}

	private void report() {
		if (!mReported) {
			mReported = true;
			MarketBillingService.bind(this).checkoutClosed(getIntent().getLongExtra(MarketBillingService.EXTRA_REQUEST_ID, -1),
					mOrderPlaced, getIntent().getStringExtra(MarketBillingService.EXTRA_PRODUCT_ID),
					getIntent().getStringExtra(MarketBillingService.EXTRA_PAYLOAD));
		}
	}
}
