/*
 * Writes, on a schedule, one JSON file per customer that lists the systems whose patch scan status
 * row holds the value 5001 in LAST_SCAN_TIME_AGENT, and registers that file in customer metadata.
 * executeTask reads a time mark from patch DB parameters and finds customers with scan rows
 * updated since then. It rebuilds each customer's file from getFailedSystemsList, then stores the
 * task start time as the new mark. createDiffScanScheduler registers this class to run on a
 * schedule and sets diff_scan_fail_schedule_enabled to "true". deleteDiffScanScheduler removes
 * that schedule, then clears every customer's file and metadata entry through deleteDiffScanFile.
 */
package com.me.uems.patch_mgmt.task;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.sym.server.admin.CustomerInfoUtilCore;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Named as className in the scheduler properties built by createDiffScanScheduler, which is why it
 * has a public no-argument constructor.
 */
public class DiffScanMismatchFileGenTask implements SchedulerExecutionInterface {

    private static Logger logger;
    private static final String DIFF_SCAN_FAIL_FILE_NAME = "failed-systems-diff-scan.json";
    /**
     * Key under which the file is added to and removed from customer metadata.
     */
    private static final String DIFF_SCAN_FAIL_FILE_KEY = "failed-systems-diff-scan";
    /**
     * Passed as the schedule's operationType.
     */
    private static final String DIFF_SCAN_FAIL_SCHEDULE_CONSTANT = "35300";
    private static final long ERROR_CODE_FOR_DIFF_FAILURE = 5001L;

    static {
        DiffScanMismatchFileGenTask.logger = Logger.getLogger("PatchManagementLogger");
    }

    public DiffScanMismatchFileGenTask() {
    }

    /**
     * Writes one failed-systems file per customer that has scan rows newer than the stored mark
     * and failed systems or an earlier file, then advances the mark.
     */
    @Override
    public void executeTask(Properties properties) {
        logger.log(Level.INFO, "Implementing diff scan failure task");
        try {
            // The mark is captured before any query, so a row updated during this run has a
            // DB_UPDATED_TIME at or after it and is picked up next run. For example, with a start
            // time of 1000 and a row updated at 1005, the next run's check 1005 >= 1000 includes
            // it.
            Long currentTime = System.currentTimeMillis();
            Long lastScheduleTimeForServer = currentTime;
            List<Long> customerList = this.getCustomerListForFileGen();
            // A failed customer lookup throws, so the mark is not advanced in that case.
            if (!customerList.isEmpty()) {
                for (Long customerId : customerList) {
                    // A query failure here throws out of the loop. Customers already handled keep
                    // their new files, but the mark is not stored, so all of them are retried next
                    // run.
                    HashMap<Long, Long> failedSystems = getFailedSystemsList(customerId);
                    String fileLocation = DCMetaDataUtil.getInstance().getClientDataDir() + File.separator + customerId + File.separator + DIFF_SCAN_FAIL_FILE_NAME;
                    // A customer with no failed systems gets a file only to empty an earlier one.
                    if (failedSystems.isEmpty() && !ApiFactoryProvider.getFileAccessAPI().isFileExists(fileLocation)) {
                        continue;
                    }
                    // The Long resource IDs become string JSON keys holding the last successful
                    // scan time, pretty-printed with a four-space indent. An empty map writes {},
                    // which clears an earlier list.
                    JSONObject resourcesList = new JSONObject(failedSystems);
                    ApiFactoryProvider.getFileAccessAPI().writeFile(fileLocation, resourcesList.toString(4).getBytes());
                    // The metadata entry is added and the customer metadata regenerated on every
                    // write, even when the entry was already present.
                    DCMetaDataUtil.getInstance().addOrUpdateCustomerMeta(DIFF_SCAN_FAIL_FILE_KEY, customerId);
                    DCMetaDataUtil.getInstance().generateCustomerMetaData(customerId);
                }
                    
            } else {
                // With no customers, the mark still advances below, so the next run only looks at
                // rows updated after this start time.
                logger.log(Level.INFO, "No diff failure cases found. The files are not regenerated again.");
            }
            
            PatchUtil.getInstance().setPatchDBParam("DIFF_SCAN_FAIL_SCHEDULE_TIME", lastScheduleTimeForServer.toString());
        }
        catch (final Exception e) {
            DiffScanMismatchFileGenTask.logger.log(Level.SEVERE, "Exception while generating diff scan failure file", e);
        }
    }

