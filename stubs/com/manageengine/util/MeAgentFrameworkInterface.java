// Stand-in for the maker's agent framework: what a product does around provisioning its agents.
package com.manageengine.util;

public interface MeAgentFrameworkInterface {

    void preProvisioningService();

    void postProvisioningService();
}
