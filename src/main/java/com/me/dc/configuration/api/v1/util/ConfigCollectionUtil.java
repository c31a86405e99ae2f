/*
 * Builds unsaved persistence rows for a new configuration collection from a ConfigCollection
 * model, and sets up its targets and alerts. createCollectionDO fills the Collection row first,
 * then the set* helpers fill dependent rows that copy that row's COLLECTION_ID, and all rows are
 * gathered into one DataObject. addTargetData turns the JSON target text into filter DataObjects,
 * and constructConfigAlerts replaces or adds alert settings, push-notification users and a
 * notification scheduler. createConfigDataDO and createMultipleConfigDataDO build ConfigData rows
 * paired with their status rows, and the other helpers read config ids or fixed lookup values.
 */
package com.me.dc.configuration.api.v1.util;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.alerts.AlertsUtil;
import com.adventnet.sym.server.alerts.DCPushNotificationUtil;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.config.CollectionUtil;
import com.adventnet.sym.server.filter.PersistFilter;
import com.adventnet.sym.server.util.DBUtil;
import com.adventnet.sym.server.util.SchedulerUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.configuration.api.v1.model.ConfigCollection;
import com.me.dc.configuration.api.v1.model.ConfigSchedulerSettings;
import com.me.dc.configuration.api.v1.model.SingleConfiguration;
import com.me.dc.configuration.core.SingleConfigUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.util.DateTimeUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;

import org.json.JSONObject;

public class ConfigCollectionUtil extends ConfigCollectionUtilCore {
	
	private ConfigCollectionUtil() {
		super();
	}
	
	/**
	 * Returns a fresh object on every call rather than a shared one; the private constructor makes
	 * this the only way to get one.
	 */
	public static ConfigCollectionUtil getInstance() {
		return new ConfigCollectionUtil();
	}
	
	/**
	 * Copies COLLECTION_ID from the Collection row, so setCollectionRow must run before this; the
	 * repwindow flag is stored exactly as the model holds it.
	 */
	public void setCollectionRWStatus(Row rwCollnRow, ConfigCollection collnObject, Row collectionRow) {
    	Boolean isRWCollection = collnObject.isRepwindowEnabled;
    	
		rwCollnRow.set("COLLECTION_ID",collectionRow.get("COLLECTION_ID"));
		rwCollnRow.set("IS_REPWINDOW_ENABLED",isRWCollection);
		
    	return;
    }
	
	/**
	 * createCollectionDO calls this only when applyAlways is 2, and it sets COLLECTION_ID on the
	 * row before the call.
	 */
	public void setCollectionApplyTypeRow(Row collectionApplyTypeRow, ConfigCollection collnObject) {
		
		collectionApplyTypeRow.set("APPLY_AT_STARTUP_LOGON",collnObject.applyAtStartupLogon);
        collectionApplyTypeRow.set("APPLY_AT_REFRESH",collnObject.applyAtRefresh);
	}
	
