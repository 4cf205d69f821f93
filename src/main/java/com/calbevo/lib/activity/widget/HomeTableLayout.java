/*
 * TableLayout that reads an optional column_count XML attribute and reports it through
 * getColumnCount, with a default of one.
 */
package com.calbevo.lib.activity.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TableLayout;

public class HomeTableLayout extends TableLayout {
	private static String key_column_count = "column_count";
	protected int columns = 1;		
	
	public HomeTableLayout(Context context) {
		super(context);
	}
	
	/**
	 * Only this constructor reads attributes; the code-only constructor keeps one column.
	 */
	public HomeTableLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		getAttributes(context, attrs);
	}

	private void getAttributes(Context context, AttributeSet attrs) {
		
		for (int i = 0; i < attrs.getAttributeCount(); i++) {
			
			if (key_column_count.equalsIgnoreCase(attrs.getAttributeName(i))) {
				try {
					int cols = Integer.parseInt(attrs.getAttributeValue(i));
					// Values below or equal to one are ignored, and unparsable text is swallowed:
					// "3" gives 3, while "0" or "x" leaves 1.
					if (cols > columns) columns = cols;
				} catch (Exception e) {}
				break;
			}
		}
	}
		
	public int getColumnCount() {
		return columns;
	}
}
