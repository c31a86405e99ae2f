/*
 * JSON model for a Chrome profile, bound by Jackson. It carries the policy configurations to set
 * and to remove, the profile, template and payload identifiers, the profile scope, raw template
 * content and a list of payload summaries. When written out, null fields are left out. When read,
 * JSON keys with no matching property are ignored instead of failing. It extends BaseAPIModel.
 */
package com.me.mdm.chrome.agent.profilemgmt.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.me.dmj.core.BaseAPIModel;

import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ChromeProfileBaseModel extends BaseAPIModel{

    @JsonProperty("chrome_configuration")
    private List<ChromeProfileConfigModel> chromeConfigurations;
    /**
     * Holds the same element type as chrome_configuration; the two lists differ only by their JSON
     * key.
     */
    @JsonProperty("remove_chrome_configuration")
    private List<ChromeProfileConfigModel> removeChromeConfiguration;
    @JsonProperty("profile_id")
    private Long profileId;
    @JsonProperty("template_id")
    private Long templateId;
    @JsonProperty("profile_scope")
    private Integer profileScope;
    @JsonProperty("payload_id")
    private String payloadId;
    @JsonProperty("payloaditem_id")
    private Long payloadItemId;
    /**
     * Typed as List<Object>, so Jackson fills it with whatever JSON values arrive (maps, lists,
     * strings, numbers) without any fixed structure.
     */
    @JsonProperty("chrome_template")
    private List<Object> chromeTemplate;
    /**
     * Each element is a ChromeProfilePayloadModel summary; the Java name is singular while the
     * JSON key is chrome_payloads.
     */
    @JsonProperty("chrome_payloads")
    private List<ChromeProfilePayloadModel> chromePayload;
    private String includeParams;

    public List<ChromeProfileConfigModel> getChromeConfigurations() {
        return chromeConfigurations;
    }

    public void setChromeConfigurations(List<ChromeProfileConfigModel> chromeConfigurations) {
        this.chromeConfigurations = chromeConfigurations;
    }

    public List<ChromeProfileConfigModel> getRemoveChromeConfiguration() {
        return removeChromeConfiguration;
    }

    public void setRemoveChromeConfiguration(List<ChromeProfileConfigModel> removeChromeConfiguration) {
        this.removeChromeConfiguration = removeChromeConfiguration;
    }

    public List<Object> getChromeTemplate() {
        return chromeTemplate;
    }

    public void setChromeTemplate(List<Object> chromeTemplate) {
        this.chromeTemplate = chromeTemplate;
    }


    public Long getProfileId() {
        return profileId;
    }

    public void setProfileId(Long profileId) {
        this.profileId = profileId;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public Integer getProfileScope() {
        return profileScope;
    }

    public void setProfileScope(Integer profileScope) {
        this.profileScope = profileScope;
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

    public String getIncludeParams() {
        return includeParams;
    }

    public void setIncludeParams(String includeParams) {
        this.includeParams = includeParams;
    }

    public List<ChromeProfilePayloadModel> getChromePayload() {
        return chromePayload;
    }

    public void setChromePayload(List<ChromeProfilePayloadModel> chromePayload) {
        this.chromePayload = chromePayload;
    }
}
