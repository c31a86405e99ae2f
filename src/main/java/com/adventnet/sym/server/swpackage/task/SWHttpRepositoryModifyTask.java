/*
 * Moves the software repository used as the HTTP store to a new folder. A scheduler calls
 * executeTask, which copies the upload folders from the current repository base directory into a
 * fixed subfolder of the new location and then writes the new path to the web server settings.
 * validateLocation is a separate check to run beforehand: it screens the path, creates the target
 * folder and confirms write access and free space. The copy outcome is written to the
 * "swrepository_copy_status" parameter, and the "repo_edit_in_progress" system property is set
 * only while a move is running.
 */
package com.adventnet.sym.server.swpackage.task;

import com.adventnet.i18n.I18N;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.fileaccess.ApiFactory;
import com.adventnet.sym.server.swpackage.util.SWPackageUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.adventnet.sym.webclient.message.MessageProvider;
import com.adventnet.sym.winaccess.WinAccessProvider;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.dc.softwaredeployment.api.v1.util.SoftwareSettingsUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.fileaccess.FileAccessAPI;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.devicemanagement.framework.start.util.WebServerUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;

public class SWHttpRepositoryModifyTask implements SchedulerExecutionInterface {

    private static Logger logger = Logger.getLogger("SWSettingsLogger");
    /**
     * Folder name appended to every user-chosen location, so the store always lives in its own
     * subdirectory rather than directly in the chosen folder.
     */
    private static final String HTTP_STORE_NAME = "DCSWHttpRepository";

    /**
     * This method is used to modify the HTTP Store location.
     * It is called when SWD http store location is modified
     */
    @Override
    public void executeTask(Properties props) {
        try {
            // The flag is cleared in the finally block, so it stays set only for the length of
            // this run, whether the move succeeds or throws.
            System.setProperty("repo_edit_in_progress", "true");
            modifyHttpRepository(props);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Caught exception while executing ModifyHttpRepository task.", ex);
            // This runs after modifyHttpRepository may already have written "success", because
            // that status is set right after copying and before the settings are saved. A failure
            // while saving therefore overwrites it with "failure".
            SyMUtil.updateSyMParameter("swrepository_copy_status", "failure");
        } finally {
            System.clearProperty("repo_edit_in_progress");
        }
    }

    /**
     * This method is used to modify the HTTP Store Location.
     * It also involves copying the existing executables
     */
    public static void modifyHttpRepository(Map request) throws Exception {
        // The "location" key must be present, or this throws before anything is copied. Example: "
        // D:\Store " is trimmed and made absolute, which gives "D:\Store\DCSWHttpRepository".
        String location = request.get("location").toString().trim();
        File newLocation = new File(location);
        location = newLocation.getAbsolutePath() + File.separator + HTTP_STORE_NAME;
        SWPackageUtil util = SWPackageUtil.getInstance();
        logger.log(Level.FINE, "Preparing to copy the executables to {0}", location.replace("\\", "\\\\"));
        // Read before the settings are saved, so this is still the old base directory and serves
        // as the copy source.
        String currentLocation = util.getSWRepositoryBaseDir();
        long startTime = System.currentTimeMillis();
        // Copy errors surface as SyMException and stop the method here, so the status and the
        // settings are updated only after every folder has copied.
        copyExecutables(currentLocation, location);
        SyMUtil.updateSyMParameter("swrepository_copy_status", "success");
        long endTime = System.currentTimeMillis();
        logger.log(Level.INFO, "Time taken to copy executables\t= {0} ms", endTime - startTime);
        Properties props = new Properties();
        props.put("location", location);
        // Properties rejects null values, so a request without LOGIN_NAME throws here, after the
        // copy has already finished.
        props.put("LOGIN_NAME", request.get("LOGIN_NAME"));
        // Defaults to -1 when no customer id is supplied. A non-null value must be a Long, or the
        // cast fails.
        Long customerId = -1L;
        if (request.get("CUSTOMER_ID") != null) {
            customerId = (Long) request.get("CUSTOMER_ID");
        }
        props.put("CUSTOMER_ID", customerId);
        saveHTTPStoreSettings(props);
        logger.log(Level.INFO, "******* HTTP STORE LOCATION CHANGED *******");
    }

