package com.me.dc.integration.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.persistence.DataAccess;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.mesolutions.util.SolutionUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.integration.core.IntegrationDBUtil;
import com.me.dc.integration.factory.IntegrationServiceInterface;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

/**
 * Implements the integration API for SDP only: every write method rejects any other product name.
 * Failures come back as errorCode and errorMsg entries in the returned Hashtable rather than as
 * thrown exceptions.
 */
public class IntegrationService implements IntegrationServiceInterface {
	private Logger logger = Logger.getLogger("IntegrationService");
	
	/**
	 * 
	 * @param action mapped / unmapped
	 */
	@Override
	public Hashtable getCustomers(
			String action,
			String integratedProductName,
			int pageLimit,
			int pageIndex,
			String searchValue)
			throws Exception {
		Hashtable customers = null;
		Hashtable response = new Hashtable();
		// A zero page size or index falls back to 15 items on page 1, so page numbering starts at
		// 1. The mapped listing ignores paging and search.
		if (pageLimit == 0) {
			pageLimit = 15;
		}
		if (pageIndex == 0) {
			pageIndex = 1;
		}
		// This lookup sits outside the try, so anything it throws reaches the caller instead of
		// becoming an INTERNAL_ERROR response.
		Long integratedProductId = IntegrationDBUtil.getIntegrationIdOfIntegrationName(integratedProductName);
		try {
			
			if (action.equalsIgnoreCase("unmapped")) {
				customers = SolutionUtil.getInstance().getUnMappedCustomers(pageIndex, pageLimit, searchValue);
				
			} else if (action.equalsIgnoreCase("mapped")) {
				customers = SolutionUtil.getInstance().getMappedCustomers(integratedProductId);
			}
			
			// Hashtable rejects null values, so an action other than mapped or unmapped leaves
			// customers null and ends in the generic INTERNAL_ERROR branch.
			response.put("result", customers);
			
		} catch (DCAPIException ex) {
			logger.log(Level.WARNING, "Exception in getCustomers", ex);
			response.put("errorCode", DCAPIErrorCodes.INTERNAL_ERROR);
			response.put("errorMsg", ex.getErrorMsg());
		} catch (Exception e) {
			logger.log(Level.WARNING, "Exception in getCustomers", e);
			response.put("errorCode", DCAPIErrorCodes.INTERNAL_ERROR);
			response.put("errorMsg", e.getMessage());
		}
		return response;
	}
	
