/*
 * Seeds the rating prompt's stored counters so that signing in passes its thresholds. It then
 * checks that the prompt shows, that its rate button opens the store page for this package, and
 * that the conditions no longer hold afterwards.
 */
package com.valdavex.appirater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import com.calbevo.lib.AppTestBase;
import com.calbevo.lib.R;
import com.calbevo.lib.activity.MainScreenActivity;
import com.calbevo.lib.util.Utilities;

@RunWith(RobolectricTestRunner.class)
public class RatePromptTest extends AppTestBase {

	@Test
	public void theTenthStartAfterFiveDaysAsksForARating() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// First use is set 6 × 86400000 ms, six days, in the past, with nine uses recorded and the
		// version equal to the installed one, so this start is the tenth.
		app.getSharedPreferences(app.getPackageName(), Utilities.getMultiProcessMode()).edit()
				.putLong("APPIRATER_FIRST_USE_DATE", System.currentTimeMillis() - 6 * 86400000L)
				.putInt("APPIRATER_USE_COUNT", 9)
				.putInt("APPIRATER_CURRENT_VERSION", app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode)
				.commit();
		MainScreenActivity main = mainScreen("alice", "alice123");
		Dialog prompt = null;
		// Of the dialogs shown, the prompt is the one still showing that holds the rate button.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing() && d.findViewById(R.id.appirater_rate_button) != null)
				prompt = d;
		assertNotNull("no rate prompt", prompt);
		prompt.findViewById(R.id.appirater_rate_button).performClick();
		assertEquals("market://details?id=" + app.getPackageName(), next(main).getDataString());
		assertEquals(false, new Appirater(main).ratingConditionsHaveBeenMet());
	}
}
