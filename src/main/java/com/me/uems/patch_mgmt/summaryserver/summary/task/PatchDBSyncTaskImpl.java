/*
 * Runs the summary server's patch database sync and sends a matching sync request to every
 * registered probe. syncPatchDB builds a sync bean from the task properties, applies a forced-sync
 * flag, checks for patch updates, and then runs static sync. Only if static sync reports success
 * does it run customer-specific sync followed by not-required patch handling. forceSync updates
 * the local DB and then queues an updateDB POST to all probes.
 */
package com.me.uems.patch_mgmt.summaryserver.summary.task;

import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.patch.api.v1.service.PatchSyncService;
import com.me.dc.patch.util.PatchTuesdayUtil;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.ems.summaryserver.factory.ProbeMgmtFactoryProvider;
import com.me.ems.summaryserver.summary.probedistribution.ProbeDistributionInitializer;
import com.me.uems.patch_mgmt.common.factory.PatchAPIFactoryProvider;
import com.me.uems.patch_mgmt.task.PatchDBSyncBean;
import com.me.uems.patch_mgmt.task.PatchDBSyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class PatchDBSyncTaskImpl implements PatchDBSyncTask {
    public static Logger logger = Logger.getLogger("PatchManagementLogger");
    
    @Override
    public void syncPatchDB(Properties taskProps) {
        logger.log(Level.INFO, "*********************Executing Update DB Task in Summary Server***************************");
        
        // There are two classes named StaticDBSyncTask. The local-package one performs the sync,
        // while the fully qualified one only builds the bean before download.
        StaticDBSyncTask staticDBSyncTask = new StaticDBSyncTask();
		PatchDBSyncBean dbSyncProps = new com.me.uems.patch_mgmt.task.StaticDBSyncTask().updateTaskDetailsPreDownload(taskProps);
        
        // The headless Chrome download and the Chrome package update check are skipped when
        // CustomerInfoUtil.isSAS() is true.
        if (!CustomerInfoUtil.isSAS()) {
            PatchAPIFactoryProvider.getPatchDBSyncApi().downloadHeadlessChrome();
            PatchAPIFactoryProvider.getPatchDBSyncApi().checkForNewChromePackageUpdate();
        }
        
        // The parameter defaults to "false" and is compared case-insensitively, so "TRUE" also
        // sets the sync type.
        if (PatchAPIFactoryProvider.getPatchDBSyncApi().getForceSyncParams("ForceSync", "false").equalsIgnoreCase("true"))
            dbSyncProps.setSyncType(true);
        
        PatchTuesdayUtil.checkAndDownloadPatchMgmtUpdates(false);
        
        // The bean is reassigned, so the status check and the later steps use the bean returned by
        // static sync.
        dbSyncProps = staticDBSyncTask.performStaticSync(dbSyncProps);
        if(dbSyncProps.isSyncStatus()) {
        	CustomerDBSyncTask customerDBSyncTask = new CustomerDBSyncTask();
        	// A failure here is logged, not rethrown. Not-required patch handling then still
        	// runs on the bean returned by static sync.
        	try {
        		dbSyncProps = customerDBSyncTask.performCustomerSpecificSync(dbSyncProps);
        	}catch(Exception e) {
        		logger.log(Level.SEVERE, "Exception occurred during customer specific sync in Summary Server", e);
        	}
        	// Handle patches that are not required
        	dbSyncProps = customerDBSyncTask.ValNotRequiredPatchesHandling(dbSyncProps);
        }
        logger.log(Level.INFO, "*******************Completed execute of UpdateDBTask in Summary Server*****************************");
    }

    @Override
    public void forceSync() {
        try {

            PatchSyncService patchSyncService = new PatchSyncService();
            patchSyncService.updateDB("DC-SYSTEM-USER");
            
        } catch (DCAPIException dcApiEx) {
            logger.log(Level.SEVERE, "Caught Api Exception while Force Sync " +dcApiEx.getErrorMsg());
        }

        // This runs after the catch, so probes still get the request when the local update throws
        // a DCAPIException. Other exceptions propagate and skip it.
        this.postDBSyncRequestToProbes();

    }

    public void postDBSyncRequestToProbes(){
        try{
            String Url = "dcapi/patch/sync/updateDB";
            String method= "POST";
            
            JSONObject requestProperty = new JSONObject();
            // The header key is lowercased here to "accept".
            requestProperty.put("Accept".toLowerCase(), "*/*");
        
            ProbeDistributionInitializer probeDistributionInitializer = ProbeMgmtFactoryProvider.getProbeDistributionInitializer();          
            // Probe IDs are the keys of the probe details map, copied into a list so they can be
            // passed to the queue.
            List<Long> probeIDList = new ArrayList<Long>(ProbeMgmtFactoryProvider.getProbeDetailsAPI().getAllProbeDetails().keySet());
            JSONObject requestObject = probeDistributionInitializer.constructRequestJson(Url, method, null, requestProperty, null);
            // mandatory to update the header values to authenticate the request
                Map<String, String> authProp = new HashMap<String, String>();
                // If either lookup throws, the partly filled map is replaced wholesale by the
                // details from getUserDomainDetails(true).
                try {
                    authProp.put("domainName",ApiFactoryProvider.getAuthUtilAccessAPI().getDomainName());
                    authProp.put("userName",ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName());
                }catch (Exception e){
                    logger.log(Level.SEVERE,"Error while trying to get login name, proceeding with default admin name");
                    authProp = ProbeMgmtFactoryProvider.getProbeSyncAPI().getUserDomainDetails(true);
            }
            // Auth properties must be attached before queueing, because the same request object is
            // what each probe receives.
            probeDistributionInitializer.addRequestAuthProperties(authProp, requestObject);
            probeDistributionInitializer.addToProbeQueue(requestObject,probeIDList);

            logger.log(Level.INFO, "Successfully Sent Sync Request To All Probe Servers On Force Sync");
        }catch(Exception ex){
            logger.log(Level.SEVERE, "Exception occurred while trying to send API Requests to Probe", ex);
        }
    }

}
