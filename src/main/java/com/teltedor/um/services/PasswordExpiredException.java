package com.teltedor.um.services;

/**
 * The server reports that the user's password has expired.
 */
public class PasswordExpiredException extends Exception {

	/**
	 * This is the only constructor, so the underlying error must always be given.
	 */
	public PasswordExpiredException(Throwable cause) {
		super(cause);
	}
}
