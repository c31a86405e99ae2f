package com.me.devicemanagement.framework.webclient.reports.query;

import com.adventnet.ds.query.Range;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import javax.swing.table.TableModel;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Query reports: SQL an administrator writes, run read-only (see DBQueryExecutorAPI). This class
 * checks and prepares the SQL and turns the rows into lists and JSON.
 */
public class QueryReportHandler {

    /**
     * The SQL reduced to one statement that only reads: surrounding blanks and trailing
     * semicolons are dropped; it must start with SELECT or WITH and contain no further statement
     * (no ";" left outside quotes).
     *
     * @throws IllegalArgumentException for empty SQL, several statements, or one that does not read
     */
    public static String validateQuery(String sql) {
        if (sql == null || sql.trim().isEmpty()) {
            throw new IllegalArgumentException("No query given");
        }
        String query = sql.trim();
        while (query.endsWith(";")) {
            query = query.substring(0, query.length() - 1).trim();
        }
        String head = query.toLowerCase(Locale.ROOT);
        if (!(head.startsWith("select") || head.startsWith("with"))) {
            throw new IllegalArgumentException("Only SELECT queries can be run as reports");
        }
        boolean inSingle = false;
        boolean inDouble = false;
        for (int i = 0; i < query.length(); i++) {
            char ch = query.charAt(i);
            if (ch == '\'' && !inDouble) {
                inSingle = !inSingle;
            } else if (ch == '"' && !inSingle) {
                inDouble = !inDouble;
            } else if (ch == ';' && !inSingle && !inDouble) {
                throw new IllegalArgumentException("A report runs one query only");
            }
        }
        return query;
    }

    /** The query as it is run for a report: validated (see validateQuery). */
    public static String modifyQuery(String sql) {
        return validateQuery(sql);
    }

    /**
     * The query limited to the range's rows (PostgreSQL LIMIT/OFFSET), keeping any ORDER BY it has.
     * A null range leaves the query as it is.
     */
    public static String setOrderByInQuery(String query, Range range) {
        if (range == null) {
            return query;
        }
        int start = Math.max(0, range.getStartIndex());
        int count = Math.max(0, range.getNumberOfObjects());
        return "SELECT * FROM (" + validateQuery(query) + ") AS query_report LIMIT " + count + " OFFSET " + start;
    }

    /**
     * Adds the table's rows to the list, each as a map of column name to value (in column order);
     * with stringValues every value is its text (null stays null). Returns the list.
     */
    public ArrayList getDataFromTableModel(TableModel model, boolean stringValues, ArrayList dataList) {
        ArrayList list = dataList == null ? new ArrayList() : dataList;
        for (int r = 0; r < model.getRowCount(); r++) {
            Map<String, Object> row = new LinkedHashMap<>();
            for (int c = 0; c < model.getColumnCount(); c++) {
                Object value = model.getValueAt(r, c);
                row.put(model.getColumnName(c), stringValues && value != null ? String.valueOf(value) : value);
            }
            list.add(row);
        }
        return list;
    }

    /**
     * {"columns": [names of the first row's columns], "data": [rows as objects]}; empty lists when
     * there is no row.
     */
    public static JSONObject getDataJsonFromArrayList(ArrayList dataList) {
        JSONObject result = new JSONObject();
        JSONArray columns = new JSONArray();
        JSONArray data = new JSONArray();
        if (dataList != null) {
            for (Object entry : dataList) {
                if (entry instanceof Map) {
                    Map row = (Map) entry;
                    if (columns.length() == 0) {
                        for (Object name : row.keySet()) {
                            columns.put(String.valueOf(name));
                        }
                    }
                    JSONObject json = new JSONObject();
                    for (Object name : row.keySet()) {
                        Object value = row.get(name);
                        json.put(String.valueOf(name), value == null ? JSONObject.NULL : value);
                    }
                    data.put(json);
                }
            }
        }
        result.put("columns", columns);
        result.put("data", data);
        return result;
    }
}
