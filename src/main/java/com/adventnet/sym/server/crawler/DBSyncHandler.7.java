package com.adventnet.sym.server.crawler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.ActionInfo;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.SyMLogger;
import com.adventnet.sym.server.crawler.util.SyncModule;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.server.factory.PatchDBSyncApi;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.fileaccess.FileAccessUtil;
import com.me.uems.patch_mgmt.common.factory.PatchAPIFactoryProvider;
import com.me.uems.patch_mgmt.task.TestEnvSync;
import java.io.File;
import java.sql.BatchUpdateException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Downloads changed CRS definition files into a staging folder and then applies their SQL and
 * definition data to the database, moving the files to their permanent location only inside the
 * same transaction that records the new module version.
 */
public class DBSyncHandler {

    static Logger logger = Logger.getLogger("CRSLogger");
    String sourceClass = "DBSyncHandler";

    private static final String SEPARATOR = File.separator;
    public String updateType = "SWDBUpdate";

    private String xmlsBase = null;
    private String baseDir = ApiFactoryProvider.getUtilAccessAPI().getServerHome() + SEPARATOR + "conf" + SEPARATOR + "CRSData" + SEPARATOR;    

    /**
     * Returns null when the definition object has neither rows nor operations. Returns
     * downloadStatus -1 on the first failed file, so no later rows are fetched. On success it
     * returns 0 with downloadList, modifiedDef and deleteList.
     */
    private Properties downloadXMLs(DataObject modifiedDef,String baseFolder) throws Exception {
        DBSyncDownloadUtil dbSyncDownloadUtil = new DBSyncDownloadUtil();
        PatchDBSyncApi patchDBSyncApi = PatchAPIFactoryProvider.getPatchDBSyncApi();
        String sourceMethod = "downloadXMLs";
        Properties returnProps = null;
        TestEnvSync testEnvSync;

        SyMLogger.info(logger,sourceClass,sourceMethod,"--- Copying Module related xmls/sqls...");

        try {
            List opList = modifiedDef.getOperations();
            int noDefRows = modifiedDef.size("DefinitionMetaData");
            if(opList.isEmpty() && noDefRows < 1) {
                SyMLogger.info(logger,sourceClass,sourceMethod,"The data object is empty : no rows/operations - "+modifiedDef);
                return returnProps;
            }
            ArrayList downloadedXML = new ArrayList();
            ArrayList deleteList = new ArrayList();
            if(noDefRows > 0) {
                int noOfDownloads = 0;
                Iterator iter = modifiedDef.getRows("DefinitionMetaData");
                while(iter.hasNext()) {
                    testEnvSync = new TestEnvSync();
                    // Computed before the counter is incremented, so the reported progress lags
                    // one file behind. With 4 rows it sends 0, 25, 50 and 75, and then 100 after
                    // the loop.
                    int downloadStatus = (noOfDownloads*100)/noDefRows;
                    Row defRow = (Row)iter.next();

                    Long def_Id = (Long)defRow.get("DEFINITION_ID");
                    String defenitionFilePath = (String)defRow.get("DEFINITION_FILE_PATH");

                    // Test environment sync works on the previous version of the definition files
                    if(TestEnvSync.isTestEnvSync()) {
                        SyMLogger.info(logger,sourceClass,sourceMethod,"original definition file path : "+defenitionFilePath);
                        // The rewritten path is stored back into modifiedDef, so the persisted
                        // definition data points at the previous-version file.
                        defenitionFilePath = testEnvSync.previousVersionFiles(defenitionFilePath);
                        defRow.set("DEFINITION_FILE_PATH",defenitionFilePath);
                        modifiedDef.updateRow(defRow);
                    }

                    String defenitionFileName = (String)defRow.get("DEFINITION_FILE_NAME");
                    String definitionName = (String)defRow.get("DEFINITION_NAME");

                    String checksum = (String)defRow.get("CHECKSUM");
                    String checksumType = (String)defRow.get("CHECKSUM_TYPE");

                    String baseURL = patchDBSyncApi.getCRSBaseUrl();
                    String downloadUrl = baseURL + "/" +defenitionFilePath + "/"+ defenitionFileName;
                    try {
                        String relativeLocation = defenitionFilePath +"/"+defenitionFileName; //No I18N
                        String relativePathDL = getNativePath(defenitionFilePath +"/"+defenitionFileName); //No I18N
                        String downloadFile = baseDir + SEPARATOR+ baseFolder + SEPARATOR+ relativePathDL;
                        int errorCode;
                        if (TestEnvSync.isTestEnvSync()) {
                            SyMLogger.info(logger,sourceClass,sourceMethod,"going to download " +downloadFile);
                            // Test environment sync downloads straight from the CRS base URL. The
                            // other path passes only the relative location to DBSyncDownloadUtil.
                            errorCode = download(downloadUrl, downloadFile, checksum, checksumType);
                        } else if ((updateType.equals("MacPatchScan") || updateType.equals("PatchScan") || updateType.equals("LinuxPatchScan") || updateType.equals("VulScan") || updateType.equals("ComplianceScan") || updateType.equals("LinuxComplianceScan") || updateType.equals("LinuxVulScan") || updateType.equals("NetworkDeviceScan")) && PatchUtil.getInstance().isDSDirectDownloadEnabled()) {
                            // Scan update types fetch nothing when direct download is enabled. The
                            // row is still added to downloadList with a staging path where no file
                            // was written here.
                            errorCode = 0;
                        } else {
                            // Most names here match as substrings via contains, so any updateType
                            // containing one of them is skipped. The last three must match
                            // exactly.
                            if (PatchUtil.getInstance().isDSDirectDownloadEnabled() && (updateType.contains("patch-download-details") || updateType.contains("mac-patch-download-details") || updateType.contains("DS-crawler-details") || updateType.contains("DCRepoListManager") || updateType.contains("MisconfigEngine") || updateType.contains("LinuxTaskEngine") || updateType.contains("ServerDetectionChecks") || updateType.contains("DriverDLL") || updateType.contains("drvForceUpdateExe") || updateType.contains("dcPatchUtilsDll") || updateType.contains("WinSCAPChecks") || updateType.contains("SCAPProcessor") || updateType.equals("IndependentChecks") || updateType.equals("LinuxComplianceSO") || updateType.equals("TrustAgent"))) {
                                logger.log(Level.INFO, "Skip download of direct download files");
                                errorCode = 0;
                            } else {
                                errorCode = dbSyncDownloadUtil.getDownloadedFile(downloadFile, relativeLocation, checksum, checksumType);
                            }
                        }

                        if(errorCode != 0){
                            SyMLogger.warning(logger,sourceClass,sourceMethod,"copy failed of the file : "+ relativePathDL +"with the Error code : "+errorCode+" : "+defRow);
                            // ExternalDownloadTool.zip records no failure parameters, but it still
                            // makes the whole call return -1 below.
                            if(!"ExternalDownloadTool.zip".equals(defenitionFileName)) {
                                if (defenitionFileName.contains(".7z") || defenitionFileName.contains(".zip")) {
                                    logger.log(Level.WARNING, "Zip DOWNLOAD_ERROR");
                                    DBCrawlerSyncUtil.updateStaticCrawlerParam("ZIP_DOWNLOAD_FAILED_FILE", defenitionFileName);
                                    DBCrawlerSyncUtil.updateStaticCrawlerParam("LAST_DOWNLOAD_FAILED_CRS_URL", "ZIP_DOWNLOAD_FAILED_FILE-" + defenitionFileName);
                                } else if (defenitionFileName.contains(".sql")) {
                                    logger.log(Level.WARNING, "SQL DOWNLOAD_ERROR");
                                    DBCrawlerSyncUtil.updateStaticCrawlerParam("SQL_DOWNLOAD_FAILED_FILE", defenitionFileName);
                                    DBCrawlerSyncUtil.updateStaticCrawlerParam("LAST_DOWNLOAD_FAILED_CRS_URL", "SQL_DOWNLOAD_FAILED_FILE-" + defenitionFileName);
                                }
                            }
                            // A single failed file aborts the batch, and rows already downloaded
                            // are not returned.
                            returnProps = new Properties();
                            returnProps.put("downloadStatus",-1); // Error
                            return returnProps;
                        }

                        // Test environment sync stores the checksum of the previous version file
                        if(TestEnvSync.isTestEnvSync()) {
                            SyMLogger.info(logger,sourceClass,sourceMethod,"original checksum : "+checksum);
                            // The checksum is recomputed from the downloaded previous-version file
                            // so the stored row matches what is on disk.
                            checksum = testEnvSync.generateOldChecksumValue(downloadFile);
                            defRow.set("CHECKSUM", checksum);
                            modifiedDef.updateRow(defRow);
                        }

                        SyMLogger.info(logger,sourceClass,sourceMethod,"Copied file : " + downloadFile);
                        Properties defenitionProp = new Properties();
                        defenitionProp.put("DEFINITION_ID", def_Id);
                        defenitionProp.put("relativeLocation", relativePathDL);
                        defenitionProp.put("DEFINITION_NAME", definitionName);
                        defenitionProp.put("DEFINITION_FILE_NAME", defenitionFileName);
                        downloadedXML.add(defenitionProp);
                    } catch (Exception ex) {
                        // The exception is logged here with the row, and again by the outer catch
                        // with the whole data object, before it reaches the caller.
                        SyMLogger.error(logger,sourceClass,sourceMethod,"Failed while processing : "+ defRow , ex);
                        throw ex;
                    }
                    noOfDownloads++;
                    sendDownloadStat(downloadStatus);
                }
                sendDownloadStat(100);
            }
            // Removal failures are only logged. They never change the success status returned
            // below.
            try {
                if(!opList.isEmpty()){
                    SyMLogger.info(logger,sourceClass,sourceMethod,"Checking for any file removal...");
                    Iterator iter = opList.iterator();
                    while(iter.hasNext()){
                        ActionInfo info = (ActionInfo)iter.next();
                        try {
                            // 3 is the delete operation
                            if(info.getOperation() == 3) {
                                Row delRow = info.getValue();
                                String reFilLoc = (String)delRow.get("DEFINITION_FILE_PATH");
                                String filNam = (String)delRow.get("DEFINITION_FILE_NAME");
                                // Delete paths are built under xmlsBase, the permanent location,
                                // not the staging folder.
                                String delFile = xmlsBase + SEPARATOR+ getNativePath(reFilLoc +"/"+filNam);
                                deleteList.add(delFile);
                                SyMLogger.info(logger,sourceClass,sourceMethod,delFile + " will be deleted...");
                            }
                        } catch(Exception dx) {
                            SyMLogger.error(logger,sourceClass,sourceMethod,"Deletion failed for - "+info, dx);
                        }
                    }
                }
            } catch(Exception dxe) {
                SyMLogger.error(logger,sourceClass,sourceMethod,"Exception in deleting removed def - "+opList, dxe);
            }
            returnProps = new Properties();
            returnProps.put("downloadStatus",0); // Success
            returnProps.put("downloadList",downloadedXML);
            returnProps.put("modifiedDef",modifiedDef);
            returnProps.put("deleteList",deleteList);
            return returnProps;
        } catch (Exception e) {
            SyMLogger.error(logger,sourceClass,sourceMethod,"Exception in downloadXMLs : "+ modifiedDef , e);
            throw e;
        }
    }

