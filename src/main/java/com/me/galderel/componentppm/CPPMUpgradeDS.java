/*
 * Runs after a component PPM upgrade to extract the agent and DS MSI packages through the
 * MSIExtractionHandler singleton. Any exception is logged and recorded as the tracking string
 * "NotAbleToExtractDSMSI"; the listener code 30 matches CPPMUpgradePostListenerCode.DS.
 */
package com.me.galderel.componentppm;

import com.me.galderel.som.agent.MSIExtractionHandler;
import com.me.ems.onpremise.componentppm.installation.ComponentPPMPostListener;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class CPPMUpgradeDS implements ComponentPPMPostListener
{
	private static final Logger logger = Logger.getLogger("ComponentPPMLogger");
	
	/**
	 * Static, so one value is shared by every instance; it is assigned only on failure, and while
	 * it is null trackingString() falls back to the interface default.
	 */
	private static String trackingString = null;

	@Override
	public int listenerCode()
	{
		return 30;
	}

	@Override
	public String trackingString()
	{
		return trackingString != null ? trackingString : ComponentPPMPostListener.super.trackingString();
	}

	@Override
	public void postInstall(JSONObject installParams)
	{
		logger.log(Level.INFO, "Component PPM upgrade post listener for Distribution Server called...!");
		
		try
		{
			MSIExtractionHandler.getInstance().extractAgentAndDSMsi();
			
			logger.log(Level.INFO, "Component PPM upgrade post listener for Distribution Server completed...!");
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "Error while extracting DS msi : ", e);
			
			trackingString = "NotAbleToExtractDSMSI";
		}
	}
}
