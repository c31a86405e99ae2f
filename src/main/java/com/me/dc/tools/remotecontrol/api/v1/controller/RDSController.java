/*
 * Exposes the remote-control REST API under tools/remoteControl. It covers listing, starting,
 * sharing, status and disconnecting of sessions, plus settings for prompts, screen recording,
 * performance and history, and the list of excluded computers. Handlers take the authenticated
 * DCUser from the security context, and most of them also take a customer ID from the X-Customer
 * request property. They then add these values to a parameter map or argument list and delegate to
 * the RDSInterface implementation held in a field. Handlers marked RDSPrivilegedUser run only
 * after the privilege filter has authorized the request and set forceViewOnly.
 */
package com.me.dc.tools.remotecontrol.api.v1.controller;

import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.mesolutions.util.SolutionUtil;
import com.adventnet.sym.server.tools.ToolsCommonUtil;
import com.me.dc.common.api.annotations.CustomerSegmented;
import com.me.dc.common.api.annotations.ManagedComputer;
import com.me.dc.common.api.annotations.ValidResource;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.tools.common.api.annotations.NotRAPProfessionalEdition;
import com.me.dc.tools.common.api.v1.util.RAPAddonUtil;
import com.me.dc.tools.factory.RDSInterface;
import com.me.dc.tools.factory.ToolsFactoryProvider;
import com.me.dc.tools.remotecontrol.api.annotations.RDSPrivilegedUser;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.admin.AuthenticationKeyUtil;
import com.me.devicemanagement.framework.server.license.LicenseProvider;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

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

@Path("tools/remoteControl")
public class RDSController {
    /**
     * Obtained from the factory when the controller instance is created; every handler delegates
     * to this one field.
     */
    RDSInterface rdsService = ToolsFactoryProvider.getRDSImpl();

    @GET
    @CustomerSegmented
    @Path("")
    @Produces({"application/remoteConnectionsInfo.v1+json"})
    public Map showRemoteConnectionsPage(@QueryParam("actionFor") String actionFor, @Context ContainerRequestContext containerRequestContext,@Context HttpServletRequest servletRequest) throws DCAPIException {

        DCUser dcUser = (DCUser) containerRequestContext.getSecurityContext().getUserPrincipal();
        String customerIDStr = (String) containerRequestContext.getProperty("X-Customer");
        // A null X-Customer value, or "all" in any case, gives a null customer ID. Any other value
        // must parse as a long, so "abc" makes Long.parseLong throw NumberFormatException. The
        // same rule is repeated in the other handlers.
        Long customerID = (customerIDStr == null || customerIDStr.equalsIgnoreCase("all")) ? null : Long.parseLong(customerIDStr);
        Long userID = dcUser.getUserID();
        // isSecure reports whether the request arrived over a secure channel such as HTTPS; the
        // service receives this as isHttpsMode.
        boolean isHttpsMode = servletRequest.isSecure();

        Map rcParamsMap = new HashMap();
        rcParamsMap.put("customerID", customerID);
        rcParamsMap.put("userID", userID);
        // The customer ID may be null here, as when the header says "all", and the map carries
        // that null to the service.
        return rdsService.showRemoteConnectionsPage(rcParamsMap, actionFor, isHttpsMode);
   }

