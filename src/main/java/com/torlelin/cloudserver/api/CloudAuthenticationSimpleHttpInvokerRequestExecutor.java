/*
 * Before each HTTP invoker request, adds an "Authorization: Bearer" header holding the credentials
 * when the current security context holds a JwtAuthToken.
 */
package com.torlelin.cloudserver.api;

import com.torlelin.cloudserver.JwtAuthToken;

import java.net.HttpURLConnection;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.remoting.httpinvoker.AuthenticationSimpleHttpInvokerRequestExecutor;

public class CloudAuthenticationSimpleHttpInvokerRequestExecutor extends AuthenticationSimpleHttpInvokerRequestExecutor {

	/**
	 * super is not called, so the parent's connection handling is skipped. Other authentication
	 * types get no Authorization header from this method.
	 */
	@Override
	protected void doPrepareConnection(HttpURLConnection con, int contentLength) {
        final Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        
        if (auth != null && auth instanceof JwtAuthToken) {
            String accessKey = auth.getCredentials().toString();
            con.setRequestProperty("Authorization", "Bearer " + accessKey);
        }
	}

}
