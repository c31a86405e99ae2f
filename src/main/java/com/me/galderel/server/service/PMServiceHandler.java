/*
 * Runs the patch-management service's startup and shutdown work inside the server's service
 * lifecycle. synchronousInitiate calls handleSystem and then handleOrg, but only when the desktop
 * module is on. handleOrg registers the REST controllers and then hands a long, fixed sequence of
 * recovery and regeneration steps to one background thread, so server start does not wait for
 * them. Many of those steps are one-shot jobs: each reads a flag from the patch DB details, does
 * its work when the flag reads true, and deletes the flag so the next start skips it.
 * asynchronousInitiate runs the package cleanup and two migrations the same way, and destroy
 * passes false to the external DLL helper's process check. The only mutable instance state is
 * regenerateXML, which the in-progress download recovery sets.
 */
package com.me.galderel.server.service;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.RowIterator;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.config.ConfigHandler;
import com.adventnet.sym.server.crawler.DBCrawlerSyncUtil;
import com.adventnet.sym.server.crawler.DBSyncHandler;
import com.adventnet.sym.server.crawler.SchemaDiffSyncHandler;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.adventnet.sym.server.fileaccess.ApiFactory;
import com.adventnet.sym.server.mesolutions.util.SolutionUtil;
import com.adventnet.sym.server.patch.epm.EPMPatchUtil;
import com.adventnet.sym.server.patch.epm.ScanXmlGenerator;
import com.adventnet.sym.server.patch.util.DownloadUtil;
import com.adventnet.sym.server.patch.util.ExternalDLLUtil;
import com.adventnet.sym.server.patch.util.PMServiceHandlerUtil;
import com.adventnet.sym.server.patch.util.PatchDBUtil;
import com.adventnet.sym.server.patch.util.PatchDownloadHelper;
import com.adventnet.sym.server.patch.util.PatchDownloadRequestHandlerUtil;
import com.adventnet.sym.server.patch.util.PatchHandler;
import com.adventnet.sym.server.patch.util.PatchPPMHandler;
import com.adventnet.sym.server.patch.util.PatchSummaryUtil;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.adventnet.sym.server.service.PMService;
import com.adventnet.sym.server.swpackage.SWPackageHandler;
import com.adventnet.sym.server.swpackage.util.SWPackageUtil;
import com.adventnet.sym.server.util.AgentSettingsUtil;
import com.adventnet.sym.server.util.DBUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.adventnet.sym.server.util.TaskUtil;
import com.adventnet.sym.webclient.message.MessageProvider;
import com.me.dc.common.core.DCProvider;
import com.me.dc.patch.util.PatchUtils;
import com.me.dc.vulnerability.core.NetworkDevicesUtil;
import com.me.dc.vulnerability.core.summary.MCSummaryHandler;
import com.me.dc.vulnerability.core.utils.VulUtil;
import com.me.galderel.start.util.DCWebServerUtil;
import com.me.dcop.patch.api.jersey.PatchOPJerseyControllers;
import com.me.devicemanagement.framework.server.cache.CacheAccess;
import com.me.devicemanagement.framework.server.common.DMApplicationHandler;
import com.me.devicemanagement.framework.server.dms.DMSDownloadUtil;
import com.me.devicemanagement.framework.server.downloadmgr.DownloadManager;
import com.me.devicemanagement.framework.server.downloadmgr.DownloadStatus;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.fileaccess.FileAccessUtil;
import com.me.devicemanagement.framework.server.service.ServiceHandlerAPI;
import com.me.devicemanagement.framework.server.util.ChecksumProvider;
import com.me.ecp.deployment_policy.util.DeploymentTemplateHandler;
import com.me.ems.framework.common.core.JerseyControllerLoader;
import com.me.uems.patch_mgmt.cleanup_settings.onpremise.cleanup.CleanupUtil;
import com.me.uems.patch_mgmt.common.factory.PatchAPIFactoryProvider;
import com.me.uems.patch_mgmt.decline_patch.core.PatchDeclineHandler;
import com.me.uems.patch_mgmt.deployment.troubleshooting.util.DeploymentTroubleshootingUtil;
import com.me.uems.patch_mgmt.downloads.onpremise.offlinemeta.utils.LinuxOfflineMetaUtil;
import com.me.uems.patch_mgmt.office_ctr_settings.util.OfficeCTRUtil;
import com.me.uems.patch_mgmt.patch_database_settings.util.PatchDBHandler;
import com.me.uems.patch_mgmt.system_health_policy.util.SystemHealthPolicyUtil;
import com.me.uems.patch_mgmt.task.CustomerDBSyncTask;
import com.me.uems.patch_mgmt.task.PatchGeneralTaskExecutor;
import com.me.uems.patch_mgmt.upload.util.PatchUploadUtil;

import java.io.File;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.WildcardFilter;

/**
 * Extends PMService for the base handleSystem and handleOrg work and implements ServiceHandlerAPI
 * through the overridden initialize, synchronousInitiate, asynchronousInitiate and destroy
 * methods.
 */
public class PMServiceHandler extends PMService implements ServiceHandlerAPI 
{
    private Logger logger = Logger.getLogger(PMServiceHandler.class.getName());
    /**
     * General patch work logs to the shared PatchManagementLogger and schema diff sync work logs
     * to CRSLogger, while many catch blocks use the class logger, so one startup run spreads its
     * messages over three logs.
     */
    Logger pmLogger = Logger.getLogger("PatchManagementLogger");
    Logger crslogger = Logger.getLogger("CRSLogger");
    /**
     * Names of one-shot flags read through PatchUtil.getPatchDBParameter; each step that reads one
     * deletes it through deletePatchDBDetailsParam once its job is done.
     */
    public static final String GENERATE_GLOBAL_META_XML = "GENERATE_GLOBAL_META_XML";
    /**
     * Starts false on each new instance and is set to true by handleInprogressDownloadStatus as
     * soon as any in-progress download row is found; that method then reads it to decide whether
     * to regenerate product XML and meta data.
     */
    private boolean regenerateXML=false; 
    public static final String GENERATE_DELETED_PATCHES_XML="GENERATE_DELETED_PATCHES_XML";
    public static final String GENERATE_DOMAIN_META_FOR_MSP_PATCH_DB = "GENERATE_DOMAIN_META_FOR_MSP_PATCH_DB";
    public static final String SUPERSEDED_MONTHS_UPDATE = "SUPERSEDED_MONTHS_UPDATE";
    public static final String GLOBAL_META_DATA_CLEANUP = "GLOBAL_META_DATA_CLEANUP";
    public static final String GENERATE_UPLOAD_PATCH_JSON = "GENERATE_UPLOAD_PATCH_JSON";
    public static final String GENERATE_OFFICE_CTR_SETTINGS_XML = "GENERATE_OFFICE_CTR_SETTINGS_XML";
    public static final String TENABLE_CRED_MIGRATION = "TENABLE_CRED_MIGRATION";
    /* Instance of DBSyncHandler class. */
    private final DBSyncHandler dbSyncHandler = DBSyncHandler.getInstance();

    /**
     * Nothing is prepared here; all startup work lives in synchronousInitiate, handleOrg's
     * background thread and asynchronousInitiate.
     */
    @Override
    public void initialize() 
    {
    }
    
    @Override
    public void synchronousInitiate() 
    {
        // The patch work only applies when the desktop module is on; otherwise both handlers are
        // skipped and only a bypass message is logged.
        if (DMApplicationHandler.getInstance().getDesktopModuleState()){
            try {
                pmLogger.log(Level.SEVERE,"Starting the PMService");
                // handleSystem runs before handleOrg inside one try, so if handleSystem throws,
                // handleOrg never runs and the background startup thread is never started.
                this.handleSystem();
                this.handleOrg();
            }
            catch (final Exception e) {
                pmLogger.log(Level.SEVERE,"Exception occured while starting the service PMService",e);
            }
        }
        else{
            pmLogger.log(Level.INFO, "Not needed for mdm_product hence, bypassed");
        }
    }

    @Override
    public void asynchronousInitiate() {
        // One handler instance serves both migrations below.
        PatchPPMHandler patchPPMHandler = new PatchPPMHandler();
        logger.log(Level.INFO,"Inside PMServiceHandler  asynchronousInitiate() ");
        // Each of the three steps has its own try block, so a failure in the package cleanup or in
        // the first migration does not stop the later ones.
        try {
            cleanupChromePackage();
        } catch (Exception e) {
            pmLogger.log(Level.WARNING,"Exception in Chrome package Cleanup",e);
        }
        try {
            String isDomainToCustomerData = PatchUtil.getInstance().getPatchDBParameter("isDomainMetaToCustomerMeta");
            // Boolean.parseBoolean gives false for null and for any text other than true in any
            // case, so a missing flag skips the migration. The flag is deleted only after the
            // migration returns normally; on an exception it stays set and the migration runs
            // again at the next start.
            if(Boolean.parseBoolean(isDomainToCustomerData)){
                patchPPMHandler.domainMetaToCustomerMetaMigration();
                PatchUtil.getInstance().deletePatchDBDetailsParam("isDomainMetaToCustomerMeta");
            }
        } catch (Exception e) {
            logger.log(Level.WARNING,"Exception While Migrating Domain Meta to CustomerMeta : ",e);
        }
        try {
            String isDomainToCustomerData = PatchUtil.getInstance().getPatchDBParameter("isMacCollnVerAndMetaParamsRegenerate");
            // Same one-shot pattern as the migration above, for the collection version and meta
            // parameter regeneration; only the local variable name is shared, the flag name
            // differs.
            if(Boolean.parseBoolean(isDomainToCustomerData)){
                patchPPMHandler.isMacCollnVerAndAndMetaParamsRegen();
                PatchUtil.getInstance().deletePatchDBDetailsParam("isMacCollnVerAndMetaParamsRegenerate");
            }
        } catch (Exception e) {
            logger.log(Level.WARNING,"Exception in MacApdTGRegenerate ",e);
        }
    }

    @Override
    public void destroy() {
        // Passes false to the same process check that guards the package cleanup in
        // cleanupChromePackage.
        ExternalDLLUtil.isChromiumProcessKilled(Boolean.FALSE);
    }

 
    @Override
    public void handleSystem(){
        super.handleSystem();
    }    

