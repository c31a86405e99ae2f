package com.me.devicemanagement.framework.webclient.admin;

import java.util.List;
import javax.swing.table.TableModel;

/**
 * Runs a query report's SQL and gives its rows as a table (column names as the query names
 * them). Implementations only run reading queries.
 */
public interface DBQueryExecutorAPI {

    /**
     * The rows of the SQL query. params fill its "?" placeholders in order (null for none);
     * with includeColumnTypes the column class of each column is its JDBC class, else String.
     */
    TableModel getTableModel(String sql, List<Object> params, boolean includeColumnTypes) throws Exception;
}
