/*
 * Exposes the REST endpoints under "integrations" for third-party integrations: helpdesk and asset
 * sync, add-on status, vulnerability scanners, MSP customer mapping, SIEM and Splunk settings.
 * Most handlers read the caller's DCUser from the security context and, where scoped, turn the
 * "X-Customer" request property into a Long customer id (null for absent or "all"). They then
 * delegate to one IntegrationServiceInterface, which the controller obtains from
 * IntegrationFactoryProvider when it is constructed. The Splunk endpoints instead create a
 * SplunkService per call and pass it an action string. The ELA auth-key endpoint calls
 * SIEMIntegrationCoreService statically. The vulnerability-integration endpoints first require
 * VulnIntegrationUtil.showThreatScannerSettings() to be true, and most of them turn the service's
 * "errorCode" entry into a DCAPIException.
 */
package com.me.dc.integration.api.v1.controller;

import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.me.dc.common.api.annotations.AllowEntityFilter;
import com.me.dc.common.api.annotations.CustomerSegmented;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.integration.core.siem.dccore.SIEMIntegrationCoreService;
import com.me.dc.integration.core.siem.splunk.api.v1.SplunkService;
import com.me.dc.integration.core.vulnintegration.VulnIntegrationUtil;
import com.me.dc.integration.factory.IntegrationFactoryProvider;
import com.me.dc.integration.factory.IntegrationServiceInterface;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.ems.framework.common.api.annotations.RestrictMatched;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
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

@Path("integrations")
public class IntegrationController {

    /**
     * Fetched once when the controller instance is created, and shared by every endpoint that
     * delegates. The implementation the factory returns decides the behaviour of nearly the whole
     * controller. The field is package-private and non-final, so it can be replaced on an
     * instance.
     */
    IntegrationServiceInterface integrationDetailsService = IntegrationFactoryProvider.getIntegrationServiceImpl();

    /**
     * Error code carried by the BAD_REQUEST that each vulnerability-integration endpoint throws
     * when VulnIntegrationUtil.showThreatScannerSettings() returns false.
     */
    public static final Long NOT_APPLICABLE = 110031L;

    /**
     * Used only by disableVulnIntegration, which logs the cause before it throws a generic error.
     */
    private static final Logger LOGGER = Logger.getLogger(IntegrationController.class.getName());

    @GET
    @Path("status")
    @Produces("application/integrationStatus.v1+json")
    public Hashtable getIntegrationStatusList() throws DCAPIException {
        // The Hashtable from the service is returned unchanged, and the JAX-RS provider for the
        // declared media type serialises it.
        return integrationDetailsService.getIntegrationStatusList();
    }

     @GET
     @Path("appFeatureStatus")
     @Produces("application/appFeatureStatus.v1+json")
     public Hashtable getAppFeatureStatusList() throws DCAPIException {
         // Straight passthrough, like the status list: no user, customer or request data reaches
         // the service.
         return integrationDetailsService.getAppFeatureStatusList();
     }


     @GET
     @Path("application/{appName}/settings")
     @Produces("application/applicationSettings.v1+json")
     public Hashtable getServerConfigurationSettings(@Context ContainerRequestContext requestContext , @PathParam("appName") String appName) throws DCAPIException {
         // The cast assumes the authentication layer installed a DCUser as the principal; any
         // other principal type fails with ClassCastException before the service is called.
         DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
         Hashtable response = integrationDetailsService.getServerConfigurationSettings(dcUser,appName);
         // The Hashtable the service just built is handed to updateMICSForApp before it is
         // returned, so whatever that call adds or changes reaches the client. The fetch must come
         // first because the response must already exist.
         integrationDetailsService.updateMICSForApp(appName,response);
         return response;
     }

    /**
     * Fetch configured supported features for the integration
     * @param requestContext
     * @param appName
     * @return
     * @throws DCAPIException
     */
    @GET
    @Path("application/{appName}/supportedFeatures")
    @Produces("application/supportedFeatureDetails.v1+json")
    public Hashtable getFeatureSettings(@Context ContainerRequestContext requestContext, @PathParam("appName") String appName) throws DCAPIException {
        DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        // Unlike the PUT settings endpoint, no customer id is resolved here; only the user and the
        // app name reach the service.
        return integrationDetailsService.getFeatureSettings(dcUser, appName);
    }
    
    /**
     * Fetch the status of the integrated server.
     * 
     * @param appName
     * @return
     * @throws DCAPIException
     */
    @GET
    @Path("application/{appName}/status")
    @Produces("application/integratedServerStatus.v1+json")
    public Hashtable checkServerstatus(@Context ContainerRequestContext requestContext,@PathParam("appName") String appName) throws DCAPIException {
        // requestContext is accepted but not read; only appName reaches the service.
        return integrationDetailsService.checkServerstatus(appName);
    }

