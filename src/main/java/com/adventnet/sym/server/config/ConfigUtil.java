/*
 * Static helpers for configuration collections, built on the persistence layer's SelectQuery,
 * Criteria and DataObject types. They read a collection's configuration rows, rewrite its name,
 * description, retry, notification and expiry settings, and recompute the ConfigTypeSummary and
 * ResToCfgSummary tables when collections move to trash. Other helpers map numeric config IDs to
 * the tables holding their data, and report where a credential is still referenced while deleting
 * the credential mappings of collections in state 2. Suspension is a pair of calls:
 * addToSuspendedConfigList saves the ConfigData MODIFIED_TIME and old status, and
 * deleteFromSuspendedConfigList returns that status only if the time is unchanged. Apart from
 * loggers nothing is shared, and the two trash-summary methods are synchronized on the class, so
 * they never run at the same time.
 */
package com.adventnet.sym.server.config;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.agent.request.AgentRequestHandler;
import com.adventnet.sym.server.alerts.AlertsUtil;
import com.adventnet.sym.server.alerts.DCPushNotificationUtil;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.fileaccess.ApiFactory;
import com.adventnet.sym.server.mesolutions.util.SolutionUtil;
import com.adventnet.sym.server.status.CollectionStatusHandler;
import com.adventnet.sym.server.tools.AnnouncementUtil;
import com.adventnet.sym.server.tools.WakeOnLanDataUpdator;
import com.adventnet.sym.server.util.DBUtil;
import com.adventnet.sym.server.util.DCEventLogUtil;
import com.adventnet.sym.server.util.DCUserAuditUtil;
import com.adventnet.sym.server.util.SchedulerUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.adventnet.sym.webclient.common.SYMClientUtil;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.configuration.core.SingleConfigUtil;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.cache.CacheAccess;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.DBHandlerFactoryProvider;
import com.me.devicemanagement.framework.server.logger.seconelinelogger.SecurityOneLineLogger;
import com.me.devicemanagement.framework.start.util.DateTime;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.json.simple.JSONObject;

/**
 * Most members are static, but deleteFromSuspendedConfigList and
 * initiateOnDemandTaskForDeploymentConfig are instance methods, so callers need an object for
 * those two. The logger field that most methods write to is inherited, while the
 * collection-settings methods near the top write to configLogger instead.
 */
public class ConfigUtil extends ConfigUtilCore 
{
	
    /**
     * Values of ConfigData.CONFIG_TYPE, the configType argument that getConfigurations filters on.
     * The value 3 is also the one getStoreNames always puts next to the requested type in its
     * filter array.
     */
    public static final int     COMPUTER_CONFIG        = 1;
    public static final int     USER_CONFIG            = 2;
    public static final int     COMMON_FOR_BOTH_CONFIG = 3;
	
	private static Hashtable configParamsData = null;
    private static Logger configActionlog = Logger.getLogger("ConfigActionLogger");
	/**
	 * Logger for the rename and settings methods. Logger.getLogger returns one shared instance per
	 * name, so this is the same object that getConfigLogger hands out.
	 */
	private static Logger configLogger = Logger.getLogger("ConfigLogger");
	
	/**
	 * Synchronized on the class, yet the body only looks up the named logger, which the logging
	 * framework already returns as a single instance per name.
	 */
	synchronized public static Logger getConfigLogger() {
		return Logger.getLogger("ConfigLogger");
	}
    
    /**
     * Returns ConfigData Row objects, not DataObjects, for one collection and one CONFIG_TYPE. The
     * query walks Collection to CfgDataToCollection to ConfigData and filters on both the
     * collection id and the type, so a collection with no configurations of that type yields an
     * empty list. Every failure, checked or unchecked, is logged and rethrown as SyMException code
     * 1001.
     */
    public static List getConfigurations(Long collectionId, int configType)throws SyMException{
    	
    	List configList = new ArrayList();
    	try {
		String baseTableName = "Collection";
		Table baseTable = Table.getTable(baseTableName);
		SelectQuery query = new SelectQueryImpl(baseTable);
		//Add join
		query.addJoin(new Join(baseTableName,"CfgDataToCollection",new String[]{"COLLECTION_ID"}, new String[] { "COLLECTION_ID" }, 2));
		query.addJoin(new Join("CfgDataToCollection","ConfigData",new String[]{"CONFIG_DATA_ID"}, new String[] { "CONFIG_DATA_ID" }, 2));
		// Selecting every column of every joined table makes the result DataObject carry rows of
		// all three tables; only the ConfigData rows are copied out below.
		query.addSelectColumn(new Column(null,"*"));
		Column col = Column.getColumn("Collection", "COLLECTION_ID");
		Criteria criteria = new Criteria(col, collectionId, 0);	
		Column typeCol = Column.getColumn("ConfigData", "CONFIG_TYPE");
		Criteria typeCri = new Criteria(typeCol, configType, 0);
		criteria = criteria.and(typeCri);
		query.setCriteria(criteria);
        
		DataObject resultDO = SyMUtil.getPersistence().get(query);
		// With an empty result the list is returned empty without iterating.
		if(!resultDO.isEmpty()){
			Iterator rows = resultDO.getRows("ConfigData");
			while(rows.hasNext()){
				Row row = (Row)rows.next();
				configList.add(row);
			}	
		}
		return configList;		
		}catch(DataAccessException ex){
			logger.log(Level.SEVERE, "Caught exception while getting configurations for given collectionid: "+collectionId+" and config type: "+configType, ex);
			throw new SyMException(1001, ex);
		}catch(Exception ex){
			logger.log(Level.SEVERE, "Caught exception while getting configurations for given collectionid: "+collectionId+" and config type: "+configType, ex);
			throw new SyMException(1001, ex);
		}
	}
		
	/**
	 * Renames a collection and records the change three ways: an event log entry, a ConfigLogger
	 * line and a security one-line log. Returns true on success and false on any exception. The
	 * one-line log is written in the finally block on both paths, with REMARKS set either to
	 * success or to the failure message.
	 */
	public static boolean updateCollectionName(Long collectionId,String collectionName,Long loginId,Long customerId){
	    JSONObject oneLineLogData = new JSONObject();
		try {
            oneLineLogData.put("COLLECTION_ID", collectionId);
            oneLineLogData.put("CONFIGURATION_NAME", collectionName);
            oneLineLogData.put("CUSTOMER_ID", customerId);
			
            Criteria criteria = new Criteria(new Column ("Collection","COLLECTION_ID"), collectionId, 0);
            String old_name="";
            // The current name is read before the update, as the maximum COLLECTION_NAME under the
            // id criteria; with one row for the id, that is simply its name. It feeds both
            // OLD_CONFIGURATION_NAME and the event text.
            old_name = (String)DBUtil.getMaxOfValue("Collection","COLLECTION_NAME",criteria);
			oneLineLogData.put("OLD_CONFIGURATION_NAME", old_name);
            
            UpdateQuery collnUQ = new UpdateQueryImpl("Collection");
            collnUQ.setCriteria(criteria);
            collnUQ.setUpdateColumn("COLLECTION_NAME", collectionName);
            // DB_UPDATED_TIME is refreshed together with the name, as the other Collection updates
            // in this class also do.
            collnUQ.setUpdateColumn("DB_UPDATED_TIME", System.currentTimeMillis());
			
            SyMUtil.getPersistence().update(collnUQ);
            String userName = DCCoreUserHandler.getDCUser(loginId);
            // Event 138 carries both names quoted and joined by @@@. Renaming "Lab" to "Lab PCs"
            // yields the argument "Lab"@@@"Lab PCs". The user name is resolved from the login id
            // just above.
            DCEventLogUtil.getInstance().addEvent(138, userName, null, "dc.conf.conf_util.renamed_event",""+"\""+old_name+"\""+"@@@"+"\""+collectionName+"\""+"",false,customerId);
            configLogger.log(Level.INFO, "Configuration Name Modified for collection_id:"+collectionId+"Configuration Name : "+collectionName);
			oneLineLogData.put("REMARKS", "success");
            return true;
		}catch ( Exception ex){
			configLogger.log(Level.WARNING, "exception occured while renaming collection id : "+collectionId, ex);
			oneLineLogData.put("REMARKS", "Failure due to :"+ex.getMessage());
            return false;
		}
        finally{
            // Runs after either return, so the security log is written for successes and failures
            // alike, holding whichever fields were filled before any exception.
            SecurityOneLineLogger.log("Configuration","Rename", oneLineLogData, Level.INFO);
        }
    }
    
	/**
	 * Updates only DESCRIPTION and DB_UPDATED_TIME. Unlike the rename, it writes no event log and
	 * no security log. Any exception gives false.
	 */
	public static boolean updateCollectionDescription(Long collectionId,String description){
        try{
			Criteria criteria = new Criteria(new Column ("Collection","COLLECTION_ID"), collectionId, 0);
			
            UpdateQuery collnUQ = new UpdateQueryImpl("Collection");
            collnUQ.setCriteria(criteria);
            collnUQ.setUpdateColumn("DESCRIPTION", description);
			collnUQ.setUpdateColumn("DB_UPDATED_TIME", System.currentTimeMillis());
            SyMUtil.getPersistence().update(collnUQ);
			configLogger.log(Level.INFO, "Configuration Description Modified for collection_id:"+collectionId+"Configuration description : "+description);
			return true;
		}catch ( Exception ex){
			configLogger.log(Level.WARNING, "exception occured while updating description collection id : "+collectionId, ex);
            return false;
		}
    }

	/**
	 * Saves a collection's retry settings, then raises its target version and refreshes its
	 * status, in that order, so both follow-up calls run after the row is written. The map must
	 * hold a Boolean under enableRetry: a missing key unboxes null in the if test, which throws,
	 * and the method returns false. Event 3122 is logged with the collection name.
	 */
	public static boolean updateCollectionRetrySettings(Long collectionId,LinkedHashMap retrySettings, Long loginId, Long customerId){
        try{
            Properties collectionRetryProps = new Properties();
            collectionRetryProps.put("COLLECTION_ID", collectionId);
            Boolean enableRetry = (Boolean)retrySettings.get("enableRetry");
            // Defaults written when retry is disabled: 2 retries and 1 for each of the two minute
            // fields. When retry is enabled, all three values come from the map instead, so
            // enableRetry true with noOfRetries absent stores null there.
            Integer noOfRetries = 2;
            Integer refreshMinRetry = 1;
            Integer logonOrStartUpMinRetry = 1;
            if(enableRetry){
                noOfRetries = (Integer)retrySettings.get("noOfRetries");
                refreshMinRetry = (Integer)retrySettings.get("refreshMinRetry");
                logonOrStartUpMinRetry = (Integer)retrySettings.get("logonStartupMinRetry");
            }
            collectionRetryProps.put("ENABLE_RETRY", enableRetry);
            collectionRetryProps.put("NO_OF_RETRIES", noOfRetries);
            collectionRetryProps.put("REFRESH_MIN_RETRY", refreshMinRetry);
            collectionRetryProps.put("LOGON_STARTUP_MIN_RETRY", logonOrStartUpMinRetry);
            // APPLY_ALWAYS is fixed to 1, whatever the map holds.
            collectionRetryProps.put("APPLY_ALWAYS", 1);
            Criteria crit = new Criteria(Column.getColumn("CollectionRetry", "COLLECTION_ID"), collectionId, 0);
            DataObject collnRetryDO = SyMUtil.getPersistence().get("CollectionRetry", crit);
            Row collnRetryRowDB = null;
            // The lookup may find no CollectionRetry row; in that case null goes to
            // constructCollectionRetryRow in place of an existing row.
            if(collnRetryDO.containsTable("CollectionRetry")){
                collnRetryRowDB = collnRetryDO.getRow("CollectionRetry");
            }
            Row collectionRetry = CollectionUtil.constructCollectionRetryRow(collnRetryRowDB, collectionRetryProps);
            // The constructed row is placed in the fetched DataObject, and the whole object is
            // written back with one persistence update.
            collnRetryDO.updateRow(collectionRetry);
            SyMUtil.getPersistence().update(collnRetryDO);
            String userName = DCCoreUserHandler.getDCUser(loginId);
            DCEventLogUtil.getInstance().addEvent(3122, userName, null, "desktopcentral.server.taskengine.modified_retry_count",getCollectionName(collectionId),false,customerId);
            ConfigHandler.getInstance().updateTargetVersion(collectionId,Boolean.TRUE,Boolean.TRUE);
            CollectionStatusHandler.getInstance().refreshCollectionStatus(collectionId);
            configLogger.log(Level.INFO, "Configuration Retry Setting Modified for collection_id:"+collectionId);
            return true;
        }catch ( Exception ex){
            configLogger.log(Level.WARNING, "exception occured while updating retry settings collection id : "+collectionId, ex);
            return false;
        }
    }

	/**
	 * Replaces a collection's config-alert. The existing alert is always deleted first; a new
	 * alert, the push-notification users and a notification scheduler are set up only when
	 * enableNotification is true, so turning notifications off just removes the alert. Returns
	 * false on any exception, including a null enableNotification, which fails when unboxed.
	 */
	public static boolean updateCollectionNotificationSettings(Long collectionId,LinkedHashMap notificationSettings, DCUser dcUser, Long customerId){
        try{
            AlertsUtil alertUtil = new AlertsUtil();
            String alertName = "config-alert";
            // The earlier PUSH_NOTIFICATION_ID is read before deleteAlert runs, and is later
            // handed to addOrUpdatePushNotifyUsers.
            Object notificationId = DBUtil.getValueFromDB("AlertSettings", "ALERT_PARAM_ID", collectionId, "PUSH_NOTIFICATION_ID");
            alertUtil.deleteAlert(alertName, collectionId);

            Boolean enableNotification = (Boolean)notificationSettings.get("enableNotification");
            if(enableNotification){
                // frequency and expiryDays are unboxed with intValue, so both keys must be present
                // when notifications are enabled. The log below reports them as hours and days.
                Integer frequency = (Integer)notificationSettings.get("notificationDuration");
                Integer expiryDays = (Integer)notificationSettings.get("notificationEnabledDays");
                String emailAddr = (String)notificationSettings.get("email");
                alertUtil.addOrUpdateAlertSettings(collectionId, alertName, frequency.intValue(), expiryDays.intValue(), emailAddr);

                // Push users are handled only when the map has the
                // enableMobileNotificationForUserIDs key; otherwise no push-notification call is
                // made.
                if(notificationSettings.get("enableMobileNotificationForUserIDs")!=null){
                    ArrayList enableMobNotifyForUserIds = (ArrayList)notificationSettings.get("enableMobileNotificationForUserIDs");
                    String pushNotifyUsers = "";
                    // A user in the Common_Write role is passed on as admin.
                    // getTechnicianDetailToAddToPushNotification returns two values by key,
                    // pushNotifyTech and techCheckBoxStatus, both turned into strings. The
                    // resulting push notification id is then linked to the collection under the
                    // same config-alert name.
                    Boolean isAdmin = DCCoreUserHandler.isUserInRole(dcUser.getLoginID(), "Common_Write");
                    HashMap returnHash = SingleConfigUtil.getInstance().getTechnicianDetailToAddToPushNotification(true, dcUser.getUserID(), isAdmin, enableMobNotifyForUserIds);
                    pushNotifyUsers = returnHash.get("pushNotifyTech").toString();
                    String techCheckBoxStatus = returnHash.get("techCheckBoxStatus").toString();
                    Long pushNotificationId = DCPushNotificationUtil.getInstance().addOrUpdatePushNotifyUsers(notificationId, pushNotifyUsers, techCheckBoxStatus, dcUser.getUserID().toString(), isAdmin, "config-alert");
                    DCPushNotificationUtil.getInstance().updatePushNotifyUsersByCollectionId(collectionId, "config-alert", pushNotificationId);
                }

                CollectionUtil.getCollectionStatus(collectionId);
                Long userId = DCUserAuditUtil.getInstance().getUserIdForCollection(collectionId);
                configLogger.log(Level.INFO, "Starting to add the config alert scheduler for collectionID "+collectionId);
                String userName = dcUser.getName();
                // The scheduler gets the same alert name, frequency, expiry and email as the alert
                // settings, plus the customer id, the user id found for the collection and the
                // caller's name.
                SchedulerUtil.getInstance().addNotificationScheduler(alertName,collectionId,frequency,expiryDays,emailAddr, customerId,userId, userName);
                configLogger.log(Level.INFO, "Alert scheduler has been created for collection id "+ collectionId+" to execute every "+frequency+" hrs for "+expiryDays+" days.");
            }
            return true;
		}catch ( Exception ex){
			configLogger.log(Level.WARNING, "exception occured while renaming collection id : "+collectionId, ex);
            return false;
		}
    }

