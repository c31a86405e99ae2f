/*
 * A request bean: the group ids arrive in group_ids, and unknown keys are ignored.
 */
package com.me.mdm.server.device.api.model.datausage;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.me.dmj.core.BaseAPIModel;
import java.util.List;

/**
 * Groups to check for an associated telecom (data usage) policy.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class DataUsageGroupVerifyModel extends BaseAPIModel {
    /**
     * A null or empty list is passed through unchanged; this class does no checking.
     */
    @JsonProperty("group_ids")
    private List<Long> groupIds;

    public List<Long> getGroupIds() {
        return groupIds;
    }

    public void setGroupIds(List<Long> groupIds) {
        this.groupIds = groupIds;
    }
}
