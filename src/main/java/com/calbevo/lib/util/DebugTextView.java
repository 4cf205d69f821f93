/*
 * Subclass of TextView whose three constructors only pass their arguments to the matching TextView
 * constructors, adding no fields or behavior.
 */
package com.calbevo.lib.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class DebugTextView extends TextView {

    public DebugTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public DebugTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DebugTextView(Context context) {
        super(context);
    }

}
