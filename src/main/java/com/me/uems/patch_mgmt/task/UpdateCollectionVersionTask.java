/*
 * Takes the failed patches and failed files passed in the task properties, finds which of them now
 * count as succeeded, and raises the collection and target versions of every collection that uses
 * those patches. Collections come from PatchConfigUtil and from DeploymentUtil, and active and
 * suspended collections are updated separately. Any exception is logged and the task ends without
 * rethrowing.
 */
package com.me.uems.patch_mgmt.task;

import com.adventnet.sym.server.config.ConfigHandlerCore;
import com.adventnet.sym.server.patch.util.PatchConfigUtil;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.uems.patch_mgmt.deployment.common.DeploymentUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UpdateCollectionVersionTask  implements SchedulerExecutionInterface
{
	private Logger logger = Logger.getLogger("PatchManagementLogger");
	@Override
	public void executeTask(Properties taskProps)
	{
		try{
			
			ArrayList failedPatches = (ArrayList) taskProps.get("failedPatches");
			ArrayList failedFiles = (ArrayList) taskProps.get("failedFiles");
			// An empty-string collectionID becomes null; any other value must already be a Long or
			// null, or the cast throws.
			Long collectionID = !"".equals(taskProps.get("collectionID")) ? (Long) taskProps.get("collectionID") : null;
			String isBinaryUpdated = (String) taskProps.get("isBinaryUpdated");
			ArrayList patches = new ArrayList();
			if(failedPatches != null && failedPatches.size() >0){
				// Keeps only the failed patches whose status matches code 221, then adds the
				// patches linked to them through dependencies.
				ArrayList  successPacthes = new PatchConfigUtil().getDownloadPatchByStatusAndLanguage(failedPatches,new Integer [] {221});  
				ArrayList successDependentPatches = new PatchConfigUtil().getPatchesFromDependenciesPatches(successPacthes);
				patches.addAll(successPacthes);
				patches.addAll(successDependentPatches);
				
			}
			if(failedFiles != null && failedFiles.size() >0){
				ArrayList  successFilePathces = new PatchConfigUtil().getSuccesPatchesFromFailedFiles(failedFiles);
				patches.addAll(successFilePathces);
				
			}
			
			if(patches !=null && patches.size()>0){
				ArrayList<Long> activeCollections = new ArrayList<Long>();
				ArrayList<Long> suspendedCollections = new ArrayList<Long>();
				// Both returned maps must hold the "collections" and "suspendedCollections" keys;
				// a missing key makes addAll throw, and the catch below ends the task.
				HashMap<String,ArrayList<Long>> collections = new PatchConfigUtil().getCollectionByPacthes(patches,collectionID,isBinaryUpdated);
				activeCollections.addAll(collections.get("collections"));
				suspendedCollections.addAll(collections.get("suspendedCollections"));
				HashMap<String,ArrayList<Long>> APDCollections = DeploymentUtil.getAPDAndTestGroupCollectionByPatches(patches);
				activeCollections.addAll(APDCollections.get("collections"));
				suspendedCollections.addAll(APDCollections.get("suspendedCollections"));
				
				if(activeCollections.size()>0) {
					new ConfigHandlerCore().updateCollectionAndTargetVersions(activeCollections, false, false, true);
					// Only active collections are recorded as version-changed; suspended ones get
					// their versions updated but are not recorded.
					PatchUtil.getInstance().addToVersionChangedCollection(activeCollections); 
				}
				if(suspendedCollections.size()>0) {
					new ConfigHandlerCore().updateCollectionAndTargetVersions(suspendedCollections, false, false, true);
				}
			}

		} catch(Exception ex){
			logger.log(Level.SEVERE, "Caught exception in UpdateCollectionVersionTask: ",ex );
		}
	}

}