	/**
	 * Stores the collection's expiry and then restores the collection from suspension. The
	 * CollnActivePeriod row gets END_TIME in seconds when expiry is on, or -1 when it is off. The
	 * row is updated if it exists and added otherwise. A null enableExpiry throws when unboxed and
	 * leads to false.
	 */
	public static boolean updateCollectionExpirySettings(Long collectionId,LinkedHashMap expirySetting){
        try{
            Boolean enableExpiry = (Boolean)expirySetting.get("enableExpiry");
            String expiryDateTime = (String)expirySetting.get("expiryDateTime");
            Row collnTimePeriodRow = new Row("CollnActivePeriod");
            collnTimePeriodRow.set("COLLECTION_ID",collectionId);
            if(enableExpiry){
                String datetime = expiryDateTime;
                long dattim = DateTime.dateInLong(datetime, "yyyy-MM-dd HH:mm");
                // The parsed value is divided by 1000 with integer division, so any remainder is
                // dropped: 90,500 becomes 90.
                dattim = dattim/1000;
                collnTimePeriodRow.set("END_TIME",dattim);
            }
            else{
                collnTimePeriodRow.set("END_TIME",-1);
            }
            // A null result means there is no CollnActivePeriod row yet, so a new DataObject is
            // added; otherwise the new row is placed in the fetched object and updated.
            DataObject collnPeriodDO = DBUtil.getDataObjectFromDB("CollnActivePeriod", "COLLECTION_ID", collectionId);
            if(collnPeriodDO!=null){
                collnPeriodDO.updateRow(collnTimePeriodRow);
                SyMUtil.getPersistence().update(collnPeriodDO);
            }
            else{
                DataObject newDO = SyMUtil.getPersistence().constructDataObject();
                newDO.addRow(collnTimePeriodRow);
                SyMUtil.getPersistence().add(newDO);
            }
            
            // The collection is always taken off the suspended list, which returns the status it
            // had before. Only a collection whose current status is 75 is set back to that old
            // status; any other status is left alone. After that, WOL tasks resume, the target
            // version rises and the status is refreshed.
            int oldStatus = CollectionUtil.deleteFromSuspendedCollnList(collectionId);
            int currStatus = CollectionUtil.getCollectionStatus(collectionId);
            if( currStatus == 75 ){
                CollectionUtil.updateCollectionStatus(collectionId, oldStatus);
            }
            WakeOnLanDataUpdator.getInstance().resumeWOLTasks(collectionId);
            ConfigHandler.getInstance().updateTargetVersion(collectionId,Boolean.TRUE,Boolean.TRUE);
			CollectionStatusHandler.getInstance().refreshCollectionStatus(collectionId);
            configLogger.log(Level.INFO, "Expiry settings has been modified for collection id "+collectionId);
            return true;
        }catch ( Exception ex){
            configLogger.log(Level.WARNING, "exception occured while modifying expiry settings for the collection id : "+collectionId, ex);
            return false;
        }
    }

    /**
     * Reads MODIFIED_TIME of one ConfigData row, matched through a Row that holds just the key.
     * Any exception leaves 0L, which addToSuspendedConfigList then stores and
     * deleteFromSuspendedConfigList compares against.
     */
    private static Long getModifiedTime(Long configDataId){
        Long modTime = 0l ;
        try{
            Row config = new Row("ConfigData") ;
            config.set("CONFIG_DATA_ID",configDataId) ;
            DataObject dataObj = SyMUtil.getPersistence().get("ConfigData", config) ;
            Row row = dataObj.getFirstRow("ConfigData");
            modTime = (Long)row.get("MODIFIED_TIME") ;
        }catch(DataAccessException ex){
            logger.log(Level.WARNING, "Caught exception while retrieving config data for config data id: "+configDataId+"", ex);
        }catch(Exception ex){
            logger.log(Level.WARNING, "Caught exception while retrieving config data for config data id: "+configDataId+"", ex);
        }
        return modTime ;
    }

    /**
     * Records a config data id as suspended, storing its current ConfigData MODIFIED_TIME and the
     * status to restore later. A second call for the same id overwrites both values rather than
     * adding a row. Failures are only logged, so the caller cannot tell whether the row was
     * written.
     */
    public static void addToSuspendedConfigList(Long configDataId, int oldStatus){
        try{
            Row susRow = new Row("SuspendedConfig");
            susRow.set("CONFIG_DATA_ID",configDataId);
            // The Row with only CONFIG_DATA_ID set serves as the lookup key, and the same Row
            // object becomes the new row when none exists.
            DataObject susDO = SyMUtil.getPersistence().get("SuspendedConfig",susRow);
            Long modTime = getModifiedTime(configDataId) ;
            if(susDO.isEmpty()){
                DataObject susData = SyMUtil.getPersistence().constructDataObject();
                susRow.set("MODIFIED_TIME",modTime) ;
                susRow.set("OLD_STATUS",oldStatus) ;
                susData.addRow(susRow);
                logger.log(Level.FINER, "Going to add suspended config row: "+susRow) ;
                SyMUtil.getPersistence().add(susData);
            }else{
                Row row = susDO.getFirstRow("SuspendedConfig");
                row.set("MODIFIED_TIME",modTime) ;
                row.set("OLD_STATUS",oldStatus) ;
                susDO.updateRow(row);
                logger.log(Level.FINER, "Going to update suspended config row: "+row) ;
                SyMUtil.getPersistence().update(susDO);
            }
        }catch(DataAccessException ex){
            logger.log(Level.WARNING, "Caught exception while adding config data id into the suspended config: "+configDataId+"", ex);
        }catch(Exception ex){
            logger.log(Level.WARNING, "Caught exception while adding config data id into the suspended config: "+configDataId+"", ex);
        }
    }

    /**
     * Removes a config data id from the suspended list and returns the status to resume with. The
     * stored OLD_STATUS is returned only when ConfigData's MODIFIED_TIME still equals the value
     * saved at suspension; a config edited in between, or one never suspended, gets 2. The row is
     * deleted whether or not the times match. Example: saved time 500 with OLD_STATUS 12 returns
     * 12 if the current time is 500, and 2 if it is 640.
     */
    public int deleteFromSuspendedConfigList(Long configDataId){
        logger.log(Level.FINER, "Going to delete config data id from the suspended config: "+configDataId) ;
        int status = 2;
        try{
            Row susRow = new Row("SuspendedConfig");
            susRow.set("CONFIG_DATA_ID",configDataId);
            DataObject susDO = SyMUtil.getPersistence().get("SuspendedConfig",susRow);
            if(!susDO.isEmpty()){
                Row row = susDO.getFirstRow("SuspendedConfig");
                Long modTime = (Long)row.get("MODIFIED_TIME") ;
                Long latestModTime = getModifiedTime(configDataId) ;
                logger.log(Level.FINEST, "SuspendedConfig: MODIFIED_TIME: "+modTime+"Status: "+row.get("OLD_STATUS")+"") ;
                // Long.equals compares by value, which == on two boxed Longs would not do. If
                // getModifiedTime failed, it returned 0, which differs from a stored nonzero time,
                // so the default 2 is kept.
                if(modTime.equals(latestModTime)){
                    status = (Integer)row.get("OLD_STATUS") ;
                    logger.log(Level.INFO, "deleteFromSuspendedList(): No change in modified time. Hence returning the preserved status ("+status+") after resume.") ;
                }
                // Deleting with the key-only Row removes this id's SuspendedConfig entry.
                DataAccess.delete(susRow);
            }
        }catch(DataAccessException ex){
            logger.log(Level.WARNING, "Caught exception while removing config data from the suspended config: "+configDataId+"", ex);
        }catch(Exception ex){
            logger.log(Level.WARNING, "Caught exception while removing config data from the suspended config: "+configDataId+"", ex);
        }
        return status ;
    }
    
    /**
	 * Updates ConfigTypeSummary table for putting the configType associated
	 * Collection in trash
	 * 
	 * @param collIDs
	 * @throws DataAccessException
	 * @throws SyMException
	 */
	public synchronized static void updateConfigTypeSummaryForTrash(List collIDs)
			throws DataAccessException, SyMException {
		// get config IDs for the given collections
		List configIDList = getConfigIDList(collIDs);
		// The config IDs of the given collections are collected first, then counted again over
		// collections that still pass the count query's filters (state 0, null TEMPLATE_ID). Each
		// returned (CONFIG_ID, count) pair sets CONFIG_COUNT and RECENT_CONFIG_DATA_ID. An ID the
		// query does not return gets count 0 and keeps its old RECENT_CONFIG_DATA_ID. Example: IDs
		// [101, 105] with the query returning only (101, 3) leave 101 at 3 and 105 at 0.
		SelectQuery query = getDefinedConfigIDCountQuery(configIDList);

		// select query to update the config id count
		Connection conn = null;
		RelationalAPI relapi = RelationalAPI.getInstance();
		try {
			logger.log(Level.INFO, "ConfigUtil.updateConfigTypeSummaryForTrash: {0} ", RelationalAPI.getInstance().getSelectSQL(query));

			conn = relapi.getConnection();
			DataSet ds = relapi.executeQuery(query, conn);
			// This criteria is built from the full ID list before the loops below remove entries,
			// so resultDO holds the ConfigTypeSummary rows of every ID, counted or not.
			Criteria crit = new Criteria(Column.getColumn("ConfigTypeSummary", "CONFIG_ID"), configIDList.toArray(), 8);

			// get the dataobject for ConfigTypeSummary table
			DataObject resultDO = SyMUtil.getPersistence().get("ConfigTypeSummary", crit);
			// Column 1 is CONFIG_ID and column 2 is the distinct collection count, the select
			// order set in getDefinedConfigIDCountQuery; both are read as Integer.
			while (ds.next()) {
				Object value1 = ds.getValue(1);
				Object value2 = ds.getValue(2);
				if (value1 != null) {
					Integer configIDVal = (Integer) value1;
					Integer updatedCountVal = (Integer) value2;

					// Each counted ID's row is fetched on its own, changed, and handed to
					// resultDO.updateRow, so the single update after both loops writes every
					// change at once.
					Criteria critVal = new Criteria(Column.getColumn("ConfigTypeSummary", "CONFIG_ID"), configIDVal, 0);
					// get the data object for the given configIDVal
					DataObject configTypeSumDO = SyMUtil.getPersistence().get("ConfigTypeSummary", critVal);
					// update the config id count, recent config data id and
					// add to resultDO
					Row configTypeSumRow = configTypeSumDO.getFirstRow("ConfigTypeSummary");
					configTypeSumRow.set("CONFIG_COUNT", updatedCountVal);
					// RECENT_CONFIG_DATA_ID is refreshed only for IDs that still have a count. The
					// ID is then removed from configIDList through remove(Object), since value1 is
					// typed Object, so the matching Integer goes rather than an index. Whatever
					// stays in the list afterwards are the uncounted IDs.
					configTypeSumRow.set("RECENT_CONFIG_DATA_ID",getLastDefinedConfigDataID(configIDVal));
					// update the result dataobject
					resultDO.updateRow(configTypeSumRow);

					// remove configIDVal from configIDList
					configIDList.remove(value1);
				}
			}

			// if configIDList still has values then configIDList will have
			// unused config id (count is 0)
			if (!configIDList.isEmpty()) {
				// update the unused config id count as 0
				while (configIDList.size() > 0) {
					// get configIDValue
					Integer configIDValue = (Integer) configIDList.get(0);
					// Remaining IDs are drained from the front with remove(0), the index overload
					// this time, until the list is empty; each one gets CONFIG_COUNT 0.
					Criteria critVal = new Criteria(Column.getColumn("ConfigTypeSummary", "CONFIG_ID"), configIDValue, 0);
					DataObject configTypeSumDO = SyMUtil.getPersistence().get("ConfigTypeSummary", critVal);
					Row configTypeSumRow = configTypeSumDO.getFirstRow("ConfigTypeSummary");
					configTypeSumRow.set("CONFIG_COUNT", 0);
					resultDO.updateRow(configTypeSumRow);
					configIDList.remove(0);
				}
			}
			// update the result data object
			SyMUtil.getPersistence().update(resultDO);
			// Query-construction and SQL errors are logged without being rethrown, while a
			// DataAccessException from the persistence calls propagates as declared. The
			// connection is closed in finally on every path.
			ds.close();
		} catch (QueryConstructionException ex) {
			logger.log(Level.SEVERE, "Caught QueryConstructionException while updating ConfigTypeSummary table for configID(s) : " + configIDList, ex);
		} catch (SQLException ex) {
			logger.log(Level.SEVERE, "Caught SQLException while updating ConfigTypeSummary table for configID(s) : " + configIDList, ex);
		} finally {
			try {
				if (conn != null) {
					conn.close();
				}
			} catch (SQLException ex) {
				logger.log(Level.SEVERE, "Caught SQLException while updating ConfigTypeSummary table for configID(s) : " + configIDList, ex);
			}
		}
	}

	/**
	 * For given collection ID's the corresponding config ID's is retrieved
	 * 
	 * @param collnIDs
	 *            : list of collection ID's
	 * @return : corresponding list of config ID's
	 * @throws SyMException
	 */
	public static List getConfigIDList(List collnIDs) throws SyMException {
		// list to store the config IDs
		List configIDList = new ArrayList();
		// Returns each CONFIG_ID used by the given collections, once. A null list drops the
		// criteria, so every collection's config IDs come back. All failures, including one while
		// closing the connection, become SyMException 1001.
		String baseTableName = "Collection";
		Table baseTable = Table.getTable(baseTableName);
		SelectQuery query = new SelectQueryImpl(baseTable);
		query.addJoin(new Join(baseTableName, "CfgDataToCollection",
				new String[] { "COLLECTION_ID" },
				new String[] { "COLLECTION_ID" }, 2));
		query.addJoin(new Join("CfgDataToCollection", "ConfigData",
				new String[] { "CONFIG_DATA_ID" },
				new String[] { "CONFIG_DATA_ID" }, 2));

		if (collnIDs != null) {
			Column collnCol = Column.getColumn("Collection", "COLLECTION_ID");
			Criteria crit = new Criteria(collnCol, collnIDs.toArray(),
					8);

			query.setCriteria(crit);
		}

		Column selectConfigID = Column
				.getColumn("ConfigData", "CONFIG_ID");
		// DISTINCT keeps each ID once, which updateConfigTypeSummaryForTrash relies on when it
		// removes each counted ID from this list with a single remove call.
		selectConfigID = selectConfigID.distinct();
		query.addSelectColumn(selectConfigID);

		RelationalAPI relapi = RelationalAPI.getInstance();
		Connection conn = null;

		try {
			logger.log(Level.INFO, "ConfigUtil.getConfigIDList: {0} ", RelationalAPI.getInstance().getSelectSQL(query));

			conn = relapi.getConnection();
			DataSet ds = relapi.executeQuery(query, conn);
			while (ds.next()) {
				Object value = ds.getValue(1);
				if (value != null) {
					// Values are cast to Integer, the type that updateConfigTypeSummaryForTrash
					// reads them back as.
					configIDList.add((Integer) value);
				}
			}
			ds.close();
		} catch (QueryConstructionException ex) {
			logger.log(Level.SEVERE,"Caught exception while getting config ID list for collId(s) : "+ collnIDs, ex);
			throw new SyMException(1001,"Exception occured while getting config ID list", ex);
		} catch (SQLException ex) {
			logger.log(Level.SEVERE,"Caught exception while getting config ID list for collId(s) : "+ collnIDs, ex);
			throw new SyMException(1001,"Exception occured while getting config ID list", ex);
		} finally {
			try {
				if (conn != null) {
					conn.close();
				}
			} catch (SQLException ex) {
				throw new SyMException(1001,
						"Exception occured while getting config ID list", ex);
			}

		}

		return configIDList;
	}

