/*
 * Reads the "force_delete" flag of a token removal request and ignores any unknown keys.
 */
package com.me.mdm.server.enrollment.api.model.enrollmenttemplate;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown=true)
public class DEPRemoveTokenModel {

    /**
     * Starts as false, so a body without "force_delete" reads as false. An explicit JSON null sets
     * it to null.
     */
    @JsonProperty("force_delete")
    private Boolean forceDelete = false;

    public void setForceDelete(Boolean forceDelete)
    {
        this.forceDelete = forceDelete;
    }

    public Boolean getForceDelete()
    {
        return this.forceDelete;
    }
}
