/*
 * Broadcast receiver that turns poke start and finish broadcasts into refresh animation calls on a
 * PullToRefreshListView. It registers itself in the constructor and must be released with
 * unregister, after which onReceive does nothing. List calls are posted through the Handler.
 * isRefreshing is set on the receiving side and cleared in the posted runnable, so a start
 * animation is never posted twice. Pokes flagged as load-more do not animate. triggerRefresh asks
 * for a poke by broadcast unless one is already running.
 */
package com.calbevo.lib.activity.list;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.calbevo.lib.CalbeVoApplication;
import com.calbevo.lib.Constant;
import com.calbevo.lib.util.SocialScopePreferences;

public class SSItemRefreshListener extends BroadcastReceiver implements PullToRefreshListView.RefreshListener
{
	private static final boolean verbose_log = false;
	private static final String TAG = SSItemRefreshListener.class.getSimpleName();

	/**
	 * Shared by all instances and used only to give each one a sequential debug_ident for log
	 * lines: the first gets 0, the next 1, and so on.
	 */
	private static int count = 0;
	PullToRefreshListView mList;
	int debug_ident = 0;
	/**
	 * volatile because it is set in onReceive and setList but cleared inside a runnable run by the
	 * Handler.
	 */
	private volatile boolean isRefreshing = false; //Used to determine if the list view is refreshing.
	private boolean isLoadingMore = false;

	Handler mHandler;

	Context mContext;


	public SSItemRefreshListener (Handler handler, Context context )
	{
		mHandler = handler;
		mContext = context;

		IntentFilter filter = new IntentFilter();

		filter.addAction(CalbeVoApplication.INTENT_ACTION_POKE_FINISHED);
		filter.addAction(CalbeVoApplication.INTENT_ACTION_POKE_START);

		// Registration happens as soon as the object is built, so every instance holds the context
		// until unregister is called.
		mContext.registerReceiver(this, filter);
		
		debug_ident = count++;
	}


	@Override
	public void setList(PullToRefreshListView list) 
	{
		mList = list;

		//Ensure that the list shows the refresh state if a poke is already in progress
		if( mList != null )
		{
			Log.d(TAG, "setList and isPoking=" + SocialScopePreferences.getInstance().isPokeInProgress() + ", isRefreshing=" + isRefreshing);
			// A poke that began before the list was attached would otherwise never show the
			// animation. The !isRefreshing check stops a second refreshStarted when the start
			// broadcast was already handled.
			if( SocialScopePreferences.getInstance().isPokeInProgress() && mHandler != null &&
				SocialScopePreferences.getInstance().isPokeInProgress() && !isRefreshing )
			{
				this.isRefreshing = true;
				// Posted so that the list's UI call runs on the Handler's thread, not the
				// caller's.
				mHandler.post( new Runnable()
				{
					@Override
					public void run()
					{
						if (mList != null)
						{
							mList.refreshStarted();
						}
					}
				});
			}
		}
	}


	@Override
	public void unregister() 
	{
		// A repeated call throws, either because the receiver is no longer registered or because
		// mContext is already null, and the exception is swallowed.
		try
		{
			mContext.unregisterReceiver(this);

			// Nulling mContext and mHandler is what makes later onReceive calls do nothing.
			mHandler = null;
			mContext = null;
			mList = null;
		}
		catch(Exception e)
		{
			//This may be called more than once for the same list view
		}
	}

	
	private Runnable loadMore1 = new Runnable()
	{
		@Override
		public void run() 
		{
			if(mList!=null)
			{
				mList.loadMoreStarted();
			}
		}
	};
	
	private Runnable loadMore2 = new Runnable()
	{
		@Override
		public void run() 
		{
			if(mList!=null)
			{
				mList.loadMoreCompleted();
			}
		}
	};	
	
