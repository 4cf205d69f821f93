/*
 * Shows the unified contacts in a one-page ViewPager whose single fragment lists provider rows
 * sorted by name without regard to case. setup builds a base where clause that requires a
 * non-empty name, ANDs in an optional caller clause from the intent, and passes the result to the
 * fragment through the adapter's arguments. The fragment restarts its loader on each edit of the
 * filter box, adding LIKE conditions to that clause. It binds rows with a SimpleCursorAdapter
 * whose binder loads photos and hides empty descriptions. Tapping a row opens ViewContactActivity
 * for that contact, and the activity forwards its lifecycle calls to the ad container.
 */
package com.calbevo.lib.activity.contacts;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.calbevo.lib.R;
import com.calbevo.lib.SocialScopeFragmentActivity;
import com.calbevo.lib.activity.adapters.SSFragmentStatePagerAdapter;
import com.calbevo.lib.activity.list.SSItemListView;
import com.calbevo.lib.fragments.PullToRefreshListFragment;
import com.calbevo.lib.image.urlimage.URLImageView;
import com.calbevo.lib.image.urlimage.UrlImageViewHelper;
import com.calbevo.lib.interfaces.ViewPagerSwipeListener;
import com.calbevo.lib.listener.HomeSwipeTouchListener;
import com.calbevo.lib.store.DataStoreDefinition;
import com.calbevo.lib.util.SSAdContainer;
import com.calbevo.lib.util.Utilities;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

/**
 * Shows the unified contacts list with a text filter and opens the selected
 * contact in {@link ViewContactActivity}.
 */
public class ContactsListActivity extends SocialScopeFragmentActivity {
	public static final String TAG = ContactsListActivity.class.getSimpleName();

	protected ViewPagerAdapter mAdapter;
	protected ViewPager mPager;
	protected String mAnalyticsTracker_tag = null;
	protected SSAdContainer mAdContainer = null;

	/**
	 * One key serves three roles: the caller's extra clause in the intent, the combined clause in
	 * the fragment arguments, and the clause kept in the fragment's saved state.
	 */
	public static final String KEY_ADD_AND_TO_WHERE = "com.calbevo.contacts.where";

	@Override
	public void onDestroy() {
		super.onDestroy();
		if(mAdContainer!=null) {
			mAdContainer.destroy();
			mAdContainer = null;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_pager);

		ViewGroup adHolder = (ViewGroup) findViewById(R.id.ad_container);
		if(adHolder != null && mAdContainer == null) {
			mAdContainer = new SSAdContainer(this, adHolder);
		}

		// Stays -1 only when there are no extras at all; with extras but no icon key,
		// Bundle.getInt returns 0.
		int header_image_id = -1;

		final Bundle extras = getIntent().getExtras();
		if(extras!=null) {
			header_image_id = extras.getInt("com.calbevo.lib.activity.TabViewInterface.header.icon");

			String path = extras.getString("com.calbevo.lib.activity.TabViewInterface.analyticspath");
			if(!TextUtils.isEmpty(path)) {
				this.mAnalyticsTracker_tag = path;
			}
		}

		// Header flags are ORed together, so navigation and both notification indicators are
		// enabled at once.
		int header_mode = HEADER_NAVIGATION;
		header_mode |= (HEADER_MENTIONED_NOTIFICAITON|HEADER_PRIVATE_NOTIFICAITON);

		Bundle bundle = new Bundle();
		bundle.putInt("com.socialscope.header.icon_resouce", header_image_id);

		setupCustomHeader(header_mode, bundle);

		setup();
	}

