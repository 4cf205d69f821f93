/*
 * Presents one network type as a stream option of kind Network. Title, description, icons and id
 * come from the wrapped NetworkType, and the navigation icon reuses NetworkAccount's static
 * mapping by network id. The option counts as subscribed when the current user profile holds at
 * least one account for that network. Every overridden getter dereferences mNetworkType, so it
 * must be non-null.
 */
package com.calbevo.lib.vo;

import com.calbevo.lib.R;
import com.calbevo.lib.enumerations.NetworkType;
import com.calbevo.lib.util.SocialScopePreferences;

public class NetworkAccountStreamOption extends StreamOption{
    protected NetworkType mNetworkType = null;

    public NetworkAccountStreamOption( NetworkType network ){
        super(StreamType.Network);
        mNetworkType = network;
    }

    @Override
    public String getDescription(){
        return mNetworkType.getDescription();
    }

    @Override
    public String getTitle(){
        return mNetworkType.getName();
    }

    @Override
    public int getIcon(){
        return mNetworkType.getStreamScreenIcon();
    }

    @Override
    public int getNavigationIcon() {
        return NetworkAccount.getNavigationIconResource(mNetworkType.getId());
    }

    @Override
    public int getId(){
        return mNetworkType.getId();
    }

    @Override
    public boolean isSubscribed(){
        return !SocialScopePreferences.getInstance().getUserProfile().getAccounts(mNetworkType.getId()).isEmpty();
    }
    
    public int getUnsubscribeIcon(){
    	return R.drawable.ic_forward_white;
    }
    
    public int getEditUnsubscribeIcon(){
    	return R.drawable.ic_forward_white;
    }

    public int getSubscribeIcon(){
    	return R.drawable.ic_stream_add;
    }

}
