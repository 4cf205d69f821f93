package com.calbevo.lib.activity.widget;

import android.content.Context;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.method.Touch;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * TextView that only consumes touches on links and truncates its text to the maximum line count.
 * When truncation occurs (getLineCount() >= mMaxLines), an ellipsis character (\u2026) is appended 
 * to the overflow text to indicate to the user that there is more text to be read.
 * If the user clicks on a URL link that ends in this ellipsis character, instead of the normal
 * URL click event, the link movement method treats the link as ending just before
 * the ellipsis character and opens that URL instead.
 */
public class LinkConsumingTextView extends TextView
{
	/**
	 * While true, a touch counts as consumed only when it lands on a link, so other touches reach
	 * the parent.
	 */
	boolean dontConsumeNonUrlClicks = true;
	boolean linkHit;	
	
	/** Do we need to manually increment truncated line count? **/
	protected boolean mTextChanged = false;	
	/** Did we increment max lines to get new text height? **/
	protected boolean mIncrementedMaxLines = false;
	/** Is the text currently truncated? **/
	protected boolean mTextOverflows = false;	
	/** Shortcut resource to allow app to not use getChildAt **/
	protected int mOverflowResource = -1;
	/** Maximum lines to expand to **/
	protected int mMaxLines = 0;	
	/** String for holding full text for substr **/
	protected CharSequence mFullText = null;
		
	
	public LinkConsumingTextView(Context context) {
		super(context);
		setMovementMethod(LocalLinkMovementMethod.getInstance());
	}

