/*
 * Reads a stored collection back into the flat key/value form of the configuration API, so a
 * collection can be shown or sent back as a request. getCollectionDetails drives every step. It
 * loads the Collection data object once and hands it to the base and status readers, asks
 * ConfigDeployService for the configurations, and builds the targets. It then calls the private
 * readers for retry, notification, active period and continue-deployment, each of which queries
 * its own table by collection id. All steps write into the one Hashtable the caller passed in, and
 * the deployment settings step reads configDetails back from it, so that step must come after the
 * configurations.
 */
package com.me.dc.configuration.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.config.CollectionUtil;
import com.adventnet.sym.server.filter.TargetGenerationUtil;
import com.adventnet.sym.server.util.DCUserAuditUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.configuration.core.SingleConfigUtil;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.exception.SyMException;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The base of ConfigService: reads a stored collection back into the fields of the configuration
 * API (base properties, status, configurations, targets, retry, notification, scheduler and
 * deployment settings), so it can be shown, cloned or saved as a template.
 */
public abstract class ConfigServiceCore {

    /**
     * Same logger name as configlog in ConfigDeployServiceCore, so Logger.getLogger returns the
     * one shared logger and both classes log to the same place.
     */
    protected static Logger configLogger = Logger.getLogger("ConfigLogger");

    /** The format of the scheduler date times of the configuration API. */
    private static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm";

