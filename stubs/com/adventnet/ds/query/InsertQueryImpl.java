// Stand-in for the maker's persistence framework (INSERT statement); no registry serves it.
package com.adventnet.ds.query;

import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.List;

/**
 * INSERT into a table of the rows added, or of the rows a select gives (into the columns named, or
 * positionally). With {@link Condition#ON_DUPLICATE_PK_UPDATE} a row whose primary key exists
 * updates that row instead; with {@link Condition#ON_DUPLICATE_PK_IGNORE} it is left as it is.
 */
public class InsertQueryImpl {
    public enum Condition {
        ON_DUPLICATE_PK_UPDATE,
        ON_DUPLICATE_PK_IGNORE
    }

    private final String tableName;
    private final String[] columnNames;
    private final SelectQuery selectQuery;
    private final Condition condition;
    private final List<Row> rows = new ArrayList<>();

    public InsertQueryImpl(String tableName, SelectQuery selectQuery) {
        this(tableName, null, selectQuery, null);
    }

    public InsertQueryImpl(String tableName, String[] columnNames, SelectQuery selectQuery) {
        this(tableName, columnNames, selectQuery, null);
    }

    public InsertQueryImpl(String tableName, SelectQuery selectQuery, Condition condition) {
        this(tableName, null, selectQuery, condition);
    }

    /** For rows added with addRow; the expected row count only sizes the batch. */
    public InsertQueryImpl(String tableName, int expectedRows, Condition condition) {
        this(tableName, null, null, condition);
    }

    public InsertQueryImpl(String tableName, String[] columnNames, SelectQuery selectQuery, Condition condition) {
        this.tableName = tableName;
        this.columnNames = columnNames;
        this.selectQuery = selectQuery;
        this.condition = condition;
    }

    public void addRow(Row row) {
        rows.add(row);
    }

    public List<Row> getRows() {
        return rows;
    }

    public String getTableName() {
        return tableName;
    }

    public String[] getColumnNames() {
        return columnNames;
    }

    public SelectQuery getSelectQuery() {
        return selectQuery;
    }

    public Condition getCondition() {
        return condition;
    }
}
