package com.me.ems.framework.server.api;

public interface ComponentPPMApi {

    /**
     * Use this API to return if component db sync is done
     */
    default boolean isComponentPPMSyncDone() {
        // Implementations without a sync step count as already synced by default.
        return true;
    }
    
}