    /**
     * The collection's details, added to configFieldsMap, which is returned. configFieldsMap gives
     * the API version ("mimeVersion"), whether targets are left out ("cloneOption"
     * "WithoutTargets") and whether the notification email is shown
     * ("shouldIncludeNotificationEmail", false hides it).
     */
    public Hashtable getCollectionDetails(Long collectionId, Hashtable configFieldsMap, DCUser dcUser) throws DCAPIException {
        // Not a copy: the caller's own table is filled in place, so request keys such as
        // mimeVersion and cloneOption stay in the result next to the details.
        Hashtable returnHash = configFieldsMap;
        try {
            // Read once and passed to both the base and the status readers, so the Collection row
            // is fetched a single time.
            DataObject collectionDO = CollectionUtil.getCollection(collectionId);
            returnHash.put("collectionId", collectionId);
            getBaseCollectionDetails(returnHash, collectionId, configFieldsMap, collectionDO);
            getStatusDetails(returnHash, collectionId, configFieldsMap, collectionDO);
            // Adds the configurations to the same table; the configDetails check below reads what
            // this step leaves there.
            new ConfigDeployService().getSingleConfigDetails(returnHash, collectionId, configFieldsMap);
            // Calling equalsIgnoreCase on the literal makes an absent cloneOption simply false; a
            // non-String value fails the cast and ends as the internal error below.
            if ("WithoutTargets".equalsIgnoreCase((String) configFieldsMap.get("cloneOption"))) {
                // An empty map rather than no key, so targetData is present whether or not targets
                // are left out.
                returnHash.put("targetData", new HashMap());
            } else {
                JSONObject targetData = TargetGenerationUtil.getTargetDataNewPayload(collectionId, "FilterToCollection", "COLLECTION_ID", dcUser.getLoginID());
                returnHash.put("targetData", new HashMap(SingleConfigUtil.toMap(targetData)));
            }
            getRetryDetails(returnHash, collectionId);
            // Only an explicit false hides the email; an absent key or true shows it.
            getNotificationDetails(returnHash, collectionId, Boolean.FALSE.equals(configFieldsMap.get("shouldIncludeNotificationEmail")));
            getActivePeriodDetails(returnHash, collectionId, configFieldsMap);
            // Given as 1 or 0, the int form ConfigCollection.continueDeployment uses.
            returnHash.put("continueDeployment", isContinueDeploymentEnabled(collectionId) ? 1 : 0);
            ArrayList configDetails = (ArrayList) returnHash.get("configDetails");
            // Deployment settings are read only when at least one configuration was found.
            if (configDetails != null && !configDetails.isEmpty()) {
                ConfigService.getDeploymentSettings(returnHash, collectionId);
            }
        } catch (DCAPIException ex) {
            // Rethrown as is, so its status and error code reach the caller instead of being
            // replaced by the generic internal error below.
            throw ex;
        } catch (Exception ex) {
            configLogger.log(Level.WARNING, "Exception while getting the details of collection " + collectionId, ex);
            // Any other failure, including the SyMException of the readers, becomes this internal
            // error; the cause is kept only in the log.
            throw new DCAPIException(DCAPIErrorCodes.CONFIG_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error");
        }
        return returnHash;
    }

    /**
     * Label, description ("--" is shown as ""), platform name, collection type (1 a single
     * configuration, 2 a collection of configurations, 3 a tools collection), apply type and its
     * startup/logon and refresh options, and when and by whom the collection was created.
     */
    public Hashtable getBaseCollectionDetails(Hashtable returnHash, Long collectionId, Hashtable configMap, DataObject collectionDO) throws SyMException {
        try {
            Row collectionRow = collectionDO.getRow("Collection");
            String description = (String) collectionRow.get("DESCRIPTION");
            // "--" is the stored placeholder for no description.
            if (description == null || description.equals("--")) {
                description = "";
            }
            int collectionType = 1;
            // A null IS_SINGLE_CONFIG counts as not single. Trace: single true gives 1; single
            // false with IS_CONFIG_COLLECTION true gives 2; single false with it false or null
            // gives 3.
            if (!Boolean.TRUE.equals(collectionRow.get("IS_SINGLE_CONFIG"))) {
                collectionType = Boolean.TRUE.equals(collectionRow.get("IS_CONFIG_COLLECTION")) ? 2 : 3;
            }
            Integer applyType = (Integer) collectionRow.get("APPLY_TYPE");
            returnHash.put("label", collectionRow.get("COLLECTION_NAME"));
            returnHash.put("description", description);
            returnHash.put("collectionType", collectionType);
            putIfNotNull(returnHash, "platform", SingleConfigUtil.getInstance().getPlatformStrfromId((Integer) collectionRow.get("PLATFORM_ID")));
            // Apply type 2 becomes true, and 1, any other value or null becomes false.
            // setCollnBaseProperties maps true back to 2 and false to 1, so a round trip keeps
            // types 1 and 2.
            returnHash.put("applyAlways", applyType != null && applyType == 2);
            DataObject applyTypeDO = SyMUtil.getPersistence().get("CollectionApplyType", new Criteria(Column.getColumn("CollectionApplyType", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL));
            // Without a CollectionApplyType row both options read as false.
            Row applyTypeRow = applyTypeDO.isEmpty() ? null : applyTypeDO.getRow("CollectionApplyType");
            returnHash.put("applyAtStartupLogon", applyTypeRow != null && Boolean.TRUE.equals(applyTypeRow.get("APPLY_AT_STARTUP_LOGON")));
            returnHash.put("applyAtRefresh", applyTypeRow != null && Boolean.TRUE.equals(applyTypeRow.get("APPLY_AT_REFRESH")));
            putIfNotNull(returnHash, "createdTime", collectionRow.get("CREATION_TIME"));
            putIfNotNull(returnHash, "modifiedTime", collectionRow.get("MODIFIED_TIME"));
            Long createdUserId = DCUserAuditUtil.getInstance().getUserIdForCollection(collectionId);
            // A user id of 0 is treated like null, so no creator is reported.
            if (createdUserId != null && createdUserId != 0L) {
                returnHash.put("createdUserId", createdUserId);
                putIfNotNull(returnHash, "createdUserName", DMUserHandler.getUserNameFromUserID(createdUserId));
            }
        } catch (Exception ex) {
            configLogger.log(Level.WARNING, "Exception while reading the base details of collection " + collectionId, ex);
            // Error 1001 wraps any failure here; getCollectionDetails turns it into the internal
            // error.
            throw new SyMException(1001, ex);
        }
        return returnHash;
    }

    /**
     * The collection's state and its status: the status name ("status"), its localized label
     * ("statusLocalized") and image ("statusImage").
     */
    public Hashtable getStatusDetails(Hashtable returnHash, Long collectionId, Hashtable configMap, DataObject collectionDO) throws SyMException {
        try {
            Row collectionRow = collectionDO.getRow("Collection");
            putIfNotNull(returnHash, "state", collectionRow.get("COLLECTION_STATE"));
            DataObject statusDO = SyMUtil.getPersistence().get("ConfigStatusDefn", new Criteria(Column.getColumn("ConfigStatusDefn", "STATUS_ID"),
                    CollectionUtil.getCollectionStatus(collectionId), QueryConstants.EQUAL));
            if (!statusDO.isEmpty()) {
                Row statusRow = statusDO.getRow("ConfigStatusDefn");
                putIfNotNull(returnHash, "status", statusRow.get("STATUS_NAME"));
                if (statusRow.get("LABEL") != null) {
                    // LABEL holds a message key; I18N.getMsg turns it into the localized text.
                    returnHash.put("statusLocalized", I18N.getMsg((String) statusRow.get("LABEL")));
                }
                putIfNotNull(returnHash, "statusImage", statusRow.get("IMAGE_NAME"));
            }
        } catch (Exception ex) {
            configLogger.log(Level.WARNING, "Exception while reading the status of collection " + collectionId, ex);
            throw new SyMException(1001, ex);
        }
        return returnHash;
    }

    /**
     * "schedulerSettings": install after and expiry of the collection (CollnActivePeriod, times in
     * seconds, -1 when not set), each a flag and a "yyyy-MM-dd HH:mm" text, "" when not set.
     */
    public Hashtable getActivePeriodDetails(Hashtable returnHash, Long collectionId, Hashtable configMap) throws SyMException {
        // Defaults come first, so a missing row or an unset time still yields all four keys.
        LinkedHashMap schedulerSettings = new LinkedHashMap();
        schedulerSettings.put("enableInstallAfter", false);
        schedulerSettings.put("installAfterDateTime", "");
        schedulerSettings.put("enableExpiry", false);
        schedulerSettings.put("expiryDateTime", "");
        try {
            DataObject periodDO = SyMUtil.getPersistence().get("CollnActivePeriod", new Criteria(Column.getColumn("CollnActivePeriod", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL));
            if (!periodDO.isEmpty()) {
                Row periodRow = periodDO.getRow("CollnActivePeriod");
                // Built per call because SimpleDateFormat keeps state between calls; it formats in
                // the server's default time zone.
                SimpleDateFormat format = new SimpleDateFormat(DATE_TIME_FORMAT);
                // Going through toString accepts Integer or Long column values; non-numeric text
                // throws and ends as error 1001.
                Long startTime = toLong(periodRow.get("START_TIME"));
                Long endTime = toLong(periodRow.get("END_TIME"));
                // Zero and -1 both mean not set. Stored times are seconds while Date takes
                // milliseconds, so a START_TIME of 1800 becomes 1800000.
                if (startTime != null && startTime > 0) {
                    schedulerSettings.put("enableInstallAfter", true);
                    schedulerSettings.put("installAfterDateTime", format.format(new Date(startTime * 1000)));
                }
                if (endTime != null && endTime > 0) {
                    schedulerSettings.put("enableExpiry", true);
                    schedulerSettings.put("expiryDateTime", format.format(new Date(endTime * 1000)));
                }
            }
        } catch (Exception ex) {
            configLogger.log(Level.WARNING, "Exception while reading the active period of collection " + collectionId, ex);
            throw new SyMException(1001, ex);
        }
        // Not reached when the query fails, since the exception leaves the method first.
        returnHash.put("schedulerSettings", schedulerSettings);
        return returnHash;
    }

    /** Retry settings of the collection (CollectionRetry); without a row retry is off. */
    private void getRetryDetails(Hashtable returnHash, Long collectionId) throws Exception {
        DataObject retryDO = SyMUtil.getPersistence().get("CollectionRetry", new Criteria(Column.getColumn("CollectionRetry", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL));
        Row retryRow = retryDO.isEmpty() ? null : retryDO.getRow("CollectionRetry");
        // enableRetry is false without a row, yet the counts below are still given with their
        // defaults.
        returnHash.put("enableRetry", retryRow != null && Boolean.TRUE.equals(retryRow.get("ENABLE_RETRY")));
        // With no row or a null column the defaults are 2 retries, 1 refresh retry and 1
        // logon/startup retry.
        returnHash.put("noOfRetries", valueOr(retryRow, "NO_OF_RETRIES", 2));
        returnHash.put("refreshMinRetry", valueOr(retryRow, "REFRESH_MIN_RETRY", 1));
        returnHash.put("logonStartupMinRetry", valueOr(retryRow, "LOGON_STARTUP_MIN_RETRY", 1));
    }

    /**
     * Notification settings of the collection's alert (AlertSettings); the email is left out when
     * hideEmail. The push notification users are given when there are any.
     */
    private void getNotificationDetails(Hashtable returnHash, Long collectionId, boolean hideEmail) throws Exception {
        // A collection's alert is found by its collection id in ALERT_PARAM_ID.
        DataObject alertDO = SyMUtil.getPersistence().get("AlertSettings", new Criteria(Column.getColumn("AlertSettings", "ALERT_PARAM_ID"), collectionId, QueryConstants.EQUAL));
        if (alertDO.isEmpty()) {
            // With no alert, duration and enabled days are not put; setNotificationProperties then
            // falls back to 6 and 6 when this result is sent back.
            returnHash.put("enableNotification", false);
            returnHash.put("email", "");
            return;
        }
        Row alertRow = alertDO.getRow("AlertSettings");
        returnHash.put("enableNotification", true);
        putIfNotNull(returnHash, "notificationDuration", alertRow.get("PERIODIC_TIME"));
        putIfNotNull(returnHash, "notificationEnabledDays", alertRow.get("ENABLED_DAYS"));
        Object email = alertRow.get("EMAIL_ADDR");
        // The email is given only when it is not hidden and the column holds a value; otherwise it
        // is "".
        returnHash.put("email", hideEmail || email == null ? "" : email);
        Object pushNotificationId = alertRow.get("PUSH_NOTIFICATION_ID");
        if (pushNotificationId != null) {
            // The users come back as one comma-separated text.
            String pushNotifyUsers = com.adventnet.sym.server.alerts.DCPushNotificationUtil.getInstance().getPushNotifyUsersByNotificationId((Long) pushNotificationId);
            if (pushNotifyUsers != null && !pushNotifyUsers.isEmpty()) {
                // Split into String ids, so "3,7" becomes ["3", "7"]; empty text leaves the key
                // absent.
                returnHash.put("enableMobileNotificationForUserIDs", new ArrayList<String>(Arrays.asList(pushNotifyUsers.split(","))));
            }
        }
    }

    /** Whether deployment of the collection goes on after failures (a ContDeployEnabledCollns row). */
    private boolean isContinueDeploymentEnabled(Long collectionId) throws Exception {
        // Any row for the collection means continue deployment is on.
        return !SyMUtil.getPersistence().get("ContDeployEnabledCollns", new Criteria(Column.getColumn("ContDeployEnabledCollns", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL)).isEmpty();
    }

    private static Object valueOr(Row row, String column, Object defaultValue) {
        // A missing row and a null column both fall back to the default.
        Object value = row == null ? null : row.get(column);
        return value == null ? defaultValue : value;
    }

    private static Long toLong(Object value) {
        // A null value stays null, which the callers treat as not set.
        return value == null ? null : Long.valueOf(value.toString());
    }

    /** Hashtable takes no null values. */
    private static void putIfNotNull(Hashtable hashtable, String key, Object value) {
        // Hashtable.put throws NullPointerException on a null value. Skipping leaves the key
        // absent, or keeps a value the caller's table already held under it.
        if (value != null) {
            hashtable.put(key, value);
        }
    }
}