	/**
	 * Gives the SelectQuery which gives (config ID, collection ID count)
	 * for alive, non-template collections
	 * 
	 * @param configIDs
	 *            : list of config IDs to restrict the query to. Null for all
	 *            config IDs
	 * @return : SelectQuery which gives (config ID, collection ID count)
	 * @throws DataAccessException
	 */
	private static SelectQuery getDefinedConfigIDCountQuery(List configIDs)
			throws DataAccessException {
		// Builds, without running it, the count query used by updateConfigTypeSummaryForTrash.
		// Three fixed filters apply: TEMPLATE_ID null, COLLECTION_STATE 0, and COLLECTION_TYPE
		// tested against {1, 2}. A non-null configIDs list adds a filter on CONFIG_ID. The caller
		// reads results by position, so CONFIG_ID must stay the first select column and the count
		// the second.
		String baseTableName = "Collection";
		Table baseTable = Table.getTable("Collection");
		SelectQuery query = new SelectQueryImpl(baseTable);
		query.addJoin(new Join(baseTableName, "CfgDataToCollection",
				new String[] { "COLLECTION_ID" },
				new String[] { "COLLECTION_ID" }, 2));
		query.addJoin(new Join(baseTableName, "CollectionTemplate",
				new String[] { "COLLECTION_ID" },
				new String[] { "COLLECTION_ID" }, 1));
		query.addJoin(new Join("CfgDataToCollection", "ConfigData",
				new String[] { "CONFIG_DATA_ID" },
				new String[] { "CONFIG_DATA_ID" }, 2));

		Criteria templateCriteria = new Criteria(new Column(
				"CollectionTemplate", "TEMPLATE_ID"), null,
				0);
		Criteria aliveCriteria = new Criteria(new Column("Collection",
				"COLLECTION_STATE"),  0, 0);
		Criteria typeCriteria = new Criteria(new Column("Collection",
				"COLLECTION_TYPE"), new Integer[] { 1, 2 }, 8);

		Criteria criteria = templateCriteria.and(aliveCriteria).and(
				typeCriteria);

		if (configIDs != null) {
			Column configIdCol = Column.getColumn("ConfigData", "CONFIG_ID");
			Criteria configIDCriteria = new Criteria(configIdCol, configIDs
					.toArray(), 8);
			criteria = criteria.and(configIDCriteria);
		}
		query.setCriteria(criteria);

		Column groupByConfigID = Column.getColumn("ConfigData", "CONFIG_ID");
		List list = new ArrayList();
		list.add(groupByConfigID);
		GroupByClause groupBy = new GroupByClause(list);
		query.setGroupByClause(groupBy);

		Column selectConfigID = Column.getColumn("ConfigData", "CONFIG_ID");
		query.addSelectColumn(selectConfigID);

		Column selectCollnID = Column.getColumn("Collection", "COLLECTION_ID");
		selectCollnID = selectCollnID.distinct();
		// distinct() followed by count() gives a count of distinct collection ids, so a collection
		// holding two ConfigData rows with the same CONFIG_ID counts once. Example: collection 7
		// with two rows of ID 101 and collection 8 with one row give (101, 2), not (101, 3).
		selectCollnID = selectCollnID.count();
		query.addSelectColumn(selectCollnID);

		return query;
	}
	/**
	 * Updates ResToCfgSummary table for putting the corresponding configs
	 * Resources in trash
	 * 
	 * @param collIDs
	 * @throws DataAccessException 
	 * @throws SyMException 
	 */
	public synchronized static void updateResToConfigSummaryForTrash(
			List collIDs) throws DataAccessException, SyMException, Exception {

		// Recomputes ResToCfgSummary for every resource of the given collections, 100 resources
		// per batch. Each batch deletes its old summary rows, then inserts fresh ones from the SQL
		// built by getUpdateResourceToCfgSummary. Query or SQL errors in one batch are logged and
		// the next batch still runs, since the counters advance regardless.
		logger.log(Level.INFO,"Inside Method updateResToConfigSummaryForTrash \n");
		List resIDList = getResIDList(collIDs);
		int totalCnt = resIDList.size();
		logger.log(Level.INFO,"ResourceIds count for which the summary to be calculated: {0}", totalCnt);
		
	    // No resources means nothing to recompute; returning here also keeps the do-while from
	    // running once on an empty sublist.
	    if(totalCnt<=0) return;

	    int updateSize = 100;
	    int startPos   = 0;
	    int endPos     = updateSize;
	    int processed  = 0;
	    
	    Long res_ids[];
	    do
	    {
	    	// The last batch is cut short at the list size. Example with 250 resources: endPos
	    	// goes 100, 200, then 300 capped to 250, giving batches [0,100), [100,200) and
	    	// [200,250). processed reaches 250 and the loop ends.
	    	if(totalCnt<endPos)
			    endPos = totalCnt;
	   	       	
	    	List subResIds = resIDList.subList(startPos, endPos);
	        int subSize=subResIds.size();

	    	RelationalAPI relapi = RelationalAPI.getInstance();
	    	
	    	try{
	    		String sqlString="";

	    		// The array cast needs Long elements, which getResIDList supplies.
	    		res_ids = (Long[]) subResIds.toArray(new Long[(subResIds.size())]);
	    		Criteria res_list_crit = new Criteria(Column.getColumn("ResToCfgSummary", "RESOURCE_ID"), res_ids, 8);       
	    		// The batch's existing rows are deleted before the insert, so each resource ends
	    		// with only the newly computed row. A resource with no qualifying history rows
	    		// ends with no row at all.
	    		DataAccess.delete("ResToCfgSummary",res_list_crit);
	    		// The three target columns match the select order of the summary SQL: resource id,
	    		// row count, then highest history id.
	    		sqlString=DBUtil.getInsertIntoSelectQuery("ResToCfgSummary",getUpdateResourceToCfgSummary(res_ids),new String[] { "RESOURCE_ID", "TOTAL_CONFIG_COUNT", "RECENT_HISTORY_ID"});
	    		logger.log(Level.INFO,"SQL to update summary for ResourceIds: {0}", sqlString);
	    		relapi.execute(sqlString);
	    		
	    	} catch (QueryConstructionException ex) {
	    		logger.log(Level.SEVERE,"Caught QueryConstructionException while updating ResToConfigSummary table for resID(s) : " + subResIds, ex);

	    	} catch (SQLException ex) {
	    		logger.log(Level.SEVERE, "Caught SQLException while updating ResToConfigSummary table for resID(s) : " + subResIds, ex);
	    	} 
	    	
	    	processed += subSize;
	    	startPos = endPos;
	    	endPos += updateSize;
	    }while(processed<totalCnt);
	    
	}
	
	/**
	 * Builds the select SQL used for calculating the summary
	 * 
	 * @param resIds
	 * @return select SQL, or null if it could not be built
	 */
	public static String getUpdateResourceToCfgSummary(Long[] resIds) throws QueryConstructionException {
		// Builds SQL in two levels. The inner query groups history rows by collection, CONFIG_ID
		// and resource, keeping the highest HISTORY_ID per group. The outer query joins
		// Collection, keeps groups whose collection has IS_CONFIG_COLLECTION true and state 0, and
		// returns per resource the group count and the highest of those history ids. Any exception
		// is logged, and null is returned instead of thrown.
		String sql = null;
		try {
			//UpdatedConfigHistory,ConfigData,CfgDataToCollection
			SelectQuery subQuery = new SelectQueryImpl(Table.getTable("UpdatedConfigHistory", "uch"));		
			subQuery.addSelectColumn(Column.getColumn("cfgdc", "COLLECTION_ID"));

			Column maxColumn = Column.getColumn("uch", "HISTORY_ID").maximum();
			maxColumn.setColumnAlias("max_HISTORY_ID");
			subQuery.addSelectColumn(maxColumn);
			subQuery.addSelectColumn(Column.getColumn("uch", "RESOURCE_ID"));

			subQuery.addJoin(new Join(Table.getTable("UpdatedConfigHistory", "uch"), Table.getTable("ConfigData", "cdata"), new String[] { "CONFIG_DATA_ID" }, new String[] { "CONFIG_DATA_ID" }, 2));
			subQuery.addJoin(new Join(Table.getTable("UpdatedConfigHistory", "uch"), Table.getTable("CfgDataToCollection", "cfgdc"), new String[] { "CONFIG_DATA_ID" }, new String[] { "CONFIG_DATA_ID" }, 2));

			// CONFIG_ID is tested against this fixed list with comparator 9, while the resource
			// ids use 8, as the other list filters in this class do.
			Criteria criteriaSub1 = new Criteria(Column.getColumn("cdata", "CONFIG_ID"), new int[] { 161, 162, 251, 402, 403, 801, 802 }, 9);
			Criteria criteriaSub2 = new Criteria(Column.getColumn("uch", "RESOURCE_ID"), resIds,  8);
			subQuery.setCriteria(criteriaSub1.and(criteriaSub2));

			List groupColList = new ArrayList();
			groupColList.add(Column.getColumn("cfgdc", "COLLECTION_ID"));
			groupColList.add(Column.getColumn("cdata", "CONFIG_ID"));
			groupColList.add(Column.getColumn("uch", "RESOURCE_ID"));

			GroupByClause groupByClause = new GroupByClause(groupColList);
			subQuery.setGroupByClause(groupByClause);

			// The inner query becomes derived table sub, so the outer query can refer to its
			// columns, including the max_HISTORY_ID alias set above.
			DerivedTable dtab = new DerivedTable("sub", subQuery);
			SelectQuery selectQuery = new SelectQueryImpl(dtab);

			selectQuery.addSelectColumn(Column.getColumn("sub", "RESOURCE_ID"));
			// COUNT(*) counts inner groups, that is, distinct (collection, CONFIG_ID) pairs per
			// resource. Example: resource 5 has history ids 40 and 42 under collection 10 with
			// config 101, and 45 under collection 11 with config 105. The inner rows carry maxima
			// 42 and 45, and the outer row is (5, 2, 45).
			selectQuery.addSelectColumn(new Column(null, "*").count());
			selectQuery.addSelectColumn(Column.getColumn("sub", "max_HISTORY_ID").maximum());

			selectQuery.addJoin(new Join(dtab, Table.getTable("Collection", "Collection"), new String[] { "COLLECTION_ID" }, new String[] { "COLLECTION_ID" }, 2));

			Criteria criteria1 = new Criteria(Column.getColumn("Collection", "IS_CONFIG_COLLECTION"), true, 0);
			Criteria criteria2 = new Criteria(Column.getColumn("Collection", "COLLECTION_STATE"),  0, 0);
			selectQuery.setCriteria(criteria1.and(criteria2));

			groupColList = new ArrayList();
			groupColList.add(Column.getColumn("sub", "RESOURCE_ID"));

			groupByClause = new GroupByClause(groupColList);
			selectQuery.setGroupByClause(groupByClause);
			sql = RelationalAPI.getInstance().getSelectSQL(selectQuery);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception occurred while obtaining SQL String..", e);
		}
		return sql;            
	}
	
	/**
	 * For given collection ID's the corresponding res ID's is retrieved
	 * 
	 * @param collnIDs: list of collection ID's
	 * @return resIDList: list of corresponding Resource ID's
	 * @throws SyMException
	 */
	public static List getResIDList(List collnIDs) throws SyMException {
		// list to store the resource IDs
		List resIDList = new ArrayList();
		// Returns each resource id mapped to the given collections through CollnToResources, once
		// each, as Longs. A null list selects the resources of every collection. Errors, including
		// a failed connection close, surface as SyMException 1001.
		String baseTableName = "Collection";
		Table baseTable = Table.getTable(baseTableName);
		SelectQuery query = new SelectQueryImpl(baseTable);
		query.addJoin(new Join(baseTableName, "CollnToResources", new String[] { "COLLECTION_ID" }, new String[] { "COLLECTION_ID" }, 2));

		if (collnIDs != null) {
			Column collnCol = Column.getColumn("Collection", "COLLECTION_ID");
			Criteria crit = new Criteria(collnCol, collnIDs.toArray(),  8);
			query.setCriteria(crit);
		}

		Column selectResourceID = Column.getColumn("CollnToResources", "RESOURCE_ID");
		selectResourceID = selectResourceID.distinct();
		query.addSelectColumn(selectResourceID);

		RelationalAPI relapi = RelationalAPI.getInstance();
		Connection conn = null;

		try {
			logger.log(Level.INFO, "ConfigUtil.getConfigIDList: {0} ", RelationalAPI.getInstance().getSelectSQL(query));

			conn = relapi.getConnection();
			DataSet ds = relapi.executeQuery(query, conn);
			while (ds.next()) {
				Object value = ds.getValue(1);
				if (value != null) {
					resIDList.add((Long) value);
				}
			}

			ds.close();
		} catch (QueryConstructionException ex) {
			logger.log(Level.SEVERE,"Caught exception while getting res ID list for collId(s) : "+ collnIDs, ex);
			throw new SyMException(1001,"Exception occured while getting res ID list", ex);
		} catch (SQLException ex) {
			logger.log(Level.SEVERE,"Caught exception while getting res ID list for collId(s) : "+ collnIDs, ex);
			throw new SyMException(1001,"Exception occured while getting res ID list", ex);
		} finally {
			try {
				if (conn != null) {
					conn.close();
				}
			} catch (SQLException ex) {
				throw new SyMException(1001,"Exception occured while getting res ID list", ex);
			}
		}
		return resIDList;
	}

	/**
	 * Gives the SelectQuery to calculate the configuration count for resources
	 * @param resIDs: list of resource IDs
	 * @return : SelectQuery
	 * @throws DataAccessException
	 */
	private static SelectQuery getResToConfigCountQuery(List resIDs) throws DataAccessException {
		// Builds a per-resource query returning RESOURCE_ID and COUNT(*) over CollnToResources
		// rows whose collection has IS_CONFIG_COLLECTION true and state 0. COUNT(*) counts joined
		// rows, so a resource mapped to three such collections gets 3. A null resIDs list leaves
		// resources unfiltered. The query is only built here, not run.
		String baseTableName = "Collection";
		Table baseTable = Table.getTable("Collection");
		SelectQuery query = new SelectQueryImpl(baseTable);
		query.addJoin(new Join(baseTableName, "CollnToResources", new String[] { "COLLECTION_ID" }, new String[] { "COLLECTION_ID" }, 2));		    
		Criteria isConfigCriteria = new Criteria(new Column("Collection", "IS_CONFIG_COLLECTION"), Boolean.TRUE, 0);
		Criteria aliveCriteria = new Criteria(new Column("Collection", "COLLECTION_STATE"), 0, 0);

		Criteria criteria = isConfigCriteria.and(aliveCriteria);

		if (resIDs != null) {
			Column resIdCol = Column.getColumn("CollnToResources", "RESOURCE_ID");
			Criteria resIDCriteria = new Criteria(resIdCol, resIDs.toArray(), 8);
			criteria = criteria.and(resIDCriteria);
		}
		query.setCriteria(criteria);

		Column groupByConfigID = Column.getColumn("CollnToResources", "RESOURCE_ID");
		List list = new ArrayList();
		list.add(groupByConfigID);
		GroupByClause groupBy = new GroupByClause(list);
		query.setGroupByClause(groupBy);

		Column selectResID = Column.getColumn("CollnToResources", "RESOURCE_ID");
		query.addSelectColumn(selectResID);

		Column selectCountCol = Column.getColumn(null, "*");
		selectCountCol = selectCountCol.count();
		query.addSelectColumn(selectCountCol);

		return query;
	}
	
	/**
	 * Deletes a patch configuration in two steps. First, every InstallPatchConfig, ConfigData and
	 * ConfigDataStatus row is deleted from the given DataObject and written through update. Then
	 * the collection's CfgDataToCollection rows are removed by criteria. The DataObject returned
	 * is the one update gave back, not the argument. Failures become SyMException 1001, and a
	 * failure in the second step comes after the first step is already written.
	 */
	public static DataObject deletePatchConfig(DataObject configDO, Long collectionId)throws SyMException {
		try {
			configDO.deleteRows("InstallPatchConfig",(Row)null);
			configDO.deleteRows("ConfigData",(Row)null);
			configDO.deleteRows("ConfigDataStatus",(Row)null);
			configDO = SyMUtil.getPersistence().update(configDO);
			
			Criteria criteria = new Criteria(Column.getColumn("CfgDataToCollection","COLLECTION_ID"), collectionId, 0);
			DBHandlerFactoryProvider.getDBHandler().delete(criteria);
			
			return configDO;
		} catch (DataAccessException ex) {
			logger.log(Level.WARNING, "Caught DataAccessException while deleting config data for patch config :",ex);
			throw new SyMException(1001, ex);
		} catch (Exception ex) {
			logger.log(Level.WARNING, "Caught Exception while deleting config data for patch config : ", ex);
			throw new SyMException(1001, ex);
		}
	}
	
	/**
	 * This method returns the tables that hold the file mappings for the given configuration type
	 * @param configId
	 * @return list of table names
	 */
	public static List getTableNamesForFileIdMapping (Integer configId ) {
		// Lists the tables that map files for a config ID; unlisted IDs give an empty list.
		// Several IDs share a table: 121, 411, 413, 415 and 815 all give ConfigDataDCFilesMapping.
		// A new list is built on each call, so callers may change it.
		List tableNameList = new ArrayList();
		
		switch(configId.intValue()) {
			case 102:
			case 418:
				tableNameList.add("DisplayConfigDCFilesMapping");
				break;
			case 109:
				tableNameList.add("AppLauncherConfig");
				break;
			case 110:
			case 120:
			case 130:
			case 133:
			case 135:
			case 137:
			case 416:
				tableNameList.add("ConfigDataItemDCFilesMapping");
				break;
			case 114:
				tableNameList.add("ShortcutPropsConfig");
				break;
			case 121:
			case 411:
			case 413:
			case 415:
			case 815:
				tableNameList.add("ConfigDataDCFilesMapping");
				break;
			default:
				break;
		}
		return tableNameList;
	}
	
