/*
 * Exposes REST endpoints under "configuration" that save a desktop configuration, either as a
 * draft or as a template, for Windows, Mac and Linux targets. Every endpoint picks a numeric
 * config id, mostly a fixed one per route and in a few routes one chosen from body fields or the
 * path, and hands it to saveConfig together with the "persistAs" query value, the JSON body bound
 * to a Map and the request context. saveConfig runs one fixed sequence: validate the fields for
 * that id, resolve the customer and user, stamp extra keys into the map, check storage, check
 * whether a package is archived, then persist through ConfigDeployService. The body map is shared
 * and mutated along this path, so anything an endpoint or saveConfig puts into it is visible to
 * every later check and to the persistence call.
 */
package com.me.dc.configuration.api.v1.controller;

import com.adventnet.i18n.I18N;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.swpackage.util.SWPackageUtil;
import com.me.dc.common.api.annotations.CustomerSegmented;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.configuration.api.v1.service.ConfigDeployService;
import com.me.dc.configuration.api.v1.util.ConfigCollectionUtil;
import com.me.dc.configuration.core.SingleConfigUtil;
import com.me.dc.integration.mdm.ModernConfigurationHandler;
import com.me.dc.uac.api.v1.model.DCUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.logging.Logger;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

@Path("configuration")
@CustomerSegmented(requireCustomerID=true)
public class ConfigPersistController {

	/**
	 * Used twice in saveConfig: first for the storage check, then for the actual draft or template
	 * persistence.
	 */
	ConfigDeployService deployService = new ConfigDeployService();
	/**
	 * Used only to read the MIME version out of the request's content type before it is stored in
	 * the body map.
	 */
	ConfigCollectionUtil cfgUtil = ConfigCollectionUtil.getInstance();
	/**
	 * Used only for the first validation step, which checks the body fields against the config id
	 * before anything else runs.
	 */
	SingleConfigUtil util = SingleConfigUtil.getInstance();
	/**
	 * The logger category is the string given here, not this class's name, so log filters must
	 * match that string.
	 */
	Logger logger  = Logger.getLogger("ConfigDeployController");

