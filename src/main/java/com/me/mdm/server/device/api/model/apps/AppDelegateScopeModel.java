/*
 * Carries an app's delegated-scope permission map together with the app, label and config data
 * item ids it applies to, bound to JSON by Jackson; unknown incoming keys are skipped rather than
 * failing deserialization.
 */
package com.me.mdm.server.device.api.model.apps;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.me.dmj.core.BaseAPIModel;

import java.util.HashMap;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AppDelegateScopeModel extends BaseAPIModel {

    @JsonProperty("delegate_scope_permission")
    private Map delegateScope = new HashMap();

    public Long getLabelId() {
        return labelId;
    }

    public void setLabelId(Long label_id) {
        this.labelId = label_id;
    }

    @JsonProperty("label_id")
    private Long labelId;

    public Long getConfigDataItemId() {
        return configDataItemId;
    }

    public void setConfigDataItemId(Long config_data_item_id) {
        this.configDataItemId = config_data_item_id;
    }

    /**
     * Has no JSON name annotation, unlike its neighbours, and defaults to -1 when never set.
     */
    private Long configDataItemId = -1L;

    public Long getAppId() {
        return appId;
    }

    public void setAppId(Long appId) {
        this.appId = appId;
    }

    @JsonProperty("app_id")
    private Long appId;

    public Map getDelegateScope() {
        return delegateScope;
    }

    public void setDelegateScope(Map delegateScope) {
        this.delegateScope = delegateScope;
    }
}
