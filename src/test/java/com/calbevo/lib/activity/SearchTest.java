/*
 * Exercises the app's search. search() resolves ACTION_SEARCH within the app's own package, checks
 * that SearchActivity answers it, and builds that activity with the query. results() reads the
 * list adapter of the SearchFragment sitting in the content frame. One test follows a match into
 * its detail view and taps its hashtag link to reach a second search; the other recreates the
 * activity and delivers a new query that matches nothing.
 */
package com.calbevo.lib.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.SearchManager;
import android.content.Intent;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import com.calbevo.lib.AppTestBase;
import com.calbevo.lib.R;
import com.calbevo.lib.activity.detail.DetailViewActivity;

@RunWith(RobolectricTestRunner.class)
public class SearchTest extends AppTestBase {

	/** The search the system starts from the search key: the app's searchable activity with the typed query. */
	private static ActivityController<SearchActivity> search(MainScreenActivity from, String query) {
		Intent intent = new Intent(Intent.ACTION_SEARCH).setPackage(from.getPackageName()).putExtra(SearchManager.QUERY, query);
		// Resolving the intent makes the test fail if the manifest sends ACTION_SEARCH anywhere
		// else; get(0) throws if nothing resolves at all.
		String searchable = from.getPackageManager().queryIntentActivities(intent, 0).get(0).activityInfo.name;
		assertEquals(SearchActivity.class.getName(), searchable);
		return Robolectric.buildActivity(SearchActivity.class, intent).setup();
	}

	private static ListAdapter results(SearchActivity screen) {
		// The cast fails if the fragment in android.R.id.content is not a SearchFragment.
		return ((SearchActivity.SearchFragment) screen.getSupportFragmentManager().findFragmentById(android.R.id.content)).getListAdapter();
	}

	@Test
	public void aSearchListsTheMatchingPostWhoseDetailLinksItsHashtagToANewSearch() {
		SearchActivity screen = search(mainScreen("alice", "alice123"), "morning").get();
		waitFor(() -> results(screen).getCount() == 1);
		tap(screen.getWindow().getDecorView(), "Morning run done. Coffee next! #running");
		DetailViewActivity detail = follow(screen);
		TextView body = (TextView) detail.findViewById(R.id.body_text);
		assertEquals("Morning run done. Coffee next! #running", body.getText().toString());
		Spanned text = (Spanned) body.getText();
		// The span lookup starts at the first '#', so hashtag[0] is the first link span reaching
		// from the hashtag to the end of the text.
		URLSpan[] hashtag = text.getSpans(text.toString().indexOf('#'), text.length(), URLSpan.class);
		hashtag[0].onClick(body);
		SearchActivity next = follow(detail);
		// The hashtag search matches two posts: the original one and bob's reply checked below.
		waitFor(() -> results(next).getCount() == 2);
		assertNotNull(find(next.getWindow().getDecorView(), "@bob_b thanks for the tip! #running"));
	}

	@Test
	public void aNewSearchAfterRecreationWithNoMatchEmptiesTheList() {
		MainScreenActivity main = mainScreen("alice", "alice123");
		ActivityController<SearchActivity> controller = search(main, "bakery");
		waitFor(() -> results(controller.get()).getCount() == 1);
		// recreate rebuilds the activity, so the new intent reaches the restored instance. The
		// count of 0 then shows the earlier "bakery" result was replaced, not kept.
		controller.recreate();
		// This intent is handed straight to the activity, so unlike the one in search() it needs
		// no package to resolve.
		controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "zebra"));
		waitFor(() -> results(controller.get()).getCount() == 0);
	}
}
