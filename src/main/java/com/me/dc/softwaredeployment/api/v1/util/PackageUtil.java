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
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.simple.JSONObject;

public class PackageUtil {
    private static Logger logger = Logger.getLogger("SWDeploymentLogger");
    private static Logger configlog = Logger.getLogger("ConfigLogger");
    public static final int MSI_PACKAGE = 1;
    public static final int EXE_PACKAGE = 2;
    public static final int MAC_PACKAGE = 3;
    public static final int LINUX_PACKAGE = 3;
    /**
     * These values match the FLAVORID numbers tested in packageDetails.
     */
    public static final int UBUNTU_PACKAGE = 4;
    public static final int DEBIAN_PACKAGE = 8;
    public static final int REDHAT_PACKAGE = 32;
    public static final int WINDOWS = 1;
    public static final int MAC = 2;
    public static final int LINUX = 3;
    public static final String WEB_DIR_URL = "Http://";
    public static final int NETWROK_SHARE_REPO = 0;
    public static final int HTTP_REPO = 1;
    public static final int COLLECTION_CONFIG = 2;
    public static final int PRE_INSTALL_CONFIGS = 1;
    public static final int POST_INSTALL_CONFIGS = 2;
    public static final int PRE_UNINSTALL_CONFIGS = 3;
    public static final int POST_UNINSTALL_CONFIGS = 4;
    public static final String DEPLOYMENT_TYPE = "deployment_type";
    public static final String ACTION_TO_PERFORM = "actionToPerform";
    public static final String ACTION_TYPE = "action_type";
    public static final int SUCCESS = 0;
    public static final int IN_PROGRESS = 1;
    public static final int FAILED = 2;

        public static final int PKGDEPLOY_ANIMATION_MSG_MAXCOUNT=5;


    /**
     * Builds the detail map for one template package. Any exception inside the try is logged, not
     * thrown, so callers may get a partly filled or empty map.
     */
    public static HashMap packageDetails(long patchId) {
        HashMap returnMap = new HashMap();
        Connection conn = null;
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
            // Restricts location rows to language ids 0 and 1, the same filter
            // getPackageInstallFiles uses.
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
            // The alias keeps this PATH apart from PMPatchLocation.PATH, which is also selected,
            // so the uninstall command below can read it by the name UNINSTALL_PATH.
            Column selCol = new Column("PatchUninstallDetails", "PATH", "UNINSTALL_PATH");
            selCol.setColumnAlias("UNINSTALL_PATH");
            accessLogData.addSelectColumn(selCol);
            accessLogData.addSelectColumn(new Column("PatchToFlavor", "FLAVORID"));
            conn = RelationalAPI.getInstance().getConnection();
            DataSet ds = RelationalAPI.getInstance().executeQuery(accessLogData, conn);
            // Each joined row overwrites the same keys, so the last row's values win. The install
            // file list and the creation status are fetched again for every row. If no row
            // matches, the map is returned empty.
            while (ds.next()) {
                returnMap.put("packageName", ds.getValue("PACKAGE_NAME"));
                returnMap.put("packageVersion", ds.getValue("VERSION"));
                // The cast unboxes the value, so a null EXTENSION throws here and ends the loop in
                // the catch below.
                int pkgExtn = (int) ds.getValue("EXTENSION");
                String packageType = "--";
                // The EXTENSION codes map as 0 to exe, 1 to msi, 2 to mac and 3 to a Linux flavor.
                // Any other code leaves "--". These codes differ from the MSI_PACKAGE and
                // EXE_PACKAGE constants above.
                if (pkgExtn == 0) {
                    packageType = "exe";
                } else if (pkgExtn == 1) {
                    packageType = "msi";
                } else if (pkgExtn == 2) {
                    packageType = "mac";
                } else if (pkgExtn == 3) {
                    // Only flavors 4, 8 and 32 get a name. Any other flavor leaves the type as
                    // "--".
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
                returnMap.put("packageDownloadLink", getPackageInstallFiles(patchId));
                // MSI packages (extension 1) always show "--" for the install switch, whatever
                // VALUE holds. A null or empty switch shows "--" too.
                if (pkgExtn == 1 || ds.getValue("VALUE") == null || ds.getValue("VALUE").toString().equalsIgnoreCase("")) {
                    returnMap.put("packageInstallSwitch", "--");
                } else {
                    returnMap.put("packageInstallSwitch", ds.getValue("VALUE"));
                }
                // MSI packages, and packages with a null or empty uninstall switch, show "--".
                // Otherwise the command is the uninstall path, a space and the switch. For
                // example, path "uninst.exe" with switch "/S" gives "uninst.exe /S".
                if (pkgExtn == 1 || ds.getValue("SWITCH") == null || ds.getValue("SWITCH").toString().equalsIgnoreCase("")) {
                    returnMap.put("packageUninstallSwitch", "--");
                } else {
                    String uninstallCmd = ds.getValue("UNINSTALL_PATH").toString() + " " + ds.getValue("SWITCH").toString();
                    returnMap.put("packageUninstallSwitch", uninstallCmd);
                }

                // A software type other than 1 or 2 leaves packageLicenseType out of the map.
                int licenseType = (int) ds.getValue("SOFTWARE_TYPE");
                if (licenseType == 1) {
                    returnMap.put("packageLicenseType", I18N.getMsg("dc.inv.sw.COMMERCIAL"));
                } else if (licenseType == 2) {
                    returnMap.put("packageLicenseType", I18N.getMsg("dc.common.NON_HYPHEN_COMMERCIAL"));
                }

                // isCreatedPackage is true only when a summary row exists and its first
                // CREATION_STATUS is 0. With no row it stays false.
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
                Objects.requireNonNull(conn).close();
            } catch (SQLException ex) {
                ex.printStackTrace();
            }
        }
        return returnMap;
    }

