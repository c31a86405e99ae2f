/*
 * Exposes the REST endpoints under the configuration root for configuration collections. It lists,
 * reads, saves, deploys, suspends and resumes collections, and serves Windows service, firewall,
 * script and browser lookup lists, secure USB data, and script log and config file downloads. Each
 * handler reads the caller from the security context, cast to DCUser, and usually works out a
 * customer ID from the X-Customer request property or header. It then hands the work to helper
 * objects held in fields or created per call. The deploy and persist handlers enrich the posted
 * map with keys such as mimeVersion, configCategory and deployAction, check the archive state and
 * storage, and then hand the map to ConfigDeployService.
 */
package com.me.dc.configuration.api.v1.controller;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.config.CollectionUtil;
import com.adventnet.sym.server.config.ConfigConstants;
import com.adventnet.sym.server.config.ConfigHandler;
import com.adventnet.sym.server.config.ConfigUtil;
import com.adventnet.sym.server.config.ScriptLogUtil;
import com.adventnet.sym.server.fileaccess.ApiFactory;
import com.adventnet.sym.server.filter.TargetHandler;
import com.adventnet.sym.server.status.CollectionStatusHandler;
import com.adventnet.sym.server.swpackage.util.SWPackageUtil;
import com.adventnet.sym.server.usb.USBDataUtil;
import com.me.dc.common.api.annotations.CustomerSegmented;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.common.util.CoreDBUtil;
import com.me.dc.configuration.api.annotations.ValidCollection;
import com.me.dc.configuration.api.annotations.ValidCollectionRole;
import com.me.dc.configuration.api.annotations.ValidCollectionTargetScope;
import com.me.dc.configuration.api.annotations.ValidDataSharing;
import com.me.dc.configuration.api.v1.service.ConfigDeployService;
import com.me.dc.configuration.api.v1.service.ConfigService;
import com.me.dc.configuration.api.v1.util.ConfigCollectionUtil;
import com.me.dc.configuration.api.v1.util.ConfigurationUtil;
import com.me.dc.configuration.api.v1.util.SecureUSBConfigUtil;
import com.me.dc.configuration.core.SingleConfigUtil;
import com.me.dc.patch.util.PatchUtils;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.authentication.UserMgmtUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.resource.ResourceDataProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.ems.framework.common.api.utils.FileStreamingOutput;
import com.me.smp.common.util.SMPUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

/**
 * Every method path below is relative to this root, so for example a collection's deploy call is
 * served at configuration/{collectionId}/deploy.
 */
@Path("configuration")
public class ConfigurationController {

	/**
	 * util and cfgUtil come from getInstance, while the four fields after them are built with new
	 * each time this controller is constructed.
	 */
	SingleConfigUtil util = SingleConfigUtil.getInstance();
	ConfigCollectionUtil cfgUtil = ConfigCollectionUtil.getInstance();
	ConfigurationUtil configUtil = new ConfigurationUtil();
	ConfigService cfgService = new ConfigService();
	ConfigDeployController cfgDeployController = new ConfigDeployController();
	/**
	 * The deploy and persist handlers further down create their own ConfigDeployService per
	 * request; this field is used by saveCollnAsTemplate, targetCalculationStatus and
	 * getTargetCompList.
	 */
	ConfigDeployService cfgDeployService = new ConfigDeployService();
	/**
	 * Named logger shared by all instances; in this class it is written to only when a script
	 * resource action is refused.
	 */
	private static Logger configlog = Logger.getLogger("ConfigLogger");

	/**
	 * This api to get the platform owns configName 
	 * */
	@GET
	@Path("defaultName")
	@Produces("application/configDefaultName.v1+json")
	public Map getConfigName() {
		// The response is a one-key map whose "label" holds the name util generates when passed 1.
		Map configParamsMap = new HashMap();
		configParamsMap.put("label",util.getNewCollectionName(1));
		return configParamsMap;
	}

	/**
	 * This api to get Default target for this collectionID
	 * */

	@GET
	@Path("{platformName}/{configType}/defaultTargets")
	@Produces("application/configDefaultTargets.v1+json")
	public Map getDefaultTargets(@PathParam("platformName") String platformName,  @PathParam("configType") String configType,@Context SecurityContext securityContext) throws DCAPIException
	{
		// The empty map is thrown away at once, so the response is exactly the map util returns.
		// The principal must be a DCUser, or the cast throws ClassCastException.
		Map defineTargetMap = new HashMap();		
		defineTargetMap = util.getDefineTargetDetails(platformName, configType,(DCUser)securityContext.getUserPrincipal());
		return defineTargetMap;
	}

	/**
	 * This api to get Target data for displaying in define targets
	 * */
	@GET
	@Path("/autoPopulateTargetData")
	@Produces("application/configAutoPopulateTargets.v1+json")
	@Consumes("application/configAutoPopulateTargets.v1+json")
	public Map getAutoPopulateTargetData(@QueryParam("type") String type, @QueryParam("targetID") Long targetID,@Context SecurityContext securityContext ) throws DCAPIException
	{
		// The type and targetID query parameters pass through unchecked, so either may be null
		// when the client omits it.
		Map defineTargetMap = new HashMap();		
		defineTargetMap = util.getAutoPopulateTargetData(type, targetID,(DCUser)securityContext.getUserPrincipal());
		return defineTargetMap;
	}

	@GET
	@Path("{platformName}/{configType}/list")
	@Produces("application/configList.v1+json")
	public List getConfigList(@PathParam("platformName") String platformName, @PathParam("configType") String configType, @Context ContainerRequestContext requestContext ) throws DCAPIException {
		// The user is read through the request context rather than an injected SecurityContext;
		// both paths lead to the same principal.
		DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
		return util.getConfigurationsList(platformName, configType, dcUser);
	}

	@GET
	@Path("list")
	@Produces("application/allConfigList.v1+json")
	public List getCompleteConfigList(@Context ContainerRequestContext requestContext ) throws DCAPIException {
		DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
		// The literal "all" for both platform and type asks util for the list without the filters
		// that the path-scoped list endpoint applies.
		String platformName = "all";
		String configType = "all";
		return util.getConfigurationsList(platformName, configType, dcUser);
	}


	
	@GET
	@Path("dynamicVariables")
	@Produces("application/dynamicVariables.v1+json")
	public List getDynamicVariableList(@QueryParam("configType") String configType, @QueryParam("category") String category, @QueryParam("platform") String platform, @Context ContainerRequestContext requestContext) throws DCAPIException {
                //default values used when config type, category or platform is not passed
                if(configType == null){
                    configType =  "all";
                }
                if(category == null){
                    category = "all";
                }
                // Platform falls back to "windows" rather than "all", unlike the other two
                // filters, so a request with no parameters lists Windows variables of every
                // category and type.
                if(platform == null ){
                     platform = "windows";
                }
		// Note the argument order: category comes before configType here, the reverse of the query
		// parameter order.
		return util.getDynamicVariableList(category, configType, platform);
	}