	/**
	 * Adds, maps or updates the given integrated MSP customers in DC.
	 * @param customerDetailsMap holds the product name and the integrated customer details
	 */
	@Override
	public Hashtable mapIntegratedMSPCustomerInDC(Map customerDetailsMap) throws Exception {
		ArrayList customerDetails = (ArrayList)customerDetailsMap.get("integratedCustomerDetail");
		String integratedProductName = (String)customerDetailsMap.get("productName");
		Long integratedProductId = IntegrationDBUtil.getIntegrationIdOfIntegrationName(integratedProductName);
		Hashtable response = new Hashtable();
		boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
		boolean isBundleIntegration = SolutionUtil.getInstance().isBundledIntegration();
		// The product name is checked only after the ID lookup, so a null name throws before this
		// check and outside the try.
		if(!integratedProductName.equalsIgnoreCase("SDP")){
			response.put("errorCode", DCAPIErrorCodes.INVALID_PRODUCT_ID_TO_INTEGRATE);
			response.put("errorMsg", "Given Product name is Invalid!!!");
			return response;
		}
		Hashtable customerResponse = new Hashtable();
		List<Long> mappedCustomerIDs = new ArrayList<>();
		Hashtable mapCustomerResponse = null;
		try {
			for(int i=0;i<customerDetails.size();i++) {
				Map customerMap = (Map)customerDetails.get(i);
				JSONObject customerJSON = new JSONObject(customerMap);
				String action = (String)customerJSON.get("action");
				String integratedCustomerName = (String)customerJSON.get("integratedCustomerName");
				// JSONObject.get throws when action or integratedCustomerName is absent. That
				// aborts the whole batch with INTERNAL_ERROR, and no per-customer results are
				// returned.
				if(action.equalsIgnoreCase("addCustomer")) {
					mapCustomerResponse = SolutionUtil.getInstance().addIntegratedMSPCustomerInDC(customerJSON,integratedProductId,integratedProductName);
					// Only added or mapped customers are collected for the user sync. Updated
					// customers never trigger it.
					if(mapCustomerResponse.containsKey("customerID")){
						mappedCustomerIDs.add((Long) mapCustomerResponse.get("customerID"));
					}
				} else if (action.equalsIgnoreCase("mapCustomer")) {
					mapCustomerResponse = SolutionUtil.getInstance().mapIntegratedMSPCustomerInDC(customerJSON,integratedProductId,integratedProductName);
					if(mapCustomerResponse.containsKey("customerID")) {
						mappedCustomerIDs.add((Long) mapCustomerResponse.get("customerID"));
					}
				} else if (action.equalsIgnoreCase("updateCustomer")) {
					mapCustomerResponse = SolutionUtil.getInstance().updateIntegratedMSPCustomerInDC(customerJSON,integratedProductId,integratedProductName);
				}
				// Results are keyed by integrated customer name, so a repeated name keeps only its
				// last result.
				customerResponse.put(integratedCustomerName, mapCustomerResponse);
			}
			// The sync runs only for MSP setups with bundled integration, and only when at least
			// one customer was added or mapped. The true flag marks a mapping; the delete path
			// passes false.
			if (isMSP && isBundleIntegration && mappedCustomerIDs.size() > 0) {
				integrationManagedUsersCustomerSync(mappedCustomerIDs, true);
			}
			// An empty input list leaves customerResponse empty and reports failure.
			if(!customerResponse.isEmpty() && (!customerResponse.contains("errorCode"))){
				response.put("status", "success");
			} else {
				response.put("status", "failure");
				// This message goes inside the result map next to the customer entries, not at the
				// top level.
				customerResponse.put("errorMsg", "Insufficient Details!!!!");
			}
			response.put("result", customerResponse);
			
		} catch (DCAPIException ex) {
			logger.log(Level.WARNING, "Exception in mapIntegratedMSPCustomerInDC", ex);
			response.put("errorCode", DCAPIErrorCodes.INTERNAL_ERROR);
			response.put("errorMsg", ex.getErrorMsg());
		} catch (Exception e) {
			logger.log(Level.WARNING, "Exception in mapIntegratedMSPCustomerInDC", e);
			response.put("errorCode", DCAPIErrorCodes.INTERNAL_ERROR);
			response.put("errorMsg", e.getMessage());
		}
		return response;
	}
	
	@Override
	public Hashtable getRemoteOffices(
			Long customerId,
			String action,
			String integratedProductName,
			int pageLimit, 
			int pageIndex,
			String searchValue) throws Exception {
		Hashtable remoteOffices = new Hashtable();
		Hashtable response = new Hashtable();
		String customerName = CustomerInfoUtil.getInstance().getCustomerName(customerId);
		Long integratedProductId = IntegrationDBUtil.getIntegrationIdOfIntegrationName(integratedProductName);
		if(!integratedProductName.equalsIgnoreCase("SDP")){
			response.put("errorCode", DCAPIErrorCodes.INVALID_PRODUCT_ID_TO_INTEGRATE);
			response.put("errorMsg", "Given Product name is Invalid!!!");
			return response;
		}
		// Both a real ID and an existing customer name are required before any lookup runs.
		if (customerId != -1 && (customerName != null)) {
			try {
				if (action.equalsIgnoreCase("mapped")) {
					remoteOffices = SolutionUtil.getInstance().getMappedRemoteOffices(customerId, integratedProductId);
					// An empty listing is replaced by a single msg entry, so callers get either
					// entries or that message.
					if (remoteOffices.isEmpty()) {
						remoteOffices.put("msg", "No Remote Offices are Mapped under the given Customer");
					}
					
				} else if (action.equalsIgnoreCase("unmapped")) {
					remoteOffices = SolutionUtil.getInstance().getUnMappedRemoteOffices(customerId, searchValue, pageLimit, pageIndex);
					if (remoteOffices.isEmpty()) {
						// A search value picks the no-match message; without one, emptiness means
						// everything is already mapped.
						if(searchValue != null) {
							remoteOffices.put("msg", "No unmapped customers are present under given criteria");
						} else {
							remoteOffices.put("msg", "All Remote Offices are Mapped under the given Customer");
						}
						
					}
				}
				response.put("result", remoteOffices);
				
			} catch (DCAPIException ex) {
				logger.log(Level.WARNING, "Exception in getUnMappedRemoteOffices", ex);
				response.put("errorCode", DCAPIErrorCodes.INTERNAL_ERROR);
				response.put("errorMsg", ex.getErrorMsg());
			} catch (Exception e) {
				logger.log(Level.WARNING, "Exception in getUnMappedRemoteOffices", e);
				response.put("errorCode", DCAPIErrorCodes.INTERNAL_ERROR);
				response.put("errorMsg", e.getMessage());
			}
		} else {
			logger.log(Level.SEVERE, "Invalid Customer Id, Given Customer does not exists in Endpoint Central!!!");
			String errorMessage = "Invalid Customer Id, Given Customer Id does not exists in Endpoint Central!!!";
			response.put("errorCode", DCAPIErrorCodes.CUSTOMER_NOT_FOUND);
			// This failure is reported under errorMessage, not errorMsg.
			response.put("errorMessage", errorMessage);
		}
		return response;
	}
	
