/*
 * Supplies drop-down suggestions for an auto-complete field from the app's AutoComplete
 * content-provider table. Filtering calls runQueryOnBackgroundThread, which uses a
 * FilterQueryProvider if one is set and otherwise runs a case-insensitive prefix query on
 * search_field. CursorAdapter then builds rows with newView and bindView, and convertToString
 * gives the text placed in the field when a row is picked.
 */
package com.calbevo.lib.activity.adapters;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calbevo.lib.R;
import com.calbevo.lib.store.DataStoreDefinition;

public class AutoCompleteAdapter extends CursorAdapter {
  private Context context;
  private ContentResolver contentResolver;
  /**
   * When false, runQueryOnBackgroundThread returns null without querying.
   */
  private boolean enabled = true;

  public AutoCompleteAdapter(Context _context, Cursor c, boolean autoquery) {
    super(_context, c, autoquery);
    context = _context;

    contentResolver = context.getContentResolver();
  }

  public void setEnabled(boolean _enabled) {
    enabled = _enabled;
  }

  @Override
  public void bindView(View view, Context context, Cursor cursor) {
    TextView textview = (TextView) view;
    // Reads the second column by position, while newView and convertToString look up the display
    // column by name.
    textview.setText(cursor.getString(1));
  }

  @Override
  public View newView(Context context, Cursor cursor, ViewGroup parent) {
    LayoutInflater inflater = LayoutInflater.from(context);
    TextView textview = (TextView) inflater.inflate(
        R.layout.simple_dropdown_hint, parent, false
    );
    textview.setText(cursor.getString(cursor.getColumnIndex("display")));
    return textview;
  }

  @Override
  public CharSequence convertToString(Cursor cursor) {
    return cursor.getString(cursor.getColumnIndex("display"));
  }

  @Override
  public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
    Cursor cursor = null;

    if (enabled) {
      if (getFilterQueryProvider() != null) {
        cursor = getFilterQueryProvider().runQuery(constraint);
      } else {
        StringBuilder buffer = null;
        String[] args = null;

        if (!TextUtils.isEmpty(constraint)) {
          buffer = new StringBuilder();
          buffer.append("UPPER(");
          buffer.append("search_field");
          buffer.append(") GLOB ?");
          // GLOB is case-sensitive, so both sides are upper-cased: typing "ab" binds "AB*", which
          // matches values starting with ab, Ab or AB.
          args = new String[] { constraint.toString().toUpperCase() + "*" };
        }

        // An empty constraint leaves the selection and arguments null, so every row comes back,
        // sorted by search_field.
        cursor = contentResolver.query(
            DataStoreDefinition.AutoComplete.CONTENT_URI,
            DataStoreDefinition.AutoComplete.projection,
            buffer == null ? null : buffer.toString(), args,
            "search_field"
        );
      }
    }
    return cursor;
  }
}
