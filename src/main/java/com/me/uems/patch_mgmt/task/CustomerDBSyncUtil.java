/*
 * Keeps two server-side conf files and several patch-update status parameters in step with patch
 * database data. Each conf writer reads one crawler parameter and compares it with the value
 * already stored in a properties file under the client data directory. It rewrites the file only
 * when the value has changed. A rewrite stamps a modification time and, except on summary servers,
 * regenerates agent settings XMLs for the current customer, or for every listed customer in MSP
 * mode. The remaining methods record a failed update, remove leftover subdirectories from task
 * work folders, and pass not-required patch handling to the DB sync API.
 */
package com.me.uems.patch_mgmt.task;

import com.adventnet.sym.server.patch.epm.EPMPatchUtil;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.adventnet.sym.server.patch.util.QuickUpdatesUtil;
import com.adventnet.sym.server.util.AgentSettingsUtil;
import com.me.dc.core.featureflags.PatchFeatureFlags;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.fileaccess.FileAccessAPI;
import com.me.devicemanagement.framework.server.util.DCMetaDataUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.uems.patch_mgmt.common.factory.PatchAPIFactoryProvider;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CustomerDBSyncUtil {

    /**
     * Assigned once in the static block below, so every method of every instance logs through the
     * same PatchManagementLogger.
     */
    private static Logger logger;

    public CustomerDBSyncUtil() {
    }

    static {
        logger = Logger.getLogger("PatchManagementLogger");
    }

    /**
     * Writes vmware-names.conf only when the crawler value differs from the stored one, so agent
     * settings are not regenerated on every sync. A null crawler value leaves everything
     * untouched. Every exception, including file I/O, is logged and swallowed, so the declared
     * IOException never reaches the caller.
     */
    public void writeVmwareDetailsFile() throws IOException {
        try {
            String vmwareData = EPMPatchUtil.getInstance().getPatchCrawlerParamsValue("VMWARE-NAMES-LIST");
            if (vmwareData != null) {
                String filePath = DCMetaDataUtil.getInstance().getClientDataDir() + File.separator + "vmware-names.conf";
                Boolean fileGenReq = Boolean.FALSE;
                FileAccessAPI fileAccessAPI = ApiFactoryProvider.getFileAccessAPI();
                if (fileAccessAPI.isFileExists(filePath)) {
                    final Properties p = new Properties();
                    // The file is parsed as Properties, so the comparison is against the parsed
                    // value: stored "a,b" and crawler "a,b,c" differ and trigger a rewrite, while
                    // identical text skips it.
                    try (InputStream in = fileAccessAPI.readFile(filePath)) {
                        p.load(in);
                    }
                    // A file that lacks this key yields null, which never equals the non-null
                    // crawler value, so such a file is always rewritten.
                    final String existingValue = p.getProperty("VMWARE-NAMES-LIST");
                    if (!vmwareData.equals(existingValue)) {
                        fileGenReq = Boolean.TRUE;
                    }
                } else {
                    fileGenReq = Boolean.TRUE;
                }
                if (fileGenReq) {
                    // The whole file is replaced by a single key=value line, so any other keys it
                    // held are dropped.
                    fileAccessAPI.writeFile(filePath, ("VMWARE-NAMES-LIST=" + vmwareData).getBytes());
                    logger.log(Level.INFO, "vmware-names.conf file successfully written");
                    // The timestamp is set only after a write, so it marks the last content
                    // change, not the last check.
                    SyMUtil.updateSyMParameter("VM_Ware_File_Last_Modified", String.valueOf(System.currentTimeMillis()));
                    final boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
                    final boolean isSummaryServer = SyMUtil.isSummaryInstance();
                    // Summary servers stop after the write; elsewhere agent settings are rebuilt
                    // for one customer or, under MSP, for all customers.
                    if (!isSummaryServer) {
                        generateAgentSettingsForModifiedFiles(isMSP);
                    }
                }
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Unable to write a vmware file. Exception : ", ex);
        }
    }

    /**
     * Follows the same flow as the VMware writer, using antivirus_list.conf, key
     * ANTIVIRUS-NAMES-LIST and the AV_File_Last_Modified stamp. A null or unchanged crawler value
     * leaves both the file and agent settings alone, and exceptions are logged, not thrown.
     */
    public void writeAntivirusConfFile() throws IOException {
        try {
            String avdata = EPMPatchUtil.getInstance().getPatchCrawlerParamsValue("ANTIVIRUS-NAMES-LIST");
            if (avdata != null) {
                String filePath = DCMetaDataUtil.getInstance().getClientDataDir() + File.separator + "antivirus_list.conf";
                Boolean fileGenReq = Boolean.FALSE;
                FileAccessAPI fileAccessAPI = ApiFactoryProvider.getFileAccessAPI();
                if (fileAccessAPI.isFileExists(filePath)) {
                    final Properties p = new Properties();
                    try (InputStream in = fileAccessAPI.readFile(filePath)) {
                        p.load(in);
                    }
                    final String existingValue = p.getProperty("ANTIVIRUS-NAMES-LIST");
                    if (!avdata.equals(existingValue)) {
                        fileGenReq = Boolean.TRUE;
                    }
                } else {
                    fileGenReq = Boolean.TRUE;
                }
                if (fileGenReq) {
                    fileAccessAPI.writeFile(filePath, ("ANTIVIRUS-NAMES-LIST=" + avdata).getBytes());
                    logger.log(Level.INFO, "antivirus_list.conf file successfully written");
                    SyMUtil.updateSyMParameter("AV_File_Last_Modified", String.valueOf(System.currentTimeMillis()));
                    final boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
                    final boolean isSummaryServer = SyMUtil.isSummaryInstance();
                    if (!isSummaryServer) {
                        generateAgentSettingsForModifiedFiles(isMSP);
                    }
                }
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Unable to write a antivirus_list.conf. Exception : ", ex);
        }
    }

    /**
     * Records a failed patch DB update in three steps. The status parameter is set to the failure
     * key, and a fail message carrying the full exception trace goes through the DB sync API. The
     * report parameter is set to the i18n failure text followed by the exception message, and a
     * null message appends the text "null".
     */
    public void onException(Exception excep, String userName) {
        PatchUtil.getInstance().updatePatchReportParameter("LAST_UPDATE_STATUS", "dc.common.FAILURE");
        PatchAPIFactoryProvider.getPatchDBSyncApi().sendPatchDbSyncFailMsg(null, PatchUtil.getExceptionTrace(excep).toString(), true);
        PatchUtil.getInstance().updatePatchReportParameter("LAST_UPDATE_REPORT", "[i18n]dc.patch.updatedb.Failed_to_Update_the_Vulnerability_1[/i18n]" + excep.getMessage());
        excep.printStackTrace();
    }

    /**
     * Removes each subdirectory directly inside the AutoUpdateDBTask work folder and leaves plain
     * files in it. A missing folder, or a path that is not a directory, does nothing.
     */
    public void deleteOldAlertData() {
        final String sourceMethod = "deleteOldAlertData";
        try {
            String folderName = "server_process" + File.separator + "vmdr" + File.separator + "temp_files" + File.separator + "AutoUpdateDBTask";
            // SAS installs keep this folder under the web application tree instead of
            // server_process.
            if (com.adventnet.sym.server.admin.CustomerInfoUtil.isSAS()) {
                folderName = "webapps" + File.separator + "DesktopCentral" + File.separator + "patchmgmt" + File.separator + "AutoUpdateDBTask";
            }
            final String destinationFolder = SyMUtil.getInstallationDir() + File.separator + folderName;
            final File directory = new File(destinationFolder);
            if (directory.exists() && directory.isDirectory()) {
                // list() returns null if the folder cannot be read; the resulting exception is
                // caught below and only printed.
                final String[] files = directory.list();
                if (files.length == 0) {
                    logger.log(Level.INFO, "No files available to delete under " + destinationFolder);
                } else {
                    String aFile = null;
                    for (final String element : files) {
                        aFile = element;
                        final String fulFile = destinationFolder + File.separator + aFile;
                        final File delFile = new File(fulFile);
                        // Only directories are passed to deleteDirectory, and each file access API
                        // handle is fetched per entry.
                        if (delFile.exists() && delFile.isDirectory()) {
                            final FileAccessAPI fileAccessAPI = ApiFactoryProvider.getFileAccessAPI();
                            fileAccessAPI.deleteDirectory(fulFile);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // Any exception ends the loop, so later subdirectories remain until the next call.
            ex.printStackTrace();
        }
    }

    /**
     * Same cleanup as deleteOldAlertData for the fixed LatestSWTemplateNotifyTask folder under
     * swdeployment, with no SAS variant.
     */
    public void deleteOldSWAlertData() {
        final String sourceMethod = "deleteOldSWAlertData";
        try {
            final String folderName = "webapps" + File.separator + "DesktopCentral" + File.separator + "swdeployment" + File.separator + "LatestSWTemplateNotifyTask";
            final String destinationFolder = SyMUtil.getInstallationDir() + File.separator + folderName;
            final File directory = new File(destinationFolder);
            if (directory.exists() && directory.isDirectory()) {
                final String[] files = directory.list();
                if (files.length == 0) {
                    logger.log(Level.INFO, "No files available to delete under " + destinationFolder);
                } else {
                    String aFile = null;
                    for (final String element : files) {
                        aFile = element;
                        final String fulFile = destinationFolder + File.separator + aFile;
                        final File delFile = new File(fulFile);
                        if (delFile.exists() && delFile.isDirectory()) {
                            final FileAccessAPI fileAccessAPI = ApiFactoryProvider.getFileAccessAPI();
                            fileAccessAPI.deleteDirectory(fulFile);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void checkAndUpdateQuickScheduler() {
        try {
            final PatchFeatureFlags flags = PatchFeatureFlags.getInstance();
            if (!flags.isQuickUpdateAllowed()) {
                return;
            }
            if (!ApiFactoryProvider.getSchedulerAPI().isScheduleCreated("QuickUpdatesScheduler")) {
                return;
            }
            final String schedulerTime = QuickUpdatesUtil.getQuickSchedulerTime();
            if (schedulerTime != null) {
                return;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Delegates to the DB sync API and returns its bean unchanged.
     */
    public PatchDBSyncBean ValNotRequiredPatchesHandling(PatchDBSyncBean dbSyncProps) {
        return PatchAPIFactoryProvider.getPatchDBSyncApi().ValNotRequiredPatchesHandling(dbSyncProps);
    }

    /**
     * Non-MSP servers regenerate XMLs only for the current customer ID. MSP servers loop over the
     * customer info list and read CUSTOMER_ID from each Properties entry. An exception for one
     * customer ends the loop, leaving later customers' XMLs as they were. It is logged, not
     * rethrown, so the conf file already written stays in place.
     */
    private void generateAgentSettingsForModifiedFiles(final Boolean isMSP) {
        try {
            if (!isMSP) {
                final Long customerID = com.adventnet.sym.server.admin.CustomerInfoUtil.getInstance().getCustomerId();
                AgentSettingsUtil.generateAgentSettingsXMLs(customerID);
            } else {
                final List customers = com.adventnet.sym.server.admin.CustomerInfoUtil.getInstance().getCustomerInfoList();
                for (int i = 0; i < customers.size(); i++) {
                    final Properties customerProp = (Properties) customers.get(i);
                    final Long customerId = (Long) customerProp.get("CUSTOMER_ID");
                    AgentSettingsUtil.generateAgentSettingsXMLs(customerId);
                }
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Unable to write a antivirus_list.conf. Exception : ", ex);
        }
    }
}
