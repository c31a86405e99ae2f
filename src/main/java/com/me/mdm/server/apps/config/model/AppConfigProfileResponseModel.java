/*
 * Jackson response body for one app's configuration within a profile. It carries the app name and
 * identifier, the config entries, the form map, and string IDs for the payload item, app group and
 * app. Null fields are omitted, but the XML-file flag is a primitive boolean, so it is always
 * written, as false when never set.
 */
package com.me.mdm.server.apps.config.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class AppConfigProfileResponseModel {

    @JsonProperty("app_name")
    private String appName;

    @JsonProperty("identifier")
    private String identifier;

    @JsonProperty("app_config_data")
    private List<AppConfigBean> appConfigData;

    /**
     * These IDs are held as strings here, unlike the Long IDs in ProfileAppConfigModel, so the
     * JSON output carries them as quoted text.
     */
    @JsonProperty("payloaditem_id")
    private String payloadItemId;

    @JsonProperty("app_group_id")
    private String appGroupId;

    /**
     * Free-form map whose values are serialized as whatever types they hold.
     */
    @JsonProperty("app_config_form")
    private Map<String, Object> appConfigForm;

    @JsonProperty("app_id")
    private String appId;

    /**
     * A primitive cannot be null, so NON_NULL never drops this field; Jackson also accepts the
     * is-prefixed getter for a boolean.
     */
    @JsonProperty("app_config_xml_file")
    private boolean appConfigXMLFile;


    public boolean isAppConfigXMLFile() {
        return appConfigXMLFile;
    }

    public void setAppConfigXMLFile(boolean appConfigXMLFile) {
        this.appConfigXMLFile = appConfigXMLFile;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public List<AppConfigBean> getAppConfigData() {
        return appConfigData;
    }

    public void setAppConfigData(List<AppConfigBean> appConfigData) {
        this.appConfigData = appConfigData;
    }

    public String getPayloadItemId() {
        return payloadItemId;
    }

    public void setPayloadItemId(String payloadItemId) {
        this.payloadItemId = payloadItemId;
    }

    public String getAppGroupId() {
        return appGroupId;
    }

    public void setAppGroupId(String appGroupId) {
        this.appGroupId = appGroupId;
    }

    public Map<String, Object> getAppConfigForm() {
        return appConfigForm;
    }

    public void setAppConfigForm(Map<String, Object> appConfigForm) {
        this.appConfigForm = appConfigForm;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }
}
