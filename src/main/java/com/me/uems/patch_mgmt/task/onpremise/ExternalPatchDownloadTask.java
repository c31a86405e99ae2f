/*
 * Runs one scheduled patch download from the values in taskProps: patch, task, user, languages,
 * dependency files and flags. It builds a PatchDownloadHelper from the store directory plus the
 * download options. It then calls one of two externalDownloadOfPatch overloads, depending on
 * whether the request came from the software tab. The outcome is kept in the isDownloadSuccess
 * field, which stopTask also reports. In the finally block, the listener always gets
 * taskCompleted, and a security log entry is written unless the user is DC-SYSTEM-USER.
 */
package com.me.uems.patch_mgmt.task.onpremise;

import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.message.MessageUtil;
import com.adventnet.sym.server.patch.epm.EPMPatchUtil;
import com.adventnet.sym.server.patch.util.PatchDownloadHelper;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.me.dc.softwaredeployment.api.v1.util.SWTemplateCreationUtil;
import com.me.devicemanagement.framework.server.logger.seconelinelogger.SecurityOneLineLogger;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/** This class is used to download patches. */
public class ExternalPatchDownloadTask implements SchedulerExecutionInterface {
    // patch mgmt logger
    private Logger logger = Logger.getLogger("PatchManagementLogger");

    PatchUtil patchutil = null;
    EPMPatchUtil empPatchUtil = null;
    MessageUtil messageutil = null;
    Long taskId = null;
    PatchDownloadTaskListener listener = null;
    /**
     * Starts true, so stopTask called before any download has finished reports success.
     */
    boolean isDownloadSuccess = true;

    /** Initializes the patch and message utilities. */
    public ExternalPatchDownloadTask() {
        this.patchutil = PatchUtil.getInstance();
        this.empPatchUtil = EPMPatchUtil.getInstance();
        this.messageutil = new MessageUtil();
    }

