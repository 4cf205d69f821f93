/*
 * Lets swipe handlers read a pager's position and idleness and advance it.
 */
package com.calbevo.lib.interfaces;

public interface ViewPagerSwipeListener {

	public void advancePosition();
	
	public int getCurrentPosition();
	
	public boolean isIdle();
}