	/**
	 * This method returns the table names to be dumped for the configuration types passed
	 * @param configId
	 * @return list of table names
	 */
	public static List getTableNames(Integer configId) {
		
		// Maps a config ID to the tables that hold its data, in a fixed order that callers such as
		// setConfigDataItemID walk through. IDs that share data share a case: 102 and 418 both
		// return RegistryConfig, DisplayConfig, ScreensaverSettings and
		// DisplayConfigDCFilesMapping. Any ID not named in a case returns an empty list, and a
		// null configId throws NullPointerException at intValue.
		List tableNameList = new ArrayList();
		
		switch(configId.intValue()) {
			case 100:
	            tableNameList.add("RegistryConfig");
	            tableNameList.add("ConfigDataItem"); 
	            tableNameList.add("IEFavoritesConfig");
	            tableNameList.add("IEHomepageConfig");
	            tableNameList.add("BrowserConfig"); 
	            tableNameList.add("BrowserConfigDetails");
	            tableNameList.add("BrowserConfigDetailsExtn");
	            tableNameList.add("BrowserConfigParams");
	            break;
			case 101:
	            tableNameList.add("RegistryConfig");
	            break;
			case 102:
			case 418:
	            tableNameList.add("RegistryConfig");
				tableNameList.add("DisplayConfig"); 
				tableNameList.add("ScreensaverSettings");
				tableNameList.add("DisplayConfigDCFilesMapping");
				break;
			case 103:
				tableNameList.add("DriveConfig");
				tableNameList.add("DriveConfigExtn");
				break;
			case 104:
	            tableNameList.add("RegistryConfig");
	            break;
			case 105:
	            tableNameList.add("EnvVariableConfig");
	            break;
			case 106:
	            tableNameList.add("RegistryConfig");
	            tableNameList.add("FolderRedirExtn");
	            tableNameList.add("FolderRedirOptions");
	            break;
			case 107:
	            tableNameList.add("RegistryConfig");
	            break;
			case 108:
				tableNameList.add("OutlookGenConfig");
				tableNameList.add("OutlookMailConfig");
				tableNameList.add("OutlookMsgConfig");
				tableNameList.add("OutlookSpellChkConfig");
				break;
			case 109:
				tableNameList.add("AppLauncherConfig");
				break;
			case 110:
	            tableNameList.add("RegCustomKeyConfig");
	            tableNameList.add("RegCustomValueConfig");
	            tableNameList.add("ConfigDataItem");
	            tableNameList.add("RegConfigImportFile");
	            tableNameList.add("RegistryConfigCredMapping");
	            break;
			case 111:
	            tableNameList.add("RegistryConfig");
	            break;
			case 112:
	            tableNameList.add("GeneralConfig");
	            break;
			case 113:
	            tableNameList.add("RegistryConfig");
	            break;
			case 114:
	            tableNameList.add("ShortcutConfig");
	            break;
			case 117:
			case 414:
			case 814:
	        	tableNameList.add("MessageBoxConfig");	
	            break;
			case 119:
				tableNameList.add("SharedPrinterAddConfig");
				tableNameList.add("SharedPrinterDelConfig");
				tableNameList.add("ConfigDataCredMapping");
				break;
			case 120:
	            tableNameList.add("ConfigDataItem");
	            break;
			case 121:
			case 415:
			case 815:
				tableNameList.add("CustomScriptConfig");
				tableNameList.add("ScriptFileConfig");
				tableNameList.add("ScriptCommandConfig");
				tableNameList.add("ScriptConfigDependencyFiles");
				tableNameList.add("ConfigDataCredMapping");
				tableNameList.add("ConfigDataDCFilesMapping");
	            break;
			case 122:
	            tableNameList.add("FirewallConfig");
				tableNameList.add("FirewallPortConfig");
	            break;
			case 123:
	            tableNameList.add("ServiceConfig");
	            break;
			case 124:
	            tableNameList.add("SWPackageConfig");
	            tableNameList.add("ConfigDataCredMapping");
	            break;
			case 125:
	            tableNameList.add("AlertConfig");
	            break;
			case 126:
			case 417:
	        	tableNameList.add("LocalUserConfig");
	            break;
			case 127:
	            tableNameList.add("LocalGroupConfig");
	            break;
			case 128:
	            tableNameList.add("SchedulerConfig");
	            break;
			case 129:
				tableNameList.add("PwrMgmtConfig");
				break;
			case 130:
			case 416:
				tableNameList.add("FileFolderConfig");
				tableNameList.add("FileFolderConfigExtn");
				tableNameList.add("FileFolderConfigCred");
				break;
			case 131:
				tableNameList.add("PermissionConfig");
				tableNameList.add("PermissionConfigExtn");
	            break;
			case 132:
				tableNameList.add("ConfigDataItem");
				tableNameList.add("FontSettings");
				tableNameList.add("DisplayConfig");
				tableNameList.add("DisplayResolutionSettings");
				break;
			case 133:
				tableNameList.add("ConfigDataItem");
				tableNameList.add("WirelessConfig");
	            break;
			case 134:
				tableNameList.add("OutlookProfileAction");
				tableNameList.add("OutlookProfileProps");
				break;
			case 136:
            	tableNameList.add("ConfigDataItem");
            	break;
			case 137:
				tableNameList.add("ConfigDataItem");
				tableNameList.add("FontSettings");
				break;
			// Several IDs map to ConfigData alone (151, 153, 162, 401, 403, 800, 802), and 1010,
			// 1020, 2000, 2001 and 2030 map only to CFGDataToPolicy.
			case 151:
	            tableNameList.add("ConfigData");
				break;
			case 153:
	            tableNameList.add("ConfigData");
				break;
			case 161:
				tableNameList.add("ScheduledScanConfig");	
				break;
			case 162:
	            tableNameList.add("ConfigData");
				break;
			case 171:
    			tableNameList.add("SecureUSBConfig");
    			break;
			case 200:
	            tableNameList.add("SystemToolConfigData");	
	            break;
			case 201:
				tableNameList.add("SystemToolConfigData");
				break;
			case 202:
				tableNameList.add("SystemToolConfigData");
				break;
			case 401:
	            tableNameList.add("ConfigData");
				break;
			case 402:
				tableNameList.add("ScheduledScanConfig");	
				break;
			case 403:
	            tableNameList.add("ConfigData");
				break;
			case 405:
				tableNameList.add("ConfigData");
				tableNameList.add("GateKeeperSettings");
				break;
			case 406:
				tableNameList.add("ConfigData");
				tableNameList.add("LoginWindowsettings");
				break;
			case 407:
				tableNameList.add("ConfigData");
				tableNameList.add("SystemPreferenceRestrictions");
				break;
			case 408:
				tableNameList.add("ConfigData");
				tableNameList.add("LoginItems_OSX");
				break;
			case 409:
				tableNameList.add("NetworkMount");
				tableNameList.add("ConfigDataCredMapping");
				break;
			case 410:
				tableNameList.add("ConfigData");
				tableNameList.add("EnergySaverSettings_OSX");
				break;
			case 411:
				tableNameList.add("ConfigData");
				tableNameList.add("Fonts_OSX");
				tableNameList.add("ConfigDataDCFilesMapping");
				break;
			case 413:
				tableNameList.add("ConfigData");
				tableNameList.add("Webclips_OSX");
				tableNameList.add("ConfigDataDCFilesMapping");
				break;
			case 451:
				tableNameList.add("SWPackageConfig");
				break;
			case 452:
				tableNameList.add("SWPublishPkgConfig");
				tableNameList.add("ConfigDataCredMapping");
				break;
			case 501:
				tableNameList.add("ActionConfig");
				tableNameList.add("UninstallSoftwareAction");
				tableNameList.add("KillProcessAction");
				break;
			case 800:
	            tableNameList.add("ConfigData");
				break;
			case 801:
				tableNameList.add("ScheduledScanConfig");	
				break;
			case 802:
	            tableNameList.add("ConfigData");
				break;
			case 803:
				tableNameList.add("SWPackageConfig");
				break;
			case 1010:
				tableNameList.add("CFGDataToPolicy");
				break;
			case 1020:
				tableNameList.add("CFGDataToPolicy");
				break;
			case 1900:
				tableNameList.add("ScheduledScanConfig");	
				break;
			case 2000:
			case 2001:
				tableNameList.add("CFGDataToPolicy");
				break;
			case 2030:
				tableNameList.add("CFGDataToPolicy");
				break;
			default:
				break;
	}
	return tableNameList;
}
	
	public static List getTableNamesForConfigItem (Integer configId ) {
		
		// Lists the item-level tables of a config ID for 110, 120, 122, 129, 130, 133, 135, 136,
		// 137, 251 and 416; other IDs give an empty list. This set is wider than
		// getConfigDataItemConfigIDList, which lacks 110, 135, 137 and 416.
		List tableNameList = new ArrayList();
		
		switch(configId.intValue()) {
		
		case 110:
			tableNameList.add("RegConfigImportFile");
			tableNameList.add("ConfigDataItemDCFilesMapping");
	   		 break;
	    case 120:	
			tableNameList.add("IPPrinterConfig");
			tableNameList.add("ConfigDataItemDCFilesMapping");
			break;
		case 122:
			tableNameList.add("AdvancedFirewallConfiguration");
			tableNameList.add("FirewallRule");
			tableNameList.add("FirewallRuleProperty");
			break;
		case 129:
			tableNameList.add("PowerMgmtConfig");
			break;
		case 130:
		case 416:
			tableNameList.add("DCFileFolderConfig");
			tableNameList.add("DCFileFolderConfigExtn");
			tableNameList.add("DCFFConfigSrcDetails");
			tableNameList.add("ConfigDataItemCred");
			tableNameList.add("ConfigDataItemCredMapping");
			tableNameList.add("ConfigDataItemDCFilesMapping");
			break;
		case 133:
			tableNameList.add("WirelessSettingsConfig");
			tableNameList.add("WirelessConfigProps");
            tableNameList.add("ConfigDataItemDCFilesMapping");
            break;
		case 135:
			tableNameList.add("InstallCertificateConfig");
			tableNameList.add("ConfigDataItemDCFilesMapping");
   		 	break;
		case 136:
			tableNameList.add("FileBackupConfig");
			break;	
	    case 137:    
	    	tableNameList.add("FontSettings");
	        tableNameList.add("ConfigDataItemDCFilesMapping");
			break;	
		case 251:
			tableNameList.add("AnnouncementToolConfig");
			break;
		default:
			break;
		}
		return tableNameList;
	}
	
	public static List getTableNamesForFilter (Integer configId ) {
		
		// Only 501 has filter tables; any other ID gives an empty list.
		List tableNameList = new ArrayList();
		
		switch(configId.intValue()) {
		
		case 501:
			tableNameList.add("ActionConfig");
			tableNameList.add("ActionConfigToFilterRel");
			break;
		default:
			break;
		}
		return tableNameList;
	}
	
 	/**
	 * For the given configuration data id,related configuration data's are retrieved.
	 *
	 * @param configDataId - long 
	 * @return DataObject - DataObject
	 *
	 * @exception SyMException
	 */
	public static DataObject getConfigurationDO(Long configDataId) throws SyMException {
		// Makes two reads. The config data's CONFIG_ID is looked up first, because ConfigQueryUtil
		// builds a different query per config type. That query is then restricted to the one
		// CONFIG_DATA_ID and asked for all columns. Any failure becomes SyMException 1001, and the
		// logged query is null if the failure came before the query was built.
		SelectQuery query = null;
		try {
			Integer configType = (Integer) DBUtil.getValueFromDB("ConfigData","CONFIG_DATA_ID", configDataId, "CONFIG_ID");
			query = ConfigQueryUtil.getConfigDataQuery(configType);
			Column col = Column.getColumn("ConfigData", "CONFIG_DATA_ID");
			Criteria criteria = new Criteria(col, configDataId, 0);
			query.setCriteria(criteria);
			query.addSelectColumn(new Column(null,"*"));
			logger.log(Level.FINEST, "Config Select Query: " + query + " for fetching configuration with config data id: "+ configDataId);

			DataObject resultDO = SyMUtil.getPersistence().get(query);
			return resultDO;
		} catch (Exception ex) {
			logger.log(Level.WARNING, "Caught Exception while retrieving ConfigData for given configDataId: " + configDataId + " query used: " + query, ex);
			throw new SyMException(1001, ex);
		}
	}
	
	public static DataObject getConfigDataItemsDO(int configID, Long configDataItemID) throws SyMException {
		// Same pattern as getConfigurationDO, except that the caller supplies the config type and
		// the filter is on CONFIG_DATA_ITEM_ID, so the result covers one item.
		// getConfigurationdataItems calls this once per item.
		SelectQuery query = null;
		try {
			query = ConfigQueryUtil.getConfigDataQuery(configID);
			Column col = Column.getColumn("ConfigDataItem", "CONFIG_DATA_ITEM_ID");
			Criteria criteria = new Criteria(col, configDataItemID, 0);
			query.setCriteria(criteria);
			query.addSelectColumn(new Column(null,"*"));
			logger.log(Level.FINEST, "Config Select Query: {0} for fetching configuration with config data item id: {1}", new Object[]{query, configDataItemID});

			DataObject resultDO = SyMUtil.getPersistence().get(query);
			return resultDO;
		} catch (Exception ex) {
			logger.log(Level.WARNING, "Caught Exception while retrieving ConfigData for given configDataId: " + configDataItemID + " query used: " + query, ex);
			throw new SyMException(1001, ex);
		}
	}
	
	/**
	 * For the given collection ID,checks whether the collection contains the configuration type that is specified.Returns true if the collection contains the specified configuration,else false.
	 *
	 * @param collectionID - long Collection ID of the collection
	 * @param configID - int Configuration ID of the configuration
	 *
	 * @return boolean - status of presence of particular configuration in the collection,true if collection contains config or else false.
	 *
	 * @exception SyMException
	 */
	
	public static boolean isCollectionContainsConfig(Long collectionID,int configID)throws SyMException{
		// Walks the DataObjects returned by the one-argument getConfigurations, not the Rows of
		// the two-argument one above. It stops at the first DataObject whose first ConfigData
		// CONFIG_ID equals configID. Only DataAccessException is translated here; a collection
		// with no configurations gives false.
		boolean containsConfig = false;
		try{
			List configDOList = getConfigurations(collectionID);
		for(int i=0;i<configDOList.size();i++)
		{
			DataObject configDO = (DataObject)configDOList.get(i);
			Integer confID = (Integer)configDO.getFirstValue("ConfigData","CONFIG_ID");
			if(confID.intValue() == configID){ 
				containsConfig = true;
				break; 
			}
		}
		}catch(DataAccessException ex){
			logger.log(Level.WARNING,"Exception while checking whether the collection with collectionID:"+collectionID+" contains Configuration with the config id ."+configID,ex);
			throw new SyMException(1001, "Exception while checking whether the collection contains config.", ex);
		}
		return containsConfig;
	}
	public static Integer getCollectionStatusCountForTarget(Long collectionID,Long resourceID, int status)throws Exception
	{
		// Counts CONFIG_DATA_ID rows of one collection for one resource, optionally narrowed by
		// applied status. UpdatedConfigHistory is joined on both config data and resource, then
		// AppliedConfigHistory and ConfigStatusDefn follow. Status 0 means no status filter. Query
		// or SQL errors are logged and give 0, the same as no rows.
		int recordCount = 0;
		String tableName = "CfgDataToCollection";
		logger.log(Level.INFO, "Status query for collection execution status called.....");

		SelectQuery query = new SelectQueryImpl(new Table(tableName));
		query.addJoin(new Join("CfgDataToCollection", "ConfigData", new String[] { "CONFIG_DATA_ID" }, new String[] { "CONFIG_DATA_ID" }, 2));
		query.addJoin(new Join("CfgDataToCollection","CollnToResources",new String[]{"COLLECTION_ID"}, new String[] { "COLLECTION_ID" }, 2));
		
		Criteria tempCrt1 = new Criteria(new Column("CollnToResources", "RESOURCE_ID"), new Column("UpdatedConfigHistory", "RESOURCE_ID"), 0);
		Criteria tempCrt2 = new Criteria(new Column("ConfigData", "CONFIG_DATA_ID"), new Column("UpdatedConfigHistory", "CONFIG_DATA_ID"), 0);
		query.addJoin(new Join("ConfigData","UpdatedConfigHistory",tempCrt2.and(tempCrt1), 1));
		
		query.addJoin(new Join("UpdatedConfigHistory", "AppliedConfigHistory", new String[] { "HISTORY_ID" }, new String[] { "HISTORY_ID" }, 1));
		query.addJoin(new Join("AppliedConfigHistory", "ConfigStatusDefn", new String[] { "STATUS" }, new String[] { "STATUS_ID" }, 1));
		Criteria criteria = new Criteria(new Column("CfgDataToCollection", "COLLECTION_ID"), collectionID, 0);
		
		Criteria crit=new Criteria(new Column("CollnToResources","RESOURCE_ID"),resourceID,0);
		// Example for status 12: of three config data rows, one applied with 12, one with no
		// AppliedConfigHistory row and one applied with 7, the first two match and the count is 2.
		if(status != 0 ){
			Criteria crt = new Criteria(new Column("AppliedConfigHistory","STATUS"),status, 0);
			
			//config data may have been updated (UpdatedConfigHistory) with no action performed on it yet, so AppliedConfigHistory has no record
			//and the joined status is null; such records are counted along with the scheduled status
			if(status == 12){
				crt=crt.or(new Criteria(new Column("AppliedConfigHistory","STATUS"), null, 0));
			}
			crit=crit.and(crt);			
		}
		criteria=criteria.and(crit);
		query.setCriteria(criteria);
		Column selCol = new Column("CfgDataToCollection", "CONFIG_DATA_ID");
		selCol = selCol.count();
		query.addSelectColumn(selCol);
		
		RelationalAPI relapi = RelationalAPI.getInstance();
		Connection conn = null;		
		try {
			conn = relapi.getConnection();
			DataSet ds = relapi.executeQuery(query, conn);
			// The aggregate gives a single row; its value is read as Integer, and a null leaves 0.
			while(ds.next()){
				Object value = ds.getValue(1);
				if(value!=null){
					recordCount = (Integer)value;
				}
			}
			ds.close();	
		} 
		catch (QueryConstructionException ex) {
			logger.log(Level.SEVERE, "Caught exception while retrieving target resources count for collectionID : "+collectionID+" resourceID : "+resourceID+" status : "+status, ex);
		} catch (SQLException ex) {
			logger.log(Level.SEVERE, "Caught exception while retrieving target resources count for collectionID : "+collectionID+" resourceID : "+resourceID+" status : "+status, ex);
		}finally {
			try {
				if (conn != null) {
					conn.close();
				}
			} catch (SQLException ex) {
				logger.log(Level.SEVERE, "Caught exception while retrieving target resources count for collectionID : "+collectionID+" resourceID : "+resourceID+" status : "+status, ex);
			}
		}
		
		return recordCount;
	}	
	
	public static DataObject fetchCustomerToScriptDetails(String[] customerNames) throws SyMException {
		try {
			// Builds, without saving, one DataObject of ScriptRepoToCustomerRel rows for the given
			// customer names. It first adds relations of scripts limited to particular customers,
			// then one row per name for every script marked for all customers. In every added row,
			// the CUSTOMER_ID column carries a customer name, not an id.
			DataObject finalDO = SyMUtil.getPersistence().constructDataObject();
			getScriptToCustomerRel(customerNames,finalDO);
			updateScriptsToCustomerRelForSDPMSP(customerNames,finalDO);
			return finalDO;
		} catch (DataAccessException ex) {
			
			logger.log(Level.WARNING,"Caught DataAccessException while sending the script details to SDPMSP.", ex);
			throw new SyMException(1001, ex);
		} catch (Exception ex) {
			logger.log(Level.WARNING,
					"Caught RemoteException while sending the script details to SDPMSP.", ex);
			throw new SyMException(1001, ex);
		}
	}
	


