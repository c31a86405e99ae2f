package com.me.dc.server.factory;

import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

/**
 * Hands out the implementations the scope of management works through, each named by a settings
 * key (see ApiFactoryProvider). A key that is not set gives null.
 */
public class SoMApiFactoryProvider extends ApiFactoryProvider {

    public static final String DC_METADATA_API_CLASS = "DC_METADATA_API_CLASS";
    public static final String REMOTE_RESOURCE_UTIL_API_CLASS = "REMOTE_RESOURCE_UTIL_API_CLASS";
    public static final String SOM_DEPENDENCIES_API_CLASS = "SOM_DEPENDENCIES_API_CLASS";

    public static DCMetaDataApi getDcMetaDataAPI() {
        return (DCMetaDataApi) getImplClassInstance(DC_METADATA_API_CLASS);
    }

    public static RemoteResourceUtilApi getRemoteResourceUtilApi() {
        return (RemoteResourceUtilApi) getImplClassInstance(REMOTE_RESOURCE_UTIL_API_CLASS);
    }

    public static SoMDependenciesApi getSoMDependenciesApi() {
        return (SoMDependenciesApi) getImplClassInstance(SOM_DEPENDENCIES_API_CLASS);
    }

    public static NotificationServiceAPI getNotificationServiceAPI() {
        return DCApiFactoryProvider.getNotificationServiceAPI();
    }
}
