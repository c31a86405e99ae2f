/*
 * Runs after a component PPM upgrade of the Mac agent. It reads the macagentversion product
 * property, updates that package's checksum, registers UEM agent details for each customer, then
 * recalculates checksums for the agent file list. The steps run in that order inside one try, so
 * the first exception skips the remaining steps, is logged, and sets trackingString to "EX". The
 * listener code 10 matches CPPMUpgradePostListenerCode.MAC_AGENT.
 */
package com.me.galderel.componentppm;

import com.adventnet.sym.server.agent.SoMAgentUtil;
import com.adventnet.sym.server.util.ChecksumUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.integration.mdm.mac.MacModernMgmtUtil;
import com.me.dc.integration.mdm.mdmactions.ComputerAction;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.ems.onpremise.componentppm.installation.ComponentPPMPostListener;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class CPPMUpgradeMacAgent implements ComponentPPMPostListener
{
	private static final Logger logger = Logger.getLogger("ComponentPPMLogger");
	
	/**
	 * Static and set only in the catch of postInstall; while it is null, trackingString() returns
	 * the interface default.
	 */
	private static String trackingString = null;

	@Override
	public int listenerCode()
	{
		return 10;
	}

	@Override
	public String trackingString()
	{
		return trackingString != null ? trackingString : ComponentPPMPostListener.super.trackingString();
	}

	@Override
	public void postInstall(JSONObject installParams)
	{
		logger.log(Level.INFO, "Component PPM upgrade post listener for Mac Agent called...!");
		
		try
		{
			String macagentVersion = SyMUtil.getProductProperty("macagentversion");
			
			MacModernMgmtUtil macModernMgmtUtil = new MacModernMgmtUtil();
			
			macModernMgmtUtil.addOrUpdatePackageChecksum(macagentVersion);
			
			addPkgToModernAppRepo();
			
			logger.log(Level.INFO, "Calling CalculateChecksumForFiles for Component PPM Success");
			
			new ChecksumUtil().calculateChecksumForFiles(new SoMAgentUtil().getAgentFilesListForChecksum());
			
			logger.log(Level.INFO, "Component PPM upgrade post listener for Mac Agent completed...!");
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, "Component PPM post upgrade handling failed for MAC Agent.", e);
			
			trackingString = "EX";
		}
	}
	
	/**
	 * Sends ADD_UPDATE_UEM_AGENT_DETAILS once per customer ID read from the database, each time
	 * with a fresh params object holding only CUSTOMER_ID; when there are no customers, nothing is
	 * sent.
	 */
	private void addPkgToModernAppRepo() throws Exception 
	{
		try 
		{
			Long[] customerIds = CustomerInfoUtil.getInstance().getCustomerIdsFromDB();
			
			for (Long customerID : customerIds)
			{
				JSONObject params = new JSONObject();
				
				params.put("CUSTOMER_ID", customerID);
				
				DCApiFactoryProvider.getDCModernMgmtAPI().computerListener(ComputerAction.ADD_UPDATE_UEM_AGENT_DETAILS, params);
			}
		}
		catch (Exception e)
		{
			// The first failing customer stops the loop. The error is logged without its stack
			// trace and rethrown, so postInstall skips the checksum step and marks the run as
			// failed.
			logger.log(Level.SEVERE, "Component PPM for Mac UEM agent: Failed to add UEM agent to MDM app repository");
			
			throw e;
		}
	}
}
