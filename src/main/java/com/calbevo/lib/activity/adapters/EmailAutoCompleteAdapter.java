/*
 * Offers email addresses from the device contacts as auto-complete suggestions.
 * runQueryOnBackgroundThread uses a set FilterQueryProvider, or else queries the contacts email
 * table for addresses beginning with the typed text, ignoring case. newView, bindView and
 * convertToString all show the DATA1 column, which for email rows holds the address.
 */
package com.calbevo.lib.activity.adapters;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calbevo.lib.R;

public class EmailAutoCompleteAdapter extends CursorAdapter {
  /**
   * The Phone constants name the shared contacts data-table columns, so they also apply to rows
   * from Email.CONTENT_URI; _ID supplies the id column that CursorAdapter requires.
   */
  public static final String[] projection = {
      Phone._ID,
      Phone.DATA4,
      Phone.DATA1
  };
  private static String order_by = Email.DATA1 + " ASC";
  private Context context;
  private ContentResolver contentResolver;
  /**
   * Set to false to make filtering return null without querying the contacts provider.
   */
  private boolean enabled = true;

  public EmailAutoCompleteAdapter(Context _context, Cursor c, boolean autoquery) {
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
    textview.setText(cursor.getString(cursor.getColumnIndex(Phone.DATA1)));
  }

  @Override
  public View newView(Context context, Cursor cursor, ViewGroup parent) {
    LayoutInflater inflater = LayoutInflater.from(context);
    TextView textview = (TextView) inflater.inflate(
        R.layout.simple_dropdown_hint, parent, false
    );
    textview.setText(cursor.getString(cursor.getColumnIndex(Phone.DATA1)));
    return textview;
  }

  @Override
  public CharSequence convertToString(Cursor cursor) {
    // Returns the address that the auto-complete field inserts when a suggestion is chosen.
    return cursor.getString(cursor.getColumnIndex(Phone.DATA1));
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
          buffer.append(Email.DATA1);
          buffer.append(") GLOB ?");
          // Example: typing "jo" binds "JO*", so UPPER(data1) GLOB matches addresses starting with
          // jo in any case.
          args = new String[] { constraint.toString().toUpperCase() + "*" };
        }

        // Without a constraint the selection is null, and all email rows come back in ascending
        // address order.
        cursor = contentResolver.query(
            Email.CONTENT_URI,
            projection,
            buffer == null ? null : buffer.toString(), args,
            order_by
        );
      }
    }
    return cursor;
  }
}
