package com.valdavex.appirater;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.calbevo.lib.dialog.ScopeUserPostDialog;
import com.calbevo.lib.util.SocialScopePreferences;
import com.calbevo.lib.util.Utilities;

import java.util.Date;

/**
 * Rating prompt whose state lives in the package-named shared preferences under keys prefixed
 * LIKEPOST_, kept apart from unprefixed entries in that file.
 */
public class LikePostAppirater extends Appirater {

	private static final String APPIRATER_CURRENT_VERSION = "LIKEPOST_APPIRATER_CURRENT_VERSION";

	private static final String APPIRATER_FIRST_USE_DATE = "LIKEPOST_APPIRATER_FIRST_USE_DATE";

	private static final String APPIRATER_REMINDER_REQUEST_DATE = "LIKEPOST_APPIRATER_REMINDER_REQUEST_DATE";

	private static final String APPIRATER_USE_COUNT = "LIKEPOST_APPIRATER_USE_COUNT";

	private static final String APPIRATER_SIG_EVENT_COUNT = "LIKEPOST_APPIRATER_SIG_EVENT_COUNT";

	private static final String APPIRATER_RATED_CURRENT_VERSION = "LIKEPOST_APPIRATER_RATED_CURRENT_VERSION";

	private static final String APPIRATER_DECLINED_TO_RATE = "LIKEPOST_APPIRATER_DECLINED_TO_RATE";

	/**
	 * Zero days means the elapsed-time check passes once a first-use date exists, unless the clock
	 * has moved backwards.
	 */
	private static final int DAYS_UNTIL_PROMPT = 0;

	private static final int TIME_BEFORE_REMINDING = 2;

	/**
	 * Prompting needs at least three recorded uses.
	 */
	private static final int USES_UNTIL_PROMPT = 3;

	/**
	 * Counts start at zero and only grow, so -1 never blocks the prompt.
	 */
	private static final int SIG_EVENTS_UNTIL_PROMPT = -1;


	/**
	 * Stored state is loaded here, so the context must be usable at construction.
	 */
	public LikePostAppirater(Context context) {
		super();
		mContext = context;
		loadSettings();
	}

