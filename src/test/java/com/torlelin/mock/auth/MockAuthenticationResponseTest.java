/*
 * Checks that getAuthenticationResponse finds a response only by its exact name and returns null
 * otherwise.
 */
package com.torlelin.mock.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import com.torlelin.device.DevicePlatform;

public class MockAuthenticationResponseTest {
	@Test
	public void lookupByExactName() {
		MockAuthenticationResponse r = MockAuthenticationResponse.getAuthenticationResponse("ERROR_LOCKOUT");
		assertEquals(DevicePlatform.ANDROID, r.getType());
		assertEquals(104, r.getAuthenticationResponseCode());
		assertEquals(7, r.getAuthenticationMsgCode());
		assertEquals(DevicePlatform.IOS, MockAuthenticationResponse.getAuthenticationResponse("UserCancelError").getType());
		// Lookup is case-sensitive: the lower-case name finds nothing.
		assertNull(MockAuthenticationResponse.getAuthenticationResponse("error_lockout"));
		// A null name returns null rather than throwing.
		assertNull(MockAuthenticationResponse.getAuthenticationResponse(null));
	}
}