	@GET
	@Path("windows/services")
	@CustomerSegmented
	@Produces("application/windowsServices.v1+json")
	public List getServicesList(@Context ContainerRequestContext requestContext) throws DCAPIException {
		// Customer resolution, first form: start from the default customer and override it only on
		// an MSP setup whose X-Customer property is not "All" in any case. For example, MSP with
		// "42" gives 42, and MSP with "ALL" keeps the default. A non-numeric value makes parseLong
		// throw NumberFormatException.
		Long customerID = CustomerInfoUtil.getInstance().getDefaultCustomer();
		if (CustomerInfoUtil.getInstance().isMSP()){
			String custIDStr = (String) requestContext.getProperty("X-Customer");
			if(!custIDStr.equalsIgnoreCase("All")){
				customerID = Long.parseLong(custIDStr);
			}
		}
		return util.getWinServicesList(customerID);
	}

	@POST
	@Path("windows/service")
	@CustomerSegmented
	@Consumes("application/addService.v1+json")
	@Produces("application/serviceStatus.v1+json")
	public Map addServicesList(Map serviceMap, @Context ContainerRequestContext requestContext) throws DCAPIException {
		Long customerID = CustomerInfoUtil.getInstance().getDefaultCustomer();
		if (CustomerInfoUtil.getInstance().isMSP()){
			String custIDStr = (String) requestContext.getProperty("X-Customer");
			if(!custIDStr.equalsIgnoreCase("All")){
				customerID = Long.parseLong(custIDStr);
			}
		}
		// put replaces any customerID the client sent in the body, so the resolved customer always
		// wins.
		serviceMap.put("customerID",customerID);
		return util.addService(serviceMap);
	}
	
	@PUT
	@Path("windows/service/{serviceID}")
	@CustomerSegmented(requireCustomerID = true)
	@Consumes("application/editService.v1+json")
	@Produces("application/editServiceStatus.v1+json")
	public Map editservices(@PathParam("serviceID") Long serviceID, Map serviceMap, @Context ContainerRequestContext requestContext) throws DCAPIException, DataAccessException {
		Long customerID = CustomerInfoUtil.getInstance().getDefaultCustomer();
		if (CustomerInfoUtil.getInstance().isMSP()) {
			String custIDStr = (String) requestContext.getProperty("X-Customer");
			if (!custIDStr.equalsIgnoreCase("All")) {
				customerID = Long.parseLong(custIDStr);
			}
		}
		// Both the path serviceID and the resolved customer overwrite whatever the body carried
		// under those keys before the edit is handed to util.
		serviceMap.put("serviceID", serviceID);
		serviceMap.put("customerID",customerID);
		return util.editService(serviceMap);
	}

	@GET
	@Path("windows/firewall/port")
	@CustomerSegmented(requireCustomerID = true)
	@Produces("application/windowsFirewallPort.v1+json")
	public List getFirewallPortList(@Context ContainerRequestContext requestContext) throws DCAPIException {
		String customerIDStr=(String)requestContext.getProperty("X-Customer");
		// Customer resolution, second form: a missing property or "all" yields null with no
		// default fallback, so util receives null for the all-customers view.
		Long customerID= (customerIDStr!=null && !customerIDStr.equalsIgnoreCase("all"))?Long.valueOf(Long.parseLong(customerIDStr)):null;
		return util.getWinFirewallPortList(customerID);
	}


	@POST
	@Path("windows/firewall/port")
	@CustomerSegmented(requireCustomerID = true)
	@Consumes("application/addFirewallPort.v1+json")
	@Produces("application/portStatus.v1+json")
	public Map addFirewallList(Map portMap, @Context ContainerRequestContext requestContext) throws DCAPIException {
		String customerIDStr=(String)requestContext.getProperty("X-Customer");
		Long customerID= (customerIDStr!=null && !customerIDStr.equalsIgnoreCase("all"))?Long.valueOf(Long.parseLong(customerIDStr)):null;
		// The customerID put into the body may be null under the rule above; HashMap accepts that,
		// but other Map types may not.
		portMap.put("customerID",customerID);
		return util.addFirewallPort(portMap);
	}

	@GET
	@Path("windows/firewall/rules")
	@CustomerSegmented(requireCustomerID = true)
	@Produces("application/windowsFirewallRules.v1+json")
	public List getFirewallRuleList(@Context ContainerRequestContext requestContext) throws DCAPIException {
		String customerIDStr=(String)requestContext.getProperty("X-Customer");
		Long customerID= (customerIDStr!=null && !customerIDStr.equalsIgnoreCase("all"))?Long.valueOf(Long.parseLong(customerIDStr)):null;
		// Same null-for-all customer rule as the port list.
		return util.getWinFirewallRuleList(customerID);	
	}
	
	@GET
	@Path("windows/firewall/groups")
	@CustomerSegmented(requireCustomerID = true)
	@Produces("application/windowsFirewallGroups.v1+json")
	public List getFirewallGroupList(@Context ContainerRequestContext requestContext) throws DCAPIException {
        String customerIDStr=(String)requestContext.getProperty("X-Customer");
        Long customerID= (customerIDStr!=null && !customerIDStr.equalsIgnoreCase("all"))?Long.valueOf(Long.parseLong(customerIDStr)):null;
		// Same null-for-all customer rule as the port list.
		return util.getWinFirewallGroupList(customerID);	
	}

	@GET
	@Path("scripts")
	@CustomerSegmented
	@Produces("application/scripts.v1+json")
	public List getScriptList(@Context ContainerRequestContext requestContext, @QueryParam("platform") String platformName, @DefaultValue("0") @QueryParam("offset") Integer offset, @DefaultValue("30") @QueryParam("limit") Integer limit, @DefaultValue("") @QueryParam("filter") String filter) throws DCAPIException {
		// Uses the MSP-gated resolution; paging defaults to offset 0 and limit 30 with an empty
		// filter when the query omits them.
		Long customerID = CustomerInfoUtil.getInstance().getDefaultCustomer();
		if (CustomerInfoUtil.getInstance().isMSP()){
			String custIDStr = (String) requestContext.getProperty("X-Customer");
			if(!custIDStr.equalsIgnoreCase("All")){
				customerID = Long.parseLong(custIDStr);
			}
		}
		return util.getScriptList(platformName, customerID, offset, limit, filter);
	}
	
	@POST
	@Path("windows/wifi/validateUploadedFile")
	@CustomerSegmented(requireCustomerID = true)
	@Consumes("application/validateFile.v1+json")
	@Produces("application/wifiFileStatus.v1+json")
	public Hashtable checkIfUploadFileIsValid(@Context ContainerRequestContext requestContext, Map configFieldsMap) throws DCAPIException {
		String customerIDStr = (String) requestContext.getProperty("X-Customer");
		// Customer resolution, third form: a missing property or "all" falls back to the default
		// customer instead of null.
		Long customerID = (customerIDStr != null && !customerIDStr.equalsIgnoreCase("all")) ? Long.parseLong(customerIDStr) :CustomerInfoUtil.getInstance().getDefaultCustomer();
		
				// The returned Hashtable is the response body as util builds it.
				return util.isWifiFileValid(configFieldsMap,customerID);
	}
	
