/*
 * Routes a named Splunk API request to the matching SplunkUtil singleton operation and returns its
 * result map.
 */
package com.me.dc.integration.core.siem.splunk.api.v1;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SplunkService {
	
	private static Logger logger = Logger.getLogger("SplunkIntegrationLog");
	
   /**
    * Matches six case-sensitive names. An unknown name returns an empty map. Errors, including a
    * null api, are caught and logged, and the empty map is returned because response is only
    * replaced on success. The settings call ignores payload.
    */
   public HashMap returnResponse(String api,Map payload) {
	   HashMap response = new HashMap();
       try {
       if(api.equals("configuration")) {
    	   response = SplunkUtil.getInstance().insertConfigDetails(payload);
       }
       else if(api.equals("integration")) {
    	   response = SplunkUtil.getInstance().insertUpdateSkipInputDetails(payload);
       }
       else if(api.equals("apidetails")) {
    	   response = SplunkUtil.getInstance().getApiDetails(payload);
       }
       else if(api.equals("settings")) {
    	   response = SplunkUtil.getInstance().getSplunkData();
       }
       else if(api.equals("status")) {
    	   response = SplunkUtil.getInstance().updateSyncStatus(payload);
       }
       else if(api.equals("delete")) {
    	   response = SplunkUtil.getInstance().deleteSplunkData(payload);
       }
       }
       catch (Exception e) {
    	   logger.log(Level.WARNING, "Error in Splunk Service: returnResponse: ", e);
	} 
	return response;
   }
}