    /**
     * Starts a remote session to one computer. The service receives the same map object the client
     * sent, with identity, customer, session and filter values added to it.
     */
    @POST
    @CustomerSegmented
    @ManagedComputer
    @RDSPrivilegedUser
    @ValidResource
    @Path("/{resourceID}/initiate")
    @Consumes({"application/rdsConnectComputer.v1+json"})
    @Produces({"application/rdsConnectionInfo.v1+json"})
    public Map<String, Object> initiateRemoteConnection(Map<String, Object> rdsParams, @PathParam("resourceID") String resourceID, @Context ContainerRequestContext containerRequestContext,@Context HttpServletRequest servletRequest) throws DCAPIException  {

        DCUser dcUser = (DCUser) containerRequestContext.getSecurityContext().getUserPrincipal();
        String customerIDStr = (String) containerRequestContext.getProperty("X-Customer");
        Long customerID = (customerIDStr == null || customerIDStr.equalsIgnoreCase("all")) ? null : Long.parseLong(customerIDStr);
        Long loginID = dcUser.getLoginID();
        Long userID = dcUser.getUserID();
        String loginUserName = dcUser.getName();
        String clientIp = containerRequestContext.getUriInfo().getRequestUri().getHost();
        String techSessionId = AuthenticationKeyUtil.getInstance().getAuthToken();
        boolean isHttpsMode = servletRequest.isSecure();

        // A status of -1 skips every integration check below; any other value makes the login
        // subject to them.
        Long integratedAppUserStatus = SolutionUtil.getInstance().getSDPNewCustomerData(loginID, true);
        boolean isSDPManagedComputer = SolutionUtil.getInstance().isSDPManagedComputer(resourceID);

        // The checks run in order, and the first one that fails throws a 401. An SDP-managed
        // target always fails. Next, a non-evaluation license with status 1 fails. Otherwise, only
        // for a bundled integration outside the DC and RAP editions, a PMP or patch edition
        // without the RAP add-on fails with the trial-expired code.
        if((integratedAppUserStatus != -1)) {
            if(isSDPManagedComputer){
                throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UNAUTHORIZED_ACCESS, "dc.rest.authentication.unauthorized", new String[0]);
            }
            // Example: status 1 on an evaluation license passes this test and falls through to the
            // bundled-integration test, while status 1 on a full license is rejected here.
            if(!LicenseProvider.getGeneralLicenseAPI().isEvaluationLicense() && integratedAppUserStatus==1) {
                throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UNAUTHORIZED_ACCESS, "dc.rest.authentication.unauthorized", new String[0]);
            }
            else if(!CustomerInfoUtil.isDC() && !CustomerInfoUtil.getInstance().isRAP() && SolutionUtil.getInstance().isBundledIntegration()) {
                CustomerInfoUtil.getInstance();
                if (CustomerInfoUtil.isPMPOrPatchEdition()) {
                    if (!RAPAddonUtil.getInstance().isRAPAddonEnabled()) {
                        throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.RMC_TRIAL_EXPIRED, "dc.integration.alerts.sdp.remote.trial_expired", new String[0]);
                    }
                }
            }
        }

        // These puts write into the client's body map and replace any client-supplied values under
        // the same keys, so the service sees server-derived identity and customer data.
        rdsParams.put("resourceID", resourceID);
        rdsParams.put("customerID", customerID);
        rdsParams.put("loginID", loginID);
        rdsParams.put("userID", userID);
        rdsParams.put("techSessionId", techSessionId);
        rdsParams.put("clientIP",clientIp);
        rdsParams.put("isHttpsMode", isHttpsMode);
        rdsParams.put("userName", loginUserName);
        // This is the Boolean the privilege filter stored for this request. It reaches the service
        // as an Object taken from the request properties.
        rdsParams.put("forceViewOnly", containerRequestContext.getProperty("forceViewOnly"));
        return rdsService.initiateRemoteControl(rdsParams, servletRequest);
    }

    /**
     * resourceID binds directly to a Long, so a non-numeric ID fails during JAX-RS parameter
     * conversion before this method runs. Unlike its sibling handlers, this one passes no customer
     * or user to the service.
     */
    @GET
    @CustomerSegmented
    @RDSPrivilegedUser
    @ValidResource
    @ManagedComputer
    @Path("/{resourceID}/connectionStatus")
    @Produces({"application/rdsConnectionStatus.v1+json"})
    public Map<String,Object> getConnectionStatus(@PathParam("resourceID") Long resourceId, @Context ContainerRequestContext containerRequestContext,@Context HttpServletRequest servletRequest)throws DCAPIException {
       return rdsService.getConnectionStatus(resourceId,servletRequest);
    }

    @GET
    @CustomerSegmented
    @RDSPrivilegedUser
    @ValidResource
    @ManagedComputer
    @Path("{resourceID}/sharedDetails")
    @Produces({"application/rdsSessionSharedDetails.v1+json"})
    public Map<String,Object> getSharedConnectionDetails(@PathParam("resourceID")String resourceId, @Context ContainerRequestContext containerRequestContext, @Context HttpServletRequest servletRequest)throws DCAPIException {
        String customerIdStr = (String) containerRequestContext.getProperty("X-Customer");
        Long customerId = (customerIdStr == null || customerIdStr.equalsIgnoreCase("all")) ? null : Long.parseLong(customerIdStr);
        DCUser dcUser = (DCUser) containerRequestContext.getSecurityContext().getUserPrincipal();
        String userName = dcUser.getName();
        Long userId = dcUser.getUserID();
        String techSessionId = AuthenticationKeyUtil.getInstance().getAuthToken();

        // Long.valueOf throws NumberFormatException for a non-numeric resourceID. The service
        // receives the ID together with the customer, the user name and ID, and the current auth
        // token.
        return rdsService.getSharedConnectionDetails(Long.valueOf(resourceId),customerId,userName,userId,techSessionId,servletRequest);

    }

    @PUT
    @CustomerSegmented
    @RDSPrivilegedUser
    @ValidResource
    @ManagedComputer
    @Path("{resourceID}/disconnect")
    @Produces({"application/rdsDisconnectInfo.v1+json"})
    public Map disconnect(@PathParam("resourceID") String resourceID, @QueryParam("source") String source, @QueryParam("msiVersionFailure") String msiVersionFailure,
                                 @Context ContainerRequestContext containerRequestContext,@Context HttpServletRequest servletRequest) throws DCAPIException {
        DCUser dcUser = (DCUser) containerRequestContext.getSecurityContext().getUserPrincipal();
        Long userID = dcUser.getUserID();
        String customerIdStr = (String) containerRequestContext.getProperty("X-Customer");
        Long customerID = (customerIdStr == null || customerIdStr.equalsIgnoreCase("all")) ? null : Long.parseLong(customerIdStr);
        // A null value gives false. Otherwise Boolean.parseBoolean returns true only for "true" in
        // any case, so "yes" or "1" also give false.
        boolean isMsiVersionFailure = (msiVersionFailure == null) ? Boolean.FALSE : Boolean.parseBoolean(msiVersionFailure);
        // source is passed on as given and is null when the query parameter is absent.
        return rdsService.disconnect(Long.valueOf(resourceID), customerID, userID, isMsiVersionFailure, source, servletRequest);
    }

    /**
     * Stores the prompt-user choice for the resolved customer and answers 204 with no body.
     * promptUser is null when the query parameter is missing.
     */
    @PUT
    @CustomerSegmented
    @Path("promptUser")
    public Response setPromptUser(@QueryParam("promptUser") String promptUser, @Context ContainerRequestContext containerRequestContext,@Context HttpServletRequest servletRequest) throws DCAPIException {
        DCUser dcUser = (DCUser) containerRequestContext.getSecurityContext().getUserPrincipal();
        String customerIDStr = (String) containerRequestContext.getProperty("X-Customer");
        Long customerID = (customerIDStr == null || customerIDStr.equalsIgnoreCase("all")) ? null : Long.parseLong(customerIDStr);
        String userName= dcUser.getName();
        rdsService.setPromptUser(promptUser, customerID,userName,servletRequest);
        return Response.status(Response.Status.NO_CONTENT).build();
    }

    @GET
    @CustomerSegmented
    @Path("rdsSettings")
    @Produces({"application/remoteSettingsInfo.v1+json"})
    public Map showRDSSettings(@Context ContainerRequestContext containerRequestContext) throws DCAPIException {
        // This handler sends the login ID, not the user ID, together with the customer ID.
        DCUser dcUser = (DCUser) containerRequestContext.getSecurityContext().getUserPrincipal();
        String customerIDStr = (String) containerRequestContext.getProperty("X-Customer");
        Long customerID = (customerIDStr == null || customerIDStr.equalsIgnoreCase("all")) ? null : Long.parseLong(customerIDStr);
        Long	loginID = dcUser.getLoginID();
        Map rcParamsMap= new HashMap();
        rcParamsMap.put("customerID", customerID);
        rcParamsMap.put("loginID", loginID);
        return rdsService.showRDSSettings(rcParamsMap);

    }

    @PUT
    @CustomerSegmented
    @Path("rdsSettings")
    @Consumes({"application/remoteSettingsInfo.v1+json"})
    @Produces({"application/remoteSettingsStatus.v1+json"})
    public Map saveRDSSettings(Map rcParamsMap, @Context ContainerRequestContext containerRequestContext, @Context HttpServletRequest servletRequest) throws DCAPIException  {
        DCUser dcUser = (DCUser) containerRequestContext.getSecurityContext().getUserPrincipal();
        String customerIDStr = (String) containerRequestContext.getProperty("X-Customer");
        Long customerID = (customerIDStr == null || customerIDStr.equalsIgnoreCase("all")) ? null : Long.parseLong(customerIDStr);
        Long loginID = dcUser.getLoginID();
        String  userName = dcUser.getName();

        // Logins mapped to a custom group or to RO are refused with 401 before the client's map is
        // changed or any save is attempted.
        if(DCCoreUserHandler.isUserMappedWithCustomGroup(loginID) || DCCoreUserHandler.isUserMappedWithRO(loginID) ) {
			throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "dc.rest.authentication.unauthorized", new String[0]);
        }

        // These values replace any client-supplied entries with the same keys before the map is
        // saved.
        rcParamsMap.put("customerID", customerID);
        rcParamsMap.put("userName", userName);
        rcParamsMap.put("loginID", loginID);
        return rdsService.saveRDSSettings(rcParamsMap,servletRequest);
    }

    /**
     * No customer segmentation or privilege filter applies here. updateVersion goes to the service
     * as given, possibly null.
     */
    @GET
    @Path("statusWaiting")
    @Produces({"application/statusUpdateInfo.v1+json"})
    public Map isAnyStatusWaiting(@QueryParam("updateVersion") String updateVersion)throws DCAPIException   {
        return  rdsService.isAnyStatusWaiting(updateVersion);
    }

    @GET
    @CustomerSegmented
    @NotRAPProfessionalEdition
    @Path("screenRecording")
    @Produces({"application/scrRecSettingsInfo.v1+json"})
    public Map showScrRecSettings(@Context ContainerRequestContext containerRequestContext) throws DCAPIException {
        // NotRAPProfessionalEdition gates both screen-recording handlers. Reading the settings
        // needs only the customer ID.
        String customerIDStr = (String) containerRequestContext.getProperty("X-Customer");
        Long customerID = (customerIDStr == null || customerIDStr.equalsIgnoreCase("all")) ? null : Long.parseLong(customerIDStr);
        return rdsService.showScrRecSettings(customerID);
    }

    @PUT
    @CustomerSegmented
    @NotRAPProfessionalEdition
    @Path("screenRecording")
    @Consumes({"application/scrRecSettingsInfo.v1+json"})
    @Produces({"application/scrRecSettingsStatus.v1+json"})
    public Map saveScrRecSettings(Map scrRecParams, @Context ContainerRequestContext containerRequestContext,@Context HttpServletRequest servletRequest) throws DCAPIException {
        String customerIDStr = (String) containerRequestContext.getProperty("X-Customer");
        Long customerID = (customerIDStr == null || customerIDStr.equalsIgnoreCase("all")) ? null : Long.parseLong(customerIDStr);
        DCUser dcUser = (DCUser) containerRequestContext.getSecurityContext().getUserPrincipal();
        // Unlike the other settings saves, the user name and login ID are passed as separate
        // arguments instead of being added to the client's map.
        return rdsService.saveScrRecSettings(scrRecParams, customerID, dcUser.getName(), dcUser.getLoginID(),servletRequest);
    }

    @GET
    @CustomerSegmented
    @Path("rdsPromptSettings")
    @Produces({"application/rdsPromptSettingsInfo.v1+json"})
    public Map showRDSPromptSettings(@Context ContainerRequestContext containerRequestContext) throws DCAPIException {
        String customerIDStr = (String) containerRequestContext.getProperty("X-Customer");
        Long customerID = (customerIDStr == null || customerIDStr.equalsIgnoreCase("all")) ? null : Long.parseLong(customerIDStr);
        return rdsService.showRDSPromptSettings(customerID);
    }

    @PUT
    @CustomerSegmented
    @Path("rdsPromptSettings")
    @Consumes({"application/rdsPromptSettingsInfo.v1+json"})
    @Produces({"application/rdsPromptSettingsStatus.v1+json"})
    public Map saveRDSPromptSettings(Map rcParamsMap, @Context ContainerRequestContext containerRequestContext, @Context HttpServletRequest servletRequest) throws DCAPIException  {
        DCUser dcUser = (DCUser) containerRequestContext.getSecurityContext().getUserPrincipal();
        String customerIDStr = (String) containerRequestContext.getProperty("X-Customer");
        Long customerID = (customerIDStr == null || customerIDStr.equalsIgnoreCase("all")) ? null : Long.parseLong(customerIDStr);
        String userName = dcUser.getName();
        return rdsService.saveRDSPromptSettings(rcParamsMap,customerID, userName, servletRequest);
    }

    /**
     * Missing query parameters are stored as null values, which HashMap accepts, so the service
     * always receives all three keys.
     */
    @GET
    @Path("showComputers")
    @Produces({"application/computersInfo.v1+json"})
    public Map showComputers(@QueryParam("filterChar") String filterChar, @QueryParam("domainFilter") String domainFilter, @QueryParam("searchValue") String searchValue) throws DCAPIException {
        Map paramsMap = new HashMap();
        paramsMap.put("filterChar", filterChar);
        paramsMap.put("domainFilter", domainFilter);
        paramsMap.put("searchValue", searchValue);
        return rdsService.showComputers(paramsMap);
    }

    @GET
    @Path("excludedComputers")
    @Produces({"application/excludeComputerInfo.v1+json"})
    public List<Map<String,Object>> excludedComputers() throws DCAPIException {
        // The service list is returned directly; this handler applies no customer or user scoping.
        return rdsService.getExcludedComputers();
    }

    @PUT
    @Path("addComputers")
    @Consumes({"application/addComputersInfo.v1+json"})
    @Produces({"application/computersAddedInfo.v1+json"})
    public Map addComputers(Map rcParamsMap, @Context ContainerRequestContext containerRequestContext, @Context HttpServletRequest servletRequest) throws DCAPIException {
        DCUser dcUser = (DCUser) containerRequestContext.getSecurityContext().getUserPrincipal();
        String customerIDStr = (String) containerRequestContext.getProperty("X-Customer");
        Long customerID = (customerIDStr == null || customerIDStr.equalsIgnoreCase("all")) ? null : Long.parseLong(customerIDStr);
        // The whole DCUser object is passed to the service, whereas most handlers pass only a name
        // or an ID.
        return rdsService.addComputers(rcParamsMap, dcUser, customerID, servletRequest);
    }

    /**
     * This handler has no CustomerSegmented annotation but still reads X-Customer; if that
     * property is absent, the customer ID is null.
     */
    @DELETE
    @ValidResource
    @Path("excludeComputers/{resourceID}")
    public Response removeExcludedComputers(@PathParam("resourceID") String resourceID, @Context ContainerRequestContext containerRequestContext,@Context HttpServletRequest servletRequest) throws DCAPIException {
        DCUser dcUser = (DCUser) containerRequestContext.getSecurityContext().getUserPrincipal();
        String customerIDStr = (String) containerRequestContext.getProperty("X-Customer");
        Long customerID = (customerIDStr == null || customerIDStr.equalsIgnoreCase("all")) ? null : Long.parseLong(customerIDStr);
        // A true result gives 204, and false gives the status held in
        // ToolsCommonUtil.UNPROCESSABLE_ENTITY, both with no body. A non-numeric resourceID throws
        // from Long.valueOf before the service is called.
        if(rdsService.deleteComputer(Long.valueOf(resourceID), dcUser.getName(), customerID,servletRequest)) {
            return Response.status(Response.Status.NO_CONTENT).build();
        }else{
        	return Response.status(ToolsCommonUtil.UNPROCESSABLE_ENTITY.intValue()).build();
        }
    }


    @PUT
    @CustomerSegmented
    @Path("performanceSettings")
    @Consumes({"application/performanceSettingsInfo.v1+json"})
    public Response modifyPerformanceSettings(Map rdsPerformanceMap,@Context ContainerRequestContext containerRequestContext,@Context HttpServletRequest servletRequest) throws DCAPIException {

        String customerIDStr = (String) containerRequestContext.getProperty("X-Customer");
        Long customerID = (customerIDStr == null || customerIDStr.equalsIgnoreCase("all")) ? null : Long.parseLong(customerIDStr);
        DCUser dcUser = (DCUser) containerRequestContext.getSecurityContext().getUserPrincipal();
        // customerID and userName overwrite any keys with the same names in the client's map. The
        // handler answers 204 once the service call returns without throwing.
        rdsPerformanceMap.put("customerID", customerID);
        rdsPerformanceMap.put("userName", dcUser.getName());
        rdsService.modifyPerformanceSettings(rdsPerformanceMap, servletRequest);
        return Response.status(Response.Status.NO_CONTENT).build();
    }

    @PUT
    @CustomerSegmented
    @Path("rdsHistorySettings")
    @Consumes({"application/rdsHistorySettingsInfo.v1+json"})
    public Response modifyHistorySettings(Map rcParamsMap,@Context ContainerRequestContext containerRequestContext) throws DCAPIException {

        String customerIDStr = (String) containerRequestContext.getProperty("X-Customer");
        Long customerID = (customerIDStr == null || customerIDStr.equalsIgnoreCase("all")) ? null : Long.parseLong(customerIDStr);
        DCUser dcUser = (DCUser) containerRequestContext.getSecurityContext().getUserPrincipal();
        // Follows the same pattern as the performance settings, but the servlet request is not
        // forwarded to the service.
        rcParamsMap.put("customerID", customerID);
        rcParamsMap.put("userName", dcUser.getName());
        rdsService.modifyHistorySettings(rcParamsMap);
        return Response.status(Response.Status.NO_CONTENT).build();
    }

    /**
     * Bound to the privilege filter, so only authorized users reach this handler. Only the
     * customer ID is sent to the service.
     */
    @GET
    @CustomerSegmented
    @RDSPrivilegedUser
    @Path("properties")
    @Produces({"application/rdsProperties.v1+json"})
    public Map<String,Object> getRDSProperties(@Context ContainerRequestContext containerRequestContext,@Context HttpServletRequest servletRequest) throws DCAPIException {
        String customerIDStr = (String) containerRequestContext.getProperty("X-Customer");
        Long customerID = (customerIDStr == null || customerIDStr.equalsIgnoreCase("all")) ? null : Long.parseLong(customerIDStr);
        return  rdsService.getRDSProperties(customerID);
    }
}