    /**
     * This method is used to validate the HTTP store location
     */
    public static HashMap validateLocation(String location) throws Exception {
        // Holds "status" ("success" or "error") and, on error, a localized "message". Each check
        // returns as soon as it fails, so at most one message is reported.
        HashMap validationStatus = new HashMap();

        // Matches any of the characters < > " | ? * in the raw location.
        Pattern pattern = Pattern.compile("[<>\"|?*]");
        Matcher matcher = pattern.matcher(location);
        String serverHomeRepo = SyMUtil.getInstallationDir();
        // Starts as the canonical form of the location as entered. For a share path it can be
        // replaced below by the canonical physical folder behind the share.
        String configureDir = ApiFactoryProvider.getFileAccessAPI().getCanonicalPath(location);
        String swRepoDefaultDir = serverHomeRepo + File.separator + "webapps" + File.separator + "DesktopCentral" + File.separator + "swrepository";
        String swRepoDefaultDirCanonical = ApiFactoryProvider.getFileAccessAPI().getCanonicalPath(swRepoDefaultDir);
        if (SoftwareSettingsUtil.isSharePath(location)) {
            String physicalPathForShared = WinAccessProvider.getInstance().nativeGetExactPathForSharePath(location);
            // The native lookup returns either a status code or a physical path. Codes "1" and "0"
            // keep the path as entered, "2" is rejected, and any other value is taken as the
            // physical folder and canonicalized.
            if (physicalPathForShared.equals("1") || physicalPathForShared.equals("0")) {
                logger.log(Level.INFO, "Given path not a shared path from the default hostname so no risk of sensitive folders");
            } else if (physicalPathForShared.equals("2")) {
                validationStatus.put("status", "error");
                validationStatus.put("message", I18N.getMsg("dc.sd.settings.invalid_location_msg", new Object[0]) + " : Invalid file path");
                return validationStatus;
            } else {
                configureDir = ApiFactoryProvider.getFileAccessAPI().getCanonicalPath(physicalPathForShared);
            }
        }
        // Checked on the raw string, so "." or ".." segments are rejected even when
        // canonicalization would resolve them.
        if (location.contains("\\.\\") || location.contains("\\..\\") || location.contains("/./") || location.contains("/../") || matcher.find()) {
            validationStatus.put("status", "error");
            validationStatus.put("message", I18N.getMsg("dc.sd.settings.invalid_location_msg", new Object[0]) + " : Invalid file path");
            return validationStatus;
        }
        // Paths.startsWith compares whole path elements, not string prefixes. With installation
        // dir C:\Server, the folder C:\Server\conf is refused as sensitive,
        // C:\Server\webapps\DesktopCentral\swrepository\x is allowed, and D:\Store is not
        // affected.
        if (!Paths.get(configureDir).startsWith(swRepoDefaultDirCanonical)) {
            if (Paths.get(configureDir).startsWith(serverHomeRepo)) {
                validationStatus.put("status", "error");
                validationStatus.put("message", I18N.getMsg("dc.sd.settings.http_repository.sensitive_folder", new Object[0]));
                return validationStatus;
            }
        }
        String sharePath = location;
        SWPackageUtil util = SWPackageUtil.getInstance();
        String currentLocation = util.getSWRepositoryBaseDir();
        logger.log(Level.FINE, "Existing HTTP Store dir\t: {0}", currentLocation.replace("\\", "\\\\"));
        logger.log(Level.FINE, "New  HTTP Store dir\t: {0}", location.replace("\\", "\\\\"));
        FileAccessAPI fileAPI = ApiFactory.getFileAccessAPI();
        File newLocation = new File(location);
        boolean exists = fileAPI.isFileExists(location);
        logger.log(Level.INFO, "New Location exists ?\t: {0}", exists);
        // Uses the canonical path here, while modifyHttpRepository builds its target from the
        // absolute path. For a path that is already canonical, both give the same folder.
        String targetDir = newLocation.getCanonicalPath() + File.separator + HTTP_STORE_NAME;
        logger.log(Level.FINE, "Target location :: {0}", targetDir.replace("\\", "\\\\"));
        // When the isEnabled check on getfosAPI() is true, the location must be one that
        // getDCUtilAccessAPI().isRemote accepts. This check comes before the write-access check.
        if (ApiFactoryProvider.getfosAPI().isEnabled() && !DCApiFactoryProvider.getDCUtilAccessAPI().isRemote(sharePath)) {
            validationStatus.put("status", "error");
            validationStatus.put("message", I18N.getMsg("dc.sd.settings.invalid_location_msg", new Object[0]) + " : " + I18N.getMsg("dc.common.fos.keep_remote", new Object[0]));
            return validationStatus;
        } else if (!WebServerUtil.hasWriteAccess(sharePath)) {
            validationStatus.put("status", "error");
            validationStatus.put("message", I18N.getMsg("dc.sd.settings.invalid_location_msg", new Object[0]) + " : " + I18N.getMsg("dc.sd.settings.need_write_access", new Object[0]));
            return validationStatus;
        } else {
            // Validation has a side effect: it creates the target folder, which stays in place
            // even if the later space check fails.
            if (!ApiFactory.getFileAccessAPI().isFileExists(targetDir)) {
                Boolean createDirStatus = ApiFactory.getFileAccessAPI().createDirectory(targetDir);
                if (!createDirStatus) {
                    logger.log(Level.INFO, "Could not create directory : {0}", targetDir.replace("\\", "\\\\"));
                    validationStatus.put("status", "error");
                    validationStatus.put("message", I18N.getMsg("dc.sd.settings.invalid_location_msg", new Object[0]) + " : " + targetDir);
                    return validationStatus;
                }
            }
            logger.log(Level.FINE, "{0} created/present.", targetDir.replace("\\", "\\\\"));
            // Size is taken from the current repository's upload folders only (see
            // getHTTPRepositorySize), not from its whole tree.
            long currentSize = getHTTPRepositorySize(currentLocation);
            String currentSizeInString = FileUtils.byteCountToDisplaySize(currentSize);
            logger.log(Level.INFO, "Current HTTP Repository size\t= {0} Bytes ({1})", new Object[]{currentSize, currentSizeInString});
            // Free space is read from the entered folder, not from the target subfolder, and is
            // compared in bytes against the current size.
            long newLocSize = newLocation.getUsableSpace();
            String newLocSizeInString = FileUtils.byteCountToDisplaySize(newLocSize);
            logger.log(Level.INFO, "New location Size\t= {0} Bytes ({1})", new Object[]{newLocSize, newLocSizeInString});
            // Example: 150 MB of uploads and 100 MB usable space fails, with the message quoting
            // "150 MB". Equal values pass.
            if (newLocSize < currentSize) {
                logger.log(Level.INFO, "New location size is smaller than current location. Space not enough. Atleast {0} space required", FileUtils.byteCountToDisplaySize(currentSize));
                validationStatus.put("status", "error");
                validationStatus.put("message", I18N.getMsg("dc.sd.settings.space_not_enough_msg", new Object[]{FileUtils.byteCountToDisplaySize(currentSize)}));
                return validationStatus;
            }
            validationStatus.put("status", "success");
            return validationStatus;
        }
    }

