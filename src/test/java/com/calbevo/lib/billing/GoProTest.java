/*
 * Opens the subscription screen from Settings and checks that an unpaid account sees the monthly
 * button but not the manage button. It then places a monthly order on the checkout page and checks
 * that the order is recorded but grants nothing.
 */
package com.calbevo.lib.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.calbevo.lib.AppTestBase;
import com.calbevo.lib.R;
import com.calbevo.lib.activity.settings.SettingsActivity;
import com.calbevo.lib.util.SocialScopePreferences;
import com.calbevo.stubs.billing.CheckoutActivity;

@RunWith(RobolectricTestRunner.class)
public class GoProTest extends AppTestBase {

	@Test
	public void goProShowsUnpaidAndAPlacedOrderIsNotGranted() {
		SettingsActivity settings = menu(mainScreen("alice", "alice123"), "Settings");
		tapPreference(settings, R.string.setting_subscription_key);
		BillingManageActivity billing = follow(settings);
		waitFor(() -> billing.findViewById(R.id.monthly_button).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, billing.findViewById(R.id.manage_button).getVisibility());

		billing.findViewById(R.id.monthly_button).performClick();
		waitFor(() -> true);
		// The click only records the started intent, so the checkout activity is built from it by
		// hand.
		Intent checkoutPage = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		Activity checkout = Robolectric.buildActivity(CheckoutActivity.class, checkoutPage).setup().get();
		find(checkout.getWindow().getDecorView(), "Place order").performClick();
		// The recorded purchase and the stored failure token are both waited for before the grant
		// is checked.
		waitFor(() -> !backend.store().user("alice").purchases.isEmpty()
				&& SocialScopePreferences.getInstance().getString("PREFERENCE_PRO_SUBSCRIPTION_FAILURE_TOKEN", null) != null);
		// No expiry was set, the profile is not pro, and the buy button still shows.
		assertEquals(0, backend.store().user("alice").proExpiration);
		assertFalse(SocialScopePreferences.getInstance().getUserProfile().isProValid());
		assertEquals(View.VISIBLE, billing.findViewById(R.id.monthly_button).getVisibility());
	}
}
