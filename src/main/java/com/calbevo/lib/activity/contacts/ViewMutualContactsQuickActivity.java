/*
 * Shows a profile header and that profile's mutual friends, split into Twitter and Facebook
 * sections. The profile arrives as a NetworkProfile passed as a Serializable intent extra under
 * KEY_CONTACT. onCreate builds one row per mutual friend and tags it with the friend's UpdateUser.
 * A shared click listener turns that tag into a ContactRecord and opens NetworkProfileActivity. A
 * section's title is set visible only when a friend of that network is found.
 */
package com.calbevo.lib.activity.contacts;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calbevo.lib.R;
import com.calbevo.lib.enumerations.NetworkType;
import com.calbevo.lib.image.urlimage.URLImageView;
import com.calbevo.lib.image.urlimage.UrlImageViewHelper;
import com.calbevo.lib.util.Utilities;
import com.calbevo.lib.vo.contacts.ContactRecord;
import com.calbevo.lib.vo.user.NetworkProfile;
import com.calbevo.lib.vo.user.UpdateUser;
import com.google.android.apps.analytics.easytracking.TrackedActivity;

import java.util.Iterator;

public class ViewMutualContactsQuickActivity extends TrackedActivity {
	
	private final static String TAG = ViewMutualContactsQuickActivity.class.getSimpleName();
	
	public final static String KEY_CONTACT = "ViewMutualContactsQuickActivity.KEY_CONTACT";
	
	private NetworkProfile contact = null;
	

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.contact_mutual_contacts_view);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Stays null if the extra is missing; the header and all friend rows are then skipped.
            contact = (NetworkProfile)extras.getSerializable(KEY_CONTACT);
        }

        TextView mutual_twitter_friends_title = (TextView)findViewById(R.id.mutual_twitter_friends_title);
        TextView mutual_facebook_friends_title = (TextView)findViewById(R.id.mutual_facebook_friends_title);
        
        LinearLayout mutual_twitter_friends = (LinearLayout)findViewById(R.id.mutual_twitter_friends);
        LinearLayout mutual_facebook_friends = (LinearLayout)findViewById(R.id.mutual_facebook_friends);
        
        View.OnClickListener clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d(TAG, "Clicked");
				// The tag is the UpdateUser stored when the row was built; views without one are
				// ignored.
				Object tag = v.getTag();
				if (tag instanceof UpdateUser) {
					UpdateUser user = (UpdateUser)tag;
					ContactRecord contact = new ContactRecord();
					contact._network = user.getNetwork();
					contact.source_account = null;
					contact.uid = user.getUid();
					contact.fullname = user.getDisplayName();
					contact.username = user.getUsername();
					contact.profileimage = user.getDisplayPicUrl();

					Intent intent = new Intent(ViewMutualContactsQuickActivity.this, NetworkProfileActivity.class);
					// If NetworkProfileActivity is already in the task, the activities above it
					// are cleared, so repeated taps do not stack profile screens.
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					// This literal key must match the one the receiving activity reads.
					intent.putExtra("com.scope.network.profile.contact", contact);
					startActivity(intent);
				}
			}
		};
        
		LayoutInflater inflator = LayoutInflater.from(this);
		if (contact != null) {
			// Must run before any row is added, because each row's photo uses the contact_photo id
			// and the header lookup should find only the header's view.
			setupDetailHeader();
			if (contact.mutuals_friends != null) {
				Iterator<UpdateUser> iter = contact.mutuals_friends.iterator();
				// One LayoutParams instance (full width, wrapped height) is shared by every
				// divider.
				ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				while(iter.hasNext()) {
					UpdateUser user = iter.next();
					if (user != null) {
						// Stays null for users on any other network, so they get no row.
						View contact_view = null;
						// network 0: Twitter, network 1: Facebook
						if (user.getNetwork() == NetworkType.twitter) {
							mutual_twitter_friends_title.setVisibility(View.VISIBLE);
							// The row is inflated without a parent, so its root layout params from
							// XML are dropped and addView applies default ones.
							contact_view = inflator.inflate(R.layout.contact_item, null);
						} else if (user.getNetwork() == NetworkType.facebook) {
							mutual_facebook_friends_title.setVisibility(View.VISIBLE);
							contact_view = inflator.inflate(R.layout.contact_item, null);
						}
						if (contact_view != null) {
							URLImageView profile_pic = (URLImageView) contact_view.findViewById(R.id.contact_photo);
							TextView name = (TextView)contact_view.findViewById(R.id.name);
							TextView description = (TextView)contact_view.findViewById(R.id.description);
							
							if (name != null) {
								name.setText(user.getDisplayName());
							}
							if (description != null) {
								description.setText(user.getUsername());
							}
							if (profile_pic != null) {
								String picUrl = user.getDisplayPicUrl();
								if (!TextUtils.isEmpty(picUrl)) {
									// Friend pictures go through the network-aware URL builder,
									// unlike the header, which uses buildImageDownloadUri without
									// a network.
									String built_url = (String) Utilities.buildProfileImageDownloadUri(user.getNetwork(), picUrl, Utilities.ResizeType.profile);
									UrlImageViewHelper.setUrlDrawable(profile_pic, built_url, 1);
								} else {
									profile_pic.resetImage();
								}
							}
							contact_view.setClickable(true);
							contact_view.setOnClickListener(clickListener);
							// The click listener reads this tag back to build the ContactRecord.
							contact_view.setTag(user);
	
							if (user.getNetwork() == NetworkType.twitter) {
								mutual_twitter_friends.addView(contact_view);
								
								// Every row is followed by its own divider, so each section also
								// ends with a divider.
								ImageView divider = new ImageView(this);
								divider.setLayoutParams(params);
								divider.setBackgroundResource(android.R.drawable.divider_horizontal_bright);
								mutual_twitter_friends.addView(divider);
							} else if (user.getNetwork() == NetworkType.facebook) {
								mutual_facebook_friends.addView(contact_view);
								
								ImageView divider = new ImageView(this);
								divider.setLayoutParams(params);
								divider.setBackgroundResource(android.R.drawable.divider_horizontal_bright);
								mutual_facebook_friends.addView(divider);
							}
							
						}
					}
				}
			}
		}
		
    }
    
    protected void setupDetailHeader() {
    	TextView name = (TextView)findViewById(R.id.actionbar_sender_name);
    	// Assumes contact is non-null; onCreate calls this only after that check.
    	name.setText(contact.getName());
        
        URLImageView photo = (URLImageView) findViewById(R.id.contact_photo);
        String picUrl = contact.getPhoto();
        if (!TextUtils.isEmpty(picUrl)) {
        	String built_url = (String) Utilities.buildImageDownloadUri(picUrl, Utilities.ResizeType.profile);
        	UrlImageViewHelper.setUrlDrawable(photo, built_url, 1);
        } else {
        	photo.resetImage();
        }
    }

    @Override
    public void onBackPressed() {
		finish();
    }
}