	/**
	 * The Collection, CollectionStatus, CollectionVersion, CollSchExecution, CollnActivePeriod and
	 * CollectionRWStatus rows are always added. CollnToCustomerRel is added only for a non-null
	 * customer id, CollectionApplyType only for applyAlways 2, and CollectionRetry only when retry
	 * is enabled and CollectionUtil returns a row.
	 */
	public DataObject createCollectionDO(ConfigCollection collnObject, int status) throws DCAPIException {
        
        Long customerID = null;
        Properties collectionRetryProps = null;
        
        // One timestamp is shared by every row, so creation, modification and version values
        // agree; the version columns get it in seconds.
        long time = System.currentTimeMillis();
        
        //create row for Collection
        Row collectionRow = new Row("Collection");
        // This must come first, because every row built below copies COLLECTION_ID from this row.
        setCollectionRow(collectionRow, collnObject, time);
        
        //create row for CollectionStatus
        Row collectionStatus = new Row("CollectionStatus");
        collectionStatus.set("COLLECTION_ID",collectionRow.get("COLLECTION_ID"));
        collectionStatus.set("STATUS",status);
        collectionStatus.set("DB_UPDATED_TIME",time);
        configlog.log(Level.FINEST,"CollectionStatus row constructed...");
        
        //create row for CollectionVersion
        Row collnVersionRow = new Row("CollectionVersion");
        collnVersionRow.set("COLLECTION_ID",collectionRow.get("COLLECTION_ID"));
        setCollnVersionRow(collnVersionRow, collnObject, time);
        
        //create row for CollSchExecution
        Row schExecutionRow = new Row("CollSchExecution");
        schExecutionRow.set("COLLECTION_ID",collectionRow.get("COLLECTION_ID"));
        setSchExecutionRow(schExecutionRow, collnObject);
        
        Row collnTimePeriodRow = new Row("CollnActivePeriod");
        collnTimePeriodRow.set("COLLECTION_ID",collectionRow.get("COLLECTION_ID"));
        setCollnActivePeriodRow(collnTimePeriodRow, collnObject);
        
        int applyAlways = collnObject.applyAlways;
        Row collectionApplyTypeRow = new Row("CollectionApplyType");
        // The apply-type row is always created but is filled and added only when applyAlways is 2;
        // otherwise it stays empty and is dropped.
        if(applyAlways == 2) {
        	collectionApplyTypeRow.set("COLLECTION_ID",collectionRow.get("COLLECTION_ID"));
        	setCollectionApplyTypeRow(collectionApplyTypeRow, collnObject);
        }
        
        customerID = collnObject.customerId;
        Row collnToCustomer = new Row("CollnToCustomerRel");
        if (customerID != null) {
            collnToCustomer.set("COLLECTION_ID", collectionRow.get("COLLECTION_ID"));
            collnToCustomer.set("CUSTOMER_ID", customerID);
            collnToCustomer.set("DB_UPDATED_TIME", time);
        }

        Row rwCollnRow = new Row("CollectionRWStatus");
        setCollectionRWStatus(rwCollnRow, collnObject, collectionRow);

        // The retry props are built outside the try block, and they become a CollectionRetry row
        // only inside it; a null row from CollectionUtil is skipped.
        if (isRetryApplicable(collnObject)) {
            collectionRetryProps = setCollectionRetryProps(collectionRow, collnObject);
        }
        try {
            DataObject collectionDO = DataAccess.constructDataObject();
            collectionDO.addRow(collectionRow);
            collectionDO.addRow(collectionStatus);
            collectionDO.addRow(collnVersionRow);
            collectionDO.addRow(schExecutionRow);
            collectionDO.addRow(collnTimePeriodRow);
            collectionDO.addRow(rwCollnRow);

            if (customerID != null) {
                collectionDO.addRow(collnToCustomer);
            }
            if(applyAlways == 2) {
            	collectionDO.addRow(collectionApplyTypeRow);
            }
            if (collectionRetryProps != null) {
                Row collectionRetry = CollectionUtil.constructCollectionRetryRow(null, collectionRetryProps);
                if (collectionRetry != null) {
                    collectionDO.addRow(collectionRetry);
                }
            }
            return collectionDO;
        } catch (DataAccessException ex) {
            configlog.log(Level.WARNING, "Caught exception while constructing Collection instance.", ex);
            // Any DataAccessException is logged and turned into a generic internal-error API
            // exception, so the cause shows up only in the log.
            throw new DCAPIException(DCAPIErrorCodes.CONFIG_INTERNAL_ERROR,"dc.mdm.db.agent.location.error_msg.internal_error",new String[]{});
        }
	}
	
