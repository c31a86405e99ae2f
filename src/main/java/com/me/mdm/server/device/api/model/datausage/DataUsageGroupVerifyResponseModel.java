/*
 * Carries one Boolean, written to JSON as is_policy_associated, in a model that extends
 * BaseAPIModel.
 */
package com.me.mdm.server.device.api.model.datausage;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.me.dmj.core.BaseAPIModel;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class DataUsageGroupVerifyResponseModel extends BaseAPIModel {

    @JsonProperty("is_policy_associated")
    private Boolean isTemPolicyAssociated = Boolean.FALSE;

    public void setIsTemPolicyAssociated(Boolean val) {
        isTemPolicyAssociated = val;
    }

    public Boolean getIsTemPolicyAssociated() {
        return isTemPolicyAssociated;
    }


}