	/**
	 * Builds the filter the fragment loads with. Without the extra it is name IS NOT NULL AND
	 * LENGTH(name) > 0. With an extra such as graph_id IS NOT NULL it becomes (name IS NOT NULL
	 * AND LENGTH(name) > 0) AND (graph_id IS NOT NULL). The parentheses stop an OR inside the
	 * caller's clause from escaping the base condition.
	 */
	protected void setup() {

		final StringBuffer whereBuilder = new StringBuffer();
		whereBuilder.append("name"); whereBuilder.append(" IS NOT NULL AND LENGTH(");
		whereBuilder.append("name"); whereBuilder.append(") > 0");

		final Bundle extras = getIntent().getExtras();

		if(extras!=null) {
			final String additonalWhere = extras.getString(KEY_ADD_AND_TO_WHERE);
			if(additonalWhere!=null) {
				whereBuilder.insert(0, '(');
				whereBuilder.append(") AND (");
				whereBuilder.append(additonalWhere);
				whereBuilder.append(')');
			}
		}

		mAdapter = new ViewPagerAdapter(this, getSupportFragmentManager(), whereBuilder.toString());

		mPager = (ViewPager) findViewById(R.id.pager);
		mPager.setAdapter(mAdapter);
		// The adapter doubles as the ViewPagerSwipeListener that the touch listener works with.
		mPager.setOnTouchListener(new HomeSwipeTouchListener(this, mAdapter));
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(mAdContainer!=null) {
			mAdContainer.resume();
		}
	}


	@Override
	protected void onStart() {
		super.onStart();
		if(mAdContainer!=null) {
			mAdContainer.start();
		}
	}


	@Override
	protected void onStop() {
		super.onStop();
		if(mAdContainer!=null) {
			mAdContainer.stop();
		}
	}


	@Override
	protected void onPause() {
		super.onPause();
		if(mAdContainer!=null) {
			mAdContainer.pause();
		}
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Reports the menu as shown without adding any items to it.
		return true;
	}

	/**
	 * Serves exactly one ContactsFragment page. The context is held through a WeakReference, so
	 * getItem passes whatever get() returns at that moment.
	 */
	public static class ViewPagerAdapter extends SSFragmentStatePagerAdapter implements ViewPagerSwipeListener {
		private final Reference<Context> mContext;
		private Bundle bundle;

		public ViewPagerAdapter(final Context context, final FragmentManager fm, final String _where) {
			super(fm);
			mContext = new WeakReference<Context>(context);
			bundle = new Bundle();
			bundle.putString(KEY_ADD_AND_TO_WHERE, _where);
		}

		@Override
		public int getCount() {
			return 1;
		}

		@Override
		public Fragment getItem(int position) {
			// Each call builds a new fragment with the same argument bundle, which carries the
			// combined where clause.
			return Fragment.instantiate(mContext.get(), ContactsFragment.class.getName(), bundle);
		}


		/**
		 * The swipe listener always reports page 0, never reports idle, and ignores requests to
		 * advance.
		 */
		@Override
		public int getCurrentPosition() {
			return 0;
		}


		@Override
		public boolean isIdle() {
			return false;
		}


		@Override
		public void advancePosition() {

		}
	}

		/**
		 * This list fragment adds the contacts text filter and displays the contacts list
		 */
		public static class ContactsFragment extends PullToRefreshListFragment implements LoaderManager.LoaderCallbacks<Cursor>, TextWatcher {

			protected EditText mFilterView;
			protected SSItemListView mListView;
			protected String where = null;

			/**
			 * Refreshed from each loaded cursor and compared against the column index the binder
			 * receives; until the first load it holds the int default 0.
			 */
			int CACHED_INDEX_DESCRIPTION;

			/**
			 * Pairs by position with the view ids below: name to R.id.name, description to
			 * R.id.description, display_pic to R.id.contact_photo.
			 */
			static final String[] columns = new String[] { "name", "description", "display_pic" };
			static final int[] to = new int[] { R.id.name, R.id.description, R.id.contact_photo };

			/**
			 * Resolves to LOWER(name) ASC.
			 */
			static final String order_by;
			static {
				final StringBuffer sb = new StringBuffer();
				sb.append("LOWER(");
				sb.append("name"); sb.append(") ASC");
				order_by = sb.toString();
			}

			public static final int LOADER_CONTACTS_CONSTRAINT = 1;

