/*
 * Shows one social update in full detail and lets the user reply, like, favorite, share, forward,
 * mute or delete it. onCreate builds the static screen: layout, gesture overlay, ad container and
 * logout receiver. onPostCreate then either renders a record restored from saved state or starts
 * DetailLoaderAsyncTask, which resolves a record, notification or place id from the launching
 * intent before setupScreen builds the header, body, attachments, metadata, toolbar, comments and
 * counters. showDetail then starts one remote fetch whose shared callback stores the fresher
 * record in the content provider and redraws parts of the screen. Shared mutable state includes
 * record, the scratch buffer, more_options and the weakly held WebViews that onDestroy destroys,
 * while the waiting_for list drives the header spinner across all pending work.
 */
package com.calbevo.lib.activity.detail;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.gesture.Gesture;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.gesture.GestureOverlayView;
import android.gesture.Prediction;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ch.boye.httpclientandroidlib.NameValuePair;
import ch.boye.httpclientandroidlib.client.utils.URLEncodedUtils;

import com.calbevo.lib.CalbeVoApplication;
import com.calbevo.lib.Constant;
import com.calbevo.lib.R;
import com.calbevo.lib.SocialScopeFragmentActivity;
import com.calbevo.lib.activity.async.CreateMuteTask;
import com.calbevo.lib.activity.async.DeleteUpdateTask;
import com.calbevo.lib.activity.async.ShowDetailTask;
import com.calbevo.lib.activity.async.ShowNotificationDetailTask;
import com.calbevo.lib.activity.async.ShowPlaceTipsTask;
import com.calbevo.lib.activity.contacts.NetworkProfileActivity;
import com.calbevo.lib.activity.post.PostUpdateActivity;
import com.calbevo.lib.activity.widget.ReplyCommentArea;
import com.calbevo.lib.activity.widget.UserHeader;
import com.calbevo.lib.activity.widget.ViglinkTextView;
import com.calbevo.lib.enumerations.CommandType;
import com.calbevo.lib.enumerations.NetworkType;
import com.calbevo.lib.image.GifWebView;
import com.calbevo.lib.image.urlimage.URLImageView;
import com.calbevo.lib.image.urlimage.UrlImageViewHelper;
import com.calbevo.lib.store.DataStoreDefinition;
import com.calbevo.lib.store.DataStoreProvider;
import com.calbevo.lib.util.NotificationUtilities;
import com.calbevo.lib.util.SSAdContainer;
import com.calbevo.lib.util.SocialScopePreferences;
import com.calbevo.lib.util.Utilities;
import com.calbevo.lib.util.ViglinkLinkify;
import com.calbevo.lib.util.updates.UpdateFunctionsUtilities;
import com.calbevo.lib.vo.NetworkAccount;
import com.calbevo.lib.vo.contacts.ContactRecord;
import com.calbevo.lib.vo.item.Notification;
import com.calbevo.lib.vo.item.SourceApplication;
import com.calbevo.lib.vo.item.UpdateRecord;
import com.calbevo.lib.vo.item.ext.AlbumExtension;
import com.calbevo.lib.vo.item.ext.AttachmentExtension;
import com.calbevo.lib.vo.item.ext.AudioExtension;
import com.calbevo.lib.vo.item.ext.GeoExtension;
import com.calbevo.lib.vo.item.ext.LinkExtension;
import com.calbevo.lib.vo.item.ext.PictureExtension;
import com.calbevo.lib.vo.item.ext.VideoExtension;
import com.calbevo.lib.vo.post.UpdateStatus;
import com.calbevo.lib.vo.user.Forwarded;
import com.calbevo.lib.vo.user.InReplyTo;
import com.calbevo.lib.vo.user.UpdateUser;
import com.calbevo.lib.web.request.Response;
import com.google.android.apps.analytics.easytracking.TrackedActivity;

import java.lang.ref.WeakReference;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Also acts as the gesture listener for the overlay set up in onCreate; recognized swipes are
 * routed to the author's profile or to onBackPressed.
 */
public class DetailViewActivity extends TrackedActivity implements GestureOverlayView.OnGesturePerformedListener {

	private static final boolean verbose_log = false;
	private static final String TAG = DetailViewActivity.class.getSimpleName();
	/**
	 * Log tag used only by the spinner bookkeeping in addWaiting_For and removeWaiting_For, so the
	 * add and remove sequence can be followed apart from the general TAG output when
	 * Constant.DEBUG_MODE is on.
	 */
	public static final String TAG_DEBUG = "SpinnerDebug";

	/**
	 * Intent extra keys read by DetailLoaderAsyncTask. KEY_DB_URI replaces the default items URI.
	 * The record is then found by KEY_RECORD_MID first; otherwise KEY_PLACE_ID switches to place
	 * mode; otherwise a serialized KEY_RECORD and KEY_NOTIFICATION_RECORD are taken from the
	 * extras. Only the first present, non-empty choice in that order is used.
	 */
	public static final String KEY_DB_URI = "com.socialscope.detail.db_uri";
	public static final String KEY_RECORD_MID = "com.socialscope.detail.mid";
	public static final String KEY_NOTIFICATION_RECORD = "com.socialscope.detail.notification.object";
	public static final String KEY_PLACE_ID = "com.socialscope.detail.placeid";
	public static final String KEY_RECORD = "com.socialscope.detail.record";
	/**
	 * Header fallbacks passed by the caller so the name, username and photo can be drawn before
	 * the record is loaded. KEY_TEMP_NETWORK carries a network byte as a decimal string, and the
	 * same keys are reused for the saved instance state.
	 */
	public static final String KEY_TEMP_PIC_URL = "KEY_TEMP_PIC_URL";
	public static final String KEY_TEMP_USERNAME = "KEY_TEMP_USERNAME";
	public static final String KEY_TEMP_NAME = "KEY_TEMP_NAME";
	public static final String KEY_TEMP_NETWORK = "KEY_TEMP_NETWORK";

	/**
	 * Scratch buffer shared by most setup methods and the comment poster. Every user clears it
	 * with setLength(0) before writing, so a value built in it is only meaningful until the next
	 * user clears it and must be consumed before another setup method runs.
	 */
	private StringBuffer buffer = new StringBuffer();
	/**
	 * The update being shown. It is set by DetailLoaderAsyncTask on its worker thread, by
	 * onRestoreInstanceState, or by showdetail_callback with the freshly fetched copy. Null means
	 * nothing is loaded yet, which is why setupScreen and showDetail branch on it and most setup
	 * methods require it to be non-null.
	 */
	private UpdateRecord record = null;
	/**
	 * Notification the screen was opened for. When no stored record matched it and record is still
	 * null, showDetail fetches the detail through the notification task instead.
	 */
	private Notification notification = null;
	private Handler handler = new Handler();
	/**
	 * Objects whose completion the header spinner waits for, namely the loader task and
	 * showdetail_callback. Entries are compared with equals, and the spinner stops only when the
	 * list becomes empty again.
	 */
	private List<Object> waiting_for = new ArrayList<Object>();
	protected UserHeader user_header = null;
	protected ReplyCommentArea comment_holder = null;
	/**
	 * Closes this screen on the logout broadcast. It is registered in onCreate and unregistered
	 * either in onDestroy or when the broadcast arrives.
	 */
	private UserStatusBroadcastReceiver broadcast_reciever = null;

	/**
	 * Content provider URI used for lookups, for the update after a fetch and for deletion.
	 * KEY_DB_URI may replace it, and place mode sets it to null.
	 */
	private Uri content_uri = DataStoreDefinition.Items.CONTENT_URI;
	/**
	 * Place id from KEY_PLACE_ID. When it is non-empty and no record exists, the screen shows
	 * place tips instead of an update, and setupComments swaps the section header text.
	 */
	private String place_id = null;

	/**
	 * At most one loader runs at a time. The field is read and written only under
	 * mLoaderTask_lock; it is set when the task starts and cleared in onPostExecute or
	 * onCancelled, and onDestroy cancels whatever is still set.
	 */
	private DetailLoaderAsyncTask mLoaderTask = null;
	/**
	 * Weak references to every WebView this screen fills (raw HTML, captions, GIFs), so onDestroy
	 * can destroy those still alive without the list keeping them from being collected.
	 */
	private ArrayList<WeakReference<WebView>> mWebViews = new ArrayList<WeakReference<WebView>>();
	/**
	 * Held weakly so onDestroy can strip the attachment views without the activity pinning the
	 * container.
	 */
	private WeakReference<LinearLayout> mAttachmentContainer = null;
	private final Object mLoaderTask_lock = new Object();

	/**
	 * Same locking pattern as mLoaderTask, used for all three fetch tasks. showDetail starts a
	 * task only while its field is null, and showdetail_callback or an unsuccessful start clears
	 * it, so calling showDetail again while a fetch is pending does nothing.
	 */
	private ShowDetailTask mShowDetailTask = null;
	private final Object mShowDetailTask_lock = new Object();

	private ShowNotificationDetailTask mShowNotificationDetailTask = null;
	private final Object mShowNotificationDetailTask_lock = new Object();

	private ShowPlaceTipsTask mShowPlaceTipsTask = null;
	private final Object mShowPlaceTipsTask_lock = new Object();
	/**
	 * View the most recent context menu was built for, kept weakly so onContextItemSelected can
	 * act on it; onCreateContextMenu clears the old reference before replacing it.
	 */
	private WeakReference<View> mContextSelectedView = null;

	/**
	 * Loaded from a raw resource in onCreate and queried in onGesturePerformed. The listener is
	 * attached only when the load succeeds, so recognize is only reached on a loaded library.
	 */
	private GestureLibrary mGestureLibrary = null;
	
	/**
	 * HTML wrapper with a viewport pinned to device width at scale 1 and a margin-free gray body,
	 * meant to be paired with HTML_FOOTER.
	 */
	private static final String HTML_HEADER = "<html>" +
			"<head>" +
			"<meta name=\"viewport\" content=\"width=device-width, initial-scale=1, maximum-scale=1\">" +
			"<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\"/> </head>" +
			"<body style=\"margin: 0px; padding: 0px; background: #eeeeee;\">";
	private static final String HTML_FOOTER = "</body></html>";
	/**
	 * URL that an attachment or link button already opens. setupBody or
	 * setupAttachmentExtensionLink sets it, and setupReferenceUrl compares the record's reference
	 * URL against it so the same address does not get a second button.
	 */
	private String mWebButtonUrl = null;
	
	/**
	 * Created in onCreate only when the layout has an ad holder. Each lifecycle callback forwards
	 * to it when it is non-null, and onDestroy destroys it and drops the reference.
	 */
	protected SSAdContainer mAdContainer = null;

	/**
	 * Created on first use in setupComments and reused for every comment row after that.
	 */
	private LayoutInflater inflator = null;


	/**
	 * Renders everything the current state allows. With a record, the full screen is built and
	 * showDetail then fetches comments and extra data. The order matters: setupBody calls
	 * setupReferenceUrl only after the attachments have set mWebButtonUrl, and setupToolBar
	 * assigns comment_holder. With only a notification or a place id, just the header from the
	 * temp extras is drawn before the fetch. With none of these, nothing happens.
	 */
	private void setupScreen(){
		if (record != null) {
			setupDetailHeader();
			setupBody();
			setupMessageInfo();
			setupToolBar();
			setupComments();
			setupLikes();
			setupCustomActionBar();
			setupForwards();
			showDetail();
		} else if (notification != null || !TextUtils.isEmpty(place_id)) {
			setupDetailHeader();
			showDetail();
		}
	}

	/**
	 * Runs after onCreate and onRestoreInstanceState, so a record restored from saved state is
	 * rendered at once. Otherwise the temp header is drawn immediately and one loader task is
	 * started under its lock and added to waiting_for, which keeps the header spinner running
	 * until onPostExecute removes it.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		
		if(record == null){
			setupDetailHeader();

			synchronized (mLoaderTask_lock) {
				if (mLoaderTask == null) {
					mLoaderTask = new DetailLoaderAsyncTask();
					mLoaderTask.execute();
					addWaiting_For(mLoaderTask,mLoaderTask.getClass().getSimpleName());
				}
			}
		} else {
			setupScreen();
		}
	}


	/**
	 * Resolves the record, notification or place id from the intent extras off the main thread,
	 * then renders on the main thread. The Long result is always null; only the side effects on
	 * the activity fields matter.
	 */
	private class DetailLoaderAsyncTask extends AsyncTask <Object, Integer, Long>{

		/**
		 * Precedence is a stored row matched by KEY_RECORD_MID, then KEY_PLACE_ID, then the
		 * serialized record and notification. Nothing is done when a record already exists.
		 */
		@Override
		protected Long doInBackground(Object... params) {
			if(record == null){
				Bundle extras = getIntent().getExtras();
				// Starts from the default items URI on every run, so a KEY_DB_URI override applies
				// only when it is present and non-empty.
				content_uri = DataStoreDefinition.Items.CONTENT_URI;
				String strUri = extras.getString(KEY_DB_URI);
				if (!TextUtils.isEmpty(strUri)) {
					content_uri = Uri.parse(strUri);
				} 
				if(!isCancelled() && extras != null) {
					// Takes only the first row that converts. The break ends the loop after that
					// row, but a conversion exception skips the break, is logged, and the next row
					// is tried. A cancelled task still breaks without setting record. Query
					// failures are logged and leave record null, so unless a notification or place
					// id applies, setupScreen has nothing to draw.
					if(extras.containsKey(KEY_RECORD_MID) && !TextUtils.isEmpty(extras.getString(KEY_RECORD_MID))){	
						Cursor cursor = null;
						try {
							cursor = getContentResolver().query(
									content_uri, null, "mid=?", new String[] { extras.getString(KEY_RECORD_MID) },
									null);

							if(cursor != null && cursor.isBeforeFirst()) {
								while (cursor.moveToNext()) {
									try {
										if (!isCancelled()) {
											if (record == null) {
												record = DataStoreDefinition.Items.getUpdateRecord(cursor);
											}
										}
										break;
									} catch (Exception ie) {
										Log.e(TAG, "Update Record: ", ie);
									}
								} 
							}
						} catch (Exception ie) {
							Log.e(TAG, "Database Query: ", ie);
						} finally {
							// Closed on every path, including exceptions and cancellation.
							if (cursor != null) {
								cursor.close();
							}
						}
					} else if(extras.containsKey(KEY_PLACE_ID) && !TextUtils.isEmpty(extras.getString(KEY_PLACE_ID))){	
						// Place mode: content_uri is cleared and place_id is set, so setupScreen
						// draws only the header and showDetail starts the place tips task.
						content_uri = null;
						place_id = extras.getString(KEY_PLACE_ID);
					} else {
						// Both casts share one try, so a failing record cast also skips reading
						// the notification, and the failure is only logged. A record that is
						// already present is kept.
						try{
							if(record == null){
								record = (UpdateRecord) extras.getSerializable(KEY_RECORD);
							}
							notification = (Notification) extras.getSerializable(KEY_NOTIFICATION_RECORD);
						} catch (Exception ie){
							Log.e(TAG, "Record getSerializable: ", ie);
						}
						// A notification is matched to a stored update whose mid equals the
						// notification id. On a hit, record is replaced and the screen renders as
						// a full update. Otherwise record stays as read from the extras and, if
						// that is null, the notification fetch is used.
						if(notification != null){
							Cursor cursor = null;
							try {
								cursor = getContentResolver().query(
										content_uri, null, "mid=?", new String[] { String.valueOf(notification.getId()) },
										null);

								if(cursor != null && cursor.isBeforeFirst()) {
									while (cursor.moveToNext()) {
										try {
											if (!isCancelled()) {
												record = DataStoreDefinition.Items.getUpdateRecord(cursor);
											}
											break;
										} catch (Exception ie) {
											Log.e(TAG, "Notification updaterecord: ", ie);
										}
									} 
								}
							} catch (Exception ie) {
								Log.e(TAG, "Notification Database Query: ", ie);
							} finally {
								if (cursor != null) {
									cursor.close();
								}
							}
						}

					}

				}


			}
			return null;
		}


		/**
		 * Back on the main thread. Renders with whatever was resolved, drops this task from
		 * waiting_for (which ends the spinner if nothing else is pending), and clears the field so
		 * the lock shows that no loader is running.
		 */
		@Override
		protected void onPostExecute(Long result) {
			setupScreen();

			// The tag is the task class's simple name, the same one addWaiting_For received in
			// onPostCreate.
			removeWaiting_For(DetailLoaderAsyncTask.this,getClass().getSimpleName());

			synchronized (mLoaderTask_lock) {
				mLoaderTask = null;
			}
		}


