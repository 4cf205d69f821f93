/*
 * Opens Popular from alice's main screen and checks that the photo tab lists four posts newest
 * first. Tapping a photo opens its detail, and tapping a topic opens a search with two results.
 * bodies turns the photo adapter into the list of texts that the first assertion compares.
 */
package com.calbevo.lib.activity.popular;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import android.database.Cursor;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.calbevo.lib.AppTestBase;
import com.calbevo.lib.R;
import com.calbevo.lib.activity.MainScreenActivity;
import com.calbevo.lib.activity.SearchActivity;
import com.calbevo.lib.activity.contacts.ScopeTabHostPagerAdapter;
import com.calbevo.lib.activity.detail.DetailViewActivity;

@RunWith(RobolectricTestRunner.class)
public class PopularTest extends AppTestBase {

	private static List<String> bodies(ListAdapter rows) {
		List<String> bodies = new ArrayList<>();
		for (int i = 0; i < rows.getCount(); i++) {
			// Each item is read as a Cursor at row i; reading body at once keeps this right even
			// if every getItem returns the same cursor moved to a new row.
			Cursor row = (Cursor) rows.getItem(i);
			bodies.add(row.getString(row.getColumnIndex("body")));
		}
		return bodies;
	}

	@Test
	public void popularListsPhotosNewestFirstAndTopicsThatSearch() {
		MainScreenActivity main = mainScreen("alice", "alice123");
		PopularActivity popular = menu(main, "Popular");
		View screen = popular.getWindow().getDecorView();
		ScopeTabHostPagerAdapter tabs = (ScopeTabHostPagerAdapter) popular.mViewPager.getAdapter();
		ListAdapter photos = ((PopularPhotoFragment) tabs.getFragmentAtPosition(1)).getListAdapter();
		// Both the four photos and the topic label may appear after the screen opens, so both are
		// waited for.
		waitFor(() -> photos.getCount() == 4 && find(screen, "#running") != null);
		assertEquals(Arrays.asList("My cat found the sunniest spot", "Latte art #coffee", "Weekend hike #outdoors", "Sunset at the lake"), bodies(photos));

		tap(screen, "My cat found the sunniest spot");
		DetailViewActivity detail = follow(popular);
		assertEquals("My cat found the sunniest spot", ((TextView) detail.findViewById(R.id.body_text)).getText().toString());

		tap(screen, "#running");
		SearchActivity search = follow(popular);
		ListAdapter results = search.list.getListAdapter();
		waitFor(() -> results.getCount() == 2);
	}
}
