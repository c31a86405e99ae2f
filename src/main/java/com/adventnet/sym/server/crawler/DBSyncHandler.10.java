package com.adventnet.sym.server.crawler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.SyMLogger;
import com.adventnet.sym.server.crawler.util.SyncModule;
import com.adventnet.sym.server.patch.epm.ScanXmlGenerator;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.fileaccess.FileAccessUtil;
import com.me.uems.patch_mgmt.common.factory.PatchAPIFactoryProvider;
import java.io.File;
import java.sql.BatchUpdateException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Syncs CRS definition data into the database and keeps one Properties of sync results per module
 * name; currentModule picks which of them addToModuleSyncResult writes to.
 */
public class DBSyncHandler {

    static Logger logger  			= Logger.getLogger("CRSLogger");
    String sourceClass	  	        = "DBSyncHandler";

    private static final String SEPARATOR   	= File.separator;

    private String xmlsBase                     = null;
    /**
     * This path already ends with a separator.
     */
    private String baseDir 						= ApiFactoryProvider.getUtilAccessAPI().getServerHome() + SEPARATOR+"conf"+SEPARATOR+"CRSData"+SEPARATOR;

    private Map<String,Properties> moduleSyncResult = new HashMap<>();// Module Sync result.
    private String currentModule = null;

