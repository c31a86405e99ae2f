/*
 * Serves enrollment/license: a POST passes a resolve request, tagged with the caller's customer
 * and user details, to the license service and replies 202 with no body, while a GET returns the
 * license details the service builds from the request context.
 */
package com.me.mdm.api.controller;

import com.me.mdm.server.enrollment.api.model.LicenseDetailsModel;
import com.me.mdm.server.enrollment.api.model.LicenseResolveModel;
import com.me.mdm.server.enrollment.api.service.MDMLicenseService;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

@Path("enrollment/license")
public class MDMLicenseController extends MdmBaseController {

    MDMLicenseService mdmLicenseService = new MDMLicenseService();

    @POST
    @Path("resolve_device_shortfall")
    public Response resolveShortfall(@Context ContainerRequestContext requestContext, LicenseResolveModel licenseResolveModel) throws Exception {
        // This runs before the service call, so the model already carries the caller's details
        // when the count is resolved.
        licenseResolveModel.setCustomerUserDetails(requestContext);
        mdmLicenseService.resolveMDMLicenseCount(licenseResolveModel);
        return Response.status(202).build();
    }

    @GET
    @Path("license_details")
    public LicenseDetailsModel licenseDetails(@Context ContainerRequestContext requestContext) throws Exception {
        return mdmLicenseService.getLicenseDetails(requestContext);
    }

}
