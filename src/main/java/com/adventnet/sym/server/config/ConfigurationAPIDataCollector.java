/*
 * Creates and deploys configurations from stored templates through API calls, and lists the
 * available templates. deployConfigTemplate checks in order: the caller's roles, the template id,
 * the OS for type-1 collections, and whether the template's config id is in the old-flow list.
 * Only when all checks pass does it hand the request to deployConfigFromTemplate. That method
 * clones the template's collection details, resolves request targets into resource ids or a domain
 * target, and names the configuration from a stored counter it increments on each call. It then
 * persists the configuration, records an SDP callback URL, and may start an on-demand task.
 * Failures come back as a JSON object built by setErrorDetails, not as exceptions.
 */
package com.adventnet.sym.server.config;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.filter.TargetGenerationUtil;
import com.adventnet.sym.server.resource.ResourceDataPopulator;
import com.adventnet.sym.server.resource.ResourceDataProvider;
import com.adventnet.sym.server.util.SyMUtil;
import com.adventnet.sym.webclient.configurations.ConfigurationUtil;
import com.adventnet.sym.webclient.configurations.SYMConfigUtil;
import com.me.dc.configuration.api.v1.service.ConfigDeployService;
import com.me.dc.configuration.api.v1.service.ConfigService;
import com.me.dc.configuration.core.SingleConfigUtil;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoThreadLocal;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.webclient.api.util.APIRequest;
import com.me.devicemanagement.framework.webclient.api.util.APIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConfigurationAPIDataCollector {
	
	private Logger logger = Logger.getLogger("DCAPILogger");
	private static Logger configActionlog = Logger.getLogger("ConfigActionLogger");
	
	/**
	 * Delegates to deployConfigTemplate and returns its result unchanged; the empty object created
	 * first is always replaced.
	 */
	public JSONObject deployConfiguration(APIRequest apiRequest) {

		JSONObject responseJSON = new JSONObject();
		responseJSON = deployConfigTemplate(apiRequest);
		return responseJSON;

	}


	/**
	 * Each failed check returns its own error JSON at once, so later checks never run. Any
	 * exception thrown inside, including from deployConfigFromTemplate, is logged and turned into
	 * error 6003.
	 */
	public JSONObject deployConfigTemplate(APIRequest apiRequest) {

		JSONObject responseJSON = new JSONObject();		
		HttpServletRequest request = apiRequest.getHttpServletRequest();
		HashMap parameterList = apiRequest.getParameterList();

		try {
			
			final String fromsdp = request.getParameter("fromSDP");
		
			// Request parameters override parameterList only for SDP calls. templateid is copied
			// even when absent, but the other fields are copied only when targets is present. A
			// targets value that is not a JSON array makes the JSONArray constructor throw, which
			// ends in the 6003 response.
			if(fromsdp != null && fromsdp.equalsIgnoreCase("true")) {
				
				final String workorderid = request.getParameter("templateid");
				parameterList.put("templateid", workorderid);
				
				final String targets = request.getParameter("targets");

				if(targets != null) {
					
					parameterList.put("fromSDP", fromsdp);
					
					JSONArray json = new JSONArray(targets);
					parameterList.put("targets", json);
					
					final String config_name = request.getParameter("config_name");
					parameterList.put("config_name", config_name);
					
					final String taskid = request.getParameter("callbackurl");
					parameterList.put("callbackurl", taskid);
					
					final String config_desc = request.getParameter("config_desc");
					parameterList.put("config_desc", config_desc);					
					
					final String os = request.getParameter("os");
					parameterList.put("os",os);
				}
			}
			
			ConfigurationUtil cfgUtil = ConfigurationUtil.getInstance();

			// The login id must already be stored as a Long under "loginid", or the cast fails and
			// the catch block answers 6003.
			Long loginID = (Long) parameterList.get("loginid");

			// Either role is enough; error 6002 is returned only when the user has neither.
			Boolean isUserInConfigWriteRole = DMUserHandler.isUserInRole(loginID, "Configurations_Write");
			Boolean isUserInConfigFeatureWriteRole = DMUserHandler.isUserInRole(loginID, "ConfigFeaturesCommon_Write");
			if ( !isUserInConfigWriteRole && !isUserInConfigFeatureWriteRole ){
				responseJSON = setErrorDetails("6002","User is not authenticated to add Configuration");
				return responseJSON;
			}

			// The empty-string test only matches a String value. A non-numeric template id passes
			// it and then fails in Long.valueOf below, giving error 6003.
			if (parameterList.get("templateid") == null || parameterList.get("templateid").equals("")) {
				responseJSON = setErrorDetails("6004", "Template Id is Empty or invalid");
				return responseJSON;
			}

			Long templateID = Long.valueOf(parameterList.get("templateid").toString());
			// A collection id of 0 is treated further down as "no collection for this template".
			Long collectionID = cfgUtil.getCollectionID(templateID);

			logger.log(Level.INFO, "Template id and the corresponding collection id for creating config " + templateID + " & " + collectionID);

			Criteria criteria = new Criteria(new Column("Collection", "COLLECTION_ID"), collectionID, QueryConstants.EQUAL);
			DataObject collnDO = SyMUtil.getPersistence().get("Collection", criteria);

			// The OS requirement applies only when the collection row exists and its
			// COLLECTION_TYPE is 1. For those templates a missing or empty "os" yields error 6004.
			if (!collnDO.isEmpty()) {
				Row collnRow = collnDO.getRow("Collection");
				Integer collntype = (Integer) collnRow.get("COLLECTION_TYPE");

				if (collntype.intValue() == 1) {
					if (parameterList.get("os") == null || parameterList.get("os").equals("")) {
						responseJSON = setErrorDetails("6004", "OS Name is Empty or invalid");
						return responseJSON;
					}
				}

			}
			// Runs after the OS check. An unknown template therefore reaches this point and gets
			// error 6001 unless the OS check already rejected it.
			if (collectionID.longValue() == 0L) {
				logger.log(Level.INFO, "No collection has been available for the template id" + templateID);
				responseJSON = setErrorDetails("6001", "Invalid Template_id.");
				return responseJSON;
			}
			else {
				String currentConfig = cfgUtil.getConfigNamefromCollId(collectionID);
				Integer currentConfigID = SYMConfigUtil.getConfigID(currentConfig);
				configActionlog.log(Level.INFO,"ConfigAPI : Applied config name : "+currentConfig);
				// If the template's config id is 200, 201 or 202, the still-empty responseJSON is
				// returned. Nothing is created and the caller receives {} with no error code.
				List configList = getConfigIdsForOldFlow();
				if(configList.contains(currentConfigID)) {
					return responseJSON;
				}
			}
			responseJSON = deployConfigFromTemplate(request, parameterList);
		}
		catch (Exception exp) {
			configActionlog.log(Level.WARNING, "Exception caused while deploying configuration from the template....", exp);
			responseJSON = setErrorDetails("6003", "Unknown error while deploying configuration.");
		}
		return responseJSON;
	}

	/**
	 * Wraps a single domain target row into the nesting the target generator expects:
	 * {"allTargets":[{"singleTargetComponent":[{"singleTargetRow": row}]}]}. TRUE and 4 are passed
	 * through to createDomainTargetRow as they stand.
	 */
	public JSONObject generateTargetForDomain(List domainList) throws Exception {

		JSONObject targetData = new JSONObject();//Single Main JSON Container
		JSONArray allTargets = new JSONArray();
		JSONArray singleFilterComponent = new JSONArray();

		JSONObject mainTargetRowObject = new JSONObject();//single object containing target object.
		JSONObject mainTargetRow = new JSONObject();
		mainTargetRow = TargetGenerationUtil.getInstance().createDomainTargetRow(Boolean.TRUE, 4, domainList);

		mainTargetRowObject.put("singleTargetRow", mainTargetRow);
		singleFilterComponent.put(mainTargetRowObject);

		JSONObject singleTargetCompObject = new JSONObject();
		singleTargetCompObject.put("singleTargetComponent", singleFilterComponent);

		allTargets.put(singleTargetCompObject);
		targetData.put("allTargets", allTargets);
		return targetData;
	}

	/**
	 * Starts an immediate task only for "computer" configurations, and only when the number of
	 * target resources does not exceed NO_OF_COMPUTER_PER_LOT from the apply-now parameters for 9.
	 * For example, with a lot size of 50, 30 targets start the task and 60 do not. Every exception
	 * is logged here and not rethrown, so the caller's response is unaffected.
	 */
	private void addOndemandTask(Properties collProps) throws Exception {
		try {
			Long collectionID = (Long) collProps.get("collectionId");
			String configType = (String) collProps.get("CONFIG_TYPE");

			if (configType.equalsIgnoreCase("computer")) {

				List resList = CollectionUtil.getTargetResourceIds(collectionID);
				Hashtable applyNowParam = ConfigurationUtil.getInstance().getApplyNowParams(9);
				// Unboxing a missing lot-size value throws, which is caught below and skips the
				// task.
				int no_Of_Lots = (Integer) applyNowParam.get("NO_OF_COMPUTER_PER_LOT");

				if (resList.size() <= no_Of_Lots) {
					ConfigHandler confHandler = new ConfigHandler();
					confHandler.initiateOnDemandTask(collectionID, resList);
				}

			}
		}
		catch (Exception ex) {
			configActionlog.log(Level.WARNING, "Exception caused while initiating On demand  task...", ex);
		}
	}

	/**
	 * Collection type 2 builds a User target and every other type builds a Computer target. The
	 * generated target JSON is stored on the request as the string attribute "targetData" for
	 * later use.
	 */
	public void populateTargetProps(List resIdList, HashMap parameterList, HttpServletRequest request, int collectionType) throws DataAccessException, SyMException, Exception {

		String filterType = "Computer";

		if (collectionType == 2) {
			filterType = "User";
		}

		JSONObject alltargetJSON = TargetGenerationUtil.getInstance().generateTargetJsonFromResIDListNewPayload(filterType,resIdList, (Long) parameterList.get("loginid"));
		String targetData = alltargetJSON.toString();
		request.setAttribute("targetData", targetData);
	}

	/**
	 * Returns a JSON object keyed by template id, whose values hold Name, type, Desc, ostype and
	 * template_id_string. Any exception is logged and null is returned instead of an error object.
	 */
	public JSONObject getAllTemplate(APIRequest apiRequest) {

		HttpServletRequest req = apiRequest.getHttpServletRequest();
		try {
			String tableName = "DCTemplate";
			SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));

			// Without a getAllTemplate parameter, the inner join keeps only templates that have an
			// SDPMappedDCTemplate row. With the parameter present and any value, that restriction
			// is dropped.
			if (req.getParameter("getAllTemplate") == null) {
				query.addJoin(new Join(tableName, "SDPMappedDCTemplate", new String[] { "TEMPLATE_ID" }, new String[] { "TEMPLATE_ID" }, Join.INNER_JOIN));
			}

			query.addJoin(new Join(tableName, "CollectionTemplate", new String[] { "TEMPLATE_ID" }, new String[] { "TEMPLATE_ID" }, Join.INNER_JOIN));
			query.addJoin(new Join("CollectionTemplate", "Collection", new String[] { "COLLECTION_ID" }, new String[] { "COLLECTION_ID" }, Join.INNER_JOIN));
			// The left join keeps collections that have no customer row. The non-MSP criteria then
			// accept either a null CUSTOMER_ID or the current customer's id, which returns both
			// shared and customer-owned templates.
			query.addJoin(new Join("Collection", "CollnToCustomerRel", new String[] { "COLLECTION_ID" }, new String[] { "COLLECTION_ID" }, Join.LEFT_JOIN));

			query.addSelectColumn(new Column(tableName, "*"));
			query.addSelectColumn(new Column("CollectionTemplate", "*"));
			query.addSelectColumn(new Column("Collection", "COLLECTION_ID"));
			query.addSelectColumn(new Column("Collection", "PLATFORM_ID"));
			Boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
			if (!isMSP) {

				Long customerId = CustomerInfoUtil.getInstance().getCustomerId();

				Criteria defaultCriteria = new Criteria(Column.getColumn("CollnToCustomerRel", "CUSTOMER_ID"), null, QueryConstants.EQUAL);
				query.setCriteria(defaultCriteria.or(new Criteria(Column.getColumn("CollnToCustomerRel", "CUSTOMER_ID"),customerId, QueryConstants.EQUAL)));
			}

			// Only the value "true" adds TEMPLATE_TYPE = 1. For example, getAllTemplate=false
			// drops the SDP mapping join but applies no type filter.
			if (req.getParameter("getAllTemplate") != null && Boolean.parseBoolean(req.getParameter("getAllTemplate"))) {

				Criteria template_type_criteria = new Criteria(new Column("DCTemplate", "TEMPLATE_TYPE"), Integer.valueOf(1), QueryConstants.EQUAL);
				Criteria existingCriteria = query.getCriteria();
				// The type filter is ANDed with the customer criteria when the non-MSP branch set
				// one; otherwise it becomes the only criteria.
				query.setCriteria(existingCriteria == null ? template_type_criteria : existingCriteria.and(template_type_criteria));
			}

			DataObject DO = SyMUtil.getPersistence().get(query);

			HashMap templateMap = new HashMap();
			if (DO != null) {
				// For each template row, the matching CollectionTemplate row and then the
				// Collection row are found inside the same DataObject to read PLATFORM_ID.
				Iterator agentContact = DO.getRows("DCTemplate");
				while (agentContact.hasNext()) {
					Row dctemplateRow = (Row) agentContact.next();
					Row collnTemplateRow = DO.getRow("CollectionTemplate", new Criteria(Column.getColumn("CollectionTemplate", "TEMPLATE_ID"), dctemplateRow.get("TEMPLATE_ID"), QueryConstants.EQUAL));
					Row collectionRow = DO.getRow("Collection", new Criteria(Column.getColumn("Collection", "COLLECTION_ID"), collnTemplateRow.get("COLLECTION_ID"), QueryConstants.EQUAL));

					String templateName = (String) dctemplateRow.get("TEMPLATE_NAME");
					int templateType = (Integer) dctemplateRow.get("TEMPLATE_TYPE");
					String templateDesc = (String) dctemplateRow.get("TEMPLATE_DESC");
					int ostype = (Integer) collectionRow.get("PLATFORM_ID");

					HashMap<String, String> map = new HashMap();

					// The stored name and description are treated as message keys and resolved
					// through I18N.
					map.put("Name", I18N.getMsg(templateName));
					map.put("type", String.valueOf(templateType));
					map.put("Desc", I18N.getMsg(templateDesc));
					map.put("ostype", String.valueOf(ostype));
					map.put("template_id_string", String.valueOf(dctemplateRow.get("TEMPLATE_ID")));

					// Keys are TEMPLATE_ID values, so a repeated id overwrites the earlier entry.
					// The JSONObject built from this map uses their string forms as keys.
					templateMap.put(dctemplateRow.get("TEMPLATE_ID"), map);

				}
			}

			JSONObject templateJson = new JSONObject(templateMap);
			return templateJson;

		}
		catch (Exception e) {
			logger.log(Level.WARNING, "Exception while getting all templates ", e);
			return null;
		}

	}

	/**
	 * Looks up resources by name, NetBIOS domain name and type, where type is 1 unless filterType
	 * is "User", which gives 2. Matching RESOURCE_ID values are appended to the given list, and
	 * that same list is returned. On an exception it is returned with whatever was added before
	 * the failure.
	 */
	private List getResourceIDList(List resIdList, String resourceName, String domainName, String filterType) {
		try {
			int resourceType = 1;
			if (filterType.equalsIgnoreCase("User")) {
				resourceType = 2;
			}

			Criteria criteria = new Criteria(Column.getColumn("Resource", "NAME"), resourceName, QueryConstants.EQUAL, Boolean.FALSE.booleanValue());
			criteria = criteria.and(new Criteria(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"), domainName, QueryConstants.EQUAL, Boolean.FALSE.booleanValue()));
			criteria = criteria.and(new Criteria(Column.getColumn("Resource", "RESOURCE_TYPE"), Integer.valueOf(resourceType), QueryConstants.EQUAL));

			DataObject resDO = ResourceDataProvider.getResourceDO(criteria);

			if (!resDO.isEmpty()) {

				Iterator rows = resDO.getRows("Resource");

				while (rows.hasNext()) {
					Row row = (Row) rows.next();
					resIdList.add((Long) row.get("RESOURCE_ID"));
				}
			}
		}
		catch (Exception ex) {
			configActionlog.log(Level.WARNING, "Exceptionoccured while getting resource ID list for target...", ex);
		}
		return resIdList;
	}


	/**
	 * Every error response has the shape {"error_code": code, "error_description": message}. If
	 * building it fails, an empty object is returned.
	 */
	public JSONObject setErrorDetails(String errorCode, String errorMessage) {

		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("error_code", errorCode);
			jsonObject.put("error_description", errorMessage);
		}
		catch (Exception e) {
			configActionlog.log(Level.SEVERE, "Exception while setting error details in message response ", e);
		}
		return jsonObject;

	}


	/**
	 * Requires "userid", "username", "templateid" and "loginid" in parameterList; a missing one
	 * throws on toString or parsing. The exception propagates to the caller, which reports 6003.
	 */
	public JSONObject deployConfigFromTemplate(HttpServletRequest request, HashMap parameterList) throws Exception {

		JSONObject responseJSON = new JSONObject();

		ConfigurationUtil cfgUtil = ConfigurationUtil.getInstance();

		Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
		String configName = (String) parameterList.get("config_name");
		String configDesc = parameterList.get("config_desc") == null ? "" : (String) parameterList.get("config_desc");
		final String fromSDP = request.getParameter("fromSDP");

		Long userID = Long.parseLong(parameterList.get("userid").toString());
		String loginUserName = parameterList.get("username").toString();
		// SDP requests are always recorded under the SDP-SYSTEM-USER account, replacing the
		// caller's user id and name.
		if(fromSDP != null && fromSDP.equalsIgnoreCase("true")) {
			userID = DCCoreUserHandler.getUserID("SDP-SYSTEM-USER");
			loginUserName = "SDP-SYSTEM-USER"; // NO I18N
		}

		Boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
		// For MSP setups the customer id comes from the thread-local customer context and must
		// parse as a long.
		if (isMSP) {
			customerID = Long.parseLong(CustomerInfoThreadLocal.getCustomerId());
		}

		DCUser dcUser = new DCUser();
		Long loginID = (Long) parameterList.get("loginid");

		dcUser.setLoginID(loginID);
		dcUser.setUserID(userID);
		dcUser.setName(loginUserName);

		Long templateID = Long.valueOf(parameterList.get("templateid").toString());
		Long collectionID = cfgUtil.getCollectionID(templateID);

		String version = "v1";

		// These fields, together with the user, are what getCollectionDetails receives to produce
		// the template's collection details, which are edited below.
		Hashtable configFieldsMap = new Hashtable();
		configFieldsMap.put("mimeVersion", version);
		configFieldsMap.put("cloneOption", "WithoutTargets");

		Hashtable collnDetailsHash = new ConfigService().getCollectionDetails(collectionID, configFieldsMap, dcUser);
		JSONArray targetArray = (JSONArray) parameterList.get("targets");
		JSONArray domainNameList = (JSONArray) parameterList.get("domain_name");
		List domainList = new ArrayList();

		if (domainNameList != null) {
			for (int i = 0; i < domainNameList.length(); i++) {
				// Domain names are upper-cased before they are used to build a domain target.
				domainList.add(domainNameList.get(i).toString().toUpperCase());
			}
		}

		// Each target looks like {"filter":{"type":t,"values":[{"value":v,"domain":d}]}}.
		// filterType keeps the type of the last target processed, and that single type drives both
		// the customer check and target generation.
		if (targetArray != null) {

			configActionlog.log(Level.INFO, "API REQUEST  : " + targetArray);

			String filterType = "Computer";
			List<Long> resIdList = new ArrayList<>();
			List<Long> computerResIdList = new ArrayList<>();

			for (int i = 0; i < targetArray.length(); i++) {

				JSONObject targetList = (JSONObject) targetArray.get(i);
				JSONArray domainArray = (JSONArray) targetList.get("domains");
				JSONObject filter = (JSONObject) targetList.get("filter");

				filterType = (String) filter.get("type");
				JSONArray valuesArray = (JSONArray) filter.get("values");

				for (int k = 0; k < valuesArray.length(); k++) {

					JSONObject filterJson = (JSONObject) valuesArray.get(k);
					String filterValue = (String) filterJson.get("value");
					String filterDomain = (String) filterJson.get("domain");

					// Users that are not yet known are inserted into Resource first, so the id
					// lookup just below can find them.
					checkAndAddNewUserInResource(filterValue, filterDomain, filterType, customerID);
					// User values may list several comma-separated names, each looked up on its
					// own; a computer value is one name. For example, "alice,bob" of type user
					// triggers two lookups.
					String[] lookupValues = filterType.equalsIgnoreCase("user") ? filterValue.split(",") : new String[] { filterValue };
					for (String lookupValue : lookupValues) {
						List<Long> foundIds = getResourceIDList(new ArrayList(), lookupValue, filterDomain, filterType);
						resIdList.addAll(foundIds);
						if (filterType.equalsIgnoreCase("computer")) {
							computerResIdList.addAll(foundIds);
						}
					}
				}
			}

			// Only computer ids are checked for customer ownership. The check runs if the last
			// type was computer or if any computer ids were found. For example, targets [computer,
			// user] still get checked through computerResIdList.
			if ((filterType.equalsIgnoreCase("computer") || !computerResIdList.isEmpty()) && !APIUtil.getInstance().isResourcesManagedByCustomer(String.valueOf(customerID), computerResIdList)) {
				responseJSON = setErrorDetails("1007", "Resource ID value is not associated to this customer.");
				return responseJSON;
			}

			JSONObject alltargetJSON = TargetGenerationUtil.getInstance().generateTargetJsonFromResIDListNewPayload(filterType,resIdList, dcUser.getLoginID());
			// The target JSON is converted into an ordered map and placed under "targetData" in
			// the cloned details.
			collnDetailsHash.put("targetData", new LinkedHashMap<String, Object>(SingleConfigUtil.toMap(alltargetJSON)));

		}
		else if (domainList != null && domainList.size() != 0) {
			JSONObject targetData = generateTargetForDomain(domainList);
			collnDetailsHash.put("targetData", new LinkedHashMap<String, Object>(SingleConfigUtil.toMap(targetData)));

		}

		// The label cloned from the template is used unless config_name is given.
		String collectionName = collnDetailsHash.get("label").toString();
		if (configName != null) {
			collectionName = configName;
		}

		// The stored counter is read, incremented and saved before the name is chosen, so each
		// call uses a number even if persisting fails later. For example, a stored "41" becomes 42
		// and saves "42". SDP then gets "SDPConfiguration-42", and config_name "Printers" gets
		// "Printers42". A non-numeric stored value makes new Integer throw.
		String configurationSuffix = SyMUtil.getSyMParameter("configuration-suffix");
	    int suffixInt = new Integer(configurationSuffix).intValue() + 1;
	    SyMUtil.updateSyMParameter("configuration-suffix", String.valueOf(suffixInt));
	    
		if ((fromSDP != null) && (fromSDP.equalsIgnoreCase("true"))) { // NO I18N
	      collectionName = "SDPConfiguration-" + suffixInt;
	    } else if (collectionName == null) {
	      collectionName = "Configuration-" + suffixInt; // NO I18N
	    } else {
	      collectionName = collectionName + suffixInt;
	    }

		collnDetailsHash.put("loginID", parameterList.get("loginid"));
		collnDetailsHash.put("source", 1L);
		collnDetailsHash.put("label", collectionName);
		collnDetailsHash.put("description", configDesc);
		collnDetailsHash.put("configCategory", 1);

		// User configurations get the non-immediate deploy action; all other types deploy
		// immediately.
		Boolean isImmediate = true;
		String configType = SingleConfigUtil.getInstance().getConfigType(templateID);
		if (configType.equalsIgnoreCase("User")) {
			isImmediate = false;
		}

		collnDetailsHash.put("deployAction", SingleConfigUtil.getInstance().getDeployAction(isImmediate));
		collnDetailsHash.put("printConfigOneLiner", Boolean.TRUE);
		collnDetailsHash.put("fromSDP", Boolean.TRUE);
		// The returned table supplies "collectionId" and "collectionName", which are read below
		// for the callback row and the response.
		Hashtable statusHashTable = new ConfigDeployService().persistConfiguration(customerID,collnDetailsHash, dcUser);
		
		Long collnID = Long.parseLong(statusHashTable.get("collectionId").toString());

		// For SDP calls that sent a callback URL, the URL is stored against the new collection id
		// in SDPCollectionToCallbackUrl.
		if((fromSDP != null) && (fromSDP.equalsIgnoreCase("true"))) {	
			final String callBackURL = (String) parameterList.get("callbackurl");

			if(callBackURL!=null) {

				DataObject data = SyMUtil.getPersistence().constructDataObject();				
				Row callBackUrlRow = new Row("SDPCollectionToCallbackUrl");

				callBackUrlRow.set("CALLBACK_URL", callBackURL);				
				callBackUrlRow.set("COLLECTION_ID",collnID);

				data.addRow(callBackUrlRow);
				SyMUtil.getPersistence().add(data);

			}
		}
		
		configActionlog.log(Level.INFO,"ConfigAPI : Created collection id from the template : "+collnID);
		
		Properties collProps = new Properties();
		collProps.put("collectionId", collnID);
		collProps.put("CONFIG_TYPE", configType);
		// addOndemandTask logs its own failures, so a failed task start still produces a success
		// response here.
		addOndemandTask(collProps);

		String status = ConfigurationUtil.getCollectionStatusDef(collnID);

		responseJSON.put("colln_id", collnID);
		// Carries the same collection id as colln_id, but as a string.
		responseJSON.put("colln_id_string", String.valueOf(collProps.get("collectionId")));
		responseJSON.put("config_name", statusHashTable.get("collectionName"));
		responseJSON.put("config_status", status);

		return responseJSON;

	}


	/**
	 * Builds a new list on each call holding the Integer values 202, 200 and 201.
	 * deployConfigTemplate compares it with an Integer config id using contains, which relies on
	 * equals.
	 */
	public List getConfigIdsForOldFlow() {
		List configList = new ArrayList();
		configList.add(202);
		configList.add(200);
		configList.add(201);

		return configList;
	}

	/**
	 * Acts only on "user" filters. It splits the comma-separated names, and each name with no
	 * type-2 Resource row in that domain is added for the given customer. A SyMException is logged
	 * and not rethrown; other runtime exceptions reach the caller.
	 */
	public void checkAndAddNewUserInResource(String includeValues, String filterDomain, String filtertype, Long customerID) {
		try {
			if (filtertype.equalsIgnoreCase("user")) {
				String[] includeValue = includeValues.split(",");
				for (String filterValue : includeValue) {
					DataObject resultDO = ResourceDataProvider.getResourceDetails(filterValue, filterDomain, 2);
					if (resultDO.isEmpty()) {
						ResourceDataPopulator.addOrUpdateResourceRow(filterValue, filterDomain, new Integer(2), customerID, null);
					}
				}
			}
		}
		catch (SyMException e) {
			logger.log(Level.WARNING, "Exception in checkAndAddNewUserInResource ", e);
		}
	}

}
