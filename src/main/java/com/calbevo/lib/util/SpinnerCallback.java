package com.calbevo.lib.util;

/**
 * Told when a piece of work (such as an image load) starts and finishes, so a screen can keep its
 * busy indicator running while anything is pending. The key object identifies the work and is
 * handed back unchanged on finish.
 */
public interface SpinnerCallback {

	public void startLoading(Object key, String url);

	public void finishLoading(Object key, String url);
}
