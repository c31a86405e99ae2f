package com.me.mdm.server.device.api.model.apps;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.me.dmj.core.BaseAPIModel;

/**
 * An app update policy: its id (the profile id, set once the policy is added), name, when updates
 * go out (AppUpdatePolicyConstants.PolicyType), how they are distributed
 * (AppUpdatePolicyConstants.DistributionType) and which apps it covers (APP_INCLUSION_TYPE), with
 * the customer and user it is added for.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class AppUpdatePolicyModel extends BaseAPIModel {

    @JsonProperty("app_update_policy_id")
    private Long profileId;

    @JsonProperty("policy_name")
    private String policyName;

    @JsonProperty("policy_type")
    private Integer policyType;

    @JsonProperty("distribution_type")
    private Integer distributionType;

    @JsonProperty("app_inclusion_type")
    private Integer appInclusionType;

    public Long getProfileId() {
        return profileId;
    }

    public void setProfileId(Long profileId) {
        this.profileId = profileId;
    }

    public String getPolicyName() {
        return policyName;
    }

    public void setPolicyName(String policyName) {
        this.policyName = policyName;
    }

    public Integer getPolicyType() {
        return policyType;
    }

    public void setPolicyType(Integer policyType) {
        this.policyType = policyType;
    }

    public Integer getDistributionType() {
        return distributionType;
    }

    public void setDistributionType(Integer distributionType) {
        this.distributionType = distributionType;
    }

    public Integer getAppInclusionType() {
        return appInclusionType;
    }

    public void setAppInclusionType(Integer appInclusionType) {
        this.appInclusionType = appInclusionType;
    }

    @Override
    public String toString() {
        return "AppUpdatePolicyModel{profileId=" + profileId + ", policyName=" + policyName + ", policyType=" + policyType
                + ", distributionType=" + distributionType + ", appInclusionType=" + appInclusionType
                + ", customerId=" + getCustomerId() + ", userId=" + getUserId() + "}";
    }
}
