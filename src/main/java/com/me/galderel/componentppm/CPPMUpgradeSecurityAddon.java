/*
 * After a component PPM upgrade, regenerates application metadata for DeviceControl,
 * BrowserSecurity and ApplicationControl in one call to MEMetadataHandler. Any exception is logged
 * and recorded as the tracking string "NotAbleToGenerateMeta"; the listener code 20 matches
 * CPPMUpgradePostListenerCode.SECURITY_ADDON.
 */
package com.me.galderel.componentppm;

import com.manageengine.service.MEMetadataHandler;
import com.me.ems.onpremise.componentppm.installation.ComponentPPMPostListener;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class CPPMUpgradeSecurityAddon implements ComponentPPMPostListener
{
	private static final Logger logger = Logger.getLogger("ComponentPPMLogger");
	
	/**
	 * Static, so one value serves all instances; it is assigned only on failure, and while it is
	 * null trackingString() returns the interface default.
	 */
	private static String trackingString = null;

	@Override
	public int listenerCode()
	{
		return 20;
	}

	@Override
	public String trackingString()
	{
		return trackingString != null ? trackingString : ComponentPPMPostListener.super.trackingString();
	}

	@Override
	public void postInstall(JSONObject installParams)
	{
		logger.log(Level.INFO, "Component PPM upgrade post listener for Security Addon called...!");
		
		try
		{
			MEMetadataHandler.getInstance().regenerateApplicationMetadata(new String[] { "DeviceControl", "BrowserSecurity", "ApplicationControl" });
			
			logger.log(Level.INFO, "Component PPM upgrade post listener for Security Addon completed...!");
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "Error while Regenerating BLM AddOn Meta : ", e);
			
			trackingString = "NotAbleToGenerateMeta";
		}
	}
}
