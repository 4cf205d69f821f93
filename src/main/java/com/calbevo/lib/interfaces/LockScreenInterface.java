/*
 * Declares a lock-mode contract: an enabled query, keyguard dismissal, dismiss-then-finish and
 * dismiss-then-launch variants, toggling, and getting or setting a two-value LockModeState.
 */
package com.calbevo.lib.interfaces;

import android.content.Intent;

public interface LockScreenInterface {
	
	public enum LockModeState { LOCK_MODE_GUARDED, LOCK_MODE_ACTIVE };
	
	public boolean isLockModeEnabled();
	public void dismissKeyguard();
	
	public void dismissAndFinish();
	public void dismissAndLaunch(final Intent intent);
	public void dismissLockMode();
	
	public void toggleLockMode();
	
	
	public void setLockModeState(final LockModeState lockModeState);
	public LockModeState getLockModeState();
	
}