	@GET
	@Path("browserFavouritesList")
	@CustomerSegmented(requireCustomerID = true)
	@Produces("application/favouritestList.v1+json")
	public List getFavouritesList(@Context ContainerRequestContext requestContext, @DefaultValue("0") @QueryParam("offset") Integer offset, @DefaultValue("30") @QueryParam("limit") Integer limit, @DefaultValue("") @QueryParam("filter") String filter) throws DCAPIException {
		String customerIDStr=(String)requestContext.getProperty("X-Customer");
		// Null-for-all customer rule, with the same 0/30/empty paging defaults as the script list.
		Long customerID= (customerIDStr!=null && !customerIDStr.equalsIgnoreCase("all"))?Long.valueOf(Long.parseLong(customerIDStr)):null;
		return util.getFavList(customerID, offset, limit, filter);
	}

	@GET
	@Path("browserFirefoxPreferenceList")
	@CustomerSegmented(requireCustomerID = true)
	@Produces("application/preferencetList.v1+json")
	public List getPreferenceList(@Context ContainerRequestContext requestContext, @DefaultValue("0") @QueryParam("offset") Integer offset, @DefaultValue("30") @QueryParam("limit") Integer limit, @DefaultValue("") @QueryParam("filter") String filter) throws DCAPIException {
		String customerIDStr=(String)requestContext.getProperty("X-Customer");
		// Same customer rule and paging defaults as the favourites list.
		Long customerID= (customerIDStr!=null && !customerIDStr.equalsIgnoreCase("all"))?Long.valueOf(Long.parseLong(customerIDStr)):null;
		return util.getPrefList(customerID, offset, limit, filter);
	}

	@POST
	@Path("{collectionId}/deploy")
	@ValidCollection
	@ValidCollectionTargetScope
	@ValidCollectionRole
	@ValidDataSharing
	@CustomerSegmented(requireCustomerID = true)
	@Consumes("application/deployConfig.v1+json")
	@Produces("application/configDeployStatus.v1+json")
	public Map deployModifiedCollection(@PathParam("collectionId") Long collectionId,@QueryParam("immediate") Boolean isImmediate ,Map configFieldsMap, @Context ContainerRequestContext requestContext) throws Exception
	{
		// A fresh service per request; the storage check and the final persist both go through
		// this instance.
		ConfigDeployService deployService = new ConfigDeployService();
		DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
		String customerIDStr=(String)requestContext.getProperty( "X-Customer");
		// A missing or "all" X-Customer property falls back to the default customer, so the deploy
		// always has a concrete customer ID.
		Long customerID=( customerIDStr!=null && !customerIDStr.equalsIgnoreCase("all"))? Long.parseLong(customerIDStr):CustomerInfoUtil.getInstance().getDefaultCustomer();
		// The payload check runs only when collectionType is absent or equals 1; any other type
		// skips it. The (int) cast on the map value unboxes an Integer, so a non-Integer value
		// there throws ClassCastException. A failed check ends the request with 401.
		if((configFieldsMap.get("collectionType") == null || (int)configFieldsMap.get("collectionType") == 1) && !CollectionUtil.isValidPayload(configFieldsMap,collectionId)){
			throw new DCAPIException(Response.Status.UNAUTHORIZED,  DCAPIErrorCodes.UAC_UNAUTHORIZED,"dc.admin.apiexplorer_accessdenied");
		}
		// Runs against the raw posted map with the caller's login ID, before any of the derived
		// keys below are added.
		CollectionUtil.configTypeFromUICheck(configFieldsMap,dcUser.getLoginID());
		// The version parsed from the Accept header travels inside the map so the service can tell
		// which payload format it is reading.
		String version = cfgUtil.getMimeVersionFromAccept(requestContext);
		configFieldsMap.put("mimeVersion", version);
		String configType = (String)configFieldsMap.get("configType");
		// A configType of "User" always forces a scheduled rather than immediate deploy, whatever
		// the immediate query says. configType must be present, since equalsIgnoreCase is called
		// on it.
		if(configType.equalsIgnoreCase("User")){
			isImmediate=false;
		}

		// Parsing via toString accepts both a number and a numeric string, such as 2 or "2"; an
		// absent value counts as 1.
		Integer collType =(configFieldsMap.get("collectionType")==null) ? 1 : Integer.parseInt(configFieldsMap.get("collectionType").toString());
		// isImmediate is null when the query omits it and the type is not User; the null is handed
		// to getDeployAction as is.
		configFieldsMap.put("deployAction",util.getDeployAction(isImmediate));
		try {
			// If the archive check returns a table with a non-empty "status", that table becomes
			// the response and nothing is persisted. Any exception from the check is replaced by a
			// generic internal-error DCAPIException, and the original cause is dropped.
			Hashtable archivedTable  = SWPackageUtil.getInstance().isPkgArchived((HashMap) configFieldsMap,"SW-CONFIG",I18N.getMsg("dc.sd.sw.archived.deployed"),dcUser);
			if((archivedTable.get("status") != null) && !(archivedTable.get("status").equals(""))){
				return archivedTable;
			}
		} catch (Exception e) {
            throw new DCAPIException(DCAPIErrorCodes.CONFIG_INTERNAL_ERROR,"dc.mdm.db.agent.location.error_msg.internal_error");
		}
		// configCategory is 1 only for collection type 1; every other type, for example 3, maps to
		// 2.
		if (collType == 1) {
			configFieldsMap.put("configCategory", 1);
		} else {
			configFieldsMap.put("configCategory", 2);
		}

		// The body's Boolean continueDeployment is turned into 1 or 0 for the service; absent
		// counts as false, giving 0. A non-Boolean value throws ClassCastException.
		boolean continueDeployment = configFieldsMap.get("continueDeployment") == null ? false : (Boolean)configFieldsMap.get("continueDeployment");
		if (continueDeployment) {
			configFieldsMap.put("continueDeployment",1);
		} else {
			configFieldsMap.put("continueDeployment",0);
		}
		
		// The flag is set on every deploy and persist request.
		configFieldsMap.put("printConfigOneLiner",true);
		// The storage check comes after all keys are in place and before anything is written;
		// failure answers 413 with the storage-full message key.
		if(!deployService.checkStorageAvailable(configFieldsMap, collectionId)) {
			throw new DCAPIException(Response.Status.REQUEST_ENTITY_TOO_LARGE, DCAPIErrorCodes.INTERNAL_SERVER_ERROR, "ems.rest.api_storage_full", new String[0]);
		}

		// The service's result map is returned unchanged as the deploy status.
		return deployService.persistModifiedSingleConfig(collectionId, customerID, configFieldsMap,dcUser);
	}


