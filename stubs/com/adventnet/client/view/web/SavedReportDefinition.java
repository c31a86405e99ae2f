// Stand-in for the maker's view framework: the views that the product creates while it runs, one a saved report (the
// framework keeps them in its database tables). The report's row in CRSaveViewDetails names the view (CRVIEWNAME), as
// the code that saves it stores it: a query report holds its SQL (QR_QUERY); a custom report holds its sub-module
// (SUB_MODULE_ID) and its columns in order (CRSaveColumnDetails of CRColumns), whose tables join as the sub-module's
// relations say (CRJoinRelation, CRJoinCriteria). The definition's controller and transformer are the main code's
// choice, in views/saved-report.template.
package com.adventnet.client.view.web;

import com.adventnet.db.api.RelationalAPI;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

class SavedReportDefinition {

    private static final String NAME = "[A-Za-z0-9_]+";

    private SavedReportDefinition() {
    }

    /**
     * The definition of the saved report's view of this name: the template's lines with "sql" the report's query and,
     * for a custom report, "columns" its columns (TABLE_NAME_ALIAS.COLUMN_NAME_ALIAS, as its filter names them) with
     * their display names; null when no saved report has the name.
     */
    static Properties load(String viewName) throws Exception {
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            Long reportId = null;
            String query = null;
            Long subModule = null;
            try (PreparedStatement ps = c.prepareStatement("SELECT CRSAVEVIEW_ID, QR_QUERY, SUB_MODULE_ID FROM CRSaveViewDetails WHERE CRVIEWNAME = ? ORDER BY CRSAVEVIEW_ID")) {
                ps.setString(1, viewName);
                try (ResultSet rs = ps.executeQuery()) {
                    if (!rs.next()) {
                        return null;
                    }
                    reportId = rs.getLong(1);
                    query = rs.getString(2);
                    subModule = (Long) rs.getObject(3);
                }
            }
            Properties definition = template();
            if (query != null) {
                definition.setProperty("sql", query);
                return definition;
            }
            customReport(c, reportId, subModule, definition);
            return definition;
        }
    }

    private static Properties template() throws Exception {
        Properties template = new Properties();
        try (InputStream in = SavedReportDefinition.class.getClassLoader().getResourceAsStream("views/saved-report.template")) {
            if (in != null) {
                template.load(in);
            }
        }
        return template;
    }

    /**
     * The custom report's SQL: its columns from the sub-module's first table (the parent of a relation that is no
     * relation's child), each other table joined through the relation whose child it is (its parent first).
     */
    private static void customReport(Connection c, Long reportId, Long subModule, Properties definition) throws Exception {
        List<String[]> columns = new ArrayList<>();
        try (PreparedStatement ps = c.prepareStatement("SELECT CRColumns.TABLE_NAME, CRColumns.TABLE_NAME_ALIAS, CRColumns.COLUMN_NAME_ALIAS, CRColumns.DISPLAY_NAME "
                + "FROM CRSaveColumnDetails INNER JOIN CRColumns ON CRSaveColumnDetails.COLUMN_ID = CRColumns.COLUMN_ID WHERE CRSaveColumnDetails.CRSAVEVIEW_ID = ? "
                + "ORDER BY CRSaveColumnDetails.DISPLAY_ORDER")) {
            ps.setLong(1, reportId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String table = rs.getString(1);
                    String alias = rs.getString(2) == null ? table : rs.getString(2);
                    columns.add(new String[]{name(table), name(alias), name(rs.getString(3)), rs.getString(4)});
                }
            }
        }
        Map<String, String[]> relations = new LinkedHashMap<>();
        try (PreparedStatement ps = c.prepareStatement("SELECT CRJoinRelation.CHILD_TABLE, CRJoinRelation.PARENT_TABLE, CRJoinRelation.JOIN_TYPE, CRJoinCriteria.PARENT_COLUMN, "
                + "CRJoinCriteria.CHILD_COLUMN FROM CRJoinRelation INNER JOIN CRJoinCriteria ON CRJoinRelation.RELATION_ID = CRJoinCriteria.RELATION_ID "
                + "WHERE CRJoinRelation.SUB_MODULE_ID = ? ORDER BY CRJoinRelation.RELATION_ID, CRJoinCriteria.COLUMN_ORDER")) {
            ps.setObject(1, subModule);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String child = name(rs.getString(1));
                    String[] relation = relations.get(child);
                    String pair = child + "." + name(rs.getString(5)) + " = " + name(rs.getString(2)) + "." + name(rs.getString(4));
                    if (relation == null) {
                        relations.put(child, new String[]{name(rs.getString(2)), rs.getInt(3) == 2 ? "INNER JOIN" : "LEFT JOIN", pair});
                    } else {
                        relation[2] += " AND " + pair;
                    }
                }
            }
        }
        String root = columns.isEmpty() ? null : columns.get(0)[1];
        for (String[] relation : relations.values()) {
            if (!relations.containsKey(relation[0])) {
                root = relation[0];
                break;
            }
        }
        Map<String, String> tables = new LinkedHashMap<>();
        for (String[] column : columns) {
            tables.put(column[1], column[0]);
        }
        List<String> joined = new ArrayList<>();
        joined.add(root);
        StringBuilder from = new StringBuilder(table(tables, root));
        for (String[] column : columns) {
            join(column[1], relations, tables, joined, from);
        }
        StringBuilder select = new StringBuilder();
        StringBuilder aliases = new StringBuilder();
        for (String[] column : columns) {
            String alias = column[1] + "." + column[2];
            select.append(select.length() == 0 ? "SELECT " : ", ").append(alias);
            aliases.append(aliases.length() == 0 ? "" : ",").append(alias);
            if (column[3] != null) {
                definition.setProperty("column." + alias + ".displayName", column[3]);
            }
        }
        definition.setProperty("sql", select + " FROM " + from);
        definition.setProperty("columns", aliases.toString());
    }

    /** Joins the table (by its alias) after the parent its relation names; a table no relation leads to stays out. */
    private static void join(String alias, Map<String, String[]> relations, Map<String, String> tables, List<String> joined, StringBuilder from) {
        String[] relation = relations.get(alias);
        if (joined.contains(alias) || relation == null) {
            return;
        }
        joined.add(alias);
        join(relation[0], relations, tables, joined, from);
        from.append(' ').append(relation[1]).append(' ').append(table(tables, alias)).append(" ON ").append(relation[2]);
    }

    private static String table(Map<String, String> tables, String alias) {
        String table = tables.get(alias);
        return table == null || table.equals(alias) ? alias : table + " " + alias;
    }

    /** A table or column name of the report catalogue, as it goes into the SQL. */
    private static String name(String name) {
        if (name == null || !name.matches(NAME)) {
            throw new IllegalArgumentException("Not a table or column name: " + name);
        }
        return name;
    }
}
