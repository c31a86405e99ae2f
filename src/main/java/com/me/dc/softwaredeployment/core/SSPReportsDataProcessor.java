/*
 * Consumes SSP usage queue messages, each a JSON string holding the reporting computer's
 * RESOURCE_ID and a DATA array of action entries. For each entry it resolves the user's resource
 * ID from the user and domain names. It then hands the values to SSPDataPopulator, which writes
 * them in its own transaction. Processing stops at the first entry that fails, so entries before
 * it stay committed and the rest are dropped.
 */
package com.me.dc.softwaredeployment.core;

import com.adventnet.sym.server.resource.ResourceDataProvider;
import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueDataProcessor;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class SSPReportsDataProcessor extends DCQueueDataProcessor
{
	private static Logger logger =  Logger.getLogger("SSPDataPopulatorLogger");
	
	@Override
	public void processData(DCQueueData dcQueueData) {
		logger.log(Level.INFO,"Reading data from queue - ssp-usage-report");
		String strData = (String) dcQueueData.queueData;
		try {
			JSONObject jsonObject = new JSONObject(strData);
			long computerResourceId = jsonObject.getLong("RESOURCE_ID");
			// If DATA is not a JSONArray, this throws and is caught by the outer handler, as are
			// missing or non-numeric keys read with getLong.
			JSONArray jsonArray = (JSONArray) jsonObject.get("DATA");
			Iterator itr = jsonArray.iterator();
			logger.log(Level.FINE,"ssp-usage-report data from queue -- Size :: "+jsonArray.length());
			while (itr.hasNext()) {
				JSONObject jsonData = (JSONObject) itr.next();
				logger.info(jsonData.toString());
				long customerId = jsonData.getLong("CUSTOMERID");
				long packageId = jsonData.getLong("PACKAGEID");
				String userName = jsonData.getString("USERNAME");
				String domainName = jsonData.getString("DOMAINNAME");
				long actionType = jsonData.getLong("ACTIONTYPE");
	            long actionLaunchTime = jsonData.getLong("ACTIONLAUNCHTIME");
	            long actionDuration = jsonData.getLong("ACTIONDURATION");
	            String regex = "[0-9a-zA-Z_\\-\\.\\$@\\,;\\:\\&amp;~\\#\\(\\)\\%\\=\\^\\+\\?\\'\\/\\|\\!\\P{InBasicLatin}\\s]+";
				// An entry is accepted when either the user name or the domain name matches the
				// pattern. If neither matches, the method returns and no later entries are
				// processed.
				if (userName.matches(regex) || domainName.matches(regex)) {
					Long userResourceId = 0L;
					try {
						userResourceId = ResourceDataProvider.getResourceIdFromDB(userName, domainName,
								2, customerId, null);
					} catch (Exception e) {
						logger.log(Level.SEVERE, "Exception while fetching userResourceId for userName"+userName+", domainName"+domainName+", customerId"+customerId +". Message :: " +e.getMessage(), e);
						return;
					}
					// The lookup can return null instead of throwing; either outcome ends
					// processing of the whole message.
					if (userResourceId == null) {
						logger.log(Level.SEVERE, "userResourceId is null for userName"+userName+", domainName"+domainName+", customerId"+customerId);
						return;
					}
					try {
						SSPDataPopulator sspDataAdder = new SSPDataPopulator();
						sspDataAdder.addOrUpdateInSSPTables(customerId, computerResourceId, userResourceId, packageId, actionDuration, actionLaunchTime, actionType);
					} catch (Exception e) {
						logger.log(Level.SEVERE, "Exception while adding SSP Data in table for userName"+userName+", domainName"+domainName+", customerId"+customerId+". Message :: "+e.getMessage(), e);
						return;
					}
			 	} else {
			 		return;
			 	}
		    }
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while converting to JSONArray in adding SSP Data in table for . Message :: "+e.getMessage(), e);
			return;
		}
	}
}