	@POST
	@Path("{collectionId}")
	@ValidCollection
	@ValidCollectionTargetScope
	@ValidCollectionRole
	@ValidDataSharing
	@CustomerSegmented(requireCustomerID = true)
	@Consumes("application/persistConfig.v1+json")
	@Produces("application/configPersistStatus.v1+json")
	public Map persistModifiedCollection(@PathParam("collectionId") Long collectionId,@QueryParam("persistAs") String actionToPersist, Map configFieldsMap, @Context ContainerRequestContext requestContext) throws Exception
	{
		// Same preparation as the deploy handler, except that there is no payload-validity check,
		// no User-type override and no continueDeployment conversion.
		ConfigDeployService deployService = new ConfigDeployService();
		DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
		String customerIDStr=(String)requestContext.getProperty( "X-Customer");
		// Falls back to the default customer when the X-Customer property is missing or "all".
		Long customerID=( customerIDStr!=null && !customerIDStr.equalsIgnoreCase("all"))? Long.parseLong(customerIDStr):CustomerInfoUtil.getInstance().getDefaultCustomer();
		CollectionUtil.configTypeFromUICheck(configFieldsMap,dcUser.getLoginID());
		String version = cfgUtil.getMimeVersionFromAccept(requestContext);
		configFieldsMap.put("mimeVersion", version);
		Integer collType =(configFieldsMap.get("collectionType")==null) ? 1 : Integer.parseInt(configFieldsMap.get("collectionType").toString());
		try {
			// The archive check here uses the save message, not the deploy one; a non-empty status
			// again short-circuits the save.
			Hashtable archivedTable = SWPackageUtil.getInstance().isPkgArchived((HashMap) configFieldsMap,"SW-CONFIG",I18N.getMsg("dc.sd.sw.archived.save"),dcUser);
			if ((archivedTable.get("status") != null) && !(archivedTable.get("status").equals(""))) {
				return archivedTable;
			}
		} catch (Exception e) {
            throw new DCAPIException(DCAPIErrorCodes.CONFIG_INTERNAL_ERROR,"dc.mdm.db.agent.location.error_msg.internal_error");
		}
		// configCategory is 1 for type 1, else 2, using the same rule as deploy.
		if (collType == 1) {
			configFieldsMap.put("configCategory", 1);
		} else {
			configFieldsMap.put("configCategory", 2);
		}
		configFieldsMap.put("printConfigOneLiner",true);
    // Check for storage limit
    if (!deployService.checkStorageAvailable(configFieldsMap, collectionId)) {
      throw new DCAPIException(Response.Status.REQUEST_ENTITY_TOO_LARGE, DCAPIErrorCodes.INTERNAL_SERVER_ERROR, "ems.rest.api_storage_full", new String[0]);
    }
		// persistAs picks the action. "Draft" sets deployAction to Save; "Template" sets
		// SaveTemplate and uses the template persist; anything else, null included, persists with
		// whatever deployAction the body already carries. Calling equalsIgnoreCase on the literal
		// keeps a null persistAs from throwing.
		if("Draft".equalsIgnoreCase(actionToPersist)){
			configFieldsMap.put("deployAction","Save");
			return deployService.persistModifiedSingleConfig(collectionId, customerID, configFieldsMap,dcUser);
		} else if ("Template".equalsIgnoreCase(actionToPersist)) {
			configFieldsMap.put("deployAction","SaveTemplate");
			return deployService.persistModifiedSingleConfigAsTemplate(collectionId, customerID, configFieldsMap,dcUser);
		} else {
			return deployService.persistModifiedSingleConfig(collectionId, customerID, configFieldsMap,dcUser);
		}
        
	}


	@GET
	@Path("{collectionId}")
	@CustomerSegmented
	@ValidCollection
	@ValidDataSharing
	@ValidCollectionRole(validateOnlyReadAccess = true)
	@Produces("application/collectionDetails.v1+json")
	public Map getCollectionIDDetails(@PathParam("collectionId") Long collectionId, @QueryParam("targetOption") String targetOptions ,@DefaultValue("false") @QueryParam("isClone") Boolean isClone, @Context ContainerRequestContext requestContext) throws Exception {
		// Read access is enough here, per the role annotation, and the caller is used both for the
		// modify check and for the detail lookup.
		DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
		String version=cfgUtil.getMimeVersionFromAccept(requestContext);
		// A Hashtable rejects null values, so only non-null entries may be put. That is why
		// targetOptions is added conditionally, and why version must not be null.
		Hashtable configFieldsMap= new Hashtable();
		configFieldsMap.put("mimeVersion", version);
		if(targetOptions!=null){
			configFieldsMap.put("cloneOption",targetOptions);
		}
		configFieldsMap.put("isClone",isClone);
		// Tells the service whether the caller may modify this collection, which it uses to decide
		// about the notification email field.
		configFieldsMap.put("shouldIncludeNotificationEmail",CollectionUtil.canUserModifyCollection(collectionId, dcUser ));
		// The service returns the map that is used from here on; the request-side keys above are
		// inputs to it.
		configFieldsMap =	cfgService.getCollectionDetails(collectionId,configFieldsMap,dcUser);
		// These two keys are stripped so they never reach the client.
		configFieldsMap.remove("is_repwindow_enabled");
		configFieldsMap.remove("mimeVersion");
		ArrayList  configDetails =(ArrayList <HashMap>) configFieldsMap.get("configDetails");

			// Assumes the service returned at least one configDetails entry whose details list has
			// a first element; only that first entry is examined for patches.
			HashMap configDetail = (HashMap)  configDetails.get(0);
			ArrayList <LinkedHashMap>details = (ArrayList <LinkedHashMap>) configDetail.get("details");
			LinkedHashMap patchIds = details.get(0);
			List patchList = (ArrayList)patchIds.get("patchIDs");
			// When the result has "patchIds", the original patchIDs list is replaced by that one
			// and supercededPatches is added if present. The entry is then moved to the end of
			// details: for example [A, B] becomes [B, A], while a single-entry list keeps its
			// order.
			HashMap resultSet = PatchUtils.containsSuperCeded(patchList);
			if(resultSet.containsKey("patchIds")){
				patchIds.remove("patchIDs");
				if(resultSet.containsKey("supercededPatches")){
					patchIds.put("supercededPatches", resultSet.get("supercededPatches"));
				}
				patchIds.put("patchIDs",resultSet.get("patchIds"));
				details.remove(0);
				details.add(patchIds);
				configDetail.put("details",details);
				configFieldsMap.put("configDetails",configDetails);
			}
			// configName is read from the first config detail and must not be null, since it
			// drives both checks below.
			String configName = (String)configDetail.get("configName");
			if(configName.equalsIgnoreCase("PATCH_UNINSTALL") || configName.equalsIgnoreCase("PATCH_INSTALL") || configName.equalsIgnoreCase("MAC_PATCH_INSTALL") || configName.equalsIgnoreCase("LINUX_PATCH_INSTALL")){
			// For the four patch configs the stored integer 1 becomes true and any other value
			// false. The value must be an Integer, or the unboxing cast fails.
			int  continueDeployment = (int)configFieldsMap.get("continueDeployment");
			if(continueDeployment == 1){
				configFieldsMap.put("continueDeployment",true);
			}else{
				configFieldsMap.put("continueDeployment",false);
			}
		}
		// Since && binds tighter than ||, this reads as: platform is linux AND (the config is
		// LINUX_PATCH_INSTALL OR (it is LINUX_INSTALLER AND its status is not Draft)). So a Linux
		// patch install always gets the flag, and a Linux installer gets it only when it is not a
		// draft.
		if(configFieldsMap.get("platform").equals("linux") && (configName.equalsIgnoreCase("LINUX_PATCH_INSTALL") || configName.equalsIgnoreCase("LINUX_INSTALLER") && !configFieldsMap.get("status").equals("Draft"))) {
			// Looks up Computer rows whose PROCESSOR_ARCHITECTURE matches
			// ConfigConstants.LINUX_ARM, using comparator code 8. Any returned row sets
			// isArmProcessorExists to true.
			DataObject dataObject = DataAccess.get("Computer", new Criteria(Column.getColumn("Computer","PROCESSOR_ARCHITECTURE"),ConfigConstants.LINUX_ARM,8));
			if(dataObject != null && !dataObject.isEmpty()) {
				configFieldsMap.put("isArmProcessorExists",true);
			}else{
				configFieldsMap.put("isArmProcessorExists",false);
			}
		}
		return configFieldsMap;
	}


