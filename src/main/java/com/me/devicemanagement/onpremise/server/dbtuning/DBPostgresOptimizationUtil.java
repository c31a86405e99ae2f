package com.me.devicemanagement.onpremise.server.dbtuning;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.onpremise.start.StartupUtil;
import com.me.devicemanagement.onpremise.winaccess.WmiAccessProvider;

import java.io.File;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The memory given to the bundled PostgreSQL server. It is written to pgsql/ext_conf/postgres_ext.conf
 * as shared_buffers (a quarter of it) and effective_cache_size (the rest), in MB, and takes effect
 * when the database restarts; the value an administrator chose is also kept in the table
 * DBServerOptimization, so a file that no longer matches it can be told.
 */
public class DBPostgresOptimizationUtil {

    private static final Logger LOGGER = Logger.getLogger(DBPostgresOptimizationUtil.class.getName());
    private static DBPostgresOptimizationUtil instance = null;

    public static synchronized DBPostgresOptimizationUtil getInstance() {
        if (instance == null) {
            instance = new DBPostgresOptimizationUtil();
        }
        return instance;
    }

    private static File extConfFile() {
        return new File(System.getProperty("server.home") + File.separator + "pgsql" + File.separator + "ext_conf" + File.separator + "postgres_ext.conf");
    }

    private static String round(float value, int decimals) {
        return String.format(java.util.Locale.ROOT, "%." + decimals + "f", value);
    }

    /** The memory (GB) the file gives PostgreSQL; throws when the file holds no usable value. */
    private static float readFileMemory() {
        Properties props = StartupUtil.getProperties(extConfFile().getPath());
        String sharedBuffers = props.getProperty("shared_buffers").trim().replace("'", "");
        if (!sharedBuffers.endsWith("MB")) {
            throw new NumberFormatException("shared_buffers " + sharedBuffers);
        }
        return Integer.parseInt(sharedBuffers.substring(0, sharedBuffers.length() - 2).trim()) * 4 / 1024.0f;
    }

    private static Criteria serverCriteria(String dbServer) {
        return new Criteria(Column.getColumn(DBPostgresOptimizationConstants.TABLE_NAME, "DB_SERVER_NAME"), dbServer, QueryConstants.EQUAL);
    }