    /**
     * Adds the size of the shared "swuploads" folder to the size of each "<customerId>/swuploads"
     * folder under parentFolder, skipping any that do not exist. Example: shared 100 MB, customer
     * 1 has 50 MB, customer 2 has no folder, which gives 150 MB. copyExecutables walks the same
     * layout, so the measured size matches what gets copied.
     */
    private static long getHTTPRepositorySize(String parentFolder) throws Exception {
        long totalBytes = 0;
        File commonSWUploadDir = new File(parentFolder, "swuploads");
        if (commonSWUploadDir.exists()) {
            totalBytes = FileUtils.sizeOfDirectory(commonSWUploadDir);
            logger.log(Level.FINE, "Size of {0} :: {1} Bytes ({2})", new Object[]{commonSWUploadDir.getAbsolutePath().replace("\\", "\\\\"), totalBytes, FileUtils.byteCountToDisplaySize(totalBytes)});
        }
        // Customer ids come from the database, so a customer folder on disk whose id is not listed
        // is neither counted nor copied.
        Long[] customerIDs = CustomerInfoUtil.getInstance().getCustomerIdsFromDB();
        for (Long customerID : customerIDs) {
            String swuploadDir = customerID + File.separator + "swuploads";
            File custSWUploadDir = new File(parentFolder, swuploadDir);
            if (custSWUploadDir.exists()) {
                long currentSize = FileUtils.sizeOfDirectory(custSWUploadDir);
                totalBytes += currentSize;
                logger.log(Level.FINE, "Size of {0} :: {1} Bytes ({2})", new Object[]{custSWUploadDir.getAbsolutePath().replace("\\", "\\\\"), currentSize, FileUtils.byteCountToDisplaySize(currentSize)});
            }
        }
        return totalBytes;
    }

