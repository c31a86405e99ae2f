package com.adventnet.sym.server.crawler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.xml.Do2XmlConverter;
import com.adventnet.sym.server.SyMLogger;
import com.adventnet.sym.server.fileaccess.ApiFactory;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.uems.patch_mgmt.common.factory.PatchAPIFactoryProvider;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Syncs CRS definition data by comparing downloaded metadata and definition files with the local
 * files and DB rows.
 */
public class DBSyncHandler {

    static Logger logger = Logger.getLogger("CRSLogger");
    String sourceClass = "DBSyncHandler";
    private static final String SEPARATOR = File.separator;
    /**
     * Selects the check-build property in getContextPath and the diff source in getDefenitionDiff.
     * Values are compared case-insensitively in the first and exactly in the second.
     */
    public String updateType = "SWDBUpdate";
    private String xmlsBase = null;
    /**
     * Resolved once per instance from the server home. Paths built from it add another separator
     * after the trailing one.
     */
    private String baseDir = ApiFactoryProvider.getUtilAccessAPI().getServerHome() + SEPARATOR + "conf" + SEPARATOR + "CRSData" + SEPARATOR;
    private int definitionType = 0;

    /**
     * Checks whether every definition file recorded for the given definitions exists under
     * xmlsBase.
     */
    private boolean isAnyFileMissing(DataObject definitionObj) {
        String sourceMethod = "isAnyFileMissing";
        try {
            SyMLogger.info(logger, sourceClass, sourceMethod, "--- Checking is Any Local file is Missing...");
            int noRows = definitionObj.size("DefinitionMetaData");
            if (noRows > 0) {
                Iterator iter = definitionObj.get("DefinitionMetaData", "DEFINITION_ID");
                ArrayList<Long> defIdsList = new ArrayList<Long>();
                int count = 0;
                while (iter.hasNext()) {
                    Long defId = (Long) iter.next();
                    defIdsList.add(defId);
                    count++;
                }
                // The IDs are taken from the passed object and looked up again in persistence. The
                // file name and path checked below therefore come from the stored rows, not from
                // the passed object.
                Criteria crt = new Criteria(Column.getColumn("DefinitionMetaData", "DEFINITION_ID"), defIdsList.toArray(new Long[0]), 8);
                DataObject dataObj = SyMUtil.getPersistence().get("DefinitionMetaData", crt);
                Iterator locationIter = dataObj.getRows("DefinitionMetaData");
                while (locationIter.hasNext()) {
                    Row fileRow = (Row) locationIter.next();
                    String fileName = (String) fileRow.get("DEFINITION_FILE_NAME");
                    String fileLoc = (String) fileRow.get("DEFINITION_FILE_PATH");
                    String completeFilePath = xmlsBase + SEPARATOR + fileLoc + SEPARATOR + fileName;
                    if (!new File(completeFilePath).exists()) {
                        SyMLogger.warning(logger, sourceClass, sourceMethod, "The File - " + completeFilePath + " not found : " + fileName);
                        // Stops at the first missing file and returns true. An empty definition
                        // object, or any exception, returns false, which means "nothing missing".
                        return true;
                    }
                }
            }
            return false;
        } catch (final Exception e) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Error while hecking for xmls in : " + definitionObj, e);
        }
        return false;
    }

    private String getContextPath(String confLocation) {
        String contextPath = "";
        String downloadLocation = baseDir + File.separator + "dc-crs" + File.separator + "crs-meta-data.conf";
        Properties crawlerProps = new Properties();
        try {
            crawlerProps.load(ApiFactory.getFileAccessAPI().readFile(downloadLocation));
            String checkBuildString = null;
            // The four patch update types share one check-build key, and script-repo updates have
            // their own. Every other type falls back to the generic key, and all of them read the
            // same context-path property.
            if (updateType.equalsIgnoreCase("PatchDBUpdate") || updateType.equalsIgnoreCase("MacPatchDBUpdate") || updateType.equalsIgnoreCase("LinuxPatchDBUpdate")
                    || updateType.equalsIgnoreCase("DebianPatchDBUpdate")) {
                checkBuildString = crawlerProps.getProperty("patch_pre_release_check_build");
            } else if (updateType.equalsIgnoreCase("ScriptRepoDBUpdate")) {
                checkBuildString = crawlerProps.getProperty("script_repo_pre_release_check_build");
            } else {
                checkBuildString = crawlerProps.getProperty("pre_release_check_build");
            }
            // When no check-build property is set, this returns null. When the property is set but
            // the current build is lower, it returns "". For example, with a check build of 100,
            // build 105 gets pre_release_context_path and build 99 gets "".
            if (checkBuildString != null && !checkBuildString.trim().equals("")) {
                long checkBuild = Long.parseLong(checkBuildString.trim());
                long currentBuild = Long.parseLong(SyMUtil.getProductProperty("buildnumber").trim());
                if (currentBuild >= checkBuild) {
                    contextPath = crawlerProps.getProperty("pre_release_context_path");
                }
            } else {
                contextPath = null;
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception in loading properties from crs-meta-data.conf", e);
        }
        return contextPath;
    }

    /**
     * Joins CRSModuleVersions with LocalCRSModuleData on CRS_MODULE_ID for one module. Returns
     * null if the query fails.
     */
    private DataObject getCRSVersionData(final String moduleKeyName) {
        final String sourceMethod = "getCRSVersionData";
        DataObject returnDO = null;
        Criteria criteria = null;
        try {
            final SelectQuery query = new SelectQueryImpl(Table.getTable("CRSModuleVersions"));
            final Join join = new Join("CRSModuleVersions", "LocalCRSModuleData", new String[] { "CRS_MODULE_ID" }, new String[] { "CRS_MODULE_ID" },
                    2);
            query.addJoin(join);
            criteria = new Criteria(new Column("CRSModuleVersions", "MODULE_NAME"), (Object)moduleKeyName, 0);
            query.setCriteria(criteria);
            query.addSelectColumn(new Column(null, "*"));
            returnDO = SyMUtil.getPersistence().get(query);
            SyMLogger.debug(logger, sourceClass, sourceMethod, "Data obtained from CRSMODULEVERSIONS and LocalCRSModuleData: " + returnDO);
        } catch (final Exception ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod,
                    "Exception while getting data from CRSMODULEVERSIONS and LocalCRSModuleData for module " + moduleKeyName + " : criteria : " + criteria, ex);
        }
        return returnDO;
    }

    /**
     * Writes all LocalCRSModuleData rows to dc-crs/metadata-version.xml under xmlsBase. On SAS
     * this is skipped entirely. Failures are logged and not propagated.
     */
    private void generateLocalCrs() {
        if (CustomerInfoUtil.isSAS()) {
            logger.log(Level.INFO, "skip updating local crs file");
            return;
        }
        String sourceMethod = "generateLocalCrs";
        try {
            DataObject genXml = SyMUtil.getPersistence().get("LocalCRSModuleData", (Criteria) null);
            String filePath = xmlsBase + SEPARATOR + "dc-crs" + SEPARATOR + "metadata-version.xml";
            Do2XmlConverter.transform(genXml, filePath);
            SyMLogger.info(logger, sourceClass, sourceMethod, "Generated Local metadata-version.xml in the path : " + filePath);
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Error in generateLocalCrs - ", e);
        }
    }

    /**
     * Returns true only if the downloaded CRSMetaData row for this module has the same
     * SCHEMA_VERSION as the local one. A null schemaVersion throws, and download or parse errors
     * are rethrown after logging.
     */
    private boolean isSchemaSame(String moduleKeyName, String schemaVersion, Properties crsProp) throws Exception {
        String sourceMethod = "isSchemaSame";
        SyMLogger.info(logger, sourceClass, sourceMethod, "--- Schema Check (Local schema version : " + schemaVersion + " )");
        String baseFolder = (String) crsProp.get("baseFolder");
        String downloadFile = baseDir + SEPARATOR + baseFolder + SEPARATOR + PatchAPIFactoryProvider.getPatchDBSyncApi().getCRSMetaXMLStorePath();
        boolean returnType = false;
        try {
            DataObject data = SyMUtil.convertXMLToDO(downloadFile);
            SyMLogger.debug(logger, sourceClass, sourceMethod, "Data downloaded : " + data);
            Criteria delCrt = new Criteria(new Column("CRSMetaData", "CRS_META_DATA_KEY"), moduleKeyName, 1);
            data.deleteRows("CRSMetaData", delCrt);
            delCrt = new Criteria(new Column("CRSMetaData", "SCHEMA_VERSION"), schemaVersion, 1);
            data.deleteRows("CRSMetaData", delCrt);
            SyMLogger.info(logger, sourceClass, sourceMethod, "Going to compare data : " + data);
            // Only the first row left after the two deletions is compared. If none is left, the
            // schema counts as changed.
            Row crsRow = data.getRow("CRSMetaData");
            if (crsRow == null) {
                SyMLogger.info(logger, sourceClass, sourceMethod, "Schema changed : could not find rows for - " + moduleKeyName);
                return false;
            }
            List columnNames = crsRow.getColumns();
            for (final Iterator iter = columnNames.iterator(); iter.hasNext();) {
                String colName = (String) iter.next();
                // This copies every column of the remaining downloaded row into crsProp, even when
                // the versions differ. Properties rejects null values, so a null column throws
                // here and is rethrown to the caller.
                crsProp.put(colName, crsRow.get(colName));
            }
            String crsVersion = (String) crsProp.get("SCHEMA_VERSION");
            if (schemaVersion.equals(crsVersion)) {
                returnType = true;
                SyMLogger.info(logger, sourceClass, sourceMethod,
                        "Schema versions Local Version : " + schemaVersion + " & downlaoded Version : " + crsVersion);
                SyMLogger.info(logger, sourceClass, sourceMethod, "Schema versions are same, continue...");
            } else {
                SyMLogger.info(logger, sourceClass, sourceMethod, "Schema different : value in db : " + schemaVersion + " : data downloaded : " + data);
            }
            return returnType;
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Failed create xml and compare CRSMetaData...", e);
            throw e;
        }
    }

    /**
     * Reads CRS_META_DATA_VERSION from crsProp, which only holds it after isSchemaSame has copied
     * the downloaded row into it, so that check must run first. A missing key or a non-Long value
     * throws, and the exception is logged and rethrown.
     */
    private boolean isMetaDataUpdated(Long metaDataVersion, Properties crsProp) throws Exception {
        String sourceMethod = "isMetaDataUpdated";
        SyMLogger.info(logger, sourceClass, sourceMethod, "--- MetaData Check (Local metadata version : " + metaDataVersion + " )");
        try {
            Long latestVersionLong = (Long) crsProp.get("CRS_META_DATA_VERSION");
            long latestVersion = latestVersionLong.longValue();
            long metaVersion = metaDataVersion.longValue();
            // The comparison is on primitives, not on the Long objects. Any difference counts as
            // an update, whether the downloaded version is higher or lower than the local one.
            if (latestVersion == metaVersion) {
                return false;
            }
            SyMLogger.info(logger, sourceClass, sourceMethod,
                    "Metadata version changed Local Version : " + metaDataVersion + " & downlaoded Version : " + latestVersion);
            return true;
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while comparing metadata : " + crsProp, e);
            throw e;
        }
    }

    /**
     * Fetches the downloaded definition file and returns the rows that differ from the current
     * data.
     */
    private DataObject getDefenitionDiff(String relativeDeffURL, String baseFolder, String checksum, String checksumType) {
        String sourceMethod = "getDefenitionDiff";
        DataObject modifiedDefenitions = null;
        SyMLogger.info(logger, sourceClass, sourceMethod, "--- Going to find Defenition Diff...");
        DBSyncDownloadUtil dbSyncDownloadUtil = new DBSyncDownloadUtil();
        try {
            String downloadFile = baseDir + SEPARATOR + baseFolder + SEPARATOR + getNativePath(relativeDeffURL);
            String currentFileLocation = xmlsBase + SEPARATOR + getNativePath(relativeDeffURL);
            int errorCode = dbSyncDownloadUtil.getDownloadedFile(downloadFile, relativeDeffURL, checksum, checksumType);
            // Only error code 0 leads to a diff. Any other code, or an exception, makes this
            // method return null, so callers must handle null.
            if (errorCode == 0) {
                ArrayList updateList = new ArrayList();
                // Update types listed here are compared against the DB instead of the local file.
                updateList.add("PatchDBUpdate");
                updateList.add("MacPatchDBUpdate");
                updateList.add("LinuxPatchDBUpdate");
                updateList.add("SoftwareMgmtDBUpdate");
                updateList.add("CISDBUpdate");
                updateList.add("PatchScan");
                updateList.add("ComplianceScan");
                updateList.add("IndependentChecks");
                updateList.add("SCAPProcessor");
                updateList.add("WinSCAPChecks");
                updateList.add("VulScan");
                updateList.add("ServerDetectionChecks");
                updateList.add("MisconfigEngine");
                updateList.add("MacPatchScan");
                updateList.add("LinuxPatchScan");
                updateList.add("ExternalDownloader");
                updateList.add("patch-download-details");
                updateList.add("mac-patch-download-details");
                updateList.add("DS-crawler-details");
                updateList.add("LinuxVulScan");
                updateList.add("DriverDLL");
                updateList.add("drvForceUpdateExe");
                updateList.add("LinuxTaskEngine");
                updateList.add("dcPatchUtilsDll");
                updateList.add("NetworkDeviceScan");
                updateList.add("NetworkDeviceDLLs");
                updateList.add("DCRepoListManager");
                updateList.add("LinuxComplianceScan");
                updateList.add("LinuxComplianceSO");
                updateList.add("TrustAgent");
                // Membership is an exact, case-sensitive match on updateType. Types in the list
                // are diffed against DefinitionMetaData rows in the DB. All other types are diffed
                // against the local XML under xmlsBase.
                if (updateList.contains(updateType)) {
                    modifiedDefenitions = getDiffDO(downloadFile);
                } else {
                    modifiedDefenitions = getDiffDO(downloadFile, currentFileLocation);
                }
                SyMLogger.debug(logger, sourceClass, sourceMethod, "Diff in defenition mete data : " + modifiedDefenitions);
            } else {
                SyMLogger.warning(logger, sourceClass, sourceMethod,
                        "Failed to copy file from downloads folder and save file : " + downloadFile + " : Error code : " + errorCode);
            }
        } catch (final Exception e) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Error in getDefenitionDiff - " + relativeDeffURL, e);
        }
        return modifiedDefenitions;
    }

    /**
     * Diffs the current local file against the downloaded file, in that direction. A failure to
     * parse the downloaded file is logged and rethrown. A failure to parse the local file only
     * falls back to the full download.
     */
    private DataObject getDiffDO(String downloadFile, String currentFileLocation) throws Exception {
        String sourceMethod = "getDiffDO";
        DataObject modifiedDefenitions = null;
        DataObject data = null;
        try {
            data = SyMUtil.convertXMLToDO(downloadFile);
            SyMLogger.info(logger, sourceClass, sourceMethod, "Going to find Diff of two File Localtions...");
            SyMLogger.info(logger, sourceClass, sourceMethod, "Comparing Files : Downloaded File -> " + downloadFile + " and  Current File -> " + currentFileLocation);
            SyMLogger.debug(logger, sourceClass, sourceMethod, "Downloaded data : " + data);
            DataObject currentDefData = null;
            if (new File(currentFileLocation).exists()) {
                try {
                    currentDefData = SyMUtil.convertXMLToDO(currentFileLocation);
                    SyMLogger.debug(logger, sourceClass, sourceMethod, "Existing data : " + currentDefData);
                } catch (Exception exp) {
                    SyMLogger.error(logger, sourceClass, sourceMethod, "Could not create DO from : " + currentFileLocation, exp);
                    currentDefData = null;
                }
            } else {
                SyMLogger.warning(logger, sourceClass, sourceMethod, "Local File does not exist : " + currentFileLocation);
            }
            // If the local file is missing, unreadable or empty, the whole downloaded data is
            // returned. The caller then treats every downloaded row as modified.
            if (currentDefData != null && !currentDefData.isEmpty()) {
                modifiedDefenitions = currentDefData.diff(data);
                SyMLogger.debug(logger, sourceClass, sourceMethod, "Diff of both files (i.e) ModifiedDefenition DO :" + modifiedDefenitions);
            } else {
                SyMLogger.warning(logger, sourceClass, sourceMethod, "No local xmls found - trying to update complete downloaded data");
                modifiedDefenitions = data;
            }
            return modifiedDefenitions;
        } catch (Exception e) {
            SyMLogger.warning(logger, sourceClass, sourceMethod, "Exception in comparing " + downloadFile + " and " + currentFileLocation);
            SyMLogger.warning(logger, sourceClass, sourceMethod, "Downloaded Data in the " + downloadFile + " is : " + data);
            throw e;
        }
    }

    /**
     * Diffs the DB's DefinitionMetaData rows, sorted by DEFINITION_ID, against the downloaded
     * file.
     */
    private DataObject getDiffDO(String downloadFile) throws Exception {
        String sourceMethod = "getDiffDO";
        DataObject modifiedDefenitions = null;
        try {
            DataObject data = SyMUtil.convertXMLToDO(downloadFile);
            SyMLogger.debug(logger, sourceClass, sourceMethod, "Downloaded data : " + data);
            DataObject currentDefData = null;
            SelectQuery query = new SelectQueryImpl(Table.getTable("DefinitionMetaData"));
            Column defIdCol = Column.getColumn("DefinitionMetaData", "DEFINITION_ID");
            SortColumn sortCol = new SortColumn(defIdCol, true);
            query.addSortColumn(sortCol);
            Column col = Column.getColumn("DefinitionMetaData", "DEFINITION_TYPE");
            // Only rows of this instance's definitionType take part in the diff. Rows of other
            // types in the downloaded file therefore show up as differences.
            Criteria criteria = new Criteria(col, Integer.valueOf(definitionType), 0, false);
            query.setCriteria(criteria);
            query.addSelectColumn(new Column(null, "*"));
            currentDefData = SyMUtil.getPersistence().get(query);
            // If there are no DB rows for this definitionType, all downloaded data is treated as
            // modified, just as in the file-based overload.
            if (currentDefData != null && !currentDefData.isEmpty()) {
                SyMLogger.debug(logger, sourceClass, sourceMethod, "Existing data in DB: " + currentDefData);
                modifiedDefenitions = currentDefData.diff(data);
                SyMLogger.debug(logger, sourceClass, sourceMethod, "modifiedDefenitions :" + modifiedDefenitions);
            } else {
                SyMLogger.warning(logger, sourceClass, sourceMethod,
                        "Data does not exist for patch details in DefinitionMetada - trying to update complete downloaded data");
                modifiedDefenitions = data;
            }
            return modifiedDefenitions;
        } catch (Exception e) {
            SyMLogger.warning(logger, sourceClass, sourceMethod, "Exception in comparing " + downloadFile + " and patch-details in DefinitionMetadata");
            throw e;
        }
    }

    /**
     * Same approach as the DB-based getDiffDO, but compares the whole ScriptTemplate table with no
     * filter. Log lines carry the name getDiffDO.
     */
    private DataObject getScriptDiffDO(String downloadFile) throws Exception {
        String sourceMethod = "getDiffDO";
        DataObject modifiedDefenitions = null;
        try {
            DataObject data = SyMUtil.convertXMLToDO(downloadFile);
            SyMLogger.debug(logger, sourceClass, sourceMethod, "Downloaded data : " + data);
            DataObject currentDefData = null;
            SelectQuery query = new SelectQueryImpl(Table.getTable("ScriptTemplate"));
            Column scriptID = Column.getColumn("ScriptTemplate", "SCRIPT_TEMPLATE_ID");
            SortColumn sortCol = new SortColumn(scriptID, true);
            query.addSortColumn(sortCol);
            query.addSelectColumn(new Column(null, "*"));
            currentDefData = SyMUtil.getPersistence().get(query);
            if (currentDefData != null && !currentDefData.isEmpty()) {
                SyMLogger.debug(logger, sourceClass, sourceMethod, "Existing data in DB: " + currentDefData);
                modifiedDefenitions = currentDefData.diff(data);
                SyMLogger.debug(logger, sourceClass, sourceMethod, "modifiedDefenitions :" + modifiedDefenitions);
            } else {
                SyMLogger.warning(logger, sourceClass, sourceMethod,
                        "Data does not exist for scipt template  in DB - trying to update complete downloaded data");
                modifiedDefenitions = data;
            }
            return modifiedDefenitions;
        } catch (Exception e) {
            SyMLogger.warning(logger, sourceClass, sourceMethod, "Exception in comparing " + downloadFile + " and script-details in DB");
            throw e;
        }
    }

}