		/**
		 * Called instead of onPostExecute after the cancel(false) in onDestroy. Only the field is
		 * cleared; the screen is not rendered.
		 */
		@Override
		protected void onCancelled(Long result) {
			synchronized (mLoaderTask_lock) {
				mLoaderTask = null;
			}
		}

	}

	/**
	 * Header fallbacks taken from the intent extras or from saved state. setupDetailHeader
	 * overwrites temp_username and temp_network from a loaded record, so a later save and restore
	 * carries the current author.
	 */
	String temp_pic_url = null;
	String temp_username = null;
	String temp_name = null;
	String temp_network = null;
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		if(Constant.DEBUG_MODE) {
			Log.d(TAG, "onCreate");
		}

		setContentView(R.layout.detail_view);
		
		// get the gesture library
		mGestureLibrary = GestureLibraries.fromRawResource(this, R.raw.basic_gestures);
		// Gesture strokes are drawn transparent and never fade, so swipes over the detail content
		// stay invisible. The listener is added only when the raw gesture resource loads.
		GestureOverlayView gestureLayer = (GestureOverlayView) findViewById(R.id.gesture_overlay);
		if (mGestureLibrary.load()) {
			gestureLayer.setFadeEnabled(false);
			gestureLayer.setGestureColor(Color.TRANSPARENT);
			gestureLayer.setUncertainGestureColor(Color.TRANSPARENT);
			gestureLayer.addOnGesturePerformedListener(this);
		} 
		
		// The ad container is created only once, and only when the layout provides a holder for
		// it.
		ViewGroup adHolder = (ViewGroup) findViewById(R.id.ad_container);
		if (adHolder != null && mAdContainer == null) {
			mAdContainer = new SSAdContainer(this, adHolder);
		}

		// Precondition: the launching intent has extras, because the temp header strings are read
		// from them directly. Missing keys just leave the fields null.
		final Bundle extras = getIntent().getExtras();
		temp_pic_url = extras.getString(KEY_TEMP_PIC_URL);
		temp_username = extras.getString(KEY_TEMP_USERNAME);
		temp_name = extras.getString(KEY_TEMP_NAME);
		temp_network = extras.getString(KEY_TEMP_NETWORK);

		// Registered before any content loads, so a logout during loading still closes the screen.
		broadcast_reciever = new UserStatusBroadcastReceiver();
		broadcast_reciever.register();

