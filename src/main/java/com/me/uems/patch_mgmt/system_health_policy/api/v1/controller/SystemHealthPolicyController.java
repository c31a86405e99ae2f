/*
 * Serves GET and PUT at patch/settings/healthPolicy to read and change a customer's system health
 * policy. Both methods take the customer ID from the request context and delegate to
 * SystemHealthPolicyService, which they share through an instance field. The update is guarded by
 * annotations and also passes the user name to the service. On a summary instance, the update tags
 * the servlet request with probe attributes before delegating.
 */
package com.me.uems.patch_mgmt.system_health_policy.api.v1.controller;

import com.me.dc.common.api.annotations.AllRolesMatched;
import com.me.dc.common.api.annotations.CustomerSegmented;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.patch.api.annotations.NotDemoMode;
import com.me.dc.patch.api.v1.service.PatchRequestUtils;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.ems.framework.common.api.annotations.RestrictMatched;
import com.me.uems.patch_mgmt.system_health_policy.api.v1.service.SystemHealthPolicyService;

import java.util.HashMap;

import javax.annotation.security.RolesAllowed;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;

@Path("patch/settings")
public class SystemHealthPolicyController {

    /**
     * Both helpers are created once per controller instance and used by both endpoints.
     */
    PatchRequestUtils patchRequestUtils = new PatchRequestUtils();
    SystemHealthPolicyService systemHealthPolicyService= new SystemHealthPolicyService();

    @GET
    @Produces("application/healthPolicy.v1+json")
    @Path("healthPolicy")
    @CustomerSegmented
    public HashMap getSystemHealthPolicy(@Context ContainerRequestContext crc) throws DCAPIException{
        // The customer ID scopes which customer's policy the service returns.
        Long customerId = patchRequestUtils.getCustomerIdFromReq(crc);
        return systemHealthPolicyService.getSystemHealthPolicy(customerId);
    }

    @PUT
    @Produces("application/healthPolicy.v1+json")
    @Consumes("application/healthPolicy.v1+json")
    @Path("healthPolicy")
    @CustomerSegmented
    @RestrictMatched(value = "Probe")
    @NotDemoMode
    @AllRolesMatched(
            @RolesAllowed({
                    "All_Managed_Computer",
                    "PatchMgmt_Admin"
            })
    )
    public HashMap updateSystemHealthPolicy(HashMap healthPolicyMap, @Context ContainerRequestContext crc, @Context HttpServletRequest servletRequest) throws DCAPIException{
        // The customer ID and user name both come from the request context, so the service records
        // the change against the calling user.
        Long customerId = patchRequestUtils.getCustomerIdFromReq(crc);
        String userName = patchRequestUtils.getUserName(crc);
        // Setting these attributes before the service call puts them on the request for anything
        // that later reads it during this update; non-summary instances skip this.
        if(SyMUtil.isSummaryInstance()){
            //request coming from child
            servletRequest.setAttribute("isProbeRequest",true);
            servletRequest.setAttribute("eventID",95201);
        }
        // The service's map is returned as the response body in the same healthPolicy media type.
        return systemHealthPolicyService.updateSystemHealthPolicy(customerId,healthPolicyMap,userName);
    }

}
