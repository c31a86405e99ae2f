package com.me.mdm.server.customgroup;

import com.me.devicemanagement.framework.server.customgroup.CustomGroupDetails;

/**
 * An MDM group to create: the custom group details plus its category, the user who creates it and
 * its times.
 */
public class MDMCustomGroupDetails extends CustomGroupDetails {
    /** CustomGroup.GROUP_CATEGORY: 1 static group. */
    public int groupCategory = 1;
    public Long userId;
    public Long createdTime;
    public Long lastUpdatedTime;
}
