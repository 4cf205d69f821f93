package com.calbevo.lib.activity.profile;

import android.os.Bundle;

import com.calbevo.lib.R;

/**
 * <pre>
 * 
 * This class defines the Instagram profile information
 * 
 * </pre>
 * @see ProfileActivity
 */
public class InstagramProfileActivity extends ProfileActivity
{
	/**
	 * Used for debugging
	 */
	public static final String TAG = InstagramProfileActivity.class.getSimpleName();
	
	@SuppressWarnings("deprecation")
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setTitle("Instagram Settings");
		
		this.addPreferencesFromResource( R.xml.network_instagram_preference );
		// The byte is the network id whose supported streams fill the streams category.
		this.setupStreams((byte) 7);
		// Empty, but called so this screen follows the same setup order as the other networks.
		this.setupStreamSection();
		this.setupSignOut();
	}
	
	/**
	 * No additional settings for this network
	 */
	private void setupStreamSection()
	{
	}
}
