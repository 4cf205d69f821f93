/*
 * Shows stream items from a content provider in a list, remembers each list's scroll position
 * between pauses, and opens a matching screen when a row is tapped. setup records the content URI,
 * selection and row layout, then starts or restarts loader 0. onCreateLoader turns those values
 * into a CursorLoader query, and onLoadFinished swaps the result into the list's adapter and
 * restores the scroll position once. onPause writes the position to preferences under keys
 * prefixed by the analytics tag, and onResume reads them back into the fields that
 * restoreListPosition uses. The ad container is started, paused, resumed, stopped and destroyed
 * alongside the fragment's own lifecycle.
 */
package com.calbevo.lib.fragments;

import android.content.Intent;
import android.database.Cursor;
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.calbevo.lib.Constant;
import com.calbevo.lib.CustomHeaderImpl;
import com.calbevo.lib.R;
import com.calbevo.lib.activity.TabViewInterface;
import com.calbevo.lib.activity.contacts.NetworkProfileActivity;
import com.calbevo.lib.activity.detail.DetailViewActivity;
import com.calbevo.lib.activity.detail.PhotoDetailViewActivity;
import com.calbevo.lib.activity.list.PullToRefreshListView;
import com.calbevo.lib.activity.list.SSItemCursorAdapter;
import com.calbevo.lib.activity.list.SSItemListView;
import com.calbevo.lib.enumerations.NetworkType;
import com.calbevo.lib.store.DataStoreDefinition;
import com.calbevo.lib.util.SSAdContainer;
import com.calbevo.lib.util.SocialScopePreferences;
import com.calbevo.lib.util.Utilities;
import com.calbevo.lib.vo.contacts.ContactRecord;
import com.calbevo.lib.vo.item.Attachment;
import com.calbevo.lib.vo.item.Notification;
import com.calbevo.lib.vo.item.ext.ApplicationAdExtension;
import com.calbevo.lib.vo.item.ext.AttachmentExtension;

import java.util.List;

/**
 * Abstract base for list tabs that load rows through a cursor loader and answer the tab host's
 * scroll-to-top and touch-listener calls.
 */
