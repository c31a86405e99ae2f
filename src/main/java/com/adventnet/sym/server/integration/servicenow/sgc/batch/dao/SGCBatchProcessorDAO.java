/*
 * Tracks batch files per data source and resource in the SGCBatchProcessorFileInfo table.
 * addOrUpdateFileEntry upserts a row keyed by data source, file name and resource ID.
 * getFileEntries and getPendingFileEntries read rows by posted flag, and the deleteFileEntries
 * overloads remove rows by file name or all at once. Every public method except closeDataSet
 * catches its exceptions and logs them to SNOW_SYNC_LOGGER, so a failure shows up as a null result
 * or a silent no-op. closeDataSet catches and logs only failures from close itself. The DataSet
 * from getFileEntries is read on the caller's Connection and is released through closeDataSet.
 */
package com.adventnet.sym.server.integration.servicenow.sgc.batch.dao;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sym.server.integration.servicenow.logger.ServiceNowLoggerConstants;
import com.adventnet.sym.server.util.SyMUtil;

import java.sql.Connection;
import java.util.logging.Level;

public class SGCBatchProcessorDAO {

    /**
     * Pending means IS_POSTED is false, so this is getFileEntries with the flag fixed to false.
     */
    public static DataSet getPendingFileEntries(final Connection connection, final String dataSource) {
        return getFileEntries(connection, dataSource, false);
    }

