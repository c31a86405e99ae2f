/*
 * Backs the settings API for the CW Manage integration. It stores and returns server credentials
 * with the keys masked, checks a server by calling its /system/mysecurity endpoint and grading the
 * returned module permissions, and toggles the asset-data and HTR features. validateServerDetails
 * is the shared check: updateApplicationSettings saves details only after it succeeds,
 * checkServerstatus reports reachability from it, and updateappFeatureSettings runs it against the
 * stored details before saving feature flags. Integration state lives in CWManageDAO and in named
 * integration parameters held by SolutionUtil; updateApplicationSettings sets CW_MANAGE_ENABLED
 * true, and disableSettings sets it false after deleting the stored settings and mappings. Saving
 * features also maps customers whose name equals a CW company identifier and maps the Managed
 * Workstation config type.
 */
package com.me.dc.integration.core.connectwise.service;

import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.mesolutions.util.SolutionUtil;
import com.adventnet.sym.server.util.DCEventLogUtil;
import com.adventnet.sym.webclient.admin.SettingsUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.common.api.utils.I18N;
import com.me.dc.common.core.PrivacySettingsUtil;
import com.me.dc.integration.core.IntegrationDBUtil;
import com.me.dc.integration.core.ResourceTypeConstants;
import com.me.dc.integration.core.connectwise.CWManageDAO;
import com.me.dc.integration.core.connectwise.rest.CWCondition;
import com.me.dc.integration.core.connectwise.rest.CWRestAPI;
import com.me.dc.integration.core.connectwise.util.CWManageConfigurationUtil;
import com.me.dc.integration.core.handler.AssetHandlerInterface;
import com.me.dc.integration.core.tracking.IntegrationMETrackUtil;
import com.me.dc.integration.factory.IntegrationServiceInterface;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class CWManageIntegrationService implements IntegrationServiceInterface
{
	private static Logger logger = Logger.getLogger("CWManageLogger");
	
	/**
	 * Resolved through the factory when the service is constructed; it supplies the asset sync
	 * state, the list of CW asset types and the storage of asset type mappings.
	 */
	AssetHandlerInterface cwManageAssetHandler = (AssetHandlerInterface) ApiFactoryProvider.getImplClassInstance("CW_MANAGE_ASSET_HANDLER_CLASS");
	
	@Override
	public Hashtable getServerConfigurationSettings(DCUser dcUser, String appName) throws DCAPIException
	{
		// When the integration is disabled only isEnabled=false is returned; when it is enabled
		// the stored server details are copied in and the secrets are masked before they are
		// returned.
		Hashtable response = new Hashtable();
		boolean isCWManageEnabled = isEnabled();
		if (isCWManageEnabled)
		{
			response.putAll(CWManageDAO.getInstance().getServerDetails());
			
			if (response.containsKey("publicKey"))
			{
				// publicKey and clientid keep their first and last three characters visible, while
				// privateKey is replaced by a fixed run of asterisks, so even its length is
				// hidden.
				response.put("publicKey", getMaskedString((String) response.get("publicKey")));
			}
			if (response.containsKey("privateKey"))
			{
				response.put("privateKey", "*******************");
			}
			if (response.containsKey("clientid"))
			{
				String clientID = (String) response.get("clientid");
				response.put("clientid", getMaskedString(clientID));
			}
		}
		response.put("isEnabled", isCWManageEnabled);
		return response;
	}
	
	/**
	 * Each character with at least three characters before it and three after it becomes '*', so
	 * 'abcdefgh' gives 'abc**fgh', and a value of six or fewer characters comes back unchanged.
	 */
	private String getMaskedString(String authenticationKey) {
		return authenticationKey.replaceAll("(?<=.{3}).(?=.{3})", "*");
	}
	
	@Override
	public Hashtable updateApplicationSettings(DCUser dcUser,Map appServerDetails, Long customerID, String appName, HttpServletRequest request) throws DCAPIException 
	{
		Hashtable response = new Hashtable();
		try
		{
			// validateServerDetails rewrites serverURL in appServerDetails and fills empty keys
			// from the stored details, so the map saved below is the normalized one. The check
			// uses the currently stored feature flags, so the new credentials must carry the
			// permissions those features need.
			Map responseMap = validateServerDetails(appServerDetails, isInvEnabled(), isHTREnabled());
			if(responseMap.get("isSuccess").equals(Boolean.TRUE))
			{
				// Details are saved and the integration flagged enabled only when the permission
				// check passed; otherwise the error fields from the check are returned and nothing
				// is stored.
				CWManageDAO.getInstance().addOrUpdateServerDetails(dcUser,appServerDetails);
				SolutionUtil.getInstance().updateIntegrationParameter("CW_MANAGE_ENABLED", Boolean.TRUE.toString());
			}
			response.putAll(responseMap);
		}
		catch (Exception ex)
		{
			// Any failure, whether from the check or from the save, surfaces as the same generic
			// internal error.
			throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "Internal Error occurred, please refer logs", new String[0]);
		}
		return response;
	}
	
	@Override
	public Hashtable getFeatureSettings(DCUser dcUser, String appName) throws DCAPIException {
		Hashtable appFeaturesSettings = new Hashtable();
		try
		{
			appFeaturesSettings.put("applicationName", "connectwiseManage");
			appFeaturesSettings.put("isEnabled", isEnabled());
			boolean invEnabled = cwManageAssetHandler.isAssetDataSyncEnabled();
			if(invEnabled)
			{
				Map invFeatures =new HashMap();
				// For UPDATE_STATUS the chosen status is looked up on the CW server so the UI can
				// flag a status that no longer exists; any other stored value, including none at
				// all, is reported as NONE.
				String assetDelValue = SolutionUtil.getInstance().getIntegrationParamsValue("CW_ASSET_DELETE_OPTION");
				if(assetDelValue != null && assetDelValue.equalsIgnoreCase("UPDATE_STATUS"))
				{
					// The stored id must parse as a Long; a missing value throws, and the catch
					// below turns that into an internal error, as it does the
					// IllegalStateException from getAssetStatusDetails.
					Long assetStatusID = Long.parseLong(SolutionUtil.getInstance().getIntegrationParamsValue("CW_ASSET_DELETE_STATUS_ID"));
					Map assetStatusDetails = getAssetStatusDetails(assetStatusID);
					boolean isAssetStatusDeleted = false;
					// A null map also comes back when the CW call fails, so an unreachable
					// server is reported as a deleted status too.
					if(assetStatusDetails == null || assetStatusDetails.isEmpty())
					{
						isAssetStatusDeleted = true;
					}
					invFeatures.put("assetDelStatusID", assetStatusID);
					invFeatures.put("assetDelStatusName", SolutionUtil.getInstance().getIntegrationParamsValue("CW_ASSET_DELETE_STATUS_NAME"));
					invFeatures.put("isAssetDelStatusDeleted",isAssetStatusDeleted);
				}
				else
				{
					assetDelValue = "NONE";
				}
				invFeatures.put("assetDelValue",assetDelValue);
				appFeaturesSettings.put("invFeatures",invFeatures);
			}
			appFeaturesSettings.put("invEnabled",invEnabled);
			boolean htrEnabled = isHTREnabled();
			appFeaturesSettings.put("htrEnabled",htrEnabled);
			// allFeaturesDisabled is true only when neither feature is on.
			boolean anyFeatureEnabled = invEnabled || htrEnabled;
			appFeaturesSettings.put("allFeaturesDisabled", !anyFeatureEnabled);
			appFeaturesSettings.put("mappedAssetTypes",cwManageAssetHandler.getMappedAssetTypes());
			Map mappedCustomerDetails = new HashMap();
			List mappedCustomers = CWManageDAO.getInstance().getMappedCustomerDetails();
			long totalCustomers = CustomerInfoUtil.getInstance().getCustomersCount();
			long mappedCustomersCount = mappedCustomers.size();
			mappedCustomerDetails.put("totalCustomers",totalCustomers);
			mappedCustomerDetails.put("mappedCustomersCount",mappedCustomersCount);
			// For example, 10 customers with 4 mapped gives 6 unmapped.
			mappedCustomerDetails.put("unmappedCustomersCount",totalCustomers-mappedCustomersCount);
			mappedCustomerDetails.put("mappedCustomers",mappedCustomers);
			appFeaturesSettings.put("mappedCustomersDetails",mappedCustomerDetails);
		}
		catch (Exception ex)
		{
			throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "Internal Error occurred, please refer logs", new String[0]);
		}
		return appFeaturesSettings;
	}

	@Override
	public Response updateappFeatureSettings(DCUser dcUser, String appName,Map appServerdetails, Long customerID, HttpServletRequest servletRequest) throws DCAPIException {
		HashMap responseMap = new HashMap();
		// Both flags are unboxed directly, so the request must carry them as Booleans.
		boolean invEnabled = (boolean) appServerdetails.get("invEnabled");
		boolean htrEnabled = (boolean) appServerdetails.get("htrEnabled");
		if (isEnabled())
		{
			// With no details passed, validation runs against the stored server details and checks
			// that the stored credentials hold the permissions the requested features need; on
			// failure the later entity call makes validationResponse the body.
			Map validationResponse = validateServerDetails(invEnabled, htrEnabled);
			if (validationResponse.containsKey("errorMsg"))
			{
				return Response.status(Response.Status.FORBIDDEN).entity(responseMap).type(MediaType.APPLICATION_JSON).entity(validationResponse).build();
			}
			if(invEnabled)
			{
				Map invFeatures =  (Map)appServerdetails.get("invFeatures");
				String assetDelValue = (String) invFeatures.get("assetDelValue");
				// assetDelValue must be present; any value other than UPDATE_STATUS is stored as
				// NONE.
				if(assetDelValue.equalsIgnoreCase("UPDATE_STATUS"))
				{
					Long assetStatusID = Long.parseLong(invFeatures.get("assetDelStatusID").toString());
					// The status is checked before anything is saved, so an unknown id returns
					// CWM006 with the feature flags and the delete option unchanged.
					Map assetStatusDetails = getAssetStatusDetails(assetStatusID);
					if(assetStatusDetails == null || assetStatusDetails.isEmpty())
					{
						responseMap.put("errorCode", "CWM006");
						responseMap.put("errorMsg", I18N.getMsg("dc.admin.connectwise.manage.invalid_config_status", new Object[0]));
						return Response.status(Response.Status.FORBIDDEN).entity(responseMap).type(MediaType.APPLICATION_JSON).build();
					}
					SolutionUtil.getInstance().updateIntegrationParameter("CW_ASSET_DELETE_OPTION", assetDelValue);
					SolutionUtil.getInstance().updateIntegrationParameter("CW_ASSET_DELETE_STATUS_ID", String.valueOf(assetStatusID));
					// The stored status name is the description returned by the CW server, not a
					// value from the request.
					SolutionUtil.getInstance().updateIntegrationParameter("CW_ASSET_DELETE_STATUS_NAME", String.valueOf(assetStatusDetails.get("configStatusName")));
				}
				else
				{
					SolutionUtil.getInstance().updateIntegrationParameter("CW_ASSET_DELETE_OPTION", "NONE");
					// The echoed invFeatures is rewritten to match what was stored, and
					// configStatusDetails is dropped because no status applies.
					invFeatures.put("assetDelValue","NONE");
					if(invFeatures.containsKey("configStatusDetails"))
					{
						invFeatures.remove("configStatusDetails");
					}
				}				
				responseMap.put("invFeatures",invFeatures);
			}
			// The flags are stored after the delete option; when invEnabled is false the stored
			// delete option is left as it was.
			SolutionUtil.getInstance().updateIntegrationParameter("CW_ASSET_DATA", String.valueOf(invEnabled));
			SolutionUtil.getInstance().updateIntegrationParameter("CW_HTR_REQUESTS", String.valueOf(htrEnabled));
			saveConsentDetails((String) appServerdetails.get("consentDetails") ,dcUser, customerID);
			responseMap.put("applicationName", "connectwiseManage");
			responseMap.put("isEnabled", isEnabled());
			responseMap.put("invEnabled",invEnabled);
			responseMap.put("htrEnabled",htrEnabled);
			// Customer and asset type mapping run on every successful save; their failures are
			// logged inside those methods and add nothing to the response, so they do not fail the
			// request.
			responseMap.putAll(mapCustomers());
			responseMap.putAll(mapDefaultAssetTypes());
			if(htrEnabled)
			{
				// Runs after mapCustomers and uses whatever CWManageCoreService reports as mapped
				// at that point; a null or empty list skips the helpdesk update.
				List<Long> cwMappedCustomers = CWManageCoreService.getInstance().getMappedCustomers();
				if(cwMappedCustomers != null && !cwMappedCustomers.isEmpty())
				{
					logger.log(Level.INFO,"HTR Enabled, Enabling Helpdesk icon for CW mapped customers - {0}", cwMappedCustomers);
					SettingsUtil.setHelpDeskPropsForCustomers(cwMappedCustomers);
				}
			}
			return Response.ok().entity(responseMap).type(MediaType.APPLICATION_JSON).build();
		}
		// Reached only when the integration is not enabled; nothing is validated or saved.
		responseMap.put("errorCode", "CWM001");
		responseMap.put("errorMsg", I18N.getMsg("dc.admin.connectwise.manage.not_configured", new Object[0]));
		return Response.status(Response.Status.FORBIDDEN).entity(responseMap).type(MediaType.APPLICATION_JSON).build();
	}
	
	/**
	 * Returns null on a non-200 response, and callers treat null the same as an empty map. An
	 * exception during the lookup is rethrown.
	 */
	private Map getAssetStatusDetails(Long assetStatusID) {
		Map assetStatusDetails = null;
		try
		{
			JSONObject responseMap = CWManageConfigurationUtil.getConfigurationStatus(assetStatusID);
			// Only a 200 fills the map with the status id and its description; any other code is
			// logged and leaves the result null.
			if (responseMap.getInt("statusCode") == 200)
			{
				JSONObject responseJSON = responseMap.getJSONObject("responseObject");
				assetStatusDetails = new HashMap();
				assetStatusDetails.put("configStatusID",responseJSON.get("id"));
				assetStatusDetails.put("configStatusName",responseJSON.get("description"));
			}
			else
			{
				logger.log(Level.SEVERE, "/company/configurations/statuses :: API failed with response - {0}", responseMap);
			}
		}
		catch(Exception ex)
		{
			logger.log(Level.SEVERE, "Exception in getting asset status details from CW for status id - " + assetStatusID, ex);
			// Rethrown unchecked so both callers abort; getFeatureSettings turns it into an
			// internal error, while in updateappFeatureSettings it propagates out of the method.
			throw new IllegalStateException("Unable to get asset status details from CW for status id - " + assetStatusID, ex);
		}
		return assetStatusDetails;
	}
	
	/**
	 * Maps each created customer that is not yet integrated to the CW company whose identifier
	 * equals the customer name exactly, case included. It stores each mapping and returns the new
	 * ones under mappedCustomers.
	 */
	private Map mapCustomers()
	{
		Map responseMap = new HashMap();
		try
		{
			Long cwIntegID = IntegrationDBUtil.getIntegrationIdOfIntegrationName("ConnectWise PSA");
			Map<String, JSONObject> cwCompanyIdentifierMapping = new HashMap();
			JSONArray cwCompaniesList = CWManageCoreService.getInstance().getUnmappedCustomers();
			for (Object customer: cwCompaniesList)
			{
				JSONObject customerJSON = (JSONObject) customer;
				// Keyed by identifier; if two companies share one, the later one in the list wins.
				cwCompanyIdentifierMapping.put(customerJSON.getString("identifier"),customerJSON);
			}
			// Customers that are already integrated are skipped, so an existing mapping is never
			// replaced.
			HashSet mappedCustomerIDSet = new HashSet(IntegrationDBUtil.getIntegratedCustomerIDs());
			List<Map> newlyMappedCustomers = new ArrayList();
			List<Map<String, Object>> allCustomers = (List) CustomerInfoUtil.getInstance().getCreatedCustomerInfoList();
			for (Map customer: allCustomers)
			{
				String customerName = (String)customer.get("CUSTOMER_NAME");
				Long customerID = (Long)customer.get("CUSTOMER_ID");
				if (mappedCustomerIDSet.contains(customerID))
				{
					continue;
				}
				if (cwCompanyIdentifierMapping.containsKey(customerName))
				{
					Long integratedProductCustomerId = (Long)cwCompanyIdentifierMapping.get(customerName).getLong("id");
					String integratedCustomerName = cwCompanyIdentifierMapping.get(customerName).getString("name");
					Map mappedCustomerDetails = new HashMap();
					mappedCustomerDetails.put("integrationCustomerName",integratedCustomerName);
					mappedCustomerDetails.put("customerID",customerID);
					mappedCustomerDetails.put("integrationCustomerId",integratedProductCustomerId);
					// Each mapping is stored as soon as it is found, so if a later step throws,
					// earlier mappings stay stored even though the returned map then lacks
					// mappedCustomers.
					IntegrationDBUtil.addCustomerProductDataMapping(customerID, integratedProductCustomerId, cwIntegID, integratedCustomerName, Boolean.TRUE);
					logger.log(Level.INFO, "Customer ID - {0} mapped by identifier with CW Company ID - {1}", new Object[] { customerID, integratedProductCustomerId });
					IntegrationMETrackUtil.incrementParam("CW_cxMappedByIdentifierCount");
					newlyMappedCustomers.add(mappedCustomerDetails);
				}
			}
			responseMap.put("mappedCustomers",newlyMappedCustomers);
		}
		catch(Exception ex)
		{
			logger.log(Level.SEVERE, "Exception when mapping customers to CW Companies", ex);
		}
		return responseMap;
	}
	
	/**
	 * Only the CW config type named exactly Managed Workstation is mapped, to the workstation
	 * resource type; Mobile Device and every other name are skipped. The collected list, which may
	 * be empty, goes to the asset handler, and its result map is returned.
	 */
	private Map mapDefaultAssetTypes() {
		try
		{
			List<Map> mappedAssetTypes=new ArrayList();
			Long configTypeID;
			Map mappingInfo;
			JSONArray cwConfigTypes = cwManageAssetHandler.getAllAssetTypes();
			for (Object configType: cwConfigTypes)
			{
				JSONObject configTypeJSON = (JSONObject) configType;
				String configTypeName = configTypeJSON.getString("name");
				configTypeID = configTypeJSON.getLong("id");
				mappingInfo = new HashMap();
				switch(configTypeName)
				{
					case "Managed Workstation" :
						mappingInfo.put("resourceType","Managed Workstation");
						mappingInfo.put("resourceTypeID",ResourceTypeConstants.WORKSTATION_ID);
						mappingInfo.put("configTypeID",configTypeID);
						mappingInfo.put("configType",configTypeName);
						mappedAssetTypes.add(mappingInfo);
						break;
					case "Mobile Device" :
					default :
						break;
				}
			}
			return cwManageAssetHandler.addAssetTypeMapping(mappedAssetTypes);
		}
		catch(Exception ex)
		{
			logger.log(Level.SEVERE, "Exception when mapping internal asset types", ex);
		}
		// Reached only after a failure, so callers merge nothing.
		return new HashMap();
	}

	@Override
	public Hashtable checkServerstatus(String appName) throws DCAPIException {
		Hashtable response = new Hashtable();
		if (isEnabled())
		{
			Map cwServerDetails = CWManageDAO.getInstance().getServerDetails();
			// Checks the stored details against the stored feature flags.
			Map validationDetails = validateServerDetails(cwServerDetails,isInvEnabled(), isHTREnabled());
			String serverStatus = "NOT_REACHABLE";
			int statusCode = (int)validationDetails.get("statusCode");
			// REACHABLE means the server answered 200, even when the permission check then failed;
			// in that case errorMsg is also set.
			if(statusCode == 200)
			{
				serverStatus = "REACHABLE";
			}
			if(validationDetails.containsKey("errorMsg"))
			{
				response.put("errorMsg", validationDetails.get("errorMsg"));
			}
			response.put("serverStatus", serverStatus);
			response.put("statusCode", statusCode);
		}
		else
		{
			// A disabled integration returns only isEnabled=false, with no statusCode or
			// serverStatus.
			response.put("isEnabled", false);
		}
		return response;
	}
	
	public Map validateServerDetails(boolean invEnabled, boolean htrEnabled) {
		// With null, the check uses the stored server details when the integration is enabled.
		return validateServerDetails(null, invEnabled, htrEnabled);
	}

	public Map validateServerDetails(Map appServerDetails, boolean invEnabled, boolean htrEnabled)
	{
		Boolean isSuccess = false;
		HashMap response = new HashMap();
		if (appServerDetails != null && appServerDetails.containsKey("serverURL"))
		{
			String serverURL = (String) appServerDetails.get("serverURL");
			int protocolInd = serverURL.indexOf("://");
			if(protocolInd != -1)
			{
				serverURL = serverURL.substring(protocolInd+3);
			}
			boolean isConnectWiseCloud = CWManageCoreService.getInstance().isCloudInstance(appServerDetails);
			logger.log(Level.INFO, "isConnectWiseCloud : {0}", isConnectWiseCloud);
			// Append API- to URL if it's a Cloud instance
			if (isConnectWiseCloud && !serverURL.startsWith("api-"))
			{
				serverURL = "api-"+serverURL;
			}
			appServerDetails.put("serverURL","https://" + serverURL);
		}
		if (isEnabled())
		{
			Map existingServerDetails = CWManageDAO.getInstance().getServerDetails();
			if (appServerDetails == null)
			{
				appServerDetails = existingServerDetails;
			}
			else
			{
				// An empty key field keeps the stored value, so details can be resubmitted without
				// re-entering the secrets; each of the three fields must be present as a String.
				String privateKey = (String) appServerDetails.get("privateKey");
				if (privateKey.isEmpty())
				{
					appServerDetails.put("privateKey",existingServerDetails.get("privateKey"));
				}
				String publicKey = (String) appServerDetails.get("publicKey");
				if (publicKey.isEmpty())
				{
					appServerDetails.put("publicKey",existingServerDetails.get("publicKey"));
				}
				String clientID = (String) appServerDetails.get("clientid");
				if (clientID.isEmpty())
				{
					appServerDetails.put("clientid",existingServerDetails.get("clientid"));
				}
			}
		}
		// cmcom and saset are always checked; cmcfg is added when invEnabled, and srent and dmdoc
		// when htrEnabled, so the permissions demanded grow with the features requested.
		List requiredModules=new ArrayList();
		requiredModules.add("cmcom");
		requiredModules.add("saset");
		if(invEnabled)
		{
			requiredModules.add("cmcfg");
		}
		if(htrEnabled)
		{
			requiredModules.add("srent");
			requiredModules.add("dmdoc");
		}
		CWRestAPI cwRestAPI = new CWRestAPI(appServerDetails);
		cwRestAPI.setApiURL("/system/mysecurity");
		// The request narrows the caller's security entries to just these module identifiers.
		cwRestAPI.addCondition(CWCondition.IN, "moduleFunctionIdentifier", requiredModules);
		int statuscode = cwRestAPI.executeRequest();
		if (statuscode == 200)
		{
			JSONArray responseJSON = (JSONArray) cwRestAPI.getResponseObject();
			for(Object module: responseJSON)
			{
				JSONObject moduleJSON = (JSONObject) module;
				String moduleID = moduleJSON.getString("moduleFunctionIdentifier");
				boolean addAccess=false, readAccess=false, editAccess=false, deleteAccess=false;
				// A level counts only when it equals All, ignoring case; any narrower level denies
				// that access.
				readAccess = moduleJSON.getString("inquireLevel").equalsIgnoreCase("All");
				addAccess = moduleJSON.getString("addLevel").equalsIgnoreCase("All");
				editAccess = moduleJSON.getString("editLevel").equalsIgnoreCase("All");
				deleteAccess = moduleJSON.getString("deleteLevel").equalsIgnoreCase("All");
				boolean hasSufficientPermissions = false;
				switch(moduleID)
				{
					case "cmcom":
					case "saset":
						// Read access
						hasSufficientPermissions = readAccess;
						break;
					case "cmcfg":
					case "srent":
						// Read, Add and Edit access
						hasSufficientPermissions = readAccess && addAccess && editAccess;
						break;
					case "dmdoc":
						// Read, Add access
						hasSufficientPermissions = readAccess && addAccess;
						break;
					// Any identifier outside the requested list fails the check.
					default:
						hasSufficientPermissions = false;
				}
				if(!hasSufficientPermissions)
				{
					// The first module lacking access returns at once with CWM005 and statusCode
					// 200, which skips the failure log below.
					response.put("statusCode", statuscode);
					response.put("isSuccess", false);
					response.put("errorCode", "CWM005");
					response.put("errorMsg", I18N.getMsg("dc.admin.connectwise.manage.insuff_permissions", new Object[0]));
					return response;
				}
			}
			isSuccess = true;
			response.put("responseMsg", I18N.getMsg("dc.admin.connectwise.manage.success", new Object[0]));
		}
		else if (statuscode == 400)
		{
			// Non-200 codes map to error codes: 400 gives CWM003, 401 gives CWM004, 404 or 0 gives
			// CWM002, 500 and above gives CWM007, and any other code gives CWM002.
			response.put("errorCode", "CWM003");
			response.put("errorMsg", I18N.getMsg("dc.admin.connectwise.manage.invalid_company", new Object[0]));
		}
		else if (statuscode == 401)
		{
			response.put("errorCode", "CWM004");
			response.put("errorMsg", I18N.getMsg("dc.admin.connectwise.manage.invalid_credentials", new Object[0]));
		}
		else if (statuscode == 404 || statuscode == 0)
		{
			response.put("errorCode", "CWM002");
			response.put("errorMsg", I18N.getMsg("dc.admin.connectwise.manage.not_reachable", new Object[0]));
		}
		else if (statuscode >= 500)
		{
			response.put("errorCode", "CWM007");
			response.put("errorMsg", I18N.getMsg("dc.admin.connectwise.manage.internal_error", new Object[0]));
		}
		else
		{
			response.put("errorCode", "CWM002");
			response.put("errorMsg", I18N.getMsg("dc.admin.connectwise.manage.not_reachable", new Object[0]));
		}
		// Logged for every non-200 outcome; isSuccess is true only when the call returned 200 and
		// every returned module passed.
		if (!isSuccess)
		{
			logger.log(Level.SEVERE,"/system/mysecurity :: API failed with response - {0}", cwRestAPI.getResponseObject());
		}
		// statusCode is always set, and checkServerstatus reads it back as an int.
		response.put("statusCode",statuscode);
		response.put("isSuccess",isSuccess);
		return response;
	}
	
	@Override
	public boolean isEnabled()
	{
		// Delegates to CWManageCoreService, as do the two feature flag readers below.
		return CWManageCoreService.getInstance().isEnabled();
	}

	@Override
	public Hashtable helpdeskAdditionalSettings(DCUser dcUser, Long customerID, String appName) throws DCAPIException {
		Hashtable cwAdditionalSettings = new Hashtable();
		String[] groupList = {"ConnectWise PSA"};
		JSONArray consentList = PrivacySettingsUtil.getConsentByGroup(groupList);
		// Returns the consents of the integration's privacy group as a plain list.
		cwAdditionalSettings.put("consentList",consentList.toList());
		return cwAdditionalSettings;
	}

	@Override
	public Response disableSettings(DCUser dcUser, Long customerID, Map appServerdetails, String appName, HttpServletRequest servletRequest) throws DCAPIException {
		// consentDetails must arrive as a List; it is saved as JSON text before any stored data is
		// removed.
		JSONArray consentDetails = new JSONArray((List) appServerdetails.get("consentDetails") );
		saveConsentDetails(consentDetails.toString(),dcUser, customerID);
		CWManageDAO connectWiseManageDAO = CWManageDAO.getInstance();
		// Removes the server settings, the asset type and customer mappings and the feature
		// parameters, then clears the enabled flag and records the disable event for the user and
		// customer.
		connectWiseManageDAO.deleteServerSettings();
		connectWiseManageDAO.deleteAssetTypeMapping();
		connectWiseManageDAO.deleteCustomerMapping();
		connectWiseManageDAO.deleteFeatureParams();
		SolutionUtil.getInstance().updateIntegrationParameter("CW_MANAGE_ENABLED", Boolean.FALSE.toString());
		DCEventLogUtil.getInstance().addEvent(1831, dcUser.getName(), null, "dc.admin.connectwise.manage.disabled", "ConnectWise PSA", false, customerID);
		logger.log(Level.INFO, "ConnectWise PSA integration has been deleted successfully - Login ID : {0}", dcUser.getLoginID());
		return Response.ok().build();
	}
	
	public boolean isHTREnabled() {
		// Supplies the stored HTR state that updateApplicationSettings and checkServerstatus pass
		// to validateServerDetails.
		return CWManageCoreService.getInstance().isHTREnabled();
	}
	
	public boolean isInvEnabled() {
		return CWManageCoreService.getInstance().isInvEnabled();
	}

	
}
