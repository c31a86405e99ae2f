/*
 * Creates a customer-specific software package from a predefined template patch. executeTask sets
 * a shared static in-progress flag and runs createCustomerPackage. That method checks for
 * cancellation, then calls downloadPackages to fetch the installer and dependency files into one
 * upload directory named "sw" plus the current millisecond time. It builds the package with
 * getAutomatedPackage, which takes a name unique per customer from getValidPackageName, then adds
 * the package to the repository and may autopublish it. Creation status is written through
 * SWTemplateCreationUtil at each stage, and each patch gets one security log entry.
 */
package com.me.dc.softwaredeployment.api.v1.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.fileaccess.ApiFactory;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.adventnet.sym.server.swpackage.SWPackageHandler;
import com.adventnet.sym.server.swpackage.SoftwareArguments;
import com.adventnet.sym.server.swpackage.util.SWPackageUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.downloadmgr.DownloadStatus;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.fileaccess.UploadedFile;
import com.me.devicemanagement.framework.server.logger.seconelinelogger.SecurityOneLineLogger;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.ems.framework.common.api.utils.FileAccess;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.simple.JSONObject;

/**
 * Runs as a scheduler task through executeTask; the static methods can also be called directly.
 */
public class SWCustomerPackageCreationUtil implements SchedulerExecutionInterface {

	private static Logger logger = Logger.getLogger("SWDeploymentLogger");
    /**
     * Platform codes, compared with swUtil.getPlatformType and with the platform of the built
     * package; only WINDOWS and MAC are processed.
     */
    public static final int WINDOWS = 1;
    public static final int MAC = 2;
    public static final int LINUX = 3;
    /**
     * Status codes passed in pairs to updateCreationStatus. The pairs move from both IN_PROGRESS,
     * to SUCCESS then IN_PROGRESS after download, to both SUCCESS; any failure sets both to
     * FAILED.
     */
    public static final int SUCCESS = 0;
    public static final int IN_PROGRESS = 1;
    public static final int FAILED = 2;
    /**
     * Install types. They choose which location table downloadPackages reads: PMPatchLocation for
     * INSTALLER, DeploymentFileDetails for DEPFILE.
     */
    public static final int INSTALLER = 0;
    public static final int DEPFILE = 1;
    
    public static final int FROM_MANUAL_PKG_PAGE = 1;
	public static final int FROM_TEMPLATE_PAGE = 2;
    /**
     * One flag shared by every instance and caller, so it reports whether any run is active, not a
     * particular one.
     */
    private static boolean inProgress = false;

    public static boolean isInProgress() {
        return inProgress;
    }

    /**
     * Writes the same flag that executeTask sets and clears, so a caller can mark a run as active
     * outside executeTask.
     */
    public static void setInProgress(boolean value) {
        inProgress = value;
    }

    @Override
    public void executeTask(Properties props) {
    	// The flag is set before the work and cleared in finally, so it drops back to false even
    	// when creation throws.
    	inProgress = true;
    	try {
            SWCustomerPackageCreationUtil.createCustomerPackage(props);
    	} catch (Exception ex) {
            // Exceptions are logged and not rethrown, so the scheduler sees a normal finish. The
            // map returned by createCustomerPackage is discarded here.
            logger.log(Level.WARNING, "Caught exception while executing Customer PackageCreation task.", ex);
        } finally {
        	inProgress = false;
        }
    }

