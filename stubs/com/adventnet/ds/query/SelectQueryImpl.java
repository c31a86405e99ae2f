// Stand-in for the maker's persistence framework (select query); no registry serves it.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

/** A SELECT over a base table (or derived table) and the tables its joins bring in. */
public class SelectQueryImpl implements SelectQuery {
    private List<Column> selectColumns = new ArrayList<>();
    private List<Table> tables = new ArrayList<>();
    private List<Join> joins = new ArrayList<>();
    private Criteria criteria;
    private List<SortColumn> sortColumns = new ArrayList<>();
    private GroupByClause groupByClause;
    private List<Column> groupByColumns = new ArrayList<>();
    private Range range;
    private boolean distinct;

    public SelectQueryImpl(Table baseTable) {
        tables.add(baseTable);
    }

    @Override
    public void addSelectColumn(Column column) {
        selectColumns.add(column);
    }

    @Override
    public void addSelectColumn(Column column, int index) {
        selectColumns.add(index, column);
    }

    @Override
    public void addSelectColumns(List columns) {
        for (Object c : columns) {
            selectColumns.add((Column) c);
        }
    }

    @Override
    public boolean removeSelectColumn(Column column) {
        return selectColumns.remove(column);
    }

    @Override
    public void removeSelectColumn(int index) {
        selectColumns.remove(index);
    }

    /** A copy of the select columns: changing the list leaves the query as it is. */
    @Override
    public List<Column> getSelectColumns() {
        return new ArrayList<>(selectColumns);
    }

    /** Adds the join; its base or referenced table joins the query's table list. A join the query holds already, or none (null), is not added. */
    @Override
    public void addJoin(Join join) {
        if (join == null || joins.contains(join)) {
            return;
        }
        joins.add(join);
        if (!tables.contains(join.getReferencedTable())) {
            tables.add(join.getReferencedTable());
        }
        if (!tables.contains(join.getBaseTable())) {
            tables.add(join.getBaseTable());
        }
    }

    @Override
    public List<Join> getJoins() {
        return joins;
    }

    @Override
    public List<Table> getTableList() {
        return tables;
    }

    @Override
    public List<DerivedTable> getDerivedTables() {
        List<DerivedTable> list = new ArrayList<>();
        for (Table t : tables) {
            if (t instanceof DerivedTable) {
                list.add((DerivedTable) t);
            }
        }
        return list;
    }

    @Override
    public boolean containsSubQuery() {
        return !getDerivedTables().isEmpty();
    }

    @Override
    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    @Override
    public Criteria getCriteria() {
        return criteria;
    }

    @Override
    public void addSortColumn(SortColumn sortColumn) {
        sortColumns.add(sortColumn);
    }

    @Override
    public void addSortColumn(SortColumn sortColumn, int index) {
        sortColumns.add(index, sortColumn);
    }

    @Override
    public void addSortColumns(List sortColumns) {
        for (Object s : sortColumns) {
            this.sortColumns.add((SortColumn) s);
        }
    }

    @Override
    public void removeSortColumn(SortColumn sortColumn) {
        sortColumns.remove(sortColumn);
    }

    @Override
    public void removeSortColumn(int index) {
        sortColumns.remove(index);
    }

    @Override
    public List<SortColumn> getSortColumns() {
        return sortColumns;
    }

    @Override
    public void setGroupByClause(GroupByClause groupByClause) {
        this.groupByClause = groupByClause;
    }

    /** The clause set, or one made of the columns added by addGroupByColumn(s); null if neither. */
    @Override
    public GroupByClause getGroupByClause() {
        if (groupByClause == null && !groupByColumns.isEmpty()) {
            return new GroupByClause(new ArrayList<>(groupByColumns));
        }
        return groupByClause;
    }

    @Override
    public void addGroupByColumn(Column column) {
        groupByColumns.add(column);
    }

    @Override
    public void addGroupByColumns(List columns) {
        for (Object c : columns) {
            groupByColumns.add((Column) c);
        }
    }

    @Override
    public List<Column> getGroupByColumns() {
        GroupByClause g = getGroupByClause();
        return g == null ? new ArrayList<>() : g.getGroupByColumns();
    }

    @Override
    public void setRange(Range range) {
        this.range = range;
    }

    @Override
    public Range getRange() {
        return range;
    }

    @Override
    public void setDistinct(boolean distinct) {
        this.distinct = distinct;
    }

    @Override
    public boolean isDistinct() {
        return distinct;
    }

    @Override
    public Object clone() {
        try {
            SelectQueryImpl q = (SelectQueryImpl) super.clone();
            q.selectColumns = new ArrayList<>(selectColumns);
            q.tables = new ArrayList<>(tables);
            q.joins = new ArrayList<>(joins);
            q.sortColumns = new ArrayList<>(sortColumns);
            q.groupByColumns = new ArrayList<>(groupByColumns);
            q.criteria = criteria == null ? null : (Criteria) criteria.clone();
            return q;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        try {
            return com.adventnet.db.adapter.Ansi92SQLGenerator.getDefault().getSQLForSelect(this);
        } catch (QueryConstructionException e) {
            return "<" + e.getMessage() + ">";
        }
    }
}
