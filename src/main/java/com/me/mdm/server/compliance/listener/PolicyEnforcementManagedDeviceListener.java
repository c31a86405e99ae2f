/*
 * Keeps a device's compliance associations in step with its lifecycle events. When a device is
 * deleted or unmanaged, every ComplianceToResource row for its resource ID is removed. When a
 * device becomes managed with platform type 2 and agent type 9, the customer's profile with scope
 * 3 and type 14 is looked up together with its collection. A JSON request is then handed to
 * ComplianceDistributionHandler to associate that profile with the device. The methods share no
 * state beyond the static logger, and each one logs its failures instead of throwing them.
 */
package com.me.mdm.server.compliance.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.core.DeviceEvent;
import com.adventnet.sym.server.mdm.core.ManagedDeviceHandler;
import com.adventnet.sym.server.mdm.core.ManagedDeviceListener;
import com.adventnet.sym.server.mdm.util.JSONUtil;
import com.adventnet.sym.server.mdm.util.MDMUtil;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.mdm.server.compliance.ComplianceDistributionHandler;

import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Each override catches its own exceptions, so a database or lookup failure ends that one event
 * with a SEVERE log entry and is never passed back to whoever raised the event.
 */
public class PolicyEnforcementManagedDeviceListener extends ManagedDeviceListener {

    private static Logger logger = Logger.getLogger("MDMDeviceComplianceLogger");

    @Override
    public void deviceDeleted(DeviceEvent userEvent) {
        try {
            Long resourceId = (userEvent.resourceID);
            // The criteria match all of the device's compliance rows, not just one, so every
            // status for it is cleared; if none exist, the delete removes nothing.
            Criteria resourceCriteria = new Criteria(new Column("ComplianceToResource", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL);
            DeleteQuery deleteQuery = new DeleteQueryImpl("ComplianceToResource");
            deleteQuery.setCriteria(resourceCriteria);
            MDMUtil.getPersistence().delete(deleteQuery);
            logger.log(Level.INFO,"Deleted compliance status for device {0}", resourceId);
        } catch (DataAccessException e) {
            logger.log(Level.SEVERE, " -- deviceUnmanaged()  >   Error   ", e);
        }
    }

    @Override
    public void deviceUnmanaged(DeviceEvent userEvent) {
        // The steps are the same as in deviceDeleted, so an unmanaged device loses the same
        // ComplianceToResource rows that a deleted one does.
        try {
            Long resourceId = (userEvent.resourceID);
            Criteria resourceCriteria = new Criteria(new Column("ComplianceToResource", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL);
            DeleteQuery deleteQuery = new DeleteQueryImpl("ComplianceToResource");
            deleteQuery.setCriteria(resourceCriteria);
            MDMUtil.getPersistence().delete(deleteQuery);
            logger.log(Level.INFO,"Deleted compliance status for device {0}", resourceId);
        } catch (DataAccessException e) {
            logger.log(Level.SEVERE, " -- deviceUnmanaged()  >   Error   ", e);
        }
    }

    @Override
    public void deviceManaged(DeviceEvent deviceEvent) {
        try {

            // The single resource ID is wrapped in a one-element list so the request carries a
            // resource list even when only one device is involved.
            List resourceList = Arrays.asList(deviceEvent.resourceID);
            int platform = deviceEvent.platformType;
            // Falls back to -1 when the event JSON has no MANAGED_USER_ID.
            Long userId = JSONUtil.optLongForUVH(deviceEvent.resourceJSON, "MANAGED_USER_ID", -1l);
            Long customerId = deviceEvent.customerID;

            int agentType = ManagedDeviceHandler.getInstance().getAgentType(deviceEvent.resourceID);
            // Only devices where both the platform type and the agent type match get enforcement;
            // any other device leaves the try block having done nothing.
            if (platform == 2 && (agentType == 9)) {
                logger.log(Level.INFO, "Going to add policy enforcement for {0}", deviceEvent.resourceID);
                Long complianceId = -1l;
                Long collectionId = -1l;
                // Look up the customer's compliance profile and its collection
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Profile"));
                // The inner joins drop profiles that have no customer relation or no collection,
                // so a match always yields both a profile ID and a collection ID.
                selectQuery.addJoin(new Join("Profile", "ProfileToCustomerRel", new String[]{"PROFILE_ID"}, new String[]{"PROFILE_ID"}, Join.INNER_JOIN));
                selectQuery.addJoin(new Join("ProfileToCustomerRel", "ProfileToCollection", new String[]{"PROFILE_ID"}, new String[]{"PROFILE_ID"}, Join.INNER_JOIN));
                Criteria custCriteria = new Criteria(new Column("ProfileToCustomerRel", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
                Criteria scopeCriteria = new Criteria(new Column("Profile", "SCOPE"), Integer.valueOf(3), QueryConstants.EQUAL);
                Criteria complianceCriteria = new Criteria(new Column("Profile", "PROFILE_TYPE"), Integer.valueOf(14), QueryConstants.EQUAL);
                selectQuery.addSelectColumn(new Column("ProfileToCollection", "PROFILE_ID"));
                selectQuery.addSelectColumn(new Column("ProfileToCollection", "COLLECTION_ID"));
                selectQuery.addSelectColumn(new Column("Profile", "*"));
                // All three conditions must hold together: the event's customer, scope 3 and
                // profile type 14.
                selectQuery.setCriteria(custCriteria.and(scopeCriteria).and(complianceCriteria));
                DataObject dataObject = MDMUtil.getPersistence().get(selectQuery);
                JSONObject complianceJSON = new JSONObject();
                // With no matching profile, nothing is sent and no log line is written.
                if (!dataObject.isEmpty()) {
                    // If more than one profile matches, only the first ProfileToCollection row is
                    // used.
                    Row row = dataObject.getFirstRow("ProfileToCollection");
                    complianceId = (Long) row.get("PROFILE_ID");
                    collectionId = (Long) row.get("COLLECTION_ID");
                    complianceJSON.put("resource_list", resourceList);
                    complianceJSON.put("compliance_id", complianceId);
                    complianceJSON.put("collection_id", collectionId);
                    complianceJSON.put("customer_id", customerId);
                    Row profileRow = dataObject.getFirstRow("Profile");
                    // The user recorded in the request is the profile's last modifier, which
                    // replaces the managed user read from the event.
                    userId = (Long) profileRow.get("LAST_MODIFIED_BY");
                    String userName = DMUserHandler.getUserNameFromUserID(userId);
                    complianceJSON.put("user_id", userId);
                    complianceJSON.put("user_name", userName);
                    complianceJSON.put("compliance_id", complianceId);
                    complianceJSON.put("collection_id", collectionId);
                    complianceJSON.put("profile_id", complianceId);
                    // The request carries the device list, the compliance ID, which is also sent
                    // as profile_id, the collection ID, the customer ID, and the user's ID and
                    // name.
                    ComplianceDistributionHandler.getInstance().associateComplianceToDevices(complianceJSON);
                    logger.log(Level.INFO, "Success - Association start of policy enforcement for {0}", deviceEvent.resourceID);
                }
            }
        } catch (Exception e) {
            // The broad catch also covers cast and JSON errors raised while building the request,
            // so any such failure ends the event here.
            logger.log(Level.SEVERE, "Cannot add policy enforcement rule {0}", e);
        }
    }

}