    /**
     * Reads patchId, userId and customerId as Long and userName as String from the properties; any
     * other type fails the cast and goes to the outer catch. The returned map holds "packageId"
     * only when the package was added. It stays empty when patchId is null, when creation is
     * cancelled, when the platform is unsupported, or when download or creation fails.
     */
    public static HashMap createCustomerPackage(Properties pkgProps) throws  Exception
    {
        HashMap returnMap = new HashMap();
        try{
    	DataObject preDefinedPackage = null;
        SWPackageHandler pkgHandler = new SWPackageHandler();
        Long patchId = (Long) pkgProps.get("patchId");
        Long userId = (Long) pkgProps.get("userId");
        String userName = (String) pkgProps.get("userName");
        Long customerId = (Long) pkgProps.get("customerId");
        SWPackageUtil swUtil = SWPackageUtil.getInstance();
        if( patchId != null )
        {
        	// A one-element array fits the array-taking template helpers. As a result the loop
        	// below runs exactly once.
        	String[] patchIdArr = new String[1];

        	patchIdArr[0]= String.valueOf(patchId);
        	SWTemplateCreationUtil.deleteAppLocationRow(patchIdArr);
        	for(String patchIdStr : patchIdArr)
        	{
        		// Starts at -1 so the catch block still has a value to log and to mark FAILED if
        		// parsing the id throws.
        		Long patchid = -1L;
            	// Cancellation is checked before the try, so a cancelled run writes no status and
            	// no security log entry. The user parameter is reset to "false" so the next run is
            	// not cancelled too.
            	if(swUtil.getPkgCreationCancelStatus(userId))
            	{
            		logger.log(Level.INFO, "Package creation has been cancelled.. Returning..");
                    SyMUtil.updateUserParameter(userId,"CANCEL_TEMPLATE_PKG_CREATION", "false");
            		return returnMap;
            	}
            	JSONObject oneLineLogData = new JSONObject();
            	String loggerAction = "Package_Add";
            	try
            	{
                    patchid = Long.parseLong(patchIdStr);
                    oneLineLogData.put("PATCH_ID", patchid.toString());
                    int platformId = swUtil.getPlatformType(patchid);

                    // Any other platform, for example LINUX, only logs a warning. No creation
                    // status is written, and the security log entry has no REMARKS.
                    if (platformId == WINDOWS || platformId == MAC) {
                        String customerName = CustomerInfoUtil.getInstance().getCustomerNameFromID(customerId);
                        logger.log(Level.INFO, "++++++++++++++++++++ Add Package (Templates) for {1} :: {0} ++++++++++++++++++++++", new Object[]{swUtil.getTemplatePkgName(patchid), customerName});
                        boolean isDemoMode = Boolean.parseBoolean(SyMUtil.getSyMParameter("isDemoMode"));
                        SWTemplateCreationUtil.updateCreationStatus(patchid, IN_PROGRESS, IN_PROGRESS, "In progress"); // Downloading.. In Progress
                        logger.log(Level.INFO, "Downloading packages.. ");
                        ArrayList<UploadedFile> instfileList = new ArrayList<UploadedFile>();
                        DataObject instLocationDO = SWTemplateCreationUtil.getAppLocationDO(new String[]{String.valueOf(patchid)}, INSTALLER);
                        boolean hasInstFile = !instLocationDO.isEmpty();
                        preDefinedPackage = SWTemplateCreationUtil.getPreDefinedPackageDO(patchid);
                        com.adventnet.sym.server.swpackage.Package automatedPackage = getAutomatedPackage(preDefinedPackage, customerId);
                        // One timestamp names a single upload directory. It is used for both file
                        // lists and for the HTTP root path below, so installers and dependency
                        // files end up together.
                        Long repoName = System.currentTimeMillis();
                        if (hasInstFile) {
                            instfileList = downloadPackages(patchid, customerId, INSTALLER, repoName);
                        }
                        ArrayList<UploadedFile> depFileList = new ArrayList<UploadedFile>();
                        DataObject depLocationDO = SWTemplateCreationUtil.getAppLocationDO(new String[]{String.valueOf(patchid)}, DEPFILE);
                        boolean hasDepFile = !depLocationDO.isEmpty();
                        if (hasDepFile) {
                            depFileList = downloadPackages(patchid, customerId, DEPFILE, repoName);
                        }
                        // Passes only when each list is non-empty exactly when its location rows
                        // exist. downloadPackages returns an empty list on any failure, so
                        // hasInstFile true with an empty instfileList makes true == false, and the
                        // package is marked FAILED. Demo mode skips this check.
                        if ((hasInstFile == !instfileList.isEmpty() && hasDepFile == !depFileList.isEmpty()) || isDemoMode) {
                            SWTemplateCreationUtil.updateCreationStatus(patchid, SUCCESS, IN_PROGRESS, "Download Success");
                            String packagePath = "";
                            String rootPath = "";
                            String executableFileName = "";
                            int packageType = 0;
                            String storeDir = SyMUtil.getSyMParameter("storedir");
                            String installPath;
                            // Uses the executable file name when a PatchExecutableFile row has a
                            // non-empty one, and otherwise falls back to the patch name.
                            if (preDefinedPackage.size("PatchExecutableFile") > 0 && !preDefinedPackage.getRow("PatchExecutableFile").get("EXECUTABLEFILENAME").toString().equalsIgnoreCase("")) {
                                installPath = preDefinedPackage.getRow("PatchExecutableFile").get("EXECUTABLEFILENAME").toString();
                            } else {
                                installPath = preDefinedPackage.getRow("Patch").get("PATCHNAME").toString();
                            }
                            rootPath = getHTTPRootPath("sw" + repoName, customerId);
                            packageType = automatedPackage.getType();
                            // The type comes from getAutomatedPackage. Types 2 and 3 point at the
                            // upload directory. Types 4 and 8 point at a file in the store
                            // directory named after the patch; for example, patch 101 with install
                            // path "setup.pkg" gives storedir/101-setup.pkg, and the root becomes
                            // the store directory. Every other type uses only the executable name.
                            if (packageType == 2 || packageType == 3) {
                                packagePath = rootPath;
                            } else if (packageType == 4 || packageType == 8) {
                                packagePath = storeDir + File.separator + patchid.toString() + "-" + installPath;
                                rootPath = storeDir;
                            } else {
                                executableFileName = SWTemplateCreationUtil.getExecutableFileName(installPath);
                                packagePath = executableFileName;
                            }
                            automatedPackage.getArguments().setIsHTTPUpload(true);
                            if (automatedPackage.getPlatform() == MAC) {
                                // Mac packages collect every PatchUninstallDetails PATH into the
                                // uninstall file list. The list is set only when at least one row
                                // exists.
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
                            automatedPackage.getArguments().setPath(packagePath);
                            automatedPackage.getArguments().setRootPath(rootPath);
                            // Replaces the software id that getAutomatedPackage took from
                            // PatchToSoftwareRel, so the package is added with -1.
                            automatedPackage.setSoftwareId(-1L);
                            automatedPackage.getArguments().setUploadList(instfileList);
                            automatedPackage.getArguments().setUploadDebList(depFileList);
                            automatedPackage.setIsAllCustomerPkg(Boolean.FALSE);
                            logger.log(Level.FINE, "Automated package :: Install Type :: "
                                    + automatedPackage.toString());
                            logger.log(Level.INFO, "Adding package to repository..");
                            // The returned DataObject carries the new SWPackage row. Its
                            // PACKAGE_ID, name and OS_PLATFORM are read below.
                            DataObject packageDO = pkgHandler.addPackageToRepository(automatedPackage, userId
                                    .longValue(), customerId, false, patchid.longValue(), null); //packageDo have the packageId
                            Row swPackageRow = packageDO.getRow("SWPackage");
                            Long swPackageID = (Long) swPackageRow.get("PACKAGE_ID");
                            SWTemplateCreationUtil.updateCreationStatus(patchid, SUCCESS, SUCCESS, "Success");
                            String packageName = swPackageRow.get("PACKAGE_NAME").toString();
                            String platform = swPackageRow.get("OS_PLATFORM").toString();
                            // OS_PLATFORM is read twice: once as a string parsed for
                            // getPlatformInStr, and once as an Integer for the platform
                            // comparison.
                            Integer osPlatform = (Integer) swPackageRow.get("OS_PLATFORM");
                            returnMap.put("packageId", swPackageID);
                            oneLineLogData.put("PACKAGE_ID", String.valueOf(swPackageID));
                            oneLineLogData.put("PACKAGE_NAME", packageName);
                            oneLineLogData.put("PLATFORM", swUtil.getPlatformInStr(Integer.parseInt(platform)));
                            oneLineLogData.put("IS_TEMPLATE_PKG", "true");
                            oneLineLogData.put("IS_CUSTOMER_SPECIFIC_TEMPLATE", "true");
                            oneLineLogData.put("CUSTOMER_ID", customerId.toString());
                            ArrayList<String> packageFiles = new ArrayList<>();
                            // The empty list made on the line above is replaced. The file details
                            // for installers and dependency files are then combined into one list
                            // for the log.
                            packageFiles = SWPackageUtil.getInstance().getUploadedFileDetail(instfileList, customerId);
                            packageFiles.addAll(SWPackageUtil.getInstance().getUploadedFileDetail(depFileList, customerId));
                            oneLineLogData.put("PACKAGE_FILES", packageFiles.toString());
                            if (osPlatform == WINDOWS || osPlatform == MAC) // Only for Windows and Mac
                            {
                                Row swPkgLicRow = packageDO.getRow("SWPkgLicenseDetails");
                                Integer packLic = (Integer) swPkgLicRow.get("PACKAGE_LICENSE_TYPE");
                                // Autopublish receives the customer, user id and user name in a
                                // Properties object, along with the license type from
                                // SWPkgLicenseDetails.
                                Properties prop = new Properties();
                                prop.put("CUSTOMER_ID", customerId);
                                prop.put("userId", userId);
                                prop.put("userName", userName);
                                SWTemplateCreationUtil.checkSettingsAndAutopublish(swPackageID, packLic, prop);
                            }

                            SoftwareSettingsUtil.updateDeployAnimationReqParam(userId);

                            // Event arguments: the platform name, then "@@@", then the package
                            // name joined directly to "for " and the customer name.
                            String remarksArgs = swUtil.getPlatformInStr(Integer.parseInt(platform)) + "@@@" + packageName + "for " + CustomerInfoUtil.getInstance().getCustomerNameFromID(customerId);
                            DCEventLogUtil.getInstance().addEvent(602, userName, null, "dc.sd.swpackage.new_package_added_from_templates", remarksArgs, true, customerId);
                            logger.log(Level.INFO, "+++++++++++++++++++++++++++++ Package added for " + customerName + " ++++++++++++++++++++++++++++++++++++++");
                            oneLineLogData.put("REMARKS","SUCCESS");
                        } else {
                            logger.log(Level.WARNING, " !!!!!--  PACKAGE CREATION FAILED --!!!!!");
                            SWTemplateCreationUtil.updateCreationStatus(patchid, FAILED, FAILED, "Failed");
                            oneLineLogData.put("REMARKS","Failed");
                        }
                    } else {
                        logger.log(Level.WARNING, " !!!!!--  PACKAGE CREATION AVAILABLE FOR ONLY WINDOWS AND MAC --!!!!!");
                    }
            	}
            	catch(Exception ex)
            	{
            		logger.log(Level.WARNING, "Exception while creating template package of patch id : " + patchid, ex);
                    SWTemplateCreationUtil.updateCreationStatus(patchid, FAILED, FAILED, "Failed");
                    oneLineLogData.put("REMARKS","Failed due to : "+ex.getMessage());
            	}
            	finally
                {
                    // Runs for every patch that passed the cancellation check, whether it
                    // succeeded, failed or was unsupported.
                    SecurityOneLineLogger.log("Software_Deploy", loggerAction, oneLineLogData, Level.INFO);
                }
    		}
        }
        }
        catch(Exception ex){
        	// Logs and rethrows errors raised outside the per-patch block, such as from
        	// deleteAppLocationRow. When called from executeTask, the exception is then logged a
        	// second time.
        	logger.log(Level.WARNING,"Exception in get getInProgressStatus :", ex);
        	throw ex;
        }
        return returnMap;
    }

    /**
     * Downloads every location row of the given type for one patch into the customer's upload
     * directory, and registers each file so it can be uploaded. It stops at the first failure. It
     * returns the list of registered files, or an empty list on any failure, on an exception, or
     * when there are no location rows.
     */
    private static ArrayList<UploadedFile> downloadPackages(long patchId, Long customerID, int installType, Long repoName) {
        String downloadURL = null;
        String destFile = null;
        String executable = null;
        String checkSum = null;
        String checkSumType = "";
        String size = "";
        int isValReqd = 0;
        ArrayList<UploadedFile> uploadedList = new ArrayList<UploadedFile>();
        SWPackageUtil swUtil = SWPackageUtil.getInstance();
        try {
            DataObject locationDO = SWTemplateCreationUtil.getAppLocationDO(new String[]{String.valueOf(patchId)}, installType);
            if (!locationDO.isEmpty()) {
                DownloadStatus status = null;
                // destLocation is the absolute directory on disk. rootPathURL is the same
                // directory under the context path, with forward slashes so it can serve as a URL
                // base.
                String destLocation = swUtil.getSWRepositoryBaseDir() + File.separator + swUtil.getSWUploadDirRelative(customerID.longValue(), "sw" + repoName);
                String rootPathURL = getHTTPRootPath("sw" + repoName, customerID).replace(File.separatorChar, '/');
                boolean downloadSuccess;
                Iterator locationsIter = null;
                // Any installType other than INSTALLER or DEPFILE leaves the iterator null. The
                // first next() call then throws, and the catch turns that into an empty list.
                if (installType == INSTALLER) {
                    locationsIter = locationDO.getRows("PMPatchLocation");
                } else if (installType == DEPFILE) {
                    locationsIter = locationDO.getRows("DeploymentFileDetails");
                }
                // A do-while runs the body at least once, which relies on the non-empty check
                // above. The loop goes on only while the previous file succeeded.
                do {
                    Row appLocationRow = (Row) locationsIter.next();
                    Long appLocationID;
                    if (installType == INSTALLER) {
                        appLocationID = (Long) appLocationRow.get("PMLOCATIONID");
                        downloadURL = appLocationRow.get("PATH").toString();
                        executable = appLocationRow.get("PATCHNAME").toString();
                        // The checksum fields are declared outside the loop. When no extension
                        // table is present they keep their earlier values: at first a null
                        // checksum and isValReqd 0, which means no validation.
                        if (locationDO.containsTable("PMPatchLocationExtn")) {
                            Criteria cri = new Criteria(Column.getColumn("PMPatchLocationExtn", "PMLOCATIONID"), appLocationID, 0);
                            Iterator locationsExtnIter = locationDO.getRows("PMPatchLocationExtn", cri);
                            Row appLocationExtnRow = (Row) locationsExtnIter.next();
                            checkSum = appLocationExtnRow.get("CHECKSUM").toString();
                            checkSumType = appLocationExtnRow.get("CHECKSUM_TYPE").toString();
                            isValReqd = (Integer) appLocationExtnRow.get("ISVALREQUIRED");
                            size = appLocationExtnRow.get("SIZE").toString();
                        }
                    } else {
                        // Dependency files always carry checksum and size, so validation is always
                        // required for them.
                        appLocationID = (Long) appLocationRow.get("FILE_ID");
                        downloadURL = appLocationRow.get("DOWNLOAD_URL").toString();
                        executable = appLocationRow.get("FILE_NAME").toString();
                        checkSum = appLocationRow.get("CHECKSUM").toString();
                        checkSumType = appLocationRow.get("CHECKSUM_TYPE").toString();
                        long fileSize = (Long) appLocationRow.get("FILE_SIZE");
                        size = Long.toString(fileSize);
                        isValReqd = 1;
                    }
                    destFile = destLocation + File.separator + executable;
                    String relativeLoc = File.separator + SWPackageUtil.getInstance().getSWUploadDirRelative(customerID.longValue(), "sw" + repoName) + File.separator + executable;
                    // A file already recorded at the same relative location with a matching
                    // checksum is not fetched again and counts as a success.
                    if (!SWTemplateCreationUtil.alreadyDownloaded(appLocationID, checkSum, relativeLoc, installType, checkSumType)) {
                        logger.log(Level.INFO, "\tDownload URL \t\t : {0}", downloadURL);
                        logger.log(Level.INFO, "\tValidate checksum?\t : {0}", isValReqd);
                        if (isValReqd == 1) {
                            logger.log(Level.INFO, "\tCheck sum\t\t : {0}", checkSum);
                            logger.log(Level.INFO, "\tSize (in bytes)\t\t : {0}", size);
                        }
                        logger.log(Level.INFO, "\tDestination\t\t : {0}", destLocation.replace("\\", "\\\\"));

                        // The in-progress status is recorded before fetching, so the row shows
                        // progress during the download. It is overwritten with the result
                        // afterwards.
                        status = new DownloadStatus(20000, "Download in progress");
                        SWTemplateCreationUtil.updateDownloadStatus(appLocationID, relativeLoc, status, installType);

                        if (!ApiFactory.getFileAccessAPI().isFileExists(destLocation)) {
                            ApiFactory.getFileAccessAPI().createDirectory(destLocation);
                        }

                        // Files are fetched unless this is a SAS setup with DS direct download
                        // enabled. In that case no file is fetched, and the status is recorded as
                        // 0, the success value that the download branch tests.
                        if (!CustomerInfoUtil.isSAS || (!PatchUtil.getInstance().isDSDirectDownloadEnabled())) {
                            if (isValReqd == 1) {
                                // The expected checksum is passed only when validation is
                                // required; otherwise null is passed so it is not checked.
                                status = SWTemplateCreationUtil.downloadInstaller(downloadURL, destFile, checkSum, checkSumType);
                            } else {
                                status = SWTemplateCreationUtil.downloadInstaller(downloadURL, destFile, null, checkSumType);
                            }
                            downloadSuccess = status.getStatus() == 0;
                            SWTemplateCreationUtil.updateDownloadStatus(appLocationID, relativeLoc, status, installType);
                            logger.log(Level.INFO, "\tDownload Status\t\t : {0}", downloadSuccess ? "Success" : "Failed");
                            if (!downloadSuccess) {
                                logger.log(Level.INFO, "\tReason\t\t\t : {0}", status.getErrorMessage());
                                ApiFactory.getFileAccessAPI().deleteFile(destFile);
                                ArrayList files = ApiFactory.getFileAccessAPI().getAllFilesList(destLocation, null, null);
                                if (files.isEmpty()) // delete the empty upload dir on download failure.
                                {
                                    ApiFactory.getFileAccessAPI().deleteDirectory(destLocation);
                                }
                            }
                        } else {
                            status.setStatus(0);
                            downloadSuccess = true;
                            SWTemplateCreationUtil.updateDownloadStatus(appLocationID, relativeLoc, status, installType);
                        }
                    } else {
                        logger.log(Level.INFO, " {0} is already downloaded.", new Object[]{executable});
                        downloadSuccess = true;
                    }
                    // Registers the file by its URL. For example, context "/ctx", upload directory
                    // "u/sw5" and file "a.msi" give sourceURL "/ctx/u/sw5/a.msi", with platform
                    // separators, and packFile is the repository base plus "/u/sw5/a.msi".
                    if (downloadSuccess) {
                        FileAccess dcFileAccess = new FileAccess();
                        String sourceURL = rootPathURL + '/' + executable;
                        sourceURL = sourceURL.replace('/', File.separatorChar);
                        SWPackageUtil util = SWPackageUtil.getInstance();
                        String packFile = util.getSWRepositoryBaseDir() + sourceURL.replaceFirst(util.getContextPath(), "");
                        String fileName = ApiFactory.getFileAccessAPI().getFileName(packFile);
                        Long fileId = SWTemplateCreationUtil.getFileId(fileName, packFile, sourceURL, customerID);
                        dcFileAccess.updateFilePath(fileId, sourceURL);
                        // The UploadedFile holds the new file id and the checksum, which may be
                        // null for installers without extension rows.
                        UploadedFile uploadedFile = new UploadedFile(fileId, checkSum);
                        uploadedList.add(uploadedFile);
                    }
                    logger.log(Level.INFO, "\t-----------------------------------------------------------------");
                } while (locationsIter.hasNext() && downloadSuccess);
                // Files fetched before a failure stay on disk. Only the list is emptied, so the
                // caller's check in createCustomerPackage sees the failure.
                if (!downloadSuccess) {
                    uploadedList.clear();
                }
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception in downloading packages for patchId :: " + patchId, e);
            uploadedList.clear();
        }
        return uploadedList;
    }
    
    /**
     * Returns pkgName unchanged when this customer has no package with exactly that name.
     * Otherwise it returns the name with a numeric suffix one higher than the highest existing
     * suffix. Errors are logged, and the unchanged name is returned.
     */
    public static String getValidPackageName(String pkgName, Long customerID) {
		String packageName = pkgName;
		try {
			logger.log(Level.INFO, "In customerPkg api(cx id: "+customerID+"), Getting valid package name for :: "+pkgName);
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("SWPackage"));
			selectQuery.addSelectColumn(new Column(null, "*"));
			Criteria nameCriteria = new Criteria(Column.getColumn("SWPackage", "PACKAGE_NAME"), pkgName, 0);
			// A descending name sort. When no numbered name is found, the first row of this sort
			// serves as the fallback.
			SortColumn sortColumn = new SortColumn(Column.getColumn("SWPackage", "PACKAGE_NAME"), false);
			selectQuery.setCriteria(nameCriteria);
			selectQuery.addSortColumn(sortColumn);
			Join customerJoin = new Join("SWPackage", "SWPkgToCustomerRel", new String[] { "PACKAGE_ID" }, new String[] { "PACKAGE_ID" }, 2);
			selectQuery.addJoin(customerJoin);
			Criteria customerCriteria = new Criteria(Column.getColumn("SWPkgToCustomerRel", "CUSTOMER_ID"), customerID, 0);
			selectQuery.setCriteria(nameCriteria.and(customerCriteria));
			DataObject swPackagesDO = SyMUtil.getPersistence().get(selectQuery);
			if (!swPackagesDO.isEmpty()) {
				SelectQuery nameQuery = new SelectQueryImpl(Table.getTable("SWPackage"));
				nameQuery.addSelectColumn(new Column(null, "*"));
				// The second query has no customer join. It matches the exact name or the pattern
				// pkgName + "(*", so existing suffixes on packages of all customers count.
				Criteria patternCriteria = new Criteria(Column.getColumn("SWPackage", "PACKAGE_NAME"), pkgName + "(*", 2);
				nameQuery.setCriteria(nameCriteria.or(patternCriteria));
				nameQuery.addSortColumn(sortColumn);
				DataObject swPackageNamesDO = SyMUtil.getPersistence().get(nameQuery);
				// The name with the highest numeric suffix is taken as the highest existing
				// name. Without such a suffix, the first row of the descending sort is used.
				Row firstRow = swPackageNamesDO.getFirstRow("SWPackage");
				String lastName = (String) firstRow.get("PACKAGE_NAME");
				lastName = SWTemplateCreationUtil.highestNumberedName(swPackageNamesDO, pkgName, lastName);
				// For example, "Foo(3)" becomes "Foo(4)". A suffix that is not a number, such as
				// "Foo(x)", becomes "Foo(x)(1)". A name with no closing parenthesis falls to the
				// else branch, which appends "(1)" to the requested name, not to lastName.
				if (lastName.endsWith(")")) {
					try {
						packageName = lastName.substring(0, lastName.lastIndexOf("(")) + "(" + (1 + Integer.parseInt(lastName.substring(lastName.lastIndexOf('(') + 1, lastName.lastIndexOf(')')))) + ")";
					} catch (NumberFormatException | StringIndexOutOfBoundsException e) {
						packageName = lastName + "(1)";
					}
				} else {
					packageName = packageName + "(1)";
				}
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "In customerPkg api, Exception in getting valid package name for :: " + pkgName, e);
		}
		return packageName;
	}
    
    /**
     * Joins the context path and the customer's upload directory for the given name. The result is
     * used both as a package root path and, with its slashes normalized, as a download URL base.
     */
    private static String getHTTPRootPath(String packageName, Long customerID) {
    	SWPackageUtil util = SWPackageUtil.getInstance();
        return util.getContextPath() + File.separator + util.getSWUploadDirRelative(customerID.longValue(), packageName);
    }

    /**
     * Copies the template rows into a new Package. The rows PackageExtn, PatchDetails, PMPatchType
     * and Vendor must be present; if one is missing, the call fails with an exception that reaches
     * the caller.
     */
    public static com.adventnet.sym.server.swpackage.Package getAutomatedPackage(DataObject preDefinedPackage, Long customerID) throws Exception {
        com.adventnet.sym.server.swpackage.Package swPackage = new com.adventnet.sym.server.swpackage.Package();
        Row preDefRow = preDefinedPackage.getRow("PackageExtn");
        // Queries the database, so the package name may get a "(n)" suffix when this customer
        // already has a package with that name.
        String packageName = getValidPackageName(preDefRow.get("PACKAGE_NAME").toString(), customerID);
        int packageType = (Integer) preDefRow.get("EXTENSION");
        int architecture = (Integer) preDefRow.get("ARCHITECTURE");
        long patchId = (Long) preDefRow.get("PATCHID");
        logger.log(Level.INFO, "In customerPkg api, Getting getAutomatedPackage for PatchId :: " + patchId);
        // Maps EXTENSION to the package type: 0 becomes 2, 2 becomes 3, and 3 becomes 4 when
        // FLAVORID is 4 and 8 otherwise. For example, EXTENSION 3 with FLAVORID 5 gives 8. Other
        // values are kept as they are.
        if (packageType == 0) {
            packageType = 2;
        } else if (packageType == 2) {
            packageType = 3;
        } else if (packageType == 3) {
            Row flavorRow = preDefinedPackage.getRow("Flavor");
            int flavorId = (Integer) flavorRow.get("FLAVORID");
            if (flavorId == 4) {
                packageType = 4;
            } else {
                packageType = 8;
            }
        }
        Row descRow = preDefinedPackage.getRow("PatchDetails");
        String packageDesc = descRow.get("DESCRIPTION").toString();
        Row platformRow = preDefinedPackage.getRow("PMPatchType");
        int platform = (Integer) platformRow.get("PLATFORM_ID");
        int isForAllLang = 1;
        String packageVersion = preDefRow.get("VERSION").toString();
        int packageLicense = (Integer) preDefRow.get("SOFTWARE_TYPE");
        Long softwareID = -1L;
        String softwareName = "";
        // Without a PatchToSoftwareRel row, the software id stays -1 and the name stays empty.
        Row softwareRow = preDefinedPackage.getRow("PatchToSoftwareRel");
        if (softwareRow != null) {
            softwareID = (Long) softwareRow.get("SOFTWARE_ID");
            softwareName = (String) preDefinedPackage.getValue("Software", "SOFTWARE_NAME", new Criteria(Column.getColumn("Software", "SOFTWARE_ID"), softwareID, 0));
        }

        Row vendorRow = preDefinedPackage.getRow("Vendor");
        String packageManufacturer = vendorRow.get("NAME").toString();
        // The install parameters come from ISwitch rows and the uninstall command from
        // PatchUninstallDetails. Both are built by the same helper.
        String installCommand = SWTemplateCreationUtil.getCommandWithArguments(preDefinedPackage, "ISwitch");
        String uninstallCommand = SWTemplateCreationUtil.getCommandWithArguments(preDefinedPackage, "PatchUninstallDetails");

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
        // One timestamp is used for both created and modified time, so a new package shows them as
        // equal.
        long currentTime = SyMUtil.getCurrentTime();
        swPackage.setCreatedTime(currentTime);
        swPackage.setModifiedTime(currentTime);
        return swPackage;
    }
}
