package com.adventnet.sym.server.report;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.SelectQuery;

/**
 * Helpers of the reports' select queries.
 */
public class ReportSelectQueryUtil {

    private static ReportSelectQueryUtil instance = null;

    public static synchronized ReportSelectQueryUtil getInstance() {
        if (instance == null) {
            instance = new ReportSelectQueryUtil();
        }
        return instance;
    }

    /**
     * Adds the criteria (AND) to the query of the report's derived table of that alias, where the
     * criteria's table is read; to the report's own criteria when it has no such derived table.
     * Nothing is added for null criteria.
     */
    public void setCriteriaInDerivedTable(SelectQuery selectQuery, String tableAlias, Criteria criteria) {
        if (criteria == null) {
            return;
        }
        SelectQuery target = selectQuery;
        for (Object table : selectQuery.getDerivedTables()) {
            DerivedTable derivedTable = (DerivedTable) table;
            if (tableAlias.equals(derivedTable.getTableAlias()) && derivedTable.getSubQuery() instanceof SelectQuery) {
                target = (SelectQuery) derivedTable.getSubQuery();
                break;
            }
        }
        Criteria existing = target.getCriteria();
        target.setCriteria(existing == null ? criteria : existing.and(criteria));
    }
}
