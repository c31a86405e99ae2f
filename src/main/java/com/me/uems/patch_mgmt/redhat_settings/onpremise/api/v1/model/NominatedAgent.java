/*
 * Mutable record of one agent's OS edition and version, sync and subscription status codes,
 * remarks and customer id, held in public fields that a single all-argument constructor fills.
 */
package com.me.uems.patch_mgmt.redhat_settings.onpremise.api.v1.model;

public class NominatedAgent {

    public Long resourceId;
    public String osEdition;
    public String osVersion;
    /**
     * Boxed types, so either status code may be null.
     */
    public Integer syncStatus;
    public Integer subscriptionStatus;
    public String remarks;
    public Long customerId;

    public NominatedAgent(Long resourceId, String osEdition, String osVersion, Integer syncStatus, Integer subscriptionStatus, String remarks, Long customerId) {
        this.resourceId = resourceId;
        this.osEdition = osEdition;
        this.osVersion = osVersion;
        this.syncStatus = syncStatus;
        this.subscriptionStatus = subscriptionStatus;
        this.remarks = remarks;
        this.customerId = customerId;
    }
}
