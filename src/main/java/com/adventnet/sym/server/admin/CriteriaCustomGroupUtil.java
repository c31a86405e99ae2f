package com.adventnet.sym.server.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Criteria custom groups: groups whose members are the computers that meet their criteria
 * (CriteriaColumnDetails, through CustomGroupToCriteriaRel).
 */
public class CriteriaCustomGroupUtil {

    /**
     * The criteria of a group as written in its parameters: "andOr,columnName,criteriaType,
     * criteriaValue" for each criterion, the criteria separated by "$". Each becomes a map of those
     * four keys; the value keeps any commas it holds.
     */
    public static List splitCGParams(String criteriaParams) {
        List criteriaList = new ArrayList();
        if (criteriaParams == null) {
            return criteriaList;
        }
        for (String param : criteriaParams.split("\\$")) {
            String[] parts = param.split(",", 4);
            if (parts.length < 4) {
                continue;
            }
            HashMap criteria = new HashMap();
            criteria.put("andOr", parts[0]);
            criteria.put("columnName", parts[1]);
            criteria.put("criteriaType", parts[2]);
            criteria.put("criteriaValue", parts[3]);
            criteriaList.add(criteria);
        }
        return criteriaList;
    }

    /** Adds to a filter's data the criteria (CustomGroupToCriteriaRel and CriteriaColumnDetails rows) of the custom groups it targets (FilterToCustomGroupRel). */
    public static DataObject addCGCriteriaListRow(DataObject filterDO) throws DataAccessException {
        List groupIds = DBUtil.getColumnValuesAsList(filterDO.getRows("FilterToCustomGroupRel"), "GROUP_RESOURCE_ID");
        if (groupIds.isEmpty()) {
            return filterDO;
        }
        SelectQuery query = new SelectQueryImpl(Table.getTable("CustomGroupToCriteriaRel"));
        query.addJoin(new Join("CustomGroupToCriteriaRel", "CriteriaColumnDetails", new String[]{"CRITERIA_COLUMN_ID"}, new String[]{"CRITERIA_COLUMN_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("CustomGroupToCriteriaRel", "*"));
        query.addSelectColumn(Column.getColumn("CriteriaColumnDetails", "*"));
        query.setCriteria(new Criteria(Column.getColumn("CustomGroupToCriteriaRel", "GROUP_RESOURCE_ID"), groupIds.toArray(), QueryConstants.IN));
        DataObject criteriaDO = SyMUtil.getPersistence().get(query);
        for (String table : new String[]{"CustomGroupToCriteriaRel", "CriteriaColumnDetails"}) {
            Iterator rows = criteriaDO.getRows(table);
            while (rows.hasNext()) {
                filterDO.addRow((Row) rows.next());
            }
        }
        return filterDO;
    }
}