    @Override
    public void handleOrg() {
        // The base class work runs first and in the caller's thread, before the controllers are
        // registered and before the background thread starts.
        super.handleOrg();
        // Registers the patch REST controller classes with the loader under DCProvider.DCAPI,
        // passing the controller list as a method reference.
        JerseyControllerLoader.getInstance().addControllerClasses(DCProvider.DCAPI, PatchOPJerseyControllers::patchJerseyControllers);
        // All remaining startup work runs on this single thread, so it overlaps normal server
        // start while its own steps run strictly in the order written.
        Thread taskExecThread = new Thread(new Runnable(){
            public void run(){
                // The steps in this first block share one try, so an exception escaping any of
                // them skips every later step of the block; most of them catch their own errors,
                // which keeps the chain going.
                try
                {
                    addIfAdditionalSSLDomainsAvailable();
                    checkAndCreateDBSyncScheduler();
                    hideMessages();
                    initialSetup();
                    handleCollectionStatus();
                    handlePatchStoreChanges();
                    handleSWStoreChanges();
                    handleSWStoreChanges();
                    // Not wrapped by its own catch, so an exception here skips every later step of
                    // this first block.
                    CleanupUtil.getInstance().updatePatchStoreDirSize();
                    generateVulScanData();
                    generatePatchScanZip();
                    // Scans interrupted by the restart are marked failed before the download
                    // recovery runs.
                    handlePatchScanStatus();
                    // Marks downloads left in progress as failed and may regenerate product XML
                    // and global meta; this is the step that sets regenerateXML.
                    handleInprogressDownloadStatus();
                    checkAndCreateProductXMLScheduler();
                    new DownloadUtil().createPatchDownloadTaskBasedOnWindow(true);
                    // Domain validations interrupted by the restart are moved from in_progress to
                    // failed here.
                    clearDomainValidationStatus();
                    downloadRequestedPatch();
                    removeTempDownloadFiles();
                    generateVMWareDetailsFile();
                    createROSummaryAndXml();
                    // createROSummaryAndXml already calls createDeclinepatchesXML after a
                    // successful run, and both read EnableOneTimeROSummary. The first deletes the
                    // flag on success, so this second call only generates the decline XMLs when
                    // that run did not finish.
                    createDeclinepatchesXML();
                    generateAgentProdutModuleJSON();
                    //APD Task Regeneration
                    regenerateAPDTaskForPreviewRollUps();
                    //Delete office deployment log dir
                    deleteOffDepLogDir();
                    // Cleans duplicate daily and failure alert schedulers when
                    // APD_SCHEDULERS_CLEANUP is set; its flag read is outside any catch, so an
                    // exception from that read ends this block.
                    cleanAndUpdateDailyAPDSchedulers();
                    
                    // once everything is completed, regenerate the domain meta
                    regenDomainMeta();
                    
                    
                }
                catch (final Exception e) {
                    pmLogger.log(Level.SEVERE,"Exception occured while starting the service PMService",e);
                }finally {
                    // The finally block runs even when a step above threw, so the full summary
                    // check still happens on every start.
                    try{
                        PatchSummaryUtil.getInstance().updateFullSummaryIfRequired();
                    } catch(Exception e) {
                        logger.log(Level.WARNING, "Error Occurred: ", e);
                    }
                }
        	
               try
               {
                   // Creates the two folders under server_process in server.home when missing;
                   // mkdirs also builds any missing parents, and a false result is not logged.
                   String server_processDir = System.getProperty("server.home")+File.separator+"server_process"+File.separator;
                   ArrayList<String> folder_paths = new ArrayList<>();
                   folder_paths.add(server_processDir+"vmdr"+File.separator+"files");
                   folder_paths.add(server_processDir+"common_files"+File.separator+"files");
                   for(String folder_path : folder_paths) {
                       File file = new File(folder_path);
                       if(!file.exists() && file.mkdirs()) {
                           logger.log(Level.INFO,"Folder Path Created Successfully for Path: "+folder_path);
                       }
                   }
               } catch (Exception e) {
            	   logger.log(Level.WARNING, "Exception occurred while creating the server_process folder", e);
               }
               
               try {
                   // When PATCH_DATA_FOLDER_CHECK is true and the patch-data folder exists under
                   // the client data parent, it records IS_PATCH_DATA_FOLDER_PRESENT, deletes the
                   // folder and clears the flag. If the folder is already gone the flag stays, so
                   // the check repeats at each start.
                   String patchDBParameter = PatchUtil.getInstance().getPatchDBParameter("PATCH_DATA_FOLDER_CHECK");
                   if (patchDBParameter != null && patchDBParameter.equalsIgnoreCase("true")) {
                       String patchDataPath = DCMetaDataUtil.getInstance().getClientDataParentDir().concat(File.separator).concat("patch-data");
                       File patchDataFolder = new File(patchDataPath);
                       if(patchDataFolder.exists()) {
                           logger.info("\"Deleting the patch-data folder, which presents inside the webapps\\\\DesktopCentral.\"");
                           // The presence marker is written before the delete, so it stays set
                           // even if deleteDirectory then fails.
                           PatchUtil.getInstance().setPatchDBParam("IS_PATCH_DATA_FOLDER_PRESENT", "true");
                           ApiFactory.getFileAccessAPI().deleteDirectory(patchDataPath);
                           PatchUtil.getInstance().deletePatchDBDetailsParam("PATCH_DATA_FOLDER_CHECK");
                       }
                   }
               } catch (Exception e) {
            	   logger.info("Exception occurred while deleting 'patch-data' folder.");
               }
               
               try {
                   // The duplicate scheduler cleanup of WOL and alert task details runs only when
                   // CleanUpAPDSchedulersRequired is exactly true and SyMUtil.isSummaryServerOP is
                   // false; on a summary server the flag is left in place.
                   String isCleanUpAPDSchedulersRequired = PatchUtil.getInstance().getPatchDBParameter("CleanUpAPDSchedulersRequired");
                   pmLogger.log(Level.INFO, "iscleanuprequired" + isCleanUpAPDSchedulersRequired);
                   if (isCleanUpAPDSchedulersRequired != null  && isCleanUpAPDSchedulersRequired.equals("true") && !SyMUtil.isSummaryServerOP()) {
                       pmLogger.log(Level.INFO, "starting duplicate APD schedulers cleanup");
                       PatchPPMHandler ppmHandlerObject = new PatchPPMHandler();
                       ppmHandlerObject.deleteWOLTaskDetails();
                       ppmHandlerObject.deleteAlertTaskDetails();
                       PatchUtil.getInstance().deletePatchDBDetailsParam("CleanUpAPDSchedulersRequired");
                       pmLogger.log(Level.INFO, "duplicate APD schedulers cleanup completed");
                   } else {
                       pmLogger.log(Level.INFO, "iscleanuprequired is empty");
                   }
               } catch(Exception e) {
                   pmLogger.log(Level.SEVERE, "Exception occured during duplicate apd schedulers clean up");
               }
               try{
            	   // Applies the superseded-months change and the domain meta regeneration; see
            	   // that method for the two flags it reads and always clears.
            	   regenerateDomainMetaDataForMSPPatchDB();
               } catch(Exception e) {
                   logger.log(Level.WARNING, "Error Occurred: ", e);
               }

		try {
			// Boolean.valueOf returns a non-null Boolean, false for a missing flag, so the
			// unboxing in the if is never on null. The credential migration to SHA-256 runs once
			// and the flag is deleted only after it returns.
			Boolean isTenableCredMigrationRequired = Boolean
					.valueOf(PatchUtil.getInstance().getPatchDBParameter(TENABLE_CRED_MIGRATION));
			if (isTenableCredMigrationRequired) {
				PatchPPMHandler patchPPMHandler = new PatchPPMHandler();
				patchPPMHandler.migrateTenableCrediationsToSHA256();
				PatchUtil.getInstance().deletePatchDBDetailsParam(TENABLE_CRED_MIGRATION);
			} else {
				pmLogger.log(Level.INFO, TENABLE_CRED_MIGRATION + " key not set");
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "Error Occurred: ", e);
		}
               
               try {
            	   pmLogger.log(Level.INFO, "Going to cleanUp Duplicate Entries of global meta data");
            	   // When both GLOBAL_META_DATA_CLEANUP and GENERATE_GLOBAL_META_XML are set, the
            	   // table cleanup and full sync here happen before generateMetaData rebuilds the
            	   // global meta.
            	   globalMetaDataCleanUpAndDBSync();
               }catch(Exception ex) {
            	   logger.log(Level.WARNING, "Error Occurred: ", ex);
               }
               
               try {
            	   pmLogger.log(Level.INFO, "Going to generate global meta data");
            	   generateMetaData();
               }catch(Exception ex) {
                   logger.log(Level.WARNING, "Error Occurred: ", ex);
               }
               
               try {
            	   pmLogger.log(Level.INFO, "Going to generate XML regarding Prepost");
            	   generatePrePostDeploymentPolicyXMLs();
               }catch(Exception ex) {
            	   logger.log(Level.WARNING, "Error Occurred: ", ex);
               }
               
               try{
            	   generateDeletedPatchesXML();
               } catch(Exception e) {
                   logger.log(Level.WARNING, "Error Occurred: ", e);
               }

               try {
                   generateUploadPatchJSON();
               } catch(Exception e) {
                   logger.log(Level.WARNING, "Error Occurred: ", e);
               }

               try{
                   generateOfficeCTRSettingsXML();
               } catch(Exception e){
                   logger.log(Level.WARNING, "Error Occurred: ", e);
               }
               try{
                   // Called here once on its own, and called again inside the schema diff sync
                   // block below, where its return value decides between diff sync and full sync.
                   updateDBVersionForFullSync();
               } catch(Exception e){
                   logger.log(Level.WARNING, "Error Occurred: ", e);
               }

               try {
                   resetSystemUserProxy();
               } catch (Exception e) {
                   logger.log(Level.WARNING, "Error occured while resetting system user proxy", e);
               }
               try {
                   // The returned instance is discarded; only the static crawler param helpers are
                   // used after it.
                   DBCrawlerSyncUtil.getInstance();
                   String isSchemaDiffSyncRequired = DBCrawlerSyncUtil.getStaticCrawlerParam("schema_diffsync_inprogress");
                   // Schema diff sync runs only when the schema_diffsync_inprogress crawler param
                   // reads true in any case and DownloadManager.proxyType is not 3; in every other
                   // case this block does nothing and leaves the param as it is.
                   if (isSchemaDiffSyncRequired != null && isSchemaDiffSyncRequired.equalsIgnoreCase("true") && DownloadManager.proxyType != 3) {
                	   // The patch sync-running flag guards the diff sync: it is set before the
                	   // sync and cleared after, and when another patch sync already holds it this
                	   // path falls back to forcing a full sync.
                	   if(!PatchAPIFactoryProvider.getPatchDBSyncApi().isSyncRunning("patch")){
						PatchAPIFactoryProvider.getPatchDBSyncApi().setSyncRunning("patch", true);
                		   crslogger.log(Level.INFO, "Going to initiate Schema diff sync.. ");
                		   // The windows, linux and mac detail modules are always listed; the ncm
                		   // module is added only when network devices are enabled.
                		   String[] moduleNames = new String[]{"windows-details","linux-details","mac-details"};   
                		   final ArrayList<String> moduleList = new ArrayList<String>(Arrays.asList(moduleNames));
                		   boolean isNetworkDeviceEnabled = NetworkDevicesUtil.getInstance().isNetworkDevicesEnabled();
                		   if (isNetworkDeviceEnabled) {
                			   moduleList.add("ncm-details");
                		   }
                		   // A true result means updateDBVersionForFullSync has already forced a
                		   // full sync, so the diff sync is skipped and the module versions are
                		   // updated again.
                		   boolean isFullSyncRequired = updateDBVersionForFullSync();
                		   if(!isFullSyncRequired)
                		   {
                			   try {
                				   // Arrays.copyOf with String[].class turns the Object[] from
                				   // toArray into the String[] the handler takes; schema-temp is
                				   // passed as the second argument unchanged.
                				   SchemaDiffSyncHandler.getInstance().performSchemaDiffSync(Arrays.copyOf(moduleList.toArray(), moduleList.toArray().length, String[].class), "schema-temp");
                			   } catch (Exception e) {  //if diff sync failed, then update the module version so that full sync will be initiated automatically
                				   crslogger.log(Level.INFO, "Schema Diff sync failed , Going to initiate full sync");
                				   dbSyncHandler.updateDBVersionForModules(); 
                			   }                		   
                		   }
                		   else {
                			   crslogger.log(Level.SEVERE, "last sync was not success for the module, Going to initiate full sync");
                			   dbSyncHandler.updateDBVersionForModules();
                		   }
						// Cleared only on this normal path; if anything above throws, the outer
						// catch clears the running flag and the diff sync marker and forces a full
						// sync instead.
						PatchAPIFactoryProvider.getPatchDBSyncApi().setSyncRunning("patch", false);
                           DBCrawlerSyncUtil.getInstance();
                           DBCrawlerSyncUtil.deleteStaticCrawlerParam("schema_diffsync_inprogress");
                   	}else{
                   		// Another patch sync holds the running flag, so the diff sync marker is
                   		// dropped and a full sync is requested through the module versions,
                   		// without touching that flag.
                   		crslogger.log(Level.INFO, "Sync is Already running, Going to Update Module version and Initiate full sync");
                   		DBCrawlerSyncUtil.getInstance();
                        DBCrawlerSyncUtil.deleteStaticCrawlerParam("schema_diffsync_inprogress");
                   		dbSyncHandler.updateDBVersionForModules();
                   	}
                   }
               }
               catch (Exception e) {
			   // Any failure in the block ends in the same state as the busy path: running flag
			   // false, diff sync marker removed and module versions updated for a full sync.
			   PatchAPIFactoryProvider.getPatchDBSyncApi().setSyncRunning("patch",false);
                   DBCrawlerSyncUtil.getInstance(); 
                   DBCrawlerSyncUtil.deleteStaticCrawlerParam("schema_diffsync_inprogress");
                   dbSyncHandler.updateDBVersionForModules();
                   crslogger.log(Level.SEVERE, "Error While Executing Schema Diff Sync",e);
               }
               try{
            	   pmLogger.log(Level.INFO, "Going to initiate DB sync");
            	   // Clears the in-progress markers an interrupted run left behind and restarts
            	   // the DB update task when dbupdate_inprogress is true; this runs after the
            	   // block above, where updateDBVersionForFullSync may have just set that marker.
            	   resetInProgressParameters();
               } catch(Exception e) {
                   logger.log(Level.WARNING, "Error Occurred: ", e);
               }
               
               try {
            	   cleanupOldEDToolDLLs();
               }catch(Exception e) {
                   logger.log(Level.WARNING, "Error Occurred: ", e);
               }
               try {
            	   // The flag is deleted only when the script argument update returns true; on
            	   // false it stays and the update runs again at the next start.
            	   String patchDBParameter = PatchUtil.getInstance().getPatchDBParameter("SCRIPT_ARG_ENCRYPTION_SHA256");
            	   if(patchDBParameter != null && patchDBParameter.equals("true")) {
            		   Boolean isUpdated = PatchUtils.getInstance().updateScriptActionArgsForSHA256();
            		   if(isUpdated) {
            		      PatchUtil.getInstance().deletePatchDBDetailsParam("SCRIPT_ARG_ENCRYPTION_SHA256");
            		   }
            	   }
               }catch(Exception e) {
                   logger.log(Level.WARNING, "Error Occurred: ", e);
               }
               try{
               	pmLogger.log(Level.INFO, "Going to generate MC Scope Summary");
               	generateMCScopeSummary();
               }catch(Exception ex) {
               	logger.log(Level.WARNING, "Error Occurred: ", ex);
               }
               try{
                   updateAgent_SettingsForSSP();
               }catch(Exception e) {
            	   logger.log(Level.WARNING, "Error Occurred: ", e);
               }
               try{
                   handleTPThreatScannerInprogressSyncStatus();
               }catch(Exception e) {
            	   pmLogger.log(Level.SEVERE,"Exception occured in handleTPThreatScannerInprogressSyncStatus",e);
               }
               try{
    			   // One-shot GenerateResourceForCG flag: updates the targets of CG through
    			   // PatchPPMHandler and clears the flag only when that returns normally.
    			   String isRegenerateCGResources = PatchUtil.getInstance().getPatchDBParameter("GenerateResourceForCG");
    			   if(isRegenerateCGResources != null && isRegenerateCGResources.equals("true")){
    				   PatchPPMHandler patchPPMHandler = new PatchPPMHandler();
    				   patchPPMHandler.updateTargetsOfCG();
    				   PatchUtil.getInstance().deletePatchDBDetailsParam("GenerateResourceForCG");
    			   }
				}catch(Exception e) {
            	   logger.log(Level.WARNING, "Error Occurred: ", e);
            	}
               try{
            	   // Runs only when UPDATE_UPLOAD_PATCH_CHECKSUM exists; exceptions escaping it
            	   // are logged twice, once as text and once with the stack trace.
            	   updateChecksumForUploadPatch();
               } catch(Exception e) {
            	   pmLogger.log(Level.INFO,"Exception in updateChecksumForUploadPatch "+e);
            	   logger.log(Level.WARNING, "Error Occurred: ", e);
               }
               
               try{
            	   resumeOfflineMetaDownload();
               } catch(Exception e) {
            	   pmLogger.log(Level.INFO,"Exception in resumeOfflineMetaDownload",e);
            	   e.printStackTrace();
               }
               try{
            	   // When IS_HEALTHTOSEVERITYCOUNT_EMPTY is exactly true, an MSP server inserts
            	   // health-to-severity counts for every customer id in the DB and the flag is
            	   // cleared. A non-MSP server inserts for its single customer on every start,
            	   // whether or not the flag is set.
            	   String isHealthToSevCountEmpty = PatchUtil.getInstance().getPatchDBParameter("IS_HEALTHTOSEVERITYCOUNT_EMPTY");
                   if(isHealthToSevCountEmpty != null && isHealthToSevCountEmpty.equals("true")){
                	   if(CustomerInfoUtil.getInstance().isMSP()){
                		   for(Long customerId : CustomerInfoUtil.getInstance().getCustomerIdsFromDB()){
                			   PatchUtil.getInstance().insertToHealthToSevCount(customerId);
                		   }
                	   }
                	   PatchUtil.getInstance().deletePatchDBDetailsParam("IS_HEALTHTOSEVERITYCOUNT_EMPTY");
                   }
                   
                   if(!CustomerInfoUtil.getInstance().isMSP()){
                       PatchUtil.getInstance().insertToHealthToSevCount(CustomerInfoUtil.getInstance().getCustomerId());
            	   }
               } catch(Exception e){
            	   pmLogger.log(Level.INFO,"Exception in insertToHealthToSevCount due to "+e.getMessage(), e);
               }
               try{
                   deploymentTroubleShootLicensehandling();
               } catch(Exception e){
            	   pmLogger.log(Level.INFO,"Exception in updateChecksumForUploadPatch : ",e);	
               }
               try{
                PMServiceHandlerUtil PMServiceHandlerUtil = new PMServiceHandlerUtil();
                // Cleans up Linux dependency data through a fresh PMServiceHandlerUtil instance;
                // failures are logged at INFO and the next steps still run.
                PMServiceHandlerUtil.cleanUpImproperLinuxDependencies();
               }catch(Exception e){
            	   pmLogger.log(Level.INFO,"Exception in cleanUpImproperLinuxDependencies ",e);	
               }
               
               try{
            	   customerPatchStatusHandling();
               }catch(Exception e){
            	   pmLogger.log(Level.INFO,"Exception in customerPatchStatusHandling : ",e);
               }              
	       try {
	    	   
                // This flag lives in the patch report params, not in the patch DB details used by
                // the other flags. When true, the common updates file is downloaded to
                // conf/UpdatesCommon.json under the installation dir with the tracking props as
                // form data and no-cache headers, and the flag is cleared whatever status the
                // download reports.
                String param = PatchUtil.getInstance().getPatchReportParameter("DOWNLOAD_UPDATESCOMMON_JSON");
                if (param != null && param.equalsIgnoreCase("true")) {
                	pmLogger.log(Level.INFO, "Going to download the updatesCommon.json file");
					String outFileName = com.me.devicemanagement.onpremise.server.util.SyMUtil.getInstallationDir() + File.separator + "conf" + File.separator
							+ "UpdatesCommon.json";
					Properties formdata = com.me.devicemanagement.onpremise.server.util.SyMUtil.getTrackingProps();
					Properties headers = new Properties();
					headers.put("Pragma", "no-cache");
					headers.put("Cache-Control", "no-cache");
					DownloadStatus downloadStatus = DMSDownloadUtil.getInstance().downloadRequestedFileForComponent("Framework","commonUpdates", outFileName, formdata, headers).getDownloadStatus();
					logger.log(Level.INFO,"updatesCommon.json file download status:" +downloadStatus.getStatus());
	                PatchUtil.getInstance().deletePatchReportParam("DOWNLOAD_UPDATESCOMMON_JSON");
                }    
                
            } catch (Exception e) {
            	pmLogger.log(Level.WARNING, "Exception occured while downloading updatesCommon.json"+e);
                }
           
        	try {
				pmLogger.log(Level.INFO,"Going to delete CRColumns record from PatchReportDetails Table");
				// Reads the PatchReportDetails rows whose PARAM_NAME is matched with the
				// *CRCOLUMN_* pattern, deletes the same rows in the DataObject with the same
				// criteria, and writes that deletion with DataAccess.update; an empty result skips
				// the write.
				DataObject obj = DataAccess.get("PatchReportDetails",new Criteria(new Column("PatchReportDetails", "PARAM_NAME"), "*CRCOLUMN_*",2));
				if(!obj.isEmpty()) {				
					obj.deleteRows("PatchReportDetails",new Criteria(new Column("PatchReportDetails", "PARAM_NAME"), "*CRCOLUMN_*",2));
					DataAccess.update(obj);
				}
			} catch (Exception e) {
				pmLogger.log(Level.INFO,"Exception occured while deleting CRCOLUMNS_ID from PatchReportDetails: ",e);
			}

        	try {
				// Advanced system health settings are added on every start, but only on a non-MSP
				// server whose customer id is known.
				if(!CustomerInfoUtil.getInstance().isMSP()) {
					Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
					if(customerId!=null) {
						SystemHealthPolicyUtil.getInstance().addAdvSystemHealthSettingsToDB(customerId);
					}
				}
			} catch (Exception e) {
				pmLogger.log(Level.SEVERE, "Exception occured while adding advanced system health settings ",e);
			}
        	
        	try {
				// Last step of the thread; like the steps before it, a failure is logged and
				// nothing follows.
				osDetectionMovement();
			} catch (Exception e) {
				pmLogger.log(Level.SEVERE, "Exception occured during OSDetectionMovement ",e);
			}
            }

        });
        // start returns at once, so handleOrg and synchronousInitiate finish while these steps are
        // still running.
        taskExecThread.start();
        
       
    }

    /**
     * One-shot GENERATE_UPLOAD_PATCH_JSON flag: regenerates the uploaded patch JSON for every
     * platform that has uploaded patches and then clears the flag. There is no catch here, so an
     * exception reaches handleOrg's catch and leaves the flag for the next start.
     */
    private void generateUploadPatchJSON(){
        String isUploadPatchJSONGenerationReq = PatchUtil.getInstance().getPatchDBParameter(GENERATE_UPLOAD_PATCH_JSON);
        logger.log(Level.INFO, GENERATE_UPLOAD_PATCH_JSON + " value is " + (isUploadPatchJSONGenerationReq == null ? "null" : isUploadPatchJSONGenerationReq));
        if(isUploadPatchJSONGenerationReq != null && (isUploadPatchJSONGenerationReq.equalsIgnoreCase("true"))){
            Set<Integer> platformIdsForUploadPatch = PatchUploadUtil.getPlatformIdsForUploadedPatches();
            // The platform id set is copied into a list because the generator takes a list.
            PatchUploadUtil.generateUploadedPatchJSON(new ArrayList<Integer>(platformIdsForUploadPatch));
            logger.log(Level.INFO, "Generated Uploaded Patches JSON");
            PatchUtil.getInstance().deletePatchDBDetailsParam(GENERATE_UPLOAD_PATCH_JSON);
        }

    }

    /**
     * Same one-shot flag handling as the other generators: the CTR settings XML is written through
     * OfficeCTRUtil and GENERATE_OFFICE_CTR_SETTINGS_XML is deleted afterwards.
     */
    @Deprecated
    private void generateOfficeCTRSettingsXML(){
        String isOfficeCTRSettingsXMLGenerationReq = PatchUtil.getInstance().getPatchDBParameter(GENERATE_OFFICE_CTR_SETTINGS_XML);
        logger.log(Level.INFO, GENERATE_OFFICE_CTR_SETTINGS_XML + " value is " + (isOfficeCTRSettingsXMLGenerationReq == null ? "null" : isOfficeCTRSettingsXMLGenerationReq));
        if(isOfficeCTRSettingsXMLGenerationReq != null && (isOfficeCTRSettingsXMLGenerationReq.equalsIgnoreCase("true"))){
            OfficeCTRUtil.getInstance().generateOfficeCTRSettingsXML();
            PatchUtil.getInstance().deletePatchDBDetailsParam(GENERATE_OFFICE_CTR_SETTINGS_XML);
        }

    }

