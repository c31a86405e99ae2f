/*
 * Builds software-deployment packages from predefined patch templates: for each requested patch id
 * it downloads the installer and dependent files, turns the patch catalog rows into a Package
 * object, stores it in the repository, and then may auto-publish it or swap it in for older
 * versions. createTemplatePackage drives the flow, calling getAppLocationDO and downloadPackages
 * for files, getPreDefinedPackageDO and getAutomatedPackage for package data, then
 * checkSettingsAndAutopublish and, on auto-update runs, the group and user-defined-template
 * upgrade methods. Linux patch ids are only collected in the loop and are handed off afterwards,
 * either recorded directly or given to an asynchronous patch task. Per-patch progress is kept in
 * SWPatchPkgCreationSummary through updateCreationStatus, and per-file progress in
 * PkgAppDownloadStatus or PkgFileDownloadStatus through updateDownloadStatus. The static
 * inProgress flag is the shared state, set by executeTask for the length of a scheduled run.
 */
package com.me.dc.softwaredeployment.api.v1.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoThreadLocal;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.admin.CustomerInfoUtilCore;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.fileaccess.ApiFactory;
import com.adventnet.sym.server.mesolutions.util.SolutionUtil;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.adventnet.sym.server.swpackage.AutoUpdatePolicyHandler;
import com.adventnet.sym.server.swpackage.SWPackageHandler;
import com.adventnet.sym.server.swpackage.SWPkgAutoUpdateHandler;
import com.adventnet.sym.server.swpackage.SWPrePostPackageHandler;
import com.adventnet.sym.server.swpackage.SWPublishPkgHandler;
import com.adventnet.sym.server.swpackage.SoftwareArguments;
import com.adventnet.sym.server.swpackage.util.SWPackageUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.adventnet.sym.webclient.common.FileUploadUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.configuration.api.v1.service.ConfigDeployService;
import com.me.dc.configuration.api.v1.service.ConfigService;
import com.me.dc.configuration.api.v1.util.ConfigCollectionUtil;
import com.me.dc.customgroup.core.SoMCustomGroupCoreUtil;
import com.me.dc.softwaredeployment.api.v1.service.SSPService;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.downloadmgr.DownloadManager;
import com.me.devicemanagement.framework.server.downloadmgr.DownloadStatus;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.fileaccess.UploadedFile;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.devicemanagement.framework.server.logger.seconelinelogger.SecurityOneLineLogger;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.devicemanagement.framework.server.util.ChecksumProvider;
import com.me.ems.framework.common.api.utils.FileAccess;
import com.me.uems.patch_mgmt.task.PatchGeneralTaskExecutor;

import java.io.File;
import java.nio.file.Paths;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.simple.JSONObject;

/**
 * Runs as a scheduler task through executeTask; every other member is static, so the class keeps
 * no per-instance state and callers also use its methods directly.
 */
public class SWTemplateCreationUtil implements SchedulerExecutionInterface {

    /**
     * Package creation and download steps are written here; auto-update status changes go to the
     * second logger.
     */
    private static Logger logger = Logger.getLogger("SWDeploymentLogger");
    private static Logger autologger = Logger.getLogger("SWAutoUpdateLogger");

    /**
     * Platform ids compared with the value from getPlatformType and with the OS_PLATFORM column of
     * the created package.
     */
    public static final int WINDOWS = 1;
    public static final int MAC = 2;
    public static final int LINUX = 3;

    /**
     * Status codes written to DOWNLOAD_STATUS and CREATION_STATUS; SUCCESS is 0, the same value
     * downloadPackages treats as a successful DownloadStatus.
     */
    public static final int SUCCESS = 0;
    public static final int IN_PROGRESS = 1;
    public static final int FAILED = 2;

    /**
     * Selects which file kind getAppLocationDO, downloadPackages and the download status methods
     * work on: installer locations or dependent files.
     */
    public static final int INSTALLER = 0;
    public static final int DEPFILE = 1;

    public static final int UPTODATE = 0;
    public static final int YETTOUPDATE = 1;

    /**
     * Compared with the AUTOMATE_FREE_SW and AUTOMATE_COMMERCIAL_SW settings; DISABLED is also
     * written back when commercial automation is switched off.
     */
    public static final int ENABLED = 1;
    public static final int DISABLED = 0;

    /**
     * License types compared with PACKAGE_LICENSE_TYPE of the new package to choose which
     * automation setting applies.
     */
    public static final int COMMERCIAL = 1;
    public static final int NON_COMMERCIAL = 2;

    /**
     * Approval values handed to the publish handler with each package put into a group.
     */
    public static final int WITH_APPROVAL = 1;
    public static final int WITHOUT_APPROVAL = 0;

    public static final int FROM_MANUAL_PKG_PAGE = 1;
    public static final int FROM_TEMPLATE_PAGE = 2;
    
    /**
     * Static, so one flag is shared by every caller in the JVM; executeTask holds it true for its
     * run, and setInProgress lets other code change it directly.
     */
    private static boolean inProgress = false;

    public static boolean isInProgress() {
        return inProgress;
    }

    public static void setInProgress(boolean value) {
        inProgress = value;
    }

    /**
     * Sets the flag before the work and clears it in finally, so it returns to false even when
     * createTemplatePackage throws; the exception is only logged, so the scheduler sees a normal
     * return and the result map is dropped.
     */
    @Override
    public void executeTask(Properties props) {
        inProgress = true;
        try {
            createTemplatePackage(props);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Caught exception while executing PackageCreation task.", ex);
        } finally {
            inProgress = false;
        }
    }
    
