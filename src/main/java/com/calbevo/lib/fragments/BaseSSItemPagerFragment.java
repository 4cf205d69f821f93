package com.calbevo.lib.fragments;

import android.support.v4.app.Fragment;
import android.util.Log;

import com.calbevo.lib.Constant;
import com.calbevo.lib.vo.item.UpdateRecord;

/**
 * 
 * This base fragment is intended to be used in pagers for which a data item needs to be passed
 * and the fragment may not be created yet. 
 *
 */
public class BaseSSItemPagerFragment extends Fragment {

	private static String TAG = BaseSSItemPagerFragment.class.getSimpleName();
	/**
	 * Null until setRecord; may be set before the fragment is created.
	 */
	protected UpdateRecord mRecord = null;
    
	public void setRecord(UpdateRecord item) {
	    this.mRecord = item;
	}
	
	public boolean isRecordNull() {
	    return this.mRecord == null;
	}
	
	/**
	 * Returns null when no record is set.
	 */
	public String getRecordKey() {
	    return this.mRecord == null ? null : this.mRecord.getKey();
	}
	
	/**
	 * Does nothing here.
	 */
	public void removeChildFragments() {
	    
	}
	
	/**
	 * Logs only when DEBUG_MODE is on.
	 */
	protected void DebugLog(String tag, String msg) {
		if (Constant.DEBUG_MODE) { Log.d(tag, msg); }
	}


}
