package com.me.dc.integration.api.v1.service;

import com.adventnet.ds.query.Range;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.mesolutions.util.SolutionUtil;
import com.adventnet.sym.server.util.DCEventLogUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.integration.core.IntegrationDBUtil;
import com.me.dc.integration.factory.IntegrationServiceInterface;
import com.me.dc.patch.api.v1.model.settings.InternalSettingsResponse;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.addons.AddOnHandler;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.webclient.factory.WebclientAPIFactoryProvider;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;
import org.json.JSONArray;
import org.json.JSONObject;

public class IntegrationService implements IntegrationServiceInterface {
    private static String sourceClass = IntegrationService.class.getName();
    private Logger logger = Logger.getLogger("IntegrationService");
    private Logger threatScannerLogger = Logger.getLogger("ThreatScannerIntegrationLogger");

    @Override
    public Hashtable checkBSPAddonStatus() throws DCAPIException {
        Hashtable response = new Hashtable();
        int addonstatus = 0;
        try {
            JSONArray addOnsArray = AddOnHandler.getInstance().getAddOnsDetails();
            if (addOnsArray != null && addOnsArray.length() > 0) {
                for (int it = 0; it < addOnsArray.length(); it++) {
                    JSONObject addOnJSON = addOnsArray.getJSONObject(it);
                    // If several entries carry this name, the last one in the array decides the
                    // status.
                    if (addOnJSON.has("add_on_name") && addOnJSON.getString("add_on_name").equalsIgnoreCase("BrowserSecurity")) {
                       addonstatus= addOnJSON.getInt("add_on_status");
                    }
                }

            }
        } catch (Exception e) {
           logger.log(Level.INFO,"Exception while getting bsp addon status",e);
        }
        Boolean status = false;
        // Status codes 1 and 2 both count as enabled; any other value, including the default 0
        // when no BrowserSecurity entry exists, reports false.
        if(addonstatus == 1 || addonstatus == 2)  {
            status = true;
        }
            
        response.put("addonStatus", status);
        return response;
    }

    @Override
    public Hashtable enableOrDisableBSPAddOn(DCUser dcUser, Map appServerdetails, Long customerID) throws DCAPIException {
        Hashtable response = new Hashtable();
        boolean status = false;
        try {
            Properties bspProps= SolutionUtil.getInstance().getServerSettings("BrowserSecurityPlus");
            // Any stored BrowserSecurityPlus server settings block the change, and the caller gets
            // an error entry in the response rather than an exception.
            if (bspProps!=null && !bspProps.isEmpty()) {
                response.put("updated_addon_status", status);
                response.put("error", "Integration details are already configured");
                return response;
            }
        }
        catch(SyMException e) {
            logger.log(Level.INFO,"Exception while getting bsp integration properties",e);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "Internal Error occurred, while getting bsp integration details");
        }
        
