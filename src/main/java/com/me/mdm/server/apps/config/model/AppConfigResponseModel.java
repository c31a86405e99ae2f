/*
 * Jackson response body carrying config entries, a form map and an XML-file flag. Nulls are
 * omitted from output, but the primitive flag is always written.
 */
package com.me.mdm.server.apps.config.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class AppConfigResponseModel
{
    /**
     * Stored as a raw List, while the getter returns List<AppConfigBean> through an unchecked
     * conversion. Elements of another type fail only when a caller reads them as AppConfigBean.
     */
    @JsonProperty("app_config_data")
    private List appConfigData;

    @JsonProperty("app_config_form")
    private Map<String, Object> appConfigForm;

    @JsonProperty("app_config_xml_file")
    private boolean appConfigXMLFile;

    public boolean isAppConfigXMLFile() {
        return appConfigXMLFile;
    }

    public void setAppConfigXMLFile(boolean appConfigXMLFile) {
        this.appConfigXMLFile = appConfigXMLFile;
    }

    public List<AppConfigBean> getAppConfigData() {
        return appConfigData;
    }

    public void setAppConfigData(List appConfigData) {
        this.appConfigData = appConfigData;
    }

    public Map<String, Object> getAppConfigForm(){ return appConfigForm; }

    public void setAppConfigForm(Map<String, Object> appConfigForm){this.appConfigForm = appConfigForm;}

}