	/**
	 * Returns a raw List of filter DataObjects. Target type 1 uses getNewTargetDOList with the
	 * login and config type, and type 2 uses getCGTargetDOList. Any other type, or a null or empty
	 * target string, gives an empty list.
	 */
	public static List addTargetData(ConfigCollection collnObj ,Long loginID) throws DCAPIException {
		
		List filterDOList = new ArrayList();
        int targetType = collnObj.targetType;
        
        String targetString = collnObj.targetData;
        String configType = collnObj.configType;
        
        try {
	        if (targetString != null && !targetString.equals("")) {
	            // Parsing runs inside the try block, so malformed JSON ends in the same
	            // internal-error DCAPIException as a failure inside PersistFilter.
	            JSONObject targets = new JSONObject(targetString);
	            switch (targetType) {
	                case 1:
	                    filterDOList = PersistFilter.getInstance().getNewTargetDOList(targets, loginID, configType);
	                    break;
	                case 2:
	                    filterDOList = PersistFilter.getInstance().getCGTargetDOList(targets);
	                    break;
	                default:
	                    break;
	            }
	        }
	        return filterDOList;
        }
        catch(Exception ex) {
        	configlog.log(Level.SEVERE, "Caught exception while adding target Data.", ex);
            throw new DCAPIException(DCAPIErrorCodes.CONFIG_INTERNAL_ERROR,"dc.mdm.db.agent.location.error_msg.internal_error",new String[]{});
        }
	}
	
	/**
	 * Reads collectionId, actionToPerform, customerID, userID, userName and the alert and modify
	 * flags from collProps. On modify it first reads the stored push-notification id and deletes
	 * the existing alert. If email notification is on and the address is non-empty, it then
	 * re-adds the alert settings, the push-notification users and, for action 2, a scheduler.
	 */
	public void constructConfigAlerts(ConfigCollection collectionObj, Properties collProps) throws Exception {
        Long collectionID = (Long) collProps.get("collectionId");
        Integer actionToPerform = (Integer) collProps.get("actionToPerform");
        Long customerID = (Long) collProps.get("customerID");
        configlog.log(Level.INFO, "************ Starting to add the config notification for collectionID (" + collectionID + ") *************");
        boolean isNotifyEnable = collectionObj.enableEmailNotify;
        String emailAddr = collectionObj.email;
        int periodicTime = collectionObj.emailDuration;
        int emailEnableDays = collectionObj.emailEnabledDays;
        Long userId = (Long) collProps.get("userID");
        AlertsUtil alertUtil = new AlertsUtil();
        boolean isModify = false;
        Object notificationId = null;
        String alertName = "config-alert";
        // These checks run in order, so when both flags are true the quarantine name wins over
        // compliance. equals(true) compares against Boolean.TRUE, so a String value of "true" does
        // not match.
        if(collProps.get("isComplianceAlert") != null && collProps.get("isComplianceAlert").equals(true)){
            alertName = "compliance-alert";
        }
        if(collProps.get("isQuarantineComplianceAlert") != null && collProps.get("isQuarantineComplianceAlert").equals(true)){
            alertName = "quarantine-alert";
        }
        if (collProps.get("isModify") != null) {
            isModify = (Boolean) collProps.get("isModify");
            if(isModify) {
            	// The id is read before deleteAlert runs, and the modify branch below passes it to
            	// addOrUpdatePushNotifyUsers.
            	notificationId = DBUtil.getValueFromDB("AlertSettings", "ALERT_PARAM_ID", collectionID, "PUSH_NOTIFICATION_ID");
                alertUtil.deleteAlert(alertName, collectionID);
                configlog.log(Level.INFO, "Successfully deleted the config alert settings and alert scheduler for collectionID " + collectionID);
            }
        }                        	
        // When notification is disabled or the address is empty, nothing is added back, so on
        // modify the alert stays deleted.
        if (isNotifyEnable) {
        	if(emailAddr != null && !emailAddr.isEmpty()) {
	            alertUtil.addOrUpdateAlertSettings(collectionID, alertName, periodicTime, emailEnableDays, emailAddr);
	            configlog.log(Level.INFO, "Config alert settings has been added successfully for collectionID " + collectionID);
	            String pushNotifyUsers = "";
	            Long loginId = DCCoreUserHandler.getLoginIDForUserID(userId);
                // isAdmin is true when the user's login holds the Common_Write role; it is passed
                // both to the technician lookup and to the push-notify update.
                Boolean isAdmin = DCCoreUserHandler.isUserInRole(loginId,"Common_Write");
	            HashMap returnHash = SingleConfigUtil.getInstance().getTechnicianDetailToAddToPushNotification(isModify,userId,isAdmin,collectionObj.enableMobNotifyForUserIds);
	            pushNotifyUsers = returnHash.get("pushNotifyTech").toString();
	            // On modify the push users are rewritten even when the list is empty, using the
	            // old notification id; on create a push entry is added only when there are users.
	            if (isModify) {
	                String techCheckBoxStatus = returnHash.get("techCheckBoxStatus").toString();
	                Long pushNotificationId = DCPushNotificationUtil.getInstance().addOrUpdatePushNotifyUsers(notificationId, pushNotifyUsers, techCheckBoxStatus, userId.toString(),isAdmin,alertName);
	                DCPushNotificationUtil.getInstance().updatePushNotifyUsersByCollectionId(collectionID, alertName,pushNotificationId);
	            } else if (!pushNotifyUsers.isEmpty()) {
	                Long pushNotificationId = DCPushNotificationUtil.getInstance().addPushNotifyUsersByModuleName( pushNotifyUsers, alertName);
	                DCPushNotificationUtil.getInstance().updatePushNotifyUsersByCollectionId(collectionID,alertName, pushNotificationId);
	            }
	            // The scheduler is created only for action 2 with a positive period and a positive
	            // number of days. For example, periodicTime 6 and emailEnableDays 3 schedule a run
	            // every 6 hours for 3 days, as the log line states. A zero in either value skips
	            // the scheduler, but the alert settings are kept.
	            if (actionToPerform == 2 && periodicTime > 0 && emailEnableDays > 0) {
	                String userName = (String) collProps.get("userName");
	                SchedulerUtil.getInstance().addNotificationScheduler(alertName, collectionID, periodicTime, emailEnableDays, emailAddr,customerID, userId, userName);
	                configlog.log(Level.INFO, "Alert scheduler has been created for collection id " + collectionID + " to execute every " + periodicTime + " hrs for " + emailEnableDays + " days.");
	            }
        	}
        }
        configlog.log(Level.INFO, "************ Ended the config alert for collectionID : " + collectionID + " *************");
    }

