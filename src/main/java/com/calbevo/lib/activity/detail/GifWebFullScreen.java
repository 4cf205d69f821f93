/*
 * Shows one GIF full screen in a web view and lets the user copy it into the app's image folder.
 * onCreate reads the image URL and its width and height from the starting intent's extras. It then
 * sizes the view to the window's visible frame and loads the URL. Tapping the view opens the
 * options menu, which holds a save item only when a URL is present. Saving looks for a file under
 * the cache directory's webviewCache folder, named from the URL's hash. It copies that file into
 * Constant.ss_image_dir and asks the media scanner to index the copy.
 */
package com.calbevo.lib.activity.detail;

import android.graphics.Rect;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.calbevo.lib.Constant;
import com.calbevo.lib.R;
import com.calbevo.lib.SocialScopeFragmentActivity;
import com.calbevo.lib.activity.detail.photo.PhotoViewInterface;
import com.calbevo.lib.image.GifWebView;
import com.calbevo.lib.image.urlimage.UrlImageViewHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class GifWebFullScreen extends SocialScopeFragmentActivity implements PhotoViewInterface {

	private static final String TAG = PhotoImageFullScreen.class.getSimpleName();
	
	private static final int MENU_ID_RESET = 0;
    private static final int MENU_DETAIL_VIEW = 1;
    private static final int MENU_PHOTO_SAVE = 2;

    // startup key
    private String photo_url = null;
    
    private UserStatusBroadcastReceiver broadcast_reciever = null;

    GifWebView mWebView = null;
	int mImageWidth = 0;
	int mImageHeight = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		enable_analytics = true;
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.fullscreen_gif_display);
		
		if (photo_url == null) {
			Bundle b = this.getIntent().getExtras();

			// With no extras the URL stays null and both sizes stay 0. When extras exist but a key
			// is absent, Bundle.getInt also returns 0.
			if(b != null) {
				photo_url = b.getString("com.calbevo.lib.activity.detail.photo.image");
				mImageWidth = b.getInt("com.calbevo.lib.activity.detail.photo.image.width");
				mImageHeight = b.getInt("com.calbevo.lib.activity.detail.photo.image.height");
			}
		}
		
		mWebView = (GifWebView)findViewById(R.id.photo_view);
		Log.w(TAG, "fullscreen gif: " + photo_url);
		Rect rectangle = new Rect();
	    Window window = getWindow();
	    // The frame's right and bottom edges are used as the width and height. For example, a
	    // visible frame of (0, 50, 720, 1280) sizes the view 720 by 1280.
	    window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
		mWebView.getLayoutParams().width = rectangle.right;
	    mWebView.getLayoutParams().height = rectangle.bottom;
		mWebView.getSettings().setBuiltInZoomControls(true);
		try {
			// A null or empty URL loads nothing and leaves the view's visibility as the layout set
			// it.
			if (!TextUtils.isEmpty(photo_url)) {
				mWebView.loadUrl(photo_url, mImageWidth, mImageHeight);
				mWebView.setVisibility(View.VISIBLE);
			}
		}
		catch(Exception e) {
			Log.d("GIFVIEW",e.getMessage());
		}
		
		mWebView.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	            // The options menu is the only route to the save action, so a tap on the image is
	            // how the user reaches it.
	            openOptionsMenu();
	        }
	    });
	}
	
	@Override
	public void onDestroy() {
		// Releases the web view before the activity is torn down.
		if (mWebView != null)
			mWebView.destroy();
		super.onDestroy();
	}
	
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {


		// The save item is added only when there is a URL to save. Without one the menu holds only
		// what the superclass adds.
		if (!TextUtils.isEmpty(photo_url) ) {
			menu.add(Menu.NONE, MENU_PHOTO_SAVE, Menu.FIRST, R.string.menu_photo_save);
		}

		return super.onCreateOptionsMenu(menu);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Starts as handled, so only ids this switch does not match are passed to the superclass.
		boolean was_handled = true;

		switch (item.getItemId())
		{
			case MENU_PHOTO_SAVE:
			{
				saveToGallery();
				break;
			}

			default:
				was_handled = super.onOptionsItemSelected(item);
				break;
		}

		return was_handled;
	}
	
	
	private void saveToGallery()
	{
		if (!TextUtils.isEmpty(photo_url))
		{
			// The name comes from the current time in milliseconds. For example, a clock reading
			// of 1234 gives "SAVED_1234.gif".
			String uri_name = "SAVED_" + System.currentTimeMillis() + ".gif";
			File file_store = new File(Constant.ss_image_dir);
			// The return value of mkdirs is not checked. An already existing folder is simply
			// reused.
			file_store.mkdirs();
	                
			// name file by time since epoch and output GIF
			File file_save = new File(file_store, uri_name);

			// The cache file name is the URL's hashCode as eight lowercase hex digits. A hash of
			// 255 gives "000000ff", and a negative hash such as -1 gives its two's-complement
			// form, "ffffffff".
			String photo_url_filename = String.format("%08x", photo_url.hashCode());
			// get cached file location
			File file_source = new File( new File(getCacheDir(), "webviewCache"), photo_url_filename );

			// copy files
			if (file_source.exists())
			{
				// The saving toast is shown only after a cached source has been found.
				Toast.makeText(this, R.string.photo_saving_toast, Toast.LENGTH_SHORT).show();
				FileInputStream buf_input = null;
				FileOutputStream output = null;
				try
				{
					buf_input = new FileInputStream(file_source);
					output = new FileOutputStream(file_save);

					UrlImageViewHelper.copyStream(buf_input, output);

					buf_input.close();
					output.close();
				}
				catch (Exception e)
				{
					// Any read or write failure shows the error toast and returns early. The
					// finally block below still closes both streams.
					Toast.makeText(this, R.string.photo_saving_error, Toast.LENGTH_SHORT).show();
					return;
				}
				finally
				{
					try { if (buf_input != null) buf_input.close(); } catch (Exception e) { }
					try { if (output != null) output.close(); } catch (Exception e) { }
				}

				// The copy is handed to the media scanner only if it exists and is non-empty. Null
				// MIME types and a null callback are passed to scanFile.
				if (file_save.exists() && file_save.length() > 0)
				{
	                MediaScannerConnection.scanFile(this, new String[]{file_save.toString()}, null, null);
				}
				else
				{
					Toast.makeText(this, R.string.photo_saving_error, Toast.LENGTH_SHORT).show();
				}
			}
			else
			{
				// No cached file was found for this URL, so there is nothing to copy.
				Toast.makeText(this, R.string.photo_saving_error, Toast.LENGTH_SHORT).show();
			}
		}

		return;
	}
	
	@Override
	public void onBackPressed() {
    	super.onBackPressed();
    	
		// Applies a fade animation after the normal back handling has finished the activity.
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}
}
