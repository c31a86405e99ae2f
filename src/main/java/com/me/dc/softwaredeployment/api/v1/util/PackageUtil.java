/*
 * Builds, stores, modifies and reports software deployment packages for a REST layer. It turns
 * request maps into package objects, moves uploaded installer files into per-customer repository
 * folders, and persists rows through the persistence API. An add flows addManualPackage →
 * getAddPackageObject → getSoftwarePackageObj → addPackageToRepository. A modify flows
 * modifyPackage → getModifiedPackageObject, then appends checksum, file and version rows and
 * regenerates package XML. Pre/post install and uninstall configurations become a collection plus
 * config data rows through populatePrePostConfigData and its helpers. Other static helpers answer
 * deletion, permission, customer, archive and expiry queries, and a batch job rewrites MD5
 * checksums as SHA-256.
 */
package com.me.dc.softwaredeployment.api.v1.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.swpackage.util.SWPackageUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.fileaccess.UploadedFile;
import com.me.devicemanagement.framework.server.logger.seconelinelogger.SecurityOneLineLogger;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.simple.JSONObject;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.fileaccess.ApiFactory;
import com.adventnet.sym.server.swpackage.MSIProperties;
import com.adventnet.sym.server.swpackage.SWPackageHandler;
import com.adventnet.sym.server.swpackage.SoftwareArguments;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.ems.framework.common.api.utils.FileAccess;
import java.io.File;
import java.util.LinkedHashMap;
import javax.ws.rs.core.Response;
import com.adventnet.persistence.DataAccess;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import com.adventnet.sym.server.admin.CustomerInfoThreadLocal;
import com.adventnet.sym.server.config.TargetBasedConfigHandler;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.adventnet.sym.server.swpackage.SWPublishPkgHandler;
import com.me.devicemanagement.framework.server.util.ChecksumProvider;
import com.me.ems.framework.common.api.v1.service.FileService;
import java.nio.file.StandardCopyOption;
import java.util.Properties;
import com.adventnet.sym.server.util.ChecksumUtil;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.sym.server.config.ConfigRequestHandler;
import com.adventnet.sym.server.config.ConfigUtil;
import com.adventnet.sym.server.swpackage.SWPrePostPackageHandler;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.webclient.common.SYMClientUtil;
import java.util.Hashtable;
import com.adventnet.sym.webclient.configurations.SYMConfigUtil;
import com.me.dc.configuration.api.v1.model.SingleConfiguration;
import com.me.dc.configuration.api.v1.service.ConfigDeployService;
import com.me.dc.configuration.core.Configuration;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import org.json.JSONException;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.me.dc.server.factory.DCApiFactoryProvider;
import java.io.IOException;
import java.nio.file.Files;
import javax.ws.rs.container.ContainerRequestContext;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.me.ems.framework.common.api.utils.FileStreamingOutput;
import java.util.HashSet;

/**
 * Holds only static members; all state it touches lives in the database and the repository file
 * system, apart from the two loggers below.
 */
public class PackageUtil {
	/**
	 * Logger for package add, modify, file and checksum work; most methods here write to it.
	 */
	private static Logger logger = Logger.getLogger("SWDeploymentLogger");
    /**
     * Separate logger used by the configuration-building, validation and file-download helpers.
     */
    private static Logger configlog = Logger.getLogger("ConfigLogger");
    /**
     * Package type codes; 1, 2 and 3 match the type values set in getAddPackageObject, and 4, 8
     * and 32 match the Linux flavor ids tested in packageDetails.
     */
    public static final int MSI_PACKAGE = 1;
    public static final int EXE_PACKAGE = 2;
    public static final int MAC_PACKAGE = 3;
    public static final int LINUX_PACKAGE = 3;
    public static final int UBUNTU_PACKAGE = 4;
    public static final int DEBIAN_PACKAGE = 8;
    public static final int REDHAT_PACKAGE = 32;
    /**
     * Platform codes; getSoftwarePackageObj stores 1 for Windows and 2 for Mac packages, and
     * OS_PLATFORM is compared with these values elsewhere.
     */
    public static final int WINDOWS = 1;
    public static final int MAC = 2;
    public static final int LINUX = 3;
    /**
     * Same text that getSoftwarePackageObj stores as the source URL of HTTP-upload Windows
     * packages.
     */
    public static final String WEB_DIR_URL = "Http://";
    /**
     * Repository codes; 0 and 1 are the HTTP_URL_OPTION values that getSourceTypeStr turns into
     * networkShare and httpUpload.
     */
    public static final int NETWROK_SHARE_REPO = 0;
    public static final int HTTP_REPO = 1;
    public static final int COLLECTION_CONFIG = 2;
    /**
     * Deployment type values written to SWPkgPrePostConfigRel.DEPLOYMENT_TYPE by
     * constructConfigDataDOList and requested again by populatePackageDetails when it rebuilds the
     * four lists.
     */
    public static final int PRE_INSTALL_CONFIGS = 1;
    public static final int POST_INSTALL_CONFIGS = 2;
    public static final int PRE_UNINSTALL_CONFIGS = 3;
    public static final int POST_UNINSTALL_CONFIGS = 4;
    /**
     * Map and property keys for pre/post configuration data; the same literal strings are used
     * directly in constructConfigDataDOList and setConfigCollectionArray.
     */
    public static final String DEPLOYMENT_TYPE = "deployment_type";
    public static final String ACTION_TO_PERFORM = "actionToPerform";
    public static final String ACTION_TYPE = "action_type";
    /**
     * Status codes; populatePackageDetails treats a deletion status string of "1", the same number
     * as IN_PROGRESS, as deletion in progress.
     */
    public static final int SUCCESS = 0;
    public static final int IN_PROGRESS = 1;
    public static final int FAILED = 2;

        public static final int PKGDEPLOY_ANIMATION_MSG_MAXCOUNT=5;


