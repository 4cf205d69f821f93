package com.calbevo.lib.activity.adapters;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.support.v4.content.CursorLoader;
import android.util.Log;

/**
 * A CursorLoader whose query may name a table that is gone (a lock screen snapshot removed by the
 * cleanup or never built): the failed query gives a null cursor instead of an exception.
 */
public class ErrorHandlingCursorLoader extends CursorLoader {
	private static final String TAG = ErrorHandlingCursorLoader.class.getSimpleName();

	public ErrorHandlingCursorLoader(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		super(context, uri, projection, selection, selectionArgs, sortOrder);
	}

	@Override
	public Cursor loadInBackground() {
		try {
			return super.loadInBackground();
		} catch (SQLiteException e) {
			Log.w(TAG, "Query failed for " + getUri() + ": " + e.getMessage());
			return null;
		}
	}
}