	@Override
	public Hashtable mapIntegratedMSPOfficeInDC(Map remoteOfficeDetailsMap)
			throws Exception {
		ArrayList remoteOfficeDetails = (ArrayList)remoteOfficeDetailsMap.get("integratedRemoteOfficeDetail");
		String integratedProductName = (String)remoteOfficeDetailsMap.get("productName");
		Long integratedProductId = IntegrationDBUtil.getIntegrationIdOfIntegrationName(integratedProductName);
		String errorMessage = "Invalid Customer Id, Given Customer Id does not exists in Endpoint Central!!!";
		Hashtable response = new Hashtable();
		if(!integratedProductName.equalsIgnoreCase("SDP")){
			response.put("errorCode", DCAPIErrorCodes.INVALID_PRODUCT_ID_TO_INTEGRATE);
			response.put("errorMsg", "Given Product name is Invalid!!!");
			return response;
		}
		Hashtable remoteOfficeResponse = new Hashtable();
		Hashtable mapRemoteResponse = new Hashtable();
		try {
			for(int i=0;i<remoteOfficeDetails.size();i++) {
				Map ROMap = (Map)remoteOfficeDetails.get(i);
				JSONObject remoteOfficeJSON = new JSONObject(ROMap);
				String action = (String)remoteOfficeJSON.get("action");
				String integratedROName = (String)remoteOfficeJSON.get("integratedROName");
				// The customer ID arrives as a String. A non-numeric value throws here and fails
				// the whole batch with INTERNAL_ERROR.
				Long customerId = Long.valueOf((String)remoteOfficeJSON.get("customerId"));
				String customerName = CustomerInfoUtil.getInstance().getCustomerName(customerId);
				boolean result = com.me.devicemanagement.framework.server.customer.CustomerInfoUtil.getInstance().isScopeAvailable(customerId, 0x0002);
				// One customer with this scope stops the batch at that entry while bundled
				// integration is off. The response then carries only the error, even for entries
				// already processed.
				if(result && (!SolutionUtil.getInstance().isBundledIntegration())) {
					response.put("errorCode", DCAPIErrorCodes.INVALID_SCOPE_FOR_CUSTOMER);
					response.put("errorMsg", "Invalid Scope For Customer");
					logger.log(Level.WARNING, "MSP Bundling is not enabled. Creating customer as SDP MSP managed will not be allowed.");
					return response;
				}
				if (customerId == -1 && (customerName == null)) {
					logger.log(Level.SEVERE, "Invalid Customer_Id / Customer_Name = {0} / {1} , Given Customer does not exists in Endpoint Central!!!",
							new Object[] { customerId, customerName });
					mapRemoteResponse.put("errorCode", DCAPIErrorCodes.CUSTOMER_NOT_FOUND);
					mapRemoteResponse.put("errorMessage", errorMessage);
				} else if (action.equalsIgnoreCase("addRO")) {
					mapRemoteResponse = SolutionUtil.getInstance().addMSPRemoteOfficeInDC(remoteOfficeJSON, customerId,integratedProductId,integratedProductName,customerName);
				} else if (action.equalsIgnoreCase("mapRO")) {
					mapRemoteResponse = SolutionUtil.getInstance().mapMSPRemoteOfficeInDC(remoteOfficeJSON, customerId,integratedProductId,integratedProductName,customerName);
				}
				if (response.get("errorCode") == null) {
					remoteOfficeResponse.put(integratedROName, mapRemoteResponse);
				}
			}
			// Status reflects only the last processed entry. An empty input list leaves the
			// initial empty table and reports failure.
			if(mapRemoteResponse.isEmpty()){
				response.put("status", "failure");
				remoteOfficeResponse.put("errorMsg", "Insufficient Details!!!!");
			} else {
				response.put("status", "success");
			}
			response.put("result", remoteOfficeResponse);
			
		} catch (DCAPIException ex) {
			logger.log(Level.WARNING, "Exception in mapIntegratedMSPOfficeInDC", ex);
			response.put("errorCode", DCAPIErrorCodes.INTERNAL_ERROR);
			response.put("errorMsg", ex.getErrorMsg());
		} catch (Exception e) {
			logger.log(Level.WARNING, "Exception in mapIntegratedMSPOfficeInDC", e);
			response.put("errorCode", DCAPIErrorCodes.INTERNAL_ERROR);
			response.put("errorMsg", e.getMessage());
		}
		return response;
	}

