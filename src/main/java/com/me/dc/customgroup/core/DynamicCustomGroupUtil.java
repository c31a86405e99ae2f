package com.me.dc.customgroup.core;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Dynamic custom groups of the product; their criteria are those of SoMDynamicCustomGroupUtil.
 */
public class DynamicCustomGroupUtil extends SoMDynamicCustomGroupUtil {

    /**
     * The dynamic custom groups with a criterion on a script (a CRColumns column named SCRIPT_ID)
     * whose search values hold the script id; empty when the script is used by none.
     */
    public static List<Long> checkScriptUsageInCG(Long scriptId) throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(Table.getTable("CustomGroupToCriteriaRel"));
        query.addJoin(new Join("CustomGroupToCriteriaRel", "CriteriaColumnDetails", new String[]{"CRITERIA_COLUMN_ID"}, new String[]{"CRITERIA_COLUMN_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("CriteriaColumnDetails", "CRColumns", new String[]{"COLUMN_ID"}, new String[]{"COLUMN_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("CustomGroupToCriteriaRel", "*"));
        query.addSelectColumn(Column.getColumn("CriteriaColumnDetails", "*"));
        query.setCriteria(new Criteria(Column.getColumn("CRColumns", "COLUMN_NAME"), "SCRIPT_ID", QueryConstants.EQUAL, false));
        DataObject dataObject = SyMUtil.getPersistence().get(query);
        List<Long> groupIds = new ArrayList<>();
        Iterator rows = dataObject.getRows("CustomGroupToCriteriaRel");
        while (rows.hasNext()) {
            Row relRow = (Row) rows.next();
            Row criteriaRow = dataObject.getRow("CriteriaColumnDetails", new Criteria(Column.getColumn("CriteriaColumnDetails", "CRITERIA_COLUMN_ID"), relRow.get("CRITERIA_COLUMN_ID"), QueryConstants.EQUAL));
            Object values = criteriaRow == null ? null : criteriaRow.get("SEARCH_VALUE");
            Long groupId = (Long) relRow.get("GROUP_RESOURCE_ID");
            if (values != null && Arrays.asList(values.toString().split("\\$@\\$")).contains(String.valueOf(scriptId)) && !groupIds.contains(groupId)) {
                groupIds.add(groupId);
            }
        }
        return groupIds;
    }
    /**
     * The SQL of the query of the computers that meet the group's criteria (see
     * iterateCriteriaList), the criteria taken in order from the group's CriteriaColumnDetails.
     */
    public static String getDCGSQLQuery(long cgId) throws Exception {
        SelectQuery query = getDCGQuery(cgId);
        if (query == null) {
            throw new DataAccessException("Dynamic custom group " + cgId + " has no criteria to form its query");
        }
        return RelationalAPI.getInstance().getSelectSQL(query);
    }

    /** The query of the computers that meet the group's criteria; null when none can be formed. */
    public static SelectQuery getDCGQuery(long cgId) throws Exception {
        ArrayList criteriaList = new ArrayList();
        for (Object item : getCGFilterCriteria(cgId)) {
            HashMap criteria = (HashMap) item;
            HashMap queryCriteria = new HashMap();
            queryCriteria.put("andOr", criteria.get("logicalOperator"));
            queryCriteria.put("columnName", criteria.get("columnId"));
            queryCriteria.put("criteriaType", criteria.get("comparator"));
            queryCriteria.put("criteriaValue", String.join(",", (List<String>) criteria.get("criteriaValue")));
            criteriaList.add(queryCriteria);
        }
        return iterateCriteriaList(criteriaList, null);
    }
}
