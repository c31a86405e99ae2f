/*
 * Serves on-premise system manager endpoints under tools/systemManager: reading and saving export
 * settings, and starting a system manager session for a managed resource. Each method derives the
 * customer ID from the X-Customer request property, null for absent or "all", and passes it with
 * other request data to one shared service. Starting a session collects the caller's IP address,
 * with any IPv6 scope suffix removed, a PowerShell flag and the HTTPS mode into one parameter map
 * for the service.
 */
package com.me.dcop.tools.systemmanager.api.v1.controller;

import com.adventnet.sym.server.tools.ToolsCommonUtil;
import com.me.dc.common.api.annotations.CustomerSegmented;
import com.me.dc.common.api.annotations.ManagedComputer;
import com.me.dc.common.api.annotations.ValidResource;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.tools.common.api.annotations.NotRAPProfessionalEdition;
import com.me.dc.tools.systemmanager.api.annotations.ValidRegistryExportSettingInput;
import com.me.dc.tools.systemmanager.api.annotations.ValidRole;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.dcop.tools.factory.SystemManagerOnPremiseInterface;
import com.me.dcop.tools.factory.ToolsFactoryProvider;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

@Path("tools/systemManager")
@NotRAPProfessionalEdition
public class SystemManagerOnPremiseController {

    /**
     * Obtained once per controller instance; all three endpoints call this same service.
     */
    SystemManagerOnPremiseInterface sysManagerOnPremiseService = ToolsFactoryProvider.getSystemManagerOnPremiseImpl();

    @GET
    @CustomerSegmented
    @Path("exportSettings")
    @Produces("application/exportSettings.v1+json")
    public Map showExportDetails(@Context ContainerRequestContext requestContext) throws DCAPIException {
        DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        String customerIDStr = (String) requestContext.getProperty("X-Customer");
        Long customerID = customerIDStr != null && !customerIDStr.equalsIgnoreCase("all") ? Long.parseLong(customerIDStr) : null;
        // The service gets only the admin flag and the customer, not the whole user, so what it
        // shows can depend on admin rights and customer scope.
        return sysManagerOnPremiseService.showExportDetails(dcUser.isAdminUser(), customerID);
    }

    @PUT
    @CustomerSegmented
    @ValidRegistryExportSettingInput
    @Path("exportSettings")
    @Consumes("application/exportSettings.v1+json")
    public Response saveExportSettings(Map smParamsMap, @Context ContainerRequestContext requestContext, @Context HttpServletRequest servletRequest) throws DCAPIException {
        String customerIDStr = (String) requestContext.getProperty("X-Customer");
        Long customerID = customerIDStr != null && !customerIDStr.equalsIgnoreCase("all") ? Long.parseLong(customerIDStr) : null;
        // Written into the request body map in place, so a client-sent customerId is replaced. The
        // value is null when X-Customer is absent or "all".
        smParamsMap.put("customerId", customerID);
        if (sysManagerOnPremiseService.saveExportSettings(smParamsMap, servletRequest)) {
            return Response.status(Response.Status.NO_CONTENT).build();
        } else {
            return Response.status(ToolsCommonUtil.UNPROCESSABLE_ENTITY.intValue()).build();
        }
    }

    @GET
    @ValidResource
    @CustomerSegmented
    @ValidRole
    @ManagedComputer
    @Path("/{resourceID}/initiate")
    @Produces({"application/remoteSessionDetails.v1+json"})
    public Map initiateSystemManager(@QueryParam(value = "initiatedTool") String initiatedTool, @QueryParam(value = "toolId") String toolId, @QueryParam(value = "isFirstInit") String isFirstInit, @PathParam(value = "resourceID") String resourceID, @Context ContainerRequestContext requestContext, @Context HttpServletRequest servletRequest) throws DCAPIException, Exception {
        DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        String customerIDStr = (String) requestContext.getProperty("X-Customer");
        Long customerID = customerIDStr != null && !customerIDStr.equalsIgnoreCase("all") ? Long.parseLong(customerIDStr) : null;
        // This is the address of the direct peer of the servlet connection.
        String clientIp = servletRequest.getRemoteAddr();
        // For a literal IP string, getByName parses it without a DNS lookup.
        InetAddress inetAddress = InetAddress.getByName(clientIp);
        // Strip the IPv6 scope suffix (e.g. "%3") from the client address
        if (inetAddress instanceof Inet6Address) {
            Inet6Address inet6Address = (Inet6Address) inetAddress;
            int scopeId = inet6Address.getScopeId();
            // getScopeId is 0 when the address has no scope. Then clientIp keeps the exact text
            // from getRemoteAddr and is not rewritten by getHostAddress.
            if (scopeId > 0) {
                // The regex removes only a trailing "%" followed by the numeric scope, so
                // "fe80:0:0:0:0:0:0:1%3" becomes "fe80:0:0:0:0:0:0:1".
                clientIp = inet6Address.getHostAddress().replaceAll("%" + scopeId + "$", "");
            }
        }
        boolean isPowerShell = false;
        // Only the exact string "2" sets the flag; null or any other toolId leaves it false.
        // Calling equals on the constant avoids a NullPointerException when toolId is absent.
        if ("2".equals(toolId)) {
            isPowerShell = true;
        }
        // isSecure is true when the request arrived over HTTPS, and the value goes to the service
        // as isHttpsMode.
        final boolean isHttpsMode = servletRequest.isSecure();
        // The service reads these exact keys; the DCUser object itself is passed so the service
        // has the full user, not just its name.
        Map<String, Object> smParamsMap = new HashMap<>();
        smParamsMap.put("initiatedTool", initiatedTool);
        smParamsMap.put("isFirstInit", isFirstInit);
        smParamsMap.put("isHttpsMode", isHttpsMode);
        smParamsMap.put("clientIp", clientIp);
        smParamsMap.put("resourceID", resourceID);
        smParamsMap.put("customerId", customerID);
        smParamsMap.put("dcUser", dcUser);
        smParamsMap.put("isPowerShell", isPowerShell);
        return sysManagerOnPremiseService.initiateSystemManager(smParamsMap);
    }

}
