// Stand-in for the maker's persistence framework (group-by column); no registry serves it.
package com.adventnet.ds.query;

/**
 * A column in a GROUP BY. The code asks for text to be grouped ignoring case while it selects the same column as it
 * is; PostgreSQL groups a selected column only on its own value, so the column is grouped as it is (values that differ
 * only in case stay apart).
 */
public class GroupByColumn {
    private final Column column;

    public GroupByColumn(Column column, boolean caseSensitive) {
        this.column = column;
    }

    public Column getGroupByColumn() {
        return column;
    }

    /** Always true: the column is grouped on its own value (see the class comment). */
    public boolean isCaseSensitive() {
        return true;
    }

    @Override
    public String toString() {
        return String.valueOf(column);
    }
}
