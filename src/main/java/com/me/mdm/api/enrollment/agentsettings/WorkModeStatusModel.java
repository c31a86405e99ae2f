/*
 * Holds the set id of a status request, along with inherited BaseAPIModel state, for validation
 * and lookup.
 */
package com.me.mdm.api.enrollment.agentsettings;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.me.dmj.core.BaseAPIModel;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class WorkModeStatusModel extends BaseAPIModel
{
    private Long setId = null;
    public void setSetId(Long setId) {
        this.setId = setId;
    }
    public Long getSetId() {
        return setId;
    }
}
