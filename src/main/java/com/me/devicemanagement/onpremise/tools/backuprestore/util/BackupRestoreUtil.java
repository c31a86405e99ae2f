package com.me.devicemanagement.onpremise.tools.backuprestore.util;

import com.me.devicemanagement.onpremise.server.util.DBUtil;
import com.me.devicemanagement.onpremise.start.util.WebServerUtil;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The database as the stand-alone backup, restore and maintenance tools see it: the server's bundled
 * PostgreSQL (pgsql under the server home, its data in pgsql/data) or a database elsewhere, which the tools
 * only use.
 */
public class BackupRestoreUtil {
    private static final Logger LOGGER = Logger.getLogger(BackupRestoreUtil.class.getName());
    private static BackupRestoreUtil backupRestoreUtil = null;

    public static synchronized BackupRestoreUtil getInstance() {
        if (backupRestoreUtil == null) {
            backupRestoreUtil = new BackupRestoreUtil();
        }
        return backupRestoreUtil;
    }

    /** Where backups go unless a folder is chosen: Backup under the server home. */
    public String getDefaultBackupLocation() {
        return WebServerUtil.getServerHomeCanonicalPath() + File.separator + "Backup";
    }

    /** Sets db.home, the folder of the bundled database, unless it is set already. */
    public static void setDBHome() {
        if (System.getProperty("db.home") == null) {
            System.setProperty("db.home", WebServerUtil.getServerHomeCanonicalPath() + File.separator + "pgsql");
        }
    }

    public static boolean isRemoteDB() {
        return DBUtil.isRemoteDB();
    }

    private static File getPgCtl() {
        setDBHome();
        String name = System.getProperty("os.name", "").toLowerCase().startsWith("windows") ? "pg_ctl.exe" : "pg_ctl";
        return new File(System.getProperty("db.home") + File.separator + "bin", name);
    }

    private static boolean runPgCtl(String action) throws Exception {
        File pgCtl = getPgCtl();
        if (isRemoteDB() || !pgCtl.isFile()) {
            LOGGER.log(Level.INFO, "The database is not bundled with the server; it is not {0}ed here", action);
            return DBUtil.checkDBStatus();
        }
        String dataDir = System.getProperty("db.home") + File.separator + "data";
        return WebServerUtil.executeCommand(new String[]{pgCtl.getPath(), action, "-w", "-D", dataDir}) == 0;
    }

    /**
     * Starts the bundled database; answers whether the database answers afterwards.
     */
    public static boolean startDB() throws Exception {
        runPgCtl("start");
        return DBUtil.checkDBStatus();
    }

    /**
     * Stops the bundled database; a database elsewhere is left running.
     */
    public static void stopDB() throws Exception {
        if (!isRemoteDB() && getPgCtl().isFile()) {
            runPgCtl("stop");
        }
    }
}
