/*
 * Jackson model for one template entry listed under chrome_payloads in ChromeProfileBaseModel. It
 * holds the template ID and name, a saved flag and an icon name. Null fields are dropped when JSON
 * is written, and unrecognized keys are skipped when it is read.
 */
package com.me.mdm.chrome.agent.profilemgmt.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ChromeProfilePayloadModel {

    @JsonProperty("template_id")
    private Long templateID;
    @JsonProperty("template_name")
    private String templateName;
    /**
     * A Boolean wrapper, so it can be null as well as true or false; when null it is left out of
     * the JSON entirely.
     */
    @JsonProperty("saved_status")
    private Boolean savedStatus;
    @JsonProperty("icon_name")
    private String iconName;
    public Long getTemplateID() {
        return templateID;
    }

    public void setTemplateID(Long templateID) {
        this.templateID = templateID;
    }

    public String getTemplateName() {
        return templateName;
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }

    public Boolean getSavedStatus() {
        return savedStatus;
    }

    public void setSavedStatus(Boolean savedStatus) {
        this.savedStatus = savedStatus;
    }

    public String getIconName() {
        return iconName;
    }

    public void setIconName(String iconName) {
        this.iconName = iconName;
    }


}