	/**
	 * The Collection row of a new collection. A blank description is stored as "--". The
	 * collection type is the config type: 1 for Computer, 2 for User.
	 */
	public void setCollectionRow(Row collectionRow, ConfigCollection collnObject, long time) {
		String description = collnObject.description;
		if (description == null || description.trim().equals("")) {
			description = "--";
		}
		// Any config type other than "User" (case ignored), including null, maps to 1.
		int collectionType = "User".equalsIgnoreCase(collnObject.configType) ? 2 : 1;
		collectionRow.set("COLLECTION_NAME", collnObject.label);
		collectionRow.set("CREATION_TIME", time);
		collectionRow.set("MODIFIED_TIME", time);
		collectionRow.set("IS_SINGLE_CONFIG", collnObject.isSingleConfig);
		collectionRow.set("IS_CONFIG_COLLECTION", collnObject.isConfigCollection);
		collectionRow.set("DESCRIPTION", description);
		collectionRow.set("COLLECTION_TYPE", collectionType);
		collectionRow.set("PLATFORM_ID", collnObject.platform);
		collectionRow.set("SHOW_IN_VIEW", !collnObject.isUserDefTemplate);
		// An applyAlways of 0 is stored as APPLY_TYPE 1, and any other value is stored unchanged;
		// 2 is also the value for which createCollectionDO adds the CollectionApplyType row.
		collectionRow.set("APPLY_TYPE", collnObject.applyAlways == 0 ? 1 : collnObject.applyAlways);
		collectionRow.set("DB_UPDATED_TIME", time);
	}

	/** VERSION, TARGET_VERSION and RESET_VERSION all start at the time in whole seconds. */
	public void setCollnVersionRow(Row collnVersionRow, ConfigCollection collnObject, long time) {
		// Integer division drops the milliseconds, so 1700000000123 becomes 1700000000, which is
		// then narrowed to an int for all three columns.
		Long versionTime = time / 1000L;
		collnVersionRow.set("VERSION", versionTime.intValue());
		collnVersionRow.set("TARGET_VERSION", versionTime.intValue());
		collnVersionRow.set("RESET_VERSION", versionTime.intValue());
	}

