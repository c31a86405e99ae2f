/*
 * Request model extending BaseAPIModel that binds a list of app configurations together with
 * profile, payload, payload item and app group IDs. Unknown JSON keys are ignored, and null fields
 * are omitted on output.
 */
package com.me.mdm.server.apps.config.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.me.dmj.core.BaseAPIModel;

import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ProfileAppConfigModel extends BaseAPIModel {

    /**
     * Bound from the singular key app_configuration, while the Java accessors use the plural
     * appConfigurations.
     */
    @JsonProperty("app_configuration")
    private List<AppConfigBean> appConfigurations;

    @JsonProperty("profile_id")
    private Long profileId;

    /**
     * Kept as a String, unlike the other IDs here, which are Long and bind from JSON numbers.
     */
    @JsonProperty("payload_id")
    private String payloadId;

    @JsonProperty("payloaditem_id")
    private Long payloadItemId;

    @JsonProperty("app_group_id")
    private Long appGroupId;

    private String includeParams;

    public String getIncludeParams() {
        return includeParams;
    }

    public void setIncludeParams(String includeParams) {
        this.includeParams = includeParams;
    }

    public Long getAppGroupId() {
        return appGroupId;
    }

    public void setAppGroupId(Long appGroupId) {
        this.appGroupId = appGroupId;
    }

    public Long getProfileId() {
        return profileId;
    }

    public void setProfileId(Long profileId) {
        this.profileId = profileId;
    }

    public String getPayloadId() {
        return payloadId;
    }

    public void setPayloadId(String payloadId) {
        this.payloadId = payloadId;
    }

    public Long getPayloadItemId() {
        return payloadItemId;
    }

    public void setPayloadItemId(Long payloadItemId) {
        this.payloadItemId = payloadItemId;
    }

    public List<AppConfigBean> getAppConfigurations() {
        return appConfigurations;
    }

    public void setAppConfigurations(List<AppConfigBean> appConfigurations) {
        this.appConfigurations = appConfigurations;
    }
}
