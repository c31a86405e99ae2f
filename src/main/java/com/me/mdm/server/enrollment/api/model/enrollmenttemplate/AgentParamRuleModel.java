/*
 * Holds one agent parameter rule read from JSON: a numeric type under "param_type" and its text
 * value under "param_value". Unknown keys are ignored, and either field stays null when its key is
 * absent.
 */
package com.me.mdm.server.enrollment.api.model.enrollmenttemplate;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown=true)
public class AgentParamRuleModel
{
    @JsonProperty("param_type")
    private Integer paramType;

    @JsonProperty("param_value")
    private String paramValue;

    public void setAgentParamType(Integer paramType)
    {
        this.paramType = paramType;
    }

    public void setAgentParamValue(String paramValue)
    {
        this.paramValue = paramValue;
    }

    public Integer getAgentParamType()
    {
        return this.paramType;
    }

    public String getAgentParamValue()
    {
        return this.paramValue;
    }
}
