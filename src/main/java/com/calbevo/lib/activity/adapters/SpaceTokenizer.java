package com.calbevo.lib.activity.adapters;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.widget.MultiAutoCompleteTextView;

/**
 * Splits the text at white space, so each word is completed on its own: typing "hi @bo" looks up
 * "@bo". A chosen entry is followed by one space.
 */
public class SpaceTokenizer implements MultiAutoCompleteTextView.Tokenizer {

	public SpaceTokenizer() {
	}

	@Override
	public int findTokenStart(CharSequence text, int cursor) {
		int i = cursor;

		while (i > 0 && !Character.isWhitespace(text.charAt(i - 1))) {
			i--;
		}
		return i;
	}

	@Override
	public int findTokenEnd(CharSequence text, int cursor) {
		int i = cursor;
		int len = text.length();

		while (i < len) {
			if (Character.isWhitespace(text.charAt(i))) {
				return i;
			}
			i++;
		}
		return len;
	}

	/**
	 * Adds the separating space unless the text already ends with one. Spans of the entry are kept.
	 */
	@Override
	public CharSequence terminateToken(CharSequence text) {
		int i = text.length();

		if (i > 0 && Character.isWhitespace(text.charAt(i - 1))) {
			return text;
		} else if (text instanceof Spanned) {
			SpannableString sp = new SpannableString(text + " ");
			TextUtils.copySpansFrom((Spanned) text, 0, text.length(), Object.class, sp, 0);
			return sp;
		} else {
			return text + " ";
		}
	}
}
