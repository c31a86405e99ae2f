/*
 * Describes the integration hooks a product may provide. Every method has a default that reports
 * no integration: false, a single space, null, or doing nothing. Implementations override only the
 * hooks they support.
 */
package com.me.devicemanagement.framework.server.integration;

import java.util.HashMap;

public interface IntegrationUtilAPI
{

    default boolean isProductIntegrated(String productName) {
        return false;
    }

    default String getHttpsEnforcementMailContentOfIntegratedProducts() {
        // Returns a single space rather than an empty string.
        return " ";
    }

    default boolean isMSPBundledApplicable() {
        return false;
    }

    default String getBuildNumberFromSDP() throws Exception {
        return null;
    }

    default HashMap<String, String> getConnectionDetails(String appName) {
        return null;
    }

    /**
     * The default ignores all four arguments.
     */
    default void updateConnectionStatus(String paramName, String paramValue, String lastModifiedParam, boolean removeLastModified) {
        // intentionally left blank.
    }

    default HashMap gerErrorResponseForCode(Long errorCode, String appName, HashMap response) {
        return null;
    }

}
