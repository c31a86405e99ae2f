package com.me.devicemanagement.framework.server.customgroup;

import java.util.Properties;

/**
 * A custom group that was added, changed or deleted, for the CustomGroupListeners: the group, its customer and the
 * details of the change (cgProperties, e.g. "GroupMemberLongList", "newlyAddedResources", "resourcesRemoved").
 */
public class CustomGroupEvent {

    public Long customGroupID;

    public Long customerID;

    public Properties cgProperties = new Properties();

    public CustomGroupEvent(Long customGroupID, Long customerID) {
        this.customGroupID = customGroupID;
        this.customerID = customerID;
    }
}