	@Override
	public void showRatingAlert() {

		final ScopeUserPostDialog user_post = new ScopeUserPostDialog(mContext);
		DialogInterface.OnClickListener cb = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (dialog != null) {
					dialog.dismiss();
				}
				DialogInterface.OnClickListener tst = new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (dialog != null) {
							dialog.dismiss();
						}
					}
				};

				user_post.getDialog(tst).show();
			}
		};

		// Run directly with a null dialog, so the null check skips dismissal and the post dialog
		// opens at once.
		cb.onClick(null, -1);
		// Mark the current version as rated.
		mRatedCurrentVersion = true;
		// The saved flag makes later condition checks return false, including after a restart.
		saveSettings();

	}

	@Override
	protected boolean ratingConditionsHaveBeenMet() {
		Date dateNow = new Date();
		// mFirstUseDate must already be set, either by an increment or by a loaded value.
		long timeSinceFirstLaunch = dateNow.getTime() - mFirstUseDate.getTime();
		// Computed in int: one day is 86,400,000 ms, and 25 days would exceed Integer.MAX_VALUE,
		// so keep the constant below 25.
		long timeUntilRate = 1000 * 60 * 60 * 24 * DAYS_UNTIL_PROMPT;

		// Next check that we've used the app enough times.
		if (mUseCount < USES_UNTIL_PROMPT) {
		}

		if (timeSinceFirstLaunch < timeUntilRate) {
			return false;
		} else if (mUseCount < USES_UNTIL_PROMPT) {
			return false;
		}
		// Next check that enough significant events have been triggered.
		else if (mSignificantEventCount < SIG_EVENTS_UNTIL_PROMPT) {
			return false;
		}

		// Next check if the user has opted not to be bugged anymore.
		else if (mDeclinedToRate) {
			return false;
		}

		else if (mRatedCurrentVersion) {
			return false;
		}

		// Finally, check if the reminder requested date has been met.
		else if (mReminderRequestDate != null) {
			long timeSinceReminderRequest = dateNow.getTime() - mReminderRequestDate.getTime();
			// Two days gives 172,800,000 ms.
			long timeUntilReminder = 1000 * 60 * 60 * 24 * TIME_BEFORE_REMINDING;

			if (timeSinceReminderRequest < timeUntilReminder) {
				return false;
			}
		}

		return true;
	}

	@Override
	protected void incrementUseCount() {
		// Get the version code for the current package.
		int versionCode = -1;
		try {
			PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
			versionCode = packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// Nothing appropriate to do here.
		}

		if (mFirstUseDate != null && mCurrentVersion != versionCode) {
			// A new version restarts the per-version tracking.
			mFirstUseDate = null;
			mUseCount = 0;
			mSignificantEventCount = 0;
			mRatedCurrentVersion = false;
		}
		mCurrentVersion = versionCode;

		if (mCurrentVersion == versionCode) {
			// If it's the first use, set the first used date.
			if (mFirstUseDate == null) {
				// Set only once per version, so the first-use date survives later increments.
				mFirstUseDate = new Date();
			}

			mUseCount++;
		}

		saveSettings();
	}

	@Override
	protected void incrementSignificantEventCount() {

		// Get the version code for the current package.
		int versionCode = -1;
		try {
			PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
			versionCode = packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// Nothing appropriate to do here.
		}

		if (mFirstUseDate != null && mCurrentVersion != versionCode) {
			// A new version restarts the per-version tracking.
			mFirstUseDate = null;
			mUseCount = 0;
			mSignificantEventCount = 0;
			mRatedCurrentVersion = false;
		}
		mCurrentVersion = versionCode;

		if (mCurrentVersion == versionCode) {
			// If it's the first use, set the first used date.
			if (mFirstUseDate == null) {
				mFirstUseDate = new Date();
			}

			mSignificantEventCount++;
		}

		saveSettings();

	}

	private void loadSettings() {
		mContext.getResources();

		// Get access to the shared preferences for this package - in other
		// words, the local cache.
		SharedPreferences settings = mContext.getSharedPreferences(mContext.getPackageName(),
				Utilities.getMultiProcessMode());

		// saveSettings always writes this key, so its presence means an earlier save and every
		// other field is read; otherwise the defaults remain.
		if (settings.contains(LikePostAppirater.APPIRATER_FIRST_USE_DATE)) {
			long firstUseDate = settings.getLong(LikePostAppirater.APPIRATER_FIRST_USE_DATE, -1);

			// -1 is the stored marker for no date, matching saveSettings.
			if (-1 != firstUseDate) {
				mFirstUseDate = new Date(firstUseDate);
			}

			long reminderRequestDate = settings.getLong(LikePostAppirater.APPIRATER_REMINDER_REQUEST_DATE, -1);

			if (-1 != reminderRequestDate) {
				mReminderRequestDate = new Date(reminderRequestDate);
			}

			mUseCount = settings.getInt(LikePostAppirater.APPIRATER_USE_COUNT, 0);
			mSignificantEventCount = settings.getInt(LikePostAppirater.APPIRATER_SIG_EVENT_COUNT, 0);
			mCurrentVersion = settings.getInt(LikePostAppirater.APPIRATER_CURRENT_VERSION, 0);
			mRatedCurrentVersion = settings.getBoolean(LikePostAppirater.APPIRATER_RATED_CURRENT_VERSION, false);
			mDeclinedToRate = settings.getBoolean(LikePostAppirater.APPIRATER_DECLINED_TO_RATE, false);
		}

	}

	private boolean hasRatedInStore() {
		boolean hasRated = SocialScopePreferences.getInstance().getBoolean("APPIRATER_RATED_CURRENT_VERSION", false);
		return hasRated;
	}

	private void saveSettings() {
		mContext.getResources();

		// Get access to the local cache as before.
		SharedPreferences settings = mContext.getSharedPreferences(mContext.getPackageName(),
				Utilities.getMultiProcessMode());
		SharedPreferences.Editor editor = settings.edit();

		// Now put everything we need to save into the editor.
		long firstUseDate = -1;

		if (mFirstUseDate != null) {
			firstUseDate = mFirstUseDate.getTime();
		}

		// A null date is saved as -1 so loadSettings leaves it null.
		editor.putLong(LikePostAppirater.APPIRATER_FIRST_USE_DATE, firstUseDate);

		long appiraterReminderRequestDate = -1;

		if (mReminderRequestDate != null) {
			appiraterReminderRequestDate = mReminderRequestDate.getTime();
		}

		editor.putLong(LikePostAppirater.APPIRATER_REMINDER_REQUEST_DATE, appiraterReminderRequestDate);

		editor.putInt(LikePostAppirater.APPIRATER_USE_COUNT, mUseCount);
		editor.putInt(LikePostAppirater.APPIRATER_SIG_EVENT_COUNT, mSignificantEventCount);
		editor.putInt(LikePostAppirater.APPIRATER_CURRENT_VERSION, mCurrentVersion);
		editor.putBoolean(LikePostAppirater.APPIRATER_RATED_CURRENT_VERSION, mRatedCurrentVersion);
		editor.putBoolean(LikePostAppirater.APPIRATER_DECLINED_TO_RATE, mDeclinedToRate);

		// commit writes synchronously on the calling thread, and its result is not checked.
		editor.commit();
	}
}