	@POST
	@Path("{collectionId}/saveAsTemplate")
	@ValidCollection
	@ValidDataSharing
	@ValidCollectionRole
	@CustomerSegmented(requireCustomerID = true)
	@Produces("application/collnTemplateDetails.v1+json")
	@Consumes("application/collectionDetails.v1+json")
	public Map saveCollnAsTemplate(@PathParam("collectionId") Long collectionId,  @Context ContainerRequestContext requestContext) throws DCAPIException, DataAccessException {
		DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
		String customerIDStr=(String)requestContext.getProperty( "X-Customer");
		// Falls back to the default customer when X-Customer is missing or "all".
		Long customerID= (customerIDStr!=null && !customerIDStr.equalsIgnoreCase("all"))? Long.parseLong(customerIDStr):CustomerInfoUtil.getInstance().getDefaultCustomer();
		String version = cfgUtil.getMimeVersionFromAccept(requestContext);
		Hashtable configFieldsMap = new Hashtable();
		configFieldsMap.put("mimeVersion", version);
		// Should be user defined configuration
		configFieldsMap.put("configCategory", 1);
		// Check for storage limit
		if (!cfgDeployService.checkStorageAvailable(configFieldsMap, null)) {
			throw new DCAPIException(Response.Status.REQUEST_ENTITY_TOO_LARGE, DCAPIErrorCodes.INTERNAL_SERVER_ERROR, "Storage limit exceeded", new String[0]);
		}
		// The service builds the template from the existing collection, using the mime version and
		// category prepared above.
		return cfgService.saveCollnAsTemplate(collectionId, configFieldsMap, customerID ,dcUser);
	}


	@POST
	@Path("{collectionId}/suspend")
	@ValidCollection
	@ValidCollectionTargetScope
	@ValidCollectionRole
	@ValidDataSharing
	@CustomerSegmented(requireCustomerID = true)
	@Produces("application/suspendCollnDetails.v1+json")
	@Consumes("application/suspendCollection.v1+json")
	public Map suspendCollection(@PathParam("collectionId") Long collectionId, @Context ContainerRequestContext requestContext) throws DCAPIException {
		DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
		String customerIDStr=(String)requestContext.getProperty( "X-Customer");
		// Falls back to the default customer; the collection, target scope, role and data-sharing
		// annotations guard the ID before suspension.
		Long customerID= (customerIDStr!=null && !customerIDStr.equalsIgnoreCase("all"))? Long.parseLong(customerIDStr):CustomerInfoUtil.getInstance().getDefaultCustomer();
		return cfgService.suspendCollection(collectionId, customerID, dcUser);
	}

	@POST
	@Path("{collectionId}/resume")
	@ValidCollection
	@ValidCollectionTargetScope
	@ValidCollectionRole
	@ValidDataSharing
	@CustomerSegmented(requireCustomerID = true)
	@Produces("application/resumeCollnDetails.v1+json")
	@Consumes("application/resumeCollection.v1+json")
	public Map resumeCollection(@PathParam("collectionId") Long collectionId, @Context ContainerRequestContext requestContext) throws DCAPIException {
		DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
		String customerIDStr=(String)requestContext.getProperty( "X-Customer");
		// The customer is resolved the same way as for suspend, so the pair acts on the same
		// customer.
		Long customerID= (customerIDStr!=null && !customerIDStr.equalsIgnoreCase("all"))? Long.parseLong(customerIDStr):CustomerInfoUtil.getInstance().getDefaultCustomer();
		return cfgService.resumeCollection(collectionId, customerID, dcUser);
	}
	
	@GET
	@Path("isConfigExpired")
	@CustomerSegmented
	@ValidCollection
	@Consumes("application/checkExpiryConfig.v1+json")
	@Produces("application/expiredConfigStatus.v1+json")
	public Map checkIsConfigExpired(@QueryParam("collectionId") Long collectionId) throws DCAPIException {
		// The collection ID comes from the query string, and the response is whatever expiry map
		// the service builds.
		return cfgService.checkForExpiry(collectionId);
	}

	@POST
	@Path("draft/deploy")
	@ValidCollection
	@ValidCollectionTargetScope
	@ValidCollectionRole
	@CustomerSegmented(requireCustomerID = true)
	@Produces("application/deployCollnDetails.v1+json")
	@Consumes("application/deployDraftConfig.v1+json")
	public Map deployConfig(@QueryParam("collectionId") Long collectionId, @Context ContainerRequestContext requestContext, Map configFieldsMap) throws DCAPIException {
		DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
		String customerIDStr=(String)requestContext.getProperty( "X-Customer");
		// Deploys an already saved draft; the posted map is handed to the service alongside the
		// query-string collection ID.
		Long customerID= (customerIDStr!=null && !customerIDStr.equalsIgnoreCase("all"))? Long.parseLong(customerIDStr):CustomerInfoUtil.getInstance().getDefaultCustomer();
		return cfgService.deployConfig(collectionId, customerID, dcUser, configFieldsMap);
	}

	@GET
	@Path("showNewIcon")
	@Produces("application/configShowNewIcon.v1+json")
	public Map showNewIconForConfigs(@Context SecurityContext securityContext) {
		// The empty map is replaced by the service result, keyed per user ID.
		Map configParamsMap = new HashMap();
		DCUser dcUser = (DCUser)securityContext.getUserPrincipal();
		Long userID = dcUser.getUserID();
		configParamsMap = cfgService.getConfigListToDisplayNewIcon(userID);
		return configParamsMap;
	}
	
	@POST
	@Path("hideNewIcon")
	@Consumes("application/configHideNewIcon.v1+json")
	@Produces("application/iconHideStatus.v1+json")
	public Map hideNewIconForConfig(@QueryParam("configName") String configName, @Context SecurityContext securityContext) {
		// Hides the new-icon marker for one configuration name for the calling user only.
		Map configParamsMap = new HashMap();
		DCUser dcUser = (DCUser)securityContext.getUserPrincipal();
		Long userID = dcUser.getUserID();
		configParamsMap = cfgService.hideNewIconForThisConfig(configName, userID);
		return configParamsMap;
	}

		@GET
	@Path("summaryActionParams")
	@ValidCollection
	@CustomerSegmented(requireCustomerID = true)
	@Produces("application/configSummaryDetails.v1+json")
	public Map configSummaryDetails(@QueryParam("collectionId") Long collectionId, @DefaultValue("MODIFIED_TIME") @QueryParam("sortColumn") String sortColumn, @DefaultValue("false") @QueryParam ("isAscending") Boolean isAscending,@QueryParam("tab") String selectedTab ,@Context ContainerRequestContext requestContext) {
		// Sorting defaults to MODIFIED_TIME descending; tab may be null when omitted.
		Map configParamsMap = new HashMap();
		DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
		// Unlike most handlers above, this reads X-Customer from the request header, not a request
		// property, and falls back to the default customer.
		String customerIdStr = requestContext.getHeaderString("X-Customer");
		Long customerId = (customerIdStr != null && !customerIdStr.equalsIgnoreCase("all")) ? Long.parseLong(customerIdStr) : CustomerInfoUtil.getInstance().getDefaultCustomer();
		configParamsMap = cfgService.getSummaryActionParams(collectionId, dcUser, sortColumn, isAscending, selectedTab, customerId);
		return configParamsMap;
	}
	
