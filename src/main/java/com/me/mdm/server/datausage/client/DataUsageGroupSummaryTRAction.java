/*
 * Builds the query for a per-group data-usage summary table and then narrows it from request
 * parameters. fetchAndCacheSelectQuery extends the parent's query in several steps. It limits
 * groups to those the login may see, links each group to its managed devices (direct members, or
 * devices of user members), follows those devices' current profile collections, and attaches each
 * device's total usage rows. It then groups the rows and adds a device count, a usage sum, and
 * counts of devices over or near their limit. setCriteria runs with the request and finds the
 * usage subquery by its "DataTrackingSummary" alias, so both methods depend on that alias staying
 * the same.
 */
package com.me.mdm.server.datausage.client;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.CaseExpression;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.sym.server.mdm.util.MDMStringUtils;
import com.adventnet.sym.webclient.mdm.MDMEmberTableRetrieverAction;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.mdm.server.datausage.DataUsageConstants;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class DataUsageGroupSummaryTRAction extends MDMEmberTableRetrieverAction {
    @Override
    protected SelectQuery fetchAndCacheSelectQuery(ViewContext viewContext) throws Exception {
        SelectQuery selectQuery = super.fetchAndCacheSelectQuery(viewContext);

            // The login id drives the group-mapping check, and the user id drives the created-by
            // check below.
            Long loginID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
            Long userId = DMUserHandler.getUserID(loginID);
        //Managed group
            SelectQuery rbdaSubQuery = new SelectQueryImpl(Table.getTable("CustomGroup"));
            // Inner joins mean a group is kept in the subquery only if it has both an extension
            // row and a user mapping row. The criteria then keep groups mapped to this login or
            // created by this user.
            rbdaSubQuery.addJoin(new Join("CustomGroup", "CustomGroupExtn", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            rbdaSubQuery.addJoin(new Join("CustomGroup", "UserCustomGroupMapping", new String[]{"RESOURCE_ID"}, new String[]{"GROUP_RESOURCE_ID"}, Join.INNER_JOIN));
            Criteria loginIDCriteria = new Criteria(new Column("UserCustomGroupMapping", "LOGIN_ID"), (Object) loginID, QueryConstants.EQUAL);
            Criteria createByCriteria = new Criteria(new Column("CustomGroupExtn", "CREATED_BY"), (Object) userId, QueryConstants.EQUAL);
            rbdaSubQuery.setCriteria(loginIDCriteria.or(createByCriteria));
            // DISTINCT stops a group from appearing more than once when it matches several mapping
            // rows, so the inner join below does not multiply the group's rows.
            Column resourceIdColumn = (new Column("CustomGroup", "RESOURCE_ID")).distinct();
            resourceIdColumn.setColumnAlias("rbda_resource_id");
            rbdaSubQuery.addSelectColumn(resourceIdColumn);
            DerivedTable rbdaDT = new DerivedTable("rbdadt", rbdaSubQuery);

            // Users in the All_Managed_Mobile_Devices role see every group. For any other user,
            // the inner join with rbdadt drops groups that the subquery did not return.
            Boolean isMDMAdmin = DMUserHandler.isUserInRole(loginID, "All_Managed_Mobile_Devices");
            if (!isMDMAdmin) {
                selectQuery.addJoin(new Join(Table.getTable("CustomGroup"), rbdaDT, new String[]{"RESOURCE_ID"}, new String[]{"rbda_resource_id"}, Join.INNER_JOIN));
            }

            // A left join keeps groups that have no members, so they still show up, with a device
            // count of 0.
            selectQuery.addJoin(new Join("CustomGroup", "CustomGroupMemberRel", new String[]{"RESOURCE_ID"}, new String[]{"GROUP_RESOURCE_ID"}, Join.LEFT_JOIN));
            Criteria userGroupMemberCriteria = new Criteria(Column.getColumn("CustomGroupMemberRel", "MEMBER_RESOURCE_ID"), Column.getColumn("UserMembers", "RESOURCE_ID"), QueryConstants.EQUAL);
            Criteria resourceTypeCriteria = new Criteria(Column.getColumn("UserMembers", "RESOURCE_TYPE"), 2, QueryConstants.EQUAL);
            // The second Resource join, aliased UserMembers, matches a member only when its
            // resource type is 2. Other members leave the UserMembers columns null.
            selectQuery.addJoin(new Join("CustomGroupMemberRel", "CustomGroupMemberRel", "Resource", "UserMembers", userGroupMemberCriteria.and(resourceTypeCriteria), Join.LEFT_JOIN));
            // Maps each matched user member to its devices; members that are not users get no rows
            // here.
            selectQuery.addJoin(new Join("Resource", "ManagedUserToDevice", new String[]{"RESOURCE_ID"}, new String[]{"MANAGED_USER_ID"}, "UserMembers", "ManagedUserToDevice", Join.LEFT_JOIN));

            Criteria userGroupCriteria = new Criteria(Column.getColumn("ManagedUserToDevice", "MANAGED_DEVICE_ID"), Column.getColumn("ManagedDevice", "RESOURCE_ID"), QueryConstants.EQUAL);
            Criteria deviceGroupCriteria = new Criteria(Column.getColumn("CustomGroupMemberRel", "MEMBER_RESOURCE_ID"), Column.getColumn("ManagedDevice", "RESOURCE_ID"), QueryConstants.EQUAL);
            Criteria managedDeviceCriteria = new Criteria(Column.getColumn("ManagedDevice", "MANAGED_STATUS"), 2, QueryConstants.EQUAL);
            // A device is joined either as a device of a user member or as a direct member, and
            // only when MANAGED_STATUS is 2. Otherwise the ManagedDevice columns stay null and
            // that device is not counted.
            selectQuery.addJoin(new Join("CustomGroupMemberRel", "ManagedDevice", userGroupCriteria.or(deviceGroupCriteria).and(managedDeviceCriteria), Join.LEFT_JOIN));

            Criteria associatedCollectionCriteria = new Criteria(Column.getColumn("RecentProfileForGroup", "COLLECTION_ID"), Column.getColumn("RecentProfileForResource", "COLLECTION_ID"), QueryConstants.EQUAL);
            Criteria deviceAssociatedCriteria = new Criteria(Column.getColumn("ManagedDevice", "RESOURCE_ID"), Column.getColumn("RecentProfileForResource", "RESOURCE_ID"), QueryConstants.EQUAL);
            Criteria markedForDeleteCriteria = new Criteria(Column.getColumn("RecentProfileForResource", "MARKED_FOR_DELETE"), false, QueryConstants.EQUAL);
            // Attaches the device's own RecentProfileForResource row for the same collection the
            // group holds in RecentProfileForGroup, skipping rows marked for delete.
            selectQuery.addJoin(new Join("ManagedDevice", "RecentProfileForResource", associatedCollectionCriteria.and(deviceAssociatedCriteria).and(markedForDeleteCriteria), Join.LEFT_JOIN));

            Criteria collectionCriteria = new Criteria(new Column("RecentProfileForResource", "COLLECTION_ID"), new Column("CollnToResources", "COLLECTION_ID"), QueryConstants.EQUAL);
            Criteria resourceCriteria = new Criteria(new Column("RecentProfileForResource", "RESOURCE_ID"), new Column("CollnToResources", "RESOURCE_ID"), QueryConstants.EQUAL);
            Criteria collnStatusCriteria = new Criteria(new Column("CollnToResources", "STATUS"), 8, QueryConstants.NOT_EQUAL);
            // Links to the device's CollnToResources row for that collection, except rows with
            // STATUS 8. Because usage is joined through this table, a device without such a row
            // contributes no usage.
            selectQuery.addJoin(new Join("RecentProfileForResource", "CollnToResources", collectionCriteria.and(resourceCriteria).and(collnStatusCriteria), Join.LEFT_JOIN));

        // The subquery keeps only usage rows whose entity has TOTAL_TYPE and the identifier
        // "data.device.full". No billing-cycle filter is set here; setCriteria adds it later.
        SelectQuery dataSummarySubQuery = new SelectQueryImpl(Table.getTable("DataTrackingSummary"));
        dataSummarySubQuery.addJoin(new Join("DataTrackingSummary", "DataEntity", new String[]{"ENTITY_ID"}, new String[]{"ENTITY_ID"}, Join.INNER_JOIN));
        Criteria totalCriteria = new Criteria(new Column("DataEntity", "ENTITY_TYPE"), DataUsageConstants.DataUsages.DataEntities.TOTAL_TYPE, QueryConstants.EQUAL);
        Criteria managedDeviceDataCriteria = new Criteria(new Column("DataEntity", "ENTITY_IDENTIFIER"), "data.device.full", QueryConstants.EQUAL);
        dataSummarySubQuery.setCriteria(totalCriteria.and(managedDeviceDataCriteria));
        dataSummarySubQuery.addSelectColumn(new Column("DataTrackingSummary", "RESOURCE_ID"));
        dataSummarySubQuery.addSelectColumn(new Column("DataTrackingSummary", "USAGE"));
        dataSummarySubQuery.addSelectColumn(new Column("DataTrackingSummary", "USAGE_PERCENTAGE"));
        dataSummarySubQuery.addSelectColumn(new Column("DataTrackingSummary", "BILLING_CYCLE"));
        dataSummarySubQuery.addSelectColumn(new Column("DataTrackingSummary", "LAST_COMPUTED_TIME"));
        dataSummarySubQuery.addSelectColumn(new Column("DataTrackingSummary", "ENTITY_ID"));
        dataSummarySubQuery.addSelectColumn(new Column("DataTrackingSummary", "PERIOD_ID"));
        // The alias matches the real table name, so later column references to DataTrackingSummary
        // resolve to this subquery. setCriteria also finds the subquery by this alias.
        DerivedTable derivedTable = new DerivedTable("DataTrackingSummary", dataSummarySubQuery);
        // A left join means devices with no usage row still count toward TotalDeviceCount but add
        // nothing to the usage figures.
        selectQuery.addJoin(new Join(Table.getTable("CollnToResources"), derivedTable, new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));


            // Groups on the parent's select columns, so the aggregates below are computed for each
            // group row.
            selectQuery.setGroupByClause(new GroupByClause(selectQuery.getSelectColumns()));
                Column deviceCountColumn = new Column("ManagedDevice", "RESOURCE_ID");
                // COUNT ignores nulls, so a group whose members match no managed device reports 0.
                deviceCountColumn = deviceCountColumn.count();
                deviceCountColumn.setColumnAlias("TotalDeviceCount");
                selectQuery.addSelectColumn(deviceCountColumn);

                Column totalDataUsed = new Column("DataTrackingSummary", "USAGE");
                // SUM ignores null usage. A group with no usage rows at all gets NULL here, not 0.
                Column totalDataUsedColumn = totalDataUsed.summation();
                totalDataUsedColumn.setColumnAlias("TotalDataUsed");
                totalDataUsedColumn.setType(Types.DOUBLE);
                selectQuery.addSelectColumn(totalDataUsedColumn);

                CaseExpression exceededDeviceCase = new CaseExpression("ExceededDeviceCount");
                Column exceededDevice = new Column("DataTrackingSummary", "RESOURCE_ID");
                // The CASE returns the resource id only when USAGE_PERCENTAGE is at least 100, and
                // NULL otherwise, so COUNT counts only the rows over the limit.
                exceededDeviceCase.addWhen(new Criteria(new Column("DataTrackingSummary", "USAGE_PERCENTAGE"), 100, QueryConstants.GREATER_EQUAL), exceededDevice);

                Column exceedDeviceCount = Column.createFunction("COUNT", new Object[]{exceededDeviceCase});
                exceedDeviceCount.setType(Types.BIGINT);
                exceedDeviceCount.setColumnAlias("ExceededDeviceCount");
                selectQuery.addSelectColumn(exceedDeviceCount);

                CaseExpression nearingDeviceCase = new CaseExpression("NearingDeviceCount");
                Column nearingDevice = new Column("DataTrackingSummary", "RESOURCE_ID");
                // Near the limit means 80 or more and below 100, so the two bands never overlap.
                // For example, percentages 120, 95, 80 and 50 give ExceededDeviceCount 1 and
                // NearingDeviceCount 2.
                nearingDeviceCase.addWhen(new Criteria(new Column("DataTrackingSummary", "USAGE_PERCENTAGE"), 100, QueryConstants.LESS_THAN).and(new Criteria(new Column("DataTrackingSummary", "USAGE_PERCENTAGE"), 80, QueryConstants.GREATER_EQUAL)), nearingDevice);

                Column nearingDeviceCount = Column.createFunction("COUNT", new Object[]{nearingDeviceCase});
                nearingDeviceCount.setType(Types.BIGINT);
                nearingDeviceCount.setColumnAlias("NearingDeviceCount");
                selectQuery.addSelectColumn(nearingDeviceCount);

            return selectQuery;

    }

    /**
     * After the parent's criteria are applied, this filters the usage subquery by billing cycle,
     * drops group history rows with COLLECTION_STATUS 8, and optionally limits the result to
     * requested group ids.
     */
    @Override
    public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx) {
        super.setCriteria(selectQuery, viewCtx);
        HttpServletRequest request = viewCtx.getRequest();
        String billingCycleStr = request.getParameter("billingCycle");
        // A missing or empty billingCycle parameter defaults to 0. A value that is not numeric
        // makes Integer.parseInt throw NumberFormatException.
        Integer billingCycle = 0;

        if(!MDMStringUtils.isEmpty(billingCycleStr)){
            billingCycle = Integer.parseInt(billingCycleStr);
        }

        // A request value of 1 becomes -1 and 0 stays 0. Any other number passes through
        // unchanged; for example, 2 filters BILLING_CYCLE = 2.
        switch(billingCycle){
            case 0:
                billingCycle = 0;
                break;
            case 1:
                billingCycle = -1;
                break;
        }

        // Finds the usage subquery by its alias and ANDs the billing-cycle test onto the criteria
        // set in fetchAndCacheSelectQuery. If no derived table has that alias, no billing-cycle
        // filter is applied.
        List dt = selectQuery.getDerivedTables();
        for(Object objTable : dt){
            if (objTable instanceof DerivedTable) {
                DerivedTable dtable = (DerivedTable) objTable;
                if(dtable.getTableAlias().equals("DataTrackingSummary")){
                    SelectQuery subQuery = (SelectQuery) dtable.getSubQuery();
                    subQuery.setCriteria(subQuery.getCriteria().and(new Criteria(Column.getColumn("DataTrackingSummary", "BILLING_CYCLE"), billingCycle, QueryConstants.EQUAL)));
                }
            }
        }
        Criteria groupCollectionStatusCriteria = new Criteria(new Column("GroupToProfileHistory", "COLLECTION_STATUS"), (Object) 8, QueryConstants.NOT_EQUAL);
        Criteria finalCriteria;
        // The parent may leave the query without criteria; in that case the status test becomes
        // the whole criteria.
        if(selectQuery.getCriteria() != null){
            finalCriteria = selectQuery.getCriteria().and(groupCollectionStatusCriteria);
        }
        else{
            finalCriteria = groupCollectionStatusCriteria;
        }
        String groupIds = request.getParameter("groupIds");
        // An empty value or "all" (in any case) means no group filter. Otherwise the value is a
        // comma-separated id list; for example, "12,15" becomes RESOURCE_ID IN (12, 15).
        // Long.parseLong throws on any token that is not a plain number, including one with
        // spaces.
        if(!MDMStringUtils.isEmpty(groupIds) && !groupIds.equalsIgnoreCase("all")){
            List groupIdList = new ArrayList();
            for(String groupIdStr : groupIds.split(",")){
                groupIdList.add(Long.parseLong(groupIdStr));
            }
            finalCriteria = finalCriteria.and(new Criteria(new Column("CustomGroup","RESOURCE_ID"), groupIdList.toArray() ,QueryConstants.IN));
        }
        selectQuery.setCriteria(finalCriteria);
    }
}
