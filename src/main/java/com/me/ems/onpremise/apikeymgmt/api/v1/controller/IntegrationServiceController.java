/*
 * REST resource under "integrationProducts" that forwards each call to IntegrationProductService.
 * It exposes three operations: reading one product, listing all of them, and checking a submitted
 * service name. The single-product route builds a model carrying only the path id, while the name
 * check passes the posted request body through unchanged. Each response is whatever the service
 * returns, serialized under the versioned media types shown.
 */
package com.me.ems.onpremise.apikeymgmt.api.v1.controller;

import com.me.ems.onpremise.apikeymgmt.api.v1.model.ApiKeyRequestModel;
import com.me.ems.onpremise.apikeymgmt.api.v1.model.IntegrationModel;
import com.me.ems.onpremise.apikeymgmt.api.v1.model.IntegrationsListModel;
import com.me.ems.onpremise.apikeymgmt.api.v1.service.IntegrationProductService;

import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;

@Path("integrationProducts")
public class IntegrationServiceController {

    /**
     * Built by the no-arg constructor; each controller instance owns its own service.
     */
    private IntegrationProductService integrationProductService;

    public IntegrationServiceController() {
        this.integrationProductService = new IntegrationProductService();
    }

    /**
     * Used to get details about one integration product
     * @param productId
     * @return IntegrationModel
     * @throws Exception
     */
    @GET
    @Path("/{productId}")
    @Produces({"application/integrationServiceResponse.v1+json"})
    public IntegrationModel getIntegrationDetail(@PathParam("productId") Long productId) throws Exception {
        // Only productId is set, so the service must look up every other field from that id.
        IntegrationModel integrationModel = new IntegrationModel();
        integrationModel.setProductId(productId);
        return integrationProductService.getIntegrationDetails(integrationModel);
    }

    /**
     * Used to get details of all integration products
     * @return IntegrationModel List
     * @throws Exception
     */
    @GET
    @Produces({"application/integrationServicesResponse.v1+json"})
    public IntegrationsListModel getAllIntegrations() throws Exception {
        // No parameters: the service decides which products appear in the list.
        return integrationProductService.getAllIntegrations();
    }

    /**
     * Used to check if service already exists
     * @param apiKeyParams
     * @return Map
     * @throws Exception
     */
    @POST
    @Path("/serviceNameExistsCheck")
    @Consumes({"application/checkIntegrationServiceRequest.v1+json"})
    @Produces({"application/checkIntegrationServiceResponse.v1+json"})
    public Map<String, Object> checkIntegrationService(ApiKeyRequestModel apiKeyParams) throws Exception {
        // The posted body is expected to carry the service name under "serviceName", per
        // ApiKeyRequestModel's mapping.
        return integrationProductService.checkIntegrationService(apiKeyParams);
    }
}
