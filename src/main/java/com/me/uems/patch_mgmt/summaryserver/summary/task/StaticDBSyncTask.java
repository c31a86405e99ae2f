/*
 * Runs the static patch database sync: it optionally wipes the patch module tables, downloads the
 * required files, then syncs the Windows, Mac, Linux and software management modules in sequence
 * and records the outcome in report parameters, crawler parameters and the task record.
 * performStaticSync is the entry point; it claims the "patch" sync-running flag, downloads files
 * and then calls downloadSQLData, which does the per-module sync. Both methods share the instance
 * fields taskId, syncHandler and remarks, so performStaticSync must run first to set them. Most
 * data flows through the PatchDBSyncBean, which is filled in step by step and returned to the
 * caller.
 */
package com.me.uems.patch_mgmt.summaryserver.summary.task;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.i18n.I18N;
import com.adventnet.sym.server.crawler.DBCrawlerSyncUtil;
import com.adventnet.sym.server.crawler.DBSyncDownloadUtil;
import com.adventnet.sym.server.crawler.DBSyncHandler;
import com.adventnet.sym.server.crawler.util.SyncModule;
import com.adventnet.sym.server.message.MessageBoard;
import com.adventnet.sym.server.patch.epm.EPMDataProvider;
import com.adventnet.sym.server.patch.factory.DBSyncDownloadUtilProvider;
import com.adventnet.sym.server.patch.util.PatchSummaryUtil;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.adventnet.sym.server.patch.util.QuickUpdatesUtil;
import com.adventnet.sym.server.swpackage.PackageCRSStatusListenerImp;
import com.adventnet.sym.server.swpackage.util.SWPackageUtil;
import com.me.dc.patch.core.utils.DBSyncUtil;
import com.me.devicemanagement.framework.server.cache.CacheAccess;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.downloadmgr.DownloadManager;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.uems.patch_mgmt.common.factory.PatchAPIFactoryProvider;
import com.me.uems.patch_mgmt.task.PatchDBSyncBean;
import com.me.uems.patch_mgmt.task.TestEnvSync;
import com.me.uems.patch_mgmt.task.UpdateDBTaskUtil;

import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds the state of one sync run in instance fields, so each run sets up taskId and syncHandler
 * in performStaticSync before downloadSQLData reads them.
 */
public class StaticDBSyncTask{
	
    private static Logger logger=Logger.getLogger("PatchManagementLogger");
    
    /**
     * Receives the sync completion and failure messages written at the end of downloadSQLData,
     * separate from the general patch logger.
     */
    private static Logger crsLogger=Logger.getLogger("CRSLogger");
    
    private boolean isUpdateRunning=Boolean.FALSE;
	
    /**
     * Holds the i18n key or message for the latest failure path; each failure branch overwrites it
     * before it is written into the task details.
     */
    private String remarks="";
    
    /**
     * Set from the bean at the start of performStaticSync and read later by downloadSQLData when
     * it updates the task details and message board, so it must be set before that method runs.
     */
    private Long taskId=null;
    
    /**
     * Obtained in performStaticSync; downloadSQLData uses it for every module sync and listener
     * call and would hit a null handler if it ran before this is set.
     */
    private DBSyncHandler syncHandler=null;
    
    /**
     * Replaced in downloadSQLData by the bean's own module status map; each synced module's status
     * is put into it under the module name and the map is written back to the bean on return.
     */
    private HashMap<String, Integer> moduleSyncStatusCollector=new HashMap<String, Integer>();
    
    /**
     * Used only to fetch the CRS meta XML into the temp folder before any module sync starts.
     */
    DBSyncDownloadUtil dbSyncDownloadUtil = new DBSyncDownloadUtil();
    
