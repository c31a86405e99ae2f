/*
 * getAllDeviceGroup finds the customer's non-editable group whose resource name is the identifier,
 * creating its Resource and CustomGroup rows when none exists. It then calls
 * addMissingManagedDevices before answering with the group's id. Because the membership step runs
 * on every call, each lookup adds the customer's devices that became managed since the last one.
 * Members are only added here; none is removed when a device stops being managed.
 */
package com.me.mdm.server.customgroup;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The customer's built-in device groups that stand for all its managed devices (e.g.
 * ALL_MANAGED_MOBILE_DEVICE_GROUP): a device group (type 6) that cannot be edited, named by the
 * identifier, made on first use and brought up to the customer's managed devices each time it is
 * asked for, so a policy associated to it reaches every managed device.
 */
public class AllManagedDeviceGroupHandler {

    private static final Logger LOGGER = Logger.getLogger("MDMLogger");
    private static final int DEVICE_GROUP_TYPE = 6;
    /**
     * Only devices whose MANAGED_STATUS has this value become members.
     */
    private static final int MANAGED = 2;

    /**
     * The id of the customer's group named by the identifier, with every managed device of the
     * customer as a member.
     */
    public Long getAllDeviceGroup(String groupIdentifier, Long customerId) throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(Table.getTable("Resource"));
        query.addJoin(new Join("Resource", "CustomGroup", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("Resource", "*"));
        // Requiring IS_EDITABLE false keeps an editable group that carries the same name from
        // being taken as the built-in one.
        query.setCriteria(new Criteria(Column.getColumn("Resource", "NAME"), groupIdentifier, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL))
                .and(new Criteria(Column.getColumn("CustomGroup", "IS_EDITABLE"), Boolean.FALSE, QueryConstants.EQUAL)));
        DataObject groupDO = DataAccess.get(query);
        Long groupId;
        if (groupDO.isEmpty()) {
            DataObject newGroup = DataAccess.constructDataObject();
            Row resource = new Row("Resource");
            resource.set("NAME", groupIdentifier);
            resource.set("RESOURCE_TYPE", 101);
            resource.set("CUSTOMER_ID", customerId);
            resource.set("DB_ADDED_TIME", System.currentTimeMillis());
            Row group = new Row("CustomGroup");
            // The CustomGroup row takes its RESOURCE_ID from the Resource row before either is
            // stored, and both go in one DataAccess.add, so the group's id is read from the object
            // that add returns.
            group.set("RESOURCE_ID", resource.get("RESOURCE_ID"));
            group.set("GROUP_TYPE", DEVICE_GROUP_TYPE);
            group.set("IS_EDITABLE", Boolean.FALSE);
            newGroup.addRow(resource);
            newGroup.addRow(group);
            newGroup = DataAccess.add(newGroup);
            groupId = (Long) newGroup.getFirstValue("Resource", "RESOURCE_ID");
            LOGGER.log(Level.INFO, "Group {0} of customer {1} made as {2}", new Object[]{groupIdentifier, customerId, groupId});
        } else {
            // If more than one group matches, the first row's id is used.
            groupId = (Long) groupDO.getFirstValue("Resource", "RESOURCE_ID");
        }
        addMissingManagedDevices(groupId, customerId);
        return groupId;
    }

    private void addMissingManagedDevices(Long groupId, Long customerId) throws DataAccessException {
        // Current members are loaded first so that only devices not yet in the group are inserted.
        Set<Long> members = new HashSet<>();
        Iterator<Row> memberRows = DataAccess.get("CustomGroupMemberRel", new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), groupId, QueryConstants.EQUAL))
                .getRows("CustomGroupMemberRel");
        while (memberRows.hasNext()) {
            members.add((Long) memberRows.next().get("MEMBER_RESOURCE_ID"));
        }
        SelectQuery query = new SelectQueryImpl(Table.getTable("ManagedDevice"));
        query.addJoin(new Join("ManagedDevice", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("ManagedDevice", "RESOURCE_ID"));
        query.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
        query.setCriteria(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("ManagedDevice", "MANAGED_STATUS"), MANAGED, QueryConstants.EQUAL)));
        DataObject memberDO = DataAccess.constructDataObject();
        Iterator<Row> devices = DataAccess.get(query).getRows("ManagedDevice");
        while (devices.hasNext()) {
            Long device = (Long) devices.next().get("RESOURCE_ID");
            // Set.add answers false for a device already present, so existing members and any
            // device repeated in the result are skipped; e.g. with members {7} and managed devices
            // 7 and 9, only 9 is inserted.
            if (members.add(device)) {
                Row member = new Row("CustomGroupMemberRel");
                member.set("GROUP_RESOURCE_ID", groupId);
                member.set("MEMBER_RESOURCE_ID", device);
                memberDO.addRow(member);
            }
        }
        // The add is skipped when nothing is missing, so a group already up to date costs no
        // write.
        if (!memberDO.isEmpty()) {
            DataAccess.add(memberDO);
        }
    }
}
