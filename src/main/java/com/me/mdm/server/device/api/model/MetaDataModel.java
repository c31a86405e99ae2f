package com.me.mdm.server.device.api.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The metadata of a list an MDM REST job answers: how many records the whole list holds.
 */
public class MetaDataModel {

    @JsonProperty("total_record_count")
    private int totalCount;

    public int getTotalCount() {
        return this.totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }
}