    /**
     * The query runs on the caller's connection, so the caller owns both that connection and the
     * returned DataSet and must close the DataSet, for example through closeDataSet. Any exception
     * is logged and turned into a null return, so callers have to null-check before iterating.
     */
    public static DataSet getFileEntries(final Connection connection, final String dataSource, final boolean isPosted) {
        try {
            final SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("SGCBatchProcessorFileInfo"));
            selectQuery.addSelectColumn(Column.getColumn("SGCBatchProcessorFileInfo", "FILE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("SGCBatchProcessorFileInfo", "DATA_SOURCE"));
            selectQuery.addSelectColumn(Column.getColumn("SGCBatchProcessorFileInfo", "FILE_NAME"));
            selectQuery.addSelectColumn(Column.getColumn("SGCBatchProcessorFileInfo", "RESOURCE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("SGCBatchProcessorFileInfo", "IS_POSTED"));
            selectQuery.addSelectColumn(Column.getColumn("SGCBatchProcessorFileInfo", "LAST_MODIFIED"));

            // DATA_SOURCE = 'dataSource' AND IS_POSTED = isPosted
            final Criteria dataSourceCriteria = new Criteria(Column.getColumn("SGCBatchProcessorFileInfo", "DATA_SOURCE"), dataSource, QueryConstants.EQUAL);
            final Criteria isPostedCriteria = new Criteria(Column.getColumn("SGCBatchProcessorFileInfo", "IS_POSTED"), isPosted, QueryConstants.EQUAL);

            // Both conditions must hold: a row from another data source, or one with the other
            // posted flag, is never returned.
            selectQuery.setCriteria(dataSourceCriteria.and(isPostedCriteria));
            return RelationalAPI.getInstance().executeQuery(selectQuery, connection);
        } catch (final Exception ex) {
            ServiceNowLoggerConstants.SNOW_SYNC_LOGGER.log(Level.SEVERE, "Exception in getting pending files for data source - {0}", dataSource);
            return null;
        }
    }

    /**
     * This overload always records the entry as not yet posted (IS_POSTED false).
     */
    public static void addOrUpdateFileEntry(final Long resourceId, final String dataSource, final String fileName, final int count) {
        addOrUpdateFileEntry(resourceId, dataSource, fileName, count, false);
    }

    /**
     * Upserts by the triple data source, file name and resource ID. The lookup uses the
     * persistence layer, not a caller connection. Every call stamps LAST_MODIFIED with the current
     * epoch milliseconds, so re-adding an existing file refreshes its timestamp and can switch
     * IS_POSTED back to false.
     */
    public static void addOrUpdateFileEntry(final Long resourceId, final String dataSource, final String fileName, final int count, final boolean isPosted) {
        try {
            final SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("SGCBatchProcessorFileInfo"));
            selectQuery.addSelectColumn(Column.getColumn("SGCBatchProcessorFileInfo", "FILE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("SGCBatchProcessorFileInfo", "DATA_SOURCE"));
            selectQuery.addSelectColumn(Column.getColumn("SGCBatchProcessorFileInfo", "FILE_NAME"));
            selectQuery.addSelectColumn(Column.getColumn("SGCBatchProcessorFileInfo", "RESOURCE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("SGCBatchProcessorFileInfo", "IS_POSTED"));
            selectQuery.addSelectColumn(Column.getColumn("SGCBatchProcessorFileInfo", "LAST_MODIFIED"));

            // DATA_SOURCE = 'dataSource' AND FILE_NAME = 'fileName' AND RESOURCE_ID = 'resourceId'
            final Criteria dataSourceCriteria = new Criteria(Column.getColumn("SGCBatchProcessorFileInfo", "DATA_SOURCE"), dataSource, QueryConstants.EQUAL);
            final Criteria fileNameCriteria = new Criteria(Column.getColumn("SGCBatchProcessorFileInfo", "FILE_NAME"), fileName, QueryConstants.EQUAL);
            final Criteria resourceIdCriteria = new Criteria(Column.getColumn("SGCBatchProcessorFileInfo", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL);

            selectQuery.setCriteria(dataSourceCriteria.and(fileNameCriteria).and(resourceIdCriteria));
            final DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);

            final Row fileRow;
            if (dataObject != null && !dataObject.isEmpty()) {
                // If several rows share the triple, only the first one is rewritten; the others
                // keep their old values.
                fileRow = dataObject.getFirstRow("SGCBatchProcessorFileInfo");
            } else {
                fileRow = new Row("SGCBatchProcessorFileInfo");
            }

            fileRow.set("DATA_SOURCE", dataSource);
            fileRow.set("FILE_NAME", fileName);
            fileRow.set("RESOURCE_ID", resourceId);
            fileRow.set("IS_POSTED", isPosted);
            fileRow.set("LAST_MODIFIED", System.currentTimeMillis());

            // This repeats the earlier emptiness test so that a fetched row is updated inside its
            // own DataObject. Adding it again instead would insert a second row for the same
            // triple.
            if (dataObject != null && !dataObject.isEmpty()) {
                dataObject.updateRow(fileRow);
                SyMUtil.getPersistence().update(dataObject);
            } else {
                final WritableDataObject writableDataObject = new WritableDataObject();
                writableDataObject.addRow(fileRow);
                SyMUtil.getPersistence().add(writableDataObject);
            }
        } catch (final Exception ex) {
            ServiceNowLoggerConstants.SNOW_SYNC_LOGGER.log(Level.SEVERE, "Exception in adding / updating file entry for data source - {0} | fileName - {1} | count - {2}", new Object[] {dataSource, fileName, count});
        }
    }

    /**
     * Sets SYS_ID to the text "true" or "false" on every ServiceNowInvComputerMapping row whose
     * COMPUTER_ID matches some file entry's RESOURCE_ID. The inner join leaves computers with no
     * file entry untouched. There is no data-source or posted filter, so every file entry in the
     * table takes part.
     */
    public static void saveDataPostingResponseForPendingResources(final boolean isPosted) {
        try {
            final UpdateQuery updateQuery = new UpdateQueryImpl("ServiceNowInvComputerMapping");
            updateQuery.setUpdateColumn("SYS_ID", String.valueOf(isPosted));
            // Service Now Inventory Mapping Table - COMPUTER_ID Join - SGC Batch File Info Table - RESOURCE_ID
            updateQuery.addJoin(new Join("ServiceNowInvComputerMapping", "SGCBatchProcessorFileInfo", new String[] {"COMPUTER_ID"}, new String[] {"RESOURCE_ID"}, Join.INNER_JOIN));
            SyMUtil.getPersistence().update(updateQuery);
        } catch (final Exception ex) {
            ServiceNowLoggerConstants.SNOW_SYNC_LOGGER.log(Level.SEVERE, "Exception in updating data post status for data source");
        }
    }

    public static void deleteFileEntries() {
        ServiceNowLoggerConstants.SNOW_SYNC_LOGGER.log(Level.INFO, "Deleting all file entries in SGCBatchProcessorFileInfo ...");
        try {
            // A null criteria removes rows from every data source, posted or not.
            DataAccess.delete("SGCBatchProcessorFileInfo", (Criteria) null); // All entries
        } catch (final Exception ex) {
            ServiceNowLoggerConstants.SNOW_SYNC_LOGGER.log(Level.SEVERE, "Exception in deleting processed files for data source - {0}");
        }
    }

    /**
     * Deletes rows whose FILE_NAME is in the array, across all data sources and resources. A null
     * or empty array only logs a warning and deletes nothing.
     */
    public static void deleteFileEntries(final String[] fileEntries) {
        ServiceNowLoggerConstants.SNOW_SYNC_LOGGER.log(Level.INFO, "Deleting the following file entries in SGCBatchProcessorFileInfo - {0}", fileEntries);
        try {
            if (fileEntries != null && fileEntries.length > 0) {
                // FILE_NAME IN (fileEntries)
                final Criteria fileNameCriteria = new Criteria(Column.getColumn("SGCBatchProcessorFileInfo", "FILE_NAME"), fileEntries, QueryConstants.IN);
                DataAccess.delete("SGCBatchProcessorFileInfo", fileNameCriteria);
            } else {
                ServiceNowLoggerConstants.SNOW_SYNC_LOGGER.log(Level.WARNING, "File list is null / empty");
            }
        } catch (final Exception ex) {
            ServiceNowLoggerConstants.SNOW_SYNC_LOGGER.log(Level.SEVERE, "Exception in deleting processed files for data source - {0}");
        }
    }

    /**
     * Null-safe, and failures in close are logged rather than thrown, so this can be called from a
     * finally block without masking an earlier exception.
     */
    public static void closeDataSet(final DataSet dataSet) {
        try {
            if (dataSet != null) {
                dataSet.close();
            }
        } catch (final Exception ex) {
            ServiceNowLoggerConstants.SNOW_SYNC_LOGGER.log(Level.WARNING, "Exception occurred while closing dataset", ex);
        }
    }
}
