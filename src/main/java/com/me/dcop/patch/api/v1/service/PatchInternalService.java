/*
 * Handles internal patch-management settings requests. Each public method takes a flag, map or ID
 * and changes persisted patch DB params, customer metadata, caches, schedules or store files
 * through utility singletons, then answers with an InternalSettingsResponse that holds a status
 * and a remark, which is usually an i18n key. Several methods build a "key"/"remarks" map and
 * write it to the security one-line log in a finally block, so success, refusal and exception
 * paths all reach the log. Depending on the method, a failure becomes either a DCAPIException with
 * an internal-error status or a failure response. Long work such as DB sync is queued to task
 * executors or the scheduler API rather than run inline.
 */
package com.me.dcop.patch.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.config.ConfigHandler;
import com.adventnet.sym.server.crawler.DBCrawlerSyncUtil;
import com.adventnet.sym.server.crawler.DBSyncHandler;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.adventnet.sym.server.fileaccess.ApiFactory;
import com.adventnet.sym.server.patch.epm.EPMPatchUtil;
import com.adventnet.sym.server.patch.util.DownloadUtil;
import com.adventnet.sym.server.patch.util.PMServiceHandlerUtil;
import com.adventnet.sym.server.patch.util.PatchSummaryUtil;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.adventnet.sym.server.util.TaskUtil;
import com.adventnet.sym.webclient.message.MessageProvider;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.patch.api.v1.model.settings.InternalSettingsResponse;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.galderel.server.crawler.PatchDBSyncApiImpl;
import com.me.devicemanagement.framework.server.cache.CacheAccess;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.downloadmgr.DownloadManager;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.fileaccess.FileAccessUtil;
import com.me.devicemanagement.framework.server.logger.seconelinelogger.SecurityOneLineLogger;
import com.me.uems.patch_mgmt.cleanup_settings.api.v1.model.CleanupSettings;
import com.me.uems.patch_mgmt.cleanup_settings.api.v1.service.PatchCleanupSettingsService;
import com.me.uems.patch_mgmt.cleanup_settings.onpremise.cleanup.CleanupUtil;
import com.me.uems.patch_mgmt.cleanup_settings.util.PatchCleanupSettingsUtil;
import com.me.uems.patch_mgmt.common.factory.PatchAPIFactoryProvider;
import com.me.uems.patch_mgmt.deployment.troubleshooting.util.DeploymentTroubleshootingUtil;
import com.me.uems.patch_mgmt.patch_database_settings.util.PatchDBHandler;
import com.me.uems.patch_mgmt.redhat_settings.onpremise.api.v1.service.RedhatPatchService;
import com.me.uems.patch_mgmt.task.DiffScanMismatchFileGenTask;
import com.me.uems.patch_mgmt.task.PatchGeneralTaskExecutor;
import com.me.uems.patch_mgmt.task.TestEnvSync;

import java.io.File;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

import org.json.JSONObject;

/**
 * Instances hold only the two logger fields, so any instance behaves the same as any other and no
 * call depends on state left by an earlier call on the same object.
 */
public class PatchInternalService {

    /**
     * General diagnostic logger, used for failures and progress in sync, metadata, file and
     * scheduler operations.
     */
    private Logger logger = Logger.getLogger("PatchManagementLogger");
    /**
     * Action logger for operator-triggered changes such as the superseded-months extension, Redhat
     * params and scope-based approval.
     */
    private Logger actionLogger = Logger.getLogger("PatchActionLogger");

