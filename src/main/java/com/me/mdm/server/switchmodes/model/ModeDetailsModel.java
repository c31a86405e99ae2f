/*
 * Holds one mode's id, name, description and group id as a plain bean, with Gson mapping each
 * field to a snake_case JSON key such as mode_id. Every field starts null, and Gson by default
 * leaves null fields out of its output, so any value never set produces no key.
 */
package com.me.mdm.server.switchmodes.model;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("PMD.BeanMembersShouldSerialize")
public class ModeDetailsModel {

    @SerializedName("mode_id")
    private Long modeId = null;
    @SerializedName("mode_name")
    private String modeName = null;
    @SerializedName("mode_description")
    private String modeDescription = null;
    @SerializedName("group_id")
    private Long groupId = null;

    public void setModeId(Long modeId) {
        this.modeId = modeId ;
    }
    
    public Long getModeId() {
        return modeId;
    }
    
    public void setModeName(String modeName) {
        this.modeName = modeName ;
    }
    
    public String getModeName() {
        return modeName;
    }
    
    public void setModeDescription(String modeDescription) {
        this.modeDescription = modeDescription ;
    }
    
    public String getModeDescription() {
        return modeDescription;
    }
    
    public void setGroupId(Long groupId) {
        this.groupId = groupId ;
    }
    
    public Long getGroupId() {
        return groupId;
    }
    
}
