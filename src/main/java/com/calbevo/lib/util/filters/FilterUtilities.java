package com.calbevo.lib.util.filters;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Input filters for the user name fields of the sign-in and registration screens.
 */
public class FilterUtilities {

	/** Longest user name the fields accept. */
	private static final int USERNAME_MAX_LENGTH = 40;

	/**
	 * Sign-in: any user name already made, without white space (the sign-in screen ignores the
	 * space key too).
	 */
	public static final InputFilter[] loginUsernameFilters = new InputFilter[] {
		new CharacterFilter(false),
		new InputFilter.LengthFilter(USERNAME_MAX_LENGTH)
	};

	/**
	 * Registration: a new user name of letters, digits, '_', '.' and '-' only.
	 */
	public static final InputFilter[] createUsernameFilters = new InputFilter[] {
		new CharacterFilter(true),
		new InputFilter.LengthFilter(USERNAME_MAX_LENGTH)
	};

	/**
	 * Drops the characters a user name may not hold from what is typed or pasted.
	 */
	private static class CharacterFilter implements InputFilter {

		private final boolean strict;

		CharacterFilter(boolean _strict) {
			strict = _strict;
		}

		private boolean isAllowed(char c) {
			if (strict) {
				return Character.isLetterOrDigit(c) || c == '_' || c == '.' || c == '-';
			}
			return !Character.isWhitespace(c);
		}

		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
			StringBuilder kept = null;
			for (int i = start; i < end; i++) {
				char c = source.charAt(i);
				if (!isAllowed(c)) {
					if (kept == null) {
						kept = new StringBuilder(source.subSequence(start, i));
					}
				} else if (kept != null) {
					kept.append(c);
				}
			}
			// null keeps the input as it is
			return kept;
		}
	}
}