	/**
	 * Deletes the mapping between the integrated MSP customers and the existing DC customers.
	 * @param customerDetailsMap holds the product name and the customer ids
	 * @throws Exception
	 */
	@Override
	public Hashtable deleteIntegratedCustomer(Map customerDetailsMap) throws Exception {
		ArrayList customerDetails = (ArrayList)customerDetailsMap.get("customerIds");
		String integratedProductName = (String)customerDetailsMap.get("productName");
		Long integratedProductId = IntegrationDBUtil.getIntegrationIdOfIntegrationName(integratedProductName);
		boolean isMSP= CustomerInfoUtil.getInstance().isMSP();
		boolean isBundleIntegration = SolutionUtil.getInstance().isBundledIntegration();
		ArrayList<Long> unmappedCustomerIDs = new ArrayList();
		Hashtable response = new Hashtable();
		if(!integratedProductName.equalsIgnoreCase("SDP")){
			response.put("errorCode", DCAPIErrorCodes.INVALID_PRODUCT_ID_TO_INTEGRATE);
			response.put("errorMsg", "Given Product name is Invalid!!!");
			return response;
		}
		Hashtable customerResponse = new Hashtable();
		try {
			for(int i=0;i<customerDetails.size();i++) {
				// Going through String.valueOf accepts IDs sent either as numbers or as strings.
				Long customerId = Long.valueOf(String.valueOf(customerDetails.get(i)));
				Hashtable deleteCustomerResponse = SolutionUtil.getInstance().deleteIntegratedMSPCustomerInDC(customerId, integratedProductId);
				// A customer counts as unmapped only when the delete response carries both
				// customerId and result.
				if (deleteCustomerResponse.containsKey("customerId") && deleteCustomerResponse.containsKey("result")) {
					unmappedCustomerIDs.add((Long) deleteCustomerResponse.get("customerId"));
				}
				// Entries are keyed by the ID the delete call returns, not by the input value.
				customerResponse.put(deleteCustomerResponse.get("customerId"), deleteCustomerResponse);
			}
			// The user sync for unmapped customers runs before their computers are removed.
			if (isMSP && isBundleIntegration && unmappedCustomerIDs.size() > 0) {
				integrationManagedUsersCustomerSync(unmappedCustomerIDs, false);
				// Cleanup failures are only logged. They never change the status or the result.
				try {
					Criteria sdpManagedComputer = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), Integer.valueOf(65), 0);
					// Limits the delete to ManagedComputer rows whose Resource belongs to one of
					// the unmapped customers and whose MANAGED_STATUS is 65.
					Criteria resourcesForCustomer = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), unmappedCustomerIDs.toArray(new Long[unmappedCustomerIDs.size()]), 8);
					DeleteQuery deleteQuery = new DeleteQueryImpl("ManagedComputer");
					deleteQuery.addJoin(new Join("ManagedComputer", "Resource", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2));
					deleteQuery.setCriteria(sdpManagedComputer.and(resourcesForCustomer));
					DataAccess.delete(deleteQuery);
					logger.log(Level.INFO, "Removing the SDP managed computers for the association removed customers");
				} catch (Exception e) {
					logger.log(Level.WARNING, "Exception while removing the SDP managed computers for the association removed customers ", e);
				}
			}
			if(!customerResponse.isEmpty() && (!customerResponse.contains("errorCode"))){
				response.put("status", "success");
			} else {
				response.put("status", "failure");
				customerResponse.put("errorMsg", "Insufficient Details!!!!");
			}
			response.put("result", customerResponse);
			
		} catch (DCAPIException ex) {
			logger.log(Level.WARNING, "Exception in deleteIntegratedCustomer", ex);
			response.put("errorCode", DCAPIErrorCodes.INTERNAL_ERROR);
			response.put("errorMsg", ex.getErrorMsg());
		} catch (Exception e) {
			logger.log(Level.WARNING, "Exception in deleteIntegratedCustomer", e);
			response.put("errorCode", DCAPIErrorCodes.INTERNAL_ERROR);
			response.put("errorMsg", e.getMessage());
		}
		return response;
	}
}