    /**
     * One-shot GENERATE_DELETED_PATCHES_XML flag: for windows and mac, and for each linux flavor,
     * it deletes the old deleted-patches.xml and deleted-dep-packages.xml and asks PatchUtil to
     * write fresh ones. The flag delete sits outside the if, so it runs whenever nothing throws,
     * including when the flag was missing or false.
     */
    private void generateDeletedPatchesXML() throws Exception {
        try {
            String isDeletedPatchXMLGenerationReq = PatchUtil.getInstance().getPatchDBParameter(GENERATE_DELETED_PATCHES_XML);
            logger.log(Level.INFO,GENERATE_DELETED_PATCHES_XML+" value is "+(isDeletedPatchXMLGenerationReq == null ? "null": isDeletedPatchXMLGenerationReq));
            if(isDeletedPatchXMLGenerationReq != null && (isDeletedPatchXMLGenerationReq.equalsIgnoreCase("true"))) {
                String clientDataDir = DCMetaDataUtil.getInstance().getClientDataDir();
                // The osNames index plus one is the platform id passed to the generator: windows
                // 1, mac 2, linux 3.
                String[] osNames = {"windows","mac","linux"};
                String[] flavorNames = {"ubuntu","centos","redhat","pardus", "oracle", "suse", "debian"};
                // flavorId runs parallel to flavorNames by index: ubuntu with 4, centos 16, redhat
                // 32, pardus 256, oracle 512, suse 128 and debian 8.
                int [] flavorId ={4,16,32,256,512,128,8};
                for(int osIterator = 0;osIterator<osNames.length;osIterator++) {
                    // Index 2 is linux, whose files sit one folder deeper under each flavor name;
                    // the other platforms pass 1 as the flavor value.
                    if(osIterator != 2) {
                        String filePath = clientDataDir+File.separator+"patch-resources"+File.separator+osNames[osIterator]+File.separator+"download"+File.separator+"deleted-patches.xml";
                        if(ApiFactory.getFileAccessAPI().isFileExists(filePath)) {
                            ApiFactory.getFileAccessAPI().deleteFile(filePath);
                        }
                        filePath = clientDataDir+File.separator+"patch-resources"+File.separator+osNames[osIterator]+File.separator+"download"+File.separator+"deleted-dep-packages.xml";
                        if(ApiFactory.getFileAccessAPI().isFileExists(filePath)){ ApiFactory.getFileAccessAPI().deleteFile(filePath);}
                        // Example: for mac this deletes
                        // patch-resources/mac/download/deleted-patches.xml and the dep packages
                        // file, then calls deletedPatchesXMLGenerator(2, 1).
                        PatchUtil.getInstance().deletedPatchesXMLGenerator(osIterator+1, 1);
                    } else {
                        for(int flavorIterator=0;flavorIterator<flavorNames.length;flavorIterator++) {
                            String filePath = clientDataDir+File.separator+"patch-resources"+File.separator+osNames[osIterator]+File.separator+flavorNames[flavorIterator]+File.separator+"download"+File.separator+"deleted-patches.xml";
                            if(ApiFactory.getFileAccessAPI().isFileExists(filePath)) {
                                ApiFactory.getFileAccessAPI().deleteFile(filePath);
                            }
                            filePath = clientDataDir+File.separator+"patch-resources"+File.separator+osNames[osIterator]+File.separator+flavorNames[flavorIterator]+File.separator+"download"+File.separator+"deleted-dep-packages.xml";
                            if(ApiFactory.getFileAccessAPI().isFileExists(filePath)) {
                                ApiFactory.getFileAccessAPI().deleteFile(filePath);
                            }
                            // Example: for debian, the last flavor, the files under
                            // patch-resources/linux/debian/download are deleted and
                            // deletedPatchesXMLGenerator(3, 8) is called.
                            PatchUtil.getInstance().deletedPatchesXMLGenerator(osIterator+1, flavorId[flavorIterator]);
                        }
                    }
                }
            }
            PatchUtil.getInstance().deletePatchDBDetailsParam(GENERATE_DELETED_PATCHES_XML);
        } catch(Exception e){
            logger.log(Level.WARNING, "Error Occurred: ", e);
        }
    }


    /**
     * Sets DEFINITION_VERSION to -1 on the DefinitionMetaData rows and CRS_MODULE_VERSION to 0 on
     * the LocalCRSModuleData rows that the two criteria pick out against the listed names and ids.
     * It then removes the time and version crawler params of the OS detection and uploaded patches
     * features and clears GLOBAL_META_DATA_CLEANUP. Only DataAccessException is caught here; other
     * exceptions go on to globalMetaDataCleanUpAndDBSync.
     */
    private void initiateFullSyncWithoutSQL(){
        try {
            pmLogger.log(Level.INFO, "Inside initiate Full Sync Method");
            String[] defNames = {"windows-details","mac-details","linux-details","softwaremgmt-details"};
            int[] defIds ={8,10,65,31};
            Criteria excludeSQLCri = new Criteria(new Column("DefinitionMetaData", "DEFINITION_NAME"), defNames, 9);
            DataObject defMetaDO = DataAccess.get("DefinitionMetaData",excludeSQLCri);
            // Each row is changed in memory and the whole DataObject is written back with a single
            // DataAccess.update after the loop.
            RowIterator ri = (RowIterator) defMetaDO.getRows("DefinitionMetaData");
            while(ri.hasNext()){
                Row defMetaRow = (Row) ri.next();
                defMetaRow.set("DEFINITION_VERSION",-1);
                defMetaDO.updateRow(defMetaRow);
            }
            DataAccess.update(defMetaDO);

            Criteria excludeSQLIdCri = new Criteria(new Column("LocalCRSModuleData", "CRS_MODULE_ID"), defIds, 9);
            DataObject localCRSDO = DataAccess.get("LocalCRSModuleData",excludeSQLIdCri);
            ri = (RowIterator) localCRSDO.getRows("LocalCRSModuleData");
            while(ri.hasNext()){
                Row localCRSRow = (Row) ri.next();
                localCRSRow.set("CRS_MODULE_VERSION",0);
                localCRSDO.updateRow(localCRSRow);
            }
            DataAccess.update(localCRSDO);
            Criteria osDetCri = new Criteria(new Column("StaticCrawlerParams", "PARAM_NAME"), "OSDetection_json_time",0);
            DataAccess.delete("StaticCrawlerParams",osDetCri);
            Criteria uploadPatchesCri = new Criteria(new Column("StaticCrawlerParams", "PARAM_NAME"), "UploadedPatches_json_time",0);
            DataAccess.delete("StaticCrawlerParams",uploadPatchesCri);
            // The version param names come from getVersionNameForFeature, so the rows deleted here
            // depend on that lookup rather than on a fixed name.
            String osDetectionVersion = PatchDownloadRequestHandlerUtil.getVersionNameForFeature("os-detection-gz");
            Criteria osVersionCriteria = new Criteria(new Column("StaticCrawlerParams", "PARAM_NAME"), osDetectionVersion,0);
            DataAccess.delete("StaticCrawlerParams",osVersionCriteria);
            String uploadPatchesVersion = PatchDownloadRequestHandlerUtil.getVersionNameForFeature("upload-patches");
            Criteria uploadPatchesVersionCriteria = new Criteria(new Column("StaticCrawlerParams", "PARAM_NAME"), uploadPatchesVersion,0);
            DataAccess.delete("StaticCrawlerParams",uploadPatchesVersionCriteria);

            pmLogger.log(Level.INFO, "Full Sync Initiated");
            // The flag is cleared only after every step above succeeded, so a DataAccessException
            // keeps it and the whole cleanup repeats at the next start.
            PatchUtil.getInstance().deletePatchDBDetailsParam(GLOBAL_META_DATA_CLEANUP);
        }catch(DataAccessException e){
                logger.log(Level.WARNING, "Error Occurred: ", e);
            }
    }

    /**
     * Rebuilds GlobalMetaData from its ProdDepMetaInfo.xml rows alone: it collects the distinct
     * key, file name, path and platform combinations, deletes from the table, re-adds each
     * combination through DCMetaDataUtil with the fixed values 0 and 10, and then forces a full
     * sync.
     */
    private void globalMetaDataCleanUpAndDBSync(){
        try {
            pmLogger.log(Level.INFO, "Inside globalMetaDataCleanUpAndDBSync function");
            String isglobalMetaCleanUpNeeded = PatchUtil.getInstance().getPatchDBParameter(GLOBAL_META_DATA_CLEANUP);

            if(isglobalMetaCleanUpNeeded != null && (isglobalMetaCleanUpNeeded.equalsIgnoreCase("true"))){
                pmLogger.log(Level.INFO, "Going to cleanup GlobalMetaData");
                Criteria prodDepCri = new Criteria(new Column("GlobalMetaData", "DATA_FILE_NAME"), "ProdDepMetaInfo.xml",0);
                DataObject globalMetaDO = DataAccess.get("GlobalMetaData",prodDepCri);
                ArrayList<String> rowsToBeRegenerated = new ArrayList<String>();
                ArrayList<String[]> rowValuesToBeRegenerated = new ArrayList<String[]>();

                if(globalMetaDO != null && !globalMetaDO.isEmpty()){
                    RowIterator ri = (RowIterator) globalMetaDO.getRows("GlobalMetaData");
                    while(ri.hasNext()){
                        Row globalMetaRow = (Row) ri.next();
                        String key = globalMetaRow.getString("DATA_KEY");
                        String fileName = globalMetaRow.getString("DATA_FILE_NAME");
                        String filePath = globalMetaRow.getString("DATA_FILE_PATH");
                        int platform = globalMetaRow.getInt("PLATFORM_ID");
                        // The four values joined with underscores form the dedupe key: key K, file
                        // ProdDepMetaInfo.xml, path P and platform 1 give
                        // K_ProdDepMetaInfo.xml_P_1, and a later row with the same four values is
                        // skipped. The list is searched once per row, so the cost grows with the
                        // square of the row count.
                        String fileData = key +"_"+fileName+"_"+filePath+"_"+platform;
                        if(!rowsToBeRegenerated.contains(fileData)){
                                pmLogger.log(Level.INFO,"File to be generated : "+fileData);
                                rowsToBeRegenerated.add(fileData);
                                rowValuesToBeRegenerated.add(new String[]{key, fileName, filePath, String.valueOf(platform)});
                        }
                    }
                }
                // With a null criteria the delete is not limited to the ProdDepMetaInfo.xml rows
                // read above, while only those rows are re-added below.
                DataAccess.delete("GlobalMetaData",(Criteria) null);
                if(rowsToBeRegenerated.size()>0){
                    for(int rowIterator=0;rowIterator<rowsToBeRegenerated.size();rowIterator++){
                        String [] fileValue = rowValuesToBeRegenerated.get(rowIterator);
                        // The platform was kept as text in the row array and is parsed back with
                        // Integer.valueOf.
                        DCMetaDataUtil.getInstance().addOrUpdateGlobalMetaData(fileValue[0], 0, fileValue[1], fileValue[2], 10, Integer.valueOf(fileValue[3]));
                    }
                }
                // The full sync starts only after the table is rebuilt, and it is also the step
                // that clears GLOBAL_META_DATA_CLEANUP.
                initiateFullSyncWithoutSQL();
                pmLogger.log(Level.INFO, "Clean up completed");
            }else{
                pmLogger.log(Level.INFO, "GLOBAL META DATA CLEANUP KEY NOT SET");
            }
        }catch (Exception e) {
                logger.log(Level.WARNING, "Error Occurred: ", e);
         }
    }

    /**
     * One-shot GenerateAgentSettings flag: regenerates the agent settings XMLs for all customers
     * and then deletes the flag; any exception is logged and keeps the flag.
     */
    private void updateAgent_SettingsForSSP(){
        try {
            pmLogger.log(Level.INFO, "Inside updateAgent_SettingsForSSP function");
            String isAgentSettingsXMLRegenerate = PatchUtil.getInstance().getPatchDBParameter("GenerateAgentSettings");
            if(isAgentSettingsXMLRegenerate != null && (isAgentSettingsXMLRegenerate.equalsIgnoreCase("true"))){
                pmLogger.log(Level.INFO, "Going To Regenerate AgentSettings XML");
                AgentSettingsUtil.generateAgentSettingsXMLsForAllCustomers();
                PatchUtil.getInstance().deletePatchDBDetailsParam("GenerateAgentSettings");
            }
        }catch (Exception e) {
            logger.log(Level.WARNING, "Error Occurred: ", e);
        }
    }

    /**
     * On the deploymentTSLicenseRecalculate flag it asks DeploymentTroubleshootingUtil to enable
     * or disable deployment troubleshooting and then clears the flag. There is no catch, so
     * exceptions go to the caller, which in handleOrg logs them.
     */
    public void deploymentTroubleShootLicensehandling(){
        pmLogger.log(Level.INFO,"Entered into deploymentTroubleShootLicensehandling");
        String isDeploymentTSLicenseCalculate = PatchUtil.getInstance().getPatchDBParameter("deploymentTSLicenseRecalculate");
        pmLogger.log(Level.INFO,"Entered into isDeploymentTSLicenseCalculate "+isDeploymentTSLicenseCalculate);
        // Only the text true, in any case, runs the work; any other value leaves the flag and
        // skips it.
        if(isDeploymentTSLicenseCalculate != null && (Boolean.valueOf(isDeploymentTSLicenseCalculate))){
            DeploymentTroubleshootingUtil.getInstance().enableOrDisableDeploymentTroubleShooting();
            PatchUtil.getInstance().deletePatchDBDetailsParam("deploymentTSLicenseRecalculate");
        }

    }
    
    /**
     * One-shot GENERATE_PRE_POST_DEP_POLICY flag: writes the deployment settings XMLs for all
     * customers through a new DeploymentTemplateHandler and then clears the flag; an exception is
     * logged and the flag stays.
     */
    private void generatePrePostDeploymentPolicyXMLs() {
    	pmLogger.log(Level.INFO, "Entered into generateDeploymentPolicyXML");
    	try {
    		String patchDBParameter = PatchUtil.getInstance().getPatchDBParameter("GENERATE_PRE_POST_DEP_POLICY");
    		if(patchDBParameter != null && patchDBParameter.equalsIgnoreCase("true")) {
    		    pmLogger.log(Level.INFO, "Generating Pre Post Deployment Policies xml");
				DeploymentTemplateHandler deploymentTemplateHandler = new DeploymentTemplateHandler();
				deploymentTemplateHandler.generateDeploymentSettingsXMLsForAllCustomers();
				PatchUtil.getInstance().deletePatchDBDetailsParam("GENERATE_PRE_POST_DEP_POLICY");
    		}
    	} catch (Exception e) {
    		logger.log(Level.WARNING, "Error Occurred: ", e);
    	}
    	pmLogger.log(Level.INFO, "Exit from generateDeploymentPolicyXML");
    }
    
    /**
     * One-shot GENERATE_MC_SUMMARY flag: runs MCSummaryHandler.performTechSummary with
     * performMatrixSummary and updateVulTrend set, then clears the flag; an exception is logged
     * and the flag stays for the next start.
     */
    private void generateMCScopeSummary() {
    	pmLogger.log(Level.INFO, "Entered into generateMCScopeSummary");
    	try {
    		String patchDBParameter = PatchUtil.getInstance().getPatchDBParameter("GENERATE_MC_SUMMARY");
    		if(patchDBParameter != null && patchDBParameter.equalsIgnoreCase("true")) {
    		    pmLogger.log(Level.INFO, "Generating Pre Post Deployment Policies xml");
    			// The values are Boolean objects stored through Hashtable.put, so getProperty on
    			// these keys returns null and only get returns them.
    			Properties taskProps = new Properties();    			
    			taskProps.put("performMatrixSummary", true);
    			taskProps.put("updateVulTrend", true);
    			MCSummaryHandler.getInstance().performTechSummary(taskProps);
				PatchUtil.getInstance().deletePatchDBDetailsParam("GENERATE_MC_SUMMARY");
    		}
    	} catch (Exception e) {
    		logger.log(Level.WARNING, "Error Occurred: ", e);
    	}
    	pmLogger.log(Level.INFO, "Exit from generateMCScopeSummary");
    }

