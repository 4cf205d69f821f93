/*
 * Holds the header-bar constants and the click and background helpers that activities attach to
 * title-bar views. The int constants are distinct bit flags from 0x01 to 0x80, so a set of header
 * items can be combined. Most nested listeners hold their Context or Activity through a
 * WeakReference and do nothing once it has been cleared. MarkNotifications broadcasts a clear
 * request for one filter id off the UI thread, and NotificationListener starts the intent stored
 * in an IconInfo. PostUpdateListener toggles a single popup kept in a static field shared by all
 * its instances; onDismiss, dismiss() and a detach listener each reset that field to null.
 */
package com.calbevo.lib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AnimationUtils;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;

import com.calbevo.lib.activity.invite.InviteManageActivity;
import com.calbevo.lib.activity.post.PostOptionPopup;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

public interface CustomHeaderImpl {
	public static final String KEY_ICON_RESOURCE = "com.socialscope.header.icon_resouce";	
	static public enum HeaderFunction {none, custom, post, title, no_title}
	/**
	 * Each value is a separate power of two, so flags combine with | and are tested with &; for
	 * example APP_ICON | INVITE is 0x03, and (0x03 & INVITE) != 0.
	 */
	public static final int APP_ICON = 0x01;
	public static final int INVITE = 0x02;
	public static final int HEADER_MENTIONED_NOTIFICAITON = 0x04;
	public static final int HEADER_PRIVATE_NOTIFICAITON = 0x08;
	public static final int HEADER_NAVIGATION = 0x10;
	public static final int FILTER_BUTTON = 0x20;
	public static final int SETTINGS_ICON = 0x40;
	public static final int DRAFTS_ICON = 0x80;
	
	public static class MarkNotifications extends AsyncTask <Void, Void, Void> {
		public static final String TAG = MarkNotifications.class.getSimpleName();
		private Reference <Context> context = null;
		/**
		 * Stays -1 only until the constructor overwrites it with the filter id that is sent in the
		 * broadcast.
		 */
		private int filter_id = -1;
		
		public MarkNotifications (Context _context, int _filter_id) {
			context = new WeakReference <Context> (_context);
			filter_id = _filter_id;
		}
		
		
		@Override
		protected Void doInBackground(Void...args) {
			try {			
				Log.d(TAG, "notification_header_icon MarkNotifications("+filter_id+"): mark read");
				// The referent may have been collected before the background thread runs; in that
				// case nothing is broadcast, and any exception from sendBroadcast is swallowed, so
				// the task always returns null.
				if (context != null) {
					Context localContext = context.get();
					if (localContext != null) {
						localContext.sendBroadcast(new Intent(
								CalbeVoApplication.INTENT_ACTION_NOTIFICATION_CLEAR_FILTER)
								.putExtra (	
									CalbeVoApplication.KEY_NOTIFICATION_FILTER_ID,
									filter_id)
						);
					}
				}
			} catch (Exception ignore) {}
						                                              					  
			return null;
		}		
		
	}	
	
	
	
	public static class NotificationListener implements OnClickListener {
		
		private Reference <Context> context = null;
		private HeaderIconNotificationStrategy.IconInfo icon_info = null;
		
		public NotificationListener (Context _contxt, HeaderIconNotificationStrategy.IconInfo _icon_info) {
			context = new WeakReference <Context> (_contxt);
			icon_info = _icon_info;
		}
		
	   
		
		@Override
		public void onClick(View v) {
			
			// The click does nothing if the context is gone or if no IconInfo or intent is
			// attached.
			if (context != null
			&& context.get() != null
			&& icon_info != null
			&& icon_info.intent != null) {
				context.get().startActivity(icon_info.intent);
			}
		}
	 }
	
	public static class ExecuteFinish implements OnClickListener {
		Reference <Activity> context = null;
		public ExecuteFinish (Activity _contxt) {
			context = new WeakReference <Activity> (_contxt);
		}
		@Override
		public void onClick(View v) {
			// Works as a back button by finishing the held activity, unless it has already been
			// collected.
			if (context != null && context.get() != null) 	                
				context.get().finish();			                
		}
    } 
    