		// Wired here so back works before a record exists. setupCustomActionBar later sets the
		// network icon and wires the same action again.
		ImageView backIcon = (ImageView) findViewById(R.id.ss_nav_icon);
		if (backIcon != null) {
			backIcon.setVisibility(View.VISIBLE);
			backIcon.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					onBackPressed();
				}
			});
		}
	}
	
	/**
	 * Uses only the first prediction, which GestureLibrary returns with the highest score, and
	 * acts only when that score exceeds 1.0. "left" opens the author's profile and "right" behaves
	 * like back. Exceptions raised during recognition are ignored.
	 */
	@Override
	public void onGesturePerformed(GestureOverlayView overlay, Gesture gesture) {
		try {
			ArrayList<Prediction> predictions = mGestureLibrary.recognize(gesture);
			if (predictions.size() > 0) {
				Prediction prediction = predictions.get(0);
				// We want at least some confidence in the gesture
				if (prediction.score > 1.0) {
					if (TextUtils.equals(prediction.name, "left")) {
						// Passing null is fine, because openProfile never reads its view argument.
						openProfile.onClick(null);
					} else if (TextUtils.equals(prediction.name, "right")) {
						onBackPressed();
					}
				}
			}
		} catch (Exception e) {
			
		}
	}


	/**
	 * Opens the author's profile; it is shared by the header, the name, the username and the left
	 * swipe. It does nothing until a loaded record supports users. The network starts as
	 * NetworkType.twitter and is then replaced by the first source application's network, with
	 * that application's uid as the source account.
	 */
	private View.OnClickListener openProfile = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			if(record != null && record.supportsUsers()){
				ContactRecord rec = new ContactRecord();
				rec._network = NetworkType.twitter;
				rec.fullname = record.getSrcUser().getDisplayName();
				rec.username = record.getSrcUser().getUsername();
				rec.uid = record.getSrcUser().getUid();
				rec.user_type = record.getSrcUser().getType();
				rec.profileimage = record.getSrcUser().getDisplayPicUrl();
				try{
					// A null or empty source set throws here, and the catch keeps the defaults set
					// above.
					SourceApplication s = record.getSourceApplication().iterator().next();
					rec.source_account = s.getUid();
					rec._network = s.getNetwork();
				}catch (Exception ie){}
				Intent intent = new Intent(DetailViewActivity.this, NetworkProfileActivity.class);
				intent.putExtra("com.scope.network.profile.contact", rec);
				startActivity(intent);
			}
		}

	};

	/**
	 * Builds a one-item menu. Any TextView gets Copy (the body text registers itself in
	 * setupBody). Either favorite button gets an on/off toggle for the open graph like preference,
	 * labelled with the action that selecting it will take, based on the stored value with true as
	 * the default.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {
		if (mContextSelectedView != null) {
			mContextSelectedView.clear();
		}
		mContextSelectedView = new WeakReference<View>(v);
		
		if (v instanceof TextView) {
			menu.add(0, MENU_TEXT_COPY, 0, "Copy");
		} else if (v.getId() == R.id.toolbar_unfavorite || v.getId() == R.id.toolbar_favorite) {
			boolean openGraphLike = SocialScopePreferences.getInstance().getBoolean("com.socialscope.post.opengraph.like", true);
			if (openGraphLike) {
				menu.add(0, MENU_FB_LIKE, 0, "Turn Off Facebook Liking");
			} else {
				menu.add(0, MENU_FB_LIKE, 0, "Turn On Facebook Liking");
			}
		}
	}
	
	/**
	 * Item ids shared by onCreateContextMenu and onContextItemSelected; each menu holds only one
	 * item.
	 */
	private static final int MENU_TEXT_COPY = 0;
	private static final int MENU_FB_LIKE = 1;
	/**
	 * Acts on the view remembered when the menu was built. Copy puts the TextView's text on the
	 * clipboard if the view is still alive. The like item flips the open graph preference and
	 * calls favorite_like_callback.execute(), which redraws the favorite buttons with the new
	 * icons without changing the record.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		View v = null;
		if (mContextSelectedView != null) {
			v = mContextSelectedView.get();
		}
		switch (item.getItemId()) {
			case MENU_TEXT_COPY:
				if (v != null && v instanceof TextView) {
					TextView yourTextView = (TextView) v;
					ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
					clipboard.setText(yourTextView.getText());
				}
				break;
			case MENU_FB_LIKE:
				boolean openGraphLike = SocialScopePreferences.getInstance().getBoolean("com.socialscope.post.opengraph.like", true);
				SocialScopePreferences.getInstance().setBoolean("com.socialscope.post.opengraph.like", (openGraphLike ? false : true));
				favorite_like_callback.execute();
				break;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Protects an unsent comment. If the reply box holds text beyond its prefix, a confirmation
	 * dialog appears; only the positive button finishes, and cancel just dismisses. With no
	 * comment area or empty text, the screen finishes directly.
	 */
	@Override
	public void onBackPressed() {
		if(comment_holder != null && !TextUtils.isEmpty(comment_holder.getCommentWithoutPreFix())){
			Dialog d = NotificationUtilities.createAlertDialog(this, getString(R.string.lbl_dialog_discard_message), getString(android.R.string.ok),
					getString(android.R.string.cancel),new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {

					if(dialog != null){
						dialog.dismiss();
					}
					if(id == DialogInterface.BUTTON_POSITIVE){
						finish();
					}
				}
			});
			d.show();
		} else {
			finish();
		}


	}

	/**
	 * Cleared first in onDestroy. Callbacks that may arrive after destruction check isActive
	 * before touching views or starting work.
	 */
	private boolean active = true;

	/**
	 * Tears down in this order: hide the keyboard, unregister the receiver, cancel every running
	 * task without interrupting it, clear the attachment views, destroy live WebViews and the ad
	 * container, and finally call super.
	 */
	@Override
	public void onDestroy() {
		active = false;
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		if(broadcast_reciever != null){
			// Unregistering twice throws. That happens when the logout broadcast already
			// unregistered the receiver before finishing, and this catch absorbs it.
			try{
				broadcast_reciever.unregister();
			} catch (Exception ie){}
		}

		// cancel(false) lets a running background step finish, but the loader then completes
		// through onCancelled instead of onPostExecute.
		synchronized (mLoaderTask_lock) {
			if(mLoaderTask != null){
				mLoaderTask.cancel(false);
			}
		}
		synchronized (mShowDetailTask_lock) {
			if(mShowDetailTask != null){
				mShowDetailTask.cancel(false);
			}
		}
		synchronized (mShowNotificationDetailTask_lock) {
			if(mShowNotificationDetailTask != null){
				mShowNotificationDetailTask.cancel(false);
			}
		}
		synchronized (mShowPlaceTipsTask_lock) {
			if(mShowPlaceTipsTask != null){
				mShowPlaceTipsTask.cancel(false);
			}
		}

		if (mAttachmentContainer != null && mAttachmentContainer.get() != null) {
			mAttachmentContainer.get().removeAllViews();
		}

		// Entries whose WebView has already been collected are skipped; live ones are destroyed.
		if(!mWebViews.isEmpty()){
			for (WeakReference<WebView> webView : mWebViews) {
				if(webView != null && webView.get() != null){
					webView.get().destroy(); 
				}
			}
		}
		
		if (mAdContainer != null) {
			mAdContainer.destroy();
			mAdContainer = null;
		}
		
		super.onDestroy();
	}

	/**
	 * Saves the current record (null if not loaded yet) and any non-null temp header strings.
	 * notification and place_id are not saved, so after a restore only the record and the extras
	 * still on the intent remain.
	 */
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		if(Constant.DEBUG_MODE) {
			Log.d(TAG, "onSaveInstanceState");
		}
		if (bundle != null) {
			bundle.putSerializable(KEY_RECORD, record);
			if(temp_pic_url != null){
				bundle.putString(KEY_TEMP_PIC_URL, temp_pic_url);
			}
			if(temp_username != null){
				bundle.putString(KEY_TEMP_USERNAME, temp_username);
			}
			if(temp_name != null){
				bundle.putString(KEY_TEMP_NAME, temp_name);
			}
			if(temp_network != null){
				bundle.putString(KEY_TEMP_NETWORK, temp_network);
			}
		}

		super.onSaveInstanceState(bundle);
	}

	/**
	 * Runs before onPostCreate, so a restored record makes onPostCreate render immediately instead
	 * of starting the loader. A missing record keeps the current field. The temp strings are
	 * always overwritten and become null for keys that were not saved.
	 */
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if(Constant.DEBUG_MODE) {
			Log.d(TAG, "onRestoreInstanceState");
		}
		if (savedInstanceState != null) {
			UpdateRecord rec = (UpdateRecord) savedInstanceState.getSerializable(KEY_RECORD);
			if(rec != null){
				record = rec;
			}
			temp_pic_url = savedInstanceState.getString(KEY_TEMP_PIC_URL);
			temp_username = savedInstanceState.getString(KEY_TEMP_USERNAME);
			temp_name = savedInstanceState.getString(KEY_TEMP_NAME);
			temp_network = savedInstanceState.getString(KEY_TEMP_NETWORK);
		}
	}


	/**
	 * Finishes this screen when the application broadcasts its logged-out action; other actions
	 * are ignored.
	 */
	protected class UserStatusBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (CalbeVoApplication.INTENT_ACTION_LOGGED_OUT.equals(intent.getAction())) {
				// Unregisters before finishing. onDestroy then tries again, and its catch absorbs
				// the second call.
				unregister();
				finish();
			}
		}

		public void unregister(){
			unregisterReceiver(this);
		}

		/**
		 * Only the logged-out action is filtered. A registration failure is logged and leaves the
		 * receiver unregistered, which the guarded unregister in onDestroy tolerates.
		 */
		public void register() {
			try {
				if(Constant.DEBUG_MODE) {
					Log.d(TAG, "register 1");
				}
				IntentFilter intentFilter = new IntentFilter();
				intentFilter.addAction(CalbeVoApplication.INTENT_ACTION_LOGGED_OUT);
				registerReceiver(this, intentFilter);
				if(Constant.DEBUG_MODE) {
					Log.d(TAG, "register 2");
				}
			} catch (Exception ie){
				Log.e(TAG, "register error: ", ie);
			}	
		}

	}


	@Override
	public void onLowMemory() {
		
	}


	/**
	 * Stops the ad container after the activity stops; the matching start happens in onStart.
	 */
	@Override
	protected void onStop() {
		Log.d(TAG,"LISTVIEW on STOPPPPPPP");
		super.onStop();
		if (mAdContainer != null) {
			mAdContainer.stop();
		}
	}


	/**
	 * Each resume starts a new SocialScopeFragmentActivity.OnResumeTask and then resumes the ad
	 * container.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		new SocialScopeFragmentActivity.OnResumeTask().execute();
		
		if (mAdContainer != null) {
			mAdContainer.resume();
		}
	}
	
	@Override
	protected void onStart() {
	    super.onStart();
	    
	    if (mAdContainer != null) {
	    	mAdContainer.start();
		}    

	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		if (mAdContainer != null) {
			mAdContainer.pause();
		}
	}


	private boolean isActive(){
		return active;
	}

	protected void configureCommentArea(){
	}

	/**
	 * Fills the top header from the loaded record's author or, before a record exists, from the
	 * temp extras. The header always gets the openProfile listener, which stays inert until a
	 * record that supports users is present. Called early from onPostCreate and again once the
	 * record is known.
	 */
	protected void setupDetailHeader(){
		user_header = (UserHeader)findViewById(R.id.header);
		user_header.setShowChevron(false);
		
		user_header.setOnClickListener(openProfile);

		if(record != null && record.getSrcUser() != null){
			TextView name = (TextView) findViewById(R.id.sender_name);
			try{
				// The name falls back to the username when the display name is empty and is shown
				// uppercased. Any exception, such as both being null, hides the name instead.
				if(TextUtils.isEmpty(record.getSrcUser().getName())){
					name.setText(record.getSrcUser().getUsername().toUpperCase());
				}else {
					name.setText(record.getSrcUser().getName().toUpperCase());
				}
				name.setVisibility(View.VISIBLE);
			} catch ( Exception e ){
				name.setText("");
				name.setVisibility(View.GONE);
			}

			// The username row, and the temp fields used on restore, are set only for records that
			// support users; others hide the row. The stored network is the first source
			// application's byte written as a decimal string, so 3 becomes "3", which
			// Byte.parseByte reads back in the fallback branch.
			if(record.supportsUsers()){
				name.setOnClickListener(openProfile);
				String username_str = record.getSrcUser().getUsername();
				
				if(!TextUtils.isEmpty(username_str)){
					temp_username = username_str;
					temp_network = String.valueOf(record.getSourceApplication().get(0).getNetwork());

					TextView username = (TextView) findViewById(R.id.username);
					// A trailing space is added after the username before it is shown.
					buffer.setLength(0);
					buffer.append(username_str);

					if(!TextUtils.isEmpty(username_str)){
						buffer.append(" ");
						username.setText(buffer);
						username.setVisibility(View.VISIBLE);
						username.setOnClickListener(openProfile);
					} else {
						username.setVisibility(View.GONE);
					}
				}
			} else {
				findViewById(R.id.username).setVisibility(View.GONE);
			}

			URLImageView photo = (URLImageView) findViewById(R.id.contact_photo);
			String picUrl = record.getSrcUser().getDisplayPicUrl();
			if(!TextUtils.isEmpty(picUrl)){
				// The avatar URL goes through the network-aware builder. With no URL the image is
				// reset, so an earlier image is cleared.
				String built_url = (String) Utilities.buildProfileImageDownloadUri(record.getSrcUser().getNetwork(),picUrl,Utilities.ResizeType.profile);
				UrlImageViewHelper.setUrlDrawable(photo, built_url,1);
			}else {
				photo.resetImage();
			}
		} else {

			// Fallback before the record loads. The name is set only when temp_name is non-empty,
			// but the click listener is attached either way.
			TextView name = (TextView) findViewById(R.id.sender_name);
			if(!TextUtils.isEmpty(temp_name)){
				try{
					name.setText(temp_name.toUpperCase());
					name.setVisibility(View.VISIBLE);
				} catch ( Exception e ){
					name.setText("");
					name.setVisibility(View.GONE);
				}
			}	
			name.setOnClickListener(openProfile);

			String username_str = temp_username;
			if(!TextUtils.isEmpty(username_str) && !TextUtils.isEmpty(temp_network)){

				try{
					// The result is not used. A temp_network that does not parse as a byte throws
					// here, is logged, and leaves the username row untouched.
					SocialScopePreferences.getInstance().getNetwork(Byte.parseByte(temp_network));
					TextView username = (TextView) findViewById(R.id.username);
					buffer.setLength(0);
					buffer.append(username_str);
					if(!TextUtils.isEmpty(username_str)){
						username.setText(buffer);
						username.setVisibility(View.VISIBLE);
						username.setOnClickListener(openProfile);
					} else {
						username.setVisibility(View.GONE);
					}
				}catch (Exception ie){
					Log.e(TAG, "username", ie);
				}
			}


			URLImageView photo = (URLImageView) findViewById(R.id.contact_photo);
			String picUrl = temp_pic_url;
			if(!TextUtils.isEmpty(picUrl)){
				// No network is known in this branch, so the generic image builder is used rather
				// than the network-aware one.
				String built_url = (String) Utilities.buildImageDownloadUri(picUrl, Utilities.ResizeType.profile);
				UrlImageViewHelper.setUrlDrawable(photo, built_url,1);
			}else {
				photo.resetImage();
			}
		}
	}

	/**
	 * Registers pending work and starts the header spinner with the given tag. Null objects are
	 * ignored, and adding the same object twice needs two removals.
	 */
	protected void addWaiting_For(final Object obj, final String tag){
		if(obj != null){
			synchronized (waiting_for) {
				if(Constant.DEBUG_MODE) { Log.d(TAG_DEBUG,"addWaiting_For - " + tag + " - " + obj.toString()); }
				waiting_for.add(obj);
				if(Constant.DEBUG_MODE) { Log.d(TAG_DEBUG,"addWaiting_For size- " + waiting_for.size()); }
				
				// Posted to the handler so the spinner starts on the main thread after the current
				// step; it is skipped if the header has not been looked up yet.
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (user_header != null) {
							user_header.startSpinner(tag);
						}
					}
				});
			}
		}
	}

	/**
	 * Removes one matching entry and ends the spinner only when the list is empty. With the loader
	 * and the fetch both pending, the spinner runs until the second one finishes. Removing an
	 * object that is not in the list still ends the spinner if the list is empty.
	 */
	protected void removeWaiting_For(final Object obj, final String tag){
		if(obj != null){
			synchronized (waiting_for) {
				if(Constant.DEBUG_MODE) { Log.d(TAG_DEBUG, "removeWaiting_For - " + tag + " - " + obj.toString()); }
				waiting_for.remove(obj);
				if(Constant.DEBUG_MODE) { Log.d(TAG_DEBUG, "removeWaiting_For size- " + waiting_for.size()); }
				if(waiting_for.isEmpty()){
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (user_header != null) {
								user_header.endSpinner(tag);
							}
						}
					});
				}
			}
		}
	}
	
	/**
	 * Renders the topic, the body with clickable mentions, hashtags and recipient, the attachment
	 * views, the location block, the reference-URL button and the comment area. Precondition:
	 * record is non-null, since every branch dereferences it.
	 */
	protected void setupBody(){
		if(!TextUtils.isEmpty(record.getTopic())){
			TextView topicText = (TextView) findViewById(R.id.body_topic);
			if(topicText != null){
				topicText.setVisibility(View.VISIBLE);
				topicText.setText(record.getTopic());
			}
		}

		if(!TextUtils.isEmpty(record.getBody())){
			ViglinkTextView bodyText = (ViglinkTextView) findViewById(R.id.body_text);
			bodyText.setVisibility(View.VISIBLE);
			registerForContextMenu(bodyText);
			buffer.setLength(0);

			// For NetworkType.facebook posts with recipients, the body is prefixed with the
			// wall-post string, its [NAME] placeholder replaced by the first recipient's display
			// name, followed by a space. Other networks show the body alone.
			if(record.getToUsers() != null && !record.getToUsers().isEmpty()){
				switch (record.getSourceApplication().get(0).getNetwork()) {
				case NetworkType.facebook:
					buffer.append(TextUtils.replace(getString(R.string.facebook_wall_post),
							new String[] { "[NAME]", },
							new CharSequence[] { record.getToUsers().get(0).getDisplayName() }));
					buffer.append(" ");
					break;
				default:
					break;
				}
			}
			buffer.append(record.getBody());
			bodyText.setText(buffer.toString());

			// Every pattern below captures the text after its marker in group 1. This filter
			// appends only that group to the link prefix, so "@alice" links to the prefix followed
			// by "alice".
			Linkify.TransformFilter mentionFilter = new Linkify.TransformFilter() {
				public final String transformUrl(final Matcher match, String url) {
					return match.group(1);
				}
			};

			// Mention links are added only for NetworkType.twitter, and the URL always carries
			// network 0. With a source account uid of 42, "@alice" links to the profile prefix
			// ending in network=0&src_account=42&username=alice.
			Pattern pattern = Pattern.compile("@([A-Za-z0-9_-]+)");
			buffer.setLength(0);
			buffer.append("socialscope.profile://");
			buffer.append("user_profile?network=");
			buffer.append(0);
			buffer.append("&src_account=");
			buffer.append(record.getSourceApplication().get(0).getUid());
			buffer.append("&username=");

			
			if(record.getSourceApplication().get(0).getNetwork() == NetworkType.twitter){
				ViglinkLinkify.addLinks(bodyText, pattern, buffer.toString(),null,mentionFilter);
			}

			// Hashtags are linked for every network using the search prefix built here, with the
			// network byte written as a decimal number. For network 7 and account 42, "#news"
			// links to a URL ending in network=7&src_account=42&query=news.
			pattern = Pattern.compile("#([A-Za-z0-9_-]+)");
			buffer.setLength(0);
			buffer.append("socialscope.search://");
			buffer.append("search?network=");
			buffer.append(record.getSourceApplication().get(0).getNetwork());
			buffer.append("&src_account=");
			buffer.append(record.getSourceApplication().get(0).getUid());
			buffer.append("&query=");
			ViglinkLinkify.addLinks(bodyText, pattern, buffer.toString(),null,mentionFilter);


			if(record.getToUsers() != null && !record.getToUsers().isEmpty()){	
				// Links the ▶ marker followed by the first recipient's name. Pattern.quote makes
				// regex characters in the name literal, and String.valueOf turns a null name into
				// the text "null". The link carries the recipient uid, and the filter appends the
				// captured name.
				pattern = Pattern.compile("\u25B6(" + Pattern.quote(String.valueOf(record.getToUsers().get(0).getDisplayName())) + ")");
				buffer.setLength(0);
				buffer.append("socialscope.profile://");
				buffer.append("user_profile?network=");
				buffer.append(record.getSourceApplication().get(0).getNetwork());
				buffer.append("&uid=");
				buffer.append(record.getToUsers().get(0).getUid());
				buffer.append("&src_account=");
				buffer.append(record.getSourceApplication().get(0).getUid());
				buffer.append("&name=");

				ViglinkLinkify.addLinks(bodyText, pattern, buffer.toString(),null,mentionFilter);
			}

		}

		// The weak container reference is stored before checking for an attachment, so onDestroy
		// can clear the container either way.
		LinearLayout attachementContainer = (LinearLayout) findViewById(R.id.attachments);
		mAttachmentContainer = new WeakReference<LinearLayout>(attachementContainer);
		if(record.getAttachment() != null){
			boolean display_title = true;
			TextView name = (TextView) findViewById(R.id.attachment_name);
			if(name != null){
				if(!TextUtils.isEmpty(record.getAttachment().getName())){
					name.setText(record.getAttachment().getName());
					name.setVisibility(View.VISIBLE);
				} else {
					name.setVisibility(View.GONE);
				}
			}

			// First pass: one view per extension, in iteration order. Geo extensions are skipped
			// here and drawn by the second pass into the separate location block. The typed
			// instanceof checks come before the generic fallbacks, so a typed extension never
			// reaches the raw-HTML or plain-image branch, and an extension that matches none of
			// these gets no view.
			if((record.getAttachment().getExtenstions() != null && !record.getAttachment().getExtenstions().isEmpty())){
				boolean atLeastOneAttachement = false;

				// Counts picture views only. The value is passed to the other setup methods, and
				// only the album one logs it.
				int pic_count = 0;
				Iterator<AttachmentExtension> i = record.getAttachment().getExtenstions().iterator();
				while(i.hasNext()) {
					AttachmentExtension extensionWrapper = i.next();
					//Geo Check
					if(extensionWrapper instanceof GeoExtension) {
						//Geo handled below

						//Picture Check
					} else if (extensionWrapper instanceof PictureExtension) {
						View view = LayoutInflater.from(this).inflate(R.layout.attachment_extension_photo, null);
						setupAttachmentExtensionPhoto(view, (PictureExtension) extensionWrapper, pic_count);
						attachementContainer.addView(view);
						pic_count++;
						atLeastOneAttachement = true;
					}
					//Album Check
					else if (extensionWrapper instanceof AlbumExtension) {
						View view = LayoutInflater.from(this).inflate(R.layout.attachment_extension_photo, null);
						setupAttachmentExtensionAlbum(view, (AlbumExtension)extensionWrapper, pic_count);
						attachementContainer.addView(view);
						atLeastOneAttachement = true;
					} 
					//Video Check
					else if(extensionWrapper instanceof VideoExtension) {
						View view = LayoutInflater.from(this).inflate(R.layout.attachment_extension_video, null);
						setupAttachmentExtensionVideo(view, (VideoExtension)extensionWrapper, pic_count);
						attachementContainer.addView(view);
						atLeastOneAttachement = true;
					}
					//Link Check
					else if(extensionWrapper instanceof LinkExtension) {
						View view = LayoutInflater.from(this).inflate(R.layout.attachment_extension_link, null);
						setupAttachmentExtensionLink(view, (LinkExtension)extensionWrapper, display_title);
						attachementContainer.addView(view);
						atLeastOneAttachement = true;
					}
					//Audio Check
					else if (extensionWrapper instanceof AudioExtension) {
						View view = LayoutInflater.from(this).inflate(R.layout.attachment_extension_audio, null);
						setupAttachmentExtensionAudio(view, (AudioExtension)extensionWrapper, pic_count);
						attachementContainer.addView(view);
						atLeastOneAttachement = true;
					} 
					
					else if (!TextUtils.isEmpty(extensionWrapper.display_html)) {
						// Display the raw html
						View view = LayoutInflater.from(this).inflate(R.layout.attachment_extension_html_display, null);
						
						// Raw HTML is loaded with a placeholder base URL, UTF-8 and an empty
						// history URL. The WebView is recorded so onDestroy can destroy it.
						WebView webview = (WebView) view.findViewById(R.id.html_content);
						webview.loadDataWithBaseURL("fake://not/needed", extensionWrapper.display_html, "text/html", "utf-8", "");

						attachementContainer.addView(view);
						mWebViews.add(new WeakReference<WebView>(webview));
						atLeastOneAttachement = true;
						
					} else if (extensionWrapper.image != null && !TextUtils.isEmpty(extensionWrapper.image.url)) {
						// Fallback for extensions that carry only an image. The thumbnail uses the
						// stream-sized URL, while a tap opens the full-screen viewer with the
						// original URL.
						View view = LayoutInflater.from(this).inflate(R.layout.attachment_extension_photo, null);
						URLImageView pic = (URLImageView) view.findViewById(R.id.image);

						String picUrl = extensionWrapper.image.url;
						if(!TextUtils.isEmpty(picUrl)){
							String built_url = (String) Utilities.buildImageDownloadUri(picUrl, Utilities.ResizeType.stream);
							UrlImageViewHelper.setUrlDrawable(pic, built_url);
						} else {
							pic.resetImage();
						}
						
						if (!TextUtils.isEmpty(extensionWrapper.image.url)) {
							final String photo_full_image = extensionWrapper.image.url;
							pic.setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									Intent intent = new Intent(DetailViewActivity.this, PhotoImageFullScreen.class);
									intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									intent.putExtra("com.calbevo.lib.activity.detail.photo.image", photo_full_image);
									startActivity(intent);
								}
							});
						}
						
						attachementContainer.addView(view);
						atLeastOneAttachement = true;
					}
				}

				// The container stays hidden unless at least one view was added.
				if (atLeastOneAttachement) {

					attachementContainer.setVisibility(View.VISIBLE);
				}

			}

			TextView description = (TextView) findViewById(R.id.attachment_description);

			if(description != null){
				if(!TextUtils.isEmpty(record.getAttachment().getDescription())){
					description.setText(record.getAttachment().getDescription());
					description.setVisibility(View.VISIBLE);
				} else {
					description.setVisibility(View.GONE);
				}
			}

			TextView caption = (TextView) findViewById(R.id.attachment_caption);
			if(caption != null){
				if(!TextUtils.isEmpty(record.getAttachment().getCaption())){
					caption.setText(record.getAttachment().getCaption());
					caption.setVisibility(View.VISIBLE);
				} else {
					caption.setVisibility(View.GONE);
				}
			}

			// The attachment-level link button. Its URL is recorded in mWebButtonUrl so
			// setupReferenceUrl can skip a duplicate, and a tap opens the address after passing it
			// through ViglinkLinkify.getVigLinkURL; launch failures are logged.
			// setupAttachmentExtensionLink hides this button only when the attachment URL is
			// empty, the one case this block leaves alone.
			Button href = (Button) findViewById(R.id.attachment_href);	
			if(href != null && !TextUtils.isEmpty(record.getAttachment().getUrl())){
				mWebButtonUrl = record.getAttachment().getUrl();
				
				href.setOnClickListener(new View.OnClickListener() {
	
					@Override
					public void onClick(View v) {
						try{
							Intent browserIntent = new Intent(Intent.ACTION_VIEW,Uri.parse(ViglinkLinkify.getVigLinkURL(record.getAttachment().getUrl())));
							startActivity(browserIntent); 
						} catch (Exception ie){
							Log.e(TAG, record.getAttachment().getUrl(), ie);
						}
					}
				});
				href.setVisibility(View.VISIBLE);
			}

			// Second pass, for geo extensions only. The first one whose latitude and longitude
			// both parse fills the location block, and the visibility check then skips later ones.
			// For example, a latitude of "abc" sets error and is logged, leaving the block to the
			// next geo extension.
			if((record.getAttachment().getExtenstions() != null && !record.getAttachment().getExtenstions().isEmpty())){


				boolean atLeastOneAttachement = false;

				Iterator<AttachmentExtension> i = record.getAttachment().getExtenstions().iterator();
				while(i.hasNext()) {
					AttachmentExtension extensionWrapper = i.next();
					if(extensionWrapper instanceof GeoExtension) {

						GeoExtension data = (GeoExtension) extensionWrapper;
						double lat = 0.0;
						double lon = 0.0;
						boolean error = false;
						try {
							lat = Double.parseDouble(data.latitude);
						} catch (Exception e){
							error = true;
						}
						try {
							lon = Double.parseDouble(data.longitude);
						} catch (Exception e){
							error = true;
						}
						if(!error){
							View geoView = findViewById(R.id.location_attachment);
							if (geoView.getVisibility() != View.VISIBLE) {
								geoView.setVisibility(View.VISIBLE);
								setupAttachmentExtensionLocation(geoView, (GeoExtension) extensionWrapper,lat, lon);
							}	
						} else {
							Log.e(TAG,"Unable to parse latitude and longitude -  not displaying map");
						}
					}
				}
				if (atLeastOneAttachement) {
					attachementContainer.setVisibility(View.VISIBLE);
				}
			}
		}

		// Runs after the attachments, so mWebButtonUrl is already known when the reference URL is
		// compared.
		setupReferenceUrl();

		// comment_holder is assigned by setupToolBar, which setupScreen calls after this method,
		// so this block only acts on later renders. A hidden area that still holds text is
		// reopened with focus and the keyboard; in every other state, including an already visible
		// one, the area ends hidden.
		if(comment_holder != null){
			if( comment_holder.getVisibility()!= View.VISIBLE && !TextUtils.isEmpty(comment_holder.getCommentWithoutPreFix()) ){
				comment_holder.setVisibility(View.VISIBLE);
				TextView comment = comment_holder.getCommentBox();
				comment.requestFocus();
				((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(comment, InputMethodManager.SHOW_IMPLICIT);
			} else {
				comment_holder.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Fills a video attachment row. It shows a fixed-size thumbnail, or an incompatibility notice
	 * when there is no image, then a caption as HTML or plain text, and puts one click handler on
	 * both the thumbnail and the play icon.
	 */
	private void setupAttachmentExtensionVideo (View view, final VideoExtension data, int pic_count){
		ImageView pic = (ImageView) view.findViewById(R.id.image);

		// Layout params are edited in place before the row is added to the container, so the new
		// size applies at its first layout.
		pic.getLayoutParams().height = Constant.list_video_height;
		pic.getLayoutParams().width = Constant.list_video_width;

		ImageView playIcon = (ImageView) view.findViewById(R.id.play_icon);
		if(data.image != null && !TextUtils.isEmpty(data.image.url)){
			String built_url = (String) Utilities.buildImageDownloadUri(data.image.url, Utilities.ResizeType.stream);
			UrlImageViewHelper.setUrlDrawable((URLImageView)pic, built_url); 
		} else {
			((URLImageView)pic).resetImage();
			TextView in_comp = (TextView) view.findViewById(R.id.in_compatible);
			pic.setVisibility(View.VISIBLE);
			in_comp.setVisibility(View.VISIBLE);
		}

		// An HTML caption wins over a plain one and uses a single-column layout; the WebView is
		// tracked for destruction.
		if(!TextUtils.isEmpty(data.caption_html)){
			WebView caption = (WebView) view.findViewById(R.id.caption_webview);

			caption.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
			caption.loadDataWithBaseURL("fake://not/needed", data.caption_html, "text/html", "utf-8", "");
			caption.setVisibility(View.VISIBLE);
			mWebViews.add(new WeakReference<WebView>(caption));
		} else if (!TextUtils.isEmpty(data.caption)){
			TextView caption = (TextView) view.findViewById(R.id.caption);
			caption.setText(data.caption);
			caption.setVisibility(View.VISIBLE);
		}

		// Picks the first non-empty stream in the order v_bb, v_h264, v_flash, then the extension
		// URL; with v_bb empty and v_h264 set, the h264 stream opens. The intent is launched only
		// if some activity can handle it; otherwise an unsupported-video dialog appears. With no
		// URL at all, the tap does nothing.
		View.OnClickListener playVideo = new View.OnClickListener() {
			@Override 
			public void onClick(View v) {
				String url = null;

				if(data.v_bb != null && data.v_bb.length() > 0){
					url = data.v_bb;
				}
				else if(data.v_h264 != null && data.v_h264.length() > 0){
					url = data.v_h264;
				}else if(data.v_flash != null && data.v_flash.length() > 0){
					url = data.v_flash;
				}else if(data.getUrl() != null && data.getUrl().length() > 0){
					url = data.getUrl();	
				}

				if(url != null){
					Uri uri = Uri.parse(url);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					List<ResolveInfo> matches = getPackageManager().queryIntentActivities(intent, 0);
					if (!matches.isEmpty()) 
					{
						try {
							startActivity(intent);
						}catch (Exception ie){}
					} else {
						NotificationUtilities.createOkDialog(DetailViewActivity.this, R.string.err_video_not_supported, null).show();
					}
				}	
			}

		};
		pic.setOnClickListener(playVideo);
		playIcon.setOnClickListener(playVideo);

	}

	/**
	 * Rewrites image URLs whose host contains "facebook". For a safe_image.php path it returns the
	 * value of the url query parameter, or the last one if several appear. Otherwise, when the
	 * fifth character from the end is s or S, that character becomes n, so ".../abc_s.jpg" becomes
	 * ".../abc_n.jpg". Other hosts, null and unparseable URLs come back unchanged.
	 */
	private String parseLargerImage(final String url) {
		String returnVal = url;
		
		if (url != null) {

		URI parsed = null;
		try {
			parsed = new URI(url);
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		
		if (parsed != null && parsed.getHost().contains("facebook")) 
		{
			if (parsed.getPath().contains("safe_image.php")) {
				// URLEncodedUtils decodes the query with the utf8 charset, so percent-escapes in
				// the embedded address are resolved.
				List<NameValuePair> parameters = URLEncodedUtils.parse(parsed, "utf8");
				Iterator<NameValuePair> iter = parameters.iterator();
				while (iter.hasNext()) {
					NameValuePair param = iter.next();
					if (param.getName().equals("url")) {
						returnVal = param.getValue();
					}
				}
			} else if (url.substring(url.length()-5, url.length()-4).equalsIgnoreCase("s")) {
				returnVal = url.substring(0, url.length()-5) + "n" + url.substring(url.length()-4);
			}
			
		}
		
		}
		return returnVal;
	}

	/**
	 * Fills a picture attachment row. The source is the large URL if present, else the medium one,
	 * else the plain image passed through parseLargerImage, each with its stored size. The image
	 * is then shown either as an animated GIF in a GifWebView or as a resized bitmap, and the
	 * caption as HTML or plain text.
	 */
	private void setupAttachmentExtensionPhoto (View view, final PictureExtension data, int pic_count){
		TextView title = (TextView) view.findViewById(R.id.title);
		View caption = null;
		// The caption view type follows the data: a WebView when description_html is present,
		// otherwise the plain TextView. The casts further down rely on the same test.
		if(TextUtils.isEmpty(data.description_html)){
			caption = (TextView) view.findViewById(R.id.description_text);
		} else {
			caption = (WebView) view.findViewById(R.id.description_webview);
		}

		URLImageView pic = (URLImageView) view.findViewById(R.id.image);
		GifWebView gifPic = (GifWebView) view.findViewById(R.id.gif_image);

		final DisplayMetrics metrics = getResources().getDisplayMetrics();
		final int heightPixels = metrics.heightPixels;
		final int display_width = metrics.widthPixels;

		// -1 marks an unknown original size; layout_height starts at the default list photo
		// height.
		String image_url = null;
		int org_height = -1;
		int org_width = -1;
		int layout_height = Constant.list_photo_height;
		if(data.large_url != null && !TextUtils.isEmpty(data.large_url.url)){
			image_url = data.large_url.url;
			org_height = data.large_url.height;
			org_width = data.large_url.width;
		} else if(data.medium_url != null && !TextUtils.isEmpty(data.medium_url.url)){
			image_url = data.medium_url.url;
			org_height = data.medium_url.height;
			org_width = data.medium_url.width;
		} else if (data.image != null && !TextUtils.isEmpty(data.image.url)) {
			image_url = parseLargerImage(data.image.url);
			org_height = data.image.height;
			org_width = data.image.width;
		}

		if(!TextUtils.isEmpty(image_url)){

			// Scales the row to the screen width while keeping the aspect ratio: screen width ×
			// original height / original width, rounded. A 400 × 300 image on a 720-pixel-wide
			// screen gets round(720 × 0.75) = 540. With no known height, the default list photo
			// height stays.
			if(org_height > -1){
				int desired_height = Math.round((float)display_width * ((float)org_height/(float)org_width));
				if (desired_height != Constant.list_photo_height) {
					layout_height = desired_height;
				}
			}

			final String photo_full_image = image_url;
			
			// GIFs animate only when the animated_gifs preference is on (off by default) and the
			// URL ends in .gif in any letter case. Locale.ENGLISH keeps the lowercasing
			// independent of the device language. Any other image takes the static path below.
			if (SocialScopePreferences.getInstance().getBoolean("com.socialscope.detail.animated_gifs", false) && image_url.toLowerCase(Locale.ENGLISH).endsWith(".gif")) {
				pic.setVisibility(View.GONE);
				pic.resetImage(false, false);
				
				if(org_height > -1){
					gifPic.getLayoutParams().height = layout_height;
				}
				// The GIF view is a WebView, so it is tracked for destruction. Tapping it opens
				// the GIF full-screen viewer with the original dimensions.
				mWebViews.add(new WeakReference<WebView>(gifPic));
				gifPic.getLayoutParams().width = display_width;
				gifPic.loadUrl(image_url, org_width, org_height);
				gifPic.setVisibility(View.VISIBLE);
				
				final int imgW = org_width;
				final int imgH = org_height;
				gifPic.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(DetailViewActivity.this, GifWebFullScreen.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("com.calbevo.lib.activity.detail.photo.image", photo_full_image);
						intent.putExtra("com.calbevo.lib.activity.detail.photo.image.width", imgW);
						intent.putExtra("com.calbevo.lib.activity.detail.photo.image.height", imgH);
						startActivity(intent);
					}
				});
				
			} else {
				// Static path. The bitmap fills the screen width, takes the scaled height when one
				// is known, and loads the stream-sized URL.
				pic.setVisibility(View.VISIBLE);
				gifPic.setVisibility(View.GONE);
				
				if(org_height > -1){
					Log.d("dbg","layout_height:" + layout_height);
					pic.getLayoutParams().height = layout_height;
				}
				pic.getLayoutParams().width = display_width;

				String built_url = (String) Utilities.buildImageDownloadUri(image_url, Utilities.ResizeType.stream);
				UrlImageViewHelper.setUrlDrawable(pic, built_url);

				pic.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = null;
						// For NetworkType.facebook pictures, the whole extension and the author go
						// to the viewer in a new task. Other pictures pass only the chosen image
						// URL, with clear-top so an existing viewer is reused.
						if(data.network == NetworkType.facebook){
							intent = new Intent(DetailViewActivity.this, PhotoImageFullScreen.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.putExtra("com.calbevo.lib.activity.detail.photo.attachment", data);
							intent.putExtra("com.calbevo.lib.activity.detail.photo.user_info", record.getSrcUser());	
						} else {
							intent = new Intent(DetailViewActivity.this, PhotoImageFullScreen.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							intent.putExtra("com.calbevo.lib.activity.detail.photo.image", photo_full_image);
						}
						startActivity(intent);
					}
				});
			}

		} else {
			pic.resetImage();
		}

		// The title is trimmed of surrounding whitespace before display.
		if (title != null && (data != null && !TextUtils.isEmpty(data.title))) {
			title.setText(data.title.trim());
			title.setVisibility(View.VISIBLE);
		}

		if (caption != null && (!TextUtils.isEmpty(data.description_html) || !TextUtils.isEmpty(data.description))) {
			if(!TextUtils.isEmpty(data.description_html)){
				((WebView)caption).getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
				((WebView)caption).loadDataWithBaseURL("fake://not/needed", data.description_html, "text/html", "utf-8", "");
				((WebView)caption).setVisibility(View.VISIBLE);
				mWebViews.add(new WeakReference<WebView>((WebView) caption));
			} else if (!TextUtils.isEmpty(data.description)){
				((TextView)caption).setText(data.description);
				((TextView)caption).setVisibility(View.VISIBLE);
			}
		}
	}

	private void setupReferenceUrl(){
		if (record != null && !TextUtils.isEmpty(record.getReferenceUrl())) {
			Button fullView = (Button) findViewById(R.id.original_post);
			
			boolean buttonUrlsAreEqual = false;
			if (mWebButtonUrl != null) {
				if (TextUtils.equals(record.getReferenceUrl(), mWebButtonUrl)) {
					buttonUrlsAreEqual = true;
				} else {
					// Try hostname match
					Uri url1 = Uri.parse(record.getReferenceUrl());
					Uri url2 = Uri.parse(mWebButtonUrl);
					boolean hostNamesMatch = false;
					if (!TextUtils.equals(url1.getHost(), url2.getHost()) && url1.getHost() != null && url2.getHost() != null) {
						if (url1.getHost().startsWith("www.") && !url2.getHost().startsWith("www.")) {
							if (TextUtils.equals(url1.getHost(), "www." + url2.getHost())) {
								hostNamesMatch = true;
							}
						} else if (url2.getHost().startsWith("www.") && !url1.getHost().startsWith("www.")) {
							if (TextUtils.equals(url2.getHost(), "www." + url1.getHost())) {
								hostNamesMatch = true;
							}
						}
						if (hostNamesMatch && 
								TextUtils.equals(url1.getPath(), url2.getPath()) && 
								TextUtils.equals(url1.getQuery(), url2.getQuery())) {
							buttonUrlsAreEqual = true;
						}
					}
				}
			}
			
			// When the condition fails, the button keeps whatever visibility the layout gave it. A
			// tap passes the URL through ViglinkLinkify.getVigLinkURL before opening it.
			if (fullView != null 
					&& !buttonUrlsAreEqual
					&& record.getOriginator().getNetwork() != NetworkType.instagram) {
				fullView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent browserIntent = new Intent(Intent.ACTION_VIEW,Uri.parse(ViglinkLinkify.getVigLinkURL(record.getReferenceUrl())));
						startActivity(browserIntent); 
					}
				});
				fullView.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Fills a link attachment row. When the attachment itself has no URL, this row's own button
	 * opens the link, its URL becomes mWebButtonUrl, and the attachment-level button is hidden.
	 * The image opens the full-screen viewer, the title shows only when display_title is set, and
	 * the content appears as HTML or text.
	 */
	private void setupAttachmentExtensionLink (View view, final LinkExtension data ,boolean display_title){
		TextView title = (TextView) view.findViewById(R.id.title);
		View caption = null;
		if(TextUtils.isEmpty(data.content_html)){
			caption = (TextView) view.findViewById(R.id.content_text);
		} else {
			caption = (WebView) view.findViewById(R.id.content_webview);
		}

		URLImageView pic = (URLImageView) view.findViewById(R.id.image);
		Button fullView = (Button) view.findViewById(R.id.full_article);
		
		if(TextUtils.isEmpty(record.getAttachment().getUrl()) && !TextUtils.isEmpty(data.url)){
			mWebButtonUrl = data.url;
			
			fullView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent browserIntent = new Intent(Intent.ACTION_VIEW,Uri.parse(ViglinkLinkify.getVigLinkURL(data.url)));
					startActivity(browserIntent);
				}
			});
			fullView.setVisibility(View.VISIBLE);
			
			Button href = (Button) findViewById(R.id.attachment_href);	
			if(href != null){
				href.setVisibility(View.GONE);
			}
		}

		String image_url = null;
		if (data.image != null && !TextUtils.isEmpty(data.image.url)) {
			image_url = data.image.url;
		}

		if(!TextUtils.isEmpty(image_url)){
			String built_url = (String) Utilities.buildImageDownloadUri(image_url, Utilities.ResizeType.stream);
			UrlImageViewHelper.setUrlDrawable(pic, built_url);

			final String photo_url = image_url;
			pic.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(DetailViewActivity.this, PhotoImageFullScreen.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("com.calbevo.lib.activity.detail.photo.image", photo_url);
					startActivity(intent);
				}
			});

		} else {
			pic.resetImage();
		}

		if (display_title && title != null && (!TextUtils.isEmpty(data.title))) {
			title.setText(data.title);
			title.setVisibility(View.VISIBLE);
		}

		if(caption != null && (!TextUtils.isEmpty(data.content_html) || !TextUtils.isEmpty(data.content_text))){

			if(!TextUtils.isEmpty(data.content_html)){
				((WebView)caption).getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
				((WebView)caption).loadDataWithBaseURL("fake://not/needed", data.content_html, "text/html", "utf-8", "");
				((WebView)caption).setVisibility(View.VISIBLE);
				mWebViews.add(new WeakReference<WebView>((WebView) caption));
			} else if (!TextUtils.isEmpty(data.content_text)){
				((TextView)caption).setText(data.content_text);
				((TextView)caption).setVisibility(View.VISIBLE);
			}
		}
	}


	/**
	 * Fills an audio attachment row: artwork or an incompatibility notice, a caption as HTML or
	 * text, and an optional title. One click handler on both the artwork and the play view opens
	 * song_url with ACTION_VIEW; an empty song_url makes the tap do nothing.
	 */
	private void setupAttachmentExtensionAudio (View view, final AudioExtension data, int pic_count){
		URLImageView pic = (URLImageView) view.findViewById(R.id.image);

		View playIcon = view.findViewById(R.id.click_play);

		if(data.image != null && !TextUtils.isEmpty(data.image.url)){
			String built_url = (String) Utilities.buildImageDownloadUri(data.image.url, Utilities.ResizeType.stream);
			UrlImageViewHelper.setUrlDrawable(pic, built_url); 
			pic.setVisibility(View.VISIBLE);
		} else {
			pic.resetImage();
			TextView in_comp = (TextView) view.findViewById(R.id.in_compatible);
			in_comp.setVisibility(View.VISIBLE);
		}

		if(!TextUtils.isEmpty(data.caption_html)){
			WebView caption = (WebView) view.findViewById(R.id.caption_webview);
			caption.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
			caption.loadDataWithBaseURL("fake://not/needed", data.caption_html, "text/html", "utf-8", "");
			caption.setVisibility(View.VISIBLE);
			mWebViews.add(new WeakReference<WebView>(caption));
		} else if (!TextUtils.isEmpty(data.caption)){
			TextView caption = (TextView) view.findViewById(R.id.caption);
			caption.setText(data.caption);
			caption.setVisibility(View.VISIBLE);
		}

		if(!TextUtils.isEmpty(data.title)){
			TextView title = (TextView) view.findViewById(R.id.title);
			title.setText(data.title);
			title.setVisibility(View.VISIBLE);
		}

		View.OnClickListener playVideo = new View.OnClickListener() {
			@Override 
			public void onClick(View v) {

				if(!TextUtils.isEmpty(data.song_url)){
					Uri uri = Uri.parse(data.song_url);
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(uri);
					startActivity(intent);
				}

			}

		};
		pic.setOnClickListener(playVideo);
		playIcon.setOnClickListener(playVideo);

	}

	/**
	 * Fills an album attachment row with its cover image and name; a null extension only resets
	 * the image. A tap opens the full-screen viewer with the cover URL, which is null when the
	 * album has no cover.
	 */
	private void setupAttachmentExtensionAlbum (View view, final AlbumExtension data, int pic_count){
		if(Constant.DEBUG_MODE) {
			Log.d(TAG, "setupAttachmentExtensionAlbum");
		}

		if (data == null) {
			URLImageView pic = (URLImageView) view.findViewById(R.id.image);
			if (pic != null) {
				pic.resetImage();	
			}			
		} else {
			TextView title = (TextView) view.findViewById(R.id.title);
			URLImageView pic = (URLImageView) view.findViewById(R.id.image);

			String image_url = null;
			if(data.image != null && !TextUtils.isEmpty(data.image.url)){
				if(Constant.DEBUG_MODE) { Log.d(TAG,"Selected img_cover pic for album attachement " + pic_count); }
				image_url = data.image.url;
			}

			if(!TextUtils.isEmpty(image_url)){
				String built_url = (String) Utilities.buildImageDownloadUri(image_url, Utilities.ResizeType.stream);
				UrlImageViewHelper.setUrlDrawable(pic, built_url); 
			} else {
				pic.resetImage();
			}

			final String photo_url = image_url;
			pic.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(DetailViewActivity.this, PhotoImageFullScreen.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("com.calbevo.lib.activity.detail.photo.image", photo_url);
					startActivity(intent);
				}
			});

			if(!TextUtils.isEmpty(data.name) && title != null){
				title.setText(data.name);
				title.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Fills the location block. A named place shows the venue row, a map image, the joined address
	 * and the place name. A geo point without a named place shows only its display text, if any,
	 * and the map.
	 */
	private void setupAttachmentExtensionLocation(View geoView, final GeoExtension geoData, double lat, double lon){
		if (geoData != null) {
			View venue_view = findViewById(R.id.detail_venue);
			TextView venue_name_view = (TextView) venue_view.findViewById(R.id.venue);
			TextView address_view = (TextView) geoView.findViewById(R.id.address);

			View chevron = venue_view.findViewById(R.id.row_chevron);
			View pin = venue_view.findViewById(R.id.ic_detail_venue);

			AttachementOnClickListener openVenue = new AttachementOnClickListener(geoData);

			// The venue click and chevron depend on venue_id; a place with a name but no id shows
			// the row without either.
			if(geoData.place != null && !TextUtils.isEmpty(geoData.place.name)){
				venue_view.setVisibility(View.VISIBLE);	
				if(!TextUtils.isEmpty(geoData.place.venue_id)){
					venue_view.setOnClickListener(openVenue);
					if(chevron != null){
						chevron.setVisibility(View.VISIBLE);
					}
				} else {
					if(chevron != null){
						chevron.setVisibility(View.GONE);
					}	
				}

				// The map image gets a fixed height from Constant.map_height and opens
				// getMapTarget on tap. With no map URL, it is reset but still shown.
				URLImageView mapPhoto = (URLImageView) geoView.findViewById(R.id.map_image);
				String image_url = geoData.getMapURL();
				mapPhoto.setVisibility(View.VISIBLE);
				if(!TextUtils.isEmpty(image_url)){
					String built_url = (String) Utilities.buildImageDownloadUri(image_url, Utilities.ResizeType.full);
					UrlImageViewHelper.setUrlDrawable(mapPhoto, built_url); 
					mapPhoto.getLayoutParams().height = Constant.map_height;
				} else {
					mapPhoto.resetImage();
				}

				mapPhoto.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent browserIntent = new Intent(Intent.ACTION_VIEW,Uri.parse(geoData.getMapTarget()));
						startActivity(browserIntent); 
					}
				});

				// Joins the non-empty address parts with ", ". Address "1 Main St", city
				// "Springfield" and state "IL" give "1 Main St, Springfield, IL". Parts before the
				// city keep their trailing separator, so "Suite 5" on its own gives "Suite 5, ".
				// Nothing is shown when every part is empty.
				StringBuffer address = new StringBuffer();
				if(geoData != null && geoData.place != null && geoData.place.address != null && address_view != null){
					address.setLength(0);
					if(!TextUtils.isEmpty(geoData.place.address.getAddress())){
						address.append(geoData.place.address.getAddress());
						address.append(", ");
					}
					if(!TextUtils.isEmpty(geoData.place.address.getAddress2())){
						address.append(geoData.place.address.getAddress2());
						address.append(", ");
					}
					if(!TextUtils.isEmpty(geoData.place.address.getCross_street())){
						address.append(geoData.place.address.getCross_street());
						address.append(", ");
					}
					if(!TextUtils.isEmpty(geoData.place.address.getCity())){
						address.append(geoData.place.address.getCity());
						if(!TextUtils.isEmpty(geoData.place.address.getState())){
							address.append(", ");
							address.append(geoData.place.address.getState());
						}
					} else if(!TextUtils.isEmpty(geoData.place.address.getState())){
						address.append(geoData.place.address.getState());
					}

					if(address.length() > 0){
						address_view.setText(address.toString());
						address_view.setVisibility(View.VISIBLE);
						pin.setVisibility(View.VISIBLE);
					}
				}

				// The venue title uses the place name, with full_name as the fallback when the
				// name is empty.
				buffer.setLength(0);
				if(!TextUtils.isEmpty(geoData.place.name)){
					buffer.append(geoData.place.name);
				} else if(!TextUtils.isEmpty(geoData.place.full_name)){
					buffer.append(geoData.place.full_name);
				}
				venue_name_view.setText(buffer);
				venue_name_view.setVisibility(View.VISIBLE);
				pin.setVisibility(View.VISIBLE);

			} else {
				// no named place

				if(!TextUtils.isEmpty(geoData.display)){
					venue_name_view.setText(geoData.display);
					venue_name_view.setVisibility(View.VISIBLE);
					pin.setVisibility(View.VISIBLE);
					venue_view.setVisibility(View.VISIBLE);
				}

				geoData.getImageUri();

				URLImageView mapPhoto = (URLImageView) geoView.findViewById(R.id.map_image);
				String image_url = geoData.getMapURL();
				mapPhoto.setVisibility(View.VISIBLE);
				if(!TextUtils.isEmpty(image_url)){
					String built_url = (String) Utilities.buildImageDownloadUri(image_url, Utilities.ResizeType.full);
					UrlImageViewHelper.setUrlDrawable(mapPhoto, built_url); 
					mapPhoto.getLayoutParams().height = Constant.map_height;
				} else {
					mapPhoto.resetImage();
				}

				mapPhoto.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent browserIntent = new Intent(Intent.ACTION_VIEW,Uri.parse(geoData.getMapTarget()));
						startActivity(browserIntent); 
					}
				});
			}
		}
	}

	/**
	 * Fills the metadata rows below the body: the created time, the users tagged as "with", the
	 * first forwarder and the in-reply block. Precondition: record is non-null.
	 */
	protected void setupMessageInfo(){
		buffer.setLength(0);

		if(record.getSourceApplication() != null && !record.getSourceApplication().isEmpty()){
			// only the first named source application counts
			for (SourceApplication s : record.getSourceApplication()) {
				if(s.getName() != null && !TextUtils.isEmpty(s.getName())){
					if(s.getNetwork() == NetworkType.facebook || s.getNetwork() == NetworkType.twitter) {
						buffer.setLength(0);
						buffer.append(getString(R.string.lbl_via));
						buffer.append(" ");
						buffer.append(s.getName());
					}
					break;
				}
			}
		}
		TextView date = (TextView) findViewById(R.id.detail_created_date);
		ImageView date_icon = (ImageView) findViewById(R.id.detail_time_icon);
		// Only a positive timestamp fills and shows the date row; zero leaves it as the layout has
		// it.
		if(record.getCreatedTs() > 0){
			date.setVisibility(View.VISIBLE);
			date_icon.setVisibility(View.VISIBLE);
			buffer.setLength(0);	
			buffer.append(Constant.getDetailViewCreatedTime(record.getCreatedTs()));
			date.setText(buffer.toString());
		}

		// One fully clickable card per tagged user. An empty name or username is shown as a single
		// space, and a non-empty username gets an @ in front.
		if(record.getWithUsers() != null && !record.getWithUsers().isEmpty()){
			View with_view = findViewById(R.id.detail_with);	
			with_view.setVisibility(View.VISIBLE);

			LinearLayout with_container = (LinearLayout) with_view.findViewById(R.id.detail_view_with_container);

			for(final UpdateUser withUser : record.getWithUsers()){
				View with_user = LayoutInflater.from(getBaseContext()).inflate(R.layout.user_card_view, null);

				ViewGroup.LayoutParams wuLayout = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);		
				with_user.setLayoutParams(wuLayout);
				with_user.setPadding(0, 0, 2, 0);

				with_user.setClickable(true);
				// Builds the profile contact from the tagged user. Source account and network come
				// from the first source application when there is one.
				View.OnClickListener with_click_listener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ContactRecord rec = new ContactRecord();
						rec.fullname = withUser.getDisplayName();
						rec.username = withUser.getUsername();
						rec.uid = withUser.getUid();
						rec.profileimage = withUser.getDisplayPicUrl();

						rec.user_type = withUser.getType();
						try{
							SourceApplication s = record.getSourceApplication().iterator().next();
							rec.source_account = s.getUid();
							rec._network = s.getNetwork();
						}catch (Exception ie){}
						Intent intent = new Intent(DetailViewActivity.this, NetworkProfileActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("com.scope.network.profile.contact", rec);
						startActivity(intent);
					}
				};
				with_user.setOnClickListener(with_click_listener);

				TextView with_name = (TextView) with_user.findViewById(R.id.name);
				with_name.setOnClickListener(with_click_listener);
				if(TextUtils.isEmpty(withUser.getDisplayName())){
					with_name.setText(" ");
				} else {
					with_name.setText(withUser.getDisplayName());
				}

				TextView with_username = (TextView) with_user.findViewById(R.id.username);
				with_username.setOnClickListener(with_click_listener);

				if(TextUtils.isEmpty(withUser.getUsername())){
					with_username.setText(" ");
				} else {
					with_username.setText("@" + withUser.getUsername());
				}

				URLImageView with_pic = (URLImageView) with_user.findViewById(R.id.photo);
				with_pic.setOnClickListener(with_click_listener);
				Log.i(TAG,"WITH USER PIC URL = " + withUser.getDisplayPicUrl());
				String image_url = withUser.getDisplayPicUrl();

				if(!TextUtils.isEmpty(image_url)){
					String built_url = (String) Utilities.buildProfileImageDownloadUri(withUser.getNetwork(),image_url, Utilities.ResizeType.profile);
					UrlImageViewHelper.setUrlDrawable(with_pic, built_url, 1); 
				} else {
					with_pic.resetImage();
				}

				with_container.addView(with_user);	
			}
		}

		// Only the first forwarded entry is shown, and only when it has a user. Its name is
		// prefixed with the source_via string.
		if(record.getForwardeds()!= null  && !record.getForwardeds().isEmpty() && record.getForwardeds().get(0).getUser() != null ){
			View forwarded_view = findViewById(R.id.detail_forwarded);	
			forwarded_view.setVisibility(View.VISIBLE);

			final Forwarded fwded = record.getForwardeds().get(0);

			View forwarded_user = forwarded_view.findViewById(R.id.detail_view_forwarded_by_container);
			forwarded_user = forwarded_view.findViewById(R.id.detail_view_forwarded_by_container);
			forwarded_user.setClickable(true);
			View.OnClickListener forwared_click_listener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ContactRecord rec = new ContactRecord();
					rec.fullname = fwded.getUser().getDisplayName();
					rec.username = fwded.getUser().getUsername();
					rec.uid = fwded.getUser().getUid();
					rec.profileimage = fwded.getUser().getDisplayPicUrl();

					try{
						SourceApplication s = record.getSourceApplication().iterator().next();
						rec.source_account = s.getUid();
						rec._network = s.getNetwork();
					}catch (Exception ie){}
					Intent intent = new Intent(DetailViewActivity.this, NetworkProfileActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("com.scope.network.profile.contact", rec);
					startActivity(intent);
				}
			};
			forwarded_user.setOnClickListener(forwared_click_listener);

			TextView forwarded_name = (TextView) forwarded_user.findViewById(R.id.name);
			forwarded_name.setOnClickListener(forwared_click_listener);
			if(TextUtils.isEmpty(fwded.getUser().getDisplayName())){
				forwarded_name.setText(" ");
			} else {
				forwarded_name.setText(CalbeVoApplication.getContext().getString(R.string.source_via) + " " + fwded.getUser().getDisplayName());
			}

			URLImageView forwarded_pic = (URLImageView) forwarded_user.findViewById(R.id.photo);
			forwarded_pic.setOnClickListener(forwared_click_listener);
			Log.i(TAG,"FORWARDED USER PIC URL = " + fwded.getUser().getDisplayPicUrl());
			String image_url = fwded.getUser().getDisplayPicUrl();

			if(!TextUtils.isEmpty(image_url)){
				String built_url = (String) Utilities.buildProfileImageDownloadUri(fwded.getUser().getNetwork(), image_url, Utilities.ResizeType.profile);
				UrlImageViewHelper.setUrlDrawable(forwarded_pic, built_url, 1); 
			} else {
				forwarded_pic.resetImage();
			}
		}

		// The in-reply block needs a user. Its text may still be missing, in which case showDetail
		// requests it.
		if(record.getInReplyTo() != null && record.getInReplyTo().getUser() != null ) {
			setupInReplyTo();
		}
	}


	/**
	 * Fills the in-reply block; a tap opens the reply-chain screen with the whole record. Called
	 * from setupMessageInfo and again after the fetch, which may have filled in the reply text.
	 */
	private void setupInReplyTo () {
		View inreply_view = findViewById(R.id.detail_in_reply);	
		inreply_view.setVisibility(View.VISIBLE);

		inreply_view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(DetailViewActivity.this, InReplyToChainActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("RECORD", record);
				startActivity(intent);
			}
		});

		final InReplyTo reply = record.getInReplyTo();
		View inreply_entry_view = findViewById(R.id.detail_in_reply_entry);
		inreply_entry_view.setVisibility(View.VISIBLE);

		View inreply_header = findViewById(R.id.detail_in_reply_to_header);	
		inreply_header.setVisibility(View.VISIBLE);


		TextView name;
		TextView username;
		// With reply text, the compact name and username views sit next to the text. Without it,
		// the large variants fill the row and the compact ones are hidden.
		if (!TextUtils.isEmpty(reply.getText())) {
			name = (TextView) inreply_view.findViewById(R.id.name);
			username = (TextView) inreply_view.findViewById(R.id.username);
			(inreply_view.findViewById(R.id.name_large)).setVisibility(View.GONE);
			(inreply_view.findViewById(R.id.username_large)).setVisibility(View.GONE);
		} else {
			name = (TextView) inreply_view.findViewById(R.id.name_large);
			username = (TextView) inreply_view.findViewById(R.id.username_large);
			(inreply_view.findViewById(R.id.name)).setVisibility(View.GONE);
			(inreply_view.findViewById(R.id.username)).setVisibility(View.GONE);
		}

		// The @username is added only when the username is non-empty and the display name is
		// non-null; otherwise just the display name is set.
		if(!TextUtils.isEmpty(reply.getUser().getUsername()) && reply.getUser().getDisplayName() != null) { 
			name.setText(reply.getUser().getDisplayName());
			name.setVisibility(View.VISIBLE);
			username.setText("@"+reply.getUser().getUsername());
			username.setVisibility(View.VISIBLE);
		} else {
			name.setText(reply.getUser().getDisplayName());
			name.setVisibility(View.VISIBLE);
		}

		URLImageView photo = (URLImageView) inreply_view.findViewById(R.id.contact_photo);
		String image_url = reply.getUser().getDisplayPicUrl();
		if (!TextUtils.isEmpty(image_url)) {
			String built_url = (String) Utilities.buildProfileImageDownloadUri(reply.getUser().getNetwork(), image_url, Utilities.ResizeType.profile);
			UrlImageViewHelper.setUrlDrawable(photo, built_url, 1);
			photo.setVisibility(View.VISIBLE);
		} else {
			photo.resetImage(); 
		}

		if(!TextUtils.isEmpty(reply.getText())){
			TextView summary = (TextView) inreply_view.findViewById(R.id.text);
			summary.setText(reply.getText());
		}

		ImageView time_icon = (ImageView) inreply_view.findViewById(R.id.time_icon);
		TextView date = (TextView) inreply_view.findViewById(R.id.created_date);
		// Only a positive timestamp shows a relative date and the clock icon.
		if (reply.getCreated() > 0) {
			date.setText(Constant.dateAgo.getDateAgoDescription(reply.getCreated()));
			time_icon.setVisibility(View.VISIBLE);
		}
	}


	/**
	 * Starts one remote fetch for the current content. It requires something to show, an active
	 * screen and, when a record exists, that the record supports SHOWDETAIL. A record takes
	 * precedence over a notification, which takes precedence over a place id, and all three tasks
	 * report to showdetail_callback.
	 */
	protected void showDetail(){
		if ((notification != null || record != null || !TextUtils.isEmpty(place_id)) && 
				(record == null || record.supports(CommandType.SHOWDETAIL)) && isActive()) {
			Hashtable<String, Object> additional = new Hashtable<String, Object>();
			List<String> includes = new ArrayList<String>();
			// Comments are always requested. When the record replies to something whose text is
			// missing, "inreply" is requested too, with its mid when known. For a reply to mid m1
			// without text, includes is [comments, inreply] and additional is {inreply: m1}.
			includes.add("comments");

			if(record != null && record.getInReplyTo() != null && TextUtils.isEmpty(record.getInReplyTo().getText())){
				includes.add("inreply");
				if(!TextUtils.isEmpty(record.getInReplyTo().getMid())){
					additional.put("inreply", record.getInReplyTo().getMid());
				}
			}

			if(isActive()){
				boolean addwait = false;
				// Each task starts only while its field is null. If safeRan reports failure, the
				// field is cleared so a later call can retry, and the spinner is not started.
				if(record != null){
					synchronized (mShowDetailTask_lock) {
						if(mShowDetailTask == null){
							mShowDetailTask = UpdateFunctionsUtilities.showDetail(this, record, includes, additional, showdetail_callback);
							if(mShowDetailTask.safeRan()) {
								addwait = true;
							} else {
								mShowDetailTask = null;
							}
						}
					}
				} else if(notification != null){
					synchronized (mShowNotificationDetailTask_lock) {
						if(mShowNotificationDetailTask == null){
							mShowNotificationDetailTask = UpdateFunctionsUtilities.showNotificationDetail(this, notification, 
									includes, additional, showdetail_callback);
							if(mShowNotificationDetailTask.safeRan()) {
								addwait = true;
							} else {
								mShowNotificationDetailTask = null;
							}
						}
					}
				} else if(!TextUtils.isEmpty(place_id)){
					synchronized (mShowPlaceTipsTask_lock) {
						if(mShowPlaceTipsTask == null){
							mShowPlaceTipsTask = UpdateFunctionsUtilities.showPlaceTips(this, place_id, showdetail_callback);
							if(mShowPlaceTipsTask.safeRan()) {
								addwait = true;
							} else {
								mShowPlaceTipsTask = null;
							}
						}
					}
				}

				// The callback object itself is the waiting key, so its own
				// removeWaiting_For(this, ...) removes the same entry.
				if(addwait){
					addWaiting_For(showdetail_callback, showdetail_callback.getClass().getSimpleName());
				}
			}	
		}

	}

	/**
	 * Sets the back icon for the record's network: from its network stream object when present,
	 * otherwise from the first source application's network through the preferences. The click is
	 * wired to onBackPressed again.
	 */
	protected void setupCustomActionBar(){
		if(record != null){
			ImageView backIcon = (ImageView) findViewById(R.id.ss_nav_icon);
			if(backIcon != null){
				
				Log.d("dbg6","getNetworkStreamObject = " + record.getNetworkStreamObject());
				if(record.getNetworkStreamObject() != null){
					backIcon.setImageResource(record.getNetworkStreamObject().getNavigationIconResource());
				} else {
					NetworkType net = SocialScopePreferences.getInstance().getNetwork(record.getSourceApplication().get(0).getNetwork());
					backIcon.setImageResource(NetworkAccount.getNavigationIconResource(net.getId()));
				}
				
				backIcon.setVisibility(View.VISIBLE);
				backIcon.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						onBackPressed();
					}
				});
			}

		}
	}


	/**
	 * Shared completion for the record, notification and place fetches. It clears all three task
	 * fields, since only one ran. The error is shown only when there is no record to fall back on;
	 * otherwise a fetched copy that has a key replaces record, is stored, and is redrawn.
	 */
	ShowDetailTask.ShowDetailCallback showdetail_callback = new ShowDetailTask.ShowDetailCallback() {
		@Override
		public void execute(UpdateRecord _record, Response.SocialScopeError error) {
			if (isActive()) {
				try {
					// clean up lock for tasks
					synchronized (mShowDetailTask_lock) {
						mShowDetailTask = null;
					}
					synchronized (mShowNotificationDetailTask_lock) {
						mShowNotificationDetailTask = null;
					}
					synchronized (mShowPlaceTipsTask_lock) {
						mShowPlaceTipsTask = null;
					}

					if(Constant.DEBUG_MODE) { Log.d(TAG, "onPostExecute favorite failed"); }

					// When a record already exists, an error is not shown, and the else branch
					// runs with whatever result arrived.
					if(error != null && record == null){
						if(Constant.DEBUG_MODE) { Log.d(TAG, "Problem retrieving message detail: " + error.getMessage());}
						Dialog d = NotificationUtilities.createOkDialog(DetailViewActivity.this, error.getMessage(), null);
						d.show();
					} else {
						// Results without a key are ignored, so nothing is stored or redrawn for
						// them.
						if (_record != null && !TextUtils.isEmpty(_record.getKey())) {
							if (isActive()) {
								try{
									// The fetched copy keeps the old network stream when it has
									// none of its own, then is written to the provider and
									// observers are notified. Storage failures are swallowed and
									// rendering continues.
									if(_record.getNetworkStream() == null || TextUtils.isEmpty(_record.getNetworkStream())){
										_record.setNetworkStream(record.getNetworkStream());
									}
									DataStoreProvider.update(DetailViewActivity.this, content_uri, _record);
									getContentResolver().notifyChange(content_uri, null);
								} catch (Exception ie) {}

								// First load builds the full screen from the fetched copy. Later
								// refreshes redraw only the toolbar, likes, action bar and
								// forwards; the header and body stay as drawn.
								if(record == null){
									record = _record;
									setupDetailHeader();
									setupBody();
									setupMessageInfo();
									setupToolBar();
									setupLikes();
									setupCustomActionBar();
									setupForwards();
								} else {
									record = _record;
									setupToolBar();
									setupLikes();
									setupCustomActionBar();
									setupForwards();
								}


								// The reply block and comments are drawn last. An empty comment
								// list leaves any rows drawn earlier in place.
								if (isActive() && record != null) {

									if (record.getInReplyTo() != null && record.getInReplyTo().getUser() != null ) {
										setupInReplyTo();
									}

									if (isActive() && record.getComments() != null && !record.getComments().isEmpty()) {
										setupComments();
									}
								}

							} 
						}
					}
				} catch ( Exception e ) {}
				// The tag is the callback's own simple class name, the same one showDetail used
				// when adding it.
				if(isActive()){
					removeWaiting_For(this, getClass().getSimpleName());
				}
			}

		}
	};

	/**
	 * Shows the like count with the locale's digit grouping, so 1234 reads "1,234" in an English
	 * locale. NetworkType.twitter and tumblr use the favorites label, facebook and instagram the
	 * likes label. For any other network the label is set, but the method returns before the count
	 * and label are made visible. A zero count changes nothing.
	 */
	protected void setupLikes() {
		View likes_view = findViewById(R.id.detail_user_actions);
		TextView label = (TextView) findViewById(R.id.detail_likes_label);
		TextView count = (TextView) findViewById(R.id.detail_likes_count);

		if (likes_view != null) {
			StringBuffer sb = new StringBuffer();
			if(record.getLikeCount() > 0) {
				sb.append(NumberFormat.getInstance().format(record.getLikeCount()));
				count.setText(sb.toString());
				switch (record.getOriginator().getNetwork()) {
				case NetworkType.twitter:
					label.setText(getString(R.string.lbl_profile_stats_favorites));
					break;
				case NetworkType.facebook:
				case NetworkType.instagram:
					label.setText(getString(R.string.lbl_profile_stats_likes));
					break;
				case NetworkType.tumblr:
					label.setText(getString(R.string.lbl_profile_stats_favorites));
					break;
				default:
					label.setText(getString(R.string.lbl_profile_stats_favorites));
					return;
				}
				count.setVisibility(View.VISIBLE);
				label.setVisibility(View.VISIBLE);
			}	
		}
	}

	/**
	 * Shows the forward count as a plain number without grouping, so 1234 stays "1234".
	 * NetworkType.twitter uses the retweets label and tumblr the reblogs label; other networks get
	 * the shares label but return before the views are made visible.
	 */
	protected void setupForwards () {
		View forwards_view = findViewById(R.id.detail_user_actions);
		TextView label = (TextView) findViewById(R.id.detail_forwards_label);
		TextView count = (TextView) findViewById(R.id.detail_forwards_count);

		if (forwards_view != null) {
			StringBuffer sb = new StringBuffer();
			if (record.getForwardedCount() > 0) {
				sb.append(record.getForwardedCount());
				count.setText(sb.toString());
				switch (record.getOriginator().getNetwork()) { 
				case NetworkType.twitter:
					label.setText(getString(R.string.lbl_post_stats_retweets));
					break;
				case NetworkType.tumblr:
					label.setText(getString(R.string.lbl_post_stats_reblogs));
					break;
				default:
					label.setText(getString(R.string.lbl_post_stats_shares));
					return;
				}
				count.setVisibility(View.VISIBLE);
				label.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Rebuilds the comment list from record. The work is posted to the handler, so it runs on the
	 * main thread after the current step and reads record at that moment, not at call time.
	 * Clearing the container first means repeated calls, such as after a like toggle, never
	 * duplicate rows. With no comments, the whole section is hidden.
	 */
	protected void setupComments(){
		final LinearLayout comment_views = (LinearLayout) findViewById(R.id.detail_comments);

		if (comment_views != null) {

			// In place mode the same section lists tips, so only the header text changes.
			if (!TextUtils.isEmpty(place_id)) {
				TextView header = (TextView) findViewById(R.id.detail_view_comments_header);
				header.setText(R.string.detail_tips_header);  
			}

			final LinearLayout comment_container = (LinearLayout) findViewById(R.id.comments_container);
			handler.post(new Runnable() {
				@Override
				public void run() {
					comment_container.removeAllViews();
					if (record.getComments() != null && !record.getComments().isEmpty()) {
						if(inflator == null){
							inflator = LayoutInflater.from(DetailViewActivity.this);
						}								
						StringBuffer likeSB = new StringBuffer();
						for(int i = 0; i < record.getComments().size(); i++ ){

							UpdateRecord.Comment cmt = record.getComments().get(i);
							View comment_row_view = inflator.inflate(R.layout.comment_row_view, null);

							OnCommentUserClickListener  cmt_user = new OnCommentUserClickListener(cmt);

							URLImageView photo = (URLImageView) comment_row_view.findViewById(R.id.contact_photo);
							if (cmt.from != null && !TextUtils.isEmpty(cmt.from.getDisplayPicUrl())) {
								String built_url = (String) Utilities.buildProfileImageDownloadUri(cmt.from.getNetwork(), cmt.from.getDisplayPicUrl(), Utilities.ResizeType.profile);
								UrlImageViewHelper.setUrlDrawable(photo, built_url, 1);
								photo.setOnClickListener(cmt_user);
							} else {
								photo.resetImage();
							}

							TextView date = (TextView) comment_row_view.findViewById(R.id.created_date);
							long time = cmt.created;
							date.setText(Constant.dateAgo.getDateAgoDescription(time));

							TextView name = (TextView) comment_row_view.findViewById(R.id.name);
							TextView username = (TextView) comment_row_view.findViewById(R.id.username);
							if(cmt.from != null && !TextUtils.isEmpty(cmt.from.getUsername())){
								username.setText(cmt.from.getUsername());
							}
							if(cmt.from != null){
								name.setText(cmt.from.getDisplayName());
								name.setOnClickListener(cmt_user);
							}

							TextView text = (TextView) comment_row_view.findViewById(R.id.text);
							text.setText(cmt.text);

							// if this is the last comment add a bottom line
							if(i == record.getComments().size() - 1){
								ImageView line = (ImageView)comment_row_view.findViewById(R.id.row_divider_bottom);
								line.setVisibility(View.VISIBLE);
							}

							// Like controls appear only for comments that support LIKING, labelled
							// with the action a tap will take.
							if(cmt.supports(CommandType.LIKING)) {
								TextView likeAction = (TextView) comment_row_view.findViewById(R.id.like_action);
								OnCommentLikeActionClickListener cmt_action_listener = new OnCommentLikeActionClickListener(cmt);
								likeAction.setOnClickListener(cmt_action_listener);
								if(cmt.isLiked()){
									likeAction.setText(R.string.lbl_action_unlike);	
								} else {
									likeAction.setText(R.string.lbl_action_like);
								}
								likeAction.setVisibility(View.VISIBLE);


								// A positive count gets a grouped number and a label chosen by the
								// record author's network: favorites for NetworkType.twitter and
								// tumblr, likes otherwise. For example, 3 on another network reads
								// "3 " followed by the likes label.
								if(cmt.like_count > 0){
									TextView likeCount = (TextView) comment_row_view.findViewById(R.id.like_count);
									likeSB.setLength(0);
									likeSB.append(NumberFormat.getInstance().format(cmt.like_count));
									likeSB.append(" ");
									switch (record.getSrcUser().getNetwork()) {
									case NetworkType.twitter:
									case NetworkType.tumblr:
										likeSB.append(getString(R.string.lbl_profile_stats_favorites));
										break;
									default:
										likeSB.append(getString(R.string.lbl_profile_stats_likes));
									break;
									}
									likeCount.setText(likeSB.toString());
									likeCount.setVisibility(View.VISIBLE);
								}						
							}

							comment_container.addView(comment_row_view);
						}

						comment_views.setVisibility(View.VISIBLE);
					} else {
						comment_views.setVisibility(View.GONE);
					}
				}

			});
		}
	}

	/**
	 * Opens the profile of a comment's author. It is attached only where cmt.from is non-null,
	 * which onClick relies on. The comment's own network is replaced by the first source
	 * application's network when one exists.
	 */
	private class OnCommentUserClickListener implements View.OnClickListener {
		private UpdateRecord.Comment comment = null;
		public OnCommentUserClickListener(UpdateRecord.Comment _comment) {
			comment = _comment;
		}

		@Override
		public void onClick(View v) {
			if(comment != null){
				ContactRecord rec = new ContactRecord();
				rec._network = comment.network;
				rec.fullname = comment.from.getDisplayName();
				rec.username = comment.from.getUsername();
				rec.uid = comment.from.getUid();
				rec.profileimage = comment.from.getDisplayPicUrl();
				try{
					SourceApplication s = record.getSourceApplication().iterator().next();
					rec.source_account = s.getUid();
					rec._network = s.getNetwork();
				}catch (Exception ie){}
				Intent intent = new Intent(DetailViewActivity.this, NetworkProfileActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("com.scope.network.profile.contact", rec);
				startActivity(intent);
			}

		}

	}

	/**
	 * Toggles a like on a comment optimistically. The request is sent with no callback, the flag
	 * and count change locally at once, and the list is redrawn. A liked comment with 3 likes
	 * becomes unliked with 2 and shows the like action again.
	 */
	private class OnCommentLikeActionClickListener implements View.OnClickListener {
		private UpdateRecord.Comment comment = null;
		private TextView tv = null;
		public OnCommentLikeActionClickListener(UpdateRecord.Comment _comment) {
			comment = _comment;
		}

		@Override
		public void onClick(View v) {
			if(comment != null){
				if(comment.isLiked()){
					UpdateFunctionsUtilities.unLikeComment(DetailViewActivity.this, comment, null);
					comment.setLiked(false);
					comment.like_count--;
				} else {
					UpdateFunctionsUtilities.likeComment(DetailViewActivity.this, comment, null);
					comment.setLiked(true);
					comment.like_count++;
				}
				setupComments();
			}

		}

	}

	/**
	 * Opens a venue's mobile web page. The network comes from the record's first source
	 * application, or from the place itself when there is none. NetworkType.facebook and foursq
	 * each get their own address built from venue_id; other networks do nothing, and places
	 * without a venue id are ignored.
	 */
	private class AttachementOnClickListener implements View.OnClickListener {
		AttachmentExtension extension;

		public AttachementOnClickListener(AttachmentExtension extensionWrapper) {
			extension = extensionWrapper;
		}

		@Override 
		public void onClick(View v) {
			if (extension instanceof GeoExtension){
				GeoExtension geoData = (GeoExtension) extension;
				if (geoData.place!= null && !TextUtils.isEmpty(geoData.place.venue_id)) {
					Byte venueNetwork = (byte)-1;
					if(record.getSourceApplication() != null && !record.getSourceApplication().isEmpty()) {
						venueNetwork = record.getSourceApplication().get(0).getNetwork();
					} else {
						//Found no source application. Using geoData source
						venueNetwork = geoData.place.network;
					}
					if (venueNetwork.byteValue() == NetworkType.facebook) {
						Intent intent = new Intent(Intent.ACTION_VIEW,
								Uri.parse("http://touch.facebook.com/profile.php?id="+((GeoExtension) extension).place.venue_id));
						startActivity(intent);
					} else 	if (venueNetwork.byteValue() == NetworkType.foursq) {
						Intent intent = new Intent(Intent.ACTION_VIEW,
								Uri.parse("http://m.foursquare.com/venue/"+((GeoExtension) extension).place.venue_id));
						startActivity(intent);
					} 
				}
			}
		}

	}


	/**
	 * True when the user has an account on the record's first source network, or when open graph
	 * liking is on (default true) and an account on NetworkType.facebook exists. A twitter record
	 * with no twitter account, but with a facebook account and the preference on, gives true. A
	 * null record gives false.
	 */
	protected boolean canLikeRecord() {
        boolean likeable = false;
        if (record != null) {
            boolean hasNetworkAccount = false;
            if(record.getSourceApplication() != null && !record.getSourceApplication().isEmpty()
                    && !SocialScopePreferences.getInstance().getUserProfile().getAccounts(record.getSourceApplication().get(0).getNetwork()).isEmpty()){
                hasNetworkAccount = true;
            }
            
            // Facebook open graph likes
            boolean openGraphLike = SocialScopePreferences.getInstance().getBoolean("com.socialscope.post.opengraph.like", true);
            if(SocialScopePreferences.getInstance().getUserProfile().getAccounts(NetworkType.facebook).isEmpty()){
                openGraphLike = false;
            }
            
            if (hasNetworkAccount || openGraphLike) {
                likeable = true;
            }
        }
        return likeable;
	}
	
	/**
	 * Turns the record's command names into toolbar buttons. Mute and delete go into more_options
	 * for the More dialog, and every other known command shows its own button. Each shown button
	 * gets the default clickListener unless its case switched onclick to ShareListener. The
	 * toolbar appears only if at least one button was shown, and records without commands leave it
	 * untouched.
	 */
	protected void setupToolBar() {

		if(record.getCommands() != null && !record.getCommands().isEmpty()){
			LinearLayout toolbar = (LinearLayout)findViewById(R.id.toolbar);
			ImageButton toolbarItem = null;
			boolean showToolbar = false;

			// Cleared so that a refresh after the fetch does not keep entries from an earlier
			// command list.
			more_options.clear();

			// The raw preference picks the icons here, while canLikeRecord also requires a
			// facebook account before counting it.
			boolean openGraphLike = SocialScopePreferences.getInstance().getBoolean("com.socialscope.post.opengraph.like", true);
            
			for (String cmd : record.getCommands()) {
				CommandType type = CommandType.fromName(cmd);
				View.OnClickListener onclick = clickListener;
				switch (type) {
				case MUTING:
					more_options.put(getString(R.string.detail_command_mute),CommandType.MUTING);
					break;
				case DELETE:
					more_options.put(getString(R.string.detail_command_delete),CommandType.DELETE);
					break;
				// Reply button and comment area. The reply icon is replaced except in place mode.
				// comment_holder is assigned here, and later setupBody calls depend on that. The
				// shrink process is enabled for NetworkType.twitter records and for records
				// without source applications.
				case COMMENT:
				case COMMENTING:
					toolbarItem = (ImageButton) toolbar.findViewById(R.id.toolbar_reply);
					if (TextUtils.isEmpty(place_id)) {
						toolbarItem.setImageResource(R.drawable.detail_toolbar_icon_reply_selector);
					}
					toolbarItem.setVisibility(View.VISIBLE);

					comment_holder = (ReplyCommentArea) findViewById(R.id.reply_to);
					comment_holder.setShowCount(true);
					if(record.getSourceApplication() == null || 
							(record.getSourceApplication().isEmpty() || (record.getSourceApplication().get(0).getNetwork() == NetworkType.twitter))){
						comment_holder.enableShrinkProcess(true);
					}
					if(record.getSourceApplication() != null && !record.getSourceApplication().isEmpty()
							&& record.getSourceApplication().get(0).getNetwork() == NetworkType.twitter){

						// When isMe says the author is someone else, the reply is prefixed with
						// the network's username prefix, the author's username and a space.
						if(!record.getSrcUser().isMe()){
							buffer.setLength(0);
							NetworkType net = SocialScopePreferences.getInstance().getNetwork(NetworkType.twitter);
							if(net != null){
								buffer.append(net.getUsername_prefix());
							}
							buffer.append(record.getSrcUser().getUsername());
							buffer.append(" ");

							comment_holder.setReplyPreText(buffer.toString());
						}

						// Reply-all text lists every @mention in the body except the author and
						// names the user profile's isMe accepts, each written as @name plus a
						// space, duplicates kept. For alice's body "@bob hi @carol @bob" this
						// gives "@bob @carol @bob ".
						if(!TextUtils.isEmpty(record.getBody())){
							buffer.setLength(0);
							Pattern p = Pattern.compile("@([A-Za-z0-9_-]+)");
							Matcher m = p.matcher(record.getBody());
							while(m.find()) {
								String entry = m.group(1);

								if(!TextUtils.isEmpty(entry) && !TextUtils.equals(record.getSrcUser().getUsername(), entry) && 
										!SocialScopePreferences.getInstance().getUserProfile().isMe(entry)){
									buffer.append('@');
									buffer.append(entry);
									buffer.append(" ");
								}
							}

							comment_holder.setReplyAllPreText(buffer.toString());
							comment_holder.setShowCount(true);
						}

					} else {
						comment_holder.setCommentHint("");
					}

					comment_holder.setOnClickListener(clickListener);
					break;
				// All three forwarding commands share the forward button and the default
				// clickListener.
				case EXTERNAL_SHARING:
				case FORWARD:
				case REPOSTING:
					toolbarItem = (ImageButton) toolbar.findViewById(R.id.toolbar_forward);
					toolbarItem.setVisibility(View.VISIBLE);
					break;
				// External link sharing always goes through the ShareListener dialog.
				case EXTERNAL_LINK_SHARING:
					toolbarItem = (ImageButton) toolbar.findViewById(R.id.toolbar_share);
					toolbarItem.setVisibility(View.VISIBLE);
					onclick = ShareListener;
					break;
				// Plain sharing keeps the default listener, which shares directly, for
				// NetworkType.facebook records without preview media and for foursq records;
				// others get the dialog. Both sharing commands use the same button, so when both
				// appear, the later command's listener wins.
				case SHARING:
					toolbarItem = (ImageButton) toolbar.findViewById(R.id.toolbar_share);
					toolbarItem.setVisibility(View.VISIBLE);
					if((record.getSourceApplication().get(0).getNetwork() == NetworkType.facebook && TextUtils.isEmpty(record.getPreviewMedia())) || record.getSourceApplication().get(0).getNetwork() == NetworkType.foursq){
						// keep the default click listener
					} else {
						onclick = ShareListener;
					}

					break;

				// Shows one of the favorite and unfavorite buttons according to record.isFavorite,
				// with the plus icon when open graph liking is on, and hides it when canLikeRecord
				// is false. Registering the button for a context menu enables the long-press
				// preference toggle.
				case FAVORITE:
				case FAVORITING:
					if (record.isFavorite()) {
						(toolbar.findViewById(R.id.toolbar_favorite)).setVisibility(View.GONE);
						toolbarItem = (ImageButton) toolbar.findViewById(R.id.toolbar_unfavorite);
						if (canLikeRecord()) {
							if (openGraphLike) {
								toolbarItem.setImageResource(R.drawable.detail_toolbar_icon_star_plus_active_selector);
							} else {
								toolbarItem.setImageResource(R.drawable.detail_toolbar_icon_star_active_selector);	
							}
							registerForContextMenu(toolbarItem);
							toolbarItem.setVisibility(View.VISIBLE);
						} else {
							toolbarItem.setVisibility(View.GONE);
						}
					} else {
						(toolbar.findViewById(R.id.toolbar_unfavorite)).setVisibility(View.GONE);
						toolbarItem = (ImageButton) toolbar.findViewById(R.id.toolbar_favorite);
						if (canLikeRecord()) {
							
							if (openGraphLike) {
								toolbarItem.setImageResource(R.drawable.detail_toolbar_icon_star_plus_selector);
							} else {
								toolbarItem.setImageResource(R.drawable.detail_toolbar_icon_star_selector);	
							}
							registerForContextMenu(toolbarItem);
							toolbarItem.setVisibility(View.VISIBLE);
						} else {
							toolbarItem.setVisibility(View.GONE);
						}
					}

					break;
				// Same pair of buttons for likes, chosen by record.isLiked. NetworkType.facebook
				// records get thumb icons and no context menu; others get heart icons and the open
				// graph toggle.
				case LIKING:
					if (record.isLiked()) {
						(toolbar.findViewById(R.id.toolbar_favorite)).setVisibility(View.GONE);
						toolbarItem = (ImageButton) toolbar.findViewById(R.id.toolbar_unfavorite);
						
						if (canLikeRecord()) {
							if(record.getSourceApplication() != null && !record.getSourceApplication().isEmpty()
									&& record.getSourceApplication().get(0).getNetwork() == NetworkType.facebook){
								toolbarItem.setImageResource(R.drawable.detail_toolbar_icon_thumb_active_selector);
							} else {
								if (openGraphLike) {
									toolbarItem.setImageResource(R.drawable.detail_toolbar_icon_heart_plus_active_selector);
								} else {
									toolbarItem.setImageResource(R.drawable.detail_toolbar_icon_heart_active_selector);	
								}
								registerForContextMenu(toolbarItem);
							}
							toolbarItem.setVisibility(View.VISIBLE);
						} else {
							toolbarItem.setVisibility(View.GONE);
						}
					} else {
						(toolbar.findViewById(R.id.toolbar_unfavorite)).setVisibility(View.GONE);
						toolbarItem = (ImageButton) toolbar.findViewById(R.id.toolbar_favorite);
						if (canLikeRecord()) {
							if(record.getSourceApplication() != null && !record.getSourceApplication().isEmpty()
									&& record.getSourceApplication().get(0).getNetwork() == NetworkType.facebook){
								toolbarItem.setImageResource(R.drawable.detail_toolbar_icon_thumb_selector);
							} else {
								// Use the Facebook OpenGraph like, if enabled
								if (openGraphLike) {
									toolbarItem.setImageResource(R.drawable.detail_toolbar_icon_heart_plus_selector);
								} else {
									toolbarItem.setImageResource(R.drawable.detail_toolbar_icon_heart_selector);	
								}
								registerForContextMenu(toolbarItem);
							}
							toolbarItem.setVisibility(View.VISIBLE);
						} else {
							toolbarItem.setVisibility(View.GONE);
						}
					}

					break;
				// Unrecognized command names are only logged in debug mode.
				case UNKNOWN:
					if(Constant.DEBUG_MODE) { Log.d(TAG, "Unknown Command type: " + cmd); }
					break;
				default:
					break;
				}
				// Resetting toolbarItem stops the next command from wiring this button again and
				// frees the variable for the More check below.
				if (toolbarItem != null) {
					showToolbar = true;
					toolbarItem.setOnClickListener(onclick);
					toolbarItem = null;
				}
				if (more_options!= null && !more_options.isEmpty()) {
					toolbarItem = (ImageButton) findViewById(R.id.toolbar_more);
					toolbarItem.setVisibility(View.VISIBLE);
				}
			}

			// The loop hands the listener to More only when a command without a button follows
			// the first More entry, so it is set here for every record with More entries.
			if (more_options!= null && !more_options.isEmpty()) {
				toolbarItem = (ImageButton) findViewById(R.id.toolbar_more);
				toolbarItem.setVisibility(View.VISIBLE);
				toolbarItem.setOnClickListener(clickListener);
			}
			if (showToolbar) {
				toolbar.setVisibility(View.VISIBLE);
			}
		}
	}




	/**
	 * Dialog for the share button with two choices: re-post to the user's networks through
	 * PostUpdateActivity as a forward, or hand the record to shareUpdate. It reacts only to the
	 * share button's id.
	 */
	private View.OnClickListener ShareListener = new View.OnClickListener(){
		// Labels are read from the application context once, when the activity object is created.
		private final String[] options = { CalbeVoApplication.getContext().getString(R.string.menu_share_networks), 
				CalbeVoApplication.getContext().getString(R.string.menu_share_apps) };

		@Override
		public void onClick(View v) {
			if(v.getId() == R.id.toolbar_share){
				Dialog d = NotificationUtilities.createListChoiceDialog(DetailViewActivity.this, null, options, 
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(which == 0){
							Intent intent = new Intent(DetailViewActivity.this, PostUpdateActivity.class);
							intent.putExtra("com.ss.post.reference.post", record);
							intent.putExtra("com.ss.post.post_type", UpdateStatus.Type.forward.toString());
							startActivity(intent);
						} else if (which == 1){
							try{
								UpdateFunctionsUtilities.shareUpdate(DetailViewActivity.this, record);
							} catch (Exception ie){
								Log.e(TAG,"Share", ie);
							}
						}
					}
				});
				d.show();
			} 
		}
	};

	/**
	 * Completion for deleting the update from the More dialog.
	 */
	private DeleteUpdateTask.DeleteCallback deleteCallback = new DeleteUpdateTask.DeleteCallback(){

		// On success, the stored row whose mid equals the record key is removed and observers are
		// notified; failures are logged.
		@Override
		public void backgroundCallback(boolean success) {
			if(success){
				try{
					getContentResolver().delete(content_uri, "mid=?", new String[] { String.valueOf(record.getKey()) });
					getContentResolver().notifyChange(content_uri, null);
				}catch (Exception ie) {
					Log.e(TAG, "Database Query: ", ie);
				}
			}
		}

		// A failed delete shows the error's message, so a failure has to come with an error;
		// success closes the screen.
		@Override
		public void execute(Boolean success, Response.SocialScopeError error) {
			if (!success) {
				Dialog d = NotificationUtilities.createOkDialog(DetailViewActivity.this, error.getMessage(), null);
				d.show();
			} else {
				finish();
			}

		}

	};


	/**
	 * Redraws the favorite and unfavorite buttons after a like, unlike, favorite or unfavorite
	 * call, and after the context-menu preference toggle. The two-argument form comes from a
	 * finished request and flips and stores record's favorite flag; the no-argument form only
	 * redraws the current state.
	 */
	UpdateFunctionsUtilities.UpdateFunctionsCallback favorite_like_callback = new UpdateFunctionsUtilities.UpdateFunctionsCallback(){
		@Override
		public void execute() {
			execute(Boolean.valueOf(true), null, false);
		}

		@Override
		public void execute(Boolean success, Response.SocialScopeError error) {
			execute(success, error, true);
		}

		// Failures post an error dialog. error is read inside the runnable, so it must be non-null
		// whenever success is false.
		@Override
		public void execute(Boolean success, final Response.SocialScopeError error, boolean shouldUpdate) {
			if(Constant.DEBUG_MODE) { Log.d(TAG, "onPostExecute favorite_like_callback: " + success); }
			if(!success){
				handler.post(new Runnable() {
					@Override
					public void run() {
						Dialog d = NotificationUtilities.createOkDialog(DetailViewActivity.this, error.getMessage(), null);
						d.show();
					}
				});
			
			} else{
				final LinearLayout toolbar = (LinearLayout)findViewById(R.id.toolbar);
	
				// isFavorite true means the not-yet-favorite button is shown next. After a request
				// it holds the old state, which then flips: a record that was favorite shows the
				// empty button and is stored as not favorite. On a redraw the value is inverted
				// first, so the current state is drawn again without changing record.
				boolean isFavorite = record.isFavorite();
				if (!shouldUpdate) {
					if (!isFavorite) {
						isFavorite = true;
					} else {
						isFavorite = false;
					}
				}

				// Computed on the calling thread and captured for the posted runnables; the open
				// graph setting is read again inside each runnable.
				boolean hasNetworkAccount = false;
				if(record.getSourceApplication() != null && !record.getSourceApplication().isEmpty()
						&& !SocialScopePreferences.getInstance().getUserProfile().getAccounts(record.getSourceApplication().get(0).getNetwork()).isEmpty()){
					hasNetworkAccount = true;
				}
				final boolean bHasNetworkAccount = hasNetworkAccount;
				
				// The unfavorite button gets its icon and listener but is hidden, and the favorite
				// button is shown with the matching inactive icon.
				if(isFavorite){
									
					if (shouldUpdate) {
						record.setFavorite(false);
					}
				
					handler.post(new Runnable() {
						@Override
						public void run() {
							boolean openGraphLike = SocialScopePreferences.getInstance().getBoolean("com.socialscope.post.opengraph.like", true);
							if(SocialScopePreferences.getInstance().getUserProfile().getAccounts(NetworkType.facebook).isEmpty()){
								openGraphLike = false;
							}
							
							ImageButton toolbarItem = (ImageButton) findViewById(R.id.toolbar_unfavorite);
							if (toolbarItem != null) {
								if (bHasNetworkAccount || openGraphLike) {
									if (record.supports(CommandType.LIKING)) {
										if(record.getSourceApplication() != null && !record.getSourceApplication().isEmpty()
												&& record.getSourceApplication().get(0).getNetwork() == NetworkType.facebook){
											toolbarItem.setImageResource(R.drawable.detail_toolbar_icon_thumb_active_selector);
										} else {
											if (openGraphLike) {
												toolbarItem.setImageResource(R.drawable.detail_toolbar_icon_heart_plus_active_selector);
											} else {
												toolbarItem.setImageResource(R.drawable.detail_toolbar_icon_heart_active_selector);	
											}
											registerForContextMenu(toolbarItem);
										}
									} else {
										if (openGraphLike) {
											toolbarItem.setImageResource(R.drawable.detail_toolbar_icon_star_plus_active_selector);
										} else {
											toolbarItem.setImageResource(R.drawable.detail_toolbar_icon_star_active_selector);	
										}
										registerForContextMenu(toolbarItem);
									}

									if (toolbarItem != null) {
										toolbarItem.setOnClickListener(clickListener);
										toolbarItem.setVisibility(View.GONE);
									}
								} else {
									toolbarItem.setVisibility(View.GONE);
								}
								toolbarItem = (ImageButton) findViewById(R.id.toolbar_favorite);
								if (toolbarItem != null) {
									if (bHasNetworkAccount || openGraphLike) {
										if (record.supports(CommandType.LIKING)) {
											if(record.getSourceApplication() != null && !record.getSourceApplication().isEmpty()
													&& record.getSourceApplication().get(0).getNetwork() == NetworkType.facebook){
												toolbarItem.setImageResource(R.drawable.detail_toolbar_icon_thumb_selector);
											} else {
												if (openGraphLike) {
													toolbarItem.setImageResource(R.drawable.detail_toolbar_icon_heart_plus_selector);
												} else {
													toolbarItem.setImageResource(R.drawable.detail_toolbar_icon_heart_selector);	
												}
												registerForContextMenu(toolbarItem);
											}
										} else {
											if (openGraphLike) {
												toolbarItem.setImageResource(R.drawable.detail_toolbar_icon_star_plus_selector);
											} else {
												toolbarItem.setImageResource(R.drawable.detail_toolbar_icon_star_selector);	
											}
											registerForContextMenu(toolbarItem);	
										}


										if (toolbarItem != null) {
											toolbarItem.setOnClickListener(clickListener);
											toolbarItem.setVisibility(View.VISIBLE);
										}
									} else {
										toolbarItem.setVisibility(View.GONE);
									}

									// requestLayout together with forceLayout make the toolbar
									// measure again after the button visibility swap.
									toolbar.requestLayout();
									toolbar.forceLayout();
								}
							}
						}
					});
				} else {
					// Mirror case: the favorite button is hidden and the unfavorite button is
					// shown with the active icon.
					if (shouldUpdate) {
						record.setFavorite(true);
					}
					handler.post(new Runnable() {
						@Override
						public void run() {
							
							ImageButton toolbarItem = (ImageButton) findViewById(R.id.toolbar_favorite);
							
							boolean openGraphLike = SocialScopePreferences.getInstance().getBoolean("com.socialscope.post.opengraph.like", true);
							if(SocialScopePreferences.getInstance().getUserProfile().getAccounts(NetworkType.facebook).isEmpty()){
								openGraphLike = false;
							}
							
							if (toolbarItem != null) {
								if (bHasNetworkAccount || openGraphLike) {
									if (record.supports(CommandType.LIKING)) {
										if(record.getSourceApplication() != null && !record.getSourceApplication().isEmpty()
												&& record.getSourceApplication().get(0).getNetwork() == NetworkType.facebook){
											toolbarItem.setImageResource(R.drawable.detail_toolbar_icon_thumb_selector);
										} else {
											if (openGraphLike) {
												toolbarItem.setImageResource(R.drawable.detail_toolbar_icon_heart_plus_selector);
											} else {
												toolbarItem.setImageResource(R.drawable.detail_toolbar_icon_heart_selector);	
											}
											registerForContextMenu(toolbarItem);
										}
									} else {
										if (openGraphLike) {
											toolbarItem.setImageResource(R.drawable.detail_toolbar_icon_star_plus_selector);
										} else {
											toolbarItem.setImageResource(R.drawable.detail_toolbar_icon_star_selector);	
										}
										registerForContextMenu(toolbarItem);
									}

									if (toolbarItem != null) {
										toolbarItem.setOnClickListener(clickListener);
										toolbarItem.setVisibility(View.GONE);
									}
								} else {
									toolbarItem.setVisibility(View.GONE);
								}
								toolbarItem = (ImageButton) findViewById(R.id.toolbar_unfavorite);
								if (toolbarItem != null) {
									if (bHasNetworkAccount || openGraphLike) {
										if (record.supports(CommandType.LIKING)) {
											if(record.getSourceApplication() != null && !record.getSourceApplication().isEmpty()
													&& record.getSourceApplication().get(0).getNetwork() == NetworkType.facebook){
												toolbarItem.setImageResource(R.drawable.detail_toolbar_icon_thumb_active_selector);
											} else {
												if (openGraphLike) {
													toolbarItem.setImageResource(R.drawable.detail_toolbar_icon_heart_plus_active_selector);
												} else {
													toolbarItem.setImageResource(R.drawable.detail_toolbar_icon_heart_active_selector);	
												}
												registerForContextMenu(toolbarItem);
											}
										} else {
											if (openGraphLike) {
												toolbarItem.setImageResource(R.drawable.detail_toolbar_icon_star_plus_active_selector);
											} else {
												toolbarItem.setImageResource(R.drawable.detail_toolbar_icon_star_active_selector);	
											}
										
											registerForContextMenu(toolbarItem);
										}

										if (toolbarItem != null) {
											toolbarItem.setVisibility(View.VISIBLE);
											toolbarItem.setOnClickListener(clickListener);
										}
									} else {
										toolbarItem.setVisibility(View.GONE);
									}

									toolbar.requestLayout();
									toolbar.forceLayout();
								}
							}
						}
					});
				}
				// Only a real state change is written back to the content provider; storage errors
				// are ignored.
				if(shouldUpdate){
					try{
						DataStoreProvider.update(DetailViewActivity.this, content_uri, record);
						getContentResolver().notifyChange(content_uri, null);
					} catch (Exception ie) {}
				}
			}
		}
	};

	/**
	 * More-dialog entries keyed by their localized label. The LinkedHashMap keeps the order in
	 * which setupToolBar met the commands, and equal labels collapse into one entry.
	 */
	private LinkedHashMap<String, CommandType> more_options = new LinkedHashMap<String, CommandType>();

	/**
	 * Single handler for the post button, reply, share, More, forward and favorite buttons,
	 * dispatching on the view id.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			// Posts the typed comment: the text is copied through the buffer before posting and
			// the keyboard is hidden. On success, a NetworkType.twitter record also sends the poke
			// broadcast, and the screen closes. An empty box shows an error instead.
			if(v.getId() == R.id.post_update_button){
				//Comment
				TextView comment = (TextView)findViewById(R.id.comment_content);

				if(!TextUtils.isEmpty(comment.getText())){

					UpdateFunctionsUtilities.UpdateFunctionsCallback callback = new UpdateFunctionsUtilities.UpdateFunctionsCallback() {

						@Override
						public void execute(Boolean success, Response.SocialScopeError error) {
							if(Constant.DEBUG_MODE) { Log.d(TAG, "onPostExecute forward failed"); }
							if(!success){
								Dialog d = NotificationUtilities.createOkDialog(DetailViewActivity.this, error.getMessage(), null);
								d.show();
							} else{
								if(record.getSourceApplication().get(0).getNetwork() == NetworkType.twitter) {
									Intent i = new Intent(CalbeVoApplication.INTENT_ACTION_POKE);
									sendBroadcast(i);
								}
								finish();
							}
						}

					};
					try{
						buffer.setLength(0);
						buffer.append(comment.getText());
						UpdateFunctionsUtilities.postComment(DetailViewActivity.this, record, buffer.toString(), callback);
						((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(comment.getWindowToken(), 0);
					} catch (Exception ie){
						Log.e(TAG,"Comment", ie);
					}

				} else {
					Dialog d = NotificationUtilities.createOkDialog(DetailViewActivity.this, R.string.error_comment_empty, null);
					d.show();
				}
			} else if (v.getId() == R.id.toolbar_reply){
				//Reply

				if(comment_holder != null){
					// Reply toggles the comment area, focusing it and asking for the keyboard when
					// it opens.
					if(comment_holder.getVisibility() != View.VISIBLE){
						comment_holder.setVisibility(View.VISIBLE);
						TextView comment = comment_holder.getCommentBox();
						comment.requestFocus();
						((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(comment, InputMethodManager.SHOW_IMPLICIT);
					} else {
						comment_holder.setVisibility(View.GONE);
					}
				}

			} else if (v.getId() == R.id.toolbar_share) {

				try{
					UpdateFunctionsUtilities.shareUpdate(DetailViewActivity.this, record);
				} catch (Exception ie){
					Log.e(TAG,"Share", ie);
				}

			} else if (v.getId() == R.id.toolbar_more) {
				// Builds the choices in map order, so the dialog's index maps back to a label and
				// the label back to its command.
				final String[] choices = new String[more_options.size()];
				{
					Iterator<String> iter = more_options.keySet().iterator();
					int i = 0;
					while(iter.hasNext()) {
						String c = iter.next();
						choices[i] = c;
						i++;
					}		
				}

				Dialog choiceDialog = NotificationUtilities.createListChoiceDialog(DetailViewActivity.this,
						null, 
						choices,
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						CommandType c = more_options.get(choices[which]);
						switch (c){
						case MUTING:
							try{
								UpdateFunctionsUtilities.createMute(DetailViewActivity.this, record, new CreateMuteTask.CreateMuteCallback());
							} catch (Exception ie){
								Log.e(TAG,"Share", ie);
							}
							break;
						case DELETE:
							try{
								UpdateFunctionsUtilities.deleteUpdate(DetailViewActivity.this, record, deleteCallback);
							} catch (Exception ie){
								Log.e(TAG,"Share", ie);
							}
							break;
						default:
							break;
						}
					}
				});
				choiceDialog.show();
			} else if (v.getId() == R.id.toolbar_forward) {

				final UpdateFunctionsUtilities.UpdateFunctionsCallback callback = new UpdateFunctionsUtilities.UpdateFunctionsCallback() {

					@Override
					public void execute(Boolean success, Response.SocialScopeError error) {
						if(Constant.DEBUG_MODE) { Log.d(TAG, "onPostExecute forward failed"); }
						if(!success){
							Dialog d = NotificationUtilities.createOkDialog(DetailViewActivity.this, error.getMessage(), null);
							d.show();
						} else{
							finish();
						}
					}

				};
				// Forwarding for NetworkType.instagram, tumblr and reddit authors goes through the
				// composer with the record as the reference post. Other networks forward directly,
				// and the callback closes the screen on success.
				try{
					if(record.getSrcUser().getNetwork() == NetworkType.instagram 
							|| record.getSrcUser().getNetwork() == NetworkType.tumblr
							|| record.getSrcUser().getNetwork() == NetworkType.reddit){

						Intent intent = new Intent(DetailViewActivity.this, PostUpdateActivity.class);
						intent.putExtra("com.ss.post.reference.post", record);
						intent.putExtra("com.ss.post.post_type", UpdateStatus.Type.forward.toString());
						startActivity(intent);
					} else {
						UpdateFunctionsUtilities.forwardUpdate(DetailViewActivity.this, record, callback);
					}
				} catch (Exception ie){
					Log.e(TAG,"Forward", ie);
				}
			} else if (v.getId() == R.id.toolbar_unfavorite || v.getId() == R.id.toolbar_favorite) {
				try{
					// Records that support LIKING use like and unlike, others favorite and
					// unfavorite. In both cases record.isFavorite decides the direction, and
					// favorite_like_callback flips the flag afterwards.
					if (record.supports(CommandType.LIKING)) {
						if(record.isFavorite())
						{
							UpdateFunctionsUtilities.unLikeUpdate(DetailViewActivity.this, record, favorite_like_callback);
						} else {
							UpdateFunctionsUtilities.likeUpdate(DetailViewActivity.this, record, favorite_like_callback);
						}
					} else {
						if(record.isFavorite())
						{
							UpdateFunctionsUtilities.unFavoriteUpdate(DetailViewActivity.this, record, favorite_like_callback);
						} else {
							UpdateFunctionsUtilities.favoriteUpdate(DetailViewActivity.this, record, favorite_like_callback);
						}
					}
				} catch (Exception ie){
					Log.e(TAG,"FAVORITE", ie);
				}
			} 
		}
	};
}
