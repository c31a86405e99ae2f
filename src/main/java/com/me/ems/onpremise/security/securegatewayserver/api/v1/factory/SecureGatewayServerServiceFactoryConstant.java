/*
 * Holds the fully qualified names of the three service implementation classes that the factory
 * provider passes to ImplementationFactory.
 */
package com.me.ems.onpremise.security.securegatewayserver.api.v1.factory;

public class SecureGatewayServerServiceFactoryConstant {

    /**
     * Plain strings, so a moved or renamed class is not caught at compile time.
     */
    public static final String DC_SGS_SERVICE = "com.me.ems.onpremise.security.securegatewayserver.api.v1.service.SecureGatewayServerServiceImpl";

    public static final String PS_SGS_SERVICE = "com.me.ems.onpremise.security.securegatewayserver.summaryserver.probe.api.v1.service.PSSecureGatewayServerServiceImpl";

    public static final String SS_SGS_SERVICE = "com.me.ems.onpremise.security.securegatewayserver.summaryserver.summary.api.v1.service.SSSecureGatewayServerServiceImpl";

}
