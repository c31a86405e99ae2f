/*
 * Serves the ConnectWise PSA integration: feature flags, customer mapping lookups, paged company
 * listing, asset status listing, customer dissociation and a cloud check. Most lookups resolve the
 * integration id by the name "ConnectWise PSA" through IntegrationDBUtil first and then query by
 * that id. Failures are logged and turned into null, empty or partial results, or false; only
 * dissociateCustomers rethrows, as a DCAPIException with status 500. The asset handler field is
 * the only per-instance state.
 */
package com.me.dc.integration.core.connectwise.service;

import com.adventnet.sym.server.mesolutions.util.SolutionUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.integration.core.IntegrationDBUtil;
import com.me.dc.integration.core.connectwise.CWManageDAO;
import com.me.dc.integration.core.connectwise.rest.CWRestAPI;
import com.me.dc.integration.core.connectwise.util.CWManageCompanyUtil;
import com.me.dc.integration.core.handler.AssetHandlerInterface;
import com.me.dc.integration.core.tracking.IntegrationMETrackUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class CWManageCoreService {
    
    private static final Logger logger    = Logger.getLogger("CWManageLogger");
    
    /**
     * Resolved from the factory each time an instance is built, and getInstance builds a new
     * instance on every call.
     */
    AssetHandlerInterface cwManageAssetHandler = (AssetHandlerInterface)ApiFactoryProvider.getImplClassInstance("CW_MANAGE_ASSET_HANDLER_CLASS");
    
    public static CWManageCoreService getInstance() {
        return new CWManageCoreService();
    }

	public boolean isEnabled(){
		return SolutionUtil.getInstance().getIntegrationParams("CW_MANAGE_ENABLED");
	}
	
	public boolean isInvEnabled () {
		return this.cwManageAssetHandler.isAssetDataSyncEnabled();
	}

	public boolean isHTREnabled(){
		return SolutionUtil.getInstance().getIntegrationParams("CW_HTR_REQUESTS");
	}

	public boolean isHTREnabledForCustomer(Long customerID){
		// The global flag is checked first, so no mapping lookup runs when it is off. A lookup
		// that throws also yields null here, so a database error reads as HTR disabled for that
		// customer.
		return isHTREnabled() && this.getMappedCustomerID(customerID) != null;
	}
	
	public Long getIntegrationID(){
		Long cwIntegrationId = null;
		try{
			cwIntegrationId = IntegrationDBUtil.getIntegrationIdOfIntegrationName("ConnectWise PSA");
		}
		catch(Exception ex){
			logger.log(Level.SEVERE, "Exception in getting CW integration id");
		}
		return cwIntegrationId;
	}

	/**
	 * Returns null rather than an empty list when the lookup throws, so callers must check for
	 * null. A null integration id from getIntegrationID is passed on unchanged.
	 */
	public List<Long> getMappedCustomers(){
		List<Long> cwMappedCustomers = null;
		try{
			cwMappedCustomers = IntegrationDBUtil.getIntegratedCustomerIDs(this.getIntegrationID());
		}
		catch(Exception ex){
			logger.log(Level.SEVERE, "Exception in getting CW mapped customers list");
		}
		return cwMappedCustomers;
	}
	
	/**
	 * Null means either no mapping for this customer or a failed lookup; callers cannot tell the
	 * two apart.
	 */
	public Long getMappedCustomerID(Long customerID){
		Long mappedCustomerID = null;
		try{
			Long cwIntegID = IntegrationDBUtil.getIntegrationIdOfIntegrationName("ConnectWise PSA");
			mappedCustomerID = IntegrationDBUtil.getIntegratedCustomerID(customerID, cwIntegID);
		}
		catch(Exception ex){
			logger.log(Level.SEVERE, "Exception in getting mapped customer id");
		}
		return mappedCustomerID;
	}

    public JSONArray getUnmappedCustomers() {
        
        try{
            Long cwIntegID = IntegrationDBUtil.getIntegrationIdOfIntegrationName("ConnectWise PSA");
            // These are ConnectWise-side company ids already mapped, and they are passed on as the
            // exclusion list.
            List cwMappedCustomerIDs = IntegrationDBUtil.getIntegratedProductCustomerIDs(cwIntegID);
            return getCustomersExcluding(cwMappedCustomerIDs);
        }
        catch(Exception ex){
            logger.log(Level.SEVERE, "Exception when fetching unmapped CW Companies", ex);
        }
        // An error gives the same empty array as having no unmapped companies.
        return new JSONArray();
    }
    
    public JSONArray getAllCustomers() {
        return getCustomersExcluding(null);
    }
    
    // Pages through the companies API until a page returns fewer than the page size
    private JSONArray getCustomersExcluding(List cwMappedCustomerIDs){
        
        // The loop asks for another page only when the last page held exactly limit records. Pages
        // of 1000, 1000 and 250 give 2250 records and stop after page 3. A non-200 status or an
        // exception returns whatever has been gathered so far, so the list can be partial.
        JSONArray customersList = new JSONArray();
        
        try{
            int limit = Integer.parseInt("1000");
            int pageNo = 1;
            int recordsFetched;
            do {
                // Reset on every pass, so a page with no records or no responseObject array leaves
                // 0 and ends the loop.
                recordsFetched = 0;
                JSONObject responseMap = CWManageCompanyUtil.getCompaniesExcluding(cwMappedCustomerIDs, pageNo);
                if (responseMap.getInt("statusCode") == 200) {
                    JSONArray responseJSON = responseMap.optJSONArray("responseObject");
                    if (responseJSON != null && !responseJSON.isEmpty()) {
                        recordsFetched = responseJSON.length();
                        for (Object customer : responseJSON) {
                            customersList.put(customer);
                        }
                        // The page only advances when records came back; otherwise recordsFetched
                        // stays 0 and the loop ends anyway.
                        pageNo++;
                    }
                }
                else {
                    logger.log(Level.SEVERE, "/company/companies :: API failed with response - {0}", responseMap);
                    return customersList;
                }
            } while (recordsFetched == limit);
        }
        catch(Exception ex){
            logger.log(Level.SEVERE, "Exception when fetching unmapped CW Companies", ex);
        }
        
        return customersList;
    }

	public List getAllAssetStatuses(String assetStatusName, int startIndex, int limit) {
	    
	    List assetStatuses = new ArrayList();
	    
	    try{
    	    // Results are reshaped so that each id becomes assetDelStatusID and each description
    	    // becomes assetDelStatusName. If any step throws, only the statuses added before the
    	    // error are returned.
    	    JSONArray responseArr = this.cwManageAssetHandler.getAssetStatuses(assetStatusName, startIndex, limit);
    	    
    		for (Object object : responseArr) {
    		    JSONObject statusJSON = (JSONObject) object;
                Map statusDetails = new HashMap();
                statusDetails.put("assetDelStatusID", statusJSON.get("id"));
                statusDetails.put("assetDelStatusName", statusJSON.get("description"));
    			assetStatuses.add(statusDetails);
    		}
	    }
	    catch (Exception ex) {
	        logger.log(Level.SEVERE, "Exception in fetching asset states from CW", ex);
	    }
	    
		return assetStatuses;
	}

    public void dissociateCustomers(Long[] customerIds) throws DCAPIException
    {
        logger.log(Level.INFO, "ConnectWise PSA :: dissociateCustomers() for customer ids - {0}", customerIds);
        try {
            // Deletes the product data mapping first, then the asset mappings, then adds the
            // number of ids to the tracking counter. An exception at any step is logged and
            // rethrown as a generic internal error, so the caller gets no detail.
            Long cwIntegId = IntegrationDBUtil.getIntegrationIdOfIntegrationName("ConnectWise PSA");
            IntegrationDBUtil.deleteCustomerProductDataMapping(customerIds, cwIntegId);
            CWManageDAO.getInstance().deleteAssetMappingForCustomers(customerIds);
            IntegrationMETrackUtil.incrementParam("CW_DissociatedCxCount",customerIds.length);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while deleting CW Customer Mapping", ex);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "ems.rest.api.internal_error");
        }
    }
    public boolean isCloudInstance(Map serverDetails){

        try {
            // Builds a one-off client from the given server details rather than stored settings,
            // so it can check a server before it is saved.
            CWRestAPI cwRestAPI = new CWRestAPI(serverDetails);
            cwRestAPI.setApiURL("/login/companyinfo/connectwise");
            cwRestAPI.executeRequest();
            JSONObject responseMap = cwRestAPI.getResponseMap();

            if (responseMap.getInt("statusCode") == 200) {
                // getJSONObject throws if responseObject is missing or not an object; the catch
                // below turns that into false.
                JSONObject responseJson = responseMap.getJSONObject("responseObject");
                if (responseJson != null && !responseJson.isEmpty()) {
                    String isCloud = responseJson.optString("IsCloud");
                    // Boolean.parseBoolean accepts "true" in any letter case and gives false for
                    // every other value. A missing IsCloud field therefore counts as not cloud.
                    return Boolean.parseBoolean(isCloud);
                } else {
                    logger.log(Level.SEVERE, "/login/companyinfo/connectwise :: API response is null / empty");
                }
            } else {
                logger.log(Level.SEVERE, "/login/companyinfo/connectwise :: API failed with response - {0}", responseMap);
            }
        }
        catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in fetching instance details from CW", ex);
        }
        return false;
    }
}
