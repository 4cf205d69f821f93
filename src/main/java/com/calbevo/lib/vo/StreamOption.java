/*
 * Abstract base for stream list entries; each has a fixed StreamType, and subclasses supply the
 * title, icons, id and subscription state.
 */
package com.calbevo.lib.vo;

public abstract class StreamOption implements Comparable<StreamOption>
{
	public enum StreamType
	{
		Network,
		Stream
	};

	protected final StreamType mType;

	public StreamOption(StreamType type) {
		mType = type;
	}

	public StreamType getType() {
		return mType;
	}
	
	/**
	 * Orders entries by title, ignoring case; a null title on either side throws
	 * NullPointerException.
	 */
	public int compareTo(StreamOption streamOption) {
		return getTitle().compareToIgnoreCase(streamOption.getTitle());
	}

	public abstract String getTitle();
	public abstract String getDescription();
	public abstract int getIcon();
	public abstract int getNavigationIcon();
	public abstract boolean isSubscribed();
	public abstract int getId();
	public abstract int getEditUnsubscribeIcon();
	public abstract int getSubscribeIcon();
	public abstract int getUnsubscribeIcon();
}
