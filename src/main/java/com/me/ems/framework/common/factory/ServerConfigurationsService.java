/*
 * Declares a server setting whose default reports that resource actions are needed.
 */
package com.me.ems.framework.common.factory;

public interface ServerConfigurationsService {

    /**
     * Provides default impl.
     */

    default boolean isResourceActionsNeeded() {
        return true;
    }

}
