/*
 * Robolectric tests of an item's detail screen opened from the feed: its comments and photo,
 * posting a comment, likes and favourites, deleting, the reply chain, full-screen photo zoom and
 * save, and animated GIFs. Each test logs in through the base class and opens an item with open.
 * It then acts on the screen and polls with waitFor until the screen, the feed's cursor rows or
 * the stub backend's store show the result. The private helpers read state from the shown dialogs
 * (menu, choices), the store's posts (post) and the feed list's cursor (row, column), while text
 * and height read the view tree.
 */
package com.calbevo.lib.activity.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import android.app.AlertDialog;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import com.calbevo.lib.AppTestBase;
import com.calbevo.lib.Constant;
import com.calbevo.lib.R;
import com.calbevo.lib.activity.MainScreenActivity;
import com.calbevo.lib.activity.async.DeleteUpdateTask;
import com.calbevo.lib.activity.async.GetLikesTask;
import com.calbevo.lib.image.GifWebView;
import com.calbevo.lib.sonyericsson.zoom.ImageZoomView;
import com.calbevo.lib.sonyericsson.zoom.ZoomState;
import com.calbevo.lib.store.DataStoreDefinition;
import com.calbevo.lib.util.SocialScopePreferences;
import com.calbevo.lib.vo.user.UpdateUser;
import com.calbevo.lib.web.request.Response;
import com.calbevo.stubs.backend.Store;

/** Item detail, from an item of the feed: comments, likes, favourites, delete, reply chain, photo. */
@RunWith(RobolectricTestRunner.class)
public class DetailTest extends AppTestBase {

	@Test
	public void showsTheItemWithItsCommentsAndPhoto() {
		DetailViewActivity detail = open(feed("alice", "alice123"), "Sunset at the lake");
		// Comments load after the item, so the first is waited for and the second then checked
		// directly.
		waitFor(() -> text(detail.findViewById(R.id.comments_container)).contains("Wish I was there"));
		assertTrue(text(detail.findViewById(R.id.comments_container)).contains("Beautiful colours!"));
		ImageView photo = detail.findViewById(R.id.attachments).findViewById(R.id.image);
		// The expected height is the backend's 360 pixels, or the preview height if that is
		// smaller; e.g. a preview height of 200 gives 200, and one of 500 gives 360.
		waitFor(() -> height(photo) == Math.min(360, Constant.resize_preview_height));
	}

	@Test
	public void aCommentShowsAndTheCountRises() {
		MainScreenActivity main = feed("alice", "alice123");
		DetailViewActivity detail = open(main, "board game night");
		// The reply button is waited for because it is shown only once the detail is ready.
		waitFor(() -> detail.findViewById(R.id.toolbar_reply).isShown());
		detail.findViewById(R.id.toolbar_reply).performClick();
		((TextView) detail.findViewById(R.id.comment_content)).setText("Count me in");
		detail.findViewById(R.id.post_update_button).performClick();
		// Posting finishes the detail activity; the item is then reopened so the comment is seen
		// as loaded afresh.
		waitFor(() -> detail.isFinishing());
		DetailViewActivity again = open(main, "board game night");
		waitFor(() -> text(again.findViewById(R.id.comments_container)).contains("Count me in"));
		// The feed's cursor row must change too: its comment_count column reads "1" after the one
		// new comment.
		waitFor(() -> "1".equals(column(main, "board game night", "comment_count")));
	}

	@Test
	public void likeThenUnlikeFavouriteThenUnfavouriteAndListLikes() {
		MainScreenActivity main = feed("alice", "alice123");
		// The store posts are looked up first so the assertions can read the store's like and
		// favourite sets directly.
		Store.Post games = post("board game night"), lunch = post("still on for lunch");
		DetailViewActivity detail = open(main, "board game night");
		// The same favourite and unfavourite buttons record a like on this post but a favourite on
		// the lunch post, as the store fields checked here show.
		toggle(detail, R.id.toolbar_favorite, () -> games.likes.contains("2001"));
		toggle(detail, R.id.toolbar_unfavorite, () -> games.likes.isEmpty());
		DetailViewActivity other = open(main, "still on for lunch");
		toggle(other, R.id.toolbar_favorite, () -> lunch.favorites.contains("1001"));
		toggle(other, R.id.toolbar_unfavorite, () -> lunch.favorites.isEmpty());

		List<UpdateUser> likers = new ArrayList<>();
		// Runs the likes task without any screen; the callback collects the users, and waitFor
		// holds until both likers have arrived.
		new GetLikesTask(main, new GetLikesTask.GetLikesCallback() {
			@Override
			public void execute(List<UpdateUser> users, Response.SocialScopeError error) {
				likers.addAll(users);
			}
		}).execute(DataStoreDefinition.Items.getUpdateKey(row(main, "Sunset at the lake")));
		waitFor(() -> likers.size() == 2);
		// The first liker returned is expected to be the logged-in user.
		assertEquals("Alice Anders", likers.get(0).getDisplayName());
	}

