/*
 * Exercises the account and stream management screens against the stub backend. Robolectric's web
 * view runs no page, so browse fetches each page over HTTP with the screen's headers. The tests
 * check that the HTML contains a given call to the "account" script interface, then make that call
 * on the bridge object themselves. Every read or write of the backend store happens inside
 * synchronized(backend.store()). Further helpers find rows in list adapters, pick entries in list
 * dialogs, mute through an item's toolbar menu, and run a refresh and wait for a new poke round to
 * finish.
 */
package com.calbevo.lib.activity.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import android.app.AlertDialog;
import android.database.Cursor;
import android.preference.CheckBoxPreference;
import android.webkit.HttpAuthHandler;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import com.calbevo.lib.AppTestBase;
import com.calbevo.lib.R;
import com.calbevo.lib.activity.MainScreenActivity;
import com.calbevo.lib.activity.MuteManagerActivity;
import com.calbevo.lib.activity.contacts.detail.SSMatrixItemListView;
import com.calbevo.lib.activity.detail.DetailViewActivity;
import com.calbevo.lib.activity.profile.TwitterProfileActivity;
import com.calbevo.lib.activity.settings.SettingsActivity;
import com.calbevo.lib.store.DataStoreDefinition;
import com.calbevo.lib.util.SocialScopePreferences;
import com.calbevo.lib.vo.StreamOption;

@RunWith(RobolectricTestRunner.class)
public class AccountsTest extends AppTestBase {

	@Test
	public void addsANetworkAccountOnTheWebPage() throws Exception {
		MainScreenActivity main = mainScreen("dave", "dave123");
		StreamManageActivity streams = menu(main, main.getString(R.string.home_manage_streams));
		// Tapping the row of a network dave has no account on opens the accounts page.
		tapRow(streams, "Picfeed");
		AccountManageActivity screen = follow(streams);
		AccountManageActivity.DemoJavaScriptInterface account = bridge(screen);

		String page = browse(screen, shadowOf(screen.mWebView).getLastLoadedUrl(), null);
		// The page offers an add button for network 7 that asks shouldClientAddAccount first.
		assertTrue(page.contains("addAccount(7, this)") && page.contains("account.shouldClientAddAccount(n)"));
		// false means the page itself runs the add instead of handing it to the app.
		assertFalse(account.shouldClientAddAccount(7));
		account.signInToNetwork("7");
		// Posting this form stands in for the user submitting the add form on the page.
		page = browse(screen, "http://" + host() + "/manage", "action=add&network=7&only_net=7&username=dave.pics");
		assertTrue(page.contains("call('managePage')"));
		// managePage makes the app reload the accounts, so the wait below sees network 7's new
		// account.
		account.managePage();
		waitFor(() -> !SocialScopePreferences.getInstance().getUserProfile().getAccounts((byte) 7).isEmpty());
		assertEquals("dave.pics", SocialScopePreferences.getInstance().getUserProfile().getAccounts((byte) 7).get(0).getUsername());

		assertTrue(page.contains("call('done')"));
		// done() finishes the screen only when the last page started is on the app's host; a
		// foreign host leaves it open.
		shadowOf(screen.mWebView).getWebViewClient().onPageStarted(screen.mWebView, "http://other.example/done", null);
		account.done();
		assertFalse(screen.isFinishing());
		shadowOf(screen.mWebView).getWebViewClient().onPageStarted(screen.mWebView, "http://" + host() + "/manage", null);
		account.done();
		assertTrue(screen.isFinishing());
		// Once the screen has finished, the stream manager's Picfeed row shows as subscribed.
		assertTrue(row(streams, "Picfeed").isSubscribed());
	}

