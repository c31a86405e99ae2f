/*
 * Request body for an app's configuration: Jackson binds app_id, label_id and the list of keys,
 * skips unknown properties and leaves null ones out when writing.
 */
package com.me.mdm.server.apps.config.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.me.dmj.core.BaseAPIModel;
import java.util.List;

/**
 * The managed app configuration of one app and release label; the ids come from the request path.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class AppConfigModel extends BaseAPIModel {
    @JsonProperty("app_id")
    private Long appId;
    @JsonProperty("label_id")
    private Long labelId;
    /**
     * The JSON name is singular while the field is plural; it stays null, not an empty list, when
     * the request has no app_configuration, since the getter creates nothing.
     */
    @JsonProperty("app_configuration")
    private List<AppConfigBean> appConfigurations;

    public Long getAppId() {
        return appId;
    }

    public void setAppId(Long appId) {
        this.appId = appId;
    }

    public Long getLabelId() {
        return labelId;
    }

    public void setLabelId(Long labelId) {
        this.labelId = labelId;
    }

    public List<AppConfigBean> getAppConfigurations() {
        return appConfigurations;
    }

    public void setAppConfigurations(List<AppConfigBean> appConfigurations) {
        this.appConfigurations = appConfigurations;
    }
}
