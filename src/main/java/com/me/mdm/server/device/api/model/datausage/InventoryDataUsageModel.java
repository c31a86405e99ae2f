/*
 * Jackson model holding domestic and roaming used and limit amounts as Doubles, plus an Integer
 * unit, a policy name and an Integer billing cycle, each under its own snake_case key. Unlike the
 * other models here it does not extend BaseAPIModel. NON_NULL inclusion omits every field that is
 * still null, so a reader of the JSON sees no difference between a value never set and one set to
 * null.
 */
package com.me.mdm.server.device.api.model.datausage;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class InventoryDataUsageModel {

    @JsonProperty ("domestic_used")
    private Double domesticUsed;

    @JsonProperty ("roaming_used")
    private Double roamingUsed;

    @JsonProperty ("domestic_limit")
    private Double domesticLimit;

    @JsonProperty ("roaming_limit")
    private Double roamingLimit;

    /**
     * The code never converts the used or limit amounts by this value; it is only stored and
     * serialized beside them.
     */
    @JsonProperty ("unit")
    private Integer unit;

    @JsonProperty ("policy_name")
    private String policyName;

    @JsonProperty ("billing_cycle")
    private Integer billingCycle;

    /**
     * The setter accepts any Integer, including null or a negative number, because nothing here
     * checks its range.
     */
    public void setBillingCycle(Integer billingCycle) {
        this.billingCycle = billingCycle;
    }

    public Integer getBillingCycle() {
        return billingCycle;
    }

    public void setPolicyName(String policyName) {
        this.policyName = policyName;
    }

    public String getPolicyName() {
        return policyName;
    }

    public void setDomesticUsed(Double domesticUsed) {
        this.domesticUsed = domesticUsed;
    }

    public Double getDomesticUsed() {
        return domesticUsed;
    }

    public void setRoamingUsed(Double roamingUsed) {
        this.roamingUsed = roamingUsed;
    }

    public Double getRoamingUsed() {
        return roamingUsed;
    }

    public void setDomesticLimit(Double domesticLimit) {
        this.domesticLimit = domesticLimit;
    }

    public Double getDomesticLimit() {
        return domesticLimit;
    }

    public void setRoamingLimit(Double roamingLimit) {
        this.roamingLimit = roamingLimit;
    }

    public Double getRoamingLimit() {
        return roamingLimit;
    }

    public void setUnit(Integer unit) {
        this.unit = unit;
    }

    public Integer getUnit() {
        return unit;
    }



}