    /**
     * Checks run in a fixed order and the first that fails returns "Failed" with its own i18n key:
     * months present, vulnerability or VMP add-on, DS direct download off, superseded feature on,
     * then months within 4..12. On success the new month count is saved in the patch DB settings,
     * an async task is queued with the change, and the cleanup settings are stretched to keep
     * patches longer.
     */
    public InternalSettingsResponse includeSupersededPatches(DCUser dcUser,Map<String,String> data) throws DCAPIException {
        try {
            HashMap<String, String> logData = new HashMap<>();
            logData.put("key", "includeSupersededPatches");
            InternalSettingsResponse response = new InternalSettingsResponse();
            int months = 0;
            // A missing or null payload, or one without "months", fails with the same remark key
            // as an out-of-range month count.
            if(data != null && !data.isEmpty() && data.containsKey("months")) {
                // A non-numeric value throws NumberFormatException here, and the catch turns it
                // into a DCAPIException internal error rather than a Failed response.
                months = Integer.parseInt(data.get("months"));
            } else {
                response.setStatus("Failed");
                response.setRemarks("dc.patch.internal.includeSuperseded_failure");
                logData.put("remarks", "Payload ");
                return response;
            }
            // Either the vulnerability add-on or a VMP product is enough to pass; the request is
            // refused only when both are absent.
            if (!CustomerInfoUtil.isVulnerabilityEnabled() && !CustomerInfoUtil.isVMPProduct()) {
                response.setStatus("Failed");
                response.setRemarks("dc.patch.internal.superseded_patches_vmp_not_enabled");
                logData.put("remarks", "VMP Addon not enabled");
                return response;
            } else if (PatchUtil.getInstance().isDSDirectDownloadEnabled()) {
                response.setStatus("Failed");
                response.setRemarks("dc.patch.internal.superseded_patches_direct_download_enabled");
                logData.put("remarks", "DS_DIRECT_DOWNLOAD is enabled");
                return response;
            } else if(!PatchDBHandler.isSupersededPatchesEnabled()) {
                response.setStatus("Failed");
                response.setRemarks("dc.patch.internal.superseded_patches_not_enabled");
                logData.put("remarks", "Superseded Patches feature Not Enabled in PatchDataBaseSettings");
                return response;
            } else if(months < 4 || months > 12) {
                response.setStatus("Failed");
                response.setRemarks("dc.patch.internal.includeSuperseded_failure");
                logData.put("remarks", "Payload has to be Send");
                return response;
            } else {
                actionLogger.log(Level.INFO, "Superseded patches Extension invoked by user - {0}! for Months - {1}", new Object[]{dcUser.getName(), months});
                // The fetched settings get the new SUPERSEDED_MONTHS value, and a second fetch
                // supplies the baseline that this JSON is diffed against.
                JSONObject patchDbJson = PatchDBHandler.getInstance().getPatchDataBaseSetting();
                patchDbJson.put("SUPERSEDED_MONTHS",months);
                JSONObject diffJson = PatchDBHandler.getInstance().getChangedUpdatesJson(PatchDBHandler.getInstance().getPatchDataBaseSetting(),patchDbJson);
                Properties pro = new Properties();
                pro.setProperty("OPERATION_TYPE", String.valueOf(2));
                // The settings are saved and the static variables refreshed before the task is
                // queued, so the task receives the saved data object along with the owner and the
                // diff.
                pro.put("patchDBDO", PatchDBHandler.getInstance().addOrUpdatePatchDataBaseSettings(patchDbJson));
                PatchDBHandler.getInstance().updateStaticVariables(patchDbJson);
                pro.put("owner", dcUser.getName());
                pro.put("diffJson", diffJson);
                PatchUtil.getInstance().executeAsAsynTask(pro);
                PatchCleanupSettingsService cleanupService = new PatchCleanupSettingsService();
                CleanupSettings cleanupSettings = cleanupService.getCleanupSettings();
                // Maps the accepted months onto a cleanup period: months 4 to 6 give 6, and months
                // 7 to 12 give 12. For example, months=5 gives 6 and months=9 gives 12.
                int extendedMonths = 3;
                if(months > 6){
                    extendedMonths = 12;
                } else if(months > 3 && months <= 6) {
                    extendedMonths = 6;
                }
                cleanupSettings.setDeleteByPeriod(extendedMonths);
                // Superseded-patch cleanup is switched off at the same time as the longer delete
                // period is applied.
                cleanupSettings.setSupersedeCleanup(false);
                PatchCleanupSettingsUtil.addOrUpdateCleanupSettings(cleanupSettings);
                MessageProvider.getInstance().unhideMessage("SUPERSEDED_PATCH_SUPPORT_EXTENSION_ENABLED");
                response.setStatus("success");
                // Unlike the failure paths, which return raw keys, the success remark is resolved
                // text with the month count substituted.
                response.setRemarks(I18N.getMsg("dc.patch.internal.superseded_patches_extended_months", String.valueOf(months)));
                return response;
            }
        } catch(Exception ex) {
            // Any exception from the steps above, including partial failures after the settings
            // were saved, surfaces to the caller as a generic internal-error DCAPIException.
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "An internal server has occurred");
        }
    }

    /**
     * Enabling is refused when the superseded-patches extension is supported. Disabling is always
     * passed through to DownloadUtil.
     */
    public InternalSettingsResponse updateDSDirectDownloadStatus(boolean state) throws DCAPIException {
        HashMap<String, String> logData = new HashMap<>();
        logData.put("key", "DSDirectDownload");
        try {
            InternalSettingsResponse response = new InternalSettingsResponse();
            // Only a request to turn the feature on is checked. For example, state=false skips
            // this block even when the extension is supported.
            if(PatchDBHandler.isSupersededPatchesExtensionSupported() && state){
                response.setStatus("Failed");
                logData.put("remarks", "DS Direct Download has not been enabled");
                response.setRemarks("dc.patch.internal.ds_direct_download_not_enabled");
                return response;
            }
            // The status change is delegated. If it throws, the catch converts the error into a
            // DCAPIException, and the finally block still logs the "An internal server has
            // occurred" remark.
            new DownloadUtil().updateDSDirectDownloadStatus(state);
            response.setStatus("success");
            if (state) {
                logData.put("remarks", "DS Direct Download has been enabled");
                response.setRemarks("dc.patch.internal.ds_direct_download_enabled");
            } else {
                logData.put("remarks", "DS Direct Download has been disabled");
                response.setRemarks("dc.patch.internal.ds_direct_download_disabled");
            }
            return response;
        } catch (Exception ex) {
            logData.put("remarks", "An internal server has occurred");
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "An internal server has occurred");
        } finally {
            SecurityOneLineLogger.log("Patch Management","Internal Settings",logData.toString(),Level.INFO);
        }
    }

    /**
     * Starts a patch DB sync that uses local data. It creates a TaskDetails row under the system
     * user name, reads the generated TASK_ID and hands it, with the local-update flag, to
     * PatchGeneralTaskExecutor. The success response means the task was queued, not that the sync
     * finished.
     */
    public InternalSettingsResponse updateDBWithLocalData() throws DCAPIException{
        HashMap<String, String> logData = new HashMap<>();       
        logData.put("key", "updateDBWithLocalData");
        try {
            String userName = "DC-SYSTEM-USER";
            Properties properties = new Properties();
            properties.put("operationType", 5);
            properties.put("userName", userName);
            DataObject taskDetailsDO = TaskUtil.getInstance().createTaskDetailsDO(properties);
            Row taskRow = taskDetailsDO.getRow("TaskDetails");
            // The task ID exists only after createTaskDetailsDO, so it has to be read back and
            // added to the same properties before the executor runs.
            Long taskID = (Long) taskRow.get("TASK_ID");
            properties.put("taskId", taskID);
            // This string flag is what sets this path apart from customizedUpdateDB, which queues
            // the same kind of task without it.
            properties.put("isLocalDBUpdate","true");
            PatchGeneralTaskExecutor taskScheduler = new PatchGeneralTaskExecutor();
            taskScheduler.executeAsync(properties);
            logData.put("remarks", "Patch DB Sync initiated with local data");
            return new InternalSettingsResponse("success", "dc.patch.internal.sync_initiated_with_data");
        } catch (Exception ex) {
            logData.put("remarks", "An internal server has occurred");
            logger.log(Level.SEVERE, null, ex);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "An internal server has occurred");
        } finally {
            SecurityOneLineLogger.log("Patch Management","Internal Settings",logData.toString(),Level.INFO);
        }
    }

    /**
     * Writes the same "true"/"false" string to both the customer RO summary value and the RO
     * summary enabled key. Nothing is caught here, so an exception from modifyClientROStatus
     * propagates and skips the security log line.
     */
    public InternalSettingsResponse updateROSummaryStatus(boolean state){
        HashMap<String, String> logData = new HashMap<>();
        logData.put("key", "updateROSummary");
        PMServiceHandlerUtil patchUtil = new PMServiceHandlerUtil();
        // The boolean becomes the literal strings "true" or "false", the form stored by
        // modifyClientROStatus.
        String status = state?"true":"false";
        patchUtil.modifyClientROStatus("CustomerRoSummaryValue", status);
        patchUtil.modifyClientROStatus("RoSummaryEnabled", status);

           
        if(state) {
            logData.put("remarks", "RO Summary has been enabled");
            SecurityOneLineLogger.log("Patch Management","Internal Settings",logData.toString(),Level.INFO);

            return new InternalSettingsResponse("success", "dc.patch.internal.ro_summary_enabled");
        }
        logData.put("remarks", "RO Summary has been disabled");
        SecurityOneLineLogger.log("Patch Management","Internal Settings",logData.toString(),Level.INFO);

        return new InternalSettingsResponse("success", "dc.patch.internal.ro_summary_disabled");        
    }

    /**
     * Three steps run in order: store the flag in the patch DB params, push the stored value into
     * master metadata for all customers, and regenerate that metadata. A failure at any step
     * returns "failure" with plain text instead of an i18n key, and steps already done stay
     * applied.
     */
    public InternalSettingsResponse updateNewGZipFlowStatus(boolean state){
        DCMetaDataUtil dcMetaDataUtil = DCMetaDataUtil.getInstance();
        HashMap<String, String> logData = new HashMap<>();
        logData.put("key", "NewGZipFlow");
        String status = state?"true":"false";  
        try {
            PatchUtil.getInstance().setPatchDBParam("NewGZipFlow",status);
            // The metadata value is read back from the patch DB params rather than taken from the
            // local string, so the metadata carries whatever was actually stored.
            dcMetaDataUtil.addOrUpdateMasterMetaDataParamForAllCustomers("NewGZipFlow",PatchUtil.getInstance().getPatchDBParameter("NewGZipFlow"));
            dcMetaDataUtil.generateMasterMetaDataForAllCustomers();
        } catch (Exception e) {
            logData.put("remarks", "update NewGZipFlow status is failed.An internal error occurred");
            e.printStackTrace();
            return new InternalSettingsResponse("failure", "update NewGZipFlow status is failed.An internal error occurred");
        }

        // status is "true" exactly when state is true, so this chooses between the enabled and
        // disabled remark keys.
        if(status.equalsIgnoreCase("true")) {
            return new InternalSettingsResponse("success", "dc.patch.internal.newgzip_enabled");
        } else {
            return new InternalSettingsResponse("success", "dc.patch.internal.newgzip_disabled");
        }               
    }

    /**
     * Follows the same pattern as the NewGZipFlow toggle, but at customer level. The managed
     * customer IDs are fetched first, then the param is stored, each customer's metadata param is
     * set and their metadata is regenerated.
     */
    public InternalSettingsResponse updateBIOSPasswordProtectionSettings(boolean state){
        DCMetaDataUtil instance = DCMetaDataUtil.getInstance();
        HashMap<String, String> logData = new HashMap<>();
        logData.put("key", "BIOSPasswordProtectionSettings");
        String status = state?"true":"false";  
        try {
            logger.log(Level.INFO, "addMetaParams for key = BIOSPasswordProtectionSettings"+"addMetaParams for value = "+status);
            // Fully qualified because a different CustomerInfoUtil class is imported at the top;
            // this one comes from the admin package.
            Long[] customerIds = com.adventnet.sym.server.admin.CustomerInfoUtil.getInstance().getManagedCustomers();
            PatchUtil.getInstance().setPatchDBParam("BIOSPasswordProtectionSettings",status);
            instance.addorUpdateCustomerMetaDataParams("BIOSPasswordProtectionSettings",status,customerIds);
            instance.generateCustomerMetaData(customerIds);
        } catch (Exception e) {
            logData.put("remarks", "updateBIOSPasswordProtectionSettings is failed.An internal error occurred");
            // Unlike the GZip and log-switch toggles, the exception is written to the service
            // logger rather than printed to standard error.
            logger.log(Level.WARNING,"updateBIOSPasswordProtectionSettings is failed.An internal error occurred",e);
            return new InternalSettingsResponse("failure", "updateBIOSPasswordProtectionSettings is failed.An internal error occurred");
        }

        if(status.equalsIgnoreCase("true")) {
            return new InternalSettingsResponse("success", "dc.patch.internal.bios_password_protection_enabled");
        } else {
            return new InternalSettingsResponse("success", "dc.patch.internal.bios_password_protection_disabled");
        }                
    }

    /**
     * Stores, pushes and regenerates the DisableDSLogSwitch flag across all customers' master
     * metadata, in the same order and with the same failure handling as updateNewGZipFlowStatus.
     */
    public InternalSettingsResponse disableDSLogSwitch(boolean state){
        DCMetaDataUtil dcMetaDataUtil = DCMetaDataUtil.getInstance();
        HashMap<String, String> logData = new HashMap<>();
        logData.put("key", "DisableDSLogSwitch");
        String status = state?"true":"false";  
        try {
            PatchUtil.getInstance().setPatchDBParam("DisableDSLogSwitch",status);
            dcMetaDataUtil.addOrUpdateMasterMetaDataParamForAllCustomers("DisableDSLogSwitch",PatchUtil.getInstance().getPatchDBParameter("DisableDSLogSwitch"));
            dcMetaDataUtil.generateMasterMetaDataForAllCustomers();
        } catch (Exception e) {
            logData.put("remarks", "updating disable DS log Switch is failed. An Internal error occured");
            e.printStackTrace();
            return new InternalSettingsResponse("failure", "updating disable DS log Switch is failed. An Internal error occured");
        }

        // state=true, which sets the disable flag, is answered with the "enabled" remark key of
        // the log switch, and state=false with the "disabled" key.
        if(status.equalsIgnoreCase("true")) {
            return new InternalSettingsResponse("success", "dc.patch.internal.ds_log_switch_enabled");
        } else {
            return new InternalSettingsResponse("success", "dc.patch.internal.ds_log_switch_disabled");
        }              
    }

    /**
     * Cleans the patch store directory. It reads the store path, checks it, gathers the file names
     * referenced by PatchStoreLocation, removes Office365 directories, and then deletes every
     * store file whose name is not referenced, recording each deletion. Any exception is caught,
     * and the method returns the fail response after the finally log; deletions made before the
     * failure stay done.
     */
    public InternalSettingsResponse deleteJunkFiles(){
        HashMap<String, String> logData = new HashMap<>();
        logData.put("key", "deleteJunkFiles");
        try{
            // Builds the default store path under the server home. It is used only to exempt that
            // exact path from the vulnerable-character check below.
            String defaultStorePath=ApiFactoryProvider.getUtilAccessAPI().getServerHome()+File.separator+"webapps"+File.separator+"DesktopCentral"+File.separator+"store";
            ArrayList<String> requiredFiles = new ArrayList<>();    
            int count=0;
            Criteria c = new Criteria(new Column("SystemParams","PARAM_NAME"),"storedir",0);
            DataObject DO = DataAccess.get("SystemParams",c);
            // The first SystemParams row matching the storedir criteria supplies the store
            // directory path.
            Row r = DO.getRow("SystemParams");
            String storeDir=r.get("PARAM_VALUE").toString();
            // A path is rejected when it differs from the default and contains vulnerable
            // characters, or when it is a restricted store path; the restricted-path check applies
            // even to the default. The thrown exception leads to the fail response.
            if((!storeDir.equalsIgnoreCase(defaultStorePath)&&FileAccessUtil.isPathHasVulnerableChars(storeDir))||CleanupUtil.getInstance().isRestrictedStorePath(storeDir)){
                logger.log(Level.WARNING, "Vulnerability in file path from system param table:{0}", new Object[]{storeDir});
                throw new Exception("Vulnerability in file name"+storeDir);
            }
            //get file name from database
            DO = DataAccess.get("PatchStoreLocation",(Criteria)null);
            Iterator it = DO.getRows("PatchStoreLocation");
            while(it.hasNext()){
                r = (Row) it.next();
                // Stored paths are split on backslashes and only the last segment is kept. For
                // example, "x\y\patch.exe" contributes "patch.exe", while a path without
                // backslashes is kept whole.
                String[] storeFileName=r.get("STOREPATH").toString().split("\\\\");
                requiredFiles.add(storeFileName[storeFileName.length-1]);          
            }
            File destFile = new File(storeDir);
            // listFiles returns null when storeDir is not a readable directory. The loop then
            // throws, and the method returns the fail response before any file is deleted.
            File[] fileList = destFile.listFiles();
            //delete office folder
            for(int iterator=0;iterator<fileList.length;iterator++)
            {
                // Only directories whose name contains Office365 are targeted in this pass, before
                // the file-level comparison.
                if(fileList[iterator].isDirectory() && fileList[iterator].getName().contains("Office365")) {
                    fileList[iterator].delete();
                    logger.log(Level.INFO,"deleted office folder "+fileList[iterator].getName());
                }
            }  
            //delete junk files
            ArrayList files = ApiFactory.getFileAccessAPI().getAllFilesList(storeDir, null, null);
            for(int iterator=0;iterator<files.size();iterator++)
            {
             String file= files.get(iterator).toString();
             // File names are reduced the same backslash way as the stored paths, so the two
             // compare like for like. Each unreferenced name is then rebuilt as storeDir plus the
             // name before deletion.
             String [] splits = file.split("\\\\");
             file = splits[splits.length-1];
             if(!requiredFiles.contains(file)){
                    file = storeDir+File.separator+file;
                    ApiFactory.getFileAccessAPI().deleteFile(file);
                    //record the file in the deleted patches table
                    EPMPatchUtil.getInstance().addOrUpdateDeletedPatches(file);
                    count++;
                }
            }
            logData.put("remarks", "Junk Files Deleted Successfully");
            return new InternalSettingsResponse("success", "dc.patch.internal.deleted_junk_files");
        }catch (Exception e) {
            logData.put("remarks", "Junk Files Deletion Failed.An internal error occurred");
            e.printStackTrace();
        } finally {
            SecurityOneLineLogger.log("Patch Management","Internal Settings",logData.toString(),Level.INFO);
        }
        // Reached only through the catch block, since the try block always returns on success.
        return new InternalSettingsResponse("fail", "dc.patch.internal.deleted_junk_files_fail");
    }
    /**
     * Resets stored version values so that the listed meta files are behind. DEFINITION_VERSION
     * becomes -1 for four named definitions and CRS_MODULE_VERSION becomes 0 for four module IDs.
     * It does not start a sync; the success text asks the caller to start one.
     */
    public InternalSettingsResponse initiateMetaFilesReDownload() {
        try {
            UpdateQueryImpl definitionMetaUpdate =  new UpdateQueryImpl("DefinitionMetaData");
            UpdateQueryImpl localCRSMetaUpdate = new UpdateQueryImpl("LocalCRSModuleData");
            Criteria metaFilesNameCri = new Criteria(Column.getColumn("DefinitionMetaData", "DEFINITION_NAME"),new String[] {"windows-details","mac-details","linux-details","softwaremgmt-details"},9);
            Criteria metaIdCri = new Criteria(Column.getColumn("LocalCRSModuleData", "CRS_MODULE_ID"),new int[]{8,10,65,31},9);
            definitionMetaUpdate.setCriteria(metaFilesNameCri);
            localCRSMetaUpdate.setCriteria(metaIdCri);
            definitionMetaUpdate.setUpdateColumn("DEFINITION_VERSION", -1);
            localCRSMetaUpdate.setUpdateColumn("CRS_MODULE_VERSION", 0);
            // The two updates run separately, so if the second throws, the definition versions
            // stay reset while the fail response is returned.
            DataAccess.update(definitionMetaUpdate);
            DataAccess.update(localCRSMetaUpdate);
            logger.log(Level.INFO, "Modified data versions successfully");
            return new InternalSettingsResponse("success", "Modified data versions successfully please initiate a DB Sync");
        } catch(Exception e) {
            e.printStackTrace();
            return new InternalSettingsResponse("fail", "Modifying data version failed");
        }
    }
    /**
     * Runs only when no DB update is in progress. It sets the testsync flag, updates DB versions
     * for modules and scan modules, deletes every table in the EnterprisePatchManager module, and
     * then queues the same sync task as updateDBWithLocalData but without the local-data flag.
     * Exceptions from these preparatory steps are outside the try block and propagate to the
     * caller.
     */
    public InternalSettingsResponse customizedUpdateDB(String userName) throws DCAPIException {
        HashMap<String, String> logData = new HashMap<>();
        Long taskID = null;
        String dbupdate_inprogress = DBCrawlerSyncUtil.getStaticCrawlerParam("dbupdate_inprogress");
        // A null value means the flag was never set. Any value other than "false" in any case,
        // such as "true", counts as in progress and is answered with status "remarks".
        if (dbupdate_inprogress == null || dbupdate_inprogress.equalsIgnoreCase("false")) {
            // Marks this run as a test-environment sync; comparingSyncData later looks for the
            // separate testsyncexecuted param before it compares data.
            DBCrawlerSyncUtil.updateStaticCrawlerParam("testsync","true");
            DBSyncHandler dbSyncHandler = DBSyncHandler.getInstance();
            dbSyncHandler.updateDBVersionForModules();
            dbSyncHandler.updateDBVersionForScanModules();
            // The module tables are cleared before the task is created. If task creation then
            // fails, the method returns failure with the tables already deleted and the versions
            // already changed.
            PatchAPIFactoryProvider.getPatchDBSyncApi().deleteAllTablesInModule("EnterprisePatchManager");
            logger.log(Level.INFO,"Test Environment DB Sync Initiated");
            try {
                Properties properties = new Properties();
                properties.put("operationType", 5);
                properties.put("userName", userName);
                DataObject taskDetailsDO = TaskUtil.getInstance().createTaskDetailsDO(properties);
                Row taskRow = taskDetailsDO.getRow("TaskDetails");
                taskID = (Long) taskRow.get("TASK_ID");
                properties.put("taskId", taskID);
                PatchGeneralTaskExecutor taskScheduler = new PatchGeneralTaskExecutor();
                taskScheduler.executeAsync(properties);
                logData.put("remarks", "Test Environment DB Sync Initiated successfully");
            } catch(DataAccessException ex) {
                logData.put("remarks", "An internal error occurred " + ex);
                Logger.getLogger(PatchInternalService.class.getName()).log(Level.SEVERE, null, ex);
                return new InternalSettingsResponse("failure", "Test Environment DB Sync could not be initiated");
            } catch (Exception ex) {
                logData.put("remarks", "An internal error occurred " + ex);
                Logger.getLogger(PatchInternalService.class.getName()).log(Level.SEVERE, null, ex);
                return new InternalSettingsResponse("failure", "Test Environment DB Sync could not be initiated");
            } finally {
                // Written under the "DB Sync" category instead of "Internal Settings", and only
                // for the task-creation attempt.
                SecurityOneLineLogger.log("Patch Management","DB Sync",logData.toString(),Level.INFO);
            }
        } else {
            logData.put("remarks", "DB Update already running");
            return new InternalSettingsResponse("remarks", "DB Update already running");
        }
        // Reached only after the task was queued without an exception.
        return new InternalSettingsResponse("success", "Test Environment DB Sync Initiated successfully");
    }

    /**
     * When the testsyncexecuted crawler param exists, with any value, it returns the result of
     * TestEnvSync.CompareNewAndOldData. Otherwise it returns a map with a single "status" entry
     * saying the test sync was not started.
     */
    public HashMap comparingSyncData() {
        HashMap hashMap = null;
        if(DBCrawlerSyncUtil.getStaticCrawlerParam("testsyncexecuted")!=null) {
            TestEnvSync testEnvSync = new TestEnvSync();
            hashMap = testEnvSync.CompareNewAndOldData();
        }
        else {
            hashMap = new HashMap();
            hashMap.put("status","Test Environment Sync is not initiated");
        }
        return hashMap;
    }

    /**
     * A null map or a missing "disable" key defaults to "true". The raw string is passed on
     * unchanged, and the remark treats anything other than "true", ignoring case, as enabling the
     * restriction. For example, "yes" is forwarded as "yes" and reported as enabled.
     */
    public InternalSettingsResponse updateAllowCopyPaste(Map<String, String> dataMap) throws DCAPIException {
        HashMap<String, String> logData = new HashMap<>();
        String disable = dataMap == null ? "true" : dataMap.getOrDefault("disable", "true");
        logData.put("key", "RestrictCopyPastePatch");
        try {
            InternalSettingsResponse response = new InternalSettingsResponse();
            new PatchDBSyncApiImpl().updateAcceptPatchFromStoreParam(disable);
            response.setStatus("success");
            // disable="true" is reported as the restriction being disabled, and any other value as
            // it being enabled.
            if (disable.equalsIgnoreCase("true")) {
                logData.put("remarks", "Copy-Paste restriction has been disabled");
                response.setRemarks("Copy-Paste restriction has been disabled");
            } else {
                logData.put("remarks", "Copy-Paste restriction has been enabled");
                response.setRemarks("Copy-Paste restriction has been enabled");
            }
            return response;
        } catch (Exception ex) {
            logData.put("remarks", "An internal server has occurred");
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "An internal server has occurred");
        } finally {
            SecurityOneLineLogger.log("Patch Management","Internal Settings",logData.toString(),Level.INFO);
        }
    }

    /**
     * With isAll, it schedules DeploymentTSTask asynchronously for all collections and ignores
     * collectionId. Otherwise it finds the collection's manual or APD type, checks that the
     * collection belongs to the current customer, and refreshes deployment data for that single
     * collection.
     */
    public InternalSettingsResponse runPostTroubleshootDeploymentSync(long collectionId, boolean isAll) {

        if(isAll) {
            Properties taskProps = new Properties();
            // These task properties ask the troubleshooting task for a full sync ordered by
            // priority and mark the request as coming from internal settings.
            taskProps.setProperty("FULL_SYNC_BASED_ON_PRIORITY", "true");
            taskProps.setProperty("INTERNAL_SETTINGS", "true");
            HashMap taskInfoMap = new HashMap<>();
            taskInfoMap.put("taskName", "DeploymentTSTask");
            // The current time is passed as the scheduler time for the asynchronous run.
            taskInfoMap.put("schedulerTime", System.currentTimeMillis());
            ApiFactoryProvider.getSchedulerAPI().executeAsynchronously("com.me.uems.patch_mgmt.deployment.troubleshooting.task.DeploymentTSTask", taskInfoMap, taskProps, null);
            return new InternalSettingsResponse("success", "Post View Sync Update Initiated for All Collections");
        } else {
            // The collection type is looked up before validation, so it is fetched even for an ID
            // that then fails validation.
            int collectionType = DeploymentTroubleshootingUtil.getManualOrAPDCollectionType(collectionId);

            // A collection that fails the customer check gets "Failed" with a recheck message, and
            // no update is attempted.
            if(DeploymentTroubleshootingUtil.getInstance().validateCollectionForCustomer(collectionId)) {
                ArrayList<Long> collections = new ArrayList<>();
                collections.add(collectionId);
                try {
                    DeploymentTroubleshootingUtil.getInstance().updatePatchDeployedForColln(collectionType, collections);
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Exception while updating post sync data for collection : {0}", collectionId);
                    return new InternalSettingsResponse("Failed", "Post View Sync Update Failed for collection : " + collectionId);
                }
                return new InternalSettingsResponse("success", "Post View Sync Updated for collection : " + collectionId);
            }
            return new InternalSettingsResponse("Failed", "Recheck the provided collection id info : " + collectionId);
        }
    }

    /**
     * dataMap must not be null because get is called on it directly. A missing "option" gives a
     * structure error, and the values "create" and "delete" are matched case-sensitively. A create
     * or delete that does nothing returns status "remarks", not "failure".
     */
    public InternalSettingsResponse enableScheduleForDiffScanFailure(Map<String, String> dataMap){

        String option = dataMap.get("option");

        if(option == null) {
            return new InternalSettingsResponse("failure", "Please check the input structure");
        }
        InternalSettingsResponse response = new InternalSettingsResponse();
        DiffScanMismatchFileGenTask diffScanMismatchFileGenTask = new DiffScanMismatchFileGenTask();
        try {
            switch (option) {
                case "create":
                    // createDiffScanScheduler returns false when the schedule already exists,
                    // which is reported as a "remarks" status.
                    boolean statusOfOperation = diffScanMismatchFileGenTask.createDiffScanScheduler();
                    if(!statusOfOperation) {
                        response.setStatus("remarks");
                        response.setRemarks("Schedule already created");
                    } else {
                        response.setStatus("success");
                        response.setRemarks("Scheduler created successfully.");
                    }
                    break;
                case "delete":
                    // deleteDiffScanScheduler returns false when there is no schedule to delete.
                    boolean statusOfScheduler = diffScanMismatchFileGenTask.deleteDiffScanScheduler();
                    if (statusOfScheduler) {
                        response.setStatus("success");
                        response.setRemarks("Scheduler deleted successfully.");
                    } else {
                        response.setStatus("remarks");
                        response.setRemarks("Schedule not yet created or deleted already.");
                    }
                    break;
                // Any other option, such as "Create" in a different case, ends here with a failure
                // response.
                default:
                    response.setStatus("failure");
                    response.setRemarks("Invalid input. Please check input format.");
                    break;
            }
        } catch(Exception e) {
            logger.log(Level.SEVERE, "Exception in creating scheduler for diff scan failure");
            return new InternalSettingsResponse("failure", "Failed to update scheduler for diff scan failure");
        }

        return response;
    }

    /**
     * Only counts above 4 are stored. For example, count=4 returns "Failed" with the
     * less-than-four message, and count=5 updates the collection. Remarks are resolved i18n text
     * followed by the collection ID, and the finally block logs the finish line on every path.
     */
    public InternalSettingsResponse updateGeneratedReportSExportHistoryCount(Long collectionID, int count) { 
        String methodName = "updateGeneratedReportSExportHistoryCount";  
        logger.log(Level.INFO, "--------------Updating generated Reports Export History Count started----------------");
        try {
            if (count > 4) {                    
                DeploymentTroubleshootingUtil.getInstance().updateGeneratedReportsHistoryCount(collectionID, count);
                return new InternalSettingsResponse("success",I18N.getMsg("dc.pmp.deployment.ts.export.up_hist_success")+ " for collection : "+ collectionID);
            }else{
                return new InternalSettingsResponse("Failed", I18N.getMsg("dc.pmp.deployment.ts.export.less_than_four") + " for collection : " + collectionID);
            }           
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception Occured in method"+methodName, ex);
            return new InternalSettingsResponse("Failed", I18N.getMsg("dc.pmp.deployment.ts.export.up_his_failed") + " for collection : " + collectionID);
        } finally {
            logger.log(Level.INFO, "--------------Updating generated Reports Export History Count finished----------------");
        }
    }
    
    /**
     * The IDs are copied into a new ArrayList before versions are updated and XML is generated. A
     * null list makes that copy throw, which is caught and answered with "Failed".
     */
    public InternalSettingsResponse updateCollectionVersion(List<Long> collectionIds) {
        try {
            logger.log(Level.INFO, "Going to Update Collection Version for {0}",collectionIds);
            ConfigHandler.getInstance().updateVersionsAndGenerateXml(new ArrayList(collectionIds));
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception in updateCollectionVersion ", e);
            return new InternalSettingsResponse("Failed", "Collection Version Not Updated ");
        }
        return new InternalSettingsResponse("success", "Collection Version Updated");
    }
    
    /**
     * Handles three params, each with its own storage: CNSupportServer, RHSatelliteSubscription
     * and DisableRHUIDirectDownload. Any other param name falls through to the success response
     * without a change. The log map starts as a copy of dataMap, so a null map throws before the
     * try block and is not caught.
     */
    public InternalSettingsResponse enableRedhatSettings(Map<String, String> dataMap) {
        HashMap<String, String> logData = new HashMap<>(dataMap);
        try {
            long customerId = CustomerInfoUtil.getInstance().getCustomerId();
            String handleKey = dataMap.get("param");
            String handleValue = dataMap.get("option");
            actionLogger.log(Level.INFO, "RedhatSettings: param = " + handleKey + ", option = " + handleValue);
            // Only the case where both values are null is stopped here. A null param with a
            // non-null option throws at the equals calls below and becomes the failure response.
            if(handleKey==null && handleValue==null) {
                actionLogger.log(Level.INFO, "addMetaParams No Param Value available");
                logData.put("remarks","addMetaParams No Param Value available");
                return new InternalSettingsResponse("failure","dc.patch.internal.patch_add_meta_params_failed");
            }
            if(handleKey.equals("CNSupportServer")){
                DownloadManager.getInstance();
                // CNSupportServer is refused for proxy type 3, then on summary servers, then on
                // probe servers, then when DS direct download is on. Each refusal throws into the
                // catch, which returns the failure key.
                if (DownloadManager.proxyType == 3) {
                    throw new Exception("CNSupportServer param not supported for proxy type no connection to internet");
                }
                if (SyMUtil.isSummaryServer()) {
                    throw new Exception("CNSupportServer param not supported for summary server");
                }
                else if (SyMUtil.isProbeServer()) {
                    throw new Exception("CNSupportServer param not supported for probe server");
                }
                else if (PatchUtil.getInstance().isDSDirectDownloadEnabled()) {
                    throw new Exception("CNSupportServer param not supported for cloud server");
                }
                PatchUtil.getInstance().setPatchDBParam("CNSupportServer",handleValue);
                // The cached boolean is true only when the option is exactly "true"; "TRUE" or
                // "yes" store false in the cache while the raw string goes to the patch DB param.
                CacheAccess.getBooleanImpl().OrgCache.key("CNSupportServer").set(handleValue.equals("true"));
            } else if(handleKey.equals("RHSatelliteSubscription")) {
                // The Redhat keys are per customer. For example, customer 7 stores
                // "RHSatelliteSubscription_7" in the patch DB params and in the org cache with the
                // 86400 expiry argument.
                String key = "RHSatelliteSubscription" + "_" + customerId;
                PatchUtil.getInstance().setPatchDBParam(key, handleValue);
                CacheAccess.getStringImpl().OrgCache.key(key).set(handleValue, 86400);
                // The Redhat certificate details JSON is regenerated after the param and cache
                // change, so it reflects the new value.
                new RedhatPatchService(customerId).generateRedhatCertDetailsJson(null);
            } else if(handleKey.equals("DisableRHUIDirectDownload")) {
                String key = "DisableRHUIDirectDownload_" + customerId;
                PatchUtil.getInstance().setPatchDBParam(key, handleValue);
                CacheAccess.getStringImpl().OrgCache.key(key).set(handleValue, 86400);
                new RedhatPatchService(customerId).generateRedhatCertDetailsJson(null);
            }
            actionLogger.log(Level.INFO, "addMetaParams finished");
            logData.put("remarks","Redhat settings params updated successfully");
            return new InternalSettingsResponse("success","dc.patch.internal.patch_add_meta_params");
        }catch (Exception e) {
            logData.put("remarks","An internal error occurred");
            actionLogger.log(Level.SEVERE, "Exception while adding meta data params ",e);
            return new InternalSettingsResponse("failure","dc.patch.internal.patch_add_meta_params_failed");
        } finally {
            SecurityOneLineLogger.log("Patch Management", "Internal Settings", logData.toString(), Level.INFO);
        }
    }

    /**
     * The value is trimmed and lowercased, and anything other than "true" or "false" becomes
     * "false". For example, " TRUE " is saved as "true" and "yes" as "false". A missing key saves
     * nothing but still returns success, and a null map throws before the try block.
     */
    public InternalSettingsResponse scopeBasedApproval(Map<String, String> map) {
        String str = map.get("isScopeBasedApprovalEnabled");
        try {
            if ((str != null)) {
                str = str.trim().toLowerCase();
                str = ((!str.equals("true")) && (!str.equals("false")) ? "false" : str);

                // The normalised string is stored in the patch DB details first; the org cache
                // then gets the matching boolean.
                PatchSummaryUtil.addOrUpdatePatchDBDetails("isScopeBasedApprovalEnabled", str);
                CacheAccess.getBooleanImpl().OrgCache.key("isScopeBasedApprovalEnabled").set(Boolean.parseBoolean(str));
            }
        } catch (Exception e) {
            actionLogger.log(Level.SEVERE, "Exception while adding scopeBasedApproval  ", e);
            return new InternalSettingsResponse("failure", "dc.patch.internal.scope_based_approval_failed");
        }
        actionLogger.log(Level.INFO, "scopeBasedApproval finished");
        return new InternalSettingsResponse("success", "dc.patch.internal.scope_based_approval");

    }

    /**
     * Creates the hourly UpdateDBTask schedule if it does not exist. Otherwise it re-enables a
     * disabled schedule and resets its period to duration hours, starting now. The duration string
     * is then saved as the patch DB sync interval; it is not checked and is passed to the
     * scheduler as given.
     */
    public InternalSettingsResponse enableDBSyncTimeInterval(Map<String, String> dataMap)
    {
        String duration = dataMap.get("duration");
        String schedulerName = "UpdateDBTask";
        String className = "com.adventnet.sym.server.patch.task.UpdateDBTask";
        try {
            // A null result would fail when unboxed for the test below; that exception is caught
            // and gives the failure response.
            Boolean isSchCreated = ApiFactoryProvider.getSchedulerAPI().isScheduleCreated(schedulerName);
            if(!isSchCreated)
            {
                // The new schedule uses an hourly type whose period is the requested duration in
                // hours. For example, "6" asks for a run every six hours.
                HashMap schedulerProps = new HashMap();
                schedulerProps.put("workEngineId", "PatchManagement");
                schedulerProps.put("operationType", String.valueOf(5));
                schedulerProps.put("workflowName", "PatchDBSyncTask");
                schedulerProps.put("schedulerName", schedulerName);
                schedulerProps.put("taskName", "UpdateDB");
                schedulerProps.put("className", className);
                schedulerProps.put("description", "scheduled to execute specified time interval");
                schedulerProps.put("schType", "Hourly");
                schedulerProps.put("timePeriod", duration);
                schedulerProps.put("unitOfTime", "hours");
                ApiFactoryProvider.getSchedulerAPI().createScheduler(schedulerProps);
            } else {

                boolean isDisabled = ApiFactoryProvider.getSchedulerAPI().isSchedulerDisabled(schedulerName);
                if(isDisabled) {
                    // A disabled schedule is switched back on before its period is changed, so an
                    // existing schedule always ends up active.
                    ApiFactoryProvider.getSchedulerAPI().setSchedulerState(true, schedulerName);
                }

                HashMap schedulerProps = new HashMap();
                schedulerProps.put("SCHEDULE_NAME", schedulerName);
                schedulerProps.put("TIME_PERIOD", duration);
                schedulerProps.put("UNIT_OF_TIME", "hours");
                // The start date is reset to the current time, so the updated period counts from
                // this request.
                schedulerProps.put("START_DATE", new Timestamp(System.currentTimeMillis()));
                ApiFactoryProvider.getSchedulerAPI().updatePeriodicSchedule(schedulerProps);
            }
            // The interval is saved only after the scheduler create or update succeeded. A
            // scheduler failure leaves the stored interval unchanged.
            PatchUtil.getInstance().setPatchDBParam("PatchDBSync_Time_Interval",duration);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error while creating scheduler with dbsync time interval", e);
            return new InternalSettingsResponse("failure","Failed to update DBSync time interval");
        }
        return new InternalSettingsResponse("success","DBSync time interval has been successfully updated to every " + duration + "hours");
    }
}