    /*
     * pkgProps-> patchIdMap
     * patchIds
     * isFromAutoUpdate
     * isFromTemplates
     */
    public static HashMap createTemplatePackage(Properties pkgProps) throws Exception {
            // Holds "packageId" of the last Windows or Mac package created in this call; it stays
            // empty when nothing was created, and Linux patches never add to it.
            HashMap returnMap = new HashMap();
            // Declared outside the loop so the per-patch catch can log and mark the id that
            // failed; it keeps the last parsed value.
            Long patchid = 0L;
            try {
            // The keys read here are set by the caller; patchIdMap is also read for
            // "isFromAutoUpdate" and "isFromTemplates" and written for "isFromTemplates" further
            // down.
            Map patchIdMap = (Map) pkgProps.get("patchIdMap");
            Long userId = (Long) pkgProps.get("userId");
            String userName = (String) pkgProps.get("userName");
            Long customerId = (Long) pkgProps.get("customerId");

            SWPackageUtil swUtil = SWPackageUtil.getInstance();
            SWPackageHandler swHandler = new SWPackageHandler();

            // Set again for each patch that still needs a package, and read after the platform
            // branch to decide whether the package tracker is updated.
            int platformId = WINDOWS;
            String[] patchIdArr = SoftwareTemplateUtil.getPatchIDsFromRequest(patchIdMap, "patchIds");
            // Status rows of every requested patch's installer and dependent files are deleted
            // before any download, so alreadyDownloaded cannot rely on an old status row and must
            // check the file on disk and its checksum again.
            if(patchIdArr != null && patchIdArr.length > 0){
                deleteAppLocationRow(patchIdArr);
            }

            // Linux patches are not built in this loop; their ids are gathered here and handed off
            // together after it.
            ArrayList<Long> linuxPatches = new ArrayList<Long>();
            for (String patchIdStr : patchIdArr) {
                // The cancel flag is checked before each patch, so patches already handled stay
                // created; it is reset to "false" at once so the next run is not cancelled too,
                // and Linux ids gathered so far are still handed off after the loop.
                if (swUtil.getPkgCreationCancelStatus(userId)) {
                    logger.log(Level.INFO, "Package creation has been cancelled.. Returning..");
                    // Package Creation is stopped here
                    SyMUtil.updateUserParameter(userId, "CANCEL_TEMPLATE_PKG_CREATION", "false");
                    break;
                }
                // Filled only on the Windows and Mac path; for patches that already have a package
                // and for Linux patches it stays empty and the finally block writes no log line.
                JSONObject oneLineLogData = new JSONObject();
                String loggerAction = "Package_Add";
                try {
                    patchid = Long.parseLong(patchIdStr);
                    // isTemplatePkgCreated looks only at SWPackageToPatchRel, so any existing link
                    // to the patch counts as already created.
                    if (!isTemplatePkgCreated(patchid)) { //If package is not already created from the patchID

                        logger.log(Level.INFO, "++++++++++++++++++++ Add Package (Templates) :: {0} ++++++++++++++++++++++", new Object[]{swUtil.getTemplatePkgName(patchid)});

                        // In demo mode a missing download does not fail the patch.
                        boolean isDemoMode = Boolean.parseBoolean(SyMUtil.getSyMParameter("isDemoMode"));

                        platformId = swUtil.getPlatformType(patchid);
                        // Linux Red Hat applications are skipped outright, with no status row and
                        // no hand-off, when the setup is MSP but not SAS.
                        if (platformId == LINUX) {
                            if (SoftwareTemplateUtil.isRedhatApplication(patchid) && CustomerInfoUtil.getInstance().isMSP() && !(CustomerInfoUtil.isSAS())) {
                                continue;
                            }
                            linuxPatches.add(patchid);
                        } else {
                            // Both statuses become in-progress before any download starts, so a
                            // crash mid-download leaves the patch marked in progress.
                            updateCreationStatus(patchid, IN_PROGRESS, IN_PROGRESS, "In progress");

                            logger.log(Level.INFO, "Downloading packages.. ");
                            oneLineLogData.put("PATCH_ID", patchid.toString());
                            ArrayList<UploadedFile> instfileList = new ArrayList<UploadedFile>(); //Install Executables
                            DataObject instLocationDO = getAppLocationDO(new String[]{String.valueOf(patchid)}, INSTALLER);
                            // An empty location result means the patch needs no installer file, so
                            // an empty list later is not a failure.
                            boolean hasInstFile = !instLocationDO.isEmpty();

                            DataObject preDefinedPackage = getPreDefinedPackageDO(patchid);
                            com.adventnet.sym.server.swpackage.Package automatedPackage = getAutomatedPackage(preDefinedPackage);

                            // One millisecond value names the upload folder for both installer and
                            // dependent files, so they land in the same "sw<millis>" directory;
                            // with 12345 the folder and the HTTP root path both end in "sw12345".
                            Long repoName = System.currentTimeMillis();

                            if (hasInstFile) {
                                instfileList = downloadPackages(patchid, customerId, INSTALLER, repoName);
                            }

                            ArrayList<UploadedFile> depFileList = new ArrayList<UploadedFile>(); //Dependent Files
                            DataObject depLocationDO = getAppLocationDO(new String[]{String.valueOf(patchid)}, DEPFILE);
                            boolean hasDepFile = !depLocationDO.isEmpty();

                            if (hasDepFile) {
                                depFileList = downloadPackages(patchid, customerId, DEPFILE, repoName);
                            }

                            SWPkgAutoUpdateHandler autohandler = SWPkgAutoUpdateHandler.getInstance();
                            long latestPatchID = patchid;
                            // The software id links this patch to the auto-update settings;
                            // isEnabledForUpdate decides whether status rows for that software are
                            // written on failure and success.
                            Long softwareID = autohandler.getSoftwareIdForPatchId(latestPatchID);
                            boolean isEnabledForUpdate = SWPkgAutoUpdateHandler.getInstance().isSWEnabledForUpdate(softwareID);
                            Boolean isFromAutoUpdate = Boolean.parseBoolean(patchIdMap.get("isFromAutoUpdate").toString());
                            boolean isProfEdition = LicenseProvider.getInstance().isProfessionalEdition();

                            // A file kind fails when it has locations but downloadPackages
                            // returned nothing, because that method clears its list on any single
                            // failure; for example hasInstFile true with an empty list fails,
                            // while hasDepFile false with an empty list is fine. Demo mode skips
                            // this check.
                            if ((hasInstFile && instfileList.isEmpty() || hasDepFile && depFileList.isEmpty()) && !isDemoMode) {
                                //Some of the files are not downloaded.
                                logger.log(Level.WARNING, " !!!!!--  PACKAGE CREATION FAILED --!!!!!");
                                updateCreationStatus(patchid, FAILED, FAILED, "Failed");

                                // For auto-update-enabled software the failure is recorded with
                                // status 1 and a message naming the package; when the software has
                                // no package yet (count 0) the message for a failed first creation
                                // is used instead.
                                if (isEnabledForUpdate) {
                                    autologger.log(Level.INFO, "Updating the Status of the Auto update Enabled Software while package creation is failed :: " + softwareID);
                                    Properties autoprops = new Properties();
                                    int packageCount = autohandler.getPkgCountForSoftware(softwareID);
                                    String remarks = I18N.getMsg("dc.sd.package.autoupdate_failed_updation", new Object[]{swUtil.getTemplatePkgName(patchid)});
                                    if (packageCount == 0) {
                                        remarks = I18N.getMsg("dc.sd.package.autoupdate_failed_creation", new Object[0]);
                                    }
                                    autoprops.put("remarks", remarks);
                                    autoprops.put("status", 1);
                                    autoprops.put("userID", userId);
                                    autohandler.addorupdateAutoEnablingSW(softwareID, autoprops);
                                }

                                oneLineLogData.put("REMARKS", "Failed");
                                // On this path the tracker is updated here and continue skips the
                                // rest, so the update after package creation does not also run.
                                swUtil.updatePackageTracker();
                                continue;
                            }

                            // Downloads are done, but creation stays in progress until the
                            // repository add below succeeds.
                            updateCreationStatus(patchid, SUCCESS, IN_PROGRESS, "Download Success");

                            String storeDir = SyMUtil.getSyMParameter("storedir");
                            String installPath = "";
                            // The executable file name is used only when a PatchExecutableFile row
                            // exists and its name is not empty; otherwise the patch name stands in
                            // as the install path.
                            if ((preDefinedPackage.size("PatchExecutableFile") > 0) && !(preDefinedPackage.getRow("PatchExecutableFile").get("EXECUTABLEFILENAME").toString().equalsIgnoreCase(""))) {
                                installPath = preDefinedPackage.getRow("PatchExecutableFile").get("EXECUTABLEFILENAME").toString();
                            } else {
                                installPath = preDefinedPackage.getRow("Patch").get("PATCHNAME").toString();
                            }

                            // Default root path for the HTTP upload folder; the store-directory
                            // branch below replaces it.
                            String rootPath = getHTTPRootPath("sw" + repoName);
                            
                            // The name is checked before it is joined into any path; the thrown
                            // exception is caught per patch, which marks the patch failed and goes
                            // on with the next one.
                            if (FileUploadUtil.hasVulnerabilityInFileName(installPath)) {
                                logger.log(Level.SEVERE, "File Name {0} is having vulnerability!", installPath);
                                throw new DCAPIException(DCAPIErrorCodes.SW_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[]{});
                            }

                            String packagePath = "";
                            // The type comes from getAutomatedPackage; for types 4, 8 and 32 the
                            // path is built from the store directory, e.g. store "D:\store", patch
                            // 101 and install path "app.rpm" give "D:\store\101-app.rpm"; any type
                            // not named here uses the install path with "${sharedPath}" removed.
                            int packageType = automatedPackage.getType();
                            // For package types 2 and 3, the upload root path is used as the package path
                            if ((packageType == 2) || (packageType == 3)) {
                                packagePath = rootPath;
                            } else if ((packageType == 4) || (packageType == 8) || (packageType == 32)) {
                                packagePath = storeDir + File.separator + patchid.toString() + "-" + installPath;
                                rootPath = storeDir;
                            } else {
                                packagePath = getExecutableFileName(installPath);
                            }

                            automatedPackage.getArguments().setIsHTTPUpload(true);
                            // Only for platform value 2 is the PATH of every PatchUninstallDetails
                            // row copied into the uninstall file list; with no such rows the list
                            // is left unset.
                            if (automatedPackage.getPlatform() == 2) {
                                //Uninstall Detail
                                Iterator itr = preDefinedPackage.getRows("PatchUninstallDetails");
                                List uninstallDetails = new ArrayList();
                                while (itr.hasNext()) {
                                    Row preUninstRow = (Row) itr.next();
                                    uninstallDetails.add((String) preUninstRow.get("PATH"));
                                }
                                if (!uninstallDetails.isEmpty()) {
                                    String[] uninstallVal = new String[uninstallDetails.size()];
                                    for (int i = 0; i < uninstallDetails.size(); i++) {
                                        uninstallVal[i] = (String) uninstallDetails.get(i);
                                    }
                                    automatedPackage.getArguments().setUninstallFileList(uninstallVal);
                                }
                            }
                            // Path, root path and both upload lists must be set before
                            // addPackageToRepository, which reads them from the package arguments.
                            automatedPackage.getArguments().setPath(packagePath);
                            automatedPackage.getArguments().setRootPath(rootPath);

                            automatedPackage.getArguments().setUploadList(instfileList);
                            automatedPackage.getArguments().setUploadDebList(depFileList);
                            Long policyId = null;
                            // Template packages are always created for all customers; the customer
                            // id passed in only affects file ownership and logging below.
                            automatedPackage.setIsAllCustomerPkg(Boolean.TRUE);
                            policyId = AutoUpdatePolicyHandler.getInstance().getPolicyIdForSoftwareId(softwareID);
                            // All four policy flags stay false when the software has no
                            // auto-update policy, which turns off retention and the later group
                            // and template upgrades.
                            Boolean updateEnabledForSSP = Boolean.FALSE;
                            Boolean updateEnabledForUDT = Boolean.FALSE;
                            Boolean retainPrePostActivity = Boolean.FALSE;
                            Boolean retainPackageDescription = Boolean.FALSE;
                            if (policyId != null) {
                                DataObject policyDO = AutoUpdatePolicyHandler.getInstance().getPolicyDO(policyId);
                                updateEnabledForSSP = (Boolean) policyDO.getFirstValue("AutoUpdatePolicy", "ENABLE_AUTOUPDATE_IN_SSP_GROUPS");
                                updateEnabledForUDT = (Boolean) policyDO.getFirstValue("AutoUpdatePolicy", "ENABLE_AUTOUPDATE_IN_UDT");
                                retainPrePostActivity = (Boolean) policyDO.getFirstValue("AutoUpdatePolicy", "ENABLE_PREPOST_RETAIN");
                                retainPackageDescription = (Boolean) policyDO.getFirstValue("AutoUpdatePolicy", "ENABLE_PKG_DESCRIPTION_RETAIN");
                            }
                            // Settings of the previous package are carried over only on
                            // auto-update runs of enabled software; pre/post actions only on
                            // Windows, and the description only outside the professional edition
                            // with SSP updates on.
                            if (isEnabledForUpdate && isFromAutoUpdate) {
                                if (retainPrePostActivity && platformId == WINDOWS) {
                                    setOldPackagePrePostDetails(automatedPackage, patchid);
                                }
                                if (!isProfEdition && updateEnabledForSSP && retainPackageDescription) {
                                    setOldPackageDescription(automatedPackage, patchid);
                                }
                            }

                            logger.log(Level.FINE, "Automated package :: Install Type :: " + automatedPackage.toString());

                            logger.log(Level.INFO, "Adding package to repository..");
                            // The returned DataObject holds the new SWPackage row and its license
                            // row, both read below.
                            DataObject packageDO = swHandler.addPackageToRepository(automatedPackage, userId, patchid);
                            Row swPackageRow = packageDO.getRow("SWPackage");
                            Long swPackageID = (Long) swPackageRow.get("PACKAGE_ID");

                            // Creation is marked successful right after the repository add, before
                            // auto-publish; a later exception in this patch's block overwrites it
                            // with failed.
                            updateCreationStatus(patchid, SUCCESS, SUCCESS, "Success");

                            String packageName = swPackageRow.get("PACKAGE_NAME").toString();
                            String platform = swPackageRow.get("OS_PLATFORM").toString();
                            Integer osPlatform = (Integer) swPackageRow.get("OS_PLATFORM");

                            returnMap.put("packageId", swPackageID);
                            oneLineLogData.put("PACKAGE_ID", String.valueOf(swPackageID));
                            oneLineLogData.put("PACKAGE_NAME", packageName);
                            oneLineLogData.put("PLATFORM", swUtil.getPlatformInStr(Integer.parseInt(platform)));
                            oneLineLogData.put("IS_TEMPLATE_PKG", "true");
                            ArrayList<String> packageFiles = new ArrayList();
                            // With filesCustomerId null for MSP all-customer packages, the file
                            // details are looked up without a customer, matching how
                            // downloadPackages registered them.
                            Long filesCustomerId = customerId;
                            if (CustomerInfoUtil.getInstance().isMSP() && customerId == -1) {
                                // All-customer packages in MSP are tracked without a customer id
                                filesCustomerId = null;
                            }

                            // To update the one line logger files are added
                            packageFiles = SWPackageUtil.getInstance().getUploadedFileDetail(instfileList, filesCustomerId);
                            // Installer and dependent file details are joined into one list so the
                            // log line shows every file of the package.
                            packageFiles.addAll(SWPackageUtil.getInstance().getUploadedFileDetail(depFileList, filesCustomerId));
                            oneLineLogData.put("PACKAGE_FILES", packageFiles.toString());

                            // Auto-publish and the auto-update follow-up run only for Windows and
                            // Mac packages.
                            if (osPlatform == WINDOWS || osPlatform == MAC) {
                                Row swPkgLicRow = packageDO.getRow("SWPkgLicenseDetails");
                                Integer packLic = (Integer) swPkgLicRow.get("PACKAGE_LICENSE_TYPE");

                                Properties prop = new Properties();
                                prop.put("CUSTOMER_ID", customerId);
                                prop.put("userId", userId);
                                prop.put("userName", userName);
                                // prop carries the customer id, which may be -1 for an
                                // all-customer package; checkSettingsAndAutopublish may rewrite
                                // CUSTOMER_ID in it when it loops over customers.
                                checkSettingsAndAutopublish(swPackageID, packLic, prop);
                                if (isEnabledForUpdate) {
                                    autologger.log(Level.INFO, "Updating the Status of the Auto update Enabled Software in Package Settings for the SWID  :: " + softwareID);
                                    Properties autoprops = new Properties();
                                    // On success the auto-update row gets status SUCCESS and the
                                    // package's creation time as its update time.
                                    autoprops.put("remarks", "Successfully created latest version " + packageName);
                                    Long packageCreatedTime = (Long) swPackageRow.get("CREATION_TIME");
                                    autoprops.put("updatedTime", packageCreatedTime);
                                    autoprops.put("status", SUCCESS);
                                    autoprops.put("userID", userId);
                                    autohandler.addorupdateAutoEnablingSW(softwareID, autoprops);

                                    if (isFromAutoUpdate) {
                                        if (!isProfEdition && updateEnabledForSSP) {
                                            // This writes into the caller's patchIdMap, so from
                                            // here on isFromTemplates is true for this patch and
                                            // for every later patch in the same call.
                                            patchIdMap.put("isFromTemplates", "true");
                                            Properties props = new Properties();
                                            props.put("userId", userId);
                                            props.put("userName", userName);
                                            // Any exception from the user-defined-template upgrade
                                            // below reaches the per-patch catch, which marks this
                                            // patch failed even though its package already exists.
                                            checkAndAutoUpgradeInGroups(swPackageID, latestPatchID, customerId, props);
                                        }
                                        if (updateEnabledForUDT) {
                                            checkAndAutoUpgradeInUDT(swPackageID, latestPatchID);
                                        }
                                    }
                                }
                            }

                            // Decides which counter row is incremented: manual-page or
                            // template-page keys, each split by Windows and Mac.
                            boolean isFromTemplates = Boolean.FALSE;
                            if ((patchIdMap.get("isFromTemplates") != null) && (patchIdMap.get("isFromTemplates").toString().equalsIgnoreCase("true"))) {
                                isFromTemplates = Boolean.TRUE;
                            }

                            SyMUtil.getPersistence().constructDataObject();
                            // Reads every column of SdParams; the criteria set below pick the
                            // single counter row by PARAM_NAME.
                            SelectQuery selectQuery = new SelectQueryImpl(new com.adventnet.ds.query.Table("SdParams"));
                            com.adventnet.ds.query.Column col1 = new com.adventnet.ds.query.Column("SdParams", "PARAM_NAME");
                            com.adventnet.ds.query.Column col2 = new com.adventnet.ds.query.Column("SdParams", "PARAM_VALUE");
                            com.adventnet.ds.query.Column col3 = new com.adventnet.ds.query.Column("SdParams", "SD_PARAM_ID");
                            selectQuery.addSelectColumn(col2);
                            selectQuery.addSelectColumn(col1);
                            selectQuery.addSelectColumn(col3);

                            String paramRow = "";
                            //code to add sdparam for windows from manual page
                            if (osPlatform == WINDOWS && !isFromTemplates) { //For manual package page
                                selectQuery.setCriteria(new Criteria(col1, "FROM_MANUAL_PKG_PAGE_WINDOWS", 0));
                                paramRow = "FROM_MANUAL_PKG_PAGE_WINDOWS";
                            } //code to add sdparam for mac from manual page
                            else if (osPlatform == MAC && !isFromTemplates) {
                                selectQuery.setCriteria(new Criteria(col1, "FROM_MANUAL_PKG_PAGE_MAC", 0));
                                paramRow = "FROM_MANUAL_PKG_PAGE_MAC";
                            }

                            //code to add sdparam for windows and mac from templates
                            if (osPlatform == WINDOWS && isFromTemplates) {
                                selectQuery.setCriteria(new Criteria(col1, "FROM_TEMPLATE_PAGE_WINDOWS", 0)); // For windows from Templates Page
                                paramRow = "FROM_TEMPLATE_PAGE_WINDOWS";
                            } else if (osPlatform == MAC && isFromTemplates) { //For mac from Templates Page
                                selectQuery.setCriteria(new Criteria(col1, "FROM_TEMPLATE_PAGE_MAC", 0));
                                paramRow = "FROM_TEMPLATE_PAGE_MAC";
                            }

                            if ((osPlatform == MAC) || (osPlatform == WINDOWS)) {
                                // Increments the counter if the row exists, e.g. "5" becomes 6; if
                                // not, a new row starts at 1. The read and update are separate
                                // calls.
                                DataObject dobj = SyMUtil.getPersistence().get(selectQuery);
                                if (!dobj.isEmpty()) {
                                    Row row = dobj.getRow("SdParams");
                                    String value = row.getString("PARAM_VALUE");
                                    int value1 = Integer.parseInt(value);
                                    String param = row.getString("PARAM_NAME");
                                    value1++;
                                    UpdateQuery updateQuery = new UpdateQueryImpl("SdParams");
                                    updateQuery.setUpdateColumn("PARAM_VALUE", value1);
                                    updateQuery.setCriteria(new Criteria(col1, param, 0));
                                    SyMUtil.getPersistence().update(updateQuery);
                                } else if (dobj.isEmpty()) {
                                    Row row = new Row("SdParams");
                                    row.set("PARAM_NAME", paramRow);
                                    row.set("PARAM_VALUE", 1);
                                    DataObject dobj2 = SyMUtil.getPersistence().constructDataObject();
                                    dobj2.addRow(row);
                                    SyMUtil.getPersistence().add(dobj2);
                                }
                            }
                            // For updating the Animation Count
                            SoftwareSettingsUtil.updateDeployAnimationReqParam(userId);

                            // Event arguments are joined with "@@@", e.g. "<platform
                            // text>@@@<package name>".
                            String remarksArgs = swUtil.getPlatformInStr(Integer.parseInt(platform)) + "@@@" + packageName;

                            if (customerId == -1) { // All customer package: event is added without a customer id
                                DCEventLogUtil.getInstance().addEvent(602, userName, null, "dc.sd.swpackage.new_package_added_from_templates", remarksArgs, true, null);
                            } else {
                                DCEventLogUtil.getInstance().addEvent(602, userName, null, "dc.sd.swpackage.new_package_added_from_templates", remarksArgs, true,customerId);
                            }
                            logger.log(Level.INFO, "+++++++++++++++++++++++++++++ Package added ++++++++++++++++++++++++++++++++++++++");
                            oneLineLogData.put("REMARKS", "SUCCESS");
                        }
                        // Linux patches never reach the package build, so only Windows and Mac
                        // patches update the tracker here.
                        if (platformId != LINUX) {
                            swUtil.updatePackageTracker();
                        }
                    } else {
                        logger.log(Level.INFO, "Package already exists for Template: {0}", new Object[]{swUtil.getTemplatePkgName(patchid)});
                    }

                } catch (Exception ex) {
                         // The failure is confined to this patch: its status becomes failed and
                         // the loop goes on; if updateCreationStatus itself throws, the finally
                         // still logs and the exception then leaves through the outer catch.
                         logger.log(Level.WARNING, "Exception while creating template package of patch id : " + patchid, ex);
                            updateCreationStatus(patchid, FAILED, FAILED, "Failed");
                            oneLineLogData.put("REMARKS", "Failed due to : "+ex.getMessage());
                    } finally {
                    
                        // Only patches that reached the Windows or Mac path put data here, so
                        // others produce no log line.
                        if((!oneLineLogData.isEmpty())) {
                            SecurityOneLineLogger.log("Software_Deploy",loggerAction, oneLineLogData,Level.INFO);
                    }
                }
            }
            if (!linuxPatches.isEmpty()) {
                // In SAS setups the Linux patches are only marked in progress and recorded, and
                // the method returns at once without starting any task.
                if (CustomerInfoUtilCore.isSAS()) {
                    // Add Patch Packages with status and return
                    for (int i = 0; i < linuxPatches.size(); i++) {
                        Long patchId = linuxPatches.get(i);
                        updateCreationStatus(patchId, IN_PROGRESS, IN_PROGRESS, "In progress");
                        SWPackageUtil.getInstance().addOrUpdateSWPacakgeDetails(patchId, userId, null, customerId);
                    }
                    return returnMap;
                }

                Properties props = new Properties();
                // Outside SAS the Linux patches go to an asynchronous patch task; errors starting
                // it are logged and do not fail the call.
                props.put("operationType", 3);
                props.put("downloadAgain", "false");
                props.put("patches", linuxPatches);
                props.put("userName", userName);
                props.put("userID", userId);
                props.put("isSWTab", "true");
                props.put("customer_id", customerId);
                PatchGeneralTaskExecutor scheduler = new PatchGeneralTaskExecutor();
                try {
                    scheduler.executeAsync(props);
                } catch (Exception ex) {
                    logger.log(Level.INFO, "Exception in Linux Package Creation: ", ex);
                }
            }
        } catch (Exception ex) {
            // Logged and rethrown, so direct callers see the error while executeTask logs and
            // drops it.
            logger.log(Level.WARNING, "Exception in get getInProgressStatus :", ex);
            throw ex;
        }

        return returnMap;
    }