	@Test
	public void deletesAnOwnUpdateOnly() {
		MainScreenActivity main = feed("alice", "alice123");
		DetailViewActivity others = open(main, "Morning run done");
		waitFor(() -> others.findViewById(R.id.toolbar_more).isShown());
		others.findViewById(R.id.toolbar_more).performClick();
		// An update by someone else must not offer delete in the more menu.
		assertFalse(choices().contains(others.getString(R.string.detail_command_delete)));

		DetailViewActivity own = open(main, "new bakery on Elm Street");
		waitFor(() -> own.findViewById(R.id.toolbar_more).isShown());
		own.findViewById(R.id.toolbar_more).performClick();
		// Delete is clicked by its position among the dialog's items, found through choices.
		shadowOf(menu()).clickOnItem(choices().indexOf(own.getString(R.string.detail_command_delete)));
		waitFor(() -> own.isFinishing());
		assertTrue(post("new bakery on Elm Street").deleted);
		// Once the deletion has gone through, the feed drops the row and row returns null.
		waitFor(() -> row(main, "new bakery on Elm Street") == null);

		List<Response.SocialScopeError> refused = new ArrayList<>();
		// Calling the delete task directly on someone else's update checks that the backend
		// refuses it: the callback gets a 403 error and the post stays.
		new DeleteUpdateTask(main, new DeleteUpdateTask.DeleteCallback() {
			@Override
			public void execute(Boolean success, Response.SocialScopeError error) {
				refused.add(error);
			}
		}).safeExecute(DataStoreDefinition.Items.getUpdateKey(row(main, "Morning run done")));
		waitFor(() -> !refused.isEmpty());
		assertEquals(403, refused.get(0).getCode());
		assertFalse(post("Morning run done").deleted);
	}

	@Test
	public void opensTheReplyChain() {
		DetailViewActivity detail = open(feed("alice", "alice123"), "see you at noon");
		// The in-reply view is shown only for a reply, and only once the item it answers has
		// loaded.
		waitFor(() -> detail.findViewById(R.id.detail_in_reply).isShown());
		assertTrue(text(detail.findViewById(R.id.detail_in_reply)).contains("still on for lunch"));
		detail.findViewById(R.id.detail_in_reply).performClick();
		InReplyToChainActivity chain = follow(detail);
		ListView list = feedList(chain);
		waitFor(() -> text(list).contains("still on for lunch") && text(list).contains("see you at noon"));
	}

	@Test
	public void showsAPhotoFullScreenZoomsSavesAndOpensItsDetail() throws Exception {
		DetailViewActivity detail = open(feed("alice", "alice123"), "Sunset at the lake");
		ImageView photo = detail.findViewById(R.id.attachments).findViewById(R.id.image);
		waitFor(() -> height(photo) == Math.min(360, Constant.resize_preview_height));
		photo.performClick();
		PhotoImageFullScreen full = follow(detail);
		ImageZoomView zoom = full.findViewById(R.id.photo_view);
		// Full screen asks for the full height, so the bitmap is 360 pixels or that height,
		// whichever is smaller.
		waitFor(() -> height(zoom) == Math.min(360, Constant.resize_full_height));

		long t = SystemClock.uptimeMillis();
		// A press held for one second, then a drag from y 300 up to y 150, must leave the zoom
		// above 1.2.
		zoom.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 300, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		zoom.dispatchTouchEvent(MotionEvent.obtain(t, t + 1100, MotionEvent.ACTION_MOVE, 100, 150, 0));
		zoom.dispatchTouchEvent(MotionEvent.obtain(t, t + 1200, MotionEvent.ACTION_UP, 100, 150, 0));
		// The zoom level is read from the view's private mState field by reflection.
		java.lang.reflect.Field state = ImageZoomView.class.getDeclaredField("mState");
		state.setAccessible(true);
		assertTrue(((ZoomState) state.get(zoom)).getZoom() > 1.2f);
		// Two taps in a row are expected to reset the zoom to exactly 1.
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
			zoom.dispatchTouchEvent(MotionEvent.obtain(t, t + 1300, action, 100, 150, 0));
		}
		assertEquals(1f, ((ZoomState) state.get(zoom)).getZoom(), 0.001f);

		File dir = new File(Constant.ss_image_dir);
		// Counts the files before saving (0 when the folder does not exist yet), so the wait can
		// see a new file appear.
		int before = dir.exists() ? dir.list().length : 0;
		// Menu item 2 is expected to save the picture into the image folder.
		shadowOf(full).clickMenuItem(2);
		waitFor(() -> dir.exists() && dir.list().length > before);

