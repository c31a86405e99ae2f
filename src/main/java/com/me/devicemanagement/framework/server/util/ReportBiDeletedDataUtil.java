package com.me.devicemanagement.framework.server.util;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The deletions the report BI (analytics) integration carries over. Each BI table is a ReportBIQuery row
 * (TABLE_ID, TABLE_NAME: the product table it reads); a deletion in a product table that a BI table reads is
 * kept as a ReportBIDeletedData row for each such BI table (ANALYTICS_TABLE_ID, TABLE_NAME,
 * DELETED_PRIMARY_KEY_COLUMN, DELETED_PK_ID, TABLE_JOIN_COLUMN, DB_UPDATED_TIME) until the BI data collector
 * sends it. A key of several columns is written with its columns, and its values, joined by "*".
 */
public class ReportBiDeletedDataUtil {

    public static Logger logger = Logger.getLogger("ReportBIDeletedDataLogger");

    /** The product tables the BI tables read, those of the restricted modules left out. */
    public static Set<String> getSelectTableSet(Criteria restrictedModulesCriteria) {
        Set<String> tables = new HashSet<>();
        try {
            Iterator rows = getBIQueries(null, restrictedModulesCriteria).getRows("ReportBIQuery");
            while (rows.hasNext()) {
                tables.add((String) ((Row) rows.next()).get("TABLE_NAME"));
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while reading the tables of the report BI queries", ex);
        }
        return tables;
    }

    /** The primary key column of the table, the columns joined by "*" when there are several; null when unknown. */
    public static String getPrimaryKeyColumn(String tableName) {
        try {
            TableDefinition definition = MetaDataUtil.getTableDefinitionByName(tableName);
            if (definition == null || definition.getPrimaryKey() == null) {
                return null;
            }
            List columns = definition.getPrimaryKey().getColumnList();
            return columns.isEmpty() ? null : String.join("*", (List<String>) columns);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while reading the primary key of " + tableName, ex);
            return null;
        }
    }

    /**
     * The ReportBIDeletedData rows (not yet written) for a deleted row: one for each BI table that reads the
     * table, directly or, by reportBIBaseTable (BI table name to the product tables it is built from), through
     * another table.
     */
    public static DataObject getAnalyticsPlusTableNames(String tableName, String currTablePKColumnName, String deletionValue,
            HashMap<String, List<String>> reportBIBaseTable, Criteria restrictedModulesCriteria) {
        DataObject deletedDO = new WritableDataObject();
        try {
            List<String> biTables = new ArrayList<>();
            biTables.add(tableName);
            if (reportBIBaseTable != null) {
                for (Map.Entry<String, List<String>> entry : reportBIBaseTable.entrySet()) {
                    if (entry.getValue() != null && entry.getValue().contains(tableName) && !biTables.contains(entry.getKey())) {
                        biTables.add(entry.getKey());
                    }
                }
            }
            Criteria tableCriteria = new Criteria(Column.getColumn("ReportBIQuery", "TABLE_NAME"), biTables.toArray(), QueryConstants.IN);
            Iterator rows = getBIQueries(tableCriteria, restrictedModulesCriteria).getRows("ReportBIQuery");
            while (rows.hasNext()) {
                Row query = (Row) rows.next();
                Row deleted = new Row("ReportBIDeletedData");
                deleted.set("ANALYTICS_TABLE_ID", query.get("TABLE_ID"));
                deleted.set("TABLE_NAME", tableName);
                deleted.set("DELETED_PRIMARY_KEY_COLUMN", currTablePKColumnName);
                deleted.set("DELETED_PK_ID", deletionValue);
                deleted.set("TABLE_JOIN_COLUMN", currTablePKColumnName);
                deleted.set("DB_UPDATED_TIME", System.currentTimeMillis());
                deletedDO.addRow(deleted);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while finding the report BI tables reading " + tableName, ex);
        }
        return deletedDO;
    }

    /** Records the deleted keys of the table in the background (ReportBiDeletedDataInsertWorker). */
    public static void invokeInsertWorker(String tableName, Object[] pkValues, String pkColumnName) {
        Properties taskProps = new Properties();
        taskProps.setProperty("tableName", tableName);
        taskProps.setProperty("pkColumnName", pkColumnName);
        taskProps.put("pkValue", pkValues);
        HashMap taskInfo = new HashMap();
        taskInfo.put("taskName", "ReportBiDeletedDataInsertTask");
        taskInfo.put("schedulerTime", System.currentTimeMillis());
        ApiFactoryProvider.getSchedulerAPI().executeAsynchronously("com.me.devicemanagement.framework.server.integration.ReportBiDeletedDataInsertWorker", taskInfo, taskProps);
    }

    private static DataObject getBIQueries(Criteria criteria, Criteria restrictedModulesCriteria) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("ReportBIQuery"));
        query.addSelectColumn(Column.getColumn("ReportBIQuery", "*"));
        Criteria all = criteria;
        if (restrictedModulesCriteria != null) {
            all = all == null ? restrictedModulesCriteria : all.and(restrictedModulesCriteria);
        }
        query.setCriteria(all);
        return SyMUtil.getPersistence().get(query);
    }
}
