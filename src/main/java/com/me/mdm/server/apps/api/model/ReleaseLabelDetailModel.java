package com.me.mdm.server.apps.api.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One release of an app in an app list: the release label and the version of the app in it.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ReleaseLabelDetailModel {

    @JsonProperty("release_label_id")
    private Long releaseLabelId;

    @JsonProperty("release_label_name")
    private String releaseLabelName;

    @JsonProperty("app_version")
    private String appVersion;

    public Long getReleaseLabelId() {
        return releaseLabelId;
    }

    public void setReleaseLabelId(Long releaseLabelId) {
        this.releaseLabelId = releaseLabelId;
    }

    public String getReleaseLabelName() {
        return releaseLabelName;
    }

    public void setReleaseLabelName(String releaseLabelName) {
        this.releaseLabelName = releaseLabelName;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }
}