     /**
     * @menucategory Integration Setting
     * @param postData
     * @param requestContext
     * @return
     * @throws DCAPIException
     */
    @PUT
    @Path("application/{appName}/settings")
    @Produces("application/applicationSettings.v1+json")
    @Consumes("application/applicationDetails.v1+json")
    @RestrictMatched(value = "Probe")
    public Hashtable updateApplicationSettings(
            @Context HttpServletRequest request,
            @Context ContainerRequestContext requestContext,
            @PathParam("appName") String appName,
            @QueryParam("isTrustedConnection") Boolean isTrustedConnection,
            Map postData)
            throws DCAPIException {
        // Same principal cast as the other endpoints; the user travels to the service together
        // with the customer id resolved next.
        DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        String customerIDStr = (String) requestContext.getProperty("X-Customer");
        // A missing property, or "all" in any letter case, gives null, which means the call is not
        // scoped to one customer. For example, "ALL" gives null and "15" gives 15L. Any other text
        // must parse as a long, or Long.parseLong throws NumberFormatException before the service
        // runs. Later endpoints repeat this exact resolution.
        Long customerID = customerIDStr == null || (customerIDStr.equalsIgnoreCase("all")) ? null : Long.parseLong(customerIDStr);
        // The query flag is written into the caller's body map under "isTrustedConnection", so the
        // service reads it from postData. If the query parameter is omitted, the stored value is
        // null and overwrites any same-named key from the body.
        postData.put("isTrustedConnection",isTrustedConnection);
        // The raw servlet request is passed along with the body, so the service can read request
        // details that the controller does not extract itself.
        return integrationDetailsService.updateApplicationSettings(dcUser, postData, customerID, appName, request);
    }

    /**
     * Fixed path for ELA. This endpoint bypasses the factory service and goes to
     * SIEMIntegrationCoreService with the literal "ELA" as the application name.
     */
    @PUT
    @Path("application/ELA/settings/authKey")
    @Produces("application/json")
    @Consumes("application/applicationAuthKeyDetails.v1+json")
    public Map updateApplicationAuthKeySettings(@Context HttpServletRequest request,
                                                     @Context ContainerRequestContext requestContext,
                                                     @PathParam("appName") String appName,
                                                     Map postData)
            throws DCAPIException {
        DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        // The appName parameter is not used; the string "ELA" is what identifies the application
        // to the core service.
        return SIEMIntegrationCoreService.updateApplicationAuthKeySettings(dcUser, postData, "ELA");
    }

    /**
     * Saves the supported features details for the integration.
     * @param requestContext
     * @param appName
     * @param postData
     * @param servletRequest
     * @return
     * @throws DCAPIException
     */
    @POST
    @Path("application/{appName}/supportedFeatures")
    @Consumes("application/supportedFeaturesDetails.v1+json")
    @RestrictMatched(value = "Probe")
    public Response updateappFeatureSettings(@Context ContainerRequestContext requestContext, @PathParam("appName") String appName,
                                              Map postData,@Context HttpServletRequest servletRequest) throws DCAPIException
    {
        // Same user and customer resolution as updateApplicationSettings; the service receives
        // both together with the raw servlet request.
        DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        String customerIDStr = (String) requestContext.getProperty("X-Customer");
        Long customerID = customerIDStr == null || (customerIDStr.equalsIgnoreCase("all")) ? null : Long.parseLong(customerIDStr);
        // The service builds the Response itself, so it chooses both the HTTP status and the body.
        return integrationDetailsService.updateappFeatureSettings(dcUser, appName, postData, customerID,servletRequest);
    }

    /**
     * @menucategory Integration Setting
     * @param requestContext
     * @param appName
     * @param postData
     * @param servletRequest
     * @return
     * @throws DCAPIException
     */
    @DELETE
    @Path("application/{appName}")
    @RestrictMatched(value = "Probe")
    public Response disableIntegration(@Context ContainerRequestContext requestContext,@PathParam("appName") String appName,
    Map postData,@Context HttpServletRequest servletRequest) throws DCAPIException {
        // This DELETE still binds a request body map; the map is passed to disableSettings
        // together with user, customer id and app name.
        DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        String customerIDStr = (String) requestContext.getProperty("X-Customer");
        Long customerID = customerIDStr == null || (customerIDStr.equalsIgnoreCase("all")) ? null : Long.parseLong(customerIDStr);
        // As with the feature update, the service returns a ready Response, so the status code is
        // set there.
        return integrationDetailsService.disableSettings(dcUser, customerID, postData, appName,servletRequest);
    }

    @GET
    @Path("application/jira/addonStatus")
    @Produces("application/jiraAddonStatus.v1+json")
    public Hashtable checkJiraAddonStatus(@Context ContainerRequestContext requestContext) throws DCAPIException {
        // Jira add-on status needs no user or customer context; the request context is ignored.
        return integrationDetailsService.checkJiraAddonStatus();
    }

    @GET
    @Path("privilege")
    @Produces("application/checkPrivileges.v1+json")
    public Hashtable checkServicenowPrivileges(@Context ContainerRequestContext requestContext) throws DCAPIException {
        // The privilege check depends on both the caller and the resolved customer.
        DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        String customerIDStr = (String) requestContext.getProperty("X-Customer");
        Long customerID = customerIDStr == null || (customerIDStr.equalsIgnoreCase("all")) ? null : Long.parseLong(customerIDStr);
        // A null customerID, from a missing or "all" header, is passed on as is, and the service
        // decides what unscoped means.
        return integrationDetailsService.checkServicenowPrivileges(dcUser,customerID);
    }

    /**
     * Fetch additionalSettings information
     */
    @GET
    @Path("additionalSettings")
    @Produces("application/AdditionalSettings.v1+json")
    public Hashtable helpdeskAdditionalSettings(@Context ContainerRequestContext requestContext, @QueryParam("appName") String appName) throws DCAPIException {
        // appName comes from the query string here, not from the path as in the
        // application/{appName} endpoints.
        DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        String customerIDStr = (String) requestContext.getProperty("X-Customer");
        Long customerID = customerIDStr == null || (customerIDStr.equalsIgnoreCase("all")) ? null : Long.parseLong(customerIDStr);
        // An absent appName query parameter reaches the service as null.
        return integrationDetailsService.helpdeskAdditionalSettings(dcUser, customerID, appName);
    }


