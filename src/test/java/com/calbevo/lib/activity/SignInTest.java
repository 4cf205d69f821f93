/*
 * Covers entry into the app against the stub backend. The tests cover password sign-in, the error
 * shown for a wrong password, and registration that needs an invite code. They also cover the
 * social-network button, whose outcome depends on the token its sign-in returns, taken from a
 * system property. sdkSignIn sets that property, starts the options screen, taps the button, waits
 * for a started screen and returns its intent. The assertions check both the app's saved
 * preferences and the backend store's records.
 */
package com.calbevo.lib.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import android.view.View;
import android.widget.EditText;

import com.calbevo.lib.AppTestBase;
import com.calbevo.lib.CalbeVoApplication;
import com.calbevo.lib.R;
import com.calbevo.lib.activity.account.AccountManageActivity;
import com.calbevo.lib.util.SocialScopePreferences;
import com.calbevo.stubs.backend.Store;

@RunWith(RobolectricTestRunner.class)
public class SignInTest extends AppTestBase {

	@Test
	public void rightPasswordOpensTheMainScreenAndKeepsTheCredentials() {
		LoginActivity screen = signIn("alice", "alice123");
		waitFor(() -> screen.isFinishing());
		Intent next = next(screen);
		assertEquals(MainScreenActivity.class.getName(), next.getComponent().getClassName());
		// The saved user name is read by its literal preference key.
		assertEquals("alice", SocialScopePreferences.getInstance().getString("PREFERENCE_username", null));
		assertEquals("alice", SocialScopePreferences.getInstance().getUserProfile().getUsername());
		assertTrue(((CalbeVoApplication) screen.getApplication()).getConnection().hasCredentials());
	}

	@Test
	public void wrongPasswordShowsTheAppsError() {
		LoginActivity screen = signIn("alice", "wrong");
		// ProgressDialog extends AlertDialog, so without the second check the wait would stop on
		// the spinner shown while the request runs.
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(screen.getString(R.string.error_400), shadowOf(dialog).getMessage().toString());
	}

	@Test
	public void createAccountNeedsAValidInviteCodeThenOpensAccountManagement() {
		LoginOptionsActivity options = start();
		options.findViewById(R.id.JoinButton).performClick();
		// The tap starts the registration screen only after some work, so the test waits until a
		// started screen is queued.
		waitFor(() -> shadowOf(options).peekNextStartedActivity() != null);
		RegistrationActivity screen = follow(options);
		((EditText) screen.findViewById(R.id.username)).setText("newbie");
		((EditText) screen.findViewById(R.id.full_name)).setText("Nina Bell");
		((EditText) screen.findViewById(R.id.email)).setText("newbie@example.com");
		((EditText) screen.findViewById(R.id.password)).setText("secret1");
		screen.findViewById(R.id.join).performClick();
		// The first attempt has no invite code: the server's error is shown and the invite code
		// field becomes visible.
		waitFor(() -> ShadowDialog.getLatestDialog() != null && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
		assertEquals("Invalid invite code", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.invite_code).getVisibility());

		((EditText) screen.findViewById(R.id.invite_code)).setText("WELCOME");
		screen.findViewById(R.id.join).performClick();
		waitFor(() -> screen.isFinishing());
		AccountManageActivity accounts = follow(screen);
		// A finished registration opens account management with the registration-complete flag
		// set.
		assertTrue(accounts.getIntent().getBooleanExtra("AccountManageActivity.KEY_REGISTRATION_COMPLETE", false));
		assertTrue(((CalbeVoApplication) screen.getApplication()).isLoggedIn());
		assertEquals("newbie", SocialScopePreferences.getInstance().getUserProfile().getUsername());
		// The full name "Nina Bell" ends up split at the space into first "Nina" and last "Bell"
		// on the server.
		assertEquals("Nina", backend.store().user("newbie").first);
		assertEquals("Bell", backend.store().user("newbie").last);
		// The plain password is not kept; the saved credentials password equals the MD5 hex of
		// "secret1", as Store.md5hex computes it.
		assertNull(SocialScopePreferences.getInstance().getString(SocialScopePreferences.PREFERENCE_PASSWORD, null));
		assertEquals(Store.md5hex("secret1"), SocialScopePreferences.getInstance().getCredentialsPassword());
	}

	/** The options screen's social-network button, with the sign-in SDK answering the given token. */
	private static Intent sdkSignIn(String token) {
		// The token the button's sign-in returns is read from this property; the three tests below
		// pick which case the backend sees.
		System.setProperty("calbevo.signin.token", token);
		LoginOptionsActivity options = start();
		options.findViewById(R.id.facebook_login).performClick();
		waitFor(() -> shadowOf(options).peekNextStartedActivity() != null);
		return next(options);
	}

	@Test
	public void sdkSignInWithoutAnAccountOpensRegistrationWithTheEmail() {
		Intent next = sdkSignIn("sdk-token-none");
		assertEquals(RegistrationActivity.class.getName(), next.getComponent().getClassName());
		// A token with no matching account opens registration with the email address filled in.
		assertEquals("newcomer@example.com", next.getStringExtra(RegistrationActivity.KEY_EMAIL_ADDRESS));
	}

	@Test
	public void sdkSignInWithSeveralAccountsOpensTheSignInScreen() {
		Intent next = sdkSignIn("sdk-token-multi");
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		// A token matching several accounts opens the password sign-in screen carrying an alert
		// message.
		assertNotNull(next.getStringExtra(LoginActivity.KEY_ALERT_MESSAGE));
	}

	@Test
	public void sdkSignInWithOneAccountSignsIn() {
		// A token matching exactly one account signs in at once and saves that user name.
		Intent next = sdkSignIn("sdk-token-alice");
		assertEquals(MainScreenActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("alice", SocialScopePreferences.getInstance().getString("PREFERENCE_username", null));
	}
}
