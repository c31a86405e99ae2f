package com.me.devicemanagement.framework.server.status;

/**
 * The common base of the modules' status code constants (PatchStatusConstants and the like): each
 * module declares its own int codes in a subclass, so they share one namespace. The codes that the
 * module classes use are all declared in the subclasses; this base holds none of its own.
 */
public class StatusConstants {

    protected StatusConstants() {
    }
}
