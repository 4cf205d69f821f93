package com.calbevo.lib.facebook;

import com.facebook.android.AsyncFacebookRunner.RequestListener;

/**
 * Base of the app's sign-in SDK request listeners: each subclass handles the response in
 * onComplete(String, Object), which runs on the runner's background thread.
 */
public abstract class BaseRequestListener implements RequestListener {

}
