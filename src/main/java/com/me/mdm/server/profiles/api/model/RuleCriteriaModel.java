/*
 * One criterion of a device-alert rule: a criterion type code, an alert type code and two optional
 * parameters, a maximum passcode attempt count and a SIM change evaluation string. Every field is
 * nullable and dropped from output when null, so a criterion can carry only the parameter that
 * applies to it. Unknown input keys are ignored.
 */
package com.me.mdm.server.profiles.api.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class RuleCriteriaModel  {

    /**
     * The numeric codes are stored as given; this class does no range or value checking.
     */
    @JsonProperty("rule_criteria_type")
    private Integer ruleCriteriaType;
    
    @JsonProperty("alert_type")
    private Integer alertType;
    
    @JsonProperty("max_passcode_attempt")
    private Integer maxPasscodeAttempt;
    
    @JsonProperty("sim_change_evaluation_param")
    private String simChangeEvaluationParam;

    public Integer getRuleCriteriaType() {
        return ruleCriteriaType;
    }

    public void setRuleCriteriaType(Integer ruleCriteriaType) {
        this.ruleCriteriaType = ruleCriteriaType;
    }

    public Integer getAlertType() {
        return alertType;
    }

    public void setAlertType(Integer alertType) {
        this.alertType = alertType;
    }

    public Integer getMaxPasscodeAttempt() {
        return maxPasscodeAttempt;
    }

    public void setMaxPasscodeAttempt(Integer maxPasscodeAttempt) {
        this.maxPasscodeAttempt = maxPasscodeAttempt;
    }

    public String getSimChangeEvaluationParam() {
        return simChangeEvaluationParam;
    }

    public void setSimChangeEvaluationParam(String simChangeEvaluationParam) {
        this.simChangeEvaluationParam = simChangeEvaluationParam;
    }
   
}
