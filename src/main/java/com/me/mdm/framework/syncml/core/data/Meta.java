package com.me.mdm.framework.syncml.core.data;

/**
 * SyncML Meta of an item or command: the data's format (e.g. int, bool, chr) and type.
 */
public class Meta {

    private String format;

    private String type;

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