    /**
     * Handles two flags read up front. SUPERSEDED_MONTHS_UPDATE sets SUPERSEDED_MONTHS to 3 in
     * PatchDBSettings when superseded patches are enabled and writes the settings for all
     * customers. GENERATE_DOMAIN_META_FOR_MSP_PATCH_DB renumbers the GlobalMetaData ids and
     * regenerates patch DB and diff scan settings. Afterwards the PatchDBStatus cache entry is
     * removed and both flags are deleted, whether they were set or not; an exception skips that
     * tail.
     */
    private void regenerateDomainMetaDataForMSPPatchDB(){
        try{
            String isDomainMetaRegenRequired = PatchUtil.getInstance().getPatchDBParameter(GENERATE_DOMAIN_META_FOR_MSP_PATCH_DB);
            String isSupersededMonthUpdateRequired = PatchUtil.getInstance().getPatchDBParameter(SUPERSEDED_MONTHS_UPDATE);
            pmLogger.log(Level.INFO, "Inside regenerateDomainMetaDataForMSPPatchDB function");
            if(isSupersededMonthUpdateRequired != null && (isSupersededMonthUpdateRequired.equalsIgnoreCase("true"))){
                if(PatchDBHandler.isSupersededPatchesEnabled()){
                    pmLogger.log(Level.INFO, "SupersededPatches Enabled, Updating Superseded_Months");
                    DataObject patchDBDO = PatchDBHandler.getInstance().getPatchDataBaseSettingDO();
                    Row patchDBSettingsRow = patchDBDO.getRow("PatchDBSettings");
                    patchDBSettingsRow.set("SUPERSEDED_MONTHS", 3);
                    patchDBDO.updateRow(patchDBSettingsRow);
                    DataAccess.update(patchDBDO);
                    PatchDBHandler.getInstance().generatePatchDataBaseSettingsForAllCustomers(patchDBDO);
                }else{
                    pmLogger.log(Level.INFO, "SupersededPatches Not Enabled, Skipping Superseded_Months update");
                }
            }
            if(isDomainMetaRegenRequired != null && (isDomainMetaRegenRequired.equalsIgnoreCase("true"))){
                DataObject globalmetaDataDO = DataAccess.get("GlobalMetaData",(Criteria) null);
                if(globalmetaDataDO!=null && !globalmetaDataDO.isEmpty()){

                    // removing patchdb and diffscan settng files ,,, these files will be regenerated later
                    String[] removedFiles = {"patch-database-settings.xml","patch-diff-scan-settings.xml"};
                    // The row deletions stay in the DataObject until DataAccess.update below
                    // writes them together with the temporary ids.
                    Criteria delCri = new Criteria(new Column("GlobalMetaData", "DATA_FILE_NAME"), removedFiles, 8);
                    globalmetaDataDO.deleteRows("GlobalMetaData", delCri);

                    Iterator rowIterator = globalmetaDataDO.getRows("GlobalMetaData");
                    // DATA_ID is renumbered in two passes. The first moves every remaining row to
                    // temporary ids counting up from 50000, so three rows get 50000, 50001 and
                    // 50002, and the final ids assigned in the second pass do not collide with ids
                    // the rows held before.
                    Integer dummyDataId = 50000;
                    while(rowIterator.hasNext()){
                        Row globalMetaDataRow = (Row) rowIterator.next();
                        globalMetaDataRow.set("DATA_ID",dummyDataId++);
                        globalmetaDataDO.updateRow(globalMetaDataRow);
                    }
                    DataAccess.update(globalmetaDataDO);
                    pmLogger.log(Level.INFO, "UPDATED ID with dummy data id");
                    // The table is read again so the second pass works on the rows carrying the
                    // temporary ids just written.
                    globalmetaDataDO = DataAccess.get("GlobalMetaData",(Criteria) null);
                    rowIterator = globalmetaDataDO.getRows("GlobalMetaData");
                    while(rowIterator.hasNext()){
                        Row globalMetaDataRow = (Row) rowIterator.next();
                        String fileName = (String) globalMetaDataRow.get("DATA_FILE_NAME");
                        String key = (String) globalMetaDataRow.get("DATA_KEY");
                        // The final id is looked up from the row's file name and key alone.
                        Integer dataId = DCMetaDataUtil.getInstance().getUniqueGlobalMetaDataId(fileName, key);
                        globalMetaDataRow.set("DATA_ID",dataId);
                        globalmetaDataDO.updateRow(globalMetaDataRow);
                    }
                    DataAccess.update(globalmetaDataDO);
                    pmLogger.log(Level.INFO, "UPDATED ID with static data id");
                    // With Linux enabled, Linux OS and third-party updates are switched on and the
                    // selected update ids reset to 0 before the settings are written for all
                    // customers; otherwise the current settings are written as they are.
                    Boolean isLinuxEnabled = PatchDBHandler.isLinuxEnabled();
                    if(isLinuxEnabled){
                        DataObject patchDBDO = PatchDBHandler.getInstance().getPatchDataBaseSettingDO();
                        Row patchDBSettingsRow = patchDBDO.getRow("PatchDBSettings");
                        patchDBSettingsRow.set("ENABLE_LINUX_OS_UPDATES", Boolean.TRUE);
                        patchDBSettingsRow.set("ENABLE_LINUX_TP_UPDATES", Boolean.TRUE);
                        patchDBSettingsRow.set("LINUX_OS_SELECTED_UPDATE_IDS","0");
                        patchDBDO.updateRow(patchDBSettingsRow);
                        DataAccess.update(patchDBDO);
                        PatchDBHandler.getInstance().generatePatchDataBaseSettingsForAllCustomers(patchDBDO);
                    }else {
                        DataObject patchDBDO = PatchDBHandler.getInstance().getPatchDataBaseSettingDO();
                        PatchDBHandler.getInstance().generatePatchDataBaseSettingsForAllCustomers(patchDBDO);
                    }
                    // generateDiffScanSettingsXML is static; the getInstance result is discarded.
                    PatchSummaryUtil.getInstance();
                    PatchSummaryUtil.generateDiffScanSettingsXML();
                    pmLogger.log(Level.INFO, "Generated patch db and patch diff scan xmls");
                }
            }else{
                pmLogger.log(Level.INFO, GENERATE_DOMAIN_META_FOR_MSP_PATCH_DB + " key not set");
            }
            // The cached PatchDBStatus is removed on every run that gets this far, set flags or
            // not.
            CacheAccess.getMapImpl().OrgCache.key("PatchDBStatus").remove();
            PatchUtil.getInstance().deletePatchDBDetailsParam(GENERATE_DOMAIN_META_FOR_MSP_PATCH_DB);
            PatchUtil.getInstance().deletePatchDBDetailsParam(SUPERSEDED_MONTHS_UPDATE);
        } catch(Exception e){
            logger.log(Level.WARNING, "Error Occurred: ", e);
        }
    }

    /**
     * Reads HTTP_SSL_Domains from PatchDBDetails directly. When it holds a comma-separated list
     * such as a.com,b.com, each name is added to the download manager's SSL validation and
     * enforced HTTPS lists, the same value is written back through PatchSummaryUtil and stored in
     * the org cache. split keeps spaces around commas as part of the names. Only
     * DataAccessException is caught, so any other exception ends the first block of handleOrg.
     */
    private void addIfAdditionalSSLDomainsAvailable(){
        try {
            DataObject dataObject = DataAccess.get("PatchDBDetails", new Criteria(Column.getColumn("PatchDBDetails", "PARAM_NAME"), "HTTP_SSL_Domains", 0));
            if(!dataObject.isEmpty()) {
                String param = (String) dataObject.getFirstRow("PatchDBDetails").get("PARAM_VALUE");
                if(param != null && !param.isEmpty()){
                    DownloadManager.getInstance().addDefaultSSLValidationDomainList(param.split(","));
                    DownloadManager.getInstance().addEnforceHttpsDomainList(param.split(","));
                    PatchSummaryUtil.addOrUpdatePatchDBDetails("HTTP_SSL_Domains", param);
                    CacheAccess.getStringImpl().OrgCache.key("HTTP_SSL_Domains").set(param);
                    logger.log(Level.INFO,"Additional SSL & HTTPS validation domains {0} are added successfully...", param);
                }
            }
        }catch (DataAccessException e) {
            logger.log(Level.WARNING, "Exception occurred while adding Additional HTTPS, SSL validation domain list - ", e);
        }
    }

