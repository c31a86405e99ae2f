package com.me.mdm.framework.syncml.core.data;

/**
 * A SyncML Target or Source: the node's URI and, optionally, its name.
 */
public class Location {

    private String locUri;

    private String locName;

    public Location() {
    }

    public Location(String locUri) {
        this.locUri = locUri;
    }

    public String getLocUri() {
        return locUri;
    }

    public void setLocUri(String locUri) {
        this.locUri = locUri;
    }

    public String getLocName() {
        return locName;
    }

    public void setLocName(String locName) {
        this.locName = locName;
    }
}
