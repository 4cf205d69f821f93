/*
 * Header view that inflates user_header into itself and fills in a user's name, username and
 * remote profile photo. The right-hand simple_spinner image is shared between a chevron and a
 * loading spinner. showChevron and spinner_active decide which one shows, and a running spinner
 * takes precedence: setShowChevron only records the flag while a spinner runs, and endSpinner
 * restores the chevron afterwards. Both spinner methods swap drawables at once and post visibility
 * and animation changes to the view's queue.
 */
package com.calbevo.lib.activity.widget;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.calbevo.lib.Constant;
import com.calbevo.lib.R;
import com.calbevo.lib.image.urlimage.URLImageView;
import com.calbevo.lib.image.urlimage.UrlImageViewHelper;
import com.calbevo.lib.util.Utilities;

public class UserHeader extends FrameLayout  {
	public static final String TAG = UserHeader.class.getSimpleName();
	public static final String TAG_DEBUG = "SpinnerDebug";
	
	static private final boolean verbose_log = false;
	
	/**
	 * Kept so endSpinner, and its posted runnable, can put the chevron back once the spinner
	 * stops.
	 */
	private boolean showChevron = false;
	private Drawable spinner;
	/**
	 * True between startSpinner and endSpinner; while it is true, setShowChevron leaves the view
	 * untouched.
	 */
	private boolean spinner_active = false;

	/**
	 * Looked up on first use and shared by the chevron and the spinner.
	 */
	private ImageView right_placeholder = null;

	private Drawable chevron = null;

	public UserHeader(Context context) {
		super(context);
		initView(context);
	}

	public UserHeader(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	public UserHeader(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	 private void initView(final Context ctx) {
		   // Inflates with this view as root, so the layout's views become children of the frame
		   // and the setters below can find them.
		   View.inflate(ctx,  R.layout.user_header, this);
		   LayoutParams lp = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		   this.setLayoutParams(lp);
	 }

	 /**
	  * Each setter looks its view up by id on every call and does nothing if the layout has no
	  * such view.
	  */
	 public void setName(CharSequence name){
		 TextView textview = (TextView) findViewById(R.id.sender_name);
		 if (textview != null)
			 textview.setText(name);
	 }

	 public void setUsername(CharSequence name){
		 TextView textview = (TextView) findViewById(R.id.username);
		 if (textview != null)
			 textview.setText(name);
	 }

	 public void setUserPhoto(final CharSequence user_photo_url){
		 setUserPhoto(user_photo_url, null);
	 }

	 public void setUserPhotoSize(final int size){
		 final URLImageView view = (URLImageView) findViewById(R.id.contact_photo);
		 if (view != null){
			 // Sets width and height to the same value on the photo view's existing layout params,
			 // which are measured in pixels.
			 view.getLayoutParams().height = size;
			 view.getLayoutParams().width= size;
		 }
	 }
	 /**
	  * Does nothing for a null or empty URL, so the current image stays. Otherwise the URL is
	  * rewritten by Utilities.buildImageDownloadUri for the profile size, then loaded by
	  * UrlImageViewHelper. A null listener leaves any earlier click listener in place.
	  */
	 public void setUserPhoto(final CharSequence user_photo_url, final View.OnClickListener listener){
		 if (!TextUtils.isEmpty(user_photo_url)){
			 final URLImageView view = (URLImageView) findViewById(R.id.contact_photo);
			 if (view != null){
				 if (listener != null)
					 view.setOnClickListener(listener);
				 
				 String url = user_photo_url.toString();
				 if (!TextUtils.isEmpty(url)){
					 String built_url = (String) Utilities.buildImageDownloadUri( url, Utilities.ResizeType.profile);
					 Log.d(TAG_DEBUG, "User Photo: " + url);
					 UrlImageViewHelper.setUrlDrawable(view, built_url, 1);
				 } else
					 view.resetImage();
			 }
		 }
	 }

	 public void setShowChevron(final boolean _showChevron){
			showChevron = _showChevron;

		 if (right_placeholder == null)
			 right_placeholder = (ImageView) findViewById(R.id.simple_spinner);

			if (chevron == null)
				chevron = getContext().getResources().getDrawable(R.drawable.ic_forward_white);
			// While a spinner runs, only the flag is stored, and endSpinner applies it later.
			if (!spinner_active){
				if (showChevron){
					right_placeholder.setVisibility(View.VISIBLE);
					right_placeholder.setImageDrawable(chevron);
				} else {
					right_placeholder.setVisibility(View.INVISIBLE);
				}
			}

	 }

		/**
		 * Stops any frame animation on the current drawable and swaps in the cached spinner
		 * drawable. A posted runnable then shows the view, starts the endless rotation and
		 * restarts the drawable if it is an AnimationDrawable.
		 */
		public void startSpinner(final String tag){
			if (Constant.DEBUG_MODE)
	        	Log.d(TAG_DEBUG, "startSpinner - "+tag);
			spinner_active = true;

			if (right_placeholder == null)
				 right_placeholder = (ImageView) findViewById(R.id.simple_spinner);

			Drawable d = right_placeholder.getDrawable();
            if (d instanceof AnimationDrawable) {
            	((AnimationDrawable)d).stop();
            }

            if (spinner == null){
            	spinner = getContext().getResources().getDrawable(R.drawable.spinner_black_16);
            }
            right_placeholder.setImageDrawable(spinner);

        	this.post(new Runnable() {
				@Override
				public void run() {
		    		right_placeholder.setVisibility(View.VISIBLE);
		    		right_placeholder.startAnimation(AnimationUtils.loadAnimation(getContext(),
								R.anim.rotate_indefinitly));
					if (spinner instanceof AnimationDrawable){
						((AnimationDrawable)spinner).stop();
						((AnimationDrawable)spinner).start();
					}
				}
        	});
		}

		public void endSpinner(final String tag){
			spinner_active = false;
			if (Constant.DEBUG_MODE){
	        	Log.d(TAG_DEBUG, "endSpinner - "+tag);
			}


			if (right_placeholder == null)
				 right_placeholder = (ImageView) findViewById(R.id.simple_spinner);

			Drawable d = right_placeholder.getDrawable();
            if (d instanceof AnimationDrawable) {
            	((AnimationDrawable)d).stop();
            }

			if (chevron == null)
				chevron = getContext().getResources().getDrawable(R.drawable.ic_forward_white);
			// The chevron is put back at once when wanted. Otherwise the spinner drawable stays in
			// place and the posted runnable hides it.
			if (showChevron){
				right_placeholder.setImageDrawable(chevron);
			}

            this.post(new Runnable() {
				@Override
				public void run() {
					right_placeholder.clearAnimation();
					// showChevron is read when the runnable runs, so a setShowChevron call made in
					// between decides the final visibility.
					if (showChevron)
						right_placeholder.setVisibility(View.VISIBLE);
					else
						right_placeholder.setVisibility(View.INVISIBLE);
					if (spinner instanceof AnimationDrawable){
						((AnimationDrawable)spinner).stop();
					}
				}
            });
		}
}
