package com.me.smp.applicationcontrol.metracker;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;

/**
 * The counting queries of application control's usage tracker. Each query selects one count
 * column, so DBUtil.getRecordCount(query) gives the number.
 */
public class ACPMETrackerSQUtil {

    /**
     * Counts the application groups of the given GROUP_TYPE and GROUP_CATEGORY; with
     * associatedOnly only those that a policy holds (ApplicationPolicyToGroupRel). A non-null
     * criteria narrows the groups further.
     */
    public SelectQuery getAppGroupCountSQ(int groupType, int groupCategory, boolean associatedOnly, Criteria criteria) {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ApplicationGroupDetails"));
        if (associatedOnly) {
            selectQuery.addJoin(new Join("ApplicationGroupDetails", "ApplicationPolicyToGroupRel", new String[]{"APP_GROUP_ID"}, new String[]{"APP_GROUP_ID"}, Join.INNER_JOIN));
        }
        selectQuery.addSelectColumn(Column.getColumn("ApplicationGroupDetails", "APP_GROUP_ID").distinct().count());
        selectQuery.setCriteria(groupCriteria(groupType, groupCategory).and(criteria));
        return selectQuery;
    }

    /**
     * Counts the rules of the rule table that belong to application groups of the given GROUP_TYPE
     * and GROUP_CATEGORY; a rule held by several such groups counts once. A non-null criteria
     * narrows the rules further.
     */
    public SelectQuery getAppRulesCountSQ(int groupType, int groupCategory, String ruleTable, Criteria criteria) {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(ruleTable));
        selectQuery.addJoin(new Join(ruleTable, "ACPApplicationGroupToRulesRel", new String[]{"APP_RULE_ID"}, new String[]{"APP_RULE_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("ACPApplicationGroupToRulesRel", "ApplicationGroupDetails", new String[]{"APP_GROUP_ID"}, new String[]{"APP_GROUP_ID"}, Join.INNER_JOIN));
        selectQuery.addSelectColumn(Column.getColumn(ruleTable, "APP_RULE_ID").distinct().count());
        selectQuery.setCriteria(groupCriteria(groupType, groupCategory).and(criteria));
        return selectQuery;
    }

    private Criteria groupCriteria(int groupType, int groupCategory) {
        return new Criteria(Column.getColumn("ApplicationGroupDetails", "GROUP_TYPE"), groupType, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("ApplicationGroupDetails", "GROUP_CATEGORY"), groupCategory, QueryConstants.EQUAL));
    }
}
