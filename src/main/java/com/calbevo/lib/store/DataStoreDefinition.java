/*
 * Defines the schema of the SQLite store behind DataStoreProvider and converts value objects to
 * and from its rows. A static UriMatcher maps each table path to an integer code. Each nested
 * class holds one table's or list's CONTENT_URI, its DDL or projections, and static converters
 * that flatten a record into ContentValues (for inserts) or an Object[] in projection order (for
 * MatrixCursor rows), and back again. The item-like tables share one column list, ITEM_COLUMNS,
 * with the parallel ITEM_COLUMN_TYPES. The shared helpers at the end do the work:
 * getItemContentValues writes a full row, getItemUpdateContentValues a partial one, and
 * getItemUpdateRecord rebuilds a record. They read columns by name, so cursors with fewer columns
 * still convert.
 */
package com.calbevo.lib.store;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.text.TextUtils;

import com.calbevo.lib.activity.contacts.UnifiedContactsMerger;
import com.calbevo.lib.enumerations.NetworkType;
import com.calbevo.lib.util.SSNotificationManager.NotificationFilter;
import com.calbevo.lib.util.SocialScopePreferences;
import com.calbevo.lib.util.Utilities;
import com.calbevo.lib.vo.AutoCompleteObject;
import com.calbevo.lib.vo.NetworkAccount;
import com.calbevo.lib.vo.NetworkStreamInstance;
import com.calbevo.lib.vo.contacts.ContactRecord;
import com.calbevo.lib.vo.item.Attachment;
import com.calbevo.lib.vo.item.AttachmentProperty;
import com.calbevo.lib.vo.item.Notification;
import com.calbevo.lib.vo.item.SourceApplication;
import com.calbevo.lib.vo.item.UpdateRecord;
import com.calbevo.lib.vo.item.ext.AlbumExtension;
import com.calbevo.lib.vo.item.ext.ApplicationAdExtension;
import com.calbevo.lib.vo.item.ext.AttachmentExtension;
import com.calbevo.lib.vo.item.ext.AudioExtension;
import com.calbevo.lib.vo.item.ext.GeoExtension;
import com.calbevo.lib.vo.item.ext.LinkExtension;
import com.calbevo.lib.vo.item.ext.PictureExtension;
import com.calbevo.lib.vo.item.ext.VideoExtension;
import com.calbevo.lib.vo.post.UpdateStatus;
import com.calbevo.lib.vo.post.UpdateStatusUser;
import com.calbevo.lib.vo.user.Forwarded;
import com.calbevo.lib.vo.user.InReplyTo;
import com.calbevo.lib.vo.user.UpdateUser;
import com.calbevo.lib.vo.user.UserProfile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;

/**
 * Schema of the local store served by DataStoreProvider: the content URIs, the URI codes the
 * provider switches on, the DDL it runs, and the conversions between the value objects and their
 * rows.
 *
 * Every Uri lives under content://com.calbevo.lib.store.DataStoreProvider/. Each CONTENT_URI is
 * created once, so callers may compare them by identity.
 *
 * Times are stored in milliseconds, except NotificationFilters.last_timestamp (seconds, as
 * MessageFilter keeps it) and the album columns (as the server sends them).
 */
public class DataStoreDefinition {

	/**
	 * Both BASE_URI and every URI_MATCHER entry are built from this authority, so a Uri only
	 * matches when it was derived from BASE_URI or one of the CONTENT_URIs below.
	 */
	private static final String AUTHORITY = "com.calbevo.lib.store.DataStoreProvider";

	/**
	 * Parsed once at class load; every CONTENT_URI below is BASE_URI with one or two path segments
	 * appended.
	 */
	private static final Uri BASE_URI = Uri.parse("content://" + AUTHORITY);

