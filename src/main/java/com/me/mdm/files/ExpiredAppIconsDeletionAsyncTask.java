/*
 * Clears leftover icon folders from the current customer's app upload directory once, when a
 * server parameter asks for it. The scheduler calls executeTask, which reads the
 * deleteUnwantedAppIconsFolder parameter, lists the direct children of the upload directory,
 * deletes the matching directories through FileFacade, and then sets the parameter to false so
 * later runs do nothing. initExpiredAppIconsDeletionAsyncTask queues this class by name on the
 * asynchThreadPool pool.
 */
package com.me.mdm.files;

import com.adventnet.sym.server.mdm.util.MDMStringUtils;
import com.adventnet.sym.server.mdm.util.MDMUtil;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.mdm.server.deploy.MDMMetaDataUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ExpiredAppIconsDeletionAsyncTask implements SchedulerExecutionInterface
{
    private Logger logger = Logger.getLogger("MDMAppMgmtLogger");

    @Override
    public void executeTask(Properties props) {
        logger.log(Level.INFO, "inside ExpiredAppIconsDeletionAsyncTask execute task ");
        try {

            String isNeedToExecute = MDMUtil.getSyMParameter("deleteUnwantedAppIconsFolder");
            // Boolean.valueOf is true only for the text true in any letter case, so values such as
            // yes or 1 leave the task idle and the parameter unchanged.
            if (!MDMStringUtils.isEmpty(isNeedToExecute) && Boolean.valueOf(isNeedToExecute) ) {
                Long customerID = CustomerInfoUtil.getInstance().getCustomerId() ;
                String webappsDir = MDMMetaDataUtil.getClientDataParentDir();
                // The path is <client data dir>/mdm/apprepository/<customerID>/appupload, and only
                // its direct children are examined.
                String appUploadFolder = webappsDir + File.separator + "mdm"
                        + File.separator + "apprepository" + File.separator + customerID
                        + File.separator + "appupload";
                final File parentFolder = new File(appUploadFolder);
                final File[] folders = parentFolder.listFiles();
                // listFiles gives null when the directory is missing or cannot be listed; the loop
                // is then skipped, but the parameter is still reset below.
                if(folders != null) {
                    for (final File folder : folders) {
                        String filePath = folder.getPath();
                        if (folder.exists() && folder.isDirectory() && FileFacade.getInstance().isSafePathToDelete(filePath)) {
                            // The test is on the full path, not the folder name, so an AppIcon
                            // substring anywhere in the parent path would also match.
                            if (filePath.contains("AppIcon")) {
                                logger.log(Level.INFO, "Deleting AppIcon folder {0}", folder.getName());
                                FileFacade.getInstance().deleteFile(folder.getPath());
                            }
                        }
                    }
                }
                // Reached only if nothing above threw; on an exception the flag stays true and the
                // next run tries again.
                MDMUtil.updateSyMParameter("deleteUnwantedAppIconsFolder", "false");
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "error in deleting App_Icon folder", e);
        }
    }

    public void initExpiredAppIconsDeletionAsyncTask() {
        HashMap taskInfoMap = new HashMap();
        taskInfoMap.put("taskName", "ExpiredAppIconsDeletionAsyncTask");
        taskInfoMap.put("poolName", "asynchThreadPool");
        taskInfoMap.put("schedulerTime", System.currentTimeMillis());
        Properties taskProperties = new Properties();
        ApiFactoryProvider.getSchedulerAPI()
                .executeAsynchronously("com.me.mdm.files.ExpiredAppIconsDeletionAsyncTask", taskInfoMap, taskProperties, "asynchThreadPool");
    }
}
