package com.me.galderel.server.mesolutions.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.mesolutions.util.SolutionUtilAPI;
import com.adventnet.sym.server.sdp.SdpRequestConstants;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.integration.core.IntegrationDBUtil;
import com.me.galderel.webclient.mesolutions.DCPluginUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.onpremise.server.mesolutions.util.SolutionUtil;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import org.json.JSONArray;

// Handles customer deletion, customer and remote office mapping lookups, customer scope changes,
// and the association requests sent to the integrated service.
public class SolutionUtilImpl extends SolutionUtil implements SdpRequestConstants, SolutionUtilAPI {

	@Override
	public Hashtable deleteIntegratedMSPCustomerInDC(Long customerId, Long integratedProductId) throws Exception {
		String customerName = com.adventnet.sym.server.admin.CustomerInfoUtil.getInstance().getCustomerName(customerId);
		String deleteResponse = null;
		Hashtable response = new Hashtable();
		if ((customerId.longValue() != -1L) && customerName != null) {
			Properties customerProps = com.adventnet.sym.server.admin.CustomerInfoUtil.getInstance().getCustomerInfo(customerId);
			Long customerScope = (Long) customerProps.get("SCOPE");
			// Scope 1 customers are never deleted. Only their mapping to the integrated product is
			// removed, and only if such a mapping exists.
			if (customerScope.longValue() != 1L) {
				deleteResponse = com.adventnet.sym.server.admin.CustomerInfoUtil.getInstance().deleteCustomer(customerId, null);
				// The mapping is removed whatever deleteCustomer reported, so a failed deletion
				// still leaves the customer unmapped.
				DCPluginUtil.getInstance().deleteMappingForECCustomers(customerId, integratedProductId);
				if (deleteResponse.equals("success")) {
					response.put("status", "success");
					response.put("customerId", customerId);
					response.put("customerName", customerName);
				} else {
					response.put("status", "failure");
					response.put("customerId", customerId);
					response.put("errorCode", DCAPIErrorCodes.INTERNAL_ERROR);
					response.put("errorMsg", "Caught Exception while deleting Customer");
				}
			} else {
				DataObject mappingObject = IntegrationDBUtil.getCustomerProductDataMapping(customerId, null, integratedProductId, null, null);
				if (mappingObject.containsTable("IntegratedProductCustomerMapping")) {
					DCPluginUtil.getInstance().deleteMappingForECCustomers(customerId, integratedProductId);
					response.put("status", "success");
					response.put("customerId", customerId);
					response.put("result", "Given Customer is Managed by Endpoint Central, removed Mapping for the integrated product!!!");
				} else {
					response.put("status", "failure");
					response.put("customerId", customerId);
					response.put("errorCode", DCAPIErrorCodes.CUSTOMER_DELETION_FAILED);
					response.put("errorMsg", "Given Customer is Managed by Endpoint Central!!!");
				}
			}
			logger.log(Level.INFO, "Status for deleting customer {0} is {1}", new Object[] { customerName, response.get("status") });

		} else {
			logger.log(Level.INFO, "Invalid Customer Id, Given Customer does not exists in Endpoint Central!!!");
			String errorMessage = "Invalid Customer Id, Given Customer Id does not exists in Endpoint Central!!!";
			response.put("customerId", customerId);
			response.put("errorCode", DCAPIErrorCodes.CUSTOMER_NOT_FOUND);
			response.put("errorMsg", errorMessage);
		}
		return response;
	}

