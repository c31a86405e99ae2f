/*
 * Supplies dashboard figures to a REST layer, mostly as maps with fixed keys, largely by passing
 * counts through from DPODashboardCoreUtil. The end-of-life count parses two JSON array strings
 * from the common updates API. Customer-scoped methods take an ID that validateCustomer resolves
 * from the request value or the default customer. updatePageClickCount reads, increments and saves
 * a feature-tracking record. Failures in the end-of-life and managed-computer counts become a
 * DCAPIException with internal error status, and a click-count failure returns false.
 */
package com.me.dc.dpodashboard.api.v1.service;

import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.sym.server.usb.USBDataUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.dpodashboard.core.DPODashboardCoreUtil;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.devicemanagement.framework.server.api.CommonUpdatesAPI;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

import org.json.JSONArray;
import org.json.simple.JSONObject;

public class DPODashboardService {
	private static Logger logger = Logger.getLogger("SecurityLogger");

	public HashMap getFirewallCount() {
		HashMap<String, Integer> firewallCount = new HashMap<String, Integer>();
		firewallCount.put("windowsFWCount", DPODashboardCoreUtil.getWindowsFWCount());
		firewallCount.put("externalFWCount", DPODashboardCoreUtil.getExternalFWCount());
		return firewallCount;
	}

	public HashMap getBitLockerCount() {
		HashMap<String, Integer> bitLockerCount = new HashMap<String, Integer>();
		bitLockerCount.put("bitLockerCount", DPODashboardCoreUtil.getBitlockerCount());
		return bitLockerCount;
	}

	public HashMap getEndOfLifeOSComputerCount() throws DCAPIException {
		HashMap<String, Integer> EndOfLifeOSComputerCount = new HashMap<>();
        String[] osList = null;
        String[] serviceList = null;
		CommonUpdatesAPI commonUpdatesAPI = ApiFactoryProvider.getCommonUpdatesAPI();
		// Both values are fetched outside the try, so an exception here is not turned into a
		// DCAPIException.
		String eolOSList = commonUpdatesAPI.getValue("eolOS");
		String eolServicePackList = commonUpdatesAPI.getValue("servicePack");
		try {
			if (eolOSList != null && !(eolOSList.isEmpty())) {	
				// The OS string is trimmed before parsing but the service pack string is not, and
				// malformed JSON throws into the catch below, which reports an internal error.
				JSONArray eolOSListArray = new JSONArray(eolOSList.trim());
				if (eolOSListArray != null) {
					int length = eolOSListArray.length();
					osList = new String[length];
					for (int operatingSystemIndex = 0; operatingSystemIndex < length; operatingSystemIndex++) {
						osList[operatingSystemIndex] = eolOSListArray.optString(operatingSystemIndex);
					}
				}
			}
			if (eolServicePackList != null && !(eolServicePackList.isEmpty())) {	
				JSONArray eolservicePackListArray = new JSONArray(eolServicePackList);
				if (eolservicePackListArray != null) {
					int length = eolservicePackListArray.length();
					serviceList = new String[length];
					for (int i = 0; i < length; i++) {
						serviceList[i] = eolservicePackListArray.optString(i);
					}
				}
			}
	        // The count is queried when at least one list has entries, and the other list may be
	        // passed as null. For example, a two-element OS array with no service pack value calls
	        // getEOLCount with the two-element list and null.
	        if((osList != null && osList.length > 0) || (serviceList != null && serviceList.length > 0)) {
	        	EndOfLifeOSComputerCount.put("eolOSCount", DPODashboardCoreUtil.getEOLCount(osList,serviceList));
	        }
	        else {
	        	// When both values are missing, empty or empty arrays, the count is reported as 0
	        	// without a query.
	        	EndOfLifeOSComputerCount.put("eolOSCount", 0);
	        }
			return EndOfLifeOSComputerCount;
		}catch (Exception ex) {
			logger.log(Level.SEVERE,"Exception in retrieving EOF OS list from conf file.", ex);
			throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error");
		}
	}
	
	public HashMap getUserAccessControlStatus()
	{
		return DPODashboardCoreUtil.getUserAccessControl();
	}

	public HashMap getDataAccessControlStatus()
	{
		return DPODashboardCoreUtil.getDataAccessControl();
	}
	
