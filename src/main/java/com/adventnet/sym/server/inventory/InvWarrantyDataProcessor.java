/*
 * Handles one warranty queue item. It parses the JSON payload for computer name, domain, customer
 * ID and an optional resource ID, and looks the resource ID up through SoMComputerUtil when it is
 * absent or zero. It then loads the computer's warranty DataObject from InvSWUtils and starts
 * InvWarrantyScanUtil when the proxy settings allow it. Outside SAS mode, and when the queue data
 * type is not 3, the item is also forwarded to the SDP queue. Every exception is logged here and
 * not thrown to the caller.
 */
package com.adventnet.sym.server.inventory;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sym.server.admin.SoMComputerUtil;
import com.me.dc.som.core.Computer;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueDataProcessor;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.Properties;
import java.util.logging.Logger;

import org.json.JSONObject;

public class InvWarrantyDataProcessor extends DCQueueDataProcessor {
	Logger logger = Logger.getLogger("InventoryLog");
	private String sourceClass = "InvWarrantyDataProcessor";
	@Override
	public  void processData(DCQueueData qData) {
		String sourceMethod="processData - InvWarrantyDataProcessor";
		try{
			if(qData == null){
				SyMLogger.warning(logger, sourceClass, sourceMethod, "Data is empty or null: "+qData);
				return;
			}
			SyMLogger.info(logger, sourceClass, sourceMethod, "Processing started for : "+qData.fileName);
			
			Long startTime = System.currentTimeMillis();
			
			// The payload must be a JSON string; get throws JSONException if COMPUTER_NAME,
			// DOMAIN_NETBIOS_NAME or CUSTOMER_ID is missing, which ends processing through the
			// catch.
			JSONObject resourceObject=new JSONObject((String)qData.queueData);
			String sComputerName = resourceObject.get("COMPUTER_NAME").toString();
			String strDomain = resourceObject.get("DOMAIN_NETBIOS_NAME").toString();			
			Long custID = Long.parseLong(resourceObject.get("CUSTOMER_ID").toString());
			Long resourceID = null;
			String uniqueValue = resourceObject.optString("UNIQUE_VALUE", null);
			String osPlatForm = resourceObject.optString("OS_PLATFORM", null);
			// isNull is true for a missing key as well as an explicit JSON null, and either way
			// resourceID stays null.
			if(!resourceObject.isNull("RESOURCE_ID")){
				resourceID = Long.parseLong(resourceObject.get("RESOURCE_ID").toString());
			}
			// For example, RESOURCE_ID 0 or absent leads to a lookup by name, domain, customer,
			// unique value and platform, with a null platform when OS_PLATFORM is absent.
			if(resourceID == null || resourceID==0l){
				Computer computerObj = new Computer(sComputerName,strDomain,custID,uniqueValue, osPlatForm!=null?Integer.valueOf(Integer.parseInt(osPlatForm)):null);
				resourceID = SoMComputerUtil.getInstance().getManagedCompResourceId(computerObj);
			}
			if(qData.queueData != null){
				SyMLogger.debug(logger, sourceClass, sourceMethod, "DataObject is : "+(String)qData.queueData);

				Properties proxyProps = ApiFactoryProvider.getServerSettingsAPI().getProxyConfiguration();
				DataObject warrantyDataObject = new WritableDataObject();
				if(sComputerName != null){
					warrantyDataObject= InvSWUtils.getInstance().getWarrantyDO(resourceID);
				}
				// An empty DataObject means there is no warranty record for this computer, so no
				// scan starts.
				if(!warrantyDataObject.isEmpty()){
					Row  row = warrantyDataObject.getFirstRow("InvComputer");
					Long resID = (Long)row.get("COMPUTER_ID");
					String serviceTag = (String)row.get("SERVICETAG");
					String proxyDefined =SyMUtil.getSyMParameter("proxy_defined");
					boolean proxyReq= true;
					// proxyReq turns false when the proxy_defined parameter is "true" in any
					// letter case.
					if(proxyDefined!=null && proxyDefined.equalsIgnoreCase("true")){
						proxyReq= false;
					}
					// The scan is skipped only when the proxy properties are empty and proxyReq is
					// still true; empty properties with proxy_defined "true" still scan.
					if(proxyProps.isEmpty() && proxyReq){
						// no proxy
						SyMLogger.info(logger, sourceClass, sourceMethod, "Proxy is not configured to scan the data..");
					}
					else{
						new InvWarrantyScanUtil();
						// Uses COMPUTER_ID and SERVICETAG from the first InvComputer row of the
						// warranty DataObject.
						InvWarrantyScanUtil.startWarrantyScan(resID, serviceTag, warrantyDataObject,proxyProps, true);
					}
				}
			}
			else{
				SyMLogger.info(logger, sourceClass, sourceMethod, "DataObject for warranty scan is null..");
			}
			// The SDP forward runs even when no warranty scan happened above.
			if(!CustomerInfoUtil.getInstance().isSAS() && sComputerName != null && qData.queueDataType != 3 ){
				InvDataPopulator.addDatatoSDPQueue(resourceID, sComputerName, strDomain, custID, qData, "WARRANTY_DATA");
			}
			SyMLogger.info(logger, sourceClass, sourceMethod, "InvWarrantyDataProcessor Time to populate "+qData.fileName+" is : "+(System.currentTimeMillis() - startTime)+" ms..");
		}catch(Exception ex){
			SyMLogger.info(logger, sourceClass, sourceMethod, "Received DCQueue data : "+qData);
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occured while populating warranty data", ex);
		}
	}
	private String computerNameUtil(String sComputerName){
		return sComputerName.toLowerCase();
	}
}
