// Stand-in for the maker's persistence framework (sub-query used as a column); no registry serves it.
package com.adventnet.ds.query;

/**
 * A sub-query used as a value: selected, it is a scalar sub-query; as the value of an IN / NOT_IN
 * criteria or an update column, it is the sub-query itself.
 */
public class DerivedColumn extends Column {
    private final Query subQuery;

    public DerivedColumn(String columnAlias, SelectQuery subQuery) {
        super();
        this.subQuery = subQuery;
        setColumnName(columnAlias);
        setColumnAlias(columnAlias);
    }

    public Query getSubQuery() {
        return subQuery;
    }

    @Override
    public String toString() {
        return getFunction() != NONE ? super.toString() : "(" + subQuery + ")";
    }
}
