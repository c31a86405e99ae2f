/*
 * Picks between two ways of producing agent installation settings for branch offices, JSON
 * properties or MST files, based on one flag, and builds or locates the matching files.
 * isJSONGenerationEnabled reads that flag from a static cache, falling back to the AGENTGENCONFIG
 * table, and the other methods branch on it. JSON creation runs on the calling thread, while MST
 * creation is handed to a shared thread pool in paced batches.
 */
package com.me.galderel.server.agent;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.server.admin.AgentInstallJSONCreator;
import com.adventnet.sym.server.admin.AgentInstallPropCreator;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.admin.DCServerSpec;
import com.adventnet.sym.server.admin.SoMWANHandler;
import com.adventnet.sym.server.admin.WANHandler;
import com.adventnet.sym.server.agent.AgentConstants;
import com.adventnet.sym.server.agent.BranchAgentHandlerAPI;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.adventnet.sym.server.fileaccess.ApiFactory;
import com.adventnet.sym.server.util.DBUtil;
import com.me.galderel.server.admin.BranchOfficeMSTCreator;
import com.me.devicemanagement.framework.server.cache.CacheAccess;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DCPremiseBranchAgentHandler implements BranchAgentHandlerAPI {

	private static Logger mstCreationLogger = Logger.getLogger("MSTCreationLogger");


	@Override
	public boolean isJSONGenerationEnabled(){
		Boolean isJSONGenEnabled = CacheAccess.getBooleanImpl().StaticCache.key("AGENT_USE_JSON_GENERATION").get();
		
		if(isJSONGenEnabled == null){
			try{
				DataObject agentGenCfgDO = DataAccess.get("AGENTGENCONFIG", (Criteria) null);
				isJSONGenEnabled = (Boolean) agentGenCfgDO.getFirstValue("AGENTGENCONFIG", "USE_JSON_GENERATION");	
				CacheAccess.getBooleanImpl().StaticCache.key("AGENT_USE_JSON_GENERATION").set(isJSONGenEnabled);
			} catch(DataAccessException ex) {
				mstCreationLogger.log(Level.SEVERE, "Exception in getting the agent gen config DO",ex);
			}
		}
		return isJSONGenEnabled != null && isJSONGenEnabled;
	}
	
	@Override
	public AgentInstallPropCreator getAgentInstallPropertyHandler(String branchID, DCServerSpec dcServerSpec,
			Long regenerationTime, boolean hasDistributionServer) {
		Object o;
		if(this.isJSONGenerationEnabled()){
			o = new AgentInstallJSONCreator(branchID, new DCServerSpec(mstCreationLogger), regenerationTime, hasDistributionServer);
		}else{
			o = new BranchOfficeMSTCreator(branchID, new DCServerSpec(mstCreationLogger), regenerationTime, hasDistributionServer);
		}
		return (AgentInstallPropCreator)o;
	}

	@Override
	public  void regenerationAgents(String[] branchIDs, DCServerSpec dcServerSpec,
			Long regenerationTime, boolean isModifyDSMsts) throws Exception{
		if (this.isJSONGenerationEnabled()) {
			for (int i = 0; i < branchIDs.length; i++) {
				AgentInstallJSONCreator agentInstallJSONCreator = new AgentInstallJSONCreator(branchIDs[i], dcServerSpec,
						regenerationTime, isModifyDSMsts);
				agentInstallJSONCreator.doPropertyCreation();
			}
		} else {
			WANHandler wanHandler = WANHandler.getInstance();
			int batchCount = (Integer) wanHandler.getAgentMSTParameter(
					"BATCH_MST_COUNT");
			Long threadSleepForBatch = (Long) wanHandler.getAgentMSTParameter(
					"BATCH_MST_THREAD_SLEEP");
			ThreadPoolExecutor executor = SoMWANHandler.SharedExecutor.getInstance().getThreadPoolExecutor();

			for (int i = 0; i < branchIDs.length; i++) {
				executor.submit(new BranchOfficeMSTCreator(branchIDs[i], dcServerSpec, regenerationTime, isModifyDSMsts));

				// Pause after each batch of submitted MST creations
				if (((i + 1) % batchCount) == 0) {
					mstCreationLogger.info(batchCount + " limit has reached. Thread " + Thread.currentThread().getId()
							+ " sleeping for " + ((threadSleepForBatch * batchCount) / 1000) + " sec");
					// Sleeps threadSleepForBatch milliseconds for each task in the batch. With
					// BATCH_MST_COUNT 10 and a sleep of 500, the thread pauses 5000 ms after the
					// 10th, 20th and later multiples, and the log shows 5 sec.
					Thread.sleep(threadSleepForBatch * batchCount);
				}
			}
		}
	}

	@Override
	public  Map regenerateLANAgent(Properties serverProps, Properties roProps, Properties paramProps)  throws Exception {
		if(this.isJSONGenerationEnabled()){
			return AgentInstallJSONCreator.generateLANAgentProperties(serverProps, roProps, paramProps);
		}else{
			return BranchOfficeMSTCreator.generateLANAgentProperties(serverProps, roProps, paramProps);
		}
	}

	@Override
	public  List getAgentPropFiles(Long branchID,Long customerID,boolean hasDSServer){
		ArrayList<String> agentFileList = new ArrayList<String>();
		String fs = File.separator;
		String clientDataDir = DCMetaDataUtil.getInstance().getClientDataDir();
		String clientDataAgentDir = clientDataDir + fs + customerID + fs + "agent";

		String agentDir = WANHandler.getInstance().getAgentDir();

		String propFileName;

		if(this.isJSONGenerationEnabled()){
			propFileName = AgentConstants.AGENTJSON;
			agentFileList.add(agentDir + fs + AgentConstants.AGENTMST);
			if(hasDSServer){
				agentFileList.add(agentDir + fs + AgentConstants.DISTRIBUTIONSERVERAGENTMST);
			}
		}else{
			propFileName = AgentConstants.AGENTMST;
			if(hasDSServer){
				String dcMasterAgentMST = clientDataAgentDir + fs + branchID + fs + branchID
						+ "_" + AgentConstants.DISTRIBUTIONSERVERAGENTMST;
				if (ApiFactory.getFileAccessAPI().isFileExists(dcMasterAgentMST)) {
					agentFileList.add(dcMasterAgentMST);
				}
			}
		}

		String agentPropFile = null;

		boolean isMsp = CustomerInfoUtil.getInstance().isMSP();
		// Stays -1 for MSP setups or when the lookup fails, so any branch id other than -1 then
		// takes the per-branch path below.
		Long currentSetupLocalOfficeBranchId = -1L;
		if (!isMsp) {
			try{
				currentSetupLocalOfficeBranchId = DBUtil.getUVHValue("BranchOfficeDetails:branch_office_id:1");
			} catch (DataAccessException e) {
				mstCreationLogger.log(Level.SEVERE, "Exception while getting UVHValue of localOffice value", e);
			}
		}

		if (isMsp || !branchID.equals(currentSetupLocalOfficeBranchId)) {
			// MSP, or any branch office other than the local office (where the server is installed)
			agentPropFile = clientDataAgentDir + fs + branchID + fs + branchID + "_" + propFileName;
		} else {
			// The local office of a non-MSP setup uses the file directly under the customer's
			// agent folder. For customer 1 that is clientDataDir/1/agent/ followed by the property
			// file name, while branch 3 elsewhere gets clientDataDir/1/agent/3/3_ followed by that
			// name.
			agentPropFile = clientDataAgentDir + fs + propFileName;
		}
		
		agentFileList.add(agentPropFile);
		return agentFileList;
	}

	@Override
	public String getAgentProps(Long branchID, Long customerID, boolean hasDSServer){
		return null;
	}

}
