package com.calbevo.lib.exception;

/**
 * Exception class for XML parser exceptions.
 *
 */
public class XmlParserException extends Exception {

	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = 1L;

	/**
	 * Instantiates a new exception.
	 */
	public XmlParserException() {
		// Checked exception with no detail message, so callers must catch or declare it.
		super();
	}
	
	/**
	 * Instantiates a new exception.
	 *
	 * @param detailMessage the detail message
	 */
	public XmlParserException(final String detailMessage) {
		super(detailMessage);
	}
	
}