		// Menu item 1 opens the photo's detail, which shows the same comments as the item.
		shadowOf(full).clickMenuItem(1);
		PhotoDetailViewActivity photoDetail = follow(full);
		waitFor(() -> text(photoDetail.findViewById(R.id.comments_container)).contains("Wish I was there"));
	}

	@Test
	public void playsAGifInTheDetailAndFullScreen() {
		MainScreenActivity main = feed("alice", "alice123");
		// The animated-GIF preference is set before opening so the detail shows the GIF web view.
		SocialScopePreferences.getInstance().setBoolean("com.socialscope.detail.animated_gifs", true);
		DetailViewActivity detail = open(main, "My cat found the sunniest spot");
		GifWebView gif = detail.findViewById(R.id.attachments).findViewById(R.id.gif_image);
		assertTrue(gif.isShown());
		// The shadow web view keeps the last HTML loaded, and that HTML must reference the GIF's
		// path.
		assertTrue(shadowOf(gif).getLastLoadDataWithBaseURL().data.contains("/img/cat.gif"));
		gif.performClick();
		GifWebFullScreen full = follow(detail);
		assertTrue(shadowOf((GifWebView) full.findViewById(R.id.photo_view)).getLastLoadDataWithBaseURL().data.contains("/img/cat.gif"));
	}

	/** Opens the feed's item with the given words and waits until its detail has loaded. */
	private static DetailViewActivity open(MainScreenActivity main, String words) {
		DetailViewActivity detail = openItem(main, words);
		// Waits both for the body text and for the spinner to hide, so the detail has fully loaded
		// before a test acts on it.
		waitFor(() -> text(detail.findViewById(R.id.body_text)).contains(words) && !detail.findViewById(R.id.simple_spinner).isShown());
		return detail;
	}

	private static void toggle(DetailViewActivity detail, int button, java.util.function.BooleanSupplier done) {
		// Waits for the button, clicks it, waits for the store change, then waits for the button
		// to hide, so the opposite button is used only after the state has switched.
		waitFor(() -> detail.findViewById(button).isShown());
		detail.findViewById(button).performClick();
		waitFor(done);
		waitFor(() -> !detail.findViewById(button).isShown());
	}

	/** The last list dialog shown. */
	private static AlertDialog menu() {
		// Keeps the last AlertDialog among the shown dialogs, skipping progress dialogs; returns
		// null when none was shown.
		AlertDialog menu = null;
		for (android.app.Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof AlertDialog && !(d instanceof android.app.ProgressDialog)) menu = (AlertDialog) d;
		return menu;
	}

	private static List<String> choices() {
		AlertDialog menu = menu();
		List<String> items = new ArrayList<>();
		// Reads the dialog's item texts in order, so indexOf gives a position that clickOnItem can
		// use.
		for (CharSequence c : shadowOf(menu).getItems()) items.add(c.toString());
		return items;
	}

	private static Store.Post post(String words) {
		// Returns the first store post whose text contains the words, and fails the test with the
		// words as its message if none does.
		for (Store.Post p : backend.store().posts.values())
			if (p.text.contains(words)) return p;
		throw new AssertionError(words);
	}

	private static Cursor row(MainScreenActivity main, String words) {
		ListView list = feedList(main);
		// Scans every adapter position, not only the laid-out rows; only Cursor items are checked,
		// by their stream_text column, and null is returned if none matches.
		for (int i = 0; i < list.getCount(); i++) {
			Object row = list.getItemAtPosition(i);
			if (row instanceof Cursor && String.valueOf(((Cursor) row).getString(((Cursor) row).getColumnIndex("stream_text"))).contains(words))
				return (Cursor) row;
		}
		return null;
	}

	private static String column(MainScreenActivity main, String words, String column) {
		Cursor c = row(main, words);
		return c == null ? null : c.getString(c.getColumnIndex(column));
	}

	/** The height of the picture the view shows (the backend's are 480 x 360, scaled down to the asked height). */
	private static int height(ImageView view) {
		// Returns -1 while no bitmap is shown, so waits on a height keep polling until the picture
		// loads.
		return view.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) view.getDrawable()).getBitmap() != null ? ((BitmapDrawable) view.getDrawable()).getBitmap().getHeight() : -1;
	}

	private static String text(View v) {
		// Each TextView adds its text and a newline; groups join their children's text depth
		// first, and other views add nothing.
		if (v instanceof TextView) return ((TextView) v).getText() + "\n";
		StringBuilder b = new StringBuilder();
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(text(((ViewGroup) v).getChildAt(i)));
		return b.toString();
	}
}
