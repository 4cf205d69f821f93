package com.calbevo.lib.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.MotionEvent;
import android.support.v4.view.ViewPager;
import android.view.View;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import com.calbevo.lib.AppTestBase;
import com.calbevo.lib.Constant;
import com.calbevo.lib.R;
import com.calbevo.lib.activity.account.LockStreamManageActivity;
import com.calbevo.lib.activity.adapters.SSItemCursorPagerAdapter;
import com.calbevo.lib.activity.post.DraftManagementActivity;
import com.calbevo.lib.activity.post.PostUpdateActivity;
import com.calbevo.lib.activity.settings.LockSettingsActivity;
import com.calbevo.lib.image.urlimage.SpinnerURLImageView;
import com.calbevo.lib.services.PokeService;
import com.calbevo.lib.util.SocialScopePreferences;
import com.calbevo.lib.util.SendFeedbackActivity;

/**
 * The lock-screen app. Constant reads calbevo.lockscreen when it loads, so these tests run in a
 * sandbox of their own (its own class loader, told apart by an extra instrumented package) where
 * Constant is loaded with the property set; the property is cleared again for the other sandboxes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.calbevo.lockscreen")
public class LockScreenTest extends AppTestBase {

	@BeforeClass
	public static void asTheLockScreenApp() {
		System.setProperty("calbevo.lockscreen", "true");
		try {
			assertTrue(Constant.IsLockScreenApp());
		} finally {
			System.clearProperty("calbevo.lockscreen");
		}
	}

	private static LockMainScreenActivity lockHome() {
		LoginActivity screen = signIn("alice", "alice123");
		waitFor(() -> screen.isFinishing());
		return follow(screen);
	}

	@Test
	public void theLockHomeMenuOpensManageStreamsSettingsWhoseRowTurnsTheLockScreenOffDraftsAndFeedback() {
		LockMainScreenActivity home = lockHome();
		View menu = home.getWindow().getDecorView();
		tap(menu, "Manage Streams");
		assertTrue(follow(home) instanceof LockStreamManageActivity);
		tap(menu, "Settings");
		LockSettingsActivity settings = follow(home);
		// the settings' lock-screen row turns the lock screen off: the screen going off puts up none
		tapPreference(settings, R.string.setting_enable_lockscreen_key);
		settings.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		assertNull(next(settings));
		tap(menu, "Drafts");
		assertTrue(follow(home) instanceof DraftManagementActivity);
		tap(menu, "Feedback");
		assertTrue(follow(home) instanceof SendFeedbackActivity);
	}

	@Test
	public void aRefreshFillsTheLockFeedAtScreenOffItsCardFlipsToItsCommentsAndBackItsGlowPadPostsAPhotoAndUnlocks() {
		LockMainScreenActivity home = lockHome();
		// a phone with a camera
		shadowOf(home.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		Constant.init(home.getApplication());
		// the refresh alarm goes off, at once after a sign-in on a phone; its end builds the snapshot
		home.sendBroadcast(new Intent(home, PokeService.PokeAlarmReceiver.class));
		waitFor(() -> SocialScopePreferences.getInstance().getString(SocialScopePreferences.PREFERENCE_LOCK_LATEST_SNAPSHOT_ID, null) != null);
		home.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		LockScreenPagerActivity lock = follow(home);
		View screen = lock.getWindow().getDecorView();
		// the newest item first
		waitFor(() -> find(screen, "@alice.anders thanks for the cake!") != null);
		ViewPager pager = lock.findViewById(R.id.pager);
		assertTrue(pager.getAdapter().getCount() > 5);

		View pad = lock.findViewById(R.id.lock_widget);
		drag(pad, 0);
		Intent post = next(lock);
		assertEquals(PostUpdateActivity.class.getName(), post.getComponent().getClassName());
		assertEquals("photo", post.getStringExtra("com.ss.post.post_type"));

		// the card's comments button flips it to the item's comments; back flips it to the item, back again locks it
		View card = ((SSItemCursorPagerAdapter<?>) pager.getAdapter()).getCachedItem(0).get().getView();
		// a text-only card shows the default picture, on an outside host
		waitFor(() -> ((SpinnerURLImageView) card.findViewById(R.id.attachment_img1)).isLoaded());
		card.findViewById(R.id.comments_link).performClick();
		waitFor(() -> find(card, "It was delicious") != null && find(card, "It was delicious").isShown());
		lock.onBackPressed();
		waitFor(() -> find(card, "It was delicious") == null && find(card, "@alice.anders thanks for the cake!") != null);
		assertNull(card.findViewById(R.id.clock));
		lock.onBackPressed();
		waitFor(() -> card.findViewById(R.id.clock) != null);

		drag(pad, pad.getWidth());
		assertTrue(lock.isFinishing());
	}

	/** Drags the glow pad's handle to the given x on its middle line. */
	private static void drag(View pad, float x) {
		float cx = pad.getWidth() / 2f, cy = pad.getHeight() / 2f;
		pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, cx, cy, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x, cy, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x, cy, 0));
	}
}
