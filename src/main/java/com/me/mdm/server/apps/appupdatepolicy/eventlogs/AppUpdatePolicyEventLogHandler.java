/*
 * Writes audit event-log entries for app update policies: creation, modification and deletion of a
 * policy, and its association to or removal from groups or devices. The static methods each log
 * one entry straight from an AppUpdatePolicyModel. The queue entry point addEventLogEntry decodes
 * a JSON payload and, for groups, logs through ProfileAssociateHandler. For devices it builds a
 * ProfileAssociationtoDeviceModel and passes it to the association or disassociation writer. Those
 * writers look up profile names in one Profile query and log one entry per profile id, all with
 * the same event time.
 */
package com.me.mdm.server.apps.appupdatepolicy.eventlogs;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.config.ProfileAssociateHandler;
import com.adventnet.sym.server.mdm.util.JSONUtil;
import com.adventnet.sym.server.mdm.util.MDMEventLogHandler;
import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.mdm.server.audit.AuditLogHandlerInterface;
import com.me.mdm.server.device.api.model.apps.AppUpdatePolicyModel;
import com.me.mdm.server.profiles.api.model.ProfileAssociationtoDeviceModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves as an AuditLogHandlerInterface, so queued audit data reaches it through addEventLogEntry.
 */
public class AppUpdatePolicyEventLogHandler implements AuditLogHandlerInterface {
    public static final Logger logger = Logger.getLogger("MDMAppUpdateMgmtLogger");
    /**
     * Logs a single entry whose only message argument is the policy name, for the user and
     * customer on the model; the two methods below work the same way with their own event codes
     * and message keys.
     */
    public static void addPolicyCreationLog(AppUpdatePolicyModel policyModel){
        MDMEventLogHandler.getInstance().MDMEventLogEntry(72525, null, policyModel.getUserName(), "mdm.app.update.policy_creation",
                policyModel.getPolicyName(), policyModel.getCustomerId());
    }

    public static void addPolicyModificationLog(AppUpdatePolicyModel policyModel){
        MDMEventLogHandler.getInstance().MDMEventLogEntry(72526, null, policyModel.getUserName(), "mdm.app.update.policy_modification",
                policyModel.getPolicyName(), policyModel.getCustomerId());
    }

    public static void addPolicyDeletionLog(AppUpdatePolicyModel policyModel){
        MDMEventLogHandler.getInstance().MDMEventLogEntry(72520, null, policyModel.getUserName(), "mdm.app.update.policy_deletion",
                policyModel.getPolicyName(), policyModel.getCustomerId());
    }

    /**
     * Stamps the entry with the current time; the queue path calls the private overload with the
     * payload's own timestamp instead.
     */
    public void addPolicyAllDeviceAssociationLog(ProfileAssociationtoDeviceModel model){
        addPolicyAllDeviceAssociationLog(model, System.currentTimeMillis());
    }

    /**
     * Any failure, including the database read, is caught and logged here, so a caller never sees
     * an exception and some entries may be missing.
     */
    private void addPolicyAllDeviceAssociationLog(ProfileAssociationtoDeviceModel model, long eventTime){
        try{
            List<Long> profileIds = model.getProfileIds();
            Map<Long,String> profileIdToName = new HashMap<>();

            // Reads every requested profile's id and name in a single IN query rather than one
            // query per profile.
            SelectQuery sQuery = new SelectQueryImpl(Table.getTable("Profile"));
            sQuery.setCriteria(new Criteria(new Column("Profile", "PROFILE_ID"), profileIds.toArray(), QueryConstants.IN));
            sQuery.addSelectColumn(new Column("Profile", "PROFILE_ID"));
            sQuery.addSelectColumn(new Column("Profile", "PROFILE_NAME"));

            DataObject profileDO = DataAccess.get(sQuery);
            if(!profileDO.isEmpty()) {
                Iterator<Row> rows = profileDO.getRows("Profile");
                while (rows.hasNext()) {
                    Row row = rows.next();
                    Long profileId = (Long) row.get("PROFILE_ID");
                    String profileName = (String) row.get("PROFILE_NAME");
                    profileIdToName.put(profileId, profileName);
                }
            }
            // Normalises each id through its string form, so the map lookup works whether the list
            // holds Long values or the String keys set by addEventLogEntry; for example the key
            // "105" becomes 105L. An id with no Profile row gives a null name in the entry's
            // argument list.
            for(int ind = 0 ; ind < profileIds.size() ; ind++) {
                MDMEventLogHandler.getInstance().addEvent(72523, model.getUserName(), "mdm.app.update.policy_association_all_device", Collections.singletonList(profileIdToName.get(Long.parseLong(String.valueOf(profileIds.get(ind))))), model.getCustomerId(), eventTime);
            }
        }catch(Exception ex){
            logger.log(Level.SEVERE,"Exception in addPolicyAllDeviceAssociationLog",ex);
        }
    }

