/*
 * Resolves both customer names, picks the old customer's managed devices (all of them, or only the
 * listed ids), and rewrites their Resource rows to the new customer. Only when the customer really
 * changes, it then takes the devices out of every group they belong to. After that it can add them
 * to a named device group and assign them to a named managed user of the new customer. Group
 * removal must run before the group addition: removeFromGroups finds memberships by device alone,
 * so running it later would also take the devices out of the group just joined. The moved count is
 * written back to the model.
 */
package com.me.mdm.server.device.api.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.core.ManagedDeviceHandler;
import com.adventnet.sym.server.mdm.group.MDMGroupHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.mdm.api.error.APIHTTPException;
import com.me.mdm.server.customgroup.MDMCustomGroupDetails;
import com.me.mdm.server.device.api.model.MspDeviceMigrationModel;
import com.me.mdm.server.enrollment.EnrollmentFacade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Moves managed devices between the customers of an MSP setup.
 */
public class MspDeviceMigrationService {

    private static final Logger LOGGER = Logger.getLogger("MDMLogger");

    /**
     * Both customers must exist (COM0008 otherwise). The devices move to the new customer
     * (Resource.CUSTOMER_ID) and leave the old customer's groups; with a group name they are added to that device group of the new
     * customer, which is created when missing; with a user name they become the devices of that
     * managed user of the new customer (ManagedUserToDevice), who is added (domain MDM) when missing.
     * The number moved is set on the model.
     */
    public void migrateDevice(MspDeviceMigrationModel model) throws Exception {
        Long oldCustomerId = CustomerInfoUtil.getInstance().getCustomerId(model.oldCustomerName);
        Long newCustomerId = CustomerInfoUtil.getInstance().getCustomerId(model.newCustomerName);
        // A value of -1 marks a name that getCustomerId did not resolve; when both fail, only the
        // old customer's name is reported.
        if (oldCustomerId == -1L || newCustomerId == -1L) {
            throw new APIHTTPException("COM0008", new Object[]{oldCustomerId == -1L ? model.oldCustomerName : model.newCustomerName});
        }
        Criteria criteria = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), oldCustomerId, QueryConstants.EQUAL);
        // With no device ids, or an empty list, every managed device of the old customer is moved.
        if (model.deviceIds != null && !model.deviceIds.isEmpty()) {
            criteria = criteria.and(new Criteria(Column.getColumn("ManagedDevice", "RESOURCE_ID"), model.deviceIds.toArray(), QueryConstants.IN));
        }
        List<Long> devices = new ArrayList<Long>();
        for (Map device : ManagedDeviceHandler.getInstance().getManagedDeviceList(criteria)) {
            devices.add((Long) device.get("RESOURCE_ID"));
        }
        // With no devices found, nothing is written and the model still gets a count of 0.
        if (!devices.isEmpty()) {
            // All rows are changed in one DataObject and written by the single update after the
            // loop.
            DataObject resourceDO = DataAccess.get("Resource", new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), devices.toArray(), QueryConstants.IN));
            Iterator rows = resourceDO.getRows("Resource");
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                row.set("CUSTOMER_ID", newCustomerId);
                row.set("DB_UPDATED_TIME", System.currentTimeMillis());
                resourceDO.updateRow(row);
            }
            DataAccess.update(resourceDO);
            // When both names resolve to the same customer the Resource rows are still rewritten,
            // but group memberships are kept.
            if (!oldCustomerId.equals(newCustomerId)) {
                removeFromGroups(devices, oldCustomerId, model.getUserId());
            }
            // A blank or all-space group name skips this step; the trimmed name is what is looked
            // up or created.
            if (model.newGroupname != null && !model.newGroupname.trim().isEmpty()) {
                MDMCustomGroupDetails group = new MDMCustomGroupDetails();
                group.groupName = model.newGroupname.trim();
                group.groupType = 6;
                group.customerId = newCustomerId;
                group.domainName = "MDM";
                group.userId = model.getUserId();
                Long groupId = MDMGroupHandler.getInstance().addOrUpdateMDMGroup(group);
                JSONObject members = new JSONObject();
                members.put("groupId", groupId);
                members.put("resourceId", devices.toArray(new Long[0]));
                MDMGroupHandler.getInstance().addMembertoGroup(members);
            }
            if (model.newUserName != null && !model.newUserName.trim().isEmpty()) {
                String userName = model.newUserName.trim();
                // The trailing false makes the name match case-insensitive, and the search covers
                // the new customer's users only.
                Long userId = EnrollmentFacade.findManagedUser(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), newCustomerId, QueryConstants.EQUAL)
                        .and(new Criteria(Column.getColumn("Resource", "NAME"), userName, QueryConstants.EQUAL, false)));
                if (userId == null) {
                    userId = EnrollmentFacade.addManagedUser(newCustomerId, userName, "MDM", null, null);
                }
                EnrollmentFacade.setDevicesUser(devices, userId);
            }
        }
        model.noOfDeviceMigrated = devices.size();
        LOGGER.log(Level.INFO, "Moved {0} devices from customer {1} to customer {2}", new Object[]{devices.size(), oldCustomerId, newCustomerId});
    }

    /** Takes the devices out of each group they are members of (CustomGroupMemberRel), as the old customer's user. */
    private static void removeFromGroups(List<Long> devices, Long oldCustomerId, Long userId) throws Exception {
        // Memberships are fetched by device id alone, so every group holding any moved device is
        // found.
        DataObject memberDO = DataAccess.get("CustomGroupMemberRel", new Criteria(Column.getColumn("CustomGroupMemberRel", "MEMBER_RESOURCE_ID"), devices.toArray(), QueryConstants.IN));
        Map<Long, List<Long>> membersOfGroup = new HashMap<Long, List<Long>>();
        Iterator rows = memberDO.getRows("CustomGroupMemberRel");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            // Rows are grouped by group so each group gets one removal call: devices 5 and 6 in
            // group 10 and device 6 in group 11 give {10: [5, 6], 11: [6]}, two calls.
            membersOfGroup.computeIfAbsent((Long) row.get("GROUP_RESOURCE_ID"), group -> new ArrayList<Long>()).add((Long) row.get("MEMBER_RESOURCE_ID"));
        }
        for (Map.Entry<Long, List<Long>> group : membersOfGroup.entrySet()) {
            JSONObject members = new JSONObject();
            members.put("groupId", group.getKey());
            members.put("resourceId", group.getValue().toArray(new Long[0]));
            members.put("customerId", oldCustomerId);
            members.put("userId", userId);
            MDMGroupHandler.getInstance().removeMemberfromGroup(members);
        }
    }
}