    @GET
    @Path("application/bsp/addonStatus")
    @Produces("application/bspAddonStatus.v1+json")
    public Hashtable checkBSPAddonStatus(@Context ContainerRequestContext requestContext) throws DCAPIException {
        // Same context-free pattern as the Jira add-on status.
        return integrationDetailsService.checkBSPAddonStatus();
    }

    @PUT
    @Path("application/bsp/addon")
    @Produces("application/bspAddonSettings.v1+json")
    @Consumes("application/bspAddonSettings.v1+json")
    public Hashtable enableOrDisableBSPAddOn(@Context ContainerRequestContext requestContext, Map postData) throws DCAPIException {
        // Enabling or disabling is decided by the service from postData; the controller only adds
        // the user and customer id.
        DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        String customerIDStr = (String) requestContext.getProperty("X-Customer");
        Long customerID = customerIDStr == null || (customerIDStr.equalsIgnoreCase("all")) ? null : Long.parseLong(customerIDStr);
        return integrationDetailsService.enableOrDisableBSPAddOn(dcUser, postData,customerID);
    }
    
    /**
     * Fetch server status
     * @param appName
     * @return
     * @throws DCAPIException
     */
    @GET
    @Path("connection/status")
    @Produces("application/connectionStatus.v1+json")
    public Map getConnectionStatus(@QueryParam("application") String appName) throws DCAPIException {
    	// Passes false as the second argument. getRetryConnectionStatus calls the same method with
    	// true, and that flag is the only difference between connection/status and
    	// connection/check.
    	return integrationDetailsService.getConnectionStatus(appName,false);
    }
    
     @POST
	@Path("updateIntegParam")
	@Consumes("application/updateIntegParam.v1+json")
	@Produces("application/updateIntegParam.v1+json")
	public Hashtable updateIntegParam(Map postData) throws DCAPIException {
		// Both "integPName" and "integPValue" must be in the body. A missing key yields null, and
		// toString() then throws NullPointerException before the service is called. Values of any
		// JSON type are turned into their string form.
		return integrationDetailsService.updateIntegParam(postData.get("integPName").toString(),postData.get("integPValue").toString());
	}
    
    /**
     * Fetch iframe details
     */
    @GET
    @Path("iframeSettings")
    @Produces("application/IframeSettings.v1+json")
    public Hashtable helpdeskIframeSettings(@Context ContainerRequestContext requestContext ,@Context HttpServletRequest servletRequest) throws DCAPIException {
        // Same user and X-Customer resolution as the other scoped endpoints; the servlet request
        // is also forwarded for the iframe settings.
        DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        String customerIDStr = (String) requestContext.getProperty("X-Customer");
        Long customerID = customerIDStr == null || (customerIDStr.equalsIgnoreCase("all")) ? null : Long.parseLong(customerIDStr);
        return integrationDetailsService.helpdeskIframeSettings(dcUser, customerID,servletRequest);
    }
    
    
    @POST
	@Path("ModelPosting")
	@Consumes("application/ModelPosting.v1+json")
	@Produces("application/ModelPosting.v1+json")
	public Hashtable  addIntegrationParams(@Context ContainerRequestContext requestContext,Map postData) throws DCAPIException {
    	 DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
		 // Reads the same two body keys as updateIntegParam, with the same requirement that both
		 // exist. This path also hands the caller to addIntegrationParam.
		 return integrationDetailsService.addIntegrationParam(dcUser,postData.get("integPName").toString(),postData.get("integPValue").toString());
	}

    @GET
    @Path("application/servicenow/assetLimit")
    @Produces("application/AssetLimit.v1+json")
    public Hashtable assetLimitSetting(@Context ContainerRequestContext requestContext,@QueryParam("assetCount") String assetLimit) throws DCAPIException {
    	// The assetCount query text is passed to setAssetLimit unparsed, so validation and
    	// conversion happen in the service. The request context is not read.
    	return integrationDetailsService.setAssetLimit(assetLimit);
    }

   	    /**
	 * @menucategory Applicable Features
	 * @param requestContext
	 * @return
	 * @throws DCAPIException
	 */
	 @GET
	 @Path("applicableModules")
	 @Produces("application/applicableModuleDetails.v1+json")
	 public HashMap applicableFeatures(@Context ContainerRequestContext requestContext, @QueryParam("userCheck") Boolean userCheck) throws DCAPIException {
		 // The user is taken from the security context, as elsewhere.
		 DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
		 // userCheck is a boxed Boolean, so it is null when the query parameter is omitted, and it
		 // is passed on unchanged.
		 return integrationDetailsService.getApplicableFeatures(dcUser,userCheck);
	 }

