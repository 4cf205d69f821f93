package com.calbevo.lib.activity.profile;

import android.os.Bundle;

import com.calbevo.lib.R;

/**
 * <pre>
 * 
 * This class defines the LinkedIn profile information
 * 
 * </pre>
 * @see ProfileActivity
 */
public class LinkedinProfileActivity extends ProfileActivity
{
	/**
	 * Used for debugging
	 */
	public static final String TAG = LinkedinProfileActivity.class.getSimpleName();

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setTitle("LinkedIn Settings");
		
		// Only the XML is loaded. No profile options, streams or sign-out handler are bound on
		// this screen.
		this.addPreferencesFromResource( R.xml.network_linkedin_preference );
	}
}
