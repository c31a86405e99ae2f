package com.me.ems.onpremise.common.factory;

import com.me.ems.framework.server.factory.ImplementationFactory;
import com.me.ems.onpremise.common.core.RequestDemoHandler;
import com.me.ems.onpremise.server.factory.ServerSettingsService;

/**
 * The on-premise services whose implementation depends on the server type. Only the standalone
 * implementation of the server settings exists, so every server type gets it.
 */
public class CommonOnPremiseServiceFactoryProvider {

    private static final String SERVER_SETTINGS_SERVICE = "com.me.ems.onpremise.server.api.v1.service.ServerSettingsServiceImpl";

    private static final String REQUEST_DEMO_HANDLER = "com.me.dcop.common.core.DCRequestDemoUtil";

    private CommonOnPremiseServiceFactoryProvider() {
    }

    public static ServerSettingsService getServerSettingsService() {
        return (ServerSettingsService) ImplementationFactory.getImplementationClass(SERVER_SETTINGS_SERVICE, SERVER_SETTINGS_SERVICE, SERVER_SETTINGS_SERVICE);
    }

    public static RequestDemoHandler getRequestDemoHandler() {
        return (RequestDemoHandler) ImplementationFactory.getImplementationClass(REQUEST_DEMO_HANDLER, REQUEST_DEMO_HANDLER, REQUEST_DEMO_HANDLER);
    }
}
