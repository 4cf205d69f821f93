/*
 * Multi-token autocomplete field that turns off the keyboard's own autocomplete flag for text
 * inputs and, when the preference is on (its default is true), attaches an AutoCompleteAdapter
 * with no cursor, space-separated tokens and suggestions from the first character. On detach it
 * closes the adapter's cursor.
 */
package com.calbevo.lib.activity.widget;

import android.content.Context;
import android.database.Cursor;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.MultiAutoCompleteTextView;

import com.calbevo.lib.activity.adapters.AutoCompleteAdapter;
import com.calbevo.lib.activity.adapters.SpaceTokenizer;
import com.calbevo.lib.util.SocialScopePreferences;

public class ScopeAutoCompleteTextView extends MultiAutoCompleteTextView {

    public ScopeAutoCompleteTextView(Context context) {
        this(context, null);
    }

    public ScopeAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context, attrs);
    }

    public ScopeAutoCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup(context, attrs);
    }

    private void setup(Context context, AttributeSet attrs) {
        int inputType = getInputType();
        // Cleared only for text-class inputs; setRawInputType changes the flags without replacing
        // the key listener.
        if ((inputType & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_TEXT) {
            inputType &= ~InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE;
            setRawInputType(inputType);
        }

        if(SocialScopePreferences.getInstance().getBoolean("com.socialscope.autocomplete.enabled", true)){
	        AutoCompleteAdapter adapter = new AutoCompleteAdapter(getContext(), null, false);
	        // Suggestions appear after a single typed character.
	        setThreshold(1);
	        setAdapter(adapter);
	
	        Tokenizer tokenizer = new SpaceTokenizer();
	        setTokenizer(tokenizer);
        }
        
    }
    
    
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		
		// The cursor is closed once the view leaves the window; any error while closing is
		// swallowed.
		if(getAdapter() instanceof AutoCompleteAdapter){
			try {
				Cursor c = ((AutoCompleteAdapter)getAdapter()).getCursor();
				if(c != null)
				c.close();
			} catch (Exception e) {
			}
		}
			
			
	}

}
