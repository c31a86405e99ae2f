/*
 * Connects the common user-management utility interface to DMUserHandler: its single method
 * returns whatever count DMUserHandler.getUsersCountWithLogin reports, unchanged.
 */
package com.me.devicemanagement.onpremise.server.util;

import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.util.CommonUserMgmtUtil;

/**
 * DM Connector for User Mgmt Utility methods
 */
public class DMUserMgmtOpUtil implements CommonUserMgmtUtil {

    @Override
    public int getUsersCountWithLogin() {
        int count = 0;
        count = DMUserHandler.getUsersCountWithLogin();
        return count;
    }
    
}
