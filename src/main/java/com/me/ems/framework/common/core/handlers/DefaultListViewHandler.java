package com.me.ems.framework.common.core.handlers;

import com.me.ems.framework.common.core.TreeNode;
import com.me.ems.framework.common.core.TreeNodeGroup;

import java.util.List;
import java.util.Map;

import javax.ws.rs.core.MultivaluedMap;

/**
 * A flat list of resources answered a page at a time: the nodes asked for (getChildTreeNodes) with the
 * total number of resources of the whole list (getTotalNumberOfResources). A list says how to find both.
 */
public abstract class DefaultListViewHandler {

    public TreeNodeGroup getTreeNodeObject(Long treeID, Map userParams, MultivaluedMap<String, String> requestInput) throws Exception {
        TreeNodeGroup nodeGroup = new TreeNodeGroup();
        nodeGroup.setTreeID(treeID);
        nodeGroup.setResources(getChildTreeNodes(treeID, userParams, requestInput));
        nodeGroup.setTotalCount(getTotalNumberOfResources(treeID, userParams, requestInput));
        return nodeGroup;
    }

    public abstract List<TreeNode> getChildTreeNodes(Long treeID, Map userParams, MultivaluedMap<String, String> requestInput) throws Exception;

    public abstract int getTotalNumberOfResources(Long treeID, Map userParams, MultivaluedMap<String, String> requestInput) throws Exception;
}
