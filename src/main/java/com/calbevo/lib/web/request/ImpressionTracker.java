/*
 * Process-wide singleton that records when each URL was last tracked and queues URLs into
 * mPendingPush; getInstance creates it lazily under the class lock.
 */
package com.calbevo.lib.web.request;

import java.util.ArrayList;
import java.util.HashMap;

public class ImpressionTracker  {
    protected static ImpressionTracker mInstance = null;

    
    protected static final Object mMap_Lock = new Object();
    protected static final Object mList_Lock = new Object();
    
    protected HashMap<String, Long> mMap = null;
    protected ArrayList<String> mPendingPush = null;
    protected long mLastPushTimestamp = 0;
    
    protected static final long mUniqueInterval = 15 * 60 * 1000;//15m
    protected static final long mPushInterval = 2 * 60 * 1000;//2m
    
    private static class PushTracksTask extends Thread {
    	public PushTracksTask() {
    		
    	}
    	
    	@Override
		public void run() {
    		
    	}
    }
    
    protected ImpressionTracker() {
    	mMap = new HashMap<String, Long>();
    	mPendingPush = new ArrayList<String>();
    	
    	mLastPushTimestamp = System.currentTimeMillis();
    }
    
    public static synchronized ImpressionTracker getInstance() {
    	if (mInstance == null)
    		mInstance = new ImpressionTracker();
    	
    	return mInstance;
    }
    
    
    /**
     * A new URL is always queued; a known one is queued only if more than 15 minutes passed since
     * its last call, and every call resets its time. Tracked at 0, 10 and 26 min, the URL is
     * queued at 0 and 26, since 26 - 10 = 16 > 15.
     */
    public void trackURL(String url) {
    	synchronized (mMap_Lock) {
    		if (!mMap.containsKey(url)) { //always collect unknown
    			mMap.put(url, System.currentTimeMillis());
    			
    			mPendingPush.add(url);
    		} else { // collect if older than 15 m
    			Long lastTime = mMap.get(url);
    			long currentTime = System.currentTimeMillis();
    			if (currentTime - lastTime > mUniqueInterval) {
    				mPendingPush.add(url);
    			}
    			
    			mMap.put(url, currentTime);
    		}
    	}
    }
    
}
