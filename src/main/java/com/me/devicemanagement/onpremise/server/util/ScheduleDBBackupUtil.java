package com.me.devicemanagement.onpremise.server.util;

import com.adventnet.db.api.RelationalAPI;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The scheduled database backup's settings that the rest of the server checks: the folder the
 * backups go to (server parameter dbBackupDir; the server home's ScheduledDBBackup folder when none
 * is set), whether it is a network share, whether a backup needs a recovery code (it does while
 * backups are password protected, server parameter ENABLE_PASSWORD_PROTECTION, on unless turned
 * off) and whether the SQL Server login may take .bak backups.
 */
public class ScheduleDBBackupUtil {

    private static final Logger LOGGER = Logger.getLogger("ScheduleDBBackup");

    public static final String BACKUP_DIR_PARAM = "dbBackupDir";

    public static String getBackupLocation() {
        String dir = SyMUtil.getServerParameter(BACKUP_DIR_PARAM);
        if (dir == null || dir.trim().isEmpty()) {
            dir = System.getProperty("server.home") + File.separator + "ScheduledDBBackup";
        }
        return dir;
    }

    /** A UNC path (\\server\share or //server/share) is a network share. */
    public static boolean isRemoteBackupPath(String path) {
        return path != null && (path.startsWith("\\\\") || path.startsWith("//"));
    }

    /** Whether the path is the backup folder itself. */
    public static boolean isEqualToScheduleBackupDir(String path) throws IOException {
        if (path == null) {
            return false;
        }
        return new File(path).getCanonicalPath().equalsIgnoreCase(new File(getBackupLocation()).getCanonicalPath());
    }

    public static boolean isRecoveryCodeNeededForBackup() {
        return !"false".equalsIgnoreCase(SyMUtil.getServerParameter("ENABLE_PASSWORD_PROTECTION"));
    }

    /** The backup password is handed to the archiver on its command line, where quotes and white space break it. */
    public static boolean isBackupPasswordContainsInvalidCharacters(String password) {
        return password.matches(".*[\"\\s].*");
    }

    /**
     * Whether the database login may run BACKUP DATABASE on the product's SQL Server database. A
     * failing check throws when throwOnFailure is set, and otherwise counts as no permission.
     */
    public static boolean isMssqlDBPermissionsAvailableToTakeBakBackup(boolean throwOnFailure) throws Exception {
        try (Connection conn = RelationalAPI.getInstance().getConnection();
             Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery("SELECT HAS_PERMS_BY_NAME(DB_NAME(), 'DATABASE', 'BACKUP DATABASE')")) {
            boolean permitted = rs.next() && rs.getInt(1) == 1;
            LOGGER.log(Level.INFO, "BACKUP DATABASE permission: {0}", permitted);
            return permitted;
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Unable to check the BACKUP DATABASE permission", e);
            if (throwOnFailure) {
                throw e;
            }
            return false;
        }
    }
}
