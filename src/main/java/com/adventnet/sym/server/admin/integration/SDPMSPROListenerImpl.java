/*
 * Lists a customer's ServiceDesk Plus MSP sites that can still become remote offices. The listener
 * reads the SDP account mapped to the customer, then pages through that account's sites over the
 * SDP REST API, 100 at a time. It keeps only sites with no remote office mapping and turns each
 * into a map of display fields. Every failure is logged and ends in the list gathered so far,
 * which may be empty.
 */
package com.adventnet.sym.server.admin.integration;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.SyMLogger;
import com.adventnet.sym.server.mesolutions.util.SolutionUtil;
import com.adventnet.sym.server.sdp.SdpRequestImpl;
import com.me.dc.integration.core.IntegrationDBUtil;
import com.me.devicemanagement.framework.server.customer.IntegratedProductROListener;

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
 * <code>SDPMSPROListenerImpl</code> retrieves the SDP MSP sites of the customer's mapped account that are not yet mapped to a remote office.
 *
 */

public class SDPMSPROListenerImpl implements IntegratedProductROListener {
	private static Logger logger = SyMLogger.getCustomerLogger();

	@Override
	public List getRemoteOfficeList(Properties customerProperties) {
		List<Map<String, Object>> remoteOffices = new ArrayList<>();
		// Paging is 1-based: the first request asks for rows 1 to 100, the next starts at 101,
		// then 201, and so on.
		int startIndex = 1;
		int rowCount = 100;
		try {
			Boolean hasMoreRows = Boolean.TRUE;
			String apiUrl = "/api/v3/sites";
			Properties props = SolutionUtil.getInstance().getServerSettings("HelpDesk");
			Boolean isEnabled = (Boolean) props.get("IS_ENABLED");
			Long accountId = null;
			Long customerId = (Long) customerProperties.get("CUSTOMER_ID");
			Long integratedProductId = IntegrationDBUtil.getIntegrationIdOfIntegrationName("SDP");
			if (isEnabled) {
				// The first mapping row's INTEGRATED_CUSTOMER_ID is used as the SDP account id
				// that filters the site search.
				DataObject mappingDO = IntegrationDBUtil.getCustomerProductDataMapping(customerId, null, integratedProductId,true, null);
				if (mappingDO.containsTable("IntegratedProductCustomerMapping")) {
					Row mappingRow = mappingDO.getFirstRow("IntegratedProductCustomerMapping");
					accountId = (Long) mappingRow.get("INTEGRATED_CUSTOMER_ID");
					while (hasMoreRows) {
						JSONArray accountsJSONArray = new JSONArray();
						JsonObject searchFieldsJson = new JsonObject();
						// Asks only for sites of that account, returning just id and name, sorted
						// by name so paging is stable.
						searchFieldsJson.put("account.id", accountId);
						JSONArray fieldsRequired = new JSONArray();
						fieldsRequired.put("id");
						fieldsRequired.put("name");
						JsonObject listInfoJson = new JsonObject();
						listInfoJson.put("search_fields", searchFieldsJson);
						listInfoJson.put("start_index", startIndex);
						listInfoJson.put("row_count", rowCount);
						listInfoJson.put("sort_field", "name");
						listInfoJson.put("fields_required", fieldsRequired);
						JsonObject inputData = new JsonObject();
						inputData.put("list_info", listInfoJson);
						// The query goes as the URL-encoded input_data parameter of a GET, with
						// each '=' in its text turned into ':' first.
						String value = inputData.toString().replaceAll("=", ":");
						value = URLEncoder.encode(value, "UTF-8");
						String responseFromSDP = SdpRequestImpl.getInstance().createSDPUrlConnection(apiUrl + "?input_data=" + value, "GET");
						
						if (responseFromSDP == null || responseFromSDP.isEmpty()) {
							hasMoreRows = Boolean.FALSE;
							responseFromSDP = "";
						}
						
						JSONObject responseJson = new JSONObject(responseFromSDP);
						accountsJSONArray = responseJson.getJSONArray("sites");
						JSONObject dataJson = (JSONObject) responseJson.get("list_info");
						// The server's list_info.has_more_rows alone decides whether another page
						// is fetched.
						hasMoreRows = (Boolean) dataJson.get("has_more_rows");
						
						for (Object obj : accountsJSONArray) {
							Map<String, Object> remoteOffice = new HashMap();
							JSONObject jsonObj = (JSONObject) obj;
							String integrationROID = (String) jsonObj.get("id");
							// Looks up a remote office mapping by the site id and SDP product id;
							// a site that already has one is left out.
							DataObject mappingRODO = IntegrationDBUtil.getROProductDataMapping(null, Long.valueOf(integrationROID), integratedProductId, null, null);
							if(!mappingRODO.containsTable("IntegratedProductRemoteOfficeMapping")) {
								String siteName = String.valueOf(jsonObj.get("name"));
								// Keeps the text after the first "»", so "Account » Site" becomes
								// "Site". A name without "»" is kept whole.
								String[] nameParts = siteName.split("\u00bb");
								siteName = (nameParts.length > 1 ? nameParts[1] : siteName).trim();
								remoteOffice.put("integrationROName", siteName);
								remoteOffice.put("integrationROID", integrationROID);
								// These fixed keys and values let callers tell SDP sites apart
								// from other integrated products' remote offices.
								remoteOffice.put("integrationProductDisplayName", "ServiceDesk Plus MSP");
								remoteOffice.put("integrationProductCode", "SDP");
								remoteOffices.add(remoteOffice);
							}
						}
						if (hasMoreRows) {
							startIndex = startIndex + rowCount;
				 		}	
					}
				}
			}
		} catch (Exception ex) {
			// Any failure, including a parse error or a missing field, stops paging; sites already
			// collected are still returned.
			logger.log(Level.SEVERE, "Exception while fetching the Other integration product Remote office", ex);
		}
		return remoteOffices;
	}
}
