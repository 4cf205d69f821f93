/*
 * Lists private messages, one row per conversation thread, in a pull-to-refresh list backed by a
 * CursorLoader over the private message content URI. onCreateView builds a SimpleCursorAdapter
 * with two row layouts, picked by whether the row has a second photo, and a ViewBinder for the
 * photo, name, date, topic and is-me columns. onActivityCreated starts loader 0. onLoadFinished
 * caches the column indexes the binder compares against and only then swaps in the cursor. Tapping
 * a row opens ThreadViewActivity with the thread's fingerprint, title and non-empty photo URLs. A
 * touch listener set before the view exists is kept and applied when the view is built.
 */
package com.calbevo.lib.fragments;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.calbevo.lib.Constant;
import com.calbevo.lib.R;
import com.calbevo.lib.activity.TabViewInterface;
import com.calbevo.lib.activity.detail.ThreadViewActivity;
import com.calbevo.lib.activity.list.SSItemListView;
import com.calbevo.lib.activity.list.SSItemRefreshListener;
import com.calbevo.lib.image.urlimage.URLImageView;
import com.calbevo.lib.image.urlimage.UrlImageViewHelper;
import com.calbevo.lib.store.DataStoreDefinition;
import com.calbevo.lib.util.SocialScopePreferences;
import com.calbevo.lib.util.Utilities;

import java.util.ArrayList;
import java.util.List;

