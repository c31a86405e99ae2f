/*
 * Rebuilds the current billing cycle's data usage summaries for a set of devices under one
 * tracking policy collection. recompute first loads the policy's billing cycle, roaming flag,
 * usage limits and unit into the shared telecomProfileDetails field, then processes the resources
 * in chunks. For each chunk it deletes the existing current-cycle summary rows, sums usage history
 * per device for total, domestic and roaming entities, and adds fresh DataTrackingSummary rows,
 * with a usage percentage where a limit is known. Every later step reads telecomProfileDetails as
 * set by initializePolicyDetails, so the order inside recompute matters.
 */
package com.me.mdm.server.datausage.async;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sym.server.mdm.util.MDMUtil;
import com.me.mdm.server.datausage.DataUsageConstants;
import com.me.mdm.server.datausage.TelecomProfileDetails;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * All per-run policy state lives in the telecomProfileDetails field, so concurrent recompute calls
 * on one instance would share and overwrite it.
 */
public class DataUsageRecomputationHandler {

    /**
     * Filled by initializePolicyDetails and read by every later step; it is never reset, so values
     * from an earlier recompute remain unless overwritten.
     */
    TelecomProfileDetails telecomProfileDetails = new TelecomProfileDetails();

    Logger logger = Logger.getLogger("TEMLogger");

    /**
     * Walks from the collection through its config data items to the tracking policy and its usage
     * level rows. Only the first DataTrackingPolicy row supplies the billing cycle and roaming
     * flag. When the query returns no rows, nothing on telecomProfileDetails is set, including the
     * resource ids that reComputeBillingCycleChanges reads next.
     */
    private void initializePolicyDetails(Long collectionId, List<Long> resourceids) throws DataAccessException {

        //get billing cycle, roaming enabled and usage levels from tracking policy

        SelectQuery cfgColnQuery = new SelectQueryImpl(Table.getTable("CfgDataToCollection"));
        cfgColnQuery.addJoin(new Join("CfgDataToCollection", "ConfigData", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, 2));
        cfgColnQuery.addJoin(new Join("ConfigData", "ConfigDataItem", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, 2));
        cfgColnQuery.addJoin(new Join("ConfigDataItem", "DataTrackingPolicy", new String[]{"CONFIG_DATA_ITEM_ID"}, new String[]{"CONFIG_DATA_ITEM_ID"}, 1));
        cfgColnQuery.addJoin(new Join("ConfigDataItem", "DataUsageLevels", new String[]{"CONFIG_DATA_ITEM_ID"}, new String[]{"CONFIG_DATA_ITEM_ID"}, 1));

        Criteria colnCriteria = new Criteria(Column.getColumn("CfgDataToCollection", "COLLECTION_ID"), collectionId, 0);
        cfgColnQuery.setCriteria(colnCriteria);
        cfgColnQuery.addSelectColumn(new Column("DataTrackingPolicy", "CONFIG_DATA_ITEM_ID"));
        cfgColnQuery.addSelectColumn(new Column("DataTrackingPolicy", "BILLING_CYCLE"));
        cfgColnQuery.addSelectColumn(new Column("DataTrackingPolicy", "ROAMING_ENABLED"));
        cfgColnQuery.addSelectColumn(new Column("DataUsageLevels", "UNIT"));
        cfgColnQuery.addSelectColumn(new Column("DataUsageLevels", "TYPE"));
        cfgColnQuery.addSelectColumn(new Column("DataUsageLevels", "MAXIMUM_DATA"));
        cfgColnQuery.addSelectColumn(new Column("DataUsageLevels", "CONFIG_DATA_ITEM_ID"));

        DataObject configlevelDO = DataAccess.get(cfgColnQuery);

        Integer type;
        Double max;
        Integer unit;
        if(!configlevelDO.isEmpty()) {
            Row row = configlevelDO.getFirstRow("DataTrackingPolicy");

            Integer billingCycle = (Integer) row.get("BILLING_CYCLE");
            Boolean isRoamingEnabled = (Boolean) row.get("ROAMING_ENABLED");
            telecomProfileDetails.setBillingCycle(billingCycle);
            telecomProfileDetails.setIsRoamingEnabled(isRoamingEnabled);

            Iterator<Row> usageLevelsIterator = configlevelDO.getRows("DataUsageLevels");

            // Each level row sets one limit, but every recognised level also overwrites the unit,
            // so the last level iterated decides the unit used for all three percentage
            // calculations.
            while(usageLevelsIterator.hasNext()) {
                Row usageLevel = usageLevelsIterator.next();
                type = (Integer)usageLevel.get("TYPE");
                max = (Double)usageLevel.get("MAXIMUM_DATA");
                unit = (Integer)usageLevel.get("UNIT");
                // level types: 1 = total, 2 = mobile (domestic), 3 = roaming
                switch (type) {
                    case 1 :
                        telecomProfileDetails.setTotalLimit(max);
                        telecomProfileDetails.setUnit(unit);
                        break;
                    case 2 :
                        telecomProfileDetails.setDomesticLimit(max);
                        telecomProfileDetails.setUnit(unit);
                        break;
                    case 3 :
                        telecomProfileDetails.setRoamingLimit(max);
                        telecomProfileDetails.setUnit(unit);
                        break;
                    // Level types other than 1, 2 and 3 are ignored and leave no limit set.
                    default:
                        break;
                }
            }

            // These entity ids are written into the summary rows and collected by getEntityIds for
            // the delete, so they must be set before any chunk is processed.
            telecomProfileDetails.setTotalEntityId();
            telecomProfileDetails.setDomesticEntityId();
            telecomProfileDetails.setRoamingEntityId();

            // The resource ids are stored only on this branch.
            telecomProfileDetails.setResourceIds(resourceids);

        }

    }


