/*
 * Decides whether patch binaries, dependency files and Linux packages must be fetched or can be
 * reused from the local store, and records the store, status and checksum rows that go with each
 * outcome. Download windows read from DownloadWindowDetails feed hasFullDownloadWindow and
 * identifyDownloadScheduleTime. Their start and end times decide whether downloads start at once
 * or through a one-time scheduler entry. checkIfPatchDownloadRequired calls
 * isPatchDownloadRequired and, when no download is needed, handlePatchAlreadyDownloaded, which
 * marks the patch available and notifies the task listener. Shared state lives in the status
 * tables, the org cache (full-window flag, copy-paste restriction) and a DOWNLOADING_PATCHES cache
 * map. createDownloadDataZip is serialized on one static lock and packs the metadata folders with
 * 7za or zip.
 */
package com.adventnet.sym.server.patch.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.crawler.DBCrawlerSyncUtil;
import com.adventnet.sym.server.crawler.DBSyncHandler;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.adventnet.sym.server.fileaccess.ApiFactory;
import com.adventnet.sym.server.patch.epm.EPMCriteriaProvider;
import com.adventnet.sym.server.patch.epm.EPMDataProvider;
import com.adventnet.sym.server.patch.epm.EPMPatchUtil;
import com.adventnet.sym.server.patch.epm.ScanXmlGenerator;
import com.adventnet.sym.server.util.DCEventLogUtil;
import com.adventnet.sym.server.util.TaskUtil;
import com.adventnet.sym.webclient.common.FileUploadUtil;
import com.me.devicemanagement.framework.server.cache.CacheAccess;
import com.me.devicemanagement.framework.server.downloadmgr.DownloadManager;
import com.me.devicemanagement.framework.server.downloadmgr.DownloadStatus;
import com.me.devicemanagement.framework.server.downloadmgr.SSLValidationType;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.scheduler.SchedulerConstants;
import com.me.devicemanagement.framework.server.scheduler.SchedulerInfo;
import com.me.devicemanagement.framework.server.scheduler.SchedulerUtil;
import com.me.devicemanagement.framework.server.util.ChecksumProvider;
import com.me.devicemanagement.framework.server.util.DateTimeUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.uems.patch_mgmt.cleanup_settings.onpremise.cleanup.CleanupUtil;
import com.me.uems.patch_mgmt.cleanup_settings.util.PatchStoreCleanupXmlGenerator;
import com.me.uems.patch_mgmt.common.factory.PatchAPIFactoryProvider;
import com.me.uems.patch_mgmt.patch_database_settings.util.PatchDBHandler;
import com.me.uems.patch_mgmt.suse_settings.onpremise.util.SuseSettingsUtil;
import com.me.uems.patch_mgmt.task.PatchGeneralTaskExecutor;
import com.me.uems.patch_mgmt.task.PatchTaskExecutor;
import com.me.uems.patch_mgmt.task.onpremise.PatchDownloadTaskListener;
import com.me.uems.patch_mgmt.upload.util.PatchUploadUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * Each instance reads the store directory once when it is built; all other state lives in the
 * database, the caches and the static lock, so callers create instances freely with new
 * DownloadUtil().
 */
public class DownloadUtil {
    /**
     * Static loggers shared by every instance: this one takes the detailed download trace, and
     * actionLogger below records user-visible actions such as the direct-download toggle and the
     * 7z-to-zip fallback.
     */
    private static Logger logger = Logger.getLogger("PatchManagementLogger");
    private static Logger actionLogger = Logger.getLogger("PatchActionLogger");
    private final EPMPatchUtil epmPatchUtil = EPMPatchUtil.getInstance();

    /**
     * Read once per instance from the server parameters. isPatchDownloadRequired, the Linux
     * dependency helpers and replacePlaceholder read storedir again on every call, so a changed
     * parameter reaches those paths but not this field or the methods that use it.
     */
    private final String LOCAL_STORE_DIR = SyMUtil.getSyMParameter("storedir");

    /**
     * Prefix of the web path stored for each binary; a store file named 105-kb1.msu gets the web
     * path /store/105-kb1.msu in the store tables and the checksum map.
     */
    private static final String WEB_STORE_PATH = "/store";
    /**
     * Status names paired with status IDs 221 and 223 when a patch row is written through
     * storePathToDB.
     */
    private static final String STATUS_AVAILABLE = "AVAILABLE";
    private static final String STATUS_DLOAD_FAILED = "DLOAD_FAILED";
    /**
     * Monitor for createDownloadDataZip. new Integer always creates a distinct object, so no other
     * code that boxes the value 1 can share or contend on this lock by accident.
     */
    private static final Integer SUMMARY_GEN_LOCK = new Integer(1);
    private String[] patchTableColumns = {"PATCHID"};

