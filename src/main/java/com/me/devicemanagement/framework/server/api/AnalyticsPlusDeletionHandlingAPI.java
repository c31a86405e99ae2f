package com.me.devicemanagement.framework.server.api;

import com.adventnet.persistence.DataObject;

import java.util.Set;

/**
 * What the analytics integration needs to carry deletions over: the tables it reads, their key columns, and the
 * rows of its tables a deletion reaches.
 */
public interface AnalyticsPlusDeletionHandlingAPI {

    Set<String> loadData();

    String getPKColumnForTable(String tableName);

    DataObject getAnalyticsPlusTableNames(String tableName, String currTablePKColumnName, String deletionValue);

    String getTableColumnAliasFilePath();

    /** Whether the analytics integration is set up. */
    boolean isAnalyticsPlusIntegrated();

    /** Whether deletions are to be sent to the analytics integration. */
    boolean isDeletionNotificationNeeded();
}
