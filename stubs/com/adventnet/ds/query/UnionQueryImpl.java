// Stand-in for the maker's persistence framework (UNION of two queries); no registry serves it.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class UnionQueryImpl implements UnionQuery {
    private Query leftQuery;
    private Query rightQuery;
    private final boolean retainDuplicateRows;
    private List<SortColumn> sortColumns = new ArrayList<>();
    private Range range;

    public UnionQueryImpl(Query leftQuery, Query rightQuery, boolean retainDuplicateRows) {
        this.leftQuery = leftQuery;
        this.rightQuery = rightQuery;
        this.retainDuplicateRows = retainDuplicateRows;
    }

    public UnionQueryImpl(SelectQuery leftQuery, SelectQuery rightQuery, boolean retainDuplicateRows) {
        this((Query) leftQuery, (Query) rightQuery, retainDuplicateRows);
    }

    @Override
    public Query getLeftQuery() {
        return leftQuery;
    }

    @Override
    public Query getRightQuery() {
        return rightQuery;
    }

    @Override
    public boolean isRetainDuplicateRows() {
        return retainDuplicateRows;
    }

    @Override
    public void addSortColumn(SortColumn sortColumn) {
        sortColumns.add(sortColumn);
    }

    @Override
    public List<SortColumn> getSortColumns() {
        return sortColumns;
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
    public List<Table> getTableList() {
        List<Table> list = new ArrayList<>(leftQuery.getTableList());
        list.addAll(rightQuery.getTableList());
        return list;
    }

    @Override
    public Object clone() {
        try {
            UnionQueryImpl u = (UnionQueryImpl) super.clone();
            u.leftQuery = (Query) leftQuery.clone();
            u.rightQuery = (Query) rightQuery.clone();
            u.sortColumns = new ArrayList<>(sortColumns);
            return u;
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
