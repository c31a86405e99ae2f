/*
 * Runs as a scheduled task that collects queued JSON inventory files for each ServiceNow data
 * source, merges them into batches and posts them, then deletes the files and their database
 * entries. Other code feeds the queue through addToBatchQueue, which writes small payloads to
 * files only while the scheduler is enabled. A run that posts everything clears the stored disable
 * time. A failed run starts or checks a one-day deadline in checkAndDisableBatchScheduler, which
 * turns the scheduler off once that deadline passes. The enabled flag lives in the org cache and
 * falls back to the scheduler API when the cache has no value.
 */
package com.adventnet.sym.server.integration.servicenow.sgc.batch;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.DataSet;
import com.adventnet.sym.server.integration.servicenow.ServiceNowInvDataHandler;
import com.adventnet.sym.server.integration.servicenow.logger.ServiceNowLoggerConstants;
import com.adventnet.sym.server.integration.servicenow.sgc.ServiceNowSGConstants;
import com.adventnet.sym.server.integration.servicenow.sgc.batch.dao.SGCBatchProcessorDAO;
import com.adventnet.sym.server.integration.servicenow.sgc.batch.util.SGCBatchFileCoreUtil;
import com.adventnet.sym.server.integration.servicenow.sgc.batch.util.SGCBatchUtil;
import com.adventnet.sym.server.integration.servicenow.util.ServiceNowInvUtil;
import com.adventnet.sym.server.integration.servicenow.util.ServiceNowUtil;
import com.me.dc.integration.core.tracking.IntegrationMETrackUtil;
import com.me.devicemanagement.framework.server.cache.CacheAccess;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.fileaccess.FileAccessUtil;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.devicemanagement.framework.server.util.Utils;

import java.io.File;
import java.sql.Connection;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.json.JSONArray;

import static com.adventnet.sym.server.integration.servicenow.logger.ServiceNowLoggerConstants.SNOW_SYNC_LOGGER;

public class SGCBatchProcessorTask implements SchedulerExecutionInterface {

    /**
     * File helper obtained from the factory by key; it resolves data source directories, reads and
     * writes queue files and deletes them, and is used by both the posting run and
     * addToBatchQueue.
     */
    private final SGCBatchFileCoreUtil sgcBatchFileUtil = (SGCBatchFileCoreUtil) ApiFactoryProvider.getImplClassInstance("SGC_BATCH_FILE_UTIL");

    @Override
    public void executeTask(Properties props) {
        SNOW_SYNC_LOGGER.log(Level.INFO, "******* SGC Batch Processing Started *******");
        try {
            // Batch size and server details are read once per run and shared by every data source.
            int batchSize = SGCBatchUtil.getBatchSize();
            SNOW_SYNC_LOGGER.log(Level.INFO, "Defined Batch Size - {0}", batchSize);
            HashMap<String, String> serverDetails = ServiceNowUtil.getInstance().getServerDetails();

            // Because of the short-circuit AND, once one data source returns false the remaining
            // data sources are not fetched or posted in this run.
            boolean isPosted = true;
            for (Map.Entry<String, String> dataSourceEntry : ServiceNowSGConstants.DATA_SOURCE_MAP.entrySet()) {
                String dataSource = dataSourceEntry.getKey();
                String dataSourceEndpoint = dataSourceEntry.getValue();
                isPosted = isPosted && fetchAndPostPendingData(dataSource, dataSourceEndpoint, serverDetails, batchSize);
            }

            // A fully successful run removes the stored disable time, so the one-day failure
            // window starts again at the next failure.
            if (isPosted) {
                SGCBatchUtil.deleteDisableTime();
            } else {
                checkAndDisableBatchScheduler();
            }
        } catch (Exception ex) {
            SNOW_SYNC_LOGGER.log(Level.SEVERE, "Exception in executeTask of SGCBatchProcessorTask", ex);
        }
        SNOW_SYNC_LOGGER.log(Level.INFO, "******* SGC Batch Processing Ended *******");
    }

