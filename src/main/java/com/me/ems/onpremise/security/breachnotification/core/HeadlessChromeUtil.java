/*
 * Finds the headless chart tooling on disk and decides whether it can be used. Package and zip
 * paths are relative to the working directory through .., while the lib directory, the export
 * property file and the chart output directory are built from the installation directory.
 * isHeadlessChromeAvailable combines the file checks, and getChartOutLocation also creates the
 * directory it returns.
 */
package com.me.ems.onpremise.security.breachnotification.core;

import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

public class HeadlessChromeUtil {

    private static final Logger LOGGER = Logger.getLogger("REPORTENGINELOGGER");

    private static final String TOOL_DIR = ".." + File.separator + "lib" + File.separator + "headless";
    private static final String TOOL_NEW_ZIP_FILE = TOOL_DIR + File.separator + "new" + File.separator + "HeadlessChrome.zip";

    private static final String DOWNLOAD_TOOL_DIR = ".." + File.separator + "lib" + File.separator + "downloadTool";
    private static final String UEMS_CHROME_NEW_ZIP_FILE = DOWNLOAD_TOOL_DIR + File.separator + "new" + File.separator + "UEMS-ChromePackage.zip";
    /**
     * Public so the chart generator can pass it as the tool path; the executable is looked for
     * directly inside it.
     */
    public static final String UEMS_CHROME_PACKAGE_DIR = DOWNLOAD_TOOL_DIR + File.separator + "UEMS-ChromePackage";

    public static boolean isHeadlessChromeExePresent() throws Exception {
        String headlessChromePath = getHeadlessChromeExeLocation();
        boolean isPresent = ApiFactoryProvider.getFileAccessAPI().isFileExists(headlessChromePath);
        return isPresent;
    }

    private static String getHeadlessChromeExeLocation() throws Exception {
        return UEMS_CHROME_PACKAGE_DIR + File.separator + "UEM-chrome.exe";
    }

    public static boolean isHeadlessChromeLibPresent() throws Exception {
        String headlessChromeLibPath = getHeadlessChromeLibLocation();
        boolean isPresent = ApiFactoryProvider.getFileAccessAPI().isFileExists(headlessChromeLibPath);
        return isPresent;
    }

    private static boolean isNewHeadlessZipAvailable() {
        boolean isPresent = ApiFactoryProvider.getFileAccessAPI().isFileExists(TOOL_NEW_ZIP_FILE);
        return isPresent;
    }

    private static String getHeadlessChromeLibLocation() throws Exception {
        return SyMUtil.getInstallationDir() + File.separator + "lib" + File.separator + "headless";
    }

    public static String getCustomChartPropertyLocation() throws Exception {
        return SyMUtil.getInstallationDir() + File.separator + "conf" + File.separator + "customExport.properties";
    }

    /**
     * The returned path ends with a separator, so callers append a bare file name. When
     * CustomerInfoUtil.isSAS() is true, the path is a directory under the web app instead of the
     * server process temp tree.
     */
    public static String getChartOutLocation() throws Exception {
        String sourceMethod = "getChartOutLocation";
        String outputPath = SyMUtil.getInstallationDir() + File.separator + "server_process" + File.separator
                + "common_files" + File.separator + "temp_files" + File.separator + "Chart" + File.separator + "ChartOut" + File.separator;
        if (CustomerInfoUtil.isSAS()) {
            outputPath = SyMUtil.getInstallationDir() + File.separator + "webapps" + File.separator + "DesktopCentral" + File.separator + "server-data" + File.separator + "Chart" + File.separator + "ChartOut" + File.separator;
        }
        // A false result covers both an existing directory and a failed create, and the path is
        // returned either way, so a failed create is not reported to the caller.
        if (ApiFactoryProvider.getFileAccessAPI().createDirectory(outputPath)) {
            SyMLogger.info(LOGGER, HeadlessChromeUtil.class.getName(), sourceMethod, "Created directory: " + outputPath);
        } else {
            SyMLogger.info(LOGGER, HeadlessChromeUtil.class.getName(), sourceMethod, "Directory already present or error in creating directory" + outputPath);
        }
        return outputPath;
    }

    /**
     * Both halves are needed: the executable or a staged UEMS package zip, and a staged headless
     * zip or the lib directory. E.g. the executable alone, with neither the headless zip nor lib,
     * gives false. An exception from any check also gives false, after both logs.
     */
    public static boolean isHeadlessChromeAvailable() {
        try {
            boolean isAvailable = (isHeadlessChromeExePresent() || ApiFactoryProvider.getFileAccessAPI().isFileExists(UEMS_CHROME_NEW_ZIP_FILE))
                    && (isNewHeadlessZipAvailable() || isHeadlessChromeLibPresent());
            if (isAvailable) {
                return true;
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while ensuring Headless chrome availability...", ex);
        }
        LOGGER.log(Level.SEVERE, "Headless chrome Not available.... Hint: Configure Proxy & Initiate Patch Sync. Then try");
        return false;
    }
}