	/**
	 * Common pipeline behind every endpoint; it returns the archive-check table when that check
	 * reports a status, otherwise the persistence result, or null when persistAs matches neither
	 * Draft nor Template. The validation, storage and archive checks run whatever the persistAs
	 * value, so a request with an unknown persistAs can still fail with one of their errors.
	 */
	public Hashtable saveConfig(int configId, String actionToPersist, ContainerRequestContext requestContext, Map configFieldsMap) throws DCAPIException {
		Hashtable returnTab = null;
		// Validation runs on the body exactly as it arrived (plus any keys the endpoint added),
		// before mimeVersion, configCategory and printConfigOneLiner are stamped in, so those
		// three keys cannot affect it.
		boolean isValidApiProps = util.checkValidApiProps(configFieldsMap, configId);
		if(!isValidApiProps){
			// Failed validation stops the request here with an invalid-input error and the generic
			// "input missing" message key, before the customer is resolved or the map is changed.
			throw new DCAPIException(DCAPIErrorCodes.CONFIG_INVALID_INPUT_DATA, "dc.config.errormsg.input_missing", new String[0]);
		}
		// The customer id comes from the "X-Customer" request property, not from the body; it is
		// read as a String, so a property of another type would fail this cast.
		String customerIDStr = (String)requestContext.getProperty("X-Customer");
		// The caller is taken from the security context's principal, which must be a DCUser for
		// this cast to succeed; the same object is passed to the archive check and to persistence.
		DCUser dcUser = (DCUser)requestContext.getSecurityContext().getUserPrincipal();
		// Null or "all" (any case) falls back to the default customer; otherwise the text is
		// parsed, e.g. "12" gives 12L, while a non-numeric value throws NumberFormatException,
		// which is not turned into a DCAPIException here.
		Long customerID = ((customerIDStr!=null) && !customerIDStr.equalsIgnoreCase("all"))?Long.parseLong(customerIDStr) : CustomerInfoUtil.getInstance().getDefaultCustomer();
		// The version is derived from the request's content type so that later steps know which
		// payload version the client used.
		String version = cfgUtil.getMimeVersionFromContentType(requestContext);
		// These puts overwrite any client-supplied values under the same three keys, so a body
		// cannot choose its own mimeVersion, configCategory or printConfigOneLiner.
		configFieldsMap.put("mimeVersion", version);
		configFieldsMap.put("configCategory", 1);
		configFieldsMap.put("printConfigOneLiner", true);
		// The storage check sees the map after stamping, and receives the config id widened to
		// long.
		boolean isStorageAvailable = deployService.checkStorageAvailable(configFieldsMap, (long)configId);
		if(!isStorageAvailable){
			// Unlike the other errors in this method, this one sets HTTP 413 explicitly, paired
			// with the internal-server-error code and the storage-full message key.
			throw new DCAPIException(Response.Status.REQUEST_ENTITY_TOO_LARGE, DCAPIErrorCodes.INTERNAL_SERVER_ERROR, "ems.rest.api_storage_full", new String[0]);
		}
		try {
			// The body map is cast to HashMap for this call; a Map of another type fails the cast
			// inside the try and so comes back as the internal-error response below, as does any
			// failure of the I18N message lookup.
			Hashtable archivedTable = SWPackageUtil.getInstance().isPkgArchived((HashMap)configFieldsMap, "SW-CONFIG", I18N.getMsg("dc.sd.sw.archived.save",new Object[0]), dcUser);
			// Only a status that is present and non-empty counts; in that case the archive table
			// itself becomes the response and nothing is persisted.
			if(archivedTable.get("status")!=null && !archivedTable.get("status").equals("")){
				return archivedTable;
			}
		}catch(Exception e){
			throw new DCAPIException(DCAPIErrorCodes.CONFIG_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
		}
		// persistAs is compared without regard to case. A missing value, like any value other
		// than Draft or Template, skips both branches, and the method returns null with nothing
		// persisted.
		if("Draft".equalsIgnoreCase(actionToPersist)){
			// deployAction is set just before the call so the persistence step receives "Save" for
			// drafts; it overwrites any deployAction the client sent.
			configFieldsMap.put("deployAction", "Save");
			returnTab = deployService.persistConfiguration(customerID, configFieldsMap, dcUser);
		}
		else if("Template".equalsIgnoreCase(actionToPersist)){
			// For templates the action is "SaveTemplate" and a separate service method handles
			// persistence, with the same customer, map and user as the draft path.
			configFieldsMap.put("deployAction", "SaveTemplate");
			returnTab = deployService.persistConfigAsTemplate(customerID, configFieldsMap, dcUser);
		}
		// Null here means persistAs was absent or unrecognised, which still follows the
		// validation, storage and archive checks above.
		return returnTab;
	}

	/**
	 * Mac routes in this group map to fixed ids in the 400s (this one 414); the Produces type is
	 * the shared persist-status type used by every route except the modern Mac one.
	 */
	@POST
	@Path("/mac/messageBox")
	@Consumes("application/persistMacMessageBox.v1+json")
	@Produces("application/configPersistStatus.v1+json")
	public Hashtable saveMacMessageConfig(@QueryParam("persistAs") String actionToPersist, Map configFieldsMap, @Context ContainerRequestContext requestContext) throws DCAPIException {
		int configId = 414;
		return saveConfig(configId, actionToPersist, requestContext, configFieldsMap);
	}

	/**
	 * Mac Gatekeeper settings save under id 405; the route does nothing besides fixing the id and
	 * delegating.
	 */
	@POST
	@Path("/mac/gateKeeper")
	@Consumes("application/persistMacGateKeeper.v1+json")
	@Produces("application/configPersistStatus.v1+json")
	public Hashtable saveMacGateKeeperConfig(@QueryParam("persistAs") String actionToPersist, Map configFieldsMap, @Context ContainerRequestContext requestContext) throws DCAPIException {
		int configId = 405;
		return saveConfig(configId, actionToPersist, requestContext, configFieldsMap);
	}

	/**
	 * Login window settings use id 406.
	 */
	@POST
	@Path("/mac/loginWindow")
	@Consumes("application/persistMacLoginWindow.v1+json")
	@Produces("application/configPersistStatus.v1+json")
	public Hashtable saveMacLoginWindowConfig(@QueryParam("persistAs") String actionToPersist, Map configFieldsMap, @Context ContainerRequestContext requestContext) throws DCAPIException {
		int configId = 406;
		return saveConfig(configId, actionToPersist, requestContext, configFieldsMap);
	}

	/**
	 * System preference settings use id 407.
	 */
	@POST
	@Path("/mac/sysPreference")
	@Consumes("application/persistMacSysPreference.v1+json")
	@Produces("application/configPersistStatus.v1+json")
	public Hashtable saveMacSysPreferenceConfig(@QueryParam("persistAs") String actionToPersist, Map configFieldsMap, @Context ContainerRequestContext requestContext) throws DCAPIException {
		int configId = 407;
		return saveConfig(configId, actionToPersist, requestContext, configFieldsMap);
	}

	/**
	 * Login items use id 408.
	 */
	@POST
	@Path("/mac/loginItems")
	@Consumes("application/persistMacLoginItems.v1+json")
	@Produces("application/configPersistStatus.v1+json")
	public Hashtable saveMacLoginItemsConfig(@QueryParam("persistAs") String actionToPersist, Map configFieldsMap, @Context ContainerRequestContext requestContext) throws DCAPIException {
		int configId = 408;
		return saveConfig(configId, actionToPersist, requestContext, configFieldsMap);
	}

	/**
	 * Energy saver uses id 410, while the network share route after it uses 409, so ids do not
	 * follow route order.
	 */
	@POST
	@Path("/mac/energySaver")
	@Consumes("application/persistMacEnergySaver.v1+json")
	@Produces("application/configPersistStatus.v1+json")
	public Hashtable saveMacEnergySaverConfig(@QueryParam("persistAs") String actionToPersist, Map configFieldsMap, @Context ContainerRequestContext requestContext) throws DCAPIException {
		int configId = 410;
		return saveConfig(configId, actionToPersist, requestContext, configFieldsMap);
	}

	/**
	 * Network share uses id 409.
	 */
	@POST
	@Path("/mac/networkShare")
	@Consumes("application/persistMacNetworkShare.v1+json")
	@Produces("application/configPersistStatus.v1+json")
	public Hashtable saveMacNetworkShareConfig(@QueryParam("persistAs") String actionToPersist, Map configFieldsMap, @Context ContainerRequestContext requestContext) throws DCAPIException {
		int configId = 409;
		return saveConfig(configId, actionToPersist, requestContext, configFieldsMap);
	}

	/**
	 * Mac fonts use id 411, distinct from the Windows font id 137.
	 */
	@POST
	@Path("/mac/font")
	@Consumes("application/persistMacFont.v1+json")
	@Produces("application/configPersistStatus.v1+json")
	public Hashtable saveMacFontConfig(@QueryParam("persistAs") String actionToPersist, Map configFieldsMap, @Context ContainerRequestContext requestContext) throws DCAPIException {
		int configId = 411;
		return saveConfig(configId, actionToPersist, requestContext, configFieldsMap);
	}

	/**
	 * Mac custom scripts use id 415; the Linux and Windows script routes use 815 and 121.
	 */
	@POST
	@Path("/mac/customScript")
	@Consumes("application/persistMacCustomScript.v1+json")
	@Produces("application/configPersistStatus.v1+json")
	public Hashtable saveMacCustomScriptConfig(@QueryParam("persistAs") String actionToPersist, Map configFieldsMap, @Context ContainerRequestContext requestContext) throws DCAPIException {
		int configId = 415;
		return saveConfig(configId, actionToPersist, requestContext, configFieldsMap);
	}
	
	/**
	 * Web shortcuts use id 413.
	 */
	@POST
	@Path("/mac/webShortcut")
	@Consumes("application/persistMacWebShortcut.v1+json")
	@Produces("application/configPersistStatus.v1+json")
	public Hashtable saveMacWebShortcutConfig(@QueryParam("persistAs") String actionToPersist, Map configFieldsMap, @Context ContainerRequestContext requestContext) throws DCAPIException {
		int configId = 413;
		return saveConfig(configId, actionToPersist, requestContext, configFieldsMap);
	}

	/**
	 * Mac file and folder operations use id 416; the Windows route for the same operation uses
	 * 130.
	 */
	@POST
	@Path("/mac/fileFolderOperation")
	@Consumes("application/persistMacFileFolderOperation.v1+json")
	@Produces("application/configPersistStatus.v1+json")
	public Hashtable saveMacFileFolderConfig(@QueryParam("persistAs") String actionToPersist, Map configFieldsMap, @Context ContainerRequestContext requestContext) throws DCAPIException {
		int configId = 416;
		return saveConfig(configId, actionToPersist, requestContext, configFieldsMap);
	}

	/**
	 * Mac user management uses id 417.
	 */
	@POST
	@Path("/mac/userMgmt")
	@Consumes("application/persistMacUserMgmt.v1+json")
	@Produces("application/configPersistStatus.v1+json")
	public Hashtable saveMacUserMgmtConfig(@QueryParam("persistAs") String actionToPersist, Map configFieldsMap, @Context ContainerRequestContext requestContext) throws DCAPIException {
		int configId = 417;
		return saveConfig(configId, actionToPersist, requestContext, configFieldsMap);
	}

	/**
	 * Wallpaper uses id 418, the last of the fixed Mac ids here.
	 */
	@POST
	@Path("/mac/wallpaper")
	@Consumes("application/persistMacWallpaper.v1+json")
	@Produces("application/configPersistStatus.v1+json")
	public Hashtable saveMacWallpaperConfig(@QueryParam("persistAs") String actionToPersist, Map configFieldsMap, @Context ContainerRequestContext requestContext) throws DCAPIException {
		int configId = 418;
		return saveConfig(configId, actionToPersist, requestContext, configFieldsMap);
	}

	/**
	 * Linux routes use fixed ids in the 800s; the message box here uses 814.
	 */
	@POST
	@Path("/linux/messageBox")
	@Consumes("application/persistLinuxMessageBox.v1+json")
	@Produces("application/configPersistStatus.v1+json")
	public Hashtable saveLinuxMessageConfig(@QueryParam("persistAs") String actionToPersist, Map configFieldsMap, @Context ContainerRequestContext requestContext) throws DCAPIException {
		int configId = 814;
		return saveConfig(configId, actionToPersist, requestContext, configFieldsMap);
	}

	/**
	 * Linux custom scripts use id 815.
	 */
	@POST
	@Path("/linux/customScript")
	@Consumes("application/persistLinuxCustomScript.v1+json")
	@Produces("application/configPersistStatus.v1+json")
	public Hashtable saveLinuxCustomScriptConfig(@QueryParam("persistAs") String actionToPersist, Map configFieldsMap, @Context ContainerRequestContext requestContext) throws DCAPIException {
		int configId = 815;
		return saveConfig(configId, actionToPersist, requestContext, configFieldsMap);
	}

	/**
	 * Windows routes use ids between 100 and 199; alerts use 125.
	 */
	@POST
	@Path("/windows/alert")
	@Consumes("application/persistWindowsAlert.v1+json")
	@Produces("application/configPersistStatus.v1+json")
	public Hashtable saveWindowsAlertConfig(@QueryParam("persistAs") String actionToPersist, Map configFieldsMap, @Context ContainerRequestContext requestContext) throws DCAPIException {
		int configId = 125;
		return saveConfig(configId, actionToPersist, requestContext, configFieldsMap);
	}

	/**
	 * Browser settings use id 100, the lowest Windows id in this class.
	 */
	@POST
	@Path("/windows/browser")
	@Consumes("application/persistWindowsBrowser.v1+json")
	@Produces("application/configPersistStatus.v1+json")
	public Hashtable saveWindowsBrowserConfig(@QueryParam("persistAs") String actionToPersist, Map configFieldsMap, @Context ContainerRequestContext requestContext) throws DCAPIException {
		int configId = 100;
		return saveConfig(configId, actionToPersist, requestContext, configFieldsMap);
	}

	/**
	 * Common folder redirection uses 107, separate from the per-user folder redirection id 106.
	 */
	@POST
	@Path("/windows/commonFolderRedirection")
	@Consumes("application/persistWindowsCommonFolderRedirection.v1+json")
	@Produces("application/configPersistStatus.v1+json")
	public Hashtable saveWindowsCmnFolderRedirectionConfig(@QueryParam("persistAs") String actionToPersist, Map configFieldsMap, @Context ContainerRequestContext requestContext) throws DCAPIException {
		int configId = 107;
		return saveConfig(configId, actionToPersist, requestContext, configFieldsMap);
	}

	/**
	 * Windows custom scripts use id 121.
	 */
	@POST
	@Path("/windows/customScript")
	@Consumes("application/persistWindowsCustomScript.v1+json")
	@Produces("application/configPersistStatus.v1+json")
	public Hashtable saveWindowsCustomScriptConfig(@QueryParam("persistAs") String actionToPersist, Map configFieldsMap, @Context ContainerRequestContext requestContext) throws DCAPIException {
		int configId = 121;
		return saveConfig(configId, actionToPersist, requestContext, configFieldsMap);
	}

	/**
	 * Display settings are the only Windows route whose id depends on the body, chosen before
	 * saveConfig validates anything.
	 */
	@POST
	@Path("/windows/display")
	@Consumes("application/persistWindowsDisplay.v1+json")
	@Produces("application/configPersistStatus.v1+json")
	public Hashtable saveWindowsDisplayConfig(@QueryParam("persistAs") String actionToPersist, Map configFieldsMap, @Context ContainerRequestContext requestContext) throws DCAPIException {
		int configId = 102;
		// configType must be present: a missing key makes the next line throw
		// NullPointerException; "computer" in any case switches to 132, any other value such as
		// "User" keeps 102.
		String configType = (String)configFieldsMap.get("configType");
		if(configType.equalsIgnoreCase("Computer")){
			configId = 132;//for computer level config
		}
		return saveConfig(configId, actionToPersist, requestContext, configFieldsMap);
	}

	/**
	 * Drive mapping uses id 103.
	 */
	@POST
	@Path("/windows/driveMap")
	@Consumes("application/persistWindowsDriveMap.v1+json")
	@Produces("application/configPersistStatus.v1+json")
	public Hashtable saveWindowsDriveMapConfig(@QueryParam("persistAs") String actionToPersist, Map configFieldsMap, @Context ContainerRequestContext requestContext) throws DCAPIException {
		int configId = 103;
		return saveConfig(configId, actionToPersist, requestContext, configFieldsMap);
	}

	/**
	 * Environment variables use id 105.
	 */
	@POST
	@Path("/windows/envVariable")
	@Consumes("application/persistWindowsEnvVariable.v1+json")
	@Produces("application/configPersistStatus.v1+json")
	public Hashtable saveWindowsEnvVariableConfig(@QueryParam("persistAs") String actionToPersist, Map configFieldsMap, @Context ContainerRequestContext requestContext) throws DCAPIException {
		int configId = 105;
		return saveConfig(configId, actionToPersist, requestContext, configFieldsMap);
	}

	/**
	 * Firewall settings use id 122.
	 */
	@POST
	@Path("/windows/firewall")
	@Consumes("application/persistWindowsFirewall.v1+json")
	@Produces("application/configPersistStatus.v1+json")
	public Hashtable saveWindowsFirewallConfig(@QueryParam("persistAs") String actionToPersist, Map configFieldsMap, @Context ContainerRequestContext requestContext) throws DCAPIException {
		int configId = 122;
		return saveConfig(configId, actionToPersist, requestContext, configFieldsMap);
	}

	/**
	 * Folder redirection uses id 106.
	 */
	@POST
	@Path("/windows/folderRedirection")
	@Consumes("application/persistWindowsFolderRedirection.v1+json")
	@Produces("application/configPersistStatus.v1+json")
	public Hashtable saveWindowsFolderRedirectionConfig(@QueryParam("persistAs") String actionToPersist, Map configFieldsMap, @Context ContainerRequestContext requestContext) throws DCAPIException {
		int configId = 106;
		return saveConfig(configId, actionToPersist, requestContext, configFieldsMap);
	}

	/**
	 * Windows fonts use id 137.
	 */
	@POST
	@Path("/windows/font")
	@Consumes("application/persistWindowsFont.v1+json")
	@Produces("application/configPersistStatus.v1+json")
	public Hashtable saveWindowsFontConfig(@QueryParam("persistAs") String actionToPersist, Map configFieldsMap, @Context ContainerRequestContext requestContext) throws DCAPIException {
		int configId = 137;
		return saveConfig(configId, actionToPersist, requestContext, configFieldsMap);
	}

	/**
	 * General settings use id 112.
	 */
	@POST
	@Path("/windows/general")
	@Consumes("application/persistWindowsGeneral.v1+json")
	@Produces("application/configPersistStatus.v1+json")
	public Hashtable saveWindowsGeneralConfig(@QueryParam("persistAs") String actionToPersist, Map configFieldsMap, @Context ContainerRequestContext requestContext) throws DCAPIException {
		int configId = 112;
		return saveConfig(configId, actionToPersist, requestContext, configFieldsMap);
	}

	/**
	 * Group management uses id 127.
	 */
	@POST
	@Path("/windows/groupManagement")
	@Consumes("application/persistWindowsGroupManagement.v1+json")
	@Produces("application/configPersistStatus.v1+json")
	public Hashtable saveWindowsGroupManagementConfig(@QueryParam("persistAs") String actionToPersist, Map configFieldsMap, @Context ContainerRequestContext requestContext) throws DCAPIException {
		int configId = 127;
		return saveConfig(configId, actionToPersist, requestContext, configFieldsMap);
	}

	/**
	 * Legal notice uses id 113.
	 */
	@POST
	@Path("/windows/legalNotice")
	@Consumes("application/persistWindowsLegalNotice.v1+json")
	@Produces("application/configPersistStatus.v1+json")
	public Hashtable saveWindowsLegalNoticeConfig(@QueryParam("persistAs") String actionToPersist, Map configFieldsMap, @Context ContainerRequestContext requestContext) throws DCAPIException {
		int configId = 113;
		return saveConfig(configId, actionToPersist, requestContext, configFieldsMap);
	}

	/**
	 * Office settings use id 101.
	 */
	@POST
	@Path("/windows/msOffice")
	@Consumes("application/persistWindowsMSOffice.v1+json")
	@Produces("application/configPersistStatus.v1+json")
	public Hashtable saveWindowsMSOfficeConfig(@QueryParam("persistAs") String actionToPersist, Map configFieldsMap, @Context ContainerRequestContext requestContext) throws DCAPIException {
		int configId = 101;
		return saveConfig(configId, actionToPersist, requestContext, configFieldsMap);
	}

	/**
	 * Outlook settings use id 108; the Exchange-profile route below uses 134.
	 */
	@POST
	@Path("/windows/msOutlook")
	@Consumes("application/persistWindowsMSOutlook.v1+json")
	@Produces("application/configPersistStatus.v1+json")
	public Hashtable saveWindowsMSOutlookConfig(@QueryParam("persistAs") String actionToPersist, Map configFieldsMap, @Context ContainerRequestContext requestContext) throws DCAPIException {
		int configId = 108;
		return saveConfig(configId, actionToPersist, requestContext, configFieldsMap);
	}

	/**
	 * Windows message box uses 117, while the Mac and Linux message boxes use 414 and 814.
	 */
	@POST
	@Path("/windows/messageBox")
	@Consumes("application/persistWindowsMessageBox.v1+json")
	@Produces("application/configPersistStatus.v1+json")
	public Hashtable saveWindowsMessageConfig(@QueryParam("persistAs") String actionToPersist, Map configFieldsMap, @Context ContainerRequestContext requestContext) throws DCAPIException {
		int configId = 117;
		return saveConfig(configId, actionToPersist, requestContext, configFieldsMap);
	}

	/**
	 * Outlook Exchange settings use id 134.
	 */
	@POST
	@Path("/windows/outlookExchange")
	@Consumes("application/persistWindowsOutlookExchange.v1+json")
	@Produces("application/configPersistStatus.v1+json")
	public Hashtable saveWindowsOutlookExchangeConfig(@QueryParam("persistAs") String actionToPersist, Map configFieldsMap, @Context ContainerRequestContext requestContext) throws DCAPIException {
		int configId = 134;
		return saveConfig(configId, actionToPersist, requestContext, configFieldsMap);
	}

	/**
	 * Path settings use id 104.
	 */
	@POST
	@Path("/windows/path")
	@Consumes("application/persistWindowsPath.v1+json")
	@Produces("application/configPersistStatus.v1+json")
	public Hashtable saveWindowsPathConfig(@QueryParam("persistAs") String actionToPersist, Map configFieldsMap, @Context ContainerRequestContext requestContext) throws DCAPIException {
		int configId = 104;
		return saveConfig(configId, actionToPersist, requestContext, configFieldsMap);
	}

	/**
	 * Permission management uses id 131.
	 */
	@POST
	@Path("/windows/permissionMgmt")
	@Consumes("application/persistWindowsPermissionMgmt.v1+json")
	@Produces("application/configPersistStatus.v1+json")
	public Hashtable saveWindowsPermissionMgmtConfig(@QueryParam("persistAs") String actionToPersist, Map configFieldsMap, @Context ContainerRequestContext requestContext) throws DCAPIException {
		int configId = 131;
		return saveConfig(configId, actionToPersist, requestContext, configFieldsMap);
	}

	/**
	 * Power management uses id 129.
	 */
	@POST
	@Path("/windows/powerMgmt")
	@Consumes("application/persistWindowsPowerMgmt.v1+json")
	@Produces("application/configPersistStatus.v1+json")
	public Hashtable saveWindowsPowerMgmtConfig(@QueryParam("persistAs") String actionToPersist, Map configFieldsMap, @Context ContainerRequestContext requestContext) throws DCAPIException {
		int configId = 129;
		return saveConfig(configId, actionToPersist, requestContext, configFieldsMap);
	}

	/**
	 * Scheduler settings use id 128.
	 */
	@POST
	@Path("/windows/scheduler")
	@Consumes("application/persistWindowsScheduler.v1+json")
	@Produces("application/configPersistStatus.v1+json")
	public Hashtable saveWindowsSchedulerConfig(@QueryParam("persistAs") String actionToPersist, Map configFieldsMap, @Context ContainerRequestContext requestContext) throws DCAPIException {
		int configId = 128;
		return saveConfig(configId, actionToPersist, requestContext, configFieldsMap);
	}

	/**
	 * Security policy uses id 111.
	 */
	@POST
	@Path("/windows/securityPolicy")
	@Consumes("application/persistWindowsSecurityPolicy.v1+json")
	@Produces("application/configPersistStatus.v1+json")
	public Hashtable saveWindowsSecurityPolicyConfig(@QueryParam("persistAs") String actionToPersist, Map configFieldsMap, @Context ContainerRequestContext requestContext) throws DCAPIException {
		int configId = 111;
		return saveConfig(configId, actionToPersist, requestContext, configFieldsMap);
	}

	/**
	 * Service settings use id 123.
	 */
	@POST
	@Path("/windows/services")
	@Consumes("application/persistWindowsServices.v1+json")
	@Produces("application/configPersistStatus.v1+json")
	public Hashtable saveWindowsServicesConfig(@QueryParam("persistAs") String actionToPersist, Map configFieldsMap, @Context ContainerRequestContext requestContext) throws DCAPIException {
		int configId = 123;
		return saveConfig(configId, actionToPersist, requestContext, configFieldsMap);
	}

	/**
	 * Its consumed type lacks the "Windows" word used by most Windows routes, so clients must send
	 * exactly "application/persistSharedPrinter.v1+json"; id is 119.
	 */
	@POST
	@Path("/windows/sharedPrinter")
	@Consumes("application/persistSharedPrinter.v1+json")
	@Produces("application/configPersistStatus.v1+json")
	public Hashtable saveWindowsSharedPrinterConfig(@QueryParam("persistAs") String actionToPersist, Map configFieldsMap, @Context ContainerRequestContext requestContext) throws DCAPIException {
		int configId = 119;
		return saveConfig(configId, actionToPersist, requestContext, configFieldsMap);
	}

	/**
	 * Windows user management uses id 126.
	 */
	@POST
	@Path("/windows/userMgmt")
	@Consumes("application/persistWindowsUserMgmt.v1+json")
	@Produces("application/configPersistStatus.v1+json")
	public Hashtable saveWindowsUserMgmtConfig(@QueryParam("persistAs") String actionToPersist, Map configFieldsMap, @Context ContainerRequestContext requestContext) throws DCAPIException {
		int configId = 126;
		return saveConfig(configId, actionToPersist, requestContext, configFieldsMap);
	}
	
	/**
	 * Certificate distribution uses id 135.
	 */
	@POST
	@Path("/windows/certificateDistribution")
	@Consumes("application/persistCertificateDistribution.v1+json")
	@Produces("application/configPersistStatus.v1+json")
	public Hashtable saveCertificateDistributeConfig(@QueryParam("persistAs") String actionToPersist, Map configFieldsMap, @Context ContainerRequestContext requestContext) throws DCAPIException {
		int configId = 135;
		return saveConfig(configId, actionToPersist, requestContext, configFieldsMap);
	}
	
	/**
	 * Shortcuts use id 114.
	 */
	@POST
	@Path("/windows/shortcut")
	@Consumes("application/persistShortcut.v1+json")
	@Produces("application/configPersistStatus.v1+json")
	public Hashtable saveShortcutConfig(@QueryParam("persistAs") String actionToPersist, Map configFieldsMap, @Context ContainerRequestContext requestContext) throws DCAPIException {
		int configId = 114;
		return saveConfig(configId, actionToPersist, requestContext, configFieldsMap);
	}

	/**
	 * Folder backup uses id 136.
	 */
	@POST
	@Path("/windows/folderBackup")
	@Consumes("application/persistFolderBackup.v1+json")
	@Produces("application/configPersistStatus.v1+json")
	public Hashtable saveFolderBackupConfig(@QueryParam("persistAs") String actionToPersist, Map configFieldsMap, @Context ContainerRequestContext requestContext) throws DCAPIException {
		int configId = 136;
		return saveConfig(configId, actionToPersist, requestContext, configFieldsMap);
	}

	/**
	 * Registry settings use id 110.
	 */
	@POST
	@Path("/windows/registry")
	@Consumes("application/persistRegistry.v1+json")
	@Produces("application/configPersistStatus.v1+json")
	public Hashtable saveRegistryConfig(@QueryParam("persistAs") String actionToPersist, Map configFieldsMap, @Context ContainerRequestContext requestContext) throws DCAPIException {
		int configId = 110;
		return saveConfig(configId, actionToPersist, requestContext, configFieldsMap);
	}

	/**
	 * IP printer uses id 120, next to the shared printer id 119.
	 */
	@POST
	@Path("/windows/ipPrinter")
	@Consumes("application/persistIPPrinter.v1+json")
	@Produces("application/configPersistStatus.v1+json")
	public Hashtable saveIPPrinterConfig(@QueryParam("persistAs") String actionToPersist, Map configFieldsMap, @Context ContainerRequestContext requestContext) throws DCAPIException {
		int configId = 120;
		return saveConfig(configId, actionToPersist, requestContext, configFieldsMap);
	}

	/**
	 * Launch application uses id 109.
	 */
	@POST
	@Path("/windows/launchApplication")
	@Consumes("application/persistLaunchApplication.v1+json")
	@Produces("application/configPersistStatus.v1+json")
	public Hashtable saveLaunchApplicationConfig(@QueryParam("persistAs") String actionToPersist, Map configFieldsMap, @Context ContainerRequestContext requestContext) throws DCAPIException {
		int configId = 109;
		return saveConfig(configId, actionToPersist, requestContext, configFieldsMap);
	}
	
	/**
	 * Windows file and folder operations use id 130.
	 */
	@POST
	@Path("/windows/fileFolderOperation")
	@Consumes("application/persistFileFolderOperation.v1+json")
	@Produces("application/configPersistStatus.v1+json")
	public Hashtable saveFileFolderConfig(@QueryParam("persistAs") String actionToPersist, Map configFieldsMap, @Context ContainerRequestContext requestContext) throws DCAPIException {
		int configId = 130;
		return saveConfig(configId, actionToPersist, requestContext, configFieldsMap);
	}
	
	/**
	 * Wi-Fi settings use id 133.
	 */
	@POST
	@Path("/windows/wifi")
	@Consumes("application/persistWindowsWifi.v1+json")
	@Produces("application/configPersistStatus.v1+json")
	public Hashtable saveWifiConfig(@QueryParam("persistAs") String actionToPersist, Map configFieldsMap, @Context ContainerRequestContext requestContext) throws DCAPIException {
		int configId = 133;
		return saveConfig(configId, actionToPersist, requestContext, configFieldsMap);
	}
	
	/**
	 * The consumed type begins with lower-case "windows", unlike the other Windows routes; media
	 * types are matched without regard to case, so either spelling reaches this route; id is 171.
	 */
	@POST
	@Path("/windows/secureUSB")
	@Consumes("application/persistwindowsSecureUSB.v1+json")
	@Produces("application/configPersistStatus.v1+json")
	public Hashtable saveSecureUSBConfig(@QueryParam("persistAs") String actionToPersist, Map configFieldsMap, @Context ContainerRequestContext requestContext) throws DCAPIException {
		int configId = 171;
		return saveConfig(configId, actionToPersist, requestContext, configFieldsMap);
	}
	
	/**
	 * Windows software uses id 124.
	 */
	@POST
	@Path("/windows/software")
	@Consumes("application/persistWindowsSoftware.v1+json")
	@Produces("application/configPersistStatus.v1+json")
	public Hashtable saveWindowsSoftwareConfig(@QueryParam("persistAs") String actionToPersist, Map configFieldsMap, @Context ContainerRequestContext requestContext) throws DCAPIException {
		int configId = 124;
		return saveConfig(configId, actionToPersist, requestContext, configFieldsMap);
	}
	
	/**
	 * Software routes for Mac and Linux sit directly under the prefix rather than under a platform
	 * segment; Mac software uses 451.
	 */
	@POST
	@Path("/macSoftware")
	@Consumes("application/persistMacSoftware.v1+json")
	@Produces("application/configPersistStatus.v1+json")
	public Hashtable saveMacSoftwareConfig(@QueryParam("persistAs") String actionToPersist, Map configFieldsMap, @Context ContainerRequestContext requestContext) throws DCAPIException {
		int configId = 451;
		return saveConfig(configId, actionToPersist, requestContext, configFieldsMap);
	}

	/**
	 * Linux software uses id 803.
	 */
	@POST
	@Path("/linuxSoftware")
	@Consumes("application/persistLinuxSoftware.v1+json")
	@Produces("application/configPersistStatus.v1+json")
	public Hashtable saveLinuxSoftwareConfig(@QueryParam("persistAs") String actionToPersist, Map configFieldsMap, @Context ContainerRequestContext requestContext) throws DCAPIException {
		int configId = 803;
		return saveConfig(configId, actionToPersist, requestContext, configFieldsMap);
	}
	
	/**
	 * Patch configs pick their id from the body, and continueDeployment is rewritten before
	 * saveConfig runs.
	 */
	@POST
	@Path("/patch")
	@Consumes("application/persistPatch.v1+json")
	@Produces("application/configPersistStatus.v1+json")
	public Hashtable savePatchConfig(@QueryParam("persistAs") String actionToPersist, Map configFieldsMap, @Context ContainerRequestContext requestContext) throws DCAPIException {
		int configId = 151;
		// Only the first entry of configDetails is read; the casts need an ArrayList holding a
		// HashMap, an empty list throws IndexOutOfBoundsException, and a missing configName or
		// platform throws NullPointerException when compared.
		String platformType = (String)configFieldsMap.get("platform");
		ArrayList configDetails = (ArrayList)configFieldsMap.get("configDetails");
		HashMap configDetail = (HashMap)configDetails.get(0);
		String configName = (String)configDetail.get("configName");
		// Uninstall is tested first, so it wins over platform: platform "mac" with configName
		// "PATCH_UNINSTALL" gives 153, not 401.
		if(configName.equalsIgnoreCase("PATCH_UNINSTALL")){
			configId = 153;
		}
		else if(platformType.equalsIgnoreCase("windows")){
			configId = 151;
		}
		else if(platformType.equalsIgnoreCase("mac")){
			configId = 401;
		}
		else if(platformType.equalsIgnoreCase("linux")){
			configId = 800;
		}
		// Unboxing needs a Boolean: a missing key throws NullPointerException, and a non-Boolean
		// value fails the cast.
		boolean continueDeployment = (Boolean)configFieldsMap.get("continueDeployment");
		// The flag is replaced by an integer, true becoming 1 and false 0, so validation and
		// persistence see the numeric form rather than the JSON boolean.
		if(continueDeployment){
			configFieldsMap.put("continueDeployment", 1);
		}
		else{
			configFieldsMap.put("continueDeployment", 0);
		}

		return saveConfig(configId, actionToPersist, requestContext, configFieldsMap);
	}
	
	/**
	 * This route produces the deploy-status type rather than the persist-status type used by every
	 * other route in this class.
	 */
	@POST
	@Path("/mac/modern{configName}")
	@Consumes("application/persistModernMac.v1+json")
	@Produces("application/configDeployStatus.v1+json")
	public Hashtable deployMacModernConfig(@PathParam("configName") String configName, @QueryParam("persistAs") String actionToPersist, Map configFieldsMap, @Context ContainerRequestContext requestContext) throws DCAPIException{
		// configName is whatever follows "modern" in the path, so "/mac/modernFoo" passes "Foo";
		// -1 means the handler knows no id for that name.
		int configId = ModernConfigurationHandler.getInstance().getConfigIDFromLegacyName(configName);
		if(configId != -1){
		// A known name goes through the same pipeline as fixed-id routes, with the looked-up id.
		return saveConfig(configId, actionToPersist, requestContext, configFieldsMap);
		}
		// An unknown name is reported with the same invalid-input error that field validation
		// uses, so clients cannot tell the two cases apart by code.
		throw new DCAPIException(DCAPIErrorCodes.CONFIG_INVALID_INPUT_DATA, "dc.config.errormsg.input_missing", new String[0]);
	}	
	
	@POST
	@Path("/mcconfig")
	@Consumes("application/persistMCconfig.v1+json")
	@Produces("application/configPersistStatus.v1+json")
	public Hashtable saveMCConfig(@QueryParam("persistAs") String actionToPersist, Map configFieldsMap, @Context ContainerRequestContext requestContext) throws DCAPIException {
		// platform must be present, or the comparison below throws NullPointerException; "linux"
		// in any case selects 3001, every other value keeps 1000.
		int configId = 1000;
		String platformType = (String)configFieldsMap.get("platform");
		if(platformType.equalsIgnoreCase("linux")){
			configId = 3001;
		}
		return saveConfig(configId, actionToPersist, requestContext, configFieldsMap);
	}
	
}
