/*
 * Holds one answer of a tree or list view, which DefaultTreeViewHandler and DefaultListViewHandler
 * build through the setters. The resource list and property map start empty, so addResource and
 * addProperty work without a prior set call. The getters return the live list and map, not copies.
 */
package com.me.ems.framework.common.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One answer of a resource tree or list: the tree, the parent node, its child nodes, their total
 * count, and further properties by name.
 */
public class TreeNodeGroup {

    private Long treeID;
    private TreeNode parent;
    private List<TreeNode> resources = new ArrayList<>();
    /**
     * Set apart from resources. A tree answer sets it to the child count, while a list answer sets
     * it to the whole list's total, which can exceed the page held here.
     */
    private int totalCount;
    private Map<String, Object> properties = new LinkedHashMap<>();

    public Long getTreeID() {
        return this.treeID;
    }

    public void setTreeID(Long treeID) {
        this.treeID = treeID;
    }

    public TreeNode getParent() {
        return this.parent;
    }

    public void setParent(TreeNode parent) {
        this.parent = parent;
    }

    public List<TreeNode> getResources() {
        return this.resources;
    }

    public void setResources(List<TreeNode> resources) {
        this.resources = resources;
    }

    public void addResource(TreeNode resource) {
        this.resources.add(resource);
    }

    public int getTotalCount() {
        return this.totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public Map<String, Object> getProperties() {
        return this.properties;
    }

    public void addProperty(String key, Object value) {
        this.properties.put(key, value);
    }
}
