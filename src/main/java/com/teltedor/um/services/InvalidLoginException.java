package com.teltedor.um.services;

/**
 * The login id or password is wrong, or the user may not log in.
 */
public class InvalidLoginException extends Exception {

	public InvalidLoginException() {
	}

	/**
	 * Keeps the underlying failure with the refusal, so its stack trace is not lost.
	 */
	public InvalidLoginException(Throwable cause) {
		super(cause);
	}
}
