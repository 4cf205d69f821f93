/*
 * Checks the feedback path from the menu. The Feedback item opens SendFeedbackActivity, which
 * hands on a chooser wrapping a send intent. That intent's subject is the app's feedback_subject
 * string, and its text names the device model.
 */
package com.calbevo.lib.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.calbevo.lib.AppTestBase;
import com.calbevo.lib.R;

@RunWith(RobolectricTestRunner.class)
public class FeedbackTest extends AppTestBase {

	@Test
	public void feedbackFromTheMenuOpensAnEmailWithTheDeviceDetails() {
		SendFeedbackActivity feedback = menu(mainScreen("alice", "alice123"), "Feedback");
		// The started chooser is read only once the activity is finishing.
		waitFor(() -> feedback.isFinishing());
		Intent chooser = next(feedback);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertEquals(feedback.getString(R.string.feedback_subject), email.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains(android.os.Build.MODEL));
	}
}
