/*
 * Drives a header notification badge. It counts matching rows in the notification filters store
 * for a type and context read from the icon's intent extras, then shows or hides the icon view.
 * The constructor reads the extras, builds the SQL where clause through buildWhere and starts an
 * OpenRunTask. updateCachedMessageCount reads the count column, and updateDisplayTabNotification
 * posts the visibility change through the handler. IconInfo and this strategy refer to each other:
 * the constructor stores itself in icon_info.strategy, and IconInfo.destroy calls unregister on
 * it.
 */
package com.calbevo.lib;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.calbevo.lib.activity.NotificationStrategy;
import com.calbevo.lib.store.DataStoreDefinition;

public class HeaderIconNotificationStrategy extends NotificationStrategy {

	public static final String TAG = HeaderIconNotificationStrategy.class.getSimpleName();
	
	// where clause of the notification filter query
	protected String where = null;
	// string buffer for building the string
	protected StringBuffer sb = new StringBuffer();
	// icon intent info
	protected IconInfo icon_info = null;
	
	public static final class IconInfo {
		
		protected Intent intent = null;

		protected boolean display_notify = false;				
		protected NotificationStrategy strategy = null;
				
		protected final int type;
		
		protected View icon = null;

		IconInfo(int _type, View _icon) {
			type = _type;
			icon = _icon;
		}
		
		public void setNotificationStrategy (NotificationStrategy _strategy) {
			strategy = _strategy;
		}
		
		/**
		 * Drops the view and intent and calls unregister on the attached strategy; any exception
		 * is swallowed so destroy never throws.
		 */
		public void destroy () {
			try {				
				intent = null;
				icon = null;
				if (strategy != null) strategy.unregister();
				strategy = null;
			} catch (Exception ignore) {}
		}	
		
	}
	
	public HeaderIconNotificationStrategy(Context _context, Handler h, IconInfo _info) {
		// _info and its intent must be non-null, because the intent's extras are read directly
		// below.
		super (_context, h, generateTbIdentFromIntent(_info.intent));
		icon_info = _info;
		icon_info.strategy = this;
		
		// get and set the intent
		Bundle extras = _info.intent.getExtras();
		if (extras != null) {
			// Only intents that carry the type extra configure a filter. If type or context is
			// missing, where stays null and updateCachedMessageCount does nothing.
			if (extras.containsKey("com.calbevo.notification.type")) {
				notification_filter_type = extras.getString("com.calbevo.notification.type");
				notification_filter_context = extras.getString("com.calbevo.notification.context");
				
				if (notification_filter_type != null
				&& 	notification_filter_context != null) {					
					buildWhere();
				}

				new OpenRunTask(this).execute();
			}
		} 

		// get and set the number of notifications.
		if (icon_info != null && icon_info.display_notify) {
			// Runs only if the caller had already set display_notify. The count is reset to 0, so
			// the update hides the icon and clears the flag until a real count is read.
			cachedMessageCount = 0;
			updateDisplayTabNotification();	
		}		
	}
		
	/**
	 * Sets the icon info
	 * 
	 * @param _info
	 */
	public void setIconInfo (IconInfo _info) {
		icon_info = _info; 
	}

	/**
	 * Attaches the view icon
	 * 
	 * @param icon
	 */
	public void setView(View icon) {
		icon_info.icon = icon; 
	}

	@Override
	public void buildWhere() {
		sb.setLength(0);
		sb.append("type");
		sb.append("='");
		// Single quotes are doubled to escape the SQL literal, and a null value becomes the text
		// "null"; for example, type "a'b" with context "7" gives type='a''b' AND context_id = '7'.
		sb.append(String.valueOf(notification_filter_type).replace("'", "''"));
		sb.append("' AND ");
		sb.append("context_id");
		sb.append(" = '");
		sb.append(String.valueOf(notification_filter_context).replace("'", "''"));
		sb.append("'");	
		where = sb.toString();
	}
	
	@Override
	public void updateCachedMessageCount() {

		if (!TextUtils.isEmpty(where)) {
			
			Cursor c = null;					
			try {
				Log.d(TAG,
						"notification_header_icon updateCachedMessageCount("
								+ notification_filter_type + ":"
								+ notification_filter_context
								+ ") before: " + cachedMessageCount);
				if (context != null && context.get() != null) {
					c = context.get().getContentResolver().query(
									DataStoreDefinition.NotificationFilters.CONTENT_URI,
									new String[] { "count" },
									where, null, null);
					
					// Only the first row's count is used. With no rows, cachedMessageCount keeps
					// its previous value, and any exception leaves it unchanged while the finally
					// block still closes the cursor.
					if (c != null && c.getCount() > 0) {
						c.moveToFirst();
						
						int idx = c
								.getColumnIndex("count");
						
						cachedMessageCount = c.getInt(idx);

						Log.d(TAG,
								 "notification_header_icon updateCachedMessageCount("
									+ notification_filter_type + ":"
									+ notification_filter_context
									+ ") after: " + cachedMessageCount);
					}
				}
			} catch (Exception ignore) {} finally {
				if (c != null)
					c.close();
			}
		}
	}
	
	@Override
	public void onChange(boolean selfChange) {		
		if (context != null && context.get() != null ) {
			// With no stored credentials the change is ignored. If the context has been collected,
			// the check is skipped and the superclass still handles the change.
			if (!((CalbeVoApplication)context.get().getApplicationContext()).getConnection().hasCredentials()) return;
		}
		super.onChange(selfChange);
	}
	
	@Override
	public void updateDisplayTabNotification() {
		
		Log.d(TAG, "notification_header_icon updateDisplayTabNotification(" + notification_filter_type+":"+notification_filter_context+"): "+cachedMessageCount);		
		
		// The flag is set at once on the calling thread and again on the UI thread once the post
		// runs.
		if (cachedMessageCount > 0) {			
			icon_info.display_notify = true;
		} else {
			icon_info.display_notify = false;
		}

		// Without a handler or an attached view, only the flag is updated.
		if (handler != null && icon_info != null && icon_info.icon != null) {	
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Icons that are not ImageViews are left as they are, although the flag is
					// still updated.
					if (icon_info.icon instanceof ImageView) {
						if (cachedMessageCount > 0) {
							icon_info.display_notify = true;
							((ImageView)icon_info.icon).setVisibility(View.VISIBLE);
						} else {
							icon_info.display_notify = false;
							((ImageView)icon_info.icon).setVisibility(View.GONE);
						}
					}			
				}
			});
		}
	}
}
