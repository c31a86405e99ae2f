/*
 * Holds the fully qualified class names of three SGS status service implementations, which the
 * factory provider passes to ImplementationFactory so one can be chosen by name.
 */
package com.me.dcop.securegatewayserver.factory;

public interface SecureGatewayServerServiceFactoryConstant {
	
	String DC_SGS_SERVICE         = "com.me.dcop.securegatewayserver.api.v1.service.SecureGatewayServerStatusServiceImpl";
	String PS_SGS_SERVICE         = "com.me.dcop.securegatewayserver.summaryserver.probe.securegatewayserver.api.v1.service.PSSecureGatewayServerStatusServiceImpl";
	String SS_SGS_SERVICE         = "com.me.dcop.securegatewayserver.summaryserver.summary.securegatewayserver.api.v1.service.SSSecureGatewayServerStatusServiceImpl";

}
