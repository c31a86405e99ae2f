package com.me.mdm.onpremise.server.authentication;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The mobile device side of a user's scope: the device groups a login may manage
 * (UserCustomGroupMapping) and the managed devices in them (UserDeviceMapping), which the
 * role-based device access reads (com.me.mdm.server.role.RBDAUtil).
 */
public class MDMPUserHandler {

    private static final Logger LOGGER = Logger.getLogger("UserManagementLogger");

    /**
     * Adds the login's mappings to the device groups and to the managed devices in them, in one
     * write. Group mappings are cleared by the caller that replaces a scope; the login's device
     * mappings are rebuilt here from the groups, so a null or empty list leaves it none. Failures
     * are logged and not rethrown.
     */
    public static void setCustomGroupForUser(Long loginId, String[] deviceGroupList) {
        try {
            SyMUtil.getPersistence().delete(new Criteria(Column.getColumn("UserDeviceMapping", "LOGIN_ID"), loginId, QueryConstants.EQUAL));
            if (deviceGroupList == null || deviceGroupList.length == 0) {
                return;
            }
            Long[] groupIds = new Long[deviceGroupList.length];
            DataObject dataObject = new WritableDataObject();
            for (int i = 0; i < deviceGroupList.length; i++) {
                groupIds[i] = Long.valueOf(deviceGroupList[i]);
                Row groupMapping = new Row("UserCustomGroupMapping");
                groupMapping.set("LOGIN_ID", loginId);
                groupMapping.set("GROUP_RESOURCE_ID", groupIds[i]);
                dataObject.addRow(groupMapping);
            }
            SelectQuery query = new SelectQueryImpl(Table.getTable("CustomGroupMemberRel"));
            query.addJoin(new Join("CustomGroupMemberRel", "ManagedDevice", new String[]{"MEMBER_RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"));
            query.addSelectColumn(Column.getColumn("CustomGroupMemberRel", "MEMBER_RESOURCE_ID"));
            query.setCriteria(new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), groupIds, QueryConstants.IN));
            DataObject membersDO = SyMUtil.getPersistence().get(query);
            Iterator members = membersDO.getRows("CustomGroupMemberRel");
            while (members.hasNext()) {
                Row member = (Row) members.next();
                Row resourceMapping = new Row("UserDeviceMapping");
                resourceMapping.set("LOGIN_ID", loginId);
                resourceMapping.set("RESOURCE_ID", member.get("MEMBER_RESOURCE_ID"));
                // A device in several of the groups is mapped once.
                if (dataObject.getRow("UserDeviceMapping", resourceMapping) == null) {
                    dataObject.addRow(resourceMapping);
                }
            }
            SyMUtil.getPersistence().add(dataObject);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in setCustomGroupForUser for device groups", e);
        }
    }
}
