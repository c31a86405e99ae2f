package com.me.devicemanagement.onpremise.webclient.common;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.webclient.message.MessageProvider;
import com.me.devicemanagement.onpremise.server.util.DBUtil;
import com.me.devicemanagement.onpremise.start.util.WebServerUtil;

import java.io.File;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpSession;

/**
 * The framework's console helpers with what the on-premise server adds: its shares and disks, its database's
 * name, and the sign-in service of its users.
 */
public class SYMClientUtil extends com.me.devicemanagement.framework.webclient.common.SYMClientUtil {
    private static final Logger LOGGER = Logger.getLogger(SYMClientUtil.class.getName());
    /** Below this much free space on the server's disk the console warns. */
    public static final long LOW_DISK_SPACE_LIMIT_BYTES = 5L * 1024 * 1024 * 1024;

    /** The size as text: in GB ("7.5 GB") from 1 GB up, else in MB ("512.0 MB"), one decimal. */
    public static String convertBytesToGBorMB(long bytes) {
        double gb = bytes / (1024.0 * 1024 * 1024);
        if (gb >= 1) {
            return String.format(java.util.Locale.ROOT, "%.1f GB", gb);
        }
        return String.format(java.util.Locale.ROOT, "%.1f MB", bytes / (1024.0 * 1024));
    }

    /**
     * Whether the path is on another machine: a UNC path (\\host\share or //host/share).
     */
    public static boolean isRemote(String path) {
        if (path == null) {
            return false;
        }
        String trimmed = path.trim();
        return trimmed.startsWith("\\\\") || trimmed.startsWith("//");
    }

    /**
     * Whether the patch store (store.loc) and the software repository (swrepository.loc) of the web settings
     * can be reached: store_access_status and swrepository_access_status, "true" or "false". A location not
     * set counts as reachable.
     */
    public static Properties webServerLocationReachableProps() {
        Properties status = new Properties();
        Properties wsProps;
        try {
            wsProps = WebServerUtil.getWebServerSettings();
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Unable to read the web server settings", ex);
            wsProps = new Properties();
        }
        status.setProperty("store_access_status", String.valueOf(isReachable(wsProps.getProperty("store.loc"))));
        status.setProperty("swrepository_access_status", String.valueOf(isReachable(wsProps.getProperty("swrepository.loc"))));
        return status;
    }

    private static boolean isReachable(String location) {
        return location == null || location.trim().isEmpty() || new File(location.trim()).isDirectory();
    }

    /**
     * The name of the product's database, from its connection URL.
     */
    public static String getDataBaseName() {
        String url = DBUtil.getDBServerProperties().getProperty("url", "");
        int semicolon = url.toLowerCase().indexOf("databasename=");
        if (semicolon >= 0) {
            String rest = url.substring(semicolon + "databasename=".length());
            return rest.contains(";") ? rest.substring(0, rest.indexOf(';')) : rest;
        }
        String name = url.substring(url.lastIndexOf('/') + 1);
        return name.contains("?") ? name.substring(0, name.indexOf('?')) : name;
    }