public abstract class BaseSSItemListFragment extends PullToRefreshListFragment 
implements CustomHeaderImpl, TabViewInterface.FragmentInfoChangeListener, LoaderManager.LoaderCallbacks<Cursor> 
{

	private String TAG = BaseSSItemListFragment.class.getSimpleName();
	/**
	 * Keys for the saved instance state: layout id, selection clause and extra bundle.
	 */
	public static final String KEY_LAYOUT_ID = "com.calbevo.lib.activity.list.layout";
	public static final String KEY_WHERE = "com.calbevo.lib.activity.list.where";
	public static final String KEY_UPDATED_BUNDLE = "com.calbevo.lib.activity.list.bundle";
	public static final int CONTEXTUAL_SOCIALSCOPE                            = 0x0001;
	/**
	 * Evaluates to 2, one past CONTEXTUAL_SOCIALSCOPE.
	 */
	public static final int CONTEXTUAL_OPTION1                                = CONTEXTUAL_SOCIALSCOPE + 1;
	protected SSItemListView mListView;
	/**
	 * Also used as the prefix of every scroll-position preference key, so each list keeps its own
	 * saved position; a null tag is appended by StringBuffer as the text "null", so all untagged
	 * lists share one set of keys.
	 */
	protected String mAnalyticsTracker_tag = null;
	/**
	 * Kept so a listener set before the view exists can be attached in onCreateView.
	 */
	protected View.OnTouchListener touchListener = null;
	/**
	 * Created on the thread that builds the fragment; all posted tasks run on that thread's
	 * looper.
	 */
	protected Handler mHandler = new Handler();

	/**
	 * SQL selection passed to the CursorLoader with no selection arguments.
	 */
	protected String where = null;
	/**
	 * Row layout id; -1 means not set yet. It picks both the list row layout and the cursor
	 * projection.
	 */
	protected int layout_2 = -1;
	protected Bundle updated_bundle = null;
	protected Uri contentUri;
	/**
	 * Cleared on the first restoreListPosition call, so the saved position is applied at most once
	 * per instance.
	 */
	protected boolean mIsFirstLoad = true;
	protected SSAdContainer mAdContainer = null;
	protected View mRootView = null;

	/**
	 * Suffixes appended to the analytics tag to form preference keys; offset and id are stored as
	 * absolute values with a separate sign key.
	 */
	public static final String BUNDLE_KEY_SAVED_ID = "com.calbevo.list.saved.id";
	public static final String BUNDLE_KEY_SAVED_ID_SIGN = "com.calbevo.list.saved.id.sign";
	public static final String BUNDLE_KEY_SAVED_OFFSET = "com.calbevo.list.saved.offset";
	public static final String BUNDLE_KEY_SAVED_OFFSET_SIGN = "com.calbevo.list.saved.offset.sign";
	public static final String BUNDLE_KEY_SAVED_POSITION = "com.calbevo.list.saved.position";

	private static final boolean verbose_log = false;

	// Provides a hook for scrolling to the top of the list.
	@Override
	public void scrollToTop() {
		if (mListView != null) {
			mListView.scrollToTop();
		}
	}

	public String getAnalyticsName() {
		return mAnalyticsTracker_tag;
	}

	/**
	 * Does nothing when the bundle is null; otherwise uses the basic list layout.
	 */
	protected void setup(String where, Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			setup(where, R.layout.list_basic_layout, savedInstanceState);
		}
	}

	/**
	 * The bundle must be non-null or nothing is set and no load starts. The content URI may arrive
	 * as a Uri or as a String; any other type leaves contentUri unchanged.
	 */
	protected void setup(String _where, int _layout, Bundle updatedBundle) {
		if (updatedBundle != null) {
			this.layout_2 = _layout;
			Object uriIn = updatedBundle.get("com.calbevo.lib.activity.TabViewInterface.content.uri");
			if (uriIn instanceof Uri) {
				contentUri = (Uri) uriIn;
			} else if (uriIn instanceof String) {
				String uri = (String) uriIn;
				contentUri = Uri.parse(uri);
			}
			this.where = _where;

			// restartLoader drops the existing loader so the new URI and selection take effect;
			// initLoader would reuse an existing loader with its old query.
			if (getLoaderManager().getLoader(0) != null) {
				getLoaderManager().restartLoader(0, null, BaseSSItemListFragment.this);
			} else {
				getLoaderManager().initLoader(0, null, BaseSSItemListFragment.this);
			}
		}
	}

	@Override
	public void setListOnTouchListener(View.OnTouchListener l) {
		touchListener = l;
		if (mListView != null) {
			mListView.setOnTouchListener(touchListener);
		}

	}

	/**
	 * Restores the selection and URI from saved state only if setup has not already provided them.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if (savedInstanceState != null) {
			if (TextUtils.isEmpty(where)) {
				where = savedInstanceState.getString(KEY_WHERE);
			}
			if (contentUri == null) {
				String uri = savedInstanceState.getString("com.calbevo.lib.activity.TabViewInterface.content.uri");
				if (!TextUtils.isEmpty(uri)) {
					contentUri = Uri.parse(uri);
				}
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.tab_list_view, container, false);
		// A layout set by setup wins over the saved one.
		if (savedInstanceState != null && layout_2 == -1) {
			layout_2 = savedInstanceState.getInt(KEY_LAYOUT_ID);
		}

		View button = mRootView.findViewById(R.id.post_update_button);
		if (button != null) {
			button.setOnClickListener(new CustomHeaderImpl.PostUpdateListener(getActivity()));
		}
		this.mListView = (SSItemListView) mRootView.findViewById(android.R.id.list);
		RelativeLayout adHolder = (RelativeLayout) mRootView.findViewById(R.id.ad_container);
		if (adHolder != null && mAdContainer == null) {
			mAdContainer = new SSAdContainer(getActivity(), adHolder);    
		}
		if (mListView != null) {
			mListView.appendTagIdent(mAnalyticsTracker_tag);
		}
		// Marks whether the fragment is new, which restoreListPosition uses to decide whether to
		// honour the reset-position preference.
		if (savedInstanceState != null){
			newFragement=false;
		}else {
			newFragement=true;
		}

        // set new list view options
        mListView.setRefreshEnabled(false);
		// Refresh stays off until onLoadFinished enables it after the first data arrives.
		mListView.init(getActivity(), null, layout_2);
		if (touchListener != null) {
			mListView.setOnTouchListener(touchListener);
		}

		return mRootView;
	}

	/**
	 * Releases view references and the ad container so the detached view hierarchy and its
	 * drawables can be freed.
	 */
	@Override
	public void onDestroyView(){
		if (mListView != null) {
			mListView.setOnTouchListener(null);
			try{
				if (mListView.getRefreshListener()!=null){
					mListView.getRefreshListener().unregister();
				}
			}catch(Exception e){
				//Throws exception if not registered, this is ok
			}
		}
		if ( mAdContainer != null ) {
			mAdContainer.destroy();
			// Nulling it lets the next onCreateView build a fresh container, since that method
			// only creates one when this field is null.
			mAdContainer = null;
		}
		if ( mRootView != null ) {
			Utilities.unbindDrawables(mRootView);
		}
		mRootView = null;
		mListView = null;
		mAdContainer = null;
		super.onDestroyView();
	}

	/**
	 * The URI is stored as a string because onActivityCreated reads it back with getString.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(KEY_LAYOUT_ID, layout_2);
        if (!TextUtils.isEmpty(where)) {
            outState.putString(KEY_WHERE, where);
        }
		if (contentUri != null) {
			outState.putString("com.calbevo.lib.activity.TabViewInterface.content.uri", contentUri.toString());
		}    		
		if (updated_bundle != null) {
			outState.putBundle(KEY_UPDATED_BUNDLE, updated_bundle);
		}
	}

	/**
	 * The list view is used without a null check here.
	 */
	public void onStop() {
		Log.d(TAG, "ListView OnStop");
		super.onStop();
		mListView.onStop();
		if ( mAdContainer != null ) {
			mAdContainer.stop();
		}
	}

	public void onStart() {
		Log.d(TAG, "ListView OnStart");
		super.onStart();
		if ( mAdContainer != null ) {
			mAdContainer.start();
		}
	}
	/**
	 * Saves the first visible position, its pixel offset and its row id under tag-prefixed keys.
	 * Example: offset -35 is stored as 35 with sign 0, and onResume turns it back into -35; id -7
	 * becomes 7 with id sign 0.
	 */
	@Override
	public void onPause() {
		super.onPause();
		Log.d(TAG, "ListView OnPause");
		if (mListView != null) {
			SocialScopePreferences prefs = SocialScopePreferences.getInstance();

			StringBuffer keyBuilder = new StringBuffer();
			keyBuilder.setLength(0);
			keyBuilder.append(mAnalyticsTracker_tag).append(BUNDLE_KEY_SAVED_POSITION);
			prefs.setInt(keyBuilder.toString(), mListView.first_visible_poistion);
			savedPosition = mListView.first_visible_poistion;

			Log.d(TAG,"SETT OFFSET: " + keyBuilder.toString() + ":" + mListView.first_visible_poistion);
			keyBuilder.setLength(0);
			keyBuilder.append(mAnalyticsTracker_tag).append(BUNDLE_KEY_SAVED_OFFSET);
			prefs.setInt(keyBuilder.toString(), Math.abs(mListView.first_offset));

			keyBuilder.setLength(0);
			keyBuilder.append(mAnalyticsTracker_tag).append(BUNDLE_KEY_SAVED_OFFSET_SIGN);
			// Offset sign is 1 for zero or positive and 0 for negative.
			prefs.setInt(keyBuilder.toString(), mListView.first_offset>=0?1:0);

			savedListTop = mListView.first_offset;

			keyBuilder.setLength(0);
			keyBuilder.append(mAnalyticsTracker_tag).append(BUNDLE_KEY_SAVED_ID);
			prefs.setLong(keyBuilder.toString(), Math.abs(mListView.first_visible_id));

			keyBuilder.setLength(0);
			keyBuilder.append(mAnalyticsTracker_tag).append(BUNDLE_KEY_SAVED_ID_SIGN);
			// Id sign uses the same encoding: 0 for negative, 1 otherwise.
			prefs.setInt(keyBuilder.toString(), mListView.first_visible_id<0?0:1);
			savedId = mListView.first_visible_id;
		}

		if ( mAdContainer != null ) {
			mAdContainer.pause();
		}
	}

	/**
	 * True unless the view was recreated from saved state.
	 */
	boolean newFragement = true;
	int savedPosition = 0;
	int savedListTop = 0;
	/**
	 * Long.MIN_VALUE marks no saved id.
	 */
	long savedId = Long.MIN_VALUE;

	/**
	 * Reloads the saved position from preferences, then schedules a redraw of the rows and resumes
	 * ads.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		Log.d(TAG, "LISTVIEW OnRESUME");
		try {
			SocialScopePreferences prefs = SocialScopePreferences.getInstance();
			StringBuffer keyBuilder = new StringBuffer();
			keyBuilder.setLength(0);
			keyBuilder.append(mAnalyticsTracker_tag).append(BUNDLE_KEY_SAVED_POSITION);
			// Default -1 means nothing saved, so restoreListPosition will not scroll.
			savedPosition = prefs.getInt(keyBuilder.toString(), -1);
			Log.d(TAG,"GETT OFFSET: " + keyBuilder.toString() + ":" +savedPosition );
			keyBuilder.setLength(0);
			keyBuilder.append(mAnalyticsTracker_tag).append(BUNDLE_KEY_SAVED_OFFSET);
			int saved_offset = prefs.getInt(keyBuilder.toString(), 0);
			keyBuilder.setLength(0);
			keyBuilder.append(mAnalyticsTracker_tag).append(BUNDLE_KEY_SAVED_OFFSET_SIGN);
			// Missing sign keys default to 1, keeping the stored value positive.
			int sign = prefs.getInt(keyBuilder.toString(), 1);
			if (sign<=0) {
				saved_offset *= -1;
			}
			savedListTop = saved_offset;
			keyBuilder.setLength(0);
			keyBuilder.append(mAnalyticsTracker_tag).append(BUNDLE_KEY_SAVED_ID);
			long saved_id = prefs.getLong(keyBuilder.toString(), Long.MIN_VALUE);
			keyBuilder.setLength(0);
			keyBuilder.append(mAnalyticsTracker_tag).append(BUNDLE_KEY_SAVED_ID_SIGN);            
			if (prefs.getInt(keyBuilder.toString(), 1)<=0) {
				saved_id *= -1;
			}
			savedId = saved_id;
		} catch (Exception e) {
			if (Constant.DEBUG_MODE) {
				Log.e(TAG, "listviewposition ex onResume("+where+") - Listpos=" + mListView.first_visible_poistion 
						+ " - ofsset=" + mListView.first_offset
						+ " - id = " + mListView.first_visible_id, e);
			}
			if (Constant.DEBUG_MODE) {
				Log.e(TAG, "listviewposition ex onResume("+where+") - Savedpos=" + savedPosition 
						+ " - ofsset=" + savedListTop
						+ " - id = " + savedId, e);
			}
		}


		if (mListView != null) {
			try {
				// Runs later on the handler's thread, so it checks again whether the view still
				// exists.
				Runnable task = new Runnable() {
					@Override
					public void run() {
						if (mListView!=null) {
							mListView.invalidateViews(TAG + " on Resume");
						}
					}
				};
				mHandler.post(task);
			} catch (Exception e) {
				Log.d(TAG, "listviewposition onResume", e);
			}
		}

		if ( mAdContainer != null ) {
			mAdContainer.resume();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Returns the list view's own adapter, so it fails if called when there is no view.
	 */
	@Override
	public ListAdapter getListAdapter() {
		return mListView.getAdapter();
	}

	@Override
	public PullToRefreshListView getRefreshListView() {
		return mListView;
	}

	/**
	 * Queries contentUri with the projection for the current layout and the stored selection,
	 * without arguments or sort order.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new CursorLoader(getActivity(), contentUri,
				SSItemCursorAdapter.getProjectionForLayout(layout_2), where, null,
				null);
	}

	/**
	 * Ignored if the view is gone. swapCursor hands back the previous cursor without closing it.
	 */
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		if (mListView != null) {
			mListView.setRefreshEnabled(true);
			SimpleCursorAdapter lAdapter = (SimpleCursorAdapter) mListView.getAdapter();
			lAdapter.swapCursor(data);

			if (data != null) {
				// Registers the cursor for change notifications on contentUri, so later changes
				// there trigger a reload.
				data.setNotificationUri(getActivity().getContentResolver(), contentUri);
			}
			restoreListPosition();
		}
	}

	/**
	 * On the first load only, scrolls to the saved row unless the reset preference is on for a new
	 * fragment. Example: new fragment with reset on sets savedPosition to -1, so no scroll is
	 * posted.
	 */
	protected void restoreListPosition() {
		if (mListView != null && mIsFirstLoad) {
			mIsFirstLoad = false;
			boolean resetPos = SocialScopePreferences.getInstance().getBoolean("com.socialscope.stream.reset_position", SocialScopePreferences.PREFERENCE_RESET_STREAM_DEFAULT);
			if(resetPos && newFragement){
				savedPosition = -1;
			}
			Log.d(TAG, "Analytics: " + mAnalyticsTracker_tag);
			if (savedPosition >= 0) {
				if (Constant.DEBUG_MODE) {
					Log.d(TAG, "restoreListPosition setting save position: " + savedPosition + " - " + savedListTop);
				}
				try {
					// This check only logs; the saved values are used either way.
					if (mListView.first_visible_poistion != -1 && mListView.first_visible_poistion != 1) {
						Log.d(TAG, "onLoadFinish: PullToRefreshListView - setting savedPosition to existing first visible position: " + mListView.first_visible_poistion + ", from: " + savedPosition );
					}
					// Posted so the scroll runs after the current message, once the adapter has
					// its new cursor.
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							if (mListView != null) {
								mListView.updateScrollPosition(savedId, savedPosition, savedListTop);
							}
						}
					});

				} catch (Exception e) {
					Log.e(TAG, "failed setSelectionFromTop", e);
				}
				// Cleared so the same saved position is not applied again.
				savedPosition = -1;
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {

	}

	/**
	 * Acts only when the list is not scrolled below zero. The row's type picks the target:
	 * mentions on Twitter open the detail view by mid, other mentions build a notification, ads
	 * open their app link, and all other rows open the detail view. Errors are logged and nothing
	 * starts.
	 */
	@Override
	public void onListItemClick(ListView parent, View view, int position, long id) {
		int scrollY = parent.getScrollY();
		if (scrollY <= 0) {
			try {
				Cursor cursor = (Cursor) parent.getItemAtPosition(position);
				if (cursor != null) {
					String mid = cursor.getString(cursor.getColumnIndex("mid"));
					if (TextUtils.isEmpty(mid)) {
						Log.e(TAG, "Mid is null or empty");
					} else {
						Intent intent = null;
						String type =  cursor.getString(cursor.getColumnIndexOrThrow("type"));
						if (DataStoreDefinition.ItemContentType.MENTIONED.toString().equalsIgnoreCase(type)) {
							String network = cursor.getString(cursor.getColumnIndex("network"));
							if (network != null && network.equals(String.valueOf(NetworkType.twitter))) {
								intent = new Intent(getActivity(), DetailViewActivity.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								intent.putExtra("com.socialscope.detail.mid", mid);
								if (contentUri instanceof Uri ) {
									intent.putExtra("com.socialscope.detail.db_uri", contentUri.toString());
								}
							} else {
								String notify_id = cursor.getString(cursor.getColumnIndexOrThrow("notify_id"));
								String notify_type = cursor.getString(cursor.getColumnIndexOrThrow("notify_type"));
								String notify_url = cursor.getString(cursor.getColumnIndexOrThrow("notify_url"));
								String notify_cursor = cursor.getString(cursor.getColumnIndexOrThrow("notify_cursor"));
								// A notification is only built when its type, id and cursor are
								// all present; otherwise its URL, if any, opens directly.
								if (!TextUtils.isEmpty(notify_type) && !TextUtils.isEmpty(notify_id) && !TextUtils.isEmpty(notify_cursor)) {
									Notification.NotifyType ntype = Notification.NotifyType.fromName(notify_type);
									Notification n = new Notification(notify_url, notify_id, notify_cursor, ntype);
									if (ntype == Notification.NotifyType.posts || ntype == Notification.NotifyType.wall_post) {
										intent = new Intent(getActivity(), DetailViewActivity.class);
										intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										intent.putExtra("com.socialscope.detail.notification.object", n);
										intent.putExtra("com.socialscope.detail.db_uri", contentUri.toString());    
									} else if (ntype == Notification.NotifyType.photo) {
										intent = new Intent(getActivity(), PhotoDetailViewActivity.class);
										intent.putExtra("com.calbevo.lib.activity.detail.photo.notification", n);

									} else if ( ntype == Notification.NotifyType.profile) {
										ContactRecord rec = new ContactRecord();
										// The network column holds a numeric network code here; a
										// non-numeric value throws and is caught by the outer
										// handler.
										rec._network = Byte.parseByte(network);
										rec.fullname = cursor.getString(cursor.getColumnIndex("from_name"));
										try {
											NetworkType networkType = SocialScopePreferences.getInstance().getNetwork(rec._network);
											// Username is only copied for networks that support
											// usernames; lookup failures leave it unset.
											if (networkType.supportsCapability("supportsUsernames")) {
												rec.username = cursor.getString(cursor.getColumnIndex("from_username"));    
											}  
										} catch (Exception e) {}
										rec.uid = n.getId();
										rec.user_type = (byte) cursor.getInt(cursor.getColumnIndex("from_type"));
										rec.profileimage = cursor.getString(cursor.getColumnIndex("profile_pic_url"));
										rec.source_account = cursor.getString(cursor.getColumnIndex("src_user"));
										// For user type 4 on networks other than Facebook and
										// Foursquare no intent is created, so the tap does
										// nothing.
										if (rec.user_type == 4) {
											// Pages and venues open in the browser; the intent is started below
											if (rec._network == NetworkType.facebook) {
												intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://touch.facebook.com/profile.php?id=" + rec.uid));
											} else if (rec._network == NetworkType.foursq) {
												intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://m.foursquare.com/venue/" + rec.uid));
											}
										} else {
											intent = new Intent(getActivity(), NetworkProfileActivity.class);
											intent.putExtra("com.scope.network.profile.contact", rec);
										}
									} else {       					
										intent = new Intent(Intent.ACTION_VIEW,  Uri.parse(notify_url));
									}
								} else if (!TextUtils.isEmpty(notify_url)) {
									intent = new Intent(Intent.ACTION_VIEW,  Uri.parse(notify_url));
								}
							}
						} else if (DataStoreDefinition.ItemContentType.AD.toString().equalsIgnoreCase(type)) {
							String adJSON =  cursor.getString(cursor.getColumnIndex("attachment"));
							if (adJSON != null) {
								int network = cursor.getInt(cursor.getColumnIndex("network"));
								// Only ads from the appia network have a link to open.
								if (network == NetworkType.appia) {
									Attachment itemAttachment = Attachment.getAttachment(adJSON);
									List<AttachmentExtension> exts = itemAttachment.getExtenstions();
									// If several application-ad extensions have URLs, the last one
									// in the list wins.
									for (AttachmentExtension ext : exts) {
										if (ext instanceof ApplicationAdExtension) {
											ApplicationAdExtension appAd = (ApplicationAdExtension) ext;
											if (appAd != null && !TextUtils.isEmpty(appAd.getUrl())) {
												intent = new Intent(Intent.ACTION_VIEW,  Uri.parse(appAd.getUrl()));
											}
										}
									}
								}
							}
						} else {
							intent = new Intent(getActivity(), DetailViewActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.putExtra("com.socialscope.detail.mid", mid);
							intent.putExtra("com.socialscope.detail.db_uri", contentUri.toString());
							String photo = cursor.getString(cursor.getColumnIndex("profile_pic_url"));
							String username = cursor.getString(cursor.getColumnIndex("from_username"));
							String name = cursor.getString(cursor.getColumnIndex("from_name"));
							String network = cursor.getString(cursor.getColumnIndex("network"));
							// Username is blanked for networks without usernames; if the lookup
							// fails the username is sent unchanged.
							try {
								NetworkType networkType = SocialScopePreferences.getInstance().getNetwork(Byte.parseByte(network));
								if (!networkType.supportsCapability("supportsUsernames")) {
									username = "";
								}
							} catch (Exception e) {}
							intent.putExtra("KEY_TEMP_PIC_URL", photo);
							intent.putExtra("KEY_TEMP_USERNAME", username);
							intent.putExtra("KEY_TEMP_NAME", name);
							intent.putExtra("KEY_TEMP_NETWORK", network);
						}
						// Intent stays null when no branch matched, for example an ad without a
						// URL.
						if (intent != null) {
							startActivity(intent);
						}
					}
				}
			} catch (Exception ie) {
				Log.e(TAG, "Could not open detail view - " + ie.toString());
			}
		}
	}
}
