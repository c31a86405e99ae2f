/*
 * Helpers for the ServiceNow integration: cached feature flags, credentials and sync-scheduler
 * control, SOAP request building, and a series of live test calls that check the configured
 * account's rights. Flags and server details are read from the org-level cache first and fall back
 * to the ServiceNowParams or ServiceNowCredentials tables, refilling the cache on the way. The
 * privilege checks chain together: a test computer is inserted, updated and removed, then a test
 * manufacturer is inserted and deleted, and the first failure's text is returned for display.
 * Removal methods clear the database tables, integration flags, cache keys and schedulers that the
 * setup methods create.
 */
package com.adventnet.sym.server.integration.servicenow.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.SyMLogger;
import com.adventnet.sym.server.integration.servicenow.ServiceNowDataSyncHandler;
import com.adventnet.sym.server.integration.servicenow.ServiceNowInvDataHandler;
import com.adventnet.sym.server.mesolutions.util.SolutionUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.cache.CacheAccess;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.scheduler.SchedulerConstants;
import com.me.devicemanagement.framework.server.scheduler.SchedulerProviderInterface;
import com.me.devicemanagement.framework.server.util.DateTimeUtil;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;
import javax.xml.soap.SOAPPart;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServiceNowUtil {

	/**
	 * Shared by every instance. Most log calls here use it directly, and the others pass it to
	 * SyMLogger together with sourceClass.
	 */
	private static Logger logger = Logger.getLogger("ServiceNowIntegrationLogger");
	private String sourceClass = "ServiceNowUtil";

	/**
	 * A new object is returned on each call; the class keeps no per-instance state other than the
	 * constant sourceClass, so callers may create one freely.
	 */
	public static ServiceNowUtil getInstance() {
		return new ServiceNowUtil();
	}

	public boolean getIsServiceGraphEnabled() {
		return SolutionUtil.getInstance().getIntegrationParams("IS_SERVICE_GRAPH_CONNECTOR");
	}

	/**
	 * A stored true short-circuits and is never rechecked here, while a stored false makes every
	 * call query the instance again.
	 */
	public boolean isSAMEnabled() {
		boolean isSAMEnabled = SolutionUtil.getInstance().getIntegrationParams("SERVICENOW_IS_SAM_ENABLED");
		if (!isSAMEnabled) {
			isSAMEnabled = isSAMEnabledInInstance();
		}
		return isSAMEnabled;
	}

	/**
	 * Asks the instance over REST and saves the answer, so a later isSAMEnabled call can skip the
	 * request once it is true.
	 */
	public boolean isSAMEnabledInInstance() {
		boolean isSAMEnabled = false;
		try {
			String samResponse = ServiceNowRequestPost.getInstance()
					.connectToDataSource("/api/x_manen_sgec/software_usage/isSAMEnabled", null, "GET");
			// A plain substring match on the raw body; any other body, including a JSON result
			// with different spacing, counts as not enabled.
			if (samResponse.contains("{\"result\":\"true\"}")) {
				isSAMEnabled = true;
			}
			// Skipped when the request throws, so a failed call leaves the stored flag unchanged
			// and returns false.
			SolutionUtil.getInstance().updateIntegrationParameter("SERVICENOW_IS_SAM_ENABLED",
					String.valueOf(isSAMEnabled));
		} catch (Exception e) {
			logger.log(Level.WARNING, "Exception occur while sam check ", e);
		}

		return isSAMEnabled;
	}

	public boolean isAssetDataSyncEnabled() {
		return SolutionUtil.getInstance().getIntegrationParams("SERVICENOW_ASSET_DATA");
	}

	public boolean isSoftwareUsageEnabled() {
		return SolutionUtil.getInstance().getIntegrationParams("SERVICENOW_SOFTWARE_USAGE");
	}
	
	/**
	 * Enabling creates the daily schedule if it does not exist yet, and otherwise only toggles its
	 * state. Disabling when no schedule exists does nothing.
	 */
	public void setSoftwareUsageSchedulerState(boolean schedulerState, Long customerId) {
		try{
			boolean isSchedulerCreated = ApiFactoryProvider.getSchedulerAPI().isScheduleCreated("ServiceNowDataSyncHandler");
			if (schedulerState && !isSchedulerCreated) {
				addScheduler(customerId);
			} else if (isSchedulerCreated) {
				ApiFactoryProvider.getSchedulerAPI().setSchedulerState(schedulerState, "ServiceNowDataSyncHandler");
			}
			// On the first enable no last-update time is stored yet, so it is seeded with 0, which
			// sets the start of the next usage upload to the epoch.
			if (schedulerState) {
				String lastPostedTimeStr = SolutionUtil.getInstance()
						.getIntegrationParamsValue("SERVICENOW_LAST_SOFTWARE_USAGE_UPDATE");
				if (lastPostedTimeStr == null || lastPostedTimeStr.isEmpty()) {
					logger.log(Level.INFO, "ServiceNow Software Usage has been enabled for the first time...");
					setSoftwareUsageLastPostedTime(0L);
				}
			}
		}catch(Exception ex){
			logger.log(Level.WARNING, "Exception occured while initate software usage Scheduler", ex);
		}
	}
	
	public void setSoftwareUsageLastPostedTime(long timeInMillis) {
		SolutionUtil.getInstance().updateIntegrationParameter("SERVICENOW_LAST_SOFTWARE_USAGE_UPDATE",
				String.valueOf(timeInMillis));
	}

	/**
	 * Returns 1 or 0 from the cache. When the cache holds nothing, or holds the -1 marker written
	 * by loadCacheData, the value is rebuilt from the stored parameter and written back. For
	 * example, a stored "true" caches 1, while "TRUE" or a missing row caches 0, because the
	 * comparison is exact and case sensitive.
	 */
	public Integer getIsServiceNowEnabled() {
		Integer isServiceNowEnabled = isServiceNowEnabled();
		if ((isServiceNowEnabled != null) && (isServiceNowEnabled.intValue() == -1) ) {		//Cache was reset by loadCacheData
			String isEnabled = getServiceNowParameter("IS_SERVICE_NOW_ENABLED");
			isServiceNowEnabled = ((isEnabled != null) && (isEnabled.equals("true"))) ? 1 : 0;
			setIsServiceNowEnabled(isServiceNowEnabled);
		} else if (isServiceNowEnabled == null) {	//Cache not loaded yet
			String isEnabled = getServiceNowParameter("IS_SERVICE_NOW_ENABLED");
			isServiceNowEnabled = ((isEnabled != null) && (isEnabled.equals("true"))) ? 1 : 0;
			setIsServiceNowEnabled(isServiceNowEnabled);
		}
		return isServiceNowEnabled;
	}

	public Integer isServiceNowEnabled() {
		return CacheAccess.getIntegerImpl().OrgCache.key("IS_SERVICE_NOW_ENABLED").get();
	}

	public void setIsServiceNowEnabled(int value) {
		CacheAccess.getIntegerImpl().OrgCache.key("IS_SERVICE_NOW_ENABLED").set(value);
	}

	public String getServiceNowDelete() {
		return CacheAccess.getStringImpl().OrgCache.key("SERVICE_NOW_DELETE").get();
	}

	public void setServiceNowDelete(String serviceNowDelete) {
		CacheAccess.getStringImpl().OrgCache.key("SERVICE_NOW_DELETE").set(serviceNowDelete);
	}

	/**
	 * Builds the credential part of an HTTP Basic header: "a" and "b" become "a:b", which encodes
	 * to "YTpi". The bytes come from the platform default charset.
	 */
	public String getEncodedAuthKey(String userName, String password) {
		return Base64.getEncoder().encodeToString((userName + ":" + password).getBytes());
	}

	public String encryptAuthKey(String encodedAuthKey) {
		return ApiFactoryProvider.getCryptoAPI().encrypt(encodedAuthKey, 9);
	}

	public String decryptAuthKey(String encryptedAuthKey) {
		// Adds the "Basic " scheme prefix, so the result can be used directly as an Authorization
		// header value. It must receive a value produced by encryptAuthKey with the same key type.
		return "Basic " + ApiFactoryProvider.getCryptoAPI().decrypt(encryptedAuthKey, 9);
	}

	/**
	 * Only the envelope namespace is declared here. Callers then add the operation body through
	 * createElement and call saveChanges before the message is sent.
	 */
	public SOAPMessage createSOAPRequest(String prefix, String uri) throws SOAPException {
		String sourceMethod = "createSOAPRequest";
		SyMLogger.debug(logger, sourceClass, sourceMethod, "Going to create SOAPRequest for \t" + uri + "\t" + prefix);
		MessageFactory messageFactory = MessageFactory.newInstance();
		SOAPMessage soapMessage = messageFactory.createMessage();
		SOAPPart soapPart = soapMessage.getSOAPPart();
		SOAPEnvelope soapEnvelope = soapPart.getEnvelope();
		soapEnvelope.addNamespaceDeclaration(prefix, uri);
		SyMLogger.debug(logger, sourceClass, sourceMethod, "Successfully created SOAPRequest...");
		return soapMessage;
	}

	/**
	 * recordParams maps a record key to a map of field names and values. insertMultiple wraps each
	 * record in its own "record" element, while any other operation writes all fields straight
	 * under the operation element. For example, {"1": {"sys_id": "x"}} with deleteRecord gives a
	 * deleteRecord element holding one sys_id child with text x.
	 */
	public SOAPEnvelope createElement(SOAPEnvelope soapEnvelope, String operation, String prefix, HashMap recordParams)
			throws SOAPException {

		SOAPBody soapBody = soapEnvelope.getBody();
		SOAPElement recordsEle = soapBody.addChildElement(operation, prefix);
		// The operation name is matched ignoring case, but it is added to the body exactly as the
		// caller passed it.
		if (operation.equalsIgnoreCase("insertMultiple")) {
			createInsertMultipleChildElements(recordsEle, recordParams);
		} else {
			createMultipleChildElements(recordsEle, recordParams);
		}
		return soapEnvelope;
	}

	private SOAPElement createInsertMultipleChildElements(SOAPElement soapElement, HashMap keyValues)
			throws SOAPException {
		Set keySet = keyValues.keySet();
		// HashMap iteration order is unspecified, so the order of the records in the message does
		// not follow the keys.
		for (Iterator iterator = keySet.iterator(); iterator.hasNext();) {
			Object key = iterator.next();
			HashMap recordKeyValues = (HashMap) keyValues.get(key);
			SOAPElement multipleEle = soapElement.addChildElement("record");
			createChildElements(multipleEle, recordKeyValues);
		}
		return soapElement;
	}

	private SOAPElement createMultipleChildElements(SOAPElement soapElement, HashMap keyValues) throws SOAPException {
		Set keySet = keyValues.keySet();
		for (Iterator iterator = keySet.iterator(); iterator.hasNext();) {
			Object key = iterator.next();
			HashMap recordKeyValues = (HashMap) keyValues.get(key);
			createChildElements(soapElement, recordKeyValues);
		}
		return soapElement;
	}

	/**
	 * Children are added without a namespace prefix. Each value is written through toString, so
	 * the field maps must not hold null values.
	 */
	private SOAPElement createChildElements(SOAPElement soapElement, HashMap keyValues) throws SOAPException {
		Set keySet = keyValues.keySet();
		for (Iterator iterator = keySet.iterator(); iterator.hasNext();) {
			String key = iterator.next().toString();
			SOAPElement childElement = soapElement.addChildElement(key);
			childElement.setTextContent(keyValues.get(key).toString());
		}
		return soapElement;
	}

	/**
	 * Reading from the cache first avoids a database query on every request. An empty cached map
	 * counts as a miss, so the database is retried each time until credentials exist.
	 */
	public HashMap<String, String> getServerDetails() throws Exception {
		HashMap<String, String> serverDetails = (HashMap) CacheAccess.getMapImpl().OrgCache
				.key("SERVICENOW_SERVER_DETAILS").get();
		if ((serverDetails == null) || (serverDetails.isEmpty())) {
			serverDetails = getServerDetailsFromDB();
		}
		return serverDetails;
	}

	/**
	 * Reads the single credentials row. If no row exists, it returns an empty map and leaves the
	 * cache untouched.
	 */
	private HashMap<String, String> getServerDetailsFromDB() throws Exception {
		HashMap<String, String> serverDetails = new HashMap<String, String>();
		DataObject dataObject = DataAccess.get("ServiceNowCredentials", (Criteria) null);
		if (!dataObject.isEmpty()) {
			Row credentialRow = dataObject.getRow("ServiceNowCredentials");
			if (credentialRow != null) {
				String serviceNowURI = credentialRow.get("SERVICE_NOW_URL").toString();
				String encodedAuthKey = credentialRow.getString("AUTHKEY");
				// The stored AUTHKEY goes through setServerDetailsInCache, which encrypts it, so
				// the returned and cached map always holds the encrypted form under
				// "encryptedAuthKey".
				return setServerDetailsInCache(serviceNowURI, encodedAuthKey);
			}
		}
		return serverDetails;
	}

	/**
	 * Overwrites any cached details for the org. Callers read the key with decryptAuthKey when
	 * they build requests.
	 */
	public HashMap<String, String> setServerDetailsInCache(String baseUrl, String encodedAuthKey) {
		HashMap<String, String> serverDetails = new HashMap<String, String>();
		serverDetails.put("baseURL", baseUrl);
		serverDetails.put("encryptedAuthKey", encryptAuthKey(encodedAuthKey));
		CacheAccess.getMapImpl().OrgCache.key("SERVICENOW_SERVER_DETAILS").set(serverDetails);
		return serverDetails;
	}

	public void clearServerDetailsFromCache() {
		CacheAccess.getMapImpl().OrgCache.key("SERVICENOW_SERVER_DETAILS").remove();
	}

	/**
	 * The -1 written here is the marker that makes the next getIsServiceNowEnabled call reload
	 * from the database. The sync handler's status flags are reset to not running and not
	 * completed.
	 */
	public void loadCacheData() { // To initialize the cache in SGC
		setIsServiceNowEnabled(-1);
		ServiceNowDataSyncHandler serviceNowDataSyncHandler = ServiceNowDataSyncHandler.getInstance();
		serviceNowDataSyncHandler.setIsDataSyncInProgressCache(Boolean.FALSE);
		serviceNowDataSyncHandler.setIsDataSyncFailedCache(Boolean.TRUE);
		serviceNowDataSyncHandler.setIsDataSyncCompletedCache(-1);
	}

	/**
	 * Only called after the credentials rows are deleted, so no cached server details or sync
	 * state remain that point at the removed account.
	 */
	private void removeCacheData() {
		clearServerDetailsFromCache();
		CacheAccess.getStringImpl().OrgCache.key("SERVICE_NOW_DELETE").remove();
		CacheAccess.getStringImpl().OrgCache.key("SNOW_IS_DATA_SYNC_IN_PROGRESS").remove();
		CacheAccess.getStringImpl().OrgCache.key("SNOW_IS_DATA_SYNC_FAILED").remove();
		CacheAccess.getStringImpl().OrgCache.key("SNOW_IS_DATA_SYNC_COMPLETED").remove();
	}

	/**
	 * Returns a status word or a message for the user. "MultipleSuccess" means bulk insert worked,
	 * "Success" means only single inserts worked, and any other text is the first error found. If
	 * insertMultiple returns neither an error nor a result array, the initial empty string is
	 * returned.
	 */
	public String checkUserPrivileges() {
		JSONObject responseObject;
		String operation, response = "";
		try {
			ServiceNowResponseParser serviceNowResponseParser = ServiceNowResponseParser.getInstance();
			operation = "insertMultiple";
			responseObject = serviceNowResponseParser.processMultipleResponse(postTestComputerData(operation));
			if (responseObject.optJSONObject("errorResponse") != null) {
				JSONObject errorObject = responseObject.optJSONObject("errorResponse");
				response = errorObject.optString("errorString");
				// Instances that do not support bulk insert return this error text. In that case
				// the same test record is inserted one at a time, and the rest of the check runs
				// on that single record.
				if ((response.contains("Unsupported action: insertMultiple"))) { // Fall back to single insert
					operation = "insert";
					responseObject = serviceNowResponseParser.processResponse(postTestComputerData(operation));
					if (responseObject.optJSONObject("errorResponse") == null) {
						response = testUpdateComputerData(responseObject.optJSONObject("insertResponse"));
						if ("Success".equalsIgnoreCase(response)) {
							return checkManufacturerAccess("Success");
						}
						return response;
					}
					return responseObject.optJSONObject("errorResponse").optString("errorString");
				}
				return response;
			} else {
				JSONArray jsonArray = responseObject.optJSONArray("insertMultipleResponse");
				if (jsonArray == null) {
					return response;
				}
				// Only the first created record is updated and removed; testUpdateComputerData
				// handles the sys_id cleanup.
				response = testUpdateComputerData(jsonArray.getJSONObject(0));
				if (!"Success".equalsIgnoreCase(response)) {
					return response;
				}
				return checkManufacturerAccess("MultipleSuccess");
			}
		} catch (Exception e) {
			SyMLogger.error(logger, sourceClass, "checkUserPrivileges",
					"Exception occurred while testing uer privileges, so returning false", e);
			// Any exception in the chain, including a failed request or missing response fields,
			// ends here and returns this fixed text instead of throwing.
			return "Unable to check user privilege. Please contact support@vendor.example with logs..";
		}
	}

	/**
	 * The passed-in marker is returned unchanged when the manufacturer insert succeeds, so the
	 * caller's "Success" or "MultipleSuccess" value carries through. On failure the instance's
	 * error text is returned in both branches.
	 */
	public String checkManufacturerAccess(String response) {
		JSONObject responseObject;
		String operation;
		try {
			operation = "insert";
			responseObject = ServiceNowResponseParser.getInstance()
					.processMultipleResponse(postTestManufacturerData(operation));
			if (responseObject.optJSONObject("errorResponse") == null) {
				JSONObject jsonObject = responseObject.optJSONObject("insertResponse");
				// The test company is deleted by its sys_id right after the insert so that no test
				// data is left behind. The delete response is not checked.
				if (jsonObject != null && jsonObject.length() > 0) {
					String sysid = jsonObject.get("sys_id").toString();
					ServiceNowRequestPost.getInstance().postDataToServiceNow(
							"/core_company.do?SOAP",
							constructManufacturerRemovalData(sysid), false);
				}
				return response;
			} else {
				JSONObject errorObject = responseObject.optJSONObject("errorResponse");
				response = errorObject.optString("errorString");
				if (!response.contains("Insufficient rights for creating new records"))
				{
					return response;
				}
				return responseObject.optJSONObject("errorResponse").optString("errorString"); //User dont have privileges
			}
		} catch (Exception e) {
			SyMLogger.error(logger, sourceClass, "checkUserPrivileges",
					"Exception occurred while testing uer privileges, so returning false", e);
			return "Unable to check user privilege. Please contact support@vendor.example with logs..";
		}

	}

	/**
	 * Wraps a single sys_id in a deleteRecord request for the company table. The map key "1" is
	 * only a grouping key and is not written into the message.
	 */
	public SOAPMessage constructManufacturerRemovalData(String sysid) throws Exception {
		ServiceNowUtil serviceNowUtil = getInstance();
		SOAPMessage soapMessage = serviceNowUtil.createSOAPRequest("cmdb",
				"http://www.service-now.com/core_company");
		String operation = "deleteRecord";
		HashMap compDetailsMap = new HashMap();
		HashMap computerMap = new HashMap();
		computerMap.put("sys_id", sysid);
		compDetailsMap.put("1", computerMap);
		serviceNowUtil.createElement(soapMessage.getSOAPPart().getEnvelope(), operation,
				"cmdb", compDetailsMap);
		soapMessage.saveChanges();
		return soapMessage;
	}

	// Checks that web service access is enabled on the tables used by the integration.
	public String checkTableLevelPermissions() {
		String operation;
		JSONArray jsonArray;
		try {
			operation = "getRecords";
			JSONObject responseObject = ServiceNowResponseParser.getInstance()
					.processMultipleResponse(getTableAccessData(operation));
			// The request names six tables, so one row is expected per table. Checking stops at
			// the first table whose web service access is missing or "0".
			jsonArray = responseObject.optJSONArray("getRecordsResponse");
			if (jsonArray != null) {
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					if ((jsonObject.get("ws_access") == null)
							|| ("0".equalsIgnoreCase(jsonObject.get("ws_access").toString()))) {
						// The computer table gets its own result code, so callers can show a
						// specific message for it. Access missing on any other listed table gives
						// the general "Failed".
						if ("cmdb_ci_computer".equalsIgnoreCase(jsonObject.get("name").toString())) {
							return "ComputerAccessNotEnabled";
						} else {
							return "Failed";
						}
					}
				}
			}
			return "Success";
		} catch (Exception e) {
			SyMLogger.error(logger, sourceClass, "checkUserPrivileges",
					"Exception occurred while testing table privileges, so returning false", e);
			return "Success"; // Unexpected errors still let the user proceed with integration.
		}
	}

	/**
	 * Sends one dummy computer record, mapped through the computer property mapping, and returns
	 * the raw SOAP response. The caller must parse it and remove any record it created.
	 */
	private String postTestComputerData(String operation) throws Exception {
		ServiceNowUtil serviceNowUtil = getInstance();
		SOAPMessage soapMessage = serviceNowUtil.createSOAPRequest("cmdb",
				"http://www.service-now.com/cmdb_ci_computer");
		JSONArray jsonArray = new JSONArray();
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("resource_name", "testMachine");
		jsonObject.put("os_domain", "test");
		jsonObject.put("asset_tag", "test");
		jsonArray.put(jsonObject);
		HashMap compDetailsMap = ServiceNowInvDataHandler.getInstance().constructDataMap(jsonArray,
				ServiceNowInvUtil.getInstance().computerProperties());
		serviceNowUtil.createElement(soapMessage.getSOAPPart().getEnvelope(), operation,
				"cmdb", compDetailsMap);
		soapMessage.saveChanges();
		return ServiceNowRequestPost.getInstance()
				.postDataToServiceNow("/cmdb_ci_computer.do?SOAP", soapMessage, false);
	}

	/**
	 * Same pattern as postTestComputerData, but for a dummy company flagged as a manufacturer.
	 * checkManufacturerAccess deletes it afterwards.
	 */
	private String postTestManufacturerData(String operation) throws Exception {
		ServiceNowUtil serviceNowUtil = getInstance();
		SOAPMessage soapMessage = serviceNowUtil.createSOAPRequest("cmdb",
				"http://www.service-now.com/core_company");
		JSONArray jsonArray = new JSONArray();
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("manufacturer_name", "testmanufacturer");
		jsonObject.put("manufacturer", "true");
		jsonArray.put(jsonObject);
		HashMap compDetailsMap = ServiceNowInvDataHandler.getInstance().constructDataMap(jsonArray,
				ServiceNowInvUtil.getInstance().manufacProperties());
		serviceNowUtil.createElement(soapMessage.getSOAPPart().getEnvelope(), operation,
				"cmdb", compDetailsMap);
		soapMessage.saveChanges();
		return ServiceNowRequestPost.getInstance().postDataToServiceNow(
				"/core_company.do?SOAP", soapMessage, false);
	}

	/**
	 * Queries the sys_db_object metadata table for the integration's tables, using an encoded
	 * query of the form nameIN followed by a comma-separated list. Excluded columns keep the
	 * response small.
	 */
	private String getTableAccessData(String operation) throws Exception {
		ServiceNowUtil serviceNowUtil = getInstance();
		ServiceNowDataSyncHandler serviceNowDataSyncHandler = ServiceNowDataSyncHandler.getInstance();
		SOAPMessage soapMessage = serviceNowUtil.createSOAPRequest("cmdb",
				"http://www.service-now.com/sys_db_object");
		JSONArray jsonArray = new JSONArray();
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("encoded_query", "nameINcmdb_ci_computer,cmdb_ci_spkg,cmdb_software_instance,"
				+ "core_company,cmdb_ci_network_adapter,sys_user");
		jsonObject.put("excluded_columns", serviceNowDataSyncHandler.getDBObjectExcludedColumns());
		jsonArray.put(jsonObject);
		HashMap compDetailsMap = ServiceNowInvDataHandler.getInstance().constructDataMap(jsonArray,
				serviceNowDataSyncHandler.commonSyncProperties());
		serviceNowUtil.createElement(soapMessage.getSOAPPart().getEnvelope(), operation,
				"cmdb", compDetailsMap);
		soapMessage.saveChanges();
		return ServiceNowRequestPost.getInstance().postDataToServiceNow(
				"/sys_db_object.do?SOAP", soapMessage, false);
	}

	/**
	 * Needs the insert response holding the test record's sys_id. Success requires both a
	 * non-empty update response and a true result from removing the record through
	 * removeComputers. A missing sys_id, a failed update or a failed removal all give the same
	 * no-access message.
	 */
	private String testUpdateComputerData(JSONObject responseObject) throws Exception {
		ServiceNowUtil serviceNowUtil = getInstance();
		String sysid;
		if ((responseObject != null) && (responseObject.length() > 0)) {
			sysid = responseObject.get("sys_id").toString();
			SOAPMessage soapMessage = serviceNowUtil.createSOAPRequest("cmdb",
					"http://www.service-now.com/cmdb_ci_computer");
			JSONArray jsonArray = new JSONArray();
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("name", "testMachine");
			jsonObject.put("os_domain", "test");
			jsonObject.put("asset_tag", "testNew");
			jsonArray.put(jsonObject);
			ServiceNowInvDataHandler serviceNowInvDataHandler = ServiceNowInvDataHandler.getInstance();
			// The sys_id ties the update to the record inserted earlier, instead of creating a new
			// one.
			HashMap compDetailsMap = serviceNowInvDataHandler.constructUpdateDataMap(jsonArray,
					ServiceNowInvUtil.getInstance().computerProperties(), sysid);
			serviceNowUtil.createElement(soapMessage.getSOAPPart().getEnvelope(), "update",
					"cmdb", compDetailsMap);
			soapMessage.saveChanges();
			responseObject = ServiceNowResponseParser.getInstance().processResponse(
					ServiceNowRequestPost.getInstance().postDataToServiceNow(
							"/cmdb_ci_computer.do?SOAP", soapMessage, false));
			responseObject = responseObject.optJSONObject("updateResponse");
			if ((responseObject != null) && (responseObject.length() > 0)
					&& serviceNowInvDataHandler.removeComputers(getServerDetails(), sysid)) {
				return "Success";
			}
		}
		return "User successfully authenticated but does not have access to create, modify and "
				+ "delete records using SOAP model.";
	}

	/**
	 * Reads at most one computer record to confirm that the credentials can log in. It returns
	 * "Success" unless there is an error: with no error code the instance's error string is
	 * returned, with code 401 a fixed message is returned, and any other error code still returns
	 * "Success".
	 */
	public String checkIfUserExists() {
		JSONObject responseObject, errorObject;
		String errorCode, response = "Success";
		ServiceNowUtil serviceNowUtil = getInstance();
		try {
			SOAPMessage soapMessage = serviceNowUtil.createSOAPRequest("cmdb",
					"http://www.service-now.com/cmdb_ci_computer");
			String operation = "getRecords";
			JSONArray jsonArray = new JSONArray();
			JSONObject jsonObject = new JSONObject();
			// The encoded query sys_id>0 matches any record. With the limit of 1, the call checks
			// access while moving as little data as possible.
			jsonObject.put("__encoded_query", "sys_id>0");
			jsonObject.put("__limit", "1");
			jsonArray.put(jsonObject);
			HashMap compDetailsMap = ServiceNowInvDataHandler.getInstance().constructDataMap(jsonArray,
					ServiceNowDataSyncHandler.getInstance().commonSyncProperties());
			serviceNowUtil.createElement(soapMessage.getSOAPPart().getEnvelope(), operation,
					"cmdb", compDetailsMap);
			soapMessage.saveChanges();
			responseObject = ServiceNowResponseParser.getInstance().processResponse(ServiceNowRequestPost
					.getInstance().postDataToServiceNow("/cmdb_ci_computer.do?SOAP",
							soapMessage, false));
			if ((responseObject.length() == 0) || (responseObject.optJSONObject("errorResponse") != null)) {
				errorObject = responseObject.optJSONObject("errorResponse");
				errorCode = errorObject.optString("errorCode", null);
				if (errorCode == null) {
					response = errorObject.optString("errorString");
				} else if ("401".equalsIgnoreCase(errorCode)) {
					response = "Unauthorized access to ServiceNow database. Please provide a valid servicenow credentials..";
					// Stored credentials are wiped after a 401 only when the cached
					// SERVICE_NOW_DELETE value equals "false", ignoring case; any other value or
					// none keeps them.
					if ((getServiceNowDelete() != null) && (getServiceNowDelete().equalsIgnoreCase("false"))) {
						removeServiceNowCredentials();
					}
				}
			}
			return response;
		} catch (Exception e) {
			SyMLogger.error(logger, sourceClass, "checkUserPrivileges",
					"Exception occurred while testing uer privileges, so returning false", e);
			return "Unable to check user privilege. Please contact support@vendor.example with logs..";
		}
	}

	/**
	 * Removes user-mapping data and turns off the asset, user mapping and software usage flags
	 * together. The user-mapping scheduler is disabled unless the post owner equals "post",
	 * ignoring case.
	 */
	public void removeUserMappingDetails() {
		try {
			DataAccess.delete("DCSNOWUserDetails", (Criteria) null);
			DataAccess.delete("DCSNOWUserMapping", (Criteria) null);
			SolutionUtil.getInstance().updateIntegrationParameter("SERVICENOW_ASSET_DATA", "false");
			SolutionUtil.getInstance().updateIntegrationParameter("SERVICENOW_USERMAPPING", "false");
			SolutionUtil.getInstance().updateIntegrationParameter("SERVICENOW_SOFTWARE_USAGE", "false");
			String postOwner = SolutionUtil.getInstance().getPostOwner();
			if (postOwner == null || postOwner.isEmpty() || !postOwner.equalsIgnoreCase("post"))
				ApiFactoryProvider.getSchedulerAPI().setSchedulerState(SchedulerConstants.DISABLE, "UserMappingScheduler");
		} catch (DataAccessException e) {
			logger.log(Level.WARNING, "Exception occurred while removing servicenow user details ", e);
		}
	}

	/**
	 * The cache is cleared only after the table delete succeeds; if the delete throws, the cached
	 * details stay in place.
	 */
	public void removeServiceNowCredentials() {
		try {
			DataAccess.delete("ServiceNowCredentials", (Criteria) null);
			removeCacheData();
		} catch (DataAccessException e) {
			logger.log(Level.WARNING, "Exception occurred while removing servicenow credentials ", e);
		}
	}

	public void removeServiceNowInvComputers() {
		try {
			String tableName = "ServiceNowInvComputerMapping";
			DataAccess.delete(tableName, (Criteria) null);
		} catch (DataAccessException e) {
			logger.log(Level.WARNING, "Exception occurred while removing servicenow INV computers ", e);
		}
	}

	/**
	 * The deletes run in sequence, so an exception stops the rest: tables after the failing one
	 * keep their rows.
	 */
	public void removeServicenowInvData() {
		try {
			DataAccess.delete("ServiceNowInvSWMapping", (Criteria) null);
			DataAccess.delete("ServiceNowInvSWInstalledMapping", (Criteria) null);
			DataAccess.delete("ServiceNowInvHWComponentMapping", (Criteria) null);
			DataAccess.delete("ServiceNowInvManufacturerMapping", (Criteria) null);
			DataAccess.delete("ServiceNowInvComputerMapping", (Criteria) null);
		} catch (DataAccessException e) {
			logger.log(Level.WARNING, "Exception occurred while deleting Servicenow inventory data");
		}
	}

	/**
	 * Creates a daily schedule for the sync task. In SAS mode the time of day is the current local
	 * time in HH:mm, otherwise a fixed 01:30. The start value combines today's date with that
	 * time, in the form MM/dd/yyyy, HH:mm, and is read in the current user's time zone.
	 */
	public void addScheduler(Long customerID) throws Exception {
		String currentTimeStr = DateTimeUtil.longdateToString(System.currentTimeMillis(), "MM/dd/yyyy");
		JSONObject schedulerProps = new JSONObject();
		String workEngineId = "DesktopCentral";
		String operationType = "7001";
		String taskName = "ServiceNowDataSyncHandlerTask";
		String workflowName = "ServiceNowSchedulerTemplate";
		String schedulerName = "ServiceNowDataSyncHandler";
		String className = "com.adventnet.sym.server.integration.servicenow.ServiceNowDataSyncHandlerTask";
		String description = "Servicenow to Desktopcentral sync scheduler";
		String owner = "DC_SYSTEM_USER";
		String schType = "Daily";
		String schedulerTime = "01:30";
		String dailyIntervalType = "everyDay";
		// Local time is taken from the server clock, while the schedule itself uses the user's
		// time zone ID set below.
		if(CustomerInfoUtil.isSAS()) {
			LocalTime DateObj = LocalTime.now();
			DateTimeFormatter FormatObj = DateTimeFormatter.ofPattern("HH:mm");
			schedulerTime = DateObj.format(FormatObj);
		}

		schedulerProps.put("workEngineId", workEngineId);
		schedulerProps.put("operationType", operationType);
		schedulerProps.put("workflowName", workflowName);
		schedulerProps.put("schedulerName", schedulerName);
		schedulerProps.put("taskName", taskName);
		schedulerProps.put("className", className);
		schedulerProps.put("taskTimeZone", ApiFactoryProvider.getAuthUtilAccessAPI().getUserTimeZoneID());
		schedulerProps.put("description", description);
		schedulerProps.put("customerID", customerID);
		schedulerProps.put("owner", owner);
		schedulerProps.put("scheduleType", schType);
		schedulerProps.put("dailyTime", currentTimeStr + ", " + schedulerTime);
		schedulerProps.put("dailyIntervalType", dailyIntervalType);
		SchedulerProviderInterface schedulerProviderInterface = ApiFactoryProvider.getSchedulerAPI();
		// The schedule is created with a fixed name. setSoftwareUsageSchedulerState and
		// removeScheduler look it up by that same name, so the three must stay in step.
		schedulerProviderInterface.createScheduleFromJson(schedulerProps, operationType, taskName, schedulerName,
				workEngineId, workflowName, className, null, null, owner, customerID, null, Boolean.FALSE);
	}

	public void removeScheduler() {
		try {
			ApiFactoryProvider.getSchedulerAPI().removeScheduler("ServiceNowDataSyncHandler");
		} catch (Exception e) {
			logger.log(Level.WARNING, "Exception occurred while removing servicenow scheduler ", e);
		}
	}

	/**
	 * Returns the value of the first matching row. It returns null when no row matches or when the
	 * lookup throws, so callers cannot tell a missing parameter from a failed read.
	 */
	public String getServiceNowParameter(String paramKey) {
		DataObject dobj = null;
		DataObject sfdo = null;
		String sourceMethod = "getServiceNowParameter";
		try
		{
			Column col = Column.getColumn("ServiceNowParams", "PARAM_NAME");
			Criteria criteria = new Criteria(col, paramKey, QueryConstants.EQUAL, false);
			dobj = SyMUtil.getPersistence().get("ServiceNowParams", criteria);

			if(dobj.isEmpty())
			{
				return null;
			}
			else
			{
				sfdo = dobj;
			}
			Row sfrow = sfdo.getFirstRow("ServiceNowParams");
			String paramValue = (String)sfrow.get("PARAM_VALUE");
			SyMLogger.debug(logger, sourceClass, sourceMethod, "Value returned from getServiceNowParameter for " + paramKey + " : " + paramValue);

			return paramValue;
		}
		catch(Exception ex)
		{
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while retrieving ServiceNow Parameter :"+paramKey+" from DB.", ex);
		}
		return null;
	}

	/**
	 * Inserts the parameter if no row exists, otherwise overwrites the first matching row. Errors
	 * are logged and not passed on.
	 */
	public void updateServiceNowParameter(String paramName, String paramValue)
	{
		DataObject servciceNowParamDO = null;
		Row snParamRow = null;
		String sourceMethod = "updateServiceNowParameter";
		try
		{
			Column col = Column.getColumn("ServiceNowParams", "PARAM_NAME");
			Criteria criteria = new Criteria(col, paramName, QueryConstants.EQUAL, false);
			servciceNowParamDO = SyMUtil.getPersistence().get("ServiceNowParams", criteria);
			if(servciceNowParamDO.isEmpty())
			{
				snParamRow = new Row("ServiceNowParams");
				snParamRow.set("PARAM_NAME", paramName);
				snParamRow.set("PARAM_VALUE", paramValue);
				servciceNowParamDO.addRow(snParamRow);
				DataAccess.add(servciceNowParamDO);
				SyMLogger.debug(logger, sourceClass, sourceMethod, "Parameter added in DB:- param name: "+ paramName +"  param value: "+paramValue);
			}
			else
			{
				snParamRow = servciceNowParamDO.getFirstRow("ServiceNowParams");
				snParamRow.set("PARAM_VALUE", paramValue);
				servciceNowParamDO.updateRow(snParamRow);
				DataAccess.update(servciceNowParamDO);
				SyMLogger.debug(logger, sourceClass, sourceMethod, "Parameter updated in DB:- param name: "+ paramName +"  param value: "+paramValue);
			}
		}
		catch(Exception ex)
		{
			SyMLogger.error(logger, sourceClass, sourceMethod, "Caught exception while updating Parameter:"+paramName+" in DB.", ex);
		}
		return;
	}

	/**
	 * Removes every row matching the name. A missing parameter is not an error.
	 */
	public void deleteServiceNowParameter(String paramName)
	{
		String sourceMethod = "updateServiceNowParameter";
		try
		{
			Column col = Column.getColumn("ServiceNowParams", "PARAM_NAME");
			Criteria criteria = new Criteria(col, paramName, QueryConstants.EQUAL, false);
			DataAccess.delete("ServiceNowParams",criteria);
		}
		catch(Exception ex)
		{
			SyMLogger.error(logger, sourceClass, sourceMethod, "Caught exception while deleting Parameter:"+paramName+" in DB.", ex);
		}
		return;
	}

	/**
	 * Posts a sample computer row to the import endpoint and returns the raw response, which
	 * getErrorMsg can turn into a message.
	 */
	public String checkStatus() throws Exception{
		String computerResponse = postSampleData("computer", "/api/now/import/x_manen_sgec_meec_computer/insertMultiple");
		return computerResponse;
	}

	/**
	 * Checks substrings in a fixed order and the first match wins. For example, a body holding
	 * both "Unauthorized" and "Forbidden" gets the validation-failed message. Any body with none
	 * of the markers is reported as an incorrect instance URL.
	 */
	public String getErrorMsg(String responseStr){
		String errorMsg;
		if(responseStr.contains("Unauthorized"))
		{
			errorMsg = I18N.getMsg("dc.admin.servicenow.sgcm.user_validation_failed");
		}
		else if(responseStr.contains("Forbidden"))
		{
			errorMsg = I18N.getMsg("dc.admin.servicenow.sgcm.insufficient_privilege");
		}
		else if(responseStr.contains("invalidStagingTable"))
		{
			errorMsg= I18N.getMsg("dc.admin.servicenow.sgcm.not_installed");
		}
		else if(responseStr.contains("instanceHibernate") )
		{
			errorMsg= I18N.getMsg("dc.admin.servicenow.sgcm.instance_hibernate");
		}
		else
		{
			errorMsg = I18N.getMsg("dc.admin.servicenow.sgcm.incorrect_instance_url");
		}
		return errorMsg;
	}

	/**
	 * Sends a body of the form {"computer":[{"u_custom_column":""}]} for the "computer" data
	 * source. The empty custom column lets the request test the connection and staging table
	 * without sending real inventory.
	 */
	private String postSampleData(String datasource, String URI ) throws Exception
	{
		JSONObject sampleData = new JSONObject();
		sampleData.put("u_custom_column", "");
		JSONArray postArr = new JSONArray();
		postArr.put(sampleData);
		JSONObject postData = new JSONObject();
		postData.put(datasource, postArr);
		logger.log(Level.INFO, "Sample Test Data posting to {0} DataSource ", new Object[]{datasource});
		String response = ServiceNowRequestPost.getInstance().connectToDataSource(URI, postData, "POST");
		logger.log(Level.INFO, "Response receive from ServiceNow for {0} DataSource is {1}", new Object[]{datasource, response});
		return response;
	}
	
	public boolean isSgcBannerEnabled(Long userId) {
		try {
			//check if servicenow integration is not enabled, return false
			if(getIsServiceGraphEnabled() || getIsServiceNowEnabled() != 1) {
				return false;
			}
			String sgcBannerStatus = getSgcBannerStatus(userId);
			// A user with no stored preference gets it saved as true, so the banner shows on first
			// view and then follows the stored value.
			if (sgcBannerStatus == null || sgcBannerStatus.isEmpty()) {
				setSgcBannerStatus(userId, true);
				return true;
			}
			return Boolean.parseBoolean(sgcBannerStatus);
		}catch(Exception ex) {
			logger.log(Level.SEVERE, "Exception in getting SGC Banner status for user - {0}", userId);
			return false;
		}
	}
	private String getSgcBannerStatus(Long userId) throws Exception{
		return SyMUtil.getUserParameter(userId, "showSGCBanner");
	}

	public void setSgcBannerStatus(Long userId, boolean status) throws Exception{
		SyMUtil.updateUserParameter(userId, "showSGCBanner", String.valueOf(status));
	}
	
	public boolean isUserMappingEnabled(){
		return SolutionUtil.getInstance().getIntegrationParams("SERVICENOW_USERMAPPING");
	}
	
	/**
	 * With no customer list stored, every customer is eligible. Otherwise the value is a
	 * comma-separated list of IDs; for example "10, 20" matches customer 20 after trimming. Any
	 * exception, such as a non-numeric entry, also returns true.
	 */
	public boolean isAssetSyncEnabled(Long customerId){
		try {
			// check if customer list is in servicenow params, otherwise return all as
			// eligible
			String customerListArrStr = ServiceNowUtil.getInstance().getServiceNowParameter("ASSET_SYNC_CUST_IDS");
			if (customerListArrStr == null || customerListArrStr.isEmpty()) {
				return true;
			}
			logger.log(Level.INFO, "Asset Sync Enabled Customer Ids : {0}", customerListArrStr);
			String customerIds[] = customerListArrStr.split(",");
			
			for(String customerIdStr : customerIds)
			{
				if (Long.parseLong(customerIdStr.trim()) == customerId) {
					return true;
				}
			}
			return false;

		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception in getting asset sync enabled customer ids", ex);
			return true;
		}
	}

}
