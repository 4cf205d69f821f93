package com.calbevo.lib.exception;

/**
 * General checked exception of the CalbeVo library.
 *
 */
public class CalbeVoException extends Exception {

	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = 1L;

	/**
	 * Instantiates a new exception.
	 */
	public CalbeVoException() {
		// Checked exception with no detail message, so callers must catch or declare it.
		super();
	}
	
	/**
	 * Instantiates a new exception.
	 *
	 * @param detailMessage the detail message
	 */
	public CalbeVoException(final String detailMessage) {
		super(detailMessage);
	}
	
}