	@GET
	@ValidCollection
	@Path("mac/oldConfig/{collectionId}")
	@Consumes("application/collectionId.v1+json")
	@Produces("application/collectionStatus.v1+json")
	public Map checkIfConfigCreatedBeforeADSupport(@PathParam("collectionId") Long collectionId, @Context SecurityContext securityContext) throws DCAPIException {
		Map configParamsMap = new HashMap();
		// Wraps the service's answer under a single "oldConfig" key.
		configParamsMap.put("oldConfig",cfgService.ConfigCreatedBeforeADSupport(collectionId));
		return configParamsMap;
	}
	
	@PUT
	@Path("{collectionId}")
	@ValidCollection
	@ValidCollectionTargetScope
	@ValidCollectionRole
	@ValidDataSharing
	@CustomerSegmented(requireCustomerID = true)
	@Consumes("application/collectionUpdate.v1+json")
	@Produces("application/collectionUpdateResponse.v1+json")
	public Map updateCollectionSettings(@PathParam("collectionId") Long collectionId, @Context ContainerRequestContext requestContext, Map postData) throws DCAPIException {
		DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
		String customerIdStr = requestContext.getHeaderString("X-Customer");
		// The customer is taken from the header, with the default as fallback, and the posted
		// settings go to the service unchanged.
		Long customerId = (customerIdStr != null && !customerIdStr.equalsIgnoreCase("all")) ? Long.parseLong(customerIdStr) : CustomerInfoUtil.getInstance().getDefaultCustomer();
		return cfgService.updateCollectionDetails(collectionId, postData, dcUser, customerId);
	}
	
	@GET
	@Path("{collectionId}/deployNow/status")
	@CustomerSegmented
	@ValidCollection
	@ValidCollectionTargetScope
	@ValidCollectionRole
	@ValidDataSharing
	@Produces("application/targetCalculationStatus.v1+json")
	public Map targetCalculationStatus(@PathParam("collectionId") Long collectionId, @Context SecurityContext securityContext) throws DCAPIException {
		HashMap deployStatusMap = new HashMap();
		// While targets are still being recomputed only inProgress is reported. Once they are
		// done, the deploy-now result is merged in, and putAll lets any same-named key from that
		// map overwrite targetCalculation.
		boolean isInprogress = TargetHandler.isTargetsUpdateInProgress(collectionId);
		if(isInprogress){
			deployStatusMap.put("targetCalculation","inProgress");
		}else{
			deployStatusMap.put("targetCalculation","completed");
			deployStatusMap.putAll(cfgDeployService.initiateDeployNowIfTargetCountIsLess(collectionId));
		}
		return deployStatusMap;
	}
	
	
	@GET
	@Path("{collectionId}/targets")
	@ValidCollection
	@ValidDataSharing
	@ValidCollectionRole
	@CustomerSegmented(requireCustomerID = true)
	@Produces("application/targets.v1+json")
	public List getTargetCompList(@Context ContainerRequestContext requestContext, @PathParam("collectionId") Long collectionId, @DefaultValue("0") @QueryParam("offset") Integer offset, @DefaultValue("30") @QueryParam("limit") Integer limit, @DefaultValue("") @QueryParam("filter") String filter) throws DCAPIException {
		String customerIDStr=(String)requestContext.getProperty("X-Customer");
		// Targets are paged with the usual offset 0, limit 30 and empty filter defaults.
		return cfgDeployService.getTargetComputerList(collectionId, offset, limit, filter);
	}
	
	@POST
	@Path("{collectionId}/initiateDeployNow")
	@CustomerSegmented
	@ValidCollection
	@ValidCollectionTargetScope
	@ValidCollectionRole
	@ValidDataSharing
	@Consumes("application/targetList.v1+json")
	@Produces("application/deployNowStatus.v1+json")
	public Map intiateDeployNow(@PathParam("collectionId") Long collectionId, @Context SecurityContext securityContext, Map postData) throws DCAPIException {
		HashMap deployStatusMap = new HashMap();
		ConfigHandler confHandler = new ConfigHandler();
		// Each entry is turned into a Long through its string form, so numbers and numeric strings
		// both work: [101, "102"] gives [101, 102]. A missing resourceIdList throws on the loop.
		List resObjList = (List)postData.get("resourceIdList");
		List resList = new ArrayList();
		for(Object resId :resObjList){
			resList.add(Long.parseLong(resId.toString()));
		}
		// success is reported once initiateOnDemandTask returns; an exception from it propagates
		// instead.
		confHandler.initiateOnDemandTask(collectionId,resList);
		deployStatusMap.put("status","success");
		return deployStatusMap;
	}

	@POST
	@Path("secureUSB/addExcludeDevice")
	@CustomerSegmented(requireCustomerID = true)
	@Consumes("application/deviceDetails.v1+json")
	@Produces("application/excludeDeviceStatus.v1+json")
	public Map addUSBExcludeDevice(Map exDeviceMap, @Context ContainerRequestContext requestContext) throws DCAPIException {
		DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
		String customerIdStr = requestContext.getHeaderString("X-Customer");
		// The customer is taken from the header with the default fallback, and the device map goes
		// to the service unchanged.
		Long customerId = (customerIdStr != null && !customerIdStr.equalsIgnoreCase("all")) ? Long.parseLong(customerIdStr) : CustomerInfoUtil.getInstance().getDefaultCustomer();
		return cfgService.addOrUpdateUsbExcludeDevices(exDeviceMap, customerId );
	}
	
	@GET
	@Path("secureUSB/{deviceName}/excludeDevicesList")
	@CustomerSegmented(requireCustomerID = true)
	@Produces("application/excludeDevicesList.v1+json")
	public List getUSBExcludeDevicesList(@PathParam("deviceName") String deviceName,  @Context ContainerRequestContext requestContext) throws DCAPIException {
		// The USB utility is built per call; the device name from the path selects which excluded
		// list is returned.
		SecureUSBConfigUtil secUsbCfgUtil = new SecureUSBConfigUtil();
		String customerIdStr = requestContext.getHeaderString("X-Customer");
		Long customerId = (customerIdStr != null && !customerIdStr.equalsIgnoreCase("all")) ? Long.parseLong(customerIdStr) : CustomerInfoUtil.getInstance().getDefaultCustomer();
		return secUsbCfgUtil.getUsbExcludeDevicesList( deviceName, customerId );
	}

