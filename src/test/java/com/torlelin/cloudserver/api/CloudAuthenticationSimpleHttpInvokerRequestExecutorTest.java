/*
 * Checks the Authorization header that CloudAuthenticationSimpleHttpInvokerRequestExecutor sets
 * from the security context: Basic with name and password for a plain token, and Bearer with the
 * key for a JwtAuthToken.
 */
package com.torlelin.cloudserver.api;

import static org.junit.Assert.assertEquals;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.After;
import org.junit.Test;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

import com.torlelin.cloudserver.JwtAuthToken;

public class CloudAuthenticationSimpleHttpInvokerRequestExecutorTest {

	@After
	public void clear() {
		// The context is held per thread by default; clearing it keeps one test's authentication
		// out of the next.
		SecurityContextHolder.clearContext();
	}

	private static String authorization(Authentication auth) throws Exception {
		SecurityContextHolder.getContext().setAuthentication(auth);
		// connect and disconnect do nothing, so request headers can be set and read without any
		// server.
		HttpURLConnection con = new HttpURLConnection(new URL("http://127.0.0.1/remoting/CloudServer")) {
			@Override
			public void connect() {
			}

			@Override
			public void disconnect() {
			}

			@Override
			public boolean usingProxy() {
				return false;
			}
		};
		new CloudAuthenticationSimpleHttpInvokerRequestExecutor() {
			{
				prepareConnection(con, 0);
			}
		};
		return con.getRequestProperty("Authorization");
	}

	@Test
	public void basicFromTheSecurityContextBearerFromAJwt() throws Exception {
		// Basic carries the token's name and credentials, Base64 encoded as HTTP Basic
		// authentication defines.
		assertEquals("Basic YWxpY2U6cHc=", authorization(new UsernamePasswordAuthenticationToken("alice", "pw")));
		assertEquals("Bearer key-1", authorization(new JwtAuthToken("alice", "key-1")));
	}
}
