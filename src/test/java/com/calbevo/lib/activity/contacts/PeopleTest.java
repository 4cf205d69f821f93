package com.calbevo.lib.activity.contacts;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.calbevo.lib.AppTestBase;
import com.calbevo.lib.R;
import com.calbevo.lib.activity.LoginActivity;
import com.calbevo.lib.activity.MainScreenActivity;
import com.calbevo.lib.image.urlimage.UrlImageListView;

@RunWith(RobolectricTestRunner.class)
public class PeopleTest extends AppTestBase {

	static MainScreenActivity mainScreen(String user) {
		LoginActivity screen = signIn(user, user + "123");
		waitFor(() -> screen.isFinishing());
		return follow(screen);
	}

	/** The texts of the given view in the list's rows. */
	static List<String> rows(Activity a, int id) {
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
		org.robolectric.shadows.ShadowLog.stream = System.out;
		MainScreenActivity main = mainScreen("alice");
		tap(main.getWindow().getDecorView(), main.getString(R.string.home_people_title));
		ContactsListActivity contacts = follow(main);
		waitFor(() -> rows(contacts, R.id.name).contains("Carol Chen"));
		assertTrue(rows(contacts, R.id.name).contains("Dave Dunn"));
		((EditText) contacts.findViewById(R.id.list_filter)).setText("dav");
		waitFor(() -> rows(contacts, R.id.name).size() == 1);
		assertEquals("Dave Dunn", rows(contacts, R.id.name).get(0));
	}
}
