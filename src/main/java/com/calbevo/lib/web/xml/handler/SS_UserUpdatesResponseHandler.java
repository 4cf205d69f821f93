/*
 * Collects the results of a get-updates parse by acting as the ItemListener of its own
 * BaseNetworkGetUpdatesResponseHandler base class. It keeps newly parsed items in msgs and the
 * last status list delivered through parsedStatuses. Updated items are ignored.
 */
package com.calbevo.lib.web.xml.handler;

import com.calbevo.lib.vo.StatusVO;
import com.calbevo.lib.vo.item.UpdateRecord;

import java.util.ArrayList;
import java.util.List;

public class SS_UserUpdatesResponseHandler extends
		BaseNetworkGetUpdatesResponseHandler implements
		BaseNetworkGetUpdatesResponseHandler.ItemListener{

	public static final String TAG = SS_UserUpdatesResponseHandler.class.getSimpleName();;
	private List<StatusVO> statuses = null;
	/**
	 * Receives only items reported as new, in the order they arrive.
	 */
	List<UpdateRecord> msgs = new ArrayList<UpdateRecord>();
	StringBuffer where = new StringBuffer();
	
    /**
     * Constructor
     */
    public SS_UserUpdatesResponseHandler () {
    	super();
    	// Registers this object as its own listener, so items parsed by the base class arrive in
    	// notifyNewItemParsed.
    	super.setItemListner(this);
    	msgs.clear();
    }

	@Override
	public void startParser(Object parser) {
		
	}

	@Override
	public void finishParser(Object parser) {
		
	}
	
	@Override
	public void notifyNewItemParsed(UpdateRecord item) {
		// Null items are dropped.
		if(item != null)
			this.msgs.add(item);
	}

	@Override
	public void notifyUpdateItemParsed(UpdateRecord item) {
	}

	@Override
	public void parsedStatuses(List<StatusVO> statuses) {
		// Keeps the given list reference; a later call replaces it.
		this.statuses = statuses;
	}
    
    public List<StatusVO> getStatuses() {
        return statuses;
    }
    
    public List<UpdateRecord> getMessages() {
        return msgs;
    }

}
