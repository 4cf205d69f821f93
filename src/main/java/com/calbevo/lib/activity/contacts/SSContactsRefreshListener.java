/*
 * Links a pull-to-refresh list to the app-wide contact sync. Sync start and finish broadcasts
 * become refreshStarted and refreshCompleted calls on the list, and a user pull broadcasts a
 * manual sync request. The constructor registers the receiver on the given Context, so unregister
 * must later be called to remove it. isRefreshing changes only inside Runnables posted to the
 * supplied Handler, so start and finish take effect in that Handler's order.
 */
package com.calbevo.lib.activity.contacts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.Log;

import com.calbevo.lib.CalbeVoApplication;
import com.calbevo.lib.activity.list.PullToRefreshListView;
import com.calbevo.lib.util.SocialScopePreferences;

public class SSContactsRefreshListener extends BroadcastReceiver implements PullToRefreshListView.RefreshListener {
    // LOGTAG
    private static final String TAG = SSContactsRefreshListener.class.getSimpleName();

    PullToRefreshListView mList;
    Context mContext;            
    Handler mHandler;
    /**
     * Numbered from a static counter so log lines can tell instances apart.
     */
    int debug_ident = 0;
    private boolean isRefreshing = false;
    private boolean isLoadingMore = false;
    private static int count = 0;

    public SSContactsRefreshListener(Handler handler, final Context context) {
    	mHandler = handler;
    	mContext = context;
    	
    	IntentFilter filter = new IntentFilter();
    	filter.addAction(CalbeVoApplication.INTENT_ACTION_CONTACT_SYNC_START);
    	filter.addAction(CalbeVoApplication.INTENT_ACTION_CONTACT_SYNC_FINISH);
    	context.registerReceiver(this, filter);
    	debug_ident = count++;
    }
    
    @Override
    public void setList(final PullToRefreshListView list) {
    	mList = list;
    	Log.d("REFRESH_DEBUG_TAG", "SSContactRefreshListener(" + debug_ident + "):setList - " + SocialScopePreferences.getInstance().getBoolean("PREFERENCE_CONTACT_SYNC_IN_PROGRESS", false));
    	
    	// Check whether a sync is already in progress ...
    	if (SocialScopePreferences.getInstance().getBoolean("PREFERENCE_CONTACT_SYNC_IN_PROGRESS", false)) {
    		mHandler.post(new Runnable() {
				@Override
				public void run() {
					// Checked again inside the Runnable because the sync may end before it runs;
					// isRefreshing prevents a second refreshStarted.
					if (SocialScopePreferences.getInstance().getBoolean("PREFERENCE_CONTACT_SYNC_IN_PROGRESS", false) && !isRefreshing) {
						isRefreshing = true;
						if (mList != null) mList.refreshStarted(true);
					}
				}
    		});
    	}

    }

    @Override
    public void onReceive(Context context, final Intent intent) {
    	Log.d("REFRESH_DEBUG_TAG", "SSContactRefreshListener(" + this.debug_ident + "):onReceive - " + intent.getAction());
    	if (CalbeVoApplication.INTENT_ACTION_CONTACT_SYNC_START.equals(intent.getAction())) {
    		mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (!isRefreshing) {
						isRefreshing = true;
						if (mList != null) mList.refreshStarted(true);
					}
				}
    		});
    	} else if (CalbeVoApplication.INTENT_ACTION_CONTACT_SYNC_FINISH.equals(intent.getAction())) {
			// Finish is handled only while the application reports a logged-in user; otherwise the
			// list keeps its refreshing state.
			if (((CalbeVoApplication) mContext.getApplicationContext()).isLoggedIn()){
    		mHandler.post(new Runnable() {
				@Override
				public void run() {
					// A finish with no matching start is ignored.
					if (!isRefreshing) return;
		    		Log.d("REFRESH_DEBUG_TAG", "SSContactRefreshListener(" + debug_ident + "):onReceive - " + intent.getAction() + "- notify list of more finished");
		    		isRefreshing = false;
		    		if (mList != null) mList.refreshCompleted();
				}
    		});
    		}
    	}
    }

	@Override
	public void triggerRefresh() {
		// No request is broadcast while the preference shows a sync in progress.
		if (!SocialScopePreferences.getInstance().getBoolean("PREFERENCE_CONTACT_SYNC_IN_PROGRESS", false)) {
			Intent i = new Intent(CalbeVoApplication.INTENT_ACTION_SYNC_CONTACTS);
			i.putExtra(CalbeVoApplication.KEY_CONTACT_MANUAL_SYNC, true);
			mContext.sendBroadcast(i);
		}
	}

	@Override
	public void triggerLoadMore() {
		
	}

	@Override
	public boolean isRefreshing() {
		return isRefreshing;
	}
	
	@Override
	public boolean isLoadingMore() {
		return isLoadingMore;
	}

	@Override
	public long getLastRefreshTime() {
		return 0;
	}
	@Override
	public void unregister() {
		// Undoes the registration made in the constructor; Android throws IllegalArgumentException
		// if this receiver is no longer registered.
		mContext.unregisterReceiver(this);
	}

}
