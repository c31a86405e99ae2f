package com.me.devicemanagement.onpremise.server.silentupdate.ondemand;

/**
 * What the product does when a silent update of one of its components is applied.
 */
public interface SilentUpdateProductListener {

    /** Brings the agents' master metadata in line with the updated component. */
    void updateMasterMetadata(String componentName);
}
