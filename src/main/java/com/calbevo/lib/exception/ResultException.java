package com.calbevo.lib.exception;

import java.io.IOException;

/**
 * Exception class for result exceptions.
 *
 */
public class ResultException extends IOException {

	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = 1L;
	
	/** The cause. */
	protected Throwable cause = null;

	/**
	 * Instantiates a new exception.
	 */
	public ResultException() {
		super();
	}
	
	/**
	 * Instantiates a new exception.
	 *
	 * @param detailMessage the detail message
	 */
	public ResultException(final String detailMessage) {
		super(detailMessage);
	}

	
	/**
	 * Instantiates a new result exception.
	 *
	 * @param detailThrowable the cause, whose message is used as detail message
	 */
	public ResultException(Throwable detailThrowable) {
		// The message is copied from the cause. A null cause throws NullPointerException here, and
		// a cause without a message leaves this null.
		super(detailThrowable.getMessage());
		this.cause = detailThrowable;
	}
	
	
	/* (non-Javadoc)
	 * @see java.lang.Throwable#getCause()
	 */
	@Override
	public Throwable getCause() {
		// Returns the field set by the Throwable constructor. The other two constructors leave it
		// null.
		return cause;
	}
	
}
