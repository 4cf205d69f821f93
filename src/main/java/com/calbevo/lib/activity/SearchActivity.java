/*
 * Resolves a search query from the launching intent and shows the matching items in a list
 * fragment backed by the SearchItems content table. The query can come from ACTION_SEARCH, a
 * SEARCH_QUERY extra or a "query" URI parameter, and it is kept in one static string that the
 * fragment and its listener share. SearchFragment starts a CursorLoader on that table, which wipes
 * old rows on a fresh start, and then hands a LocalMatrixOperationListener to the list view. The
 * listener posts the query to the server, stores each new record, updates records whose mid is
 * already stored, and calls notifyChange so the loader requeries. Scroll position survives
 * recreation through the saved-state keys declared here.
 */
package com.calbevo.lib.activity;

import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.calbevo.lib.CalbeVoApplication;
import com.calbevo.lib.Constant;
import com.calbevo.lib.CustomHeaderImpl;
import com.calbevo.lib.R;
import com.calbevo.lib.SocialScopeFragmentActivity;
import com.calbevo.lib.activity.async.updates.ProcessUpdateQueueTask;
import com.calbevo.lib.activity.contacts.detail.SSMatrixItemListView;
import com.calbevo.lib.activity.detail.DetailViewActivity;
import com.calbevo.lib.activity.list.SSItemCursorAdapter;
import com.calbevo.lib.exception.CredentialsException;
import com.calbevo.lib.fragments.PullToRefreshListFragment;
import com.calbevo.lib.store.DataStoreDefinition;
import com.calbevo.lib.store.DataStoreProvider;
import com.calbevo.lib.util.NotificationUtilities;
import com.calbevo.lib.util.SSAdContainer;
import com.calbevo.lib.util.SocialScopePreferences;
import com.calbevo.lib.vo.item.UpdateRecord;
import com.calbevo.lib.vo.profile.SearchProfile;
import com.calbevo.lib.web.request.Arg;
import com.calbevo.lib.web.request.Request;
import com.calbevo.lib.web.request.RequestURI;
import com.calbevo.lib.web.request.Response;

import java.lang.ref.Reference;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * This activity implements search view intent. Auxiliary search view shown in
 * this activity. Activity also handle ACTION_SEARCH intent
 * 
 */
public class SearchActivity extends SocialScopeFragmentActivity {

	/**
	 * Keys for the scroll state written in onSaveInstanceState and read back in onCreateView. The
	 * offset and id are stored as absolute values, and a separate sign entry holds 1 for a
	 * non-negative value and 0 for a negative one.
	 */
	public static final String BUNDLE_KEY_SAVED_ID = "com.calbevo.list.saved.id";
	public static final String BUNDLE_KEY_SAVED_POSITION = "com.calbevo.list.saved.position";
	public static final String BUNDLE_KEY_SAVED_OFFSET = "com.calbevo.list.saved.offset";
	public static final String BUNDLE_KEY_SAVED_ID_SIGN = "com.calbevo.list.saved.id.sign";
	public static final String BUNDLE_KEY_SAVED_OFFSET_SIGN = "com.calbevo.list.saved.offset.sign";
	/**
	 * Id of the "Refresh" entry that the fragment adds to the options menu and matches in
	 * onOptionsItemSelected.
	 */
	public static final int REFRESH_MENU_ITEM = Menu.FIRST+15;
	/**
	 * Used both as the intent extra that carries a query and as the saved-state key for the
	 * current query.
	 */
	public static final String SEARCH_QUERY = "com.calbevo.lib.activity.search.query";

	/**
	 * The fragment hosted in android.R.id.content; onNewIntent uses it to start a refresh for a
	 * new query.
	 */
	public SearchFragment list = null;
	
	private static final String TAG = SearchActivity.class.getSimpleName();
	private static final boolean verbose_log = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, so the value is already in place while the base class's
        // onCreate runs.
        enable_analytics = true;
		super.onCreate(savedInstanceState);

