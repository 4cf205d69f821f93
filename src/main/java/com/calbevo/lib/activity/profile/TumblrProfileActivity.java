/*
 * Builds the settings screen for a Tumblr account profile. After the base class runs, it loads the
 * preference layout and sets up streams, a dashboard checkbox and sign-out. The checkbox shows
 * whether the dashboard key is missing from the profile's disabled-option set, and toggling it
 * edits that set.
 */
package com.calbevo.lib.activity.profile;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;

import com.calbevo.lib.R;
import com.calbevo.lib.vo.profile.AccountProfile;

public class TumblrProfileActivity extends ProfileActivity {
	public static final String TAG = TumblrProfileActivity.class.getSimpleName();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitle("Tumblr Settings");

		// Must come before the setup calls, since each finds its preferences by key and skips any
		// that are missing.
		addPreferencesFromResource(R.xml.network_tumblr_preference);

		setupStreams((byte) 6);
		setupStreamSection();
		setupSignOut();
	}

	private void setupStreamSection() {
		final CharSequence[] stream_states = getResources().getStringArray(R.array.stream_states);

		final CheckBoxPreference checkins = (CheckBoxPreference) findPreference(getString(R.string.setting_tumblr_dashboard_key));
		if (checkins != null) {
			final CharSequence state;
			// Checked means enabled: the key in the disabled set gives stream_states[0] and
			// unchecked, its absence gives stream_states[1] and checked.
			if (profile.getDisabledOption().contains(AccountProfile.property_keys.dboard.toString())) {
				state = stream_states[0];
				checkins.setChecked(false);
			} else {
				state = stream_states[1];
				checkins.setChecked(true);
			}
			checkins.setSummary(state);
			// The profile holds this state, so the checkbox writes nothing itself.
			checkins.setPersistent(false);

			checkins.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					if (((Boolean) newValue).booleanValue()) {
						checkins.setSummary(stream_states[1]);
						profile.removeDisabledOption(AccountProfile.property_keys.dboard.toString());

					} else {
						checkins.setSummary(stream_states[0]);
						profile.addDisabledOption(AccountProfile.property_keys.dboard.toString());
					}

					return true;
				}

			});
		}
	}

}
