/*
 * Decides when to show an invite prompt and shows it, keeping usage counters in the
 * SharedPreferences file named after the package. The constructor loads the stored state into
 * inherited fields. incrementUseCount and incrementSignificantEventCount update the counters and
 * save them. ratingConditionsHaveBeenMet checks the counters against the thresholds below.
 * showRatingAlert builds the dialog, whose three buttons each set state, save, dismiss the dialog
 * and call onDialogDismiss.
 */
package com.valdavex.appirater;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.calbevo.lib.R;
import com.calbevo.lib.util.Utilities;
import com.calbevo.lib.util.updates.UpdateFunctionsUtilities;

import java.util.Date;

public class InviteAppirater extends Appirater {

    /**
     * Keys for the stored state; saveSettings writes every key and loadSettings reads them back.
     */
    private static final String APPIRATER_FIRST_USE_DATE             = "INVITE_APPIRATER_FIRST_USE_DATE";
    private static final String APPIRATER_USE_COUNT                  = "INVITE_APPIRATER_USE_COUNT";
    private static final String APPIRATER_SIG_EVENT_COUNT            = "INVITE_APPIRATER_SIG_EVENT_COUNT";
    private static final String APPIRATER_REMINDER_REQUEST_DATE      = "INVITE_APPIRATER_REMINDER_REQUEST_DATE";

    private static final String APPIRATER_CURRENT_VERSION            = "INVITE_APPIRATER_CURRENT_VERSION";
    private static final String APPIRATER_RATED_CURRENT_VERSION      = "INVITE_APPIRATER_RATED_CURRENT_VERSION";
    private static final String APPIRATER_DECLINED_TO_RATE           = "INVITE_APPIRATER_DECLINED_TO_RATE";

    /**
     * DAYS_UNTIL_PROMPT and TIME_BEFORE_REMINDING are in days and are turned into milliseconds in
     * ratingConditionsHaveBeenMet; 2 days is 172,800,000 ms. A threshold of -1 for significant
     * events is met by any count of zero or more.
     */
    private static final int DAYS_UNTIL_PROMPT               = 2;
    private static final int USES_UNTIL_PROMPT               = 15;
    private static final int SIG_EVENTS_UNTIL_PROMPT         = -1;
    private static final int TIME_BEFORE_REMINDING           = 2;


    /**
     * The stored state is loaded here, so the counters continue from earlier sessions before any
     * increment or check.
     */
    public InviteAppirater(final Context context) {
        mContext = context;

        loadSettings();
    }

    @Override
    public void showRatingAlert() {
        final Dialog rateDialog = new Dialog(mContext);
        Resources res = mContext.getResources();

        // Fallback label used when the package lookup throws NameNotFoundException.
        CharSequence appname = "Scope";
        try {
            appname = mContext.getPackageManager().getApplicationLabel(
                    mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(), 0));
        } catch (final PackageManager.NameNotFoundException e) {
        }

        // Each string resource is formatted with the app label as its argument.
        rateDialog.setTitle(String.format(res.getString(R.string.INVITE_APPIRATER_MESSAGE_TITLE), appname));

        rateDialog.setContentView(R.layout.appirater);

        // Touches outside the dialog do not close it, so a buttonless dismissal by that route
        // cannot happen.
        rateDialog.setCanceledOnTouchOutside(false);

        TextView messageArea = (TextView) rateDialog.findViewById(R.id.appirater_message_area);
        messageArea.setText(String.format(res.getString(R.string.INVITE_APPIRATER_MESSAGE), appname));

        Button rateButton = (Button) rateDialog.findViewById(R.id.appirater_rate_button);
        rateButton.setText(String.format(res.getString(R.string.INVITE_APPIRATER_RATE_BUTTON), appname));

        Button remindLaterButton = (Button) rateDialog.findViewById(R.id.appirater_rate_later_button);
        Button cancelButton = (Button) rateDialog.findViewById(R.id.appirater_cancel_button);

        rateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the invite and sets the rated flag; that flag blocks prompts until a
                // version change clears it in incrementUseCount.
                UpdateFunctionsUtilities.sendInvite(mContext);