	public LinkConsumingTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setMovementMethod(LocalLinkMovementMethod.getInstance());
	}

	public LinkConsumingTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setMovementMethod(LocalLinkMovementMethod.getInstance());
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// Reset before super, because LocalLinkMovementMethod sets it only when this touch hits a
		// link.
		linkHit = false;
		boolean res = super.onTouchEvent(event);

		if (dontConsumeNonUrlClicks)
			return linkHit;

		return res;
	}
	
	public boolean isTextOverflowing() {
		return mTextOverflows;
	}
	
	/**
	 * Ellipsizing is turned off on purpose. truncateText adds its own ellipsis instead.
	 */
	@Override
	public void setEllipsize(TextUtils.TruncateAt where) {
		// do nothing.  We will handle automatically in onPreDraw
	}
	
	/**
	 * Two-pass measurement. Returning false cancels the current draw. The first pass lays out one
	 * extra line. The second pass checks getLineCount() >= mMaxLines, truncates if so, and drops
	 * the limit to mMaxLines-1. Example: with mMaxLines 4, up to 5 lines are laid out. 4 or more
	 * lines means overflow, and the limit becomes 3.
	 */
	@Override
	public boolean onPreDraw() {
    	if (mMaxLines >= 0) {
	    	if (mTextChanged) {
	    		// Okay, text has been changed and we need to return to render this state first time so we can see how many lines it actually takes up
	    		mTextChanged = false;
	    		
	    		if (!mIncrementedMaxLines) {
	    			// increase max lines by one so we can check if one line will overflow our max.
	   				mIncrementedMaxLines = true;
	   				super.setMaxLines(mMaxLines+1); 				
	   				return false;
	   			}
	    	}
    		
    		
    		if (mIncrementedMaxLines) {
    			// we need to reset the textView to allow for further use and check if the text is overflowing
        		if (getLineCount() >= mMaxLines) {
    	    		// Text is longer than allowed: truncate it and mark it as overflowing
    	    		truncateText();
    	    		// The text is marked as overflowing even when truncateText leaves it
    	    		// unchanged.
    	    		mTextOverflows = true;
    	    	} else {
    	    		mTextOverflows = false;
    	    	}
        		mIncrementedMaxLines = false;
    			super.setMaxLines(mMaxLines-1);    	    						
    	    	requestLayout();
   				invalidate();
   				return false;
    		}
    	}
    	return true;
    }
	
	/**
	 * Recalculate string to be truncated to fit in one line less than what the TextView is supposed to show
	 */
	protected void truncateText() { 
		
		// Nothing changes with fewer than two lines, with no full text, or before a layout exists.
		if (mMaxLines > 1 && !TextUtils.isEmpty(mFullText) && getLayout() != null) { // no reason to try and do work on a single line
			
			Layout thisLayout = getLayout();			
				      
		    // Line index mMaxLines-2 is the last line that stays visible after the limit drops to
		    // mMaxLines-1.
		    int endPosOfLastLine = thisLayout.getLineVisibleEnd(mMaxLines-2);
		    int startPosOfLastLine = thisLayout.getLineStart(mMaxLines-2);
		    thisLayout.getParagraphRight(mMaxLines-2);
		    
		    // Offsets from the layout of the current text are applied to mFullText, so the two
		    // must share the same leading characters.
		    CharSequence truncatedText = mFullText.subSequence(0, endPosOfLastLine);
		    if (endPosOfLastLine > 0)
		    	endPosOfLastLine--;
			// Searches backward within the last kept line for a space, so a partial word is
			// dropped before the ellipsis. A space at index 0, or no space at all, falls back to a
			// hard cut one character before the line's visible end.
			int lastSpace = TextUtils.lastIndexOf(truncatedText, ' ', startPosOfLastLine, endPosOfLastLine);
			if (lastSpace > 0) {		
					SpannableStringBuilder ssb = new SpannableStringBuilder();
					ssb.append(truncatedText, 0, lastSpace);
					ssb.append("\u2026");
					truncatedText = ssb;
			} else {
				SpannableStringBuilder ssb = new SpannableStringBuilder();
				ssb.append(truncatedText, 0, endPosOfLastLine);
				ssb.append("\u2026");
				truncatedText = ssb;
			}
			// mFullText is left as it is, so a later truncation still slices the full text.
			setText(truncatedText);		
		}
	}
	
	public void setOverflowResource(int resid) {
		mOverflowResource = resid;
	}
	
	@Override
	public void setMaxLines(int maxLines) {
		super.setMaxLines(maxLines);
		
		// Let onPreDraw do all the hard work
		mMaxLines = maxLines; 
        mTextChanged = true;            
	}
	
	/**
	 * Goes through the overridden setMaxLines, which raises mMaxLines by one and flags a remeasure
	 * for onPreDraw.
	 */
	public void setTruncatedText(CharSequence text) {
		mTextChanged = true;
        if (!mIncrementedMaxLines) {
        	mIncrementedMaxLines = true;
        	setMaxLines(mMaxLines+1); 
        }
        mFullText = text;
        setText(text);
	}
	
	public void setTruncatedText(CharSequence text,TextView.BufferType type) {
		mTextChanged = true;
        if (!mIncrementedMaxLines) {
        	mIncrementedMaxLines = true;
        	setMaxLines(mMaxLines+1); 
        }
        mFullText = text;
        setText(text,type);
	}

    /**
     * A single instance is shared by every widget. It is created lazily without synchronization
     * and used only from touch handling.
     */
    public static class LocalLinkMovementMethod extends LinkMovementMethod {
        static LocalLinkMovementMethod sInstance;

        public static LocalLinkMovementMethod getInstance() {
            if (sInstance == null)
                sInstance = new LocalLinkMovementMethod();

            return sInstance;
        }

        @Override
        public boolean onTouchEvent(TextView widget, Spannable buffer,
                MotionEvent event) {
            // Only DOWN and UP are handled here. Every other action goes to Touch so scrolling
            // keeps working.
            int action = event.getAction();

            if (action == MotionEvent.ACTION_UP ||
                action == MotionEvent.ACTION_DOWN) {
                int x = (int) event.getX();
                int y = (int) event.getY();

                // Converts the touch into layout coordinates: subtract the padding, then add the
                // scroll offset.
                x -= widget.getTotalPaddingLeft();
                y -= widget.getTotalPaddingTop();

                x += widget.getScrollX();
                y += widget.getScrollY();

                Layout layout = widget.getLayout();
                int line = layout.getLineForVertical(y);
                int off = layout.getOffsetForHorizontal(line, x);

                // Only the first span at the exact offset is used.
                ClickableSpan[] link = buffer.getSpans(off, off,
                        ClickableSpan.class);

                if (link.length != 0) {
                	if (action == MotionEvent.ACTION_UP) {
                		boolean linkHandled = false;
                		
	                	if (widget instanceof LinkConsumingTextView && ((LinkConsumingTextView)widget).isTextOverflowing()) {
		                	
	                		// The link may end in the ellipsis added by truncation; if so, open the URL without it
		                	int linkEndPos = buffer.getSpanEnd(link[0]) - 1;
		                	if (linkEndPos < buffer.length() && buffer.charAt(linkEndPos) == '\u2026' && link[0] instanceof URLSpan) {
		                		
		                		// We will instantiate a new link and use that instead
		                		int linkStartPos = buffer.getSpanStart(link[0]);
		                		URLSpan newLink = new URLSpan(buffer.subSequence(linkStartPos, linkEndPos).toString());
		                		linkHandled = true;
		                		newLink.onClick(widget);
		                	} 
	                	}
	                	
	                	if (!linkHandled ) {
	                		link[0].onClick(widget);
	                	}
                    } else if (action == MotionEvent.ACTION_DOWN) {
                        // On DOWN the link text is selected so it shows as pressed.
                        Selection.setSelection(buffer,
                                buffer.getSpanStart(link[0]),
                                buffer.getSpanEnd(link[0]));
                    }
                	
                    if (widget instanceof LinkConsumingTextView)
                               ((LinkConsumingTextView)widget).linkHit = true;
                    return true;
                } else {
                    // Outside a link the selection is cleared and false is returned, so
                    // onTouchEvent reports the touch as not consumed.
                    Selection.removeSelection(buffer);
                    Touch.onTouchEvent(widget, buffer, event);
                    return false;
                }
            }

            return Touch.onTouchEvent(widget, buffer, event);
        }
    }
}
