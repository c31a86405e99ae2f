/*
 * Gathers per-customer counts of managed computers and of managed mobile devices, and sends them
 * to the remote REST API registered as SET_MANAGED_ENDPOINTS_COUNT. Each count map is first turned
 * into a list of customer-name/count maps by RMMRestAPIUtil.castCustomerIDToName. The API id is
 * looked up first because both the header properties and the execute call are keyed by it. Any
 * failure is logged and swallowed, so callers get no signal.
 */
package com.me.utils;

import com.me.dc.msp.core.CustomerUtil;
import com.me.rmm.ads.api.RestAPI;
import com.me.rmm.ads.api.RestAPIUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RMMListenerUtils {

	
	private static Logger logger = Logger.getLogger("RMMLogger");

	/**
	 * Created lazily by getInstance on first use and reused after that.
	 */
	protected static RMMListenerUtils rmmListenerUtils = null;
	
	public static RMMListenerUtils getInstance() {
        if (rmmListenerUtils == null) {
            rmmListenerUtils = new RMMListenerUtils();
        }

        return rmmListenerUtils;
    }
	
	public void updateCountToRMM() {		
		List computerDetailsMap = new ArrayList();
		List mobileDetailsMap = new ArrayList();
		// The same product id is used for the API id lookup and for the execute call.
		Long productId = 1L;
		
		try {
			CustomerUtil customerUtil = new CustomerUtil();
			Map<Long, Integer> computerCountByCustID = customerUtil.getManagedComputerCount();
			computerDetailsMap = RMMRestAPIUtil.getInstance().castCustomerIDToName(computerCountByCustID);
			
			Map<Long, Integer> deviceCountByCustID = customerUtil.getManagedDeviceCount();
			mobileDetailsMap = RMMRestAPIUtil.getInstance().castCustomerIDToName(deviceCountByCustID);
					
			Long apiId = RestAPIUtil.getAPIId(productId, "SET_MANAGED_ENDPOINTS_COUNT");
			Properties reqParams = new Properties();

			Properties headerProps = RestAPIUtil.getAPIHeaders(apiId);
			reqParams.put("managedComputerCount",computerDetailsMap); 
			reqParams.put("managedDeviceCount",mobileDetailsMap);
			reqParams.put("productTag","DC");
			reqParams.put("isCustomerDeleted", false);

			RestAPI restAPI = new RestAPI();			
			restAPI.execute(productId, apiId, reqParams, headerProps, true, false);
		} catch (Exception ex) {
			// A failure at any step stops the send, so no partial request goes out.
			logger.log(Level.SEVERE,"Exception while updating device count to RMM ",ex);
		}	
	}
}
