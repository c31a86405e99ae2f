package com.me.ems.framework.common.core;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A node of a resource tree or list answered by the REST API: its id, its parent's id ("--" for a
 * root), its name and display name, whether it has children, and further properties by name.
 */
public class TreeNode {

    public String id;
    public String parentID;
    public String name;
    public String displayName;
    public boolean hasChild;
    public Map<String, Object> properties = new LinkedHashMap<>();

    public TreeNode() {
    }

    public TreeNode(String id, String parentID, String name, String displayName, boolean hasChild) {
        this.id = id;
        this.parentID = parentID;
        this.name = name;
        this.displayName = displayName;
        this.hasChild = hasChild;
    }

    public void addProperty(String key, Object value) {
        this.properties.put(key, value);
    }
}
