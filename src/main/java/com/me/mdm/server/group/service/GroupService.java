/*
 * Collects resource IDs for a temporary group and passes them to the group handler. When
 * select-all is set and a group type is given, either the device query or the user query runs. The
 * RESOURCE_ID of each Resource row it returns is added to the IDs already held in the model. The
 * full member list is then written with a second argument of 0. Both query methods select only the
 * Resource ID column.
 */
package com.me.mdm.server.group.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.group.MDMGroupHandler;
import com.adventnet.sym.server.mdm.util.MDMDBUtil;
import com.adventnet.sym.server.mdm.util.MDMUtil;
import com.me.mdm.server.device.api.util.DeviceServiceUtil;
import com.me.mdm.server.group.model.GroupSearchModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class GroupService {

    private static Logger logger = Logger.getLogger("MDMLogger");
    /**
     * The model's member list is changed in place, so callers see the added IDs afterwards. The
     * result is always a success map, and any failure surfaces as a thrown exception.
     */
    public Map<String,Boolean> addMeberToTempGroup(GroupSearchModel groupSearchModel) throws Exception {

        if(groupSearchModel.getSelectAll() && groupSearchModel.getGroupType()!=null) {
            DataObject getResourceID = null;
            // 6: device group, 7: user group
            switch (groupSearchModel.getGroupType()){
                case 6:
                    getResourceID = getDeviceMemberIdsWithFilter(groupSearchModel);
                    break;
                case 7:
                    getResourceID = getUserMemberIdsWithFilter(groupSearchModel);
                    break;
            }

            // The result is null when the group type is neither 6 nor 7, and empty when nothing
            // matches. In both cases only the IDs the caller supplied are written.
            if(getResourceID!=null && !getResourceID.isEmpty()) {
                Iterator<Row> memberIdIterator = getResourceID.getRows("Resource");
                groupSearchModel.getMemberIDs().addAll((ArrayList) MDMDBUtil.getColumnValuesAsList(memberIdIterator,"RESOURCE_ID"));
            }
        }

        // The list is copied into a Long array sized to the list.
        MDMGroupHandler.getInstance().addorUpdateTempGroupMemberIds(groupSearchModel.getMemberIDs().toArray(new Long[groupSearchModel.getMemberIDs().size()]),0);
        return Collections.singletonMap("success",true);
    }


    /**
     * Starts from the device tree base query restricted to the user and customer. It then requires
     * MANAGED_STATUS 2 and a RESOURCE_TYPE of 120 or 121.
     */
    public DataObject getDeviceMemberIdsWithFilter(GroupSearchModel groupSearchModel) throws Exception{
        logger.log(Level.INFO,"generating the select query with filter to get device resourceID  platfrom type :{0}, isUnassigned :{1}, DeviceTypes :{2}",
                new Object[]{groupSearchModel.getPlatformTypes(),groupSearchModel.getUnAssigned(),groupSearchModel.getDeviceTypes()});
        SelectQuery getMembersIdQuery = new DeviceServiceUtil().getDevicesTreeBaseQuery();
        new DeviceServiceUtil().addCustomerFilter(getMembersIdQuery,groupSearchModel.getUserId(),groupSearchModel.getCustomerId());

        Criteria memberFilterCriteria = new Criteria(new Column("ManagedDevice", "MANAGED_STATUS"), Integer.valueOf(2), QueryConstants.EQUAL);
        memberFilterCriteria = MDMDBUtil.andCriteria(memberFilterCriteria, new Criteria(Column.getColumn("Resource", "RESOURCE_TYPE"), new int[] {121, 120}, QueryConstants.IN));

        // An empty device-type or platform list applies no restriction, so it matches all values
        // rather than none.
        if(!groupSearchModel.getDeviceTypes().isEmpty()){
            memberFilterCriteria = MDMDBUtil.andCriteria(memberFilterCriteria, new Criteria(new Column("MdModelInfo", "MODEL_TYPE"), groupSearchModel.getDeviceTypes().toArray(),QueryConstants.IN));
        }
        if(!groupSearchModel.getPlatformTypes().isEmpty()){
            memberFilterCriteria = MDMDBUtil.andCriteria(memberFilterCriteria, new Criteria(new Column("ManagedDevice", "PLATFORM_TYPE"), groupSearchModel.getPlatformTypes().toArray(),QueryConstants.IN));
        }
        if(groupSearchModel.getUnAssigned()){
            Long invalidGroupResourceId = Long.valueOf(-1);
            // With the unassigned flag set, the group-assignment criteria built for group ID -1
            // are added to the filter.
            memberFilterCriteria = MDMDBUtil.andCriteria(memberFilterCriteria, new DeviceServiceUtil().getDeviceGroupAssignedFilterCriteria(invalidGroupResourceId));
        }

        // The filters are ANDed onto the base query's existing criteria, so the customer scoping
        // set earlier is kept.
        getMembersIdQuery.setCriteria(MDMDBUtil.andCriteria(getMembersIdQuery.getCriteria(), memberFilterCriteria));
        getMembersIdQuery.addSelectColumn(new Column("Resource","RESOURCE_ID"));
        return MDMUtil.getPersistence().get(getMembersIdQuery);
    }


    /**
     * The left join keeps Resource rows that have no ManagedUser row. For those rows STATUS reads
     * as null, and the null check lets them through.
     */
    public DataObject getUserMemberIdsWithFilter(GroupSearchModel groupSearchModel) throws Exception{
        logger.log(Level.INFO,"generating the select query with filter to get user resourceID userType :{0} ",new Object[]{groupSearchModel.getUserType()});
        SelectQuery getMemberIdsQuery = new SelectQueryImpl(new Table("Resource"));
        getMemberIdsQuery.addJoin(new Join("Resource", "ManagedUser", new String[] { "RESOURCE_ID" }, new String[] { "MANAGED_USER_ID" }, Join.LEFT_JOIN));

        // Because the or sits inside the last argument, the condition reads as customer AND type 2
        // AND (STATUS null OR STATUS not 11).
        getMemberIdsQuery.setCriteria(new Criteria(new Column("Resource","CUSTOMER_ID"), groupSearchModel.getCustomerId(), QueryConstants.EQUAL).and(new Criteria(new Column("Resource", "RESOURCE_TYPE"), Integer.valueOf(2), QueryConstants.EQUAL)).and(new Criteria(new Column("ManagedUser", "STATUS"), null, QueryConstants.EQUAL).or(new Criteria(new Column("ManagedUser", "STATUS"), Integer.valueOf(11), QueryConstants.NOT_EQUAL))));
        // The domain filter applies only when exactly one user type is given. For example, {901}
        // adds DOMAIN_NETBIOS_NAME equal to "MDM", while {901, 902} or an empty set leaves the
        // domain unrestricted.
        if(groupSearchModel.getUserType().size() == 1)
        {
            // 901: local users, 902: directory users
            if (groupSearchModel.getUserType().contains(901)) {
                getMemberIdsQuery.setCriteria(getMemberIdsQuery.getCriteria().and(new Criteria(new Column("Resource", "DOMAIN_NETBIOS_NAME"), (Object)"MDM", QueryConstants.EQUAL)));
            }
            if (groupSearchModel.getUserType().contains(902)) {
                getMemberIdsQuery.setCriteria(getMemberIdsQuery.getCriteria().and(new Criteria(new Column("Resource", "DOMAIN_NETBIOS_NAME"), (Object)"MDM", QueryConstants.NOT_EQUAL)));
            }
        }

        // Only RESOURCE_ID is selected, which is the column read back from the Resource rows in
        // addMeberToTempGroup.
        getMemberIdsQuery.addSelectColumn(new Column("Resource","RESOURCE_ID"));

        return MDMUtil.getPersistence().get(getMemberIdsQuery);
    }
}