    protected static void deleteAppLocationRow(String[] patchIdArr) throws Exception {

        try {
            // Status rows are matched through the location ids: PMLOCATIONID for installers and
            // FILE_ID for dependent files.
            DataObject deleteAppLocationDO = SWTemplateCreationUtil.getAppLocationDO(patchIdArr, SWTemplateCreationUtil.INSTALLER);
            Iterator iter = deleteAppLocationDO.get("PMPatchLocation", "PMLOCATIONID");
            ArrayList<Long> patchId = new ArrayList<Long>();
            while (iter.hasNext()) {
                patchId.add((Long) iter.next());
            }
            // The delete runs only when ids were found, so patches without locations cause no
            // delete call.
            if (patchId.size() > 0) {
                Criteria deleteCriteria = new Criteria(Column.getColumn("PkgAppDownloadStatus", "APP_LOCATION_ID"), patchId.toArray(), 8);
                DataAccess.delete(deleteCriteria);
            }
            // The dependent-file pass repeats the installer pass against the PkgFileDownloadStatus
            // table.
            DataObject deleteAppLocationDODepFile = SWTemplateCreationUtil.getAppLocationDO(patchIdArr, SWTemplateCreationUtil.DEPFILE);
            Iterator iterUninst = deleteAppLocationDODepFile.get("DeploymentFileDetails", "FILE_ID");
            ArrayList<Long> depFile = new ArrayList<Long>();
            while (iterUninst.hasNext()) {
                depFile.add((Long) iterUninst.next());
            }
            if (depFile.size() > 0) {
                Criteria deleteCriteria = new Criteria(Column.getColumn("PkgFileDownloadStatus", "FILE_ID"), depFile.toArray(), 8);
                DataAccess.delete(deleteCriteria);
            }
        } catch (Exception ex) {
            // Logged and rethrown, so createTemplatePackage stops before its loop when the cleanup
            // fails.
            logger.log(Level.WARNING, "Exception in get deleteAppLocationRow :", ex);
            throw ex;
        }
    }

    /**
     * Returns the list of app locations to be downloaded along with
     * isValidationReqd flag & checksum
     *
     *
     * @param patchIdArr
     * @param installType
     * @return
     */
    public static DataObject getAppLocationDO(String[] patchIdArr, int installType) throws Exception {
        // Builds one query over PackageExtn whose joins depend on the file kind; the caller treats
        // an empty result as "no files of this kind needed".
        DataObject appLocationDO = null;
        Criteria langIdCriteria = null;
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("PackageExtn"));
            selectQuery.addSelectColumn(Column.getColumn(null, "*"));
            Join[] joins = new Join[3];
            // Installer rows come through PMPatchLocation with its extension and type rows,
            // limited to LANGUAGEID values 0 and 1.
            if (installType == INSTALLER) {
                joins[0] = new Join("PackageExtn", "PMPatchLocation", new String[]{"PATCHID"}, new String[]{"PATCHID"}, 2);
                joins[1] = new Join("PMPatchLocation", "PMPatchLocationExtn", new String[]{"PMLOCATIONID"}, new String[]{"PMLOCATIONID"}, 2);
                joins[2] = new Join("PMPatchLocation", "PMPatchType", new String[]{"PATCHID"}, new String[]{"PATCHID"}, 2);
                langIdCriteria = new Criteria(Column.getColumn("PMPatchLocation", "LANGUAGEID"), new Integer[]{new Integer(0), new Integer(1)}, 8);
            } else if (installType == DEPFILE) {
                joins[0] = new Join("PackageExtn", "PatchToDepFiles", new String[]{"PATCHID"}, new String[]{"PATCHID"}, 2);
                joins[1] = new Join("PatchToDepFiles", "DeploymentFileDetails", new String[]{"FILE_ID"}, new String[]{"FILE_ID"}, 2);
            }

            for (Join join : joins) {
                selectQuery.addJoin(join);
            }
            // The patch id strings from the request are used directly as the criteria values.
            Criteria criteria = new Criteria(Column.getColumn("PackageExtn", "PATCHID"), patchIdArr, 8);

