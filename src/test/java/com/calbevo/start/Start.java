package com.calbevo.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import com.calbevo.lib.Constant;
import com.calbevo.stubs.backend.BackendServer;

/**
 * The app's start under Robolectric, its host: starts the backend replacement, opens the launcher
 * (Constant.MAIN_ACTIVITY_CLASS), follows the screen it hands on to, and prints what each shows.
 * Run by `mvn -B -q verify -Pstart` in place of the tests; not a test.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		BackendServer server = BackendServer.start(80);
		try {
			Activity screen = Robolectric.buildActivity(Constant.MAIN_ACTIVITY_CLASS).setup().get();
			shadowOf(Looper.getMainLooper()).idle();
			print(screen);
			Intent next = shadowOf(screen).getNextStartedActivity();
			if (next != null) {
				@SuppressWarnings("unchecked")
				Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
				ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, next).setup();
				shadowOf(Looper.getMainLooper()).idle();
				print(controller.get());
			}
		} finally {
			server.stop();
		}
	}

	private static void print(Activity screen) {
		System.out.println("== " + screen.getClass().getSimpleName());
		print(screen.getWindow().getDecorView(), "  ");
	}

	private static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println(indent + "[" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i), indent);
	}
}
