package com.me.uems.patch_mgmt.deployment.troubleshooting.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccess;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.ems.report.ReportException;
import com.me.ems.report.ReportUtils;
import com.me.uems.patch_mgmt.deployment.troubleshooting.api.v1.model.DeploymentTSReportStatus;
import com.me.uems.patch_mgmt.deployment.troubleshooting.constants.DeploymentTSConstants;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.ws.rs.core.Response;

/**
 * Helpers for deployment troubleshooting exports. A GeneratedReports row is tied to its collection
 * through GeneratedReportsToCollection by GENERATION_ID. Every query here uses an inner join, so a
 * report with no mapping row is never seen.
 */
public class DeploymentTroubleshootingUtil {

    private static final Logger logger = Logger.getLogger("PatchManagementLogger");

    // HashMap 'filesToDelete' has an entry with Key=generationID Value=fileName
    public HashMap getDeploymentTSFilesToDeleteHCMap(Long collectionID) throws Exception {

        // Returns the generations of one collection that fall beyond their history limit. The map
        // is keyed by GENERATION_ID, so repeated rows for one generation collapse into one entry.
        HashMap filesToDelete = new HashMap();
        Long currentTime = PatchUtil.getInstance().getTimeInMillieseconds();

        SelectQuery subQuery = new SelectQueryImpl(Table.getTable("GeneratedReports"));
        subQuery.addJoin(new Join("GeneratedReports", "GeneratedReportsToCollection", new String[] { "GENERATION_ID" }, new String[] { "GENERATION_ID" }, Join.INNER_JOIN));
        Criteria criteria = new Criteria(Column.getColumn("GeneratedReports", "END_TIME"), currentTime, 6);

        //Columns to select only columns that are required for deletion. 
        criteria = criteria.and(new Criteria(Column.getColumn("GeneratedReportsToCollection", "COLLECTION_ID"), collectionID, 0));
        Column customerId = Column.getColumn("GeneratedReports", "CUSTOMER_ID", "CUSTOMER_ID");
        subQuery.addSelectColumn(customerId);
        Column collectionId = Column.getColumn("GeneratedReportsToCollection", "COLLECTION_ID", "COLLECTION_ID");
        subQuery.addSelectColumn(collectionId);
        // The number of generations per customer and collection. It is aliased COUNT so the outer
        // join can reach it by name through the derived table alias.
        Column countColumn = Column.getColumn("GeneratedReports", "GENERATION_ID").count();
        countColumn.setColumnAlias("COUNT");
        subQuery.addSelectColumn(countColumn);
        subQuery.setCriteria(criteria);
        List groupBylist = new ArrayList();
        groupBylist.add(customerId);
        groupBylist.add(collectionId);
        GroupByClause groupByClause = new GroupByClause(groupBylist);
        subQuery.setGroupByClause(groupByClause);

        DerivedTable derivedTable = new DerivedTable("COUNTTABLE", subQuery);

        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("GeneratedReportsToCollection"));
        Criteria criteria3 = new Criteria(new Column("GeneratedReportsToCollection", "COLLECTION_ID"), new Column(derivedTable.getTableAlias(), "COLLECTION_ID"), 0);
        criteria3 = criteria3.and(new Criteria(new Column("GeneratedReportsToCollection", "COLLECTION_ID"), collectionID, 0));
        selectQuery.addJoin(new Join(Table.getTable("GeneratedReportsToCollection"), derivedTable, criteria3, Join.INNER_JOIN));

        Criteria criteria2 = new Criteria(new Column(derivedTable.getTableAlias(), "CUSTOMER_ID"), new Column("GeneratedReports", "CUSTOMER_ID"), 0);
        criteria2 = criteria2.and(new Criteria(new Column("GeneratedReportsToCollection", "GENERATION_ID"), new Column("GeneratedReports", "GENERATION_ID"), 0));
        // A report row joins only when this count passes the comparison against its own
        // HISTORY_COUNT. A collection that fails the comparison yields no rows and an empty map.
        criteria2 = criteria2.and(new Criteria(new Column(derivedTable.getTableAlias(), "COUNT"), new Column("GeneratedReports", "HISTORY_COUNT"), 5));
        selectQuery.addJoin(new Join(derivedTable.getTableAlias(), "GeneratedReports", criteria2, Join.INNER_JOIN));
        selectQuery.addSelectColumn(new Column("GeneratedReports", "FILE_NAME", "FILE_NAME"));
        selectQuery.addSelectColumn(new Column("GeneratedReports", "GENERATION_ID", "GENERATION_ID"));
        selectQuery.addSelectColumn(new Column("GeneratedReports", "USER_ID", "USER_ID"));
        selectQuery.addSelectColumn(new Column("GeneratedReports", "CUSTOMER_ID", "CUSTOMER_ID"));
        selectQuery.addSelectColumn(new Column("GeneratedReportsToCollection", "COLLECTION_ID", "COLLECTION_ID"));
        selectQuery.addSelectColumn(new Column("GeneratedReports", "HISTORY_COUNT"));

