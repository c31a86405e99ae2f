/*
 * Builds the list of SDP accounts that have no customer mapping yet. getCustomerList first checks
 * that the HelpDesk server setting is enabled, then pages through /api/v3/accounts 100 rows at a
 * time, filtering on the dcmsp flag and sorting by name. Each returned account ID is looked up in
 * the integration mapping tables, and only unmapped accounts become maps holding the name, ID,
 * product display name and product code. Any exception stops the paging, and the accounts gathered
 * so far are returned.
 */
package com.adventnet.sym.server.admin.integration;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.server.SyMLogger;
import com.adventnet.sym.server.mesolutions.util.SolutionUtil;
import com.adventnet.sym.server.sdp.SdpRequestImpl;
import com.me.dc.integration.core.IntegrationDBUtil;
import com.me.devicemanagement.framework.server.customer.IntegratedProductCustomerListener;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.simple.JsonObject;

/**
 * 
 * <code>SDPMSPCustomerListenerImpl</code> retrieves the SDP MSP accounts that are not yet mapped to a customer.
 *
 */


public class SDPMSPCustomerListenerImpl implements IntegratedProductCustomerListener {
	
	private static Logger logger = SyMLogger.getCustomerLogger();

	@Override
	public List getCustomerList(Properties customerProperties) {
		List<Map<String, Object>> customers = new ArrayList<>();
		// start_index counts from 1 and advances by rowCount on each page: 1, 101, 201 and so on.
		int startIndex = 1;
		int rowCount = 100;
		try {
			Boolean hasMoreRows = Boolean.TRUE;
			String apiUrl = "/api/v3/accounts";
			Properties props = SolutionUtil.getInstance().getServerSettings("HelpDesk");
			// When IS_ENABLED is false, no request is sent and the returned list is empty.
			Boolean isEnabled = (Boolean) props.get("IS_ENABLED");
			// Integration ID of the SDP product, used below to look up existing account mappings.
			Long integratedProductId = IntegrationDBUtil.getIntegrationIdOfIntegrationName("SDP");
			if (isEnabled) {
				while (hasMoreRows) {
					Boolean isMspServiceEnabled = true;
					// Boolean.valueOf gives false for a missing or non-"true" property, so the
					// search then asks for accounts whose dcmsp field is false.
					isMspServiceEnabled = Boolean.valueOf(customerProperties.getProperty("IS_MSP_SERVICE_ENABLED"));
					JsonObject searchFieldsJson = new JsonObject();
					searchFieldsJson.put("dcmsp", isMspServiceEnabled);
					JSONArray fieldsRequired = new JSONArray();
					fieldsRequired.put("id");
					fieldsRequired.put("name");
					fieldsRequired.put("ciid");
					JsonObject listInfoJson = new JsonObject();
					listInfoJson.put("search_fields", searchFieldsJson);
					listInfoJson.put("start_index", startIndex);
					listInfoJson.put("row_count", rowCount);
					listInfoJson.put("sort_field", "name");
					listInfoJson.put("fields_required", fieldsRequired);
					JsonObject inputData = new JsonObject();
					inputData.put("list_info", listInfoJson);
					// Every '=' in the serialized request text becomes ':' before the text is
					// URL-encoded as UTF-8 and sent as the input_data parameter of a GET.
					String value = inputData.toString().replaceAll("=", ":");
					value = URLEncoder.encode(value, "UTF-8");
					String responseFromSDP = SdpRequestImpl.getInstance()
							.createSDPUrlConnection(apiUrl + "?input_data=" + value, "GET");
					// A null or empty response is replaced by an empty string, which the JSON
					// parser below rejects, so the loop ends through the catch block.
					if (responseFromSDP == null || responseFromSDP.isEmpty()) {
						hasMoreRows = Boolean.FALSE;
						responseFromSDP = "";
					}
					JSONObject responseJson = new JSONObject(responseFromSDP);
					JSONArray accountsJSONArray = responseJson.getJSONArray("accounts");
					JSONObject dataJson = (JSONObject) responseJson.get("list_info");
					// Paging goes on only while list_info reports has_more_rows as true.
					hasMoreRows = (Boolean) dataJson.get("has_more_rows");
					for (Object obj : accountsJSONArray) {
						Map<String, Object> customer = new HashMap();
						JSONObject jsonObj = (JSONObject) obj;

						String integrationCustomerID = (String) jsonObj.get("id");
						// Account IDs arrive as strings and must parse as longs; the lookup
						// matches on the integration-side ID and the product ID only.
						DataObject mappingCustomerDO = IntegrationDBUtil.getCustomerProductDataMapping(null, Long.valueOf(integrationCustomerID),integratedProductId, null, null);
						// Accounts that already have an IntegratedProductCustomerMapping row are
						// skipped, so only unmapped accounts are offered.
						if(!mappingCustomerDO.containsTable("IntegratedProductCustomerMapping")) {
							customer.put("integrationCustomerName", jsonObj.get("name")); 
							customer.put("integrationCustomerID", integrationCustomerID);
							customer.put("integrationProductDisplayName", "ServiceDesk Plus MSP");
							customer.put("integrationProductCode", "SDP");
							customers.add(customer);		
						}
					}
					if (hasMoreRows) {
						startIndex = startIndex + rowCount;
					}
				}
			}
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception while fetching the Other integration product customer", ex);
		}
		return customers;
	}
}
