package com.me.devicemanagement.framework.server.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Keeps a copy of rows before a clean-up deletes them: the rows the query selects are written, with a
 * header of the query's column names, to a CSV file under the server home,
 * Backup/CleanUp/&lt;module&gt;/&lt;table&gt;_&lt;time&gt;.csv (zipped when asked). One instance remembers the
 * last file it wrote, so that a clean-up whose delete failed can drop it again.
 */
public class BackUpUtil {

    private static final Logger LOGGER = Logger.getLogger(BackUpUtil.class.getName());

    private File recentFile = null;

    /**
     * Writes the rows of the query (given the criteria when it has none) to a new backup file of the
     * module; the file's name, or "" when no file was written (no row, or the backup failed).
     */
    public String executeBackUp(String moduleName, String tableName, SelectQuery query, Criteria criteria, boolean compress) {
        recentFile = null;
        if (query.getCriteria() == null && criteria != null) {
            query.setCriteria(criteria);
        }
        File folder = new File(SyMUtil.getServerHomeDir() + File.separator + "Backup" + File.separator + "CleanUp" + File.separator + moduleName);
        File csv = new File(folder, tableName + "_" + new SimpleDateFormat("yyyyMMdd_HHmmssSSS").format(new Date()) + ".csv");
        int rows = 0;
        try {
            String sql = RelationalAPI.getInstance().getSelectSQL(query);
            folder.mkdirs();
            try (Connection conn = RelationalAPI.getInstance().getConnection();
                 Statement statement = conn.createStatement();
                 ResultSet rs = statement.executeQuery(sql);
                 Writer out = new OutputStreamWriter(new FileOutputStream(csv), StandardCharsets.UTF_8)) {
                ResultSetMetaData meta = rs.getMetaData();
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    out.write((i > 1 ? "," : "") + csvValue(meta.getColumnLabel(i)));
                }
                out.write("\n");
                while (rs.next()) {
                    for (int i = 1; i <= meta.getColumnCount(); i++) {
                        Object value = rs.getObject(i);
                        out.write((i > 1 ? "," : "") + csvValue(value == null ? "" : value.toString()));
                    }
                    out.write("\n");
                    rows++;
                }
            }
            if (rows == 0) {
                csv.delete();
                return "";
            }
            recentFile = compress ? zip(csv) : csv;
            LOGGER.log(Level.INFO, "{0} rows of {1} backed up to {2}", new Object[]{rows, tableName, recentFile});
            return recentFile.getName();
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Cannot back up the rows of " + tableName, ex);
            csv.delete();
            return "";
        }
    }

    /** Deletes the file the last backup of this instance wrote, if any. */
    public void deleteRecentFile() {
        if (recentFile != null && recentFile.exists() && !recentFile.delete()) {
            LOGGER.log(Level.WARNING, "Cannot delete the backup {0}", recentFile);
        }
        recentFile = null;
    }

    private static String csvValue(String value) {
        if (value.contains(",") || value.contains("\"") || value.contains("\n") || value.contains("\r")) {
            return "\"" + value.replace("\"", "\"\"") + "\"";
        }
        return value;
    }

    private static File zip(File file) throws java.io.IOException {
        File zipFile = new File(file.getParentFile(), file.getName().replaceAll("\\.csv$", "") + ".zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipFile));
             FileInputStream in = new FileInputStream(file)) {
            zip.putNextEntry(new ZipEntry(file.getName()));
            in.transferTo(zip);
            zip.closeEntry();
        }
        file.delete();
        return zipFile;
    }
}