	@Test
	public void aLapsedAccountsNoticeLeadsToSigningInAgainOnTheWebPageOrThroughTheSignInSdk() throws Exception {
		// Written under the store's lock, like every other access to it in this class.
		synchronized (backend.store()) {
			backend.store().person(1, "2004").needsReauth = true;
		}
		MainScreenActivity main = feed("dave", "dave123");
		android.app.NotificationManager notifications = (android.app.NotificationManager) main.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		// Notification ids come from the network byte and the account uid; both lapsed-account
		// notices must be up before the test goes on.
		int notice = com.calbevo.lib.enumerations.NetworkType.generateNotificationId((byte) 0, "1004");
		int friendnet = com.calbevo.lib.enumerations.NetworkType.generateNotificationId((byte) 1, "2004");
		waitFor(() -> shadowOf(notifications).getNotification(notice) != null && shadowOf(notifications).getNotification(friendnet) != null);
		AccountManageActivity screen = accountsPage(main);
		AccountManageActivity.DemoJavaScriptInterface account = bridge(screen);
		// The old token is kept so the wait below can tell when a fresh one arrives.
		String token = SocialScopePreferences.getInstance().getUserProfile().getAccount((byte) 0, "1004").getAuthToken();

		String page = browse(screen, shadowOf(screen.mWebView).getLastLoadedUrl(), null);
		assertTrue(page.contains("call('reauthAccount',0,'1004')"));
		account.reauthAccount(0, "1004");
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The notice goes away as soon as the confirmation is accepted, before signing in again
		// has finished.
		waitFor(() -> shadowOf(notifications).getNotification(notice) == null);
		page = browse(screen, shadowOf(screen.mWebView).getLastLoadedUrl(), null);
		assertTrue(page.contains("call('loadingAuthPage','0')"));
		account.loadingAuthPage("0");
		page = browse(screen, "http://" + host() + "/reauth.php", "network=0&uid=1004&only_net=-1&password=secret");
		// After the password is posted, the page no longer offers a second sign-in for that
		// account.
		assertFalse(page.contains("call('reauthAccount',0,'1004')"));
		account.managePage();
		waitFor(() -> !token.equals(SocialScopePreferences.getInstance().getUserProfile().getAccount((byte) 0, "1004").getAuthToken()));
		// A full refresh must not bring the notice back.
		refresh(main);
		assertNull(shadowOf(notifications).getNotification(notice));

		// Friendnet signs in again through the sign-in SDK, whose token stands for dave's account
		String friendnetToken = SocialScopePreferences.getInstance().getUserProfile().getAccount((byte) 1, "2004").getAuthToken();
		// The dialog on screen now is remembered so the wait below looks for a new one, not this
		// stale one.
		android.app.Dialog shown = ShadowDialog.getLatestDialog();
		System.setProperty("calbevo.signin.token", "sdk-token-dave");
		account.reauthAccount(1, "2004");
		waitFor(() -> ShadowDialog.getLatestDialog() != shown && ShadowDialog.getLatestDialog().isShowing());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Through the sign-in SDK the web view loads /clientauth with the token as fb_token.
		waitFor(() -> shadowOf(screen.mWebView).getLastLoadedUrl().contains("/clientauth?fb_token=sdk-token-dave"));
		// Cleared so later tests start without a token set.
		System.clearProperty("calbevo.signin.token");
		assertFalse(browse(screen, shadowOf(screen.mWebView).getLastLoadedUrl(), null).contains("call('reauthAccount',1,'2004')"));
		account.managePage();
		waitFor(() -> !friendnetToken.equals(SocialScopePreferences.getInstance().getUserProfile().getAccount((byte) 1, "2004").getAuthToken()));
		refresh(main);
		assertNull(shadowOf(notifications).getNotification(friendnet));
	}

	/** The menu's refresh: a new round has started (the last one may still report its end) and finished. */
	private static void refresh(MainScreenActivity main) {
		// Counts the POKE_START broadcasts sent so far; the list is copied first so a round that
		// is running cannot change it during the count.
		java.util.function.IntSupplier started = () -> (int) new java.util.ArrayList<>(shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getBroadcastIntents()).stream()
				.filter(i -> com.calbevo.lib.CalbeVoApplication.INTENT_ACTION_POKE_START.equals(i.getAction())).count();
		int before = started.getAsInt();
		shadowOf(main).clickMenuItem(com.calbevo.lib.SocialScopeSlidingFragmentActivity.REFRESH_STREAM);
		// Both checks are needed: isPokeInProgress alone could already be false before the new
		// round has begun.
		waitFor(() -> started.getAsInt() > before && !SocialScopePreferences.getInstance().isPokeInProgress());
	}