	private static void updateScriptsToCustomerRelForSDPMSP(String[] customerNames, DataObject finalDO)throws Exception  {
		// For each script with IS_FOR_ALL_CUSTOMERS true, adds one relation row per customer name,
		// all with the same timestamp. Two such scripts and three names give six rows; a null
		// names array gives none.
		SelectQuery query = new SelectQueryImpl(new Table("ScriptRepo"));
		ArrayList columnList = new ArrayList();
		columnList.add(new Column("ScriptRepo", "SCRIPT_ID"));
		columnList.add(new Column("ScriptRepo", "IS_FOR_ALL_CUSTOMERS"));
		query.addSelectColumns(columnList);

		// Criteria for selecting the names of scripts which are for all customers.
		Criteria allCusNameCri = new Criteria(Column.getColumn("ScriptRepo",
				"IS_FOR_ALL_CUSTOMERS"), true, 0);
		// Setting the criteria.
		query.setCriteria(allCusNameCri);
		// Executing query and getting data object as a result;
		DataObject data = SyMUtil.getPersistence().get(query);
		// CUSTOMER_ID is taken as CUSTOMER_NAME
		// As the Customer id's are sent without checking in the database.

		Long time = System.currentTimeMillis();
		// For each script and each customer name corresponding row is added in
		// the final data object.
		Iterator itr = data.getRows("ScriptRepo");
		while (itr.hasNext()) {
			Row scriptRow = (Row) itr.next();
			if (customerNames != null)
				for (int i = 0; i < customerNames.length; i++) {
					Row newScriptToCusRelRow = new Row("ScriptRepoToCustomerRel");
					newScriptToCusRelRow.set("SCRIPT_ID", scriptRow.get("SCRIPT_ID"));
					newScriptToCusRelRow.set("CUSTOMER_ID", customerNames[i]);
					newScriptToCusRelRow.set("DB_UPDATED_TIME", time);
					finalDO.addRow(newScriptToCusRelRow);
				}
			
		}
	}



	/**
	 * Reads scripts not marked for all customers, together with their customer relations, narrowed
	 * to the given names when there are any. Under MSP, the integrated product mapping is joined;
	 * when MSP_BUNDLED is set without SKIP_CUSTOMER_ASSOCIATION, only active mappings count.
	 */
	private static void getScriptToCustomerRel(String[] customerNames,DataObject finalDO) throws Exception {
				
		// Setting the criteria, if customer names for which script to be
		// removed are given.
		Criteria allCusNameCri = new Criteria(Column.getColumn("ScriptRepo",
				"IS_FOR_ALL_CUSTOMERS"), false, 0);
		if (customerNames != null) {
			ArrayList<String> nameList = new ArrayList<String>(Arrays
					.asList(customerNames));
			Criteria cusNameCri = new Criteria(Column.getColumn(
					"CustomerInfo", "CUSTOMER_NAME"), nameList.toArray(),
					8);
			allCusNameCri = allCusNameCri.and(cusNameCri);
		}
		// CustomerInfo Table is included to select the Customer Name.

		SelectQuery query = new SelectQueryImpl(new Table("ScriptRepo"));
		ArrayList columnList = new ArrayList();
		columnList.add(new Column("ScriptRepo", "SCRIPT_ID"));
		columnList.add(new Column("ScriptRepoToCustomerRel", "SCRIPT_ID"));
		columnList.add(new Column("ScriptRepoToCustomerRel", "CUSTOMER_ID"));
		columnList.add(new Column("CustomerInfo", "CUSTOMER_NAME"));
		columnList.add(new Column("CustomerInfo", "CUSTOMER_ID"));
		query.addSelectColumns(columnList);
		query.addJoin(new Join("ScriptRepo", "ScriptRepoToCustomerRel",
				new String[] { "SCRIPT_ID" }, new String[] { "SCRIPT_ID" }, 2));
		query.addJoin(new Join("ScriptRepoToCustomerRel", "CustomerInfo",
				new String[] { "CUSTOMER_ID" }, new String[] { "CUSTOMER_ID" }, 2));
		
		if(CustomerInfoUtil.getInstance().isMSP()){
			query.addJoin(new Join("CustomerInfo","IntegratedProductCustomerMapping",
					new String[]{"CUSTOMER_ID"},new String[]{"CUSTOMER_ID"},2));
			 
			if(SolutionUtil.getInstance().getIntegrationParams("MSP_BUNDLED") && !SolutionUtil.getInstance().getIntegrationParams("SKIP_CUSTOMER_ASSOCIATION")){
				allCusNameCri=allCusNameCri.and(Column.getColumn("IntegratedProductCustomerMapping","IS_ACTIVE"), true, 0);  
			}
		}
	
		// Setting the criteria.
		query.setCriteria(allCusNameCri);
		// Executing query and getting data object as a result;

		DataObject dataObject = SyMUtil.getPersistence().get(query);
		
		// For each script row, getRow takes a relation row for that script from the fetched
		// result, then the CustomerInfo row of its customer. The new row copies SCRIPT_ID, puts
		// CUSTOMER_NAME in CUSTOMER_ID and stamps its own current time.
		Iterator itr = dataObject.getRows("ScriptRepo");
		while (itr.hasNext()) {
			Row scriptRow = (Row) itr.next();
			Criteria customerCri = new Criteria(new Column(
					"ScriptRepoToCustomerRel", "SCRIPT_ID"), scriptRow
					.get("SCRIPT_ID"), 0);
			Row scriptToCusRow = dataObject.getRow("ScriptRepoToCustomerRel",
					customerCri);
			if (scriptToCusRow != null) {
				Criteria customerInfoCri = new Criteria(new Column(
						"CustomerInfo", "CUSTOMER_ID"), scriptToCusRow
						.get("CUSTOMER_ID"), 0);
				Row customerInfo = dataObject.getRow("CustomerInfo",
						customerInfoCri);
				Row newScriptToCusRelRow = new Row("ScriptRepoToCustomerRel");
				newScriptToCusRelRow.set("SCRIPT_ID", scriptRow.get("SCRIPT_ID"));
				newScriptToCusRelRow.set("CUSTOMER_ID", customerInfo.get("CUSTOMER_NAME"));
				newScriptToCusRelRow.set("DB_UPDATED_TIME",System.currentTimeMillis());
				finalDO.addRow(newScriptToCusRelRow);
				}
		}
	}
	

	public static DataObject getScriptNamesDataObject() throws SyMException {
		try {
			// Reads SCRIPT_ID, SCRIPT_NAME and DESCRIPTION of every script, with no filter,
			// through the alias ScriptDetails. Column references must use that alias, not
			// ScriptRepo.
			Table scriptDetail = new Table("ScriptRepo", "ScriptDetails");
			SelectQuery query = new SelectQueryImpl(scriptDetail);
			query.addSelectColumn(Column.getColumn("ScriptDetails", "SCRIPT_ID"));
			query.addSelectColumn(Column.getColumn("ScriptDetails", "SCRIPT_NAME"));
			query.addSelectColumn(Column.getColumn("ScriptDetails", "DESCRIPTION"));
			DataObject dataObject = SyMUtil.getPersistence().get(query);
			logger.log(Level.FINEST, "Script names fetched...");
			return dataObject;
		} catch (DataAccessException ex) {
			logger.log(Level.WARNING, "Caught DataAccessException while initializing Form for Custom Script.", ex);
			throw new SyMException(1001, ex);
		} catch (Exception ex) {
			logger.log(Level.WARNING, "Caught RemoteException while initializing Form for Custom Script.", ex);
			throw new SyMException(1001, ex);
		}
	}	
	/**
	 * It is used to set the configuration data id in all the tables
	 * of the given configuration type.
	 *
	 * @param configDO - DataObject to which config data id  is added
	 * @param configDataId - Long config data id
	 * @param configId - Integer config type id
	 *
	 * @return DataObject - DataObject with the config data id added in all table rows.
	 * 
	 */
	public static DataObject setConfigDataItemID(DataObject configDO,Long configDataId, Long configDataItemId, Integer configId) throws SyMException {
		// Writes configDataId into CONFIG_DATA_ID of every table that getTableNames returns for
		// configId, in that list's order, and returns the same DataObject. A null configId returns
		// it untouched after a warning, and an ID with no tables also leaves it unchanged.
		try{
			if(configId == null){
				logger.log(Level.WARNING, "setConfigDataID(): ConfigId is null for config data id: " + configDataId);
				return configDO;
			}

			List tableNameList = getTableNames(configId);
			for(int i =0; i< tableNameList.size(); i++){
				String tableName = (String) tableNameList.get(i);
				//These tables do not hold the config data id, so it is not set in them.
				if(tableName.equals("PermissionConfigExtn") || tableName.equals("DCFileFolderConfigExtn") || tableName.equals("ConfigDataItemCred")){
					continue;
				}
				DBUtil.setColumnValue(configDO, tableName, "CONFIG_DATA_ID", configDataId);
			}
			return configDO;
		} catch (DataAccessException ex) {
			logger.log(Level.WARNING, "Caught DataAccessException while deleting config data for given config data id: "+configDataId, ex);
			throw new SyMException(1001, ex);
		} catch (Exception ex) {
			logger.log(Level.WARNING, "Caught Exception while deleting config data for given config data id: "+configDataId, ex);
			throw new SyMException(1001, ex);
		}
	}
	
	/**
	 * It is used to get the configuration types that are supported for the config data item table.
	 * @return List of Config Id
	 */
	
	public static List getConfigDataItemConfigIDList()  {
		// A fresh list of autoboxed Integers on each call. Order has no meaning here, as
		// isConfigDataItemExtented only tests membership.
		List configIDList = new ArrayList();
		configIDList.add(120);
		configIDList.add(130);
		configIDList.add(133);
		configIDList.add(251);
		configIDList.add(129);
		configIDList.add(122);
		configIDList.add(136);
		return configIDList;
	}
	
	/**
	 * It is used to check whether the configuration is supported or not for config data item table
	 * @param configId
	 * @return boolean
	 */
	public static boolean isConfigDataItemExtented(Integer configId){	    
		// contains uses Integer.equals, so 130 matches and 110 does not. A null configId gives
		// false, since the list holds no nulls.
		List configIDList = getConfigDataItemConfigIDList();
		boolean  isConfigDataItemExtented = configIDList.contains(configId);
		return isConfigDataItemExtented;		  
	}	
	
	/**
	 * It is used to get default status while creating row into configdatastatus table
	 * Where announcement is special config that want to handle.
	 * @param collectionId
	 * @return int
	 */
	
	public static int getDefaultStatus(Long collectionId){
		// The default is 12, and announcement collections get 76 instead. If the announcement
		// check throws, 12 is returned after logging.
		int status = 12;		
		try{
		    	boolean announcement = AnnouncementUtil.getInstance().isAnnouncement(collectionId);
		    	if(announcement){
		    	    status = 76;
		    	    logger.log(Level.INFO," collectionID {0} is Announcement.so set default status is YET_TO_BE_SCHEDULED", collectionId);
		    	}
			}catch(Exception e){
			    	logger.log(Level.INFO,"Exception In getDefaultStatus in TargetsUpdateUtil for collectionID-> "+collectionId, e);
			}
		    	return status;			
	}
	
	
	/**The function returns list containing config data item data objects for all the configurations
	 * of the given collection.
	 * 
	 * @param collectionId
	 * @return List
	 * @throws SyMException
	 */
	
	public static List getConfigurationdataItems(Long collectionId) throws SyMException {
		// Returns one DataObject per ConfigDataItem of the collection, ordered first by the
		// collection's ORDER_OF_EXECUTION and then by each config's EXECUTION_ORDER. The item
		// query object is built once and its criteria replaced for each config data row. For each
		// item, the parent's CONFIG_ID is looked up and passed to getConfigDataItemsDO. Any
		// failure becomes SyMException 1001.
		logger.log(Level.INFO, "getConfigurationdataItems() invoked with collection id: " + collectionId);
		List configList = new ArrayList();
		try {
			String relTblName = "CfgDataToCollection";
			SelectQuery selectQuery = new SelectQueryImpl(new Table("CfgDataToCollection"));
			Column col = Column.getColumn(relTblName, "COLLECTION_ID");
			selectQuery.addSelectColumn(new Column(null, "*"));
			Criteria criteria = new Criteria(col, collectionId, 0);
			selectQuery.setCriteria(criteria);
			SortColumn sortColumn = new SortColumn("CfgDataToCollection",
					"ORDER_OF_EXECUTION", true);
			selectQuery.addSortColumn(sortColumn);
			DataObject collRelDO = SyMUtil.getPersistence().get(selectQuery);
			
			String relTblForDataItem = "ConfigDataItem";
			SelectQuery selectQueryforDataItem = new SelectQueryImpl(new Table("ConfigDataItem"));
			Column colForDataItem = Column.getColumn(relTblForDataItem, "CONFIG_DATA_ID");
			selectQueryforDataItem.addSelectColumn(new Column(null, "*"));
			DataObject collRelDO1 = null;
			
			if (!collRelDO.isEmpty()) {
				Iterator rows = collRelDO.getRows(relTblName);
				while (rows.hasNext()) {
					Row row = (Row) rows.next();
					Long cfgDataId = (Long)row.get("CONFIG_DATA_ID");
					Criteria criteriaForDataItem = new Criteria(colForDataItem, cfgDataId, 0);
					selectQueryforDataItem.setCriteria(criteriaForDataItem);
					SortColumn sortColumnforDataItem = new SortColumn("ConfigDataItem", 
					"EXECUTION_ORDER", true);
					selectQueryforDataItem.addSortColumn(sortColumnforDataItem);
					collRelDO1 = SyMUtil.getPersistence().get(selectQueryforDataItem);
					if (!collRelDO1.isEmpty()) {
						Iterator rows1 = collRelDO1.getRows(relTblForDataItem);
						while (rows1.hasNext()) {
							Row row1 = (Row) rows1.next();
							Long cfgDataitemid = (Long)row1.get("CONFIG_DATA_ITEM_ID");
							Integer configType = (Integer) DBUtil.getValueFromDB("ConfigData","CONFIG_DATA_ID", cfgDataId, "CONFIG_ID");
							DataObject obj = getConfigDataItemsDO(configType,cfgDataitemid);
							configList.add(obj);
						}
				   }
				}
			}
		} catch (DataAccessException ex) {
			logger.log(Level.SEVERE,"Error while retrieving getConfigurationdataItems List for collection id: "+ collectionId, ex);
			throw new SyMException(1001, ex);
		} catch (Exception ex) {
			logger.log(Level.SEVERE,"Error while retrieving getConfigurationdataItems List for collection id: "+ collectionId, ex);
			throw new SyMException(1001, ex);
		}
		logger.log(Level.FINEST, "Returning getConfigurationdataItems list for given collectionId: " + collectionId + " is: " + configList);
		return configList;
	}
	
	/**
	 * Returns the OSX configuration data objects of the given collection in execution order.
	 * @param collectionId
	 * @return list of configuration data objects
	 * @throws SyMException
	 */
	public static List getOSXConfigurationsForXML(Long collectionId)throws SyMException
	{
		logger.log(Level.INFO, "getOSXConfigurationsForXML() invoked with collection id: "+collectionId);
		// Returns one DataObject per configuration of the collection, in ORDER_OF_EXECUTION order,
		// each built by getOSXConfigurationDO. A collection with no mappings gives an empty list.
		List configList = new ArrayList();
		try 
		{
			String relTblName = "CfgDataToCollection";
			SelectQuery selectQuery = new SelectQueryImpl (new Table("CfgDataToCollection"));
			Column col = Column.getColumn(relTblName,"COLLECTION_ID");
			selectQuery.addSelectColumn(new Column(null,"*"));
			Criteria criteria = new Criteria (col,collectionId,0);
			selectQuery.setCriteria(criteria);

			SortColumn sortColumn = new SortColumn("CfgDataToCollection","ORDER_OF_EXECUTION", true);
			selectQuery.addSortColumn(sortColumn);
			DataObject collRelDO = SyMUtil.getPersistence().get(selectQuery);
			if (!collRelDO.isEmpty()){
				Iterator rows = collRelDO.getRows(relTblName);
				while(rows.hasNext())
				{
					Row row = (Row)rows.next();
					Long cfgDataId = (Long)row.get("CONFIG_DATA_ID");
					DataObject obj = getOSXConfigurationDO(cfgDataId);
					configList.add(obj);
				}
			}
		}		
		catch(DataAccessException ex){
			logger.log(Level.SEVERE,"Error while retrieving OSX XML configurations List for collection id: " + collectionId,ex);
			throw new SyMException(1001, ex);
		}
		catch(Exception ex){
			logger.log(Level.SEVERE,"Error while retrieving OSX XML configurations List for collection id: " + collectionId,ex);
			throw new SyMException(1001, ex);
		}
		logger.log(Level.FINEST, "Returning OSX XML ConfigData list for given collectionId: "+collectionId+" is: "+configList);
		return configList;
	}