    /**
     * Returns true only when every pending file for the data source was read and posted; any empty
     * file, failed post or exception gives false. The connection is closed by try-with-resources
     * and the data set by the finally block.
     */
    private boolean fetchAndPostPendingData(String dataSource, String dataSourceEndpoint, HashMap<String, String> serverDetails, int batchSize) {
        SNOW_SYNC_LOGGER.log(Level.INFO, "Data Source - {0} | Fetching pending data ...", dataSource);
        DataSet dataSet = null;
        try {
            try (Connection connection = RelationalAPI.getInstance().getConnection()) {
                String dataSourceDir = sgcBatchFileUtil.getDataSourcePath(dataSource);

                JSONArray pendingData = new JSONArray();
                Set<Long> resourceIds = new HashSet<>();
                // processedFiles and resourceIds describe the files merged into the current, not
                // yet posted pendingData; the failed sets collect everything that must be marked
                // failed and removed at the end.
                Set<String> processedFiles = new HashSet<>();

                Set<Long> failedResourceIds = new HashSet<>();
                Set<String> failedFiles = new HashSet<>();

                dataSet = SGCBatchProcessorDAO.getPendingFileEntries(connection, dataSource);

                String filePath;
                String fileName;
                Long resourceId;

                while (dataSet != null && dataSet.next()) {
                    fileName = (String) dataSet.getValue("FILE_NAME");
                    resourceId = (Long) dataSet.getValue("RESOURCE_ID");
                    filePath = dataSourceDir + File.separator + fileName;
                    SNOW_SYNC_LOGGER.log(Level.INFO, "Data Source - {0} | File Path - {1} | Processing started ...", new Object[]{dataSource, filePath});

                    // A file with a rejected path is skipped without entering any set, so it is
                    // neither posted, deleted nor reported as failed here.
                    if (!isValidFilePath(dataSourceDir, filePath)) {
                        continue;
                    }

                    String jsonArrayStr = ApiFactoryProvider.getFileAccessAPI().readFileIntoString(filePath);
                    // An empty or unreadable file counts as a failure for its resource; the loop
                    // goes on with the next entry.
                    if (jsonArrayStr == null || jsonArrayStr.isEmpty()) {
                        SNOW_SYNC_LOGGER.log(Level.WARNING, "Data Source - {0} | File Name - {1} | Data read from file is null / empty", new Object[]{dataSource, fileName});
                        failedResourceIds.add(resourceId);
                        failedFiles.add(fileName);
                        continue;
                    }

                    JSONArray nextBatch = new JSONArray(jsonArrayStr);
                    // Each file holds a JSON array, and its elements are appended to the running
                    // batch.
                    pendingData.putAll(nextBatch);
                    processedFiles.add(fileName);
                    resourceIds.add(resourceId);
                    SNOW_SYNC_LOGGER.log(Level.INFO, "Data Source - {0} | Data with count {1} added to current batch ... Updated count = {2}", new Object[]{dataSource, nextBatch.length(), pendingData.length()});

                    // Files are merged until the size threshold is met. With batchSize 100 and
                    // files of 40, 40 and 30 items, the third file brings the count to 110, and
                    // all 110 items are handed to postDataInBatches together with the batch size.
                    if (pendingData.length() < batchSize) {
                        continue;
                    }

                    IntegrationMETrackUtil.incrementParam("SGC_BATCH_REACHED_COUNT");
                    SNOW_SYNC_LOGGER.log(Level.INFO, "Data Source - {0} | Batch size reached, Proceeding with data count - {1}", new Object[]{dataSource, pendingData.length()});
                    boolean isDataPosted = ServiceNowInvUtil.getInstance().postDataInBatches(serverDetails, pendingData, dataSource, dataSourceEndpoint, batchSize);

                    // After a successful post the files and their entries are removed and the
                    // batch state is reset, so the next file starts a new batch.
                    if (isDataPosted) {
                        deleteFilesAndEntries(dataSourceDir, processedFiles);
                        resourceIds.clear();
                        pendingData.clear();
                        processedFiles.clear();
                        continue;
                    }

                    SNOW_SYNC_LOGGER.log(Level.SEVERE, "Data Source - {0} | Data posting FAILED for batch with resourceIds - {1} ...", new Object[]{dataSource, resourceIds});
                    // The files and resources of the failed batch move to the failed sets.
                    // Clearing pendingData keeps the leftover post below from sending them again.
                    failedResourceIds.addAll(resourceIds);
                    failedFiles.addAll(processedFiles);
                    pendingData.clear();
                    // Stop reading further files once a full batch fails to post
                    break;
                }

                // Whatever remains below the threshold after the last row is sent in one postData
                // call rather than in batches.
                if (!pendingData.isEmpty()) {
                    IntegrationMETrackUtil.incrementParam("SGC_BATCH_NOT_REACHED_COUNT");
                    SNOW_SYNC_LOGGER.log(Level.INFO, "Data Source - {0} | Batch size NOT reached, Proceeding with pending data count - {1}", new Object[]{dataSource, pendingData.length()});
                    boolean isDataPosted = ServiceNowInvUtil.getInstance().postData(serverDetails, pendingData, dataSource, dataSourceEndpoint);
                    if (isDataPosted) {
                        deleteFilesAndEntries(dataSourceDir, processedFiles);
                    } else {
                        SNOW_SYNC_LOGGER.log(Level.SEVERE, "Data Source - {0} | Data posting FAILED for batch with resourceIds - {1} ...", new Object[]{dataSource, resourceIds});
                        failedResourceIds.addAll(resourceIds);
                        failedFiles.addAll(processedFiles);
                    }
                }

                // Reaching here with no failures means every merged file was posted and deleted.
                if (failedResourceIds.isEmpty() && failedFiles.isEmpty()) {
                    SNOW_SYNC_LOGGER.log(Level.INFO, "Data Source - {0} | Data posting completed ...", dataSource);
                    return true;
                }

                SNOW_SYNC_LOGGER.log(Level.WARNING, "Data Source - {0} | Going to update scan status as false & cleanup files for resourceIds - {1}", new Object[]{dataSource, failedResourceIds});
                // Failed resources get a false posting response, and their files and entries are
                // deleted, so they are not picked up again by later runs.
                ServiceNowInvDataHandler.saveDataPostingResponse(failedResourceIds.toArray(new Long[0]), false);
                deleteFilesAndEntries(dataSourceDir, failedFiles);
                return false;
            }
        } catch (Exception ex) {
            SNOW_SYNC_LOGGER.log(Level.SEVERE, "Exception in postingPendingData of SGCBatchProcessorTask", ex);
            return false;
        } finally {
            SGCBatchProcessorDAO.closeDataSet(dataSet);
        }
    }