    /**
     * Runs a whole static sync for the given bean and returns that same bean, updated. It may
     * first wipe the module tables, then claims the "patch" running flag, downloads the required
     * files and calls downloadSQLData. It releases the flag on every path, including exceptions,
     * through onException. Whatever happens, the bean's update-running flag is cleared and,
     * outside cloud, the sync thread locals are cleared in the finally block.
     */
    public PatchDBSyncBean performStaticSync(PatchDBSyncBean dbSyncProps) {
    	syncHandler = DBSyncHandler.getInstance();
    	String userName = dbSyncProps.getUserName();
    	taskId = dbSyncProps.getTaskID();
    	// The same update type names the downloads folder and the download request, so the two
    	// stay paired.
    	String updateType="PatchDBUpdate";
		// Initial status used when the download step is skipped; it is non-zero, so the proxyType
		// check below decides the branch.
		int downloadStatus = 10008;
		// Read once here; the same proxy type later decides whether downloading, temp folder
		// deletion and table wiping happen.
		int proxyType = DownloadManager.getInstance().proxyType;
    	try{
    			// These two static crawler parameters are removed before each run, so no values
    			// saved by an earlier run carry into this one.
    			DBCrawlerSyncUtil.deleteStaticCrawlerParam("CHECK_IS_MODIFIED");
            	DBCrawlerSyncUtil.deleteStaticCrawlerParam("SAVE_LAST_CRS_DOWNLOAD_TIME");
    			// Resets the vulnerability DB remark hash, then marks the check-for-updates step
    			// as completed in it.
    			PatchUtil.getInstance().initiateVulDBRemarks();
    			PatchUtil.getInstance().addOrUpdateVulDBRemarksHash("CHECK_FOR_UPDATES","Completed");    			
    			Long lastSyncTime= PatchSummaryUtil.getInstance().getPrevSyncTime();
    			// The previous sync time is stored on the bean so that later steps can read it.
    			dbSyncProps.setLastSyncTime(lastSyncTime);
				// A full reset happens when no previous sync time exists (-1) or a full sync is
				// required, and only if no other patch sync holds the running flag. The flag is
				// taken for the wipe and released right after, then taken again below for the
				// actual sync.
				if((lastSyncTime == -1 || com.me.uems.patch_mgmt.task.StaticDBSyncTask.isFullSyncRequired()) && !PatchAPIFactoryProvider.getPatchDBSyncApi().isSyncRunning("patch") ){
					PatchAPIFactoryProvider.getPatchDBSyncApi().setSyncRunning("patch", true);
					// Module DB versions are updated before the tables of the
					// EnterprisePatchManager module are deleted.
					syncHandler.updateDBVersionForModules();
    				logger.log(Level.SEVERE,"Last sync time is -1. Hence going to delete all table");
	            	PatchAPIFactoryProvider.getPatchDBSyncApi().deleteAllTablesInModule("EnterprisePatchManager");
					PatchAPIFactoryProvider.getPatchDBSyncApi().setSyncRunning("patch", false);
	        	}
    			try{
	    			 // Checks the flag again because it was released after the wipe; if another
	    			 // process took it in between, the sync is skipped and the task is marked
	    			 // completed with a remark.
	    			 if(!PatchAPIFactoryProvider.getPatchDBSyncApi().isSyncRunning("patch")){
	    				 PatchAPIFactoryProvider.getPatchDBSyncApi().setSyncRunning("patch", true);
	    				 dbSyncProps.setUpdateRunning(Boolean.TRUE);
	    				 // The downloads folder has to be set before downloadAllRequiredFiles and
	    				 // before the later deletion of that folder.
	    				 SyncModule.getInstance().setDownloadsFolder(updateType);
	    				 			    				 
	    				 // With proxy type 3 nothing is downloaded here and downloadStatus stays
	    				 // 10008.
	    				 if(proxyType != 3) {
	    				    DBSyncDownloadUtilProvider dbSyncDownloadUtilProvider= PatchAPIFactoryProvider.getDownloadUtilProvider();				    
	    				    downloadStatus= dbSyncDownloadUtilProvider.downloadAllRequiredFiles(updateType, dbSyncProps);	
	    				 }    				                                    				    
	    				// Both parts must hold to skip the sync. Example: proxyType 3 leaves
	    				// downloadStatus 10008, but proxyType != 3 is false, so the else branch
	    				// still syncs. With another proxy type and status 0 the sync also runs;
	    				// any other non-zero status skips it.
	    				if(downloadStatus != 0 && proxyType != 3){ // Download failed not going to perform DB Update
	    					dbSyncProps.setStaticSyncSkipped(Boolean.TRUE);
	    					logger.info("Download failed, Hence stop DB Sync task");
	    					// Clears the in-progress crawler flag here, because downloadSQLData,
	    					// which also clears it, is not called on this path.
	    					DBCrawlerSyncUtil.updateStaticCrawlerParam("dbupdate_inprogress", "false");
	    				}
	    				else{
									dbSyncProps = downloadSQLData(dbSyncProps);
			       				 	// Uses the fully qualified class name because a class with the
			       				 	// same simple name exists in another package. It runs a
			       				 	// second, separate task for OS detection details on the bean
			       				 	// returned by downloadSQLData.
			       				 	dbSyncProps = (new com.me.uems.patch_mgmt.task.StaticDBSyncTask()).downloadOSDetectionDetails(dbSyncProps);
	    				}
	    				// Reached only if no exception was thrown; on exceptions onException
	    				// releases the flag instead.
	    				PatchAPIFactoryProvider.getPatchDBSyncApi().setSyncRunning("patch", false);
	    				 
	    			}	    			
	    			else{
	    				remarks = "dc.patch.updatedb.Currently_some_other_process_is";
	    				// The skip is recorded as a COMPLETED task, with the translated remark,
	    				// not as a failure.
	    				Properties prop = UpdateDBTaskUtil.getInstance().getUpdateDetailsProp(dbSyncProps.isScan(),"COMPLETED",true,I18N.getMsg(remarks, new Object[0]),userName);
	    				UpdateDBTaskUtil.getInstance().updateTaskDetails(taskId,prop);
	    				dbSyncProps.setStaticSyncSkipped(Boolean.TRUE);
	    			}
	    		}catch(Exception excep){
	    			// Exceptions in the sync block are handled here, so the crawler flag reset and
	    			// message board steps below still run.
	    			onException(excep, userName);	
	    		}
	    				 
	    		// Update the status values         	
	    		DBCrawlerSyncUtil.updateStaticCrawlerParam("sql_sync_inprogress", "false");	  	        
	    		
	            // For a scan, send the scan status to the message board; otherwise remove the listener.
	            Boolean isScan = dbSyncProps.isScan();
	            // A null isScan is treated as not a scan, so the listener is removed.
	            if(isScan != null && isScan)
	            {
	             	UpdateDBTaskUtil.getInstance().sendToMessageBoard(taskId,"showScanStatus()");	            	
	            } 
	            else{
		        	logger.log(Level.INFO, "Removing the MessageBoard Listener ");
		        	// The listener is keyed by task id; without one there is nothing to remove.
		        	if(taskId != null){
		        		MessageBoard.getInstance().removeListener(taskId);
		        	}
	            }
	    	}	
	    	catch(Exception ex){
	    		logger.log(Level.WARNING,"Caught exception from UpdateDBTask:",ex);
	    		// Covers failures outside the inner try, such as the initial parameter cleanup or
	    		// the full-reset wipe, and also releases the running flag.
	    		onException(ex, userName);
	    	}
	    	finally{
	    		dbSyncProps.setUpdateRunning(Boolean.FALSE);
	    		// Thread locals are cleared only when not on the cloud platform; on cloud they are
	    		// left in place.
	    		if(!PatchAPIFactoryProvider.getPatchDBSyncApi().isCloudPlatform()){
	    			SyncModule.getInstance().clearThreadLocals();
	    		}
	    	} 
    	 return dbSyncProps;    	
    }
    
