/*
 * Serves the REST endpoints for one fixed integration key under a fixed path, limited by
 * @ProductMatched to two product codes. Most methods cast the request's security principal to a
 * DCUser and forward to an integration service obtained from IntegrationFactoryProvider, always
 * passing the same key string. Disabling uses a key-specific service from the factory instead of
 * the shared field. Asset status listing and customer dissociation go directly to the
 * CWManageCoreService singleton, with the customer taken from the X-Customer header.
 */
package com.me.dc.integration.api.v1.controller;

import com.me.dc.common.api.annotations.CustomerSegmented;
import com.me.dc.common.api.annotations.ProductMatched;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.integration.core.connectwise.service.CWManageCoreService;
import com.me.dc.integration.factory.IntegrationFactoryProvider;
import com.me.dc.integration.factory.IntegrationServiceInterface;
import com.me.dc.uac.api.v1.model.DCUser;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

@Path("/integrations/application/connectwiseManage")
@ProductMatched({"DCMSP","DCODMSP"})
public class CWManageController {
    
    // Obtained once, when the controller instance is created, and shared by every method except
    // disableIntegration.
    IntegrationServiceInterface integrationDetailsService = IntegrationFactoryProvider.getIntegrationServiceImpl();
    
    // Injected from the request header; only dissociateCustomer reads it.
    @HeaderParam("X-Customer")
    private String customerIdStr;
    
    @GET
    @Path("/settings")
    @Produces("application/applicationSettings.v1+json")
    public Hashtable getServerConfigurationSettings(@Context ContainerRequestContext requestContext) throws DCAPIException{
        // The cast assumes the principal set on the security context is a DCUser, so any other
        // principal type throws ClassCastException.
        DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        return integrationDetailsService.getServerConfigurationSettings(dcUser, "connectwiseManage");
    }
    
    @PUT
    @Path("/settings")
    @Produces("application/applicationSettings.v1+json")
    @Consumes("application/applicationDetails.v1+json")
    public Hashtable updateApplicationSettings(@Context HttpServletRequest request,
            @Context ContainerRequestContext requestContext,
            Map postData) throws DCAPIException{
        DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        // The servlet request is forwarded along with the posted map.
        return integrationDetailsService.updateApplicationSettings(dcUser, postData, null, "connectwiseManage", request);
    }
    
    @GET
    @Path("/supportedFeatures")
    @Produces("application/supportedFeatureDetails.v1+json")
    public Hashtable getFeatureSettings(@Context ContainerRequestContext requestContext) throws DCAPIException{
        DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        return integrationDetailsService.getFeatureSettings(dcUser,"connectwiseManage");
    }
    
    @POST
    @Path("/supportedFeatures")
    @Consumes("application/supportedFeaturesDetails.v1+json")
    public Response updateappFeatureSettings(@Context ContainerRequestContext requestContext,
            Map postData,
            @Context HttpServletRequest servletRequest) throws DCAPIException{
        DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        return integrationDetailsService.updateappFeatureSettings(dcUser, "connectwiseManage",postData, null, servletRequest);
    }
    
    @GET
    @Path("/status")
    @Produces("application/integratedServerStatus.v1+json")
    public Hashtable checkServerstatus(@Context ContainerRequestContext requestContext) throws DCAPIException{
        // No user is read here; the status lookup depends only on the integration key.
        return integrationDetailsService.checkServerstatus("connectwiseManage");
    }
    
    @DELETE
    public Response disableIntegration(@Context ContainerRequestContext requestContext,
            Map postData, @Context HttpServletRequest servletRequest) throws DCAPIException {
        DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        // Asks the factory for the service bound to this key rather than using the default
        // instance held in the field.
        return IntegrationFactoryProvider.getIntegrationServiceImpl("connectwiseManage")
                .disableSettings(dcUser, null, postData, "connectwiseManage", servletRequest);
    }
    
    @GET
    @Path("/assetStatuses")
    @Produces("application/assetStatuses.v1+json")
    public List getAssetTypeList(@QueryParam("assetStatusName") String assetStatusName, @QueryParam("startIndex") int startIndex, @QueryParam("limit") int limit) throws Exception {
        return CWManageCoreService.getInstance().getAllAssetStatuses(assetStatusName,startIndex,limit);
    }
    
    @DELETE
    @Path("/dissociateCustomer")
    @CustomerSegmented(requireCustomerID = true)
    @Produces("application/dissociatedCustomers.v1+json")
    public Map dissociateCustomer() throws DCAPIException{
        // Long.parseLong throws NumberFormatException when the header is missing or not numeric,
        // so no dissociation happens in that case.
        Long customerID = Long.parseLong(customerIdStr);
        // The core service takes an array of IDs, so the single customer is wrapped in a
        // one-element array.
        CWManageCoreService.getInstance().dissociateCustomers(new Long[] {customerID});
        Map responseMap = new HashMap();
        // The response holds only the product display name, with no details about the dissociated
        // customer.
        responseMap.put("integrationProductDisplayName", "ConnectWise PSA");
        return responseMap;
    }
}
