/*
 * Checks how AuthenticationUtil joins a user name and a project id into one name with "__PRJID__"
 * and splits it again. It also checks where the project id of an authentication is read from: the
 * complex name, an attached id, or a CloudServerProjectIdSupplier.
 */
package com.torlelin.cloudserver.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;

public class AuthenticationUtilTest {
	@Test
	public void complexUserNames() {
		String complex = AuthenticationUtil.buildComplexUsername("alice", "7");
		assertEquals("alice__PRJID__7", complex);
		assertEquals("alice", AuthenticationUtil.extractUsernameFromComplexUsername(complex));
		assertEquals("7", AuthenticationUtil.extractProjectIdFromComplexUsername(complex));
		// A name without the separator is its own user name and has no project id.
		assertEquals("alice", AuthenticationUtil.extractUsernameFromComplexUsername("alice"));
		assertNull(AuthenticationUtil.extractProjectIdFromComplexUsername("alice"));
	}

	@Test
	public void projectIdOfAnAuthentication() {
		UsernamePasswordAuthenticationToken auth = new UsernamePasswordAuthenticationToken("alice__PRJID__7", "pw");
		// from the complex user name, until one is attached
		assertEquals("7", AuthenticationUtil.extractProjectIdFromAuthentication(auth));
		auth.setDetails("remote address");
		// Once an id is attached, it takes precedence over the "7" in the name.
		AuthenticationUtil.attachProjectIdToAuthentication(auth, "9");
		assertEquals("9", AuthenticationUtil.extractProjectIdFromAuthentication(auth));
		class Supplied extends UsernamePasswordAuthenticationToken implements CloudServerProjectIdSupplier {
			Supplied() {
				super("alice", "pw");
			}

			@Override
			public Long getProjectId() {
				return 12L;
			}
		}
		// The supplier's Long 12 comes back as the string "12", although the token's name carries
		// no project id.
		assertEquals("12", AuthenticationUtil.extractProjectIdFromAuthentication(new Supplied()));
	}
}
