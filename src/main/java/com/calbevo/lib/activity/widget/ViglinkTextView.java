/*
 * TextView that turns off the platform's automatic linking and instead has ViglinkLinkify.addLinks
 * add links of all Linkify types to text set through the two-argument setText. The auto-link mask
 * is cleared in each constructor and again before each set, so only ViglinkLinkify adds links. The
 * three-argument overload with useVigLink false goes straight to the TextView implementation and
 * skips link processing.
 */
package com.calbevo.lib.activity.widget;

import android.content.Context;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.widget.TextView;

import com.calbevo.lib.util.ViglinkLinkify;

public class ViglinkTextView extends TextView {

	public ViglinkTextView(Context context) {
		super(context);
		setAutoLinkMask(0);
	}

	public ViglinkTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setAutoLinkMask(0);
	}

	public ViglinkTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setAutoLinkMask(0);
	}

	@Override
	public void setText(final CharSequence text, final BufferType type) {
    	setAutoLinkMask(0); // set the auto link mask to 0 so nothing is
    						// automatically linkified
    	super.setText(text, type); // do the normal set text, then add the links
    	ViglinkLinkify.addLinks(this, Linkify.ALL);
	}

	public void setText(final CharSequence text, final BufferType type, boolean useVigLink) {
		if (useVigLink)
    		setText(text, type);
    	else
    		super.setText(text, type);
	}
}
