package com.calbevo.lib.exception;

/**
 * Exception class for credentials exceptions.
 *
 */
public class CredentialsException extends Exception {

	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = 1L;

	/**
	 * Instantiates a new exception.
	 */
	public CredentialsException() {
		// Checked exception with no detail message, so callers must catch or declare it.
		super();
	}
	
	/**
	 * Instantiates a new exception.
	 *
	 * @param detailMessage the detail message
	 */
	public CredentialsException(final String detailMessage) {
		super(detailMessage);
	}
	
}
