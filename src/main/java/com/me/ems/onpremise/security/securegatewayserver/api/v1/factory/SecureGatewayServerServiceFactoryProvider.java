/*
 * Returns the secure gateway server service that ImplementationFactory chooses from three
 * candidate class names.
 */
package com.me.ems.onpremise.security.securegatewayserver.api.v1.factory;

import com.me.ems.framework.server.factory.ImplementationFactory;

public class SecureGatewayServerServiceFactoryProvider {

    public static SecureGatewayServerService getSecureGatewayServerService() {
        // The cast fails at run time if the chosen class does not implement
        // SecureGatewayServerService.
        return ((SecureGatewayServerService) ImplementationFactory.getImplementationClass(SecureGatewayServerServiceFactoryConstant.DC_SGS_SERVICE, SecureGatewayServerServiceFactoryConstant.PS_SGS_SERVICE, SecureGatewayServerServiceFactoryConstant.SS_SGS_SERVICE));
    }

}
