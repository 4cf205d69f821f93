package com.calbevo.lib;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.function.BooleanSupplier;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;

import com.calbevo.lib.activity.LoginActivity;
import com.calbevo.lib.activity.LoginOptionsActivity;
import com.calbevo.stubs.backend.BackendServer;

/** Starts the backend replacement for a test class and drives the app's screens as a person would. */
public abstract class AppTestBase {

	protected static BackendServer backend;

	@BeforeClass
	public static void startBackend() throws Exception {
		backend = BackendServer.start(80);
	}

	@AfterClass
	public static void stopBackend() {
		backend.stop();
	}

	/** Runs the main looper until the condition holds; background requests go on meanwhile. */
	protected static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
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
			Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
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

	/** The phone's alarms go off when due (PokeService's refresh alarm: a first refresh after sign-in). */
	@org.junit.Before
	public void alarmsGoOff() {
		org.robolectric.shadows.ShadowAlarmManager.setAutoSchedule(true);
	}

	/** Taps the view showing the given text (a menu entry, a button, a list row), or its clickable parent. */
	protected static void tap(android.view.View root, String text) {
		android.view.View v = withText(root, text);
		assertNotNull("nothing shows " + text, v);
		while (!v.isClickable() && v.getParent() instanceof android.view.View) {
			if (v.getParent() instanceof android.widget.AdapterView) {
				android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) v.getParent();
				int position = list.getPositionForView(v);
				list.performItemClick(v, position, list.getItemIdAtPosition(position));
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
			v = (android.view.View) v.getParent();
		}
		v.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The first view under root showing the given text, or null. */
	protected static android.view.View withText(android.view.View root, String text) {
		if (root instanceof android.widget.TextView && text.equals(((android.widget.TextView) root).getText().toString()))
			return root;
		if (root instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
				android.view.View v = withText(((android.view.ViewGroup) root).getChildAt(i), text);
				if (v != null)
					return v;
			}
		return null;
	}

	/**
	 * Robolectric keeps one class loader for all tests, so the app's statics would carry one test's
	 * application, preferences, signed-in user and service into the next, where a phone starts a new
	 * process: they are let go here.
	 */
	@org.junit.After
	public void endProcess() throws Exception {
		let(com.calbevo.lib.util.SocialScopePreferences.class, null, "appPreference");
		let(com.calbevo.lib.util.SocialScopePreferences.class, com.calbevo.lib.util.SocialScopePreferences.getInstance(), "profile");
		let(com.calbevo.lib.services.PokeService.class, null, "context", "ss", "pokeIntent", "mgr", "mReceiver", "mClients",
				"filterIds", "asyncTasksRef", "mExecuteTasks");
		let(com.calbevo.lib.util.updates.UpdateFunctionsUtilities.class, null, "mContactSyncTask");
		let(com.calbevo.lib.image.urlimage.PostImageDiskCache.class, null, "mInstance");
		let(com.calbevo.lib.image.urlimage.ProfileImageDiskCache.class, null, "mInstance");
		let(com.calbevo.lib.facebook.CalbeVoFacebook.class, null, "mFBInstance");
	}

	private static void let(Class<?> type, Object owner, String... fields) throws Exception {
		for (String name : fields) {
			java.lang.reflect.Field f = type.getDeclaredField(name);
			f.setAccessible(true);
			Object value = f.get(owner);
			if (value instanceof java.util.Collection)
				((java.util.Collection<?>) value).clear();
			else if (value instanceof java.util.Map)
				((java.util.Map<?, ?>) value).clear();
			else
				f.set(owner, null);
		}
	}
}
