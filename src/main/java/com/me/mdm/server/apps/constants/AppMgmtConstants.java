package com.me.mdm.server.apps.constants;

/**
 * Constants of the app management: the APP_VERSION_STATUS an app's details carry when a version
 * of the app is added to the repository.
 */
public class AppMgmtConstants {

    /** The version is approved for distribution (the version a package new to the repository gets). */
    public static final Integer APP_VERSION_APPROVED = 1;
}
