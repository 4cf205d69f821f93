package com.calbevo.lib.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.calbevo.lib.CalbeVoApplication;
import com.calbevo.lib.Constant;
import com.calbevo.lib.activity.LockScreenPagerActivity;
import com.calbevo.lib.util.SocialScopePreferences;

/**
 * Puts the lock screen (LockScreenPagerActivity) up when the screen goes off, so that it is what
 * the user sees on waking the phone. The screen-off broadcast reaches only receivers registered
 * at run time: CalbeVoApplication registers this one in the app's main process, the process the
 * lock screen runs in, where LockScreenPagerActivity.isRunning() tells about it.
 */
public class LockScreenReceiver extends BroadcastReceiver {

	public static final String TAG = LockScreenReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		if (!Intent.ACTION_SCREEN_OFF.equals(intent.getAction()))
			return;

		CalbeVoApplication application = (CalbeVoApplication) context.getApplicationContext();
		SocialScopePreferences preferences = SocialScopePreferences.getInstance();

		// Shown by the lock-screen app (or where the feed app supports it), while turned on in the
		// settings and signed in. A lock screen left from before is closed.
		if (!Constant.IsLockScreenApp() && !SocialScopePreferences.isLockScreenSupported()
				|| !preferences.getBoolean(SocialScopePreferences.PREFERENCE_ENABLE_LOCK_SCREEN, true)
				|| !application.isLoggedIn()) {
			LockScreenPagerActivity.finishInstance();
			return;
		}

		Intent lockIntent = new Intent(context, LockScreenPagerActivity.class);
		lockIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
		lockIntent.putExtra(LockScreenPagerActivity.KEY_LOCK_MODE_ENABLED, true);

		if (LockScreenPagerActivity.isRunning()) {
			// The running one comes back to the front, where its onRestart places it again.
			lockIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		} else {
			// A new session shows the newest snapshot PokeService built.
			String latest = preferences.getString(SocialScopePreferences.PREFERENCE_LOCK_LATEST_SNAPSHOT_ID, null);
			if (!TextUtils.isEmpty(latest)) {
				preferences.setString(SocialScopePreferences.PREFERENCE_LOCK_CURRENT_SNAPSHOT_ID, latest);
			}
			// Marked before it starts, so that another screen-off meanwhile starts no second one.
			LockScreenPagerActivity.setRunning();
		}
		Log.d(TAG, "Showing the lock screen");
		context.startActivity(lockIntent);
	}
}
