/*
 * Gives each child the same fixed tab size and padding before it is added to the layout. The
 * constructors turn the dp defaults below into pixels once, and addView then applies those pixel
 * values to every child it adds.
 */
package com.calbevo.lib.activity.detail;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class DetailTabWidget extends LinearLayout
{
	private static final String TAG = DetailTabWidget.class.getSimpleName();

	/**
	 * Sizes and paddings are in dp; each constructor converts them to pixels once, in
	 * initLayout.
	 */
	protected int tab_width         = 62;
	protected int tab_height        = 55;

	protected int tab_padding_left   = 10;
	protected int tab_padding_top    = 14;
	protected int tab_padding_right  = 10;
	protected int tab_padding_bottom = 4;

	public DetailTabWidget(Context context) {
		super(context);

		initLayout();
	}

    public DetailTabWidget(Context context, AttributeSet attrs) {
    	super(context, attrs);

    	initLayout();

    	return;
    }


	private void initLayout()
	{
		float scale = getContext().getResources().getDisplayMetrics().density;

		// Each value is rounded to the nearest pixel. At a density of 1.5, the width 62 becomes
		// 93.0 + 0.5, truncated to 93, and the height 55 becomes 82.5 + 0.5, truncated to 83.
		tab_width  = (int) ((tab_width * scale) + 0.5f);
		tab_height = (int) ((tab_height * scale) + 0.5f);

		tab_padding_left   = (int) ((tab_padding_left * scale) + 0.5f);
		tab_padding_top    = (int) ((tab_padding_top * scale) + 0.5f);
		tab_padding_right  = (int) ((tab_padding_right * scale) + 0.5f);
		tab_padding_bottom = (int) ((tab_padding_bottom * scale) + 0.5f);

		return;
	}


	@Override
    public void addView(View child)
	{
		// Only calls to this one-argument overload get the fixed size and padding. The other
		// addView overloads are not overridden here, so children added through them keep their own
		// parameters.
		LayoutParams params = new LayoutParams(tab_width, tab_height);

		child.setLayoutParams(params);
		child.setPadding(tab_padding_left, tab_padding_top, tab_padding_right, tab_padding_bottom);

		super.addView(child);

		return;
    }
}
