/*
 * Shows one photo full screen in a zoomable view and offers actions on it through the options
 * menu. onCreate works out the image URL from the intent extras, loads it into the view and links
 * a long-press zoom listener to the same zoom state the view draws from. Tapping the image opens
 * the options menu, whose items depend on the commands the photo supports and on whether a cached
 * copy exists. A like or unlike request reports back through like_callback, which flips the
 * photo's favorite flag and posts a menu title refresh. A receiver registered in onCreate closes
 * the screen on logout and is unregistered in onDestroy.
 */
package com.calbevo.lib.activity.detail;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.calbevo.lib.CalbeVoApplication;
import com.calbevo.lib.R;
import com.calbevo.lib.SocialScopeFragmentActivity;
import com.calbevo.lib.activity.detail.photo.PhotoViewInterface;
import com.calbevo.lib.activity.post.PostUpdateActivity;
import com.calbevo.lib.enumerations.CommandType;
import com.calbevo.lib.image.urlimage.UrlImageViewHelper;
import com.calbevo.lib.sonyericsson.zoom.DynamicZoomControl;
import com.calbevo.lib.sonyericsson.zoom.ImageZoomView;
import com.calbevo.lib.sonyericsson.zoom.LongPressZoomListener;
import com.calbevo.lib.util.Utilities;
import com.calbevo.lib.util.updates.UpdateFunctionsUtilities;
import com.calbevo.lib.vo.item.ext.PictureExtension;
import com.calbevo.lib.vo.user.UpdateUser;
import com.calbevo.lib.web.request.Response;

import java.io.File;

public class PhotoImageFullScreen extends SocialScopeFragmentActivity implements PhotoViewInterface {

	private static final String TAG = PhotoImageFullScreen.class.getSimpleName();

	private static final int MENU_DETAIL_VIEW = 1;
	private static final int MENU_PHOTO_SAVE = 2;
	private static final int MENU_ID_RESET = 0;
	private static final int MENU_ID_LIKE = 4;
	private static final int MENU_ID_SHARE = 3;

	private DynamicZoomControl mZoomControl;
	private LongPressZoomListener mZoomListener;
	private ImageZoomView mZoomView;

	private String photo_url = null;
	private PictureExtension photo = null;
	private UpdateUser user = null;

	Drawable spinner;
	ProgressBar right_placeholder = null;
	Handler handler = new Handler();

	private UserStatusBroadcastReceiver broadcast_reciever = null;
	private Menu mOptionsMenu = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		enable_analytics = true;
		super.onCreate(savedInstanceState);

		setContentView(R.layout.fullscreen_photo_display);

		if (photo_url == null) {
			Bundle extras = getIntent().getExtras();
			// URL precedence is the explicit image extra, then the attachment's large URL, then
			// its medium URL. The user extra is read only when no explicit URL was given, so it
			// stays null otherwise.
			if (extras != null) {
				photo_url = extras.getString("com.calbevo.lib.activity.detail.photo.image");
				photo = (PictureExtension) extras.getSerializable("com.calbevo.lib.activity.detail.photo.attachment");
				if (TextUtils.isEmpty(photo_url)) {
					user = (UpdateUser) extras.getSerializable("com.calbevo.lib.activity.detail.photo.user_info");
					if (photo != null && photo.large_url != null && !TextUtils.isEmpty(photo.large_url.url)) {
						photo_url = photo.large_url.url;
					} else if (photo != null && photo.medium_url != null && !TextUtils.isEmpty(photo.medium_url.url)) {
						photo_url = photo.medium_url.url;
					}
				}
			}
		}

		mZoomControl = new DynamicZoomControl();
		mZoomListener = new LongPressZoomListener(getApplicationContext());
		mZoomListener.setZoomControl(mZoomControl);
		mZoomView = (ImageZoomView) findViewById(R.id.photo_view);
		// The view and the listener share the control's zoom state, so gestures handled by the
		// listener change what the view shows.
		mZoomView.setZoomState(mZoomControl.getZoomState());

