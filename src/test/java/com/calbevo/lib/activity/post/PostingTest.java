/*
 * Drives the posting flows from alice's main screen and checks what reaches the backend store and
 * the app's own content providers. Covered are status, photo and check-in posts, refusals that
 * leave drafts and notifications, saved drafts, private replies, autocomplete, forwarding and
 * sharing. choose opens a post screen from the main screen's popup, tick and sendStatus fill and
 * send it, and sent waits for the outcome. Tests that take an account from its owner give it back
 * in finally.
 */
package com.calbevo.lib.activity.post;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import com.calbevo.lib.AppTestBase;
import com.calbevo.lib.CalbeVoApplication;
import com.calbevo.lib.R;
import com.calbevo.lib.activity.MainScreenActivity;
import com.calbevo.lib.activity.detail.DetailViewActivity;
import com.calbevo.lib.activity.detail.ThreadViewActivity;
import com.calbevo.lib.services.PokeService;
import com.calbevo.lib.store.DataStoreDefinition;
import com.calbevo.stubs.backend.Store;

@RunWith(RobolectricTestRunner.class)
public class PostingTest extends AppTestBase {

	/** The main screen's post button, then one of the popup's choices. */
	private static <T extends Activity> T choose(MainScreenActivity main, int choice) {
		// The app shadow's latest popup window is the one this click showed, so the choice is
		// clicked in its content view.
		main.findViewById(R.id.post_update_button).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		popup.getContentView().findViewById(choice).performClick();
		return follow(main);
	}

	/** Ticks the post screen's first account row of each network title given. */
	private static void tick(Activity post, String... titles) {
		ViewGroup rows = post.findViewById(R.id.post_to_networks);
		// Each title is matched against the rows' title text, and only the first matching row's
		// check box is clicked before stopping; a title with no row is passed over without
		// failing.
		for (String title : titles)
			for (int i = 0; i < rows.getChildCount(); i++)
				if (title.equals(((TextView) rows.getChildAt(i).findViewById(R.id.title)).getText().toString())) {
					rows.getChildAt(i).findViewById(R.id.check_box).performClick();
					break;
				}
	}

	/** The status screen: ticks the given networks, types the text and sends it. */
	private static PostUpdateActivity sendStatus(MainScreenActivity main, String text, String... networks) {
		PostUpdateActivity post = choose(main, R.id.status_button);
		tick(post, networks);
		((TextView) post.findViewById(R.id.content)).setText(text);
		post.findViewById(R.id.ic_posting_screen_send).performClick();
		return post;
	}