    /**
     * One-shot GENERATE_GLOBAL_META_XML flag. Unlike most steps the flag is deleted before the
     * work starts, so a failure midway is logged and not retried at the next start. The work is
     * global meta first, then patch DB settings for all customers, then the diff scan settings
     * XML.
     */
    private void generateMetaData(){
        try {
            String globalMetaRequired = PatchUtil.getInstance().getPatchDBParameter(GENERATE_GLOBAL_META_XML);
            pmLogger.log(Level.INFO, GENERATE_GLOBAL_META_XML + " value is " + globalMetaRequired);
            if(globalMetaRequired!=null && globalMetaRequired.equalsIgnoreCase("true")){
                pmLogger.log(Level.INFO, "Generating global meta, patch database settings and diff scan settings xml");
                PatchUtil.getInstance().deletePatchDBDetailsParam(GENERATE_GLOBAL_META_XML);
                DCMetaDataUtil.getInstance().generateGlobalMetaData();
                Boolean isLinuxEnabled = PatchDBHandler.isLinuxEnabled();
                // With Linux enabled, Linux OS and third-party updates are switched on and the
                // selected update ids reset to 0 before the settings are written; otherwise the
                // stored settings are written unchanged.
                if(isLinuxEnabled){

                    DataObject patchDBDO = PatchDBHandler.getInstance().getPatchDataBaseSettingDO();
                    Row patchDBSettingsRow = patchDBDO.getRow("PatchDBSettings");
                    patchDBSettingsRow.set("ENABLE_LINUX_OS_UPDATES", Boolean.TRUE);
                    patchDBSettingsRow.set("ENABLE_LINUX_TP_UPDATES", Boolean.TRUE);
                    patchDBSettingsRow.set("LINUX_OS_SELECTED_UPDATE_IDS","0");
                    patchDBDO.updateRow(patchDBSettingsRow);
                    DataAccess.update(patchDBDO);
                    PatchDBHandler.getInstance().generatePatchDataBaseSettingsForAllCustomers(patchDBDO);

                }else {
                    DataObject patchDBDO = PatchDBHandler.getInstance().getPatchDataBaseSettingDO();

                    PatchDBHandler.getInstance().generatePatchDataBaseSettingsForAllCustomers(patchDBDO);
                }
                //patch diff scan 
                PatchSummaryUtil.getInstance();
                PatchSummaryUtil.generateDiffScanSettingsXML();
                pmLogger.log(Level.INFO, "Generated patch db and patch diff scan xmls");
            }else{
                pmLogger.log(Level.INFO, GENERATE_GLOBAL_META_XML +" is not ser");
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Error Occurred: ", e);
        }

    }

    /**
     * Asks the dcop factory's external download tool util whether the tool is needed and only then
     * removes the old tool DLLs; this factory class differs from the PatchAPIFactoryProvider
     * imported above and is created anew on each call.
     */
    private void cleanupOldEDToolDLLs() {
        pmLogger.log(Level.INFO, "In cleanupOldEDToolDLLs");
        try {
            if(new com.adventnet.sym.server.patch.dcop.factory.PatchAPIFactoryProvider().getExternalDownloadToolUtil().isExternalDownloadToolNeeded()) {
                ExternalDLLUtil.getInstance().cleanUpOldEDTool();
            } else {
                pmLogger.log(Level.INFO, "External Download Tool Not Required");
            }
        } catch (Exception e) {
            pmLogger.log(Level.SEVERE, "Exception in cleanupOldEDToolDLLs", e);
        }
    }

    private void generateAgentProdutModuleJSON(){
        PatchUtil.getInstance().generateAgentProdutModuleJSON();
    }

    /**
     * Decides whether a full patch DB sync is needed and starts one if so, returning that
     * decision; it returns false when DownloadManager.proxyType is 0 or when an exception comes
     * before the decision. A full sync is needed when fewer than 100 patches exist, or when the
     * count is NA or at least 100 and either one of the four core definition rows has version -1
     * or none of them exist.
     */
    private boolean updateDBVersionForFullSync(){
        boolean isFullSyncInprogress = false;
        try {
            DownloadManager.getInstance();
            if(DownloadManager.proxyType != 0) {
                String countStr = EPMPatchUtil.getInstance().getAllPatchesCount();
                // Example: count 250 with all four definition rows present and none at -1 gives
                // false; count 40 gives true without reading the rows. A count that is neither NA
                // nor a number makes Integer.valueOf throw, which is logged and returns false.
                if(countStr.equalsIgnoreCase("NA") || Integer.valueOf(countStr)>= 100){
                    String[] defNames = {"windows-details","mac-details","linux-details","softwaremgmt-details"};
                    Criteria defNameCriteria = new Criteria(new Column("DefinitionMetaData","DEFINITION_NAME"),defNames,8);
                    DataObject dataObject = DataAccess.get("DefinitionMetaData",defNameCriteria);
                    if(dataObject!=null && !dataObject.isEmpty()){
                        Criteria versionCriteria = new Criteria(new Column("DefinitionMetaData","DEFINITION_VERSION"),-1,0);
                        Iterator iter = dataObject.getRows("DefinitionMetaData",versionCriteria);
                        if(iter.hasNext()){
                            isFullSyncInprogress=true;
                        }
                    }else{
                        isFullSyncInprogress=true;
                    }
                }
                else{
                    isFullSyncInprogress=true;
                }
                if(isFullSyncInprogress){
                    // Marks the DB update as in progress, updates the module versions, calls
                    // deleteAllTablesInModule for EnterprisePatchManager and requests a full
                    // summary; resetInProgressParameters later sees the in-progress marker and
                    // restarts the DB update task.
                    DBCrawlerSyncUtil.updateStaticCrawlerParam("dbupdate_inprogress", "true");
                    dbSyncHandler.updateDBVersionForModules();
                    PatchAPIFactoryProvider.getPatchDBSyncApi().deleteAllTablesInModule("EnterprisePatchManager");
                    PatchSummaryUtil.getInstance().updatePatchReportDetails("IS_FULL_SUMMARY_REQUIRED", "true");
				}
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Error Occurred: ", e);
        }
        return isFullSyncInprogress;
    }
    
    /**
     * Creates the daily AutoUpdateDBScheduler only when it does not exist yet and then hides the
     * DB-not-scheduled message. The first run date is 24 hours from now in MM/dd/yyyy, at the
     * current hour and minute with seconds 0; the parts are not zero-padded, so at 14:05 the time
     * string is 14:5:0.
     */
    private void checkAndCreateDBSyncScheduler() {
    	try {
    		 Boolean isSchCreated = ApiFactoryProvider.getSchedulerAPI().isScheduleCreated("AutoUpdateDBScheduler");
    		 if (!isSchCreated) {
    			 pmLogger.log(Level.INFO, "DB Update Scheduler is not Scheduled. Hence initiated to schedule the same.");
    			 Date date = new Date();        
    		     // Hours and minutes are read before the date is moved forward by a day.
    		     int hours = date.getHours();
    		     int mins = date.getMinutes();    
    		     long existingtime = date.getTime();
    			 long extendtime = existingtime+24*3600000L;
    			 date.setTime(extendtime);
    			 String dateFormat = "MM/dd/yyyy";
				 SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dateFormat);
				 String formattedCurrentDate = simpleDateFormat.format( date );        
    		     HashMap schedulerProps = new HashMap();
    		     String scheduleTime = String.valueOf(hours) + ":" + String.valueOf(mins)+ ":" + String.valueOf(0);        
    		     schedulerProps.put("workEngineId" , "PatchManagement");
    		     // operationType 5 is sent as a string; resetInProgressParameters uses the same
    		     // value when it restarts a DB update.
    		     schedulerProps.put("operationType" , String.valueOf(5));
    		     schedulerProps.put("workflowName" , "AutoUpdateDBTask");
    		     schedulerProps.put("schedulerName", "AutoUpdateDBScheduler");
    		     schedulerProps.put("taskName", "UpdateDB");
    		     schedulerProps.put("className" , "com.me.uems.patch_mgmt.task.PatchDeployScheduleTask");
    		     schedulerProps.put("description", "scheduled to execute everyday");
    		     schedulerProps.put("schType", "Daily");
    		     schedulerProps.put("time", scheduleTime);
    		     schedulerProps.put("date", formattedCurrentDate);
    		     schedulerProps.put("dailyIntervalType", "everyDay");
    		     schedulerProps.put("skip_missed_schedule", "true");
    		     ApiFactoryProvider.getSchedulerAPI().createScheduler(schedulerProps);
	        	 MessageProvider.getInstance().hideMessage("VUL_DB_NOT_SCHEDULE");
			}
    	} catch (Exception e) {
    		// Only this message is logged, not the exception itself.
    		pmLogger.log(Level.INFO, "Error while creating Patch DB sync schedule");
		}
    }

    /**
     * Hides the proxy message when proxy_defined is true. The DB-not-up-to-date message is hidden
     * when db_update is true and shown again in every other case, including when the param is
     * missing.
     */
    private void hideMessages() {
		try {
			String proxyDefined = SyMUtil.getSyMParameter("proxy_defined");
			if (proxyDefined != null && proxyDefined.equals("true")) {
				MessageProvider.getInstance().hideMessage("PROXY_NOT_CONFIGURED");
			}
			String dbUpdated = DBCrawlerSyncUtil.getStaticCrawlerParam("db_update");
			if (dbUpdated != null && dbUpdated.equals("true")) {
				MessageProvider.getInstance().hideMessage("VUL_DB_NOT_UPTODATE");
			}else{
				MessageProvider.getInstance().unhideMessage("VUL_DB_NOT_UPTODATE");
			}
		} catch (Exception e) {
			pmLogger.log(Level.INFO, "Error while hiding home page messages");
		}
    }

    /**
     * Contains Initial Setup Actions Needed to run when DB Update fails.
     */
    public void initialSetup(){
    	try{
    		String dbUpdate = DBCrawlerSyncUtil.getStaticCrawlerParam("db_update");
    		// Runs only when db_update is exactly false, not when it is missing: it stores the new
    		// and total patch counts in the patch report params and hides the not-up-to-date
    		// message.
    		if(dbUpdate != null && dbUpdate.equals("false")){
    			PatchUtil.getInstance().updatePatchReportParameter("NEW_PATCHES_COUNT", EPMPatchUtil.getInstance().getNewPatchesCount());
    			PatchUtil.getInstance().updatePatchReportParameter("ALL_PATCHES_COUNT", EPMPatchUtil.getInstance().getAllPatchesCount());
    			MessageProvider.getInstance().hideMessage("VUL_DB_NOT_UPTODATE");
    		}
    	} catch(Exception exp){
    		pmLogger.log(Level.SEVERE,"Exception occured while calling the initialSetup ",exp);
    	}
    }

    /**
     * Update the collection status as 'Failed' if it is in progress.
     */
    private void handleCollectionStatus(){
        try{
            pmLogger.log(Level.INFO, "Changing collection  status to failed if status is download-in-progress");
            // The update query comes ready-made from PatchDBUtil; this method only executes it,
            // and any failure is logged without retry.
            UpdateQuery sql = PatchDBUtil.getInstance().getUpdateCollectionStatusSQL();
            DataAccess.update(sql);
        }
        catch(Exception ee){
            pmLogger.log(Level.WARNING, "Caught exception while changing collection  status to failed if status is download in progress",ee);
        }
    }
    
    /**
     * Syncs the storedir system param with store.loc from the web server settings. The settings
     * value has forward slashes turned into backslashes and is checked; if it then differs from
     * storedir it replaces it, and a value that names the default store is saved as the default
     * path instead. tempstoredir is deleted first on every call.
     */
    private void handlePatchStoreChanges(){
        try{
                SyMUtil.deleteSyMParameter("tempstoredir");
                String defaultStorePath = ApiFactoryProvider.getUtilAccessAPI().getServerHome()+File.separator+"webapps"+File.separator+"DesktopCentral"+File.separator+"store";
            	Properties wsProps =  DCWebServerUtil.getWebServerSettings();
                String storeLocation="";
                storeLocation=SyMUtil.getSyMParameter("storedir");
                pmLogger.log(Level.INFO,"Store Location from DB : "+storeLocation);
                String storeLocationInWebSettingsProps = wsProps.getProperty("store.loc");
                pmLogger.log(Level.INFO,"Store Location from websttings.conf : "+storeLocationInWebSettingsProps);
                // After this, a value like C:/Patches/store reads C:\Patches\store, and all the
                // comparisons below use this form.
                storeLocationInWebSettingsProps = storeLocationInWebSettingsProps.replace("/", "\\");
            	
                // The condition groups as (not the default path and has vulnerable chars) or
                // restricted: a non-default path with vulnerable characters is rejected, and a
                // restricted path is rejected even when it is the default. The thrown exception is
                // caught at the end of this method, so storedir is left as it was.
                if( !ApiFactoryProvider.getFileAccessAPI().getCanonicalPath(storeLocationInWebSettingsProps).equalsIgnoreCase(ApiFactoryProvider.getFileAccessAPI().getCanonicalPath(defaultStorePath)) 
            			&& FileAccessUtil.isPathHasVulnerableChars(storeLocationInWebSettingsProps)
            			|| CleanupUtil.getInstance().isRestrictedStorePath(storeLocationInWebSettingsProps))  {
                	pmLogger.log(Level.WARNING, "Vulnerability in file path from websettings.conf file :{0}", new Object[]{storeLocationInWebSettingsProps});
            		throw new Exception("Vulnerability in file name"+storeLocationInWebSettingsProps);
                }
                 pmLogger.log(Level.INFO, "Store Location from websttings.conf for comapre : " + storeLocationInWebSettingsProps);
                // This comparison is exact and case-sensitive, unlike the canonical-path checks,
                // so a storedir that differs only in slash direction or letter case is rewritten.
                if (!storeLocation.equals(storeLocationInWebSettingsProps)) {
                    SyMUtil.deleteSyMParameter("storedir");
                    if( ApiFactoryProvider.getFileAccessAPI().getCanonicalPath(storeLocationInWebSettingsProps).equalsIgnoreCase(ApiFactoryProvider.getFileAccessAPI().getCanonicalPath(defaultStorePath)) ){
                            pmLogger.log(Level.INFO, "Store dir from websettings.conf file is matches the default store path");
                            SyMUtil.updateSyMParameter("storedir", defaultStorePath);
                            pmLogger.log(Level.INFO, "Patch Store Location (store.dir) changed to " + defaultStorePath);
                    }else {
                            SyMUtil.updateSyMParameter("storedir", storeLocationInWebSettingsProps);
                            pmLogger.log(Level.INFO, "Patch Store Location (store.dir) changed to " + storeLocationInWebSettingsProps);
                    }
                }else {
                	pmLogger.log(Level.INFO, "No changes in Websettings.conf");
                }
                
        }catch(Exception ee){
            pmLogger.log(Level.WARNING,"Caught exception while changing patch  store location.",ee);
        }
    }

    /**
     * Finishes a software repository move left from an earlier run: when swrepository_temp holds
     * the old location and the copy status is success, the old HTTP store is deleted and the
     * status cleared; swrepository_temp is cleared whenever it was present. Then, if any package
     * is still in progress, the package summary row is updated.
     */
    private void handleSWStoreChanges(){
        try{
            SWPackageHandler packageHandler= new SWPackageHandler();
            String oldLocation = SyMUtil.getSyMParameter("swrepository_temp");
            if(oldLocation!=null){
                String swStoreCopyStatus = SyMUtil.getSyMParameter("swrepository_copy_status");
                if(swStoreCopyStatus!=null && swStoreCopyStatus.equalsIgnoreCase("success")){
                    String newLocation = SWPackageUtil.getInstance().getSWRepositoryBaseDir();
                    SWPackageUtil.getInstance().deleteOldHTTPStore(oldLocation, newLocation);
                    SyMUtil.deleteSyMParameter("swrepository_copy_status");
                }
               SyMUtil.deleteSyMParameter("swrepository_temp");
            }
            Boolean isAnyPackageInProgress = packageHandler.isPackageInProgress();
            if(isAnyPackageInProgress){
                packageHandler.updatePkgSummeryRow();
            }

        }catch(Exception ee){
                pmLogger.log(Level.WARNING,"Caught exception while changing Software Repository store location.",ee);
        }
    }

    /**
     * Only when CustomerInfoUtil.isVMPProduct is true, and each step only when the one before it
     * succeeded: copy the vulnerability zip bundle to client data, build the vulnerable patch scan
     * data zip, then generate the global vulnerability meta. There is no catch here, so an
     * exception ends the first block of handleOrg.
     */
    private void generateVulScanData(){
        if(CustomerInfoUtil.isVMPProduct()) {
            boolean vulZipCopied = VulUtil.getInstance().copyVulZipBundleToClientData();
            if(vulZipCopied) {
                boolean isVulZipCreated = PMServiceHandlerUtil.createVulnerablePatchScanDataZip();
                if(isVulZipCreated) {
                    VulUtil.getInstance().generateGlobalMetaDataVulForFirstStartup();
                }
            }
        }
    }

	/**
	 * Decides whether the patch scan archives must be rebuilt from the patch-data folder. It goes
	 * on only when that folder exists under the client data parent and either db_update is not
	 * true or the gunzip archive is needed. The gunzip archive counts as needed when it is
	 * missing, unless PATCH_SCAN_ZIPNAME_ALETERED is true and the plain archive exists.
	 */
	private void generatePatchScanZip() {
		try {
			boolean patchScanAlterStatus = Boolean.parseBoolean(PatchUtil.getInstance().getPatchDBParameter("PATCH_SCAN_ZIPNAME_ALETERED"));
			String patchResFolder = DCMetaDataUtil.getInstance().getClientDataDir() + File.separator + "patch-resources";
			String patchScanGzipFileName = patchResFolder + File.separator + "patch-scan-data-gunzip.7z";
			boolean generateGZIP = !ApiFactory.getFileAccessAPI().isFileExists(patchScanGzipFileName);
			DCMetaDataUtil.getInstance();
			String patchScanzipFileName = patchResFolder + File.separator + "patch-scan-data.7z";
			boolean patchScanZipExists = ApiFactory.getFileAccessAPI().isFileExists(patchScanzipFileName);
			// Example: gunzip archive missing, flag true and patch-scan-data.7z present gives
			// generateGZIP false, so with db_update true nothing is rebuilt.
			if (patchScanAlterStatus && patchScanZipExists) {
				generateGZIP = false;
			}

			String dbUpdated = DBCrawlerSyncUtil.getStaticCrawlerParam("db_update");
			boolean isPatchDataDirectory = ApiFactoryProvider.getFileAccessAPI().isDirectory(DCMetaDataUtil.getInstance().getClientDataParentDir().concat(File.separator).concat("patch-data"));
			
			if (isPatchDataDirectory && (dbUpdated==null || !dbUpdated.equals("true") || generateGZIP)) {
				String dbupdate_inprogress = DBCrawlerSyncUtil.getStaticCrawlerParam("dbupdate_inprogress");
				// XML generation is skipped while a DB update is in progress, but the diff
				// settings reset and the server application check below still run.
				if(dbupdate_inprogress == null || dbupdate_inprogress.equalsIgnoreCase("false")) {
					generateAllPatchXMLs(1);
				}
				PatchSummaryUtil.getInstance();
				// Both diff settings are set to 0 through the static updateDiffSettings; the
				// getInstance result is discarded.
				PatchSummaryUtil.updateDiffSettings("0", "0");
				ArrayList loginIDs = DCCoreUserHandler.getLoginIDsForAAARoleName("ServerApps_Epr");
				// Server applications are added only when no login holds the ServerApps_Epr role;
				// a failure there is logged and does not stop this method.
				if(loginIDs == null || loginIDs.isEmpty()) {
					try {
						EPMPatchUtil.getInstance().addOrUpdateServerApplications();
					} catch (Exception e) {
						logger.log(Level.WARNING, "Error Occurred: ", e);
					}
				}
			}
		} catch (Exception e) {
			pmLogger.log(Level.WARNING,"Caught exception while generating patch scan zip",e);
 		}
	}
    
	/**
	 * Builds the Windows patch scan data. After copying three agent binary sets, a DC build
	 * generates patch resources, dependency, dep file and scan XMLs; a VMP or PMP/patch edition
	 * build copies the ready patch zip bundle; any other build sets status false and clears the
	 * EnterprisePatchManager tables. On success it writes the hardware scan JSON, the scan data
	 * zip and global and customer meta for platform 1. The patch-data folder is then deleted
	 * whether status was true or false.
	 */
	private void generateAllPatchXMLs(Integer platform) {
        try {
           pmLogger.log(Level.INFO,"*******************Started Generating Patch Scan Data XMLs*****************************");
           pmLogger.log(Level.INFO,"*******************Started Generating dlls and exe for agent*****************************");
           ScanXmlGenerator.copyAgentBinaries("dcdriverupdates-bin");
           ScanXmlGenerator.copyAgentBinaries("drvforceupdate-bin");
           ScanXmlGenerator.copyAgentBinaries("dcpatchutils-bin");
           boolean status;
           pmLogger.log(Level.INFO,"*******************Started Generating Patch Resources,windows applications XMLs*****************************");
	   if (CustomerInfoUtil.isDC()) {
           	PMServiceHandlerUtil.generatePatchResources(1);
         	PMServiceHandlerUtil.generateDependencyXML(1);
           	PMServiceHandlerUtil.generateDepFileXML(1);
           	status = PMServiceHandlerUtil.generateAllPatchScanXML(1);
           } else if(CustomerInfoUtil.isVMPProduct() || CustomerInfoUtil.isPMPOrPatchEdition()) {
                   status = VulUtil.getInstance().copyPatchZipBundleToClientData();
           } else {
                   status = false;
                   PatchAPIFactoryProvider.getPatchDBSyncApi().deleteAllTablesInModule("EnterprisePatchManager");
		}
			if (status) {
				pmLogger.log(Level.INFO, "*******************Completed Generating windows Patch Scan Data XMLs*****************************");
			PMServiceHandlerUtil.generateHardwareScanJson(1,-1);
			PMServiceHandlerUtil.createPatchScanDataZip(1);
			VulUtil.getInstance().generatePatchGlobalMetaData();
				// Customer meta is refreshed for platform 1 only, with false passed as the second
				// argument.
				PatchUtil.addOrUpdateCustomerMetaForGlobalMetaDataChanges(new int[] { 1 }, false);
				pmLogger.log(Level.INFO, "*******************Completed Generating windows Patch Scan Data ZIP*****************************");
			} else {
				pmLogger.log(Level.INFO, "Generating windows Patch Scan Data ZIP Interrupted by Sync");
			}
            pmLogger.log(Level.INFO,"*******************Started Deleting patch-data folder*****************************");
            new PMServiceHandlerUtil().deletePatchDataFolder();
		    pmLogger.log(Level.INFO,"*******************Completed Deleting patch-data folder*****************************");
        } catch (Exception ee) {
            pmLogger.log(Level.WARNING,"Caught exception while generating patch scan zip",ee);
        }
    }
	
    /**
     * Clears markers an interrupted run could leave set: the decline and report in-progress system
     * params, the sql sync and testsync crawler params, and offline_task_inprogress. If
     * dbupdate_inprogress reads true in any case, the DB update is restarted asynchronously with
     * operationType 5, the value the daily scheduler uses; dbupdate_inprogress itself is not reset
     * here.
     */
    private void resetInProgressParameters() {
        try{
        	SyMUtil.updateSyMParameter("decline_patch_inprogress", "false");
        	SyMUtil.updateSyMParameter("patch_report_inprogress", "false");
            DBCrawlerSyncUtil.updateStaticCrawlerParam("sql_sync_inprogress", "false");
            String dbupdate_inprogress = DBCrawlerSyncUtil.getStaticCrawlerParam("dbupdate_inprogress");
            DBCrawlerSyncUtil.updateStaticCrawlerParam("testsync", "false");
		if ("true".equalsIgnoreCase(dbupdate_inprogress)) {
			String opType= new String(Integer.toString(5));
			Properties prop =new Properties();
			prop.put("operationType",opType);
			try {
				PatchGeneralTaskExecutor executor = new PatchGeneralTaskExecutor();
				executor.executeAsync(prop);
			}catch (Exception ex) {
				// A failed restart is logged and the remaining markers below are still reset.
				logger.log(Level.WARNING, "Error Occurred: ", ex);
			}
        }
		PatchUtil.getInstance().updateCrawlerParam("offline_task_inprogress", "false");
            MessageProvider.getInstance().hideMessage("VUL_DB_UPDATE_PROGRESS");
        }
        catch(Exception e){
            pmLogger.log(Level.WARNING, "Caught exception while resetting inprogress parameters",e);
        }

    }

    /**
     * When setSystemUserProxyStatus is true, PatchDownloadHelper resets the system user proxy and
     * reports through exitValue in the returned properties whether that worked. The crawler param
     * itself is not cleared here.
     */
    public void resetSystemUserProxy() {
        try {
            String setSystemUserProxyStatus = DBCrawlerSyncUtil.getStaticCrawlerParam("setSystemUserProxyStatus");
            if (setSystemUserProxyStatus != null && setSystemUserProxyStatus.equalsIgnoreCase("true")){
                pmLogger.log(Level.INFO, "Trying to reset the system user proxy already set by us due to sudden server restart");
                Properties resetProps = new PatchDownloadHelper().resetSystemUserProxy(setSystemUserProxyStatus);
                // The cast unboxes exitValue; a missing key makes it throw, and the catch below
                // logs only a fixed message.
                boolean resetStatus = (Boolean) resetProps.get("exitValue");
                if (resetStatus) {
                    pmLogger.log(Level.INFO, "Resetting system user proxy successfully");
                } else {
                    pmLogger.log(Level.INFO, "Failed to reset the system user proxy.");
                }
            }
        } catch (Exception e) {
            pmLogger.log(Level.INFO,"Error while resetting system user proxy Due to sudden server restart");
        }
    }

    /**
     * Marks client patch scans as failed through the prepared update query, with the remark key
     * for a scan interrupted by server shutdown and the text (NULL) as remark arguments.
     */
    private void handlePatchScanStatus(){
        try{
                String remarks = "dc.patch.util.scanning_failed_interupted_server_down";
                String remarksArgs = "(NULL)";
                UpdateQuery sql = PatchDBUtil.getInstance().getUpdatePatchClientScanStatusSQL(remarks, remarksArgs);
                DataAccess.update(sql);
        }
        catch(Exception ee){
            pmLogger.log(Level.WARNING, "Caught exception while changing scan status to failed.",ee);
        }
    }

    /**
     * One-shot GENERATE_APD_XML flag: finds every collection linked through TaskToCollection to an
     * APD task that includes update id 11, regenerates each collection's versions and XML through
     * ConfigHandler, and then clears the flag. If one collection fails, the rest are skipped and
     * the flag stays.
     */
    private void regenerateAPDTaskForPreviewRollUps() {
        try{
            String generateAPDXML = PatchUtil.getInstance().getPatchDBParameter("GENERATE_APD_XML");
            if(generateAPDXML != null && generateAPDXML.equalsIgnoreCase("true")){
                SelectQuery sq = new SelectQueryImpl(Table.getTable("TaskToCollection"));
                Join collToPatchJoin = new Join("TaskToCollection", "APDTaskToUpdates", new String[]{"TASK_ID"}, new String[]{"TASK_ID"}, 2);
                sq.addJoin(collToPatchJoin);
                Criteria criteria = new Criteria(Column.getColumn("APDTaskToUpdates", "UPDATE_ID"),Integer.valueOf(11), 0);
                sq.setCriteria(criteria);
                sq.addSelectColumn(Column.getColumn("TaskToCollection","*"));
                DataObject collDO = SyMUtil.getPersistence().get(sq);
                ArrayList collList = EPMPatchUtil.getInstance().getColumnValuesAsList(collDO,"TaskToCollection","COLLECTION_ID");
                Iterator iterator = collList.iterator();
                while(iterator.hasNext()){
                    Long collId = (Long)iterator.next();
                    ConfigHandler.getInstance().updateVersionsAndGenerateXml( collId.longValue());
                }
                PatchUtil.getInstance().deletePatchDBDetailsParam("GENERATE_APD_XML");
            }

        }catch(Exception e){
            logger.log(Level.WARNING, "Error Occurred: ", e);
        }
    }

   /**
    * Reads every APDTasks row, since the criteria is null; returns null when the read fails.
    */
   private DataObject getAPDTaskDO(){
       DataObject apdDO=null;
       try {
           SelectQuery query = new SelectQueryImpl(Table.getTable("APDTasks"));
           Column col = Column.getColumn("APDTasks", "*");
           query.addSelectColumn(col);
           Criteria criteria = null;
           query.setCriteria(criteria);
           apdDO = SyMUtil.getPersistence().get(query);

       }catch (Exception ex){
           logger.log(Level.WARNING, "Error Occurred: ", ex);
       }
       return apdDO;
   }

    /**
     * Returns a Hashtable whose TIME is HH:mm:ss and DATE is MM/dd/yyyy, both two minutes from
     * now, each part zero-padded by getNumber. Calendar rolls the fields over together, so at
     * 23:59:30 on a month's last day it gives 00:01:30 on the first day of the next month.
     */
    private Hashtable getDateAndTime(){
        Calendar c = Calendar.getInstance();
        int scanscheduleTime = 2;//2min default
        String scantime = SyMUtil.getSyMParameter("APD_SCAN_TIME");
        c.add(Calendar.MINUTE, scanscheduleTime);
        String hh = getNumber(c.get(Calendar.HOUR_OF_DAY));
        String mm = getNumber(c.get(Calendar.MINUTE));
        String ss = getNumber(c.get(Calendar.SECOND));
        String time = hh +":"+mm+":"+ss;
        pmLogger.log(Level.FINE,"Time for patch deploy task "+time);
        String dd = getNumber(c.get(Calendar.DATE));
        // Calendar months start at 0, so one is added: January gives 01.
        String mn = getNumber((c.get(Calendar.MONTH))+1);
        int yyyy = c.get(Calendar.YEAR);
        String date = mn +"/"+dd+"/"+yyyy;
        pmLogger.log(Level.FINE,"Date for patch deploy task "+date);
        Hashtable dateHash = new Hashtable();
        dateHash.put("TIME", time);
        dateHash.put("DATE", date);
        return dateHash;
    }
    
    /**
     * Pads to two digits: 7 gives 07, while 12 is returned as 12.
     */
    private String getNumber(int num){
        String number="00";
        if(num<10){
                number = "0"+num;
        }else{
                number = String.valueOf(num);
        }
        return number;
    }

    /**
     * Any of the four domain validation params still at in_progress from a stopped run is set to
     * failed, and isDomainValidationRunning is reset from true to false.
     */
    private void clearDomainValidationStatus() {
        Boolean updateDomain = false;
        try {
            // equals is called on the literal, so a missing param simply does not match.
            if ("in_progress".equals(SyMUtil.getSyMParameter("patch_domain_validation"))) {
                pmLogger.log(Level.INFO, "Domain validation is in progress, progress domain type : "+ " patch_domain_validation : we marking as failed");
                SyMUtil.updateSyMParameter("patch_domain_validation","failed");
            }
            if ("in_progress".equals(SyMUtil.getSyMParameter("inv_domain_validation"))) {
                pmLogger.log(Level.INFO, "Domain validation is in progress, progress domain type : "+ " inv_domain_validation : we marking as failed");
                SyMUtil.updateSyMParameter("inv_domain_validation","failed");
            }

            if ("in_progress".equals(SyMUtil.getSyMParameter("mdm_domain_validation"))) {
                pmLogger.log(Level.INFO, "Domain validation is in progress, progress domain type : "+ " mdm_domain_validation : we marking as failed");
                SyMUtil.updateSyMParameter("mdm_domain_validation","failed");
            }
            if ("in_progress".equals(SyMUtil.getSyMParameter("bmp_domain_validation"))) {
                pmLogger.log(Level.INFO, "Domain validation is in progress, progress domain type : "+ " bmp_domain_validation : we marking as failed");
                SyMUtil.updateSyMParameter("bmp_domain_validation","failed");
            }
            if ("true".equals(SyMUtil.getSyMParameter("isDomainValidationRunning"))) {
                SyMUtil.updateSyMParameter("isDomainValidationRunning","false");
            }
        } catch(Exception ee){
            pmLogger.log(Level.INFO, "Caught exception while updating Domain validation status : "+ee);
        }
    }

    /**
     * Deletes *.tmp* files in the windows, ubuntu and mac download folders and in patch-resources.
     * Each call walks the whole tree below its folder, so the last call on patch-resources also
     * reaches every subfolder, those three included.
     */
    private void removeTempDownloadFiles(){
        try {
            String clientdatadir	= DCMetaDataUtil.getInstance().getClientDataDir();
            String dir				= clientdatadir + File.separator + "patch-resources" + File.separator + "windows" + File.separator+"download";
            removeDownloadFolderTempFiles(dir,"*.tmp*");
    
            dir						= clientdatadir + File.separator + "patch-resources" + File.separator+"linux" + File.separator+"ubuntu" + File.separator+"download";
            removeDownloadFolderTempFiles(dir,"*.tmp*");

            dir						= clientdatadir + File.separator + "patch-resources" + File.separator+"mac" + File.separator+"download";
            removeDownloadFolderTempFiles(dir,"*.tmp*");
            
            dir						= clientdatadir + File.separator + "patch-resources";
            removeDownloadFolderTempFiles(dir,"*.tmp*");
        } catch (Exception e) {
            pmLogger.log(Level.INFO, "Caught exception while removing tem files from download folder : "+e);
        }
    }

    private void removeDownloadFolderTempFiles(String directory, String fileExtensions) {
        try {
            File dir = new File(directory);
            if (dir.isDirectory()) {
                // The file filter picks names such as a.tmp or a.tmp1, and the * directory filter
                // lets the walk enter every subfolder.
                Iterator files=FileUtils.iterateFiles(dir, new WildcardFilter(fileExtensions), new WildcardFilter("*"));
                while (files.hasNext()) {
                    // Each match is deleted by canonical path through the file access API; an
                    // exception stops the rest of that folder and is logged at INFO.
                    String filepath=((File)files.next()).getCanonicalPath();
                    ApiFactory.getFileAccessAPI().deleteFile(filepath);
                }
            }
        } catch (Exception ex) {
            pmLogger.log(Level.INFO, "Caught exception while removing tem files from download folder : "+ex);
        }
    }

    /**
     * Skipped entirely when direct download is enabled. Otherwise every PATCHID in
     * PatchDownloadRequest is passed as patchList to the on-premise PatchDownloadTask on the
     * asynchThreadPool, with the current time as schedulerTime. With no requests,
     * patch_download_inprogress is set to false.
     */
    private void downloadRequestedPatch() {
        try {
        	if (PatchUtil.getInstance().isDSDirectDownloadEnabled()) {
        		return;
        	}
        	pmLogger.log(Level.INFO, "initiating download for requested patches");
        	SelectQuery sq = new SelectQueryImpl(Table.getTable("PatchDownloadRequest"));
        	sq.addSelectColumn(Column.getColumn("PatchDownloadRequest", "*"));
        	DataObject dataObject = SyMUtil.getPersistence().get(sq);
        	if(!dataObject.isEmpty()){
        		ArrayList patchList = EPMPatchUtil.getInstance().getColumnValuesAsList(dataObject, "PatchDownloadRequest", "PATCHID");
        		String taskClassName = "com.me.uems.patch_mgmt.task.onpremise.PatchDownloadTask";
        		Properties taskProps = new Properties();
        		taskProps.put("patchList", patchList);
				HashMap taskInfoMap = new HashMap();
				taskInfoMap.put("schedulerTime", System.currentTimeMillis());
				ApiFactoryProvider.getSchedulerAPI().executeAsynchronously(taskClassName, taskInfoMap, taskProps, "asynchThreadPool");
        	} else {
        		PatchUtil.getInstance().setPatchDBParam("patch_download_inprogress", "false");
			}
        } catch (Exception e) {
            pmLogger.log(Level.SEVERE,"Exception occurred while initiating download for requested patches",e);
        }
    }
    
    /**
     * Writes the names conf file in client data through CustomerDBSyncTask only when the file is
     * missing, so an existing file is never refreshed here.
     */
    private void generateVMWareDetailsFile(){
        try{
            String filePath = DCMetaDataUtil.getInstance().getClientDataDir()+File.separator+"vmware-names.conf";
            File file = new File(filePath);
            if(!file.exists()){
                CustomerDBSyncTask task = new CustomerDBSyncTask();
                task.writeVmwareDetailsFile();
            }
        } catch(Exception e){
            logger.log(Level.WARNING, "Error Occurred: ", e);
        }
    }

    /**
     * One-shot EnableOneTimeROSummary flag: updates the BO patch summary, pushes the client RO
     * status, regenerates master meta for all customers and then the decline patch XMLs. The RO
     * status is the crawler param RoSummaryEnabled when that reads false; otherwise it is
     * CustomerRoSummaryValue, with a missing value read as true.
     */
    public void createROSummaryAndXml(){
        PatchUtil patchUtil = PatchUtil.getInstance();
        String roSummaryEnabled = patchUtil.getPatchDBParameter("EnableOneTimeROSummary");
        if("true".equalsIgnoreCase(roSummaryEnabled)){
            try{
                new PMServiceHandlerUtil().updateBOPatchSummary();
                String crawlerRoStatus = PatchUtil.getPatchCrawlerParameter("RoSummaryEnabled");
                // Example: crawler param missing and CustomerRoSummaryValue false gives
                // modifyClientROStatus(RoSummaryEnabled, false); crawler param false gives false
                // whatever the customer value is.
                if(crawlerRoStatus == null){
                    crawlerRoStatus = "true";
                }
                if(crawlerRoStatus.equalsIgnoreCase("false")){
                    new PMServiceHandlerUtil().modifyClientROStatus("RoSummaryEnabled", crawlerRoStatus);
                }else{
                    String customerRostatus = patchUtil.getPatchDBParameter("CustomerRoSummaryValue");
                    if(customerRostatus == null){
                        customerRostatus = "true";
                    }
                    new PMServiceHandlerUtil().modifyClientROStatus("RoSummaryEnabled", customerRostatus);
                }
               DCMetaDataUtil.getInstance().generateMasterMetaDataForAllCustomers();
                createDeclinepatchesXML();
                // The one-time flag is deleted only after the summary, status and metadata steps
                // all succeed and the decline patch XMLs have been generated.
                patchUtil.deletePatchDBDetailsParam("EnableOneTimeROSummary");
            }catch(Exception e){
                pmLogger.log(Level.SEVERE,"Exception occurred in createROandDeclinepatchesXML method ");
                logger.log(Level.WARNING, "Error Occurred: ", e);
            }
        }
    }

    /**
     * Generates the decline patch XML for the all-computers group of each customer in
     * CustomerInfoUtil's list while EnableOneTimeROSummary is true. It never clears the flag;
     * createROSummaryAndXml does that after calling it. A failure for one customer skips the
     * remaining ones.
     */
    public void createDeclinepatchesXML(){
        PatchUtil patchUtil = PatchUtil.getInstance();
        String xmlCreation = patchUtil.getPatchDBParameter("EnableOneTimeROSummary");
        if("true".equalsIgnoreCase(xmlCreation)){
            try{
                List customers = CustomerInfoUtil.getInstance().getCustomerInfoList();
                for(int i=0;i<customers.size();i++){
                    Properties customerProp = (Properties) customers.get(i);
                    Long customerId = (Long) customerProp.get("CUSTOMER_ID");
                    new PatchDeclineHandler().generateXMLforAllComputersGroup(customerId);
                }
            }catch(Exception e){
                pmLogger.log(Level.SEVERE,"Exception occurred in createDeclinepatchesXML method ");
                logger.log(Level.WARNING, "Error Occurred: ", e);
            }
        }
    }

    /**
     * One-shot APD_SCHEDULERS_CLEANUP flag: removes duplicate daily alert schedulers keyed by
     * APD_TASK_ID first, then duplicate failure alert schedulers keyed by TASK_ID.
     */
    private void cleanAndUpdateDailyAPDSchedulers(){
        String cleanupRequired = PatchUtil.getInstance().getPatchDBParameter("APD_SCHEDULERS_CLEANUP");
        if(cleanupRequired != null && cleanupRequired.equalsIgnoreCase("true")){
            try {
                cleanAndUpdateAPDSchedulers("_DailyAlertScheduler","APD_TASK_ID");
                cleanAndUpdateAPDSchedulers("_FailureAlertScheduler","TASK_ID");
                // A failed pass throws, so this flag is kept and the cleanup repeats next start.
                PatchUtil.getInstance().deletePatchDBDetailsParam("APD_SCHEDULERS_CLEANUP");
            } catch (Exception e) {
                logger.log(Level.WARNING, "Error Occurred: ", e);
            }
        }
    }

    /**
     * One-shot CLEAR_OFFICE_DEPLOY_LOG_DIR flag: for each distinct patch that has both a
     * PMPatchActions row and a PatchStoreLocation row, the folder named by its patch id under the
     * server logs dir is deleted when present, and then the flag is cleared.
     */
    private void deleteOffDepLogDir() {
        try{
        	pmLogger.log(Level.INFO, "Entered deleteOffDepLogDir()");
            String dbParamValue = PatchUtil.getInstance().getPatchDBParameter("CLEAR_OFFICE_DEPLOY_LOG_DIR");
            pmLogger.log(Level.INFO, "deleteOffDepLogDir() check CLEAR_OFFICE_DEPLOY_LOG_DIR == "+dbParamValue);
            if("true".equals(dbParamValue)){
                String logDir = System.getProperty("server.home") + File.separator + "logs" + File.separator;
                // A relative server.home starting with .. is made absolute from the parent of the
                // working directory: with working dir /opt/app/bin and server.home .., the dir
                // ../logs/ becomes /opt/app/logs/.
                if(logDir.startsWith("..")) {
                    String path = "";
                    try {
                        path = new File(".").getCanonicalPath();
                        File f1 = new File(path);						 
                        path = f1.getParent();
                        logDir = logDir.replaceFirst("..", "");
                        path = path + logDir;
                    }
                    catch (Exception e) {
                        pmLogger.log(Level.WARNING, "Exception while finding Log directory", e);
                    }
                    logDir = path;
                }
                SelectQuery query = new SelectQueryImpl(Table.getTable("PMPatchActions"));
                query.addJoin(new Join("PMPatchActions","PatchStoreLocation",new String[]{"PATCHID"},new String[]{"PATCHID"},2));
                // A null table with * selects all columns of the joined tables, and setDistinct
                // drops repeated rows from the join.
                query.addSelectColumn(new Column(null, "*"));
                query.setDistinct(true);
                
                DataObject dataObject = SyMUtil.getPersistence().get(query);
                pmLogger.log(Level.INFO, "deleteOffDepLogDir() check do empty == "+dataObject.isEmpty());
                if(!dataObject.isEmpty()){
                    Iterator iterator = dataObject.getRows("PMPatchActions");
                    while(iterator.hasNext()){
                        Row row = (Row) iterator.next();
                        Long patchId = (Long)row.get("PATCHID");
                        if(patchId !=null){
                            // Example: patch id 12345 gives a folder named 12345 under the
                            // resolved log dir; a failed delete is only logged and the loop goes
                            // on.
                            String logFileDir = logDir+File.separator+patchId;
                            if(ApiFactory.getFileAccessAPI().isFileExists(logFileDir)){
                                boolean success = ApiFactory.getFileAccessAPI().deleteDirectory(logFileDir);
                                if(success){
                                    pmLogger.log(Level.INFO,"office deployment log dir "+logFileDir+" Deletion Success");
                                }else{
                                    pmLogger.log(Level.INFO,"office deployment log dir "+logFileDir+" Deletion Failed");
                                }
                            }
                        }
                    }
                }
                PatchUtil.getInstance().deletePatchDBDetailsParam("CLEAR_OFFICE_DEPLOY_LOG_DIR");
                pmLogger.log(Level.INFO, "deleteOffDepLogDir() Exited");
            }
        }catch(Exception e){ logger.log(Level.WARNING, "Error Occurred: ", e); }
    }

    /**
     * For each duplicated key/value pair found by the grouped query over schedulers filtered on
     * SCHEDULER_NAME against the suffix, keeps the first scheduler of the sorted lookup, removes
     * the others, and renames the kept scheduler class and its schedule to task name plus suffix
     * where those names are free. When no task name is found, the kept scheduler is removed too.
     * Any failure is logged and rethrown as RuntimeException, so the caller keeps its cleanup
     * flag.
     */
    private void cleanAndUpdateAPDSchedulers(String scheduleSuffix,String keyName) {
        SelectQuery query = new SelectQueryImpl(Table.getTable("SchedulerClasses"));
        query.addJoin(new Join("SchedulerClasses", "SchedulerInputs", new String[]{"SCHEDULER_CLASS_ID"}, new String[]{"SCHEDULER_INPUT_ID"}, 2));
        Criteria crit = new Criteria(Column.getColumn("SchedulerInputs","KEY"),keyName,0);
        crit = crit.and(new Criteria(Column.getColumn("SchedulerClasses","SCHEDULER_NAME"),scheduleSuffix,11,false));
        query.setCriteria(crit);
        query.addSelectColumn(Column.getColumn("SchedulerInputs","KEY"));
        query.addSelectColumn(Column.getColumn("SchedulerInputs","VALUE"));
        // group by key and value, keeping only duplicated entries
        Column totalre = new Column(null,"*").count();
        Criteria criteria = new Criteria(totalre,1, 5);
        ArrayList groupList = new ArrayList();
        groupList.add(Column.getColumn("SchedulerInputs", "KEY"));
        groupList.add(Column.getColumn("SchedulerInputs","VALUE"));
        GroupByClause groupBy = new GroupByClause(groupList, criteria);
        query.setGroupByClause(groupBy);

        RelationalAPI relapi = RelationalAPI.getInstance();
        Connection conn = null;
        DataSet ds=null;
        ArrayList<Hashtable> schedulers = new ArrayList<Hashtable>();
        try{
            conn = relapi.getConnection();
            ds = relapi.executeQuery(query,conn);

            // getValue(1) and getValue(2) read the select columns in the order added: KEY, then
            // VALUE.
            while(ds.next()) {
                Hashtable a = new Hashtable();
                String key = (String)ds.getValue(1);
                String value = (String)ds.getValue(2);
                a.put("key",key);
                a.put("value",value);
                schedulers.add(a);
            }
            // The finally block closes ds and conn again on every path, including when the read
            // loop throws.
            ds.close();
            for(int i=0;i<schedulers.size();i++){
                Hashtable a = schedulers.get(i);
                String key = (String) a.get("key");
                String value = (String) a.get("value");

                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("SchedulerClasses"));
                selectQuery.addJoin(new Join("SchedulerClasses", "SchedulerInputs", new String[]{"SCHEDULER_CLASS_ID"}, new String[]{"SCHEDULER_INPUT_ID"}, 2));
                selectQuery.addJoin(new Join("SchedulerClasses", "ScheduledTaskDetails", new String[]{"SCHEDULER_CLASS_ID"}, new String[]{"SCHEDULER_CLASS_ID"}, 2));
                selectQuery.addJoin(new Join("ScheduledTaskDetails", "Schedule", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, 2));
                Criteria crite = new Criteria(Column.getColumn("SchedulerInputs", "KEY"), key, 0);
                crite = crite.and(new Criteria(Column.getColumn("SchedulerInputs", "VALUE"), value, 0));
                selectQuery.setCriteria(crite);
                selectQuery.addSelectColumn(Column.getColumn("ScheduledTaskDetails", "*"));
                // This sort decides which scheduler comes first and so which one survives; every
                // other class id found for the pair is removed.
                SortColumn sortColumn = new SortColumn(Column.getColumn("ScheduledTaskDetails", "SCHEDULER_CLASS_ID"), false);
                selectQuery.addSortColumn(sortColumn);
                DataObject dataObject = DataAccess.get(selectQuery);
                if (!dataObject.isEmpty()) {
                    Long firstSchedulerClassId = (Long) dataObject.getFirstValue("ScheduledTaskDetails", "SCHEDULER_CLASS_ID");
                    Long firstScheduleId = (Long) dataObject.getFirstValue("ScheduledTaskDetails", "SCHEDULE_ID");

                    Iterator itr = dataObject.getRows("ScheduledTaskDetails");
                    while (itr.hasNext()) {
                        Row r = (Row) itr.next();
                        Long schedulerclassId = (Long) r.get("SCHEDULER_CLASS_ID");
                        if (!Objects.equals(firstSchedulerClassId, schedulerclassId)) {
                            ApiFactoryProvider.getSchedulerAPI().removeScheduler(schedulerclassId);
                            pmLogger.log(Level.INFO, "removing scheduler with schedulerClassId " + schedulerclassId);
                        }
                    }
                    // The value is parsed as a task id; a non-numeric value throws, which ends
                    // this pass and is rethrown.
                    String taskName = TaskUtil.getInstance().getTaskNamefromTaskID(Long.valueOf(value));
                    if (taskName != null) {
                        // Example: task name T with suffix _DailyAlertScheduler gives
                        // T_DailyAlertScheduler; the scheduler class and the schedule are each
                        // renamed to it only when no row already has that name.
                        String scheduleName = taskName + scheduleSuffix;
                        int scheduleClassesCount = DBUtil.getRecordCount("SchedulerClasses", "SCHEDULER_NAME", new Criteria(Column.getColumn("SchedulerClasses", "SCHEDULER_NAME"), scheduleName, 0));
                        if (scheduleClassesCount <= 0) {
                            UpdateQuery updateQuery = new UpdateQueryImpl("SchedulerClasses");
                            Criteria cr = new Criteria(new Column("SchedulerClasses", "SCHEDULER_CLASS_ID"), firstSchedulerClassId, 0);
                            updateQuery.setCriteria(cr);
                            updateQuery.setUpdateColumn("SCHEDULER_NAME", scheduleName);
                            SyMUtil.getPersistence().update(updateQuery);
                            pmLogger.log(Level.INFO, "SCHEDULERCLASSES.SCHEDULER_NAME updated to  " + scheduleName);
                        } else {
                            pmLogger.log(Level.INFO, "SCHEDULERCLASSES.SCHEDULE_NAME not updated as entry already exists  " + scheduleName);
                        }
                        int scheduleCount = DBUtil.getRecordCount("Schedule", "SCHEDULE_NAME", new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), scheduleName, 0));
                        if (scheduleCount <= 0) {
                            UpdateQuery updateQuery1 = new UpdateQueryImpl("Schedule");
                            Criteria cr1 = new Criteria(new Column("Schedule", "SCHEDULE_ID"), firstScheduleId, 0);
                            updateQuery1.setCriteria(cr1);
                            updateQuery1.setUpdateColumn("SCHEDULE_NAME", scheduleName);
                            SyMUtil.getPersistence().update(updateQuery1);
                            pmLogger.log(Level.INFO, "SCHEDULE.SCHEDULE_NAME updated to  " + scheduleName);
                        } else {
                            pmLogger.log(Level.INFO, "SCHEDULE.SCHEDULE_NAME not updated as entry already exists  " + scheduleName);
                        }

                    } else {
                        ApiFactoryProvider.getSchedulerAPI().removeScheduler(firstSchedulerClassId);
                    }
                }
            }
        }catch(Exception e){
            logger.log(Level.WARNING, "Error Occurred: ", e);
            throw new RuntimeException(e);
        } finally{
            try{
                if(ds!=null){
                    ds.close();
                }
                if(conn!=null){
                    conn.close();
                }
            }catch(Exception ex){
                ex.printStackTrace();
            }
        }
   }

	/**
	 * Handles downloads left in progress, in three passes over file dependency, patch store and
	 * package download rows with STATUS_ID 220: each row is moved to 223 with the
	 * inprogress_to_failed remark and no arguments, and the affected patches get new patch
	 * versions. If any pass found rows, product XML, global meta and customer meta for the
	 * affected platforms are regenerated.
	 */
	private void handleInprogressDownloadStatus() throws Exception {
		try {
		    Set<Long> patchIdsToCheckPlatform = new HashSet<>();
			// startTime is captured before any row changes and is passed to generateProductXML at
			// the end.
			Long startTime = PatchUtil.getInstance().getTimeInSeconds();
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("FileStoreLocation"));
			selectQuery.addJoin(new Join("FileStoreLocation", "PatchToDepFiles", new String[] { "FILE_ID" },
					new String[] { "FILE_ID" }, 2));
			selectQuery.setCriteria(
					new Criteria(Column.getColumn("FileStoreLocation", "STATUS_ID"), Integer.valueOf(220),
							0));
			selectQuery.addSelectColumn(Column.getColumn("PatchToDepFiles", "PATCHID"));
			selectQuery.addSelectColumn(Column.getColumn("PatchToDepFiles", "FILE_ID"));
			selectQuery.addSelectColumn(Column.getColumn("PatchToDepFiles", "LANGUAGEID"));
			DataObject dataObject = DataAccess.get(selectQuery);

			if (!dataObject.isEmpty()) {
				ArrayList<Long> patchIds = new ArrayList<Long>();
				// Set on the field, not a local, as soon as any pass finds rows.
				regenerateXML = true;
				Iterator itr = dataObject.getRows("PatchToDepFiles");
				while (itr.hasNext()) {
					Row r = (Row) itr.next();
					Long patchId = (Long) r.get("PATCHID");
					patchIds.add(patchId);
					Long fileId = (Long) r.get("FILE_ID");
					// Each file is updated with its own query, one round trip per row.
					UpdateQuery updateQuery = new UpdateQueryImpl("FileStoreLocation");
					updateQuery.setUpdateColumn("STATUS_ID", 223);
					updateQuery.setUpdateColumn("REMARKS", "dc.patch.download_window.inprogress_to_failed");
					updateQuery.setUpdateColumn("REMARKS_ARGS", null);
					updateQuery.setCriteria(new Criteria(Column.getColumn("FileStoreLocation", "FILE_ID"), fileId,
							0));
					DataAccess.update(updateQuery);
				}
				// A patch id can appear once per file in this list; the set below merges
				// duplicates for the platform lookup.
				Long[] patchList = patchIds.toArray(new Long[0]);
                patchIdsToCheckPlatform.addAll(patchIds);
				PatchHandler.getInstance().addOrUpdatePatchVersion(patchList);
			}

			selectQuery = new SelectQueryImpl(Table.getTable("PatchStoreLocation"));
			selectQuery.setCriteria(new Criteria(Column.getColumn("PatchStoreLocation", "STATUS_ID"),
					Integer.valueOf(220), 0));
			selectQuery.addSelectColumn(Column.getColumn("PatchStoreLocation", "PATCHID"));
			selectQuery.addSelectColumn(Column.getColumn("PatchStoreLocation", "LANGUAGEID"));
			dataObject = DataAccess.get(selectQuery);

			if (!dataObject.isEmpty()) {
				regenerateXML = true;
				Iterator itr = dataObject.getRows("PatchStoreLocation");
				ArrayList<Long> patchIds = new ArrayList<Long>();
				while (itr.hasNext()) {
					Row r = (Row) itr.next();
					Long patchId = (Long) r.get("PATCHID");
					patchIds.add(patchId);
					// The update is keyed by patch id and language together, so each language copy
					// of a patch is changed separately.
					int languageId = (Integer) r.get("LANGUAGEID");
					UpdateQuery updateQuery = new UpdateQueryImpl("PatchStoreLocation");
					updateQuery.setUpdateColumn("STATUS_ID", 223);
					updateQuery.setUpdateColumn("STATUS", "DLOAD_FAILED");
					updateQuery.setUpdateColumn("REMARKS", "dc.patch.download_window.inprogress_to_failed");
					updateQuery.setUpdateColumn("REMARKS_ARGS", null);
					updateQuery.setCriteria(new Criteria(Column.getColumn("PatchStoreLocation", "PATCHID"), patchId,
							0).and(new Criteria(Column.getColumn("PatchStoreLocation", "LANGUAGEID"),
									languageId, 0)));
					DataAccess.update(updateQuery);
				}
				Long[] patchList = patchIds.toArray(new Long[0]);
                patchIdsToCheckPlatform.addAll(patchIds);
				PatchHandler.getInstance().addOrUpdatePatchVersion(patchList);
			}

			selectQuery = new SelectQueryImpl(Table.getTable("PackageDownloadStatus"));
			selectQuery.addJoin(new Join("PackageDownloadStatus", "PackageInfo",
					new String[] { "PACKAGE_ID" }, new String[] { "PACKAGE_ID" }, 2));
			selectQuery.setCriteria(new Criteria(Column.getColumn("PackageDownloadStatus", "STATUS_ID"),
					Integer.valueOf(220), 0));
			selectQuery.addSelectColumn(Column.getColumn("PackageDownloadStatus", "PACKAGE_ID"));
			dataObject = DataAccess.get(selectQuery);

			if (!dataObject.isEmpty()) {
				regenerateXML = true;
				ArrayList<Long> packageIds = new ArrayList<Long>();
				Iterator itr = dataObject.getRows("PackageDownloadStatus");
				while (itr.hasNext()) {
					Row r = (Row) itr.next();
					Long packageId = (Long) r.get("PACKAGE_ID");
					packageIds.add(packageId);
					UpdateQuery updateQuery = new UpdateQueryImpl("PackageDownloadStatus");
					updateQuery.setUpdateColumn("STATUS_ID", 223);
					updateQuery.setUpdateColumn("REMARKS", "dc.patch.download_window.inprogress_to_failed");
					updateQuery.setUpdateColumn("REMARKS_ARGS", null);
					updateQuery.setCriteria(new Criteria(Column.getColumn("PackageDownloadStatus", "PACKAGE_ID"),
							packageId, 0));
					DataAccess.update(updateQuery);
				}

				// Package ids are mapped to their patches through DownloadUtil, and those patches
				// join the set for the platform lookup.
				Long[] patchesList = new DownloadUtil().getPatchListForPackage(packageIds);
                patchIdsToCheckPlatform.addAll(Arrays.stream(patchesList).collect(Collectors.toSet()));
				PatchHandler.getInstance().addOrUpdatePatchVersion(patchesList);
			}
			if (regenerateXML) {
                PatchHandler patchhandler = PatchHandler.getInstance();
                patchhandler.generateProductXML(startTime);
                DCMetaDataUtil.getInstance().generateGlobalMetaData();
                // The merged patch ids go to the lookup as an Object array; a null result skips
                // the customer meta update.
                int[] platformIds = PatchUtil.getInstance().getPlatformIdsForPatchId(patchIdsToCheckPlatform.toArray());
                if(platformIds != null) {
                    PatchUtil.addOrUpdateCustomerMetaForGlobalMetaDataChanges(platformIds,true);
                }
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "Error Occurred: ", e);
		}
	}
	
	
	/**
	 * Creates PatchProductZipGenerationScheduler, an hourly type schedule with a five-minute
	 * period that does not skip missed runs, when it does not exist. Separately, when
	 * PATCH_PRODUCTS_ZIP_GENERATED_TIME is missing, it is seeded with the largest PMProductVersion
	 * VERSION, or 0 when there is none; an existing value is kept.
	 */
	private void checkAndCreateProductXMLScheduler(){
		   
		try{
			Boolean isSchCreated = ApiFactoryProvider.getSchedulerAPI().isScheduleCreated("PatchProductZipGenerationScheduler");
			if(!isSchCreated){
				logger.log(Level.INFO, "PatchProductZipGenerationScheduler is not Scheduled. Hence initiated to schedule the same.");
				HashMap schedulerProps = new HashMap();
				schedulerProps.put("workEngineId" , "PatchManagement");
				schedulerProps.put("workflowName" , "PatchProductZipGeneration");
				schedulerProps.put("schedulerName", "PatchProductZipGenerationScheduler");
				schedulerProps.put("taskName", "PatchProductZipGenerationTask");
				schedulerProps.put("className" , "com.me.uems.patch_mgmt.task.onpremise.PatchProductsZipGenerationTask");
				schedulerProps.put("description", "scheduled to execute every 5 minutes");
				schedulerProps.put("schType", "Hourly");
				schedulerProps.put("timePeriod", "5");
				schedulerProps.put("unitOfTime", "minutes");
				schedulerProps.put("skip_missed_schedule","false");
				ApiFactoryProvider.getSchedulerAPI().createScheduler(schedulerProps);
			}
			String zipGeneratedTimeStr = PatchUtil.getInstance().getPatchDBParameter("PATCH_PRODUCTS_ZIP_GENERATED_TIME");
			if(zipGeneratedTimeStr == null){
				Long maxOfValue = (Long) DBUtil.getMaxOfValue("PMProductVersion", "VERSION", null);
				if(maxOfValue == null){
					maxOfValue = 0L;
				}
				PatchUtil.getInstance().setPatchDBParam("PATCH_PRODUCTS_ZIP_GENERATED_TIME", String.valueOf(maxOfValue));
			}
		} catch(Exception e) {
			logger.log(Level.WARNING, "Error Occurred: ", e);
			logger.log(Level.INFO, "Error while creating PatchProductZipGenerationScheduler");
		}
	    } 
	 
	/**
	 * Optional only wraps the null check: a missing REGENERATE_DOMAIN_META flag does nothing, and
	 * the flag is cleared only after reGenerateDomainMeta returns for the exact, case-sensitive
	 * value true. No catch here, so an exception ends the first block of handleOrg.
	 */
	private void regenDomainMeta() {
		Optional<String> regenRequired = Optional.ofNullable(PatchUtil.getInstance().getPatchDBParameter("REGENERATE_DOMAIN_META"));
		regenRequired.ifPresent(status -> {
			if ("true".equals(status)) {
				PMServiceHandlerUtil.reGenerateDomainMeta();
				PatchUtil.getInstance().deletePatchDBDetailsParam("REGENERATE_DOMAIN_META");
			}
		});
	}
    
    private void handleTPThreatScannerInprogressSyncStatus()
    {
        try
        {
            // A threat scanner sync status still reading inprogress at start is set to failed, and
            // error code 110058 is stored as text in the sync error code param.
            String syncStatus = SolutionUtil.getInstance().getIntegrationParamsValue("threatScannerSyncStatus");
            if (syncStatus != null && syncStatus.equals("inprogress"))
            {
                SolutionUtil.getInstance().updateIntegrationParameter("threatScannerSyncStatus", "failed");
                SolutionUtil.getInstance().updateIntegrationParameter("tenableIOSyncErrorCode",String.valueOf(110058));
            }
        }
        catch (Exception e)
        {
            logger.log(Level.INFO, "Error while handling TPThreatScannerInprogressSyncStatus",e);
        }
 
    }
 
    /**
     * Runs when UPDATE_UPLOAD_PATCH_CHECKSUM exists, with any value. A joined update first copies
     * CHECKSUM and CHECKSUM_TYPE into UploadedPatchDetails from BinaryChecksumValues through
     * PMPatchLocation and CSToPatch. Rows whose CHECKSUM is still -- then get an MD5 computed from
     * their store file when it exists. Finally the uploaded patch JSON is regenerated and the flag
     * row is deleted.
     */
    private void updateChecksumForUploadPatch() {
		try {
			String param = PatchUtil.getInstance().getPatchDBParameter("UPDATE_UPLOAD_PATCH_CHECKSUM");
			if(param == null) {
				return;
			}
			logger.log(Level.INFO, "In updateChecksumForUploadPatch function.");

			//Update usign DB query
			UpdateQuery updateQuery = new UpdateQueryImpl("UploadedPatchDetails");

			Join join1 = new Join("UploadedPatchDetails", "PMPatchLocation", new String[] { "PATCH_ID" },
					new String[] { "PATCHID" }, 2);

			Join join2 = new Join("PMPatchLocation", "CSToPatch", new String[] { "PMLOCATIONID" },
					new String[] { "PMLOCATIONID" }, 2);

			Join join3 = new Join("CSToPatch", "BinaryChecksumValues", new String[] { "CHECKSUM_ID" },
					new String[] { "CHECKSUM_ID" }, 2);

			updateQuery.addJoin(join1);
			updateQuery.addJoin(join2);
			updateQuery.addJoin(join3);

			// The update sets columns from another table's columns through the three joins, so
			// only uploaded patches that reach a checksum row change here.
			updateQuery.setUpdateColumn("CHECKSUM", new Column("BinaryChecksumValues", "CHECKSUM_VAL"));
			updateQuery.setUpdateColumn("CHECKSUM_TYPE", new Column("BinaryChecksumValues", "CHECKSUM_TYPE"));
			
			SyMUtil.getPersistence().update(updateQuery);
			
			logger.log(Level.INFO, "Updated checksum in UploadPatchDetails from BinaryChecksumVaules");
			
			
			///Get temp upload patches
			SelectQueryImpl uploadPatchQuery = new SelectQueryImpl(Table.getTable("UploadedPatchDetails"));
			uploadPatchQuery.addSelectColumn(new Column(null, "*"));

			Criteria criteria = new Criteria(new Column("UploadedPatchDetails","CHECKSUM"), "--", 0);
			uploadPatchQuery.setCriteria(criteria);

			DataObject uploadPatchDO = SyMUtil.getPersistence().get(uploadPatchQuery);
			
			String localStoreDir = SyMUtil.getSyMParameter("storedir");
			String filename, storeFilePath;
			
			Iterator iterator = uploadPatchDO.getRows("UploadedPatchDetails");
			while (iterator.hasNext()) {
				Row row = (Row) iterator.next();
				filename = (String) row.get("EXTERNAL_DOWNLOAD_URL");
				// The file name part is cut from EXTERNAL_DOWNLOAD_URL at its last slash and
				// joined to storedir.
				filename = filename.substring(filename.lastIndexOf("/"));
				storeFilePath = localStoreDir + File.separator + filename;
				logger.log(Level.INFO, "Calaculating Checksum for patch - "+storeFilePath);
				
				 // if file is not there in store, then can't do much
                if (ApiFactoryProvider.getFileAccessAPI().isFileExists(storeFilePath)) {
                	String checksum = ChecksumProvider.getInstance().GetMD5HashFromFile(storeFilePath);
                	// Only rows whose store file exists are changed; the others keep -- in
                	// CHECKSUM.
                	row.set("CHECKSUM",checksum);
                	row.set("CHECKSUM_TYPE","MD5");
                	uploadPatchDO.updateRow(row);
                }
                
			}
			
			SyMUtil.getPersistence().update(uploadPatchDO);
			
			PatchUploadUtil.generateUploadedPatchJSON(new ArrayList<>(PatchUploadUtil.getPlatformIdsForUploadedPatches()));
			
			Criteria deleteParamCrit = new Criteria(Column.getColumn("PatchDBDetails", "PARAM_NAME"), "UPDATE_UPLOAD_PATCH_CHECKSUM", 0);
			// The flag is cleared by a direct delete on this criteria, and only after the JSON has
			// been regenerated.
			SyMUtil.getPersistence().delete(deleteParamCrit);
			
			logger.log(Level.INFO, "Update Checksum for all uploaded patches and Deleted UPDATE_UPLOAD_PATCH_CHECKSUM params from SystemParam.");

        } catch(Exception e) {
            logger.log(Level.SEVERE, "Exception in PMServiceHandler.updateChecksumForUploadPatch funation "+ e);
        }
		logger.log(Level.INFO, "updateChecksumForUploadPatch function executed.");
	}
	
    private void resumeOfflineMetaDownload(){
    	String offlinemetaDownloadStatus = new LinuxOfflineMetaUtil().getOfflineMetaParam("offlineMetaDownloadStatus", ""); 
    	// Status 220, logged here as in-progress, starts the Linux offline meta task again with a
    	// null argument.
    	if(offlinemetaDownloadStatus.equalsIgnoreCase(String.valueOf(220))){
   		 logger.log(Level.INFO, "Linux Offlinemeta download was in-progress. so initiated again");
   		 new LinuxOfflineMetaUtil().invokeLinuxOfflineMetaTask(null);
    	}
    }
    
    /**
     * One-shot OSDetectionMovement flag: runs OSDetectionMovementForAllCustomers and then clears
     * the flag; the value must be exactly true. There is no catch here; handleOrg logs any
     * failure.
     */
    private void osDetectionMovement() {
    	String osDetectionMovement = PatchUtil.getInstance().getPatchDBParameter("OSDetectionMovement");
    	pmLogger.log(Level.INFO, "OSDetectionMovement : "+osDetectionMovement);
    	if(osDetectionMovement != null && osDetectionMovement.equals("true")) {        		
    		pmLogger.log(Level.INFO, "OS-DetectionMovement Start");
    		PatchPPMHandler patchPPMHandler = new PatchPPMHandler();   
    		patchPPMHandler.OSDetectionMovementForAllCustomers();
    		PatchUtil.getInstance().deletePatchDBDetailsParam("OSDetectionMovement");
    		pmLogger.log(Level.INFO, "OS-DetectionMovement completed");        		
    	}else {
    		pmLogger.log(Level.INFO, "OSDetectionMovement is empty");
    	}
    }

	/**
	 * One-shot CPSUpdateRequired flag: runs the CPS new-flow migration and then clears the flag;
	 * exceptions are logged at INFO and the flag stays for the next start.
	 */
	public void customerPatchStatusHandling() {
		try {
			pmLogger.log(Level.INFO, "Entered into customerPatchStatusHandling");
			String cpsUpdateRequired = PatchUtil.getInstance().getPatchDBParameter("CPSUpdateRequired");
			pmLogger.log(Level.INFO, "CPSUpdateRequired : " + cpsUpdateRequired);
			if (cpsUpdateRequired != null && (Boolean.valueOf(cpsUpdateRequired))) {
				PatchPPMHandler ppmHandlerObject = new PatchPPMHandler();
				ppmHandlerObject.cpsNewFlowMigration();
				PatchUtil.getInstance().deletePatchDBDetailsParam("CPSUpdateRequired");
				pmLogger.log(Level.INFO, "deleted CPSUpdateRequired param from patchDBDetailsTable : "+ cpsUpdateRequired);
			}
		} catch (Exception e) {
			pmLogger.log(Level.INFO, "Exception in customerPatchStatusHandling", e);
		}
	}

	/**
	 * When its cleanup flag is true, the downloadTool folder under lib is emptied while its new
	 * subfolder and the external download tool DLL folder are kept: both are moved to
	 * lib/PatchTemp, the tool folder's files are deleted, and the backups are moved back. The old
	 * package zip is then renamed to the new package name, or deleted when that name already
	 * exists, and the crawler params and flag are cleared. Without the old zip only the params and
	 * flag are cleared.
	 */
	public void cleanupChromePackage() {
		String isChromePackageCleanupRequired = PatchUtil.getInstance().getPatchDBParameter("isChromePackageCleanupRequired");
		if(Boolean.parseBoolean(isChromePackageCleanupRequired)){
			pmLogger.log(Level.INFO, "Entered cleanupChromePackage ");
			// All these paths are relative to the working directory: one level up, then lib.
			String toolLocation = ".." + File.separator + "lib" + File.separator + "downloadTool";
			String toolDownloadLocation = ".." + File.separator + "lib" + File.separator + "downloadTool" + File.separator + "new";
			String tempLocationForChromePackage = ".." + File.separator + "lib" + File.separator + "PatchTemp" + File.separator + "new";
			String tempLocationForDownloadTool = ".." + File.separator + "lib" + File.separator + "PatchTemp" + File.separator + "DownloadTool";
	
			String oldChromePackageName = ".." + File.separator + "lib" + File.separator + "downloadTool" + File.separator + "new" + File.separator + "chrome-package.zip";
			String newChromePackageName = ".." + File.separator + "lib" + File.separator + "downloadTool" + File.separator + "new" + File.separator + "UEMS-ChromePackage.zip";

			String TOOL_NEW_ZIP_FILE	 = ".." + File.separator + "lib" + File.separator + "downloadTool" + File.separator + "new" + File.separator + "ExternalDownloadTool.zip";
			String EXTERNAL_DOWNLOAD_TOOL_PATH = ExternalDLLUtil.getExternalDownloadToolDLLDir();
			ExternalDLLUtil externalDLLUtil = new ExternalDLLUtil();
			// The two pending flags record which backups sit in PatchTemp; the finally block reads
			// them to move those files back.
			boolean isChromeBackupPending = false;
			boolean isToolBackupPending = false;
			try {
				/*
				* if chrome-package.zip exist copy the files in downloadTool -> new to Temp location and try to delete
				*
				* */
				if (ApiFactoryProvider.getFileAccessAPI().isFileExists(oldChromePackageName)) {
					// Nothing moves unless the process check returns true; otherwise only a log
					// line is written and the flag stays.
					if (ExternalDLLUtil.isChromiumProcessKilled(Boolean.FALSE)) {
						logger.log(Level.INFO, "Proceed to Cleanup Old Files");
						/*
						 * check Temp Location for Chrome package is available if not create the Folder
						 * */
						boolean isDirectoryAvailable = ApiFactoryProvider.getFileAccessAPI().isDirectory(tempLocationForChromePackage);
						if (!isDirectoryAvailable) {
							boolean isTempChromeDirectoryCreated = ApiFactoryProvider.getFileAccessAPI().createDirectory(tempLocationForChromePackage);
							if (!isTempChromeDirectoryCreated) {
								logger.log(Level.INFO, "Director Creation Failed : " + tempLocationForChromePackage);
								return;
							}
						}
		
						/*
						 * Copy all the files to Temp location for bakcup.
						 * */
						boolean isFileMoved = ApiFactoryProvider.getFileAccessAPI().moveFile(toolDownloadLocation, tempLocationForChromePackage, StandardCopyOption.REPLACE_EXISTING);
						// Once the new folder sits in PatchTemp, its backup counts as pending
						// until it is moved back.
						isChromeBackupPending = isFileMoved;
						/*
						* Backup the ExternalDownloadTool.dlls Also
						* */
						boolean isDownloadToolAvailable = ApiFactoryProvider.getFileAccessAPI().isDirectory(EXTERNAL_DOWNLOAD_TOOL_PATH);
						boolean isDownloadToolMoveSuccess = false;
						if (isDownloadToolAvailable) {
							// The temp tool folder is used if it exists or can be created; if
							// neither, the method returns and the finally block restores the
							// package backup.
							if (ApiFactoryProvider.getFileAccessAPI().isDirectory(tempLocationForDownloadTool)
									|| ApiFactoryProvider.getFileAccessAPI().createDirectory(tempLocationForDownloadTool)) {
								if (ApiFactoryProvider.getFileAccessAPI().moveFile(EXTERNAL_DOWNLOAD_TOOL_PATH, tempLocationForDownloadTool, StandardCopyOption.REPLACE_EXISTING)) {
									isDownloadToolMoveSuccess = true;
									isToolBackupPending = true;
									logger.log(Level.INFO, "Files are Moved form : " + EXTERNAL_DOWNLOAD_TOOL_PATH + " to : " + tempLocationForDownloadTool);
								}
							} else {
								logger.log(Level.INFO, "Director Creation Failed : " + tempLocationForChromePackage);
								return;
							}
						} else {
							logger.log(Level.INFO, "Download Tool Not Available");
						}
						/*
						* If all file CopyOperation is Successful Then Cleanup the Tool Directory
						* If Anything fails Do Nothing
						* */
						if (isFileMoved && (!isDownloadToolAvailable || isDownloadToolMoveSuccess)) {
							logger.log(Level.INFO, "Files are Moved form : " + toolDownloadLocation + " to : " + tempLocationForChromePackage);
							boolean isDeletedOldFiles = ApiFactoryProvider.getFileAccessAPI().deleteFilesInDirectory(toolLocation, false);
		
							if (isDeletedOldFiles) {
								logger.log(Level.INFO, "Old files ins this directory : " + toolLocation + " as  deleted");
								boolean isChromePackageMoved = ApiFactoryProvider.getFileAccessAPI().moveFile(tempLocationForChromePackage, toolDownloadLocation, StandardCopyOption.REPLACE_EXISTING);
								// A successful move back clears the pending package backup; a
								// failed one leaves it for the finally block to retry.
								isChromeBackupPending = !isChromePackageMoved;
								if (isChromePackageMoved) {
									logger.log(Level.INFO, "Files are moved from : " + tempLocationForChromePackage + " to  : " + toolDownloadLocation);
									logger.log(Level.INFO, "chrome-package.zip is Exist in location  : " + oldChromePackageName);
									if (ApiFactoryProvider.getFileAccessAPI().isFileExists(newChromePackageName)) {
										logger.log(Level.INFO, "New ChromePackage Available Deleting Old Chrome Package");
										ApiFactoryProvider.getFileAccessAPI().deleteFile(oldChromePackageName);
									} else {
										logger.log(Level.INFO, "Old ChromePackage Renamed to : " + newChromePackageName);
										ApiFactoryProvider.getFileAccessAPI().renameFolder(oldChromePackageName, newChromePackageName);
									}
									boolean isToolZipAvailable = ApiFactoryProvider.getFileAccessAPI().isFileExists(TOOL_NEW_ZIP_FILE);
									// The new tool status is set only when the tool zip exists and
									// the status is not yet set; the else log also fires when the
									// zip is missing.
									if (isToolZipAvailable && !externalDLLUtil.getNewEDToolAvailableStatus()) {
										externalDLLUtil.setNewEDToolAvailableStatus(Boolean.TRUE);
									} else {
										logger.log(Level.INFO, "Already NewEDToolAvailableStatus is True");
									}
					                // Params and flag are cleared only after the package folder is
					                // back in place.
					                DBCrawlerSyncUtil.deleteStaticCrawlerParam("CHROME_PACKAGE_UPDATE_STATUS");
					                DBCrawlerSyncUtil.deleteStaticCrawlerParam("chrome_package_last_downloaded_time");
									PatchUtil.getInstance().deletePatchDBDetailsParam("isChromePackageCleanupRequired");
								} else {
									logger.log(Level.INFO, "Temp To Download Tool chrome package copy Failed Temp Location : " + tempLocationForChromePackage + " to Tool Location : " + toolDownloadLocation);
								}
		
								if (isDownloadToolMoveSuccess) {
									boolean isDownloadToolMoved = ApiFactoryProvider.getFileAccessAPI().moveFile(tempLocationForDownloadTool, EXTERNAL_DOWNLOAD_TOOL_PATH, StandardCopyOption.REPLACE_EXISTING);
									// The tool backup counts as handled even when this move fails,
									// so the finally block does not retry it; instead, outside a
									// closed network, the external-downloader version is updated
									// for sync.
									isToolBackupPending = false;
									if (!isDownloadToolMoved) {
										if (!DownloadManager.getInstance().isClosedNetwork()) {
											PatchPPMHandler.updateVersionForSync(new String[] {"external-downloader"}, new String[] {"external-downloader"});
									}
					                } else {
										logger.log(Level.INFO, "Files are moved from : " + tempLocationForDownloadTool + " to  : " + EXTERNAL_DOWNLOAD_TOOL_PATH);
									}
								}
							} else {
								logger.log(Level.INFO, "Tool Directory : " + toolLocation + " Files not deleted");
							}
						} else {
							logger.log(Level.INFO, "File Backup Not Completed");
						}
					} else {
						logger.log(Level.INFO, "ChromiumProcess Not killed");
					}
				} else {
					logger.log(Level.INFO, "Chrome Package Not Available");
	                DBCrawlerSyncUtil.deleteStaticCrawlerParam("CHROME_PACKAGE_UPDATE_STATUS");
	                DBCrawlerSyncUtil.deleteStaticCrawlerParam("chrome_package_last_downloaded_time");
					PatchUtil.getInstance().deletePatchDBDetailsParam("isChromePackageCleanupRequired");
				}
			// On a closed network any old package zip under conf/CRSData/updatedb/dc-crs is
			// deleted too; this runs whether or not the steps above moved anything, unless the
			// method returned early.
			if(DownloadManager.getInstance().isClosedNetwork()) {
				String oldChromePackageFilePathForCN = System.getProperty("server.home")+File.separator+"conf"+File.separator+"CRSData"+File.separator+"updatedb"+File.separator+"dc-crs"+File.separator+"chrome-package.zip";
				if(ApiFactoryProvider.getFileAccessAPI().isFileExists(oldChromePackageFilePathForCN)) {
					logger.log(Level.INFO, oldChromePackageFilePathForCN + " is Exist" );
					boolean isDeleted	=	ApiFactoryProvider.getFileAccessAPI().deleteFile(oldChromePackageFilePathForCN,true);
					logger.log(Level.INFO, oldChromePackageFilePathForCN + " Deleted status : " +isDeleted);

				}
			}
			} catch (Exception e) {
				logger.log(Level.WARNING, "Caught Exception ", e);
			} finally {
				try {
					// Moves back any backup still held in PatchTemp, then removes the whole
					// PatchTemp tree once nothing is left unrestored.
					boolean isBackupRestored = true;
					if (isChromeBackupPending) {
						isBackupRestored = ApiFactoryProvider.getFileAccessAPI().moveFile(tempLocationForChromePackage, toolDownloadLocation, StandardCopyOption.REPLACE_EXISTING);
					}
					if (isToolBackupPending) {
						// Example: package restore true and tool restore false gives false, so
						// PatchTemp and its tool backup stay in place.
						isBackupRestored = ApiFactoryProvider.getFileAccessAPI().moveFile(tempLocationForDownloadTool, EXTERNAL_DOWNLOAD_TOOL_PATH, StandardCopyOption.REPLACE_EXISTING) && isBackupRestored;
					}
					if (isBackupRestored) {
						ApiFactoryProvider.getFileAccessAPI().deleteDirectory(".." + File.separator + "lib" + File.separator + "PatchTemp");
					}
				} catch (Exception e) {
					logger.log(Level.WARNING, "Caught Exception ", e);
				}
			}
		// This exit log is written only when the cleanup flag was true.
		pmLogger.log(Level.INFO, "Exited cleanupChromePackage ");
		}
	}
}
