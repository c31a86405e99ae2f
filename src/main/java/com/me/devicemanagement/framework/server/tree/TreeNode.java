package com.me.devicemanagement.framework.server.tree;

import java.util.Properties;

/**
 * One node of a tree as the console shows it: its id and text, its style, whether it has children, whether
 * it shows a check box and is checked, and data handed back to the console with it.
 */
public class TreeNode {

    public String id;

    public String text;

    public String style;

    /** Whether the node has children to open. */
    public boolean child;

    /** Whether the node is shown without a check box. */
    public boolean nocheckbox;

    public boolean checked;

    /** Data handed to the console with the node. */
    public Properties userData;
}