                mRatedCurrentVersion = true;
                saveSettings();
                rateDialog.dismiss();
                onDialogDismiss();
            }
        });

        remindLaterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stores the current time; prompts are then held back until TIME_BEFORE_REMINDING
                // days have passed.
                mReminderRequestDate = new Date();
                saveSettings();
                rateDialog.dismiss();
                onDialogDismiss();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No code here ever sets the declined flag back to false, not even on a version
                // change, so declining stops prompts for good.
                mDeclinedToRate = true;
                saveSettings();
                rateDialog.dismiss();
                onDialogDismiss();
            }
        });

        // Lets the base class act on the dialog before it is shown.
        onDisplayDialog(rateDialog);
        rateDialog.show();
    }

    @Override
    protected boolean ratingConditionsHaveBeenMet() {
        boolean condition = false;
        Date currentDate = new Date();

        // Example: first use 3 days ago gives 259,200,000 ms, which passes the 2-day check.
        long timeSinceFirstLaunch = currentDate.getTime() - mFirstUseDate.getTime();

        // All five checks must pass. Even then, a stored reminder date must be at least
        // TIME_BEFORE_REMINDING days old.
        if (timeSinceFirstLaunch >= 1000l * 60l * 60l * 24l * DAYS_UNTIL_PROMPT &&
            mUseCount >= USES_UNTIL_PROMPT &&
            mSignificantEventCount >= SIG_EVENTS_UNTIL_PROMPT &&
            !mDeclinedToRate &&
            !mRatedCurrentVersion) {
            // After "remind later", wait before prompting again
            if (mReminderRequestDate == null ||
                (currentDate.getTime() - mReminderRequestDate.getTime() >= 1000l * 60l * 60l * 24l * TIME_BEFORE_REMINDING))
                condition = true;
        }

        return condition;
    }

    @Override
    protected void incrementUseCount() {       
        // Stays -1 if the package lookup fails.
        int appVersionCode = -1;
        try {
            appVersionCode = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
        } catch (final PackageManager.NameNotFoundException e) {
        }
        // A stored first-use date plus a different installed version code resets the counters and
        // the rated flag. The reminder date and declined flag are kept.
        if (mFirstUseDate != null && mCurrentVersion != appVersionCode) {
            // A new version restarts the per-version tracking.
            mFirstUseDate = null;
            mUseCount = 0;
            mSignificantEventCount = 0;
            mRatedCurrentVersion = false;
        }
        mCurrentVersion = appVersionCode;

        if (mCurrentVersion == appVersionCode) {
            // The first-use date is set on the first counted use after a fresh install or a
            // version reset.
            if (mFirstUseDate == null) mFirstUseDate = new Date();

            mUseCount++;
        }
        saveSettings();
    }

    @Override
    protected void incrementSignificantEventCount() {
        // Same version handling as incrementUseCount, but this method counts significant events
        // instead of uses.
        int appVersionCode = -1;
        try {
            appVersionCode = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
        } catch (final PackageManager.NameNotFoundException e) {
        }
        if (mFirstUseDate != null && mCurrentVersion != appVersionCode) {
            // A new version restarts the per-version tracking.
            mFirstUseDate = null;
            mUseCount = 0;
            mSignificantEventCount = 0;
            mRatedCurrentVersion = false;
        }
        mCurrentVersion = appVersionCode;

        if (mCurrentVersion == appVersionCode) {
            if (mFirstUseDate == null) mFirstUseDate = new Date();

            mSignificantEventCount++;
        }
        saveSettings();
    }

    private void loadSettings() {
        mContext.getResources();

        final SharedPreferences settings = mContext.getSharedPreferences(mContext.getPackageName(), Utilities.getMultiProcessMode());
        // State is read only if a first-use entry exists; on a first run the fields keep their
        // defaults.
        if (settings.contains(APPIRATER_FIRST_USE_DATE)) {
            final long firstUseDate = settings.getLong(APPIRATER_FIRST_USE_DATE, -1);
            // -1 is the saved marker for a null date, matching what saveSettings writes.
            if (-1 != firstUseDate) {
                mFirstUseDate = new Date(firstUseDate);
            }

            final long reminderRequestDate = settings.getLong(APPIRATER_REMINDER_REQUEST_DATE, -1);
            if (-1 != reminderRequestDate) {
                mReminderRequestDate = new Date(reminderRequestDate);
            }

            mUseCount = settings.getInt(APPIRATER_USE_COUNT, 0);
            mSignificantEventCount = settings.getInt(APPIRATER_SIG_EVENT_COUNT, 0);
            // Defaults to 0 when missing. The next increment then sees a version mismatch and
            // resets only if a first-use date was stored.
            mCurrentVersion = settings.getInt(APPIRATER_CURRENT_VERSION, 0);
            mRatedCurrentVersion = settings.getBoolean(APPIRATER_RATED_CURRENT_VERSION, false);
            mDeclinedToRate = settings.getBoolean(APPIRATER_DECLINED_TO_RATE, false);
        }
    }

    private void saveSettings() {
        mContext.getResources();

        final SharedPreferences settings = mContext.getSharedPreferences(mContext.getPackageName(), Utilities.getMultiProcessMode());
        final SharedPreferences.Editor editor = settings.edit();

        // A null date is written as -1 so that loadSettings can turn it back into null.
        long timeInMillis = -1;
        if (mFirstUseDate != null) timeInMillis = mFirstUseDate.getTime();
        editor.putLong(APPIRATER_FIRST_USE_DATE, timeInMillis);

        timeInMillis = -1;
        if (mReminderRequestDate != null) timeInMillis = mReminderRequestDate.getTime();
        editor.putLong(APPIRATER_REMINDER_REQUEST_DATE, timeInMillis);

        editor.putInt(APPIRATER_USE_COUNT, mUseCount);
        editor.putInt(APPIRATER_SIG_EVENT_COUNT, mSignificantEventCount);

        editor.putInt(APPIRATER_CURRENT_VERSION, mCurrentVersion);
        editor.putBoolean(APPIRATER_RATED_CURRENT_VERSION, mRatedCurrentVersion);
        editor.putBoolean(APPIRATER_DECLINED_TO_RATE, mDeclinedToRate);

        // commit writes synchronously, so the state is on disk before the dialog closes or the
        // counter call returns.
        editor.commit();
    }
}
