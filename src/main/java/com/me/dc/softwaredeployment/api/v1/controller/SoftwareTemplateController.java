/*
 * Serves template and customer package endpoints under the same swDeployment path, handing the
 * work to one SoftwareTemplateService. Template creation resolves its customer the same way as the
 * settings endpoints: the default customer, replaced by the X-Customer property in an MSP setup
 * unless it is "All". Customer package creation is stricter. It requires an MSP setup and a
 * specific customer, and the caller must have access to that customer. Status, parameter, cancel
 * and selection checks pass the request data, or the caller's id, straight through.
 */
package com.me.dc.softwaredeployment.api.v1.controller;

import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.me.dc.common.api.annotations.CustomerSegmented;
import com.me.dc.common.api.annotations.ProductMatched;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.msp.api.v1.service.MSPCustomerService;
import com.me.dc.softwaredeployment.api.v1.service.SoftwareTemplateService;
import com.me.dc.uac.api.v1.model.DCUser;

import java.util.ArrayList;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

@Path("swDeployment")
public class SoftwareTemplateController {

    /**
     * One service instance is shared by every endpoint method in this controller.
     */
    private SoftwareTemplateService softwareService=new SoftwareTemplateService();

    @POST
    @Path("pkgCreationStatus")
    @Produces("application/packageCreationStatus.v1+json")
    @Consumes("application/packageCreationStatus.v1+json")
    public Map getPkgCreationStatus(Map map, @Context ContainerRequestContext containerRequestContext) throws DCAPIException {

        DCUser dcUser = (DCUser) containerRequestContext.getSecurityContext().getUserPrincipal();
        // Creation status is resolved from the request map alone.
        return softwareService.getPkgCreationStatus(map);
    }

    @GET
    @Path("sofwareTemplateParams")
    @Produces("application/sofwareTemplateParams.v1+json")
    public Map getTemplateParams(Map map, @Context ContainerRequestContext containerRequestContext) throws DCAPIException{

        // The template parameters do not depend on any request input.
        return softwareService.getSoftwareTemplateParams();
    }

    @POST
    @Path("template/create")
    @CustomerSegmented
    @Produces("application/templatePackageCreate.v1+json")
    @Consumes("application/templatePackageCreate.v1+json")
    public Map createTemplatePackage(Map map, @Context ContainerRequestContext containerRequestContext) throws DCAPIException{

        DCUser dcUser = (DCUser) containerRequestContext.getSecurityContext().getUserPrincipal();
        // The customer starts as the default and becomes the X-Customer value only in an MSP setup
        // when that value is not "All".
        Long customerId = CustomerInfoUtil.getInstance().getDefaultCustomer();
        if(CustomerInfoUtil.getInstance().isMSP()) {
            String custIDStr = (String) containerRequestContext.getProperty("X-Customer");
            if(!custIDStr.equalsIgnoreCase("All")){
                customerId = Long.parseLong(custIDStr);
            }
        }
        return softwareService.createTemplatePackage(map, dcUser, customerId);
    }

    @GET
    @Path("template/cancel")
    @Consumes("application/cancelTemplatePkgCreation.v1+json")
    public Map cancelTemplatePkgCreation(@Context ContainerRequestContext containerRequestContext) throws DCAPIException {

        DCUser dcUser = (DCUser) containerRequestContext.getSecurityContext().getUserPrincipal();
        // Cancellation is keyed by the caller's user id.
        return softwareService.cancelTemplatePkgCreation(dcUser.getUserID());
    }

    @POST
    @Path("/customerPkg")
    @CustomerSegmented
    @ProductMatched({"DCMSP", "DCODMSP"})
    @Produces("application/templatePackageCreate.v1+json")
    @Consumes("application/templatePackageCreate.v1+json")
    public Map createCustomerPackage(@QueryParam("patchId") Long patchId, @Context ContainerRequestContext containerRequestContext) throws DCAPIException {
        DCUser dcUser = (DCUser) containerRequestContext.getSecurityContext().getUserPrincipal();

        // The value -1 never reaches the service: a non-MSP setup and an "All" header both throw
        // before the call.
        Long customerId = -1l;
        if(CustomerInfoUtil.getInstance().isMSP()) {
            String custIDStr = (String)containerRequestContext.getProperty("X-Customer");
            // A concrete customer is required, so "All" in any letter case is rejected with 400
            // Bad Request.
            if(custIDStr.equalsIgnoreCase("All")) {
                throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.INCORRECT_REQUEST_DATA, "dc.rest.customer_header.missing", new String[0]);
            }
            else if(!custIDStr.equalsIgnoreCase("All")) {
                customerId = Long.parseLong(custIDStr);
                // Even with a valid id, a customer the user cannot access gives 401 Unauthorized
                // before any package is created.
                if(!MSPCustomerService.isCustomerAccessibileByUser(customerId, dcUser)) {
                    throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "dc.rest.authentication.unauthorized", new String[0]);
                }
            }
            return softwareService.createCustomerPackage(patchId, dcUser, customerId);
        }else {
            // Outside an MSP setup the endpoint always answers 401, whatever the header holds.
            throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "dc.rest.authentication.unauthorized", new String[0]);
        }
    }

    @POST
    @Path("checkRedhat")
    @Consumes("application/checkRedhat.v1+json")
    @Produces("application/checkRedhat.v1+json")
    @ProductMatched("DCEE")
    public Map checkIfRedhatApplicationSelected(Map patchIdMap,@Context ContainerRequestContext containerRequestContext) throws DCAPIException {
        // The patchIds entry must be an ArrayList, or the cast throws ClassCastException; if the
        // key is absent, null is passed to the service.
        ArrayList patchIds = (ArrayList)patchIdMap.get("patchIds");
        return softwareService.checkRedhatAppSelected(patchIds);
    }

}
