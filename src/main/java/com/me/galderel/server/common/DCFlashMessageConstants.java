package com.me.galderel.server.common;

/**
 * Shared by the check for updates: CheckForUpdatesUtil waits on TASKCHECKER after starting the
 * updates checker task, and DCUpdatesCheckerTask notifies it when the check is done.
 */
public class DCFlashMessageConstants {

    public static final Object TASKCHECKER = new Object();

    private DCFlashMessageConstants() {
    }
}