    /**
     * The sign-in service of the user's account (AaaLogin, AaaAccount, AaaService); null when the user has
     * none.
     */
    public static String getServiceName(String loginName) throws Exception {
        DataObject login = SyMUtil.getPersistence().get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "NAME"), loginName, QueryConstants.EQUAL, false));
        if (login == null || login.isEmpty()) {
            return null;
        }
        Object loginID = login.getFirstValue("AaaLogin", "LOGIN_ID");
        DataObject account = SyMUtil.getPersistence().get("AaaAccount", new Criteria(Column.getColumn("AaaAccount", "LOGIN_ID"), loginID, QueryConstants.EQUAL));
        if (account == null || account.isEmpty()) {
            return null;
        }
        Object serviceID = account.getFirstValue("AaaAccount", "SERVICE_ID");
        DataObject service = SyMUtil.getPersistence().get("AaaService", new Criteria(Column.getColumn("AaaService", "SERVICE_ID"), serviceID, QueryConstants.EQUAL));
        return service == null || service.isEmpty() ? null : (String) service.getFirstValue("AaaService", "NAME");
    }

    /**
     * Puts the product's name and version into the console session.
     */
    public static void setProductInfo(HttpSession session) {
        session.setAttribute("productName", SyMUtil.getProductProperty("productname"));
        session.setAttribute("productCode", SyMUtil.getProductProperty("productcode"));
        session.setAttribute("productVersion", SyMUtil.getProductProperty("productversion"));
        session.setAttribute("buildNumber", SyMUtil.getProductProperty("buildnumber"));
    }

    /**
     * Shows the low disk space warning while the disk of the server home (where a local database keeps its
     * data too) has less than LOW_DISK_SPACE_LIMIT_BYTES free, and hides it otherwise.
     */
    public static void checkFreeDiskSpaceAvailableStatus(String activeDB, Boolean isStartup) {
        long freeSpace = new File(SyMUtil.getInstallationDir()).getUsableSpace();
        boolean low = freeSpace < LOW_DISK_SPACE_LIMIT_BYTES;
        LOGGER.log(Level.INFO, "Free space on the server disk: {0} MB ({1} database)", new Object[]{freeSpace / (1024 * 1024), activeDB});
        SyMUtil.updateSyMParameter("Show_lowDiskSpace_Warning", String.valueOf(low));
        if (low) {
            MessageProvider.getInstance().unhideMessage("LOW_DISK_SPACE_WARNING");
        } else {
            MessageProvider.getInstance().hideMessage("LOW_DISK_SPACE_WARNING");
        }
    }

    /** The share of the MSSQL transaction log in use above which the log size warning shows. */
    public static final double TRANSACTION_LOG_USED_PERCENT_LIMIT = 80.0;

    /**
     * On an MSSQL database: reads how much of the database's transaction log is in use and its recovery
     * model, keeps them as the server parameters MSSQL_TRANSACTION_LOG_USED_PERCENT and
     * MSSQL_RECOVERY_MODEL, and shows the warning MSSQL_TRANSACTION_LOG_SIZE_WARNING while more than
     * TRANSACTION_LOG_USED_PERCENT_LIMIT of the log is used by a database in full recovery (hidden
     * otherwise). The callers run it only for MSSQL.
     */
    public static void checkTransactionLogSizeforMSSQL() {
        String sql = "SELECT u.used_log_space_in_percent, d.recovery_model_desc FROM sys.dm_db_log_space_usage u"
                + " JOIN sys.databases d ON d.database_id = u.database_id";
        try (java.sql.Connection conn = com.adventnet.db.api.RelationalAPI.getInstance().getConnection();
             java.sql.Statement st = conn.createStatement();
             java.sql.ResultSet rs = st.executeQuery(sql)) {
            if (!rs.next()) {
                return;
            }
            double usedPercent = rs.getDouble(1);
            String recoveryModel = rs.getString(2);
            LOGGER.log(Level.INFO, "MSSQL transaction log used: {0}% (recovery model {1})", new Object[]{usedPercent, recoveryModel});
            SyMUtil.updateSyMParameter("MSSQL_TRANSACTION_LOG_USED_PERCENT", String.valueOf(usedPercent));
            SyMUtil.updateSyMParameter("MSSQL_RECOVERY_MODEL", String.valueOf(recoveryModel));
            if (usedPercent > TRANSACTION_LOG_USED_PERCENT_LIMIT && "FULL".equalsIgnoreCase(recoveryModel)) {
                MessageProvider.getInstance().unhideMessage("MSSQL_TRANSACTION_LOG_SIZE_WARNING");
            } else {
                MessageProvider.getInstance().hideMessage("MSSQL_TRANSACTION_LOG_SIZE_WARNING");
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Unable to check the MSSQL transaction log size", ex);
        }
    }

    /**
     * Checks whether the host's firewall blocks the server's secure port and keeps the result where
     * SoMUtil.getFirewallAndDCoMStatus reads it (SyM parameter FIREWALL_AND_DCOM_STATUS): 1 when blocked, -1 when
     * clear. This host has no DCOM to check.
     */
    public static void getFirewallAndDCOMStatus() {
        try {
            int sslPort = com.me.devicemanagement.framework.server.factory.ApiFactoryProvider.getUtilAccessAPI().getSSLPort();
            boolean blocked = com.adventnet.sym.winaccess.WinAccessProvider.getInstance().isFirewallEnabledInDCServer(sslPort);
            SyMUtil.updateSyMParameter("FIREWALL_AND_DCOM_STATUS", blocked ? "1" : "-1");
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Unable to check the firewall status", ex);
        }
    }
}
