package com.me.dc.softwaredeployment.api.v1.controller;

import com.adventnet.sym.server.swpackage.AutoUpdatePolicyHandler;
import com.me.dc.common.api.annotations.RestrictMSPNonAdmins;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.softwaredeployment.api.v1.model.AutoUpdatePolicy;
import com.me.dc.softwaredeployment.api.v1.service.AutoUpdatePolicyService;
import com.me.dc.softwaredeployment.factory.SWFactoryProvider;
import com.me.dc.uac.api.v1.model.DCUser;

import java.util.Map;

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

/**
 * Controller for handling Auto Update Policy
 */
@Path("swDeployment")
public class AutoUpdatePolicyController {
    /**
     * One policy service instance is shared by all endpoints of this controller.
     */
    private AutoUpdatePolicyService policyService = new AutoUpdatePolicyService();

    /**
     * GET REST call to fetch the details of an Auto Update Policy
     * @param policyId policy id
     * @return Auto Update Policy details
     * @throws DCAPIException
     */
    @GET
    @Path("autoUpdatePolicy/{policyId}")
    @Produces("application/autoUpdatePolicyDetails.v1+json")
    public Map getAutoUpdatePolicyDetails(@PathParam("policyId") Long policyId) throws DCAPIException {
        // Details come from the factory-provided implementation, not from policyService.
        return SWFactoryProvider.getAutoUpdatePolicyImpl().getAutoUpdatePolicyDetails(policyId);
    }

    /**
     * POST REST call to add autoupdate policy
     * @param autoUpdatePolicy policy details
     * @return policy id
     * @throws DCAPIException
     */
    @POST
    @Path("autoUpdatePolicy")
    @Produces("application/addAutoUpdatePolicyResponse.v1+json")
    @Consumes("application/addAutoUpdatePolicy.v1+json")
    public Map addAutoUpdatePolicy(AutoUpdatePolicy autoUpdatePolicy, @Context ContainerRequestContext containerRequestctxt)throws DCAPIException {
        // Casting to DCUser means any other principal type fails here with a ClassCastException;
        // the whole user object goes to the service.
        DCUser dcUser = (DCUser) containerRequestctxt.getSecurityContext().getUserPrincipal();
        return policyService.addAutoUpdatePolicy(autoUpdatePolicy,dcUser);
    }

    /**
     * PUT REST call to modify existing autoupdate policy
     * @param policyId policy id
     * @param autoUpdatePolicy policy details
     * @return policy id
     * @throws DCAPIException
     */
    @PUT
    @Path("autoUpdatePolicy/{policyId}")
    @Produces("application/updateAutoUpdatePolicyResponse.v1+json")
    @Consumes("application/updateAutoUpdatePolicy.v1+json")
    public Map modifyAutoUpdatePolicy(@PathParam("policyId") Long policyId,AutoUpdatePolicy autoUpdatePolicy, @Context ContainerRequestContext containerRequestctxt)throws DCAPIException {
        DCUser dcUser = (DCUser) containerRequestctxt.getSecurityContext().getUserPrincipal();
        // The policy ID in the path overwrites any ID in the body, so the URL alone decides which
        // policy is modified.
        autoUpdatePolicy.setPolicyId(policyId);
        return policyService.modifyAutoUpdatePolicy(autoUpdatePolicy,dcUser);
    }

    /**
     * REST DELETE service for deleting Auto Update Policy
     *
     * @param policyId AutoUpdatePolicy id
     * @return status of delete autoupdate policy service
     * @throws DCAPIException
     */
    @DELETE
    @Path("autoUpdatePolicy/{policyId}")
    @Produces("application/deleteAutoUpdatePolicyResponse.v1+json")
    public Map deleteAutoUpdatePolicy(@PathParam("policyId") Long policyId,@Context ContainerRequestContext containerRequestctxt) throws DCAPIException {
        DCUser dcUser = (DCUser) containerRequestctxt.getSecurityContext().getUserPrincipal();
        return policyService.deleteAutoUpdatePolicyDetails(policyId, dcUser);
    }

    /**
     * GET REST call to get the list of AutoUpdatePolicies
     *
     * @return list of Auto Update Policies
     */
    @GET
    @Path("autoUpdatePolicies")
    @Produces("application/getAutoUpdatePolicies.v1+json")
    public Map getAutoUpdatePolicies() throws DCAPIException {
        // The list is served directly by the handler singleton, bypassing policyService.
        return AutoUpdatePolicyHandler.getInstance().getAutoUpdatePolicesList();
    }

    /**
     * Change default Auto Update Policy
     *
     * @param policyId AutoUpdatePolicy id
     * @param requestContext request context
     * @return status of modify service
     */
    @PUT
    @Path("autoUpdatePolicy/changeDefaultPolicy")
    @Produces("application/changeDefaultAutoUpdatePolicies.v1+json")
    @RestrictMSPNonAdmins
    public Map changeDefaultPolicy(@QueryParam("policyId") Long policyId,@Context ContainerRequestContext requestContext) throws DCAPIException {
        // JAX-RS matches the literal path "autoUpdatePolicy/changeDefaultPolicy" before the
        // "{policyId}" template. A PUT here therefore never reaches modifyAutoUpdatePolicy. The
        // policy ID comes from the query string instead.
        return policyService.changeDefaultAutoUpdatePolicy(policyId,requestContext);
    }

    /**
     * To check if auto update policy name exists
     *
     * @param policyName auto update policy name
     * @return auto update policy name is available to use or not
     * @throws DCAPIException
     */
    @GET
    @Path("autoUpdatePolicy/checkPolicyName")
    @Produces("application/checkAutoUpdatePolicyName.v1+json")
    public Map checkPolicyNameExists(@QueryParam("policyName") String policyName) throws DCAPIException {
        // As a literal path, "checkPolicyName" wins over the "{policyId}" GET. A missing
        // policyName query parameter arrives here as null.
        return policyService.checkPolicyNameExists(policyName);
    }

}
