/*
 * Pops up a chooser of post types and starts the screen for the one tapped. The constructor sets a
 * transparent background and outside touch. setup then inflates one of two layouts, depending on
 * whether a camera is present, attaches a SelectionListener carrying a CHOICES value to each
 * button it finds, and sizes the window. Each listener launches PostUpdateActivity with post-type
 * and prerequisite extras, or the drafts or check-in screen, then dismisses the popup. A tap on
 * the background carries none and only dismisses.
 */
package com.calbevo.lib.activity.post;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.calbevo.lib.Constant;
import com.calbevo.lib.R;
import com.calbevo.lib.vo.post.UpdateStatus;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

public class PostOptionPopup extends PopupWindow {

	/**
	 * Held weakly so that the popup does not keep the context alive.
	 */
	protected Reference<Context> context = null;

	public PostOptionPopup(Context _context) {
		super(_context);
		context = new WeakReference<Context>(_context);
		
		// Uses the shared transparent drawable when one exists, otherwise the platform color. A
		// non-null background is what lets a PopupWindow react to outside touches.
		Drawable bg = Constant.transparent_drawable;
		if ( bg == null ) {
			bg = context.get().getResources().getDrawable(android.R.color.transparent);
		}
		setBackgroundDrawable(bg);
		setOutsideTouchable(true);
		setTouchable(true);
		setup();
		// Applies the touch and size settings made above to the window.
		update();
	}
	@Override
	public void dismiss() {
		super.dismiss();
	}
	/**
	 * The value a button's listener acts on; none means the tap only dismisses the popup.
	 */
	protected static enum CHOICES { gallery_photo, camera_photo, status, Link, Checkin, drafts, none };
	protected void setup() {
		LayoutInflater inflater = (LayoutInflater)context.get().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contentView = null;
        // Without a camera, a layout lacking the camera button is used. The null checks below skip
        // any button a layout does not contain.
        if ( !Constant.has_camera ) {
        	contentView = inflater.inflate(R.layout.post_popup_no_camera, null, false);
        } else {
        	contentView = inflater.inflate(R.layout.post_popup, null, false);
        }
        
        // The root view gets a listener carrying none, so tapping empty space in the popup just
        // closes it.
        contentView.setOnClickListener(new SelectionListener(context.get(), this));
        
		View button = contentView.findViewById(R.id.status_button);
		if ( button != null ) {
			button.setOnClickListener(new SelectionListener(context.get(), this, CHOICES.status));
		}
		button = contentView.findViewById(R.id.gallery_photo_button);
		if ( button != null ) {
			button.setOnClickListener(new SelectionListener(context.get(), this, CHOICES.gallery_photo));
		}
		button = contentView.findViewById(R.id.camera_photo_button);
		if ( button != null ) {
			button.setOnClickListener(new SelectionListener(context.get(), this, CHOICES.camera_photo));
		}
		button = contentView.findViewById(R.id.checkin_button);
		if ( button != null ) {
			button.setOnClickListener(new SelectionListener(context.get(), this, CHOICES.Checkin));
		}
		button = contentView.findViewById(R.id.draft_button);
		if ( button != null ) {
			button.setOnClickListener(new SelectionListener(context.get(), this, CHOICES.drafts));
		}
		setContentView(contentView);
        // Width and height both come from post_popup_height, so the popup is square.
        setHeight(context.get().getResources().getDimensionPixelSize(R.dimen.post_popup_height));
        setWidth(context.get().getResources().getDimensionPixelSize(R.dimen.post_popup_height));	
	}
	private class SelectionListener implements View.OnClickListener {
		/**
		 * Held weakly, and read with get on each click.
		 */
		private WeakReference<Context> context = null;
		private PopupWindow popup = null;
		private CHOICES choice;
		public SelectionListener(Context _context, PopupWindow _popup, CHOICES _choice) {
			context = new WeakReference<Context>(_context);
			choice = _choice;
			popup = _popup;
		}
		public SelectionListener(Context _context, PopupWindow _popup) {
			this(_context, _popup, CHOICES.none);
		}
		public void onClick(View v) {
			boolean dismiss = false;
			// An unexpected value falls through to none and only dismisses.
			switch ( choice ) {
				default:
				case none: {
					dismiss = true;
					break;
				}
				case drafts: {
					Intent intent = new Intent(context.get(), DraftManagementActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					context.get().startActivity(intent);
					dismiss = true;
					break;
				}
				case status: {
					Intent intent = new Intent(context.get(), PostUpdateActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("com.ss.post.post_type", UpdateStatus.Type.status.toString());
					context.get().startActivity(intent);
					dismiss = true;
					break;
				}
				case gallery_photo: {
					Intent intent = new Intent(context.get(), PostUpdateActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("com.ss.post.post_type", UpdateStatus.Type.photo.toString());
					intent.putExtra("com.ss.post.prereq_parameters", PostFragment.PREREQ_PARAMETER.gallery.toString());
					// The post type picks a photo post, and the prerequisite extra tells the
					// editor whether to start from the gallery or the camera.
					context.get().startActivity(intent);
					dismiss = true;
					break;
				}
				case camera_photo: {
					Intent intent = new Intent(context.get(), PostUpdateActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("com.ss.post.post_type", UpdateStatus.Type.photo.toString());
					intent.putExtra("com.ss.post.prereq_parameters", PostFragment.PREREQ_PARAMETER.camera.toString());
					context.get().startActivity(intent);
					dismiss = true;
					break;
				}
				case Link: {
					// Asks for a URL in a dialog. Only non-empty input starts a link post, with
					// the text passed as the url extra. The popup is dismissed as soon as the
					// dialog is shown.
					AlertDialog.Builder builder = new AlertDialog.Builder(context.get());
					builder.setMessage(context.get().getString(R.string.lbl_dialog_URL_title));
					final EditText input = new EditText(context.get());
					builder.setView(input);
					builder.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							Editable value = input.getText();
							if ( !TextUtils.isEmpty(value) ) { 
								dialog.dismiss();
								Intent intent = new Intent(context.get(), PostUpdateActivity.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								intent.putExtra("com.ss.post.post_type", UpdateStatus.Type.link.toString());
								intent.putExtra("com.ss.post.prereq_parameters", PostFragment.PREREQ_PARAMETER.link.toString());
								intent.putExtra("com.ss.post.url", value.toString());
								context.get().startActivity(intent);
							}
						}
					});
					builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});
					builder.show();		
					dismiss = true;
					break;
				}
				case Checkin: {
					Intent intent = new Intent(context.get(), CheckinLocationActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					context.get().startActivity(intent);
					dismiss = true;
					break;
				}
			}
			// Any failure while dismissing is ignored, so a click never crashes on a popup that
			// has already gone.
			if ( dismiss ) {
				if ( popup != null ) {
					try {
						popup.dismiss();
					} catch (Exception e) {}
				}
			}
		}
	}
}