	public void setSchExecutionRow(Row schExecutionRow, ConfigCollection collnObject) {
		// EXECUTION_OPTION is fixed at 3 for every new collection, and the model is not read.
		schExecutionRow.set("EXECUTION_OPTION", 3);
	}

	/**
	 * START_TIME is the install-after time and END_TIME the expiry time of the scheduler
	 * settings ("yyyy-MM-dd HH:mm"), in seconds, each -1 when not enabled.
	 */
	public void setCollnActivePeriodRow(Row collnTimePeriodRow, ConfigCollection collnObject) {
		long startTime = -1L;
		long endTime = -1L;
		ConfigSchedulerSettings settings = collnObject.schedulerSettings;
		if (settings != null) {
			if (settings.enableInstallAfter && !settings.installAfterDateTime.isEmpty()) {
				// A null parse result leaves -1; a millisecond value is divided by 1000, so
				// 1700000000000 becomes 1700000000. An enabled flag with an empty date string also
				// leaves -1.
				Long time = DateTimeUtil.dateInLong(settings.installAfterDateTime, "yyyy-MM-dd HH:mm");
				startTime = time == null ? -1L : time / 1000;
			}
			if (settings.enableExpiry && !settings.expiryDateTime.isEmpty()) {
				Long time = DateTimeUtil.dateInLong(settings.expiryDateTime, "yyyy-MM-dd HH:mm");
				endTime = time == null ? -1L : time / 1000;
			}
		}
		collnTimePeriodRow.set("START_TIME", startTime);
		collnTimePeriodRow.set("END_TIME", endTime);
	}

	public boolean isRetryApplicable(ConfigCollection collnObject) {
		// enableRetry is a Boolean, so a null value counts as disabled instead of failing on
		// unboxing.
		return collnObject.enableRetry != null && collnObject.enableRetry;
	}

	/** The CollectionRetry columns of the collection's retry settings. */
	public Properties setCollectionRetryProps(Row collectionRow, ConfigCollection collnObject) {
		Properties retryProps = new Properties();
		// This is the same COLLECTION_ID held by the Collection row, so the retry row built from
		// these props refers to this collection.
		retryProps.put("COLLECTION_ID", collectionRow.get("COLLECTION_ID"));
		retryProps.put("ENABLE_RETRY", collnObject.enableRetry);
		retryProps.put("NO_OF_RETRIES", collnObject.noOfRetries);
		retryProps.put("REFRESH_MIN_RETRY", collnObject.refreshMinRetry);
		retryProps.put("LOGON_STARTUP_MIN_RETRY", collnObject.logonStartupMinRetry);
		retryProps.put("ENABLE_REFRESH_MIN_RETRY", collnObject.enableRefreshMinRetry);
		retryProps.put("ENABLE_LOGON_STARTUP_MIN_RETRY", collnObject.enableLogonStartupMinRetry);
		return retryProps;
	}

	/** Sets STATUS of the CollectionStatus row in the collection's DataObject and returns it. */
	public DataObject updateCollectionStatus(DataObject collectionDO, int status) throws DataAccessException {
		// The CollectionStatus row returned by getRow is updated in place with a new timestamp;
		// when there is no such row, the DataObject is returned unchanged.
		Row statusRow = collectionDO.getRow("CollectionStatus");
		if (statusRow != null) {
			statusRow.set("STATUS", status);
			statusRow.set("DB_UPDATED_TIME", System.currentTimeMillis());
			collectionDO.updateRow(statusRow);
		}
		return collectionDO;
	}

	/** The config id of a single configuration: the first of the collection. */
	public int getConfigIdFromSinlgeConfigObj(ConfigCollection collnObj) {
		// An empty configurationArray throws ArrayIndexOutOfBoundsException, and every entry after
		// the first is ignored.
		return collnObj.configurationArray[0].configID;
	}

