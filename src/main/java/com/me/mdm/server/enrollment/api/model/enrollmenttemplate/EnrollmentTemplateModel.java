/*
 * Top-level body for an enrollment template: an id, type and name, plus one optional section per
 * setting, each mapped by its JSON key to its own model class. Any section whose key is missing
 * stays null. Nothing here checks which sections go with which template type, so callers must
 * null-check each getter. TemplateAssociateModel is a separate body that pairs resource ids with a
 * type.
 */
package com.me.mdm.server.enrollment.api.model.enrollmenttemplate;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.me.dmj.core.BaseAPIModel;
import com.me.mdm.server.enrollment.api.model.AppleUserEnrollmentTemplateModel;

@JsonIgnoreProperties(ignoreUnknown=true)
public class EnrollmentTemplateModel extends BaseAPIModel
{
    /**
     * Null when the request carries no "template_id".
     */
    @JsonProperty("template_id")
    private Long templateId;

    /**
     * A boxed Integer, so a missing "template_type" reads as null, not zero.
     */
    @JsonProperty("template_type")
    private Integer templateType;

    @JsonProperty("template_name")
    private String templateName;
    
    /**
     * Java field names here can differ from both the JSON key and the accessor names, and the
     * annotation sets the key. For example, "group_assign_setting" fills groupResourceId, which is
     * read back through getGroupRule.
     */
    @JsonProperty("user_assign_setting")
    private UserRuleModel userAssign;

    @JsonProperty("group_assign_setting")
    private GroupRuleModel groupResourceId;

    /**
     * When "device_type_setting" is present but has no "model_type", the nested DeviceTypeModel
     * keeps its default of both model types.
     */
    @JsonProperty("device_type_setting")
    private DeviceTypeModel deviceType;

    /**
     * The name pattern is not checked on deserialization; callers must invoke isValidDeviceName on
     * the returned object.
     */
    @JsonProperty("device_name_setting")
    private DeviceNameModel deviceNameRegex;

    @JsonProperty("agent_param_setting")
    private AgentParamRuleModel agentParam;

    @JsonProperty("emm_wifi_config")
    private EmmWifiConfigModel emmWifiConfig;

    /**
     * The "abm_profile", "abm_token_upload" and "abm_token_remove" sections are independent, so
     * any combination of them may be present or null.
     */
    @JsonProperty("abm_profile")
    private DEPProfileModel depProfile;

    @JsonProperty("abm_token_upload")
    private DEPTokenUploadModel depUploadToken;

    @JsonProperty("abm_token_remove")
    private DEPRemoveTokenModel depRemoveToken;

    /**
     * Read from "chrome_config" into a GsuiteConfigModel, whose dir_integ flag starts as false.
     */
    @JsonProperty("chrome_config")
    private GsuiteConfigModel chromeConfig;

    @JsonProperty("user_enrollment_config")
    private AppleUserEnrollmentTemplateModel userEnrollmentConfig;

    /**
     * Read from "provisioning"; null when absent. Its accessors are placed after the other
     * getters.
     */
    @JsonProperty("provisioning")
    private ProvisioningModel provisioningModel;

    /**
     * Static nested body that pairs an array of resource ids with an integer type. It can be built
     * without an EnrollmentTemplateModel instance.
     */
    public static class TemplateAssociateModel extends BaseAPIModel
    {
        /**
         * Stored and returned by reference; a null or empty array is accepted as is.
         */
        @JsonProperty("resource_ids")
        private Long[] resourceIds;

        @JsonProperty("type")
        private Integer type;

        public void setResourceIds(Long[] resourceIds)
        {
            this.resourceIds = resourceIds;
        }

        public void setType(Integer type)
        {
            this.type = type;
        }

        public Long[] getResourceIds()
        {
            return this.resourceIds;
        }

        public Integer getType()
        {
            return this.type;
        }
    }

    public void setTemplateId(Long templateId)
    {
        this.templateId = templateId;
    }

    public void setTemplateType(Integer templateType)
    {
        this.templateType = templateType;
    }

    public void setTemplateName(String templateName)
    {
        this.templateName = templateName;
    }
    
    public void setUserRule(UserRuleModel userAssign)
    {
        this.userAssign = userAssign;
    }
    
    public void setGroupRule(GroupRuleModel groupResourceId)
    {
        this.groupResourceId = groupResourceId;
    }

    public void setDeviceTypeRule(DeviceTypeModel deviceType)
    {
        this.deviceType = deviceType;
    }

    public void setDeviceNameRule(DeviceNameModel deviceNameRegex)
    {
        this.deviceNameRegex = deviceNameRegex;
    }

    public void setAgentParamRule(AgentParamRuleModel agentParam)
    {
        this.agentParam = agentParam;
    }

    public void setEmmWifiConfig(EmmWifiConfigModel emmWifiConfig)
    {
        this.emmWifiConfig = emmWifiConfig;
    }

    public void setDEPProfile(DEPProfileModel depProfile)
    {
        this.depProfile = depProfile;
    }

    public void setDEPUploadToken(DEPTokenUploadModel depUploadToken)
    {
        this.depUploadToken = depUploadToken;
    }

    public void setDEPRemoveToken(DEPRemoveTokenModel depRemoveToken)
    {
        this.depRemoveToken = depRemoveToken;
    }

    public void setChromeConfig(GsuiteConfigModel gsuiteConfig)
    {
        this.chromeConfig = gsuiteConfig;
    }

    public void setUserEnrollmentConfig(AppleUserEnrollmentTemplateModel userEnrollmentConfig) { this.userEnrollmentConfig = userEnrollmentConfig; }
    
    //Getters
    public Long getTemplateId()
    {
        return this.templateId;
    }

    public Integer getTemplateType()
    {
        return this.templateType;
    }

    public String getTemplateName()
    {
        return this.templateName;
    }
    
    public UserRuleModel getUserRule()
    {
        return this.userAssign;
    }
    
    public GroupRuleModel getGroupRule()
    {
        return this.groupResourceId;
    }

    public DeviceNameModel getDeviceNameRule()
    {
        return this.deviceNameRegex;
    }

    public DeviceTypeModel getDeviceTypeRule()
    {
        return this.deviceType;
    }

    public AgentParamRuleModel getAgentParamRule()
    {
        return this.agentParam;
    }

    public EmmWifiConfigModel getEmmWifiConfig()
    {
        return this.emmWifiConfig;
    }

    public DEPProfileModel getDEPProfile()
    {
        return this.depProfile;
    }

    public DEPTokenUploadModel getDEPUploadToken()
    {
        return this.depUploadToken;
    }

    public DEPRemoveTokenModel getDEPRemoveToken()
    {
        return this.depRemoveToken;
    }

    public GsuiteConfigModel getChromeConfig()
    {
        return this.chromeConfig;
    }

    public AppleUserEnrollmentTemplateModel getUserEnrollmentConfig() { return this.userEnrollmentConfig; }

    public ProvisioningModel getProvisioningModel() {
        return provisioningModel;
    }

    public void setProvisioningModel(ProvisioningModel provisioningModel) {
        this.provisioningModel = provisioningModel;
    }
}
