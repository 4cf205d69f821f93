package com.calbevo.lib;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.Process;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.calbevo.lib.activity.LoginOptionsActivity;
import com.calbevo.lib.activity.TabViewInterface;
import com.calbevo.lib.activity.async.SyncProfileTask;
import com.calbevo.lib.image.urlimage.UrlImageDiskCache;
import com.calbevo.lib.receiver.LockScreenReceiver;
import com.calbevo.lib.services.PokeService;
import com.calbevo.lib.util.SSNotificationManager;
import com.calbevo.lib.util.SocialScopePreferences;
import com.calbevo.lib.util.Utilities;
import com.calbevo.lib.vo.user.UserProfile;
import com.calbevo.lib.web.ConnectionManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The application object. It sets up the preferences and Constant's run-time values, holds the
 * connection with the saved credentials, and is the bridge between the screens and PokeService:
 * it binds the service, turns the app's broadcasts into messages to it, and turns its messages
 * into the app's broadcasts.
 */
public class CalbeVoApplication extends Application {
	private static final String TAG = CalbeVoApplication.class.getSimpleName();

	/*************************
	 * Broadcast actions
	 *************************/

	public static final String INTENT_ACTION_LOGGED_IN = "com.calbevo.lib.app.LOGGED_IN";
	public static final String INTENT_ACTION_LOGGED_OUT = "com.calbevo.lib.app.LOGGED_OUT";
	public static final String INTENT_ACTION_FB_LOGGED_IN = "com.calbevo.lib.app.FB_LOGGED_IN";
	/** Asks for a refresh; relayed to PokeService as START_POKE. */
	public static final String INTENT_ACTION_POKE = "com.calbevo.lib.app.POKE";
	/** Sent when PokeService starts a refresh (its START_POKE). */
	public static final String INTENT_ACTION_POKE_START = "com.calbevo.lib.app.POKE_START";
	/** Sent when PokeService ends a refresh (its END_POKE). Not PokeService's own action. */
	public static final String INTENT_ACTION_POKE_FINISHED = "com.calbevo.lib.app.POKE_FINISHED";
	/** Sent on PokeService's CONTACT_SYNC_START. Not PokeService's own action. */
	public static final String INTENT_ACTION_CONTACT_SYNC_START = "com.calbevo.lib.app.CONTACT_SYNC_START";
	/** Sent on PokeService's CONTACT_SYNC_FINISH. Not PokeService's own action. */
	public static final String INTENT_ACTION_CONTACT_SYNC_FINISH = "com.calbevo.lib.app.CONTACT_SYNC_FINISH";
	/** Asks for a contact sync; relayed to PokeService as START_CONTACT_SYNC. */
	public static final String INTENT_ACTION_SYNC_CONTACTS = "com.calbevo.lib.app.SYNC_CONTACTS";
	public static final String INTENT_ACTION_SYNC_PROFILE = "com.calbevo.lib.app.SYNC_PROFILE";
	public static final String INTENT_ACTION_VERSION_CHECK = "com.calbevo.lib.app.VERSION_CHECK";
	public static final String INTENT_ACTION_SEND_UPDATE = "com.calbevo.lib.app.SEND_UPDATE";
	public static final String INTENT_ACTION_NOTIFICATION_MARKALL_READ = "com.calbevo.lib.app.NOTIFICATION_MARKALL_READ";
	public static final String INTENT_ACTION_NOTIFICATION_CLEAR_FILTER = "com.calbevo.lib.app.NOTIFICATION_CLEAR_FILTER";
	public static final String INTENT_ACTION_NOTIFICATION_UPDATE_SETTING = "com.calbevo.lib.app.NOTIFICATION_UPDATE_SETTING";
	public static final String KEY_ACTION_ACCOUNT_ADDED = "com.calbevo.lib.app.ACCOUNT_ADDED";
	public static final String KEY_ACTION_ACCOUNT_REMOVED = "com.calbevo.lib.app.ACCOUNT_REMOVED";

	/*************************
	 * Extras
	 *************************/

