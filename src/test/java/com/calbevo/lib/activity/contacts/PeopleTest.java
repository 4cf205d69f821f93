/*
 * Robolectric tests of the People area: the contacts list after the first sync and its filter, a
 * contact's network accounts, my profile, and network profiles with their stats, favourites,
 * followers, albums and friendship actions. Each test starts from the main screen built by the
 * base class and moves between screens with tap and follow. It then polls with waitFor until the
 * UI or the stub backend's store shows the expected state. The static helpers read the screen:
 * rows reads a list's laid-out rows, texts and collect walk the whole view tree, and more, choose
 * and item drive the list dialogs. profile stores the People screen it passed through in the
 * static people field, which followersListPagesThroughAllFollowers reads later.
 */
package com.calbevo.lib.activity.contacts;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import com.calbevo.lib.AppTestBase;
import com.calbevo.lib.R;
import com.calbevo.lib.activity.LoginActivity;
import com.calbevo.lib.activity.MainScreenActivity;
import com.calbevo.lib.activity.contacts.detail.AlbumDetailView;
import com.calbevo.lib.activity.contacts.detail.TwitterUserFavoritesActivity;
import com.calbevo.lib.image.urlimage.UrlImageListView;
import com.calbevo.lib.util.SocialScopePreferences;

@RunWith(RobolectricTestRunner.class)
public class PeopleTest extends AppTestBase {

