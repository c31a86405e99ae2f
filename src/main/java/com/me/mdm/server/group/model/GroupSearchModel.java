/*
 * The setters turn a null list into a new empty list and a null flag into false. So the lists and
 * both flags never read as null once set through them, while group_type has no default. Unknown
 * JSON keys are ignored, and null fields are left out when the model is written. The getters hand
 * back the stored lists themselves, not copies, so a caller who changes one changes the model.
 */
package com.me.mdm.server.group.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.me.dmj.core.BaseAPIModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Members picked for a group being built: the ids given, and with select_all every device (group
 * type 6) or user (group type 7) that the filters match. The lists start empty, so an absent
 * filter means no restriction.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class GroupSearchModel extends BaseAPIModel {
    @JsonProperty("member_ids")
    private List<Long> memberIDs = new ArrayList<Long>();
    @JsonProperty("select_all")
    private Boolean selectAll = false;
    /**
     * No default: absent in the request means null here, and NON_NULL then omits it on output.
     */
    @JsonProperty("group_type")
    private Integer groupType;
    @JsonProperty("platform_types")
    private List<Integer> platformTypes = new ArrayList<Integer>();
    @JsonProperty("device_types")
    private List<Integer> deviceTypes = new ArrayList<Integer>();
    @JsonProperty("unassigned")
    private Boolean unAssigned = false;
    @JsonProperty("user_types")
    private List<Integer> userType = new ArrayList<Integer>();

    public List<Long> getMemberIDs() {
        return memberIDs;
    }

    public void setMemberIDs(List<Long> memberIDs) {
        // For example, "member_ids": null gives an empty list, not null, so callers can iterate
        // without a check.
        this.memberIDs = memberIDs == null ? new ArrayList<Long>() : memberIDs;
    }

    public Boolean getSelectAll() {
        return selectAll;
    }

    public void setSelectAll(Boolean selectAll) {
        // Boolean.TRUE.equals maps both null and false to false; only an explicit true turns
        // select_all on.
        this.selectAll = Boolean.TRUE.equals(selectAll);
    }

    public Integer getGroupType() {
        return groupType;
    }

    public void setGroupType(Integer groupType) {
        this.groupType = groupType;
    }

    public List<Integer> getPlatformTypes() {
        return platformTypes;
    }

    public void setPlatformTypes(List<Integer> platformTypes) {
        this.platformTypes = platformTypes == null ? new ArrayList<Integer>() : platformTypes;
    }

    public List<Integer> getDeviceTypes() {
        return deviceTypes;
    }

    public void setDeviceTypes(List<Integer> deviceTypes) {
        this.deviceTypes = deviceTypes == null ? new ArrayList<Integer>() : deviceTypes;
    }

    public Boolean getUnAssigned() {
        return unAssigned;
    }

    public void setUnAssigned(Boolean unAssigned) {
        // Same rule as setSelectAll: null reads as false.
        this.unAssigned = Boolean.TRUE.equals(unAssigned);
    }

    public List<Integer> getUserType() {
        return userType;
    }

    public void setUserType(List<Integer> userType) {
        this.userType = userType == null ? new ArrayList<Integer>() : userType;
    }
}
