/*
 * Request body pairing a rule type with a list of enrollment restriction rules. Both are null when
 * their key is missing, and unknown keys are skipped when the body is read.
 */
package com.me.mdm.server.device.api.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.me.dmj.core.BaseAPIModel;

import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class EnrollmentSettingRestrictionsListModel extends BaseAPIModel {

    //--------------------------- Request --------------------------//
    @JsonProperty("rule_type")
    private Integer ruleType;

    /**
     * Read from and written to the JSON key "rules", though the field is named rulesList.
     */
    @JsonProperty("rules")
    private List<EnrollmentSettingRestrictionsModel> rulesList;

    public Integer getRuleType() {
        return ruleType;
    }

    public void setRuleType(Integer ruleType) {
        this.ruleType = ruleType;
    }

    public List<EnrollmentSettingRestrictionsModel> getRulesList() {
        return rulesList;
    }

    public void setRulesList(List<EnrollmentSettingRestrictionsModel> rulesList) {
        this.rulesList = rulesList;
    }
}