	@Override
	public Hashtable getMappedCustomers(Long integratedProductId) throws Exception {

		Hashtable<String, Object> customerDetails = new Hashtable<String, Object>();
		ArrayList mappedCustomersList = new ArrayList();
		try {
			Join defaultRO = new Join("IntegratedProductCustomerMapping", "DefaultBranchOffice",
					new String[] { "CUSTOMER_ID" }, new String[] { "CUSTOMER_ID" }, 1);
			Join customerInfoTable = new Join("IntegratedProductCustomerMapping", "CustomerInfo",
					new String[] { "CUSTOMER_ID" }, new String[] { "CUSTOMER_ID" }, 2);
			SelectQuery query = (SelectQuery) new SelectQueryImpl(Table.getTable("IntegratedProductCustomerMapping"));
			query.addSelectColumn(Column.getColumn("IntegratedProductCustomerMapping", "CUSTOMER_ID"));
			query.addSelectColumn(Column.getColumn("IntegratedProductCustomerMapping", "INTEGRATED_CUSTOMER_ID"));
			query.addSelectColumn(Column.getColumn("IntegratedProductCustomerMapping", "INTEGRATED_PRODUCT_ID"));
			query.addSelectColumn(Column.getColumn("IntegratedProductCustomerMapping", "IS_ACTIVE"));
			query.addSelectColumn(Column.getColumn("DefaultBranchOffice", "CUSTOMER_ID"));
			query.addSelectColumn(Column.getColumn("DefaultBranchOffice", "BRANCH_OFFICE_ID"));
			query.addSelectColumn(Column.getColumn("CustomerInfo", "CUSTOMER_ID"));
			query.addSelectColumn(Column.getColumn("CustomerInfo", "SCOPE"));
			Criteria crit = new Criteria(new Column("IntegratedProductCustomerMapping", "INTEGRATED_PRODUCT_ID"),
					integratedProductId, 0);
			query.addJoin(defaultRO);
			query.addJoin(customerInfoTable);
			query.setCriteria(crit);
			DataObject custInfoDO = com.me.devicemanagement.framework.server.util.SyMUtil.getPersistence().get(query);
			Iterator dataItr = custInfoDO.getRows("IntegratedProductCustomerMapping");
			while (dataItr.hasNext()) {
				String scope = "EC";
				Row integratedProductCust = (Row) dataItr.next();
				String custID = String.valueOf(integratedProductCust.get("CUSTOMER_ID"));
				// This always replaces the initial "EC". Scope 2 becomes "SDP", and every other
				// value is reported as its number as a string, for example "1". A missing value
				// becomes "null".
				scope = String.valueOf(custInfoDO.getValue("CustomerInfo", "SCOPE",
						new Criteria(Column.getColumn("CustomerInfo", "CUSTOMER_ID"), custID, 0)));
				if (scope != null && scope.equalsIgnoreCase(String.valueOf(2))) {
					scope = "SDP";
				}
				if (integratedProductCust != null) {
					Hashtable mappedCustomer = new Hashtable();
					mappedCustomer.put("IntegratedCustomerId",
							integratedProductCust.get("INTEGRATED_CUSTOMER_ID"));
					mappedCustomer.put("customerId", custID);
					mappedCustomer.put("isActive", integratedProductCust.get("IS_ACTIVE"));
					mappedCustomer.put("scope", scope);
					// The default remote office may be absent for a customer. In that case an
					// empty string is returned rather than null.
					Long defaultRoId = (Long) custInfoDO.getValue("DefaultBranchOffice", "BRANCH_OFFICE_ID",
							integratedProductCust);
					mappedCustomer.put("integratedROId", (defaultRoId == null) ? "" : defaultRoId);
					mappedCustomersList.add(mappedCustomer);
				}
			}
			customerDetails.put("mappedCustomers", mappedCustomersList);
		} catch (Exception ex) {
			logger.log(Level.WARNING, "getMappedCustomers --> Exception while getting mappedCustomer Details", ex);
			customerDetails.put("errorCode", DCAPIErrorCodes.INTERNAL_ERROR);
			customerDetails.put("errorMsg", ex.getMessage());
		}
		return customerDetails;
	}

