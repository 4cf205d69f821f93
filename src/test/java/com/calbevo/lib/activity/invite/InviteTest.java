/*
 * Drives the invite screens from alice's main menu and checks the result in the backend store. A
 * network friend invite spends one invite and is recorded. E-mail invites are sent from a typed
 * address and from the phone's contacts, which PhoneContacts supplies in that test only. The award
 * figures follow the number of users who name alice as referrer.
 */
package com.calbevo.lib.activity.invite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import com.calbevo.lib.AppTestBase;
import com.calbevo.lib.R;
import com.calbevo.lib.activity.MainScreenActivity;
import com.calbevo.lib.activity.contacts.detail.SSMatrixItemListView;
import com.calbevo.stubs.backend.Store;

@RunWith(RobolectricTestRunner.class)
public class InviteTest extends AppTestBase {

	@Test
	public void invitingANetworkFriendUsesUpAnInvite() {
		InviteManageActivity invites = inviteFriends();
		Store.User alice = backend.store().user("alice");
		// The counts are taken before the click so the checks are relative: if invitesSent held 3
		// entries, this invite is read at index 3 and invites must drop by exactly one.
		int left = alice.invites, sent = alice.invitesSent.size();
		invites.findViewById(R.id.twitter_button).performClick();
		InviteListActivity friends = follow(invites);
		ListView list = ((SSMatrixItemListView) friends.findViewById(android.R.id.list)).getRefreshableView();
		// Header views take the first adapter positions, so the first data row sits at the header
		// count; with one header it is position 1.
		int row = list.getHeaderViewsCount();
		// The list may fill after the screen opens, so the click waits until that row exists and
		// shows Bob Baker.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > row
				&& find(list.getAdapter().getView(row, null, list), "Bob Baker") != null);
		list.performItemClick(list.getAdapter().getView(row, null, list), row, list.getAdapter().getItemId(row));
		waitFor(() -> alice.invites == left - 1);
		// the first row by name, Bob Baker, through alice's Twitter account
		assertTrue(alice.invitesSent.get(sent).matches("0:\\w+>1002"));
	}

	/** The phone's e-mail contacts; an empty address is refused, a typed one and "invite all" are sent. */
	@Test
	public void invitingByEmail() {
		Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
		InviteManageActivity invites = inviteFriends();
		invites.findViewById(R.id.email_button).performClick();
		InviteContactsListActivity contacts = follow(invites);
		ListView list = contacts.findViewById(android.R.id.list);
		assertEquals(2, list.getAdapter().getCount());
		List<String> sent = backend.store().user("alice").invitesSent;
		// sent is the store's live list, so the waits below see entries as they are appended;
		// before marks where this test's entries begin.
		int before = sent.size();

		contacts.findViewById(R.id.manual_send_button).performClick();
		assertEquals("Please enter your email.", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
		((EditText) contacts.findViewById(R.id.manual_email)).setText("zed@example.com");
		contacts.findViewById(R.id.manual_send_button).performClick();
		// The typed address is sent but not added to the contact list, which stays at two rows.
		waitFor(() -> sent.contains("zed@example.com") && list.getAdapter().getCount() == 2);
		assertEquals(before + 1, sent.size());

		contacts.findViewById(R.id.invite_all_button).performClick();
		// Invite all sends both contacts, taking the list from before + 1 to before + 3.
		waitFor(() -> sent.size() == before + 3);
		assertTrue(sent.containsAll(Arrays.asList("ann@example.com", "ben@example.com")));
	}

	/** Six invited friends joined: one award earned, one friend towards the next. */
	@Test
	public void theFiguresCountTheInvitedFriendsWhoJoined() {
		synchronized (backend.store()) {
			for (int i = 1; i <= 6; i++)
				backend.store().addUser("friend" + i, "pw", null).referrer = "alice";
		}
		InviteManageActivity invites = inviteFriends();
		// The expected figures fit a step of five referrals: 6 / 5 gives one award, 6 mod 5 leaves
		// one towards the next, and 5 − 1 = 4 remain.
		assertEquals("1", ((TextView) invites.findViewById(R.id.total_award_value)).getText().toString());
		assertEquals("4 more friends to your next award", ((TextView) invites.findViewById(R.id.progress_text)).getText().toString());
	}

	/** The phone's contacts provider (part of the device): two contacts with an e-mail address each. */
	public static class PhoneContacts extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor rows = new MatrixCursor(projection);
			for (String[] contact : new String[][] {{"1", "Ann Archer", "ann@example.com"}, {"2", "Ben Bell", "ben@example.com"}}) {
				MatrixCursor.RowBuilder row = rows.newRow();
				// The uri, selection, arguments and order are ignored, so every query yields both
				// contacts, with each requested column filled by name: display_name gets the name,
				// data1 the address, any column ending in _id the contact number, any other null.
				for (String column : projection)
					row.add(column.equals("display_name") ? contact[1] : column.equals("data1") ? contact[2]
							: column.endsWith("_id") ? contact[0] : null);
			}
			return rows;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** The main menu's invite entry. */
	private static InviteManageActivity inviteFriends() {
		MainScreenActivity main = mainScreen("alice", "alice123");
		clickInvite(main.getWindow().getDecorView());
		return follow(main);
	}

	/**
	 * Depth-first search that clicks the first invite_friend view with a click listener; a match
	 * without a listener is passed over, but its children are still searched. The returned result
	 * of the click stops the search.
	 */
	private static boolean clickInvite(android.view.View view) {
		if (view.getId() == R.id.invite_friend && view.hasOnClickListeners())
			return view.performClick();
		if (view instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++)
				if (clickInvite(((android.view.ViewGroup) view).getChildAt(i)))
					return true;
		return false;
	}
}