    /**
     * API to get MetaData from CRS url.
     */
    private DataObject getDefinitionMetaDO(String relativeDeffURL, String baseFolder, String checksum, String checksumType){
        DBSyncDownloadUtil dbSyncDownloadUtil = new DBSyncDownloadUtil();
        String sourceMethod = "getDefenitionDiff";
        DataObject modifiedDefenitions = null;
        SyMLogger.info(logger, sourceClass, sourceMethod,  "--- Going to find Defenition Diff...");
        try {
            // relativeDeffURL is turned into a local path and placed under baseFolder inside
            // baseDir.
            String downloadFile = baseDir + SEPARATOR + baseFolder + SEPARATOR + getNativePath(relativeDeffURL);
            int errorCode = dbSyncDownloadUtil.getDownloadedFile(downloadFile, relativeDeffURL, checksum, checksumType);
            // Zero means the file was fetched and stored. Any other code, or any exception, makes
            // this method return null.
            if(errorCode == 0) {
                modifiedDefenitions = SyMUtil.convertXMLToDO(downloadFile);
                SyMLogger.debug(logger, sourceClass, sourceMethod, "Downloaded data : " + modifiedDefenitions);
                SyMLogger.debug(logger, sourceClass, sourceMethod, "Downloaded defenition mete data : " + modifiedDefenitions);
            } else {
                SyMLogger.warning(logger, sourceClass, sourceMethod,  "Failed to copy file from downloads folder and save file : " + downloadFile +" : Error code : "+errorCode);
            }
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, sourceMethod,  "Error in getDefenitionDiff - " + relativeDeffURL, e);;
        }
        return modifiedDefenitions;
    }

    public void updateDBVersionForModules() {
        // Module and definition names are the same here, so one array serves both updates.
        String[] defNames = {"windows-details", "mac-details", "linux-details", "softwaremgmt-details", "ncm-details"};
        updateDBVersion(defNames, defNames);
    }

    public void updateDBVersionForCISModules() {
        String[] defNames = {"cis-details"};
        updateDBVersion(defNames, defNames);
    }

    public void updateDBVersionForCISScanModules() {
    String[] moduleNames = {"cis-scan-details-gunzip"};
    String[] defNames={"cis-details","cisscangunzip","IndependentChecks","SCAPProcessor","WinSCAPChecks"};
        updateDBVersion(moduleNames, defNames);
    }

    public void updateDBVersionForScanModules() {
        // A name listed twice only repeats an IN value and changes nothing.
        String[] definitionNames = {"patchscan", "patchscangunzip", "vulnerablepatchscan", "linuxvulscan", "LinuxTaskEngine", "windows-details", "mac-details", "linux-details","softwaremgmt-details", "dcdriverupdates", "drvforceupdate", "ServerDetectionChecks", "MisconfigEngine", "DS-crawler-data", "patch-download-details", "mac-patch-download-details", "TrustAgent","linuxpatchscangunzip", "external-downloader", "DCRepoListManager", "dcpatchutils", "networkdevicescangunzip", "TrustAgent"};
        String[] moduleNames = {"patch-scan-details", "patch-scan-details-gunzip","vulnerable-scan-data-gunzip", "linux-vulnerable-patch-scan-details", "mac-patch-scan-details","linux-patch-scan-details-gunzip", "DS-crawler-details", "patch-download-details", "mac-patch-download-details", "patch-download-details", "ServerDetectionChecks", "MisconfigEngine", "LinuxTaskEngine", "external-downloader", "TrustAgent", "DCRepoListManager", "quick-updates", "dcdriverupdates", "drvforceupdate", "dcpatchutils", "TrustAgent"};
        updateDBVersion(moduleNames, definitionNames);
    }

    /**
     * Sets DEFINITION_VERSION and CRS_MODULE_VERSION to -1 for the listed names. The two arrays
     * are matched independently, not pairwise, so their lengths may differ.
     */
    public void updateDBVersion(String[] moduleNames, String[] definitionNames) {
        try 
        {
            logger.log(Level.INFO, "Going to updateDBVersionForModules");
            UpdateQuery updateQuery = new UpdateQueryImpl("DefinitionMetaData");
            Criteria defNameCriteira = new Criteria(new Column("DefinitionMetaData", "DEFINITION_NAME"), definitionNames, QueryConstants.IN);
            updateQuery.setCriteria(defNameCriteira);
            updateQuery.setUpdateColumn("DEFINITION_VERSION", -1);
            // The two updates run separately, so if the second fails the first stays applied. Any
            // failure is rethrown unchecked.
            SyMUtil.getPersistence().update(updateQuery);
            
            logger.log(Level.INFO, "Going to updateCRSVersionForModules");
            UpdateQuery updateQuery2 = new UpdateQueryImpl("LocalCRSModuleData");
            // The join lets the module-name criterion filter LocalCRSModuleData by its
            // CRS_MODULE_ID.
            Join crsModuleVersionJoin = new Join("LocalCRSModuleData", "CRSModuleVersions", new String[] { "CRS_MODULE_ID" }, new String[] { "CRS_MODULE_ID" }, Join.INNER_JOIN);
            updateQuery2.addJoin(crsModuleVersionJoin);
            Criteria verCrit = new Criteria(new Column("CRSModuleVersions", "MODULE_NAME"), moduleNames, QueryConstants.IN);
            updateQuery2.setCriteria(verCrit);
            updateQuery2.setUpdateColumn("CRS_MODULE_VERSION", -1);
            SyMUtil.getPersistence().update(updateQuery2);
        }
        catch (Exception e) 
        {
            throw new RuntimeException("Exception occurred when clearing DB versions: ",e);
        }
    }

    /**
     * downloadProps must hold downloadList (Properties entries with relativeLocation), baseFolder,
     * modifiedDef, metaDataId and defRelLocation. A null downloadList throws before the
     * in-progress flag is set.
     */
    private boolean updateDiffSQLToDB(Properties downloadProps, boolean isCummulative, boolean isFullSQL) throws Exception{
        String sourceMethod = "updateDiffSQLToDB";
        boolean returnType = false;
        boolean fileCopyStarted = false;
        ArrayList downloadedXML = (ArrayList)downloadProps.get("downloadList");
        String baseFolder 	    = (String)downloadProps.get("baseFolder");
        int listLength = downloadedXML.size();
        // The SQL files below are applied before the user transaction begins, so the rollback
        // further down does not undo them.
        try{
            DBCrawlerSyncUtil.updateStaticCrawlerParam("sql_sync_inprogress", "true");
            SyMLogger.info(logger, sourceClass, sourceMethod,  "Updating "+listLength+" module related SQLs");
            String dlXmlLocation = null;
            for(int count=0; count< listLength; count++){
                Properties defProps = (Properties)downloadedXML.get(count);
                // SQL is read from the temp folder, while the copy step below reads from
                // baseFolder.
                dlXmlLocation 	    = baseDir + SEPARATOR + SyncModule.getInstance().getTempFolder() + SEPARATOR + (String)defProps.get("relativeLocation");
                populateSql(new File(dlXmlLocation));
                SyMLogger.info(logger, sourceClass, sourceMethod,  "Updated - "+dlXmlLocation);
            }
            try{
                // One transaction covers the module version update, the DefinitionMetaData upsert
                // and the file copies. A copy that fails throws, which rolls back both DB changes.
                SyMUtil.getUserTransaction().begin(); 
                DataObject defData = (DataObject)downloadProps.get("modifiedDef");
                Row defRow  	   = defData.getFirstRow("DefinitionMetaData");
                Long defVersion    = (Long)defRow.get("DEFINITION_VERSION");
                Long metaDataVer   = (Long)downloadProps.get("metaDataVersion");
                Long metaDataId    = (Long)downloadProps.get("metaDataId");
                SyMLogger.info(logger, sourceClass, sourceMethod,  "Updating new crs version to LocalCRSModuleData : " + defVersion);
            
                UpdateQuery upQr   = new UpdateQueryImpl("LocalCRSModuleData");
                Criteria crsCrt    = new Criteria(new Column("LocalCRSModuleData", "CRS_MODULE_ID"), metaDataId, QueryConstants.EQUAL);
                upQr.setCriteria(crsCrt);
                upQr.setUpdateColumn("CRS_MODULE_VERSION",defVersion ); 
                SyMUtil.getPersistence().update(upQr);
            
                Row row 		  	= new Row("DefinitionMetaData");
                String definitionName = (String)defRow.get("DEFINITION_NAME");
                // Any name containing one of these stems is stored under its fixed name, so the
                // lookup finds the same row that updateDBVersionForModules resets. Checks run in
                // order and the first match wins.
                if(definitionName.contains("windows-detail"))
                    definitionName = "windows-details";
                else if(definitionName.contains("cis-detail"))
                    definitionName = "cis-details";
                else if(definitionName.contains("mac-detail"))
                    definitionName = "mac-details";
                else if(definitionName.contains("linux-detail"))
                    definitionName = "linux-details";
                else if(definitionName.contains("softwaremgmt-detail"))
                    definitionName = "softwaremgmt-details";
                else if(definitionName.contains("ncm-detail"))
                    definitionName = "ncm-details";
                row.set("DEFINITION_NAME",definitionName );
                // Existing rows keep their own DEFINITION_ID and are updated in place. A new row
                // takes the ID from the downloaded metadata.
                DataObject dataObject = DataAccess.get("DefinitionMetaData",row);
                row.set("DEFINITION_FILE_PATH",(String)defRow.get("DEFINITION_FILE_PATH"));
                row.set("DEFINITION_FILE_NAME",(String)defRow.get("DEFINITION_FILE_NAME") );
                row.set("DEFINITION_VERSION",(Long)defRow.get("DEFINITION_VERSION" ));
                row.set("DEFINITION_TYPE", (Integer)defRow.get("DEFINITION_TYPE"));
                row.set("CHECKSUM",defRow.get("CHECKSUM"));
                row.set("CHECKSUM_TYPE", defRow.get("CHECKSUM_TYPE"));
                row.set("IS_DIFF_SQL", "true");
                // Cumulative and full SQL both store IS_DIFF_SQL as "false" and record the
                // cumulative base version. Plain diffs store "true".
                if(isCummulative || isFullSQL)
                {
                    row.set("IS_DIFF_SQL", "false");
                    row.set("CUMULATIVE_BASE_VERSION",(Long)defRow.get("CUMULATIVE_BASE_VERSION"));
                    if (isFullSQL) 
                    {
                        row.set("IS_DIFF_SQL", "false");
                    }
                }
                if(dataObject != null && !dataObject.isEmpty()){
                    Row existingRow = dataObject.getFirstRow("DefinitionMetaData");
                    row.set("DEFINITION_ID",(Long)existingRow.get("DEFINITION_ID"));
                    dataObject.updateRow(row);
                }else{
                    row.set("DEFINITION_ID",(Long)defRow.get("DEFINITION_ID"));
                    dataObject.addRow(row);
                }
                logger.log(Level.INFO, "Going to update the version in db with row: " + row);
                DataAccess.update(dataObject);

                SyMLogger.info(logger, sourceClass, sourceMethod,  "Going to move the new files to permanent location...");
                // Set before the first copy, so the rollback path knows files may already have
                // been replaced.
                fileCopyStarted = true;
                for(int count=0; count< listLength; count++){
                    Properties defProps = (Properties)downloadedXML.get(count);
                    dlXmlLocation 			    = baseDir + SEPARATOR + baseFolder + SEPARATOR + (String)defProps.get("relativeLocation");
                    String existingXmlLoc 	= xmlsBase + SEPARATOR + (String)defProps.get("relativeLocation");
                    if(!FileAccessUtil.copyFile(dlXmlLocation, existingXmlLoc)){
                        throw new Exception("Error in updateXMLToDB : Cannot move the file : "+dlXmlLocation);
                    } 
                }
                // The definition file is copied only after every module file has copied.
                String defRelLocation    = (String)downloadProps.get("defRelLocation");
                dlXmlLocation 	 = baseDir + SEPARATOR + baseFolder + SEPARATOR + defRelLocation;
                String existingXmlLoc = xmlsBase + SEPARATOR + defRelLocation;
                if(!FileAccessUtil.copyFile(dlXmlLocation, existingXmlLoc)){
                    throw new Exception("Error in updateXMLToDB : Cannot move defenition file : "+dlXmlLocation);
                }
                // The method returns true only once this commit succeeds.
                SyMUtil.getUserTransaction().commit();
                returnType = true;
            } catch(Exception ex){
                SyMLogger.error(logger, sourceClass, sourceMethod,  "Caught exception while updating xmls : Rolling back xmls to DB", ex);;
                try{
                    SyMUtil.getUserTransaction().rollback();
                    if(fileCopyStarted){
                        SyMLogger.info(logger, sourceClass, sourceMethod,  "Reverting copied files...");

                    }
                } catch(Exception e){
                    SyMLogger.error(logger, sourceClass, sourceMethod,  "SystemException while rolling back.",e);
                }
            }
        }// Dump failed due to disk space
       
        catch (BatchUpdateException exp) {
            SyMLogger.error(logger, sourceClass, sourceMethod,  "Caught exception while updating sqls to DB"+downloadedXML,exp);
            DBCrawlerSyncUtil.updateStaticCrawlerParam("SQL_DUMB_FAILED", "true");
            DBCrawlerSyncUtil.updateStaticCrawlerParam("LAST_DOWNLOAD_FAILED_CRS_URL", "SQL_DUMB_FAILED");

            String remarksArg = exp.getMessage();
            if(!CustomerInfoUtil.isSAS()&&remarksArg!=null){
              addToModuleSyncResult("LAST_DB_UPDATE_ERROR_MSG_KEY","dc.patch.updatedb.dump_failed_of_disk_space");
              addToModuleSyncResult("LAST_DB_UPDATE_ERROR_MSG_ARGS",remarksArg);
            }
            return returnType;
        }// SQL server dump failed
        catch(SQLException exp)
        {
            SyMLogger.error(logger, sourceClass, sourceMethod,  "Caught exception while updating sqls to DB"+downloadedXML,exp);
            DBCrawlerSyncUtil.updateStaticCrawlerParam("SQL_DUMB_FAILED", "true");
            DBCrawlerSyncUtil.updateStaticCrawlerParam("LAST_DOWNLOAD_FAILED_CRS_URL", "SQL_DUMB_FAILED");
            if(!CustomerInfoUtil.isSAS())
            {
                addToModuleSyncResult("LAST_DB_UPDATE_ERROR_MSG_KEY","dc.patch.updatedb.dump_failed_of_sql_server");
                addToModuleSyncResult("LAST_DB_UPDATE_ERROR_MSG_ARGS","");   
            }
            return returnType;
        }
        catch(Exception exp){
            SyMLogger.error(logger, sourceClass, sourceMethod,  "Caught exception while updating sqls to DB"+downloadedXML,exp);
            DBCrawlerSyncUtil.updateStaticCrawlerParam("SQL_DUMB_FAILED", "true");
            DBCrawlerSyncUtil.updateStaticCrawlerParam("LAST_DOWNLOAD_FAILED_CRS_URL", "SQL_DUMB_FAILED");

            if(!CustomerInfoUtil.isSAS()){
                boolean isDbCorrupted = PatchAPIFactoryProvider.getPatchDBSyncApi().isDbCorrupted();
                if(isDbCorrupted){
                  addToModuleSyncResult("LAST_DB_UPDATE_ERROR_MSG_KEY","dc.patch.updatedb.database_corrupted");
                  addToModuleSyncResult("LAST_DB_UPDATE_ERROR_MSG_ARGS","");
                  addToModuleSyncResult("LAST_UPDATE_ERROR_CODE", String.valueOf(7112));
                }
            }
        }
        finally{
            // Runs on every path, including the early returns in the catches, so the in-progress
            // flag never stays "true" after this method.
            DBCrawlerSyncUtil.updateStaticCrawlerParam("sql_sync_inprogress", "false");
        }
        return returnType;
    } 

    /**
     * Must run before addToModuleSyncResult for a module, or those entries are silently dropped. A
     * repeat call clears the earlier results instead of replacing the object.
     */
    public void initModuleSyncResult(String module){
        Properties properties = moduleSyncResult.get(module);
        if(properties!=null){
            if(!properties.isEmpty()){
                properties.clear();
            }
        }else{
            moduleSyncResult.put(module,new Properties());
        }
        currentModule = module;
    }

    public void addToModuleSyncResult(String key,String remarks){
        if(currentModule!=null&&moduleSyncResult.containsKey(currentModule)){
            // Properties rejects null values, so a null remark is stored as an empty string.
            moduleSyncResult.get(currentModule).setProperty(key,remarks==null?"":remarks);
        }
    }

    /**
     * Returns the live Properties object, or null if the module was never initialised.
     */
    public Properties getModuleSyncResult(String module){
        return moduleSyncResult.get(module);
    } 

    /**
     * Get the checksum of the patch scan resources from the
     * crawled xml.
     *
     * @param fileName
     * @param defData
     * @return Returns the checksum, checksum type and download URL with fileName props.
     */
    public static HashMap<String, String> getPropsFromDefDO(String fileName, DataObject defData) {
        HashMap<String, String> metaProps = new HashMap<>();
        try {
            String checkSum = null;
            String checkSumType = null;
            String externalDownloadURL = null;
            metaProps.put("fileName", fileName);
            Column column = Column.getColumn("DefinitionMetaData", "DEFINITION_FILE_NAME");
            Criteria criteria = new Criteria(column, fileName, QueryConstants.EQUAL);
            if (!defData.isEmpty()) {
                Row row = defData.getRow("DefinitionMetaData", criteria);
                if (row != null) {
                    checkSum = (String) row.get("CHECKSUM");
                    checkSumType = (String) row.get("CHECKSUM_TYPE");
                    String definitionFilePath = (String) row.get("DEFINITION_FILE_PATH");
                    String crsBaseUrl = PatchAPIFactoryProvider.getPatchDBSyncApi().getCRSBaseUrl();
                    // For example, a base "B", path "p/q" and file "f.xml" give "B/p/q/f.xml".
                    externalDownloadURL = crsBaseUrl + "/" + definitionFilePath + "/" + fileName;
                    metaProps.put("checkSum", checkSum);
                    metaProps.put("checkSumType", checkSumType);
                    metaProps.put("externalDownloadURL", externalDownloadURL);
                }
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Caught exception while getting checksum for patch scan resources.", e);
        }
        return metaProps;
    }

    /**
     * Generates the local vulnerable resources for the given file and platform.
     */
    private void handleVulResource(Properties downloadProps, String fileName, String platformValue) throws Exception {
        DataObject defData = (DataObject) downloadProps.get("modifiedDef");
        HashMap<String, String> metaProps = new HashMap<>();
        metaProps = getPropsFromDefDO(fileName, defData);
        metaProps.put("platform", platformValue);
        ScanXmlGenerator.generateLocalVulnerableResources(metaProps);

    }
}
