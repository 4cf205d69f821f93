/*
 * Reply box that inflates a popup layout holding an autocomplete comment field, a word-count
 * label, a post button and an attach button. Optional reply and reply-all prefixes are joined into
 * reply_area_prefix; when the field gains focus while empty, the focus listener inserts that
 * prefix and selects the reply-all part, and getCommentWithoutPreFix strips the prefix again. A
 * WordCountTextWatcher made at inflation is attached to the field only while setShowCount(true) is
 * in force. The focus listener also enables the autocomplete adapter while the field has focus and
 * disables it otherwise.
 */
package com.calbevo.lib.activity.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.calbevo.lib.R;
import com.calbevo.lib.activity.adapters.AutoCompleteAdapter;
import com.calbevo.lib.activity.post.WordCountTextWatcher;

/**
 * Base class for any Reply Area class
 *
 */
public class ReplyCommentArea extends FrameLayout {
	
	public static final String TAG = ReplyCommentArea.class.getSimpleName();

	/**
	 * Reused buffer for building the joined prefix.
	 */
	private StringBuffer sb = null;
	
	boolean showCount = false;
	private TextView word_count = null;
	private ScopeAutoCompleteTextView comment = null;
	private ImageButton attach_icon = null;
	private ImageView button = null;
	boolean calc_height_now = false;
	
	protected String reply_prefix = null;
	protected String reply_all_prefix = null;
	protected String reply_area_prefix = null;
	
	protected OnEditorActionListener doneListerner = null;
	
    protected WordCountTextWatcher watcher = null;
	
	public ReplyCommentArea(Context context) {
		super(context);
		initView(context);
	}

