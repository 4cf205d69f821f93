/*
 * Keeps the app's settings in one shared singleton on top of a main SharedPreferences file plus a
 * second "lockscreen" file, and holds in-memory copies of the user profile, the network types and
 * the account profiles, each stored as a JSON string. setupDefaults (or setupPokeDefaults) must
 * run first, because it sets the static preferences and context that nearly every method reads,
 * then loads the caches. Typed getters and setters pass fixed lock-screen keys to the second file
 * and handle a few keys with their own defaults or side effects. syncSystemProfileInfo matches a
 * freshly received profile and network list against the cached state. It then deletes stored rows
 * of dropped networks, adds or removes account profiles, and sends broadcast intents about the
 * changes.
 */
package com.calbevo.lib.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.calbevo.lib.CalbeVoApplication;
import com.calbevo.lib.Constant;
import com.calbevo.lib.R;
import com.calbevo.lib.enumerations.NetworkStream;
import com.calbevo.lib.enumerations.NetworkType;
import com.calbevo.lib.facebook.CalbeVoFacebook;
import com.calbevo.lib.store.DataStoreDefinition;
import com.calbevo.lib.store.DataStoreProvider;
import com.calbevo.lib.vo.NetworkAccount;
import com.calbevo.lib.vo.NetworkStreamInstance;
import com.calbevo.lib.vo.profile.AccountProfile;
import com.calbevo.lib.vo.user.UserProfile;

