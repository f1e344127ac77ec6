/*
 * Runtime exception for rejected credentials, carrying only the caller's message.
 */
package com.torlelin.cloudserver.api;

public class CustomBadCredentialsException extends CloudServerRuntimeException {

	private static final long serialVersionUID = 235423346547L;
	
	public CustomBadCredentialsException(String message) {
		super(message);
	}
	
}
