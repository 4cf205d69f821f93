/*
 * Header bar that inflates a contact layout, fills in a name, a username and a photo loaded from a
 * URL, and drives one right-hand image slot that shows either a rotating spinner or a forward
 * chevron. The slot view and both drawables are looked up on first use and then cached, by
 * whichever of setShowChevron, startSpinner or endSpinner runs first. spinner_active is the shared
 * state between them: while a spinner runs, setShowChevron only records its flag, and endSpinner
 * applies that flag later. Visibility and animation changes are posted to the view's queue, so
 * they run after the drawable swap made in the same call.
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

public class ContactHeader extends FrameLayout {
	
	public static final String TAG_DEBUG = "SpinnerDebug"; //allows the use of a filter 
	
	public static final String TAG = UserHeader.class.getSimpleName();
	
	private Drawable spinner;	
	private boolean  showChevron  = false;
	private boolean  spinner_active = false;
	private ImageView  right_placeholder = null;
	private Drawable chevron = null;
	
	private static final boolean verbose_log = false;
	
	
	public ContactHeader(Context context) {
		super(context);
		initView(context);
	}

	public ContactHeader(Context context, AttributeSet attrs) {
		super(context, attrs);		
		initView(context);
	}

	public ContactHeader(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	private void initView(Context context) {
		// Inflates into this frame so that the findViewById lookups below search this view's own
		// children.
		View.inflate(context, R.layout.contact_header, this);
		
		// Replaces any layout params set so far with full width and content height.
		LayoutParams params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		setLayoutParams(params);		
	}
	
	public void setName(CharSequence name) {
		
		// If the inflated layout has no such id, the name is silently dropped; setUsername does
		// the same.
		TextView name_text = (TextView) findViewById(R.id.actionbar_sender_name);	
		if (name_text != null) {
			name_text.setText(name);			
		}		
	}
	
	
	public void setUsername(CharSequence username) {

		TextView username_text = (TextView) findViewById(R.id.username);	
		if (username_text != null) {
			username_text.setText(username);			
		}
	}
	
	public void setUserPhoto(CharSequence photo_url) {
		setUserPhoto(photo_url, null);
	}
	
	public void setUserPhotoSize(int size) {
		URLImageView user_photo = (URLImageView) findViewById(R.id.contact_photo);	
		if (user_photo != null) {		
			// Both sides get the same pixel value; no requestLayout is called, so the change shows
			// at the next layout pass.
			user_photo.getLayoutParams().height = size;
			user_photo.getLayoutParams().width = size;
		}	
	}
	
	public void setUserPhoto(CharSequence photo_url, View.OnClickListener onclick) {		
		// A null or empty URL returns at once, leaving the current image and click listener as
		// they were.
		if (!TextUtils.isEmpty(photo_url)) {					
			URLImageView user_photo = (URLImageView) findViewById(R.id.contact_photo);	
			if (user_photo != null) {	
				// A null listener keeps whatever listener is already set rather than clearing it.
				if (onclick != null) user_photo.setOnClickListener(onclick);										 
				String picUrl = photo_url.toString();
				if (!TextUtils.isEmpty(picUrl)) {
					String built_url = (String)Utilities.buildImageDownloadUri(picUrl,Utilities.ResizeType.profile);		
					UrlImageViewHelper.setUrlDrawable(user_photo, built_url, 1);			
				} else {
					user_photo.resetImage();
				}
				// Center crop fills the square photo view without distortion.
				user_photo.setScaleType(ImageView.ScaleType.CENTER_CROP);									
			}
		}
	}
	
	public void setShowChevron(boolean _showChevron) {
		showChevron = _showChevron;		
		
		if (right_placeholder == null)
			right_placeholder = (ImageView) findViewById(R.id.simple_spinner);
		
		if (chevron == null)
			chevron = getContext().getResources().getDrawable(R.drawable.ic_forward_white);
		
		// While the spinner runs, the chevron is not shown; endSpinner reads showChevron and
		// applies it then.
		if (!spinner_active) {
			if (showChevron)
				right_placeholder.setVisibility(View.VISIBLE);
			else 
				right_placeholder.setVisibility(View.INVISIBLE);
			right_placeholder.setImageDrawable(chevron);
		}
	}
	
	
	
	public void startSpinner(String tag){
		if (Constant.DEBUG_MODE)
			Log.d(TAG_DEBUG, "startSpinner - " + tag);
		// Set first so that a setShowChevron call arriving while the spinner is up cannot swap the
		// chevron back in.
		spinner_active = true;
		if (right_placeholder == null)
			right_placeholder = (ImageView) findViewById(R.id.simple_spinner);
		
		// Stops any frame animation already in the slot before its drawable is replaced.
		Drawable current = right_placeholder.getDrawable();
		if ( current instanceof AnimationDrawable) {
			((AnimationDrawable)current).stop();
		}
		
		if (spinner == null)
			spinner = getContext().getResources().getDrawable(R.drawable.spinner_black_16);
		
		right_placeholder.setImageDrawable(spinner);
		// Runs on the UI thread after this call returns; stop before start makes a frame-based
		// spinner restart from its first frame instead of ignoring the start.
		post(new Runnable() {			
			@Override
			public void run() {
				right_placeholder.setVisibility(View.VISIBLE);
		        right_placeholder.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.rotate_indefinitly));
		        if (spinner instanceof AnimationDrawable) {
			        ((AnimationDrawable)spinner).stop();
			        ((AnimationDrawable)spinner).start();	        	
		        }
			}
		});
		
	}
	
	public void endSpinner(String tag){
		// Cleared first, so later setShowChevron calls update the slot directly again.
		spinner_active = false;
		if (Constant.DEBUG_MODE)
			Log.d(TAG_DEBUG, "endSpinner - " + tag);
		if (right_placeholder == null)
			right_placeholder = (ImageView) findViewById(R.id.simple_spinner);
		
		Drawable current = right_placeholder.getDrawable();
		if ( current instanceof AnimationDrawable) {
			((AnimationDrawable)current).stop();
		}
		
		if (chevron == null)
			chevron = getContext().getResources().getDrawable(R.drawable.ic_forward_white);
		
		// The chevron replaces the spinner at once; its visibility is then set from showChevron in
		// the posted runnable.
		right_placeholder.setImageDrawable(chevron);			
		post(new Runnable() {			
			@Override
			public void run() {
                  // Removes the rotation started in startSpinner, which would otherwise keep
                  // spinning the chevron.
                  right_placeholder.clearAnimation();
                  if (showChevron)
                       right_placeholder.setVisibility(View.VISIBLE);
                  else
                       right_placeholder.setVisibility(View.INVISIBLE);

                  if ( spinner instanceof AnimationDrawable) {
                       ((AnimationDrawable)spinner).stop();
                  }

             }  
		 });
		
		
	}


}
