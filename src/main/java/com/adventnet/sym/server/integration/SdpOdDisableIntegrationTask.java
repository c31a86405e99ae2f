/*
 * Runs as a scheduled task that strips leftover hidden help desk integration data, and does so
 * only when the integration is not a bundled one. It first collects the resource IDs of managed
 * computers in the hidden state and removes them in one call. It then updates the users tied to
 * the HelpDeskOD application and clears the computer-approval relation table. The three cleanups
 * run in that order, and a failure in the computer step does not stop the other two.
 */
package com.adventnet.sym.server.integration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.SDPSoMUtil;
import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.sym.server.mesolutions.util.SolutionUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SdpOdDisableIntegrationTask implements SchedulerExecutionInterface
{
    /**
     * One logger per task instance, writing to a named integration log rather than to a logger
     * named after the class.
     */
    Logger logger = Logger.getLogger("SDPODIntegrationLog");
    public void executeTask(Properties props) 
    {
    	logger.log(Level.INFO, "Starting to Remove the Hidden Users and Computers at {0} ", SyMUtil.getCurrentTimeInMillis());
    	// Cleanup runs only for a non-bundled integration; otherwise the task logs a skip message
    	// and touches no data.
    	if(!SolutionUtil.getInstance().isBundledIntegration()){
	        ArrayList resList = new ArrayList();
	        try
	        {
		     	logger.log(Level.INFO, "Starting to Remove Hidden Computers of SDP");
		        // managed status 65 marks the hidden SDP-managed computers
		        Criteria sdpManagedCrit = new Criteria (Column.getColumn("ManagedComputer" , "MANAGED_STATUS"),Integer.valueOf(65),QueryConstants.EQUAL);
		        DataObject SDPManagedCompDO = SyMUtil.getPersistence().get("ManagedComputer",sdpManagedCrit);
		        if(!SDPManagedCompDO.isEmpty())
		        {
		            Iterator resource=SDPManagedCompDO.getRows("ManagedComputer");
		            while(resource.hasNext())
		            {
		                Row managedComputerRow =(Row)resource.next();
		                // The ID is turned into a string and parsed, so any numeric column type
		                // becomes a Long; a null ID becomes "null", which makes Long.valueOf
		                // throw, and the catch below ends the computer step.
		                resList.add( Long.valueOf(String.valueOf(managedComputerRow.get("RESOURCE_ID"))));
		            }
		        }
		        // With no matching rows the list stays empty and the removal call is skipped
		        // entirely.
		        if(!resList.isEmpty())
		        {
		           SoMUtil.getInstance().removeSDPComputers(resList.toArray(),null);
		        }
		        logger.log(Level.INFO, "Successfully removed Hidden Computers of SDP");
	        }
	        catch(Exception e)
	        {
		      // The try covers only the computer removal, so the user and approval-table cleanups
		      // below still run after it fails; exceptions from those later calls are not caught
		      // here.
		      logger.log(Level.SEVERE,"Exception while removing the SdpManaged Computers ",e);
	        }
		    logger.log(Level.INFO, "Starting to Remove the Hidden users of SDP");
	        // The application ID looked up here is the only input to the user change that follows.
	        Long appId = SolutionUtil.getInstance().getIntegratedApplicationId("HelpDeskOD", Boolean.TRUE);
	        SolutionUtil.getInstance().changeIntegratedUsers(appId);
	        logger.log(Level.INFO, "Successfully removed the Hidden users");
	        
	        logger.log(Level.INFO, "Starting to Remove the SDPComputerApprovalRel Table Data");
	        SDPSoMUtil.deleteSDPComputerApprovalRelTableRows();
	        logger.log(Level.INFO, "Successfully removed the SDPComputerApprovalRel Table Data");
    	}
    	else {
            logger.log(Level.INFO, "SDPOD Integration is not Removed. Skipping SdpOdDisableIntegrationTask");
    	}
        // Logged on both branches, so it also appears after the skip message, when nothing was
        // removed.
        logger.log(Level.INFO, "Successfully Removed the Hidden Users and Computers");
    }
}
