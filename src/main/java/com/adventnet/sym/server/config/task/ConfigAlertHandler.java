/*
 * Sends a collection's configuration alert by email and push notification when its alert schedule
 * fires, and removes that schedule once it has ended. handleAlert checks the collection status,
 * finds the alert task, and counts deployments since the last reported alert time. Only when that
 * count is nonzero does it email and call sendMobileNotification. The push path uses
 * getTitlePrefix for the title prefix, which also writes moduleId into the payload it is given,
 * and constructConfigMessageObject for the collection name and status summary read from the
 * database. The Hashtable returned holds a new LAST_ALERT_TIME only when something was sent.
 */
package com.adventnet.sym.server.config.task;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.SyMLogger;
import com.adventnet.sym.server.alerts.AlertsUtil;
import com.adventnet.sym.server.alerts.DCPushNotificationUtil;
import com.adventnet.sym.server.config.CollectionUtil;
import com.adventnet.sym.server.util.TaskUtil;
import com.me.dc.common.api.utils.I18N;
import com.me.devicemanagement.framework.server.alerts.DCAlertHandler;
import com.me.devicemanagement.framework.server.alerts.DCEMailAlertsHandler;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.pushnotification.PushNotificationUtil;

import java.sql.Connection;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class ConfigAlertHandler extends DCAlertHandler {
    
    private static Logger logger =Logger.getLogger("ConfigLogger");
    /**
     * Passed to SyMLogger.error as the source name when handleAlert fails.
     */
    private static String sourceClass = "ConfigEMailAlerts";

    @Override
    public Hashtable handleAlert(final Properties getAlertParams) throws Exception {
        String methodName = "handleAlert";
        logger.log(Level.INFO, "**********************Executing ConfigAlertHandler **************************");
        logger.log(Level.INFO, "ConfigAlertHandler :: getAlertParams : " + getAlertParams);
        TaskUtil taskUtil =null;
        int operationType=0;
        String userName=null;
        // Stays null when the collection is suspended or when a failure happens before it is
        // created, so callers may get null back.
        Hashtable hTable=null;
        final AlertsUtil  alertUtil = new AlertsUtil();
        final String alertName = "config-alert";
        // Parsed outside the try block, so a missing or non-numeric COLLECTION_ID reaches the
        // caller as an exception instead of being logged here.
        Long collectionID =  Long.valueOf((String)getAlertParams.get("COLLECTION_ID"));
        try {
            int status = CollectionUtil.getCollectionStatus(collectionID);            
            // status 5: suspended
            if(status != 5){
                taskUtil = TaskUtil.getInstance();
                hTable =new Hashtable();
                Long schedulerClassID = (Long) getAlertParams.get("schedulerClassID");    
                operationType = (Integer) getAlertParams.get("operationType"); 
                // When no task is found for the schedule, nothing is sent or removed and the empty
                // table is returned.
                Long alertTaskID = ApiFactoryProvider.getSchedulerAPI().getTaskIDForSchedule(schedulerClassID); 
                if (alertTaskID != null) {
                    logger.log(Level.INFO, "ConfigAlertHandler inputs ::: operationType "+operationType+" and alertTaskID "+alertTaskID + " and collectionID  "+collectionID+" config Status "+status);
                    Properties taskprop = taskUtil.getTaskProperties(alertTaskID);
                    userName = (String) taskprop.get("OWNER");
                    if (userName == null) {
                        userName = "DC-SYSTEM-USER";
                    }
                    // Captured once and used both as the new LAST_ALERT_TIME and for the
                    // end-of-schedule check, so the stored time is taken before the sends start.
                    Long curTime = System.currentTimeMillis();
                    Long reportedTime = Long.valueOf((String)getAlertParams.get("LAST_ALERT_TIME"));
                    Long endTime = ApiFactoryProvider.getSchedulerAPI().getPeriodicEndTime(schedulerClassID);
                    // Counts activity newer than reportedTime; zero means there is nothing new to
                    // report this round.
                    int count = CollectionUtil.getLatestConfigCount(collectionID,reportedTime);
                                            
                    if(count != 0){
                        String emailAddr =  alertUtil.getAlertEmailAddress("config-alert",collectionID);
                        JSONObject jsonObjMail = new JSONObject();
                        jsonObjMail.put("collectionID",collectionID);
                        jsonObjMail.put("reportedTime",reportedTime);
                        jsonObjMail.put("Email", emailAddr);        
                        DCEMailAlertsHandler.getInstance().sendEMailAlerts("config-alert", "Config", jsonObjMail);
                        sendMobileNotification(alertName, collectionID);                        
                        logger.log(Level.INFO, "Notification has been sent for  collectionID  "+collectionID+"  alertTaskID "+alertTaskID+" and config Status "+status+" and reportd time "+reportedTime);
                        // Only set on this branch; when nothing was sent the returned table stays
                        // empty and holds no new LAST_ALERT_TIME.
                        hTable.put("LAST_ALERT_TIME", curTime.toString());
                    }
                    else{
                        logger.log(Level.INFO, "Notification is not sent for collectionID  "+collectionID+" as there is no deployment");                
                    }
                    // Stop the alert schedule once it has expired or the collection reached a terminal status
                    if(curTime >=endTime || status == 4 || status == 8 || status == 11 ||status == 15){
                        // This check runs whether or not anything was sent, so the last run can
                        // both notify and remove the schedule.
                        alertUtil.removeFrequencyAlert("COLLECTION_ID",collectionID);   
                        logger.log(Level.INFO, "Notification scheduler has been removed for collectionID  "+collectionID+"  alertTaskID "+alertTaskID+" and config Status "+status);
                    }
                }
            }
            else{
                logger.log(Level.INFO, "Notification is not sent for collectionID  "+collectionID+" as config Status is suspended.");
            }
        } catch (Exception e) {
            // Failures inside, such as a wrong type for schedulerClassID or operationType, are
            // logged and swallowed; the method still returns whatever hTable holds at that point.
            SyMLogger.error(logger, sourceClass, methodName, "Exception while getting the variables for collectionID  "+collectionID+" getAlertParams "+getAlertParams,e);
        }
        logger.log(Level.INFO, "**********************Finished Executing ConfigAlertHandler **************************");
        return hTable;
    }
    
    /**
     * Builds and sends a push message to the users tied to the alert setting's push notification
     * id. It returns quietly when there is no setting row, no push id or no users, and it logs any
     * failure instead of throwing.
     */
    private void sendMobileNotification(final String alertName, final Long collectionID) {
        
        final JSONObject messageObject = new JSONObject();
        final JSONObject customPayLoad = new JSONObject();
        
        try {
            logger.log(Level.INFO, "ConfigAlertHandler-Entered SendMobileNotification");
            DataObject notifyDO = AlertsUtil.getAlertSettingDO(alertName, collectionID);
            if(notifyDO.isEmpty()) {
                return;
            }
            Row row = notifyDO.getFirstRow("AlertSettings");
            Object pushNotificationId = row.get("PUSH_NOTIFICATION_ID");
            if(pushNotificationId == null){
                logger.log(Level.INFO, "ConfigAlertHandler-Empty PushNotify Users");
                return;
            }
            String userIds = DCPushNotificationUtil.getInstance().getPushNotifyUsersByNotificationId((Long)pushNotificationId);
            if( !StringUtils.isEmpty(userIds) ) {
                // Empty pieces are dropped, so "12,,34" gives [12, 34]; a non-numeric piece throws
                // and is caught below, and then nothing is sent.
                List<Long> userIdList = Stream.of(userIds.split(",")).filter(StringUtils::isNotEmpty).map(Long::parseLong).collect(Collectors.toList());
                final JSONObject collectionDetails = constructConfigMessageObject(collectionID);
                StringBuilder titleBuilder = new StringBuilder();
                // Must run before sendPushNotification because it fills moduleId into
                // customPayLoad as a side effect.
                titleBuilder.append(getTitlePrefix(collectionID,customPayLoad));
                titleBuilder.append(" - ");
                // When the name is missing the title keeps the separator, for example "Patch - ".
                titleBuilder.append(collectionDetails.isNull("collectionName") ? "" : collectionDetails.getString("collectionName"));
                messageObject.put("title", titleBuilder.toString());
                messageObject.put("message", collectionDetails.isNull("statusCountSummary") ? "" : collectionDetails.getString("statusCountSummary"));      
                customPayLoad.put("collectionId",collectionID);
                customPayLoad.put("n_type","prod");
                PushNotificationUtil.getInstance().sendPushNotification(userIdList, messageObject, customPayLoad);    
                }
            else{
                logger.log(Level.INFO, "ConfigAlertHandler-Empty PushNotify Users");
                return;
            }     
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in sendMobileNotification ", e);
        }
    }    

    /**
     * Groups configuration ids into a title prefix and a moduleId written into customPayLoad.
     * Unlisted ids fall to "Configuration" with moduleId 1. If the id lookup fails, the method
     * returns "" and leaves moduleId unset.
     */
    private String getTitlePrefix(final Long collectionID,final JSONObject customPayLoad) {
        String titlePrefix = "";
        try {
            int configId = CollectionUtil.getConfigIdForCollectionId(collectionID);
            switch (configId) {
                case 124:
                case 451:
                case 803:
                case 1901:
                    titlePrefix = "Software deploy";
                    customPayLoad.put("moduleId",2);
                    break;
                case 151:
                case 153:
                case 401:
                case 800:
                    titlePrefix="Patch";
                    customPayLoad.put("moduleId",4);
                    break;
                case 1000:
                    titlePrefix=I18N.getMsg("vmp.reports.misconfigurations.os_misconfigurations");
                    customPayLoad.put("moduleId",16);
                    break;
                case 3001:
                    titlePrefix=I18N.getMsg("vmp.reports.misconfigurations.os_misconfigurations");
                    customPayLoad.put("moduleId",16);
                    break;
                default:
                    titlePrefix = "Configuration";
                    customPayLoad.put("moduleId",1);
                    break;
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in getTitlePrefix ", e);
        }
        return titlePrefix;
    }

    /**
     * Reads the collection name and STATUS_COUNT_DESC for one collection by joining Collection to
     * CollectionStatusSummary on COLLECTION_ID. It returns an empty object when no row matches or
     * the query fails.
     */
    private JSONObject constructConfigMessageObject(final Long collectionID) {
        final JSONObject collectionDetails = new JSONObject();
        final RelationalAPI relationalAPI = RelationalAPI.getInstance();
        Connection connection = null;
        DataSet dataSet = null;
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Collection"));
            Join collectionStatusSummary = new Join(Table.getTable("Collection"), Table.getTable("CollectionStatusSummary"), new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, 2);
            Criteria collectionIdCriteria = new Criteria(new Column("Collection", "COLLECTION_ID"), collectionID, 0);
            selectQuery.addJoin(collectionStatusSummary);
            selectQuery.setCriteria(collectionIdCriteria);
            selectQuery.addSelectColumn(new Column("Collection", "COLLECTION_ID"));
            selectQuery.addSelectColumn(new Column("Collection", "COLLECTION_NAME"));
            selectQuery.addSelectColumn(new Column("CollectionStatusSummary", "STATUS_COUNT_DESC"));
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(selectQuery, connection);
            // Each row overwrites the same two keys, so the last row wins. With org.json, putting
            // a null value removes the key, which the caller's isNull checks then read as missing.
            while (dataSet.next()) {
                String collectionName = (String) dataSet.getValue("COLLECTION_NAME");
                String statusCountSummary = (String) dataSet.getValue("STATUS_COUNT_DESC");
                collectionDetails.put("collectionName", collectionName);
                collectionDetails.put("statusCountSummary", statusCountSummary);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in constructConfigMessageObject ", e);
        } finally {
            // A failure while closing is only logged; the details already collected are still
            // returned.
            try {
                if (connection != null) {
                    connection.close();
                }
                if (dataSet != null) {
                    dataSet.close();
                }
            } catch (Exception e2) {
                logger.log(Level.SEVERE, "Exception while closing connection in constructConfigMessageObject ", e2);
            }
        }
        return collectionDetails;
    }
    
}
