/*
 * Runs one patch download job described by a Properties bag. It marks the collection as
 * downloading, schedules an asynchronous download task for each patch that still needs files, and
 * waits on one CompletableFuture per patch. Each future is completed by an anonymous listener
 * whose callbacks also post progress messages to the message board under the task id and clear the
 * shared success flag on failure. After the wait, the post-download step updates the task remarks
 * and sets the collection to status 14 or 15, using the continue-deployment rules to accept a
 * partial download. It then regenerates collection-to-patch and product XML for newly stored
 * patches and schedules a follow-up task for failures known before the run. The start time
 * recorded by executeNow is the lower bound that every "newly downloaded" query compares against.
 */
package com.me.uems.patch_mgmt.task.onpremise;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.config.CollectionUtilCore;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.adventnet.sym.server.message.MessageBoard;
import com.adventnet.sym.server.message.MessageUtil;
import com.adventnet.sym.server.patch.epm.EPMDataProvider;
import com.adventnet.sym.server.patch.epm.EPMPatchUtil;
import com.adventnet.sym.server.patch.util.DownloadUtil;
import com.adventnet.sym.server.patch.util.PatchConfigUtil;
import com.adventnet.sym.server.patch.util.PatchDownloadUtil;
import com.adventnet.sym.server.patch.util.PatchHandler;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.me.dc.softwaredeployment.api.v1.util.SWTemplateCreationUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.task.DeviceMgmtTaskUtil;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.util.query.select.EcSelectQuery;
import com.me.uems.patch_mgmt.deployment.test_group.util.TestGroupUtil;
import com.me.uems.patch_mgmt.patch_database_settings.util.PatchDBHandler;
import com.me.uems.patch_mgmt.redhat_settings.onpremise.util.RedHatPatchUtil;

import java.io.File;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.simple.JSONObject;

public class PatchDownloadTaskExecutor {

    /**
     * Collection status changes are written to both loggers, so the automatic deployment log sees
     * every success or failure decision.
     */
    private final Logger LOGGER = Logger.getLogger("PatchManagementLogger");
    private final Logger APD_LOGGER = Logger.getLogger("AutomaticPatchDeploymentLogger");

    private final PatchUtil patchUtil = PatchUtil.getInstance();
    private final PatchConfigUtil patchConfigUtil = new PatchConfigUtil();
    private final MessageUtil messageUtil = new MessageUtil();
    private final PatchDownloadUtil patchDownloadUtil = PatchDownloadUtil.getInstance();
    private final EPMPatchUtil epmPatchUtil = EPMPatchUtil.getInstance();
    private final DownloadUtil downloadUtil = new DownloadUtil();
    /**
     * Read once at construction; the checksum branch of initiateDownloadIfRequired uses it to
     * build the store path it records for each language it marks as failed.
     */
    private final String LOCAL_STORE_DIR = SyMUtil.getSyMParameter("storedir");

    /**
     * Kept whole because later steps read keys from it directly: getDownloadThreadPoolName reads
     * "isUpload", and each language check hands the whole bag to
     * DownloadUtil.checkIfPatchDownloadRequired.
     */
    private final Properties inputProps;
    private final Long collectionId;
    /**
     * Entries are cast to Long throughout (futures, status map), so every element must be a Long
     * patch id.
     */
    private final ArrayList patchesToDownload;
    private final Long taskId;
    private final Long downloadHistoryId;
    private final Long downloadTaskId;
    private final boolean isFromSwDep;
    private final Long customerId;
    private final String userName;
    private final boolean isBinaryUpdated;
    private final boolean downloadAgain;
    private final boolean forceDownload;
    /**
     * Set in executeNow before any work. Queries compare DOWNLOAD_TIME against it directly and
     * compare the product VERSION against it divided by 1000.
     */
    private long downloadStartedTime;
    /**
     * Starts true and is cleared by any listener that reports a failure or by an exception during
     * download. Its only reader is calculateDownloadStatusForCollection.
     */
    private boolean isAllPatchesDownloadSuccess;
    /**
     * Value returned by executeNow. It turns false only when the collection is marked failed, so a
     * run without a collection id returns true even if patches failed.
     */
    private boolean returnStatus;
    /**
     * Computed in the constructor, so it holds the failures stored before this run starts, not
     * those produced by it.
     */
    private ArrayList downloadFailedPatches;
    private ArrayList downloadFailedDepFiles;
    /**
     * Only patches in this list are treated as main patches when checkPatchDownloadStatus pairs
     * main patches with their dependencies.
     */
    private ArrayList mainPatchesToDownload;

    /**
     * Per-patch outcome: filled with false before the download, then overwritten with each
     * listener's result, or with true when direct download is enabled.
     */
    private final ConcurrentMap<Long, Boolean> patchToDownloadStatus;

    /**
     * Unpacks the job keys, then runs two database reads to snapshot earlier failures. Because of
     * that, construction itself can throw DataAccessException.
     */
    public PatchDownloadTaskExecutor(Properties inputProps) throws DataAccessException {
        this.inputProps = inputProps;
        this.collectionId = (Long) this.inputProps.get("collectionID");
        // Missing patch lists default to empty, so downloadPatches returns early instead of
        // failing.
        this.patchesToDownload = (ArrayList) this.inputProps.getOrDefault("patches", new ArrayList<>());
        this.mainPatchesToDownload = (ArrayList) this.inputProps.getOrDefault("mainPatches", new ArrayList<>());
        this.taskId = (Long) this.inputProps.get("taskId");
        this.downloadHistoryId = (Long) this.inputProps.get("dloadhistoryId");
        this.downloadTaskId = (Long) this.inputProps.get("dloadtaskId");
        this.isFromSwDep = Boolean.parseBoolean(this.inputProps.getProperty("isSWTab", "false"));
        // Defaults to 0L. When the key is present, the value must be a Long or the cast throws.
        this.customerId = (Long) this.inputProps.getOrDefault("customer_id", 0l);
        this.userName = this.inputProps.getProperty("userName");
        this.isBinaryUpdated = Boolean.parseBoolean(inputProps.getProperty("isBinaryUpdated", "false"));
        this.downloadAgain = Boolean.parseBoolean(inputProps.getProperty("downloadAgain", "false"));
        // Unlike downloadAgain, this value is cast from the raw object, so callers must store a
        // Boolean here rather than a string such as "true".
        this.forceDownload = (boolean) inputProps.getOrDefault("forceDownload", false);

        this.isAllPatchesDownloadSuccess = true;
        this.returnStatus = true;
        this.patchToDownloadStatus = new ConcurrentHashMap<>();
        // Uses store statuses 223 and 246. When isBinaryUpdated is true, the status filter is
        // dropped and every store row of these patches is returned.
        this.downloadFailedPatches = getDownloadPatchesByStatus(patchesToDownload, new Integer[]{223, 246}, String.valueOf(isBinaryUpdated));
        this.downloadFailedDepFiles = getFailedFilesFromPathces(patchesToDownload);
    }

