package com.calbevo.lib.activity.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;

import org.junit.AfterClass;
import org.junit.BeforeClass;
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
		waitFor(() -> true);
		AlarmManager alarms = (AlarmManager) settings.getSystemService(Context.ALARM_SERVICE);
		assertEquals(30 * 60 * 1000L, shadowOf(alarms).getNextScheduledAlarm().getIntervalMs());
		assertEquals("30 minutes", settings.findPreference(settings.getString(R.string.setting_poke_key)).getSummary());
	}

	/** The application binds PokeService for real (its own process on a phone). */
	@BeforeClass
	public static void bindRealServices() {
		System.setProperty("robolectric.bindRealServices", "true");
	}

	@AfterClass
	public static void bindNoServices() {
		System.clearProperty("robolectric.bindRealServices");
	}

}
