/*
 * Builds the Flickr settings screen on top of ProfileActivity by inflating its preference XML,
 * wiring a photos toggle and an activity toggle, then binding sign-out. Each toggle is checked
 * when its property key is absent from the profile's disabled-option set, and flipping it adds the
 * key to that set or removes it. Unlike some sibling screens, it never calls setupStreams, so no
 * stream subscription list is built here.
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
 * This class defines the Flickr profile information
 * 
 * </pre>
 * @see ProfileActivity
 */
public class FlickrProfileActivity extends ProfileActivity
{
	/**
	 * Used for debugging
	 */
	public static final String TAG = FlickrProfileActivity.class.getSimpleName();
	
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The base onCreate must run first, because it resolves this.profile, which both setup
		// methods read.
		super.onCreate(savedInstanceState);
		this.setTitle("Flickr Settings");
		
		// Inflate before the setup calls, since they look up preferences by key and skip any that
		// are absent.
		this.addPreferencesFromResource( R.xml.network_flickr_preference );
		this.setupStreamSection();
		this.setupSignOut();
	}
	
	/**
	 * Configure the settings
	 */
	private void setupStreamSection()
	{
		// Index 0 is the disabled summary and index 1 the enabled one.
		final CharSequence[] stream_states = this.getResources().getStringArray(R.array.stream_states);

		final CheckBoxPreference photos = (CheckBoxPreference) this.findPreference( getString(R.string.setting_flickr_photos_key) );
		
		// photos
		if(photos!=null)
		{
			CharSequence state;
			// With photos in the disabled set, the box starts unchecked and shows
			// stream_states[0].
			if(this.profile.getDisabledOption().contains(AccountProfile.property_keys.photos.toString()))
			{
				state=stream_states[0];
				photos.setChecked(false);
			}
			else
			{
				state=stream_states[1];
				photos.setChecked(true);
			}
			photos.setSummary(state);
			// The state is kept only in the profile's disabled options; the base class saves
			// profiles in onPause.
			photos.setPersistent(false);
			photos.setOnPreferenceChangeListener(
					new Preference.OnPreferenceChangeListener()
					{
						public boolean onPreferenceChange(Preference arg0,Object arg1)
						{
							// Checking clears the key from the disabled set and unchecking adds
							// it; true accepts the change.
							if((Boolean) arg1)
							{
								photos.setSummary(stream_states[1]);
								FlickrProfileActivity.this.profile.removeDisabledOption(AccountProfile.property_keys.photos.toString());
							}
							else
							{
								photos.setSummary(stream_states[0]);
								FlickrProfileActivity.this.profile.addDisabledOption(AccountProfile.property_keys.photos.toString());
							}
							return true;
						}
					});
		}

		final CheckBoxPreference activity = (CheckBoxPreference) this.findPreference( getString(R.string.setting_flickr_activity_key) );
		
		// activity
		if(activity!=null)
		{
			CharSequence state;
			// Same pattern as photos, keyed on the activity property.
			if(this.profile.getDisabledOption().contains(AccountProfile.property_keys.activity.toString()))
			{
				state=stream_states[0];
				activity.setChecked(false);
			}
			else
			{
				state=stream_states[1];
				activity.setChecked(true);
			}
			activity.setSummary(state);
			activity.setPersistent(false);
			activity.setOnPreferenceChangeListener(
					new Preference.OnPreferenceChangeListener()
					{
						public boolean onPreferenceChange(Preference arg0,Object arg1)
						{
							if((Boolean) arg1)
							{
								activity.setSummary(stream_states[1]);
								FlickrProfileActivity.this.profile.removeDisabledOption(AccountProfile.property_keys.activity.toString());
							}
							else
							{
								activity.setSummary(stream_states[0]);
								FlickrProfileActivity.this.profile.addDisabledOption(AccountProfile.property_keys.activity.toString());
							}
							return true;
						}
					});
		}		
	}
}
