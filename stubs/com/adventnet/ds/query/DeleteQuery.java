// Stand-in for the maker's persistence framework (DELETE statement); no registry serves it.
package com.adventnet.ds.query;

import java.util.List;

/** DELETE from one table: criteria, joins, and optionally at most a limit of rows in a sort order. */
public interface DeleteQuery {
    String getTableName();

    void setCriteria(Criteria criteria);

    Criteria getCriteria();

    void addJoin(Join join);

    List<Join> getJoins();

    void addSortColumn(SortColumn sortColumn);

    List<SortColumn> getSortColumns();

    void setLimit(int limit);

    int getLimit();
}
