package com.me.devicemanagement.framework.server.tree.datahandler;

import com.me.devicemanagement.framework.server.tree.NodeSettings;

import java.util.List;

/**
 * The data handler of a tree shown as a flat list: it gives the nodes (TreeNode) listed for the request.
 */
public abstract class DefaultListViewNodeDataObject {

    /** The nodes listed for the request (nodeSettings.userData). */
    public abstract List getChildTreeNodes(NodeSettings nodeSettings) throws Exception;
}
