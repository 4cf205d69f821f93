/*
 * Base ContentObserver that keeps a tab's notification count in step with the NotificationFilters
 * content URI. register attaches it to that URI; every change optionally re-registers and rebuilds
 * the filter, then runs UpdateDisplayTask. That task calls the subclass's updateCachedMessageCount
 * and then updateDisplayTabNotification off the main thread. The Context is held through a
 * WeakReference, so a collected context makes register, unregister and the clear broadcast do
 * nothing. setHandleAction resets the count and, when it wasn't already zero, broadcasts a
 * clear-filter intent. generateTbIdentFromIntent derives a numeric tab identifier from an intent
 * and its extras.
 */
package com.calbevo.lib.activity;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;

import com.calbevo.lib.CalbeVoApplication;
import com.calbevo.lib.store.DataStoreDefinition;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

public abstract class NotificationStrategy extends ContentObserver {

	protected Reference<Context> context;
	/**
	 * -1 means not yet counted; setHandleActionInternal treats it like any non-zero count.
	 */
	protected int cachedMessageCount = -1;
	protected String notification_filter_type = null;
	protected String notification_filter_context = null;
	protected Handler handler = null;
	protected String _tabIdentifier;

	// constructor
	
	public NotificationStrategy(Context _context, Handler h, String tabIdentifier) {
		super(h);
		this.context = new WeakReference<Context>(_context);
		this.handler = h;
		_tabIdentifier = tabIdentifier;
	}
	
	/**
	 * Unregistering first keeps repeated calls from registering this observer twice. The true flag
	 * also reports changes to URIs below CONTENT_URI. Any exception is swallowed.
	 */
	public void register(){
		try {
			unregister();
			if (context != null && context.get() != null){
				context.get().getContentResolver().
					registerContentObserver(DataStoreDefinition.NotificationFilters.CONTENT_URI, true, this);
			}
		} catch(Exception e){}
	}

	public void unregister() {
		try {
			if (context != null && context.get() != null){
				context.get().getContentResolver().unregisterContentObserver(this);
			}
		} catch (Exception e){}
	}
	
	
	@Override
	public void onChange(boolean selfChange) {
		super.onChange(selfChange);
		// The filter is rebuilt and the observer re-registered only once both filter values have
		// been set.
		if (notification_filter_type != null && notification_filter_context != null){
			this.register();
			this.buildWhere();
		}
		try {
			new UpdateDisplayTask(this).execute();
		} catch (Exception e){}
	}
	
	protected static class UpdateDisplayTask extends AsyncTask<Void,Void,Void> {
		
		private Reference<NotificationStrategy> ref;
		
		public UpdateDisplayTask(NotificationStrategy strat){
			this.ref = new WeakReference<NotificationStrategy>(strat);
		}
		
		@Override
		protected Void doInBackground(Void... args) {
			// An SQLiteException while counting is ignored and the display is still updated with
			// whatever count is cached.
			if (ref.get() != null){
				try {
					ref.get().updateCachedMessageCount();
				} catch (SQLiteException e){
					
				}
				ref.get().updateDisplayTabNotification();
			}
			return null;
		}
		
	}
	
	public static class OpenRunTask extends AsyncTask<Void,Void,Void>{
		
		private Reference<NotificationStrategy> ref;
		
		public OpenRunTask(NotificationStrategy strat){
			this.ref = new WeakReference<NotificationStrategy>(strat);
		}
		
		@Override
		protected Void doInBackground(Void... args) {
			// Runs a change pass as if the data had changed, then makes sure the observer is
			// registered.
			if (ref.get() != null){
				ref.get().onChange(true);
				ref.get().register();
			}
			return null;
		}
	}
	
	public int getCachedMessageCount(){
		return cachedMessageCount;
	}
	
	public void setHandleAction(final boolean clicked) {
		setHandleActionInternal(clicked);
	}
	
	public void setHandleActionInternal(final boolean clicked) {
		// The display update and clear broadcast run only if there was something to clear, or if
		// the count was never taken (-1). The count ends at 0 either way.
		if (cachedMessageCount != 0){
			updateDisplayTabNotification();
			if (context != null && context.get() != null){
				Intent clearIntent = new Intent(CalbeVoApplication.INTENT_ACTION_NOTIFICATION_CLEAR_FILTER);
				clearIntent.putExtra("com.calbevo.notification.type", notification_filter_type);
				clearIntent.putExtra("com.calbevo.notification.context", notification_filter_context);
				context.get().sendBroadcast(clearIntent);
			}
		}
		cachedMessageCount = 0;
	}

	public interface NotificationListener {
		public void updateMessageCount(String tabIdentifier, boolean use_short_title, int count);
	}
	
	public String getIdent(){
		return _tabIdentifier;
	}
	
	public abstract void updateDisplayTabNotification();
	public abstract void buildWhere();
	public abstract void updateCachedMessageCount();
	
	/**
	 * Builds the intent's toString plus "key=value" for each extra. Keys come in sorted order, so
	 * the same extras give the same result whatever order they were added in. The label extra is
	 * skipped, so changing a tab's label keeps its identifier. Only String[], Integer, Uri and
	 * String values are appended; any other value adds just "key=". The result is the absolute
	 * value of the string's hashCode, as a decimal string.
	 */
	public static String generateTbIdentFromIntent(Intent intent){
		String identifier = null;
		String split = "=";
		StringBuffer sb = new StringBuffer();
		sb.append(intent.toString());
		
		Bundle extras = intent.getExtras();
		if (extras != null){
			Set<String> keyset = new TreeSet<String>(extras.keySet());
			Object c;
			Iterator<String> k = keyset.iterator();
			while (k.hasNext()){
				String key = k.next();
				if (!key.equals("com.calbevo.lib.activity.TabViewInterface.extra.label")){
					sb.append(key);
					sb.append(split);
					c = extras.get(key);
					if (c != null) {
						if (c instanceof String[]) {
							String []str = (String[])c;
							for(int i = 0; i < str.length; i++){
								sb.append(str[i]);
								sb.append(',');
							}
						} else if (c instanceof Integer){
							sb.append(c.toString());
						} else if (c instanceof Uri) {
							sb.append(c.toString());
						} else if (c instanceof String){
							sb.append(c.toString());
						}
					} 
				}
			}
		}
		
		identifier = String.valueOf(Math.abs(sb.toString().hashCode()));	
		return identifier;
	}
}