    /** Task used to download the patches. */
    @Override
    public void executeTask(Properties taskProps) {
        HashMap logData = new HashMap();
        Long patchId = null;
        boolean isFromSW = false;
        try {
            long threadID = Thread.currentThread().getId();
            ThreadInfo threadInfo = ManagementFactory.getThreadMXBean().getThreadInfo(threadID);
            logger.log(Level.INFO, "ExternalPatchDownloadTask : Thread Starts : " + threadInfo.getThreadName());
            PatchDownloadHelper downloadHelper = null;

            // The listener is told the task started before any other property is read, so even a
            // later failure still reaches taskCompleted in finally.
            listener = (PatchDownloadTaskListener) taskProps.get("listener");
            if (listener != null) {
                listener.taskStarted();
            }
            patchId = (Long) taskProps.get("patchId");
            taskId = (Long) taskProps.get("taskId");

            logger.log(Level.INFO, "Executing External Patch Download Task for patch:" + patchId);
            String downloadAgain = (String) taskProps.get("downloadAgain");

            Boolean forceDownload = false;
            if (taskProps.get("forceDownload") != null) {
                // Here the flag arrives as a String: "true" in any letter case gives true, any
                // other text gives false. A non-String value throws ClassCastException and takes
                // the failure path.
                forceDownload = Boolean.valueOf((String) taskProps.get("forceDownload"));
            }
            Long startTime = (Long) taskProps.get("startTime");
            empPatchUtil.getPatchName(patchId);
            String userName = (String) taskProps.get("userName");
            // Only the exact String "true" matches; a Boolean true stored under isSWTab would not.
            if (taskProps.get("isSWTab") != null && taskProps.get("isSWTab").equals("true")) {
                isFromSW = true;
            }
            Long customer_id = null;
            if (taskProps.get("customer_id") != null) {
                customer_id = (Long) taskProps.get("customer_id");
            }
            Long userId = (Long) taskProps.get("userId");
            if (userId == null && userName != null) {
                // The user ID is looked up from the name only when no userId was supplied.
                userId = DCCoreUserHandler.getUserID(userName);
            }
            Properties storeConfProp = getPatchStoreConfiguration();
            if (downloadAgain != null) {
                storeConfProp.put("downloadAgain", downloadAgain);
            }
            storeConfProp.put("forceDownload", forceDownload);
            if (startTime != null) {
                storeConfProp.put("startTime", startTime);
            }
            if (listener != null) {
                storeConfProp.put("listener", listener);
            }
            downloadHelper = new PatchDownloadHelper(storeConfProp);
            String remarks = "";
            List<Integer> patchLanguages = (List<Integer>) taskProps.get("patchLanguages");
            if (patchLanguages == null) {
                patchLanguages = new ArrayList<Integer>();
            }
            List<Long> dependencyFiles = (List<Long>) taskProps.get("dependencyFiles");
            if (dependencyFiles == null) {
                dependencyFiles = new ArrayList<Long>();
            }
            boolean status;
            if (isFromSW) {
                Properties prop = downloadHelper.externalDownloadOfPatch(
                        patchId, patchLanguages, dependencyFiles, taskId, userId, isFromSW, customer_id);
                // A missing "status" entry makes this unboxing throw NullPointerException, which
                // lands in the catch block as a failure.
                status = (Boolean) prop.get("status");
            } else {
                Properties prop = downloadHelper.externalDownloadOfPatch(
                        patchId, patchLanguages, dependencyFiles, taskId, userId);
                status = (Boolean) prop.get("status");
                remarks = (String) prop.get("remarks");
            }
            logData.put("patchId", patchId);
            logData.put("remarks", status ? "downloaded successfully/Awaiting Window" : "download has failed");
            logData.put("download attempt by", userId);
            isDownloadSuccess = status;
        } catch (Exception ex) {
            try {
                // Nested in its own try, so a failure to update the template status cannot stop
                // the logging and failure flag below.
                if (isFromSW) {
                    SWTemplateCreationUtil.updateCreationStatus(patchId, 2,
                            2, "Failed");
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception while updating the package creation and download status to failed.",
                        e);
            }

            // Reads patchId from taskProps because the local variable may still be null if the
            // exception happened before it was assigned.
            logData.put("patchId", taskProps.get("patchId"));
            logData.put("remarks", "error occurred while downloading patch");
            logger.log(Level.WARNING, "Caught exception in ExternalPatchDownloadTask: ", ex);
            isDownloadSuccess = false;
            ex.printStackTrace();
        } finally {
            if (listener != null) {
                listener.taskCompleted(isDownloadSuccess);
            }
            String userName = (String) taskProps.get("userName");
            // Comparing from the literal side means a null userName still gets logged instead of
            // throwing.
            if (!"DC-SYSTEM-USER".equals(userName)) {
                SecurityOneLineLogger
                        .log("Patch Management", "Patch Download", logData.toString(), Level.INFO);
            }
        }
    }

    /** Task used to stop. */
    public void stopTask() {
        // Reports whatever isDownloadSuccess last held; this may repeat a notification already
        // sent by executeTask's finally block.
        if (listener != null) {
            listener.taskCompleted(isDownloadSuccess);
        }
    }

    /**
     * Method to get Patch Store Directory Configuration.
     * @return prop - Properties Object with Patch Store Dir location.
     */
    public Properties getPatchStoreConfiguration() {
        Properties prop = new Properties();
        try {
            String directoryName = SyMUtil.getSyMParameter("storedir");
            logger.info("Patch Repository Configured Directory : " + directoryName);
            // Properties rejects null values, so if storedir is unset this throws
            // NullPointerException. The catch then returns an empty Properties with no STOREDIR.
            prop.setProperty("STOREDIR", directoryName);
        } catch (Exception dae) {
            dae.printStackTrace();
        }
        return prop;
    }
}
