package com.me.devicemanagement.onpremise.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.onpremise.start.util.WebServerUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The framework's helpers with what the on-premise server adds: its install details (conf/install.conf under the
 * server home), its logs and temporary folders, and its web server's ports and name.
 */
public class SyMUtil extends com.me.devicemanagement.framework.server.util.SyMUtil {

    private static final Logger LOGGER = Logger.getLogger(SyMUtil.class.getName());

    private static SyMUtil onPremiseSyMUtil = null;

    public static synchronized SyMUtil getInstance() {
        if (onPremiseSyMUtil == null) {
            onPremiseSyMUtil = new SyMUtil();
        }
        return onPremiseSyMUtil;
    }

    private static volatile String testMode = null;

    /**
     * The testing mode the support tools set (also stored as the SyMParameter IS_TESTING_MODE),
     * kept for this run of the server.
     */
    public void setTestMode(String mode) {
        testMode = mode;
        LOGGER.log(Level.INFO, "Testing mode set to {0}", mode);
    }

    private static File installPropsFile() {
        return new File(getInstallationDir(), "conf" + File.separator + "install.conf");
    }

    /**
     * A value written at install time (it: the install time, and the like); null when not written.
     */
    public static String getInstallationProperty(String key) {
        Properties props = new Properties();
        File file = installPropsFile();
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                props.load(in);
            } catch (IOException ex) {
                LOGGER.log(Level.WARNING, "Unable to read " + file, ex);
            }
        }
        return props.getProperty(key);
    }

    /**
     * Adds the values to the install details, keeping the ones already written.
     */
    public static void writeInstallProps(Properties newProps) {
        Properties props = new Properties();
        File file = installPropsFile();
        try {
            if (file.isFile()) {
                try (InputStream in = new FileInputStream(file)) {
                    props.load(in);
                }
            }
            props.putAll(newProps);
            file.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(file)) {
                props.store(out, "Install details");
            }
        } catch (IOException ex) {
            LOGGER.log(Level.WARNING, "Unable to write " + file, ex);
        }
    }

    public static String getLogsDir() {
        return getInstallationDir() + File.separator + "logs";
    }

    public static String getDCTempDirectory() {
        return getInstallationDir() + File.separator + "temp";
    }

    public static int getWebServerPort() {
        return ApiFactoryProvider.getUtilAccessAPI().getWebServerPort();
    }

    public static int getSSLPort() {
        return ApiFactoryProvider.getUtilAccessAPI().getSSLPort();
    }

    /**
     * The port of the server's plain web connector, the same as its web server's.
     */
    public static int getNioWebServerPort() {
        return getWebServerPort();
    }

    public static String getServerName() {
        return ApiFactoryProvider.getUtilAccessAPI().getServerName();
    }

    public static String getServerFQDNName() {
        return ApiFactoryProvider.getUtilAccessAPI().getServerFQDNName();
    }

    public static String getServerBaseUrlForMail() {
        return ApiFactoryProvider.getUtilAccessAPI().getServerBaseUrlForMail();
    }

    public static String getDefaultTimeZoneID() {
        return TimeZone.getDefault().getID();
    }

    private static Properties readConf(String fileName) {
        Properties props = new Properties();
        File file = new File(getInstallationDir(), "conf" + File.separator + fileName);
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                props.load(in);
            } catch (IOException ex) {
                LOGGER.log(Level.WARNING, "Unable to read " + file, ex);
            }
        }
        return props;
    }

    /** The languages the console offers (conf/locales.conf). */
    public static Properties getLocalesProperties() {
        return readConf("locales.conf");
    }

    /** The copyright lines the console shows (conf/copyright.conf). */
    public static Properties getCopyrightProps() {
        return readConf("copyright.conf");
    }

    /** The server's own settings (conf/productSettings.conf). */
    public static Properties getProductSettingsProperties() {
        return readConf("productSettings.conf");
    }

    public static String getProductSettingsProperty(String key, String defaultValue) {
        return getProductSettingsProperties().getProperty(key, defaultValue);
    }

    /** What the server records about itself (conf/server_info.props). */
    public static Properties getServerInfoProps() {
        return readConf("server_info.props");
    }

    /**
     * Writes the values into conf/server_info.props; with append the values already there that they do not
     * name are kept, else the file holds only these. Whether the file was written.
     */
    public static boolean updateServerInfoProps(Properties newProps, boolean append) {
        Properties props = append ? getServerInfoProps() : new Properties();
        props.putAll(newProps);
        File file = new File(getInstallationDir(), "conf" + File.separator + "server_info.props");
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            props.store(out, "Server details");
            return true;
        } catch (IOException ex) {
            LOGGER.log(Level.WARNING, "Unable to write " + file, ex);
            return false;
        }
    }

    /** The build the server runs (buildnumber of conf/product.conf); 0 when not known. */
    public static long getCurrentBuildNumber() {
        String build = getProductProperty("buildnumber");
        try {
            return build == null ? 0L : Long.parseLong(build.trim());
        } catch (NumberFormatException ex) {
            LOGGER.log(Level.WARNING, "Invalid build number {0}", build);
            return 0L;
        }
    }

    /** The product's name, code, version and build, as conf/product.conf holds them. */
    public static Properties getProductInfo() {
        Properties props = new Properties();
        props.putAll(getProductProperties());
        return props;
    }

    /** Whether the product's database is an Azure SQL database. */
    public static boolean isAzureDB() {
        return DBUtil.getDBServerProperties().getProperty("url", "").toLowerCase().contains(".database.windows.net");
    }

    /** The architecture of the operating system the server runs on: "64-bit" or "32-bit". */
    public static String getDCOSArchitecture() {
        String arch = System.getenv("PROCESSOR_ARCHITEW6432");
        if (arch == null) {
            arch = System.getProperty("os.arch", "");
        }
        return arch.contains("64") ? "64-bit" : "32-bit";
    }

    /** The level the server logs at: DEBUG when it logs fine details, else NORMAL. */
    public static String getCurrentLogLevel() {
        Level level = Logger.getLogger("").getLevel();
        return level != null && level.intValue() <= Level.FINE.intValue() ? "DEBUG" : "NORMAL";
    }

    /**
     * Sets the level the server logs at: DEBUG logs everything, NORMAL (or any other value) from INFO up.
     */
    public static void changeLogLevel(String logLevel) {
        Level level = "DEBUG".equalsIgnoreCase(logLevel) ? Level.ALL : Level.INFO;
        Logger root = Logger.getLogger("");
        root.setLevel(level);
        for (java.util.logging.Handler handler : root.getHandlers()) {
            handler.setLevel(level);
        }
        LOGGER.log(Level.INFO, "Log level changed to {0}", logLevel);
    }

    /** The server's name in the web settings (server.fqdn), else its name. */
    public static String getWebSettingsServerFQDN() {
        try {
            String fqdn = WebServerUtil.getWebServerSettings(false).getProperty("server.fqdn");
            if (fqdn != null && !fqdn.trim().isEmpty()) {
                return fqdn.trim();
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Unable to read the web server settings", ex);
        }
        return getServerName();
    }

    /**
     * The name agents and browsers reach the server by: the secure gateway's name when one is set up
     * (sgs.configured and sgs.fqdn of conf/product.conf), else the server's own.
     */
    public static String getSGSCorrectedFQDN() {
        String sgsFqdn = getProductProperty("sgs.fqdn");
        if (Boolean.parseBoolean(getProductProperty("sgs.configured")) && sgsFqdn != null && !sgsFqdn.trim().isEmpty()) {
            return sgsFqdn.trim();
        }
        return getWebSettingsServerFQDN();
    }

    /** The folder the database lock reports are written to. */
    public static String getDbLocksFilePath() {
        return getInstallationDir() + File.separator + "logs" + File.separator + "dblocks";
    }

    /** Whether the console tells the administrator that the database was found locked (CleanDbLockFiles' notice is on). */
    public static boolean notifyDBLockToUser() {
        return new com.me.devicemanagement.onpremise.webclient.dblock.CleanDbLockFiles().isNotificationOn();
    }

    /** The e-mail addresses set for a module's alerts (EMailAddr). */
    public static DataObject getEmailAddDO(String module) throws Exception {
        return getPersistence().get("EMailAddr", new Criteria(Column.getColumn("EMailAddr", "MODULE"), module, QueryConstants.EQUAL));
    }

    /** Sets the module's e-mail addresses and whether mail goes to them. */
    public static void addOrUpdateEmailAddr(String module, boolean sendMail, String emailAddresses) throws Exception {
        DataObject dobj = getEmailAddDO(module);
        if (dobj == null || dobj.isEmpty()) {
            Row row = new Row("EMailAddr");
            row.set("MODULE", module);
            row.set("SEND_MAIL", sendMail);
            row.set("EMAIL_ADDR", emailAddresses);
            DataObject added = DataAccess.constructDataObject();
            added.addRow(row);
            getPersistence().add(added);
        } else {
            Row row = dobj.getFirstRow("EMailAddr");
            row.set("SEND_MAIL", sendMail);
            row.set("EMAIL_ADDR", emailAddresses);
            dobj.updateRow(row);
            getPersistence().update(dobj);
        }
    }

    public static void addOrUpdateEmailAddr(String module, Boolean sendMail, String emailAddresses) throws Exception {
        addOrUpdateEmailAddr(module, Boolean.TRUE.equals(sendMail), emailAddresses);
    }

    private static long getInstallationCount(String key) {
        String value = getInstallationProperty(key);
        try {
            return value == null ? 0L : Long.parseLong(value.trim());
        } catch (NumberFormatException ex) {
            LOGGER.log(Level.WARNING, "Install detail {0} holds no number: {1}", new Object[]{key, value});
            return 0L;
        }
    }

    /** Counts a console sign-in in the install details: in all (lc) and today (lcpd). */
    public static synchronized void writeLogonCountInFile() {
        Properties props = new Properties();
        props.setProperty("lc", String.valueOf(getInstallationCount("lc") + 1));
        props.setProperty("lcpd", String.valueOf(getInstallationCount("lcpd") + 1));
        writeInstallProps(props);
    }

    /** Keeps the licence type (install detail lt) with the install details. */
    public static synchronized void writeLicenseTypeInFile() {
        String licenseType = com.me.devicemanagement.framework.server.license.LicenseProvider.getInstance().getLicenseType();
        if (licenseType != null) {
            Properties props = new Properties();
            props.setProperty("lt", licenseType);
            writeInstallProps(props);
        }
    }

    /**
     * Brings the install details up to date with the server as it runs now: the build it runs (buildnumber) and
     * its licence type (lt, when known); the sign-in counts and the distinct id stay as written.
     */
    public static synchronized void writeInstallPropsInFile() {
        Properties props = new Properties();
        props.setProperty("buildnumber", String.valueOf(getCurrentBuildNumber()));
        writeInstallProps(props);
        writeLicenseTypeInFile();
    }

    /** Starts the count of today's sign-ins (lcpd) again from 0. */
    public static synchronized void resetDailyLogonCount() {
        Properties props = new Properties();
        props.setProperty("lcpd", "0");
        writeInstallProps(props);
    }

    /** The install detail that holds the installation's distinct id. */
    public static final String DID_PROPERTY = "did";

    /**
     * The installation's distinct id (install detail "did"), made and written on first use as the
     * install time and a random number, e.g. "2024-03-31-10-15-42-48213".
     */
    public static synchronized String getDIDValue() {
        String did = getInstallationProperty(DID_PROPERTY);
        if (did != null && !did.trim().isEmpty()) {
            return did.trim();
        }
        did = new java.text.SimpleDateFormat("yyyy-MM-dd-HH-mm-ss").format(new java.util.Date())
                + "-" + (10000 + new java.security.SecureRandom().nextInt(90000));
        Properties props = new Properties();
        props.setProperty(DID_PROPERTY, did);
        writeInstallProps(props);
        return did;
    }

    /**
     * The details that identify this installation to the update server, sent as form data with each
     * download from it: the installation's distinct id (did), the build it runs (buildnumber) and its
     * licence type (lt, when known).
     */
    public static Properties getTrackingProps() {
        Properties props = new Properties();
        props.setProperty(DID_PROPERTY, getDIDValue());
        props.setProperty("buildnumber", String.valueOf(getCurrentBuildNumber()));
        String licenseType = com.me.devicemanagement.framework.server.license.LicenseProvider.getInstance().getLicenseType();
        if (licenseType != null) {
            props.setProperty("lt", licenseType);
        }
        return props;
    }

    /**
     * When the server last started, in milliseconds: the server parameter LAST_SERVER_STARTUP_TIME where it
     * is kept, else the start of this server process.
     */
    public static String getLastServerStartupTimeFromDB() {
        String startupTime = getSyMParameter("LAST_SERVER_STARTUP_TIME");
        if (startupTime == null || startupTime.trim().isEmpty()) {
            return String.valueOf(java.lang.management.ManagementFactory.getRuntimeMXBean().getStartTime());
        }
        return startupTime.trim();
    }

    /** Writes the licence in force to the log: product, edition, type, technicians, computers and expiry. */
    public static void logLicenseDetails() {
        com.me.devicemanagement.framework.server.license.LicenseProvider license = com.me.devicemanagement.framework.server.license.LicenseProvider.getInstance();
        LOGGER.log(Level.INFO, "Licence details: product {0}, edition {1}, type {2}, technicians {3}, computers {4}, expiry {5}",
                new Object[]{license.getProductName(), license.getProductCategoryString(), license.getLicenseType(),
                        license.getNoOfTechnicians(), license.getNoOfComutersManaged(), license.getProductExpiryDate()});
    }

    /**
     * Whether this server runs from the cloud marketplace image whose administrator starts with a
     * default password (product setting "aws_instance" true).
     */
    public static boolean isAWSLogin() {
        return Boolean.parseBoolean(getProductSettingsProperty("aws_instance", "false").trim());
    }

    /** Whether the administrator of a marketplace image has changed the default password (server parameter AWS_DEFAULT_PASSWORD_CHANGED). */
    public static boolean isAWSDefaultPasswordChanged() {
        return "true".equalsIgnoreCase(getSyMParameter("AWS_DEFAULT_PASSWORD_CHANGED"));
    }

    /** Records that the marketplace image's default password was changed. */
    public static void setAWSDefaultPasswordChanged() {
        updateSyMParameter("AWS_DEFAULT_PASSWORD_CHANGED", "true");
    }

    /** The request as the security filter wraps it (the request itself when it is wrapped already). */
    public com.adventnet.iam.security.SecurityRequestWrapper getSecurityRequestWrapper(javax.servlet.http.HttpServletRequest request) {
        return request instanceof com.adventnet.iam.security.SecurityRequestWrapper
                ? (com.adventnet.iam.security.SecurityRequestWrapper) request
                : com.adventnet.iam.security.SecurityRequestWrapper.getInstance(request);
    }

    /** Logs the heap the server's caches live in: used, free, total and maximum, in MB. */
    public static void printCacheMemoryDetails() {
        Runtime runtime = Runtime.getRuntime();
        long mb = 1024L * 1024L;
        Logger.getLogger(SyMUtil.class.getName()).log(Level.INFO, "Heap memory used {0} MB, free {1} MB, total {2} MB, max {3} MB",
                new Object[]{(runtime.totalMemory() - runtime.freeMemory()) / mb, runtime.freeMemory() / mb, runtime.totalMemory() / mb, runtime.maxMemory() / mb});
    }

    /** Logs each memory pool of the JVM with its usage, in MB (the plainest working form of the memory report). */
    public static void printHashMemoryDetails() {
        long mb = 1024L * 1024L;
        for (java.lang.management.MemoryPoolMXBean pool : java.lang.management.ManagementFactory.getMemoryPoolMXBeans()) {
            java.lang.management.MemoryUsage usage = pool.getUsage();
            Logger.getLogger(SyMUtil.class.getName()).log(Level.INFO, "Memory pool {0}: used {1} MB, committed {2} MB",
                    new Object[]{pool.getName(), usage.getUsed() / mb, usage.getCommitted() / mb});
        }
    }
}