public class PrivateMessageFragment extends PullToRefreshListFragment implements TabViewInterface.FragmentInfoChangeListener,
		LoaderManager.LoaderCallbacks<Cursor> {
	public static final String TAG = PrivateMessageFragment.class.getSimpleName();
	// one message per conversation thread
	public static final String where = "mid IN (SELECT mid FROM privatemessage GROUP BY fingerprint)";

	protected SSItemListView mListView = null;
	protected SimpleCursorAdapter adapter = null;
	/**
	 * The listener is held here so it can be applied both when the list view is created later and
	 * when it already exists.
	 */
	protected View.OnTouchListener touchListener = null;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.private_message_list_view, null);
		// The adapter starts with no cursor and gets one in onLoadFinished. columns and to pair up
		// by position, so photo1 feeds contact_photo_1, and both name and username target
		// R.id.name.
		SimpleCursorAdapter adapter = new SimpleCursorAdapter(getActivity(),
				R.layout.list_private_message_layout, null, columns, to, 0) {
			@Override
			public int getItemViewType(int position) {
				// Rows with a non-empty photo2 are type 1 and use the multi-photo layout. This
				// depends on CACHED_INDEX_PHOTO2 having been set from the current cursor before
				// the cursor was swapped in.
				Cursor cursor = (Cursor) getItem(position);
				return (cursor != null && !TextUtils.isEmpty(cursor.getString(CACHED_INDEX_PHOTO2))) ? 1
						: 0;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {

				// A view is inflated only when none is recycled. Because getViewTypeCount reports
				// two types, a recycled view already has the layout that matches its row type.
				// super.getView then binds the data into it.
				if (convertView == null) {
					if (getItemViewType(position) == 1) {
						convertView = inflater.inflate(
								R.layout.list_private_message_multi_layout,
								null);
					} else {
						convertView = inflater.inflate(
								R.layout.list_private_message_layout, null);
					}
				}
				return super.getView(position, convertView, parent);
			}

			@Override
			public int getViewTypeCount() {
				// This must match the two values, 0 and 1, that getItemViewType returns.
				return 2;
			}
		};

		adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
			@Override
			public boolean setViewValue(View view, Cursor cursor,
					int columnIndex) {
				// Returning true tells SimpleCursorAdapter the view is bound. false lets it apply
				// its default text or image binding.
				boolean handled = true;
				// Photo views are matched by type before any column check, so all four photo
				// columns are handled here.
				if (view instanceof URLImageView) {
					String url = cursor.getString(columnIndex);
					URLImageView photo = (URLImageView) view;
					if (!TextUtils.isEmpty(url)) {
						url = (String) Utilities
								.buildImageDownloadUri(url, Utilities.ResizeType.profile); 
						UrlImageViewHelper.setUrlDrawable(photo, url, 1);
						photo.setVisibility(View.VISIBLE);
					} else {
						// An empty URL clears any image left in a recycled row and hides the slot.
						photo.resetImage();
						photo.setVisibility(View.GONE);
					}
				} else if (columnIndex == CACHED_INDEX_DISPLAY_NAME) {
					// name and username both map to R.id.name. Only the column chosen by the
					// preference writes the text, while the other still reports handled, so the
					// later column cannot overwrite the earlier one.
					if (!SocialScopePreferences.getInstance().showUsernameInStream()) {
						String name = cursor.getString(columnIndex);
						((TextView) view).setText((name == null ? ""
								: name));
					}
				} else if (columnIndex == CACHED_INDEX_DISPLAY_USERNAME) {
					if (SocialScopePreferences.getInstance().showUsernameInStream()) {
						String username = cursor.getString(columnIndex);
						((TextView) view).setText((username == null ? ""
								: username));
					}
				} else if (columnIndex == CACHED_INDEX_CREATED_DATE) {
					((TextView) view).setText(Constant.dateAgo
							.getDateAgoDescription(cursor
									.getLong(columnIndex)));
				} else if (columnIndex == CACHED_INDEX_TOPIC) {
					String topic = cursor.getString(columnIndex);
					// An empty topic hides the view, so a recycled row does not show a stale
					// topic.
					if (!TextUtils.isEmpty(topic)) {
						view.setVisibility(View.VISIBLE);
						((TextView) view).setText(topic);
					} else {
						view.setVisibility(View.GONE);
					}
				} else if(columnIndex == CACHED_INDEX_IS_ME) {
					int isMe = cursor.getInt(columnIndex);
					// The is-me icon shows only when is_me is exactly 1. Any other value hides it.
					if (isMe == 1) {
						view.setVisibility(View.VISIBLE);
					} else {
						view.setVisibility(View.GONE);
					}
				} else {
					// stream_text reaches this branch and gets the adapter's default text binding
					// into the snippet view.
					handled = false;
				}
				return handled;
			}
		});

		// The layout must contain an SSItemListView with the android list id. The adapter created
		// above is handed to it here.
		mListView = (SSItemListView) root.findViewById(android.R.id.list);
		mListView.init(getActivity(), adapter, new SSItemRefreshListener(
				new Handler(), getActivity()));
		if (touchListener != null) {
			mListView.setOnTouchListener(touchListener);
		}
		return root;
	}

	@Override
	public ListAdapter getListAdapter() {
		// The adapter is read from the list view, so this requires onCreateView to have run.
		return mListView.getAdapter();
	}

	@Override
	public SSItemListView getRefreshListView() {
		return mListView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The refresh listener is unregistered before the fragment goes away. Any exception from
		// unregistering is swallowed.
		if (mListView != null
				&& (mListView.getRefreshListener() != null)) {
			try {
				mListView.getRefreshListener().unregister();
			} catch (Exception e) {
			}
		}

		if (mListView != null) {
			// This drops both the stored touch listener and the one on the list view.
			setListOnTouchListener(null);
		}
	}

	// /////////////////////////////////////////////////////////// Loader Cursor
	// columns
	final static String[] columns = {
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
	 * Each entry receives the column at the same position in columns, so the two arrays must stay
	 * the same length and order.
	 */
	final static int[] to = new int[] { 
		R.id.contact_photo_1, R.id.contact_photo_2, R.id.contact_photo_3, R.id.contact_photo_4, R.id.name, R.id.name, R.id.me_private_icon,
		R.id.topic, R.id.created_date, R.id.snippet	
	};

	/**
	 * These indexes are filled by setupColumnIndex from each loaded cursor. They are 0 before the
	 * first load and -1 for a column the cursor lacks.
	 */
	int CACHED_INDEX_PHOTO1;
	int CACHED_INDEX_PHOTO2;
	int CACHED_INDEX_PHOTO3;
	int CACHED_INDEX_PHOTO4;
	int CACHED_INDEX_DISPLAY_NAME;
	int CACHED_INDEX_DISPLAY_USERNAME;
	int CACHED_INDEX_IS_ME;
	int CACHED_INDEX_CREATED_DATE;
	int CACHED_INDEX_TOPIC;	
	int CACHED_INDEX_STREAM_TEXT;

	public static Drawable grey = null;
	public static Drawable transparent = null;
	// ////////////////////////////////////////////// END Loader Cursor columns

	private void setupColumnIndex(Cursor c) {
		// A null cursor leaves the previous indexes in place.
		if (c != null) {
			CACHED_INDEX_PHOTO2 = c
					.getColumnIndex("photo2");
			CACHED_INDEX_DISPLAY_NAME = c
					.getColumnIndex("name");
			CACHED_INDEX_DISPLAY_USERNAME = c
					.getColumnIndex("username");
			CACHED_INDEX_IS_ME = c
					.getColumnIndex("is_me");
			CACHED_INDEX_TOPIC = c
					.getColumnIndex("topic_text");
			CACHED_INDEX_CREATED_DATE = c
					.getColumnIndex("created");
			CACHED_INDEX_STREAM_TEXT = c
					.getColumnIndex("stream_text");
			CACHED_INDEX_PHOTO1 = c
					.getColumnIndex("photo1");
			CACHED_INDEX_PHOTO3 = c
					.getColumnIndex("photo3");
			CACHED_INDEX_PHOTO4 = c
					.getColumnIndex("photo4");
		}

	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// The row clause keeps one message per fingerprint. list_projection must supply every name
		// in columns, plus fingerprint for clicks.
		return new CursorLoader(getActivity(),
				DataStoreDefinition.PrivateMessage.CONTENT_URI,
				DataStoreDefinition.PrivateMessage.list_projection, where, null, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		final SimpleCursorAdapter lAdapter = (SimpleCursorAdapter) mListView
				.getAdapter();
		// Indexes are refreshed before swapCursor, because swapping triggers binding and
		// getItemViewType, which read them.
		setupColumnIndex(data);
		lAdapter.swapCursor(data);
		if (data != null) {
			// The cursor watches the private message URI, so changes there notify it.
			data.setNotificationUri(getActivity()
					.getContentResolver(),
					DataStoreDefinition.PrivateMessage.CONTENT_URI);
		}
	}


	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		final SimpleCursorAdapter lAdapter = (SimpleCursorAdapter) mListView
				.getAdapter();
		// This releases the adapter's reference to the cursor the loader is about to close.
		lAdapter.swapCursor(null);
	}

	@Override
	public void onListItemClick(ListView parent, View view, int position,
			long id) {

		try {
			// The returned cursor is positioned on the tapped row.
			Cursor cursor = (Cursor) mListView.getItemAtPosition(position);
			if (cursor != null) {
				int fingerIdx = cursor.getColumnIndex("fingerprint");
				int nameIdx = cursor.getColumnIndex("name");
				int usernameIdx = cursor.getColumnIndex("username");
				int photo1Idx = cursor.getColumnIndex("photo1");
				int photo2Idx = cursor.getColumnIndex("photo2");
				int photo3Idx = cursor.getColumnIndex("photo3");
				int photo4Idx = cursor.getColumnIndex("photo4");
				String title = null;
				String[] photos = null;
				String fingerprint = null;
				// Only non-empty photo URLs are kept, in column order. For example, photo1 "a", an
				// empty photo2 and photo3 "b" give ["a", "b"].
				List<String> temp = new ArrayList<String>();
				
				fingerprint = cursor.getString(fingerIdx);
				Log.d(TAG, "private_fingerprint onclick: " + fingerprint);

				// The title follows the same name-or-username preference the row uses for display.
				if (SocialScopePreferences.getInstance()
						.showUsernameInStream()) {
					title = cursor.getString(usernameIdx);
				} else {
					title = cursor.getString(nameIdx);
				}
				String tempString = cursor.getString(photo1Idx);
				if (!TextUtils.isEmpty(tempString)) temp.add(tempString);
				tempString = cursor.getString(photo2Idx);
				if (!TextUtils.isEmpty(tempString)) temp.add(tempString);
				tempString = cursor.getString(photo3Idx);
				if (!TextUtils.isEmpty(tempString)) temp.add(tempString);
				tempString = cursor.getString(photo4Idx);
				if (!TextUtils.isEmpty(tempString)) temp.add(tempString);
				
				photos = new String[temp.size()];
				
				for (int i = 0 ; i < temp.size(); ++i) {
					photos[i] = temp.get(i);
				}

				Intent intent = new Intent(getActivity(),
						ThreadViewActivity.class);
				// CLEAR_TOP reuses an existing ThreadViewActivity in the task instead of stacking
				// another one.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("com.socialscope.private.fingerprint",
						fingerprint);
				intent.putExtra("com.socialscope.private.group_title", title);
				intent.putExtra("com.socialscope.private.group_photos", photos);
				startActivity(intent);
			}
		} catch (Exception e) {

		}

	}

	@Override
	public void updateinfo(Bundle args, boolean update) {
	}

	@Override
	public void scrollToTop() {
		// This is null before onCreateView, in which case the call does nothing.
		if (mListView != null) {
			mListView.scrollToTop();
		}
	}

	@Override
	public void setListOnTouchListener(View.OnTouchListener l) {
		// The listener is stored even without a view, so onCreateView can apply it later.
		touchListener = l;
		if (mListView != null) {
			mListView.setOnTouchListener(touchListener);
		}
		
		
	}

}