	@GET
	@Path("{collectionId}/{resourceId}/yetToApplyRemarks")
	@ValidCollection
	@ValidDataSharing
	@CustomerSegmented(requireCustomerID = true)
	@Produces("application/excludeDevicesList.v1+json")
	public HashMap getYetToApplyRemarks(@PathParam("collectionId") Long collectionId, @PathParam("resourceId") Long resourceid, @QueryParam("viewName") String viewName, @Context ContainerRequestContext requestContext) throws DCAPIException {
		HashMap yetToApp = new HashMap();
		String customerIdStr = requestContext.getHeaderString("X-Customer");
		Long customerId = (customerIdStr != null && !customerIdStr.equalsIgnoreCase("all")) ? Long.parseLong(customerIdStr) : CustomerInfoUtil.getInstance().getDefaultCustomer();
		// The remarks come from the collection, resource and view name alone.
		yetToApp = configUtil.getRemarksYetToApply(collectionId, resourceid,viewName);
		return yetToApp;
	}

	@GET
	@Path("secureUSB/{collectionId}/type")
	@ValidCollection
	@ValidDataSharing
	@CustomerSegmented(requireCustomerID = true)
	@ValidCollectionTargetScope
	@Produces("application/usbConfigDetails.v1+json")
	public HashMap getSecureUSBConfigType(@PathParam("collectionId") Long collectionId, @Context ContainerRequestContext requestContext) throws DCAPIException {
		HashMap usbCfgDetails = new HashMap();
		String customerIdStr = requestContext.getHeaderString("X-Customer");
		Long customerId = (customerIdStr != null && !customerIdStr.equalsIgnoreCase("all")) ? Long.parseLong(customerIdStr) : CustomerInfoUtil.getInstance().getDefaultCustomer();
		// The static lookup returns the secure USB type details for the collection; the fresh map
		// above is discarded.
		usbCfgDetails = ConfigUtil.getSecureUSBConfigTypeOfConfig(collectionId);
		return usbCfgDetails;
	}
	
	@GET
	@Path("usbUsage")
	@CustomerSegmented(requireCustomerID = true)
	@Produces("application/usbUsageDetails.v1+json")
	public HashMap getUSBUsageDetails(@Context ContainerRequestContext requestContext) throws DCAPIException {
		HashMap configMap = new HashMap();
		String customerIdStr = requestContext.getHeaderString("X-Customer");
		Long customerId = (customerIdStr != null && !customerIdStr.equalsIgnoreCase("all")) ? Long.parseLong(customerIdStr) : CustomerInfoUtil.getInstance().getDefaultCustomer();
		// Stored as the string "true" or "false", reporting whether InvUSBDeviceEvents has no rows
		// when checked on its DEVICE_EVENT_TYPE column.
		configMap.put("isEmpty", Boolean.toString(CoreDBUtil.checkIfTableEmpty("InvUSBDeviceEvents", null, Column.getColumn("InvUSBDeviceEvents","DEVICE_EVENT_TYPE"))));
		Properties settingsProp =  USBDataUtil.getInstance().getUsbSettings(customerId);
		// Properties.get returns null when the key is missing, and HashMap keeps that null in the
		// response.
		configMap.put("isUSBReportEnabled", settingsProp.get("USB_REPORT_ENABLED"));
		return configMap;
	}
	