    public static class SeachListener implements OnClickListener {
    	
    	private WeakReference <Context> context = null;
    	private String init_query = null;

		public SeachListener(Activity _context, String _query) {
			context = new WeakReference <Context> (_context);
			init_query = _query;
		}
		
		public SeachListener(Activity _context) {
			this(_context, null);
		}

		@Override
      	public void onClick(View v) {
			if (context != null && context.get() != null) {
				// A null or empty query opens the default search UI. Otherwise search starts
				// prefilled with the query, with the text not selected, no app data and a local
				// (non-global) search.
				if (TextUtils.isEmpty(init_query)) {
					((Activity)context.get()).onSearchRequested();
				} else {
					((Activity)context.get()).startSearch(init_query, false, null, false);
				}
			}
		}
    } 
    
    public static class PostUpdateListener implements OnClickListener, OnDismissListener {
    	
    	/**
    	 * Static, so every PostUpdateListener toggles the same popup; it is set to null when the
    	 * popup closes, and the next click builds a fresh PostOptionPopup.
    	 */
    	protected static PopupWindow popup = null;
    	private Reference <Context> context = null;
   	
    	public PostUpdateListener (Context _context) {
    		context = new WeakReference <Context> (_context);
    	}
    	
    	@Override
        public void onClick(View v) {
    		
            if (v != null && context != null && context.get() != null) {

    			// The popup is built lazily on the first click, and this listener is registered so
    			// that dismissing it clears the shared field.
    			if (popup == null) {	    			
					popup = new PostOptionPopup(context.get());
					popup.setOnDismissListener(this);
    			}	    			
    			if (popup.isShowing()) {
					v.startAnimation(AnimationUtils.loadAnimation(context.get(), R.anim.grow_shrink_back));
    				dismiss();
    			} else {
    				int x = 0;
    				int y = 0;
    				int gravity = Gravity.TOP;
    				int hgravity = gravity | Gravity.LEFT;
    				popup.setAnimationStyle(R.style.AnimationPost);
    				// The popup is captured so the detach callback clears the static field only
    				// while it still points at this popup, not at a newer one built after a
    				// dismiss.
    				final PopupWindow shown = popup;
    				View content = shown.getContentView();
    				if (content != null) {
    					content.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
    						@Override
    						public void onViewAttachedToWindow(View view) {}
    						@Override
    						public void onViewDetachedFromWindow(View view) {
    							view.removeOnAttachStateChangeListener(this);
    							if (popup == shown) popup = null;
    						}
    					});
    				}
    				// open the popup just above the anchor view
    				y -= v.getMeasuredHeight();
	    			v.startAnimation(AnimationUtils.loadAnimation(context.get(), R.anim.grow_shrink_back));
    				popup.showAsDropDown(v, x, y);	    			
    			}
            }
        }
        
		/**
		 * Returns true only when a showing popup was dismissed. The field is cleared even when the
		 * popup was not showing, so a hidden popup is dropped and rebuilt on the next click.
		 */
		public static boolean dismiss() {
			boolean resp = false;
			if (popup != null && popup.isShowing()) {
				try {
					popup.dismiss();
				} catch (Exception ignore) {}
				resp = true;
			}
			popup = null;
			return (resp);
		}


		@Override
		public void onDismiss() {
			popup = null;	
		}		
    }
    
    /**
     * Holds a strong Context reference, unlike the other listeners. CLEAR_TOP brings an existing
     * InviteManageActivity in the task forward and closes the activities above it.
     */
    class InviteFriendListener implements OnClickListener {

    	
    	private Context context = null;
    	
    	public InviteFriendListener(Context _context) {
			context = _context;
		}
		
		@Override
        public void onClick(View v) {

			Intent intent = new Intent(context, InviteManageActivity.class);
		    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    context.startActivity(intent);

        }
    }
	
}