    /**
     * Public entry point. It runs the pre-download step, then the download or the direct-download
     * shortcut, then always the post-download step, and returns returnStatus.
     */
    public boolean executeNow() {
        // The task id keys the message board and the task remarks, so a job without one is
        // rejected before any state changes.
        if (taskId == null) {
            throw new IllegalArgumentException("taskId is null");
        }
        downloadStartedTime = PatchUtil.getInstance().getTimeInMillieseconds();

        LOGGER.log(Level.INFO, "Patch Download started at {0} by user - {1}", new Object[]{String.valueOf(downloadStartedTime), userName});
        if (collectionId != null) {
            LOGGER.log(Level.INFO, "Patch download initiated for collection -- {0}", String.valueOf(collectionId));
        }

        try {
            performPreDownloadActivity();
            // With direct download enabled, no transfers are scheduled here; every patch is
            // recorded as successful, so the collection status depends only on later steps.
            if (!patchUtil.isDSDirectDownloadEnabled()) {
                downloadPatches();
            } else {
                isAllPatchesDownloadSuccess = true;
                patchesToDownload.forEach(patchId -> {
                    Boolean b = patchToDownloadStatus.put((Long) patchId, true);
                });
            }
        } catch (Exception ex) {
            // Any exception from the pre-download or download step counts as a failed run. The
            // collection then goes through the continue-deployment check instead of straight to
            // success.
            LOGGER.log(Level.SEVERE, null, ex);
            isAllPatchesDownloadSuccess = false;
        } finally {
            try {
                // Runs in finally, so the collection status 13 set before the download is replaced
                // even when the download step threw.
                performPostDownloadActivity();
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, null, ex);
            }
        }
        LOGGER.log(Level.INFO, "Patch Download ended at {0}", String.valueOf(System.currentTimeMillis()));
        return returnStatus;
    }

    private void performPreDownloadActivity() throws Exception {
        // The start time is also published as a global parameter under this key, spelled as it
        // stands, for readers outside this class.
        SyMUtil.updateSyMParameter("PACTH_DOWNLOAD_STARTTIME", String.valueOf(downloadStartedTime));

        // Every patch starts as not downloaded. Only its listener's taskCompleted, or the
        // direct-download branch, sets the final value.
        patchesToDownload.forEach(patchId -> {
            Boolean b = patchToDownloadStatus.put((Long) patchId, false);
        });
        //update collection status
        if (collectionId != null) {
            // Status 13 marks the collection for the duration of the download;
            // performPostDownloadActivity later overwrites it with 14 or 15.
            CollectionUtilCore.updateCollectionStatus(collectionId, 13);
        }
    }

    /**
     * Starts one download per patch and blocks until every per-patch future completes. Futures are
     * completed only through the listener's taskCompleted.
     */
    private void downloadPatches() {
        if (patchesToDownload == null || patchesToDownload.isEmpty()) {
            LOGGER.log(Level.INFO, "patchesToDownload is null or empty");
            return;
        }
        int patchesToDownloadCount = patchesToDownload.size();
        LOGGER.log(Level.INFO, "Patches to download - count - {0}, patchIds - {1}", new Object[]{patchesToDownloadCount, Arrays.toString(patchesToDownload.toArray())});
        // A request above 100000 patches is refused with an exception. executeNow catches it and
        // marks the run as failed, so the collection ends at status 15 unless continue deployment
        // accepts it.
        if (patchesToDownloadCount > 100000) {
            LOGGER.log(Level.SEVERE, "More than 1 lakhs patches requested for downloaded.Hence stoping the download. Patches Count :" + patchesToDownloadCount);
            throw new RuntimeException("Maximum download patches count reached");
        }
        CompletableFuture[] completableFutures = new CompletableFuture[patchesToDownloadCount];
        // Futures are created in list order. Patches that need no download, or that fail before
        // scheduling, return a future that is already completed.
        for (int i = 0; i < patchesToDownloadCount; i++) {
            completableFutures[i] = initiateDownloadIfRequired((Long) patchesToDownload.get(i));
        }
        boolean isDirectDownloadEnabled = PatchUtil.getInstance().isDSDirectDownloadEnabled();
        // Linux dependency downloads start after all patch tasks are scheduled but before the
        // wait, and run in this thread, so the wait below begins only once they return.
        if (EPMDataProvider.getInstance().isLinuxPlatFormPatches(patchesToDownload) && !isDirectDownloadEnabled) {
            initiateDownloadForLinuxDependencies();
        }
        try {
            // Blocks until every future completes. Failures arrive as false values rather than
            // exceptions, so a caught exception here is only logged and the flags set by the
            // listeners stay as they are.
            CompletableFuture.allOf(completableFutures).get();
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Runs steps in a fixed order, each guarded on its own so one failure does not skip the rest:
     * task remarks, collection status, XML regeneration, the follow-up task for earlier failures,
     * and finally listener removal.
     */
    private void performPostDownloadActivity() {
        if (taskId != null) {
            try {
                updateTaskRemarks();
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, null, ex);
            }
        }
        if (collectionId != null) {
            try {
                // For example, if one of three patches failed and continue deployment is off, the
                // result is false, so the collection goes to 15 and executeNow returns false.
                boolean downloadSuccess = calculateDownloadStatusForCollection(collectionId);
                if (downloadSuccess) {
                    LOGGER.log(Level.INFO, "updating CollectionStatus to DOWNLOAD_SUCCESS for collectionID :: {0}", String.valueOf(collectionId));
                    APD_LOGGER.log(Level.INFO, "updating CollectionStatus to DOWNLOAD_SUCCESS for collectionID :: {0}", String.valueOf(collectionId));
                    CollectionUtilCore.updateCollectionStatus(collectionId, 14);
                } else {
                    LOGGER.log(Level.INFO, "updating CollectionStatus to DOWNLOAD_FAILED for collectionID :: {0}", String.valueOf(collectionId));
                    APD_LOGGER.log(Level.INFO, "updating CollectionStatus to DOWNLOAD_FAILED for collectionID :: {0}", String.valueOf(collectionId));
                    returnStatus = false;
                    CollectionUtilCore.updateCollectionStatus(collectionId, 15);
                }
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "Exception occurred when updating the collection status", ex);
            }
        }
        try {
            /*
            this is used to generate collnToPatch xmls  and product xml after the download is completed for each patches
             */
            ArrayList newlyDownloadedPatches = newlyDownloadedPatches();
            // Collection-to-patch XML is regenerated only for test-group collections that contain
            // a patch stored during this run.
            if (!newlyDownloadedPatches.isEmpty()) {
                ArrayList collList = TestGroupUtil.getTestGroupCollnForPatches(newlyDownloadedPatches);
                if (collList != null && collList.size() > 0) {
                    LOGGER.log(Level.INFO, "Generating collection to patch XMLs");
                    PatchUtil.getInstance().generateCollToPatchXML(collList);
                    LOGGER.log(Level.INFO, "Generated collection to patch XMLs");
                }
            }
            if (PatchUtil.getInstance().isDSDirectDownloadEnabled()) {
                LOGGER.log(Level.INFO, "Skip generation of patch products zip");
            } else {
                PatchHandler patchHandler = PatchHandler.getInstance();
                // VERSION is compared in seconds. A start time of 1234567 ms becomes 1234, so any
                // product version row at or after that second triggers regeneration.
                Criteria criteria = new Criteria(Column.getColumn("PMProductVersion", "VERSION"), downloadStartedTime / 1000, QueryConstants.GREATER_EQUAL);
                DataObject dataObject = DataAccess.get("PMProductVersion", criteria);
                if (!dataObject.isEmpty()) {
                    // Product XML, the asynchronous operation, global metadata and per-customer
                    // metadata are refreshed only when such a version row exists.
                    patchHandler.generateProductXML(downloadStartedTime / 1000);
                    Properties props = new Properties();
                    props.setProperty("OPERATION_TYPE", String.valueOf(1));
                    PatchUtil.getInstance().executeAsAsynTask(props);
                    DCMetaDataUtil.getInstance().generateGlobalMetaData();
                    // Platform ids come from the newly downloaded patches, so customer metadata is
                    // updated only for platforms touched by this run.
                    int[] platformIds = PatchUtil.getInstance().getPlatformIdsForPatchId(newlyDownloadedPatches.toArray());
                    if (platformIds != null) {
                        PatchUtil.addOrUpdateCustomerMetaForGlobalMetaDataChanges(platformIds, true);
                    }
                }
            }

        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception occurred when generating product XML", ex);
        }
        try {
            // Uses the failure lists captured in the constructor. If either list is non-empty,
            // UpdateCollectionVersionTask is scheduled right away with those lists and the
            // binary-updated flag.
            if ((downloadFailedPatches != null && !downloadFailedPatches.isEmpty()) || (downloadFailedDepFiles != null && !downloadFailedDepFiles.isEmpty())) {

                HashMap taskInfoMap = new HashMap();
                taskInfoMap.put("schedulerTime", System.currentTimeMillis());
                String taskClassName = "com.me.uems.patch_mgmt.task.UpdateCollectionVersionTask";
                Properties customProps = new Properties();
                if (downloadFailedPatches != null) {
                    customProps.put("failedPatches", downloadFailedPatches);
                }
                customProps.put("isBinaryUpdated", String.valueOf(isBinaryUpdated));
                if (downloadFailedDepFiles != null) {
                    customProps.put("failedFiles", downloadFailedDepFiles);
                }
                // Properties rejects null values, so a missing collection id is sent as an empty
                // string.
                customProps.put("collectionID", collectionId == null ? "" : collectionId);
                ApiFactoryProvider.getSchedulerAPI().executeAsynchronously(taskClassName, taskInfoMap, customProps);

            }

        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception occurred when initiating UpdateCollectionVersionTask", ex);
        }

        if (taskId != null) {
            // The message-board listener for this task is removed only after all other
            // post-download work.
            MessageBoard.getInstance().removeListener(taskId);
        }
    }

    /**
     * Returns true when any dependency file linked to the given patches has store status 223,
     * which this method treats as a failed file. Query errors are logged and yield false.
     */
    private boolean hasDloadFailedDepFile(ArrayList patchList) {
        boolean hasDloadFailedFile = false;
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("FileStoreLocation"));
            // The patch list is expected to hold one main patch and its dependency patches, as
            // built in isOneMainDepPairAvailable.
            Criteria patchCrit = new Criteria(Column.getColumn("PatchToDepFiles", "PATCHID"), patchList.toArray(), QueryConstants.IN);
            Join fileJoin = new Join("FileStoreLocation", "PatchToDepFiles", new String[]{"FILE_ID"}, new String[]{"FILE_ID"}, Join.INNER_JOIN);
            selectQuery.addJoin(fileJoin);
            selectQuery.setCriteria(patchCrit);
            selectQuery.addSelectColumn(Column.getColumn("FileStoreLocation", "STATUS_ID"));
            selectQuery.addSelectColumn(Column.getColumn("FileStoreLocation", "FILE_ID"));

            DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);

            List<Integer> status = new ArrayList<>();
            if (!dataObject.isEmpty()) {
                Iterator itr = dataObject.getRows("FileStoreLocation");
                while (itr.hasNext()) {
                    Row row = (Row) itr.next();
                    status.add((Integer) row.get("STATUS_ID"));
                }
            }
            if (status.contains(223)) {
                LOGGER.log(Level.INFO, "Dependancy File download failed. Unable to proceed with Deployment");
                hasDloadFailedFile = true;
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while checking dependency file download status ", ex);
        }
        return hasDloadFailedFile;
    }

    /**
     * Decides whether a partial download can still be deployed. It returns true when no usable
     * main/dependency combination was stored, and false when at least one exists.
     */
    private boolean checkPatchDownloadStatus() {
        // Defaults to true, so a null dataset or any query exception is treated as "all failed".
        Boolean isAllPatchDependancyDloadFailed = true;
        HashMap< Object, ArrayList> dloadPatchlang = new HashMap< Object, ArrayList>();
        HashMap<Object, ArrayList> mainDepRel = new HashMap<Object, ArrayList>();
        Connection conn = null;
        DataSet dataset = null;
        try {
            Criteria searchCrit = null;
            conn = RelationalAPI.getInstance().getConnection();
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("PatchStoreLocation"));

            // Only store rows with status 221 for this run's patches are read, so a patch or
            // language is counted only when such a row exists.
            Criteria mainpatchcrit = new Criteria(Column.getColumn("PatchStoreLocation", "PATCHID"), patchesToDownload.toArray(), QueryConstants.IN);
            Criteria dloadSuccessCrit = new Criteria(Column.getColumn("PatchStoreLocation", "STATUS_ID"), Integer.valueOf(221), QueryConstants.EQUAL);
            // A left join, so a downloaded patch without dependencies still returns one row with a
            // null dependency id.
            Join depJoin = new Join("PatchStoreLocation", "PatchDependencies",
                    new String[]{"PATCHID"}, new String[]{"PATCHID"}, Join.LEFT_JOIN);

            selectQuery.addJoin(depJoin);
            searchCrit = mainpatchcrit.and(dloadSuccessCrit);
            selectQuery.setCriteria(searchCrit);
            selectQuery.addSelectColumn(Column.getColumn("PatchStoreLocation", "PATCHID"));
            selectQuery.addSelectColumn(Column.getColumn("PatchStoreLocation", "LANGUAGEID"));
            selectQuery.addSelectColumn(Column.getColumn("PatchDependencies", "DEPENDENCYPATCHID"));

            String query = RelationalAPI.getInstance().getSelectSQL(selectQuery);
            dataset = RelationalAPI.getInstance().executeQuery(selectQuery, conn);
            LOGGER.log(Level.INFO, "Downloaded Patches Query:" + query);

            if (dataset != null) {
                while (dataset.next()) {
                    // Values are read by lower-case column labels from the raw dataset, not
                    // through the table column names.
                    Long patchId = (Long) dataset.getValue("patchid");
                    Long depPatchId = (Long) dataset.getValue("dependencypatchid");
                    int langId = (int) dataset.getValue("languageid");
                    // Builds patch id to distinct language ids. For example, rows (10, lang 1),
                    // (10, lang 5), (10, lang 1) give 10 -> [1, 5].
                    if (dloadPatchlang.containsKey(patchId)) {
                        ArrayList langs = dloadPatchlang.get(patchId);
                        if (!langs.contains(langId)) {
                            langs.add(langId);
                        }
                    } else {
                        ArrayList langs = new ArrayList();
                        langs.add(langId);
                        dloadPatchlang.put(patchId, langs);
                    }
                    // Dependency lists are kept only for main patches; dependency patches appear
                    // only as keys in the language map.
                    if (depPatchId != null && mainPatchesToDownload.contains(patchId)) {

                        if (mainDepRel.containsKey(patchId)) {
                            ArrayList deppatches = mainDepRel.get(patchId);
                            if (!deppatches.contains(depPatchId)) {
                                deppatches.add(depPatchId);
                            }
                        } else {
                            ArrayList deppatches = new ArrayList();
                            deppatches.add(depPatchId);
                            mainDepRel.put(patchId, deppatches);
                        }
                    } else if (depPatchId == null && mainPatchesToDownload.contains(patchId)) {
                        mainDepRel.put(patchId, new ArrayList());
                    }
                }

                if (!isOneMainDepPairAvailable(mainDepRel, dloadPatchlang)) {
                    isAllPatchDependancyDloadFailed = true;
                } else {
                    isAllPatchDependancyDloadFailed = false;
                }
            }

        } catch (Exception e) {

            LOGGER.log(Level.SEVERE, "Exception while checking main - dep patch combination status : ", e);
        } finally {
            try {
                if (dataset != null) {
                    dataset.close();
                }

                if (conn != null) {
                    conn.close();
                }
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "Exception while closing connections : ", ex);
            }
        }
        return isAllPatchDependancyDloadFailed;
    }

    /*
     * Method to check whether there exists any one mandatory main + dependencies combination for the selected language
     *
     */
    private boolean isOneMainDepPairAvailable(HashMap<Object, ArrayList> mainDepRel, HashMap<Object, ArrayList> dloadPatchlang) {
        // Stops at the first main patch that forms a complete pair, and returns false when the map
        // is empty.
        boolean isPairAvailable = false;
        ArrayList dloadSuccessMainPatches = new ArrayList(mainDepRel.keySet());
        for (Object patch : dloadSuccessMainPatches) {
            ArrayList depPatches = mainDepRel.get(patch);
            ArrayList allPatchList = new ArrayList();
            allPatchList.add(patch);
            // The main patch plus its dependency patches are checked together for failed
            // dependency files.
            allPatchList.addAll(mainDepRel.get(patch));
            // Standalone main patch: it is deployable when stored and none of its dependency files
            // failed.
            if (dloadPatchlang.containsKey(patch) && depPatches.isEmpty() && !hasDloadFailedDepFile(allPatchList)) { //patch with no dependency downloaded.Possible combination
                isPairAvailable = true;
                LOGGER.log(Level.INFO, "The patchId: {0} for the Language: {1} downloaded.Continue Deployment proceeded", new Object[]{patch.toString(), dloadPatchlang.get(patch).toString()});
                break;
            } else {
                // The main patch's language list is copied so that retainAll below narrows a local
                // list, not the map entry.
                ArrayList sameLangExist = new ArrayList(dloadPatchlang.get(patch));
                // A main patch stored under language 0 is widened to every language in the network
                // before dependencies narrow it.
                if (sameLangExist.contains(0)) {
                    sameLangExist = PatchUtil.getInstance().getLanguagesInNetwork();
                }
                Boolean isDepDloadFailed = false;
                // Example: main languages [1, 5], dependency A stored for [5], dependency B stored
                // for [0]. A narrows the set to [5], B leaves it as is, and the pair holds if no
                // dependency file failed.
                for (Object depPatchId : depPatches) {
                    if (!dloadPatchlang.containsKey(depPatchId)) {
                        LOGGER.log(Level.INFO, "Dependancy Patch: {0} failed to download for the PatchId: {1}", new Object[]{depPatchId.toString(), patch.toString()});
                        isDepDloadFailed = true;
                        break;
                    } else if (!dloadPatchlang.get(depPatchId).contains(0)) {
                        sameLangExist.retainAll(dloadPatchlang.get(depPatchId));
                    }
                }
                if (!sameLangExist.isEmpty() && !isDepDloadFailed && !hasDloadFailedDepFile(allPatchList)) { //atleast some patches downloaded to proceed deployment for the same patch
                    isPairAvailable = true;
                    LOGGER.log(Level.INFO, "Proceeding with Continue Deployment for the patchId: {0} for the languages:{1}", new Object[]{patch.toString(), sameLangExist});
                    break;
                }
            }
        }
        if (isPairAvailable == false) {
            LOGGER.log(Level.INFO, "No pair available.Continue deployment cannot be performed for the Configuration");
        }
        return isPairAvailable;
    }

    /**
     * Full success passes straight through. On failure, the collection is accepted only when
     * continue deployment is on and checkPatchDownloadStatus finds at least one deployable
     * main/dependency combination.
     */
    private boolean calculateDownloadStatusForCollection(Long collectionId) {
        boolean downloadSuccess;
        if (!isAllPatchesDownloadSuccess) {
            boolean isContinueDeploymentEnabled = patchConfigUtil.isContDeploymentEnabled(collectionId);
            if (isContinueDeploymentEnabled) {
                boolean isAllPatchesDownloadFailed = true;
                // A query failure inside that check also returns true, so it counts as all patches
                // failed.
                isAllPatchesDownloadFailed = checkPatchDownloadStatus();

                if (isAllPatchesDownloadFailed) {
                    LOGGER.log(Level.INFO, "All patches download failed !!");
                    downloadSuccess = false;
                } else {
                    LOGGER.log(Level.INFO, "continue deployment is enabled and only some patches failed to download. so proceeding further.");
                    downloadSuccess = true;
                }
            } else {
                LOGGER.log(Level.INFO, "continue deployment is not enabled and some patches failed to download !!");
                downloadSuccess = false;
            }
        } else {
            LOGGER.log(Level.INFO, "all patches downloaded successfully !!");
            downloadSuccess = true;
        }
        return downloadSuccess;
    }

    /**
     * The remark text is built by PatchUtil for this task and wrapped in the localized message key
     * before the task details are updated.
     */
    private void updateTaskRemarks() throws Exception {
        if (taskId != null) {
            String remarks = patchUtil.generateTaskRemarks(taskId, Integer.valueOf(3), true);
            Properties remarkProps = new Properties();
            remarkProps.put("REMARKS", I18N.getMsg("dc.patch.util.downloadremarks1", new Object[]{remarks}));
            DeviceMgmtTaskUtil.getInstance().updateTaskDetails(taskId, remarkProps);
        }
    }

    private void initiateDownloadForLinuxDependencies() {
        // Linux dependencies are first handed to PatchUtil, then DependencyDownloadTask runs
        // inline with the collection id and the forceDownload flag.
        patchUtil.downloadDependenciesForLinux(patchesToDownload);
        HashMap taskInfoMap = new HashMap();
        taskInfoMap.put("taskName", "DependencyDownloadTask");
        taskInfoMap.put("schedulerTime", System.currentTimeMillis());
        LOGGER.log(Level.INFO, "Initiated dependencies download for linux patches");
        Properties taskProps = new Properties();
        if (collectionId != null) {
            taskProps.put("collectionId", collectionId);
        }
        taskProps.put("forceDownload", forceDownload);
        new DependencyDownloadTask().executeTask(taskProps);
    }

    /**
     * Returns a future that resolves to this patch's download result. It is completed immediately
     * when no download is needed, when every remaining language is rejected for checksum reasons,
     * or on error. Otherwise ExternalPatchDownloadTask receives the listener and completes it
     * later.
     */
    private CompletableFuture<Boolean> initiateDownloadIfRequired(Long patchId) {
        String patchDescription = getPatchDescription(patchId);
        // Clients first see the patch as waiting, with its description, before any scheduling
        // happens.
        sendDownloadStatusToClient("download", patchId, null, patchDescription, "waiting", null);

        CompletableFuture<Boolean> completableFuture = new CompletableFuture<>();
        // The listener captures this patch's id, its description and the future. Its
        // downloadStarted and downloadCompleted callbacks receive a patch id argument that shadows
        // the captured one.
        PatchDownloadTaskListener taskListener = new PatchDownloadTaskListener() {
            @Override
            public void taskStarted() {
                LOGGER.log(Level.INFO, "download task started for patch -- {0}", String.valueOf(patchId));
                sendDownloadStatusToClient("download", patchId, null, patchDescription, "started", null);
            }

            @Override
            public void taskCompleted(boolean isDownloadSuccess) {
                LOGGER.log(Level.INFO, "download task completed for patch -- {0}, status: {1}", new Object[]{String.valueOf(patchId), isDownloadSuccess ? "success" : "failed"});
                if (!isDownloadSuccess) {
                    // Any single failed patch marks the whole run as not fully successful. The map
                    // still keeps each patch's own result.
                    isAllPatchesDownloadSuccess = false;
                }
                patchToDownloadStatus.put(patchId, isDownloadSuccess);
                sendDownloadStatusToClient("download", patchId, null, patchDescription, "ended", null);
                // Completing the future is what releases the wait in downloadPatches, so every
                // path must end in taskCompleted.
                completableFuture.complete(isDownloadSuccess);
            }

            @Override
            public void downloadStarted(Long patchId, Integer languageId) {
                LOGGER.log(Level.INFO, "Download started for patch -- {0}, languageId: {1}", new Object[]{String.valueOf(patchId), String.valueOf(languageId)});
                String remarks = "";
                try {
                    remarks = I18N.getMsg("dc.common.status.in_progress", new Object[0]);
                } catch (Exception ex) {
                    LOGGER.log(Level.SEVERE, null, ex);
                }
                // Per-language progress is sent as a "detailed" message with status 105 and the
                // localized in-progress remark; a lookup failure leaves the remark empty.
                sendDownloadStatusToClient("detailed", patchId, languageId, null, 105, remarks);
            }

            @Override
            public void downloadCompleted(Long patchId, Integer languageId, Integer downloadStatus, String remarks) {
                LOGGER.log(Level.INFO, "Download completed for patch -- {0}, languageId: {1}, status: {2}, remarks: {3}", new Object[]{String.valueOf(patchId), String.valueOf(languageId), String.valueOf(downloadStatus), remarks});
                sendDownloadStatusToClient("detailed", patchId, languageId, null, downloadStatus, remarks);
            }
        };

        try {
            // Null entries in the returned map are treated as empty lists below.
            Map<String, Object> downloadRequiredPatchFiles = getDownloadRequiredPatchAndFiles(patchId, taskListener);
            List<Integer> dowloadReqPatchLanguages = (List<Integer>) downloadRequiredPatchFiles.get("patchLanguages");
            if (dowloadReqPatchLanguages == null) {
                dowloadReqPatchLanguages = new ArrayList<>();
            }
            List<Long> downloadReqDependencyFiles = (List<Long>) downloadRequiredPatchFiles.get("dependencyFiles");
            if (downloadReqDependencyFiles == null) {
                downloadReqDependencyFiles = new ArrayList<>();
            }

            // Skips the download only when no language and no dependency file needs fetching and
            // the patch is not an uploaded patch with dependency files. The in-progress marker and
            // request data are cleared, and the patch counts as a success.
            if (dowloadReqPatchLanguages.isEmpty() && downloadReqDependencyFiles.isEmpty() && (!isUploadPatchWithDepFile(patchId))) {
                LOGGER.log(Level.INFO, "Patch ID - {0} download not required !!", String.valueOf(patchId));
                (new DownloadUtil()).removePatchDownloadInprogress(patchId);
                (new DownloadUtil()).deletePatchDownloadRequestdata(Collections.singletonList(patchId));
                taskListener.taskCompleted(true);
                return completableFuture;
            }

            boolean hasPatchActions = downloadUtil.hasEntryInPMPatchActions(patchId);
            // The checksum rule applies only to patches without patch actions that PatchDBHandler
            // reports as supported superseded patches.
            if (!hasPatchActions && PatchDBHandler.isSupportedSupersededPatch(patchId)) {
                // Languages whose location has no checksum validation are not downloaded. Each is
                // recorded as failed with the deploy-latest-patch remark, zero error code and zero
                // size.
                List<Integer> checksumNotEnabledLanguages = getChecksumNotEnabledLanguages(patchId, dowloadReqPatchLanguages);
                if (checksumNotEnabledLanguages != null && !checksumNotEnabledLanguages.isEmpty()) {
                    Properties props = new Properties();
                    props.put("remarks", "dc.patch.download.deploy_latest_patch_Server");
                    props.put("hasPatchActions", hasPatchActions);
                    props.put("isFromSwDep", isFromSwDep);
                    if (taskId != null) {
                        props.put("taskId", taskId);
                    }
                    props.put("listener", taskListener);
                    if (customerId != null) {
                        props.put("customerId", customerId);
                    }
                    if (downloadHistoryId != null) {
                        props.put("downloadHistoryId", downloadHistoryId);
                    }
                    props.put("errorCode", 0);
                    props.put("fileSize", 0l);
                    if (userName != null) {
                        props.put("userName", userName);
                    }
                    for (Integer languageId : checksumNotEnabledLanguages) {
                        // The store file name is the patch id, a hyphen, then the download name
                        // for that language. It is placed in the shared props, which are rewritten
                        // for each language.
                        String fileName = patchId + "-" + epmPatchUtil.getDownloadPatchName(patchId, languageId);
                        props.put("fileName", fileName);
                        props.put("storeFilePath", LOCAL_STORE_DIR + File.separator + fileName);
                        String downloadPath = downloadUtil.getDownloadFileUrl(patchId, languageId, true);

                        Logger.getLogger("PatchDownloadLogger")
                                .log(Level.INFO, "Patch \t" + fileName + "\t" + downloadPath + "\t" + 0 + "\tDLOAD_FAILED");
                        downloadUtil.handlePatchDownloadFailed(patchId, languageId, props);
                    }
                    // For example, needed languages [1, 5] with checksum-less [5] leave [1] for
                    // scheduling. If nothing is left, the patch completes as failed.
                    dowloadReqPatchLanguages.removeAll(checksumNotEnabledLanguages);
                    if (dowloadReqPatchLanguages.isEmpty()) {
                        taskListener.taskCompleted(false);
                        return completableFuture;
                    }
                }
            }
            HashMap taskInfoMap = new HashMap();
            taskInfoMap.put("taskName", "ExternalPatchDownload");
            taskInfoMap.put("schedulerTime", System.currentTimeMillis());
            // The pool is chosen per patch, so large, upload, vendor-specific and other downloads
            // run in separate scheduler pools.
            String poolName = getDownloadThreadPoolName(patchId);
            Properties userProps = new Properties();
            userProps.put("patchId", patchId);
            userProps.put("patchLanguages", dowloadReqPatchLanguages);
            userProps.put("dependencyFiles", downloadReqDependencyFiles);
            userProps.put("taskId", taskId);
            userProps.put("downloadAgain", String.valueOf(downloadAgain));
            userProps.put("forceDownload", String.valueOf(forceDownload));
            // The listener object travels in the task properties, which is how the scheduled task
            // reaches this future.
            userProps.put("listener", taskListener);
            userProps.put("isSWTab", String.valueOf(isFromSwDep));
            userProps.put("customer_id", customerId);
            if (userName != null) {
                userProps.put("userName", userName);
            }
            // For software-deployment jobs, the template creation status is set to in progress
            // before scheduling, and set to failed in the catch block if scheduling throws.
            if (isFromSwDep) {
                SWTemplateCreationUtil.updateCreationStatus(patchId, 1, 1, "In progress");
            }
            ApiFactoryProvider.getSchedulerAPI().executeAsynchronously("com.me.uems.patch_mgmt.task.onpremise.ExternalPatchDownloadTask", taskInfoMap, userProps, poolName);
            LOGGER.log(Level.INFO, "Download initiated for Patch ID {0}, {1}", new Object[]{String.valueOf(patchId), downloadRequiredPatchFiles});
        } catch (Exception ex) {
            // Any failure while computing or scheduling ends the patch as failed, so the wait in
            // downloadPatches still completes.
            try {
                if (isFromSwDep) {
                    SWTemplateCreationUtil.updateCreationStatus(patchId, 2, 2, "Failed");
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception while updating the package creation and download status to failed.", e);
            }
            LOGGER.log(Level.SEVERE, null, ex);
            taskListener.taskCompleted(false);
        }
        return completableFuture;
    }

    /**
     * Upload patches additionaly checks if it has dependency files
     */
    private boolean isUploadPatchWithDepFile(final long patchID) {
        LOGGER.info(() -> "isUploadPatchWithDepFile("+patchID+") called.");
        try {
            // The patch counts as an upload only when one of its PMPatchLocation rows is listed in
            // UploadPatchList.
            final DataObject uploadReqPatch = EcSelectQuery.from("UploadPatchList")
                .innerJoin("PMPatchLocation").on("PMLOCATIONID").equals("UploadPatchList", "PMLOCATIONID")
                .select(Column.getColumn("UploadPatchList", "PMLOCATIONID"))
                .select(Column.getColumn("PMPatchLocation", "PMLOCATIONID"))
                .select(Column.getColumn("PMPatchLocation", "PATCHID"))
                .where(new Criteria(Column.getColumn("PMPatchLocation", "PATCHID"), patchID, QueryConstants.EQUAL))
                .build().getThroughDataAccess();
            if (uploadReqPatch.isEmpty()) return false;
            final Criteria patchIDMatches = new Criteria(Column.getColumn("PatchToDepFiles", "PATCHID"), patchID, QueryConstants.EQUAL);
            final DataObject dependencyFiles = EcSelectQuery.from("PatchToDepFiles")
                .select(Column.getColumn("PatchToDepFiles", "FILE_ID"))
                .select(Column.getColumn("PatchToDepFiles", "PATCHID"))
                .select(Column.getColumn("PatchToDepFiles", "LANGUAGEID"))
                .where(patchIDMatches)
                .build().getThroughDataAccess();
            
            // Both conditions must hold: an upload entry and at least one PatchToDepFiles row. A
            // query error returns false.
            if(dependencyFiles.isEmpty()) return false;
            else return true;
        }catch(final DataAccessException e) {
            LOGGER.severe("Exception occurred in the UploadPatchWithDepFile query "+e);
            return false;
        }
    }

    /**
     * Get languages for the patch for which checksum validation is not available
     * @param patchId
     * @param patchLanguages list of languages that the main patch is available in
     * @return the list of languages for which checksum validation is not required or the checksum is empty
     */
    private List<Integer> getChecksumNotEnabledLanguages(Long patchId, List<Integer> patchLanguages) {
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("PMPatchLocationExtn"));
            selectQuery.addJoin(new Join("PMPatchLocationExtn", "PMPatchLocation",
                    new String[]{"PMLOCATIONID"}, new String[]{"PMLOCATIONID"}, Join.INNER_JOIN));
            selectQuery.addSelectColumn(Column.getColumn("PMPatchLocation", "PMLOCATIONID"));
            selectQuery.addSelectColumn(Column.getColumn("PMPatchLocation", "LANGUAGEID"));
            // Only the languages still marked for download are checked, restricted to this patch's
            // locations.
            Criteria criteria = new Criteria(Column.getColumn("PMPatchLocation", "LANGUAGEID"), patchLanguages.toArray(), QueryConstants.IN);
            criteria = criteria.and(Column.getColumn("PMPatchLocation", "PATCHID"), patchId, 0);

            //Validation not required, or no usable checksum value present.
            Criteria checksumNotEnabledCriteria = new Criteria(Column.getColumn("PMPatchLocationExtn", "ISVALREQUIRED"), Integer.valueOf(1), QueryConstants.NOT_EQUAL);
            checksumNotEnabledCriteria = checksumNotEnabledCriteria.or(Column.getColumn("PMPatchLocationExtn", "CHECKSUM"), "", 0);
            checksumNotEnabledCriteria = checksumNotEnabledCriteria.or(Column.getColumn("PMPatchLocationExtn", "CHECKSUM"), "--", 0);
            criteria = criteria.and(checksumNotEnabledCriteria);
            selectQuery.setCriteria(criteria);

            DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
            List<Integer> checksumNotEnabledLanguages = new ArrayList<>();
            if (!dataObject.isEmpty()) {
                Iterator itr = dataObject.getRows("PMPatchLocation");
                while (itr.hasNext()) {
                    Row row = (Row) itr.next();
                    checksumNotEnabledLanguages.add((Integer) row.get("LANGUAGEID"));
                }
            }
            // Returns an empty list when every requested language has checksum validation, so no
            // language is rejected.
            return checksumNotEnabledLanguages;
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, null, ex);
            // On a query failure, every requested language is returned. The caller then marks all
            // of them failed and completes the patch as failed.
            return patchLanguages;
        }

    }

    /**
     * Checks run in a fixed order and the first match wins: upload flag, Red Hat patch, Windows 10
     * feature pack, patch actions, non-1 platform type, then size.
     */
    private String getDownloadThreadPoolName(Long patchId) {
        Integer isUpload = (Integer) inputProps.get("isUpload");
        // The platform type is looked up before the upload check, so it is queried even for upload
        // jobs.
        int platformType = EPMDataProvider.getInstance().getPlatformType(patchId);
        // Only the presence of "isUpload" matters here, not its value; when present, it must be an
        // Integer or the cast above throws.
        if (isUpload != null) {
            return "uploadPool";
        }
        else if(RedHatPatchUtil.getInstance().isRedHatPatchSelected(patchId)){
            return "redhatDownloadPool";
        }
        else if(downloadUtil.isWindows10FeaturePackUpdate(patchId)){
            return "largedwnPool";
        }
        else if (downloadUtil.hasEntryInPMPatchActions(patchId)) {
            return "officePatchDownloadPool";
        }
        if (platformType != 1) {
            return "macDownloadPool";
        }
        long lSize = getPatchSize(patchId);
        double patchSize = (double) lSize;
        // Bytes converted to GiB. 1610612736 bytes gives 1.5 and goes to the large pool; exactly
        // 1073741824 gives 1.0 and stays in the default pool.
        patchSize /= (1024 * 1024) * 1024;
        if (patchSize > 1) {
            return "largedwnPool";
        }
        return "downloadPool";
    }

    /**
     * Builds a JSON message of the form {statusType, data:{patchID, status, and optional
     * description, language, howToUrl, remarks}} and posts it under this task's id. Failures are
     * only logged.
     */
    private void sendDownloadStatusToClient(String statusType, Long patchId, Integer languageId,
            String patchDescription, Object status, String remarks) {
        try {
            JSONObject message = new JSONObject();
            JSONObject messageData = new JSONObject();
            message.put("statusType", statusType);
            messageData.put("patchID", patchId);
            messageData.put("status", status);

            if (patchDescription != null) {
                messageData.put("description", patchDescription);
            }
            if (languageId != null) {
                try {
                    // The language description is looked up in OSLanguage. If the lookup fails,
                    // the message is still sent without it.
                    String language = (String) DBUtil.getValueFromDB("OSLanguage", "LANGUAGEID", languageId, "DESCRIPTION");
                    messageData.put("language", language);
                } catch (Exception ex) {
                    LOGGER.log(Level.SEVERE, null, ex);
                }

                if (status instanceof Integer) {
                    Integer statusId = (Integer) status;
                    // The how-to URL is attached only for integer statuses other than 222 and 221,
                    // so the string statuses "waiting", "started" and "ended" never carry one.
                    if (statusId != 222 && statusId != 221) {
                        String howToUrl = (new DownloadUtil()).getPatchUploadHowToUrl(patchId, languageId);
                        if (howToUrl != null && !howToUrl.isEmpty()) {
                            messageData.put("howToUrl", howToUrl);
                        }
                    }
                }
            }
            if (remarks != null) {
                messageData.put("remarks", remarks);
            }
            message.put("data", messageData);

            messageUtil.sendToMessageBoard(taskId, "downloadStatus", message);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception occurred in sendDownloadStatusToClient", ex);
        }
    }

    /**
     * Returns the languages and dependency file ids that DownloadUtil says still need downloading.
     * It also removes status-223 store rows for languages no longer in scope.
     */
    private Map<String, Object> getDownloadRequiredPatchAndFiles(Long patchId, PatchDownloadTaskListener taskListener) throws Exception {

        ArrayList applicableLanguages = getApplicableLanguages(patchId);
        boolean hasCommonLanguageDownloadUrl = hasCommonLanguageDownloadUrl(patchId);
        ArrayList patchLanguages;
        // A patch with a language-0 location is downloaded once under language 0 instead of once
        // per applicable language.
        if (hasCommonLanguageDownloadUrl) {
            patchLanguages = new ArrayList();
            patchLanguages.add(0);
        } else {
            patchLanguages = (ArrayList) applicableLanguages.clone();
        }
        ArrayList depFileLanguages = getDepFileLanguages(patchId);
        if (!depFileLanguages.isEmpty()) {
            // Dependency files follow the same rule: language 0 collapses the list to [0].
            // Otherwise the list is intersected with applicable languages; for example, [5, 7]
            // against [1, 5] gives [5].
            if (depFileLanguages.contains(0)) {
                depFileLanguages = new ArrayList();
                depFileLanguages.add(0);
            } else {
                depFileLanguages.retainAll(applicableLanguages);
            }
        }
        try {
            // Cleanup failures are logged and do not stop the download.
            deleteNotRequiredEntries(patchId, patchLanguages, hasCommonLanguageDownloadUrl);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, null, ex);
        }

        Map<String, Object> result = new HashMap<>();

        List<Integer> downloadRequiredLanguages = new ArrayList<>();
        for (Object languageId : patchLanguages) {
            Integer language = (Integer) languageId;
            // Duplicates are skipped, and DownloadUtil receives the listener and the job
            // properties for each language check.
            if (!downloadRequiredLanguages.contains(language) && (new DownloadUtil()).checkIfPatchDownloadRequired(patchId, language, taskListener, inputProps)) {
                downloadRequiredLanguages.add(language);
            }
        }
        result.put("patchLanguages", downloadRequiredLanguages);

        // If no dependency file languages remain, the file query uses an empty language list.
        List<Long> depFiles = getDependencyFiles(patchId, depFileLanguages);

        List<Long> downloadRequiredDepFiles = new ArrayList<>();
        for (Long fileId : depFiles) {
            if (!downloadRequiredDepFiles.contains(fileId) && (new DownloadUtil()).checkIfDownloadRequiredForDepFile(fileId)) {
                downloadRequiredDepFiles.add(fileId);
            }
        }

        result.put("dependencyFiles", downloadRequiredDepFiles);
        return result;
    }

    private List<Long> getDependencyFiles(Long patchId, ArrayList depFileLanguages) throws Exception {
        List<Long> dependencyFiles = new ArrayList<>();
        SelectQuery sQuery = new SelectQueryImpl(Table.getTable("PatchToDepFiles"));
        Criteria patchCriteria = new Criteria(Column.getColumn("PatchToDepFiles", "PATCHID"), patchId, QueryConstants.EQUAL);
        // Rows are limited to this patch and the chosen languages, using the comparator constant 8
        // as given.
        patchCriteria = patchCriteria.and(Column.getColumn("PatchToDepFiles", "LANGUAGEID"), depFileLanguages.toArray(), 8);

        sQuery.addSelectColumn(new Column("PatchToDepFiles", "*"));
        sQuery.setCriteria(patchCriteria);

        // The inner join keeps only files that also have a DeploymentFileDetails row.
        Join join = new Join("PatchToDepFiles", "DeploymentFileDetails", new String[]{"FILE_ID"}, new String[]{"FILE_ID"}, Join.INNER_JOIN);
        sQuery.addJoin(join);

        DataObject dataObject = SyMUtil.getPersistence().get(sQuery);
        if (dataObject != null && !dataObject.isEmpty()) {
            Iterator iterator = dataObject.getRows("PatchToDepFiles");
            while (iterator.hasNext()) {
                Row fileRow = (Row) iterator.next();
                Long fileId = (Long) fileRow.get("FILE_ID");
                dependencyFiles.add(fileId);
            }
        }
        return dependencyFiles;
    }

    /**
     * Deletes this patch's store rows with status 223 whose language is outside the current
     * language list, then lets DownloadUtil remove duplicate store entries.
     */
    private void deleteNotRequiredEntries(Long patchId, ArrayList patchLanguages, Boolean isCommonPatchDownload) throws Exception {
        DeleteQuery dQuery = new DeleteQueryImpl("PatchStoreLocation");
        Criteria statusCriteria = new Criteria(Column.getColumn("PatchStoreLocation", "STATUS_ID"), Integer.valueOf(223), QueryConstants.EQUAL);
        Criteria patchCriteria = new Criteria(Column.getColumn("PatchStoreLocation", "PATCHID"), patchId, QueryConstants.EQUAL);
        Criteria langCriteria = new Criteria(Column.getColumn("PatchStoreLocation", "LANGUAGEID"), patchLanguages.toArray(), QueryConstants.NOT_IN);
        Criteria delcriteria = statusCriteria.and(patchCriteria).and(langCriteria);
        dQuery.setCriteria(delcriteria);
        DataAccess.delete(dQuery);

        (new DownloadUtil()).removeDuplicatesFromPatchStore(patchId, patchLanguages, isCommonPatchDownload);
    }

    /**
     * Returns every language id of this patch's dependency files, duplicates included. The column
     * is read as Long and narrowed to int to match other language lists.
     */
    private ArrayList getDepFileLanguages(Long patchId) throws Exception {
        ArrayList fileLanguages = new ArrayList();
        SelectQuery sQuery = new SelectQueryImpl(Table.getTable("PatchToDepFiles"));
        Criteria patchCriteria = new Criteria(Column.getColumn("PatchToDepFiles", "PATCHID"), patchId, QueryConstants.EQUAL);

        sQuery.addSelectColumn(new Column("PatchToDepFiles", "*"));
        sQuery.setCriteria(patchCriteria);

        DataObject dataObject = SyMUtil.getPersistence().get(sQuery);
        if (dataObject != null && !dataObject.isEmpty()) {
            Iterator iterator = dataObject.getRows("PatchToDepFiles");
            while (iterator.hasNext()) {
                Row fileRow = (Row) iterator.next();
                Long languageID = (Long) fileRow.get("LANGUAGEID");
                fileLanguages.add(languageID.intValue());
            }
        }
        return fileLanguages;
    }

    /**
     * With one network language or none, the network list is returned as is. Otherwise the patch
     * and its dependency patches narrow it in two steps.
     */
    private ArrayList getApplicableLanguages(Long patchId) {
        ArrayList languages = PatchUtil.getInstance().getLanguagesInNetwork();
        if (languages.size() > 1) {
            ArrayList tempPatchList = new ArrayList();
            tempPatchList.add(patchId);
            try {
                tempPatchList.addAll(patchConfigUtil.getPatchesFromDependenciesPatches(tempPatchList));
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, null, ex);
            }

            // Languages of computers with AffectedPatchStatus 202 for these patches replace the
            // network list when any exist.
            ArrayList missingLanguages = getMissingComputerLangsForPatch(tempPatchList);
            if (!missingLanguages.isEmpty()) {
                languages = missingLanguages;
            }
            // The list is then limited to languages that have a PMPatchLocation row for the patch
            // or its dependencies. For example, network [1, 5, 7], computers [5, 7], links [1, 5]
            // give [5].
            languages.retainAll(getLinkAvailableLangsForPatch(tempPatchList));
        }
        return languages;
    }

    /**
     * True when the patch has a PMPatchLocation row with language 0. A query failure propagates to
     * the caller.
     */
    private boolean hasCommonLanguageDownloadUrl(Long patchId) throws Exception {
        DataObject dataObject = null;
        SelectQuery sq = new SelectQueryImpl(Table.getTable("PMPatchLocation"));
        sq.addSelectColumn(Column.getColumn("PMPatchLocation", "PMLOCATIONID"));
        sq.addSelectColumn(Column.getColumn("PMPatchLocation", "PATCHID"));
        Criteria crit = new Criteria(Column.getColumn("PMPatchLocation", "PATCHID"), patchId, QueryConstants.EQUAL);
        crit = crit.and(new Criteria(Column.getColumn("PMPatchLocation", "LANGUAGEID"), Integer.valueOf(0), QueryConstants.EQUAL));
        sq.setCriteria(crit);
        dataObject = SyMUtil.getPersistence().get(sq);

        return (dataObject == null || dataObject.isEmpty()) == false;
    }

    /**
     * Collects three kinds of patch ids stored after downloadStartedTime: main patches themselves,
     * the patches that depend on a newly stored patch, and the patches whose dependency files were
     * stored. Duplicates are not removed.
     */
    private ArrayList newlyDownloadedPatches() {
        if (!patchesToDownload.isEmpty()) {

            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("PatchStoreLocation"));
            // Links each stored patch to the PatchDependencies rows in which it is the dependency,
            // so the owning patch can be reported.
            Criteria criToJoinPD = new Criteria(Column.getColumn("PatchDependencies", "DEPENDENCYPATCHID"), Column.getColumn("PatchStoreLocation", "PATCHID"), QueryConstants.EQUAL);
            Join joinPSLToPD = new Join("PatchStoreLocation", "PatchDependencies", criToJoinPD, Join.LEFT_JOIN);
            selectQuery.addJoin(joinPSLToPD);

            // Dependency files are matched on both patch and language of the store row.
            Criteria criteriaPSLtoPDF = new Criteria(Column.getColumn("PatchStoreLocation", "PATCHID"), Column.getColumn("PatchToDepFiles", "PATCHID"), QueryConstants.EQUAL);
            criteriaPSLtoPDF = criteriaPSLtoPDF.and(new Criteria(Column.getColumn("PatchStoreLocation", "LANGUAGEID"), Column.getColumn("PatchToDepFiles", "LANGUAGEID"), QueryConstants.EQUAL));
            Join joinPDF = new Join("PatchStoreLocation", "PatchToDepFiles", criteriaPSLtoPDF, Join.LEFT_JOIN);
            selectQuery.addJoin(joinPDF);

            Criteria criteriaPDFToFL = new Criteria(Column.getColumn("PatchToDepFiles", "FILE_ID"), Column.getColumn("FileStoreLocation", "FILE_ID"), QueryConstants.EQUAL);
            Criteria criteriaForFileDownSuccess = new Criteria(Column.getColumn("FileStoreLocation", "STATUS_ID"), Integer.valueOf(221), QueryConstants.EQUAL);

            Criteria criteriaForDownloadedTime = new Criteria(Column.getColumn("FileStoreLocation", "DOWNLOAD_TIME"), Long.valueOf(downloadStartedTime), QueryConstants.GREATER_THAN);
            // FileStoreLocation is joined only for files with status 221 downloaded after the
            // start time, so other files leave that side null.
            Join joinForFL = new Join("PatchToDepFiles", "FileStoreLocation", criteriaPDFToFL.and(criteriaForFileDownSuccess).and(criteriaForDownloadedTime), Join.LEFT_JOIN);

            selectQuery.addJoin(joinForFL);

            Criteria criteria = new Criteria(Column.getColumn("PatchStoreLocation", "PATCHID"), patchesToDownload.toArray(), QueryConstants.IN);
            // Only store rows with status 221 for this run's patches are read; the time filter is
            // applied later on the fetched data.
            criteria = criteria.and(new Criteria(Column.getColumn("PatchStoreLocation", "STATUS_ID"), Integer.valueOf(221), QueryConstants.EQUAL));

            selectQuery.addSelectColumn(Column.getColumn("PatchStoreLocation", "PATCHID"));
            selectQuery.addSelectColumn(Column.getColumn("PatchStoreLocation", "LANGUAGEID"));
            selectQuery.addSelectColumn(Column.getColumn("PatchStoreLocation", "DOWNLOAD_TIME"));

            selectQuery.addSelectColumn(Column.getColumn("PatchDependencies", "DEPENDENCYID"));
            selectQuery.addSelectColumn(Column.getColumn("PatchDependencies", "DEPENDENCYPATCHID"));
            selectQuery.addSelectColumn(Column.getColumn("PatchDependencies", "PATCHID"));

            selectQuery.addSelectColumn(Column.getColumn("PatchToDepFiles", "*"));
            selectQuery.addSelectColumn(Column.getColumn("FileStoreLocation", "FILE_ID"));

            selectQuery.setCriteria(criteria);
            try {
                LOGGER.log(Level.INFO, "Select Query For Newly Downloaded Patches or Files : " + RelationalAPI.getInstance().getSelectSQL(selectQuery));
                ArrayList patches = new ArrayList();
                DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
                LOGGER.log(Level.INFO, "DataObject :  {0}", dataObject);

                if (!dataObject.isEmpty()) {
                    Criteria patchDownloadCriteria = new Criteria(Column.getColumn("PatchStoreLocation", "DOWNLOAD_TIME"), Long.valueOf(downloadStartedTime), QueryConstants.GREATER_THAN);
                    // The download-time filter is applied in memory, yielding only rows stored
                    // after the run started.
                    DataObject pslDO = dataObject.getDataObject("PatchStoreLocation", patchDownloadCriteria);
                    LOGGER.log(Level.INFO, "NewlyDownloaded Main Patch Criteria : {0} and DataObject : {1}", new Object[]{patchDownloadCriteria, dataObject});
                    if (!pslDO.isEmpty()) {
                        Iterator pslNewlyDownloadedPatch = pslDO.getRows("PatchStoreLocation");
                        while (pslNewlyDownloadedPatch.hasNext()) {
                            Row row = (Row) pslNewlyDownloadedPatch.next();
                            patches.add(row.get("PATCHID"));
                        }
                    }
                    LOGGER.log(Level.INFO, "Newly Downloaded main PatchList  {0}", patches);

                    // Dependency rows present in the result come from the left join, and their
                    // PATCHID is the patch that depends on the stored one.
                    Criteria depPatchDownloaded = new Criteria(Column.getColumn("PatchDependencies", "PATCHID"), null, QueryConstants.NOT_EQUAL);
                    DataObject depPatchDO = dataObject.getDataObject("PatchDependencies", depPatchDownloaded);
                    LOGGER.log(Level.INFO, "NewlyDownloaded Dependency Actual  Patch Criteria : {0} and DataObject : {1}", new Object[]{depPatchDownloaded, depPatchDO});
                    if (!depPatchDO.isEmpty()) {
                        Iterator depPatches = depPatchDO.getRows("PatchDependencies");

                        while (depPatches.hasNext()) {
                            Row row = (Row) depPatches.next();
                            patches.add(row.get("PATCHID"));
                        }
                    }
                    LOGGER.log(Level.INFO, "NewlyDownloaded Dependency Actual Patch :  {0}", patches);
                    Criteria dependencyFile = new Criteria(Column.getColumn("FileStoreLocation", "FILE_ID"), null, QueryConstants.NOT_EQUAL);
                    DataObject fslDO = dataObject.getDataObject("FileStoreLocation", dependencyFile);
                    LOGGER.log(Level.INFO, "NewlyDownloaded DepFile Patch Criteria : {0} and DataObject : {1}", new Object[]{dependencyFile, fslDO});
                    if (!fslDO.isEmpty()) {
                        // For each file row present in the result, the patches linked to that file
                        // id through PatchToDepFiles are added.
                        Iterator fslIterator = dataObject.getRows("FileStoreLocation");
                        while (fslIterator.hasNext()) {
                            Row row = (Row) fslIterator.next();
                            Criteria filterByFileId = new Criteria(Column.getColumn("PatchToDepFiles", "FILE_ID"), row.get("FILE_ID"), QueryConstants.EQUAL);
                            DataObject depFilePatch = dataObject.getDataObject("PatchToDepFiles", filterByFileId);
                            LOGGER.log(Level.INFO, "NewlyDownloaded Dep File Patch Criteria : {0} and DataObject : {1}", new Object[]{filterByFileId, depFilePatch});
                            if (!depFilePatch.isEmpty()) {
                                Iterator depFilePatches = depFilePatch.getRows("PatchToDepFiles");
                                while (depFilePatches.hasNext()) {
                                    Row depFilePat = (Row) depFilePatches.next();
                                    patches.add(depFilePat.get("PATCHID"));
                                }
                            }
                        }
                    }
                }

                LOGGER.log(Level.INFO, "newlyDownloadedPatches Newly Downloaded patches are : {0} ", patches);
                return patches;
            } catch (Exception e) {
                LOGGER.log(Level.INFO, "Exception in newlyDownloadedPatches() ", e);
            }
        }
        // When the list is empty or the query throws, the full request list is returned, so XML
        // regeneration still covers every requested patch.
        return patchesToDownload;
    }

    /**
     * Returns FILE_ID values of dependency files for the given patches whose store status is 223
     * or 246. Errors are logged and give an empty list.
     */
    public ArrayList getFailedFilesFromPathces(ArrayList patches) {

        ArrayList files = new ArrayList();
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("PatchToDepFiles"));
            Criteria criteria = new Criteria(Column.getColumn("PatchToDepFiles", "PATCHID"), patches.toArray(), QueryConstants.IN);
            selectQuery.addSelectColumn(Column.getColumn("PatchToDepFiles", "PATCHID"));
            selectQuery.addSelectColumn(Column.getColumn("PatchToDepFiles", "LANGUAGEID"));
            selectQuery.addSelectColumn(Column.getColumn("PatchToDepFiles", "FILE_ID"));

            selectQuery.addJoin(new Join("PatchToDepFiles", "FileStoreLocation", new String[]{"FILE_ID"}, new String[]{"FILE_ID"}, Join.INNER_JOIN));
            criteria = criteria.and(new Criteria(Column.getColumn("FileStoreLocation", "STATUS_ID"), new Integer[]{
                Integer.valueOf(223), Integer.valueOf(246)}, QueryConstants.IN));
            selectQuery.addSelectColumn(Column.getColumn("FileStoreLocation", "FILE_ID"));
            selectQuery.setCriteria(criteria);
            DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
            LOGGER.log(Level.INFO, "Query for download failed files", RelationalAPI.getInstance().getSelectSQL(selectQuery));
            if (!dataObject.isEmpty()) {
                Iterator iterator = dataObject.getRows("PatchToDepFiles");
                while (iterator.hasNext()) {
                    Row row = (Row) iterator.next();
                    // The FILE_ID is unboxed as a long primitive, so the stored value must be a
                    // Long.
                    long fileId = (long) row.get("FILE_ID");
                    files.add(fileId);
                }

            }
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "Exception Occured ", ex);
            LOGGER.log(Level.WARNING, "Exception in querying download failed files by its  related patch ids", ex);
        }
        return files;
    }

    /**
     * Returns one map per store row with keys "patchId" and "languageId". The status filter is
     * applied unless isBinaryUpdated is the string "true".
     */
    public ArrayList getDownloadPatchesByStatus(ArrayList patches, Integer[] statusConstant, String isBinaryUpdated) throws DataAccessException {

        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("PatchStoreLocation"));
        selectQuery.addSelectColumn(Column.getColumn("PatchStoreLocation", "PATCHID"));
        selectQuery.addSelectColumn(Column.getColumn("PatchStoreLocation", "LANGUAGEID"));
        Criteria selectCriteria = new Criteria(Column.getColumn("PatchStoreLocation", "PATCHID"), patches.toArray(), QueryConstants.IN);
        if (! "true".equals(isBinaryUpdated)) {
            selectCriteria = selectCriteria.and(new Criteria(Column.getColumn("PatchStoreLocation", "STATUS_ID"), statusConstant, QueryConstants.IN));
        }
        selectQuery.setCriteria(selectCriteria);

        DataObject dataObj = SyMUtil.getPersistence().get(selectQuery);
        ArrayList patchList = new ArrayList();
        if (!dataObj.isEmpty()) {
            Iterator itr = dataObj.getRows("PatchStoreLocation");
            while (itr.hasNext()) {

                Row row = (Row) itr.next();
                long patchId = (long) row.get("PATCHID");
                // Each row's language is unboxed with an int cast, so LANGUAGEID must come back as
                // an Integer.
                int languageId = (int) row.get("LANGUAGEID");
                HashMap patchStore = new HashMap();
                patchStore.put("patchId", patchId);
                patchStore.put("languageId", languageId);
                patchList.add(patchStore);
            }
        }

        return patchList;
    }

    /**
     * Reads SIZE from the first PMPatchLocation row of the patch, whichever language it belongs
     * to. It returns 0 when no row exists or the query fails.
     */
    public long getPatchSize(Long patchId) {
        Long lSize = 0L;
        try {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("PMPatchLocation"));
            Criteria criteria = new Criteria(Column.getColumn("PMPatchLocation", "PATCHID"), patchId, QueryConstants.EQUAL);
            sq.setCriteria(criteria);
            Column col1 = Column.getColumn("PMPatchLocation", "PATCHID");
            Column col2 = Column.getColumn("PMPatchLocation", "PMLOCATIONID");
            Column col3 = Column.getColumn("PMPatchLocation", "SIZE");
            sq.addSelectColumn(col1);
            sq.addSelectColumn(col2);
            sq.addSelectColumn(col3);
            DataObject dataObject = SyMUtil.getPersistence().get(sq);
            if (dataObject != null && !dataObject.isEmpty()) {
                Row row = dataObject.getFirstRow("PMPatchLocation");
                lSize = (Long) row.get("SIZE");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return lSize;
    }

    /**
     * Returns null when the lookup fails, so the client messages then omit the description.
     */
    public String getPatchDescription(Long patchId) {
        try {
            return (String) DBUtil.getValueFromDB("PatchDetails", "PATCHID", patchId, "DESCRIPTION");
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception when getting patch description - " + patchId, ex);
        }
        return null;
    }

    /**
     * Returns distinct OS language ids of computers whose AffectedPatchStatus for any of the given
     * patches is 202. Language 0 is excluded, and errors give a partial or empty list.
     */
    public ArrayList getMissingComputerLangsForPatch(ArrayList patchlist) {
        ArrayList<Integer> langList = new ArrayList<>();
        Connection conn = null;
        DataSet ds = null;
        try {
            SelectQuery selectQuery = new SelectQueryImpl(new Table("PatchMgmtOSInfo"));
            Join join = new Join("PatchMgmtOSInfo", "AffectedPatchStatus", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN);
            selectQuery.addJoin(join);
            Column col = Column.getColumn("PatchMgmtOSInfo", "LANGUAGEID");
            selectQuery.addSelectColumn(col);
            Column critcol1 = Column.getColumn("AffectedPatchStatus", "PATCH_ID");
            Column critcol2 = Column.getColumn("AffectedPatchStatus", "STATUS_ID");
            Criteria cri1 = new Criteria(critcol1, patchlist.toArray(), QueryConstants.IN);
            Criteria cri2 = new Criteria(critcol2, Integer.valueOf(202), QueryConstants.EQUAL);
            Criteria cri = cri1.and(cri2);
            selectQuery.setCriteria(cri);
            selectQuery.setDistinct(true);
            RelationalAPI relapi = RelationalAPI.getInstance();
            conn = relapi.getConnection();
            ds = relapi.executeQuery(selectQuery, conn);
            while (ds.next()) {
                Integer osLangId = (Integer) ds.getValue(1);
                // Language 0 is dropped, so the result never contains the language-0 id.
                if (osLangId != 0) {
                    langList.add(osLangId);
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Exception occured while finding the list of languages for the missing computers", ex);
        } finally {
            try {
                if (ds != null) {
                    ds.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return langList;
    }

    /**
     * Returns the LANGUAGEID of every PMPatchLocation row for the given patches, duplicates
     * included, which is harmless because the caller only uses it with retainAll.
     */
    public ArrayList getLinkAvailableLangsForPatch(ArrayList patchList) {

        ArrayList langList = new ArrayList();
        try {

            SelectQuery query = new SelectQueryImpl(new Table("PMPatchLocation"));

            query.addSelectColumn(Column.getColumn("PMPatchLocation", "PMLOCATIONID"));
            query.addSelectColumn(Column.getColumn("PMPatchLocation", "LANGUAGEID"));

            query.setCriteria(new Criteria(Column.getColumn("PMPatchLocation", "PATCHID"), patchList.toArray(), QueryConstants.IN));

            DataObject dobj = SyMUtil.getPersistence().get(query);
            if (!dobj.isEmpty()) {
                Iterator iter = dobj.getRows("PMPatchLocation");
                while (iter.hasNext()) {
                    Row row = (Row) iter.next();
                    langList.add((Integer) row.get("LANGUAGEID"));
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return langList;
    }
}