	public Map getDataSecurityAndProtectionDetails(Long customerID) throws DCAPIException {
		// LinkedHashMap keeps insertion order: usbMaintainanceDays first, then whatever
		// getProhibitedSoftwareCountDetails adds, then usbCount.
		Map dataSecurityAndProtectionDetails=new LinkedHashMap();
		if(customerID != null) {
			// A null customer reports 0 maintenance days instead of looking up USB settings.
			dataSecurityAndProtectionDetails.put("usbMaintainanceDays", USBDataUtil.getInstance().getUsbSettings(customerID).get("DAYS_TO_MAINTAIN"));
		} else {
			dataSecurityAndProtectionDetails.put("usbMaintainanceDays", 0);
		}

		// This call fills the passed map in place rather than returning values.
		DPODashboardCoreUtil.getProhibitedSoftwareCountDetails(dataSecurityAndProtectionDetails);		
		dataSecurityAndProtectionDetails.put("usbCount", DPODashboardCoreUtil.getUSBCount());
		return dataSecurityAndProtectionDetails;
	}

	public boolean updatePageClickCount(){
		try {
			JSONObject dpoDashboardUsage = DCApiFactoryProvider.getFeatureTrackingAPI().getFeatureTrackingParams("DPO_DASHBOARD");
			// A missing record is treated like an empty one, so the first click builds a new
			// record.
			if (dpoDashboardUsage == null) {
				dpoDashboardUsage = new JSONObject();
			}
			long clickCount = 0L;
			if (!dpoDashboardUsage.isEmpty()) {
				Object click = dpoDashboardUsage.get("ClickCount");
				if (click != null) {
					// Parsing the string form accepts a count stored as a Long, an Integer or a
					// String, and a non-numeric value throws into the catch, which returns false.
					clickCount = Long.parseLong(String.valueOf(click));
				}
			}
			// A count that is absent or stored as 0 counts as a first click and sets both
			// timestamps. Otherwise, for example, a stored 4 becomes 5 and only LastClickTime
			// changes.
			if (clickCount == 0L) {
				dpoDashboardUsage.put("ClickCount", 1L);
				dpoDashboardUsage.put("FirstClickTime", System.currentTimeMillis());
				dpoDashboardUsage.put("LastClickTime", System.currentTimeMillis());
			} else {
				dpoDashboardUsage.put("ClickCount", clickCount + 1);
				dpoDashboardUsage.put("LastClickTime", System.currentTimeMillis());
			}
			DCApiFactoryProvider.getFeatureTrackingAPI().addOrUpdateFeatureTrackingParams("DPO_DASHBOARD", dpoDashboardUsage);
			return true;
		}catch (Exception ex){
            logger.log(Level.SEVERE, "Exception while updating page click count in Dpo dashboard : " , ex);	
		}
		return false;
	}
	
	public Long validateCustomer(String customerIdStr) throws DCAPIException {
		Long customerID = null;
		
		// Outside MSP mode the default customer is the fallback, and in either mode an explicit
		// numeric value overrides it.
		if (!(CustomerInfoUtil.getInstance().isMSP())) {
			customerID = CustomerInfoUtil.getInstance().getDefaultCustomer();
		}
		// An empty value or "all" keeps the fallback, so in MSP mode it leaves null and produces
		// the bad-request error below. A non-numeric value throws NumberFormatException, not
		// DCAPIException.
		if (customerIdStr != null && !customerIdStr.isEmpty() && !customerIdStr.equalsIgnoreCase("all")) {
			customerID = Long.parseLong(customerIdStr);
		}
		if (customerID == null) {
			throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.INSUFFICIENT_DATA, "dc.rest.api_header_missing", new String[] { "X-Customer" });
		}
		return customerID;
	}
	
	public Map getManagedComputersCountBasedOnCustomerID(Long customerID) throws DCAPIException
    {
        Map<String, Integer> computerCount = new HashMap<String, Integer>();
        try {
            // A null customer reports 0 computers without querying.
            if(customerID != null) {
                computerCount.put("noOfManagedComputers", SoMUtil.getInstance().getManagedComputersCount(customerID, null));
            } else {
                computerCount.put("noOfManagedComputers", 0);
            }
            return computerCount;
       } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while getting managed computer count", ex);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error");
        }
    }
}
