/*
 * Wraps a DCUser as the JAX-RS SecurityContext, so the principal is the DCUser itself and role
 * checks delegate to it; the connection is always reported as not secure.
 */
package com.me.dc.common.api.security;

import com.me.dc.uac.api.v1.model.DCUser;

import java.security.Principal;

import javax.ws.rs.core.SecurityContext;

public class DCSecurityContext implements SecurityContext {

	private DCUser dcUser;
	private String scheme;

	public DCSecurityContext(final DCUser dcUser, final String scheme) {
		this.dcUser = dcUser;
		this.scheme = scheme;
	}

	@Override
	public Principal getUserPrincipal() {
		return this.dcUser;
	}

	@Override
	public boolean isUserInRole(String role) {
		return dcUser.isUserInRole(role);
	}

	@Override
	public boolean isSecure() {
		return false;
	}

	@Override
	public String getAuthenticationScheme() {
		return null;
	}

}