    /**
     * Entry point. Any exception, including one from a later chunk, is logged here and not
     * rethrown, so the caller gets no signal and chunks persisted before the failure are not
     * undone by this method.
     */
    public void recompute(Long collectionId, List<Long> resourceids) {

        Long startTime = MDMUtil.getCurrentTimeInMillis();
        try {
            logger.log(Level.INFO,"Data Usage recompute triggered for collection {0} resources {1}",new Object[]{collectionId,resourceids});

            //initialize the policy details
            initializePolicyDetails(collectionId,resourceids);

            reComputeBillingCycleChanges();

            // Logs elapsed milliseconds for the whole run, all chunks included.
            logger.log(Level.INFO,"Time taken to recompute data usage {0}",new Object[]{(MDMUtil.getCurrentTimeInMillis()-startTime)});
        }catch(Exception e){
            logger.log(Level.SEVERE,"Exception in recompute", e);
        }
    }

    /**
     * Processes the resources chunk by chunk: delete the chunk's current summaries, query summed
     * usage, build new rows, persist them. An exception stops the loop, so later chunks keep their
     * old rows.
     */
    private void reComputeBillingCycleChanges() throws Exception{

        List<Long> resourceIds = telecomProfileDetails.getResourceIds();
        // The chunk size of 300 sets the length of the resource IN lists used by the delete and
        // the select for each chunk.
        List<List> chunkedResources = MDMUtil.getInstance().splitListIntoSubLists(resourceIds, 300);

        for (List currentResList : chunkedResources) {

            Long startTime = MDMUtil.getCurrentTimeInMillis();
            // Collects every new row for this chunk so they are written with a single add call
            // after the loop.
            DataObject subDO = new WritableDataObject();

            logger.log(Level.INFO, "Recomputing data usage for resources {0}", new Object[]{currentResList});

            // Deleting before inserting keeps one set of current-cycle rows per device; without it
            // a rerun would add duplicates next to the old rows.
            deleteCurrentCycleData(currentResList);

            DMDataSetWrapper dmDataSetWrapper = getDataUsageSummaryForGivenResources(currentResList);

            while (dmDataSetWrapper.next()) {

                // A sum comes back null when the device had no matching history rows for that
                // entity type in the current period.
                Double totalDataUsage = (Double) dmDataSetWrapper.getValue("TotalUsage");
                Double domesticDataUsage = (Double) dmDataSetWrapper.getValue("DomesticUsage");
                Double roamingDataUsage = (Double) dmDataSetWrapper.getValue("RoamingUsage");
                Long resourceId = (Long) dmDataSetWrapper.getValue("RESOURCE_ID");

                Row totalDataRow = new Row("DataTrackingSummary");
                totalDataRow.set("RESOURCE_ID", resourceId);
                totalDataRow.set("BILLING_CYCLE", DataUsageConstants.DataUsages.BillingCycle.currentCycle);
                // A total row is always added for each device returned, with usage 0 when there
                // was no history, so every device gets a current-cycle total.
                if (totalDataUsage != null) {
                    totalDataRow.set("USAGE", totalDataUsage);
                } else {
                    totalDataRow.set("USAGE", 0);
                }
                totalDataRow.set("ENTITY_ID", telecomProfileDetails.getTotalEntityId());
                totalDataRow.set("PERIOD_ID", telecomProfileDetails.getDataPeriod().getPeriodID());
                totalDataRow.set("LAST_COMPUTED_TIME", MDMUtil.getCurrentTimeInMillis());
                // Percentage is only set when a total limit exists and usage is known. With unit
                // MB it is usage / limit * 100, for example 512 / 1024 * 100 = 50.
                if(telecomProfileDetails.getTotalLimit()!=null && totalDataUsage!=null){
                    if(telecomProfileDetails.getUnit().equals(DataUsageConstants.DataUsages.Units.MB)) {
                        totalDataRow.set("USAGE_PERCENTAGE", (totalDataUsage / telecomProfileDetails.getTotalLimit()) * 100);
                    }else{
                        // For any other unit the limit is scaled by 1024 * 0.01 = 10.24, i.e.
                        // usage * 100 / (limit * 1024); for example usage 512 with limit 2 gives
                        // 512 / 20.48 = 25.
                        totalDataRow.set("USAGE_PERCENTAGE", totalDataUsage/(telecomProfileDetails.getTotalLimit()*(1024*0.01)));
                    }
                }
                subDO.addRow(totalDataRow);

                // Domestic rows are only written when roaming is enabled on the policy; without
                // roaming only the total row exists, and a null domestic sum writes no row rather
                // than a zero row.
                if (domesticDataUsage != null && telecomProfileDetails.getIsRoamingEnabled()) {

                    Row domesticDataRow = new Row("DataTrackingSummary");
                    domesticDataRow.set("RESOURCE_ID", resourceId);
                    domesticDataRow.set("BILLING_CYCLE", DataUsageConstants.DataUsages.BillingCycle.currentCycle);
                    domesticDataRow.set("USAGE", domesticDataUsage);
                    domesticDataRow.set("ENTITY_ID", telecomProfileDetails.getDomesticEntityId());
                    domesticDataRow.set("PERIOD_ID", telecomProfileDetails.getDataPeriod().getPeriodID());
                    domesticDataRow.set("LAST_COMPUTED_TIME", MDMUtil.getCurrentTimeInMillis());
                    // Same percentage formula as the total row, using the domestic limit and the
                    // shared unit.
                    if (telecomProfileDetails.getDomesticLimit() != null) {
                        if (telecomProfileDetails.getUnit().equals(DataUsageConstants.DataUsages.Units.MB)) {
                            domesticDataRow.set("USAGE_PERCENTAGE", (domesticDataUsage / telecomProfileDetails.getDomesticLimit()) * 100);
                        }else{
                            domesticDataRow.set("USAGE_PERCENTAGE", domesticDataUsage/(telecomProfileDetails.getDomesticLimit()*(1024*0.01)));
                        }

                    }
                    subDO.addRow(domesticDataRow);
                }


                // Roaming rows follow the same rules as domestic rows: roaming must be enabled and
                // the sum non-null.
                if (roamingDataUsage != null && telecomProfileDetails.getIsRoamingEnabled()) {

                    Row roamingDataRow = new Row("DataTrackingSummary");
                    roamingDataRow.set("RESOURCE_ID", resourceId);
                    roamingDataRow.set("BILLING_CYCLE", DataUsageConstants.DataUsages.BillingCycle.currentCycle);
                    roamingDataRow.set("USAGE", roamingDataUsage);
                    roamingDataRow.set("ENTITY_ID", telecomProfileDetails.getRoamingEntityId());
                    roamingDataRow.set("PERIOD_ID", telecomProfileDetails.getDataPeriod().getPeriodID());
                    roamingDataRow.set("LAST_COMPUTED_TIME", MDMUtil.getCurrentTimeInMillis());
                    // Same percentage formula again, using the roaming limit.
                    if (telecomProfileDetails.getRoamingLimit() != null) {
                        if (telecomProfileDetails.getUnit().equals(DataUsageConstants.DataUsages.Units.MB)) {
                            roamingDataRow.set("USAGE_PERCENTAGE", (roamingDataUsage / telecomProfileDetails.getRoamingLimit()) * 100);
                        }else{
                            roamingDataRow.set("USAGE_PERCENTAGE", roamingDataUsage/(telecomProfileDetails.getRoamingLimit()*(1024*0.01)));
                        }

                    }
                    subDO.addRow(roamingDataRow);
                }

            }
            // One add per chunk; rows built for a chunk are only stored if the whole chunk's loop
            // finishes.
            MDMUtil.getPersistence().add(subDO);
            logger.log(Level.INFO, "Re-computation completed for resource set {0} at {1}", new Object[]{currentResList, MDMUtil.getCurrentTimeInMillis() - startTime});
        }
    }

