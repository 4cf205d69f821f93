package com.calbevo.lib;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.text.format.Time;
import android.util.DisplayMetrics;

import com.calbevo.lib.activity.LockMainScreenActivity;
import com.calbevo.lib.activity.MainScreenActivity;
import com.calbevo.lib.util.DateAgoStringCalculator;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Application-wide settings and values.
 *
 * The server settings and the choice of app (feed or lock screen) are fixed when the class is
 * loaded: RequestURI builds URLs from ss_domain during its own class initialisation. They come
 * from system properties:
 * <ul>
 * <li>calbevo.host: the API host (ss_domain), default "api.calbevo.com";</li>
 * <li>calbevo.web.host: the account web pages' host (ss_web_domain), default the API host;</li>
 * <li>calbevo.ads.host: the app-ads feed's host (ads_domain), default the API host;</li>
 * <li>calbevo.image.host: the image resizing service's host (ss_image_domain), default the API host;</li>
 * <li>calbevo.lockscreen: true for the lock-screen app, default false (the feed app).</li>
 * </ul>
 * Display sizes, icons and the other values that need a Context are set by init(Context), which
 * CalbeVoApplication.onCreate calls in every process before anything else runs.
 */
public class Constant {

	public static final boolean DEBUG_MODE = false;

	/*************************
	 * Server
	 *************************/

	/**
	 * URLs are built without a port and credentials are matched by host and port, so ss_port is
	 * the default port of ss_connection_type.
	 */
	public static final String ss_connection_type = "http";
	public static final String ss_domain;
	public static final int ss_port = 80;

	/**
	 * The account-management web pages: ss_web_scheme://ss_web_domain:ss_web_port.
	 */
	public static final String ss_web_scheme = "http";
	public static final String ss_web_domain;
	public static final int ss_web_port = 80;

	/**
	 * The app-ads feed's host (RequestURI.APPIA_GET_ADS: http://ads_domain/getAds, port 80).
	 */
	public static final String ads_domain;
	/**
	 * The image resizing service (Utilities.buildImageDownloadUri): http://ss_image_domain/?h=HEIGHT&u=URL.
	 */
	public static final String ss_image_domain;

	/*************************
	 * Which app this is
	 *************************/

	private static final boolean lock_screen_app;

	public static final Class<? extends Activity> MAIN_ACTIVITY_CLASS;
	public static final int LAYOUT_LOGIN;
	public static final int LAYOUT_LOGIN_OPTIONS;

	static {
		ss_domain = System.getProperty("calbevo.host", "api.calbevo.com");
		ss_web_domain = System.getProperty("calbevo.web.host", ss_domain);
		ads_domain = System.getProperty("calbevo.ads.host", ss_domain);
		ss_image_domain = System.getProperty("calbevo.image.host", ss_domain);

		lock_screen_app = Boolean.getBoolean("calbevo.lockscreen");
		if (lock_screen_app) {
			MAIN_ACTIVITY_CLASS = LockMainScreenActivity.class;
			LAYOUT_LOGIN = R.layout.lock_login;
			LAYOUT_LOGIN_OPTIONS = R.layout.lock_login_options;
		} else {
			MAIN_ACTIVITY_CLASS = MainScreenActivity.class;
			LAYOUT_LOGIN = R.layout.login;
			LAYOUT_LOGIN_OPTIONS = R.layout.login_options;
		}
	}

	public static boolean IsLockScreenApp() {
		return lock_screen_app;
	}

	/*************************
	 * Features
	 *************************/

	public static boolean enable_intelligence = true;
	/**
	 * The ad is closed this many times before the ad-dismiss dialog is offered.
	 */
	public static int ad_dismiss_threshold = 3;

	/*************************
	 * Set by init(Context)
	 *************************/

	public static String ss_image_dir = null;
	public static boolean has_camera = false;

	// pixel sizes, from the display
	public static int list_photo_width = 480;
	public static int list_photo_height = 360;
	public static int list_video_width = 480;
	public static int list_video_height = 270;
	public static int map_width = 480;
	public static int map_height = 240;
	public static int profile_height = 75;
	public static int gallery_height = 160;
	/**
	 * Both are at most 1440, the resize service's largest height.
	 */
	public static int resize_full_height = 800;
	public static int resize_preview_height = 480;

	// network icons
	public static Drawable facebook_icon = null;
	public static Drawable twitter_icon = null;
	public static Drawable foursquare_icon = null;
	public static Drawable instagram_icon = null;
	public static Drawable tumblr_icon = null;
	public static Drawable reddit_icon = null;
	public static Drawable application_ad_icon = null;
	/**
	 * There is no icon for an unknown network: callers show none while this is null.
	 */
	public static Drawable unknown_icon = null;

	// stream icons
	public static Drawable androidnews_icon = null;
	public static Drawable modcloth_icon = null;
	public static Drawable levis_icon = null;
	public static Drawable boft_icon = null;
	public static Drawable slickdeals_icon = null;
	public static Drawable nflmemes_icon = null;
	public static Drawable nbamemes_icon = null;
	public static Drawable mlbmemes_icon = null;
	public static Drawable hockeymemes_icon = null;
	public static Drawable ebay_icon = null;
	public static Drawable ebayfashion_icon = null;
	public static Drawable porhomme_icon = null;
	public static Drawable bbcworldnews_icon = null;
	public static Drawable theverge_icon = null;
	public static Drawable bleacherreport_icon = null;
	public static Drawable uncrate_icon = null;
	public static Drawable thinkgeek_icon = null;
	public static Drawable threadless_icon = null;
	public static Drawable groupon_icon = null;