    /**
     * Looks up one template package by patch id through a single joined query and flattens it into
     * display fields. Every result row rewrites the same keys, so when the joins return several
     * rows (switches, flavors, locations) the last row read wins. Failures are only logged, so the
     * caller gets an empty or partial map instead of an exception.
     */
    public static HashMap packageDetails(long patchId) {
        HashMap returnMap = new HashMap();
        Connection conn = null;
        DataSet ds = null;
        try {
            logger.log(Level.INFO, "Getting template package details for patchid : " + patchId);
            SelectQuery accessLogData = new SelectQueryImpl(Table.getTable("PackageExtn"));
            Join patch = new Join("PackageExtn", "Patch", new String[]{"PATCHID"}, new String[]{"PATCHID"}, 1);
            Join pmPatch = new Join("PackageExtn", "PMPatchType", new String[]{"PATCHID"}, new String[]{"PATCHID"}, 1);
            Join vendor = new Join("Patch", "Vendor", new String[]{"VENDORID"}, new String[]{"VENDORID"}, 2);
            Join patchToSwitchRel = new Join("PackageExtn", "PatchToSwitchRel", new String[]{"PATCHID"}, new String[]{"PATCHID"}, 1);
            Join patchToDepFiles = new Join("PackageExtn", "PatchToDepFiles", new String[]{"PATCHID"}, new String[]{"PATCHID"}, 1);
            Join pmPatchLocation = new Join("PackageExtn", "PMPatchLocation", new String[]{"PATCHID"}, new String[]{"PATCHID"}, 1);
            Join deploymentFileDetails = new Join("PatchToDepFiles", "DeploymentFileDetails", new String[]{"FILE_ID"}, new String[]{"FILE_ID"}, 1);
            Join patchExecutableFile = new Join("PackageExtn", "PatchExecutableFile", new String[]{"PATCHID"}, new String[]{"PATCHID"}, 1);
            Join iSwitch = new Join("PatchToSwitchRel", "ISwitch", new String[]{"SWITCHID"}, new String[]{"SWITCHID"}, 1);
            Join uninstallPatchRel = new Join("PackageExtn", "UninstallPatchRel", new String[]{"PATCHID"}, new String[]{"PATCHID"}, 1);
            Join patchUninstallDetails = new Join("UninstallPatchRel", "PatchUninstallDetails", new String[]{"UNINSTALL_TYPE_ID"}, new String[]{"UNINSTALL_TYPE_ID"}, 1);
            Join patchHowToLink = new Join("PackageExtn", "PatchHowToLink", new String[]{"PATCHID"}, new String[]{"PATCHID"}, 1);
            Join patchToFlavor = new Join("PackageExtn", "PatchToFlavor", new String[]{"PATCHID"}, new String[]{"PATCHID"}, 2);

            Criteria patchidcri = new Criteria(new Column("Patch", "PATCHID"), patchId, 0);
            // Location rows are restricted to LANGUAGEID values 0 and 1; getPackageInstallFiles
            // applies the same language restriction to its own query.
            Criteria languagecri = new Criteria(new Column("PMPatchLocation", "LANGUAGEID"), new int[]{0, 1}, 8);
            accessLogData.addJoin(patch);
            accessLogData.addJoin(pmPatch);
            accessLogData.addJoin(vendor);
            accessLogData.addJoin(patchToSwitchRel);
            accessLogData.addJoin(patchToDepFiles);
            accessLogData.addJoin(deploymentFileDetails);
            accessLogData.addJoin(patchExecutableFile);
            accessLogData.addJoin(iSwitch);
            accessLogData.addJoin(uninstallPatchRel);
            accessLogData.addJoin(patchUninstallDetails);
            accessLogData.addJoin(patchHowToLink);
            accessLogData.addJoin(patchToFlavor);
            accessLogData.addJoin(pmPatchLocation);
            accessLogData.setCriteria(patchidcri.and(languagecri));

            accessLogData.addSelectColumn(new Column("PackageExtn", "PACKAGE_NAME"));
            accessLogData.addSelectColumn(new Column("PackageExtn", "VERSION"));
            accessLogData.addSelectColumn(new Column("PackageExtn", "EXTENSION"));
            accessLogData.addSelectColumn(new Column("PackageExtn", "SOFTWARE_TYPE"));
            accessLogData.addSelectColumn(new Column("PMPatchType", "PLATFORM_ID"));
            accessLogData.addSelectColumn(new Column("PMPatchLocation", "PATH"));
            accessLogData.addSelectColumn(new Column("Patch", "PATCHNAME"));
            accessLogData.addSelectColumn(new Column("ISwitch", "VALUE"));
            accessLogData.addSelectColumn(new Column("PatchUninstallDetails", "SWITCH"));
            // Aliased so the uninstall path can be read as UNINSTALL_PATH and does not clash with
            // PMPatchLocation.PATH in the same result set.
            Column selCol = new Column("PatchUninstallDetails", "PATH", "UNINSTALL_PATH");
            selCol.setColumnAlias("UNINSTALL_PATH");
            accessLogData.addSelectColumn(selCol);
            accessLogData.addSelectColumn(new Column("PatchToFlavor", "FLAVORID"));
            // The connection and data set stay open while rows are read and are closed in the
            // finally block, data set first.
            conn = RelationalAPI.getInstance().getConnection();
            ds = RelationalAPI.getInstance().executeQuery(accessLogData, conn);
            // An unknown patch id gives no rows, so the map comes back empty; otherwise each row
            // overwrites all keys.
            while (ds.next()) {
                returnMap.put("packageName", ds.getValue("PACKAGE_NAME"));
                returnMap.put("packageVersion", ds.getValue("VERSION"));
                // EXTENSION codes map to type names: 0 exe, 1 msi, 2 mac, and 3 is resolved
                // through the flavor id (4 ubuntu, 8 debian, 32 redhat); any other combination
                // stays "--".
                int pkgExtn = (int) ds.getValue("EXTENSION");
                String packageType = "--";
                if (pkgExtn == 0) {
                    packageType = "exe";
                } else if (pkgExtn == 1) {
                    packageType = "msi";
                } else if (pkgExtn == 2) {
                    packageType = "mac";
                } else if (pkgExtn == 3) {
                    // FLAVORID is unboxed for the comparisons, so a null value throws and ends in
                    // the outer catch, which leaves the map as filled so far.
                    Integer flavorId = (Integer) ds.getValue("FLAVORID");
                    if (flavorId == 4) {
                        packageType = "ubuntu";
                    } else if (flavorId == 8) {
                        packageType = "debian";
                    } else if (flavorId == 32) {
                        packageType = "redhat";
                    }
                }
                returnMap.put("packageType", packageType);
                returnMap.put("packagePlatformID", ds.getValue("PLATFORM_ID"));
                // Download links come from a second query run for every row; see
                // getPackageInstallFiles.
                returnMap.put("packageDownloadLink", getPackageInstallFiles(patchId));
                // MSI packages always show "--" for the install switch, as do missing or empty
                // switch values; otherwise the raw switch text is shown.
                if (pkgExtn == 1 || ds.getValue("VALUE") == null || ds.getValue("VALUE").toString().equalsIgnoreCase("")) {
                    returnMap.put("packageInstallSwitch", "--");
                } else {
                    returnMap.put("packageInstallSwitch", ds.getValue("VALUE"));
                }
                if (pkgExtn == 1 || ds.getValue("SWITCH") == null || ds.getValue("SWITCH").toString().equalsIgnoreCase("")) {
                    returnMap.put("packageUninstallSwitch", "--");
                } else {
                    // Uninstall text is the uninstall path and the switch joined by one space,
                    // e.g. path "uninst.exe" and switch "/S" give "uninst.exe /S".
                    String uninstallCmd = ds.getValue("UNINSTALL_PATH").toString() + " " + ds.getValue("SWITCH").toString();
                    returnMap.put("packageUninstallSwitch", uninstallCmd);
                }

                // SOFTWARE_TYPE 1 is shown with the commercial message and 2 with the
                // non-commercial one; any other value leaves packageLicenseType unset.
                int licenseType = (int) ds.getValue("SOFTWARE_TYPE");
                if (licenseType == 1) {
                    returnMap.put("packageLicenseType", I18N.getMsg("dc.inv.sw.COMMERCIAL"));
                } else if (licenseType == 2) {
                    returnMap.put("packageLicenseType", I18N.getMsg("dc.common.NON_HYPHEN_COMMERCIAL"));
                }

                // isCreatedPackage is TRUE only when a creation summary row exists for the patch
                // with CREATION_STATUS 0; no row or any other status gives FALSE.
                Criteria criteria = new Criteria(Column.getColumn("SWPatchPkgCreationSummary", "PATCHID"), patchId, 0);
                DataObject statusDO = SyMUtil.getPersistence().get("SWPatchPkgCreationSummary", criteria);
                Boolean createdStatus = Boolean.FALSE;
                if (!statusDO.isEmpty()) {
                    int creationStatus = (Integer) statusDO.getFirstValue("SWPatchPkgCreationSummary", "CREATION_STATUS");
                    if (creationStatus == 0) {
                        createdStatus = Boolean.TRUE;
                    } else {
                        createdStatus = Boolean.FALSE;
                    }
                }
                returnMap.put("isCreatedPackage", createdStatus);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error while getting packageDetails ", e);
        } finally {
            try {
                if (ds != null) {
                    ds.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return returnMap;
    }

    /**
     * Upserts the EMailAddr row of a module: an existing row gets the new send flag and address,
     * otherwise a new row is added, and one update call saves either case. A null address is
     * stored as an empty string. After saving, an event is logged under the given user name with
     * an enable or disable message key; any failure is logged and rethrown unchanged.
     */
    public static void addOrUpdateSWEmailAddr(String module, boolean emailStatus, String emailAddress, String userName) throws Exception {
        String sourceMethod = "addOrUpdateSWEmailAddr";
        try {
            DataObject mailDObj = (DataObject) SyMUtil.getPersistence().get("EMailAddr", new Criteria(Column.getColumn("EMailAddr", "MODULE"), module, 0, false));
            emailAddress = (emailAddress == null) ? "" : emailAddress;
            Row row = null;
            if (!mailDObj.isEmpty()) {
                row = mailDObj.getRow("EMailAddr");
                row.set("SEND_MAIL", Boolean.valueOf(emailStatus));
                row.set("EMAIL_ADDR", emailAddress);
                mailDObj.updateRow(row);
            } else {
                row = new Row("EMailAddr");
                row.set("SEND_MAIL", Boolean.valueOf(emailStatus));
                row.set("MODULE", module);
                row.set("EMAIL_ADDR", emailAddress);
                mailDObj.addRow(row);
            }
            SyMUtil.getPersistence().update(mailDObj);
            String I18N_key = null;
            if (emailStatus) {
                I18N_key = "dc.sd.templates.notify.enable_action_log";
            } else {
                I18N_key = "dc.sd.templates.notify.disable_action_log";
            }
            DCEventLogUtil.getInstance().addEvent(602, userName, null, I18N_key, null, true);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception occured : \n", ex);
            throw ex;
        }
    }

    /**
     * Returns one map per downloadable file with downloadLink and downloadFileName: every
     * PMPatchLocation row (PATCHNAME, PATH) first, then every DeploymentFileDetails row
     * (FILE_NAME, DOWNLOAD_URL). Both tables come from one joined fetch, but their rows are read
     * separately, not as joined pairs. Exceptions propagate to the caller.
     */
    private static ArrayList getPackageInstallFiles(long packID) throws Exception {
        ArrayList insFiles = new ArrayList();
        SelectQuery selectQuery = new SelectQueryImpl(new Table("PMPatchLocation"));
        Join depRelJoin = new Join("PMPatchLocation", "PatchToDepFiles",
                new String[]{"PATCHID"}, new String[]{"PATCHID"}, 1);
        Join depJoin = new Join("PatchToDepFiles", "DeploymentFileDetails",
                new String[]{"FILE_ID"}, new String[]{"FILE_ID"}, 1);
        selectQuery.addJoin(depRelJoin);
        selectQuery.addJoin(depJoin);
        Column appLocationColumn = new Column("PMPatchLocation", "*");
        Column depFileColumn = new Column("DeploymentFileDetails", "*");
        Column depFileRelColumn = new Column("PatchToDepFiles", "PATCHID");
        ArrayList colList = new ArrayList();
        colList.add(appLocationColumn);
        colList.add(depFileColumn);
        colList.add(depFileRelColumn);
        selectQuery.addSelectColumns(colList);
        Criteria packCriteria = new Criteria(Column.getColumn("PMPatchLocation", "PATCHID"), packID, 0);
        Criteria langCriteria = new Criteria(Column.getColumn("PMPatchLocation", "LANGUAGEID"), new Integer[]{0, 1}, 8);
        selectQuery.setCriteria(packCriteria.and(langCriteria));
        DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
        // Main installer entries come first in the returned list, followed by the dependency
        // files.
        Iterator iter = dataObject.getRows("PMPatchLocation");
        while (iter.hasNext()) {
            Row row = (Row) iter.next();
            String executableName = (String) row.get("PATCHNAME");
            String downloadUrl = (String) row.get("PATH");
            HashMap fileName = new HashMap();
            fileName.put("downloadLink", downloadUrl);
            fileName.put("downloadFileName", executableName);
            insFiles.add(fileName);
        }
        Iterator depFileiter = dataObject.getRows("DeploymentFileDetails");
        while (depFileiter.hasNext()) {
            Row depFileRow = (Row) depFileiter.next();
            String depFile = (String) depFileRow.get("FILE_NAME");
            String depFileUrl = (String) depFileRow.get("DOWNLOAD_URL");
            HashMap fileName = new HashMap();
            fileName.put("downloadLink", depFileUrl);
            fileName.put("downloadFileName", depFile);
            insFiles.add(fileName);
        }
        return insFiles;
    }

    /**
     * Adds a package from a request map and always writes one security one-line log entry, in the
     * finally block, whether the add succeeds or fails. The map becomes a Package through
     * getAddPackageObject, is logged, and is stored through addPackageToRepository. For a save-as
     * (clone) request the source package's customer is looked up and passed along. DCAPIException
     * is rethrown as is; any other exception becomes a generic internal error after its message is
     * put in REMARKS.
     */
    public static HashMap addManualPackage(Map packageMap, DCUser dcuser, Long customerId) throws DCAPIException {
        HashMap returnMap = new HashMap<>();
        JSONObject oneLineLogData = new JSONObject();
        String loggerAction = "Package_Add";
        try {
            oneLineLogData.put("IS_TEMPLATE_PKG", "false");
            // Log properties are taken from the request before any work starts, so a failed add is
            // still logged with its inputs.
            SWPackageUtil.getInstance().setSDOneLineLoggerProps(loggerAction, oneLineLogData, packageMap);
            com.adventnet.sym.server.swpackage.Package swPackage = getAddPackageObject(packageMap, customerId);

            // saveAs arrives as text; only a case-insensitive "true" marks a clone, and null means
            // a normal add.
            String isSaveAs = (String) packageMap.get("saveAs");
            // For cloned HTTP-upload packages the log also records the copied install files and,
            // when present, the copied Mac uninstall script.
            if (swPackage.getArguments().isHTTPUpload() && isSaveAs != null && isSaveAs.equalsIgnoreCase("true")) {
                ArrayList<UploadedFile> uploadedList = swPackage.getArguments().getUploadList();
                ArrayList<UploadedFile> uninstallUploadList = swPackage.getArguments().getUninstallUploadList();
                ArrayList<String> clonedFileDetails = null;
                if (uploadedList != null && !uploadedList.isEmpty()) {
                    clonedFileDetails = SWPackageUtil.getInstance().getUploadedFileDetail(uploadedList, customerId);
                    oneLineLogData.put("CLONED_PACKAGE_FILES", clonedFileDetails);
                }
                if (uninstallUploadList != null && !uninstallUploadList.isEmpty()) {
                    clonedFileDetails = SWPackageUtil.getInstance().getUploadedFileDetail(uninstallUploadList, customerId);
                    oneLineLogData.put("CLONED_MAC_UNINSTALL_SCRIPT", clonedFileDetails);
                }
            }

            // The source package's customer comes from SWPkgToCustomerRel and stays null when the
            // source has no relation row.
            Long sourceCustomerId = null;
            if (isSaveAs != null && isSaveAs.equalsIgnoreCase("true")) {
                String srcPackageId = String.valueOf(packageMap.get("sourcePackageId"));
                Criteria pkgIdCri = new Criteria(new Column("SWPkgToCustomerRel", "PACKAGE_ID"), srcPackageId, 0);
                DataObject dataObj = SyMUtil.getPersistence().get("SWPkgToCustomerRel", pkgIdCri);
                if (!dataObj.isEmpty()) {
                    sourceCustomerId = (Long) dataObj.getFirstValue("SWPkgToCustomerRel", "CUSTOMER_ID");
                }
            }

            // Properties are logged before storing, so they appear in the log even when the store
            // fails.
            printPackageProperties(swPackage, "ADD");

            // Clone path: the source customer is passed when the source has a relation row,
            // otherwise -1L; sourcePackageId is parsed from its text form here.
            if (isSaveAs != null && isSaveAs.equalsIgnoreCase("true")) {
                String srcPackageId = String.valueOf(packageMap.get("sourcePackageId"));
                Criteria pkgIdCri = new Criteria(new Column("SWPkgToCustomerRel", "PACKAGE_ID"), srcPackageId, 0);
                DataObject dataObj = SyMUtil.getPersistence().get("SWPkgToCustomerRel", pkgIdCri);
                if (!dataObj.isEmpty()) {
                    sourceCustomerId = (Long) dataObj.getFirstValue("SWPkgToCustomerRel", "CUSTOMER_ID");
                    returnMap.putAll(addPackageToRepository(swPackage, dcuser, customerId, sourceCustomerId, isSaveAs, Long.valueOf(srcPackageId)));
                } else {
                    returnMap.putAll(addPackageToRepository(swPackage, dcuser, customerId, -1L, isSaveAs, Long.valueOf(srcPackageId)));
                }
            } else {
                // Normal add: sourcePackageId is cast straight to Long, so it must be absent or
                // already a Long in the map.
                returnMap.putAll(addPackageToRepository(swPackage, dcuser, customerId, sourceCustomerId, isSaveAs, (Long) packageMap.get("sourcePackageId")));
            }

            // Reached only after a successful store. returnMap must hold packageId, whose text is
            // logged; addPackageToRepository puts it only when the stored DataObject is non-empty.
            SoftwareSettingsUtil.updateDeployAnimationReqParam(dcuser.getUserID());
            oneLineLogData.put("REMARKS", "SUCCESS");
            oneLineLogData.put("PACKAGE_ID", returnMap.get("packageId").toString());
        } catch (DCAPIException e) {
            logger.log(Level.WARNING, "DCAPIException has occured while adding manual package ", e);
            oneLineLogData.put("REMARKS", "Failed due to : " + e.getMessage());
            throw e;
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception has occured while adding manual package ", e);
            oneLineLogData.put("REMARKS", "Failed due to : " + e.getMessage());
            throw new DCAPIException(DCAPIErrorCodes.SW_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
        } finally {
            SecurityOneLineLogger.log("Software_Deploy", loggerAction, oneLineLogData, Level.INFO);
        }
        return returnMap;
    }

    /**
     * Replaces typographic double quotes with a straight double quote and typographic single
     * quotes with a straight apostrophe, so commands pasted from rich text run as typed; e.g.
     * msiexec /i “a b.msi” becomes msiexec /i "a b.msi". The contains check only lets the four
     * replacements be skipped when none of the characters occur. A null command throws
     * NullPointerException.
     */
    public static String validateCommand(String command) {
        if (command.contains("“") || command.contains("”") || command.contains("‘") || command.contains("’")) {
            command = command.replaceAll("“", "\"");
            command = command.replaceAll("”", "\"");
            command = command.replaceAll("‘", "'");
            command = command.replaceAll("’", "'");
        }
        return command;
    }

	/**
	 * Returns the instance of Package Object
	 * 
	 * @param packageMap
	 * @param type
	 * @return Package object
	 * @throws DCAPIException 
	 */
	public static com.adventnet.sym.server.swpackage.Package getSoftwarePackageObj(Map packageMap, int type) throws DCAPIException {
		// The type argument uses getAddPackageObject's codes (1 MSI, 2 EXE, 3 Mac). Any exception
		// while reading the map, such as a missing name or licenseType, is wrapped as an
		// internal-error DCAPIException.
		com.adventnet.sym.server.swpackage.Package p = new com.adventnet.sym.server.swpackage.Package();
		try {
			SoftwareArguments pArgs = null;
			// The name is trimmed; a missing name key throws and ends in the internal-error path.
			String packageName = packageMap.get("name").toString().trim();
			p.setName(packageName);
			// totalSize may be any value whose text parses as a long; absent means 0.
			Long totalSize = packageMap.get("totalSize") == null ? 0L : Long.valueOf(packageMap.get("totalSize").toString()).longValue();
			p.setFilesize(totalSize);
			if (packageMap.get("applicationName") != null) {
				String softwareName = (String) packageMap.get("applicationName");
				p.setSoftwareName(softwareName);
			}
			if (packageMap.get("manufacturer") != null) {
				String manufacturer = (String) packageMap.get("manufacturer");
				p.setManufacturer(manufacturer);
			}
			if (packageMap.get("version") != null) {
				String version = (String) packageMap.get("version");
				p.setVersion(version);
			}
			if (packageMap.get("language") != null) {
				String language = (String) packageMap.get("language");
				p.setLanguage(language);
			}
			if (packageMap.get("description") != null) {
				String description = (String) packageMap.get("description");
				p.setDescription(description);
			}
			// 1 = Windows, 2 = Mac
			int platform = 1;
			// Only type 3 gives platform 2; every other type, unknown ones included, is stored as
			// Windows.
			if (type == 3) { 
				platform = 2;
			}
			p.setPlatform(platform);
			// License type is 1 only for "commercial" in any case; any other text gives 2. The key
			// must be present, since toString is called on it.
			int lincenseType = 2;
			if (packageMap.get("licenseType").toString().equalsIgnoreCase("commercial")) {
				lincenseType = 1;
			}
			p.setLicenseType(lincenseType);
			if (packageMap.get("exitCode") != null) {
				String exitCode = (String) packageMap.get("exitCode");
				p.setInstallExitcode(exitCode);
			}
			if (packageMap.get("architecture") != null) {
				// Architecture is set only when supplied: "x64" in any case gives 2, any other
				// value gives 1.
				int archiTecture = 1;
				if (packageMap.get("architecture").toString().equalsIgnoreCase("x64")) {
					archiTecture = 2;
				}
				p.setArchitecture(archiTecture);
			}
			if(packageMap.get("timeOut")!=null){				
				// timeOut is given in hours and stored in milliseconds, e.g. "2" becomes
				// 2*60*60*1000 = 7,200,000; populatePackageDetails divides by 3,600,000 to show
				// hours again.
				int pkgTimeOut= Integer.parseInt(packageMap.get("timeOut").toString());
				p.setTimeout(pkgTimeOut*60*60*1000);
			}

			// Only a sourceType of "httpUpload" in any case marks an HTTP upload; absent or other
			// values mean a file path source.
			int sourceType = 0; //by default file path  if HTTPU load then it is 1
			if (packageMap.get("sourceType") != null && packageMap.get("sourceType").toString().equalsIgnoreCase("httpUpload")) {
				sourceType = 1;
			}

			// Created and modified times start equal; getModifiedPackageObject later replaces them
			// with the stored creation time and the current time.
			long currentTime = Long.valueOf(SyMUtil.getCurrentTime());
			p.setCreatedTime(currentTime);
			p.setModifiedTime(currentTime);
			String uninstallCommand ="";
			String installCommand = "";
			pArgs = p.getArguments(); 		
			if (platform == 1) {
				if (sourceType == 1 ) {
					pArgs.setIsHTTPUpload(Boolean.TRUE);
					pArgs.setSourceURL("Http://");
				} else {
					pArgs.setIsHTTPUpload(Boolean.FALSE);
				}

				// MSI commands come from the msiProperties map, which must be present for type 1;
				// otherwise its lookups throw and end in the internal-error path.
				if (type == 1) {
					MSIProperties msiProperties = p.getMsiProperties();
					if (packageMap.get("enableLogging") != null) {
						Boolean enableLogging = (Boolean) packageMap.get("enableLogging");
						msiProperties.setEnableLogging(enableLogging);
					}

					HashMap msiJsonObj = (HashMap) packageMap.get("msiProperties");
					if (msiJsonObj.get("msiDisableAddOrRemove") != null) {
						msiProperties.setDisableUninstall((Boolean) msiJsonObj.get("msiDisableAddOrRemove"));
					}

					if (msiJsonObj.get("mstFileName") != null) {
						// The MST transform path is trimmed before it is stored.
						msiProperties.setMstPath(msiJsonObj.get("mstFileName").toString().trim());
					}

					if (msiJsonObj.get("installationProperties") != null) {
						installCommand = (String) msiJsonObj.get("installationProperties");
					}

					if (msiJsonObj.get("uninstallationProperties") != null) {
						uninstallCommand = msiJsonObj.get("uninstallationProperties").toString();
					}
				} else if (type == 2) {
					// EXE commands come from the exeProperties map, which likewise must be present
					// for type 2.
					HashMap exeJsonObj = (HashMap) packageMap.get("exeProperties");

					if (exeJsonObj.get("installationCommand") != null) {
						installCommand = (String) exeJsonObj.get("installationCommand");
					}

					if (exeJsonObj.get("uninstallationCommand") != null) {
						uninstallCommand = (String) exeJsonObj.get("uninstallationCommand");
					}

				}				
				// An uninstall command made only of whitespace, such as "   ", is turned into an
				// empty string.
				uninstallCommand = !uninstallCommand.matches("^\\s*$")? uninstallCommand : "";
				
				// Each configuration list is stored as given; constructConfigDataDOList later
				// turns every entry into a configuration with deployment type 1 to 4.
				if (packageMap.get("preInstallConfigs") != null) {
					ArrayList preInstallConfigs = (ArrayList) packageMap.get("preInstallConfigs");
					p.setPreInstallConfigs(preInstallConfigs);
				}

				if (packageMap.get("postInstallConfigs") != null) {
					ArrayList postInstallConfigs = (ArrayList) packageMap.get("postInstallConfigs");
					p.setPostInstallConfigs(postInstallConfigs);					
				}
				
				if (packageMap.get("preUninstallConfigs") != null) {
					ArrayList preUninstallConfigs = (ArrayList) packageMap.get("preUninstallConfigs");
					p.setPreUnInstallConfigs(preUninstallConfigs);					
				}
				
				if (packageMap.get("postUninstallConfigs") != null) {
					ArrayList postUninstallConfigs = (ArrayList) packageMap.get("postUninstallConfigs");
					p.setPostUnInstallConfigs(postUninstallConfigs);					
				}
				
			} else {
				// Mac branch: both commands come from macProperties when it exists; either may be
				// null, and nulls are skipped below so the arguments keep their defaults.
				HashMap macJsonObj = null;
				if (packageMap.get("macProperties") != null) {
					macJsonObj = (HashMap) packageMap.get("macProperties");
					installCommand = (String) macJsonObj.get("installationCommand");
					uninstallCommand = (String) macJsonObj.get("uninstallationCommand");
				}			
			}
			// Non-null commands are trimmed and have typographic quotes straightened by
			// validateCommand before they are stored.
			if (installCommand != null) {
				installCommand = validateCommand(installCommand.trim());
				pArgs.setInstallCommandParams(installCommand);
			}
			if (uninstallCommand != null) {
				uninstallCommand = validateCommand(uninstallCommand.trim());
				pArgs.setUninstallCommand(uninstallCommand);
			}			
		} catch (Exception ex) {
			logger.log(Level.WARNING, "Exception occurred while getting getSoftwarePackageObj : \n", ex);
			throw new DCAPIException(DCAPIErrorCodes.SW_INTERNAL_ERROR, 
					"dc.mdm.db.agent.location.error_msg.internal_error", new String[] {});
		}
		return p;
	}

	/**
	 * Builds a Package object for adding a package from the request map,
	 * including its uploaded files and paths.
	 * @param packageMap
	 * @param customerID
	 * @return A Package object with the arguments got from request
	 * @throws DCAPIException 
	 * 
	 */
	public static com.adventnet.sym.server.swpackage.Package getAddPackageObject(Map packageMap, Long customerID) throws DCAPIException
	{
		com.adventnet.sym.server.swpackage.Package p = null;
		new SWPackageHandler();
		SWPackageUtil util = SWPackageUtil.getInstance();
		String rootPath="";
		String packagePath="";
		String uploadViaDCServer ="";
		try{
			// 1 = MSI, 2 = EXE, 3 = Mac
			int type = 2;
			// Any type text other than msi or mac (case-insensitive) is treated as EXE; a missing
			// type key throws and becomes an internal error.
			if (packageMap.get("type").toString().equalsIgnoreCase("msi")) {
				type = 1;
			} else if(packageMap.get("type").toString().equalsIgnoreCase("mac")) {
				type = 3;
			}

			String isSaveAs = "false";
			if (packageMap.get("saveAs") != null) {
				isSaveAs = (String) packageMap.get("saveAs");
			}


			// Common fields come from getSoftwarePackageObj; this method then adds type, clone
			// flag, upload flags and the file paths.
			p = getSoftwarePackageObj(packageMap, type);
			if(isSaveAs.equalsIgnoreCase("true")){
				p.isCloned = Boolean.TRUE; 
			}
			p.setType(type);
			// File size is set again from the same key, giving the same value
			// getSoftwarePackageObj already stored.
			Long totalSize = packageMap.get("totalSize") == null ? 0L : Long.valueOf(packageMap.get("totalSize").toString()).longValue();
			p.setFilesize(totalSize);
			SoftwareArguments pArgs = p.getArguments();

			// uploadViaDCServer defaults to "true" when the key is missing; Boolean.valueOf then
			// yields true only for "true" in any case.
			try{
				uploadViaDCServer = packageMap.get("uploadViaDCServer").toString();
			}catch(Exception e){
				logger.log(Level.FINE,"Exception : ",e);
				uploadViaDCServer ="true";
			}
			pArgs.setUploadViaDCServer(Boolean.valueOf(uploadViaDCServer));

			p.getIsAllCustomerPkg().booleanValue();
			// isAllCustomerPkg must be present: toString on a missing value throws before the null
			// check below and ends in the internal-error path.
			String isAllCust = packageMap.get("isAllCustomerPkg").toString();
			if (isAllCust != null && isAllCust.equalsIgnoreCase("true")) {
				p.setIsAllCustomerPkg(Boolean.TRUE);
			}else{
				p.setIsAllCustomerPkg(Boolean.FALSE);
			}

			// HTTP uploads get a fresh folder named "sw" plus the current time in milliseconds,
			// e.g. "sw1700000000000"; getModifiedPackageObject later renames such folders to "sw"
			// plus the package id.
			if (pArgs.isHTTPUpload()) {
				String swuploadsDir = "";

				String randomNumber = String.valueOf(System.currentTimeMillis());
				// Folder owner: in a non-MSP setup the current customer id replaces the argument;
				// in MSP an all-customer package uses -1L and any other package the given customer
				// id.
				if (!CustomerInfoUtil.getInstance().isMSP()) {
					customerID = CustomerInfoUtil.getInstance().getCustomerId();
					swuploadsDir = util.getSWUploadDirRelative(customerID.longValue(), "sw"+randomNumber );
				} else if(isAllCust != null && ( isAllCust.equalsIgnoreCase("true"))){
					swuploadsDir = util.getSWUploadDirRelative(-1L, "sw"+randomNumber );
				}else{
					swuploadsDir = util.getSWUploadDirRelative(customerID.longValue(), "sw"+randomNumber );
				}

				// rootPath is the context-relative upload folder and packagePath the
				// swrepository-relative one; MSI packages use the msiFileName from msiProperties
				// as packagePath instead.
				String contextPath = util.getContextPath();
				rootPath = contextPath + File.separator + swuploadsDir;
				packagePath = "swrepository"+File.separator+swuploadsDir;

				if (type == 1) {
					HashMap msiProps = (HashMap)  packageMap.get("msiProperties");
					packagePath = (String) msiProps.get("msiFileName");
				}
								
				ArrayList uploadList = (ArrayList) packageMap.get("uploadedFile");
				// Repeated file names among the uploads and the Mac uninstall script stop the add
				// with PRECONDITION_FAILED before any file is moved.
				boolean hasDuplicates = isPackageContainsDuplicateFiles(packageMap);
				if (hasDuplicates) {
					logger.log(Level.SEVERE, "The uploaded files contains duplicate names so blocking add package");
					throw new DCAPIException(Response.Status.PRECONDITION_FAILED, DCAPIErrorCodes.INVALID_ARGUMENT, "Duplicates files are found", new String[] {});
				}
				ArrayList<UploadedFile> uploadedList = new ArrayList<UploadedFile>();
				// Clones copy files from the source package's folder with copyFilesForSaveAs;
				// other adds move files into the new folder with getUploadedFileListFromReq.
				// isAllCust is never null here, because it was produced by toString.
				if (uploadList != null && (!uploadList.isEmpty())) {
					if(isSaveAs.equalsIgnoreCase("true")){
						Long sourcePackageId = Long.valueOf(packageMap.get("sourcePackageId").toString());
						Criteria pkgIdCri = new Criteria(new Column("SWPkgToCustomerRel", "PACKAGE_ID"), sourcePackageId, 0);
						Long sourceCustomerId = null; 
						DataObject dataObj = SyMUtil.getPersistence().get("SWPkgToCustomerRel", pkgIdCri);
						if (!dataObj.isEmpty()) {
							sourceCustomerId = (Long) dataObj.getFirstValue("SWPkgToCustomerRel", "CUSTOMER_ID");
						}						
						uploadedList = copyFilesForSaveAs((ArrayList) packageMap.get("uploadedFile"), contextPath, swuploadsDir,customerID, sourceCustomerId );
					}else if (isAllCust!=null) {
						uploadedList = getUploadedFileListFromReq((ArrayList) packageMap.get("uploadedFile"), contextPath, swuploadsDir,customerID, false);
					}
					pArgs.setUploadList(uploadedList);
				}

				//Uninstall Files for Macosx
				if (type == 3) {
					ArrayList<UploadedFile> uninstallUploadedList = new ArrayList<UploadedFile>();
					UploadedFile file = null;
					FileAccess macUploadDetails = null;
					macUploadDetails = new FileAccess();
					String destPath = contextPath + File.separator +swuploadsDir+ File.separator;
					String sourcePath ="";
					String sourceCompletePath ="";
					String destCompletePath = util.getSWRepositoryBaseDir()+ File.separator+swuploadsDir+ File.separator;

					if (packageMap.get("macProperties") != null) {
						HashMap macJson = (HashMap) packageMap.get("macProperties");

						if (macJson.get("uninstallScriptFile") != null) {
							if (!((LinkedHashMap)macJson.get("uninstallScriptFile")).isEmpty()) { 
								// The script entry is wrapped in a one-element list so the same
								// copy and move helpers serve both installers and the uninstall
								// script.
								LinkedHashMap uninsFileMap = (LinkedHashMap) macJson.get("uninstallScriptFile");
								Long uninstallScriptFileId = Long.parseLong(uninsFileMap.get("fileID").toString());
								DataObject dObj = getDCFileDetails(uninstallScriptFileId);
								String fileName = (String) dObj.getFirstValue("DCFiles", "FILE_NAME");
								sourcePath = (String) dObj.getFirstValue("DCFiles", "FILE_SYSTEM_LOCATION");
								sourceCompletePath = util.getSWRepositoryBaseDir()+sourcePath.replaceFirst(contextPath, "") ;
								ArrayList uninstScript = new ArrayList();
								uninstScript.add(uninsFileMap);
								if(isSaveAs.equalsIgnoreCase("true")){
									Long sourcePackageId = Long.valueOf( String.valueOf(packageMap.get("sourcePackageId")));
									Criteria pkgIdCri = new Criteria(new Column("SWPkgToCustomerRel", "PACKAGE_ID"), sourcePackageId, 0);
									Long sourceCustomerId = null; 
									DataObject dataObj = SyMUtil.getPersistence().get("SWPkgToCustomerRel", pkgIdCri);
									if (!dataObj.isEmpty()) {
										sourceCustomerId = (Long) dataObj.getFirstValue("SWPkgToCustomerRel", "CUSTOMER_ID");
									}	
									// Clones copy the script out of the source package's folder;
									// other adds move it like the installers.
									uninstallUploadedList= copyFilesForSaveAs(uninstScript, contextPath, swuploadsDir,customerID, sourceCustomerId);
								}else if (isAllCust!=null) {						
									uninstallUploadedList = getUploadedFileListFromReq(uninstScript, contextPath, swuploadsDir,customerID, false);
								}
							}
						}
						// The uninstall upload list is stored even when empty, and packagePath is
						// set to the swrepository-relative folder.
						pArgs.setUninstallUploadList(uninstallUploadedList);
						packagePath = "swrepository" + File.separator + swuploadsDir;
						// uninstallDetails is a list of path strings copied into an array for the
						// uninstall file list.
						if(macJson.get("uninstallDetails") !=null){
							ArrayList uploadFileList = (ArrayList) macJson.get("uninstallDetails");
							String[] uninstallArr = new String[uploadFileList.size()];
							for (int j = 0; j < uploadFileList.size(); j++) {
								uninstallArr[j] = (String)uploadFileList.get(j);
							}
							pArgs.setUninstallFileList(uninstallArr);
						}
					}
				}
			} else {
				// Network share: rootPath comes from the request; non-MSI packages use it as the
				// package path and MSI packages the msiFileName, so a missing msiProperties map
				// for MSI throws and becomes an internal error.
				if (packageMap.get("rootPath") != null) {
					rootPath = (String) packageMap.get("rootPath");
				}
				if (p.getType() != 1) {
					packagePath = rootPath;
				} else {
					HashMap msiProps = (HashMap)  packageMap.get("msiProperties");
					packagePath = (String) msiProps.get("msiFileName");
				}

			}
			// Both paths are trimmed when non-null.
			pArgs.setPath(packagePath != null ? packagePath.trim():packagePath );
			pArgs.setRootPath(rootPath !=null ? rootPath.trim():rootPath);

		}catch (DCAPIException e) {
			logger.log(Level.WARNING,"DCAPIException has occured while getting Add data object ",e);
			throw e;
		}
		catch(Exception e){
			// Any other exception, whatever its type, is logged and wrapped as an internal-error
			// DCAPIException.
			logger.log(Level.WARNING,"DataAccessException has occured while getting Add data object ",e);
			throw new DCAPIException(DCAPIErrorCodes.SW_INTERNAL_ERROR, 
					"dc.mdm.db.agent.location.error_msg.internal_error", new String[] {});
		}
		return p;
	}

	/**
	 * Deletes uploaded files of one install type: for every SWPackageSourceURL row whose FILE_ID
	 * is in fileIDs and whose PACKAGE_INSTALL_TYPE equals type, the DCFiles record and the file on
	 * disk are deleted, linked checksum rows are removed, and finally the matching source rows
	 * themselves. A customerID of -1 is passed on as null, and customerID must not be null. An
	 * empty id list does nothing.
	 */
	private static void removeFiles(ArrayList fileIDs, int type,Long customerID) throws Exception
	{
		FileAccess dcFileAccess = new FileAccess();
		customerID = customerID.longValue() == -1L ? null : customerID;
		if (!fileIDs.isEmpty()) {
			logger.log(Level.INFO,"\tRemove file IDs\t: {0}", fileIDs); 
			Criteria criteria = new Criteria(Column.getColumn("SWPackageSourceURL", "FILE_ID"), fileIDs.toArray(), 8);
			criteria = criteria.and(new Criteria(Column.getColumn("SWPackageSourceURL", "PACKAGE_INSTALL_TYPE"), Integer.valueOf(type), 0));
			DataObject swPackageURLDO = SyMUtil.getPersistence().get("SWPackageSourceURL", criteria);
			if (!swPackageURLDO.isEmpty()) {
				Iterator iter = swPackageURLDO.getRows("SWPackageSourceURL");
				SWPackageUtil util = SWPackageUtil.getInstance();
				String contextPath = util.getContextPath();
				while (iter.hasNext()) {
					Row row = (Row) iter.next();
					Long fileId = (Long) row.get("FILE_ID");
					// Disk path: the stored location with the context path prefix removed, slashes
					// turned into the platform separator, appended to the repository base dir;
					// replaceFirst treats the context path as a regular expression.
					String relPath = (String) DBUtil.getValueFromDB("DCFiles", "FILE_ID", fileId, "FILE_SYSTEM_LOCATION");
					relPath = relPath.replaceFirst(contextPath, "");
					relPath = relPath.replace('/', File.separatorChar);
					String completePath = util.getSWRepositoryBaseDir()+relPath;
					dcFileAccess.deleteFileFromTableAndLocation(fileId,customerID, "SWDeploy");
					ApiFactory.getFileAccessAPI().deleteFile(completePath);
				}
				// Checksum rows are found through each loaded source row's SWPACKAGE_SOURCE_ID, so
				// this runs before those source rows are deleted below.
				deleteChecksumRow(swPackageURLDO);				
			}
			SyMUtil.getPersistence().delete(criteria);
		}
	}

    /**
     * Builds the Package for a modify request by merging the request with the stored package in
     * existingDO, keeping the stored creation time and stamping modifier and time. HTTP uploads
     * get their folder renamed to "sw"+packageId, files no longer listed removed, new files moved
     * in, and SWPackageSourceURL rows merged into existingDO. Switching from HTTP upload to
     * network share deletes the old folder and files and, for automated packages, their template
     * links. existingDO is changed in place, so the caller must save that same DataObject.
     */
    public static com.adventnet.sym.server.swpackage.Package getModifiedPackageObject(Map packageMap, DataObject existingDO, Long packageId, Long userId, Long customerId) throws DCAPIException {
        FileAccess dcFileAccess = new FileAccess();
        SWPackageUtil util = SWPackageUtil.getInstance();
        SWPackageHandler pkgHandler = new SWPackageHandler();
        String rootPath = "";
        String packagePath = "";
        String uploadViaDCServer = "";
        com.adventnet.sym.server.swpackage.Package modifiedPackage = null;
        try {
            // Same type mapping as getAddPackageObject: msi 1, mac 3, anything else 2.
            int packageType = 2;
            if (packageMap.get("type").toString().equalsIgnoreCase("msi")) {
                packageType = 1; //Msi Package type
            } else if (packageMap.get("type").toString().equalsIgnoreCase("mac")) {
                packageType = 3; //Mac Package Type
            }
			
            try {
                uploadViaDCServer = packageMap.get("uploadViaDCServer").toString();
            } catch (Exception e) {
                logger.log(Level.FINE, "Exception : ", e);
                uploadViaDCServer = "true";
            }

            String isSaveAs = "true";            
            modifiedPackage = getSoftwarePackageObj(packageMap, packageType);
            modifiedPackage.setType(packageType);
			
            Long totalSize = (packageMap.get("totalSize") == null) ? Long.valueOf(0) : Long.valueOf(packageMap.get("totalSize").toString());
            modifiedPackage.setFilesize(totalSize);
            // The stored SWPackage row supplies creation time, root path, ownership and
            // source-type flags; it must be present in existingDO.
            Row existingSWPkgRow = existingDO.getRow("SWPackage");
            modifiedPackage.setCreatedTime((Long) existingSWPkgRow.get("CREATION_TIME"));
            modifiedPackage.setModifiedTime(SyMUtil.getCurrentTime());
            modifiedPackage.setModifiedBy(userId);
				
            String existingRootPath = (String) existingSWPkgRow.get("ROOT_PATH");
            String modifiedRootPath = (String) packageMap.get("rootPath");
            String modifiedPackagePath = "";
            if (packageMap.get("packagePath") != null) {
                modifiedPackagePath = packageMap.get("packagePath").toString();
            }
            // The stored flags, not the request, decide whether the package folder is all-customer
            // or customer-specific.
            boolean isForAllCustomers = (Boolean) existingSWPkgRow.get("IS_FOR_ALL_CUSTOMERS");
            boolean isCreatedFromTemplate = (Boolean) existingSWPkgRow.get("IS_CREATED_FROM_TEMPLATE");
            String existingName = (String) existingSWPkgRow.get("PACKAGE_NAME");
            // HTTP_URL_OPTION 1 marks a stored HTTP upload, the value getSourceTypeStr turns into
            // httpUpload.
            boolean isExistingHTTP = ((Integer) existingSWPkgRow.get("HTTP_URL_OPTION") == 1);
            SoftwareArguments packageArguments = modifiedPackage.getArguments();
            //Compare the path type (HTTP upload or network share) of the existing package with the modified one
            boolean pathChanged = (packageArguments.isHTTPUpload() != isExistingHTTP);
            String existingPackageName = modifiedPackage.getName();
            if(packageArguments.isHTTPUpload()) {
                int install_type = 0;
                int unInstall_type = 1;
                // fileList holds key 0 for install files and key 1 for the uninstall script, as
                // built by getUploadedFileList; that call also converts URL-based source rows to
                // FILE_ID rows.
                Map fileList = getUploadedFileList(packageId, customerId);
                // Switching from network share to upload only drops the repository relation row
                // from existingDO; folder and files are handled below.
                if(pathChanged) {
                    logger.log(Level.INFO, "Path type is changed from Network share to HTTP Upload");
                    Row repositoryRow = existingDO.getRow("SWPkgToRepositoryRel");
                    if (repositoryRow != null) {
                        existingDO.deleteRow(repositoryRow);
                    }
                } else {
                    // Upload kept as upload: the existing folder must lie under the canonical
                    // repository base (plus the customer id folder for customer-owned packages)
                    // before it may be renamed; a folder outside that base aborts the modify with
                    // an internal error.
                    Criteria crit = new Criteria(Column.getColumn("SWPackageSourceURL", "PACKAGE_ID"), existingSWPkgRow.get("PACKAGE_ID"), 0);
                    DataObject pkgSourceDO = SyMUtil.getPersistence().get("SWPackageSourceURL", crit);
                    String existingFolder =util.getSWRepositoryBaseDir() + existingRootPath.replaceFirst(util.getContextPath(), "");
                    String constantPath = (new File(util.getSWRepositoryBaseDir()).getCanonicalPath());
                    // The customer segment is added for MSP packages owned by a customer (customer
                    // id not -1) and for non-MSP packages that are not linked to a patch.
                    if ((CustomerInfoUtil.getInstance().isMSP() && util.getCustomerIdOfPackage(packageId) != -1L) || (!CustomerInfoUtil.getInstance().isMSP() && util.getPatchIDFromPackageID(packageId) == null)) {
                        constantPath+= File.separator+customerId;
                    }
                    // E.g. base D:\repo and customer 5 give the prefix D:\repo\5, so
                    // D:\repo\5\sw1700000000000 passes while a folder resolving to D:\other fails.
                    if (Paths.get(new File(existingFolder).getCanonicalPath()).normalize().toString().startsWith(constantPath)) {
                        // Target folder sits beside the existing one, e.g. ...\sw1700000000000
                        // becomes ...\sw305 for package 305; when the names already match nothing
                        // is renamed.
                        String modifiedFolder = new File(existingFolder).getParent() + File.separator + "sw" + packageId;
                        if (!existingFolder.equals(modifiedFolder) && ApiFactory.getFileAccessAPI().isFileExists(existingFolder)) {
                            boolean renamed = ApiFactory.getFileAccessAPI().renameFolder(existingFolder, modifiedFolder);
                            logger.log(Level.INFO, "New Package Id path flow, renaming {0} to {1} ; Status :: {2}", new Object[]{existingFolder.replace("\\", "\\\\"), modifiedFolder.replace("\\", "\\\\"), renamed});
                            // A failed rename aborts the modify before any DCFiles path is
                            // rewritten.
                            if (!renamed) {
                                throw new Exception("Cannot rename " + existingFolder + " to " + modifiedFolder);
                            }
                            // After a rename, every DCFiles location of the package has the old
                            // root path text replaced by the new root path, so stored locations
                            // follow the moved folder.
                            modifiedRootPath = util.getContextPath() + File.separator + (isForAllCustomers ? util.getSWUploadDirRelative("sw" + packageId) : util.getSWUploadDirRelative(customerId, "sw" + packageId));

                            Iterator urlIter = pkgSourceDO.getRows("SWPackageSourceURL");
                            while (urlIter.hasNext()) {
                                Row urlRow = (Row) urlIter.next();
                                Long fileId = (Long) urlRow.get("FILE_ID");
                                DataObject dObj = getDCFileDetails(fileId);
                                String url = (String) dObj.getFirstValue("DCFiles", "FILE_SYSTEM_LOCATION");
                                dcFileAccess.updateFilePath(fileId, url.replace(existingRootPath, modifiedRootPath));
                            }
                        }
                    } else {
                        logger.log(Level.SEVERE, "Modification failed as existing path {0} maybe a vulnerable path", existingFolder);
                        throw new DCAPIException(DCAPIErrorCodes.SW_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error");
                    }
                }
                // Whatever happened above, the root path is now the context path plus the
                // "sw"+packageId folder; non-MSI packages use it as the package path and MSI uses
                // msiFileName when given.
                String swuploadDir  = (isForAllCustomers ?util.getSWUploadDirRelative("sw" + packageId.toString()) : util.getSWUploadDirRelative(customerId, "sw" + packageId));
                modifiedRootPath = util.getContextPath() + File.separator + swuploadDir;
                if (packageType == 1) {
                    HashMap msiProps = (HashMap) packageMap.get("msiProperties");                    
                    if (msiProps.get("msiFileName") != null) {
                        modifiedPackagePath = (String) msiProps.get("msiFileName");
                    }
                 } else {
                     modifiedPackagePath = modifiedRootPath;
	        }
                ArrayList uploadList = (ArrayList) packageMap.get("uploadedFile");
                // Repeated file names block the modify before any stale file is removed.
                boolean hasDuplicates = isPackageContainsDuplicateFiles(packageMap);
                if (hasDuplicates) {
                    logger.log(Level.SEVERE, "The uploaded files contains duplicate names so blocking modify package");
                    throw new DCAPIException(Response.Status.PRECONDITION_FAILED, DCAPIErrorCodes.INVALID_ARGUMENT, "Duplicates files are found");
                }
                // Stale install files: each previously stored install file id missing from the new
                // upload list is deleted with removeFiles, e.g. old ids {11, 12} and new {12, 13}
                // delete 11 only; the listed files are then moved into the package folder.
                if (uploadList != null && !uploadList.isEmpty()) {
                    ArrayList newUploadList = new ArrayList();                   
                    Iterator newUploadItr = uploadList.iterator();
                    while (newUploadItr.hasNext()) {
                        HashMap fileObj = (HashMap) newUploadItr.next();
                        Long fileId = Long.parseLong(fileObj.get("fileID").toString());
                        newUploadList.add(fileId);
                    }
                    if (fileList.get(install_type) != null) {
                        ArrayList filesToDel = new ArrayList();
                        ArrayList installfileList = (ArrayList) fileList.get(install_type);
                        Iterator oldFileItr = installfileList.iterator();
                        while (oldFileItr.hasNext()) {
                            HashMap fileHash = (HashMap) oldFileItr.next();
                            Long oldFile = (Long) fileHash.get("fileID");
                            if (!newUploadList.contains(oldFile)) {
                                filesToDel.add(oldFile);
                            }
                        }
                        if (filesToDel.size() > 0) {
                            removeFiles(filesToDel, install_type, customerId);                           
                        }
                    }
                    ArrayList<UploadedFile> uploadedList = new ArrayList<UploadedFile>();                                
                    // Files keep the customer id only for non-template packages that are not MSP
                    // all-customer packages; otherwise null is passed, which getUploadedFile
                    // treats as the customer-independent upload folder.
                    if (!isCreatedFromTemplate && (!CustomerInfoUtil.getInstance().isMSP() || !isForAllCustomers)) {       
                        uploadedList = getUploadedFileListFromReq((ArrayList) packageMap.get("uploadedFile"), util.getContextPath(), swuploadDir, customerId, isCreatedFromTemplate);
                    } else {
                        uploadedList = getUploadedFileListFromReq((ArrayList) packageMap.get("uploadedFile"), util.getContextPath(), swuploadDir, null, isCreatedFromTemplate);
                    }
                    packageArguments.setUploadList(uploadedList);                    
                }               
                // Mac: a new uninstall script is moved in when given; the previously stored script
                // (only the first entry is read) is removed when its id differs from the new one,
                // including when no new script is given (id -1).
                if (packageType == 3) {
                    ArrayList<UploadedFile> uninstallUploadedList = new ArrayList<UploadedFile>();
                    UploadedFile file = null;
                    FileAccess dcFile = new FileAccess();
                    String destPath = util.getContextPath()+File.separator+swuploadDir+File.separator;                    
                    String destCompletePath = util.getSWRepositoryBaseDir()+File.separator+swuploadDir+File.separator;                                        
                    HashMap macJson = (HashMap) packageMap.get("macProperties");
                    Long uninstallScriptFileId = -1L;
                    String uninstallScriptPath = new String();
                    if (macJson.get("uninstallScriptFile") != null && !((LinkedHashMap) macJson.get("uninstallScriptFile")).isEmpty()) {
                        LinkedHashMap uninsFileMap = (LinkedHashMap) macJson.get("uninstallScriptFile");
                        ArrayList uninstScript = new ArrayList();
                        uninstScript.add(uninsFileMap);
                        uninstallScriptFileId = new Long(uninsFileMap.get("fileID").toString());
                        if (!isCreatedFromTemplate && (!CustomerInfoUtil.getInstance().isMSP() || !isForAllCustomers)) {
                            uninstallUploadedList = getUploadedFileListFromReq(uninstScript, util.getContextPath(), swuploadDir, customerId, isCreatedFromTemplate);
                        } else {
                            uninstallUploadedList = getUploadedFileListFromReq(uninstScript, util.getContextPath(), swuploadDir, null, isCreatedFromTemplate);
                        }
                    }
                    if (fileList.get(unInstall_type) != null) {
                        ArrayList uninstallfileList = (ArrayList) fileList.get(unInstall_type);
                        HashMap fileHash = (HashMap) uninstallfileList.get(0);
                        Long oldFileId = (Long) fileHash.get("fileID");
                        ArrayList fileIdList = new ArrayList();
                        fileIdList.add(oldFileId);
                        if (!oldFileId.equals(uninstallScriptFileId)) {
                                removeFiles(fileIdList, unInstall_type, customerId);
                        }
                    }
                    packageArguments.setUninstallUploadList(uninstallUploadedList);
                    // removeUnusedUninstallFilePaths compares the stored uninstall paths with the
                    // new ones before the new array is set on the arguments.
                    if (macJson.get("uninstallDetails") != null) {
                        ArrayList uploadFileList = (ArrayList) macJson.get("uninstallDetails");
                        String[] uninstallArr = new String[uploadFileList.size()];
                        for (int j = 0; j < uploadFileList.size(); j++) {
                            uninstallArr[j] = (String) uploadFileList.get(j);
                        }
                        removeUnusedUninstallFilePaths(packageId, uninstallArr);
                        packageArguments.setUninstallFileList(uninstallArr);
                    }                    
                }
                // The package's current source rows are merged into existingDO and their checksum
                // rows deleted, so modifyPackage can compute fresh checksums with
                // getSWPackageCheckSum.
                Criteria crit = new Criteria(Column.getColumn("SWPackageSourceURL", "PACKAGE_ID"), existingSWPkgRow.get("PACKAGE_ID"), 0);
                DataObject pkgSourceDO = SyMUtil.getPersistence().get("SWPackageSourceURL", crit);
                existingDO.merge(pkgSourceDO);
                deleteChecksumRow(existingDO);
            } else {
                 // Switching from upload to network share: the whole upload folder is deleted,
                 // only the result being logged, and every install file (type 0) is removed with
                 // removeFiles.
                 if (pathChanged) {
                    logger.log(Level.INFO, "Path type is changed from HTTP Upload to Network Share");
                    boolean isAutomated = pkgHandler.isAutomated((Long) existingSWPkgRow.get("PACKAGE_ID"));
                    String folderPath = util.getSWRepositoryBaseDir() + existingRootPath.replaceFirst(util.getContextPath(), "");                    
                    boolean deleted = ApiFactory.getFileAccessAPI().deleteDirectory(folderPath);
                    logger.log(Level.INFO,"{0} path is deleted ? {1} ",new Object[]{folderPath.replace("\\", "\\\\"),deleted});
                    Map fileList = getUploadedFileList(packageId, customerId);                    
                    if (fileList.get(0) != null) {
                        ArrayList filesToDel = new ArrayList();
                        ArrayList installfileList = (ArrayList) fileList.get(0);
                        Iterator Itr = installfileList.iterator();
                        while (Itr.hasNext()) {
                            HashMap fileHash = (HashMap) Itr.next();
                            Long fileId = (Long) fileHash.get("fileID");
                            filesToDel.add(fileId);
                        }
                        if (filesToDel.size() > 0) {
                            removeFiles(filesToDel, 0, customerId);
                        }
                    }
                    // Automated packages also lose their patch link, the download status rows of
                    // that patch's app locations and the patch's creation summary row.
                    if (isAutomated) {
                        Criteria pkgCrit = new Criteria(Column.getColumn("SWPackageToPatchRel", "PACKAGE_ID"), existingSWPkgRow.get("PACKAGE_ID"), 0);
                        DataObject pkgStatusDO = SyMUtil.getPersistence().get("SWPackageToPatchRel", pkgCrit);
                        Row pkgRow = pkgStatusDO.getRow("SWPackageToPatchRel");
                        Long pre_def_pkgId = (Long) pkgRow.get("PATCHID");
                        SyMUtil.getPersistence().delete(pkgCrit);
                        // Location ids of the template patch are collected only to select the
                        // download status rows to delete.
                        DataObject applicationDO = pkgHandler.getAppLocationDO("" + pre_def_pkgId);
                        Iterator iter = applicationDO.get("PMPatchLocation", "PMLOCATIONID");
                        ArrayList appLocationList = new ArrayList();
                        while (iter.hasNext()) {
                            appLocationList.add(iter.next());
                        }
                        Criteria pkgAppCrit = new Criteria(Column.getColumn("PkgAppDownloadStatus", "APP_LOCATION_ID"), appLocationList.toArray(), 8);
                        DataAccess.delete(pkgAppCrit);
                        Criteria pkgSummaryCrit = new Criteria(Column.getColumn("SWPatchPkgCreationSummary", "PATCHID"), pre_def_pkgId, 0);
                        SyMUtil.getPersistence().delete(pkgSummaryCrit);
                    }
                 }                
                // Network share MSI uses msiFileName as the package path when supplied.
                if (packageType == 1) {
                    HashMap msiProps = (HashMap) packageMap.get("msiProperties");
                    if (msiProps.get("msiFileName") != null) {
                        modifiedPackagePath = (String) msiProps.get("msiFileName");
                    }
                }                
            }
            // Every non-MSI type ends with the package path equal to the root path; for network
            // share that root is the request's rootPath.
            if (modifiedPackage.getType() != 1) {
                        modifiedPackagePath = modifiedRootPath;
                    }
            // Share paths are masked before they are logged.
            logger.log(Level.INFO, "Modified Package Path {0}", SoftwareSettingsUtil.isSharePath(modifiedPackagePath)?SoftwareSettingsUtil.maskNetworkPathForLogs(modifiedPackagePath):modifiedPackagePath );
            packageArguments.setPath(modifiedPackagePath != null? modifiedPackagePath.trim() : modifiedPackagePath);
            packageArguments.setRootPath(modifiedRootPath != null ? modifiedRootPath.trim() : modifiedRootPath);
            return modifiedPackage;
        } catch (DCAPIException e) {
            logger.log(Level.WARNING, "DCAPIException has occured while getting Add data object ", e);
            throw e;
        } catch (Exception e) {
            logger.log(Level.WARNING, "DataAccessException has occured while getting Add data object ", e);
            throw new DCAPIException(DCAPIErrorCodes.SW_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error");
        }
    }

    /**
     * Turns request file entries (maps with fileID and optionally uploadID) into UploadedFile
     * objects by moving each file into the package folder through getUploadedFile. When isSAS is
     * set and an entry has an uploadID, the SHA-256 value comes from the upload cache entry
     * "<uploadID>_UPLOAD_CACHE" instead of hashing; if that cache text is empty the entry is left
     * out. Any failure becomes an internal-error DCAPIException.
     */
    private static ArrayList getUploadedFileListFromReq(ArrayList installersList, String contextPath, String swUploadsDir, Long customerId, Boolean isCreatedFromTemplate) throws DCAPIException {
		ArrayList installerUploadList = new ArrayList<>();
		try {
			for (int i = 0; i < installersList.size(); i++) {
				HashMap fileObj = (HashMap)installersList.get(i);
				if (fileObj.containsKey("uploadID") && CustomerInfoUtil.isSAS) {
					String uploadId = fileObj.get("uploadID").toString();
					String JSONCacheString = ApiFactoryProvider.getCacheAccessAPI().getCache(uploadId + "_UPLOAD_CACHE", 2) + "";
					if (JSONCacheString != null && !JSONCacheString.equalsIgnoreCase("")) {
						// The cached upload entry must be JSON carrying a sha256-sum field; the
						// whole entry is logged.
						org.json.JSONObject uploadCache = new org.json.JSONObject(JSONCacheString);
						logger.log(Level.INFO, "Cache value for upload id {0} is {1}", new Object[]{uploadId, uploadCache});
						String checkSum = uploadCache.getString("sha256-sum");
						UploadedFile file = getUploadedFile(fileObj, contextPath, swUploadsDir, customerId, isCreatedFromTemplate, checkSum);
						installerUploadList.add(file);
						logger.log(Level.INFO, "uploaded file : {0} ", file);
					}
				} else {
					UploadedFile uploadFile = getUploadedFile(fileObj, contextPath, swUploadsDir, customerId, isCreatedFromTemplate, null);
					installerUploadList.add(uploadFile);
				}

			}

		return installerUploadList;
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception occurred while getting getUploadedFileList : \n", ex);
            throw new DCAPIException(DCAPIErrorCodes.SW_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error");
        }
    }

    /**
     * Compares the package's stored uninstall paths with newFilePaths by exact string match and
     * collects the UNINSTALL_FILE_ID of each stored path no longer listed; the delete step runs
     * only when the lookup of those ids finds rows.
     */
    private static void removeUnusedUninstallFilePaths(Long packageId, String[] newFilePaths) throws Exception {
        List<String> newFilePathList = Arrays.asList(newFilePaths);
        ArrayList FilePathIdsToRemove = new ArrayList();
        Criteria criteria = new Criteria(Column.getColumn("SWUninstallFiles", "PACKAGE_ID"), packageId, 0);
        DataObject datObj = SyMUtil.getPersistence().get("SWUninstallFiles", criteria); //remove all Old file paths from Db
        Iterator iter = datObj.getRows("SWUninstallFiles", criteria);
        while (iter.hasNext()) {
            Row row  = (Row) iter.next();
            String relativFilePath = (String)row.get("UNINSTALL_FILE_PATH");
            if(!newFilePathList.contains(relativFilePath)){
                FilePathIdsToRemove.add(row.get("UNINSTALL_FILE_ID"));
            }
        }
        
        Criteria delCriteria = new Criteria(Column.getColumn("SWUninstallFiles", "UNINSTALL_FILE_ID"),FilePathIdsToRemove.toArray(), 8);
                DataObject swPackageFilesDO = SyMUtil.getPersistence().get("SWUninstallFiles", delCriteria);
                if (!swPackageFilesDO.isEmpty()) {
                    SyMUtil.getPersistence().delete(criteria);
                }
    }

    /**
     * Moves one uploaded file into the package folder and returns an UploadedFile with its id and
     * checksum, or null when the entry has no fileID. Source and destination are canonicalised and
     * must start with the allowed upload root (the source may also be in the temp folder) before
     * the move; a failed check throws an internal error. The DCFiles location is then pointed at
     * the new context-relative path.
     */
    private static UploadedFile getUploadedFile(HashMap fileObj, String contextPath, String swuploadsDir, Long customerId, Boolean isCreatedFromTemplate, String checkSum) throws Exception {
        UploadedFile file = null;
        SWPackageUtil pkgUtil = new SWPackageUtil();
        try {
            FileAccess fileAccess = new FileAccess();
            String destPath = contextPath + File.separator + swuploadsDir + File.separator;
            String destCompletePath = pkgUtil.getSWRepositoryBaseDir() + File.separator + swuploadsDir + File.separator;
            if (fileObj.get("fileID") != null) {
                Long installerFileid = Long.parseLong(fileObj.get("fileID").toString());
                DataObject dataObject = getDCFileDetails(installerFileid);
                String sourcePath = (String) dataObject.getFirstValue("DCFiles", "FILE_SYSTEM_LOCATION");
                String sourceCompletePath = sourcePath;
                // Files still in the upload temp folder keep their absolute location; other
                // locations are context-relative and are rebased onto the repository base dir.
                if(!sourcePath.contains(FileService.dcFileTempFolder)) {
                    sourceCompletePath = pkgUtil.getSWRepositoryBaseDir() + sourcePath.replaceFirst(contextPath, "");
                }
                String fileName = (String) dataObject.getFirstValue("DCFiles", "FILE_NAME");
                // destPath is the context-relative location stored in DCFiles, destCompletePath
                // the absolute path on disk; both end with the file name.
                destPath = destPath + fileName;
                destCompletePath = destCompletePath + fileName;
                boolean isFileExists = ApiFactory.getFileAccessAPI().isFileExists(sourceCompletePath);
                if (isFileExists) {
                    // A file already at its destination is neither checked nor moved again.
                    if (!sourceCompletePath.equals(destCompletePath)) {
                        // Allowed root: canonical base dir plus the customer's upload dir, or the
                        // customer-independent upload dir when customerId is null.
                        String constantPath = new File(pkgUtil.getSWRepositoryBaseDir()).getCanonicalPath() + File.separator + (customerId == null ? pkgUtil.getSWUploadDirRelative("") : pkgUtil.getSWUploadDirRelative(customerId.longValue(), ""));
                        String normalizedSourcePath = Paths.get(new File(sourceCompletePath).getCanonicalPath()).normalize().toString();
                        String normalizedDestPath = Paths.get(new File(destCompletePath).getCanonicalPath()).normalize().toString();
                        if(!normalizedSourcePath.startsWith(new File(FileService.dcFileTempFolder).getCanonicalPath())&& !normalizedSourcePath.startsWith(constantPath)){
                            logger.log(Level.SEVERE, "The copy of file from {0} to {1} failed due to vulnerability in source path", new String[]{sourceCompletePath, destCompletePath});
                            throw new DCAPIException(DCAPIErrorCodes.SW_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error");
                        }
                        if(!normalizedDestPath.startsWith(constantPath)){
                            logger.log(Level.SEVERE, "The copy of file from {0} to {1} failed due to vulnerability in destination path", new String[]{sourceCompletePath, destCompletePath});
                            throw new DCAPIException(DCAPIErrorCodes.SW_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error");
                        }
                        // REPLACE_EXISTING lets the move overwrite a same-named file already in
                        // the folder.
                        ApiFactoryProvider.getFileAccessAPI().moveFile(sourceCompletePath, destCompletePath, StandardCopyOption.REPLACE_EXISTING);
                        fileAccess.updateFilePath(installerFileid,destPath);
                    }
                }
                else if(CustomerInfoUtil.isSAS && isCreatedFromTemplate && !sourceCompletePath.equals(destCompletePath)){
                    fileAccess.updateFilePath(installerFileid,destPath);
                }
                // Checksum order: the upload cache value when given; else "--" for isSAS template
                // packages; else the SHA-256 of the file at its destination.
                if(checkSum == null){
                     checkSum = CustomerInfoUtil.isSAS && isCreatedFromTemplate? "--" : ChecksumProvider.getInstance().GetSHA256HashFromFile(destCompletePath);
                }
                file = new UploadedFile(installerFileid, checkSum);
            }
            return file;
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception occurred while getting getUploadedFile : \n", ex);
            throw new DCAPIException(DCAPIErrorCodes.SW_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error");
        }
    }

    /**
     * Logs the name and a type label (1 msi, 3 mac, 4 ubuntu, 8 debian, anything else including 2
     * is "exe"), then writes the whole Package with the action text to the separate
     * PackageDetailsLogger.
     */
    public static void printPackageProperties(com.adventnet.sym.server.swpackage.Package swPackage, String action) {
        logger.log(Level.INFO, "\tPackage Name\t : {0}", new Object[]{swPackage.getName()});
        String packValue = "exe";
		int packageType = swPackage.getType();
		
        if(packageType == 1) {
			packValue = "msi";
		}else if(packageType == 3) {
			packValue = "mac";
		}else if(packageType == 4) {
            packValue = "ubuntu";
		}else if(packageType == 8) {
            packValue = "debian";
		}
        logger.log(Level.INFO, "\tPackage Type\t : {0}", packValue);
         Logger pkglogger = Logger.getLogger("PackageDetailsLogger");
         pkglogger.log(Level.INFO, "ACTION IS {0} {1} ", new Object[]{action,swPackage});
    }

    /**
     * For each SWPackageSourceURL row in the given DataObject, follows CSToSWPackageSourceURL to
     * its CHECKSUM_ID and deletes that ChecksumValues row, saving each deletion at once. A source
     * row without a mapping is only logged. Any exception stops the loop and is logged, not
     * thrown, so callers carry on even when some checksum rows remain.
     */
    public static void deleteChecksumRow(DataObject swpacksrcurlDO) {
        try {
            logger.log(Level.FINE, "deleteChecksumRow:: SWPackageSourceURL DO => "+swpacksrcurlDO);
            Iterator iter = swpacksrcurlDO.getRows("SWPackageSourceURL",(Criteria) null);
            
            while(iter.hasNext()){
                Row row = (Row) iter.next();
                Long swpackageId = (Long) row.get("SWPACKAGE_SOURCE_ID");
                
                Criteria csCriteria  = new Criteria(Column.getColumn("CSToSWPackageSourceURL","SWPACKAGE_SOURCE_ID"), swpackageId , 0);
                DataObject csDataObject = SyMUtil.getPersistence().get("CSToSWPackageSourceURL",csCriteria);
                if(!csDataObject.isEmpty()){
                    Row csRow = csDataObject.getRow("CSToSWPackageSourceURL", (Criteria) null);
                    Long checksum_id = (Long) csRow.get("CHECKSUM_ID");

                    Criteria checksumCriteria = new Criteria(Column.getColumn("ChecksumValues","CHECKSUM_ID"), checksum_id , 0);
                    DataObject checksumDataObject = SyMUtil.getPersistence().get("ChecksumValues", checksumCriteria);
                    
                    checksumDataObject.deleteRows("ChecksumValues", checksumCriteria);
                    SyMUtil.getPersistence().update(checksumDataObject);
                }else{
                    logger.log(Level.WARNING, "deleteChecksumRow:: CSToSWPackageSourceURL DO empty....");
                }
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Got exception in deleteChecksumRow() =>", ex);
        }
    }

    /**
     * Stores the package through SWPackageHandler, logs an add or clone event, and returns
     * statusMsg plus packageId when the stored DataObject is non-empty. Clones also increment the
     * source package's clone count. Windows and Mac packages (OS_PLATFORM 1 or 2) that are not
     * appx packages are then passed to checkSettingsAndAutopublish with customer, user and license
     * type. Any failure logs an error event and becomes an internal-error DCAPIException.
     */
    private static HashMap addPackageToRepository(com.adventnet.sym.server.swpackage.Package swPackage, DCUser dcuser,Long customerId, Long sourceCustomerId, String isSaveAs,Long sourcePackageId) throws Exception {
        HashMap returnMap = new HashMap();
        SWPackageUtil swPkgUtil = SWPackageUtil.getInstance();
        SWPackageHandler pkgHandler = new SWPackageHandler();
        DCEventLogUtil dcEventLogUtil = DCEventLogUtil.getInstance();
        try {
            logger.log(Level.INFO, "Adding package to repository..");
            // In a non-MSP setup a clone requested with customer -1 is stored under the current
            // customer instead.
            if((!CustomerInfoUtil.getInstance().isMSP()) && (customerId == -1L) && isSaveAs!= null && isSaveAs.equalsIgnoreCase("true")){
                customerId=CustomerInfoUtil.getInstance().getCustomerId();
            }
            DataObject packageDO = pkgHandler.addPackageToRepository(swPackage, dcuser.getUserID(), customerId, false,1L,sourceCustomerId);
            if(isSaveAs!= null && isSaveAs.equalsIgnoreCase("true")){
                String oldPackageName = swPkgUtil.getPackageName(sourcePackageId);
                pkgHandler.addClonePackageCount(sourcePackageId);
                // Event remarks carry two values separated by "@@@", e.g. "Old@@@New" for a clone,
                // or the platform text and the new name for a normal add.
                String remarksArgs = oldPackageName +"@@@"+swPackage.getName();
                dcEventLogUtil.addEvent(602, dcuser.getName(),null,"dc.sd.swpackage.new_package_cloned", remarksArgs,true);
                returnMap.put("statusMsg", I18N.getMsg("dc.sd.swpackage.new_package_cloned",new Object[]{oldPackageName,swPackage.getName()}));
            }
            else{
                int platform =swPackage.getPlatform();
                String remarksArgs = swPkgUtil.getPlatformInStr(platform) +"@@@"+swPackage.getName();
                dcEventLogUtil.addEvent(602, dcuser.getName(),null,"dc.sd.swpackage.new_manual_package_added", remarksArgs,true);
                returnMap.put("statusMsg", I18N.getMsg("dc.sd.swpackage.new_package_added",new Object[]{swPackage.getName()}));
            }
            if(!packageDO.isEmpty()){

                Row swPackageRow = packageDO.getRow("SWPackage");
                Long packId = (Long)swPackageRow.get("PACKAGE_ID");
                returnMap.put("packageId", packId);
                Integer osPlatform = (Integer) swPackageRow.get("OS_PLATFORM");
                if(osPlatform == 1 || osPlatform == 2) {
                    // Appx packages skip the autopublish step.
                    if(!new SWPublishPkgHandler().isAppxPkg(packId)) {
                        Row swPkgLicRow = packageDO.getRow("SWPkgLicenseDetails");
                        Integer packLic = (Integer)swPkgLicRow.get("PACKAGE_LICENSE_TYPE");
                        Properties prop = new Properties();
                        // A null customer is passed on as -1L in the autopublish properties.
                        if (customerId == null)
                        customerId = -1L;
                        prop.put("CUSTOMER_ID", customerId);
                        prop.put("dcUser", dcuser);
                        prop.put("userId", dcuser.getUserID());
                        prop.put("userName", dcuser.getName());
                        SWTemplateCreationUtil.checkSettingsAndAutopublish(packId, packLic, prop);
                    }
                }
           }
            return returnMap;
     } catch (Exception e) {
       logger.log(Level.WARNING, "Exception while adding software package", e);
       dcEventLogUtil.addEvent(603, dcuser.getName(),null,"dc.sd.swpackage.add_package_error", swPackage.getName(),true);
       throw new DCAPIException(DCAPIErrorCodes.SW_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error");
     }
   }

    /**
     * Modifies a stored package when the user has permission, else throws UNAUTHORIZED. It loads
     * the package DataObject, marks child rows for deletion, lets getModifiedPackageObject rebuild
     * files and paths, applies changes through SWPackageHandler, appends fresh checksum, DCFiles
     * and version rows, and regenerates package XML and metadata. Afterwards it logs an event, may
     * autopublish, and regenerates collection XML for collections of a published package. One
     * security log line is always written in finally.
     */
    public static HashMap modifyPackage(Long packageID, Map swPackageMap, DCUser dcuser, Long customerId) throws DCAPIException {
        HashMap returnMap = new HashMap();
        SWPackageHandler pkgHandler = new SWPackageHandler();
        JSONObject oneLineLogData = new JSONObject();
        String loggerAction = "Package_Modify";
        SWPackageUtil pkgUtil = new SWPackageUtil();
        try{
             oneLineLogData.put("PACKAGE_ID", packageID.toString());
             SWPackageUtil.getInstance().setSDOneLineLoggerProps(loggerAction, oneLineLogData, swPackageMap);
             Long userId = dcuser.getUserID();
             // Permission is checked before anything is loaded or changed.
             boolean isUserCandeleteorModify = pkgHandler.isUserHavingPermission(userId,packageID);
             if(isUserCandeleteorModify){
                 Column packageIDColumn    = Column.getColumn("SWPackage","PACKAGE_ID");
                 Criteria criteria = new Criteria(packageIDColumn, packageID, 0);
                 DataObject existingDO  =  pkgHandler.createSWData(criteria);
                 boolean isForAllCustomers = (Boolean)existingDO.getRow("SWPackage").get("IS_FOR_ALL_CUSTOMERS");
                 // Filter, uninstall, pre/post and action rows are deleted from the loaded
                 // DataObject so that the handler's modify calls below can write the new ones.
                 existingDO.deleteRows("SWPkgToFilterExpRel", (Criteria) null);
                 existingDO.deleteRows("SWUninstallDetails", (Criteria) null);
                 existingDO.deleteRows("Filter", (Criteria) null);
                 existingDO.deleteRows("FilterExpression", (Criteria) null);
                 existingDO.deleteRows("FilterComponentExpr", (Criteria) null);
                 existingDO.deleteRows("FilterComponentParams", (Criteria) null);
                 existingDO.deleteRows("SWPkgPrePostConfigRel", (Criteria) null);
                 existingDO.deleteRows("KillProcessAction", (Criteria) null);
                 existingDO.deleteRows("UninstallSoftwareAction", (Criteria) null);
                 
                 // A SWPackageVersion row carrying only the package id is passed to deleteRow; a
                 // new version DataObject is appended further down.
                 Row versionRowToBeDeleted = new Row("SWPackageVersion");
                 versionRowToBeDeleted.set("PACKAGE_ID", packageID);
                 existingDO.deleteRow(versionRowToBeDeleted);

                 // getModifiedPackageObject may rename folders, delete files and merge source rows
                 // into existingDO, so those changes are made before modifySWDataObject runs.
                 com.adventnet.sym.server.swpackage.Package modifiedPackage = getModifiedPackageObject(swPackageMap,existingDO,packageID,userId,customerId);
                 printPackageProperties(modifiedPackage, "MODIFY");

                 pkgHandler.modifySWDataObject(existingDO, modifiedPackage);
                 pkgHandler.modifySWPrePostDataObject(userId,customerId,existingDO, modifiedPackage,isForAllCustomers);
                 // Checksums are computed for the merged source rows after modifySWDataObject and
                 // appended when any exist.
                 DataObject csDataObj = getSWPackageCheckSum(existingDO);
                 if(!csDataObj.isEmpty()){
                    existingDO.append(csDataObj);
                 }
                 // DCFiles rows are appended so XML generation sees the file details.
                 existingDO = getDCFilesListObjForPackageId(existingDO);
                 DataObject versionDO = pkgHandler.addOrUpdateSWPackageVersion(packageID);
                 existingDO.append(versionDO);
                 // All-customer packages regenerate XML with the customer filter skipped for this
                 // thread; the finally block resets the flag even when generation fails, and the
                 // exception is rethrown.
                 if(isForAllCustomers){
                    CustomerInfoThreadLocal.setSkipCustomerFilter("true");
                    try{
                        // Generate the data XML file
                        pkgHandler.createXmlFile(existingDO, (String)existingDO.getFirstRow("SWPackagePath").get("PACKAGE_SOURCEFILE"),null);
                        pkgHandler.updateDataForAllCustomers();
                        pkgHandler.generateSWPackageData(-1L);
                    }
                    catch(Exception e){
                        throw e;
                    }
                    finally{
                        CustomerInfoThreadLocal.setSkipCustomerFilter("false");
                    }
                }
              else{
                pkgHandler.generateSWPackageData(customerId);
                DCMetaDataUtil.getInstance().addOrUpdateMasterRepository("swpackage", "swpackage", "swpackage.xml", 100, customerId);
                DCMetaDataUtil.getInstance().generateMasterMetaData(customerId);
                // Generate the data XML file
                pkgHandler.createXmlFile(existingDO, (String)existingDO.getFirstRow("SWPackagePath").get("PACKAGE_SOURCEFILE"),customerId);
              }
                int platform = modifiedPackage.getPlatform();
                String remarksArgs = pkgUtil.getPlatformInStr(platform)+"@@@"+modifiedPackage.getName();
                String loginName = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName();
                DCEventLogUtil.getInstance().addEvent(602, loginName,null,"dc.sd.swpackage.modify_package", remarksArgs,true);

                returnMap.put("statusMsg", I18N.getMsg("dc.sd.swpackage.modify_package",new Object[]{pkgUtil.getPlatformInStr(platform),modifiedPackage.getName()}));
                logger.log(Level.INFO, "********************************** Modified **************************************");

                SWPublishPkgHandler publishhandler = new SWPublishPkgHandler();
                // Autopublish reads the stored OS_PLATFORM and license type after the modification
                // has been applied.
                Properties swprop         = pkgUtil.getSWPacakgeProperty(packageID);
                Integer osPlatform        = (Integer)swprop.get("OS_PLATFORM");
                if(osPlatform == 1 || osPlatform == 2) {
                    Integer packLic       = publishhandler.getPackageLicenseType(packageID);
                    Properties prop = new Properties();
                    prop.put("CUSTOMER_ID", customerId);
                    prop.put("dcUser", dcuser);
                    prop.put("userId", dcuser.getUserID());
                    prop.put("userName", dcuser.getName());
                    SWTemplateCreationUtil.checkSettingsAndAutopublish(packageID, packLic, prop);
                }
                 // Published packages push a new target version and XML to every associated
                 // collection; null collection ids are skipped.
                 DataObject  pkgPublishedDO = publishhandler.isPkgPublished(packageID,true);
                 boolean isPackagePublished = !pkgPublishedDO.isEmpty();
                 if(isPackagePublished){
                     ArrayList affectedCollnList = publishhandler.getAssociatedCollectionIdsList(packageID);
                      if (affectedCollnList != null) {
                         for (int i = 0; i < affectedCollnList.size(); i++) {
                             Long collectionId = (Long) affectedCollnList.get(i);
                             if (collectionId != null) {
                                 TargetBasedConfigHandler.getInstance().updateTargetCollnVersionsAndGenerateXml(collectionId);
                             }
                          }
                  }
                 }
                 oneLineLogData.put("REMARKS", "SUCCESS");
             }
             else{
                 logger.log(Level.WARNING, "This package is not accessible to modify...");
                 String returnVal = I18N.getMsg("dc.admin.credmgr.deletin_failed_access_denied");
                 throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.ACCESS_DENIED, returnVal);
             }
        }
        catch(DCAPIException ex) {
            oneLineLogData.put("REMARKS", "Failed due to : "+ex.getMessage());
            throw ex;
        }
        catch(Exception ex) {
            logger.log(Level.SEVERE, "Exception while modifying software package", ex);
            oneLineLogData.put("REMARKS", "Failed due to : "+ex.getMessage());
            // Non-API exceptions are reported with CONFIG_INTERNAL_ERROR.
            throw new DCAPIException(DCAPIErrorCodes.CONFIG_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error");
        }finally{
            SecurityOneLineLogger.log("Software_Deploy", loggerAction,oneLineLogData,
                    Level.INFO);
        }
           return returnMap;
    }

	/**
	 * Computes a checksum for each SWPackageSourceURL row of the package and returns all
	 * ChecksumValues rows in one DataObject, while each CSToSWPackageSourceURL mapping row is
	 * saved right away. The location is the row's URL or, when null, the DCFiles location. The
	 * SWPackage row must be in the given DataObject to tell template packages apart. Any failure
	 * is rethrown as RuntimeException.
	 */
	private static DataObject getSWPackageCheckSum(DataObject swpacksrcurlDO) {

		DataObject csDataobj = null;

		new FileAccess();
		SWPackageHandler pkgHandler = new SWPackageHandler();
		/**
		 * Calculate CheckSum for each uploaded Packages.
		 */
		try {

			Iterator iter = swpacksrcurlDO.getRows("SWPackageSourceURL", (Criteria) null);
			csDataobj = SyMUtil.getPersistence().constructDataObject();

			SWPackageUtil util = SWPackageUtil.getInstance();

			String baseDir = util.getSWRepositoryBaseDir();
			String contextPath = util.getContextPath();
			
			Row swPackageRow = swpacksrcurlDO.getRow("SWPackage");
			Boolean isTemplatePkg = (Boolean)swPackageRow.get("IS_CREATED_FROM_TEMPLATE");
			while (iter.hasNext()) {

				Row swpacksrcurlrow = (Row) iter.next();
				Long packageId = (Long) swpacksrcurlrow.get("PACKAGE_ID");
				new Criteria(Column.getColumn("SWPkgToCustomerRel", "PACKAGE_ID"), packageId, 0);
				String downloadURL = (String) swpacksrcurlrow.get("URL");
				// Rows converted to FILE_ID have no URL, so their location comes from DCFiles.
				if(downloadURL==null) {
					Long fileId = (Long) swpacksrcurlrow.get("FILE_ID");
					DataObject dataObject = getDCFileDetails(fileId);
					downloadURL = (String) dataObject.getFirstValue("DCFiles", "FILE_SYSTEM_LOCATION");
				}
				// E.g. a location made of the context path followed by /sw305/setup.exe becomes
				// the base dir plus \sw305\setup.exe on Windows; replaceFirst treats the context
				// path as a regular expression.
				String fullPath = baseDir + downloadURL.replace('/', File.separatorChar).replaceFirst(contextPath, "");
				DataObject dataobj = SyMUtil.getPersistence().constructDataObject();
				// An empty checksum map from the template, or one whose checksum is not marked
				// updated, falls back to hashing the file on disk with SHA-256.
				if(CustomerInfoUtil.isSAS && isTemplatePkg) {	//For SAS template packages, checksum values of the template are used when available.
					Row swPackageToPatchRelRpw = swpacksrcurlDO.getRow("SWPackageToPatchRel");
					Long patchId = (Long)swPackageToPatchRelRpw.get("PATCHID");
					pkgHandler.getUrlAndChecksumMap(patchId+"");
					String extDownloadUrl = (String) swpacksrcurlrow.get("EXTERNAL_DOWNLOAD_URL");
					Long patchIdChecksum = patchId;
					Long fileIdForTemplate = (Long) swpacksrcurlrow.get("FILE_ID");
					DataObject doDCFile = getDCFileDetails(fileIdForTemplate);
					String fileNameFromDCFiles = (String) doDCFile.getFirstValue("DCFiles", "FILE_NAME");
					HashMap checkSumMap = pkgHandler.getCheckSumValuesForTemplatePkg(patchIdChecksum,fileNameFromDCFiles);
					if(!checkSumMap.isEmpty()) {
						Boolean checkSumUpdated = (Boolean)checkSumMap.get("checkSumUpdated");
						if(!checkSumUpdated)
							dataobj = ChecksumUtil.getInstance().addOrUpdateSHA256CheckSumValues(null, downloadURL, fullPath);
						else
							dataobj = pkgHandler.addOrUpdateCheckSumValuesForSASPkg(downloadURL, (String)checkSumMap.get("checkSum"), (String)checkSumMap.get("checkSumType"));						
					}
					else {
						dataobj = ChecksumUtil.getInstance().addOrUpdateSHA256CheckSumValues(null, downloadURL, fullPath);
					}
					
				}
				else {
					dataobj = ChecksumUtil.getInstance().addOrUpdateSHA256CheckSumValues(null, downloadURL, fullPath);
				}
				
				logger.log(Level.FINE, "CHECKSUMVALUE DO return from addOrUpdateCheckSumValues() =>" + dataobj);
				csDataobj.append(dataobj);
				// The returned checksum DataObject must contain a ChecksumValues row; its
				// CHECKSUM_ID links the mapping row to this source row.
				Row csRow1 = dataobj.getRow("ChecksumValues", (Criteria) null);
				DataObject mapTbledataobj = SyMUtil.getPersistence().constructDataObject();
				Row csMapRow = new Row("CSToSWPackageSourceURL");
				csMapRow.set("SWPACKAGE_SOURCE_ID", (Long) swpacksrcurlrow.get("SWPACKAGE_SOURCE_ID"));
				csMapRow.set("CHECKSUM_ID", (Long) csRow1.get("CHECKSUM_ID"));
				mapTbledataobj.addRow(csMapRow);
				// Each mapping row is saved immediately per source row, separately from the
				// checksum rows the caller appends and saves.
				SyMUtil.getPersistence().add(mapTbledataobj);

			}

		} catch (Exception ex) {
			// Any failure is logged and passed on to the caller.
			logger.log(Level.SEVERE, "Got Exception in getSWPackageCheckSum().... ", ex);
			throw new RuntimeException(ex);
		}

		return csDataobj;
	}

	/**
	 * Maps type codes to lower-case names: 1 msi, 2 exe, 3 mac, 4 ubuntu, 8 debian, 32 redhat; any
	 * other code yields "linux".
	 */
	private static String getPackageTypeString(int packageType) {
		String pkgType = "linux";

		if (packageType == 1) {
			pkgType = "msi";
		} else if (packageType == 2) {
			pkgType = "exe";
		} else if (packageType == 3) {
			pkgType = "mac";
		} else if (packageType == 4) {
			pkgType = "ubuntu";
		} else if (packageType == 8) {
			pkgType = "debian";
		} else if (packageType == 32) {
			pkgType = "redhat";
		}

		return pkgType;
	}

	/**
	 * Capitalised names for 1, 2, 3 and 8; every other code, 4 included, gives "Ubuntu".
	 */
	private static String getPackageTypeResString(int packageType) {
		String pkgType = "Ubuntu";

		if (packageType == 1) {
			pkgType = "Msi";
		} else if (packageType == 2) {
			pkgType = "Exe";
		} else if (packageType == 3) {
			pkgType = "Mac";
		} else if (packageType == 8) {
			pkgType = "Debian";
		}

		return pkgType;
	}

	/**
	 * 1 gives "commercial" and any other code "nonCommercial", the reverse of the license mapping
	 * in getSoftwarePackageObj.
	 */
	private static String getPackageLicenseString(int licenseType) {
		String licType = "nonCommercial";

		if (licenseType == 1) {
			licType = "commercial";
		}

		return licType;
	}

	/**
	 * 2 gives "x64", anything else "x32", the reverse of the architecture mapping in
	 * getSoftwarePackageObj.
	 */
	private static String getPackageArchiString(int archiType) {
		String architectureType = "x32";
		if (archiType == 2) {
			architectureType = "x64";
		}

		return architectureType;
	}

	/**
	 * Types 1 and 2 are Windows, 3 is Mac, all others Linux.
	 */
	private static String getPlatformFromType(int packageType) {
		String platform = "linux";
		if (packageType == 1 || packageType == 2) {
			platform = "windows";
		} else if (packageType == 3) {
			platform = "mac";
		}
		return platform;
	}

	/**
	 * Option 1 gives "httpUpload"; 0 and any other value give "networkShare".
	 */
	private static String getSourceTypeStr(int sourceOption) throws Exception {
		String source = "networkShare";
		if (sourceOption == 1) {
			source = "httpUpload";
		}
		return source;
	}

	/**
	 * Reads the package's SWPackageSourceURL rows and returns key 0 with install files
	 * (PACKAGE_INSTALL_TYPE 0 or 2) and key 1 with all other types, each entry a map of fileID and
	 * fileName; a key is present only when its list is non-empty. Rows still carrying a URL are
	 * converted on the way and saved with one update. An error is logged and leaves the returned
	 * map empty, since the keys are put only after the loop.
	 */
	private static Map getUploadedFileList(Long packId, Long customerId) {
		SWPackageUtil pkgUtil = new SWPackageUtil();
		Map fileList = new HashMap();
		ArrayList installfileList = new ArrayList();
		ArrayList uninstallfileList = new ArrayList();
		try {
			FileAccess dcFileAccess = new FileAccess();
			Boolean updateDObj = false;
			Criteria criteria = new Criteria(Column.getColumn("SWPackageSourceURL", "PACKAGE_ID"), packId, 0);
			DataObject datObj = SyMUtil.getPersistence().get("SWPackageSourceURL", criteria);
			Iterator iter = datObj.getRows("SWPackageSourceURL", criteria);
			while (iter.hasNext()) {
				Row row = (Row) iter.next();
				String sourceURL = (String) row.get("URL");
				Long sourceId = (Long) row.get("SWPACKAGE_SOURCE_ID");
				int installType = (Integer) row.get("PACKAGE_INSTALL_TYPE");
				HashMap fileHash = new HashMap();
				// Rows with a URL: the URL is converted to platform separators and rebased onto
				// the repository base dir to find or create a file id for it.
				if (sourceURL != null) {
					sourceURL = sourceURL.replace('/', File.separatorChar);
					String completePath = pkgUtil.getSWRepositoryBaseDir()
							+ sourceURL.replaceFirst(pkgUtil.getContextPath(), "");
					String fileName = ApiFactory.getFileAccessAPI().getFileName(sourceURL);
					Long fileId = SWTemplateCreationUtil.getFileId(fileName, completePath, sourceURL, customerId);

					fileHash.put("fileID", fileId);
					fileHash.put("fileName", fileName);

					Row sourceRow = new Row("SWPackageSourceURL");
					sourceRow.set("SWPACKAGE_SOURCE_ID", sourceId);
					sourceRow.set("FILE_ID", fileId);
					sourceRow.set("PACKAGE_ID", packId);
					sourceRow.set("PACKAGE_INSTALL_TYPE", installType);
					// Clearing URL and COMPLETE_URL makes the row FILE_ID-based, so later calls
					// take the other branch for it.
					sourceRow.set("URL", null);
					sourceRow.set("COMPLETE_URL", null);
					datObj.updateRow(sourceRow);

					dcFileAccess.updateFilePath(fileId, sourceURL);
					updateDObj = true;
				} else {
					Long fileId = (Long) row.get("FILE_ID");
					DataObject dataObject = getDCFileDetails(fileId);
					String fileName = (String) dataObject.getFirstValue("DCFiles", "FILE_NAME");
					fileHash.put("fileID", fileId);
					fileHash.put("fileName", fileName);

					// For FILE_ID rows, a DCFiles location equal to the absolute path under the
					// repository base dir (folder named after the package name) is rewritten to
					// the context-relative form.
					String packageName = pkgUtil.getPackageName(packId);
					String swuploadDir;
					if (customerId == null) {
						swuploadDir = pkgUtil.getSWUploadDirRelative(packageName);
					} else {
						swuploadDir = pkgUtil.getSWUploadDirRelative(customerId.longValue(), packageName);
					}
					String folderPath = pkgUtil.getSWRepositoryBaseDir() + File.separator + swuploadDir
							+ File.separator + fileName;
					String pathInDB = (String) dataObject.getFirstValue("DCFiles", "FILE_SYSTEM_LOCATION");
					if (pathInDB.equalsIgnoreCase(folderPath)) {
						String commonPath = pkgUtil.getContextPath() + File.separator + swuploadDir + File.separator
								+ fileName;
						dcFileAccess.updateFilePath(fileId, commonPath);
					}
				}
				// Install types 0 and 2 count as install files; every other type is filed under
				// key 1.
				Integer install_type = (Integer) row.get("PACKAGE_INSTALL_TYPE");
				if (install_type == 0 || install_type == 2) {
					installfileList.add(fileHash);
				} else {
					uninstallfileList.add(fileHash);
				}
			}
			if (updateDObj) {
				SyMUtil.getPersistence().update(datObj);
			}
			if (installfileList.size() > 0) {
				fileList.put(0, installfileList);
			}
			if (uninstallfileList.size() > 0) {
				fileList.put(1, uninstallfileList);
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "Exception occurred getting uploaded file list", e);
		}
		return fileList;
	}

	/**
	 * Returns the package's stored uninstall file paths in row order; errors are swallowed and the
	 * list built so far is returned.
	 */
	private static ArrayList getUninstallFilePathList(Long packId) {
		ArrayList fileList = new ArrayList();
		try {
			Criteria criteria = new Criteria(Column.getColumn("SWUninstallFiles", "PACKAGE_ID"), packId, 0);
			DataObject datObj = SyMUtil.getPersistence().get("SWUninstallFiles", criteria);
			Iterator iter = datObj.getRows("SWUninstallFiles", criteria);
			while (iter.hasNext()) {
				Row row = (Row) iter.next();
				String relativFilePath = (String) row.get("UNINSTALL_FILE_PATH");
				fileList.add(relativFilePath);
			}

		} catch (Exception e) {
		}
		return fileList;
	}

    /**
     * Builds the package view map for the API from the package DataObject: names, type, platform,
     * license, source type, deletion state, creator, and per-platform commands, uploads, MSI/EXE
     * settings and pre/post configuration lists, then file names, permission and archive state. A
     * missing package gives only a statusMsg entry. Any exception is logged and the map built so
     * far is returned, so callers may get a partial map.
     */
    public static HashMap populatePackageDetails(Long packageId, DCUser dcUser, Long customerId) {
        HashMap packageMap = new HashMap();
        SWPackageHandler swPackageHandler = new SWPackageHandler();
        new FileAccess();
        HashMap statusMap = new HashMap();
        try {
            Criteria swPackageCri = new Criteria(Column.getColumn("SWPackage", "PACKAGE_ID"), packageId, 0);
            DataObject swPackageDO = swPackageHandler.createSWData(swPackageCri);
            if (swPackageDO.isEmpty()) {
                logger.log(Level.WARNING, "No Such SWPackage data in DB...");
                packageMap.put("statusMsg", "No Such SWPackage data in DB");
                return packageMap;
            }
            ((Integer) swPackageDO.getFirstValue("SWPackage", "OS_PLATFORM")).intValue();
            swPackageHandler.getSharePathValue(customerId);
            // HTTP_URL_OPTION decides sourceType and whether uploaded file lists are read.
            int packageRepOption = (Integer) swPackageDO.getFirstValue("SWPackage", "HTTP_URL_OPTION");
            packageMap.put("name", swPackageDO.getFirstValue("SWPackage", "PACKAGE_NAME").toString());
            packageMap.put("applicationName", swPackageDO.getFirstValue("SWPackage", "APPLICATION_NAME").toString());
            int packageType = (Integer) swPackageDO.getFirstValue("SWPackage", "PACKAGE_TYPE");
            packageMap.put("type", PackageUtil.getPackageTypeString(packageType));
            packageMap.put("manufacturer", swPackageDO.getFirstValue("SWPackage", "PACKAGE_MANUFACTURER"));
            packageMap.put("version", swPackageDO.getFirstValue("SWPackage", "PACKAGE_VERSION"));
            packageMap.put("language", swPackageDO.getFirstValue("SWPackage", "PACKAGE_LANGUAGE"));
            packageMap.put("description", swPackageDO.getFirstValue("SWPackage", "PACKAGE_DESC"));
            packageMap.put("platform", PackageUtil.getPlatformFromType(packageType));
            int licenseType = (Integer) swPackageDO.getFirstValue("SWPkgLicenseDetails", "PACKAGE_LICENSE_TYPE");
            packageMap.put("licenseType", PackageUtil.getPackageLicenseString(licenseType));
            packageMap.put("isAllCustomerPkg", swPackageDO.getFirstValue("SWPackage", "IS_FOR_ALL_CUSTOMERS"));
            packageMap.put("isCreatedFromTemplates", swPackageDO.getFirstValue("SWPackage", "IS_CREATED_FROM_TEMPLATE"));
            packageMap.put("sourceType", PackageUtil.getSourceTypeStr(packageRepOption));
            //get Deletion status
            statusMap.putAll(PackageUtil.getDeletionStatus(packageId));
            boolean isDeletionInProgress = false;
            final String status = (String) statusMap.get("status");
            // Status "1" means deletion is in progress; getDeletionStatus returns "3" when no
            // status is recorded.
            if (status.equals("1")) {
                isDeletionInProgress = true;
            }
            packageMap.put("isDeletionInProgress", isDeletionInProgress);
            final int osPlatform = (Integer) swPackageDO.getFirstValue("SWPackage", "OS_PLATFORM");
            final String installCommand = (String) swPackageDO.getFirstValue("SWPackageInstall", "INSTALL_CMD_PARAMS");
            final String uninstallCommand = (String) swPackageDO.getFirstValue("SWPackageUninstall", "UNINSTALL_CMD");
            String rootPath = swPackageDO.getFirstValue("SWPackage", "ROOT_PATH").toString();
            Boolean isCreatedFromTemplate = Boolean.valueOf(swPackageDO.getFirstValue("SWPackage", "IS_CREATED_FROM_TEMPLATE").toString());
            Boolean isForAllCust = Boolean.valueOf(swPackageDO.getFirstValue("SWPackage", "IS_FOR_ALL_CUSTOMERS").toString());
            // Scoped-technician flag: true only for all-customer template packages viewed by a
            // user without the Settings_Write role.
            Boolean isScopedTechAllCustomerPkg = (isForAllCust && isCreatedFromTemplate) && !dcUser.isUserInRole("Settings_Write");
            Long packageCreatedUser = Long.valueOf(swPackageDO.getFirstValue("SWPackageToDCUserRel", "DC_USER_ID").toString());
            packageMap.put("packageCreatedBy", SYMClientUtil.getUserNameforUserID(packageCreatedUser));
            packageMap.put("isScopedTechAllCustomerPkg", isScopedTechAllCustomerPkg);

            if (osPlatform == 2) { //TO DO for other platform
                Hashtable macProperties = new Hashtable();
                macProperties.put("installationCommand", installCommand);// no i18n
                macProperties.put("uninstallationCommand", uninstallCommand);// no i18n
                HashMap uninstallScriptFilObj = new HashMap();
                if (packageRepOption == 1) {                                                        // if package created from File upload
                    Map fileList = new HashMap();
                    // MSP all-customer packages list their files without a customer id; other
                    // packages use the caller's customer.
                    if (CustomerInfoUtil.getInstance().isMSP() && isForAllCust) {
                        fileList = getUploadedFileList(packageId, null);
                    } else {
                        fileList = getUploadedFileList(packageId, customerId);
                    }
                    Iterator iter = fileList.entrySet().iterator();
                    while (iter.hasNext()) {
                        Map.Entry entry = (Map.Entry) iter.next();
                        Integer type = (Integer) entry.getKey();
                        if (type == 1) {                                                            // if File is of Type 1 (ie. Uninstall Script File)
                            ArrayList uninstallList = (ArrayList) entry.getValue();
                            // Only the first uninstall entry is reported as uninstallScriptFile.
                            HashMap uninstallMap = (HashMap) uninstallList.get(0);
                            Long uninstallScriptFileId = (Long) uninstallMap.get("fileID");
                            DataObject dObj = null;
                            DataObject dObject = getDCFileDetails(uninstallScriptFileId);
                            uninstallScriptFilObj.put("fileID", uninstallScriptFileId);
                            uninstallScriptFilObj.put("fileName", (String) dObject.getFirstValue("DCFiles", "FILE_NAME"));
                        } else {
                            // The install file list (key 0) becomes uploadedFile.
                            packageMap.put("uploadedFile", entry.getValue());
                        }
                    }
                }
                // Mac uninstall file paths are listed for every Mac package, network share ones
                // included.
                ArrayList filePathList = getUninstallFilePathList(packageId);
                macProperties.put("uninstallDetails", filePathList);

                if (uninstallScriptFilObj.size() > 0) {
                    macProperties.put("uninstallScriptFile", uninstallScriptFilObj);
                }

                packageMap.put("macProperties", macProperties);
            }

            if (osPlatform == 1) { //TO DO for other platform
                // TIMEOUTVALUE is in milliseconds and shown in whole hours, e.g. 7,200,000 gives
                // "2" and 5,400,000 gives "1" because the long division drops the remainder.
                Long timeoutValueinHours = (Long) swPackageDO.getFirstValue("SWPackage", "TIMEOUTVALUE") / (3600000);
                packageMap.put("timeOut", timeoutValueinHours.toString());
                int architecture = (Integer) swPackageDO.getFirstValue("SWPackage", "ARCHITECTURE");
                packageMap.put("architecture", PackageUtil.getPackageArchiString(architecture));
                //rootPath - common for all sourceOptions
                if (packageRepOption == 0) {
                    packageMap.put("rootPath", swPackageDO.getFirstValue("SWPackage", "ROOT_PATH"));
                }
                if (packageRepOption == 1) {                                                        // if package created from File upload
                    //rootName - need to check for customer -> customerId and isScopedTech for all customers etc... -> UploadFile Check
                    Map fileList = new HashMap();
                    if (CustomerInfoUtil.getInstance().isMSP() && isForAllCust) {
                        fileList = getUploadedFileList(packageId, null);
                    } else {
                        fileList = getUploadedFileList(packageId, customerId);
                    }
                    Iterator iter = fileList.entrySet().iterator();
                    while (iter.hasNext()) {
                        Map.Entry entry = (Map.Entry) iter.next();
                        Integer type = (Integer) entry.getKey();
                        if (type == 0) {                                                            // if File is of Type 0 (ie. Main Installer File)
                            packageMap.put("uploadedFile", entry.getValue());
                        }
                    }
                }

                Row settingsRow = swPackageDO.getRow("SWPackageSettings");
                // MSI and EXE settings are added only when a SWPackageSettings row exists; the MSI
                // transform name is "" when no transform row exists.
                if (swPackageDO.size("SWPackageSettings") > 0 && settingsRow != null) {
                    if (packageType == 1) {                                                             // package created from msi
                        Hashtable msiProperties = new Hashtable();
                        packageMap.put("enableLogging", settingsRow.get("ENABLE_LOGGING"));
                        msiProperties.put("msiDisableAddOrRemove", settingsRow.get("DISABLE_ADDREMOVE_UNINST"));
                        msiProperties.put("installationProperties", installCommand);
                        msiProperties.put("uninstallationProperties", uninstallCommand);
                        Row msiTransformRow = swPackageDO.getRow("SWPackageTransforms");
                        String transformFile = "";
                        if (swPackageDO.size("SWPackageTransforms") > 0 && msiTransformRow != null) {
                            transformFile = msiTransformRow.get("TRANSFORMS_FILE").toString();
                        }
                        msiProperties.put("mstFileName", transformFile);
                        msiProperties.put("msiFileName", swPackageDO.getFirstValue("SWPackage", "PACKAGE_PATH"));
                        packageMap.put("msiProperties", msiProperties);
                    } else if (packageType == 2) {                                                      // if package created from exe
                        packageMap.put("exitCode", (settingsRow.get("INSTALL_MUL_EXIT_CODES")));
                        Hashtable exeProperties = new Hashtable();
                        exeProperties.put("installationCommand", installCommand);
                        exeProperties.put("uninstallationCommand", uninstallCommand);
                        packageMap.put("exeProperties", exeProperties);
                    }
                }
                //pre-Install, post-Install, pre-Uninstall, post-Uninstall
                SWPrePostPackageHandler prePosthandler = SWPrePostPackageHandler.getInstance();
                // Rows are sorted by ORDER_OF_DEPLOYMENT so each list comes back in the order
                // stored by constructConfigDataDOList.
                swPackageDO.sortRows("SWPkgPrePostConfigRel", new SortColumn[]{ new SortColumn(Column.getColumn("SWPkgPrePostConfigRel", "ORDER_OF_DEPLOYMENT"), true) });
                ArrayList preInsConfigList;
                // With filter-expression rows present the four lists are built as filter arrays,
                // otherwise as plain config arrays; codes 1 to 4 match PRE_INSTALL_CONFIGS to
                // POST_UNINSTALL_CONFIGS.
                if (swPackageDO.containsTable("SWPkgToFilterExpRel")) {
                    preInsConfigList = prePosthandler.constructFilterArrayFromDO(1, swPackageDO);
                } else {
                    preInsConfigList = prePosthandler.constructConfigArrayFromDO(1, swPackageDO);
                }
                packageMap.put("preInstallConfigs", preInsConfigList);

                ArrayList postInsConfigList;
                if (swPackageDO.containsTable("SWPkgToFilterExpRel")) {
                    postInsConfigList = prePosthandler.constructFilterArrayFromDO(2, swPackageDO);
                } else {
                    postInsConfigList = prePosthandler.constructConfigArrayFromDO(2, swPackageDO);
                }
                packageMap.put("postInstallConfigs", postInsConfigList);

                ArrayList preUninstallConfigList;
                if (swPackageDO.containsTable("SWPkgToFilterExpRel")) {
                    preUninstallConfigList = prePosthandler.constructFilterArrayFromDO(3, swPackageDO);
                } else {
                    preUninstallConfigList = prePosthandler.constructConfigArrayFromDO(3, swPackageDO);
                }
                packageMap.put("preUninstallConfigs", preUninstallConfigList);

                ArrayList postUninstallConfigList;
                if (swPackageDO.containsTable("SWPkgToFilterExpRel")) {
                    postUninstallConfigList = prePosthandler.constructFilterArrayFromDO(4, swPackageDO);
                } else {
                    postUninstallConfigList = prePosthandler.constructConfigArrayFromDO(4, swPackageDO);
                }
                packageMap.put("postUninstallConfigs", postUninstallConfigList);
            }
            // isCreatedFromTemplates
            String uploadedFileStr = "";
            // Template packages and MSP all-customer packages list file names without a customer
            // id.
            if (isCreatedFromTemplate || (CustomerInfoUtil.getInstance().isMSP() && isForAllCust)) {
                uploadedFileStr = getUploadedFileNamesAsStr(packageId, rootPath, null);
            } else {
                uploadedFileStr = getUploadedFileNamesAsStr(packageId, rootPath, customerId);
            }
            packageMap.put("uploadedFileNames", uploadedFileStr);

            //userCandeleteorModify // isUserHavingPermission
            boolean isUserCandeleteorModify = swPackageHandler.isUserHavingPermission(dcUser.getUserID(), packageId);
            packageMap.put("userCandeleteorModify", isUserCandeleteorModify);
            //archiving
            boolean isPkgArchived = false;
            Integer pkgState = (Integer) com.adventnet.sym.server.util.DBUtil.getValueFromDB("SWPackage", "PACKAGE_ID", packageId, "PACKAGE_STATE");
            // PACKAGE_STATE 1 marks an archived package, the same value getArchivedPackages
            // selects.
            if ((pkgState != null) && (pkgState == 1)) {
                isPkgArchived = true;
            }
            packageMap.put("isPkgArchived", isPkgArchived);

        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception while Populating the software package details..", e);
        }
        return packageMap;
    }

    /**
     * Returns the stored uninstall file paths of a package like getUninstallFilePathList, but logs
     * errors instead of ignoring them.
     */
    private static ArrayList getUploadedFilePathList(Long packId) {
        ArrayList fileList = new ArrayList();
        try {
            Criteria criteria = new Criteria(Column.getColumn("SWUninstallFiles", "PACKAGE_ID"), packId, 0);
            DataObject datObj = SyMUtil.getPersistence().get("SWUninstallFiles", criteria);
            Iterator iter = datObj.getRows("SWUninstallFiles", criteria);
            while (iter.hasNext()) {
                Row row = (Row) iter.next();
                String relativFilePath = (String) row.get("UNINSTALL_FILE_PATH");
                fileList.add(relativFilePath);
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception occurred getting uploaded file list", e);
        }
        return fileList;
    }

    /**
     * Builds the pre/post configuration collection of a package: a collection DataObject, one
     * configuration DataObject per requested config and SWPkgPrePostConfigRel rows, handed to
     * ConfigRequestHandler. An add without configs, or a modify without configs and without an
     * existing collection, returns an empty DataObject. A modify with an existing collection uses
     * request 4 and fills config data ids into the relation rows; otherwise request 2 creates a
     * collection and a package-to-collection row is added.
     */
    public static DataObject populatePrePostConfigData(Long userId, Row packageRow, com.adventnet.sym.server.swpackage.Package swPackage, Long customerId, Long sourceCustId, boolean isModify) throws Exception {
        DataObject collectionConfigDO = null;
        SWPrePostPackageHandler prePostHandler = SWPrePostPackageHandler.getInstance();
        try {
            collectionConfigDO = SyMUtil.getPersistence().constructDataObject(); //DO for collection and config

            //Prepare createCollnDO
            boolean isCreatedFromTemplate = (Boolean) packageRow.get("IS_CREATED_FROM_TEMPLATE");
            DataObject collectionDO = createPrePostCollectionDO(swPackage, customerId, isCreatedFromTemplate);

            //construct the list of configurationDO
            ArrayList configurationArraylist = constructConfigDataDOList(userId, packageRow, swPackage, customerId);
            //config list
            List configDOList = null;
            DataObject swPkgToconfigdataDO = null;
            //get List DO
            HashMap map = (HashMap) configurationArraylist.get(0);
            configDOList = (List) map.get("configDOList");
            swPkgToconfigdataDO = (DataObject) map.get("configdataDO");

            // On add, an empty config list returns before any collection is created.
            if(!isModify && (configDOList.size() == 0)) {
                logger.log(Level.INFO, "No Pre Post Activities are added");
                return collectionConfigDO;
            }
            Properties collProps = PackageUtil.getDefaultCollnProps(userId);
            collProps.put("collectionDO", collectionDO);
            collProps.put("configDOList", configDOList);
            // Config ids in the list switch on the file-folder, shortcut, registry and custom
            // script flags.
            collProps = setConfigSpecificProps(collProps, configDOList);
            collProps.put("isConfigApi", true);
            collProps.put("clonedConfig" , swPackage.isCloned);
            if (sourceCustId != null) {
                collProps.put("sourceCustId", sourceCustId);
            }
            Long collectionID = 0L;
            if (isModify) {
                Long packageId = (Long) packageRow.get("PACKAGE_ID");
                // A collection id of 0 is treated as no existing pre/post collection for the
                // package.
                collectionID = prePostHandler.getCollectionIdFromPkgId(packageId);
                if (collectionID != 0) {
                    logger.log(Level.INFO, "Pre Post Activities while modification, Collection id : ", collectionID);
                    collProps.put("collectionId", collectionID);
                    collProps.put("isModified", true);
                    collProps.put("time", SyMUtil.getCurrentTime());
                } else {
                    // Modify without an existing collection and without configs has nothing to
                    // create.
                    if (collectionID == 0 && configDOList.size() == 0) {
                        logger.log(Level.INFO, "No Pre Post Activities are added while modification");
                        return collectionConfigDO;
                    }
                }
            }

            ConfigRequestHandler crh = new ConfigRequestHandler();
            logger.log(Level.INFO, "ConfigRequestHandling begins- pre handling->persist->post handling for configs");
            if (isModify && (collectionID != 0)) {
                collProps = crh.handleRequest(4, collProps);
                swPkgToconfigdataDO = prePostHandler.setConfigDataId(collProps, swPkgToconfigdataDO);
            } else {
                collProps = crh.handleRequest(2, collProps);
                // New collections get a package-to-collection relation row built from the
                // handler's result properties.
                Row swpkgToCollnRel = prePostHandler.setswPkgPrePostCollnRow(collProps, packageRow);
                collectionConfigDO.addRow(swpkgToCollnRel);
            }

            logger.log(Level.INFO, "ConfigRequestHandling successfully completed for configs");
            // Relation rows go in last, so the result holds the new collection relation row (new
            // collections only) and every SWPkgPrePostConfigRel row.
            collectionConfigDO.append(swPkgToconfigdataDO);
        } catch (Exception e) {
            throw e;
        }
        return collectionConfigDO;
    }

    private static DataObject createPrePostCollectionDO(com.adventnet.sym.server.swpackage.Package swPackage, Long customerID, boolean isCreatedFromtemplate) throws SyMException {
        String description = "Package Collection";
        // Name is "Package_" plus the package name cut to 100 characters, e.g. a 120-character
        // package name keeps the prefix plus its first 92 characters.
        String pkgCollnName = "Package_" + swPackage.getName();
        if (pkgCollnName.length() > 100) {
            pkgCollnName = pkgCollnName.substring(0, 100);
        }
        long time = System.currentTimeMillis();
        //creating the data objects
        //Row for Collection table
        Row collectionRow = new Row("Collection");
        collectionRow.set("COLLECTION_NAME", pkgCollnName);
        collectionRow.set("CREATION_TIME", new Long(time));
        collectionRow.set("MODIFIED_TIME", new Long(time));
        collectionRow.set("IS_SINGLE_CONFIG", Boolean.FALSE);
        collectionRow.set("DESCRIPTION", description);
        collectionRow.set("COLLECTION_TYPE", Integer.valueOf(2));
        collectionRow.set("PLATFORM_ID", Integer.valueOf(1));
        collectionRow.set("IS_CONFIG_COLLECTION", Boolean.TRUE);
        collectionRow.set("SHOW_IN_VIEW", Boolean.FALSE);
        collectionRow.set("DB_UPDATED_TIME", new Long(time));
        logger.log(Level.FINEST, "Collection row constructed...");

        //Entry for CollectionStatus table
        Row collectionStatus = new Row("CollectionStatus");
        // Child rows copy COLLECTION_ID from the collection row so they refer to the same
        // collection when saved together.
        collectionStatus.set("COLLECTION_ID", collectionRow.get("COLLECTION_ID"));
        collectionStatus.set("STATUS", Integer.valueOf(2));
        collectionStatus.set("DB_UPDATED_TIME", new Long(time));
        logger.log(Level.FINEST, "CollectionStatus row constructed...");

        //Entry for CollnVersion table
        Row collnVersionData = new Row("CollectionVersion");
        collnVersionData.set("COLLECTION_ID", collectionRow.get("COLLECTION_ID"));
        // Version and target version are the creation time in whole seconds, e.g.
        // 1,700,000,000,123 ms gives 1,700,000,000.
        collnVersionData.set("VERSION", new Integer((int) (time / 1000)));
        collnVersionData.set("TARGET_VERSION", new Integer((int) (time / 1000)));
        logger.log(Level.INFO, "DBG:: CollectionVersion row constructed!");

        //Entry for the CollSchExecution Table
        Row schExecutionRow = new Row("CollSchExecution");
        schExecutionRow.set("COLLECTION_ID", collectionRow.get("COLLECTION_ID"));
        schExecutionRow.set("SCHEDULE_ENABLE", new Integer(1));
        schExecutionRow.set("EXECUTION_OPTION", new Integer(3));

        //Entry for the CollnActivePeriod Table
        Row activePeriodRow = new Row("CollnActivePeriod");
        activePeriodRow.set("COLLECTION_ID", collectionRow.get("COLLECTION_ID"));

        //Entry for CollnToCustomerRel table
        Row collnToCustomer = new Row("CollnToCustomerRel");
        // The customer relation row is filled and added only for a real customer (not null, not
        // -1) and non-template packages; the same condition guards the addRow below.
        if (customerID != null && !isCreatedFromtemplate && customerID.longValue() != -1L) {                                                      // to avoid collnToCustomerRel table for template configs and tech-scoped configs
            collnToCustomer.set("COLLECTION_ID", collectionRow.get("COLLECTION_ID"));
            collnToCustomer.set("CUSTOMER_ID", new Long(customerID));
            collnToCustomer.set("DB_UPDATED_TIME", new Long(time));
            logger.log(Level.FINEST, "CollnToCustomerRel row constructed...");
        }

        //Entry for the table CollectionRWStatus
        boolean isRWapplicable = ConfigUtil.getRWApplicableStatus(1901);
        Row collnRWStatusRow = new Row("CollectionRWStatus");
        collnRWStatusRow.set("COLLECTION_ID", collectionRow.get("COLLECTION_ID"));
        collnRWStatusRow.set("IS_REPWINDOW_ENABLED", isRWapplicable);
        //Entry for CollectionRetry table
        Row collectionRetry = new Row("CollectionRetry");
        collectionRetry.set("COLLECTION_ID", collectionRow.get("COLLECTION_ID"));
        collectionRetry.set("ENABLE_RETRY", Boolean.FALSE);
        collectionRetry.set("NO_OF_RETRIES", Integer.valueOf(1));
        collectionRetry.set("REFRESH_MIN_RETRY", Integer.valueOf(0));
        collectionRetry.set("LOGON_STARTUP_MIN_RETRY", Integer.valueOf(1));
        try {
            DataObject collectionDO = DataAccess.constructDataObject();
            collectionDO.addRow(collectionRow);
            collectionDO.addRow(collectionStatus);
            collectionDO.addRow(collnVersionData);
            collectionDO.addRow(schExecutionRow);
            collectionDO.addRow(activePeriodRow);
            collectionDO.addRow(collnRWStatusRow);
            collectionDO.addRow(collectionRetry);
            if (customerID != null && !isCreatedFromtemplate && customerID.longValue() != -1L) {                                                      // to avoid collnToCustomerRel table for template configs and tech-scoped configs
                collectionDO.addRow(collnToCustomer);
            }
            return collectionDO;
        } catch (DataAccessException ex) {
            logger.log(Level.WARNING, "Caught exception while constructing Collection instance.", ex);
            throw new SyMException(1001, ex);
        }
    }

    /**
     * Any failure is logged and rethrown as an unchecked exception. On success it
     * holds exactly one map, with "configdataDO" (the SWPkgPrePostConfigRel rows) and
     * "configDOList" (one Object[] per configuration).
     */
    private static ArrayList constructConfigDataDOList(Long userId, Row packageRow, com.adventnet.sym.server.swpackage.Package swPackage, Long customerId) {
        
        ArrayList configList = new ArrayList();
        
        try {
            
            // totalConfigorder counts configs across all four lists and is each config's position
            // in configDOList, while the loop index restarts per list and becomes
            // ORDER_OF_DEPLOYMENT; e.g. two pre-install and one post-install config give positions
            // 0, 1, 2 and orders 0, 1, 0.
            int totalConfigorder = 0;
            
            DataObject configdataDO = SyMUtil.getPersistence().constructDataObject();
            List configDOList = new ArrayList();
            
            //-- Collections to be run before package installation
            ArrayList preInstallConfigs = swPackage.getPreInstallConfigsList();
            
            if (preInstallConfigs != null) {
                for (int index = 0; index < preInstallConfigs.size(); index++) {
                    HashMap configJsonObj = (HashMap) preInstallConfigs.get(index);
                    
                    // setConfigCollectionArray always returns a one-element array, so each step
                    // adds exactly one configDOList entry and the position read by
                    // setSWPkgPrePostConfigDO stays equal to totalConfigorder.
                    SingleConfiguration[] configurationArray = setConfigCollectionArray(configJsonObj, swPackage, customerId);
                    configDOList = constructConfigurationDO(configurationArray, configDOList, totalConfigorder);
                    // The request map itself receives packageID and deployment_type, which
                    // setSWPkgPrePostConfigDO copies into the relation row.
                    configJsonObj.put("packageID", packageRow.get("PACKAGE_ID"));
                    configJsonObj.put("deployment_type", 1);
                    configdataDO = setSWPkgPrePostConfigDO(configDOList, configdataDO, configJsonObj, totalConfigorder, index);
                    totalConfigorder++;
                }
            }
            
            //-- Collections to be run after package installation
            ArrayList postInstallConfigs = swPackage.getPostInstallConfigsList();
            
            if (postInstallConfigs != null) {
                for (int index = 0; index < postInstallConfigs.size(); index++) {
                    HashMap configJsonObj = (HashMap) postInstallConfigs.get(index);
                    
                    SingleConfiguration[] configurationArray = setConfigCollectionArray(configJsonObj, swPackage, customerId);
                    configDOList = constructConfigurationDO(configurationArray, configDOList, totalConfigorder);
                    configJsonObj.put("packageID", packageRow.get("PACKAGE_ID"));
                    configJsonObj.put("deployment_type", 2);
                    configdataDO = setSWPkgPrePostConfigDO(configDOList, configdataDO, configJsonObj, totalConfigorder, index);
                    totalConfigorder++;
                }
            }
            
            //-- Collections to be run before package uninstallation
            ArrayList preUninstallConfigs = swPackage.getPreUninstallConfigsList();
            
            if (preUninstallConfigs != null) {
                for (int index = 0; index < preUninstallConfigs.size(); index++) {
                    HashMap configJsonObj = (HashMap) preUninstallConfigs.get(index);
                    
                    SingleConfiguration[] configurationArray = setConfigCollectionArray(configJsonObj, swPackage, customerId);
                    configDOList = constructConfigurationDO(configurationArray, configDOList, totalConfigorder);
                    configJsonObj.put("packageID", packageRow.get("PACKAGE_ID"));
                    configJsonObj.put("deployment_type", 3);
                    configdataDO = setSWPkgPrePostConfigDO(configDOList, configdataDO, configJsonObj, totalConfigorder, index);
                    totalConfigorder++;
                }
            }
            
            //-- Collections to be run after package uninstallation
            ArrayList postUninstallConfigs = swPackage.getPostUninstallConfigsList();
            
            if (postUninstallConfigs != null) {
                for (int index = 0; index < postUninstallConfigs.size(); index++) {
                    HashMap configJsonObj = (HashMap) postUninstallConfigs.get(index);
                    
                    SingleConfiguration[] configurationArray = setConfigCollectionArray(configJsonObj, swPackage, customerId);
                    configDOList = constructConfigurationDO(configurationArray, configDOList, totalConfigorder);
                    configJsonObj.put("packageID", packageRow.get("PACKAGE_ID"));
                    configJsonObj.put("deployment_type", 4);
                    configdataDO = setSWPkgPrePostConfigDO(configDOList, configdataDO, configJsonObj, totalConfigorder, index);
                    totalConfigorder++;
                }
            }
            
            HashMap map = new HashMap();
            map.put("configdataDO", configdataDO);
            map.put("configDOList", configDOList);
            
            configList.add(map);
            
        }
        catch (final Exception ex) {
            logger.log(Level.WARNING, "Caught exception while constructing Collection instance.", ex);
            throw new RuntimeException(ex);
        }
        return configList;
    }

    /**
     * Wraps one requested configuration into a one-element SingleConfiguration array. The config
     * name is turned into its id, the details list is copied, and ConfigDeployService builds the
     * concrete config objects from properties carrying type 2, platform 1, version v1, the
     * customer (-1 when null), clone flag and action. actionToPerform must be an Integer in the
     * map because it is cast to int. Exceptions are logged and rethrown.
     */
    private static SingleConfiguration[] setConfigCollectionArray(HashMap configDetails, com.adventnet.sym.server.swpackage.Package swPackage, Long customerId) throws DCAPIException {
    
        ConfigDeployService cfgDeployService = new ConfigDeployService();
        SingleConfiguration[] collectionArray = null;
       
        try {
            
          //-- Place holder for single collection config data object
            configlog.log(Level.INFO,"Into Constructing Specific Configuration Object");
            
            // details is a list of maps; each is copied into a new list passed to
            // getSpecificConfigArray.
            ArrayList configDetailsArr = (ArrayList) configDetails.get("details");
            ArrayList configDetailsList = new ArrayList();

            if ( configDetailsArr != null) {
                for( int i = 0; i < configDetailsArr.size(); i++) {
                    LinkedHashMap configDetailMap = (LinkedHashMap) configDetailsArr.get(i);
                    
                    configDetailsList.add(configDetailMap);
                }
            }

            collectionArray = new SingleConfiguration[1];
            Properties configProps = new Properties(); //-- Holder for configurations defining properties... 

            configProps.put("configType", String.valueOf(2));//--No I18N
            configProps.put("platform", 1);//--No I18N
            
            if (customerId == null) {
                customerId = -1L;
            }

            configProps.put("customerId", customerId);//-- setting customer Id
            configProps.put("clonedConfig", swPackage.isCloned);//-- cloning information
            configProps.put("isTemplateClone", false);

            SingleConfiguration singleConfigArray = new SingleConfiguration();
            
            String version = "v1";
            configProps.put("version",version);//--No I18N
            singleConfigArray.version = version;
            
            String configName = (String) configDetails.get("configName");
            // The name is resolved to a numeric id that both the SingleConfiguration and the
            // properties carry.
            int configId = SYMConfigUtil.getConfigID(configName);
            singleConfigArray.configID = configId;
            
            configProps.put("configId", configId);
            int actionToPerform = (int) configDetails.get("actionToPerform");
            configProps.put("actionToPerform", actionToPerform);
            configlog.log(Level.INFO,"----- Config ID & Config Name to be deployed :"+configName+"("+configId+") -----");
            
            singleConfigArray.configArray = cfgDeployService.getSpecificConfigArray(configProps, configDetailsList);
            collectionArray[0] = singleConfigArray;

        } 
        catch (Exception e) {
            configlog.log(Level.SEVERE, "Exception while adding config collection ArrayObject...", e);
            throw e;
        }
        
        return collectionArray;
    }

    /**
     * Appends one Object[3] entry per configuration to configDOList: a ConfigData DataObject
     * filled by the configuration's own class, the order value, and the config id. The class name
     * is looked up by config id in the service's class-path map and instantiated by reflection.
     * Reflection, lookup and data errors become CONFIG_INTERNAL_ERROR; the same list object is
     * returned.
     */
    public static List constructConfigurationDO(SingleConfiguration[] prePostIndivConfigArr, List configDOList, int configOrder) throws DCAPIException {
        
        ConfigDeployService cfgDeployService = new ConfigDeployService();
    
        try {
            for (int i = 0; i < prePostIndivConfigArr.length; i++) {
                SingleConfiguration configObj = prePostIndivConfigArr[i];
                DataObject configDO = null;
                int configId = configObj.configID;
                String version = configObj.version;
                Configuration[] configArray = configObj.configArray;
                Configuration cfGObj = null;

                configDO = createPrePostConfigDataDO(configId);

                // The class-path map is built for the configuration's version when the service has
                // none yet.
                if (cfgDeployService.configClassPaths == null) {
                    cfgDeployService.constructConfigPathHash(version);
                }
                cfGObj = (Configuration) Class.forName((String) cfgDeployService.configClassPaths.get(Integer.valueOf(configId))).newInstance();
                configDO = cfGObj.getDataObject(configArray, configDO);
                // Slot order matters: setSWPkgPrePostConfigDO reads the DataObject from slot 0 and
                // setConfigSpecificProps the config id from slot 2.
                Object[] configurationObj = new Object[3];
                configurationObj[0] = configDO;
                configurationObj[1] = configOrder;
                configurationObj[2] = configId;
                configDOList.add(configurationObj);
            }
            return configDOList;
        }
        catch (InstantiationException e) {
            configlog.log(Level.WARNING, "InstantiationException while constructing config DO...", e);
            throw new DCAPIException(DCAPIErrorCodes.CONFIG_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);

        }
        catch (IllegalAccessException e) {
                configlog.log(Level.WARNING, "IllegalAccessException while constructing config DO...", e);
                throw new DCAPIException(DCAPIErrorCodes.CONFIG_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
        }
        catch (ClassNotFoundException e) {
            configlog.log(Level.WARNING, "ClassNotFoundException while constructing config DO...", e);
            throw new DCAPIException(DCAPIErrorCodes.CONFIG_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);

        }
        catch (DataAccessException e) {
            configlog.log(Level.WARNING, "DataAccessException while constructing config DO...", e);
            throw new DCAPIException(DCAPIErrorCodes.CONFIG_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
        }
        catch (SyMException e) {
            configlog.log(Level.WARNING, "SyMException while constructing config DO...", e);
            throw new DCAPIException(DCAPIErrorCodes.CONFIG_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
        }
    }

    /**
     * Creates an unsaved ConfigData row (label "--", config type 2, three equal timestamps) and a
     * ConfigDataStatus row with status 2 that copies the ConfigData row's CONFIG_DATA_ID.
     */
    private static DataObject createPrePostConfigDataDO(int configId) throws SyMException {

        long time = System.currentTimeMillis();
        Row configDataRow = new Row("ConfigData");
        configDataRow.set("CONFIG_ID", configId);
        configDataRow.set("LABEL", "--");
        configDataRow.set("CREATION_TIME", time);
        configDataRow.set("MODIFIED_TIME", time);
        configDataRow.set("DB_UPDATED_TIME", time);
        configDataRow.set("DESCRIPTION", "Package Collection");
        configDataRow.set("CONFIG_TYPE", 2);

        Row  configDataStatusRow = new Row("ConfigDataStatus");//--No I18N
        configDataStatusRow.set("CONFIG_DATA_ID", configDataRow.get("CONFIG_DATA_ID"));
        configDataStatusRow.set("CONFIG_STATUS", 2);

        try
        {
            DataObject configDO = DataAccess.constructDataObject();
            configDO.addRow(configDataRow);
            configDO.addRow(configDataStatusRow);
            return configDO;
        }
        catch (DataAccessException ex)
        {
            throw new SyMException(1001, ex);
        }
    }

    /**
     * Adds one SWPkgPrePostConfigRel row linking the package to the config at position
     * totalConfigorder of configDOList, with deployment type, action and its order within its own
     * list. Errors are logged and the DataObject is returned without the row.
     */
    private static DataObject setSWPkgPrePostConfigDO(List configDOList, DataObject configdataDO, HashMap configJsonObj, int totalConfigorder, int installOrder) {

        try {
            Object[] obj = (Object[]) configDOList.get(totalConfigorder);
            DataObject configDO = (DataObject) obj[0];
            Row configDORow = configDO.getRow("ConfigData");
            configDORow.get("CONFIG_DATA_ID");

            Row pkgToconfigRelRow = new Row("SWPkgPrePostConfigRel");

            pkgToconfigRelRow.set("PACKAGE_ID", configJsonObj.get("packageID"));
            pkgToconfigRelRow.set("DEPLOYMENT_TYPE", configJsonObj.get("deployment_type"));
            pkgToconfigRelRow.set("DEPLOYMENT_ACTION", configJsonObj.get("actionToPerform"));
            pkgToconfigRelRow.set("ORDER_OF_DEPLOYMENT", installOrder);
            pkgToconfigRelRow.set("CONFIG_DATA_ID", configDORow.get("CONFIG_DATA_ID"));

            configdataDO.addRow(pkgToconfigRelRow);
        }
        catch (Exception e) {
            logger.log(Level.WARNING, "Exception while updating check sum rows :: ", e);
        }

        return configdataDO;
    }

    /**
     * Default properties for a package pre/post collection: every config-kind flag false except
     * isSWPkgPrePostConfig, action 2, config type 2, replication window off, plus user id and
     * name. setConfigSpecificProps switches single flags on afterwards.
     */
    private static Properties getDefaultCollnProps(Long userId) throws Exception {

        Properties collProps = new Properties();

        collProps.put("isModified", false);
        collProps.put("actionToPerform", new Integer(2));
        collProps.put("containsCustomScriptConfig", false);
        collProps.put("isPatchConfig", false);
        collProps.put("isPatchUninstallConfig", false);
        collProps.put("isSPConfig", false);
        collProps.put("isSWConfig", false);
        collProps.put("isUSBConfig", false);
        collProps.put("isTargetBasedConfig", false);
        collProps.put("isFileFolderConfig", false);
        collProps.put("isOSXConfig", false);
        collProps.put("isWirelessConfig", false);
        collProps.put("CONFIG_TYPE", 2);
        collProps.put("isTools", false);
        collProps.put("isSWPkgPrePostConfig", true);
        collProps.put("userID", userId);
        collProps.put("userName", DMUserHandler.getUserNameFromUserID(userId));
        collProps.put("IS_REPWINDOW_ENABLED", false);
        return collProps;
    }

    /**
     * Reads the config id from slot 2 of each entry: 130 sets isFileFolderConfig, otherwise 114
     * sets isShortcutConfig and 110 isCustomRegistryConfig, and 121 sets
     * containsCustomScriptConfig independently. Flags are only ever set to true.
     */
    private static Properties setConfigSpecificProps(Properties collProps, List configList) throws DataAccessException {

        for (int i = 0; i < configList.size(); i++) {
            Object[] configObj = (Object[]) configList.get(i);
            int currentConfigID = (Integer) configObj[2];

            if (currentConfigID == 130) {
                collProps.put("isFileFolderConfig", true);
            }
            else {
               if (currentConfigID == 114) {
                   collProps.put("isShortcutConfig", true);
               }

               if (currentConfigID == 110) {
                   collProps.put("isCustomRegistryConfig", true);
               }
            }

          if (currentConfigID == 121) {
            collProps.put("containsCustomScriptConfig", true);
          }
        }

        return collProps;   
    }

   /**
    * Copies a JSON object into an ordered map in the object's key iteration order; nested JSON
    * objects are converted recursively, while arrays and other values are stored as they are.
    */
   private static LinkedHashMap<String,Object> convertJSONtoHash( org.json.JSONObject object ) throws JSONException {
       
       LinkedHashMap<String,Object> map = new LinkedHashMap<>();
       for( Iterator<String> keysItr = object.keys(); keysItr.hasNext();) {
           
           String key = keysItr.next();
           Object value = object.get( key );
           if ( value instanceof org.json.JSONObject ) {
              value = convertJSONtoHash( (org.json.JSONObject) value );
           }
           map.put( key, value );
       }
       return map;
   }

   /**
    * Sorts package ids into delete and retain lists, plus MSP lists, and reports why packages were
    * kept. A package is retained when it has configurations, is published, is in a user template,
    * has trashed configurations, or the user may not delete it. In MSP each usage row is compared
    * with customerID to flag use by the same or another customer. Archived packages the user may
    * delete move to the delete list when they have no configuration, publication or template. Any
    * failure becomes CONFIG_INTERNAL_ERROR.
    */
   public static HashMap checkPackageIdsForDeletion(ArrayList packageIds, Long customerID, DCUser dcUser) throws DCAPIException {
        HashMap resultHash = new HashMap();
        SWPackageHandler pkgHandler = new SWPackageHandler();
        
        try {
            
            Boolean isUserhasNoDeletePermission = false;
            Boolean isConfigDefforOtherCust =false;
            Boolean isConfigDefforSameCust = false;
            Boolean ispublishedforOtherCust = false;
            Boolean ispublishedforSameCust =false;
            Boolean isTemplateDefinedForOtherCust = false;
            Boolean isTemplateDefinedForSameCust = false;
            Boolean isTrashAssociatedForOtherCust =false;
            Boolean isTrashAssociatedForSameCust =false;
            
            ArrayList pkgIdsToRetain = new ArrayList();
            ArrayList pkgIdsToDelete = new ArrayList();
            ArrayList pkgIdsToRetainInMSP = new ArrayList();
            ArrayList pkgIdsToDeleteInMSP = new ArrayList();
            ArrayList archivedPkgIdstoDelete = new ArrayList();
            
            ArrayList archivedPkgs = getArchivedPackages(packageIds);
            
            boolean isMSP = CustomerInfoUtil.getInstance().isMSP();    
            
            Iterator pkdIterator = packageIds.iterator();
            while (pkdIterator.hasNext())
            {
                Long packageIdToValidate = Long.parseLong(pkdIterator.next().toString());
                
                // For users without the Ssp_Epr role, other than the system user, the handler's
                // edition check runs once for every id in the list.
                if (!DMUserHandler.isUserInRole(dcUser.getLoginID(),"Ssp_Epr") && !dcUser.getName().equals("DC-SYSTEM-USER")) //Check edition...
                {
                    logger.log(Level.INFO,"Check Edition : It is not an Enterprise/Free/Patch Edition. Now Checking any Packages are published.");
                    pkgHandler.checkProfEditionAndDelPublishPkg();
                }
                
                // Four lookups per package: configurations, publication, user templates and
                // trashed configurations; any non-empty result counts as in use.
                DataObject resultDO = pkgHandler.isConfigDefinedDO(packageIdToValidate,true);
                DataObject publishDO = new SWPublishPkgHandler().isPkgPublished(packageIdToValidate,true);
                DataObject configTemplateDo = pkgHandler.isConfigUserTemplateDefinedDO(packageIdToValidate,true);
                DataObject trashDO = pkgHandler.isHasTrashedConfigDO(packageIdToValidate, true);

                boolean isConfigDefined = resultDO.isEmpty() ? false : true;
                boolean isPackagePublished = publishDO.isEmpty() ? false : true;
                boolean isConfigTemplateDefined = configTemplateDo.isEmpty() ? false : true;
                boolean isTrashAssociated = trashDO.isEmpty() ? false : true;
                boolean isUserCandelete = false;

                // The DC-SYSTEM-USER name skips the permission check and may delete any package.
                if (dcUser.getName().equals("DC-SYSTEM-USER")) {//No I18N
                    isUserCandelete = true;
                }
                else {
                    isUserCandelete = pkgHandler.isUserHavingPermission(dcUser.getUserID(),packageIdToValidate);
                }

                if(isConfigDefined || isPackagePublished || !isUserCandelete || isConfigTemplateDefined || isTrashAssociated)
                {
                    pkgIdsToRetain.add(packageIdToValidate);
                }
                else
                {
                    pkgIdsToDelete.add(packageIdToValidate);
                }
                if(!isUserCandelete)
                {
                    isUserhasNoDeletePermission = true;
                }

                // MSP only: the usage rows are split by customer; usedByOtherCust starts false for
                // each package, while the reported flags accumulate over the whole list.
                // customerID must not be null here, since equals is called on it.
                if(isMSP)
                {
                    boolean usedByOtherCust = false;
                    Iterator iter = resultDO.getRows("CollnToCustomerRel");
                    Long custId;
                    while(iter.hasNext())
                    {
                        Row custRow = (Row)iter.next();
                        custId = (Long)custRow.get("CUSTOMER_ID");
                        if(!customerID.equals(custId))
                        {
                            isConfigDefforOtherCust = usedByOtherCust = true;
                        }
                        else if(customerID.equals(custId))
                        {
                            isConfigDefforSameCust = true;
                        }
                    }
                    
                    Iterator iterator = publishDO.getRows("Resource");
                    Long custId1;
                    while(iterator.hasNext()){
                        Row custRow = (Row)iterator.next();
                        custId1 = (Long)custRow.get("CUSTOMER_ID");
                        if(!customerID.equals(custId1)){
                            ispublishedforOtherCust = usedByOtherCust = true;
                        }
                        else if(customerID.equals(custId1)){
                            ispublishedforSameCust =  true;
                        }
                    }
                    
                    Iterator iterator1 = configTemplateDo.getRows("CollnToCustomerRel");
                    while(iterator1.hasNext()){
                        Row custRow = (Row)iterator1.next();
                        custId1 = (Long) custRow.get("CUSTOMER_ID");
                        if(!customerID.equals(custId1)){
                            isTemplateDefinedForOtherCust = usedByOtherCust = true;
                        }
                        else if(customerID.equals(custId1)){
                            isTemplateDefinedForSameCust =  true;
                        }
                    }
                    
                    Iterator trashiterator = trashDO.getRows("CollnToCustomerRel");
                    while(trashiterator.hasNext()){
                        Row custRow = (Row)trashiterator.next();
                        custId1 = (Long)custRow.get("CUSTOMER_ID");
                        if(!customerID.equals(custId1)){
                            isTrashAssociatedForOtherCust = usedByOtherCust = true;
                        }
                        else if(customerID.equals(custId1)){
                            isTrashAssociatedForSameCust =  true;
                        }
                    }
                    
                    // Only rows seen for this package decide whether it is kept for another
                    // customer.
                    if(usedByOtherCust || !isUserCandelete)
                    {
                        pkgIdsToRetainInMSP.add(packageIdToValidate);
                    }
                    else
                    {
                        pkgIdsToDeleteInMSP.add(packageIdToValidate);
                    }
                }
                // Archived candidates are collected here and promoted to the delete list after the
                // loop.
                if(archivedPkgs.contains(packageIdToValidate) && !isConfigDefined && !isPackagePublished && !isConfigTemplateDefined && isUserCandelete){
                    archivedPkgIdstoDelete.add(packageIdToValidate);
                }
                
            }
            // Archived packages without configurations, publishing or templates are moved from retain to delete
            for (int iter = 0; iter < archivedPkgIdstoDelete.size(); iter++)
            {
                Long archivedPkgId = (Long)archivedPkgIdstoDelete.get(iter);
                if (pkgIdsToRetain.contains(archivedPkgId))
                {
                    pkgIdsToRetain.remove(archivedPkgId);
                    if (!pkgIdsToDelete.contains(archivedPkgId))
                    {
                        pkgIdsToDelete.add(archivedPkgId);
                    }
                }
            }
            
            resultHash.put("pkgIdToDelete", pkgIdsToDelete);
            resultHash.put("pkgIdToRetain", pkgIdsToRetain);
            
            resultHash.put("pkgIdsToDeleteInMSP", pkgIdsToDeleteInMSP);
            resultHash.put("pkgIdsToRetainInMSP", pkgIdsToRetainInMSP);
            
            resultHash.put("isUserhasNoDeletePermission",isUserhasNoDeletePermission);
            resultHash.put("isConfigDefforOtherCust",isConfigDefforOtherCust);
            resultHash.put("isConfigDefforSameCust",isConfigDefforSameCust);
            resultHash.put("ispublishedforOtherCust",ispublishedforOtherCust);
            resultHash.put("ispublishedforSameCust",ispublishedforSameCust);
            resultHash.put("isTemplateDefinedForOtherCust",isTemplateDefinedForOtherCust);
            resultHash.put("isTemplateDefinedForSameCust",isTemplateDefinedForSameCust);
            resultHash.put("isTrashAssociatedForOtherCust",isTrashAssociatedForOtherCust);
            resultHash.put("isTrashAssociatedForSameCust",isTrashAssociatedForSameCust);
        }
        catch (Exception ex) {
            throw new DCAPIException(DCAPIErrorCodes.CONFIG_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
        }
        
        return resultHash;
    }

    /**
     * In MSP setups only, checks every id in packageIds against the customer from the X-Customer
     * request property (the default customer when missing or "all"); all-customer packages pass,
     * others need a SWPkgToCustomerRel row. The first unrelated package throws UNAUTHORIZED. Ids
     * are read as Integers and widened to long.
     */
    public static void isMultiplePackagesRelToCustomer(Map packageIdsMap, ContainerRequestContext requestContext) throws DCAPIException
    {
        CustomerInfoUtil customerInfoUtil = CustomerInfoUtil.getInstance();
        boolean isMSP = customerInfoUtil.isMSP();
        if(!isMSP) {
        	return;
        }                
        boolean isRel = true;        
        String customerIDStr = (String) requestContext.getProperty("X-Customer"); 
        // X-Customer values other than "all" must parse as a long.
        Long customerId = customerIDStr != null && !customerIDStr.equalsIgnoreCase("all") ? Long.parseLong(customerIDStr) : CustomerInfoUtil.getInstance().getDefaultCustomer().longValue();
        if (packageIdsMap.containsKey("packageIds"))
        {
            Long packageId = null;
            ArrayList<Integer> packageIds = (ArrayList) packageIdsMap.get("packageIds");
            for (Integer packageIdStr : packageIds)
            {
                packageId = packageIdStr.longValue();
                if (!isPackageRelToAllCustomers(packageId)) {
                    isRel = isPackageRelToThisCustomer(packageId, customerId);
                }
                if (!isRel)
                {
                    logger.log(Level.WARNING, "One of the package id is not relate to customer", "PackageId" + packageId);
                    throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "dc.rest.authentication.unauthorized", new String[0]);
                }
            }
        }
    }

    /**
     * True only when the cached persistence finds a relation row for both ids; any error gives
     * false.
     */
    public static boolean isPackageRelToThisCustomer(Long packageId, Long customerId) {
        Criteria criteria = new Criteria(Column.getColumn("SWPkgToCustomerRel", "PACKAGE_ID"), packageId, 0);
        criteria = criteria.and(new Criteria(Column.getColumn("SWPkgToCustomerRel", "CUSTOMER_ID"), customerId, 0));
        try {
        	 DataObject dataObject = SyMUtil.getCachedPersistence().get("SWPkgToCustomerRel", criteria);
             return !dataObject.isEmpty();
        }
        catch (Exception e) {
            logger.log(Level.WARNING, "Exception while fetching Package customer relation", new Object[] { "PackageId" + packageId, e });
            return false;
        }
    }

    /**
     * Reads IS_FOR_ALL_CUSTOMERS of the package; a null id or any error gives false.
     */
    public static boolean isPackageRelToAllCustomers(Long packageId) {
        boolean isCreated = false;
        if (packageId != null) {
            try {
                isCreated = (Boolean) DBUtil.getValueFromDB("SWPackage", "PACKAGE_ID", packageId,"IS_FOR_ALL_CUSTOMERS");
            }
            catch (Exception e) {
                logger.log(Level.WARNING, "Exception while fetching, is Package relation to all customer ", new Object[] { "PackageId" + packageId, e });
            }
        }
        return isCreated;
    }

    /**
     * Reports isAlreadyAdded true when any package visible to the customer (its own or
     * all-customer, or only all-customer when customerId is null) that passes the PACKAGE_STATE
     * filter against 2 has the given name. Names are compared in Java, ignoring case, with the
     * input trimmed, e.g. " Chrome " matches "chrome". Errors become an internal-error
     * DCAPIException.
     */
    public static HashMap checkPackageName(String swPackageName, Long customerId) throws DCAPIException {
         HashMap resultHash = new HashMap();
         boolean alreadyAvailable = Boolean.FALSE;           
          try{
              SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("SWPackage")); 
              Criteria notDeleted = new Criteria(Column.getColumn("SWPackage", "PACKAGE_STATE"),Integer.valueOf(2),1);
              Join packageCustomerJoin = new Join("SWPackage", "SWPkgToCustomerRel", new String[] {"PACKAGE_ID"}, new String[] {"PACKAGE_ID"}, 1);
              selectQuery.addJoin(packageCustomerJoin);
              Criteria installerCrit = new Criteria(new Column("SWPackage", "PACKAGE_NAME"), swPackageName, 0,false);             
              Criteria customerIDCriteria = null;
              if(customerId!=null){
                  customerIDCriteria = new Criteria(new Column("SWPkgToCustomerRel", "CUSTOMER_ID"),customerId,0);
                  customerIDCriteria = customerIDCriteria.or(new Criteria(Column.getColumn("SWPackage", "IS_FOR_ALL_CUSTOMERS"), Boolean.valueOf(true),0));
                  customerIDCriteria = customerIDCriteria.and(notDeleted);
              }else{
                  customerIDCriteria = new Criteria(Column.getColumn("SWPackage", "IS_FOR_ALL_CUSTOMERS"), Boolean.valueOf(true),0);
                  customerIDCriteria = customerIDCriteria.and(notDeleted);
              }              
              selectQuery.setCriteria(customerIDCriteria);            
              selectQuery.addSelectColumn(new Column(null, "*"));
              DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);         
              Iterator iterator = dataObject.getRows("SWPackage");
              while (iterator.hasNext())
              {
                  Row row = (Row) iterator.next();
                  String packageNames = (String) row.get("PACKAGE_NAME");              
                  if (packageNames.equalsIgnoreCase(swPackageName.trim())) {
                      alreadyAvailable = Boolean.TRUE;
                  }
              }                          
              resultHash.put("isAlreadyAdded", alreadyAvailable);             
          }catch(Exception ex){
             throw new DCAPIException(DCAPIErrorCodes.SW_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
          }       
          return resultHash;
    }

    /**
     * Joins the DCFiles names of all source rows of the package with ", ", e.g. "setup.exe,
     * config.ini"; no rows give "". Any error becomes an internal-error DCAPIException.
     */
    public static String getUploadedFileNamesAsStr(long packageId, String rootPath,Long customerId) throws DCAPIException {
        String uploadFileName = "";
        FileAccess fileAccess = new FileAccess();
        try {
            Criteria criteria = new Criteria(new Column("SWPackageSourceURL", "PACKAGE_ID"), Long.valueOf(packageId), 0);
            DataObject dataObject = SyMUtil.getPersistence().get("SWPackageSourceURL", criteria);
            Iterator iterator1 = dataObject.getRows("SWPackageSourceURL");
            ArrayList sourceUrlList = new ArrayList();
            while (iterator1.hasNext()) {
                Row sourceUrlRow = (Row) iterator1.next();
                Long fileId = (Long) sourceUrlRow.get("FILE_ID");
                DataObject dObject = getDCFileDetails(fileId);
                String fileName = (String) dObject.getFirstValue("DCFiles", "FILE_NAME");
                sourceUrlList.add(fileName);
            }
            if (rootPath.equals("")) {
                rootPath = "-";
            }
            for (int i = 0; i < sourceUrlList.size(); i++) {
                String fileName = (String) sourceUrlList.get(i);
                if (i == 0) {
                    uploadFileName = fileName;
                }
                else {
                    uploadFileName = uploadFileName + ", " + fileName;
                }
            }
        }
        catch (Exception ex) {
          throw new DCAPIException(DCAPIErrorCodes.SW_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
        }
        return uploadFileName;
    }

    /**
     * True when a SWPackageSourceURL row links this file id to this package.
     */
    public static boolean isFileAddedForSWPkg(Long fileId ,Long packageId) throws DCAPIException{
        boolean fileAvail = Boolean.FALSE;
        try{
          Criteria fileIdCri = new Criteria(new Column("SWPackageSourceURL", "FILE_ID"), fileId, 0);
          Criteria pkgIdCri = new Criteria(new Column("SWPackageSourceURL", "PACKAGE_ID"), packageId, 0);
          DataObject dObj = SyMUtil.getPersistence().get("SWPackageSourceURL",fileIdCri.and(pkgIdCri));
          if(!dObj.isEmpty()){
              fileAvail = Boolean.TRUE;
        }
        }catch(Exception ex){
          logger.log(Level.WARNING, "Exception while getting file added status ", ex);
          throw new DCAPIException(DCAPIErrorCodes.SW_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
        }
       return fileAvail; 
    }

    /**
     * Copies each listed file of a source package into the new package folder for save-as and
     * returns UploadedFile entries with SHA-256 checksums of the copies. Sources must resolve
     * under the upload temp folder or the source customer's upload root, destinations under the
     * target customer's root; otherwise an internal error is thrown. Temp-folder files keep their
     * DCFiles id and the temp copy is deleted, while repository files get a new DCFiles record.
     * Entries without fileID are skipped.
     */
    public static ArrayList copyFilesForSaveAs(ArrayList installersList, String contextPath, String swUploadsDir, Long customerId,Long sourceCustomerId) throws Exception {
        ArrayList installerUploadList = new ArrayList();
        FileAccess fileAccess = new FileAccess();
        SWPackageUtil pkgUtil = new SWPackageUtil();
        try {
        for (int i = 0; i < installersList.size(); i++) {
            HashMap fileObj = (HashMap) installersList.get(i);
            UploadedFile uploadFile = null;
            String parentDir = SWPackageUtil.getInstance().getSWRepositoryBaseDir();
            String destCompletePath = parentDir + File.separator + swUploadsDir + File.separator;
            String destPath = contextPath + File.separator + swUploadsDir + File.separator;
            // The upload directory is created before each file is handled.
            ApiFactoryProvider.getFileAccessAPI().createDirectory(swUploadsDir);
            if (fileObj.get("fileID") != null) {
                Long installerFileid = Long.parseLong(fileObj.get("fileID").toString());
                DataObject dataObject = getDCFileDetails(installerFileid);
                String sourcePath = (String) dataObject.getFirstValue("DCFiles", "FILE_SYSTEM_LOCATION");
                String sourceCompletePath = sourcePath;
                if(!sourcePath.contains(FileService.dcFileTempFolder)){
                    sourceCompletePath = pkgUtil.getSWRepositoryBaseDir() + sourcePath.replaceFirst(contextPath, "");
                }
                String fileName = dataObject.getFirstValue("DCFiles", "FILE_NAME").toString();
                destCompletePath = destCompletePath + fileName;
                destPath = destPath + fileName;
                Long newFileId = 1L;

                boolean isFileExists = ApiFactory.getFileAccessAPI().isFileExists(sourceCompletePath);
                if(isFileExists){
                    String sourceConstantPath = new File(pkgUtil.getSWRepositoryBaseDir()).getCanonicalPath() + File.separator + (sourceCustomerId == null ? pkgUtil.getSWUploadDirRelative("") :
                                                                            pkgUtil.getSWUploadDirRelative(sourceCustomerId.longValue(), ""));
                    String destConstantPath = new File(pkgUtil.getSWRepositoryBaseDir()).getCanonicalPath() + File.separator + (customerId == null ? pkgUtil.getSWUploadDirRelative("") :
                                                                            pkgUtil.getSWUploadDirRelative(customerId.longValue(), ""));

                    // Normalize the paths to remove redundant elements like '..'
                    String normalizedSourcePath = Paths.get(new File(sourceCompletePath).getCanonicalPath()).normalize().toString();
                    String normalizedDestPath = Paths.get(new File(destCompletePath).getCanonicalPath()).normalize().toString();

                    // Check if normalizedSourcePath starts with either of the specified paths
                    if ((normalizedSourcePath.startsWith(new File(FileService.dcFileTempFolder).getCanonicalPath())) || (normalizedSourcePath.startsWith(sourceConstantPath))) {
                    } else {
                        logger.log(Level.SEVERE, "The copy of file from {0} to {1} failed due to vulnerability in source path", new String[] { sourceCompletePath, destCompletePath });
                        throw new DCAPIException(DCAPIErrorCodes.SW_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
                    }
                    if(normalizedDestPath.startsWith(destConstantPath)){
                    } else {
                        logger.log(Level.SEVERE, "The copy of file from {0} to {1} failed due to vulnerability in destination path", new String[]{sourceCompletePath,destCompletePath});
                        throw new DCAPIException(DCAPIErrorCodes.SW_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
                    }
                    // Outside isSAS, a destination reported as remote gets its parent folders
                    // created and is copied with java.nio; otherwise the file access API copies
                    // it.
                    if (!CustomerInfoUtil.isSAS() && DCApiFactoryProvider.getDCUtilAccessAPI().isRemote(destCompletePath)) {
                        File destFile = new File(destCompletePath);
                        boolean createDir = destFile.getParentFile().exists() ? true : destFile.getParentFile().mkdirs();
                        if (!createDir) {
                            throw new IOException("Could not create directory: " + destFile.getParentFile().getAbsolutePath());
                        }
                        Files.copy(Paths.get(sourceCompletePath), Paths.get(destCompletePath), StandardCopyOption.REPLACE_EXISTING);
                    } else {
                        ApiFactoryProvider.getFileAccessAPI().copyFile(sourceCompletePath, destCompletePath);
                    }
                    // Temp-folder sources end up moved: the copy keeps the original id and the
                    // temp file is deleted.
                    if(sourcePath.contains(FileService.dcFileTempFolder)){
                        newFileId = Long.valueOf(fileObj.get("fileID").toString());
                        ApiFactoryProvider.getFileAccessAPI().deleteFile(sourceCompletePath);
                    }else{
                        // A target customer of -1 registers the new file without a customer.
                        if(customerId != null && customerId == -1){
                            newFileId = fileAccess.addDCFile(fileName, destCompletePath,null,"SWDeploy");
                        }else{
                            newFileId = fileAccess.addDCFile(fileName, destCompletePath,customerId,"SWDeploy");
                        }                        
                    }
                    
                    // The DCFiles location of the kept or new id is set to the context-relative
                    // destination.
                    fileAccess.updateFilePath(newFileId, destPath);
                }
                // The checksum is always taken from the destination path.
                String checkSum = ChecksumProvider.getInstance().GetSHA256HashFromFile(destCompletePath);
                uploadFile = new UploadedFile(newFileId, checkSum);
                installerUploadList.add(uploadFile);
            }
        }
      }
      catch (Exception ex) {
          logger.log(Level.WARNING, "Exception occurred while copyFilesForSaveAs: \n", ex);
          throw new DCAPIException(DCAPIErrorCodes.SW_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
      }
      return installerUploadList;
    }

    /**
     * For a comma-separated id list (spaces around ids allowed) returns packagesList with one map
     * per package: id, name, type text, creator name and id, whether the current user created it,
     * and the operation. Windows MSI is always "install"; other Windows packages are "install"
     * only with a non-empty install command. Mac and Linux are "install" when PACKAGE_INSTALL_TYPE
     * is 0, else "uninstall"; other platforms get no operation. An unparsable id or other failure
     * becomes an internal error.
     */
    public static HashMap installPackageDetails(String packageIds) throws DCAPIException{        
        HashMap returnHash = new HashMap();
        ArrayList packageList = new ArrayList();
        SWPackageHandler pkgHandler = new SWPackageHandler();
        try {            
            String[] packageIdArr = packageIds.split(",");           
            for(String packageIdStr : packageIdArr){     
            Long packageId = Long.parseLong(packageIdStr.trim());            
            HashMap hash = new HashMap();            
            Properties swProperty = pkgHandler.getPackageProperty(packageId);
            Integer os_type = (Integer) swProperty.get("OS_PLATFORM");
            Integer type = (Integer) swProperty.get("PACKAGE_TYPE");
            String installCmd = (String) swProperty.get("INSTALL_CMD_PARAMS");
            Integer install_type = (Integer) swProperty.get("PACKAGE_INSTALL_TYPE");
            
            hash.put("packageId", packageId);
            hash.put("packageName", swProperty.get("PACKAGE_NAME"));
            hash.put("packageType", SWPackageUtil.getInstance().getPackageTypeStringValue(type));
            Long createdUserId = SWPackageUtil.getInstance().getPackageCreatedDCUser(packageId); 
            // userCreationType compares the current user's id with the package creator's id.
            String userCreationType =  ApiFactoryProvider.getAuthUtilAccessAPI().getUserID().equals(createdUserId)?I18N.getMsg("dc.sd.packages.create_by_you", new Object[0]):I18N.getMsg("dc.sd.packages.create_by_others", new Object[0]);                                                    
            hash.put("packageCreatedBy", SYMClientUtil.getUserNameforUserID(createdUserId));    
            hash.put("createdUserId", createdUserId);
            hash.put("userCreationType", userCreationType);
            
            if (os_type.equals(1)) {
                if (!type.equals(1)) {
                  if ((installCmd != null) && (!installCmd.equals("")))
                    hash.put("operation", "install");
                  else {
                    hash.put("operation", "uninstall");
                  }
                }
                else {
                  hash.put("operation", "install");
                }
            }
            else if (os_type.equals(2))
            {
              if (install_type.equals(Integer.valueOf(0))) {
                hash.put("operation", "install");
              }
              else {
                hash.put("operation", "uninstall");
              }
            }
            else if (os_type.equals(3))
            {
              if (install_type.equals(Integer.valueOf(0))) {
                hash.put("operation", "install");
              }
              else {
                hash.put("operation", "uninstall");
              }
            }
            packageList.add(hash);            
            }
            returnHash.put("packagesList", packageList);
            
        }catch(Exception ex){
           logger.log(Level.WARNING, "Exception occurred while installPackageDetails: \n", ex);
           throw new DCAPIException(DCAPIErrorCodes.SW_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
        }
        return returnHash;
    }

    /**
     * Fetches the DCFiles DataObject of a file id under the SWDeploy module without a customer
     * filter; errors become an internal-error DCAPIException.
     */
    public static DataObject getDCFileDetails(Long fileId) throws DCAPIException {
         FileAccess dcFileAccess = new FileAccess();
         DataObject dObj = null;
         try{
            dObj = dcFileAccess.getFileDetailsDOWithoutCustomerID(fileId,"SWDeploy");
         }catch(Exception ex){
           logger.log(Level.WARNING, "Exception occurred while getDCFileDetails: \n", ex);
           throw new DCAPIException(DCAPIErrorCodes.SW_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
         }
       return dObj;
    }

    /**
     * Returns false when any listed package was created by another user and the caller is neither
     * an admin nor holds CA_Write; otherwise true, an empty list included. A package without a
     * creator row throws and becomes an internal error.
     */
    public static boolean validatePackageList(ArrayList pkgList , DCUser dcUser) throws DCAPIException{
        boolean isValid = Boolean.TRUE;
        try{
            Iterator pkgItr = pkgList.iterator();
            while(pkgItr.hasNext()) {                
                Long packID = Long.parseLong(pkgItr.next().toString());               
                Criteria cri = new Criteria(Column.getColumn("SWPackageToDCUserRel", "PACKAGE_ID"), packID, 0);
                DataObject dataObject = SyMUtil.getPersistence().get("SWPackageToDCUserRel", cri);
                Long tempUserId = (Long) ((Row) dataObject.getRow("SWPackageToDCUserRel")).get("DC_USER_ID");
                boolean isAdminUser = dcUser.isAdminUser();
                boolean isSameUser = Boolean.FALSE;
                boolean isCustomerAdmin = DCCoreUserHandler.isUserInRole(dcUser.getUserID(), "CA_Write");                
                if (tempUserId.equals(dcUser.getUserID())) {
                   isSameUser = Boolean.TRUE; 
                }
                if(!isAdminUser && !isSameUser && !isCustomerAdmin){
                    isValid = Boolean.FALSE;
                  }
            }
        }catch(Exception ex){
            logger.log(Level.WARNING, "Exception occurred while getDCFileDetails: \n", ex);
             throw new DCAPIException(DCAPIErrorCodes.SW_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
        }
        return isValid;
    }

    /**
     * Appends the DCFiles row of every SWPackageSourceURL row in existingDo to that same
     * DataObject and returns it, so XML generation sees the file details.
     */
    private static DataObject getDCFilesListObjForPackageId(DataObject existingDo) throws DCAPIException{
        try{            
                DataObject dcFilesDO = SyMUtil.getPersistence().constructDataObject();
                Iterator urlItr = existingDo.getRows("SWPackageSourceURL");
                while (urlItr.hasNext()) {
                    Row srcRow = (Row) urlItr.next();            
                    Long fileId = (Long) srcRow.get("FILE_ID");
                    DataObject fileDo = getDCFileDetails(fileId);
                    dcFilesDO.addRow(fileDo.getRow("DCFiles"));
                }            
                existingDo.append(dcFilesDO);
         } catch (Exception ex) {
             logger.log(Level.WARNING, "Exception occurred getDCFilesListObjForPackageId: \n", ex);
             throw new DCAPIException(DCAPIErrorCodes.SW_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
         }      
         return existingDo;
    }   

    /**
     * Parses the customer id text; null or "all" in any case gives the default customer and, in
     * MSP, marks the request thread as a summary page.
     */
    public static Long getCustomerID(String customerIdStr) {
        Long customerId = null;        
        if (customerIdStr != null && !customerIdStr.equalsIgnoreCase("all")){
            customerId =Long.parseLong(customerIdStr);            
        }else{
           customerId = CustomerInfoUtil.getInstance().getDefaultCustomer();
           if(CustomerInfoUtil.getInstance().isMSP()){
              CustomerInfoThreadLocal.setSummaryPage("true");
           }              
        }
        return customerId;
    }

    /**
     * Reads SdParams isPkgCreationPrivilegeEnabled; no row gives false, otherwise true only for
     * "true" in any case.
     */
    public static boolean getRestriction() throws DataAccessException {
        Criteria criteria = new Criteria(new Column("SdParams", "PARAM_NAME"), "isPkgCreationPrivilegeEnabled", 0);
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("SdParams"));
        sq.setCriteria(criteria);
        sq.addSelectColumn(new Column("SdParams", "PARAM_VALUE"));
        sq.addSelectColumn(new Column("SdParams", "SD_PARAM_ID"));
        DataObject FlagDO = SyMUtil.getPersistence().get(sq);
        Row row = FlagDO.getRow("SdParams");
        if (row == null) {
            PackageUtil.logger.log(Level.FINE, "row of sdParams table {0} ", new Object[] { row });
            return false;
        }
        return Boolean.parseBoolean((String) row.get("PARAM_VALUE"));
    }        

    /**
	 * @Description Split the packages by whether the user has modify permission on them
	 * 
	 * @param packageIds
	 * @return
	 * @throws DCAPIException
	 */
	public static HashMap checkPackageIdsForLicenseType(ArrayList packageIds,DCUser dcUser) throws DCAPIException {
		
		HashMap resultHash=new HashMap();
		SWPackageHandler pkgHandler=new SWPackageHandler();
		
		try {
			
			/** Set when the user lacks modify permission on at least one package **/
			Boolean isUserhasNoModifyPermission = false;
			
			ArrayList pkgIdsToRetain = new ArrayList();
			ArrayList pkgIdsToModify = new ArrayList();
			

			for (Iterator pkdIterator = packageIds.iterator(); pkdIterator.hasNext();) {
				Long packageIdToValidate = Long.parseLong((pkdIterator.next()).toString());
				// Ids the user may modify go to pkgIdToModify; the rest go to pkgIdToRetain and
				// set the no-permission flag. Errors become CONFIG_INTERNAL_ERROR.
				boolean isUserCanModify=pkgHandler.isUserHavingPermission(dcUser.getUserID(),packageIdToValidate);

				if (isUserCanModify) {
					pkgIdsToModify.add(packageIdToValidate);
				} else {
					pkgIdsToRetain.add(packageIdToValidate);
					isUserhasNoModifyPermission = true;
				}

			}
			
			resultHash.put("pkgIdToModify", pkgIdsToModify);
			resultHash.put("pkgIdToRetain", pkgIdsToRetain);
			
			resultHash.put("isUserhasNoModifyPermission", isUserhasNoModifyPermission);

		}catch(Exception ex){
			throw new DCAPIException(DCAPIErrorCodes.CONFIG_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[] {});
		}
		
		return resultHash;
		
	}

    /*
     * Returns the collection ids of a non-trashed package
     */
    public static HashMap getAssociatedCollectionIds(DataObject associatedConfigDO) throws DCAPIException {
        Map<String, ArrayList<Long>> returnHash = new HashMap();

        List<Long> arrayList = new ArrayList();
        try {
            // Every Collection row of the given DataObject contributes its COLLECTION_ID, in row
            // order, under "collectionIds".
            Iterator it = associatedConfigDO.getRows("Collection");

            while(it.hasNext()) {
                Row row = (Row)it.next();
                long collectionId = (Long)row.get("COLLECTION_ID");
                arrayList.add(collectionId);
            }

            returnHash.put("collectionIds", (ArrayList) arrayList);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception occurred while getAssociatedCollectionIds \n", ex);
            throw new DCAPIException(DCAPIErrorCodes.SW_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[] {});
        }
        return (HashMap) returnHash;
    }

    /**
     * Returns the collection ids of a trashed software package
     */
    public static HashMap getAssociatedCollectionIdsInTrash(DataObject associatedConfigInTrashDO) throws DCAPIException {
        Map<String, ArrayList<Long>> returnHash = new HashMap();
        List<Long> arrayList = new ArrayList();

        try {
            // Same extraction as getAssociatedCollectionIds, applied to the DataObject passed in.
            Iterator it = associatedConfigInTrashDO.getRows("Collection");

            while(it.hasNext()) {
                Row row = (Row)it.next();
                long collectionId = (Long)row.get("COLLECTION_ID");
                arrayList.add(collectionId);
            }

            returnHash.put("collectionIds", (ArrayList) arrayList);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception occurred while getAssociatedCollectionIds \n", ex);
            throw new DCAPIException(DCAPIErrorCodes.SW_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[] {});
        }
        return (HashMap) returnHash;
    }

    /**
     * @Description Method to get the list of collection module ids,which are included in software group package
     * @param swPackageid
     * @return
     * @throws DCAPIException
     */
    
    public static HashMap getAssociatedGrpCollectionIds(Long swPackageid, DataObject associatedGroupDO) throws DCAPIException {
        // Collection ids are stored as strings and the package id as text, in insertion order.
        Map returnHash = new LinkedHashMap();
        
        List<String> arrayList = new ArrayList<String>();
        try {
            Iterator it = associatedGroupDO.getRows("Collection");
            while (it.hasNext()) {
                Row row = (Row) it.next();
                String collectionId = String.valueOf(row.get("COLLECTION_ID"));
                arrayList.add(collectionId);
            }
            returnHash.put("collectionIds", (List) arrayList);
            returnHash.put("packageId", Long.toString(swPackageid));
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception occurred while getAssociatedGrpCollectionIds \n", ex);
            throw new DCAPIException(DCAPIErrorCodes.SW_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[] {});
        }
        return (HashMap) returnHash;
    }

    /*
     * Returns the ids of the templates the package is added to, limited to the user's own mappings for non-admin users when userFilter is set
     */
    
    public static HashMap getAssociatedTemplateIds(DataObject associatedTemplateDO, boolean userFilter, DCUser dcUser) throws DCAPIException {
        Map<String, ArrayList<Long>> returnHash = new HashMap();

        List<Long> arrayList = new ArrayList();
        try {
            // For non-admin users with userFilter set, template rows are read with a criterion on
            // DCUsersCollectionMapping.DC_USER_ID and the user's id.
            Iterator it = associatedTemplateDO.getRows("CollectionTemplate");
            if (userFilter && !dcUser.isAdminUser()) {
                Long userId = dcUser.getUserID();
                Criteria userCrit = new Criteria(Column.getColumn("DCUsersCollectionMapping", "DC_USER_ID"), userId, 0);
                it = associatedTemplateDO.getRows("CollectionTemplate", userCrit);
            }
            while (it.hasNext()) {
                Row row = (Row) it.next();
                long templateId = (Long) row.get("TEMPLATE_ID");
                arrayList.add(templateId);
            }
            returnHash.put("templateIds", (ArrayList) arrayList);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception occurred while getAssociatedTemplateIds \n", ex);
            throw new DCAPIException(DCAPIErrorCodes.SW_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[] {});
        }
        return (HashMap) returnHash;
    }

    /*
     * Checks if the package is associated with a user other than the given user.
     */
    public static String isAssociatedWithOtherUsers(DataObject associatedConfigDO, DataObject associatedConfigInTrashDO,
                                                    DataObject associatedGroupDO, DataObject associatedTemplateDO, DCUser dcUser) throws DCAPIException {
        // Returns the string "true" at the first DCUsersCollectionMapping row, checked in the
        // config, trash and template DataObjects in that order, whose user differs from the
        // caller; otherwise "false".
        String returnBool = "false";
        long userId = 0;
        long dcUserId = 0;
        dcUserId = dcUser.getUserID();
        try {
            Iterator it = associatedConfigDO.getRows("DCUsersCollectionMapping");
            while (it.hasNext()) {
                Row row = (Row) it.next();
                userId = (Long) row.get("DC_USER_ID");

                // dcUserId and addedUserId will be same when the loggedInUser = the user who added the configuration
                if (dcUserId != userId) {
                    returnBool = "true";
                    return returnBool;
                }
            }
            it = associatedConfigInTrashDO.getRows("DCUsersCollectionMapping");
            while (it.hasNext()) {
                Row row = (Row) it.next();
                userId = (Long) row.get("DC_USER_ID");

                // dcUserId and deletedUserId will be same when the loggedInUser = the user who deleted the configuration
                if (dcUserId != userId) {
                    returnBool = "true";
                    return returnBool;
                }
            }
            it = associatedTemplateDO.getRows("DCUsersCollectionMapping");
            while (it.hasNext()) {
                Row row = (Row) it.next();
                userId = (Long) row.get("DC_USER_ID");
                if (dcUserId != userId) {
                    returnBool = "true";
                    return returnBool;
                }
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception occurred while checking if the package is associated with other users\n", ex);
            throw new DCAPIException(DCAPIErrorCodes.SW_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[] {});
        }
        return returnBool;
    }

    /**
     * The method gets the SWPackageName and status for deleting software Deployment settings,files and packages and returns it.
     * @param swPackageId - key to get status value.
     * @return Map containing packageName (package name) and status (deletion status).
     * @throws DCAPIException - Any exception in the method which should be propagated to the caller of this method should be
     * caught and nested in DCAPIException.
     */
    public static Map getDeletionStatus(long swPackageId) throws DCAPIException {
        Map returnMap = new HashMap();
        DataObject deletionStatusDO = null;
        try {
            // Status key is the package id plus "_IS_ALL_TASKS_DELETED", e.g. package 42 reads
            // "42_IS_ALL_TASKS_DELETED".
            String paramName = swPackageId + "_IS_ALL_TASKS_DELETED";
            String baseTableName = "SdParams";
            Table baseTable = Table.getTable(baseTableName);

            SelectQuery query = (SelectQuery) new SelectQueryImpl(baseTable);
            Criteria cri = new Criteria(new Column(baseTableName, "PARAM_NAME"), (Object) paramName, 0);
            query.setCriteria(cri);
            query.addSelectColumn(Column.getColumn("SdParams", "SD_PARAM_ID"));
            query.addSelectColumn(Column.getColumn("SdParams", "PARAM_VALUE"));
            deletionStatusDO = SyMUtil.getPersistence().get(query);

            DataObject packageDO = null;
            String packageTableName = "SWPackage";
            Table packageTable = Table.getTable(packageTableName);

            SelectQuery packageQuery = (SelectQuery) new SelectQueryImpl(packageTable);
            Criteria pacCri = new Criteria(new Column(packageTableName, "PACKAGE_ID"), (Object) swPackageId, 0);
            packageQuery.setCriteria(pacCri);
            packageQuery.addSelectColumn(Column.getColumn("SWPackage", "PACKAGE_ID"));
            packageQuery.addSelectColumn(Column.getColumn("SWPackage", "PACKAGE_NAME"));
            packageDO = SyMUtil.getPersistence().get(packageQuery);
            // The SWPackage row must exist; a missing package throws and becomes an internal
            // error.
            Row packageRow = packageDO.getFirstRow(packageTableName);
            String packageName = (String) packageRow.get("PACKAGE_NAME");
            returnMap.put("packageName", packageName);

            // A recorded status is returned as its stored text; no row gives "3".
            if (!deletionStatusDO.isEmpty()) {
                Row row = deletionStatusDO.getFirstRow(baseTableName);
                String deletionStatus = (String) row.get("PARAM_VALUE");
                returnMap.put("status", deletionStatus);
            } else {
                returnMap.put("status", "3"); // No deletion status recorded
            }
            return returnMap;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error while getting the all tasks deletion status values", e);
            throw new DCAPIException(DCAPIErrorCodes.SW_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[] {});

        }

    }

    /**
     * Fills result with one Boolean per package that has pre/post configs of the given deployment
     * type linked to filter components. A package becomes true once any filter class other than 43
     * is seen and then stays true; class 43 sets false only while it is not already true. E.g.
     * rows (5, 43) then (5, 10) end true, and (5, 43) alone ends false. Errors are logged, leaving
     * result as filled so far.
     */
    public static void updateValidPackages(Hashtable result, List packageIds,int actionType) {
        Connection connection = null;
        DataSet dataSet = null;
        try {
            SelectQuery selectQuery = new  SelectQueryImpl(new Table("SWPkgPrePostConfigRel"));
            Join swpkgToActionConfigJoin = new Join("SWPkgPrePostConfigRel", "ActionConfigToFilterRel", new String []{"CONFIG_DATA_ID"}, new String []{"CONFIG_DATA_ID"}, 2);
            Join actionConfigToFilterExprJoin = new Join("ActionConfigToFilterRel", "FilterExpression", new String []{"FILTER_ID"}, new String []{"FILTER_ID"}, 2);
            Join filterExprTOComponentJoin =new Join("FilterExpression", "FilterComponentExpr", new String []{"FILTER_EXPRESSION_ID"}, new String []{"FILTER_EXPRESSION_ID"}, 2);
            Criteria packageCriteria = new Criteria(Column.getColumn("SWPkgPrePostConfigRel", "PACKAGE_ID"), packageIds.toArray(), 8);
            Criteria actionCriteria = new Criteria(Column.getColumn("SWPkgPrePostConfigRel", "DEPLOYMENT_TYPE"),actionType, 0);
            Criteria finalCriteria = packageCriteria.and(actionCriteria);
            selectQuery.setCriteria(finalCriteria);
            selectQuery.addJoin(swpkgToActionConfigJoin);
            selectQuery.addJoin(actionConfigToFilterExprJoin);
            selectQuery.addJoin(filterExprTOComponentJoin);
            selectQuery.addSelectColumn(Column.getColumn("SWPkgPrePostConfigRel", "PACKAGE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("FilterComponentExpr", "FILTER_CLASS_ID"));
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(selectQuery, connection);
            while (dataSet.next()) {
                // Values are read by position, following the order of the two select columns.
                Long packageId = (Long)dataSet.getValue(1);
                Integer filterClassId = (Integer)dataSet.getValue(2);
                if(result.containsKey(packageId) && ((Boolean)result.get(packageId))){
                    continue;    
                }
                if(filterClassId.intValue() == 43) {
                    result.put(packageId, false);
                    continue;    
                }
                result.put(packageId, true);
            }
      
        }
        catch (Exception e) {
            configlog.log(java.util.logging.Level.SEVERE,"Exception while validating software deploy :: "+e.getMessage());
        }
        finally {
            try {
                if (connection != null) {
                    connection.close();
                }
                if (dataSet != null) {
                    dataSet.close();
                }
            }
            catch (Exception e) {
                configlog.log(java.util.logging.Level.WARNING,"Exception in finally Close Connection / dataSet : ", e);
            }
        }

    }

    /**
     * Replaces MD5 checksums of HTTP-upload packages with SHA-256 values, saving in batches of 10
     * packages. Each checksum row is rehashed from the file on disk or, for isSAS template
     * packages, taken from the template's recorded checksum when the file name matches. When every
     * selected package had MD5 rows the countdown reaches zero and times and XML are refreshed;
     * otherwise the finally block saves the pending batch and refreshes the processed packages.
     * Errors are logged, not thrown.
     */
    public static void updateChecksumValuesForCreatedPkg() {
        DataObject checkSumDO = null;
        Boolean isCheckSumUpdated = false;
        ArrayList<Long> pkgList = new ArrayList<Long>();
        HashMap pkgMap = new HashMap<>();
        try {
            DataObject csDO = SyMUtil.getPersistence().constructDataObject();
            SWPackageUtil util = SWPackageUtil.getInstance();
            DataObject checksumDO = null, packDO = null;
            SelectQuery selectQueryPack = new SelectQueryImpl(Table.getTable("SWPackage"));
            selectQueryPack.addSelectColumn(Column.getColumn("SWPackage", "PACKAGE_ID"));
            selectQueryPack.addSelectColumn(Column.getColumn("SWPackage", "IS_CREATED_FROM_TEMPLATE"));
            selectQueryPack.addSelectColumn(Column.getColumn("SWPackage", "OS_PLATFORM"));

            // Only HTTP-upload packages (HTTP_URL_OPTION 1) are selected.
            Criteria crit = new Criteria(new Column("SWPackage", "HTTP_URL_OPTION"), 1, QueryConstants.EQUAL);
            selectQueryPack.setCriteria(crit);
            packDO = SyMUtil.getPersistence().get(selectQueryPack);
            if (!packDO.isEmpty() && packDO.size("SWPackage") > 0) {
                int pkgCountFromDB = packDO.size("SWPackage");
                logger.log(Level.INFO, "Total Created Packages Count For Updating Checksum: {0}", pkgCountFromDB);
                Iterator<Row> rowIteratorPkg = packDO.getRows("SWPackage");
                int pkgCount = 0;

                // One joined query is built once and reused with a new criterion per package; the
                // inner joins keep only source rows that have both a checksum mapping and a
                // DCFiles row.
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("SWPackage"));
                selectQuery.addSelectColumn(Column.getColumn("SWPackage", "PACKAGE_ID"));
                selectQuery.addSelectColumn(Column.getColumn("SWPackageSourceURL", "SWPACKAGE_SOURCE_ID"));
                selectQuery.addSelectColumn(Column.getColumn("CSToSWPackageSourceURL", "SWPACKAGE_SOURCE_ID"));
                selectQuery.addSelectColumn(Column.getColumn("CSToSWPackageSourceURL", "CHECKSUM_ID"));
                selectQuery.addSelectColumn(Column.getColumn("DCFiles", "FILE_ID"));
                selectQuery.addSelectColumn(Column.getColumn("DCFiles", "FILE_NAME"));
                selectQuery.addSelectColumn(Column.getColumn("DCFiles", "FILE_SYSTEM_LOCATION"));
                selectQuery.addSelectColumn(Column.getColumn("ChecksumValues", "CHECKSUM_ID"));

                Join[] joins = new Join[4];
                joins[0] = new Join("SWPackage", "SWPackageSourceURL", new String[]{"PACKAGE_ID"}, new String[]{"PACKAGE_ID"}, Join.INNER_JOIN);
                joins[1] = new Join("SWPackageSourceURL", "CSToSWPackageSourceURL", new String[]{"SWPACKAGE_SOURCE_ID"}, new String[]{"SWPACKAGE_SOURCE_ID"}, Join.INNER_JOIN);
                joins[2] = new Join("SWPackageSourceURL", "DCFiles", new String[]{"FILE_ID"}, new String[]{"FILE_ID"}, Join.INNER_JOIN);
                joins[3] = new Join("CSToSWPackageSourceURL", "ChecksumValues", new String[]{"CHECKSUM_ID"}, new String[]{"CHECKSUM_ID"}, Join.INNER_JOIN);
                for (Join join : joins) {
                    selectQuery.addJoin(join);
                }

                while (rowIteratorPkg.hasNext()) {
                    Row rowPkg = rowIteratorPkg.next();
                    Long packageId = (Long) rowPkg.get("PACKAGE_ID");
                    Boolean isTemplatePkg = (Boolean) rowPkg.get("IS_CREATED_FROM_TEMPLATE");
                    Integer platform = (Integer) rowPkg.get("OS_PLATFORM");

                    // Only packages with MD5 rows are processed; a package without them yields no
                    // rows and does not count towards a batch.
                    Criteria criteria = new Criteria(new Column("ChecksumValues", "CHECKSUM_TYPE"), "MD5", QueryConstants.EQUAL);
                    criteria = criteria.and(new Criteria(new Column("SWPackage", "PACKAGE_ID"), packageId, QueryConstants.EQUAL));
                    selectQuery.setCriteria(criteria);
                    checksumDO = SyMUtil.getPersistence().get(selectQuery);
                    if (!checksumDO.isEmpty()) {
                        Iterator<Row> rowIteratorChecksum = checksumDO.getRows("ChecksumValues");
                        Iterator<Row> rowIteratorDcFiles = checksumDO.getRows("DCFiles");
                        ArrayList<Long> checkSumIdList = new ArrayList<>();
                        // ChecksumValues and DCFiles rows of the result are paired by position.
                        while (rowIteratorChecksum.hasNext()) {
                            Row row = rowIteratorChecksum.next();
                            Row rowDc = rowIteratorDcFiles.next();
                            Long checkSumId = (Long) row.get("CHECKSUM_ID");
                            String downloadURL = (String) rowDc.get("FILE_SYSTEM_LOCATION");
                            Long fileId = (Long) rowDc.get("FILE_ID");
                            String fileName = (String) rowDc.get("FILE_NAME");
                            String baseDir = "";
                            String contextPath = "";
                            // Platform 3 (Linux) files use their stored location as the full path,
                            // with the storedir parameter as base; other platforms rebase onto the
                            // repository base dir.
                            if (platform == 3) {
                                baseDir = SyMUtil.getSyMParameter("storedir");
                                contextPath = "store";
                            } else {
                                baseDir = util.getSWRepositoryBaseDir();
                                contextPath = util.getContextPath();
                            }

                            String fullPath;
                            if (platform == 3) {
                                fullPath = downloadURL.replace('/', File.separatorChar);
                            } else {
                                fullPath = baseDir + (downloadURL.replace('/', File.separatorChar).replaceFirst(contextPath, ""));
                            }
                            DataObject checkSumValuesDO = SyMUtil.getPersistence().constructDataObject();
                            boolean exists = ApiFactory.getFileAccessAPI().isFileExists(fullPath);
                            // A missing file is skipped, except for isSAS template packages, which
                            // may take the template's checksum.
                            if (exists || (CustomerInfoUtil.isSAS && isTemplatePkg)) {
                                if (CustomerInfoUtil.isSAS && isTemplatePkg) {
									Long patchID = SWPackageUtil.getInstance().getPatchIDFromPackageID(packageId);
									DataObject locationInstallDO = SWTemplateCreationUtil.getAppLocationDO(
											new String[] { String.valueOf(patchID) }, 0);
                                    boolean checkSumUpdated = false;
                                    if (!locationInstallDO.isEmpty()) {
										Row rowPatchName = locationInstallDO.getRow("PMPatchLocation");
										Row rowCheckSum = locationInstallDO.getRow("PMPatchLocationExtn");
                                        String fileNameFromPatch = (String) rowPatchName.get("PATCHNAME");
										String checkSumFromPatch = (String) rowCheckSum.get("CHECKSUM");
										String checkSumTypeFromPatch = (String) rowCheckSum.get("CHECKSUM_TYPE");
                                        // A file matches the template when its name equals the
                                        // patch file name, or "<patchId>-" plus that name,
                                        // ignoring case; e.g. patch 101 with file setup.exe
                                        // matches "101-setup.exe".
                                        String fileNameWithPatchId = patchID.toString() + "-" + fileNameFromPatch;
                                        if (fileNameFromPatch.equalsIgnoreCase(fileName) || fileNameWithPatchId.equalsIgnoreCase(fileName)) {
                                                checkSumValuesDO = ChecksumUtil.getInstance().updateCheckSumForExistingPkgsOrScripts(checkSumId, downloadURL, checkSumFromPatch, checkSumTypeFromPatch);
                                            checkSumUpdated = true;
                                        }
                                    }
									DataObject locationDepFileDO = SWTemplateCreationUtil.getAppLocationDO(
											new String[] { String.valueOf(patchID) }, 1);
                                    if (!locationDepFileDO.isEmpty()) {
										Row rowPatchName = locationDepFileDO.getRow("DeploymentFileDetails");
                                        String fileNameFromPatch = (String) rowPatchName.get("FILE_NAME");
										String checkSumFromPatch = (String) rowPatchName.get("CHECKSUM");
										String checkSumTypeFromPatch = (String) rowPatchName.get("CHECKSUM_TYPE");
                                        String fileNameWithPatchId = patchID.toString() + "-" + fileNameFromPatch;
                                        if (fileNameFromPatch.equalsIgnoreCase(fileName) || fileNameWithPatchId.equalsIgnoreCase(fileName)) {
                                                checkSumValuesDO = ChecksumUtil.getInstance().updateCheckSumForExistingPkgsOrScripts(checkSumId, downloadURL, checkSumFromPatch, checkSumTypeFromPatch);
                                            checkSumUpdated = true;
                                        }
                                    }
                                    // Without a template match the file is hashed and stored as
                                    // sha256.
                                    if (!checkSumUpdated) {
                                        String checksumValFromSha256 = ChecksumProvider.getInstance().GetSHA256HashFromFile(fullPath);
                                            checkSumValuesDO = ChecksumUtil.getInstance().updateCheckSumForExistingPkgsOrScripts(checkSumId, downloadURL, checksumValFromSha256, "sha256");
                                    }
                                } else {
                                    String checksumValFromSha256 = ChecksumProvider.getInstance().GetSHA256HashFromFile(fullPath);
                                        checkSumValuesDO = ChecksumUtil.getInstance().updateCheckSumForExistingPkgsOrScripts(checkSumId, downloadURL, checksumValFromSha256, "sha256");
                                }
                                // Updated checksum rows are merged into the current batch.
                                csDO.merge(checkSumValuesDO);
                            }
                            // The checksum id is recorded even when the file was skipped, so XML
                            // regeneration reads every checksum row of the package.
                            checkSumIdList.add(checkSumId);
                        }
                        // Batch flush after 10 processed packages or when none remain; e.g. 25
                        // packages with MD5 rows flush at 10 (15 left), 10 (5 left) and 5 (0
                        // left).
                        ++pkgCount;
                        if (pkgCount == 10 || ((pkgCountFromDB - pkgCount) == 0)) {
                            SyMUtil.getPersistence().update(csDO);
                                csDO = SyMUtil.getPersistence().constructDataObject();
                            pkgCountFromDB = pkgCountFromDB - pkgCount;
                            logger.log(Level.INFO, "Number Of SHA256Checksum Updated Packages: {0} and Number Of Remaining Packages to be Updated: {1}", new Object[]{pkgCount, pkgCountFromDB});
                            pkgCount = 0;
                        }
                        checkSumDO = csDO;
                        pkgList.add(packageId);
                        pkgMap.put(packageId, checkSumIdList);
                    }
                }
                // Zero remaining means every selected package was saved, so times and XML are
                // refreshed here and the finally block skips its work.
                if (pkgCountFromDB == 0) {
                    updateExistingPkgTime(pkgList);
                    regenerateXMLForMD5ToSHA256Pkgs(pkgMap);
                    logger.log(Level.INFO, "All Packages are Updated as SHA256CHECKSUM: {0}", pkgCountFromDB);
                    isCheckSumUpdated = true;
                }
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception while updating checksum values For Pkg:: ", e);
        } finally {
            try {
                // Runs when the countdown did not reach zero, e.g. some packages had no MD5 rows
                // or an error occurred; saves the pending batch and refreshes every processed
                // package.
                if (!isCheckSumUpdated && checkSumDO != null && pkgList.size() > 0 && pkgMap.size() > 0) {
                    SyMUtil.getPersistence().update(checkSumDO);
                    updateExistingPkgTime(pkgList);
                    regenerateXMLForMD5ToSHA256Pkgs(pkgMap);
                    logger.log(Level.INFO, "Finally Block-->Number Of SHA256Checksum Updated Packages: {0}", pkgList.size());
                }
            } catch (Exception e) {
                logger.log(Level.WARNING, "Exception while updating checksum values For Pkg:: ", e);
            }
        }

    }

    /**
     * Touches each listed package: DB_UPDATED_TIME on the package, customer, user and license
     * rows, MODIFIED_TIME on the package, and PACKAGE_VERSION set to the current time in seconds,
     * saving in batches of 10; e.g. 23 ids are saved as 10, 10 and 3. Missing related rows are
     * skipped; an error is logged and stops the remaining batches.
     */
    public static void updateExistingPkgTime(ArrayList<Long> packageIdList) {
        try {
            int pkgCount = 0;
            int pkgListCount = packageIdList.size();
            logger.log(Level.INFO, "Packages Count For updating DB and Modified Time: {0}", pkgListCount);
            DataObject existingDOFinal = SyMUtil.getPersistence().constructDataObject();
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("SWPackage"));
            selectQuery.addSelectColumn(Column.getColumn("SWPackage", "PACKAGE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("SWPackage", "DB_UPDATED_TIME"));
            selectQuery.addSelectColumn(Column.getColumn("SWPackage", "MODIFIED_TIME"));
            selectQuery.addSelectColumn(Column.getColumn("SWPkgToCustomerRel", "PACKAGE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("SWPkgToCustomerRel", "CUSTOMER_ID"));
            selectQuery.addSelectColumn(Column.getColumn("SWPkgToCustomerRel", "DB_UPDATED_TIME"));
            selectQuery.addSelectColumn(Column.getColumn("SWPackageToDCUserRel", "PACKAGE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("SWPackageToDCUserRel", "DB_UPDATED_TIME"));
            selectQuery.addSelectColumn(Column.getColumn("SWPackageVersion", "PACKAGE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("SWPackageVersion", "PACKAGE_VERSION"));
            selectQuery.addSelectColumn(Column.getColumn("SWPkgLicenseDetails", "PACKAGE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("SWPkgLicenseDetails", "DB_UPDATED_TIME"));

            Join[] joins = new Join[4];
            // The package-based joins use Join.LEFT_JOIN, so the package row is kept even when a
            // related row is missing.
            joins[0] = new Join("SWPackage", "SWPkgToCustomerRel", new String[]{"PACKAGE_ID"}, new String[]{"PACKAGE_ID"}, Join.LEFT_JOIN);
            joins[1] = new Join("SWPackage", "SWPackageToDCUserRel", new String[]{"PACKAGE_ID"}, new String[]{"PACKAGE_ID"}, Join.LEFT_JOIN);
            joins[2] = new Join("SWPackage", "SWPackageVersion", new String[]{"PACKAGE_ID"}, new String[]{"PACKAGE_ID"}, Join.LEFT_JOIN);
            joins[3] = new Join("SWPackage", "SWPkgLicenseDetails", new String[]{"PACKAGE_ID"}, new String[]{"PACKAGE_ID"}, Join.LEFT_JOIN);
            for (Join join : joins) {
                selectQuery.addJoin(join);
            }
            for (int iter = 0; iter < packageIdList.size(); iter++) {
                DataObject existingDO = SyMUtil.getPersistence().constructDataObject();
                Long packageId = packageIdList.get(iter);
                Criteria criteria = new Criteria(new Column("SWPackage", "PACKAGE_ID"), packageId, QueryConstants.EQUAL);
                selectQuery.setCriteria(criteria);
                existingDO = SyMUtil.getPersistence().get(selectQuery);
                if (!existingDO.isEmpty()) {

                    Row swpackRow = existingDO.getRow("SWPackage");
                    Row swpackCustRow = existingDO.getRow("SWPkgToCustomerRel");
                    Row swpackUserRow = existingDO.getRow("SWPackageToDCUserRel");
                    Row swpackVersionRow = existingDO.getRow("SWPackageVersion");
                    Row swpackLicenseRow = existingDO.getRow("SWPkgLicenseDetails");

                    if (swpackRow != null) {
                        swpackRow.set("DB_UPDATED_TIME", SyMUtil.getCurrentTimeInMillis());
                        swpackRow.set("MODIFIED_TIME", SyMUtil.getCurrentTimeInMillis());
                        existingDO.updateRow(swpackRow);
                    }
                    if (swpackCustRow != null) {
                        swpackCustRow.set("DB_UPDATED_TIME", SyMUtil.getCurrentTimeInMillis());
                        existingDO.updateRow(swpackCustRow);
                    }
                    if (swpackUserRow != null) {
                        swpackUserRow.set("DB_UPDATED_TIME", SyMUtil.getCurrentTimeInMillis());
                        existingDO.updateRow(swpackUserRow);
                    }
                    if (swpackVersionRow != null) {
                        // PACKAGE_VERSION becomes the current epoch time in whole seconds, the
                        // same form createPrePostCollectionDO uses for collection versions.
                        swpackVersionRow.set("PACKAGE_VERSION", (int) (System.currentTimeMillis() / 1000));
                        existingDO.updateRow(swpackVersionRow);
                    }
                    if (swpackLicenseRow != null) {
                        swpackLicenseRow.set("DB_UPDATED_TIME", SyMUtil.getCurrentTimeInMillis());
                        existingDO.updateRow(swpackLicenseRow);
                    }
                }
                // Every package counts towards the batch of 10, even one whose lookup came back
                // empty.
                existingDOFinal.merge(existingDO);
                ++pkgCount;
                if (pkgCount == 10 || ((pkgListCount - pkgCount) == 0)) {
                    SyMUtil.getPersistence().update(existingDOFinal);
                        existingDOFinal = SyMUtil.getPersistence().constructDataObject();
                    pkgListCount = pkgListCount - pkgCount;
                    logger.log(Level.INFO, "Modify-DB Time Updated Packages Count: {0} and Modify-DB Time to be Updated Packages Count: {1}", new Object[]{pkgCount, pkgListCount});
                    pkgCount = 0;
                }

            }

        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception while updating time For existing Pkg:: ", e);
        }

    }

    /**
     * For each package in pkgMap (package id to its checksum ids) rebuilds the package DataObject
     * with source, checksum and DCFiles rows and regenerates XML and metadata the way
     * modifyPackage does. After all packages, the Package-SHA256 parameter is set to "updated as
     * SHA256" unless it already holds that value. An error stops the loop, is logged and leaves
     * the parameter unchanged.
     */
    public static void regenerateXMLForMD5ToSHA256Pkgs(HashMap pkgMap) {
        try {

            Iterator<Long> it = (Iterator<Long>) pkgMap.keySet().iterator();
            SWPackageHandler pkgHandler = new SWPackageHandler();
            while (it.hasNext()) {
                Long packageId = it.next();
                ArrayList<Long> checkSumIdList = (ArrayList<Long>) pkgMap.get(packageId);
                Criteria existingCheckSumCri = new Criteria(Column.getColumn("ChecksumValues", "CHECKSUM_ID"), checkSumIdList.toArray(), QueryConstants.IN);
                SelectQuery query = new SelectQueryImpl(new Table("ChecksumValues"));
                query.setCriteria(existingCheckSumCri);
                query.addSelectColumn(new Column(null, "*"));
                DataObject csDO = SyMUtil.getPersistence().get(query);
                Long customerId = SWPackageUtil.getInstance().getCustomerIdOfPackage(packageId);
                Column packageIDColumn = Column.getColumn("SWPackage", "PACKAGE_ID");
                Criteria cri = new Criteria(packageIDColumn, packageId, QueryConstants.EQUAL);
                DataObject existingDO = pkgHandler.createSWData(cri);
                boolean isForAllCustomers = (Boolean) existingDO.getRow("SWPackage").get("IS_FOR_ALL_CUSTOMERS");
                Criteria critSourceUrl = new Criteria(Column.getColumn("SWPackageSourceURL", "PACKAGE_ID"), packageId, QueryConstants.EQUAL);
                DataObject pkgSourceDO = SyMUtil.getPersistence().get("SWPackageSourceURL", critSourceUrl);
                existingDO.merge(pkgSourceDO);
                if (!csDO.isEmpty()) {
                    existingDO.append(csDO);
                }
                existingDO = getDCFilesListObjForPackageId(existingDO);

                // All-customer packages regenerate with the skip-customer-filter thread flag,
                // reset in finally.
                if (isForAllCustomers) {
                    CustomerInfoThreadLocal.setSkipCustomerFilter("true");
                    try {
                        pkgHandler.createXmlFile(existingDO, (String) existingDO.getFirstRow("SWPackagePath").get("PACKAGE_SOURCEFILE"), null);
                        pkgHandler.updateDataForAllCustomers();
                        pkgHandler.generateSWPackageData(-1L);
                    } catch (Exception e) {
                        throw e;
                    } finally {
                        CustomerInfoThreadLocal.setSkipCustomerFilter("false");
                    }
                } else {
                    pkgHandler.generateSWPackageData(customerId);
                    DCMetaDataUtil.getInstance().addOrUpdateMasterRepository("swpackage", "swpackage", "swpackage.xml", 100, customerId);
                    DCMetaDataUtil.getInstance().generateMasterMetaData(customerId);
                    pkgHandler.createXmlFile(existingDO, (String) existingDO.getFirstRow("SWPackagePath").get("PACKAGE_SOURCEFILE"), customerId);
                }
            }
            String isCheckSumUpdatedForCreatedPkgs = com.me.devicemanagement.framework.server.util.SyMUtil.getSyMParameterFromDB("Package-SHA256");
            if (isCheckSumUpdatedForCreatedPkgs == null || !isCheckSumUpdatedForCreatedPkgs.equalsIgnoreCase("updated as SHA256")) {
                com.me.devicemanagement.framework.server.util.SyMUtil.updateSyMParameter("Package-SHA256", "updated as SHA256");
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception while regenerating XML For existing Pkg:: ", e);
        }
    }

    /*
     * Package utilities for software deployment: queries for package ids, names,
     * archive and expiry state, patch mappings, file responses and duplicate-file checks.
     */
	public static ArrayList excludeLatestPkgs( ArrayList<Long> softwareIdList, Integer noOfRecentAutoUpdatePkgsCount,
			Boolean isExcludeLatest) throws Exception {

		// For each software id, collects packages matching criteria on PACKAGE_STATE and
		// PKG_STATE_MODIFIED_TIME against 0, sorted on PATCHID with the ascending flag false. With
		// isExcludeLatest the range starts at row N+1 with count 0, otherwise at row 1 with count
		// N, N being noOfRecentAutoUpdatePkgsCount. The query is reused with new criteria per
		// software id, and ids for all software ids are concatenated; errors are logged and
		// rethrown.
		ArrayList<Long> autoUpdatepkgList = new ArrayList<Long>();

		try {

			Range rangeForOlderPkgs = null;
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("SWPackage"));
			selectQuery.addSelectColumn(Column.getColumn("SWPackage", "PACKAGE_ID"));
			selectQuery.addSelectColumn(Column.getColumn("PackageToSoftwareRel", "PACKAGE_ID",
					"PackageToSoftwareRel"));
			selectQuery.addSelectColumn(Column.getColumn("PackageToSoftwareRel", "SOFTWARE_ID"));
			selectQuery.addSelectColumn(Column.getColumn("SWPackageToPatchRel", "PACKAGE_ID",
					"SWPackageToPatchRel"));
			selectQuery.addSelectColumn(Column.getColumn("SWPackageToPatchRel", "PATCHID"));

			Join pkgToSoftwareId = new Join("SWPackage", "PackageToSoftwareRel", new String[] { "PACKAGE_ID" },new String[] { "PACKAGE_ID" }, 2);
			Join pkgToPatch = new Join("SWPackage", "SWPackageToPatchRel", new String[] { "PACKAGE_ID" },new String[] { "PACKAGE_ID" }, 2);
			selectQuery.addJoin( pkgToSoftwareId);
			selectQuery.addJoin( pkgToPatch );

			selectQuery.addSortColumn(new SortColumn(Column.getColumn("SWPackageToPatchRel", "PATCHID"), false));
			
			 if(isExcludeLatest){
				rangeForOlderPkgs = new Range(noOfRecentAutoUpdatePkgsCount + 1, 0);}
			else{
				 rangeForOlderPkgs = new Range(1, noOfRecentAutoUpdatePkgsCount);
			}
			selectQuery.setRange(rangeForOlderPkgs);
			for (int iter =0 ; iter < softwareIdList.size() ; iter ++) {
			
				//Criterias
				Criteria cri = new Criteria(Column.getColumn("SWPackage","PACKAGE_STATE"), Integer.valueOf(0), 0);
				cri = cri.and(new Criteria(Column.getColumn("PackageToSoftwareRel","SOFTWARE_ID"), (Long)softwareIdList.get(iter), 0));
				cri = cri.and(new Criteria(Column.getColumn("SWPackage","PKG_STATE_MODIFIED_TIME"), Integer.valueOf(0), 0));
			
				selectQuery.setCriteria(cri);
				DataObject OlderPkgDO = SyMUtil.getPersistence().get(selectQuery);
				if (OlderPkgDO != null && !OlderPkgDO.isEmpty()) {
					Iterator<Row> itr =  OlderPkgDO.getRows("SWPackage");
					while (itr.hasNext()) {
    	                Row row = itr.next();
    	                Long pkgId =  (Long )row.get("PACKAGE_ID");
    	                autoUpdatepkgList.add(pkgId);
    	            }
				}
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "Exception in excludeLatestPkgs:: ", e);
			throw e;
		}
		return autoUpdatepkgList;
	}

	public static ArrayList getExpiredPackages( Integer maxDaysForArchivalOrDeletion, Integer archiveOrDelete) throws Exception {
	
	// Returns ids of packages whose PACKAGE_STATE criterion uses 0 when archiveOrDelete is 0 and 1
	// otherwise, and whose PKG_STATE_MODIFIED_TIME passes comparisons against 0 and against the
	// cutoff computed for maxDaysForArchivalOrDeletion days back. Errors are logged and rethrown.
	ArrayList<Long> expiredPkgsList = new ArrayList<Long>();
		
		try {
		
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("SWPackage"));
		selectQuery.addSelectColumn(Column.getColumn("SWPackage", "PACKAGE_ID"));
		Criteria cri = null;
		long maxDaysFromDB = 0L;
		maxDaysFromDB = SyMUtil.getInstance().getImmediateTimeOlderThanGivenDays( maxDaysForArchivalOrDeletion.longValue() );
		Criteria createTimeCri = new Criteria(Column.getColumn("SWPackage", "CREATION_TIME"), Long.valueOf(maxDaysFromDB), 6);
		Criteria pkgStateModTimeCri = new Criteria(Column.getColumn("SWPackage", "PKG_STATE_MODIFIED_TIME"), Integer.valueOf(0), 0);
		Criteria restoreOrDelCri = new Criteria(Column.getColumn("SWPackage", "PKG_STATE_MODIFIED_TIME"), Long.valueOf(maxDaysFromDB), 6);
		if( archiveOrDelete == 0 ) {
			cri = new Criteria(Column.getColumn("SWPackage", "PACKAGE_STATE"), Integer.valueOf(0), 0);
			cri = cri.and(new Criteria(Column.getColumn("SWPackage", "PKG_STATE_MODIFIED_TIME"), Integer.valueOf(0), 1).and(restoreOrDelCri));
		}
		else {
			cri = new Criteria(Column.getColumn("SWPackage", "PACKAGE_STATE"), Integer.valueOf(1), 0);
			cri = cri.and(new Criteria(Column.getColumn("SWPackage", "PKG_STATE_MODIFIED_TIME"), Integer.valueOf(0), 1).and(restoreOrDelCri));
		}
		selectQuery.setCriteria(cri);
		DataObject expiredPkgDO = SyMUtil.getPersistence().get(selectQuery);
		if (expiredPkgDO != null && !expiredPkgDO.isEmpty()) {
			Iterator<Row> itr =  expiredPkgDO.getRows("SWPackage");
			while (itr.hasNext()) {
	                Row row = itr.next();
	                Long pkgId =  (Long )row.get("PACKAGE_ID");
	                expiredPkgsList.add(pkgId);
	            }
		}
	} catch (Exception e) {
		logger.log(Level.WARNING, "Exception in getExpiredPackagesForArchival:: ", e);
		throw e;
	}
	return expiredPkgsList;
	}

public static String getPackagesNameForCfgDataIds( String associateKey, ArrayList cfgDataIdsList) throws Exception {
	 // Builds the names as ",A,B" and drops the leading comma to give "A,B"; no rows give "". A
	 // null or "SSP" key in any case looks names up through SWPublishPkgConfig, any other key
	 // through SWPackageConfig.
	 String PackageNames ="";
	try {		
		SelectQuery pkgNamesQuery = new SelectQueryImpl(Table.getTable("SWPackage"));
		pkgNamesQuery.addSelectColumn(new Column("SWPackage", "PACKAGE_ID"));
		pkgNamesQuery.addSelectColumn(new Column("SWPackage", "PACKAGE_NAME"));
	
		if(associateKey!=null && !associateKey.equalsIgnoreCase("SSP")) {
		pkgNamesQuery.addJoin(new Join("SWPackage","SWPackageConfig",new String[] { "PACKAGE_ID" },new String[] { "PACKAGE_ID" },2));
		Criteria cfgIdsCri = new Criteria(Column.getColumn("SWPackageConfig", "CONFIG_DATA_ID"), cfgDataIdsList.toArray(),8);
		pkgNamesQuery.setCriteria(cfgIdsCri);
		DataObject pkgNamesDo = SyMUtil.getPersistence().get(pkgNamesQuery);
		if (pkgNamesDo != null && !pkgNamesDo.isEmpty()) {
			Iterator<Row> itr =  pkgNamesDo.getRows("SWPackage");
			while (itr.hasNext()) {
			Row row = itr.next();
			String pkgName =  (String)row.get("PACKAGE_NAME");
			PackageNames = PackageNames + "," +pkgName;
		}
			PackageNames = PackageNames.substring(1);
		}
	    }
		
		else{
		pkgNamesQuery.addJoin(new Join("SWPackage","SWPublishPkgConfig",new String[] { "PACKAGE_ID" },new String[] { "PUBLISH_PACKAGE_ID" },2));
		Criteria cfgIdsCri = new Criteria(Column.getColumn("SWPublishPkgConfig", "CONFIG_DATA_ID"), cfgDataIdsList.toArray(),8);
		pkgNamesQuery.setCriteria(cfgIdsCri);
		DataObject pkgNamesDo = SyMUtil.getPersistence().get(pkgNamesQuery);
		if (pkgNamesDo != null && !pkgNamesDo.isEmpty()) {
		Iterator<Row> itr =  pkgNamesDo.getRows("SWPackage");
		while (itr.hasNext()) {
		Row row = itr.next();
		String pkgName =  (String)row.get("PACKAGE_NAME");
		PackageNames = PackageNames + "," +pkgName;
	    }
					PackageNames = PackageNames.substring(1);
				}
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "Exception in getPackagesNameForCfgDataIds:: ", e);
			throw e;
		}
		return PackageNames;
	}

public static ArrayList getArchivedPackages(ArrayList isArchivedPkgsList) throws Exception {
		
	// Returns those given ids whose PACKAGE_STATE criterion matches 1, the archived state also
	// tested in populatePackageDetails; errors are logged and rethrown.
	ArrayList<Long> archivedPkgsList = new ArrayList<Long>();

	try {
		SelectQuery archivedPkgsQuery = new SelectQueryImpl(Table.getTable("SWPackage"));
		Criteria archivedCri = new Criteria(Column.getColumn("SWPackage", "PACKAGE_STATE"), Integer.valueOf(1), 0);
		Criteria pkgsListCri = new Criteria(Column.getColumn("SWPackage", "PACKAGE_ID"), isArchivedPkgsList.toArray(), 8);
		archivedCri = archivedCri.and(pkgsListCri);
		archivedPkgsQuery.setCriteria(archivedCri);
		archivedPkgsQuery.addSelectColumn(new Column("SWPackage", "PACKAGE_ID"));
		DataObject archivedPkgDO = SyMUtil.getPersistence().get(archivedPkgsQuery);
		if (archivedPkgDO != null && !archivedPkgDO.isEmpty()) {
			Iterator<Row> itr =  archivedPkgDO.getRows("SWPackage");
			while (itr.hasNext()) {
				Row row = itr.next();
				Long pkgId =  (Long )row.get("PACKAGE_ID");
				archivedPkgsList.add(pkgId);
			}
			logger.log(Level.INFO,"Archived Packages List For Deletion: {0}",new Object[] { archivedPkgsList });
			}
		}
		catch (Exception e) {
			logger.log(Level.WARNING, "Exception in getArchivedPackages:: ", e);
			throw e;
		 }
		  return archivedPkgsList;
		}

	public static List getPackageIdsList() throws DCAPIException {
		try {

			// Ids of packages not created from templates; errors become an internal-error
			// DCAPIException.
			SelectQuery query = new SelectQueryImpl(Table.getTable("SWPackage"));
			query.addSelectColumn(new Column("SWPackage", "PACKAGE_ID"));
			Criteria isNotCreatedFromTemplateCriteria = new Criteria(new Column("SWPackage","IS_CREATED_FROM_TEMPLATE"), Boolean.FALSE, 0);
			query.setCriteria(isNotCreatedFromTemplateCriteria);
			DataObject packageIdDO = SyMUtil.getPersistence().get(query);
			List returnList = getListFromDO(packageIdDO);
			return returnList;
		} catch (Exception e) {
			logger.log(Level.SEVERE,
					"Error while getting the List of Package IDs for Migration",
					e);
			throw new DCAPIException(DCAPIErrorCodes.SW_INTERNAL_ERROR,
					"dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
		}
	}

	public static Map getTemplatePkgPatchIdsDetails() throws DCAPIException {
		try {
			// Selects template packages whose CREATION_TIME is compared with their own
			// MODIFIED_TIME column and maps each to its patch id through getPatchIdsFromPkgIds.
			SelectQuery query = new SelectQueryImpl(Table.getTable("SWPackage"));
			query.addSelectColumn(new Column("SWPackage", "PACKAGE_ID"));
			query.addSelectColumn(new Column("SWPackage", "CREATION_TIME"));
			query.addSelectColumn(new Column("SWPackage", "MODIFIED_TIME"));
			Criteria isCreatedFromTemplateCriteria = new Criteria(new Column("SWPackage","IS_CREATED_FROM_TEMPLATE"), Boolean.TRUE, 0);
			Column modifiedTime=new Column("SWPackage","MODIFIED_TIME");
			Criteria isTemplatesModified = new Criteria(new Column("SWPackage", "CREATION_TIME"), modifiedTime, 0);
			Criteria criteria=isCreatedFromTemplateCriteria.and(isTemplatesModified);
			query.setCriteria(criteria);
			DataObject packageIdDO = SyMUtil.getPersistence().get(query);
			List returnList = getListFromDO(packageIdDO);
			Map pkgPatchIdMaps = getPatchIdsFromPkgIds(returnList);
			return pkgPatchIdMaps;
		} catch (Exception e) {
			logger.log(Level.SEVERE,"Error while getting the List of Package IDs for Migration",e);
			throw new DCAPIException(DCAPIErrorCodes.SW_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
		}
	}

	private static Map getPatchIdsFromPkgIds(List packageIds) throws DCAPIException {
		// Builds package id to patch id from SWPackageToPatchRel; a later row for the same package
		// replaces an earlier one.
		Map pkgPatchIdMaps= new HashMap<>();
		try{
			SelectQuery query = new SelectQueryImpl(Table.getTable("SWPackageToPatchRel"));
			query.addSelectColumn(new Column("SWPackageToPatchRel", "PACKAGE_ID"));
			query.addSelectColumn(new Column("SWPackageToPatchRel", "PATCHID"));
			Criteria criteria = new Criteria(new Column("SWPackageToPatchRel", "PACKAGE_ID"), packageIds.toArray(), 8);
			query.setCriteria(criteria);
			DataObject dataObject=DataAccess.get(query);
			if(dataObject != null && !dataObject.isEmpty()) {

				Iterator iterator=dataObject.getRows("SWPackageToPatchRel");
				while(iterator.hasNext()) {

					Row row=(Row)iterator.next();
					pkgPatchIdMaps.put(row.get("PACKAGE_ID"),row.get("PATCHID"));
				}
			}
			return pkgPatchIdMaps;
		}
		catch(Exception e){
			logger.log(Level.SEVERE,"Error while getting the Map of PkgIds with respective PatchIds",e);
			throw new DCAPIException(DCAPIErrorCodes.SW_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);

		}
	}

	public static List getLiveTemplatePatchDetails(List patchIds) throws DCAPIException {

		// Returns those given patch ids whose ISSUPERCEDED criterion matches 0; errors become
		// INTERNAL_ERROR.
		List valuesList = new ArrayList();

		try {

			SelectQuery query = new SelectQueryImpl(Table.getTable("Patch"));
			query.addSelectColumn(new Column("Patch", "PATCHID"));
			query.addSelectColumn(new Column("Patch", "ISSUPERCEDED"));
			Criteria criteria = new Criteria(new Column("Patch", "PATCHID"), patchIds.toArray(), 8);
			Criteria isSuperceded = new Criteria(new Column("Patch", "ISSUPERCEDED"), Integer.valueOf(0), 0);
			criteria = criteria.and(isSuperceded);
			query.setCriteria(criteria);
			DataObject dataObject = SyMUtil.getPersistence().get(query);
			Iterator itr = (Iterator) dataObject.getRows("Patch");

			while (itr.hasNext()) {
				Row row = (Row) itr.next();
				valuesList.add(row.get("PATCHID"));
			}

			return valuesList;
		} catch (Exception e) {
			configlog.log(Level.SEVERE,
					"Exception while getting live templates packages patch IDs",
					e);
			throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR,
					"dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
		}

	}

	public static Map getCreatedTempPkg(List patchIds) throws DCAPIException {

		// Maps package id to patch id for every package linked to one of the given patches.
		Map returnList = new HashMap();
		try {

			SelectQuery query = new SelectQueryImpl(Table.getTable("SWPackageToPatchRel"));
			query.addSelectColumn(new Column("SWPackageToPatchRel", "PACKAGE_ID"));
			query.addSelectColumn(new Column("SWPackageToPatchRel", "PATCHID"));
			Criteria criteria = new Criteria(new Column("SWPackageToPatchRel", "PATCHID"), patchIds.toArray(), 8);
			query.setCriteria(criteria);
			DataObject dataObject = SyMUtil.getPersistence().get(query);
			Iterator itr = (Iterator) dataObject.getRows("SWPackageToPatchRel");

			while (itr.hasNext()) {
				Row row = (Row) itr.next();
				returnList.put(row.get("PACKAGE_ID"),row.get("PATCHID"));
			}

			return returnList;
		} catch (Exception e) {
			configlog.log(Level.SEVERE,"Exception while getting created templates packages via migration",e);
			throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR,"dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
		}
	}

	/**
	 * Collects PACKAGE_ID from every SWPackage row, in row order.
	 */
	private static List getListFromDO(DataObject packageIdDO)
			throws DataAccessException {

		List returnList = new ArrayList();
		Iterator it = packageIdDO.getRows("SWPackage");
		while (it.hasNext()) {
			Row row = (Row) it.next();
			returnList.add(row.get("PACKAGE_ID"));
		}
		return returnList;
	}

	  /**
	   * Returns the stored SWDeploy file as an attachment: the DCFiles location of the id and
	   * customer is rebased from the context path onto the repository base dir, and the file name
	   * goes into both the Content-Disposition and X-FileName headers. Errors while building the
	   * response become INTERNAL_ERROR.
	   */
	  public static Response getPackageFile(Long fileId,Long customerId)throws DCAPIException{
	  	      Response response=null;
	  	      try {
	  	    	  	  FileAccess dcFileAccess=new FileAccess();
	  		          SWPackageUtil pkgUtil=new SWPackageUtil();
	  	              String filePath = dcFileAccess.getFilePath(fileId, customerId, "SWDeploy");
	  	              String fileName = dcFileAccess.getFileName(fileId, customerId, "SWDeploy");
	  	              String contextPath=pkgUtil.getContextPath();
	  				  // E.g. a stored location made of the context path followed by
	  				  // \sw305\setup.exe becomes the base dir plus \sw305\setup.exe; replaceFirst
	  				  // treats the context path as a regular expression.
	  				  String sourceCompletePath =pkgUtil.getSWRepositoryBaseDir()+filePath.replaceFirst(contextPath, "");
	  				  response= Response.ok().header("Content-Disposition", "attachment;filename=\""+fileName+"\"").header("X-FileName", fileName).entity(new FileStreamingOutput(sourceCompletePath)).build();
			        } catch (Exception ex) {
			              configlog.log(Level.SEVERE,"Exception while getting Config/SD dependent files",ex);
			              throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR,  "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
		                }
				return response;
		     }

	  /**
	   * Gathers the DCFiles names of every uploaded file and, for Mac packages, the uninstall
	   * script, and reports true when a name repeats; comparison is exact and case-sensitive, so
	   * "a.pkg" twice is a duplicate while "a.pkg" and "A.pkg" are not. Every entry needs a
	   * fileID, and a missing one throws to the caller.
	   */
	  public static Boolean isPackageContainsDuplicateFiles(Map packageMap)throws Exception{
		  int packageType=2;
			if(packageMap.get("type").toString().equalsIgnoreCase("msi")){
				packageType=1;
			}
			else if(packageMap.get("type").toString().equalsIgnoreCase("mac")){
				packageType=3;
			}
			ArrayList uploadList=(ArrayList)packageMap.get("uploadedFile");
			List<String> uploadedFileNames=new ArrayList<String>();
			DataObject fileDO=null;
			String fileName=null;
			if(uploadList != null){
		          Long fileId=null;
			      for(int i=0;i<uploadList.size();i++){
				Map uploadFile=(Map)uploadList.get(i);
				fileId=Long.parseLong(uploadFile.get("fileID").toString());
				fileDO=PackageUtil.getDCFileDetails(fileId);
				fileName=(String)fileDO.getFirstValue("DCFiles", "FILE_NAME");
				uploadedFileNames.add(fileName);
			      }
			}
			if(packageType == 3 && packageMap.get("macProperties") != null){
			HashMap macJson=(HashMap)packageMap.get("macProperties");
			if(macJson.get("uninstallScriptFile")!=null && !((LinkedHashMap)macJson.get("uninstallScriptFile")).isEmpty()){
				LinkedHashMap uninsFileMap=(LinkedHashMap)macJson.get("uninstallScriptFile");
				ArrayList uninstScript=new ArrayList();
				uninstScript.add(uninsFileMap);
				Long uninstallScriptFileId=new Long(uninsFileMap.get("fileID").toString());
				DataObject dObj=PackageUtil.getDCFileDetails(uninstallScriptFileId);
				fileName=(String)dObj.getFirstValue("DCFiles", "FILE_NAME");
				uploadedFileNames.add(fileName);
			}
			}
			// A repeat shows as a set smaller than the list: three names with one repeated give
			// list size 3 and set size 2.
			boolean hasDuplicates = uploadedFileNames.size() != new HashSet<>(uploadedFileNames).size();
			return hasDuplicates;
	  }

	  /**
	   * When isSWConfig is true, logs a map from CONFIG_DATA_ID to PACKAGE_ID built from the
	   * SWPackageConfig rows of each configDOList entry; here the entries must be DataObjects.
	   * Errors are logged.
	   */
	  public static void printConfigDataToPkgMapping(Properties collProps){
		  try{
		   if(collProps.containsKey("isSWConfig") && (Boolean)collProps.get("isSWConfig")){
		     List configDOList  = (List)collProps.get("configDOList");
		     DataObject configDO = null;
		     Row swpackageCfgRow = null;
		     HashMap configDataToPkgMap = new HashMap();
		     for( int i=0;i< configDOList.size();i++){
		    	 configDO=(DataObject)configDOList.get(i);
		    	 if(configDO.containsTable("SWPackageConfig")){
		    		 Iterator swpackageCfgItr = configDO.getRows("SWPackageConfig");	
		    		 while (swpackageCfgItr.hasNext()) {
		    			 	swpackageCfgRow = (Row)swpackageCfgItr.next();	    		
			    		 	configDataToPkgMap.put(swpackageCfgRow.get("CONFIG_DATA_ID"), swpackageCfgRow.get("PACKAGE_ID"));
		    		 }
		    	 }
		     }
		    configlog.log(Level.INFO, "Configuration to Package mapping :: {0}", configDataToPkgMap.toString());
		    }
		  }catch(Exception e){
			  configlog.log(Level.SEVERE, "Exception while printing config_data_id to package_id mapping " ,e.getStackTrace());
		  }
		  
		}
}
