/*
 * Defines the SGS status service contract. Its two default methods return null and false, so
 * implementations override them only when probe config status or configured state applies.
 */
package com.me.dcop.securegatewayserver.factory;

import com.me.dcop.securegatewayserver.api.model.SecureGatewayServerStatus;

import java.util.Map;

import javax.ws.rs.core.Response;

public interface SecureGatewayServerStatusService {

	public Response getServerDetails();

	public Response updateSecureGatewayServerStatus(SecureGatewayServerStatus sgsStatus);
	
	public default Map getProbeSGSConfigStatus() {
		return null;
	}

	default boolean isSGSConfigured() {
		return false;
	}
}
