/*
 * Drives the two ways a signed-in user gets logged out: the settings screen's log-out row, and the
 * negative button of the prompt shown to a user who has only one network account. Each test idles
 * the main looper inside exitStatusOf, because the logout path ends the process, and expects
 * status 0. Each then checks that it lands on the sign-in options screen with the application no
 * longer logged in and nothing further started. The class-level setup turns on real service
 * binding before any test signs in.
 */
package com.calbevo.lib.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import com.calbevo.lib.AppTestBase;
import com.calbevo.lib.CalbeVoApplication;
import com.calbevo.lib.R;
import com.calbevo.lib.activity.settings.SettingsActivity;

@RunWith(RobolectricTestRunner.class)
public class LogoutTest extends AppTestBase {

	/** PokeService is bound for real (the build sets this; another class may have cleared it). */
	@BeforeClass
	public static void bindRealServices() {
		// Set once in @BeforeClass so it is in place before any sign-in here; this class never
		// clears it.
		System.setProperty("robolectric.bindRealServices", "true");
	}

	@Test
	public void settingsLogOutGoesBackToTheSignInOptions() {
		MainScreenActivity main = mainScreen("carol", "carol123");
		SettingsActivity settings = menu(main, main.getString(R.string.home_setting_title));
		// A preference row is clicked through performClick with its preference screen, which is
		// how a tap on the row reaches the settings code.
		settings.findPreference(settings.getString(R.string.setting_logout_key)).performClick(settings.getPreferenceScreen());
		// PokeService's LOGOUT ends its process (its own on a phone)
		assertEquals(Integer.valueOf(0), exitStatusOf(() -> shadowOf(Looper.getMainLooper()).idle()));
		LoginOptionsActivity options = follow(settings);
		assertTrue(settings.isFinishing());
		assertTrue(main.isFinishing());
		assertFalse(((CalbeVoApplication) options.getApplication()).isLoggedIn());
		// No screen is started from the options screen, so logout stops there instead of moving
		// on.
		assertNull(next(options));
	}

	@Test
	public void oneAccountPromptsLogOutGoesBackToTheSignInOptions() {
		// Changed before signing in, so the accounts loaded at sign-in already reflect it.
		backend.store().person(0, "1004").owner = null; // dave keeps one network account
		MainScreenActivity main = mainScreen("dave", "dave123");
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
		// Up to two dialogs can come up in turn. If the latest is not the no-account prompt, its
		// positive button dismisses it and the looper is idled so the next one shows. Only one
		// such dialog is skipped.
		if (!main.getString(R.string.no_account_message_add).equals(shadowOf(prompt).getMessage().toString())) {
			prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // the change log comes first
			shadowOf(Looper.getMainLooper()).idle();
			prompt = (AlertDialog) ShadowDialog.getLatestDialog();
		}
		assertEquals(main.getString(R.string.no_account_message_add), shadowOf(prompt).getMessage().toString());
		// The negative button of the no-account prompt is what logs out, as the exit status check
		// below shows.
		prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertEquals(Integer.valueOf(0), exitStatusOf(() -> shadowOf(Looper.getMainLooper()).idle()));
		LoginOptionsActivity options = follow(main);
		assertTrue(main.isFinishing());
		assertFalse(((CalbeVoApplication) options.getApplication()).isLoggedIn());
		assertNull(next(options));
	}
}