    /**
     * Collects the distinct package IDs linked to non-superseded patches whose
     * PackageDownloadStatus is anything but 222, the status isPackageAlreadyDownloaded treats as
     * downloaded. Query errors are logged at INFO and an empty or partial list is returned instead
     * of the declared exception.
     */
    public ArrayList<Long> getNotDownloadedDependencyPackages() throws Exception {
        ArrayList<Long> packagesList = new ArrayList<Long>();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("PackageDownloadStatus"));
            // The joins walk status, package, patch-to-package link and patch in that order, so a
            // package with no PackageDownloadStatus row or no linked patch is never returned.
            query.addJoin(new Join("PackageDownloadStatus", "PackageInfo", new String[]{"PACKAGE_ID"}, new String[]{"PACKAGE_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("PackageInfo", "PatchToPackageRel", new String[]{"PACKAGE_ID"}, new String[]{"PACKAGE_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("PatchToPackageRel", "Patch", new String[]{"PATCH_ID"}, new String[]{"PATCHID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn("PackageInfo", "PACKAGE_ID"));
            Criteria criteria = new Criteria(Column.getColumn("Patch", "ISSUPERCEDED"), 0, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("PackageDownloadStatus", "STATUS_ID"), 222, QueryConstants.NOT_EQUAL));
            query.setCriteria(criteria);
            // A package linked to several patches would otherwise be listed once per patch.
            query.setDistinct(true);
            DataObject dataObject = DataAccess.get(query);
            if (!dataObject.isEmpty()) {
                Iterator itr = dataObject.getRows("PackageInfo");
                while (itr.hasNext()) {
                    Row r = (Row) itr.next();
                    Long packageID = (Long) r.get("PACKAGE_ID");
                    packagesList.add(packageID);
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception Occured ", e);
        }
        return packagesList;
    }

    /**
     * Groups the given package IDs by OS flavor name, e.g. packages 7 and 9 on flavor "ubuntu" and
     * 12 on "debian" give {ubuntu=[7, 9], debian=[12]}. Errors are logged and whatever has been
     * grouped so far is returned.
     */
    public HashMap<String, ArrayList> getPackagesWithFlavor(List packageIDs) {
        HashMap<String, ArrayList> hash = new HashMap<String, ArrayList>();
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("PackageInfo"));
            selectQuery.addJoin(new Join("PackageInfo", "OSFlavor", new String[]{"FLAVOR_ID"}, new String[]{"OSFLAVOR_ID"}, Join.INNER_JOIN));
            selectQuery.addSelectColumn(Column.getColumn("PackageInfo", "PACKAGE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("PackageInfo", "FLAVOR_ID"));
            selectQuery.addSelectColumn(Column.getColumn("OSFlavor", "OSFLAVOR_ID"));
            selectQuery.addSelectColumn(Column.getColumn("OSFlavor", "NAME"));
            // Builds an IN criterion from every element of packageIDs; packages without a matching
            // OSFlavor row drop out through the inner join.
            selectQuery.setCriteria(new Criteria(Column.getColumn("PackageInfo", "PACKAGE_ID"), packageIDs.toArray(), QueryConstants.IN));
            DataObject datObject = SyMUtil.getPersistence().get(selectQuery);
            if (!datObject.isEmpty()) {
                Iterator itr = datObject.getRows("PackageInfo");
                while (itr.hasNext()) {
                    Row r = (Row) itr.next();
                    Long packageId = (Long) r.get("PACKAGE_ID");
                    Integer flavorId = (Integer) r.get("FLAVOR_ID");
                    String flavorName = "";
                    // If the result holds no OSFlavor rows, the package is filed under the
                    // empty-string key.
                    if (datObject.containsTable("OSFlavor")) {
                        Criteria crit = new Criteria(Column.getColumn("OSFlavor", "OSFLAVOR_ID"), flavorId, QueryConstants.EQUAL);
                        Row r1 = datObject.getRow("OSFlavor", crit);
                        flavorName = (String) r1.get("NAME");
                    }
                    // A new list is allocated on every row but only stored when the flavor is seen
                    // for the first time; later packages of that flavor are appended to the stored
                    // list.
                    boolean isKeyPresent = hash.containsKey(flavorName);
                    ArrayList<Long> arrayLi = new ArrayList<Long>();
                    if (isKeyPresent) {
                        hash.get(flavorName).add(packageId);
                    } else {
                        arrayLi.add(packageId);
                        hash.put(flavorName, arrayLi);
                    }

                }

            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception Occured ", e);
        }
        return hash;
    }

    /**
     * Two paths. Without a full download window (and with neither proxy type 3 nor direct
     * download), downloads wait for a one-time schedule at the next window start. With a full
     * window the schedule is removed and everything pending is queued at once: patches, their
     * dependencies, patches with undownloaded dependency files and Linux dependency packages. When
     * there is no full window but proxy type 3 or direct download is active, nothing is done.
     */
    public void scheduleDownloadWindow() {
        try {
            if (!hasFullDownloadWindow()) {
                if (DownloadManager.proxyType != 3 && !PatchUtil.getInstance().isDSDirectDownloadEnabled()) {
                    // Initiate Download Window
                    createPatchDownloadTaskBasedOnWindow(true);
                }
            } else {
                // Download Missing Patches when there is a full download window
                // hence no need for scheduling a download
                deleteDownloadWindowSchedule();
                // Gathers patch IDs whose PatchStoreLocation status is 246.
                ArrayList<Long> patchList = new ArrayList<Long>();
                SelectQuery query = new SelectQueryImpl(Table.getTable("PatchStoreLocation"));
                query.addJoin(new Join("PatchStoreLocation", "Patch", new String[]{"PATCHID"}, new String[]{"PATCHID"}, Join.INNER_JOIN));
                Criteria crit = new Criteria(Column.getColumn("PatchStoreLocation", "STATUS_ID"), 246, QueryConstants.EQUAL);
                if (PatchDBHandler.isSupersededPatchesExtensionSupported()) {
                    Join patchDetailsJoin = new Join("Patch", "PatchDetails", new String[]{"PATCHID"}, new String[]{"PATCHID"}, Join.INNER_JOIN);
                    Join pmPatchTypeJoin = new Join("Patch", "PMPatchType", new String[]{"PATCHID"}, new String[]{"PATCHID"}, Join.INNER_JOIN);
                    query.addJoin(patchDetailsJoin);
                    query.addJoin(pmPatchTypeJoin);
                    // When the superseded-patch extension is supported, crit is replaced by the
                    // extension criterion rather than combined with it, so the 246 status filter
                    // applies only on the else branch.
                    crit = PatchDBHandler.getSupersededPatchExtensionSupportCri();
                } else {
                    crit = crit.and(new Criteria(Column.getColumn("Patch", "ISSUPERCEDED"), 0, QueryConstants.EQUAL));
                }
                query.setCriteria(crit);
                query.addSelectColumn(Column.getColumn("Patch", "PATCHID"));
                DataObject dataObject = SyMUtil.getPersistence().get(query);
                if (!dataObject.isEmpty()) {
                    Iterator itr = dataObject.getRows("Patch");
                    while (itr.hasNext()) {
                        Row r = (Row) itr.next();
                        Long patchId = (Long) r.get("PATCHID");
                        patchList.add(patchId);
                    }
                }
                // The final list is an untyped ArrayList and may hold the same patch ID several
                // times, once from each source.
                ArrayList patchesArrayFinal = new ArrayList();
                patchesArrayFinal.addAll(patchList);
                // Adds the DEPENDENCYPATCHID values of the deploy dependencies of the collected
                // patches.
                DataObject depPatchDO = new PatchConfigUtil().getDependenciesPatchDO(patchList);
                if (!depPatchDO.isEmpty()) {
                    ArrayList dependentList = EPMPatchUtil.getInstance().getColumnValuesAsList(depPatchDO, "PatchDeployDependency", "DEPENDENCYPATCHID");
                    patchesArrayFinal.addAll(dependentList);

                }
                patchesArrayFinal.addAll(getPatchesForNotDownloadedDependencyFiles());

                Properties prop = new Properties();
                prop.put("operationType", new Integer(3)); /* 3 for Patch Download Operation */
                prop.put("downloadAgain", "false");
                prop.put("patches", patchesArrayFinal);

                // Tasks queued from here run under the system user name, because no logged-in user
                // is involved.
                String userName = "DC-SYSTEM-USER"; /* System user */
                prop.put("userName", userName);
                // The patch download task is only started when at least one patch ID was
                // collected.
                if (patchesArrayFinal.size() > 0) {
                    PatchGeneralTaskExecutor taskExec = new PatchGeneralTaskExecutor(); /* Patch Download Task Handler */
                    taskExec.executeAsync(prop);
                }
                // Second list: Linux dependency packages of non-superseded patches whose
                // PackageDownloadStatus is 246.
                ArrayList dependencyList = new ArrayList<Long>();
                query = new SelectQueryImpl(Table.getTable("PackageDownloadStatus"));
                query.addJoin(new Join("PackageDownloadStatus", "PackageInfo", new String[]{"PACKAGE_ID"}, new String[]{"PACKAGE_ID"}, Join.INNER_JOIN));
                query.addJoin(new Join("PackageInfo", "PatchToPackageRel", new String[]{"PACKAGE_ID"}, new String[]{"PACKAGE_ID"}, Join.INNER_JOIN));
                query.addJoin(new Join("PatchToPackageRel", "Patch", new String[]{"PATCH_ID"}, new String[]{"PATCHID"}, Join.INNER_JOIN));
                query.addSelectColumn(Column.getColumn("PackageInfo", "PACKAGE_ID"));
                Criteria criteria = new Criteria(Column.getColumn("Patch", "ISSUPERCEDED"), 0, QueryConstants.EQUAL);
                criteria = criteria.and(new Criteria(Column.getColumn("PackageDownloadStatus", "STATUS_ID"), 246, QueryConstants.EQUAL));
                query.setCriteria(criteria);
                query.setDistinct(true);
                dataObject = DataAccess.get(query);
                if (!dataObject.isEmpty()) {
                    Iterator itr = dataObject.getRows("PackageInfo");
                    while (itr.hasNext()) {
                        Row r = (Row) itr.next();
                        Long packageID = (Long) r.get("PACKAGE_ID");
                        dependencyList.add(packageID);
                    }

                }
                HashMap taskInfoMap = new HashMap();
                taskInfoMap.put("taskName", "DependencyDownloadTask");
                taskInfoMap.put("schedulerTime", System.currentTimeMillis());
                Properties userProps = new Properties();
                // Packages are handed over grouped by flavor name, as getPackagesWithFlavor builds
                // them.
                userProps.put("packagesList", this.getPackagesWithFlavor(dependencyList));
                // The dependency task is started asynchronously even when no package was found.
                ApiFactoryProvider.getSchedulerAPI().executeAsynchronously("com.me.uems.patch_mgmt.task.onpremise.DependencyDownloadTask", taskInfoMap, userProps);
            }

        } catch (Exception e) {
            // Only the exception message is logged, without the stack trace, and the failure is
            // not passed to the caller.
            logger.severe("Exception while scheduling download windows, " + e.getMessage());
        }
    }

    /**
     * Selects every column of every DownloadWindowDetails row, one row per configured window; the
     * null criteria means no filter.
     */
    public SelectQuery downloadWindowQuery() throws Exception {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DownloadWindowDetails"));
        selectQuery.addSelectColumn(Column.getColumn("DownloadWindowDetails", "*"));
        selectQuery.setCriteria(null);
        return selectQuery;
    }

    /**
     * Answers from the org cache when it holds a value. Otherwise it scans the windows and caches
     * the result, so later calls skip the database until the cache entry is cleared elsewhere.
     */
    private boolean hasFullDownloadWindow() throws Exception {
        Boolean isFullWindow = CacheAccess.getBooleanImpl().OrgCache.key("HAS_FULL_DOWNLOAD_WINDOW").get();
        if (isFullWindow == null) {
            ArrayList<Hashtable> windowDetails = getWindowProps();
            if (windowDetails != null) {
                ArrayList<Hashtable> windowList = windowDetails;
                for (int i = 0; i < windowList.size(); i++) {
                    Hashtable windowHash = windowList.get(i);
                    String windowDayofWeek = (String) windowHash.get("WINDOW_DAY_OF_WEEK");
                    String windowStartTime = (String) windowHash.get("WINDOW_START_TIME");
                    String windowEndTime = (String) windowHash.get("WINDOW_END_TIME");
                    // Normalizes the day list before comparing: "7,1,2,3,4,5,6" loses its commas
                    // and is sorted to "1234567", which matches, while "1,2,3,4,5" gives "12345"
                    // and does not.
                    windowDayofWeek = windowDayofWeek.replaceAll(",", "");
                    char[] tempArray = windowDayofWeek.toCharArray();
                    Arrays.sort(tempArray);
                    windowDayofWeek = new String(tempArray);
                    // A full window needs all seven days and exactly 00:00 to 23:59; 00:00 to
                    // 23:58 on every day is not full and leads to scheduled downloads.
                    if (windowDayofWeek.equals("1234567") && windowStartTime.equals("00:00")
                            && windowEndTime.equals("23:59")) {
                        isFullWindow = true;
                        break;
                    }
                }
            }
            // No matching window, or no windows at all, is cached as false, not left null.
            if (isFullWindow == null) {
                isFullWindow = false;
            }
            CacheAccess.getBooleanImpl().OrgCache.key("HAS_FULL_DOWNLOAD_WINDOW").set(isFullWindow);
        }
        return isFullWindow;
    }

    /**
     * Returns the window count only when more than one window is configured, otherwise 0: one
     * window gives 0, three give 3.
     */
    public int multiDownloadWindowConfiguredCount() throws Exception {
        int count = 0;
        SelectQuery selectQuery = downloadWindowQuery();
        int dbcount = new PatchConfigUtil().getCount(selectQuery);
        if (dbcount > 1) {
            count = dbcount;
        }
        return count;
    }

    /**
     * True only when direct download is off, the proxy type is not 3 and the windows do not cover
     * the whole week, i.e. when downloads must wait for a window.
     */
    public boolean isWindowConfigured() throws Exception {
        boolean isWindowConfigured = false;
        if (!PatchUtil.getInstance().isDSDirectDownloadEnabled()) {
            // The returned instance is discarded; the call runs before the static proxyType is
            // read.
            DownloadManager.getInstance();
            if (DownloadManager.proxyType != 3) {
                Boolean hasFullDownloadWindow = CacheAccess.getBooleanImpl().OrgCache.key("HAS_FULL_DOWNLOAD_WINDOW").get();
                if (hasFullDownloadWindow == null) {
                    hasFullDownloadWindow = this.hasFullDownloadWindow();
                }
                if (!hasFullDownloadWindow) {
                    isWindowConfigured = true;
                }
            }
        }
        return isWindowConfigured;
    }

    /**
     * Removes the one-time download window schedule if one exists and re-enables the
     * DependencyDownload scheduler if it was disabled.
     */
    public void deleteDownloadWindowSchedule() throws Exception {

        Long taskId = ApiFactoryProvider.getSchedulerAPI().getTaskIDForSchedule("patchDownloadSchedule");
        if (taskId != null) {
            SchedulerInfo.getInstance().removeScheduleForTask(taskId);
        }
        if (ApiFactoryProvider.getSchedulerAPI().isSchedulerDisabled("DependencyDownload")) {
            ApiFactoryProvider.getSchedulerAPI().setSchedulerState(com.me.devicemanagement.framework.server.scheduler.SchedulerConstants.ENABLE, "DependencyDownload");
        }
    }

    /**
     * Creates the window schedule only when downloads must wait for a window; with a full window,
     * proxy type 3 or direct download nothing is scheduled.
     */
    public void createDownloadWindowSchedule() throws Exception {
        if (DownloadManager.proxyType != 3 && !PatchUtil.getInstance().isDSDirectDownloadEnabled()) {
            boolean isWindowConfigured = isWindowConfigured();
            if (isWindowConfigured) {
                // Initiate Download Window
                this.createPatchDownloadTaskBasedOnWindow(true);
            }
        }
    }

    /**
     * Replaces any existing window schedule with a one-time schedule at the earliest moment a
     * configured window allows. considerCurTime lets a window that is already open count as
     * starting now. Any failure only prints a stack trace.
     */
    public void createPatchDownloadTaskBasedOnWindow(boolean considerCurTime) {
        try {
            if (!CustomerInfoUtil.isSAS() && !hasFullDownloadWindow()) {
                // Deleting any schedule for download window option

                this.deleteDownloadWindowSchedule();
                // Start and end times of each configured window
                ArrayList value = identifyDownloadScheduleTime(considerCurTime);
                ArrayList min = new ArrayList();
                for (int i = 0; i < value.size(); i++) {
                    String s = (String) value.get(i);
                    String[] arr = s.split("\t");

                    Long value1 = Long.valueOf(arr[0]);
                    Long value2 = Long.valueOf(arr[1]);
                    Date d = new Date();
                    Long current = d.getTime();
                    // Inside an open window the candidate is now plus two minutes: a window open
                    // from 10:00 to 12:00, checked at 10:30, yields 10:32 that day.
                    if (value1 <= current && current <= value2 && considerCurTime) {
                        current = current + 120000L;
                        min.add(current);
                    } else if (value1 >= current && current <= value2) {
                        min.add(value1);
                    }
                }
                // After the ascending sort the first element is the earliest candidate across all
                // windows.
                Collections.sort(min); // sort in ascending
                Long firstMinStartCal = (Long) min.get(0);
                HashMap schedulerProps = new HashMap();
                String workflowName = "PatchDownloadTask";
                String workEngineId = "PatchManagement";
                String schedulerName = "patchDownloadSchedule";
                String taskName = "patchDownloadScheduleTask";
                Long CustomerId = CustomerInfoUtil.getInstance().getCustomerId();
                Long userId = ApiFactoryProvider.getAuthUtilAccessAPI().getUserID();
                String userName = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName();
                // The chosen time is formatted as "MM/dd/yyyy HH:mm:ss" and split at the space,
                // e.g. "03/14/2024 10:32:00" becomes date "03/14/2024" and time "10:32:00" for the
                // scheduler properties.
                String date_time = DateTimeUtil.longdateToString(firstMinStartCal.longValue(), "MM/dd/yyyy HH:mm:ss");
                // Split the string using a space delimiter
                String[] result = date_time.split(" ");
                String scheduledDate = result[0];
                String scheduledTime = result[1];
                schedulerProps.put("workEngineId", workEngineId);
                schedulerProps.put("operationType", String.valueOf(3));
                schedulerProps.put("workflowName", workflowName);
                schedulerProps.put("schedulerName", schedulerName);
                schedulerProps.put("taskName", taskName);
                schedulerProps.put("className",
                        "com.me.uems.patch_mgmt.cleanup_settings.onpremise.download_window.task.DownloadWindowScheduleTask");
                schedulerProps.put("description", "scheduled to execute once");
                schedulerProps.put("customerID", CustomerId);
                schedulerProps.put("userID", userId);
                schedulerProps.put("owner", userName);
                // A one-time run of DownloadWindowScheduleTask; the next window is computed again
                // when this method is called afresh.
                schedulerProps.put("schType", "Once");
                schedulerProps.put("time", scheduledTime);
                schedulerProps.put("date", scheduledDate);
                Long taskId = ApiFactoryProvider.getSchedulerAPI().createScheduler(schedulerProps);
                logger.log(Level.INFO,
                        "Schedule is created for download window" + taskId + "\tSchedule StartTime" + firstMinStartCal);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * For each window, returns "start<TAB>end" in epoch milliseconds of its next or current
     * occurrence. Days are single digits in java.util.Calendar numbering (1 is Sunday, 7 is
     * Saturday), written as comma-separated text such as "2,4,6". An empty window table gives an
     * empty list.
     */
    public ArrayList identifyDownloadScheduleTime(boolean considerCurrTime) throws Exception {

        ArrayList<Hashtable> windowProps = getWindowProps();
        ArrayList<String> downloadDates = new ArrayList<String>();
        if (!windowProps.isEmpty() && windowProps.size() > 0) {
            for (int k = 0; k < windowProps.size(); k++) {
                ArrayList<Long> startMinTime = new ArrayList<Long>();
                ArrayList<Long> endMinTime = new ArrayList<Long>();
                Hashtable<String, String> details = windowProps.get(k);
                String windowDays = details.get("WINDOW_DAY_OF_WEEK");
                String windowStartTime = details.get("WINDOW_START_TIME");
                String windowEndTime = details.get("WINDOW_END_TIME");
                String[] startTimeSplit = windowStartTime.split(":");
                int startTimeHours = Integer.parseInt(startTimeSplit[0]);
                int startTimeMinutes = Integer.parseInt(startTimeSplit[1]);
                String[] endTimeSplit = windowEndTime.split(":");
                int endTimeHours = Integer.parseInt(endTimeSplit[0]);
                int endTimeMinutes = Integer.parseInt(endTimeSplit[1]);

                // Times become minutes since midnight, e.g. 22:00 is 1320 and 02:00 is 120, so a
                // start greater than the end marks a window that runs past midnight.
                int startTime = (startTimeHours * 60) + startTimeMinutes;
                int endTime = (endTimeHours * 60) + endTimeMinutes;
                // The step of 2 skips the comma after each digit: "2,4,6" reads the characters at
                // positions 0, 2 and 4.
                for (int i = 0; i < windowDays.length(); i += 2) {
                    // Creating the calendar instance
                    Calendar startcal = Calendar.getInstance();
                    Calendar endcal = Calendar.getInstance();
                    Calendar cal1 = Calendar.getInstance();
                    // Setting DAY_OF_WEEK moves both calendars to that weekday in the current
                    // week, which may lie in the past.
                    startcal.set(Calendar.DAY_OF_WEEK, Integer.parseInt(windowDays.charAt(i) + ""));
                    endcal.set(Calendar.DAY_OF_WEEK, Integer.parseInt(windowDays.charAt(i) + ""));
                    startcal.set(Calendar.HOUR_OF_DAY, startTimeHours);
                    startcal.set(Calendar.MINUTE, startTimeMinutes);
                    startcal.set(Calendar.MINUTE, startTimeMinutes);
                    startcal.set(Calendar.SECOND, 0);
                    endcal.set(Calendar.HOUR_OF_DAY, endTimeHours);
                    endcal.set(Calendar.MINUTE, endTimeMinutes);
                    endcal.set(Calendar.SECOND, 00);
                    // An overnight window ends on the following day: Monday 22:00 to 02:00 ends
                    // Tuesday 02:00.
                    if (startTime > endTime) {
                        endcal.add(Calendar.DAY_OF_MONTH, 1);
                    }
                    // The start is still ahead this week, so it is used as is.
                    if (cal1.getTime().getTime() < startcal.getTime().getTime()) {
                        startMinTime.add(startcal.getTime().getTime());
                    } else if (cal1.getTime().getTime() >= startcal.getTime().getTime()
                            && cal1.getTime().getTime() < endcal.getTime().getTime() && considerCurrTime) {
                        if (!considerCurrTime) {
                            cal1.set(Calendar.HOUR_OF_DAY, startTimeHours);
                            cal1.set(Calendar.MINUTE, startTimeMinutes);
                            cal1.set(Calendar.SECOND, 00);
                        }
                        if (startTime > endTime) {
                            cal1.add(Calendar.DAY_OF_MONTH, -1);
                        }
                        // Inside the window, and with considerCurrTime set, the candidate start is
                        // the current time; for an overnight window it is shifted back one day.
                        startMinTime.add(cal1.getTime().getTime());
                    } else {
                        // The occurrence this week has already passed, so start and end both move
                        // to the same weekday next week.
                        startcal.add(java.util.Calendar.DAY_OF_WEEK, 7);
                        endcal.add(java.util.Calendar.DAY_OF_WEEK, 7);
                        startMinTime.add(startcal.getTime().getTime());
                    }
                    endMinTime.add(endcal.getTime().getTime());
                }
                // Starts and ends are sorted separately, so the pair built below holds the
                // earliest start and the earliest end among the window's days, which need not
                // belong to the same day.
                Collections.sort(startMinTime); // sort in ascending
                Collections.sort(endMinTime); // sort in ascending
                long firstMin = startMinTime.get(0);
                long endMin = endMinTime.get(0);
                Date d = new Date();
                d.setTime(firstMin);
                Date d1 = new Date();
                d1.setTime(endMin);
                Calendar firstMinStartCal = Calendar.getInstance();
                Calendar firstMinEndCal = Calendar.getInstance();
                firstMinStartCal.setTime(d);
                firstMinEndCal.setTime(d1);
                // Emitted as the two millisecond values joined by a tab, the format both
                // createPatchDownloadTaskBasedOnWindow and initiateDownloadBasedonWindow split.
                downloadDates.add(firstMinStartCal.getTime().getTime() + "\t" + firstMinEndCal.getTime().getTime());
            }
        }
        return downloadDates;
    }

    /**
     * Copies each DownloadWindowDetails row into a Hashtable with the keys WINDOW_DAY_OF_WEEK,
     * WINDOW_START_TIME and WINDOW_END_TIME.
     */
    public ArrayList<Hashtable> getWindowProps() throws Exception {
        ArrayList<Hashtable> windowProps = new ArrayList<Hashtable>();

        try {
            SelectQuery query = downloadWindowQuery();
            DataObject dataObject = SyMUtil.getPersistence().get(query);
            if (!dataObject.isEmpty()) {
                Iterator itr = dataObject.getRows("DownloadWindowDetails");
                while (itr.hasNext()) {
                    Hashtable<String, String> details = new Hashtable<String, String>();
                    Row r = (Row) itr.next();
                    String WINDOW_DAY_OF_WEEK = (String) r.get("WINDOW_DAY_OF_WEEK");
                    String WINDOW_START_TIME = (String) r.get("WINDOW_START_TIME");
                    String WINDOW_END_TIME = (String) r.get("WINDOW_END_TIME");
                    details.put("WINDOW_DAY_OF_WEEK", WINDOW_DAY_OF_WEEK);
                    details.put("WINDOW_START_TIME", WINDOW_START_TIME);
                    details.put("WINDOW_END_TIME", WINDOW_END_TIME);
                    windowProps.add(details);
                }
            }
        } catch (Exception e) {
            // On a query error the list gathered so far is returned, often empty, which downstream
            // code treats as if no window were configured.
            e.printStackTrace();
        }
        return windowProps;
    }

    /*
     * This function is used to find out whether now is the right time to initiate a download as per the download window
     * set by the user
     */

    public boolean initiateDownloadBasedonWindow() throws Exception {
        // A full window always allows the download. Otherwise the download is allowed only when
        // the current time lies between some window's start and end; any exception yields false.
        boolean initiateDownload = false;
        try {
            boolean isFullWindow = hasFullDownloadWindow(); // check if full window
            if (isFullWindow) {
                return true;
            } else {
                // With true, a window that is currently open reports the current time as its
                // start, so the bounds check below matches inside the window.
                ArrayList value = identifyDownloadScheduleTime(true);
                for (int i = 0; i < value.size(); i++) {
                    String s = (String) value.get(i);
                    String[] arr = s.split("\t");
                    Long value1 = Long.valueOf(arr[0]);
                    Long value2 = Long.valueOf(arr[1]);
                    Date d = new Date();
                    Long current = d.getTime();
                    if (value1 <= current && current <= value2) {
                        initiateDownload = true;
                        break;
                    }
                }
            }
            return initiateDownload;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return initiateDownload;
    }

    /**
     * Creates a repeating schedule that runs DownloadMissingApprovedPatchTask every 30 minutes,
     * owned by the logged-in user. considerOnlyApproved is stored as the schedule input
     * CONSIDER_APPROVED_PATCHES ("true" or "false"), which the task reads. Nothing happens on a
     * SaaS setup, and failures only print a stack trace.
     */
    public void createDownloadApprovedMissingPatchesSchedule(
            Boolean considerOnlyApproved) {
        try {
            if (!CustomerInfoUtil.isSAS()) {
                // Scheduler

                Long userId = ApiFactoryProvider.getAuthUtilAccessAPI().getUserID();
                String userName = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName();
                HashMap schedulerProps = new HashMap();
                schedulerProps.put("workEngineId", "DesktopCentral");
                schedulerProps.put("operationType", String.valueOf(3));
                schedulerProps.put("workflowName", "downloadApprovedMissingPatchesScheduleTask");
                schedulerProps.put("schedulerName", "downloadApprovedMissingPatchesSchedule");
                schedulerProps.put("taskName", "downloadApprovedMissingPatchesTask");
                schedulerProps.put("className",
                        "com.me.uems.patch_mgmt.cleanup_settings.onpremise.download_window.task.DownloadMissingApprovedPatchTask");
                schedulerProps.put("description", "download approved missing patches in interval time");
                // The scheduler's Hourly type combined with timePeriod 30 and unit minutes gives a
                // 30-minute interval.
                schedulerProps.put("schType", "Hourly");
                schedulerProps.put("timePeriod", String.valueOf(30));
                schedulerProps.put("unitOfTime", "minutes");
                schedulerProps.put("customerID", CustomerInfoUtil.getInstance().getCustomerId());
                schedulerProps.put("owner", userName);
                schedulerProps.put("userID", userId);

                Long taskId = ApiFactoryProvider.getSchedulerAPI().createScheduler(schedulerProps);
                // The specific input can be attached only after creation, since it is keyed by the
                // scheduler class ID of the new task.
                if (taskId != null) {
                    Long scheduleClassID = ApiFactoryProvider.getSchedulerAPI().getSchedulerClassIDForTask(taskId);
                    ApiFactoryProvider.getSchedulerAPI().addOrUpdateScheduleSpecificInput(scheduleClassID,
                            "CONSIDER_APPROVED_PATCHES", String.valueOf(considerOnlyApproved));
                }
                logger.log(Level.INFO, "downloadApprovedMissingPatchesSchedule schedule has been created");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads NOTIFY_ENABLE from the first DownloadSettings row; false when the table is empty.
     */
    public boolean isFailureNotificationEnabled() throws Exception {
        Boolean notificationEnabled = false;
        SelectQuery query = new SelectQueryImpl(Table.getTable("DownloadSettings"));
        query.addSelectColumn(Column.getColumn("DownloadSettings", "*"));
        query.setCriteria(null);
        DataObject dataObject = DataAccess.get(query);
        if (!dataObject.isEmpty()) {
            notificationEnabled = (Boolean) dataObject.getFirstValue("DownloadSettings", "NOTIFY_ENABLE");
        }
        return notificationEnabled;
    }

    /**
     * Disables the approved-missing-patches schedule only if it exists and is currently enabled.
     */
    public void disableDownloadApprovedMissingPatchesSchedule() throws Exception {
        Long schedulerClassId = new SchedulerUtil().getSchedulerClassID("downloadApprovedMissingPatchesSchedule");
        if (schedulerClassId != null && ApiFactoryProvider.getSchedulerAPI().getSchedulerState(schedulerClassId)) {
            ApiFactoryProvider.getSchedulerAPI().setSchedulerState(com.me.devicemanagement.framework.server.scheduler.SchedulerConstants.DISABLE, "downloadApprovedMissingPatchesSchedule");
            logger.log(Level.INFO, "downloadApprovedMissingPatchesSchedule schedule has been disabled");
        }
    }

    /**
     * Disables the patch download failure alert schedule only if it exists and is enabled.
     */
    public void disableFailureNotificationSchedule() throws Exception {
        Long schedulerClassId = new SchedulerUtil().getSchedulerClassID("patchDownloadFailureAlert");
        if (schedulerClassId != null && ApiFactoryProvider.getSchedulerAPI().getSchedulerState(schedulerClassId)) {
            ApiFactoryProvider.getSchedulerAPI().setSchedulerState(com.me.devicemanagement.framework.server.scheduler.SchedulerConstants.DISABLE, "patchDownloadFailureAlert");
            logger.log(Level.INFO, "downloadApprovedMissingPatchesSchedule schedule has been disabled");
        }
    }

    /**
     * Re-enables the failure alert only when notifications are switched on in DownloadSettings and
     * the schedule exists but is disabled.
     */
    public void enableFailureNotificationSchedule() throws Exception {
        Boolean isNotificationEnabled = isFailureNotificationEnabled();
        if (isNotificationEnabled) {
            Long schedulerClassId = new SchedulerUtil().getSchedulerClassID("patchDownloadFailureAlert");
            if (schedulerClassId != null && !ApiFactoryProvider.getSchedulerAPI().getSchedulerState(schedulerClassId)) {
                ApiFactoryProvider.getSchedulerAPI().setSchedulerState(com.me.devicemanagement.framework.server.scheduler.SchedulerConstants.ENABLE, "patchDownloadFailureAlert");
                logger.log(Level.INFO, "downloadApprovedMissingPatchesSchedule schedule has been disabled");
            }
        }
    }

    /**
     * Runs when either download-all-missing or download-approved-missing is set. A schedule is
     * created on first use and otherwise enabled. In both cases the approved-only flag passed on
     * is the approved setting, so download-all alone stores CONSIDER_APPROVED_PATCHES as "false".
     */
    public void enableDownloadApprovedMissingPatchesSchedule() throws Exception {
        Boolean downloadApprovedMissing = PatchDownloadUtil.getInstance().getDownloadApprovedMissingPatchesValue();
        if (PatchDownloadUtil.getInstance().getDownloadAllMissingPatchesValue() || downloadApprovedMissing) {
            if (!ApiFactoryProvider.getSchedulerAPI().isScheduleCreated("downloadApprovedMissingPatchesSchedule")) {
                createDownloadApprovedMissingPatchesSchedule(downloadApprovedMissing);
            } else {
                enableDownloadApprovedMissingPatchesSchedule(downloadApprovedMissing);
            }
        }
    }

    /**
     * Refreshes CONSIDER_APPROVED_PATCHES on the existing schedule and then enables it if it is
     * disabled.
     */
    public void enableDownloadApprovedMissingPatchesSchedule(
            Boolean considerOnlyApproved) throws Exception {
        Long schedulerClassId = new SchedulerUtil().getSchedulerClassID("downloadApprovedMissingPatchesSchedule");
        ApiFactoryProvider.getSchedulerAPI().addOrUpdateScheduleSpecificInput(schedulerClassId,
                "CONSIDER_APPROVED_PATCHES", String.valueOf(considerOnlyApproved));
        if (schedulerClassId != null && !ApiFactoryProvider.getSchedulerAPI().getSchedulerState(schedulerClassId)) {
            ApiFactoryProvider.getSchedulerAPI().setSchedulerState(com.me.devicemanagement.framework.server.scheduler.SchedulerConstants.ENABLE,
                    "downloadApprovedMissingPatchesSchedule");
            logger.log(Level.INFO, "downloadApprovedMissingPatchesSchedule schedule has been enabled");
        }
    }

    /**
     * EMAIL_ADDR of the first DownloadSettings row, or null when the table is empty.
     */
    public String getAlertEmailAddress() throws Exception {
        String email = null;
        SelectQuery query = new SelectQueryImpl(Table.getTable("DownloadSettings"));
        query.addSelectColumn(Column.getColumn("DownloadSettings", "SETTINGS_ID"));
        query.addSelectColumn(Column.getColumn("DownloadSettings", "EMAIL_ADDR"));
        DataObject dataObject = DataAccess.get(query);
        if (!dataObject.isEmpty()) {
            email = (String) dataObject.getFirstValue("DownloadSettings", "EMAIL_ADDR");
        }
        return email;
    }

    /**
     * True when PatchStoreLocation holds a status-221 row for this patch and language.
     */
    public boolean isPatchAlreadyDownloaded(long patchId, int languageId) throws Exception {
        boolean isAlreadyDownloaded = false;
        // check whether patch is already downloaded
        Criteria crit = new Criteria(Column.getColumn("PatchStoreLocation", "PATCHID"), patchId, QueryConstants.EQUAL);
        crit = crit.and(Column.getColumn("PatchStoreLocation", "LANGUAGEID"), languageId, QueryConstants.EQUAL);
        crit = crit.and(Column.getColumn("PatchStoreLocation", "STATUS_ID"), 221, QueryConstants.EQUAL);

        DataObject dataObject = DataAccess.get("PatchStoreLocation", crit);
        if (!dataObject.isEmpty()) {
            isAlreadyDownloaded = true;
        }
        return isAlreadyDownloaded;
    }

    /**
     * Same test for dependency files: a status-221 row in FileStoreLocation for the file ID.
     */
    public boolean isFileAlreadyDownloaded(long fileId) throws Exception {
        boolean isAlreadyDownloaded = false;
        // check whether file is already downloaded
        Criteria crit = new Criteria(Column.getColumn("FileStoreLocation", "FILE_ID"), fileId, QueryConstants.EQUAL);
        crit = crit.and(Column.getColumn("FileStoreLocation", "STATUS_ID"), 221, QueryConstants.EQUAL);

        DataObject dataObject = DataAccess.get("FileStoreLocation", crit);
        if (!dataObject.isEmpty()) {
            isAlreadyDownloaded = true;
        }
        return isAlreadyDownloaded;
    }

    /**
     * Packages are tracked with different codes: here 222 in PackageDownloadStatus counts as
     * downloaded, not 221.
     */
    public boolean isPackageAlreadyDownloaded(long packageId) throws Exception {
        boolean isAlreadyDownloaded = false;
        // check whether package is already downloaded
        Criteria crit = new Criteria(Column.getColumn("PackageDownloadStatus", "PACKAGE_ID"), packageId,
                QueryConstants.EQUAL);
        crit = crit.and(Column.getColumn("PackageDownloadStatus", "STATUS_ID"), 222, QueryConstants.EQUAL);

        DataObject dataObject = DataAccess.get("PackageDownloadStatus", crit);
        if (!dataObject.isEmpty()) {
            isAlreadyDownloaded = true;
        }
        return isAlreadyDownloaded;
    }

    /**
     * Checks whether the patch binary has to be downloaded from the vendor server. When it doesn't, the file already
     * in the store is recorded as available and the listener is notified.
     *
     * @param patchId
     * @param languageId
     * @param listener
     * @param inputProps
     * @return true if the patch has to be downloaded
     * @throws Exception
     */
    public boolean checkIfPatchDownloadRequired(final Long patchId, final Integer languageId,
            PatchDownloadTaskListener listener, Properties inputProps) throws Exception {
        // The store file is named from the patch ID, a hyphen and the download name, e.g. patch
        // 105 with name kb1.msu becomes 105-kb1.msu in the store directory.
        // isPatchDownloadRequired rebuilds the same name, so the two must stay in step.
        String fileName = patchId + "-" + epmPatchUtil.getDownloadPatchName(patchId, languageId);
        String storeFilePath = LOCAL_STORE_DIR + File.separator + fileName;
        // Looked up once and passed to both the decision and the reuse handler, which switches to
        // the ZIP action file when it is true.
        boolean hasPatchActions = hasEntryInPMPatchActions(patchId);

        Long locationId = epmPatchUtil.getPatchLocationId(patchId, languageId);
        // Only the text "true" (any case) turns on re-download; a missing key defaults to false.
        boolean isDownloadAgainEnabled = Boolean.parseBoolean(inputProps.getProperty("downloadAgain", "false"));

        // Flag signifying the patch file is present in the store
        boolean isUploadedPatch = PatchUploadUtil.isUploadedPatch(patchId, languageId);
        boolean isPatchAvailableInStore = isPatchAvailableInStoreTable(patchId, languageId) || isUploadedPatch;

        // Calculate whether download is required
        boolean isDownloadRequired = isPatchDownloadRequired(patchId, languageId, locationId, hasPatchActions,
                isDownloadAgainEnabled, isPatchAvailableInStore, isUploadedPatch, inputProps);

        // Reuse path: size, checksum and checksum type are collected for the store row and
        // checksum map. The size is 0 when the file is absent, which can happen when the
        // server-download switch alone made the decision.
        if (!isDownloadRequired) {
            boolean fileExists = ApiFactory.getFileAccessAPI().isFileExists(storeFilePath);
            long fileSize = fileExists ? ApiFactory.getFileAccessAPI().getFileSize(storeFilePath) : 0L;
            HashMap<String, String> checksumDetails = this.epmPatchUtil
                    .getCheckSumAndTypeFromPMPatchLocationExtn(patchId, languageId);
            // A missing CHECKSUM_TYPE falls back to the default type from PatchUtil, and a missing
            // checksum becomes an empty string.
            String checkSumType = checksumDetails.getOrDefault("CHECKSUM_TYPE",
                    PatchUtil.getInstance().getDefaultCheckSumType());
            String checkSum = checksumDetails.getOrDefault("CHECKSUM", "");

            logger.log(Level.INFO, "patchId - {0} | languageId - {1} download not required !!",
                    new Object[] { String.valueOf(patchId), languageId });
            try {
                Properties props = new Properties();
                props.put("fileName", fileName);
                props.put("checkSumType", checkSumType == null ? "" : checkSumType);
                props.put("checkSum", checkSum);
                props.put("hasPatchActions", hasPatchActions);
                props.put("locationId", locationId);
                props.put("fileSize", fileSize);
                props.put("storeFilePath", storeFilePath);
                props.put("listener", listener);
                props.put("userName", inputProps.getProperty("userName", ""));
                // Optional keys are copied only when the caller set them, so the handler reads
                // null for absent user, task, customer and history IDs.
                if (inputProps.containsKey("userId")) {
                    props.put("userId", inputProps.get("userId"));
                }
                // The handler reads this isSWTab flag as "from software deployment" and then skips
                // the per-task event log entry.
                props.put("isSWTab", Boolean.parseBoolean(inputProps.getProperty("isSWTab", "false")));
                if (inputProps.containsKey("taskId")) {
                    props.put("taskId", inputProps.get("taskId"));
                }
                if (inputProps.containsKey("customerId")) {
                    props.put("customerId", inputProps.get("customerId"));
                }
                if (inputProps.containsKey("downloadHistoryId")) {
                    props.put("downloadHistoryId", inputProps.get("downloadHistoryId"));
                }
                props.put("isUploadedPatch", isUploadedPatch);
                props.put("isPatchAvailableInStore", isPatchAvailableInStore);
                // Failures while recording reuse are logged and swallowed, so the method still
                // returns false (no download) to the caller.
                handlePatchAlreadyDownloaded(patchId, languageId, props);
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Exception occurred in handlePatchDownloadedAlready", ex);
            }
        }

        return isDownloadRequired;
    }

    /**
     * Decides whether the patch file has to be downloaded, based on the download-again request, the file in the
     * store and its checksum.
     *
     * @param patchId
     * @param languageId
     * @param locationId
     * @param hasPatchActions
     * @param isDownloadAgainEnabled
     * @param isPatchAvailableInStore
     * @param isUploadedPatch
     * @param inputProps
     * @return true if the patch has to be downloaded
     * @throws Exception
     */
    private boolean isPatchDownloadRequired(Long patchId, Integer languageId, Long locationId,
            boolean hasPatchActions, boolean isDownloadAgainEnabled, boolean isPatchAvailableInStore,
            boolean isUploadedPatch, Properties inputProps) throws Exception {

        // storedir is read fresh here, unlike the LOCAL_STORE_DIR field used by
        // checkIfPatchDownloadRequired.
        String localStoreDir = SyMUtil.getSyMParameter("storedir");
        String fileName = patchId + "-" + epmPatchUtil.getDownloadPatchName(patchId, languageId);

        // The file name is checked before any path is built or touched, and a flagged name aborts
        // the whole decision with an exception.
        if (FileUploadUtil.hasVulnerabilityInFileName(fileName)) {
            logger.log(Level.WARNING, "Vulnerability in file name:{0},for the patch id:{1} and language id:{2}",
                    new Object[] { fileName, patchId, languageId });
            throw new Exception("Vulnerability in file name");
        }

        String storeFilePath = localStoreDir + File.separator + fileName;
        CleanupUtil.getInstance().isValidPatchStorePath();
        boolean fileExists = ApiFactory.getFileAccessAPI().isFileExists(storeFilePath);
        // A non-null how-to URL for the location marks a hand-uploaded patch. Such patches are not
        // deleted on download-again, and when their checksum is missing the file is kept rather
        // than renamed.
        boolean isUploadEnabledPatch = PatchUploadUtil.isHowToURLLinkedForPatch(locationId) != null;
        // Checked before download-again, so DisableServerDownload set to "true" (any case) wins
        // even over an explicit re-download request.
        String isServerDownloadDisabled = PatchUtil.getInstance().getPatchDBParameter("DisableServerDownload");

        // Short circuit for no download to be done in this server
        if ("true".equalsIgnoreCase(isServerDownloadDisabled)) {
            return false;
        }

        /*
         * Download again: delete the existing file and download it afresh
         */
        if (isDownloadAgainEnabled && !isUploadEnabledPatch && !PatchDBHandler.isSupportedSupersededPatch(patchId)) {
            if (fileExists) {
                deletePatch(fileName, storeFilePath);
                logger.log(Level.INFO, "Patch {0} : deleted and re-downloading", new Object[] { patchId });
            }
            if (inputProps != null) {
                // On proxy type 3, which this method treats as a closed network, the caller is
                // told status 224 through the patchDwnStatus key of inputProps.
                if (DownloadManager.proxyType == 3) {
                    inputProps.put("patchDwnStatus", 224);
                }
            }
            return true;
        }

        // An existing file reaches the checksum logic only when it is larger than zero bytes and
        // is recorded as available, or the network is closed, or copy-paste restriction is on. Any
        // other existing file falls through to return true without being validated or deleted.
        if (fileExists) {
            long fileSize = ApiFactory.getFileAccessAPI().getFileSize(storeFilePath);
            DownloadManager.getInstance();
            boolean isClosedNW = DownloadManager.proxyType == 3;
            boolean restrictPatchFromStore = restrictPatchFromStore();
            // Validation counts as required only when PMPatchLocationExtn holds ISVALREQUIRED 1
            // and the patch was not uploaded; isValidationRequiredForPatch yields 0 when no row is
            // found.
            boolean isValReq = isValidationRequiredForPatch(patchId, languageId) == 1 && !isUploadedPatch;

            if (fileSize > 0) {
                if (isPatchAvailableInStore || isClosedNW || restrictPatchFromStore) {
                    // File Already exist in this server so validating checksum value
                    HashMap<String, String> checksumDetails = isUploadedPatch
                            ? PatchUploadUtil.getCheckSumAndTypeFromUploadedPatchDetails(patchId, languageId)
                            : this.epmPatchUtil.getCheckSumAndTypeFromPMPatchLocationExtn(patchId, languageId);
                    String expectedChecksum = checksumDetails.getOrDefault("CHECKSUM", "");
                    String checkSumType = checksumDetails.getOrDefault("CHECKSUM_TYPE",
                            PatchUtil.getInstance().getDefaultCheckSumType());
                    // Checksums are checked unless the checksum-enabled parameter is exactly
                    // "false" (any case); an unset parameter keeps checking on.
                    boolean checksumEnabled = !"false".equalsIgnoreCase(SyMUtil.getSyMParameter("checksum-enabled"));
                    // Patch has any actions.. Action zip can't be validated other than uploaded patch
                    if (hasPatchActions) {
                        // We have to download only when ZIP doesn't exist in store
                        return !ifZipExists(patchId, languageId);
                    } else if (!checksumEnabled || !isValReq) {
                        // This check is used to avoid matching checksum values when not required
                        logger.log(Level.INFO,
                                "patchId - {0}, patchName: {1} already available in store and no validation",
                                new Object[] { patchId, fileName });
                        return false;
                    } else if (expectedChecksum.isEmpty() || checkSumType.isEmpty()) {
                        if (isUploadEnabledPatch || isClosedNW) {
                            return false;
                        }
                        /*
                         * Without a checksum the stored file can't be validated, so it is renamed and the patch is
                         * downloaded again.
                         */
                        String renamedFilePath = localStoreDir + File.separator + "Rename-" + fileName;
                        File storeFile = new File(storeFilePath);
                        File renamedFile = new File(renamedFilePath);
                        // The canonical path of the rename target must start with the server-home
                        // path from the file-access API, or an exception aborts the decision
                        // before anything is renamed.
                        if (renamedFile.getCanonicalPath().startsWith(
                                ApiFactoryProvider.getFileAccessAPI().getPathForServerHomeValidation()) == false) {

                            throw new Exception("Filepath is outside of the target dir: " + renamedFile);
                        }
                        if (storeFile.exists()) {
                            if (renamedFile.exists()) {
                                ApiFactoryProvider.getFileAccessAPI().deleteFile(renamedFilePath);
                            }
                            storeFile.renameTo(renamedFile);
                            logger.log(Level.INFO, "Renamed store file {0} to {1}",
                                    new Object[] { storeFilePath, renamedFile });
                        }
                    } else {
                        // checksum validation
                        boolean isChecksumValid = ChecksumProvider.getInstance().ValidateFileCheckSum(storeFilePath,
                                expectedChecksum, checkSumType);
                        // On a closed network the outcome is reported back to the caller: 221 for
                        // a matching checksum, 223 otherwise.
                        if (inputProps != null && isClosedNW) {
                            inputProps.put("patchDwnStatus", isChecksumValid ? 221 : 223);
                        }
                        if (isChecksumValid) {
                            logger.log(Level.INFO,
                                    "patchId - {0}, patchName: {1} already available in store and checksum is valid",
                                    new Object[] { patchId, fileName });
                            return false;
                        }
                        // A file with a wrong checksum is deleted here, and the method falls
                        // through to return true.
                        deletePatch(fileName, storeFilePath);
                        logger.log(Level.INFO,
                                "patchId - {0}, patchName: {1} already available in store but checksum is not valid",
                                new Object[] { patchId, fileName });
                    }
                }
            }
        } else if (inputProps != null) {
            // No file in the store at all: on a closed network the caller gets status 224 through
            // patchDwnStatus.
            if (DownloadManager.proxyType == 3) {
                inputProps.put("patchDwnStatus", 224);
            }
        }
        return true;
    }

    /**
     * Records a patch already present in the store as available, maps its checksum and notifies the listener.
     *
     * @param patchId
     * @param languageId
     * @param props
     */
    private void handlePatchAlreadyDownloaded(final Long patchId, final Integer languageId, Properties props) {

        // The listener may be absent; both notifications below are skipped then.
        PatchDownloadTaskListener taskListener = (PatchDownloadTaskListener) props.get("listener");

        if (taskListener != null) {
            // downloadStarted is sent before any work and downloadCompleted in the finally block,
            // so a listener always receives the pair, even when recording throws.
            taskListener.downloadStarted(patchId, languageId);
        }

        try {

            String fileName = props.getProperty("fileName");
            String checkSum = props.getProperty("checkSum");
            String checkSumType = props.getProperty("checkSumType");
            // hasPatchActions, locationId, fileSize and isPatchAvailableInStore are required keys.
            // checkIfPatchDownloadRequired always sets them; a missing boolean would fail on
            // unboxing here.
            boolean hasPatchActions = (boolean) props.get("hasPatchActions");
            Long locationId = (Long) props.get("locationId");

            boolean isFromSwDep = (boolean) props.getOrDefault("isSWTab", false);
            Long taskId = (Long) props.get("taskId");
            Long customerId = (Long) props.get("customerId");
            Long downloadHistoryId = (Long) props.get("downloadHistoryId");
            Long fileSize = (Long) props.get("fileSize");
            String storeFilePath = props.getProperty("storeFilePath");
            // Any deleted-patches entry for this file name is cleared first, since the binary is
            // present in the store again.
            Criteria cri = EPMCriteriaProvider.getInstance().getDeletedPatchesCleanupCri(fileName);
            EPMPatchUtil.getInstance().deletedPatchesTableCleanup(cri);
            String webPathUrl = WEB_STORE_PATH + "/" + fileName;
            Long userId = (Long) props.get("userId");
            String userName = props.getProperty("userName");

            // Overriding userName if userId value isn't available
            if (userId == null && userName != null && !userName.isEmpty()) {
                try {
                    userId = DCCoreUserHandler.getUserID(userName);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            // For patches with a ZIP action the store row describes the action file instead. Keys
            // missing from the action properties (no ZIP action row) keep the values read above.
            if (hasPatchActions) {

                // Get Action File Details
                Properties patchActionProps = this.getPatchActionProps(patchId, languageId);
                fileSize = (Long) patchActionProps.getOrDefault("fileSize", fileSize);
                storeFilePath = patchActionProps.getProperty("storeFilePath", storeFilePath);
                webPathUrl = patchActionProps.getProperty("webPathUrl", webPathUrl);
            }
            // The in-progress cache entry is cleared before the store row is written as AVAILABLE
            // with status 221.
            removePatchDownloadInprogress(patchId);
            epmPatchUtil.storePathToDB(patchId, languageId, fileSize, webPathUrl, storeFilePath, STATUS_AVAILABLE,
                    221, true, "desktopcentral.server.patchmgmt.patch_already_available",
                    null, 0, isFromSwDep, userId, customerId);
            // Event 107 is logged against the task only when the request did not come from the
            // software tab.
            if (!isFromSwDep) {
                DCEventLogUtil.getInstance().addEventToPatch(taskId, patchId, 107,
                        "desktopcentral.server.patch.patch_already_available", patchId, customerId);
            }
            try {
                // The checksum map is kept only for plain binaries, not action ZIPs. A
                // BinaryChecksumException rewrites the store row as DLOAD_FAILED 223 with error
                // code 5007.
                if (!hasPatchActions) {
                    new BinaryChecksumUtil().addOrUpdateBinaryCheckSumMapTable("CSToPatch", "PMLOCATIONID", locationId,
                            webPathUrl, storeFilePath, fileSize, checkSumType, checkSum);
                }
            } catch (BinaryChecksumException e) {
                epmPatchUtil.storePathToDB(patchId, languageId, fileSize, webPathUrl, storeFilePath, STATUS_DLOAD_FAILED,
                        223, true, e.getMessage(), null, 5007, isFromSwDep, userId,
                        customerId);

            }
            boolean isPatchAvailableInStore = (boolean) props.get("isPatchAvailableInStore");
            DownloadManager.getInstance();
            boolean isClosedNW = DownloadManager.proxyType == 3;
            // The patch version is refreshed on a closed network, or when copy-paste restriction
            // is on and the patch had no AVAILABLE store row before this call.
            if (isClosedNW || (restrictPatchFromStore() && !isPatchAvailableInStore)) {
                logger.log(Level.INFO, "Product XML regenerated for patch id : {0} and language id {1}",
                        new Object[] { patchId, languageId });
                PatchHandler.getInstance().addOrUpdatePatchVersion(new Long[] { patchId });
            }
        } finally {
            String remarks = null;
            try {
                // The completion message is built here, outside the try, so the listener is
                // notified even if the body threw; it always reports 221 to the listener.
                remarks = I18N.getMsg("desktopcentral.server.patch.patch_already_available",
                        new Object[] { patchId });
            } catch (Exception ex) {
                logger.log(Level.SEVERE, null, ex);
            }
            if (taskListener != null) {
                taskListener.downloadCompleted(patchId, languageId, 221,
                        remarks);
            }

        }
    }

    /**
     * Removes both download-settings schedules, the approved-missing-patch download and the
     * failure alert, each only if a task exists for it.
     */
    public void deleteSchedulerForDownloadSettings() {
        Long taskId = ApiFactoryProvider.getSchedulerAPI().getTaskIDForSchedule("downloadApprovedMissingPatchesSchedule");

        if (taskId != null) {
            SchedulerInfo.getInstance().removeScheduleForTask(taskId);
        }

        taskId = ApiFactoryProvider.getSchedulerAPI().getTaskIDForSchedule("patchDownloadFailureAlert");
        if (taskId != null) {
            SchedulerInfo.getInstance().removeScheduleForTask(taskId);
        }
    }

    /**
     * Creates a repeating alert schedule that mails email every time hours, e.g. time 6 sends at
     * most one alert run every six hours. Returns the new task ID, or null when creation fails;
     * failures only print a stack trace.
     */
    public Long createFailureNotificationSchedule(Integer time, String email) {
        Long notifyTaskID = null;
        try {
            HashMap schedulerProps = new HashMap();
            schedulerProps.put("workEngineId", "DesktopCentral");
            schedulerProps.put("operationType", String.valueOf(105));
            schedulerProps.put("workflowName", "ScheduledAlertTask");
            schedulerProps.put("schedulerName", "patchDownloadFailureAlert");
            schedulerProps.put("taskName", "patchDownloadFailureAlertTask");
            schedulerProps.put("className", "com.adventnet.sym.server.alerts.ScheduledAlertTask");
            schedulerProps.put("description", "Alert Scheduler has been created for patch download failure task");
            schedulerProps.put("schType", "Hourly");
            schedulerProps.put("timePeriod", String.valueOf(time));
            schedulerProps.put("unitOfTime", "hours");
            schedulerProps.put("email", email);
            schedulerProps.put("customerID", CustomerInfoUtil.getInstance().getCustomerId());
            schedulerProps.put("owner", ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName());
            schedulerProps.put("userID", ApiFactoryProvider.getAuthUtilAccessAPI().getUserID());

            notifyTaskID = ApiFactoryProvider.getSchedulerAPI().createScheduler(schedulerProps);
            if (notifyTaskID != null) {
                // LAST_ALERT_TIME starts at "0" and ALERT_NAME is "download-alert"; both are
                // schedule inputs keyed by the scheduler class of the new task.
                Long scheduleClassID = ApiFactoryProvider.getSchedulerAPI().getSchedulerClassIDForTask(notifyTaskID);
                ApiFactoryProvider.getSchedulerAPI().addOrUpdateScheduleSpecificInput(scheduleClassID, "LAST_ALERT_TIME",
                        "0");
                ApiFactoryProvider.getSchedulerAPI().addOrUpdateScheduleSpecificInput(scheduleClassID, "ALERT_NAME",
                        "download-alert");
            }
            int proxy = DownloadManager.proxyType;
            // On proxy type 3 or with direct download the schedule is still created but disabled
            // at once, so enableFailureNotificationSchedule can switch it on later without
            // re-creating it.
            if (proxy == 3 || PatchUtil.getInstance().isDSDirectDownloadEnabled()) {
                disableFailureNotificationSchedule();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return notifyTaskID;
    }

    /**
     * Checks whether the given patch has an entry in PatchStoreLocation table with AVAILABLE status
     *
     * @param patchID
     * @param languageId
     * @return
     */
    public boolean isPatchAvailableInStoreTable(Long patchID, Integer languageId) {
        // Any query error is logged and answered with false, the same answer as having no
        // status-221 row.
        try
        {
            SelectQuery patchStrLocQuery = new SelectQueryImpl(Table.getTable("PatchStoreLocation"));
            patchStrLocQuery.addSelectColumn(new Column("PatchStoreLocation", "*"));
            Criteria criteria = new Criteria(new Column("PatchStoreLocation", "PATCHID"), patchID,
                    QueryConstants.EQUAL);
            criteria = criteria
                    .and(new Criteria(new Column("PatchStoreLocation", "LANGUAGEID"), languageId, QueryConstants.EQUAL));
            criteria = criteria
                    .and(new Criteria(new Column("PatchStoreLocation", "STATUS_ID"), 221, QueryConstants.EQUAL));
            patchStrLocQuery.setCriteria(criteria);
            DataObject storeDO = SyMUtil.getPersistence().get(patchStrLocQuery);
            return !storeDO.isEmpty();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Unable to get patch details from PATCHSTORELOCATION for patchID : " + patchID);
            return false;
        }
    }

    /**
     * Deletion failures and exceptions are only logged; callers are not told whether the file was
     * removed.
     */
    private void deletePatch(String fileName, String storeFilePath) {
        logger.log(Level.INFO, "Patch :: {0} re-download initiated so deleting the file", fileName);
        boolean deleteStatus;
        try {
            deleteStatus = ApiFactory.getFileAccessAPI().deleteFile(storeFilePath);
            if (deleteStatus) {
                logger.log(Level.INFO, "Patch :: {0} is deleted from store", fileName);
            } else {
                logger.log(Level.INFO, "Failed to delete the patch :: {0} from store", fileName);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Returns true only for the exact lowercase text "true", unlike the case-insensitive checks
     * elsewhere in this class.
     */
    private boolean restrictPatchFromStore() {
        String restrictCpyPastePatch = "false";
        try {
            // The cached value is used when present. On a miss the patch DB parameter, defaulting
            // to "false", is read and cached for the organisation.
            restrictCpyPastePatch = CacheAccess.getStringImpl().OrgCache.key("RestrictCopyPastePatch").get();
            if (restrictCpyPastePatch == null) {
                restrictCpyPastePatch = PatchUtil.getPatchDBParameter("RestrictCopyPastePatch", "false");
                CacheAccess.getStringImpl().OrgCache.key("RestrictCopyPastePatch").set(restrictCpyPastePatch);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.toString());
        }
        return restrictCpyPastePatch != null ? restrictCpyPastePatch.equals("true") : false;
    }

    /**
     * Distinct IDs of non-superseded patches that have at least one dependency file whose
     * FileStoreLocation status is not 221. Errors are logged at INFO and the list gathered so far
     * is returned.
     */
    public ArrayList<Long> getPatchesForNotDownloadedDependencyFiles() throws Exception {
        ArrayList<Long> patchList = new ArrayList<Long>();

        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("FileStoreLocation"));
            query.addJoin(new Join("FileStoreLocation", "DeploymentFileDetails", new String[]{"FILE_ID"}, new String[]{"FILE_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("DeploymentFileDetails", "PatchToDepFiles", new String[]{"FILE_ID"}, new String[]{"FILE_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("PatchToDepFiles", "Patch", new String[]{"PATCHID"}, new String[]{"PATCHID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn("Patch", "PATCHID"));

            Criteria criteria = new Criteria(Column.getColumn("Patch", "ISSUPERCEDED"), 0, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("FileStoreLocation", "STATUS_ID"), 221, QueryConstants.NOT_EQUAL));
            query.setCriteria(criteria);
            query.setDistinct(true);
            DataObject dataObject = DataAccess.get(query);
            if (!dataObject.isEmpty()) {
                Iterator itr = dataObject.getRows("Patch");
                while (itr.hasNext()) {
                    Row r = (Row) itr.next();
                    Long patchId = (Long) r.get("PATCHID");
                    patchList.add(patchId);
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception Occured ", e);
        }
        return patchList;

    }

    public String getDomainFromDownloadPath(String downloadPath) {
        String domain = downloadPath;
        try {
            int nthIndex = 0;
            // we are trying find third occurrence
            for (int i = 0; i < 3; ++i) {
                nthIndex = downloadPath.indexOf("/", nthIndex + 1);
                if (nthIndex == -1) {
                    break;
                }
            }
            // With fewer than three slashes nthIndex stays -1 and substring throws; the catch
            // returns the whole input unchanged.
            domain = downloadPath.substring(0, nthIndex);
        } catch (Exception ee) {
            ee.printStackTrace();
        }
        return domain;
    }

    /**
     * Marks a patch as downloading in the DOWNLOADING_PATCHES cache map keyed by patch ID. The map
     * is read, changed and written back whole, with the same cache type argument used in
     * removePatchDownloadInprogress.
     */
    public void setPatchDownloadInprogress(Long patchId) {
        HashMap hashMap = (HashMap) ApiFactory.getCacheAccessAPI().getCache("DOWNLOADING_PATCHES", 2);
        if (hashMap == null) {
            hashMap = new HashMap();
        }
        hashMap.put(patchId, "inProgress");
        ApiFactory.getCacheAccessAPI().putCache("DOWNLOADING_PATCHES", hashMap, 2);
    }

    /**
     * Writes the map back only when the patch was present; an absent map or key leaves the cache
     * untouched.
     */
    public void removePatchDownloadInprogress(Long patchId) {
        HashMap hashMap = (HashMap) ApiFactory.getCacheAccessAPI().getCache("DOWNLOADING_PATCHES", 2);
        if (hashMap != null && hashMap.containsKey(patchId)) {
            hashMap.remove(patchId);
            ApiFactory.getCacheAccessAPI().putCache("DOWNLOADING_PATCHES", hashMap, 2);
        }
    }

    /**
     * Reads the database, looking for a status-220 PatchStoreLocation row for any language of the
     * patch, not the DOWNLOADING_PATCHES cache that the two methods above maintain.
     */
    public boolean isPatchDownloadInprogress(Long patchId) throws Exception {
        boolean inProgress = false;
        Criteria crit = new Criteria(Column.getColumn("PatchStoreLocation", "PATCHID"), patchId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("PatchStoreLocation", "STATUS_ID"), 220, QueryConstants.EQUAL));
        DataObject dataObject = DataAccess.get("PatchStoreLocation", crit);
        if (!dataObject.isEmpty()) {
            inProgress = true;
        }
        return inProgress;
    }

    /**
     * Expects a DeploymentFileDetails row for the file ID; its file name, checksum and checksum
     * type decide whether the stored file can be reused.
     */
    public boolean checkIfDownloadRequiredForDepFile(Long fileId) throws Exception {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DeploymentFileDetails"));
        //Criteria for the file id
        Criteria mainCriteria = new Criteria(Column.getColumn("DeploymentFileDetails", "FILE_ID"), fileId, QueryConstants.EQUAL);
        selectQuery.setCriteria(mainCriteria);
        //Select Columns
        selectQuery.addSelectColumn(new Column("DeploymentFileDetails", "*"));

        //Get the file details
        DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
        Row row = dataObject.getFirstRow("DeploymentFileDetails");
        String fileName = (String) row.get("FILE_NAME");
        String fileChecksum = (String) row.get("CHECKSUM");
        String fileChecksumType = (String) row.get("CHECKSUM_TYPE");

        String storeFilePath = this.LOCAL_STORE_DIR + File.separator + fileName;
        boolean fileExists = ApiFactory.getFileAccessAPI().isFileExists(storeFilePath);
        // The size is read even when the file is missing; the check below needs both existence and
        // a size above zero.
        long fileSize = ApiFactory.getFileAccessAPI().getFileSize(storeFilePath);
        // Starts as required, so a missing or empty file is downloaded without any checksum check.
        boolean isDownloadRequired = true;
        /* Check for checksum */
        if (fileExists && fileSize > 0) {
            // checksum validation
            boolean isChecksumValid = ChecksumProvider.getInstance().ValidateFileCheckSum(storeFilePath, fileChecksum, fileChecksumType);

            if (isChecksumValid) {
                logger.log(Level.INFO, "fileId - {0}, fileName: {1} already available in store and checksum is valid",
                        new Object[]{fileId, fileName});
                isDownloadRequired = false;
            } else {
                logger.log(Level.INFO, "fileId - {0}, fileName: {1} already available in store but checksum is not valid",
                        new Object[]{fileId, fileName});
                isDownloadRequired = true;
            }
        }

        if (!isDownloadRequired) {
            logger.log(Level.INFO, "fileId - {0} download not required !!", String.valueOf(fileId));
            // Reuse records status 221 with error code 0, which also makes storeFilePathToDB
            // delete any error-code row for the file.
            this.storeFilePathToDB(fileId, fileSize, WEB_STORE_PATH + "/" + fileName, storeFilePath, 221, "desktopcentral.server.patchmgmt.patch_already_available", null, 0);
            try {
                new BinaryChecksumUtil().addOrUpdateBinaryCheckSumMapTable("CSToFile", "FILE_ID", fileId, WEB_STORE_PATH + "/" + fileName, storeFilePath, fileSize, fileChecksumType, fileChecksum);
            } catch (BinaryChecksumException e) {
                // A checksum-map failure rewrites the row to 223 with error code 5007, which
                // storeFilePathToDB does not copy into FileDownloadToErrCode.
                this.storeFilePathToDB(fileId, fileSize, WEB_STORE_PATH + "/" + fileName, storeFilePath, 223, e.getMessage(), null, 5007);
            }
        }
        return isDownloadRequired;
    }

    /**
     * Records a failed patch download: status DLOAD_FAILED 223 with the caller's remark key,
     * remark arguments and error code, event 106 for the task and a listener notification. props
     * must carry hasPatchActions and an Integer errorCode. The software-tab flag is read here
     * under isFromSwDep, not isSWTab.
     */
    public void handlePatchDownloadFailed(Long patchId, Integer languageId, Properties props) {

        PatchDownloadTaskListener taskListener = (PatchDownloadTaskListener) props.get("listener");
        if (taskListener != null) {
            taskListener.downloadStarted(patchId, languageId);
        }
        try {

            String fileName = props.getProperty("fileName");
            String remarks = props.getProperty("remarks");
            Object remarkArgs = props.get("remarkArgs");
            boolean hasPatchActions = (boolean) props.get("hasPatchActions");

            boolean isFromSwDep = (boolean) props.getOrDefault("isFromSwDep", false);
            Long taskId = (Long) props.get("taskId");
            Long customerId = (Long) props.get("customerId");
            Long downloadHistoryId = (Long) props.get("downloadHistoryId");
            Integer errorCode = (Integer) props.get("errorCode");
            Long fileSize = (Long) props.get("fileSize");
            String storeFilePath = props.getProperty("storeFilePath");
            Criteria cri = EPMCriteriaProvider.getInstance().getDeletedPatchesCleanupCri(fileName);
            EPMPatchUtil.getInstance().deletedPatchesTableCleanup(cri);
            String webPathUrl = WEB_STORE_PATH + "/" + fileName;
            Long userId = (Long) props.get("userId");
            String userName = props.getProperty("userName");

            // Overriding userName if userId value isn't available
            if (userId == null && userName != null && !userName.isEmpty()) {
                try {
                    userId = DCCoreUserHandler.getUserID(userName);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            if (hasPatchActions) {

                // Get Action File Details
                Properties patchActionProps = this.getPatchActionProps(patchId, languageId);
                fileSize = (Long) patchActionProps.getOrDefault("fileSize", fileSize);
                storeFilePath = patchActionProps.getProperty("storeFilePath", storeFilePath);
                webPathUrl = patchActionProps.getProperty("webPathUrl", webPathUrl);
            }
            // The in-progress cache entry is cleared before the failure row is written, as on the
            // success path.
            removePatchDownloadInprogress(patchId);
            int statusID = 223;
            epmPatchUtil.storePathToDB(patchId, languageId, fileSize, webPathUrl, storeFilePath, STATUS_DLOAD_FAILED,
                    statusID, true, remarks, remarkArgs, errorCode, isFromSwDep, userId, customerId);
            if (!isFromSwDep) {
                DCEventLogUtil.getInstance().addEventToPatch(taskId, patchId, 106, remarks, patchId, customerId);
            }
        } finally {
            String remarks = ""; //No I18N
            try {
                // remarkArgs is passed as the single element of the argument array; a resolution
                // error is logged and leaves the empty remark.
                remarks = I18N.getMsg(props.getProperty("remarks"), new Object[]{props.get("remarkArgs")});
            } catch (Exception ex) {
                logger.log(Level.SEVERE, null, ex);
            }

            if (taskListener != null) {
                taskListener.downloadCompleted(patchId, languageId, 223, remarks);
            }

        }
    }

    /**
     * Finds the first ZIP action (action type 9) of the patch. Returns its resolved file path,
     * size and web path; the returned properties stay empty when there is no such action or the
     * query fails.
     */
    private Properties getPatchActionProps(Long patchId, Integer languageId) {
        Properties patchActionProps = new Properties();
        try {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("PMPatchActions"));
            Criteria mainCriteria = new Criteria(Column.getColumn("PMPatchActions", "PATCHID"), patchId, QueryConstants.EQUAL);
            Join join = new Join("PMPatchActions", "Actions", new String[]{"ACTIONID"}, new String[]{"ACTIONID"}, Join.INNER_JOIN);
            sq.addJoin(join);
            sq.addSelectColumn(new Column("PMPatchActions", "*"));
            sq.addSelectColumn(new Column("Actions", "*"));

            Criteria actionCriteria = new Criteria(Column.getColumn("Actions", "ACTIONTYPE"), 9, QueryConstants.EQUAL); // ACTION TYPE ZIP
            sq.setCriteria(mainCriteria.and(actionCriteria));
            DataObject dataObject = SyMUtil.getPersistence().get(sq);
            if (!dataObject.isEmpty()) {
                Row row = dataObject.getFirstRow("Actions");
                String file = replacePlaceholder((String) row.get("ACTIONARG1"), patchId, languageId);
                patchActionProps.put("fileSize", ApiFactoryProvider.getFileAccessAPI().getFileSize(file));
                patchActionProps.put("storeFilePath", file);
                // The web path uses the text after the last backslash, e.g. "C:\store\105-kb1.zip"
                // gives "/store/105-kb1.zip"; a path without a backslash keeps its full text.
                patchActionProps.put("webPathUrl", WEB_STORE_PATH + "/" + file.substring(file.lastIndexOf("\\") + 1));
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, null, ex);
        }
        return patchActionProps;
    }

    /**
     * Switches direct download on or off. The DB parameter, server info, static cache and store
     * cleanup XML are updated first, then the schedules are swapped. Finally a full database sync
     * task is started and the change is logged as event 116. Errors in the sync part are logged
     * only, any other error is logged and rethrown.
     */
    public void updateDSDirectDownloadStatus(boolean enable) throws Exception {
        try {
            String downloadStatus = enable ? "true" : "false";
            PatchUtil patchUtil = PatchUtil.getInstance();
            PatchDownloadUtil downloadUtil = PatchDownloadUtil.getInstance();
            patchUtil.setPatchDBParam("DirectDownloadEnabled", downloadStatus);
            patchUtil.regenDSServerINFO("DirectDownloadEnabled", downloadStatus);
            CacheAccess.getBooleanImpl().StaticCache.key("DirectDownloadEnabled").set(Boolean.valueOf(downloadStatus));
            (new PatchStoreCleanupXmlGenerator()).generateXML();

            // Turning direct download off clears every row of the two BO download status tables;
            // the null criteria deletes without a filter.
            if (!enable) {
                DataAccess.delete("BODownloadStatus", (Criteria) null);
                DataAccess.delete("BOFileDownloadStatus", (Criteria) null);
            }

            // Enabling removes the window schedule and disables the missing-patch and
            // failure-alert schedules. Disabling recreates or re-enables them, each subject to its
            // own conditions.
            if (enable) {
                deleteDownloadWindowSchedule();
                disableDownloadApprovedMissingPatchesSchedule();
                disableFailureNotificationSchedule();
            } else {
                createDownloadWindowSchedule();
                enableDownloadApprovedMissingPatchesSchedule();
                enableFailureNotificationSchedule();
            }
            logger.log(Level.INFO, "Patch Management : Initiate a full sync for Direct download and value is : " + downloadStatus);
            try {
                DBSyncHandler.getInstance().updateDBVersionForModules();
                DBSyncHandler.getInstance().updateDBVersionForScanModules();
                // All tables of the patch module are deleted before the sync task is queued, so
                // the sync repopulates them.
                PatchAPIFactoryProvider.getPatchDBSyncApi().deleteAllTablesInModule("EnterprisePatchManager");
                String userName = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName();
                String dbUpdateInProgress = DBCrawlerSyncUtil.getStaticCrawlerParam("dbupdate_inprogress");
                // The sync task (operation type 5) is skipped while a DB update is already marked
                // in progress; an unset flag counts as not in progress.
                if (dbUpdateInProgress == null || dbUpdateInProgress.equalsIgnoreCase("false")) {
                    Properties properties = new Properties();
                    properties.put("operationType", 5);
                    properties.put("userName", userName);
                    DataObject taskDetailsDO = TaskUtil.getInstance().createTaskDetailsDO(properties);
                    final Row taskRow = taskDetailsDO.getRow("TaskDetails");
                    final Long taskID = (Long) taskRow.get("TASK_ID");
                    properties.put("taskId", taskID);
                    final PatchGeneralTaskExecutor taskScheduler = new PatchGeneralTaskExecutor();
                    taskScheduler.executeAsync(properties);
                }
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Patch Management : Exception while Initiate a full sync in Direct download  : ", ex);
            }

            actionLogger.log(Level.INFO, "Updated DirectDownload Status: " + downloadStatus);
            String userName = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName();
            Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
            com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil dcEventLogUtil = com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil.getInstance();
            dcEventLogUtil.addEvent(116, userName, null, "dc.patch.update_directDownload", downloadStatus, false, customerId);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Caught Exception while updating DS Download Status values ", ex);
            throw ex;
        }
    }

    /**
     * Returns the how-to URL linked to the patch's location; a non-null value is what
     * isPatchDownloadRequired treats as an upload-linked patch.
     */
    public static String getPatchUploadHowToUrl(Long patchId, Integer languageId) {
        Long pmLocationID = EPMPatchUtil.getInstance().getPatchLocationId(patchId, languageId);
        return PatchUploadUtil.isHowToURLLinkedForPatch(pmLocationID);
    }

    /**
     * Status and package rows of every package of one flavor, joined on PACKAGE_ID; null when the
     * query fails.
     */
    public static DataObject getLinuxDepDO(int flovorID) {
        DataObject dataObject = null;
        try
        {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("PackageDownloadStatus"));
            sq.addSelectColumn(Column.getColumn("PackageDownloadStatus", "*"));
            sq.addSelectColumn(Column.getColumn("PackageInfo", "*"));
            sq.addJoin(new Join("PackageDownloadStatus", "PackageInfo", new String[]{"PACKAGE_ID"}, new String[]{"PACKAGE_ID"}, Join.INNER_JOIN));
            Criteria crit2 = new Criteria(Column.getColumn("PackageInfo", "FLAVOR_ID"), flovorID, QueryConstants.EQUAL);
            sq.setCriteria(crit2);
            dataObject = SyMUtil.getPersistence().get(sq);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return (dataObject);
    }

    /**
     * Removes store rows and files of the patch for languages outside patchLanguageList. Only rows
     * with status 222, 225 or 224 are affected. When isCommonPatchDownload is false the list is
     * first extended with every language the patch has in PMPatchLocation. Errors are logged only.
     */
    public void removeDuplicatesFromPatchStore(Long patchId, ArrayList patchLanguageList,Boolean isCommonPatchDownload) {
        try
        {
        	ArrayList<Integer> availLangList = new ArrayList<Integer>();
            if(!isCommonPatchDownload){
            
	            // Collect every language id of the patch
	            SelectQuery selectQuery =new SelectQueryImpl(Table.getTable("PMPatchLocation"));
	        	Column patchCol = Column.getColumn("PMPatchLocation", "PATCHID");
	        	Column langCol = Column.getColumn("PMPatchLocation", "LANGUAGEID");
	        	selectQuery.addSelectColumn(patchCol);
	        	selectQuery.addSelectColumn(langCol);
	        	Criteria criteria = new Criteria(Column.getColumn("PMPatchLocation", "PATCHID"), patchId, QueryConstants.EQUAL);
	        	selectQuery.setCriteria(criteria);
	        	DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
                	if(dataObject != null && !dataObject.isEmpty()){
                 	Iterator it = dataObject.getRows("PMPatchLocation");
            		while(it.hasNext()) {
            			Row patchRow    =  (Row) it.next();
            			Integer  languageID = (Integer) patchRow.get("LANGUAGEID");
            			// Language IDs are appended to the caller's list, which therefore changes
            			// for the caller as well.
            			patchLanguageList.add(languageID); 
            		}	
            	}         	
            }
            	
            //Code to find duplicates from PatchStoreLocation table.
        	SelectQueryImpl sQuery = new SelectQueryImpl(Table.getTable("PatchStoreLocation"));
        	Column patchCol = Column.getColumn("PatchStoreLocation", "PATCHID");
        	Column langCol = Column.getColumn("PatchStoreLocation", "LANGUAGEID");
        	sQuery.addSelectColumn(patchCol);
        	sQuery.addSelectColumn(langCol);
        	
			// Store entries of the patch whose language is not in the given list
        	Criteria statusCriteria = new Criteria(Column.getColumn("PatchStoreLocation", "STATUS_ID"),new Integer[]{222, 225, 224}, QueryConstants.IN);
        	Criteria patchCriteria = new Criteria(Column.getColumn("PatchStoreLocation", "PATCHID"), patchId, QueryConstants.EQUAL);
        	// NOT_IN over the given languages: with the list [1, 3], store rows of the patch for
        	// language 2 with a matching status are selected.
        	Criteria langCriteria = new Criteria(Column.getColumn("PatchStoreLocation", "LANGUAGEID"), patchLanguageList.toArray(), QueryConstants.NOT_IN);
        	
            	Criteria delcriteria = statusCriteria.and(patchCriteria).and(langCriteria);
        	sQuery.setCriteria(delcriteria);
        	
        	DataObject dataObject = SyMUtil.getPersistence().get(sQuery);
        	if(dataObject != null && !dataObject.isEmpty()){
        		Iterator it = dataObject.getRows("PatchStoreLocation");
        		while(it.hasNext()) {
        			Row patchRow    =  (Row) it.next();
        			int  languageID = (Integer) patchRow.get("LANGUAGEID");
        			availLangList.add(languageID);   // Saving the list of language ids whose records to be deleted
        		}
        		
        		//Deletion of duplicate records from patch store and PatchStoreLocation table occurs here
        		if(availLangList.size()>0){
        			ArrayList<HashMap> delPatchList = new ArrayList<HashMap>();
        			for (Integer lang : availLangList) {
        				// The language ID goes into the delete map as a long alongside PATCHID.
        				long dellang = lang.longValue();
        				HashMap hash = new HashMap();
        				hash.put("PATCHID",patchId);
        				hash.put("LANGUAGEID",dellang);
        				delPatchList.add(hash);
        			}
        			// Files are removed through CleanupUtil before the rows, and the same criteria
        			// selects the rows to delete, so exactly the listed languages lose both file
        			// and row.
        			CleanupUtil.getInstance().deletePatchesFromServerStore(delPatchList);
        			DeleteQuery dQuery = new DeleteQueryImpl("PatchStoreLocation");
        			dQuery.setCriteria(delcriteria);
				DataAccess.delete(dQuery);
        		}
        	}
		}
		catch(Exception ex){
			logger.log(Level.SEVERE,"Exception occurred when removing duplicates from patch store",ex);
		}
	}	

	/**
	 * For each package, checks the binary in the flavor's dependency folder against the stored
	 * checksum. A package needing download gets status 224; one already present gets 222 with the
	 * current time in seconds and its size. The row is inserted or updated as needed.
	 */
	public static void downloadDependenciesForPackID(Long[] packIDs) {
        Boolean dloadRequired = false;
        try
        {
            for (int i = 0; i < packIDs.length; i++) {
                // Reset per package so one package's result does not carry over to the next.
                dloadRequired = false;
                SelectQuery sq = new SelectQueryImpl(Table.getTable("PackageInfo"));
                sq.addSelectColumn(Column.getColumn("PackageInfo", "*"));
                sq.setCriteria(new Criteria(Column.getColumn("PackageInfo", "PACKAGE_ID"), packIDs[i], QueryConstants.EQUAL));
                DataObject dataObject = SyMUtil.getPersistence().get(sq);
                Row row = dataObject.getFirstRow("PackageInfo");
                String fileName = (String) row.get("PACKAGE_NAME");
                String checksumInDB = (String) row.get("CHECKSUM");
                String checksumTypeInDB = (String) row.get("CHECKSUM_TYPE");
                int flavorID = (int) row.get("FLAVOR_ID");
                String storeDir = null;
                String flavorName = null;
                // Packages whose flavor ID has no entry in FLAVOR_NAMES are skipped with a warning
                // and keep their current status row.
                flavorName = PatchConstants.FLAVOR_NAMES.get(flavorID);

                if (flavorName == null) {
                    logger.log(Level.WARNING, "FlavorName is Null so skipping for packID : " + packIDs[i]);
                    continue;
                } else {
                    // Dependency binaries live under storedir/linux/<flavor>-dependencies, e.g.
                    // "<storedir>/linux/ubuntu-dependencies".
                    storeDir = SyMUtil.getSyMParameter("storedir") + File.separator + "linux" + File.separator
                            + flavorName + "-dependencies";
                    boolean isBinaryAvailable = checkFileAvailable(storeDir, fileName);
                    String storeFilePath = storeDir + "\\" + fileName;
                    if (!isBinaryAvailable) {
                        dloadRequired = true;
                    } else {
                        // checksum validation
                        boolean isCheckSumValidationSuccess = ChecksumProvider.getInstance().ValidateFileCheckSum(storeFilePath, checksumInDB, checksumTypeInDB);
                        if (!isCheckSumValidationSuccess) {
                            dloadRequired = true;
                        }
                    }
                    DataObject packDloadStatusDO = getPackDloadStatusDO(packIDs[i]);

                    if (dloadRequired) {
                        // Mark the package as not yet downloaded
                        if (packDloadStatusDO.isEmpty()) {
                            DataObject dObj = (DataObject) SyMUtil.getPersistence().constructDataObject();
                            Row row1 = new Row("PackageDownloadStatus");
                            row1.set("PACKAGE_ID", packIDs[i]);
                            row1.set("STATUS_ID", Integer.valueOf(224));
                            dObj.addRow(row1);
                            SyMUtil.getPersistence().add(dObj);
                        } else {
                            // A null RETRY_COUNT counts as 0. A positive count drops by one on
                            // each pass that still needs download, e.g. 3 becomes 2; at 0 only the
                            // status is reset.
                            Object retryCountObj = Optional
                                    .ofNullable(packDloadStatusDO.getRow("PackageDownloadStatus").get("RETRY_COUNT"))
                                    .orElse(0);
                            int retryCount = Integer.parseInt(retryCountObj.toString());
                            UpdateQuery updateQuery = (UpdateQuery) new UpdateQueryImpl("PackageDownloadStatus");
                            Criteria crit = new Criteria(Column.getColumn("PackageDownloadStatus", "PACKAGE_ID"),
                                    packIDs[i], QueryConstants.EQUAL);
                            updateQuery.setCriteria(crit);
                            updateQuery.setUpdateColumn("STATUS_ID", 224);
                            if (retryCount > 0) {
                                updateQuery.setUpdateColumn("RETRY_COUNT", retryCount - 1);
                            }
                            SyMUtil.getPersistence().update(updateQuery);
                        }
                    } else {
                        long fileSize = ApiFactory.getFileAccessAPI()
                                .getFileSize(storeDir + File.separator + fileName);
                        logger.log(Level.INFO,
                                "downloadDependenciesForPackID():: Package {0} already available in store", packIDs[i]);
                        // The package is already in the store, so mark it as available
                        if (packDloadStatusDO.isEmpty()) {
                            DataObject dObj = (DataObject) SyMUtil.getPersistence().constructDataObject();
                            Row statusRow = new Row("PackageDownloadStatus");
                            statusRow.set("PACKAGE_ID", packIDs[i]);
                            statusRow.set("STATUS_ID", Integer.valueOf(222));
                            // Stored in seconds, i.e. epoch milliseconds divided by 1000.
                            statusRow.set("DOWNLOAD_TIME", Long.valueOf(System.currentTimeMillis() / 1000L));
                            statusRow.set("DOWNLOAD_SIZE", fileSize);
                            dObj.addRow(statusRow);
                            SyMUtil.getPersistence().add(dObj);
                        } else {
                            UpdateQuery updateQuery = (UpdateQuery) new UpdateQueryImpl("PackageDownloadStatus");
                            Criteria criteria = new Criteria(Column.getColumn("PackageDownloadStatus", "PACKAGE_ID"),
                                    packIDs[i], QueryConstants.EQUAL);
                            updateQuery.setCriteria(criteria);
                            updateQuery.setUpdateColumn("STATUS_ID", 222);
                            updateQuery.setUpdateColumn("DOWNLOAD_TIME", Long.valueOf(System.currentTimeMillis() / 1000L));
                            updateQuery.setUpdateColumn("DOWNLOAD_SIZE", fileSize);
                            SyMUtil.getPersistence().update(updateQuery);
                        }
                    }
                }
            }

        } catch (Exception e) {
            // One try covers the whole loop, so an exception on one package leaves the packages
            // after it unprocessed.
            e.printStackTrace();
        }

    }

    /**
     * The package's PackageDownloadStatus rows; null when the query fails, and an empty object
     * when none exist.
     */
    public static DataObject getPackDloadStatusDO(Long packID) {
        DataObject dataObject = null;
        try
        {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("PackageDownloadStatus"));
            sq.addSelectColumn(Column.getColumn("PackageDownloadStatus", "*"));
            sq.setCriteria(
                    new Criteria(Column.getColumn("PackageDownloadStatus", "PACKAGE_ID"), packID, QueryConstants.EQUAL));
            dataObject = SyMUtil.getPersistence().get(sq);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return (dataObject);
    }

    /**
     * True only for a file that exists and is larger than zero bytes.
     */
    public static boolean checkFileAvailable(String storeDir, String fileName) {
        boolean file_status = false;
        boolean fileExists = ApiFactory.getFileAccessAPI().isFileExists(storeDir + File.separator + fileName);
        long fileSize = ApiFactory.getFileAccessAPI().getFileSize(storeDir + File.separator + fileName);
        if (fileExists && fileSize > 0) {
            logger.log(Level.INFO, "The file is already available in the store : " + fileName);
            file_status = true;
            return file_status;
        }
        return file_status;
    }

    /**
     * Deletes the binaries of the given packages from their flavor folders and records each name
     * in DeletedDependenciesFromStore. Then it refreshes the versions of the patches linked to
     * them and deletes their PackageDownloadStatus rows. Finally, per affected flavor, it
     * regenerates the deleted-packages XML, the product zip and the global metadata. Errors only
     * print a stack trace.
     */
    public void deleteDependenciesForPackID(Long[] packIDs) {
        try
        {
            String clientdatadir = DCMetaDataUtil.getInstance().getClientDataDir();
            ArrayList flavorList = new ArrayList();
            SelectQuery sq = new SelectQueryImpl(Table.getTable("PackageInfo"));
            sq.addSelectColumn(Column.getColumn("PackageInfo", "*"));
            Criteria criteria = new Criteria(Column.getColumn("PackageInfo", "PACKAGE_ID"), packIDs, QueryConstants.IN);
            sq.setCriteria(criteria);
            DataObject dataObject = SyMUtil.getPersistence().get(sq);
            Iterator itr = dataObject.getRows("PackageInfo");
            Boolean metaUpdReq = Boolean.FALSE;
            long startTime = System.currentTimeMillis();
            List<Long> packageIds = new ArrayList<>();
            while (itr.hasNext()) {
                Row row = (Row) itr.next();
                String pacName = (String) row.get("PACKAGE_NAME");
                Long productId = (Long) row.get("PRODUCT_ID");
                Long packageId = (Long) row.get("PACKAGE_ID");
                int flovorId = (Integer)row.get("FLAVOR_ID");
                String storeDir = SyMUtil.getSyMParameter("storedir") + File.separator + "linux" + File.separator
                        + PatchConstants.FLAVOR_NAMES.get(flovorId) + "-dependencies";
                if (!flavorList.contains(flovorId)) {
                    flavorList.add(flovorId);
                }
                packageIds.add(packageId);

                // Only an existing non-empty file is deleted, but every package is recorded as
                // deleted either way.
                boolean isBinaryAvailable = checkFileAvailable(storeDir, pacName);
                String storeFilePath = storeDir + File.separator + pacName;
                if (isBinaryAvailable) {
                    ApiFactory.getFileAccessAPI().deleteFile(storeFilePath);
                }
                addOrUpdDepDelPatches(pacName, flovorId);
                metaUpdReq = Boolean.TRUE; // metadata updation only for linux deps going to be active event if one
                // dep is there
            }
            // Patch versions are refreshed for every patch linked to any of the packages.
            Long[] patchList = getPatchListForPackage(packageIds);
            // invoke PatchManagement API to update the patchinfo object
            PatchHandler.getInstance().addOrUpdatePatchVersion(patchList);
            Criteria delCrit = new Criteria(Column.getColumn("PackageDownloadStatus", "PACKAGE_ID"), packIDs,
                        QueryConstants.IN);
                // The delete criteria names the PackageDownloadStatus column, so rows of all the
                // given packages go in one call.
                DataAccess.delete(delCrit);
            if (metaUpdReq) {

                // Product XML is regenerated for changes since this method started, converted to
                // seconds.
                PatchHandler.getInstance().generateProductXML(startTime / 1000);
                for (int i = 0; i < flavorList.size(); i++) {
                    int flovorID = (int) flavorList.get(i);
                    String flavorName = PatchConstants.FLAVOR_NAMES.get(flovorID);
                    Criteria crit = new Criteria(Column.getColumn("DeletedDependenciesFromStore", "FLAVOR_ID"),
                            flovorID, QueryConstants.EQUAL);
                    DataObject linuxDepDO = EPMDataProvider.getInstance().getDepDeletedPatchesDO(crit);
                    // Target for a flavor named ubuntu:
                    // <clientdata>/patch-resources/linux/ubuntu/download/deleted-dep-packages.xml,
                    // inside the folder that createDownloadDataZip packs next.
                    String depDeletedPatchXMLFile = clientdatadir + File.separator + "patch-resources" + File.separator
                            + "linux" + File.separator + flavorName + File.separator + "download" + File.separator
                            + "deleted-dep-packages.xml";

                    DCMetaDataUtil.getInstance().generateXML(linuxDepDO, depDeletedPatchXMLFile);

                    // Platform 3 is the Linux branch of createDownloadDataZip, which zips the
                    // flavor's download folder.
                    createDownloadDataZip(3, flovorID);
                    DCMetaDataUtil.getInstance().addOrUpdateGlobalMetaData(flavorName + "-patch-products", 0,
                            flavorName + "-patch-products.zip", "client-data/patch-resources",
                            10, 3);
                    DCMetaDataUtil.getInstance().generateGlobalMetaData();
                    PatchUtil.addOrUpdateCustomerMetaForGlobalMetaDataChanges(new int[] {3}, true);
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Package IDs take precedence; only when none are given does it fall back to the patches,
     * re-checking just their packages with status 223.
     */
    public void downloadDependencyFile(List<Long> depeList, List<Long> patchList) {
        if (!depeList.isEmpty()) {
            Long[] dependList = depeList.toArray(new Long[depeList.size()]);
            this.downloadDependenciesForPackID(dependList);
        } else if (!patchList.isEmpty()) {
            this.downloadDependenciesForLinux((ArrayList) patchList, true);
        }
    }

    /**
     * Collects the packages linked to the given patches and runs downloadDependenciesForPackID on
     * them. With onlyFailed set, only packages whose PackageDownloadStatus is 223 are included.
     * Returns the package IDs handled, which is empty when none match or the query fails.
     */
    public List downloadDependenciesForLinux(ArrayList patchList, boolean onlyFailed) {
        List depList = new ArrayList();
        try
        {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("PackageInfo"));
            Join join = new Join("PackageInfo", "PatchToPackageRel", new String[]{"PACKAGE_ID"},
                    new String[]{"PACKAGE_ID"}, Join.INNER_JOIN);
            sq.addJoin(join);
            Criteria criteria = new Criteria(Column.getColumn("PatchToPackageRel", "PATCH_ID"),
                    patchList.toArray(), QueryConstants.IN);
            if (onlyFailed) {
                sq.addJoin(new Join("PackageInfo", "PackageDownloadStatus", new String[]{"PACKAGE_ID"},
                        new String[]{"PACKAGE_ID"}, Join.INNER_JOIN));
                criteria = criteria.and(new Criteria(Column.getColumn("PackageDownloadStatus", "STATUS_ID"),
                        223, QueryConstants.EQUAL));
            }
            sq.setCriteria(criteria);
            sq.addSelectColumn(Column.getColumn("PackageInfo", "*"));
            DataObject dataObject = SyMUtil.getPersistence().get(sq);
            if (!dataObject.isEmpty()) {
                Iterator itr = dataObject.getRows("PackageInfo");
                while (itr.hasNext()) {
                    Row row = (Row) itr.next();
                    depList.add((Long) row.get("PACKAGE_ID"));
                }
                this.downloadDependenciesForPackID((Long[]) depList.toArray(new Long[depList.size()]));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return depList;
    }

    /**
     * Rebuilds the deleted-patches XML and packs a platform's download folder into its product
     * archive: platform 1 and 3 have own branches, and every other value takes the mac folder.
     * Without zip requirement on an on-premise server it uses 7za in update mode; otherwise it
     * writes a zip through a temp file. Returns whether the archive was written.
     */
    public static boolean createDownloadDataZip(Integer platform, int flavourID) {
        // One static monitor, so at most one archive build of any platform runs at a time in this
        // JVM.
        synchronized (SUMMARY_GEN_LOCK) {
            Process process = null;
            boolean status = Boolean.FALSE;
            try {

                logger.log(Level.INFO,
                        "Deleted Patches XML generation started : platform ID : " + platform + ", flavourID : " + flavourID);
                PatchUtil.getInstance().deletedPatchesXMLGenerator(platform, flavourID);
                logger.log(Level.INFO, "Deleted Patches XML generation ended");

                // Decided once per call; the same flag chooses both the archive file name and the
                // 7z or zip path further down.
                Boolean zipReq = isPatchProductsZipFileReq();
                logger.log(Level.INFO, "Going to create download data zip for the platform {0}", platform);
                String fileToZip = null;
                String fileName = null;
                String zipTempFileName = null;
                String clientdatadir = DCMetaDataUtil.getInstance().getClientDataDir();
                if (platform == 1) {
                    if (!zipReq && !CustomerInfoUtil.isSAS()) {
                        // Relative to the working directory used below: from
                        // <clientdata>/patch-resources/windows/download, "../../patch-products.7z"
                        // resolves to <clientdata>/patch-resources/patch-products.7z.
                        fileName = ".." + File.separator + ".." + File.separator + "patch-products.7z";
                    } else {
                        fileName = clientdatadir + File.separator + "patch-resources" + File.separator
                                + "patch-products.zip";
                        zipTempFileName = clientdatadir + File.separator + "patch-resources" + File.separator
                                + "patch-products-temp.zip";
                    }
                    fileToZip = clientdatadir + File.separator + "patch-resources" + File.separator + "windows"
                            + File.separator + "download";
                    String winPatchProductZip = "*.xml";
                } else if (platform == 3) {
                    // A flavor ID missing from FLAVOR_NAMES yields null, which then appears as
                    // "null" in the file names and folder path.
                    String flavorName = PatchConstants.FLAVOR_NAMES.get(flavourID);
                    if (!zipReq && !CustomerInfoUtil.isSAS()) {
                        // One level deeper: from
                        // <clientdata>/patch-resources/linux/ubuntu/download,
                        // "../../../ubuntu-patch-products.zip" resolves to
                        // <clientdata>/patch-resources/ubuntu-patch-products.zip.
                        fileName = ".." + File.separator + ".." + File.separator + ".." + File.separator + flavorName
                                + "-patch-products.zip";
                    } else {
                        fileName = clientdatadir + File.separator + "patch-resources" + File.separator + flavorName
                                + "-patch-products.zip";
                        zipTempFileName = clientdatadir + File.separator + "patch-resources" + File.separator
                                + flavorName + "-patch-products-temp.zip";
                    }
                    fileToZip = clientdatadir + File.separator + "patch-resources" + File.separator + "linux"
                            + File.separator + flavorName + File.separator + "download";
                    String linuxPatchProductsZip = "*.xml"; // No I18N
                } else {
                    if (!zipReq && !CustomerInfoUtil.isSAS()) {
                        // From <clientdata>/patch-resources/mac/download this resolves to
                        // <clientdata>/patch-resources/mac-patch-products.zip.
                        fileName = ".." + File.separator + ".." + File.separator + "mac-patch-products.zip";
                    } else {
                        fileName = clientdatadir + File.separator + "patch-resources" + File.separator
                                + "mac-patch-products.zip";
                        zipTempFileName = clientdatadir + File.separator + "patch-resources" + File.separator
                                + "mac-patch-products-temp.zip";
                    }
                    fileToZip = clientdatadir + File.separator + "patch-resources" + File.separator + "mac"
                            + File.separator + "download";
                    String macPatchProductsZip = "*.xml"; // No I18N
                }
                File workingDir = new File(fileToZip);
                if (!zipReq && !CustomerInfoUtil.isSAS()) {
                    int retryCount = 0;
                    // At most two 7za attempts; an attempt that fails removes the partial archive
                    // before the retry.
                    while (status != Boolean.TRUE && retryCount < 2) {
                        retryCount++;
                        logger.log(Level.INFO, "7zip creation started");
                        status = addOrUpdateToArchive(fileName, fileToZip, null);
                        if (status == Boolean.FALSE) {
                            // fileName is relative here, so the partial archive is looked up under
                            // the working directory, where 7za wrote it.
                            File file = new File(workingDir + File.separator + fileName);
                            if (file.exists()) {
                                file.delete();
                                logger.log(Level.INFO, "7Zip File Deleted : ", fileName);
                            }
                            logger.log(Level.INFO, "Retry Count : " + retryCount);
                        }
                        logger.log(Level.INFO, "7zip creation ended");
                    }
                    // When both 7z attempts fail, zip generation is switched on for later runs and
                    // a zip is built now. Platform 1 gets an absolute zip path; other platforms
                    // resolve their relative target against fileToZip.
                    if (!status) {

                        actionLogger.log(Level.INFO, "7zip creation failed, so we updating ZIP file creation");
                        // After two failed attempts the crawler parameter PATCH_SCAN_ZIP_REQ is
                        // set to "true". isPatchProductsZipFileReq then reports zip required only
                        // once IS_PATCH_SCAN_ZIP_SUCCESS is set and PATCH_SCAN_ZIP_NOT_REQ is not
                        // "true".
                        PatchUtil.getInstance().updateCrawlerParam("PATCH_SCAN_ZIP_REQ", "true");
                        if (platform == 1) {
                            fileName = clientdatadir + File.separator + "patch-resources" + File.separator
                                    + "patch-products.zip";
                        } else {
                            // For the Linux flavor case this gives
                            // <clientdata>/patch-resources/linux/ubuntu/download/../../../ubuntu-patch-products.zip,
                            // the same file the 7z step targeted.
                            fileName = workingDir + File.separator + fileName;
                        }
                        status = new ScanXmlGenerator().archiveCompleteDirToZip(fileToZip, fileName);
                    } else {
                        // When 7z succeeded and zip is explicitly marked not required, the Windows
                        // patch-products.zip left from an earlier zip run is deleted.
                        String zipNotReqStr = PatchUtil.getInstance().getCrawlerParameter("PATCH_SCAN_ZIP_NOT_REQ");
                        if ("true".equalsIgnoreCase(zipNotReqStr)) {
                            String oldZipFile = clientdatadir + File.separator + "patch-resources" + File.separator
                                    + "patch-products.zip";
                            File oldFile = new File(oldZipFile);
                            if (oldFile.exists()) {
                                oldFile.delete();
                                logger.log(Level.INFO, "Old ZIP file deleted, file name : " + oldZipFile);
                            }

                        }

                    }

                } else {
                    // The zip is written to a temp name when one was set, so the published archive
                    // is replaced only after a complete build.
                    String tempFileName = fileName;
                    if (zipTempFileName != null) {
                        tempFileName = zipTempFileName;
                    }
                    int retryCount = 0;
                    // Two zip attempts; a failed attempt deletes the partial temp file first.
                    while (status != Boolean.TRUE && retryCount < 2) {
                        retryCount++;
                        Date date = new Date();
                        logger.log(Level.INFO, "zip creation started : " + tempFileName + ", time : " + date.toString());
                        status = new ScanXmlGenerator().archiveCompleteDirToZip(fileToZip, tempFileName);
                        date = new Date();
                        logger.log(Level.INFO, "zip creation ended : " + tempFileName + " time : " + date.toString());

                        if (status == Boolean.FALSE) {
                            logger.log(Level.INFO, tempFileName + " - zip creation failed, so we are removing file");
                            File file = new File(tempFileName);

                            if (file.exists()) {
                                logger.log(Level.INFO, tempFileName
                                        + " - file already available, so we are going to remove the and generate complete Zip file.");
                                file.delete();
                                logger.log(Level.INFO, "Zip File Deleted : " + tempFileName);
                            }

                        }
                    }
                    if (status) {
                        logger.log(Level.INFO, "zip file creation success");
                        // Temp and final names differ only when a temp name was set above, which
                        // happens on every branch of this zip path.
                        if (!tempFileName.equals(fileName)) { // When temp file got created
                            logger.log(Level.INFO, "we are moving temp tile to actual file : temp file " + tempFileName
                                    + " ,  actual file : " + fileName);
                            // The temp file is kept when the copy fails, and the method still
                            // returns true because status tracks the zip build, not the copy.
                            if (!ApiFactory.getFileAccessAPI().copyFile(tempFileName, fileName)) {
                                logger.log(Level.INFO, "zip file copy failed");
                            } else {
                                logger.log(Level.INFO, "Going to remove temp file : " + tempFileName);
                                File file = new File(tempFileName);
                                if (file.exists()) {
                                    file.delete();
                                    logger.log(Level.INFO, "Zip File Deleted : " + tempFileName);
                                }
                            	// After a successful copy the Windows 7z archive is deleted for
                            	// every platform.
                            	String old7zFile = clientdatadir + File.separator + "patch-resources" + File.separator
                                        + "patch-products.7z";
                                File oldFile = new File(old7zFile);
                                if (oldFile.exists()) {
                                    oldFile.delete();
                                    logger.log(Level.INFO, "Old 7ZIP file deleted, file name : " + old7zFile);
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                logger.log(Level.WARNING, "Exception while take7zipBackup operation ", e);
                if (process != null) {
                    process.destroy();
                }
                status = false;
            }
            logger.log(Level.INFO, "End of download data zip creation");
            // Also false when an exception was thrown anywhere above.
            return status;
        }
    }

    /**
     * True only when PATCH_SCAN_ZIP_REQ is "true" (any case) and IS_PATCH_SCAN_ZIP_SUCCESS has any
     * value. PATCH_SCAN_ZIP_NOT_REQ set to "true" overrides both and forces false, as does any
     * error.
     */
    public static boolean isPatchProductsZipFileReq() {
        Boolean zipReq =Boolean.FALSE;
        try{
            String zipReqStr = PatchUtil.getInstance().getCrawlerParameter("PATCH_SCAN_ZIP_REQ");
            String zipNotReqStr = PatchUtil.getInstance().getCrawlerParameter("PATCH_SCAN_ZIP_NOT_REQ");
            String zipStatus = PatchUtil.getInstance().getCrawlerParameter("IS_PATCH_SCAN_ZIP_SUCCESS");
            if("true".equalsIgnoreCase(zipReqStr) && zipStatus != null){
                zipReq =Boolean.TRUE;
            }
            if("true".equalsIgnoreCase(zipNotReqStr)){
                logger.log(Level.INFO, "Patch Scan ZIP Not required enabled : PATCH_SCAN_ZIP_NOT_REQ :" + zipNotReqStr);
                zipReq =Boolean.FALSE;
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return zipReq;
    }
    /**
     * Inserts a new status row and does not check for an existing one; addOrUpdatePacDloadStatus
     * checks first.
     */
    public void addPacDloadStatus(Long packageID, int statusID) {
        try
        {
            DataObject dataObject = SyMUtil.getPersistence().constructDataObject();
            Row pacDloadStatusRow = new Row("PackageDownloadStatus");
            pacDloadStatusRow.set("PACKAGE_ID", packageID);
            pacDloadStatusRow.set("STATUS_ID", statusID);
            dataObject.addRow(pacDloadStatusRow);
            SyMUtil.getPersistence().add(dataObject);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The package's PackageDownloadStatus rows, or null when the query fails.
     */
    public DataObject getExistingDloadStatus(Long packageID) {
        DataObject dataObject = null;
        try
        {
            dataObject = null;
            SelectQuery sq = new SelectQueryImpl(Table.getTable("PackageDownloadStatus"));
            sq.addSelectColumn(Column.getColumn("PackageDownloadStatus", "*"));
            Criteria criteria = new Criteria(Column.getColumn("PackageDownloadStatus", "PACKAGE_ID"), packageID,
                    QueryConstants.EQUAL);
            sq.setCriteria(criteria);
            dataObject = SyMUtil.getPersistence().get(sq);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return (dataObject);
    }

    /**
     * Sets the status of the package's row. With isClearOtherColumns the download details are
     * reset too: size 0, time -1, remark "--" and empty remark arguments.
     */
    public void updatePacDloadStatus(Long packageID, int statusID, Boolean isClearOtherColumns) {
        try
        {
            UpdateQuery updateQuery = (UpdateQuery) new UpdateQueryImpl("PackageDownloadStatus");
            Criteria criteria = new Criteria(Column.getColumn("PackageDownloadStatus", "PACKAGE_ID"), packageID,
                    QueryConstants.EQUAL);
            updateQuery.setCriteria(criteria);
            updateQuery.setUpdateColumn("STATUS_ID", statusID);

            if (isClearOtherColumns) {
                updateQuery.setUpdateColumn("DOWNLOAD_SIZE", 0);
                updateQuery.setUpdateColumn("DOWNLOAD_TIME", -1);
                updateQuery.setUpdateColumn("REMARKS", "--");
                updateQuery.setUpdateColumn("REMARKS_ARGS", "");
            }
            SyMUtil.getPersistence().update(updateQuery);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * No row yet gives status 224. With isDepPacUpdated an existing 220 becomes 225 with details
     * kept, while 222 or 223 becomes 224 with details cleared. Any other status, or a false flag,
     * leaves the row as is.
     */
    public void addOrUpdatePacDloadStatus(Long packageID, Boolean isDepPacUpdated) {
        Boolean isClearOtherColumns = false;
        try {
            logger.log(Level.INFO, "addOrUpdatePacDloadStatus packageId {0} , isDepPacUpdated {1}",
                    new Object[] { packageID, isDepPacUpdated });
            DataObject existingDloadStatus = getExistingDloadStatus(packageID);// add or update PackageDownloadStatus
            // based on this existing
            // status.
            if (!existingDloadStatus.isEmpty()) {
                Row existingDloadStatusRow = existingDloadStatus.getFirstRow("PackageDownloadStatus");
                if (isDepPacUpdated) {
                    if (((int) existingDloadStatusRow.get("STATUS_ID") == 220)) {
                        updatePacDloadStatus(packageID, 225, isClearOtherColumns);
                    } else if (((int) existingDloadStatusRow.get("STATUS_ID") == 222)
                            || ((int) existingDloadStatusRow
                                    .get("STATUS_ID") == 223)) {
                        // If status is available or download failed, then set the status to not started.
                        isClearOtherColumns = true;
                        updatePacDloadStatus(packageID, 224,
                                isClearOtherColumns);
                    }
                }
            } else {
                addPacDloadStatus(packageID, 224);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while addOrUpdatePacDloadStatus", e);
        }
    }

    /**
     * Deletes the PatchDownloadRequest rows of all given patches in one IN delete.
     */
    public void deletePatchDownloadRequestdata(List<Long> patchIds) throws DataAccessException {
        DeleteQuery deleteQuery = new DeleteQueryImpl("PatchDownloadRequest");
        deleteQuery.setCriteria(
                new Criteria(Column.getColumn("PatchDownloadRequest", "PATCHID"), patchIds.toArray(), QueryConstants.IN));
        DataAccess.delete(deleteQuery);
    }

    /**
     * True when the patch has at least one PMPatchActions row; a query error counts as false.
     */
    public boolean hasEntryInPMPatchActions(Long patchId) {
        DataObject dataObject = null;
        try {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("PMPatchActions"));
            sq.addSelectColumn(Column.getColumn("PMPatchActions", "PATCHID"));
            Criteria crit = new Criteria(Column.getColumn("PMPatchActions", "PATCHID"), patchId, QueryConstants.EQUAL);
            sq.addSelectColumn(new Column("PMPatchActions", "*"));
            sq.setCriteria(crit);
            dataObject = SyMUtil.getPersistence().get(sq);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (dataObject == null || dataObject.isEmpty()) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Checks the comma-separated crawler parameter windows10_feature_packs for the patch ID.
     * Parsing stops at the first entry that is not a number: asking for 205 in "101,abc,205"
     * throws on "abc" and returns false.
     */
    public boolean isWindows10FeaturePackUpdate(Long patchID) {
        try
        {
            String win10Featurepacks = EPMPatchUtil.getInstance().getPatchCrawlerParamsValue("windows10_feature_packs");
            if (win10Featurepacks == null || win10Featurepacks.equalsIgnoreCase("")) {
                return false;
            } else {
                String[] featurePackpatches = win10Featurepacks.split(",");
                for (String patch : featurePackpatches) {
                    Long patchid = Long.parseLong(patch);
                    if (patchid.equals(patchID)) {
                        return true;
                    }

                }
                return false;
            }
        } catch (Exception ex) {
        	logger.log(Level.WARNING, "Caught exception windows10featurePacks method : ", ex);
            return false;
        }
    }

    /**
     * Returns the PATH of the first location row for the patch or service pack in that language,
     * or null when none is found or the query fails. For a patch the ID must be a Long, because it
     * is cast for the flavor lookup.
     */
    public String getDownloadFileUrl(Object patchID, Integer languageId, boolean isPatch) {
        SelectQuery selectQuery = null;
        Criteria criteria = null;
        String path = null;

        if (isPatch) {
            selectQuery = new SelectQueryImpl(new Table("PMPatchLocation"));
            Join join = new Join("PMPatchLocation", "Patch", new String[]{"PATCHID"}, new String[]{"PATCHID"},
                    Join.INNER_JOIN);
            selectQuery.addSelectColumn(Column.getColumn("PMPatchLocation", "*"));
            selectQuery.addSelectColumn(Column.getColumn("Patch", "PATCHID"));

            Criteria criteria1 = new Criteria(Column.getColumn("PMPatchLocation", "PATCHID"), patchID,
                    QueryConstants.EQUAL);
            Criteria criteria2 = new Criteria(Column.getColumn("PMPatchLocation", "LANGUAGEID"), languageId,
                    QueryConstants.EQUAL);
            criteria = criteria1.and(criteria2);
            selectQuery.addJoin(join);
            selectQuery.setCriteria(criteria);
        } else {
            selectQuery = new SelectQueryImpl(new Table("PMSPLocation"));
            selectQuery.addSelectColumn(Column.getColumn("PMSPLocation", "*"));
            Criteria criteria1 = new Criteria(Column.getColumn("PMSPLocation", "SERVICEPACKID"), patchID,
                    QueryConstants.EQUAL);
            Criteria criteria2 = new Criteria(Column.getColumn("PMSPLocation", "LANGUAGEID"), languageId,
                    QueryConstants.EQUAL);
            criteria = criteria1.and(criteria2);
            selectQuery.setCriteria(criteria);
        }
        try
        {
            DataObject dobj = PatchAPIFactoryProvider.getEPMDataAccess().get(selectQuery);
            if (!dobj.isEmpty()) {
                logger.log(Level.FINE, "DataObject to get Path for patch is::" + dobj);

                if (isPatch) {
                    Row row = dobj.getFirstRow("PMPatchLocation");
                    if (row != null) {
                        path = row.get("PATH").toString();
                        logger.log(Level.INFO, "The Download Url for the Patch :" + patchID + " is :" + path);
                        int flavor = EPMPatchUtil.getInstance().getOSFlavorID((Long) patchID);
                        // Patches of flavor 128 get a SUSE token appended to the URL through
                        // SuseSettingsUtil.
                        if (flavor == 128) {
                            path = SuseSettingsUtil.appendSUSEToken((Long) patchID, path, false);
                        }
                    }
                } else {
                    Row row = dobj.getFirstRow("PMSPLocation");
                    if (row != null) {
                        path = row.get("PATH").toString();
                        logger.log(Level.INFO, "The Download Url for the Service Pack : " + path);
                    }
                }
            }
        } catch (Exception ex)
        {
            logger.log(Level.WARNING, "Exception occured while retrieving the download url from database ", ex);
        }
        return path;
    }

    /**
     * True only when the patch has a ZIP action (type 9) and the file its first argument resolves
     * to exists; any error counts as false.
     */
    public boolean ifZipExists(Long patchId, int languageId) {
        try {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("PMPatchActions"));
            Criteria mainCriteria = new Criteria(Column.getColumn("PMPatchActions", "PATCHID"), patchId,
                    QueryConstants.EQUAL);
            Join join = new Join("PMPatchActions", "Actions", new String[]{"ACTIONID"}, new String[]{"ACTIONID"},
                    Join.INNER_JOIN);
            sq.addJoin(join);
            sq.addSelectColumn(new Column("PMPatchActions", "*"));
            sq.addSelectColumn(new Column("Actions", "*"));

            Criteria actionCriteria = new Criteria(Column.getColumn("Actions", "ACTIONTYPE"), 9,
                    QueryConstants.EQUAL); // ACTION TYPE ZIP
            sq.setCriteria(mainCriteria.and(actionCriteria));
            DataObject dataObject = SyMUtil.getPersistence().get(sq);
            if (dataObject.isEmpty()) {
                return false;
            }
            Row row = dataObject.getFirstRow("Actions");
            String file = replacePlaceholder((String) row.get("ACTIONARG1"), patchId, languageId);
            if (!ApiFactory.getFileAccessAPI().isFileExists(file)) {
                return false;
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Replaces each ${...} token in arg: storedir, logdir, patchid, fileName (patch ID, hyphen,
     * download name), langid and system_drive. Unknown tokens are logged and left in place. A null
     * arg gives "".
     */
    public String replacePlaceholder(String arg, Long patchId, int languageId) {
        if (arg == null) {
            return "";
        }
        String storeDir = SyMUtil.getSyMParameter("storedir");

        String logDir = System.getProperty("server.home") + File.separator + "logs" + File.separator;
        String duplicateArg = arg;
        // The scan finds a "$", takes text up to the next "}" as the token and resumes after it; a
        // "$" with no later "}" is left as is.
        for (int i = 0; i < duplicateArg.length(); i++) {
            if (duplicateArg.charAt(i) == '$') {
                for (int j = i; j < duplicateArg.length(); j++) {
                    if (duplicateArg.charAt(j) == '}') {
                        // replace substitutes every occurrence, so a token repeated in arg is
                        // resolved on its first sighting.
                        String replace = duplicateArg.substring(i, j + 1);
                        if (replace.equals("${storedir}")) {
                            // A relative store directory is resolved against the parent of the
                            // working directory. With working directory /opt/srv/bin, "../store"
                            // loses its leading two characters and becomes /opt/srv/store.
                            if (storeDir.startsWith("..")) {
                                String path = "";
                                try {
                                    java.io.File f = new java.io.File(".");
                                    path = f.getCanonicalPath();
                                    File f1 = new File(path);
                                    path = f1.getParent();
                                    storeDir = storeDir.replaceFirst("..", "");
                                    path += storeDir;
                                } catch (Exception e) {
                                    logger.log(Level.WARNING, "Exception while finding working directory", e);
                                }
                                // storeDir stays resolved for the rest of the call, so a later
                                // ${system_drive} in the same arg no longer sees a leading "..".
                                storeDir = path;
                            }
                            arg = arg.replace(replace, storeDir);
                        } else if (replace.equals("${logdir}")) {
                            if (logDir.startsWith("..")) {
                                String path = "";
                                try {
                                    java.io.File f = new java.io.File(".");
                                    path = f.getCanonicalPath();
                                    File f1 = new File(path);
                                    path = f1.getParent();
                                    logDir = logDir.replaceFirst("..", "");
                                    path += logDir;
                                } catch (Exception e) {
                                    logger.log(Level.WARNING, "Exception while finding working directory", e);
                                }
                                logDir = path;
                            }
                            arg = arg.replace(replace, logDir);
                        } else if (replace.equals("${patchid}")) {
                            arg = arg.replace(replace, patchId.toString());
                        } else if (replace.equals("${fileName}")) {
                            String fileName = patchId.toString() + "-"
                                    + epmPatchUtil.getDownloadPatchName(patchId, languageId);
                            arg = arg.replace(replace, fileName);

                        } else if (replace.equals("${langid}")) {
                            arg = arg.replace(replace, String.valueOf(languageId));
                        } else if (replace.equals("${system_drive}")) {
                            String systemDrive = "";
                            // The drive letter comes from the first character of the windir
                            // variable, and only when storedir is relative; otherwise the token
                            // becomes an empty string.
                            if (storeDir.startsWith("..")) {
                                String path = "";
                                try {
                                    path = System.getenv("windir");
                                    systemDrive = path.substring(0, 1);
                                } catch (Exception e) {
                                    logger.log(Level.WARNING, "Exception while finding working directory", e);
                                }

                            }
                            arg = arg.replace(replace, systemDrive);
                        } else {
                            logger.log(Level.INFO, "dc.server.patchmgmt.placeholder_missing");
                        }
                        i = j;
                        break;
                    }
                }
            }
        }
        return arg;
    }

    /**
     * Records a deleted dependency package by name: an existing row gets the current user and
     * time, a new row also stores the flavor. Without a logged-in user the system user's ID is
     * used, and the time is stored in epoch seconds.
     */
    public static void addOrUpdDepDelPatches(String patchname, int flavorID) {
        try {
            Criteria criteria = new Criteria(Column.getColumn("DeletedDependenciesFromStore", "PACKAGE_NAME"),
                    patchname, QueryConstants.EQUAL);
            Persistence persistence = (Persistence) SyMUtil.getPersistence();
            DataObject dataObject = persistence.get("DeletedDependenciesFromStore", criteria);

            Long userID = ApiFactoryProvider.getAuthUtilAccessAPI().getUserID();
            if (userID == null) // no logged in user, so use DC-SYSTEM-USER
            {
                userID = DCCoreUserHandler.getUserID("DC-SYSTEM-USER");
            }

            long time = System.currentTimeMillis();
            time = time / 1000;

            if (!(dataObject.isEmpty())) {

                Row deletePatchesRow = dataObject.getRow("DeletedDependenciesFromStore");
                deletePatchesRow.set("USER_ID", Integer.valueOf(userID.intValue()));
                deletePatchesRow.set("DELETED_TIME", Long.valueOf(time));
                dataObject.updateRow(deletePatchesRow);
                persistence.update(dataObject);
            } else {

                Row deletePatchesRow = new Row("DeletedDependenciesFromStore");
                deletePatchesRow.set("PACKAGE_NAME", patchname);
                deletePatchesRow.set("USER_ID", Integer.valueOf(userID.intValue()));
                deletePatchesRow.set("DELETED_TIME", Long.valueOf(time));
                deletePatchesRow.set("FLAVOR_ID", Integer.valueOf(flavorID));
                dataObject.addRow(deletePatchesRow);
                SyMUtil.getPersistence().add(dataObject);
            }

        } catch (Exception ee) {
            ee.printStackTrace();
        }
    }

    /**
     * Upserts the LAST_MODIFIED text for a patch and language in PatchBinaryLastModified through
     * the EPM persistence; errors only print a stack trace.
     */
    public void addOrUpdateBinaryModifiedTime(Long patchID, Integer langID,
            String lastModifiedTime) {
        try
        {
            DataObject patchBinaryModifiedDO = getPatchBinaryModifiedDO(patchID, langID);
            if (patchBinaryModifiedDO.isEmpty()) {
                Row patchBinaryModifiedRow = new Row("PatchBinaryLastModified");
                patchBinaryModifiedRow.set("PATCHID", patchID);
                patchBinaryModifiedRow.set("LANGUAGEID", langID);
                patchBinaryModifiedRow.set("LAST_MODIFIED", lastModifiedTime);
                patchBinaryModifiedDO.addRow(patchBinaryModifiedRow);
                ApiFactory.getEPMPersistence().add(patchBinaryModifiedDO);
            } else {
                Row patchBinaryModifiedRow = patchBinaryModifiedDO.getRow("PatchBinaryLastModified");
                patchBinaryModifiedRow.set("LAST_MODIFIED", lastModifiedTime);
                patchBinaryModifiedDO.updateRow(patchBinaryModifiedRow);
                ApiFactory.getEPMPersistence().update(patchBinaryModifiedDO);
            }
        } catch (Exception ee) {
            ee.printStackTrace();
        }

    }

    /**
     * Returns the stored LAST_MODIFIED text, or "" when there is no row or the query fails.
     */
    public String getLastModifiedTime(Long patchId, Integer langId) {
        String lastModifiedTime = "";
        try
        {
            DataObject patchBinaryModifiedDO = getPatchBinaryModifiedDO(patchId, langId);
            if (!patchBinaryModifiedDO.isEmpty()) {
                Row patchBinaryModifiedRow = patchBinaryModifiedDO.getFirstRow("PatchBinaryLastModified");
                lastModifiedTime = (String) patchBinaryModifiedRow.get("LAST_MODIFIED");
            }
        } catch (Exception ee) {
            ee.printStackTrace();
        }
        return lastModifiedTime;
    }

    private DataObject getPatchBinaryModifiedDO(Long patchId, Integer langId) throws Exception {
        Criteria crit = new Criteria(Column.getColumn("PatchBinaryLastModified", "PATCHID"), patchId,
                QueryConstants.EQUAL);
        Criteria crit1 = new Criteria(Column.getColumn("PatchBinaryLastModified", "LANGUAGEID"), langId,
                QueryConstants.EQUAL);
        crit = crit.and(crit1);
        DataObject patchBinaryDO = ApiFactory.getEPMPersistence().get("PatchBinaryLastModified", crit);
        return patchBinaryDO;
    }

    /**
     * Starts a download task for patchList asynchronously and returns its task ID, or null when
     * starting fails. The download history and task IDs are taken from the request only when
     * dloadhistoryId is non-empty, and both are parsed as longs.
     */
    public Long scheduleNow(ArrayList patchList, String opType, String downloadAgain, String email,
            HttpServletRequest request) {
        Properties prop = new Properties();
        prop.put("operationType", opType);

        prop.put("downloadAgain", downloadAgain);
        prop.put("patches", patchList);

        if (request != null) {
            String dloadhistory = request.getParameter("dloadhistoryId");
            if (dloadhistory != null && !dloadhistory.equals("")) {
                prop.put("dloadhistoryId", Long.valueOf(dloadhistory));
                String dloadTask = request.getParameter("dloadtaskId");
                prop.put("dloadtaskId", Long.valueOf(dloadTask));
            }
        }
        if (email != null) {
            prop.put("email", email);
        }

        /* Get username for the execution of task in which security context to be established */
        try {
            // The login name sets the user context of the task; a failed lookup is logged and the
            // task starts without one.
            String userName = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName();
            prop.put("userName", userName);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in getting login name : ", ex);
        }
        PatchGeneralTaskExecutor scheduler = new PatchGeneralTaskExecutor(); // Patch Download Task Handler
        Long taskId = null;
        try {
            taskId = scheduler.executeAsync(prop);
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception : ", ex);
        }
        return taskId;
    }

    /**
     * PatchStoreLocation criteria matching one patch in one language.
     */
    public Criteria getPatchStoreCriteria(long patchID, int langId) throws Exception {
        Column col1 = Column.getColumn("PatchStoreLocation", "PATCHID");
        Column col2 = Column.getColumn("PatchStoreLocation", "LANGUAGEID");
        Criteria cri1 = new Criteria(col1, patchID, QueryConstants.EQUAL);
        Criteria cri2 = new Criteria(col2, langId, QueryConstants.EQUAL);
        Criteria cri = cri1.and(cri2);
        return cri;
    }

    /**
     * Reads ISVALREQUIRED of the patch's location extension for that language; 0 when no row
     * exists or the query fails, and isPatchDownloadRequired treats only 1 as required.
     */
    public int isValidationRequiredForPatch(Long patchId, Integer langId) {
        int isValRequired = 0;
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("PMPatchLocation"));
            Join Join1 = new Join("PMPatchLocation", "PMPatchLocationExtn", new String[]{"PMLOCATIONID"},
                    new String[]{"PMLOCATIONID"}, Join.INNER_JOIN);
            selectQuery.addJoin(Join1);
            Column pmpatchlocCol = Column.getColumn("PMPatchLocation", "*");
            Column pmpatchlocExtnCol = Column.getColumn("PMPatchLocationExtn", "*");
            selectQuery.addSelectColumn(pmpatchlocCol);
            selectQuery.addSelectColumn(pmpatchlocExtnCol);

            Criteria crt = new Criteria(Column.getColumn("PMPatchLocation", "PATCHID"), patchId, QueryConstants.EQUAL);
            Criteria crt1 = new Criteria(Column.getColumn("PMPatchLocation", "LANGUAGEID"), langId,
                    QueryConstants.EQUAL);
            selectQuery.setCriteria(crt.and(crt1));
            DataObject dobj = ApiFactory.getEPMPersistence().get(selectQuery);
            if (dobj.isEmpty()) {
                return isValRequired;
            }
            Row row = dobj.getFirstRow("PMPatchLocationExtn");
            isValRequired = (int) row.get("ISVALREQUIRED");
            return isValRequired;
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception in getting validation required for patch : ", e);
        }
        return isValRequired;
    }

    /**
     * Queues a forced re-download for patches whose binary, or one of whose dependency files,
     * changed after the stored watermarks, then advances both watermarks. Only patches that
     * already have a store row are picked, and an unset or "null" watermark selects every changed
     * row.
     */
    public void reDownloadUpdatedPatchesAndFiles() {
        try {
            ArrayList patchIds = new ArrayList();
            SelectQuery patchSelectQuery = new SelectQueryImpl(Table.getTable("PatchBinaryUpdatedTime"));
            patchSelectQuery.addJoin(
                    new Join(Table.getTable("PatchBinaryUpdatedTime"), Table.getTable("PatchStoreLocation"),
                            new String[]{"PATCHID"}, new String[]{"PATCHID"}, Join.INNER_JOIN));
            String maxPatchUpdatedTime = DBCrawlerSyncUtil.getStaticCrawlerParam("max_patch_updated_time");
            // The watermark is compared as the stored text against UPDATEDTIME with greater-than.
            if ((maxPatchUpdatedTime != null && !maxPatchUpdatedTime.equalsIgnoreCase("null"))) {
                patchSelectQuery.setCriteria(
                        new Criteria(Column.getColumn("PatchBinaryUpdatedTime", "UPDATEDTIME"), maxPatchUpdatedTime,
                                QueryConstants.GREATER_THAN));
            }
            patchSelectQuery
                    .addSelectColumn(Column.getColumn("PatchBinaryUpdatedTime", "PATCHID"));
            patchSelectQuery.setDistinct(true);

            DataObject patchDataObject = SyMUtil.getPersistence().get(patchSelectQuery);
            if (!patchDataObject.isEmpty()) {
                Iterator iterator = patchDataObject.getRows("PatchBinaryUpdatedTime");
                while (iterator.hasNext()) {
                    Row row = (Row) iterator.next();
                    Long patchId = (Long) row.get("PATCHID");
                    patchIds.add(patchId);
                }
            }

            SelectQuery fileSelectQuery = new SelectQueryImpl(Table.getTable("FileBinaryUpdatedTime"));
            String filePatchUpdatedTime = DBCrawlerSyncUtil.getStaticCrawlerParam("max_file_updated_time");
            if ((filePatchUpdatedTime != null && !filePatchUpdatedTime.equalsIgnoreCase("null"))) {
                fileSelectQuery.setCriteria(
                        new Criteria(Column.getColumn("FileBinaryUpdatedTime", "UPDATEDTIME"),
                                filePatchUpdatedTime, QueryConstants.GREATER_THAN));
            }
            // Dependency-file changes map to their patches through PatchToDepFiles, and only
            // patches with a PatchStoreLocation row count.
            fileSelectQuery.addJoin(new Join("FileBinaryUpdatedTime", "FileStoreLocation",
                    new String[]{"FILE_ID"}, new String[]{"FILE_ID"}, Join.INNER_JOIN));
            fileSelectQuery.addJoin(new Join("FileStoreLocation", "PatchToDepFiles",
                    new String[]{"FILE_ID"}, new String[]{"FILE_ID"}, Join.INNER_JOIN));
            fileSelectQuery.addJoin(new Join("PatchToDepFiles", "PatchStoreLocation",
                    new String[]{"PATCHID"}, new String[]{"PATCHID"}, Join.INNER_JOIN));
            fileSelectQuery.addSelectColumn(Column.getColumn("PatchToDepFiles", "*"));
            fileSelectQuery.setDistinct(true);

            DataObject fileDataObject = SyMUtil.getPersistence().get(fileSelectQuery);
            if (!fileDataObject.isEmpty()) {
                Iterator iterator = fileDataObject.getRows("PatchToDepFiles");
                while (iterator.hasNext()) {
                    Row row = (Row) iterator.next();
                    Long patchId = (Long) row.get("PATCHID");
                    patchIds.add(patchId);
                }
            }

            // The same patch may appear twice, once from each query.
            if (!patchIds.isEmpty()) {
                Properties properties = new Properties();
                String userName = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName();
                userName = userName == null ? "DC-SYSTEM-USER" : userName;
                properties.put("userName", userName);
                properties.put("operationType", new Integer(3));
                properties.put("isBinaryUpdated", "true");
                properties.put("patches", patchIds);
                // downloadAgain "true" makes isPatchDownloadRequired delete and re-fetch the
                // stored file, except for upload-linked and supported superseded patches.
                properties.put("downloadAgain", "true");
                final PatchTaskExecutor scheduler = new PatchTaskExecutor(properties);
                // Runs the task in the calling thread rather than asynchronously.
                scheduler.executeNow();
            }
            // Watermarks advance only after the task call, so an exception before this point
            // leaves them in place and the same rows are picked up next run.
            epmPatchUtil.updateMaxTime("PatchBinaryUpdatedTime", "max_patch_updated_time");
            epmPatchUtil.updateMaxTime("FileBinaryUpdatedTime", "max_file_updated_time");
        } catch (Exception ex) {
            logger.log(Level.SEVERE,
                    "Exception While re downloading the patch after sync in reDownloadUpdatedPatches method: ", ex);
        }
    }

    /**
     * Upserts the FileStoreLocation row of a dependency file and keeps its error-code row in step.
     * Synchronized per instance, so concurrent updates through one DownloadUtil are serialized.
     * Errors are logged, not thrown.
     */
    public synchronized void storeFilePathToDB(Long fileId, Long fileSize, String webPathUrl, String storeFilePath,
            Integer statusId, String remarks, Object remarksArgs, int errorCode) throws DataAccessException {
        try
        {
            Persistence persistenceAPI = ApiFactory.getEPMPersistence();
            String tableName = null;
            String referenceKey = null;
            String sizeColumn = null;
            Criteria crt1 = null;
            String errorCodeTable = null;
            String errorCodeRefKey = null;

            tableName = "FileStoreLocation";
            referenceKey = "FILE_ID";
            sizeColumn = "FILE_SIZE";
            crt1 = new Criteria(Column.getColumn(tableName, referenceKey), fileId, QueryConstants.EQUAL);
            errorCodeTable = "FileDownloadToErrCode";
            errorCodeRefKey = "FILE_ID";
            Criteria errorCodeCrt = new Criteria(Column.getColumn(errorCodeTable, errorCodeRefKey), fileId,
                    QueryConstants.EQUAL);
            Long currentTime = System.currentTimeMillis();
            DataObject dobj = persistenceAPI.get(tableName, crt1);
            if (dobj.isEmpty()) {
                dobj = persistenceAPI.constructDataObject();
                Row fileStoreLocationRow = new Row(tableName);
                fileStoreLocationRow.set(referenceKey, fileId);
                fileStoreLocationRow.set(sizeColumn, fileSize);
                fileStoreLocationRow.set("WEBPATH", webPathUrl);
                fileStoreLocationRow.set("STOREPATH", storeFilePath);
                fileStoreLocationRow.set("STATUS_ID", statusId);
                fileStoreLocationRow.set("DOWNLOAD_TIME", currentTime);
                // A new row with any status other than 223, 246 or 220 gets the success remark
                // key, replacing whatever remark was passed.
                if (statusId != 223
                        && statusId != 246
                        && statusId != 220) {
                    remarks = "dc.patch.download.Successfully_Downloaded";
                }
                if (remarks != null) {
                    fileStoreLocationRow.set("REMARKS", remarks);
                    fileStoreLocationRow.set("REMARKS_ARGS", remarksArgs);
                }
                // A new row starts with retry count 1 after a failure (223) and 0 otherwise.
                if (statusId != 223) {
                    fileStoreLocationRow.set("RETRY_COUNT", 0);
                } else {
                    fileStoreLocationRow.set("RETRY_COUNT", 1);
                }
                dobj.addRow(fileStoreLocationRow);
                persistenceAPI.add(dobj);
            } else {
                Row fileStoreLocationRow = dobj.getRow(tableName);
                int lastStatusId = (int) fileStoreLocationRow.get("STATUS_ID");
                Long lastdownloadTime = (Long) fileStoreLocationRow.get("DOWNLOAD_TIME");
                int lastRetryCount = (int) fileStoreLocationRow.get("RETRY_COUNT");
                fileStoreLocationRow.set(sizeColumn, fileSize);
                fileStoreLocationRow.set("WEBPATH", webPathUrl);
                fileStoreLocationRow.set("STOREPATH", storeFilePath);
                fileStoreLocationRow.set("STATUS_ID", statusId);
                // The download time is refreshed after a previous failure or an unset time of -1,
                // and for any remark other than the already-available key. Re-confirming a present
                // file therefore keeps its old time unless the last attempt failed.
                if (lastStatusId == 223 || lastdownloadTime == -1) {
                    fileStoreLocationRow.set("DOWNLOAD_TIME", currentTime);
                }
                if (remarks == null || !remarks.equalsIgnoreCase("desktopcentral.server.patchmgmt.patch_already_available")) {
                    fileStoreLocationRow.set("DOWNLOAD_TIME", currentTime);
                }
                if (remarks != null) {
                    fileStoreLocationRow.set("REMARKS", remarks);
                    fileStoreLocationRow.set("REMARKS_ARGS", remarksArgs);
                }
                // Status 220 leaves the retry count alone. Any status other than 223 resets it to
                // 0, while 223 adds one up to 3: 1 becomes 2, 2 becomes 3, and 3 stays 3.
                if (statusId != 220) {
                    if ((statusId != 223)) {
                        fileStoreLocationRow.set("RETRY_COUNT", 0);
                    } else if (lastRetryCount < 3) {
                        fileStoreLocationRow.set("RETRY_COUNT", lastRetryCount + 1);
                    }
                }

                dobj.updateRow(fileStoreLocationRow);
                persistenceAPI.update(dobj);
            }

            // Success (221) or error code 0 deletes the file's error row, because errorCodeCrt is
            // always set.
            if (((statusId == 221 || errorCode == 0) && errorCodeCrt != null)) {
                DataAccess.delete(errorCodeCrt);
            } else {
                // Error code 5007, the one this class passes on checksum-map failures, leaves the
                // error table untouched; any other code is inserted or updated.
                if (errorCode != 5007) {
                    DataObject errorCodeDO = persistenceAPI.get(errorCodeTable, errorCodeCrt);
                    if (errorCodeDO.isEmpty()) {
                        errorCodeDO = persistenceAPI.constructDataObject();
                        Row errorCodeRow = new Row(errorCodeTable);
                        errorCodeRow.set(errorCodeRefKey, fileId);
                        errorCodeRow.set("ERROR_CODE", errorCode);
                        errorCodeDO.addRow(errorCodeRow);
                        persistenceAPI.add(errorCodeDO);
                    } else {
                        Row errorCodeRow = errorCodeDO.getRow(errorCodeTable);
                        errorCodeRow.set("ERROR_CODE", errorCode);
                        errorCodeDO.updateRow(errorCodeRow);
                        persistenceAPI.update(errorCodeDO);
                    }
                }

            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception occured while persisting the data to database ", ex);
        }
    }

    /**
     * Runs 7za to add or update the data files of the given folder in the given archive
     * @param zipFile
     * @param folderToUpdate
     * @param includeFiles
     * @return true if the archive was updated
     */
    public static boolean addOrUpdateToArchive(String zipFile, String folderToUpdate,String[] includeFiles){
        // Runs 7za in update mode inside folderToUpdate, so the archive path can be relative to
        // that folder. It always adds the xml, xml.gz, dll.gz, json and json.gz masks plus any
        // includeFiles. True for exit codes 0 and 1, false for any other exit code or an
        // exception.
        boolean zipStatus = Boolean.TRUE;
        logger.log(Level.FINE, "Folder to update :: " + folderToUpdate);
        logger.log(Level.FINE, "Destination :: " + zipFile);
        // The executable is expected at <server.home>/bin/7za.exe.
        String sevenZipLocation = System.getProperty("server.home") + File.separator + "bin" + File.separator + "7za.exe";
        List argumentsList = new ArrayList();
        // The executable and archive paths are wrapped in literal quote characters.
        argumentsList.add("\"" + sevenZipLocation + "\"");
        argumentsList.add("u");
        argumentsList.add("\"" + zipFile + "\"");
        argumentsList.add("-ssw");
        argumentsList.add("*.xml");
        argumentsList.add("*.xml.gz");
        argumentsList.add("*.dll.gz");
        argumentsList.add("*.json");
        argumentsList.add("*.json.gz");
        if (includeFiles != null) {
            for (String includeFile : includeFiles) {
               argumentsList.add(includeFile);
            }
        }
        try {
            logger.log(Level.INFO, "WDirectory " + folderToUpdate);
            File workingDir = new File(folderToUpdate);
            ProcessBuilder pb = new ProcessBuilder(argumentsList);
            pb.redirectErrorStream(true);
            // Masks are matched inside the working directory, so only files of folderToUpdate go
            // into the archive.
            pb.directory(workingDir);
            Process process = pb.start();
            BufferedReader commandOutput = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String s = null;
            logger.log(Level.FINE, "\t\t ******************* 7za.exe OUTPUT *******************");
            logger.log(Level.FINE, "\t\tCommand :: {0}", argumentsList.toString());
            StringBuffer resultBuffer = new StringBuffer();
            // The merged output is read to the end before waitFor is called, so 7za cannot block
            // on a full output pipe.
            while ((s = commandOutput.readLine()) != null) {
                resultBuffer.append(s + " \n ");
            }
            commandOutput.close();
            process.getOutputStream().close();
            actionLogger.log(Level.FINE, "7Zip creation command output : " + resultBuffer.toString());
            int exitCode = process.waitFor();
            logger.log(Level.FINE, "\t\tExit code :: {0}", exitCode);
            logger.log(Level.INFO, "\t\t ********************* 7za.exe completed **************************");
            // Exit code 1 is accepted alongside 0; any other code is logged as fatal.
            if (exitCode == 0 || exitCode == 1) {
                zipStatus = Boolean.TRUE;
            }
            else
            {
                logger.log(Level.WARNING, "Seems like fatal error. 7Zip failed!");
                zipStatus = Boolean.FALSE;
            }
        }
        catch (Exception e) {
            logger.log(Level.WARNING, "Exception while executing 7zip command", e);
            zipStatus = Boolean.FALSE;
        }
        // After a successful update of an archive named patch-scan-data-gunzip.7z, the archive at
        // <clientdata>/patch-resources is also extracted into that folder; the extraction result
        // is only logged.
        if(zipStatus && zipFile.contains("patch-scan-data-gunzip.7z"))
        {
            String clientdir = DCMetaDataUtil.getInstance().getClientDataDir();            
            String filePath = File.separator + "patch-resources" + File.separator;
            boolean extractionStatus= ScanXmlGenerator.extractPatchScanZip(clientdir + filePath + "patch-scan-data-gunzip.7z", clientdir+filePath );
            logger.log(Level.INFO, "extracting patch-scan-data-gunzip STATUS OF EXTRACTION: " + extractionStatus);
        }
        return zipStatus;
    }
	    /**
         * This method is used to execute 7zip command from different location
         * @param argumentsList
         * @param workingDirectory
         * @return
     	 */
        public static boolean SevenZipCommands(List<String> argumentsList, String workingDirectory){
            // Runs an already built 7za command line in workingDirectory with the same output
            // handling and exit-code rule as addOrUpdateToArchive, but adds no masks of its own.
            boolean executionStatus = Boolean.TRUE;
            try {
                logger.log(Level.INFO, "WDirectory " + workingDirectory);
                File workingDir = new File(workingDirectory);
                ProcessBuilder pb = new ProcessBuilder(argumentsList);
                pb.redirectErrorStream(true);
                pb.directory(workingDir);
                Process process = pb.start();
                BufferedReader commandOutput = new BufferedReader(new InputStreamReader(process.getInputStream()));
                String s = null;
                logger.log(Level.FINE, "\t\t ******************* 7za.exe OUTPUT *******************");
                logger.log(Level.FINE, "\t\tCommand :: {0}", argumentsList.toString());
                StringBuffer resultBuffer = new StringBuffer();
                // The merged output is drained to the end before waitFor, so the process cannot
                // stall on a full output pipe.
                while ((s = commandOutput.readLine()) != null) {
                    resultBuffer.append(s + " \n ");
                }
                actionLogger.log(Level.FINE, "7Zip creation command output : " + resultBuffer.toString());
                int exitCode = process.waitFor();
                logger.log(Level.FINE, "\t\tExit code :: {0}", exitCode);
                logger.log(Level.INFO, "\t\t ********************* 7za.exe completed **************************");
                if (exitCode == 0 || exitCode == 1) {
                	executionStatus = Boolean.TRUE;
                }
                else
                {
                    logger.log(Level.WARNING, "Seems like fatal error. 7Zip failed!");
                    executionStatus = Boolean.FALSE;
                }
            }
            catch (Exception e) {
                logger.log(Level.WARNING, "Exception while executing 7zip command", e);
                executionStatus = Boolean.FALSE;
            }
            return executionStatus;
        }

        /**
         * Downloads through the shared DownloadManager with default SSL validation, and
         * additionally enforces HTTPS for one fixed host. A malformed downloadPath throws before
         * any download.
         */
        public DownloadStatus downloadFile(String downloadPath, String storeFile,Properties headers) throws MalformedURLException {
                DownloadStatus downloadStatus = null;
                DownloadManager downloadMgr = DownloadManager.getInstance();
                if(new URL(downloadPath).getHost().equals("patch-source.example")) {
                        downloadStatus = downloadMgr.downloadFile(downloadPath, storeFile, null,headers,new SSLValidationType[]{SSLValidationType.DEFAULT_SSL_VALIDATION,SSLValidationType.ENFORCE_HTTPS});
                }else
                {
                        downloadStatus = downloadMgr.downloadFile(downloadPath, storeFile, null,headers,new SSLValidationType[]{SSLValidationType.DEFAULT_SSL_VALIDATION});
                }
                // SSL statistics are recorded only when the result is non-null and its status is
                // 0.
                if(downloadStatus != null && downloadStatus.getStatus() == 0) {
                        addOrUpdateSslValidationDownload(downloadPath, downloadStatus.getSslValidationException(), downloadStatus.getSslValidationStatus());
                }
                return downloadStatus;
        }

        /**
         * Keeps one DownloadStatusWithSslValidation row per host. Status 525 counts as an SSL
         * failure, and any other status as a success, but only on a row that already exists. A
         * first success for an unknown host adds nothing. Errors are logged only.
         */
        public void addOrUpdateSslValidationDownload(String sourceName, String failureError, int sslValidationStatus) {

                String domainName ="";
                try {
                		// A source that is not a URL is used as the domain name as it stands.
                		domainName = new URL(sourceName).getHost();
                }catch(MalformedURLException e) {
                        domainName = sourceName;
                }                
                SelectQuery query = new SelectQueryImpl(Table.getTable("DownloadStatusWithSslValidation"));
                Criteria collCri = new Criteria(Column.getColumn("DownloadStatusWithSslValidation", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL);
                query.setCriteria(collCri);
                query.addSelectColumn(new Column("DownloadStatusWithSslValidation", "*"));
				DataObject DO = null;
				DataObject DO1 = null;
				try {
					 DO1 = SyMUtil.getPersistence().get(query);
					} catch (DataAccessException e) {
						logger.log(Level.WARNING, "Caught exception while constructing SSLDownloadData instance.", e);
						logger.log(Level.INFO, "Exception Occured ",e);
					}

                if(DO1!=null) {
                	// 525: the download succeeded only after retrying without SSL validation
                	if(DO1.isEmpty() && sslValidationStatus == 525) {
            			Row sslDownloadData = new Row("DownloadStatusWithSslValidation");
            			sslDownloadData.set("DOMAIN_NAME", domainName);
            			sslDownloadData.set("FAILURE_ERROR", failureError);
            			sslDownloadData.set("FAILURE_LAST_TIME", System.currentTimeMillis());
            			sslDownloadData.set("FAILURE_COUNT", Integer.valueOf(1));
            			sslDownloadData.set("FAILURE_PROXY_TYPE", getProxyDetails());
            			try {
            				DO = DataAccess.constructDataObject(); 
            				DO.addRow(sslDownloadData);
            				SyMUtil.getPersistence().add(DO);
            			}catch(DataAccessException ex) {
            				logger.log(Level.WARNING, "Caught exception while adding SSLDownloadData instance.",ex);
            			}

            		}else if(!DO1.isEmpty()) {
            			try {
            				Row sslDownloadData = DO1.getFirstRow("DownloadStatusWithSslValidation");
            				// A success keeps the failure fields as they were and only bumps
            				// SUCCESS_COUNT and SUCCESS_LAST_TIME.
            				if(sslValidationStatus != 525) {
            					sslDownloadData.set("DOMAIN_NAME", domainName);
            					sslDownloadData.set("FAILURE_ERROR", sslDownloadData.get("FAILURE_ERROR"));
            					sslDownloadData.set("FAILURE_LAST_TIME", sslDownloadData.get("FAILURE_LAST_TIME"));
            					sslDownloadData.set("FAILURE_COUNT", sslDownloadData.get("FAILURE_COUNT"));
            					sslDownloadData.set("FAILURE_PROXY_TYPE", sslDownloadData.get("FAILURE_PROXY_TYPE"));
            					sslDownloadData.set("SUCCESS_LAST_TIME",System.currentTimeMillis());
            					int successCount = ((int)sslDownloadData.get("SUCCESS_COUNT"));
            					sslDownloadData.set("SUCCESS_COUNT",++successCount);
            				}else {
            					int failureCount = ((int)sslDownloadData.get("FAILURE_COUNT"));
            					String proxyType = ((String)sslDownloadData.get("FAILURE_PROXY_TYPE"));
            					if(proxyType==null) {
            						proxyType = "";
            					}else if(proxyType.length()>500) {
            						// The proxy history is a string of one-character codes from
            						// getProxyDetails. Past 500 characters the oldest code is
            						// dropped before the new one is added, e.g. "0033" plus "3"
            						// gives "00333".
            						proxyType = proxyType.substring(1);
            					}
            					proxyType = proxyType + getProxyDetails();
            					sslDownloadData.set("DOMAIN_NAME", domainName);
            					sslDownloadData.set("FAILURE_ERROR", failureError);
            					sslDownloadData.set("FAILURE_LAST_TIME", System.currentTimeMillis());
            					sslDownloadData.set("FAILURE_COUNT", ++failureCount);
            					sslDownloadData.set("FAILURE_PROXY_TYPE",  proxyType);
            				}		
            				DO1.updateRow(sslDownloadData);
    						SyMUtil.getPersistence().update(DO1);
            			}catch(Exception e) {
            				logger.log(Level.WARNING, "Caught exception while adding SSLDownloadData instance", e);
            			}
            		} 
                }
                
        }
	/**
	 * This method is used to get the proxy details.
	 * @return proxy status code
	 */
	public String getProxyDetails() {
		// Returns a one-character proxy code. "1" means the proxy_failed parameter is "true".
		// Otherwise, when a proxy is defined, a closed-network parameter gives "2" and proxy types
		// 1, 2 and 4 give "3", "4" and "5". Everything else, including errors, gives "0".
		String proxy_Status = "0";
		try {
			String proxy_defined = SyMUtil.getSyMParameter("proxy_defined");
		    String is_closed_netowrk = SyMUtil.getSyMParameter("is-closed-netowrk");
			String proxy_failed = SyMUtil.getSyMParameter("proxy_failed");
			if (proxy_failed != null && proxy_failed.equals("true")) {
				proxy_Status = "1";
			} else if (proxy_defined != null && proxy_defined.equals("true")) {
				DownloadManager.getInstance();
				int proxyType = DownloadManager.proxyType;
				if (is_closed_netowrk != null && is_closed_netowrk.equals("true")) {
					proxy_Status = "2";
				} else if (proxyType == 1) {
					proxy_Status = "3";
				} else if (proxyType == 2) {
					proxy_Status = "4";
				} else if (proxyType == 4) {
					proxy_Status = "5";
				}
			}
		} catch (Exception ee) {
			logger.log(Level.WARNING, "Caught exception while fetching proxy details", ee);
		}
		return proxy_Status;
	}
	
	/**
	 * Counts the download states of the task's patches changed since the last alert; alertType 0 counts only
	 * failed downloads.
	 * @param taskId
	 * @param lastAlertTime
	 * @param alertType
	 * @return counts keyed by status id
	 * @throws java.lang.Exception
	 */
	public JSONObject getDloadPatchCountJsonForTaskAlert(Long taskId, long lastAlertTime, int alertType) throws Exception {
		// Counts the store states of the task's patches and their dependency patches that changed
		// after lastAlertTime. Statuses 221 and 222 count under "221", 223 under "223", and every
		// other status under "224". isDownloadHappen is true when any row matched. A query error
		// leaves the counts gathered so far.
		ArrayList downloadedPatchesList = new ArrayList();
		JSONObject patchJson = new JSONObject();
		long collectionId = new PatchConfigUtil().getCollectionIdFromTask(taskId);
		long success = 0;
		long failed = 0;
		long yetToDownload = 0;
		try {
			boolean isDownloadChanges = false;
			Long customerID=TaskUtil.getInstance().getCustomerIDFromTaskID(taskId);
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CollectionToPatch"));
			Join join1 = new Join("CollectionToPatch","Patch", new String[]{"PATCHID"},new String[]{"PATCHID"}, Join.INNER_JOIN);
                        Join join2= null;
                        Criteria cpsCrit = null;
			
                        boolean isManualApprovedEnabled = PatchUtil.getInstance().isgeneralPatchSettingsEnabled(customerID, "PATCH_APPROVAL");
                        // With manual approval off, the customer status is left-joined and the
                        // status must be null, which selects patches with no status row for this
                        // customer.
                        if(!isManualApprovedEnabled) {
                                Criteria crit = new Criteria(Column.getColumn("CustomerPatchStatus","CUSTOMER_ID"),customerID,QueryConstants.EQUAL);
                                crit =crit.and(new Criteria(Column.getColumn("Patch","PATCHID"),Column.getColumn("CustomerPatchStatus","PATCH_ID"),QueryConstants.EQUAL)); 
                                join2 = new Join("Patch","CustomerPatchStatus",crit, Join.LEFT_JOIN);
                                cpsCrit = new Criteria(Column.getColumn("CustomerPatchStatus","STATUS_ID"),null,QueryConstants.EQUAL);
                        }
                        else {
                                Criteria crit = new Criteria(Column.getColumn("CustomerPatchStatus","CUSTOMER_ID"),customerID,QueryConstants.EQUAL);
                                crit =crit.and(new Criteria(Column.getColumn("Patch","PATCHID"),Column.getColumn("CustomerPatchStatus","PATCH_ID"),QueryConstants.EQUAL)); 
                                // With manual approval on, only patches whose customer status is
                                // 211 for this customer are counted.
                                crit=crit.and(new Criteria(Column.getColumn("CustomerPatchStatus","STATUS_ID"),211,QueryConstants.EQUAL));
                                join2 = new Join("Patch","CustomerPatchStatus",crit, Join.INNER_JOIN);
                        }
                        Join join3 = new Join("Patch","PMPatchType", new String[]{"PATCHID"},new String[]{"PATCHID"}, Join.INNER_JOIN);
                Join join4 = new Join("Patch","PMPatchLocation", new String[]{"PATCHID"},new String[]{"PATCHID"}, Join.INNER_JOIN);

                        selectQuery.addJoin(join1);
                        selectQuery.addJoin(join2);
                        selectQuery.addJoin(join3);
                selectQuery.addJoin(join4);

			Column ctpCol = Column.getColumn("CollectionToPatch","COLLECTION_ID");
			Column patchCol = Column.getColumn("CollectionToPatch","PATCHID");
			selectQuery.addSelectColumn(ctpCol);
			selectQuery.addSelectColumn(patchCol);
			boolean supersededPatchesExtensionSupported = PatchDBHandler.isSupersededPatchesExtensionSupported();
			Join patchDetailsJoin= null;
			Criteria supercedCrit;
			if(supersededPatchesExtensionSupported){
				patchDetailsJoin = new Join("Patch","PatchDetails",new String[]{"PATCHID"},new String[]{"PATCHID"}, Join.INNER_JOIN);
				selectQuery.addJoin(patchDetailsJoin);
				supercedCrit = PatchDBHandler.getSupersededPatchExtensionSupportCri();
			}
			else{
				supercedCrit = new Criteria(Column.getColumn("Patch","ISSUPERCEDED"), 0, QueryConstants.EQUAL);
				supercedCrit = supercedCrit.and(new Criteria(Column.getColumn("PMPatchType","STATUS"),PatchUtil.getInstance().SupportedPatchTypes(),QueryConstants.IN));
			}
			Criteria collectionCrit = new Criteria(Column.getColumn("CollectionToPatch","COLLECTION_ID"), collectionId, QueryConstants.EQUAL);
			// Only location rows of TYPE 0 are joined in, for both the collection patches and
			// their dependency patches.
			Criteria pplCrit = new Criteria(Column.getColumn("PMPatchLocation","TYPE"),0,QueryConstants.EQUAL);
			Criteria cpsCri = new Criteria(Column.getColumn("CustomerPatchStatus","CUSTOMER_ID"),customerID,QueryConstants.EQUAL);
			selectQuery.setCriteria((collectionCrit).and(supercedCrit).and(pplCrit).and(cpsCrit));
			DataObject patchesDO = SyMUtil.getPersistence().get(selectQuery);
			logger.log(Level.INFO, "Query for mail notification {0}", RelationalAPI.getInstance().getSelectSQL(selectQuery));
			Object[] patchArray = EPMPatchUtil.getInstance().getColumnValues(patchesDO, "CollectionToPatch", "PATCHID");
			if(patchArray != null)
        		{
        			ArrayList patchList= new ArrayList<>(Arrays.asList(patchArray));
                    downloadedPatchesList.addAll(patchList);
			// Dependency patches are looked up for the collection patches and filtered the same
			// way in a second query.
			ArrayList depPatchesList = EPMPatchUtil.getInstance().getDependencyPatchesList(patchList);	
        			selectQuery = new SelectQueryImpl(Table.getTable("Patch"));
        			join3 = new Join("Patch","PMPatchType", new String[]{"PATCHID"},new String[]{"PATCHID"}, Join.INNER_JOIN);
	                join4 = new Join("Patch","PMPatchLocation", new String[]{"PATCHID"},new String[]{"PATCHID"}, Join.INNER_JOIN);
	                // The customer-status join and criterion built for the first query are reused,
	                // so dependency patches follow the same approval rule.
	                selectQuery.addJoin(join2);
        			selectQuery.addJoin(join3);
	                selectQuery.addJoin(join4);
        			
	                patchCol = Column.getColumn("Patch","PATCHID");
	                selectQuery.addSelectColumn(patchCol);
	    			if(supersededPatchesExtensionSupported){
	    				selectQuery.addJoin(patchDetailsJoin);
	    				supercedCrit = PatchDBHandler.getSupersededPatchExtensionSupportCri();
	    			}else{
	    				supercedCrit = new Criteria(Column.getColumn("Patch","ISSUPERCEDED"), 0, QueryConstants.EQUAL);
	    				supercedCrit = supercedCrit.and(new Criteria(Column.getColumn("PMPatchType","STATUS"),PatchUtil.getInstance().SupportedPatchTypes(),QueryConstants.IN));
	    			}
	                Criteria patchCrit = new Criteria(Column.getColumn("Patch","PATCHID"), depPatchesList.toArray(), QueryConstants.IN);
			pplCrit = new Criteria(Column.getColumn("PMPatchLocation","TYPE"),0,QueryConstants.EQUAL);
                        selectQuery.setCriteria((patchCrit).and(supercedCrit).and(pplCrit).and(cpsCrit));
	                logger.log(Level.INFO, "Query for mail notification {0}", RelationalAPI.getInstance().getSelectSQL(selectQuery));
	                patchesDO = SyMUtil.getPersistence().get(selectQuery);
	                patchArray = EPMPatchUtil.getInstance().getColumnValues(patchesDO, "Patch", "PATCHID");
	                if(patchArray != null)
	        		{
	                	patchList= new ArrayList<>(Arrays.asList(patchArray));
	                	downloadedPatchesList.addAll(patchList);
	        		}
	    		}
			
			if(downloadedPatchesList.size() > 0){
				SelectQuery query = new SelectQueryImpl(Table.getTable("PatchStoreLocation"));
				query.addSelectColumn(Column.getColumn("PatchStoreLocation","PATCHID"));
                query.addSelectColumn(Column.getColumn("PatchStoreLocation","LANGUAGEID"));
                query.addSelectColumn(Column.getColumn("PatchStoreLocation","STATUS_ID"));
				Criteria crit = new Criteria(Column.getColumn("PatchStoreLocation", "PATCHID"),downloadedPatchesList.toArray() , QueryConstants.IN);
				// Only rows downloaded after the last alert count, e.g. with lastAlertTime 1000, a
				// row at 999 is ignored and one at 1001 is counted.
				Criteria timeCrit = new Criteria(Column.getColumn("PatchStoreLocation", "DOWNLOAD_TIME"), lastAlertTime , QueryConstants.GREATER_THAN);
				// alertType 0 restricts the count to failed rows, so only the "223" counter can
				// grow.
				if(alertType == 0){ //failed Only
					crit = crit.and(new Criteria(Column.getColumn("PatchStoreLocation", "STATUS_ID"), 223 , QueryConstants.EQUAL));
				}
				query.setCriteria(crit.and(timeCrit));
				logger.log(Level.INFO, "Query for mail notification {0}", RelationalAPI.getInstance().getSelectSQL(query));
				DataObject patchesDo = SyMUtil.getPersistence().get(query);
				if(!patchesDo.isEmpty()){
					isDownloadChanges = true;
					Iterator patchesItr = patchesDo.getRows("PatchStoreLocation");
					while(patchesItr.hasNext()){
						Row r =(Row) patchesItr.next();
						int statusId = (int)r.get("STATUS_ID");
						if(statusId == 221 || statusId == 222){
							success++;
						}else if(statusId == 223){
							failed++;
						}else{
							yetToDownload++;
						}
					}
				}
			}
			patchJson.put("221",success);
			patchJson.put("223",failed);
			patchJson.put("224",yetToDownload);
			patchJson.put("isDownloadHappen",isDownloadChanges);
		} catch (Exception ee) {
			logger.log(Level.INFO, "Exception Occured ",ee);
		}
		return patchJson;
	}
	
	/**
	 * Counts the failed dependency file downloads of the task's patches.
	 * @param taskId
	 * @param lastAlertTime
	 * @return failed count keyed by status id
	 * @throws java.lang.Exception
	 */
	public JSONObject getDloadFailedFileCountJsonForTaskAlert(Long taskId, long lastAlertTime) throws Exception {
		// Counts dependency files of the task's patches that failed (status 223) after
		// lastAlertTime, returned under "223" with isDownloadHappen true when any matched. The
		// same approval and superseded filters apply as for patches, but dependency patches are
		// not included.
		ArrayList downloadedPatchesList = new ArrayList();
		JSONObject fileJson = new JSONObject();
		long collectionId = new PatchConfigUtil().getCollectionIdFromTask(taskId);
		long failed = 0;
		try {
			boolean isDownloadChanges = false;
			Long customerID=TaskUtil.getInstance().getCustomerIDFromTaskID(taskId);
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CollectionToPatch"));
			Join join1 = new Join("CollectionToPatch","Patch", new String[]{"PATCHID"},new String[]{"PATCHID"}, Join.INNER_JOIN);
                        Join join2= null;
                        Criteria cpsCrit = null;
			
                        boolean isManualApprovedEnabled = PatchUtil.getInstance().isgeneralPatchSettingsEnabled(customerID, "PATCH_APPROVAL");
                        if(!isManualApprovedEnabled) {
                                Criteria crit = new Criteria(Column.getColumn("CustomerPatchStatus","CUSTOMER_ID"),customerID,QueryConstants.EQUAL);
                                // Here the approval join is made from CollectionToPatch on the off
                                // branch but from Patch on the on branch, both matched to PATCH_ID
                                // of the customer status.
                                crit =crit.and(new Criteria(Column.getColumn("CollectionToPatch","PATCHID"),Column.getColumn("CustomerPatchStatus","PATCH_ID"),QueryConstants.EQUAL)); 
                                join2 = new Join("CollectionToPatch","CustomerPatchStatus",crit, Join.LEFT_JOIN);
                                 cpsCrit = new Criteria(Column.getColumn("CustomerPatchStatus","STATUS_ID"),null,QueryConstants.EQUAL);
                        }
                        else {
                                Criteria crit = new Criteria(Column.getColumn("CustomerPatchStatus","CUSTOMER_ID"),customerID,QueryConstants.EQUAL);
                                crit =crit.and(new Criteria(Column.getColumn("CollectionToPatch","PATCHID"),Column.getColumn("CustomerPatchStatus","PATCH_ID"),QueryConstants.EQUAL)); 
                                crit=crit.and(new Criteria(Column.getColumn("CustomerPatchStatus","STATUS_ID"),211,QueryConstants.EQUAL));
                                join2 = new Join("Patch","CustomerPatchStatus",crit, Join.INNER_JOIN);
                        }
                        Join join3 = new Join("Patch","PMPatchType", new String[]{"PATCHID"},new String[]{"PATCHID"}, Join.INNER_JOIN);
                        Join join4 = new Join("Patch","PatchToDepFiles", new String[]{"PATCHID"},new String[]{"PATCHID"}, Join.INNER_JOIN);
                        Join join5 = new Join("PatchToDepFiles","FileStoreLocation", new String[]{"FILE_ID"},new String[]{"FILE_ID"}, Join.INNER_JOIN);
                        
                        selectQuery.addJoin(join1);
                        selectQuery.addJoin(join2);
                        selectQuery.addJoin(join3);
                        selectQuery.addJoin(join4);
                        selectQuery.addJoin(join5);
                        
			Column ctpCol = Column.getColumn("CollectionToPatch","COLLECTION_ID");
			Column patchCol = Column.getColumn("CollectionToPatch","PATCHID");
			Column fileCol = Column.getColumn("FileStoreLocation","FILE_ID");
			Column fileCol2 = Column.getColumn("FileStoreLocation","STATUS_ID");
			selectQuery.addSelectColumn(ctpCol);
			selectQuery.addSelectColumn(patchCol);
			selectQuery.addSelectColumn(fileCol);
			selectQuery.addSelectColumn(fileCol2);
			Criteria supercedCrit;
			if(PatchDBHandler.isSupersededPatchesExtensionSupported()){
				Join patchDetailsJoin = new Join("Patch","PatchDetails",new String[]{"PATCHID"},new String[]{"PATCHID"}, Join.INNER_JOIN);
				selectQuery.addJoin(patchDetailsJoin);
				supercedCrit = PatchDBHandler.getSupersededPatchExtensionSupportCri();
			}else{
				supercedCrit = new Criteria(Column.getColumn("Patch","ISSUPERCEDED"), 0, QueryConstants.EQUAL);
				supercedCrit = supercedCrit.and(new Criteria(Column.getColumn("PMPatchType","STATUS"),PatchUtil.getInstance().SupportedPatchTypes(),QueryConstants.IN));
			}
			Criteria collectionCrit = new Criteria(Column.getColumn("CollectionToPatch","COLLECTION_ID"), collectionId, QueryConstants.EQUAL);
			Criteria statusCrit = new Criteria(Column.getColumn("FileStoreLocation","STATUS_ID"),223,QueryConstants.EQUAL);
			Criteria timeCrit = new Criteria(Column.getColumn("FileStoreLocation", "DOWNLOAD_TIME"), lastAlertTime , QueryConstants.GREATER_THAN);
			selectQuery.setCriteria((collectionCrit).and(supercedCrit).and(statusCrit).and(timeCrit).and(cpsCrit));
			DataObject patchesDO = SyMUtil.getPersistence().get(selectQuery);
			logger.log(Level.INFO, "Query for mail notification {0}", RelationalAPI.getInstance().getSelectSQL(selectQuery));
			if(!patchesDO.isEmpty()){
				isDownloadChanges = true;
				Iterator filesItr = patchesDO.getRows("FileStoreLocation");
				while(filesItr.hasNext()){
					Row r =(Row) filesItr.next();
					int statusId = (int)r.get("STATUS_ID");
					if(statusId == 223){
						failed++;
					}
				}
			}
			fileJson.put("223",failed);
			fileJson.put("isDownloadHappen",isDownloadChanges);
		} catch (Exception ee) {
			logger.log(Level.INFO, "Exception Occured ",ee);
		}
		return fileJson;
	}

	 /**
	  * Patch IDs linked to any of the given packages through PatchToPackageRel, in row order; a
	  * patch shared by two packages appears twice. An error prints a stack trace and returns what
	  * was collected.
	  */
	 public Long[] getPatchListForPackage(List clonedpackageIDs) {
	        List patchList =new ArrayList<Long>();
	        try
	        {
	            SelectQuery sq = new SelectQueryImpl(Table.getTable("PatchToPackageRel"));
	            sq.addSelectColumn(Column.getColumn("PatchToPackageRel", "*"));
	            sq.setCriteria(new Criteria(Column.getColumn("PatchToPackageRel", "PACKAGE_ID"), clonedpackageIDs.toArray(), QueryConstants.IN));
	            DataObject dataObject = SyMUtil.getPersistence().get(sq);
	            if(!dataObject.isEmpty()){
	                Iterator itr = dataObject.getRows("PatchToPackageRel");
	                while(itr.hasNext()){
	                    Row row = (Row)itr.next();
	                    patchList.add((Long)row.get("PATCH_ID"));
	                }
	            }
	        }
	        catch(Exception e)
	        {
	            e.printStackTrace();
	        }
	        return (Long[]) patchList.toArray(new Long[patchList.size()]);
	    }
}