    /**
     * This method is used to do the copying of executables
     *
     * @param source
     * @param destination
     * @throws SyMException
     */
    private static void copyExecutables(String source, String destination) throws SyMException {
        // Keeps the relative layout: source\swuploads goes to destination\swuploads and
        // source\<id>\swuploads goes to destination\<id>\swuploads.
        File sourceDir = new File(source);
        File destDir = new File(destination);
        File commonSWUploadDir = new File(sourceDir, "swuploads");
        if (commonSWUploadDir.exists()) {
            File commonSWUploadDestDir = new File(destDir, "swuploads");
            copyFoldersRecursively(commonSWUploadDir, commonSWUploadDestDir);
        }
        Long[] customerIDs = CustomerInfoUtil.getInstance().getCustomerIdsFromDB();
        for (Long customerID : customerIDs) {
            String swuploadDir = customerID + File.separator + "swuploads";
            File custSWUploadDir = new File(sourceDir, swuploadDir);
            if (custSWUploadDir.exists()) {
                File custSWUploadDestDir = new File(destDir, swuploadDir);
                copyFoldersRecursively(custSWUploadDir, custSWUploadDestDir);
            }
        }
    }

    /**
     * This method is used to copy all the folders in source directory
     * to destination directory. It calls the xcopy function to perform
     * the actual copy operation
     *
     * @param sourceDir Source folder
     * @param destinationDir Destination folder
     * @throws SyMException
     */
    private static void copyFoldersRecursively(File sourceDir, File destinationDir) throws SyMException {
        // listFiles returns null when the source cannot be listed, and in that case nothing is
        // copied and nothing is thrown.
        File[] files = sourceDir.listFiles();
        logger.log(Level.INFO, "Copying folder :: {0}", sourceDir.getAbsolutePath().replace("\\", "\\\\"));
        if (files != null) {
            for (File file : files) {
                // Only subdirectories are passed to xcopy. Each one is copied whole, including its
                // nested content, to a folder of the same name under destinationDir.
                if (file.isDirectory()) {
                    String folderName = file.getName();                 //foldername
                    String sourceFolder = file.getAbsolutePath();       //full path of source folder
                    String destFolder = new File(destinationDir, folderName).getAbsolutePath();
                    xcopy(sourceFolder, destFolder);
                }
            }
        }
    }

