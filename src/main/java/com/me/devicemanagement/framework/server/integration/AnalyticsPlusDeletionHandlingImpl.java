/*
 * Supplies the analytics deletion-handling operations by passing three static fields to
 * ReportBiDeletedDataUtil: a base-table map, a module-restricting criteria and an alias file path.
 * Because the fields are static, one value is shared by every subclass and every instance.
 * Primary-key columns are read first from the cache hash map "PK_COLUMN" at cache index 1. On a
 * miss they are computed by the utility and then written to that cache, so later calls for the
 * same table skip the lookup.
 */
package com.me.devicemanagement.framework.server.integration;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.me.devicemanagement.framework.server.api.AnalyticsPlusDeletionHandlingAPI;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.ReportBiDeletedDataUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class AnalyticsPlusDeletionHandlingImpl implements AnalyticsPlusDeletionHandlingAPI
{
    private static final Logger LOGGER = Logger.getLogger(AnalyticsPlusDeletionHandlingImpl.class.getName());
    /**
     * Starts empty and is passed unchanged to getAnalyticsPlusTableNames, so it must be filled
     * before that method runs to have any effect.
     */
    protected static HashMap<String, List<String>> reportBIBaseTable = new HashMap<>();
    /**
     * Stays null until set and is passed as is to both utility calls.
     */
    protected static Criteria restrictedModulesCriteria = null;
    protected static String tableColumnAliasFilePath = null;
    
    @Override
    public Set<String> loadData()
    {
        Set<String> selectTableSet = ReportBiDeletedDataUtil.getSelectTableSet(restrictedModulesCriteria);
        return selectTableSet;
    }
    
    @Override
    public String getPKColumnForTable(String tableName)
    {
        // A cache hit returns at once without touching the utility.
        String pkColumn = (String) ApiFactoryProvider.getCacheAccessAPI().getFromHashMap("PK_COLUMN", tableName, 1);
        if (pkColumn == null) {
            pkColumn = ReportBiDeletedDataUtil.getPrimaryKeyColumn(tableName);
            initializeTablePKColumnToCache(tableName, pkColumn);
        }
        return pkColumn;
    }

    private void initializeTablePKColumnToCache(String childTableName, String primaryKeyColumns) 
    {
        try 
        {
           // Reads the cache again before writing, so an entry that is already present is kept
           // rather than overwritten.
           String pkColumnFromRedis = (String) ApiFactoryProvider.getCacheAccessAPI().getFromHashMap("PK_COLUMN", childTableName, 1);
            if (pkColumnFromRedis != null) 
            {
                LOGGER.log(Level.FINE, "Entry already available in Redis. Table: {0},  PK_COLUMN: {1}", new Object[]{childTableName, pkColumnFromRedis});
            }
            else 
            {
                ApiFactoryProvider.getCacheAccessAPI().putIntoHashMap("PK_COLUMN", childTableName, primaryKeyColumns, 1);
                LOGGER.log(Level.INFO, "Entry newly added in Redis for PK_COLUMN. Table: {0}, PK_COLUMN: {1}", new Object[]{childTableName, primaryKeyColumns});
            }
        }
        catch (Exception e) 
        {
            LOGGER.log(Level.SEVERE, "Exception in getting data from Redis cache : ----> ", e);
        }
    }

    @Override
    public DataObject getAnalyticsPlusTableNames(String tableName, String currTablePKColumnName, String deletionValue)
    {
        return ReportBiDeletedDataUtil.getAnalyticsPlusTableNames(tableName, currTablePKColumnName, deletionValue, reportBIBaseTable, restrictedModulesCriteria);
    }

    @Override
    public String getTableColumnAliasFilePath()
    {
        return tableColumnAliasFilePath;
    }
    
}
