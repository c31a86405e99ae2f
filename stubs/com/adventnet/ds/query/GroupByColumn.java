// Stand-in for the maker's persistence framework (group-by column); no registry serves it.
package com.adventnet.ds.query;

/** A column in a GROUP BY, compared case-sensitively or not (then grouped on its lower-case value). */
public class GroupByColumn {
    private final Column column;
    private final boolean caseSensitive;

    public GroupByColumn(Column column, boolean caseSensitive) {
        this.column = column;
        this.caseSensitive = caseSensitive;
    }

    public Column getGroupByColumn() {
        return column;
    }

    public boolean isCaseSensitive() {
        return caseSensitive;
    }

    @Override
    public String toString() {
        return caseSensitive ? String.valueOf(column) : "LOWER(" + column + ")";
    }
}
