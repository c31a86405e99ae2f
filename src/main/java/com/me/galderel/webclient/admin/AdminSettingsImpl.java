/*
 * Reads and saves several server settings: software community auto-assign, task sharing, the
 * notification server port and push notification users for the DBBackup module. Each save method
 * compares or applies the incoming value through a utility singleton and, where a change took
 * effect, reports an event through the supplied ServerSettingsApiUtil. The getter returns the
 * current values under the same map keys that the save methods read, so a map returned by
 * getAdditionalDetailsForServerSettings can be edited and passed back. Push notification users are
 * read, replaced or cleared per module name, and the DBBackup email rows are deleted when alerts
 * are turned off.
 */
package com.me.galderel.webclient.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.sym.server.alerts.DCPushNotificationUtil;
import com.adventnet.sym.server.inventory.InvSWUtils;
import com.adventnet.sym.webclient.common.SYMClientUtil;
import com.me.galderel.server.nsserver.NSUtil;
import com.me.dcop.maintenance.core.MaintenanceUtil;
import com.me.devicemanagement.onpremise.server.admin.AdminSettingsAPI;
import com.me.devicemanagement.onpremise.server.util.SyMUtil;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.framework.uac.api.v1.model.User;
import com.me.ems.onpremise.server.core.ServerSettingsApiUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

/**
 * Implementation for getting additional information for Server Settings page
 */
public class AdminSettingsImpl implements AdminSettingsAPI {
    
    protected static Logger logger = Logger.getLogger("ServerSettingsLogger");
    
    /**
     * Get Additional Details For Server Settings - auto assign setting for
     * software community, NS port number and task sharing setting
     * 
     * @return additionalInfo - Key-value pair for Additional Values
     */
    @Override
    public Map<String, Object> getAdditionalDetailsForServerSettings() {
        // The keys put here match the keys the save methods read back from their dataMap.
        Map<String, Object> additionalInfo = new HashMap<>();
        boolean autoAssignEnabled = InvSWUtils.getInstance().isAutoAssignEnabled();
        additionalInfo.put("invCswAutoAssignSettings", autoAssignEnabled);
        additionalInfo.put("nsPortNumber", NSUtil.getInstance().getNSPort());
        additionalInfo.put("enableTaskSharing", SYMClientUtil.getTaskSharingSetting());
        return additionalInfo;
    }
    
    /**
     * 
     * @param dataMap - Key-value pair for Software Community
     * @param apiUtil - For Sending Update Event
     * @throws Exception - When error occurs
     */
    @Override
    public void saveCommunitySettingsDetails(Map<String, Object> dataMap, ServerSettingsApiUtil apiUtil) throws Exception{
         boolean isAutoAssignEnabled = InvSWUtils.getInstance().isAutoAssignEnabled();
         // The map must hold a non-null Boolean under this key, because unboxing a missing value
         // throws NullPointerException. Nothing is written and no event is sent when the value is
         // unchanged.
         if (isAutoAssignEnabled != (Boolean) dataMap.get("invCswAutoAssignSettings")){
             InvSWUtils.getInstance().updateAutoAssignSettings((Boolean) dataMap.get("invCswAutoAssignSettings"), (Boolean) dataMap.get("deleteAutoAssigned") );
             
             if((Boolean) dataMap.get("invCswAutoAssignSettings")){
                 apiUtil.updateEvent("ems.admin.Enable_Community_Settings", null);
             }else{
                 apiUtil.updateEvent("ems.admin.Disable_Community_Settings", null);
             }
         }
    }
    
    /**
     * 
     * @param dataMap - Key-value pair for Task Sharing
     * @param apiUtil - For Sending Update Event
     * @throws Exception - When error occurs
     */
    @Override
    public void saveDataSharingDetails(Map<String, Object> dataMap, ServerSettingsApiUtil apiUtil) throws Exception{
         // The setter's return value decides whether an event is sent, so an unchanged setting
         // produces no event.
         boolean isTaskSharingUpdated = SYMClientUtil.setTaskSharingSetting((String.valueOf(dataMap.get("enableTaskSharing"))));
         // Boolean.parseBoolean treats anything other than a case-insensitive "true", including
         // the "null" produced for a missing key, as false.
         boolean newValue = Boolean.parseBoolean(String.valueOf(dataMap.get("enableTaskSharing")));
         if (isTaskSharingUpdated){
            if(newValue){
                apiUtil.updateEvent("ems.admin.generalsettings.Enable_Shared_Settings", null);
            }else{
                apiUtil.updateEvent("ems.admin.generalsettings.Disable_Shared_Settings", null);
            }
        }
    }