	public static final String KEY_INIT_LOGIN = "com.calbevo.lib.app.key.INIT_LOGIN";
	public static final String KEY_UNAUTHORIZED_VERSION = "com.calbevo.lib.app.key.UNAUTHORIZED_VERSION";
	public static final String KEY_UNAUTHORIZED_VERSION_USER = "com.calbevo.lib.app.key.UNAUTHORIZED_VERSION_USER";
	public static final String KEY_VERSION_AVAILABLE = "com.calbevo.lib.app.key.VERSION_AVAILABLE";
	public static final String KEY_UPDATE_VERSION = "com.calbevo.lib.app.key.UPDATE_VERSION";
	/** PokeService reads the token under its KEY_CONTACT_SYNC_TOKEN too, so they are equal. */
	public static final String KEY_CONTACT_TOKEN = "com.calbevo.lib.pokeservice.token";
	/** Equal to PokeService.KEY_CONTACT_MANUAL_SYNC, which its handler reads. */
	public static final String KEY_CONTACT_MANUAL_SYNC = "com.calbevo.lib.pokeservice.manual";
	public static final String KEY_NOTIFICATION_FILTER_ID = "com.calbevo.lib.service.notif.filter_id";
	public static final String KEY_ACTION_ACCOUNT_IDENTIFIER = "com.calbevo.lib.app.key.ACCOUNT_IDENTIFIER";

	private static final String KEY_PROFILE_TOKEN = "com.calbevo.lib.key.KEY_PROFILE_TOKEN";

	/*************************
	 * State
	 *************************/

	private static Context context = null;
	/** Activities of this process between onStart and onStop. */
	private static int startedActivities = 0;

	private ConnectionManager connection = null;
	private final Object connection_lock = new Object();
	private SharedPreferences preferences = null;
	private boolean isServiceContext = false;
	private String userAgent = null;

	private Messenger service = null;
	private final Messenger replyTo = new Messenger(new IncomingHandler());
	/** Messages waiting for the service connection. */
	private final List<Message> pending = new ArrayList<Message>();

	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();

		Constant.init(this);

		preferences = getSharedPreferences(getPackageName(), Utilities.getMultiProcessMode());
		SocialScopePreferences.setupDefaults(preferences, getResources(), this);
		SocialScopePreferences.setupPokeDefaults(preferences, getResources(), this);
		SocialScopePreferences.getInstance().databaseUpgradeCheck();

		registerActivityLifecycleCallbacks(new ActivityCounter());
		// the image loader reads the disk caches without a Context, so they are opened here
		UrlImageDiskCache.getInstance(this, UrlImageDiskCache.CACHE_TYPE_PROFILE);
		UrlImageDiskCache.getInstance(this, UrlImageDiskCache.CACHE_TYPE_GENERIC);

