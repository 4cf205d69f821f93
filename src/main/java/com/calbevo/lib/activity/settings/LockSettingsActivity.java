/*
 * Runs the app-wide settings screen. It loads the lock settings layout into a custom content view
 * with a back gesture and a nav icon. It then fills sections for sharing, account services and
 * refresh interval, lock screen options, and an advanced group: rating, feedback, about, version
 * and log out. Most options read and write keys in the SocialScopePreferences singleton. A
 * receiver registered in onCreate and released in onDestroy closes the screen when a logged-out
 * broadcast arrives. This screen's own log-out entry sends that broadcast too. When launched with
 * an update-version extra, it also shows an upgrade dialog and records the time and result of the
 * prompt.
 */
package com.calbevo.lib.activity.settings;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.gesture.GestureOverlayView;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.calbevo.lib.CalbeVoApplication;
import com.calbevo.lib.Constant;
import com.calbevo.lib.R;
import com.calbevo.lib.activity.LoginOptionsActivity;
import com.calbevo.lib.activity.account.AccountManageActivity;
import com.calbevo.lib.listener.BackGestureListener;
import com.calbevo.lib.util.NotificationUtilities;
import com.calbevo.lib.util.SSNotificationManager;
import com.calbevo.lib.util.SendFeedbackActivity;
import com.calbevo.lib.util.SocialScopePreferences;
import com.calbevo.lib.util.Utilities;
import com.valdavex.appirater.Appirater;

public class LockSettingsActivity extends TrackedPreferenceActivity {

	private static final boolean verbose_log = false;
	public static final String TAG = LockSettingsActivity.class.getSimpleName();

