/*
 * Collects constants shared between tab screens and the activities that start them: string keys
 * for intent extras and bundles, integer codes for feed types, content flags and tab positions,
 * and a nested callback interface for refreshing a tab's content. It holds no state or logic.
 * Senders and receivers must use the same key string, so changing one breaks values passed between
 * them.
 */
package com.calbevo.lib.activity;

import android.os.Bundle;
import android.view.View;

public interface TabViewInterface {

	public static final String INTENT_EXTRA_TAB_LEVEL = "com.calbevo.lib.activity.TabViewInterface.extra.level";
	public static final String INTENT_EXTRA_LABEL = "com.calbevo.lib.activity.TabViewInterface.extra.label";

	/**
	 * A host uses this to push a data Bundle with an isUpdate flag into a tab, hand it a touch
	 * listener for its list, and ask it to scroll to the top.
	 */
	public interface FragmentInfoChangeListener {
		void updateinfo(Bundle data, boolean isUpdate);
		void setListOnTouchListener(View.OnTouchListener touchListener);
		void scrollToTop();
	}
	
	public static final String KEY_NOTIFICATION_FILTER_ID = "com.calbevo.lib.activity.TabViewInterface.notifyid";
	
	public static final String KEY_NOTIFICATION_CONTEXT = "com.calbevo.notification.context";
	public static final String KEY_NOTIFICATION_TYPE = "com.calbevo.notification.type";
	public static final String KEY_NOTIFICATION_FILTER_PARAM = "com.calbevo.lib.activity.TabViewInterface.filter.param";

	public static final String KEY_GOOGLE_ANALYTICS_ENABLED = "com.calbevo.lib.activity.TabViewInterface.analytic.enabled";

	public static final String KEY_ANALYTICS_PATH = "com.calbevo.lib.activity.TabViewInterface.analyticspath";
	public static final String KEY_FILTER_ACCOUNTS = "com.calbevo.lib.activity.TabViewInterface.list.accounts";
	public static final String KEY_FILTER_STREAMS = "com.calbevo.lib.activity.TabViewInterface.list.streams";
	public static final String KEY_SHOW_SPECIAL_TABS = "com.calbevo.lib.activity.TabViewInterface.special_tabs";
	public static final String KEY_USE_LIST_LAYOUT = "com.calbevo.lib.activity.TabViewInterface.list.layout";
	public static final String KEY_HEADER_CUSTOM_ICON = "com.calbevo.lib.activity.TabViewInterface.header.icon";
	public static final String KEY_FILTER_CONTEXT = "com.calbevo.lib.activity.TabViewInterface.filter.context";
	
	public static final String KEY_SELECTED_FEED = "com.calbevo.lib.activity.selected.feed.type";
	public static final String KEY_SELECTED_FEED_ID = "com.calbevo.lib.activity.selected.feed.id";
	
	
	//***************************************************
	// NEW TAB VIEWS 
	//***************************************************
	public static final int MENTIONS_FEED_TYPE = 2;
	/**
	 * Every feed type is a shift of MENTIONS_FEED_TYPE, which gives distinct powers of two: ALL 1
	 * (2 >> 1), MENTIONS 2, PHOTOS 4, VIDEOS 8, LOCATION 16, MESSAGE 32 and APPS 64. Changing the
	 * base value moves all of them.
	 */
	public static final int APPS_FEED_TYPE = MENTIONS_FEED_TYPE << 5;
	public static final int LOCATION_FEED_TYPE = MENTIONS_FEED_TYPE << 3;
	public static final int MESSAGE_FEED_TYPE = MENTIONS_FEED_TYPE << 4;
	public static final int VIDEOS_FEED_TYPE = MENTIONS_FEED_TYPE << 2;	
	public static final int PHOTOS_FEED_TYPE = MENTIONS_FEED_TYPE << 1;
	public static final int ALL_FEED_TYPE = MENTIONS_FEED_TYPE >> 1;
	//***************************************************
	
	public static final String KEY_TYPE_FILTER = "com.calbevo.lib.activity.TabViewInterface.filter";
	public static final String KEY_TYPE_CONTENT_URI = "com.calbevo.lib.activity.TabViewInterface.content.uri";
	public static final String KEY_TYPE_CATEGORY_FILTER = "com.calbevo.lib.activity.TabViewInterface.category_filter";	
	
	/**
	 * Each content flag is a single bit from 1 to 32, so flags combine with | and are tested with
	 * &; for example SHOW_PHOTO | SHOW_VIDEO is 9.
	 */
	public static final int SHOW_PHOTO = 1;
	public static final int SHOW_LOCATION = 2;
	public static final int SHOW_LINK = 4;	
	public static final int SHOW_VIDEO = 8;
	public static final int SHOW_NOTIFICATION = 16;
	public static final int SHOW_MESSAGE = 32;
	
	/**
	 * Tab codes are plain consecutive values from 0 to 19, not bits, so ORing them gives no
	 * distinct code: NOTIFICATION | MESSAGE is 3, the same as NETWORK.
	 */
	public static final int ACTIVITY = 0;
	public static final int NOTIFICATION = 1;
	public static final int MESSAGE = 2;
	public static final int NETWORK = 3;
	public static final int PEOPLE = 4;
	public static final int PHOTOS = 5;
	public static final int VIDEOS = 6;
	public static final int CHECKIN = 7;
	public static final int POPULAR = 8;
	public static final int MY_PROFILE = 9;
	public static final int SETTING = 10;
	public static final int FEEDBACK = 11;
	public static final int NEAR_ME_PLACES = 12;
	public static final int MANAGE_NETWORKS = 13;
	public static final int APPS = 14;
	public static final int STREAM = 15;
	public static final int MANAGE_STREAMS = 16;	
	public static final int MAGIC = 17;
	public static final int REAL_FRIENDS = 18;
	public static final int DRAFTS = 19;
}