    public void addPolicyAllDeviceDisAssociationLog(ProfileAssociationtoDeviceModel model){
        addPolicyAllDeviceDisAssociationLog(model, System.currentTimeMillis());
    }

    /**
     * Mirrors the association writer step for step, but writes disassociation entries with their
     * own event code and message key.
     */
    private void addPolicyAllDeviceDisAssociationLog(ProfileAssociationtoDeviceModel model, long eventTime){
        try{
            List<Long> profileIds = model.getProfileIds();
            Map<Long,String> profileIdToName = new HashMap<>();

            SelectQuery sQuery = new SelectQueryImpl(Table.getTable("Profile"));
            sQuery.setCriteria(new Criteria(new Column("Profile", "PROFILE_ID"), profileIds.toArray(), QueryConstants.IN));
            sQuery.addSelectColumn(new Column("Profile", "PROFILE_ID"));
            sQuery.addSelectColumn(new Column("Profile", "PROFILE_NAME"));

            DataObject profileDO = DataAccess.get(sQuery);
            if(!profileDO.isEmpty()) {
                Iterator<Row> rows = profileDO.getRows("Profile");
                while (rows.hasNext()) {
                    Row row = rows.next();
                    Long profileId = (Long) row.get("PROFILE_ID");
                    String profileName = (String) row.get("PROFILE_NAME");
                    profileIdToName.put(profileId, profileName);
                }
            }
            // Logs one entry per requested id in list order, so a duplicate id yields duplicate
            // entries.
            for(int ind = 0 ; ind < profileIds.size() ; ind++) {
                MDMEventLogHandler.getInstance().addEvent(72524, model.getUserName(), "mdm.app.update.policy_disassociation_all_device", Collections.singletonList(profileIdToName.get(Long.parseLong(String.valueOf(profileIds.get(ind))))), model.getCustomerId(), eventTime);
            }
        }catch(Exception ex){
            logger.log(Level.SEVERE,"Exception in addPolicyAllDeviceAssociationLog",ex);
        }
    }

    @Override
    public void addEventLogEntry(DCQueueData eventData) throws Exception {
        // The payload arrives as JSON text; get and getLong throw when ProfileToCollectionMap,
        // ResourceList, isGroup, Association, AssociatedUserName or CustomerID is missing, and
        // that exception propagates to the caller.
        JSONObject jsonObject = new JSONObject(((Object) eventData.queueData).toString());
        JSONObject profileToCollnMap = (JSONObject) jsonObject.get("ProfileToCollectionMap");
        List resourceIdOrGroupIds = JSONUtil.convertJSONArrayToList((JSONArray) jsonObject.get("ResourceList"));
        Boolean isGroup = (Boolean) jsonObject.get("isGroup");
        Boolean association = (Boolean) jsonObject.get("Association");
        String associatedUserName = (String) jsonObject.get("AssociatedUserName");
        Long customerId = jsonObject.getLong("CustomerID");
        // Only the timestamp is optional; without it the entries take the time of processing
        // rather than the time of the action.
        Long eventTime = jsonObject.optLong("EventTimeStamp",new Long(System.currentTimeMillis()).longValue());

        // The group branch logs through ProfileAssociateHandler with the association event code
        // and message key, and does not read the Association flag.
        if(isGroup){
            Iterator iterator = profileToCollnMap.keys();
            while (iterator.hasNext()) {
                Long profileId = Long.parseLong((String) iterator.next());
                Long collectnId = Long.parseLong(String.valueOf(profileToCollnMap.get(String.valueOf(profileId))));
                // Each profile key gets its own entry, and every entry names the same whole list
                // of groups from ResourceList.
                ProfileAssociateHandler.addProfileActionEventLogEntry(customerId, resourceIdOrGroupIds, profileId, "mdm.app.update.policy_association", 72521, associatedUserName, "Group",eventTime);
            }
        }else{
            ProfileAssociationtoDeviceModel profileAssociationtoDeviceModel = new ProfileAssociationtoDeviceModel();
            // The map's keys are strings such as "105", and they are stored as the model's profile
            // ids; the writers convert them back to longs before looking up names.
            List profileIds = new ArrayList<>(profileToCollnMap.keySet());
            profileAssociationtoDeviceModel.setProfileIds(profileIds);
            profileAssociationtoDeviceModel.setUserName(associatedUserName);
            profileAssociationtoDeviceModel.setCustomerId(customerId);
            // Chooses the writer from the Association flag, and both writers receive the payload's
            // event time.
            if(association){
                addPolicyAllDeviceAssociationLog(profileAssociationtoDeviceModel, eventTime);
            }else{
                addPolicyAllDeviceDisAssociationLog(profileAssociationtoDeviceModel, eventTime);
            }
        }

    }
}
