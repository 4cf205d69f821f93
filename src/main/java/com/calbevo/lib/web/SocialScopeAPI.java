/*
 * Stub whose factory ignores both arguments and always returns null.
 */
package com.calbevo.lib.web;

public class SocialScopeAPI {
	public static Object createConnectionManager(String user, boolean setCred) {
		return null;
	}
}