    /**
     * Removes the files from disk first and then their entries by file name, keeping the directory
     * and the table in step.
     */
    private void deleteFilesAndEntries(String dataSourceDir, Set<String> fileNames) {
        sgcBatchFileUtil.deleteProcessedFiles(dataSourceDir, fileNames);
        SGCBatchProcessorDAO.deleteFileEntries(fileNames.toArray(new String[0]));
    }

    /**
     * The canonical path is compared with the data source directory only when the path contains
     * characters flagged by FileAccessUtil; every path must also end in ".json". Any exception
     * rejects the path.
     */
    private static boolean isValidFilePath(String dataSourcePath, String filePath) {
        try {
            if (FileAccessUtil.isPathHasVulnerableChars(filePath)) {
                if (!new File(filePath).getCanonicalPath().startsWith(dataSourcePath)) {
                    SNOW_SYNC_LOGGER.log(Level.SEVERE, "Filepath has vulnerable chars and is outside data source dir : {0} ", filePath);
                    return false;
                }
            }
            if (!filePath.endsWith(".json")) {
                SNOW_SYNC_LOGGER.log(Level.SEVERE, "File is not a valid JSON file : {0} ", filePath);
                return false;
            }
            return true;
        } catch (Exception ex) {
            SNOW_SYNC_LOGGER.log(Level.SEVERE, "Exception in postingPendingData of SGCBatchProcessorTask", ex);
            return false;
        }
    }

    /**
     * Queues the payload as a file only when the scheduler is enabled and the array is non-empty
     * and smaller than the batch size. With batch size 100, 30 items are written to a file, while
     * 0 or 150 items give false. A false result means nothing was queued.
     */
    public boolean addToBatchQueue(Long resourceId, String dataSource, JSONArray pendingData) {

        if (isSchedulerEnabled()) {
            if (!(pendingData.isEmpty() || pendingData.length() >= SGCBatchUtil.getBatchSize())) {
                return sgcBatchFileUtil.createJsonFile(resourceId, dataSource, pendingData);
            }
        } else {
            ServiceNowLoggerConstants.SNOW_INTEG_LOGGER.log(Level.INFO, "SGCBatchProcessorScheduler is disabled!");
        }
        return false;
    }

    /**
     * The first run is set one interval from now: with an interval of 15, the start date is the
     * current time plus 15 minutes. If the schedule exists, only its start date and period are
     * updated, using the update API's upper-case keys.
     */
    private static void createOrUpdateScheduler(int minuteInterval) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.add(Calendar.MINUTE, minuteInterval);
        Timestamp timeStamp = new Timestamp(calendar.getTime().getTime());

