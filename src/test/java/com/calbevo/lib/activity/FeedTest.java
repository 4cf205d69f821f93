/*
 * Drives the signed-in main screen under Robolectric against AppTestBase's backend replacement.
 * Menu entries must open tabs whose list counts match direct content-provider queries, posts added
 * to the backend store must arrive after a refresh, and mentions must raise notifications and menu
 * indicators. Each test starts with signedInFeed, which leaves the screen's controller in the
 * static screen field for later lifecycle steps. Refreshes come from the next scheduled alarm or
 * from a pull gesture, and each waits for the count of poke-finished broadcasts to rise.
 */
package com.calbevo.lib.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;

import com.calbevo.lib.AppTestBase;
import com.calbevo.lib.CalbeVoApplication;
import com.calbevo.lib.R;
import com.calbevo.lib.SocialScopeSlidingFragmentActivity;
import com.calbevo.lib.activity.account.StreamManageActivity;
import com.calbevo.lib.activity.settings.SettingsActivity;
import com.calbevo.lib.fragments.FilterTabFragment;
import com.calbevo.lib.fragments.MainTabFragment;
import com.calbevo.lib.fragments.NotificationTabFragment;
import com.calbevo.lib.fragments.PrivateMessageFragment;
import com.calbevo.lib.fragments.PullToRefreshListFragment;
import com.calbevo.lib.fragments.StreamTabFragment;
import com.calbevo.lib.store.DataStoreDefinition.Items;
import com.calbevo.lib.store.DataStoreDefinition.Mentions;
import com.calbevo.lib.store.DataStoreDefinition.PrivateMessage;
import com.calbevo.lib.util.SocialScopePreferences;
import com.calbevo.lib.vo.user.UserProfile;

/** The main screen, its menu and tabs, and the refresh that fills them (PokeService bound by the application). */
@RunWith(RobolectricTestRunner.class)
public class FeedTest extends AppTestBase {

	/**
	 * Controller of the main screen built by the latest signedInFeed; it is only valid after that
	 * call, and each test replaces it.
	 */
	private static ActivityController<MainScreenActivity> screen;

	@Test
	public void eachMenuEntryOpensItsTabListingWhatItsClauseSelects() throws Exception {
		MainScreenActivity main = signedInFeed();
		// assertTab taps the entry, checks the fragment type, then waits for the list to match the
		// clause's row count. A row with filter_type 65 gives 65 & 64 = 64 and is left out here,
		// while filter_type 1 gives 0, is listed, and also passes Photos' 1 & 1 test.
		assertTab(main, "All Activity", MainTabFragment.class, Items.CONTENT_URI, "(filter_type & 64) = 0");
		assertTab(main, "Photos", FilterTabFragment.class, Items.CONTENT_URI, "(filter_type & 1) != 0");
		assertTab(main, "Check in", FilterTabFragment.class, Items.CONTENT_URI, "(filter_type & 2) != 0");
		// A null clause counts every Mentions row, so the tab must list them all.
		assertTab(main, "Notifications", NotificationTabFragment.class, Mentions.CONTENT_URI, null);
		assertTab(main, "NEWS FEED", StreamTabFragment.class, Items.CONTENT_URI, "network = '1' AND (filter_type & 64) = 0");
		// Right Now lists the items of the categories read at this hour; its slider picks an hour of another time span
		UserProfile profile = SocialScopePreferences.getInstance().getUserProfile();
		assertTab(main, "Right Now", FilterTabFragment.class, Items.CONTENT_URI, "(categories & " + profile.getNowTimeCategory() + ") != 0");
		PullToRefreshListFragment rightNow = tab(main, FilterTabFragment.class);
		// Walks the hours from 0 until one whose clause selects a different count than Right Now
		// lists now. If hours 0 and 1 match the tab and hour 2 does not, hour ends at 2, so moving
		// the slider there must change the list.
		int hour = 0;
		while (hour < 24 && query(Items.CONTENT_URI, "(categories & " + profile.getTimeCategory(hour) + ") != 0").getCount() == rightNow.getListAdapter().getCount())
			hour++;
		// Fails when all 24 hours select the current count, as no slider move could then show a
		// change.
		assertTrue(hour < 24);
		int rows = query(Items.CONTENT_URI, "(categories & " + profile.getTimeCategory(hour) + ") != 0").getCount();
		((SeekBar) main.findViewById(R.id.seek_bar)).setProgress(hour);
		waitFor(() -> rightNow.getListAdapter().getCount() == rows);
		tap(main, "Messages");
		// Messages lists one row per distinct fingerprint, so five messages over two fingerprints
		// expect two rows, not five.
		Set<String> threads = new HashSet<String>();
		for (Cursor c = query(PrivateMessage.CONTENT_URI, null); c.moveToNext();)
			threads.add(c.getString(c.getColumnIndex("fingerprint")));
		assertTrue(threads.size() > 0);
		waitFor(() -> tab(main, PrivateMessageFragment.class).getListAdapter().getCount() == threads.size());
		tap(main, "Manage Streams");
		assertEquals(StreamManageActivity.class.getName(), next(main).getComponent().getClassName());
		tap(main, "Settings");
		assertEquals(SettingsActivity.class.getName(), next(main).getComponent().getClassName());
	}

