/*
 * Reads data usage figures and policies through the persistence layer's select queries for the
 * API. A shared helper builds the query for the current billing cycle's whole-device summary rows
 * of one entity type. The customer summary adds a customer filter to that query and sorts its rows
 * into four buckets. A single device's lookup first fills in its policy details and then runs the
 * same helper twice, once for domestic usage and once for roaming usage. Any failure is logged and
 * rethrown as APIHTTPException COM0004.
 */
package com.me.mdm.server.datausage.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.dmj.core.BaseAPIModel;
import com.me.mdm.api.error.APIHTTPException;
import com.me.mdm.server.datausage.DataUsageConstants;
import com.me.mdm.server.device.api.model.datausage.DataUsageDeviceSummary;
import com.me.mdm.server.device.api.model.datausage.DataUsageGroupVerifyResponseModel;
import com.me.mdm.server.device.api.model.datausage.InventoryDataUsageModel;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The data usage (telecom expense) figures the API shows: the customer's devices by how much of
 * their limit they used in the current billing cycle, one device's usage against its policy, and
 * whether groups hold a data usage policy (profile type 8).
 */
public class DataUsageService {

    private static final Logger LOGGER = Logger.getLogger("TEMLogger");
    /**
     * Both policy lookups compare Profile.PROFILE_TYPE with this value to tell data usage policies
     * from other profiles.
     */
    private static final int DATA_USAGE_PROFILE_TYPE = 8;
    /**
     * getCurrentCycleSummaryQuery matches DataEntity.ENTITY_IDENTIFIER against this value, so
     * summary rows of other entity identifiers are left out.
     */
    private static final String DEVICE_ENTITY = "data.device.full";

