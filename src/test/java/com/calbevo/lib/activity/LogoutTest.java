package com.calbevo.lib.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.calbevo.lib.AppTestBase;
import com.calbevo.lib.CalbeVoApplication;
import com.calbevo.lib.R;
import com.calbevo.lib.activity.settings.SettingsActivity;

@RunWith(RobolectricTestRunner.class)
public class LogoutTest extends AppTestBase {

	/** The application binds PokeService for real here, so a log out reaches it. */
	@BeforeClass
	public static void bindRealServices() {
		System.setProperty("robolectric.bindRealServices", "true");
	}

	@AfterClass
	public static void stopBindingRealServices() {
		System.clearProperty("robolectric.bindRealServices");
	}

	@Test
	public void settingsLogOutGoesBackToTheSignInOptions() {
		LoginActivity login = signIn("carol", "carol123");
		waitFor(() -> login.isFinishing());
		MainScreenActivity main = follow(login);
		tap(main.getWindow().getDecorView(), main.getString(R.string.home_setting_title));
		SettingsActivity settings = follow(main);
		settings.findPreference(settings.getString(R.string.setting_logout_key)).performClick(settings.getPreferenceScreen());
		// PokeService's LOGOUT ends its process (its own on a phone)
		assertEquals(Integer.valueOf(0), exitStatusOf(() -> shadowOf(Looper.getMainLooper()).idle()));
		LoginOptionsActivity options = follow(settings);
		assertTrue(settings.isFinishing());
		assertTrue(main.isFinishing());
		assertFalse(((CalbeVoApplication) options.getApplication()).isLoggedIn());
		assertNull(next(options));
	}

	/** Clicks the menu entry showing the given label. */
	private static boolean tap(View view, String label) {
		if (view instanceof TextView && label.equals(((TextView) view).getText().toString())) {
			while (!view.hasOnClickListeners())
				view = (View) view.getParent();
			return view.performClick();
		}
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				if (tap(((ViewGroup) view).getChildAt(i), label))
					return true;
		return false;
	}
}
