/*
 * Callback given the sender and a Response; it may throw any Exception.
 */
package com.calbevo.lib.web.request;

public interface RequestListener {
	public void done(Object sender, Response response) throws Exception;
}