    /**
     * Returns a map from resource ID to LAST_SUCCESSFUL_SCAN for this customer's rows whose
     * LAST_SCAN_TIME_AGENT equals 5001. The inner join to Resource supplies CUSTOMER_ID for the
     * filter, so scan rows with no Resource row are left out.
     */
    private HashMap<Long, Long> getFailedSystemsList(Long customerId) throws java.lang.Exception {
        HashMap<Long, Long> resourceList = new HashMap<>();
        final SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("PatchClientScanStatus"));
        final Criteria joinCriteria = new Criteria(new Column("PatchClientScanStatus", "RESOURCE_ID"), new Column("Resource", "RESOURCE_ID"), QueryConstants.EQUAL);
        final Join innerJoin = new Join("PatchClientScanStatus", "Resource", joinCriteria, Join.INNER_JOIN);
        selectQuery.addJoin(innerJoin);
        selectQuery.addSelectColumn(new Column("PatchClientScanStatus", "RESOURCE_ID"));
        selectQuery.addSelectColumn(new Column("PatchClientScanStatus", "LAST_SUCCESSFUL_SCAN"));
        Criteria selectCriteria = new Criteria(new Column("PatchClientScanStatus", "LAST_SCAN_TIME_AGENT"), Long.valueOf(5001L), QueryConstants.EQUAL);
        selectCriteria = selectCriteria.and(new Criteria(new Column("Resource", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
        selectQuery.setCriteria(selectCriteria);

        try {
            DMDataSetWrapper dmDataSetWrapper = DMDataSetWrapper.executeQuery(selectQuery);
            while (dmDataSetWrapper.next()) {
                final Long resourceId = (Long) dmDataSetWrapper.getValue(1);
                final Long lastSuccessfulScanTime = (Long) dmDataSetWrapper.getValue(2);
                resourceList.put(resourceId, lastSuccessfulScanTime);
            }
            return resourceList;
        }
        catch (final Exception e) {
            DiffScanMismatchFileGenTask.logger.log(Level.SEVERE, "Exception while generating json array for diff scan failure file", e);
            // Only the message is carried forward; the underlying cause appears solely in this log
            // entry.
            throw new java.lang.Exception("Exception in getting failed systems list");
        }
    }

    /**
     * Returns false and changes nothing when a schedule with this name exists. Otherwise it
     * creates one with the properties below (schType Hourly, period 15 minutes), sets the enable
     * flag to "true" and returns true.
     */
    public boolean createDiffScanScheduler() {
        String schedulerName = "DiffScanFailureGenSchedule";
        if (ApiFactoryProvider.getSchedulerAPI().isScheduleCreated(schedulerName)) {
            logger.log(Level.INFO, "Diff Scan Scheduler Already created. Skipping the operation.");
            return false;
        }
        logger.log(Level.INFO, "Creating the diff scan failure scheduler");
        String workflowName = "DiffScanFailureTask";
        HashMap<String, String> schedulerProps = new HashMap<>();
        schedulerProps.put("workEngineId", "PatchManagement");
        schedulerProps.put("workflowName", workflowName);
        schedulerProps.put("operationType", DiffScanMismatchFileGenTask.DIFF_SCAN_FAIL_SCHEDULE_CONSTANT);
        schedulerProps.put("schedulerName", schedulerName);
        schedulerProps.put("taskName", workflowName);
        schedulerProps.put("className", "com.me.uems.patch_mgmt.task.DiffScanMismatchFileGenTask");
        schedulerProps.put("description", "Schedule for generating diff scan failure files");
        schedulerProps.put("schType", "Hourly");
        schedulerProps.put("timePeriod", "15");
        schedulerProps.put("unitOfTime", "minutes");
        DiffScanMismatchFileGenTask.logger.log(Level.INFO, "DiffScanFailureGenSchedule :: schedulePendingDataProcess " + workflowName + " Scheduler created successfully");
        ApiFactoryProvider.getSchedulerAPI().createScheduler(schedulerProps);
        PatchUtil.getInstance().setPatchDBParam("diff_scan_fail_schedule_enabled", "true");
        return true;
    }

    /**
     * Returns false when no schedule exists, and otherwise true. The schedule is removed before
     * the files are deleted. The enable flag becomes "false" only if every file deletion
     * succeeded; otherwise it keeps its previous value even though the schedule is gone.
     */
    public boolean deleteDiffScanScheduler() {
        String schedulerName = "DiffScanFailureGenSchedule";

        if (!ApiFactoryProvider.getSchedulerAPI().isScheduleCreated(schedulerName)) {
            logger.log(Level.INFO, "Diff Scan Scheduler Already deleted or not yet created. Skipping the operation.");
            return false;
        }
        ApiFactoryProvider.getSchedulerAPI().removeScheduler(schedulerName);
        boolean status = this.deleteDiffScanFile();
        if (status) {
            PatchUtil.getInstance().setPatchDBParam("diff_scan_fail_schedule_enabled", "false");
        }
        logger.log(Level.INFO, "Diff scan scheduler deleted");

        return true;
    }

    /**
     * Walks every customer ID in the database. For each existing file it deletes the file, removes
     * the metadata key and regenerates the metadata, even when deleteFile returned false. It
     * returns true only if every deletion succeeded and nothing threw. An exception stops the
     * walk, so later customers' files remain.
     */
    public boolean deleteDiffScanFile() {
        boolean checkFlag = true;
        try {
            Long[] customerList = CustomerInfoUtilCore.getInstance().getCustomerIdsFromDB();
            for (Long customerId : customerList) {
                String fileLocation = DCMetaDataUtil.getInstance().getClientDataDir() + File.separator + customerId + File.separator + DIFF_SCAN_FAIL_FILE_NAME;
                if (ApiFactoryProvider.getFileAccessAPI().isFileExists(fileLocation)) {
                    // delete every customer's file even after an earlier failure
                    checkFlag = ApiFactoryProvider.getFileAccessAPI().deleteFile(fileLocation) && checkFlag;
                    logger.log(Level.INFO, "Deleted diff scan file for customer : {0}", customerId);
                    DCMetaDataUtil.getInstance().deleteCustomerMetaData(DIFF_SCAN_FAIL_FILE_KEY, customerId);
                    DCMetaDataUtil.getInstance().generateCustomerMetaData(customerId);
                    logger.log(Level.INFO, "Deleted file entry from customer meta data and regenerated customer meta json for customer : {0}", customerId);
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while clearing diff scan related files.", e);
            checkFlag = false;
        }
        if (checkFlag) {
            logger.log(Level.INFO, "Diff Scan Delete operation completed successfully");
        } else {
            logger.log(Level.INFO, "Diff Scan File clear operation failed");
        }
        return checkFlag;
    }

    /**
     * Returns distinct customer IDs, one per group, with scan rows updated relative to the stored
     * mark, so customers whose systems recovered are rewritten too. On any exception it throws.
     */
    private List getCustomerListForFileGen() {
        List<Long> customerList = new ArrayList<>();
        try {
            // The default "0" applies when no mark is stored, so the first run selects every
            // customer with any scan row. A non-numeric stored value makes parseLong throw, which
            // is rethrown below as IllegalStateException.
            final String versionTime = PatchUtil.getInstance().getPatchDBParameter("DIFF_SCAN_FAIL_SCHEDULE_TIME", "0");
            Long lastScheduleExecutionTime = Long.parseLong(versionTime);
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("PatchClientScanStatus"));
            Criteria joinCriteria = new Criteria(new Column("PatchClientScanStatus", "RESOURCE_ID"), new Column("Resource", "RESOURCE_ID"), QueryConstants.EQUAL);
            selectQuery.addJoin(new Join("PatchClientScanStatus", "Resource", joinCriteria, Join.INNER_JOIN));
            selectQuery.addSelectColumn(new Column("Resource", "CUSTOMER_ID"));
            Criteria criteria = new Criteria(new Column("PatchClientScanStatus", "DB_UPDATED_TIME"), lastScheduleExecutionTime, QueryConstants.GREATER_EQUAL);
            selectQuery.setCriteria(criteria);
            List<Column> columns = new ArrayList<>();
            columns.add(new Column("Resource", "CUSTOMER_ID"));
            selectQuery.addSelectColumns(columns);
            // Grouping collapses rows to one per customer. For example, three resources of
            // customer 7 updated since the mark yield 7 once.
            GroupByClause gbc = new GroupByClause(columns);
            selectQuery.setGroupByClause(gbc);
            DMDataSetWrapper dmDataSetWrapper = DMDataSetWrapper.executeQuery(selectQuery);
            while (dmDataSetWrapper.next()) {
                Long customerId = (Long) dmDataSetWrapper.getValue(1);
                // Rows with a null CUSTOMER_ID are skipped, so the list holds only real IDs.
                if (customerId != null) {
                    customerList.add(customerId);
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while checking if diff scan file generation required.", e);
            throw new IllegalStateException("Exception while checking if diff scan file generation required.", e);
        }
        return customerList;
    }
}
