/*
 * A request body bound by Jackson that carries the app group ids to check. Unknown JSON keys are
 * ignored, a null list is left out when it is written, and the customer id comes from
 * BaseAPIModel.
 */
package com.me.mdm.server.apps.api.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.me.dmj.core.BaseAPIModel;

import java.util.List;

/**
 * The apps (app groups) a block list request names.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class BlockListAppsModel extends BaseAPIModel {

    /**
     * Filled from the JSON key app_group_ids, and null when the request leaves it out.
     */
    @JsonProperty("app_group_ids")
    private List<Long> appGroupIds;

    public List<Long> getAppGroupIds() {
        return appGroupIds;
    }

    public void setAppGroupIds(List<Long> appGroupIds) {
        this.appGroupIds = appGroupIds;
    }
}