	@Test
	public void aNewPostAppearsAfterPullToRefresh() throws Exception {
		MainScreenActivity main = signedInFeed();
		PullToRefreshListFragment all = tab(main, MainTabFragment.class);
		int before = all.getListAdapter().getCount();
		synchronized (backend.store()) {
			backend.store().addPost(0, "1002", "status", "Just signed up for the half marathon");
		}
		pull(main, all);
		// pull only waits for a finished refresh, and the adapter may update later, so this waits
		// for exactly one more row.
		waitFor(() -> all.getListAdapter().getCount() == before + 1);
		// the list keeps the reader's place: the new post is its first row, above the rows in view
		View first = all.getListAdapter().getView(0, null, all.getRefreshListView().getRefreshableView());
		assertNotNull(find(first, "Just signed up for the half marathon"));
	}

	@Test
	public void aMentionRaisesANotificationAndATabDotUntilAllIsMarkedRead() throws Exception {
		MainScreenActivity main = signedInFeed();
		NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		// Stops the screen first, so the mention arrives while the app is in the background and
		// the refresh is expected to post a system notification.
		screen.pause().stop();
		synchronized (backend.store()) {
			backend.store().addPost(0, "1003", "status", "@alice_a lunch moved to one");
		}
		refresh(main);
		waitFor(() -> shadowOf(notifications).getAllNotifications().size() == 1);
		screen.restart().resume();
		waitFor(() -> dot(main, "Notifications") == View.VISIBLE);
		shadowOf(main).clickMenuItem(SocialScopeSlidingFragmentActivity.MARK_READ_MENU_ITEM);
		waitFor(() -> shadowOf(notifications).getAllNotifications().isEmpty() && dot(main, "Notifications") != View.VISIBLE);
	}