	/**
	 * Returns the OSX configuration data object for the given config data id.
	 * @param configDataId
	 * @return configuration data object
	 * @throws SyMException
	 */
	public static DataObject getOSXConfigurationDO(Long configDataId)throws SyMException
	{
		// Like getConfigurationDO, except that the per-type query comes from
		// ConfigQueryUtil.getOSXConfigXMLCreationQuery.
		SelectQuery query = null;
		try
		{
			Integer configType = (Integer)DBUtil.getValueFromDB("ConfigData","CONFIG_DATA_ID",configDataId,"CONFIG_ID");
			query = ConfigQueryUtil.getOSXConfigXMLCreationQuery(configType);
			Column col = Column.getColumn("ConfigData","CONFIG_DATA_ID");
			Criteria criteria = new Criteria (col,configDataId,0);
			query.setCriteria(criteria);		
			query.addSelectColumn(new Column(null,"*"));
			logger.log(Level.FINEST, "Config Select Query: "+query+" for fetching OSXConfigurationDO with config data id: "+configDataId);

			DataObject resultDO = SyMUtil.getPersistence().get(query);
			return resultDO;
		}
		catch(Exception ex)
		{
			logger.log(Level.WARNING,"Caught Exception while retrieving OSXConfigurationDO for given configDataId: "+configDataId+" query used: "+query,ex);
			throw new SyMException(1001, ex);
		}
	}

    /**
     * Sets COLLECTION_STATE to 3 and refreshes DB_UPDATED_TIME on every Collection row of the
     * given DataObject, in memory only, so the caller must write it. If an exception occurs, it is
     * printed and the object is returned as it stands, possibly with some rows already changed.
     */
    public static DataObject updateCollectionStateToDeletedState(DataObject actualDO){
        try{
            Iterator rowIterator=actualDO.getRows("Collection");
            while(rowIterator.hasNext())
            {
                Row row=(Row)rowIterator.next();
                row.set("COLLECTION_STATE", 3);
                row.set("DB_UPDATED_TIME", System.currentTimeMillis());
                actualDO.updateRow(row);
            }
        }catch(Exception ee){
            ee.printStackTrace();
        }
        return actualDO;
    }

    /**
     * Marks the alive collections mapped with the given customer as deleted.
     * @param customerId
     */
    public static void updateCollectionStateForCustomer(Long customerId) {
        // Selects only Collection columns of the customer's collections in state 0, switches them
        // to state 3 through updateCollectionStateToDeletedState and writes the result. A
        // DataAccessException is logged, not rethrown.
        try {
            String baseTableName = "Collection";
            SelectQuery query = new SelectQueryImpl(Table
                    .getTable(baseTableName));
            query.addJoin(new Join(baseTableName, "CollnToCustomerRel",
                    new String[] { "COLLECTION_ID" },
                    new String[] { "COLLECTION_ID" }, 2));
            query.addSelectColumn(new Column("Collection",
                    "COLLECTION_ID"));
            query.addSelectColumn(new Column("Collection",
                    "COLLECTION_STATE"));

            Column col = Column
                    .getColumn("CollnToCustomerRel", "CUSTOMER_ID");
            Criteria criteria = new Criteria(col, customerId,
                    0);
            criteria = criteria.and(new Criteria(Column.getColumn(
                    "Collection", "COLLECTION_STATE"),0,0));
            query.setCriteria(criteria);

            DataObject resultDO = SyMUtil.getPersistence().get(query);
            resultDO = updateCollectionStateToDeletedState(resultDO);
            SyMUtil.getPersistence().update(resultDO);
        } catch (DataAccessException ex) {
            logger.log(
                    Level.WARNING,
                    "Caught Exception while updating collection state for the customer: "
                            + customerId, ex);
        }
    }
    /**Checks whether the credential is used in any other configuration
     * 
     * @param credentialID
     * @param credUsages list to which the usage descriptions are added
     * @return true if the credential is in use
     */	
	public static boolean isCredentialUsedInConfig(Long credentialID, List<String> credUsages) {
		// Runs every credential check, fills credUsages with up to three localized lines naming
		// the configurations, templates and groups that use the credential, and returns whether
		// any check found a use. Each check also deletes the credential mappings of collections in
		// state 2, so all of them must run. The check call is therefore on the left of each ||, so
		// short-circuiting never skips it. If building the names throws, false is returned.
		Boolean isCredUsed = false;
		List<Long> credUsingCollIds = new ArrayList<>();
		List<Long> credUsingCollTempIds = new ArrayList<>();
		List<StringBuilder> credUsingSSPgroups = new ArrayList<>();
        isCredUsed = isCredentialUsedInConfigData(credentialID, credUsingCollIds, credUsingCollTempIds, credUsingSSPgroups);
       isCredUsed = (isCredentialUsedInConfigDataItem(credentialID,credUsingCollIds) || isCredUsed);
		isCredUsed = (isCredentialUsedInRegistry(credentialID,credUsingCollIds) || isCredUsed);
		isCredUsed = (isCredentialUsedInFilePairs(credentialID,credUsingCollIds) || isCredUsed);

       //removing duplicate elements from the list
        logger.log(Level.FINEST, "before removing duplicate element..." + credUsingCollIds);
        if(isCredUsed){
        // Several checks can report the same collection, so ids are deduplicated before names are
        // built. When no use was found, the list is empty anyway.
        removeDuplicateCollectionId(credUsingCollIds);}
        logger.log(Level.FINEST, "after removing duplicate element..." + credUsingCollIds);
        StringBuilder collectionNames = new StringBuilder();
        StringBuilder collectionTempNames = new StringBuilder();
        StringBuilder groupNames = new StringBuilder();
        Iterator iterator = credUsingCollIds.iterator();
        Iterator iter = credUsingCollTempIds.iterator();
        Iterator iter1 = credUsingSSPgroups.iterator();
        try{
         while (iterator.hasNext()) {
           // Names are joined with a comma and a space after the first, giving for example A, B.
           // The cast unboxes the stored Long.
           long CollId = (long) iterator.next();
           if (collectionNames.length() != 0)
               collectionNames.append(", ");
           collectionNames.append(getCollectionName(CollId));
       }
       while (iter.hasNext()) {
           long CollId = (long) iter.next();
           if (collectionTempNames.length() != 0)
               collectionTempNames.append(", ");
           collectionTempNames.append(getCollectionName(CollId));
       }
       
        while (iter1.hasNext()) {
        	StringBuilder groupName = (StringBuilder) iter1.next();
         if (groupNames.length() != 0)
            groupNames.append(", ");
        groupNames.append(groupName);
       }
      //add collectionName to credUsages 
        if (collectionNames.length() != 0) {
        	// Each message is the localized heading followed by the joined names in parentheses,
        	// and it is added only when that list is non-empty.
        	String configMsg =I18N.getMsg("dc.config.common.CONFIGURATIONS", new Object[0])+" ("+ collectionNames.toString()+")";

            credUsages.add(configMsg);
        }
        
        if (collectionTempNames.length() != 0) {
        	String configMsg =I18N.getMsg("dc.configurations.template.report.title", new Object[0])+" ("+ collectionTempNames.toString()+")";

            credUsages.add(configMsg);
        }
        
        if (groupNames.length() != 0) {
        	String configMsg =I18N.getMsg("dc.sd.sw.ssp.cred.group.usage", new Object[0])+" ("+ groupNames.toString()+")";

            credUsages.add(configMsg);
        }
     return isCredUsed	;
       }catch(Exception ex){
           logger.log(Level.WARNING,"Caught Exception while running,getting configuration name in ConfigUtil.removeDuplicateCollectionId.",ex.getMessage());
       ex.printStackTrace();
       return false;	
   }
    }
 
	  /**
	   * Sorts the list in place, then walks adjacent pairs and drops one copy of each equal pair,
	   * stepping i back so the same position is checked again. remove(a1) uses the Object
	   * overload, so it removes the first equal element rather than an index. Example: [7, 3, 7,
	   * 7] sorts to [3, 7, 7, 7] and ends as [3, 7]. Always returns true; an exception, such as a
	   * null element during sorting, is only logged.
	   */
	  public static boolean removeDuplicateCollectionId(List<Long> credUsingCollIds){
		  try{
			   Collections.sort(credUsingCollIds);
		
			// then eliminate duplicates in this sorted list 
			for (int i = 1; i <credUsingCollIds.size(); i++) {
			Long a1= credUsingCollIds.get(i);
			Long a2 = credUsingCollIds.get(i - 1);
			  if (a1.equals(a2)){
			   credUsingCollIds.remove(a1);
			   // recheck the same position, as the list has shifted
			   i--;
			 }
		   }
        }catch(Exception ex){
               logger.log(Level.WARNING,"Caught Exception while running,removing duplicate collection_id Lists ConfigUtil.removeDuplicateCollectionId.",ex.getMessage());
            ex.printStackTrace();
           }
          return true; 
      }

