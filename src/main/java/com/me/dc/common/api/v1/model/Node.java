package com.me.dc.common.api.v1.model;

import java.util.Map;

/**
 * One node of a tree the pages browse (domains, folders, computers ...): its ID, its label, the ID
 * of its parent, and its properties (whether it can be expanded or selected, its type and so on).
 */
public class Node {

    private String id;
    private String label;
    private String parent;
    private Map properties;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getParent() {
        return parent;
    }

    public void setParent(String parent) {
        this.parent = parent;
    }

    public Map getProperties() {
        return properties;
    }

    public void setProperties(Map properties) {
        this.properties = properties;
    }
}