    /**
     * Returns true only after the transaction commits. Any failure inside the transaction is
     * logged, rolled back and reported as false rather than thrown.
     */
    private boolean updateSQLToDB(Properties downloadProps)  throws Exception {
        boolean returnType = false;
        String sourceMethod = "updateSQLToDB";
        boolean fileCopyStarted = false;
        ArrayList downloadedXML = (ArrayList)downloadProps.get("downloadList");
        String baseFolder = (String)downloadProps.get("baseFolder");
        int listLength = downloadedXML.size();
        String remarksArg = null;
        try {
            // Reset to false in the finally block, so the flag is cleared on every exit path.
            DBCrawlerSyncUtil.updateStaticCrawlerParam("sql_sync_inprogress", "true");

            SyMLogger.info(logger,sourceClass,sourceMethod,"Updating " + listLength + " module related SQLs");
            for(int count=0;count<listLength;count++){
                Properties defProps = (Properties)downloadedXML.get(count);
                // SQLs are read from the SyncModule temp folder, while the later copy step reads
                // from the baseFolder passed in downloadProps.
                String dlXmlLocation = baseDir + SEPARATOR + SyncModule.getInstance().getTempFolder() + SEPARATOR + (String) defProps.get("relativeLocation");
                String existingXmlLoc = xmlsBase + SEPARATOR + (String) defProps.get("relativeLocation");

                String defintionName = (String) defProps.get("DEFINITION_NAME");
                String defName = "";
                // Only these eight definition names get a status code and a remarks entry. Any
                // other name is applied with no status update.
                if (defintionName.equals("mssecure")) {
                    sendStatus(55);
                    defName = "SYNC_SECURE_UPDATE";
                } else if (defintionName.equals("msnonsecure")) {
                    sendStatus(56);
                    defName = "SYNC_NON_SECURE_UPDATE";
                } else if (defintionName.equals("tusecure")) {
                    sendStatus(58);
                    defName = "SYNC_TU";
                } else if (defintionName.equals("avsecure")) {
                    sendStatus(57);
                    defName = "SYNC_DEF_UPDATE";
                } else if(defintionName.equals("macsecure")){
                    sendStatus(59);
                    defName = "SYNC_MAC_UPDATE";
                } else if(defintionName.equals("spsecure")){
                    sendStatus(60);
                    defName = "SYNC_SP_UPDATE";
                } else if (defintionName.equals("linuxsecure")) {
                    sendStatus(61);
                    defName = "SYNC_LINUX_UPDATE";
                } else if (defintionName.equals("debiansecure")) {
                    sendStatus(62);
                    defName = "SYNC_DEBIAN_UPDATE";
                }
                    if(!defName.equalsIgnoreCase("")){
                        PatchUtil patchUtil =  PatchUtil.getInstance();
                        // Runs before every known definition, not once per batch.
                        patchUtil.updateVulDBRemarksToFail();
                        patchUtil =  PatchUtil.getInstance();
                        // For updating the hashTable to get the real-time status.
                        patchUtil.addOrUpdateVulDBRemarksHash(defName, "In progress");
                    }

                    // This runs before the user transaction is begun below, so it is outside that
                    // transaction's rollback.
                    populateSql(new File(dlXmlLocation));

                    if(!defName.equalsIgnoreCase("")){
                        PatchUtil patchUtil =  PatchUtil.getInstance();
                        // For updating the hashTable to get the real-time status.
                        patchUtil.addOrUpdateVulDBRemarksHash(defName, "Completed");
                    }

                SyMLogger.info(logger,sourceClass,sourceMethod,"Updated - " + dlXmlLocation);
            }

            try {
                // Everything from here to commit is one transaction: definition data, module
                // version and file moves. An exception at any step rolls back the database
                // updates.
                SyMUtil.getUserTransaction().begin();

                DataObject defData = (DataObject)downloadProps.get("modifiedDef");

                SyMLogger.info(logger,sourceClass,sourceMethod,"Updating defenition data : "+defData);
                // This also persists the test environment path and checksum changes made in
                // downloadXMLs.
                SyMUtil.getPersistence().update(defData);

                Long metaDataVer = (Long) downloadProps.get("metaDataVersion");

                Long metaDataId = (Long) downloadProps.get("metaDataId");
                SyMLogger.info(logger,sourceClass,sourceMethod,"Updating new crs version to LocalCRSModuleData : "+metaDataVer);
                UpdateQuery upQr = new UpdateQueryImpl("LocalCRSModuleData");
                // Updates only the LocalCRSModuleData row for metaDataId.
                Criteria crsCrt = new Criteria(new Column("LocalCRSModuleData", "CRS_MODULE_ID"), metaDataId, 0);
                upQr.setCriteria(crsCrt);
                upQr.setUpdateColumn("CRS_MODULE_VERSION", metaDataVer);
                SyMUtil.getPersistence().update(upQr);

                SyMLogger.info(logger,sourceClass,sourceMethod,"Going to move the new files to permanent location...");
                // Set before the first copy so the rollback handler can tell that files may
                // already have been moved.
                fileCopyStarted = true;

                for(int count=0;count<listLength;count++){

                    Properties defProps = (Properties)downloadedXML.get(count);

                    String dlXmlLocation = baseDir + SEPARATOR+ baseFolder + SEPARATOR+ (String) defProps.get("relativeLocation");
                    String existingXmlLoc = xmlsBase + SEPARATOR+ (String) defProps.get("relativeLocation");

                    // A failed copy throws, so the version update above is rolled back and never
                    // committed.
                    if(!FileAccessUtil.copyFile(dlXmlLocation, existingXmlLoc)) {
                        throw new Exception("Error in updateXMLToDB : Cannot move the file : "+dlXmlLocation);
                    }
                }

                // The definition file itself is copied after all module files, as the last step
                // before commit.
                String defRelLocation = (String)downloadProps.get("defRelLocation");
                String dlXmlLocation = baseDir + SEPARATOR + baseFolder + SEPARATOR + defRelLocation;
                String existingXmlLoc = xmlsBase + SEPARATOR + defRelLocation;

                if (!FileAccessUtil.copyFile(dlXmlLocation, existingXmlLoc)) {
                    throw new Exception("Error in updateXMLToDB : Cannot move defenition file : "+dlXmlLocation);
                }
                SyMUtil.getUserTransaction().commit();
                returnType = true;
            } catch (Exception ex) {
                SyMLogger.error(logger,sourceClass,sourceMethod,"Caught exception while updating xmls : Rolling back xmls to DB",ex);
                try {
                    SyMUtil.getUserTransaction().rollback();
                    // Copied files are not restored here; only a log line is written.
                    if(fileCopyStarted) {
                        SyMLogger.info(logger,sourceClass,sourceMethod,"Reverting copied files...");
                    }
                } catch (Exception e) {
                    SyMLogger.error(logger,sourceClass,sourceMethod,"SystemException while rolling back.", e);
                }
            }
        } catch (BatchUpdateException exp) {
            SyMLogger.error(logger,sourceClass,sourceMethod,"Caught exception while updating sqls to DB"+downloadedXML, exp);
            DBCrawlerSyncUtil.updateStaticCrawlerParam("SQL_DUMB_FAILED","true");
            DBCrawlerSyncUtil.updateStaticCrawlerParam("LAST_DOWNLOAD_FAILED_CRS_URL", "SQL_DUMB_FAILED");
            remarksArg = exp.getMessage();
            // The error message key and arguments are stored only outside SAS, and only when the
            // batch exception carries a message.
            if(  !CustomerInfoUtil.isSAS() && remarksArg != null ){
                addToModuleSyncResult("LAST_DB_UPDATE_ERROR_MSG_KEY", "dc.patch.updatedb.dump_failed_of_sql_server");
                addToModuleSyncResult("LAST_DB_UPDATE_ERROR_MSG_ARGS", remarksArg);
            }
        } catch (SQLException exp) {
            SyMLogger.error(logger,sourceClass,sourceMethod,"Caught exception while updating sqls to DB"+downloadedXML, exp);
            DBCrawlerSyncUtil.updateStaticCrawlerParam("SQL_DUMB_FAILED","true");
            DBCrawlerSyncUtil.updateStaticCrawlerParam("LAST_DOWNLOAD_FAILED_CRS_URL", "SQL_DUMB_FAILED");
            if(!CustomerInfoUtil.isSAS()) {
                addToModuleSyncResult("LAST_DB_UPDATE_ERROR_MSG_KEY", "dc.patch.updatedb.dump_failed_of_sql_server");
                // A plain SQLException stores the same key with empty arguments.
                addToModuleSyncResult("LAST_DB_UPDATE_ERROR_MSG_ARGS","");
            }
        } catch (Exception exp) {
            SyMLogger.error(logger,sourceClass,sourceMethod,"Caught exception while updating sqls to DB"+downloadedXML, exp);
            DBCrawlerSyncUtil.updateStaticCrawlerParam("SQL_DUMB_FAILED","true");
            DBCrawlerSyncUtil.updateStaticCrawlerParam("LAST_DOWNLOAD_FAILED_CRS_URL", "SQL_DUMB_FAILED");
        } finally {
            DBCrawlerSyncUtil.updateStaticCrawlerParam("sql_sync_inprogress", "false");
        }
        return returnType;
    }
}