	@GET
	@Path("{configDataId}/{resourceId}/customScriptConfigLog")
	@CustomerSegmented
	@Produces("application/octet-stream")
	public Response getUSBUsageDetails(@PathParam("configDataId") Long configDataId, @PathParam("resourceId") Long resourceId, @Context ContainerRequestContext requestContext) throws DCAPIException {
		// Despite sharing a method name with the USB usage handler, this overload streams a custom
		// script log for one config data and resource pair.
		String filePath = ScriptLogUtil.getLogFile(configDataId, resourceId);
		// The file is served only when a path was resolved and the file exists; otherwise the
		// request ends with 400.
		if(filePath != null && ApiFactory.getFileAccessAPI().isFileExists(filePath))
		{
			String fileName = ApiFactory.getFileAccessAPI().getFileName(filePath);
			// The file name goes in both Content-Disposition and X-FileName, and the body is
			// streamed from the path rather than loaded into memory.
			Response response = Response.ok().header("Content-Disposition","attachment;filename=\"" + fileName + "\"")
						.header("X-FileName",fileName)
						.entity(new FileStreamingOutput(filePath)).build();
			return response;
		}
		throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.RESOURCE_NOT_AVAILABLE, "dc.rest.api_customField_not_found");
	}
	
    /**
     * Refreshes the status of the given collection.
     * @param collectionId
     * @param requestContext
     */
	@GET
	@Path("{collectionId}/status")
	@CustomerSegmented
	@ValidCollection
	@ValidDataSharing
	@Produces("application/configStatusUpdate.v1+json")
	public Map deployModifiedCollection(@PathParam("collectionId") Long collectionId, @Context ContainerRequestContext requestContext) throws DCAPIException {
		// This GET overload shares its name with the POST deploy handler; Java tells them apart by
		// their parameters.
		HashMap configMap = new HashMap();
		try{
			 CollectionStatusHandler.getInstance().refreshCollectionStatus(collectionId);
		}
		catch(Exception ex){
			 // Any failure while refreshing becomes a generic internal-error DCAPIException.
			 throw new DCAPIException(DCAPIErrorCodes.CONFIG_INTERNAL_ERROR,"dc.mdm.db.agent.location.error_msg.internal_error");
		}
		configMap.put("refreshStatus", "success");
		return configMap;
	}
	
	@GET
	@Path("{resourceId}/USBDeviceStatus")
	@Produces("application/USBDeviceStatus.v1+json")
	public Map getUSBDeviceStatus(@PathParam("resourceId") Long resourceId, @Context ContainerRequestContext requestContext) throws Exception {
		DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
		// The resource type decides which of the two scope checks below applies.
		int resourceType = ResourceDataProvider.getResourceType(resourceId);
		boolean allScope = dcUser.isUserInRole("All_Managed_Computer");
		boolean isTaskSharingEnabled = Boolean.parseBoolean(UserMgmtUtil.getUserMgmtParameter("ENABLE_TASK_SHARING"));
		// Type 2 is refused unless the caller holds All_Managed_Computer or task sharing is on.
		// For example, no role and sharing off gives 401.
		if (!allScope && !isTaskSharingEnabled && resourceType == 2) {
			throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "Selected User is not under this User scope");
		}
		// Type 1 is refused unless task sharing is on or SMPUtil authorizes the resource against
		// the list [1]. Other types skip both checks.
		if (!isTaskSharingEnabled && resourceType == 1 && !SMPUtil.isAuthorizedResource(resourceId,Arrays.asList(new Integer[]{1}))) {
			throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "Selected computer is not under this User scope");
		}
		
		return USBDataUtil.getInstance().getDeviceStatusSummaryForResource(resourceId);
	}

	@GET
	@Path("validateDeploymentDateTime")
	@Produces("application/deploymentStatus.v1+json")
	public Map calculateDepTime(@QueryParam("installAfterDateTime") String  installAfterDateTime, @QueryParam("templateID") Long templateID, @Context ContainerRequestContext requestContext) throws DCAPIException
	{
		// Note the argument order: the template ID comes first, then the date-time string, which
		// may be null when omitted.
		return configUtil.checkDeploymentTime(templateID,installAfterDateTime);
	}	
	@GET
	@Path("deprecatedConfigs/available")
	@CustomerSegmented
	@Produces("application/deprecatedConfig.v1+json")	
	public Map deprecatedConfig(@Context ContainerRequestContext requestContext) throws DCAPIException{
		String customerIdStr = requestContext.getHeaderString("X-Customer");
		Long customerId = (customerIdStr != null && !customerIdStr.equalsIgnoreCase("all")) ? Long.parseLong(customerIdStr) : CustomerInfoUtil.getInstance().getDefaultCustomer();
		// The customer comes from the header, with the default when it is missing or "all".
		return configUtil.isDeprecatedConfigAvail(customerId);
	}
	@GET
	@Path("configDetailsList")
	@CustomerSegmented
	@Produces("application/configDetailsList.v1+json")	
	public Map ConfigurationDetailsList(@Context ContainerRequestContext requestContext) throws DCAPIException{
		String customerIdStr = requestContext.getHeaderString("X-Customer");
		Long customerId = (customerIdStr != null && !customerIdStr.equalsIgnoreCase("all")) ? Long.parseLong(customerIdStr) : CustomerInfoUtil.getInstance().getDefaultCustomer();
		// The customer comes from the header with the default fallback, and the returned map is
		// passed through as is.
		return configUtil.getConfigDetailsMap(customerId);
	}
	@GET
	@Path("retainSessionStatus")
	@Produces("application/retainSessionStatus.v1+json")
	public Map retainSessionStatus(){
		HashMap status = new HashMap();
		// Always answers success; nothing else in this handler has an effect.
		status.put("status", "success");
		return status;
	}
	@GET
	@Path("getLogPostOfCustomScript")
	@Produces("application/getLogPostOfCustomScript.v1+json")
	public Map getLogPostOfCustomScript(@Context ContainerRequestContext containerRequestContext){
		HashMap<String, Boolean> returnMap = new HashMap<>();
		// Reports the static flag from ConfigurationUtil under the isgetPostRefreshStatus key.
		returnMap.put("isgetPostRefreshStatus", ConfigurationUtil.isLogPostOfScriptEnabled());
		return returnMap;
	}
    /**
     * Returns the file uploaded for a config field.
     * @param fileId fileId of the file corresponding to config field.
     * @param requestContext Container Request Context
     */
    @GET
    @Path("{fileId}/file")
    @CustomerSegmented
    @Produces("application/octet-stream")
    public Response getConfigFile(@PathParam("fileId")Long fileId,@Context ContainerRequestContext requestContext) throws DCAPIException {
		String customerIdStr = requestContext.getHeaderString("X-Customer");
		Long customerId = (customerIdStr != null && !customerIdStr.equalsIgnoreCase("all")) ? Long.parseLong(customerIdStr) : CustomerInfoUtil.getInstance().getDefaultCustomer();
    	// The customer is passed along with the file ID, and the Response is built entirely by
    	// configUtil.
    	return configUtil.getConfigFile(fileId, customerId);
    }
	@POST
	@Path("deployScriptImmediately")
	@CustomerSegmented
	@Consumes("application/deployScriptImmediately.v1+json")
	@Produces("application/configDeployStatus.v1+json")
	public Hashtable  scriptResourceAction( Map data,@Context ContainerRequestContext requestContext) throws Exception{
		DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
		// Parsing treats a missing parameter as false. The action is allowed if the
		// SCRIPT_RESOURCE_ACTION parameter is true or the caller manages all computers; otherwise
		// a warning is logged and an internal-error DCAPIException is thrown.
		if(!Boolean.parseBoolean(SyMUtil.getSyMParameterFromDB("SCRIPT_RESOURCE_ACTION")) && !DCCoreUserHandler.isUserManagingAllComputers(dcUser.getLoginID())){
			configlog.log(Level.WARNING, "No access to deploy scripts from resource action! Contact support to make this feature work.");
			throw new DCAPIException(DCAPIErrorCodes.CONFIG_INTERNAL_ERROR,"dc.mdm.db.agent.location.error_msg.internal_error");
		}
		String customerIdStr = requestContext.getHeaderString("X-Customer");
		Long customerId = (customerIdStr != null && !customerIdStr.equalsIgnoreCase("all")) ? Long.parseLong(customerIdStr) : CustomerInfoUtil.getInstance().getDefaultCustomer();

		// String.valueOf turns a missing key into "null", which makes parseLong throw
		// NumberFormatException; numbers and numeric strings both parse.
		Long resourceId = Long.parseLong(String.valueOf(data.get("resourceId")));
		Long scriptId = Long.parseLong(String.valueOf(data.get("scriptId")));
		Map customScriptMap = configUtil.getCustomScriptMap(resourceId, scriptId,customerId);
		// configId must be stored as an Integer for the unboxing cast to succeed.
		int configId = (int)customScriptMap.get("configId");
		Map configFieldsMap = (Map)customScriptMap.get("customScriptFieldsMap");

		// The prepared script fields go through ConfigDeployController.deployConfiguration with
		// the flag true. Its result table must carry a Long collectionId, which the next step
		// needs.
		Hashtable returnTable = cfgDeployController.deployConfiguration(configId, true, configFieldsMap, requestContext);
		// Deploy-now can only start after the collection exists, so it follows deployConfiguration
		// and uses the ID that call returned.
		configUtil.initiateDeployNow((Long)returnTable.get("collectionId"));
		// The table from deployConfiguration is returned to the client as is.
		return returnTable;
	}

	@GET
	@Path("collnIdsList")
	@CustomerSegmented
	@Produces("application/collnIdList.v1+json")
	public Map CollectionIdsList(@QueryParam("migrateAllTechTasks") Boolean migrateAllTechTasks, @Context ContainerRequestContext requestContext, @Context SecurityContext securityContext) throws SyMException, DataAccessException {
		String customerIdStr = requestContext.getHeaderString("X-Customer");
		Long customerId = (customerIdStr != null && !customerIdStr.equalsIgnoreCase("all")) ? Long.parseLong(customerIdStr) : CustomerInfoUtil.getInstance().getDefaultCustomer();
		DCUser dcUser = (DCUser) securityContext.getUserPrincipal();
		Long userId = dcUser.getUserID();
		Long loginID = dcUser.getLoginID();
		// A null migrateAllTechTasks counts as false. All users holding All_Managed_Computer are
		// used only when the flag is true and the caller is mapped to neither a custom group nor
		// RO; otherwise just the caller's own user ID is used.
		if(migrateAllTechTasks !=null && migrateAllTechTasks && !DCCoreUserHandler.isUserMappedWithCustomGroup(loginID) && !DCCoreUserHandler.isUserMappedWithRO(loginID))
		{
			return  configUtil.getCollnIdsList(DMUserHandler.getUserIDsForAAARoleNames(Arrays.asList("All_Managed_Computer")),customerId);
		}
		else
		{
			return  configUtil.getCollnIdsList(Arrays.asList(userId),customerId);
		}
	}

	@GET
	@Path("getConfigCount")
	@CustomerSegmented
	@Produces("application/configCount.v1+json")
	public Map configCount(@Context ContainerRequestContext requestContext) throws SyMException {
		// The whole request context is handed over, so configUtil resolves any customer or user
		// details itself.
		return configUtil.getConfigCount(requestContext);
	}
}
