/*
 * Request body for associating profiles with groups. Both profiles and groups come in single and
 * list forms, with an all-devices flag and an event-log switch. Null fields are omitted when
 * serialized.
 */
package com.me.mdm.server.profiles.api.model;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.me.dmj.core.BaseAPIModel;

import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class ProfileAssociationToGroupModel extends BaseAPIModel {

    /**
     * The input may use app_update_policy_ids in place of profile_ids, and either key fills this
     * field; the output always uses profile_ids.
     */
    @JsonAlias(value = {"app_update_policy_ids"})
    @JsonProperty("profile_ids")
    private List<Long> profileIds;
   
    @JsonProperty("group_id")
    private Long groupId;

    /**
     * Same alias rule for the single id: app_update_policy_id is read into profileId.
     */
    @JsonAlias(value = {"app_update_policy_id"})
    @JsonProperty("profile_id")
    private Long profileId;
    
    @JsonProperty("group_ids")
    private List<Long> groupIds;
    
    /**
     * Appears in JSON as all_devices although the Java field is named network. It defaults to
     * false, so it is written as false unless set to null.
     */
    @JsonProperty("all_devices")
    private Boolean network = false;
 
    public Boolean getIsdisableEventLog() {
        return isdisableEventLog;
    }

    public void setIsdisableEventLog(Boolean isdisableEventLog) {
        this.isdisableEventLog = isdisableEventLog;
    }

    private Boolean isdisableEventLog = false;
   
    public void setGroupId(Long groupId) {
        this.groupId = groupId;
    }

    public Long getGroupId() {
        return groupId;
    }

    public void setGroupIds(List<Long> groupIds) {
        this.groupIds = groupIds;
    }

    public List<Long> getGroupIds() {
        return groupIds;
    }

    public void setProfileIds(List<Long> profileIds) {
        this.profileIds = profileIds;
    }

    public List<Long> getProfileIds() {
        return profileIds;
    }

    public void setProfileId(Long profileId) {
        this.profileId = profileId;
    }

    public Long getProfileId() {
        return profileId;
    }

    public void setNetwork(Boolean network) {
        this.network = network;
    }

    public Boolean getNetwork() {
        return network;
    }

}
