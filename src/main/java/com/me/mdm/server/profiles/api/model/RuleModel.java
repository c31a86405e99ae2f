/*
 * One device-alert rule with its evaluation order, name, id and list of criteria, nested inside
 * DeviceAlertsPolicyModel. Null fields are omitted and unknown input keys are ignored.
 */
package com.me.mdm.server.profiles.api.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class RuleModel {

    /**
     * An Integer, so an unset order stays null and is omitted; nothing in this class sorts rules
     * or criteria by it.
     */
    @JsonProperty("evaluation_order")
    private Integer evaluationOrder;
    
    @JsonProperty("rule_name")
    private String ruleName;
    
    @JsonProperty("rule_id")
    private Long rule_id;
    
    @JsonProperty("rule_criterions")
    private List<RuleCriteriaModel> ruleCriterions;

    public Integer getEvaluationOrder() {
        return evaluationOrder;
    }

    public void setEvaluationOrder(Integer evaluationOrder) {
        this.evaluationOrder = evaluationOrder;
    }

    public String getRuleName() {
        return ruleName;
    }

    public void setRuleName(String ruleName) {
        this.ruleName = ruleName;
    }

    public List<RuleCriteriaModel> getRuleCriterions() {
        return ruleCriterions;
    }

    public void setRuleCriterions(List<RuleCriteriaModel> ruleCriterions) {
        this.ruleCriterions = ruleCriterions;
    }

    public Long getRule_id() {
        return rule_id;
    }

    public void setRule_id(Long rule_id) {
        this.rule_id = rule_id;
    }
   
}