    /**
     * Keeps one EMailAddr row per module: it updates the first matching row or adds a new one. The
     * event is logged only after the persistence update succeeds, and any failure is logged and
     * rethrown.
     */
    public static void addOrUpdateSWEmailAddr(String module, boolean emailStatus, String emailAddress, String userName) throws Exception {
        String sourceMethod = "addOrUpdateSWEmailAddr";
        try {
            DataObject mailDObj = (DataObject) SyMUtil.getPersistence().get("EMailAddr", new Criteria(Column.getColumn("EMailAddr", "MODULE"), module, 0, false));
            // A null address is stored as an empty string, so EMAIL_ADDR is never written as null.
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
            // The event text depends on whether notification was turned on or off.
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
     * Lists the main install files first, then the dependency files. Each entry is a map with
     * downloadLink and downloadFileName, taken from rows for language ids 0 and 1.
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
     * Every call writes exactly one security log entry in the finally block, with REMARKS set to
     * success or to the failure message. DCAPIException is rethrown unchanged, and any other
     * exception becomes SW_INTERNAL_ERROR.
     */
    public static HashMap addManualPackage(Map packageMap, DCUser dcuser, Long customerId) throws DCAPIException {
        HashMap returnMap = new HashMap<>();
        JSONObject oneLineLogData = new JSONObject();
        String loggerAction = "Package_Add";
        try {
            oneLineLogData.put("IS_TEMPLATE_PKG", "false");
            SWPackageUtil.getInstance().setSDOneLineLoggerProps(loggerAction, oneLineLogData, packageMap);
            com.adventnet.sym.server.swpackage.Package swPackage = getAddPackageObject(packageMap, customerId);

            // saveAs counts as true only for the string "true", in any case. Null or any other
            // text means a plain add.
            String isSaveAs = (String) packageMap.get("saveAs");
            // Cloned file details are logged only for an HTTP-upload save-as, and only for lists
            // that are non-null and non-empty.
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

            Long sourceCustomerId = null;
            if (isSaveAs != null && isSaveAs.equalsIgnoreCase("true")) {
                // If sourcePackageId is absent, String.valueOf gives "null". Long.valueOf then
                // throws when the package is added, and the catch below reports it as
                // SW_INTERNAL_ERROR.
                String srcPackageId = String.valueOf(packageMap.get("sourcePackageId"));
                Criteria pkgIdCri = new Criteria(new Column("SWPkgToCustomerRel", "PACKAGE_ID"), srcPackageId, 0);
                DataObject dataObj = SyMUtil.getPersistence().get("SWPkgToCustomerRel", pkgIdCri);
                if (!dataObj.isEmpty()) {
                    sourceCustomerId = (Long) dataObj.getFirstValue("SWPkgToCustomerRel", "CUSTOMER_ID");
                }
            }

            printPackageProperties(swPackage, "ADD");

            if (isSaveAs != null && isSaveAs.equalsIgnoreCase("true")) {
                String srcPackageId = String.valueOf(packageMap.get("sourcePackageId"));
                Criteria pkgIdCri = new Criteria(new Column("SWPkgToCustomerRel", "PACKAGE_ID"), srcPackageId, 0);
                DataObject dataObj = SyMUtil.getPersistence().get("SWPkgToCustomerRel", pkgIdCri);
                if (!dataObj.isEmpty()) {
                    sourceCustomerId = (Long) dataObj.getFirstValue("SWPkgToCustomerRel", "CUSTOMER_ID");
                    returnMap.putAll(addPackageToRepository(swPackage, dcuser, customerId, sourceCustomerId, isSaveAs, Long.valueOf(srcPackageId)));
                } else {
                    // When the source package has no customer relation, -1 is passed as the source
                    // customer id instead of null.
                    returnMap.putAll(addPackageToRepository(swPackage, dcuser, customerId, -1L, isSaveAs, Long.valueOf(srcPackageId)));
                }
            } else {
                // Outside save-as, sourcePackageId must be a Long or null. Any other type fails
                // the cast and ends as an internal error.
                returnMap.putAll(addPackageToRepository(swPackage, dcuser, customerId, sourceCustomerId, isSaveAs, (Long) packageMap.get("sourcePackageId")));
            }

            // This is reached only after the package has been added without an exception.
            SoftwareSettingsUtil.updateDeployAnimationReqParam(dcuser.getUserID());
            oneLineLogData.put("REMARKS", "SUCCESS");
            // The result of addPackageToRepository must contain packageId, or this line throws and
            // is reported as an internal error.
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
            // Runs on success and on failure, so each call produces one log entry.
            SecurityOneLineLogger.log("Software_Deploy", loggerAction, oneLineLogData, Level.INFO);
        }
        return returnMap;
    }

    /**
     * Replaces typographic double and single quotes with plain ASCII quotes, so “/S” becomes "/S".
     * These characters are not regex metacharacters, so replaceAll treats them literally. A null
     * command throws.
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
}
