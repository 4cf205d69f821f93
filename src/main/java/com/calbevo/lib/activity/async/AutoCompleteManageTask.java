/*
 * Saves autocomplete suggestions to the app's content provider, inserting only those not already
 * stored. The entries come from one of three sources, checked in order: a list given to the
 * constructor, the objects passed to execute, or @name and #tag words pulled from text given to
 * the constructor. A single IN query over the entries' search fields finds which ones already
 * exist. Matches are dropped case-insensitively, and the rest go into one bulk insert. The
 * StringBuffer sb is reused: first it holds the input text, then it serves as scratch for each
 * token, then it holds the SQL selection.
 */
package com.calbevo.lib.activity.async;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.calbevo.lib.store.DataStoreDefinition;
import com.calbevo.lib.vo.AutoCompleteObject;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AutoCompleteManageTask extends AsyncTask<AutoCompleteObject, Void, Void>
{
	private static final String TAG = AutoCompleteManageTask.class.getSimpleName();
	private StringBuffer sb = new StringBuffer();
	private Reference<Context> context = null;
	private List<AutoCompleteObject> entries = null;
	
	public AutoCompleteManageTask(Context _context)
	{
		this.context = new WeakReference<Context>(_context);
	}

	public AutoCompleteManageTask(Context _context, String text)
	{
		this.context = new WeakReference<Context>(_context);
		if (!TextUtils.isEmpty(text))
		{
			this.sb.append(text);
		}
	}

	public AutoCompleteManageTask(Context _context, List<AutoCompleteObject> _entries)
	{
		this.context = new WeakReference<Context>(_context);
		this.entries = _entries;
	}
	
	@Override
	protected Void doInBackground(AutoCompleteObject... params)
	{
		// Nothing to do when no list, no params and no text were supplied.
		if (((this.entries == null || this.entries.isEmpty()) && (params == null || params.length <= 0))
			&& this.sb.length() == 0)
			return null;
		
		if ((this.context == null) || (this.context.get() == null))
			return null;

		Cursor c = null;

		try
		{
			if ((this.entries == null || this.entries.isEmpty())
				&& (params != null && params.length > 0))
			{
				this.entries = new ArrayList<AutoCompleteObject>();
				for (AutoCompleteObject ao : params)
				{
					this.entries.add(ao);
				}
			}
			else if(!TextUtils.isEmpty(this.sb))
			{
				this.entries = new ArrayList<AutoCompleteObject>();
				// Copy the text out first, because sb is cleared and reused for each token below.
				String t = this.sb.toString();
				
				// Letters, digits, underscore and hyphen only; e.g. "hi @bob_1, #fun-day" gives
				// "@bob_1" as a contact entry and "#fun-day" as a search entry.
				Pattern p = Pattern.compile("@([A-Za-z0-9_-]+)");
				Matcher m = p.matcher(t);
				while (m.find())
				{
					String s = m.group(1);
					if (!TextUtils.isEmpty(s))
					{
						this.sb.setLength(0);
						this.sb.append('@');
						this.sb.append(s);
						s = this.sb.toString();

			   			this.entries.add(new AutoCompleteObject(s, 
   																s, 
   																1, 
   																AutoCompleteObject.Type.contact));						
					}
			    }

				p = Pattern.compile("#([A-Za-z0-9_-]+)");
				m = p.matcher(t);
				while (m.find())
				{
					String s = m.group(1);
					if (!TextUtils.isEmpty(s))
					{
						this.sb.setLength(0);
						this.sb.append('#');
						this.sb.append(s);
						s = this.sb.toString();

			   			this.entries.add(new AutoCompleteObject(s, 
   																s, 
   																1, 
   																AutoCompleteObject.Type.search));						
					}
			    }
			}

			if (this.entries == null || this.entries.isEmpty())
				return null;

			Hashtable<String, AutoCompleteObject> hash_entries = new Hashtable<String, AutoCompleteObject>();
			List<String> selection_args = new ArrayList<String>();
			this.sb.setLength(0);
			this.sb.append("search_field");
			this.sb.append(" in (");
			// Entries with an empty search field are skipped; two usable entries give
			// "search_field in (? , ?)" with their search fields as the arguments.
			for (int i =0; i<this.entries.size();i++)
			{
				if (!TextUtils.isEmpty(this.entries.get(i).getSearchField()))
				{
					if (!selection_args.isEmpty())
						this.sb.append(" , ");
					this.sb.append('?');
					selection_args.add(this.entries.get(i).getSearchField());
					// Keyed by the lowercased field, so of two entries differing only in case,
					// just the later one can be inserted.
					hash_entries.put(entries.get(i).getSearchField().toLowerCase(), entries.get(i));
				}
			}
			this.sb.append(')');
			this.entries = null;
			// Re-read, since the context may have been collected while the entries were being
			// built.
			Context useContext = this.context.get();
			if (useContext == null)
				return null;
			
			c = useContext.getContentResolver().query(DataStoreDefinition.AutoComplete.CONTENT_URI, 
															DataStoreDefinition.AutoComplete.projection, 
															this.sb.toString(), 
															selection_args.toArray(new String[selection_args.size()]), 
															null);
			if (c != null)
			{
				if (c.getCount() > 0)
				{
					String s;
					for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) 
					{
						s = c.getString(c.getColumnIndex("search_field"));
						// Each row already stored removes its match here, leaving only new entries
						// in hash_entries.
						if (!TextUtils.isEmpty(s) && hash_entries.containsKey(s.toLowerCase()))
						{
							hash_entries.remove(s.toLowerCase());
						}
					}
				}
			}
			if (hash_entries != null && !hash_entries.isEmpty())
			{
				int i =0;
				ContentValues[] content_values = new ContentValues[hash_entries.size()];
				ContentValues cv;
				for (AutoCompleteObject ao : hash_entries.values())
				{
					cv = DataStoreDefinition.AutoComplete.getContentValues(ao);
					if (cv != null)
					{
						// i advances only for non-null values returned by getContentValues.
						content_values[i++] = cv;
					}
				}

				useContext.getContentResolver().bulkInsert(DataStoreDefinition.AutoComplete.CONTENT_URI, content_values);
			}
		}
		catch (Exception e)
		{
			// Any failure is only logged; the task returns null either way and the cursor is
			// closed in finally.
			Log.e(TAG, "Exception", e);
		}
		finally
		{
			if (c != null)
				c.close();
		}
		return null;
	}
}
