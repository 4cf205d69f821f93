package com.calbevo.lib;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.function.BooleanSupplier;

import android.app.Activity;
import android.database.Cursor;
import android.widget.ListView;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import com.calbevo.lib.activity.LoginActivity;
import com.calbevo.lib.activity.LoginOptionsActivity;
import com.calbevo.lib.activity.MainScreenActivity;
import com.calbevo.lib.util.SocialScopePreferences;
import com.calbevo.stubs.backend.BackendServer;

/** Starts the backend replacement for a test class and drives the app's screens as a person would. */
public abstract class AppTestBase {

	protected static BackendServer backend;

	@BeforeClass
	public static void startBackend() throws Exception {
		// Test classes with another Robolectric configuration load their own copy of the server's
		// class: the one running is kept where every copy sees it, and stopped before a new start.
		Object running = System.getProperties().remove(BackendServer.class.getName());
		if (running != null)
			running.getClass().getMethod("stop").invoke(running);
		backend = null;
		for (int attempt = 0; backend == null; attempt++) {
			try {
				backend = BackendServer.start(80);
			} catch (java.net.BindException e) { // the stopped server may still be letting the port go
				if (attempt == 50)
					throw e;
				Thread.sleep(100);
			}
		}
		System.getProperties().put(BackendServer.class.getName(), backend);
	}

	/** A phone is used by touch: focus then stays where taps put it (Robolectric starts out of touch mode). */
	@org.junit.Before
	public void touchMode() {
		org.robolectric.shadows.ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
	}

	/**
	 * A phone runs on the wall clock (Robolectric's starts near 1970): set before each test's
	 * application starts, the start's too (listed in META-INF/services).
	 */
	public static class WallClock implements org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin {
		@Override
		public void onSetupApplicationState() {
			android.os.SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
		}
	}

	@AfterClass
	public static void stopBackend() {
		System.getProperties().remove(BackendServer.class.getName());
		backend.stop();
	}

