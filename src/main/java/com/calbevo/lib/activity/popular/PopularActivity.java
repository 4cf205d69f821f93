/*
 * Hosts a tabbed screen where each tab drives one page of a ViewPager through
 * ScopeTabHostPagerAdapter: one tab shows TopicsFragment and the other shows PopularPhotoFragment.
 * onCreate builds the header, the optional ad container and the tabs. A tab is added only when the
 * stored user profile holds accounts of the matching type. onTabChanged moves the pager to the
 * selected tab and repaints the labels, using previous_tab as the shared record of the last
 * selection. Each lifecycle callback is passed on to the ad container when one exists.
 */
package com.calbevo.lib.activity.popular;

import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabSpec;
import android.widget.TabWidget;
import android.widget.TextView;

import com.calbevo.lib.R;
import com.calbevo.lib.SocialScopeFragmentActivity;
import com.calbevo.lib.activity.contacts.ScopeTabHostPagerAdapter;
import com.calbevo.lib.activity.contacts.ScopeTabHostPagerAdapter.ScopeTabScope;
import com.calbevo.lib.listener.HomeSwipeTouchListener;
import com.calbevo.lib.util.SSAdContainer;
import com.calbevo.lib.util.SocialScopePreferences;

public class PopularActivity extends SocialScopeFragmentActivity implements OnTabChangeListener {

	private static final int TOPICS_TAB = 0;
	private static final int PHOTOS_TAB = 1;

	private TabHost tabHost = null;
	private TabWidget tabWidget = null;
	/**
	 * Index of the tab whose label is currently white; onTabChanged grays that label before
	 * storing the new index.
	 */
	private int previous_tab = TOPICS_TAB;

	protected SSAdContainer mAdContainer = null;
	private ScopeTabHostPagerAdapter mTabsAdapter;
	public ViewPager mViewPager;

	/**
	 * Set from string resources in each onCreate and used both as label text and as the tag given
	 * to newTabSpec.
	 */
	private static String TOPIC_TITLE = null;
	private static String PHOTOS_TITLE = null;