	public ReplyCommentArea(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public ReplyCommentArea(Context context,
			AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}	
	
	private void initView(Context context) {

		// Later methods use comment and word_count without null checks, so this layout must supply
		// both ids.
		View.inflate(context, R.layout.popup_reply_box, this);  			      

        if (comment == null ) {
	        comment = (ScopeAutoCompleteTextView) findViewById(R.id.comment_content);	        
        }

        if (word_count == null) {
        	word_count = (TextView) findViewById(R.id.text_count);
        	word_count.setVisibility(GONE);	            	 
        } else {
        	word_count.setVisibility(GONE);
        } 
        // Created here but attached to the field only by setupCharacterCountDisplay.
        watcher = new WordCountTextWatcher(comment, word_count, false);
	}
	private void setupCharacterCountDisplay() {
		if (showCount == true) { 		
			
			word_count.setVisibility(GONE);
					        			       			
			comment.addTextChangedListener(watcher);	
			
			// The label was just hidden above, so this shows it only when the field already spans
			// more than one line.
			if(comment.getLineCount() > 1 && word_count.getVisibility() != View.VISIBLE) {
				word_count.setVisibility(View.VISIBLE); 
			} else {
				word_count.setVisibility(View.GONE); 
			}
		}
	}
	
	@Override
	public void setOnFocusChangeListener(OnFocusChangeListener l) {
		// Forwards to the inner field, not this frame; a null listener is ignored, so it cannot
		// clear one.
		if (l != null && comment != null) {
			comment.setOnFocusChangeListener(l);
		}
	}

	public void setCommentHint(String hint) {
		comment.setHint(hint);
	}
		
	public void setCommentHint(int hint) {
		comment.setHint(hint);
	}
	
	@Override
	public void setBackgroundColor(int color) {	
		// Colors the inner comment area when the layout has one, otherwise this frame itself.
		View view = findViewById(R.id.comment_area);
		if (view != null) {
			view.setBackgroundColor(color);
		} else {
			super.setBackgroundColor(color);
		}
		
	}
	
	public void setWordCountColor(int color) {		
		if (word_count != null) {
			word_count.setTextColor(color);		
		}
	}
		
	public void setActionListener(Runnable action)	{
	}

		
	@Override
	public void setOnClickListener(View.OnClickListener l) {
		// The listener goes to the post button rather than to this frame.
		if (l != null && comment != null) {
			if (button == null) 
				button = (ImageView) findViewById(R.id.post_update_button);
			button.setOnClickListener(l);
		}
	}
	
  
    private void destroyCharacterCountDisplay() {     
    	comment.removeTextChangedListener(watcher);	
    	word_count.setVisibility(GONE);
    }
    
    public void enableAttachments(boolean attach) {
    	if (attach_icon == null)
    		attach_icon = (ImageButton) findViewById(R.id.add_attachment);
    	
    	if (attach)
    		attach_icon.setVisibility(VISIBLE);
    	else 
    		attach_icon.setVisibility(GONE);
    }
	
    /**
     * Shrink url of link if it needed.
     * @param state true shrink the URLs link.
     */
    public void enableShrinkProcess(boolean state){
    	if(watcher != null)
    		watcher.enableShrinkUrl(state);
    }
    
    public void setShowCount(boolean showCount) {
    	// Acting only on a change keeps the watcher from being added to the field twice.
    	if (this.showCount != showCount) {
    		this.showCount = showCount;
    		if (watcher != null)
        		watcher.enableShowCount(showCount);
    	
    		if (word_count == null)
    			word_count = (TextView) findViewById(R.id.text_count);
    			
    		if (showCount)
    			setupCharacterCountDisplay();
    		else {
    			destroyCharacterCountDisplay();
    			// Resets the label so that turning counting back on starts from zero.
    			word_count.setText("0");
    		}
    	}
    }

    public void setReplyPreText(String text) {
    	// The cached prefix is dropped and rebuilt below; if both prefixes end up empty it stays
    	// null, so getCommentWithoutPreFix returns the whole text.
    	reply_area_prefix = null;
    	reply_prefix = text;
    	if (TextUtils.isEmpty(reply_prefix) && TextUtils.isEmpty(reply_all_prefix)) {
    		// Clearing both prefixes removes any focus listener on the field, including one set
    		// through setOnFocusChangeListener.
    		comment.setOnFocusChangeListener(null);
    	} else {
    		if (comment.getOnFocusChangeListener() == null) {
        		comment.setOnFocusChangeListener(new OnCommentAreaFocus());
        	}
    		buildReplyAreaPrefix();
			word_count.setVisibility(View.GONE); 
    	}
    }
    
    public void setReplyAllPreText(String text) {
    	reply_area_prefix = null;
    	reply_all_prefix = text;
    	if (TextUtils.isEmpty(reply_prefix) && TextUtils.isEmpty(reply_all_prefix)) {
    		comment.setOnFocusChangeListener(null);
    	} else {
    		if (comment.getOnFocusChangeListener() == null) {
        		comment.setOnFocusChangeListener(new OnCommentAreaFocus());
        	}
    		buildReplyAreaPrefix();
			word_count.setVisibility(View.GONE); 
    	}
    }
    
    private void buildReplyAreaPrefix(){
    	if (sb == null) 
    		sb = new StringBuffer();
    	sb.setLength(0);
    	// Reply prefix comes first: "@a " and "@b @c " give "@a @b @c ".
    	if (!TextUtils.isEmpty(reply_prefix)) {
    		sb.append(reply_prefix);
    	}    	
    	if (!TextUtils.isEmpty(reply_all_prefix)) {
    		sb.append(reply_all_prefix);
    	}
    	reply_area_prefix = sb.toString();
    }
    
    public TextView getCommentBox() {
    	return comment;
    }
    
    public Editable getComment() {
    	return comment.getText(); 
    }
    
    public CharSequence getCommentWithoutPreFix(){  
    	if (!TextUtils.isEmpty(reply_area_prefix) && !TextUtils.isEmpty(comment.getText())
    			&& comment.getText().toString().startsWith(reply_area_prefix)) {
    		// With prefix "@a ", text "@a hi" gives "hi", text "@a " gives "", and text that does
    		// not start with the prefix comes back whole as a String.
    		if (comment.getText().length() > reply_area_prefix.length()) {
    			return comment.getText().subSequence(reply_area_prefix.length(), comment.length());    			
    		} else {
    			return "";
    		}
        	
    	} else {
    		return comment.getText().toString(); 
    	}
    	
    }	
    
    
    private class OnCommentAreaFocus implements OnFocusChangeListener {
   		
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if( v!= null && v.getId() == R.id.comment_content) {
				EditText commenttext = (EditText)v;
				// The prefix is inserted only into an empty field, so text the user already typed
				// is kept.
				if (hasFocus && TextUtils.isEmpty(commenttext.getText()) 
							&& (!TextUtils.isEmpty(reply_prefix) || !TextUtils.isEmpty(reply_all_prefix)) ) {
					if (!TextUtils.isEmpty(reply_area_prefix))
						commenttext.append(reply_area_prefix);
					if (!TextUtils.isEmpty(reply_all_prefix)) {
						// With "@a " and "@b @c " the selection runs from 3 to 9, so typing
						// replaces the reply-all names while keeping the reply name.
						int start = 0;
						if (!TextUtils.isEmpty(reply_prefix))
							start = reply_prefix.length();
						int stop = commenttext.length();
						commenttext.setSelection(start,stop);
					
					}
					if (comment.getAdapter() instanceof AutoCompleteAdapter)
						((AutoCompleteAdapter)comment.getAdapter()).setEnabled(true);
				} else if (!hasFocus) {
					if (comment.getAdapter() instanceof AutoCompleteAdapter)
						((AutoCompleteAdapter)comment.getAdapter()).setEnabled(false);
				}
			}
		}	
    }	
    
    private static class OnEditorActionListener implements TextView.OnEditorActionListener {

		@Override
		public boolean onEditorAction(TextView v, int actionId,
				KeyEvent event) {
			// Returning false leaves the editor action to the default handling.
			return false;
		}
    	
    }
}