        // The sort is on END_TIME with ascending set to false, so the newest rows come first. The
        // loop below keeps the leading rows, which makes those the retained ones.
        SortColumn sortColumn = new SortColumn(new Column("GeneratedReports", "END_TIME"), false);
        selectQuery.addSortColumn(sortColumn);

        DMDataSetWrapper dmDataSetWrapper = DMDataSetWrapper.executeQuery(selectQuery);
        logger.log(Level.INFO, "Delete Query for DeploymentTSExport Expired Files " + RelationalAPI.getInstance().getSelectSQL(selectQuery).toString());
        // The counter runs across all rows, but the limit is read again from each row. Example:
        // with HISTORY_COUNT 5 and 8 rows, rows 6 to 8, the three oldest, are returned.
        Integer iterator = 0; //init of iterator
        while (dmDataSetWrapper.next()) {
            Integer limit = (Integer) dmDataSetWrapper.getValue("HISTORY_COUNT");

            //Each iteration of Dataset have records in order based on the limit. Initial limit records are to be retained.
            iterator++; //iterator is incremented
            if (iterator > limit) {
                filesToDelete.put(dmDataSetWrapper.getValue("GENERATION_ID"), dmDataSetWrapper.getValue("FILE_NAME")); //add values
            }
        }
        return filesToDelete;
    }

    //Clean up older deployment tsreports
    public static void monthlyCleanUpForDeploymentTSExport() {
        // For every mapped report past the cutoff, this deletes the file and then drops the rows
        // in one batch. customerId starts at -1 so the outer failure event still has a value if
        // the query itself fails. After that it holds the customer of the last row read.
        logger.log(Level.INFO, "Deployment TroubleShoot Monthly Clean Up Initiated");
        Long customerId = -1L;
        DCEventLogUtil dcEventLogUtil = DCEventLogUtil.getInstance();
        try {
            // The cutoff is the current time minus MONTH_IN_MILLISECONDS.
            Long timeCalculation = (PatchUtil.getInstance().getTimeInMillieseconds()) - DeploymentTSConstants.MONTH_IN_MILLISECONDS;
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("GeneratedReports"));
            selectQuery.addJoin(new Join("GeneratedReports", "GeneratedReportsToCollection", new String[] { "GENERATION_ID" }, new String[] { "GENERATION_ID" }, Join.INNER_JOIN));
            //Criteria - reports older than a month
            selectQuery.setCriteria(new Criteria(new Column("GeneratedReports", "END_TIME"), timeCalculation, 6));
            selectQuery.addSelectColumn(new Column("GeneratedReports", "*"));
            selectQuery.addSelectColumn(new Column("GeneratedReportsToCollection", "*"));
            DMDataSetWrapper dmDataSetWrapper = DMDataSetWrapper.executeQuery(selectQuery);
            ArrayList deleteGenerationIDList = new ArrayList();
            ArrayList deleteGenerationNameList = new ArrayList();
            while (dmDataSetWrapper.next()) {
                // These are reset for each row, so a failure event names this row's file. The name
                // is empty if the failure comes before the file name is read.
                String fileName = "";
                String monthlyCleanUpMessage = "";
                try {
                    Long collectionID = (Long) dmDataSetWrapper.getValue("COLLECTION_ID");
                    customerId = (Long) dmDataSetWrapper.getValue("CUSTOMER_ID");
                    fileName = (String) dmDataSetWrapper.getValue("FILE_NAME");
                    Long generationID = (Long) dmDataSetWrapper.getValue("GENERATION_ID");
                    String deleteFileLocation = getInstance().getDeploymentTSReportOutPath(customerId, collectionID);
                    String deleteFilePath = deleteFileLocation + File.separator + fileName;
                    try {
                        // A NullPointerException from the delete is only logged. The generation
                        // still goes on to the delete list, so its row is removed even when no
                        // file was deleted.
                        ApiFactoryProvider.getFileAccessAPI().deleteFile(deleteFilePath);

                        File deleteFileFolder = new File(deleteFileLocation);
                        // The collection folder is removed only once it holds no more entries.
                        if (deleteFileFolder.isDirectory() && deleteFileFolder.list().length <= 0) {
                            ApiFactoryProvider.getFileAccessAPI().deleteDirectory(deleteFileLocation);
                        }

                    } catch (NullPointerException nullPointerException) {
                        logger.log(Level.INFO, "Deployment TS Report=> No File available to delete", nullPointerException);
                    }
                    // Only rows that get this far are deleted from the table. A row whose handling
                    // throws keeps its database entry and is picked up again on the next run.
                    deleteGenerationIDList.add(generationID);
                    // The event text shows the name from getClientFileName rather than the stored
                    // file name.
                    fileName = getInstance().getClientFileName(fileName);
                    deleteGenerationNameList.add(fileName);
                    logger.log(Level.INFO, "Deleted Export in monthly clean Generation Id: " + generationID);
                    monthlyCleanUpMessage = I18N.getMsg("dc.patch.deployment.export.mon_cleanup_success", new Object[] { fileName });
                    dcEventLogUtil.addEvent(3128, "DC-SYSTEM-USER", null, monthlyCleanUpMessage, null, true, customerId);
                } catch (Exception e) {
                    logger.log(Level.WARNING, "Exception monthly cleanup of deploymentTSExports", e);
                    monthlyCleanUpMessage = I18N.getMsg("dc.patch.deployment.export.mon_cleanup_failure", new Object[] { fileName });
                    dcEventLogUtil.addEvent(3128, "DC-SYSTEM-USER", null, monthlyCleanUpMessage, null, true, customerId);
                }
            }
            // One batch delete runs after the loop. Any exception before this point skips it, so
            // none of the rows are removed in that run, even though their files may already be
            // gone.
            DataAccess.delete("GeneratedReports", new Criteria(new Column("GeneratedReports", "GENERATION_ID"), deleteGenerationIDList.toArray(), 8));
            logger.log(Level.INFO, "Deployment TS Monthly Clean Up Completed ");
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception monthly cleanup of deploymentTSExports", e);
            // Unlike the per-row events, this passes the message key itself and does not resolve
            // it through I18N.
            dcEventLogUtil.addEvent(3128, "DC-SYSTEM-USER", null, "dc.patch.deployment.export.mon_cleanup_failed", null, true, customerId);
        }

    }

    public String getDeploymentTSReportOutPath(Long customerID, Long collectionID) throws ReportException {
        // Example: customer 7 and collection 42 give .../files/7/DeploymentTS/42. On SAS the same
        // ids give the relative path server-data/7/42.
        String reportOutPath = ReportUtils.getAbsoluteHomeDir() + File.separator + "server_process" + File.separator + "vmdr" + File.separator + "files" + File.separator + customerID + File.separator + "DeploymentTS"; //No I18N

        if (CustomerInfoUtil.isSAS()) {
            reportOutPath = "server-data" + File.separator + customerID;
        }
        // This creates only the customer-level directory, and it does so on every call, including
        // calls made during cleanup. The collection folder is appended afterwards and is not
        // created here.
        if (ApiFactoryProvider.getFileAccessAPI().createDirectory(reportOutPath)) {
            logger.log(Level.INFO, "Created directory", new Object[] { reportOutPath });
        } else {
            logger.log(Level.INFO, "Directory already present or error in creating directory", new Object[] { reportOutPath });
        }
        reportOutPath += File.separator + collectionID;
        logger.log(Level.INFO, "Deployment Troubleshoot Report generated output server Path: " + reportOutPath);
        return reportOutPath;

    }

    /**
     * Returns customer, user, collection and file name for one generation. The result is empty if
     * the generation has no mapping row.
     */
    public DMDataSetWrapper getGeneratedreportsData(Long generationID) throws Exception {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("GeneratedReports"));
        selectQuery.addJoin(new Join("GeneratedReports", "GeneratedReportsToCollection", new String[] { "GENERATION_ID" }, new String[] { "GENERATION_ID" }, Join.INNER_JOIN));
        selectQuery.setCriteria(new Criteria(new Column("GeneratedReports", "GENERATION_ID"), generationID, 0));
        selectQuery.addSelectColumn(Column.getColumn("GeneratedReports", "CUSTOMER_ID"));
        selectQuery.addSelectColumn(Column.getColumn("GeneratedReports", "USER_ID"));
        selectQuery.addSelectColumn(Column.getColumn("GeneratedReportsToCollection", "COLLECTION_ID"));
        selectQuery.addSelectColumn(Column.getColumn("GeneratedReports", "FILE_NAME"));
        DMDataSetWrapper dmDataSetWrapper = DMDataSetWrapper.executeQuery(selectQuery);
        return dmDataSetWrapper;
    }

    public DMDataSetWrapper getGeneratedreportsDataForCollectionID(Long collectionID) throws Exception {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("GeneratedReports"));
        selectQuery.addJoin(new Join("GeneratedReports", "GeneratedReportsToCollection", new String[] { "GENERATION_ID" }, new String[] { "GENERATION_ID" }, Join.INNER_JOIN));
        selectQuery.setCriteria(new Criteria(new Column("GeneratedReportsToCollection", "COLLECTION_ID"), collectionID, 0));
        selectQuery.addSelectColumn(Column.getColumn("GeneratedReports", "*"));
        selectQuery.addSelectColumn(Column.getColumn("GeneratedReportsToCollection", "*"));
        DMDataSetWrapper dmDataSetWrapper = DMDataSetWrapper.executeQuery(selectQuery);
        return dmDataSetWrapper;
    }

    /**
     * Handles exports left in progress. Every stuck row is queued for deletion. Only rows with
     * report ID 911000 get a new export. The others are just deleted.
     */
    public void reinitDeploymentTSExport() {
        try {
            logger.log(Level.INFO, "Reinit of deploymentTSExports started");
            DMDataSetWrapper dmDataSetWrapper = getInprogressGeneratedReports();
            ArrayList deleteGeneratedIdList = new ArrayList();
            while (dmDataSetWrapper.next()) {
                Long collectionID = (Long) dmDataSetWrapper.getValue("COLLECTION_ID");
                Long customerId = (Long) dmDataSetWrapper.getValue("CUSTOMER_ID");
                Long userId = (Long) dmDataSetWrapper.getValue("USER_ID");
                String fileName = (String) dmDataSetWrapper.getValue("FILE_NAME");
                Long generationID = (Long) dmDataSetWrapper.getValue("GENERATION_ID");
                int reportID = (Integer) dmDataSetWrapper.getValue("REPORT_ID");
                //Stuck entries are deleted after the loop
                deleteGeneratedIdList.add(generationID);
                Long reportIDLong = (long) reportID;
                Integer reportFormat = -1;
                // The format comes from the text after the first dot in the file name: xlsx gives
                // 3, pdf gives 1, and anything else keeps -1.
                if ((fileName.split("\\."))[1].equalsIgnoreCase("xlsx")) {
                    reportFormat = 3;
                }
                if ((fileName.split("\\."))[1].equalsIgnoreCase("pdf")) {
                    reportFormat = 1;
                }

                if (reportID == 911000) {
                    DeploymentTSReportStatus deploymentTSReportStatus = new DeploymentTSReportStatus();
                    Properties properties = new Properties();
                    properties.put("reportID", reportIDLong);
                    properties.put("customerID", customerId);
                    properties.put("userID", userId);
                    properties.put("collectionID", collectionID);
                    properties.put("reportFormat", reportFormat);
                    properties.put("deploymentTSReportStatus", deploymentTSReportStatus);
                    HashMap taskMapInfo = new HashMap();
                    taskMapInfo.put("schedulerTime", System.currentTimeMillis());
                    // A new generation is created before the task is scheduled. Its ID is passed
                    // to the task under "generationId".
                    HashMap generationData = getInstance().generateGenerationId(properties);
                    Long newGenerationID = (Long) generationData.get("generationIdLong");

                    if (generationData == null && generationData.isEmpty()) {
                        HashMap generatedReportsDetails = new HashMap();
                        long endTime =  System.currentTimeMillis();
                        generatedReportsDetails.put("endTime", endTime);
                        deploymentTSReportStatus.updateGeneratedReportStatusAsFailed(generatedReportsDetails);
                        throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_SERVER_ERROR, "dc.patch.report_id_is_not_applicable", new String[0]);
                    }
                    properties.put("generationId", generationData.get("generationIdLong"));

                    // The task runs asynchronously on patchPool and this method does not wait for
                    // it. The old rows below may be deleted before the new export starts.
                    ApiFactoryProvider.getSchedulerAPI().executeAsynchronously("com.me.uems.patch_mgmt.deployment.troubleshooting.task.DeploymentTSSummaryExportTask", taskMapInfo,
                            properties, "patchPool");
                    logger.log(Level.INFO, "Reinitialization of deploymentTSExports triggerd for generation Id: " + generationID +"with new generation Id: " + newGenerationID);
                }
            }
            DataAccess.delete("GeneratedReports", new Criteria(new Column("GeneratedReports", "GENERATION_ID"), deleteGeneratedIdList.toArray(), 8));
            logger.log(Level.INFO, "Report with generation IDs : " + deleteGeneratedIdList + " stuck at in progress are deleted ");
            logger.log(Level.INFO, "Reinit of deploymentTSExports completed");
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception while reinitiating inprogress export generation during start up", e);
        }
    }

    /**
     * Selects mapped reports with STATUS_ID 2 whose PROGRESS passes both the comparison with 100
     * and the one with -1. reinitDeploymentTSExport deletes exactly this set.
     */
    public DMDataSetWrapper getInprogressGeneratedReports() throws Exception {
        SelectQuery selectQuery = new SelectQueryImpl(new Table("GeneratedReports"));

        Column generationId = Column.getColumn("GeneratedReports", "GENERATION_ID");
        Column generationId1 = Column.getColumn("GeneratedReportsToCollection", "GENERATION_ID");
        Criteria crit0 = new Criteria(generationId, generationId1, 0);
        Join join0 = new Join("GeneratedReports", "GeneratedReportsToCollection", crit0, Join.INNER_JOIN);

        selectQuery.addJoin(join0);
        Column col0 = Column.getColumn("GeneratedReports", "*");
        selectQuery.addSelectColumn(col0);
        Column col1 = Column.getColumn("GeneratedReportsToCollection", "*");
        selectQuery.addSelectColumn(col1);
        Column statusId = Column.getColumn("GeneratedReports", "STATUS_ID");
        Criteria crit1 = new Criteria(statusId, Integer.valueOf(2), 0);
        Column progress = Column.getColumn("GeneratedReports", "PROGRESS");
        Criteria crit2 = new Criteria(progress, Integer.valueOf(100), 7);
        Criteria crit3 = new Criteria(progress, Integer.valueOf(-1), 1);
        selectQuery.setCriteria(crit1.and(crit2).and(crit3));

        logger.log(Level.INFO, "In progress stuck reports  query:" + RelationalAPI.getInstance().getSelectSQL(selectQuery));
        return DMDataSetWrapper.executeQuery(selectQuery);
    }
    
    /**
     * Returns true if at least one matching row exists; only the first row is fetched. The
     * reportID, customerID and collectionID entries must hold Long values, or the casts throw
     * ClassCastException.
     */
    public Boolean isDeploymentTSExportInprogress(Properties reportProperties) throws Exception {
        Long reportId = (Long) reportProperties.get("reportID");
        Long customerID = (Long) reportProperties.get("customerID");
        Long collectionID = (Long) reportProperties.get("collectionID");

        Integer status = Integer.valueOf(2);
        Long progress = Long.valueOf(100L);
        SelectQuery selectQuery = new SelectQueryImpl(new Table("GeneratedReports"));

        Column generationId = Column.getColumn("GeneratedReports", "GENERATION_ID");
        Column generationId1 = Column.getColumn("GeneratedReportsToCollection", "GENERATION_ID");
        Criteria crit0 = new Criteria(generationId, generationId1, 0);
        Join join0 = new Join("GeneratedReports", "GeneratedReportsToCollection", crit0, Join.INNER_JOIN);

        selectQuery.addJoin(join0);
        Column col0 = Column.getColumn("GeneratedReports", "*");
        selectQuery.addSelectColumn(col0);
        Column col1 = Column.getColumn("GeneratedReportsToCollection", "*");
        selectQuery.addSelectColumn(col1);
        Column reportIdCol = Column.getColumn("GeneratedReports", "REPORT_ID");
        Criteria crit1 = new Criteria(reportIdCol, reportId, 0);
        Column customerId = Column.getColumn("GeneratedReports", "CUSTOMER_ID");
        Criteria crit3 = new Criteria(customerId, customerID, 0);
        Column statusId = Column.getColumn("GeneratedReports", "STATUS_ID");
        Criteria crit4 = new Criteria(statusId, status, 0);
        Column progressCol = Column.getColumn("GeneratedReports", "PROGRESS");
        Criteria crit5 = new Criteria(progressCol, progress, 1);
        Column collectionIDCol = Column.getColumn("GeneratedReportsToCollection", "COLLECTION_ID");
        Criteria crit6 = new Criteria(collectionIDCol, collectionID, 0);

        selectQuery.setCriteria(crit1.and(crit3).and(crit4).and(crit5).and(crit6));
        return DMDataSetWrapper.executeQuery(selectQuery).next();
    }
}