	@Override
	public void onDestroy() {
		super.onDestroy();

		if(mAdContainer!=null){
			mAdContainer.destroy();
			// Cleared after destroy so the null checks in the other lifecycle callbacks skip it.
			mAdContainer = null;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		if(mAdContainer!=null){
			mAdContainer.resume();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		if(mAdContainer!=null){
			mAdContainer.start();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		if(mAdContainer!=null){
			mAdContainer.stop();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		if(mAdContainer!=null){
			mAdContainer.pause();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		TOPIC_TITLE = getString(R.string.lbl_topics);
		PHOTOS_TITLE = getString(R.string.lbl_photos);

		setContentView(R.layout.popular_view);

		ViewGroup adHolder = (ViewGroup) findViewById(R.id.ad_container);
		// The ad container is created only when the layout has the ad_container view; otherwise
		// every lifecycle hook skips ad handling.
		if(adHolder!=null && mAdContainer==null){
			mAdContainer = new SSAdContainer(this, adHolder);
		}

		int header_image = -1;
		final Bundle extras = getIntent().getExtras();
		if(extras != null){
			// Bundle.getInt returns 0 for a missing key, so header_image stays -1 only when the
			// intent carries no extras at all.
			header_image = extras.getInt("com.calbevo.lib.activity.TabViewInterface.header.icon");
		}

		// header feature flags
		int flags = HEADER_NAVIGATION;
		flags |= HEADER_MENTIONED_NOTIFICAITON | HEADER_PRIVATE_NOTIFICAITON;

		Bundle b = new Bundle();
		b.putInt("com.socialscope.header.icon_resouce", header_image);
		setupCustomHeader(flags,b);

		Resources res = getResources();

		tabHost = (TabHost)findViewById(android.R.id.tabhost);
		tabHost.setup();

		mViewPager = (ViewPager)findViewById(R.id.pager);
		mTabsAdapter = new ScopeTabHostPagerAdapter(this, tabHost, mViewPager);

		tabWidget = (TabWidget)findViewById(android.R.id.tabs);
		tabWidget.setBackgroundResource(R.color.tool_bar_bg_color);

		ScopeTabScope tabspec = null;

		// Each tab needs a profile with a non-empty account list for its type, so the pager may
		// hold zero, one or two pages. Pager positions follow the addTab order, so if the topics
		// tab is skipped, the photos tab sits at position 0 even though its flag is 1.
		if(SocialScopePreferences.getInstance().getUserProfile() != null && 
				!SocialScopePreferences.getInstance().getUserProfile().getAccounts((byte) 0).isEmpty()){
			tabspec = createTabView(res,TOPIC_TITLE,TOPICS_TAB, -1, null, null);
			if (tabspec != null) {
				mTabsAdapter.addTab(tabspec);
			}
		}

		if(SocialScopePreferences.getInstance().getUserProfile() != null && 
				!SocialScopePreferences.getInstance().getUserProfile().getAccounts((byte) 7).isEmpty()){
			tabspec = createTabView(res,PHOTOS_TITLE,PHOTOS_TAB, -1, null, null);
			if (tabspec != null) {
				mTabsAdapter.addTab(tabspec);
			}
		}		

		mViewPager.setOnTouchListener(new HomeSwipeTouchListener((SocialScopeFragmentActivity) this, mTabsAdapter));
		tabHost.setOnTabChangedListener(this);
		// Topics labels start white and photo labels start gray. This repaints whichever tab is
		// current at startup, which matters when photos is the only tab.
		previous_tab = tabHost.getCurrentTab();
		if (tabHost.getTabWidget().getChildTabViewAt(previous_tab) instanceof TextView) {
			((TextView) tabHost.getTabWidget().getChildTabViewAt(previous_tab)).setTextColor(Color.WHITE);
		}

	}

	/**
	 * Chooses the indicator styling and fragment class from flag. icon, networkIds and users are
	 * not read here, and args stays empty.
	 */
	private ScopeTabScope createTabView(Resources res, String title, int flag, int icon, String[] networkIds, String[] users) {
		TabSpec spec = null;
		Class<?> fragmentClass = null;

		Bundle args = new Bundle();

		switch(flag){
		case TOPICS_TAB:{

			TextView tv = new TextView(this);
			tv.setText(title);
			tv.setTextColor(Color.WHITE);
			tv.setGravity(Gravity.CENTER);
			tv.setBackgroundResource(R.drawable.contact_bar_selector);
			spec = tabHost.newTabSpec(title).setIndicator(tv);
			fragmentClass = TopicsFragment.class;
		}
		break;

		case PHOTOS_TAB:
		{
			TextView tv = new TextView(this);
			tv.setText(title);
			tv.setTextColor(Color.GRAY);
			tv.setGravity(Gravity.CENTER);
			tv.setBackgroundResource(R.drawable.contact_bar_selector);
			spec = tabHost.newTabSpec(title).setIndicator(tv);
			fragmentClass = PopularPhotoFragment.class;
		}
		break;
		default:
			break;
		}	

		ScopeTabScope tabScope = new ScopeTabScope(flag, spec, args, fragmentClass);
		return tabScope;
	}	


	@Override
	public void onTabChanged(String tabId) {
		int position = tabHost.getCurrentTab();
		if (mViewPager != null) {
			mViewPager.setCurrentItem(position);
		}

		// Example: moving from tab 0 to tab 1 paints tab 0 gray, stores 1, then paints tab 1
		// white. Selecting the current tab again only resyncs the pager.
		if (previous_tab != tabHost.getCurrentTab()) {

			if (tabHost.getTabWidget().getChildTabViewAt(previous_tab) instanceof TextView) {
				((TextView) tabHost.getTabWidget().getChildTabViewAt(previous_tab)).setTextColor(Color.GRAY);
			}

			previous_tab = tabHost.getCurrentTab();

			if (tabHost.getTabWidget().getChildTabViewAt(previous_tab) instanceof TextView) {
				((TextView) tabHost.getTabWidget().getChildTabViewAt(previous_tab)).setTextColor(Color.WHITE);
			}
		}

	}
}