	@Test
	public void notificationSettingsTurnOffVibrationAndLightAndATappedNotificationsTabStays() throws Exception {
		MainScreenActivity main = signedInFeed();
		tap(main, "Photos"); // the last tab used, which the main screen remembers
		((View) find(main.getWindow().getDecorView(), main.getString(R.string.home_setting_title)).getParent()).performClick();
		// Builds the settings screen from the intent the Settings click started, so the preference
		// clicks act on that activity.
		ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class, next(main)).setup();
		// Each click flips one stored option; the assertions below expect both options to end up
		// off.
		for (int key : new int[] {R.string.setting_notification_vibrate_key, R.string.setting_notification_light_key})
			settings.get().findPreference(main.getString(key)).performClick(settings.get().getPreferenceScreen());
		settings.pause().stop();
		// As in the previous test, with both screens stopped the refresh is expected to post a
		// notification, here one built under these settings.
		screen.pause().stop();
		NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		synchronized (backend.store()) {
			backend.store().addPost(0, "1003", "status", "@alice_a the trail is open");
		}
		refresh(main);
		waitFor(() -> shadowOf(notifications).getAllNotifications().size() == 1);
		// No vibration pattern and a zero LED on-time show that the two settings reached the
		// notification.
		assertNull(shadowOf(notifications).getAllNotifications().get(0).vibrate);
		assertEquals(0, shadowOf(notifications).getAllNotifications().get(0).ledOnMS);
		// tapped, the notification opens its tab, not the remembered one
		screen.newIntent(shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent());
		// The notification's saved intent was handed over with newIntent before the restart, so
		// the resume sees it. After a second of idle, tab asserts that the content frame holds the
		// notifications fragment and not the remembered Photos tab.
		screen.restart().resume();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		tab(main, NotificationTabFragment.class);
	}

	@Test
	public void openingATabWithADotClearsOnlyItsFilter() throws Exception {
		MainScreenActivity main = signedInFeed();
		// Waits for both indicators before opening one, so the later check shows that opening
		// Notifications left the Messages indicator alone.
		waitFor(() -> dot(main, "Notifications") == View.VISIBLE);
		waitFor(() -> dot(main, "Messages") == View.VISIBLE);
		tap(main, "Notifications");
		waitFor(() -> dot(main, "Notifications") != View.VISIBLE);
		assertEquals(View.VISIBLE, dot(main, "Messages"));
	}

	@Test
	public void theAppsTabListsTheAdFeedsAppsAndListsShowAnAd() throws Exception {
		// a phone with the app store: app ads are on
		PackageInfo store = new PackageInfo();
		store.packageName = "com.android.vending";
		store.applicationInfo = new ApplicationInfo();
		store.applicationInfo.packageName = store.packageName;
		// Installed before signedInFeed, so the screens built afterwards find the store package.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(store);
		MainScreenActivity main = signedInFeed();
		assertEquals(View.VISIBLE, tab(main, MainTabFragment.class).getView().findViewById(R.id.ad_container).getVisibility());
		tap(main, main.getString(R.string.home_apps_title));
		PullToRefreshListFragment apps = tab(main, FilterTabFragment.class);
		waitFor(() -> apps.getListAdapter().getCount() == 2);
		Set<String> titles = new HashSet<String>();
		// Renders each of the two rows and records the known titles found; a set of size two means
		// each title shows in some row.
		for (int i = 0; i < 2; i++)
			for (String title : new String[] {"Trail Map", "Recipe Box"})
				if (find(apps.getListAdapter().getView(i, null, apps.getRefreshListView().getRefreshableView()), title) != null)
					titles.add(title);
		assertEquals(2, titles.size());
	}

	private static int dot(MainScreenActivity main, String label) {
		// Finds the label in the menu fragment's views, then climbs parents until one contains the
		// indicator, so the visibility read belongs to that entry's own indicator.
		View entry = exact(main.getSupportFragmentManager().findFragmentById(R.id.menu_frame).getView(), label);
		while (entry.findViewById(R.id.tab_indicator_notification) == null)
			entry = (View) entry.getParent();
		return entry.findViewById(R.id.tab_indicator_notification).getVisibility();
	}

	// --- helpers

	/** Signs alice in; the refresh alarm the application set up fires at once, as on a phone after sign-in. */
	private static MainScreenActivity signedInFeed() throws Exception {
		LoginActivity login = signIn("alice", "alice123");
		waitFor(() -> login.isFinishing());
		screen = Robolectric.buildActivity(MainScreenActivity.class, next(login)).setup();
		MainScreenActivity main = screen.get();
		// on a phone the finished sign-in screens have stopped: the main screen is the one started
		Field started = CalbeVoApplication.class.getDeclaredField("startedActivities");
		started.setAccessible(true);
		started.set(null, 1);
		refresh(main);
		waitFor(() -> tab(main, MainTabFragment.class).getListAdapter().getCount() > 0);
		return main;
	}

	/**
	 * The refresh alarm the application set up goes off (at once after sign-in on a phone, as its last refresh is long past),
	 * two minutes or more after the last refresh began, as on a phone: the application drops an alarm sooner than that.
	 */
	private static void refresh(MainScreenActivity main) {
		AlarmManager alarms = (AlarmManager) main.getSystemService(Context.ALARM_SERVICE);
		// Idles first, so alarms set by pending main-thread work are scheduled before the
		// broadcast count is taken and the next alarm is fired.
		shadowOf(Looper.getMainLooper()).idle();
		int done = refreshes();
		org.robolectric.shadows.ShadowSystemClock.advanceBy(Duration.ofMinutes(2));
		shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
		waitFor(() -> refreshes() > done);
	}

	/** Refreshes the application has reported finished (PokeService's END_POKE, relayed). */
	private static int refreshes() {
		// Counts every such broadcast so far, so callers compare against a count taken before they
		// act, never against zero.
		int n = 0;
		// a copy: background threads broadcast meanwhile
		for (Intent i : new java.util.ArrayList<>(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()))
			if (CalbeVoApplication.INTENT_ACTION_POKE_FINISHED.equals(i.getAction()))
				n++;
		return n;
	}

	/** Drags the list down past its header and lets go, then waits for the refresh it starts. */
	private static void pull(MainScreenActivity main, PullToRefreshListFragment tab) {
		int done = refreshes();
		View list = tab.getRefreshListView();
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 5, 0));
		// All events share one timestamp. The moves run y = 5, 30, ... 980, forty events, and the
		// release at 1000 then ends the drag far below its start.
		for (int y = 5; y <= 1000; y += 25)
			list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 1000, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		waitFor(() -> refreshes() > done);
	}

	/** Taps the main menu's entry with exactly this label. */
	private static void tap(MainScreenActivity main, String label) {
		View menu = main.getSupportFragmentManager().findFragmentById(R.id.menu_frame).getView();
		View entry = exact(menu, label);
		assertNotNull("no menu entry " + label, entry);
		// Climbs to the nearest view with a click listener, which may be the label itself.
		while (!entry.hasOnClickListeners())
			entry = (View) entry.getParent();
		entry.performClick();
		// A short idle lets the click's fragment change run before callers look at the content
		// frame.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/**
	 * Depth-first search for a text view whose text equals the label exactly, case included,
	 * unlike the base class's find. Returns the first match in child order, or null.
	 */
	private static View exact(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
			return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = exact(((ViewGroup) view).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	private static <T extends Fragment> T tab(MainScreenActivity main, Class<T> type) {
		Fragment tab = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		assertTrue("shows " + tab, type.isInstance(tab));
		return type.cast(tab);
	}

	private static Cursor query(Uri uri, String where) {
		// A null projection and null sort give every column in the provider's default order; a
		// null clause counts all rows.
		return RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, where, null, null);
	}

	/** The entry opens a tab of this kind, listing the rows of the store that the condition picks, and some. */
	private static void assertTab(MainScreenActivity main, String label, Class<? extends PullToRefreshListFragment> type, Uri uri, String where) {
		tap(main, label);
		PullToRefreshListFragment tab = tab(main, type);
		int rows = query(uri, where).getCount();
		// The store must hold a matching row, or an empty list would pass.
		assertTrue(label + " has rows", rows > 0);
		// The adapter can be null until the fragment sets it, hence the check inside the wait.
		waitFor(() -> tab.getListAdapter() != null && tab.getListAdapter().getCount() == rows);
	}
}
