package com.me.galderel.server.nsserver;

/**
 * Constants of the notification server: the kinds of crash it records in NSCrashInfo.CRASH_TYPE.
 */
public class NSConstants {

    private NSConstants() {
    }

    /** The notification server itself crashed. */
    public static final Integer NS_ITSELF_CRASH = 1;

    /** The notification server hung and was restarted. */
    public static final Integer NS_CRASH_AUTO_RESTART = 2;
}
