/*
 * Checked exception carrying a message, optionally wrapping the underlying cause.
 */
package com.fenbetia;

public class _sdkp extends Exception {
    public _sdkp(String err) { super(err); }
    public _sdkp(String err, Throwable cause) { super(err, cause); }
}