			@Override
			public void onActivityCreated(Bundle savedInstanceState) {
				super.onActivityCreated(savedInstanceState);
				// A clause kept in saved state wins over the adapter's arguments. The first loader
				// starts with null args, which gives the unfiltered query.
				if(savedInstanceState!=null) {
					where = savedInstanceState.getString(KEY_ADD_AND_TO_WHERE);
				}
				// Fall back to the filter handed in by the pager adapter
				final Bundle arguments = getArguments();
				if(where==null && arguments!=null) {
					where = arguments.getString(KEY_ADD_AND_TO_WHERE);
				}

				getLoaderManager().initLoader(LOADER_CONTACTS_CONSTRAINT, null, this);
			}


			@Override
			public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
				final View root = inflater.inflate(R.layout.contact_list_view, null);

				// Starts without a cursor; rows arrive when onLoadFinished swaps one in.
				final SimpleCursorAdapter adapter = new SimpleCursorAdapter(getActivity(), R.layout.contact_item, null, columns, to, 0);
				adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
					@Override
					public boolean setViewValue(android.view.View view, android.database.Cursor cursor, int columnIndex) {
						boolean modified = false;
						// Any URLImageView is treated as the photo; an empty URL resets the image
						// so a recycled row does not keep the previous contact's picture.
						if(view instanceof URLImageView) {
							final URLImageView photo = (URLImageView) view;

							final String picUrl = cursor.getString(columnIndex);
							if(!TextUtils.isEmpty(picUrl)) {
								final String built_url = (String) Utilities.buildImageDownloadUri(picUrl, Utilities.ResizeType.profile);
								UrlImageViewHelper.setUrlDrawable(photo, built_url, 1);
							} else {
								photo.resetImage();
							}
							modified = true;
						} else if(columnIndex==CACHED_INDEX_DESCRIPTION) {

							// An empty description hides its view; a recycled row is made visible
							// again when it has text.
							final String desc = cursor.getString(columnIndex);
							if(!TextUtils.isEmpty(desc)) {
								view.setVisibility(View.VISIBLE);
								((TextView) view).setText(desc);
							} else  {
								view.setVisibility(View.GONE);
							}
							modified = true;
						}
						return modified;
					}
				});

				mFilterView = (EditText) root.findViewById(R.id.list_filter);
				mFilterView.addTextChangedListener(this);

				mListView = (SSItemListView) root.findViewById(android.R.id.list);
	            // Pull-to-refresh is turned off through both the field and the setter.
	            mListView.disablePullToRefresh = true;
	            mListView.setPullToRefreshEnabled(false);

					mListView.init(getActivity(), adapter, new SSContactsRefreshListener(new Handler(), getActivity()));

				return root;
			}

			private void setupColumnIndex(final Cursor cursor) {
				if(cursor!=null) {
					CACHED_INDEX_DESCRIPTION = cursor.getColumnIndex("description");
				}
			}

			@Override
			public void onSaveInstanceState(final Bundle outState) {
				super.onSaveInstanceState(outState);
				// Only a non-empty clause is saved, so a restore without it falls back to the
				// arguments.
				if(!TextUtils.isEmpty(where)) {
					outState.putString(KEY_ADD_AND_TO_WHERE, where);
				}
			}


			@Override
			public ListAdapter getListAdapter() {
				return mListView.getAdapter();
			}

			@Override
	    	public SSItemListView getRefreshListView() {
				return mListView;
			}

			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence constraint, int start, int before, int count) {
				// Text changes before the list adapter exists are ignored. Clearing the box
				// restarts the loader with null args, which reloads with the where clause alone.
				if(getListAdapter()!=null) {
					if(!TextUtils.isEmpty(constraint)) {
						final Bundle bundle = new Bundle();
						bundle.putCharSequence("constraint", constraint);
						getLoaderManager().restartLoader(LOADER_CONTACTS_CONSTRAINT, bundle, this);
					} else {
						getLoaderManager().restartLoader(LOADER_CONTACTS_CONSTRAINT, null, this);
					}
				}
			}


			@Override
			public void onDestroy() {
				super.onDestroy();

				if(mListView!=null && mListView.getRefreshListener()!=null) {
					// Any exception from unregistering the refresh listener is swallowed so
					// destruction goes on.
					try { mListView.getRefreshListener().unregister(); } catch(Exception e) {}
				}
			}

			@Override
			public Loader<Cursor> onCreateLoader(int id, Bundle args) {
				final CursorLoader loader;
				// The constraint matches anywhere in the name but only at the start of the
				// description. For example, ann gives name LIKE '%ann%' OR description LIKE
				// 'ann%', followed by AND and the stored where clause when it is non-empty.
				if(args!=null) {
					final CharSequence constraint = args.getCharSequence("constraint");
					final StringBuilder sb = new StringBuilder();
					sb.append(" (");
					sb.append("name"); sb.append(" LIKE ");
					sb.append(DatabaseUtils.sqlEscapeString("%" + constraint + "%")); sb.append(" OR ");
					sb.append("description"); sb.append(" LIKE ");
					sb.append(DatabaseUtils.sqlEscapeString(constraint + "%")); sb.append(") ");

					if(!TextUtils.isEmpty(where)) {
						sb.append(" AND ");
						sb.append(where);
					}
					loader = new CursorLoader(getActivity(), DataStoreDefinition.UnifiedContacts.CONTENT_URI, null, sb.toString(), null, order_by);
				} else {
					loader = new CursorLoader(getActivity(), DataStoreDefinition.UnifiedContacts.CONTENT_URI, null, where, null, order_by);
				}
				return loader;
			}

			@Override
			public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
				final SimpleCursorAdapter lAdapter = ((SimpleCursorAdapter) mListView.getAdapter());

				// The description index is cached before swapCursor, so the binder compares
				// against the new cursor's columns as rows are bound.
				setupColumnIndex(data);

				lAdapter.swapCursor(data);
				if(data!=null) {
					// Changes notified on the unified contacts URI then make the loader reload
					// this cursor.
					data.setNotificationUri(getActivity().getContentResolver(), DataStoreDefinition.UnifiedContacts.CONTENT_URI);
				}
			}

			@Override
			public void onLoaderReset(Loader<Cursor> loader) {
				((SimpleCursorAdapter) mListView.getAdapter()).swapCursor(null);
			}



			/**
			 * Columns are looked up by name on each click. If a column is missing its index is -1,
			 * getString then throws, and any exception here is swallowed without opening anything.
			 */
			@Override
			public void onListItemClick(ListView l, View v, final int position, final long id) {
				try {

					final Cursor cursor = (Cursor) mListView.getItemAtPosition(position);
					if(cursor!=null) {
						final int CACHED_INDEX_NAME = cursor.getColumnIndex("name");
						final int CACHED_INDEX_GRAPH_ID = cursor.getColumnIndex("graph_id");
						final int CACHED_INDEX_UC_PHOTO_URL = cursor.getColumnIndex("display_pic");
						Log.d(ContactsListActivity.TAG, "onItemClick new item selected: "+position+"|"+cursor.getString(CACHED_INDEX_NAME));

						final UnifiedContactsMerger.AutoCompleteRecord contact = new UnifiedContactsMerger.AutoCompleteRecord();
						contact.graph_id = cursor.getString(CACHED_INDEX_GRAPH_ID);
						contact.name = cursor.getString(CACHED_INDEX_NAME);
						contact.photo = cursor.getString(CACHED_INDEX_UC_PHOTO_URL);

						Intent intent = new Intent(getActivity(), ViewContactActivity.class);
						// FLAG_ACTIVITY_CLEAR_TOP finishes any activities above an existing
						// ViewContactActivity in the task, which then gets this intent.
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("com.scope.view.profile.contact", contact);

						startActivity(intent);

					}
				} catch(Exception ie) {
					//Ignore
				}
			}
		}
	}
