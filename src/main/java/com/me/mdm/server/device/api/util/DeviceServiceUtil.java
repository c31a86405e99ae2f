package com.me.mdm.server.device.api.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.sym.server.mdm.group.MDMGroupHandler;
import com.adventnet.sym.server.mdm.util.MDMDBUtil;
import com.me.mdm.server.role.RBDAUtil;

/**
 * Query pieces of the device list APIs.
 */
public class DeviceServiceUtil {

    /** Devices with their device and model info: Resource, ManagedDevice, MdDeviceInfo and MdModelInfo. */
    public SelectQuery getDevicesTreeBaseQuery() {
        SelectQuery query = new SelectQueryImpl(Table.getTable("Resource"));
        query.addJoin(new Join("Resource", "ManagedDevice", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("ManagedDevice", "MdDeviceInfo", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("MdDeviceInfo", "MdModelInfo", new String[]{"MODEL_ID"}, new String[]{"MODEL_ID"}, Join.LEFT_JOIN));
        return query;
    }

    /** Limits the query to the customer's devices that the logged-in user may see. */
    public void addCustomerFilter(SelectQuery query, Long userId, Long customerId) {
        RBDAUtil.getRBDAQuery(query);
        MDMDBUtil.addCustomerFilter(query, userId, customerId);
    }

    /**
     * Devices in no MDM group other than the one given; with -1, devices in no MDM group at all.
     */
    public Criteria getDeviceGroupAssignedFilterCriteria(Long groupId) {
        SelectQuery members = new SelectQueryImpl(Table.getTable("CustomGroupMemberRel"));
        members.addJoin(new Join("CustomGroupMemberRel", "CustomGroup", new String[]{"GROUP_RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        members.addSelectColumn(Column.getColumn("CustomGroupMemberRel", "MEMBER_RESOURCE_ID"));
        members.setCriteria(new Criteria(Column.getColumn("CustomGroup", "GROUP_TYPE"), MDMGroupHandler.getMDMGroupType().toArray(), QueryConstants.IN)
                .and(new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), groupId, QueryConstants.NOT_EQUAL)));
        return new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), new DerivedColumn("MEMBER_RESOURCE_ID", members), QueryConstants.NOT_IN);
    }
}