        try {
            Set<String> keys = appServerdetails.keySet();
            JSONObject jsonObject = new JSONObject();
            // Keys are cast to String here, so a map with non-String keys fails and ends in the
            // internal-error exception below.
            for(String key:keys) {
                jsonObject.put(key, appServerdetails.get(key));
            }
            status = AddOnHandler.getInstance().enableOrDisableAddOns(jsonObject);
            // Customer-level updates run only after the global enable or disable succeeded;
            // otherwise the first result is returned unchanged.
            if(status) {
                boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
                // The all-customers path needs both an MSP setup and an explicit true flag; a
                // missing flag falls back to the per-customer update.
                if (isMSP && jsonObject.has("apply_for_all_customers") && jsonObject.getBoolean("apply_for_all_customers")) {
                    status = AddOnHandler.getInstance().enableOrDisableAddOnsForAllCustomers(jsonObject);
                } else {
                    status = AddOnHandler.getInstance().updateAddOnStatusForCustomers(jsonObject);
                }
            }
            response.put("updated_addon_status", status);
            if (!status) {
                // If the JSON passed to the handler holds no "error" key, the generic message is
                // used.
                response.put("error", jsonObject.optString("error", "something went wrong"));
            }
        }catch(Exception e) {
            logger.log(Level.SEVERE, " *** Exception while updating status *** ", e);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "Internal Error occurred, when enable/disable bsp addon please refer logs");
        }
        return response;
    }

    @Override
    public Hashtable helpdeskIframeSettings(DCUser dcUser, Long customerID, HttpServletRequest servletRequest) throws DCAPIException {
        Hashtable helpdeskIframeSettings = new Hashtable();
        String jumpToaccess = (String) WebclientAPIFactoryProvider.getSessionAPI().getSessionAttribute(servletRequest, "jumpto");
        String isPuginLogin = (String) WebclientAPIFactoryProvider.getSessionAPI().getSessionAttribute(servletRequest, "isPuginLogin");
        String isJiraLogin = (String) WebclientAPIFactoryProvider.getSessionAPI().getSessionAttribute(servletRequest, "isJiraLogin");
        String isPam = (String) WebclientAPIFactoryProvider.getSessionAPI().getSessionAttribute(servletRequest, "isPam");

        // With neither login attribute set, the login is treated as non-iframe; an attribute with
        // another value stays as is and is read with Boolean.parseBoolean below.
        if(isPuginLogin == null && isJiraLogin == null){
            isPuginLogin = "false";
        } else if((isPuginLogin!=null && isPuginLogin.equalsIgnoreCase("PLUGIN_LOGIN")) || (isJiraLogin!=null && isJiraLogin.equalsIgnoreCase("PLUGIN_LOGIN"))){
            isPuginLogin = "true";
        }
        // A PAM session always counts as iframe login, whatever the plugin or Jira attributes say.
        if(Boolean.parseBoolean(isPam)){
            isPuginLogin = "true";
        }
        // Only a value equal to "true", ignoring case, ends up true; any other value parses as
        // false.
        if(jumpToaccess == null){
            jumpToaccess = "false";
        } else if(jumpToaccess.equalsIgnoreCase("true")){
            jumpToaccess = "true";
        }
        helpdeskIframeSettings.put("isJumpToAccess", Boolean.parseBoolean(jumpToaccess));
        helpdeskIframeSettings.put("isIframeLogin", Boolean.parseBoolean(isPuginLogin));
        boolean bRemoveSDPLink =SolutionUtil.getInstance().removeSDPLinkEnabled() ||  com.adventnet.sym.server.util.SyMUtil.isOEMMigratedBuild();
        //Disable integration module via server settings
        String integModuleDisabled= SolutionUtil.getInstance().getIntegrationParamsValue("INTEGRATION_DISABLED");
        // The server setting hides the link only for editions that are neither DC nor MSP; there
        // the flags computed above are used alone.
        if (!CustomerInfoUtil.isDC() && !CustomerInfoUtil.getInstance().isMSP() && integModuleDisabled != null && !integModuleDisabled.isEmpty() && integModuleDisabled.equalsIgnoreCase("true")) {
            bRemoveSDPLink = true;
        }
        helpdeskIframeSettings.put("removeSDPLink", bRemoveSDPLink);
        
        return helpdeskIframeSettings;
    }

    @Override
    public HashMap getApplicableFeatures(DCUser dcUser, Boolean userCheck) throws DCAPIException {
        HashMap supportedActions = new HashMap();
        Long loginId = 0L;
        try
        {
        	// Without an explicit true flag the lookup runs with login id 0 instead of the
        	// caller's id.
        	if(userCheck != null && userCheck)
        	{
        		loginId =  dcUser.getLoginID();
        	}
        	supportedActions = IntegrationDBUtil.getInstance().getIntegrationActions(loginId);
        }
        catch(Exception ex)
        {
        	logger.log(Level.WARNING, "Exception in getApplicableFeatures()", ex);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, ex.getMessage());
        }
        return supportedActions;
    }

	@Override
	public Hashtable getVulnIntegrationSettings() throws DCAPIException {
		try {
            Hashtable response = IntegrationDBUtil.getInstance().getVulnIntegrationSettings();
			return response;
		}
		catch (Exception e) {
				SyMLogger.error(this.threatScannerLogger,sourceClass,"getVulnIntegrationSettings", "Exception occurred while getting vulnerability integration settings", e);
				throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR,"Internal Error occurred, please refer logs");
		}
	}

	@Override
	public Hashtable getSyncDetails(Boolean isAdmin) throws DCAPIException {
		try {
            Hashtable response = IntegrationDBUtil.getInstance().getSyncDetails(isAdmin);
			return response;
		}
		catch (Exception e) {
				SyMLogger.error(this.threatScannerLogger,sourceClass,"getSyncDetails", "Exception occurred while getting vulnerability integration settings", e);
				throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR,"Internal Error occurred, please refer logs");
		}
	}

	@Override
	public Hashtable getTenableIOVulnDetails(Long pluginId) throws DCAPIException {
		try {
            Hashtable response = IntegrationDBUtil.getInstance().getTenableIOVulnDetails(pluginId);
			return response;
		}
		catch (Exception e) {
				SyMLogger.error(this.threatScannerLogger,sourceClass,"getTenableIOVulnDetails", "Exception occurred while getting vulnerability integration settings", e);
				throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR,"Internal Error occurred, please refer logs");
		}
	}

	@Override
	public Hashtable saveVulnIntegrationSettings(DCUser dcUser, Long customerID, Map appServerdetails) throws DCAPIException {
		Hashtable response = new Hashtable();;
		try
		{
			Hashtable integparams = new Hashtable();
			// Hashtable rejects null keys and values, so a null entry in the request map fails
			// here and is reported as an internal error.
			integparams.putAll(appServerdetails);
			response = IntegrationDBUtil.getInstance().saveVulnIntegrationSettings(customerID, dcUser.getName(), integparams);
			return response;
		}
		catch(Exception ex)
		{
			threatScannerLogger.log(Level.WARNING, "Exception in saveVulnIntegrationSettings", ex);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, ex.getMessage());
		}
	}
	
	@Override
	public Hashtable modifyVulnIntegScheduler(DCUser dcUser, Long customerID, Map appServerdetails) throws DCAPIException {
		Hashtable response = new Hashtable();;
		try
		{
			Hashtable integparams = new Hashtable();
			// Same copy rule as for saving: a null key or value in the request fails with an
			// internal error.
			integparams.putAll(appServerdetails);
			response = IntegrationDBUtil.getInstance().modifyVulnIntegScheduler(customerID, dcUser.getName(), integparams);
			return response;
		}
		catch(Exception ex)
		{
			threatScannerLogger.log(Level.WARNING, "Exception in modifyVulnIntegScheduler", ex);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, ex.getMessage());
		}
	}

	@Override
	public Hashtable disableVulnIntegration(DCUser dcUser, Long customerID, Integer integratedProductId) throws DCAPIException {
		Hashtable response = new Hashtable();;
		try
		{
			response = IntegrationDBUtil.getInstance().disableVulnIntegration(customerID, dcUser.getName(), integratedProductId);
			return response;
		}
		catch(Exception ex)
		{
			threatScannerLogger.log(Level.WARNING, "Exception in disableVulnIntegration", ex);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, ex.getMessage());
		}
	}

	@Override
	public Hashtable initiateSync(DCUser dcUser, Long customerID, Map appServerdetails) throws DCAPIException {
		Hashtable response = new Hashtable();;
		try
		{
			// A missing or non-numeric integratedProductId throws here and is returned as an
			// internal error before any sync starts.
			Integer integratedProductId = Integer.parseInt(appServerdetails.get("integratedProductId").toString());
			response = IntegrationDBUtil.getInstance().initiateSync(dcUser.getName(), integratedProductId);
			
			// The event is logged only after the sync call returned without throwing.
			long loginId=dcUser.getLoginID();
			String owner = DMUserHandler.getDCUser(loginId);
			// Ids 4 and 5 both log as InsightVM; any other id starts the sync but logs no event.
			switch(integratedProductId){
	            case 1: DCEventLogUtil.getInstance().addEvent(1824, owner, null, "pmp.tpthreats.sync_initiated", "Tenable VM", false, customerID);
	                break;
	            case 2: DCEventLogUtil.getInstance().addEvent(1824, owner, null, "pmp.tpthreats.sync_initiated", "Tenable SC", false, customerID);
	                break;
	            case 3: DCEventLogUtil.getInstance().addEvent(1824, owner, null, "pmp.tpthreats.sync_initiated", "CrowdStrike", false, customerID);
	                break;
	            case 4:
	            case 5: DCEventLogUtil.getInstance().addEvent(1824, owner, null, "pmp.tpthreats.sync_initiated", "InsightVM", false, customerID);
	                break;
	        }
			return response;
		}
		catch(Exception ex)
		{
			threatScannerLogger.log(Level.WARNING, "Exception in initiateSync", ex);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, ex.getMessage());
		}
	}

	@Override
	public ByteArrayOutputStream getUnmanagedAssetCSV(DCUser dcUser, Long customerID, Integer integratedProductId) throws DCAPIException {
		ByteArrayOutputStream response = null;
		try
		{
			response = IntegrationDBUtil.getInstance().getUnmanagedAssetCSV(dcUser, customerID, integratedProductId);
			return response;
		}
		catch(Exception ex)
		{
			threatScannerLogger.log(Level.WARNING, "Exception in getUnmanagedAssetCSV", ex);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, ex.getMessage());
		}
	}

	@Override
	public InternalSettingsResponse initiateVulnIntegrationFullSync(DCUser dcUser, Integer productId) throws DCAPIException {
		try {
			return IntegrationDBUtil.getInstance().initiateVulnIntegrationFullSync(dcUser.getName(), productId);
		}
		catch(Exception ex)
		{
			threatScannerLogger.log(Level.WARNING, "Exception in initiateVulnIntegrationFullSync", ex);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, ex.getMessage());
		}
	}

    @Override
    public List getUsersList(Map userListParams) throws DCAPIException {
        try {
            Integer page = null;
            Integer size = null;
            String sortBy = null;
            String filterStr = null;
            Long modifiedTime = null;
            Boolean fromSDP = null;
            Boolean isHiddenUser = null;
            ArrayList<String> domainNames = null;
            ArrayList<String> moduleNames = null;
            // Missing keys take the defaults, but a key present with a null value yields null,
            // hence the checks after this block.
            if (userListParams != null) {
                // Values are cast directly, so a page or size sent as a non-Integer fails and ends
                // in the internal-error exception.
                page = (Integer) userListParams.getOrDefault("page", 1);
                size = (Integer) userListParams.getOrDefault("size", 50);
                sortBy = (String) userListParams.getOrDefault("sortBy", null);
                filterStr = (String) userListParams.getOrDefault("filterStr", null);
                domainNames = (ArrayList) userListParams.getOrDefault("domainNames", null);
                Object modifiTime = userListParams.getOrDefault("fromModifiedTime", null);
                // Any value whose string form parses as a long is accepted, for example the string
                // "1700000000000".
                modifiedTime = modifiTime != null ? Long.valueOf(modifiTime.toString()) : (Long)modifiTime;
                moduleNames = (ArrayList) userListParams.getOrDefault("moduleNames", null);
                fromSDP = (Boolean) userListParams.getOrDefault("fromSDP", null);
                isHiddenUser =  (Boolean) userListParams.getOrDefault("isHiddenUser", null);
            }
            int startIndex = 1;
            Range range = null;
            page = (page== null) ? 1 : page;
            size = (size== null) ? 50 : size;
            if (page != null && size != null) {
                // Zero or negative page and size are raised to 1.
                size = Math.max(1, size);
                page = Math.max(1, page);
                // The start index is 1-based: page 3 with size 50 gives 3*50 - 50 + 1 = 101. If
                // page*size overflows to a negative number, the index is clamped to 1.
                startIndex = Math.max(page * size - size + 1, 1);
                range = new Range(startIndex, size);
            }
            // Users are returned only when fromSDP is true; every other call ends with null.
            if(fromSDP != null && fromSDP) {
                return IntegrationDBUtil.getInstance().getUsersWithRoles(sortBy, filterStr, range, domainNames, modifiedTime, moduleNames, isHiddenUser);
            }
        } catch(Exception e) {
            logger.log(Level.WARNING, "Exception in getUsersList() ", e.getStackTrace());
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, e.getMessage());
        }
        return null;
    }

}