            Criteria cri = criteria.and(langIdCriteria);
            selectQuery.setCriteria(cri);
            appLocationDO = SyMUtil.getPersistence().get(selectQuery);
        } catch (Exception e) {
            // The failure is logged and rethrown to the caller.
            logger.log(Level.WARNING, "Exception in getting AppLocation rows for package-id :: " + patchIdArr);
            throw e;
        }
        return appLocationDO;
    }

    /**
     * Updates the download and creation status in Database
     *
     * @param patchId
     * @param downloadStatus
     * @param creationStatus
     * @param remarks
     */
    public static void updateCreationStatus(long patchId, int downloadStatus, int creationStatus, String remarks) throws Exception {
        // Keeps one row per patch in SWPatchPkgCreationSummary: inserted on the first call and
        // overwritten afterwards; the lookup runs before the try, so its exceptions skip this
        // method's log.
        DataObject creationStatusDO = SoftwareTemplateUtil.getPackageCreationStatusDO(patchId);
        try {
            logger.log(Level.INFO, "Updating creation status PatchId : " + patchId + ",DownloadStatus : " + downloadStatus + ",CreationStatus " + creationStatus);
            // A normal run writes (1, 1, "In progress"), then (0, 1, "Download Success"), then (0,
            // 0, "Success"); a failure writes (2, 2, "Failed").
            if (creationStatusDO.isEmpty()) {
                DataObject newStatusDO = SyMUtil.getPersistence().constructDataObject();
                Row creationStatusRow = new Row("SWPatchPkgCreationSummary");
                creationStatusRow.set("PATCHID", patchId);
                creationStatusRow.set("DOWNLOAD_STATUS", downloadStatus);
                creationStatusRow.set("CREATION_STATUS", creationStatus);
                creationStatusRow.set("REMARKS", remarks);
                newStatusDO.addRow(creationStatusRow);
                SyMUtil.getPersistence().add(newStatusDO);
            } else {
                Row creationStatusRow = creationStatusDO.getFirstRow("SWPatchPkgCreationSummary");
                creationStatusRow.set("DOWNLOAD_STATUS", downloadStatus);
                creationStatusRow.set("CREATION_STATUS", creationStatus);
                creationStatusRow.set("REMARKS", remarks);
                creationStatusDO.updateRow(creationStatusRow);
                SyMUtil.getPersistence().update(creationStatusDO);
            }

        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception in updating creation status in SWPatchPkgCreationSummary for patchid :: " + patchId, e);
            throw e;
        }
    }

    /**
     * Downloading the files required for creating new packages
     *
     * @param patchId
     * @return
     */
    private static ArrayList<UploadedFile> downloadPackages(long patchId, Long customerId, int installType, Long packagePath) {
        // Downloads every file of one kind for a patch into the "sw<packagePath>" upload folder
        // and returns one UploadedFile per file; it is all-or-nothing, stopping at the first
        // failure and returning an empty list.
        boolean downloadSuccess = false;
        String checkSumType = "";
        ArrayList<UploadedFile> uploadedList = new ArrayList<UploadedFile>();
        SWPackageUtil swUtil = SWPackageUtil.getInstance();
        try {
            DataObject locationDO = getAppLocationDO(new String[]{String.valueOf(patchId)}, installType);
            if (!locationDO.isEmpty()) {
                // destLocation is the folder on disk; rootPathURL is the same folder under the web
                // context path with forward slashes.
                String destLocation = swUtil.getSWRepositoryBaseDir() + File.separator + swUtil.getSWUploadDirRelative("sw" + packagePath);
                String rootPathURL = getHTTPRootPath("sw" + packagePath).replace(File.separatorChar, '/');
                Iterator locationsIter = null;
                Row appLocationRow = null;
                Row appLocationExtnRow = null;
                if (installType == SWTemplateCreationUtil.INSTALLER) {
                    locationsIter = locationDO.getRows("PMPatchLocation");
                } else if (installType == SWTemplateCreationUtil.DEPFILE) {
                    locationsIter = locationDO.getRows("DeploymentFileDetails");
                }
                // A do-while is safe here because the empty case was excluded above, so the first
                // next() has a row.
                do {
                    appLocationRow = (Row) locationsIter.next();
                    Long appLocationID = null;
                    String downloadURL = null;
                    String executable = null;
                    String checkSum = null;
                    int isValReqd = 0;
                    String size = null;
                    if (installType == SWTemplateCreationUtil.INSTALLER) {
                        appLocationID = (Long) appLocationRow.get("PMLOCATIONID");
                        downloadURL = appLocationRow.get("PATH").toString();
                        executable = appLocationRow.get("PATCHNAME").toString();
                        // The extension row holding checksum, checksum type, validation flag and
                        // size is found by the location id; the first match is used.
                        Criteria cri = new Criteria(Column.getColumn("PMPatchLocationExtn", "PMLOCATIONID"), appLocationID, 0);
                        Iterator locationsExtnIter = locationDO.getRows("PMPatchLocationExtn", cri);
                        appLocationExtnRow = (Row) locationsExtnIter.next();
                        checkSum = appLocationExtnRow.get("CHECKSUM").toString();
                        checkSumType = appLocationExtnRow.get("CHECKSUM_TYPE").toString();
                        isValReqd = (Integer) appLocationExtnRow.get("ISVALREQUIRED");
                        size = appLocationExtnRow.get("SIZE").toString();
                    } else {
                        appLocationID = (Long) appLocationRow.get("FILE_ID");
                        downloadURL = appLocationRow.get("DOWNLOAD_URL").toString();
                        executable = appLocationRow.get("FILE_NAME").toString();
                        checkSum = appLocationRow.get("CHECKSUM").toString();
                        checkSumType = appLocationRow.get("CHECKSUM_TYPE").toString();
                        long fileSize = (Long) appLocationRow.get("FILE_SIZE");
                        size = Long.toString(fileSize);
                        // Dependent files are always treated as needing validation.
                        isValReqd = 1;
                    }
                    // Outside SAS a file not marked for validation loses its checksum, so
                    // alreadyDownloaded skips checksum checks and the UploadedFile is stored
                    // without one.
                    if(isValReqd == 0 && !CustomerInfoUtil.isSAS)
                    {
                       checkSum =  null;
                    }
                    String destFile = destLocation + File.separator + executable;
                    String relativeLoc = File.separator + "swuploads" + File.separator + "sw" + packagePath + File.separator + executable;
                    // The expected folder: canonical repository base, plus the customer id folder
                    // for MSP customers other than -1, plus swuploads and "sw<packagePath>";
                    // without MSP and with base "C:\repo" and 12345 it is
                    // "C:\repo\swuploads\sw12345".
                    String constantPath= new File(swUtil.getSWRepositoryBaseDir()).getCanonicalPath() + (customerId != -1 && CustomerInfoUtil.getInstance().isMSP() ? File.separator+customerId : "") + File.separator + "swuploads" +File.separator + "sw"+packagePath;
                    // The file's resolved path must start with that folder; "a.exe" passes, while
                    // "..\b.exe" resolves to "C:\repo\swuploads\b.exe" and throws, which the catch
                    // below turns into an empty result.
                    if (!Paths.get(new File(swUtil.getSWRepositoryBaseDir()+relativeLoc).getCanonicalPath()).normalize().toString().startsWith(constantPath)){
                        logger.log(Level.SEVERE, "download failed as {0} maybe a vulnerable path",relativeLoc );
                        throw new DCAPIException(DCAPIErrorCodes.SW_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[]{});
                    }
                    // When the file is already present and valid, no download happens and it
                    // counts as a success.
                    if (!alreadyDownloaded(appLocationID, checkSum, relativeLoc, installType, checkSumType)) {
                        logger.log(Level.INFO, "	Download URL 		 : {0}", downloadURL);
                        logger.log(Level.INFO, "	Validate checksum?	 : {0}", isValReqd);
                        if (isValReqd == 1) {
                            logger.log(Level.INFO, "	Check sum		 : {0}", checkSum);
                        }
                        logger.log(Level.INFO, "	Destination		 : {0}", destLocation.replace("\\", "\\\\"));
                        logger.log(Level.INFO, "	Size (in bytes)		 : {0}", size);
                        // The status row is set to in-progress and the folder is created before
                        // downloading, so the file always has a directory to land in.
                        DownloadStatus status = new DownloadStatus(20000, "Download in progress");
                        updateDownloadStatus(appLocationID, relativeLoc, status, installType);
                        if (!ApiFactory.getFileAccessAPI().isFileExists(destLocation)) {
                            ApiFactory.getFileAccessAPI().createDirectory(destLocation);
                        }
                        // In SAS with direct download enabled nothing is fetched; the file is
                        // recorded as downloaded with status 0.
                        if (CustomerInfoUtil.isSAS && PatchUtil.getInstance().isDSDirectDownloadEnabled()) {
                            status.setStatus(0);
                            downloadSuccess = true;
                            updateDownloadStatus(appLocationID, relativeLoc, status, installType);
                        } else {
                            // The checksum is handed to the downloader only when validation is
                            // required; otherwise it downloads without checking.
                            if (isValReqd == 1) {
                                status = downloadInstaller(downloadURL, destFile, checkSum, checkSumType);
                            } else {
                                status = downloadInstaller(downloadURL, destFile, null, checkSumType);
                            }
                            downloadSuccess = (status.getStatus() == 0);
                            updateDownloadStatus(appLocationID, relativeLoc, status, installType);
                            logger.log(Level.INFO, "	Download Status		 : {0}", downloadSuccess ? "Success" : "Failed");
                            // A failed download deletes the partial file and, if the folder is
                            // then empty, the folder too.
                            if (!downloadSuccess) {
                                logger.log(Level.INFO, "	Reason			 : {0}", status.getErrorMessage());
                                ApiFactory.getFileAccessAPI().deleteFile(destFile);
                                ArrayList files = ApiFactory.getFileAccessAPI().getAllFilesList(destLocation, null, null);
                                if (files.isEmpty()) {
                                    ApiFactory.getFileAccessAPI().deleteDirectory(destLocation);
                                }
                            }
                        }
                    } else {
                        logger.log(Level.INFO, " {0} is already downloaded.", new Object[]{executable});
                        downloadSuccess = true;
                    }
                    if (downloadSuccess) {
                        FileAccess dcFileAccess = new FileAccess();
                        // The file's web path is turned into a disk path by swapping separators
                        // and removing the context path before joining it to the repository base.
                        String sourceURL = rootPathURL + '/' + executable;
                        sourceURL = sourceURL.replace('/', File.separatorChar);
                        SWPackageUtil util = SWPackageUtil.getInstance();
                        String packFile = util.getSWRepositoryBaseDir() + sourceURL.replaceFirst(util.getContextPath(), "");
                        String fileName = ApiFactory.getFileAccessAPI().getFileName(packFile);
                        // MSP all-customer packages register their files with no customer id.
                        Long filesCustomerId = customerId;
                        if (CustomerInfoUtil.getInstance().isMSP() && customerId == -1) {
                            // All-customer packages in MSP are tracked without a customer id
                            filesCustomerId = null;
                        }
                        // The file is registered first and its path updated, and only then is it
                        // added to the result with its checksum, which may be null.
                        Long fileId = getFileId(fileName, packFile, sourceURL, filesCustomerId);
                        dcFileAccess.updateFilePath(fileId, sourceURL);
                        UploadedFile uploadedFile = new UploadedFile(fileId, checkSum);
                        uploadedList.add(uploadedFile);
                    }
                    logger.log(Level.INFO, "	-----------------------------------------------------------------");
                } while (locationsIter.hasNext() && downloadSuccess);

                // Clearing the File List if any of the file fails in download
                if (!downloadSuccess) {
                    uploadedList.clear();
                }
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception in downloading packages for patchId :: " + patchId, e);
            // Any exception, including the path check, yields an empty list, which
            // createTemplatePackage reads as a failed download.
            uploadedList.clear();
            downloadSuccess = false;
        }
        return uploadedList;
    }

    /**
     * The name pkgName(n) with the highest number n among the SWPackage rows, or the fallback when
     * no row has that form. The text sort puts "(9)" above "(10)", so every row is looked at.
     */
    static String highestNumberedName(DataObject packageNames, String pkgName, String fallback) throws Exception {
        String lastName = fallback;
        int maxNum = -1;
        Iterator nameRows = packageNames.getRows("SWPackage");
        while (nameRows.hasNext()) {
            String name = (String) ((Row) nameRows.next()).get("PACKAGE_NAME");
            if (name != null && name.startsWith(pkgName + "(") && name.endsWith(")")) {
                try {
                    // The number is the text between the name plus "(" and the final ")"; for name
                    // "Chrome", "Chrome(12)" gives 12, while "Chrome(x)" throws and is skipped,
                    // and "Chrome" alone never matches.
                    int num = Integer.parseInt(name.substring(pkgName.length() + 1, name.length() - 1));
                    if (num > maxNum) {
                        maxNum = num;
                        lastName = name;
                    }
                } catch (NumberFormatException e) {
                    // Not a numeric suffix, so this name is not a candidate.
                }
            }
        }
        return lastName;
    }

// Returns a valid package name which is not already in db
    public static String getValidPackageName(String pkgName) {
        // Queries packages named exactly pkgName or starting with "pkgName(", with a further
        // condition on PACKAGE_STATE; no match keeps the name as is, and any exception is logged
        // and the name returned unchanged.
        String packageName = pkgName;
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("SWPackage"));
            selectQuery.addSelectColumn(new Column(null, "*"));
            Criteria nameCriteria = new Criteria(Column.getColumn("SWPackage", "PACKAGE_NAME"), pkgName, 0);
            SortColumn sortColumn = new SortColumn(Column.getColumn("SWPackage", "PACKAGE_NAME"), false);
            Criteria patternCriteria = new Criteria(Column.getColumn("SWPackage", "PACKAGE_NAME"), pkgName + "(*", 2);
            Criteria notDeleted = new Criteria(Column.getColumn("SWPackage", "PACKAGE_STATE"), Integer.valueOf(2), 1);
            selectQuery.setCriteria(nameCriteria.or(patternCriteria).and(notDeleted));
            selectQuery.addSortColumn(sortColumn);
            DataObject swPackageDO = SyMUtil.getPersistence().get(selectQuery);
            if (!swPackageDO.isEmpty()) {
                // The first row under the descending sort is only the fallback for
                // highestNumberedName; with "Chrome", "Chrome(9)" and "Chrome(10)" it returns
                // "Chrome(10)".
                Row firstRow = swPackageDO.getFirstRow("SWPackage");
                String lastName = (String) firstRow.get("PACKAGE_NAME");
                lastName = highestNumberedName(swPackageDO, pkgName, lastName);
                if (lastName.endsWith(")")) {
                    try {
                        // The number in the last parentheses is raised by one: "Chrome(10)"
                        // becomes "Chrome(11)". If it is not a number, "(1)" is added to the whole
                        // name, so "Chrome(x)" becomes "Chrome(x)(1)".
                        packageName = (lastName.substring(0, lastName.lastIndexOf("(")) + '(' + (Integer.parseInt(lastName.substring(lastName.lastIndexOf('(') + 1, lastName.lastIndexOf(')'))) + 1) + ')');
                    } catch (NumberFormatException | StringIndexOutOfBoundsException e) {
                        packageName = lastName + "(1)";
                    }
                } else {
                    // Only the bare name exists, e.g. "Chrome", so "Chrome(1)" is returned.
                    packageName = packageName + "(1)";
                }
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception in getting valid package name for :: " + pkgName, e);
        }
        return packageName;
    }

    /**
     * Returns the http download URL
     *
     * @param packageName - sw+timestamp
     * @return http url
     */
    private static String getHTTPRootPath(String packageName) {
        // Joined with the platform file separator; callers that need a URL swap it for "/".
        SWPackageUtil util = SWPackageUtil.getInstance();
        return util.getContextPath() + File.separator + util.getSWUploadDirRelative(packageName);
    }

    /**
     * Checks if a file already downloaded using the checksum
     *
     * @param appLocationID
     * @param checkSum
     * @param relativeLoc
     * @param installType
     * @param checkSumType
     * @return
     * @throws Exception
     */
    protected static boolean alreadyDownloaded(long appLocationID, String checkSum, String relativeLoc, int installType, String checkSumType) throws Exception {
        // Reports whether the file is on disk and valid, and repairs the status row to SUCCESS
        // when the file is valid but the row says otherwise.
        DataObject statusDO = getDownloadStatusDO(appLocationID, installType);
        SWPackageUtil util = SWPackageUtil.getInstance();
        String tablename ;
        String columnName ;
        if(installType == INSTALLER ){
            tablename = "PkgAppDownloadStatus";
            columnName = "DOWNLOAD_STATUS";
        }
        else{
            tablename = "PkgFileDownloadStatus";
            columnName = "DOWNLOAD_STATUS";
        }
        String destFile = util.getSWRepositoryBaseDir() + File.separator + relativeLoc;
        // This block runs when the status row is missing, not SUCCESS, or the file is missing; a
        // missing file always yields false.
        if(statusDO.isEmpty() || ((Integer) statusDO.getRow(tablename).get(columnName)).intValue() != SWTemplateCreationUtil.SUCCESS || !ApiFactory.getFileAccessAPI().isFileExists(destFile)){
        boolean validationSuccess = false;
        if (!ApiFactory.getFileAccessAPI().isFileExists(destFile)) {
            return false;
        }
        else if(checkSum != null){
            validationSuccess = ChecksumProvider.getInstance().ValidateFileCheckSum(destFile, checkSum, checkSumType);
        }
        else{
            validationSuccess = true;
        }
        // A valid file gets a SUCCESS status row and is accepted; a failed checksum falls through
        // to the final check, which fails again and returns false.
        if(validationSuccess){
            DownloadStatus status = new DownloadStatus(SWTemplateCreationUtil.SUCCESS, "");
            updateDownloadStatus(appLocationID, relativeLoc, status, installType);
            return true;
        }
        }
        // Reached when the row says SUCCESS and the file exists, or after a failed check above;
        // without a checksum the file is accepted as is.
        logger.log(Level.FINE, "File {0} already present.\tCheckSum Validation Reqd? 	 : {1}", new Object[]{destFile.replace(File.separatorChar, '/'), (checkSum != null)});
        boolean returnStatus = (checkSum == null)
                ? true // return true if no check-sum is provided
                : ChecksumProvider.getInstance().ValidateFileCheckSum(destFile, checkSum, checkSumType);
        return returnStatus;
    }

    /**
     * Returns the download status DO
     *
     * @param appLocationID
     * @param installType
     * @return
     */
    private static DataObject getDownloadStatusDO(long appLocationID, int installType) {
        // Looks up by location id in the table matching the file kind; on an exception it logs and
        // returns null rather than an empty object.
        DataObject statusDO = null;
        try {
            if (installType == SWTemplateCreationUtil.INSTALLER) {
                Criteria criteria = new Criteria(Column.getColumn("PkgAppDownloadStatus", "APP_LOCATION_ID"), appLocationID, 0);
                statusDO = SyMUtil.getPersistence().get("PkgAppDownloadStatus", criteria);
            } else {
                Criteria criteria = new Criteria(Column.getColumn("PkgFileDownloadStatus", "FILE_ID"), appLocationID, 0);
                statusDO = SyMUtil.getPersistence().get("PkgFileDownloadStatus", criteria);
            }

        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception in getting download status for APP_LOCATION_ID :: " + appLocationID, e);
        }
        return statusDO;
    }

     /**
     * Updates the download status in Database
     *
     * @param appLocationID
     * @param localFilePath
     * @param downloadStatus
     * @param installType
     */
    protected static synchronized void updateDownloadStatus(long appLocationID, String localFilePath, DownloadStatus downloadStatus, int installType) {
        // Inserts or updates the one status row per location id, storing the local path, status
        // code and error text; errors are logged and not thrown, so a download goes on even if its
        // status was not saved.
        DataObject downloadStatusDO = getDownloadStatusDO(appLocationID, installType);

        try {
            String tableName;
            String columnName;
            if(installType == SWTemplateCreationUtil.INSTALLER) {
                tableName = "PkgAppDownloadStatus";
                columnName = "APP_LOCATION_ID";
            }
            else{
                tableName = "PkgFileDownloadStatus";
                columnName = "FILE_ID";
            }
            if (downloadStatusDO.isEmpty()) {
                downloadStatusDO = SyMUtil.getPersistence().constructDataObject();
                Row downloadStatusRow = new Row(tableName);
                downloadStatusRow.set(columnName, appLocationID);
                downloadStatusRow.set("LOCAL_FILE_PATH", localFilePath);
                downloadStatusRow.set("DOWNLOAD_STATUS", downloadStatus.getStatus());
                downloadStatusRow.set("REMARKS", downloadStatus.getErrorMessage());
                downloadStatusDO.addRow(downloadStatusRow);
                SyMUtil.getPersistence().add(downloadStatusDO);
            } else {
                Row downloadStatusRow = downloadStatusDO.getFirstRow(tableName);
                downloadStatusRow.set("LOCAL_FILE_PATH", localFilePath);
                downloadStatusRow.set("DOWNLOAD_STATUS", downloadStatus.getStatus());
                downloadStatusRow.set("REMARKS", downloadStatus.getErrorMessage());
                downloadStatusDO.updateRow(downloadStatusRow);
                SyMUtil.getPersistence().update(downloadStatusDO);
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception in updating download status in PkgAppDownloadStatus for locationID :: " + appLocationID, e);
            e.printStackTrace();
        }
    }

    /**
     * Static synchronized, so it shares the class lock with updateDownloadStatus and only one
     * download runs at a time; proxy settings are read again before each download.
     */
    protected static synchronized DownloadStatus downloadInstaller(String downloadURL, String destinationFile, String checkSum, String checkSumType) throws Exception {
        DownloadManager downloader = DownloadManager.getInstance();
        Properties proxyDetails = SWPackageUtil.getInstance().getProxyConfiguration();
        downloader.setProxyConfiguration(proxyDetails);
        DownloadStatus downloadStatus = null;
        // The checksum type picks the downloader call, compared without case: "MD5" or "sha256".
        if (checkSumType.equalsIgnoreCase("MD5")) {
            downloadStatus = downloader.downloadBinaryFile(downloadURL, destinationFile, checkSum);
        } else if (checkSumType.equalsIgnoreCase("sha256")) {
            downloadStatus = downloader.downloadSHA256BinaryFile(downloadURL, destinationFile, checkSum);
        }
        return downloadStatus;
    }

    /**
     * Get required details of the package in a DataObject
     *
     * @param patchid
     * @return
     */
    public static DataObject getPreDefinedPackageDO(long patchid) throws Exception {

        // Loads every row needed to build the package: executable, switches, uninstall details,
        // description, type, vendor, flavor and software; on an exception it logs and returns
        // null.
        DataObject packageDataObj = null;
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("PackageExtn"));
            selectQuery.addSelectColumn(Column.getColumn(null, "*"));
            Join[] joins = new Join[13];
            joins[0] = new Join("PackageExtn", "PatchToSwitchRel", new String[]{"PATCHID"}, new String[]{"PATCHID"}, 1);
            joins[1] = new Join("PatchToSwitchRel", "ISwitch", new String[]{"SWITCHID"}, new String[]{"SWITCHID"}, 1);
            joins[2] = new Join("PackageExtn", "PatchExecutableFile", new String[]{"PATCHID"}, new String[]{"PATCHID"}, 1);
            joins[3] = new Join("PackageExtn", "UninstallPatchRel", new String[]{"PATCHID"}, new String[]{"PATCHID"}, 1);
            joins[4] = new Join("UninstallPatchRel", "PatchUninstallDetails", new String[]{"UNINSTALL_TYPE_ID"}, new String[]{"UNINSTALL_TYPE_ID"}, 1);
            joins[5] = new Join("PackageExtn", "PatchDetails", new String[]{"PATCHID"}, new String[]{"PATCHID"}, 2);
            joins[6] = new Join("PackageExtn", "PMPatchType", new String[]{"PATCHID"}, new String[]{"PATCHID"}, 2);
            joins[7] = new Join("PackageExtn", "Patch", new String[]{"PATCHID"}, new String[]{"PATCHID"}, 2);
            joins[8] = new Join("Patch", "Vendor", new String[]{"VENDORID"}, new String[]{"VENDORID"}, 2);
            joins[9] = new Join("PackageExtn", "PatchToFlavor", new String[]{"PATCHID"}, new String[]{"PATCHID"}, 2);
            joins[10] = new Join("PatchToFlavor", "Flavor", new String[]{"FLAVORID"}, new String[]{"FLAVORID"}, 2);
            joins[11] = new Join("PackageExtn", "PatchToSoftwareRel", new String[]{"PATCHID"}, new String[]{"PATCHID"}, 1);
            joins[12] = new Join("PatchToSoftwareRel", "Software", new String[]{"SOFTWARE_ID"}, new String[]{"SOFTWARE_ID"}, 1);
            for (Join join : joins) {
                selectQuery.addJoin(join);
            }
            // Only patches with ISSUPERCEDED 0 and PMPatchType STATUS 0 match, so the result is
            // empty for other patches.
            Criteria criteria = new Criteria(Column.getColumn("PackageExtn", "PATCHID"), patchid, 0);
            Criteria sbidCriteria = new Criteria(Column.getColumn("Patch", "ISSUPERCEDED"), 0, 0);
            criteria = criteria.and(sbidCriteria);
            Criteria statusCriteria = new Criteria(Column.getColumn("PMPatchType", "STATUS"), 0, 0);
            criteria = criteria.and(statusCriteria);
            int platformId = SWPackageUtil.getInstance().getPlatformType(patchid);
            // The executable-file language filter (values 0 and 1) is added only for non-Linux
            // patches.
            if (platformId != LINUX){
                Criteria patchExecutFile = new Criteria(Column.getColumn("PatchExecutableFile", "LANGUAGEID"), new Integer[]{0, 1}, 8);
                criteria = criteria.and(patchExecutFile);
           }
            selectQuery.setCriteria(criteria);

            packageDataObj = SyMUtil.getPersistence().get(selectQuery);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception in getting getPreDefinedPackageDO for PatchId :: " + patchid, ex);
        }
        return packageDataObj;
    }

    /**
     * Get Package required for create for manual upload
     *
     * @param preDefinedPackage
     * @return
     */
    public static com.adventnet.sym.server.swpackage.Package getAutomatedPackage(DataObject preDefinedPackage) throws Exception {
        // Turns the predefined rows into a Package; the name is made unique through
        // getValidPackageName, so a second package for the same template gets a "(n)" suffix.
        com.adventnet.sym.server.swpackage.Package swPackage = null;
            swPackage = new com.adventnet.sym.server.swpackage.Package();

            Row preDefRow = preDefinedPackage.getRow("PackageExtn");
            String packageName = getValidPackageName(preDefRow.get("PACKAGE_NAME").toString());
            int packageType = (int) preDefRow.get("EXTENSION");
            int architecture = (int) preDefRow.get("ARCHITECTURE");
            long patchId = (long) preDefRow.get("PATCHID");

            // Extension 0 becomes type 2, 2 becomes 3, and 3 becomes the flavor id when it is 4, 8
            // or 32 (else it stays 3); any other extension, e.g. 1, is kept as the type.
            if (packageType == 0) {
                packageType = 2;
            } else if (packageType == 2) { //.pkg and .dmg
                packageType = 3;
            } else if (packageType == 3) {
                Row flavorRow = preDefinedPackage.getRow("Flavor");
                int flavorId = (int) flavorRow.get("FLAVORID");
                if (flavorId == 4) {
                    packageType = 4;
                } else if (flavorId == 8) {
                    packageType = 8;
                } else if (flavorId == 32) {
                    packageType = 32;
                }
            }
            Row descRow = preDefinedPackage.getRow("PatchDetails");
            String packageDesc = descRow.get("DESCRIPTION").toString();
            Row platformRow = preDefinedPackage.getRow("PMPatchType");
            int platform = (int) platformRow.get("PLATFORM_ID");

            preDefinedPackage.getRow("ISwitch");
            // Every template package is set for all languages.
            int isForAllLang = 1;
            String packageVersion = preDefRow.get("VERSION").toString();

            int packageLicense = (int) preDefRow.get("SOFTWARE_TYPE");

            // Without a PatchToSoftwareRel row the package gets software id -1 and an empty
            // software name.
            Long softwareID = -1L;
            String softwareName = "";
            Row softwareRow = preDefinedPackage.getRow("PatchToSoftwareRel");
            if(softwareRow != null)
            {
            	softwareID = (long)softwareRow.get("SOFTWARE_ID");
            	softwareName = (String)preDefinedPackage.getValue("Software", "SOFTWARE_NAME", new Criteria(Column.getColumn("Software", "SOFTWARE_ID"), softwareID, 0));
            }

            Row vendorRow = preDefinedPackage.getRow("Vendor");
            String packageManufacturer = vendorRow.get("NAME").toString();

            // Both commands are built from the same DataObject; a missing row gives an empty
            // command rather than an error.
            String installCommand = getCommandWithArguments(preDefinedPackage, "ISwitch");
            String uninstallCommand = getCommandWithArguments(preDefinedPackage, "PatchUninstallDetails");
            SoftwareArguments arguments = swPackage.getArguments();
            arguments.setInstallCommandParams(installCommand);
            arguments.setUninstallCommand(uninstallCommand);

            swPackage.setName(packageName);
            swPackage.setType(packageType);
            swPackage.setPlatform(platform);
            swPackage.setIsForAllLang(isForAllLang);
            swPackage.setArchitecture(architecture);
            swPackage.setDescription(packageDesc);
            swPackage.setVersion(packageVersion);
            swPackage.setManufacturer(packageManufacturer);
            swPackage.setLicenseType(packageLicense);

            swPackage.setSoftwareId(softwareID);
            swPackage.setSoftwareName(softwareName);
            swPackage.setArguments(arguments);
            swPackage.setPatchID(patchId);
            // Created and modified times are set to the same moment.
            long currentTime = SyMUtil.getCurrentTime();
            swPackage.setCreatedTime(currentTime);
            swPackage.setModifiedTime(currentTime);

         return swPackage;
    }

    /**
     * Returns installation and uninstallation command with arguments
     *
     * @param preDefinedPackage
     * @param tableName
     * @return command string
     */
    protected static String getCommandWithArguments(DataObject preDefinedPackage, String tableName) {
        // Returns "" when the table has no row, for table names it does not handle, and when an
        // exception is logged.
        String command = "";
        try {
            Row argumentRow = preDefinedPackage.getRow(tableName);
            if (argumentRow == null) {
                return command; //blank
            }
            if (tableName.equals("ISwitch")) {
                String argument = argumentRow.get("VALUE").toString();
                Row flavorRow = preDefinedPackage.getRow("Flavor");
                int flavorId = (int) flavorRow.get("FLAVORID");
                // For flavors 32, 4 and 8 the switch value alone is the install command.
                if ((flavorId == 32) || (flavorId == 4) || (flavorId == 8)) {
                    return argument;
                } else {
                    Row patchRow = preDefinedPackage.getRow("PatchExecutableFile");
                    String executableFile = patchRow.get("EXECUTABLEFILENAME").toString();
                    executableFile = getExecutableFileName(executableFile);
                    // Extension 1 gets an empty install command; otherwise the executable and
                    // switch are joined, e.g. "setup.exe" and "/S" give "setup.exe /S", and an
                    // empty executable gives just "/S".
                    boolean isMsi = (int) preDefinedPackage.getRow("PackageExtn").get("EXTENSION") == 1;
                    if (!isMsi) {
                        command = executableFile + ((executableFile.equals("")) ? "" : " ") + argument;
                    } else {
                        command = "";
                    }
                    return command;
                }
            } else if (tableName.equals("PatchUninstallDetails")) {
                // Extension 2 and extension 1 both get an empty uninstall command; otherwise PATH
                // and SWITCH of the uninstall row are joined the same way as the install command.
                boolean isMac = (int) preDefinedPackage.getRow("PackageExtn").get("EXTENSION") == 2;
                if (!isMac) {
                    String executableFile = "";
                    String argument = "";
                    Row uninstallRow = preDefinedPackage.getRow("PatchUninstallDetails");
                    if (uninstallRow != null) {
                        executableFile = uninstallRow.get("PATH").toString();
                        argument = uninstallRow.get("SWITCH").toString();
                    }
                    boolean isMsi = (int) preDefinedPackage.getRow("PackageExtn").get("EXTENSION") == 1;
                    if (!isMsi) {
                        command = executableFile + ((executableFile.equals("")) ? "" : " ") + argument;
                    } else {
                        command = "";
                    }
                } else {
                    command = "";
                }
                return command;
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception in getting command and arguments from : " + tableName, e);
        }
        return command;
    }


    /**
     * Returns executable file name
     *
     * @param path
     * @return file name
     */
    protected static String getExecutableFileName(String path) {
        // String.replace removes every literal "${sharedPath}", so "${sharedPath}\setup.exe"
        // becomes "\setup.exe".
        return path.replace("${sharedPath}", "");
    }

    /**
     * add the package details to Group containing All Computers and Publishing
     * them
     *
     * @param swPackageId
     * @param packageLic
     * @param prop
     */
    public static void checkSettingsAndAutopublish(Long swPackageId, int packageLic, Properties prop) {

        // Publishes to the all-computers group of one customer or, for MSP all-customer packages
        // not coming from license marking, of every customer in the database; errors are only
        // logged.
        SWPackageUtil swPkgUtil = SWPackageUtil.getInstance();
        try {
            Long customerId = (Long) prop.get("CUSTOMER_ID");
            Boolean isFromMarkingLic = false;
            if (prop.get("Automation_by_MarkingLic") != null) {
                isFromMarkingLic = (Boolean) prop.get("Automation_by_MarkingLic");
            }

            Properties pkgProps = swPkgUtil.getSWPacakgeProperty(swPackageId);
            Boolean isPkgforAllCustomers = (Boolean) pkgProps.get("IS_FOR_ALL_CUSTOMERS");

            boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
            if (isMSP && !isFromMarkingLic && isPkgforAllCustomers) {
                Long[] customers = CustomerInfoUtil.getInstance().getCustomerIdsFromDB();
                // prop is shared across the loop and its CUSTOMER_ID is overwritten for each
                // customer before the call.
                for (Long customerID : customers) {
                    prop.put("CUSTOMER_ID", customerID);
                    checkAutoSettingsAndPublish(swPackageId, customerID, packageLic, prop);
                }
            } else {
                checkAutoSettingsAndPublish(swPackageId, customerId, packageLic, prop);
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while checkPkgIdPublishedToAllCompGroup", ex);
        }
    }

    /**
     * Works out whether the package qualifies for automatic publishing under the customer's
     * settings, then adds or updates it in the customer's all-computers group.
     */
    protected static void checkAutoSettingsAndPublish(Long swPackageId, Long customerId, Integer packLicType, Properties props) {
        SWPackageUtil swPkgUtil = SWPackageUtil.getInstance();
        int packageApproval = 0;
        try {
            Row pkgRow = swPkgUtil.getSWSSPSettingsRow(customerId);
            boolean serviceDeskEnabled = SolutionUtil.getInstance().isIntegrationMode();
            // Without integration mode, commercial automation that is on is switched off in the
            // database before the settings are used.
            if (!serviceDeskEnabled && pkgRow != null) {
                Integer comSetting = (Integer) pkgRow.get("AUTOMATE_COMMERCIAL_SW");
                if (comSetting.equals(COMMERCIAL)) {
                    logger.log(Level.INFO, "SDP is Disabled. So Disabling the Automation of Commercial Setting in DB.");
                    //Updating the UI setting as well in DB
                    Criteria custCrit = new Criteria(new Column("SWSSPSettings", "CUSTOMER_ID"), customerId, 0);
                    DataObject resultDO = SyMUtil.getPersistence().get("SWSSPSettings", custCrit);
                    Row row = resultDO.getRow("SWSSPSettings");
                    row.set("AUTOMATE_COMMERCIAL_SW", DISABLED);
                    resultDO.updateRow(row);
                    SyMUtil.getPersistence().update(resultDO);
                }
            }
            Integer nonCommercialSetting = 0;
            Integer commercialSetting = 0;
            String customGroupName = "All Computers Group";
            // The settings row is read again so the change above is seen; with no row the method
            // returns without publishing.
            pkgRow = swPkgUtil.getSWSSPSettingsRow(customerId);
            if (pkgRow != null) {
                nonCommercialSetting = (Integer) pkgRow.get("AUTOMATE_FREE_SW");
                commercialSetting = (Integer) pkgRow.get("AUTOMATE_COMMERCIAL_SW");
            } else {
                logger.log(Level.INFO, "SSP Settings row in NULL.... ");
                return;
            }

            Row swPkgRow = swPkgUtil.getPackageRow(swPackageId);
            int osPlatform = Integer.parseInt(swPkgRow.get("OS_PLATFORM").toString());

            // Free software with free automation on is added without approval; commercial software
            // with commercial automation on needs approval except on Mac; anything else returns,
            // e.g. license 1, commercial on, Windows gives WITH_APPROVAL.
            if ((nonCommercialSetting == ENABLED) && (packLicType == NON_COMMERCIAL)) {
                packageApproval = WITHOUT_APPROVAL;
            } else if ((commercialSetting == ENABLED) && (packLicType == COMMERCIAL)) {
                if (osPlatform == MAC) {
                    packageApproval = WITHOUT_APPROVAL;
                } else {
                    packageApproval = WITH_APPROVAL;
                }
            } else {
                logger.log(Level.INFO, "Returning, as the automation setting is disabled ");
                return;
            }
            SWPublishPkgHandler swPubPkgHandler = new SWPublishPkgHandler();
            Properties collprops = swPubPkgHandler.getCollectionDetailsforCG(customGroupName, customerId);
            // Without collection details for the group nothing is published.
            if (collprops == null) {
                return;
            }
            ArrayList addedPkgList = swPubPkgHandler.getSwAddedPackages((Long) collprops.get("GROUP_RESOURCE_ID"));
            // The handler compares the package with the group's current list: 2 means it is there
            // with the same approval, 1 means it is there with another approval at returnIndex,
            // anything else means it is missing.
            Map returnMap = swPubPkgHandler.checkPkgIdPublishedToAllCompGroup(swPackageId, packageApproval, addedPkgList);
            int returnValue = (int) returnMap.get("returnValue");
            int returnIndex = (int) returnMap.get("returnIndex");
            if (returnValue == 2) {
                logger.log(Level.INFO, "Returning, as the package id with Same Approval type is already publihsed to All Computer Group ");
                return;
            } else if (returnValue == 1) {
                logger.log(Level.INFO, "Approval type of the package is changed that to be modified in the All Computer Group ");
                HashMap map = (HashMap) addedPkgList.get(returnIndex);
                map.put("packageApproval", packageApproval);
            } else {
                addedPkgList.add(swPubPkgHandler.getPkgDetailsForAutomation(swPackageId, packageApproval));
            }
            props.put("selectedPackagesIds", addedPkgList);
            props.put("customerId", customerId);
            props.put("pkgCount", addedPkgList.size());
            // Collection details go in first, so values in props win for keys both hold.
            Properties mergedProps = new Properties();
            mergedProps.putAll(collprops);
            mergedProps.putAll(props);
            automatePublishPackageToGroup(mergedProps);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception in checkAutoSettingsAndPublish ", ex);
        }

    }

    public static String automatePublishPackageToGroup(Properties props) {
        // Builds the publish map from the group's resource id and type and the full package list,
        // stores it in props under "publishPackageMap" and hands props to persistPackages; errors
        // are logged and an event is added.
        String groupName = "";
        SWPackageUtil util = SWPackageUtil.getInstance();
        try {
            ArrayList selectedPackagesIds = (ArrayList) props.get("selectedPackagesIds");
            Map publishDetails = new HashMap();
            Long groupId = (Long) props.get("GROUP_RESOURCE_ID");
            HashMap groupProp = SoMCustomGroupCoreUtil.getResourceProperties(groupId);
            publishDetails.put("groupResourceId", String.valueOf(groupId));
            publishDetails.put("configType", Integer.parseInt(String.valueOf(groupProp.get("GROUP_TYPE"))));
            publishDetails.put("packageDetails", selectedPackagesIds);
            publishDetails.put("isFromAutoPublish", Boolean.TRUE);
            props.put("publishPackageMap", publishDetails);
            persistPackages(props);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception occured while automation process", ex);
            util.addSWEventEntry("dc.sd.swpackage.new_group_modified_error", new Object[]{groupName}, 603, props);
        }
        return groupName;
    }

    public static String persistPackages(Properties props) {

        // Modifies the group's existing collection when MODIFY_COLLECTION is true, using
        // COLLECTION_ID, and otherwise publishes a new one; both act as the system user.
        String groupName = "";
        SWPackageUtil util = SWPackageUtil.getInstance();

        SSPService softwareService = new SSPService();
        try {
            Boolean toModify = (Boolean) props.get("MODIFY_COLLECTION");
            Long customerId = (Long) props.get("customerId");
            Long userId = DCCoreUserHandler.getUserID("DC-SYSTEM-USER");
            String userName = "DC-SYSTEM-USER";
            Map publishDetails = (Map) props.get("publishPackageMap");
            if (toModify) {
                Long collectionId = (Long) props.get("COLLECTION_ID");
                publishDetails.put("collectionId", String.valueOf(collectionId));
                softwareService.modifyPackageToGroup(customerId, publishDetails, userId, userName, -1L);
            } else {
                softwareService.publishPackageToGroup(customerId, publishDetails, userId, userName, -1L);
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception occured while automation process", ex);
            util.addSWEventEntry("dc.sd.swpackage.new_group_modified_error", new Object[]{groupName}, 603, props);
        }
        return groupName;
    }

    public static void checkAndAutoUpgradeInGroups(long latestPkgIDtoUpgrade, long latestPatchID, Long customerId, Properties props) {
        // For every group where older versions of the software are published, removes those
        // versions from the group list, puts the new package in with the settings carried over,
        // and republishes; one exception stops all remaining groups.
        SWPublishPkgHandler handler = new SWPublishPkgHandler();
        SWPkgAutoUpdateHandler autoUpdatehandler = SWPkgAutoUpdateHandler.getInstance();
        int packageApproval = 0, finalpackageApproval = 0, removedPkgIdApproval = 0;
        try {
            logger.log(Level.INFO, "------------- Checking for the Groups in SSP for the Package to be replaced  ----------");
            ArrayList supersedByLatestPatchList = autoUpdatehandler.getSupersededPatchIds(latestPatchID);
            Hashtable publishedGroupMap = autoUpdatehandler.getPublishedGroupIDs(supersedByLatestPatchList);
            if (publishedGroupMap != null) {
                Enumeration e = publishedGroupMap.keys();
                while (e.hasMoreElements()) {
                    String installUsing = "";
                    Long groupId = (Long) e.nextElement();
                    logger.log(Level.INFO, "Modifying the GroupId : " + groupId);
                    ArrayList addedPkgList = handler.getSwAddedPackages(groupId);
                    // Per group the approval starts at 0 and becomes 1 if any removed version was
                    // published with approval.
                    finalpackageApproval = 0;
                    removedPkgIdApproval = 0;
                    ArrayList toRemovePkgIds = ((ArrayList) publishedGroupMap.get(groupId));
                    HashMap credentialDetails = null;
                    Iterator itr = addedPkgList.iterator();
                    long patchIDforInstallUsing = 0l;
                    SWPackageUtil util = SWPackageUtil.getInstance();
                    while (itr.hasNext()) {
                        HashMap map = (HashMap) itr.next();
                        Long pkgId = Long.valueOf(map.get("packageId").toString());
                        if (toRemovePkgIds.contains(pkgId)) {
                            long tempID = util.getPatchIDFromPackageID(pkgId);
                            // installUsing is taken from the removed version with the highest
                            // patch id; credentials come from the last removed entry that had
                            // them.
                            if (tempID >patchIDforInstallUsing) {
                                patchIDforInstallUsing = tempID;
                                installUsing = map.get("installUsing").toString();
                            }
                            // An entry without approval keeps the value from the previous removed
                            // entry.
                            removedPkgIdApproval = (map.get("packageApproval") != null) ? (int) map.get("packageApproval") : removedPkgIdApproval;
                            if (map.containsKey("credentialDetails")) {
                                credentialDetails = (HashMap) map.get("credentialDetails");
                            }
                            itr.remove();
                            if (removedPkgIdApproval == 1) {
                                finalpackageApproval = 1;
                                logger.log(Level.INFO, "Old version of Package id is published with approval in this group : " + pkgId + " : " + finalpackageApproval);
                            }
                        }
                    }
                    // Credentials are kept only when the chosen installUsing is "runAsUser".
                    // Example: A (patch 10, approval 0, "system") and B (patch 12, approval 1,
                    // "runAsUser" with credentials) give "runAsUser", B's credentials, approval 1.
                    if (!installUsing.equals("runAsUser")) {
                        credentialDetails = null;
                    }
                    logger.log(Level.INFO, "Privilege fetched from the latest version : " + installUsing);
                    logger.log(Level.INFO, "Packages list for the Groupid with the replaced package id : " + addedPkgList);
                    Map returnMap = handler.checkPkgIdPublishedToAllCompGroup(latestPkgIDtoUpgrade, finalpackageApproval, addedPkgList);
                    int returnValue = (int) returnMap.get("returnValue");
                    int returnIndex = (int) returnMap.get("returnIndex");
                    // The new package may already be in the list, in which case only its run-as
                    // settings, and for 1 its approval, are updated; otherwise a new entry is
                    // added.
                    if (returnValue == 2) {
                        if(credentialDetails != null){
                        logger.log(Level.INFO, "Skipping, as the latest package id {0} with credentials is published to Group Id {1}", new Object[]{latestPkgIDtoUpgrade, groupId});
                        HashMap map = (HashMap) addedPkgList.get(returnIndex);
                        map.put("credentialDetails", credentialDetails);
                        map.put("installUsing", "runAsUser");
                        }
                        else if (installUsing != null && !(installUsing.equals(""))) {
                            HashMap map = (HashMap) addedPkgList.get(returnIndex);
                            map.put("installUsing", installUsing);
                            logger.log(Level.INFO, "Skipping, as the latest package id {0} with approval type sames as old package is already published to Group Id {1}", new Object[]{latestPkgIDtoUpgrade, groupId});
                        }
                    } else if (returnValue == 1) {
                        logger.log(Level.INFO, "The latest package id {0} with different approval type is published to Group Id {1}", new Object[]{latestPkgIDtoUpgrade, groupId});
                        HashMap map = (HashMap) addedPkgList.get(returnIndex);
                        map.put("packageApproval", finalpackageApproval);
                        if(credentialDetails != null){
                        map.put("credentialDetails", credentialDetails);
                        map.put("installUsing", "runAsUser");
                        }
                        else if (installUsing != null && !(installUsing.equals(""))) {
                            map.put("installUsing", installUsing);
                        }
                    } else {
                        addedPkgList.add(handler.getPkgDetailsForAutomation(latestPkgIDtoUpgrade, finalpackageApproval, credentialDetails, installUsing));
                    }
                    // props is shared across groups and these keys are overwritten for each one;
                    // MODIFY_COLLECTION true makes persistPackages modify the group's collection.
                    props.put("selectedPackagesIds", addedPkgList);
                    props.put("GROUP_RESOURCE_ID", groupId);
                    props.put("pkgCount", addedPkgList.size());
                    props.put("COLLECTION_ID", handler.getCollectionIdforCG(groupId));
                    props.put("MODIFY_COLLECTION", true);
                    logger.log(Level.INFO, "Into automatic publishing the upgraded Packages to the Group");
                    automatePublishPackageToGroup(props);
                    String i18nkey = "dc.sd.swpackage.new_group_modified_withCount";
                    String remarksArgs = autoUpdatehandler.getCustomGroupNameByCGId(groupId) + "@@@" + addedPkgList.size();
                    DCEventLogUtil.getInstance().addEvent(602, "DC-SYSTEM-USER", null, i18nkey, remarksArgs, false, customerId);
                }
            }

        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception occurred while checkAndAutoUpgradeInGroups", ex);
        }

    }

    /**
     * Registers with no expiry value (-1) and status 0.
     */
    public static Long getFileId(String fileName, String filePath, String sourceURL, Long customerID) {
        return getFileIdWithStatus(fileName, filePath, sourceURL, customerID, -1L, 0);
    }

    public static Long getFileIdWithStatus(String fileName, String filePath, String sourceURL, Long customerID, Long expiryDate, int status) {
        // In SAS a file-details row with fixed "--" values and size 0 is added or updated, using
        // the status-aware builder only when status is not 0; otherwise the file is added by path;
        // -1 is returned when registration fails.
        Long fileId = -1l;
        FileAccess dcFileAccess = new FileAccess();
        try {
            if (CustomerInfoUtil.isSAS()) {
                Row fileDetailsRow;
                if (status == 0) {
                    fileDetailsRow = dcFileAccess.constructFileDetailsRow(fileName, sourceURL, "--", 0L, "--", customerID, expiryDate, "SWDeploy");
                } else {
                    fileDetailsRow = dcFileAccess.constructFileDetailsRowWithStatus(fileName, sourceURL, "--", 0L, "--", customerID, expiryDate, "SWDeploy", status);
                }
                fileId = dcFileAccess.addOrUpdateDMFiles(fileDetailsRow, null);
            } else {
                fileId = dcFileAccess.addDCFile(fileName, filePath, customerID, "SWDeploy");
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while adding entry to DCFiles", e);
        }
        return fileId;
    }
    
    public static boolean isTemplatePkgCreated(Long patchID) throws Exception {

        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("SWPackageToPatchRel"));
        selectQuery.addSelectColumn(new Column("SWPackageToPatchRel", "PACKAGE_ID"));

        Criteria patchIDCri = new Criteria(Column.getColumn("SWPackageToPatchRel", "PATCHID"), patchID, 0);
        selectQuery.setCriteria(patchIDCri);

        DataObject pkgDO = SyMUtil.getPersistence().get(selectQuery);

        return !pkgDO.isEmpty();
    }

    /**
     * get Old packages config details for latest template
     *
     * @param automatedPackage
     * @param patchid
     * @throws Exception
     */
    private static void setOldPackagePrePostDetails(com.adventnet.sym.server.swpackage.Package automatedPackage, Long patchid) throws Exception {
        // Copies the pre/post install and uninstall actions of the most recent older package into
        // the new one and marks it cloned; without an older package nothing changes.
        Long oldPackageId = getRecentOldPkgForLatestTemplate(patchid);
        if (oldPackageId != null) {
            Criteria swPackageCri = new Criteria(Column.getColumn("SWPackage", "PACKAGE_ID"), oldPackageId, 0);
            DataObject swPackageDO = new SWPackageHandler().createSWData(swPackageCri);
            SWPrePostPackageHandler prePosthandler = SWPrePostPackageHandler.getInstance();
            ArrayList preInsConfigList;
            // Rows are sorted by ORDER_OF_DEPLOYMENT first so each list keeps the old deployment
            // order.
            swPackageDO.sortRows("SWPkgPrePostConfigRel", new SortColumn[]{new SortColumn(Column.getColumn("SWPkgPrePostConfigRel", "ORDER_OF_DEPLOYMENT"), true)});
            // The same filter-or-config choice is made for all four phases, numbered 1 to 4 in the
            // order of the setters below.
            if (swPackageDO.containsTable("SWPkgToFilterExpRel")) {
                preInsConfigList = prePosthandler.constructFilterArrayFromDO(1, swPackageDO);
            } else {
                preInsConfigList = prePosthandler.constructConfigArrayFromDO(1, swPackageDO);
            }
            ArrayList postInsConfigList;
            if (swPackageDO.containsTable("SWPkgToFilterExpRel")) {
                postInsConfigList = prePosthandler.constructFilterArrayFromDO(2, swPackageDO);
            } else {
                postInsConfigList = prePosthandler.constructConfigArrayFromDO(2, swPackageDO);
            }
            ArrayList preUninstallConfigList;
            if (swPackageDO.containsTable("SWPkgToFilterExpRel")) {
                preUninstallConfigList = prePosthandler.constructFilterArrayFromDO(3, swPackageDO);
            } else {
                preUninstallConfigList = prePosthandler.constructConfigArrayFromDO(3, swPackageDO);
            }
            ArrayList postUninstallConfigList;
            if (swPackageDO.containsTable("SWPkgToFilterExpRel")) {
                postUninstallConfigList = prePosthandler.constructFilterArrayFromDO(4, swPackageDO);
            } else {
                postUninstallConfigList = prePosthandler.constructConfigArrayFromDO(4, swPackageDO);
            }

            automatedPackage.setPreInstallConfigs(preInsConfigList);
            automatedPackage.setPostInstallConfigs(postInsConfigList);
            automatedPackage.setPreUnInstallConfigs(preUninstallConfigList);
            automatedPackage.setPostUnInstallConfigs(postUninstallConfigList);
            automatedPackage.isCloned = Boolean.TRUE;
        }
    }

    private static void setOldPackageDescription(com.adventnet.sym.server.swpackage.Package automatedPackage, Long patchid) throws Exception {
        // Copies the older package's description only when it is not null, so the template
        // description stays otherwise.
        Long oldPackageId = getRecentOldPkgForLatestTemplate(patchid);
        if (oldPackageId != null) {
            Row swPkgRow = SWPackageUtil.getInstance().getPackageRow(oldPackageId);
            String packageDescription = (String) swPkgRow.get("PACKAGE_DESC");
            if (packageDescription != null) {
                automatedPackage.setDescription(packageDescription);
            }
        }
    }

    /**
     * return the recent old package For Latest Template
     *
     * @param patchid
     * @return
     * @throws Exception
     */
    private static Long getRecentOldPkgForLatestTemplate(Long patchid) throws Exception {
        // Finds rows whose SUPERSEDEDPATCHID is the given patch, keeps only those whose PATCHID
        // has a package through the join, and takes the highest PATCHID; with 40 and 55 it picks
        // 55. Returns null when none exist.
        Criteria patchCriteria = new Criteria(Column.getColumn("SupersededByLatestPatch", "SUPERSEDEDPATCHID"), patchid, 0);
        SelectQuery query = new SelectQueryImpl(Table.getTable("SupersededByLatestPatch"));
        query.addSelectColumn(Column.getColumn("SupersededByLatestPatch", "PATCHID"));
        query.addSelectColumn(Column.getColumn("SupersededByLatestPatch", "SUPERSEDEDPATCHID"));
        query.addSortColumn(new SortColumn(Column.getColumn("SupersededByLatestPatch", "PATCHID"), false));
        query.addJoin(new Join("SupersededByLatestPatch", "SWPackageToPatchRel", new String[]{"PATCHID"}, new String[]{"PATCHID"}, 2));
        query.setCriteria(patchCriteria);
        DataObject patchDO = SyMUtil.getPersistence().get(query);
        if (!patchDO.isEmpty()) {
            Long oldPatchId = (Long) patchDO.getFirstValue("SupersededByLatestPatch", "PATCHID");
            Long oldPackageId = SWPackageUtil.getInstance().getPackageIDFromPatchID(oldPatchId);
            return oldPackageId;
        }
        return null;
    }

    /**
     * Update the User Defined Configuration that can have the Old Version of
     * the Package released alone
     */
    private static void checkAndAutoUpgradeInUDT(long latestPkgIDtoUpgrade, long latestPatchID) throws Exception {
        // Replaces each superseded package with the new one in every user-defined template that
        // lists it, acting as the system user; exceptions propagate to the caller.
        Long userID = DCCoreUserHandler.getUserID("DC-SYSTEM-USER");
        Long loginID = DCCoreUserHandler.getLoginIDForUserID(userID);
        DCUser dcUser = new DCUser();
        dcUser.setUserID(userID);
        dcUser.setLoginID(loginID);
        dcUser.setName("DC-SYSTEM-USER");
        SWPkgAutoUpdateHandler autoUpdatehandler = SWPkgAutoUpdateHandler.getInstance();
        ArrayList supersededByLatestPatchList = autoUpdatehandler.getSupersededPatchIds(latestPatchID);
        logger.log(Level.INFO, "-- Getting the Associated UDT of the Older version --");
        HashSet<Long> modifiedUDTs = new HashSet<>();
        for (int i = 0; i < supersededByLatestPatchList.size(); i++) {
            long patchId = (long) supersededByLatestPatchList.get(i);
            Long oldPackageId = SWPackageUtil.getInstance().getPackageIDFromPatchID(patchId);
            if (oldPackageId != null) {
                logger.log(Level.INFO, "Patch ID and the Corresponding Package ID : {0} and {1}", new Object[]{patchId, oldPackageId});
                ArrayList<HashMap<String, Long>> associatedTemplateList = getAssociatedTemplatesForPkg(oldPackageId);
                if (!associatedTemplateList.isEmpty()) {
                    for (HashMap<String, Long> configurationTemplateDetails : associatedTemplateList) {
                        Long customerId = configurationTemplateDetails.get("customerId");
                        Long collectionId = configurationTemplateDetails.get("collectionId");
                        Long templateId = configurationTemplateDetails.get("templateId");
                        // Template details are loaded as a non-clone without targets, and two keys
                        // are removed before the map is saved back.
                        String version = ConfigCollectionUtil.getInstance().getVersion("application/templateDetails.v1+json");
                        Hashtable configFieldsMap = new Hashtable();
                        configFieldsMap.put("mimeVersion", version);
                        configFieldsMap.put("cloneOption", "WithoutTargets");
                        configFieldsMap.put("isClone", false);
                        configFieldsMap = new ConfigService().getTemplateDetails(templateId, configFieldsMap, dcUser);
                        configFieldsMap.remove("is_repwindow_enabled");
                        configFieldsMap.remove("mimeVersion");
                        ArrayList confgDetils = (ArrayList) configFieldsMap.get("configDetails");
                        // Only the first configuration's details list is searched, and only its
                        // first entry matching the old package changes.
                        HashMap confgDetil = (HashMap) confgDetils.get(0);
                        ArrayList pkgDetils = (ArrayList) confgDetil.get("details");
                            if (pkgDetils != null) {
                                for (int index = 0; index < pkgDetils.size(); index++) {
                                    LinkedHashMap pkgDetil = (LinkedHashMap) pkgDetils.get(index);
                                    Long associatedPackageId = Long.parseLong(pkgDetil.get("packageId").toString());
                                    if (associatedPackageId.equals(oldPackageId)) {
                                        // A template already updated in this run drops the old
                                        // entry instead, so the new package is not listed twice;
                                        // e.g. a template with old A and old B gets the new id for
                                        // A, then B's entry removed.
                                        if(modifiedUDTs.contains(templateId)){
                                            pkgDetils.remove(index);
                                            index--;
                                            break;
                                        }
                                        pkgDetil.remove("packageName");
                                        pkgDetil.put("packageId", latestPkgIDtoUpgrade);
                                        break;
                                    }
                                }
                            }
                        // The map is saved back as a template with the persist-config version,
                        // whether or not an entry was changed.
                        version = ConfigCollectionUtil.getInstance().getVersion("application/persistConfig.v1+json");
                        configFieldsMap.put("mimeVersion", version);
                        configFieldsMap.put("deployAction", "SaveTemplate");
                        configFieldsMap.put("configCategory", 1);
                        configFieldsMap.put("printConfigOneLiner", Boolean.TRUE);
                        configFieldsMap.put("loginID", loginID);
                        new ConfigDeployService().persistModifiedSingleConfigAsTemplate(collectionId, customerId, configFieldsMap, dcUser);
                        modifiedUDTs.add(templateId);
                    }
                } else {
                    logger.log(Level.INFO, "The Package ID {0} is not associated with any UDT", new Object[]{oldPackageId});
                }
            }
        }

    }
    
    private static ArrayList<HashMap<String, Long>> getAssociatedTemplatesForPkg(Long packageId) throws Exception {
        // Runs the query from isConfigUserTemplateDefined with the customer filter turned off, so
        // templates of every customer are found; each row becomes a map of customerId,
        // collectionId and templateId.
        SWPackageHandler swPackageHandler = new SWPackageHandler();
        SelectQuery selectQuery = swPackageHandler.isConfigUserTemplateDefined(packageId, true);

        RelationalAPI relapi = RelationalAPI.getInstance();
        Connection conn = null;
        DataSet dataSet = null;
        ArrayList<HashMap<String, Long>> associatedTemplateList = new ArrayList<>();
        try {
            conn = relapi.getConnection();
            CustomerInfoThreadLocal.setSkipCustomerFilter("true");
            dataSet = relapi.executeQuery(selectQuery, conn);
            while (dataSet.next()) {
                Long templateId = (Long) dataSet.getValue("TEMPLATE_ID");
                Long customerId = (Long) dataSet.getValue("CUSTOMER_ID");
                Long collectionId = (Long) dataSet.getValue("COLLECTION_ID");
                logger.log(Level.INFO, "The packageId {0} is associated with templateID - {1}, collectionID - {2} in customerID {3}", new Object[]{packageId, templateId, collectionId, customerId});
                HashMap<String, Long> configurationTemplateDetails = new HashMap<>();
                configurationTemplateDetails.put("customerId", customerId);
                configurationTemplateDetails.put("collectionId", collectionId);
                configurationTemplateDetails.put("templateId", templateId);
                associatedTemplateList.add(configurationTemplateDetails);
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception occurred while fetching list of UDT associated with packageId", ex);
        } finally {
            // The filter is reset and the result set and connection closed in finally; errors
            // while closing are ignored.
            CustomerInfoThreadLocal.setSkipCustomerFilter("false");
            try {
                if (dataSet != null) {
                    dataSet.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception e) {
            }
        }
        return associatedTemplateList;
    }

}
