/*
 * Builds the settings screen for one Twitter account profile. onCreate loads the preference
 * layout, then sets up two list choices, photo upload and display name, which read and write
 * string properties on the inherited profile. Three stream checkboxes, tweets, mentions and direct
 * messages, add or remove keys in the profile's disabled-option set. A profile entry opens an OK
 * dialog, and sign-out comes last. The lists and checkboxes are set not to persist, so their
 * changes are kept in the profile object.
 */
package com.calbevo.lib.activity.profile;

import android.app.Dialog;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.text.TextUtils;

import com.calbevo.lib.R;
import com.calbevo.lib.util.NotificationUtilities;
import com.calbevo.lib.vo.profile.AccountProfile;

public class TwitterProfileActivity extends ProfileActivity {
	public static final String TAG = TwitterProfileActivity.class.getSimpleName();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Reads the inherited profile right after the base onCreate, before any preference exists.
		setTitle("Twitter " + profile.getUsername() + " Settings");

		// Must come before the setup calls below, since each finds its preferences by key and
		// skips any it cannot find.
		addPreferencesFromResource(R.xml.network_twitter_preference);

		setupTopSection();
		setupStreams((byte) 0);
		setupStreamSection();

		final Preference service = (Preference) findPreference(getString(R.string.setting_twitter_profile_key));
		if (service != null) {
			service.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {
					Dialog d = NotificationUtilities.createOkDialog(TwitterProfileActivity.this,
							R.string.top_secret_message, null);
					d.show();

					return true;
				}
			});
		}

		setupSignOut();
	}

	/**
	 * Each list takes its first value from a profile string property. A null or empty string keeps
	 * the layout's default selection. The summary then shows the label of whichever value is
	 * current.
	 */
	private void setupTopSection() {
		final ListPreference photo = (ListPreference) findPreference(getString(R.string.setting_twitter_photo_upload_key));
		if (photo != null) {
			// set initial value
			String value = profile.getString(AccountProfile.property_keys.photo_upload.toString());
			if (!TextUtils.isEmpty(value)) {
				photo.setValue(value);
			}
			// getEntry gives the label for the current value, or null if no entry matches, which
			// leaves the summary blank.
			photo.setSummary(photo.getEntry());
			photo.setPersistent(false);

			photo.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					// Stores the raw value string in the profile, not its display label.
					profile.addProperty(AccountProfile.property_keys.photo_upload.toString(), (String) newValue);
					int index = photo.findIndexOfValue((String) newValue);
					// Maps the new value back to its label. With values {a, b} and newValue b,
					// index is 1 and the second entry becomes the summary. An unknown value gives
					// -1 and a null summary.
					photo.setSummary(index >= 0 ? photo.getEntries()[index] : null);

					return true;
				}
			});
		}

		final ListPreference name = (ListPreference) findPreference(getString(R.string.setting_twitter_display_name_key));
		if (name != null) {
			// set initial value
			String value = profile.getString(AccountProfile.property_keys.display_name.toString());
			if (!TextUtils.isEmpty(value)) {
				name.setValue(value);
			}
			name.setSummary(name.getEntry());
			name.setPersistent(false);

			name.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					profile.addProperty(AccountProfile.property_keys.display_name.toString(), (String) newValue);
					int index = name.findIndexOfValue((String) newValue);
					name.setSummary(index >= 0 ? name.getEntries()[index] : null);

					return true;
				}
			});
		}

	}

	/**
	 * All three checkboxes follow one pattern. Checked means the matching key is absent from the
	 * profile's disabled-option set. The summary is stream_states[1] when on and stream_states[0]
	 * when off, so the array needs at least two entries.
	 */
	private void setupStreamSection() {
		final CharSequence[] stream_states = getResources().getStringArray(R.array.stream_states);

		final CheckBoxPreference streams = (CheckBoxPreference) findPreference(getString(R.string.setting_twitter_tweets_key));
		if (streams != null) {
			final CharSequence state;
			if (profile.getDisabledOption().contains(AccountProfile.property_keys.friend.toString())) {
				state = stream_states[0];
				streams.setChecked(false);
			} else {
				state = stream_states[1];
				streams.setChecked(true);
			}

			streams.setSummary(state);
			// The checkbox does not save its own value; the profile's disabled set holds the
			// state.
			streams.setPersistent(false);

			streams.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					// Turning on removes the key and turning off adds it, so later reads of
					// getDisabledOption reflect the toggle.
					if (((Boolean) newValue).booleanValue()) {
						streams.setSummary(stream_states[1]);
						profile.removeDisabledOption(AccountProfile.property_keys.friend.toString());

					} else {
						streams.setSummary(stream_states[0]);
						profile.addDisabledOption(AccountProfile.property_keys.friend.toString());
					}

					// Returning true lets the checkbox take the new state.
					return true;
				}
			});
		}

		final CheckBoxPreference reply = (CheckBoxPreference) findPreference(getString(R.string.setting_twitter_mentions_key));
		if (reply != null) {
			final CharSequence state;
			// Same test as the tweets box, but on the reply key.
			if (profile.getDisabledOption().contains(AccountProfile.property_keys.reply.toString())) {
				state = stream_states[0];
				reply.setChecked(false);
			} else {
				state = stream_states[1];
				reply.setChecked(true);
			}

			reply.setSummary(state);
			reply.setPersistent(false);

			reply.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					if (((Boolean) newValue).booleanValue()) {
						reply.setSummary(stream_states[1]);
						profile.removeDisabledOption(AccountProfile.property_keys.reply.toString());

					} else {
						reply.setSummary(stream_states[0]);
						profile.addDisabledOption(AccountProfile.property_keys.reply.toString());
					}

					return true;
				}
			});
		}

		final CheckBoxPreference direct = (CheckBoxPreference) findPreference(getString(R.string.setting_twitter_direct_key));
		if (direct != null) {
			final CharSequence state;
			// Same test again, on the direct key.
			if (profile.getDisabledOption().contains(AccountProfile.property_keys.direct.toString())) {
				state = stream_states[0];
				direct.setChecked(false);
			} else {
				state = stream_states[1];
				direct.setChecked(true);
			}

			direct.setSummary(state);
			direct.setPersistent(false);

			direct.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					if (((Boolean) newValue).booleanValue()) {
						direct.setSummary(stream_states[1]);
						profile.removeDisabledOption(AccountProfile.property_keys.direct.toString());

					} else {
						direct.setSummary(stream_states[0]);
						profile.addDisabledOption(AccountProfile.property_keys.direct.toString());
					}

					return true;
				}
			});
		}
	}
}
