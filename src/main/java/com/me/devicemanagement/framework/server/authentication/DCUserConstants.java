package com.me.devicemanagement.framework.server.authentication;

/**
 * Constants of the framework's users. The login scope codes are the ones DCCoreUserHandler.getScopeInString
 * reads: 0 is all managed computers, 1 is custom groups.
 */
public class DCUserConstants {

    /** Login scope of a user who manages all computers. */
    public static final Long ALL_MGD_USER = 0L;

    /** Login scope of a user mapped to custom groups. */
    public static final Long CG_MAPPED_USER = 1L;
}