	/** The config ids of the collection's configurations, in order. */
	public List getConfigIdListFromConfigObj(ConfigCollection collnObj) {
		List configIdList = new ArrayList();
		// Each int config id is boxed into the raw list; duplicates are kept and the array order
		// is preserved.
		for (SingleConfiguration singleConfig : collnObj.configurationArray) {
			configIdList.add(singleConfig.configID);
		}
		return configIdList;
	}

	/**
	 * One ConfigData row and its ConfigDataStatus row per entry (at least one), all with the same
	 * config id and status, in one DataObject.
	 */
	public static DataObject createMultipleConfigDataDO(ConfigCollection collnObj, int configCount, int configId, int status) throws SyMException {
		DataObject configDO = null;
		try {
			// The i == 0 term forces one pass even when configCount is 0 or negative. For example,
			// a count of 3 gives one DataObject from the first pass, and two more row pairs are
			// copied into it.
			for (int i = 0; i < configCount || i == 0; i++) {
				if (configDO != null) {
					DataObject configNewDo = createConfigDataDO(collnObj, configId, status);
					// Each later pass builds a throwaway DataObject and moves only its two rows
					// into the first one.
					configDO.addRow(configNewDo.getRow("ConfigData"));
					configDO.addRow(configNewDo.getRow("ConfigDataStatus"));
				} else {
					configDO = createConfigDataDO(collnObj, configId, status);
				}
			}
		} catch (DataAccessException ex) {
			throw new SyMException(1001, ex);
		}
		return configDO;
	}

	/**
	 * The ConfigData row of one configuration and its ConfigDataStatus row. CONFIG_TYPE is 1 for
	 * Computer and 2 otherwise; a blank description is stored as "--".
	 */
	public static DataObject createConfigDataDO(ConfigCollection collnObj, int configId, int status) throws SyMException {
		String description = collnObj.description;
		if (description == null || description.trim().equals("")) {
			description = "--";
		}
		// Unlike setCollectionRow, here only "Computer" (case ignored) maps to 1, and anything
		// else, including null, maps to 2.
		int configType = "Computer".equalsIgnoreCase(collnObj.configType) ? 1 : 2;
		long time = System.currentTimeMillis();
		Row configDataRow = new Row("ConfigData");
		configDataRow.set("CONFIG_ID", configId);
		configDataRow.set("LABEL", collnObj.label);
		configDataRow.set("CREATION_TIME", time);
		configDataRow.set("MODIFIED_TIME", time);
		configDataRow.set("DB_UPDATED_TIME", time);
		configDataRow.set("DESCRIPTION", description);
		configDataRow.set("CONFIG_TYPE", configType);
		Row configDataStatusRow = new Row("ConfigDataStatus");
		// The status row takes CONFIG_DATA_ID from the ConfigData row, so the two rows stay linked
		// when they are added together.
		configDataStatusRow.set("CONFIG_DATA_ID", configDataRow.get("CONFIG_DATA_ID"));
		configDataStatusRow.set("CONFIG_STATUS", status);
		try {
			DataObject configDO = DataAccess.constructDataObject();
			configDO.addRow(configDataRow);
			configDO.addRow(configDataStatusRow);
			return configDO;
		} catch (DataAccessException ex) {
			throw new SyMException(1001, ex);
		}
	}

	/**
	 * The resource browser of each target type name (lower case), as the number text that
	 * ConfigBrowserService and ConfigurationUtil.getValueList take: 8 lists the managed domains and
	 * 15 the remote offices; the others list the domain's computers, users, groups, OUs, sites and
	 * custom groups.
	 */
	public Hashtable getBrowserConstants() {
		// A new table is built on each call, so a caller may change it without affecting others;
		// keys are lower case, so lookups must use lower-case names.
		Hashtable browserConstants = new Hashtable();
		browserConstants.put("computer", "1");
		browserConstants.put("user", "2");
		browserConstants.put("group", "3");
		browserConstants.put("organizationalunit", "4");
		browserConstants.put("site", "5");
		browserConstants.put("customgroup", "6");
		browserConstants.put("domain", "8");
		browserConstants.put("remoteoffice", "15");
		return browserConstants;
	}
}
