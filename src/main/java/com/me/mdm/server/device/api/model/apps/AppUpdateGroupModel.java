/*
 * A Jackson bean for one group choice: fields are bound to snake_case keys through their
 * annotations, and getters/setters only pass values through.
 */
package com.me.mdm.server.device.api.model.apps;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A custom group that an app update policy can be distributed to: its id, name, type and member
 * count.
 */
public class AppUpdateGroupModel {

    /**
     * With no JsonInclude on this class, an unset field is written as JSON null instead of being
     * left out.
     */
    @JsonProperty("group_id")
    private Long groupID;

    @JsonProperty("name")
    private String name;

    @JsonProperty("group_type")
    private Integer groupType;

    @JsonProperty("member_count")
    private Integer memberCount;

    /**
     * The getter's implicit name matches the field, so Jackson emits a single group_id key.
     */
    public Long getGroupID() {
        return groupID;
    }

    public void setGroupID(Long groupID) {
        this.groupID = groupID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getGroupType() {
        return groupType;
    }

    public void setGroupType(Integer groupType) {
        this.groupType = groupType;
    }

    public Integer getMemberCount() {
        return memberCount;
    }

    public void setMemberCount(Integer memberCount) {
        this.memberCount = memberCount;
    }
}
