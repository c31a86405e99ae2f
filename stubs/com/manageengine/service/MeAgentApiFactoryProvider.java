// Stand-in for the maker's agent framework: hands out the provisioning API.
package com.manageengine.service;

public class MeAgentApiFactoryProvider {

    private static final MeAgentProvisioningAPI PROVISIONING = new MeAgentProvisioningAPI();

    public static MeAgentProvisioningAPI getMeAgentProvisioningAPI() {
        return PROVISIONING;
    }
}
