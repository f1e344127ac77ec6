/*
 * Lets an authentication expose its project id directly; AuthenticationUtil checks this first.
 */
package com.torlelin.cloudserver.api;

public interface CloudServerProjectIdSupplier {
	public Long getProjectId();
}
