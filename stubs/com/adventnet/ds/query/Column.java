// Stand-in for the maker's persistence framework (column of a query); no registry serves it.
package com.adventnet.ds.query;

import java.util.Objects;

/**
 * A column of a query: table alias and column name, with an alias for the result. A column can also
 * be an aggregate over another column (count(), distinct(), maximum(), ...), a function call
 * ({@link #createFunction}) or an arithmetic operation ({@link #createOperation}).
 */
public class Column implements Cloneable {
    /** Values of {@link #getFunction()}: 0 is a plain column. */
    public static final int NONE = 0;
    public static final int COUNT = 1;
    public static final int DISTINCT = 2;
    public static final int MAX = 3;
    public static final int MIN = 4;
    public static final int SUM = 5;
    public static final int AVG = 6;

    private String tableAlias;
    private String columnName;
    private String columnAlias;
    private String dataType;
    private int type = java.sql.Types.OTHER;
    private int function = NONE;
    private Column column;

    public Column(String tableAlias, String columnName) {
        this(tableAlias, columnName, columnName);
    }

    public Column(String tableAlias, String columnName, String columnAlias) {
        this.tableAlias = tableAlias;
        this.columnName = columnName;
        this.columnAlias = columnAlias;
    }

    /** For subclasses whose SQL is not a table column (functions, cases, sub-queries). */
    protected Column() {
    }

    public static Column getColumn(String tableAlias, String columnName) {
        return new Column(tableAlias, columnName);
    }

    public static Column getColumn(String tableAlias, String columnName, String columnAlias) {
        return new Column(tableAlias, columnName, columnAlias);
    }

    /** A call of the named SQL function (or of one of the portable names the SQL generator knows). */
    public static Column createFunction(String functionName, Object[] args) {
        return new Function(functionName, args);
    }

    /** An arithmetic operation of two operands, each a Column or a value. */
    public static Column createOperation(Operation.operationType op, Object left, Object right) {
        return new Operation(op, left, right);
    }

    private Column aggregate(int fn) {
        Column c = new Column(tableAlias, columnName, columnAlias);
        c.function = fn;
        c.column = (Column) clone();
        c.dataType = dataType;
        c.type = type;
        if (fn == COUNT) {
            c.type = java.sql.Types.INTEGER;
            c.dataType = "INTEGER";
        }
        return c;
    }

    public Column count() {
        return aggregate(COUNT);
    }

    public Column distinct() {
        return aggregate(DISTINCT);
    }

    public Column maximum() {
        return aggregate(MAX);
    }

    public Column minimum() {
        return aggregate(MIN);
    }

    public Column summation() {
        return aggregate(SUM);
    }

    public Column average() {
        return aggregate(AVG);
    }

    /** The column an aggregate is taken over; null for a plain column. */
    public Column getColumn() {
        return column;
    }

    public int getFunction() {
        return function;
    }

    public String getTableAlias() {
        return tableAlias;
    }

    public void setTableAlias(String tableAlias) {
        this.tableAlias = tableAlias;
    }

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public String getColumnAlias() {
        return columnAlias;
    }

    /** An aggregate's alias also names the column it is taken over (its own copy), as the meta-query searches read it. */
    public void setColumnAlias(String columnAlias) {
        this.columnAlias = columnAlias;
        if (function != NONE && column != null) {
            column.setColumnAlias(columnAlias);
        }
    }

    public String getDataType() {
        return dataType;
    }

    /** Sets the data type; BIGINT and INTEGER also set the column's java.sql.Types type (an aggregate's result type). */
    public void setDataType(String dataType) {
        this.dataType = dataType;
        if ("BIGINT".equals(dataType)) {
            type = java.sql.Types.BIGINT;
        } else if ("INTEGER".equals(dataType)) {
            type = java.sql.Types.INTEGER;
        }
    }

    /** java.sql.Types value of the column; for a table's column whose type was not set, its type in the table's definition. */
    public int getType() {
        if (type == java.sql.Types.OTHER && function == NONE && getClass() == Column.class && columnName != null) {
            try {
                com.adventnet.db.persistence.metadata.TableDefinition td = com.adventnet.db.persistence.metadata.util.MetaDataUtil.getTableDefinitionByName(tableAlias);
                com.adventnet.db.persistence.metadata.ColumnDefinition cd = td == null ? null : td.getColumnDefinitionByName(columnName);
                return cd == null ? type : cd.getSQLType();
            } catch (Exception e) {
                return type;
            }
        }
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        Column c = (Column) o;
        return function == c.function && eqi(tableAlias, c.tableAlias) && eqi(columnName, c.columnName)
                && eqi(columnAlias, c.columnAlias) && Objects.equals(column, c.column);
    }

    private static boolean eqi(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    @Override
    public int hashCode() {
        return Objects.hash(tableAlias == null ? null : tableAlias.toLowerCase(),
                columnName == null ? null : columnName.toLowerCase(), function);
    }

    @Override
    public Object clone() {
        try {
            Column c = (Column) super.clone();
            if (column != null) {
                c.column = (Column) column.clone();
            }
            return c;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        String base = tableAlias == null ? columnName : tableAlias + "." + columnName;
        switch (function) {
            case COUNT: return "COUNT(" + column + ")";
            case DISTINCT: return "DISTINCT " + column;
            case MAX: return "MAX(" + column + ")";
            case MIN: return "MIN(" + column + ")";
            case SUM: return "SUM(" + column + ")";
            case AVG: return "AVG(" + column + ")";
            default: return base;
        }
    }
}
