/*
 * Helpers that carry a project id alongside a Spring Security authentication. A project id can
 * travel inside a complex username made of the username, the separator and the project id. It can
 * also be attached to an AbstractAuthenticationToken by replacing the token's details with a map.
 * That map keeps the old details under one key and the project id under another.
 * extractProjectIdFromAuthentication reads these back in order: a CloudServerProjectIdSupplier
 * first, then the details map, then the complex username.
 */
package com.torlelin.cloudserver.api;

import java.util.HashMap;
import java.util.Map;

import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.core.Authentication;

public class AuthenticationUtil {

	public static final String PROJECT_SEPARATOR = "__PRJID__";
	public static final int USERNAME_INDEX = 0;
	public static final int PROJECT_ID_INDEX = 1;
	public static final String AUTH_DETAILS_ORIGINAL = "AUTH_DETAILS";
	public static final String AUTH_DETAILS_PROJECT_ID = "AUTH_PROJECT_ID";
	public static final String AUTH_DETAILS_MISSING_PROJECT_ID = "0";

	/**
	 * Returns null when no source yields a project id, including when the authentication is null.
	 */
	public static String extractProjectIdFromAuthentication(Authentication authentication) {
		String projectId = null;
		if (authentication instanceof CloudServerProjectIdSupplier) {
			return ((CloudServerProjectIdSupplier) authentication).getProjectId().toString();
		}

		AbstractAuthenticationToken authToken = authentication instanceof AbstractAuthenticationToken
				? (AbstractAuthenticationToken) authentication : null;
		if (authToken != null) {
			Object authDetails = authToken.getDetails();
			// Only a Map details value is read; any other details object is ignored here. The cast
			// means the stored project id must be a String.
			if (authDetails != null && authDetails instanceof Map) {
				@SuppressWarnings("unchecked")
				Map<String, Object> mapDetails = (Map<String, Object>) authDetails;
				projectId = (String) mapDetails.get(AUTH_DETAILS_PROJECT_ID);
			}
		}

		if (projectId == null && authentication != null && (authentication.getPrincipal() instanceof String)) {
			// the project id was not in the authentication details,
			// fall back to the one embedded in the complex username.
			final String principal = (String) authentication.getPrincipal();
			projectId = AuthenticationUtil.extractProjectIdFromComplexUsername(principal);
		}

		return projectId;
	}

	/**
	 * Tokens of other Authentication types are left untouched. Calling this twice nests the
	 * earlier map under AUTH_DETAILS_ORIGINAL rather than merging the two.
	 */
	public static void attachProjectIdToAuthentication(Authentication authentication, String projectId) {
		if (authentication instanceof AbstractAuthenticationToken) {
			AbstractAuthenticationToken authToken = (AbstractAuthenticationToken) authentication;

			Map<String, Object> mapDetails = new HashMap<String, Object>();
			Object originalAuthDetails = authToken.getDetails();
			mapDetails.put(AUTH_DETAILS_ORIGINAL, originalAuthDetails);
			mapDetails.put(AUTH_DETAILS_PROJECT_ID, projectId);

			authToken.setDetails(mapDetails);
		}

	}

	/**
	 * Example: ("alice", "7") gives "alice__PRJID__7". A null project id becomes the text "null"
	 * through string concatenation.
	 */
	public static String buildComplexUsername(String username, String loginProjectId) {
		return username + PROJECT_SEPARATOR + loginProjectId;
	}

	public static String extractUsernameFromComplexUsername(final String complexUsername) {
		if (complexUsername == null || complexUsername.isEmpty() || !complexUsername.contains(PROJECT_SEPARATOR)) {
			return complexUsername;
		} else {
			// split takes a regex, but the separator holds only letters and underscores, so it
			// matches literally: "alice__PRJID__7" gives ["alice", "7"]. The limit -1 keeps an empty
			// part: "alice__PRJID__" gives ["alice", ""].
			final String[] parts = complexUsername.split(PROJECT_SEPARATOR, -1);
			return parts[USERNAME_INDEX];
		}

	}
	
	/**
	 * Returns null for null, empty or separator-free input. "alice__PRJID__7" yields "7", and
	 * "alice__PRJID__" yields an empty string.
	 */
	public static String extractProjectIdFromComplexUsername(final String complexUsername) {
		if (complexUsername == null || complexUsername.isEmpty() || !complexUsername.contains(PROJECT_SEPARATOR)) {
			return null;
		} else {
			final String[] parts = complexUsername.split(PROJECT_SEPARATOR, -1);
			return parts[PROJECT_ID_INDEX];
		}

	}

}
