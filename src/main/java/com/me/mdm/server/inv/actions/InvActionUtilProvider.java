package com.me.mdm.server.inv.actions;

/**
 * The inventory actions of the devices of a platform (1 iOS, 2 Android, 3 Windows, ...).
 */
public class InvActionUtilProvider {

    public static InvActionUtil getInvActionUtil(int platform) {
        return new InvActionUtil(platform);
    }
}
