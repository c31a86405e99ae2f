package com.me.devicemanagement.framework.server.util;

/**
 * The user management figures an edition supplies.
 */
public interface CommonUserMgmtUtil {

    /** The number of users that have a login to the console. */
    int getUsersCountWithLogin();
}