	/** Waits until the replacement holds the posts that pass, the app's outbox is empty and the refresh a post starts is over; returns them. */
	private static List<Store.Post> sent(Predicate<Store.Post> post) {
		// A one-element array lets the receiver set a flag the lambda below can read; only a
		// refresh that finishes after this registration sets it.
		boolean[] refreshed = { false };
		RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				refreshed[0] = true;
			}
		}, new IntentFilter(CalbeVoApplication.INTENT_ACTION_POKE_FINISHED));
		// All three must hold at once: a matching post alone could be seen while the outbox still
		// holds the entry or the refresh is still running.
		waitFor(() -> refreshed[0] && backend.store().posts.values().stream().anyMatch(post) && count(DataStoreDefinition.UpdateOutbox.CONTENT_URI, null) == 0);
		// Returns every matching post in the store, not only the first.
		return backend.store().posts.values().stream().filter(post).collect(Collectors.toList());
	}

	private static int count(Uri uri, String where) {
		// A null where counts every row; try-with-resources closes the cursor once the count is
		// read.
		try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, where, null, null)) {
			return c.getCount();
		}
	}

	@Test
	public void statusGoesToTheChosenAccountsAndShowsAfterRefresh() {
		MainScreenActivity main = mainScreen("alice", "alice123");
		PostUpdateActivity post = sendStatus(main, "Fresh bread today", "SHORTPOST", "FRIENDNET");
		waitFor(() -> post.isFinishing());
		// Two networks were ticked, so two posts with that text must reach the store.
		assertEquals(2, sent(p -> "Fresh bread today".equals(p.text)).size());
		// The sent status must also show among the local items after the refresh.
		assertTrue(count(DataStoreDefinition.Items.CONTENT_URI, "body='Fresh bread today'") > 0);
	}

	@Test
	public void refusedStatusBecomesADraftAndANotification() {
		MainScreenActivity main = mainScreen("alice", "alice123");
		// the account was taken away on the replacement since the app last heard of it
		backend.store().person(0, "1001").owner = null;
		// The owner is restored in finally so it comes back even when an assertion fails.
		try {
			sendStatus(main, "Lost words", "SHORTPOST");
			NotificationManager notes = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
			waitFor(() -> !shadowOf(notes).getAllNotifications().isEmpty());
			// The refused status is kept as exactly one draft in the outbox.
			assertEquals(1, count(DataStoreDefinition.UpdateOutbox.CONTENT_URI, DataStoreDefinition.UpdateOutbox.WHERE_DRAFT));
			// The notification's content intent must reopen the post screen.
			Intent reopen = shadowOf(shadowOf(notes).getAllNotifications().get(0).contentIntent).getSavedIntent();
			assertEquals(PostUpdateActivity.class.getName(), reopen.getComponent().getClassName());
		} finally {
			backend.store().person(0, "1001").owner = "alice";
		}
	}

	@Test
	public void partlyRefusedStatusGoesOutAndKeepsTheRefusedNetworkAsADraft() {
		MainScreenActivity main = mainScreen("alice", "alice123");
		// the Friendnet account was taken away on the replacement since the app last heard of it
		backend.store().person(1, "2001").owner = null;
		try {
			sendStatus(main, "Half the news", "SHORTPOST", "FRIENDNET");
			NotificationManager notes = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
			waitFor(() -> !shadowOf(notes).getAllNotifications().isEmpty());
			// Only the SHORTPOST account's post, author 1001, reaches the store; the Friendnet one
			// is refused.
			assertEquals("[1001]", backend.store().posts.values().stream().filter(p -> "Half the news".equals(p.text)).map(p -> p.author).collect(Collectors.toList()).toString());
			try (Cursor draft = RuntimeEnvironment.getApplication().getContentResolver().query(DataStoreDefinition.UpdateOutbox.CONTENT_URI, null, DataStoreDefinition.UpdateOutbox.WHERE_DRAFT, null, null)) {
				assertEquals(1, draft.getCount());
				draft.moveToFirst();
				// The draft's error column holds the error_posting text with [ACCOUNTS] replaced
				// by the refused network's name.
				assertEquals(main.getString(R.string.error_posting).replace("[ACCOUNTS]", "Friendnet"), draft.getString(draft.getColumnIndex("error")));
			}
		} finally {
			backend.store().person(1, "2001").owner = "alice";
		}
	}

	@Test
	public void galleryPhotoIsUploadedAndPosted() throws Exception {
		MainScreenActivity main = mainScreen("alice", "alice123");
		PostUpdateActivity post = choose(main, R.id.gallery_photo_button);
		// The photo choice starts a pick intent, which the test answers as the gallery would.
		Intent pick = next(post);
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		File photo = File.createTempFile("gallery", ".png");
		Files.write(photo.toPath(), new byte[] { (byte) 0x89, 'P', 'N', 'G', 1, 2, 3 });
		// A file uri is fed back as the picked photo.
		shadowOf(post).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		tick(post, "Picfeed");
		((TextView) post.findViewById(R.id.content)).setText("Morning light");
		post.findViewById(R.id.ic_posting_screen_send).performClick();
		Store.Post sent = sent(p -> "Morning light".equals(p.text)).get(0);
		assertEquals("7001", sent.author);
		// The picture key must name an object the store holds, which shows the upload happened.
		assertTrue(backend.store().objects.containsKey(sent.picture));
	}

	@Test
	public void checkInAtASeededPlace() {
		MainScreenActivity main = mainScreen("alice", "alice123");
		LocationManager locations = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
		// The provider is enabled before the check-in screen opens, so the screen can ask it for
		// updates.
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		CheckinLocationActivity places = choose(main, R.id.checkin_button);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(37.775);
		here.setLongitude(-122.419);
		// Stamped with the current time so the fix is recent.
		here.setTime(System.currentTimeMillis());
		// A simulated fix reaches only registered listeners, so the test waits for the screen to
		// register before sending it.
		waitFor(() -> !shadowOf(locations).getLocationUpdateListeners().isEmpty());
		shadowOf(locations).simulateLocation(here);
		View list = places.findViewById(android.R.id.list);
		waitFor(() -> find(list, "Elm Street Cafe") != null);
		tap(list, "Elm Street Cafe");
		// a check-in goes out on the check-in network's account unless the user picks others
		PostUpdateActivity post = follow(places);
		post.findViewById(R.id.ic_posting_screen_send).performClick();
		// The wait inside sent is the check: a post at the cafe place by account 4001.
		sent(p -> "cafe".equals(p.placeId) && "4001".equals(p.author));
	}

	/** Back on the post screen, then a button of its save / discard prompt. */
	private static void leave(PostUpdateActivity post, int button) {
		// Backing out of the edited post raises the prompt whose button is then pressed.
		post.onBackPressed();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		waitFor(() -> post.isFinishing());
	}

	@Test
	public void draftIsSavedListedReopenedAndDeleted() {
		MainScreenActivity main = mainScreen("alice", "alice123");
		PostUpdateActivity post = choose(main, R.id.status_button);
		tick(post, "SHORTPOST");
		((TextView) post.findViewById(R.id.content)).setText("Pick up flour");
		// The positive button keeps the text as a draft, which the draft list then shows.
		leave(post, DialogInterface.BUTTON_POSITIVE);
		DraftManagementActivity drafts = choose(main, R.id.draft_button);
		waitFor(() -> find(drafts.getWindow().getDecorView(), "Pick up flour") != null);
		tap(drafts.getWindow().getDecorView(), "Pick up flour");
		PostUpdateActivity reopened = follow(drafts);
		waitFor(() -> "Pick up flour".equals(((TextView) reopened.findViewById(R.id.content)).getText().toString()));
		// The neutral button on the reopened draft removes it, leaving the outbox empty.
		leave(reopened, DialogInterface.BUTTON_NEUTRAL);
		assertEquals(0, count(DataStoreDefinition.UpdateOutbox.CONTENT_URI, null));
	}

	@Test
	public void privateThreadIsViewedAndAnswered() {
		MainScreenActivity main = mainScreen("alice", "alice123");
		// the refresh alarm goes off, at once after a sign-in on a phone
		main.sendBroadcast(new Intent(main, PokeService.PokeAlarmReceiver.class));
		tap(main.getWindow().getDecorView(), "Messages");
		View screen = main.getWindow().getDecorView();
		// The thread's message arrives with the refresh, so the list is waited on.
		waitFor(() -> find(screen, "Can you send me the slides from yesterday?") != null);
		tap(screen, "Can you send me the slides from yesterday?");
		ThreadViewActivity thread = follow(main);
		((TextView) thread.findViewById(R.id.comment_content)).setText("Here they are");
		thread.findViewById(R.id.post_update_button).performClick();
		waitFor(() -> thread.isFinishing());
		Store.Post reply = backend.store().posts.values().stream().filter(p -> "Here they are".equals(p.text)).findFirst().get();
		// The reply goes out from alice's account 1001, addressed only to 1002, as a private post.
		assertEquals("1001", reply.author);
		assertEquals("[1002]", reply.to.toString());
		assertTrue(reply.isPrivate());
	}

	@Test
	public void autocompleteOffersAKnownNameAndTheCountFollowsTheText() {
		MainScreenActivity main = mainScreen("alice", "alice123");
		main.sendBroadcast(new Intent(main, PokeService.PokeAlarmReceiver.class));
		// the refresh's contact sync makes the names known
		waitFor(() -> count(DataStoreDefinition.AutoComplete.CONTENT_URI, null) > 0);
		PostUpdateActivity post = choose(main, R.id.status_button);
		AutoCompleteTextView content = post.findViewById(R.id.content);
		content.setText("Lunch with @bo");
		// Puts the cursor after "@bo" so that token is the text being completed.
		content.setSelection(content.length());
		waitFor(() -> content.getAdapter().getCount() > 0);
		Cursor offer = (Cursor) content.getAdapter().getItem(0);
		assertEquals("@bob_b", offer.getString(offer.getColumnIndex("display")));
		// The count follows the text's length: "Lunch with @bo" has 14 characters.
		assertEquals("14", ((TextView) post.findViewById(R.id.text_count)).getText().toString());
	}

	@Test
	public void feedItemIsForwardedAndShared() {
		MainScreenActivity main = feed("alice", "alice123");
		DetailViewActivity detail = openItem(main, "board game night");
		// The toolbar is waited for, as its buttons may show only after the item loads.
		waitFor(() -> detail.findViewById(R.id.toolbar_forward).isShown());
		detail.findViewById(R.id.toolbar_share).performClick();
		Intent chooser = next(detail);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the actual send intent in EXTRA_INTENT.
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("board game night"));
		detail.findViewById(R.id.toolbar_forward).performClick();
		PostUpdateActivity post = follow(detail);
		// two minutes after the feed's refresh: the refresh a post starts is not dropped as too soon
		org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofMinutes(2));
		post.findViewById(R.id.ic_posting_screen_send).performClick();
		// a forward goes out on every account that can post, each pointing at the original
		List<Store.Post> forwards = sent(p -> p.forwardOf != null);
		assertTrue(forwards.stream().anyMatch(p -> "2001".equals(p.author)));
		// forwardOf is turned into the string key that the store's post lookup takes.
		Store.Post original = backend.store().post(String.valueOf(forwards.get(0).forwardOf));
		assertTrue(original.text.contains("board game night"));
		// The original's forward count equals the number of forwards sent.
		assertEquals(forwards.size(), original.forwards);
	}

	@Test
	public void textSharedWithoutASubjectOpensThePostWithTheTextAlone() {
		mainScreen("alice", "alice123");
		Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "http://example.com/bread");
		// Built straight from the share intent, as the system would launch it.
		PostUpdateActivity post = org.robolectric.Robolectric.buildActivity(PostUpdateActivity.class, share).setup().get();
		TextView content = post.findViewById(R.id.content);
		waitFor(() -> content.getText().length() > 0);
		// With no subject extra, the content is exactly the shared text, with nothing before it.
		assertEquals("http://example.com/bread", content.getText().toString());
	}
}
