/*
 * Modules override getModuleVsQuery to describe their queries; getTrackerProperties runs them
 * through the executor and casts the result to T.
 */
package com.me.devicemanagement.framework.server.metrack;

public interface MEModuleQueryTrackerProvider<T> {

    public default METrackModuleToGroupGenerator getModuleVsQuery() {
        return METrackModuleToGroupGenerator.newBuilder().build();
    }

    public default T getTrackerProperties() {
        return (T) MEModuleCoreQueryExecutor.getInstance().constructResultSet(getModuleVsQuery());
    }

}