import java.io.IOException;
import java.io.Serializable;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SocialScopePreferences implements Serializable
{
	private static final long serialVersionUID = 1172471153169455672L;
	/**
	 * Because this is a compile-time true, every log line guarded by it always runs.
	 */
	private static final boolean verbose_log = true;
	private static final String TAG = SocialScopePreferences.class.getSimpleName();
	// login flag
	public static final String PREFERENCE_LOGIN = "PREFERENCE_username";
	// password flag
	public static final String PREFERENCE_PASSWORD = "PREFERENCE_password";
	// password(token) flag
	public static final String PREFERENCE_PASSWORD_TOKEN = "PREFERENCE_password_token";
	// user profile data
	public static final String PREFERENCE_USER_PROFILE_KEY = "com.socialscope.user.profile";
	// displayname preference
	public static final String PREFERENCE_DISPLAY_NAME_SETTING = "com.socialscope.displayname";
	// networkType preference
	public static final String PREFERENCE_NETWORK_TYPE_KEY = "com.socialscope.supported.networks";
	public static final String DENSITY_OPTIMIZED_DISPLAYED = "DENSITY_OPTIMIZED_DISPLAYED";
	/**
	 * Active Accounts
	 */
	public static final String PREFERENCE_ACCOUNT_PROFILE_KEY = "com.socialscope.supported.account.profiles";
	public static final String DISPLAY_NEW_FEATURE_DIALOG = "DISPLAY_NEW_FEATURE_DIALOG";
	// preference last poke timestamp flag
	public static final String LAST_POKE_TIMESTAMP = "PREFERENCE_LAST_POKE_TIMESTAMP";
	// preference last pro expiry check
	public static final String LAST_PRO_EXPIRES_CHECK_TIMESTAMP = "PREFERENCE_LAST_PRO_CHECK_TIMESTAMP";
	// autocomplete suggestion feed flag
	public static final String AUTOCOMPLETE_ENABLED = "com.socialscope.autocomplete.enabled";
	// boolean flag for showing app ads
	public static final String APPLICATION_ADS_ENABLED = "com.socialscope.ads.application.enabled";
	// uses contextual layout images
	public static final String PREFERENCE_USE_CONTEXTUAL_LAYOUT = "PREFERENCE_USE_CONTEXTUAL_LAYOUT";
	public static final String PREFERENCE_REALFRIEND_CLAUSE = "PREFERENCE_REALFRIEND_CLAUSE";
	// BOOLEAN FLAG FOR ENABLING PHOTO STREAM
	public static final String PREFERENCE_PHOTO_STREAM_ENABLED = "PREFERENCE_PHOTO_STREAM_ENABLED";
	/**
	 * Read by getPokeInterval, with Constant.poke_default as the fallback; this and the three
	 * interval keys below are written through setPokeInterval.
	 */
	public static final String PREFERENCE_SS_REFRESH_INTERVAL = "PREFERENCE_SS_REFRESH_INTERVAL";
	public static final String PREFERENCE_OTHERS_REFRESH_INTERVAL = "PREFERENCE_OTHERS_REFRESH_INTERVAL";
	public static final String PREFERENCE_PRIVATE_REFRESH_INTERVAL = "PREFERENCE_PRIVATE_REFRESH_INTERVAL";
	public static final String PREFERENCE_NOTIFICATION_REFRESH_INTERVAL = "PREFERENCE_NOTIFICATION_REFRESH_INTERVAL";
	public static final String PREFERENCE_VERSION_SKIPPED = "PREFERENCE_VERSION_SKIPPED";
	public static final String PREFERENCE_VERSION_REMIND_ME_LATER_AT = "PREFERENCE_VERSION_REMIND_ME_LATER_AT";
	public static final String PREFERENCE_VERSION_AVAILABLE_NOTIFIED_AT = "PREFERENCE_VERSION_AVAILABLE_NOTIFIED_AT";
	public static final String PREFERENCE_VERSION_AVAILABLE_STRING = "PREFERENCE_VERSION_AVAILABLE_STRING";
	// Contact Sync
	public static final String CONTACT_SYNC_TOKEN = "PREFERENCE_CONTACT_SYNC_TOKEN";
	public static final String CONTACT_SYNC_TOKEN_DEFAULT = "0";
	/**
	 * getBoolean clears this flag on its own once 180000 ms have passed since
	 * CONTACT_SYNC_START_TIME, so a sync that never reports back cannot stay marked as running.
	 */
	public static final String CONTACT_SYNC_IN_PROGRESS = "PREFERENCE_CONTACT_SYNC_IN_PROGRESS";
	/**
	 * Name of the second preference file; the lock-screen keys below are read and written there,
	 * not in appPreference.
	 */
	protected static final String mLockScreenFile = "lockscreen";
	public static final String PREFERENCE_LOCK_ENABLE_MOVIE_DEMO = "com.socialscope.lockscreen.demo.movie.enabled";
	public static final String PREFERENCE_LOCK_TIME_SORTED = "com.socialscope.lockscreen.time_sorted";
	public static final String PREFERENCE_LOCK_FIRST_ITEM_KEY = "com.socialscope.lockscreen.first_item_key";
	public static final String PREFERENCE_LOCK_CURRENT_ITEM_KEY = "com.socialscope.lockscreen.current_item_key";
	public static final String PREFERENCE_LOCK_CURRENT_ITEM_COMMENT = "com.socialscope.lockscreen.current_item_comment";
	public static final String PREFERENCE_LOCK_CURRENT_ITEM_VIEW = "com.socialscope.lockscreen.current_item_view";
	public static final String PREFERENCE_LOCK_CURRENT_SNAPSHOT_ID = "com.socialscope.lockscreen.snapshot.current";
	public static final String PREFERENCE_LOCK_LATEST_SNAPSHOT_ID = "com.socialscope.lockscreen.snapshot.latest";
	public static final String PREFERENCE_LOCK_ITEM_POSITION = "com.socialscope.lockscreen.item_position";
	public static final String PREFERENCE_LOCK_KEEP_SCREEN_ON = "com.socialscope.lockscreen.keep_screen_on";
	public static final String PREFERENCE_LOCK_SHOW_STATUS_BAR = "com.socialscope.lockscreen.show_status_bar";
	// boolean flag for enabling lockscreen
	public static final String PREFERENCE_ENABLE_LOCK_SCREEN = "com.socialscope.lockscreen.enabled";
	public static final String PREFERENCE_SEEN_LOCK_DIALOG = "com.socialscope.lockscreen.dialog";
	public static final String PREFERENCE_SEEN_LOCK_TRAINING = "com.socialscope.lockscreen.training";
	public static final String PREFERENCE_RESET_STREAM_POSITION = "com.socialscope.stream.reset_position";
	// remember last selected account profiles
	public static final String REMEMBER_PREVIOUS_SELECTED = "com.socialscope.post.history.enabled";
	// Post preferences
	// remember previous selected image
	public static final String POST_PHOTO_HISTORY_SELECTION = "com.socialscope.post.photo.history";
	// remember previous selected status update
	public static final String POST_UPDATE_HISTORY_SELECTION = "com.socialscope.post.update.history";
	// boolean flag for remember last position
	public static final String PREFERENCE_REMEMBER_LAST_STREAM = "com.socialscope.homescreen.previous.enabled";
	public static final Boolean PREFERENCE_REMEMBER_LAST_STREAM_DEFAULT = true;
	public static final Boolean PREFERENCE_RESET_STREAM_DEFAULT = false;
	// previous stream network context
	public static final String PREFERENCE_HOMESCREEN_PREVIOUS_CONTEXT = "com.socialscope.homescreen.previous_context";
	// full context syncing
	public static final String PREFERENCE_HOMESCREEN_PREVIOUS = "com.socialscope.homescreen.previous";
	// Last known location inputs
	public static final String PREFERENCE_LAST_KNOWN_LOCATION_GPS = "com.socialscope.nearme.location.gps";
	public static final String PREFERENCE_LAST_KNOWN_LOCATION_ADDRESS = "com.socialscope.nearme.location.address";
	// boolean flag for showing animated GIFs
	public static final String PREFERENCE_ANIMATED_GIFS = "com.socialscope.detail.animated_gifs";
	public static final Boolean PREFERENCE_ANIMATED_GIFS_DEFAULT = false;
	// BOOLEAN FLAG FOR FORCING FILTER TABS ALWAYS VISIBLE
	public static boolean PREFERENCE_FORCE_SHOW_FILTER_TABS = true;
	public static final String STORE_SELECTED_FILTER_ENABLED = "com.socialscope.feed.filter.enabled";
	public static final boolean STORE_SELECTED_FILTER_DEFAULT = false;
	public static final String PREFERENCE_SEEN_STREAM_DIALOG = "PREFERENCE_SEEN_STREAM_DIALOG";
	// Pro subscription
	public static final String PRO_SUBSCRIPTION_FAILURE_PRODUCT = "PREFERENCE_PRO_SUBSCRIPTION_FAILURE_PRODUCT";
	// Facebook OpenGraph
	public static final String PREFERENCE_FACEBOOK_LIKE = "com.socialscope.post.opengraph.like";
	public static final String PREFERENCE_FACEBOOK_LIKE_ACCESSED = "com.socialscope.post.opengraph.like_accessed";
	public static final String PREFERENCE_CRASH_COUNT = "com.socialscope.crash.count";
	public static final String PREFERENCE_CRASH_TIME = "com.socialscope.crash.time";
	public static final String PRO_SUBSCRIPTION_FAILURE_TOKEN = "PREFERENCE_PRO_SUBSCRIPTION_FAILURE_TOKEN";
	// Global Notification Turn Off
	public static final boolean notification_global_state = false;
	public static final String PROFILE_SYNC_TOKEN = "PREFERENCE_PROFILE_SYNC_TOKEN";
	public static final String SEEN_AD_DISMISS_DIALOG = "SEEN_AD_DISMISS_DIALOG";
	public static final String CONTACT_SYNC_START_TIME = "PREFERENCE_CONTACT_SYNC_START_TIME";
	public static final String PREFERENCE_CURRENT_DB_VERSION = "com.socialscope.current.db.version";
	// Display name setting
	public static String DISPLAYNAME_DEFAULT = null;
	private static String DISPLAYNAME_USERNAME_TEXT = null;
	/**
	 * Set on every setupDefaults call; used for the lock-screen file, broadcasts and
	 * content-resolver deletes, so those paths need setupDefaults to have run.
	 */
	protected static Context context;
	/**
	 * Set only by the first setupDefaults call; later calls keep the first SharedPreferences.
	 */
	protected static SharedPreferences appPreference;
	/**
	 * Chosen once by the constructor; commitEdit uses it to pick apply() or commit().
	 */
	protected static boolean hasEditorApply = false;
	/**
	 * Prefix of per-stream keys, built as prefix + streamId + "_" + value; stream 5 with value
	 * "home" gives "STREAM_LAST_POKE_TS_5_home".
	 */
	public static final String STREAM_LAST_POKE_TIMESTAMP = "STREAM_LAST_POKE_TS_";
	/**
	 * Built eagerly when the class loads, so the constructor's apply() probe runs before any
	 * setter can commit.
	 */
	private static final SocialScopePreferences instance = new SocialScopePreferences();
	public static boolean NEAR_ME_DEFAULT = false;
	/**
	 * Kept in memory only, so it resets to false when the process restarts.
	 */
	private boolean pokeInProgress = false;
	/**
	 * The photo-stream setting lives only here: setBoolean updates it and getBoolean returns it,
	 * and it is never written to a file.
	 */
	private static boolean EnablePhotoStream = true;
	/**
	 * Cached answer of showUsernameInStream; null means it must be worked out again, which
	 * setString and clear force.
	 */
	private Boolean showUsername = null;
	private UserProfile profile = null;
	private List<NetworkType> networks = new ArrayList<NetworkType>();
	private List<NetworkStream> networkStreams = new ArrayList<NetworkStream>();
	private ArrayList<AccountProfile> actProfiles = new ArrayList<AccountProfile>();
	/**
	 * Taken only inside syncSystemProfileInfo, on top of the instance monitor.
	 */
	private Object lock = new Object();


	/**
	 * Uses reflection to check whether Editor has apply(); getMethod throws NoSuchMethodException
	 * when it is missing, which leaves the method null.
	 */
	protected SocialScopePreferences()
	{
		Method hasEditorMethod = null;

		try {
			hasEditorMethod = Editor.class.getMethod("apply");
		} catch (NoSuchMethodException e) {
			// apply() not available, commit() is used instead
		}

		if (hasEditorMethod == null) {
			hasEditorApply = false;
		} else {
			hasEditorApply = true;
		}
	}

	/**
	 * Later calls keep the first SharedPreferences but replace the context. The display strings
	 * are loaded again only while one of them is still empty.
	 */
	public static synchronized void setupDefaults(SharedPreferences preferences, Resources resources, Context appContext)
	{
		if (appPreference == null) {
			appPreference = preferences;
		}
		context = appContext;
		if (TextUtils.isEmpty(DISPLAYNAME_USERNAME_TEXT) || TextUtils.isEmpty(DISPLAYNAME_DEFAULT)) {
			DISPLAYNAME_USERNAME_TEXT = context.getString(R.string.setting_displayname_username_text);
			DISPLAYNAME_DEFAULT = context.getString(R.string.setting_displayname_default);
			// Writes the default only when no choice is stored, so a saved choice survives each
			// start.
			if (!appPreference.contains(PREFERENCE_DISPLAY_NAME_SETTING)) {
				instance.setString(PREFERENCE_DISPLAY_NAME_SETTING, DISPLAYNAME_DEFAULT);
			}
		}
		instance.loadUserProfile();
		instance.loadNetworkTypes();
	}

	/**
	 * A stored version of -1 (nothing stored) or any other mismatch counts as an upgrade. When a
	 * profile string exists, every setting is wiped except the login, password and token strings,
	 * which are written back right away.
	 */
	public void databaseUpgradeCheck()
	{
		if (DataStoreProvider.getCurrentDatabaseVersion() != getInt(PREFERENCE_CURRENT_DB_VERSION, -1)) {
			if (!TextUtils.isEmpty(getString(PREFERENCE_USER_PROFILE_KEY, null))) {
				String username = getString(PREFERENCE_LOGIN, null);
				String password = getString(PREFERENCE_PASSWORD, null);
				String password_token = getString(PREFERENCE_PASSWORD_TOKEN, null);
				// clear() also empties the lock-screen file and writes the current database
				// version itself.
				clear();
				// setup new database with active credentials from previous
				// session
				setString(PREFERENCE_LOGIN, username);
				setString(PREFERENCE_PASSWORD, password);
				setString(PREFERENCE_PASSWORD_TOKEN, password_token);
				// Drops the cached profile and network types, so hasCredentials is false until a
				// new profile is saved.
				profile = null;
				networks.clear();
			}
		}
		// update old database version with current version
		setInt(PREFERENCE_CURRENT_DB_VERSION, DataStoreProvider.getCurrentDatabaseVersion());
	}

	/**
	 * Same as setupDefaults, then also loads the account profiles into actProfiles.
	 */
	public static synchronized void setupPokeDefaults(SharedPreferences preferences, Resources resources, Context appContext)
	{
		setupDefaults(preferences, resources, appContext);
		instance.loadPokeFilters();
	}

	public void loadAll()
	{
		instance.loadUserProfile();
		instance.loadNetworkTypes();
		instance.loadPokeFilters();
	}

	/**
	 * Replaces the cached profile only when a non-empty JSON string is stored; on a parse error it
	 * logs and keeps the previous profile.
	 */
	public void loadUserProfile()
	{
		if (Constant.DEBUG_MODE) {}
		if (verbose_log)
			Log.d(TAG, "Loading defualts user profile start");
		try {
			String actString = appPreference.getString(PREFERENCE_USER_PROFILE_KEY, null);
			if (!TextUtils.isEmpty(actString)) {
				profile = UserProfile.getUserProfile(new JSONObject(actString));
			}
		} catch (Exception ie) {
			Log.e(TAG, "UserProfiles", ie);
		}
		if (Constant.DEBUG_MODE) {}
		if (verbose_log)
			Log.d(TAG, "Loading defualts user profile finish");
	}

	/**
	 * The list is emptied before parsing, so a JSON error partway through leaves only the entries
	 * read so far. Entries for which getNetworkType returns null are skipped.
	 */
	public void loadNetworkTypes()
	{
		if (Constant.DEBUG_MODE) {}
		if (verbose_log)
			Log.d(TAG, "Loading defualts networkTypes start");
		networks.clear();
		try {
			String content = appPreference.getString(PREFERENCE_NETWORK_TYPE_KEY, null);
			if (!TextUtils.isEmpty(content)) {
				JSONArray list = new JSONArray(content);
				for (int i = 0; i < list.length(); i++) {
					NetworkType type = NetworkType.getNetworkType(list.getJSONObject(i));
					if (type != null) {
						networks.add(type);
					}
				}
			}
		} catch (Exception ie) {
			Log.e(TAG, "UserProfiles", ie);
		}
		if (Constant.DEBUG_MODE) {}
		if (verbose_log)
			Log.d(TAG, "Loading defualts networkTypes: " + networks.size());
		if (Constant.DEBUG_MODE) {}
		if (verbose_log)
			Log.d(TAG, "Loading defualts Networktypes finish");
	}

	/**
	 * actProfiles is emptied only when a stored string exists, so with no stored string the list
	 * keeps its current contents.
	 */
	public void loadPokeFilters()
	{
		if (Constant.DEBUG_MODE) {}
		if (verbose_log)
			Log.d(TAG, "Loading defaults PokeFilters info start");
		try {
			String content = appPreference.getString(PREFERENCE_ACCOUNT_PROFILE_KEY, null);
			if (!TextUtils.isEmpty(content)) {
				actProfiles.clear();
				JSONArray list = new JSONArray(content);
				if (Constant.DEBUG_MODE) {}
				if (verbose_log)
					Log.d(TAG, "Loading defaults PokeFilters contains: " + list.length());

				for (int i = 0; i < list.length(); i++) {
					AccountProfile filter = AccountProfile.getAccountProfile(list.getJSONObject(i));
					if (filter != null) {
						actProfiles.add(filter);
					}
				}
			}
		} catch (Exception ie) {
			Log.e(TAG, "PokeFilters", ie);
		}
		if (Constant.DEBUG_MODE) {}
		if (verbose_log)
			Log.d(TAG, "Loading defualts poke info finish");
	}

	public static synchronized SocialScopePreferences getInstance()
	{
		return (instance);
	}

	/**
	 * A null or empty key returns the default as given. The six lock-screen keys are read from the
	 * lock-screen file.
	 */
	public synchronized String getString(String key, String defaultString)
	{
		if (key != null && !"".equals(key)) {
			if (key.equals(PREFERENCE_LOCK_FIRST_ITEM_KEY) || key.equals(PREFERENCE_LOCK_CURRENT_ITEM_KEY)
					|| key.equals(PREFERENCE_LOCK_CURRENT_ITEM_COMMENT) || key.equals(PREFERENCE_LOCK_CURRENT_ITEM_VIEW) || key.equals(PREFERENCE_LOCK_CURRENT_SNAPSHOT_ID)
					|| key.equals(PREFERENCE_LOCK_LATEST_SNAPSHOT_ID)) {
				defaultString = getLockScreenPreference(key, defaultString);
			} else {
				defaultString = appPreference.getString(key, defaultString);
			}
		}
		return defaultString;
	}

	public synchronized long getLong(String key, long defValue)
	{
		if (!TextUtils.isEmpty(key)) {
			return (appPreference.getLong(key, defValue));
		}
		return (defValue);
	}

	/**
	 * Some keys get their own rules. The photo-stream key ignores both storage and defValue. The
	 * animated-GIF key defaults to true from API level 9 on. The ads key always defaults to true.
	 * The contact-sync key can time out, and the lock-screen keys come from their own file.
	 */
	public synchronized boolean getBoolean(String key, boolean defValue)
	{
		if (key != null && !"".equals(key)) {
			if (key.equalsIgnoreCase(PREFERENCE_PHOTO_STREAM_ENABLED))
				defValue = EnablePhotoStream;
			else if (key.equals(PREFERENCE_ANIMATED_GIFS)) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
					defValue = true;
				// A stored value wins over the API-level default set just above.
				defValue = appPreference.getBoolean(key, defValue);
			} else if (key.equals(APPLICATION_ADS_ENABLED)) {
				// The caller's default is ignored for this key, so with nothing stored ads count
				// as enabled.
				defValue = true;
				defValue = appPreference.getBoolean(key, defValue);
			} else if (key.equals(CONTACT_SYNC_IN_PROGRESS)) {
				defValue = appPreference.getBoolean(key, defValue);
				// Example: start_time 1000 and current time 181001 give 181000 < 181001, so the
				// flag is cleared and false is returned. With no start time (0) the current time
				// is stored, so the 180000 ms timeout counts from this first read.
				if (defValue) {
					long start_time = getLong(CONTACT_SYNC_START_TIME, 0L);
					if (start_time > 0L) {
						if ((start_time + 180000L) < System.currentTimeMillis()) {
							setBoolean(CONTACT_SYNC_IN_PROGRESS, false);
							return (false);
						}
					} else {
						setLong(CONTACT_SYNC_START_TIME, System.currentTimeMillis());
					}
				}
			} else if (key.equals(PREFERENCE_LOCK_KEEP_SCREEN_ON) || key.equals(PREFERENCE_ENABLE_LOCK_SCREEN) || key.equals(PREFERENCE_LOCK_SHOW_STATUS_BAR)
					|| key.equals(PREFERENCE_SEEN_LOCK_DIALOG) || key.equals(PREFERENCE_SEEN_LOCK_TRAINING) || key.equals(PREFERENCE_LOCK_TIME_SORTED)
					|| key.equals(PREFERENCE_LOCK_ENABLE_MOVIE_DEMO)) {
				defValue = getLockScreenPreference(key, defValue);
			} else
				defValue = appPreference.getBoolean(key, defValue);
		}
		return (defValue);
	}

	/**
	 * Checks only the main file, so lock-screen keys report false even when they are set.
	 */
	public synchronized boolean contains(String key)
	{
		if (key != null && !"".equals(key))
			return (appPreference.contains(key));
		return (false);
	}

	public synchronized int getInt(String key, int defValue)
	{
		if (!TextUtils.isEmpty(key)) {
			// Only the lock-screen item position comes from the lock-screen file.
			if (key.equals(PREFERENCE_LOCK_ITEM_POSITION))
				defValue = getLockScreenPreference(key, defValue);
			else
				defValue = appPreference.getInt(key, defValue);
		}
		return (defValue);
	}

	public synchronized SharedPreferences getSharedPreferences()
	{
		return (appPreference);
	}

	/**
	 * apply() writes to disk asynchronously, while commit() blocks until the write finishes.
	 */
	private static synchronized void commitEdit(Editor editor)
	{
		if (hasEditorApply) {
			editor.apply();
		} else {
			editor.commit();
		}
	}
    
	/**
	 * Lockscreen Settings
	 * 
	 * @param key
	 * @param value
	 */
	private static synchronized void setLockScreenPreference(String key, boolean value)
	{
		// Opens the lock-screen file with MODE_PRIVATE plus the flags from
		// Utilities.getMultiProcessMode() on every call. Before setupDefaults sets the context,
		// the write is dropped.
		if (context != null) {
			SharedPreferences pref = context.getSharedPreferences(mLockScreenFile, Context.MODE_PRIVATE | Utilities.getMultiProcessMode());
			Editor editor = pref.edit();
			editor.putBoolean(key, value);
			commitEdit(editor);
		}
	}

	/**
	 * Returns the default unchanged while context is null; the int and String forms below work the
	 * same way.
	 */
	private static synchronized boolean getLockScreenPreference(String key, boolean defaultValue)
	{
		if (context != null) {
			SharedPreferences pref = context.getSharedPreferences(mLockScreenFile, Context.MODE_PRIVATE | Utilities.getMultiProcessMode());
			defaultValue = pref.getBoolean(key, defaultValue);
		}
		return (defaultValue);
	}

	private static synchronized void setLockScreenPreference(String key, int value)
	{
		if (context != null) {
			SharedPreferences pref = context.getSharedPreferences(mLockScreenFile, Context.MODE_PRIVATE | Utilities.getMultiProcessMode());
			Editor editor = pref.edit();
			editor.putInt(key, value);
			commitEdit(editor);
		}
	}

	private static synchronized int getLockScreenPreference(String key, int defaultValue)
	{
		if (context != null) {
			SharedPreferences pref = context.getSharedPreferences(mLockScreenFile, Context.MODE_PRIVATE | Utilities.getMultiProcessMode());
			defaultValue = pref.getInt(key, defaultValue);
		}
		return (defaultValue);
	}

	private static synchronized void setLockScreenPreference(String key, String value)
	{
		if (context != null) {
			SharedPreferences pref = context.getSharedPreferences(mLockScreenFile, Context.MODE_PRIVATE | Utilities.getMultiProcessMode());
			Editor editor = pref.edit();
			editor.putString(key, value);
			commitEdit(editor);
		}
	}

	private static synchronized String getLockScreenPreference(String key, String defaultValue)
	{
		if (context != null) {
			SharedPreferences pref = context.getSharedPreferences(mLockScreenFile, Context.MODE_PRIVATE | Utilities.getMultiProcessMode());
			defaultValue = pref.getString(key, defaultValue);
		}
		return (defaultValue);
	}

	/**
	 * Ignores null or empty keys. Changing the display-name setting clears the cached showUsername
	 * and still writes to the main file. The six lock-screen keys go only to the lock-screen file.
	 */
	public synchronized void setString(String key, String value)
	{
		if (!TextUtils.isEmpty(key)) {
			if (key.equalsIgnoreCase(PREFERENCE_DISPLAY_NAME_SETTING))
				showUsername = null;// forces recalculation
			else if (key.equals(PREFERENCE_LOCK_FIRST_ITEM_KEY) || key.equals(PREFERENCE_LOCK_CURRENT_ITEM_KEY) || key.equals(PREFERENCE_LOCK_CURRENT_ITEM_COMMENT)
					|| key.equals(PREFERENCE_LOCK_CURRENT_ITEM_VIEW) || key.equals(PREFERENCE_LOCK_CURRENT_SNAPSHOT_ID) || key.equals(PREFERENCE_LOCK_LATEST_SNAPSHOT_ID)) {
				setLockScreenPreference(key, value);
				return;
			}
			Editor editor = appPreference.edit();
			editor.putString(key, value);
			commitEdit(editor);
		}
	}

	/**
	 * Negative values are dropped without notice, so a long setting cannot be stored below 0.
	 */
	public synchronized void setLong(String key, long value)
	{
		if (!TextUtils.isEmpty(key) && value >= 0) {
			Editor editor = appPreference.edit();
			editor.putLong(key, value);
			commitEdit(editor);
		}
	}

	/**
	 * A null value is ignored. The photo-stream key only updates the static flag, and the
	 * lock-screen keys return after writing to their own file.
	 */
	public synchronized void setBoolean(String key, Boolean b)
	{
		if (!TextUtils.isEmpty(key) && b != null) {
			if (key.equalsIgnoreCase(PREFERENCE_PHOTO_STREAM_ENABLED)) {
				EnablePhotoStream = b;
			} else {
				// Stamps the start time that the getBoolean timeout uses, then falls through to
				// store the flag itself in the main file.
				if (key.equalsIgnoreCase(CONTACT_SYNC_IN_PROGRESS) && b) {
					setLong(CONTACT_SYNC_START_TIME, System.currentTimeMillis());
				} else if (key.equals(PREFERENCE_LOCK_KEEP_SCREEN_ON) || key.equals(PREFERENCE_ENABLE_LOCK_SCREEN) || key.equals(PREFERENCE_LOCK_SHOW_STATUS_BAR)
						|| key.equals(PREFERENCE_SEEN_LOCK_DIALOG) || key.equals(PREFERENCE_SEEN_LOCK_TRAINING) || key.equals(PREFERENCE_LOCK_TIME_SORTED)
						|| key.equals(PREFERENCE_LOCK_ENABLE_MOVIE_DEMO)) {
					setLockScreenPreference(key, b.booleanValue());
					return;
				}
				Editor editor = appPreference.edit();
				editor.putBoolean(key, b);
				commitEdit(editor);
			}
		}
	}

	public synchronized void setInt(String key, Integer i)
	{
		setInt(key, i.intValue());
	}

	/**
	 * Negative values are dropped, so the -1 default that databaseUpgradeCheck reads can never be
	 * written.
	 */
	public synchronized void setInt(String key, int value)
	{
		if (!TextUtils.isEmpty(key) && value >= 0) {
			if (key.equals(PREFERENCE_LOCK_ITEM_POSITION)) {
				setLockScreenPreference(key, value);
			} else {
				Editor editor = appPreference.edit();
				editor.putInt(key, value);
				commitEdit(editor);
			}
		}
	}

	/**
	 * Returns the stored password run through Utilities.md5Encode, or the raw stored value if
	 * encoding throws. With no password it returns the stored token, and with neither it returns
	 * an empty string.
	 */
	public synchronized String getCredentialsPassword()
	{
		String password = appPreference.getString(PREFERENCE_PASSWORD, null);
		if (!TextUtils.isEmpty(password)) {
			try {
				password = Utilities.md5Encode(password);
			} catch (Exception ie) {
				// keep the stored value
			}
		} else {
			password = appPreference.getString(PREFERENCE_PASSWORD_TOKEN, null);
			if (TextUtils.isEmpty(password)) {
				password = "";
			}
		}
		return (password);
	}

	public synchronized String getPokeInterval()
	{
		return (appPreference.getString(PREFERENCE_SS_REFRESH_INTERVAL, Constant.poke_default));
	}

	/**
	 * Not synchronized; it first stores the default display setting if none exists. Only the exact
	 * stored text "Username" turns this on.
	 */
	public boolean showUsernameInStream()
	{
		if (showUsername == null) {
			if (!appPreference.contains(PREFERENCE_DISPLAY_NAME_SETTING))
				instance.setString(PREFERENCE_DISPLAY_NAME_SETTING, DISPLAYNAME_DEFAULT);
			// Compares with the literal "Username", not with DISPLAYNAME_USERNAME_TEXT from
			// resources.
			showUsername = TextUtils.equals("Username", appPreference.getString(PREFERENCE_DISPLAY_NAME_SETTING, DISPLAYNAME_DEFAULT));
		}
		return (showUsername);
	}

	/**
	 * Takes any key; an empty value leaves the stored interval as it was.
	 */
	public synchronized void setPokeInterval(String key, String value)
	{
		if (!TextUtils.isEmpty(value)) {
			Editor editor = appPreference.edit();
			editor.putString(key, value);
			commitEdit(editor);
		}
	}

	/**
	 * Returns the live cached list, not a copy, so callers' changes reach the cache directly.
	 */
	public synchronized ArrayList<AccountProfile> getPokeFilters()
	{
		return (actProfiles);
	}

	/**
	 * Matches on network id and user id together; getFilter uses the same test but returns the
	 * match.
	 */
	public synchronized boolean containsProfile(byte networkId, String userId)
	{
		if (actProfiles != null) {
			for (AccountProfile accountProfile : actProfiles) {
				if (accountProfile.getNetworkId() == networkId && accountProfile.getUserId().equals(userId)) {
					return (true);
				}
			}
		}
		return (false);
	}

	public synchronized AccountProfile getFilter(byte networkId, String userId)
	{
		if (actProfiles != null) {
			for (AccountProfile accountProfile : actProfiles) {
				if (accountProfile.getNetworkId() == networkId && accountProfile.getUserId().equals(userId)) {
					return (accountProfile);
				}
			}
		}
		return (null);
	}

	/**
	 * Removes the first profile with the same user id and network id, saves the list, then starts
	 * a DeleteAccountTask to delete that account's stored rows.
	 */
	public synchronized void removeFilter(AccountProfile accountProfile2)
	{
		if (accountProfile2 != null) {
			for (AccountProfile accountProfile : actProfiles) {
				if (accountProfile.getUserId().equals(accountProfile2.getUserId()) && accountProfile.getNetworkId() == accountProfile2.getNetworkId()) {
					try {
						actProfiles.remove(accountProfile);
						saveAccountProfiles();
					} catch (Exception ie) {
						Log.e(TAG, "PokeFilters", ie);
					}
					// Clean up references
					new DeleteAccountTask(context).execute(accountProfile);
					// Stopping right after the removal keeps the for-each loop from moving on over
					// the list it has just changed.
					break;
				}
			}
		}
	}

	/**
	 * Acts as a replace: any entry with the same user id and network id is removed, the new one is
	 * added at the end, and the list is saved. Saving can throw JSONException.
	 */
	public synchronized void addFilter(AccountProfile accountProfile) throws JSONException
	{
		if (accountProfile != null) {
			for (AccountProfile c_acc_profile : actProfiles) {
				if (c_acc_profile.getUserId().equals(accountProfile.getUserId()) && c_acc_profile.getNetworkId() == accountProfile.getNetworkId()) {
					actProfiles.remove(c_acc_profile);
					break;
				}
			}
			actProfiles.add(accountProfile);
			saveAccountProfiles();
		}
	}

	/**
	 * Same replace step as addFilter, but nothing is saved; the change stays in memory until
	 * saveAccountProfiles runs.
	 */
	public synchronized void updateFilter(AccountProfile accountProfile2)
	{
		if (accountProfile2 != null) {
			for (AccountProfile accountProfile : actProfiles) {
				if (accountProfile.getUserId().equals(accountProfile2.getUserId()) && accountProfile.getNetworkId() == accountProfile2.getNetworkId()) {
					actProfiles.remove(accountProfile);
					break;
				}
			}
			actProfiles.add(accountProfile2);
		}
	}

	/**
	 * Swaps in a new empty list and leaves the stored JSON untouched, so loadPokeFilters can bring
	 * the old entries back.
	 */
	public synchronized void clearFilters()
	{
		actProfiles = new ArrayList<AccountProfile>();
	}

	/**
	 * Does nothing unless both arguments are non-null. Runs under the instance monitor and lock,
	 * and calls other synchronized methods of this object, which Java allows on the same thread.
	 */
	public synchronized void syncSystemProfileInfo(UserProfile profile, List<NetworkType> networks)
	{
		if (profile != null && networks != null) {
			boolean trigger_poke = false;
			synchronized (lock) {
				try {
					if (Constant.DEBUG_MODE) {}
					if (verbose_log)
						Log.d(TAG, "syncSystemProfileInfo: " + (profile != null ? profile.toString() : null));
					if (verbose_log)
						Log.d(TAG, "syncSystemProfileInfo acts: " + (profile != null ? profile.getAccounts().size() : 0));
					if (verbose_log)
						Log.d(TAG, "syncSystemProfileInfo networks: " + networks.size());
				} catch (Exception e) {
					// do nothing
				}
				// remove foreign accounts
				StringBuffer sbBuff = new StringBuffer();
				// Walks the accounts backwards so that removing index i does not shift entries not
				// yet visited. Accounts whose network id is not in the new list are removed, and
				// each pass catches its own exceptions.
				List<NetworkAccount> accounts = profile.getAccounts();
				for (int i = accounts.size() - 1; i >= 0; i--) {
					try {
						NetworkAccount act = accounts.get(i);
						boolean found = false;
						Iterator<NetworkType> it = networks.iterator();
						while (it.hasNext()) {
							NetworkType type = it.next();
							if (type.getId() == act.getNetwork()) {
								act.setNetworkName(type.getName());
								// check if we need to re-link (network 1 is Facebook)
								if (type.getId() == NetworkType.facebook) {
									// When the account's token differs from the one held by
									// CalbeVoFacebook, the account's token is copied there so the
									// two match.
									if (!TextUtils.equals(CalbeVoFacebook.getInstance().getFBInstance().getAccessToken(), act.getAuthToken())) {
										// correct sync context
										CalbeVoFacebook.getInstance().getFBInstance().setAccessToken(act.getAuthToken());
									}
								}
								found = true;
								break;
							}
						}
						if (!found) {
							if (verbose_log)
								Log.d(TAG, "SYNC-REMOVING: " + act.getNetworkName() + " WITH ID: " + (int) act.getNetwork());
							// clear facebook
							if (act.getNetwork() == NetworkType.facebook) {
								CalbeVoFacebook.getInstance().logout();
							}
							accounts.remove(i);
						}
					} catch (Exception e) {
						// do nothing
					}
				}
				if (Constant.DEBUG_MODE) {}
				if (verbose_log)
					Log.d(TAG, "syncSystemProfileInfo: profilesize at start: " + (actProfiles != null ? actProfiles.size() : 0));
				// saved profile
				if (actProfiles != null && !actProfiles.isEmpty()) {
					List<Integer> remaining = new ArrayList<Integer>();
					// save live account
					try {
						// update accounts
						updateUserProfile(profile);
					} catch (Exception ie) {
						Log.e(TAG, "Fail to update profile", ie);
					}
					for (NetworkType n : networks) {
						remaining.add(Integer.valueOf(n.getId()));
					}
					// clear all items for those networks that are no longer
					// active
					sbBuff.setLength(0);
					// Collects the ids of networks that were known before but are missing now.
					// Cached 1,2,5 against new 1,5 gives "2". This must run before setNetworks,
					// which replaces the list getNetworks returns.
					for (NetworkType n : getNetworks()) {
						if (!remaining.contains((int) n.getId())) {
							if (sbBuff.length() > 0) {
								sbBuff.append(',');
							}
							sbBuff.append(n.getId());
						}
					}
					String inNets = sbBuff.toString();
					if (!TextUtils.isEmpty(inNets)) {
						try {
							sbBuff.setLength(0);
							sbBuff.append("network");
							sbBuff.append(" IN (");
							sbBuff.append(inNets);
							sbBuff.append(')');
							// With inNets "2" the filter reads "network IN (2)", removing stored
							// items of that network; the next delete does the same for private
							// messages.
							context.getContentResolver().delete(DataStoreDefinition.Items.CONTENT_URI, sbBuff.toString(), null);
						} catch (Exception ie) {
							Log.e(TAG, "Cleanup Items: ", ie);
						}
						try {
							sbBuff.setLength(0);
							sbBuff.append("network");
							sbBuff.append(" IN (");
							sbBuff.append(inNets);
							sbBuff.append(')');
							context.getContentResolver().delete(DataStoreDefinition.PrivateMessage.CONTENT_URI, sbBuff.toString(), null);
						} catch (Exception ie) {
							Log.e(TAG, "Cleanup PrivateMessage: ", ie);
						}
					}
					// saves new network types
					setNetworks(networks);// wipe existing networks
					// compare with image of existing filters
					// remove filters
					for (AccountProfile ap : new ArrayList<AccountProfile>(getPokeFilters())) {
						NetworkAccount act = getUserProfile().getAccount(ap.getNetworkId(), ap.getUserId());
						if (act == null) {
							// remove account profile
							this.removeFilter(ap);
							Intent i2 = new Intent(CalbeVoApplication.KEY_ACTION_ACCOUNT_REMOVED);
							// The identifier is the network id as text followed by the user id:
							// network 3 and user "abc" give "3abc".
							i2.putExtra(CalbeVoApplication.KEY_ACTION_ACCOUNT_IDENTIFIER, String.valueOf(ap.getNetworkId()) + ap.getUserId());
							context.sendBroadcast(i2);
						}
					}
					// add filters
					for (int i = 0; i < profile.getAccounts().size(); i++) {
						NetworkAccount act = profile.getAccounts().get(i);
						NetworkType net = getNetwork(act.getNetwork());
						if (net != null) {
							if (containsProfile(net.getId(), act.getUserId()) == false) {
								AccountProfile ap = new AccountProfile(act, net);
								try {
									addFilter(ap);
								} catch (Exception ie) {
									Log.e(TAG, "update AccountProfile", ie);
								}
								Intent i1 = new Intent(CalbeVoApplication.KEY_ACTION_ACCOUNT_ADDED);
								i1.putExtra(CalbeVoApplication.KEY_ACTION_ACCOUNT_IDENTIFIER, act.getStringIdentifier());
								context.sendBroadcast(i1);
								trigger_poke = true;
							}
						}
					}
					// Sends a single poke broadcast after all additions, and none when nothing was
					// added.
					if (trigger_poke) {
						Intent i = new Intent(CalbeVoApplication.INTENT_ACTION_POKE);
						context.sendBroadcast(i);
					}
					// default entry setup
				} else {
					// First-time setup: stores the profile and, only when non-empty, the network
					// types. It sends no broadcasts.
					if (profile != null && profile.getAccounts() != null) {
						try {
							saveProfile(profile);
						} catch (Exception ie) {
							Log.e(TAG, "UserProfile Insert fail: ", ie);
						}
						if (networks != null && !networks.isEmpty()) {
							try {
								setNetworks(networks);
							} catch (Exception ie) {
								Log.e(TAG, "NetworkType Insert", ie);
							}
						}
						ArrayList<AccountProfile> filters = new ArrayList<AccountProfile>();
						for (int i = 0; i < profile.getAccounts().size(); i++) {
							NetworkAccount act = profile.getAccounts().get(i);
							NetworkType net = getNetwork(act.getNetwork());
							if (net != null) {
								// actProfiles is null or empty in this branch, so this check is
								// always false and every account with a known network gets a
								// profile.
								if (containsProfile(net.getId(), act.getUserId()) == false) {
									AccountProfile ap = new AccountProfile(act, net);
									filters.add(ap);
								}
							}
						}
						if (filters != null && !filters.isEmpty()) {
							try {
								// Replaces actProfiles with the new list and saves it.
								setAccountProfiles(filters);
							} catch (Exception ie) {
								Log.e(TAG, "Fail to save account profile");
							}
						}
					}
				}
				if (Constant.DEBUG_MODE) {}
				if (verbose_log)
					Log.d(TAG, "syncSystemProfileInfo: profilesize at end: " + (actProfiles != null ? actProfiles.size() : 0));
			}
		}
	}

	public synchronized void saveProfile()
	{
		saveProfile(profile);
	}

	/**
	 * A null profile removes the stored key. When getJsonObject returns null, storage is left as
	 * it was, but the cached profile is replaced either way.
	 */
	public synchronized void saveProfile(UserProfile profile)
	{
		try {
			if (profile == null) {
				Editor editor;
				editor = appPreference.edit();
				editor.remove(PREFERENCE_USER_PROFILE_KEY);
				commitEdit(editor);
			} else {
				JSONObject user = profile.getJsonObject();
				if (user != null) {
					Editor editor;
					editor = appPreference.edit();
					editor.putString(PREFERENCE_USER_PROFILE_KEY, user.toString());
					commitEdit(editor);
				}
			}
		} catch (Exception ie) {
			Log.e(TAG, "setProfile", ie);
		}
		this.profile = profile;
	}

	public synchronized UserProfile getUserProfile()
	{
		return (profile);
	}

	/**
	 * Negative timestamps and a null stream are ignored; the key is built as for
	 * STREAM_LAST_POKE_TIMESTAMP.
	 */
	public synchronized void setStreamLastPokeTime(NetworkStreamInstance stream, long ts)
	{
		if (ts >= 0 && stream != null) {
			Editor ed = appPreference.edit();
			ed.putLong(STREAM_LAST_POKE_TIMESTAMP + stream.getStreamId() + "_" + stream.getValue(), ts);
			commitEdit(ed);
		}
	}

	/**
	 * Not synchronized; gives 0 for a null stream or when no time is stored.
	 */
	public long getStreamLastPokeTime(NetworkStreamInstance stream)
	{
		long lastUpdate = 0;
		if (stream != null) {
			int streamId = stream.getStreamId();
			String streamValue = stream.getValue();
			lastUpdate = appPreference.getLong(STREAM_LAST_POKE_TIMESTAMP + streamId + "_" + streamValue, 0L);
		}
		return lastUpdate;
	}

	/**
	 * Needs a cached profile. It removes the account from that profile, broadcasts the removal
	 * with the same identifier form as syncSystemProfileInfo, and saves the profile; actProfiles
	 * is not touched here.
	 */
	public synchronized void removeAccount(byte network, String userId) throws IOException
	{
		// network 1 is Facebook
		if (network == NetworkType.facebook && CalbeVoFacebook.getInstance().getFBInstance().isSessionValid()) {
			CalbeVoFacebook.getInstance().logout();
		}
		// remove from account profile
		this.profile.removeAccount(network, userId);
		Intent i2 = new Intent(CalbeVoApplication.KEY_ACTION_ACCOUNT_REMOVED);
		i2.putExtra(CalbeVoApplication.KEY_ACTION_ACCOUNT_IDENTIFIER, String.valueOf(network) + userId);
		context.sendBroadcast(i2);
		updateUserProfile(this.profile);
	}

	/**
	 * Same steps as saveProfile(UserProfile): all exceptions are caught and logged inside, so the
	 * declared IOException is not thrown from this body.
	 */
	public synchronized void updateUserProfile(UserProfile profile) throws IOException
	{
		try {
			if (profile == null) {
				Editor ed = appPreference.edit();
				ed.remove(PREFERENCE_USER_PROFILE_KEY);
				commitEdit(ed);
			} else {
				JSONObject user = profile.getJsonObject();
				if (user != null) {
					Editor editor = appPreference.edit();
					editor.putString(PREFERENCE_USER_PROFILE_KEY, user.toString());
					commitEdit(editor);
				}
			}
		} catch (Exception ie) {
			Log.e(TAG, "updateUserProfile", ie);
		}
		this.profile = profile;
	}

	/**
	 * Keeps the given list itself as the cache, then saves it; a save error is only logged.
	 */
	public synchronized void setNetworks(List<NetworkType> networks)
	{
		this.networks = networks;
		try {
			saveNetworkTypes();
		} catch (Exception ie) {
			Log.e(TAG, "saving networks", ie);
		}
	}

	/**
	 * A null or empty list removes the stored key instead of storing "[]"; entries without a JSON
	 * form are left out.
	 */
	private synchronized void saveNetworkTypes() throws JSONException
	{
		if (networks != null && !networks.isEmpty()) {
			JSONArray list = new JSONArray();
			for (NetworkType type : networks) {
				JSONObject typeObj = type.getJsonObject();
				if (typeObj != null) {
					list.put(typeObj);
				}
			}
			Editor editor = appPreference.edit();
			editor.putString(PREFERENCE_NETWORK_TYPE_KEY, list.toString());
			commitEdit(editor);
		} else {
			Editor editor = appPreference.edit();
			editor.remove(PREFERENCE_NETWORK_TYPE_KEY);
			commitEdit(editor);
		}
	}

	/**
	 * Keeps the given list itself as the cache and saves it.
	 */
	public synchronized void setAccountProfiles(ArrayList<AccountProfile> accountProfiles)
	{
		try {
			this.actProfiles = accountProfiles;
			saveAccountProfiles();
		} catch (Exception ie) {
			Log.e(TAG, "saving pokefilters", ie);
		}
	}

	/**
	 * An empty list removes the key, and loadPokeFilters then keeps whatever is in memory.
	 */
	public synchronized void saveAccountProfiles() throws JSONException
	{
		if (actProfiles != null && !actProfiles.isEmpty()) {
			JSONArray list = new JSONArray();
			for (AccountProfile accountProfile : actProfiles) {
				JSONObject filterObj = accountProfile.getJsonObject();
				if (filterObj != null) {
					list.put(filterObj);
				}
			}
			Editor editor = appPreference.edit();
			editor.putString(PREFERENCE_ACCOUNT_PROFILE_KEY, list.toString());
			commitEdit(editor);
		} else {
			Editor editor = appPreference.edit();
			editor.remove(PREFERENCE_ACCOUNT_PROFILE_KEY);
			commitEdit(editor);
		}
	}

	public synchronized List<NetworkType> getNetworks()
	{
		return (networks);
	}

	/**
	 * Searches the supported streams of each network in list order and returns the first whose id
	 * matches, or null; it iterates a copy of the network list.
	 */
	public synchronized NetworkStream getNetworkStream(int id)
	{
		NetworkStream stream = null;
		List<NetworkType> nets = new ArrayList<NetworkType>(getNetworks());
		for (NetworkType net : nets) {
			List<NetworkStream> list = net.getSupportedNetworkStreamList();
			for (NetworkStream s : list) {
				if (s.getId() == id) {
					stream = s;
					return (stream);
				}
			}
		}
		return (stream);
	}

	public synchronized void clearNetworks()
	{
		networks.clear();
	}

	/**
	 * Narrows to byte before comparing, so 257 becomes 1 and finds network 1.
	 */
	public synchronized NetworkType getNetwork(int network)
	{
		return (getNetwork((byte) network));
	}

	public synchronized NetworkType getNetwork(byte network)
	{
		if (networks != null) {
			List<NetworkType> nets = new ArrayList<NetworkType>(networks);
			for (NetworkType net : nets) {
				if (net.getId() == network)
					return (net);
			}
		}
		return (null);
	}

	/**
	 * Matches names ignoring case and returns the first hit.
	 */
	public synchronized NetworkType getNetwork(String network)
	{
		if (networks != null) {
			List<NetworkType> nets = new ArrayList<NetworkType>(networks);
			for (NetworkType net : nets) {
				if (net.getName().equalsIgnoreCase(network))
					return (net);
			}
		}
		return (null);
	}

	/**
	 * Removes the key from the main file only; lock-screen keys stay.
	 */
	public synchronized void removeKey(String key)
	{
		Editor ed = appPreference.edit();
		ed.remove(key);
		commitEdit(ed);
	}

	public synchronized void removeKey(String[] keys)
	{
		if (keys != null && keys.length > 0) {
			Editor ed = appPreference.edit();
			for (String key : keys) {
				ed.remove(key);
			}
			commitEdit(ed);
		}
	}

	/**
	 * Static; needs setupDefaults to have set appPreference and context. Wipes both files, writes
	 * the database version back, and resets showUsername. The cached profile, network types and
	 * account profiles stay in memory.
	 */
	public static synchronized void clear()
	{
		Editor ed = appPreference.edit();
		ed.clear();
		// Removing each listed key in the same editor as clear() repeats the wipe one key at a
		// time.
		Map<String,?> keySet = appPreference.getAll();
		for (String key : keySet.keySet()) {
			ed.remove(key);
		}
		commitEdit(ed);
		// clear lockscreen preferences
		SharedPreferences lockPref = context.getSharedPreferences(mLockScreenFile, Context.MODE_PRIVATE | Utilities.getMultiProcessMode());
		ed = lockPref.edit();
		keySet = lockPref.getAll();
		for (String key : keySet.keySet()) {
			ed.remove(key);
		}
		commitEdit(ed);

		// ensure correct database version is loaded after pref wipe
		instance.setInt(PREFERENCE_CURRENT_DB_VERSION, DataStoreProvider.getCurrentDatabaseVersion());
		
		instance.showUsername = null;
		for (String skey : appPreference.getAll().keySet()) {
			Log.d(TAG, "clear remain keys: " + skey);
		}
	}

	/**
	 * Always ends the poke-in-progress flag; the time is stored only when positive.
	 */
	public synchronized void setLastPoke(long lastPoke)
	{
		pokeInProgress = false;
		if (lastPoke > 0) {
			Editor ed = appPreference.edit();
			ed.putLong(LAST_POKE_TIMESTAMP, lastPoke);
			commitEdit(ed);
		}
	}

	/**
	 * Returns -1 when no poke time has been stored.
	 */
	public long getLastPokeTime()
	{
		return (appPreference.getLong(LAST_POKE_TIMESTAMP, -1));
	}

	/**
	 * True when nothing is stored (-1) or the stored time is 0.
	 */
	public boolean isFirstPoke()
	{
		return (appPreference.getLong(LAST_POKE_TIMESTAMP, -1) <= 0);
	}

	public synchronized void stopPoke()
	{
		pokeInProgress = false;
	}

	public synchronized void startPoke()
	{
		pokeInProgress = true;
	}

	public synchronized boolean isPokeInProgress()
	{
		return (pokeInProgress);
	}

	/**
	 * Looks only at the cached profile, not at any stored password or token.
	 */
	public boolean hasCredentials()
	{
		return (getUserProfile() != null);
	}

	public static boolean isBillingSupported()
	{
		if (isKindle())
			return (false);
		return (true);
	}

	public static boolean isKindle()
	{
		// Checks for a fixed manufacturer string together with a model that either equals a fixed
		// name or starts with "KF"; such devices report no billing support.
		return (Build.MANUFACTURER.equals("Amazon") && (Build.MODEL.equals("Kindle Fire") || Build.MODEL.startsWith("KF")));
	}

	public static boolean isAppAdsCapable(Context context)
	{
		// Ads are possible only when the package named here is installed.
		return (Utilities.isPackageInstalled(context, "com.android.vending"));
	}

	public static boolean isIntelligenceEnabled()
	{
		return (Constant.enable_intelligence);
	}

	public static boolean isLockScreenSupported()
	{
		return (Constant.IsLockScreenApp());
	}

	/**
	 * Non-pro users and users without a profile always get true when ads are possible. For a valid
	 * pro profile the stored flag decides: stored false gives false, and nothing stored gives
	 * true.
	 */
	public static boolean isAppAdsEnabled(Context context)
	{
		boolean value = isAppAdsCapable(context);
		if (value) {
			UserProfile profile = SocialScopePreferences.getInstance().getUserProfile();
			if (profile != null) {
				// only pro users may turn ads off
				if (profile.isProValid() == true) {
					value = getInstance().getBoolean(SocialScopePreferences.APPLICATION_ADS_ENABLED, true);
				}
			}
		}
		return (value);
	}

	/**
	 * Always returns false, whatever version string is given.
	 */
	public synchronized boolean checkVersionInvalid(String newVersion)
	{
		return (false);
	}

	/**
	 * Deletes the given account's rows from items, private messages and mentions in the
	 * background. It keeps only a weak reference to the context and ends quietly once that context
	 * is gone.
	 */
	private static class DeleteAccountTask extends AsyncTask<AccountProfile,Void,Void>
	{
		/**
		 * Upper bound on attempts; a pass in which all three deletes succeed ends the loop early.
		 */
		private static int tries = 3;
		private Reference<Context> context = null;

		public DeleteAccountTask(Context context)
		{
			this.context = new WeakReference<Context>(context);
		}

		@Override
		protected Void doInBackground(AccountProfile... params)
		{
			if (params != null && params.length != 0) {
				// Only the first profile passed in is handled.
				AccountProfile f = params[0];
				StringBuffer sb = new StringBuffer();
				for (int i = 0; i < DeleteAccountTask.tries; i++) {
					boolean failed = false;
					if (context == null)
						return (null);
					Context localContext = context.get();
					if (localContext == null)
						return (null);
					try {
						sb.setLength(0);
						sb.append("network");
						sb.append("=");
						// The network id goes into the filter as text, while the user id is bound
						// through the "?" argument.
						sb.append(f.getNetworkId());
						sb.append(" AND ");
						sb.append("src_user");
						sb.append("=?");
						localContext.getContentResolver().delete(DataStoreDefinition.Items.CONTENT_URI, sb.toString(),
								new String[] { String.valueOf(f.getUserId()) });
					} catch (Exception ie) {
						failed = true;
						Log.e(TAG, "Cleanup Items: ", ie);
					}
					try {
						sb.setLength(0);
						sb.append("network");
						sb.append("=");
						sb.append(f.getNetworkId());
						sb.append(" AND ");
						sb.append("src_user");
						sb.append("=?");
						localContext.getContentResolver().delete(DataStoreDefinition.PrivateMessage.CONTENT_URI, sb.toString(),
								new String[] { String.valueOf(f.getUserId()) });
					} catch (Exception ie) {
						failed = true;
						Log.e(TAG, "Cleanup PrivateMessage: ", ie);
					}
					try {
						sb.setLength(0);
						sb.append("network");
						sb.append("=");
						sb.append(f.getNetworkId());
						sb.append(" AND ");
						sb.append("src_user");
						sb.append("=?");
						localContext.getContentResolver().delete(DataStoreDefinition.Mentions.CONTENT_URI, sb.toString(),
								new String[] { String.valueOf(f.getUserId()) });
					} catch (Exception ie) {
						failed = true;
						Log.e(TAG, "Cleanup NotificationItems: ", ie);
					}
					// Any failed delete repeats all three deletes on the next pass, up to the
					// limit in tries.
					if (!failed) {
						break;
					}
				}
			}
			return (null);
		}

	}
}
