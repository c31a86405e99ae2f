/*
 * Provides scope lookups under patch/som for listing customers and custom groups, using the user
 * or customer taken from the request context through PatchRequestUtils. Each result is wrapped in
 * a one-entry map keyed by the name of the list.
 */
package com.me.dc.patch.api.v1.controller;

import com.me.dc.common.api.annotations.CustomerSegmented;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.patch.api.v1.service.PatchRequestUtils;
import com.me.dc.patch.api.v1.service.PatchScopeService;
import com.me.dc.uac.api.v1.model.DCUser;

import java.util.HashMap;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;

@Path("patch/som")
public class PatchScopeController {

    /**
     * Both helpers are created once per controller instance and shared by its handlers.
     */
    PatchScopeService patchScopeService = new PatchScopeService();
    PatchRequestUtils patchRequestUtils = new PatchRequestUtils();

    /**
     * Gets the customers visible to the requesting user. manualApproval may be absent, in which
     * case null reaches the service.
     */
    @GET
    @Path("customers")
    @Produces("application/customers.v1+json")
    public HashMap getCustomers(@QueryParam("manualApproval") Boolean manualApproval,
                                @Context ContainerRequestContext requestContext) throws DCAPIException {
        Long userId = patchRequestUtils.getUserIdFromReq(requestContext);
        HashMap custList = new HashMap();
        custList.put("customers", patchScopeService.getCustomersList(userId, manualApproval));
        return custList;
    }

    /**
     * Customer-segmented. The groups depend on both the customer ID and the full DCUser from the
     * request, and patchBiosSettings is passed on as given, possibly null.
     */
    @GET
    @CustomerSegmented
    @Path("customGroups")
    @Produces("application/customGroups.v1+json")
    public HashMap getCustomGroups(@QueryParam("patchBiosSettings") Boolean patchBiosSettings,
                                   @Context ContainerRequestContext requestContext) throws DCAPIException {
        HashMap customGroups = new HashMap();
        Long customerId = patchRequestUtils.getCustomerIdFromReq(requestContext);
        DCUser user = patchRequestUtils.getUser(requestContext);
        customGroups.put("customGroups", patchScopeService.getCustomGroupsList(customerId, user, patchBiosSettings));
        return customGroups;
    }

}