    /**
     * The server's RAM, the allowed range and the values in effect (file and table), with the flags
     * the settings page shows: the file is missing or corrupted, the RAM is unknown or too small,
     * the file gives more than the RAM, the file and the table disagree, a chosen value can be reset.
     */
    public HashMap<String, String> getComputedRAMDetails() {
        HashMap<String, String> details = new HashMap<String, String>();
        String ram = WmiAccessProvider.getRAMDetails();
        boolean wmiFailure = ram == null;
        float sysRamGB = wmiFailure ? 0.0f : Long.parseLong(ram.trim()) / (1024.0f * 1024 * 1024);
        float defaultPct = sysRamGB > 0 ? DBPostgresOptimizationConstants.DEFAULT_MEMORY_VALUE * 100 / sysRamGB : 0.0f;
        float maxValue = sysRamGB * DBPostgresOptimizationConstants.MAX_MEMORY_PERCENT / 100;
        boolean fileMissing = !extConfFile().isFile();
        boolean fileCorrupted = false;
        float fileMemory = 0.0f;
        if (!fileMissing) {
            try {
                fileMemory = readFileMemory();
            } catch (RuntimeException e) {
                LOGGER.log(Level.WARNING, "postgres_ext.conf holds no usable shared_buffers", e);
                fileCorrupted = true;
            }
        }
        float filePct = sysRamGB > 0 ? fileMemory * 100 / sysRamGB : 0.0f;
        float dbMemory = 0.0f;
        try {
            DataObject dobj = SyMUtil.getPersistence().get(DBPostgresOptimizationConstants.TABLE_NAME, serverCriteria("postgres"));
            if (dobj != null && !dobj.isEmpty()) {
                dbMemory = Float.parseFloat(String.valueOf(dobj.getFirstValue(DBPostgresOptimizationConstants.TABLE_NAME, "MEMORY_ALLOCATED")));
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Unable to read the memory given to PostgreSQL", e);
        }
        float dbPct = sysRamGB > 0 ? dbMemory * 100 / sysRamGB : 0.0f;
        details.put("systemRamMemInGB", round(sysRamGB, 2));
        details.put("memoryPercent2DcPt", round(dbMemory > 0 ? dbPct : filePct, 2));
        details.put("defaultMemPercent2DcPt", round(defaultPct, 2));
        details.put("maxMemoryPct0Dcpt", round(DBPostgresOptimizationConstants.MAX_MEMORY_PERCENT, 0));
        details.put("maxMemoryValue2DcPt", round(maxValue, 2));
        details.put("currtMaxMemoryFile2DeciPt", round(fileMemory, 2));
        details.put("currentMemFilePct2DcPt", round(filePct, 2));
        details.put("currentMemoryValueDB", round(dbMemory, 2));
        details.put("currentMemDBPct2DcPt", round(dbPct, 2));
        details.put("ispgExtFileMissing", String.valueOf(fileMissing));
        details.put("ispgExtFileCorrupted", String.valueOf(fileCorrupted));
        details.put("isWmiFailure", String.valueOf(wmiFailure));
        details.put("requiredRAMFailure", String.valueOf(maxValue < DBPostgresOptimizationConstants.DEFAULT_MEMORY_VALUE));
        details.put("appliedRAMExceedsSys", String.valueOf(!wmiFailure && fileMemory > sysRamGB));
        details.put("isDBFileMisMatch", String.valueOf(dbMemory > 0 && !round(dbMemory, 2).equals(round(fileMemory, 2))));
        details.put("resetOption", String.valueOf(dbMemory > 0));
        return details;
    }

    /** Writes the memory (GB) into postgres_ext.conf; false when the file cannot be written. */
    public Boolean updatedbPostgresServerProps(float memoryInGB) {
        int totalMB = Math.round(memoryInGB * 1024);
        Properties props = new Properties();
        props.setProperty("shared_buffers", (totalMB / 4) + "MB");
        props.setProperty("effective_cache_size", (totalMB - totalMB / 4) + "MB");
        try {
            StartupUtil.storeProperties(props, extConfFile().getPath(), null);
            LOGGER.log(Level.INFO, "PostgreSQL memory set to {0} GB", memoryInGB);
            return true;
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Unable to write " + extConfFile(), e);
            return false;
        }
    }

    /** Writes the default memory back into postgres_ext.conf. */
    public Boolean resetdbPostgresServerProps() {
        return updatedbPostgresServerProps(DBPostgresOptimizationConstants.DEFAULT_MEMORY_VALUE);
    }

    /**
     * Keeps the memory chosen for the database server (SYSTEM_TOTAL_MEMORY, MEMORY_ALLOCATED,
     * MEMORY_ALLOCATED_TIME, DC_USER_ID) in the table, replacing an earlier choice.
     */
    public void addOrUpdateDbPostgresOptmize(String dbServer, Properties props, Float oldValue, Float oldPercent, Float newValue, Float newPercent, Float defaultPercent) throws Exception {
        String table = DBPostgresOptimizationConstants.TABLE_NAME;
        DataObject dobj = SyMUtil.getPersistence().get(table, serverCriteria(dbServer));
        boolean isNew = dobj == null || dobj.isEmpty();
        Row row = isNew ? new Row(table) : dobj.getFirstRow(table);
        row.set("DB_SERVER_NAME", dbServer);
        row.set("SYSTEM_TOTAL_MEMORY", props.getProperty("SYSTEM_TOTAL_MEMORY"));
        row.set("MEMORY_ALLOCATED", props.getProperty("MEMORY_ALLOCATED"));
        row.set("MEMORY_ALLOCATED_TIME", Long.valueOf(props.getProperty("MEMORY_ALLOCATED_TIME")));
        String userID = props.getProperty("DC_USER_ID");
        row.set("DC_USER_ID", userID == null || "null".equals(userID) ? null : Long.valueOf(userID));
        if (isNew) {
            DataObject added = DataAccess.constructDataObject();
            added.addRow(row);
            SyMUtil.getPersistence().add(added);
        } else {
            dobj.updateRow(row);
            SyMUtil.getPersistence().update(dobj);
        }
        LOGGER.log(Level.INFO, "Memory of {0} changed from {1} GB ({2}%) to {3} GB ({4}%), default {5}%", new Object[]{dbServer, oldValue, oldPercent, newValue, newPercent, defaultPercent});
    }

    /** Drops the memory chosen for the database server, so the default applies again. */
    public Boolean deletePostgresServer(String dbServer, Float oldValue, Float oldPercent, Float defaultValue, Float defaultPercent) {
        try {
            SyMUtil.getPersistence().delete(serverCriteria(dbServer));
            LOGGER.log(Level.INFO, "Memory of {0} reset from {1} GB ({2}%) to {3} GB ({4}%)", new Object[]{dbServer, oldValue, oldPercent, defaultValue, defaultPercent});
            return true;
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Unable to reset the memory of " + dbServer, e);
            return false;
        }
    }

    /** Bytes held for dead rows: each relation's size in the share of its table's rows that are dead. */
    private static final String TABLE_BLOAT_SQL = "SELECT COALESCE(SUM(pg_table_size(relid) * n_dead_tup::float8 / NULLIF(n_live_tup + n_dead_tup, 0)), 0) FROM pg_stat_user_tables";
    private static final String INDEX_BLOAT_SQL = "SELECT COALESCE(SUM(pg_relation_size(i.indexrelid) * t.n_dead_tup::float8 / NULLIF(t.n_live_tup + t.n_dead_tup, 0)), 0) "
            + "FROM pg_stat_user_indexes i JOIN pg_stat_user_tables t ON t.relid = i.relid";

    /**
     * The space (MB) the product database's tables hold in dead rows that a vacuum would free: each
     * table's size in the share of its rows that are dead (PostgreSQL's statistics); 0 when it cannot
     * be read.
     */
    public Float tableBloatCalculator() {
        return bloatInMB(TABLE_BLOAT_SQL);
    }

    /**
     * The space (MB) the product database's indexes hold for dead rows: each index's size in the share
     * of its table's rows that are dead; 0 when it cannot be read.
     */
    public Float indexBloatCalculator() {
        return bloatInMB(INDEX_BLOAT_SQL);
    }

    private static Float bloatInMB(String sql) {
        try (java.sql.Connection conn = com.adventnet.db.api.RelationalAPI.getInstance().getConnection();
             java.sql.Statement statement = conn.createStatement();
             java.sql.ResultSet rs = statement.executeQuery(sql)) {
            return rs.next() ? (float) (rs.getDouble(1) / (1024 * 1024)) : 0F;
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Unable to measure the bloat of the database", e);
            return 0F;
        }
    }
}
