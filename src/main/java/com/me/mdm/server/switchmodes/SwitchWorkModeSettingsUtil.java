/*
 * Builds and runs persistence queries that link managed devices to work mode sets, their modes and
 * custom groups, and turns the results into DataObjects, id lists, per-set counts and status
 * responses. A caller first loads a DataObject with one of the get...DO methods, then hands it to
 * the in-memory helpers. Those helpers filter the rows already loaded and run no new query;
 * getAssociatedGroupIdsForWorkModeWithPriority, pickGroupIdWithPriority,
 * checkIsNecessaryToUpdateSetDetails and currentlyDeviceAssociatedGroupIds are among them. Several
 * query methods catch every exception, log it to InventoryLog and return null, an empty list or
 * map, or an unfilled response. The methods that declare DataAccessException instead pass failures
 * to the caller. No state is shared between calls apart from the logger and the customer-filter
 * thread-local, which only getWorkModeDetailsDOAndAssociatedDevicesCount sets and resets.
 */
package com.me.mdm.server.switchmodes;

import com.adventnet.ds.query.CaseExpression;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.util.MDMUtil;
import com.me.devicemanagement.framework.server.customer.CustomerInfoThreadLocal;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.mdm.api.enrollment.agentsettings.WorkModeStatusModel;
import com.me.mdm.api.enrollment.agentsettings.WorkModeStatusResponse;
import com.me.mdm.api.error.APIHTTPException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SwitchWorkModeSettingsUtil {
    /**
     * Shared by every method for failure logging; all messages go to the "InventoryLog" logger
     * rather than one named after this class.
     */
    private static final Logger logger = Logger.getLogger("InventoryLog");

    /**
     * Loads, for each device in resourceIds, its group memberships, its ResourceToModeRel row and,
     * when present, its catalog entry and installed version of the app group appGroupId. Every
     * join is a LEFT JOIN, so a device with no group, no mode row or no such app still yields its
     * ManagedDevice row, with the other tables absent for it. Failures propagate as
     * DataAccessException.
     */
    public static DataObject getResourceToModeAndAppDetailsDO(List resourceIds, Long appGroupId) throws DataAccessException {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ManagedDevice"));
        selectQuery.addJoin(new Join("ManagedDevice", "CustomGroupMemberRel", new String[]{"RESOURCE_ID"}, new String[]{"MEMBER_RESOURCE_ID"}, Join.LEFT_JOIN));
        selectQuery.addJoin(new Join("ManagedDevice", "ResourceToModeRel", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
        // The app-group filter goes into the join condition rather than the WHERE clause. As a
        // WHERE filter it would drop devices lacking the app; in the join it only leaves their
        // MdAppCatalogToResource columns empty.
        Criteria appGroupIdCriteria = new Criteria(Column.getColumn("MdAppCatalogToResource", "APP_GROUP_ID"), appGroupId, QueryConstants.EQUAL);
        Criteria joinCriteria = new Criteria(Column.getColumn("ManagedDevice", "RESOURCE_ID"), Column.getColumn("MdAppCatalogToResource", "RESOURCE_ID"), QueryConstants.EQUAL);
        selectQuery.addJoin(new Join("ManagedDevice", "MdAppCatalogToResource", joinCriteria.and(appGroupIdCriteria), Join.LEFT_JOIN));
        // Chained off MdAppCatalogToResource, so a version is found only when the catalog row
        // exists and its INSTALLED_APP_ID matches an APP_ID; otherwise MdAppDetails stays empty
        // for that device.
        selectQuery.addJoin(new Join("MdAppCatalogToResource", "MdAppDetails", new String[]{"INSTALLED_APP_ID"},
                new String[]{"APP_ID"}, Join.LEFT_JOIN));

        // Only this WHERE condition limits the rows, so the result covers at most the devices
        // listed in resourceIds.
        Criteria resourceCriteria = new Criteria(Column.getColumn("ManagedDevice", "RESOURCE_ID"), resourceIds.toArray(), QueryConstants.IN);
        selectQuery.setCriteria(resourceCriteria);

        selectQuery.addSelectColumn(Column.getColumn("ManagedDevice", "RESOURCE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ManagedDevice", "PLATFORM_TYPE"));
        selectQuery.addSelectColumn(Column.getColumn("ManagedDevice", "AGENT_VERSION_CODE"));
        selectQuery.addSelectColumn(Column.getColumn("CustomGroupMemberRel", "*"));
        selectQuery.addSelectColumn(Column.getColumn("ResourceToModeRel", "*"));
        selectQuery.addSelectColumn(Column.getColumn("MdAppCatalogToResource", "RESOURCE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("MdAppCatalogToResource", "APP_GROUP_ID"));
        selectQuery.addSelectColumn(Column.getColumn("MdAppCatalogToResource", "INSTALLED_APP_ID"));
        selectQuery.addSelectColumn(Column.getColumn("MdAppDetails", "APP_ID"));
        selectQuery.addSelectColumn(Column.getColumn("MdAppDetails", "APP_VERSION"));
        return MDMUtil.getPersistence().get(selectQuery);
    }

    /**
     * Loads one device together with its group memberships, its ResourceToModeRel row, and the
     * set, mode-to-group links and mode details reached through that row's SET_ID. All joins are
     * LEFT JOINs, so a device without a mode row still returns its ManagedDevice and group rows,
     * which lets callers compare current groups against the work mode groups.
     */
    public static DataObject getResourceToModeAndGroupDO(Long resourceId) throws DataAccessException {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ManagedDevice"));
        selectQuery.addJoin(new Join("ManagedDevice", "CustomGroupMemberRel", new String[]{"RESOURCE_ID"}, new String[]{"MEMBER_RESOURCE_ID"}, Join.LEFT_JOIN));
        selectQuery.addJoin(new Join("ManagedDevice", "ResourceToModeRel", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
        // ModeToGroupRel and WorkModeSetDetails both hang off ResourceToModeRel.SET_ID;
        // ModeDetails then hangs off ModeToGroupRel, so mode details appear only for modes linked
        // to the device's set.
        selectQuery.addJoin(new Join("ResourceToModeRel", "ModeToGroupRel", new String[]{"SET_ID"}, new String[]{"SET_ID"}, Join.LEFT_JOIN));
        selectQuery.addJoin(new Join("ResourceToModeRel", "WorkModeSetDetails", new String[]{"SET_ID"}, new String[]{"SET_ID"}, Join.LEFT_JOIN));
        selectQuery.addJoin(new Join("ModeToGroupRel", "ModeDetails", new String[]{"MODE_ID"}, new String[]{"MODE_ID"}, Join.LEFT_JOIN));
        selectQuery.setCriteria(new Criteria(Column.getColumn("ManagedDevice", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL));
        selectQuery.addSelectColumn(Column.getColumn("ManagedDevice", "RESOURCE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("CustomGroupMemberRel", "*"));
        selectQuery.addSelectColumn(Column.getColumn("ResourceToModeRel", "*"));
        selectQuery.addSelectColumn(Column.getColumn("ModeToGroupRel", "*"));
        selectQuery.addSelectColumn(Column.getColumn("ModeDetails", "*"));
        selectQuery.addSelectColumn(Column.getColumn("WorkModeSetDetails", "*"));
        return MDMUtil.getPersistence().get(selectQuery);
    }

    /**
     * Fetches the full set, group-link and mode rows for one resource through the shared
     * inner-join query. Any failure is logged and turned into a null return, so callers must
     * null-check before reading rows.
     */
    public static DataObject getModeDetailsResourceDO(Long resourceId) {
        try {
            SelectQuery selectQuery = getModeDetailsForResourceQuery();
            selectQuery.setCriteria(new Criteria(Column.getColumn("ResourceToModeRel", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL));
            return MDMUtil.getPersistence().get(selectQuery);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while getModeDetailsResourceDO - {0", ex);
            return null;
        }
    }

    /**
     * Same as getModeDetailsResourceDO but for many resources. When criteria is non-null it is
     * ANDed to the resource IN filter, letting callers narrow by status or set. Returns null on
     * any failure.
     */
    public static DataObject getModeDetailsResourcesDO(List resourceIds, Criteria criteria) {
        try {
            SelectQuery selectQuery = getModeDetailsForResourceQuery();
            Criteria resourceCriteria = new Criteria(Column.getColumn("ResourceToModeRel", "RESOURCE_ID"), resourceIds.toArray(), QueryConstants.IN);
            if(criteria != null) {
                resourceCriteria = resourceCriteria.and(criteria);
            }
            selectQuery.setCriteria(resourceCriteria);
            return MDMUtil.getPersistence().get(selectQuery);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while getModeDetailsResourcesDO - {0", ex);
            return null;
        }
    }

    /**
     * Builds the shared query for the two getModeDetailsResource methods without a WHERE clause;
     * each caller must set its own criteria. All three joins are INNER JOINs, so a
     * ResourceToModeRel row is returned only if its SET_ID matches a set, that set has at least
     * one ModeToGroupRel row and that row's mode exists. A resource whose SET_ID is null is
     * therefore absent from the result.
     */
    private static SelectQuery getModeDetailsForResourceQuery() {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ResourceToModeRel"));
        selectQuery.addJoin(new Join("ResourceToModeRel", "WorkModeSetDetails", new String[]{"SET_ID"}, new String[]{"SET_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("WorkModeSetDetails", "ModeToGroupRel", new String[]{"SET_ID"}, new String[]{"SET_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("ModeToGroupRel", "ModeDetails", new String[]{"MODE_ID"}, new String[]{"MODE_ID"}, Join.INNER_JOIN));
        selectQuery.addSelectColumn(Column.getColumn("ResourceToModeRel", "*"));
        selectQuery.addSelectColumn(Column.getColumn("WorkModeSetDetails", "*"));
        selectQuery.addSelectColumn(Column.getColumn("ModeToGroupRel", "*"));
        selectQuery.addSelectColumn(Column.getColumn("ModeDetails", "*"));
        return selectQuery;
    }

    /**
     * Returns every set of the customer with its group links and modes, via
     * getWorkModeDetailsQuery; exceptions reach the caller.
     */
    public static DataObject getWorkModeDetailsDO(Long customerId) throws Exception {
        SelectQuery workModeQuery = getWorkModeDetailsQuery(customerId);
        return MDMUtil.getPersistence().get(workModeQuery);
    }

    /**
     * Extends the customer's set query with the custom group and Resource row (id and name) behind
     * each ModeToGroupRel.GROUP_ID, using LEFT JOINs so a link to a missing group still returns
     * the set. Exceptions propagate, but the finally block still runs.
     */
    public static DataObject getWorkModeDetailsDOAndAssociatedDevicesCount(Long customerId) throws Exception {
        DataObject dataObject = null;
        try {
            // Turns off the thread's customer filter for the query, presumably so the joined
            // Resource rows are not filtered out by it; the query still restricts sets by
            // CUSTOMER_ID in its own criteria.
            CustomerInfoThreadLocal.setSkipCustomerFilter("true");
            SelectQuery selectQuery = getWorkModeDetailsQuery(customerId);
            selectQuery.addJoin(new Join("ModeToGroupRel", "CustomGroup", new String[]{"GROUP_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
            selectQuery.addJoin(new Join("CustomGroup", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
            selectQuery.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("Resource", "NAME"));
            dataObject =  MDMUtil.getPersistence().get(selectQuery);
        } finally {
            // Runs even when the query throws, so the thread is not left with the filter skipped
            // for later queries. The flag is set to "false" rather than restored to any earlier
            // value.
            CustomerInfoThreadLocal.setSkipCustomerFilter("false");
        }
        return dataObject;
    }

    /**
     * Returns a map from SET_ID to a map holding SUCCESS_COUNT and TOTAL_COUNT for that set's
     * devices of the given customer. dataObject is only checked for emptiness: an empty one skips
     * the query and yields an empty map. A set with no matching devices gets no entry, and a query
     * failure is logged and yields whatever was collected so far.
     */
    public static HashMap getWorkModeSetDetailDeviceCount(Long customerId, DataObject dataObject) {
        HashMap deploymentStatusDetails = new HashMap();
        if(!dataObject.isEmpty()){
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ResourceToModeRel"));
            selectQuery.addJoin(new Join("ResourceToModeRel", "WorkModeSetDetails", new String[]{"SET_ID"}, new String[]{"SET_ID"}, Join.INNER_JOIN));
            // The INNER JOIN to ManagedDevice lets the MANAGED_STATUS filter below drop mode rows
            // of devices whose status is not 2 from both counts.
            selectQuery.addJoin(new Join("ResourceToModeRel", "ManagedDevice", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            Criteria customerCriteria = new Criteria(Column.getColumn("WorkModeSetDetails", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
            Criteria managedStatusCriteria = new Criteria(Column.getColumn("ManagedDevice", "MANAGED_STATUS"), 2, QueryConstants.EQUAL);
            selectQuery.setCriteria(customerCriteria.and(managedStatusCriteria));

            // TOTAL_COUNT is a plain COUNT of RESOURCE_ID per set. SUCCESS_COUNT below goes
            // through the distinct-count helper, so the two may differ in how repeated ids are
            // counted.
            Column allDeviceCount = new Column("ResourceToModeRel", "RESOURCE_ID");
            allDeviceCount = allDeviceCount.count();
            allDeviceCount.setColumnAlias("TOTAL_COUNT");
            selectQuery.addSelectColumn(allDeviceCount);

            // The CASE yields RESOURCE_ID only when CURRENT_STATUS is 6 and nothing otherwise, so
            // counting it gives the number of rows with that status. For example, set rows with
            // statuses 6, 6 and 3 give SUCCESS_COUNT 2 and TOTAL_COUNT 3.
            CaseExpression successCount = new CaseExpression("SUCCESS_COUNT");
            successCount.addWhen(new Criteria(Column.getColumn("ResourceToModeRel", "CURRENT_STATUS"), 6, QueryConstants.EQUAL), Column.getColumn("ResourceToModeRel", "RESOURCE_ID"));
            selectQuery.addSelectColumn(MDMUtil.getInstance().getDistinctCountCaseExpressionColumn(successCount, 4, "SUCCESS_COUNT"));

            Column setIdColumn = Column.getColumn("ResourceToModeRel", "SET_ID");
            selectQuery.addSelectColumn(setIdColumn);
            // Grouping by SET_ID produces one result row per set, which is why each loop pass
            // below stores exactly one entry under its setId.
            GroupByClause groupByClause = new GroupByClause(Arrays.asList(setIdColumn));
            selectQuery.setGroupByClause(groupByClause);
            selectQuery.addSortColumn(new SortColumn("ResourceToModeRel", "SET_ID", true));

            try{
                DMDataSetWrapper dmDataSetWrapper = DMDataSetWrapper.executeQuery(selectQuery);
                while(dmDataSetWrapper.next()){
                    HashMap setDeploymentDetails = new HashMap();
                    setDeploymentDetails.put("SUCCESS_COUNT", dmDataSetWrapper.getValue("SUCCESS_COUNT"));
                    setDeploymentDetails.put("TOTAL_COUNT", dmDataSetWrapper.getValue("TOTAL_COUNT"));
                    // The cast assumes the driver returns SET_ID as a Long; a different numeric
                    // type would throw, and the catch would log it and stop filling the map.
                    Long setId = (Long) dmDataSetWrapper.getValue("SET_ID");
                    deploymentStatusDetails.put(setId, setDeploymentDetails);
                }
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Exception while getWorkModeSetDetailDeviceCount - {0}", ex);
            }
        }
        return deploymentStatusDetails;
    }

    /**
     * Builds the query behind both getWorkModeDetails methods. The INNER JOINs drop sets with no
     * ModeToGroupRel row or whose mode is missing. Rows are sorted by SET_ID ascending, and the
     * CUSTOMER_ID filter keeps other customers' sets out.
     */
    private static SelectQuery getWorkModeDetailsQuery(Long customerId) {
        SelectQuery workModeQuery = new SelectQueryImpl(Table.getTable("WorkModeSetDetails"));
        workModeQuery.addJoin(new Join("WorkModeSetDetails", "ModeToGroupRel", new String[]{"SET_ID"}, new String[]{"SET_ID"}, Join.INNER_JOIN));
        workModeQuery.addJoin(new Join("ModeToGroupRel", "ModeDetails", new String[]{"MODE_ID"}, new String[]{"MODE_ID"}, Join.INNER_JOIN));

        workModeQuery.setCriteria(new Criteria(Column.getColumn("WorkModeSetDetails", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));

        workModeQuery.addSelectColumn(Column.getColumn("WorkModeSetDetails", "*"));
        workModeQuery.addSelectColumn(Column.getColumn("ModeToGroupRel", "*"));
        workModeQuery.addSelectColumn(Column.getColumn("ModeDetails", "*"));
        workModeQuery.addSortColumn(new SortColumn("WorkModeSetDetails", "SET_ID", true));

        return workModeQuery;
    }

    /**
     * Reads GROUP_ID values from ModeToGroupRel rows already loaded in modeDetailsDO, without
     * querying. With a setId only that set's links are read; with null, every loaded link is.
     * Errors are logged and give an empty list.
     */
    public static List getAssociatedGroupIdsForWorkMode(DataObject modeDetailsDO, Long setId) {
        List workModeSettingsAssociatedGroupIds = new ArrayList();
        try {
            Iterator modeSettingsAssociatedGroupItr = null;
            if (setId != null) {
                modeSettingsAssociatedGroupItr = modeDetailsDO.getRows("ModeToGroupRel", new Criteria(Column.getColumn("ModeToGroupRel", "SET_ID"), setId, QueryConstants.EQUAL));
            } else {
                modeSettingsAssociatedGroupItr = modeDetailsDO.getRows("ModeToGroupRel");
            }
            workModeSettingsAssociatedGroupIds = DBUtil.getColumnValuesAsList(modeSettingsAssociatedGroupItr, "GROUP_ID");
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while getWorkModeAssociatedGroupIds - {0}", ex);
        }
        return workModeSettingsAssociatedGroupIds;
    }

    /**
     * Builds one list of group ids ordered set by set: for each WorkModeSetDetails row, the
     * GROUP_IDs linked to its SET_ID are appended together. pickGroupIdWithPriority treats earlier
     * entries as higher priority. An empty DataObject or an error gives an empty list, and a group
     * linked to two sets appears twice.
     */
    public static List getAssociatedGroupIdsForWorkModeWithPriority(DataObject modeDetailsDO) {
        List workModeSettingsAssociatedGroupIds = new ArrayList();
        try {
            if(!modeDetailsDO.isEmpty()){
                Iterator setDetailsIterator = modeDetailsDO.getRows("WorkModeSetDetails");
                while(setDetailsIterator.hasNext()){
                    Row setDetailsRow = (Row) setDetailsIterator.next();
                    Long setId = (Long) setDetailsRow.get("SET_ID");
                    Iterator modeSettingsAssociatedGroupItr = modeDetailsDO.getRows("ModeToGroupRel", new Criteria(Column.getColumn("ModeToGroupRel", "SET_ID"), setId, QueryConstants.EQUAL));
                    workModeSettingsAssociatedGroupIds.addAll(DBUtil.getColumnValuesAsList(modeSettingsAssociatedGroupItr, "GROUP_ID"));
                }
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while getWorkModeAssociatedGroupIds - {0}", ex);
        }
        return workModeSettingsAssociatedGroupIds;
    }

    /**
     * Walks the priority list, not the device's list, so the first priority group the device
     * belongs to wins. Example: device groups [5, 9] and priority [9, 5, 7] give 9, even though 5
     * comes first for the device. Returns null when either list is empty or the lists share no id.
     */
    public static Long pickGroupIdWithPriority(List<Long> deviceAssociatedGroupIds, List<Long> workModeEnabledGroupIdsWithPriority) {
        if (deviceAssociatedGroupIds.isEmpty() || workModeEnabledGroupIdsWithPriority.isEmpty()) {
            return null;
        }
        for (Long groupId : workModeEnabledGroupIdsWithPriority) {
            if (deviceAssociatedGroupIds.contains(groupId)) {
                return groupId;
            }
        }
        return null;
    }

    /**
     * Runs the eligibility query and returns the RESOURCE_IDs of the matching ManagedDevice rows.
     * Any exception, including one from building the query, is logged and gives an empty list.
     * skipAlreadyConfiguredSetIds must be non-null, because the query builder calls isEmpty on it.
     */
    public static List getWorkModeEligibleDevices(Long customerId, List workModeAssociatedGroupIds, List skipAlreadyConfiguredSetIds) {
        List deviceList = new ArrayList();
        try {
            SelectQuery selectQuery = getWorkModeApplicableResourceQuery(customerId, workModeAssociatedGroupIds, skipAlreadyConfiguredSetIds);
            DataObject deviceListDO = MDMUtil.getPersistence().get(selectQuery);
            Iterator deviceListIterator = deviceListDO.getRows("ManagedDevice");
            deviceList = DBUtil.getColumnValuesAsList(deviceListIterator, "RESOURCE_ID");
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while getting workModeEligible devices - {0}", ex);
        }
        return deviceList;
    }

    /**
     * Selects devices of customerId with PLATFORM_TYPE 1, MANAGED_STATUS 2 and a model type of 1
     * or 2 that belong to at least one of workModeAssociatedGroupIds. The INNER JOINs to
     * MdDeviceInfo, MdModelInfo and CustomGroupMemberRel also drop devices with no device info, no
     * model row or no group membership.
     */
    private static SelectQuery getWorkModeApplicableResourceQuery(Long customerId, List workModeAssociatedGroupIds, List alreadyConfiguredSetIds) {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ManagedDevice"));
        selectQuery.addJoin(new Join("ManagedDevice", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("ManagedDevice", "MdDeviceInfo", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("MdDeviceInfo", "MdModelInfo", new String[]{"MODEL_ID"}, new String[]{"MODEL_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("ManagedDevice", "CustomGroupMemberRel", new String[]{"RESOURCE_ID"}, new String[]{"MEMBER_RESOURCE_ID"}, Join.INNER_JOIN));
        selectQuery.addSelectColumn(Column.getColumn("ManagedDevice", "RESOURCE_ID"));

        Criteria platformCriteria = new Criteria(Column.getColumn("ManagedDevice", "PLATFORM_TYPE"), 1, QueryConstants.EQUAL);
        Criteria managedCriteria = new Criteria(Column.getColumn("ManagedDevice", "MANAGED_STATUS"), 2, QueryConstants.EQUAL);
        Criteria customerCriteria = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
        Criteria groupIdCriteria = new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), workModeAssociatedGroupIds.toArray(), QueryConstants.IN);
        // These model types match the ones isDeviceSupportsSwitchWorkMode accepts, together with
        // platform type 1, so both checks agree on which devices qualify.
        List<Integer> modelTypes = new ArrayList<>();
        modelTypes.add(1);
        modelTypes.add(2);
        Criteria modelCriteria = new Criteria(Column.getColumn("MdModelInfo", "MODEL_TYPE"), modelTypes.toArray(), QueryConstants.IN);
        Criteria allCriteria = platformCriteria.and(customerCriteria)
                                                .and(groupIdCriteria)
                                                .and(modelCriteria)
                                                .and(managedCriteria);

        if(!alreadyConfiguredSetIds.isEmpty()) {
            //exclude devices already configured with the given sets
            SelectQuery subQuery = new SelectQueryImpl(Table.getTable("ResourceToModeRel"));
            subQuery.addJoin(new Join("ResourceToModeRel", "WorkModeSetDetails", new String[]{"SET_ID"}, new String[]{"SET_ID"}, Join.INNER_JOIN));
            Criteria setCriteria = new Criteria(Column.getColumn("WorkModeSetDetails", "SET_ID"), alreadyConfiguredSetIds.toArray(), QueryConstants.IN);
            Criteria customerIdCriteria = new Criteria(Column.getColumn("WorkModeSetDetails", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
            subQuery.setCriteria(setCriteria.and(customerIdCriteria));
            subQuery.addSelectColumn(Column.getColumn("ResourceToModeRel", "RESOURCE_ID"));

            Column derivedColumn = new DerivedColumn("DerivedColResourceToModeRel", subQuery);
            Criteria skipAlreadyConfiguredDevice = new Criteria(Column.getColumn("ManagedDevice", "RESOURCE_ID"), derivedColumn, QueryConstants.NOT_IN);
            allCriteria = allCriteria.and(skipAlreadyConfiguredDevice);
        }
        // Set only after the optional exclusion has been ANDed in; setting it earlier would leave
        // out the exclusion.
        selectQuery.setCriteria(allCriteria);
        return selectQuery;
    }

    /**
     * Returns true when setId is null. Otherwise it checks whether any loaded ModeToGroupRel row
     * of that set links one of currentAssociatedGroupIds, and returns true only if none does.
     * Example: set 4 links groups [10, 11]; current groups [12] give true, while [11, 12] give
     * false.
     */
    public static boolean checkIsNecessaryToUpdateSetDetails(DataObject modeDetailsDO, Long setId, List currentAssociatedGroupIds) throws DataAccessException {
        if(setId == null) {
            return true;
        }
        Criteria currentSetCriteria = new Criteria(Column.getColumn("ModeToGroupRel", "SET_ID"), setId, QueryConstants.EQUAL);
        Criteria associatedGroupIdCriteria = new Criteria(Column.getColumn("ModeToGroupRel", "GROUP_ID"), currentAssociatedGroupIds.toArray(), QueryConstants.IN);
        Iterator modeToGroupIterator = modeDetailsDO.getRows("ModeToGroupRel", currentSetCriteria.and(associatedGroupIdCriteria));
        List currentAssociatedGroups = DBUtil.getColumnValuesAsList(modeToGroupIterator, "GROUP_ID");
        return currentAssociatedGroups.isEmpty();
    }

    /**
     * Returns null when modeId is null. Otherwise it reads GROUP_ID from the ModeToGroupRel row
     * for that mode in dataObject, so such a row must have been loaded; if several match, getRow
     * picks one of them.
     */
    public static Long getAssociatedGroupIdForMode(Long modeId, DataObject dataObject) throws DataAccessException {
        Long currentGroupId = null;
        if (modeId != null) {
            Row currentModeToGroupRel = dataObject.getRow("ModeToGroupRel", new Criteria(Column.getColumn("ModeToGroupRel", "MODE_ID"), modeId, QueryConstants.EQUAL));
            currentGroupId = (Long) currentModeToGroupRel.get("GROUP_ID");
        }
        return currentGroupId;
    }

    /**
     * Filters the loaded membership rows to those of resourceId whose group is in eligibleGroupIds
     * and returns those group ids. This yields the device-side list that pickGroupIdWithPriority
     * compares against the priority list.
     */
    public static List currentlyDeviceAssociatedGroupIds(Long resourceId, List eligibleGroupIds,  DataObject dataObject) throws DataAccessException {
        Criteria resourceCriteria = new Criteria(Column.getColumn("CustomGroupMemberRel", "MEMBER_RESOURCE_ID"), resourceId, QueryConstants.EQUAL);
        Criteria groupIdCriteria = new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), eligibleGroupIds.toArray(), QueryConstants.IN);
        Iterator associatedGroupIterator = dataObject.getRows("CustomGroupMemberRel", resourceCriteria.and(groupIdCriteria));
        return DBUtil.getColumnValuesAsList(associatedGroupIterator, "GROUP_RESOURCE_ID");
    }

    /**
     * Returns columnName from the first row of tableName in modeDetailsDO matching criteria, or
     * null when no row matches. A null therefore means either that no row matched or that the
     * column itself is null.
     */
    public static Object getColumnDetailsFromDO(Criteria criteria, DataObject modeDetailsDO, String tableName, String columnName) throws DataAccessException {
        Row rowDetails = modeDetailsDO.getRow(tableName, criteria);
        if(rowDetails != null) {
            return rowDetails.get(columnName);
        }
        return null;
    }

    /**
     * Decides support from the stored device properties alone: platform type 1 with model type 1
     * or 2. Both keys must be present, because unboxing a missing value into int throws
     * NullPointerException and this method does not catch it.
     */
    public static Boolean isDeviceSupportsSwitchWorkMode(Long resourceId) {
        Boolean isDeviceSupports = false;
        HashMap deviceProperties = MDMUtil.getInstance().getMDMDeviceProperties(resourceId);
        int platformType = (int) deviceProperties.get("PLATFORM_TYPE");
        int modelType = (int) deviceProperties.get("MODEL_TYPE");
        if(platformType == 1 && (modelType == 2 || modelType == 1)) {
            isDeviceSupports = true;
        }
        return isDeviceSupports;
    }

    /**
     * Counts the devices of one set of one customer, restricted to MANAGED_STATUS 2, by
     * CURRENT_STATUS values 12, 3, 6 and 7, returned as four named counts. Any failure is logged
     * and returns the response with no counts set.
     */
    public static WorkModeStatusResponse getWorkModeSetDetailExecutionStatus(WorkModeStatusModel workModeStatusModel) {
        WorkModeStatusResponse workModeStatusResponse = new WorkModeStatusResponse();
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ResourceToModeRel"));
            selectQuery.addJoin(new Join("ResourceToModeRel", "WorkModeSetDetails", new String[]{"SET_ID"}, new String[]{"SET_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("ResourceToModeRel", "ManagedDevice", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            Criteria setIdCriteria = new Criteria(Column.getColumn("WorkModeSetDetails", "SET_ID"), workModeStatusModel.getSetId(), QueryConstants.EQUAL);
            Criteria managedStatusCriteria = new Criteria(Column.getColumn("ManagedDevice", "MANAGED_STATUS"), 2, QueryConstants.EQUAL);
            Criteria customerIdCriteria = new Criteria(Column.getColumn("WorkModeSetDetails", "CUSTOMER_ID"), workModeStatusModel.getCustomerId(), QueryConstants.EQUAL);
            // Both SET_ID and CUSTOMER_ID are required, so a set id belonging to another customer
            // matches no rows instead of exposing that customer's counts.
            selectQuery.setCriteria(setIdCriteria.and(customerIdCriteria).and(managedStatusCriteria));

            // YET_TO_APPLY_COUNT
            CaseExpression yetToApplyCount = new CaseExpression("YET_TO_APPLY_COUNT");
            // Each CASE yields RESOURCE_ID only for its own status value, so each distinct count
            // covers a separate status bucket. Devices with any other status are counted in none
            // of the four.
            yetToApplyCount.addWhen(new Criteria(Column.getColumn("ResourceToModeRel", "CURRENT_STATUS"), 12, QueryConstants.EQUAL), Column.getColumn("ResourceToModeRel", "RESOURCE_ID"));
            selectQuery.addSelectColumn(MDMUtil.getInstance().getDistinctCountCaseExpressionColumn(yetToApplyCount, 4, "YET_TO_APPLY_COUNT"));

            // IN_PROGRESS_COUNT
            CaseExpression inProgressCount = new CaseExpression("IN_PROGRESS_COUNT");
            inProgressCount.addWhen(new Criteria(Column.getColumn("ResourceToModeRel", "CURRENT_STATUS"), 3, QueryConstants.EQUAL), Column.getColumn("ResourceToModeRel", "RESOURCE_ID"));
            selectQuery.addSelectColumn(MDMUtil.getInstance().getDistinctCountCaseExpressionColumn(inProgressCount, 4, "IN_PROGRESS_COUNT"));

            // SUCCESS_COUNT
            CaseExpression successCount = new CaseExpression("SUCCESS_COUNT");
            successCount.addWhen(new Criteria(Column.getColumn("ResourceToModeRel", "CURRENT_STATUS"), 6, QueryConstants.EQUAL), Column.getColumn("ResourceToModeRel", "RESOURCE_ID"));
            selectQuery.addSelectColumn(MDMUtil.getInstance().getDistinctCountCaseExpressionColumn(successCount, 4, "SUCCESS_COUNT"));

            // FAILED_COUNT
            CaseExpression failedCount = new CaseExpression("FAILED_COUNT");
            failedCount.addWhen(new Criteria(Column.getColumn("ResourceToModeRel", "CURRENT_STATUS"), 7, QueryConstants.EQUAL), Column.getColumn("ResourceToModeRel", "RESOURCE_ID"));
            selectQuery.addSelectColumn(MDMUtil.getInstance().getDistinctCountCaseExpressionColumn(failedCount, 4, "FAILED_COUNT"));

            // No GROUP BY is set, so the aggregates return a single row; the loop reads that row,
            // and the values are cast to Integer.
            DMDataSetWrapper dmDataSetWrapper = DMDataSetWrapper.executeQuery(selectQuery);
            while (dmDataSetWrapper.next()) {
                workModeStatusResponse.setYetToApplyCount((Integer) dmDataSetWrapper.getValue("YET_TO_APPLY_COUNT"));
                workModeStatusResponse.setInProgressCount((Integer) dmDataSetWrapper.getValue("IN_PROGRESS_COUNT"));
                workModeStatusResponse.setSuccessCount((Integer) dmDataSetWrapper.getValue("SUCCESS_COUNT"));
                workModeStatusResponse.setFailedCount((Integer) dmDataSetWrapper.getValue("FAILED_COUNT"));
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while getWorkModeSetDetailExecutionStatus - {0}", ex);
        }
        return workModeStatusResponse;
    }

    /**
     * Checks that the requested set exists for the requested customer before any status is read. A
     * missing set throws COM0008, and any other failure is logged and rethrown as COM0004.
     */
    public static void validateStatusRequest(WorkModeStatusModel workModeStatusModel) throws APIHTTPException {
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("WorkModeSetDetails"));
            Criteria customerCriteria = new Criteria(Column.getColumn("WorkModeSetDetails", "CUSTOMER_ID"), workModeStatusModel.getCustomerId(), QueryConstants.EQUAL);
            Criteria setIdCriteria = new Criteria(Column.getColumn("WorkModeSetDetails", "SET_ID"), workModeStatusModel.getSetId(), QueryConstants.EQUAL);
            selectQuery.setCriteria(customerCriteria.and(setIdCriteria));
            selectQuery.addSelectColumn(Column.getColumn("WorkModeSetDetails", "SET_ID"));
            DataObject setDetailsDO = MDMUtil.getPersistence().get(selectQuery);
            if(setDetailsDO.isEmpty()) {
                throw new APIHTTPException("COM0008");
            }
        } catch (APIHTTPException ex) {
            throw ex;
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while validateStatusRequest - {0}", ex);
            throw new APIHTTPException("COM0004");
        }
    }

    /**
     * Returns the resource ids of this customer's ResourceToModeRel rows whose SET_ID is null,
     * found by joining through ManagedDevice and Resource to read CUSTOMER_ID. No match or an
     * error gives an empty list.
     */
    public static List getWorkModeAssociatedResourceIds(Long customerId) {
        List resourceIds = new ArrayList();
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ResourceToModeRel"));
            selectQuery.addJoin(new Join("ResourceToModeRel", "ManagedDevice", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("ManagedDevice", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));

            // The criteria compares SET_ID with a null value through the query API rather than a
            // literal SQL "= NULL".
            Criteria setCriteria = new Criteria(Column.getColumn("ResourceToModeRel", "SET_ID"), null,QueryConstants.EQUAL);//resources no longer linked to a work mode set
            Criteria customerCriteria = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
            selectQuery.setCriteria(setCriteria.and(customerCriteria));
            selectQuery.addSelectColumn(Column.getColumn("ResourceToModeRel", "RESOURCE_ID"));
            DataObject resourceDO = MDMUtil.getPersistence().get(selectQuery);
            if(!resourceDO.isEmpty()) {
                Iterator resourceItr = resourceDO.getRows("ResourceToModeRel");
                resourceIds = DBUtil.getColumnValuesAsList(resourceItr, "RESOURCE_ID");
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while getAssociatedResourceIds for customerId - {0} - {1}", new Object[]{customerId, ex});
        }
        return resourceIds;
    }

    /**
     * Returns this customer's devices whose CURRENT_MODE_ID is among currentModeIds and not among
     * skipAlreadyConfiguredDevices, and that are not members of any group in
     * workModeAssociatedGroups. A device that left every work mode group while still holding one
     * of those modes is returned. Errors or no match give an empty list.
     */
    public static List getAlreadyConfiguredWorkModeDevices(Long customerId, List currentModeIds, List workModeAssociatedGroups, List skipAlreadyConfiguredDevices) {
        List resourceIds = new ArrayList();
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ResourceToModeRel"));
            selectQuery.addJoin(new Join("ResourceToModeRel", "ManagedDevice", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("ManagedDevice", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));

            //exclude devices that are members of the work mode groups
            SelectQuery subQuery = new SelectQueryImpl(Table.getTable("CustomGroupMemberRel"));
            subQuery.addSelectColumn(Column.getColumn("CustomGroupMemberRel", "MEMBER_RESOURCE_ID"));
            subQuery.setCriteria(new Criteria(Column.getColumn("CustomGroupMemberRel",
                    "GROUP_RESOURCE_ID"), workModeAssociatedGroups.toArray(), QueryConstants.IN));
            // The subquery is not tied to the customer; it lists members of the given groups from
            // any customer. The outer CUSTOMER_ID filter still limits the result to this
            // customer's devices.
            Column derivedColumn = new DerivedColumn("DerivedColAlias", subQuery);
            Criteria skipAlreadyConfiguredCriteria = new Criteria(Column.getColumn("ResourceToModeRel", "RESOURCE_ID"), derivedColumn, QueryConstants.NOT_IN);

            Criteria modeIdCriteria = new Criteria(Column.getColumn("ResourceToModeRel", "CURRENT_MODE_ID"), currentModeIds.toArray(), QueryConstants.IN);
            // This NOT IN compares CURRENT_MODE_ID with the values passed as
            // skipAlreadyConfiguredDevices, so rows are dropped by their mode id matching an entry
            // of that list.
            Criteria skipConfiguredDeviceCriteria = new Criteria(Column.getColumn("ResourceToModeRel", "CURRENT_MODE_ID"), skipAlreadyConfiguredDevices.toArray(), QueryConstants.NOT_IN);
            Criteria customerCriteria = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
            // All four conditions are ANDed, so a row must pass the mode inclusion, the mode
            // exclusion, the customer match and the group-membership exclusion to be returned.
            selectQuery.setCriteria(skipConfiguredDeviceCriteria.and(modeIdCriteria).and(customerCriteria).and(skipAlreadyConfiguredCriteria));
            selectQuery.addSelectColumn(Column.getColumn("ResourceToModeRel", "RESOURCE_ID"));
            DataObject resourceDO = MDMUtil.getPersistence().get(selectQuery);
            if(!resourceDO.isEmpty()) {
                Iterator resourceItr = resourceDO.getRows("ResourceToModeRel");
                resourceIds = DBUtil.getColumnValuesAsList(resourceItr, "RESOURCE_ID");
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while getAssociatedResourceIds for customerId - {0} - {1}", new Object[]{customerId, ex});
        }
        return resourceIds;
    }
}