		// onCreate runs in every process of the app; only the main one talks to PokeService.
		if (isMainProcess()) {
			IntentFilter filter = new IntentFilter();
			filter.addAction(INTENT_ACTION_LOGGED_IN);
			filter.addAction(INTENT_ACTION_LOGGED_OUT);
			filter.addAction(INTENT_ACTION_POKE);
			filter.addAction(INTENT_ACTION_SYNC_CONTACTS);
			filter.addAction(INTENT_ACTION_SYNC_PROFILE);
			filter.addAction(INTENT_ACTION_VERSION_CHECK);
			filter.addAction(INTENT_ACTION_SEND_UPDATE);
			filter.addAction(INTENT_ACTION_NOTIFICATION_MARKALL_READ);
			filter.addAction(INTENT_ACTION_NOTIFICATION_CLEAR_FILTER);
			filter.addAction(INTENT_ACTION_NOTIFICATION_UPDATE_SETTING);
			filter.addAction(KEY_ACTION_ACCOUNT_ADDED);
			filter.addAction(KEY_ACTION_ACCOUNT_REMOVED);
			// the app's own broadcasts only: other apps may not send them
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
				registerReceiver(new AppBroadcastReceiver(), filter, Context.RECEIVER_NOT_EXPORTED);
			else
				registerReceiver(new AppBroadcastReceiver(), filter);
			// the lock screen goes up as the screen goes off (a broadcast only run-time receivers get)
			registerReceiver(new LockScreenReceiver(), new IntentFilter(Intent.ACTION_SCREEN_OFF));

			bindService(new Intent(this, PokeService.class), serviceConnection, Context.BIND_AUTO_CREATE);
		}
	}

	/*************************
	 * Static
	 *************************/

	public static Context getContext() {
		return context;
	}

	public static boolean isDataConnected() {
		if (context == null)
			return false;
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = (cm != null) ? cm.getActiveNetworkInfo() : null;
		return info != null && info.isConnected();
	}

	/**
	 * @return true when no activity of this process is started
	 */
	public static boolean isBackground() {
		synchronized (CalbeVoApplication.class) {
			return startedActivities <= 0;
		}
	}

	/*************************
	 * Connection and session
	 *************************/

	/**
	 * @return the connection, created on first use with the saved credentials
	 */
	public ConnectionManager getConnection() {
		synchronized (connection_lock) {
			if (connection == null)
				connection = ConnectionManager.createNewConnectionManager(this, 0, true);
			return connection;
		}
	}

	/**
	 * Replaces the connection with a new one holding the saved credentials.
	 */
	public void resetConnection() {
		synchronized (connection_lock) {
			if (connection != null)
				connection.shutdown();
			connection = ConnectionManager.createNewConnectionManager(this, 0, true);
		}
	}

	/**
	 * Called before a sign-in: the new connection has no credentials until the sign-in sets them.
	 */
	public void reset() {
		synchronized (connection_lock) {
			if (connection != null)
				connection.shutdown();
			connection = ConnectionManager.createNewConnectionManager(this, 0, false);
		}
	}

	public boolean isLoggedIn() {
		return getConnection().hasCredentials();
	}

	public SocialScopePreferences getSocialScopePreferences() {
		if (SocialScopePreferences.getInstance().getSharedPreferences() == null)
			SocialScopePreferences.setupDefaults(preferences, getResources(), this);
		return SocialScopePreferences.getInstance();
	}

	public void setSharedPreferences(SharedPreferences preferences) {
		this.preferences = preferences;
	}

	/**
	 * PokeService marks the application of the process it runs in.
	 */
	public void setIsServiceContext(boolean isServiceContext) {
		this.isServiceContext = isServiceContext;
	}

	/**
	 * @return the version name's first three numbers, "a.b.c"; missing numbers are 0
	 */
	public String getCurrentVersion() {
		String versionName = null;
		try {
			PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
			versionName = pi.versionName;
		} catch (Exception e) {
			Log.e(TAG, "getCurrentVersion", e);
		}
		String[] parts = (versionName != null) ? versionName.split("\\.") : new String[0];
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 3; i++) {
			String digits = "";
			if (i < parts.length) {
				// "2-beta" gives 2
				int end = 0;
				while (end < parts[i].length() && Character.isDigit(parts[i].charAt(end)))
					end++;
				digits = parts[i].substring(0, end);
			}
			if (i > 0)
				sb.append('.');
			sb.append(TextUtils.isEmpty(digits) ? "0" : digits);
		}
		return sb.toString();
	}

	/**
	 * @return the platform's HTTP user agent, or the app's own when there is none
	 */
	public String getAndroidUserAgent() {
		if (TextUtils.isEmpty(userAgent)) {
			userAgent = System.getProperty("http.agent");
			if (TextUtils.isEmpty(userAgent))
				userAgent = ConnectionManager.getUserAgent();
		}
		return userAgent;
	}

	/**
	 * Ads are off while the user's ad award or pro subscription is valid.
	 */
	public boolean areAdsEnabled() {
		UserProfile profile = SocialScopePreferences.getInstance().getUserProfile();
		if (profile != null && (profile.isAdsAwardValid() || profile.isProValid()))
			return false;
		return true;
	}

	/*************************
	 * PokeService
	 *************************/

	/**
	 * Sets PokeService's refresh alarm from a refresh-interval entry (see
	 * Utilities.getPokeIntervalFromPosition), counted from the last refresh.
	 */
	public void updatePokeSchedule(String intervalEntry) {
		Bundle data = new Bundle();
		data.putLong(PokeService.KEY_POKE_INTERVAL, Utilities.getPokeIntervalFromPosition(intervalEntry));
		data.putLong(PokeService.KEY_LAST_POKE, SocialScopePreferences.getInstance().getLastPokeTime());
		sendToService(PokeService.SETUP_POKE, data);
	}

	private void sendToService(int what, Bundle data) {
		Message msg = Message.obtain(null, what);
		if (data != null)
			msg.setData(data);
		if (what == PokeService.REGISTER_CLIENT)
			msg.replyTo = replyTo;
		Messenger target;
		synchronized (pending) {
			target = service;
			if (target == null) {
				pending.add(msg);
				return;
			}
		}
		send(target, msg);
	}

	private static void send(Messenger target, Message msg) {
		try {
			target.send(msg);
		} catch (RemoteException e) {
			Log.e(TAG, "PokeService message " + msg.what, e);
		}
	}

	private final ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// no binder, no service: the messages keep waiting
			if (binder == null)
				return;
			Messenger target = new Messenger(binder);
			List<Message> waiting;
			synchronized (pending) {
				service = target;
				waiting = new ArrayList<Message>(pending);
				pending.clear();
			}
			sendToService(PokeService.CONFIGURE, null);
			sendToService(PokeService.REGISTER_CLIENT, null);
			if (isLoggedIn())
				updatePokeSchedule(SocialScopePreferences.getInstance().getPokeInterval());
			for (Message msg : waiting)
				send(target, msg);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			synchronized (pending) {
				service = null;
			}
		}
	};

	/**
	 * PokeService's messages to its clients, as the app's broadcasts.
	 */
	private class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			Bundle data = msg.peekData();
			switch (msg.what) {
				case PokeService.START_POKE:
					SocialScopePreferences.getInstance().startPoke();
					broadcast(INTENT_ACTION_POKE_START, data);
					break;
				case PokeService.END_POKE:
					SocialScopePreferences.getInstance().stopPoke();
					broadcast(INTENT_ACTION_POKE_FINISHED, data);
					break;
				case PokeService.CONTACT_SYNC_START:
					broadcast(INTENT_ACTION_CONTACT_SYNC_START, data);
					break;
				case PokeService.CONTACT_SYNC_FINISH:
					// RealFriendsFragment reads the clause from the preferences
					if (data != null && data.getString(PokeService.KEY_REAL_FRIENDS_CLAUSE) != null)
						SocialScopePreferences.getInstance().setString(SocialScopePreferences.PREFERENCE_REALFRIEND_CLAUSE, data.getString(PokeService.KEY_REAL_FRIENDS_CLAUSE));
					broadcast(INTENT_ACTION_CONTACT_SYNC_FINISH, data);
					break;
				case PokeService.SYNC_PROFILE_INFO:
					new SyncProfileTask(CalbeVoApplication.this, null).execute();
					break;
				default:
					super.handleMessage(msg);
					break;
			}
		}
	}

	private void broadcast(String action, Bundle extras) {
		Intent i = new Intent(action);
		if (extras != null)
			i.putExtras(extras);
		sendBroadcast(i);
	}

	/**
	 * The app's broadcasts, as messages to PokeService, plus the ones the application handles.
	 */
	private class AppBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Bundle extras = intent.getExtras();

			if (INTENT_ACTION_POKE.equals(action)) {
				sendToService(PokeService.START_POKE, extras);
			} else if (INTENT_ACTION_LOGGED_IN.equals(action)) {
				updatePokeSchedule(SocialScopePreferences.getInstance().getPokeInterval());
			} else if (INTENT_ACTION_LOGGED_OUT.equals(action)) {
				getConnection().setCredentials(null, null);
				// PokeService clears the preferences of its own process; without this the sign-in
				// options would sign the saved user in again (the settings' log out clears nothing)
				SocialScopePreferences.clear();
				sendToService(PokeService.LOGOUT, extras);
			} else if (INTENT_ACTION_SYNC_CONTACTS.equals(action)) {
				sendToService(PokeService.START_CONTACT_SYNC, extras);
			} else if (INTENT_ACTION_NOTIFICATION_CLEAR_FILTER.equals(action)) {
				sendToService(PokeService.NOTIFICATION_CLEAR_FILTER, clearFilterData(extras));
			} else if (INTENT_ACTION_NOTIFICATION_MARKALL_READ.equals(action)) {
				sendToService(PokeService.NOTIFICATION_MARKALL_READ, extras);
			} else if (INTENT_ACTION_NOTIFICATION_UPDATE_SETTING.equals(action)) {
				sendToService(PokeService.NOTIFICATION_UPDATE_SETTTING, extras);
			} else if (INTENT_ACTION_SEND_UPDATE.equals(action)) {
				sendToService(PokeService.SEND_UPDATE, extras);
			} else if (INTENT_ACTION_VERSION_CHECK.equals(action)) {
				onVersionCheck(extras);
			} else if (INTENT_ACTION_SYNC_PROFILE.equals(action)) {
				// only when the server's profile token differs from the last synced one
				String token = (extras != null) ? extras.getString(KEY_PROFILE_TOKEN) : null;
				String stored = SocialScopePreferences.getInstance().getString(SocialScopePreferences.PROFILE_SYNC_TOKEN, null);
				if (token == null || !token.equals(stored))
					new SyncProfileTask(CalbeVoApplication.this, null).execute();
			} else if (KEY_ACTION_ACCOUNT_ADDED.equals(action) || KEY_ACTION_ACCOUNT_REMOVED.equals(action)) {
				// the accounts may have been changed by the other process
				SocialScopePreferences.getInstance().loadAll();
			}
		}
	}

	/**
	 * The senders name the filter with TabViewInterface's keys; PokeService reads its own.
	 */
	private static Bundle clearFilterData(Bundle extras) {
		Bundle data = (extras != null) ? new Bundle(extras) : new Bundle();
		if (extras != null && extras.get(TabViewInterface.KEY_NOTIFICATION_TYPE) != null) {
			data.putString(PokeService.KEY_NOTIFICATION_TYPE, String.valueOf(extras.get(TabViewInterface.KEY_NOTIFICATION_TYPE)));
			data.putString(PokeService.KEY_NOTIFICATION_CONTEXT, extras.getString(TabViewInterface.KEY_NOTIFICATION_CONTEXT));
		}
		return data;
	}

	/**
	 * Request sends VERSION_CHECK when the server names a version this one may not be used with.
	 */
	private void onVersionCheck(Bundle extras) {
		if (extras == null)
			return;
		String version = extras.getString(KEY_VERSION_AVAILABLE);
		if (!TextUtils.isEmpty(version))
			SocialScopePreferences.getInstance().setString(SocialScopePreferences.PREFERENCE_VERSION_AVAILABLE_STRING, version);

		if (extras.getBoolean(KEY_UNAUTHORIZED_VERSION, false)) {
			Intent i = new Intent(this, LoginOptionsActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.putExtra(KEY_UNAUTHORIZED_VERSION, true);
			i.putExtra(KEY_VERSION_AVAILABLE, version);
			i.putExtra(KEY_UNAUTHORIZED_VERSION_USER, SocialScopePreferences.getInstance().getString(SocialScopePreferences.PREFERENCE_LOGIN, ""));
			startActivity(i);
		} else if (!TextUtils.isEmpty(version)) {
			SSNotificationManager.getInstance().sendVersionNotification(version);
		}
	}

	/**
	 * @return false only when this process is known by another name than the package's
	 */
	private boolean isMainProcess() {
		try {
			ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningAppProcessInfo> processes = (am != null) ? am.getRunningAppProcesses() : null;
			if (processes != null) {
				int pid = Process.myPid();
				for (ActivityManager.RunningAppProcessInfo info : processes) {
					if (info.pid == pid)
						return getPackageName().equals(info.processName);
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "isMainProcess", e);
		}
		return true;
	}

	private static class ActivityCounter implements ActivityLifecycleCallbacks {
		@Override
		public void onActivityStarted(Activity activity) {
			synchronized (CalbeVoApplication.class) {
				startedActivities++;
			}
		}

		@Override
		public void onActivityStopped(Activity activity) {
			synchronized (CalbeVoApplication.class) {
				startedActivities--;
			}
		}

		@Override
		public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

		@Override
		public void onActivityResumed(Activity activity) {}

		@Override
		public void onActivityPaused(Activity activity) {}

		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

		@Override
		public void onActivityDestroyed(Activity activity) {}
	}
}
