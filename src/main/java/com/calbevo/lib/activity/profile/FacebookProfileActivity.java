/*
 * Builds the Facebook settings screen on top of ProfileActivity: onCreate inflates the preference
 * XML, then wires the page toggle, the stream subscription list, the feed toggle and the sign-out
 * entry, in that order. Each toggle mirrors whether a property key is absent from the shared
 * profile's disabled-option set, so checked means absent. Toggling adds the key to that set or
 * removes it, and the base class writes the profiles out in onPause. Notification and
 * private-message toggles are wired only when the app is not a lock screen app.
 */
package com.calbevo.lib.activity.profile;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;

import com.calbevo.lib.Constant;
import com.calbevo.lib.R;
import com.calbevo.lib.vo.profile.AccountProfile;

public class FacebookProfileActivity extends ProfileActivity
{
	/**
	 * Used for debugging
	 */
	public static final String TAG = FacebookProfileActivity.class.getSimpleName();
	
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The base onCreate resolves this.profile, and every setup call below reads it, so it must
		// run first.
		super.onCreate(savedInstanceState);
		setTitle("Facebook Settings");
		
		// The preferences must be inflated before the setup calls, because each one finds its
		// preference by key and does nothing when findPreference returns null.
		this.addPreferencesFromResource( R.xml.network_facebook_preference );
		this.setupTopSection();
		// Network byte 1 selects the NetworkType whose supported streams fill the streams
		// category.
		this.setupStreams((byte) 1);
		this.setupStreamSection();
		this.setupSignOut();
	}
	
		
	/**
	 * Configure the top profile section
	 */
	private void setupTopSection()
	{
		// Index 0 is the summary for a disabled option and index 1 for an enabled one, so the
		// array needs at least two entries.
		final CharSequence[] stream_states = this.getResources().getStringArray(R.array.stream_states);

		// Facebook pages setting
		final CheckBoxPreference pages = (CheckBoxPreference) this.findPreference( getString(R.string.setting_facebook_page_key) );
		if(pages!=null)
		{
			CharSequence state;
			// A key present in the disabled set means off; for example, with fb_page_post present
			// the box starts unchecked with summary stream_states[0].
			if(this.profile.getDisabledOption().contains(AccountProfile.property_keys.fb_page_post.toString()))
			{
				state=stream_states[0];
				pages.setChecked(false);
			}
			else
			{
				state=stream_states[1];
				pages.setChecked(true);
			}
			pages.setSummary(state);
			// Not persisted: the checked state lives only in the profile's disabled options and
			// not in SharedPreferences.
			pages.setPersistent(false);
			pages.setOnPreferenceChangeListener(
					new Preference.OnPreferenceChangeListener()
					{
						public boolean onPreferenceChange(Preference arg0,Object arg1)
						{
							// The new value is the proposed checked state; checking removes the
							// key from the disabled set, unchecking adds it, and returning true
							// lets the checkbox take the change.
							if((Boolean) arg1)
							{
								pages.setSummary(stream_states[1]);
								FacebookProfileActivity.this.profile.removeDisabledOption(AccountProfile.property_keys.fb_page_post.toString());
							}
							else
							{
								pages.setSummary(stream_states[0]);
								FacebookProfileActivity.this.profile.addDisabledOption(AccountProfile.property_keys.fb_page_post.toString());
							}
							return true;
						}
					});
		}
	}

	/**
	 * Configure the stream section
	 */
	private void setupStreamSection()
	{
		final CharSequence[] stream_states = this.getResources().getStringArray(R.array.stream_states);
		final CheckBoxPreference feed = (CheckBoxPreference) this.findPreference( getString(R.string.setting_facebook_feed_key) );
		
		// news feed
		if(feed!=null)
		{
			CharSequence state;
			// Same pattern as the page toggle, keyed on the stream property.
			if(this.profile.getDisabledOption().contains(AccountProfile.property_keys.stream.toString()))
			{
				state=stream_states[0];
				feed.setChecked(false);
			}
			else
			{
				state=stream_states[1];
				feed.setChecked(true);
			}
			feed.setSummary(state);
			feed.setPersistent(false);
			feed.setOnPreferenceChangeListener(
					new Preference.OnPreferenceChangeListener()
					{
						public boolean onPreferenceChange(Preference arg0,Object arg1)
						{
							if((Boolean) arg1)
							{
								feed.setSummary(stream_states[1]);
								FacebookProfileActivity.this.profile.removeDisabledOption(AccountProfile.property_keys.stream.toString());
							}
							else
							{
								feed.setSummary(stream_states[0]);
								FacebookProfileActivity.this.profile.addDisabledOption(AccountProfile.property_keys.stream.toString());
							}
							return true;
						}
					});
		}
		
		// if this is NOT a lockscreen app
		// add the following things
		if(!Constant.IsLockScreenApp())
		{
			// In a lock screen app this block is skipped, so these two preferences keep only what
			// the XML gives them, with no state from the profile and no listener.
			final CheckBoxPreference notification = (CheckBoxPreference) this.findPreference( getString(R.string.setting_facebook_notify_key) );
			
			// notification
			if(notification!=null)
			{
				CharSequence state;
				if(this.profile.getDisabledOption().contains(AccountProfile.property_keys.notify.toString()))
				{
					state=stream_states[0];
					notification.setChecked(false);
				}
				else
				{
					state=stream_states[1];
					notification.setChecked(true);
				}
				notification.setSummary(state);
				notification.setPersistent(false);
				notification.setOnPreferenceChangeListener(
						new Preference.OnPreferenceChangeListener()
						{
							public boolean onPreferenceChange(Preference arg0,Object arg1)
							{
								if((Boolean) arg1)
								{
									notification.setSummary(stream_states[1]);
									FacebookProfileActivity.this.profile.removeDisabledOption(AccountProfile.property_keys.notify.toString());
								}
								else
								{
									notification.setSummary(stream_states[0]);
									FacebookProfileActivity.this.profile.addDisabledOption(AccountProfile.property_keys.notify.toString());
								}
								return true;
							}
						});
			}
			
			final CheckBoxPreference inbox = (CheckBoxPreference) this.findPreference( getString(R.string.setting_facebook_private_key) );
	
			// private message
			if(inbox!=null)
			{
				CharSequence state;
				// Same disabled-set test, keyed on the inbox property.
				if(this.profile.getDisabledOption().contains(AccountProfile.property_keys.inbox.toString()))
				{
					state=stream_states[0];
					inbox.setChecked(false);
				}
				else
				{
					state=stream_states[1];
					inbox.setChecked(true);
				}
				inbox.setSummary(state);
				inbox.setPersistent(false);
				inbox.setOnPreferenceChangeListener(
						new Preference.OnPreferenceChangeListener()
						{
							public boolean onPreferenceChange(Preference arg0,Object arg1)
							{
								if((Boolean) arg1)
								{
									inbox.setSummary(stream_states[1]);
									FacebookProfileActivity.this.profile.removeDisabledOption(AccountProfile.property_keys.inbox.toString());
								}
								else
								{
									inbox.setSummary(stream_states[0]);
									FacebookProfileActivity.this.profile.addDisabledOption(AccountProfile.property_keys.inbox.toString());
								}
								return true;
							}
						});
			}
		}
	}
}
