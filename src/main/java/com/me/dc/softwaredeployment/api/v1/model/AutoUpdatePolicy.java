/*
 * Holds one auto-update policy as a Jackson bean: four switches, a name and description, and audit
 * fields for creation and modification. The constructor sets the name and description to empty
 * strings and every switch to false, so validation and map building see non-null defaults unless a
 * setter passes null. isValidAutoUpdatePolicy checks only the name, and constructPolicyDetails
 * copies the editable settings into an ordered map, leaving out the audit fields.
 */
package com.me.dc.softwaredeployment.api.v1.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;

import java.util.HashMap;
import java.util.LinkedHashMap;

import javax.ws.rs.core.Response;

/**
 * Null fields are left out of the JSON, so policyId and the four audit fields appear only once
 * they have been set.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class AutoUpdatePolicy {
    private Long policyId;
    private String policyName;
    private String policyDescription;
    private Boolean updateEnabledForUDT;
    private Boolean updateEnabledForSSP;
    private Boolean retainPrePostActivity;
    private Boolean retainPackageDescription;

    /**
     * These audit fields get no default and are read by neither validation nor
     * constructPolicyDetails.
     */
    private Long createdTime;
    private Long modifiedTime;
    private Long createdUserId;
    private Long modifiedUserId;

    public AutoUpdatePolicy() {
        policyName = "";
        policyDescription = "";
        updateEnabledForUDT = Boolean.FALSE;
        updateEnabledForSSP = Boolean.FALSE;
        retainPrePostActivity = Boolean.FALSE;
        retainPackageDescription = Boolean.FALSE;
    }

    public Long getPolicyId() {
        return policyId;
    }

    public void setPolicyId(Long policyId) {
        this.policyId = policyId;
    }

    public String getPolicyName() {
        return policyName;
    }

    public void setPolicyName(String policyName) {
        // Trimming means a whitespace-only name such as "   " is stored as "" and is then rejected
        // by isValidAutoUpdatePolicy; a null argument throws NullPointerException here.
        this.policyName = policyName.trim();
    }

    public String getPolicyDescription() {
        return policyDescription;
    }

    public void setPolicyDescription(String policyDescription) {
        this.policyDescription = policyDescription;
    }

    public Boolean getUpdateEnabledForUDT() {
        return updateEnabledForUDT;
    }

    public void setUpdateEnabledForUDT(Boolean updateEnabledForUDT) {
        this.updateEnabledForUDT = updateEnabledForUDT;
    }

    public Boolean getUpdateEnabledForSSP() {
        return updateEnabledForSSP;
    }

    public void setUpdateEnabledForSSP(Boolean updateEnabledForSSP) {
        this.updateEnabledForSSP = updateEnabledForSSP;
    }

    public Boolean getRetainPrePostActivity() {
        return retainPrePostActivity;
    }

    public void setRetainPrePostActivity(Boolean retainPrePostActivity) {
        this.retainPrePostActivity = retainPrePostActivity;
    }

    public Boolean getRetainPackageDescription() {
        return retainPackageDescription;
    }

    public void setRetainPackageDescription(Boolean retainPackageDescription) {
        this.retainPackageDescription = retainPackageDescription;
    }

    public Long getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(Long createdTime) {
        this.createdTime = createdTime;
    }

    public Long getModifiedTime() {
        return modifiedTime;
    }

    public void setModifiedTime(Long modifiedTime) {
        this.modifiedTime = modifiedTime;
    }

    public Long getCreatedUserId() {
        return createdUserId;
    }

    public void setCreatedUserId(Long createdUserId) {
        this.createdUserId = createdUserId;
    }

    public Long getModifiedUserId() {
        return modifiedUserId;
    }

    public void setModifiedUserId(Long modifiedUserId) {
        this.modifiedUserId = modifiedUserId;
    }

    /**
     * The method never returns false: it either returns true or throws.
     */
    public boolean isValidAutoUpdatePolicy() throws DCAPIException {
        // The name stays "" when setPolicyName is never called, or when it was called with blanks
        // only. That case fails with a CONFLICT status and the empty-name message key.
        if (this.policyName.isEmpty()) {
            // Policy Name is must
            throw new DCAPIException(Response.Status.CONFLICT, DCAPIErrorCodes.INVALID_DATA, "dc.sd.autoupdate.policy_name.empty", new String[]{});
        }
        return Boolean.TRUE;
    }

    /**
     * A LinkedHashMap keeps insertion order, so the keys come out in the order they are put, with
     * policyId first when present. The declared HashMap type still holds because LinkedHashMap
     * extends it.
     */
    public HashMap constructPolicyDetails(){
        LinkedHashMap policyDetails = new LinkedHashMap();
        // Without an id the map has six entries; with one it has seven.
        if(policyId != null){
            policyDetails.put("policyId",this.policyId);
        }
        policyDetails.put("policyName",this.policyName);
        policyDetails.put("policyDescription",this.policyDescription);
        policyDetails.put("updateEnabledForUDT",this.updateEnabledForUDT);
        policyDetails.put("updateEnabledForSSP",this.updateEnabledForSSP);
        policyDetails.put("retainPrePostActivity",this.retainPrePostActivity);
        policyDetails.put("retainPackageDescription",this.retainPackageDescription);
        return policyDetails;
    }
}
