/*
 * Holds two integer status codes exchanged as JSON under agent_status and risk_status. Both are
 * wrapper Integers, so an absent key stays null and is omitted on output instead of appearing as
 * 0; unrecognized incoming keys are ignored.
 */
package com.me.mdm.server.device.api.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonInclude(value = JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class MTDStatusModel {
    @JsonProperty("agent_status")
    private Integer mtdAgentStatus;
    @JsonProperty("risk_status")
    private Integer mtdRiskStatus;

    public Integer getMtdAgentStatus() {
        return mtdAgentStatus;
    }

    public void setMtdAgentStatus(Integer mtdAgentStatus) {
        this.mtdAgentStatus = mtdAgentStatus;
    }

    public Integer getMtdRiskStatus() {
        return mtdRiskStatus;
    }

    public void setMtdRiskStatus(Integer mtdRiskStatus) {
        this.mtdRiskStatus = mtdRiskStatus;
    }
}
