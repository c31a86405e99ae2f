/*
 * Describes a named set of modes for Gson, with a set id and name, a modified flag and a list of
 * ModeDetailsModel entries written under mode_details. Mode entries are added one at a time
 * through setModeDetails.
 */
package com.me.mdm.server.switchmodes.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("PMD.BeanMembersShouldSerialize")
public class SwitchWorkModeSettingsModel {
    
    @SerializedName("set_id")
    private Long setId = null;
    @SerializedName("set_name")
    private String setName = null;
    /**
     * Starts true rather than null, so a new instance reports itself as modified until
     * setIsModified changes it.
     */
    @SerializedName("is_modified")
    private Boolean isModified = true;
    @SerializedName("mode_details")
    private List<ModeDetailsModel> modeDetails = new ArrayList<>();

    public void setSetId(Long setId) {
        this.setId = setId ;
    }
    
    public Long getSetId() {
        return setId;
    }
    
    public void setSetName(String setName) {
        this.setName = setName ;
    }
    
    public String getSetName() {
        return setName;
    }
    
    public void setIsModified(Boolean isModified) {
        this.isModified = isModified ;
    }
    
    public Boolean getIsModified() {
        return isModified;
    }
    
    /**
     * Appends to the existing list instead of replacing it, so passing the same object twice adds
     * it twice.
     */
    public void setModeDetails(ModeDetailsModel modeDetails) {
        this.modeDetails.add(modeDetails);
    }
    
    /**
     * Returns the internal list itself, so any change the caller makes to it shows up in this
     * object.
     */
    public List<ModeDetailsModel> getModeDetails() {
        return modeDetails;
    }
}
