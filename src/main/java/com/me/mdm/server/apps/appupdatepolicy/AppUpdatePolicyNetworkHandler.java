/*
 * Works out which devices and groups a policy covers at network level, and sets the all-device
 * flag on a profile's auto-update configuration. Device association and dissociation both fill the
 * model with the customer's devices that have MANAGED_STATUS 2 and are not members of any of the
 * customer's type-6 groups. That list is built from getSelectQueryForAllDevices and
 * getAllDevicesCriteria plus a NOT IN subquery. Group association fills the model with the
 * customer's groups of types 6 and 7. Each lookup returns an empty list when no rows match.
 */
package com.me.mdm.server.apps.appupdatepolicy;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.mdm.server.profiles.api.model.ProfileAssociationToGroupModel;
import com.me.mdm.server.profiles.api.model.ProfileAssociationtoDeviceModel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AppUpdatePolicyNetworkHandler {

    /**
     * Replaces the model's device IDs with the list computed for the model's customer.
     */
    public static void associatePoliciesAtNetworkLevel(ProfileAssociationtoDeviceModel profileAssociationtoDeviceModel) throws DataAccessException {
        profileAssociationtoDeviceModel.setDeviceIds(getAllDeviceResourceIdsWhichAreNotPartOfCG(profileAssociationtoDeviceModel.getCustomerId()));
    }

    /**
     * Uses the same device list as association, so dissociation covers the same set of devices.
     */
    public static void dissociatePoliciesAtNetworkLevel(ProfileAssociationtoDeviceModel profileAssociationtoDeviceModel) throws DataAccessException {
        profileAssociationtoDeviceModel.setDeviceIds(getAllDeviceResourceIdsWhichAreNotPartOfCG(profileAssociationtoDeviceModel.getCustomerId()));
    }

    public static void setGroupIdsForNetworkAssociation(ProfileAssociationToGroupModel profileAssociationToGroupModel) throws DataAccessException {
        profileAssociationToGroupModel.setGroupIds(getCGResourceIds(profileAssociationToGroupModel.getCustomerId()));
    }

    /**
     * Returns the resource IDs of the customer's groups of type 6 or 7, read from the Resource
     * rows of the inner join with CustomGroup.
     */
    public static List<Long> getCGResourceIds(Long customerId) throws DataAccessException {
        List<Long> groupIds= new ArrayList<Long>();
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Resource"));
        selectQuery.addJoin(new Join("Resource","CustomGroup",new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"},Join.INNER_JOIN));
        selectQuery.setCriteria(new Criteria(Column.getColumn("Resource","CUSTOMER_ID"),customerId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("CustomGroup","GROUP_TYPE"), new int[]{6, 7}, QueryConstants.IN)));
        selectQuery.addSelectColumn(new Column("Resource", "RESOURCE_ID"));
        DataObject groupDO=DataAccess.get(selectQuery);
        if(!groupDO.isEmpty()){
            Iterator<Row> iterator=groupDO.getRows("Resource");
            groupIds=DBUtil.getColumnValuesAsList(iterator, "RESOURCE_ID");
        }
        return groupIds;
    }

    /**
     * Returns every device of the customer with MANAGED_STATUS 2, without the group-membership
     * exclusion.
     */
    public static List<Long> getAllDeviceResourceId(Long customerId) throws DataAccessException {
        List<Long> resourceId= new ArrayList<Long>();
        SelectQuery selectQuery = getSelectQueryForAllDevices();
        selectQuery.setCriteria(getAllDevicesCriteria( customerId));
        DataObject resourceDO=DataAccess.get(selectQuery);
        if(!resourceDO.isEmpty()){
            Iterator<Row> iterator=resourceDO.getRows("ManagedDevice");
            resourceId=DBUtil.getColumnValuesAsList(iterator, "RESOURCE_ID");
        }
        return resourceId;
    }

    /**
     * Returns the customer's devices with MANAGED_STATUS 2 that are not members of any of the
     * customer's type-6 groups.
     */
    public static List<Long> getAllDeviceResourceIdsWhichAreNotPartOfCG(Long customerId) throws DataAccessException {
        List<Long> resourceList = new ArrayList<Long>();
        //Member resource ids of the customer's groups of type 6
        SelectQuery derivedSelect = new SelectQueryImpl(Table.getTable("Resource"));
        derivedSelect.addJoin(new Join("Resource","CustomGroup",new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"},Join.INNER_JOIN));
        derivedSelect.addJoin(new Join("CustomGroup","CustomGroupMemberRel",new String[]{"RESOURCE_ID"},new String[]{"GROUP_RESOURCE_ID"},Join.INNER_JOIN));
        derivedSelect.setCriteria(new Criteria(Column.getColumn("Resource","CUSTOMER_ID"), customerId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("CustomGroup","GROUP_TYPE"), new Integer[]{6}, QueryConstants.IN)));
        derivedSelect.addSelectColumn(new Column("CustomGroupMemberRel", "MEMBER_RESOURCE_ID"));

        // Wrapping the member subquery as a derived column makes it usable as the NOT IN operand,
        // so a device with no type-6 membership passes the filter.
        DerivedColumn derivedColumn = new DerivedColumn("RESOURCE_IDS", derivedSelect);

        SelectQuery selectQuery = getSelectQueryForAllDevices();
        selectQuery.setCriteria(getAllDevicesCriteria(customerId)
                .and(new Criteria(new Column("ManagedDevice", "RESOURCE_ID"), derivedColumn, QueryConstants.NOT_IN)));
        DataObject resourceDO=DataAccess.get(selectQuery);
        if(!resourceDO.isEmpty()){
            // IDs are read from ManagedDevice rows, which is why the base query also selects
            // ManagedDevice.RESOURCE_ID.
            Iterator<Row> iterator=resourceDO.getRows("ManagedDevice");
            resourceList=DBUtil.getColumnValuesAsList(iterator, "RESOURCE_ID");
        }
        return resourceList;
    }

    /**
     * The Resource join is needed for the CUSTOMER_ID filter, and both RESOURCE_ID columns are
     * selected so that rows of either table can be read from the result.
     */
    private static SelectQuery getSelectQueryForAllDevices(){
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ManagedDevice"));
        selectQuery.addJoin(new Join("ManagedDevice", "Resource", new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        selectQuery.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ManagedDevice", "RESOURCE_ID"));
        return selectQuery;
    }

    private static Criteria getAllDevicesCriteria(Long customerID){
        // Only devices whose MANAGED_STATUS is 2 are counted.
        Criteria managedCriteria = new Criteria(Column.getColumn("ManagedDevice", "MANAGED_STATUS"), 2, QueryConstants.EQUAL);
        Criteria customerCriteria = new Criteria(Column.getColumn("Resource","CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
        return managedCriteria.and(customerCriteria);
    }

    /**
     * Sets IS_ALL_DEVICE_POLICY to the given status on the auto-update configuration rows tied to
     * the profile's recent published collection.
     */
    public static void updateAsAllDevicePolicy(Long profileID, boolean status) throws DataAccessException {
        UpdateQuery updateQuery = new UpdateQueryImpl("AutoAppUpdateConfigToCollection");
        updateQuery.addJoin(new Join("AutoAppUpdateConfigToCollection","RecentPubProfileToColln",new String[]{"COLLECTION_ID"},new String[]{"COLLECTION_ID"},Join.INNER_JOIN));
        updateQuery.setUpdateColumn("IS_ALL_DEVICE_POLICY",status);
        updateQuery.setCriteria(new Criteria(Column.getColumn("RecentPubProfileToColln","PROFILE_ID"),profileID, QueryConstants.EQUAL));
        DataAccess.update(updateQuery);
    }
}