    /**
     * Removes this chunk's current summaries so they can be rebuilt. A row matches when its
     * resource is in the list and either it belongs to the "data.device.full" entity with the
     * current billing cycle, or its entity is one of the policy's entity ids and its period is the
     * current data period.
     */
    private void deleteCurrentCycleData(List resourcesList)throws DataAccessException {
        DeleteQuery deleteQuery = new DeleteQueryImpl("DataTrackingSummary");
        deleteQuery.addJoin(new Join("DataTrackingSummary", "DataEntity", new String[]{"ENTITY_ID"}, new String[]{"ENTITY_ID"}, 2));
        deleteQuery.addJoin(new Join("DataTrackingSummary", "DataTrackingPeriods", new String[]{"PERIOD_ID"}, new String[]{"PERIOD_ID"}, 2));
        Criteria deviceEntityCriteria = new Criteria(new Column("DataEntity", "ENTITY_IDENTIFIER"), "data.device.full", 0);
        Criteria currentCycleCriteria = new Criteria(new Column("DataTrackingSummary", "BILLING_CYCLE"), DataUsageConstants.DataUsages.BillingCycle.currentCycle, 0);
        Criteria crResources = new Criteria(new Column("DataTrackingSummary", "RESOURCE_ID"), resourcesList.toArray(), 8);
        // Built from getEntityIds, so only entity ids that were set on telecomProfileDetails take
        // part in the second branch.
        Criteria crEntityType = new Criteria(new Column("DataEntity", "ENTITY_ID"), getEntityIds().toArray(), 8);
        Criteria currCyclePeriod = new Criteria(new Column("DataTrackingPeriods", "PERIOD_ID"), telecomProfileDetails.getDataPeriod().getPeriodID(), 0);
        // Grouping as (A and B) or (C and D), then and-ed with the resource filter, keeps the
        // resource restriction on both branches; dropping the outer and would delete rows for
        // every device.
        deleteQuery.setCriteria((deviceEntityCriteria.and(currentCycleCriteria).or(crEntityType.and(currCyclePeriod))).and(crResources));
        MDMUtil.getPersistence().delete(deleteQuery);
        logger.log(Level.INFO,"Deleted current cycle data tracked for  resources {0}",new Object[]{resourcesList});
    }

