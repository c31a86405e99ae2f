/*
 * Runs as a scheduled task that downloads dependency packages for a list of package IDs given in
 * the task properties, then refreshes patch version data and regenerates product and global
 * metadata. executeTask records a start time and validates the package list. It converts the list
 * to Long values and hands each ID to one DependencyDownloadHelper built with a store directory
 * and a force flag. After the downloads it updates patch versions twice: once for the requested
 * packages and once for the IDs the helper gathered in statusCopiedPackages. Any exception ends
 * the run early and is only logged.
 */
package com.me.uems.patch_mgmt.task.onpremise;

import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.adventnet.sym.server.patch.util.DependencyDownloadHelper;
import com.adventnet.sym.server.patch.util.DownloadUtil;
import com.adventnet.sym.server.patch.util.PatchHandler;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class RedhatDependencyDownloadTask implements SchedulerExecutionInterface {
    
    private Logger logger;
    private final String className;
    
    public RedhatDependencyDownloadTask() {
        logger = Logger.getLogger("PatchManagementLogger");
        className = RedhatDependencyDownloadTask.class.getName();
    }

    @Override
    public void executeTask(Properties taskProps) {
        try
        {
            // The thread lookup serves only to put the scheduler thread's name in the start log
            // line.
            long threadID = Thread.currentThread().getId();
            ThreadInfo threadInfo = ManagementFactory.getThreadMXBean().getThreadInfo(threadID);
            logger.log(Level.INFO,"RedhatDependencyDownloadTask : Thread Starts : "+threadInfo.getThreadName());
            
            long startTime = System.currentTimeMillis();
            // The start time is saved as a string DB parameter before any validation, so it is
            // recorded even when the package list later proves missing or invalid.
            PatchUtil.getInstance().setPatchDBParam("REDHAT_DEP_DOWNLOAD_STARTTIME",String.valueOf(startTime));
            
            // A missing or non-ArrayList value aborts the run, but the catch below only logs it,
            // so the scheduler sees no error.
            if(Objects.isNull(taskProps.get("redhatPackagesList"))){
                throw new NullPointerException("Redhat packages is null");
            }
            
            if(!(taskProps.get("redhatPackagesList") instanceof ArrayList)){
                throw new RuntimeException("Redhat packages is not List/ArrayList");
            }

            ArrayList<Object> redhatPackageObj = (ArrayList) taskProps.get("redhatPackagesList");
           
            // Null entries are dropped and the rest are parsed from their string form, so Long and
            // numeric String values both work. For example, ["101", null, 102L] becomes [101,
            // 102], while a non-numeric entry throws NumberFormatException and aborts the task.
            List<Long> redhatPackagesList = redhatPackageObj.stream()
                    .filter(Objects::nonNull)
                    .map(Object::toString)
                    .mapToLong(Long::parseLong)
                    .boxed()
                    .collect(Collectors.toList());
            
            // An empty input list, or one holding only nulls, ends up here as an error.
            if(redhatPackagesList.isEmpty()){
                throw new NullPointerException("Redhat packages is empty after list conversion");
            }
            
            // Downloads go under the storedir parameter followed by linux and redhat-dependencies,
            // joined with the platform separator.
            String storeDir = SyMUtil.getSyMParameter("storedir") + File.separator+"linux"+File.separator +"redhat-dependencies";

            Properties props = new Properties();
            props.put("storeDir", storeDir);

            boolean forceDownload = false;

            // forceDownload defaults to false. When present it must be a Boolean, or the cast
            // throws ClassCastException and aborts the run.
            if(taskProps.get("forceDownload") != null){
                forceDownload = (boolean) taskProps.get("forceDownload");
            }

            props.put("forceDownload", forceDownload);

            DependencyDownloadHelper ddh = new DependencyDownloadHelper(props);

            // IDs are downloaded one at a time in list order. An exception for one ID stops the
            // loop and skips every later version and metadata update.
            for (Object redhatPackage:redhatPackagesList) {
                ddh.startDownloadOfPatches((Long) redhatPackage);
            }

            DownloadUtil downloadUtil = new DownloadUtil();

            // Versions are refreshed for all requested packages, whether or not their download
            // copied anything.
            Long[] patchesList = downloadUtil.getPatchListForPackage(redhatPackagesList);

            PatchHandler.getInstance().addOrUpdatePatchVersion(patchesList);

            // This second refresh reads the IDs the helper recorded during the loop above, so it
            // must run after the downloads.
            updatePatchVersion(ddh.statusCopiedPackages);

            // Metadata is regenerated only after both version refreshes, so it is built from the
            // updated versions.
            PatchHandler.getInstance().generateProductXML(null);
            DCMetaDataUtil.getInstance().generateGlobalMetaData();

            PatchUtil.addOrUpdateCustomerMetaForGlobalMetaDataChanges(new int[]{3}, true);
        }
        catch(Exception e) {
            SyMLogger.error(logger, className, "executeTask", null, e);
        }
        
        // This line sits outside the try block, so the completion message is logged even after a
        // failure.
        SyMLogger.info(logger, className, "executeTask", "Executed Dependency Download Task");
    }

    /**
     * Copies the helper's set into a list and passes it to DownloadUtil, which resolves the patch
     * IDs for those packages before their versions are recorded.
     */
    private void updatePatchVersion(HashSet<Long> statusCopiedPackages) {

        List<Long> packageIDs = new ArrayList<>(statusCopiedPackages);

        DownloadUtil downloadUtil = new DownloadUtil();

        Long[] patchesList = downloadUtil.getPatchListForPackage(packageIDs);

        PatchHandler.getInstance().addOrUpdatePatchVersion(patchesList);
    }
}
