/*
 * Wraps the "group_resource_id" array used for group assignment settings. The array is stored and
 * returned by reference, and null means the key was absent.
 */
package com.me.mdm.server.enrollment.api.model.enrollmenttemplate;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown=true)
public class GroupRuleModel
{
    @JsonProperty("group_resource_id")
    private Long[] groupResourceId;

    public void setGroupResourceId(Long[] groupResourceId)
    {
        this.groupResourceId = groupResourceId;
    }

    public Long[] getGroupResourceId()
    {
        return this.groupResourceId;
    }
}
