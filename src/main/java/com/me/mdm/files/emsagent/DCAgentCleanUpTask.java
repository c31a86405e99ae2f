/*
 * Removes files under the agent upload repository that no longer match any package, app or package
 * file recorded in the database, and runs once for each time a feature flag is turned on.
 * executeTask checks the EnableDCAgentCleanUpTask feature parameter, runs deleteJunkDCAgent for
 * every customer ID read from the database, and then turns the flag off. deleteJunkDCAgent loads
 * the customer's package rows with getAppDetailsDO and builds lists of known IDs and pkg file
 * names. It then walks the folder tree rooted at getPackageFolderPath and prunes at three levels:
 * package folders, the app folders inside them, and the pkg files inside app folders.
 * initDCAgentCleanUpTask queues the class on the asynchThreadPool pool.
 */
package com.me.mdm.files.emsagent;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.util.MDMUtil;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.mdm.files.FileFacade;
import com.me.mdm.server.util.MDMFeatureParamsHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DCAgentCleanUpTask implements SchedulerExecutionInterface {
    private Logger logger = Logger.getLogger("MDMAppMgmtLogger");

    @Override
    public void executeTask(Properties props) {
        logger.log(Level.INFO, "inside DCAgentCleanUpTask execute task ");
        try {
            Boolean isNeedToExecute = MDMFeatureParamsHandler.getInstance().isFeatureEnabled("EnableDCAgentCleanUpTask");
            if (isNeedToExecute) {
                Long[] customerIds = CustomerInfoUtil.getInstance().getCustomerIdsFromDB();
                if (customerIds != null) {
                    for (Long customerID : customerIds) {
                        deleteJunkDCAgent(customerID);
                    }
                }
            }
            // Runs whether or not the feature was enabled, but only when no exception occurred
            // first. A failure for any customer skips the customers after it in the array and
            // leaves the flag on, so the whole pass repeats on the next run.
            MDMFeatureParamsHandler.getInstance().updateMDMFeatureParameter("EnableDCAgentCleanUpTask", false);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "error in deleting AppSource_ folder - {}", ex);
        }
    }

    /**
     * Folder names are compared as strings against the IDs from the query, so a numeric folder
     * whose name is not found counts as orphaned. If the customer has no package rows, packageIds
     * is empty and every numeric package folder is deleted.
     */
    private void deleteJunkDCAgent(Long customerId) throws Exception {
        DataObject appDetailsDO = getAppDetailsDO(customerId);

        Iterator appDetailsItr = appDetailsDO.getRows("MdPackageToAppData");
        List<String> packageIds = new ArrayList<String>();
        List<String> appIds = new ArrayList<String>();
        List<String> pkgFiles = new ArrayList<String>();
        while (appDetailsItr.hasNext()) {
            Row packageRow = (Row) appDetailsItr.next();
            packageIds.add(String.valueOf(packageRow.get("PACKAGE_ID")));
            appIds.add(String.valueOf(packageRow.get("APP_ID")));
            String appFileLoc = (String) packageRow.get("APP_FILE_LOC");
            if (!MDMUtil.isStringEmpty(appFileLoc)) {
                // Matches any location ending in pkg, with or without a dot. Only the bare file
                // name is kept, so the later check ignores which app folder the file sits in.
                if (appFileLoc.endsWith("pkg")) {
                    String fileName = ApiFactoryProvider.getFileAccessAPI().getFileName(appFileLoc);
                    pkgFiles.add(fileName);
                }
            }
        }

        String appRepoFolder = getPackageFolderPath(customerId);
        final File parentFolder = new File(appRepoFolder);
        final File[] packageFolders = parentFolder.listFiles();
        if (packageFolders == null) {
            return;
        }

        // Example: known package IDs {101} and app IDs {9}. Folder 205 is numeric and unknown, so
        // it is deleted whole. Folder 101 and a non-numeric folder such as temp are both descended
        // into. Inside them, app folder 12 is deleted, while folder 9 is kept and only its
        // unreferenced pkg files are removed.
        for (final File packageFolder : packageFolders) {
            String packageId = packageFolder.getName();
            // Non-numeric names are never deleted at this level; they fall to the else branch and
            // are searched like known packages.
            if (!packageIds.contains(packageId) && (packageId.matches("^[0-9]+$"))) {
                String packagePath = packageFolder.getPath();
                if (packageFolder.exists() && packageFolder.isDirectory() && FileFacade.getInstance().isSafePathToDelete(packagePath)) {
                    logger.log(Level.INFO, "Deleting DCAgent files pkg for packageId -  {0}", packageId);
                    FileFacade.getInstance().deleteFile(packagePath);
                }
            } else {
                File[] appIdFolders = packageFolder.listFiles();
                if (appIdFolders == null) {
                    continue;
                }

                for (final File appIdFolder : appIdFolders) {
                    String appId = appIdFolder.getName();
                    // appIds holds the app IDs of all this customer's packages, so an app folder
                    // survives under any package folder as long as its ID belongs to some package
                    // of the customer.
                    if (!appIds.contains(appId) && (appId.matches("^[0-9]+$"))) {
                        String appIdPath = appIdFolder.getPath();
                        if (appIdFolder.exists() && appIdFolder.isDirectory() && FileFacade.getInstance().isSafePathToDelete(appIdPath)) {
                            logger.log(Level.INFO, "Deleting DCAgent files pkg for appId -  {0}", appId);
                            FileFacade.getInstance().deleteFile(appIdPath);
                        }
                    } else {
                        File[] appFiles = appIdFolder.listFiles();
                        if (appFiles == null) {
                            continue;
                        }

                        // Known app folder: remove only pkg files no longer referenced by any app
                        for (final File appFile : appFiles) {
                            String appName = appFile.getName();
                            if (appName.endsWith("pkg") && !pkgFiles.contains(appName)) {
                                String appFilePath = appFile.getPath();
                                // Only regular files are removed here; a subdirectory whose name
                                // ends in pkg is left alone.
                                if (appFile.exists() && !appFile.isDirectory() && FileFacade.getInstance().isSafePathToDelete(appFilePath)) {
                                    logger.log(Level.INFO, "Deleting DCAgent files pkg inside appId -  {0}", appName);
                                    FileFacade.getInstance().deleteFile(appFilePath);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds <installation dir>/agent-files/MDM/apprepository/<customerId>/appupload, the root of
     * the tree that deleteJunkDCAgent walks.
     */
    private String getPackageFolderPath(Long customerId) throws Exception {
        String appRepoFolder = null;
        String installationDir = SyMUtil.getInstallationDir();
        appRepoFolder = installationDir + File.separator + "agent-files"
                + File.separator + "MDM"
                + File.separator + "apprepository" + File.separator + customerId
                + File.separator + "appupload";
        return appRepoFolder;
    }

    /**
     * Inner-joins MdAppGroupDetails to MdPackageToAppData on APP_GROUP_ID for one customer, so app
     * groups without package rows contribute nothing. The resulting MdPackageToAppData rows feed
     * the ID lists and the file-name list.
     */
    private DataObject getAppDetailsDO(Long customerId) throws Exception {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("MdAppGroupDetails"));
        selectQuery.addJoin(new Join("MdAppGroupDetails", "MdPackageToAppData", new String[]{"APP_GROUP_ID"}, new String[]{"APP_GROUP_ID"}, Join.INNER_JOIN));
        selectQuery.setCriteria(new Criteria(Column.getColumn("MdAppGroupDetails", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
        selectQuery.addSelectColumn(Column.getColumn("MdPackageToAppData", "PACKAGE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("MdPackageToAppData", "APP_GROUP_ID"));
        selectQuery.addSelectColumn(Column.getColumn("MdPackageToAppData", "APP_ID"));
        selectQuery.addSelectColumn(Column.getColumn("MdPackageToAppData", "APP_FILE_LOC"));
        DataObject appDetailsDO = MDMUtil.getPersistence().get(selectQuery);
        return appDetailsDO;
    }

    /**
     * Schedules this task by class name on the asynchThreadPool pool with the current time;
     * executeTask reads nothing from its Properties argument.
     */
    public void initDCAgentCleanUpTask() {
        HashMap taskInfoMap = new HashMap();
        taskInfoMap.put("taskName", "DCAgentCleanUpTask");
        taskInfoMap.put("poolName", "asynchThreadPool");
        taskInfoMap.put("schedulerTime", System.currentTimeMillis());
        Properties taskProperties = new Properties();
        ApiFactoryProvider.getSchedulerAPI()
                .executeAsynchronously("com.me.mdm.files.emsagent.DCAgentCleanUpTask", taskInfoMap, taskProperties, "asynchThreadPool");
    }

}
