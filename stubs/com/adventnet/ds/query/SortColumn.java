// Stand-in for the maker's persistence framework (ORDER BY column); no registry serves it.
package com.adventnet.ds.query;

/** An ORDER BY column, ascending or descending, optionally ignoring case. */
public class SortColumn implements Cloneable {
    private final Column column;
    private final boolean ascending;
    private final boolean caseSensitive;

    public SortColumn(Column column, boolean ascending) {
        this(column, ascending, true);
    }

    public SortColumn(Column column, boolean ascending, boolean caseSensitive) {
        this.column = column;
        this.ascending = ascending;
        this.caseSensitive = caseSensitive;
    }

    public SortColumn(String tableAlias, String columnName, boolean ascending) {
        this(Column.getColumn(tableAlias, columnName), ascending, true);
    }

    public SortColumn(String tableAlias, String columnName, boolean ascending, boolean caseSensitive) {
        this(Column.getColumn(tableAlias, columnName), ascending, caseSensitive);
    }

    public Column getColumn() {
        return column;
    }

    public boolean isAscending() {
        return ascending;
    }

    public boolean isCaseSensitive() {
        return caseSensitive;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SortColumn && column.equals(((SortColumn) o).column) && ascending == ((SortColumn) o).ascending;
    }

    @Override
    public int hashCode() {
        return column.hashCode() * 2 + (ascending ? 1 : 0);
    }

    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return column + (ascending ? " ASC" : " DESC");
    }
}
