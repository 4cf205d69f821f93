/*
 * Drives the notification badge of one home icon from a count stored in the NotificationFilters
 * content provider. The constructor links itself to the icon info, reads the notification type and
 * context from the icon's intent extras, builds a where clause from them and starts an
 * OpenRunTask. updateCachedMessageCount reads the count column with that clause, and
 * updateDisplayTabNotification turns the count into display_notify and posts the badge visibility
 * change through the handler. onChange forwards content changes only when there is no context or
 * the application connection has credentials.
 */
package com.calbevo.lib.fragments;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;

import com.calbevo.lib.CalbeVoApplication;
import com.calbevo.lib.R;
import com.calbevo.lib.activity.NotificationStrategy;
import com.calbevo.lib.store.DataStoreDefinition;

public class HomeIconNotificationStrategy extends NotificationStrategy {
	private String TAG = HomeIconNotificationStrategy.class.getSimpleName();
	private static final boolean verbose_log = false;
	protected MainMenuFragment.HomeIconInfo icon_info = null;
	
	public HomeIconNotificationStrategy(Context _context, Handler h, MainMenuFragment.HomeIconInfo _info) {
		// The info and its intent must be non-null here, since the identifier is derived from the
		// intent before anything else runs.
		super(_context, h, NotificationStrategy.generateTbIdentFromIntent(_info.intent));
		icon_info = _info;
		// Back-reference so the icon's click listener can reach this strategy and call
		// setHandleAction.
		icon_info.strategy = this;
		//if we have an action and result (most likely putExtra'ed in intent)
		Bundle extras = _info.intent.getExtras();
		if(extras!=null) {
			//see if we have notification info to populate this strategy
			if(extras.containsKey("com.calbevo.notification.type")) {
				notification_filter_type = extras.getString("com.calbevo.notification.type");
				notification_filter_context = extras.getString("com.calbevo.notification.context");
				
				// The clause is built only when both extras are present; otherwise where stays
				// null and updateCachedMessageCount never queries.
				if(notification_filter_type!=null&&notification_filter_context!=null) {
					buildWhere();
				}
				
				// The task runs whenever the type key exists, even if where was not built.
				OpenRunTask task = new OpenRunTask(this);
				task.execute();
			}
		}
		
		//if we need to notify: turn on notification at beginning
		if(icon_info!=null&&icon_info.display_notify) {
			//set this to values available
			cachedMessageCount = 1;
			// Seeding the count with 1 keeps a restored badge visible until a real count is read.
			updateDisplayTabNotification();
		}
	}
	
	public void setIconInfo(MainMenuFragment.HomeIconInfo _icon_info) {
		icon_info = _icon_info;
	}
	
	/**
	 * Null until buildWhere runs; an empty or null value disables the count query.
	 */
	protected String where = null;
	/**
	 * Reused buffer, reset to length 0 at the start of each buildWhere.
	 */
	protected StringBuffer sb = new StringBuffer();
	
    /**
     * Example: type "general" and context "5" give "type='general' AND context_id = '5'".
     */
    @Override
    public void buildWhere() {
    	// Build the selection
    	sb.setLength(0);
    	sb.append("type");
    	sb.append("='");
    	sb.append(notification_filter_type);
    	sb.append("' AND ");
    	sb.append("context_id");
    	sb.append(" = '");
    	sb.append(notification_filter_context);
    	sb.append("'");
    
    	where = sb.toString();
    }
    
    @Override
    public void updateCachedMessageCount() {
    	// Without a clause no query is made and cachedMessageCount keeps its previous value.
    	if(!TextUtils.isEmpty(where)) {
			Cursor c = null;
			try {
				if(context!=null&&context.get()!=null) {
					c = context.get().getContentResolver().query(DataStoreDefinition.NotificationFilters.CONTENT_URI, new String[] {"count"}, where, null,null);
					// Only the first row's count is used; with no rows the cached count is left as
					// it was.
					if(c!=null&&c.getCount() > 0) {
						c.moveToFirst();
						int idx = c.getColumnIndex("count");
						cachedMessageCount = c.getInt(idx);
					}
				}
			} catch (Exception e) {
				//ignore lookup failures, the cached count stays unchanged
			} finally {
				// The cursor is closed on every path, including after a failed query.
				if(c!=null) {
					c.close();
				}
			}
		}
    }
    
    //ignore changes until the connection has credentials
	@Override
	public void onChange(boolean selfChange) {
		// A change passes through when the context is gone or the application's connection reports
		// credentials; otherwise it is dropped.
		if(context==null||context.get()==null||
				((CalbeVoApplication)context.get().getApplicationContext()).
					getConnection().hasCredentials()) {
			super.onChange(selfChange);
		}
	}
    
	//update the view
	@Override
	public void updateDisplayTabNotification() {
		// display_notify is set at once on the calling thread, then again on the handler thread
		// together with the view.
		if(cachedMessageCount>0) {
			icon_info.display_notify = true;
		} else {
			icon_info.display_notify = false;
		}
		
		//update view
		if(handler!=null&&(icon_info!=null&&icon_info.icon_view!=null)) {
			// View work is posted to the handler, which LockScreenMenuFragment creates on the
			// thread that builds the fragment.
			handler.post(new Runnable() {
				@Override
				public void run() {
					View notif = icon_info.icon_view.findViewById(R.id.tab_indicator_notification);
					if(notif!=null) { 
						// The count is read again when the runnable runs, so it reflects any
						// change made after posting.
						if(cachedMessageCount>0) {
							icon_info.display_notify = true;
							notif.setVisibility(View.VISIBLE);
						} else {
							icon_info.display_notify = false;
							notif.setVisibility(View.INVISIBLE);
						}
					}
				}
			});
		}	
	}

}
