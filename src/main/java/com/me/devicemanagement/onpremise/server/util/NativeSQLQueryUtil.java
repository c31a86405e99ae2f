package com.me.devicemanagement.onpremise.server.util;

import com.adventnet.db.api.RelationalAPI;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs the database's own queries kept by id in native-sql-queries.properties beside this class (for
 * example the SQL Server system views the database tuning reads), on the product database.
 */
public class NativeSQLQueryUtil {

    private static final String QUERIES_FILE = "native-sql-queries.properties";
    private static Properties queries = null;

    private static synchronized Properties getQueries() {
        if (queries == null) {
            Properties loaded = new Properties();
            try (InputStream in = NativeSQLQueryUtil.class.getResourceAsStream(QUERIES_FILE)) {
                if (in != null) {
                    loaded.load(in);
                }
            } catch (Exception ex) {
                Logger.getLogger(NativeSQLQueryUtil.class.getName()).log(Level.WARNING, "Cannot read " + QUERIES_FILE, ex);
            }
            queries = loaded;
        }
        return queries;
    }

    /** The query kept under the id; null when there is none. */
    public static String getQuery(int queryID) {
        return getQueries().getProperty(String.valueOf(queryID));
    }

    /**
     * Runs the query of the id and gives the asked columns of its first row, as text: a column the
     * result does not have, or a query that fails or answers no row, gives no entry; a null value gives
     * a null entry. Failures are logged to the logger given, never thrown.
     */
    public static Map<String, String> getQueryResults(int queryID, List<String> columns, Logger logger) {
        Map<String, String> results = new HashMap<>();
        String sql = getQuery(queryID);
        if (sql == null) {
            logger.log(Level.WARNING, "No native query {0}", queryID);
            return results;
        }
        try (Connection conn = RelationalAPI.getInstance().getConnection();
             Statement statement = conn.createStatement();
             ResultSet rs = statement.executeQuery(sql)) {
            if (!rs.next()) {
                return results;
            }
            ResultSetMetaData meta = rs.getMetaData();
            for (int i = 1; i <= meta.getColumnCount(); i++) {
                String label = meta.getColumnLabel(i);
                for (String column : columns) {
                    if (column.equalsIgnoreCase(label)) {
                        results.put(column, rs.getString(i));
                    }
                }
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Native query " + queryID + " failed", ex);
        }
        return results;
    }
}
