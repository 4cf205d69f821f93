/*
 * Checks what happens at launch and right after sign-in. The cases are a launch with nobody signed
 * in, a return with saved credentials, and the two version checks driven by the min_version and
 * max_version settings in the stub backend. restoreVersions runs after every test, pass or fail,
 * and puts those settings back to 1.0.0 and 3.0.0 so later sign-ins are not refused or flagged.
 */
package com.calbevo.lib.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import com.calbevo.lib.AppTestBase;
import com.calbevo.lib.CalbeVoApplication;
import com.calbevo.lib.Constant;
import com.calbevo.lib.R;
import com.calbevo.lib.activity.settings.SettingsActivity;
import com.calbevo.lib.util.SocialScopePreferences;
import com.calbevo.lib.util.Utilities;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestBase {

	@Test
	public void signedOutLauncherOpensTheSignInOptions() {
		// With no saved credentials the launcher forwards to the sign-in options screen and
		// finishes itself.
		Activity launcher = Robolectric.buildActivity(Constant.MAIN_ACTIVITY_CLASS).setup().get();
		assertEquals(LoginOptionsActivity.class.getName(), next(launcher).getComponent().getClassName());
		assertTrue(launcher.isFinishing());
	}

	@Test
	public void savedCredentialsSignInByThemselvesOnReturn() throws Exception {
		// what an earlier sign-in saved
		SocialScopePreferences.getInstance().setString(SocialScopePreferences.PREFERENCE_LOGIN, "bob");
		// The saved password token is the MD5 of the password, not the password itself.
		SocialScopePreferences.getInstance().setString(SocialScopePreferences.PREFERENCE_PASSWORD_TOKEN, Utilities.md5Encode("bob123"));
		LoginOptionsActivity options = start();
		// The options screen has already signed in from the saved values by the time it is
		// started, before the login screen runs.
		assertTrue(((CalbeVoApplication) options.getApplication()).isLoggedIn());
		LoginActivity login = follow(options);
		waitFor(() -> login.isFinishing());
		MainScreenActivity main = follow(login);
		assertFalse(main.isFinishing());
		// Nothing is started from the main screen, so the automatic sign-in ends there.
		assertNull(next(main));
	}

	@Test
	public void newerVersionHeaderRaisesTheUpgradeNotice() {
		// Only max_version is raised, so sign-in still succeeds and only a notice is posted.
		backend.store().settings.put("max_version", "9.0.0");
		LoginActivity login = signIn("alice", "alice123");
		waitFor(() -> login.isFinishing());
		NotificationManager manager = (NotificationManager) login.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// Takes the first notification posted, expecting it to be the upgrade notice.
		Notification notice = shadowOf(manager).getAllNotifications().get(0);
		Intent open = shadowOf(notice.contentIntent).getSavedIntent();
		assertEquals("9.0.0", open.getStringExtra(CalbeVoApplication.KEY_UPDATE_VERSION));
		// Opening settings with the notification's intent brings up a dialog at once.
		Robolectric.buildActivity(SettingsActivity.class, open).setup();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void unsupportedVersionGetsTheUpgradeDialog() {
		// Raising min_version as well puts the running version below the minimum, so sign-in is
		// refused with the forced-upgrade dialog.
		backend.store().settings.put("min_version", "9.0.0");
		backend.store().settings.put("max_version", "9.0.0");
		LoginActivity login = signIn("alice", "alice123");
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
		assertEquals(login.getString(R.string.version_update_force_message), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		// the application's version check puts the options screen up with its own upgrade dialog
		LoginOptionsActivity options = follow(login);
		assertTrue(options.getIntent().getBooleanExtra(CalbeVoApplication.KEY_UNAUTHORIZED_VERSION, false));
		assertEquals(login.getString(R.string.version_update_force_message), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		// Download opens the download page, though this user never signed in
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The positive button opens a link whose query carries the current version as curver=.
		assertTrue(next(options).getDataString().contains("curver="));
	}

	@After
	public void restoreVersions() {
		backend.store().settings.put("min_version", "1.0.0");
		backend.store().settings.put("max_version", "3.0.0");
	}
}
