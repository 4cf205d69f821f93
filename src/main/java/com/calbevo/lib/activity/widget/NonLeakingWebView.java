package com.calbevo.lib.activity.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;

/**
 * WebView that does not keep its screen alive. It is built on the application context, so the
 * web engine, which can outlive the view, holds no reference to the activity; and destroy() first
 * takes it out of its parent, as a web view must be detached before it is destroyed.
 */
public class NonLeakingWebView extends WebView {

	public NonLeakingWebView(Context context) {
		super(context.getApplicationContext());
	}

	public NonLeakingWebView(Context context, AttributeSet attrs) {
		super(context.getApplicationContext(), attrs);
	}

	public NonLeakingWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context.getApplicationContext(), attrs, defStyle);
	}

	@Override
	public void destroy() {
		ViewParent parent = getParent();
		if (parent instanceof ViewGroup) {
			((ViewGroup) parent).removeView(this);
		}
		super.destroy();
	}
}
