/*
 * Runs the patch database sync as a fixed sequence: a static stage builds a sync bean from the
 * task properties, the force-sync setting may mark it, and a customer-specific stage runs only
 * when the static stage reports success. Each stage's returned bean is handed to the next. A
 * separate method triggers a database update through the sync service on demand, logging API
 * errors instead of throwing them.
 */
package com.me.uems.patch_mgmt.task;

import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.patch.api.v1.service.PatchSyncService;
import com.me.dc.patch.util.PatchTuesdayUtil;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.uems.patch_mgmt.common.factory.PatchAPIFactoryProvider;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PatchDBSyncTaskImpl implements PatchDBSyncTask{

	public static Logger logger = Logger.getLogger("PatchManagementLogger");

	@Override
	public void syncPatchDB(Properties taskProps) {
		logger.log(Level.INFO,"*********************Executing Update DB Task***************************");
		StaticDBSyncTask staticDBSyncTask=new StaticDBSyncTask();
		PatchDBSyncBean dbSyncProps=staticDBSyncTask.updateTaskDetailsPreDownload(taskProps);
		
		// The headless Chrome download and package-update check are skipped when isSAS is true.
		if(!CustomerInfoUtil.isSAS()){
			PatchAPIFactoryProvider.getPatchDBSyncApi().downloadHeadlessChrome();
			PatchAPIFactoryProvider.getPatchDBSyncApi().checkForNewChromePackageUpdate();
		}
		// The parameter defaults to "false", and only a case-insensitive "true" marks the bean as
		// a forced sync before it is passed to the static sync.
		String forcesyncParam =   PatchAPIFactoryProvider.getPatchDBSyncApi().getForceSyncParams("ForceSync", "false");
		if (forcesyncParam.equalsIgnoreCase("true")){
			dbSyncProps.setSyncType(true);
		}
		boolean isTriggerDeploymentFileReq = false;
		PatchTuesdayUtil.checkAndDownloadPatchMgmtUpdates(isTriggerDeploymentFileReq);
		
		dbSyncProps=staticDBSyncTask.performStaticSync(dbSyncProps);
		
		staticDBSyncTask.DownloadWUFile();
		
		PatchAPIFactoryProvider.getPatchDBSyncApi().downloadPhantomJS();
		
		// Customer sync and the critical threat and vulnerability population run only when the
		// static sync reports success.
		if(dbSyncProps.isSyncStatus()){
			CustomerDBSyncTask customerDBSyncTask=new CustomerDBSyncTask();
			
			// If the customer-specific sync throws, the failure is logged and the steps below still
			// run with the bean as it was before the call.
			try {
				dbSyncProps=customerDBSyncTask.performCustomerSpecificSync(dbSyncProps);
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Exception occurred during customer specific sync", e);
			}
	
			
			dbSyncProps=customerDBSyncTask.ValNotRequiredPatchesHandling(dbSyncProps);
			staticDBSyncTask.populateDynamicCriticalThreatsDup();
			staticDBSyncTask.populateDynamicCriticalVulnerabilities();
		}	
	
		logger.log(Level.INFO,"*******************Completed execute of UpdateDBTask*****************************");
	}

	@Override
	public void forceSync() {
		try {
			PatchSyncService patchSyncService = new PatchSyncService();
			// Any DCAPIException is logged with its error message and not rethrown, so callers see
			// no failure.
			patchSyncService.updateDB("DC-SYSTEM-USER");
		}catch (DCAPIException e) {
			logger.log(Level.SEVERE, "Caught Api Exception while Force Sync " + e.getErrorMsg());
		}
	}

}