     /**
     * Gets vulnerability integration settings details.
     *
     * @return Hashtable
     * @throws DCAPIException
     */
     @GET
     @Path("vulnIntegration/settings")
     @Produces("application/vulnintegrationsettings.v1+json")
     public Hashtable getVulnIntegrationSettings(@Context ContainerRequestContext containerRequestContext) throws DCAPIException {
         // Gate shared by every vulnerability-integration endpoint: when threat scanner settings
         // do not apply, the call fails with 400 and NOT_APPLICABLE before any service call.
         if (!VulnIntegrationUtil.showThreatScannerSettings()) {
             throw new DCAPIException(Response.Status.BAD_REQUEST, NOT_APPLICABLE, "Threat Scanner Settings is not applicable");
         }
         return integrationDetailsService.getVulnIntegrationSettings();
     }
    @GET
    @Path("vulnIntegration/sync")
    @Produces("application/syncdetails.v1+json")
    public Hashtable getSyncDetails(@Context ContainerRequestContext requestContext) throws DCAPIException {
        // Defaults to non-admin; only the role check below can raise it.
        boolean isAdmin = false;
        if (!VulnIntegrationUtil.showThreatScannerSettings()) {
            throw new DCAPIException(Response.Status.BAD_REQUEST, NOT_APPLICABLE, "Threat Scanner Settings is not applicable");
        }
        // isAdmin becomes true only when the caller holds both "All_Managed_Computer" and
        // "PatchMgmt_Admin"; either role alone leaves it false. This flag is all the service
        // learns about the caller.
        if (requestContext.getSecurityContext().isUserInRole("All_Managed_Computer") && requestContext.getSecurityContext().isUserInRole("PatchMgmt_Admin")) {
            isAdmin = true;
        }
        return integrationDetailsService.getSyncDetails(isAdmin);
    }
	
	/**
	 * Fetch the third-party vulnerability details for the given threat id.
	 *
	 * @return
	 */
    @GET
    @Path("vulnIntegration/tpthreat/{tpThreatId}")
    @Produces("application/tpvulnDetails.v1+json")
    public Hashtable getTenableIOVulnDetails(@PathParam("tpThreatId") Long pluginId) throws DCAPIException {
        // Same applicability gate. The path variable tpThreatId is bound to the Long parameter
        // pluginId.
        if (!VulnIntegrationUtil.showThreatScannerSettings()) {
            throw new DCAPIException(Response.Status.BAD_REQUEST, NOT_APPLICABLE, "Threat Scanner Settings is not applicable");
        }
        // pluginId is forwarded unchanged; the result is returned without inspecting any error
        // code.
        return integrationDetailsService.getTenableIOVulnDetails(pluginId);
    }