    /**
     * This method is used to perform the copy operation
     *
     * @param source Source folder
     * @param destination Destination folder
     * @throws SyMException
     */
    private static void xcopy(String source, String destination) throws SyMException {

        int exitValue = 0;
        String errorMessage = "";
        Exception exception = null;
        Process process = null;
        // Standard Windows xcopy switches: /V verifies each file, /I treats the destination as a
        // directory, /H includes hidden and system files, /R overwrites read-only files, /Y
        // suppresses overwrite prompts, /E copies all subdirectories including empty ones, and /Q
        // stops file names from being listed.
        String[] command = {"xcopy", source, destination, "/V", "/I", "/H", "/R", "/Y", "/E", "/Q"};
        ProcessBuilder builder = new ProcessBuilder(command);
        InputStreamReader inputStreamReader = null;
        BufferedReader commandOutput = null;
        try {
            process = builder.start();
            // Blocks until xcopy exits. Only then is one output stream chosen: standard output on
            // exit code 0, the error stream otherwise.
            process.waitFor();
            exitValue = process.exitValue();
            InputStream stream = (exitValue == 0) ? process.getInputStream() : process.getErrorStream();
            String s = null;
            String lastLine = null;
            inputStreamReader = new InputStreamReader(stream);
            commandOutput = new BufferedReader(inputStreamReader);
            logger.log(Level.INFO, "Copying {0} to {1}", new Object[]{source.replace("\\", "\\\\"), destination.replace("\\", "\\\\")});
            while ((s = commandOutput.readLine()) != null) {
                logger.log(Level.INFO, s);
                // Keeps the last line read, which becomes the error message when the exit code is
                // non-zero.
                lastLine = s;
            }
            if (exitValue != 0) {
                errorMessage = lastLine;
                // Failures are reported with this method's own codes: -3 for a non-zero xcopy
                // exit, -4 for interruption, -5 for an I/O error. The original xcopy exit code
                // appears only in the logs.
                exitValue = -3;
                logger.log(Level.WARNING, "Exit code :: {0} ", exitValue);
            }
        } catch (InterruptedException e) {
            logger.log(Level.WARNING, "InterruptedException while performing x-copy", e);
            errorMessage = e.getMessage();
            exitValue = -4;
            exception = e;
        } catch (IOException e) {
            logger.log(Level.WARNING, "IOException while performing x-copy", e);
            errorMessage = e.getMessage();
            exitValue = -5;
            exception = e;
        } finally {
            try {
                if (inputStreamReader != null) {
                    inputStreamReader.close();
                }
                if (commandOutput != null) {
                    commandOutput.close();
                }
                if (process != null) {
                    process.getOutputStream().close();
                    process.getInputStream().close();
                    process.getErrorStream().close();
                }
            } catch (IOException ex) {
                logger.log(Level.SEVERE, "IOException while performing x-copy", ex);
            }
            if (process != null) {
                process.destroy();
            }
            // The SyMException is thrown from the finally block after the streams are closed and
            // the process is destroyed, so each failure path cleans up first. The exit-value log
            // below is reached only on success.
            if (exitValue != 0) {
                throw new SyMException(exitValue, errorMessage, exception);
            }
        }
        logger.log(Level.INFO, "Exit value :: {0}", exitValue);
    }

    /**
     * This method is used to apply/save the new location settings.
     * It will update the web server settings by calling a method.
     * It also logs an action log entry
     */
    private static void saveHTTPStoreSettings(Properties requestAttributes) {
        try {
            String location = (String) requestAttributes.get("location");
            location = new File(location).getAbsolutePath();
            SWPackageUtil util = SWPackageUtil.getInstance();
            // Read before updateWebServerSettings, so "swrepository_temp" keeps the previous base
            // directory while the new one is applied.
            String oldLocation = SWPackageUtil.getInstance().getSWRepositoryBaseDir();
            SyMUtil.updateSyMParameter("swrepository_temp", oldLocation);
            logger.log(Level.FINE, "Updated SystemParams for \"swrepository_temp\" as \"{0}\"", oldLocation.replace("\\", "\\\\"));
            logger.log(Level.INFO, "Updating web server settings...");
            updateWebServerSettings(location);
            logger.log(Level.FINE, "Web server settings updated..");
            // The new absolute location is passed as the message argument. requestAttributes
            // supplies the LOGIN_NAME and CUSTOMER_ID set in modifyHttpRepository.
            util.addSWEventEntry("dc.sd.settings.http_repository.http_location_changed", new Object[]{location}, 602, requestAttributes);
            logger.log(Level.FINE, "Added actionlog entry");
            // One message is shown and the other hidden, and this runs only after the web server
            // settings have been stored and refreshed.
            MessageProvider.getInstance().unhideMessage("SWD_REPO_CHANGED");
            MessageProvider.getInstance().hideMessage("HTTP_SWSTORE_CHANGE");
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception while saving new HTTP Store location ", e);
            // Every failure here is wrapped unchecked and propagates to executeTask, which then
            // records "failure" even though the files were already copied.
            throw new IllegalStateException("Could not save the new HTTP Store location", e);
        }
    }

    /**
     * This method is used to update the HTTP Store location details to
     * the web server settings file.
     */
    private static void updateWebServerSettings(String location) throws Exception {
        Properties webServerProps = new Properties();
        // The regex "\\\\" matches a single backslash, so C:\Store\DCSWHttpRepository is stored as
        // C:/Store/DCSWHttpRepository.
        webServerProps.setProperty("swrepository.loc", location.replaceAll("\\\\", "/"));
        WebServerUtil.storeProperWebServerSettings(webServerProps);
        // Settings are stored first and then refreshed, so the refresh picks up the new
        // "swrepository.loc".
        WebServerUtil.refreshWebServerSettings();
    }
}
