package com.me.dc.customgroup.core;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.dcViewFilter.DCViewFilterUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Dynamic custom groups: groups whose members are the computers that meet their criteria. Each
 * criterion is a CriteriaColumnDetails row of the group (CustomGroupToCriteriaRel), in
 * CRITERIA_ORDER, on a report column (CRColumns) with a comparator, search values joined with
 * "$@$" and the logical operator that joins it to the criteria before it.
 */
public class SoMDynamicCustomGroupUtil {

    private static final Logger LOGGER = Logger.getLogger("CustomGroupLogger");

    protected static final String VALUE_SEPARATOR = "$@$";

    /**
     * The group's criteria in order, each a map of logicalOperator, columnId, comparator and
     * criteriaValue (the list of search values).
     */
    public static ArrayList getCGFilterCriteria(Long cgId) throws DataAccessException {
        ArrayList criteriaList = new ArrayList();
        Iterator rows = getCriteriaDO(Arrays.asList(cgId)).getRows("CriteriaColumnDetails");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            HashMap criteria = new HashMap();
            criteria.put("logicalOperator", row.get("LOGICAL_OPERATOR"));
            criteria.put("columnId", row.get("COLUMN_ID"));
            criteria.put("comparator", row.get("COMPARATOR"));
            List<String> values = new ArrayList<>();
            if (row.get("SEARCH_VALUE") != null) {
                values.addAll(Arrays.asList(row.get("SEARCH_VALUE").toString().split("\\$@\\$")));
            }
            criteria.put("criteriaValue", values);
            criteriaList.add(criteria);
        }
        return criteriaList;
    }

    /** The CriteriaColumnDetails rows of the groups with their CustomGroupToCriteriaRel rows, in CRITERIA_ORDER. */
    protected static DataObject getCriteriaDO(List groupIds) throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(Table.getTable("CustomGroupToCriteriaRel"));
        query.addJoin(new Join("CustomGroupToCriteriaRel", "CriteriaColumnDetails", new String[]{"CRITERIA_COLUMN_ID"}, new String[]{"CRITERIA_COLUMN_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("CustomGroupToCriteriaRel", "*"));
        query.addSelectColumn(Column.getColumn("CriteriaColumnDetails", "*"));
        query.setCriteria(new Criteria(Column.getColumn("CustomGroupToCriteriaRel", "GROUP_RESOURCE_ID"), groupIds.toArray(), QueryConstants.IN));
        query.addSortColumn(new SortColumn(Column.getColumn("CriteriaColumnDetails", "CRITERIA_ORDER"), true));
        return SyMUtil.getPersistence().get(query);
    }

    /**
     * The query of the computers (Resource.RESOURCE_ID) that meet the criteria, each a map of andOr,
     * columnName (the CRColumns id), criteriaType (the comparator) and criteriaValue (the values
     * joined with ","), joined left to right; limited to resIds when any are given. The table of a
     * column is joined to Resource on RESOURCE_ID. Null when no criterion can be formed.
     */
    public static SelectQuery iterateCriteriaList(ArrayList criteriaList, Long[] resIds) throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(Table.getTable("Resource"));
        query.addJoin(new Join("Resource", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
        Set<String> joinedTables = new HashSet<>(Arrays.asList("resource", "managedcomputer"));
        Criteria groupCriteria = null;
        for (Object item : criteriaList) {
            Map criteria = (Map) item;
            Row columnRow = getCRColumnRow(Long.valueOf(String.valueOf(criteria.get("columnName"))));
            if (columnRow == null) {
                continue;
            }
            String tableName = (String) columnRow.get("TABLE_NAME");
            String values = criteria.get("criteriaValue") == null ? null : String.join(VALUE_SEPARATOR, String.valueOf(criteria.get("criteriaValue")).split(","));
            Criteria criterion = DCViewFilterUtil.getInstance().getDCViewFilterCriteria((String) columnRow.get("DATA_TYPE"), tableName,
                    (String) columnRow.get("COLUMN_NAME"), String.valueOf(criteria.get("criteriaType")), null, values, null);
            if (criterion == null) {
                continue;
            }
            if (joinedTables.add(tableName.toLowerCase())) {
                query.addJoin(new Join("Resource", tableName, new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
            }
            if (groupCriteria == null) {
                groupCriteria = criterion;
            } else if ("or".equalsIgnoreCase(String.valueOf(criteria.get("andOr")))) {
                groupCriteria = groupCriteria.or(criterion);
            } else {
                groupCriteria = groupCriteria.and(criterion);
            }
        }
        if (groupCriteria == null) {
            return null;
        }
        if (resIds != null && resIds.length > 0) {
            groupCriteria = groupCriteria.and(new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), resIds, QueryConstants.IN));
        }
        query.setCriteria(groupCriteria);
        return query;
    }

    private static Row getCRColumnRow(Long columnId) throws DataAccessException {
        DataObject dataObject = SyMUtil.getPersistence().get("CRColumns", new Criteria(Column.getColumn("CRColumns", "COLUMN_ID"), columnId, QueryConstants.EQUAL));
        return dataObject.isEmpty() ? null : dataObject.getFirstRow("CRColumns");
    }

    /**
     * For each of the groups that has criteria: whether its members can be worked out here (true),
     * or not because a criterion is on a column that is not shown (CRColumns.DISPLAY_STATUS false).
     * Groups without criteria are left out.
     */
    public static Map checkDynamicCGContainsNonVisibleCriteria(List groupIds) {
        Map<Long, Boolean> isTargetComputable = new HashMap<>();
        if (groupIds == null || groupIds.isEmpty()) {
            return isTargetComputable;
        }
        try {
            DataObject criteriaDO = getCriteriaDO(groupIds);
            Iterator relRows = criteriaDO.getRows("CustomGroupToCriteriaRel");
            while (relRows.hasNext()) {
                Row relRow = (Row) relRows.next();
                Long groupId = (Long) relRow.get("GROUP_RESOURCE_ID");
                Row criteriaRow = criteriaDO.getRow("CriteriaColumnDetails", new Criteria(Column.getColumn("CriteriaColumnDetails", "CRITERIA_COLUMN_ID"), relRow.get("CRITERIA_COLUMN_ID"), QueryConstants.EQUAL));
                Row columnRow = criteriaRow == null ? null : getCRColumnRow((Long) criteriaRow.get("COLUMN_ID"));
                boolean visible = columnRow != null && !Boolean.FALSE.equals(columnRow.get("DISPLAY_STATUS"));
                isTargetComputable.put(groupId, isTargetComputable.getOrDefault(groupId, Boolean.TRUE) && visible);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while checking the criteria of dynamic custom groups " + groupIds, ex);
        }
        return isTargetComputable;
    }
    /**
     * The processor types (families) the inventory found on the computers (InvProcessor.FAMILY), each
     * under its own name, as the processor type criterion of dynamic custom groups offers them; empty
     * when none are known or on failure.
     */
    public static java.util.Hashtable getProcessorTypeHashtable() {
        java.util.Hashtable processorTypes = new java.util.Hashtable();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("InvProcessor"));
            query.addSelectColumn(Column.getColumn("InvProcessor", "*"));
            Iterator rows = SyMUtil.getPersistence().get(query).getRows("InvProcessor");
            while (rows.hasNext()) {
                Object family = ((Row) rows.next()).get("FAMILY");
                if (family != null && !family.toString().trim().isEmpty()) {
                    processorTypes.put(family.toString().trim(), family.toString().trim());
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Exception while reading the processor types", ex);
        }
        return processorTypes;
    }
}