	/** Runs the main looper until the condition holds; background requests go on meanwhile. */
	protected static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 60000;
		while (!condition.getAsBoolean()) {
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The next activity the given one started, or null when none. */
	protected static Intent next(Activity activity) {
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(activity).getNextStartedActivity();
	}

	/** Opens the activity the given one started last, as the system would. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T follow(Activity from) {
		Intent intent = next(from);
		assertNotNull("no screen started", intent);
		try {
			// an implicit intent goes where the manifest sends it
			Class<T> type = (Class<T>) Class.forName(intent.resolveActivity(from.getPackageManager()).getClassName());
			return Robolectric.buildActivity(type, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** The launcher, signed out, hands on to the sign-in options. */
	protected static LoginOptionsActivity start() {
		return follow(Robolectric.buildActivity(Constant.MAIN_ACTIVITY_CLASS).setup().get());
	}

	/** From the launcher: the options screen's sign in, then a user name and password; returns the sign-in screen. */
	protected static LoginActivity signIn(String username, String password) {
		LoginOptionsActivity options = start();
		options.findViewById(R.id.SignInButton).performClick();
		LoginActivity screen = follow(options);
		((EditText) screen.findViewById(R.id.Username)).setText(username);
		((EditText) screen.findViewById(R.id.Password)).setText(password);
		screen.findViewById(R.id.SignInButton).performClick();
		return screen;
	}

	/** Signs in and opens the main screen with its feed filled (the menu's refresh runs a poke round). */
	protected static MainScreenActivity feed(String username, String password) {
		LoginActivity screen = signIn(username, password);
		waitFor(() -> screen.isFinishing());
		MainScreenActivity main = follow(screen);
		shadowOf(main).clickMenuItem(SocialScopeSlidingFragmentActivity.REFRESH_STREAM);
		waitFor(() -> feedList(main).getCount() > 2 && !SocialScopePreferences.getInstance().isPokeInProgress());
		return main;
	}

	/** The list of the screen's feed. */
	protected static ListView feedList(Activity screen) {
		return ((PullToRefreshListView) screen.findViewById(android.R.id.list)).getRefreshableView();
	}

	/** Taps the first row of the screen's feed whose text holds the given words; returns the screen it opens. */
	protected static <T extends Activity> T openItem(Activity screen, String words) {
		ListView list = feedList(screen);
		for (int i = 0; i < list.getCount(); i++) {
			Object row = list.getItemAtPosition(i);
			if (row instanceof Cursor && String.valueOf(((Cursor) row).getString(((Cursor) row).getColumnIndex("stream_text"))).contains(words)) {
				list.performItemClick(null, i, list.getItemIdAtPosition(i));
				return follow(screen);
			}
		}
		throw new AssertionError("no row with " + words);
	}

	/** Signs in and opens the main screen the sign-in screen hands on to. */
	protected static com.calbevo.lib.activity.MainScreenActivity mainScreen(String username, String password) {
		LoginActivity screen = signIn(username, password);
		waitFor(() -> screen.isFinishing());
		return follow(screen);
	}

	/** Taps the main menu entry with the given label and returns the screen it opens. */
	protected static <T extends Activity> T menu(Activity main, String label) {
		android.view.View entry = find(main.getWindow().getDecorView(), label);
		assertNotNull("no menu entry " + label, entry);
		((android.view.View) entry.getParent()).performClick();
		return follow(main);
	}

	/** The visible text view showing the given text (case ignored), or null. */
	protected static android.widget.TextView find(android.view.View view, String text) {
		if (view instanceof android.widget.TextView && text.equalsIgnoreCase(((android.widget.TextView) view).getText().toString()))
			return (android.widget.TextView) view;
		if (view instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
				android.widget.TextView found = find(((android.view.ViewGroup) view).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	/**
	 * Robolectric keeps static state between the tests of a class, and the app keeps its first
	 * preferences object and its profile in statics: forget them, so the next test starts signed out.
	 */
	@org.junit.After
	public void forgetTheSignedInUser() throws Exception {
		java.lang.reflect.Field preferences = com.calbevo.lib.util.SocialScopePreferences.class.getDeclaredField("appPreference");
		preferences.setAccessible(true);
		preferences.set(null, null);
		java.lang.reflect.Field profile = com.calbevo.lib.util.SocialScopePreferences.class.getDeclaredField("profile");
		profile.setAccessible(true);
		profile.set(com.calbevo.lib.util.SocialScopePreferences.getInstance(), null);
		com.calbevo.lib.util.SocialScopePreferences.getInstance().clearFilters();
	}

	/** Taps the preference screen's row with the given key. */
	@SuppressWarnings("deprecation")
	protected static void tapPreference(android.preference.PreferenceActivity screen, int key) {
		android.preference.Preference preference = screen.findPreference(screen.getString(key));
		android.widget.ListView list = screen.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) == preference)
				list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
		waitFor(() -> true);
	}

	/** Taps what shows the text: its row when it is in a list, else its nearest clickable view. */
	protected static void tap(android.view.View root, String text) {
		android.view.View view = find(root, text);
		assertNotNull("nothing shows " + text, view);
		for (android.view.View v = view; v.getParent() instanceof android.view.View; v = (android.view.View) v.getParent()) {
			if (v.getParent() instanceof android.widget.ListView) {
				android.widget.ListView list = (android.widget.ListView) v.getParent();
				int position = list.getPositionForView(v);
				list.performItemClick(v, position, list.getItemIdAtPosition(position));
				return;
			}
			if (v.isClickable()) {
				v.performClick();
				return;
			}
		}
		throw new AssertionError("nothing to tap at " + text);
	}

	/**
	 * On a phone each run starts new processes; Robolectric keeps statics between tests: forget the
	 * service's state, the open database, the notification manager's context and the notices it noted,
	 * and the started-screens count.
	 */
	@org.junit.After
	public void newProcesses() throws Exception {
		forget(com.calbevo.lib.services.PokeService.class);
		// the poke's shared insert queues too: a queue task left running by the last test would hold this test's round open
		forget(com.calbevo.lib.web.xml.handler.NetworkGetUpdatesResponseHandler.class);
		set(com.calbevo.lib.store.DataStoreProvider.class, null, "openHelper", null);
		java.lang.reflect.Field instance = com.calbevo.lib.util.SSNotificationManager.class.getDeclaredField("_instance");
		instance.setAccessible(true);
		((com.calbevo.lib.util.SSNotificationManager) instance.get(null)).reset();
		set(com.calbevo.lib.util.SSNotificationManager.class, instance.get(null), "context", null);
		set(com.calbevo.lib.util.SSNotificationManager.class, instance.get(null), "mNotificationManager", null);
		set(CalbeVoApplication.class, null, "startedActivities", 0);
	}

	/**
	 * A task the last test left running can reopen the database after newProcesses, with the notification
	 * manager's forgotten context (none): the provider then keeps that helper and every query fails. Each test
	 * opens its own, as a new process would.
	 */
	@org.junit.Before
	public void openTheDatabase() throws Exception {
		set(com.calbevo.lib.store.DataStoreProvider.class, null, "openHelper", null);
		Robolectric.setupContentProvider(com.calbevo.lib.store.DataStoreProvider.class);
	}

	/** Sets the class's static state as a new process has it: counters zero, collections empty, tasks cancelled and gone. */
	private static void forget(Class<?> type) throws Exception {
		for (java.lang.reflect.Field f : type.getDeclaredFields()) {
			int m = f.getModifiers();
			if (!java.lang.reflect.Modifier.isStatic(m) || java.lang.reflect.Modifier.isFinal(m) || f.getType() == String.class)
				continue;
			f.setAccessible(true);
			if (f.getType().isPrimitive()) {
				f.set(null, 0);
				continue;
			}
			Object value = f.get(null);
			if (value instanceof java.util.Collection)
				((java.util.Collection<?>) value).clear();
			else if (value instanceof java.util.Map)
				((java.util.Map<?, ?>) value).clear();
			else {
				if (value instanceof android.os.AsyncTask)
					((android.os.AsyncTask<?, ?, ?>) value).cancel(true);
				f.set(null, value instanceof Boolean ? Boolean.FALSE : null);
			}
		}
	}

	private static void set(Class<?> type, Object target, String name, Object value) throws Exception {
		java.lang.reflect.Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		f.set(target, value);
	}

	/** Static too: the sign-in SDK's session (a password sign-in hands it on, linking its account). */
	@After
	public void forgetTheSdkSession() {
		com.calbevo.lib.facebook.CalbeVoFacebook.getInstance().getFBInstance().setAccessToken(null);
	}

	/** Runs the step with System.exit refused (PokeService's LOGOUT calls it); returns the status asked for, or null. */
	@SuppressWarnings("removal")
	protected static Integer exitStatusOf(Runnable step) {
		class Exit extends SecurityException {
			final int status;
			Exit(int status) {
				this.status = status;
			}
		}
		SecurityManager before = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkExit(int status) {
				throw new Exit(status);
			}

			@Override
			public void checkPermission(java.security.Permission permission) {
			}
		});
		try {
			step.run();
			return null;
		} catch (Exit e) {
			return e.status;
		} finally {
			System.setSecurityManager(before);
		}
	}

	/** Statics too: a contact or profile sync under way and the image caches of the ended test's app. */
	@After
	public void forgetTheSyncsAndCaches() throws Exception {
		set(com.calbevo.lib.util.updates.UpdateFunctionsUtilities.class, null, "mContactSyncTask", null);
		set(com.calbevo.lib.activity.async.SyncProfileTask.class, null, "processing", Boolean.FALSE);
		set(com.calbevo.lib.image.urlimage.PostImageDiskCache.class, null, "mInstance", null);
		set(com.calbevo.lib.image.urlimage.ProfileImageDiskCache.class, null, "mInstance", null);
	}
}
