package com.me.mdm.server.conditionalaccess.api.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.me.dmj.core.BaseAPIModel;

/**
 * Asks whether the customer's app stores are ready for conditional access of the directory domain named.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CAStoreConfigReqModel extends BaseAPIModel {

    @JsonProperty("domain_id")
    private Long domainID;

    public Long getDomainID() {
        return domainID;
    }

    public void setDomainID(Long domainID) {
        this.domainID = domainID;
    }
}
