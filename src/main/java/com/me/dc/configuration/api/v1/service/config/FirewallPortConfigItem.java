/*
 * Reads one firewall port rule from a request map. Absent display name, port and protocol become
 * empty strings. The action text becomes a code: "allow" 0, "doNotModify" 2, and "block", any
 * other text, or an absent action 4.
 */
package com.me.dc.configuration.api.v1.service.config;

import com.me.dc.common.api.utils.DCAPIException;

import java.util.LinkedHashMap;
import java.util.Properties;
import java.util.logging.Logger;

public class FirewallPortConfigItem 
{
	private  static Logger configActionlog = Logger.getLogger("ConfigActionLogger");

	public static final String ACTION = "action";
	public static final String PORT = "port";
	public static final String PROTOCOL = "protocol";
	public static final String PORT_FRIENDLY_NAME = "portDisplayName";
	
	/**
	 * Defaults to 4, the same code "block" maps to.
	 */
	public Integer action                                     = 4;
	public String  port;
	public String  protocol;
	public String  portDisplayName;
	
	public void setConfigProps(LinkedHashMap configHash, Properties props) throws DCAPIException {
 
		portDisplayName = (configHash.get(FirewallPortConfigItem.PORT_FRIENDLY_NAME)==null)?"" : (String)configHash.get(FirewallPortConfigItem.PORT_FRIENDLY_NAME);
		// Uses toString so a numeric port such as 8080 is kept as "8080".
		port            = (configHash.get(FirewallPortConfigItem.PORT)==null) ? "" : configHash.get(FirewallPortConfigItem.PORT).toString();
		protocol        = (configHash.get(FirewallPortConfigItem.PROTOCOL)==null) ? "" : (String)configHash.get(FirewallPortConfigItem.PROTOCOL);
		action 			= getValueForPortAction(configHash, FirewallPortConfigItem.ACTION);
	
	}	
	
	private Integer getValueForPortAction(LinkedHashMap configHash,String propertyName)
	{
		// Starts at 4 so that unknown text such as "deny" also gives 4.
		Integer value = 4;
		if(configHash.get(propertyName)!=null)
		{
			// A non-null action must be a String, or the cast throws ClassCastException.
			String actionString = (String) configHash.get(propertyName);
			if(actionString.equalsIgnoreCase("allow"))
			{
				value = 0;
			}
			else if(actionString.equalsIgnoreCase("block"))
			{
				value = 4;
			}
			else if(actionString.equalsIgnoreCase("doNotModify"))
			{
				value = 2;
			}
			
		}
		return value;
	}
	
}
