package com.me.ems.framework.common.core.handlers;

import com.me.ems.framework.common.core.TreeNode;
import com.me.ems.framework.common.core.TreeNodeGroup;

import java.util.List;
import java.util.Map;

import javax.ws.rs.core.MultivaluedMap;

/**
 * A resource tree answered one level at a time: the node asked for (getNodeData) as the parent and its
 * child nodes (getChildTreeNodes), counted. A tree says how to find the node and its children.
 */
public abstract class DefaultTreeViewHandler {

    public TreeNodeGroup getTreeNodeObject(Long treeID, Map userParams, MultivaluedMap<String, String> requestInput) throws Exception {
        TreeNodeGroup nodeGroup = new TreeNodeGroup();
        nodeGroup.setTreeID(treeID);
        nodeGroup.setParent(getNodeData(treeID, userParams, requestInput));
        nodeGroup.setResources(getChildTreeNodes(treeID, userParams, requestInput));
        nodeGroup.setTotalCount(nodeGroup.getResources().size());
        return nodeGroup;
    }

    public abstract TreeNode getNodeData(Long treeID, Map userParams, MultivaluedMap<String, String> requestInput) throws Exception;

    public abstract List<TreeNode> getChildTreeNodes(Long treeID, Map userParams, MultivaluedMap<String, String> requestInput) throws Exception;
}
