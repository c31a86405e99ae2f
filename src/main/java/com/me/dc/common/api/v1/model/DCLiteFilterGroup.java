package com.me.dc.common.api.v1.model;

import java.util.List;

/**
 * One group of values within a lite filter (for example the domains, or the branch offices, of a
 * combined filter).
 */
public class DCLiteFilterGroup {

    private String groupName;
    private String displayName;
    private List<? extends DCLiteFilterValue> values;

    public DCLiteFilterGroup(String groupName) {
        this.groupName = groupName;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public List<? extends DCLiteFilterValue> getValues() {
        return values;
    }

    public void setValues(List<? extends DCLiteFilterValue> values) {
        this.values = values;
    }
}
