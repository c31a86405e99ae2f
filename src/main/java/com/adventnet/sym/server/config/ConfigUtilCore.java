package com.adventnet.sym.server.config;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.exception.SyMException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The base of ConfigUtil: lookups on collections (Collection) and on the kinds of configuration
 * (ConfigurationParams, one row a configuration id with its LABEL and the rest).
 */
public class ConfigUtilCore {

    protected static Logger logger = Logger.getLogger("ConfigLogger");

    /** The collection's name, or null when there is no such collection. */
    public static String getCollectionName(Long collectionID) {
        try {
            DataObject collectionDO = DataAccess.get("Collection",
                    new Criteria(Column.getColumn("Collection", "COLLECTION_ID"), collectionID, QueryConstants.EQUAL));
            return collectionDO.isEmpty() ? null : (String) collectionDO.getFirstValue("Collection", "COLLECTION_NAME");
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Cannot read the name of collection " + collectionID, ex);
            return null;
        }
    }

    public static String getCollectionName(long collectionID) {
        return getCollectionName(Long.valueOf(collectionID));
    }

    /** The parameters of the kind of configuration, by column; empty when it is not known. */
    public static Properties getConfigurationParams(int configID) {
        Properties configParams = new Properties();
        try {
            DataObject paramsDO = DataAccess.get("ConfigurationParams",
                    new Criteria(Column.getColumn("ConfigurationParams", "CONFIG_ID"), configID, QueryConstants.EQUAL));
            Row paramsRow = paramsDO.getRow("ConfigurationParams");
            if (paramsRow != null) {
                for (Object column : paramsRow.getColumns()) {
                    Object value = paramsRow.get((String) column);
                    if (value != null) {
                        configParams.put(column, value);
                    }
                }
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Cannot read the parameters of configuration " + configID, ex);
        }
        return configParams;
    }
    /** The CONFIG_DATA_IDs of the collection's configurations, in their order of execution. */
    public static List getConfigurationIds(Long collectionId) throws SyMException {
        List configDataIds = new ArrayList();
        try {
            DataObject relDO = DataAccess.get("CfgDataToCollection",
                    new Criteria(Column.getColumn("CfgDataToCollection", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL));
            relDO.sortRows("CfgDataToCollection", new SortColumn[]{new SortColumn(Column.getColumn("CfgDataToCollection", "ORDER_OF_EXECUTION"), true)});
            Iterator rows = relDO.getRows("CfgDataToCollection");
            while (rows.hasNext()) {
                configDataIds.add(((Row) rows.next()).get("CONFIG_DATA_ID"));
            }
        } catch (DataAccessException ex) {
            throw new SyMException(1001, ex);
        }
        return configDataIds;
    }

    /**
     * One DataObject per configuration of the collection, as ConfigUtil.getConfigurationDO reads it
     * (ConfigQueryUtil: its ConfigData and ConfigDataStatus rows and the rows of the tables its kind
     * of configuration keeps).
     */
    public static List getConfigurations(Long collectionId) throws SyMException {
        List configDOList = new ArrayList();
        for (Object configDataId : getConfigurationIds(collectionId)) {
            DataObject configDO = ConfigUtil.getConfigurationDO((Long) configDataId);
            if (!configDO.isEmpty()) {
                configDOList.add(configDO);
            }
        }
        return configDOList;
    }

    /** The CONFIG_IDs of the collection's configurations. */
    public static List getConfigIds(Long collectionId) throws SyMException {
        List configIds = new ArrayList();
        for (Object configDataId : getConfigurationIds(collectionId)) {
            Integer configId = getConfigId((Long) configDataId);
            if (configId != null && !configIds.contains(configId)) {
                configIds.add(configId);
            }
        }
        return configIds;
    }

    /** The CONFIG_IDs of each collection's configurations, by collection. */
    public static Map<Long, List<Integer>> getConfigIds(List<Long> collectionIds) throws SyMException {
        Map<Long, List<Integer>> configIdMap = new HashMap<Long, List<Integer>>();
        for (Long collectionId : collectionIds) {
            configIdMap.put(collectionId, getConfigIds(collectionId));
        }
        return configIdMap;
    }

    /** ConfigData.CONFIG_ID of the configuration; null when there is none. */
    public static Integer getConfigId(Long configDataId) {
        return (Integer) getConfigDataValue(configDataId, "CONFIG_ID");
    }

    /** ConfigData.CONFIG_TYPE of the configuration (1 computer, 2 user); null when there is none. */
    public static Integer getConfigType(Long configDataId) {
        return (Integer) getConfigDataValue(configDataId, "CONFIG_TYPE");
    }

    private static Object getConfigDataValue(Long configDataId, String column) {
        try {
            DataObject configDO = DataAccess.get("ConfigData",
                    new Criteria(Column.getColumn("ConfigData", "CONFIG_DATA_ID"), configDataId, QueryConstants.EQUAL));
            return configDO.isEmpty() ? null : configDO.getFirstValue("ConfigData", column);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Cannot read " + column + " of configuration " + configDataId, ex);
            return null;
        }
    }

    /** The collection the configuration belongs to; null when it belongs to none. */
    public static Long getCollectionId(Long configDataId) {
        try {
            DataObject relDO = DataAccess.get("CfgDataToCollection",
                    new Criteria(Column.getColumn("CfgDataToCollection", "CONFIG_DATA_ID"), configDataId, QueryConstants.EQUAL));
            return relDO.isEmpty() ? null : (Long) relDO.getFirstValue("CfgDataToCollection", "COLLECTION_ID");
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Cannot read the collection of configuration " + configDataId, ex);
            return null;
        }
    }

    /** The configuration id of a configuration name (SYMConfigUtil.getConfigID). */
    public static int getConfigID(String configName) {
        return com.adventnet.sym.webclient.configurations.SYMConfigUtilCore.getConfigID(configName);
    }

    /** Sets the status of the configuration (ConfigDataStatus.CONFIG_STATUS). */
    public static void updateConfigStatus(Long configDataId, int status) {
        try {
            DataObject statusDO = DataAccess.get("ConfigDataStatus",
                    new Criteria(Column.getColumn("ConfigDataStatus", "CONFIG_DATA_ID"), configDataId, QueryConstants.EQUAL));
            Row row = statusDO.getRow("ConfigDataStatus");
            if (row == null) {
                row = new Row("ConfigDataStatus");
                row.set("CONFIG_DATA_ID", configDataId);
                row.set("CONFIG_STATUS", status);
                statusDO.addRow(row);
                DataAccess.add(statusDO);
            } else {
                row.set("CONFIG_STATUS", status);
                statusDO.updateRow(row);
                DataAccess.update(statusDO);
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Cannot update the status of configuration " + configDataId, ex);
        }
    }

    /** The configurations of the kind that belong to live collections deployed (status 2). */
    public static int getDeployedConfigCount(Integer configId) {
        try {
            return countDeployedConfigs(configId);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Cannot count the deployed configurations of kind " + configId, ex);
            return 0;
        }
    }

    private static int countDeployedConfigs(Integer configId) throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(Table.getTable("ConfigData"));
        query.addJoin(new Join("ConfigData", "CfgDataToCollection", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("CfgDataToCollection", "Collection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("Collection", "CollectionStatus", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("ConfigData", "CONFIG_DATA_ID"));
        query.setCriteria(new Criteria(Column.getColumn("ConfigData", "CONFIG_ID"), configId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("CollectionStatus", "STATUS"), 2, QueryConstants.EQUAL))
                .and(new Criteria(Column.getColumn("Collection", "COLLECTION_STATE"), 0, QueryConstants.EQUAL)));
        return Math.max(0, DataAccess.get(query).size("ConfigData"));
    }

    /** The most recently defined configuration (highest CONFIG_DATA_ID) of the kind; null when there is none. */
    public static Long getLastDefinedConfigDataID(Integer configId) {
        try {
            DataObject configDO = DataAccess.get("ConfigData",
                    new Criteria(Column.getColumn("ConfigData", "CONFIG_ID"), configId, QueryConstants.EQUAL));
            Long last = null;
            Iterator rows = configDO.getRows("ConfigData");
            while (rows.hasNext()) {
                Long id = (Long) ((Row) rows.next()).get("CONFIG_DATA_ID");
                if (last == null || id > last) {
                    last = id;
                }
            }
            return last;
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Cannot read the last configuration of kind " + configId, ex);
            return null;
        }
    }

    /**
     * Brings the ConfigTypeSummary row of each kind of configuration in the DataObject up to date; a kind with
     * none deployed keeps its row with CONFIG_COUNT 0, as the trash's update (ConfigUtil.updateConfigTypeSummaryForTrash) reads it.
     */
    public static void updateConfigTypeSummary(DataObject configDO) throws DataAccessException {
        List configIds = new ArrayList();
        Iterator rows = configDO.getRows("ConfigData");
        while (rows.hasNext()) {
            Object configId = ((Row) rows.next()).get("CONFIG_ID");
            if (configId != null && !configIds.contains(configId)) {
                configIds.add(configId);
            }
        }
        for (Object id : configIds) {
            Integer configId = (Integer) id;
            int count = countDeployedConfigs(configId);
            Criteria criteria = new Criteria(Column.getColumn("ConfigTypeSummary", "CONFIG_ID"), configId, QueryConstants.EQUAL);
            DataObject summaryDO = DataAccess.get("ConfigTypeSummary", criteria);
            Row row = summaryDO.getRow("ConfigTypeSummary");
            boolean isNew = row == null;
            if (isNew) {
                row = new Row("ConfigTypeSummary");
                row.set("CONFIG_ID", configId);
            }
            row.set("CONFIG_COUNT", count);
            row.set("RECENT_CONFIG_DATA_ID", getLastDefinedConfigDataID(configId));
            if (isNew) {
                summaryDO.addRow(row);
                DataAccess.add(summaryDO);
            } else {
                summaryDO.updateRow(row);
                DataAccess.update(summaryDO);
            }
        }
    }

    /** Whether the replication window applies to the kind of configuration (ConfigurationParams.IS_RW_APPLICABLE). */
    public static boolean getRWApplicableStatus(int configId) {
        return Boolean.parseBoolean(String.valueOf(getConfigurationParams(configId).get("IS_RW_APPLICABLE")));
    }

    public static boolean getRWApplicableStatus(Integer configId) {
        return configId != null && getRWApplicableStatus(configId.intValue());
    }

    /**
     * Deletes the configuration with the rows it is read with (ConfigUtil.getConfigurationDO): its tie
     * to the collection, its status, the rows its kind keeps and its ConfigData row.
     */
    public static void deleteConfiguration(Long configDataId) throws SyMException {
        deleteConfiguration(ConfigUtil.getConfigurationDO(configDataId));
    }

    /** Deletes the configuration as ConfigUtil.getConfigurationDO read it (deleteConfiguration(Long)). */
    public static void deleteConfiguration(DataObject configDO) throws SyMException {
        try {
            // the rows below a table go before it, the ConfigData row last
            List tables = new ArrayList(configDO.getTableNames());
            Collections.reverse(tables);
            // the collection's customer and the USB devices and vendors a secure USB configuration excludes are read with a
            // configuration, and stay with the collection and the customer
            tables.removeAll(ConfigQueryUtil.getSharedTables());
            for (Object table : tables) {
                Iterator rows = configDO.getRows((String) table);
                while (rows.hasNext()) {
                    DataAccess.delete((Row) rows.next());
                }
            }
        } catch (DataAccessException ex) {
            throw new SyMException(1001, ex);
        }
    }

    public static void deleteConfiguration(long configDataId) throws SyMException {
        deleteConfiguration(Long.valueOf(configDataId));
    }

    /** Deletes the file backup pairs (FileBackupConfig rows by PAIR_ID) of a deleted configuration. */
    public static void deleteFilePairsForDeletedConfig(List pairIds) throws SyMException {
        if (pairIds == null || pairIds.isEmpty()) {
            return;
        }
        try {
            DataAccess.delete(new Criteria(Column.getColumn("FileBackupConfig", "PAIR_ID"), pairIds.toArray(), QueryConstants.IN));
        } catch (DataAccessException ex) {
            throw new SyMException(1001, ex);
        }
    }

    /** The DataObject with each Collection.CREATION_TIME turned from milliseconds to seconds. */
    public static DataObject updateCollectionCreationTimeToSeconds(DataObject dataObject) throws DataAccessException {
        return collectionTimeToSeconds(dataObject, "CREATION_TIME");
    }

    /** The DataObject with each Collection.MODIFIED_TIME turned from milliseconds to seconds. */
    public static DataObject updateCollectionModifiedTimeToSeconds(DataObject dataObject) throws DataAccessException {
        return collectionTimeToSeconds(dataObject, "MODIFIED_TIME");
    }

    private static DataObject collectionTimeToSeconds(DataObject dataObject, String column) throws DataAccessException {
        Iterator rows = dataObject.getRows("Collection");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            Object time = row.get(column);
            if (time instanceof Number) {
                row.set(column, ((Number) time).longValue() / 1000L);
            }
        }
        return dataObject;
    }
}
