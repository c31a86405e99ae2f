package com.me.ems.framework.server.tabcomponents.core;

/**
 * Names shared by the server's REST layer and the products that supply its data.
 */
public class ServerAPIConstants {

    /**
     * Attributes of a product tab of the web console, the keys of each tab's map.
     */
    public enum TabAttribute {
        tabID,
        displayName,
        canBeReordered,
        tabOrder,
        toolTip,
        url,
        mspURL,
        roles,
        iconURL,
        isAlwaysVisible
    }
}
