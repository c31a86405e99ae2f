/*
 * Installs and maintains an external download tool and a bundled browser package under a
 * lib/downloadTool folder next to the working directory, and reads the proxy settings for them.
 * checkAndInstallLatestDLL runs when the new-tool flag is set: it checks the staged zip against
 * the checksum stored for "external-downloader", extracts it into a folder named after the stored
 * tool version, clears the flag and records the DLL checksum. It then runs
 * checkAndInstallLatestChromePackage, and if the DLL step did not succeed it calls
 * reintiateExternalToolDownload to reset stored versions. newDLLToBeLoaded must store the new
 * version before extraction, because getExternalDownloadToolDLLDir builds the target folder from
 * that version. Superseded folder names collect in OLD_ED_TOOL_DIRS until cleanUpOldEDTool deletes
 * them.
 */
package com.adventnet.sym.server.patch.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.crawler.DBCrawlerSyncUtil;
import com.adventnet.sym.server.fileaccess.ApiFactory;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.galderel.server.crawler.PatchDBSyncApiImpl;
import com.me.devicemanagement.framework.server.cache.CacheAccess;
import com.me.devicemanagement.framework.server.downloadmgr.DownloadManager;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.fileaccess.FileAccessUtil;
import com.zoho.security.validator.zip.ZSecZipSanitizer;
import com.zoho.security.validator.zip.ZipSanitizerRule;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class ExternalDLLUtil {

    private static final Logger LOGGER = Logger.getLogger("ExternalDownloadToolLogger");

    /**
     * Relative path, so it resolves against the process working directory; every tool path in this
     * class is built from it.
     */
    private static final String TOOL_DIR = ".." + File.separator + "lib" + File.separator + "downloadTool";

    /**
     * Staged tool zip; it is deleted after a successful extraction, or by newDLLToBeLoaded when
     * the version is unchanged and no new tool is flagged.
     */
    private static final String TOOL_NEW_ZIP_FILE = ExternalDLLUtil.TOOL_DIR + File.separator + "new" + File.separator + "ExternalDownloadTool.zip";
    /**
     * Staged package zip; unlike the tool zip it is not deleted here after extraction.
     */
    private static final String UEMS_CHROME_NEW_ZIP_FILE = ExternalDLLUtil.TOOL_DIR + File.separator + "new" + File.separator + "UEMS-ChromePackage.zip";
    /**
     * Extraction target for the package; deleteOldChromePackageFiles empties or creates it before
     * each extraction.
     */
    private static final String UEMS_CHROME_PACKAGE_DIRECTORY = ExternalDLLUtil.TOOL_DIR + File.separator + "UEMS-ChromePackage";
    /**
     * Serves both as the cache key and as the crawler param key read and written by the new-tool
     * status methods.
     */
    public static String NEW_EXTERNAL_DOWNLOAD_TOOL_STATUS = "NEW_EXTERNAL_DOWNLOAD_TOOL_STATUS";
    /**
     * Static crawler param key holding the installed tool version, which also names the tool
     * folder as "<version>_Download_Tool".
     */
    public static final String EXTERNAL_DOWNLOAD_TOOL_VERSION = "externalDownloadToolVersion";
    /**
     * Patch DB param key holding a comma-separated list of superseded tool folder names, relative
     * to TOOL_DIR.
     */
    public static final String OLD_ED_TOOL_DIRS = "OLD_ED_TOOL_DIRS";

    private static String EXTERNAL_DOWNLOAD_DLL;

    /**
     * Returns a new object on each call; the class keeps no instance fields, so instances are
     * interchangeable.
     */
    public static ExternalDLLUtil getInstance() {
        return new ExternalDLLUtil();
    }

    public void checkAndInstallLatestDLL() {
        // Stays false on a missing zip, a checksum mismatch or an exception thrown before it is
        // set, which triggers the re-download reset at the end.
        boolean installStatus = false;
        try {
            if (getNewEDToolAvailableStatus()) {
                boolean fileExists = ApiFactory.getFileAccessAPI().isFileExists(TOOL_NEW_ZIP_FILE);
                if (fileExists) {
                    ZipSanitizerRule defaultRule = new ZipSanitizerRule();
                    // Copies the default rule's name, action, nesting and file-count limits,
                    // passes -1 in the third slot, and allows only the listed entry extensions.
                    ZipSanitizerRule zipSanitizerRule = new ZipSanitizerRule(defaultRule.getName(), defaultRule.getAction(), -1, defaultRule.getMax_level(), defaultRule.getMax_files_count(), Arrays.asList("jar", "exe", "txt", "conf", "dll", "json", "h","7z"), null, null, null);

                    Boolean validExternalToolZip = false;
                    // The expected checksum and its algorithm come from the first
                    // "external-downloader" row; with no such row the zip counts as invalid.
                    Criteria defMetaCri = new Criteria(new Column("DefinitionMetaData", "DEFINITION_NAME"), "external-downloader", QueryConstants.EQUAL);
                    DataObject defMetaDO = DataAccess.get("DefinitionMetaData", defMetaCri);
                    if ((defMetaDO != null) && (!defMetaDO.isEmpty())) {
                        Row defRow = defMetaDO.getRow("DefinitionMetaData");
                        String checksumInDB = (String) defRow.get("CHECKSUM");
                        String checksumTypeInDB = (String) defRow.get("CHECKSUM_TYPE");
                        // The hash uses the algorithm named in the DB row; a null on either side
                        // counts as a mismatch, just like differing values.
                        String checksum = PatchUtil.getInstance().getCheckSumByType(TOOL_NEW_ZIP_FILE, checksumTypeInDB);
                        if ((checksum != null) && (checksumInDB != null) && (checksum.equals(checksumInDB))) {
                            validExternalToolZip = true;
                        }
                    }
                    if (validExternalToolZip) {
                        // The folder name comes from the stored version, so newDLLToBeLoaded must
                        // have saved the new version first, or the files land in the previous
                        // version's folder.
                        String externalDownloadToolDir = getExternalDownloadToolDLLDir();
                        ApiFactoryProvider.getFileAccessAPI().createDirectory(externalDownloadToolDir);
                        ZSecZipSanitizer.extractToFolder(zipSanitizerRule, new File(TOOL_NEW_ZIP_FILE), new File(externalDownloadToolDir), true);
                        // The zip is deleted and the flag cleared only after extraction returns;
                        // an exception from extraction leaves both in place, so the next call
                        // tries again.
                        ApiFactory.getFileAccessAPI().deleteFile(TOOL_NEW_ZIP_FILE);
                        setNewEDToolAvailableStatus(false);

                        // The checksum is recomputed on the extracted DLL for this server's
                        // architecture with the default algorithm, not the algorithm used for the
                        // zip.
                        String checksumType = PatchUtil.getInstance().getDefaultCheckSumType();
                        String checksum = PatchUtil.getInstance().getCheckSumByType(getEDToolFilePath(), checksumType);
                        DBCrawlerSyncUtil.updateStaticCrawlerParam("EXTERNAL_DOWNLOADER_DLL_CHECKSUM", checksum);
                        DBCrawlerSyncUtil.updateStaticCrawlerParam("EXTERNAL_DOWNLOADER_DLL_CHECKSUM_TYPE", checksumType);
                        installStatus = true;
                    } else {
                        LOGGER.log(Level.INFO, "External Tool Zip File checksum mismatch");
                    }
                } else {
                    LOGGER.log(Level.INFO, "Status for new external tool is true but files not available");
                }
            } else {
                // No new tool flagged counts as success, so no reset is triggered.
                installStatus = true;
            }
            // The package step runs whenever the DLL step did not throw; its result is ignored, so
            // a package failure alone does not cause a reset.
            checkAndInstallLatestChromePackage();
        } catch (final Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception occurred in external Download Tool Extraction", ex);
        }
        if (!installStatus) {
            reintiateExternalToolDownload();
        }
    }

    /**
     * Defaults to true: a missing or empty param, or a failed read, yields true; any value other
     * than "true" (ignoring case) yields false, e.g. "TRUE" gives true and "no" gives false. It
     * reads the static crawler param, not the cached value behind getNewEDToolAvailableStatus.
     */
    public static boolean newExternalDownloadDLLAvailable() {
        LOGGER.log(Level.INFO, "Checking if there is any new external Download DLL and its active status");
        Boolean status = true;
        try {
            String downloadToolAvailable = DBCrawlerSyncUtil.getStaticCrawlerParam("NEW_EXTERNAL_DOWNLOAD_TOOL_STATUS");
            if (downloadToolAvailable != null && !downloadToolAvailable.isEmpty()) {
                status = downloadToolAvailable.equalsIgnoreCase("true");
                LOGGER.log(Level.INFO, "New Download Tool Available Status " + downloadToolAvailable);
            }

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in newExternalDownloadDLLAvailable", e);
        }
        return status;
    }

    /**
     * Returns true when the "version" in the tool's JSON file differs from the stored version, or
     * when no version is stored; a missing file or an exception returns false.
     */
    public static boolean newDLLToBeLoaded() {
        Boolean status = false;
        String FILE_DIR = ".." + File.separator + "lib" + File.separator + "downloadTool" + File.separator + "downloadToolProp.json";
        try {
            if (ApiFactoryProvider.getFileAccessAPI().isFileExists(FILE_DIR)) {
                LOGGER.log(Level.INFO, "External Tool Prop File available");
                JSONParser parser = new JSONParser();
                Object dloadToolObj;
                try (FileReader dloadToolReader = new FileReader(FILE_DIR)) {
                    dloadToolObj = parser.parse(dloadToolReader);
                }
                JSONObject downloadToolProp = (JSONObject) dloadToolObj;
                // With a stored version present, a missing "version" makes the comparison throw,
                // and the catch then returns false.
                String newDownloadToolVersion = (String) downloadToolProp.get("version");
                String downloadVersionInDB = DBCrawlerSyncUtil.getStaticCrawlerParam(EXTERNAL_DOWNLOAD_TOOL_VERSION);

                if (downloadVersionInDB != null && !downloadVersionInDB.isEmpty()) {
                    // Case-insensitive comparison: stored "2.1" and file "2.1" give false, stored
                    // "2.1" and file "2.2" give true.
                    status = !newDownloadToolVersion.equalsIgnoreCase(downloadVersionInDB);
                    if (status) {
                        String oldEDToolDirs = PatchUtil.getPatchDBParameter(OLD_ED_TOOL_DIRS, "");
                        // E.g. stored "2.1" adds "2.1_Download_Tool", so a list
                        // "2.0_Download_Tool" becomes "2.0_Download_Tool,2.1_Download_Tool".
                        String oldDir = downloadVersionInDB + "_Download_Tool";
                        if (oldEDToolDirs.isEmpty()) {
                            oldEDToolDirs = oldDir;
                        } else {
                            oldEDToolDirs = oldEDToolDirs + "," + oldDir;
                        }

                        PatchUtil.getInstance().setPatchDBParam(OLD_ED_TOOL_DIRS, oldEDToolDirs);
                    }
                } else {
                    // No stored version, as on a first run, counts as new without recording an old
                    // folder.
                    status = true;
                }

                if (status) {
                    LOGGER.log(Level.INFO, "Updating External Download Tool Version");
                    // Saving the new version changes the folder that getExternalDownloadToolDLLDir
                    // and getEDToolFilePath return from now on.
                    DBCrawlerSyncUtil.updateStaticCrawlerParam(EXTERNAL_DOWNLOAD_TOOL_VERSION, newDownloadToolVersion);
                } else if (!newExternalDownloadDLLAvailable()) {
                    ApiFactory.getFileAccessAPI().deleteFile(TOOL_NEW_ZIP_FILE);
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Unable to load dll", e);
        }
        LOGGER.log(Level.INFO, "The status of External Download DLL is" + status);
        return status;
    }

    /**
     * Runs when the update flag is set or the exe is absent; if the zip is not staged it asks
     * PatchDBSyncApiImpl to fetch it and uses that result as the zip's presence. Returns true
     * after a successful extraction, or when nothing is pending.
     */
    public static boolean checkAndInstallLatestChromePackage() {
        Boolean status = false;
        try {
            if (newChromePackageAvailable() || isChromiumExeExist()) {
                boolean fileExists = ApiFactory.getFileAccessAPI().isFileExists(UEMS_CHROME_NEW_ZIP_FILE);
                if (!fileExists) {
                    LOGGER.log(Level.INFO, "Following file not avaiable while extract " + UEMS_CHROME_NEW_ZIP_FILE + " .Hence download the file");
                    fileExists = new PatchDBSyncApiImpl().checkForNewChromePackageUpdate();
                    LOGGER.log(Level.INFO, "Following file download status " + UEMS_CHROME_NEW_ZIP_FILE + " : " + fileExists);
                }

                if (fileExists) {
                    // The running exe is stopped before its folder is emptied; passing FALSE lets
                    // isChromiumProcessKilled retry once on failure.
                    if (isChromiumProcessKilled(Boolean.FALSE)) {
                        if (deleteOldChromePackageFiles()) {
                            try {
                                ZipSanitizerRule defaultRule = new ZipSanitizerRule();
                                // Same default-based rule as the tool zip, but with null in place
                                // of an extension list.
                                ZipSanitizerRule zipSanitizerRule = new ZipSanitizerRule(defaultRule.getName(), defaultRule.getAction(), -1, defaultRule.getMax_level(), defaultRule.getMax_files_count(), null, null, null, null);
                                ZSecZipSanitizer.extractToFolder(zipSanitizerRule, new File(UEMS_CHROME_NEW_ZIP_FILE), new File(UEMS_CHROME_PACKAGE_DIRECTORY), true);
                                // The flag is cleared only after extraction succeeds, and set to
                                // "true" if extraction throws; a failed kill or cleanup leaves it
                                // unchanged, so the next run tries again.
                                DBCrawlerSyncUtil.updateStaticCrawlerParam("UEMS_CHROME_PACKAGE_UPDATE_STATUS", "false");
                                status = true;
                            } catch (Exception ex) {
                                DBCrawlerSyncUtil.updateStaticCrawlerParam("UEMS_CHROME_PACKAGE_UPDATE_STATUS", "true");
                                LOGGER.log(Level.INFO, "Exception in Chrome Package zip Cleanup ", ex);
                            }
                        } else {
                            LOGGER.log(Level.INFO, "OLD UEMS CHROME PACKAGE Cleanup Failed");
                        }
                    } else {
                        LOGGER.log(Level.INFO, "Port Not Killed so skipping UEMS-Chrome package update");
                    }
                } else {
                    LOGGER.log(Level.INFO, "Status for new chrome package tool is true but files not available");
                }

            } else {
                // Nothing pending counts as success.
                status = true;
            }
        } catch (final Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception occurred in installNewChromeOackge", ex);
        }
        return status;
    }
    /**
     * A missing param or a failed read gives false; only "true" (ignoring case) gives true.
     */
    private static boolean newChromePackageAvailable(){    
        Boolean status =false;
        try{   
            String chromePackageStatus =  DBCrawlerSyncUtil.getStaticCrawlerParam("UEMS_CHROME_PACKAGE_UPDATE_STATUS");            
            if(chromePackageStatus != null){
                status =  chromePackageStatus.equalsIgnoreCase("true");
            }
        }
        catch (Exception e){
            e.printStackTrace();
            LOGGER.log(Level.SEVERE, "Exception in newChromePackageAvailable", e);   
        }
        return status;
    }
    
    /**
     * Marks the tool and package as not installed: module 71's version becomes 0, the
     * "external-downloader" definition version -1, and the stored versions "0". The package update
     * flag is set to "true", so checkAndInstallLatestChromePackage reinstalls the package. A tool
     * version of "0" also makes newDLLToBeLoaded see a new version next time and record
     * "0_Download_Tool" as an old folder.
     */
    public static void reintiateExternalToolDownload() {
        try {
            UpdateQuery updateLocalCrs = new UpdateQueryImpl("LocalCRSModuleData");
            Criteria localCRSCri = new Criteria(new Column("LocalCRSModuleData", "CRS_MODULE_ID"), 71, QueryConstants.EQUAL);
            updateLocalCrs.setCriteria(localCRSCri);
            updateLocalCrs.setUpdateColumn("CRS_MODULE_VERSION", 0);
            SyMUtil.getPersistence().update(updateLocalCrs);

            UpdateQuery updateDefMeta = new UpdateQueryImpl("DefinitionMetaData");
            Criteria defMetaCri = new Criteria(new Column("DefinitionMetaData", "DEFINITION_NAME"), "external-downloader", QueryConstants.EQUAL);
            updateDefMeta.setCriteria(defMetaCri);
            updateDefMeta.setUpdateColumn("DEFINITION_VERSION", -1);
            SyMUtil.getPersistence().update(updateDefMeta);

            DBCrawlerSyncUtil.updateStaticCrawlerParam("UEMS_CHROME_PACKAGE_UPDATE_STATUS", "true");
            DBCrawlerSyncUtil.updateStaticCrawlerParam("uems_chrome_package_last_downloaded_time", "0");
            DBCrawlerSyncUtil.updateStaticCrawlerParam(EXTERNAL_DOWNLOAD_TOOL_VERSION, "0");
            // The param key itself is looked up for the "uems-chrome-package" feature, and its
            // value is then zeroed.
            String chromePackageVersion = PatchDownloadRequestHandlerUtil.getVersionNameForFeature("uems-chrome-package");
            DBCrawlerSyncUtil.updateStaticCrawlerParam(chromePackageVersion, "0");
            DBCrawlerSyncUtil.updateStaticCrawlerParam(EXTERNAL_DOWNLOAD_TOOL_VERSION, "0");
        } catch (Exception e) {
            e.printStackTrace();
            LOGGER.log(Level.SEVERE, "Unable to getDCArch", e);
        }
    }
    
    /**
     * Returns "" when the serverOsArch.props file is missing or reading it fails;
     * getEDToolFilePath treats anything but "32-bit" as 64-bit.
     */
    public static String getDCArch() {
        String dcArchitecture = "";
        try {
            String homeDir= System.getProperty("server.home");
            String osArchFile = homeDir+ File.separator +"conf"+ File.separator +"serverOsArch.props";
            if (new File(osArchFile).exists()) {
              Properties serverOsArchPro = FileAccessUtil.readProperties(osArchFile);   
              dcArchitecture=serverOsArchPro.getProperty("server.arch.bit");
            } 
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Unable to getDCArch", e);
        }
        return dcArchitecture;
    }
   
    /**
     * Force-kills the UEM-chrome.exe image with taskkill and reports whether none is left running;
     * isRetry limits the method to one retry.
     */
    public static boolean isChromiumProcessKilled(boolean isRetry) {
        boolean isChromeProcessKilled = false;
        LOGGER.log(Level.INFO, "Started isChromiumProcessKilled");
        Process killProcess = null;
        try {
                killProcess = new ProcessBuilder("taskkill.exe", "/IM", "UEM-chrome.exe", "/F").start();                        
                int killExitCode = killProcess.waitFor();
                // taskkill exits with 128 when no matching process is running
                if (killExitCode != 0 && killExitCode != 128) {
                    BufferedReader killProcessErrorReader = new BufferedReader(new InputStreamReader(killProcess.getErrorStream()));
                    StringBuilder errorMessage = new StringBuilder();
                    String msgKillProcessCmd;
                    while ((msgKillProcessCmd = killProcessErrorReader.readLine()) != null) {
                        errorMessage.append(msgKillProcessCmd);
                    }                            
                    BufferedReader killProcessReader = new BufferedReader(new InputStreamReader(killProcess.getInputStream()));
                    StringBuilder cmdMessage = new StringBuilder();
                    while ((msgKillProcessCmd = killProcessReader.readLine()) != null) {
                        cmdMessage.append(msgKillProcessCmd);
                    }
                    killProcessErrorReader.close();
                    killProcessReader.close();
                    LOGGER.log(Level.WARNING, "Failed to kill UEM-chrome.exe process Command : taskkill.exe /IM  UEM-chrome.exe /F  Error Message : " + errorMessage + " Execution Message : " + cmdMessage + " ExitCode : " + killExitCode);
                } else {
                    // Exit code 128 is also treated as killed, since the goal is only that no
                    // instance is running.
                    isChromeProcessKilled = true;
                    BufferedReader killProcessReader = new BufferedReader(new InputStreamReader(killProcess.getInputStream()));  
                    StringBuilder cmdMessage = new StringBuilder();
                    String msgKillProcessCmd;
                    while ((msgKillProcessCmd = killProcessReader.readLine()) != null) {
                        cmdMessage.append(msgKillProcessCmd);
                    }
                    killProcessReader.close();
                    LOGGER.log(Level.INFO, "UEM-chrome.exe Process  has been terminated successfully. Message : " + cmdMessage + " Exit Code : " + killExitCode);
                }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Caught Exception  in deleteChromePackageUsedPorts : ", e);
        }finally {                
                if (killProcess != null) {
                    // Releases the child process whether or not the command succeeded or threw.
                    killProcess.destroy();
                }             
                // Retries once from finally; the second call passes TRUE, so the recursion stops
                // at one level and its result replaces this one.
                if (!isChromeProcessKilled && !isRetry) {
                    isChromeProcessKilled = isChromiumProcessKilled(Boolean.TRUE);
                }
            }
        return isChromeProcessKilled;
    }

    /**
     * Empties the package folder if it exists, otherwise creates it; returns that operation's
     * result, or false if it throws.
     */
    public static boolean deleteOldChromePackageFiles() {
        boolean isOldFileCleanupCompleted = false;
        try {
            isOldFileCleanupCompleted = ApiFactoryProvider.getFileAccessAPI().isDirectory(UEMS_CHROME_PACKAGE_DIRECTORY);
            if (isOldFileCleanupCompleted) {
                isOldFileCleanupCompleted = ApiFactoryProvider.getFileAccessAPI().deleteFilesInDirectory(UEMS_CHROME_PACKAGE_DIRECTORY, false);
            } else {
                isOldFileCleanupCompleted = ApiFactoryProvider.getFileAccessAPI().createDirectory(UEMS_CHROME_PACKAGE_DIRECTORY);
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Caught Exception While Chrome Package Cleanup : " + UEMS_CHROME_PACKAGE_DIRECTORY + " ", e);
        }
        return isOldFileCleanupCompleted;
    }
    
    public Properties getProxySettings(String hostURL) {
        Properties proxyDetails = new Properties();
        try {
            // proxyType 4 resolves the proxy per host by passing hostURL and the stored
            // configuration; any other type copies the stored settings, with "" for missing keys.
            int proxyType = DownloadManager.getInstance().proxyType;
            Properties proxy = ApiFactoryProvider.getServerSettingsAPI().getProxyConfiguration();
            if (proxyType == 4) {
                Properties pacProps = ApiFactoryProvider.getServerSettingsAPI().getProxyConfiguration(hostURL, proxy);
                proxyDetails.put("proxyHost", pacProps.get("proxyHost"));
                proxyDetails.put("proxyPort", pacProps.get("proxyPort"));
                proxyDetails.put("proxyUser", pacProps.get("proxyUser"));
                proxyDetails.put("proxyPass", pacProps.get("proxyPass"));
            } else {
                proxyDetails.put("proxyHost", proxy.getProperty("proxyHost", ""));
                proxyDetails.put("proxyPort", proxy.getProperty("proxyPort", ""));
                proxyDetails.put("proxyUser", proxy.getProperty("proxyUser", ""));
                proxyDetails.put("proxyPass", proxy.getProperty("proxyPass", ""));
            }
        } catch (Exception ex) {
            // On failure the returned Properties is empty or partly filled, never null.
            LOGGER.log(Level.SEVERE, "Unable to fetch proxy details", ex);
        }
        return proxyDetails;
    }

    // Returns true when the UEM-chrome executable is missing
    public static boolean isChromiumExeExist(){
        return !ApiFactory.getFileAccessAPI().isFileExists(TOOL_DIR + File.separator + "UEMS-ChromePackage" + File.separator + "UEM-chrome.exe");
    }
    
    /**
     * E.g. a stored version "2.2" gives TOOL_DIR plus "2.2_Download_Tool"; the path follows
     * whatever newDLLToBeLoaded last stored.
     */
    public static String getExternalDownloadToolDLLDir(){
        String downloadVersionInDB = DBCrawlerSyncUtil.getStaticCrawlerParam(EXTERNAL_DOWNLOAD_TOOL_VERSION);          
        return TOOL_DIR + File.separator + downloadVersionInDB + "_Download_Tool";                
    }
    
     /**
      * "32-bit" (ignoring case) picks the _32 DLL; any other value, including "", picks the _64
      * one.
      */
     public static String getEDToolFilePath(){
        String dcArch = getDCArch();
        return getExternalDownloadToolDLLDir() + File.separator + (dcArch.equalsIgnoreCase("32-bit") ? "ExternalDownloader_32.dll" : "ExternalDownloader_64.dll");                     
    }
     
     /**
      * Reads the cache first; on a miss it reads the crawler param, where Boolean.valueOf gives
      * true only for "true" (ignoring case) and false for null, and stores the result in the
      * cache.
      */
     public Boolean getNewEDToolAvailableStatus() {
        Boolean status = CacheAccess.getBooleanImpl().OrgCache.key(NEW_EXTERNAL_DOWNLOAD_TOOL_STATUS).get();
        if(status == null) {
            status = Boolean.valueOf(DBCrawlerSyncUtil.getCrawlerParam(NEW_EXTERNAL_DOWNLOAD_TOOL_STATUS));
            CacheAccess.getBooleanImpl().OrgCache.key(NEW_EXTERNAL_DOWNLOAD_TOOL_STATUS).set(status);
        }
        return status;
    }

    /**
     * Writes the cache and the crawler param together, so later getNewEDToolAvailableStatus reads
     * agree with what is persisted.
     */
    public void setNewEDToolAvailableStatus(Boolean status) {
        CacheAccess.getBooleanImpl().OrgCache.key(NEW_EXTERNAL_DOWNLOAD_TOOL_STATUS).set(status);
        DBCrawlerSyncUtil.updateCrawlerParam(NEW_EXTERNAL_DOWNLOAD_TOOL_STATUS,String.valueOf(status));
        LOGGER.log(Level.INFO, "Update cache - NEW_EXTERNAL_DOWNLOAD_TOOL_STATUS - {0}", new Object[]{status});
    }
    
    /**
     * Deletes each listed folder that still exists, e.g. "2.0_Download_Tool,2.1_Download_Tool",
     * then clears the list. If a delete throws, the exception propagates and the list is kept, so
     * a later call retries every entry.
     */
    public void cleanUpOldEDTool() throws Exception {
        String oldEDToolDirs = PatchUtil.getPatchDBParameter(OLD_ED_TOOL_DIRS, "");
        if (!oldEDToolDirs.isEmpty()) {
            String[] dirs = oldEDToolDirs.split(",");
            for (String dir : dirs) {
                String path = ExternalDLLUtil.TOOL_DIR + File.separator + dir;
                if (ApiFactoryProvider.getFileAccessAPI().isFileExists(path)) {
                    ApiFactoryProvider.getFileAccessAPI().deleteDirectory(path);
                    LOGGER.log(Level.INFO, "Deleted OLD EDToolDir - {0}", new Object[]{path});
                }
            }
            PatchUtil.getInstance().setPatchDBParam(OLD_ED_TOOL_DIRS, "");
        }

    }
}
