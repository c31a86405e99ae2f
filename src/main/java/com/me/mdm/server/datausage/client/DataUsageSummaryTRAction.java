/*
 * Builds the query behind a per-device data-usage summary table, filters it from request
 * parameters and, on request, looks up the groups of the devices shown. fetchAndCacheSelectQuery
 * extends the base view query with three derived tables of usage summaries, one per entity type,
 * and three aliased joins to usage limits. A group-by and MAX aggregates then collapse each device
 * to one row. setCriteria narrows the outer query by policy, platform and usage band, and pushes a
 * billing-cycle filter into the three derived subqueries, so it depends on the aliases created
 * earlier. postModelFetch runs a separate query for the listed devices and stores a
 * device-to-group-names map on the request.
 */
package com.me.mdm.server.datausage.client;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.sym.server.mdm.util.MDMStringUtils;
import com.adventnet.sym.webclient.mdm.MDMEmberTableRetrieverAction;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.webclient.common.DMWebClientCommonUtil;
import com.me.mdm.server.datausage.DataUsageConstants;
import com.me.mdm.server.role.RBDAUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Table retriever for the data-usage summary view; the query shape is set in
 * fetchAndCacheSelectQuery and the row filters in setCriteria.
 */
public class DataUsageSummaryTRAction extends MDMEmberTableRetrieverAction
    {

    /**
     * Shared by every method here; postModelFetch logs through it when the group lookup throws.
     */
    Logger logger = Logger.getLogger("TEMLogger");

    @Override
    protected SelectQuery fetchAndCacheSelectQuery(ViewContext viewContext) throws Exception
        {
        // The base view query already holds the view's tables and columns, including
        // ConfigDataItem and ManagedDevice, which the joins below attach to.
        SelectQuery selectQuery = super.fetchAndCacheSelectQuery(viewContext); //To get the available columns in the baseview.

        // Joining the Config data item table with the Data Tracking Policy table

        selectQuery.addJoin(new Join("ConfigDataItem", "DataTrackingPolicy", new String[] { "CONFIG_DATA_ITEM_ID" },
            new String[] { "CONFIG_DATA_ITEM_ID" }, Join.LEFT_JOIN));

        //Joining with Data Tracking Summary Table based on entity type

        SelectQuery totalDataSummarySUbQuery = new SelectQueryImpl(Table.getTable("DataTrackingSummary"));
        // The inner join keeps only summary rows whose entity exists, so the ENTITY_TYPE and
        // ENTITY_IDENTIFIER criteria can filter them.
        totalDataSummarySUbQuery.addJoin(new Join("DataTrackingSummary", "DataEntity", new String[] { "ENTITY_ID" },
            new String[] { "ENTITY_ID" }, Join.INNER_JOIN));

        Criteria totalEntityCriteria = new Criteria(Column.getColumn("DataEntity", "ENTITY_TYPE"),
            DataUsageConstants.DataUsages.DataEntities.TOTAL_TYPE, QueryConstants.EQUAL);
        Criteria totalEntityIdentifierCriteria = new Criteria(Column.getColumn("DataEntity", "ENTITY_IDENTIFIER"), "data.device.full", QueryConstants.EQUAL);
        // Both conditions must hold, so only "data.device.full" entities of the total type feed
        // this derived table. The domestic and roaming subqueries below repeat this pattern with
        // their own entity type.
        totalDataSummarySUbQuery.setCriteria(totalEntityCriteria.and(totalEntityIdentifierCriteria));
        // Each selected column gets an alias prefixed with the entity kind, so the three derived
        // tables can be joined to the same outer query without name clashes.
        totalDataSummarySUbQuery.addSelectColumn(new Column("DataTrackingSummary", "RESOURCE_ID", "TotalResourceId"));
        totalDataSummarySUbQuery.addSelectColumn(new Column("DataTrackingSummary", "USAGE", "TotalUsage"));
        totalDataSummarySUbQuery.addSelectColumn(new Column("DataTrackingSummary", "USAGE_PERCENTAGE", "TotalUsagePercentage"));
        totalDataSummarySUbQuery.addSelectColumn(new Column("DataTrackingSummary", "BILLING_CYCLE", "TotalBillingCycle"));
        // LAST_COMPUTED_TIME is taken only from the total subquery; the domestic and roaming
        // subqueries do not select it.
        totalDataSummarySUbQuery.addSelectColumn(new Column("DataTrackingSummary", "LAST_COMPUTED_TIME", "AgentComputedTime"));

        // The alias "DataTrackingSummaryTotal" is matched by name in setCriteria and in the
        // usage-percentage filter, so renaming it here means renaming it there too.
        DerivedTable totalDataSummaryTable = new DerivedTable("DataTrackingSummaryTotal", totalDataSummarySUbQuery);
        // A LEFT JOIN keeps devices with no matching summary row; their Total* columns come back
        // null instead of the device being dropped.
        selectQuery.addJoin(new Join(Table.getTable("ManagedDevice"), totalDataSummaryTable, new String[] { "RESOURCE_ID" }, new String[] { "TotalResourceId" },
            Join.LEFT_JOIN));

        // Same shape as the total subquery, but limited to the mobile entity type and exposed
        // under Domestic* aliases.
        SelectQuery domesticDataSummarySubQuery = new SelectQueryImpl(Table.getTable("DataTrackingSummary"));
        domesticDataSummarySubQuery.addJoin(new Join("DataTrackingSummary", "DataEntity", new String[] { "ENTITY_ID" },
            new String[] { "ENTITY_ID" }, Join.INNER_JOIN));

        Criteria domesticEntityCriteria = new Criteria(Column.getColumn("DataEntity", "ENTITY_TYPE"),
            DataUsageConstants.DataUsages.DataEntities.MOBILE_TYPE, QueryConstants.EQUAL);
        Criteria domesticEntityIdentifierCriteria = new Criteria(Column.getColumn("DataEntity", "ENTITY_IDENTIFIER"), "data.device.full", QueryConstants.EQUAL);
        domesticDataSummarySubQuery.setCriteria(domesticEntityCriteria.and(domesticEntityIdentifierCriteria));
        domesticDataSummarySubQuery.addSelectColumn(new Column("DataTrackingSummary", "RESOURCE_ID", "DomesticResourceId"));
        domesticDataSummarySubQuery.addSelectColumn(new Column("DataTrackingSummary", "USAGE", "DomesticUsage"));
        domesticDataSummarySubQuery.addSelectColumn(new Column("DataTrackingSummary", "USAGE_PERCENTAGE", "DomesticUsagePercentage"));
        domesticDataSummarySubQuery.addSelectColumn(new Column("DataTrackingSummary", "BILLING_CYCLE", "DomesticBillingCycle"));

        // setCriteria looks up this alias, "DataTrackingSummaryDomestic", to add its billing-cycle
        // filter.
        DerivedTable domesticDataSummaryTable = new DerivedTable("DataTrackingSummaryDomestic", domesticDataSummarySubQuery);
        // As with the total table, a LEFT JOIN, so a device with no domestic summary still
        // appears, with null Domestic* values.
        selectQuery.addJoin(new Join(Table.getTable("ManagedDevice"), domesticDataSummaryTable, new String[] { "RESOURCE_ID" }, new String[] { "DomesticResourceId" },
            Join.LEFT_JOIN));

        // Same shape again, limited to the roaming entity type and exposed under Roaming* aliases.
        SelectQuery roamingDataSummarySubQuery = new SelectQueryImpl(Table.getTable("DataTrackingSummary"));
        roamingDataSummarySubQuery.addJoin(new Join("DataTrackingSummary", "DataEntity", new String[] { "ENTITY_ID" },
            new String[] { "ENTITY_ID" }, Join.INNER_JOIN));

        Criteria roamingEntityCriteria = new Criteria(Column.getColumn("DataEntity", "ENTITY_TYPE"),
            DataUsageConstants.DataUsages.DataEntities.ROAMING_TYPE, QueryConstants.EQUAL);
        Criteria roamingEntityIdentifierCriteria = new Criteria(Column.getColumn("DataEntity", "ENTITY_IDENTIFIER"), "data.device.full", QueryConstants.EQUAL);
        roamingDataSummarySubQuery.setCriteria(roamingEntityCriteria.and(roamingEntityIdentifierCriteria));
        roamingDataSummarySubQuery.addSelectColumn(new Column("DataTrackingSummary", "RESOURCE_ID", "RoamingResourceId"));
        roamingDataSummarySubQuery.addSelectColumn(new Column("DataTrackingSummary", "USAGE", "RoamingUsage"));
        roamingDataSummarySubQuery.addSelectColumn(new Column("DataTrackingSummary", "USAGE_PERCENTAGE", "RoamingUsagePercentage"));
        roamingDataSummarySubQuery.addSelectColumn(new Column("DataTrackingSummary", "BILLING_CYCLE", "RoamingBillingCycle"));

        // setCriteria matches this alias, "DataTrackingSummaryRoaming", by name.
        DerivedTable roamingDataDerivedTable = new DerivedTable("DataTrackingSummaryRoaming", roamingDataSummarySubQuery);
        // A LEFT JOIN keeps devices that have no roaming summary.
        selectQuery.addJoin(new Join(Table.getTable("ManagedDevice"), roamingDataDerivedTable, new String[] { "RESOURCE_ID" }, new String[] { "RoamingResourceId" },
            Join.LEFT_JOIN));

        //Joining with Data Usage Levels table based on the bound type

        Criteria totalBoundJoinCriteria = new Criteria(Column.getColumn("ConfigDataItem", "CONFIG_DATA_ITEM_ID"),
            new Column("TotalBound", "CONFIG_DATA_ITEM_ID"), QueryConstants.EQUAL);
        // The TYPE condition sits in the join criteria, not the WHERE clause. A config item with
        // no total bound therefore still yields its row, with null TotalBound columns.
        Criteria totalBoundCriteria = new Criteria(Column.getColumn("TotalBound", "TYPE"),
            DataUsageConstants.DataUsages.DataBounds.TOTAL, QueryConstants.EQUAL);
        // DataUsageLevels is joined three times under the aliases TotalBound, DomesticBound and
        // RoamingBound. Each alias is restricted to one bound type, so the three limits come back
        // as separate columns.
        selectQuery.addJoin(new Join("ConfigDataItem", "ConfigDataItem", "DataUsageLevels", "TotalBound", totalBoundJoinCriteria.and(totalBoundCriteria),
            Join.LEFT_JOIN));

        // Same pattern as TotalBound, restricted to the domestic bound type.
        Criteria domesticBoundJoinCriteria = new Criteria(Column.getColumn("ConfigDataItem", "CONFIG_DATA_ITEM_ID"),
            new Column("DomesticBound", "CONFIG_DATA_ITEM_ID"), QueryConstants.EQUAL);
        // The domestic bound type is compared inside the join so that missing levels give nulls,
        // not fewer rows.
        Criteria domesticBoundCriteria = new Criteria(Column.getColumn("DomesticBound", "TYPE"),
            DataUsageConstants.DataUsages.DataBounds.DOMESTIC, QueryConstants.EQUAL);
        selectQuery.addJoin(new Join("ConfigDataItem", "ConfigDataItem", "DataUsageLevels", "DomesticBound", domesticBoundJoinCriteria.and(domesticBoundCriteria),
            Join.LEFT_JOIN));

        // Same pattern for roaming; the criteria below are ANDed in the reverse order, which does
        // not change the result.
        Criteria roamingBoundJoinCriteria = new Criteria(Column.getColumn("ConfigDataItem", "CONFIG_DATA_ITEM_ID"),
            new Column("RoamingBound", "CONFIG_DATA_ITEM_ID"), QueryConstants.EQUAL);
        // The roaming bound type is restricted inside the join, like the other two bounds.
        Criteria roamingBoundCriteria = new Criteria(Column.getColumn("RoamingBound", "TYPE"),
            DataUsageConstants.DataUsages.DataBounds.ROAMING, QueryConstants.EQUAL);
        // LEFT JOIN, so a config item with no roaming level keeps its row.
        selectQuery.addJoin(new Join("ConfigDataItem", "ConfigDataItem", "DataUsageLevels", "RoamingBound", roamingBoundCriteria.and(roamingBoundJoinCriteria),
            Join.LEFT_JOIN));

        //Select Column
        Column domesticBillingCycleCol = new Column("DataTrackingSummaryDomestic", "DomesticBillingCycle");
        // The alias repeats the derived column name so the result column is addressed as
        // "DomesticBillingCycle", matching the total and roaming ones below.
        domesticBillingCycleCol.setColumnAlias("DomesticBillingCycle");
        // The billing-cycle columns are added before the group-by is built, so they become
        // grouping keys, not aggregates.
        selectQuery.addSelectColumn(domesticBillingCycleCol);
        Column totalBillingCycleCol = new Column("DataTrackingSummaryTotal", "TotalBillingCycle");
        totalBillingCycleCol.setColumnAlias("TotalBillingCycle");
        selectQuery.addSelectColumn(totalBillingCycleCol);
        Column roamingBillingCycle = new Column("DataTrackingSummaryRoaming", "RoamingBillingCycle");
        roamingBillingCycle.setColumnAlias("RoamingBillingCycle");
        selectQuery.addSelectColumn(roamingBillingCycle);

        // This runs before the group-by is built, so every select column on the query at this
        // point becomes a grouping key.
        RBDAUtil.getRBDAQuery(selectQuery);

        //Grouping by all the select columns added so far
        selectQuery.setGroupByClause(new GroupByClause(selectQuery.getSelectColumns()));

        //From the derived tables choosing the maximum of usage values to select only one row for each device

        Column roamingUsageColumn = new Column("DataTrackingSummaryRoaming", "RoamingUsage").maximum();
        // The MAX columns are added only after the group-by clause is built, so they are
        // aggregated and not grouped on. Moving them above the group-by line would put them in the
        // grouping keys.
        roamingUsageColumn.setColumnAlias("RoamingUsage");
        selectQuery.addSelectColumn(roamingUsageColumn);
        Column roamingUsagePercentage = new Column("DataTrackingSummaryRoaming", "RoamingUsagePercentage").maximum();
        roamingUsagePercentage.setColumnAlias("RoamingUsagePercentage");
        selectQuery.addSelectColumn(roamingUsagePercentage);
        // Despite the variable name, this is the maximum of DomesticUsage, aliased
        // "DomesticUsage".
        Column domesticUsageBillingCycle = new Column("DataTrackingSummaryDomestic", "DomesticUsage").maximum();
        domesticUsageBillingCycle.setColumnAlias("DomesticUsage");
        selectQuery.addSelectColumn(domesticUsageBillingCycle);
        Column domesticUsagePercentage = new Column("DataTrackingSummaryDomestic", "DomesticUsagePercentage").maximum();
        domesticUsagePercentage.setColumnAlias("DomesticUsagePercentage");
        selectQuery.addSelectColumn(domesticUsagePercentage);
        Column totalUsageCol = new Column("DataTrackingSummaryTotal", "TotalUsage").maximum();
        totalUsageCol.setColumnAlias("TotalUsage");
        selectQuery.addSelectColumn(totalUsageCol);
        Column totalUsagePercentageCol = new Column("DataTrackingSummaryTotal", "TotalUsagePercentage").maximum();
        totalUsagePercentageCol.setColumnAlias("TotalUsagePercentage");
        selectQuery.addSelectColumn(totalUsagePercentageCol);
        // AgentComputedTime comes only from the total subquery, so a device with no total summary
        // gets null here even if it has domestic or roaming rows.
        Column agentComputedTime = new Column("DataTrackingSummaryTotal", "AgentComputedTime").maximum();
        agentComputedTime.setColumnAlias("AgentComputedTime");
        selectQuery.addSelectColumn(agentComputedTime);

        // For a device whose config item has one TotalBound row, MAX returns that row's
        // MAXIMUM_DATA unchanged. MAX only matters when the joins produce several rows per group.
        Column totalLimitCol = new Column("TotalBound", "MAXIMUM_DATA", "TotalBound").maximum();
        totalLimitCol.setColumnAlias("TotalBound");
        selectQuery.addSelectColumn(totalLimitCol);
        // UNIT is aggregated with MAX as well, so that the query keeps one row per group.
        Column totalUnitCol = new Column("TotalBound", "UNIT", "TotalUnit").maximum();
        totalUnitCol.setColumnAlias("TotalUnit");
        selectQuery.addSelectColumn(totalUnitCol);
        Column domesticLimtCol = new Column("DomesticBound", "MAXIMUM_DATA", "DomesticLimit").maximum();
        domesticLimtCol.setColumnAlias("DomesticLimit");
        selectQuery.addSelectColumn(domesticLimtCol);
        Column roamingLimitCol = new Column("RoamingBound", "MAXIMUM_DATA", "RoamingLimit").maximum();
        roamingLimitCol.setColumnAlias("RoamingLimit");
        selectQuery.addSelectColumn(roamingLimitCol);

        //Maximum of the policy billing cycle, one value per group

        Column policyBillingCycleColumn = new Column("DataTrackingPolicy", "BILLING_CYCLE").maximum();
        // The alias keeps the table-qualified name "DataTrackingPolicy.BILLING_CYCLE" for the
        // aggregated column, not a bare column name.
        policyBillingCycleColumn.setColumnAlias("DataTrackingPolicy.BILLING_CYCLE");
        selectQuery.addSelectColumn(policyBillingCycleColumn);

        // Only the query's structure is set here; row filters and the subquery billing-cycle
        // filters are added later in setCriteria.
        return selectQuery;

        }

    /*
     * To add a criteria to the Base view. The table, which is having the criteria field, should be available in the Base View.
     * Also the criteria would be added to the combination of all the other filters from other columns in the format '(criteria1) AND (criteria2) AND (criteria3)'
     */
    @Override
    public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx)
        {
        // The parent's criteria come first; everything below is ANDed onto whatever they set.
        super.setCriteria(selectQuery, viewCtx);
        HttpServletRequest request = viewCtx.getRequest();
        // Criteria for Device 
        Criteria deviceManagedCriteria = new Criteria(Column.getColumn("ManagedDevice", "MANAGED_STATUS"), 2, QueryConstants.EQUAL);
        // The customer id comes from the current context, so each call shows only that customer's
        // resources.
        Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
        Criteria customerCriteria = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
        Criteria markedForDeleteCriteria = new Criteria(Column.getColumn("RecentProfileForResource", "MARKED_FOR_DELETE"), false, QueryConstants.EQUAL);
        Criteria collnStatusCriteria = new Criteria(Column.getColumn("CollnToResources", "STATUS"), 8, QueryConstants.NOT_EQUAL);
        Criteria profileTypeCriteria = new Criteria(Column.getColumn("Profile", "PROFILE_TYPE"), 8, QueryConstants.EQUAL);
        // This is the only place that handles an empty existing criteria. It always leaves a
        // non-null criteria, which lets the later filters call getCriteria().and(...) directly.
        selectQuery.setCriteria(selectQuery.getCriteria() != null ? selectQuery.getCriteria().and(
            deviceManagedCriteria.and(customerCriteria).and(markedForDeleteCriteria).and(collnStatusCriteria).and(profileTypeCriteria)) : deviceManagedCriteria
            .and(customerCriteria).and(markedForDeleteCriteria).and(collnStatusCriteria).and(profileTypeCriteria));

        // A missing or empty policyId, or "all" in any case, adds no policy filter. Any other
        // value must parse as a long; otherwise parseLong throws NumberFormatException, which is
        // not caught here.
        String policyIdStr = request.getParameter("policyId");
        if (!MDMStringUtils.isEmpty(policyIdStr) && !policyIdStr.equalsIgnoreCase("all"))
            {
            Long policyId = Long.parseLong(policyIdStr);
            Criteria policyCriteria = new Criteria(Column.getColumn("Profile", "PROFILE_ID"), policyId, QueryConstants.EQUAL);
            selectQuery.setCriteria(selectQuery.getCriteria().and(policyCriteria));
            }

        String platformStr = request.getParameter("platform");
        if (!MDMStringUtils.isEmpty(platformStr))
            {
            // A non-numeric platform throws NumberFormatException out of this method. A value of
            // -1 adds no platform filter.
            Integer platform = Integer.parseInt(platformStr);
            if (platform != -1)
                {
                Criteria platformCriteria = new Criteria(Column.getColumn("ManagedDevice", "PLATFORM_TYPE"), platform, QueryConstants.EQUAL);
                selectQuery.setCriteria(selectQuery.getCriteria().and(platformCriteria));
                }
            }

        // The usage band filters on the total summary's percentage. For example, usagePercentage=2
        // with a device at 85 passes (85 >= 80 and 85 < 100); a device at 100 falls only into band
        // 1.
        String usagePercentageStr = request.getParameter("usagePercentage");
        if (!MDMStringUtils.isEmpty(usagePercentageStr))
            {
            Integer usagePercentage = Integer.parseInt(usagePercentageStr);
            Criteria usageCriteria = null;
            switch (usagePercentage)
            {
                // -1 and any value without a case leave usageCriteria null, so no usage filter is
                // added.
                case -1:
                    break;
                case 1:
                    usageCriteria = new Criteria(Column.getColumn("DataTrackingSummaryTotal", "TotalUsagePercentage"), 100, QueryConstants.GREATER_EQUAL);
                    break;
                case 2:
                    usageCriteria = new Criteria(Column.getColumn("DataTrackingSummaryTotal", "TotalUsagePercentage"), 80, QueryConstants.GREATER_EQUAL).and(new Criteria(
                        Column.getColumn("DataTrackingSummaryTotal", "TotalUsagePercentage"), 100, QueryConstants.LESS_THAN));
                    break;
                case 3:
                    // Band 3 tests the column with LESS_THAN only. Devices whose total percentage
                    // is null, such as those with no total summary row, may not match it.
                    usageCriteria = new Criteria(Column.getColumn("DataTrackingSummaryTotal", "TotalUsagePercentage"), 80, QueryConstants.LESS_THAN);
                    break;
            }

            if (usageCriteria != null)
                {
                selectQuery.setCriteria(selectQuery.getCriteria().and(usageCriteria));
                }
            }

        //Setting the criteria to get the device for Billing cycle filter
        //Current = 0, Last = -1

        String billingCycleStr = request.getParameter("billingCycle");
        // Defaults to 0 when the parameter is absent or empty.
        Integer billingCycle = 0;
        if (!MDMStringUtils.isEmpty(billingCycleStr))
            {
            billingCycle = Integer.parseInt(billingCycleStr);
            }
        // Only the parameter value 1 is remapped, to -1. A value of 0 stays 0, and any other
        // integer passes through unchanged, so billingCycle=-1 also gives -1 and billingCycle=2
        // gives 2.
        switch (billingCycle)
        {
            case 0:
                billingCycle = 0; //Current
                break;
            case 1:
                billingCycle = -1; //Last
                break;
        }

        //Adding criteria to the derived tables
        List<DerivedTable> derivedTableList = selectQuery.getDerivedTables();
        // The billing-cycle filter is pushed into the three summary subqueries, not the outer
        // WHERE. A device with no summary row for that cycle then keeps its row through the LEFT
        // JOIN, with null usage columns.
        for (DerivedTable dt : derivedTableList)
            {
            String dtAlias = dt.getTableAlias();
            // These aliases must match the DerivedTable names given in fetchAndCacheSelectQuery;
            // any other derived table is left untouched.
            if (dtAlias.equalsIgnoreCase("DataTrackingSummaryTotal") || dtAlias.equalsIgnoreCase("DataTrackingSummaryDomestic") || dtAlias.equalsIgnoreCase("DataTrackingSummaryRoaming"))
                {
                // The subquery built earlier is changed in place through the DerivedTable it
                // belongs to.
                SelectQuery dtQuery = (SelectQuery) dt.getSubQuery();
                Criteria subQueryCriteria = dtQuery.getCriteria();
                Criteria newCriteria;
                // fetchAndCacheSelectQuery always gives these subqueries criteria, but a null
                // criteria is still handled by using the billing-cycle condition alone.
                if (subQueryCriteria == null)
                    {
                    newCriteria = new Criteria(Column.getColumn("DataTrackingSummary", "BILLING_CYCLE"), billingCycle, QueryConstants.EQUAL);
                    }
                else
                    {
                    // The same billingCycle value goes to all three subqueries, so total, domestic
                    // and roaming figures are always from the same cycle.
                    newCriteria = subQueryCriteria.and(new Criteria(Column.getColumn("DataTrackingSummary", "BILLING_CYCLE"), billingCycle, QueryConstants.EQUAL));
                    }
                dtQuery.setCriteria(newCriteria);
                }
            }
        }

    /**
     * Runs only when the request carries isView=true. It then builds, for the devices in the
     * fetched view, a map from device resource id to a comma-joined list of group names.
     */
    @Override
    public void postModelFetch(ViewContext viewCtx)
        {

        //Getting Group for Devices

        try
            {
            String isView = viewCtx.getRequest().getParameter("isView");
            // A missing isView counts as false, and any text other than "true" (any case) also
            // parses as false.
            Boolean isViewCall = isView != null ? Boolean.parseBoolean(isView) : false;
            if (isViewCall)
                {
                // This is a standalone query, separate from the view query, so none of the view's
                // joins or criteria carry over.
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ManagedDevice"));
                //Joining with user to device because of profile can be associated with user
                selectQuery.addJoin(new Join("ManagedDevice", "ManagedUserToDevice", new String[] { "RESOURCE_ID" }, new String[] { "MANAGED_DEVICE_ID" }, Join.INNER_JOIN));
                //Joining with recent Profile to get the collection id to get status of collection
                selectQuery
                    .addJoin(new Join("ManagedDevice", "RecentProfileForResource", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
                // Joining on both RESOURCE_ID and COLLECTION_ID ties each device's recent profile
                // to its own collection status row.
                selectQuery.addJoin(new Join("RecentProfileForResource", "CollnToResources", new String[] { "RESOURCE_ID", "COLLECTION_ID" }, new String[] { "RESOURCE_ID",
                    "COLLECTION_ID" }, Join.INNER_JOIN));
                //Joining with profile to get the profile type
                selectQuery.addJoin(new Join("RecentProfileForResource", "Profile", new String[] { "PROFILE_ID" }, new String[] { "PROFILE_ID" }, Join.INNER_JOIN));
                //Joining with Group member to get the group-device association
                Criteria deviceGroupCriteria = new Criteria(Column.getColumn("ManagedDevice", "RESOURCE_ID"), Column.getColumn("CustomGroupMemberRel", "MEMBER_RESOURCE_ID"),
                    QueryConstants.EQUAL);
                Criteria userGroupCriteria = new Criteria(Column.getColumn("ManagedUserToDevice", "MANAGED_USER_ID"), Column.getColumn("CustomGroupMemberRel",
                    "MEMBER_RESOURCE_ID"), QueryConstants.EQUAL);
                // The OR lets a group match either the device directly or the device's managed
                // user. A device reached both ways can produce more than one row for the same
                // group.
                selectQuery.addJoin(new Join("ManagedDevice", "CustomGroupMemberRel", deviceGroupCriteria.or(userGroupCriteria), Join.INNER_JOIN));
                //Joining group Member with ProfiletoGroup to get group -profile association
                Criteria groupIdCriteria = new Criteria(new Column("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), new Column("RecentProfileForGroup", "GROUP_ID"), QueryConstants.EQUAL);
                Criteria collectionCriteria = new Criteria(Column.getColumn("CollnToResources", "COLLECTION_ID"), Column.getColumn("RecentProfileForGroup", "COLLECTION_ID"),
                    QueryConstants.EQUAL);
                // The collection must match on both sides, so only groups whose recent profile is
                // the same collection the device has are kept.
                selectQuery.addJoin(new Join("CustomGroupMemberRel", "RecentProfileForGroup", groupIdCriteria.and(collectionCriteria), Join.INNER_JOIN));
                //Joining with group profile history to get the status of collection
                selectQuery.addJoin(new Join("RecentProfileForGroup", "GroupToProfileHistory", new String[] { "GROUP_ID", "COLLECTION_ID" }, new String[] { "GROUP_ID",
                    "COLLECTION_ID" }, Join.INNER_JOIN));
                //Joining with customGroup and resource to get the details of the group
                selectQuery.addJoin(new Join("GroupToProfileHistory", "CustomGroup", new String[] { "GROUP_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
                // Resource is joined on the group's resource id, so Resource.NAME below is the
                // group name, not the device name.
                selectQuery.addJoin(new Join("CustomGroup", "Resource", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));

                //Select Columns
                selectQuery.addSelectColumn(new Column("ManagedDevice", "RESOURCE_ID"));
                selectQuery.addSelectColumn(new Column("Resource", "NAME"));

                //Criteria for managed status, collection status and profile type
                Criteria managedDeviceCriteria = new Criteria(Column.getColumn("ManagedDevice", "MANAGED_STATUS"), 2, QueryConstants.EQUAL);
                // Both the device-level status and the group-level status are excluded on value 8,
                // using the same constant as setCriteria uses for devices.
                Criteria deviceCollnStatusCriteria = new Criteria(Column.getColumn("CollnToResources", "STATUS"), 8, QueryConstants.NOT_EQUAL);
                Criteria groupCollnStatusCriteria = new Criteria(Column.getColumn("GroupToProfileHistory", "COLLECTION_STATUS"), 8, QueryConstants.NOT_EQUAL);
                Criteria profileTypeCriteria = new Criteria(Column.getColumn("Profile", "PROFILE_TYPE"), 8, QueryConstants.EQUAL);

                //Criteria for selected devices in the view
                DMWebClientCommonUtil dmWebClientCommonUtil = new DMWebClientCommonUtil();
                // Restricts the lookup to the resource ids already present in the fetched view
                // model. The cast assumes getColumnValues returns an ArrayList; a
                // ClassCastException would land in the catch below.
                ArrayList<Long> list = (ArrayList<Long>) dmWebClientCommonUtil.getColumnValues(viewCtx, "Resource.RESOURCE_ID");
                Criteria deviceCriteria = new Criteria(Column.getColumn("ManagedDevice", "RESOURCE_ID"), list.toArray(), QueryConstants.IN);

                // Unlike setCriteria, this query has no customer criteria; it relies on the device
                // id list taken from the already filtered view.
                selectQuery.setCriteria(managedDeviceCriteria.and(deviceCollnStatusCriteria).and(groupCollnStatusCriteria).and(deviceCriteria).and(profileTypeCriteria));
                // Raw map from Long device id to String group names.
                HashMap deviceGroupMap = new HashMap();

                DMDataSetWrapper dmDataSetWrapper = DMDataSetWrapper.executeQuery(selectQuery);
                // Rows are appended in the order the result set returns them, with no removal of
                // repeats. For example, rows (5, "A") then (5, "B") give the entry 5 -> "A,B".
                while (dmDataSetWrapper.next())
                    {
                    Long deviceId = (Long) dmDataSetWrapper.getValue("RESOURCE_ID");
                    String groupName = (String) dmDataSetWrapper.getValue("NAME");
                    if (!deviceGroupMap.containsKey(deviceId))
                        {
                        deviceGroupMap.put(deviceId, groupName);
                        }
                    else
                        {
                        String existingGroups = (String) deviceGroupMap.get(deviceId);
                        deviceGroupMap.put(deviceId, existingGroups + "," + groupName);
                        }
                    }
                // The attribute is set only when the query completes. If anything above throws, it
                // is logged and the attribute is absent, so readers of DEVICE_GROUP_MAP must
                // handle its absence.
                viewCtx.getRequest().setAttribute("DEVICE_GROUP_MAP", deviceGroupMap);
                }
            }
        catch (Exception exception)
            {
            // Any failure in the lookup is logged and swallowed, so the view still renders without
            // group names.
            logger.log(Level.SEVERE, "Exception in DataUsageSUmmaryTraction PostModelFetch()", exception);
            }
        }
    }
