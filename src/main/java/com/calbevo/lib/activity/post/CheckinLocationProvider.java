/*
 * Exposes an in-memory, process-wide list of check-in places through the ContentProvider query
 * interface, while insert, update and delete throw. Static methods fill and clear the shared list.
 * Both query overloads build a MatrixCursor shaped by the CheckinLocations projection and pass
 * each stored place to addRow. addLocations announces a change on the CheckinLocations URI through
 * the context captured in onCreate, so the provider must be created before that method is called.
 */
package com.calbevo.lib.activity.post;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.calbevo.lib.store.DataStoreDefinition;
import com.calbevo.lib.vo.item.ext.GeoExtension;

import java.util.ArrayList;
import java.util.List;

public class CheckinLocationProvider extends ContentProvider {
	
	/**
	 * Set only in onCreate; addLocations dereferences it, so it needs the provider to exist.
	 */
	private static Context context = null;
	private static List<GeoExtension.Place> location_list = new ArrayList<GeoExtension.Place>();

	@Override
	public boolean onCreate() {
		context = getContext();
		return true;
	}
	public static boolean isEmpty() {
		return location_list != null ? location_list.isEmpty() : true;
	}
	public static void addLocation(GeoExtension.Place p) {
		addLocation(p, -1);
	}
	/**
	 * A negative pos appends, and any other value inserts there, shifting later entries. With two
	 * stored places, pos 0 puts p in front. A pos larger than the list size makes ArrayList throw
	 * IndexOutOfBoundsException. A null place is ignored.
	 */
	public static void addLocation(GeoExtension.Place p, int pos) {
		if ( p != null ) {
			if ( pos < 0 ) {
				location_list.add(p);
			} else {
				location_list.add(pos, p);
			}
		}
	}
	/**
	 * Unlike addLocation, this notifies observers of the CheckinLocations URI so that open cursors
	 * can reload.
	 */
	public static void addLocations(List<GeoExtension.Place> locs) {
		if ( locs != null ) {
			for ( GeoExtension.Place p : locs ) {
				location_list.add(p);
			}
			context.getContentResolver().notifyChange(DataStoreDefinition.CheckinLocations.CONTENT_URI, null);
		}
	}
	public static void clear() {
		location_list.clear();
	}
	@Override
	public int delete(Uri url, String where, String[] whereArgs) {
		throw new UnsupportedOperationException("delete not supported");
	}
	@Override
	public String getType(Uri uri) {
		// no specific MIME type
		return "";
	}
	@Override
	public Uri insert(Uri url, ContentValues initialValues) {
		throw new UnsupportedOperationException("insert not supported");
	}
	@Override
	public Cursor query(Uri uri, String[] projectionIn, String selection, String[] selectionArgs, String sort) {
		MatrixCursor cursor = new MatrixCursor(DataStoreDefinition.CheckinLocations.projection);
		for ( GeoExtension.Place p : location_list ) {
			addRow(cursor, p);
		}
		return cursor;
	}
	@Override
	public int update(Uri url, ContentValues values, String where, String[] whereArgs) {
		throw new UnsupportedOperationException("update not supported");
	}
	/**
	 * Takes a database-style argument list and ignores all of it, building the same cursor as the
	 * provider query.
	 */
	public static Cursor query(Uri uri, String[] columns, String where, String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
		MatrixCursor cursor = new MatrixCursor(DataStoreDefinition.CheckinLocations.projection);
		for ( GeoExtension.Place p : location_list ) {
			addRow(cursor, p);
		}
		return cursor;
	}
	private static void addRow(MatrixCursor cursor, GeoExtension.Place p) {
	}
}
