/*
 * Request body for a return-to-service action: a reason, a list of device ids, a collection id,
 * and two option flags. The flags are boxed Booleans, so a key left out of the JSON reads as null
 * rather than false, and callers must check for null before unboxing.
 */
package com.me.mdm.server.device.api.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.me.dmj.core.BaseAPIModel;

import java.util.ArrayList;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class AppleReturnToServiceRequestModel extends BaseAPIModel {

    @JsonProperty("reason")
    private String reason;

    @JsonProperty("devices")
    private ArrayList<Long> devices;

    @JsonProperty("collection_id")
    private Long collectionId;

    @JsonProperty("wipe_but_retain_esim")
    private Boolean wipeButRetainEsim;

    @JsonProperty("is_mdm_profile_required")
    private Boolean isMdmProfileRequired;

    public String getReason() {
        return reason;
    }

    /**
     * The parameter name differs from the field, but the value is stored in reason and read back
     * from the "reason" key.
     */
    public void setReason(String reasonMessage) {
        this.reason = reasonMessage;
    }

    /**
     * Device ids are boxed Longs in an ArrayList; an absent "devices" key leaves this null, not
     * empty.
     */
    public ArrayList<Long> getDevices() { return devices; }

    public void setDevices(ArrayList<Long> devices) { this.devices = devices; }

    public Long getCollectionId() { return collectionId; }

    public void setCollectionId(Long collectionId) { this.collectionId = collectionId; }

    public Boolean getWipeButRetainEsim() { return wipeButRetainEsim; }

    public void setWipeButRetainEsim(Boolean wipeButRetainEsim) { this.wipeButRetainEsim = wipeButRetainEsim; }

    public Boolean getIsMdmProfileRequired() { return isMdmProfileRequired; }

    public void setIsMdmProfileRequired(Boolean isMdmProfileRequired) { this.isMdmProfileRequired = isMdmProfileRequired; }

}