	/** The texts of the given view in the list's rows. */
	static List<String> rows(Activity a, int id) {
		// Only the child views the list has laid out are read, so rows scrolled out of view are
		// not returned; rows without a view of the given id are skipped.
		ListView list = ((UrlImageListView) a.findViewById(android.R.id.list)).getListView();
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView t = (TextView) list.getChildAt(i).findViewById(id);
			if (t != null)
				texts.add(t.getText().toString());
		}
		return texts;
	}

	@Test
	public void contactsListFillsAfterTheFirstSyncAndFilters() {
		MainScreenActivity main = feed("alice", "alice123");
		ContactsListActivity contacts = menu(main, main.getString(R.string.home_people_title));
		// Both conditions are needed: the sync token shows the first contact sync has ended, and
		// the row shows the list has been refilled from it.
		waitFor(() -> synced() && rows(contacts, R.id.name).contains("Carol Chen"));
		assertTrue(rows(contacts, R.id.name).contains("Dave Dunn"));
		((EditText) contacts.findViewById(R.id.list_filter)).setText("dav");
		// Typing into the filter narrows the list later, not at once, so the test waits for
		// exactly one row instead of asserting straight away.
		waitFor(() -> rows(contacts, R.id.name).size() == 1);
		assertEquals("Dave Dunn", rows(contacts, R.id.name).get(0));
		tap(contacts.getWindow().getDecorView(), "Dave Dunn");
		ViewContactActivity dave = follow(contacts);
		// Compared as sets, since accounts collects the pairs in a HashSet and the order on screen
		// is not checked.
		assertEquals(new HashSet<String>(Arrays.asList("Shortpost: dave_d", "Friendnet: Dave Dunn")), accounts(dave));
	}

	@Test
	public void myProfileListsMyNetworkAccountsAndOpensOne() {
		MainScreenActivity main = mainScreen("alice", "alice123");
		ViewContactActivity me = menu(main, main.getString(R.string.home_my_profile_title));
		assertEquals("Alice Anders", ((TextView) me.findViewById(R.id.actionbar_sender_name)).getText().toString());
		// Here the order is asserted, because texts returns the network names in view-tree order.
		assertEquals(Arrays.asList("Shortpost", "Friendnet", "Picfeed", "Checkspot"), texts(me, R.id.network_name));
		tap(me.getWindow().getDecorView(), "Picfeed");
		NetworkProfileActivity profile = follow(me);
		waitFor(() -> find(profile.getWindow().getDecorView(), "Coffee and photos") != null);
	}

	/** The People screen the last profile was opened from. */
	static ContactsListActivity people;

	/** From the main menu: People, the contact, then its account on the network. */
	static NetworkProfileActivity profile(String user, String contact, String network) {
		// Each test user's password here is the user name plus "123", e.g. "alice" logs in with
		// "alice123".
		MainScreenActivity main = feed(user, user + "123");
		// Kept in people so a later step of a test can re-read this list after the profile has
		// changed the contacts.
		ContactsListActivity contacts = people = menu(main, main.getString(R.string.home_people_title));
		waitFor(() -> synced() && rows(contacts, R.id.name).contains(contact));
		tap(contacts.getWindow().getDecorView(), contact);
		ViewContactActivity screen = follow(contacts);
		tap(screen.getWindow().getDecorView(), network);
		NetworkProfileActivity profile = follow(screen);
		// The third stat view turning visible is taken as the sign that the profile's stats have
		// loaded; findViewById can return null before the layout holds it, hence the null check
		// first.
		waitFor(() -> profile.findViewById(R.id.stat_3) != null && profile.findViewById(R.id.stat_3).getVisibility() == View.VISIBLE);
		return profile;
	}

	@Test
	public void friendnetProfilesMutualFriendsStatListsTheFriendsBothHave() {
		NetworkProfileActivity bob = profile("alice", "Bob Baker", "Friendnet");
		// A Friendnet profile is expected to show mutual friends and no followers stat.
		assertFalse(shows(bob, bob.getString(R.string.lbl_profile_stats_followers)));
		tap(bob.getWindow().getDecorView(), bob.getString(R.string.lbl_profile_stats_mutual_friends));
		FriendsListActivity mutual = follow(bob);
		waitFor(() -> rows(mutual, R.id.name).size() == 1);
		assertEquals("Dave Dunn", rows(mutual, R.id.name).get(0));
	}

	@Test
	public void shortpostProfilesFavoritesMenuListsThePostsTheyFavourited() {
		NetworkProfileActivity dave = profile("alice", "Dave Dunn", "Shortpost");
		// Calls onMenuItemSelected directly with the item from the shadow's options menu, using 0
		// as the feature id, instead of opening the menu.
		dave.onMenuItemSelected(0, shadowOf(dave).getOptionsMenu().findItem(NetworkProfileActivity.InfoFragment.FAVORITES_MENU_ITEM));
		TwitterUserFavoritesActivity favorites = follow(dave);
		waitFor(() -> shows(favorites, "Bridge repairs start Monday downtown. #traffic"));
	}

	@Test
	public void aContactsSharedFriendsRowListsTheFriendsBothHave() {
		NetworkProfileActivity dave = profile("alice", "Dave Dunn", "Friendnet");
		// The filter button is clicked only once it has a click listener, which the profile sets
		// after loading; clicking earlier would do nothing.
		waitFor(() -> dave.findViewById(R.id.actionbar_filter_button).hasOnClickListeners());
		dave.findViewById(R.id.actionbar_filter_button).performClick();
		((ViewGroup) shadowOf(dave.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.scrollViewLinearLayout56)).getChildAt(0).performClick();
		ViewContactActivity contact = follow(dave);
		assertEquals(new HashSet<String>(Arrays.asList("Friendnet: dave.dunn", "Shortpost: dave_d")), accounts(contact));
		tap(contact.getWindow().getDecorView(), "You share 1 friend");
		ViewMutualContactsQuickActivity mutual = follow(contact);
		assertEquals(Arrays.asList("Bob Baker"), texts(mutual, R.id.name));
	}

	/** Swipes the screen's pager to the given page (Robolectric's tab host keeps no tab strip to tap). */
	static void swipeTo(Activity a, int page) {
		((ViewPager) a.findViewById(R.id.pager)).setCurrentItem(page);
		// Idling runs the work the page change posted to the main looper, so the new page's views
		// exist before the caller waits on them.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The contact sync that ends the first refresh is done. */
	static boolean synced() {
		// The token is non-null only once a contact sync has stored it, so null means no sync has
		// finished yet.
		return SocialScopePreferences.getInstance().getString("PREFERENCE_CONTACT_SYNC_TOKEN", null) != null;
	}

	static boolean shows(Activity a, String text) {
		return find(a.getWindow().getDecorView(), text) != null;
	}

	@Test
	public void followersListPagesThroughAllFollowers() {
		NetworkProfileActivity alice = profile("bob", "Alice Anders", "Shortpost");
		synchronized (backend.store()) {
			// With a page size of 3 the four followers span two pages (3 + 1), so seeing all four
			// proves the list fetched the second page. The setting is changed while holding the
			// store's monitor.
			backend.store().settings.put("page_size", "3");
		}
		tap(alice.getWindow().getDecorView(), alice.getString(R.string.lbl_profile_stats_followers));
		FriendsListActivity followers = follow(alice);
		waitFor(() -> rows(followers, R.id.name).size() == 4);
		assertEquals(new HashSet<String>(Arrays.asList("Bob Baker", "Carol Chen", "Dave Dunn", "Erin Evans")), new HashSet<String>(rows(followers, R.id.name)));
		// Erin follows Alice but is not yet a contact, so the People list recorded by profile must
		// not show her before she is followed.
		assertFalse(rows(people, R.id.name).contains("Erin Evans"));
		tap(followers.getWindow().getDecorView(), "Erin Evans");
		NetworkProfileActivity erin = follow(followers);
		Button friendship = (Button) erin.findViewById(R.id.friendship);
		// Waits until the button offers to follow, meaning the friendship state has loaded.
		waitFor(() -> friendship.getText().toString().equals(erin.getString(R.string.btn_profile_follow)));
		friendship.performClick();
		// the answers now carry a new contact sync token: the app syncs its contacts again
		waitFor(() -> rows(people, R.id.name).contains("Erin Evans"));
	}

	@Test
	public void networkProfileShowsInfoUpdatesAlbumsAndAnAlbumsPhotos() {
		NetworkProfileActivity bob = profile("alice", "Bob Baker", "Friendnet");
		assertTrue(shows(bob, "Lakes and trails"));
		swipeTo(bob, 1);
		waitFor(() -> shows(bob, "Sunset at the lake"));
		swipeTo(bob, 2);
		waitFor(() -> shows(bob, "Lake Trip"));
		tap(bob.getWindow().getDecorView(), "Lake Trip");
		AlbumDetailView album = follow(bob);
		GridView grid = (GridView) album.findViewById(R.id.gridview);
		waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 1);
	}

	@Test
	public void fromAProfileUnfollowFollowBlockUnblockReportSpamMuteAndInvite() {
		NetworkProfileActivity bob = profile("alice", "Bob Baker", "Shortpost");
		Button friendship = (Button) bob.findViewById(R.id.friendship);
		friendship.performClick();
		waitFor(() -> friendship.getText().toString().equals(bob.getString(R.string.btn_profile_follow)));
		// The store's follows query confirms the unfollow reached the backend, not just the button
		// label.
		assertFalse(backend.store().follows(0, "1001", "1002"));
		friendship.performClick();
		waitFor(() -> friendship.getText().toString().equals(bob.getString(R.string.btn_profile_unfollow)));
		assertTrue(backend.store().follows(0, "1001", "1002"));
		// Because more waits until the menu offers the next choice, block, unblock, mute, invite
		// and report run one after another, each only after the prior answer arrived.
		more(bob, R.string.profile_more_block);
		waitFor(() -> backend.store().blocked(0, "1001", "1002"));
		more(bob, R.string.profile_more_unblock);
		waitFor(() -> !backend.store().blocked(0, "1001", "1002"));
		more(bob, R.string.profile_more_mute);
		// Muting opens a second list dialog of durations, and choose picks "1 day" from it.
		choose("1 day");
		waitFor(() -> backend.store().user("alice").mutes.size() == 1);
		more(bob, R.string.profile_more_send_invite);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The store records the invite only after the confirm dialog's positive button has been
		// clicked.
		waitFor(() -> backend.store().user("alice").invitesSent.contains("0:1001>1002"));
		more(bob, R.string.profile_more_report_spam);
		waitFor(() -> backend.store().spamReports.contains("0|1001|1002"));
	}

	/** The profile's more options, once they offer the given choice (the last one's answer is in), then the choice. */
	static void more(Activity a, int choice) {
		// Each attempt opens the more-options dialog and looks for the choice. If it is absent,
		// the dialog is dismissed and false is returned, so waitFor tries again with a fresh menu,
		// e.g. after blocking, until the menu offers unblock.
		waitFor(() -> {
			a.findViewById(R.id.more_options).performClick();
			if (item(a.getString(choice)) >= 0)
				return true;
			ShadowDialog.getLatestDialog().dismiss();
			return false;
		});
		// The dialog that passed the check is still the latest one, so choose clicks in it.
		choose(a.getString(choice));
	}

	/** Picks the given item of the list dialog on screen. */
	static void choose(String item) {
		// Idling the main looper lets the click's handlers run before the caller goes on.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item(item));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static int item(String item) {
		// Compares each item's toString with the text and returns its position, or -1 when no item
		// matches.
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < items.getCount(); i++)
			if (item.equals(items.getItemAtPosition(i).toString()))
				return i;
		return -1;
	}

	/** The network accounts a contact's screen lists, as "network: name". */
	static Set<String> accounts(Activity a) {
		Set<String> rows = new HashSet<String>();
		// Names and user names are paired by index, so both lists must have the same length and
		// order; e.g. names [Shortpost, Friendnet] and user names [dave_d, Dave Dunn] give
		// "Shortpost: dave_d" and "Friendnet: Dave Dunn".
		for (int i = 0; i < texts(a, R.id.network_name).size(); i++)
			rows.add(texts(a, R.id.network_name).get(i) + ": " + texts(a, R.id.network_username).get(i));
		return rows;
	}

	/** The texts of the views with the given id on the screen, in order. */
	static List<String> texts(Activity a, int id) {
		List<String> texts = new ArrayList<String>();
		// Starting at the decor view searches the whole window, depth first.
		collect(a.getWindow().getDecorView(), id, texts);
		return texts;
	}

	private static void collect(View v, int id, List<String> texts) {
		// A view adds text only if it has the id and is a TextView; a matching view of another
		// kind adds nothing, but its children are still searched.
		if (v.getId() == id && v instanceof TextView)
			texts.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), id, texts);
	}
}
