/*
 * Starts a device fetch for one migration configuration and returns that configuration's migration
 * status. The id read under fetchdevice_id goes to the migration facade with the FETCH_DEVICES
 * action, and is then paired with the customer id to look up the status.
 */
package com.me.mdm.api.mdmmigration;

import com.me.mdm.api.APIRequest;
import com.me.mdm.api.APIUtil;
import com.me.mdm.api.ApiRequestHandler;
import com.me.mdm.api.error.APIHTTPException;
import com.me.mdm.mdmmigration.APIServiceDataHandler;

import java.util.logging.Level;

import org.json.JSONObject;

import server.com.me.mdm.server.mdmmigration.MigrationServicesFacade;

public class FetchAllDevicesAPIRequestHandler extends ApiRequestHandler {

	@Override
	public Object doGet(APIRequest apiRequest) throws APIHTTPException {
		try {
			JSONObject response = new JSONObject();
			response.put("status", 200);
			apiRequest.urlStartKey="fetchdevices";
			JSONObject reqJSON=apiRequest.toJSONObject();
			Long config_id = APIUtil.getResourceID(reqJSON, "fetchdevice_id");
			// Runs before the status lookup, so the status returned is read only after the fetch
			// request has been submitted.
			new MigrationServicesFacade().processMigrationRequest(reqJSON,"FETCH_DEVICES",config_id);
			Long customer_id = APIUtil.getCustomerID(apiRequest.toJSONObject());
			response.put("RESPONSE",new APIServiceDataHandler().getMigrationStatus(config_id,customer_id));
			return response;
		} catch (APIHTTPException e) {
			logger.log(Level.SEVERE, "Exception while FetchAllDevicesAPIRequestHandler", e.getMessage());
			throw e;
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while FetchAllDevicesAPIRequestHandler", e.getMessage());
			throw new APIHTTPException("COM0004");
		}
	}
}
