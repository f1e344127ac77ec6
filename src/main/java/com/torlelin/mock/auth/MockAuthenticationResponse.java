/*
 * Lists the mock biometric authentication outcomes. Each one carries a device platform, a response
 * code and a message code. Every iOS entry uses message code 0, and its response code alone tells
 * it apart. Android entries share response codes within a group: 101 for the FP_ACQUIRED_*
 * entries, 104 for the ERROR_* entries, and 102 and 103 for success and failure. Within a group
 * the message code tells them apart, so every entry has a different (response, message) pair.
 * Lookup goes by constant name only.
 */
package com.torlelin.mock.auth;

import com.torlelin.device.DevicePlatform;

public enum MockAuthenticationResponse {
	
	// iOS
	MockFullGUI(DevicePlatform.IOS, 2, 0), 
	/**
	 * The non-negative iOS codes are 2 for MockFullGUI, 1 for Success and 0 for StopMock. All the
	 * iOS error entries use negative codes from -1 down to -10.
	 */
	Success(DevicePlatform.IOS, 1, 0), StopMock(DevicePlatform.IOS, 0, 0),
	AuthenticationFailedError(DevicePlatform.IOS, -1, 0), 
	UserCancelError(DevicePlatform.IOS, -2, 0), 
	UserFallbackError(DevicePlatform.IOS, -3, 0),
	SystemCancelError(DevicePlatform.IOS, -4, 0), 
	PasscodeNotSetError(DevicePlatform.IOS, -5, 0), 
	TouchIDNotAvailableError(DevicePlatform.IOS, -6, 0),
	TouchIDNotEnrolledError(DevicePlatform.IOS, -7, 0), 
	TouchIDLockoutError(DevicePlatform.IOS, -8, 0), 
	AppCancelError(DevicePlatform.IOS, -9, 0),
	InvalidContextError(DevicePlatform.IOS, -10, 0),
	
	// Android
	AUTHENTICATION_SUCCEEDED(DevicePlatform.ANDROID,102,0),
	AUTHENTICATION_FAILED(DevicePlatform.ANDROID,103,0),
	/**
	 * All seven entries share response code 104 and differ only in message code: 5, 1, 7, 4, 3, 2
	 * and 1000.
	 */
	ERROR_CANCELED(DevicePlatform.ANDROID,104,5),
	ERROR_HW_UNAVAILABLE(DevicePlatform.ANDROID,104,1),
	ERROR_LOCKOUT(DevicePlatform.ANDROID,104,7),
	ERROR_NO_SPACE(DevicePlatform.ANDROID,104,4),
	ERROR_TIMEOUT(DevicePlatform.ANDROID,104,3),
	ERROR_UNABLE_TO_PROCESS(DevicePlatform.ANDROID,104,2),
	ERROR_VENDOR_BASE(DevicePlatform.ANDROID,104,1000),
	FP_ACQUIRED_GOOD(DevicePlatform.ANDROID,101,0),
	FP_ACQUIRED_PARTIAL(DevicePlatform.ANDROID,101,1),
	FP_ACQUIRED_INSUFFICIENT(DevicePlatform.ANDROID,101,2),
	FP_ACQUIRED_IMAGER_DIRTY(DevicePlatform.ANDROID,101,3),
	FP_ACQUIRED_TOO_SLOW(DevicePlatform.ANDROID,101,4),
	FP_ACQUIRED_TOO_FAST(DevicePlatform.ANDROID,101,5),
	FP_ACQUIRED_VENDOR_BASE(DevicePlatform.ANDROID,101,1000);
;
	
	private final DevicePlatform type;
	private final int authenticationResponseCode;
	private final int authenticationMsgCode;
	
	MockAuthenticationResponse(DevicePlatform type, int authenticationResponseCode, int msgCode) {
		this.type = type;
		this.authenticationResponseCode = authenticationResponseCode;
		this.authenticationMsgCode = msgCode;
	}

	public DevicePlatform getType() {
		return type;
	}

	public int getAuthenticationResponseCode() {
		return authenticationResponseCode;
	}

	public int getAuthenticationMsgCode() {
		return authenticationMsgCode;
	}

	/**
	 * Matches the exact, case-sensitive constant name taken from String.valueOf(parameter). For
	 * example, "Success" returns Success, while "success" or a null parameter (which becomes the
	 * text "null") returns null instead of throwing.
	 */
	public static MockAuthenticationResponse getAuthenticationResponse(Object parameter) {
		try {
			return valueOf(String.valueOf(parameter));
		} catch (Exception ignored) {
		}
		return null;
	}
}