		// Rewrites the chosen URL into a full-size download URI before it is logged and loaded.
		// The stored photo_url is this rewritten form, and the menu code later uses it for cache
		// lookup and saving.
		photo_url = Utilities.buildImageDownloadUri(photo_url, Utilities.ResizeType.full).toString();

		Log.w(TAG, "fullscreen photo: " + photo_url);
		try {
			if (!TextUtils.isEmpty(photo_url)) {
				UrlImageViewHelper.setUrlDrawable(mZoomView, photo_url);
				mZoomView.setVisibility(View.VISIBLE);
			} else {
				// With no usable URL the view is cleared instead of loaded, and it keeps whatever
				// visibility the layout gave it.
				mZoomView.resetImage();
			}
		} catch (Exception e) {
			Log.d("ZOOMVIEW", e.getMessage());
		}

		mZoomView.setOnTouchListener(mZoomListener);
		mZoomView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openOptionsMenu();
			}
		});
		// The control gets the view's aspect quotient before the reset, so the reset works from
		// the view's proportions.
		mZoomControl.setAspectQuotient(mZoomView.getAspectQuotient());
		mZoomControl.resetZoomState();

		// Registered here and unregistered in onDestroy or on logout, whichever comes first.
		broadcast_reciever = new UserStatusBroadcastReceiver();
		broadcast_reciever.register();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		int group = Menu.NONE;
		if (photo != null) {
			if (photo.supports(CommandType.SHOWDETAIL)) {
				menu.add(group, MENU_DETAIL_VIEW, 1, R.string.menu_photo_detail);
			}
		}

		// Reset is the only item added unconditionally. Detail, share, save and like each depend
		// on photo or URL state.
		menu.add(group, MENU_ID_RESET, 2, R.string.menu_reset);

		if (!TextUtils.isEmpty(photo_url)) {
			// if the photo is already cached, let user share it
			File cachedPhoto = UrlImageViewHelper.getCachedPathForUrl(photo_url);
			if (cachedPhoto != null && cachedPhoto.exists()) {
				menu.add(group, MENU_ID_SHARE, 3, R.string.menu_share);
			}
			menu.add(group, MENU_PHOTO_SAVE, 4, R.string.menu_photo_save);
		}

		// check if the photo supports liking
		if (photo != null && photo.supports(CommandType.LIKING)) {
			if (photo.isLiked()) {
				menu.add(0, MENU_ID_LIKE, 5, R.string.lbl_action_unlike);
			} else {
				menu.add(0, MENU_ID_LIKE, 5, R.string.lbl_action_like);
			}
		}
		// Kept so updateOptionsMenu can retitle the like item after a like request finishes,
		// without rebuilding the menu.
		mOptionsMenu = menu;
		return true;
	}

	private void updateOptionsMenu() {
		// Does nothing until the menu has been created once, or when there is no photo.
		if (photo != null && mOptionsMenu != null) {
			MenuItem likeOption = mOptionsMenu.findItem(MENU_ID_LIKE);
			if (photo.supports(CommandType.LIKING) && likeOption != null) {
				if (photo.isLiked()) {
					likeOption.setTitle(R.string.lbl_action_unlike);
				} else {
					likeOption.setTitle(R.string.lbl_action_like);
				}
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retVal = false;
		switch (item.getItemId()) {
		case MENU_ID_RESET: {
			mZoomControl.resetZoomState();
			retVal = true;
			break;
		}
		case MENU_ID_SHARE: {
			// The cache is checked again because the file may have gone since the menu was built.
			File cachedPhoto = UrlImageViewHelper.getCachedPathForUrl(photo_url);
			if (cachedPhoto.exists()) {
				Intent postintent = new Intent(this, PostUpdateActivity.class);
				postintent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(cachedPhoto));
				// Lets the receiving activity read the file URI passed in EXTRA_STREAM.
				postintent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				startActivity(postintent);

			} else {
				Toast.makeText(this, R.string.photo_sharing_error, Toast.LENGTH_SHORT).show();
			}
			retVal = true;
			break;
		}

		case MENU_DETAIL_VIEW: {
			Intent intent = new Intent(this, PhotoDetailViewActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// Uses the same extra keys this activity reads, passing the attachment and user on to
			// the detail screen.
			intent.putExtra("com.calbevo.lib.activity.detail.photo.attachment", photo);
			intent.putExtra("com.calbevo.lib.activity.detail.photo.user_info", user);

			startActivity(intent);

			retVal = true;
			break;
		}
		case MENU_PHOTO_SAVE: {

			UrlImageViewHelper.saveUrlDrawable(getApplicationContext(), this, photo_url);
			retVal = true;
			break;
		}

		case MENU_ID_LIKE: {
			if (photo != null) {
				// The callback flips the flag only after the request reports success, so the item
				// title changes only then.
				if (photo.isFavorite()) {
					UpdateFunctionsUtilities.unLikePhoto(this, photo, like_callback);
				} else {
					UpdateFunctionsUtilities.likePhoto(this, photo, like_callback);
				}
			}
			retVal = true;
			break;
		}

		default: {
			retVal = super.onOptionsItemSelected(item);
		}
		}

		return retVal;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Replaces the default exit animation with a fade after the back navigation.
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}

	private void startSpinner() {
		// The spinner view is looked up on first use and cached in the field.
		if (right_placeholder == null) {
			right_placeholder = (ProgressBar) findViewById(R.id.simple_spinner);
		}

		right_placeholder.setVisibility(View.VISIBLE);
	}

	private void endSpinner() {
		if (right_placeholder == null) {
			right_placeholder = (ProgressBar) findViewById(R.id.simple_spinner);
		}

		right_placeholder.setVisibility(View.GONE);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (broadcast_reciever != null) {
			// Exceptions are swallowed because the receiver may already have unregistered itself
			// on logout, and a second unregisterReceiver call throws.
			try {
				broadcast_reciever.unregister();
			} catch (Exception ex) {

			}
		}

		mZoomView.setOnTouchListener(null);
		// Removes every observer from the shared zoom state so it no longer refers to the
		// destroyed view.
		mZoomControl.getZoomState().deleteObservers();
	}

	/**
	 * Listens only for the application's logged-out action. On receiving it, the receiver
	 * unregisters itself and finishes the activity.
	 */
	protected class UserStatusBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (CalbeVoApplication.INTENT_ACTION_LOGGED_OUT.equals(action)) {
				unregister();
				finish();
			}
		}

		public void unregister() {
			unregisterReceiver(this);
		}

		public void register() {
			try {
				IntentFilter intentFilter = new IntentFilter();
				intentFilter.addAction(CalbeVoApplication.INTENT_ACTION_LOGGED_OUT);
				registerReceiver(this, intentFilter);
			} catch (Exception ie) {
				Log.e(TAG, "register error: ", ie);
			}
		}
	}

	/**
	 * Example: after a successful like, isLiked is false, so favorite becomes true and the menu
	 * item changes to the unlike title.
	 */
	UpdateFunctionsUtilities.UpdateFunctionsCallback like_callback = new UpdateFunctionsUtilities.UpdateFunctionsCallback() {

		@Override
		public void execute(Boolean res, Response.SocialScopeError status) {
			if (res) {
				if (photo != null) {
					if (photo.isLiked()) {
						photo.favorite = false;
					} else {
						photo.favorite = true;
					}

					// The menu change is posted through the handler the activity created, rather
					// than made inside the callback.
					handler.post(new Runnable() {
						@Override
						public void run() {
							updateOptionsMenu();
						}

					});
				}
			}
		}
	};

}
