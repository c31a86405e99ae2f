package com.me.ems.framework.common.api.v1.model;

/**
 * A value offered by a lite filter: the key sent back when it is chosen and its display name.
 */
public class LiteFilterValue {

    private Object key;
    private String displayName;

    public Object getKey() {
        return this.key;
    }

    public void setKey(Object key) {
        this.key = key;
    }

    public String getDisplayName() {
        return this.displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
}