       /**
        * Looks for the credential in the file backup pairs of config collections. Collections
        * whose state is not 2 are reported through credUsingCollIds and make the result true. For
        * collections in state 2, the FilePairsCredMapping rows reached through the same join chain
        * are deleted. No rows, or any exception, gives false.
        */
       public static boolean isCredentialUsedInFilePairs(Long credentialID, List<Long> credUsingCollIds) {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("FilePairsCredMapping"));
            query.addJoin(new Join("FilePairsCredMapping", "FileBackupConfig", new String[]{"PAIR_ID"}, new String[]{"PAIR_ID"}, 2));
            query.addJoin(new Join("FileBackupConfig", "ConfigDataItem", new String[]{"CONFIG_DATA_ITEM_ID"}, new String[]{"CONFIG_DATA_ITEM_ID"}, 2));
            query.addJoin(new Join("ConfigDataItem", "CfgDataToCollection", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, 2));
            query.addJoin(new Join("CfgDataToCollection", "Collection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, 2));
            Criteria criteria = new Criteria(new Column("FilePairsCredMapping", "CREDENTIAL_ID"), credentialID, 0);
            criteria = criteria.and(new Criteria(new Column("Collection", "IS_CONFIG_COLLECTION"), true, 0));
            query.setCriteria(criteria);

            query.addSelectColumn(new Column("CfgDataToCollection", "COLLECTION_ID"));
            query.addSelectColumn(new Column("CfgDataToCollection", "CONFIG_DATA_ID"));
            query.addSelectColumn(new Column("Collection", "COLLECTION_ID"));
            query.addSelectColumn(new Column("Collection", "COLLECTION_STATE"));

            DataObject collDO = SyMUtil.getPersistence().get(query);
            if (collDO.isEmpty()) {
                return false;
            }
            else {
                Boolean inUseStatus = false;
                Iterator iter = collDO.getRows("Collection");
                ArrayList<Long> deleted_coll_id = new ArrayList<>();
                while (iter.hasNext()) {
                    Row collRow = (Row) iter.next();
                    // The casts unbox the stored values, so COLLECTION_ID must hold a Long and
                    // COLLECTION_STATE an Integer.
                    long collection_id = (long) collRow.get("COLLECTION_ID");
                    int collection_state = (int) collRow.get("COLLECTION_STATE");
                    if (collection_state != 2) {
                        credUsingCollIds.add(collection_id);
                        inUseStatus = true;
                    } else {
                        deleted_coll_id.add(collection_id);
                    }
                }
                if (!deleted_coll_id.isEmpty()) {
                    DeleteQuery deleteQuery = new DeleteQueryImpl("FilePairsCredMapping");
                    deleteQuery.addJoin(new Join("FilePairsCredMapping", "FileBackupConfig", new String[]{"PAIR_ID"}, new String[]{"PAIR_ID"}, 2));
                    deleteQuery.addJoin(new Join("FileBackupConfig", "ConfigDataItem", new String[]{"CONFIG_DATA_ITEM_ID"}, new String[]{"CONFIG_DATA_ITEM_ID"}, 2));
                    deleteQuery.addJoin(new Join("ConfigDataItem", "CfgDataToCollection", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, 2));
                    deleteQuery.addJoin(new Join("CfgDataToCollection", "Collection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, 2));
                    Criteria deleted_criteria = new Criteria(new Column("CfgDataToCollection", "COLLECTION_ID"), deleted_coll_id.toArray(), 8);
                    deleteQuery.setCriteria(deleted_criteria);
                    // The delete uses the same join chain as the select, so only mappings
                    // reachable from the state-2 collections are removed.
                    SyMUtil.getPersistence().delete(deleteQuery);
                }
                return inUseStatus;
            }
        } catch (DataAccessException ex) {
            logger.log(Level.SEVERE, null, ex);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, null, ex);
        }
        return false;
    }
	 /**
	  * Checks ConfigDataCredMapping and sorts each collection that uses the credential into one of
	  * three outputs. A collection whose filter links it to a custom group is reported by group
	  * name, one with a CollectionTemplate row as a template, and any other by its plain
	  * collection id. Mappings of state-2 collections are deleted. Example: 10 plain, 11
	  * templated, 12 filtered to group Sales and 13 in state 2 give ids [10], templates [11] and
	  * groups [Sales], delete 13's mappings, and return true.
	  */
	 public static boolean isCredentialUsedInConfigData(Long credentialID, List<Long> credUsingCollIds, List<Long> credUsingCollTempIds, List<StringBuilder> credUsingSSPgroups){
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ConfigDataCredMapping"));
            query.addJoin(new Join("ConfigDataCredMapping", "CfgDataToCollection", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, 2));
            query.addJoin(new Join("CfgDataToCollection", "Collection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, 2));
            query.addJoin(new Join("Collection", "FilterToCollection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, 1));
    		query.addJoin(new Join("FilterToCollection", "FilterToCustomGroupRel", new String[] {"FILTER_ID"}, new String[] {"FILTER_ID"}, 1));
    		query.addJoin(new Join("FilterToCustomGroupRel", "Resource", new String[] { "GROUP_RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 1));
            Criteria criteria = new Criteria(new Column("ConfigDataCredMapping", "CREDENTIAL_ID"), credentialID, 0);
            criteria = criteria.and(new Criteria(new Column("Collection", "IS_CONFIG_COLLECTION"), true, 0));
            query.setCriteria(criteria);

            query.addSelectColumn(new Column("CfgDataToCollection", "COLLECTION_ID"));
            query.addSelectColumn(new Column("CfgDataToCollection", "CONFIG_DATA_ID"));
            query.addSelectColumn(new Column("Collection", "COLLECTION_ID"));
            query.addSelectColumn(new Column("Collection", "COLLECTION_NAME"));
            query.addSelectColumn(new Column("Collection", "COLLECTION_STATE"));
            query.addSelectColumn(new Column("Collection", "IS_CONFIG_COLLECTION"));
            query.addSelectColumn(new Column("FilterToCollection", "FILTER_ID"));
            query.addSelectColumn(new Column("FilterToCollection", "COLLECTION_ID"));
    		query.addSelectColumn(new Column("FilterToCustomGroupRel", "FILTER_ID"));
    		query.addSelectColumn(new Column("FilterToCustomGroupRel", "GROUP_RESOURCE_ID"));
    		query.addSelectColumn(new Column("Resource", "RESOURCE_ID"));
    		query.addSelectColumn(new Column("Resource", "NAME"));
            
            DataObject collDO = SyMUtil.getPersistence().get(query);
            if (collDO.isEmpty()) {
                return false;
            } else {
                Boolean inUseStatus = false;
                Iterator iter = collDO.getRows("Collection");

                ArrayList<Long> deleted_coll_id = new ArrayList<>();
                while (iter.hasNext()) {
                    Row collRow = (Row) iter.next();
                    long collection_id = (long) collRow.get("COLLECTION_ID");
					long group_id = -1;
					String groupStr = new String();
					// The group is looked up through this collection's own filter rows. A
					// collection row without one keeps group_id -1 and an empty name.
					Iterator filterIter = collDO.getRows("FilterToCollection", new Criteria(new Column("FilterToCollection", "COLLECTION_ID"), collection_id, 0));
					while (group_id == -1 && filterIter.hasNext()) {
						Row filterRow = (Row) filterIter.next();
						Row groupRow = collDO.getRow("FilterToCustomGroupRel", new Criteria(new Column("FilterToCustomGroupRel", "FILTER_ID"), filterRow.get("FILTER_ID"), 0));
						if (groupRow != null) {
							group_id = (long) groupRow.get("GROUP_RESOURCE_ID");
							Row resRow = collDO.getRow("Resource", new Criteria(new Column("Resource", "RESOURCE_ID"), group_id, 0));
							groupStr = (String) resRow.get("NAME");
						}
					}
                    int collection_state = (int) collRow.get("COLLECTION_STATE");
                    if (collection_state != 2) {
                        credUsingCollIds.add(collection_id);
                        inUseStatus = true;
                        if (group_id != -1) {
                        	// A grouped collection is taken back out by value: Long.valueOf makes
                        	// remove(Object) run rather than remove(int). The collection is then
                        	// reported only by its group name.
                        	credUsingCollIds.remove(Long.valueOf(collection_id));
                            StringBuilder groupName = new StringBuilder(groupStr); 
							credUsingSSPgroups.add(groupName);
                        }
                    } else {
                        deleted_coll_id.add(collection_id);
                    }
                }
                
                // The template lookup uses the ids collected so far. When isCredentialUsedInConfig
                // calls this method first, those are only the ungrouped ids from this method.
                SelectQuery query1 = new SelectQueryImpl(Table.getTable("CollectionTemplate"));
                Criteria criteria11 = new Criteria(new Column("CollectionTemplate", "COLLECTION_ID"), credUsingCollIds.toArray(), 8);
                query1.setCriteria(criteria11);
                
                query1.addSelectColumn(	new Column("CollectionTemplate", "TEMPLATE_ID"));
                query1.addSelectColumn(	new Column("CollectionTemplate", "COLLECTION_ID"));
                
                DataObject collTempDO = SyMUtil.getPersistence().get(query1);
                 Iterator iterator = collTempDO.getRows("CollectionTemplate");
                 while (iterator.hasNext()) {
               	    Row collRow = (Row) iterator.next();
                       long collection_id = (long) collRow.get("COLLECTION_ID");
                      // contains autoboxes the long; a matching id moves from the plain list to
                      // the template list.
                      if(credUsingCollIds.contains(collection_id)) {
                    	  credUsingCollIds.remove(Long.valueOf(collection_id));
                    	  credUsingCollTempIds.add(collection_id);
                      }
                       
               }   
                
                if (!deleted_coll_id.isEmpty()) {
                    Criteria deleted_criteria = new Criteria(new Column("CfgDataToCollection", "COLLECTION_ID"), deleted_coll_id.toArray(), 8);
                    // The CfgDataToCollection rows of the state-2 collections are filtered in
                    // memory from the fetched result, and ConfigDataCredMapping is deleted by each
                    // row's CONFIG_DATA_ID.
                    Iterator deletedIter = collDO.getRows("CfgDataToCollection", deleted_criteria);
                    while (deletedIter.hasNext()) {
                        Row cfgCollRows = (Row) deletedIter.next();
                        Long config_data_id = (Long) cfgCollRows.get("CONFIG_DATA_ID");
                        Row credRow = new Row("ConfigDataCredMapping");
                        credRow.set("CONFIG_DATA_ID", config_data_id);
                        SyMUtil.getPersistence().delete(credRow);
                    }
                }
                return inUseStatus;
            }
        } catch (DataAccessException ex) {
            logger.log(Level.WARNING, "Caught Exception while running getting config_data_id Lists ConfigUtil.isCredentialUsedInConfigData.", ex.getMessage());
            ex.printStackTrace();
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Caught Exception while running getting config_data_id Lists ConfigUtil.isCredentialUsedInConfigData.", ex.getMessage());
            ex.printStackTrace();
        }
        return false;
    }
    /**
     * Same pattern for ConfigDataItemCredMapping, reached through ConfigDataItem. Live collections
     * are reported, and for state-2 collections the mappings are removed with one joined delete
     * query.
     */
    public static boolean isCredentialUsedInConfigDataItem(Long credentialID, List<Long> credUsingCollIds){
        SelectQuery query = null;
        DeleteQuery deleteQuery = null;
        Criteria criteria = null;
        Criteria deleted_criteria = null;
        try {

            query = new SelectQueryImpl(Table.getTable("ConfigDataItemCredMapping"));
            query.addJoin(new Join("ConfigDataItemCredMapping", "ConfigDataItem", new String[]{"CONFIG_DATA_ITEM_ID"}, new String[]{"CONFIG_DATA_ITEM_ID"}, 2));
            query.addJoin(new Join("ConfigDataItem", "CfgDataToCollection", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, 2));
            query.addJoin(new Join("CfgDataToCollection", "Collection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, 2));
            criteria = new Criteria(new Column("ConfigDataItemCredMapping", "CREDENTIAL_ID"), credentialID, 0);
            criteria = criteria.and(new Criteria(new Column("Collection", "IS_CONFIG_COLLECTION"), true, 0));
            query.setCriteria(criteria);

            query.addSelectColumn(new Column("CfgDataToCollection", "COLLECTION_ID"));
            query.addSelectColumn(new Column("CfgDataToCollection", "CONFIG_DATA_ID"));
            query.addSelectColumn(new Column("Collection", "COLLECTION_ID"));
            query.addSelectColumn(new Column("Collection", "COLLECTION_NAME"));
            query.addSelectColumn(new Column("Collection", "COLLECTION_STATE"));

            DataObject collDO = SyMUtil.getPersistence().get(query);
            if (collDO.isEmpty()) {
                return false;
            } else {
                Boolean inUseStatus = false;
                Iterator iter = collDO.getRows("Collection");
                ArrayList<Long> deleted_coll_id = new ArrayList<>();
                while (iter.hasNext()) {
                    Row collRow = (Row) iter.next();
                    long collection_id = (long) collRow.get("COLLECTION_ID");
                    int collection_state = (int) collRow.get("COLLECTION_STATE");
                    if (collection_state != 2) {
                        credUsingCollIds.add(collection_id);
                        inUseStatus = true;
                    } else {
                        deleted_coll_id.add(collection_id);
                    }
                }
                if (!deleted_coll_id.isEmpty()) {
                    deleteQuery = new DeleteQueryImpl("ConfigDataItemCredMapping");
                    deleteQuery.addJoin(new Join("ConfigDataItemCredMapping", "ConfigDataItem", new String[]{"CONFIG_DATA_ITEM_ID"}, new String[]{"CONFIG_DATA_ITEM_ID"}, 2));
                    deleteQuery.addJoin(new Join("ConfigDataItem", "CfgDataToCollection", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, 2));
                    deleteQuery.addJoin(new Join("CfgDataToCollection", "Collection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, 2));
                    deleted_criteria = new Criteria(new Column("CfgDataToCollection", "COLLECTION_ID"), deleted_coll_id.toArray(), 8);
                    deleteQuery.setCriteria(deleted_criteria);
                    SyMUtil.getPersistence().delete(deleteQuery);
                }
                return inUseStatus;
            }
        } catch (DataAccessException ex) {
            logger.log(Level.WARNING, "Caught Exception in function isCredentialUsedInConfigDataItem.", ex.getMessage());
            ex.printStackTrace();
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Caught Exception in function isCredentialUsedInConfigDataItem", ex.getMessage());
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * All three registry checks are assigned before they are combined, so each one runs and does
     * its own cleanup even after an earlier one has found a use.
     */
    public static boolean isCredentialUsedInRegistry(Long credentialID, List<Long> credUsingCollIds){
        Boolean isCredUsedImport = false;
        Boolean isCredUsedValue = false;
        Boolean isCredUsedKey = false;
        Boolean isCredCommon = false;
        isCredUsedImport = isCredentialUsedInRegistryConfigData(credentialID,credUsingCollIds);
        isCredUsedValue = isCredentialUsedRegistryValue(credentialID,credUsingCollIds);
        isCredUsedKey = isCredentialUsedRegistryKey(credentialID,credUsingCollIds);
        if(isCredUsedImport || isCredUsedKey || isCredUsedValue){
            isCredCommon = true;
        }
        return isCredCommon;
    }
    
    /**
     * Same pattern for RegistryConfigCredMapping, deleting the state-2 mappings one CONFIG_DATA_ID
     * at a time.
     */
    public static boolean isCredentialUsedInRegistryConfigData(Long credentialID, List<Long> credUsingCollIds){
        try {

            SelectQuery query = new SelectQueryImpl(Table.getTable("RegistryConfigCredMapping"));
            query.addJoin(new Join("RegistryConfigCredMapping", "CfgDataToCollection", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, 2));
            query.addJoin(new Join("CfgDataToCollection", "Collection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, 2));
            Criteria criteria = new Criteria(new Column("RegistryConfigCredMapping", "CREDENTIAL_ID"), credentialID, 0);
            criteria = criteria.and(new Criteria(new Column("Collection", "IS_CONFIG_COLLECTION"), true, 0));
            query.setCriteria(criteria);

            query.addSelectColumn(new Column("CfgDataToCollection", "COLLECTION_ID"));
            query.addSelectColumn(new Column("CfgDataToCollection", "CONFIG_DATA_ID"));
            query.addSelectColumn(new Column("Collection", "COLLECTION_ID"));
            query.addSelectColumn(new Column("Collection", "COLLECTION_STATE"));

            DataObject collDO = SyMUtil.getPersistence().get(query);
            
            if (collDO.isEmpty()) {
                return false;
            } else {
                Boolean inUseStatus = false;
                Iterator iter = collDO.getRows("Collection");
                ArrayList<Long> deleted_coll_id = new ArrayList<>();
                while (iter.hasNext()) {
                    Row collRow = (Row) iter.next();
                    long collection_id = (long) collRow.get("COLLECTION_ID");
                    int collection_state = (int) collRow.get("COLLECTION_STATE");
                    if (collection_state != 2) {
                        credUsingCollIds.add(collection_id);
                        inUseStatus = true;
                    } else {
                        // In case of deleted collection, mapping id needs to be deleted from the table
                        deleted_coll_id.add(collection_id);
                    }
                }
                if (!deleted_coll_id.isEmpty()) {
                    Criteria deleted_criteria = new Criteria(new Column("CfgDataToCollection", "COLLECTION_ID"), deleted_coll_id.toArray(), 8);
                    Iterator deletedIter = collDO.getRows("CfgDataToCollection", deleted_criteria);
                    while (deletedIter.hasNext()) {
                        Row cfgCollRows = (Row) deletedIter.next();
                        Long config_data_id = (Long) cfgCollRows.get("CONFIG_DATA_ID");
                        Row credRow = new Row("RegistryConfigCredMapping");
                        credRow.set("CONFIG_DATA_ID", config_data_id);
                        SyMUtil.getPersistence().delete(credRow);
                    }
                }
                return inUseStatus;
            }
        } catch (DataAccessException ex) {
            logger.log(Level.WARNING, "Caught Exception while running getting config_data_id Lists ConfigUtil.isCredentialUsedInRegistryConfigData.", ex.getMessage());
            ex.printStackTrace();
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Caught Exception while running getting config_data_id Lists ConfigUtil.isCredentialUsedInRegistryConfigData.", ex.getMessage());
            ex.printStackTrace();
        }
        return false;
     }

    /**
     * Same pattern for custom registry values. For a state-2 collection, getRow takes a
     * RegCustomValueConfig row for each config data id from the fetched result, and the
     * CustomValueCredMapping rows with its REG_CUSTOM_VALUE_ID are deleted by criteria.
     */
    public static boolean isCredentialUsedRegistryValue(Long credentialID, List<Long> credUsingCollIds){
        try {

            SelectQuery query = new SelectQueryImpl(Table.getTable("CustomValueCredMapping"));
            query.addJoin(new Join("CustomValueCredMapping", "RegCustomValueConfig", new String[]{"REG_CUSTOM_VALUE_ID"}, new String[]{"REG_CUSTOM_VALUE_ID"}, 2));
            query.addJoin(new Join("RegCustomValueConfig", "CfgDataToCollection", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, 2));
            query.addJoin(new Join("CfgDataToCollection", "Collection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, 2));
            Criteria criteria = new Criteria(new Column("CustomValueCredMapping", "CREDENTIAL_ID"), credentialID, 0);
            criteria = criteria.and(new Criteria(new Column("Collection", "IS_CONFIG_COLLECTION"), true, 0));
            query.setCriteria(criteria);

            query.addSelectColumn(new Column("CfgDataToCollection", "COLLECTION_ID"));
            query.addSelectColumn(new Column("CfgDataToCollection", "CONFIG_DATA_ID"));
            query.addSelectColumn(new Column("Collection", "COLLECTION_ID"));
            query.addSelectColumn(new Column("Collection", "COLLECTION_STATE"));

            query.addSelectColumn(new Column("RegCustomValueConfig", "REG_CUSTOM_VALUE_ID"));
            query.addSelectColumn(new Column("RegCustomValueConfig", "CONFIG_DATA_ID"));

            DataObject collDO = SyMUtil.getPersistence().get(query);
            if (collDO.isEmpty()) {
                return false;
            } else {
                Boolean inUseStatus = false;
                Iterator iter = collDO.getRows("Collection");
                ArrayList<Long> deleted_coll_id = new ArrayList<>();
                while (iter.hasNext()) {
                    Row collRow = (Row) iter.next();
                    long collection_id = (long) collRow.get("COLLECTION_ID");
                    int collection_state = (int) collRow.get("COLLECTION_STATE");
                    if (collection_state != 2) {
                        credUsingCollIds.add(collection_id);
                        inUseStatus = true;
                    } else {
                        // In case of deleted collection, mapping id needs to be deleted from the table
                        deleted_coll_id.add(collection_id);
                    }
                }
                if (!deleted_coll_id.isEmpty()) {
                    Criteria deleted_criteria = new Criteria(new Column("CfgDataToCollection", "COLLECTION_ID"), deleted_coll_id.toArray(), 8);
                    Iterator deletedIter = collDO.getRows("CfgDataToCollection", deleted_criteria);
                    while (deletedIter.hasNext()) {
                        Row cfgCollRows = (Row) deletedIter.next();
                        Long config_data_id = (Long) cfgCollRows.get("CONFIG_DATA_ID");

                        Criteria valueDeleted_criteria = new Criteria(Column.getColumn("RegCustomValueConfig", "CONFIG_DATA_ID"), config_data_id, 0);
                        Row valueRow = collDO.getRow("RegCustomValueConfig", valueDeleted_criteria);
                        Long value_id = (Long) valueRow.get("REG_CUSTOM_VALUE_ID");
                        Criteria ValueCriteria = new Criteria(Column.getColumn("CustomValueCredMapping", "REG_CUSTOM_VALUE_ID"), value_id, 0);
                        SyMUtil.getPersistence().delete(ValueCriteria);
                    }
                }
                return inUseStatus;
            }
        } catch (DataAccessException ex) {
            logger.log(Level.WARNING, "Caught Exception while running ,getting config_data_id Lists ConfigUtil.isCredentialUsedRegistryValue.", ex.getMessage());
            ex.printStackTrace();
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Caught Exception while running getting config_data_id Lists ConfigUtil.isCredentialUsedRegistryValue.", ex.getMessage());
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Mirrors isCredentialUsedRegistryValue for custom registry keys, working through
     * RegCustomKeyConfig and CustomKeyCredMapping.
     */
    public static boolean isCredentialUsedRegistryKey(Long credentialID, List<Long> credUsingCollIds){
        try {

            SelectQuery query = new SelectQueryImpl(Table.getTable("CustomKeyCredMapping"));
            query.addJoin(new Join("CustomKeyCredMapping", "RegCustomKeyConfig", new String[]{"REG_CUSTOM_KEY_ID"}, new String[]{"REG_CUSTOM_KEY_ID"}, 2));
            query.addJoin(new Join("RegCustomKeyConfig", "CfgDataToCollection", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, 2));
            query.addJoin(new Join("CfgDataToCollection", "Collection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, 2));
            Criteria criteria = new Criteria(new Column("CustomKeyCredMapping", "CREDENTIAL_ID"), credentialID, 0);
            criteria = criteria.and(new Criteria(new Column("Collection", "IS_CONFIG_COLLECTION"), true, 0));
            query.setCriteria(criteria);

            query.addSelectColumn(new Column("CfgDataToCollection", "COLLECTION_ID"));
            query.addSelectColumn(new Column("CfgDataToCollection", "CONFIG_DATA_ID"));
            query.addSelectColumn(new Column("Collection", "COLLECTION_ID"));
            query.addSelectColumn(new Column("Collection", "COLLECTION_STATE"));

            query.addSelectColumn(new Column("RegCustomKeyConfig", "REG_CUSTOM_KEY_ID"));
            query.addSelectColumn(new Column("RegCustomKeyConfig", "CONFIG_DATA_ID"));

            DataObject collDO = SyMUtil.getPersistence().get(query);
            if (collDO.isEmpty()) {
                return false;
            } else {
                Boolean inUseStatus = false;
                Iterator iter = collDO.getRows("Collection");
                ArrayList<Long> deleted_coll_id = new ArrayList<>();
                while (iter.hasNext()) {
                    Row collRow = (Row) iter.next();
                    long collection_id = (long) collRow.get("COLLECTION_ID");
                    int collection_state = (int) collRow.get("COLLECTION_STATE");
                    if (collection_state != 2) {
                        credUsingCollIds.add(collection_id);
                        inUseStatus = true;
                    } else {
                        // In case of deleted collection, mapping id needs to be deleted from the table
                        deleted_coll_id.add(collection_id);
                    }
                }
                if (!deleted_coll_id.isEmpty()) {
                    Criteria deleted_criteria = new Criteria(new Column("CfgDataToCollection", "COLLECTION_ID"), deleted_coll_id.toArray(), 8);
                    Iterator deletedIter = collDO.getRows("CfgDataToCollection", deleted_criteria);
                    while (deletedIter.hasNext()) {
                        Row cfgCollRows = (Row) deletedIter.next();
                        Long config_data_id = (Long) cfgCollRows.get("CONFIG_DATA_ID");

                        Criteria keyDeleted_criteria = new Criteria(Column.getColumn("RegCustomKeyConfig", "CONFIG_DATA_ID"), config_data_id, 0);
                        Row keyRow = collDO.getRow("RegCustomKeyConfig", keyDeleted_criteria);
                        Long key_id = (Long) keyRow.get("REG_CUSTOM_KEY_ID");
                        Criteria KeyCriteria = new Criteria(Column.getColumn("CustomKeyCredMapping", "REG_CUSTOM_KEY_ID"), key_id, 0);
                        SyMUtil.getPersistence().delete(KeyCriteria);
                    }
                }
                return inUseStatus;
            }
        } catch (DataAccessException ex) {
               logger.log(Level.WARNING,"Caught Exception while running getting config_data_id Lists ConfigUtil.isCredentialUsedRegistryKey.",ex.getMessage());
               ex.printStackTrace();
        } catch (Exception ex) {
               logger.log(Level.WARNING,"Caught Exception while running getting config_data_id Lists ConfigUtil.isCredentialUsedRegistryKey.",ex.getMessage());
               ex.printStackTrace();
        }
        return false;
    }
    
    /**
     * Returns certificate stores whose CONFIG_TYPE is tested against {configType, 3}, sorted on
     * CERTIFICATE_STORE. Each store is a Hashtable holding the localized and the raw store name.
     * On an exception, the stores collected so far are returned.
     */
    public static ArrayList getStoreNames(int configType) throws SyMException {
        final ArrayList storeList = new ArrayList();
        try {
            final SelectQuery selectQuery = new SelectQueryImpl(new Table("CertificateStore"));
            selectQuery.addSelectColumn(new Column("CertificateStore", "*"));
            selectQuery.addSortColumn(new SortColumn("CertificateStore", "CERTIFICATE_STORE", true));
            final Criteria cri = new Criteria(new Column("CertificateStore", "CONFIG_TYPE"), new Integer[] { configType, 3 }, 8);
            selectQuery.setCriteria(cri);
            final DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
            final Iterator iterator = dataObject.getRows("CertificateStore");
            while (iterator.hasNext()) {
                final Row row = (Row) iterator.next();
                final Hashtable hash = new Hashtable();
                hash.put("CERTIFICATE_STORE_I18N", I18N.getMsg(row.get("CERTIFICATE_STORE_I18N").toString(), new Object[0]));
                hash.put("CERTIFICATE_STORE", row.get("CERTIFICATE_STORE").toString());
                storeList.add(hash);
            }
        }
        catch (Exception e) {
            logger.log(Level.WARNING, "Caught Exception while running getting Certificate Store Lists ConfigUtil.getStoreNames.", e.getMessage());
            e.printStackTrace();
        }
        return storeList;
    }
    
    /**
     * Returns PAIR_ID of every FileBackupConfig row under the config data, reached through its
     * ConfigDataItem rows; if there are none, the list is empty.
     */
    public static List getFileBackupPairIds(Long configDataId) throws SyMException {
        List pairIdList = new ArrayList();
		try{
			String baseTableName = "FileBackupConfig";
			SelectQuery query = new SelectQueryImpl(Table.getTable(baseTableName));
			//Add join
			query.addJoin(new Join(baseTableName,"ConfigDataItem",new String[]{"CONFIG_DATA_ITEM_ID"}, new String[] { "CONFIG_DATA_ITEM_ID" }, 2));
			query.addJoin(new Join("ConfigDataItem","ConfigData",new String[]{"CONFIG_DATA_ID"}, new String[] { "CONFIG_DATA_ID" }, 2));
			query.addSelectColumn(new Column(baseTableName,"*"));
			Column col = Column.getColumn("ConfigData", "CONFIG_DATA_ID");
			Criteria criteria = new Criteria(col, configDataId, 0);
			query.setCriteria(criteria);
			
			DataObject resultDO = SyMUtil.getPersistence().get(query);
			if(!resultDO.isEmpty()){
				Iterator rows = resultDO.getRows(baseTableName);
				while(rows.hasNext()){
					Row row = (Row)rows.next();
					pairIdList.add(row.get("PAIR_ID"));
				}	
			}
			return pairIdList;		
			}catch(DataAccessException ex){
				logger.log(Level.SEVERE, "Error while retrieving pair  ids for configuration id: "+configDataId, ex);
				throw new SyMException(1001, ex);
			}catch(Exception ex){
				logger.log(Level.SEVERE, "Error while retrieving pair ids for configuration id: "+configDataId, ex);
				throw new SyMException(1001, ex);
			}
    }
    
    /**
     * Marks the new icon as seen by storing a UserParams row named showNewIconForConfig plus the
     * ID, for example showNewIconForConfig130, with PARAM_VALUE false. An existing row is left
     * alone, so repeated calls add nothing.
     */
    public static void hideNewIconForConfig(int configID, Long userID){
        try
        {
        Row userParamsRow = new Row("UserParams");
        userParamsRow.set("PARAM_NAME", "showNewIconForConfig"+configID);
        userParamsRow.set("USER_ACCOUNT_ID", userID);
        DataObject dataObj = SyMUtil.getPersistence().get("UserParams", userParamsRow);
        if(dataObj.size("UserParams") < 1)
        {
            userParamsRow.set("PARAM_VALUE", false);
            dataObj.addRow(userParamsRow);
            SyMUtil.getPersistence().add(dataObj);
        }
        }
        catch(Exception ex){
            logger.log(Level.WARNING, "Exception while adding entry in Userparams for new icon in Config: "+configID+"login id" +userID, ex);
        }
    }
    
    /**
     * The icon is shown only while no such row exists. Any row, whatever its value, hides it, and
     * an exception also gives false.
     */
    public static Boolean isShowNewIconForConfig(int configId, Long userID){
        try
        {
            Row userParamsRow = new Row("UserParams");
            userParamsRow.set("PARAM_NAME", "showNewIconForConfig"+configId);
            userParamsRow.set("USER_ACCOUNT_ID", userID);
            DataObject dataObj = SyMUtil.getPersistence().get("UserParams", userParamsRow);
            if(dataObj.size("UserParams") < 1)
            {
                return true;
            }
           
        }
        catch(Exception ex){
                logger.log(Level.WARNING, "Exception while checking whether to display new icon in Config: "+configId+"login id"+userID, ex);
        }
	return false;
    }
	
    /**
     * Reads one SecureUSBConfig value of the collection, chosen by columnValue ignoring case:
     * TypeOfConfig gives TYPE_OF_CONFIG, ForPolicyReport gives IS_FOR_USB_REPORT, and anything
     * else gives null. A null columnValue or any lookup failure is logged and yields null.
     */
    public static String getSecureUSBConfigTypeOfConfig(Long colletionId,String columnValue){
    	String returnVal=null;
    	try {
    		SelectQuery selectQuery = new SelectQueryImpl(new Table("CfgDataToCollection"));
    		selectQuery.addJoin(new Join("CfgDataToCollection","SecureUSBConfig", new String[] { "CONFIG_DATA_ID" }, new String[] { "CONFIG_DATA_ID" }, 2));
    		selectQuery.addSelectColumn(new Column(null, "*"));
			Criteria cri=new Criteria(new Column("CfgDataToCollection", "COLLECTION_ID"), colletionId, 0);
			selectQuery.setCriteria(cri);
		DataObject dObj=	SyMUtil.getPersistence().get(selectQuery);	
		    if(columnValue.equalsIgnoreCase("TypeOfConfig")){
		    		returnVal=dObj.getFirstValue("SecureUSBConfig", "TYPE_OF_CONFIG").toString();	
				}
		    	else if(columnValue.equalsIgnoreCase("ForPolicyReport")){
		    		returnVal=dObj.getFirstValue("SecureUSBConfig", "IS_FOR_USB_REPORT").toString();
		    	}
			} catch (Exception e) {
			logger.log(Level.WARNING, "Caught Exception while running getting getSecureUSBConfigTypeOfConfig..",e);
		}
		return returnVal;
	}
    
    /**
     * Same query, but both values come back as strings under the keys type and isForPolicyReport.
     * If reading either value throws, the map is returned without the keys not yet put.
     */
    public static HashMap getSecureUSBConfigTypeOfConfig(Long colletionId){
    	HashMap configDetailMap = new HashMap();
    	
    	try {
    		SelectQuery selectQuery = new SelectQueryImpl(new Table("CfgDataToCollection"));
    		selectQuery.addJoin(new Join("CfgDataToCollection","SecureUSBConfig", new String[] { "CONFIG_DATA_ID" }, new String[] { "CONFIG_DATA_ID" }, 2));
    		selectQuery.addSelectColumn(new Column(null, "*"));
			Criteria cri=new Criteria(new Column("CfgDataToCollection", "COLLECTION_ID"), colletionId, 0);
			selectQuery.setCriteria(cri);
		DataObject dObj=	SyMUtil.getPersistence().get(selectQuery);	
		
		   
		    configDetailMap.put("type", dObj.getFirstValue("SecureUSBConfig", "TYPE_OF_CONFIG").toString());
		    configDetailMap.put("isForPolicyReport", dObj.getFirstValue("SecureUSBConfig", "IS_FOR_USB_REPORT").toString());
			} catch (Exception e) {
			logger.log(Level.WARNING, "Caught Exception while running getting getSecureUSBConfigTypeOfConfig..",e);
		}
		return configDetailMap;
	}
    /**
     * Checks whether the logged in user has permission to view the config defined by others
     * @param collectionID
     * @param userID
	 * @return true if the configuration is visible to the user
     */
    public static boolean isConfigurationVisibleToUser(Long collectionID,Long userID) throws Exception {
        // Grants visibility in order: the Common_Write role, then the task sharing setting, then
        // an explicit user-to-collection mapping. The mapping query runs only when the first two
        // checks fail.
        Long loginID= DCCoreUserHandler.getLoginIDForUserID(userID);
        boolean isAdmin =DCCoreUserHandler.isUserInRole(loginID, "Common_Write");
        if (isAdmin) {
            return true;
        }
        boolean isDataSharingOn =SYMClientUtil.getTaskSharingSetting();
        if (isDataSharingOn) {
            return true;
        }
        boolean isUserMappedWithCollection =isUserMappedWithCollection(collectionID,userID);
        if (isUserMappedWithCollection) {
            return true;
        }
        return false;
    }

    /**
     * Checks if the user is mapped with that collection, but collection is defined by other user
     * @param collectionID
     * @param userID
	 * @return true if a mapping exists
     */
    public static Boolean isUserMappedWithCollection(Long collectionID,Long userID) throws DCAPIException {
    	// True when at least one DCUsersCollectionMapping row pairs the collection and the user;
    	// exceptions are logged and give false.
    	boolean returnBool= false;
    	try {
	    	final String tableName = "DCUsersCollectionMapping";
			Table baseTable = Table.getTable(tableName);
			final SelectQuery query = new SelectQueryImpl(baseTable);
			Criteria cri1 = new Criteria(new Column("DCUsersCollectionMapping", "COLLECTION_ID"),collectionID,0);
			Criteria cri2 = new Criteria(new Column("DCUsersCollectionMapping", "DC_USER_ID"),userID,0);
			Criteria cri=	cri1.and(cri2);
			query.setCriteria(cri);
			query.addSelectColumn(Column.getColumn("DCUsersCollectionMapping", "COLLECTION_ID"));
			DataObject dataSharingDO = SyMUtil.getPersistence().get(query);
			Iterator it = dataSharingDO.getRows(tableName);
			if(it.hasNext()){
				 returnBool=true;
			}

		} catch (final Exception ex) {
			logger.log(Level.WARNING, "Caught exception while checking the user for configuration", ex);
		}

		return returnBool;
    }
    
	/**
	 * Returns build history rows whose BUILD_TYPE is 2 or 3, with only BUILD_NUMBER and BUILD_TYPE
	 * selected. A DataAccessException propagates.
	 */
	public static DataObject checkBuildType() throws DataAccessException {
		SelectQuery query = new SelectQueryImpl(Table.getTable("DCServerBuildHistory"));
		query.addSelectColumn(Column.getColumn("DCServerBuildHistory", "BUILD_NUMBER"));
		query.addSelectColumn(Column.getColumn("DCServerBuildHistory", "BUILD_TYPE"));
		Criteria buildCri = new Criteria(Column.getColumn("DCServerBuildHistory", "BUILD_TYPE"), 2, 0);				
		buildCri = buildCri.or(new Criteria(Column.getColumn("DCServerBuildHistory", "BUILD_TYPE"), 3, 0));
		query.setCriteria(buildCri);
		DataObject dataObject = SyMUtil.getPersistence().get(query);
		return dataObject;
	}
	
	
	/**
	 * Counts states 0 and 3 as alive; any other COLLECTION_STATE, including 2, gives false.
	 */
	public static boolean isCollectionAlive(long collectionId) throws DataAccessException {
		boolean isAlive = false;
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Collection"));
		selectQuery.addSelectColumn(Column.getColumn("Collection", "COLLECTION_STATE"));
		selectQuery.addSelectColumn(Column.getColumn("Collection", "COLLECTION_ID"));
		Criteria  cri1 = new Criteria(Column.getColumn("Collection", "COLLECTION_ID") , collectionId , 0);
		selectQuery.setCriteria(cri1);
		DataObject dobj = SyMUtil.getPersistence().get(selectQuery);
		Row collRow = dobj.getRow("Collection");
		int collnState = collRow.getInt("COLLECTION_STATE");
		if(collnState == 0 || collnState == 3)
		{
			isAlive = true;
		}
		return isAlive;
	}
	
	/**
	 * Call this method to initiate an on-demand task for Deployment configuration
	 *
	 * @param collectionId- Collection Id
	 * @param resourceIds- List of resource IDs
	 * @throws SyMException
	 */
	public void initiateOnDemandTaskForDeploymentConfig(Long collectionId, List resourceIds) throws SyMException{
		/*
		* 1-If the collection is waiting for a patch download, the resource list is added to the cache and processed once the download is completed
		* 2-Otherwise an agent request is created and added to the queue
		*/
		Properties taskProps = new Properties();
	    // The reqKey Collection:<id>, for example Collection:42, keys the agent request. Statuses
	    // 15 and 25 end the call with nothing done. Status 13 stores the resources in the cache
	    // for later, and any other status creates an agent request of type 9 at once.
	    taskProps.put("resourceIDList",resourceIds);
	    taskProps.put("collectionID", collectionId);
	    taskProps.put("reqKey", "Collection:" + collectionId);//generate unique key for agent request 
	    int collStatus = CollectionUtil.getCollectionStatus(collectionId);
	    logger.log(Level.INFO, "Collection Id : {0} , Collection Status : {1} and ResourceList : {2}" , new Object[]{collectionId, collStatus, resourceIds});
		  if(collStatus == 15 || collStatus == 25){
			  //Do nothing
			  return;
		  }
		  if (collStatus!= 13){ //Not waiting for a patch download, so an agent request of type 9 (deploy now) is created
			  try{
				  logger.log(Level.INFO, "DeployNow Action Request Process Started ");
				  ConfigHandler configHand = new ConfigHandler();
				  List resoutIDList = (List)taskProps.get("resourceIDList");
				  String reqKey = (String)taskProps.get("reqKey"); 
				  DataObject agentParamDO = configHand.getAgentParamDO(collectionId);
				  // The cached map holds master data versions keyed by collection id. This
				  // collection's version goes with the request, together with the collection's
				  // platform.
				  HashMap masterMetaDataMap = (HashMap)ApiFactory.getCacheAccessAPI().getCache("COLLECTION_MASTER_DATA_VERSION",2);
				  Long masterMetaDataVersion = (Long)masterMetaDataMap.get(collectionId);
				  Integer platFormID = CollectionUtil.getCollectionPlatForm(collectionId);
				  AgentRequestHandler.getInstance().createAndAddAgentRequest(9, agentParamDO, resoutIDList,reqKey, masterMetaDataVersion, platFormID);
			  }catch(Exception e){
				  logger.log(Level.WARNING, "Caught Exception : ",e);
			  }
		  }
		  else{
			  logger.log(Level.INFO, "DeployNow resource list  will be added to the cache and processed after the patch is downloaded.");
			  // Resource ids are stored as strings under <collectionId>_ApplyNowResList: for
			  // collection 42 with resources [1001, 1002], the key is 42_ApplyNowResList and the
			  // value is ["1001", "1002"].
			  CacheAccess.getListImpl().OrgCache.key(collectionId + "_ApplyNowResList").set((List)(resourceIds.stream().map(String::valueOf).collect(Collectors.toList())));
		  }
	}
	/**
	 * Whether a task or configuration made at the given time predates macOS Active Directory
	 * support on this server. An upgraded server keeps the time that support came in under the
	 * SyM parameter MAC_AD_SUPPORT_TIME; a server without it has had the support from the start.
	 */
	public static Boolean checkIfTaskCreatedBeforeMacADSupport(Long createdTime) {
		// A null createdTime, or a missing or blank parameter, gives false. The comparison is
		// strict: with a parameter of 5000, createdTime 4999 gives true and 5000 gives false. A
		// non-numeric parameter makes Long.parseLong throw NumberFormatException.
		String supportTime = SyMUtil.getSyMParameter("MAC_AD_SUPPORT_TIME");
		if (createdTime == null || supportTime == null || supportTime.trim().isEmpty()) {
			return Boolean.FALSE;
		}
		return createdTime < Long.parseLong(supportTime.trim());
	}

	/**
	 * Marks every text value holding a colon with the "::" prefix before the rows are written to
	 * an agent's XML, as the help desk settings do. Only the given in-memory DataObject changes.
	 */
	public static DataObject checkColonInDO(DataObject dataObject) throws DataAccessException {
		// A null DataObject is returned as is.
		if (dataObject == null) {
			return dataObject;
		}
		// Every table and every column is visited, so the prefix applies to all text values in the
		// object, not just to chosen fields.
		for (Object tableName : dataObject.getTableNames()) {
			Iterator rows = dataObject.getRows((String) tableName);
			while (rows.hasNext()) {
				Row row = (Row) rows.next();
				boolean changed = false;
				for (Object column : row.getColumns()) {
					Object value = row.get((String) column);
					// A value gets the prefix only if it contains a colon and lacks the prefix
					// already, so a second pass changes nothing: C:\temp becomes ::C:\temp, while
					// ::a:b and abc stay as they are. Non-String values are skipped.
					if (value instanceof String && ((String) value).contains(":") && !((String) value).startsWith("::")) {
						row.set((String) column, "::" + value);
						changed = true;
					}
				}
				// updateRow is called only for rows that actually changed.
				if (changed) {
					dataObject.updateRow(row);
				}
			}
		}
		return dataObject;
	}
}