    /**
     * Returns the non-null entity ids in the order total, roaming, domestic; the list is empty
     * when none were set.
     */
    private List getEntityIds(){
        List entityList = new ArrayList();
        if(telecomProfileDetails.getTotalEntityId()!=null){
            entityList.add(telecomProfileDetails.getTotalEntityId());
        }
        if(telecomProfileDetails.getRoamingEntityId()!=null){
            entityList.add(telecomProfileDetails.getRoamingEntityId());
        }
        if(telecomProfileDetails.getDomesticEntityId()!=null){
            entityList.add(telecomProfileDetails.getDomesticEntityId());
        }
        return entityList;
    }

    /**
     * Builds one row per device in res with three optional sums: total, domestic and roaming usage
     * from DataTrackingHistory within the current data period. Each sum comes from its own grouped
     * inner query joined back to ManagedDevice on RESOURCE_ID.
     */
    private DMDataSetWrapper getDataUsageSummaryForGivenResources(List res)throws Exception {


        //outer query
        SelectQuery query = new SelectQueryImpl(Table.getTable("ManagedDevice"));

        // This resource filter is on DataTrackingHistory, so it applies inside each inner query,
        // and the same object is reused by all three.
        Criteria resCriteria = new Criteria(Column.getColumn("DataTrackingHistory", "RESOURCE_ID"), res.toArray(), 8);
        // Keeps only history rows whose period start and end are compared against the bounds of
        // the current data period, so older cycles are excluded from the sums.
        Criteria criteria2 = new Criteria(Column.getColumn("DataTrackingPeriods", "PERIOD_START_TIME"), telecomProfileDetails.getDataPeriod().getStartTime(), 4);
        Criteria dataPeriodFilter = criteria2.and(new Criteria(Column.getColumn("DataTrackingPeriods", "PERIOD_END_TIME"), telecomProfileDetails.getDataPeriod().getEndTime(), 6));
        // Grouping by RESOURCE_ID makes each inner query return at most one summed row per device,
        // which keeps the outer joins one-to-one.
        List groupByColumn = new ArrayList();
        groupByColumn.add(new Column("DataTrackingHistory", "RESOURCE_ID"));

        //Inner query for Total usage
        SelectQuery totalInnerQuery = new SelectQueryImpl(Table.getTable("DataTrackingHistory"));
        totalInnerQuery.addJoin(new Join("DataTrackingHistory", "DataEntity", new String[]{"ENTITY_ID"}, new String[]{"ENTITY_ID"}, 2));
        totalInnerQuery.addJoin(new Join("DataTrackingHistory", "DataTrackingPeriods", new String[]{"PERIOD_ID"}, new String[]{"PERIOD_ID"}, 2));
        Criteria entityTypeCriteria = new Criteria(Column.getColumn("DataEntity", "ENTITY_TYPE"), DataUsageConstants.DataUsages.DataEntities.TOTAL_TYPE, 0);
        // Every inner query also requires the "data.device.full" identifier, so only entities with
        // that identifier and the matching type are summed.
        entityTypeCriteria = entityTypeCriteria.and(new Criteria(Column.getColumn("DataEntity", "ENTITY_IDENTIFIER"), "data.device.full", 0));
        totalInnerQuery.setCriteria(resCriteria.and(dataPeriodFilter).and(entityTypeCriteria));
        totalInnerQuery.setGroupByClause(new GroupByClause(groupByColumn));
        Column usageColumn = Column.getColumn("DataTrackingHistory", "USAGE").summation();
        usageColumn.setColumnAlias("TotalUsage");
        totalInnerQuery.addSelectColumn(usageColumn);
        totalInnerQuery.addSelectColumn(new Column("DataTrackingHistory", "RESOURCE_ID"));

        //Inner query for Domestic usage
        SelectQuery mobileInnerQuery = new SelectQueryImpl(Table.getTable("DataTrackingHistory"));
        mobileInnerQuery.addJoin(new Join("DataTrackingHistory", "DataEntity", new String[]{"ENTITY_ID"}, new String[]{"ENTITY_ID"}, 2));
        mobileInnerQuery.addJoin(new Join("DataTrackingHistory", "DataTrackingPeriods", new String[]{"PERIOD_ID"}, new String[]{"PERIOD_ID"}, 2));
        // Same shape as the total query, differing only in the entity type, so the three sums are
        // computed over the same rows and period.
        Criteria mobileTypeCriteria = new Criteria(Column.getColumn("DataEntity", "ENTITY_TYPE"), DataUsageConstants.DataUsages.DataEntities.MOBILE_TYPE, 0);
        mobileTypeCriteria = mobileTypeCriteria.and(new Criteria(Column.getColumn("DataEntity", "ENTITY_IDENTIFIER"), "data.device.full", 0));

        mobileInnerQuery.setCriteria(resCriteria.and(dataPeriodFilter).and(mobileTypeCriteria));
        mobileInnerQuery.setGroupByClause(new GroupByClause(groupByColumn));
        Column usageColumn2 = Column.getColumn("DataTrackingHistory", "USAGE").summation();
        usageColumn2.setColumnAlias("DomesticUsage");
        mobileInnerQuery.addSelectColumn(usageColumn2);
        mobileInnerQuery.addSelectColumn(new Column("DataTrackingHistory", "RESOURCE_ID"));


        //inner query for Roaming Usage
        SelectQuery roamingInnerQuery = new SelectQueryImpl(Table.getTable("DataTrackingHistory"));
        roamingInnerQuery.addJoin(new Join("DataTrackingHistory", "DataEntity", new String[]{"ENTITY_ID"}, new String[]{"ENTITY_ID"}, 2));
        roamingInnerQuery.addJoin(new Join("DataTrackingHistory", "DataTrackingPeriods", new String[]{"PERIOD_ID"}, new String[]{"PERIOD_ID"}, 2));
        // Roaming sum uses the roaming entity type with the same identifier, resource and period
        // filters.
        Criteria roamingTypeCriteria = new Criteria(Column.getColumn("DataEntity", "ENTITY_TYPE"), DataUsageConstants.DataUsages.DataEntities.ROAMING_TYPE, 0);
        roamingTypeCriteria = roamingTypeCriteria.and(new Criteria(Column.getColumn("DataEntity", "ENTITY_IDENTIFIER"), "data.device.full", 0));

        roamingInnerQuery.setCriteria(resCriteria.and(dataPeriodFilter).and(roamingTypeCriteria));
        roamingInnerQuery.setGroupByClause(new GroupByClause(groupByColumn));
        Column usageColumn3 = Column.getColumn("DataTrackingHistory", "USAGE").summation();
        usageColumn3.setColumnAlias("RoamingUsage");
        roamingInnerQuery.addSelectColumn(usageColumn3);
        roamingInnerQuery.addSelectColumn(new Column("DataTrackingHistory", "RESOURCE_ID"));

        // OUTER QUERY RELATED

        DerivedTable dt1 = new DerivedTable("TotalUsageTable", totalInnerQuery);
        DerivedTable dt2 = new DerivedTable("DomesticUsageTable", mobileInnerQuery);
        DerivedTable dt3 = new DerivedTable("RoamingUsageTable", roamingInnerQuery);

        // Each derived table is joined to ManagedDevice by RESOURCE_ID; a device with no history
        // in a derived table gets a null for that sum, which the caller handles.
        query.addJoin(new Join(Table.getTable("ManagedDevice"), dt1, new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 1));
        query.addJoin(new Join(Table.getTable("ManagedDevice"), dt2, new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 1));
        query.addJoin(new Join(Table.getTable("ManagedDevice"), dt3, new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 1));

        // The aliases here must match the names read by getValue in reComputeBillingCycleChanges.
        query.addSelectColumn(new Column("TotalUsageTable", "TotalUsage", "TotalUsage"));
        query.addSelectColumn(new Column("DomesticUsageTable", "DomesticUsage", "DomesticUsage"));
        query.addSelectColumn(new Column("RoamingUsageTable", "RoamingUsage", "RoamingUsage"));
        query.addSelectColumn(new Column("ManagedDevice", "RESOURCE_ID"));

        // The outer filter limits the result to this chunk's devices; ids in res that have no
        // ManagedDevice row produce no result row and so get no summary.
        Criteria crMDResources = new Criteria(Column.getColumn("ManagedDevice", "RESOURCE_ID"), res.toArray(), 8);
        query.setCriteria(crMDResources);
        // The caller iterates the returned wrapper with next to build the summary rows.
        return DMDataSetWrapper.executeQuery(query);
    }

}
