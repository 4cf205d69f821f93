/*
 * Checks that a stored mention gives its stream a position. One row is inserted through the
 * content resolver under the network type test-mentions, then read back with getStreamPosition.
 */
package com.calbevo.lib.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.ContentValues;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataStoreProviderTest {

	/** A poke asks each stream for what is newer than its position; a mentions stream has one too. */
	@Test
	public void aMentionsStreamHasAPosition() {
		Context context = RuntimeEnvironment.getApplication();
		ContentValues mention = new ContentValues();
		mention.put("mid", "itm7");
		mention.put("network", "0");
		mention.put("network_type", "test-mentions");
		mention.put("created", 1700000000000L);
		mention.put("modified", 1700000000000L);
		context.getContentResolver().insert(DataStoreDefinition.Mentions.CONTENT_URI, mention);
		DataStoreProvider.StreamPosition position = DataStoreProvider.getStreamPosition(context, (short) 4, "test-mentions");
		assertNotNull(position);
		assertEquals(1, position.mCount);
		// created is 1700000000000 ms, and the position is expected in seconds: 1700000000000 /
		// 1000 = 1700000000.
		assertEquals(1700000000L, position.mTimestamp);
	}
}
