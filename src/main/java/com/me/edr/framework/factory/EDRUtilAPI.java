package com.me.edr.framework.factory;

/**
 * The EDR (endpoint detection and response) module's state as other modules ask for it.
 */
public interface EDRUtilAPI {

    /** Whether the server may run EDR tasks. */
    boolean isEDRTasksAllowed();
}
