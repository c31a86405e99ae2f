/*
 * Installs a packaged headless Chrome tool and runs methods from its jars through a separate class
 * loader. invokeMethod first calls checkAndInstallLatestTool, which downloads the zip if it is
 * missing and, when an update is flagged or the folder looks empty, checks the zip's SHA-256 and
 * extracts it. It then records each jar's checksum in StaticCrawlerParams. The class loader is
 * built lazily, and only after every jar matches its stored checksum and the stored jar count. A
 * static counter of running invocations stops the tool files from being replaced while their
 * classes are in use.
 */
package com.me.galderel.server.reports.HeadlessChrome;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.sym.server.crawler.DBCrawlerSyncUtil;
import com.adventnet.sym.server.fileaccess.ApiFactory;
import com.adventnet.sym.server.patch.util.PatchDownloadRequestHandlerUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.galderel.server.crawler.PatchDBSyncApiImpl;
import com.me.devicemanagement.framework.server.util.ChecksumProvider;
import com.me.uems.patch_mgmt.task.StaticDBSyncTask;
import com.zoho.security.validator.zip.ZSecZipSanitizer;
import com.zoho.security.validator.zip.ZipSanitizerRule;

import java.io.File;
import java.lang.reflect.Method;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

public class HeadlessChromeUtil {

    private static final Logger LOGGER = Logger.getLogger("HeadlessChromeToolLogger");
    private static final String TOOL_DIR = ".." + File.separator + "lib" + File.separator + "headless";
    private static final String TOOL_NEW_ZIP_FILE = TOOL_DIR + File.separator + "new" + File.separator + "HeadlessChrome.zip";
    /**
     * Counts invocations currently running classes from the loader; installation returns early
     * while this is positive.
     */
    private static final AtomicInteger IN_PROGRESS_METHODS = new AtomicInteger(0);
    /**
     * Shared by all instances; null means the jars are not loaded yet or the loader was discarded
     * for reinstallation.
     */
    private static URLClassLoader remoteClassLoader = null;
    /**
     * Connections to each loaded jar, kept so closeClassloader can close their jar files.
     */
    private URLConnection[] conn = null;

    /**
    * Invokes the method of the downloader class
    * @param className name of the class to be invoked
    * @param methodName name of the method to be invoked
    * @param ce properties passed to the invoked method
    */
    public Object invokeMethod(String className, String methodName, Properties ce) throws Exception {
        // A retry count of 1 allows one further install attempt after a failed checksum or
        // extraction.
        checkAndInstallLatestTool(1);
        return invokeMethodHelper(className, methodName, ce);
    }

