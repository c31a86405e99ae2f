/*
 * Supplies one BSPIntegrationAPI implementation that is found by class name at runtime and cached
 * in a static field, and SAS deployments always get null. Callers such as IntegrationUtil use the
 * returned object to read the BSP integration mode.
 */
package com.me.dc.integration.bsp;

import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class BSPIntegrationUtil
{
	private static BSPIntegrationAPI bspIntegrationAPI= null;
	
	public static BSPIntegrationAPI getBspIntegrationAPI()
	{
		// This check runs before the cache is read, so on SAS the result is null even if an
		// instance was cached earlier.
		if (CustomerInfoUtil.isSAS()) 
		{
			return null;
		}
		if(bspIntegrationAPI==null)
		{
			try 
		  	{
				Class cls = Class.forName("com.me.galderel.integration.browsersecurityplus.BSPIntegImpl");    //No I18N
				// If loading fails in either catch below, the field stays null, so the next call
				// tries to load the class again.
				bspIntegrationAPI = (com.me.dc.integration.bsp.BSPIntegrationAPI) cls.newInstance();
			}
			catch (ClassNotFoundException classEx) 
		  	{
		  		Logger.getLogger("BSPIntegrationLogger").log(Level.SEVERE,"ClassNotFoundException  during Instantiation for BSPIntegrationUtil",classEx); //No I18N
		  	} 
		  	catch (Exception ex) 
		  	{
		  		Logger.getLogger("BSPIntegrationLogger").log(Level.SEVERE,"Exception  during Instantiation for BSPIntegrationUtil",ex); //No I18N
		  	}
		}
		return bspIntegrationAPI;
	}
}
