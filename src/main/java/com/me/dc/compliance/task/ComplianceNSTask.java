/*
 * Pushes an agent request over the notification service to the live computers of a custom group or
 * of an explicit computer list, up to the apply-now computer limit. executeTask builds the target
 * list, keeps only the computers reported live, and calls initiateNSRequest for each one until
 * TOTAL_COMPUTER sends have succeeded. Errors inside its try block are logged at FINEST and not
 * rethrown.
 */
package com.me.dc.compliance.task;

import com.adventnet.sym.server.agent.request.AgentRequestHandler;
import com.adventnet.sym.server.config.ConfigHandler;
import com.adventnet.sym.server.fileaccess.ApiFactory;
import com.me.dc.compliance.core.utils.ComplianceUtil;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ComplianceNSTask implements SchedulerExecutionInterface {

  private static Logger logger = Logger.getLogger("APILogger");
	@Override
	public void executeTask(Properties props) {
		Long customGroupID = null;
		int machineCount = 0;
		int nsDeployCount = 0;
		int agentRequestCommand ;
		Properties agentProps; 
		// This is read before the try, so a missing cache entry or TOTAL_COMPUTER value makes
		// executeTask throw.
		Hashtable applyNowParam = getApplyNowParams();
		int maxComputers = (Integer)applyNowParam.get("TOTAL_COMPUTER");
		
		try {
			logger.log(Level.FINEST,"Invoked SCAPCompliacbeNSDeployerTask ::");
		    Object resourceID = props.get("resourceID");
		    // agentRequestCommand is required; if it is absent, unboxing it throws and the task
		    // ends in the catch block.
		    agentRequestCommand = (Integer)props.get("agentRequestCommand");
		    // resourceID is taken as the custom group ID, which is used only when no explicit
		    // computer list is given.
		    if(resourceID != null){
		    	customGroupID = (Long) resourceID;
		    }
		    
		    List<Long> userChosenComputers = new ArrayList<Long>();
		    List<Long> computers = new ArrayList<Long>();
		    List<Integer> platformIDList = new ArrayList<Integer>();
		    if(props.containsKey("computerList")){
			    Object computerListObj = props.get("computerList");
			    if(computerListObj != null){
			    	userChosenComputers = (List<Long>) computerListObj;
			    }
		    }
	    	if(props.containsKey("osPlatformList")){
			    Object platformListObj = props.get("osPlatformList");
			    if(platformListObj != null){
			    	platformIDList = (List<Integer>) platformListObj;
			    }
	    	}
	    	
	    	// An explicit computer list takes precedence; the platform filter applies only to the
	    	// group lookup.
	    	if(userChosenComputers.isEmpty()){
		    	computers = ComplianceUtil.getInstance().getComputersForCG(customGroupID, platformIDList);
	    	}
	    	else{
	    		computers = userChosenComputers;
	    	}
	    	agentProps = new Properties();
		    if(props.get("REQUEST_DO") != null){
		     	agentProps.put("REQUEST_DO", props.get("REQUEST_DO"));
		    }
		    
			if(props.get("SCAN_TYPE")!=null)
			{
				agentProps.put("SCAN_TYPE", (Integer)props.get("SCAN_TYPE"));
			}
	    	machineCount = computers.size();
			logger.log(Level.FINEST, "Resource Count:" + computers.size());
			// Only computers that the notification service reports as live are tried.
			List<Long> liveComputers = DCApiFactoryProvider.getNotificationServiceAPI().getLiveResourceList(computers.toArray(new Long[computers.size()]));
			if(liveComputers != null && liveComputers.size() >0){
			    logger.log(Level.FINEST, "Live Resource Count:" + liveComputers.size());
			    for (Long computerId : liveComputers) {
					// The limit counts successful sends only: with a limit of 2 and a first send
					// that fails, the loop moves on to a third computer.
					if(nsDeployCount<maxComputers){
			    		boolean state = initiateNSRequest(computerId,agentRequestCommand,agentProps);
			    		if(state){
			    			nsDeployCount++;
			    		}
			    	}
			    	else{
			    		break;
			    	}
			    }
		    }
		    // The log compares successful sends with all targets, whether live or not.
		    if(machineCount != 0){
			    logger.log(Level.FINEST, "Only "+nsDeployCount +" out of "+ machineCount +" computers deployed via NS");
		    }
		} catch (Exception e) {
			logger.log(Level.FINEST, "Exception in pushing policy via NS for ID : "+customGroupID, e);
		}
	}

	private boolean initiateNSRequest(Long computerId, int agentRequestCommand, Properties agentProps) {
		boolean state = false;
		try {
			AgentRequestHandler agentRequestHandler = AgentRequestHandler.getInstance();
			// When NIO is not enabled, no request is sent and false is returned, so nothing counts
			// toward the limit.
			if(agentRequestHandler.isNIOEnabled()){
				state= agentRequestHandler.sendRequest(computerId, agentRequestCommand,agentProps,Boolean.FALSE);
			}
		} catch (Exception e) {
			logger.log(Level.FINEST, "Exception in pushing policy via NS", e);
		}
		return state;
	}
	
	private Hashtable getApplyNowParams() {
        HashMap applyNowParams = (HashMap)ApiFactory.getCacheAccessAPI().getCache("APPLY_NOW_CONFIG_PRAMAS" ,2);
        // On a cache miss, ConfigHandler fills the cache and the value is read again.
        if (applyNowParams==null) 
        {
        	ConfigHandler confHandler = new ConfigHandler();
        	confHandler.setApplyNowConfigParams();
        	applyNowParams = (HashMap)ApiFactory.getCacheAccessAPI().getCache("APPLY_NOW_CONFIG_PRAMAS" ,2);
        }
        // Returns the nested ApplyNowConfig table, which holds TOTAL_COMPUTER.
        Hashtable applyNowHash =(Hashtable) applyNowParams.get("ApplyNowConfig");
		return applyNowHash;
	}

}