    /**
     * Checks and installs the latest downloader tool
     */
    public synchronized void checkAndInstallLatestTool(int retryCount) {
        try {
            boolean fileExists = ApiFactory.getFileAccessAPI().isFileExists(TOOL_NEW_ZIP_FILE);
            if (!fileExists) {
                LOGGER.log(Level.INFO, "Following file not avaiable while extract " + TOOL_NEW_ZIP_FILE + " .Hence download the file");
                StaticDBSyncTask sdb = new StaticDBSyncTask();
                String chromePackageVersion = PatchDownloadRequestHandlerUtil.getVersionNameForFeature("headless-chrome");
                // Stores the feature's version name as a crawler parameter with value "0" before
                // asking for the package download.
                DBCrawlerSyncUtil.updateStaticCrawlerParam(chromePackageVersion, "0");
                PatchDBSyncApiImpl patchDBApi = new PatchDBSyncApiImpl();
                fileExists = patchDBApi.downloadHeadlessChrome();
                LOGGER.log(Level.INFO, "Following file download status " + TOOL_NEW_ZIP_FILE + " : " + fileExists);
            }
            // Extraction is skipped only when no package update is flagged and the tool folder
            // already holds more than one file.
            if (!newHeadlessChromePackageAvailable() && jarFilesValidation()) {
                LOGGER.log(Level.INFO, "HeadlessChrome Files are already extracted");
            } else {
                // Replacing the files now would delete jars that running invocations are loading
                // classes from.
                if (IN_PROGRESS_METHODS.get() > 0) {
                    LOGGER.log(Level.INFO, "skipping tool update as classes are in use, count: {0}", IN_PROGRESS_METHODS.get());
                    return;
                }
                closeClassloader();
                String HeadlessChromeFileCheckSum = DBCrawlerSyncUtil.getStaticCrawlerParam("HEADLESS_CHROME_CHECKSUM");
                // The downloaded zip must match the SHA-256 stored in HEADLESS_CHROME_CHECKSUM
                // before anything is extracted.
                boolean ValidFile = ChecksumProvider.getInstance().ValidateFileCheckSum(TOOL_NEW_ZIP_FILE, HeadlessChromeFileCheckSum, "SHA256");
                boolean isChecksumSetForAllJars =false;
                if (ValidFile) {
                    ZipSanitizerRule defaultRule = new ZipSanitizerRule();
                    // Builds a sanitizer rule from the default rule's name, action, max level and
                    // file count, limited to the listed extensions.
                    ZipSanitizerRule zipSanitizerRule = new ZipSanitizerRule(
                            defaultRule.getName(), defaultRule.getAction(),
                            -1L,
                            defaultRule.getMax_level(),
                            defaultRule.getMax_files_count(),
                            Arrays.asList("jar", "exe", "txt", "conf", "dll", "json", "h", "7z"), null,
                            null,
                            null
                    );
                    LOGGER.log(Level.INFO, "class loader closed");
                    ApiFactory.getFileAccessAPI().deleteFilesInDirectory(TOOL_DIR, true);
                    ZSecZipSanitizer.extractToFolder(zipSanitizerRule, new File(TOOL_NEW_ZIP_FILE), new File(TOOL_DIR), true);
                    // Stores fresh per-jar checksums, which loadDownloadToolJars later requires
                    // before building the loader.
                    isChecksumSetForAllJars = setCheckSumForAllJars();

                } else {
                    // The bad zip is removed so that the retry's existence check downloads it
                    // again.
                    ApiFactory.getFileAccessAPI().deleteFile(TOOL_NEW_ZIP_FILE);
                    LOGGER.log(Level.SEVERE, "checksum validation failed for file : HeadlessChrome.zip .So, deleted the file.");
                }
                if ( !ValidFile || !isChecksumSetForAllJars) {
                    // With retryCount 1, a failure leads to one call with 0, and a second failure
                    // there only logs the limit.
                    if (retryCount > 0) {
                        LOGGER.log(Level.SEVERE, "retry initiated for checkAndInstallLatestTool.");
                        checkAndInstallLatestTool(retryCount - 1);
                    } else {
                        LOGGER.log(Level.SEVERE, "Retry limit reached for checkAndInstallLatestTool.");
                    }
                }
                try{
                    // Clears the update flag once the install path has run. If clearing throws,
                    // the flag is set back to true so a later call tries the install again.
                    DBCrawlerSyncUtil.updateStaticCrawlerParam("HEADLESSCHROME_PACKAGE_UPDATE_STATUS", "false");
                }catch(Exception ex){
                    DBCrawlerSyncUtil.updateStaticCrawlerParam("HEADLESSCHROME_PACKAGE_UPDATE_STATUS", "true");
                    LOGGER.log(Level.INFO, "Exception in HeadlessChrome Package zip Cleanup " + ex);
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception occurred in headless chrome tool install", ex);
        }
    }

    /**
    * Invoking the method using reflection
    * @param className name of the class to be invoked
    * @param methodName name of the method to be invoked
    * @param ce properties passed to the invoked method
    */
    private Object invokeMethodHelper(String className, String methodName, Properties ce) throws Exception {
        Object returnValue;
        try {
            IN_PROGRESS_METHODS.incrementAndGet();
            initializeClassLoader();
            // Load failures are logged and swallowed below, so a null loader is the only sign that
            // loading failed.
            if (remoteClassLoader == null) {
                throw new Exception("HeadlessChrome tool jars could not be loaded; see earlier log entries for the cause");
            }
            Class[] paramProp = new Class[1];
            paramProp[0] = Properties.class;
            Class<?> remoteClass = remoteClassLoader.loadClass(className);
            // The target class needs an accessible no-argument constructor, and the method must be
            // declared on that class itself with a single Properties parameter, since
            // getDeclaredMethod does not search superclasses.
            Object remoteClassObj = remoteClass.newInstance();
            Method remoteMethod = remoteClass.getDeclaredMethod(methodName, Properties.class);
            returnValue = remoteMethod.invoke(remoteClassObj, ce);
        } finally {
            // Runs even when loading or invocation throws, so the counter cannot stay raised and
            // block later installs.
            IN_PROGRESS_METHODS.decrementAndGet();
        }
        return returnValue;
    }

    /**
     * Builds the loader once; later calls reuse it until closeClassloader sets it back to null.
     */
    private synchronized void initializeClassLoader() throws Exception {
        if (remoteClassLoader == null) {
            loadDownloadToolJars(1);
        }
    }

    /**
     * Verifies every jar in the tool folder against its stored "<jar>_HEADLESSCHECKSUM" value
     * before loading. For example, 3 jars that all match but a stored HEADLESS_CHROME_JAR_COUNT of
     * 4 still fail, which clears the folder and reinstalls. If the folder is missing, listFiles
     * returns null and the loop throws, which takes the catch path.
     */
    public void loadDownloadToolJars(int retryCount) throws Exception {
        try {
            File baseFolder = new File(TOOL_DIR);
            File[] jarFiles = baseFolder.listFiles((file) -> {
                return file.getName().endsWith(".jar");
            });
            List<String> jarList = new ArrayList<>();
            int validFileCount = 0;
            for (File fileName : jarFiles) {
                String jarFilePath = fileName.toString();
                jarList.add(jarFilePath);
                String jarName = fileName.getName();
                // The checksum is computed on the same jar name under the installation directory's
                // lib/headless folder.
                String jarPath = SyMUtil.getInstallationDir() + File.separator + "lib" + File.separator + "headless" + File.separator + jarName;
                String headlessChromeJarCheckSum = DBCrawlerSyncUtil.getStaticCrawlerParam(jarName + "_HEADLESSCHECKSUM");
                boolean validFile = ChecksumProvider.getInstance().ValidateFileCheckSum(jarPath, headlessChromeJarCheckSum, "SHA256");
                if (validFile) {
                    validFileCount++;
                }
            }
            // A missing stored count makes Integer.valueOf throw NumberFormatException, which is
            // handled by the catch below.
            if (validFileCount == jarFiles.length && validFileCount == Integer.valueOf(DBCrawlerSyncUtil.getStaticCrawlerParam("HEADLESS_CHROME_JAR_COUNT"))) {
                loadDownloadToolJars(jarList);
            } else {
                ApiFactory.getFileAccessAPI().deleteFilesInDirectory(TOOL_DIR, false);
                LOGGER.log(Level.SEVERE, "Checksum mismatch detected for jar files.So,deleted files in headless directory");
                if (retryCount > 0) {
                    LOGGER.log(Level.SEVERE, "retry initiated for checkAndInstallLatestTool and loadDownloadToolJars.");
                    // The caller has already raised the counter. It is lowered during the
                    // reinstall so that checkAndInstallLatestTool does not skip the update, then
                    // raised again to match the caller's finally.
                    IN_PROGRESS_METHODS.decrementAndGet();
                    checkAndInstallLatestTool(0);
                    IN_PROGRESS_METHODS.incrementAndGet();
                    loadDownloadToolJars(retryCount - 1);
                } else {
                    LOGGER.log(Level.SEVERE, "Retry limit reached for loadDownloadToolJars.");
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred in loadDownloadToolJars", e);
            ApiFactory.getFileAccessAPI().deleteFilesInDirectory(TOOL_DIR, false);
            if (retryCount > 0) {
                LOGGER.log(Level.SEVERE, "retry initiated for checkAndInstallLatestTool and loadDownloadToolJars.");
                IN_PROGRESS_METHODS.decrementAndGet();
                checkAndInstallLatestTool(0);
                IN_PROGRESS_METHODS.incrementAndGet();
                loadDownloadToolJars(retryCount - 1);
            } else {
                LOGGER.log(Level.SEVERE, "Retry limit reached for loadDownloadToolJars.");
            }
        }
    }

    /**
     * Each jar becomes a URL of the form jar:file:/…/name.jar!/, pointing at the jar's root, and
     * all of them go into a single URLClassLoader. Errors are only logged, which leaves
     * remoteClassLoader unchanged.
     */
    private void loadDownloadToolJars(List<String> jarNames) {
        try {
            int jarsCount = jarNames.size();
            URL[] jarUrl = new URL[jarsCount];
            conn = new URLConnection[jarsCount];
            for (int i = 0; i < jarsCount; i++) {
                jarUrl[i] = new URL("jar", "", -1, new File(jarNames.get(i)).toURI().toString() + "!/");
                conn[i] = jarUrl[i].openConnection();
                conn[i].setUseCaches(true);
            }
            remoteClassLoader = new URLClassLoader(jarUrl);
            LOGGER.log(Level.INFO, "new classes loaded");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred in loadDownloadToolJars", e);
        }
    }

    public void closeClassloader() {
        LOGGER.log(Level.INFO, "Closing classloader");
        try {
            // Dropping the reference makes the next initializeClassLoader build a loader from the
            // newly extracted jars.
            remoteClassLoader = null;
            if (conn != null) {
                for (URLConnection urlConnection : conn) {
                    ((JarURLConnection) urlConnection).getJarFile().close();
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception occurred in closeClassloader", ex);
        }
    }


    /**
     * Checks that the tool folder holds more than one file
     */

    public static boolean jarFilesValidation() {
        // Returns true when the tool folder lists more than one file. If the listing throws, the
        // empty list makes it return false, and that sends checkAndInstallLatestTool down the
        // install path.
        ArrayList fileSize = new ArrayList();
        try {
            fileSize = ApiFactory.getFileAccessAPI().getAllFilesList(TOOL_DIR, null, null);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred in jarFilesValidation method", e);
        }
        return (fileSize.size() > 1);
    }
    
    public static boolean newHeadlessChromePackageAvailable() {
        Boolean status = false;
        try {
            // Only a stored value equal to "true", ignoring case, counts as a pending update; a
            // null value or an exception gives false.
            String headlessChromePackageStatus = DBCrawlerSyncUtil.getStaticCrawlerParam("HEADLESSCHROME_PACKAGE_UPDATE_STATUS");
            if (headlessChromePackageStatus != null) {
                status = headlessChromePackageStatus.equalsIgnoreCase("true");
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Exception in newHeadlessChromePackageAvailable check", e);
        }

        return status;
    }

    
    /**
     * Replaces all stored per-jar checksums with ones computed from the jars now in the tool
     * folder, and records their count. For example, a.jar gets its SHA-256 stored under
     * "a.jar_HEADLESSCHECKSUM".
     */
    public boolean setCheckSumForAllJars() throws Exception {
        boolean isChecksumSetForAllJars = true;
        try{
            File baseFolder = new File(TOOL_DIR);
            File[] jarFiles = baseFolder.listFiles((File file1) -> {
                return file1.getName().endsWith(".jar");
            });


            // 2: LIKE comparison on the parameter name
            Criteria deleteCriteria = new Criteria(Column.getColumn("StaticCrawlerParams", "PARAM_NAME"), "*_HEADLESSCHECKSUM",
                    QueryConstants.LIKE);
            // Removing every old entry first keeps checksums of jars that are no longer in the
            // package from remaining.
            DataAccess.delete("StaticCrawlerParams", deleteCriteria);

            DBCrawlerSyncUtil.updateStaticCrawlerParam("HEADLESS_CHROME_JAR_COUNT", String.valueOf(jarFiles.length));
            for (File file : jarFiles) {
                String fileName = file.getName();
                String jarPath = SyMUtil.getInstallationDir() + File.separator + "lib" + File.separator + "headless" + File.separator + fileName;
                String headlessChromeJarChecksum = ChecksumProvider.getInstance().GetSHA256CheckSum(jarPath);
                DBCrawlerSyncUtil.updateStaticCrawlerParam(fileName + "_HEADLESSCHECKSUM", headlessChromeJarChecksum);
            }
        } catch (Exception ex) {
            // On any failure the folder is cleared and false is returned, which makes
            // checkAndInstallLatestTool retry the install.
            ApiFactory.getFileAccessAPI().deleteFilesInDirectory(TOOL_DIR, false);
            LOGGER.log(Level.SEVERE, "Exception occured while setting Checksum for jars.So,deleted files in headless directory");
            isChecksumSetForAllJars = false;
        }
        return isChecksumSetForAllJars;
    }
}
