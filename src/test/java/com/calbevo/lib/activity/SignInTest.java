package com.calbevo.lib.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import com.calbevo.lib.AppTestBase;
import com.calbevo.lib.CalbeVoApplication;
import com.calbevo.lib.R;
import com.calbevo.lib.util.SocialScopePreferences;

@RunWith(RobolectricTestRunner.class)
public class SignInTest extends AppTestBase {

	@Test
	public void rightPasswordOpensTheMainScreenAndKeepsTheCredentials() {
		LoginActivity screen = signIn("alice", "alice123");
		waitFor(() -> screen.isFinishing());
		Intent next = next(screen);
		assertEquals(MainScreenActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("alice", SocialScopePreferences.getInstance().getString("PREFERENCE_username", null));
		assertEquals("alice", SocialScopePreferences.getInstance().getUserProfile().getUsername());
		assertTrue(((CalbeVoApplication) screen.getApplication()).getConnection().hasCredentials());
	}

	@Test
	public void wrongPasswordShowsTheAppsError() {
		LoginActivity screen = signIn("alice", "wrong");
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(screen.getString(R.string.error_400), shadowOf(dialog).getMessage().toString());
	}
}
