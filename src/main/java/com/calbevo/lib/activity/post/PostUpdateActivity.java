/*
 * Hosts the post editor. Users without stored credentials are sent to the login options screen;
 * otherwise a PostFragment built from the launching intent's extras is added as the content, and
 * back presses go to it.
 */
package com.calbevo.lib.activity.post;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.calbevo.lib.R;
import com.calbevo.lib.SocialScopeFragmentActivity;
import com.calbevo.lib.activity.LoginOptionsActivity;
import com.calbevo.lib.util.SocialScopePreferences;

public class PostUpdateActivity extends SocialScopeFragmentActivity {

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		enable_analytics = true;
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.empty_content_view);

		if (!SocialScopePreferences.getInstance().hasCredentials() ) {
			Intent intent = new Intent(this, LoginOptionsActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		} else if (getSupportFragmentManager().findFragmentById(android.R.id.content) == null) {
			// The intent extras become the fragment's arguments, carrying values such as the post
			// type, prerequisite, url or draft id that callers set.
			Fragment frag = Fragment.instantiate(this, PostFragment.class.getName(), getIntent().getExtras());
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, frag).commit();
		}
	}
	@Override
	public void onBackPressed() {
		// super is not called, so leaving the screen is up to the fragment; with no PostFragment,
		// back does nothing.
		Fragment frag = getSupportFragmentManager().findFragmentById(android.R.id.content);
		if (frag != null && frag instanceof PostFragment) {
			((PostFragment)frag).onBackPressed();
		}
	}
}