	/**
	 * Acts only on the logged-out action. It first unregisters itself and then finishes the
	 * enclosing activity, so any sender of that action closes this screen.
	 */
	protected class UserStatusBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			if (CalbeVoApplication.INTENT_ACTION_LOGGED_OUT.equals(intent.getAction())) {
				unregister();
				LockSettingsActivity.this.finish();
			}
		}

		public void unregister() {
			unregisterReceiver(this);
		}

		/**
		 * Errors are logged, not thrown, so onCreate goes on even if the receiver failed to
		 * register.
		 */
		public void register() {
			try {
				final IntentFilter intentFilter = new IntentFilter();
				intentFilter.addAction(CalbeVoApplication.INTENT_ACTION_LOGGED_OUT);

				registerReceiver(this, intentFilter);
			} catch (Exception ie) {
				Log.e(TAG, "register error: ", ie);
			}
		}
	}

	/**
	 * Set in onCreate; onDestroy checks it for null before unregistering.
	 */
	private UserStatusBroadcastReceiver broadcast_reciever = null;
	private BackGestureListener mBackGestureListener = null;
	/**
	 * Created on the first rate click and reused on later clicks.
	 */
	private Appirater mAppirater = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitle(getResources().getString(R.string.app_name) + " Settings");

		// For a PreferenceActivity, the custom layout set next must contain a ListView with id
		// android.R.id.list for these preferences to show.
		addPreferencesFromResource(R.xml.lock_setting_preference);

		setContentView(R.layout.settings_screen);

		// The overlay is used without a null check, so the layout must contain it.
		GestureOverlayView gestureLayer = (GestureOverlayView) findViewById(R.id.gesture_overlay);
		mBackGestureListener = new BackGestureListener(this, gestureLayer);
		gestureLayer.addOnGesturePerformedListener(mBackGestureListener);

		final View nav_arrow = (View) findViewById(R.id.ss_nav_arrow);
		if (nav_arrow != null) {
			nav_arrow.setVisibility(View.VISIBLE);
		}

		final ImageView nav_icon = (ImageView) findViewById(R.id.ss_nav_icon);
		if (nav_icon != null) {
			nav_icon.setVisibility(View.VISIBLE);
			nav_icon.setImageResource(R.drawable.ic_actionbar_settings);
			// The nav icon works as a back button and leads to onBackPressed, which just finishes.
			nav_icon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onBackPressed();
				}
			});
		}

		// Each setup finds its preferences by key, so all must run after
		// addPreferencesFromResource.
		setupSharing();
		setupTopSection();
		setupLockScreen();
		setupAdvanceSection();

		broadcast_reciever = new UserStatusBroadcastReceiver();
		broadcast_reciever.register();

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// Only whether the extra is non-empty matters; its value is not read further.
			if (!TextUtils.isEmpty(extras.getString(CalbeVoApplication.KEY_UPDATE_VERSION))) {
				if (Constant.DEBUG_MODE)
					Log.d(TAG, "INTENT_ACTION_UPGRADE_VERSION Checking new version notification");
				if (Constant.DEBUG_MODE)
					Log.d(TAG, "INTENT_ACTION_UPGRADE_VERSION Checking new version valid");
				// Cancels the version notification before the dialog is shown.
				SSNotificationManager.getInstance().cancelVersionNotification();

				final CharSequence[] choices = getResources().getStringArray(R.array.version_upgrade);
				final String available_version = SocialScopePreferences.getInstance().getString(
						"PREFERENCE_VERSION_AVAILABLE_STRING", "");

				// Records the prompt as "millis|version". For example, millis 5000 and available
				// version "2.1" give "5000|2.1".
				final StringBuffer sb = new StringBuffer();
				sb.setLength(0);
				// Constant.time is shared static state, so setToNow refreshes it before its millis
				// are read.
				Constant.time.setToNow();
				sb.append(Constant.time.toMillis(false));
				sb.append('|');
				sb.append(available_version);
				SocialScopePreferences.getInstance().setString(
						"PREFERENCE_VERSION_AVAILABLE_NOTIFIED_AT",
						sb.toString());

				// which picks the action. 0 opens the download URL, 1 stores a remind-later stamp
				// in the same "millis|version" form, and 2 stores the available version as
				// skipped. The dialog is dismissed first in every case, and any other value does
				// nothing more.
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (dialog != null)
							dialog.dismiss();

						if (which == 0) {
							// The URL is built from the stored username, with an empty string if
							// none is stored.
							final CharSequence url = Utilities.generateDownloadUrl(
									LockSettingsActivity.this,
									SocialScopePreferences.getInstance().getString(
											"PREFERENCE_username", ""));
							final Intent i = new Intent(Intent.ACTION_VIEW);
							i.setData(Uri.parse(url.toString()));
							startActivity(i);
						}
						else if (which == 1) {
							final StringBuffer sb = new StringBuffer();
							sb.setLength(0);
							Constant.time.setToNow();
							sb.append(Constant.time.toMillis(false));
							sb.append('|');
							sb.append(available_version);
							SocialScopePreferences.getInstance().setString(
									"PREFERENCE_VERSION_REMIND_ME_LATER_AT", sb.toString());
						}
						else if (which == 2) {
							SocialScopePreferences.getInstance().setString(
									"PREFERENCE_VERSION_SKIPPED",
									available_version);
						}
					}
				};
				Dialog versionDialog = NotificationUtilities.createVersionDialog(this, false, choices, listener);
				versionDialog.show();
			}
		}
	}

	/**
	 * Finishes directly; both the back key and the nav icon end here.
	 */
	@Override
	public void onBackPressed() {
		finish();
	}

	/**
	 * Sets up the services entry, which opens account management, and the refresh-interval list,
	 * which saves its choice and reschedules.
	 */
	private void setupTopSection() {

		final Preference button = (Preference) findPreference(getString(R.string.setting_services_key));
		if (button != null) {
			button.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {

					final Intent intent = new Intent(LockSettingsActivity.this, AccountManageActivity.class);
					// CLEAR_TOP reuses an AccountManageActivity already in the task by closing the
					// activities above it, instead of stacking a second copy.
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);

					return true;
				}
			});
		}

		final ListPreference ss_refresh = (ListPreference) findPreference(getString(R.string.setting_poke_key));
		if (ss_refresh != null) {

			SocialScopePreferences.getInstance().getString("PREFERENCE_SS_REFRESH_INTERVAL", null);
			// An empty interval keeps the layout's default selection; the summary then shows the
			// selected label.
			final String current = SocialScopePreferences.getInstance().getPokeInterval();

			if (!TextUtils.isEmpty(current))
				ss_refresh.setValue(current);
			ss_refresh.setSummary(ss_refresh.getEntry());
			ss_refresh.setPersistent(false);

			ss_refresh.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {

					// Saves first, then reads the value back for rescheduling, so the schedule
					// uses exactly what was stored.
					SocialScopePreferences.getInstance().setString(
							"PREFERENCE_SS_REFRESH_INTERVAL",
							(String) newValue);

					// Any failure in rescheduling, including the cast of the application object,
					// is swallowed. The new value stays saved and the change is still accepted.
					try {
						((CalbeVoApplication)getApplicationContext()).updatePokeSchedule(
								SocialScopePreferences.getInstance().getString(
										"PREFERENCE_SS_REFRESH_INTERVAL", null));
					} catch (Exception e) {
					}

					ss_refresh.setSummary((String) newValue);

					return true;
				}
			});
		}
	}

	/**
	 * The sharing group is disabled when a user profile exists with no accounts for type (byte) 1;
	 * the like checkbox then gets no listener. Otherwise, including when there is no user profile
	 * at all, the checkbox shows and writes the opengraph like flag, which defaults to true.
	 */
	private void setupSharing() {
		final CheckBoxPreference facebook_like = (CheckBoxPreference) findPreference(getString(R.string.setting_facebook_likes_key));
		if (facebook_like != null) {

			if (SocialScopePreferences.getInstance().getUserProfile() != null
					&& SocialScopePreferences.getInstance().getUserProfile().getAccounts((byte) 1)
							.isEmpty()) {
				// The category is used without a null check, so the layout must contain it.
				PreferenceCategory sharingCategory = (PreferenceCategory) findPreference(getString(R.string.setting_group_sharing_key));
				sharingCategory.setEnabled(false);
			}
			else {
				facebook_like.setChecked(SocialScopePreferences.getInstance().getBoolean(
						"com.socialscope.post.opengraph.like", true));
				// The flag is stored in SocialScopePreferences, not by the checkbox itself.
				facebook_like.setPersistent(false);

				facebook_like.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						SocialScopePreferences.getInstance().setBoolean(
								"com.socialscope.post.opengraph.like", (Boolean) newValue);
						return true;
					}
				});
			}
		}
	}

	/**
	 * If the lock screen is not supported, the whole lock category is removed from the screen.
	 * Otherwise each of five checkboxes shows one boolean key and writes changes straight back.
	 * Defaults are: enabled true, keep screen on false, show status bar true, time sorted true,
	 * demo movies false.
	 */
	private void setupLockScreen() {

		PreferenceCategory lockCategory = (PreferenceCategory) findPreference(getString(R.string.setting_lockscreen_group_key));

		if (!SocialScopePreferences.isLockScreenSupported()) {
			PreferenceScreen preferenceScreen = (PreferenceScreen) findPreference(getString(R.string.setting_screen_key));
			// The screen is used without a null check, so the layout must define it under this
			// key.
			preferenceScreen.removePreference(lockCategory);
		}
		else {

			final CheckBoxPreference button = (CheckBoxPreference) findPreference(getString(R.string.setting_enable_lockscreen_key));
			if (button != null) {
				button.setChecked(SocialScopePreferences.getInstance().getBoolean("com.socialscope.lockscreen.enabled",
						true));
				button.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						SocialScopePreferences.getInstance().setBoolean("com.socialscope.lockscreen.enabled",
								(Boolean) newValue);

						return true;
					}
				});
			}

			final CheckBoxPreference button1 = (CheckBoxPreference) findPreference(getString(R.string.setting_lockscreen_screen_on_key));
			if (button1 != null) {
				button1.setChecked(SocialScopePreferences.getInstance().getBoolean(
						"com.socialscope.lockscreen.keep_screen_on", false));
				button1.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						SocialScopePreferences.getInstance().setBoolean("com.socialscope.lockscreen.keep_screen_on",
								(Boolean) newValue);

						return true;
					}

				});
			}

			final CheckBoxPreference button2 = (CheckBoxPreference) findPreference(getString(R.string.setting_lockscreen_show_status_bar_key));
			if (button2 != null) {
				button2.setChecked(SocialScopePreferences.getInstance().getBoolean(
						"com.socialscope.lockscreen.show_status_bar", true));
				button2.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						SocialScopePreferences.getInstance().setBoolean("com.socialscope.lockscreen.show_status_bar",
								(Boolean) newValue);

						return true;
					}
				});
			}

			final CheckBoxPreference button3 = (CheckBoxPreference) findPreference(getString(R.string.setting_lockscreen_time_sorted_key));
			if (button3 != null) {
				button3.setChecked(SocialScopePreferences.getInstance().getBoolean(
						"com.socialscope.lockscreen.time_sorted", true));
				button3.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						SocialScopePreferences.getInstance().setBoolean("com.socialscope.lockscreen.time_sorted",
								(Boolean) newValue);

						return true;
					}
				});
			}

			final CheckBoxPreference button4 = (CheckBoxPreference) findPreference(getString(R.string.setting_lockscreen_demo_movies_key));
			if (button4 != null) {
				button4.setChecked(SocialScopePreferences.getInstance().getBoolean(
						"com.socialscope.lockscreen.demo.movie.enabled", false));
				button4.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						SocialScopePreferences.getInstance().setBoolean("com.socialscope.lockscreen.demo.movie.enabled",
								(Boolean) newValue);

						return true;
					}
				});
			}
		}
	}

	/**
	 * Sets up the advanced group: rating, feedback, about, version summary and log out. One button
	 * variable is reused for each lookup, and any entry missing from the layout is skipped.
	 */
	private void setupAdvanceSection() {

		PreferenceCategory advancedCategory = (PreferenceCategory) findPreference(getString(R.string.setting_advance_group_key));
		Preference button = null;

		button = (Preference) findPreference(getString(R.string.setting_rate_key));
		if (button != null) {

			// With no market app installed, the rate entry is removed. If the advanced category is
			// missing, the entry stays visible with no click listener.
			if (!Utilities.isAnyMarketInstalled(this)) {
				if (advancedCategory != null)
					advancedCategory.removePreference(button);
			}
			else {
				button.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {

						if (mAppirater == null)
							mAppirater = new Appirater(LockSettingsActivity.this);

						// Asks the shared Appirater instance to show the rating alert on every
						// click.
						mAppirater.showRatingAlert();

						return true;
					}
				});
			}
		}

		button = (Preference) findPreference(getString(R.string.setting_feedback_key));
		if (button != null) {
			button.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {
					Intent intent = new Intent(LockSettingsActivity.this, SendFeedbackActivity.class);
					startActivity(intent);

					return true;
				}
			});
		}

		button = (Preference) findPreference(getString(R.string.setting_about_key));
		if (button != null) {
			button.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					Dialog d = NotificationUtilities.createOkDialog(LockSettingsActivity.this,
							R.string.top_secret_message, null);
					d.show();

					return true;
				}
			});
		}

		button = (Preference) findPreference(getString(R.string.setting_version_key));
		if (button != null) {
			// Builds the version summary. In debug mode it adds domain lines, giving "<version>
			// Development Mode", then "App Domain: <domain>" and "Web Domain: <domain>" on new
			// lines.
			StringBuffer sb = new StringBuffer();
			// Requires the application object to be an CalbeVoApplication, as does the
			// reschedule call above.
			sb.append(((CalbeVoApplication)getApplicationContext()).getCurrentVersion());

			if (Constant.DEBUG_MODE) {
				sb.append(" ");
				sb.append("Development Mode");
				sb.append("\n");
				sb.append("App Domain: ");
				sb.append(Constant.ss_domain);
				sb.append("\n");
				sb.append("Web Domain: ");
				sb.append(Constant.ss_web_domain);
			}

			button.setSummary(sb.toString());
		}

		button = (Preference) findPreference(getString(R.string.setting_logout_key));
		if (button != null) {
			button.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {

					if (Constant.DEBUG_MODE)
						Log.d(TAG, "Sending INTENT_ACTION_LOGGED_OUT");
					// Sent before the login screen starts. This screen's own receiver also gets
					// it, unregisters and finishes, and the finish call below still runs.
					sendBroadcast(new Intent(CalbeVoApplication.INTENT_ACTION_LOGGED_OUT));

					Intent intent = new Intent(LockSettingsActivity.this, LoginOptionsActivity.class);
					// CLEAR_TOP closes activities above an existing login screen in the task
					// instead of adding a second one.
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);

					LockSettingsActivity.this.finish();

					return true;
				}

			});
		}
	}

	@Override
	public void onDestroy() {
		if (broadcast_reciever != null) {
			try {
				// If onReceive has already unregistered, this second call throws
				// IllegalArgumentException, which the catch absorbs.
				broadcast_reciever.unregister();
			} catch (Exception e) {
			}
		}

		// The base onDestroy runs last, after the receiver is released.
		super.onDestroy();
	}

}