    /**
     * The customer's devices with a current-cycle total usage figure, counted by the share of
     * their total limit they used: above 100 percent, 80 to 100, below 80, and no limit (no
     * percentage, as the policy sets no total limit).
     */
    public DataUsageDeviceSummary getDataUsageDeviceSummary(BaseAPIModel baseAPIModel) {
        try {
            // The helper has already set the cycle, type and entity criteria, so getCriteria()
            // below is non-null and the customer filter can be and-ed onto it; calling setCriteria
            // with only the new criteria would drop the cycle filter.
            SelectQuery query = getCurrentCycleSummaryQuery(DataUsageConstants.DataUsages.DataEntities.TOTAL_TYPE);
            // Resource holds CUSTOMER_ID. Because the join is inner, a summary row without a
            // matching resource row is dropped.
            query.addJoin(new Join("DataTrackingSummary", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            query.setCriteria(query.getCriteria().and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), baseAPIModel.getCustomerId(), QueryConstants.EQUAL)));
            DataObject dataObject = DataAccess.get(query);

            int above100 = 0;
            int between80And100 = 0;
            int less80 = 0;
            int noLimit = 0;
            // The tallies count summary rows, so each matching row adds one to exactly one bucket.
            // With no rows, all four counts stay 0.
            Iterator<Row> rows = dataObject.getRows("DataTrackingSummary");
            while (rows.hasNext()) {
                Object percentage = rows.next().get("USAGE_PERCENTAGE");
                // A null percentage is counted under no limit rather than under any percentage
                // bucket.
                if (percentage == null) {
                    noLimit++;
                } else if (((Number) percentage).doubleValue() > 100) {
                    above100++;
                } else if (((Number) percentage).doubleValue() >= 80) {
                    between80And100++;
                } else {
                    less80++;
                }
            }
            DataUsageDeviceSummary summary = new DataUsageDeviceSummary();
            summary.setAbove100(above100);
            summary.set_80To100(between80And100);
            summary.setLess80(less80);
            summary.setNoLimit(noLimit);
            return summary;
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while getting the data usage device summary", ex);
            throw new APIHTTPException("COM0004");
        }
    }

    /**
     * Whether any of the groups holds a data usage policy that is not being removed.
     */
    public DataUsageGroupVerifyResponseModel verifyIfTemPolicyIsAssociated(List<Long> groupIds) {
        // The model is built before the null or empty check. That way, no groups returns the
        // model's default without running a query, since an IN with no values is never issued.
        DataUsageGroupVerifyResponseModel response = new DataUsageGroupVerifyResponseModel();
        if (groupIds == null || groupIds.isEmpty()) {
            return response;
        }
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("RecentProfileForGroup"));
            query.addJoin(new Join("RecentProfileForGroup", "Profile", new String[]{"PROFILE_ID"}, new String[]{"PROFILE_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn("RecentProfileForGroup", "GROUP_ID"));
            query.addSelectColumn(Column.getColumn("RecentProfileForGroup", "PROFILE_ID"));
            // MARKED_FOR_DELETE false leaves out associations being removed. The inner join to
            // Profile supplies PROFILE_TYPE, so only data usage policies match.
            query.setCriteria(new Criteria(Column.getColumn("RecentProfileForGroup", "GROUP_ID"), groupIds.toArray(), QueryConstants.IN)
                    .and(new Criteria(Column.getColumn("RecentProfileForGroup", "MARKED_FOR_DELETE"), Boolean.FALSE, QueryConstants.EQUAL))
                    .and(new Criteria(Column.getColumn("Profile", "PROFILE_TYPE"), DATA_USAGE_PROFILE_TYPE, QueryConstants.EQUAL)));
            // A single matching row of any listed group makes the answer true. The method does not
            // report which group holds the policy.
            response.setIsTemPolicyAssociated(!DataAccess.get(query).isEmpty());
            return response;
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while verifying the data usage policy of groups " + groupIds, ex);
            throw new APIHTTPException("COM0004");
        }
    }

    /**
     * The device's data usage policy (name, billing cycle, domestic and roaming limits, unit) and
     * its domestic and roaming usage in the current cycle. A device without a data usage policy
     * gets only the usage figures it has.
     */
    public InventoryDataUsageModel getDataUsageSummaryForDevice(Long deviceId) {
        InventoryDataUsageModel model = new InventoryDataUsageModel();
        try {
            // The policy details come first. When the device has no policy, they leave the model
            // untouched and the usage figures are still read, each being null when there is no
            // row.
            setPolicyDetails(model, deviceId);
            model.setDomesticUsed(getCurrentCycleUsage(deviceId, DataUsageConstants.DataUsages.DataEntities.MOBILE_TYPE));
            model.setRoamingUsed(getCurrentCycleUsage(deviceId, DataUsageConstants.DataUsages.DataEntities.ROAMING_TYPE));
            return model;
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while getting the data usage of device " + deviceId, ex);
            throw new APIHTTPException("COM0004");
        }
    }

    /**
     * Fills in the model from the device's current data usage policy. It returns without changes
     * when none is found.
     */
    private void setPolicyDetails(InventoryDataUsageModel model, Long deviceId) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("RecentProfileForResource"));
        query.addJoin(new Join("RecentProfileForResource", "Profile", new String[]{"PROFILE_ID"}, new String[]{"PROFILE_ID"}, Join.INNER_JOIN));
        // The inner joins chain from the profile's collection, through its config data and config
        // data item, to DataTrackingPolicy. A device whose profile lacks any link in that chain
        // gives no row.
        query.addJoin(new Join("RecentProfileForResource", "CfgDataToCollection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("CfgDataToCollection", "ConfigDataItem", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("ConfigDataItem", "DataTrackingPolicy", new String[]{"CONFIG_DATA_ITEM_ID"}, new String[]{"CONFIG_DATA_ITEM_ID"}, Join.INNER_JOIN));
        // A left join, so a policy with no usage levels still gives its name and billing cycle,
        // just with no limits or unit.
        query.addJoin(new Join("ConfigDataItem", "DataUsageLevels", new String[]{"CONFIG_DATA_ITEM_ID"}, new String[]{"CONFIG_DATA_ITEM_ID"}, Join.LEFT_JOIN));
        query.addSelectColumn(Column.getColumn("Profile", "PROFILE_ID"));
        query.addSelectColumn(Column.getColumn("Profile", "PROFILE_NAME"));
        query.addSelectColumn(Column.getColumn("DataTrackingPolicy", "CONFIG_DATA_ITEM_ID"));
        query.addSelectColumn(Column.getColumn("DataTrackingPolicy", "BILLING_CYCLE"));
        query.addSelectColumn(Column.getColumn("DataUsageLevels", "CONFIG_DATA_ITEM_ID"));
        query.addSelectColumn(Column.getColumn("DataUsageLevels", "TYPE"));
        query.addSelectColumn(Column.getColumn("DataUsageLevels", "MAXIMUM_DATA"));
        query.addSelectColumn(Column.getColumn("DataUsageLevels", "UNIT"));
        query.setCriteria(new Criteria(Column.getColumn("RecentProfileForResource", "RESOURCE_ID"), deviceId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("RecentProfileForResource", "MARKED_FOR_DELETE"), Boolean.FALSE, QueryConstants.EQUAL))
                .and(new Criteria(Column.getColumn("Profile", "PROFILE_TYPE"), DATA_USAGE_PROFILE_TYPE, QueryConstants.EQUAL)));
        DataObject policyDO = DataAccess.get(query);
        if (policyDO.isEmpty()) {
            return;
        }
        // With several matching policy rows, getFirstValue and getFirstRow take the first row the
        // DataObject holds, since the query sets no sort.
        model.setPolicyName((String) policyDO.getFirstValue("Profile", "PROFILE_NAME"));
        Row policyRow = policyDO.getFirstRow("DataTrackingPolicy");
        model.setBillingCycle((Integer) policyRow.get("BILLING_CYCLE"));
        // The level rows are filtered in memory to the chosen policy's CONFIG_DATA_ITEM_ID,
        // because the DataObject may also hold levels of other matched policy items.
        Iterator<Row> levels = policyDO.getRows("DataUsageLevels", new Criteria(Column.getColumn("DataUsageLevels", "CONFIG_DATA_ITEM_ID"), policyRow.get("CONFIG_DATA_ITEM_ID"), QueryConstants.EQUAL));
        while (levels.hasNext()) {
            Row level = levels.next();
            Integer type = (Integer) level.get("TYPE");
            // The unit is set from every level row, so the last row read decides it. A level of a
            // type other than domestic or roaming changes only the unit.
            model.setUnit((Integer) level.get("UNIT"));
            if (type == DataUsageConstants.DataUsages.DataBounds.DOMESTIC) {
                model.setDomesticLimit((Double) level.get("MAXIMUM_DATA"));
            } else if (type == DataUsageConstants.DataUsages.DataBounds.ROAMING) {
                model.setRoamingLimit((Double) level.get("MAXIMUM_DATA"));
            }
        }
    }

    /**
     * The device's usage of the entity type in the current billing cycle, or null without a
     * figure.
     */
    private Double getCurrentCycleUsage(Long deviceId, int entityType) throws Exception {
        SelectQuery query = getCurrentCycleSummaryQuery(entityType);
        // The resource filter is and-ed onto the helper's criteria, keeping the cycle, type and
        // whole-device filters.
        query.setCriteria(query.getCriteria().and(new Criteria(Column.getColumn("DataTrackingSummary", "RESOURCE_ID"), deviceId, QueryConstants.EQUAL)));
        DataObject dataObject = DataAccess.get(query);
        // Null here means the device has no summary row for this type in the current cycle.
        if (dataObject.isEmpty()) {
            return null;
        }
        // Only the first matching row is read. A null USAGE column also yields null rather than 0.
        Object usage = dataObject.getFirstValue("DataTrackingSummary", "USAGE");
        return usage == null ? null : ((Number) usage).doubleValue();
    }

    /**
     * Current-cycle summary rows of the whole-device entity of the given type.
     */
    private SelectQuery getCurrentCycleSummaryQuery(int entityType) {
        SelectQuery query = new SelectQueryImpl(Table.getTable("DataTrackingSummary"));
        // The inner join to DataEntity supplies ENTITY_TYPE and ENTITY_IDENTIFIER for the criteria
        // below. Summary rows without an entity row drop out.
        query.addJoin(new Join("DataTrackingSummary", "DataEntity", new String[]{"ENTITY_ID"}, new String[]{"ENTITY_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("DataTrackingSummary", "*"));
        // Callers and() onto this criteria, so it must be set here and not left empty.
        query.setCriteria(new Criteria(Column.getColumn("DataTrackingSummary", "BILLING_CYCLE"), DataUsageConstants.DataUsages.BillingCycle.currentCycle, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("DataEntity", "ENTITY_TYPE"), entityType, QueryConstants.EQUAL))
                .and(new Criteria(Column.getColumn("DataEntity", "ENTITY_IDENTIFIER"), DEVICE_ENTITY, QueryConstants.EQUAL)));
        return query;
    }
}
