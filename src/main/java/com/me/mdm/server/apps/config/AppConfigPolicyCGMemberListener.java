/*
 * Sets this member listener to profile type 10, sending "InstallApplicationConfiguration" when a
 * member is added and "RemoveApplicationConfiguration" when one is removed.
 */
package com.me.mdm.server.apps.config;

import com.adventnet.sym.server.mdm.config.ProfileDistributionCGMemberListener;

public class AppConfigPolicyCGMemberListener extends ProfileDistributionCGMemberListener{

    @Override
    public int getProfileType() {
        return 10;
    }

    @Override
    public String getCommandName(Boolean isMemberAdded) {
        return isMemberAdded ? "InstallApplicationConfiguration" : "RemoveApplicationConfiguration";
    }
}
