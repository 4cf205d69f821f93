/*
 * Builds the Foursquare settings screen on top of ProfileActivity. It inflates the preference XML,
 * fills the stream subscription list for network byte 4, wires a check-in toggle and binds
 * sign-out. The toggle is checked when the checkins key is absent from the profile's
 * disabled-option set.
 */
package com.calbevo.lib.activity.profile;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;

import com.calbevo.lib.R;
import com.calbevo.lib.vo.profile.AccountProfile;

/**
 * <pre>
 * 
 * This class defines the Foursquare profile information
 * 
 * </pre>
 * @see ProfileActivity
 */
public class FourSquareProfileActivity extends ProfileActivity
{
	/**
	 * Used for debugging
	 */
	public static final String TAG = FourSquareProfileActivity.class.getSimpleName();

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The base onCreate resolves this.profile, which the setup calls need.
		super.onCreate(savedInstanceState);
		this.setTitle("Foursquare Settings");
		
		this.addPreferencesFromResource( R.xml.network_foursq_preference );
		// Network byte 4 picks the NetworkType whose account-bound streams become subscription
		// checkboxes.
		this.setupStreams((byte) 4);
		this.setupStreamSection();
		this.setupSignOut();
	}

	/**
	 * Configure the settings
	 */
	private void setupStreamSection()
	{
		final CharSequence[] stream_states = this.getResources().getStringArray(R.array.stream_states);

		final CheckBoxPreference checkins = (CheckBoxPreference) this.findPreference( getString(R.string.setting_foursq_checkin_key) );
		
		// checkins
		if(checkins!=null)
		{
			CharSequence state;
			// A present checkins key means off, which shows stream_states[0] with the box
			// unchecked.
			if(this.profile.getDisabledOption().contains(AccountProfile.property_keys.checkins.toString()))
			{
				state=stream_states[0];
				checkins.setChecked(false);
			}
			else
			{
				state=stream_states[1];
				checkins.setChecked(true);
			}
			checkins.setSummary(state);
			// Not written to SharedPreferences; the profile's disabled options hold the state
			// until the base class saves it in onPause.
			checkins.setPersistent(false);
			checkins.setOnPreferenceChangeListener(
					new Preference.OnPreferenceChangeListener()
					{
						public boolean onPreferenceChange(Preference arg0,Object arg1)
						{
							// Checking removes the key and unchecking adds it; returning true lets
							// the box update.
							if((Boolean) arg1)
							{
								checkins.setSummary(stream_states[1]);
								FourSquareProfileActivity.this.profile.removeDisabledOption(AccountProfile.property_keys.checkins.toString());
							}
							else
							{
								checkins.setSummary(stream_states[0]);
								FourSquareProfileActivity.this.profile.addDisabledOption(AccountProfile.property_keys.checkins.toString());
							}
							return true;
						}
					});
		}
	}
}
