package com.calbevo.lib.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.calbevo.lib.CalbeVoApplication;
import com.calbevo.lib.R;
import com.calbevo.lib.SocialScopeFragmentActivity;
import com.calbevo.lib.fragments.LockScreenMenuFragment;
import com.calbevo.lib.util.SocialScopePreferences;

/**
 * Lock screen activity hosting the menu fragment. Sends the user to the
 * login options when credentials or the user profile are missing.
 *
 */
public class LockMainScreenActivity extends SocialScopeFragmentActivity {

    /**
     * Analytics category prepended to each tracked page view.
     */
    private static final String mAnalyticsSessionCategory ="LockScreen";
    private static String TAG = LockScreenPagerActivity.class.getSimpleName();

	protected Handler mHandler = new Handler();

    /**
     * Stores the instance state of the Fragment.
     */
    protected Bundle mFragmentState = null;

    /**
     * Main Application Fragment
     */
    protected LockScreenMenuFragment mMenuFragment = null;


    @Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        CalbeVoApplication ss = (CalbeVoApplication)getApplication();
        if (ss.getConnection().hasCredentials() &&
                SocialScopePreferences.getInstance().getUserProfile() != null) {
            DebugLog(TAG, "onCREATE!! before setContentView (TIMING: "+ System.currentTimeMillis()+")");
            setContentView(R.layout.fragment_container);
            DebugLog(TAG, "onCREATE!! savedInstancestate null: "+ (savedInstanceState == null)+"(TIMING: "+ System.currentTimeMillis()+")");
            getIntent().getExtras();
            init();
        }
        else {
            // no account set or information was missing: go back to the login options
            Intent intent = new Intent(this, LoginOptionsActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Override as a helper to prepend the Activity category to each
     * pageview path
     *
     * @param pagePath
     */
    @Override
    public void trackPageView(String pagePath) {
        super.trackPageView(mAnalyticsSessionCategory + "/" + pagePath+"/");
    }

    @Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
        DebugLog(TAG,"onRestoreInstanceState!!" );
   }

    @Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

    protected void init() {
		DebugLog(TAG, "Initializing loader");

		if (mMenuFragment == null) {
            mMenuFragment = new LockScreenMenuFragment();
		}

        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, mMenuFragment).commitAllowingStateLoss();
	}
}
