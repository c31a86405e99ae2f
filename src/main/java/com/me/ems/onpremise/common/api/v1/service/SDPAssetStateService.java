/*
 * Builds the asset-state list for the integration endpoint, refreshing data from SDP through
 * SolutionUtil on the first page before reading stored states with the caller's filter and paging
 * values.
 */
package com.me.ems.onpremise.common.api.v1.service;

import com.me.devicemanagement.onpremise.server.mesolutions.util.SolutionUtil;
import com.me.ems.framework.common.api.utils.APIException;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SDPAssetStateService {

    Logger logger = Logger.getLogger("SDPAssetStateService");
    
    public ArrayList getSDPAssetStates(String assetStatusName, String startIndex, String limit) throws APIException {
    	ArrayList asset = new ArrayList();
    	
    	try{
		    	boolean isAssetDataUpdated = true;
		    	// startIndex must be numeric: null or text makes parseInt throw, and the catch
		    	// below turns that into an empty list; any value up to 1, such as 0 or 1, counts
		    	// as the first page and triggers the refresh.
		    	if(Integer.parseInt(startIndex) <= 1){
		    	    isAssetDataUpdated = SolutionUtil.getInstance().getAssetStateFromSDP(0, 100);
		    	}
				
		    	if(isAssetDataUpdated) {
					asset = SolutionUtil.getInstance().getAssetState(assetStatusName, startIndex, limit);
				}
				else{// If getAssetStateFromSDP method return false then we return Asset_State as disposed
					Hashtable<String, String> table = new Hashtable<String, String>();
					table.put("assetState", "Disposed");
					asset.add(table);
				}
		}
		    	
		catch(Exception e){
			logger.log(Level.SEVERE, "Integration : Exception while getting servicedesk plus asset state : ", e);
		}
    	
		return asset;
    }
}
