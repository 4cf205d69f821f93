/*
 * Keeps a TabHost tab strip and a ViewPager of fragments in step. The constructor installs this
 * adapter as the pager's adapter and page-change listener. addTab registers each ScopeTabScope
 * both in the adapter's list and in the TabHost. The pager then builds each page lazily from the
 * stored fragment class and arguments, and swiping to a page selects the matching tab through
 * onPageSelected.
 */
package com.calbevo.lib.activity.contacts;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TabHost;

import com.calbevo.lib.activity.adapters.SSFragmentStatePagerAdapter;
import com.calbevo.lib.interfaces.ViewPagerSwipeListener;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ScopeTabHostPagerAdapter extends SSFragmentStatePagerAdapter implements ViewPager.OnPageChangeListener, ViewPagerSwipeListener{
    /**
     * Order here is page order: addTab appends to both this list and the TabHost, so index i is
     * both the pager position and the tab index.
     */
    protected ArrayList<ScopeTabScope> mTabs = new ArrayList<ScopeTabScope>();
    /**
     * Held weakly so the adapter does not keep the activity alive; once the activity is collected,
     * get() returns null and fragment creation and dummy views receive a null context.
     */
    private Reference<Context> mContext;
	private TabHost mTabHost;
	private ViewPager mViewPager;

    public ScopeTabHostPagerAdapter(FragmentActivity _context, TabHost tabHost, ViewPager pager) {
        super(_context.getSupportFragmentManager());
        mContext = new WeakReference<Context>(_context);
        mTabHost = tabHost;
        mViewPager = pager;
        // The pager can query getCount and getItem from here on, so it starts with zero pages
        // until addTab runs.
        mViewPager.setAdapter(this);
        mViewPager.setOnPageChangeListener(this);
    }

    public void addTab(ScopeTabScope _tabSpec) {
    	addTab(_tabSpec, true);
    }

    /**
     * Passing notify as false lets a caller add several tabs and call notifyDataSetChanged once;
     * until then the pager still reports the old page count.
     */
    public void addTab(ScopeTabScope tabSpec, boolean notify) {
    	// TabHost needs content for each spec; the dummy factory supplies an empty view so the
    	// visible page always comes from the pager.
    	if (tabSpec.tabspec != null)
    		tabSpec.tabspec.setContent(new DummyTabFactory(mContext.get()));
        mTabs.add(tabSpec);
        mTabHost.addTab(tabSpec.tabspec);
        if (notify)
            notifyDataSetChanged();
    }
    
    protected ViewPager getViewPager() {
    	return mViewPager;
    }
    
    protected TabHost getTabHost() {
    	return mTabHost;
    }

    public int getCount() {
        return mTabs.size();
    }

    public Fragment getItem(int position) {
        ScopeTabScope info = mTabs.get(position);
        // A new fragment is created by class name each time the pager asks for a page, with the
        // tab's Bundle as its arguments; a tab built with FooFragment.class yields a fresh
        // FooFragment at that position.
        return info == null ? null : Fragment.instantiate(mContext.get(), info.getFragmentClass().getName(), info.getArguments());
    }
    
	public Fragment getFragmentAtPosition(int position) {
		Fragment ref = mFragments.get(position);
		return ref;
	}

    @Override
    public Object instantiateItem(View container, int position) {
        Object frag = super.instantiateItem(container, position);
        return frag;
    }
    
    public void onPageSelected(int position) {
        // The guard keeps setCurrentTab from receiving an index past the end of the tab list.
        if (position < getCount())
            mTabHost.setCurrentTab(position);
    }
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void destroyItem(View collection, int position, Object view) {
        super.destroyItem(collection, position, view);
    }

	@Override
	public int getCurrentPosition() {
		// Returns -1 when no TabHost is set, otherwise the selected tab, which onPageSelected
		// keeps equal to the current page after swipes.
		return mTabHost==null ? -1 : mTabHost.getCurrentTab();
	}

	@Override
	public boolean isIdle() {
		return false;
	}

	@Override
	public void advancePosition() {
		
	}
    
    // Supplies empty views so the TabHost only acts as a tab strip; content lives in the ViewPager
    private static class DummyTabFactory implements TabHost.TabContentFactory {
        private final Reference<Context> mContext;
        public DummyTabFactory(Context context) {
            mContext = new WeakReference<Context>(context);
        }

        @Override
        public View createTabContent(String tag) {
            // A zero minimum size keeps the placeholder from taking up space under the tabs.
            View v = new View(mContext.get());
            v.setMinimumWidth(0);
            v.setMinimumHeight(0);
            return v;
        }
    }
    
    /**
     * Pairs one tab's TabSpec with the fragment class and arguments that getItem uses to build its
     * page; the adapter never reads id.
     */
    public static class ScopeTabScope {
    	protected TabHost.TabSpec tabspec = null;
    	protected Bundle args = null;
    	
    	private Class<?> clss = null;
        private int id = -1;

    	public ScopeTabScope(int _id, TabHost.TabSpec _spec, Bundle _bundle, Class<?> _class) {
    		tabspec = _spec;
    		args = _bundle;
    		clss = _class;
    		id = _id;
    	}
    	
        public int getId() {
        	return id;
        }
        
        public Bundle getArguments() {
        	return args;
        }
        
        public Class<?> getFragmentClass() {
        	return clss;
        }
    }

}
