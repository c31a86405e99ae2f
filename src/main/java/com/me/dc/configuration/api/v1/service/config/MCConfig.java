/*
 * Ties a list of misconfiguration IDs to a configuration through InstallMisconfig rows and reads
 * them back. setConfigProps stores the raw list from the form, and getDataObject pairs the IDs in
 * order with the ConfigData rows already in the DataObject. populateConfigDetails returns the
 * stored IDs as a flat list of Longs.
 */
package com.me.dc.configuration.api.v1.service.config;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.configuration.core.Configuration;
import com.me.devicemanagement.framework.server.exception.SyMException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MCConfig implements Configuration
{
	
	public ArrayList misconfigIDs = new ArrayList();
	private static Logger  configActionlog = Logger.getLogger("ConfigActionLogger");

	public void setConfigProps( LinkedHashMap configHash,Properties configProps) throws DCAPIException 
	{
		// The list is stored without copying or checks. A missing key leaves the field null.
		misconfigIDs = (ArrayList)configHash.get("misconfigIDs");
	}

	public DataObject getDataObject(Configuration[] configArray, DataObject configDO) throws SyMException, DataAccessException
	{
		try
		{
			MCConfig mcConfigDO = (MCConfig) configArray[0];
			
			ArrayList mcList = mcConfigDO.misconfigIDs;
			configActionlog.log(Level.INFO,"Going to construct Config DO for the MisconfigIDs: "+mcList);
			if(!mcList.isEmpty())
			{
				// The j-th ID is linked to the j-th ConfigData row, so the DataObject needs at
				// least as many ConfigData rows as there are IDs. Otherwise next() throws, and the
				// error becomes SyMException 1001.
				Iterator i = configDO.getRows("ConfigData");
				
				for(int j=0;j<mcList.size();j++)
				{
					// The ID is parsed from its toString form, so Integer, Long or numeric String
					// entries all work. For example, "17" becomes 17L.
					Long misconfigID = Long.parseLong(mcList.get(j).toString());
					Row configdatarow = (Row) i.next();
					Row misConfigRow = new Row("InstallMisconfig");
		
					misConfigRow.set("CONFIG_DATA_ID", configdatarow.get("CONFIG_DATA_ID"));
					misConfigRow.set("MISCONFIGID",misconfigID); 
					
					configDO.addRow(misConfigRow);
				}
			}
			else
			{
				configActionlog.log(Level.INFO,"Since MisconfigIDs are empty, InstallMisconfigStatus table not added into Config DO");
			}
				
		}
		catch(Exception ex)
		{
			configActionlog.log(Level.WARNING,"Caught exception while constructing DO for Misconfig Installer.",ex);
			throw new SyMException(1001, ex);	
		}
		
		configActionlog.log(Level.INFO,"Config DO constructed for Misconfig Installer...");
		return configDO;
	}
	
	public ArrayList populateConfigDetails(DataObject configDO) throws SyMException, DataAccessException 
	{		
		ArrayList mcList = new ArrayList();
		
		try
		{
			// An empty DataObject gives an empty list. Otherwise one Long is returned per
			// InstallMisconfig row, in row order.
			if(!configDO.isEmpty())
			{
				Iterator iter = configDO.getRows("InstallMisconfig");
				while(iter.hasNext())
				{
					Row installMCConfigRow = (Row)iter.next();
					Long misconfigID = (Long)installMCConfigRow.get("MISCONFIGID");
					mcList.add(misconfigID);
				}
			}
		
		}
		catch(Exception ex)
		{
			configActionlog.log(Level.WARNING,"Caught exception while getting misconfigIDs",ex);
			throw new SyMException(1001, ex);
		}
		return mcList;
	}
}
