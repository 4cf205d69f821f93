package com.valdavex.appirater;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.calbevo.lib.R;
import com.calbevo.lib.util.Utilities;

import java.util.Date;

/**
 * Asks the user to rate the app in its store. It counts uses and significant events per app
 * version in the package-named shared preferences (APPIRATER_-prefixed keys); subclasses ask for
 * other things with their own keys and thresholds.
 */
public class Appirater {
	
	private static final String TAG = "Appirater";

	private static final String APPIRATER_FIRST_USE_DATE = "APPIRATER_FIRST_USE_DATE";
	private static final String APPIRATER_USE_COUNT = "APPIRATER_USE_COUNT";
	private static final String APPIRATER_SIG_EVENT_COUNT = "APPIRATER_SIG_EVENT_COUNT";
	private static final String APPIRATER_REMINDER_REQUEST_DATE = "APPIRATER_REMINDER_REQUEST_DATE";
	private static final String APPIRATER_CURRENT_VERSION = "APPIRATER_CURRENT_VERSION";
	private static final String APPIRATER_RATED_CURRENT_VERSION = "APPIRATER_RATED_CURRENT_VERSION";
	private static final String APPIRATER_DECLINED_TO_RATE = "APPIRATER_DECLINED_TO_RATE";

	/** Days since the first use of this version before the prompt. */
	private static final int DAYS_UNTIL_PROMPT = 5;
	/** Uses of this version before the prompt. */
	private static final int USES_UNTIL_PROMPT = 10;
	/** Significant events before the prompt; -1 does not wait for any. */
	private static final int SIG_EVENTS_UNTIL_PROMPT = -1;
	/** Days after "remind me later" before the prompt comes back. */
	private static final int TIME_BEFORE_REMINDING = 1;

	protected Context mContext;
	protected Date mFirstUseDate;
	protected Date mReminderRequestDate;
	protected int mUseCount;
	protected int mSignificantEventCount;
	protected int mCurrentVersion = -1;
	protected boolean mRatedCurrentVersion;
	protected boolean mDeclinedToRate;

	/**
	 * For subclasses that set mContext and load their own settings.
	 */
	public Appirater() {
	}

	/**
	 * Loads the stored counters.
	 *
	 * @param context the activity the rating dialog belongs to
	 */
	public Appirater(Context context) {
		mContext = context;
		loadSettings();
	}

	/**
	 * Counts one start of the app and, when allowed and the conditions are met, shows the prompt.
	 *
	 * @param canPromptForRating false only counts
	 * @return true when the prompt was shown
	 */
	public boolean appLaunched(boolean canPromptForRating) {
		incrementUseCount();
		if (canPromptForRating && ratingConditionsHaveBeenMet()) {
			showRatingAlert();
			return true;
		}
		return false;
	}

	/**
	 * Shows the rating dialog: rate now (opens the app's store page), remind me later, or no
	 * thanks; the answer is stored.
	 */
	public void showRatingAlert() {
		final Dialog rateDialog = new Dialog(mContext);
		Resources res = mContext.getResources();

		CharSequence appname = mContext.getString(R.string.app_name);
		try {
			appname = mContext.getPackageManager().getApplicationLabel(
					mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(), 0));
		} catch (PackageManager.NameNotFoundException e) {
		}

		rateDialog.setTitle(String.format(res.getString(R.string.APPIRATER_MESSAGE_TITLE), appname));
		rateDialog.setContentView(R.layout.appirater);
		rateDialog.setCanceledOnTouchOutside(false);

		TextView messageArea = (TextView) rateDialog.findViewById(R.id.appirater_message_area);
		messageArea.setText(String.format(res.getString(R.string.APPIRATER_MESSAGE), appname));

		Button rateButton = (Button) rateDialog.findViewById(R.id.appirater_rate_button);
		rateButton.setText(String.format(res.getString(R.string.APPIRATER_RATE_BUTTON), appname));

		Button remindLaterButton = (Button) rateDialog.findViewById(R.id.appirater_rate_later_button);
		Button cancelButton = (Button) rateDialog.findViewById(R.id.appirater_cancel_button);

		rateButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				openStorePage();
				mRatedCurrentVersion = true;
				saveSettings();
				rateDialog.dismiss();
				onDialogDismiss();
			}
		});

		remindLaterButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mReminderRequestDate = new Date();
				saveSettings();
				rateDialog.dismiss();
				onDialogDismiss();
			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mDeclinedToRate = true;
				saveSettings();
				rateDialog.dismiss();
				onDialogDismiss();
			}
		});

		onDisplayDialog(rateDialog);
		rateDialog.show();
	}

	/**
	 * @return true when this version has been used long and often enough, the user neither rated
	 * it nor declined, and any reminder delay is over
	 */
	protected boolean ratingConditionsHaveBeenMet() {
		if (mFirstUseDate == null) {
			return false;
		}
		long now = System.currentTimeMillis();
		long day = 1000L * 60L * 60L * 24L;

		if (now - mFirstUseDate.getTime() < DAYS_UNTIL_PROMPT * day) {
			return false;
		}
		if (mUseCount < USES_UNTIL_PROMPT) {
			return false;
		}
		if (mSignificantEventCount < SIG_EVENTS_UNTIL_PROMPT) {
			return false;
		}
		if (mDeclinedToRate || mRatedCurrentVersion) {
			return false;
		}
		if (mReminderRequestDate != null && now - mReminderRequestDate.getTime() < TIME_BEFORE_REMINDING * day) {
			return false;
		}
		return true;
	}

	/**
	 * Counts one use of this version; a new version starts the counts again.
	 */
	protected void incrementUseCount() {
		startVersion();
		mUseCount++;
		saveSettings();
	}

	/**
	 * Counts one significant event in this version; a new version starts the counts again.
	 */
	protected void incrementSignificantEventCount() {
		startVersion();
		mSignificantEventCount++;
		saveSettings();
	}

	/**
	 * Called after the dialog closed through one of its buttons.
	 */
	protected void onDialogDismiss() {
	}

	/**
	 * Called with the dialog just before it is shown.
	 *
	 * @param dialog the rating dialog
	 */
	protected void onDisplayDialog(Dialog dialog) {
	}

	/**
	 * Resets the counts when the app's version changed since they were stored.
	 */
	private void startVersion() {
		int versionCode = -1;
		try {
			versionCode = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}

		if (mCurrentVersion != versionCode) {
			mCurrentVersion = versionCode;
			mFirstUseDate = null;
			mReminderRequestDate = null;
			mUseCount = 0;
			mSignificantEventCount = 0;
			mRatedCurrentVersion = false;
			mDeclinedToRate = false;
		}
		if (mFirstUseDate == null) {
			mFirstUseDate = new Date();
		}
	}

	/**
	 * Opens the app's page in the store it was installed from.
	 */
	private void openStorePage() {
		String packageName = mContext.getPackageName();
		Uri uri;
		if (Utilities.wasInstalledByAmazonMarket(mContext)) {
			uri = Uri.parse("amzn://apps/android?p=" + packageName);
		} else {
			uri = Uri.parse("market://details?id=" + packageName);
		}
		try {
			mContext.startActivity(new Intent(Intent.ACTION_VIEW, uri));
		} catch (ActivityNotFoundException e) {
			Log.e(TAG, "no store app", e);
		}
	}

	private void loadSettings() {
		SharedPreferences settings = mContext.getSharedPreferences(mContext.getPackageName(), Utilities.getMultiProcessMode());
		if (settings.contains(APPIRATER_FIRST_USE_DATE)) {
			long firstUseDate = settings.getLong(APPIRATER_FIRST_USE_DATE, -1);
			if (-1 != firstUseDate) {
				mFirstUseDate = new Date(firstUseDate);
			}
			long reminderRequestDate = settings.getLong(APPIRATER_REMINDER_REQUEST_DATE, -1);
			if (-1 != reminderRequestDate) {
				mReminderRequestDate = new Date(reminderRequestDate);
			}
			mUseCount = settings.getInt(APPIRATER_USE_COUNT, 0);
			mSignificantEventCount = settings.getInt(APPIRATER_SIG_EVENT_COUNT, 0);
			mCurrentVersion = settings.getInt(APPIRATER_CURRENT_VERSION, -1);
			mRatedCurrentVersion = settings.getBoolean(APPIRATER_RATED_CURRENT_VERSION, false);
			mDeclinedToRate = settings.getBoolean(APPIRATER_DECLINED_TO_RATE, false);
		}
	}

	private void saveSettings() {
		SharedPreferences settings = mContext.getSharedPreferences(mContext.getPackageName(), Utilities.getMultiProcessMode());
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong(APPIRATER_FIRST_USE_DATE, mFirstUseDate != null ? mFirstUseDate.getTime() : -1);
		editor.putLong(APPIRATER_REMINDER_REQUEST_DATE, mReminderRequestDate != null ? mReminderRequestDate.getTime() : -1);
		editor.putInt(APPIRATER_USE_COUNT, mUseCount);
		editor.putInt(APPIRATER_SIG_EVENT_COUNT, mSignificantEventCount);
		editor.putInt(APPIRATER_CURRENT_VERSION, mCurrentVersion);
		editor.putBoolean(APPIRATER_RATED_CURRENT_VERSION, mRatedCurrentVersion);
		editor.putBoolean(APPIRATER_DECLINED_TO_RATE, mDeclinedToRate);
		editor.commit();
	}
}
