/*
 * A scheduled task that waits for a collection to become ready and then queues an agent request
 * for it. executeTask polls the collection status and its modification time every ten seconds. It
 * compares that time with the version cached for the collection under
 * COLLECTION_MASTER_DATA_VERSION. Only when the status is 2 and the cached version has caught up
 * does it build the agent params through ConfigHandler. It then hands them to AgentRequestHandler
 * together with the resource list, request key, version and platform.
 */
package com.adventnet.sym.server.config.task;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.server.agent.request.AgentRequestHandler;
import com.adventnet.sym.server.config.CollectionUtil;
import com.adventnet.sym.server.config.ConfigHandler;
import com.adventnet.sym.server.fileaccess.ApiFactory;
import com.adventnet.sym.server.filter.TargetsUpdateUtilNew;
import com.adventnet.sym.server.patch.util.PatchConstants;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;

import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ApplyNowConfigTask implements SchedulerExecutionInterface {
	
	private static Logger logger = Logger.getLogger("AgentReqProcessor");
	
	@Override
	public void executeTask(Properties taskProps) {
		logger.log(Level.INFO, "**********************Executing ApplyNowConfigTask **************************");
		try{
			// taskProps must carry collectionID; resourceIDList and reqKey are read only when a
			// request is actually sent.
			Long collectionId =(Long) taskProps.get("collectionID");
			int collStatus;
			// wait while the patch download runs or has just ended, until the collection reaches
			// status 2, 15 or 25 and its xml is generated
			while(true){
				collStatus = CollectionUtil.getCollectionStatus(collectionId);
				long lastUpdatedTime = TargetsUpdateUtilNew.getCollnModifiedTime(collectionId);
				HashMap masterMetaDataMap = (HashMap) ApiFactory.getCacheAccessAPI().getCache("COLLECTION_MASTER_DATA_VERSION", 2);
				// A collection absent from the cache counts as version 0, so any positive
				// modification time keeps the loop waiting.
				Long masterMetaDataVersion = 0L;
				if (masterMetaDataMap != null && masterMetaDataMap.containsKey(collectionId)) {
					masterMetaDataVersion = (Long) masterMetaDataMap.get(collectionId);
				}
				logger.log(Level.INFO, "During Patch-Download... collection status: "+collStatus+" for collection ID: "+collectionId);
				if(collStatus == 2 || collStatus == 15 || collStatus == 25){
					// Example: a modified time of 500 with a cached version of 480 sleeps and
					// polls again; once the cache reaches 500 or more, the loop ends.
					if (lastUpdatedTime <=  masterMetaDataVersion) {
						break;
					}else{
						Thread.sleep(10000);
						logger.log(Level.INFO, "Waiting to complete xml generation....");
					}
				} else if (collStatus == PatchConstants.DOWNLOAD_RUNNING || collStatus == PatchConstants.DOWNLOAD_SUCCESS) {
					Thread.sleep(10000);
					logger.log(Level.INFO, "Waiting to complete Patch-Download ....");
				} else {
					// Any other status, such as suspended or expired, does not come from the
					// download, so the wait ends and no request is sent.
					break;
				}
			}
			logger.log(Level.INFO, "After Patch-Download... collection status : "+collStatus+" for collection ID: "+collectionId);
			
			// Statuses other than 2 end the wait but send no request.
			if(collStatus == 2){
				logger.log(Level.INFO, "Agent Request process is starting .... ");
				ConfigHandler configHand = new ConfigHandler();
				List resoutIDList = (List) taskProps.get("resourceIDList");
				String reqKey = (String) taskProps.get("reqKey");
				DataObject agentParamDO = configHand.getAgentParamDO(collectionId);
				// The version is reread from the cache rather than reused from the loop, so the
				// request carries the value current at send time.
				HashMap masterMetaDataMap = (HashMap) ApiFactory.getCacheAccessAPI().getCache("COLLECTION_MASTER_DATA_VERSION", 2);
				Long masterMetaDataVersion = (Long) masterMetaDataMap.get(collectionId);
				Integer platFormID = CollectionUtil.getCollectionPlatForm(collectionId);
				// The request targets the resources listed in the task, keyed by reqKey, and
				// carries the collection's platform.
				AgentRequestHandler.getInstance().createAndAddAgentRequest(9, agentParamDO, resoutIDList, reqKey, masterMetaDataVersion, platFormID);
			}
		}
		catch (Exception e) {
			// collectionId is reread from taskProps because the variable declared inside the try
			// block is out of scope here.
			Long collectionId =(Long) taskProps.get("collectionID");
			logger.log(Level.WARNING, "exception in ApplyNowConfigTask for collectionId:{0}::{1}", new Object[]{collectionId, e});
		}
		logger.log(Level.INFO, "**********************Finished Execution of ApplyNowConfigTask **************************");
	}
	
}
