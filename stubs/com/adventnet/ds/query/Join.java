// Stand-in for the maker's persistence framework (join of two tables); no registry serves it.
package com.adventnet.ds.query;

import java.util.Arrays;

/**
 * A join of a base table (already in the query) with a referenced table: on pairs of columns
 * (base column i = referenced column i) or on a criteria. Type INNER_JOIN or LEFT_JOIN.
 */
public class Join implements Cloneable {
    public static final int LEFT_JOIN = QueryConstants.LEFT_JOIN;
    public static final int LEFT_OUTER_JOIN = QueryConstants.LEFT_JOIN;
    public static final int INNER_JOIN = QueryConstants.INNER_JOIN;

    private final Table baseTable;
    private final Table referencedTable;
    private String[] baseTableColumns;
    private String[] referencedTableColumns;
    private Criteria criteria;
    private final int joinType;

    public Join(Table baseTable, Table referencedTable, String[] baseTableColumns, String[] referencedTableColumns, int joinType) {
        this.baseTable = baseTable;
        this.referencedTable = referencedTable;
        this.baseTableColumns = baseTableColumns;
        this.referencedTableColumns = referencedTableColumns;
        this.joinType = joinType;
    }

    public Join(Table baseTable, Table referencedTable, Criteria criteria, int joinType) {
        this(baseTable, referencedTable, null, null, joinType);
        this.criteria = criteria;
    }

    public Join(String baseTableName, String referencedTableName, String[] baseTableColumns, String[] referencedTableColumns, int joinType) {
        this(new Table(baseTableName), new Table(referencedTableName), baseTableColumns, referencedTableColumns, joinType);
    }

    public Join(String baseTableName, String referencedTableName, String[] baseTableColumns, String[] referencedTableColumns,
            String baseTableAlias, String referencedTableAlias, int joinType) {
        this(new Table(baseTableName, baseTableAlias), new Table(referencedTableName, referencedTableAlias), baseTableColumns,
                referencedTableColumns, joinType);
    }

    public Join(String baseTableName, String referencedTableName, Criteria criteria, int joinType) {
        this(new Table(baseTableName), new Table(referencedTableName), criteria, joinType);
    }

    public Join(String baseTableName, String baseTableAlias, String referencedTableName, String referencedTableAlias, Criteria criteria,
            int joinType) {
        this(new Table(baseTableName, baseTableAlias), new Table(referencedTableName, referencedTableAlias), criteria, joinType);
    }

    public Table getBaseTable() {
        return baseTable;
    }

    public Table getReferencedTable() {
        return referencedTable;
    }

    public String getBaseTableName() {
        return baseTable.getTableName();
    }

    public String getBaseTableAlias() {
        return baseTable.getTableAlias();
    }

    public String getReferencedTableName() {
        return referencedTable.getTableName();
    }

    public String getReferencedTableAlias() {
        return referencedTable.getTableAlias();
    }

    public String[] getBaseTableColumns() {
        return baseTableColumns;
    }

    public String[] getReferencedTableColumns() {
        return referencedTableColumns;
    }

    public int getNumberOfColumns() {
        return baseTableColumns == null ? 0 : baseTableColumns.length;
    }

    public Criteria getCriteria() {
        return criteria;
    }

    /** The condition of the join, in place of its column pairs. */
    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
        baseTableColumns = null;
        referencedTableColumns = null;
    }

    public int getJoinType() {
        return joinType;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Join)) {
            return false;
        }
        Join j = (Join) o;
        return joinType == j.joinType && baseTable.equals(j.baseTable) && referencedTable.equals(j.referencedTable)
                && Arrays.equals(baseTableColumns, j.baseTableColumns) && Arrays.equals(referencedTableColumns, j.referencedTableColumns)
                && java.util.Objects.equals(criteria, j.criteria);
    }

    @Override
    public int hashCode() {
        return baseTable.hashCode() * 31 + referencedTable.hashCode();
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
        return (joinType == INNER_JOIN ? "INNER JOIN " : "LEFT JOIN ") + baseTable + " -> " + referencedTable
                + (baseTableColumns == null ? "" : " " + Arrays.toString(baseTableColumns) + "=" + Arrays.toString(referencedTableColumns))
                + (criteria == null ? "" : " ON " + criteria);
    }
}