	@Override
	public Hashtable getMappedRemoteOffices(Long customerId, Long integratedProductId) throws DCAPIException {
		Hashtable remoteOfficeDetails = new Hashtable();
		ArrayList mappedROList = new ArrayList();
		try {
			SelectQuery query = (SelectQuery) new SelectQueryImpl(Table.getTable("BranchOfficeDetails"));
			query.addJoin(new Join("BranchOfficeDetails", "IntegratedProductRemoteOfficeMapping", new String[] { "BRANCH_OFFICE_ID" }, new String[] { "BRANCH_OFFICE_ID" }, 1));

			query.addSelectColumn(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_ID"));
			query.addSelectColumn(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_NAME"));
			query.addSelectColumn(Column.getColumn("IntegratedProductRemoteOfficeMapping", "BRANCH_OFFICE_ID"));
			query.addSelectColumn(Column.getColumn("IntegratedProductRemoteOfficeMapping", "INTEGRATED_BRANCH_OFFICE_ID"));

			query.addSelectColumn(Column.getColumn("IntegratedProductRemoteOfficeMapping", "INTEGRATED_PRODUCT_ID"));
			Criteria crit = new Criteria(new Column("IntegratedProductRemoteOfficeMapping", "INTEGRATED_PRODUCT_ID"), integratedProductId, 0);
			// Both the product and the customer must match. Remote offices of other customers
			// mapped to the same product are excluded.
			crit = crit.and(new Criteria(new Column("BranchOfficeDetails", "CUSTOMER_ID"), customerId, 0));
			query.setCriteria(crit);
			DataObject custInfoDO = com.me.devicemanagement.framework.server.util.SyMUtil.getPersistence().get(query);
			Iterator dataItr = custInfoDO.getRows("IntegratedProductRemoteOfficeMapping");
			while (dataItr.hasNext()) {
				Row ROInfoRow = (Row) dataItr.next();
				if (ROInfoRow != null) {
					Hashtable mappedRO = new Hashtable();
					mappedRO.put("integratedRemoteOfficeId", ROInfoRow.get("INTEGRATED_BRANCH_OFFICE_ID"));
					mappedRO.put("remoteOfficeId", ROInfoRow.get("BRANCH_OFFICE_ID"));
					mappedROList.add(mappedRO);
				}
				// This key is set only inside the loop, so when no remote office is mapped the
				// table has no "mappedRemoteOffices" entry at all.
				remoteOfficeDetails.put("mappedRemoteOffices", mappedROList);
			}
		} catch (Exception ex) {
			logger.log(Level.WARNING, "getMappedRemoteOffices --> Exception while getting getUnMappedRemoteOffices Details", ex);
			remoteOfficeDetails.put("errorCode", DCAPIErrorCodes.INTERNAL_ERROR);
			remoteOfficeDetails.put("errorMsg", ex.getMessage());
		}
		return remoteOfficeDetails;
	}

	@Override
	public String changeCustomerScope(Long customerId, int scope) {
		String status = "success";
		try {
			String customerName = com.adventnet.sym.server.admin.CustomerInfoUtil.getInstance().getCustomerName(customerId);
			// An empty customer name is rejected as well as a missing one, so -1 and unknown ids
			// never reach updateCustomer.
			if (customerId.longValue() != -1L && customerName != null && !customerName.equals("")) {
				Properties customerInfo = new Properties();
				customerInfo.put("SCOPE", scope);
				// Only scopes 1 and 2 are accepted. Any other value leaves the customer unchanged
				// and returns "failure".
				if ((scope == 1) || (scope == 2)) {
					com.me.galderel.server.admin.CustomerInfoUtil.getInstance().updateCustomer(customerId, customerName, customerInfo);
					
					// notifying SDP about Customer Scope change in Endpoint Central
					try {
						// Scope 1 is always sent here, whatever scope was stored above. A failed
						// or unsuccessful notification is only logged, so the method still returns
						// "success" once the database update has run.
						String response = com.adventnet.sym.server.mesolutions.util.SolutionUtil.getInstance().customerStatusUpdateToSDP(customerId, 1);
						if(response.contains("success")) {
							logger.log(Level.INFO, "Customer Status updated to Integrated Product");
						}
						else {
							logger.log(Level.SEVERE, "Customer Status not updated to Integrated Product failure response");			
						}
					}
					catch(Exception exception) {
						logger.log(Level.SEVERE, "Exception while updating Customer status to Integrated Product ", exception);
					}
					logger.log(Level.INFO, "Customer Scope updated successfully");
				} else {
					status = "failure";
					logger.log(Level.INFO, "Invalid Scope provided to update Customer Scope");
				}
			} else {
				status = "failure";
				logger.log(Level.INFO, "Invalid Customer Id provided to update Customer Scope");
			}
		} catch (Exception e) {
			status = "failure";
			logger.log(Level.INFO, "Exception while updating the Scope for Customer in DB");
		}
		return status;
	}
	
	@Override
	public String postCustomersAssociationTOSDP(Long customerID) {

		logger.log(Level.INFO, "postCustomersAssociationTOSDP method invoked");
		String responseFromSDP = "";
		try {

			// Loading the Information of the required tables for fetch the required values

			SelectQuery selectCustomersData = new SelectQueryImpl(Table.getTable("CustomerInfo"));

			Join mappingTable = new Join("CustomerInfo", "IntegratedProductCustomerMapping", new String[] { "CUSTOMER_ID" }, new String[] { "CUSTOMER_ID" }, 2);

			Join customerParam = new Join("IntegratedProductCustomerMapping", "CustomerParams", new String[] { "CUSTOMER_ID" }, new String[] { "CUSTOMER_ID" }, 2);
			Join branchOffice = new Join("CustomerParams", "BranchOfficeDetails", new String[] { "CUSTOMER_ID" }, new String[] { "CUSTOMER_ID" }, 2);

			ArrayList<Column> selectedColumns = new ArrayList<Column>();
			selectedColumns.add(Column.getColumn("CustomerInfo", "CUSTOMER_ID"));
			selectedColumns.add(Column.getColumn("CustomerParams", "CUSTOMER_ID"));
			selectedColumns.add(Column.getColumn("BranchOfficeDetails", "CUSTOMER_ID"));
			selectedColumns.add(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_ID"));
			selectedColumns.add(Column.getColumn("CustomerParams", "PARAM_VALUE"));
			selectedColumns.add(Column.getColumn("CustomerParams", "PARAM_NAME"));
			selectedColumns.add(Column.getColumn("IntegratedProductCustomerMapping", "CUSTOMER_ID"));
			selectedColumns.add(Column.getColumn("CustomerInfo", "SCOPE"));
			selectedColumns.add(Column.getColumn("CustomerInfo", "CUSTOMER_NAME"));
			selectedColumns.add(Column.getColumn("IntegratedProductCustomerMapping", "INTEGRATED_CUSTOMER_ID"));
			selectedColumns.add(Column.getColumn("IntegratedProductCustomerMapping", "INTEGRATED_PRODUCT_ID"));

			// Only the CustomerParams row named DEFAULT_RO_ID is kept, so the query returns at
			// most that one parameter per customer.
			Criteria defaultRemoteOfficeRow = new Criteria(Column.getColumn("CustomerParams", "PARAM_NAME"), "DEFAULT_RO_ID", 0, false);

			Criteria customerCriteria = new Criteria(Column.getColumn("CustomerInfo", "CUSTOMER_ID"), customerID, 0);

			selectCustomersData.addSelectColumns(selectedColumns);
			selectCustomersData.addJoin(mappingTable);
			selectCustomersData.addJoin(customerParam);
			selectCustomersData.addJoin(branchOffice);
			selectCustomersData.setCriteria(customerCriteria.and(defaultRemoteOfficeRow));

			Persistence persistence = SyMUtil.getPersistence();
			DataObject dataObject = persistence.get(selectCustomersData);

			// Formatting the Customer related values in JSON format

			org.json.JSONObject jsonObject = new org.json.JSONObject();
			// When the query finds nothing, the empty JSON object below is still posted.
			if (dataObject != null && !dataObject.isEmpty()) {
				Row customerInfoIterator = dataObject.getFirstRow("CustomerInfo");

				JSONArray customerJsonArray = new JSONArray();
				org.json.JSONObject jsonObjectBuilder = new org.json.JSONObject();

				org.json.JSONObject accountJsonObject = new org.json.JSONObject();
				accountJsonObject.put("id", dataObject.getFirstValue("IntegratedProductCustomerMapping", "INTEGRATED_CUSTOMER_ID"));

				jsonObjectBuilder.put("account", accountJsonObject);

				jsonObjectBuilder.put("customer_id", customerInfoIterator.get("CUSTOMER_ID"));
				jsonObjectBuilder.put("customer_name", customerInfoIterator.get("CUSTOMER_NAME"));
				jsonObjectBuilder.put("service_type", customerInfoIterator.get("SCOPE"));
				// BranchOfficeDetails is joined on CUSTOMER_ID, not on the parameter value, so
				// this takes the first branch office row found for the customer.
				jsonObjectBuilder.put("default_roid", dataObject.getFirstValue("BranchOfficeDetails", "BRANCH_OFFICE_ID"));

				customerJsonArray.put(jsonObjectBuilder);
				jsonObject.put("dcassociation", customerJsonArray);
			}

			// Sending Customer Association request
			String apiUrl = "/api/v3/dcassociations/";
			String contentType = "multipart/form-data; boundary=";
			String method = "POST";

			responseFromSDP = getAssociationResponse(apiUrl, jsonObject, contentType, method);
			logger.log(Level.INFO, "Customers associated to Integrated Application ");

		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while associating Customers to Integrated Application ", e);
		}

		return responseFromSDP;
	}
	
	@Override
	public String customerStatusUpdateToSDP(Long customerID, int customerScope) {
		logger.log(Level.INFO, "customerStatusUpdateToSDP method invoked");
		String responseFromSDP = "";
		try {
			// Using customer Scope to update the customer status accordingly to the Integrated Product
			String apiUrl = "/api/v3/dcassociations/" + customerID;
			String contentType = "multipart/form-data; boundary=";
			String method = "PUT";
			org.json.JSONObject jsonObjectBuilder = new org.json.JSONObject();
			org.json.JSONObject jsonObject = new org.json.JSONObject();
			jsonObject.put("service_type", customerScope);
			jsonObjectBuilder.put("dcassociation", jsonObject);

			responseFromSDP = getAssociationResponse(apiUrl, jsonObjectBuilder, contentType, method);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while associating DC customer to SDP throw API ", e);
		}

		return responseFromSDP;
	}
	
	private String getAssociationResponse(String urlObj, org.json.JSONObject jsonObject, String contentType, String method) throws Exception {

		logger.log(Level.INFO, "getAssociationResponse method invoked");
		String line = "";
		StringBuffer stringBuffer = new StringBuffer();
		String symbol = "--";
		String space = "\r\n";
		// The boundary is "--", the current millis, then "--". For millis 1234 that gives
		// "--1234--", which is appended to the Content-Type header below, so the header and the
		// body delimiters always share one value.
		stringBuffer.append(symbol).append(System.currentTimeMillis()).append(symbol);
		String boundary = stringBuffer.toString();
		contentType = new StringBuilder(contentType).append(boundary).toString();
		StringBuilder requestBody = new StringBuilder();
		requestBody.append(jsonObject.toString());

		URLConnection urlConnection = customerAssociationCon(urlObj, "TECHNICIAN_KEY", null, null, contentType, method, true);
		DataOutputStream outputStream = new DataOutputStream(urlConnection.getOutputStream());

		stringBuffer = new StringBuffer();
		// Each part opens with "--" plus the boundary, so with millis 1234 the delimiter line is
		// "----1234--". It must match the header boundary exactly, or the receiver cannot find the
		// part.
		stringBuffer.append(symbol).append(boundary).append(space);
		outputStream.writeBytes(stringBuffer.toString());
		outputStream.writeBytes("Content-Disposition: form-data; name=\"input_data\"\r\n");
		outputStream.writeBytes("Content-Type: application/json\r\n");
		outputStream.writeBytes(space);

		outputStream.writeBytes(jsonObject.toString());
		outputStream.writeBytes(space);

		stringBuffer = new StringBuffer();
		// The closing delimiter adds a trailing "--", giving "----1234----". It has to be written
		// before getInputStream, because reading the response completes the request and no more
		// body can be sent.
		stringBuffer.append(symbol).append(boundary).append(symbol).append(space);
		outputStream.writeBytes(stringBuffer.toString());

		stringBuffer = new StringBuffer();

		// The whole response is joined line by line with no separators. Callers match on the
		// "success" substring, so stripping the line breaks does not affect them.
		BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

		while ((line = bufferedReader.readLine()) != null) {
			stringBuffer.append(line);
		}

		outputStream.close();
		bufferedReader.close();

		logger.log(Level.INFO, "getAssociationResponse method ends");
		return stringBuffer.toString();

	}

	@Override
	public List<Long> getSDPScopedComputerIdsForMsp(Long[] resourceIDArr) {
		List<Long> sdpComputers = new ArrayList<Long>();
		try {
			SelectQuery query = new SelectQueryImpl(new Table("Resource"));
			Column resourceIdColumn = Column.getColumn("Resource", "RESOURCE_ID");
			Column customerIdColumn = Column.getColumn("IntegratedProductCustomerMapping", "CUSTOMER_ID");
			// Only computers of customers with an active product mapping are returned. The
			// ManagedComputer join limits the result to managed computers.
			Criteria criteria = new Criteria(Column.getColumn("IntegratedProductCustomerMapping", "IS_ACTIVE"), Boolean.valueOf(true), 0);

			query.addJoin(new Join(new Table("Resource"), new Table("ManagedComputer"), new Criteria(resourceIdColumn, Column.getColumn("ManagedComputer", "RESOURCE_ID"), 0), 2));
			query.addJoin(new Join(new Table("Resource"), new Table("IntegratedProductCustomerMapping"), new Criteria(customerIdColumn, Column.getColumn("Resource", "CUSTOMER_ID"), 0), 2));

			query.addSelectColumn(resourceIdColumn);
			// The result is limited to the given resource ids. Ids that fail the join or the
			// active filter are dropped without notice.
			query.setCriteria(criteria.and(new Criteria(resourceIdColumn, resourceIDArr, 8)));
			DataObject dataObject = SyMUtil.getPersistenceLite().get(query);
			if (!dataObject.isEmpty()) {
				Iterator<Row> iterator = dataObject.getRows("Resource");
				while (iterator.hasNext()) {
					sdpComputers.add((Long) (iterator.next().get("RESOURCE_ID")));
				}
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception inside getSDPScopedComputerIdsForCustomer", e);
		}
		return sdpComputers;
	}
}