    /**
     * Does the actual module sync. It seeds missing last-release and support times from the
     * database, clears old error report values and fetches the CRS meta XML. It then syncs
     * windows, mac, linux and software management in that order while the running status stays 0
     * or 1, and records per-module statuses, the sync list and the result properties on the bean.
     * The finally block writes error details when the sync status is false, releases listeners and
     * temp folders, and restores the static file server URL for local updates.
     */
    private PatchDBSyncBean downloadSQLData(PatchDBSyncBean dbSyncProps){
		 HashMap lastReleaseTimeMap = new HashMap();//No I18N
		 Properties prop = new Properties();
		 PatchUtil patchUtil = PatchUtil.getInstance();   
		 DataInputStream in = null;
		 PackageCRSStatusListenerImp msgListner = dbSyncProps.getMsgListner();
		 // Only the exact text "true", in any letter case, enables local DB update; null or any
		 // other value disables it.
		 boolean isLocalDBUpdate = dbSyncProps.getIsLocalDBUpdate() != null && dbSyncProps.getIsLocalDBUpdate().equalsIgnoreCase("true");
		 int completeExecutionStatus = -1;
		 List syncList = new ArrayList();
		 String windowslastReleaseTime  =DBCrawlerSyncUtil.getInstance().getStaticCrawlerParam("WINDOWS_LAST_RELEASE_TIME");//No I18N
	     String maclastReleaseTime = DBCrawlerSyncUtil.getInstance().getStaticCrawlerParam("MAC_LAST_RELEASE_TIME");//No I18N
	     String linuxlastReleaseTime = DBCrawlerSyncUtil.getInstance().getStaticCrawlerParam("LINUX_LAST_RELEASE_TIME");//No I18N
		 Properties syncResult = new Properties();
		 // Captured before any change so the finally block can restore the static file server URL
		 // after a local update points it elsewhere.
		 String externalCrsBaseUrl = ApiFactoryProvider.getUtilAccessAPI().getCrsBaseUrl();
		 String localCrsBaseUrl = DBCrawlerSyncUtil.getCrawlerParam("localCrsBaseUrl");
		 moduleSyncStatusCollector = dbSyncProps.getModulesExecutionStatus();
		 try{
			 	// When no Windows release time is stored, the latest UPDATED value of PatchDetails
			 	// rows with platform id 1 is used and saved. If the query returns null, neither
			 	// the parameter nor the map entry is set.
			 	if(windowslastReleaseTime == null){
		        		Long windowslastReleasedTime = null;
		        		Criteria cri1 = new Criteria(new Column("PMPatchType", "PLATFORM_ID"), Integer.valueOf(1), QueryConstants.EQUAL);
		        		windowslastReleasedTime = (Long)PatchUtil.getInstance().getMaxOfValue(EPMDataProvider.getInstance().getPatchDetailsMaxQuery(), "PatchDetails", "UPDATED", cri1);
		        		if(windowslastReleasedTime !=null){
		        			DBCrawlerSyncUtil.getInstance().updateStaticCrawlerParam("WINDOWS_LAST_RELEASE_TIME", windowslastReleasedTime.toString());//No I18N
		        			lastReleaseTimeMap.put("WINDOWS_LAST_RELEASE_TIME", windowslastReleasedTime.toString());//No I18N
		        		}
		         }
		        else{
		    				lastReleaseTimeMap.put("WINDOWS_LAST_RELEASE_TIME", windowslastReleaseTime);//No I18N
		         }
				// Same lookup as for Windows, with platform id 2.
				if(maclastReleaseTime == null){
		        		Long maclastReleasedTime = null;
		        		Criteria cri1 = new Criteria(new Column("PMPatchType", "PLATFORM_ID"), Integer.valueOf(2), QueryConstants.EQUAL);
		        		maclastReleasedTime = (Long)PatchUtil.getInstance().getMaxOfValue(EPMDataProvider.getInstance().getPatchDetailsMaxQuery(), "PatchDetails", "UPDATED", cri1);
		        		if(maclastReleasedTime !=null){
		        			DBCrawlerSyncUtil.getInstance().updateStaticCrawlerParam("MAC_LAST_RELEASE_TIME", maclastReleasedTime.toString());//No I18N
		        			lastReleaseTimeMap.put("MAC_LAST_RELEASE_TIME", maclastReleasedTime.toString());//No I18N
		       			}
		        	}
		        else{
		        	lastReleaseTimeMap.put("MAC_LAST_RELEASE_TIME", maclastReleaseTime);//No I18N
		        }
				// Same lookup again, with platform id 3.
				if(linuxlastReleaseTime == null){
		        		Long linuxlastReleasedTime = null;
		        		Criteria cri1 = new Criteria(new Column("PMPatchType", "PLATFORM_ID"), Integer.valueOf(3), QueryConstants.EQUAL);
		        		linuxlastReleasedTime = (Long)PatchUtil.getInstance().getMaxOfValue(EPMDataProvider.getInstance().getPatchDetailsMaxQuery(), "PatchDetails", "UPDATED", cri1);
		        		if(linuxlastReleasedTime !=null){
		        			DBCrawlerSyncUtil.getInstance().updateStaticCrawlerParam("LINUX_LAST_RELEASE_TIME", linuxlastReleasedTime.toString());//No I18N
		        			lastReleaseTimeMap.put("LINUX_LAST_RELEASE_TIME", linuxlastReleasedTime.toString());//No I18N
		        		}
			}
			else{
				lastReleaseTimeMap.put("LINUX_LAST_RELEASE_TIME", linuxlastReleaseTime);//No I18N
			}
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		dbSyncProps.setLastReleaseTimeMap(lastReleaseTimeMap);		
		String lastPatchSupportTime = SyMUtil.getSyMParameter("LAST_PATCH_SUPPORT_TIME");//No I18N
		// Seeded once, from the latest SUPPORTEDTIME across all PatchDetails rows, since the
		// criteria is null; once stored, it is not recomputed here.
		if(lastPatchSupportTime == null){
				Long lastPatchSupportedTime = null;
				try{
						lastPatchSupportedTime = (Long)DBUtil.getMaxOfValue("PatchDetails", "SUPPORTEDTIME", (Criteria) null );//No I18N
						if(lastPatchSupportedTime != null){
							SyMUtil.updateSyMParameter("LAST_PATCH_SUPPORT_TIME", lastPatchSupportedTime.toString());
						}
				}
				catch(Exception ex){
					ex.printStackTrace();
				}
		}
		String lastApplicationSupportTime = SyMUtil.getSyMParameter("LAST_APPLICATION_SUPPORT_TIME");
		// Same one-time seeding from DCSupportedApplications, in its own try, so a failure here
		// does not block the patch support time.
		if(lastApplicationSupportTime == null){
				Long lastApplicationSupportedTime = null;
				try{
						lastApplicationSupportedTime = (Long)DBUtil.getMaxOfValue("DCSupportedApplications", "SUPPORTEDTIME", (Criteria) null );
						if(lastApplicationSupportedTime != null){
							SyMUtil.updateSyMParameter("LAST_APPLICATION_SUPPORT_TIME", lastApplicationSupportedTime.toString());
						}
				}
				catch(Exception ex){
					ex.printStackTrace();
				}
		}
		String lastSyncTime =patchUtil.getPatchReportParameter("LATEST_DB_UPDATED_TIME");		
		// The current latest update time becomes the previous one; a missing or empty value is
		// shown as "--".
		if(lastSyncTime !=null && !lastSyncTime.equals("")){												
			patchUtil.updatePatchReportParameter("PREVIOUS_DB_UPDATED_TIME",lastSyncTime);
		}
		else{																
			patchUtil.updatePatchReportParameter("PREVIOUS_DB_UPDATED_TIME","--");
		}
		try{
			// Removes old error details and counts before the sync. On failure the finally block
			// writes fresh error values from syncResult.
			patchUtil.deletePatchReportParam("LAST_UPDATE_ERROR_CODE");
			patchUtil.deletePatchReportParam("LAST_DB_UPDATE_ERROR_MSG_KEY");
			patchUtil.deletePatchReportParam("LAST_DB_UPDATE_ERROR_MSG_ARGS");
			patchUtil.deletePatchReportParam("LAST_DB_UPDATE_DOWNLOAD_FAILED_URL");
			patchUtil.deletePatchReportParam("PATCH_COUNT");
			patchUtil.deletePatchReportParam("APPLICATIONS_COUNT");
    	    patchUtil.deleteSeverityCount();
	    	patchUtil.deleteTypeCount();
		    patchUtil.deletePlatformCount();
		    // For a local update the proxy settings are cleared and the static file server URL
		    // points to the local CRS, if one is configured. The finally block later writes the
		    // external URL back even when no local URL was set.
		    if(isLocalDBUpdate){
		    	DownloadManager dwnManager = DownloadManager.getInstance();
		    	Properties emptyprops = new Properties();
		    	dwnManager.setProxyConfiguration(emptyprops);
		    	if(localCrsBaseUrl != null){
		    		SyMUtil.updateSyMParameter("STATIC_FILE_SERVER_BASE_URL", localCrsBaseUrl);
		    	}
		    }
		    // The handler is initialised for each module family before its sync; later modules
		    // re-initialise it with their own names.
		    syncHandler.initSynchHnd("PatchDBUpdate"); //No I18N
		    int proxyType = DownloadManager.getInstance().proxyType;
		    SyncModule.getInstance().setTempFolder("patch-temp-data");
		    // Without proxy type 3 the temp folder is emptied; with proxy type 3 the module DB
		    // versions are updated and the patch module tables are deleted instead.
		    if(proxyType != 3) {
		    	PatchAPIFactoryProvider.getPatchDBSyncApi().deleteTempFolder(SyncModule.getInstance().getTempFolder());
		    }
			else {
				syncHandler.updateDBVersionForModules();
    			PatchAPIFactoryProvider.getPatchDBSyncApi().deleteAllTablesInModule("EnterprisePatchManager");
			}
		    syncHandler.deletePatchDataFolder();
		    // Reuses the bean's listener if it has one; either way it is registered here and, in
		    // the finally block, marked completed and removed.
		    if(msgListner == null){
		    	msgListner = new PackageCRSStatusListenerImp();
		    }
		    syncHandler.addListner(msgListner);
		    msgListner.setModuleName("patchdetails"); //No I18N
		    // Each module sync reads from the temp folder into which this meta XML is fetched, so
		    // a non-zero status skips all modules and goes to the failure branch.
		    int downloadStatus = dbSyncDownloadUtil.getCRSMetaXML(SyncModule.getInstance().getTempFolder());
		    if(downloadStatus == 0){
		    	 	 int executionStatus =0;
		    		 // All flags are true, so whether each later platform runs depends only on the
		    		 // running executionStatus.
		    		 Boolean enable_win_os_updates =true;
		    		 Boolean enable_win_tp_updates =true;		
		    		 Boolean enable_mac_os_updates =true;
		    		 Boolean enable_mac_tp_updates =true;
		    		 Boolean enable_linux_os_updates = true;
		    		 Boolean enable_linux_tp_updates =true;
		    		 if(enable_win_os_updates || enable_win_tp_updates){
		    			 	String module = "windows-details";//No I18N
		    		        // Windows sets executionStatus directly, including status 1, and its
		    		        // result is always taken as syncResult.
		    		        executionStatus=syncHandler.synchorinizeModule(module,SyncModule.getInstance().getTempFolder());        
		         	  		syncResult = syncHandler.getModuleSyncResult(module);
		         	  		moduleSyncStatusCollector.put(module, executionStatus);
		         	  		if(executionStatus == 0){
		         	  			Properties props = new Properties();
				  				props.setProperty("platform",String.valueOf(1));
				  				props.setProperty("flavorId","0");
				  				syncList.add(props);
		         	  		}
		    		 }
		    		 // Later modules run only while the status so far is 0 or 1. A later status of
		    		 // 1 does not overwrite it, and any other status does. Example: windows 0, mac
		    		 // 1 keeps 0 and linux runs; if linux then returns 2, executionStatus becomes
		    		 // 2 and software management is skipped.
		    		 if((executionStatus == 0 || executionStatus == 1) && (enable_mac_os_updates || enable_mac_tp_updates)){
		    				 	syncHandler.initSynchHnd("MacPatchDBUpdate"); //No I18N
		    				 	String module = "mac-details";//No I18N
		 	       		        int macExecutionstatus = syncHandler.synchorinizeModule(module,SyncModule.getInstance().getTempFolder());	
		 	       		        moduleSyncStatusCollector.put(module, macExecutionstatus);
		 	       		        // Only a status of 0 adds the platform to the sync list.
		 	       		        if(macExecutionstatus == 0){
		 	       		        	Properties props = new Properties();
					  				props.setProperty("platform",String.valueOf(2));
					  				props.setProperty("flavorId","0");
					  				syncList.add(props);
		 	       		        }
		 	       		        if(macExecutionstatus !=  1){
		 	       		        	executionStatus = macExecutionstatus;
		 	       		        	syncResult = syncHandler.getModuleSyncResult(module);
		 	       		        }
		 	       	 }
		         	    if((executionStatus == 0 || executionStatus == 1) && (enable_linux_os_updates || enable_linux_tp_updates)){
		         	    			syncHandler.initSynchHnd("LinuxPatchDBUpdate"); //No I18N
				         	  		String module = "linux-details";//No I18N
				 		        	int linuxExecutionStatus =syncHandler.synchorinizeModule(module,SyncModule.getInstance().getTempFolder());
				 		        	moduleSyncStatusCollector.put(module, linuxExecutionStatus);
				 		        	if(linuxExecutionStatus == 0){
				 		        		Properties props = new Properties();
				 		        		props.setProperty("platform",String.valueOf(3));
				 		        		props.setProperty("flavorId","0");
				 		        		syncList.add(props);
				 		        	}
				 		        	if(linuxExecutionStatus != 1){
				 		        		executionStatus = linuxExecutionStatus;
				 		        		syncResult = syncHandler.getModuleSyncResult(module);
				 		        	}
		 		        }
		 		     	if(executionStatus ==0 || executionStatus == 1){
		 		     		//Initializing Software Management DBSync Handler	
	    	  				syncHandler.initSynchHnd("SoftwareMgmtDBUpdate"); //No I18N
	    	  				String module = "softwaremgmt-details";//No I18N
	    	  				int softmgmtExecutionstatus = syncHandler.synchorinizeModule(module,SyncModule.getInstance().getTempFolder());
	    	  				dbSyncProps.setSoftmgmtExecutionstatus(softmgmtExecutionstatus);
	    	  				moduleSyncStatusCollector.put(module, softmgmtExecutionstatus);
	    	  				if(softmgmtExecutionstatus == 0){
			  					Properties props = new Properties();
			  					props.setProperty("platform",String.valueOf(1));
			  					props.setProperty("flavorId","0");
			  					// Software management also adds platform 1, so a full success
			  					// gives the list two entries with platform 1.
			  					syncList.add(props);
									// Populating software updates to packages.
			  							String isPopulated = SyMUtil.getSyMParameter("is_swupdates_for_pkgs");
				  		  		        // Runs only when the parameter is exactly "false" in any
				  		  		        // case; it is then set to true, so the population does not
				  		  		        // repeat. A missing parameter skips it.
				  		  		        if(isPopulated != null && isPopulated.equalsIgnoreCase("false")){
				  		  		        	SWPackageUtil.getInstance().populatePackagetoSoftwarerel();
				  		  		        	SyMUtil.updateSyMParameter("is_swupdates_for_pkgs", String.valueOf(true));
				  		  		        }
				  		  		        String isSWNamePopulated = SyMUtil.getSyMParameter("poulate_swname_for_packages"); //NO I18N
				  		  		        // Runs when the parameter is "true" and then deletes the
				  		  		        // parameter, so it happens once per setting.
				  		  		        if(isSWNamePopulated != null && isSWNamePopulated.equalsIgnoreCase("true")){
				  		  		        	SWPackageUtil.getInstance().populateSoftwareToPackageName();
				  		  		        	SyMUtil.deleteSyMParameter("poulate_swname_for_packages");
				  		  		        }	
				  		  		  	
	    	  				}
	    	  				if(softmgmtExecutionstatus != 1){
	    	  					executionStatus = softmgmtExecutionstatus;
		 	       		        syncResult = syncHandler.getModuleSyncResult(module);
	    	  				}
		 		     	}
		 		    	// Runs only when DS direct download is disabled; its status sets
		 		    	// EXTERNAL_TOOL_STATUS but never changes executionStatus.
		 		    	if(!PatchUtil.getInstance().isDSDirectDownloadEnabled()){
				        	int external_downloader_status;
		 		    		if(PatchAPIFactoryProvider.getPatchDBSyncApi().isChromeDriverTool()){
		 		    			// With the Chrome driver tool the external downloader is not
		 		    			// synced and is counted as status 1, which is reported as success.
		 		    			external_downloader_status = 1;
		 		    		}
		 		    		else{
			    	    		syncHandler.initSynchHnd("ExternalDownloader"); //No I18N
			    	    		external_downloader_status = syncHandler.synchorinizeModule("external-downloader", SyncModule.getInstance().getTempFolder());
		 		    		}
			    	    	// Statuses 0 and 1 count as success; anything else is reported as
			    	    	// failure.
			    	    	if(external_downloader_status != 0 && external_downloader_status != 1){
				    			patchUtil.updatePatchReportParameter("EXTERNAL_TOOL_STATUS","failure");
				    		}
				        	else{
				        		patchUtil.updatePatchReportParameter("EXTERNAL_TOOL_STATUS","success");
				        	}
		 		    	}
		 		    	// Stored even when the sync failed, holding only the platforms whose
		 		    	// module returned 0.
		 		    	dbSyncProps.setSyncList(syncList);
		 		    	int windowsexecutionStatus = -1;
		 		    	if(executionStatus == 0  || executionStatus == 1){
			 		    	 // Populating AV update details
			    			try{	  		
			    				// The AV sync runs only when the bean's Windows execution status
			    				// is 0; its exceptions are printed and do not stop the domain
			    				// validation below.
			    				if(dbSyncProps.getWindowsexecutionStatus() == 0){
			    					QuickUpdatesUtil quickUpdatesUtil = new QuickUpdatesUtil();
			    					dbSyncProps.setAvUpdateExecutionStatus(quickUpdatesUtil.staticAVSync(false));
			    					// On cloud, a successful AV sync stamps the current time under
			    					// quickUpdate in the LAST_DBSYNC_TIME cache.
			    					if(PatchAPIFactoryProvider.getPatchDBSyncApi().isCloudPlatform() && dbSyncProps.getAvUpdateExecutionStatus() == 0) {
						    			CacheAccess.getMapImpl().StaticCache.key("LAST_DBSYNC_TIME").put("quickUpdate",String.valueOf(System.currentTimeMillis()));
						    		}
			    				}
			    			}
			    			catch(Exception e){
			    				e.printStackTrace();
			    			}		
		 		    		 // Outside SAS, domain validation is scheduled to run asynchronously
		 		    		 // with the current time and a DBUpdateValidation flag.
		 		    		 if(!CustomerInfoUtil.getInstance().isSAS)
		 		    		 {
		 		    			 HashMap taskInfoMap = new HashMap();
		 		    			 taskInfoMap.put("taskName","DomainValidationTask");
		 		    			 taskInfoMap.put("schedulerTime",System.currentTimeMillis());
		 		    			 Properties userProps = new Properties();
		 		    			 userProps.put("DBUpdateValidation","true");
		 		    			 ApiFactoryProvider.getSchedulerAPI().executeAsynchronously("com.me.devicemanagement.onpremise.server.util.DomainValidator", taskInfoMap, userProps);
		 		    		 }
		 		     	}
		 		    	completeExecutionStatus =executionStatus;
		 		    	// The finally block reads this back: the deployment stop-file check runs
		 		    	// only for status 0, not 1.
		 		    	dbSyncProps.setExecutionStatus(completeExecutionStatus);
		 		    	if(completeExecutionStatus ==  0 || completeExecutionStatus == 1) {
		 		    		if(TestEnvSync.isTestEnvSync()){
		 		    			crsLogger.log(Level.INFO,"Going to create xml files for DefinitionMetaData, LocalCRSModuleData, GlobalMetaData");
		 		    			TestEnvSync testEnvSync = new TestEnvSync();
		 		    			testEnvSync.createFileforPreviousVersion();
		 		    			// The timestamp is stored in seconds (milliseconds divided by
		 		    			// 1000).
		 		    			DBCrawlerSyncUtil.updateStaticCrawlerParam("testsyncexecuted",Long.toString(System.currentTimeMillis()/1000l));
		 		    		}
		 					// Reads the same static proxy type field as the local variable; the
		 					// downloads folder is kept when it is 3.
		 					if(DownloadManager.proxyType != 3) {
		 						PatchAPIFactoryProvider.getPatchDBSyncApi().deleteTempFolder(SyncModule.getInstance().getDownloadsFolder());
		 					}
		 		    		ApiFactoryProvider.getCacheAccessAPI().removeCache("HIDDEN_PRODUCT_ID_LIST", 2); // invoke once db sync is completed
		 		    		crsLogger.log(Level.INFO,"Static Patch DB Sync completed successfully!!");
		 		    	}
		 		    	else {
		 		    		crsLogger.log(Level.INFO,"Static Patch DB Sync is failed");
		 		    		crsLogger.log(Level.INFO,"Result Props: {0}", syncResult);
		 		    	}
		    }
		    else{
		    		// A false sync status makes the finally block copy the failure details from
		    		// syncResult into the report parameters.
		    		dbSyncProps.setSyncStatus(Boolean.FALSE);
		            remarks="dc.patch.updatedb.Failed_to_Connect_to_central";
		            String userName = dbSyncProps.getUserName();
	    			patchUtil.updatePatchReportParameter("LAST_UPDATE_STATUS","dc.common.FAILURE");
	    			UpdateDBTaskUtil.getInstance().showSyncFailedMsg();
	    			patchUtil.updatePatchReportParameter("LAST_UPDATE_REPORT","[i18n]"+remarks+"[/i18n]");
	    			// Meta XML failure is recorded as a FAILED task, unlike the exception path
	    			// below, which records COMPLETED.
	    			prop = UpdateDBTaskUtil.getInstance().getUpdateDetailsProp(dbSyncProps.isScan(),"FAILED",true, I18N.getMsg(remarks, new Object[0]),userName);
	    			UpdateDBTaskUtil.getInstance().updateTaskDetails(taskId,prop);
	            	PatchUtil.getInstance().addOrUpdateVulDBRemarksHash("CONNECT_TO_SERVER","Failed");
	    			PatchUtil.getInstance().addOrUpdateVulDBRemarksHash("Sync Status","failed");	            	
	    			// The meta-data module's result is used, with its status forced to failure, so
	    			// the finally block reports it.
	    			syncResult = syncHandler.getModuleSyncResult("crs-meta-data");
	    			syncResult.setProperty("LAST_UPDATE_STATUS","dc.common.FAILURE");		    		
		    }
		}
		catch(Exception ex){
    			ex.printStackTrace();            			
    			logger.log(Level.INFO,"Error occured ",ex);
    			String msg ="";
    			if(ex.getMessage() != null){
    				msg = ex.getMessage();
    				msg=msg.replaceAll("\"","\\\\\"");
    			}
    			// Clears the bean's running flag here; performStaticSync clears it again in its
    			// own finally block.
    			dbSyncProps.setUpdateRunning(Boolean.FALSE);
    			try{
    				// The remark is the translated message followed by the exception message.
    				remarks = I18N.getMsg("dc.patch.updatedb.The_update_of_latest_patch", new Object[0])+ex.getMessage();	
    				String userName = dbSyncProps.getUserName();
	    			prop = UpdateDBTaskUtil.getInstance().getUpdateDetailsProp(dbSyncProps.isScan(),"COMPLETED",true,remarks,userName);		            		
	            	UpdateDBTaskUtil.getInstance().updateTaskDetails(taskId,prop);			            	
	            	patchUtil.updatePatchReportParameter("LAST_UPDATE_STATUS","dc.common.FAILURE");
	            	// A failure of the reporting itself is caught here, so the finally block still
	            	// runs.
	            	PatchAPIFactoryProvider.getPatchDBSyncApi().sendPatchDbSyncFailMsg(null, PatchUtil.getExceptionTrace(ex).toString(), true);
	            	patchUtil.updatePatchReportParameter("LAST_UPDATE_REPORT","[i18n]dc.patch.updatedb.Failed_to_Update_the_Vulnerability_1[/i18n]"+ex.getMessage());	
	            	syncResult.setProperty("LAST_UPDATE_STATUS","dc.common.FAILURE");	
	            	
    			}catch(Exception ee)
    			{
    				ee.printStackTrace();
    			}
		} 
		finally{
			 dbSyncProps.setSyncResult(syncResult);
			  if(syncResult !=null && !dbSyncProps.isSyncStatus()){
				  // Missing error fields get defaults: "-1" for the code and empty strings for the
				  // rest.
				  patchUtil.updatePatchReportParameter("LAST_UPDATE_STATUS",syncResult.getProperty("LAST_UPDATE_STATUS"));
				  patchUtil.updatePatchReportParameter("LAST_UPDATE_ERROR_CODE",syncResult.getProperty("LAST_UPDATE_ERROR_CODE","-1")); 
				  patchUtil.updatePatchReportParameter("LAST_DB_UPDATE_ERROR_MSG_KEY",syncResult.getProperty("LAST_DB_UPDATE_ERROR_MSG_KEY",""));
				  patchUtil.updatePatchReportParameter("LAST_DB_UPDATE_ERROR_MSG_ARGS",syncResult.getProperty("LAST_DB_UPDATE_ERROR_MSG_ARGS",""));
				  patchUtil.updatePatchReportParameter("LAST_DB_UPDATE_DOWNLOAD_FAILED_URL",syncResult.getProperty("LAST_DB_UPDATE_DOWNLOAD_FAILED_URL",""));
				 	  
			  }					
							
			  // Always cleared here, whether the sync succeeded, failed or threw.
			  DBCrawlerSyncUtil.updateStaticCrawlerParam("dbupdate_inprogress", "false");
			  if(TestEnvSync.isTestEnvSync()){
				  DBCrawlerSyncUtil.updateStaticCrawlerParam("testsync", "false");
			  }
			  patchUtil.checkToShowSyncNowMsg();
			  if(msgListner != null)
			  {
				  msgListner.completed();
				  syncHandler.removeListner(msgListner);
			  }
			  // Temp folder removal mirrors the deletion at the start and is skipped for proxy
			  // type 3.
			  if(DownloadManager.proxyType != 3) {
				  PatchAPIFactoryProvider.getPatchDBSyncApi().deleteTempFolder(SyncModule.getInstance().getTempFolder());
			  }
			  try{
				  // Only an execution status of exactly 0 triggers the deployment stop-file check.
				  // A result of 1 or 2 from checkForPatches sets the sync file status to true; any
				  // other result sets it to false.
				  if(dbSyncProps.getExecutionStatus() == 0){
					  logger.log(java.util.logging.Level.INFO, "Updated Deployment File Status");
					  DBSyncUtil dbSyncUtil = new DBSyncUtil();
					  int status = dbSyncUtil.checkForPatches();
					  if(status == 1 || status ==2 ){
						  dbSyncProps.setSyncFileStatus(true);
						  logger.log(java.util.logging.Level.INFO, "Deployment Stop file changes are to be performed.");
					  }
					  else{
						  dbSyncProps.setSyncFileStatus(false);
						  logger.log(java.util.logging.Level.INFO, "No changes to be done in deployment stop files.");
					  }
				  }
			  }catch(Exception e){
				  // The exception itself is not logged, only this message.
				  logger.log(Level.SEVERE, "Exception occured while processing Deployment stop files.");
			  }
			  
			  try {
		             if (in != null) {
		                 in.close();
		             }
			  } catch (Exception e) {
				  e.printStackTrace();
			  }
			  if(isLocalDBUpdate){
				  // Restores the URL captured at the start, undoing the local CRS change made for
				  // local updates.
				  SyMUtil.updateSyMParameter("STATIC_FILE_SERVER_BASE_URL", externalCrsBaseUrl);//No I18N
			  }			
		}
		try{
			// Runs after the finally block, on every path, in its own try so its failure does not
			// stop the return.
			PatchAPIFactoryProvider.getPatchDBSyncApi().resetDailyLogonCount();
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		 // Writes the map taken from the bean, now holding this run's per-module statuses, back to
		 // the bean.
		 dbSyncProps.setModulesExecutionStatus(moduleSyncStatusCollector);
		 return dbSyncProps;
	}
    
    /**
     * Shared failure handling for performStaticSync. It releases the "patch" running flag, so a
     * later sync can claim it, marks the last update as a failure, sends the sync failure message
     * with the exception trace, and stores a report remark ending with the exception message.
     */
    private void onException(Exception excep,String userName){
		PatchAPIFactoryProvider.getPatchDBSyncApi().setSyncRunning("patch", false);
		PatchUtil.getInstance().updatePatchReportParameter("LAST_UPDATE_STATUS","dc.common.FAILURE");
		PatchAPIFactoryProvider.getPatchDBSyncApi().sendPatchDbSyncFailMsg(null, PatchUtil.getExceptionTrace(excep).toString(), true);	    			
		PatchUtil.getInstance().updatePatchReportParameter("LAST_UPDATE_REPORT","[i18n]dc.patch.updatedb.Failed_to_Update_the_Vulnerability_1[/i18n]"+excep.getMessage());
		excep.printStackTrace();
    }
}