	@Test
	public void signsOutANetworkAccountFromItsProfileScreen() {
		MainScreenActivity main = mainScreen("bob", "bob123");
		StreamManageActivity streams = menu(main, main.getString(R.string.home_manage_streams));
		// The account's filter exists before the sign-out and is gone after it.
		assertNotNull(SocialScopePreferences.getInstance().getFilter((byte) 0, "1002"));
		tapRow(streams, "Shortpost");
		TwitterProfileActivity profile = follow(streams);
		profile.findPreference(profile.getString(R.string.setting_sign_out_key)).performClick(profile.getPreferenceScreen());
		// The first choice in the sign-out dialog confirms it.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		waitFor(() -> profile.getString(R.string.account_removal_success).equals(
				String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage())));
		assertTrue(SocialScopePreferences.getInstance().getUserProfile().getAccounts((byte) 0).isEmpty());
		assertNull(SocialScopePreferences.getInstance().getFilter((byte) 0, "1002"));
		assertFalse(row(streams, "Shortpost").isSubscribed());
	}

	@Test
	public void accountSettingsScreenShowsTheSubscribedStreamsAndTicksOneOffAndOn() throws Exception {
		MainScreenActivity main = mainScreen("alice", "alice123");
		AccountManageActivity screen = accountsPage(main);
		AccountManageActivity.DemoJavaScriptInterface account = bridge(screen);
		// The page offers an edit call for network 0, uid 1001.
		assertTrue(browse(screen, shadowOf(screen.mWebView).getLastLoadedUrl(), null).contains("call('editAccount',0,'1001')"));
		account.editAccount(0, "1001");
		TwitterProfileActivity profile = follow(screen);
		// The profile's stream check boxes use the stream ids as keys, here "2" and "3".
		CheckBoxPreference mentions = (CheckBoxPreference) profile.findPreference("2");
		assertTrue(mentions.isChecked() && ((CheckBoxPreference) profile.findPreference("3")).isChecked());
		mentions.performClick(profile.getPreferenceScreen());
		// Unticking unsubscribes stream 2 on the server, while streams 1 and 3 stay with the value
		// "".
		waitFor(() -> !subscribed("alice", "2"));
		assertTrue(subscribed("alice", "1", "") && subscribed("alice", "3", ""));
		// The local profile drops stream 2 too; ticking the box again restores it in both places.
		assertNull(SocialScopePreferences.getInstance().getUserProfile().getStream(2, ""));
		mentions.performClick(profile.getPreferenceScreen());
		waitFor(() -> SocialScopePreferences.getInstance().getUserProfile().getStream(2, "") != null);
		assertTrue(subscribed("alice", "2", ""));
	}

	@Test
	public void subscribesThenUnsubscribesAStream() {
		MainScreenActivity main = mainScreen("carol", "carol123");
		StreamManageActivity streams = menu(main, main.getString(R.string.home_manage_streams));
		// In edit mode a row tap toggles the subscription; without it, as in opensAStreamsUpdates,
		// the tap opens the stream.
		streams.findViewById(R.id.edit_button).performClick();
		tapRow(streams, "Pics");
		waitFor(() -> row(streams, "Pics").isSubscribed());
		assertTrue(subscribed("carol", "16"));
		tapRow(streams, "Pics");
		waitFor(() -> !subscribed("carol", "16"));
		assertFalse(row(streams, "Pics").isSubscribed());
	}

	@Test
	public void opensAStreamsUpdates() {
		MainScreenActivity main = mainScreen("carol", "carol123");
		StreamManageActivity streams = menu(main, main.getString(R.string.home_manage_streams));
		tapRow(streams, "Front Page");
		StreamUpdatesActivity updates = follow(streams);
		// The stream shows its own post but not a post that belongs to a different stream.
		waitFor(() -> summaries(updates.list.getListAdapter()).contains("What small habit improved your week?"));
		assertFalse(summaries(updates.list.getListAdapter()).contains("My cat found the sunniest spot"));
	}

	@Test
	public void mutesAnItemsAuthorThenListsBothMutesAndDeletesOne() {
		MainScreenActivity main = mainScreen("carol", "carol123");
		StreamManageActivity streams = menu(main, main.getString(R.string.home_manage_streams));
		tapRow(streams, "Front Page");
		StreamUpdatesActivity updates = follow(streams);
		ListView list = updates.list.getRefreshListView().getRefreshableView();
		waitFor(() -> summaries(list.getAdapter()).contains("What small habit improved your week?"));
		// Steps past the list's leading entries that are not cursors, such as headers, to the
		// first real item.
		int item = 0;
		while (!(list.getAdapter().getItem(item) instanceof Cursor))
			item++;
		list.performItemClick(null, item, list.getAdapter().getItemId(item));
		mute(follow(updates), "pic_poster");
		// Muting the author brings carol's mutes to two; the new one, at index 1, holds user id
		// 9001.
		waitFor(() -> mutes("carol").size() == 2);
		assertEquals("9001", mutes("carol").get(1).userId);

		SettingsActivity settings = menu(main, main.getString(R.string.home_setting_title));
		settings.findPreference(settings.getString(R.string.setting_mute_management_key)).performClick(settings.getPreferenceScreen());
		MuteManagerActivity manager = follow(settings);
		ListView mutes = ((SSMatrixItemListView) manager.findViewById(android.R.id.list)).getRefreshableView();
		waitFor(() -> row(mutes, "pic_poster on Linkboard") >= 0 && row(mutes, "Traffic news") >= 0);
		int row = row(mutes, "pic_poster on Linkboard");
		// Tapping a mute asks to delete it; the positive button deletes it and the manager closes.
		mutes.performItemClick(null, row, mutes.getAdapter().getItemId(row));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> manager.isFinishing());
		assertEquals("Traffic news", mutes("carol").get(0).title);
		assertEquals(1, mutes("carol").size());
	}

	@Test
	public void mutingAnItemsApplicationKeepsItsNewItemsOutOfTheFeed() {
		MainScreenActivity main = feed("bob", "bob123");
		// Mutes the item's application; the two posts added below then come from that app's
		// network 1 account and a network 0 account.
		mute(openItem(main, "Anyone up for a board game night"), "Friendnet");
		waitFor(() -> mutes("bob").size() == 1);
		synchronized (backend.store()) {
			backend.store().addPost(1, "2004", "status", "Painted miniatures");
			backend.store().addPost(0, "1003", "status", "Trail run at dawn");
		}
		refresh(main);
		waitFor(() -> summaries(feedList(main).getAdapter()).contains("Trail run at dawn"));
		// After the refresh only the post from the unmuted network is listed.
		assertFalse(summaries(feedList(main).getAdapter()).contains("Painted miniatures"));
	}

	/** The item's more menu, then Mute: mutes the entry labelled so, forever. */
	private static void mute(DetailViewActivity detail, String label) {
		// The more button only shows once the detail view has loaded.
		waitFor(() -> detail.findViewById(R.id.toolbar_more).getVisibility() == android.view.View.VISIBLE);
		detail.findViewById(R.id.toolbar_more).performClick();
		// Three list dialogs follow in turn: the command, the thing to mute, then how long.
		choose(detail.getString(R.string.detail_command_mute));
		choose(label);
		choose("Forever");
	}

	/** Settings, then its services row: the accounts page. */
	private static AccountManageActivity accountsPage(MainScreenActivity main) {
		SettingsActivity settings = menu(main, main.getString(R.string.home_setting_title));
		settings.findPreference(settings.getString(R.string.setting_services_key)).performClick(settings.getPreferenceScreen());
		return follow(settings);
	}

	/** The `account` object the accounts page's scripts call. */
	private static AccountManageActivity.DemoJavaScriptInterface bridge(AccountManageActivity screen) {
		// The page's scripts reach the interface registered under the name "account".
		return (AccountManageActivity.DemoJavaScriptInterface) shadowOf(screen.mWebView).getJavascriptInterface("account");
	}

	/** The position of the list's row titled so, or -1. */
	private static int row(ListView list, String title) {
		// A missing adapter gives -1; only cursor rows count, with the title read from column 1.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) instanceof Cursor && title.equals(((Cursor) list.getAdapter().getItem(i)).getString(1)))
				return i;
		return -1;
	}

	/** Picks the entry labelled so in the list dialog on screen. */
	private static void choose(String label) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		CharSequence[] items = shadowOf(dialog).getItems();
		// A dialog with no item list, or no matching label, ends in an AssertionError.
		for (int i = 0; items != null && i < items.length; i++)
			if (label.equals(String.valueOf(items[i]))) {
				shadowOf(dialog).clickOnItem(i);
				return;
			}
		throw new AssertionError("no choice " + label);
	}

	private static java.util.List<com.calbevo.stubs.backend.Store.Mute> mutes(String user) {
		synchronized (backend.store()) {
			// The mutes are copied under the lock, so callers get a snapshot the server cannot
			// change.
			return new java.util.ArrayList<>(backend.store().user(user).mutes);
		}
	}

	private static java.util.List<String> summaries(android.widget.ListAdapter adapter) {
		java.util.List<String> texts = new java.util.ArrayList<>();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++)
			if (adapter.getItem(i) instanceof Cursor)
				texts.add(DataStoreDefinition.WhatsNewItems.getUpdateRecord((Cursor) adapter.getItem(i)).getSummary());
		return texts;
	}

	private static boolean subscribed(String user, String stream) {
		return subscribed(user, stream, null);
	}

	/** Whether the user holds the stream on the server, with the given value unless that is null. */
	private static boolean subscribed(String user, String stream, String value) {
		synchronized (backend.store()) {
			// Each stream entry is a string array: index 0 holds the stream id and index 1 its
			// value.
			return backend.store().user(user).streams.stream().anyMatch(s -> s[0].equals(stream) && (value == null || s[1].equals(value)));
		}
	}

	private static String host() {
		// calbevo.web.host wins when set; otherwise calbevo.host is used.
		return System.getProperty("calbevo.web.host", System.getProperty("calbevo.host"));
	}

	/** The stream manager's option titled so. */
	private static StreamOption row(StreamManageActivity streams, String title) {
		ListView list = streams.findViewById(android.R.id.list);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (((StreamOption) list.getAdapter().getItem(i)).getTitle().equals(title))
				return (StreamOption) list.getAdapter().getItem(i);
		// A title that matches no row fails the test instead of returning null.
		throw new AssertionError("no row " + title);
	}

	/** Taps the stream manager's row titled so. */
	private static void tapRow(StreamManageActivity streams, String title) {
		ListView list = streams.findViewById(android.R.id.list);
		// Every matching row is tapped; with no match nothing happens. Each tap goes to a fresh
		// view built by getView, not to the row on screen.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (((StreamOption) list.getAdapter().getItem(i)).getTitle().equals(title))
				list.getAdapter().getView(i, null, list).findViewById(R.id.mainlayout).performClick();
	}

	/**
	 * Does what the web view would (Robolectric's runs no page): requests the page (a form post when
	 * form is given) with the screen's headers, answering the server's sign-in request through the
	 * screen's WebViewClient, and returns the HTML.
	 */
	static String browse(AccountManageActivity screen, String url, String form) throws Exception {
		ShadowWebView web = shadowOf(screen.mWebView);
		String[] credentials = new String[2];
		// The loop runs at most twice: once plain and, after a 401, once with the credentials the
		// client supplied.
		while (true) {
			HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
			// Sends the extra headers the screen passed with its last loadUrl.
			web.getLastAdditionalHttpHeaders().forEach(c::setRequestProperty);
			if (credentials[0] != null)
				c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder()
						.encodeToString((credentials[0] + ":" + credentials[1]).getBytes(StandardCharsets.UTF_8)));
			if (form != null) {
				c.setDoOutput(true);
				// Writing a body turns the request into a POST.
				c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
			}
			// The first 401 goes to the screen's WebViewClient with a handler that records what it
			// proceeds with; a 401 after that fails the 200 check below.
			if (c.getResponseCode() == 401 && credentials[0] == null) {
				web.getWebViewClient().onReceivedHttpAuthRequest(screen.mWebView, new HttpAuthHandler() {
					@Override
					public void proceed(String username, String password) {
						credentials[0] = username;
						credentials[1] = password;
					}
				}, new URL(url).getHost(), "accounts");
				continue;
			}
			assertEquals(200, c.getResponseCode());
			return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
