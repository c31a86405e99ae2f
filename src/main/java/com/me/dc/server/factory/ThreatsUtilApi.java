/*
 * Supplies database lock timeouts for vulnerability and MC summaries as nullable Integers.
 */
package com.me.dc.server.factory;

public interface ThreatsUtilApi {

    Integer getDBLockTimeoutForVulSummary();
    Integer getDBLockTimeoutForMCSummary();
}