	private Runnable loadMore3 = new Runnable()
	{
		@Override
		public void run() 
		{
			isLoadingMore  = false;
		}
	};	
	

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// After unregister, both fields are null and any broadcast still delivered is ignored.
		if( mContext != null && mHandler != null )
		{
			if(Constant.DEBUG_MODE)
			{
				Log.d("REFRESH_DEBUG_TAG", TAG+"("+debug_ident+"):onReceive - " + intent.getAction());
			}

			Bundle extras = intent.getExtras();


			if(CalbeVoApplication.INTENT_ACTION_POKE_START.equals(intent.getAction()))
			{
				//a load more poke does not show the refresh animation
				if(extras==null || !extras.containsKey("com.calbevo.lib.service.poke.more_key") || !extras.getBoolean("com.calbevo.lib.service.poke.more_key"))
				{
					if( (mHandler != null) && !isRefreshing )
					{
						// Set before posting, so a second start broadcast that arrives before the
						// runnable runs is skipped.
						isRefreshing = true;

						mHandler.post( new Runnable()
						{
							@Override
							public void run()
							{
								if (mList != null)
								{
									mList.refreshStarted();
								}
							}
						});
					}
				}
			}
			else if(CalbeVoApplication.INTENT_ACTION_POKE_FINISHED.equals(intent.getAction()) )
			{
				// Finish broadcasts are acted on only while the application reports a logged-in
				// user. Otherwise isRefreshing keeps its current value.
				if(mContext != null && ((CalbeVoApplication)mContext.getApplicationContext()).isLoggedIn())
				{
					// The error text is only logged in debug mode, and the refresh is completed
					// the same way with or without it.
					if(extras!=null && extras.containsKey("com.calbevo.lib.service.poke.error_key") && extras.getString("com.calbevo.lib.service.poke.error_key")!=null)
					{
						String errorString = extras.getString("com.calbevo.lib.service.poke.error_key");

						if(Constant.DEBUG_MODE)Log.d(TAG, "Poke error:"+errorString);
					}


					// A finished load-more poke leaves isRefreshing and the refresh animation
					// untouched.
					if(extras!=null && extras.containsKey("com.calbevo.lib.service.poke.more_key") && extras.getBoolean("com.calbevo.lib.service.poke.more_key"))
					{
						if(isLoadingMore && mHandler!=null)
						{
						}
					}
					else
					{
						if( (mHandler != null) && isRefreshing )
						{
							mHandler.post( new Runnable()
							{
								@Override
								public void run()
								{
									if (mList != null)
									{
										mList.refreshCompleted();
									}

									// Cleared only after refreshCompleted has run, so isRefreshing
									// reads true until the list has been told.
									isRefreshing = false;
								}
							});
						}
					}

				}
			}
		}
	}


	@Override
	public void triggerRefresh() 
	{
		// While a poke is running, no new request is sent, and that poke's finish broadcast ends
		// the animation.
		if( SocialScopePreferences.getInstance().isPokeInProgress() )
		{
			Log.d(TAG, "triggerRefresh and isPoking and isRefreshing=" + isRefreshing);
		}
		else
		{
			// isRefreshing is not changed here. onReceive sets it when a POKE_START broadcast
			// arrives.
			Intent i = new Intent(CalbeVoApplication.INTENT_ACTION_POKE);
			if(mContext!=null)
			{
				mContext.sendBroadcast(i);
			}
		}
	}


	@Override
	public void triggerLoadMore() 
	{

	}

	@Override
	public boolean isRefreshing() 
	{
		return isRefreshing;
	}


	@Override
	public boolean isLoadingMore() 
	{
		return isLoadingMore;
	}
	
	/**
	 * Get the last successful refresh time as shown to the user.
	 * @return Last refresh time as a unix timestamp.
	 */
	@Override
	public long getLastRefreshTime()
	{
		// Read from the shared preferences singleton, so every list reports the same time.
		return SocialScopePreferences.getInstance().getLastPokeTime();
	}
	
	
}
