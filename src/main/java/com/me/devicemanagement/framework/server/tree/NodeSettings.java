package com.me.devicemanagement.framework.server.tree;

import java.util.Map;

/**
 * What a tree asks its data handler for the children of a node: the request's data (userData), such as
 * the customer, a search text and the resources already selected.
 */
public class NodeSettings {

    /** The request's data, name to value. */
    public Map userData;
}
