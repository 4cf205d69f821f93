/*
 * Checks two settings reached from alice's main screen. The refresh interval setting reschedules
 * the refresh alarm and updates its summary. The display name setting relabels the open Messages
 * list from Bob Baker to bob_b.
 */
package com.calbevo.lib.activity.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import com.calbevo.lib.AppTestBase;
import com.calbevo.lib.R;
import com.calbevo.lib.SocialScopeSlidingFragmentActivity;
import com.calbevo.lib.activity.MainScreenActivity;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppTestBase {

	@Test
	public void pokeIntervalReschedulesTheRefresh() {
		SettingsActivity settings = menu(mainScreen("alice", "alice123"), "Settings");
		tapPreference(settings, R.string.setting_poke_key);
		// The fifth choice is expected to be the 30-minute interval.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(4);
		AlarmManager alarms = (AlarmManager) settings.getSystemService(Context.ALARM_SERVICE);
		// 30 * 60 * 1000 = 1,800,000 ms, the alarm period for 30 minutes.
		waitFor(() -> shadowOf(alarms).getScheduledAlarms().stream().anyMatch(a -> a.getIntervalMs() == 30 * 60 * 1000L));
		assertEquals("30 minutes", settings.findPreference(settings.getString(R.string.setting_poke_key)).getSummary());
	}

	/** The display name setting relabels the Messages list the signed-in feed fills. */
	@Test
	public void displayNameRelabelsTheMessages() {
		MainScreenActivity main = mainScreen("alice", "alice123");
		android.view.View screen = main.getWindow().getDecorView();
		tap(screen, "Messages");
		// Refreshing the stream fills the Messages list, so Bob Baker's row is there to relabel.
		shadowOf(main).clickMenuItem(SocialScopeSlidingFragmentActivity.REFRESH_STREAM);
		waitFor(() -> find(screen, "Bob Baker") != null);
		SettingsActivity settings = menu(main, "Settings");
		tapPreference(settings, R.string.setting_displayname_key);
		// The second display name choice shows bob_b in place of Bob Baker on the still-open list.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		waitFor(() -> find(screen, "bob_b") != null);
		assertNull(find(screen, "Bob Baker"));
	}

}
