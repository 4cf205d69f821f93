/*
 * Subclass of ImageView whose three constructors only pass their arguments to the matching
 * ImageView constructors, adding no fields or behavior.
 */
package com.calbevo.lib.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class DebugImageView extends ImageView {

    public DebugImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public DebugImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DebugImageView(Context context) {
        super(context);
    }

}