    /**
     * Save notification server port Details to update event
     *
     * @param dataMap - Key-value pair for Port Settings
     * @param apiUtil - For Sending Update Event
     * @throws Exception - When error occurs
     */
    @Override
    public void saveNotificationServerPortDetails(Map<String, Object> dataMap, ServerSettingsApiUtil apiUtil) throws Exception{
        // A non-numeric value throws NumberFormatException, and a missing key throws
        // NullPointerException.
        int nsPort = Integer.parseInt(dataMap.get("nsPortNumber").toString());
        String message = NSUtil.getInstance().saveNSPortSettings(nsPort);
        // Success is detected only by the word "Successfully" in the returned message. Any other
        // non-null message becomes a 400 error carrying that message. A null message sends no
        // event and throws nothing.
        if(message != null && message.contains("Successfully")){
            apiUtil.updateEvent("ems.admin.generalsettings.Port_Settings", Integer.toString(nsPort));
        }else if (message != null) {
            logger.log(Level.WARNING, "Exception while saving the NS port Number");
            throw new APIException(Response.Status.BAD_REQUEST, "SS001", message);
        }
    }

    /**
     * Open NS port in Firewall
     */
    @Override
    public Response openNSPortInFirewall() throws APIException {
        if(NSUtil.getInstance().addNSPortInFirewallException()){
            return Response.status(Response.Status.CREATED).build();
        }
        throw new APIException("SS001", "ems.admin.server.settings.nsPortFirewall");
    }

    @Override
    public Map<String, Object> getPushNotifyUsers(){
        Map pushNotificationDetails = new ConcurrentHashMap();
        // The stored value is a comma-separated string of users. An empty string still splits into
        // a one-element array holding "".
        pushNotificationDetails.put("pushNotifyUsers",DCPushNotificationUtil.getInstance().getPushNotifyUsersByModuleName("DBBackup").split(","));
        return pushNotificationDetails;
    }

    @Override
    public Map<String, Object> savePushNotifyUsers(Map<String, Object> backupDetails,User user,JSONObject scheduleBackupDetails,Boolean enableEmailAlert) throws Exception{
        // Unboxing a null enableEmailAlert throws NullPointerException.
        if(enableEmailAlert) {
            String pushNotifyUsersList = MaintenanceUtil.arrayToString((ArrayList) backupDetails.get("pushNotifyUsers"));
            Boolean techCheckBoxStatus = Boolean.FALSE;
            if (backupDetails.get("techCheckBoxStatus")!= null) {
                techCheckBoxStatus = Boolean.parseBoolean(backupDetails.get("techCheckBoxStatus").toString());
            }
            // An explicit user list takes precedence. Only when it is empty does a checked tech
            // box register the calling user's ID alone. When both are empty and unchecked, nothing
            // is changed.
            if(!StringUtils.isEmpty(pushNotifyUsersList)){
                DCPushNotificationUtil.getInstance().updatePushNotifyUsersByModuleName(pushNotifyUsersList, "DBBackup");
            }else if(techCheckBoxStatus){
                pushNotifyUsersList = String.valueOf(user.getUserID());
                DCPushNotificationUtil.getInstance().updateTechPushNotifyUsers(pushNotifyUsersList, "DBBackup");
            }
        }else{
            // Turning alerts off removes every EMailAddr row whose MODULE is DBBackup before
            // clearing the module's push notify users.
            DeleteQuery deleteQuery = new DeleteQueryImpl("EMailAddr");
            Criteria moduleCriteria = new Criteria(Column.getColumn("EMailAddr", "MODULE"), "DBBackup", QueryConstants.EQUAL);
            deleteQuery.setCriteria(moduleCriteria);
            SyMUtil.getPersistence().delete(deleteQuery);
            DCPushNotificationUtil.getInstance().deletePushNotifyUsersByModuleName("DBBackup");
        }
        // The input map is returned as received; this method does not modify it.
        return backupDetails;
    }
    @Override
    public void removePushNotifyUser(Long userID, String moduleName){
        DCPushNotificationUtil.getInstance().removeTechPushNotifyUsersByModuleName(String.valueOf(userID), moduleName);
    }
}