		setContentView(R.layout.search_list_view);
		View nav_arrow = findViewById(R.id.ss_nav_arrow);
		if (nav_arrow != null) {
			nav_arrow.setVisibility(View.VISIBLE);
		}

		ImageView nav_icon = (ImageView) findViewById(R.id.ss_nav_icon);
		if (nav_icon != null) {
			nav_icon.setVisibility(View.VISIBLE);
			nav_icon.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					onBackPressed();

				}
			});
		}

		// Runs before the fragment is added, so searchString already holds the new query when the
		// fragment's view starts the first search.
		handleIntent(getIntent());

		// Only a fresh start adds the fragment. When the FragmentManager restores an existing one,
		// list holds the restored one.
		if (getSupportFragmentManager().findFragmentById(android.R.id.content) == null) {
			list = new SearchFragment();

			getSupportFragmentManager().beginTransaction().add(android.R.id.content, list).commit();

		} else {
			list = (SearchFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent so later getIntent calls return this one rather than the
		// launching one.
		setIntent(intent);
		handleIntent(intent);
		// A new query reuses the existing fragment, so a refresh is triggered to search again with
		// the string that handleIntent just set; any failure here is ignored.
		if (list != null && list.getRefreshListView() != null && list.getRefreshListView().getRefreshListener() != null) {
			try {
				list.getRefreshListView().getRefreshListener().triggerRefresh();
			} catch (Exception e) {
				// bury
			}
		}
	}

	/**
	 * Handling intent data
	 * 
	 * @param intent
	 */
	private void handleIntent(Intent intent) {

		// Sources are checked in order: ACTION_SEARCH, then the SEARCH_QUERY extra, then the data
		// URI. If none applies, searchString keeps its previous value.
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			SearchFragment.setSearchString(intent.getStringExtra(SearchManager.QUERY));
		} else {
			Bundle extras = intent.getExtras();
			Uri data = intent.getData();
			if (extras != null && extras.containsKey(SEARCH_QUERY)) {
				SearchFragment.setSearchString(extras.getString(SEARCH_QUERY));
			} else if (data != null) {
				SearchFragment.setSearchString(data.getQueryParameter("query"));
			}
		}
	}

	/**
	 * 
	 * Search specified list View fragment
	 * 
	 * 
	 */
	public static class SearchFragment extends PullToRefreshListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

		/**
		 * Static, so every SearchFragment instance and the static listener class read the same
		 * query. It is written by handleIntent, by setSearchString and on state restore.
		 */
		private static String searchString = "";

		public static final String KEY_ORIENTATION = "com.calbevo.lib.activity.search.orientation";

		protected SSMatrixItemListView mListView;
		// used to save scroll position across screen rotation
		int savedPosition = ListView.INVALID_POSITION;
		int savedListTop = 0;
		/**
		 * Long.MIN_VALUE marks that no item id was saved.
		 */
		long savedId = Long.MIN_VALUE;

		/**
		 * Created at most once per fragment instance and driven by the start, stop, pause, resume
		 * and destroy callbacks below.
		 */
		protected SSAdContainer mAdContainer = null;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setHasOptionsMenu(true);
		}

		public static void setSearchString(String _search) {

			// Surrounding spaces are trimmed, so "  cats " becomes "cats". Null stays null, and
			// TextUtils.isEmpty treats that as empty, so load and refresh show the empty-search
			// dialog.
			searchString = (_search != null) ? _search.trim() : _search;
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

			boolean orientation_change = false;
			// A saved state means the fragment is being recreated. The query and scroll state are
			// restored, and orientation_change makes the loader skip its wipe and the listener
			// skip the first search, so the stored rows are shown again.
			if (savedInstanceState != null) {
				searchString = savedInstanceState.getString(SEARCH_QUERY);
				orientation_change = true;
				try {
					savedPosition = savedInstanceState.getInt(BUNDLE_KEY_SAVED_POSITION, ListView.INVALID_POSITION);
					int saved_offset = savedInstanceState.getInt(BUNDLE_KEY_SAVED_OFFSET, 0);
					int sign = savedInstanceState.getInt(BUNDLE_KEY_SAVED_OFFSET_SIGN, 1);
					// Rebuilds the signed value: a saved offset of 42 with sign 0 becomes -42, and
					// with sign 1 it stays 42.
					if (sign <= 0) {
						saved_offset = saved_offset * -1;
					}
					savedListTop = saved_offset;
					long saved_id = savedInstanceState.getLong(BUNDLE_KEY_SAVED_ID, Long.MIN_VALUE);
					sign = savedInstanceState.getInt(BUNDLE_KEY_SAVED_ID_SIGN, 1);
					if (sign <= 0) {
						saved_id = saved_id * -1;
					}
					savedId = saved_id;

				} catch (Exception e) {
					// bury
				}
			}

			View root = inflater.inflate(R.layout.search_list_view, null);
			ViewGroup adHolder = (ViewGroup) root.findViewById(R.id.ad_container);
			if (adHolder != null && mAdContainer == null) {
				mAdContainer = new SSAdContainer(getActivity(), adHolder);
			}
			mListView = (SSMatrixItemListView) root.findViewById(android.R.id.list);
			// Pull-to-refresh is switched off; searches run again only through the Refresh menu
			// item or a new intent.
			mListView.disablePullToRefresh = true;
			mListView.setPullToRefreshEnabled(false);
			// The loader receives the orientation flag plus all saved state, and onCreateLoader
			// reads the flag from these args.
			Bundle args = new Bundle();
			args.putBoolean(KEY_ORIENTATION, orientation_change);
			if (savedInstanceState != null) {
				args.putAll(savedInstanceState);
			}
			// If no loader with id 0 exists yet, this calls onCreateLoader right away, which is
			// where the wipe happens. A loader that already exists is reused, and then nothing is
			// deleted.
			getLoaderManager().initLoader(0, args, this);
			// init starts the search at once: after the loader's wipe, so the wipe cannot take its rows
			LocalMatrixOperationListener ops = new LocalMatrixOperationListener(new Handler(), orientation_change);
			// The Handler is created on the thread running onCreateView, and the listener uses it
			// to post dialogs, toasts and refresh-indicator changes.
			mListView.init(getActivity(), ops);

			return root;
		}

		@Override
		public void onSaveInstanceState(Bundle outState) {
			super.onSaveInstanceState(outState);
			// remember search parameters
			outState.putString(SEARCH_QUERY, searchString);
			if (mListView != null) {
				outState.putInt(BUNDLE_KEY_SAVED_POSITION, mListView.first_visible_poistion);
				// Offset and id are saved as absolute values with separate sign entries;
				// onCreateView reverses this.
				outState.putInt(BUNDLE_KEY_SAVED_OFFSET, Math.abs(mListView.first_offset));
				outState.putInt(BUNDLE_KEY_SAVED_OFFSET_SIGN, (mListView.first_offset >= 0) ? 1 : 0);
				outState.putLong(BUNDLE_KEY_SAVED_ID, Math.abs(mListView.first_visible_id));
				outState.putInt(BUNDLE_KEY_SAVED_ID_SIGN, (mListView.first_visible_id < 0) ? 0 : 1);
			}
		}

		@Override
		public void onStart() {
			super.onStart();
			if (mAdContainer != null) {
				mAdContainer.start();
			}
		}

		@Override
		public void onStop() {
			super.onStop();
			if (mAdContainer != null) {
				mAdContainer.stop();
			}
		}

		@Override
		public void onPause() {
			super.onPause();
			if (mAdContainer != null) {
				mAdContainer.pause();
			}
		}

		@Override
		public void onResume() {
			super.onResume();
			if (mListView != null) {
				try {
					// The invalidation is posted so it runs after the view's pending work, and
					// mListView is checked again because it may have changed by then.
					Runnable resume_task = new Runnable() {

						@Override
						public void run() {
							if (mListView != null) {
								mListView.invalidateViews(TAG + " on Resume");
							}
						}
					};
					mListView.post(resume_task);
				} catch (Exception ie) {
					Log.d(TAG, "listviewposition onResume", ie);
				}
			}
			if (mAdContainer != null) {
				mAdContainer.resume();
			}
		}

		// -------- LOADER CALLBACKS capabilities ------
		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			// Without args the table is always wiped; with args it is wiped only when the view was
			// not recreated from saved state.
			boolean wipe = true;
			if (args != null) {
				// do not wipe if rotation
				wipe = !args.getBoolean(KEY_ORIENTATION);
			}

			if (wipe) {
				try {
					getActivity().getContentResolver().delete(DataStoreDefinition.SearchItems.CONTENT_URI, null, null);
				} catch (Exception ie) {
					Log.e(TAG, "onCreateLoader delete error:", ie);
				}
			}

			// No selection is given, so the cursor holds every row in SearchItems in the standard
			// item projection.
			return new CursorLoader(getActivity(), DataStoreDefinition.SearchItems.CONTENT_URI, SSItemCursorAdapter.projection_standard, null, null, null);

		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
			if (mListView != null) {
				// Relies on the adapter set up by mListView.init being a SimpleCursorAdapter;
				// swapCursor replaces the shown rows with the new cursor.
				SimpleCursorAdapter lAdapter = (SimpleCursorAdapter) mListView.getAdapter();
				lAdapter.swapCursor(data);
				if (data != null) {
					data.setNotificationUri(getActivity().getContentResolver(), DataStoreDefinition.SearchItems.CONTENT_URI);
				}

				// need to position on the last point
				if (SocialScopePreferences.getInstance().getBoolean("com.socialscope.stream.reset_position", SocialScopePreferences.PREFERENCE_RESET_STREAM_DEFAULT)) {
					savedPosition = ListView.INVALID_POSITION;
				}
				if (savedPosition >= 0) {
					try {
						mListView.updateScrollPosition(savedId, savedPosition, savedListTop);
					} catch (Exception ie) {
						Log.e(TAG, "failed setSelectionFromTop", ie);
					}
					// Cleared after one use, so later reloads caused by notifyChange do not jump
					// back to the saved row.
					savedPosition = ListView.INVALID_POSITION;
				}
			}
		}

		@Override
		public void onLoaderReset(Loader<Cursor> loader) {
			if (mListView != null) {
				SimpleCursorAdapter lAdapter = (SimpleCursorAdapter) mListView.getAdapter();
				lAdapter.swapCursor(null);
			}
		}

		@Override
		public ListAdapter getListAdapter() {
			return mListView.getAdapter();
		}

		@Override
		public SSMatrixItemListView getRefreshListView() {
			return mListView;
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			// Unregisters the list's refresh listener; the ad container is destroyed and set to
			// null, so the later lifecycle checks skip it.
			if (mListView != null && mListView.getRefreshListener() != null) {
				try {
					mListView.getRefreshListener().unregister();
				} catch (Exception e) {
					// bury
				}
			}
			if (this.mAdContainer != null) {
				mAdContainer.destroy();
				mAdContainer = null;
			}
		}

		@Override
		public void onListItemClick(ListView parent, View view, int position, long id) {
			// Clicks only act when the list's vertical scroll is not negative.
			if (parent.getScrollY() >= 0) {
				if (Constant.DEBUG_MODE) {
					Log.d(TAG, "onItemClick new item selected: " + position + "|" + view);
				}
				try {
					String mid;
					// Reads the "mid" column of the clicked row and passes it together with the
					// SearchItems URI, so the detail view can look the item up in this table.
					Cursor cursor = (Cursor) parent.getItemAtPosition(position);
					if (cursor != null) {
						int midIdx = cursor.getColumnIndex("mid");
						mid = cursor.getString(midIdx);
						Intent intent = new Intent(getActivity(), DetailViewActivity.class);
						intent.putExtra("com.socialscope.detail.mid", mid);
						intent.putExtra("com.socialscope.detail.db_uri", DataStoreDefinition.SearchItems.CONTENT_URI.toString());
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
					}

				} catch (Exception ie) {
					Log.e(TAG, "Could not open detail view - " + ie.toString());
				}
			}
		}

		@Override
		public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
			menu.add(Menu.NONE, REFRESH_MENU_ITEM, Menu.NONE, "Refresh");
			// Order 1 places Search after Refresh, whose order is Menu.NONE, i.e. 0.
			menu.add(Menu.NONE, SocialScopeFragmentActivity.SEARCH_MENU_ITEM, 1, "Search");
		}

		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			// Both own items report handled; any other item goes to the activity and returns its
			// result.
			boolean handled = true;
			switch (item.getItemId()) {
			case REFRESH_MENU_ITEM:
				try {
					if (getRefreshListView() != null) {
						getRefreshListView().getRefreshListener().triggerRefresh();
					}
				} catch (Exception ie) {
					// bury
				}
				break;
			case SocialScopeFragmentActivity.SEARCH_MENU_ITEM:
				// Passes the current query to the search listener and fires its click handler
				// directly.
				new CustomHeaderImpl.SeachListener(getActivity(), searchString).onClick(null);
				break;

			default:
				handled = getActivity().onOptionsItemSelected(item);
			}
			return handled;

		}

		/**
		 * Listener capable to work with {@link SSMatrixItemListView} implementation
		 */
		private static class LocalMatrixOperationListener implements SSMatrixItemListView.MatrixOperationListener {

			/**
			 * Projection for the duplicate check in processResponse, which only needs each row's
			 * mid.
			 */
			public static final String[] check_proj = { "_id", "mid" };
			private SSMatrixItemListView.MatrixRefreshTrigger trigger = null;
			private boolean orientation_change = false;
			/**
			 * Cleared through setActive; load, refresh, process and processResponse check it
			 * between steps and return early once it is false.
			 */
			private boolean active = true;
			private Handler handler;

			public LocalMatrixOperationListener(Handler _handler, boolean _orientation_change) {
				this.orientation_change = _orientation_change;
				this.handler = _handler;
			}

			@Override
			public void setRefreshTrigger(SSMatrixItemListView.MatrixRefreshTrigger _trigger) {
				trigger = _trigger;

			}

			@Override
			public void setActive(boolean _active) {
				active = _active;
			}

			public boolean isActive() {
				return active;
			}

			@Override
			public void load(Reference<Context> context, Cursor cursor) throws CredentialsException {
				if (context == null) {
					throw new NullPointerException("Context is null");
				}
				if (cursor == null) {
					throw new NullPointerException("Cursor is null");
				}
				if (TextUtils.isEmpty(searchString)) {
					handler.post(new Runnable() { public void run() { NotificationUtilities.createOkDialog(context.get(), R.string.error_empty_search, null).show(); } });
				} else if (!orientation_change) {
					if (trigger != null) {
						handler.post(new Runnable() {

							@Override
							public void run() {
								trigger.startRefresh();

							}
						});
					}
					if (isActive()) {
						process(context.get());
						if (isActive() && trigger != null) {
							handler.post(new Runnable() {

								@Override
								public void run() {
									trigger.stopRefresh();

								}
							});
						}
					}
				}
			}

			@Override
			public void loadMore(Reference<Context> context, Cursor cursor) throws CredentialsException {
				// not applied
			}

			@Override
			public void refresh(Reference<Context> context, Cursor cursor) throws CredentialsException {
				if (TextUtils.isEmpty(searchString)) {
					handler.post(new Runnable() { public void run() { NotificationUtilities.createOkDialog(context.get(), R.string.error_empty_search, null).show(); } });
				} else {
					if (trigger != null) {
						handler.post(new Runnable() {

							@Override
							public void run() {
								trigger.startRefresh();

							}
						});
					}
					// wipe data
					try {
						context.get().getContentResolver().delete(DataStoreDefinition.SearchItems.CONTENT_URI, null, null);
					} catch (Exception ie) {
						Log.e(TAG, "SearchItems error:", ie);
					}

					if (isActive()) {
						process(context.get());
						if (isActive() && trigger != null) {
							handler.post(new Runnable() {

								@Override
								public void run() {
									trigger.stopRefresh();

								}
							});
						}
					}
				}
			}

			/**
			 * Execute search request
			 * 
			 * @param context
			 */
			private void process(Context context) {

				if (isActive()) {
					try {
						Arg[] content = null;

						SearchProfile profile = new SearchProfile();
						profile.setQuery(searchString);
						profile.setNetworkId((byte) 0);
						// The profile id is the current time in milliseconds.
						profile.setId(System.currentTimeMillis());
						content = new Arg[] { new Arg("searches", profile) };

						if (isActive()) {
							Request req = Request.post(context, RequestURI.SEARCH, content, null, null, null, null);
							Response response = req.execute(((CalbeVoApplication) context.getApplicationContext()).getConnection());
							if (isActive()) {
								Response.SocialScopeError error = response.getException();

								if (error != null) {
									if (Constant.DEBUG_MODE) {
										Log.d(TAG, "error: " + error.getCode() + "|" + error.getMessage());
									}
								} else {
									// The payload is cast to a list of UpdateRecord; a null or
									// empty list makes processResponse insert and update nothing.
									List<UpdateRecord> pool = (List<UpdateRecord>) response.getContent("com.calbevo.lib.web.request.KEY_PAYLOAD");
									processResponse(context, pool);
								}
							}
						}

					} catch (CredentialsException ce) {
						showError(context, new Response.SocialScopeError(400, context.getString(R.string.error_400)));
					} catch (Exception ie) {
						Log.e(TAG, "Exception", ie);
						showError(context, new Response.SocialScopeError(-1, ie.getMessage()));
					}
				}
			}

			/**
			 * The toast is posted through the handler, so it is shown on the handler's thread and
			 * not on the thread that runs process.
			 */
			private void showError(final Context context, final Response.SocialScopeError error) {
				handler.post(new Runnable() {

					@Override
					public void run() {
						Toast.makeText(context, error.getMessage(), Toast.LENGTH_LONG).show();
					}
				});
			}

			/**
			 * Merges results into SearchItems keyed by mid. For example, keys a, b and a (second
			 * record A2) give the map {a: A2, b: B}; if b is already stored, A2 is inserted and B
			 * is passed to processItemUpdate. Every step checks the active flag and returns early
			 * once it is false.
			 */
			private void processResponse(Context context, List<UpdateRecord> pool) {
				if (pool != null && !pool.isEmpty()) {
					if (Constant.DEBUG_MODE) {
						Log.d(TAG, "List size: " + pool.size());
					}
					if (isActive()) {
						int index = 0;
						// Builds the WHERE clause for the duplicate check, for example mid in
						// ('a','b').
						StringBuffer sb = new StringBuffer();
						List<String> exist_mid = new ArrayList<String>();
						Hashtable<String, UpdateRecord> list = new Hashtable<String, UpdateRecord>();
						if (!pool.isEmpty()) {
							for (UpdateRecord r : pool) {
								if (isActive()) {
									// A later record with the same key replaces an earlier one, so
									// each mid is handled once.
									list.put(r.getKey(), r);
								} else {
									return;
								}
							}
							index = 0;
							sb.setLength(0);
							sb.append("mid");
							sb.append(" in (");
							for (String key : list.keySet()) {
								if (isActive()) {
									// Removes the mapped record from the caller's list; earlier
									// duplicates of that key stay in it.
									pool.remove(list.get(key));
								} else {
									return;
								}
								if (index > 0) {
									sb.append(',');
								}
								// sqlEscapeString quotes the key and escapes any quotes inside it,
								// so keys can be put straight into the clause.
								sb.append(DatabaseUtils.sqlEscapeString(key));
								index++;
							}
							sb.append(')');
						}

						if (!list.isEmpty()) {
							if (!isActive()) {
								return;
							}
							if (Constant.DEBUG_MODE) {
								Log.d(TAG, "insert_process(" + list.size() + "): ");
							}
							Cursor c = null;
							try {
								// If this query fails, exist_mid stays empty and every record is
								// treated as new.
								c = context.getContentResolver().query(DataStoreDefinition.SearchItems.CONTENT_URI, check_proj, sb.toString(), null, null);
								if (c != null && c.isBeforeFirst()) {
									int mid_idx = c.getColumnIndex("mid");
									while (c.moveToNext()) {
										if (isActive()) {
											if (!c.isNull(mid_idx)) {
												exist_mid.add(c.getString(mid_idx));
											}
										} else {
											return;
										}
									}
								}
							} catch (Exception ie) {
								Log.e(TAG, "query duplicates: ", ie);
							} finally {
								if (c != null) {
									c.close();
									c = null;
								}
							}

							// separate list of unique items and items to be updated
							ContentValues[] values = new ContentValues[list.size() - exist_mid.size()];

							index = 0;
							for (UpdateRecord item : list.values()) {
								if (!exist_mid.contains(item.getKey())) {
									if (isActive()) {
										try {
											// If conversion throws, the slot stays null but index
											// still advances, so the later records keep their own
											// slots.
											values[index] = DataStoreDefinition.SearchItems.getContentValues(item);
										} catch (Exception ie) {
											Log.e(TAG, "getting content value: " + item, ie);
										}
										index++;

									} else {
										return;
									}
								}
							}

							if (Constant.DEBUG_MODE) {
								Log.d(TAG, "Insert(" + values.length + ")");
							}
							if (values.length > 0) {
								try {
									context.getContentResolver().bulkInsert(DataStoreDefinition.SearchItems.CONTENT_URI, values);
								} catch (Exception ie) {
									Log.e(TAG, "bulk insert", ie);
									// If the bulk insert throws, each new record is inserted one
									// at a time through DataStoreProvider.insert.
									for (UpdateRecord item : list.values()) {
										if (!exist_mid.contains(item.getKey())) {
											if (isActive()) {
												try {
													DataStoreProvider.insert(context, DataStoreDefinition.SearchItems.CONTENT_URI, item, null);
												} catch (Exception e1) {
													Log.e(TAG, "Insert fail: " + item, e1);
												}

											} else {
												return;
											}
										}
									}
								}
							}
							if (Constant.DEBUG_MODE) {
								Log.d(TAG, "Duplicates(" + exist_mid.size() + ")");
							}
							if (!exist_mid.isEmpty()) {
								for (String key : exist_mid) {
									if (isActive()) {
										try {
											// Records whose mid is already stored are updated in
											// place with the fresh record from the map.
											ProcessUpdateQueueTask.processItemUpdate(context, DataStoreDefinition.SearchItems.CONTENT_URI, list.get(key), null);
										} catch (Exception e) {
											Log.e(TAG, "update fail: " + list.get(key), e);
										}
									} else {
										return;
									}
								}
							}

						}
						list.clear();
						exist_mid.clear();
						// Sent whenever the listener is still active, even if nothing changed, so
						// the loader's cursor requeries and the list redraws.
						context.getContentResolver().notifyChange(DataStoreDefinition.SearchItems.CONTENT_URI, null);
					}

				}

			}

		}
	}

}
