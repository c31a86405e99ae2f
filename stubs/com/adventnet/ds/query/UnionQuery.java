// Stand-in for the maker's persistence framework (UNION of two queries); no registry serves it.
package com.adventnet.ds.query;

import java.util.List;

/** UNION (or UNION ALL when duplicate rows are kept) of two queries, with its own sort and range. */
public interface UnionQuery extends Query {
    Query getLeftQuery();

    Query getRightQuery();

    boolean isRetainDuplicateRows();

    void addSortColumn(SortColumn sortColumn);

    List<SortColumn> getSortColumns();

    void setRange(Range range);

    Range getRange();
}
