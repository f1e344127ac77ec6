/*
 * An unchecked exception that carries only a message, with no cause.
 */
package com.torlelin.cloudserver.api;

public class CloudServerRuntimeException extends RuntimeException {
	public CloudServerRuntimeException(String message) {
		super(message);
	}
}
