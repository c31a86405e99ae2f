/*
 * Returns the SGS status service from ImplementationFactory, passing the three implementation
 * class names in DC, PS, SS order and casting the result to the service interface.
 */
package com.me.dcop.securegatewayserver.factory;

import com.me.ems.framework.server.factory.ImplementationFactory;

public class SecureGatewayServerServiceFactoryProvider {
	
	public static SecureGatewayServerStatusService getSecureGatewayServerStatusService() {
		return (SecureGatewayServerStatusService) ImplementationFactory.getImplementationClass(
				SecureGatewayServerServiceFactoryConstant.DC_SGS_SERVICE,
				SecureGatewayServerServiceFactoryConstant.PS_SGS_SERVICE,
				SecureGatewayServerServiceFactoryConstant.SS_SGS_SERVICE);
	}

}
