// Stand-in for the maker's persistence framework (select query); no registry serves it.
package com.adventnet.ds.query;

import java.util.List;

/** A SELECT: columns, tables and joins, criteria, grouping, sorting, range and DISTINCT. */
public interface SelectQuery extends Query {
    void addSelectColumn(Column column);

    void addSelectColumn(Column column, int index);

    void addSelectColumns(List columns);

    boolean removeSelectColumn(Column column);

    void removeSelectColumn(int index);

    List<Column> getSelectColumns();

    void addJoin(Join join);

    List<Join> getJoins();

    List<Table> getTableList();

    List<DerivedTable> getDerivedTables();

    boolean containsSubQuery();

    void setCriteria(Criteria criteria);

    Criteria getCriteria();

    void addSortColumn(SortColumn sortColumn);

    void addSortColumn(SortColumn sortColumn, int index);

    void addSortColumns(List sortColumns);

    void removeSortColumn(SortColumn sortColumn);

    void removeSortColumn(int index);

    List<SortColumn> getSortColumns();

    void setGroupByClause(GroupByClause groupByClause);

    GroupByClause getGroupByClause();

    void addGroupByColumn(Column column);

    void addGroupByColumns(List columns);

    List<Column> getGroupByColumns();

    void setRange(Range range);

    Range getRange();

    void setDistinct(boolean distinct);

    boolean isDistinct();

    Object clone();
}
