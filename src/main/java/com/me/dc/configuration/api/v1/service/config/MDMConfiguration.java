/*
 * Holds the input for a modern (MDM) configuration and reads its payloads back for display.
 * setConfigProps stores the properties as a JSON object and the form map, and decides whether the
 * operation is an add (1) or a remove (2). getDataObject adds no rows and returns the DataObject
 * as passed. populateConfigDetails takes the configuration, collection and customer ids from the
 * DataObject, fetches the payloads from ModernConfigurationHandler and converts each one into a
 * camel-case map.
 */
package com.me.dc.configuration.api.v1.service.config;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.configuration.core.Configuration;
import com.me.dc.configuration.core.SingleConfigUtil;
import com.me.dc.integration.mdm.ModernConfigurationHandler;
import com.me.devicemanagement.framework.server.exception.SyMException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class MDMConfiguration implements Configuration {
	public JSONObject configDetails = new JSONObject();
	public LinkedHashMap configProps = new LinkedHashMap();
	public Integer operation;
	public Long removeCollectionID;

	Logger logger = Logger.getLogger("MDMModernMgmtLogger");

	public MDMConfiguration() {
	}

	public void setConfigProps(LinkedHashMap configList, Properties configProps) throws DCAPIException {
		// The Properties argument becomes configDetails as a JSONObject, while the map argument
		// becomes configProps.
		this.configDetails = new JSONObject(configProps);
		this.configProps = configList;
		Object opertionObj = this.configProps.get("operation");
		// A missing "operation" entry counts as an add.
		String opertionStr = "add";
		if(opertionObj != null){
			opertionStr = opertionObj.toString();
		}
		// Strings other than "add" or "remove" leave operation null.
		if(opertionStr.equalsIgnoreCase("add")){
			operation = 1;
		}
		else if(opertionStr.equalsIgnoreCase("remove")){
			operation = 2;
			// A remove needs "removal_collection"; without it toString throws
			// NullPointerException.
			removeCollectionID =  Long.valueOf((this.configProps.get("removal_collection").toString()));
		}
		logger.log(Level.INFO,"[Modern][Configuration] [legacy] : Modern Config Props were set for the current Modern Configuration");
	}

	public DataObject getDataObject(Configuration[] configArray, DataObject configDO) throws SyMException, DataAccessException
	{

		return configDO;
	}

	public ArrayList populateConfigDetails(DataObject configDO) throws SyMException, DataAccessException {
		ArrayList arrayList = new ArrayList();
		// These reads run before the try, so a missing row or a wrong column type throws without
		// being logged or wrapped.
		Row cfgRow = configDO.getFirstRow("ConfigData");
		Row collnRow = configDO.getFirstRow("CfgDataToCollection");
		Row collcustomerRow = configDO.getFirstRow("CollnToCustomerRel");
		Integer configID=(Integer)cfgRow.get("CONFIG_ID");
		Long collectionID = (Long) collnRow.get("COLLECTION_ID");
		try{
			JSONArray payloads = ModernConfigurationHandler.getInstance().getPayloadDetailsForCollection(collectionID, configID,(Long) collcustomerRow.get("CUSTOMER_ID"));
			for(int i=0;i<payloads.length();i++)
			{
				// Payloads are converted one by one and keep the order returned by the handler.
				LinkedHashMap linkedHashMap = SingleConfigUtil.convertToCamelCase(payloads.getJSONObject(i));
				arrayList.add(linkedHashMap);
			}
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,"[Modern][Configuration] [legacy] : Possible reason : MDMAPI Failure or Inapropriate data sent to MDM");
			logger.log(Level.SEVERE,"[Modern][Configuration] [legacy] : Exception Trace ",e);
			// Handler and conversion failures alike surface as SyMException 1002.
			throw new SyMException(1002, e);
		}
		return arrayList;
	}
}
