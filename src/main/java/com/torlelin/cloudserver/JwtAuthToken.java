package com.torlelin.cloudserver;

import org.springframework.security.authentication.AbstractAuthenticationToken;

/**
 * A user signed in with an access key (a JWT), sent as the Bearer value of the calls to the cloud server.
 */
public class JwtAuthToken extends AbstractAuthenticationToken {
	private final String user;
	private final String accessKey;

	public JwtAuthToken(String user, String accessKey) {
		super(null);
		this.user = user;
		this.accessKey = accessKey;
	}

	@Override
	public Object getCredentials() {
		return accessKey;
	}

	@Override
	public Object getPrincipal() {
		return user;
	}
}