    /**
     * Saves the Vulnerability integration settings details from request payload.
     *
     * @param requestContext
     * @param postData
     * @return Map
     * @throws DCAPIException
     */
    @POST
    @Path("vulnIntegration/settings")
    @Produces("application/vulnintegrationsettings.v1+json")
    @Consumes("application/vulnintegrationsettings.v1+json")
    public Hashtable saveVulnIntegrationSettings(@Context ContainerRequestContext requestContext, Map postData, @Context HttpServletRequest servletRequest) throws DCAPIException {
        // Applicability is checked first, so a non-applicable install gets 400 NOT_APPLICABLE even
        // for requests that would also fail the product check.
        if (!VulnIntegrationUtil.showThreatScannerSettings()) {
            throw new DCAPIException(Response.Status.BAD_REQUEST, NOT_APPLICABLE, "Threat Scanner Settings is not applicable");
        }
        // When CustomerInfoUtil.isSAS() is true, an integratedProductId of 2 in the body is
        // refused with 401. Because && short-circuits, integratedProductId is read and parsed only
        // when isSAS() is true. In that case it must be present and be integer text, or the call
        // throws before a user is resolved.
        if (CustomerInfoUtil.isSAS() && Integer.parseInt(postData.get("integratedProductId").toString()) == 2) {
            throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "dc.rest.authentication.unauthorized");
        }
        DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        String customerIDStr = (String) requestContext.getProperty("X-Customer");
        Long customerID = customerIDStr == null || (customerIDStr.equalsIgnoreCase("all")) ? null : Long.parseLong(customerIDStr);
        // The service reports its outcome inside the returned Hashtable rather than by throwing,
        // so the controller checks it below.
        Hashtable result = integrationDetailsService.saveVulnIntegrationSettings(dcUser, customerID, postData);
        // A missing "errorCode" becomes a generic 400 INSUFFICIENT_DATA. A present code other than
        // "200" becomes a 400 that carries the service's own code and message. The comparison uses
        // toString(), so both Integer 200 and "200" count as success.
        if (result.get("errorCode") == null) {
            throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.INSUFFICIENT_DATA, "Error in updating API details");
        } else if (!result.get("errorCode").toString().equals("200")) {
            // Example: errorCode "4001" with errorString "bad key" throws 400 with code 4001 and
            // message "bad key". The code must be numeric text for Long.parseLong, and errorString
            // must be present whenever the code is not "200".
            throw new DCAPIException(Response.Status.BAD_REQUEST, Long.parseLong(result.get("errorCode").toString()), result.get("errorString").toString());
        }
        return result;
    }
	
	/**
     * Saves the Vulnerability integration scheduler details from request payload.
     *
     * @param requestContext
     * @param postData
     * @return Map
     * @throws DCAPIException
     */
    @POST
    @Path("vulnIntegration/schedulersettings")
    @Produces("application/vulnintegrationsettings.v1+json")
    @Consumes("application/vulnintegrationsettings.v1+json")
    public Hashtable modifyVulnIntegScheduler(@Context ContainerRequestContext requestContext, Map postData, @Context HttpServletRequest servletRequest) throws DCAPIException {
        // Same applicability gate and product-2 check as saveVulnIntegrationSettings, done in the
        // same order.
        if (!VulnIntegrationUtil.showThreatScannerSettings()) {
            throw new DCAPIException(Response.Status.BAD_REQUEST, NOT_APPLICABLE, "Threat Scanner Settings is not applicable");
        }
        if (CustomerInfoUtil.isSAS() && Integer.parseInt(postData.get("integratedProductId").toString()) == 2) {
            throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "dc.rest.authentication.unauthorized");
        }
        DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        String customerIDStr = (String) requestContext.getProperty("X-Customer");
        Long customerID = customerIDStr == null || (customerIDStr.equalsIgnoreCase("all")) ? null : Long.parseLong(customerIDStr);
        Hashtable result = integrationDetailsService.modifyVulnIntegScheduler(dcUser, customerID, postData);
        // Unlike saveVulnIntegrationSettings, a missing code and any non-200 code lead to the same
        // generic INSUFFICIENT_DATA error. The service's own code and message are not forwarded.
        if (result.get("errorCode") == null || !result.get("errorCode").toString().equals("200")) {
            throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.INSUFFICIENT_DATA, "Error in updating scheduler details");
        } else {
            return result;
        }
    }
	
	/**
	 * Starts a sync with the same gating and user and customer resolution as the scheduler
	 * endpoint.
	 */
	@POST
    @Path("vulnIntegration/sync")
    @Produces("application/vulnintegrationsettings.v1+json")
    @Consumes("application/vulnintegrationsettings.v1+json")
    public Hashtable initiateSync(@Context ContainerRequestContext requestContext, Map postData, @Context HttpServletRequest servletRequest) throws DCAPIException {
        if (!VulnIntegrationUtil.showThreatScannerSettings()) {
            throw new DCAPIException(Response.Status.BAD_REQUEST, NOT_APPLICABLE, "Threat Scanner Settings is not applicable");
        }
        if (CustomerInfoUtil.isSAS() && Integer.parseInt(postData.get("integratedProductId").toString()) == 2) {
            throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "dc.rest.authentication.unauthorized");
        }
        DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        String customerIDStr = (String) requestContext.getProperty("X-Customer");
        Long customerID = customerIDStr == null || (customerIDStr.equalsIgnoreCase("all")) ? null : Long.parseLong(customerIDStr);
        // The service result is judged by the same "errorCode" rule as the scheduler update, and
        // failures produce the same generic message text.
        Hashtable result = integrationDetailsService.initiateSync(dcUser, customerID, postData);
        if (result.get("errorCode") == null || !result.get("errorCode").toString().equals("200")) {
            throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.INSUFFICIENT_DATA, "Error in updating scheduler details");
        } else {
            return result;
        }
    }

    /**
     * Disable the configured Vulnerability Integration
     *
     * @param requestContext
     * @return
     * @throws DCAPIException
     */
    @DELETE
    @Path("vulnIntegration/disable/{productId}")
    @Produces("application/disablevulnintegration.v1+json")
    public Hashtable disableVulnIntegration(@PathParam("productId") Integer productId, @Context ContainerRequestContext requestContext) throws DCAPIException {
        // Same applicability gate; there is no product-2 check here because the product comes from
        // the path rather than a body.
        if (!VulnIntegrationUtil.showThreatScannerSettings()) {
            throw new DCAPIException(Response.Status.BAD_REQUEST, NOT_APPLICABLE, "Threat Scanner Settings is not applicable");
        }
        // Placeholder only; it is replaced by the service result inside the try block, and this
        // empty table is never returned.
        Hashtable result = new Hashtable();
        DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        String customerIDStr = (String) requestContext.getProperty("X-Customer");
        Long customerID = customerIDStr == null || (customerIDStr.equalsIgnoreCase("all")) ? null : Long.parseLong(customerIDStr);
        // The DCAPIException thrown inside this try block for a non-200 code is itself an
        // Exception, so the catch below catches it, logs it and replaces it with an equivalent
        // one. As a result, every failure, including runtime exceptions from the service, ends as
        // the same 400 INSUFFICIENT_DATA.
        try {
            result = integrationDetailsService.disableVulnIntegration(dcUser, customerID, productId);
            if (result.get("errorCode") == null || !result.get("errorCode").toString().equals("200")) {
                throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.INSUFFICIENT_DATA, "Error in disabling Integration");
            } else {
                return result;
            }
        } catch (Exception exception) {
            // Logging is the only trace of the original cause; the client sees just the generic
            // message.
            LOGGER.log(Level.SEVERE, "Exception while disabling vulnerability integration", exception);
            throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.INSUFFICIENT_DATA, "Error in disabling Integration");
        }
    }
	@GET
    @Path("vulnIntegration/{productId}/unmanagedassets")
    @Produces("application/octet-stream")
    public Response getUnmanagedAssetCSV(@PathParam("productId") Integer productId, @Context ContainerRequestContext requestContext) throws DCAPIException {
        // Same applicability gate as the other vulnerability endpoints.
        if (!VulnIntegrationUtil.showThreatScannerSettings()) {
            throw new DCAPIException(Response.Status.BAD_REQUEST, NOT_APPLICABLE, "Threat Scanner Settings is not applicable");
        }
        // Returns 401 when isSAS() is true and productId is 2. It also returns 401 for any product
        // when the caller lacks the "All_Managed_Computer" role.
        if ((CustomerInfoUtil.isSAS() && productId == 2) || !requestContext.getSecurityContext().isUserInRole("All_Managed_Computer")) {
            throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "dc.rest.authentication.unauthorized");
        }
        DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        String customerIDStr = (String) requestContext.getProperty("X-Customer");
        Long customerID = customerIDStr == null || (customerIDStr.equalsIgnoreCase("all")) ? null : Long.parseLong(customerIDStr);
        String fileName = "unmanagedassets.csv";
        // The service returns the whole CSV as an in-memory byte stream, so the full file is
        // buffered before the response is built.
        ByteArrayOutputStream outputStream = integrationDetailsService.getUnmanagedAssetCSV(dcUser, customerID, productId);
        // The fixed name "unmanagedassets.csv" is sent both in Content-Disposition, which makes
        // browsers save it as an attachment, and in the custom X-FileName header. The body is the
        // byte array copied from the stream.
        return Response.ok().header("Content-Disposition", "attachment;filename=\"" + fileName + "\"").header("X-FileName", fileName).entity(outputStream.toByteArray()).build();
    }

    /**
     * Get Users with their corresponding User Roles
     * @param userListParams
     * @return
     * @throws DCAPIException
     */
    @POST
    @Path("getUsersWithRoles")
    @Consumes("application/userParams.v1+json")
    @Produces("application/usersList.v1+json")
    public List  getUsersWithRoles(Map userListParams) throws DCAPIException {
        // The filter map from the body goes unchanged to getUsersList; no user or customer scoping
        // is applied here.
        return integrationDetailsService.getUsersList(userListParams);
    }

    /**
     * Map customers from Integrated products with customers from DC
     * @param requestContext
     * @param postData
     * @return
     * @throws Exception
     */
    @POST
    @Path("mspCustomer/mapCustomer")
    @Consumes("application/mapCustomerDetails.v1+json")
    @Produces("application/mapCustomerDetails.v1+json")
    public Hashtable mapIntegratedMSPCustomerInDC(@Context ContainerRequestContext requestContext,Map postData) throws Exception {
        // requestContext is not read; the mapping is driven entirely by the body.
        return integrationDetailsService.mapIntegratedMSPCustomerInDC(postData);
    }

    /**
     * Get all the Integrated Customers and DC Customers
     * @return
     */
    @GET
    @Path("mspCustomer/getCustomers")
    @Produces("application/customerDetails.v1+json")
    public Hashtable getCustomers(@QueryParam("action") String action,@QueryParam("productName") String productName,
                                     @QueryParam("pagelimit") int pageLimit, @QueryParam("index") int pageIndex,
                                     @QueryParam("searchvalue") String searchValue) throws Exception {
        // pageLimit and pageIndex are primitive ints, so under JAX-RS rules an omitted query
        // parameter arrives as 0 rather than null.
        return integrationDetailsService.getCustomers(action,productName,pageLimit,pageIndex,searchValue);
    }

    /**
     * Get the Integrated Remote offices for the DC Customer
     * @param requestContext
     * @param action
     * @param productName
     * @param pageLimit
     * @param pageIndex
     * @param searchValue
     * @return
     * @throws Exception
     */
    @GET
    @CustomerSegmented
    @Path("mspCustomer/getRemoteOffices")
    @Produces("application/remoteOfficeDetails.v1+json")
    public Hashtable getUnMappedRemoteOffices(@Context ContainerRequestContext requestContext,@QueryParam("action") String action,@QueryParam("productName") String productName,
                                             @QueryParam("pagelimit") int pageLimit, @QueryParam("index") int pageIndex,
                                             @QueryParam("searchvalue") String searchValue) throws Exception {
        // The raw property is used here, not the null-for-all form used elsewhere. Remote offices
        // belong to a single customer, so "ALL" in any letter case is rejected with 404
        // CUSTOMER_NOT_FOUND.
        String customerID = (String) requestContext.getProperty("X-Customer");
        if (customerID.equalsIgnoreCase("ALL")){
            throw new DCAPIException(Response.Status.NOT_FOUND, DCAPIErrorCodes.CUSTOMER_NOT_FOUND,"Invalid Customer Id");
        }
        // Any other value must parse as a long for Long.valueOf; for example, "42" looks up the
        // offices of customer 42.
        return integrationDetailsService.getRemoteOffices(Long.valueOf(customerID),action,productName,pageLimit,pageIndex,searchValue);
    }

    /**
     * Map Integrated Remote office with Remote Office in DC customer
     * @param postData
     * @return
     * @throws Exception
     */
    @POST
    @Path("mspCustomer/mapRemoteOffice")
    @Consumes("application/mapRemoteOfficeDetails.v1+json")
    @Produces("application/mapRemoteOfficeDetails.v1+json")
    public Hashtable mapMSPRemoteOfficeInDC(Map postData) throws Exception {
        // Office mapping is driven only by the body; no user or customer context is taken from the
        // request.
        return integrationDetailsService.mapIntegratedMSPOfficeInDC(postData);
    }

    /**
     * Delete Integrated customer DC Customer
     * @param requestContext
     * @param postData
     * @return
     * @throws Exception
     */
    @DELETE
    @Path("mspCustomer/deleteIntegratedCustomer")
    @Consumes("application/deleteIntegratedCustomerInDC.v1+json")
    @Produces("application/deleteIntegratedCustomerInDC.v1+json")
    public Hashtable deleteIntegratedCustomerInDC(@Context ContainerRequestContext requestContext,Map postData) throws Exception {
        // This DELETE carries a body, which the service uses to pick the customer mapping to
        // remove.
        return integrationDetailsService.deleteIntegratedCustomer(postData);
    }

    @PUT
    @CustomerSegmented
    @AllowEntityFilter
    @Path("updateAssetState")
    @Consumes("application/assetStateJSON.v1+json")
    @Produces("application/assetStateJSON.v1+json")
    public Response updateAssetStateFromSdp(Map assetstateParams) throws DCAPIException {
        // Each field is read only when the body map is non-null, so a null body sends four nulls
        // to the service. "list_info" must be a List and the two asset-state keys Strings, or the
        // casts throw ClassCastException.
        List listInfo=assetstateParams!=null?(List)assetstateParams.get("list_info"):null;
        String assetState=assetstateParams!=null?(String)assetstateParams.get("asset_state"):null;
        String assetStateId=assetstateParams!=null?(String)assetstateParams.get("asset_state_id"):null;
        // "ownership_status" is expected as a JSON boolean and sent on as the text "true" or
        // "false". A missing or null value becomes null rather than "false".
        String ownerShip_status=assetstateParams!=null && assetstateParams.get("ownership_status")!=null?((Boolean)assetstateParams.get("ownership_status")).toString():null;
        Map computersInfo = integrationDetailsService.updateAssetStateinfofromSDP(assetStateId,assetState,listInfo,ownerShip_status);
        // The service map is turned into the HTTP response below, and the result of the update
        // decides the status text.
        return constructAssetStateResponse(computersInfo);
    }

    /**
     * construct asset state update response
     * @param assetStateInfo
     * @return
     */
    private Response constructAssetStateResponse(Map assetStateInfo) {
        // Default used when the service returns null: 204 No Content with no body.
        Response response = Response.noContent().build();
        if(assetStateInfo != null){
            // The failure markers are written first and stay unless the check below proves
            // success. So a map without "dataNotUpdated", or with it set to true, is reported as
            // not updated.
            assetStateInfo.put("status","asset state not updated");
            assetStateInfo.put("errorCode", DCAPIErrorCodes.ASSET_STATE_NOT_UPDATED);
            assetStateInfo.put("errorMsg", "asset state not updated");
            // Example: a service map {dataNotUpdated=false} ends with status "successfully asset
            // state updated", errorCode ASSET_STATE_UPDATED_SUCCESSFULLY and an empty errorMsg.
            // The value must be a Boolean for the cast.
            if(assetStateInfo.containsKey( "dataNotUpdated") && !(Boolean)assetStateInfo.get("dataNotUpdated")){
                assetStateInfo.put("status", "successfully asset state updated");
                assetStateInfo.put("errorCode", DCAPIErrorCodes.ASSET_STATE_UPDATED_SUCCESSFULLY);
                assetStateInfo.put("errorMsg", "");
            }
            // HTTP 200 is used for both success and failure once the map is non-null.
            // X-Total-Count is the map size after the three keys are added; for example, a
            // two-entry service map with no collisions gives 5.
            response = Response.ok(assetStateInfo).header("X-Total-Count", assetStateInfo.size()).build();
        }
        return response;
    }

    /**
     * Enable SDP Onpremise Integration
     * @param postData
     * @return response
     * @throws DCAPIException
     */
    @POST
    @Path("opApplication/enable")
    @Consumes("application/onpremiseIntegration.v1+json")
    @Produces("application/onpremiseIntegration.v1+json")
    public HashMap enableOnpremiseIntegration(Map postData) throws DCAPIException {
        // Each missing key defaults to an empty string, not null. The casts require these JSON
        // values to be strings.
        String authKey = (String) postData.getOrDefault("apiKey", "");
        String appName = (String) postData.getOrDefault("opAppName", "");
        String baseUrl = (String) postData.getOrDefault("opServer", "");
        String accName = (String) postData.getOrDefault("sdpAccount", "");
        // The argument order differs from the read order: app name, server URL, API key, then
        // account name.
        HashMap result = integrationDetailsService.enableOnpremiseIntegration(appName, baseUrl, authKey, accName);
        return result;
    }

    @DELETE
    @Path("opApplication/disable")
    @Produces("application/onpremiseIntegration.v1+json")
    public HashMap disableOnpremiseIntegration() throws DCAPIException {
        // No input is read; the service decides what to disable and builds the whole result.
        HashMap result = integrationDetailsService.disableOnpremiseIntegration();
        return result;
    }

    /**
     * configure Splunk settings 
     * @param requestContext
     * @param configDetails
     * @return
     * @throws DCAPIException
     */
    @POST
    @Path("splunk/configuration")
    @Produces("application/json")
    public HashMap configureSplunk(@Context ContainerRequestContext requestContext,Map configDetails) throws DCAPIException {
    	// The customer id comes from the CustomerInfoUtil singleton, not from the X-Customer
    	// property used by most endpoints here.
    	Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
    	DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
    	String userName=dcUser.getName();
    	configDetails.put("userName", userName);
    	// userName and customerId are written into the caller's body map and overwrite any
    	// same-named keys the client sent.
    	configDetails.put("customerId", customerId);
    	// A new SplunkService is created per request. The Splunk endpoints differ only in the
    	// action string and the map they pass to returnResponse.
    	SplunkService sc = new SplunkService();
    	return sc.returnResponse("configuration",configDetails);
    }
    
    @POST
    @Path("splunk/integration")
    @Produces("application/json")
    public HashMap integrateSplunk(@Context ContainerRequestContext requestContext,Map inputDetails) throws DCAPIException {
    	// The client's map is passed untouched, without the userName and customerId that the
    	// configuration endpoint adds.
    	SplunkService sc = new SplunkService();
    	return sc.returnResponse("integration",inputDetails);
    }

    /**
     * Configure the SIEM Scan Settings
     * @param requestContext
     * @param postData
     * @return
     * @throws DCAPIException
     */
    @POST
    @Path("scanSettings/configure")
    @Consumes("application/scanSettings.v1+json")
    @RestrictMatched(value = "Probe")
    public HashMap configureScanSettings(@Context ContainerRequestContext requestContext, Map postData) throws DCAPIException {
        // Only the user and the body reach the service; no customer id is resolved for scan
        // settings.
        DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        return integrationDetailsService.configureScanSettings(dcUser,postData);
    }

    /**
     * get module details 
     * @param requestContext
     * @param moduleDetails
     * @return
     * @throws DCAPIException
     */
    @GET
    @Path("splunk/apidetails")
    @Consumes("application/json")
    @Produces("application/json")
    public HashMap getModuleDetails(@Context ContainerRequestContext requestContext,Map moduleDetails) throws DCAPIException {
    	// This GET binds a body map and passes it with the "apidetails" action.
    	SplunkService sc = new SplunkService();
    	return sc.returnResponse("apidetails",moduleDetails);
    }

    /**
     * updating the sync status
     * @param requestContext
     * @param syncStatusDetails
     * @return
     * @throws DCAPIException
     */
    @POST
    @Path("splunk/status")
    @Produces("application/json")
    public HashMap updateSyncStatus(@Context ContainerRequestContext requestContext,Map syncStatusDetails) throws DCAPIException {
    	// The client's sync status map is forwarded under the "status" action, with no caller
    	// details added.
    	SplunkService sc = new SplunkService();
    	return sc.returnResponse("status",syncStatusDetails);
    }
    
    /**
     * get already configured splunk details if any
     * @param requestContext
     * @return
     * @throws DCAPIException
     */
    @GET
    @Path("splunk/settings")
    @Produces("application/splunkSettings.v1+json")
    public HashMap getSplunkData(@Context ContainerRequestContext requestContext) throws DCAPIException {
    	SplunkService sc = new SplunkService();
    	// No input is needed for the "settings" action, so an empty map is passed.
    	return sc.returnResponse("settings",new HashMap());
    }

    /**
     * Get competitor specific data
     * @return response
     * @throws Exception
     */
    @GET
    @Path("suggestion")
    @Produces("application/json")
    public HashMap getIntegrationMICSData() throws Exception {
      // A fresh factory instance is created on each call and asked for the MICS service. This
      // differs from the static lookup used for the controller's shared service field.
      IntegrationFactoryProvider micsImpl = new IntegrationFactoryProvider();
      return micsImpl.getMICSIntegrationServiceImpl().getCompetitorMICSData();
    }

    /**
     * delete splunk details if exists
     * @param requestContext
     * @return
     * @throws DCAPIException
     */
    @DELETE
    @Path("splunk/delete")
    @Produces("application/deleteSplunkSettings.v1+json")
    public HashMap deleteSplunkData(@Context ContainerRequestContext requestContext) throws DCAPIException {
		// The admin check uses the login id from DMUserHandler, not the request's security
		// context.
		Long loginID = DMUserHandler.getLoginId();
		boolean isAdmin= DMUserHandler.isUserInAdminRole(loginID);
		HashMap response = new HashMap();
		// A non-admin gets a normal response body with an errorMsg entry instead of a thrown
		// DCAPIException, so the HTTP status does not signal the refusal.
		if(isAdmin){
			// The payload is built on the server only; the request body is not read for a delete.
			Map payload = new HashMap();
	    	Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
	    	DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
	    	String userName=dcUser.getName();
	    	payload.put("userName", userName);
	    	payload.put("customerId", customerId);
	    	SplunkService sc = new SplunkService();
	    	response= sc.returnResponse("delete",payload);	
		}
		else{
			response.put("errorMsg", "User dosen't have access to delete Splunk Info");
		}
		return response; 
    }

    /**
     * get connection status against the application
     * @param appName
     * @return param
     * @throws DCAPIException
     */
    @GET
    @Path("connection/check")
    @Produces("application/connectionStatus.v1+json")
    public Map getRetryConnectionStatus(@QueryParam("application") String appName) throws DCAPIException {
    	// Same service call as getConnectionStatus, with true as the second argument, which is the
    	// only difference between the two endpoints.
    	return integrationDetailsService.getConnectionStatus(appName,true);
    }

    /**
     * Save the integration settings for the application
     * @param appName
     * @param postData
     * @param requestContext
     * @return param
     * @throws DCAPIException
     */
    @POST
    @Path("connection/configure")
    @Produces("application/saveIntegrationSettings.v1+json")
    @Consumes("application/saveIntegrationSettings.v1+json")
    @RestrictMatched(value = "Probe")
    public Map saveIntegrationSettings (@QueryParam("application") String appName, Map postData, @Context ContainerRequestContext requestContext) throws DCAPIException {
        // Principal cast as in the other endpoints; the user is passed last, after the app name
        // and body.
        DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        // appName comes from the "application" query parameter, so it reaches the service as null
        // when omitted.
        return integrationDetailsService.saveIntegrationSettings(appName,postData,dcUser);
    }
}