        boolean isSchedulerCreated = ApiFactoryProvider.getSchedulerAPI().isScheduleCreated("SGCBatchProcessorScheduler");
        if (!isSchedulerCreated) {
            HashMap<String, Object> schedulerProps = new HashMap<>();
            schedulerProps.put("workflowName", "SGCBatchProcessorWorkflow");
            schedulerProps.put("schedulerName", "SGCBatchProcessorScheduler");
            schedulerProps.put("taskName", "SGCBatchProcessorTask");
            schedulerProps.put("operationType", "7001");
            schedulerProps.put("className", SGCBatchProcessorTask.class.getCanonicalName());
            schedulerProps.put("description", "Scheduler to post SGC JSON data in batches of defined size at defined intervals");
            schedulerProps.put("schType", "Hourly");
            schedulerProps.put("startDate", timeStamp);
            schedulerProps.put("timePeriod", String.valueOf(minuteInterval));
            schedulerProps.put("unitOfTime", "minutes");
            schedulerProps.put("skip_missed_schedule", "true");

            ApiFactoryProvider.getSchedulerAPI().createScheduler(schedulerProps);
            SNOW_SYNC_LOGGER.log(Level.INFO, "Scheduler - \"{0}\" has been created successfully | Time Interval - {1}", new Object[]{"SGCBatchProcessorScheduler", minuteInterval});
        } else {
            HashMap<String, Object> schedulerUpdateProps = new HashMap<>();
            schedulerUpdateProps.put("SCHEDULE_NAME", "SGCBatchProcessorScheduler");
            schedulerUpdateProps.put("START_DATE", timeStamp);
            schedulerUpdateProps.put("TIME_PERIOD", (long) minuteInterval);
            schedulerUpdateProps.put("UNIT_OF_TIME", "minutes");
            ApiFactoryProvider.getSchedulerAPI().updatePeriodicSchedule(schedulerUpdateProps);
            SNOW_SYNC_LOGGER.log(Level.INFO, "Scheduler - \"{0}\" has been updated successfully | Time Interval - {1}", new Object[]{"SGCBatchProcessorScheduler", minuteInterval});
        }
    }

    /**
     * Besides removing the schedule, clears the cached flag, all queued files, all file entries
     * and the stored batch parameters, so nothing queued survives.
     */
    public void removeScheduler() {
        ApiFactoryProvider.getSchedulerAPI().removeScheduler("SGCBatchProcessorScheduler");
        setSchedulerStatusInCache(false);
        sgcBatchFileUtil.deleteAllFiles();
        SGCBatchProcessorDAO.deleteFileEntries();
        SGCBatchUtil.deleteBatchParams();
    }

    /**
     * When enabling, the schedule is created or updated before its state is set, so the state
     * change applies to an existing schedule; the disable time is cleared to give a fresh failure
     * window. The cache is updated in both cases so isSchedulerEnabled reflects the new state.
     */
    public static void setSchedulerState(boolean schedulerState) {
        if (schedulerState) {
            createOrUpdateScheduler(SGCBatchUtil.getSchedulerInterval());
            SGCBatchUtil.deleteDisableTime();
        }
        ApiFactoryProvider.getSchedulerAPI().setSchedulerState(schedulerState, "SGCBatchProcessorScheduler");
        setSchedulerStatusInCache(schedulerState);
        SNOW_SYNC_LOGGER.log(Level.INFO, "Scheduler - \"{0}\" status updated to {1} successfully!", new Object[]{"SGCBatchProcessorTask", schedulerState});
    }

    /**
     * A disable time of -1 means no failure is on record. The first failure sets a deadline one
     * day ahead; for example, a failure at 10:00 sets the deadline to 10:00 the next day. A failed
     * run at or after that deadline disables the scheduler and saves a false posting response for
     * all pending resources.
     */
    public static void checkAndDisableBatchScheduler() {
        SNOW_SYNC_LOGGER.log(Level.INFO, "Going to check & disable scheduler ...");
        Long disableTime = SGCBatchUtil.getDisableTime();
        Long currentTimeInMillis = System.currentTimeMillis();
        if (disableTime == -1) {
            disableTime = currentTimeInMillis + TimeUnit.DAYS.toMillis(1);
            SGCBatchUtil.updateDisableTime(disableTime);
        } else {
            SNOW_SYNC_LOGGER.log(Level.INFO, "Scheduler disable time : {0} -> {1}", new Object[]{disableTime, Utils.getTime(disableTime, "yyyy-MM-dd HH:mm:ss")});
            if (currentTimeInMillis >= disableTime) {
                setSchedulerState(false);
                SGCBatchProcessorDAO.saveDataPostingResponseForPendingResources(false);
                SNOW_SYNC_LOGGER.log(Level.SEVERE, "**** SGC Batch Processing Scheduler has been disabled due to repeated failures ****");
            }
        }
    }

    /**
     * Reads the flag from the org cache; on a cache miss it asks the scheduler API for the state
     * of the schedule and stores the answer in the cache for later calls.
     */
    public static boolean isSchedulerEnabled() {
        Boolean isEnabled = CacheAccess.getBooleanImpl().OrgCache.key("SGC_BATCH_SCHEDULER_STATUS").get();
        if (isEnabled == null) {
            Long schedulerClassId = ApiFactoryProvider.getSchedulerAPI().getSchedulerClassID("SGCBatchProcessorScheduler");
            isEnabled = ApiFactoryProvider.getSchedulerAPI().getSchedulerState(schedulerClassId);
            setSchedulerStatusInCache(isEnabled);
        }
        return isEnabled;
    }

    /**
     * Writes the enabled flag under the key that isSchedulerEnabled reads.
     */
    private static void setSchedulerStatusInCache(boolean isEnabled) {
        CacheAccess.getBooleanImpl().OrgCache.key("SGC_BATCH_SCHEDULER_STATUS").set(isEnabled);
    }

}
