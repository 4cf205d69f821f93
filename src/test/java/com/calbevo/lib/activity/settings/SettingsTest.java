package com.calbevo.lib.activity.settings;

import static org.junit.Assert.assertEquals;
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

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppTestBase {

	@Test
	public void pokeIntervalReschedulesTheRefresh() {
		SettingsActivity settings = menu(mainScreen("alice", "alice123"), "Settings");
		tapPreference(settings, R.string.setting_poke_key);
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(4);
		AlarmManager alarms = (AlarmManager) settings.getSystemService(Context.ALARM_SERVICE);
		waitFor(() -> shadowOf(alarms).getScheduledAlarms().stream().anyMatch(a -> a.getIntervalMs() == 30 * 60 * 1000L));
		assertEquals("30 minutes", settings.findPreference(settings.getString(R.string.setting_poke_key)).getSummary());
	}

}
