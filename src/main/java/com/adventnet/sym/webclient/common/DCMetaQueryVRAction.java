package com.adventnet.sym.webclient.common;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.Table;
import com.me.mdm.scalability.metaqueryfw.DynamicViewQueryGeneratorUtil;
import com.me.devicemanagement.framework.server.dcViewFilter.DCViewFilterUtil;
import com.me.mdm.scalability.metaqueryfw.MDMMetaQueryVRAction;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Table views of the desktop console whose query is a meta query: the view's base query wrapped as
 * the derived table "baseQuery", with the detail tables joined around it. The view builds both
 * queries itself (getSelectQuery); this class gives it the meta-query steps: find the base query
 * inside the meta query, swap in the flat reference query's joins where the sort column needs
 * them, and put the request's sort and search on the base query. The steps are those of
 * MDMMetaQueryVRAction, which the web console's meta-query views share. A table the base query's
 * criteria name that only the meta query joins is joined into the base query as the reference query
 * joins it; a grouped derived table gives the columns the criteria name on it.
 */
public class DCMetaQueryVRAction extends DCEmberTableController {

    private static final String REFERENCE_QUERY = "META_REFERENCE_QUERY";

    private final MetaQuerySteps steps = new MetaQuerySteps();

    /** The base query of the meta query; the query itself when it holds no "baseQuery" table. */
    public SelectQuery getSubQueryFromMetaQuery(SelectQuery metaQuery) throws Exception {
        return steps.getBaseQueryFromMetaQuery(metaQuery);
    }

    public DerivedTable getBaseQueryDerivedTable(SelectQuery metaQuery) throws Exception {
        return steps.getBaseQueryDerivedTable(metaQuery);
    }

    /** The reference query's form of the meta query where the sort or search columns need it, else the meta query (the base query for a count); null on failure. */
    public SelectQuery rearrangeJoins(SelectQuery metaQuery, SelectQuery referenceQuery, ViewContext viewContext) {
        viewContext.setTransientState(REFERENCE_QUERY, referenceQuery);
        return steps.rearrangeJoins(metaQuery, referenceQuery, viewContext);
    }

    /**
     * The framework's criteria steps; then the tables the query's criteria name that it lacks and the reference query
     * joins are joined in, and a column the criteria name on a grouped derived table that it does not give is given by
     * it (selected and grouped on), so the criteria's value picks one row of each group.
     */
    @Override
    public void setCriteria(SelectQuery query, ViewContext viewCtx) {
        super.setCriteria(query, viewCtx);
        if (query == null) {
            return;
        }
        List<Column> columns = DCViewFilterUtil.criteriaColumns(query.getCriteria(), new ArrayList<>());
        SelectQuery reference = (SelectQuery) viewCtx.getTransientState(REFERENCE_QUERY);
        if (reference != null) {
            Set<String> tables = new HashSet<>();
            for (Table table : query.getTableList()) {
                tables.add(table.getTableAlias());
            }
            Set<String> referenced = new HashSet<>();
            for (Join join : reference.getJoins()) {
                referenced.add(join.getReferencedTableAlias());
            }
            for (Column column : columns) {
                String table = column.getTableAlias();
                if (!tables.contains(table) && referenced.contains(table)) {
                    for (Join join : new DynamicViewQueryGeneratorUtil().getJoins(reference.getJoins(), tables, table)) {
                        query.addJoin(join);
                        tables.add(join.getReferencedTableAlias());
                    }
                }
            }
        }
        for (Column column : columns) {
            for (DerivedTable derived : query.getDerivedTables()) {
                SelectQuery grouped = derived.getSubQuery() instanceof SelectQuery ? (SelectQuery) derived.getSubQuery() : null;
                if (derived.getTableAlias().equals(column.getTableAlias()) && grouped != null && grouped.getGroupByClause() != null
                        && grouped.getSelectColumns().stream().noneMatch(c -> column.getColumnName().equalsIgnoreCase(c.getColumnName()))) {
                    Column given = Column.getColumn(grouped.getTableList().get(0).getTableAlias(), column.getColumnName());
                    grouped.addSelectColumn(given);
                    List groupBy = new ArrayList(grouped.getGroupByColumns());
                    groupBy.add(given);
                    grouped.setGroupByClause(new GroupByClause(groupBy, grouped.getGroupByClause().getCriteriaForHavingClause()));
                }
            }
        }
    }

    public void setColumnSort(SelectQuery metaQuery, ViewContext viewContext) {
        steps.setColumnSort(metaQuery, viewContext);
    }

    public void setSearchCriteria(SelectQuery metaQuery, ViewContext viewContext) {
        steps.setSearchCriteria(metaQuery, viewContext);
    }

    /**
     * The shared meta-query steps. Its query-building members are never reached: the views of this
     * class build their queries themselves.
     */
    private static class MetaQuerySteps extends MDMMetaQueryVRAction {

        @Override
        public SelectQuery getSelectQuery(Object renderType, ViewContext viewContext) {
            throw new UnsupportedOperationException();
        }

        @Override
        protected SelectQuery getBaseQuery(ViewContext viewContext) {
            throw new UnsupportedOperationException();
        }

        @Override
        protected SelectQuery getMetaQuery(DerivedTable baseQueryTable, ViewContext viewContext) {
            throw new UnsupportedOperationException();
        }

        @Override
        protected SelectQuery getReferenceQuery(ViewContext viewContext) {
            throw new UnsupportedOperationException();
        }

        @Override
        protected SelectQuery fetchAndCacheSelectQuery(ViewContext vctx) {
            throw new UnsupportedOperationException();
        }
    }
}
