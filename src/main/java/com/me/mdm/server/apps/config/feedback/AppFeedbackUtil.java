/*
 * Keeps per-app feedback configuration and device-reported feedback in step across several tables:
 * AppFeedbackSyncDetails holds whether a package collects feedback and its sync state,
 * MdPackageToFeedbackKeyRel maps each chosen config key to an id with a display title and path,
 * DeviceToAppFeedbackStatus stores each device's latest report per key, and
 * AppFeedbackToDeviceCountSummary stores per-key, per-severity device counts. Keys are registered
 * first by walking the app config template, and their ids are then used to store device reports.
 * Summary counts are rebuilt from the stored reports. A periodic cleanup removes old reports
 * customer by customer. Most methods log and swallow exceptions, so callers see empty, null or
 * false results instead of errors.
 */
package com.me.mdm.server.apps.config.feedback;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sym.server.mdm.apps.MDMAppMgmtHandler;
import com.adventnet.sym.server.mdm.util.MDMStringUtils;
import com.adventnet.sym.server.mdm.util.MDMUtil;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.mdm.server.apps.config.AppConfigDataHandler;
import com.me.mdm.server.apps.multiversion.AppVersionDBUtil;
import com.me.mdm.server.onelinelogger.MDMOneLineLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppFeedbackUtil{

    private static final Logger logger = Logger.getLogger("MDMAppMgmtLogger");

    /**
     * Maps each requested key name to its stored key id for a package that collects feedback;
     * requested keys not configured for the package are left out. It returns null when feedback is
     * not enabled for the package, or when the query fails before the map is built. Otherwise it
     * returns a map that may be empty, so callers must tell null apart from empty.
     */
    public static Map<String, Long> validateAndFetchFeedbackKeyIds(Long packageId, List<String> feedbackKeyList) {
        Map<String, Long> feedbackKeysToKeyIds;
        feedbackKeysToKeyIds = null;
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AppFeedbackSyncDetails"));
            // A left join keeps the AppFeedbackSyncDetails row even when no keys exist yet, so an
            // enabled package with no keys gives a non-empty result and an empty map, not null.
            selectQuery.addJoin(new Join("AppFeedbackSyncDetails", "MdPackageToFeedbackKeyRel", new String[]{"PACKAGE_ID"}, new String[]{"PACKAGE_ID"}, Join.LEFT_JOIN));
            Criteria packageCriteria = new Criteria(Column.getColumn("AppFeedbackSyncDetails", "PACKAGE_ID"), packageId, QueryConstants.EQUAL);
            Criteria collectFeedbackCriteria = new Criteria(Column.getColumn("AppFeedbackSyncDetails", "COLLECT_FEEDBACK"), true, QueryConstants.EQUAL);
            selectQuery.setCriteria(packageCriteria.and(collectFeedbackCriteria));
            selectQuery.addSelectColumn(Column.getColumn("AppFeedbackSyncDetails", "PACKAGE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("AppFeedbackSyncDetails", "COLLECT_FEEDBACK"));
            selectQuery.addSelectColumn(Column.getColumn("MdPackageToFeedbackKeyRel", "PACKAGE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("MdPackageToFeedbackKeyRel", "APPFEEDBACK_KEY_ID"));
            selectQuery.addSelectColumn(Column.getColumn("MdPackageToFeedbackKeyRel", "FEEDBACK_KEY"));

            DataObject feedbackKeysDO = MDMUtil.getPersistence().get(selectQuery);
            if (feedbackKeysDO == null || feedbackKeysDO.isEmpty()) {
                logger.log(Level.INFO, "Collect App Feedback is not enabled for the app : {0}", packageId);
                return feedbackKeysToKeyIds;
            }
            // An exception inside the loop below leaves a partly filled map, which is still
            // returned.
            feedbackKeysToKeyIds = new HashMap<>();
            for(String key: feedbackKeyList){                                           // keep only the keys configured for this package
                Criteria keyCriteria = new Criteria(Column.getColumn("MdPackageToFeedbackKeyRel", "FEEDBACK_KEY"), key, QueryConstants.EQUAL);
                Row feedbackKeyRow = feedbackKeysDO.getRow("MdPackageToFeedbackKeyRel", keyCriteria);
                if(feedbackKeyRow != null){
                    feedbackKeysToKeyIds.put((String) feedbackKeyRow.get("FEEDBACK_KEY"), (Long) feedbackKeyRow.get("APPFEEDBACK_KEY_ID"));
                }
            }
        }catch(Exception ex){
            logger.log(Level.SEVERE,"Exception occurred in validateAndFetchFeedbackKeyIds", ex);
        }
        return feedbackKeysToKeyIds;
    }

    /**
     * Registers or refreshes the given keys for a package and returns key name to key id.
     * updatedKeys maps key names to ids already stored; keys found there are updated in place and
     * all others are added as new rows. An empty key list or any exception yields an empty map.
     */
    public static Map<String, Long> addOrUpdateAppFeedbackKeyDetails(Long packageId, Long customerId, JSONObject configTemplateJSON, List<String> feedbackKeys, HashMap<String,Long> updatedKeys) {
        Map<String, Long> appFeedbackKeyToKeyId = new HashMap<>();
        try {
            if(!feedbackKeys.isEmpty()) {
                HashMap<String, String> keyToTitleRel = new HashMap<>();
                HashMap<String, String> keyToPathRel = new HashMap<>();
                HashMap<String, HashMap<String,String>> keyDetails = new HashMap<>();

                keyDetails.put("keyToTitle",keyToTitleRel);
                keyDetails.put("keyToPath",keyToPathRel);
                // With no template passed in, the template is loaded for the app of the package's
                // approved release label, so callers that already hold a template can skip those
                // lookups.
                if(configTemplateJSON == null) {
                    Long releaseLabelId = AppVersionDBUtil.getApprovedReleaseLabelForGivePackage(packageId, customerId);
                    HashMap appDetailsMap = MDMAppMgmtHandler.getInstance().getAppDetailsMap(packageId, releaseLabelId);
                    configTemplateJSON = new JSONObject(new AppConfigDataHandler().getAppConfigTemplate((Long) appDetailsMap.get("APP_ID")));
                }

                // A copy of the key list is passed because the walk removes each key as it is
                // found, and feedbackKeys is still needed in full to write every row.
                keyDetails = getConfigKeysPathAndTitle(configTemplateJSON.optJSONArray("restrictions"), new ArrayList<>(feedbackKeys), "--", keyDetails);
                logger.log(Level.INFO, "Fetched config key path and title map : {0}", keyDetails);

                appFeedbackKeyToKeyId = addOrUpdateFeedbackKeyDetailsInDO(packageId,keyDetails,feedbackKeys,updatedKeys);
            }
        }
        catch(Exception ex){
            logger.log(Level.SEVERE, "Exception in addAppFeedbackKeyDetails",ex);
        }
        return appFeedbackKeyToKeyId;
    }

    /**
     * Walks the template's restriction array depth first and records, for each wanted key, its
     * title and the chain of parent bundle titles as its path. Example: key proxy at top level
     * gets path --; inside a bundle titled Network it gets Network; inside Wi-Fi nested in Network
     * it gets Network > Wi-Fi. Found keys are removed from the list, so only the first match in
     * traversal order counts, and once the list is empty deeper calls add nothing. The maps in
     * keyDetails are filled in place and returned.
     */
    private static HashMap<String, HashMap<String,String>> getConfigKeysPathAndTitle(JSONArray configTemplateJSONArray, List<String> feedbackKeys, String keyPath, HashMap<String, HashMap<String,String>> keyDetails) throws JSONException {
        HashMap<String, String> keyToTitleRel = keyDetails.get("keyToTitle");
        HashMap<String, String> keyToPathRel = keyDetails.get("keyToPath");
        if(!feedbackKeys.isEmpty()) {
            for (int i = 0; i < configTemplateJSONArray.length(); i++){

                JSONObject individualJSON = configTemplateJSONArray.getJSONObject(i);
                // The lookup name is lowercased, so the field read is key; an entry without it
                // gives an empty name, which matches no requested key unless an empty key was
                // requested.
                String keyName = individualJSON.optString("Key".toLowerCase());

                if (feedbackKeys.contains(keyName)) {
                    keyToTitleRel.put(keyName, individualJSON.optString("title","--"));
                    keyToPathRel.put(keyName, keyPath);
                    feedbackKeys.remove(keyName);
                }
                // Nested bundles are searched even when the bundle's own key matched, since their
                // children can hold other wanted keys.
                if (individualJSON.has("nestedRestriction") && individualJSON.getJSONArray("nestedRestriction").length() != 0) {
                    String bundleTitle = individualJSON.optString("title", "--");
                    // The -- marker means top level, so the first bundle title starts the path
                    // instead of being appended after it.
                    bundleTitle = keyPath.equals("--") ? bundleTitle : keyPath.concat(" > ").concat(bundleTitle);
                    getConfigKeysPathAndTitle(individualJSON.getJSONArray("nestedRestriction"), feedbackKeys, bundleTitle, keyDetails);
                }
            }
        }
        keyDetails.put("keyToTitle", keyToTitleRel);
        keyDetails.put("keyToPath", keyToPathRel);
        return keyDetails;
    }

    /**
     * Builds one MdPackageToFeedbackKeyRel row per key name and writes them all with a single
     * persistence update. Rows to reuse are found through the ids in updatedKeys, limited to this
     * package; any key without a matching stored row becomes a new row. Returns key name to the id
     * each row holds when it is read, before the update runs.
     */
    private static Map addOrUpdateFeedbackKeyDetailsInDO(Long packageId, HashMap<String, HashMap<String, String>> keyDetails, List<String> feedbackKeys, HashMap<String, Long> updatedKeys) throws DataAccessException {
        HashMap<String, String> keyToTitleRel = keyDetails.get("keyToTitle");
        HashMap<String, String> keyToPathRel = keyDetails.get("keyToPath");
        Map feedbackKeyToKeyId = new HashMap<>();
        // Only ids the caller says already exist are loaded, so stored rows for keys outside
        // updatedKeys are left untouched.
        List<Long> updatedKeyIds = new ArrayList<>(updatedKeys.values());

        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("MdPackageToFeedbackKeyRel"));
        Criteria packageCriteria = new Criteria(Column.getColumn("MdPackageToFeedbackKeyRel", "PACKAGE_ID"), packageId, QueryConstants.EQUAL);
        Criteria keyIdsCriteria = new Criteria(Column.getColumn("MdPackageToFeedbackKeyRel", "APPFEEDBACK_KEY_ID"), updatedKeyIds.toArray(), QueryConstants.IN);
        selectQuery.addSelectColumn(Column.getColumn("MdPackageToFeedbackKeyRel", "PACKAGE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("MdPackageToFeedbackKeyRel", "APPFEEDBACK_KEY_ID"));
        selectQuery.addSelectColumn(Column.getColumn("MdPackageToFeedbackKeyRel", "FEEDBACK_KEY"));
        selectQuery.addSelectColumn(Column.getColumn("MdPackageToFeedbackKeyRel", "FEEDBACK_KEY_PATH"));
        selectQuery.addSelectColumn(Column.getColumn("MdPackageToFeedbackKeyRel", "FEEDBACK_KEY_TITLE"));

        selectQuery.setCriteria(packageCriteria.and(keyIdsCriteria));
        DataObject existingFeedbackKeysDO = MDMUtil.getPersistence().get(selectQuery);

        for(String keyName: feedbackKeys){
            Row keyRow;
            Boolean isAddRow;
            if(!existingFeedbackKeysDO.isEmpty()){
                // A key absent from updatedKeys gets id -1, which matches no loaded row and so
                // falls into the add branch.
                Long keyId = updatedKeys.getOrDefault(keyName, -1L);
                Criteria keyIdCriteria = new Criteria(Column.getColumn("MdPackageToFeedbackKeyRel", "APPFEEDBACK_KEY_ID"), keyId, QueryConstants.EQUAL);
                keyRow = existingFeedbackKeysDO.getRow("MdPackageToFeedbackKeyRel", keyIdCriteria);
                isAddRow = false;
                if(keyRow == null){
                    keyRow = new Row("MdPackageToFeedbackKeyRel");
                    isAddRow = true;
                }
            }
            else {
                keyRow = new Row("MdPackageToFeedbackKeyRel");
                isAddRow = true;
            }
            keyRow.set("PACKAGE_ID", packageId);
            keyRow.set("FEEDBACK_KEY", keyName);
            // A title falls back to the key name and a path to empty. Both are trimmed and cut to
            // 750 and 3000 characters, and a blank result is stored as -- so the columns never
            // hold an empty string.
            String feedbackKeyTitle = keyToTitleRel.getOrDefault(keyName, keyName);
            feedbackKeyTitle = MDMStringUtils.trimStringLenght(feedbackKeyTitle.trim(), 750);
            feedbackKeyTitle = feedbackKeyTitle.isEmpty() ? "--" : feedbackKeyTitle;
            String feedbackKeyPath = keyToPathRel.getOrDefault(keyName, "");
            feedbackKeyPath = MDMStringUtils.trimStringLenght(feedbackKeyPath.trim(), 3000);
            feedbackKeyPath = feedbackKeyPath.isEmpty() ? "--" : feedbackKeyPath;
            keyRow.set("FEEDBACK_KEY_TITLE", feedbackKeyTitle);
            keyRow.set("FEEDBACK_KEY_PATH", feedbackKeyPath);
            if (isAddRow) {
                existingFeedbackKeysDO.addRow(keyRow);
            } else {
                existingFeedbackKeysDO.updateRow(keyRow);
            }
            // The id is read after the row joins the data object but before the update below runs.
            Object appFeedbackKeyId = keyRow.get("APPFEEDBACK_KEY_ID");
            feedbackKeyToKeyId.put(keyName, appFeedbackKeyId);
        }
        if(existingFeedbackKeysDO != null) {
            MDMUtil.getPersistence().update(existingFeedbackKeysDO);
        }
        return feedbackKeyToKeyId;
    }

    /**
     * Refreshes titles and paths of every key already stored for a package that collects feedback,
     * using the template in the given JSON. It reads PACKAGE_ID, CUSTOMER_ID and
     * APP_CONFIG_TEMPLATE, whose APP_CONFIG_FORM object is passed on as the template. A missing
     * PACKAGE_ID reads as 0.
     */
    public static void checkAndUpdateAppFeedbackKeyPath(JSONObject jsonObject) throws DataAccessException {
        Long packageId = jsonObject.optLong("PACKAGE_ID");
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AppFeedbackSyncDetails"));
        // The inner join drops packages that collect feedback but have no keys, so for them
        // nothing below runs.
        selectQuery.addJoin(new Join("AppFeedbackSyncDetails", "MdPackageToFeedbackKeyRel", new String[]{"PACKAGE_ID"}, new String[]{"PACKAGE_ID"}, Join.INNER_JOIN));

        selectQuery.addSelectColumn(Column.getColumn("MdPackageToFeedbackKeyRel", "PACKAGE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("MdPackageToFeedbackKeyRel", "APPFEEDBACK_KEY_ID"));
        selectQuery.addSelectColumn(Column.getColumn("MdPackageToFeedbackKeyRel", "FEEDBACK_KEY"));
        selectQuery.addSelectColumn(Column.getColumn("MdPackageToFeedbackKeyRel", "FEEDBACK_KEY_PATH"));
        selectQuery.addSelectColumn(Column.getColumn("MdPackageToFeedbackKeyRel", "FEEDBACK_KEY_TITLE"));

        Criteria packageCriteria = new Criteria(Column.getColumn("AppFeedbackSyncDetails", "PACKAGE_ID"), packageId, QueryConstants.EQUAL);
        Criteria collectFeedbackCriteria = new Criteria(Column.getColumn("AppFeedbackSyncDetails", "COLLECT_FEEDBACK"), true, QueryConstants.EQUAL);
        selectQuery.setCriteria(packageCriteria.and(collectFeedbackCriteria));

        DataObject feedbackKeysDO = MDMUtil.getPersistence().get(selectQuery);
        HashMap<String, Long> feedbackKeyToKeyId;
        feedbackKeyToKeyId = new HashMap<>();
        if(feedbackKeysDO != null && !feedbackKeysDO.isEmpty()) {
            feedbackKeyToKeyId = new HashMap<>();
            Iterator feedbackKeyRows = feedbackKeysDO.getRows("MdPackageToFeedbackKeyRel");
            while (feedbackKeyRows.hasNext()) {
                Row feedbackKeyRow = (Row) feedbackKeyRows.next();
                feedbackKeyToKeyId.put((String) feedbackKeyRow.get("FEEDBACK_KEY"), (Long) feedbackKeyRow.get("APPFEEDBACK_KEY_ID"));
            }
        }

        if(!feedbackKeyToKeyId.keySet().isEmpty()){
            Long customerId = jsonObject.optLong("CUSTOMER_ID");
            // String.valueOf lets the template arrive either as a JSON string or as a nested
            // object, since both print to parseable JSON.
            JSONObject appConfigTemplateJSON = new JSONObject(String.valueOf(jsonObject.get("APP_CONFIG_TEMPLATE"))).getJSONObject("APP_CONFIG_FORM");
            // All stored keys are passed along with their ids, so every one of them takes the
            // update path and no new rows are added.
            List<String> feedbackKeys = new ArrayList<>(feedbackKeyToKeyId.keySet());
            addOrUpdateAppFeedbackKeyDetails(packageId, customerId, appConfigTemplateJSON, feedbackKeys, feedbackKeyToKeyId);
        }
    }

    /**
     * Base query for a package's sync row, limited to one customer through the MdPackage join; it
     * sets no COLLECT_FEEDBACK filter, so it matches disabled rows too.
     */
    private static SelectQuery getFeedbackSyncDetailsQuery(Long packageId, Long customerId) {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AppFeedbackSyncDetails"));
        selectQuery.addJoin(new Join("AppFeedbackSyncDetails", "MdPackage", new String[]{"PACKAGE_ID"}, new String[]{"PACKAGE_ID"}, Join.INNER_JOIN));
        Criteria packageCriteria = new Criteria(Column.getColumn("MdPackage", "PACKAGE_ID"), packageId, QueryConstants.EQUAL);
        Criteria customerCri = new Criteria(Column.getColumn("MdPackage", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
        selectQuery.setCriteria(packageCriteria.and(customerCri));

        selectQuery.addSelectColumn(Column.getColumn("AppFeedbackSyncDetails", "PACKAGE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("AppFeedbackSyncDetails", "COLLECT_FEEDBACK"));
        selectQuery.addSelectColumn(Column.getColumn("AppFeedbackSyncDetails", "SYNC_STATUS"));
        selectQuery.addSelectColumn(Column.getColumn("AppFeedbackSyncDetails", "REMARKS"));
        selectQuery.addSelectColumn(Column.getColumn("AppFeedbackSyncDetails", "LAST_SYNC_TIME"));

        selectQuery.addSelectColumn(Column.getColumn("MdPackage", "PACKAGE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("MdPackage", "CUSTOMER_ID"));
        return selectQuery;
    }

    /**
     * The same customer-scoped query, kept only when feedback collection is switched on.
     */
    private static DataObject getFeedbackSyncDetailsDO(Long packageId, Long customerId) throws DataAccessException {
        SelectQuery selectQuery = getFeedbackSyncDetailsQuery(packageId, customerId);
        Criteria feedbackEnabledCri = new Criteria(Column.getColumn("AppFeedbackSyncDetails", "COLLECT_FEEDBACK"), true, QueryConstants.EQUAL);
        selectQuery.setCriteria(selectQuery.getCriteria().and(feedbackEnabledCri));
        return MDMUtil.getPersistence().get(selectQuery);
    }

    /**
     * Gives COLLECT_FEEDBACK, SYNC_STATUS, LAST_SYNC_TIME and REMARKS for a package that collects
     * feedback. REMARKS is left out when null. When no enabled row exists the JSON holds only
     * SYNC_STATUS 0. After an exception it holds whatever had been put so far, possibly nothing.
     */
    public static JSONObject getAppFeedbackSyncDetailsJSON(Long packageId, Long customerId) {
        JSONObject syncDetailsJSON = new JSONObject();
        try {
            DataObject dataObject = getFeedbackSyncDetailsDO(packageId, customerId);
            if (dataObject != null && !dataObject.isEmpty()) {
                Row syncDetailsRow = dataObject.getRow("AppFeedbackSyncDetails");
                Boolean collectFeedback = (Boolean) syncDetailsRow.get("COLLECT_FEEDBACK");
                int syncStatus = (int) syncDetailsRow.get("SYNC_STATUS");
                Object remarks = syncDetailsRow.get("REMARKS");
                Long lastSyncTime = (Long) syncDetailsRow.get("LAST_SYNC_TIME");

                syncDetailsJSON.put("COLLECT_FEEDBACK", collectFeedback);
                syncDetailsJSON.put("SYNC_STATUS", syncStatus);

                if(remarks != null){
                    syncDetailsJSON.put("REMARKS", (String)remarks);
                }

                syncDetailsJSON.put("LAST_SYNC_TIME", lastSyncTime);
            } else {
                syncDetailsJSON.put("SYNC_STATUS", 0);
                logger.log(Level.INFO, "No sync details available for package id {0}", new Object[]{packageId});
            }
        }catch(Exception ex){
            logger.log(Level.SEVERE,"Exception occurred in appFeedbackSyncDetailsJSON ",ex);
        }
        return syncDetailsJSON;
    }

    /**
     * Upserts the package's sync row with the given flag, status and remarks and stamps
     * LAST_SYNC_TIME with the current time. Errors are logged, not thrown.
     */
    public static void addOrUpdateAppFeedbackSettingsInDO(Long packageId, Long customerId, Boolean collectFeedback, int syncStatus, String remarks){
        try {
            // The unfiltered query is used so a disabled row is found and updated; filtering on
            // COLLECT_FEEDBACK would miss it and try to add a second row for the package.
            SelectQuery selectQuery = getFeedbackSyncDetailsQuery(packageId, customerId);
            DataObject dataObject = MDMUtil.getPersistence().get(selectQuery);

            Row appFeedbackDetailsRow = null;
            if (dataObject.isEmpty()) {
                appFeedbackDetailsRow = new Row("AppFeedbackSyncDetails");
                appFeedbackDetailsRow.set("PACKAGE_ID", packageId);
            } else {
                appFeedbackDetailsRow = dataObject.getFirstRow("AppFeedbackSyncDetails");
            }

            appFeedbackDetailsRow.set("COLLECT_FEEDBACK", collectFeedback);
            appFeedbackDetailsRow.set("SYNC_STATUS", syncStatus);
            appFeedbackDetailsRow.set("REMARKS", remarks);
            appFeedbackDetailsRow.set("LAST_SYNC_TIME", MDMUtil.getCurrentTimeInMillis());

            // The data object is unchanged since the first emptiness check, so both checks pick
            // the same branch.
            if (dataObject.isEmpty()) {
                dataObject.addRow(appFeedbackDetailsRow);
            } else {
                dataObject.updateRow(appFeedbackDetailsRow);
            }

            MDMUtil.getPersistence().update(dataObject);
            logger.log(Level.INFO, "addOrUpdateAppFeedbackSettingsInDO Success for package : {0}", packageId);
        }catch(Exception ex){
            logger.log(Level.SEVERE,"Exception occurred in addOrUpdateAppFeedbackSettingsInDO", ex);
        }
    }

    /**
     * Sets the sync status and time only when the package collects feedback. Returns true when the
     * row was written, and false when there is no enabled row or the write fails.
     */
    public static Boolean checkAndUpdateSyncStatus(Long packageId, Long customerId, int syncStatus){
        try {
            DataObject dataObject = getFeedbackSyncDetailsDO(packageId, customerId);
            if (dataObject != null && !dataObject.isEmpty()) {
                Row row = dataObject.getRow("AppFeedbackSyncDetails");
                row.set("SYNC_STATUS", syncStatus);
                row.set("LAST_SYNC_TIME", MDMUtil.getCurrentTimeInMillis());
                dataObject.updateRow(row);
                MDMUtil.getPersistence().update(dataObject);
                return true;
            }
        }catch(Exception ex){
            logger.log(Level.SEVERE,"Exception in checkAndUpdateSyncStatus",ex);
        }
        return false;
    }

    /**
     * Removes the package's sync row for this customer whatever its COLLECT_FEEDBACK value; key
     * rows and device reports are not touched here.
     */
    public static void deleteAppFeedbackSyncDetails(Long packageId, Long customerId) {
        try {
            DeleteQuery deleteQuery = new DeleteQueryImpl("AppFeedbackSyncDetails");
            deleteQuery.addJoin(new Join("AppFeedbackSyncDetails", "MdPackage", new String[]{"PACKAGE_ID"}, new String[]{"PACKAGE_ID"}, Join.INNER_JOIN));
            Criteria packageCriteria = new Criteria(Column.getColumn("MdPackage", "PACKAGE_ID"), packageId, QueryConstants.EQUAL);
            Criteria customerCri = new Criteria(Column.getColumn("MdPackage", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
            deleteQuery.setCriteria(packageCriteria.and(customerCri));
            MDMUtil.getPersistence().delete(deleteQuery);
        } catch (Exception e) {
           logger.log(Level.SEVERE,"Exception in deleteAppFeedbackSyncDetails",e);
        }
    }

    /**
     * Inserts one DeviceToAppFeedbackStatus row per reported key for a device in a single add
     * call. Entries whose Key is not in appFeedbackKeyToKeyId are skipped. A non-numeric Severity
     * or TimeStamp, or a missing Key, throws out of the method before anything is added. If
     * nothing matches, an empty data object is passed to DataAccess.add.
     */
    public static void addDeviceToKeyStatusDO(Long resourceId, JSONArray feedbackJSONArray, Map<String, Long> appFeedbackKeyToKeyId) throws DataAccessException {
        DataObject dataObject = new WritableDataObject();
        List<String> tempList = new ArrayList<>();
        for (int i = 0; i < feedbackJSONArray.length(); i++) {
            JSONObject individualJSON = feedbackJSONArray.getJSONObject(i);
            String key = individualJSON.getString("Key");
            // tempList keeps only the first entry for each key, so a repeated key in one report
            // yields one row.
            if (appFeedbackKeyToKeyId.containsKey(key) && !(tempList.contains(key))) {
                Object feedbackKeyId = appFeedbackKeyToKeyId.get(key);
                // Severity defaults to 1 when absent.
                int severity = Integer.parseInt(individualJSON.optString("Severity", "1"));

                String feedbackMessage = individualJSON.optString("Message");
                // Strips every JSON array bracket pair from the message, so ["Low battery"]
                // becomes Low battery. Message and data are cut to 1000 characters and a blank
                // value becomes --.
                feedbackMessage = feedbackMessage.replace("[\"", "").replace("\"]","").trim();
                feedbackMessage = MDMStringUtils.trimStringLenght(feedbackMessage, 1000);
                feedbackMessage = feedbackMessage.isEmpty() ? "--" : feedbackMessage;

                String feedbackData = individualJSON.optString("Data");
                feedbackData = MDMStringUtils.trimStringLenght(feedbackData.trim(), 1000);
                feedbackData = feedbackData.isEmpty() ? "--" : feedbackData;
                // A missing TimeStamp reads as -1 and is replaced with the current time.
                Long timeStamp = Long.parseLong(individualJSON.optString("TimeStamp", "-1"));
                timeStamp = (timeStamp != -1L) ? timeStamp : MDMUtil.getCurrentTimeInMillis();

                Row deviceToKeyStatusRow = new Row("DeviceToAppFeedbackStatus");
                deviceToKeyStatusRow.set("RESOURCE_ID", resourceId);
                deviceToKeyStatusRow.set("APPFEEDBACK_KEY_ID", feedbackKeyId);
                deviceToKeyStatusRow.set("SEVERITY", severity);
                deviceToKeyStatusRow.set("FEEDBACK_MESSAGE", feedbackMessage);
                deviceToKeyStatusRow.set("FEEDBACK_DATA", feedbackData);
                deviceToKeyStatusRow.set("UPDATED_AT", timeStamp);
                dataObject.addRow(deviceToKeyStatusRow);
                tempList.add(key);
            }
        }
        DataAccess.add(dataObject);
    }

    /**
     * Deletes one device's reports for the given packages; the join to MdPackageToFeedbackKeyRel
     * is what lets rows be chosen by package, since report rows carry only a key id. The one-line
     * log is written only after the delete returns without error.
     */
    public static void deleteFeedbackKeysStatusForResource(Long resourceId, List<Long> packageIds) throws Exception{
        logger.log(Level.INFO, "Going to delete app feedback keys status for resource {0} for package {1}", new Object[]{resourceId, packageIds});
        DeleteQuery deleteQuery = new DeleteQueryImpl("DeviceToAppFeedbackStatus");
        deleteQuery.addJoin(new Join("DeviceToAppFeedbackStatus", "MdPackageToFeedbackKeyRel", new String[]{"APPFEEDBACK_KEY_ID"}, new String[]{"APPFEEDBACK_KEY_ID"}, Join.INNER_JOIN));

        Criteria resourceCriteria = new Criteria(Column.getColumn("DeviceToAppFeedbackStatus", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL);
        Criteria packageCriteria = new Criteria(Column.getColumn("MdPackageToFeedbackKeyRel", "PACKAGE_ID"), packageIds.toArray(), QueryConstants.IN);

        deleteQuery.setCriteria(resourceCriteria.and(packageCriteria));
        MDMUtil.getPersistence().delete(deleteQuery);

        org.json.simple.JSONObject logJson = new org.json.simple.JSONObject();
        String remarks = "deleteFeedback-success";
        logJson.put("RESOURCE_ID", resourceId);
        logJson.put("PACKAGE_ID", packageIds);
        logJson.put("REMARKS", remarks);
        MDMOneLineLogger.log(Level.INFO ,"DELETE_APP_FEEDBACK", logJson);
        }

    /**
     * Batch form of the single-device delete that runs one delete per group of devices.
     */
    public static void deleteFeedbackKeysStatusForResource(List<Long> resourceIds, List<Long> packageIds) throws Exception{
        logger.log(Level.INFO, "Going to delete app feedback keys status for resourceIds {0} for packages {1}", new Object[]{resourceIds, packageIds});
        // Devices go in groups of 500 so no single IN list grows with the caller's list; for 1200
        // devices that is three deletes of 500, 500 and 200.
        List<List> resourceSubList = MDMUtil.getInstance().splitListIntoSubLists(resourceIds, 500);
        for(List<Long> batchResources : resourceSubList) {
            DeleteQuery deleteQuery = new DeleteQueryImpl("DeviceToAppFeedbackStatus");
            deleteQuery.addJoin(new Join("DeviceToAppFeedbackStatus", "MdPackageToFeedbackKeyRel", new String[]{"APPFEEDBACK_KEY_ID"}, new String[]{"APPFEEDBACK_KEY_ID"}, Join.INNER_JOIN));

            Criteria resourceCriteria = new Criteria(Column.getColumn("DeviceToAppFeedbackStatus", "RESOURCE_ID"), batchResources.toArray(), QueryConstants.IN);
            Criteria packageCriteria = new Criteria(Column.getColumn("MdPackageToFeedbackKeyRel", "PACKAGE_ID"), packageIds.toArray(), QueryConstants.IN);

            deleteQuery.setCriteria(resourceCriteria.and(packageCriteria));
            MDMUtil.getPersistence().delete(deleteQuery);
        }
        // The success log covers all batches and is reached only if every delete succeeded; a
        // failure in a later batch leaves earlier batches already deleted.
        org.json.simple.JSONObject logJson = new org.json.simple.JSONObject();
        String remarks = "deleteFeedback-success";
        logJson.put("RESOURCE_ID", resourceIds);
        logJson.put("PACKAGE_ID", packageIds);
        logJson.put("REMARKS", remarks);
        MDMOneLineLogger.log(Level.INFO ,"DELETE_APP_FEEDBACK", logJson);
    }

    /**
     * Shared query joining device reports with their key's package, title and path. It has no
     * criteria, so callers must add their own.
     */
    public static SelectQuery getDeviceToFeedbackKeyQuery(){
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DeviceToAppFeedbackStatus"));
        selectQuery.addJoin(new Join("DeviceToAppFeedbackStatus", "MdPackageToFeedbackKeyRel", new String[]{"APPFEEDBACK_KEY_ID"}, new String[]{"APPFEEDBACK_KEY_ID"}, Join.INNER_JOIN));

        selectQuery.addSelectColumn(Column.getColumn("DeviceToAppFeedbackStatus", "RESOURCE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("DeviceToAppFeedbackStatus", "APPFEEDBACK_KEY_ID"));
        selectQuery.addSelectColumn(Column.getColumn("DeviceToAppFeedbackStatus", "SEVERITY"));
        selectQuery.addSelectColumn(Column.getColumn("DeviceToAppFeedbackStatus", "FEEDBACK_MESSAGE"));
        selectQuery.addSelectColumn(Column.getColumn("DeviceToAppFeedbackStatus", "FEEDBACK_DATA"));
        selectQuery.addSelectColumn(Column.getColumn("DeviceToAppFeedbackStatus", "UPDATED_AT"));

        selectQuery.addSelectColumn(Column.getColumn("MdPackageToFeedbackKeyRel", "APPFEEDBACK_KEY_ID"));
        selectQuery.addSelectColumn(Column.getColumn("MdPackageToFeedbackKeyRel", "PACKAGE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("MdPackageToFeedbackKeyRel", "FEEDBACK_KEY"));
        selectQuery.addSelectColumn(Column.getColumn("MdPackageToFeedbackKeyRel", "FEEDBACK_KEY_TITLE"));
        selectQuery.addSelectColumn(Column.getColumn("MdPackageToFeedbackKeyRel", "FEEDBACK_KEY_PATH"));
        return selectQuery;
    }

    /**
     * Reports whether any device has sent feedback for the package under this customer. Any
     * exception gives false.
     */
    public static Boolean checkIfFeedbackFetchedFromDevice(Long packageId, Long customerId) {
        Boolean deviceFeedbackFetched = false;
        try{
            SelectQuery selectQuery = getDeviceToFeedbackKeyQuery();
            selectQuery.addJoin(new Join("MdPackageToFeedbackKeyRel", "MdPackage", new String[]{"PACKAGE_ID"}, new String[]{"PACKAGE_ID"}, Join.INNER_JOIN));

            selectQuery.addSelectColumn(Column.getColumn("MdPackage", "PACKAGE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("MdPackage", "CUSTOMER_ID"));

            Criteria packageCriteria = new Criteria(Column.getColumn("MdPackageToFeedbackKeyRel", "PACKAGE_ID"), packageId, QueryConstants.EQUAL);
            Criteria customerCriteria = new Criteria(Column.getColumn("MdPackage", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);

            selectQuery.setCriteria(packageCriteria.and(customerCriteria));
            // The range of one row makes this an existence check that never loads more than a
            // single report.
            selectQuery.setRange(new Range(0,1));

            DataObject dataObject = MDMUtil.getPersistence().get(selectQuery);
            if(dataObject != null && !dataObject.isEmpty()){
               deviceFeedbackFetched = true;
            }
        }
        catch (Exception ex){
            logger.log(Level.SEVERE,"Exception in checkIfFeedbackFetchedFromDevice", ex);
        }
        return deviceFeedbackFetched;
    }

    /**
     * Counts distinct devices per key id and severity for the package, limited to the customer's
     * devices whose MANAGED_STATUS equals 2. Example: devices A and B reporting key 11 at severity
     * 2 and device A at severity 3 give the rows 11/2/2 and 11/3/1. Results are sorted by key id.
     */
    private static DMDataSetWrapper getAppFeedbackSummaryCountDO(Long packageId, Long customerId) throws Exception {

        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DeviceToAppFeedbackStatus"));
        selectQuery.addJoin(new Join("DeviceToAppFeedbackStatus", "MdPackageToFeedbackKeyRel", new String[]{"APPFEEDBACK_KEY_ID"}, new String[]{"APPFEEDBACK_KEY_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("DeviceToAppFeedbackStatus", "ManagedDevice", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("ManagedDevice", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));

        Criteria packageCriteria = new Criteria(Column.getColumn("MdPackageToFeedbackKeyRel", "PACKAGE_ID"), packageId, QueryConstants.EQUAL);
        Criteria customerCriteria = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
        Criteria cManagedStatus = new Criteria(new Column("ManagedDevice", "MANAGED_STATUS"), 2,QueryConstants.EQUAL);

        selectQuery.setCriteria(packageCriteria.and(customerCriteria.and(cManagedStatus)));

        Column deviceCountColumn = Column.getColumn("DeviceToAppFeedbackStatus", "RESOURCE_ID").distinct().count();
        deviceCountColumn.setColumnAlias("DEVICES_COUNT");
        deviceCountColumn.setType(4);

        selectQuery.addSelectColumn(Column.getColumn("MdPackageToFeedbackKeyRel", "APPFEEDBACK_KEY_ID"));
        selectQuery.addSelectColumn(Column.getColumn("DeviceToAppFeedbackStatus", "SEVERITY"));
        selectQuery.addSelectColumn(deviceCountColumn);

        SortColumn sortColumn = new SortColumn(new Column("MdPackageToFeedbackKeyRel", "APPFEEDBACK_KEY_ID"), true);
        selectQuery.addSortColumn(sortColumn);

        List groupByColumns = new ArrayList();
        groupByColumns.add(new Column("MdPackageToFeedbackKeyRel", "APPFEEDBACK_KEY_ID"));
        groupByColumns.add(new Column("DeviceToAppFeedbackStatus", "SEVERITY"));

        GroupByClause grouping = new GroupByClause(groupByColumns);
        selectQuery.setGroupByClause(grouping);

        DMDataSetWrapper dataSet = DMDataSetWrapper.executeQuery(selectQuery);
        return dataSet;
    }

    /**
     * Rebuilds the package's summary rows from current device reports: old rows for the package
     * are deleted, fresh counts are read, and one row per key and severity is inserted with the
     * current time. Because the delete runs first, a failure afterwards leaves the package with no
     * summary rows until the next run.
     */
    public static void updateAppFeedbackSummaryCountForPackage(Long packageId, Long customerId) throws Exception {
        // The joins through MdPackageToFeedbackKeyRel and MdPackage limit the delete to this
        // package's keys under this customer.
        DeleteQuery deleteQuery = new DeleteQueryImpl("AppFeedbackToDeviceCountSummary");
        deleteQuery.addJoin(new Join("AppFeedbackToDeviceCountSummary", "MdPackageToFeedbackKeyRel", new String[]{"APPFEEDBACK_KEY_ID"}, new String[]{"APPFEEDBACK_KEY_ID"}, Join.INNER_JOIN));
        deleteQuery.addJoin(new Join("MdPackageToFeedbackKeyRel", "MdPackage", new String[]{"PACKAGE_ID"}, new String[]{"PACKAGE_ID"}, Join.INNER_JOIN));

        Criteria packageCriteria = new Criteria(Column.getColumn("MdPackageToFeedbackKeyRel", "PACKAGE_ID"), packageId, QueryConstants.EQUAL);
        Criteria customerCriteria = new Criteria(Column.getColumn("MdPackage", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
        deleteQuery.setCriteria(packageCriteria.and(customerCriteria));
        MDMUtil.getPersistence().delete(deleteQuery);

        DMDataSetWrapper feedbackKeyToDevicesCountBySeverityDS = getAppFeedbackSummaryCountDO(packageId, customerId);

        logger.log(Level.INFO, "Adding new entries in FeedbackSummaryDO for packageId - {0}", packageId);

        DataObject dataObject = new WritableDataObject();
        int rowCount = 0;
        while(feedbackKeyToDevicesCountBySeverityDS.next()){
            Long appFeedbackKeyId = (Long)feedbackKeyToDevicesCountBySeverityDS.getValue("APPFEEDBACK_KEY_ID");
            int severity = (int)feedbackKeyToDevicesCountBySeverityDS.getValue("SEVERITY");
            int count = (int)feedbackKeyToDevicesCountBySeverityDS.getValue("DEVICES_COUNT");

            Row row = new Row("AppFeedbackToDeviceCountSummary");
            row.set("APPFEEDBACK_KEY_ID", appFeedbackKeyId);
            row.set("SEVERITY", severity);
            row.set("DEVICES_COUNT", count);
            row.set("UPDATED_AT", MDMUtil.getCurrentTimeInMillis());
            dataObject.addRow(row);
            rowCount++;
        }
        logger.log(Level.INFO, "FeedbackSummaryDO updated successfully for packageId - {0} with noOfRows {1}", new Object[]{packageId, rowCount});
        // All new summary rows are inserted in one call; with no reports the data object is empty
        // and the package ends with no summary rows.
        DataAccess.add(dataObject);
    }

    /**
     * Removes device reports last updated 30 or more days ago for every customer. A failure while
     * reading the customer list stops the whole run; failures for one customer are caught inside
     * the per-customer method, so the rest still run.
     */
    public static void cleanUpDeviceFeedbackEntries() {
        try {
            Long[] customersList = CustomerInfoUtil.getInstance().getCustomerIdsFromDB();
            int noOfDaysForCleanUp = 30; /* Device feedback entries older than this many days are treated as stale and removed */
            Long today = System.currentTimeMillis();
            // The day count times 24, 60 and 60 is 2592000 and fits in an int; multiplying by
            // 1000L widens to long before it could overflow, giving 2592000000 ms.
            Long cleanUpExceedDate = today - (noOfDaysForCleanUp * 24 * 60 * 60 * 1000L);
            for (Long customer : customersList) {
                cleanUpDeviceFeedbackDetailsForCustomer(customer, cleanUpExceedDate);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception occurred in cleanUpDeviceFeedbackEntries", ex);
        }
    }

    /**
     * Deletes the customer's stale reports in batches of up to 10000, oldest first. Each pass
     * reads a batch, deletes by the batch's resource ids and key ids still limited to stale rows,
     * and stops when a read returns nothing. Errors end the loop for this customer only.
     */
    private static void cleanUpDeviceFeedbackDetailsForCustomer(Long customerId, Long cleanUpExceedDate) {
        try {
            logger.log(Level.INFO, "Going to delete old device feedback details for customer {0}", customerId);

            int startIndex = 0;
            int batchCount = 10000;
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DeviceToAppFeedbackStatus"));
            selectQuery.addJoin(new Join("DeviceToAppFeedbackStatus", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            Criteria customerCriteria = new Criteria(new Column("Resource", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
            // Rows updated exactly at the cutoff count as stale, since the comparison is
            // less-or-equal.
            Criteria cleanUpCriteria = new Criteria(new Column("DeviceToAppFeedbackStatus", "UPDATED_AT"), cleanUpExceedDate, QueryConstants.LESS_EQUAL);
            selectQuery.setCriteria(customerCriteria.and(cleanUpCriteria));
            selectQuery.addSelectColumn(Column.getColumn("DeviceToAppFeedbackStatus", "RESOURCE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("DeviceToAppFeedbackStatus", "APPFEEDBACK_KEY_ID"));
            selectQuery.addSelectColumn(Column.getColumn("DeviceToAppFeedbackStatus", "UPDATED_AT"));
            selectQuery.addSortColumn((new SortColumn("DeviceToAppFeedbackStatus", "UPDATED_AT", true)));

            // Deleted rows drop out of the result, so each pass re-reads from the first row
            while (true) {
                selectQuery.setRange(new Range(startIndex, batchCount));
                // The batch is read through the read-only persistence, while the delete below goes
                // through DataAccess.
                DataObject dataObject = MDMUtil.getReadOnlyPersistence().get(selectQuery);
                if (null != dataObject && !dataObject.isEmpty()) {
                    Iterator deviceToAppFeedbackResourceRowsItr = dataObject.getRows("DeviceToAppFeedbackStatus");
                    // Two iterators are taken because each column-values call walks its iterator
                    // to the end, and an iterator can be walked only once.
                    Iterator deviceToAppFeedbackAppIDRowsItr = dataObject.getRows("DeviceToAppFeedbackStatus");
                    List resourceIds = DBUtil.getColumnValuesAsList(deviceToAppFeedbackResourceRowsItr, "RESOURCE_ID");
                    List appFeedbackKeyIds = DBUtil.getColumnValuesAsList(deviceToAppFeedbackAppIDRowsItr, "APPFEEDBACK_KEY_ID");

                    Criteria resourceIdsCri = new Criteria(Column.getColumn("DeviceToAppFeedbackStatus", "RESOURCE_ID"), resourceIds.toArray(), QueryConstants.IN);
                    Criteria appFeedbackKeyIdsCri = new Criteria(Column.getColumn("DeviceToAppFeedbackStatus", "APPFEEDBACK_KEY_ID"), appFeedbackKeyIds.toArray(), QueryConstants.IN);
                    DeleteQuery deleteQuery = new DeleteQueryImpl("DeviceToAppFeedbackStatus");

                    // The two IN lists match any pairing of a batch resource with a batch key, so
                    // the delete can also remove stale rows outside the batch; each removed row
                    // still belongs to one of this customer's batch devices and passes the cutoff
                    // again.
                    deleteQuery.setCriteria(resourceIdsCri.and(appFeedbackKeyIdsCri).and(cleanUpCriteria));
                    int deletedEntries = DataAccess.delete(deleteQuery);
                    logger.log(Level.INFO, "Device feedback details clean up completed for customer {0} : {1}", new Object[]{customerId, deletedEntries});
                } else {
                    logger.log(Level.INFO, "Device feedback details clean up completed for customer, all details are latest and no deletion performed");
                    // The loop ends only when no stale rows remain for the customer.
                    break;
                }
            }
        }catch(Exception ex){
            logger.log(Level.SEVERE,"Exception occurred in cleanUpDeviceFeedbackDetailsForCustomer", ex);
        }
    }
}