	/**
	 * The codes DataStoreProvider switches on. The sub paths of generictable and genericitems map
	 * to the same codes as their tables, so the views sharing a table get their own notifications.
	 */
	public static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		// The codes are plain ints with no named constants, so the numbers here and the cases in
		// the provider's switch have to be changed together.
		URI_MATCHER.addURI(AUTHORITY, "items", 1);
		URI_MATCHER.addURI(AUTHORITY, "mentions", 2);
		URI_MATCHER.addURI(AUTHORITY, "privatemessage", 3);
		URI_MATCHER.addURI(AUTHORITY, "contactpersons", 4);
		URI_MATCHER.addURI(AUTHORITY, "unifiedcontacts", 5);
		URI_MATCHER.addURI(AUTHORITY, "friendconnections", 6);
		URI_MATCHER.addURI(AUTHORITY, "notificationfilters", 7);
		URI_MATCHER.addURI(AUTHORITY, "autocomplete", 8);
		URI_MATCHER.addURI(AUTHORITY, "searchitems", 9);
		URI_MATCHER.addURI(AUTHORITY, "savedstate", 10);
		URI_MATCHER.addURI(AUTHORITY, "updateoutbox", 11);
		URI_MATCHER.addURI(AUTHORITY, "generictable", 12);
		// UriMatcher's * matches exactly one path segment. So generictable/checkinlocations and
		// generictable/invitecontactpersons both return 12, while a deeper path such as
		// generictable/a/b returns NO_MATCH (-1).
		URI_MATCHER.addURI(AUTHORITY, "generictable/*", 12);
		URI_MATCHER.addURI(AUTHORITY, "genericitems", 13);
		// Same rule as generictable: genericitems/whatsnewitems and genericitems/popularphotoitems
		// resolve to 13, the code of the bare table path.
		URI_MATCHER.addURI(AUTHORITY, "genericitems/*", 13);
		// snapshot id as the second (last) path segment
		URI_MATCHER.addURI(AUTHORITY, "items_snapshot/*", 14);
	}

	/**
	 * Content type of an item, as the server sends it in UpdateRecord.getContentType().
	 */
	public static enum ItemContentType {
		/**
		 * getFilterType compares AD's string to the record's content type without regard to case,
		 * so "Ad" or "AD" from the server also counts as an ad.
		 */
		PRIVATE("private"),
		MENTIONED("mentioned"),
		AD("ad");

		private final String mName;

		/**
		 * The wire string is kept apart from the constant's name.
		 * ItemContentType.valueOf(AD.toString()) would look up "ad" and throw, so map server
		 * strings by comparing with toString().
		 */
		private ItemContentType(String name) {
			mName = name;
		}

		@Override
		public String toString() {
			return mName;
		}
	}

	// ------------------------------------------------------------------------------------------
	// Item rows: items, mentions, searchitems, genericitems, privatemessage and the snapshots share
	// these columns.
	// ------------------------------------------------------------------------------------------

	private static final String[] ITEM_COLUMNS = {
		"_id",
		"mid",
		"src_user",
		"from_uid",
		"from_name",
		"from_username",
		"from_type",
		"from_user",
		"network",
		"network_type",
		"type",
		"is_new",
		"is_favorite",
		"topic_text",
		"stream_text",
		"topic",
		"summary",
		"summary_html",
		"body",
		"body_html",
		"profile_pic_url",
		"to_name",
		"with_names",
		"forwarded_pic_url",
		"forwarded_name",
		"forwarded_username",
		"filter_type",
		"categories",
		"attch1_img",
		"attch1_img_height",
		"attch1_img_width",
		"attch_img_big",
		"attch_img_big_height",
		"attch_img_big_width",
		"notify_url",
		"notify_id",
		"notify_cursor",
		"notify_type",
		"loc_info",
		"created",
		"modified",
		"like_count",
		"comment_count",
		"fwd_count",
		"attachment",
		"cursor",
		"thread_id",
		"item_reference",
		"reference_url",
		"src_apps",
		"to_users",
		"with_users",
		"forwardeds",
		"commands",
		"extracted_urls",
		"comments",
		"in_reply_to"
	};

	/**
	 * Parallel to ITEM_COLUMNS: entry i is the SQL type of column i, and both arrays have 57
	 * entries. network is TEXT, which is why addAccountsClause quotes the network numbers it
	 * compares against it. Adding a column means adding a type at the same index.
	 */
	private static final String[] ITEM_COLUMN_TYPES = {
		"INTEGER PRIMARY KEY AUTOINCREMENT",
		"TEXT",
		"TEXT",
		"TEXT",
		"TEXT",
		"TEXT",
		"INTEGER",
		"TEXT",
		"TEXT",
		"TEXT",
		"TEXT",
		"INTEGER",
		"INTEGER",
		"TEXT",
		"TEXT",
		"TEXT",
		"TEXT",
		"TEXT",
		"TEXT",
		"TEXT",
		"TEXT",
		"TEXT",
		"TEXT",
		"TEXT",
		"TEXT",
		"TEXT",
		"INTEGER",
		"INTEGER",
		"TEXT",
		"INTEGER",
		"INTEGER",
		"TEXT",
		"INTEGER",
		"INTEGER",
		"TEXT",
		"TEXT",
		"TEXT",
		"TEXT",
		"TEXT",
		"INTEGER",
		"INTEGER",
		"INTEGER",
		"INTEGER",
		"INTEGER",
		"TEXT",
		"TEXT",
		"TEXT",
		"TEXT",
		"TEXT",
		"TEXT",
		"TEXT",
		"TEXT",
		"TEXT",
		"TEXT",
		"TEXT",
		"TEXT",
		"TEXT"
	};

	/**
	 * Built by a static initialiser that runs in textual order, so this line must stay below
	 * ITEM_COLUMNS and ITEM_COLUMN_TYPES. Placed above them, buildColumnDefinitions would receive
	 * null arrays and throw while the class loads. Example output start: "_id INTEGER PRIMARY KEY
	 * AUTOINCREMENT, mid TEXT, src_user TEXT, ...".
	 */
	private static final String ITEM_COLUMN_DEFINITIONS = buildColumnDefinitions(ITEM_COLUMNS, ITEM_COLUMN_TYPES);

	// filter_type bits
	private static final int FILTER_PHOTO = 0x01;
	private static final int FILTER_CHECKIN = 0x02;
	private static final int FILTER_LINK = 0x04;
	private static final int FILTER_VIDEO = 0x08;
	/**
	 * Set in getFilterType for a video extension whose preview media type is not
	 * UpdateRecord.MEDIA_TYPE_VIDEO; a playable video gets FILTER_VIDEO instead, never both from
	 * the same extension.
	 */
	private static final int FILTER_MOBILE_INCOMPATIBLE = 0x10;
	private static final int FILTER_AUDIO = 0x20;
	private static final int FILTER_APPLICATION_AD = 0x40;
	/**
	 * Assigned only when no other bit was set, so it never combines with another bit. A filter of
	 * 0x80 therefore selects plain statuses and nothing else.
	 */
	private static final int FILTER_STATUS = 0x80;

	/**
	 * getFilterType compares String.valueOf of this byte with record.getNetworkString(). A row
	 * counts as an ad this way only when its network string is exactly that single number.
	 */
	private static final byte NETWORK_APPLICATION_AD = NetworkType.appia;

	/**
	 * The main timeline table. It is also the source of ItemsSnapshot copies, which take its
	 * columns by position.
	 */
	public static class Items {

		/**
		 * The same Uri instance is returned on every access, because it is built once when Items
		 * initialises.
		 */
		public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, "items");

		// View types of SSItemCursorAdapter; they must stay below its view type count (6).
		public static final int ITEM_TYPE_BASIC = 0;
		public static final int ITEM_TYPE_PHOTO = 1;
		public static final int ITEM_TYPE_VIDEO = 2;
		public static final int ITEM_TYPE_FACEBOOK = 3;
		public static final int ITEM_TYPE_SMALL_PHOTO = 4;

		/**
		 * The table has no inline UNIQUE constraint. Uniqueness of (mid, network) comes only from
		 * CREATE_MID_INDEX, so that index has to be created after this table for
		 * replace-on-conflict inserts to dedupe.
		 */
		public static final String CREATE_TABLE_QUERY = "CREATE TABLE IF NOT EXISTS items (" + ITEM_COLUMN_DEFINITIONS + ")";
		public static final String DROP_TABLE_QUERY = "DROP TABLE IF EXISTS items";

		// Rows are identified by mid and network; the provider inserts with CONFLICT_REPLACE.
		public static final String CREATE_MID_INDEX = "CREATE UNIQUE INDEX IF NOT EXISTS items_mid_network_idx ON items (mid, network)";
		/**
		 * Dropping this index removes the uniqueness of (mid, network); later replace-on-conflict
		 * inserts would then add duplicates instead of replacing rows.
		 */
		public static final String DROP_MID_INDEX = "DROP INDEX IF EXISTS items_mid_network_idx";
		/**
		 * Serves the created > since clause from generateWhere and the ORDER BY created DESC used
		 * when a snapshot is filled.
		 */
		public static final String CREATE_DATE_INDEX = "CREATE INDEX IF NOT EXISTS items_created_idx ON items (created)";
		public static final String DROP_DATE_INDEX = "DROP INDEX IF EXISTS items_created_idx";
		/**
		 * The leading column is network, the column addAccountsClause filters with IN (...).
		 */
		public static final String CREATE_NETWORK_TAB_INDEX = "CREATE INDEX IF NOT EXISTS items_network_type_idx ON items (network, network_type)";
		public static final String DROP_NETWORK_TAB_INDEX = "DROP INDEX IF EXISTS items_network_type_idx";
		public static final String CREATE_FILTER_TYPE_INDEX = "CREATE INDEX IF NOT EXISTS items_filter_type_idx ON items (filter_type)";
		public static final String DROP_FILTER_TYPE_INDEX = "DROP INDEX IF EXISTS items_filter_type_idx";

		/**
		 * Every column of an item row, _id first; the order of getContentObjectValues.
		 */
		public static String[] projection() {
			// Returns the shared static array, not a copy. A caller that writes into it changes
			// what getContentObjectValues and every later caller of projection() see.
			return ITEM_COLUMNS;
		}

		public static ContentValues getContentValues(UpdateRecord record) {
			// Contains every item column except _id, so the database assigns _id on insert. Under
			// CONFLICT_REPLACE, the replaced row therefore gets a new _id.
			return getItemContentValues(record);
		}

		/**
		 * Only what an "update" node carries: the counts that were sent, the favorite state, the
		 * modified time and the cursor.
		 */
		public static ContentValues getUpdateContentValues(UpdateRecord record) {
			// Meant for update() on an existing row. Columns the record did not carry stay
			// untouched instead of being overwritten with defaults.
			return getItemUpdateContentValues(record);
		}

		/**
		 * One MatrixCursor row in projection() order. _id is the record's internal key.
		 */
		public static Object[] getContentObjectValues(UpdateRecord record) {
			// getItemContentValues puts a key for every column after _id (null where the record
			// has no value). So values.get gives each slot its value, and the row lines up with
			// projection().
			final ContentValues values = getItemContentValues(record);
			final Object[] row = new Object[ITEM_COLUMNS.length];
			// _id comes from the record because getItemContentValues never writes _id; a
			// MatrixCursor needs a numeric _id for list adapters to key on.
			row[0] = Long.valueOf(record._internalKey);
			for (int i = 1; i < ITEM_COLUMNS.length; i++) {
				row[i] = values.get(ITEM_COLUMNS[i]);
			}
			return row;
		}

		/**
		 * Rebuilds a record from any item row (a table row, a snapshot row or a MatrixCursor row).
		 * Columns the cursor lacks are skipped.
		 */
		public static UpdateRecord getUpdateRecord(Cursor cursor) {
			// Reads by column name, so a projection that lacks columns, such as
			// PrivateMessage.detail_projection, still yields a record with the other fields
			// filled.
			return getItemUpdateRecord(cursor);
		}

		public static String getUpdateKey(Cursor cursor) {
			// Returns null when the cursor has no mid column or the value is SQL NULL.
			return getString(cursor, "mid");
		}

		/**
		 * @param accounts the accounts whose networks are shown, null or empty for all
		 * @param filters filter_type bits of which at least one must be set, 0 or less for all
		 * @param since only rows created after this time (ms), 0 or less for all
		 * @param categoryFilters category bits of which at least one must be set, 0 or less for all
		 */
		public static String generateWhere(List<NetworkAccount> accounts, int filters, long since, int categoryFilters) {
			// Each helper appends zero or one clause, and joinClauses ANDs them together. Example:
			// accounts on networks 3 and 5, filters 5, since 1000, categoryFilters 0 gives
			// "(network IN ('3','5')) AND (created > 1000) AND ((filter_type & 5) != 0)".
			final List<String> clauses = new ArrayList<String>();
			addAccountsClause(clauses, accounts);
			addSinceClause(clauses, since);
			if (filters > 0) {
				// Any shared bit selects the row: filters 5 (photo or link) matches filter_type 1,
				// 4 or 5, but not 2 or 128.
				clauses.add("(filter_type & " + filters + ") != 0");
			}
			if (categoryFilters > 0) {
				clauses.add("(categories & " + categoryFilters + ") != 0");
			}
			return joinClauses(clauses);
		}

		/**
		 * With null accounts and since 0 the result is "1=1", which matches every row.
		 */
		public static String generateWhere(List<NetworkAccount> accounts, long since) {
			final List<String> clauses = new ArrayList<String>();
			addAccountsClause(clauses, accounts);
			addSinceClause(clauses, since);
			return joinClauses(clauses);
		}

		/**
		 * @param excludeFilters rows with any of these filter_type bits are left out, 0 or less to
		 *            keep all
		 */
		public static String generateWhere(List<NetworkAccount> accounts, long since, long excludeFilters) {
			// Example: excludeFilters 24 (video and unplayable video) with no accounts and no
			// since gives "((filter_type & 24) = 0)". Including 128 in the mask would also drop
			// plain statuses.
			final List<String> clauses = new ArrayList<String>();
			addAccountsClause(clauses, accounts);
			addSinceClause(clauses, since);
			if (excludeFilters > 0) {
				// excludeFilters is a long and is written into the SQL as its decimal digits, so
				// bits above 0xFF are passed through unchanged.
				clauses.add("(filter_type & " + excludeFilters + ") = 0");
			}
			return joinClauses(clauses);
		}

		/**
		 * Rows of the given streams, matched on network_type, which holds the stream's network type
		 * (NetworkStream.getNetworkType()).
		 */
		public static String generateWhere(List<NetworkStreamInstance> streams) {
			final List<String> clauses = new ArrayList<String>();
			// A null or empty list adds no clause, so joinClauses returns "1=1" and every row
			// matches. That is different from a non-empty list in which nothing is usable.
			if (streams != null && !streams.isEmpty()) {
				final StringBuilder sb = new StringBuilder();
				for (NetworkStreamInstance stream : streams) {
					// Streams that are null, have no NetworkStream, or have an empty network type
					// are skipped without affecting the others.
					if (stream != null && stream.getNetworkStream() != null && !TextUtils.isEmpty(stream.getNetworkStream().getNetworkType())) {
						if (sb.length() > 0) {
							sb.append(',');
						}
						// sqlEscapeString wraps the value in single quotes and doubles any quote
						// inside it. Example: types a and b'c give network_type IN ('a','b''c').
						sb.append(DatabaseUtils.sqlEscapeString(stream.getNetworkStream().getNetworkType()));
					}
				}
				if (sb.length() > 0) {
					// network_type is written from record.getNetworkStream() in
					// getItemContentValues, so the stream strings must be in that same form.
					clauses.add("network_type IN (" + sb.toString() + ")");
				} else {
					// streams were asked for but none can be matched
					clauses.add("1=0");
				}
			}
			return joinClauses(clauses);
		}
	}

	public static class Mentions {

		/**
		 * Shares the item columns. Rows are listed by modified, which getItemContentValues fills
		 * from created when the server sends no modified time.
		 */
		public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, "mentions");

		public static final String CREATE_TABLE_QUERY = "CREATE TABLE IF NOT EXISTS mentions (" + ITEM_COLUMN_DEFINITIONS + ")";
		public static final String DROP_TABLE_QUERY = "DROP TABLE IF EXISTS mentions";

		/**
		 * Mentions get the same (mid, network) uniqueness as items, through a separate index
		 * rather than an inline constraint.
		 */
		public static final String CREATE_MID_INDEX = "CREATE UNIQUE INDEX IF NOT EXISTS mentions_mid_network_idx ON mentions (mid, network)";
		public static final String DROP_MID_INDEX = "DROP INDEX IF EXISTS mentions_mid_network_idx";
		// mentions are listed by modified
		public static final String CREATE_DATE_INDEX = "CREATE INDEX IF NOT EXISTS mentions_modified_idx ON mentions (modified)";
		public static final String DROP_DATE_INDEX = "DROP INDEX IF EXISTS mentions_modified_idx";
		public static final String CREATE_NETWORK_TAB_INDEX = "CREATE INDEX IF NOT EXISTS mentions_network_type_idx ON mentions (network, network_type)";
		public static final String DROP_NETWORK_TAB_INDEX = "DROP INDEX IF EXISTS mentions_network_type_idx";
		public static final String CREATE_FILTER_TYPE_INDEX = "CREATE INDEX IF NOT EXISTS mentions_filter_type_idx ON mentions (filter_type)";
		public static final String DROP_FILTER_TYPE_INDEX = "DROP INDEX IF EXISTS mentions_filter_type_idx";

		public static ContentValues getContentValues(UpdateRecord record) {
			return getItemContentValues(record);
		}

		public static ContentValues getUpdateContentValues(UpdateRecord record) {
			return getItemUpdateContentValues(record);
		}
	}

	public static class PrivateMessage {

		/**
		 * Each row is one message; the extra columns group messages into conversations by
		 * fingerprint.
		 */
		public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, "privatemessage");

		/**
		 * fingerprint identifies the conversation: the MD5 of the sorted participant ids joined
		 * with commas, as NetworkProfileActivity builds it for a new conversation. name, username
		 * and photo2..4 describe the participants other than the user; photo1 is the sender.
		 */
		public static final String CREATE_TABLE_QUERY = "CREATE TABLE IF NOT EXISTS privatemessage (" + ITEM_COLUMN_DEFINITIONS
				+ ", fingerprint TEXT, is_me INTEGER, name TEXT, username TEXT, photo1 TEXT, photo2 TEXT, photo3 TEXT, photo4 TEXT"
				+ ", UNIQUE (mid, network))";
		/**
		 * The inline UNIQUE (mid, network) is part of the table, so unlike items it survives
		 * dropping and re-creating the indexes.
		 */
		public static final String DROP_TABLE_QUERY = "DROP TABLE IF EXISTS privatemessage";

		public static final String CREATE_FINGERPRINT_INDEX = "CREATE INDEX IF NOT EXISTS privatemessage_fingerprint_idx ON privatemessage (fingerprint)";
		public static final String DROP_FINGERPRINT_INDEX = "DROP INDEX IF EXISTS privatemessage_fingerprint_idx";

		/**
		 * The column subset for the conversation list; every name must be a column of
		 * privatemessage, or the query fails.
		 */
		public static final String[] list_projection = {
			"_id",
			"mid",
			"network",
			"src_user",
			"fingerprint",
			"photo1",
			"photo2",
			"photo3",
			"photo4",
			"name",
			"username",
			"is_me",
			"topic_text",
			"created",
			"stream_text"
		};

		/**
		 * The column subset for one conversation's messages. It holds topic_text and stream_text
		 * but no raw text columns, so getItemUpdateRecord falls back to those display columns.
		 */
		public static final String[] detail_projection = {
			"_id",
			"mid",
			"fingerprint",
			"is_me",
			"photo1",
			"from_name",
			"from_username",
			"created",
			"topic_text",
			"stream_text",
			"attch1_img",
			"network",
			"network_type",
			"src_user",
			"cursor"
		};

		public static ContentValues getContentValues(UpdateRecord record) {
			// Starts from the full item row and then adds the eight privatemessage-only columns.
			// All of them are always put, some as null.
			final ContentValues values = getItemContentValues(record);
			final UpdateUser from = record.getSrcUser();

			// The sender comes first, then the non-null recipients. Nulls are dropped here, so the
			// loops below can dereference every entry.
			final List<UpdateUser> participants = new ArrayList<UpdateUser>();
			if (from != null) {
				participants.add(from);
			}
			if (record.getToUsers() != null) {
				for (UpdateUser user : record.getToUsers()) {
					if (user != null) {
						participants.add(user);
					}
				}
			}

			// participants other than the user, sender first
			final List<UpdateUser> others = new ArrayList<UpdateUser>();
			// Deduplicates "others" by network and id. A user who is both sender and recipient
			// appears once. A null id concatenates as the text "null", so all id-less users on one
			// network collapse into one entry.
			final Set<String> seen = new TreeSet<String>();
			// A TreeSet sorts the ids, so the fingerprint does not depend on participant order.
			// Example: sender b with recipients a and b gives ids {a, b} and the joined string
			// "a,b".
			final Set<String> ids = new TreeSet<String>();
			for (UpdateUser user : participants) {
				final String id = getParticipantId(user);
				if (!TextUtils.isEmpty(id)) {
					ids.add(id);
				}
				// The user's own entries are left out of others, but their id was already added to
				// ids above, so the user is part of the fingerprint.
				if (!user.isMe() && seen.add(user.getNetwork() + ":" + id)) {
					others.add(user);
				}
			}

			values.put("fingerprint", getFingerprint(ids, record));
			// Checks the sender only; a message the user merely received stores 0.
			values.put("is_me", (from != null && from.isMe()) ? 1 : 0);

			// When every participant is the user, or there are none, names fall back to all
			// participants. With no participants at all, name and username end up null.
			final List<UpdateUser> named = others.isEmpty() ? participants : others;
			final StringBuilder names = new StringBuilder();
			final StringBuilder usernames = new StringBuilder();
			for (UpdateUser user : named) {
				if (!TextUtils.isEmpty(user.getDisplayName())) {
					if (names.length() > 0) {
						names.append(", ");
					}
					names.append(user.getDisplayName());
				}
				if (!TextUtils.isEmpty(user.getUsername())) {
					if (usernames.length() > 0) {
						usernames.append(", ");
					}
					usernames.append(user.getUsername());
				}
			}
			values.put("name", names.length() > 0 ? names.toString() : null);
			values.put("username", usernames.length() > 0 ? usernames.toString() : null);

			// photo1 is always the sender's picture, even when the sender is the user; an empty
			// url is stored as null.
			values.put("photo1", from != null ? emptyToNull(from.getDisplayPicUrl()) : null);
			// Fills photo2..photo4 from others in order. The sender object is skipped by identity
			// because it is already photo1, and users without a picture are skipped. Example:
			// sender X with recipients me, Y and Z gives photo2 Y, photo3 Z, photo4 null.
			int photo = 2;
			for (UpdateUser user : others) {
				if (photo > 4) {
					break;
				}
				if (user != from && !TextUtils.isEmpty(user.getDisplayPicUrl())) {
					values.put("photo" + photo, user.getDisplayPicUrl());
					photo++;
				}
			}
			// Unused slots get explicit nulls, so the values always carry all three photo keys.
			for (; photo <= 4; photo++) {
				values.putNull("photo" + photo);
			}
			return values;
		}

		public static ContentValues getUpdateContentValues(UpdateRecord record) {
			return getItemUpdateContentValues(record);
		}

		/**
		 * The first non-empty of the SocialScope uid, the network uid and the username.
		 */
		private static String getParticipantId(UpdateUser user) {
			// Returns the username, possibly null or empty, when both uids are empty. Such a
			// participant adds nothing to the fingerprint.
			if (!TextUtils.isEmpty(user.getSSUid())) {
				return user.getSSUid();
			}
			if (!TextUtils.isEmpty(user.getUid())) {
				return user.getUid();
			}
			return user.getUsername();
		}

		/**
		 * With no usable id, the thread id or else the record's own key becomes the fingerprint. A
		 * message without ids is grouped by its thread, or stands alone.
		 */
		private static String getFingerprint(Set<String> ids, UpdateRecord record) {
			if (ids.isEmpty()) {
				return !TextUtils.isEmpty(record.getThreadId()) ? record.getThreadId() : record.getKey();
			}
			final StringBuilder sb = new StringBuilder();
			for (String id : ids) {
				if (sb.length() > 0) {
					sb.append(',');
				}
				sb.append(id);
			}
			// If the hash cannot be computed, the plain joined id string is stored instead. Such
			// rows do not group with rows whose fingerprint was hashed.
			try {
				return Utilities.md5Encode(sb.toString());
			} catch (Exception e) {
				return sb.toString();
			}
		}
	}

	public static class SearchItems {

		/**
		 * One row per item and search.
		 */
		public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, "searchitems");

		/**
		 * search_id is part of the UNIQUE key, so the same item can be stored once for each
		 * search. SQLite treats NULLs as distinct in UNIQUE constraints, so rows stored through
		 * the one-argument overload (search_id null) never collide with each other.
		 */
		public static final String CREATE_TABLE_QUERY = "CREATE TABLE IF NOT EXISTS searchitems (" + ITEM_COLUMN_DEFINITIONS
				+ ", search_id TEXT, UNIQUE (mid, network, search_id))";
		public static final String DROP_TABLE_QUERY = "DROP TABLE IF EXISTS searchitems";

		public static ContentValues getContentValues(String search, UpdateRecord record) {
			final ContentValues values = getItemContentValues(record);
			values.put("search_id", search);
			return values;
		}

		public static ContentValues getContentValues(UpdateRecord record) {
			// Stores the item with a null search_id.
			return getContentValues(null, record);
		}
	}

	public static class SavedState {

		public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, "savedstate");

		/**
		 * Apart from _id, nothing in this table is unique. Rows with the same name can coexist.
		 */
		public static final String CREATE_TABLE_QUERY = "CREATE TABLE IF NOT EXISTS savedstate (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, data TEXT, created INTEGER)";
		public static final String DROP_TABLE_QUERY = "DROP TABLE IF EXISTS savedstate";
	}

	public static class UpdateOutbox {

		public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, "updateoutbox");

		// status: 0 ready to send, 1 draft, 2 failed (kept as a draft with its error)
		public static final String WHERE_READY_SEND = "status=0";
		/**
		 * Drafts include failed updates (status 2), so they show up with the drafts and their
		 * error text.
		 */
		public static final String WHERE_DRAFT = "status IN (1,2)";

		/**
		 * Users, photos, location and the referenced post are kept as JSON text. from_disp and
		 * to_disp hold ready-made display strings.
		 */
		public static final String CREATE_TABLE_QUERY = "CREATE TABLE IF NOT EXISTS updateoutbox ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, status INTEGER, type TEXT, msg TEXT, error TEXT, reference TEXT, default_text TEXT, pre_req TEXT, "
				+ "is_locked INTEGER, from_users TEXT, to_users TEXT, from_disp TEXT, to_disp TEXT, photo_uri TEXT, photos TEXT, location TEXT, "
				+ "reference_post TEXT, created INTEGER, updated INTEGER)";
		public static final String DROP_TABLE_QUERY = "DROP TABLE IF EXISTS updateoutbox";

		/**
		 * _id is left out: it is the row id and becomes UpdateStatus.getId() when read back, so
		 * a stored update always gets a fresh row.
		 */
		public static ContentValues getContentValues(UpdateStatus status) throws IOException {
			final ContentValues values = new ContentValues();
			// Read once, so created (when it is new) and updated get the same instant.
			final long now = System.currentTimeMillis();
			values.put("status", status.getStatus());
			values.put("type", status.getTypeAsString());
			values.put("msg", status.getMessage());
			values.put("error", status.getError());
			values.put("reference", status.getReference());
			values.put("default_text", status.getDefaultText());
			values.put("pre_req", status.getPreRequisit());
			values.put("is_locked", status.isFunctionLocked() ? 1 : 0);
			values.put("from_users", status.getFromAsJson());
			values.put("to_users", status.getToAsJson());
			// A precomputed "name (network)" list, so a draft list can show senders without
			// parsing from_users.
			values.put("from_disp", getDisplay(status.getFromUsers()));
			values.put("to_disp", getDisplay(status.getAccounts()));
			values.put("photo_uri", status.getPhotoUri());
			values.put("photos", status.getPhotoAttachAsJson());
			values.put("location", status.getLocationAsJson());
			values.put("reference_post", status.getReferencePostAsJSON());
			// An existing creation time is kept and a new update gets the current time. Rewriting
			// a draft therefore moves only updated.
			values.put("created", status.getCreated() > 0 ? status.getCreated() : now);
			values.put("updated", now);
			return values;
		}

		public static UpdateStatus getUpdateStatus(Cursor cursor) {
			final UpdateStatus status = new UpdateStatus();
			// _id is applied only when present and not NULL. A projection without _id leaves the
			// id the new UpdateStatus started with.
			int idx = cursor.getColumnIndex("_id");
			if (idx != -1 && !cursor.isNull(idx)) {
				status.setId(cursor.getInt(idx));
			}
			// A row with a missing or NULL status reads back as 0, the ready-to-send state.
			status.setStatus(getInt(cursor, "status", 0));
			final String type = getString(cursor, "type");
			if (!TextUtils.isEmpty(type)) {
				try {
					// The stored text is parsed with Type.valueOf, so it reads back only if it is
					// exactly a constant's name. Otherwise the type stays as the new UpdateStatus
					// left it.
					status.setType(UpdateStatus.Type.valueOf(type));
				} catch (IllegalArgumentException e) {
				}
			}
			status.setMessage(getString(cursor, "msg"));
			status.setError(getString(cursor, "error"));
			status.setReference(getString(cursor, "reference"));
			status.setDefaultText(getString(cursor, "default_text"));
			status.setPreRequisit(getString(cursor, "pre_req"));
			status.setFunctionLock(getInt(cursor, "is_locked", 0) != 0);
			// Each JSON column is parsed in its own try, so one malformed column loses only that
			// field and not the rest of the status.
			try {
				status.setSendFromJson(getString(cursor, "from_users"));
			} catch (Exception e) {
			}
			try {
				status.setToFromJson(getString(cursor, "to_users"));
			} catch (Exception e) {
			}
			status.setPhotoUri(getString(cursor, "photo_uri"));
			try {
				status.setPhotoAttachFromJson(getString(cursor, "photos"));
			} catch (Exception e) {
			}
			status.setLocationFromJson(getString(cursor, "location"));
			status.setReferencePostFromJSON(getString(cursor, "reference_post"));
			// Missing or NULL times read back as 0.
			status.setCreated(getLong(cursor, "created", 0));
			status.setUpdated(getLong(cursor, "updated", 0));
			return status;
		}

		/**
		 * "name (network)" for each user, the name being the matching account's username or else
		 * the user id.
		 */
		private static String getDisplay(List<UpdateStatusUser> users) {
			if (users == null || users.isEmpty()) {
				return null;
			}
			// If the profile cannot be loaded, every name falls back to the raw user id from
			// user.getUser().
			UserProfile profile = null;
			try {
				profile = SocialScopePreferences.getInstance().getUserProfile();
			} catch (Exception e) {
			}
			final StringBuilder sb = new StringBuilder();
			for (UpdateStatusUser user : users) {
				if (user == null) {
					continue;
				}
				String name = user.getUser();
				NetworkType network = null;
				try {
					if (profile != null) {
						// Looks up the user's own account by network (narrowed to a byte) and user
						// id. Its username, when non-empty, replaces the id.
						final NetworkAccount account = profile.getAccount((byte) user.getNetwork(), user.getUser());
						if (account != null && !TextUtils.isEmpty(account.getUsername())) {
							name = account.getUsername();
						}
					}
					network = user.getNetworkType();
				} catch (Exception e) {
				}
				// Users with neither an account username nor a user id are left out, with no
				// separator added.
				if (TextUtils.isEmpty(name)) {
					continue;
				}
				if (sb.length() > 0) {
					sb.append(", ");
				}
				sb.append(name);
				// Example: user id u1 whose account has username name1 gives "name1 (N)", where N
				// is the network type's getName(). When the network type is unknown, it gives just
				// "name1".
				if (network != null && !TextUtils.isEmpty(network.getName())) {
					sb.append(" (").append(network.getName()).append(')');
				}
			}
			return sb.length() > 0 ? sb.toString() : null;
		}
	}

	public static class ContactPersons {

		/**
		 * One row per contact account. Several rows share a graph_id when they belong to the same
		 * person.
		 */
		public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, "contactpersons");

		/**
		 * graph_id is the contact's cookie, shared by the accounts of one person; sa_act is the
		 * user's account the contact was seen through.
		 */
		public static final String CREATE_TABLE_QUERY = "CREATE TABLE IF NOT EXISTS contactpersons ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, graph_id TEXT, uid TEXT, username TEXT, network INTEGER, name TEXT, display_pic TEXT, "
				+ "sa_act TEXT, ss_id TEXT, group_id TEXT, user_type INTEGER, weight REAL, rank INTEGER, real_friend INTEGER, authority_level INTEGER, "
				+ "created INTEGER)";
		public static final String DROP_TABLE_QUERY = "DROP TABLE IF EXISTS contactpersons";

		/**
		 * Every column in CREATE order, for queries that feed getContactRecord.
		 */
		public static final String[] friends_projection = {
			"_id",
			"graph_id",
			"uid",
			"username",
			"network",
			"name",
			"display_pic",
			"sa_act",
			"ss_id",
			"group_id",
			"user_type",
			"weight",
			"rank",
			"real_friend",
			"authority_level",
			"created"
		};

		/**
		 * Its order must match getFriendsContentValues slot for slot, because MatrixCursor pairs
		 * values with columns by position.
		 */
		public static final String[] matrix_projection = {
			"_id",
			"graph_id",
			"uid",
			"username",
			"network",
			"name",
			"display_pic",
			"sa_act"
		};

		public static ContentValues getContentValues(ContactRecord contact) {
			final ContentValues values = new ContentValues();
			// graph_id comes from the record's _cookie; getContactRecord reads it back into the
			// same field.
			values.put("graph_id", contact._cookie);
			values.put("uid", contact.uid);
			values.put("username", contact.username);
			values.put("network", contact._network);
			values.put("name", contact.fullname);
			values.put("display_pic", contact.profileimage);
			values.put("sa_act", contact.source_account);
			values.put("ss_id", contact._ss_id);
			values.put("group_id", contact.groupid);
			values.put("user_type", contact.user_type);
			values.put("weight", contact.weight);
			values.put("rank", contact.rank);
			values.put("real_friend", contact.realFriend);
			values.put("authority_level", contact.authority_level);
			// created is the time of conversion, not the contact's own date.
			values.put("created", System.currentTimeMillis());
			return values;
		}

		/**
		 * One MatrixCursor row in matrix_projection order.
		 */
		public static Object[] getFriendsContentValues(ContactRecord contact) {
			// The _id comes from nextRowId rather than from a table, because these rows exist only
			// in a MatrixCursor.
			return new Object[] {
				Long.valueOf(nextRowId()),
				contact._cookie,
				contact.uid,
				contact.username,
				Integer.valueOf(contact._network),
				contact.fullname,
				contact.profileimage,
				contact.source_account
			};
		}

		public static ContactRecord getContactRecord(Cursor cursor) {
			final ContactRecord contact = new ContactRecord();
			contact._cookie = getString(cursor, "graph_id");
			contact.uid = getString(cursor, "uid");
			contact.username = getString(cursor, "username");
			// A missing or NULL network reads as -1 narrowed to a byte, which is still -1.
			contact._network = (byte) getInt(cursor, "network", -1);
			contact.fullname = getString(cursor, "name");
			contact.profileimage = getString(cursor, "display_pic");
			contact.source_account = getString(cursor, "sa_act");
			contact._ss_id = getString(cursor, "ss_id");
			contact.groupid = getString(cursor, "group_id");
			// Each optional numeric column falls back to the field's current value, so a missing
			// column keeps ContactRecord's own default.
			contact.user_type = (byte) getInt(cursor, "user_type", contact.user_type);
			// weight is read only when present and not NULL, for the same reason; it is a REAL
			// column read as a float.
			final int idx = cursor.getColumnIndex("weight");
			if (idx != -1 && !cursor.isNull(idx)) {
				contact.weight = cursor.getFloat(idx);
			}
			contact.rank = getInt(cursor, "rank", contact.rank);
			contact.realFriend = getInt(cursor, "real_friend", contact.realFriend);
			contact.authority_level = (byte) getInt(cursor, "authority_level", contact.authority_level);
			// Runs last, after every field has been read from the row.
			contact.populateCompletable();
			return contact;
		}
	}

	public static class UnifiedContacts {

		/**
		 * One row per merged person, keyed by graph_id; nothing is unique besides _id.
		 */
		public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, "unifiedcontacts");

		public static final String CREATE_TABLE_QUERY = "CREATE TABLE IF NOT EXISTS unifiedcontacts ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, graph_id TEXT, name TEXT, description TEXT, display_pic TEXT, created INTEGER)";
		public static final String DROP_TABLE_QUERY = "DROP TABLE IF EXISTS unifiedcontacts";

		public static ContentValues getContentValues(String graph_id, String name, String description, String photo) {
			final ContentValues values = new ContentValues();
			values.put("graph_id", graph_id);
			values.put("name", name);
			values.put("description", description);
			values.put("display_pic", photo);
			values.put("created", System.currentTimeMillis());
			return values;
		}

		/**
		 * Maps the table's display_pic column to the record's photo field; the other names match.
		 */
		public static UnifiedContactsMerger.AutoCompleteRecord getAutoCompleteRecord(Cursor cursor) {
			final UnifiedContactsMerger.AutoCompleteRecord record = new UnifiedContactsMerger.AutoCompleteRecord();
			record.graph_id = getString(cursor, "graph_id");
			record.name = getString(cursor, "name");
			record.description = getString(cursor, "description");
			record.photo = getString(cursor, "display_pic");
			return record;
		}
	}

	public static class FriendConnections {

		/**
		 * Declares only the table; rows are written and read elsewhere.
		 */
		public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, "friendconnections");

		public static final String CREATE_TABLE_QUERY = "CREATE TABLE IF NOT EXISTS friendconnections ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, graph_id TEXT, uid TEXT, network INTEGER, name TEXT, display_pic TEXT, created INTEGER)";
		public static final String DROP_TABLE_QUERY = "DROP TABLE IF EXISTS friendconnections";
	}

	public static class NotificationFilters {

		/**
		 * One row per notification filter.
		 */
		public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, "notificationfilters");

		/**
		 * type is NotificationFilter.Type.toString(); last_timestamp is in seconds.
		 */
		public static final String CREATE_TABLE_QUERY = "CREATE TABLE IF NOT EXISTS notificationfilters ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, notify_id INTEGER, title TEXT, type TEXT, context_id TEXT, parent_context_id TEXT, "
				+ "tags TEXT, networks TEXT, content_types TEXT, attach_type INTEGER, tab_notify INTEGER, global_notify INTEGER, icon INTEGER, "
				+ "count INTEGER, has_global INTEGER, last_timestamp INTEGER, created INTEGER)";
		public static final String DROP_TABLE_QUERY = "DROP TABLE IF EXISTS notificationfilters";

		// A saved filter replaces the row with its notify_id.
		public static final String CREATE_NOTIFICATION_ID_INDEX = "CREATE UNIQUE INDEX IF NOT EXISTS notificationfilters_notify_id_idx ON notificationfilters (notify_id)";
		/**
		 * Dropping this index removes the one-row-per-notify_id rule that saving a filter relies
		 * on.
		 */
		public static final String DROP_NOTIFICATION_ID_INDEX = "DROP INDEX IF EXISTS notificationfilters_notify_id_idx";

		/**
		 * Appends the notify id as the last path segment. Example: 7 gives CONTENT_URI/7.
		 */
		public static Uri getURI(int notifyId) {
			return ContentUris.withAppendedId(CONTENT_URI, notifyId);
		}

		public static ContentValues getContentValues(NotificationFilter filter) {
			final ContentValues values = new ContentValues();
			values.put("notify_id", filter.getNotificationId());
			values.put("title", filter.getTitle());
			// Stored with toString() and read back in getFilter with Type.valueOf. The pair
			// round-trips only while toString() returns the constant's name.
			values.put("type", filter.getType() != null ? filter.getType().toString() : null);
			values.put("context_id", filter.getContextId());
			values.put("parent_context_id", filter.getParentContextId());
			values.put("tags", filter.getTagsJSON());
			values.put("networks", filter.getNetworksJSON());
			values.put("content_types", filter.getContentTypesJSON());
			values.put("attach_type", filter.getAttachmentFilterType());
			values.put("tab_notify", filter.isTabNotifyEnabled() ? 1 : 0);
			values.put("global_notify", filter.isGlobalNotifyEnabled() ? 1 : 0);
			// The icon goes through NotificationIcon.toInteger, and getFilter reverses it with
			// fromInteger.
			values.put("icon", NotificationFilter.NotificationIcon.toInteger(filter.getIcon()));
			values.put("count", filter.getNewMessageCount());
			values.put("has_global", filter.hasNewGlobalNotify() ? 1 : 0);
			values.put("last_timestamp", filter.getLastTimestamp());
			// Overwritten with the current time on every save.
			values.put("created", System.currentTimeMillis());
			return values;
		}

		/**
		 * Only the named columns; unknown names are ignored.
		 */
		public static ContentValues getContentValues(NotificationFilter filter, List<String> columns) {
			// Builds the full row and then copies only the requested keys. Example: columns
			// ["count", "bogus"] gives values holding only count; a null list gives empty values.
			final ContentValues all = getContentValues(filter);
			final ContentValues values = new ContentValues();
			if (columns != null) {
				for (String column : columns) {
					if (column != null && all.containsKey(column)) {
						// ContentValues has no put(String, Object), so putValue picks the typed
						// overload for each copied value.
						putValue(values, column, all.get(column));
					}
				}
			}
			return values;
		}

		public static NotificationFilter getFilter(Cursor cursor) {
			final NotificationFilter filter = new NotificationFilter();
			// notify_id is applied only when present and not NULL.
			int idx = cursor.getColumnIndex("notify_id");
			if (idx != -1 && !cursor.isNull(idx)) {
				filter.setNotificationId(cursor.getInt(idx));
			}
			filter.setTitle(getString(cursor, "title"));
			final String type = getString(cursor, "type");
			if (!TextUtils.isEmpty(type)) {
				try {
					filter.setType(NotificationFilter.Type.valueOf(type));
				} catch (IllegalArgumentException e) {
				}
			}
			filter.setContextId(getString(cursor, "context_id"));
			filter.setParentContextId(getString(cursor, "parent_context_id"));
			try {
				filter.setTagsFromJSON(getString(cursor, "tags"));
			} catch (Exception e) {
			}
			try {
				filter.setNetworksFromJSON(getString(cursor, "networks"));
			} catch (Exception e) {
			}
			try {
				filter.setContentTypesFromJSON(getString(cursor, "content_types"));
			} catch (Exception e) {
			}
			// attach_type defaults to the filter's own initial value when it is missing.
			filter.setAttachmentFilterType(getInt(cursor, "attach_type", filter.getAttachmentFilterType()));
			// Missing notify flags read as enabled (1), while has_global defaults to off (0).
			filter.enableTabNotify(getInt(cursor, "tab_notify", 1) != 0);
			filter.enableGlobalNotify(getInt(cursor, "global_notify", 1) != 0);
			filter.setIcon(NotificationFilter.NotificationIcon.fromInteger(getInt(cursor, "icon", 0)));
			filter.setMessageCount(getInt(cursor, "count", 0));
			filter.setHasNewGlobalNotify(getInt(cursor, "has_global", 0) != 0);
			// Seconds, passed through unchanged.
			filter.setLastTimestamp(getLong(cursor, "last_timestamp", 0));
			return filter;
		}
	}

	public static class AutoComplete {

		/**
		 * Cached suggestions; count and type come from AutoCompleteObject.
		 */
		public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, "autocomplete");

		public static final String CREATE_TABLE_QUERY = "CREATE TABLE IF NOT EXISTS autocomplete ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, display TEXT, search_field TEXT, count INTEGER, type TEXT, created INTEGER)";
		public static final String DROP_TABLE_QUERY = "DROP TABLE IF EXISTS autocomplete";

		/**
		 * Same columns in the same order as CREATE_TABLE_QUERY.
		 */
		public static final String[] projection = {
			"_id",
			"display",
			"search_field",
			"count",
			"type",
			"created"
		};

		public static ContentValues getContentValues(AutoCompleteObject object) {
			final ContentValues values = new ContentValues();
			values.put("display", object.getDisplayField());
			values.put("search_field", object.getSearchField());
			values.put("count", object.getCount());
			// type is stored as its toString(); it is null when the object has no type.
			values.put("type", object.getType() != null ? object.getType().toString() : null);
			values.put("created", System.currentTimeMillis());
			return values;
		}
	}

	/**
	 * Rows of several kinds of lists; obj_type tells them apart and obj_id is the object's id.
	 */
	public static class GenericTable {

		/**
		 * UNIQUE (obj_type, obj_id) lets one id appear once under each obj_type. The data columns
		 * mean different things for each obj_type.
		 */
		public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, "generictable");

		public static final String CREATE_TABLE_QUERY = "CREATE TABLE IF NOT EXISTS generictable ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, obj_type TEXT, obj_id TEXT, "
				+ "data1 TEXT, data2 TEXT, data3 TEXT, data4 TEXT, data5 TEXT, data6 TEXT, data7 TEXT, data8 TEXT, "
				+ "data9 TEXT, data10 TEXT, data11 TEXT, data12 TEXT, data13 TEXT, data14 TEXT, data15 TEXT, data16 TEXT, "
				+ "created INTEGER, UNIQUE (obj_type, obj_id))";
		public static final String DROP_TABLE_QUERY = "DROP TABLE IF EXISTS generictable";
	}

	/**
	 * Places near the user, in generictable: data1 network, data2 name, data3 full name, data4
	 * venue id, data5 image, data6 longitude, data7 latitude, data8 distance in whole feet, data9
	 * check-in count, data10 people here now, data16 description or address.
	 */
	public static class CheckinLocations {

		/**
		 * Nested under generictable, so URI_MATCHER resolves it to 12, the table's code.
		 */
		public static final Uri CONTENT_URI = Uri.withAppendedPath(GenericTable.CONTENT_URI, "checkinlocations");

		/**
		 * Written into WHERE_FILTER as a quoted literal, so it must contain no single quote.
		 */
		private static final String OBJ_TYPE = "checkin_location";

		public static final String WHERE_FILTER = "obj_type='" + OBJ_TYPE + "'";
		/**
		 * Rows keep insertion order, which is the order the places were stored in.
		 */
		public static final String ORDER_BY = "_id ASC";

		/**
		 * data4 (venue id) and data9 (check-in count) are stored but not listed here.
		 */
		public static final String[] projection = {
			"_id",
			"obj_id",
			"data1",
			"data2",
			"data3",
			"data5",
			"data6",
			"data7",
			"data8",
			"data10",
			"data16"
		};

		public static ContentValues getContentValues(GeoExtension.Place place) {
			final ContentValues values = new ContentValues();
			values.put("obj_type", OBJ_TYPE);
			// Because of UNIQUE (obj_type, obj_id), a second place with the same id collides with
			// the first under this obj_type.
			values.put("obj_id", place.id);
			values.put("data1", String.valueOf(place.network));
			// A place without a short name shows its full name in data2.
			values.put("data2", !TextUtils.isEmpty(place.name) ? place.name : place.full_name);
			values.put("data3", place.full_name);
			values.put("data4", place.venue_id);
			// Falls back to the place's photo url; an empty result is stored as null.
			String image = place.image;
			if (TextUtils.isEmpty(image) && place.photo != null) {
				image = place.photo.url;
			}
			values.put("data5", emptyToNull(image));
			values.put("data6", place.longitude);
			values.put("data7", place.latitude);
			// Example: "12.6" becomes "13", " 3 " becomes "3", and "abc" or an empty value becomes
			// null.
			values.put("data8", getWholeNumber(place.distance_from_me));
			// Counts are stored as text because every data column is TEXT.
			values.put("data9", String.valueOf(place.checkinCount));
			values.put("data10", String.valueOf(place.hereNowCount));
			// Without a description, the two address lines are joined with ", ". Example: "1 Main
			// St" and "Floor 2" give "1 Main St, Floor 2". Two empty lines give "", which is
			// stored as null.
			String description = place.description;
			if (TextUtils.isEmpty(description) && place.address != null) {
				final StringBuilder sb = new StringBuilder();
				if (!TextUtils.isEmpty(place.address.getAddress())) {
					sb.append(place.address.getAddress());
				}
				if (!TextUtils.isEmpty(place.address.getAddress2())) {
					if (sb.length() > 0) {
						sb.append(", ");
					}
					sb.append(place.address.getAddress2());
				}
				description = sb.toString();
			}
			values.put("data16", emptyToNull(description));
			values.put("created", System.currentTimeMillis());
			return values;
		}
	}

	/**
	 * People to invite, in generictable: obj_id uid (or e-mail), data1 source account, data3
	 * network, data6 name, data7 username, data8 photo.
	 */
	public static class InviteContactPersons {

		/**
		 * Nested under generictable, so URI_MATCHER resolves it to 12.
		 */
		public static final Uri CONTENT_URI = Uri.withAppendedPath(GenericTable.CONTENT_URI, "invitecontactpersons");

		private static final String OBJ_TYPE = "invite_contact";

		public static final String WHERE_FILTER = "obj_type='" + OBJ_TYPE + "'";

		/**
		 * Every column, as InviteListActivity's loader asks: the list's adapter binds both cursors,
		 * so they must share one column layout.
		 */
		public static final String[] projection = null;

		public static ContentValues getContentValues(ContactRecord contact) {
			final ContentValues values = new ContentValues();
			values.put("obj_type", OBJ_TYPE);
			// The uid is the row's identity under this obj_type; a second contact with the same
			// uid collides with the first.
			values.put("obj_id", contact.uid);
			values.put("data1", contact.source_account);
			values.put("data3", String.valueOf(contact._network));
			// data6 falls back to the username when there is no full name.
			values.put("data6", !TextUtils.isEmpty(contact.fullname) ? contact.fullname : contact.username);
			values.put("data7", contact.username);
			values.put("data8", contact.profileimage);
			values.put("created", System.currentTimeMillis());
			return values;
		}
	}

	/**
	 * Item rows fetched for one screen: reference names the group of rows, inserted is when they
	 * were stored (ms).
	 */
	public static class GenericItems {

		/**
		 * Rows are grouped by reference, and inserted records when each was stored.
		 */
		public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, "genericitems");

		/**
		 * reference is part of the UNIQUE key, so the same item can sit in several screens'
		 * groups.
		 */
		public static final String CREATE_TABLE_QUERY = "CREATE TABLE IF NOT EXISTS genericitems (" + ITEM_COLUMN_DEFINITIONS
				+ ", reference TEXT, inserted INTEGER, UNIQUE (mid, network, reference))";
		public static final String DROP_TABLE_QUERY = "DROP TABLE IF EXISTS genericitems";
	}

	/**
	 * ITEM_COLUMNS plus reference and inserted, in the order of genericitems' CREATE statement. It
	 * must stay below ITEM_COLUMNS, because static initialisers run in textual order.
	 */
	private static final String[] GENERIC_ITEM_COLUMNS = appendColumns(ITEM_COLUMNS, "reference", "inserted");

	public static class WhatsNewItems {

		/**
		 * Nested under genericitems, so URI_MATCHER resolves it to 13.
		 */
		public static final Uri CONTENT_URI = Uri.withAppendedPath(GenericItems.CONTENT_URI, "whatsnewitems");

		/**
		 * The shared array, not a copy.
		 */
		public static final String[] projection = GENERIC_ITEM_COLUMNS;

		/**
		 * The reference under which one stream's or one user's rows are stored.
		 */
		public static String getWhereReference(String id) {
			// Example: id "42" gives "whatsnew_42". The id is concatenated as it is.
			return "whatsnew_" + id;
		}

		public static ContentValues getContentValues(UpdateRecord record, String reference) {
			// Adds reference and the current time as inserted to the full item row.
			return getGenericItemContentValues(record, reference);
		}

		/**
		 * getItemUpdateRecord reads item columns by name, so the extra reference and inserted
		 * columns are ignored.
		 */
		public static UpdateRecord getUpdateRecord(Cursor cursor) {
			return getItemUpdateRecord(cursor);
		}
	}

	public static class PopularPhotoItems {

		/**
		 * Nested under genericitems, so URI_MATCHER resolves it to 13.
		 */
		public static final Uri CONTENT_URI = Uri.withAppendedPath(GenericItems.CONTENT_URI, "popularphotoitems");

		public static final String[] projection = GENERIC_ITEM_COLUMNS;

		public static ContentValues getContentValues(UpdateRecord record, String reference) {
			return getGenericItemContentValues(record, reference);
		}

		public static UpdateRecord getUpdateRecord(Cursor cursor) {
			return getItemUpdateRecord(cursor);
		}
	}

	/**
	 * Rows of a user's albums and of an album's photos, for MatrixCursors only.
	 */
	public static class Albums {

		/**
		 * Its order must match getAlbumContentValues slot for slot.
		 */
		public static final String[] album_projection = {
			"_id",
			"album_id",
			"network",
			"ident",
			"title",
			"size",
			"image",
			"disp_img",
			"created",
			"updated",
			"commands"
		};

		/**
		 * Its order must match getPhotoContentValues slot for slot.
		 */
		public static final String[] photo_projection = {
			"_id",
			"photo_id",
			"network",
			"ident",
			"source",
			"title",
			"desc",
			"created",
			"favorite",
			"like_count",
			"share_url",
			"commands",
			"disp_img",
			"image",
			"med_img",
			"lrg_img"
		};

		/**
		 * A row in album_projection order; image is the cover's PhotoInfo JSON.
		 */
		public static Object[] getAlbumContentValues(AlbumExtension album) {
			// Empty commands are dropped. No commands (or an empty array) gives null, while a list
			// of only empty strings gives "[]".
			String commands = null;
			if (album.commands != null && album.commands.length > 0) {
				final JSONArray list = new JSONArray();
				for (String command : album.commands) {
					if (!TextUtils.isEmpty(command)) {
						list.put(command);
					}
				}
				commands = list.toString();
			}
			return new Object[] {
				Long.valueOf(nextRowId()),
				album.album_id,
				Integer.valueOf(album.network),
				album.identifier,
				album.name,
				Integer.valueOf(album.size),
				getPhotoInfoJSON(album.image),
				album.getImageUri(),
				Long.valueOf(album.created),
				Long.valueOf(album.updated),
				commands
			};
		}

		/**
		 * A row in photo_projection order. image, med_img and lrg_img are PhotoInfo JSON, each
		 * falling back to the nearest size the picture has.
		 */
		public static Object[] getPhotoContentValues(PictureExtension picture) {
			// Each size tries its own field first and then the nearest other size. Example: a
			// picture with only large_url gets that same photo for image, medium and large.
			final AttachmentExtension.PhotoInfo image = firstPhoto(picture.image, picture.medium_url, picture.large_url);
			final AttachmentExtension.PhotoInfo medium = firstPhoto(picture.medium_url, picture.image, picture.large_url);
			final AttachmentExtension.PhotoInfo large = firstPhoto(picture.large_url, picture.medium_url, picture.image);
			// disp_img is the plain url of the medium choice, while image, med_img and lrg_img
			// hold whole PhotoInfo JSON.
			return new Object[] {
				Long.valueOf(nextRowId()),
				picture.picture_id,
				Integer.valueOf(picture.network),
				picture.identifier,
				picture.source,
				picture.title,
				!TextUtils.isEmpty(picture.description) ? picture.description : picture.description_html,
				Long.valueOf(picture.created),
				Integer.valueOf(picture.favorite ? 1 : 0),
				Integer.valueOf(picture.like_count),
				picture.share_url,
				picture.getCommandsJSON(),
				medium != null ? medium.url : null,
				getPhotoInfoJSON(image),
				getPhotoInfoJSON(medium),
				getPhotoInfoJSON(large)
			};
		}

		/**
		 * The order of the arguments is the order of preference. The result is null when none has
		 * a non-empty url.
		 */
		private static AttachmentExtension.PhotoInfo firstPhoto(AttachmentExtension.PhotoInfo... photos) {
			for (AttachmentExtension.PhotoInfo photo : photos) {
				if (photo != null && !TextUtils.isEmpty(photo.url)) {
					return photo;
				}
			}
			return null;
		}
	}

	/**
	 * Rows of trending topics, for MatrixCursors only: name is the property's text (or its key).
	 */
	public static class AttachmentProperties {

		/**
		 * Its order must match getContentObjectValues slot for slot.
		 */
		public static final String[] projection = {
			"_id",
			"name",
			"key",
			"url"
		};

		public static Object[] getContentObjectValues(AttachmentProperty property) {
			return new Object[] {
				Long.valueOf(nextRowId()),
				!TextUtils.isEmpty(property.text) ? property.text : property.key,
				property.key,
				property.url
			};
		}
	}

	/**
	 * Copies of the lock screen's items, one table per snapshot, with the items table's columns.
	 */
	public static class ItemsSnapshot {

		/**
		 * No URI_MATCHER entry has this path without a snapshot id.
		 */
		private static final Uri BASE_CONTENT_URI = Uri.withAppendedPath(BASE_URI, "items_snapshot");

		/**
		 * An empty id returns the base Uri itself; any other id becomes one appended path segment.
		 */
		public static Uri getContentURI(String snapshotId) {
			if (TextUtils.isEmpty(snapshotId)) {
				return BASE_CONTENT_URI;
			}
			return Uri.withAppendedPath(BASE_CONTENT_URI, snapshotId);
		}

		/**
		 * "items_snapshot_" plus the id, keeping only letters, digits and underscores of it. Null
		 * for an empty id.
		 */
		public static String getTableName(String snapshotId) {
			// Example: "ab-12" gives "items_snapshot_ab12". Ids that differ only in dropped
			// characters, such as "a-b" and "ab", name the same table. An id made only of dropped
			// characters gives "items_snapshot_".
			if (TextUtils.isEmpty(snapshotId)) {
				return null;
			}
			final StringBuilder sb = new StringBuilder("items_snapshot_");
			for (int i = 0; i < snapshotId.length(); i++) {
				final char c = snapshotId.charAt(i);
				if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_') {
					sb.append(c);
				}
			}
			return sb.toString();
		}

		public static String getCreateTableQuery(String snapshotId) {
			// The table gets the items column definitions in the same order, which
			// getPopulateTableQuery's SELECT * relies on.
			return "CREATE TABLE IF NOT EXISTS " + getTableName(snapshotId) + " (" + ITEM_COLUMN_DEFINITIONS + ")";
		}

		/**
		 * Copies the newest limit items matching where, _id included.
		 */
		public static String getPopulateTableQuery(String snapshotId, String where, int limit) {
			// SELECT * copies by position, so _id values are kept and the snapshot matches items
			// column for column. Example: where "is_new=1" and limit 50 give "INSERT INTO
			// items_snapshot_x SELECT * FROM items WHERE (is_new=1) ORDER BY created DESC LIMIT
			// 50".
			final StringBuilder sb = new StringBuilder();
			sb.append("INSERT INTO ").append(getTableName(snapshotId));
			sb.append(" SELECT * FROM items");
			if (!TextUtils.isEmpty(where)) {
				// where goes into the SQL as it is, inside parentheses, so an OR in it cannot
				// escape the WHERE.
				sb.append(" WHERE (").append(where).append(')');
			}
			sb.append(" ORDER BY created DESC");
			// A limit of 0 or less copies every matching row.
			if (limit > 0) {
				sb.append(" LIMIT ").append(limit);
			}
			return sb.toString();
		}
	}

	// ------------------------------------------------------------------------------------------
	// Helpers
	// ------------------------------------------------------------------------------------------

	private static long sRowId = 0;

	/**
	 * Row ids for MatrixCursor rows, unique within the process.
	 */
	private static synchronized long nextRowId() {
		// Increments before returning, so the first id is 1. One counter serves every MatrixCursor
		// builder in this class, so ids keep growing across lists and are never reused in a run.
		return ++sRowId;
	}

	/**
	 * Pairs names and types by index. Example: ("_id", "mid") with their types gives "_id INTEGER
	 * PRIMARY KEY AUTOINCREMENT, mid TEXT". A shorter types array throws
	 * ArrayIndexOutOfBoundsException; extra types are ignored.
	 */
	private static String buildColumnDefinitions(String[] names, String[] types) {
		final StringBuilder sb = new StringBuilder();
		for (int i = 0; i < names.length; i++) {
			if (i > 0) {
				sb.append(", ");
			}
			sb.append(names[i]).append(' ').append(types[i]);
		}
		return sb.toString();
	}

	private static String[] appendColumns(String[] columns, String... more) {
		// Returns a new array; the source array is not changed.
		final String[] all = new String[columns.length + more.length];
		System.arraycopy(columns, 0, all, 0, columns.length);
		System.arraycopy(more, 0, all, columns.length, more.length);
		return all;
	}

	private static String joinClauses(List<String> clauses) {
		if (clauses.isEmpty()) {
			// "1=1" lets callers always pass the result as a WHERE clause, even with no
			// conditions.
			return "1=1";
		}
		final StringBuilder sb = new StringBuilder();
		for (String clause : clauses) {
			if (sb.length() > 0) {
				sb.append(" AND ");
			}
			// Each clause is wrapped in parentheses, so an OR inside one clause cannot bind across
			// the AND.
			sb.append('(').append(clause).append(')');
		}
		return sb.toString();
	}

	private static void addAccountsClause(List<String> clauses, List<NetworkAccount> accounts) {
		if (accounts != null && !accounts.isEmpty()) {
			// A TreeSet drops duplicate networks and sorts them. Example: accounts on networks 5,
			// 3 and 5 give network IN ('3','5'). If every account is null, no clause is added.
			final Set<Integer> networks = new TreeSet<Integer>();
			for (NetworkAccount account : accounts) {
				if (account != null) {
					networks.add(Integer.valueOf(account.getNetwork()));
				}
			}
			if (!networks.isEmpty()) {
				final StringBuilder sb = new StringBuilder();
				for (Integer network : networks) {
					if (sb.length() > 0) {
						sb.append(',');
					}
					// The numbers are quoted to compare as text, because network is a TEXT column.
					sb.append('\'').append(network.intValue()).append('\'');
				}
				clauses.add("network IN (" + sb.toString() + ")");
			}
		}
	}

	private static void addSinceClause(List<String> clauses, long since) {
		if (since > 0) {
			// A strict comparison in milliseconds: a row created exactly at since is left out.
			clauses.add("created > " + since);
		}
	}

	private static String getString(Cursor cursor, String column) {
		final int idx = cursor.getColumnIndex(column);
		// A missing column and an SQL NULL both give null; hasColumn is the way to tell them
		// apart.
		if (idx == -1 || cursor.isNull(idx)) {
			return null;
		}
		return cursor.getString(idx);
	}

	private static int getInt(Cursor cursor, String column, int defaultValue) {
		final int idx = cursor.getColumnIndex(column);
		// A missing column and an SQL NULL both return defaultValue.
		if (idx == -1 || cursor.isNull(idx)) {
			return defaultValue;
		}
		return cursor.getInt(idx);
	}

	private static long getLong(Cursor cursor, String column, long defaultValue) {
		final int idx = cursor.getColumnIndex(column);
		if (idx == -1 || cursor.isNull(idx)) {
			return defaultValue;
		}
		return cursor.getLong(idx);
	}

	private static boolean hasColumn(Cursor cursor, String column) {
		// Lets readers treat a projection without a column differently from a column that holds
		// NULL.
		return cursor.getColumnIndex(column) != -1;
	}

	private static String emptyToNull(String value) {
		return TextUtils.isEmpty(value) ? null : value;
	}

	/**
	 * The value as a whole number in text, or null when it is not a number.
	 */
	private static String getWholeNumber(String value) {
		if (TextUtils.isEmpty(value)) {
			return null;
		}
		try {
			// Math.round on a double returns a long, so the text carries no decimal point.
			return String.valueOf(Math.round(Double.parseDouble(value.trim())));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static String getPhotoInfoJSON(AttachmentExtension.PhotoInfo photo) {
		if (photo == null) {
			return null;
		}
		try {
			// Serialisation failures give null, and so does a null photo.
			return photo.getObjectAsJson();
		} catch (Exception e) {
			return null;
		}
	}

	private static void putValue(ContentValues values, String column, Object value) {
		// A null value becomes putNull. Types without an overload are stored as their toString().
		if (value == null) {
			values.putNull(column);
		} else if (value instanceof String) {
			values.put(column, (String) value);
		} else if (value instanceof Integer) {
			values.put(column, (Integer) value);
		} else if (value instanceof Long) {
			values.put(column, (Long) value);
		} else if (value instanceof Float) {
			values.put(column, (Float) value);
		} else if (value instanceof Double) {
			values.put(column, (Double) value);
		} else if (value instanceof Boolean) {
			values.put(column, (Boolean) value);
		} else if (value instanceof Short) {
			values.put(column, (Short) value);
		} else if (value instanceof Byte) {
			values.put(column, (Byte) value);
		} else {
			values.put(column, value.toString());
		}
	}

	/**
	 * Skips null users and users without a display name. Returns null when no name remains.
	 */
	private static String joinDisplayNames(List<UpdateUser> users) {
		if (users == null || users.isEmpty()) {
			return null;
		}
		final StringBuilder sb = new StringBuilder();
		for (UpdateUser user : users) {
			if (user != null && !TextUtils.isEmpty(user.getDisplayName())) {
				if (sb.length() > 0) {
					sb.append(", ");
				}
				sb.append(user.getDisplayName());
			}
		}
		return sb.length() > 0 ? sb.toString() : null;
	}

	private static ContentValues getGenericItemContentValues(UpdateRecord record, String reference) {
		final ContentValues values = getItemContentValues(record);
		values.put("reference", reference);
		// inserted is the time of conversion, which the caller treats as the storage time.
		values.put("inserted", System.currentTimeMillis());
		return values;
	}

	/**
	 * Bits of filter_type: 1 photo, 2 check-in, 4 link, 8 playable video, 16 video the phone
	 * cannot play, 32 audio, 64 application ad, 128 none of these (a plain status).
	 */
	private static int getFilterType(UpdateRecord record) {
		// Every matching extension ORs in its bit. Example: a picture plus a check-in gives 3; a
		// video whose preview media is not a video gives 16 alone.
		int filter = 0;
		if (ItemContentType.AD.toString().equalsIgnoreCase(record.getContentType())
				|| String.valueOf(NETWORK_APPLICATION_AD).equals(record.getNetworkString())) {
			filter |= FILTER_APPLICATION_AD;
		}
		final Attachment attachment = record.getAttachment();
		if (attachment != null && attachment.getExtenstions() != null) {
			for (AttachmentExtension ext : attachment.getExtenstions()) {
				if (ext instanceof PictureExtension || ext instanceof AlbumExtension) {
					filter |= FILTER_PHOTO;
				} else if (ext instanceof GeoExtension) {
					filter |= FILTER_CHECKIN;
				} else if (ext instanceof VideoExtension) {
					// playable when the preview media resolves to a video url
					record.getPreviewMedia();
					// Tested only after record.getPreviewMedia() has run, because the video
					// decision comes from the preview media type.
					if (UpdateRecord.MEDIA_TYPE_VIDEO.equals(record.getPreviewMediaType())) {
						filter |= FILTER_VIDEO;
					} else {
						filter |= FILTER_MOBILE_INCOMPATIBLE;
					}
				} else if (ext instanceof AudioExtension) {
					filter |= FILTER_AUDIO;
				} else if (ext instanceof ApplicationAdExtension) {
					filter |= FILTER_APPLICATION_AD;
				} else if (ext instanceof LinkExtension) {
					filter |= FILTER_LINK;
				} else if (ext != null && ext.image != null && !TextUtils.isEmpty(ext.image.url)) {
					filter |= FILTER_LINK;
				}
			}
		}
		if (filter == 0) {
			filter = FILTER_STATUS;
		}
		return filter;
	}

	private static void putPhoto(ContentValues values, String column, AttachmentExtension.PhotoInfo photo) {
		// Writes the url and its size to column, column_height and column_width. Without a url all
		// three become null, so stale sizes are never left next to a missing image.
		if (photo != null && !TextUtils.isEmpty(photo.url)) {
			values.put(column, photo.url);
			values.put(column + "_height", photo.height);
			values.put(column + "_width", photo.width);
		} else {
			values.putNull(column);
			values.putNull(column + "_height");
			values.putNull(column + "_width");
		}
	}

	private static ContentValues getItemContentValues(UpdateRecord record) {
		final ContentValues values = new ContentValues();

		// mid is the record's key; together with network it identifies the row.
		values.put("mid", record.getKey());
		SourceApplication source = null;
		if (record.getSourceApplication() != null && !record.getSourceApplication().isEmpty()) {
			source = record.getSourceApplication().get(0);
		}
		// Only the first source application's uid is kept; getItemUpdateRecord gives it back to
		// the first source it rebuilds.
		values.put("src_user", source != null ? source.getUid() : null);
		values.put("network", record.getNetworkString());
		// network_type holds the stream string that generateWhere(streams) matches against.
		values.put("network_type", record.getNetworkStream());
		values.put("type", record.getContentType());

		final UpdateUser from = record.getSrcUser();
		if (from != null) {
			values.put("from_uid", from.getUid());
			values.put("from_name", from.getDisplayName());
			values.put("from_username", from.getUsername());
			values.put("from_type", from.getType());
			values.put("profile_pic_url", emptyToNull(from.getDisplayPicUrl()));
			try {
				// The whole sender is also kept as JSON. getItemUpdateRecord prefers it over the
				// separate from_ columns.
				values.put("from_user", from.getJsonObject().toString());
			} catch (Exception e) {
				values.putNull("from_user");
			}
		} else {
			// Explicit nulls keep a key for every column, which getContentObjectValues relies on.
			values.putNull("from_uid");
			values.putNull("from_name");
			values.putNull("from_username");
			values.putNull("from_type");
			values.putNull("profile_pic_url");
			values.putNull("from_user");
		}

		values.put("is_new", record.isNew() ? 1 : 0);
		// isFavorite() returns a Boolean, unwrapped here.
		values.put("is_favorite", record.isFavorite().booleanValue() ? 1 : 0);

		values.put("topic_text", record.getPreviewTopic());
		values.put("stream_text", record.getPreviewStatus());
		values.put("topic", record.getTopic());
		values.put("summary", record.getSummary());
		values.put("summary_html", record.getSummaryHtml());
		values.put("body", record.getBody());
		values.put("body_html", record.getBodyHtml());

		String to_name = null;
		if (record.getToUsers() != null && !record.getToUsers().isEmpty() && record.getToUsers().get(0) != null) {
			// Only the first recipient's name is stored; an empty name becomes null.
			to_name = emptyToNull(record.getToUsers().get(0).getDisplayName());
		}
		values.put("to_name", to_name);
		values.put("with_names", joinDisplayNames(record.getWithUsers()));

		UpdateUser forwarder = null;
		// Only the first forwarder is kept in the forwarded_ columns; the full list goes to
		// forwardeds as JSON.
		if (record.getForwardeds() != null && !record.getForwardeds().isEmpty()) {
			final Forwarded forwarded = record.getForwardeds().get(0);
			if (forwarded != null) {
				forwarder = forwarded.getUser();
			}
		}
		values.put("forwarded_pic_url", forwarder != null ? emptyToNull(forwarder.getDisplayPicUrl()) : null);
		values.put("forwarded_name", forwarder != null ? emptyToNull(forwarder.getDisplayName()) : null);
		values.put("forwarded_username", forwarder != null ? emptyToNull(forwarder.getUsername()) : null);

		values.put("filter_type", getFilterType(record));
		values.put("categories", record.getCategories());

		// attch_img_big is the largest preview; attch1_img the list size of a picture, or the
		// check-in place's photo when there is no preview
		final AttachmentExtension.PhotoInfo big = record.getPreviewPicture();
		// small takes the first picture extension's medium, image or large url, in that order.
		// Without one it takes big, and then the first check-in place's photo. Example: a check-in
		// with a place photo and no preview stores that photo in attch1_img, and attch_img_big
		// stays null.
		AttachmentExtension.PhotoInfo small = null;
		String location = null;
		if (record.getAttachment() != null && record.getAttachment().getExtenstions() != null) {
			for (AttachmentExtension ext : record.getAttachment().getExtenstions()) {
				if (small == null && ext instanceof PictureExtension) {
					final PictureExtension picture = (PictureExtension) ext;
					if (picture.medium_url != null && !TextUtils.isEmpty(picture.medium_url.url)) {
						small = picture.medium_url;
					} else if (picture.image != null && !TextUtils.isEmpty(picture.image.url)) {
						small = picture.image;
					} else if (picture.large_url != null && !TextUtils.isEmpty(picture.large_url.url)) {
						small = picture.large_url;
					}
				} else if (location == null && ext instanceof GeoExtension) {
					final GeoExtension geo = (GeoExtension) ext;
					if (geo.place != null) {
						// The first check-in gives the location text: the place name, then its
						// full name, then the extension's display text.
						location = !TextUtils.isEmpty(geo.place.name) ? geo.place.name : geo.place.full_name;
					}
					if (TextUtils.isEmpty(location)) {
						location = geo.display;
					}
				}
			}
		}
		if (small == null) {
			small = big;
		}
		if (small == null && record.getAttachment() != null && record.getAttachment().getExtenstions() != null) {
			for (AttachmentExtension ext : record.getAttachment().getExtenstions()) {
				if (ext instanceof GeoExtension && ((GeoExtension) ext).place != null && ((GeoExtension) ext).place.photo != null
						&& !TextUtils.isEmpty(((GeoExtension) ext).place.photo.url)) {
					small = ((GeoExtension) ext).place.photo;
					break;
				}
			}
		}
		putPhoto(values, "attch1_img", small);
		putPhoto(values, "attch_img_big", big);
		// loc_info is null when there is no check-in or its text is empty.
		values.put("loc_info", emptyToNull(location));

		final Notification notification = record.getNotification();
		if (notification != null) {
			values.put("notify_url", notification.getUrl());
			values.put("notify_id", notification.getId());
			values.put("notify_cursor", notification.getCursor());
			// The notification type is stored as its toString(); getItemUpdateRecord reads it back
			// through NotifyType.fromName.
			values.put("notify_type", notification.getType() != null ? notification.getType().toString() : null);
		} else {
			values.putNull("notify_url");
			values.putNull("notify_id");
			values.putNull("notify_cursor");
			values.putNull("notify_type");
		}

		// Stored in milliseconds, like the since value that generateWhere compares against it.
		values.put("created", record.getCreatedTs());
		// without a modified time the created time stands in, so mentions still sort
		values.put("modified", record.getModifiedTs() > 0 ? record.getModifiedTs() : record.getCreatedTs());
		// Counts are stored as they are, so a negative (unknown) count is written too. Readers
		// skip negative like counts.
		values.put("like_count", record.getLikeCount());
		values.put("comment_count", record.getCommentCount());
		values.put("fwd_count", record.getForwardedCount());

		String attachmentJSON = null;
		if (record.getAttachment() != null) {
			try {
				// An attachment that fails to serialise leaves the column null.
				attachmentJSON = record.getAttachment().getJsonObject().toString();
			} catch (Exception e) {
			}
		}
		values.put("attachment", attachmentJSON);

		values.put("cursor", record.getCursor());
		values.put("thread_id", record.getThreadId());
		values.put("item_reference", record.getReference());
		values.put("reference_url", record.getReferenceUrl());

		// json is reset before each field, so a failed serialisation stores null instead of the
		// previous field's JSON.
		String json = null;
		try {
			json = record.getSourceApplicationJSON();
		} catch (Exception e) {
		}
		values.put("src_apps", json);
		json = null;
		try {
			json = record.getToUsersJSON();
		} catch (Exception e) {
		}
		values.put("to_users", json);
		json = null;
		try {
			json = record.getWithUsersJSON();
		} catch (Exception e) {
		}
		values.put("with_users", json);
		json = null;
		try {
			json = record.getForwardedsJSON();
		} catch (Exception e) {
		}
		values.put("forwardeds", json);
		// commands is written without a try, unlike the other JSON fields.
		values.put("commands", record.getCommandsJSON());
		json = null;
		try {
			json = record.getExtractedUrlsJSON();
		} catch (Exception e) {
		}
		values.put("extracted_urls", json);
		json = null;
		try {
			json = record.getCommentsJSON();
		} catch (Exception e) {
		}
		values.put("comments", json);
		json = null;
		if (record.getInReplyTo() != null) {
			try {
				json = record.getInReplyTo().getJsonObject().toString();
			} catch (Exception e) {
			}
		}
		values.put("in_reply_to", json);

		return values;
	}

	/**
	 * is_favorite is always written. Counts are written only when 0 or more, modified only when
	 * positive, and the cursor only when non-empty. Example: like -1 and comments 4 give
	 * {is_favorite, comment_count=4}, so the stored like_count stays.
	 */
	private static ContentValues getItemUpdateContentValues(UpdateRecord record) {
		final ContentValues values = new ContentValues();
		values.put("is_favorite", record.isFavorite().booleanValue() ? 1 : 0);
		if (record.getLikeCount() >= 0) {
			values.put("like_count", record.getLikeCount());
		}
		if (record.getCommentCount() >= 0) {
			values.put("comment_count", record.getCommentCount());
		}
		if (record.getForwardedCount() >= 0) {
			values.put("fwd_count", record.getForwardedCount());
		}
		if (record.getModifiedTs() > 0) {
			values.put("modified", record.getModifiedTs());
		}
		if (!TextUtils.isEmpty(record.getCursor())) {
			values.put("cursor", record.getCursor());
		}
		return values;
	}

	private static UpdateRecord getItemUpdateRecord(Cursor cursor) {
		// Starts from an empty record; each field below is set only from a column that is present.
		final UpdateRecord record = new UpdateRecord(0);

		final String mid = getString(cursor, "mid");
		if (mid != null) {
			record.setKey(mid);
		}
		final String type = getString(cursor, "type");
		if (type != null) {
			record.setContentType(type);
		}
		// Set even when the column is missing, in which case it is null.
		record.setNetworkStream(getString(cursor, "network_type"));

		// sources: the stored list, or else one per network of the network column
		final String sources = getString(cursor, "src_apps");
		// A stored list wins. Only when it is missing or fails to parse are sources rebuilt from
		// the network column.
		if (!TextUtils.isEmpty(sources)) {
			try {
				record.setSourceApplicationFromJSON(sources);
			} catch (Exception e) {
			}
		}
		if (record.getSourceApplication() == null) {
			final String network = getString(cursor, "network");
			if (!TextUtils.isEmpty(network)) {
				// network can hold several numbers joined by commas. Example: "3,5" gives two
				// sources, and only the first gets the src_user uid. Entries that are not numbers
				// are skipped.
				final String[] networks = TextUtils.split(network, ",");
				for (int i = 0; i < networks.length; i++) {
					try {
						final SourceApplication source = new SourceApplication(Byte.parseByte(networks[i].trim()));
						if (i == 0) {
							source.setUid(getString(cursor, "src_user"));
						}
						record.addSourceApplication(source);
					} catch (NumberFormatException e) {
					}
				}
			}
		}

		// the sender: the stored user, or else one built from the from_ columns
		UpdateUser from = null;
		final String fromJSON = getString(cursor, "from_user");
		// A stored sender JSON wins; if it is missing or fails to parse, a sender is built from
		// the from_ columns.
		if (!TextUtils.isEmpty(fromJSON)) {
			try {
				from = UpdateUser.getUser(fromJSON);
			} catch (Exception e) {
			}
		}
		if (from == null) {
			final String uid = getString(cursor, "from_uid");
			final String name = getString(cursor, "from_name");
			final String username = getString(cursor, "from_username");
			// A sender is built only when at least one of uid, name or username is present;
			// otherwise the record keeps a null sender.
			if (uid != null || name != null || username != null) {
				from = new UpdateUser();
				from.setUid(uid);
				if (record.getSourceApplication() != null && !record.getSourceApplication().isEmpty()) {
					// The sender's network comes from the first source, because the from_ columns
					// carry no network.
					from.setNetwork(record.getSourceApplication().get(0).getNetwork());
				}
				from.setUsername(username);
				from.setDisplayName(name);
				from.setDisplayPicUrl(getString(cursor, "profile_pic_url"));
				from.setType((byte) getInt(cursor, "from_type", 0));
			}
		}
		// setSrcUser resets the read state, so is_new is applied after it
		record.setSrcUser(from);
		// is_new is applied only when the column is present and not NULL; otherwise the state
		// setSrcUser left stays.
		final int isNew = cursor.getColumnIndex("is_new");
		if (isNew != -1 && !cursor.isNull(isNew)) {
			if (cursor.getInt(isNew) != 0) {
				record.markAsNew();
			} else {
				record.markRead();
			}
		}
		if (hasColumn(cursor, "is_favorite")) {
			record.setFavorite(Boolean.valueOf(getInt(cursor, "is_favorite", 0) != 0));
		}

		// A present but NULL created or modified reads as -1; a missing column leaves the record's
		// value untouched.
		if (hasColumn(cursor, "created")) {
			record.setCreatedTs(getLong(cursor, "created", -1));
		}
		if (hasColumn(cursor, "modified")) {
			record.setModifiedTs(getLong(cursor, "modified", -1));
		}

		// texts: the raw columns, or the display columns when the cursor has no raw ones
		if (hasColumn(cursor, "topic")) {
			record.setTopic(getString(cursor, "topic"));
		} else {
			record.setTopic(getString(cursor, "topic_text"));
		}
		if (hasColumn(cursor, "summary") || hasColumn(cursor, "summary_html") || hasColumn(cursor, "body") || hasColumn(cursor, "body_html")) {
			record.setSummary(getString(cursor, "summary"));
			record.setSummaryHtml(getString(cursor, "summary_html"));
			record.setBody(getString(cursor, "body"));
			record.setBodyHtml(getString(cursor, "body_html"));
		} else {
			record.setSummary(getString(cursor, "stream_text"));
		}

		// like_count is applied only when it is 0 or more. comment_count and fwd_count are applied
		// whenever their column exists, as -1 when it is NULL.
		final int likes = getInt(cursor, "like_count", -1);
		if (likes >= 0) {
			record.setLikeCount(likes);
		}
		if (hasColumn(cursor, "comment_count")) {
			record.setCommentCount(getInt(cursor, "comment_count", -1));
		}
		if (hasColumn(cursor, "fwd_count")) {
			record.setForwardedCount(getInt(cursor, "fwd_count", -1));
		}
		if (hasColumn(cursor, "categories")) {
			// A present but NULL categories reads as UpdateRecord.CATEGORY_UNKNOWN.
			record.setCategories(getInt(cursor, "categories", UpdateRecord.CATEGORY_UNKNOWN));
		}

		record.setCursor(getString(cursor, "cursor"));
		record.setThreadId(getString(cursor, "thread_id"));
		record.setReference(getString(cursor, "item_reference"));
		record.setReferenceUrl(getString(cursor, "reference_url"));

		final String attachment = getString(cursor, "attachment");
		if (!TextUtils.isEmpty(attachment)) {
			try {
				// A malformed attachment is dropped, and the preview fallback below takes over.
				record.setAttachment(Attachment.getAttachment(attachment));
			} catch (Exception e) {
			}
		}
		if (record.getAttachment() == null) {
			// a row without its attachment still shows its preview picture
			String image = getString(cursor, "attch_img_big");
			String prefix = "attch_img_big";
			if (TextUtils.isEmpty(image)) {
				image = getString(cursor, "attch1_img");
				prefix = "attch1_img";
			}
			if (!TextUtils.isEmpty(image)) {
				record.setPreviewPicture(new AttachmentExtension.PhotoInfo(image,
						getInt(cursor, prefix + "_width", -1), getInt(cursor, prefix + "_height", -1)));
			}
		}

		// Each JSON list is parsed in its own try, so one malformed column loses only that field.
		try {
			record.setToUsersFromJSON(getString(cursor, "to_users"));
		} catch (Exception e) {
		}
		try {
			record.setWithUsersFromJSON(getString(cursor, "with_users"));
		} catch (Exception e) {
		}
		try {
			record.setForwardsFromJSON(getString(cursor, "forwardeds"));
		} catch (Exception e) {
		}
		try {
			record.setCommandsFromJSON(getString(cursor, "commands"));
		} catch (Exception e) {
		}
		try {
			record.setExtractedUrlsFromJSON(getString(cursor, "extracted_urls"));
		} catch (Exception e) {
		}
		try {
			record.setCommentsFromJSON(getString(cursor, "comments"));
		} catch (Exception e) {
		}
		final String inReplyTo = getString(cursor, "in_reply_to");
		// The reply reference is parsed only when the column holds text.
		if (!TextUtils.isEmpty(inReplyTo)) {
			try {
				record.setInReplyTo(InReplyTo.getInReplyTo(inReplyTo));
			} catch (Exception e) {
			}
		}

		final String notifyUrl = getString(cursor, "notify_url");
		final String notifyId = getString(cursor, "notify_id");
		final String notifyCursor = getString(cursor, "notify_cursor");
		final String notifyType = getString(cursor, "notify_type");
		// A notification is rebuilt when any of its four columns is non-null. notify_id is read as
		// text whatever type it was stored with.
		if (notifyUrl != null || notifyId != null || notifyCursor != null || notifyType != null) {
			record.setNotification(new Notification(notifyUrl, notifyId, notifyCursor,
					notifyType != null ? Notification.NotifyType.fromName(notifyType) : null));
		}

		return record;
	}
}