	public static Drawable transparent_drawable = null;

	// refresh intervals, from the settings resources
	public static String poke_default = null;
	public static String[] poke_intervals = null;

	public static Time time = null;
	public static DateAgoStringCalculator dateAgo = null;

	private static final SimpleDateFormat detailTimeFormat = new SimpleDateFormat("h:mm a, MMM d, yyyy");
	private static final SimpleDateFormat detailDateFormat = new SimpleDateFormat("MMM d, yyyy");

	/**
	 * Sets every value that needs a Context. Safe to call more than once.
	 */
	public static synchronized void init(Context context) {
		Resources res = context.getResources();

		if (time == null) {
			time = new Time();
		}
		time.setToNow();
		if (dateAgo == null) {
			dateAgo = new DateAgoStringCalculator(DateAgoStringCalculator.DATEPATTERN_STREAM);
		}

		poke_default = res.getString(R.string.setting_poke_default);
		poke_intervals = res.getStringArray(R.array.setting_poke_intervals);

		PackageManager pm = context.getPackageManager();
		has_camera = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA) || pm.hasSystemFeature("android.hardware.camera.front");

		File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		ss_image_dir = new File(pictures, "CalbeVo").getAbsolutePath();

		// Sizes follow the short side of the display, the width in portrait.
		DisplayMetrics metrics = res.getDisplayMetrics();
		int width = Math.min(metrics.widthPixels, metrics.heightPixels);
		int height = Math.max(metrics.widthPixels, metrics.heightPixels);
		if (width <= 0) {
			width = 480;
		}
		if (height <= 0) {
			height = 800;
		}
		list_photo_width = width;
		list_photo_height = (width * 3) / 4;
		list_video_width = width;
		list_video_height = (width * 9) / 16;
		// the static map is fetched at scale 2 and its size may not pass 640
		map_width = Math.min(640, width / 2);
		map_height = Math.min(640, width / 4);
		profile_height = Math.round(50 * metrics.density);
		gallery_height = width / 3;
		resize_full_height = Math.min(1440, height);
		resize_preview_height = Math.min(1440, width);

		facebook_icon = res.getDrawable(R.drawable.ic_list_item_facebook);
		twitter_icon = res.getDrawable(R.drawable.ic_list_item_twitter);
		foursquare_icon = res.getDrawable(R.drawable.ic_list_item_foursquare);
		instagram_icon = res.getDrawable(R.drawable.ic_list_item_instagram);
		tumblr_icon = res.getDrawable(R.drawable.ic_list_item_tumblr);
		reddit_icon = res.getDrawable(R.drawable.ic_list_item_reddit);
		application_ad_icon = res.getDrawable(R.drawable.ic_list_item_apps);

		androidnews_icon = res.getDrawable(R.drawable.ic_list_item_androidnews);
		modcloth_icon = res.getDrawable(R.drawable.ic_list_item_modcloth);
		levis_icon = res.getDrawable(R.drawable.ic_list_item_levis);
		boft_icon = res.getDrawable(R.drawable.ic_list_item_boft);
		slickdeals_icon = res.getDrawable(R.drawable.ic_list_item_slickdeals);
		nflmemes_icon = res.getDrawable(R.drawable.ic_list_item_nflmemes);
		nbamemes_icon = res.getDrawable(R.drawable.ic_list_item_nbamemes);
		mlbmemes_icon = res.getDrawable(R.drawable.ic_list_item_mlbmemes);
		hockeymemes_icon = res.getDrawable(R.drawable.ic_list_item_hockeymemes);
		ebay_icon = res.getDrawable(R.drawable.ic_list_item_ebay);
		// eBay Fashion has no icon of its own
		ebayfashion_icon = res.getDrawable(R.drawable.ic_list_item_ebay);
		porhomme_icon = res.getDrawable(R.drawable.ic_list_item_porhomme);
		bbcworldnews_icon = res.getDrawable(R.drawable.ic_list_item_bbcworldnews);
		theverge_icon = res.getDrawable(R.drawable.ic_list_item_theverge);
		bleacherreport_icon = res.getDrawable(R.drawable.ic_list_item_bleacherreport);
		uncrate_icon = res.getDrawable(R.drawable.ic_list_item_uncrate);
		thinkgeek_icon = res.getDrawable(R.drawable.ic_list_item_thinkgeek);
		threadless_icon = res.getDrawable(R.drawable.ic_list_item_threadless);
		groupon_icon = res.getDrawable(R.drawable.ic_list_item_groupon);

		transparent_drawable = res.getDrawable(R.color.transparent);
	}

	/**
	 * @param timestamp milliseconds
	 * @return the local time and date, for example "3:05 PM, Jan 2, 2013"
	 */
	public static String getDetailViewCreatedTime(long timestamp) {
		synchronized (detailTimeFormat) {
			return detailTimeFormat.format(new Date(timestamp));
		}
	}

	/**
	 * @param timestamp milliseconds
	 * @return the local date, for example "Jan 2, 2013"
	 */
	public static String getDetailViewCreatedDate(long timestamp) {
		synchronized (detailDateFormat) {
			return detailDateFormat.format(new Date(timestamp));
		}
	}
}
