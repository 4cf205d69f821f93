/*
 * Runs the manifest's receivers for each broadcast and checks which activity they start. Boot and
 * an update of this app's own package start the main activity, while an update of another package
 * starts nothing.
 */
package com.calbevo.lib.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.calbevo.lib.Constant;

@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {

	/** Delivers the broadcast as the system does, to the receivers the manifest registers for it. */
	private static Intent startedBy(Intent broadcast) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Each matching receiver is made by its no-argument constructor and given the broadcast
		// directly.
		for (ResolveInfo receiver : app.getPackageManager().queryBroadcastReceivers(broadcast, 0))
			((BroadcastReceiver) Class.forName(receiver.activityInfo.name).getDeclaredConstructor().newInstance()).onReceive(app, broadcast);
		// Pops the next started intent, or null when none was started.
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void bootAndOwnUpdateStartTheMainScreen() throws Exception {
		assertEquals(Constant.MAIN_ACTIVITY_CLASS.getName(), startedBy(new Intent(Intent.ACTION_BOOT_COMPLETED)).getComponent().getClassName());
		assertEquals(Constant.MAIN_ACTIVITY_CLASS.getName(), startedBy(new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:com.calbevo"))).getComponent().getClassName());
		// A package other than this app's must not start anything.
		assertNull(startedBy(new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:org.other.app"))));
	}
}
