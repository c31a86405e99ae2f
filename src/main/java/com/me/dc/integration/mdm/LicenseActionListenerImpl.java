/*
 * Builds JSON summaries of license capacity and usage for the MDM integration. getDCLicenseDetails
 * reports only the workstation endpoint license count. getDCUsageDetails branches on whether the
 * deployment is MSP: if so, it reads per-customer or overall allotted and managed computer counts
 * from CustomerUtil and adds the cross-customer totals from getUnAllocatedLicenseAndUsageCount; if
 * not, it reads workstation, server and OS deployment counts from LicenseProvider. Both JSON
 * builders log exceptions instead of throwing them and set an "isSuccessfull" flag in a finally
 * block, so callers check that flag rather than catching errors.
 */
package com.me.dc.integration.mdm;

import com.adventnet.sym.server.admin.SoMUtil;
import com.me.dc.msp.core.CustomerUtil;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.license.LicenseProvider;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class LicenseActionListenerImpl {

	private static final Logger LOGGER = Logger.getLogger("MDMModernMgmtLogger");

	public static JSONObject getDCLicenseDetails() {

		JSONObject returnObj = new JSONObject();
		Boolean isSuccessful = false;
		try {
			String allowedCount = LicenseProvider.getInstance().getNoOfWorkstationEndpointLicense();
			returnObj.put("allowedCount", allowedCount);
			// The flag turns true only after the count has been stored, so any failure while
			// fetching leaves it false.
			isSuccessful = true;

		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, null, e);

		} finally {
			try {
				returnObj.put("isSuccessfull", isSuccessful);
			} catch (JSONException ex) {
				LOGGER.log(Level.SEVERE, null, ex);
			}
		}

		return returnObj;
	}

	public static JSONObject getDCUsageDetails() {
		// Passing null makes the MSP branch report overall counts instead of one customer's
		// counts.
		return getDCUsageDetails(null);
	}

	public static JSONObject getDCUsageDetails(JSONObject params) {
		
		JSONObject returnObj = new JSONObject();
		Boolean isSuccessful = false;
		try {
			if (CustomerInfoUtil.getInstance().isMSP()) {

				Long customerId = null;

				if (params != null && params.has("customerID")) {
					// The cast needs a Long value; an Integer would throw ClassCastException,
					// which is caught below and reported as isSuccessfull false.
					customerId = (Long) params.get("customerID");
				}

				CustomerUtil customerUtil = new CustomerUtil();
				boolean isDCUnAllocatedCustomer = false;
				Integer allowedCountForCustomer = 0;

				if (customerId != null) {
					// A customer with no entry in the map defaults to 0 and is then marked as
					// unallocated.
					allowedCountForCustomer =(Integer) customerUtil.getAllottedComputerCount(Optional.of(customerId)).getOrDefault(customerId, 0);
					if (allowedCountForCustomer == 0) {
						isDCUnAllocatedCustomer = true;
					}
				} else {
					String totalLicenseCount = LicenseProvider.getInstance().getNoOfComutersManaged();
					if (totalLicenseCount.equalsIgnoreCase("unlimited")) {
						// -1 marks the "unlimited" case and is turned back into the string
						// "unlimited" when the JSON is built below.
						allowedCountForCustomer = -1;
					} else {
						allowedCountForCustomer = Integer.parseInt(totalLicenseCount);
					}
				}

				int managedComputerCount = 0;

				if (customerId != null) {
					managedComputerCount = customerUtil.getManagedComputerCount(customerId);
				} else {
					managedComputerCount = customerUtil.getAllManagedComputerCount();
				}

				if (allowedCountForCustomer.intValue() == -1) {
					returnObj.put("allowedCount", "unlimited");
				} else {
					returnObj.put("allowedCount", allowedCountForCustomer.toString());
				}

				returnObj.put("managedCount", managedComputerCount);
				returnObj.put("DC_UNALLOCATED_CUSTOMER", isDCUnAllocatedCustomer);

				// These totals cover every customer, whatever customerId was given; if the
				// calculation failed, the map is empty and each value below falls back to 0.
				HashMap<String,Integer> unAllocatedLicenseUsageCount = LicenseActionListenerImpl.getUnAllocatedLicenseAndUsageCount();
			
				returnObj.put("DC_UNALLOCATED_LICENSE_COUNT", unAllocatedLicenseUsageCount.getOrDefault("DC_UNALLOCATED_LICENSE_COUNT",0));
				returnObj.put("DC_UNALLOCATED_LICENSE_USAGE_COUNT", unAllocatedLicenseUsageCount.getOrDefault("DC_UNALLOCATED_LICENSE_USAGE_COUNT",0));		
				returnObj.put("DC_TOTAL_ALLOCATED_LICENSE_COUNT", unAllocatedLicenseUsageCount.getOrDefault("DC_TOTAL_ALLOCATED_LICENSE_COUNT",0));

				LOGGER.log(Level.INFO, "Details fetched: {0}", returnObj.toString());
			} else {
				String allowedCount = LicenseProvider.getInstance().getNoOfWorkstationEndpointLicense();
				boolean isServerPropertyPresent = LicenseProvider.getInstance().isServerPropertyPresent();
				int managedComputerCount = LicenseProvider.getInstance().getDCLicenseAPI().getManagedComputersCount(isServerPropertyPresent);
				int osdCommonCount = LicenseProvider.getInstance().getDCLicenseAPI().getUnifiedMCAndImgDeploymentCount();
				int deployedMachinesCount = LicenseProvider.getInstance().getOSDLicenseAPI().getDeployedMachinesCount();

				// Servers count toward both sides. For example, 100 workstation licenses and 20
				// server licenses give allowedCount "120", and managed servers are added to
				// managed computers.
				if (isServerPropertyPresent) {
					String allowServerCount = LicenseProvider.getInstance().getNoOfServersLicense();
					int managedServerCount = SoMUtil.getInstance().getManagedServersCount((String) null);
					managedComputerCount = managedComputerCount + managedServerCount;
					allowedCount = String.valueOf(Integer.parseInt(allowedCount) + Integer.parseInt(allowServerCount));
				}

				returnObj.put("allowedCount", allowedCount);
				returnObj.put("managedCount", managedComputerCount);
				returnObj.put("osdCommonCount", osdCommonCount);
				returnObj.put("deployedMachineCount", deployedMachinesCount);

				LOGGER.log(Level.INFO, "Details fetched: {0}", returnObj.toString());
			}
			
			// Edition is added in both branches, before the success flag is set.
			returnObj.put("Edition", LicenseProvider.getInstance().getProductCategoryString());
			isSuccessful = true;

		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, null, e);

		} finally {
			try {
				returnObj.put("isSuccessfull", isSuccessful);
			} catch (JSONException ex) {
				LOGGER.log(Level.SEVERE, null, ex);
			}
		}

		return returnObj;
	}

	/**
	 * Sums allotted computers over every customer from the database. A customer whose allotment is
	 * 0 but who manages computers adds its managed count to the usage total instead. The map is
	 * filled only at the end, so any exception returns an empty map.
	 */
	public static HashMap<String, Integer> getUnAllocatedLicenseAndUsageCount() {

		HashMap<String, Integer> unAllocatedLicenseDetails = new HashMap<>();
		try {

			CustomerUtil customerUtil = new CustomerUtil();
			int totalLicenseCount = Integer.parseInt(LicenseProvider.getInstance().getNoOfWorkstationEndpointLicense());
			Map<Long, Integer> totalAllottedComputerCount = customerUtil.getAllottedComputerCount(Optional.empty());

			Map<Long, Integer> totalManagedComputerCount = customerUtil.getManagedComputerCount();

			int totalAllottedCount = 0;
			Integer totalManagedCount = 0;
			Long[] customerIDs = CustomerInfoUtil.getInstance().getCustomerIdsFromDB();
			// With no customer ids, both totals stay 0, and the unallocated count equals the full
			// license count.
			if (customerIDs != null && customerIDs.length > 0) {
				for (Long individualCustomerID : customerIDs) {
					Integer allottedComputerCount = 0;
					if (!totalAllottedComputerCount.isEmpty()
							&& totalAllottedComputerCount.containsKey(individualCustomerID)) {
						allottedComputerCount = totalAllottedComputerCount.get(individualCustomerID);
					}
					//Customer is said to be unallocated if the allocated computer count is zero and if any computer is managed by that customer
					if (allottedComputerCount == 0 && totalManagedComputerCount.containsKey(individualCustomerID)) {
						// For example, with customer A allotted 50, customer B allotted 0 and
						// managing 7, and customer C allotted 0 and managing none, the allotted
						// total is 50 and the usage total is 7. C falls to the else branch and
						// adds 0.
						totalManagedCount = totalManagedCount + totalManagedComputerCount.get(individualCustomerID);																			
					} else {
						totalAllottedCount = totalAllottedCount + allottedComputerCount;
					}
				}
			}
			// With 100 licenses and 50 allotted, this is 50. It goes negative when the allotments
			// exceed the license count.
			unAllocatedLicenseDetails.put("DC_UNALLOCATED_LICENSE_COUNT", (totalLicenseCount - totalAllottedCount));
			unAllocatedLicenseDetails.put("DC_UNALLOCATED_LICENSE_USAGE_COUNT", totalManagedCount);
			unAllocatedLicenseDetails.put("DC_TOTAL_ALLOCATED_LICENSE_COUNT", totalAllottedCount);

		} catch (Exception e) {
			// Only the message is logged, not the stack trace.
			LOGGER.log(Level.SEVERE, "Exception in calculating the unallocated license and usage count. Ex: {0}",
					e.getMessage());
		}
		return unAllocatedLicenseDetails;
	}

}
