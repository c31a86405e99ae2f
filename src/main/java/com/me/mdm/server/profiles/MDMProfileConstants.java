package com.me.mdm.server.profiles;

/**
 * Constants of MDM profiles.
 */
public class MDMProfileConstants {
    /**
     * Profile.SECURITY_TYPE of a profile whose removal from the device is restricted; the platforms
     * that take no removal choice (ProfileModel.securityTypeRemoveRestrictedList) always get it.
     */
    public static final int PROFILE_SECURITY_TYPE_REMOVE_RESTICTED = 1;
}
