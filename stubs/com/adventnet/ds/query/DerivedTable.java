// Stand-in for the maker's persistence framework (sub-query used as a table); no registry serves it.
package com.adventnet.ds.query;

/** A sub-query in the FROM list under an alias; its name and alias are both the alias. */
public class DerivedTable extends Table {
    private final Query subQuery;

    public DerivedTable(String alias, Query subQuery) {
        super(alias, alias);
        this.subQuery = subQuery;
    }

    public DerivedTable(String alias, SelectQuery subQuery) {
        this(alias, (Query) subQuery);
    }

    public DerivedTable(String alias, UnionQuery subQuery) {
        this(alias, (Query) subQuery);
    }

    public Query getSubQuery() {
        return subQuery;
    }

    @Override
    public Object clone() {
        return new DerivedTable(getTableAlias(), (Query) subQuery.clone());
    }

    @Override
    public String toString() {
        return "(" + subQuery + ") " + getTableAlias();
    }
}
