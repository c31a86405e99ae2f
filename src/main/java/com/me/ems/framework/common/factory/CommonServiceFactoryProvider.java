package com.me.ems.framework.common.factory;

import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.ProductClassLoader;

/**
 * The framework's common services of the product: the product's ServerConfigurationsService (the
 * class named for DM_SERVER_CONFIGURATIONS_SERVICE_CLASS), or the service's defaults where the
 * product names none.
 */
public class CommonServiceFactoryProvider {

    private static final String SERVER_CONFIGURATIONS_SERVICE_CLASS = "DM_SERVER_CONFIGURATIONS_SERVICE_CLASS";

    private static ServerConfigurationsService serverConfigurationsService = null;

    public static synchronized ServerConfigurationsService getServerConfigurationsService() {
        if (serverConfigurationsService == null) {
            Object service = ProductClassLoader.getMultiImplProductClass(SERVER_CONFIGURATIONS_SERVICE_CLASS) == null
                    ? null : ApiFactoryProvider.getImplClassInstance(SERVER_CONFIGURATIONS_SERVICE_CLASS);
            serverConfigurationsService = service instanceof ServerConfigurationsService ? (ServerConfigurationsService) service
                    : new ServerConfigurationsService() {
                    };
        }
        return serverConfigurationsService;
    }
}
