/*
 * Wraps a NetworkStream as a StreamOption of type Stream; text, icons and id come from the wrapped
 * stream, subscription state from the user profile in SocialScopePreferences, and edit and
 * subscribe icons are fixed drawables.
 */
package com.calbevo.lib.vo;

import com.calbevo.lib.R;
import com.calbevo.lib.enumerations.NetworkStream;
import com.calbevo.lib.util.SocialScopePreferences;

public class NetworkStreamOption extends StreamOption
{
	protected NetworkStream mNetworkStream = null;
	
	public NetworkStreamOption(NetworkStream networkStream) {
		super(StreamType.Stream);
		
		mNetworkStream = networkStream;
	}

	public String getDescription() {
		return mNetworkStream.getDescription();
	}

	public String getTitle() {
		return mNetworkStream.getName();
	}

	public int getIcon() {
		return mNetworkStream.getStreamScreenIcon();
	}

	public int getNavigationIcon() {
		return mNetworkStream.getNavigationIconResource();
	}

	public int getId() {
		return mNetworkStream.getId();
	}

	/**
	 * Subscribed means the current user profile returns a stream for this stream's id; a null
	 * lookup result counts as not subscribed.
	 */
	public boolean isSubscribed() {
		return (SocialScopePreferences.getInstance().getUserProfile().getStream(mNetworkStream.getId(), "") != null);
	}

	public int getUnsubscribeIcon() {
		return -1;
	}

	public int getEditUnsubscribeIcon() {
		return R.drawable.ic_stream_remove;
	}
	
	@Override
	public int getSubscribeIcon() {
		return R.drawable.ic_stream_add;
	}
}
