package com.me.mdm.mdmmigration.source;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.me.dmj.core.BaseAPIModel;

/**
 * A request of the server a customer migrates to, for the details of one of the customer's business stores.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AFWRequestModel extends BaseAPIModel {

    @JsonProperty("business_store_id")
    private Long businessStore;

    public Long getBusinessStore() {
        return businessStore;
    }

    public void setBusinessStore(Long businessStore) {
        this.businessStore = businessStore;
    }
}
