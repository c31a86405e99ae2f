/*
 * Manages per-app feedback collection for managed devices. It turns the setting on or off, queues
 * a background summary sync, reports sync progress and turns stored per-device feedback rows into
 * JSON. Enabling and disabling change the stored settings through AppFeedbackUtil and then queue a
 * catalog sync command to the app's associated devices. Both read paths extend the query from
 * AppFeedbackUtil.getDeviceToFeedbackKeyQuery with joins to MdPackageToAppGroup and
 * MdAppGroupDetails. They share constructIndividualFeedbackJSON to build each feedback entry. The
 * class holds no state apart from a static logger, so no call order between its public methods is
 * required.
 */
package com.me.mdm.server.apps.config.feedback;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.apps.AppsUtil;
import com.adventnet.sym.server.mdm.command.DeviceCommandRepository;
import com.adventnet.sym.server.mdm.util.MDMDBUtil;
import com.adventnet.sym.server.mdm.util.MDMStringUtils;
import com.adventnet.sym.server.mdm.util.MDMUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.dmj.core.paging.PagingUtil;
import com.me.mdm.api.APIUtil;
import com.me.mdm.api.error.APIHTTPException;
import com.me.mdm.server.apps.config.feedback.model.AppFeedbackSettingsModel;
import com.me.mdm.server.apps.config.feedback.model.AppFeedbackSyncStatusModel;
import com.me.mdm.server.notification.NotificationHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppFeedbackHandler {

    /**
     * Shared by every instance and written under the app-management logger name, so feedback
     * errors appear alongside other app-management logs.
     */
    private static Logger logger = Logger.getLogger("MDMAppMgmtLogger");

    /**
     * Status 1 is written before anything is queued, so a status read right after this call
     * already reports "InProgress". A false result from checkAndUpdateSyncStatus is treated as
     * feedback collection being off: it is logged and turned into a COM0015 API error, and no task
     * is queued. Otherwise the task runs later on the scheduler's "mdmPool" pool, so this method
     * returns before the summary is built.
     */
    public void syncFeedbackSummary(Long packageId, Long customerId, String userName) {
        Boolean updateSuccess = AppFeedbackUtil.checkAndUpdateSyncStatus(packageId, customerId, 1);
        if (!updateSuccess) {
            logger.log(Level.SEVERE, "Fetch app feedback is not enabled for the app : {0}", packageId);
            throw new APIHTTPException("COM0015", new Object[]{"Collect App Feedback not enabled"});
        } else {
            HashMap taskInfoMap = new HashMap();
            taskInfoMap.put("taskName", "AppFeedbackSummaryUpdateTask");
            taskInfoMap.put("schedulerTime", System.currentTimeMillis());
            taskInfoMap.put("poolName", "mdmPool");
            // Properties rejects null values, so a null customerId, userName or packageId throws
            // NullPointerException here before the task is queued.
            Properties taskProps = new Properties();
            taskProps.put("CUSTOMER_ID", customerId);
            taskProps.put("userName", userName);
            taskProps.put("PACKAGE_ID", packageId);

            logger.log(Level.INFO, "App Feedback Summary sync for package id {0} has been queued",packageId);
            // The task class is named by string and receives only the three properties set above,
            // so any extra input the task needs must be added to taskProps.
            ApiFactoryProvider.getSchedulerAPI().executeAsynchronously("com.me.mdm.server.apps.config.feedback.task.AppFeedbackSummaryUpdateTask", taskInfoMap, taskProps);
        }
    }

    /**
     * Maps the stored numeric SYNC_STATUS to a label. A missing status or 0 gives "NoSync", 1 or 2
     * gives "InProgress", 3 gives "Completed" and 4 gives "Failed". Any other non-zero value
     * leaves the status unset on the returned model. Only the Completed and Failed cases fill
     * lastSync, and only Failed fills failureReason.
     */
    public AppFeedbackSyncStatusModel getFeedbackSummarySyncStatus(Long packageId, Long customerId) {
        JSONObject syncDetailsJSON = AppFeedbackUtil.getAppFeedbackSyncDetailsJSON(packageId, customerId);
        int status = syncDetailsJSON.optInt("SYNC_STATUS", 0);
        AppFeedbackSyncStatusModel appFeedbackSyncStatusModel = new AppFeedbackSyncStatusModel();
        if (status != 0) {
            if (status == 1 || status == 2) {
                appFeedbackSyncStatusModel.setSyncStatus("InProgress");
            } else if (status == 3) {
                appFeedbackSyncStatusModel.setSyncStatus("Completed");
                Long lastSyncTime = syncDetailsJSON.optLong("LAST_SYNC_TIME", 0L);
                // A stored time of 0, or a missing one, is shown as "--" rather than as epoch
                // zero. For example, SYNC_STATUS 3 with no LAST_SYNC_TIME gives Completed with
                // lastSync "--".
                String lastSyncTimeStr = (lastSyncTime != 0) ? String.valueOf(lastSyncTime) : "--";
                appFeedbackSyncStatusModel.setLastSync(lastSyncTimeStr);
            } else if(status == 4) {
                appFeedbackSyncStatusModel.setSyncStatus("Failed");
                Long lastSyncTime = syncDetailsJSON.optLong("LAST_SYNC_TIME", 0L);
                String lastSyncTimeStr = (lastSyncTime != 0) ? String.valueOf(lastSyncTime) : "--";
                appFeedbackSyncStatusModel.setLastSync(lastSyncTimeStr);
                String failureReason = syncDetailsJSON.optString("REMARKS", "--");
                appFeedbackSyncStatusModel.setFailureReason(failureReason);
            }
        } else {
            appFeedbackSyncStatusModel.setSyncStatus("NoSync");
        }
        return appFeedbackSyncStatusModel;
    }

    /**
     * The settings row is written before the command is queued, so devices that sync their app
     * catalog in response already find feedback enabled.
     */
    public void enableAppFeedbackSettings(Long packageId, Long customerId) throws Exception {
        AppFeedbackUtil.addOrUpdateAppFeedbackSettingsInDO(packageId, customerId, Boolean.TRUE, 0, null);
        invokeSyncAppCatalogCommand(packageId, customerId);
    }

    /**
     * Deletes the stored sync details for the package and then pushes the same catalog sync as
     * enabling does, so devices also pick up the removal.
     */
    public void disableAppFeedbackSettings(Long packageId, Long customerId) throws Exception {
        AppFeedbackUtil.deleteAppFeedbackSyncDetails(packageId,customerId);
        invokeSyncAppCatalogCommand(packageId,customerId);
    }

    /**
     * Resolves the package to its app group, looks up the devices associated with that group and
     * queues an Android app-catalog sync for them. The command is added before the notification is
     * sent, so a device that reacts to the notification finds the command waiting. When no device
     * is associated, getOrDefault yields an empty list and nothing is queued or sent.
     */
    private void invokeSyncAppCatalogCommand(Long packageId, Long customerId) throws Exception {
        Long appGroupId = AppsUtil.getInstance().getAppGroupId(packageId);
        List appGroupIds = new ArrayList();
        appGroupIds.add(appGroupId);
        HashMap appsToDevices = new AppsUtil().getDevicesAssociatedWithApps(appGroupIds, customerId, 2);
        List devicesList = (List) appsToDevices.getOrDefault(appGroupId, new ArrayList());
        if (!devicesList.isEmpty()) {
            DeviceCommandRepository.getInstance().addAndroidSyncAppCatalogCmd(devicesList);
            NotificationHandler.getInstance().SendNotification(devicesList, 2);
        }
    }

    public AppFeedbackSettingsModel getAppFeedbackSettings(Long packageId, Long customerId) {
        AppFeedbackSettingsModel appFeedbackSettingsModel = new AppFeedbackSettingsModel();
        JSONObject syncDetailsJSON = AppFeedbackUtil.getAppFeedbackSyncDetailsJSON(packageId, customerId);
        // optBoolean defaults to false, so a package with no stored sync details is reported as
        // disabled.
        Boolean collectFeedback = syncDetailsJSON.optBoolean("COLLECT_FEEDBACK");
        appFeedbackSettingsModel.setEnableFeedback(collectFeedback);
        // The device-collected flag is only looked up when collection is enabled. Otherwise it
        // keeps the model's default value.
        if(collectFeedback) {
            Boolean isFeedbackFetched = AppFeedbackUtil.checkIfFeedbackFetchedFromDevice(packageId, customerId);
            appFeedbackSettingsModel.setDeviceFeedbackCollected(isFeedbackFetched);
        }
        return appFeedbackSettingsModel;
    }

    /**
     * Builds the feedback of one app on one device. Both criteria are applied together, so every
     * row belongs to that single app group and device. Any exception is logged and swallowed, and
     * the caller then gets an empty JSON object, the same result as when no feedback exists.
     */
    public JSONObject getFeedbackOfSpecificAppForResource(Long resourceId, Long appGroupId) {
        JSONObject feedBackJSON = new JSONObject();
        JSONArray feedbackArray =  new JSONArray();
        try {
            SelectQuery selectQuery = AppFeedbackUtil.getDeviceToFeedbackKeyQuery();
            selectQuery.addJoin(new Join("MdPackageToFeedbackKeyRel", "MdPackageToAppGroup", new String[]{"PACKAGE_ID"}, new String[]{"PACKAGE_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("MdPackageToAppGroup", "MdAppGroupDetails", new String[]{"APP_GROUP_ID"}, new String[]{"APP_GROUP_ID"}, Join.INNER_JOIN));
            selectQuery.addSelectColumn(Column.getColumn("MdPackageToAppGroup", "PACKAGE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("MdPackageToAppGroup", "APP_GROUP_ID"));
            selectQuery.addSelectColumn(Column.getColumn("MdAppGroupDetails", "APP_GROUP_ID"));
            selectQuery.addSelectColumn(Column.getColumn("MdAppGroupDetails", "IDENTIFIER"));
            selectQuery.addSelectColumn(Column.getColumn("MdAppGroupDetails", "GROUP_DISPLAY_NAME"));
            Criteria appGroupCriteria = new Criteria(Column.getColumn("MdAppGroupDetails", "APP_GROUP_ID"), appGroupId, QueryConstants.EQUAL);
            Criteria deviceCriteria = new Criteria(Column.getColumn("DeviceToAppFeedbackStatus", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL);
            selectQuery.setCriteria(appGroupCriteria.and(deviceCriteria));
            DataObject dataObject = MDMUtil.getPersistence().get(selectQuery);
            List<Long> tempAppKeyIds = new ArrayList<>();
            if (dataObject != null && !dataObject.isEmpty()) {
                Iterator<Row> deviceToKeyStatusItr = dataObject.getRows("DeviceToAppFeedbackStatus");
                while (deviceToKeyStatusItr.hasNext()) {
                    Row row = deviceToKeyStatusItr.next();
                    Long appFeedbackKeyId = (Long) row.get("APPFEEDBACK_KEY_ID");
                    // Only the first status row met for each feedback key is emitted. Later rows
                    // with the same APPFEEDBACK_KEY_ID are skipped, so each key appears at most
                    // once in the output.
                    if(tempAppKeyIds.contains(appFeedbackKeyId)){
                        continue;
                    }
                    Criteria appKeyCriteria = new Criteria(Column.getColumn("MdPackageToFeedbackKeyRel","APPFEEDBACK_KEY_ID"), appFeedbackKeyId, QueryConstants.EQUAL);
                    // The key name is read from the same fetched DataObject, matched by key id, so
                    // no further database query is made per row.
                    Row appKeyRow = dataObject.getRow("MdPackageToFeedbackKeyRel", appKeyCriteria);
                    String keyName = (String) appKeyRow.get("FEEDBACK_KEY");
                    feedbackArray = constructIndividualFeedbackJSON(row, keyName, feedbackArray);
                    tempAppKeyIds.add(appFeedbackKeyId);
                }
                // The app group criteria limits the result to one group, so the first
                // MdAppGroupDetails row is that app's identifier and display name.
                Row appGroupDetailsRow = dataObject.getFirstRow("MdAppGroupDetails");
                String bundleId = (String) appGroupDetailsRow.get("IDENTIFIER");
                String appName = (String) appGroupDetailsRow.get("GROUP_DISPLAY_NAME");
                // The three fields are only added when at least one feedback entry was built. An
                // app with no feedback yields an empty object, not an empty array.
                if(feedbackArray.length() > 0) {
                    feedBackJSON.put("Feedback".toLowerCase(), feedbackArray);
                    feedBackJSON.put("PackageName".toLowerCase(), bundleId);
                    feedBackJSON.put("app_name", appName);
                }
            }
        }
        catch (Exception ex) {
           logger.log(Level.SEVERE, "Exception in getFeedbackOfSpecificAppForResource", ex);
        }
        return feedBackJSON;
    }

    /**
     * Appends one entry to the array it is given and returns that same array, so callers can
     * reassign or ignore the result. Key names are lowercased, e.g.
     * {"key":k,"severity":2,"timestamp":t}. "message" and "data" are omitted when empty. SEVERITY
     * is unboxed to int, so a null value there throws NullPointerException.
     */
    private JSONArray constructIndividualFeedbackJSON(Row deviceToKeyStatusRow, String keyName, JSONArray feedbackArray) {
        JSONObject individualFeedbackJSON = new JSONObject();
        int severity = (int) deviceToKeyStatusRow.get("SEVERITY");
        String message = (String) deviceToKeyStatusRow.get("FEEDBACK_MESSAGE");
        String data = (String) deviceToKeyStatusRow.get("FEEDBACK_DATA");
        Long reportedAt = (Long) deviceToKeyStatusRow.get("UPDATED_AT");
        individualFeedbackJSON.put("Key".toLowerCase(), keyName);
        individualFeedbackJSON.put("Severity".toLowerCase(),severity);
        if(!MDMStringUtils.isEmpty(message)) {
            individualFeedbackJSON.put("Message".toLowerCase(), message);
        }
        if(!MDMStringUtils.isEmpty(data)) {
            individualFeedbackJSON.put("Data".toLowerCase(), data);
        }
        individualFeedbackJSON.put("TimeStamp".toLowerCase(), reportedAt);
        feedbackArray.put(individualFeedbackJSON);
        return feedbackArray;
    }

    /**
     * Lists feedback for every app on the device taken from "device_id". The result is optionally
     * filtered by a name search, sorted and paged by app rather than by feedback row. The request
     * must contain msg_header.filters, or getJSONObject throws JSONException. When nothing
     * matches, the returned object has neither "paging" nor "config_feedbacks".
     */
    public JSONObject getAppFeedbacksForDevice(JSONObject requestJSON) throws Exception {
        JSONObject feedbackJSON = new JSONObject();
        JSONArray arrayOfFeedBacks = new JSONArray();
        Long resourceID = APIUtil.getResourceID(requestJSON, "device_id");
        SelectQuery selectQuery = AppFeedbackUtil.getDeviceToFeedbackKeyQuery();
        selectQuery.addJoin(new Join("MdPackageToFeedbackKeyRel", "MdPackageToAppGroup", new String[]{"PACKAGE_ID"}, new String[]{"PACKAGE_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("MdPackageToAppGroup", "MdAppGroupDetails", new String[]{"APP_GROUP_ID"}, new String[]{"APP_GROUP_ID"}, Join.INNER_JOIN));
        selectQuery.addSelectColumn(Column.getColumn("MdPackageToAppGroup", "PACKAGE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("MdPackageToAppGroup", "APP_GROUP_ID"));
        selectQuery.addSelectColumn(Column.getColumn("MdAppGroupDetails", "APP_GROUP_ID"));
        selectQuery.addSelectColumn(Column.getColumn("MdAppGroupDetails", "IDENTIFIER"));
        selectQuery.addSelectColumn(Column.getColumn("MdAppGroupDetails", "GROUP_DISPLAY_NAME"));
        Criteria deviceCriteria = new Criteria(Column.getColumn("DeviceToAppFeedbackStatus", "RESOURCE_ID"), resourceID, QueryConstants.EQUAL);
        selectQuery.setCriteria(deviceCriteria);
        PagingUtil pagingUtil = APIUtil.getNewInstance().getPagingParams(requestJSON);
        boolean selectAll = APIUtil.getBooleanFilter(requestJSON, "select_all", false);
        String search = requestJSON.getJSONObject("msg_header").getJSONObject("filters").optString("search",null);
        if(search != null) {
            // CONTAINS matches the search text anywhere within the app's display name.
            Criteria searchCriteria = new Criteria(new Column("MdAppGroupDetails", "GROUP_DISPLAY_NAME"),search,QueryConstants.CONTAINS);
            selectQuery.setCriteria(selectQuery.getCriteria().and(searchCriteria));
        }
        // The count is taken over MdAppGroupDetails.APP_GROUP_ID after the search criteria is
        // applied, so paging totals count apps, not feedback rows.
        int count = MDMDBUtil.getCount(selectQuery, "MdAppGroupDetails", "APP_GROUP_ID");//appsCount
        if (count != 0) {
            JSONObject pagingJSON = pagingUtil.getPagingJSON(count);
            if (pagingJSON != null) {
                feedbackJSON.put("paging", pagingJSON);
            }
            // With select_all, no sort or range is applied and the feedback of every matching app
            // is returned. The paging JSON computed above is still included.
            if (!selectAll) {
                JSONObject orderByJSON = pagingUtil.getOrderByJSON();
                if (orderByJSON != null && orderByJSON.has("orderby")) {
                    // Any sortorder other than exactly "asc" sorts descending. Only an orderby of
                    // "app_name" adds a sort column, so any other orderby value leaves the rows
                    // unsorted. With no orderby at all, apps are sorted by name ascending.
                    Boolean isSortOrderASC = String.valueOf(orderByJSON.get("sortorder")).equals("asc");
                    if (String.valueOf(orderByJSON.get("orderby")).equalsIgnoreCase("app_name")) {
                        selectQuery.addSortColumn(new SortColumn("MdAppGroupDetails", "GROUP_DISPLAY_NAME", isSortOrderASC));
                    }
                } else {
                    selectQuery.addSortColumn(new SortColumn("MdAppGroupDetails", "GROUP_DISPLAY_NAME", true));
                }
                // The range pages the apps, not their feedback key rows: the page's app groups are
                // read first, in the same order, and the rows are then those of these apps.
                SelectQuery appGroupQuery = (SelectQuery) selectQuery.clone();
                // Loops over a copy of the column list, since the loop body removes columns from
                // the query as it goes.
                for (Column column : new ArrayList<Column>(appGroupQuery.getSelectColumns())) {
                    appGroupQuery.removeSelectColumn(column);
                }
                // Keeping only the group id and the name, which is also the sort column, lets
                // DISTINCT return one row per app. The range therefore counts apps. For example,
                // start index 20 and limit 10 select the 21st to 30th apps by name.
                appGroupQuery.addSelectColumn(Column.getColumn("MdAppGroupDetails", "APP_GROUP_ID"));
                appGroupQuery.addSelectColumn(Column.getColumn("MdAppGroupDetails", "GROUP_DISPLAY_NAME"));
                appGroupQuery.setDistinct(true);
                appGroupQuery.setRange(new Range(pagingUtil.getStartIndex(), pagingUtil.getLimit()));
                List appGroupIds = MDMDBUtil.getColumnValuesAsList(DataAccess.get(appGroupQuery).getRows("MdAppGroupDetails"), "APP_GROUP_ID");
                // Restricts the full query to the app groups of the current page, so all feedback
                // rows of those apps are fetched together.
                selectQuery.setCriteria(selectQuery.getCriteria().and(new Criteria(Column.getColumn("MdAppGroupDetails", "APP_GROUP_ID"), appGroupIds.toArray(), QueryConstants.IN)));
            }
            DataObject dataObject = DataAccess.get(selectQuery);
            HashMap<Long, String> appGroupToName = new HashMap<>();
            HashMap<Long, String> appGroupToIdentifier = new HashMap<>();
            // A LinkedHashMap keeps app groups in the order first met, which sets the order of
            // "config_feedbacks". The two plain HashMaps are only used for lookups.
            HashMap<Long, List<Long>> appGroupToKeyIds = new LinkedHashMap<>();
            Iterator<Row> keyIdsItr = dataObject.getRows("MdPackageToFeedbackKeyRel");
            while (keyIdsItr.hasNext()) {
                Row row = keyIdsItr.next();
                Long appFeedbackKeyId = (Long) row.get("APPFEEDBACK_KEY_ID");
                Long packageId = (Long) row.get("PACKAGE_ID");
                Criteria packageCriteria = new Criteria(Column.getColumn("MdPackageToAppGroup", "PACKAGE_ID"), packageId, QueryConstants.EQUAL);
                 // Resolves the key's package to its app group inside the fetched DataObject
                 // through a join on MdPackageToAppGroup, without another query.
                 Row appGroupDetailsRow = dataObject.getRow("MdAppGroupDetails", packageCriteria, new Join("MdAppGroupDetails", "MdPackageToAppGroup", new String[] {"APP_GROUP_ID"}, new String[] {"APP_GROUP_ID"}, Join.INNER_JOIN));
                Long appGroupId = (Long) appGroupDetailsRow.get("APP_GROUP_ID");
                String identifier = (String) appGroupDetailsRow.get("IDENTIFIER");
                String appName = (String) appGroupDetailsRow.get("GROUP_DISPLAY_NAME");
                appGroupToName.put(appGroupId, appName);
                appGroupToIdentifier.put(appGroupId, identifier);
                // Several packages can belong to one app group, so key ids are merged per group: a
                // new list is built with the current key first, followed by those already
                // collected. For example, keys 5 then 7 for group 9 give [7, 5]. This order only
                // feeds the IN criteria below.
                List tempKeyIdsList =  new ArrayList();
                tempKeyIdsList.add(appFeedbackKeyId);
                if(appGroupToKeyIds.containsKey(appGroupId)) {
                    List updatedList = appGroupToKeyIds.get(appGroupId);
                    tempKeyIdsList.addAll(updatedList);
                }
                appGroupToKeyIds.put(appGroupId, tempKeyIdsList);
            }
            // Second pass: one JSON entry per app group. Groups come out in the order they were
            // first met among the query's rows.
            Iterator appGroupItr = appGroupToKeyIds.keySet().iterator();
            while(appGroupItr.hasNext()) {
                Long appGroupId = (Long) appGroupItr.next();
                List<Long> appFeedbackKeyIdsForApp = appGroupToKeyIds.get(appGroupId);
                // Selects this device's status rows for all the keys of this app group. The
                // per-key check below keeps only the first row for each key.
                Criteria keyIdsCri = new Criteria(Column.getColumn("DeviceToAppFeedbackStatus", "APPFEEDBACK_KEY_ID"), appFeedbackKeyIdsForApp.toArray(), QueryConstants.IN);
                Iterator<Row> deviceToKeyStatusItr = dataObject.getRows("DeviceToAppFeedbackStatus", keyIdsCri);
                List<Long> tempAppKeyIds = new ArrayList<>();
                JSONArray individualAppFeedbackArray = new JSONArray();
                JSONObject individualAppFeedbackJSON = new JSONObject();
                while (deviceToKeyStatusItr.hasNext()) {
                    Row row = deviceToKeyStatusItr.next();
                    Long appFeedbackKeyId = (Long) row.get("APPFEEDBACK_KEY_ID");
                    if(tempAppKeyIds.contains(appFeedbackKeyId)){
                        continue;
                    }
                    Criteria appKeyCriteria = new Criteria(Column.getColumn("MdPackageToFeedbackKeyRel","APPFEEDBACK_KEY_ID"), appFeedbackKeyId, QueryConstants.EQUAL);
                    Row appKeyRow = dataObject.getRow("MdPackageToFeedbackKeyRel", appKeyCriteria);
                    String keyName = (String) appKeyRow.get("FEEDBACK_KEY");
                    individualAppFeedbackArray = constructIndividualFeedbackJSON(row, keyName, individualAppFeedbackArray);
                    tempAppKeyIds.add(appFeedbackKeyId);
                }
                // Each app gets its feedback array, its identifier under "packagename" and its
                // display name under "app_name", read from the maps filled in the first pass.
                individualAppFeedbackJSON.put("Feedback".toLowerCase(), individualAppFeedbackArray);
                individualAppFeedbackJSON.put("PackageName".toLowerCase(), appGroupToIdentifier.get(appGroupId));
                individualAppFeedbackJSON.put("app_name", appGroupToName.get(appGroupId));
                arrayOfFeedBacks.put(individualAppFeedbackJSON);
            }
            feedbackJSON.put("config_feedbacks", arrayOfFeedBacks);
        }
        return feedbackJSON;
    }


    /**
     * Matching is exact and case-sensitive: "INFO" gives 1, "ERROR" gives 2 and anything else,
     * such as "info", gives -1. A null argument throws NullPointerException because equals is
     * called on it.
     */
    public int getFeedbackSeverity(String severityStr) {
        if (severityStr.equals("INFO")) {
            return 1;
        } else if (severityStr.equals("ERROR")) {
            return 2;
        } else {
            return -1;
        }
    }
}
