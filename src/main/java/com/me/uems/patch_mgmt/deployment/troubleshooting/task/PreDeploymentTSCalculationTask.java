/*
 * Runs as a scheduled task and recalculates deployment troubleshooting data in one of two modes
 * chosen by the isSuperSededDisabled property. When that flag is true, it marks the manual and APD
 * collections holding superseded patches in the troubleshooting table. Otherwise it runs the
 * pre-deployment calculation for a single collection, unless a sync is in progress for it.
 */
package com.me.uems.patch_mgmt.deployment.troubleshooting.task;

import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.uems.patch_mgmt.deployment.troubleshooting.util.DeploymentTroubleshootingUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PreDeploymentTSCalculationTask implements SchedulerExecutionInterface {
	private static Logger logger = Logger.getLogger("PatchManagementLogger");
	private List<Long> apdCollectionList = new ArrayList<>();
	private List<Long> manualCollectionList = new ArrayList<>();
	@Override
	public void executeTask(Properties props) {
		// The cast throws ClassCastException if the value is not a Boolean. A missing value
		// selects the single-collection branch.
		Boolean isSuperSededDisabled = (Boolean) props.get("isSuperSededDisabled");
		if(isSuperSededDisabled != null && isSuperSededDisabled) {
			logger.log(Level.INFO, "Deployment Troubleshoot calculation task for isSuperSededDisabled");
			manualCollectionList = DeploymentTroubleshootingUtil.getInstance().getSuperSededPatchManualDeploymentCollectionList();
			apdCollectionList = DeploymentTroubleshootingUtil.getInstance().getSuperSededPatchAPDCollectionList();
			// Null lists are skipped; unlike DeploymentTSTask, an empty list is still passed on.
			if( manualCollectionList != null ) {
				DeploymentTroubleshootingUtil.getInstance().updateTSCollnTable(manualCollectionList,true);
			}
			if (apdCollectionList != null) {
				DeploymentTroubleshootingUtil.getInstance().updateTSCollnTable(apdCollectionList, true);
			}

		} else {
			// Both keys must be present, since toString on a missing value throws
			// NullPointerException, and both must parse as longs.
			String  collectionId = props.get("collectionID").toString();
			String customerID = props.get("customerID").toString();
			Long collectionIDLong= Long.parseLong(collectionId);
			Long customerIdLong= Long.parseLong(customerID);
			if(!DeploymentTroubleshootingUtil.getInstance().isSyncInProgress(collectionIDLong)) {
				logger.log(Level.INFO, "Deployment Troubleshoot calculation task for PreDeployment");
				DeploymentTroubleshootingUtil.getInstance()
						.calculateAndUpdatePreDeployment(collectionIDLong, customerIdLong);
			}
		}
	}
}
